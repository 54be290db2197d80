package com.renvaren.dmdplayground.devices.camera;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * Single process-wide worker thread for camera-path BLE operations.
 * Tasks are processed in post order; cancellation goes through {@link #remove}.
 */
public final class CameraBleExecutor {

    private static final Handler HANDLER;

    static {
        // The thread starts at class load and is never quit. Every posted task for all cameras
        // runs serially on it.
        HandlerThread t = new HandlerThread("camera-ble-io");
        t.start();
        HANDLER = new Handler(t.getLooper());
    }

    private CameraBleExecutor() {}

    public static void post(Runnable r) {
        if (r != null) HANDLER.post(r);
    }

    public static void postDelayed(Runnable r, long delayMs) {
        if (r != null) HANDLER.postDelayed(r, delayMs);
    }

    /**
     * Cancels only pending tasks, never one already running. It must be given the same Runnable
     * instance that was posted.
     */
    public static void remove(Runnable r) {
        if (r != null) HANDLER.removeCallbacks(r);
    }
}
