/*
 * Records the UUID from an FMG option sync reply and sets uuidSynced, then calls notifyIfAllSynced
 * with the given callback so the sync can finish once all parts are in. A nonzero state puts the
 * controller into ERROR.
 */
package com.melsatra.insta360.basecamera.camera;

public final class FmgUuidCallback implements ICameraController.IFmgGetUUIDCallback {
    public final FmgCameraController camera;
    public final ICameraController.INormalCallback callback;

    public FmgUuidCallback(FmgCameraController camera, ICameraController.INormalCallback callback) {
        this.camera = camera;
        this.callback = callback;
    }

    @Override
    public void onGetUUIDResult(int state, String uuid) {
        // The UUID is accepted only while the controller is in SYNCING_OPTIONS; any other status
        // discards it.
        if (camera.syncStatus != BaseCamera.CameraSyncStatus.SYNCING_OPTIONS) {
            return;
        }
        if (state == 0) {
            FmgCameraController.LOGGER.sd("FmgGetUUID: " + uuid);

            camera.uuid = uuid;
            camera.uuidSynced = true;
            camera.notifyIfAllSynced(callback);
        } else {
            // The state value is turned into an error code and is shown in the message.
            camera.updateSyncStatus(BaseCamera.CameraSyncStatus.ERROR, CameraErrorCode.Converter.fromResult(state), "fmg get uuid failed: " + state);
        }
    }
}
