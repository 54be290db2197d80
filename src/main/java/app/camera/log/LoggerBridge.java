/*
 * Routes camera-layer log callbacks into the shared LogManager singleton, filing each entry under
 * a module that says whether it came from native code or from the SDK's Java side. Every callback
 * works the same way: the isNativeLog flag picks LogModule.CAMERA_NATIVE or LogModule.CAMERA_SDK,
 * and the tag plus message or throwable go to the LogManager method of the matching level.
 */
package app.camera.log;

import com.melsatra.insta360.basecamera.CameraModule;
import com.melsatra.sdkcamera.log.LogManager;
import com.melsatra.sdkcamera.log.LogModule;

/**
 * Holds no state, so one instance can serve every callback. Each method dereferences
 * LogManager.instance, so that field must be set before the first log arrives.
 */
public final class LoggerBridge implements CameraModule.ILoggerCallback {

    @Override
    public final void onLogD(String tag, String msg, boolean needLog, boolean isNativeLog) {
        // True marks output from native code, which is kept under CAMERA_NATIVE and apart from SDK
        // entries.
        if (isNativeLog) {
            LogManager.instance.onLogD(LogModule.CAMERA_NATIVE, tag, msg);
        } else {
            LogManager.instance.onLogD(LogModule.CAMERA_SDK, tag, msg);
        }
    }

    @Override
    public final void onLogE(String tag, String msg, boolean isConsole, boolean needPostLog, boolean isNativeLog) {
        if (isNativeLog) {
            LogManager.instance.onLogE(LogModule.CAMERA_NATIVE, tag, msg);
        } else {
            LogManager.instance.onLogE(LogModule.CAMERA_SDK, tag, msg);
        }
    }

    @Override
    public final void onLogI(String tag, String msg, boolean needLog, boolean isNativeLog) {
        if (isNativeLog) {
            LogManager.instance.onLogI(LogModule.CAMERA_NATIVE, tag, msg);
        } else {
            LogManager.instance.onLogI(LogModule.CAMERA_SDK, tag, msg);
        }
    }

    @Override
    public final void onLogT(String tag, Throwable tr, boolean needLog, boolean isNativeLog) {
        if (isNativeLog) {
            LogManager.instance.onLogT(LogModule.CAMERA_NATIVE, tag, tr);
        } else {
            LogManager.instance.onLogT(LogModule.CAMERA_SDK, tag, tr);
        }
    }

    @Override
    public final void onLogV(String tag, String msg, boolean needLog, boolean isNativeLog) {
        if (isNativeLog) {
            LogManager.instance.onLogV(LogModule.CAMERA_NATIVE, tag, msg);
        } else {
            LogManager.instance.onLogV(LogModule.CAMERA_SDK, tag, msg);
        }
    }

    @Override
    public final void onLogW(String tag, String msg, boolean needLog, boolean isNativeLog) {
        if (isNativeLog) {
            LogManager.instance.onLogW(LogModule.CAMERA_NATIVE, tag, msg);
        } else {
            LogManager.instance.onLogW(LogModule.CAMERA_SDK, tag, msg);
        }
    }

    /**
     * This overload reaches the same LogManager.onLogT call as the four-argument version, with the
     * same module choice.
     */
    @Override
    public final void onLogT(String tag, Throwable tr, String additionalMsg, long saveInterval, boolean needLog, boolean isNativeLog) {
        if (isNativeLog) {
            LogManager.instance.onLogT(LogModule.CAMERA_NATIVE, tag, tr);
        } else {
            LogManager.instance.onLogT(LogModule.CAMERA_SDK, tag, tr);
        }
    }
}
