/*
 * Supplies the capture options that one camera model offers, answering per capture mode which ISO,
 * shutter, EV, white-balance, exposure, gamma, resolution, bracketing, interval and live settings
 * are available and which value each starts at. Most answers are fixed lists, but several read
 * live state from the camera held by the superclass: the current record resolution, the exposure
 * mode, the bracketing frame count, the flowstate flag, the firmware version and the first stream.
 * The shutter, live and preview methods look up the record resolution the same way and fall back
 * to getDefaultRecordResolution when the camera reports none, so that fallback must stay
 * consistent with the support lists. The preview and asset-conversion methods turn the chosen
 * resolution into stream sizes and crop windows for rendering.
 */
package com.melsatra.sdkcamera.camera.config;

import com.melsatra.graphicpath.render.source.AssetInfo;
import com.melsatra.insta360.basecamera.camera.BaseCamera;
import com.melsatra.insta360.basecamera.camera.CameraType;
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
import com.melsatra.sdkcamera.camera.model.LiveBitrate;
import com.melsatra.sdkcamera.camera.model.PanoExposureMode;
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
 * Final subclass that overrides the CaptureSupportConfig queries and declares no fields, so every
 * answer comes from constants, from the other methods here, or from the inherited camera
 * reference.
 */
public final class OnersCaptureSupportConfig extends CaptureSupportConfig {

    /**
     * Hands the camera to the superclass. The inherited camera is what the resolvers,
     * getAEBCaptureNum, getFlowstateEnable and getConvertAssetInfo read later, so it has to be the
     * camera these options describe.
     */
    public OnersCaptureSupportConfig(BaseCamera camera) {
        super(camera);
    }

    @Override
    public List<ISO> getSupportISOList(CaptureMode captureMode) {
        // A mode that fails isAAAModeSupported gets an empty list rather than null, so callers can
        // iterate without a null check. Otherwise the same ISO range is offered for every mode.
        if (!isAAAModeSupported(captureMode)) {
            return Collections.emptyList();
        }
        // List.of returns an unmodifiable list, so a caller that wants to edit the options has to
        // copy them first.
        return List.of(
                ISO.ISO_AUTO,
                ISO.ISO_100,
                ISO.ISO_125,
                ISO.ISO_160,
                ISO.ISO_200,
                ISO.ISO_250,
                ISO.ISO_320,
                ISO.ISO_400,
                ISO.ISO_500,
                ISO.ISO_640,
                ISO.ISO_800,
                ISO.ISO_1000,
                ISO.ISO_1250,
                ISO.ISO_1600,
                ISO.ISO_2000,
                ISO.ISO_2500,
                ISO.ISO_3200
        );
    }

    @Override
    public List<ISOTopLimit> getSupportISOTopLimitList(CaptureMode captureMode) {
        // Uses the same gate as the ISO list, so an unsupported mode yields an empty, non-null
        // list.
        if (!isAAAModeSupported(captureMode)) {
            return Collections.emptyList();
        }
        return List.of(
                ISOTopLimit.ISO_TOP_LIMIT_400,
                ISOTopLimit.ISO_TOP_LIMIT_800,
                ISOTopLimit.ISO_TOP_LIMIT_1600,
                ISOTopLimit.ISO_TOP_LIMIT_3200
        );
    }

    @Override
    public List<Shutter> getSupportShutterList(CaptureMode captureMode) {
        // The full shutter table, with AUTO first and then the fastest to the slowest entry. The
        // switch below keeps it, trims it, or replaces it with an empty list, depending on the
        // mode.
        List<Shutter> shutterList = List.of(
                Shutter.SHUTTER_AUTO,
                Shutter.SHUTTER_1_8000,
                Shutter.SHUTTER_1_6400,
                Shutter.SHUTTER_1_5000,
                Shutter.SHUTTER_1_4000,
                Shutter.SHUTTER_1_3200,
                Shutter.SHUTTER_1_2500,
                Shutter.SHUTTER_1_2000,
                Shutter.SHUTTER_1_1600,
                Shutter.SHUTTER_1_1250,
                Shutter.SHUTTER_1_1000,
                Shutter.SHUTTER_1_800,
                Shutter.SHUTTER_1_640,
                Shutter.SHUTTER_1_500,
                Shutter.SHUTTER_1_400,
                Shutter.SHUTTER_1_320,
                Shutter.SHUTTER_1_240,
                Shutter.SHUTTER_1_200,
                Shutter.SHUTTER_1_160,
                Shutter.SHUTTER_1_120,
                Shutter.SHUTTER_1_100,
                Shutter.SHUTTER_1_80,
                Shutter.SHUTTER_1_60,
                Shutter.SHUTTER_1_50,
                Shutter.SHUTTER_1_40,
                Shutter.SHUTTER_1_30,
                Shutter.SHUTTER_1_25,
                Shutter.SHUTTER_1_24,
                Shutter.SHUTTER_1_15,
                Shutter.SHUTTER_1_12P5,
                Shutter.SHUTTER_1_10,
                Shutter.SHUTTER_1_8,
                Shutter.SHUTTER_1_6P25,
                Shutter.SHUTTER_1_5,
                Shutter.SHUTTER_1_3,
                Shutter.SHUTTER_1_2P5,
                Shutter.SHUTTER_1_2,
                Shutter.SHUTTER_1_1P67,
                Shutter.SHUTTER_1_1P25,
                Shutter.SHUTTER_1,
                Shutter.SHUTTER_1P3,
                Shutter.SHUTTER_1P6,
                Shutter.SHUTTER_2,
                Shutter.SHUTTER_2P5,
                Shutter.SHUTTER_3,
                Shutter.SHUTTER_3P2,
                Shutter.SHUTTER_4,
                Shutter.SHUTTER_5,
                Shutter.SHUTTER_6,
                Shutter.SHUTTER_7,
                Shutter.SHUTTER_8,
                Shutter.SHUTTER_9,
                Shutter.SHUTTER_10,
                Shutter.SHUTTER_13,
                Shutter.SHUTTER_15,
                Shutter.SHUTTER_20,
                Shutter.SHUTTER_25,
                Shutter.SHUTTER_30,
                Shutter.SHUTTER_40,
                Shutter.SHUTTER_50,
                Shutter.SHUTTER_60,
                Shutter.SHUTTER_80,
                Shutter.SHUTTER_100,
                Shutter.SHUTTER_120
        );
        // cases are CaptureMode ordinals
        switch (captureMode.ordinal()) {
            // These cases match ordinals, so reordering or inserting constants in CaptureMode
            // silently moves modes between branches. Modes in this group keep the whole table when
            // the AAA check passes.
            case 0:
            case 4:
            case 5: {
                if (!isAAAModeSupported(captureMode)) {
                    return Collections.emptyList();
                }
                break;
            }
            // The AAA check runs before filtering, so an unsupported mode returns empty without
            // touching the table.
            case 3: {
                if (!isAAAModeSupported(captureMode)) {
                    return Collections.emptyList();
                }
                // Keeps only the entries whose nativeValue is at most 0.125 and drops the rest.
                // The stream preserves the original order of what remains.
                shutterList = shutterList.stream()
                        .filter(shutter -> shutter.nativeValue <= 0.125)
                        .collect(Collectors.toList());
                break;
            }
            case 6:
            case 8:
            case 10:
            case 11:
            // For these modes the allowed shutters depend on the frame rate of the record
            // resolution currently set on the camera.
            case 15: {
                // The resolution comes from the resolver. When the camera reports none,
                // getDefaultRecordResolution for the mode fills in, so fps is never read from a
                // null resolution.
                supportNewCaptureControlFlow();
                RecordCaptureResolvers.RecordResolutionResolver recordResolutionResolver = new RecordCaptureResolvers.RecordResolutionResolver(camera);
                RecordResolution recordResolution = recordResolutionResolver.resolve(captureMode);
                if (recordResolution == null) {
                    recordResolution = getDefaultRecordResolution(captureMode);
                }
                // fps is read before the AAA check, so the resolution lookup happens even when the
                // method then returns an empty list.
                int fps = recordResolution.fps;
                if (!isAAAModeSupported(captureMode)) {
                    return Collections.emptyList();
                }
                final int fpsFinal = fps;
                // AUTO is always kept. Every other entry stays only when 1.0 / nativeValue is at
                // least the frame rate. With fps 30, an entry with nativeValue 1/30 gives 30 >= 30
                // and stays, while 1/25 gives 25 and is dropped. With fps 200, only entries down
                // to nativeValue 1/200 survive.
                shutterList = shutterList.stream()
                        .filter(shutter -> shutter == Shutter.SHUTTER_AUTO || 1.0 / shutter.nativeValue >= fpsFinal)
                        .collect(Collectors.toList());
                break;
            }
            // Any ordinal not listed above gets no shutter choices at all, whatever the AAA state.
            default: {
                shutterList = Collections.emptyList();
            }
        }
        return shutterList;
    }

    @Override
    public List getSupportShutterModeList(CaptureMode captureMode) {
        return Collections.emptyList();
    }

    @Override
    public List<EV> getSupportEVList(CaptureMode captureMode) {
        // The same EV list for every mode, with EV_0 in the middle. EV_0 is also what getDefaultEV
        // returns, so the default is always one of the choices.
        return List.of(
                EV.EV_MINUS_4,
                EV.EV_MINUS_3P5,
                EV.EV_MINUS_3,
                EV.EV_MINUS_2P5,
                EV.EV_MINUS_2,
                EV.EV_MINUS_1P5,
                EV.EV_MINUS_1,
                EV.EV_MINUS_0P5,
                EV.EV_0,
                EV.EV_0P5,
                EV.EV_1,
                EV.EV_1P5,
                EV.EV_2,
                EV.EV_2P5,
                EV.EV_3,
                EV.EV_3P5,
                EV.EV_4
        );
    }

    @Override
    public List<WB> getSupportWBList(CaptureMode captureMode) {
        // White balance does not vary by mode. WB_AUTO, the default from getDefaultWB, is the
        // first entry.
        return List.of(
                WB.WB_AUTO,
                WB.WB_2000K,
                WB.WB_2200K,
                WB.WB_2400K,
                WB.WB_2600K,
                WB.WB_2800K,
                WB.WB_3000K,
                WB.WB_3200K,
                WB.WB_3400K,
                WB.WB_3600K,
                WB.WB_3800K,
                WB.WB_4000K,
                WB.WB_4500K,
                WB.WB_5000K,
                WB.WB_5500K,
                WB.WB_6000K,
                WB.WB_6500K,
                WB.WB_7000K,
                WB.WB_7500K,
                WB.WB_8000K,
                WB.WB_8500K,
                WB.WB_9000K,
                WB.WB_9500K,
                WB.WB_10000K
        );
    }

    @Override
    public List<Exposure> getSupportExposureList(CaptureMode captureMode) {
        // The list is built fresh on every call, so each caller gets its own mutable copy. The
        // four modes in the first group allow automatic exposure only. Every mode not named there
        // gets all four choices.
        List<Exposure> exposures = new ArrayList<>();
        switch (captureMode) {
            case HDR_RECORD:
            case HDR_CAPTURE:
            case NIGHT_SCENE:
            case LIVE_ANIMATION: {
                exposures.add(Exposure.AUTO);
                break;
            }
            default: {
                exposures.add(Exposure.AUTO);
                exposures.add(Exposure.MANUAL);
                exposures.add(Exposure.ISO_FIRST);
                exposures.add(Exposure.SHUTTER_FIRST);
                break;
            }
        }
        return exposures;
    }

    @Override
    public ISO getDefaultISO(CaptureMode captureMode) {
        // Asks the camera which exposure mode is active for this capture mode. It falls back to
        // getDefaultExposure when the camera reports none.
        Exposure exposure = ExposureLookup.ExposureResolver.resolve(captureMode, camera, captureMode.nativeValue);
        if (exposure == null) {
            exposure = getDefaultExposure(captureMode);
        }
        // Only a starlapse in manual exposure starts on a fixed ISO. When the camera reports
        // nothing, starlapse still lands here, because getDefaultExposure returns MANUAL for it.
        // Every other combination starts on automatic ISO.
        if (captureMode == CaptureMode.STARLAPSE_SHOOTING && exposure == Exposure.MANUAL) {
            return ISO.ISO_400;
        }
        return ISO.ISO_AUTO;
    }

    @Override
    public ISOTopLimit getDefaultISOTopLimit(CaptureMode captureMode) {
        return ISOTopLimit.ISO_TOP_LIMIT_AUTO;
    }

    @Override
    public Shutter getDefaultShutter(CaptureMode captureMode) {
        // Repeats the exposure lookup and fallback of getDefaultISO, so the ISO and shutter
        // defaults switch to fixed values under the same conditions.
        Exposure exposure = ExposureLookup.ExposureResolver.resolve(captureMode, camera, captureMode.nativeValue);
        if (exposure == null) {
            exposure = getDefaultExposure(captureMode);
        }
        if (captureMode == CaptureMode.STARLAPSE_SHOOTING && exposure == Exposure.MANUAL) {
            // A manual starlapse starts on SHUTTER_100, which is in the shutter table above. All
            // other cases start on SHUTTER_AUTO.
            return Shutter.SHUTTER_100;
        }
        return Shutter.SHUTTER_AUTO;
    }

    @Override
    public Exposure getDefaultExposure(CaptureMode captureMode) {
        // Starlapse is the only mode that defaults to manual exposure. getDefaultISO and
        // getDefaultShutter depend on this when the camera reports no exposure.
        switch (captureMode) {
            case STARLAPSE_SHOOTING:
                return Exposure.MANUAL;
            default:
                return Exposure.AUTO;
        }
    }

    @Override
    public EV getDefaultEV(CaptureMode captureMode) {
        return EV.EV_0;
    }

    @Override
    public WB getDefaultWB(CaptureMode captureMode) {
        return WB.WB_AUTO;
    }

    @Override
    public RawType getDefaultRawType(CaptureMode captureMode) {
        return RawType.OFF;
    }

    @Override
    public GammaMode getDefaultGammaMode(CaptureMode captureMode) {
        // Video modes other than HDR recording default to VIVID, while photo modes and HDR
        // recording default to STAND. Both values are in getSupportGammaModeList, which offers the
        // same three choices for every mode.
        if (captureMode.isVideoMode() && captureMode != CaptureMode.HDR_RECORD) {
            return GammaMode.VIVID;
        }
        return GammaMode.STAND;
    }

    @Override
    public List<GammaMode> getSupportGammaModeList(CaptureMode captureMode) {
        return List.of(GammaMode.STAND, GammaMode.VIVID, GammaMode.LOG);
    }

    @Override
    public RecordDuration getDefaultRecordDuration(CaptureMode captureMode) {
        // Every mode gets the same default, including modes whose support list below is empty. The
        // value is one of the looper-recording durations.
        return RecordDuration.DURATION_3M;
    }

    @Override
    public List<RecordDuration> getSupportRecordDurationList(CaptureMode captureMode) {
        // Only looper recording has selectable durations. Every other mode falls out of the switch
        // to an empty list.
        switch (captureMode) {
            case LOOPER_RECORDING: {
                return List.of(
                        RecordDuration.DURATION_1M,
                        RecordDuration.DURATION_3M,
                        RecordDuration.DURATION_5M,
                        RecordDuration.DURATION_10M,
                        RecordDuration.DURATION_15M,
                        RecordDuration.DURATION_20M,
                        RecordDuration.DURATION_25M,
                        RecordDuration.DURATION_30M
                );
            }
        }
        return Collections.emptyList();
    }

    @Override
    public LiveBitrate getDefaultLiveBitrate(CaptureMode captureMode) {
        // Every mode gets the same default, which is the last entry of getSupportLiveBitrateList.
        return LiveBitrate.BITRATE8;
    }

    @Override
    public List<LiveBitrate> getSupportLiveBitrateList(CaptureMode captureMode) {
        return List.of(
                LiveBitrate.BITRATE2,
                LiveBitrate.BITRATE4,
                LiveBitrate.BITRATE6,
                LiveBitrate.BITRATE8
        );
    }

    @Override
    public List<CaptureMode> getSupportPhotoCaptureMode() {
        return List.of(
                CaptureMode.CAPTURE_NORMAL,
                CaptureMode.HDR_CAPTURE
        );
    }

    @Override
    public List<CaptureMode> getSupportVideoCaptureMode() {
        return List.of(
                CaptureMode.RECORD_NORMAL,
                CaptureMode.TIMELAPSE
        );
    }

    @Override
    public List<CaptureMode> getSupportLiveCaptureMode() {
        return List.of(
                CaptureMode.LIVE_ANIMATION
        );
    }

    @Override
    public List<RawType> getSupportRawTypeList(CaptureMode captureMode) {
        // PURESHOT is offered only for normal photo capture. Every other mode, video modes
        // included, gets OFF and DNG. OFF comes first and matches getDefaultRawType.
        switch (captureMode) {
            case CAPTURE_NORMAL: {
                return List.of(RawType.OFF, RawType.DNG, RawType.PURESHOT);
            }
            default: {
                return List.of(RawType.OFF, RawType.DNG);
            }
        }
    }

    @Override
    public AAARule.Type getAAARuleType() {
        // Reports the same AAA rule type whatever the mode or camera state.
        return AAARule.Type.NEW_FROM_RS;
    }

    @Override
    public LiveParams.LiveParamsSize getLiveParams(CaptureMode captureMode, int fps, int bitrate) {
        // Resolves the current record resolution the same way as the record branch of
        // getSupportShutterList, with getDefaultRecordResolution filling in when the camera
        // reports none.
        supportNewCaptureControlFlow();
        RecordCaptureResolvers.RecordResolutionResolver recordResolutionResolver = new RecordCaptureResolvers.RecordResolutionResolver(camera);
        RecordResolution recordResolution = recordResolutionResolver.resolve(captureMode);
        if (recordResolution == null) {
            recordResolution = getDefaultRecordResolution(captureMode);
        }
        // The four live resolutions map to explicit sizes: CAPTURE_720P gives 1600x960,
        // CAPTURE_960P and CAPTURE_1080P both give 1920x1080, and CAPTURE_1280P gives 2720x1530.
        // Any other resolution, such as CAPTURE_3840_2160_30FPS, passes its own width and height
        // through. fps and bitrate are forwarded unchanged in every case.
        switch (recordResolution) {
            case CAPTURE_720P_30FPS_LIVE_16_9:
                return new LiveParams.LiveParamsSize(1600, 960, fps, bitrate);
            case CAPTURE_960P_30FPS_LIVE_16_9:
            case CAPTURE_1080P_30FPS_LIVE_16_9:
                return new LiveParams.LiveParamsSize(1920, 1080, fps, bitrate);
            case CAPTURE_1280P_30FPS_LIVE_16_9:
                return new LiveParams.LiveParamsSize(2720, 1530, fps, bitrate);
            default: {
                return new LiveParams.LiveParamsSize(recordResolution.width, recordResolution.height, fps, bitrate);
            }
        }
    }

    @Override
    public PreviewParams getPreviewParams(
            CaptureMode captureMode,
            boolean isForFullscreenPlayer,
            boolean isForStitchServer,
            boolean isEdgePadding
    ) {
        // Looks up the current record resolution and converts its nativeValue to a stream
        // resolution. That result is null when no stream matches the value, which the branches
        // below handle.
        supportNewCaptureControlFlow();
        RecordCaptureResolvers.RecordResolutionResolver recordResolutionResolver = new RecordCaptureResolvers.RecordResolutionResolver(camera);
        RecordResolution recordResolution = recordResolutionResolver.resolve(captureMode);
        if (recordResolution == null) {
            recordResolution = getDefaultRecordResolution(captureMode);
        }
        StreamResolution streamResolution = StreamResolution.getFromCameraValue(recordResolution.nativeValue);

        // The flags are checked in order, so fullscreen wins over stitch server and both win over
        // edge padding. Only these first two branches use the camera's resolution, each with its
        // own fallback when no stream matched. Every branch uses the same secondary stream.
        if (isForFullscreenPlayer) {
            if (streamResolution == null) {
                streamResolution = StreamResolution.STREAM_1920_1080_30FPS;
            }
            return new PreviewParams(streamResolution, StreamResolution.STREAM_424_240_15FPS, 0);
        }

        if (isForStitchServer) {
            if (streamResolution == null) {
                streamResolution = StreamResolution.STREAM_3840_2160_30FPS;
            }
            // The stitch-server branch is the only one that passes 1 as the last argument; the
            // others pass 0.
            return new PreviewParams(streamResolution, StreamResolution.STREAM_424_240_15FPS, 1);
        }

        // Edge padding and the plain case ignore the record resolution and use fixed stream sizes.
        if (isEdgePadding) {
            return new PreviewParams(StreamResolution.STREAM_1600_900_30FPS, StreamResolution.STREAM_424_240_15FPS, 0);
        }

        return new PreviewParams(StreamResolution.STREAM_1280_960_30FPS, StreamResolution.STREAM_424_240_15FPS, 0);
    }

    @Override
    public int getPreviewGyroType(CaptureMode captureMode, boolean isEdgePadding) {
        // This method and the next two return one constant whatever the mode or padding flag. Of
        // the preview queries, only the render model, file type and fit mode below vary, and they
        // vary only with isEdgePadding.
        return 18;
    }

    @Override
    public int getPreviewStabType(CaptureMode captureMode, boolean isEdgePadding) {
        return 4;
    }

    @Override
    public int getPreviewStitchType(CaptureMode captureMode, boolean isEdgePadding) {
        return 0;
    }

    @Override
    public int getRenderModelType(CaptureMode captureMode, boolean isEdgePadding) {
        // Edge padding changes the render model, file type and fit mode together, and
        // isStabilizeEnabled turns off under the same flag. All four read nothing but that flag.
        if (isEdgePadding) {
            return 20;
        }
        return 4;
    }

    @Override
    public int getPreviewFileType(CaptureMode captureMode, boolean isEdgePadding) {
        if (isEdgePadding) {
            return 0;
        }
        return 4;
    }

    @Override
    public int getPreviewFitMode(CaptureMode captureMode, boolean isEdgePadding) {
        if (isEdgePadding) {
            return 2;
        }
        return 1;
    }

    @Override
    public boolean useFullscreenPlayerScreenRatio(CaptureMode captureMode) {
        return false;
    }

    @Override
    public AEB getDefaultAEB(CaptureMode captureMode) {
        // AEB_3 is the default for every mode and is the first entry of getSupportAEBList.
        return AEB.AEB_3;
    }

    @Override
    public List<AEB> getSupportAEBList(CaptureMode captureMode) {
        return List.of(
                AEB.AEB_3,
                AEB.AEB_5,
                AEB.AEB_7,
                AEB.AEB_9
        );
    }

    @Override
    public EVInterval getDefaultEVInterval(CaptureMode captureMode) {
        // The interval default depends on how many bracketed frames the camera is set to, and an
        // unknown count is treated as AEB_3. AEB_3 maps to EV_INTERVAL_20 and AEB_5 to
        // EV_INTERVAL_10. Every other count, AEB_7 and AEB_9 included, maps to EV_INTERVAL_6. Each
        // of these defaults is in the list getSupportEVIntervalList returns for the same count.
        AEB aeb = AEB.nativeValueOf(camera.getAEBCaptureNum(captureMode.nativeValue));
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

    @Override
    public List<EVInterval> getSupportEVIntervalList(CaptureMode captureMode) {
        // Uses the same frame-count lookup and AEB_3 fallback as getDefaultEVInterval, so the two
        // stay in step. The more frames are bracketed, the shorter the list: three frames allow
        // twelve intervals, five allow six, seven allow four and nine allow three. Each list
        // starts at EV_INTERVAL_3.
        AEB aeb = AEB.nativeValueOf(camera.getAEBCaptureNum(captureMode.nativeValue));
        if (aeb == null) {
            aeb = AEB.AEB_3;
        }
        if (AEB.AEB_3.equals(aeb)) {
            return List.of(
                    EVInterval.EV_INTERVAL_3,
                    EVInterval.EV_INTERVAL_6,
                    EVInterval.EV_INTERVAL_10,
                    EVInterval.EV_INTERVAL_13,
                    EVInterval.EV_INTERVAL_16,
                    EVInterval.EV_INTERVAL_20,
                    EVInterval.EV_INTERVAL_23,
                    EVInterval.EV_INTERVAL_26,
                    EVInterval.EV_INTERVAL_30,
                    EVInterval.EV_INTERVAL_33,
                    EVInterval.EV_INTERVAL_36,
                    EVInterval.EV_INTERVAL_40
            );
        }
        if (AEB.AEB_5.equals(aeb)) {
            return List.of(
                    EVInterval.EV_INTERVAL_3,
                    EVInterval.EV_INTERVAL_6,
                    EVInterval.EV_INTERVAL_10,
                    EVInterval.EV_INTERVAL_13,
                    EVInterval.EV_INTERVAL_16,
                    EVInterval.EV_INTERVAL_20
            );
        }
        if (AEB.AEB_7.equals(aeb)) {
            return List.of(
                    EVInterval.EV_INTERVAL_3,
                    EVInterval.EV_INTERVAL_6,
                    EVInterval.EV_INTERVAL_10,
                    EVInterval.EV_INTERVAL_13
            );
        }
        if (AEB.AEB_9.equals(aeb)) {
            return List.of(
                    EVInterval.EV_INTERVAL_3,
                    EVInterval.EV_INTERVAL_6,
                    EVInterval.EV_INTERVAL_10
            );
        }
        // Reached only when nativeValueOf returns an AEB other than the four handled above.
        return Collections.emptyList();
    }

    @Override
    public List<Latency> getSupportLatencyList(CaptureMode captureMode) {
        // The latency choices do not vary by mode, and LATENCY_NONE is listed first.
        return List.of(
                Latency.LATENCY_NONE,
                Latency.LATENCY_3,
                Latency.LATENCY_5,
                Latency.LATENCY_10,
                Latency.LATENCY_15,
                Latency.LATENCY_20,
                Latency.LATENCY_30,
                Latency.LATENCY_45,
                Latency.LATENCY_60
        );
    }

    @Override
    public List<PanoExposureMode> getSupportPanoExposureModeList(CaptureMode captureMode) {
        // Derives pano exposure support from the exposure list. OFF and ON are offered only when
        // getSupportExposureList includes ADAPTIVE; otherwise the result is empty.
        List<Exposure> exposureList = getSupportExposureList(captureMode);
        if (exposureList.contains(Exposure.ADAPTIVE)) {
            return List.of(
                    PanoExposureMode.OFF,
                    PanoExposureMode.ON
            );
        }
        return Collections.emptyList();
    }

    @Override
    public Interval getDefaultInterval(CaptureMode captureMode) {
        // TIMELAPSE defaults to INTERVAL_2 and every other mode to INTERVAL_3. Each default
        // appears in the matching list of getSupportIntervalList. Modes with no interval list
        // still get INTERVAL_3.
        switch (captureMode) {
            case TIMELAPSE: {
                return Interval.INTERVAL_2;
            }
            default: {
                return Interval.INTERVAL_3;
            }
        }
    }

    @Override
    public List<Interval> getSupportIntervalList(CaptureMode captureMode) {
        // Only interval shooting and timelapse offer intervals, and every other mode gets an empty
        // list. Timelapse adds shorter steps and leaves out INTERVAL_3.
        switch (captureMode) {
            case INTERVAL_SHOOTING: {
                return List.of(
                        Interval.INTERVAL_3,
                        Interval.INTERVAL_5,
                        Interval.INTERVAL_10,
                        Interval.INTERVAL_30,
                        Interval.INTERVAL_60,
                        Interval.INTERVAL_120
                );
            }
            case TIMELAPSE: {
                return List.of(
                        Interval.INTERVAL_0P5,
                        Interval.INTERVAL_1,
                        Interval.INTERVAL_2,
                        Interval.INTERVAL_5,
                        Interval.INTERVAL_10,
                        Interval.INTERVAL_30,
                        Interval.INTERVAL_60,
                        Interval.INTERVAL_120
                );
            }
        }
        return Collections.emptyList();
    }

    @Override
    public RecordResolution getDefaultRecordResolution(CaptureMode captureMode) {
        // The fallback for every resolver lookup in this class. The SLOW_MOTION and LIVE_ANIMATION
        // defaults appear in their own support lists. The general default appears in the
        // RECORD_NORMAL, LOOPER_RECORDING and HDR_RECORD lists, and for any other mode the support
        // list is just this one value.
        switch (captureMode) {
            case SLOW_MOTION:
                return RecordResolution.CAPTURE_1920_1080_200FPS;
            case LIVE_ANIMATION:
                return RecordResolution.CAPTURE_1280P_30FPS_LIVE_16_9;
            default: {
                return RecordResolution.CAPTURE_3840_2160_30FPS;
            }
        }
    }

    @Override
    public List<RecordResolution> getSupportRecordResolutionList(CaptureMode captureMode) {
        // Flowstate is read from the camera for this mode before the switch, even for modes whose
        // branch never uses it.
        boolean flowstateEnable = camera.getFlowstateEnable(captureMode.nativeValue);
        switch (captureMode) {
            case RECORD_NORMAL:
            case LOOPER_RECORDING: {
                // A mutable list is built here because entries are added conditionally and then
                // sorted. The other branches return unmodifiable lists, so callers cannot count on
                // being able to edit the result.
                List<RecordResolution> recordResolutions = new ArrayList<>();
                // With flowstate on, three sizes at five frame rates each are offered, fifteen
                // entries in all.
                if (flowstateEnable) {
                    recordResolutions.addAll(List.of(
                            RecordResolution.CAPTURE_3840_2160_24FPS,
                            RecordResolution.CAPTURE_3840_2160_25FPS,
                            RecordResolution.CAPTURE_3840_2160_30FPS,
                            RecordResolution.CAPTURE_3840_2160_50FPS,
                            RecordResolution.CAPTURE_3840_2160_60FPS,
                            RecordResolution.CAPTURE_2720_1530_24FPS,
                            RecordResolution.CAPTURE_2720_1530_25FPS,
                            RecordResolution.CAPTURE_2720_1530_30FPS,
                            RecordResolution.CAPTURE_2720_1530_50FPS,
                            RecordResolution.CAPTURE_2720_1530_60FPS,
                            RecordResolution.CAPTURE_1920_1080_24FPS,
                            RecordResolution.CAPTURE_1920_1080_25FPS,
                            RecordResolution.CAPTURE_1920_1080_30FPS,
                            RecordResolution.CAPTURE_1920_1080_50FPS,
                            RecordResolution.CAPTURE_1920_1080_60FPS
                    ));
                } else {
                    // With flowstate off, 3840x2160 and 4000x3000 at 24, 25 and 30 fps are
                    // offered. The two higher 3840x2160 rates depend on the firmware comparison
                    // below.
                    recordResolutions.addAll(List.of(
                            RecordResolution.CAPTURE_3840_2160_24FPS,
                            RecordResolution.CAPTURE_3840_2160_25FPS,
                            RecordResolution.CAPTURE_3840_2160_30FPS,
                            RecordResolution.CAPTURE_4000_3000_24FPS,
                            RecordResolution.CAPTURE_4000_3000_25FPS,
                            RecordResolution.CAPTURE_4000_3000_30FPS
                    ));
                    // The >= 0 test admits a firmware version equal to the one it is compared
                    // against, not only later ones.
                    if (FirmwareVersion.FirmwareVersionComparator.compareVersions(camera.getFWVersion(), "1.6.29") >= 0) {
                        recordResolutions.addAll(List.of(
                                RecordResolution.CAPTURE_3840_2160_50FPS,
                                RecordResolution.CAPTURE_3840_2160_60FPS
                        ));
                    }
                }
                // Sorting after all additions means the order of the addAll calls does not reach
                // callers. What they see is the order RecordResolutionComparator defines.
                recordResolutions.sort(new RecordResolution.RecordResolutionComparator());
                return recordResolutions;
            }
            case HDR_RECORD: {
                return List.of(
                        RecordResolution.CAPTURE_3840_2160_24FPS,
                        RecordResolution.CAPTURE_3840_2160_25FPS,
                        RecordResolution.CAPTURE_3840_2160_30FPS
                );
            }
            case SLOW_MOTION: {
                return List.of(
                        RecordResolution.CAPTURE_2720_1530_100FPS,
                        RecordResolution.CAPTURE_1920_1080_120FPS,
                        RecordResolution.CAPTURE_1920_1080_200FPS
                );
            }
            case LIVE_ANIMATION: {
                return List.of(
                        RecordResolution.CAPTURE_720P_30FPS_LIVE_16_9,
                        RecordResolution.CAPTURE_960P_30FPS_LIVE_16_9,
                        RecordResolution.CAPTURE_1080P_30FPS_LIVE_16_9,
                        RecordResolution.CAPTURE_1280P_30FPS_LIVE_16_9
                );
            }
            default: {
                // Each unlisted mode offers only its default resolution, so its support list and
                // getDefaultRecordResolution always agree.
                return List.of(getDefaultRecordResolution(captureMode));
            }
        }
    }

    @Override
    public AccelerateFrequency getDefaultAccelerateFrequency(CaptureMode captureMode) {
        return AccelerateFrequency.SPEED_AUTO;
    }

    @Override
    public List<AccelerateFrequency> getSupportAccelerateFrequencyList(CaptureMode captureMode) {
        return Collections.emptyList();
    }

    @Override
    public List<CaptureSetting> getSupportCaptureSettings(CaptureMode captureMode) {
        // The list is fresh on every call and keeps insertion order, and the switch fills it per
        // mode. HDR_RECORD, and any mode not named below, gets an empty list.
        List<CaptureSetting> captureSettings = new ArrayList<>();
        switch (captureMode) {
            case CAPTURE_NORMAL:
            case BURST: {
                captureSettings.add(CaptureSetting.EXPOSURE);
                captureSettings.add(CaptureSetting.ISO);
                captureSettings.add(CaptureSetting.ISO_TOP_LIMIT);
                captureSettings.add(CaptureSetting.SHUTTER);
                captureSettings.add(CaptureSetting.EV);
                captureSettings.add(CaptureSetting.WB);
                captureSettings.add(CaptureSetting.RAW_TYPE);
                captureSettings.add(CaptureSetting.LATENCY);
                break;
            }
            // Bracketed capture replaces ISO, ISO top limit, shutter and EV with AEB and
            // EV_INTERVAL. Their values come from getSupportAEBList and getSupportEVIntervalList.
            case HDR_CAPTURE: {
                captureSettings.add(CaptureSetting.EXPOSURE);
                captureSettings.add(CaptureSetting.AEB);
                captureSettings.add(CaptureSetting.EV_INTERVAL);
                captureSettings.add(CaptureSetting.WB);
                captureSettings.add(CaptureSetting.RAW_TYPE);
                captureSettings.add(CaptureSetting.LATENCY);
                break;
            }
            // Night scene keeps only exposure, white balance, raw type and latency, and
            // getSupportExposureList limits its exposure to AUTO.
            case NIGHT_SCENE: {
                captureSettings.add(CaptureSetting.EXPOSURE);
                captureSettings.add(CaptureSetting.WB);
                captureSettings.add(CaptureSetting.RAW_TYPE);
                captureSettings.add(CaptureSetting.LATENCY);
                break;
            }
            // The same settings as normal capture, without LATENCY and with INTERVAL placed first.
            case INTERVAL_SHOOTING: {
                captureSettings.add(CaptureSetting.INTERVAL);
                captureSettings.add(CaptureSetting.EXPOSURE);
                captureSettings.add(CaptureSetting.ISO);
                captureSettings.add(CaptureSetting.ISO_TOP_LIMIT);
                captureSettings.add(CaptureSetting.SHUTTER);
                captureSettings.add(CaptureSetting.EV);
                captureSettings.add(CaptureSetting.WB);
                captureSettings.add(CaptureSetting.RAW_TYPE);
                break;
            }
            // Identical to interval shooting without INTERVAL.
            case STARLAPSE_SHOOTING: {
                captureSettings.add(CaptureSetting.EXPOSURE);
                captureSettings.add(CaptureSetting.ISO);
                captureSettings.add(CaptureSetting.ISO_TOP_LIMIT);
                captureSettings.add(CaptureSetting.SHUTTER);
                captureSettings.add(CaptureSetting.EV);
                captureSettings.add(CaptureSetting.WB);
                captureSettings.add(CaptureSetting.RAW_TYPE);
                break;
            }
            // These video modes list RECORD_RESOLUTION and GAMMA_MODE in place of raw type and
            // latency. RECORD_DURATION is listed for both, and getSupportRecordDurationList
            // returns choices only for looper recording.
            case RECORD_NORMAL:
            case LOOPER_RECORDING: {
                captureSettings.add(CaptureSetting.RECORD_RESOLUTION);
                captureSettings.add(CaptureSetting.RECORD_DURATION);
                captureSettings.add(CaptureSetting.EXPOSURE);
                captureSettings.add(CaptureSetting.ISO);
                captureSettings.add(CaptureSetting.ISO_TOP_LIMIT);
                captureSettings.add(CaptureSetting.SHUTTER);
                captureSettings.add(CaptureSetting.EV);
                captureSettings.add(CaptureSetting.WB);
                captureSettings.add(CaptureSetting.GAMMA_MODE);
                break;
            }
            // HDR recording exposes no adjustable settings, so its list stays empty.
            case HDR_RECORD: {
                break;
            }
            // Like normal recording, but INTERVAL takes the place of RECORD_DURATION.
            case TIMELAPSE: {
                captureSettings.add(CaptureSetting.RECORD_RESOLUTION);
                captureSettings.add(CaptureSetting.INTERVAL);
                captureSettings.add(CaptureSetting.EXPOSURE);
                captureSettings.add(CaptureSetting.ISO);
                captureSettings.add(CaptureSetting.ISO_TOP_LIMIT);
                captureSettings.add(CaptureSetting.SHUTTER);
                captureSettings.add(CaptureSetting.EV);
                captureSettings.add(CaptureSetting.WB);
                captureSettings.add(CaptureSetting.GAMMA_MODE);
                break;
            }
            case TIME_SHIFT:
            case SLOW_MOTION: {
                captureSettings.add(CaptureSetting.RECORD_RESOLUTION);
                captureSettings.add(CaptureSetting.EXPOSURE);
                captureSettings.add(CaptureSetting.ISO);
                captureSettings.add(CaptureSetting.ISO_TOP_LIMIT);
                captureSettings.add(CaptureSetting.SHUTTER);
                captureSettings.add(CaptureSetting.EV);
                captureSettings.add(CaptureSetting.WB);
                captureSettings.add(CaptureSetting.GAMMA_MODE);
                break;
            }
            // Live mode lists bitrate, resolution, EV and white balance, and leaves out exposure,
            // ISO and shutter.
            case LIVE_ANIMATION: {
                captureSettings.add(CaptureSetting.LIVE_BITRATE);
                captureSettings.add(CaptureSetting.RECORD_RESOLUTION);
                captureSettings.add(CaptureSetting.EV);
                captureSettings.add(CaptureSetting.WB);
                break;
            }
        }
        return captureSettings;
    }

    @Override
    public boolean isStabilizeEnabled(boolean isEdgePadding) {
        // Stabilization is off exactly when edge padding is on.
        return !isEdgePadding;
    }

    @Override
    public boolean isGestureEnable(CaptureMode captureMode) {
        return false;
    }

    @Override
    public boolean isFishEyeEdgePaddingOn() {
        return false;
    }

    @Override
    public AssetInfo getConvertAssetInfo(CaptureMode captureMode, boolean isPanoMode) {
        // Builds conversion metadata from live camera state. The crop window is filled only when
        // the camera reports a current first stream resolution; otherwise its fields keep whatever
        // AssetInfo initialises them to.
        AssetInfo info = new AssetInfo();
        info.isInsFormat = true;
        info.isVideo = true;
        info.offset = camera.getMediaOffset();
        info.isSelfie = camera.isSelfie();
        info.captureCameraName = CameraType.ONERS.type;
        StreamResolution streamResolution = camera.getCurFirstStreamResolution();
        if (streamResolution != null) {
            // The source size is fixed whenever a stream is known. The destination is chosen by
            // the first test below that matches.
            info.cropWindowSrcWidth = 4056;
            info.cropWindowSrcHeight = 3040;
            // The tests run in order: the exact 1280x960 stream, then any 4:3 stream, then 24, 25
            // or 30 fps, then 100 fps, and otherwise 3840x2160. The 4:3 test compares width*3 with
            // height*4 in integers: 4000x3000 gives 12000 on both sides, while 1920x1080 gives
            // 5760 against 4320. So 1920x1080 at 60 fps falls through to 3840x2160, and at 100 fps
            // it gets 3136x1764.
            if (streamResolution == StreamResolution.STREAM_1280_960_30FPS) {
                info.cropWindowDstWidth = 4028;
                info.cropWindowDstHeight = 3040;
            } else if (streamResolution.getWidth() * 3 == streamResolution.getHeight() * 4) {
                info.cropWindowDstWidth = 4000;
                info.cropWindowDstHeight = 3000;
            } else if (List.of(24, 25, 30).contains(streamResolution.getFps())) {
                info.cropWindowDstWidth = 4000;
                info.cropWindowDstHeight = 3000;
            } else if (streamResolution.getFps() == 100) {
                info.cropWindowDstWidth = 3136;
                info.cropWindowDstHeight = 1764;
            } else {
                info.cropWindowDstWidth = 3840;
                info.cropWindowDstHeight = 2160;
            }
        }
        // The lens format fields are set the same way whatever the mode, pano flag or stream.
        info.isFisheye3dFormat = true;
        info.cameraLensCount = 1;
        info.cameraLensType = 34;
        return info;
    }

}
