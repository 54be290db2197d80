/*
 * Handles the sensor-mode step of a grouped options fetch. After a successful reply, if the
 * controller is in single-sensor mode, it starts a walk over the capability's single-sensor
 * function modes with a SingleSensorOptionsCallback that receives this object. Otherwise it sets
 * sensorModeDone and joins the shared completion check with the options, photo and timelapse
 * flags. Errors are reported only if no callback sharing errorReported has reported one already.
 */
package com.melsatra.insta360.basecamera.camera;

import com.melsatra.onecamera.MultiPhotoOptions;

import java.util.List;

public final class SensorModeOptionsCallback implements ICameraController.IGetCameraSensorModeCallback {

    public final BaseCameraController controller;
    public final boolean[] sensorModeDone;
    public final boolean[] optionsDone;
    public final boolean[] photoOptionsDone;
    public final boolean[] timelapseOptionsDone;
    public final ICameraController.IFetchOptionsListener listener;
    public final boolean[] errorReported;

    public SensorModeOptionsCallback(BaseCameraController controller, boolean[] sensorModeDone, boolean[] optionsDone,
                                     boolean[] photoOptionsDone, boolean[] timelapseOptionsDone,
                                     ICameraController.IFetchOptionsListener listener, boolean[] errorReported) {
        this.controller = controller;
        this.sensorModeDone = sensorModeDone;
        this.optionsDone = optionsDone;
        this.photoOptionsDone = photoOptionsDone;
        this.timelapseOptionsDone = timelapseOptionsDone;
        this.listener = listener;
        this.errorReported = errorReported;
    }

    @Override
    public void onGetCameraSensorModeResult(int errCode, int cameraSensorMode) {
        if (errCode == 0) {
            // In single-sensor mode sensorModeDone is not set here; the callback built below
            // receives this object, and through it the shared flags and listener.
            if (controller.isCameraSingleSensorMode()) {
                // Read once and used for every request in the walk.
                final int sensorMode = controller.getCameraSensorMode();
                // A fresh one-element index starting at 0, so the first request is for modes[0].
                final int[] idx = {0};
                final int[] modes = controller.cameraCapability.getSupportSingleSensorFunctionModes();
                final List<String> singleSensorOptions = controller.cameraCapability.getSupportSingleSensorOptionsList();
                SingleSensorOptionsCallback callback = new SingleSensorOptionsCallback(
                        this, idx, modes, sensorMode, singleSensorOptions);
                // A request is issued only when both the mode array and the option list are
                // non-empty. Otherwise the same callback is called directly with code 0 and an
                // empty MultiPhotoOptions, without asking the camera.
                if (modes.length > 0 && !singleSensorOptions.isEmpty()) {
                    controller.syncSingleSensorOptions(
                            modes[idx[0]], sensorMode, singleSensorOptions, callback);
                } else {
                    callback.onGetCameraSingleSensorOptionsResult(0, new MultiPhotoOptions());
                }
            } else {
                sensorModeDone[0] = true;
                if (optionsDone[0] && photoOptionsDone[0] && timelapseOptionsDone[0]
                        && listener != null) {
                    listener.onFetchOptionsResult(0);
                }
            }
        } else {
            // First error wins; later errors from callbacks sharing errorReported stay silent.
            if (!errorReported[0]) {
                errorReported[0] = true;
                if (listener != null) {
                    listener.onFetchOptionsResult(errCode);
                }
            }
        }
    }
}
