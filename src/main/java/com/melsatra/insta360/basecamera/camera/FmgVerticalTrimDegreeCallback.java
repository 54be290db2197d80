/*
 * Takes the vertical trim angle from an FMG option sync reply, stores it and sets
 * verticalTrimSynced, then calls notifyIfAllSynced with the given callback. When the reply reports
 * a nonzero state, the controller is set to ERROR and the angle is not stored.
 */
package com.melsatra.insta360.basecamera.camera;

public final class FmgVerticalTrimDegreeCallback implements ICameraController.IFmgGetVerticalTrimDegreeCallback {
    public final FmgCameraController camera;
    public final ICameraController.INormalCallback callback;

    public FmgVerticalTrimDegreeCallback(FmgCameraController camera, ICameraController.INormalCallback callback) {
        this.camera = camera;
        this.callback = callback;
    }

    @Override
    public void onGetVerticalTrimDegreeCallback(int state, float verticalTrimDegree) {
        // Only replies received while the controller is in SYNCING_OPTIONS count, so a reply that
        // arrives after an earlier failure cannot revive the sync.
        if (camera.syncStatus != BaseCamera.CameraSyncStatus.SYNCING_OPTIONS) {
            return;
        }
        if (state == 0) {
            FmgCameraController.LOGGER.sd("FmgGetVerticalTrimDegree: " + verticalTrimDegree);
            camera.verticalTrimDegree = verticalTrimDegree;
            camera.verticalTrimSynced = true;
            camera.notifyIfAllSynced(callback);
        } else {
            // The failing state is converted to a CameraErrorCode and appended to the message.
            camera.updateSyncStatus(BaseCamera.CameraSyncStatus.ERROR, CameraErrorCode.Converter.fromResult(state), "fmg get vertical trim failed: " + state);
        }
    }
}
