/*
 * Walks the single-sensor function modes for a caller that needs one overall result. Each success
 * advances the shared index and requests the next mode, reading the sensor mode from the
 * controller at each step. After the last mode the listener gets 0. Any failure stops the walk and
 * is reported as -9999 whatever the camera's code was, and no shared flags are involved.
 */
package com.melsatra.insta360.basecamera.camera;

import com.melsatra.onecamera.MultiPhotoOptions;

import java.util.List;

public final class SingleSensorOptionsForwardCallback implements
        ICameraController.IGetCameraSingleSensorOptionsCallback {

    public final BaseCameraController controller;
    public final int[] indexHolder;
    public final int[] modes;
    public final List options;
    public final ICameraController.IFetchOptionsListener listener;

    public SingleSensorOptionsForwardCallback(BaseCameraController controller, int[] indexHolder,
                                              int[] modes, List options,
                                              ICameraController.IFetchOptionsListener listener) {
        this.controller = controller;
        this.indexHolder = indexHolder;
        this.modes = modes;
        this.options = options;
        this.listener = listener;
    }

    @Override
    public void onGetCameraSingleSensorOptionsResult(int errCode,
                                                     MultiPhotoOptions multiPhotoOptions) {
        if (errCode == 0) {
            int[] idx = indexHolder;
            // With three modes and the index at 0, successes request modes[1] and then modes[2].
            // The third moves the index to 3, so the listener gets 0.
            idx[0]++;
            if (idx[0] < modes.length) {
                // The sensor mode is read live for each request, so a change on the controller
                // mid-walk applies to the remaining modes.
                controller.syncSingleSensorOptions(
                        modes[idx[0]], controller.cameraSensorMode, options,
                        SingleSensorOptionsForwardCallback.this);
                return;
            }
            if (listener != null) {
                listener.onFetchOptionsResult(0);
            }
        } else if (listener != null) {
            listener.onFetchOptionsResult(-9999);
        }
    }
}
