/*
 * Supplies a camera's default capture values and the option lists it allows for each capture mode,
 * by overriding the getters of CaptureSupportConfig. Most answers are fixed per CaptureMode. Some
 * read live state from the camera held by the base class: the current exposure, the AEB count, the
 * photo resolution, the firmware version and the record resolution. When such a lookup returns
 * null, the method falls back to this class's own default getter. Several answers are chained: the
 * pano exposure list follows the exposure list, the EV interval default and list follow the AEB
 * count, and the shutter list is filtered by the resolved record frame rate.
 */
package com.melsatra.sdkcamera.camera.config;

import com.melsatra.graphicpath.render.source.AssetInfo;
import com.melsatra.insta360.basecamera.camera.BaseCamera;
import com.melsatra.insta360.basecamera.camera.setting.StreamResolution;
import com.melsatra.sdkcamera.camera.model.AAARule;
import com.melsatra.sdkcamera.camera.model.AEB;
import com.melsatra.sdkcamera.camera.model.AccelerateFrequency;
import com.melsatra.sdkcamera.camera.model.CaptureMode;
import com.melsatra.sdkcamera.camera.model.CaptureSetting;
import com.melsatra.sdkcamera.camera.model.EV;
import com.melsatra.sdkcamera.camera.model.EVInterval;
import com.melsatra.sdkcamera.camera.model.Exposure;
import com.melsatra.sdkcamera.camera.model.GammaMode;
import com.melsatra.sdkcamera.camera.model.ISO;
import com.melsatra.sdkcamera.camera.model.ISOTopLimit;
import com.melsatra.sdkcamera.camera.model.Interval;
import com.melsatra.sdkcamera.camera.model.Latency;
import com.melsatra.sdkcamera.camera.model.PanoExposureMode;
import com.melsatra.sdkcamera.camera.model.PhotoResolution;
import com.melsatra.sdkcamera.camera.model.RawType;
import com.melsatra.sdkcamera.camera.model.RecordDuration;
import com.melsatra.sdkcamera.camera.model.RecordResolution;
import com.melsatra.sdkcamera.camera.model.Shutter;
import com.melsatra.sdkcamera.camera.model.WB;
import com.melsatra.sdkcamera.camera.preview.PreviewParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Holds no fields of its own; every camera read goes through the inherited camera, so answers can
 * differ between calls as the camera's state changes.
 */
public final class DefaultCaptureSupportConfig extends CaptureSupportConfig {
    /**
     * The camera handed to the base class is the one every camera-reading getter below queries.
     */
    public DefaultCaptureSupportConfig(BaseCamera baseCamera) {
        super(baseCamera);
    }

    /**
     * Returns ISO_AUTO except for one case: STARLAPSE_SHOOTING whose effective exposure is MANUAL,
     * which gets ISO_400 so a manual starlapse starts with a fixed ISO.
     */
    @Override
    public final ISO getDefaultISO(CaptureMode captureMode) {
        ISO iso = ISO.ISO_AUTO;
        // Reads the exposure currently set on the camera for this mode; a null result means
        // nothing could be resolved, and the mode's default exposure stands in. Example:
        // STARLAPSE_SHOOTING with nothing resolved falls back to MANUAL, so the result is ISO_400.
        Exposure exposure = ExposureHelper.ExposureResolver.resolve(captureMode, this.camera, captureMode.nativeValue);
        if (exposure == null) {
            exposure = getDefaultExposure(captureMode);
        }
        return (captureMode == CaptureMode.STARLAPSE_SHOOTING && exposure == Exposure.MANUAL) ? ISO.ISO_400 : iso;
    }

    @Override
    public final ISOTopLimit getDefaultISOTopLimit(CaptureMode captureMode) {
        return ISOTopLimit.ISO_TOP_LIMIT_AUTO;
    }

    /**
     * Mirrors getDefaultISO: the same exposure lookup and fallback, with SHUTTER_60 for a manual
     * starlapse and SHUTTER_AUTO otherwise. Keep the two conditions in step, or a manual starlapse
     * would get a fixed ISO paired with an auto shutter.
     */
    @Override
    public final Shutter getDefaultShutter(CaptureMode captureMode) {
        Exposure exposure = ExposureHelper.ExposureResolver.resolve(captureMode, this.camera, captureMode.nativeValue);
        if (exposure == null) {
            exposure = getDefaultExposure(captureMode);
        }
        return (captureMode == CaptureMode.STARLAPSE_SHOOTING && exposure == Exposure.MANUAL) ? Shutter.SHUTTER_60 : Shutter.SHUTTER_AUTO;
    }

    @Override
    public final WB getDefaultWB(CaptureMode captureMode) {
        return WB.WB_AUTO;
    }

    /**
     * VIVID for every mode where isVideoMode() is true except HDR_RECORD; STAND for HDR_RECORD and
     * all non-video modes. HDR_RECORD does not list GAMMA_MODE among its settings anyway.
     */
    @Override
    public final GammaMode getDefaultGammaMode(CaptureMode captureMode) {
        return (captureMode.isVideoMode() && captureMode != CaptureMode.HDR_RECORD) ? GammaMode.VIVID : GammaMode.STAND;
    }

    /**
     * PURESHOT only for CAPTURE_NORMAL and HDR_CAPTURE, the two modes whose raw type lists include
     * it; every other mode gets OFF, which is in every raw type list.
     */
    @Override
    public final RawType getDefaultRawType(CaptureMode captureMode) {
        return (captureMode == CaptureMode.CAPTURE_NORMAL || captureMode == CaptureMode.HDR_CAPTURE) ? RawType.PURESHOT : RawType.OFF;
    }

    @Override
    public final RecordDuration getDefaultRecordDuration(CaptureMode captureMode) {
        return RecordDuration.DURATION_3M;
    }

    /**
     * TIMELAPSE gets INTERVAL_2, which is in its supported list; all other modes get INTERVAL_3,
     * the first entry of the INTERVAL_SHOOTING list.
     */
    @Override
    public final Interval getDefaultInterval(CaptureMode captureMode) {
        switch (captureMode) {
            case TIMELAPSE:
                return Interval.INTERVAL_2;
            default:
                return Interval.INTERVAL_3;
        }
    }

    @Override
    public final EV getDefaultEV(CaptureMode captureMode) {
        return EV.EV_0;
    }

    /**
     * Only STARLAPSE_SHOOTING defaults to MANUAL. The ISO and shutter defaults depend on this
     * whenever the camera's exposure cannot be resolved.
     */
    @Override
    public final Exposure getDefaultExposure(CaptureMode captureMode) {
        switch (captureMode) {
            case STARLAPSE_SHOOTING:
                return Exposure.MANUAL;
            default:
                return Exposure.FULL_AUTO;
        }
    }

    @Override
    public final AccelerateFrequency getDefaultAccelerateFrequency(CaptureMode captureMode) {
        return AccelerateFrequency.SPEED_AUTO;
    }

    @Override
    public final AEB getDefaultAEB(CaptureMode captureMode) {
        return AEB.AEB_3;
    }

    /**
     * Picks the EV step from the bracket count the camera reports for the mode, defaulting to a
     * 3-shot bracket when the native value maps to no AEB. Worked: AEB_3 gives EV_INTERVAL_20,
     * AEB_5 gives EV_INTERVAL_10, and any other count such as AEB_7 or AEB_9 gives EV_INTERVAL_6.
     * Each result is a member of the matching list from getSupportEVIntervalList.
     */
    @Override
    public final EVInterval getDefaultEVInterval(CaptureMode captureMode) {
        AEB aeb = AEB.nativeValueOf(this.camera.getAEBCaptureNum(captureMode.nativeValue));
        if (aeb == null) {
            aeb = AEB.AEB_3;
        }
        if (AEB.AEB_3.equals(aeb)) {
            return EVInterval.EV_INTERVAL_20;
        }
        if (AEB.AEB_5.equals(aeb)) {
            return EVInterval.EV_INTERVAL_10;
        }
        return EVInterval.EV_INTERVAL_6;
    }

    /**
     * Ignores the mode and setting passed in: SHUTTER is added only when the firmware compares at
     * or above "1.0.50", otherwise the list is empty. A new list is built on each call, so callers
     * may modify it.
     */
    @Override
    public final List<CaptureSetting> getExtraDependOnList(CaptureMode captureMode, CaptureSetting captureSetting) {
        ArrayList extraDependOn = new ArrayList();
        if (FirmwareVersion.FirmwareVersionComparator.compareVersions(this.camera.getFWVersion(), "1.0.50") >= 0) {
            extraDependOn.add(CaptureSetting.SHUTTER);
        }
        return extraDependOn;
    }

    @Override
    public final PhotoResolution getDefaultPhotoResolution(CaptureMode captureMode) {
        return PhotoResolution.PHOTO_5952_2976;
    }

    /**
     * BULLETTIME and LIVE get defaults taken from their own resolution lists. Every other mode
     * gets 5760x2880 at 30 fps, which is also the single fallback entry of
     * getSupportRecordResolutionList.
     */
    @Override
    public final RecordResolution getDefaultRecordResolution(CaptureMode captureMode) {
        switch (captureMode) {
            case BULLETTIME:
                return RecordResolution.CAPTURE_3840_960_120FPS;
            case LIVE:
                return RecordResolution.CAPTURE_1280P_30FPS_LIVE_2_1;
            default:
                return RecordResolution.CAPTURE_5760_2880_30FPS;
        }
    }

    /**
     * The size comes from the record resolution the camera currently resolves for the mode, or the
     * mode's default when that is null; the margins pass through unchanged. Example: LIVE with
     * nothing resolved yields the width and height of CAPTURE_1280P_30FPS_LIVE_2_1.
     */
    @Override
    public final LiveParams.LiveParamsSize getLiveParams(CaptureMode captureMode, int marginX, int marginY) {
        // Called before the record resolution resolver, in the same order as in getPreviewParams
        // and getSupportShutterList.
        supportNewCaptureControlFlow();
        RecordResolution recordResolution = new CaptureResolvers.RecordResolutionResolver(camera).resolve(captureMode);
        if (recordResolution == null) {
            recordResolution = getDefaultRecordResolution(captureMode);
        }
        int width = recordResolution.width;
        int height = recordResolution.height;
        return new LiveParams.LiveParamsSize(width, height, marginX, marginY);
    }

    @Override
    public final boolean isFishEyeEdgePaddingOn() {
        return false;
    }

    @Override
    public final boolean useFullscreenPlayerScreenRatio(CaptureMode captureMode) {
        return true;
    }

    @Override
    public final boolean useDefaultPlayerConstraint() {
        return true;
    }

    /**
     * Builds a new AssetInfo on each call. The flags and crop sizes are fixed: a 5952-square
     * source window cropped to 5760 square, and two lenses. Offset, selfie flag, camera name and
     * lens type are read from the camera at call time. The mode and the flag do not change the
     * result.
     */
    @Override
    public final AssetInfo getConvertAssetInfo(CaptureMode captureMode, boolean enabled) {
        AssetInfo assetInfo = new AssetInfo();
        assetInfo.isVideo = true;
        assetInfo.isInsFormat = true;
        assetInfo.offset = this.camera.getMediaOffset();
        assetInfo.isSelfie = this.camera.isSelfie();
        assetInfo.captureCameraName = this.camera.getCameraType();
        assetInfo.cropWindowSrcWidth = 5952;
        assetInfo.cropWindowSrcHeight = 5952;
        assetInfo.cropWindowDstWidth = 5760;
        assetInfo.cropWindowDstHeight = 5760;
        assetInfo.cameraLensCount = 2;
        assetInfo.cameraLensType = this.camera.getLensType();
        return assetInfo;
    }

    /**
     * This and the preview getters that follow return the same constant for every mode and flag
     * value.
     */
    @Override
    public final int getPreviewFitMode(CaptureMode captureMode, boolean enabled) {
        return 0;
    }

    @Override
    public final int getPreviewFileType(CaptureMode captureMode, boolean enabled) {
        return 2;
    }

    @Override
    public final int getPreviewStitchType(CaptureMode captureMode, boolean enabled) {
        return 2;
    }

    @Override
    public final int getPreviewStabType(CaptureMode captureMode, boolean enabled) {
        return 0;
    }

    @Override
    public final int getPreviewGyroType(CaptureMode captureMode, boolean enabled) {
        return 145;
    }

    @Override
    public final boolean isStabilizeEnabled(boolean enabled) {
        return true;
    }

    @Override
    public final int getRenderModelType(CaptureMode captureMode, boolean enabled) {
        return 2;
    }

    /**
     * Resolves the current record resolution (falling back to the mode default) and maps its
     * native value to a stream resolution, which may be null when no stream matches. Every branch
     * pairs its first stream with a 480x240 second stream.
     */
    @Override
    public final PreviewParams getPreviewParams(CaptureMode captureMode, boolean preferSmall, boolean preferLarge, boolean enabled) {
        supportNewCaptureControlFlow();
        RecordResolution recordResolution = new CaptureResolvers.RecordResolutionResolver(camera).resolve(captureMode);
        if (recordResolution == null) {
            recordResolution = getDefaultRecordResolution(captureMode);
        }
        StreamResolution fromCameraValue = StreamResolution.getFromCameraValue(recordResolution.nativeValue);
        // preferSmall wins when both flags are true. Example: with preferSmall set and no matching
        // stream, the first stream becomes 1920x960 at 30 fps and the third argument is 0.
        if (preferSmall) {
            StreamResolution firstStream = fromCameraValue != null ? fromCameraValue : StreamResolution.STREAM_1920_960_30FPS;
            StreamResolution secondStream = StreamResolution.STREAM_480_240_30FPS;
            return new PreviewParams(firstStream, secondStream, 0);
        } else if (preferLarge) {
            // Only reached when preferSmall is false; an unmatched resolution falls back to
            // 5760x2880 at 30 fps, and the third argument becomes 1.
            StreamResolution firstStream = fromCameraValue != null ? fromCameraValue : StreamResolution.STREAM_5760_2880_30FPS;
            StreamResolution secondStream = StreamResolution.STREAM_480_240_30FPS;
            return new PreviewParams(firstStream, secondStream, 1);
        } else {
            // With neither flag set, the resolved resolution is not used: the first stream is
            // always 1440x720 at 30 fps.
            StreamResolution firstStream = StreamResolution.STREAM_1440_720_30FPS;
            StreamResolution secondStream = StreamResolution.STREAM_480_240_30FPS;
            return new PreviewParams(firstStream, secondStream, 0);
        }
    }

    @Override
    public final boolean isGestureEnable(CaptureMode captureMode) {
        return true;
    }

    @Override
    public final AAARule.Type getAAARuleType() {
        return AAARule.Type.NEW_FROM_X3;
    }

    /**
     * This and the other List.of results below are immutable, so callers that need to edit a list
     * must copy it first.
     */
    @Override
    public final List<CaptureMode> getSupportPhotoCaptureMode() {
        return List.of(CaptureMode.CAPTURE_NORMAL, CaptureMode.HDR_CAPTURE);
    }

    @Override
    public final List<CaptureMode> getSupportVideoCaptureMode() {
        return List.of(CaptureMode.RECORD_NORMAL, CaptureMode.TIMELAPSE);
    }

    @Override
    public final List<CaptureMode> getSupportLiveCaptureMode() {
        return List.of(CaptureMode.LIVE, CaptureMode.LIVE_ANIMATION);
    }

    /**
     * Each case lists the settings a mode exposes, and modes not listed get an empty list.
     * HDR_CAPTURE offers AEB and EV_INTERVAL instead of ISO and shutter, STARLAPSE_SHOOTING keeps
     * ISO and SHUTTER to match its manual defaults, and the live modes offer only resolution, EV
     * and WB, plus LIVE_BITRATE for LIVE_ANIMATION.
     */
    @Override
    public final List<CaptureSetting> getSupportCaptureSettings(CaptureMode captureMode) {
        switch (captureMode) {
            case CAPTURE_NORMAL:
                return List.of(CaptureSetting.EXPOSURE, CaptureSetting.PANO_EXPOSURE_MODE, CaptureSetting.ISO, CaptureSetting.ISO_TOP_LIMIT, CaptureSetting.SHUTTER, CaptureSetting.EV, CaptureSetting.WB, CaptureSetting.RAW_TYPE, CaptureSetting.PHOTO_RESOLUTION, CaptureSetting.LATENCY);
            case INTERVAL_SHOOTING:
                return List.of(CaptureSetting.INTERVAL, CaptureSetting.EXPOSURE, CaptureSetting.PANO_EXPOSURE_MODE, CaptureSetting.ISO, CaptureSetting.ISO_TOP_LIMIT, CaptureSetting.SHUTTER, CaptureSetting.EV, CaptureSetting.WB, CaptureSetting.RAW_TYPE, CaptureSetting.PHOTO_RESOLUTION);
            case STARLAPSE_SHOOTING:
                return List.of(CaptureSetting.EXPOSURE, CaptureSetting.PANO_EXPOSURE_MODE, CaptureSetting.ISO, CaptureSetting.ISO_TOP_LIMIT, CaptureSetting.SHUTTER, CaptureSetting.EV, CaptureSetting.WB, CaptureSetting.RAW_TYPE);
            case BURST:
                return List.of(CaptureSetting.EXPOSURE, CaptureSetting.PANO_EXPOSURE_MODE, CaptureSetting.ISO, CaptureSetting.ISO_TOP_LIMIT, CaptureSetting.SHUTTER, CaptureSetting.EV, CaptureSetting.WB, CaptureSetting.RAW_TYPE, CaptureSetting.LATENCY);
            case HDR_CAPTURE:
                return List.of(CaptureSetting.EXPOSURE, CaptureSetting.AEB, CaptureSetting.EV_INTERVAL, CaptureSetting.WB, CaptureSetting.RAW_TYPE, CaptureSetting.LATENCY);
            case RECORD_NORMAL:
            case LOOPER_RECORDING:
            case TIME_SHIFT:
                return List.of(CaptureSetting.RECORD_RESOLUTION, CaptureSetting.EXPOSURE, CaptureSetting.PANO_EXPOSURE_MODE, CaptureSetting.ISO, CaptureSetting.ISO_TOP_LIMIT, CaptureSetting.SHUTTER, CaptureSetting.EV, CaptureSetting.WB, CaptureSetting.GAMMA_MODE);
            case TIMELAPSE:
                return List.of(CaptureSetting.RECORD_RESOLUTION, CaptureSetting.INTERVAL, CaptureSetting.EXPOSURE, CaptureSetting.PANO_EXPOSURE_MODE, CaptureSetting.ISO, CaptureSetting.ISO_TOP_LIMIT, CaptureSetting.SHUTTER, CaptureSetting.EV, CaptureSetting.WB, CaptureSetting.GAMMA_MODE);
            case HDR_RECORD:
                return List.of(CaptureSetting.RECORD_RESOLUTION, CaptureSetting.EXPOSURE, CaptureSetting.WB);
            case BULLETTIME:
                return List.of(CaptureSetting.RECORD_RESOLUTION, CaptureSetting.EXPOSURE, CaptureSetting.ISO, CaptureSetting.ISO_TOP_LIMIT, CaptureSetting.SHUTTER, CaptureSetting.EV, CaptureSetting.WB, CaptureSetting.GAMMA_MODE);
            case LIVE:
                return List.of(CaptureSetting.RECORD_RESOLUTION, CaptureSetting.EV, CaptureSetting.WB);
            case LIVE_ANIMATION:
                return List.of(CaptureSetting.LIVE_BITRATE, CaptureSetting.RECORD_RESOLUTION, CaptureSetting.EV, CaptureSetting.WB);
            default:
                return Collections.emptyList();
        }
    }

    /**
     * Only CAPTURE_NORMAL and INTERVAL_SHOOTING offer 11968x5984; every mode offers 5952x2976, the
     * default photo resolution.
     */
    @Override
    public final List<PhotoResolution> getSupportPhotoResolutionList(CaptureMode captureMode) {
        switch (captureMode) {
            case CAPTURE_NORMAL:
            case INTERVAL_SHOOTING:
                return List.of(PhotoResolution.PHOTO_11968_5984, PhotoResolution.PHOTO_5952_2976);
            default:
                return List.of(PhotoResolution.PHOTO_5952_2976);
        }
    }

    /**
     * DNG is absent for HDR_CAPTURE and PURESHOT is present only for CAPTURE_NORMAL and
     * HDR_CAPTURE, matching getDefaultRawType.
     */
    @Override
    public final List<RawType> getSupportRawTypeList(CaptureMode captureMode) {
        switch (captureMode) {
            case CAPTURE_NORMAL:
                return List.of(RawType.OFF, RawType.DNG, RawType.PURESHOT);
            case HDR_CAPTURE:
                return List.of(RawType.OFF, RawType.PURESHOT);
            default:
                return List.of(RawType.OFF, RawType.DNG);
        }
    }

    /**
     * Only LOOPER_RECORDING has durations; the fixed DURATION_3M default is one of them.
     */
    @Override
    public final List<RecordDuration> getSupportRecordDurationList(CaptureMode captureMode) {
        switch (captureMode) {
            case LOOPER_RECORDING:
                return List.of(RecordDuration.DURATION_1M, RecordDuration.DURATION_3M, RecordDuration.DURATION_5M, RecordDuration.DURATION_10M, RecordDuration.DURATION_15M, RecordDuration.DURATION_20M, RecordDuration.DURATION_25M, RecordDuration.DURATION_30M);
            default:
                return Collections.emptyList();
        }
    }

    /**
     * Every other mode, including STARLAPSE_SHOOTING, gets an empty list.
     */
    @Override
    public final List<Interval> getSupportIntervalList(CaptureMode captureMode) {
        switch (captureMode) {
            case INTERVAL_SHOOTING:
                return List.of(Interval.INTERVAL_3, Interval.INTERVAL_5, Interval.INTERVAL_10, Interval.INTERVAL_30, Interval.INTERVAL_60, Interval.INTERVAL_120);
            case TIMELAPSE:
                return List.of(Interval.INTERVAL_0P2, Interval.INTERVAL_0P5, Interval.INTERVAL_1, Interval.INTERVAL_2, Interval.INTERVAL_4, Interval.INTERVAL_10, Interval.INTERVAL_30, Interval.INTERVAL_60, Interval.INTERVAL_120);
            default:
                return Collections.emptyList();
        }
    }

    /**
     * Seventeen steps from -4 to +4 in half stops, the same for every mode; the EV_0 default sits
     * in the middle.
     */
    @Override
    public final List<EV> getSupportEVList(CaptureMode captureMode) {
        return List.of(EV.EV_MINUS_4, EV.EV_MINUS_3P5, EV.EV_MINUS_3, EV.EV_MINUS_2P5, EV.EV_MINUS_2, EV.EV_MINUS_1P5, EV.EV_MINUS_1, EV.EV_MINUS_0P5, EV.EV_0, EV.EV_0P5, EV.EV_1, EV.EV_1P5, EV.EV_2, EV.EV_2P5, EV.EV_3, EV.EV_3P5, EV.EV_4);
    }

    /**
     * Whether ADAPTIVE is present also decides getSupportPanoExposureModeList, so changing which
     * cases omit it changes pano support too.
     */
    @Override
    public final List<Exposure> getSupportExposureList(CaptureMode captureMode) {
        // Cases are CaptureMode ordinals.
        switch (captureMode.ordinal()) {
            case 1:
            case 9:
            case 12:
                return List.of(Exposure.FULL_AUTO);
            case 7:
                return List.of(Exposure.FULL_AUTO, Exposure.AUTO, Exposure.MANUAL, Exposure.ISO_FIRST, Exposure.SHUTTER_FIRST);
            default:
                return List.of(Exposure.FULL_AUTO, Exposure.AUTO, Exposure.MANUAL, Exposure.ISO_FIRST, Exposure.SHUTTER_FIRST, Exposure.ADAPTIVE);
        }
    }

    /**
     * RECORD_NORMAL and LOOPER_RECORDING build a mutable list, so the firmware-gated entries can
     * be appended; every other case returns a fixed list.
     */
    @Override
    public final List<RecordResolution> getSupportRecordResolutionList(CaptureMode captureMode) {
        switch (captureMode) {
            case RECORD_NORMAL:
            case LOOPER_RECORDING:
                ArrayList recordResolutions = new ArrayList();
                recordResolutions.add(RecordResolution.CAPTURE_5760_2880_30FPS);
                recordResolutions.add(RecordResolution.CAPTURE_5760_2880_25FPS);
                recordResolutions.add(RecordResolution.CAPTURE_5760_2880_24FPS);
                recordResolutions.add(RecordResolution.CAPTURE_3840_1920_30FPS);
                recordResolutions.add(RecordResolution.CAPTURE_3840_1920_60FPS);
                // Three extra 3840x1920 rates are added only when the firmware compares at or
                // above "1.0.21".
                if (FirmwareVersion.FirmwareVersionComparator.compareVersions(this.camera.getFWVersion(), "1.0.21") >= 0) {
                    recordResolutions.add(RecordResolution.CAPTURE_3840_1920_24FPS);
                    recordResolutions.add(RecordResolution.CAPTURE_3840_1920_25FPS);
                    recordResolutions.add(RecordResolution.CAPTURE_3840_1920_50FPS);
                }
                // The 100 fps entry needs the same firmware and is offered only to RECORD_NORMAL,
                // not LOOPER_RECORDING.
                if (captureMode == CaptureMode.RECORD_NORMAL && FirmwareVersion.FirmwareVersionComparator.compareVersions(this.camera.getFWVersion(), "1.0.21") >= 0) {
                    recordResolutions.add(RecordResolution.CAPTURE_3008_1504_100FPS);
                }
                // Sorting with the resolution comparator means the order of the add calls above
                // does not decide the order callers see.
                recordResolutions.sort(new RecordResolution.RecordResolutionComparator());
                return recordResolutions;
            case TIME_SHIFT:
            case HDR_RECORD:
                return List.of(RecordResolution.CAPTURE_5760_2880_30FPS, RecordResolution.CAPTURE_5760_2880_25FPS, RecordResolution.CAPTURE_5760_2880_24FPS);
            case TIMELAPSE:
                return List.of(RecordResolution.CAPTURE_7680_3840_30FPS, RecordResolution.CAPTURE_7680_3840_25FPS, RecordResolution.CAPTURE_7680_3840_24FPS, RecordResolution.CAPTURE_5760_2880_30FPS, RecordResolution.CAPTURE_5760_2880_25FPS, RecordResolution.CAPTURE_5760_2880_24FPS);
            case BULLETTIME:
                return List.of(RecordResolution.CAPTURE_3840_960_120FPS, RecordResolution.CAPTURE_2944_736_180FPS);
            case LIVE:
            case LIVE_ANIMATION:
                return List.of(RecordResolution.CAPTURE_960P_30FPS_LIVE_2_1, RecordResolution.CAPTURE_1080P_30FPS_LIVE_2_1, RecordResolution.CAPTURE_1280P_30FPS_LIVE_2_1);
            default:
                return List.of(RecordResolution.CAPTURE_5760_2880_30FPS);
        }
    }

    /**
     * Pano exposure is offered exactly when the mode's exposure list contains ADAPTIVE. The cases
     * that return FULL_AUTO only, and the one without ADAPTIVE, get an empty list.
     */
    @Override
    public final List<PanoExposureMode> getSupportPanoExposureModeList(CaptureMode captureMode) {
        if (getSupportExposureList(captureMode).contains(Exposure.ADAPTIVE)) {
            return List.of(PanoExposureMode.OFF, PanoExposureMode.ON);
        }
        return Collections.emptyList();
    }

    @Override
    public final List<GammaMode> getSupportGammaModeList(CaptureMode captureMode) {
        return List.of(GammaMode.STAND, GammaMode.VIVID, GammaMode.LOG);
    }

    @Override
    public final List<AccelerateFrequency> getSupportAccelerateFrequencyList(CaptureMode captureMode) {
        return Collections.emptyList();
    }

    @Override
    public final List<AEB> getSupportAEBList(CaptureMode captureMode) {
        return List.of(AEB.AEB_3, AEB.AEB_5, AEB.AEB_7, AEB.AEB_9);
    }

    /**
     * The bracket count is read and defaulted the same way as in getDefaultEVInterval. More shots
     * per bracket allow fewer intervals: 12 for AEB_3, 6 for AEB_5, 4 for AEB_7 and 3 for AEB_9,
     * and any other count gives an empty list.
     */
    @Override
    public final List<EVInterval> getSupportEVIntervalList(CaptureMode captureMode) {
        AEB aeb = AEB.nativeValueOf(this.camera.getAEBCaptureNum(captureMode.nativeValue));
        if (aeb == null) {
            aeb = AEB.AEB_3;
        }
        if (AEB.AEB_3.equals(aeb)) {
            return List.of(EVInterval.EV_INTERVAL_3, EVInterval.EV_INTERVAL_6, EVInterval.EV_INTERVAL_10, EVInterval.EV_INTERVAL_13, EVInterval.EV_INTERVAL_16, EVInterval.EV_INTERVAL_20, EVInterval.EV_INTERVAL_23, EVInterval.EV_INTERVAL_26, EVInterval.EV_INTERVAL_30, EVInterval.EV_INTERVAL_33, EVInterval.EV_INTERVAL_36, EVInterval.EV_INTERVAL_40);
        }
        if (AEB.AEB_5.equals(aeb)) {
            return List.of(EVInterval.EV_INTERVAL_3, EVInterval.EV_INTERVAL_6, EVInterval.EV_INTERVAL_10, EVInterval.EV_INTERVAL_13, EVInterval.EV_INTERVAL_16, EVInterval.EV_INTERVAL_20);
        }
        if (AEB.AEB_7.equals(aeb)) {
            return List.of(EVInterval.EV_INTERVAL_3, EVInterval.EV_INTERVAL_6, EVInterval.EV_INTERVAL_10, EVInterval.EV_INTERVAL_13);
        }
        if (AEB.AEB_9.equals(aeb)) {
            return List.of(EVInterval.EV_INTERVAL_3, EVInterval.EV_INTERVAL_6, EVInterval.EV_INTERVAL_10);
        }
        return Collections.emptyList();
    }

    /**
     * The list depends only on the inherited isAAAModeSupported check, not on which settings the
     * mode lists.
     */
    @Override
    public final List<ISO> getSupportISOList(CaptureMode captureMode) {
        if (isAAAModeSupported(captureMode)) {
            return List.of(ISO.ISO_AUTO, ISO.ISO_100, ISO.ISO_125, ISO.ISO_160, ISO.ISO_200, ISO.ISO_250, ISO.ISO_320, ISO.ISO_400, ISO.ISO_500, ISO.ISO_640, ISO.ISO_800, ISO.ISO_1000, ISO.ISO_1250, ISO.ISO_1600, ISO.ISO_2000, ISO.ISO_2500, ISO.ISO_3200);
        }
        return Collections.emptyList();
    }

    @Override
    public final List<ISOTopLimit> getSupportISOTopLimitList(CaptureMode captureMode) {
        if (isAAAModeSupported(captureMode)) {
            return List.of(ISOTopLimit.ISO_TOP_LIMIT_400, ISOTopLimit.ISO_TOP_LIMIT_800, ISOTopLimit.ISO_TOP_LIMIT_1600, ISOTopLimit.ISO_TOP_LIMIT_3200);
        }
        return Collections.emptyList();
    }

    /**
     * Builds the shutter options in three steps: remap the fastest speed for large photos, drop
     * everything when AAA is unsupported, then filter by mode using the frame rate of the resolved
     * record resolution.
     */
    @Override
    public final List<Shutter> getSupportShutterList(CaptureMode captureMode) {
        List<Shutter> shutters = List.of(Shutter.SHUTTER_AUTO, Shutter.SHUTTER_1_8000, Shutter.SHUTTER_1_6400, Shutter.SHUTTER_1_5000, Shutter.SHUTTER_1_4000, Shutter.SHUTTER_1_3200, Shutter.SHUTTER_1_2500, Shutter.SHUTTER_1_2000, Shutter.SHUTTER_1_1600, Shutter.SHUTTER_1_1250, Shutter.SHUTTER_1_1000, Shutter.SHUTTER_1_800, Shutter.SHUTTER_1_640, Shutter.SHUTTER_1_500, Shutter.SHUTTER_1_400, Shutter.SHUTTER_1_320, Shutter.SHUTTER_1_240, Shutter.SHUTTER_1_200, Shutter.SHUTTER_1_160, Shutter.SHUTTER_1_120, Shutter.SHUTTER_1_100, Shutter.SHUTTER_1_80, Shutter.SHUTTER_1_60, Shutter.SHUTTER_1_50, Shutter.SHUTTER_1_40, Shutter.SHUTTER_1_30, Shutter.SHUTTER_1_25, Shutter.SHUTTER_1_24, Shutter.SHUTTER_1_15, Shutter.SHUTTER_1_12P5, Shutter.SHUTTER_1_10, Shutter.SHUTTER_1_8, Shutter.SHUTTER_1_6P25, Shutter.SHUTTER_1_5, Shutter.SHUTTER_1_3, Shutter.SHUTTER_1_2P5, Shutter.SHUTTER_1_2, Shutter.SHUTTER_1_1P67, Shutter.SHUTTER_1_1P25, Shutter.SHUTTER_1, Shutter.SHUTTER_1P3, Shutter.SHUTTER_1P6, Shutter.SHUTTER_2, Shutter.SHUTTER_2P5, Shutter.SHUTTER_3, Shutter.SHUTTER_3P2, Shutter.SHUTTER_4, Shutter.SHUTTER_5, Shutter.SHUTTER_6, Shutter.SHUTTER_7, Shutter.SHUTTER_8, Shutter.SHUTTER_9, Shutter.SHUTTER_10, Shutter.SHUTTER_13, Shutter.SHUTTER_15, Shutter.SHUTTER_20, Shutter.SHUTTER_25, Shutter.SHUTTER_30, Shutter.SHUTTER_40, Shutter.SHUTTER_50, Shutter.SHUTTER_60, Shutter.SHUTTER_80, Shutter.SHUTTER_100, Shutter.SHUTTER_120);
        // Reads the photo resolution currently set for the mode; an unknown id is treated as
        // 5952x2976, which never triggers the remap below.
        PhotoResolution photoResolution = PhotoResolution.nativeValueOf(this.camera.getPhotoResolutionId(captureMode.nativeValue));
        if (photoResolution == null) {
            photoResolution = PhotoResolution.PHOTO_5952_2976;
        }
        // At the 11968x5984 photo resolution on newer firmware, 1/8000 is offered as 1/7200.
        if (captureMode.isPhotoMode() && photoResolution == PhotoResolution.PHOTO_11968_5984 && FirmwareVersion.FirmwareVersionComparator.compareVersions(this.camera.getFWVersion(), "1.0.50") >= 0) {
            shutters = shutters.stream().map(shutter -> shutter == Shutter.SHUTTER_1_8000 ? Shutter.SHUTTER_1_7200 : shutter).collect(Collectors.toList());
        }
        // This check runs after the remap, so modes without AAA get an empty list whatever the
        // remap produced.
        if (!isAAAModeSupported(captureMode)) {
            return Collections.emptyList();
        }
        supportNewCaptureControlFlow();
        RecordResolution recordResolution = new CaptureResolvers.RecordResolutionResolver(camera).resolve(captureMode);
        if (recordResolution == null) {
            recordResolution = getDefaultRecordResolution(captureMode);
        }
        // The frame rate comes from the resolved record resolution, or the mode default when that
        // is null, and it is read for photo modes too, although only the video cases use it.
        int fps = recordResolution.fps;
        switch (captureMode) {
            case CAPTURE_NORMAL:
            case INTERVAL_SHOOTING:
            case STARLAPSE_SHOOTING:
                return shutters;
            case BURST:
                // Burst keeps only shutters whose nativeValue is at most 0.125. SHUTTER_AUTO
                // passes only if its own nativeValue meets that bound.
                return shutters.stream().filter(shutter -> shutter.nativeValue <= 0.125).collect(Collectors.toList());
            case RECORD_NORMAL:
            case LOOPER_RECORDING:
            case TIME_SHIFT:
            case BULLETTIME:
                // A fixed shutter is kept only when 1.0 / nativeValue is at least the frame rate.
                // Worked at 30 fps: a nativeValue of 1/30 gives 30 and is kept, while 1/25 gives
                // 25 and is dropped. SHUTTER_AUTO is always kept.
                return shutters.stream().filter(shutter -> shutter == Shutter.SHUTTER_AUTO || 1.0 / shutter.nativeValue >= fps).collect(Collectors.toList());
            case TIMELAPSE:
                // Timelapse applies the same frame-rate bound and also drops any shutter whose
                // nativeValue is below that of SHUTTER_1_3200. SHUTTER_AUTO bypasses both tests.
                return shutters.stream().filter(shutter -> {
                    if (shutter != Shutter.SHUTTER_AUTO) {
                        double nativeValue = shutter.nativeValue;
                        if (!(1.0 / nativeValue >= fps) || !(nativeValue >= Shutter.SHUTTER_1_3200.nativeValue)) {
                            return false;
                        }
                    }
                    return true;
                }).collect(Collectors.toList());
            default:
                return Collections.emptyList();
        }
    }

    /**
     * The same five latency choices for every mode, including modes whose settings do not list
     * LATENCY.
     */
    @Override
    public final List<Latency> getSupportLatencyList(CaptureMode captureMode) {
        return List.of(Latency.LATENCY_NONE, Latency.LATENCY_3, Latency.LATENCY_5, Latency.LATENCY_10, Latency.LATENCY_15);
    }

    /**
     * Auto plus fixed colour temperatures from 2000K to 10000K, the same for every mode; the
     * default is WB_AUTO.
     */
    @Override
    public final List<WB> getSupportWBList(CaptureMode captureMode) {
        return List.of(WB.WB_AUTO, WB.WB_2000K, WB.WB_2200K, WB.WB_2400K, WB.WB_2600K, WB.WB_2800K, WB.WB_3000K, WB.WB_3200K, WB.WB_3400K, WB.WB_3600K, WB.WB_3800K, WB.WB_4000K, WB.WB_4500K, WB.WB_5000K, WB.WB_5500K, WB.WB_6000K, WB.WB_6500K, WB.WB_7000K, WB.WB_7500K, WB.WB_8000K, WB.WB_8500K, WB.WB_9000K, WB.WB_9500K, WB.WB_10000K);
    }
}
