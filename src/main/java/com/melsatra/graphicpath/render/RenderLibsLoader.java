/*
 * A static flag, read and written only under the class lock, limits System.loadLibrary to a single
 * attempt. Callers may invoke load as often as they like; only the first call does any work.
 */
package com.melsatra.graphicpath.render;

import android.util.Log;

/**
 * Loads the media SDK's native render library (libarvbmg.so) once. The app does not ship it:
 * a missing library is logged, and the classes' native methods then fail with
 * UnsatisfiedLinkError when called.
 */
public final class RenderLibsLoader {

    private static boolean attempted;

    private RenderLibsLoader() {
    }

    public static synchronized void load() {
        if (attempted) {
            return;
        }
        // Set before the attempt, so a failed load is never retried on later calls, whatever error
        // ended it.
        attempted = true;
        try {
            System.loadLibrary("arvbmg");
        } catch (UnsatisfiedLinkError e) {
            Log.w("RenderLibsLoader", "render library not loaded: " + e.getMessage());
        }
    }
}
