/*
 * Error level only; the tag and message pass through to android.util.Log unchanged.
 */
package com.melsatra.insbase.arlog;

/**
 * Log output of the media SDK, written to android.util.Log.
 */
public final class Log {

    private Log() {
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, msg);
    }
}
