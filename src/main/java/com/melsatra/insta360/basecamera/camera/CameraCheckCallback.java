/*
 * Relays camera-check progress from the check helper to the controller. When a check starts, it
 * remembers that check and, if the check suspends, stops the controller's pending check timeout. A
 * later success re-arms that timeout for such a check and then fires the caller's callback. Both
 * methods share currentCheck, so a success is matched to the check that started most recently.
 */
package com.melsatra.insta360.basecamera.camera;

import com.melsatra.insta360.basecamera.camera.check.ICameraCheck;

public final class CameraCheckCallback implements CameraCheckHelper.CameraCheckListener {

    /**
     * Set at each check start and read on success; it stays null until the first start.
     */
    public ICameraCheck currentCheck;
    public final BaseCameraController controller;
    public final ICameraController.INormalCallback callback;

    public CameraCheckCallback(BaseCameraController controller,
                               ICameraController.INormalCallback callback) {
        this.controller = controller;
        this.callback = callback;
    }

    @Override
    public void onCameraCheckStart(ICameraCheck check) {
        // The check's class name is logged and also passed to the controller's change callback
        // below, so both see the same identifier.
        BaseCameraController.logger.sd("onCameraCheckStart: " + check.getClass().getName());
        currentCheck = check;
        if (check.isSuspend()) {
            CameraManager.getInstance().getBaseCameraABTestCallback();
            // Pause the check timeout while a suspending check runs
            controller.handler.removeCallbacks(controller.checkTimeoutRunnable);
        }
        if (controller.baseCameraChangedCallback != null) {
            controller.baseCameraChangedCallback.onCameraCheckStart(controller.camera, check.getClass().getName());
        }
    }

    @Override
    public void onCheckSuccess() {
        BaseCameraController.logger.sd("onCheckSuccess");
        // A success that arrives after the controller has left CHECKING is dropped, so the
        // callback does not fire and no timeout is re-posted.
        if (controller.cameraSyncStatus != BaseCamera.CameraSyncStatus.CHECKING) {
            return;
        }
        ICameraCheck check = currentCheck;
        if (check != null && check.isSuspend()) {
            CameraManager.getInstance().getBaseCameraABTestCallback();
            // Re-arms the timeout removed at start, 1000 * 30 = 30 000 ms, so the remaining checks
            // get 30 seconds from this success.
            controller.handler.postDelayed(
                    controller.checkTimeoutRunnable, (1000 * 30));
        }
        if (callback != null) {
            callback.onCallback();
        }
    }
}
