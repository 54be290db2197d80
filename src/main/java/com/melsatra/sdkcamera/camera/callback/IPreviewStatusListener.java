package com.melsatra.sdkcamera.camera.callback;

import com.melsatra.sdkcamera.camera.preview.ExposureData;
import com.melsatra.sdkcamera.camera.preview.GyroData;
import com.melsatra.sdkcamera.camera.preview.VideoData;

import java.util.List;

/**
 * Preview state and data.
 */
public interface IPreviewStatusListener {
    /**
     * Delivers preview output through three data callbacks (gyro batches, exposure data, video
     * data) and reports the preview's state through four state callbacks.
     */
    void onGyroData(List<GyroData> gyroList);

    void onExposureData(ExposureData exposureData);

    void onVideoData(VideoData videoData);

    void onIdle();

    void onOpening();

    void onOpened();

    void onError();
}
