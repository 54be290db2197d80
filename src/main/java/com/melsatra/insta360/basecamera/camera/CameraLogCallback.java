/*
 * Routes each CLogUtils log level to the module-wide logger callback when one is registered, and
 * otherwise to the matching android.util.Log call. The callback is looked up for every message, so
 * registering or clearing it in CameraModule redirects later lines without re-creating this
 * object. Each level forwards the tag and text with its own fixed boolean flags, which differ
 * between levels and are passed through unchanged.
 */
package com.melsatra.insta360.basecamera.camera;

import android.util.Log;

import com.melsatra.insta360.basecamera.CameraModule;
import com.melsatra.utils.CLogUtils;

/**
 * Forwards CLogUtils output to the module's logger callback, or to Android Log when none is set.
 */
public final class CameraLogCallback implements CLogUtils.ILoggerCallback {

    @Override
    public final void onLogD(String tag, String log) {
        CameraModule.ILoggerCallback loggerCallback = CameraModule.getLoggerCallback();
        if (loggerCallback != null) {
            loggerCallback.onLogD(tag, log, false, true);
        } else {
            Log.d(tag, log);
        }
    }

    @Override
    public final void onLogE(String tag, String log) {
        CameraModule.ILoggerCallback loggerCallback = CameraModule.getLoggerCallback();
        if (loggerCallback != null) {
            // Errors pass one more flag than the other levels do.
            loggerCallback.onLogE(tag, log, false, true, true);
        } else {
            Log.e(tag, log);
        }
    }

    @Override
    public final void onLogFt(String tag, String log) {
        CameraModule.ILoggerCallback loggerCallback = CameraModule.getLoggerCallback();
        if (loggerCallback != null) {
            // The message is wrapped in a new Throwable so onLogT receives a throwable whose
            // captured stack trace starts in this method. Without a callback, this level falls
            // back to a plain error line.
            loggerCallback.onLogT(tag, new Throwable(log), true, true);
        } else {
            Log.e(tag, log);
        }
    }

    @Override
    public final void onLogI(String tag, String log) {
        CameraModule.ILoggerCallback loggerCallback = CameraModule.getLoggerCallback();
        if (loggerCallback != null) {
            loggerCallback.onLogI(tag, log, true, true);
        } else {
            Log.i(tag, log);
        }
    }

    @Override
    public final void onLogV(String tag, String log) {
        CameraModule.ILoggerCallback loggerCallback = CameraModule.getLoggerCallback();
        if (loggerCallback != null) {
            loggerCallback.onLogV(tag, log, false, true);
        } else {
            Log.v(tag, log);
        }
    }

    @Override
    public final void onLogW(String tag, String log) {
        CameraModule.ILoggerCallback loggerCallback = CameraModule.getLoggerCallback();
        if (loggerCallback != null) {
            loggerCallback.onLogW(tag, log, true, true);
        } else {
            Log.w(tag, log);
        }
    }
}
