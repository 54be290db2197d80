/*
 * Creates tagged loggers whose methods send each message to the logger callback registered with
 * CameraModule, or to android.util.Log when no callback is set. The static getLogger overloads all
 * end in the private constructor, which fixes the tag and an enabled flag for the instance's life.
 * Every logging method returns at once when the flag is false. Otherwise it fetches the callback
 * anew on each call, so a callback installed or removed later applies to loggers already created.
 */
package com.melsatra.insta360.basecamera.log;

import android.util.Log;

import com.melsatra.insta360.basecamera.CameraModule;

public class CameraLogger {

    /**
     * Log tag, always the given name prefixed with "Logger-"; it is never changed after
     * construction.
     */
    private String mName;
    /**
     * When false, every logging method of this instance does nothing.
     */
    private boolean mEnabled;

    private CameraLogger(String name, boolean enabled) {
        mName = name;
        mEnabled = enabled;
    }

    /**
     * Passes enabled as true and uses the class's simple name, so getLogger(Foo.class) gives an
     * enabled logger tagged "Logger-Foo".
     */
    public static CameraLogger getLogger(Class cls) {
        return getLogger(cls, true);
    }

    public static CameraLogger getLogger(Class cls, boolean enabled) {
        return getLogger(cls.getSimpleName(), enabled);
    }

    public static CameraLogger getLogger(String name) {
        return getLogger(name, true);
    }

    public static CameraLogger getLogger(String name, boolean enabled) {
        // Each call builds a new instance and nothing is cached, so two calls with the same name
        // give distinct objects that share the same tag.
        return new CameraLogger("Logger-" + name, enabled);
    }

    /**
     * Like e, except that the callback gets true as its second flag. Without a callback it writes
     * an ordinary Log.e entry, so the flag only matters for callback-based logging.
     */
    public void se(String log) {
        if (!mEnabled) return;
        CameraModule.ILoggerCallback logCallback = CameraModule.getLoggerCallback();
        if (logCallback != null) {
            logCallback.onLogE(mName, log, false, true, false);
        } else {
            Log.e(mName, log);
        }
    }

    public void e(String log) {
        if (!mEnabled) return;
        CameraModule.ILoggerCallback logCallback = CameraModule.getLoggerCallback();
        if (logCallback != null) {
            logCallback.onLogE(mName, log, false, false, false);
        } else {
            Log.e(mName, log);
        }
    }

    /**
     * The s-prefixed variants pass true as the first flag to the callback, where the plain
     * variants pass false. The Log fallback is the same for both.
     */
    public void sw(String log) {
        if (!mEnabled) return;
        CameraModule.ILoggerCallback logCallback = CameraModule.getLoggerCallback();
        if (logCallback != null) {
            logCallback.onLogW(mName, log, true, false);
        } else {
            Log.w(mName, log);
        }
    }

    public void w(String log) {
        if (!mEnabled) return;
        CameraModule.ILoggerCallback logCallback = CameraModule.getLoggerCallback();
        if (logCallback != null) {
            logCallback.onLogW(mName, log, false, false);
        } else {
            Log.w(mName, log);
        }
    }

    public void si(String log) {
        if (!mEnabled) return;
        CameraModule.ILoggerCallback logCallback = CameraModule.getLoggerCallback();
        if (logCallback != null) {
            logCallback.onLogI(mName, log, true, false);
        } else {
            Log.i(mName, log);
        }
    }

    public void i(String log) {
        if (!mEnabled) return;
        CameraModule.ILoggerCallback logCallback = CameraModule.getLoggerCallback();
        if (logCallback != null) {
            logCallback.onLogI(mName, log, false, false);
        } else {
            Log.i(mName, log);
        }
    }

    public void sd(String log) {
        if (!mEnabled) return;
        CameraModule.ILoggerCallback logCallback = CameraModule.getLoggerCallback();
        if (logCallback != null) {
            logCallback.onLogD(mName, log, true, false);
        }
    }

    public void d(String log) {
        if (!mEnabled) return;
        CameraModule.ILoggerCallback logCallback = CameraModule.getLoggerCallback();
        if (logCallback != null) {
            logCallback.onLogD(mName, log, false, false);
        } else {
            Log.d(mName, log);
        }
    }

    public void sv(String log) {
        if (!mEnabled) return;
        CameraModule.ILoggerCallback logCallback = CameraModule.getLoggerCallback();
        if (logCallback != null) {
            logCallback.onLogV(mName, log, true, false);
        }
    }

    public void v(String log) {
        if (!mEnabled) return;
        CameraModule.ILoggerCallback logCallback = CameraModule.getLoggerCallback();
        if (logCallback != null) {
            logCallback.onLogV(mName, log, false, false);
        } else {
            Log.v(mName, log);
        }
    }

    /**
     * Without a callback, each frame of tr's stack trace is written as its own error-level entry
     * under this logger's tag, in the array's order.
     */
    public void st(Throwable tr) {
        if (!mEnabled) return;
        CameraModule.ILoggerCallback logCallback = CameraModule.getLoggerCallback();
        if (logCallback != null) {
            logCallback.onLogT(mName, tr, true, false);
        } else {
            for (StackTraceElement stackTraceElement : tr.getStackTrace()) {
                Log.e(mName, stackTraceElement.toString());
            }
        }
    }

    public void t(Throwable tr) {
        if (!mEnabled) return;
        CameraModule.ILoggerCallback logCallback = CameraModule.getLoggerCallback();
        if (logCallback != null) {
            logCallback.onLogT(mName, tr, false, false);
        } else {
            for (StackTraceElement stackTraceElement : tr.getStackTrace()) {
                Log.e(mName, stackTraceElement.toString());
            }
        }
    }

}
