/*
 * Configures capture and preview for a streaming setup. Previews use fixed stream resolutions
 * unless the camera reports a current first stream. Conversion asset data is built here from the
 * camera's state rather than by CaptureSupportConfig. SELFIE_RECORD gets its own answers for
 * render, gyro, fit, file type, lens count and default resolution, and many other answers switch
 * on whether the camera is working. getStabConvertAssetInfo builds on getConvertAssetInfo, so
 * edits to that builder reach both.
 */
package com.melsatra.sdkcamera.camera.config;

import com.melsatra.graphicpath.render.source.AssetInfo;
import com.melsatra.insta360.basecamera.camera.BaseCamera;
import com.melsatra.insta360.basecamera.camera.setting.StreamResolution;
import com.melsatra.onecamera.camerarequest.WindowCropInfo;
import com.melsatra.sdkcamera.camera.model.AAARule;
import com.melsatra.sdkcamera.camera.model.CaptureMode;
import com.melsatra.sdkcamera.camera.model.RecordResolution;
import com.melsatra.sdkcamera.camera.preview.PreviewParams;

public final class StreamingCaptureConfig extends CaptureSupportConfig {
    public StreamingCaptureConfig(BaseCamera camera) {
        super(camera);
    }

    @Override
    public final int getRenderModelType(CaptureMode captureMode, boolean isPreview) {
        return captureMode == CaptureMode.SELFIE_RECORD ? 2 : isPreview ? 20 : 4;
    }

    @Override
    public final AAARule.Type getAAARuleType() {
        return AAARule.Type.NEW_FROM_X3;
    }

    @Override
    public final boolean supportNewCaptureControlFlow() {
        return true;
    }

    @Override
    public final boolean supportGetParamsFromJson() {
        return true;
    }

    @Override
    public final AssetInfo getConvertAssetInfo(CaptureMode captureMode, boolean isRecording) {
        // A fresh AssetInfo is built on every call. It is always flagged as video in ins format,
        // and isRecording is not read.
        AssetInfo assetInfo = new AssetInfo();
        assetInfo.isVideo = true;
        assetInfo.isInsFormat = true;
        assetInfo.captureCameraName = this.camera.getCameraType();
        assetInfo.offset = this.camera.getMediaOffset();
        assetInfo.isSelfie = this.camera.isSelfie();
        assetInfo.isX3Selfie = captureMode == CaptureMode.SELFIE_RECORD;
        // The camera's full-window crop fills the crop fields when present. Without one, the
        // fields keep AssetInfo's own defaults.
        WindowCropInfo windowCropInfo = this.camera.getWindowCropInfo();
        if (windowCropInfo != null) {
            assetInfo.cropWindowSrcWidth = windowCropInfo.getSrcWidth();
            assetInfo.cropWindowSrcHeight = windowCropInfo.getSrcHeight();
            assetInfo.cropWindowDstWidth = windowCropInfo.getDstWidth();
            assetInfo.cropWindowDstHeight = windowCropInfo.getDstHeight();
            assetInfo.cropOffsetX = windowCropInfo.getOffsetX();
            assetInfo.cropOffsetY = windowCropInfo.getOffsetY();
        }
        // SELFIE_RECORD is described as two lenses and every other mode as one.
        assetInfo.cameraLensCount = captureMode == CaptureMode.SELFIE_RECORD ? 2 : 1;
        assetInfo.cameraLensType = this.camera.getLensType();
        return assetInfo;
    }

    @Override
    public final boolean isRotateScreenRatioEnabled(CaptureMode captureMode) {
        return captureMode != CaptureMode.SELFIE_RECORD;
    }

    @Override
    public final boolean isGestureEnable(CaptureMode captureMode) {
        return false;
    }

    @Override
    public final boolean isFishEyeEdgePaddingOn() {
        return false;
    }

    @Override
    public final PreviewParams getPreviewParams(CaptureMode captureMode, boolean emptyCaptureMode, boolean forTimelapsePreviewRestart, boolean forcePreviewFrameA) {
        // The default pair is STREAM_1152_1152_30FPS first and STREAM_368_368_30FPS second, with 0
        // as the third argument. None of the three boolean flags is read.
        PreviewParams previewParams = new PreviewParams(StreamResolution.STREAM_1152_1152_30FPS, StreamResolution.STREAM_368_368_30FPS, 0);
        StreamResolution curFirstStreamResolution = this.camera.getCurFirstStreamResolution();
        if (curFirstStreamResolution != null) {
            // A first stream reported by the camera replaces only the first stream. The second
            // stream and the 0 are kept from the default.
            return new PreviewParams(curFirstStreamResolution, previewParams.secondStream, 0);
        }
        return previewParams;
    }

    @Override
    public final boolean useFullscreenPlayerScreenRatio(CaptureMode captureMode) {
        return false;
    }

    @Override
    public final int getPreviewStitchType(CaptureMode captureMode, boolean cameraWorking) {
        return 2;
    }

    @Override
    public final int getPreviewStabType(CaptureMode captureMode, boolean cameraWorking) {
        return 2;
    }

    @Override
    public final int getPreviewGyroType(CaptureMode captureMode, boolean cameraWorking) {
        // SELFIE_RECORD uses 145 in both states. Other modes switch to 147 while the camera is
        // working; for example, CAPTURE_NORMAL while working gives 147.
        if (captureMode == CaptureMode.SELFIE_RECORD) {
            return 145;
        }
        return cameraWorking ? 147 : 145;
    }

    @Override
    public final int getPreviewFitMode(CaptureMode captureMode, boolean cameraWorking) {
        // Three-way choice: 0 for SELFIE_RECORD, otherwise 2 while working and 1 while idle.
        return captureMode == CaptureMode.SELFIE_RECORD ? 0 : cameraWorking ? 2 : 1;
    }

    @Override
    public final int getPreviewFileType(CaptureMode captureMode, boolean cameraWorking) {
        if (captureMode == CaptureMode.SELFIE_RECORD) {
            return 5;
        }
        return cameraWorking ? 0 : 3;
    }

    @Override
    public final LiveParams.LiveParamsSize getLiveParams(CaptureMode captureMode, int bitratePerSecond, int gopSize) {
        // A resolved resolution wins, and on null the default below is used. For example,
        // SELFIE_RECORD with nothing resolved uses the width and height of
        // CAPTURE_2880_1440_30FPS, with bitrate and GOP passed through.
        RecordResolution recordResolution = new CaptureResolvers.RecordResolutionResolver(this.camera).resolve(captureMode);
        if (recordResolution == null) {
            recordResolution = getDefaultRecordResolution(captureMode);
        }
        return new LiveParams.LiveParamsSize(recordResolution.width, recordResolution.height, bitratePerSecond, gopSize);
    }

    @Override
    public final RecordResolution getDefaultRecordResolution(CaptureMode captureMode) {
        switch (captureMode) {
            case SELFIE_RECORD:
                return RecordResolution.CAPTURE_2880_1440_30FPS;
            default:
                // The camera's single-sensor dimension type for mode.nativeValue chooses the
                // result: 0 gives CAPTURE_2720_1530_30FPS, and anything else gives
                // CAPTURE_1530_2720_30FPS.
                return this.camera.getCameraSingleSensorDimensionType(captureMode.nativeValue) == 0 ? RecordResolution.CAPTURE_2720_1530_30FPS : RecordResolution.CAPTURE_1530_2720_30FPS;
        }
    }

    @Override
    public final AssetInfo getStabConvertAssetInfo(CaptureMode captureMode, boolean isRecording) {
        // Starts from this class's own builder rather than the base stab asset, so the full-window
        // crop is already set before any override.
        AssetInfo convertAssetInfo = getConvertAssetInfo(captureMode, isRecording);
        // Only SELFIE_RECORD on an idle camera swaps in the half-window crop, and BULLETTIME is
        // not part of this check. A missing half-window crop keeps the full-window values.
        if (captureMode == CaptureMode.SELFIE_RECORD && !this.camera.isCameraWorking()) {
            WindowCropInfo halfWindowCropInfo = this.camera.getHalfWindowCropInfo();
            if (halfWindowCropInfo != null) {
                convertAssetInfo.cropWindowSrcWidth = halfWindowCropInfo.getSrcWidth();
                convertAssetInfo.cropWindowSrcHeight = halfWindowCropInfo.getSrcHeight();
                convertAssetInfo.cropWindowDstWidth = halfWindowCropInfo.getDstWidth();
                convertAssetInfo.cropWindowDstHeight = halfWindowCropInfo.getDstHeight();
                convertAssetInfo.cropOffsetX = halfWindowCropInfo.getOffsetX();
                convertAssetInfo.cropOffsetY = halfWindowCropInfo.getOffsetY();
            }
        }
        return convertAssetInfo;
    }
}
