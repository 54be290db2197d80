/*
 * Handles one options reply for a group of fetches that coordinate through shared one-element
 * boolean arrays. A success marks stateDone, and the listener gets 0 only if the sensor, photo and
 * timelapse flags were set first, so the last fetch to succeed reports for the group.
 */
package com.melsatra.insta360.basecamera.camera;

import com.melsatra.onecamera.Options;

public final class OptionsFlagCallback implements ICameraController.IGetOptionsCallback {

    public final boolean[] stateDone;
    public final boolean[] sensorDone;
    public final boolean[] photoDone;
    public final boolean[] timelapseDone;
    public final ICameraController.IFetchOptionsListener listener;
    public final boolean[] errorReported;

    public OptionsFlagCallback(boolean[] stateDone, boolean[] sensorDone, boolean[] photoDone,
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
            // Every flag must be true here, so a member that failed earlier, leaving its flag
            // false, keeps the group from ever reporting 0.
            if (sensorDone[0] && photoDone[0] && timelapseDone[0]
                    && listener != null) {
                listener.onFetchOptionsResult(0);
            }
        } else {
            // The first error among callbacks sharing errorReported is forwarded; any later ones
            // are swallowed.
            if (!errorReported[0]) {
                errorReported[0] = true;
                if (listener != null) {
                    listener.onFetchOptionsResult(errCode);
                }
            }
        }
    }

}
