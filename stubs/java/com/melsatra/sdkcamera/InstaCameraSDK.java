/*
 * Stand-in for the camera SDK's entry point (com.melsatra.sdkcamera.InstaCameraSDK), which is
 * not in the first commit: it sets the SDK up with the app, routing the log lines of the SDK,
 * the camera driver and FastBle to the SDK's log manager.
 */
package com.melsatra.sdkcamera;

import android.app.Application;
import android.content.Context;

import app.camera.log.LoggerBridge;

import com.clj.fastble.utils.BleLog;
import com.melsatra.insta360.basecamera.CameraModule;
import com.melsatra.insta360.basecamera.camera.BleLogForwarder;
import com.melsatra.insta360.basecamera.camera.CameraLogCallback;
import com.melsatra.utils.LogUtils;

/**
 * Sets up the camera SDK.
 */
public final class InstaCameraSDK {

    private InstaCameraSDK() {
    }

    public static void init(Context context) {
        CameraModule.init((Application) context.getApplicationContext(), new LoggerBridge());
        LogUtils.cLogUtils.setLoggerCallback(new CameraLogCallback());
        BleLog.setLoggerCallback(new BleLogForwarder());
    }
}
