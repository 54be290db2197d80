/*
 * Supplies the capture and preview choices for a configuration built around BULLETTIME by
 * overriding CaptureSupportConfig hooks with constants or small mode checks. Only the live sizing
 * and the stabilised-preview asset consult the shared camera. Live parameters come from the
 * resolver, with a per-mode default as fallback. The stab asset starts from the base class and may
 * take the camera's half-window crop.
 */
package com.melsatra.sdkcamera.camera.config;

import com.melsatra.graphicpath.render.source.AssetInfo;
import com.melsatra.insta360.basecamera.camera.BaseCamera;
import com.melsatra.onecamera.camerarequest.WindowCropInfo;
import com.melsatra.sdkcamera.camera.model.AAARule;
import com.melsatra.sdkcamera.camera.model.CaptureMode;
import com.melsatra.sdkcamera.camera.model.RecordResolution;

import java.util.List;

public final class BulletTimeCaptureConfig extends CaptureSupportConfig {
    public BulletTimeCaptureConfig(BaseCamera camera) {
        super(camera);
    }

    @Override
    public final AAARule.Type getAAARuleType() {
        return AAARule.Type.NEW_FROM_X3;
    }

    @Override
    public final boolean isFishEyeEdgePaddingOn() {
        return false;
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
    public final boolean supportDynamicAlpha() {
        return true;
    }

    @Override
    public final boolean supportBlendUsingFisheyeMask() {
        return true;
    }

    @Override
    public final int getRenderModelType(CaptureMode captureMode, boolean isPreview) {
        return 2;
    }

    @Override
    public final int getPreviewStitchType(CaptureMode captureMode, boolean cameraWorking) {
        return 2;
    }

    @Override
    public final int getPreviewStabType(CaptureMode captureMode, boolean cameraWorking) {
        // Only BULLETTIME gets stab type 2. Every other mode gets 0, whether or not the camera is
        // working.
        return captureMode == CaptureMode.BULLETTIME ? 2 : 0;
    }

    @Override
    public final int getPreviewFitMode(CaptureMode captureMode, boolean cameraWorking) {
        return 10;
    }

    @Override
    public final int getPreviewFileType(CaptureMode captureMode, boolean cameraWorking) {
        // BULLETTIME maps to file type 5 and all other modes map to 2. cameraWorking is not read.
        return captureMode == CaptureMode.BULLETTIME ? 5 : 2;
    }

    @Override
    public final RecordResolution getDefaultRecordResolution(CaptureMode captureMode) {
        // Used when nothing is resolved. BULLETTIME and LIVE have their own entries, and any other
        // mode falls back to CAPTURE_5760_2880_30FPS.
        switch (captureMode) {
            case BULLETTIME:
                return RecordResolution.CAPTURE_3840_960_120FPS;
            case LIVE:
                return RecordResolution.CAPTURE_1280P_30FPS_LIVE_2_1;
            default:
                return RecordResolution.CAPTURE_5760_2880_30FPS;
        }
    }

    @Override
    public final LiveParams.LiveParamsSize getLiveParams(CaptureMode captureMode, int bitratePerSecond, int gopSize) {
        // A resolver result wins, and null falls back to getDefaultRecordResolution. Example: LIVE
        // with nothing resolved uses CAPTURE_1280P_30FPS_LIVE_2_1, whose width and height fields
        // become the live size. Bitrate and GOP pass through unchanged.
        RecordResolution recordResolution = new CaptureResolvers.RecordResolutionResolver(this.camera).resolve(captureMode);
        if (recordResolution == null) {
            recordResolution = getDefaultRecordResolution(captureMode);
        }
        return new LiveParams.LiveParamsSize(recordResolution.width, recordResolution.height, bitratePerSecond, gopSize);
    }

    @Override
    public final AssetInfo getStabConvertAssetInfo(CaptureMode captureMode, boolean isRecording) {
        AssetInfo stabConvertAssetInfo = super.getStabConvertAssetInfo(captureMode, isRecording);
        // The half-window crop replaces the base crop fields only for BULLETTIME or SELFIE_RECORD
        // while the camera is idle. When the camera is working, or has no half-window crop, the
        // base object is returned as built.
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
