/*
 * Forwards every log call from the BLE library's BleLog to the logger callback that CameraModule
 * holds at that moment, passing the tag and the message or throwable through unchanged. The
 * callback is looked up again on each call. A callback that is set or replaced later therefore
 * takes effect at once, and while none is set the log entry is simply dropped.
 */
package com.melsatra.insta360.basecamera.camera;

import com.melsatra.insta360.basecamera.CameraModule;
import com.clj.fastble.utils.BleLog;

public final class BleLogForwarder implements BleLog.ILoggerCallback {
    @Override
    public final void onLogFt(String tag, Throwable t) {
        // Read into a local so that the null check and the call use the same instance, even if the
        // registered callback changes in between.
        CameraModule.ILoggerCallback loggerCallback = CameraModule.getLoggerCallback();
        if (loggerCallback != null) {
            // The throwable-only entry goes to the callback's onLogT method.
            loggerCallback.onLogT(tag, t, true, true);
        }
    }

    @Override
    public final void onLogV(String tag, String message) {
        CameraModule.ILoggerCallback loggerCallback = CameraModule.getLoggerCallback();
        if (loggerCallback != null) {
            loggerCallback.onLogV(tag, message, true, true);
        }
    }

    @Override
    public final void onLogD(String tag, String message) {
        CameraModule.ILoggerCallback loggerCallback = CameraModule.getLoggerCallback();
        if (loggerCallback != null) {
            loggerCallback.onLogD(tag, message, true, true);
        }
    }

    @Override
    public final void onLogI(String tag, String message) {
        CameraModule.ILoggerCallback loggerCallback = CameraModule.getLoggerCallback();
        if (loggerCallback != null) {
            loggerCallback.onLogI(tag, message, true, true);
        }
    }

    @Override
    public final void onLogW(String tag, String message) {
        CameraModule.ILoggerCallback loggerCallback = CameraModule.getLoggerCallback();
        if (loggerCallback != null) {
            loggerCallback.onLogW(tag, message, true, true);
        }
    }

    @Override
    public final void onLogE(String tag, String message) {
        CameraModule.ILoggerCallback loggerCallback = CameraModule.getLoggerCallback();
        if (loggerCallback != null) {
            // Unlike the other levels, errors use a five-argument form that puts an extra false
            // ahead of the two true flags.
            loggerCallback.onLogE(tag, message, false, true, true);
        }
    }
}
