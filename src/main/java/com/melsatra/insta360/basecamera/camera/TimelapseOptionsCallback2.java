/*
 * Fetches timelapse options for each time-interval type in turn, reusing itself as the callback
 * for every syncTimelapseOptions request. Once the last interval has been synced it sets the
 * interval group's finish flag, and success is reported only if the mode, size and quality groups
 * are also finished. The one-element arrays hold the position, the finish flags and a single
 * failure flag shared with the other groups' callbacks.
 */
package com.melsatra.insta360.basecamera.camera;

import com.melsatra.onecamera.camerarequest.TimelapseOptionsInfo;

public final class TimelapseOptionsCallback2 implements ICameraController.IGetTimelapseOptionsCallback {
    public final ICameraController.IFetchOptionsListener listener;
    public final boolean[] modeFinish;
    public final boolean[] sizeFinish;
    public final boolean[] qualityFinish;
    public final boolean[] timeIntervalFinish;
    public final int[] allTimeIntervalTypes;
    public final BaseCameraController controller;
    public final int[] index;
    public final boolean[] result;

    public TimelapseOptionsCallback2(BaseCameraController controller, int[] index, int[] allTimeIntervalTypes, boolean[] timeIntervalFinish, boolean[] modeFinish, boolean[] sizeFinish, boolean[] qualityFinish, ICameraController.IFetchOptionsListener listener, boolean[] result) {
        this.controller = controller;
        this.index = index;
        this.allTimeIntervalTypes = allTimeIntervalTypes;
        this.timeIntervalFinish = timeIntervalFinish;
        this.modeFinish = modeFinish;
        this.sizeFinish = sizeFinish;
        this.qualityFinish = qualityFinish;
        this.listener = listener;
        this.result = result;
    }

    @Override
    public void onGetTimelapseOptionsResult(int state, TimelapseOptionsInfo timelapseOptionsInfo) {
        if (state == 0) {
            // Sync the next interval type; success is reported once every option group is done
            if (++index[0] < allTimeIntervalTypes.length) {
                // With index starting at 0 and two interval types, the first reply moves it to 1
                // and requests the second type. The next reply moves it to 2 and falls through to
                // the finish step.
                controller.syncTimelapseOptions(allTimeIntervalTypes[index[0]], this);
                return;
            }

            timeIntervalFinish[0] = true;
            // When another group is still unfinished, nothing is reported from here.
            if (modeFinish[0] && sizeFinish[0] && qualityFinish[0] && listener != null) {
                listener.onFetchOptionsResult(0);
            }
        } else {
            // Only the first failed reply across all groups notifies the listener, because the
            // shared flag is set before the call. The interval loop stops at that failure.
            if (!result[0]) {
                result[0] = true;
                if (listener != null) {
                    listener.onFetchOptionsResult(state);
                }
            }
        }
    }
}
