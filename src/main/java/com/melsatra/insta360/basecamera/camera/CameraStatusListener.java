/*
 * Implemented per camera; BaseCameraController passes its error code as progress, which is 0 for
 * every status except ERROR.
 */
package com.melsatra.insta360.basecamera.camera;

/**
 * Receives a camera's connection status and set-up progress.
 */
public interface CameraStatusListener {
    void notifyCameraStatusChanged(BaseCamera.CameraStatus oldStatus, BaseCamera.CameraStatus newStatus,
                                   int newBatteryLevel, String newBatteryStatus);

    void notifySyncStatusChanged(BaseCamera.CameraSyncStatus status, int progress);
}
