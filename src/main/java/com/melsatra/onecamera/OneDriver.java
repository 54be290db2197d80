/*
 * Wraps a one-shot loader for the native driver library: the first call tries to load it, and
 * every later call returns at once, whether or not that attempt worked.
 */
package com.melsatra.onecamera;

import android.util.Log;

/**
 * The camera driver layer.
 */
public final class OneDriver {

    private OneDriver() {
    }

    /**
     * Loads the camera driver's native library (libOneDriver.so) once. The app does not ship it:
     * a missing library is logged, and native methods then fail with UnsatisfiedLinkError when
     * called.
     */
    public static final class NativeLibsLoader {

        private static boolean attempted;

        private NativeLibsLoader() {
        }

        public static synchronized void load() {
            if (attempted) {
                return;
            }
            // Set before the attempt, so a failed load is never retried; synchronized keeps two
            // threads from attempting at the same time.
            attempted = true;
            try {
                System.loadLibrary("OneDriver");
            } catch (UnsatisfiedLinkError e) {
                Log.w("OneDriver", "driver library not loaded: " + e.getMessage());
            }
        }
    }
}
