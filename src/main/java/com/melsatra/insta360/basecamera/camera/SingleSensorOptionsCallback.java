/*
 * Walks sensorModes one mode per callback. Each success advances the shared index and re-issues
 * syncSingleSensorOptions for the next mode with this same object as the callback, so modes sync
 * strictly in sequence. After the last mode it marks its own fetch done and reports 0 only if the
 * three other done flags are already set, so whichever fetch finishes last reports success. A
 * failure stops the chain and reports its code once, guarded by the shared errorReported flag.
 */
package com.melsatra.insta360.basecamera.camera;

import com.melsatra.onecamera.MultiPhotoOptions;

import java.util.List;

/**
 * Syncs the single sensor options for each sensor mode in turn, then reports the overall fetch result.
 */
public final class SingleSensorOptionsCallback implements ICameraController.IGetCameraSingleSensorOptionsCallback {

    public final SensorModeOptionsCallback sensorModeCallback;
    /**
     * A one-element array so the position survives across callbacks. With sensorModes {6, 7, 22}
     * and the index at 0, a success syncs 7, the next syncs 22, and the third finds the index at 3
     * and finishes.
     */
    public final int[] sensorIndex;
    public final int[] sensorModes;
    public final int photoMode;
    public final List options;

    public SingleSensorOptionsCallback(SensorModeOptionsCallback callback, int[] sensorIndex, int[] sensorModes, int photoMode, List options) {
        this.sensorModeCallback = callback;
        this.sensorIndex = sensorIndex;
        this.sensorModes = sensorModes;
        this.photoMode = photoMode;
        this.options = options;
    }

    @Override
    public final void onGetCameraSingleSensorOptionsResult(int resultCode, MultiPhotoOptions photoOptions) {
        if (resultCode == 0) {
            sensorIndex[0]++;
            if (sensorIndex[0] < sensorModes.length) {
                sensorModeCallback.controller.syncSingleSensorOptions(sensorModes[sensorIndex[0]], photoMode, options, this);
                return;
            }
            sensorModeCallback.sensorModeDone[0] = true;
            if (sensorModeCallback.optionsDone[0] && sensorModeCallback.photoOptionsDone[0] && sensorModeCallback.timelapseOptionsDone[0] && sensorModeCallback.listener != null) {
                sensorModeCallback.listener.onFetchOptionsResult(0);
            }
        } else if (!sensorModeCallback.errorReported[0]) {
            sensorModeCallback.errorReported[0] = true;
            if (sensorModeCallback.listener != null) {
                sensorModeCallback.listener.onFetchOptionsResult(resultCode);
            }
        }
    }
}
