/*
 * Gives the capture and preview choices for a configuration in which SELFIE_RECORD is handled
 * apart from every other mode. Most hooks branch on that mode, on a preview flag or on whether the
 * camera is working, and return constants. The default resolution asks the camera for a per-mode
 * sensor dimension type. When the camera is idle, the stab asset copies the camera's half-window
 * crop over the base class's result.
 */
package com.melsatra.sdkcamera.camera.config;

import com.melsatra.graphicpath.render.source.AssetInfo;
import com.melsatra.insta360.basecamera.camera.BaseCamera;
import com.melsatra.onecamera.camerarequest.WindowCropInfo;
import com.melsatra.sdkcamera.camera.model.AAARule;
import com.melsatra.sdkcamera.camera.model.CaptureMode;
import com.melsatra.sdkcamera.camera.model.RecordResolution;

import java.util.List;

public final class SelfieCaptureConfig extends CaptureSupportConfig {
    public SelfieCaptureConfig(BaseCamera camera) {
        super(camera);
    }

    @Override
    public final int getRenderModelType(CaptureMode captureMode, boolean isPreview) {
        // SELFIE_RECORD always gets 2. Other modes get 20 for preview and 4 otherwise; for
        // example, CAPTURE_NORMAL with isPreview false gives 4.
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
    public final boolean isRotateScreenRatioEnabled(CaptureMode captureMode) {
        return captureMode != CaptureMode.SELFIE_RECORD;
    }

    @Override
    public final int getPreviewStitchType(CaptureMode captureMode, boolean cameraWorking) {
        return 2;
    }

    @Override
    public final int getPreviewStabType(CaptureMode captureMode, boolean cameraWorking) {
        // The mode is ignored: the result is -1 while the camera is working and 2 while it is
        // idle.
        return cameraWorking ? -1 : 2;
    }

    @Override
    public final int getPreviewFitMode(CaptureMode captureMode, boolean cameraWorking) {
        return List.of(CaptureMode.SELFIE_RECORD, CaptureMode.CAPTURE_NORMAL, CaptureMode.SUPER_RECORD).contains(captureMode) ? 10 : 3;
    }

    @Override
    public final int getPreviewFileType(CaptureMode captureMode, boolean cameraWorking) {
        // Any mode not listed, such as BULLETTIME, gets 0.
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
        switch (captureMode) {
            case SELFIE_RECORD:
                return RecordResolution.CAPTURE_2880_1440_30FPS;
            default:
                // The mode's nativeValue selects the sensor dimension type. A type of 0 selects
                // CAPTURE_2720_1530_30FPS, and any other value selects CAPTURE_1530_2720_30FPS.
                return this.camera.getCameraSingleSensorDimensionType(captureMode.nativeValue) == 0 ? RecordResolution.CAPTURE_2720_1530_30FPS : RecordResolution.CAPTURE_1530_2720_30FPS;
        }
    }

    @Override
    public final AssetInfo getStabConvertAssetInfo(CaptureMode captureMode, boolean isRecording) {
        AssetInfo stabConvertAssetInfo = super.getStabConvertAssetInfo(captureMode, isRecording);
        // BULLETTIME is also in this check, so it too gets the half-window crop when the camera is
        // idle. A null crop or a working camera leaves the base result untouched.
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
