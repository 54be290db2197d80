/*
 * Forwards preview stream events from the camera to the controller's preview listener, but only
 * while the controller's preview status is OPENED; events at any other time are dropped.
 * Resolution updates are also stored on the controller. Gimbal samples skip the status check, so
 * they are buffered in the controller's queue even while preview is closed, and the queue is
 * trimmed to stay bounded.
 */
package com.melsatra.insta360.basecamera.camera;

import com.melsatra.camera.listener.ICameraPreviewListener;
import com.melsatra.camera.stream.StreamGimbalData;
import com.melsatra.insta360.basecamera.camera.setting.VideoResolution;

import java.util.List;

public final class PreviewListener implements ICameraPreviewListener {

    public final BaseCameraController controller;

    public PreviewListener(BaseCameraController controller) {
        this.controller = controller;
    }

    @Override
    public void onVideoData(byte[] data, int width, int height, long pts) {
        // Frames arriving before preview opens or after it closes are discarded, not queued.
        if (controller.previewStatus != BaseCamera.PreviewStatus.OPENED) {
            return;
        }
        if (controller.previewStatusChangedListener != null) {
            controller.previewStatusChangedListener.onVideoData(data, width, height, pts);
        }
    }

    @Override
    public void onExposureData(double exposureTime, long iso) {
        if (controller.previewStatus != BaseCamera.PreviewStatus.OPENED) {
            return;
        }
        if (controller.previewStatusChangedListener != null) {
            controller.previewStatusChangedListener.onExposureData(exposureTime, iso);
        }
    }

    @Override
    public void onGyroData(List gyroItems) {
        if (controller.previewStatus != BaseCamera.PreviewStatus.OPENED) {
            return;
        }
        if (controller.previewStatusChangedListener != null) {
            controller.previewStatusChangedListener.onGyroData(gyroItems);
        }
    }

    @Override
    public void onGimbalData(StreamGimbalData streamGimbalData) {
        // Keep only the most recent gimbal samples
        if (controller.gimbalDataQueue.size() > 1000 / 1000 * 90) {
            // 1000 / 1000 * 90 is 90, so once more than 90 samples are held, the oldest is removed
            // before adding. A queue at 91 drops to 90 and returns to 91, so it levels off at 91
            // entries.
            controller.gimbalDataQueue.poll();
        }
        controller.gimbalDataQueue.offer(streamGimbalData);
    }

    @Override
    public void onResolutionUpdate(int width, int height, int rotation) {
        if (controller.previewStatus != BaseCamera.PreviewStatus.OPENED) {
            return;
        }
        // VideoResolution takes rotation first, unlike this callback's order. For example, width
        // 1920, height 1080 and rotation 90 become new VideoResolution(90, 1920, 1080). The value
        // is stored only while OPENED.
        controller.previewResolution = new VideoResolution(rotation, width, height);
        if (controller.previewStatusChangedListener != null) {
            controller.previewStatusChangedListener.onResolutionUpdate(width, height, rotation);
        }
    }
}
