/*
 * Stores the settings returned during an FMG option sync and sets settingsSynced, then lets
 * notifyIfAllSynced decide whether every part is done and the given callback can be completed. A
 * failed reply moves the controller to ERROR instead.
 */
package com.melsatra.insta360.basecamera.camera;

import com.melsatra.fmg.response.model.FmgSettingsParams;

public final class FmgSettingsCallback implements ICameraController.IFmgGetSettingsCallback {
    public final FmgCameraController camera;
    public final ICameraController.INormalCallback callback;

    public FmgSettingsCallback(FmgCameraController camera, ICameraController.INormalCallback callback) {
        this.camera = camera;
        this.callback = callback;
    }

    @Override
    public void onGetSettingsCallback(int state, FmgSettingsParams settingsParams) {
        // Late replies, after the sync has ended or failed, leave the stored settings untouched.
        if (camera.syncStatus != BaseCamera.CameraSyncStatus.SYNCING_OPTIONS) {
            return;
        }
        if (state == 0) {
            // String concatenation prints a null settingsParams as "null" rather than throwing.
            FmgCameraController.LOGGER.sd("FmgGetSettingsParams: " + settingsParams);

            camera.settings = settingsParams;
            camera.settingsSynced = true;
            camera.notifyIfAllSynced(callback);
        } else {
            // Failure state values are mapped through CameraErrorCode.Converter.
            camera.updateSyncStatus(BaseCamera.CameraSyncStatus.ERROR, CameraErrorCode.Converter.fromResult(state), "fmg get setting failed: " + state);
        }
    }
}
