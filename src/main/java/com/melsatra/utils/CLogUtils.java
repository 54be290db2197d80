/*
 * Routes driver-layer log lines by a one-letter level, either to an installed callback or, when
 * none is installed, to android.util.Log. The callback can be swapped at any time through the
 * setter.
 */
package com.melsatra.utils;

import android.util.Log;

/**
 * Log output of the camera driver layer. Lines go to the registered callback, or to
 * android.util.Log while none is set.
 */
public class CLogUtils {

    private ILoggerCallback loggerCallback;

    public void setLoggerCallback(ILoggerCallback loggerCallback) {
        this.loggerCallback = loggerCallback;
    }

    /**
     * Logs msg at level "V", "D", "I", "W", "E" or "F" (fatal, passed on with a throwable).
     * Any other level is logged as debug.
     */
    public void log(String level, String tag, String msg) {
        // The field is read once, so the null check and the call below always use the same
        // callback, even if setLoggerCallback runs at the same moment.
        ILoggerCallback callback = loggerCallback;
        // A switch on a String. A null level throws NullPointerException, and lower-case letters
        // such as "e" match no case and fall to debug.
        switch (level) {
            case "V":
                if (callback != null) callback.onLogV(tag, msg); else Log.v(tag, msg);
                break;
            case "I":
                if (callback != null) callback.onLogI(tag, msg); else Log.i(tag, msg);
                break;
            case "W":
                if (callback != null) callback.onLogW(tag, msg); else Log.w(tag, msg);
                break;
            case "E":
                if (callback != null) callback.onLogE(tag, msg); else Log.e(tag, msg);
                break;
            case "F":
                // android.util.Log has no separate method used here for fatal lines, so without a
                // callback they are written at error level.
                if (callback != null) callback.onLogFt(tag, msg); else Log.e(tag, msg);
                break;
            default:
                if (callback != null) callback.onLogD(tag, msg); else Log.d(tag, msg);
                break;
        }
    }

    public interface ILoggerCallback {
        void onLogD(String tag, String log);

        void onLogE(String tag, String log);

        void onLogFt(String tag, String log);

        void onLogI(String tag, String log);

        void onLogV(String tag, String log);

        void onLogW(String tag, String log);
    }
}
