/*
 * Declares the controller contract and the callback types its requests and notifications report
 * through. Each request callback carries a result code first and then what was read, so a caller
 * can tell an empty result from a failed one.
 */
package com.melsatra.insta360.basecamera.camera;

import com.melsatra.onecamera.MultiPhotoOptions;
import com.melsatra.onecamera.Options;
import com.melsatra.onecamera.PhotoOptions;
import com.melsatra.onecamera.camerarequest.TimelapseOptionsInfo;
import com.melsatra.onecamera.cameranotification.NotifyCameraSubMode;

import java.util.List;

/**
 * A controller that talks to one camera, and the callbacks of its requests and notifications.
 * Result codes are 0 for success and a camera error code otherwise.
 */
public interface ICameraController {

    /**
     * Called by syncAllOptions with one code covering all its option groups.
     */
    interface IFetchOptionsListener {
        void onFetchOptionsResult(int errCode);
    }

    interface IGetOptionsCallback {
        void onGetOptionsResult(int errCode, Options options);
    }

    interface IGetPhotoOptionsCallback {
        void onGetPhotoOptionsResult(int errCode, PhotoOptions photoOptions);
    }

    interface IGetTimelapseOptionsCallback {
        /**
         * From syncTimelapseOptions the info is null whenever errCode is not OK.
         */
        void onGetTimelapseOptionsResult(int errCode, TimelapseOptionsInfo timelapseOptions);
    }

    interface IGetCameraSensorModeCallback {
        /**
         * From syncSensorMode the mode is -1 when the camera reports no usable value, and the
         * previous value when the request fails.
         */
        void onGetCameraSensorModeResult(int errCode, int cameraSensorMode);
    }

    interface IGetCameraSingleSensorOptionsCallback {
        void onGetCameraSingleSensorOptionsResult(int errCode, MultiPhotoOptions multiPhotoOptions);
    }

    interface ISetOptionsCallback {
        /**
         * Carries only a code: when it is OK the value sent is already in the camera's maps.
         */
        void onSetOptionsResult(int errCode);
    }

    interface INormalCallback {
        void onCallback();
    }

    interface ICalibrateGyroCallback {
        void onCalibrateGyroProgressChanged(int progress);

        void onCalibrateGyroResult(int errCode);
    }

    /**
     * Capture progress. On IDLE after a capture, filePaths holds the files the camera wrote
     * (paths on the camera) and errCode is non-zero when the capture failed.
     */
    interface ICaptureStatusChangedListener {
        /**
         * The controller fills errCode and realDurationMs from primitives, so they are not null;
         * captureType is null if no capture was started on that controller.
         */
        void onCaptureStatusChanged(BaseCamera.CaptureType captureType, BaseCamera.CaptureStatus captureStatus,
                                    String[] filePaths, Integer errCode, Long realDurationMs);

        void onCaptureCountChanged(int count);

        void onCaptureTimeChanged(long captureTimeMs);

        void onCaptureSubStatusChanged(BaseCamera.CaptureSubStatus captureSubStatus, Integer subFileCount);

        void onCameraSubModeChanged(NotifyCameraSubMode prevSubMode, NotifyCameraSubMode currentSubMode);

        void onCaptureKeyTimePointDetailChanged(String keyTimePointDetail);
    }

    interface IPreviewStatusChangedListener {
        void onGyroData(List gyroItems);

        void onExposureData(double exposureTime, long iso);

        void onVideoData(byte[] data, int width, int height, long pts);

        void onPreviewStatusChanged(BaseCamera.PreviewStatus previewStatus, int errCode);

        /**
         * The preview size changed. Ignored unless a listener needs it.
         */
        default void onResolutionUpdate(int width, int height, int rotation) {
        }
    }
}
