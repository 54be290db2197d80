/*
 * Runs a guided, fully logged diagnostic pass over an ELM327 adapter through the debug session,
 * transport and readers exposed by ObdClient, and reports the result as one JSON object. The pass
 * covers seven stages: environment, link, fingerprint, init, discovery, live capture and CAN
 * capture. Each stage ends in finishStage, which records its result and starts the next stage; two
 * stages first wait for continueFromPrompt. A shared generation counter is bumped at every stage
 * boundary and on cancel, so late callbacks that carry an older token return without touching
 * state. Results build up in the summary, stageResults and environment objects. finishSession
 * joins these with the ObdTrace transcript and hands the report to the listener.
 */
package com.renvaren.dmdplayground.devices.remote.obd;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.renvaren.dmdplayground.devices.remote.obd.protocol.Elm327Session;
import com.renvaren.dmdplayground.devices.remote.obd.protocol.ObdDtcReader;
import com.renvaren.dmdplayground.devices.remote.obd.protocol.ObdPid;
import com.renvaren.dmdplayground.devices.remote.obd.protocol.ObdPidRegistry;
import com.renvaren.dmdplayground.devices.remote.obd.protocol.ObdResponseParser;
import com.renvaren.dmdplayground.devices.remote.obd.protocol.ObdVehicleInfo;
import com.renvaren.dmdplayground.devices.remote.obd.transport.ObdBluetoothTransport;
import com.renvaren.dmdplayground.devices.remote.obd.transport.ObdConnectionListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Auto Debug session: a guided, fully-logged end-to-end exercise of the
 * ELM327 client for field diagnosis of unknown vehicles. Every stage wraps its
 * callbacks in a per-stage {@link #generation} token so stragglers of an
 * earlier stage cannot mutate anything established by a later one. A stage
 * that times out or errors moves on with whatever it captured.
 *
 * The CAN capture ends with a full re-init so the adapter is left in the
 * negotiated state. Single use: one instance per session; {@link #start()}
 * once; everything callback-driven on the main thread.
 */
public final class ObdDebugSession {

    private static final String TAG = "ObdDebugSession";

    /**
     * Stages run in declaration order, and the switch in finishStage hard-codes that chain, so
     * adding a stage means wiring it there too.
     */
    public enum Stage { ENVIRONMENT, LINK, FINGERPRINT, INIT, DISCOVERY, LIVE_CAPTURE, CAN_CAPTURE }
    /**
     * Names are lowercased into each stage entry, and overallOutcome matches the strings "fail"
     * and "warn"; SKIPPED and PASS affect only the link and init checks indirectly.
     */
    public enum StageResult { PASS, WARN, FAIL, SKIPPED }
    /**
     * IGNITION_ON is raised after the environment stage and before the link stage. ENGINE_RUNNING
     * is raised before live capture, but only when init succeeded.
     */
    public enum UserPrompt { IGNITION_ON, ENGINE_RUNNING }

    /**
     * Receives stage events. Many are delivered from the main handler, but the link-stage
     * connection listener and start() call into the stage machinery on whatever thread invoked
     * them, so implementations should not assume a single thread.
     */
    public interface Listener {
        void onStageStarted(Stage stage);
        void onProgress(Stage stage, String line);
        /** Pause point: call {@link #continueFromPrompt()} to proceed (or cancel). */
        void onAwaitingUser(UserPrompt prompt);
        void onStageFinished(Stage stage, StageResult result, String summary);
        void onSessionFinished(JSONObject report);
    }

    /**
     * Length of the live polling window. The LIVE_CAPTURE watchdog is this plus 20 s, which is 80
     * s, so the normal finish comes first.
     */
    private static final long LIVE_CAPTURE_MS = 60_000L;
    /**
     * Cap on how many supported PIDs are polled round-robin; PIDs with FAST priority are kept
     * ahead of the rest when trimming.
     */
    private static final int LIVE_CAPTURE_MAX_PIDS = 12;
    /**
     * How long the ATMA monitor output is read; the stage watchdog is 60 s, well above this plus
     * the later re-init.
     */
    private static final int SNIFF_CAPTURE_MS = 8_000;
    /**
     * Byte cap passed to readRawForMillis for the monitor read, which bounds the size of the raw
     * capture stored in the report.
     */
    private static final int SNIFF_MAX_BYTES = 65536;

    /** The fingerprint probes. Read-only AT commands; order = capture
     *  order. (command, key, timeoutMs) */
    private static final String[][] FINGERPRINT_COMMANDS = {
            {"ATZ", "elm_reset", "12000"},
            {"ATE0", "elm_echo_off", "3000"},
            {"ATI", "elm_id", "3000"},
            {"AT@1", "elm_device", "3000"},
            {"STI", "stn_id", "3000"},
            {"STDI", "stn_device", "3000"},
            {"ATRV", "elm_voltage", "3000"},
    };

    /**
     * Application context, used for the Bluetooth permission check and for reading the overlay PID
     * preferences.
     */
    private final Context appContext;
    /**
     * Main-looper handler; most stage callbacks are reposted here before they touch session state,
     * and the watchdog and live ticker also run on it.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Source of the session, transport, scanner, readers and repository; it is also told when a
     * debug session is active.
     */
    private final ObdClient client;
    /**
     * ELM327 command and query channel taken from the client's debug accessor at construction.
     */
    private final Elm327Session session;
    /**
     * Raw socket used for the liveness fallback, for connecting, and for the direct ATMA read in
     * monitor().
     */
    private final ObdBluetoothTransport transport;
    private final String mac;
    /**
     * When false, the CAN capture stage finishes as SKIPPED with "Not requested".
     */
    private final boolean includeCanCapture;
    /**
     * Copied into the report's obd_vehicle object as user_note, with an empty string when null.
     */
    private final java.lang.String userVehicleNote;
    private final Listener listener;

    /** Bumped at every stage boundary and by cancel(); stale callbacks bail. */
    private volatile int generation = 0;
    /**
     * One-way flag: once set, start(), progress(), promptThen(), finishStage() and finishSession()
     * all return early.
     */
    private volatile boolean cancelled = false;
    /**
     * Guards against a second start(); it is never reset, which keeps instances single use.
     */
    private boolean started = false;

    /** Pause handshake for the physical-state prompts. */
    private UserPrompt awaitingPrompt = null;
    /**
     * Continuation held while a prompt is pending; continueFromPrompt consumes it exactly once.
     */
    private Runnable afterPrompt = null;

    /**
     * At most one pending watchdog runnable; beginStage, finishStage, cancel and finishSession all
     * clear it.
     */
    private Runnable watchdog = null;
    /**
     * Set in beginStage; finishStage subtracts it to get each entry's duration_ms.
     */
    private long stageStartedAt = 0L;
    /**
     * Set in start(); finishSession uses it for session_duration_ms.
     */
    private long sessionStartedAt = 0L;

    /**
     * One entry per finished stage, appended in run order; overallOutcome scans it.
     */
    private final org.json.JSONArray stageResults = new org.json.JSONArray();
    /**
     * Flat key/value findings written by every stage through putSummary; it becomes obd_summary in
     * the report.
     */
    private final org.json.JSONObject summary = new org.json.JSONObject();
    /**
     * Snapshot filled by the environment stage; it becomes obd_env.
     */
    private final org.json.JSONObject environment = new org.json.JSONObject();
    /**
     * Raw ATMA text from monitor(); it is attached as obd_can_capture only when non-empty.
     */
    private java.lang.String canCaptureRaw = null;

    /**
     * Set only when the INIT stage's runInit succeeds. Discovery, live capture, CAN capture and
     * the engine-running prompt all depend on it.
     */
    private boolean initSucceeded = false;
    /**
     * Set by either link path on success; fingerprint and init are skipped without it, and
     * overallOutcome reports no_link.
     */
    private boolean linkEstablished = false;
    /**
     * Kept so cancel() can unregister a connection listener that is still waiting.
     */
    private ObdConnectionListener linkStageListener;

    // ---- live capture state -------------------------------------------------
    private final java.util.Map<String, PidStats> liveStats =
            new java.util.LinkedHashMap<>();
    /**
     * Incremented in liveQuery, which may run on a query-callback thread, and read by the
     * main-thread ticker and finishLiveCapture.
     */
    private volatile int liveQueryCount = 0;
    /**
     * Latches true the first time an rpm value above 400 arrives during live capture.
     */
    private volatile boolean rpmSeenRunning = false;
    /**
     * Absolute elapsedRealtime at which live capture stops issuing queries.
     */
    private volatile long liveDeadline = 0L;
    /**
     * Five-second progress reporter; it is removed on cancel and in finishLiveCapture.
     */
    private Runnable liveTicker;

    /**
     * Per-PID tallies for the live capture. Every attempt lands in exactly one of ok, noData or
     * errors, so those three sum to attempts.
     */
    private static final class PidStats {
        int attempts;
        int ok;      // parsed value
        int noData;  // status response instead of a value
        int errors;  // query error
        /**
         * Starts at Long.MAX_VALUE so the first sample always replaces it; finishLiveCapture
         * treats the sentinel as "no samples".
         */
        long latMin = Long.MAX_VALUE;
        long latMax;
        long latSum;

        /**
         * Synchronized because query callbacks may arrive off the main thread. Outcome 0 counts as
         * ok, 1 as no data, and any other value as an error. Example: record(120, 1) then
         * record(80, 0) gives attempts 2, ok 1, noData 1, latMin 80, latMax 120 and latSum 200.
         */
        synchronized void record(long ms, int outcome) {
            attempts++;
            if (outcome == 0) ok++; else if (outcome == 1) noData++; else errors++;
            latMin = Math.min(latMin, ms);
            latMax = Math.max(latMax, ms);
            latSum += ms;
        }
    }

    /**
     * Only stores references; no I/O happens until start().
     */
    public ObdDebugSession(Context context, ObdClient client, String mac,
                           boolean includeCanCapture, java.lang.String userVehicleNote,
                           Listener listener) {
        this.appContext = context.getApplicationContext();
        this.client = client;
        this.mac = mac;
        this.includeCanCapture = includeCanCapture;
        this.userVehicleNote = userVehicleNote;
        this.listener = listener;
        // Session and transport are fetched once here, so later changes to the client's debug
        // objects are not seen.
        this.session = client.debugElmSession();
        this.transport = client.debugTransport();
    }

    /** Begin the stage sequence. Call once, on the main thread. */
    public void start() {
        // A second call, or a call after cancel(), does nothing.
        if (started || cancelled) return;
        started = true;
        // elapsedRealtime is monotonic, so the session duration is unaffected by wall-clock
        // changes.
        sessionStartedAt = android.os.SystemClock.elapsedRealtime();
        // Cleared again in both cancel() and finishSession().
        client.setDebugSessionActive(true);
        // Starts recording the transcript that finishSession later collects from
        // ObdTrace.disarm().
        ObdTrace.arm();
        ObdTrace.event("debug", "Auto Debug session started (canCapture="
                + includeCanCapture + ")");
        // The environment stage runs synchronously on the caller's thread and immediately chains
        // into the ignition prompt.
        runEnvironmentStage();
    }

    /** Physical-state prompt acknowledged by the user. */
    public void continueFromPrompt() {
        // Returns when nothing is pending, so repeated taps cannot start the next stage twice.
        if (cancelled || awaitingPrompt == null) return;
        awaitingPrompt = null;
        // The continuation is cleared before it runs, so a prompt raised inside it is not wiped
        // out afterwards.
        Runnable next = afterPrompt;
        afterPrompt = null;
        if (next != null) next.run();
    }

    /** Cancel the session: stop the live ticker, disarm the trace, deliver no
     *  report. The adapter keeps whatever state it is in. */
    public void cancel() {
        if (cancelled) return;
        cancelled = true;
        // Bumping the token makes every outstanding stage callback, the live-query chain and the
        // CAN monitor see a mismatch and stop.
        generation++;
        clearWatchdog();
        awaitingPrompt = null;
        afterPrompt = null;
        // Stops further five-second progress lines; a query already in flight ends at its own
        // generation check.
        if (liveTicker != null) mainHandler.removeCallbacks(liveTicker);
        // Unregisters a link-stage listener still waiting for a connection state.
        if (linkStageListener != null) {
            client.removeConnectionListener(linkStageListener);
            linkStageListener = null;
        }
        ObdTrace.event("debug", "Auto Debug session cancelled");
        // The transcript returned by disarm is dropped here, so a cancelled session produces no
        // report at all.
        ObdTrace.disarm();
        client.setDebugSessionActive(false);
    }

    public boolean isCancelled() { return cancelled; }

    // ---- stage machinery ----------------------------------------------------

    /** Start a stage: bump the generation token, arm the watchdog, notify. */
    private void beginStage(Stage stage, long watchdogMs) {
        // A new token for the stage; anything captured under the old one becomes stale.
        generation++;
        stageStartedAt = android.os.SystemClock.elapsedRealtime();
        clearWatchdog();
        // The watchdog compares against this captured value, so it fires only if the stage is
        // still current.
        final int gen = generation;
        // Zero means no watchdog; the environment stage uses this because it finishes
        // synchronously.
        if (watchdogMs > 0) {
            watchdog = () -> {
                if (gen != generation || cancelled) return;
                ObdTrace.event("debug", stage + " watchdog fired after "
                        + watchdogMs + " ms — moving on");
                // Finishes the stage as FAIL and continues the chain, for example "Timed out after
                // 45 s" for the 45 000 ms fingerprint watchdog.
                finishStage(stage, StageResult.FAIL,
                        "Timed out after " + (watchdogMs / 1000) + " s");
            };
            mainHandler.postDelayed(watchdog, watchdogMs);
        }
        ObdTrace.event("debug", "── stage " + stage + " ──");
        if (listener != null) listener.onStageStarted(stage);
    }

    /** Finish the current stage exactly once (callbacks racing the watchdog are
     *  fenced by the generation token) and start the following stage. */
    private void finishStage(Stage stage, StageResult result, String detail) {
        // After cancel() nothing is recorded and no next stage starts.
        if (cancelled) return;
        generation++;   // fence any straggler callbacks from this stage
        clearWatchdog();
        // Measured from beginStage, so time spent waiting on a prompt before the stage is not
        // included.
        long dur = android.os.SystemClock.elapsedRealtime() - stageStartedAt;
        try {
            JSONObject entry = new JSONObject();
            // Locale.US keeps names like LIVE_CAPTURE as "live_capture" on any device locale.
            entry.put("stage", stage.name().toLowerCase(java.util.Locale.US));
            entry.put("result", result.name().toLowerCase(java.util.Locale.US));
            entry.put("detail", detail != null ? detail : "");
            entry.put("duration_ms", dur);
            stageResults.put(entry);
        } catch (Throwable ignored) { }
        ObdTrace.event("debug", stage + " → " + result
                + (detail != null ? " (" + detail + ")" : ""));
        if (listener != null) listener.onStageFinished(stage, result, detail);

        // The next stage runs inside this call, so on synchronous paths such as skips the stack
        // nests through several stages.
        switch (stage) {
            case ENVIRONMENT:
                // The link stage waits for the user to confirm the ignition is on.
                promptThen(UserPrompt.IGNITION_ON, this::runLinkStage);
                break;
            case LINK:
                runFingerprintStage();
                break;
            case FINGERPRINT:
                runInitStage();
                break;
            case INIT:
                runDiscoveryStage();
                break;
            case DISCOVERY:
                // Without init, live capture skips itself at once, so there is no point asking for
                // the engine to run.
                if (initSucceeded) {
                    promptThen(UserPrompt.ENGINE_RUNNING, this::runLiveCaptureStage);
                } else {
                    runLiveCaptureStage();
                }
                break;
            case LIVE_CAPTURE:
                runCanCaptureStage();
                break;
            case CAN_CAPTURE:
                // CAN capture is last; its finish builds and delivers the report.
                finishSession();
                break;
        }
    }

    /** Surface a physical-state prompt and pause until the user continues. */
    private void promptThen(UserPrompt prompt, Runnable next) {
        if (cancelled) return;
        // Only one prompt can be pending; a new one replaces the previous continuation.
        awaitingPrompt = prompt;
        afterPrompt = next;
        ObdTrace.event("debug", "awaiting user: " + prompt);
        if (listener != null) listener.onAwaitingUser(prompt);
    }

    /**
     * Removing the posted runnable prevents a watchdog from an earlier stage firing into a later
     * one.
     */
    private void clearWatchdog() {
        if (watchdog != null) {
            mainHandler.removeCallbacks(watchdog);
            watchdog = null;
        }
    }

    private void progress(Stage stage, String line) {
        // Progress lines are suppressed once cancelled so the UI receives nothing after cancel.
        if (cancelled) return;
        if (listener != null) listener.onProgress(stage, line);
    }

    // ---- stage 1: environment snapshot --------------------------------------

    private void runEnvironmentStage() {
        // No watchdog, because every step below is synchronous.
        beginStage(Stage.ENVIRONMENT, 0L);
        boolean btEnabled = false;
        boolean permission = false;
        boolean bonded = false;
        try {
            android.bluetooth.BluetoothAdapter adapter =
                    android.bluetooth.BluetoothAdapter.getDefaultAdapter();
            btEnabled = adapter != null && adapter.isEnabled();
            // Before Android 12 (API S) BLUETOOTH_CONNECT is not a runtime permission, so it is
            // treated as granted.
            permission = android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.S
                    || androidx.core.content.ContextCompat.checkSelfPermission(appContext,
                    android.Manifest.permission.BLUETOOTH_CONNECT)
                    == android.content.pm.PackageManager.PERMISSION_GRANTED;
            // Bonded devices are listed only with an adapter, the permission and a saved address;
            // otherwise bonded stays false.
            if (adapter != null && permission && mac != null) {
                try {
                    for (android.bluetooth.BluetoothDevice device : adapter.getBondedDevices()) {
                        // Address comparison ignores case, so upper- and lower-case forms of the
                        // same address match.
                        if (mac.equalsIgnoreCase(device.getAddress())) {
                            bonded = true;
                            break;
                        }
                    }
                } catch (SecurityException ignored) { }
            }
        } catch (Throwable t) {
            // Any failure in the snapshot is logged and forces permission to false, which turns
            // the stage result into WARN.
            Log.w(TAG, "env snapshot: " + t.getMessage());
            permission = false;
        }
        try {
            environment.put("bt_enabled", btEnabled);
            environment.put("bt_connect_permission", permission);
            environment.put("dongle_bonded", bonded);
            environment.put("dongle_mac", mac != null ? mac : "");
            // String.valueOf keeps a null state as the text "null" instead of failing the put.
            environment.put("client_state_at_start", String.valueOf(client.getState()));
            environment.put("poller_was_running", client.isPollerRunning());
            Character pro = client.getProtocolOverride();
            // "auto" is recorded when no protocol override is set.
            environment.put("protocol_override", pro != null ? pro.toString() : "auto");
            java.util.Set<String> supported = client.getRepository().getSupportedKeys();
            // Only the count of keys the repository already knows is recorded, not the keys
            // themselves.
            environment.put("repo_supported_keys", supported.size());
            environment.put("cached_vin", client.getVin() != null ? client.getVin() : "");
            org.json.JSONArray overlay = new org.json.JSONArray();
            // Lists the PIDs currently enabled for the map overlay, in the order the preferences
            // return them.
            for (String k : com.renvaren.dmdplayground.map.ObdOverlayPrefs
                    .getEnabledPids(appContext)) overlay.put(k);
            environment.put("overlay_enabled_pids", overlay);
        } catch (Throwable ignored) { }

        // PASS needs Bluetooth on and the permission; bond state only appears in the detail text.
        // The permission is read back from the stored snapshot, so if that put failed it counts as
        // missing.
        StageResult result = (btEnabled && hasPermission(environment))
                ? StageResult.PASS : StageResult.WARN;
        String detail = "BT " + (btEnabled ? "on" : "OFF")
                + " · permission " + (hasPermission(environment) ? "granted" : "MISSING")
                + " · " + (bonded ? "bonded" : "not bonded");
        finishStage(Stage.ENVIRONMENT, result, detail);
    }

    /**
     * Defaults to false when the key is absent, for example when building the environment object
     * threw early.
     */
    private static boolean hasPermission(JSONObject env) {
        return env.optBoolean("bt_connect_permission", false);
    }

    // ---- stage 2: link ------------------------------------------------------

    private void runLinkStage() {
        // The 30 s watchdog covers both the probe and a possible reconnect that follows it.
        beginStage(Stage.LINK, 30_000L);
        // A transport that reports itself connected is probed first rather than trusted.
        if (transport.isConnected()) {
            // Liveness probe: check that an AT roundtrip still gets an answer.
            progress(Stage.LINK, "liveness probe ATI");
            // The probe callbacks check this token so a late answer after the watchdog cannot pass
            // the stage.
            final int probeGen = generation;
            // ATI with a 2 s timeout is the liveness check; any answer counts as alive.
            session.sendCommandRaw("ATI", 2000, new Elm327Session.CommandCallback() {
                @Override
                public void onResponse(String response) {
                    // Reposted to main so linkEstablished and the summary are only touched there.
                    mainHandler.post(() -> {
                        if (probeGen != generation || cancelled) return;
                        linkEstablished = true;
                        putSummary("connect_path", "already_connected");
                        finishStage(Stage.LINK, StageResult.PASS,
                                "Already connected (state " + transport.getState() + ", probe OK)");
                    });
                }

                @Override
                public void onError(String message) {
                    mainHandler.post(() -> {
                        if (probeGen != generation || cancelled) return;
                        // Dead link wearing a connected state: drop it and
                        // establish a fresh socket.
                        putSummary("link_probe_failed", message != null ? message : "no answer");
                        putSummary("connect_path", "reconnected_after_dead_link");
                        // The socket is closed before reconnecting, and connect_path already
                        // records the reconnect, which connectFreshForLinkStage will not
                        // overwrite.
                        transport.close();
                        connectFreshForLinkStage();
                    });
                }
            });
            return;
        }
        connectFreshForLinkStage();
    }

    private void connectFreshForLinkStage() {
        // Captured before connecting so the listener can tell whether it belongs to the current
        // stage.
        final int gen = generation;
        if (cancelled) return;
        // Without a saved address there is nothing to connect to, so the stage fails at once.
        if (mac == null || mac.isEmpty()) {
            finishStage(Stage.LINK, StageResult.FAIL, "No saved dongle address");
            return;
        }
        transport.connect(mac);
        // A one-element array lets the lambda refer to itself when unregistering.
        final ObdConnectionListener[] holder = new ObdConnectionListener[1];
        holder[0] = (state, message) -> {
            // A stale listener removes itself on its next callback and clears the field only if it
            // still points to this listener.
            if (gen != generation || cancelled) {
                client.removeConnectionListener(holder[0]);
                if (linkStageListener == holder[0]) linkStageListener = null;
                return;
            }
            // INITIALIZING counts as success as well as READY, because the socket is open either
            // way and the INIT stage runs its own init.
            if (state == ObdConnectionListener.State.INITIALIZING
                    || state == ObdConnectionListener.State.READY) {
                client.removeConnectionListener(holder[0]);
                linkStageListener = null;
                linkEstablished = true;
                // Keeps "reconnected_after_dead_link" if the probe path set it first.
                if (!summary.has("connect_path")) putSummary("connect_path", "connected");
                finishStage(Stage.LINK, StageResult.PASS, "Socket open");
            } else if (state == ObdConnectionListener.State.ERROR) {
                client.removeConnectionListener(holder[0]);
                linkStageListener = null;
                putSummary("connect_path", "failed");
                putSummary("connect_error", message != null ? message : "unknown");
                finishStage(Stage.LINK, StageResult.FAIL,
                        message != null ? message : "Connect error");
            }
        };
        // Stored so cancel() can unregister it while it is still waiting.
        linkStageListener = holder[0];
        client.addConnectionListener(holder[0]);
    }

    // ---- stage 3: adapter fingerprint ---------------------------------------

    private void runFingerprintStage() {
        // 45 s covers the 12 s ATZ timeout plus six 3 s commands and the settle gap.
        beginStage(Stage.FINGERPRINT, 45_000L);
        // Without a link there is nothing to probe, so the stage is skipped rather than failed.
        if (!linkEstablished) {
            finishStage(Stage.FINGERPRINT, StageResult.SKIPPED, "No link");
            return;
        }
        // Starts the command chain at index 0 under the current token.
        runFingerprintCommand(0, generation);
    }

    private void runFingerprintCommand(int index, int gen) {
        // Each step rechecks the token, so the watchdog or cancel() stops the chain between
        // commands.
        if (gen != generation || cancelled) return;
        if (index >= FINGERPRINT_COMMANDS.length) {
            // Voltage parse for the summary.
            float volts = parseLeadingFloat(summary.optString("elm_voltage", ""));
            if (!Float.isNaN(volts) && volts >= 3.0f && volts <= 36.0f) {
                putSummary("voltage_v", volts);
            }
            // The adapter counts as answering if ATZ or ATI produced usable text; the other probes
            // are informational only.
            boolean answered = !summary.optString("elm_reset", "").isEmpty()
                    || !summary.optString("elm_id", "").isEmpty();
            finishStage(Stage.FINGERPRINT,
                    answered ? StageResult.PASS : StageResult.FAIL,
                    answered ? summary.optString("elm_id", "Adapter answered")
                            : "Adapter did not answer ATZ/ATI");
            return;
        }
        final String[] entry = FINGERPRINT_COMMANDS[index];
        final String cmd = entry[0];
        final String key = entry[1];
        // Timeouts are kept as strings in the table and parsed here.
        final int timeout = Integer.parseInt(entry[2]);
        progress(Stage.FINGERPRINT, cmd);
        session.sendCommandRaw(cmd, timeout, new Elm327Session.CommandCallback() {
            @Override
            public void onResponse(String response) {
                mainHandler.post(() -> {
                    if (gen != generation || cancelled) return;
                    String clean = cleanResponse(response);
                    // Empty replies and a bare "?" (the ELM327 reply to an unknown command) are
                    // not stored, so that key stays absent.
                    if (!clean.isEmpty() && !"?".equals(clean)) putSummary(key, clean);
                    // Give the adapter a moment to settle after ATZ.
                    long gap = "ATZ".equals(cmd) ? 500L : 0L;
                    mainHandler.postDelayed(() ->
                            runFingerprintCommand(index + 1, gen), gap);
                });
            }

            @Override
            public void onError(String message) {
                mainHandler.post(() -> {
                    if (gen != generation || cancelled) return;
                    // A failed probe stores nothing and the chain moves on to the next command.
                    runFingerprintCommand(index + 1, gen);
                });
            }
        });
    }

    // ---- stage 4: protocol init ---------------------------------------------

    private void runInitStage() {
        // 60 s allows for the adapter's protocol search inside runInit.
        beginStage(Stage.INIT, 60_000L);
        // Without a link, init is skipped, initSucceeded stays false, and every later stage that
        // depends on it is skipped too.
        if (!linkEstablished) {
            finishStage(Stage.INIT, StageResult.SKIPPED, "No link");
            return;
        }
        final int gen = generation;
        // Runs the session's full init sequence; the protocol and whether the vehicle answered are
        // read afterwards.
        session.runInit(new Elm327Session.InitCallback() {
            @Override
            public void onSuccess() {
                mainHandler.post(() -> {
                    if (gen != generation || cancelled) return;
                    initSucceeded = true;
                    String protocol = session.getNegotiatedProtocol();
                    if (protocol != null) putSummary("protocol", protocol);
                    // If the vehicle did not answer, the stage is a WARN, yet initSucceeded stays
                    // true and later stages still run.
                    boolean vehicle = session.isVehicleAnswering();
                    putSummary("vehicle_answered", vehicle);
                    String detail = protocol != null ? protocol : "Init complete (protocol not confirmed)";
                    finishStage(Stage.INIT,
                            vehicle ? StageResult.PASS : StageResult.WARN,
                            vehicle ? detail : detail + " — no OBD answer to 0100");
                });
            }

            @Override
            public void onError(String message) {
                mainHandler.post(() -> {
                    if (gen != generation || cancelled) return;
                    // init_error is recorded so overallOutcome's init_failed can be traced to a
                    // message.
                    putSummary("init_error", message != null ? message : "unknown");
                    finishStage(Stage.INIT, StageResult.FAIL,
                            message != null ? message : "Init failed");
                });
            }
        });
    }

    // ---- stage 5: capability discovery --------------------------------------

    private void runDiscoveryStage() {
        // 90 s covers the capability scan plus the three identity reads and two DTC reads that
        // follow.
        beginStage(Stage.DISCOVERY, 90_000L);
        // Discovery needs a working init, so it is skipped along with the capture stages.
        if (!initSucceeded) {
            finishStage(Stage.DISCOVERY, StageResult.SKIPPED, "Init did not complete");
            return;
        }
        final int gen = generation;
        progress(Stage.DISCOVERY, "Scanning supported PIDs");
        // Queries which PIDs the vehicle supports.
        client.debugScanner().scan(new ObdCapabilityScanner.Callback() {
            @Override
            public void onResult(java.util.Set<String> keys) {
                mainHandler.post(() -> {
                    if (gen != generation || cancelled) return;
                    // The count is forwarded so the final DISCOVERY result can use it after
                    // identity and DTCs are read.
                    int count = keys.size();
                    putSummary("supported_pid_count", count);
                    try {
                        org.json.JSONArray arr = new org.json.JSONArray();
                        for (String k : keys) arr.put(k);
                        summary.put("supported_pids", arr);
                    } catch (Throwable ignored) { }
                    // Store the supported set so the live-capture stage
                    // polls only supported PIDs.
                    client.getRepository().setSupportedKeys(keys);
                    // Continues with VIN, ECU name and calibration ID under the same token.
                    readIdentity(gen, count);
                });
            }

            @Override
            public void onError(String message) {
                mainHandler.post(() -> {
                    if (gen != generation || cancelled) return;
                    // A scan error does not end the stage: -1 marks the failure and the identity
                    // and DTC reads still run.
                    putSummary("capability_scan_error", message != null ? message : "unknown");
                    // Identity + DTCs still worth trying.
                    readIdentity(gen, -1);
                });
            }
        });
    }

    /**
     * Reads VIN, then ECU name, then calibration ID, strictly one after another. Each step reposts
     * to main and checks the token, and a failed read only leaves its summary key out, so the
     * chain always reaches readDtcs unless cancelled or fenced.
     */
    private void readIdentity(int gen, int pidCount) {
        if (gen != generation || cancelled) return;
        progress(Stage.DISCOVERY, "Reading VIN / ECU identity");
        final ObdVehicleInfo info = client.debugVehicleInfo();
        info.readVin(new ObdVehicleInfo.StringCallback() {
            // Both outcomes go through afterVin; null marks a failed read.
            @Override public void onValue(String value) { afterVin(value); }
            @Override public void onError(String message) { afterVin(null); }

            private void afterVin(String vin) {
                mainHandler.post(() -> {
                    if (gen != generation || cancelled) return;
                    if (vin != null) putSummary("vin", vin);
                    info.readEcuName(new ObdVehicleInfo.StringCallback() {
                        @Override public void onValue(String value) { afterEcuName(value); }
                        @Override public void onError(String message) { afterEcuName(null); }

                        private void afterEcuName(String ecuName) {
                            mainHandler.post(() -> {
                                if (gen != generation || cancelled) return;
                                if (ecuName != null) putSummary("ecu_name", ecuName);
                                info.readCalibrationId(new ObdVehicleInfo.StringCallback() {
                                    @Override public void onValue(String value) { afterCalibrationId(value); }
                                    @Override public void onError(String message) { afterCalibrationId(null); }

                                    private void afterCalibrationId(String calId) {
                                        mainHandler.post(() -> {
                                            if (gen != generation || cancelled) return;
                                            if (calId != null) putSummary("calibration_id", calId);
                                            // pidCount is passed through unchanged so readDtcs can
                                            // set the stage result.
                                            readDtcs(gen, pidCount);
                                        });
                                    }
                                });
                            });
                        }
                    });
                });
            }
        });
    }

    /**
     * Reads stored codes, then pending codes, then finishes DISCOVERY. Failed reads leave
     * dtc_stored or dtc_pending absent, while an empty list is stored as an empty array.
     */
    private void readDtcs(int gen, int pidCount) {
        if (gen != generation || cancelled) return;
        progress(Stage.DISCOVERY, "Reading trouble codes");
        final ObdDtcReader dtc = client.debugDtcReader();
        dtc.readStoredDtcs(new ObdDtcReader.DtcCallback() {
            @Override public void onDtcs(List<ObdDtcReader.Dtc> codes) { afterStoredDtcs(codes); }
            @Override public void onError(String message) { afterStoredDtcs(null); }

            private void afterStoredDtcs(List<ObdDtcReader.Dtc> stored) {
                mainHandler.post(() -> {
                    if (gen != generation || cancelled) return;
                    // Only present when the read succeeded, which separates "no codes" from "read
                    // failed".
                    if (stored != null) putSummary("dtc_stored", dtcCodes(stored));
                    dtc.readPendingDtcs(new ObdDtcReader.DtcCallback() {
                        @Override public void onDtcs(List<ObdDtcReader.Dtc> codes) { afterPendingDtcs(codes); }
                        @Override public void onError(String message) { afterPendingDtcs(null); }

                        private void afterPendingDtcs(List<ObdDtcReader.Dtc> pending) {
                            mainHandler.post(() -> {
                                if (gen != generation || cancelled) return;
                                if (pending != null) putSummary("dtc_pending", dtcCodes(pending));
                                // Example: pidCount 34 with a VIN gives "34 PIDs supported · VIN
                                // …"; -1 gives "Capability scan failed".
                                String detail = (pidCount >= 0
                                        ? pidCount + " PIDs supported" : "Capability scan failed")
                                        + (summary.optString("vin", "").isEmpty() ? ""
                                            : " · VIN " + summary.optString("vin", ""));
                                // PASS needs at least one supported PID; a count of zero or the -1
                                // scan-failure marker gives WARN.
                                finishStage(Stage.DISCOVERY,
                                        pidCount > 0 ? StageResult.PASS : StageResult.WARN,
                                        detail);
                            });
                        }
                    });
                });
            }
        });
    }

    /**
     * Keeps at most the first 20 codes in list order.
     */
    private static org.json.JSONArray dtcCodes(List<ObdDtcReader.Dtc> codes) {
        org.json.JSONArray arr = new org.json.JSONArray();
        int max = 20;
        for (ObdDtcReader.Dtc d : codes) {
            // The post-decrement lets codes 1–20 through and breaks on the 21st.
            if (max-- <= 0) break;
            arr.put(d.code);
        }
        return arr;
    }

    // ---- stage 6: live PID capture ------------------------------------------

    private void runLiveCaptureStage() {
        // 80 s watchdog, 20 s beyond the capture window, so it normally never fires.
        beginStage(Stage.LIVE_CAPTURE, LIVE_CAPTURE_MS + 20_000L);
        // Without init, live capture is skipped.
        if (!initSucceeded) {
            finishStage(Stage.LIVE_CAPTURE, StageResult.SKIPPED, "Init did not complete");
            return;
        }
        // Built from the supported keys that discovery stored in the repository.
        final List<ObdPid> pids = buildCaptureSet();
        // If no supported key maps to a known PID, the stage is a WARN and nothing is polled.
        if (pids.isEmpty()) {
            finishStage(Stage.LIVE_CAPTURE, StageResult.WARN, "No pollable PIDs discovered");
            return;
        }
        final int gen = generation;
        // Counters are reset before the ticker and the chain start, so stats from earlier runs
        // cannot leak in.
        liveStats.clear();
        liveQueryCount = 0;
        rpmSeenRunning = false;
        // The window is measured from here, after the engine prompt, not from the start of the
        // stage.
        liveDeadline = android.os.SystemClock.elapsedRealtime() + LIVE_CAPTURE_MS;
        // Reports remaining seconds and the query count every 5 s, for example "55 s left · 40
        // queries", and stops rescheduling once time is up.
        liveTicker = new Runnable() {
            @Override
            public void run() {
                if (gen != generation || cancelled) return;
                long left = Math.max(0L,
                        liveDeadline - android.os.SystemClock.elapsedRealtime());
                progress(Stage.LIVE_CAPTURE, String.format(java.util.Locale.US,
                        "%d s left · %d queries", left / 1000, liveQueryCount));
                if (left > 0) mainHandler.postDelayed(this, 5_000L);
            }
        };
        // Posted at once so the first progress line appears before any query returns.
        mainHandler.post(liveTicker);
        // Starts one sequential query chain; only one query is in flight at a time.
        liveQuery(pids, 0, gen);
    }

    /**
     * Issues one query and lets its callback start the next, cycling through the set until the
     * deadline. Callbacks call back in directly without posting, so this can run on the session's
     * callback thread.
     */
    private void liveQuery(List<ObdPid> pids, int index, int gen) {
        if (gen != generation || cancelled) return;
        // Stop once the capture window has elapsed.
        if (android.os.SystemClock.elapsedRealtime() >= liveDeadline) {
            // Hands off to the main handler whichever thread got here, so the stage always
            // finishes on main.
            mainHandler.post(() -> finishLiveCapture(gen));
            return;
        }
        // Round-robin by index: with 3 PIDs, index 7 selects pids[1].
        final ObdPid pid = pids.get(index % pids.size());
        // The latency for this attempt runs from here until its callback arrives.
        final long t0 = android.os.SystemClock.elapsedRealtime();
        liveQueryCount++;
        Elm327Session.QueryCallback cb = new Elm327Session.QueryCallback() {
            @Override
            public void onValue(float value, int[] raw) {
                stats(pid).record(android.os.SystemClock.elapsedRealtime() - t0, 0);
                // Any rpm reading above 400 counts as the engine running for the report.
                if ("rpm".equals(pid.key) && value > 400f) rpmSeenRunning = true;
                liveQuery(pids, index + 1, gen);
            }

            @Override
            public void onStatus(ObdResponseParser.Status status) {
                stats(pid).record(android.os.SystemClock.elapsedRealtime() - t0, 1);
                liveQuery(pids, index + 1, gen);
            }

            @Override
            public void onError(String message) {
                stats(pid).record(android.os.SystemClock.elapsedRealtime() - t0, 2);
                liveQuery(pids, index + 1, gen);
            }
        };
        // Mode 01 PID 0x42 is routed through queryVoltage; the report later records whether the
        // value came from the dongle.
        if (pid.mode == 0x01 && pid.pid == 0x42) {
            session.queryVoltage(pid, cb);
        } else {
            session.query(pid, cb);
        }
    }

    /**
     * Gets or creates the stats entry under the map lock; insertion order decides the order of
     * per_pid in the report.
     */
    private PidStats stats(ObdPid pid) {
        synchronized (liveStats) {
            PidStats s = liveStats.get(pid.key);
            if (s == null) {
                s = new PidStats();
                liveStats.put(pid.key, s);
            }
            return s;
        }
    }

    /**
     * Sums the per-PID counters, writes live_capture into the summary, and picks the stage result
     * from the totals.
     */
    private void finishLiveCapture(int gen) {
        if (gen != generation || cancelled) return;
        // Stops the ticker so no progress lines appear after the stage ends.
        if (liveTicker != null) mainHandler.removeCallbacks(liveTicker);
        org.json.JSONArray perPid = new org.json.JSONArray();
        int totalOk = 0, totalNoData = 0, totalErrors = 0;
        // Reads all stats under the map lock, so no new entry can be added during the sum.
        synchronized (liveStats) {
            for (java.util.Map.Entry<String, PidStats> e : liveStats.entrySet()) {
                PidStats s = e.getValue();
                totalOk += s.ok;
                totalNoData += s.noData;
                totalErrors += s.errors;
                try {
                    JSONObject o = new JSONObject();
                    o.put("key", e.getKey());
                    o.put("n", s.attempts);
                    o.put("ok", s.ok);
                    o.put("no_data", s.noData);
                    o.put("errors", s.errors);
                    // Latency is reported only when at least one sample was recorded. The average
                    // uses integer division, so a 250 ms total over 3 attempts gives 83.
                    if (s.attempts > 0 && s.latMin != Long.MAX_VALUE) {
                        o.put("lat_min_ms", s.latMin);
                        o.put("lat_avg_ms", s.latSum / s.attempts);
                        o.put("lat_max_ms", s.latMax);
                    }
                    perPid.put(o);
                } catch (Throwable ignored) { }
            }
        }
        try {
            JSONObject live = new JSONObject();
            // Records the configured window rather than the measured time.
            live.put("duration_ms", LIVE_CAPTURE_MS);
            live.put("queries", liveQueryCount);
            live.put("ok", totalOk);
            live.put("no_data", totalNoData);
            live.put("errors", totalErrors);
            live.put("engine_running_seen", rpmSeenRunning);
            live.put("voltage_from_dongle", session.isVoltageFromDongle());
            live.put("per_pid", perPid);
            summary.put("live_capture", live);
        } catch (Throwable ignored) { }
        StageResult result;
        // No successful value is a FAIL. More failures than successes is a WARN, for example 10 ok
        // against 4 errors plus 7 no-data. Anything else is a PASS.
        if (totalOk <= 0) {
            result = StageResult.FAIL;
        } else if (totalErrors + totalNoData > totalOk) {
            result = StageResult.WARN;
        } else {
            result = StageResult.PASS;
        }
        finishStage(Stage.LIVE_CAPTURE, result, String.format(java.util.Locale.US,
                "%d queries · %d ok · %d no-data · %d errors",
                liveQueryCount, totalOk, totalNoData, totalErrors));
    }

    /**
     * Maps the repository's supported keys to registry PIDs and skips unknown keys. FAST PIDs go
     * first, then the rest, and the list is cut to 12. Within each group the order follows the
     * set's iteration order.
     */
    private List<ObdPid> buildCaptureSet() {
        java.util.Set<String> supported = client.getRepository().getSupportedKeys();
        List<ObdPid> fast = new ArrayList<>();
        List<ObdPid> slow = new ArrayList<>();
        for (String key : supported) {
            ObdPid pid = ObdPidRegistry.byKey(key);
            if (pid == null) continue;
            if (pid.priority == ObdPid.Priority.FAST) fast.add(pid);
            else slow.add(pid);
        }
        List<ObdPid> out = new ArrayList<>(fast);
        out.addAll(slow);
        if (out.size() > LIVE_CAPTURE_MAX_PIDS) {
            // Copies the sublist so later use does not depend on the backing list.
            out = new ArrayList<>(out.subList(0, LIVE_CAPTURE_MAX_PIDS));
        }
        try {
            org.json.JSONArray arr = new org.json.JSONArray();
            for (ObdPid pid : out) arr.put(pid.key);
            // The chosen keys are stored so the report shows exactly what was polled.
            summary.put("live_capture_set", arr);
        } catch (Throwable ignored) { }
        return out;
    }

    // ---- stage 7: CAN sniff capture -----------------------------------------

    private void runCanCaptureStage() {
        // A 60 s watchdog covers setup, the 8 s monitor, the stop drain and the re-init.
        beginStage(Stage.CAN_CAPTURE, 60_000L);
        // The CAN capture runs only when the caller asked for it.
        if (!includeCanCapture) {
            finishStage(Stage.CAN_CAPTURE, StageResult.SKIPPED, "Not requested");
            return;
        }
        if (!initSucceeded) {
            finishStage(Stage.CAN_CAPTURE, StageResult.SKIPPED, "Init did not complete");
            return;
        }
        // Any negotiated protocol name containing "CAN", in any case, qualifies; a missing
        // protocol is reported as "unknown protocol".
        String protocol = summary.optString("protocol", "");
        if (!protocol.toUpperCase(java.util.Locale.US).contains("CAN")) {
            finishStage(Stage.CAN_CAPTURE, StageResult.SKIPPED,
                    "Not a CAN bus (" + (protocol.isEmpty() ? "unknown protocol" : protocol) + ")");
            return;
        }
        // Headers and spaces on before monitoring.
        final int gen = generation;
        // The ATH1 and ATS1 callbacks do no token check themselves; monitor() checks on the I/O
        // thread.
        progress(Stage.CAN_CAPTURE, "Capturing raw CAN frames");
        // ATH1 then ATS1; a failure of either still goes on to monitoring.
        session.sendCommandRaw("ATH1", 3000, new Elm327Session.CommandCallback() {
            @Override
            public void onResponse(String response) { step(); }

            @Override
            public void onError(String message) { step(); }

            private void step() {
                session.sendCommandRaw("ATS1", 3000, new Elm327Session.CommandCallback() {
                    @Override
                    public void onResponse(String response) { monitor(gen); }

                    @Override
                    public void onError(String message) { monitor(gen); }
                });
            }
        });
    }

    /**
     * Runs on the transport's I/O thread: writes ATMA, reads raw output for 8 s, then sends one
     * character and drains the reply. Results are reposted to main, where the adapter is
     * re-initialised before the stage finishes.
     */
    private void monitor(int gen) {
        transport.postIo(() -> {
            // A stale or cancelled stage does not start monitoring at all.
            if (gen != generation || cancelled) return;
            String captured = "";
            String ioError = null;
            try {
                transport.write("ATMA");
                // Reads for SNIFF_CAPTURE_MS or until SNIFF_MAX_BYTES, whichever limit the
                // transport hits first.
                captured = transport.readRawForMillis(SNIFF_CAPTURE_MS, SNIFF_MAX_BYTES);
            } catch (java.io.IOException e) {
                ioError = e.getMessage();
            }
            // Send one character to stop monitoring, then drain the reply.
            if (ioError == null) {
                // The stop character is sent only when the monitor read succeeded.
                try {
                    transport.writeRaw(" ");
                    // Restores the interrupt flag so the I/O thread can still see it.
                    try { Thread.sleep(300); } catch (InterruptedException ignored) {
                        Thread.currentThread().interrupt();
                    }
                    // The drained text is discarded and is not counted as capture.
                    transport.readRawForMillis(700, 4096);
                } catch (java.io.IOException ignored) { }
            }

            final String rawCapture = captured;
            final String error = ioError;
            // Stats and the summary are only written on main, after a fresh token check.
            mainHandler.post(() -> {
                if (gen != generation || cancelled) return;
                canCaptureRaw = rawCapture;
                // Counts frames as carriage returns in the raw text.
                int frames = countLines(rawCapture);
                // A "BUFFER FULL" marker in the text is flagged in both the summary and the
                // detail.
                boolean full = rawCapture.contains("BUFFER FULL");
                try {
                    JSONObject can = new JSONObject();
                    can.put("bytes", rawCapture.length());
                    can.put("frames", frames);
                    can.put("buffer_full", full);
                    // error is set only when the ATMA write or the main read threw.
                    if (error != null) can.put("error", error);
                    summary.put("can_capture", can);
                } catch (Throwable ignored) { }
                // Full re-init to restore the adapter after ATMA.
                progress(Stage.CAN_CAPTURE, "Restoring adapter state");
                // Re-init runs whether or not the capture worked, to leave the adapter in its
                // negotiated state.
                session.runInit(new Elm327Session.InitCallback() {
                    @Override public void onSuccess() { done(true); }
                    @Override public void onError(String message) { done(false); }

                    private void done(boolean reinitOk) {
                        mainHandler.post(() -> {
                            if (gen != generation || cancelled) return;
                            putSummary("can_capture_reinit_ok", reinitOk);
                            // An I/O error gives FAIL, at least one frame gives PASS, and
                            // otherwise WARN. A failed re-init only adds to the detail: 120
                            // frames, 4800 bytes and a failed re-init gives PASS with "120 frames
                            // · 4800 bytes · re-init FAILED".
                            StageResult res = error != null ? StageResult.FAIL
                                    : frames > 0 ? StageResult.PASS : StageResult.WARN;
                            finishStage(Stage.CAN_CAPTURE, res,
                                    String.format(java.util.Locale.US,
                                            "%d frames · %d bytes%s%s", frames,
                                            rawCapture.length(),
                                            full ? " · BUFFER FULL" : "",
                                            reinitOk ? "" : " · re-init FAILED"));
                        });
                    }
                });
            });
        });
    }

    /**
     * Null or empty text counts as 0, and non-empty text with no '\r' also counts as 0.
     */
    private static int countLines(String raw) {
        if (raw == null || raw.isEmpty()) return 0;
        int n = 0;
        for (int i = 0; i < raw.length(); i++) if (raw.charAt(i) == '\r') n++;
        return n;
    }

    // ---- finish -------------------------------------------------------------

    private void finishSession() {
        if (cancelled) return;
        // Fences any callback still pending from the last stage.
        generation++;
        clearWatchdog();
        // Stops tracing and returns the recorded transcript text for the report.
        String transcript = ObdTrace.disarm();
        client.setDebugSessionActive(false);
        JSONObject report = new JSONObject();
        try {
            // The outcome is computed from stageResults, which already holds the CAN_CAPTURE
            // entry.
            putSummary("outcome", overallOutcome());
            putSummary("session_duration_ms",
                    android.os.SystemClock.elapsedRealtime() - sessionStartedAt);
            report.put("obd_summary", summary);
            report.put("obd_stages", stageResults);
            report.put("obd_env", environment);
            JSONObject vehicle = new JSONObject();
            vehicle.put("user_note", userVehicleNote != null ? userVehicleNote : "");
            vehicle.put("vin", summary.optString("vin", ""));
            report.put("obd_vehicle", vehicle);
            report.put("obd_transcript", transcript);
            // The raw capture is attached only when non-empty, so skipped or empty captures add no
            // key.
            if (canCaptureRaw != null && !canCaptureRaw.isEmpty()) {
                report.put("obd_can_capture", canCaptureRaw);
            }
        } catch (Throwable t) {
            // A failure while building is logged, and the report, possibly partial, is still
            // delivered.
            Log.e(TAG, "report assembly failed", t);
        }
        if (listener != null) listener.onSessionFinished(report);
    }

    /**
     * Checks in order of precedence: no_link beats init_failed, which beats partial (any FAIL).
     * SKIPPED counts as neither fail nor warn. Example: link and init OK with one WARN gives
     * "completed_warnings".
     */
    private String overallOutcome() {
        boolean anyFail = false;
        boolean anyWarn = false;
        for (int i = 0; i < stageResults.length(); i++) {
            String r = stageResults.optJSONObject(i) != null
                    ? stageResults.optJSONObject(i).optString("result", "") : "";
            if ("fail".equals(r)) anyFail = true;
            if ("warn".equals(r)) anyWarn = true;
        }
        if (!linkEstablished) return "no_link";
        if (!initSucceeded) return "init_failed";
        if (anyFail) return "partial";
        return anyWarn ? "completed_warnings" : "completed";
    }

    /**
     * JSON exceptions are swallowed so a bad value never interrupts a stage.
     */
    private void putSummary(String key, Object value) {
        try {
            summary.put(key, value);
        } catch (Throwable ignored) { }
    }

    /**
     * Removes '>' prompts, turns line breaks into spaces, collapses whitespace, trims, and cuts to
     * 80 characters; "OK\r\r>" becomes "OK".
     */
    private static String cleanResponse(String response) {
        if (response == null) return "";
        String s = response.replace(">", "").replace("\r", " ")
                .replace("\n", " ").replaceAll("\\s+", " ").trim();
        return s.length() > 80 ? s.substring(0, 80) : s;
    }

    /** First decimal number in a response such as "12.3V". */
    private static float parseLeadingFloat(String s) {
        if (s == null) return Float.NaN;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if ((c >= '0' && c <= '9') || c == '.') {
                sb.append(c);
            } else if (sb.length() > 0) {
                break;
            }
        }
        if (sb.length() == 0) return Float.NaN;
        try {
            return Float.parseFloat(sb.toString());
        } catch (NumberFormatException e) {
            return Float.NaN;
        }
    }
}
