package com.renvaren.dmdplayground.devices;

import android.os.Handler;
import android.os.HandlerThread;

/** Dedicated background thread for device discovery, keeping the main thread responsive. */
public final class DeviceScanThread {

    private DeviceScanThread() {}

    /**
     * A single thread is started when the class loads and is never quit. All posted work runs
     * serially, in post order.
     */
    private static final Handler HANDLER;

    static {
        HandlerThread t = new HandlerThread("device-scan");
        t.start();
        HANDLER = new Handler(t.getLooper());
    }

    /** Handler that runs work on the shared "device-scan" background thread. */
    public static Handler handler() {
        return HANDLER;
    }
}
