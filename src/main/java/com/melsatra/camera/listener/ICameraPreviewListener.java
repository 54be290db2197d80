/*
 * Frames arrive as raw bytes with their size and presentation timestamp. onResolutionUpdate adds
 * rotation to the new size, and the raw-typed gyro list fixes no element type.
 */
package com.melsatra.camera.listener;

import com.melsatra.camera.stream.StreamGimbalData;

import java.util.List;

/**
 * Data of the preview stream: video frames, exposure, gyro and gimbal samples, size changes.
 */
public interface ICameraPreviewListener {
    void onVideoData(byte[] data, int width, int height, long pts);

    void onExposureData(double exposureTime, long iso);

    void onGyroData(List gyroItems);

    void onGimbalData(StreamGimbalData streamGimbalData);

    void onResolutionUpdate(int width, int height, int rotation);
}
