/*
 * Listens for cable broadcasts on its own background thread, turns status extras and readings into
 * a present/connected pair, and forwards changes and readings to listeners on the main thread.
 * register() starts the thread, the receiver and the stale watchdog, and unregister() stops them
 * in reverse and resets the pair to false/false. process() and the watchdog both run on the
 * receiver thread, and setStatus() is the only place that writes the pair. It posts onStatus only
 * when a value actually changes.
 */
package com.renvaren.dmdplayground.devices.remote.can;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Subscribes to the wired CAN cable broadcasts
 * ({@code com.renvaren.wireddevices.can}) and bridges them
 * into the local app: status events drive a presence/connection model;
 * reading events fan out to registered {@link Listener}s.
 *
 * <p><strong>Schema</strong> (extras on the broadcast):
 * <ul>
 *   <li>{@code type}      — {@code "status"} or {@code "reading"}</li>
 *   <li>{@code present}   — Boolean, optional</li>
 *   <li>{@code connected} — Boolean, optional</li>
 *   <li>{@code pid}       — Int, for reading events</li>
 *   <li>{@code value}     — Double, for reading events</li>
 * </ul>
 *
 * <p><strong>Stale watchdog</strong>: when {@code connected=true} but no
 * reading has arrived for {@link #STALE_TIMEOUT_MS}, connected is set
 * to false.
 */
public class CanCableReceiver {

    /**
     * Used both as the IntentFilter action and as a second check inside onReceive.
     */
    public static final String ACTION_CAN = "com.renvaren.wireddevices.can";

    private static final String TYPE_STATUS  = "status";
    private static final String TYPE_READING = "reading";

    private static final String EXTRA_TYPE    = "type";
    private static final String EXTRA_PRESENT = "present";
    private static final String EXTRA_CONNECTED = "connected";
    private static final String EXTRA_PID     = "pid";
    private static final String EXTRA_VALUE   = "value";

    /**
     * Watchdog cadence and the silence limit after which "connected"
     * is dropped.
     */
    private static final long STALE_TIMEOUT_MS = 8_000L;

    /**
     * Both callbacks are posted through mainHandler, and each listener call is wrapped so that one
     * throwing listener does not stop delivery to the others.
     */
    public interface Listener {
        /**
         * Called on the main thread.
         *
         * @param present   cable is present
         * @param connected readings can be expected
         */
        void onStatus(boolean present, boolean connected);

        /** Called on the main thread for each reading. */
        void onReading(int pid, double value);
    }

    /**
     * Copy-on-write, so the main-thread loops iterate a snapshot while add/remove may run on any
     * thread; adding the same listener twice keeps one entry.
     */
    private final CopyOnWriteArraySet<Listener> listeners = new CopyOnWriteArraySet<>();
    /** Main-thread handler for delivering callbacks to UI/services. */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Background thread for receiving CAN broadcasts.
     */
    private HandlerThread receiverThread;
    /**
     * Created and nulled together with receiverThread; the watchdog stops reposting itself once
     * this is null.
     */
    private Handler receiverHandler;

    /**
     * Volatile because the receiver thread writes these while the getters may be called from any
     * thread.
     */
    private volatile boolean present   = false;
    private volatile boolean connected = false;
    /**
     * Zero means no reading yet, and the watchdog never marks a connection stale in that state.
     */
    private volatile long    lastReadingMs = 0L;

    private BroadcastReceiver receiver;
    /**
     * Guards both register and unregister so that repeated calls do nothing.
     */
    private boolean registered = false;

    /** Watchdog runs on receiverHandler — must be cancelled in unregister(). */
    private final Runnable staleWatchdog = new Runnable() {
        @Override public void run() {
            long now = System.currentTimeMillis();
            // Example: last reading at t=10000 and check at t=18500 gives 8500 > 8000, so
            // connected drops. Because checks are 8000 ms apart, detection can take up to nearly
            // 16 s after the last reading.
            if (connected && lastReadingMs > 0
                    && (now - lastReadingMs) > STALE_TIMEOUT_MS) {
                // No broadcast announces this; inferred from the absence
                // of fresh readings.
                setStatus(present, false);
            }
            // Reposts itself to keep a fixed cadence; removeCallbacks in unregister is what ends
            // the loop.
            if (receiverHandler != null) receiverHandler.postDelayed(this, STALE_TIMEOUT_MS);
        }
    };

    public void addListener(Listener listener) {
        // Null listeners are ignored, so the loops never see null.
        if (listener != null) listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public boolean isPresent()   { return present; }
    public boolean isConnected() { return connected; }
    public boolean isRegistered() { return registered; }

    /** Idempotent. */
    public void register(Context context) {
        if (registered) return;
        // Start background thread for CAN broadcast delivery (keeps main thread free).
        if (receiverThread == null) {
            receiverThread = new HandlerThread("CanCableReceiver");
            receiverThread.start();
            receiverHandler = new Handler(receiverThread.getLooper());
        }
        // A new receiver instance is made per registration and dropped in unregister.
        receiver = new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                // Defensive, since the filter already restricts delivery to this action.
                if (!ACTION_CAN.equals(intent.getAction())) return;
                process(intent);
            }
        };
        IntentFilter filter = new IntentFilter(ACTION_CAN);
        // From API 33 the export flag is passed explicitly; RECEIVER_EXPORTED lets another app's
        // broadcasts reach this receiver.
        if (Build.VERSION.SDK_INT >= 33) {
            // Exported: the broadcasts come from another app.
            context.registerReceiver(receiver, filter, null, receiverHandler, Context.RECEIVER_EXPORTED);
        } else {
            // Passing receiverHandler makes onReceive, and so process(), run on the background
            // thread instead of the main thread.
            context.registerReceiver(receiver, filter, null, receiverHandler);
        }
        registered = true;
        // The first staleness check happens one full timeout after registering.
        receiverHandler.postDelayed(staleWatchdog, STALE_TIMEOUT_MS);
    }

    /** Idempotent. */
    public void unregister(Context context) {
        if (!registered) return;
        try {
            // Failures here are swallowed so the rest of the teardown always runs.
            context.unregisterReceiver(receiver);
        } catch (Exception ignored) {}
        receiver   = null;
        registered = false;
        // Cancel the watchdog before quitting the thread so no post re-fires.
        if (receiverHandler != null) receiverHandler.removeCallbacks(staleWatchdog);
        if (receiverThread != null) {
            // quitSafely lets messages already due finish before the looper stops.
            receiverThread.quitSafely();
            receiverThread  = null;
            receiverHandler = null;
        }
        // Announces the loss to listeners; the post goes to the main handler, which outlives the
        // receiver thread.
        if (present || connected) setStatus(false, false);
    }

    // ---- internals --------------------------------------------------------

    private void process(Intent intent) {
        String type = intent.getStringExtra(EXTRA_TYPE);
        if (TYPE_READING.equals(type)) {
            // Defaults of -1 and NaN mark missing extras, and such a reading is dropped without
            // touching the timestamp or status.
            int pid = intent.getIntExtra(EXTRA_PID, -1);
            double value = intent.getDoubleExtra(EXTRA_VALUE, Double.NaN);
            if (pid < 0 || Double.isNaN(value)) return;
            // Stamped before promoting status, so the watchdog judges a just-promoted connection
            // by this reading.
            lastReadingMs = System.currentTimeMillis();
            // A reading implicitly promotes us to connected=true if the
            // explicit status broadcast didn't already.
            if (!connected || !present) {
                setStatus(true, true);
            }
            // Each valid reading becomes one main-thread post carrying its own pid and value.
            mainHandler.post(() -> {
                for (Listener l : listeners) {
                    try { l.onReading(pid, value); } catch (Throwable ignored) {}
                }
            });
            return;
        }
        if (TYPE_STATUS.equals(type)) {
            // A missing extra keeps the current value, e.g. a status with only connected=false
            // yields (present, false).
            boolean p = intent.getBooleanExtra(EXTRA_PRESENT, present);
            boolean c = intent.getBooleanExtra(EXTRA_CONNECTED, connected);
            setStatus(p, c);
        }
    }

    private void setStatus(boolean p, boolean c) {
        // Repeated identical states produce no callbacks.
        if (p == present && c == connected) return;
        present   = p;
        connected = c;
        // Posts the captured p and c, not the fields, so each listener sees every transition in
        // order even if later changes happen before the post runs.
        mainHandler.post(() -> {
            for (Listener l : listeners) {
                try { l.onStatus(p, c); } catch (Throwable ignored) {}
            }
        });
    }
}
