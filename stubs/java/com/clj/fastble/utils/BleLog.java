/*
 * Stand-in for FastBle's BleLog (com.clj.fastble, a changed fork of the FastBle library that is
 * not served by any registry; the fork adds ILoggerCallback). Only the members the camera SDK
 * calls.
 */
package com.clj.fastble.utils;

import android.util.Log;

/**
 * FastBle's log output. Lines go to the registered callback, or to android.util.Log while none
 * is set.
 */
public final class BleLog {

    private static final String TAG = "FastBle";
    private static ILoggerCallback loggerCallback;

    private BleLog() {
    }

    public static void setLoggerCallback(ILoggerCallback callback) {
        loggerCallback = callback;
    }

    public static void e(String msg) {
        ILoggerCallback callback = loggerCallback;
        if (callback != null) {
            callback.onLogE(TAG, msg);
        } else {
            Log.e(TAG, msg);
        }
    }

    public interface ILoggerCallback {
        void onLogFt(String tag, Throwable t);

        void onLogV(String tag, String message);

        void onLogD(String tag, String message);

        void onLogI(String tag, String message);

        void onLogW(String tag, String message);

        void onLogE(String tag, String message);
    }
}
