/*
 * Handles one reply within a group of options fetches that share one-element boolean arrays. A
 * success sets stateDone and reports 0 only if the sensor, photo and timelapse flags are already
 * set, so whichever fetch of the group finishes last delivers the single success.
 */
package com.melsatra.insta360.basecamera.camera;

import com.melsatra.onecamera.Options;

public final class OptionsCallback implements ICameraController.IGetOptionsCallback {

    public final boolean[] stateDone;
    public final boolean[] sensorDone;
    public final boolean[] photoDone;
    public final boolean[] timelapseDone;
    public final ICameraController.IFetchOptionsListener listener;
    public final boolean[] errorReported;

    public OptionsCallback(boolean[] stateDone, boolean[] sensorDone, boolean[] photoDone,
                           boolean[] timelapseDone, ICameraController.IFetchOptionsListener listener,
                           boolean[] errorReported) {
        this.stateDone = stateDone;
        this.sensorDone = sensorDone;
        this.photoDone = photoDone;
        this.timelapseDone = timelapseDone;
        this.listener = listener;
        this.errorReported = errorReported;
    }

    @Override
    public void onGetOptionsResult(int errCode, Options options) {
        if (errCode == 0) {
            stateDone[0] = true;
            // A failed fetch never sets its own flag, so once any member fails, this check can
            // never pass and the group never reports 0.
            if (sensorDone[0] && photoDone[0] && timelapseDone[0]
                    && listener != null) {
                listener.onFetchOptionsResult(0);
            }
        } else {
            // errorReported is shared, so only the first failure in the group reaches the
            // listener; later failures are dropped.
            if (!errorReported[0]) {
                errorReported[0] = true;
                if (listener != null) {
                    listener.onFetchOptionsResult(errCode);
                }
            }
        }
    }

}
