/*
 * Walks the single-sensor function modes one by one for a grouped options fetch. Each success
 * advances the shared index and requests the next mode's options with the same sensor mode and
 * option list, reusing this callback. After the last mode it sets stateDone and reports 0 only if
 * the sensor, photo and timelapse flags are also set. A failure stops the walk and is reported
 * only if errorReported was still false.
 */
package com.melsatra.insta360.basecamera.camera;

import com.melsatra.onecamera.MultiPhotoOptions;

import java.util.List;

public final class SingleSensorOptionsFetchCallback implements
        ICameraController.IGetCameraSingleSensorOptionsCallback {
    
    @Override
    public void onGetCameraSingleSensorOptionsResult(int errCode,
                                                     MultiPhotoOptions multiPhotoOptions) {
        if (errCode == 0) {
            // Sync next
            int[] idx = indexHolder;
            // With two modes and the index at 0, the first success requests modes[1]; the second
            // success moves the index to 2, equal to modes.length, so the walk ends and the flag
            // is set.
            idx[0]++;
            if (idx[0] < modes.length) {
                controller.syncSingleSensorOptions(modes[idx[0]], sensorMode, options, this);
                return;
            }
            stateDone[0] = true;
            if (sensorDone[0] && photoDone[0] && timelapseDone[0]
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
    /**
     * Fixed for the whole walk; every request uses this value.
     */
    public final int sensorMode;
    public final List options;
    /**
     * The flag this callback sets once all modes succeed; the other three flags are only read
     * here.
     */
    public final boolean[] stateDone;
    public final boolean[] sensorDone;
    public final boolean[] photoDone;
    public final boolean[] timelapseDone;
    public final ICameraController.IFetchOptionsListener listener;
    public final boolean[] errorReported;

    public SingleSensorOptionsFetchCallback(BaseCameraController controller, int[] indexHolder, int[] modes,
                                            int sensorMode, List options, boolean[] stateDone,
                                            boolean[] sensorDone, boolean[] photoDone, boolean[] timelapseDone,
                                            ICameraController.IFetchOptionsListener listener,
                                            boolean[] errorReported) {
        this.controller = controller;
        this.indexHolder = indexHolder;
        this.modes = modes;
        this.sensorMode = sensorMode;
        this.options = options;
        this.stateDone = stateDone;
        this.sensorDone = sensorDone;
        this.photoDone = photoDone;
        this.timelapseDone = timelapseDone;
        this.listener = listener;
        this.errorReported = errorReported;
    }

}
