/*
 * Wraps the InstaCameraManager singleton as a connection and capture controller for one camera. It
 * tracks a State and mirrors battery, storage, SD card, firmware and recording status into
 * volatile fields that a Listener hears about. A BLE connect starts a targeted scan, a 30 s
 * timeout and a 4 s fallback that broadcasts a wake packet built from the type and serial saved in
 * SharedPreferences under the MAC. When the SDK reports the camera enabled, options and support
 * config are fetched, the saved capture mode is checked and pushed, and cached status is
 * published. SDK calls run on CameraBleExecutor, and most state and listener updates are
 * marshalled onto the main looper. A static sdkOwner lets only the client that last started a
 * connect act on the shared SDK callbacks, while optional sleep and wake-on-record disconnect
 * after recording and reconnect to replay a record request.
 */
package com.renvaren.dmdplayground.devices.camera.insta360;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.util.SparseArray;

import com.melsatra.sdkcamera.camera.InstaCameraManager;
import com.melsatra.sdkcamera.camera.callback.ICameraChangedCallback;
import com.melsatra.sdkcamera.camera.callback.ICameraOperateCallback;
import com.melsatra.sdkcamera.camera.callback.ICaptureStatusListener;
import com.melsatra.sdkcamera.camera.callback.ICaptureSupportConfigCallback;
import com.melsatra.sdkcamera.camera.model.CaptureMode;
import com.clj.fastble.data.BleDevice;

import java.util.Collections;
import java.util.List;

public final class Insta360CameraClient {

    private static final String TAG = "INSTA360-CLIENT";
    /**
     * SharedPreferences file holding the last capture mode, the HDR flag and the per-MAC wake-up
     * info; the per-MAC keys are the prefixes below with the normalised MAC appended.
     */
    private static final String PREFS = "insta360_client";
    private static final String KEY_LAST_MODE = "last_capture_mode";
    private static final String KEY_HDR_RECORD = "hdr_record_enabled";

    // Per-MAC camera type / serial, saved after a connect and used for the wake-up broadcast.
    private static final String KEY_CAMERA_TYPE_PREFIX   = "camera_type_";
    /**
     * For a MAC given as " aa:bb:cc:dd:ee:ff " the key becomes camera_serial_AA:BB:CC:DD:EE:FF,
     * because normaliseMac trims and upper-cases before the MAC is stored in lastConnectMac.
     */
    private static final String KEY_CAMERA_SERIAL_PREFIX = "camera_serial_";

    /**
     * Armed by both connectBle overloads. If state is still CONNECTING when it fires,
     * onConnectTimeout closes the SDK camera and moves to CLOSED. Wi-Fi and USB connects do not
     * arm it.
     */
    private static final long CONNECT_TIMEOUT_MS = 30_000L;

    /**
     * IDLE is only the initial value. CONNECTING and READY make every connect call return early,
     * and CLOSED follows disconnect, timeout, connect errors or loss of SDK ownership.
     */
    public enum State { IDLE, CONNECTING, READY, CLOSED }

    /**
     * Every method defaults to a no-op, so callers override only what they need. Most calls come
     * from main-looper runnables, but onStateChanged runs on whichever thread called setState,
     * which includes the public connect methods.
     */
    public interface Listener {
        default void onStateChanged(State s) {}
        default void onBatteryLevelChanged(int percent) {}
        default void onBatteryChargingChanged(boolean charging) {}
        default void onRecordingStateChanged(boolean recording) {}
        default void onCaptureFinished(String[] filePaths) {}
        default void onCaptureModeChanged(CaptureMode mode) {}
        default void onSDCardStateChanged(boolean present) {}
        default void onStorageChanged(long freeBytes, long totalBytes) {}
        default void onFirmwareVersionChanged(String version) {}
        default void onError(String message) {}
        /**
         * Carries no payload; the receiver reads isSleeping, isWaking and isAllowSleep to learn
         * the new sleep state.
         */
        default void onSleepStateChanged() {}
    }

    private final Context appContext;
    /**
     * Marshals SDK and executor results onto the main thread and schedules the timeout, wake
     * fallback and post-record sleep runnables. These are removed by identity, so each is held in
     * a single final field.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private final SharedPreferences prefs;

    private Listener listener;
    /**
     * Holds the normalised MAC while a BLE connect is pending and is cleared on success, connect
     * failure, timeout, disconnect or ownership loss.
     */
    private volatile String pendingBleAddress;
    private volatile State state = State.IDLE;
    /**
     * Connection type the SDK reported when the camera became enabled. It stays 0 until then, and
     * isLinkReportedDead treats 0 as unknown.
     */
    private volatile int lastConnectedType = 0;

    /**
     * maybeSleepAfterRecord rechecks recording when it fires, so a recording restarted within this
     * window keeps the link up.
     */
    private static final long POST_RECORD_SLEEP_DELAY_MS = 3_000L;
    /**
     * delayedWakeTask waits this long after a BLE connect begins before it broadcasts a wake
     * packet, giving the scan a chance to find an awake camera first.
     */
    private static final long WAKE_FALLBACK_DELAY_MS     = 4_000L;

    /**
     * Cached camera status. These fields are written by main-thread runnables and by
     * refreshStaticInfo, and the getters read them from any thread. A batteryPercent of -1 means
     * no reading yet.
     */
    private volatile boolean recording = false;
    private volatile int batteryPercent = -1;
    private volatile boolean batteryCharging = false;
    private volatile long storageFree = 0;
    private volatile long storageTotal = 0;
    private volatile boolean sdCardEnabled = false;
    private volatile String firmwareVersion = "";

    /**
     * True once this client has started a wake-up broadcast, so stopWakeUpBleIfActive0 only asks
     * the SDK to stop a broadcast it began.
     */
    private volatile boolean wakeUpBleActive = false;
    private final Runnable connectTimeoutTask = this::onConnectTimeout;

    /**
     * Normalised MAC of the last BLE target or the paired camera. It is kept after disconnect so
     * that wake-on-record, setAllowSleep(false) and the wake fallback can reconnect or look up the
     * saved type and serial.
     */
    private volatile String lastConnectMac;

    /**
     * toggleRecording sets waking and pendingRecordOnReady together. setState(READY) moves the
     * pending request into replayRecordAfterInfo, which replayRecordIfParked consumes after
     * fetchCameraOptions answers. A move to CLOSED or IDLE clears all three.
     */
    private volatile boolean allowSleep = false;
    private volatile boolean autoWakeOnRecord = false;
    private volatile boolean waking = false;
    private volatile boolean pendingRecordOnReady = false;
    private volatile boolean replayRecordAfterInfo = false;
    private final Runnable postRecordSleepTask = this::maybeSleepAfterRecord;

    /**
     * MAC the reconnect scanner is looking for. It is cleared on the first match, so later results
     * for the same device are ignored, and stopReconnectScan clears it too.
     */
    private volatile String scanTargetMac;
    private com.renvaren.dmdplayground.devices.camera.insta360.Insta360Scanner reconnectScanner;

    /**
     * Fires WAKE_FALLBACK_DELAY_MS after connectBle(String). It does nothing once the connect has
     * finished or been abandoned, and stopWakeUpBleIfActive0 removes it on success, timeout or
     * disconnect.
     */
    private final Runnable delayedWakeTask = () -> {
        if (state != State.CONNECTING || lastConnectMac == null) return;
        Log.d(TAG, "Camera did not respond in " + (WAKE_FALLBACK_DELAY_MS / 1000) + "s — broadcasting wake packet");
        tryWakeUpFromPrefs(lastConnectMac);
    };

    /**
     * The SDK callbacks are registered at once, but they act only after claimSdkOwnership makes
     * this instance sdkOwner, because every callback that changes state checks ownsSdk first.
     */
    public Insta360CameraClient(Context context) {
        this.appContext = context.getApplicationContext();
        this.prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        registerSdkCallbacks();
    }

    /**
     * A single listener that is replaced, not added to. Null is allowed, and each notification
     * path checks for it.
     */
    public void setListener(Listener l) { this.listener = l; }

    public State getState()                { return state; }
    public boolean isRecording()           { return recording; }
    public boolean isConnected()           { return state == State.READY; }
    public int getBatteryPercent()         { return batteryPercent; }
    public boolean isBatteryCharging()     { return batteryCharging; }
    public long getStorageFreeBytes()      { return storageFree; }
    public long getStorageTotalBytes()     { return storageTotal; }
    public boolean isSdCardEnabled()       { return sdCardEnabled; }
    public String getFirmwareVersion()     { return firmwareVersion; }

    public boolean isAllowSleep()          { return allowSleep; }
    public boolean isAutoWakeOnRecord()    { return autoWakeOnRecord; }
    public boolean isWaking()              { return waking; }

    /**
     * The camera counts as sleeping when auto wake is on, no wake is in progress and there is no
     * link. For example, autoWakeOnRecord true, waking false and state CLOSED gives true, while
     * the same flags with state CONNECTING give false.
     */
    public boolean isSleeping() {
        return autoWakeOnRecord
                && !waking
                && (state == State.CLOSED || state == State.IDLE);
    }

    /**
     * The flag is only stored and read by isSleeping. toggleRecording wakes a closed link whether
     * or not it is set.
     */
    public void setAutoWakeOnRecord(boolean enabled) {
        this.autoWakeOnRecord = enabled;
    }

    /**
     * Null or empty input is ignored, so a previously known MAC is kept. Otherwise the MAC is
     * stored normalised for later reconnects, without starting one.
     */
    public void setPairedMac(String mac) {
        if (mac != null && !mac.isEmpty()) this.lastConnectMac = normaliseMac(mac);
    }

    /**
     * Returns early when unchanged, so no sleep-state notification fires. Enabling sleep drops an
     * idle link at once but leaves a running recording alone; setRecording schedules the sleep
     * after it stops. Disabling sleep cancels a pending post-record sleep, abandons any wake in
     * progress and reconnects to the known MAC if the link is down.
     */
    public void setAllowSleep(boolean allow) {
        if (this.allowSleep == allow) return;
        this.allowSleep = allow;
        if (allow) {
            if (!recording && (state == State.CONNECTING || state == State.READY)) {
                disconnect();
            }
        } else {
            main.removeCallbacks(postRecordSleepTask);
            waking = false;
            pendingRecordOnReady = false;
            if ((state == State.CLOSED || state == State.IDLE)
                    && lastConnectMac != null) {
                connectBle(lastConnectMac);
            }
        }
        notifySleepStateChanged();
    }

    /**
     * Returns an empty string when the SDK is unavailable, throws, or reports null.
     */
    public String getCameraType() {
        try { return safe(InstaCameraManager.getInstance().getCameraType()); }
        catch (Throwable t) { return ""; }
    }

    public String getCameraSerial() {
        try { return safe(InstaCameraManager.getInstance().getCameraSerial()); }
        catch (Throwable t) { return ""; }
    }

    /**
     * The address is treated as a BLE MAC and goes through the scanning path.
     */
    public void connect(String address) {
        connectBle(address);
    }

    public void connectBle(String bleAddress) {
        if (bleAddress == null || bleAddress.isEmpty()) {
            notifyError("connectBle: empty address");
            return;
        }
        // Repeated calls while connecting or connected are ignored, so the timeout, scan and wake
        // fallback are never armed twice.
        if (state == State.CONNECTING || state == State.READY) {
            Log.d(TAG, "connectBle: already " + state);
            return;
        }
        // Ownership is taken first, so any other client stands down before this one's timers
        // start.
        claimSdkOwnership();
        String normalized = normaliseMac(bleAddress);
        pendingBleAddress = normalized;
        lastConnectMac = normalized;
        scanTargetMac = normalized;
        // Three paths start together: the 30 s timeout, a scan that hands the found device to the
        // SDK, and a 4 s fallback that broadcasts a wake packet if the scan has not produced a
        // link by then.
        setState(State.CONNECTING);
        main.postDelayed(connectTimeoutTask, CONNECT_TIMEOUT_MS);
        startReconnectScan(normalized);
        main.postDelayed(delayedWakeTask, WAKE_FALLBACK_DELAY_MS);
    }

    /**
     * One scanner is reused per client, and its callback is replaced on each connect so that it
     * always closes over the current attempt.
     */
    private void startReconnectScan(String targetMac) {
        if (reconnectScanner == null) {
            reconnectScanner = new com.renvaren.dmdplayground.devices.camera.insta360.Insta360Scanner(appContext);
        }
        reconnectScanner.setCallback((mac, name, rssi, device) -> {
            String foundMac = normaliseMac(mac);
            String target = scanTargetMac;
            // Matching is case-insensitive after normalising, so it does not depend on how the
            // scanner formats the MAC. Results for other devices are ignored.
            if (target == null || !target.equalsIgnoreCase(foundMac)) return;
            // The target is cleared before stopping, so only the first matching result proceeds
            // even if the scanner delivers more before stop takes effect.
            scanTargetMac = null;
            reconnectScanner.stop();
            main.post(() -> {
                // State is rechecked at each hop (main thread, executor, and after the delay),
                // because disconnect, timeout or ownership loss may have ended the attempt in
                // between. Without these checks an SDK connect would start after the attempt was
                // over.
                if (state != State.CONNECTING) return;
                Log.d(TAG, "Scanner found " + foundMac + " (" + name + " rssi=" + rssi + ") — invoking SDK connectBle");
                com.renvaren.dmdplayground.devices.camera.CameraBleExecutor.post(() -> {
                    if (state != State.CONNECTING) return;
                    InstaCameraManager mgr = InstaCameraManager.getInstance();
                    // Any open camera is closed and any wake broadcast stopped to reset the SDK,
                    // and the connect is issued 300 ms after that reset.
                    try { mgr.closeCamera(); } catch (Throwable ignored) {}
                    try { mgr.stopWakeUpBle(); } catch (Throwable ignored) {}
                    com.renvaren.dmdplayground.devices.camera.CameraBleExecutor.postDelayed(() -> {
                        if (state != State.CONNECTING) return;
                        try {
                            InstaCameraManager.getInstance().connectBle(device);
                            Log.d(TAG, "SDK connectBle invoked (post-reset) mac=" + foundMac);
                        } catch (Throwable t) {
                            main.post(() -> {
                                main.removeCallbacks(connectTimeoutTask);
                                notifyError("connectBle failed: " + t.getMessage());
                                setState(State.CLOSED);
                            });
                        }
                    }, 300L);
                });
            });
        });
        reconnectScanner.start();
        Log.d(TAG, "Reconnect scanner start requested for " + targetMac);
    }

    /**
     * scanTargetMac is cleared first, so a scan result already in flight becomes a no-op even
     * before stop takes effect.
     */
    private void stopReconnectScan() {
        scanTargetMac = null;
        if (reconnectScanner != null) reconnectScanner.stop();
    }

    /**
     * Connects straight to an already scanned device. No reconnect scan or wake fallback is
     * started, only the timeout. Failure handling matches the scanner path and also clears
     * pendingBleAddress.
     */
    public void connectBle(com.clj.fastble.data.BleDevice device) {
        if (device == null) {
            notifyError("connectBle: null device");
            return;
        }
        if (state == State.CONNECTING || state == State.READY) return;
        claimSdkOwnership();
        lastConnectMac = normaliseMac(device.getMac());
        pendingBleAddress = lastConnectMac;
        setState(State.CONNECTING);
        main.postDelayed(connectTimeoutTask, CONNECT_TIMEOUT_MS);
        // The SDK call runs on the camera executor, off the main thread.
        com.renvaren.dmdplayground.devices.camera.CameraBleExecutor.post(() -> {
            try {
                InstaCameraManager.getInstance().connectBle(device);
            } catch (Throwable t) {
                main.post(() -> {
                    pendingBleAddress = null;
                    main.removeCallbacks(connectTimeoutTask);
                    notifyError("connectBle failed: " + t.getMessage());
                    setState(State.CLOSED);
                });
            }
        });
    }

    /**
     * Builds a BleDevice from a MAC through the default adapter, with rssi 0, an empty scan record
     * and the current timestamp. The address is used as the name when the name is missing or
     * reading it throws SecurityException. Returns null if there is no adapter or any step throws,
     * such as getRemoteDevice with a malformed address.
     */
    private BleDevice buildBleDeviceFromMac(String address) {
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter == null) return null;
            BluetoothDevice btDevice = adapter.getRemoteDevice(address);
            if (btDevice == null) return null;
            String name;
            try { name = btDevice.getName(); } catch (SecurityException se) { name = null; }
            return new BleDevice(
                    btDevice,
                    name != null && !name.isEmpty() ? name : address,
                    0,
                    new byte[0],
                    SystemClock.elapsedRealtimeNanos(),
                    new SparseArray<byte[]>(),
                    Collections.emptyList()
            );
        } catch (Throwable t) {
            Log.w(TAG, "buildBleDeviceFromMac failed: " + t.getMessage());
            return null;
        }
    }

    public void connectWifi() {
        openCamera(2, "Wi-Fi");
    }

    public void connectUsb() {
        openCamera(1, "USB");
    }

    /**
     * Opens the camera over the given SDK connect type: 2 from connectWifi, 1 from connectUsb. No
     * timeout is armed here, so leaving CONNECTING depends on the SDK status callback, a connect
     * error or disconnect. A synchronous failure reports the error and goes to CLOSED on the main
     * thread.
     */
    private void openCamera(int type, String label) {
        if (state == State.CONNECTING || state == State.READY) {
            Log.d(TAG, label + " connect: already " + state);
            return;
        }
        claimSdkOwnership();
        setState(State.CONNECTING);
        // The SDK call runs on the camera executor, off the main thread.
        com.renvaren.dmdplayground.devices.camera.CameraBleExecutor.post(() -> {
            try {
                InstaCameraManager.getInstance().openCamera(type);
            } catch (Throwable t) {
                main.post(() -> {
                    notifyError(label + " connect failed: " + t.getMessage());
                    setState(State.CLOSED);
                });
            }
        });
    }

    /**
     * Ownership is read before sdkOwner is cleared, so only the owning client closes the SDK
     * camera and stops its wake broadcast. A client that already lost ownership only resets its
     * own timers and state, leaving the new owner's session untouched. Once sdkOwner is cleared,
     * later SDK callbacks are ignored by this client.
     */
    public void disconnect() {
        main.removeCallbacks(connectTimeoutTask);
        pendingBleAddress = null;
        final boolean hasSdk = ownsSdk();
        stopWakeUpBleIfActive0(hasSdk);
        if (hasSdk) {
            sdkOwner = null;
            com.renvaren.dmdplayground.devices.camera.CameraBleExecutor.post(() -> {
                InstaCameraManager mgr = safeManager();
                if (mgr != null) {
                    try { mgr.closeCamera(); } catch (Throwable ignored) {}
                }
            });
        }
        setState(State.CLOSED);
    }

    /**
     * Manual wake broadcast. Any current broadcast is stopped before the new one starts, and a
     * null type or serial is sent as an empty string. Failures are reported through notifyError.
     */
    public void wakeUpBle(String cameraType, String cameraSerial) {
        InstaCameraManager mgr = safeManager();
        if (mgr == null) {
            notifyError("wakeUpBle: SDK unavailable");
            return;
        }
        wakeUpBleActive = true;
        com.renvaren.dmdplayground.devices.camera.CameraBleExecutor.post(() -> {
            try {
                mgr.stopWakeUpBle();
                mgr.startWakeUpBle(safe(cameraType), safe(cameraSerial));
            } catch (Throwable t) {
                main.post(() -> notifyError("wakeUpBle failed: " + t.getMessage()));
            }
        });
    }

    /**
     * When the SDK is unavailable this does nothing, and wakeUpBleActive is left unchanged.
     */
    public void cancelWakeUpBle() {
        InstaCameraManager mgr = safeManager();
        if (mgr == null) return;
        wakeUpBleActive = false;
        com.renvaren.dmdplayground.devices.camera.CameraBleExecutor.post(() -> {
            try { mgr.stopWakeUpBle(); } catch (Throwable ignored) {}
        });
    }

    /**
     * Uses the type and serial that refreshStaticInfo saved for this MAC on an earlier successful
     * connect, so a camera never connected before gets no wake packet. Failures are only logged,
     * and the scan and timeout carry on regardless.
     */
    private void tryWakeUpFromPrefs(String bleAddress) {
        if (bleAddress == null) return;
        String type   = prefs.getString(KEY_CAMERA_TYPE_PREFIX + bleAddress, null);
        String serial = prefs.getString(KEY_CAMERA_SERIAL_PREFIX + bleAddress, null);
        if (type == null || serial == null || type.isEmpty() || serial.isEmpty()) {
            Log.d(TAG, "tryWakeUpFromPrefs: no saved type/serial for " + bleAddress);
            return;
        }
        InstaCameraManager mgr = safeManager();
        if (mgr == null) return;
        wakeUpBleActive = true;
        com.renvaren.dmdplayground.devices.camera.CameraBleExecutor.post(() -> {
            try {
                mgr.stopWakeUpBle();
                mgr.startWakeUpBle(type, serial);
                Log.d(TAG, "Wake-up BLE started for " + type + "/" + serial);
            } catch (Throwable t) {
                Log.w(TAG, "wake-up broadcast failed: " + t.getMessage());
            }
        });
    }

    /**
     * Used by the owning client after a successful enable, so it may always call the SDK.
     */
    private void stopWakeUpBleIfActive() {
        stopWakeUpBleIfActive0(true);
    }

    /**
     * Always cancels the wake fallback and the reconnect scan. The SDK stop is sent only if this
     * client started a broadcast and callSdk is true. onSdkOwnershipLost passes false, so it does
     * not stop a broadcast that now serves another client.
     */
    private void stopWakeUpBleIfActive0(boolean callSdk) {
        main.removeCallbacks(delayedWakeTask);
        stopReconnectScan();
        if (wakeUpBleActive) {
            wakeUpBleActive = false;
            if (callSdk) {
                InstaCameraManager mgr = safeManager();
                if (mgr != null) com.renvaren.dmdplayground.devices.camera.CameraBleExecutor.post(() -> {
                    try { mgr.stopWakeUpBle(); } catch (Throwable ignored) {}
                });
            }
        }
    }

    /**
     * Prefers the camera's live mode and falls back to the persisted one when the SDK is missing,
     * throws or returns null, so the result is never null.
     */
    public CaptureMode getCaptureMode() {
        InstaCameraManager mgr = safeManager();
        if (mgr != null) {
            try {
                CaptureMode mode = mgr.getCurrentCaptureMode();
                if (mode != null) return mode;
            } catch (Throwable ignored) { }
        }
        return getLastPersistedMode();
    }

    /**
     * Persists and announces the mode even when offline, so the UI reflects it at once. The mode
     * reaches the camera only while READY; otherwise validatePersistedMode pushes it on the next
     * connect. The listener callback is posted, and an SDK error goes through notifyError.
     */
    public void setCaptureMode(CaptureMode mode) {
        if (mode == null) return;
        saveLastMode(mode);
        Listener l = listener;
        if (l != null) main.post(() -> l.onCaptureModeChanged(mode));
        InstaCameraManager mgr = safeManager();
        if (mgr != null && state == State.READY) {
            try { mgr.setCaptureMode(mode); }
            catch (Throwable t) { notifyError("setCaptureMode error: " + t.getMessage()); }
        }
    }

    /**
     * An empty list means the support set is unknown. startWork and validatePersistedMode then
     * skip their support checks.
     */
    public List<CaptureMode> getSupportedCaptureModes() {
        InstaCameraManager mgr = safeManager();
        if (mgr == null) return Collections.emptyList();
        try {
            List<CaptureMode> list = mgr.getSupportCaptureMode();
            return list != null ? list : Collections.emptyList();
        } catch (Throwable t) {
            return Collections.emptyList();
        }
    }

    /**
     * Stored only in preferences. It is pushed to the camera when changed while READY, and again
     * each time pushModeToCamera runs during connect.
     */
    public boolean isHdrRecordEnabled() {
        return prefs.getBoolean(KEY_HDR_RECORD, false);
    }

    public void setHdrRecordEnabled(boolean enabled) {
        prefs.edit().putBoolean(KEY_HDR_RECORD, enabled).apply();
        pushHdrToCamera(getCaptureMode(), enabled);
    }

    /**
     * True only if the SDK lists HdrStatus.ON for that mode. A null mode, a missing SDK or any
     * exception counts as unsupported.
     */
    public boolean isHdrSupportedFor(CaptureMode mode) {
        if (mode == null) return false;
        InstaCameraManager mgr = safeManager();
        if (mgr == null) return false;
        try {
            java.util.List<com.melsatra.sdkcamera.camera.model.HdrStatus> list =
                    mgr.getSupportHdrStatusList(mode);
            return list != null
                    && list.contains(com.melsatra.sdkcamera.camera.model.HdrStatus.ON);
        } catch (Throwable t) {
            return false;
        }
    }

    public boolean isHdrVideoSupported() {
        return isHdrSupportedFor(CaptureMode.RECORD_NORMAL);
    }

    /**
     * Skipped silently when not READY or when the mode lacks HDR, so an offline change waits for
     * the next pushModeToCamera.
     */
    private void pushHdrToCamera(CaptureMode mode, boolean enabled) {
        InstaCameraManager mgr = safeManager();
        if (mgr == null || mode == null || state != State.READY) return;
        if (!isHdrSupportedFor(mode)) return;
        try {
            mgr.setHdrStatus(mode, enabled ? com.melsatra.sdkcamera.camera.model.HdrStatus.ON
                    : com.melsatra.sdkcamera.camera.model.HdrStatus.OFF);
            Log.d(TAG, "setHdrStatus " + mode + " → " + (enabled ? "ON" : "OFF"));
        } catch (Throwable t) {
            Log.w(TAG, "setHdrStatus failed: " + t.getMessage());
        }
    }

    public void toggleRecording() {
        Log.d(TAG, "toggleRecording() — state=" + state
                + " recording=" + recording
                + " sdCard=" + sdCardEnabled
                + " mode=" + getCaptureMode()
                + " connectType=" + safeConnectType());
        // When the camera is closed or idle and a MAC is known, this is a wake-on-record. The
        // request is parked in pendingRecordOnReady, and toggleRecording runs again once the link
        // is up and the camera info has been fetched.
        if (state != State.READY) {
            if ((state == State.CLOSED || state == State.IDLE) && lastConnectMac != null) {
                pendingRecordOnReady = true;
                waking = true;
                notifySleepStateChanged();
                connectBle(lastConnectMac);
                return;
            }
            if ((state == State.CLOSED || state == State.IDLE) && lastConnectMac == null) {
                notifyError("wake-on-record: no saved MAC for this camera");
                return;
            }
            // CONNECTING ends here: a second press during a connect is refused, not queued.
            notifyError("toggleRecording: camera not ready (" + state + ")");
            return;
        }
        // The direction comes from the cached recording flag, which the capture callbacks and
        // refreshStaticInfo keep in step with the camera.
        if (recording) stopWork();
        else startWork();
    }

    /**
     * Returns -1 for unknown, when the SDK is missing or throws.
     */
    private int safeConnectType() {
        InstaCameraManager mgr = safeManager();
        if (mgr == null) return -1;
        try { return mgr.getCameraConnectedType(); }
        catch (Throwable t) { return -1; }
    }

    /**
     * Compares the type recorded when the camera was enabled with the SDK's current one. For
     * example, ours 2 and theirs 0 gives true, theirs -1 gives false, and ours 0 (no enable seen)
     * gives false. Outside READY the answer is always false.
     */
    public boolean isLinkReportedDead() {
        if (state != State.READY) return false;
        int ours = lastConnectedType;
        if (ours <= 0) return false;
        int theirs = safeConnectType();
        return theirs >= 0 && theirs != ours;
    }

    /**
     * The checks run on the executor, so they see the state when the command runs, not when it was
     * queued. Photo modes return right after their SDK call without setRecording(true), so a still
     * capture does not raise the recording flag. Recording modes raise it once the start call
     * returns, and onCaptureStarting may already have done so.
     */
    public void startWork() {
        Log.d(TAG, "startWork() — sdCard=" + sdCardEnabled + " mode=" + getCaptureMode());
        com.renvaren.dmdplayground.devices.camera.CameraBleExecutor.post(() -> {
            if (state != State.READY) {
                notifyError("startWork: camera not ready");
                return;
            }
            if (!sdCardEnabled) {
                notifyError("startWork: SD card not present");
                return;
            }
            InstaCameraManager mgr = InstaCameraManager.getInstance();
            CaptureMode mode = getCaptureMode();

            List<CaptureMode> supported = getSupportedCaptureModes();
            // An empty support list skips this check, so the start call still goes out when the
            // SDK reports nothing.
            if (!supported.isEmpty() && !supported.contains(mode)) {
                notifyError("Mode " + mode + " not supported by this camera. Supported: " + supported);
                return;
            }

            try {
                switch (mode) {
                    case RECORD_NORMAL:
                        mgr.startNormalRecord(); break;
                    case HDR_RECORD:
                        mgr.startHDRRecord(); break;
                    case BULLETTIME:
                        mgr.startBulletTime(); break;
                    case TIMELAPSE:
                        mgr.startTimeLapse(); break;
                    case TIME_SHIFT:
                        mgr.startTimeShift(); break;
                    case LOOPER_RECORDING:
                        mgr.startLooperRecord(); break;
                    case SUPER_RECORD:
                        mgr.startSuperRecord(); break;
                    case SLOW_MOTION:
                        mgr.startSlowMotionRecord(); break;
                    case SELFIE_RECORD:
                        mgr.startSelfieRecord(); break;
                    case PURE_RECORD:
                        mgr.startPureRecord(); break;
                    case INTERVAL_SHOOTING:
                        mgr.startIntervalShooting(); break;
                    case STARLAPSE_SHOOTING:
                        mgr.startStarLapseShooting(); break;
                    case CAPTURE_NORMAL:
                        mgr.startNormalCapture(); return;
                    case HDR_CAPTURE:
                        mgr.startHDRCapture(); return;
                    case NIGHT_SCENE:
                        mgr.startNightScene(); return;
                    case BURST:
                        mgr.startBurstCapture(); return;
                    default:
                        notifyError("Unsupported capture mode: " + mode);
                        return;
                }
            } catch (Throwable t) {
                notifyError("startWork error: " + t.getMessage());
                return;
            }
            setRecording(true);
        });
    }

    /**
     * Modes without a stop call, including the photo modes, fall to the default case and still
     * clear the recording flag.
     */
    public void stopWork() {
        Log.d(TAG, "stopWork() — mode=" + getCaptureMode());
        com.renvaren.dmdplayground.devices.camera.CameraBleExecutor.post(() -> {
            if (state != State.READY) {
                notifyError("stopWork: camera not ready");
                return;
            }
            InstaCameraManager mgr = InstaCameraManager.getInstance();
            CaptureMode mode = getCaptureMode();
            try {
                switch (mode) {
                    case RECORD_NORMAL:   mgr.stopNormalRecord();      break;
                    case HDR_RECORD:      mgr.stopHDRRecord();         break;
                    case BULLETTIME:      mgr.stopBulletTime();        break;
                    case TIMELAPSE:       mgr.stopTimeLapse();         break;
                    case TIME_SHIFT:      mgr.stopTimeShift();         break;
                    case LOOPER_RECORDING:mgr.stopLooperRecord();      break;
                    case SUPER_RECORD:    mgr.stopSuperRecord();       break;
                    case SLOW_MOTION:     mgr.stopSlowMotionRecord();  break;
                    case SELFIE_RECORD:   mgr.stopSelfieRecord();      break;
                    case PURE_RECORD:     mgr.stopPureRecord();        break;
                    case INTERVAL_SHOOTING:   mgr.stopIntervalShooting();   break;
                    case STARLAPSE_SHOOTING:  mgr.stopStarLapseShooting();  break;
                    default: break;
                }
            } catch (Throwable t) {
                notifyError("stopWork error: " + t.getMessage());
                return;
            }
            setRecording(false);
        });
    }

    /**
     * Re-posts itself from any other thread, so the flag, the listener call and the sleep timer
     * change only on the main thread. Equal values are dropped, so the start call plus
     * onCaptureStarting and onCaptureWorking notify once. A stop while sleep is allowed restarts
     * the 3 s sleep timer.
     */
    private void setRecording(boolean newState) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            main.post(() -> setRecording(newState));
            return;
        }
        if (this.recording == newState) return;
        this.recording = newState;
        if (listener != null) listener.onRecordingStateChanged(newState);
        if (!newState && allowSleep) {
            main.removeCallbacks(postRecordSleepTask);
            main.postDelayed(postRecordSleepTask, POST_RECORD_SLEEP_DELAY_MS);
        }
    }

    /**
     * Rechecks when it fires, so turning sleep off or starting another recording within the delay
     * keeps the link.
     */
    private void maybeSleepAfterRecord() {
        if (!allowSleep || recording) return;
        if (state == State.READY || state == State.CONNECTING) {
            disconnect();
        }
    }

    /**
     * Called from the constructor and from every claimSdkOwnership. Failures are ignored, which
     * leaves this client without SDK updates.
     */
    private void registerSdkCallbacks() {
        InstaCameraManager mgr = safeManager();
        if (mgr != null) {
            try { mgr.registerCameraChangedCallback(cameraChangedCb); }
            catch (Throwable ignored) {}
            try { mgr.setCaptureStatusListener(captureCb); }
            catch (Throwable ignored) {}
        }
    }

    /**
     * Counterpart of registerSdkCallbacks; it clears the capture listener slot outright, not only
     * this client's entry.
     */
    private void unregisterSdkCallbacks() {
        InstaCameraManager mgr = safeManager();
        if (mgr != null) {
            try { mgr.unregisterCameraChangedCallback(cameraChangedCb); }
            catch (Throwable ignored) {}
            try { mgr.setCaptureStatusListener(null); }
            catch (Throwable ignored) {}
        }
    }

    /**
     * Ignored unless still CONNECTING, since success, an error or disconnect may already have
     * moved the state. The SDK camera is closed only if this client owns the SDK. Then the 30 s
     * timeout is reported and state goes to CLOSED, which also drops any parked wake-on-record
     * request.
     */
    private void onConnectTimeout() {
        if (state != State.CONNECTING) return;
        pendingBleAddress = null;
        final boolean hadSdk = ownsSdk();
        stopWakeUpBleIfActive0(hadSdk);
        if (hadSdk) {
            com.renvaren.dmdplayground.devices.camera.CameraBleExecutor.post(() -> {
                InstaCameraManager mgr = safeManager();
                if (mgr != null) { try { mgr.closeCamera(); } catch (Throwable ignored) {} }
            });
        }
        notifyError("Connect timed out after " + (CONNECT_TIMEOUT_MS / 1000) + "s");
        setState(State.CLOSED);
    }

    /**
     * Success refreshes cached status first, while failure skips that step; both still load the
     * support config and replay a parked record. Results are posted to the main thread, so they
     * run after the enabling runnable has called setState(READY) and set replayRecordAfterInfo. A
     * connect error here leaves the parked request in place until the next move to CLOSED.
     */
    private void fetchCameraOptions() {
        InstaCameraManager mgr = safeManager();
        if (mgr == null) return;
        try {
            mgr.fetchCameraOptions(new ICameraOperateCallback() {
                @Override public void onSuccessful() {
                    Log.d(TAG, "fetchCameraOptions: success");
                    main.post(() -> {
                        refreshStaticInfo();
                        initCameraSupportConfig();
                        replayRecordIfParked();
                    });
                }
                @Override public void onFailed() {
                    Log.w(TAG, "fetchCameraOptions: failed");
                    main.post(() -> {
                        initCameraSupportConfig();
                        replayRecordIfParked();
                    });
                }
                @Override public void onCameraConnectError() {
                    Log.w(TAG, "fetchCameraOptions: connect error");
                }
            });
        } catch (Throwable t) {
            Log.w(TAG, "fetchCameraOptions exception: " + t.getMessage());
        }
    }

    /**
     * The flag is consumed before replaying, so a second answer cannot start recording twice. If
     * the link dropped in the meantime, the request is discarded.
     */
    private void replayRecordIfParked() {
        if (!replayRecordAfterInfo) return;
        replayRecordAfterInfo = false;
        if (state == State.READY) toggleRecording();
    }

    /**
     * On completion the saved mode is checked against the camera and cached status is published.
     * On failure neither step happens.
     */
    private void initCameraSupportConfig() {
        InstaCameraManager mgr = safeManager();
        if (mgr == null) return;
        try {
            mgr.initCameraSupportConfig(new ICaptureSupportConfigCallback() {
                @Override public void onComplete() {
                    Log.d(TAG, "initCameraSupportConfig: complete");
                    main.post(() -> {
                        validatePersistedMode();
                        publishState();
                    });
                }
                @Override public void onFailed(String msg) {
                    Log.w(TAG, "initCameraSupportConfig: failed — " + msg);
                }
            });
        } catch (Throwable t) {
            Log.w(TAG, "initCameraSupportConfig exception: " + t.getMessage());
        }
    }

    /**
     * Keeps the saved mode when the list is empty or contains it. Otherwise it picks
     * RECORD_NORMAL, then the first user-selectable mode whose name starts with RECORD, then any
     * user-selectable mode, then the first listed. For example, saved TIMELAPSE with supported
     * [CAPTURE_NORMAL, RECORD_NORMAL] saves and pushes RECORD_NORMAL and tells the listener.
     */
    private void validatePersistedMode() {
        List<CaptureMode> supported = getSupportedCaptureModes();
        Log.d(TAG, "Supported capture modes: " + supported);
        CaptureMode persisted = getLastPersistedMode();

        if (supported.isEmpty()) {
            Log.w(TAG, "validatePersistedMode: supported list empty, keeping " + persisted);
            pushModeToCamera(persisted);
            return;
        }
        if (supported.contains(persisted)) {
            pushModeToCamera(persisted);
            return;
        }

        CaptureMode fallback = supported.contains(CaptureMode.RECORD_NORMAL)
                ? CaptureMode.RECORD_NORMAL : null;
        if (fallback == null) {
            for (CaptureMode m : supported) {
                if (Insta360Modes.isUserSelectable(m) && m.name().startsWith("RECORD")) { fallback = m; break; }
            }
        }
        if (fallback == null) {
            for (CaptureMode m : supported) {
                if (Insta360Modes.isUserSelectable(m)) { fallback = m; break; }
            }
        }
        if (fallback == null) fallback = supported.get(0);

        Log.w(TAG, "Persisted mode " + persisted + " not supported — falling back to " + fallback);
        saveLastMode(fallback);
        pushModeToCamera(fallback);
        if (listener != null) listener.onCaptureModeChanged(fallback);
    }

    /**
     * Sends the mode, then the saved HDR preference for that mode. The HDR step runs even if
     * setting the mode failed.
     */
    private void pushModeToCamera(CaptureMode mode) {
        InstaCameraManager mgr = safeManager();
        if (mgr == null || mode == null) return;
        try { mgr.setCaptureMode(mode); }
        catch (Throwable t) { Log.w(TAG, "pushModeToCamera failed: " + t.getMessage()); }
        pushHdrToCamera(mode, isHdrRecordEnabled());
    }

    /**
     * Replays all cached status to the listener once config loads, so a UI attached before the
     * connect catches up. Firmware is skipped while empty, and recording state is not included.
     */
    private void publishState() {
        if (listener == null) return;
        listener.onBatteryLevelChanged(batteryPercent);
        listener.onBatteryChargingChanged(batteryCharging);
        listener.onStorageChanged(storageFree, storageTotal);
        listener.onSDCardStateChanged(sdCardEnabled);
        if (firmwareVersion != null && !firmwareVersion.isEmpty()) {
            listener.onFirmwareVersionChanged(firmwareVersion);
        }
        CaptureMode mode = getCaptureMode();
        if (mode != null) listener.onCaptureModeChanged(mode);
    }

    /**
     * Reads status straight from the SDK after options are fetched. recording is assigned
     * directly, so no onRecordingStateChanged fires here. Only a firmware change is announced at
     * once; publishState reports the rest later.
     */
    private void refreshStaticInfo() {
        InstaCameraManager mgr = safeManager();
        if (mgr == null) return;
        try {
            sdCardEnabled = mgr.isSdCardEnabled();
            batteryPercent = mgr.getCameraCurrentBatteryLevel();
            batteryCharging = mgr.isCameraCharging();
            storageFree = mgr.getCameraStorageFreeSpace();
            storageTotal = mgr.getCameraStorageTotalSpace();
            recording = mgr.isCameraWorking();
            String version = safe(mgr.getCameraVersion());
            if (!version.equals(firmwareVersion)) {
                firmwareVersion = version;
                if (listener != null) listener.onFirmwareVersionChanged(version);
            }

            // Saving type and serial under the current MAC is what lets tryWakeUpFromPrefs wake
            // this camera later. Nothing is saved if either value is empty or no MAC is known.
            String camType = safe(mgr.getCameraType());
            String camSerial = safe(mgr.getCameraSerial());
            String mac = lastConnectMac;
            if (mac != null && !camType.isEmpty() && !camSerial.isEmpty()) {
                prefs.edit()
                        .putString(KEY_CAMERA_TYPE_PREFIX + mac, camType)
                        .putString(KEY_CAMERA_SERIAL_PREFIX + mac, camSerial)
                        .apply();
                Log.d(TAG, "Saved wake-up info for " + mac + ": "
                        + camType + " / " + camSerial);
            }
        } catch (Throwable t) {
            Log.w(TAG, "refreshStaticInfo failed: " + t.getMessage());
        }
    }

    /**
     * Duplicate transitions are dropped, so listeners and the wake bookkeeping below run once per
     * real change. The listener is called on the caller's thread.
     */
    private void setState(State newState) {
        if (state == newState) return;
        state = newState;
        Log.d(TAG, "State → " + newState);
        if (listener != null) listener.onStateChanged(newState);

        // The pending record is cleared before toggleRecording is replayed, so the second pass
        // takes the READY branch and does not wake again. The replay waits until the camera info
        // has been fetched.
        if (newState == State.READY && pendingRecordOnReady) {
            pendingRecordOnReady = false;
            waking = false;
            notifySleepStateChanged();
            replayRecordAfterInfo = true;
        } else if ((newState == State.CLOSED || newState == State.IDLE)
                && (waking || pendingRecordOnReady || replayRecordAfterInfo)) {
            waking = false;
            pendingRecordOnReady = false;
            replayRecordAfterInfo = false;
            notifySleepStateChanged();
        }
    }

    /**
     * Always posted, even from the main thread, so the listener sees it after the current state
     * change has finished. The listener is bound when the post is made.
     */
    private void notifySleepStateChanged() {
        if (listener == null) return;
        main.post(listener::onSleepStateChanged);
    }

    /**
     * Hops to the main thread first, so the log line and onError keep their order with the other
     * main-thread updates.
     */
    private void notifyError(String message) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            main.post(() -> notifyError(message));
            return;
        }
        Log.w(TAG, message);
        if (listener != null) listener.onError(message);
    }

    /**
     * Defaults to RECORD_NORMAL when nothing is saved or the saved name no longer matches a
     * CaptureMode constant, because valueOf then throws.
     */
    private CaptureMode getLastPersistedMode() {
        String stored = prefs.getString(KEY_LAST_MODE, CaptureMode.RECORD_NORMAL.name());
        try { return CaptureMode.valueOf(stored); }
        catch (Throwable t) { return CaptureMode.RECORD_NORMAL; }
    }

    private void saveLastMode(CaptureMode mode) {
        prefs.edit().putString(KEY_LAST_MODE, mode.name()).apply();
    }

    /**
     * Returns null when getInstance throws, and callers treat null as the SDK being unavailable.
     */
    private static InstaCameraManager safeManager() {
        try { return InstaCameraManager.getInstance(); }
        catch (Throwable t) { return null; }
    }

    /**
     * Static across all clients, because the SDK manager and its callbacks are shared; only the
     * client that last started a connect acts on them. The owner's disconnect clears it.
     */
    private static volatile Insta360CameraClient sdkOwner;

    private boolean ownsSdk() { return sdkOwner == this; }

    /**
     * This client becomes owner before the previous one is told, so the old client's callbacks
     * already see ownsSdk as false while it stands down.
     */
    private void claimSdkOwnership() {
        Insta360CameraClient previous = sdkOwner;
        sdkOwner = this;
        registerSdkCallbacks();
        if (previous != null && previous != this) {
            previous.onSdkOwnershipLost();
        }
    }

    /**
     * Runs on the losing client's main thread. It cancels its timeout, scan and wake fallback
     * without touching the SDK, drops parked wake requests, and goes to CLOSED if it was
     * connecting or connected. It does not close the camera, which now belongs to the new owner.
     */
    private void onSdkOwnershipLost() {
        main.post(() -> {
            main.removeCallbacks(connectTimeoutTask);
            stopWakeUpBleIfActive0(false);
            pendingBleAddress = null;
            waking = false;
            pendingRecordOnReady = false;
            if (state == State.READY || state == State.CONNECTING) {
                Log.d(TAG, "SDK session claimed by another Insta360 — standing down");
                setState(State.CLOSED);
            }
            notifySleepStateChanged();
        });
    }

    /**
     * Shared SDK callbacks. Each one checks ownership on the SDK's thread and then posts its
     * update to the main thread.
     */
    private final ICameraChangedCallback cameraChangedCb = new ICameraChangedCallback() {
        @Override
        public void onCameraStatusChanged(boolean enabled, int cameraConnectedType) {
            if (!ownsSdk()) {
                Log.d(TAG, "onCameraStatusChanged(" + enabled + ") ignored — not SDK owner");
                return;
            }
            main.post(() -> {
                // Enabling order: record the type, cancel the timeout, stop the scan and wake
                // broadcast, start fetching options, then go READY. The fetch results are posted
                // behind this runnable, so they see READY and any parked record request.
                if (enabled) {
                    lastConnectedType = cameraConnectedType;
                    main.removeCallbacks(connectTimeoutTask);
                    pendingBleAddress = null;
                    stopWakeUpBleIfActive();
                    fetchCameraOptions();
                    setState(State.READY);
                } else {
                    // Any disable, including a drop after READY, goes to CLOSED; no reconnect is
                    // attempted here.
                    setState(State.CLOSED);
                }
            });
        }

        @Override
        public void onCameraConnectError(int errorCode) {
            if (!ownsSdk()) return;
            main.post(() -> {
                main.removeCallbacks(connectTimeoutTask);
                pendingBleAddress = null;
                notifyError("Camera connect error (code " + errorCode + ")");
                setState(State.CLOSED);
            });
        }

        // The level is always forwarded, but charging only when it changes.
        @Override
        public void onCameraBatteryUpdate(int percent, boolean charging) {
            if (!ownsSdk()) return;
            main.post(() -> {
                batteryPercent = percent;
                boolean chargingChanged = (batteryCharging != charging);
                batteryCharging = charging;
                if (listener != null) {
                    listener.onBatteryLevelChanged(percent);
                    if (chargingChanged) listener.onBatteryChargingChanged(charging);
                }
            });
        }

        @Override
        public void onCameraBatteryLow() {
            if (!ownsSdk()) return;
            main.post(() -> notifyError("Camera battery low"));
        }

        @Override
        public void onCameraSDCardStateChanged(boolean enabled) {
            if (!ownsSdk()) return;
            main.post(() -> {
                sdCardEnabled = enabled;
                if (listener != null) listener.onSDCardStateChanged(enabled);
            });
        }

        @Override
        public void onCameraStorageChanged(long free, long total) {
            if (!ownsSdk()) return;
            main.post(() -> {
                storageFree = free;
                storageTotal = total;
                if (listener != null) listener.onStorageChanged(free, total);
            });
        }
    };

    /**
     * Starting and working both raise the recording flag, and setRecording merges them. The
     * stopping, time and count callbacks only log and do not check ownership.
     */
    private final ICaptureStatusListener captureCb = new ICaptureStatusListener() {
        @Override public void onCaptureStarting() {
            if (!ownsSdk()) return;
            Log.d(TAG, "onCaptureStarting");
            main.post(() -> setRecording(true));
        }

        @Override public void onCaptureWorking() {
            if (!ownsSdk()) return;
            Log.d(TAG, "onCaptureWorking");
            main.post(() -> setRecording(true));
        }

        @Override public void onCaptureStopping() {
            Log.d(TAG, "onCaptureStopping");
        }

        // A null path array is logged as 0 files and passed to the listener unchanged.
        @Override public void onCaptureFinish(String[] sdCardFilePaths) {
            if (!ownsSdk()) return;
            Log.d(TAG, "onCaptureFinish — " + (sdCardFilePaths == null ? 0 : sdCardFilePaths.length)
                    + " file(s)");
            main.post(() -> {
                setRecording(false);
                if (listener != null) listener.onCaptureFinished(sdCardFilePaths);
            });
        }

        // An error clears the recording flag, which starts the sleep timer when sleep is allowed.
        @Override public void onCaptureError(int errorCode) {
            if (!ownsSdk()) return;
            Log.w(TAG, "onCaptureError code=" + errorCode);
            main.post(() -> {
                setRecording(false);
                notifyError("Capture error (code " + errorCode + ")");
            });
        }

        @Override public void onCaptureTimeChanged(long time) {
            Log.v(TAG, "onCaptureTimeChanged " + time);
        }

        @Override public void onCaptureCountChanged(int count) {
            Log.v(TAG, "onCaptureCountChanged " + count);
        }
    };

    /**
     * Maps null to an empty string, so callers can use isEmpty and equals without null checks.
     */
    private static String safe(String s) { return s == null ? "" : s; }

    /**
     * Trims and upper-cases, so ' aa:bb:cc:dd:ee:ff ' becomes 'AA:BB:CC:DD:EE:FF' and prefs keys
     * and scan matching agree. Null stays null.
     */
    private static String normaliseMac(String address) {
        return address == null ? null : address.trim().toUpperCase();
    }
}
