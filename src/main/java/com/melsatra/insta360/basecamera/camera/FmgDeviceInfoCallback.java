/*
 * Handles the device-info reply of an FMG option sync. On success it stores the info and sets
 * deviceInfoSynced so that notifyIfAllSynced can complete the sync with the given callback. On
 * failure it puts the controller into ERROR.
 */
package com.melsatra.insta360.basecamera.camera;

public final class FmgDeviceInfoCallback implements ICameraController.IFmgGetDeviceInfoCallback {
    public final FmgCameraController cameraRef;
    public final ICameraController.INormalCallback callback;

    public FmgDeviceInfoCallback(FmgCameraController cameraRef, ICameraController.INormalCallback callback) {
        this.cameraRef = cameraRef;
        this.callback = callback;
    }

    @Override
    public void onGetDeviceInfoResult(int state, CameraInfoHolder.CameraInfo info) {
        // A reply that arrives once the controller is no longer syncing options is ignored.
        if (cameraRef.syncStatus != BaseCamera.CameraSyncStatus.SYNCING_OPTIONS) {
            return;
        }
        if (state == 0) {
            // On success info must be non-null, because toString is called on it directly.
            FmgCameraController.LOGGER.sd("FmgGetDeviceInfo: " + info.toString());

            cameraRef.cameraInfoHolder = info;
            cameraRef.deviceInfoSynced = true;
            cameraRef.notifyIfAllSynced(callback);
        } else {
            // The nonzero state becomes the error code and is also written into the message.
            cameraRef.updateSyncStatus(BaseCamera.CameraSyncStatus.ERROR, CameraErrorCode.Converter.fromResult(state), "fmg syncs option failed: " + state);
        }
    }
}
