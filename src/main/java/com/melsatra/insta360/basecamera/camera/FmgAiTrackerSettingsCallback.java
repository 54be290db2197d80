package com.melsatra.insta360.basecamera.camera;

import com.melsatra.fmg.response.model.FmgAiTrackerSettingsParams;

public final class FmgAiTrackerSettingsCallback implements ICameraController.IFmgGetAiTrackerSettingsCallback {
    public final FmgCameraController camera;

    public FmgAiTrackerSettingsCallback(FmgCameraController camera) {
        this.camera = camera;
    }

    @Override
    public void onGetAiTrackerSettingsCallback(int state, FmgAiTrackerSettingsParams settingsParams) {
        // The result is stored whatever the current status, but it only finishes a sync that is
        // still in progress. The callback comes from camera.normalCallback, not the constructor.
        if (state == 0) {
            FmgCameraController.LOGGER.sd("FmgAiTrackerSettingsParams: " + settingsParams);
            camera.aiTrackerSettings = settingsParams;
            camera.aiTrackerSettingsSynced = true;
            if (camera.syncStatus == BaseCamera.CameraSyncStatus.SYNCING_OPTIONS) {
                camera.notifyIfAllSynced(camera.normalCallback);
            }
        } else {
            // A nonzero state fails the whole sync with ERROR.
            camera.updateSyncStatus(BaseCamera.CameraSyncStatus.ERROR, CameraErrorCode.Converter.fromResult(state), "fmg get ai tracker setting failed: " + state);
        }
    }
}
