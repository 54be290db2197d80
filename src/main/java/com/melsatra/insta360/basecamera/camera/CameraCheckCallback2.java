/*
 * Relays CameraChecker events for one FmgCameraController. The start of each check is reported to
 * the controller's changed-callback along with the check's class name, and the end of all checks
 * completes the given callback.
 */
package com.melsatra.insta360.basecamera.camera;

import com.melsatra.insta360.basecamera.camera.check.ICameraCheck;

public final class CameraCheckCallback2 implements CameraChecker.CameraCheckListener {
    public final ICameraController.INormalCallback callback;
    public final FmgCameraController camera;

    public CameraCheckCallback2(FmgCameraController camera, ICameraController.INormalCallback callback) {
        this.camera = camera;
        this.callback = callback;
    }

    @Override
    public void onCheckStart(ICameraCheck check) {
        IBaseCameraChangedCallback baseCameraChangedCallback = camera.baseCameraChangedCallback;
        if (null != baseCameraChangedCallback) {
            baseCameraChangedCallback.onCameraCheckStart(camera.baseCamera, check.getClass().getName());
        }
    }

    @Override
    public void onChecksFinished() {
        // Completes only while the controller is still in CHECKING. If its status has moved on,
        // for example to ERROR, the end of the checks is not reported.
        if (camera.syncStatus == BaseCamera.CameraSyncStatus.CHECKING && null != callback) {
            callback.onCallback();
        }
    }
}
