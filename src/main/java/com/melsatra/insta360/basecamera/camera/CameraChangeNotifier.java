/*
 * Turns one camera's status and sync events into updates for its CameraManager. On a status change
 * it adds the camera to the manager's list of cameras or removes it, depending on whether the
 * camera is idle. Both kinds of event are then passed to the manager's callback when one is set.
 */
package com.melsatra.insta360.basecamera.camera;

import java.util.ArrayList;

public final class CameraChangeNotifier implements CameraStatusListener {
    public final CameraManager manager;
    public final BaseCamera camera;

    public CameraChangeNotifier(CameraManager manager, BaseCamera camera) {
        this.manager = manager;
        this.camera = camera;
    }

    @Override
    public void notifyCameraStatusChanged(BaseCamera.CameraStatus oldStatus, BaseCamera.CameraStatus newStatus, int newBatteryLevel, String newBatteryStatus) {
        // Edits a copy and then replaces manager.cameras with it, so the list a caller may already
        // be iterating is never modified here.
        ArrayList<BaseCamera> oldCameras = new ArrayList<>(manager.cameras);
        // 设备不可用，从快速索引列表中移除
        if (camera.isIdle()) {
            oldCameras.remove(camera);
        } else {
            // The contains check stops the camera from being listed twice when several non-idle
            // updates arrive.
            if (!oldCameras.contains(camera)) {
                oldCameras.add(camera);
            }
        }

        CameraManager manager = this.manager;
        manager.cameras = oldCameras;
        if (manager.callback != null) {
            manager.callback.onCameraStatusChanged(camera, oldStatus, newStatus, newBatteryLevel, newBatteryStatus);
        }
    }

    @Override
    public void notifySyncStatusChanged(BaseCamera.CameraSyncStatus status, int progress) {
        // Sync progress goes only to the callback and leaves the cameras list as it is.
        if (manager.callback != null) {
            manager.callback.onCameraSyncStatusChanged(camera, status, progress);
        }
    }
}
