/*
 * Collects sensor values that arrive as broadcast intents, merges them into one shared
 * BMWSensorData, and hands that object to a listener no more than about once every 50 ms. register
 * starts a background HandlerThread and registers the receiver on it, so parsing and throttling
 * run off the main thread; unregister undoes both. processBroadcast copies only the extras
 * present, stamps the time and calls scheduleDispatch, which fires at once or posts a single
 * delayed dispatch. fireListener then posts to the main looper, so the listener runs on the main
 * thread while the receiver thread may still be writing the same data object.
 */
package com.renvaren.dmdplayground.devices.remote.bmw;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

public class BMWSensorReceiver {

    public static final String ACTION_SENSOR = "com.renvaren.wireddevices.sensor";
    /**
     * Minimum gap between listener dispatches; updates arriving inside it collapse into one
     * trailing dispatch that carries the latest merged values.
     */
    private static final long  THROTTLE_INTERVAL_MS = 50L;

    public static final float TPMS_ERROR   = 5.1f;
    /**
     * Initial tire pressure until a tpms extra arrives, so a reader can tell that no pressure has
     * been received yet.
     */
    public static final float TPMS_INVALID = -1f;

    // ── Data class ────────────────────────────────────────────────────────────
    public static final class BMWSensorData {
        public int   rpm        = 0;
        public int   gear       = 0;
        public int   engineTemp = 0;
        public int   ambTemp    = 0;
        public int   tbPosition = 0;
        public float tpmsFront  = TPMS_INVALID;
        public float tpmsRear   = TPMS_INVALID;
        public long  timestampMs = 0;
    }

    // ── Listener ──────────────────────────────────────────────────────────────
    public interface SensorListener {
        void onSensorUpdate(BMWSensorData data);
    }

    // ── State ─────────────────────────────────────────────────────────────────
    private final BMWSensorData data = new BMWSensorData();

    /**
     * Volatile because it may be set from any thread but is read on the receiver thread in
     * fireListener.
     */
    private volatile SensorListener listener;
    private BroadcastReceiver receiver;
    private volatile boolean paused;
    private boolean registered;

    // Receiver thread
    private HandlerThread receiverThread;
    private Handler       receiverHandler;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    // Throttle
    private long    lastDispatchMs   = 0;
    /**
     * Both throttle fields are touched only on the receiver thread, by processBroadcast and by the
     * delayed runnable posted to receiverHandler.
     */
    private boolean dispatchPending  = false;

    // ── Public API ────────────────────────────────────────────────────────────
    public void setListener(SensorListener l) { this.listener = l; }
    /**
     * Returns the live shared instance, so its fields keep changing under the caller.
     */
    public BMWSensorData getData()            { return data; }
    public void setPaused(boolean p)          { this.paused = p; }
    public boolean isRegistered()             { return registered; }

    // ── Register ──────────────────────────────────────────────────────────────
    public void register(Context context) {
        // Repeated calls register no second receiver; after unregister, a new thread and receiver
        // are created.
        if (registered) return;

        if (receiverThread == null) {
            receiverThread  = new HandlerThread("BMWSensorReceiver");
            receiverThread.start();
            receiverHandler = new Handler(receiverThread.getLooper());
        }

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                if (!ACTION_SENSOR.equals(intent.getAction())) return;
                processBroadcast(intent);
            }
        };

        IntentFilter filter = new IntentFilter(ACTION_SENSOR);
        int sdk = Build.VERSION.SDK_INT;
        if (sdk >= Build.VERSION_CODES.TIRAMISU) {
            // Passing receiverHandler makes onReceive run on the receiver thread; from Android 13
            // the export flag must be given, and RECEIVER_EXPORTED also accepts broadcasts from
            // other apps.
            context.registerReceiver(receiver, filter, null, receiverHandler, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter, null, receiverHandler);
        }
        registered = true;
    }

    // ── Unregister ────────────────────────────────────────────────────────────
    public void unregister(Context context) {
        if (!registered) return;

        // Any exception from unregistering is swallowed so the flags and thread are still reset
        // below.
        try { context.unregisterReceiver(receiver); } catch (Exception ignored) {}
        receiver   = null;
        registered = false;

        if (receiverThread != null) {
            // quitSafely delivers messages already due and drops delayed ones, so a pending
            // throttled dispatch can be lost.
            receiverThread.quitSafely();
            receiverThread  = null;
            receiverHandler = null;
        }
    }

    // ── Process incoming broadcast (runs on receiverThread) ──────────────────
    private void processBroadcast(Intent intent) {
        boolean changed = false;

        // Each field changes only if its key is present, so a partial broadcast keeps earlier
        // values for the rest.
        if (intent.hasExtra("rpm"))         { data.rpm        = intent.getIntExtra("rpm", data.rpm); changed = true; }
        if (intent.hasExtra("gear"))        { data.gear       = intent.getIntExtra("gear", data.gear); changed = true; }
        if (intent.hasExtra("engine_temp")) { data.engineTemp = intent.getIntExtra("engine_temp", data.engineTemp); changed = true; }
        if (intent.hasExtra("amb_temp"))    { data.ambTemp    = intent.getIntExtra("amb_temp", data.ambTemp); changed = true; }
        if (intent.hasExtra("tb_position")) { data.tbPosition = intent.getIntExtra("tb_position", data.tbPosition); changed = true; }
        if (intent.hasExtra("tpms_front"))  { data.tpmsFront  = intent.getFloatExtra("tpms_front", data.tpmsFront); changed = true; }
        if (intent.hasExtra("tpms_rear"))   { data.tpmsRear   = intent.getFloatExtra("tpms_rear", data.tpmsRear); changed = true; }

        // A broadcast with none of the known keys neither updates the timestamp nor dispatches.
        if (!changed) return;
        data.timestampMs = System.currentTimeMillis();

        scheduleDispatch();
    }

    // ── Throttled dispatch ────────────────────────────────────────────────────
    private void scheduleDispatch() {
        // While paused, data still merges but nothing is scheduled.
        if (paused) return;

        long now  = System.currentTimeMillis();
        long diff = now - lastDispatchMs;

        // Example: last dispatch at 1000 and a broadcast at 1030 give diff 30, so one dispatch is
        // posted 20 ms later; a broadcast at 1040 only updates data, which that dispatch then
        // reads; one at 1060 fires at once.
        if (diff >= THROTTLE_INTERVAL_MS) {
            lastDispatchMs = now;
            dispatchPending = false;
            fireListener();
        } else if (!dispatchPending) {
            dispatchPending = true;
            long delay = THROTTLE_INTERVAL_MS - diff;
            Handler h = receiverHandler;
            if (h != null) {
                h.postDelayed(() -> {
                    dispatchPending = false;
                    if (paused) return;
                    lastDispatchMs = System.currentTimeMillis();
                    fireListener();
                }, delay);
            }
        }
    }

    // ── Fire listener on main thread ──────────────────────────────────────────
    private void fireListener() {
        SensorListener l = listener;
        if(l==null)return;

        // The listener gets the shared object, not a copy; paused is checked again on delivery so
        // a pause set after posting still suppresses it.
        mainHandler.post(() -> {
            if (!paused)
                l.onSensorUpdate(data);
        });
    }
}
