/*
 * Walks the photo modes one at a time. Each successful reply advances the shared index and asks
 * the controller for the next mode's photo options, reusing this callback. After the last mode it
 * sets optionsDone and joins the shared completion check with the sensor-mode, timelapse and
 * single-sensor flags. A failure ends the walk with no further request, and only the first failure
 * among callbacks sharing errorReported is reported.
 */
package com.melsatra.insta360.basecamera.camera;

import com.melsatra.onecamera.PhotoOptions;

import java.util.List;

public final class PhotoOptionsCallback implements ICameraController.IGetPhotoOptionsCallback {
    
    @Override
    public void onGetPhotoOptionsResult(int errCode, PhotoOptions photoOptions) {
        if (errCode == 0) {
            // Sync next
            int[] idx = indexHolder;
            // indexHolder is a one-element array, so the position survives between replies, and it
            // must point at the mode just answered. Example: with three modes and the index at 0,
            // successes request modes[1] and then modes[2], and the third success leaves the index
            // at 3, which ends the walk.
            idx[0]++;
            if (idx[0] < modes.length) {
                controller.syncPhotoOptions(modes[idx[0]], options, this);
                return;
            }
            // Reached only after every mode has succeeded; the listener hears 0 only if the other
            // three flags were already set.
            optionsDone[0] = true;
            if (sensorModeDone[0] && timelapseDone[0] && singleSensorDone[0]
                    && listener != null) {
                listener.onFetchOptionsResult(0);
            }
        } else if (!errorReported[0]) {
            errorReported[0] = true;
            if (listener != null) {
                listener.onFetchOptionsResult(errCode);
            }
        }
    }

    public final BaseCameraController controller;
    public final int[] indexHolder;
    public final int[] modes;
    public final List options;
    public final boolean[] optionsDone;
    public final boolean[] sensorModeDone;
    public final boolean[] timelapseDone;
    public final boolean[] singleSensorDone;
    public final ICameraController.IFetchOptionsListener listener;
    public final boolean[] errorReported;

    public PhotoOptionsCallback(BaseCameraController controller, int[] indexHolder, int[] modes,
                                List options, boolean[] optionsDone, boolean[] sensorModeDone,
                                boolean[] timelapseDone, boolean[] singleSensorDone,
                                ICameraController.IFetchOptionsListener listener, boolean[] errorReported) {
        this.controller = controller;
        this.indexHolder = indexHolder;
        this.modes = modes;
        this.options = options;
        this.optionsDone = optionsDone;
        this.sensorModeDone = sensorModeDone;
        this.timelapseDone = timelapseDone;
        this.singleSensorDone = singleSensorDone;
        this.listener = listener;
        this.errorReported = errorReported;
    }

}
