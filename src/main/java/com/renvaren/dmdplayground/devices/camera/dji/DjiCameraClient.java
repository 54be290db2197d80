package com.renvaren.dmdplayground.devices.camera.dji;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * BLE (DUML) control client for DJI cameras: connects over {@link DjiBleTransport}, completes the
 * DUML handshake, subscribes to the camera status push and toggles recording.
 *
 * <p>Lifecycle: {@link #connect(String)} opens the BLE link, runs the handshake and, once the
 * camera's own Connection Request is answered, reports {@link State#READY} via
 * {@link Listener#onStateChanged}. While READY, the camera's status push updates the recording
 * flag, battery level and remaining record time, and {@link #toggleRecording()} sends a record
 * start or stop depending on that flag. If no status push arrives for a while, the link is
 * treated as lost and closed.
 */
public class DjiCameraClient {
    private static final String TAG = "DJI-CLIENT";

    /** Firmware version sent in the Connection Request. */
    private static final int FW_VERSION = 0;

    /** Arbitrary device id sent in the Connection Request and record commands. */
    private static final int DEVICE_ID = 0x12345678;

    /** Verify mode sent in our Connection Request (first pairing). */
    private static final int VERIFY_MODE_FIRST_PAIRING = 0;

    /** Arbitrary placeholder MAC sent in the Connection Request. */
    private static final byte[] FAKE_MAC = {0x38, 0x34, 0x56, 0x78, (byte) 0x9A, (byte) 0xBC};

    /**
     * This delay runs before beginHandshake() arms the handshake timeout, so the camera gets this
     * delay plus the full handshake timeout after the transport is ready.
     */
    private static final long HANDSHAKE_POST_CCCD_DELAY_MS = 2000;
    /**
     * One budget for both halves of the handshake: our request's response and the camera's own
     * Connection Request. It fires only if the state is still HANDSHAKING.
     */
    private static final int HANDSHAKE_TIMEOUT_MS = 30000;

    /** Per-command response timeout. */
    private static final int COMMAND_TIMEOUT_MS = 3000;

    /**
     * Status push is proof of life. If nothing arrives for this long while READY, the camera or
     * radio is treated as gone and the client disconnects cleanly.
     */
    private static final long STATUS_WATCHDOG_MS = 5000;

    /** Interval between status re-subscriptions while the camera is kept on. */
    private static final long KEEP_AWAKE_MS = 20_000;

    /** How long a wake-connect may take before it is declared failed. */
    private static final long WAKE_TIMEOUT_MS = 15_000;

    /** Interface for delivering state changes and camera status back to UI or business logic. */
    public interface Listener {
        void onStateChanged(State state);

        /** Live flag from the camera itself — true for recordings started any way (touchscreen included). */
        void onRecordingStateChanged(boolean recording);

        /** Battery percentage moved to a new value from the camera status push. */
        default void onBatteryLevelChanged(int batteryPercent) {}

        /** Remaining recording seconds moved to a new value from the camera status push. */
        default void onRemainRecordTimeChanged(int remainSeconds) {}

        /**
         * The waking state changed (a wake-connect was launched, reached READY, or ended without
         * the camera coming back). UI should re-read {@link DjiCameraClient#isWaking()}.
         */
        default void onSleepStateChanged() {}

        void onError(String message);
    }

    public enum State {
        IDLE,          // not connected at all
        CONNECTING,    // BLE GATT link in progress
        HANDSHAKING,   // DUML Connection Request/Response in progress
        READY,         // paired, status subscribed, commands accepted
        CLOSED         // link dropped (camera off or out of range) — recovery needs a fresh connect()
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Random random = new Random();
    private final DjiBleTransport transport;
    private final DjiWakeAdvertiser wakeAdvertiser;

    /**
     * Keyed by sequence number and guarded by locking the map itself. A response and its timeout
     * both remove the entry under the lock and act only if they got it, so a handler gets at most
     * one of onResponse/onTimeout.
     */
    private final Map<Integer, PendingRequest> pending = new HashMap<>();
    private Listener listener;
    private State state = State.IDLE;
    /**
     * Starts at 1 and is never reset on reconnect, so sequence numbers keep rising across
     * sessions.
     */
    private int nextSeq = 1;
    private int lastVerifyData;
    private Runnable handshakeTimeout;
    private Runnable statusWatchdog;
    private volatile String lastConnectAddress;

    /**
     * Battery and remaining time use -1 for unknown and drop back to -1 whenever READY is left.
     * The recording flag is not reset there.
     */
    private volatile boolean recording = false;
    private volatile int batteryPercent = -1;
    private volatile int remainTimeSeconds = -1;

    /** User setting from Settings: whether recording may wake the camera automatically. */
    private volatile boolean autoWakeOnRecord = false;

    /** Read by UI: true while a wake-connect is in flight (spinner + "waking" status). */
    private volatile boolean waking = false;

    /** A wake-connect was launched and must start recording once READY arrives. */
    private volatile boolean pendingRecordOnReady = false;

    /** Periodically re-sends the status subscription while the camera should be kept on. */
    private Runnable keepAwakeTask;
    private volatile boolean keepCameraOn = false;

    /** Set while a wake-connect's wait runs — the wait/timeout owns the link. */
    private volatile boolean wakeInProgress = false;

    private final DjiBleTransport.Listener transportListener = new DjiBleTransport.Listener() {
        @Override
        public void onTransportReady() {
            // HANDSHAKING is entered before the delay, so connect() and connectWaking() calls made
            // during it are ignored.
            setState(State.HANDSHAKING);
            // Give the camera a moment after CCCD before sending the Connection Request.
            // No re-sends here; the handshake timeout covers failure.
            main.postDelayed(() -> beginHandshake(), HANDSHAKE_POST_CCCD_DELAY_MS);
        }

        @Override
        public void onTransportClosed() {
            cancelHandshakeTimeout();
            synchronized (pending) {
                pending.clear();
            }
            setState(State.CLOSED);
        }

        @Override
        public void onFrameReceived(byte[] raw) {
            // A null parse drops the frame with no state change; the timeouts and the watchdog
            // decide what happens to the link.
            DjiFrame.Parsed frame = DjiFrame.parse(raw);
            if (frame == null) {
                Log.w(TAG, "Dropped malformed frame, " + raw.length + " bytes");
                return;
            }
            dispatchFrame(frame);
        }
    };

    // Push diagnostics: log status pushes only when their length, mode or status byte changes,
    // so repeats do not spam. Browse via `adb logcat -s DJI-CLIENT`.
    private int lastPushLen = -1;
    private int lastPushMode = -1;
    private int lastPushStatus = -1;

    public DjiCameraClient(Context context) {
        transport = new DjiBleTransport(context);
        transport.setListener(transportListener);
        wakeAdvertiser = new DjiWakeAdvertiser(context);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public State getState() {
        return state;
    }

    /** Latest live truth from the camera's own status push — see the class header. */
    public boolean isRecording() {
        return recording;
    }

    /** True while a wake-connect is in flight — the UI's "waking" trigger. */
    public boolean isWaking() {
        return waking;
    }

    public int getBatteryPercent() {
        return batteryPercent;
    }

    public int getRemainRecordTimeSeconds() {
        return remainTimeSeconds;
    }

    /** Remember the paired MAC so {@link #toggleRecording()} can reconnect after an idle drop. */
    public void setPairedMac(String mac) {
        // Null or empty input is ignored so an earlier address is kept for reconnects.
        if (mac != null && !mac.isEmpty()) {
            lastConnectAddress = mac;
        }
    }

    /** User setting from Settings. */
    public void setAutoWakeOnRecord(boolean allow) {
        autoWakeOnRecord = allow;
    }

    /** Periodic status re-subscription keeps the camera awake until this is set false. */
    public void setKeepCameraOn(boolean keep) {
        keepCameraOn = keep;
        // When not READY yet, nothing is armed here; setState() arms keep-awake on the next READY.
        if (keepCameraOn) {
            if (state == State.READY) {
                armKeepAwake();
            }
            return;
        }
        cancelKeepAwake();
    }

    /** Wake-connect entry point for owner-driven usage (no recording toggle afterwards). */
    public void connectWaking(String mac) {
        if (mac == null) {
            return;
        }
        // The address is stored even when the call returns early below, so a later
        // toggleRecording() reconnects to it.
        lastConnectAddress = mac;
        // CONNECTING is not excluded: a plain connect in progress is torn down and replaced by the
        // wake-connect.
        if (state == State.READY || state == State.HANDSHAKING || wakeInProgress) {
            return;
        }
        // The flag and notification change only on the false-to-true edge, so repeated calls send
        // no duplicate onSleepStateChanged.
        if (!waking) {
            waking = true;
            notifySleepStateChanged();
        }
        wakeThenConnect(mac);
    }

    /** Re-armed on every READY; each fire re-subscribes the status push. */
    private void armKeepAwake() {
        cancelKeepAwake();
        keepAwakeTask = new Runnable() {
            @Override
            public void run() {
                if (state != State.READY || !keepCameraOn) {
                    return;
                }
                subscribeStatusPush();
                main.postDelayed(this, KEEP_AWAKE_MS);
            }
        };
        main.postDelayed(keepAwakeTask, KEEP_AWAKE_MS);
    }

    private void cancelKeepAwake() {
        if (keepAwakeTask != null) {
            main.removeCallbacks(keepAwakeTask);
            keepAwakeTask = null;
        }
    }

    /**
     * Opens the DUML BLE link to {@code mac} (a standard {@code "AA:BB:..."} address). Only valid
     * from {@link State#IDLE} or {@link State#CLOSED} — call {@link #disconnect()} first otherwise.
     * Listen for {@link State#READY} via {@link Listener#onStateChanged} before sending any
     * command.
     */
    public void connect(String mac) {
        connect(mac, false);
    }

    private void connect(String mac, boolean wakeStart) {
        if (state != State.IDLE && state != State.CLOSED) {
            // Calls outside IDLE/CLOSED are dropped without an error callback.
            return;
        }
        lastConnectAddress = mac;
        setState(State.CONNECTING);
        transport.connect(mac, wakeStart);
    }

    // ---- wake-and-record: auto start while asleep ----

    /** Fires when a wake-connect has not reached READY in time. */
    private Runnable wakeTimeout;

    private void wakeThenConnect(String mac) {
        if (wakeAdvertiser == null || !wakeAdvertiser.isSupported()) {
            Log.w(TAG, "wakeThenConnect: no advertiser — plain connect only");
            if (state == State.IDLE || state == State.CLOSED) {
                connect(mac);
            }
            return;
        }
        // Set before the teardown below, so the setState(CLOSED) there keeps waking and
        // pendingRecordOnReady; that branch of setState() requires !wakeInProgress.
        wakeInProgress = true;
        if (state == State.CONNECTING || state == State.HANDSHAKING) {
            transport.disconnect();
            cancelHandshakeTimeout();
            setState(State.CLOSED);
        }
        // Armed before connecting, so the 15 s budget covers both the wake and the BLE connect.
        // setState() cancels it on READY.
        armWakeTimeout();
        setState(State.CONNECTING);
        transport.connectViaWakeAccept(mac); // armed BEFORE the camera is woken
        wakeAdvertiser.wake(mac);
    }

    private void armWakeTimeout() {
        cancelWakeTimeout();
        wakeTimeout = () -> {
            // Cleared first so the disconnect() below finds no callback to remove and ends the
            // wake ownership.
            wakeTimeout = null;
            wakeInProgress = false;
            // A connection that already reached READY, or one not marked waking, is left alone.
            if (!waking || state == State.READY) {
                return;
            }
            Log.w(TAG, "wake timed out — camera did not come up");
            // Cleared before disconnect(), so its setState(CLOSED) finds nothing to reset and
            // sends no second onSleepStateChanged.
            waking = false;
            pendingRecordOnReady = false;
            notifySleepStateChanged();
            notifyError("Couldn't wake the camera. Enable “Wake Up Camera” on it (Settings → Bluetooth Remote Controller) and make sure it was on within the last few hours.");
            disconnect();
        };
        main.postDelayed(wakeTimeout, WAKE_TIMEOUT_MS);
    }

    private void cancelWakeTimeout() {
        if (wakeTimeout != null) {
            main.removeCallbacks(wakeTimeout);
            wakeTimeout = null;
        }
    }

    public void disconnect() {
        // Every timer is cancelled and pending timeouts are removed without calling their
        // handlers, so no onTimeout or onError follows a disconnect. A later onTransportClosed()
        // lands on CLOSED again and setState() ignores it.
        cancelHandshakeTimeout();
        cancelStatusWatchdog();
        cancelWakeTimeout();
        cancelKeepAwake();
        // Cleared before setState(CLOSED) so a waking or pending-record flag is reset and the UI
        // is told.
        wakeInProgress = false;
        // Safe to call unconditionally: ending a wake-connect by any path disarms the advertiser.
        if (wakeAdvertiser != null) {
            wakeAdvertiser.stop();
        }
        synchronized (pending) {
            for (PendingRequest request : pending.values()) {
                main.removeCallbacks(request.timeout);
            }
            pending.clear();
        }
        transport.disconnect();
        setState(State.CLOSED);
        // Already CLOSED (link dropped mid-wake): setState() was a no-op, so reset the flags here.
        if (waking || pendingRecordOnReady) {
            waking = false;
            pendingRecordOnReady = false;
            notifySleepStateChanged();
        }
    }

    /**
     * Starts a recording (or stops, if one is already in progress). When not {@link State#READY},
     * wakes and reconnects to the last known camera and toggles once READY; without a known
     * address it reports "Not connected" via {@link Listener#onError}.
     */
    public void toggleRecording() {
        // A second call during a wake-connect restarts it: wakeThenConnect() tears down the
        // CONNECTING link and re-arms the wake timeout.
        if (state != State.READY) {
            if (lastConnectAddress != null) {
                // The camera may have dropped the link while idle — reconnect instead of
                // failing with "Not connected".
                pendingRecordOnReady = true;
                if (!waking) {
                    waking = true;
                    notifySleepStateChanged();
                }
                wakeThenConnect(lastConnectAddress);
            } else {
                notifyError("Not connected");
            }
            return;
        }
        // The action follows the last known flag, which is either the camera's status push or the
        // previous optimistic flip.
        byte action = recording ? DjiCommands.RECORD_STOP : DjiCommands.RECORD_START;
        sendWithResponse(DjiCommands.SET_CAMERA, DjiCommands.ID_RECORD,
                DjiCommands.buildRecordControl(DEVICE_ID, action), new ResponseHandler() {
                    @Override
                    public void onResponse(DjiFrame.Parsed f) {
                        Integer ret = DjiCommands.parseRecordResponseRetCode(f.payload);
                        if (ret != null && ret == 0) {
                            // Optimistic flip for instant UI feedback; the camera's own
                            // status push overrules this if it disagrees.
                            recording = !recording;
                            Listener l = listener;
                            if (l != null) {
                                boolean r = recording;
                                // The value is captured at post time, so a later change before
                                // delivery does not alter what this callback reports.
                                main.post(() -> l.onRecordingStateChanged(r));
                            }
                        } else {
                            notifyError("Record rejected (ret=" + ret + ")");
                        }
                    }

                    @Override
                    public void onTimeout() {
                        notifyError("Record command timed out");
                    }
                });
    }

    private void beginHandshake() {
        // Range is 0..9999, which fits the u16 verify field without truncation.
        lastVerifyData = random.nextInt(10000);
        int seq = sendFrame(DjiCommands.SET_GENERAL, DjiCommands.ID_CONNECT, (byte) 2,
                DjiCommands.buildConnectionRequest(DEVICE_ID, FAKE_MAC, FW_VERSION, VERIFY_MODE_FIRST_PAIRING, lastVerifyData));
        // A rejected handshake means the link is unusable, so it disconnects rather than
        // only reporting an error.
        registerPending(seq, new ResponseHandler() {
            @Override
            public void onResponse(DjiFrame.Parsed f) {
                Integer ret = DjiCommands.parseConnectionResponseRetCode(f.payload);
                if (ret != null && ret == 0) {
                    // Success: the camera's own Connection Request arrives next and
                    // dispatchFrame() finalizes the handshake from there.
                } else {
                    notifyError("Handshake rejected (ret=" + ret + ")");
                    disconnect();
                }
            }

            @Override
            public void onTimeout() {
                // Let the overall handshake timeout handle recovery instead.
            }
        }, COMMAND_TIMEOUT_MS);
        // Measured from sending our request. If READY was reached first, it is cancelled, and the
        // state check makes a late fire a no-op.
        handshakeTimeout = () -> {
            if (state == State.HANDSHAKING) {
                notifyError("Handshake timed out");
                disconnect();
            }
        };
        main.postDelayed(handshakeTimeout, HANDSHAKE_TIMEOUT_MS);
    }

    private void cancelHandshakeTimeout() {
        if (handshakeTimeout != null) {
            main.removeCallbacks(handshakeTimeout);
        }
        handshakeTimeout = null;
    }

    /**
     * Answers the camera's own Connection Request (0x19) received while handshaking; accepting
     * it completes the handshake and moves the client to {@link State#READY}.
     */
    private void handleCameraConnectionRequest(DjiFrame.Parsed frame) {
        DjiCommands.ConnectionRequest req = DjiCommands.parseConnectionRequest(frame.payload);
        // A short payload is reported but does not close the link; the handshake timeout ends it.
        if (req == null) {
            notifyError("Invalid camera connection request");
            return;
        }
        // Only this exact mode/data pair is accepted; any other combination ends the link.
        if (req.verifyMode == 2 && req.verifyData == 0) {
            byte[] responsePayload = DjiCommands.buildConnectionResponse(DEVICE_ID, 0, req.cameraReserved);
            // The reply reuses the camera's sequence number so it pairs with the camera's request.
            // It goes straight to the transport because no response to it is expected.
            byte[] responseFrame = DjiFrame.build(
                    DjiCommands.SET_GENERAL, DjiCommands.ID_CONNECT, (byte) 32, frame.seq, responsePayload);
            transport.sendFrame(responseFrame);
            cancelHandshakeTimeout();
            setState(State.READY);
        } else {
            notifyError("Camera rejected pairing (mode=" + req.verifyMode + " data=" + req.verifyData + ")");
            disconnect();
        }
    }

    private void dispatchFrame(DjiFrame.Parsed frame) {
        // Responses are matched on sequence number only, whatever their command set or id.
        if (frame.isResponse()) {
            PendingRequest req;
            synchronized (pending) {
                req = pending.remove(frame.seq);
            }
            if (req != null) {
                main.removeCallbacks(req.timeout);
                req.handler.onResponse(frame);
            }
            // A response matching no pending request (already timed out, or not one we sent) is dropped silently.
            return;
        }
        // The camera's Connection Request counts only while HANDSHAKING and status pushes only
        // while READY; every other request frame is ignored.
        if (state == State.HANDSHAKING
                && frame.cmdSet == DjiCommands.SET_GENERAL
                && frame.cmdId == DjiCommands.ID_CONNECT) {
            handleCameraConnectionRequest(frame);
            return;
        }
        if (state == State.READY
                && frame.cmdSet == DjiCommands.SET_CAMERA
                && frame.cmdId == DjiCommands.ID_CAMERA_STATUS) {
            handleStatusPush(frame);
        }
    }

    /** Subscribes to the camera's status push; called on READY and by the keep-awake task. */
    private void subscribeStatusPush() {
        byte[] payload = DjiCommands.buildStatusSubscribe(DjiCommands.PUSH_MODE_PERIODIC_ON_CHANGE, DjiCommands.PUSH_FREQ_2HZ);
        sendWithResponse(DjiCommands.SET_CAMERA, DjiCommands.ID_STATUS_SUB, payload, new ResponseHandler() {
            @Override
            public void onResponse(DjiFrame.Parsed frame) {
                // Ret comes from the first payload byte, or -1 when empty. A failure is only
                // logged; if pushes then stop, the watchdog closes the link.
                int ret = frame.payload != null && frame.payload.length > 0 ? (frame.payload[0] & 0xFF) : -1;
                if (ret != 0) {
                    Log.w(TAG, "status subscribe rejected, ret=" + ret);
                }
            }

            @Override
            public void onTimeout() {
                Log.w(TAG, "status subscribe timed out");
            }
        });
    }

    /**
     * Proof-of-life refresh plus the authoritative recording flag, battery level and remaining
     * record time from the camera's status push.
     */
    private void handleStatusPush(DjiFrame.Parsed frame) {
        // Refreshed before any parsing, so every status frame counts as proof of life, even one
        // too short to parse.
        armStatusWatchdog();
        int payloadLen = frame.payload != null ? frame.payload.length : -1;
        int mode = payloadLen > 0 ? (frame.payload[0] & 0xFF) : -1;
        int status = payloadLen > 1 ? (frame.payload[1] & 0xFF) : -1;
        // Only logs when the length, mode or status byte changes, and dumps at most the first 12
        // bytes. status == 3 here mirrors parseCameraStatusRecording().
        if (payloadLen != lastPushLen || mode != lastPushMode || status != lastPushStatus) {
            lastPushLen = payloadLen;
            lastPushMode = mode;
            lastPushStatus = status;
            StringBuilder head = new StringBuilder();
            for (int i = 0; frame.payload != null && i < frame.payload.length && i < 12; i++) {
                if (i > 0) {
                    head.append(' ');
                }
                head.append(String.format("%02x", frame.payload[i] & 0xFF));
            }
            Log.d(TAG, "status push changed: len=" + payloadLen + " mode=0x" + Integer.toHexString(mode)
                    + " status=0x" + Integer.toHexString(status) + " -> recording=" + (status == 3)
                    + " head=[" + head + "]");
        }
        // Payloads under 38 bytes give null and keep the last value. Listeners hear only real
        // changes.
        Boolean rec = DjiCommands.parseCameraStatusRecording(frame.payload);
        if (rec != null && rec != recording) {
            recording = rec;
            Listener l = listener;
            if (l != null) {
                boolean r = recording;
                main.post(() -> l.onRecordingStateChanged(r));
            }
        }
        Integer battery = DjiCommands.parseCameraStatusBattery(frame.payload);
        if (battery != null && battery != batteryPercent) {
            batteryPercent = battery;
            Listener l = listener;
            if (l != null) {
                int value = batteryPercent;
                main.post(() -> l.onBatteryLevelChanged(value));
            }
        }
        Integer remainTime = DjiCommands.parseCameraStatusRemainTimeSeconds(frame.payload);
        if (remainTime != null && remainTime != remainTimeSeconds) {
            remainTimeSeconds = remainTime;
            Listener l = listener;
            if (l != null) {
                int value = remainTimeSeconds;
                main.post(() -> l.onRemainRecordTimeChanged(value));
            }
        }
    }

    /** (Re-)arms the proof-of-life watchdog; called once on READY and refreshed by every status push. */
    private void armStatusWatchdog() {
        cancelStatusWatchdog();
        statusWatchdog = () -> {
            // Fires 5 s after the last push. The state check keeps a stale fire from closing a
            // link that already left READY.
            if (state == State.READY) {
                Log.w(TAG, "no status push for " + STATUS_WATCHDOG_MS + "ms — treating camera as disconnected");
                disconnect();
            }
        };
        main.postDelayed(statusWatchdog, STATUS_WATCHDOG_MS);
    }

    private void cancelStatusWatchdog() {
        if (statusWatchdog != null) {
            main.removeCallbacks(statusWatchdog);
            statusWatchdog = null;
        }
    }

    private int sendFrame(byte cmdSet, byte cmdId, byte packetType, byte[] payload) {
        // Post-increment: the first frame of a client goes out with seq 1.
        int seq = nextSeq++;
        byte[] frame = DjiFrame.build(cmdSet, cmdId, packetType, seq, payload);
        transport.sendFrame(frame);
        return seq;
    }

    /**
     * Sends a request and waits for its matching response, clearing the pending entry on
     * timeout. Responses are matched by sequence number alone.
     */
    private void sendWithResponse(byte cmdSet, byte cmdId, byte[] payload, ResponseHandler handler) {
        int seq = sendFrame(cmdSet, cmdId, (byte) 2, payload);
        registerPending(seq, handler, COMMAND_TIMEOUT_MS);
    }

    private void registerPending(int seq, ResponseHandler handler, int timeoutMs) {
        // The timeout calls onTimeout only if the entry is still present, i.e. no response took it
        // first.
        Runnable timeout = () -> {
            PendingRequest removed;
            synchronized (pending) {
                removed = pending.remove(seq);
            }
            if (removed != null) {
                handler.onTimeout();
            }
        };
        synchronized (pending) {
            pending.put(seq, new PendingRequest(timeout, handler));
        }
        main.postDelayed(timeout, timeoutMs);
    }

    private void setState(State next) {
        // Same-state calls are ignored, so there are no duplicate notifications, re-subscriptions
        // or timer re-arms.
        if (state == next) {
            return;
        }
        Log.i(TAG, "state " + state + " -> " + next);
        State prev = state;
        state = next;
        Listener l = listener;
        if (l != null) {
            // The onStateChanged post goes out before the side effects below, so listeners see
            // READY before the posted toggleRecording runs.
            main.post(() -> l.onStateChanged(next));
        }
        if (prev == State.READY && next != State.READY) {
            cancelStatusWatchdog();
            cancelKeepAwake();
            // Cleared without notifying listeners; they keep their last value until the next push
            // changes it.
            batteryPercent = -1;
            remainTimeSeconds = -1;
        }
        if (next == State.READY) {
            cancelWakeTimeout();
            boolean wasWaking = waking;
            wakeInProgress = false;
            waking = false;
            if (wakeAdvertiser != null) {
                wakeAdvertiser.stop();
            }
            subscribeStatusPush();
            armStatusWatchdog();
            if (keepCameraOn) {
                armKeepAwake();
            }
            // With a record pending, the notification at the READY-with-pending-record branch
            // below covers this transition, so the UI is told only once.
            if (wasWaking && !pendingRecordOnReady) {
                notifySleepStateChanged();
            }
        }
        if (next == State.READY && pendingRecordOnReady) {
            pendingRecordOnReady = false;
            notifySleepStateChanged();
            // Posted rather than called, so the toggle runs after the READY state change has been
            // delivered.
            main.post(this::toggleRecording);
        } else if ((next == State.CLOSED || next == State.IDLE) && (waking || pendingRecordOnReady)
                && !wakeInProgress) {
            // Waking-connect ended without the camera coming back — the user must see "off", not "waking".
            waking = false;
            pendingRecordOnReady = false;
            notifySleepStateChanged();
        }
    }

    private void notifySleepStateChanged() {
        Listener l = listener;
        if (l != null) {
            main.post(l::onSleepStateChanged);
        }
    }

    private void notifyError(String message) {
        Log.w(TAG, message);
        Listener l = listener;
        if (l != null) {
            main.post(() -> l.onError(message));
        }
    }

    private interface ResponseHandler {
        void onResponse(DjiFrame.Parsed frame);
        void onTimeout();
    }

    private static final class PendingRequest {
        final Runnable timeout;
        final ResponseHandler handler;

        PendingRequest(Runnable timeout, ResponseHandler handler) {
            this.timeout = timeout;
            this.handler = handler;
        }
    }
}
