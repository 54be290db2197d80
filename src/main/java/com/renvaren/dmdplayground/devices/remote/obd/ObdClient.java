package com.renvaren.dmdplayground.devices.remote.obd;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renvaren.dmdplayground.devices.remote.obd.protocol.Elm327Session;
import com.renvaren.dmdplayground.devices.remote.obd.protocol.FordObd1Reader;
import com.renvaren.dmdplayground.devices.remote.obd.protocol.ObdDtcReader;
import com.renvaren.dmdplayground.devices.remote.obd.protocol.ObdManufacturerPresets;
import com.renvaren.dmdplayground.devices.remote.obd.protocol.ObdPid;
import com.renvaren.dmdplayground.devices.remote.obd.protocol.ObdPidRegistry;
import com.renvaren.dmdplayground.devices.remote.obd.protocol.ObdVehicleInfo;
import com.renvaren.dmdplayground.devices.remote.obd.transport.ObdBluetoothTransport;
import com.renvaren.dmdplayground.devices.remote.obd.transport.ObdConnectionListener;
import com.renvaren.dmdplayground.utils.CrashReporter;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Top-level OBD client. Owns the transport + session + poller + scanner.
 *
 * Thread model:
 * • State transitions arrive from the transport;
 *   forwarded to the registered listeners.
 *
 * Auto-init flow: when transport reports INITIALIZING we automatically
 * kick the Elm327Session init; on init success we automatically run a
 * capability scan; after the scan the poller is started and the
 * vehicle identity is fetched.
 *
 * <h2>Debug-session mode</h2>
 * While {@link #setDebugSessionActive(boolean) setDebugSessionActive(true)}
 * is in effect, the client is a <em>passive bystander</em>: it won't
 * schedule reconnects, it won't run the post-init capability scan, and
 * it won't start the live poller. The Auto Debug wizard takes the bus
 * and drives everything itself.
 */
public final class ObdClient {

    private static final String TAG = "ObdClient";

    /**
     * All reconnect, watchdog, recovery and probe timers run on the main looper through this
     * handler.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final ObdBluetoothTransport transport;
    private final Elm327Session session;
    private final ObdCapabilityScanner scanner;
    private final ObdRepository repository;
    private final ObdPoller poller;
    private final ObdDtcReader dtcReader;
    private final ObdVehicleInfo vehicleInfo;
    private final FordObd1Reader fordReader;

    /**
     * Iteration works on a snapshot, so a listener may add or remove itself from inside a callback
     * without breaking the loop.
     */
    private final CopyOnWriteArrayList<ObdConnectionListener> externalListeners = new CopyOnWriteArrayList<>();

    // ── Identity cache: VIN + ECU name fetched after the capability
    //    scan completes, served to any consumer via the getters.
    private volatile String cachedVin;
    private volatile String cachedEcuName;

    // ── Legacy-OBD detection: VIN-based WMI lookup for Ford + Harley. Set
    //    by detectLegacyFordHarley() after VIN fetch.
    private volatile boolean legacyFordDetected;
    private volatile boolean legacyHarleyDetected;

    /** Whether the last reported transport state was READY; used to
     *  breadcrumb a drop from READY. */
    private volatile boolean lastCrumbedStateReady;

    // ── Reconnect state ───────────────────────────────────────────────
    /** Last MAC passed to {@link #connect}. */
    private String lastMac;
    /** User-requested disconnect → don't auto-reconnect. */
    private boolean userDisconnected;
    /**
     * Index into RECONNECT_BACKOFF_MS. Zeroed on READY and by connect(), kickReconnectNow() and
     * resetReconnectBackoff().
     */
    private int reconnectAttempts;

    /** Backoff sequence: 5s → 10s → 20s → 40s → 60s → 120s (cap). */
    private static final long[] RECONNECT_BACKOFF_MS =
            { 5_000, 10_000, 20_000, 40_000, 60_000, 120_000 };

    /** When true, the client is in passive "wizard owns the bus" mode —
     *  don't auto-reconnect, don't run scan, don't start the poller. */
    private volatile boolean debugSessionActive;

    /** Phone backgrounded / screen off. Keeps the live link (no
     *  poller) but suppresses the reconnect chain. Cleared
     *  by {@link #connect} when the user resumes. */
    private volatile boolean backgroundSuspended;

    /** Adapter-absent pause switch — set by {@link #onBluetoothOff}, cleared
     *  by the next {@link #connect} or {@link #resetReconnectBackoff}.
     *  While true {@link #scheduleReconnect} and {@link #kickReconnectNow}
     *  do nothing, so the backoff chain cannot re-arm while the adapter
     *  is off. */
    private volatile boolean adapterOff;

    /**
     * When true, another owner drives this transport, and
     * {@link #kickReconnectNow()} does nothing.
     */
    private volatile boolean externallyOwned;

    /**
     * Set by verifyWarmSession() and cleared by the probe's response, its error or a 15 s fallback
     * timer. While set, no further probe is sent.
     */
    private volatile boolean livenessProbePending;

    /** Elapsed-realtime ms of the last immediate reconnect kick.
     *  Rate-limits the trigger so button-mashing can't queue dials. */
    private long lastKickAtMs;

    private static final long KICK_MIN_INTERVAL_MS = 8_000L;
    /** A dial stuck in CONNECTING / INITIALIZING past this window is torn
     *  down by the health watchdog and the reconnect chain re-armed. */
    private static final long STUCK_DIAL_MS = 90_000L;

    // ── App-lifetime connectivity health watchdog ─────────────────────
    /** One periodic tick guarding the OBD link for the whole time the user
     *  wants it (armed by {@link #connect}, torn down by
     *  {@link #disconnect}, {@link #suspendForBackground} and
     *  {@link #onBluetoothOff}). */
    private final Runnable healthRunnable = new Runnable() {
        @Override public void run() {
            // Cleared first so the scheduleHealthTick call below can re-post this tick. The tick
            // re-arms itself before the background and wizard checks, so it keeps ticking through
            // a debug session and resumes work once the flag drops.
            healthTickArmed = false;
            // Returning here without re-arming ends the watchdog chain. Only connect() or
            // kickReconnectNow() starts it again.
            if (userDisconnected || lastMac == null) return; // intent is "off" — stay down
            scheduleHealthTick();

            // Wizard / background own the transport; they manage their own lifecycle.
            if (backgroundSuspended || debugSessionActive) return;

            ObdConnectionListener.State s = transport.getState();
            if (s == ObdConnectionListener.State.READY) {
                // A socket can look READY while its read stream is half-open.
                // Liveness-probe quiet READY links before trusting them.
                if (!livenessProbePending
                        && transport.msSinceLastIo() > IDLE_PROBE_AFTER_MS) {
                    Log.i(TAG, "Health: READY but idle "
                            + (transport.msSinceLastIo() / 1000) + "s — probing link");
                    verifyWarmSession();
                }
                return;
            }
            if (s == ObdConnectionListener.State.CONNECTING
                    || s == ObdConnectionListener.State.INITIALIZING) {
                // Drop a dial that has been in flight for too long and re-arm.
                if (transport.msInCurrentState() > STUCK_DIAL_MS) {
                    Log.w(TAG, "Health: stuck in " + s + " for "
                            + (transport.msInCurrentState() / 1000)
                            + "s — dropping and re-arming");
                    CrashReporter.breadcrumb("obd", "health: stuck dial torn down (" + s + ")");
                    // Closing and then scheduling turns a stuck dial into a normal backoff
                    // attempt. scheduleReconnect still honours the adapter-off, wizard and
                    // user-disconnect pauses.
                    transport.close(false);
                    scheduleReconnect();
                }
                return;
            }
            // DISCONNECTED / ERROR with no retry pending = a reconnect chain
            // that died silently; re-arm it.
            if (reconnectPending) return;
            Log.i(TAG, "Health: " + s + " with no retry pending — re-arming chain");
            CrashReporter.breadcrumb("obd", "health: dead chain re-armed (" + s + ")");
            scheduleReconnect();
        }
    };

    /** Interval between health watchdog ticks. */
    private static final long HEALTH_TICK_MS = 20_000L;

    /** Probe a quiet READY link after this much silence. */
    private static final long IDLE_PROBE_AFTER_MS = 45_000L;

    /**
     * True while a healthRunnable post is queued; it stops a second post.
     */
    private boolean healthTickArmed;

    private final Runnable reconnectRunnable = new Runnable() {
        @Override public void run() {
            // Cleared on entry so that after any bail-out below the health watchdog sees no retry
            // pending and can re-arm the chain.
            reconnectPending = false;

            // Bail if the user disconnected before this fires, or no MAC.
            if (userDisconnected || lastMac == null) return;

            ObdConnectionListener.State s = transport.getState();
            if (s == ObdConnectionListener.State.CONNECTING
                    || s == ObdConnectionListener.State.INITIALIZING
                    || s == ObdConnectionListener.State.READY) {
                return; // already in a happy state
            }
            Log.i(TAG, "Reconnect attempt #" + (reconnectAttempts + 1)
                    + " to " + lastMac);
            // Counts dials, not successes. It indexes RECONNECT_BACKOFF_MS in scheduleReconnect
            // and is zeroed when the transport reports READY.
            reconnectAttempts++;
            // Clear previous session pid set BEFORE re-init so the UI's
            // spinner shows during the new scan window.
            repository.clear();
            dialTransport(lastMac);
        }
    };

    public ObdClient(@NonNull Context context) {
        // The session wraps the transport, and every reader shares that one session, so all ELM327
        // traffic goes through it.
        this.transport = new ObdBluetoothTransport(context);
        this.session = new Elm327Session(transport);
        this.scanner = new ObdCapabilityScanner(session);
        this.repository = new ObdRepository();
        this.poller = new ObdPoller(session, repository);
        this.dtcReader = new ObdDtcReader(session);
        this.vehicleInfo = new ObdVehicleInfo(session);
        this.fordReader = new FordObd1Reader(session);

        transport.setListener((state, message) -> {
            Log.i(TAG, "State=" + state + (message != null ? " msg=" + message : ""));
            if (state == ObdConnectionListener.State.READY) {
                CrashReporter.breadcrumb("obd", "session READY");
            } else if (lastCrumbedStateReady
                    && (state == ObdConnectionListener.State.DISCONNECTED
                        || state == ObdConnectionListener.State.ERROR)) {
                CrashReporter.breadcrumb("obd", "session dropped from READY"
                        + (message != null ? ": " + message : ""));
            }
            // Updated after the checks above so "dropped from READY" is recorded once per drop,
            // not for each later DISCONNECTED or ERROR.
            lastCrumbedStateReady = state == ObdConnectionListener.State.READY;
            // Drop handling: stop poller + arm reconnect.
            if (state == ObdConnectionListener.State.DISCONNECTED
                    || state == ObdConnectionListener.State.ERROR) {
                // A dying transport must also stop its sibling
                // recovery chain so it can't out-live the link.
                cancelBusRecovery();
                poller.stop();
                // While backgrounded a drop arms nothing. The chain resumes only when connect()
                // clears backgroundSuspended.
                if (!backgroundSuspended) {
                    scheduleReconnect();
                }
            }
            if (state == ObdConnectionListener.State.READY) {
                // A healthy link restarts the backoff at 5 s for the next drop.
                reconnectAttempts = 0; // reset backoff on healthy connect
            }
            // While the wizard owns the bus it drives init itself.
            if (state == ObdConnectionListener.State.INITIALIZING && !debugSessionActive) {
                session.runInit(new Elm327Session.InitCallback() {
                    @Override public void onSuccess() {
                        runCapabilityScan();
                    }
                    @Override public void onError(String err) {
                        Log.w(TAG, "Init failed: " + err);
                        CrashReporter.breadcrumb("obd", "ELM327 init failed: " + err);
                        // Drop the transport so the UI doesn't sit on
                        // a stale CONNECTING row indefinitely.
                        transport.close();
                        // Propagate ERROR to external listeners so their
                        // connect-row doesn't stay spinning.
                        if (!externalListeners.isEmpty()) {
                            mainHandler.post(() -> {
                                for (ObdConnectionListener l : externalListeners) {
                                    l.onStateChanged(ObdConnectionListener.State.ERROR,
                                            "ELM327 init failed: " + err);
                                }
                            });
                        }
                    }
                });
            }
            // Forwarded after the internal handling. By the time listeners see INITIALIZING the
            // init has already been kicked, and on DISCONNECTED or ERROR the poller is already
            // stopped.
            for (ObdConnectionListener l : externalListeners) l.onStateChanged(state, message);
        });
    }

    /** True while a reconnect attempt is scheduled on the backoff timer.
     *  Used to avoid double-scheduling. */
    private volatile boolean reconnectPending;

    /** Runs the blocking transport connect on the dial worker; a failed
     *  dial is only logged. */
    private void dialTransport(String mac) {
        // One worker thread, so dials run one at a time. A second dial queues until the blocking
        // connect of the first returns.
        dialExecutor.execute(() -> {
            try {
                transport.connect(mac);
            } catch (Throwable t) {
                Log.w(TAG, "OBD dial failed: " + t.getMessage());
            }
        });
    }

    /** Arm the next watchdog tick if none is pending. */
    private void scheduleHealthTick() {
        // Also refuses when the user disconnected or no MAC is known, matching the bail-out in
        // healthRunnable.
        if (healthTickArmed || userDisconnected || lastMac == null) return;
        healthTickArmed = true;
        mainHandler.postDelayed(healthRunnable, HEALTH_TICK_MS);
    }

    /** Silence the watchdog. {@link #connect} re-arms it. */
    private void stopHealthTick() {
        healthTickArmed = false;
        mainHandler.removeCallbacks(healthRunnable);
    }

    public @NonNull ObdRepository getRepository() { return repository; }
    public @NonNull ObdConnectionListener.State getState() { return transport.getState(); }

    public void addConnectionListener(@NonNull ObdConnectionListener l) {
        if (l == null) return;
        // addIfAbsent ignores a duplicate, and only a newly added listener gets the replay. The
        // replayed state is the one read now; the posted check skips it if the listener was
        // removed before the post runs.
        if (externalListeners.addIfAbsent(l)) {
            // Replay current state to the new listener.
            ObdConnectionListener.State current = transport.getState();
            mainHandler.post(() -> {
                if (externalListeners.contains(l)) l.onStateChanged(current, null);
            });
        }
    }

    public void removeConnectionListener(@Nullable ObdConnectionListener l) {
        if (l == null) return;
        externalListeners.remove(l);
    }

    /** Connect to a specific paired classic-BT device by MAC. After
     *  the RFCOMM socket opens, the session runs the ELM327 init
     *  sequence, the capability scan, starts the poller and fetches
     *  VIN + ECU name. */
    public void connect(@NonNull String mac) {
        if (debugSessionActive) return;

        ObdConnectionListener.State state = transport.getState();
        // Same dongle with a live or in-flight link: keep it. A different MAC, or an IDLE,
        // DISCONNECTED or ERROR state, takes the full re-dial path below.
        if (mac != null && mac.equals(lastMac)
                && (state == ObdConnectionListener.State.READY
                    || state == ObdConnectionListener.State.CONNECTING
                    || state == ObdConnectionListener.State.INITIALIZING)) {
            // Redundant reconnect request against a live (or in-flight)
            // session. Do NOT tear down the link: just clear the pause
            // flags and re-arm the health watchdog.
            userDisconnected = false;
            backgroundSuspended = false;
            adapterOff = false;
            scheduleHealthTick();
            return;
        }
        userDisconnected = false;
        backgroundSuspended = false;
        adapterOff = false;
        lastMac = mac;
        reconnectAttempts = 0;
        // Drop a queued backoff attempt so it can't dial a second time after this dial.
        mainHandler.removeCallbacks(reconnectRunnable);
        reconnectPending = false;
        // Clear the previous supported set so consumers don't show it while the new scan runs.
        repository.clear();
        cancelBusRecovery();
        scheduleHealthTick();
        dialTransport(mac);
    }

    /** Arm an IMMEDIATE reconnect if the client holds a MAC and the link
     *  is not already in a useful state. No-op while a dial is in flight,
     *  while the debug wizard owns the bus, while backgrounded, while the
     *  adapter is off, after a user disconnect, or while externally owned.
     *  A READY link is liveness-probed instead. */
    public void kickReconnectNow() {
        if (lastMac == null) return;
        if (debugSessionActive) return;
        if (backgroundSuspended) return;
        if (adapterOff) return;
        if (userDisconnected) return;
        if (externallyOwned) return;

        ObdConnectionListener.State s = transport.getState();
        if (s == ObdConnectionListener.State.CONNECTING
                || s == ObdConnectionListener.State.INITIALIZING) {
            // An attempt is already in flight. Never tear it down.
            return;
        }
        if (s == ObdConnectionListener.State.READY) {
            // A READY claim is not proof the socket is alive — probe it.
            // A dead probe tears down and re-dials from its error path.
            verifyWarmSession();
            return;
        }
        // Rate-limit so button-mashing can't queue dials.
        long now = android.os.SystemClock.elapsedRealtime();
        // Zero means no earlier kick. Example: a kick at 100 000 ms blocks others until 108 000
        // ms, so one at 105 000 ms is dropped. Only the dial path is rate-limited; the READY probe
        // above relies on livenessProbePending instead.
        if (lastKickAtMs != 0 && (now - lastKickAtMs) < KICK_MIN_INTERVAL_MS) return;
        lastKickAtMs = now;
        Log.i(TAG, "Immediate reconnect requested (state " + s + ")");
        reconnectAttempts = 0;
        mainHandler.removeCallbacks(reconnectRunnable);
        reconnectPending = false;
        repository.clear();
        scheduleHealthTick();
        dialTransport(lastMac);
    }

    /** App is going into the background. Keeps the BT link
     *  but stops polling, the health watchdog AND the auto-reconnect chain.
     *  The chain resumes when the user comes back to the app
     *  (via {@link #connect} clearing {@code backgroundSuspended}). */
    public void suspendForBackground() {
        // The transport is left open. Only polling, the watchdog and reconnect scheduling stop.
        backgroundSuspended = true;
        mainHandler.removeCallbacks(reconnectRunnable);
        reconnectPending = false;
        stopHealthTick();
        poller.stop();
    }

    /**
     * The Bluetooth ADAPTER was turned off (phone-side radio, not the dongle).
     *  • PAUSE: set {@link #adapterOff} and clear any pending reconnect so
     *    the backoff chain cannot re-arm.
     *  • TEAR DOWN: stop the poller, close the transport, clear the repo and
     *    reset the session.
     *
     * <p>No-op when the transport is already idle / disconnected / errored
     * and no reconnect is pending.
     */
    public void onBluetoothOff() {
        // Wizard owns the transport — let the wizard drive it.
        if (debugSessionActive) {
            Log.i(TAG, "Bluetooth off during an Auto Debug session — leaving the transport to the wizard");
            return;
        }
        ObdConnectionListener.State s = transport.getState();
        // IDLE counts as idle here. An adapter-off with nothing dialing and nothing pending
        // changes no flag, adapterOff included.
        boolean idle = s == ObdConnectionListener.State.IDLE
                || s == ObdConnectionListener.State.DISCONNECTED
                || s == ObdConnectionListener.State.ERROR;
        // Already fully idle → nothing to do.
        if (idle && !reconnectPending) return;
        Log.i(TAG, "Bluetooth adapter off — closing the OBD link (state " + s
                + "), pausing reconnects until it returns");
        CrashReporter.breadcrumb("obd", "adapter off — link parked (was " + s + ")");
        // Set before closing the transport. If the close reports DISCONNECTED, the listener's
        // scheduleReconnect() sees adapterOff and returns instead of arming the backoff chain.
        adapterOff = true;
        mainHandler.removeCallbacks(reconnectRunnable);
        reconnectPending = false;
        stopHealthTick();
        poller.stop();
        transport.close(true);
        repository.clear();
        session.resetState();
    }

    /** True when the link is warm-resumable — socket READY, ELM327 init
     *  completed. */
    public boolean isSessionReady() {
        return transport.getState() == ObdConnectionListener.State.READY
                && session.isInitialized();
    }

    /** Warm-resume liveness probe. Sends 'ATI' through the session; on
     *  error the dead socket is dropped and the last MAC reconnected.
     *  A 15 s timer clears the pending flag if the probe never answers. */
    public void verifyWarmSession() {
        // Only probes an initialized READY session with a known MAC, outside a debug session, one
        // probe at a time.
        if (debugSessionActive || lastMac == null || !isSessionReady()) return;
        if (livenessProbePending) return;
        livenessProbePending = true;
        // Fallback so a probe whose callback never fires cannot block later probes forever. A
        // response or an error clears the flag sooner.
        mainHandler.postDelayed(() -> { livenessProbePending = false; }, 15_000L);
        // 1500 ms is the command timeout passed to the session.
        session.sendCommand("ATI", 1500, new Elm327Session.CommandCallback() {
            @Override public void onResponse(@NonNull String response) {
                livenessProbePending = false;
                Log.d(TAG, "Warm-resume liveness OK: " + response.trim());
            }
            @Override public void onError(@NonNull String err) {
                livenessProbePending = false;
                Log.w(TAG, "Warm-resume liveness FAILED (" + err
                        + ") — dropping dead socket and reconnecting");
                CrashReporter.breadcrumb("obd", "liveness probe FAILED on READY socket — reconnecting");
                // Captured now. The post runs on the main thread and does nothing while
                // backgrounded.
                final String mac = lastMac;
                mainHandler.post(() -> {
                    if (mac != null && !backgroundSuspended) {
                        // Tear down before reconnecting. connect() with the same MAC while the
                        // transport still reports READY only clears flags and returns, so without
                        // this the dead socket would be kept.
                        disconnect(false);
                        connect(mac);
                    }
                });
            }
        });
    }

    /** Tear down the reconnect schedule + close the transport + clear
     *  the repository. Does NOT null {@link #lastMac} so a future
     *  explicit {@link #connect(String)} can re-attempt against the
     *  same dongle. */
    public void disconnect() { disconnect(true); }
    public void disconnect(boolean force) {
        backgroundSuspended = false;
        // Set before closing the transport so a DISCONNECTED report from the close cannot arm a
        // reconnect through the listener. lastMac is kept for a later connect().
        userDisconnected = true;
        mainHandler.removeCallbacks(reconnectRunnable);
        reconnectPending = false;
        stopHealthTick();
        poller.stop();
        transport.close(force);
        repository.clear();
        session.resetState();
    }

    private void scheduleReconnect() {
        // No reconnect after a user disconnect, without a MAC, while the
        // wizard owns the bus, or while the Bluetooth adapter is off.
        if (userDisconnected || lastMac == null) return;
        if (debugSessionActive) return;
        if (adapterOff) return;
        mainHandler.removeCallbacks(reconnectRunnable);
        // The attempt count clamps to the last slot. Attempts 0 to 5 wait 5, 10, 20, 40, 60 and
        // 120 s; every attempt from 6 on waits 120 s.
        long delay = RECONNECT_BACKOFF_MS[
                Math.min(reconnectAttempts, RECONNECT_BACKOFF_MS.length - 1)];
        Log.i(TAG, "Scheduling reconnect in " + delay + "ms (attempt "
                + (reconnectAttempts + 1) + ")");
        // Set together with the post so the health watchdog and resetReconnectBackoff() can see
        // that a retry is queued.
        reconnectPending = true;
        mainHandler.postDelayed(reconnectRunnable, delay);
    }

    /** True when a reconnect is pending or a dial / session is in progress. */
    public boolean isAutoReconnectArmed() {
        if (reconnectPending) return true;
        ObdConnectionListener.State s = transport.getState();
        return s == ObdConnectionListener.State.CONNECTING
                || s == ObdConnectionListener.State.INITIALIZING
                || s == ObdConnectionListener.State.READY;
    }

    /** Reset the backoff + clear the adapter-off pause so the
     *  auto-recovery loop can dial again. */
    public void resetReconnectBackoff() {
        reconnectAttempts = 0;
        adapterOff = false;
        // If a reconnect chain is pending (mid-backoff wait between attempts),
        // fire the next attempt after 1 s rather than waiting out the
        // backoff timer.
        if (reconnectPending && !userDisconnected && !backgroundSuspended
                && !debugSessionActive && lastMac != null) {
            mainHandler.removeCallbacks(reconnectRunnable);
            mainHandler.postDelayed(reconnectRunnable, 1_000);
        }
    }

    /** Replace the active PID set + start polling if the session is ready. */
    public void setActivePids(@NonNull List<ObdPid> active) {
        poller.setActiveSet(active);
        // Live polling only runs in NORMAL mode. During an Auto Debug
        // session the wizard owns the bus, so the poller stays stopped.
        if (!debugSessionActive && session.isInitialized() && !poller.isRunning()) {
            poller.start();
        }
    }

    /** Flip passive-bystander mode. */
    public void setDebugSessionActive(boolean active) {
        // Clearing the flag restarts nothing directly. The health watchdog, which keeps ticking
        // through the session, or a later connect() resumes normal work.
        this.debugSessionActive = active;
        if (active) {
            // Cancel any armed reconnect so the wizard isn't raced.
            mainHandler.removeCallbacks(reconnectRunnable);
            reconnectPending = false;
            // Wizard is about to own the ECU bus — abort any bus-recovery
            // re-init so its init doesn't race the wizard's.
            cancelBusRecovery();
            poller.stop();
        }
    }

    public boolean isDebugSessionActive() { return debugSessionActive; }

    /** Marks the transport as driven by another owner; see {@link #kickReconnectNow()}. */
    public void setExternallyOwned(boolean owned) {
        this.externallyOwned = owned;
    }

    public boolean isPollerRunning() { return poller.isRunning(); }

    // ── Wizard handoff accessors ──────────────────────────────────────
    /** The session currently driving the ELM327. */
    Elm327Session debugElmSession() { return session; }
    /** The transport instance. */
    ObdBluetoothTransport debugTransport() { return transport; }
    ObdCapabilityScanner debugScanner() { return scanner; }
    ObdDtcReader debugDtcReader() { return dtcReader; }
    ObdVehicleInfo debugVehicleInfo() { return vehicleInfo; }

    // ── Self-healing re-init on a zero-PID capability scan ─────────────
    /** Ceiling on consecutive zero-PID bus-recovery re-inits. A successful
     *  scan or a transport teardown resets the counter. */
    private static final int BUS_RECOVERY_MAX_ATTEMPTS = 20;
    /** Delay before each recovery re-init attempt. */
    private static final long BUS_RECOVERY_INTERVAL_MS = 30_000;

    private int busRecoveryAttempts = 0;

    /**
     * Kept in a field so every removeCallbacks call passes the same instance that was posted. A
     * fresh method reference each time would not match, and a stale recovery tick could stay
     * queued.
     */
    private final Runnable busRecoveryRunnable = this::runBusRecovery;

    /** Single worker for the blocking transport connect, keeping dials
     *  off the main thread. */
    private final ExecutorService dialExecutor =
            Executors.newSingleThreadExecutor(r -> new Thread(r, "ObdDial"));

    /** Schedule one recovery re-init tick. No-op in passive-bystander mode
     *  (wizard owns the bus) or once we've exhausted the retry budget. */
    private void scheduleBusRecovery() {
        if (debugSessionActive) return;
        // With 20 attempts 30 s apart, recovery gives up after about 10 minutes of zero-PID scans
        // on one live link.
        if (busRecoveryAttempts >= BUS_RECOVERY_MAX_ATTEMPTS) {
            Log.i(TAG, "Bus recovery: giving up after " + busRecoveryAttempts + " attempts");
            return;
        }
        // Removing first keeps at most one recovery tick queued.
        mainHandler.removeCallbacks(busRecoveryRunnable);
        mainHandler.postDelayed(busRecoveryRunnable, BUS_RECOVERY_INTERVAL_MS);
    }

    /** Stop the recovery loop and reset the counter. Called on a successful
     *  scan and whenever we tear the transport down. */
    private void cancelBusRecovery() {
        // Resetting the counter gives the next zero-PID link a fresh budget of 20 attempts.
        busRecoveryAttempts = 0;
        mainHandler.removeCallbacks(busRecoveryRunnable);
    }

    /** One recovery tick: re-run init + capability scan on the live socket. */
    private void runBusRecovery() {
        if (debugSessionActive) return;                       // wizard owns the bus now
        if (transport.getState() != ObdConnectionListener.State.READY) return; // nothing to heal
        // Any non-empty supported set, including one written by a preset probe, means the bus has
        // answered, so there is nothing to heal.
        if (!repository.getSupportedKeys().isEmpty()) return; // a scan already succeeded
        // Counted only when a re-init actually runs, so ticks that bail above do not use up the
        // budget.
        busRecoveryAttempts++;
        Log.i(TAG, "Bus recovery attempt " + busRecoveryAttempts
                + " — re-running init + capability scan (bus asleep at connect?)");
        CrashReporter.breadcrumb("obd", "bus recovery re-init #" + busRecoveryAttempts);
        poller.stop();                                        // keep the bus quiet during the re-init
        session.runInit(new Elm327Session.InitCallback() {
            // Success loops back through the scan, which schedules the next tick again if it still
            // finds zero PIDs.
            @Override public void onSuccess() { runCapabilityScan(); }
            @Override public void onError(@NonNull String err) {
                Log.w(TAG, "Bus recovery init failed: " + err);
                scheduleBusRecovery();                       // keep trying on the next cadence
            }
        });
    }

    private void runCapabilityScan() {
        // Don't start the scan if the wizard has
        // taken over in the gap between connect and scan firing.
        if (debugSessionActive) {
            Log.i(TAG, "Capability scan skipped — Auto Debug owns the bus");
            return;
        }
        scanner.scan(new ObdCapabilityScanner.Callback() {
            @Override public void onResult(@NonNull Set<String> supported) {
                Log.i(TAG, "Capability scan result: " + supported.size() + " PIDs");
                // Stored before the wizard check, so the repository holds the result even when the
                // wizard took the bus meanwhile.
                repository.setSupportedKeys(supported);
                // Re-check after the async hop — the wizard may have
                // grabbed the bus while the scan was awaiting responses.
                if (debugSessionActive) return;
                // A zero-PID scan means the bus answered nothing; keep the
                // still-open socket and schedule a recovery re-init.
                if (supported.isEmpty()) {
                    scheduleBusRecovery();
                } else {
                    cancelBusRecovery();
                }
                // Started even for an empty set, so polling and the identity fetch run while
                // recovery keeps retrying.
                poller.start();
                fetchIdentity();
            }
            @Override public void onError(@NonNull String err) {
                Log.w(TAG, "Capability scan error: " + err);
                if (debugSessionActive) return;
                // A failed scan also schedules recovery. runBusRecovery proceeds only while the
                // supported set is still empty.
                scheduleBusRecovery();
                poller.start();
                fetchIdentity();
            }
        });
    }

    /** Identity fetch: VIN + ECU name. Called after the capability
     *  scan completes. Each fetch is independent — if one fails
     *  the other still caches. Cached values live in volatile fields exposed
     *  via {@link #getVin()} and {@link #getEcuName()}. */
    private void fetchIdentity() {
        // Both reads are issued back to back and report independently; neither waits for the
        // other.
        vehicleInfo.readVin(new ObdVehicleInfo.StringCallback() {
            @Override public void onValue(@NonNull String vin) {
                cachedVin = vin;
                // Try VIN → manufacturer detection and activate the matching
                // preset's extended-PID set. detectFromVin returns null
                // for unknown OEMs; we just keep the standard set
                // in that case.
                ObdManufacturerPresets.Preset detected =
                        ObdManufacturerPresets.detectFromVin(vin);
                if (detected != null) {
                    // Replaces the supported keys with the preset probe result, seeded with the
                    // keys known now.
                    activatePreset(detected);
                } else {
                    Log.d(TAG, "VIN " + vin + " → no matching preset");
                }
                // String prefix match against the VIN's WMI; populates
                // legacyFordDetected / legacyHarleyDetected.
                detectLegacyFordHarley(vin);
            }
            @Override public void onError(@NonNull String err) {
                Log.d(TAG, "VIN fetch skipped: " + err);
            }
        });
        vehicleInfo.readEcuName(new ObdVehicleInfo.StringCallback() {
            @Override public void onValue(@NonNull String name) { cachedEcuName = name; }
            @Override public void onError(@NonNull String err) {
                Log.d(TAG, "ECU name fetch skipped: " + err);
            }
        });
    }

    /**
     * Activate a manufacturer preset — set it on the {@link ObdPidRegistry}
     * and run a probe of its candidate DIDs, seeded with the currently
     * supported keys; the result replaces the repository's supported keys.
     */
    public void activatePreset(@Nullable ObdManufacturerPresets.Preset preset) {
        if (preset == null) return;
        Log.d(TAG, "Activating preset: " + preset.name
                + " (" + preset.pids.size() + " candidate DIDs)");
        ObdPidRegistry.setActivePreset(preset);
        // Snapshot current supported keys for the probe.
        Set<String> seedKnown = new HashSet<>(repository.getSupportedKeys());
        scanner.scanPreset(preset, seedKnown, new ObdCapabilityScanner.Callback() {
            @Override public void onResult(@NonNull Set<String> result) {
                repository.setSupportedKeys(result);
            }
            @Override public void onError(@NonNull String err) {
                Log.w(TAG, "Preset probe error: " + err);
            }
        });
    }

    /** Reads stored DTCs from the connected ECU. */
    public void readStoredDtcs(@NonNull ObdDtcReader.DtcCallback cb) {
        dtcReader.readStoredDtcs(cb);
    }

    /** Reads pending DTCs. */
    public void readPendingDtcs(@NonNull ObdDtcReader.DtcCallback cb) {
        dtcReader.readPendingDtcs(cb);
    }

    /** Reads permanent DTCs. */
    public void readPermanentDtcs(@NonNull ObdDtcReader.DtcCallback cb) {
        dtcReader.readPermanentDtcs(cb);
    }

    /** Clears DTCs. */
    public void clearDtcs(@NonNull ObdDtcReader.ClearCallback cb) {
        dtcReader.clearDtcs(cb);
    }

    /** Cached VIN from the identity fetch, or null when not yet fetched
     *  / fetch failed. */
    public @Nullable String getVin() { return cachedVin; }

    /** Cached ECU name, or null. */
    public @Nullable String getEcuName() { return cachedEcuName; }

    /** OBD protocol negotiated by the session, or null. */
    public @Nullable String getNegotiatedProtocol() {
        return session != null ? session.getNegotiatedProtocol() : null;
    }

    // ── Legacy-vehicle WMI lists ──────────────────────────────────────
    // VIN prefixes treated as Ford (J1850-PWM mode available).
    private static final String[] FORD_WMI = new String[]{
            "1FA", "1FB", "1FC", "1FD", "1FM", "1FT", "1FU",
            "2FA", "2FB", "2FC", "2FD", "2FM", "2FT",
            "3FA", "3FE",
            "WF0",
    };

    // VIN prefixes treated as Harley-Davidson (J1850-VPW mode available).
    private static final String[] HARLEY_WMI = new String[]{
            "1HD", "5HD",
    };

    /**
     * Run the Ford / Harley VIN-prefix detection. Called after the
     * VIN cache is populated. Sets {@link #legacyFordDetected} /
     * {@link #legacyHarleyDetected} on a match.
     *
     * <p>Pure string check — no I/O, no delays.
     */
    private void detectLegacyFordHarley(@Nullable String vin) {
        // A VIN shorter than three characters detects nothing. No shown code clears either flag,
        // so a match stays set for the life of this client.
        if (vin == null || vin.length() < 3) return;
        String wmi = vin.substring(0, 3).toUpperCase();
        // Ford is checked first and returns on a match. The two lists share no prefix, so at most
        // one flag is set per VIN.
        for (String prefix : FORD_WMI) {
            if (wmi.equals(prefix)) {
                legacyFordDetected = true;
                Log.i(TAG, "VIN " + vin + " → Ford detected, J1850-PWM mode available");
                return;
            }
        }
        for (String prefix : HARLEY_WMI) {
            if (wmi.equals(prefix)) {
                legacyHarleyDetected = true;
                Log.i(TAG, "VIN " + vin + " → Harley-Davidson detected, J1850-VPW mode available");
                return;
            }
        }
    }

    /** True when the VIN WMI matched a Ford prefix. */
    public boolean isLegacyFord() { return legacyFordDetected; }

    /** True when the VIN WMI matched a Harley-Davidson prefix. */
    public boolean isLegacyHarley() { return legacyHarleyDetected; }

    /**
     * Manual protocol override for the ELM327 wire protocol, passed to the
     * session; null clears it.
     */
    public void setProtocolOverride(@Nullable Character code) {
        if (session != null) session.setProtocolOverride(code);
    }

    /** Currently-active manual protocol override character (or null). */
    public @Nullable Character getProtocolOverride() {
        return session != null ? session.getProtocolOverride() : null;
    }

    /** Exposes the {@link FordObd1Reader} created with this client. */
    public @NonNull FordObd1Reader getFordObd1Reader() { return fordReader; }
}
