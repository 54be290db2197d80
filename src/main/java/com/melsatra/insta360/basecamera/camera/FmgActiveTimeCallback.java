/*
 * Handles the active-time reply during an FMG controller's option sync. On success it stores the
 * time and marks it synced, so that notifyIfAllSynced can finish the sync with the given callback.
 * On failure it moves the controller to ERROR.
 */
package com.melsatra.insta360.basecamera.camera;

public final class FmgActiveTimeCallback implements ICameraController.IFmgGetActiveTimeCallback {
    public final FmgCameraController camera;
    public final ICameraController.INormalCallback callback;

    public FmgActiveTimeCallback(FmgCameraController camera, ICameraController.INormalCallback callback) {
        this.camera = camera;
        this.callback = callback;
    }

    @Override
    public void onGetActiveTimeResult(int state, long activeTime) {
        // Replies that arrive after the sync has left SYNCING_OPTIONS, for example after another
        // step failed, are ignored and store nothing.
        if (camera.syncStatus != BaseCamera.CameraSyncStatus.SYNCING_OPTIONS) {
            return;
        }
        if (state == 0) {
            FmgCameraController.LOGGER.sd("FmgGetActiveTime: " + activeTime);

            camera.activeTime = activeTime;
            camera.activeTimeSynced = true;
            camera.notifyIfAllSynced(callback);
        } else {
            // A nonzero state is converted to a CameraErrorCode and is also included in the error
            // text.
            camera.updateSyncStatus(BaseCamera.CameraSyncStatus.ERROR, CameraErrorCode.Converter.fromResult(state), "fmg get active time failed: " + state);
        }
    }
}
