/*
 * Answers capture and preview questions for the standard configuration, where SELFIE_RECORD takes
 * its own branch in the render, ratio, fit, file-type and resolution hooks. Most answers are
 * constants chosen by mode, preview flag or camera working state. The default resolution queries
 * the camera's single-sensor dimension type instead. The stab asset starts from
 * CaptureSupportConfig and may then take the half-window crop.
 */
package com.melsatra.sdkcamera.camera.config;

import com.melsatra.graphicpath.render.source.AssetInfo;
import com.melsatra.insta360.basecamera.camera.BaseCamera;
import com.melsatra.onecamera.camerarequest.WindowCropInfo;
import com.melsatra.sdkcamera.camera.model.AAARule;
import com.melsatra.sdkcamera.camera.model.CaptureMode;
import com.melsatra.sdkcamera.camera.model.RecordResolution;

import java.util.List;

public final class StandardCaptureConfig extends CaptureSupportConfig {
    public StandardCaptureConfig(BaseCamera camera) {
        super(camera);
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
    public final int getRenderModelType(CaptureMode captureMode, boolean isPreview) {
        // Example: SELFIE_RECORD returns 2 in any case, while SUPER_RECORD returns 20 when
        // isPreview is true and 4 when it is false.
        return captureMode == CaptureMode.SELFIE_RECORD ? 2 : isPreview ? 20 : 4;
    }

    @Override
    public final boolean isRotateScreenRatioEnabled(CaptureMode captureMode) {
        return captureMode != CaptureMode.SELFIE_RECORD;
    }

    @Override
    public final int getPreviewStitchType(CaptureMode captureMode, boolean cameraWorking) {
        return 2;
    }

    @Override
    public final int getPreviewStabType(CaptureMode captureMode, boolean cameraWorking) {
        // Decided only by cameraWorking, for any mode: -1 while working and 2 while idle.
        return cameraWorking ? -1 : 2;
    }

    @Override
    public final int getPreviewFitMode(CaptureMode captureMode, boolean cameraWorking) {
        // Working state plays no part; only membership in the three-mode list matters.
        return List.of(CaptureMode.SELFIE_RECORD, CaptureMode.CAPTURE_NORMAL, CaptureMode.SUPER_RECORD).contains(captureMode) ? 10 : 3;
    }

    @Override
    public final int getPreviewFileType(CaptureMode captureMode, boolean cameraWorking) {
        switch (captureMode) {
            case SELFIE_RECORD:
                return 5;
            case CAPTURE_NORMAL:
            case SUPER_RECORD:
                return 3;
            default:
                return 0;
        }
    }

    @Override
    public final RecordResolution getDefaultRecordResolution(CaptureMode captureMode) {
        // Only SELFIE_RECORD has a fixed default. For other modes, the camera's dimension type for
        // mode.nativeValue chooses CAPTURE_2720_1530_30FPS when it is 0 and
        // CAPTURE_1530_2720_30FPS for any other value.
        switch (captureMode) {
            case SELFIE_RECORD:
                return RecordResolution.CAPTURE_2880_1440_30FPS;
            default:
                return this.camera.getCameraSingleSensorDimensionType(captureMode.nativeValue) == 0 ? RecordResolution.CAPTURE_2720_1530_30FPS : RecordResolution.CAPTURE_1530_2720_30FPS;
        }
    }

    @Override
    public final AssetInfo getStabConvertAssetInfo(CaptureMode captureMode, boolean isRecording) {
        AssetInfo stabConvertAssetInfo = super.getStabConvertAssetInfo(captureMode, isRecording);
        // The base asset is returned as built when the camera is working or the mode is neither
        // BULLETTIME nor SELFIE_RECORD. Otherwise all six crop fields come from the half-window
        // crop, if the camera has one.
        if (List.of(CaptureMode.BULLETTIME, CaptureMode.SELFIE_RECORD).contains(captureMode) && !this.camera.isCameraWorking()) {
            WindowCropInfo halfWindowCropInfo = this.camera.getHalfWindowCropInfo();
            if (halfWindowCropInfo != null) {
                stabConvertAssetInfo.cropWindowSrcWidth = halfWindowCropInfo.getSrcWidth();
                stabConvertAssetInfo.cropWindowSrcHeight = halfWindowCropInfo.getSrcHeight();
                stabConvertAssetInfo.cropWindowDstWidth = halfWindowCropInfo.getDstWidth();
                stabConvertAssetInfo.cropWindowDstHeight = halfWindowCropInfo.getDstHeight();
                stabConvertAssetInfo.cropOffsetX = halfWindowCropInfo.getOffsetX();
                stabConvertAssetInfo.cropOffsetY = halfWindowCropInfo.getOffsetY();
            }
        }
        return stabConvertAssetInfo;
    }

    @Override
    public final int getAIStitchVersion() {
        return 1;
    }
}
