/*
 * Builds the per-mode catalogue of capture options for one camera type: which shutter, interval,
 * EV, ISO, white balance, exposure and resolution values each CaptureMode offers, the default for
 * each, and the preview, live and asset parameters the render side needs. Nearly every answer is a
 * fixed list chosen by a switch on the mode. A few answers also read the inherited camera field:
 * the resolved exposure program, the AEB frame count, the firmware version string and the media
 * offset. The shutter list, preview parameters and live parameters all look up the current record
 * resolution through a resolver, fall back to getDefaultRecordResolution when it returns null, and
 * call supportNewCaptureControlFlow() before that lookup.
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
import com.melsatra.sdkcamera.camera.model.RawType;
import com.melsatra.sdkcamera.camera.model.RecordDuration;
import com.melsatra.sdkcamera.camera.model.RecordResolution;
import com.melsatra.sdkcamera.camera.model.Shutter;
import com.melsatra.sdkcamera.camera.model.WB;
import com.melsatra.sdkcamera.camera.preview.PreviewParams;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Keeps no fields of its own; each answer comes from the mode argument plus live queries on the
 * inherited camera, so repeated calls can differ as the camera's state changes.
 */
public final class OneX2CaptureConfig extends CaptureSupportConfig {

    /**
     * The camera is handed up to the superclass; every later query here goes through the inherited
     * camera reference.
     */
    public OneX2CaptureConfig(BaseCamera camera) {
        super(camera);
    }

    @Override
    public List<Shutter> getSupportShutterList(CaptureMode captureMode) {
        Exposure exposure = ExposureResolvers.ExposureResolver.resolve(captureMode, camera, captureMode.nativeValue);

        // A null exposure is treated as AUTO, and AUTO makes every branch below return an empty
        // list except BURST, which never looks at exposure.
        if (exposure == null) {
            exposure = Exposure.AUTO;
        }

        // This is a fresh list of every Shutter constant in declaration order; each filter keeps
        // that order.
        List<Shutter> allShutters = Arrays.stream(Shutter.values()).collect(Collectors.toList());
        switch (captureMode) {
            case CAPTURE_NORMAL:
            case INTERVAL_SHOOTING:
            case HDR_CAPTURE: {
                if (exposure == Exposure.SHUTTER_FIRST) {
                    // Shutter-priority photo modes keep only values whose nativeValue is at most
                    // 1, so 0.5 passes and 2 is dropped.
                    return allShutters.stream().filter(shutter -> shutter.nativeValue <= 1).collect(Collectors.toList());
                } else if (exposure == Exposure.MANUAL) {
                    return allShutters;
                } else {
                    return Collections.emptyList();
                }
            }

            case BURST: {
                // BURST ignores the exposure program entirely: a nativeValue of 0.125 passes and
                // 0.25 is dropped.
                return allShutters.stream().filter(shutter -> shutter.nativeValue <= 0.125f).collect(Collectors.toList());
            }

            case TIMELAPSE:
            case RECORD_NORMAL:
            case TIME_SHIFT:
            case BULLETTIME:
            case LOOPER_RECORDING: {
                if (exposure == Exposure.SHUTTER_FIRST || exposure == Exposure.MANUAL) {
                    // This is called before the resolver, in the same order as in getPreviewParams
                    // and getLiveParams.
                    supportNewCaptureControlFlow();
                    RecordResolution recordResolution = new CaptureResolvers.RecordResolutionResolver(camera).getRecordResolution(captureMode);
                    // The resolver can return null, so the mode's default resolution supplies the
                    // frame rate instead; without this the fps read below would throw.
                    if (recordResolution == null) {
                        recordResolution = getDefaultRecordResolution(captureMode);
                    }

                    int fps = recordResolution.fps;
                    // A shutter passes only if 1 divided by its nativeValue reaches the frame
                    // rate. At 30 fps, 0.01 gives 100 and is kept, while 0.5 gives 2 and is
                    // dropped.
                    return allShutters.stream().filter(shutter -> 1.0 / shutter.nativeValue >= fps).collect(Collectors.toList());
                } else {
                    return Collections.emptyList();
                }
            }
        }
        // Modes with no case above, such as HDR_RECORD or LIVE, get no shutter choices.
        return Collections.emptyList();
    }

    @Override
    public List<Interval> getSupportIntervalList(CaptureMode captureMode) {
        switch (captureMode) {
            case INTERVAL_SHOOTING: {
                return List.of(Interval.INTERVAL_3, Interval.INTERVAL_5, Interval.INTERVAL_10,
                        Interval.INTERVAL_30, Interval.INTERVAL_60, Interval.INTERVAL_120);
            }

            case TIMELAPSE: {
                // When the comparator result is zero or more, INTERVAL_4 takes the place of
                // INTERVAL_5, and the other seven entries stay the same. getDefaultInterval makes
                // the same check, so its default is always in this list.
                if (FirmwareVersion.FirmwareVersionComparator.compareVersions(camera.getFWVersion(), "1.0.9") >= 0) {
                    return List.of(Interval.INTERVAL_0P5, Interval.INTERVAL_1, Interval.INTERVAL_2, Interval.INTERVAL_4,
                            Interval.INTERVAL_10, Interval.INTERVAL_30, Interval.INTERVAL_60, Interval.INTERVAL_120);
                } else {
                    return List.of(Interval.INTERVAL_0P5, Interval.INTERVAL_1, Interval.INTERVAL_2, Interval.INTERVAL_5,
                            Interval.INTERVAL_10, Interval.INTERVAL_30, Interval.INTERVAL_60, Interval.INTERVAL_120);
                }
            }
        }
        return Collections.emptyList();
    }

    @Override
    public List<EVInterval> getSupportEVIntervalList(CaptureMode captureMode) {
        AEB aeb = AEB.nativeValueOf(camera.getAEBCaptureNum(captureMode.nativeValue));
        // An unrecognised or missing frame count maps to null and is treated as 3 frames, matching
        // getDefaultEVInterval.
        if (aeb == null) {
            aeb = AEB.AEB_3;
        }
        if (AEB.AEB_3.equals(aeb)) {
            return List.of(EVInterval.EV_INTERVAL_3, EVInterval.EV_INTERVAL_6, EVInterval.EV_INTERVAL_10,
                    EVInterval.EV_INTERVAL_13, EVInterval.EV_INTERVAL_16, EVInterval.EV_INTERVAL_20, EVInterval.EV_INTERVAL_23,
                    EVInterval.EV_INTERVAL_26, EVInterval.EV_INTERVAL_30, EVInterval.EV_INTERVAL_33, EVInterval.EV_INTERVAL_36, EVInterval.EV_INTERVAL_40);
        } else if (AEB.AEB_5.equals(aeb)) {
            return List.of(EVInterval.EV_INTERVAL_3, EVInterval.EV_INTERVAL_6, EVInterval.EV_INTERVAL_10,
                    EVInterval.EV_INTERVAL_13, EVInterval.EV_INTERVAL_16, EVInterval.EV_INTERVAL_20);
        } else if (AEB.AEB_7.equals(aeb)) {
            return List.of(EVInterval.EV_INTERVAL_3, EVInterval.EV_INTERVAL_6, EVInterval.EV_INTERVAL_10,
                    EVInterval.EV_INTERVAL_13);
        } else if (AEB.AEB_9.equals(aeb)) {
            return List.of(EVInterval.EV_INTERVAL_3, EVInterval.EV_INTERVAL_6, EVInterval.EV_INTERVAL_10);
        }
        // Reached only if nativeValueOf yields an AEB other than the four checked above.
        return Collections.emptyList();
    }

    @Override
    public List<EV> getSupportEVList(CaptureMode captureMode) {
        // The same 17 EV steps are offered whatever the mode.
        return List.of(EV.EV_MINUS_4, EV.EV_MINUS_3P5, EV.EV_MINUS_3, EV.EV_MINUS_2P5, EV.EV_MINUS_2, EV.EV_MINUS_1P5,
                EV.EV_MINUS_1, EV.EV_MINUS_0P5, EV.EV_0, EV.EV_0P5, EV.EV_1, EV.EV_1P5, EV.EV_2, EV.EV_2P5, EV.EV_3, EV.EV_3P5, EV.EV_4);
    }

    @Override
    public List<ISO> getSupportISOList(CaptureMode captureMode) {
        return List.of(ISO.ISO_100, ISO.ISO_200, ISO.ISO_400, ISO.ISO_800, ISO.ISO_1600, ISO.ISO_3200);
    }

    @Override
    public List<WB> getSupportWBList(CaptureMode captureMode) {
        return List.of(WB.WB_AUTO, WB.WB_2700K, WB.WB_4000K, WB.WB_5000K, WB.WB_6500K, WB.WB_7500K);
    }

    @Override
    public List<GammaMode> getSupportGammaModeList(CaptureMode captureMode) {
        return List.of(GammaMode.STAND, GammaMode.VIVID, GammaMode.LOG);
    }

    @Override
    public List<RawType> getSupportRawTypeList(CaptureMode captureMode) {
        // Arrays.asList gives a fixed-size list whose elements can still be replaced, unlike the
        // List.of results elsewhere, which reject every change.
        return Arrays.asList(RawType.OFF, RawType.DNG);
    }

    @Override
    public List<AEB> getSupportAEBList(CaptureMode captureMode) {
        return List.of(AEB.AEB_3, AEB.AEB_5, AEB.AEB_7, AEB.AEB_9);
    }

    @Override
    public List<Latency> getSupportLatencyList(CaptureMode captureMode) {
        return List.of(Latency.LATENCY_NONE, Latency.LATENCY_3, Latency.LATENCY_5, Latency.LATENCY_10, Latency.LATENCY_15);
    }

    @Override
    public List<RecordDuration> getSupportRecordDurationList(CaptureMode captureMode) {
        // Only LOOPER_RECORDING has record durations; getDefaultRecordDuration's DURATION_3M is
        // among them.
        switch (captureMode) {
            case LOOPER_RECORDING: {
                return List.of(RecordDuration.DURATION_1M, RecordDuration.DURATION_3M, RecordDuration.DURATION_5M,
                        RecordDuration.DURATION_10M, RecordDuration.DURATION_15M, RecordDuration.DURATION_20M,
                        RecordDuration.DURATION_25M, RecordDuration.DURATION_30M);
            }
        }
        return Collections.emptyList();
    }

    @Override
    public List<RecordResolution> getSupportRecordResolutionList(CaptureMode captureMode) {
        // Each list here should hold that mode's getDefaultRecordResolution value. For example,
        // HDR_RECORD defaults to the 25 fps entry, which is the first entry of its list.
        switch (captureMode) {
            case RECORD_NORMAL:
            case LOOPER_RECORDING: {
                return List.of(RecordResolution.CAPTURE_5760_2880_30FPS, RecordResolution.CAPTURE_5760_2880_25FPS,
                        RecordResolution.CAPTURE_5760_2880_24FPS, RecordResolution.CAPTURE_3840_1920_30FPS,
                        RecordResolution.CAPTURE_3840_1920_50FPS, RecordResolution.CAPTURE_3008_1504_100FPS);
            }

            case TIME_SHIFT: {
                return List.of(RecordResolution.CAPTURE_5760_2880_30FPS, RecordResolution.CAPTURE_5760_2880_25FPS,
                        RecordResolution.CAPTURE_5760_2880_24FPS);
            }

            case HDR_RECORD: {
                return List.of(RecordResolution.CAPTURE_5760_2880_25FPS, RecordResolution.CAPTURE_5760_2880_24FPS);
            }

            case BULLETTIME: {
                return List.of(RecordResolution.CAPTURE_3008_1504_100FPS);
            }

            // Only LIVE reaches this list; LIVE_ANIMATION falls to the default case and gets the
            // single 5760x2880 30 fps entry.
            case LIVE: {
                return List.of(RecordResolution.CAPTURE_720P_30FPS_LIVE_2_1, RecordResolution.CAPTURE_960P_30FPS_LIVE_2_1,
                        RecordResolution.CAPTURE_1080P_30FPS_LIVE_2_1, RecordResolution.CAPTURE_1280P_30FPS_LIVE_2_1);
            }

            // Every mode without its own case, TIMELAPSE included, is offered just this one
            // resolution, which is also the fallback in getDefaultRecordResolution.
            default: {
                return List.of(RecordResolution.CAPTURE_5760_2880_30FPS);
            }
        }
    }

    @Override
    public List<CaptureMode> getSupportPhotoCaptureMode() {
        // These three mode lists are fixed and never consult the camera. Modes that have settings
        // elsewhere here, such as BURST or LOOPER_RECORDING, appear in none of them.
        return List.of(CaptureMode.CAPTURE_NORMAL, CaptureMode.HDR_CAPTURE);
    }

    @Override
    public List<CaptureMode> getSupportVideoCaptureMode() {
        return List.of(CaptureMode.RECORD_NORMAL, CaptureMode.TIMELAPSE);
    }

    @Override
    public List<CaptureMode> getSupportLiveCaptureMode() {
        return List.of(CaptureMode.LIVE, CaptureMode.LIVE_ANIMATION);
    }

    @Override
    public List<CaptureSetting> getSupportCaptureSettings(CaptureMode captureMode) {
        switch (captureMode) {
            case CAPTURE_NORMAL: {
                return List.of(CaptureSetting.EXPOSURE, CaptureSetting.ISO, CaptureSetting.SHUTTER,
                        CaptureSetting.EV, CaptureSetting.WB, CaptureSetting.LATENCY);
            }

            case INTERVAL_SHOOTING: {
                return List.of(CaptureSetting.INTERVAL, CaptureSetting.EXPOSURE, CaptureSetting.EV,
                        CaptureSetting.ISO, CaptureSetting.SHUTTER, CaptureSetting.WB, CaptureSetting.RAW_TYPE);
            }

            case HDR_CAPTURE: {
                return List.of(CaptureSetting.AEB, CaptureSetting.EV_INTERVAL, CaptureSetting.WB,
                        CaptureSetting.RAW_TYPE, CaptureSetting.LATENCY);
            }

            case NIGHT_SCENE: {
                return List.of(CaptureSetting.WB, CaptureSetting.RAW_TYPE, CaptureSetting.LATENCY);
            }

            case BURST: {
                return List.of(CaptureSetting.EXPOSURE, CaptureSetting.ISO, CaptureSetting.SHUTTER,
                        CaptureSetting.EV, CaptureSetting.WB, CaptureSetting.RAW_TYPE, CaptureSetting.LATENCY);
            }

            case RECORD_NORMAL:
            case TIME_SHIFT:
            case BULLETTIME: {
                return List.of(CaptureSetting.RECORD_RESOLUTION, CaptureSetting.EXPOSURE, CaptureSetting.EV,
                        CaptureSetting.ISO, CaptureSetting.SHUTTER, CaptureSetting.WB, CaptureSetting.GAMMA_MODE);
            }

            case LOOPER_RECORDING: {
                return List.of(CaptureSetting.RECORD_RESOLUTION, CaptureSetting.RECORD_DURATION, CaptureSetting.EXPOSURE,
                        CaptureSetting.EV, CaptureSetting.ISO, CaptureSetting.SHUTTER, CaptureSetting.WB, CaptureSetting.GAMMA_MODE);
            }

            case HDR_RECORD: {
                return List.of(CaptureSetting.RECORD_RESOLUTION, CaptureSetting.WB);
            }

            case TIMELAPSE: {
                return List.of(CaptureSetting.RECORD_RESOLUTION, CaptureSetting.INTERVAL, CaptureSetting.EXPOSURE,
                        CaptureSetting.EV, CaptureSetting.ISO, CaptureSetting.SHUTTER, CaptureSetting.WB, CaptureSetting.GAMMA_MODE);
            }

            case LIVE:
            case LIVE_ANIMATION: {
                // Both live modes share these settings, but only LIVE has its own record
                // resolution list and default; LIVE_ANIMATION uses the generic ones.
                return List.of(CaptureSetting.LIVE_BITRATE, CaptureSetting.RECORD_RESOLUTION, CaptureSetting.EV, CaptureSetting.WB);
            }

            default: {
                return Collections.emptyList();
            }
        }
    }

    @Override
    public List<AccelerateFrequency> getSupportAccelerateFrequencyList(CaptureMode captureMode) {
        switch (captureMode) {
            case TIME_SHIFT: {
                return List.of(AccelerateFrequency.SPEED_1, AccelerateFrequency.SPEED_6);
            }
        }
        return Collections.emptyList();
    }

    @Override
    public List<Exposure> getSupportExposureList(CaptureMode captureMode) {
        // cases are CaptureMode ordinals
        switch (captureMode.ordinal()) {
            case 0:
            case 3:
            case 4:
            case 8: {
                return List.of(Exposure.AUTO, Exposure.MANUAL, Exposure.ISO_FIRST, Exposure.SHUTTER_FIRST,
                        Exposure.ADAPTIVE);
            }

            case 12: {
                return List.of(Exposure.AUTO);
            }

            case 7: {
                return List.of(Exposure.AUTO, Exposure.MANUAL, Exposure.ISO_FIRST, Exposure.SHUTTER_FIRST);
            }

            case 6:
            case 10:
            case 11: {
                return List.of(Exposure.AUTO, Exposure.MANUAL, Exposure.SHUTTER_FIRST, Exposure.ADAPTIVE);
            }
        }
        return Collections.emptyList();
    }

    @Override
    public List<ISOTopLimit> getSupportISOTopLimitList(CaptureMode captureMode) {
        // No ISO ceiling choices exist in any mode.
        return Collections.emptyList();
    }

    @Override
    public Interval getDefaultInterval(CaptureMode captureMode) {
        // Only TIMELAPSE depends on firmware; every other mode defaults to INTERVAL_3, which is
        // also the first entry of the INTERVAL_SHOOTING list.
        switch (captureMode) {
            case TIMELAPSE: {
                if (FirmwareVersion.FirmwareVersionComparator.compareVersions(camera.getFWVersion(), "1.0.9") >= 0) {
                    return Interval.INTERVAL_4;
                } else {
                    return Interval.INTERVAL_5;
                }
            }

            default: {
                return Interval.INTERVAL_3;
            }
        }
    }

    @Override
    public EVInterval getDefaultEVInterval(CaptureMode captureMode) {
        // The camera's AEB count is looked up and defaulted the same way as in
        // getSupportEVIntervalList, so that the default lands in the list for 3, 5, 7 or 9 frames.
        AEB aeb = AEB.nativeValueOf(camera.getAEBCaptureNum(captureMode.nativeValue));
        if (aeb == null) {
            aeb = AEB.AEB_3;
        }
        if (AEB.AEB_3.equals(aeb)) {
            return EVInterval.EV_INTERVAL_20;
        } else if (AEB.AEB_5.equals(aeb)) {
            return EVInterval.EV_INTERVAL_10;
        } else {
            // The 7- and 9-frame cases both fall here, and EV_INTERVAL_6 appears in both of those
            // lists.
            return EVInterval.EV_INTERVAL_6;
        }
    }

    @Override
    public EV getDefaultEV(CaptureMode captureMode) {
        return EV.EV_0;
    }

    @Override
    public ISO getDefaultISO(CaptureMode captureMode) {
        return ISO.ISO_800;
    }

    @Override
    public Exposure getDefaultExposure(CaptureMode captureMode) {
        return Exposure.AUTO;
    }

    @Override
    public Shutter getDefaultShutter(CaptureMode captureMode) {
        // BULLETTIME records at 100 fps, so its shutter list keeps only values where 1/nativeValue
        // is at least 100. A 1/30 default would not be in that list, which is why this mode uses
        // SHUTTER_1_100.
        switch (captureMode) {
            case BULLETTIME: {
                return Shutter.SHUTTER_1_100;
            }

            default: {
                return Shutter.SHUTTER_1_30;
            }
        }
    }

    @Override
    public WB getDefaultWB(CaptureMode captureMode) {
        return WB.WB_AUTO;
    }

    @Override
    public GammaMode getDefaultGammaMode(CaptureMode captureMode) {
        return GammaMode.STAND;
    }

    @Override
    public RawType getDefaultRawType(CaptureMode captureMode) {
        return RawType.OFF;
    }

    @Override
    public AEB getDefaultAEB(CaptureMode captureMode) {
        return AEB.AEB_3;
    }

    @Override
    public RecordDuration getDefaultRecordDuration(CaptureMode captureMode) {
        return RecordDuration.DURATION_3M;
    }

    @Override
    public AccelerateFrequency getDefaultAccelerateFrequency(CaptureMode captureMode) {
        return AccelerateFrequency.SPEED_1;
    }

    @Override
    public RecordResolution getDefaultRecordResolution(CaptureMode captureMode) {
        switch (captureMode) {
            case HDR_RECORD: {
                return RecordResolution.CAPTURE_5760_2880_25FPS;
            }

            case BULLETTIME: {
                return RecordResolution.CAPTURE_3008_1504_100FPS;
            }

            case LIVE: {
                return RecordResolution.CAPTURE_1280P_30FPS_LIVE_2_1;
            }

            default: {
                return RecordResolution.CAPTURE_5760_2880_30FPS;
            }
        }
    }

    @Override
    public PreviewParams getPreviewParams(CaptureMode captureMode, boolean isWide, boolean isVideo, boolean enableStabilize) {
        // This must run before the resolver lookup below, the same order the shutter and live
        // paths keep.
        supportNewCaptureControlFlow();
        RecordResolution recordResolution = new CaptureResolvers.RecordResolutionResolver(camera).getRecordResolution(captureMode);
        // It is left unset here and assigned in each branch; every branch uses the same 480x240 30
        // fps secondary stream.
        StreamResolution streamResolution;
        if (recordResolution == null) {
            recordResolution = getDefaultRecordResolution(captureMode);
        }
        // The record resolution's native value is mapped to a stream resolution, and this mapping
        // can yield null; each branch then applies its own fallback.
        StreamResolution resolution = StreamResolution.getFromCameraValue(recordResolution.nativeValue);
        if (isWide) {
            if (resolution == null) {
                // In wide mode an unmapped resolution falls back to 1920x960, and the third
                // PreviewParams argument is 0.
                resolution = StreamResolution.STREAM_1920_960_30FPS;
            }
            streamResolution = StreamResolution.STREAM_480_240_30FPS;
            return new PreviewParams(resolution, streamResolution, 0);
        } else if (isVideo) {
            if (resolution == null) {
                // In video mode an unmapped resolution falls back to 5760x2880, and the third
                // argument is 1 instead of 0.
                resolution = StreamResolution.STREAM_5760_2880_30FPS;
            }
            streamResolution = StreamResolution.STREAM_480_240_30FPS;
            return new PreviewParams(resolution, streamResolution, 1);
        } else {
            // For the photo path the looked-up resolution is discarded, and a fixed 1440x720
            // stream is used whatever the record resolution is.
            resolution = StreamResolution.STREAM_1440_720_30FPS;
            streamResolution = StreamResolution.STREAM_480_240_30FPS;
            return new PreviewParams(resolution, streamResolution, 0);
        }
    }

    @Override
    public LiveParams.LiveParamsSize getLiveParams(CaptureMode captureMode, int width, int height) {
        supportNewCaptureControlFlow();
        RecordResolution recordResolution = new CaptureResolvers.RecordResolutionResolver(camera).getRecordResolution(captureMode);
        if (recordResolution == null) {
            recordResolution = getDefaultRecordResolution(captureMode);
        }
        return new LiveParams.LiveParamsSize(recordResolution.width, recordResolution.height, width, height);
    }

    @Override
    public int getRenderModelType(CaptureMode captureMode, boolean isWideAngle) {
        return 2;
    }

    @Override
    public AssetInfo getConvertAssetInfo(CaptureMode captureMode, boolean isLive) {
        AssetInfo assetInfo = new AssetInfo();
        // A chained assignment sets both flags to true on every call, whether isLive is true or
        // false.
        assetInfo.isVideo = assetInfo.isInsFormat = true;
        assetInfo.offset = camera.getMediaOffset();
        assetInfo.isSelfie = camera.isSelfie();
        assetInfo.captureCameraName = CameraType.ONEX2.type;
        // The crop window is square on both sides: the source side is 3040 and the destination
        // side is 2880, for every mode.
        assetInfo.cropWindowSrcWidth = assetInfo.cropWindowSrcHeight = 3040;
        assetInfo.cropWindowDstWidth = assetInfo.cropWindowDstHeight = 2880;
        assetInfo.cameraLensCount = 2;
        assetInfo.cameraLensType = 41;
        return assetInfo;
    }

    @Override
    public boolean useFullscreenPlayerScreenRatio(CaptureMode captureMode) {
        return true;
    }

    @Override
    public boolean useDefaultPlayerConstraint() {
        return true;
    }

    @Override
    public boolean isFishEyeEdgePaddingOn() {
        return false;
    }

    @Override
    public int getPreviewFitMode(CaptureMode captureMode, boolean isWideAngle) {
        return 0;
    }

    @Override
    public int getPreviewStabType(CaptureMode captureMode, boolean isWideAngle) {
        return 0;
    }

    @Override
    public int getPreviewStitchType(CaptureMode captureMode, boolean isWideAngle) {
        return 0;
    }

    @Override
    public int getPreviewFileType(CaptureMode captureMode, boolean isWideAngle) {
        // Like the other preview getters here, this returns the same constant whatever the mode
        // and wide-angle flag are.
        return 2;
    }

    @Override
    public int getPreviewGyroType(CaptureMode captureMode, boolean isWideAngle) {
        return 26;
    }

    @Override
    public AAARule.Type getAAARuleType() {
        // Every mode uses the OLD rule type for this camera.
        return AAARule.Type.OLD;
    }

    @Override
    public boolean isStabilizeEnabled(boolean isVideo) {
        // The isVideo flag is ignored; stabilization is reported as enabled for both photo and
        // video.
        return true;
    }

    @Override
    public boolean isGestureEnable(CaptureMode captureMode) {
        return true;
    }
}
