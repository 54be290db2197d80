/*
 * Walks the timelapse modes one at a time for a grouped options fetch. Each success advances the
 * shared index and requests the next mode's timelapse options with this same callback. After the
 * last mode it sets stateDone and reports 0 only if the sensor, photo and single-sensor flags are
 * already set. A failure stops the walk, and only the first failure among callbacks sharing
 * errorReported reaches the listener.
 */
package com.melsatra.insta360.basecamera.camera;

import com.melsatra.onecamera.camerarequest.TimelapseOptionsInfo;

public final class TimelapseOptionsCallback implements ICameraController.IGetTimelapseOptionsCallback {
    
    @Override
    public void onGetTimelapseOptionsResult(int errCode, TimelapseOptionsInfo timelapseOptions) {
        if (errCode == 0) {
            // Sync next
            int[] idx = indexHolder;
            // The index must point at the mode just answered. With two modes starting at 0, the
            // first success requests modes[1], and the second moves the index to 2, which ends the
            // walk.
            idx[0]++;
            if (idx[0] < modes.length) {
                controller.syncTimelapseOptions(modes[idx[0]], this);
                return;
            }
            // Set only when every timelapse mode has succeeded. Whichever flagged step of the
            // group finishes last delivers the single 0.
            stateDone[0] = true;
            if (sensorDone[0] && photoDone[0] && singleSensorDone[0]
                    && listener != null) {
                listener.onFetchOptionsResult(0);
            }
        } else if (!errorReported[0]) {
            // Once errorReported is set, failures from the other callbacks in the group are
            // swallowed.
            errorReported[0] = true;
            if (listener != null) {
                listener.onFetchOptionsResult(errCode);
            }
        }
    }

    public final BaseCameraController controller;
    public final int[] indexHolder;
    public final int[] modes;
    public final boolean[] stateDone;
    public final boolean[] sensorDone;
    public final boolean[] photoDone;
    public final boolean[] singleSensorDone;
    public final ICameraController.IFetchOptionsListener listener;
    public final boolean[] errorReported;

    public TimelapseOptionsCallback(BaseCameraController controller, int[] indexHolder, int[] modes,
                                    boolean[] stateDone, boolean[] sensorDone, boolean[] photoDone,
                                    boolean[] singleSensorDone, ICameraController.IFetchOptionsListener listener,
                                    boolean[] errorReported) {
        this.controller = controller;
        this.indexHolder = indexHolder;
        this.modes = modes;
        this.stateDone = stateDone;
        this.sensorDone = sensorDone;
        this.photoDone = photoDone;
        this.singleSensorDone = singleSensorDone;
        this.listener = listener;
        this.errorReported = errorReported;
    }

}
