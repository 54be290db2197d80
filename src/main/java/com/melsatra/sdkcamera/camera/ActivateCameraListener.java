/*
 * Reads the activation record from an activation response, writes its create time to the current
 * camera, and reports the outcome to an optional IActivateCameraCallback. When the callback is
 * null, each report is skipped. onSuccess is called only after the camera acknowledges
 * setActiveTime with error code 0, so success arrives later than onActivateResponse itself.
 */
package com.melsatra.sdkcamera.camera;

import com.melsatra.insta360.basecamera.camera.BaseCamera;
import com.melsatra.insta360.basecamera.camera.ICameraController;
import com.melsatra.sdkcamera.api.bean.CameraActivateResponse;

import java.util.Locale;

public final class ActivateCameraListener implements CameraActivator.ActivateListener {

    public final InstaCameraManager manager;
    public final InstaCameraManager.IActivateCameraCallback callback;

    public ActivateCameraListener(InstaCameraManager manager, InstaCameraManager.IActivateCameraCallback callback) {
        this.manager = manager;
        this.callback = callback;
    }

    @Override
    public final void onActivateStart() {
        if (callback != null) {
            callback.onStart();
        }
    }

    /**
     * The response arrives as Object. Anything that is not a CameraActivateResponse, including
     * null, is reported as an API error containing its string form.
     */
    public final void onActivateResponse(Object object) {
        if (object instanceof CameraActivateResponse) {
            CameraActivateResponse response = (CameraActivateResponse) object;
            long activeTime;
            // Example: code 0 with an activation create_time of 123 gives activeTime 123. Any
            // other code, or a missing data or activation object, falls through to -1.
            if (response.getCode() == 0 && response.getData() != null && response.getData().getActivation() != null) {
                activeTime = response.getData().getActivation().getCreate_time();
            } else if (response.getCode() == 3002 && response.getErrorData() != null
                    && response.getErrorData().getActivation() != null) {
                // 3002：激活时间从 errorData 中获取
                activeTime = response.getErrorData().getActivation().getCreate_time();
            } else {
                activeTime = -1L;
            }
            // The test is strictly greater than zero, so a create_time of 0 is treated like a
            // missing one.
            if (activeTime > 0) {
                // A nonzero errCode is written into the failure text, e.g. 5 gives "Camera
                // setActiveTime Failed(5)".
                ICameraController.ISetOptionsCallback setActiveTimeCallback = errCode -> {
                    if (errCode == 0) {
                        if (callback != null) {
                            callback.onSuccess();
                        }
                    } else if (callback != null) {
                        callback.onFailed(String.format(Locale.ENGLISH, "Camera setActiveTime Failed(%d)", errCode));
                    }
                };
                BaseCamera camera = InstaCameraManager.getCurrentCamera();
                // With no current camera the time is not set, and the callback receives a failure.
                if (camera != null) {
                    camera.setActiveTime(activeTime, setActiveTimeCallback);
                } else if (callback != null) {
                    callback.onFailed("Camera setActiveTime Failed: no current camera");
                }
            } else {
                // Reached for unrecognised codes and for nonpositive times alike, with the whole
                // response appended to the message.
                if (callback != null) {
                    callback.onFailed("Api Error: object=" + object);
                }
            }
        } else {
            if (callback != null) {
                callback.onFailed("Api Error: object=" + object);
            }
        }
    }
}
