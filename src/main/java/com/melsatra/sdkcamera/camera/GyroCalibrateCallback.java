/*
 * Adapts a gyro calibration result to an ICameraOperateCallback. Error code 0 calls onSuccessful,
 * any other code calls onFailed, and progress updates are dropped. A null callback ignores the
 * result.
 */
package com.melsatra.sdkcamera.camera;

import com.melsatra.insta360.basecamera.camera.ICameraController;
import com.melsatra.sdkcamera.camera.callback.ICameraOperateCallback;

public final class GyroCalibrateCallback implements ICameraController.ICalibrateGyroCallback {

    public final ICameraOperateCallback callback;

    public GyroCalibrateCallback(ICameraOperateCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void onCalibrateGyroProgressChanged(int progress) {

    }

    @Override
    public final void onCalibrateGyroResult(int errCode) {
        if (errCode == 0) {
            if (callback != null) {
                callback.onSuccessful();
            }
        } else {
            if (callback != null) {
                callback.onFailed();
            }
        }
    }
}
