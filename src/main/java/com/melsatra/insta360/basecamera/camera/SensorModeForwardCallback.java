/*
 * Stores a sensor-mode reply on the controller and forwards the stored value: the reported mode on
 * success, -1 on failure. The forwarded error code is always 0, so a caller sees a failure only as
 * mode -1.
 */
package com.melsatra.insta360.basecamera.camera;

public final class SensorModeForwardCallback implements ICameraController.IGetCameraSensorModeCallback {

    public final BaseCameraController controller;
    public final ICameraController.IGetCameraSensorModeCallback callback;

    public SensorModeForwardCallback(BaseCameraController controller,
                                     ICameraController.IGetCameraSensorModeCallback callback) {
        this.controller = controller;
        this.callback = callback;
    }

    @Override
    public void onGetCameraSensorModeResult(int errCode, int cameraSensorMode) {
        if (errCode == 0) {
            controller.cameraSensorMode = cameraSensorMode;
        } else {
            controller.cameraSensorMode = -1;
        }
        if (callback != null) {
            callback.onGetCameraSensorModeResult(0, controller.cameraSensorMode);
        }
    }
}
