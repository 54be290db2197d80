package com.renvaren.dmdplayground.devices.camera.gopro;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * GoPro BLE controller. Flow:
 *   setPairedMac(mac)                    — remembers the address for later (re)connects
 *   setAllowSleep(false) → connect(mac)  — opens the BLE link and runs the handshake
 *   → keep-alive ping every 90 s while READY
 *   → toggleRecording() starts/stops the shutter
 *   setAllowSleep(true)                  — drops BLE now, or 3 s after recording stops
 *
 * Listener callbacks are posted to the main thread.
 */
public final class GoproCameraClient {

    private static final String TAG = "GOPRO-CLIENT";
    private static final String PREFS = "gopro_client";
    private static final String KEY_LAST_MODE = "last_mode";
    private static final long KEEP_ALIVE_PERIOD_MS = 90_000L;
    private static final long POST_RECORD_SLEEP_DELAY_MS = 3_000L;
    /** Upper bound on connect + handshake before giving up. */
    private static final long READY_TIMEOUT_MS = 30_000L;

    /**
     * Capture modes, each mapped onto a camera preset group:
     *   VIDEO     — preset group 1000 (default)
     *   PHOTO     — preset group 1001
     *   TIMELAPSE — preset group 1002
     */
    public enum Mode {
        VIDEO,      // 1000
        PHOTO,      // 1001
        TIMELAPSE   // 1002
    }

    public enum State { IDLE, CONNECTING, HANDSHAKING, READY, CLOSED }

    public interface Listener {
        default void onStateChanged(State state) {}

        default void onError(String message) {}

        default void onRecordingStateChanged(boolean recording) {}
        default void onBatteryLevelChanged(int percent) {}
        default void onRemainRecordTimeChanged(int seconds) {}
        default void onSdCardChanged(boolean present) {}

        /** Fires when the sleep / wake-on-record state changes. */
        default void onSleepStateChanged() {}
        default void onModeChanged(Mode mode) {}
    }

    private final Context appContext;
    private final SharedPreferences prefs;
    /**
     * Every listener callback is posted through this handler, so listeners always run on the main
     * thread, even when BLE callbacks arrive elsewhere.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private final GoproBleTransport transport;
    /**
     * COMMAND and QUERY fragments can interleave, so each channel keeps its own reassembler and
     * partial message.
     */
    private final GoproPacket.Reassembler cmdAsm = new GoproPacket.Reassembler();
    private final GoproPacket.Reassembler queryAsm = new GoproPacket.Reassembler();

    private State state = State.IDLE;

    private volatile boolean recording = false;
    /**
     * -1 means unknown until the camera pushes its first battery status.
     */
    private volatile int batteryPercent = -1;
    /**
     * -1 means unknown until the first status push, and is also what a value too short to read
     * produces.
     */
    private volatile int remainingVideoSeconds = -1;
    private volatile boolean sdCardPresent = false;
    private volatile Mode mode = Mode.VIDEO;

    private volatile boolean allowSleep = false;
    /**
     * "Wake on record" preference (default off). When on, a record toggle
     * requested while the BLE link is down (camera idle / closed) connects
     * to the saved MAC and starts the shutter automatically.
     */
    private volatile boolean autoWakeOnRecord = false;
    /** True while we're in the connect → handshake → start-recording cycle
     *  triggered by a record toggle while disconnected. Cleared once READY
     *  is reached or the link closes. */
    private volatile boolean waking = false;
    private volatile boolean pendingRecordOnReady = false;
    private volatile String lastConnectAddress;
    private Listener listener;

    public GoproCameraClient(Context context) {
        this.appContext = context.getApplicationContext();
        this.prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        this.transport = new GoproBleTransport(appContext);
        this.transport.setListener(transportListener);
        this.mode = loadPersistedMode();
    }

    public void setListener(Listener l) { this.listener = l; }

    public State getState() { return state; }
    public boolean isRecording() { return recording; }
    public int getBatteryPercent() { return batteryPercent; }
    public int getRemainRecordTimeSeconds() { return remainingVideoSeconds; }
    public boolean isSdCardPresent() { return sdCardPresent; }
    public Mode getMode() { return mode; }
    public boolean isAllowSleep() { return allowSleep; }
    public boolean isAutoWakeOnRecord() { return autoWakeOnRecord; }
    public boolean isWaking() { return waking; }

    /** True when wake-on-record is enabled, the link is down and no wake cycle is running. */
    public boolean isSleeping() {
        return autoWakeOnRecord && !waking
                && (state == State.CLOSED || state == State.IDLE);
    }

    /** Toggle the "wake on record" preference. Not persisted. */
    public void setAutoWakeOnRecord(boolean enabled) { this.autoWakeOnRecord = enabled; }

    /** Remembers the camera address used for reconnects; null or empty is ignored. */
    public void setPairedMac(String mac) {
        if (mac == null || mac.isEmpty()) return;
        this.lastConnectAddress = mac;
    }

    /**
     * Flip the sleep bit. When sleep is allowed and nothing is recording, BLE is
     * dropped immediately; otherwise it is dropped after recording stops.
     */
    public void setAllowSleep(boolean allow) {
        // Repeating the current value returns early, so listeners get no onSleepStateChanged for
        // it.
        if (allowSleep == allow) return;
        allowSleep = allow;
        if (allow) {
            // Going to sleep: let any in-flight recording finish, otherwise kick BLE down now.
            if (!recording
                    && (state == State.CONNECTING || state == State.HANDSHAKING || state == State.READY)) {
                // While recording, the drop is deferred: setRecording(false) later arms
                // postRecordSleepTask.
                disconnect();
            }
        } else {
            // Waking up: cancel any pending post-record sleep timer and reopen BLE.
            main.removeCallbacks(postRecordSleepTask);
            // Cancel any pending wake-on-record too — the camera is being woken explicitly.
            waking = false;
            pendingRecordOnReady = false;
            // With no saved address this only clears the wake state and notifies; nothing
            // reconnects.
            if ((state == State.CLOSED || state == State.IDLE) && lastConnectAddress != null) {
                connect(lastConnectAddress);
            }
        }
        notifySleepStateChanged();
    }

    public void connect(String mac) {
        if (mac == null || mac.isEmpty()) { notifyError("connect: empty address"); return; }
        // Connecting is allowed from CLOSED too, not just IDLE.
        if (state != State.IDLE && state != State.CLOSED) {
            Log.d(TAG, "connect: already " + state);
            return;
        }
        this.lastConnectAddress = mac;
        setState(State.CONNECTING);
        // Bound the wait so we don't sit in CONNECTING / HANDSHAKING indefinitely.
        main.postDelayed(readyTimeoutTask, READY_TIMEOUT_MS);
        transport.connect(mac);
    }

    public void disconnect() {
        // Clearing timers here plus setState's dedupe means a later onTransportClosed does not
        // notify CLOSED a second time.
        main.removeCallbacks(readyTimeoutTask);
        main.removeCallbacks(keepAliveTask);
        transport.disconnect();
        setState(State.CLOSED);
    }

    /** Toggles the shutter, or starts a wake-on-record cycle when disconnected. */
    public void toggleRecording() {
        if (state != State.READY) {
            // Auto-wake: when the link is idle or closed and the user has
            // opted in, kick a connect + handshake + start-recording sequence.
            // setState fires the start command once READY arrives.
            if (autoWakeOnRecord
                    && (state == State.CLOSED || state == State.IDLE)) {
                if (lastConnectAddress == null) {
                    notifyError("wake-on-record: no saved MAC for this camera");
                    return;
                }
                // Must be set before connect(), because setState(READY) checks it to fire the
                // start command.
                pendingRecordOnReady = true;
                waking = true;
                notifySleepStateChanged();
                connect(lastConnectAddress);
                return;
            }
            notifyError("toggleRecording: camera not ready (" + state + ")");
            return;
        }
        // The flag is updated when the command is sent, not when the camera confirms it. An
        // encoding status push (ID 10) later overwrites it through setRecording.
        boolean desired = !recording;
        transport.writeMessage(GoproBleTransport.Channel.COMMAND,
                GoproCommands.buildShutter(desired));
        setRecording(desired);
    }

    public void setMode(Mode newMode) {
        if (newMode == null) return;
        // Persisted even when the link is down, so the choice survives restarts and is re-applied
        // in onTransportReady.
        persistMode(newMode);
        this.mode = newMode;
        Listener l = listener;
        // Listeners are notified even when newMode equals the current mode.
        if (l != null) main.post(() -> l.onModeChanged(newMode));
        // Push the selected preset to the camera only while the link is up (HANDSHAKING or READY).
        if (state == State.READY || state == State.HANDSHAKING) {
            int presetGroup;
            switch (newMode) {
                case PHOTO: presetGroup = GoproCommands.PRESET_GROUP_PHOTO; break;
                case TIMELAPSE: presetGroup = GoproCommands.PRESET_GROUP_TIMELAPSE; break;
                case VIDEO:
                default: presetGroup = GoproCommands.PRESET_GROUP_VIDEO; break;
            }
            transport.writeMessage(GoproBleTransport.Channel.COMMAND,
                    GoproCommands.buildLoadPresetGroup(presetGroup));
        }
    }

    // ─────────────────────────  Transport callbacks  ─────────────────────────

    private final GoproBleTransport.Listener transportListener = new GoproBleTransport.Listener() {
        @Override
        public void onTransportReady() {
            // Handshake: subscribe to push updates for encoding (10), battery (70),
            // SD card status (33) and remaining video time (35).
            setState(State.HANDSHAKING);
            // The camera's reply to this registration (query ID 0x53) or any status push is what
            // moves HANDSHAKING to READY in handleQueryResponse.
            transport.writeMessage(GoproBleTransport.Channel.QUERY,
                    GoproCommands.buildRegisterStatusUpdates(
                            GoproCommands.STATUS_ENCODING,         // 10
                            GoproCommands.STATUS_BATTERY_PERCENT,  // 70
                            GoproCommands.STATUS_SD_CARD_STATUS,   // 33
                            GoproCommands.STATUS_REMAINING_VIDEO_SEC)); // 35
            // Re-apply the persisted mode.
            setMode(mode);
        }

        @Override
        public void onTransportClosed() {
            main.removeCallbacks(readyTimeoutTask);
            main.removeCallbacks(keepAliveTask);
            setState(State.CLOSED);
        }

        @Override
        public void onNotification(GoproBleTransport.Channel ch, byte[] fragment) {
            // Any channel other than COMMAND is treated as QUERY.
            GoproPacket.Reassembler asm = (ch == GoproBleTransport.Channel.COMMAND) ? cmdAsm : queryAsm;
            byte[] full = asm.accumulate(fragment);
            if (full == null) return;
            if (ch == GoproBleTransport.Channel.COMMAND) handleCommandResponse(full);
            else handleQueryResponse(full);
        }
    };

    // ─────────────────────────  Inbound parsing  ─────────────────────────

    private void handleCommandResponse(byte[] payload) {
        GoproCommands.CommandResponse resp = GoproCommands.parseCommandResponse(payload);
        if (resp == null) return; // malformed — silently drop
        // status 0 = success; anything else = the GoPro rejected the command.
        if (resp.status != 0) {
            notifyError("Command 0x" + Integer.toHexString(resp.cmdId)
                    + " rejected (status=" + resp.status + ")");
        }
    }

    private void handleQueryResponse(byte[] payload) {
        // Byte 0 is the query ID: 0x53 = reply to our register-for-updates,
        // 0x93 = asynchronous status push. Either one completes the handshake.
        if (payload.length < 2) return;
        int firstByte = payload[0] & 0xFF;
        GoproCommands.parseQueryResponse(payload, (statusId, value) -> {
            switch (statusId) {
                case GoproCommands.STATUS_ENCODING: {
                    int v = GoproCommands.readU8(value);
                    // Only 1 counts as recording; any other value, including -1 from an empty
                    // value, means stopped.
                    setRecording(v == 1);
                    break;
                }
                case GoproCommands.STATUS_BATTERY_PERCENT: {
                    int v = GoproCommands.readU8(value);
                    // readU8 returns -1 for an empty value, so such entries are ignored rather
                    // than reported as 0 %.
                    if (v >= 0 && v != batteryPercent) {
                        batteryPercent = v;
                        Listener l = listener;
                        if (l != null) main.post(() -> l.onBatteryLevelChanged(v));
                    }
                    break;
                }
                case GoproCommands.STATUS_REMAINING_VIDEO_SEC: {
                    long v = GoproCommands.readU32BE(value);
                    // Values above Integer.MAX_VALUE wrap negative; a short value gives -1L, which
                    // becomes -1 ("unknown"). Example: 0x00000E10 gives 3600 s.
                    int seconds = (int) v;
                    if (seconds != remainingVideoSeconds) {
                        remainingVideoSeconds = seconds;
                        Listener l = listener;
                        if (l != null) main.post(() -> l.onRemainRecordTimeChanged(seconds));
                    }
                    break;
                }
                case GoproCommands.STATUS_SD_CARD_STATUS: {
                    int v = GoproCommands.readU8(value);
                    // Only 0 means present; any other value, including -1 from an empty value, is
                    // reported as no card.
                    boolean present = (v == 0);
                    if (present != sdCardPresent) {
                        sdCardPresent = present;
                        Listener l = listener;
                        if (l != null) main.post(() -> l.onSdCardChanged(present));
                    }
                    break;
                }
                default: break;
            }
        });
        // READY is reached only from HANDSHAKING. Later 0x53/0x93 messages while READY update
        // values but do not restart the keep-alive.
        if (state == State.HANDSHAKING
                && (firstByte == 0x53 || firstByte == 0x93)) {
            main.removeCallbacks(readyTimeoutTask);
            setState(State.READY);
            // The first ping goes out 90 s after READY; keepAliveTask reschedules itself from then
            // on.
            main.postDelayed(keepAliveTask, KEEP_ALIVE_PERIOD_MS);
        }
    }

    /**
     * Fires when the CONNECTING / HANDSHAKING phase has been stuck for too
     * long. Reports the error and tears the link down; no automatic retry.
     */
    private void onReadyTimeout() {
        // Returns without action if the link already reached READY or closed before the timer ran.
        if (state != State.CONNECTING && state != State.HANDSHAKING) return;
        notifyError("Connect timed out after 30s");
        // disconnect() also removes readyTimeoutTask and keepAliveTask.
        disconnect();
    }

    // ─────────────────────────  State + listener fan-out  ─────────────────────────

    private void setRecording(boolean value) {
        // Deduped, so the post-record timer below is armed only on a real true→false transition.
        if (this.recording == value) return;
        this.recording = value;
        Listener l = listener;
        if (l != null) main.post(() -> l.onRecordingStateChanged(value));
        // After recording stops with allowSleep on, hold BLE open for
        // POST_RECORD_SLEEP_DELAY_MS, then drop it.
        if (!value && allowSleep) {
            // Removed first so only one timer is pending; each stop restarts the full 3 s window.
            main.removeCallbacks(postRecordSleepTask);
            main.postDelayed(postRecordSleepTask, POST_RECORD_SLEEP_DELAY_MS);
        }
    }

    private void maybeSleepAfterRecord() {
        // Checked again at fire time, because sleep may have been disallowed or recording
        // restarted during the 3 s.
        if (!allowSleep || recording) return;
        if (state == State.READY || state == State.CONNECTING || state == State.HANDSHAKING) {
            disconnect();
        }
    }

    private void setState(State newState) {
        // Repeated transitions to the same state do not notify again or re-run the wake branches.
        if (this.state == newState) return;
        this.state = newState;
        Log.d(TAG, "State → " + newState);
        Listener l = listener;
        if (l != null) main.post(() -> l.onStateChanged(newState));
        // Auto-start recording once the wake-on-record handshake hits READY.
        if (newState == State.READY && pendingRecordOnReady) {
            pendingRecordOnReady = false;
            waking = false;
            notifySleepStateChanged();
            // Defer to next loop tick so listener sees the READY state first.
            main.post(this::toggleRecording);
            // Returning skips the failure branch below; both flags are already cleared.
            return;
        }
        // Wake-on-record failed: the link dropped before reaching READY.
        if ((newState == State.CLOSED || newState == State.IDLE)
                && (waking || pendingRecordOnReady)) {
            waking = false;
            pendingRecordOnReady = false;
            notifySleepStateChanged();
            return;
        }
    }

    /** Single fan-out for all sleep-state events (waking + post-record). */
    private void notifySleepStateChanged() {
        Listener l = listener;
        if (l != null) main.post(l::onSleepStateChanged);
    }

    private void notifyError(String message) {
        Log.w(TAG, message);
        Listener l = listener;
        if (l != null) main.post(() -> l.onError(message));
    }

    // ─────────────────────────  Keep-alive + post-record sleep timers  ─────────────────────────

    private final Runnable keepAliveTask = new Runnable() {
        @Override
        public void run() {
            // The loop stops, without rescheduling, once the link leaves READY or sleep is
            // allowed. Only the next HANDSHAKING→READY transition restarts it.
            if (state != State.READY || allowSleep) return;
            transport.writeMessage(GoproBleTransport.Channel.COMMAND,
                    GoproCommands.buildKeepAlive());
            main.postDelayed(this, KEEP_ALIVE_PERIOD_MS);
        }
    };

    private final Runnable postRecordSleepTask = this::maybeSleepAfterRecord;

    /** Single-shot timeout for the connect-and-handshake phase. See
     *  {@link #onReadyTimeout}. */
    private final Runnable readyTimeoutTask = this::onReadyTimeout;

    // ─────────────────────────  Mode persistence  ─────────────────────────

    private Mode loadPersistedMode() {
        // VIDEO is used when nothing has been stored yet.
        String raw = prefs.getString(KEY_LAST_MODE, Mode.VIDEO.name());
        try {
            return Mode.valueOf(raw);
        } catch (Throwable t) {
            return Mode.VIDEO;
        }
    }

    private void persistMode(Mode mode) {
        // apply() writes asynchronously; the in-memory mode is set right after by the caller.
        prefs.edit().putString(KEY_LAST_MODE, mode.name()).apply();
    }
}
