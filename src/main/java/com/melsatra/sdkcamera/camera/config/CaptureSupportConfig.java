/*
 * Answers, per capture mode, which capture settings a camera supports and which value each starts
 * with, plus preview, live-stream and asset-conversion parameters. Subclasses supply
 * getRenderModelType and getAAARuleType and override the other hooks. When
 * supportGetParamsFromJson is true, the constructor builds a CameraParamsParser and the
 * getSupport*List methods read their lists from it; otherwise they return empty lists, except the
 * live bitrate list, which has fixed entries. Each getDefault* method that reads a list takes its
 * first entry and falls back to a fixed constant when the list is empty. Shutter lists are further
 * narrowed from live camera state: burst count and time, timelapse interval, recording frame rate
 * and the exposure resolved for the mode.
 */
package com.melsatra.sdkcamera.camera.config;

import com.melsatra.graphicpath.render.source.AssetInfo;
import com.melsatra.insta360.basecamera.camera.BaseCamera;
import com.melsatra.insta360.basecamera.camera.setting.StreamResolution;
import com.melsatra.onecamera.camerarequest.WindowCropInfo;
import com.melsatra.sdkcamera.camera.config.json.CameraParamsParser;
import com.melsatra.sdkcamera.camera.model.AAARule;
import com.melsatra.sdkcamera.camera.model.AEB;
import com.melsatra.sdkcamera.camera.model.AccelerateFrequency;
import com.melsatra.sdkcamera.camera.model.BurstCapture;
import com.melsatra.sdkcamera.camera.model.CaptureMode;
import com.melsatra.sdkcamera.camera.model.CaptureSetting;
import com.melsatra.sdkcamera.camera.model.DarkEisType;
import com.melsatra.sdkcamera.camera.model.EV;
import com.melsatra.sdkcamera.camera.model.EVInterval;
import com.melsatra.sdkcamera.camera.model.Exposure;
import com.melsatra.sdkcamera.camera.model.GammaMode;
import com.melsatra.sdkcamera.camera.model.HdrStatus;
import com.melsatra.sdkcamera.camera.model.ILogStatus;
import com.melsatra.sdkcamera.camera.model.ISO;
import com.melsatra.sdkcamera.camera.model.ISOTopLimit;
import com.melsatra.sdkcamera.camera.model.InternalSplicing;
import com.melsatra.sdkcamera.camera.model.Interval;
import com.melsatra.sdkcamera.camera.model.Latency;
import com.melsatra.sdkcamera.camera.model.LiveBitrate;
import com.melsatra.sdkcamera.camera.model.PanoExposureMode;
import com.melsatra.sdkcamera.camera.model.PhotoResolution;
import com.melsatra.sdkcamera.camera.model.RawType;
import com.melsatra.sdkcamera.camera.model.RecordDuration;
import com.melsatra.sdkcamera.camera.model.RecordResolution;
import com.melsatra.sdkcamera.camera.model.Shutter;
import com.melsatra.sdkcamera.camera.model.ShutterMode;
import com.melsatra.sdkcamera.camera.model.WB;
import com.melsatra.sdkcamera.camera.model.proto.PhotoHdrType;
import com.melsatra.sdkcamera.camera.preview.PreviewParams;
import com.melsatra.sdkcamera.camera.resolution.PreviewStreamResolution;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Stores all configurations of a specific camera
 * <p>
 * 存储相机的特定配置项
 */
public abstract class CaptureSupportConfig {

    /**
     * Camera whose live state (sensor mode, burst, timelapse, ISO limit, streams) the queries
     * read; set once in the constructor.
     */
    final BaseCamera camera;
    /**
     * Stays null unless supportGetParamsFromJson returned true at construction; each getSupport*
     * method checks it and returns an empty list when null, so defaults then come from the
     * fallback constants.
     */
    public CameraParamsParser cameraParamsParser;

    CaptureSupportConfig(BaseCamera camera) {
        this.camera = camera;
        // supportGetParamsFromJson and supportNewCaptureControlFlow are virtual calls made during
        // construction, so a subclass override runs before that subclass's own field initializers
        // and must not depend on them.
        if (supportGetParamsFromJson()) {
            cameraParamsParser = new CameraParamsParser(camera, supportNewCaptureControlFlow());
        }
    }

    /**
     * Each concrete config decides the render model for a mode, separately for playback and live
     * preview.
     */
    public abstract int getRenderModelType(CaptureMode captureMode, boolean isPlayback);

    public int getPreviewFileType(CaptureMode captureMode, boolean isPlayback) {
        return 0;
    }

    public int getPreviewStitchType(CaptureMode captureMode, boolean isPlayback) {
        return 0;
    }

    /**
     * Stabilization is on for live preview and off for playback unless a subclass overrides this.
     */
    public boolean isStabilizeEnabled(boolean isPlayback) {
        return !isPlayback;
    }

    public int getPreviewStabType(CaptureMode captureMode, boolean isPlayback) {
        return 0;
    }

    public int getPreviewFitMode(CaptureMode captureMode, boolean isSphericalScreenRatio) {
        return 3;
    }

    public int getPreviewGyroType(CaptureMode captureMode, boolean isPlayback) {
        return -1;
    }

    /**
     * True only on a dual-sensor camera and when the mode is not BULLETTIME; a camera that is not
     * in dual-sensor mode yields false for every mode.
     */
    public boolean useFullscreenPlayerScreenRatio(CaptureMode captureMode) {
        return camera.isCameraDualSensorMode()
                && captureMode != CaptureMode.BULLETTIME;
    }

    public boolean isRotateScreenRatioEnabled(CaptureMode captureMode) {
        return false;
    }

    public boolean isRotateEnabled() {
        return false;
    }

    public boolean supportDynamicAlpha() {
        return false;
    }

    public boolean isFishEyeEdgePaddingOn() {
        return true;
    }

    public boolean supportBlendUsingFisheyeMask() {
        return false;
    }

    /**
     * Gestures are disabled on a single-sensor camera and in BULLETTIME; every other combination
     * allows them.
     */
    public boolean isGestureEnable(CaptureMode captureMode) {
        return !camera.isCameraSingleSensorMode() && captureMode != CaptureMode.BULLETTIME;
    }

    /**
     * Needs at least two I-Log statuses, since a single entry leaves nothing to switch, and the
     * camera's main video encode type must equal 1; with no parser the list is empty, so this is
     * false.
     */
    public boolean isSupportILog(CaptureMode captureMode) {
        return this.getSupportILogStatusList(captureMode).size() > 1 && camera.getMainVideoEncodeType() == 1;
    }

    public boolean isDualStream(PreviewStreamResolution streamResolution) {
        return false;
    }

    /**
     * Any type other than OLD counts as the new rule, including a null type; isAAAModeSupported
     * then returns false for null, which empties the shutter lists for burst, photo and video
     * modes in getSupportShutterList.
     */
    public boolean supportNewAAARule() {
        return getAAARuleType() != AAARule.Type.OLD;
    }

    public boolean useDefaultPlayerConstraint() {
        return false;
    }

    public int getAIStitchVersion() {
        return 0;
    }

    public int getCaptureMinBatteryLevel() {
        return 5;
    }

    public boolean supportGetParamsFromJson() {
        return false;
    }

    public boolean supportNewCaptureControlFlow() {
        return false;
    }

    /**
     * Builds the settings this setting depends on in three layers: the parser's list, a fixed
     * per-setting list, then the subclass hook getExtraDependOnList. distinct keeps the first
     * occurrence and the order, so a parser list [ISO] for EXPOSURE gives [ISO, SHUTTER,
     * DARK_EIS_ENABLE, ISO_TOP_LIMIT, PANO_EXPOSURE_MODE].
     */
    public List<CaptureSetting> getDependOnList(CaptureMode captureMode, CaptureSetting captureSetting) {
        List<CaptureSetting> dependOnList = new ArrayList<>();
        if (cameraParamsParser != null) {
            dependOnList.addAll(cameraParamsParser.getDependOnList(captureMode, captureSetting));
        }
        switch (captureSetting) {
            case EXPOSURE:
                dependOnList.add(CaptureSetting.SHUTTER);
                dependOnList.add(CaptureSetting.DARK_EIS_ENABLE);
                dependOnList.add(CaptureSetting.ISO);
                dependOnList.add(CaptureSetting.ISO_TOP_LIMIT);
                dependOnList.add(CaptureSetting.PANO_EXPOSURE_MODE);
                break;
            case AEB:
                dependOnList.add(CaptureSetting.EV_INTERVAL);
                break;
            case RECORD_RESOLUTION:
                dependOnList.add(CaptureSetting.SHUTTER);
                break;
            case BURST_CAPTURE:
                dependOnList.add(CaptureSetting.SHUTTER);
                break;
            // Settings without a fixed entry rely only on the parser and the subclass hook.
            default:
                break;
        }
        dependOnList.addAll(getExtraDependOnList(captureMode, captureSetting));
        return dependOnList.stream()
                .distinct()
                .collect(Collectors.toList());
    }

    /**
     * Subclass hook appended last in getDependOnList; the base adds nothing.
     */
    public List<CaptureSetting> getExtraDependOnList(CaptureMode captureMode, CaptureSetting captureSetting) {
        return Collections.emptyList();
    }

    public ShutterMode getDefaultShutterMode(CaptureMode captureMode) {
        return ShutterMode.AUTO;
    }

    public List<ShutterMode> getSupportShutterModeList(CaptureMode captureMode) {
        return Collections.emptyList();
    }

    public LiveBitrate getDefaultLiveBitrate(CaptureMode captureMode) {
        // With no parser the built-in list begins with BITRATE2, so BITRATE2 is the default; the
        // BITRATE8 fallback applies only when the parser returns an empty list.
        return getSupportLiveBitrateList(captureMode).stream().findFirst().orElse(LiveBitrate.BITRATE8);
    }

    public List<LiveBitrate> getSupportLiveBitrateList(CaptureMode captureMode) {
        if (cameraParamsParser != null) {
            return cameraParamsParser.getSupportLiveBitrateList(captureMode);
        }

        // These four fixed bitrates are used only when no parser exists; this is the only support
        // list here with a non-empty fallback.
        return List.of(LiveBitrate.BITRATE2,
                LiveBitrate.BITRATE4,
                LiveBitrate.BITRATE6,
                LiveBitrate.BITRATE8);
    }

    public DarkEisType getDefaultDarkEis(CaptureMode captureMode) {
        return getSupportDarkEisList(captureMode).stream().findFirst().orElse(DarkEisType.OFF);
    }

    /**
     * Lists the settings a mode exposes; empty without a parser.
     */
    public List<CaptureSetting> getSupportCaptureSettings(CaptureMode captureMode) {
        if (cameraParamsParser != null) {
            return cameraParamsParser.getSupportCaptureSettings(captureMode);
        }

        return Collections.emptyList();
    }

    public List<Latency> getSupportLatencyList(CaptureMode captureMode) {
        if (cameraParamsParser != null) {
            return cameraParamsParser.getSupportLatencyList(captureMode);
        }

        return Collections.emptyList();
    }

    /**
     * Returns LATENCY_NONE regardless of the supported latency list, unlike the defaults here that
     * take a list's first entry.
     */
    public Latency getDefaultLatency(CaptureMode captureMode) {
        return Latency.LATENCY_NONE;
    }

    public List<PanoExposureMode> getSupportPanoExposureModeList(CaptureMode captureMode) {
        if (cameraParamsParser != null) {
            return cameraParamsParser.getSupportPanoExposureModeList(captureMode);
        }

        return Collections.emptyList();
    }

    public PanoExposureMode getDefaultPanoExposureMode(CaptureMode captureMode) {
        return PanoExposureMode.OFF;
    }

    public List<DarkEisType> getSupportDarkEisList(CaptureMode captureMode) {
        if (cameraParamsParser != null) {
            return cameraParamsParser.getSupportDarkEisList(captureMode);
        }

        return Collections.emptyList();
    }

    public List<HdrStatus> getSupportHdrStatusList(CaptureMode captureMode) {
        if (cameraParamsParser != null) {
            return cameraParamsParser.getSupportHDRStatusList(captureMode);
        }

        return Collections.emptyList();
    }

    public HdrStatus getDefaultHdrStatus(CaptureMode captureMode) {
        return getSupportHdrStatusList(captureMode).stream().findFirst().orElse(HdrStatus.OFF);
    }

    public List<RawType> getSupportRawTypeList(CaptureMode captureMode) {
        if (cameraParamsParser != null) {
            return cameraParamsParser.getSupportRawTypeList(captureMode);
        }

        return Collections.emptyList();
    }

    public RawType getDefaultRawType(CaptureMode captureMode) {
        return getSupportRawTypeList(captureMode).stream().findFirst().orElse(RawType.OFF);
    }

    public List<ISO> getSupportISOList(CaptureMode captureMode) {
        if (cameraParamsParser != null) {
            return cameraParamsParser.getSupportISOList(captureMode);
        }

        return Collections.emptyList();
    }

    public ISO getDefaultISO(CaptureMode captureMode) {
        return getSupportISOList(captureMode).stream().findFirst().orElse(ISO.ISO_AUTO);
    }

    /**
     * Starts from the parser's shutter list and narrows it by the current capture state. The path
     * depends first on supportNewAAARule, then on whether the mode is BURST, another photo mode or
     * a video mode.
     */
    public List<Shutter> getSupportShutterList(CaptureMode captureMode) {
        List<Shutter> shutterList;

        if (cameraParamsParser != null) {
            shutterList = cameraParamsParser.getSupportShutterList(captureMode);
        } else {
            shutterList = Collections.emptyList();
        }

        RecordResolution recordResolution;
        // return value is not used here
        supportNewCaptureControlFlow();
        // Record resolution comes from the Akiko resolver when it yields one, else from the mode's
        // default; only its fps is used, to cap video shutters.
        RecordResolution akikoRecordResolution =
                new AkikoCaptureResolvers.RecordResolutionResolver(camera).getRecordResolution(captureMode);
        if (akikoRecordResolution != null) {
            recordResolution = akikoRecordResolution;
        } else {
            recordResolution = getDefaultRecordResolution(captureMode);
        }
        int fps = recordResolution.fps;

        // valueOf returns null for a count and time pair it does not recognise, and the mode's
        // default burst setting replaces it. That default is new BurstCapture(8, 1) when no list
        // exists.
        BurstCapture burstCapture = BurstCapture.valueOf(camera.getBurstCaptureNum(captureMode.nativeValue),
                camera.getBurstCaptureTime(captureMode.nativeValue));
        if (burstCapture == null) {
            burstCapture = getDefaultBurstCapture(captureMode);
        }
        int burstNum = burstCapture.num;
        int burstTime = burstCapture.time;

        // Under the new rule, each mode branch first requires isAAAModeSupported for the mode's
        // resolved exposure; otherwise the result is empty.
        if (supportNewAAARule()) {
            // BURST is tested before the generic photo check, so the burst cap applies to it
            // instead of the photo branch.
            if (captureMode == CaptureMode.BURST) {
                if (!isAAAModeSupported(captureMode)) {
                    return Collections.emptyList();
                }
                return shutterList.stream()
                        .filter(shutter -> {
                            // The cap equals burstTime / burstNum: num 8 over time 1 gives 1 / (8
                            // / 1) = 0.125, so only shutters with nativeValue up to 0.125 remain.
                            // A time of 0 makes the cap 0, and a num of 0 makes it infinite, so
                            // every shutter passes.
                            double max = 1f / ((double) burstNum / burstTime);
                            return shutter.nativeValue <= max;
                        })
                        .collect(Collectors.toList());
            } else if (captureMode.isPhotoMode()) {
                // A photo mode other than BURST that passes the check is not filtered; it falls
                // through to return the whole parser list at the end.
                if (!isAAAModeSupported(captureMode)) {
                    return Collections.emptyList();
                }
            } else if (captureMode.isVideoMode()) {
                if (!isAAAModeSupported(captureMode)) {
                    return Collections.emptyList();
                }
                // Uses the camera's current timelapse interval for the mode, or the mode's default
                // interval when nativeValueOf does not recognise the camera's value.
                Interval interval = Objects.requireNonNullElseGet(
                        Interval.nativeValueOf(camera.getTimelapseParams(captureMode.getTimelapseMode()).mIntervalMs),
                        () -> getDefaultInterval(captureMode));
                return shutterList.stream()
                        .filter(shutter -> {
                            if (captureMode == CaptureMode.TIMELAPSE) {
                                // SHUTTER_AUTO is always kept. Timelapse caps the shutter at the
                                // interval value divided by 1000, so 2000 allows up to 2.0. Other
                                // video modes keep a shutter only if 1 / shutter is at least the
                                // fps: at 30 fps, 1/30 passes and 1/25 (25 < 30) is dropped.
                                return shutter == Shutter.SHUTTER_AUTO || shutter.nativeValue <= interval.nativeValue / 1000.0;
                            } else {
                                return shutter == Shutter.SHUTTER_AUTO || 1.0 / shutter.nativeValue >= fps;
                            }
                        })
                        .collect(Collectors.toList());
            } else {
                return Collections.emptyList();
            }
        } else {
            // Old rule: the resolved exposure mode, not isAAAModeSupported, decides which shutters
            // are offered.
            Exposure exposure = ExposureResolvers.ExposureResolver.resolveExposure(captureMode, camera, captureMode.nativeValue);
            if (captureMode == CaptureMode.BURST) {
                return shutterList.stream()
                        .filter(shutter -> {
                            // Same burst cap as the new rule but in float arithmetic, and no
                            // exposure check applies.
                            float max = 1f / ((float) burstNum / burstTime);
                            return shutter.nativeValue <= max;
                        })
                        .collect(Collectors.toList());
            } else if (captureMode.isPhotoMode()) {
                // In photo modes only SHUTTER_FIRST (capped at 1.0) and MANUAL (unfiltered) offer
                // shutters; every other exposure gets an empty list.
                switch (exposure) {
                    case SHUTTER_FIRST:
                        return shutterList.stream()
                                .filter(shutter -> {
                                    float max = 1f;
                                    return shutter.nativeValue <= max;
                                })
                                .collect(Collectors.toList());
                    case MANUAL:
                        return shutterList;
                    default:
                        return Collections.emptyList();
                }
            } else if (captureMode.isVideoMode()) {
                Interval interval = Interval.nativeValueOf(camera.getTimelapseParams(captureMode.getTimelapseMode()).mIntervalMs);
                // As in the new-rule branch, an unrecognised camera interval is replaced with
                // this mode's default before its value is read.
                if (interval == null) {
                    interval = getDefaultInterval(captureMode);
                }
                int intervalMs = interval.nativeValue;

                // In video modes only MANUAL offers shutters, and unlike the new rule SHUTTER_AUTO
                // gets no special pass; it must meet the same cap.
                switch (exposure) {
                    case MANUAL:
                        return shutterList.stream()
                                .filter(shutter -> {
                                    // 延时摄影最大快门值需要根据延时间隔而定
                                    if (captureMode == CaptureMode.TIMELAPSE) {
                                        return shutter.nativeValue <= intervalMs / 1000.0;
                                    } else {
                                        return 1.0 / shutter.nativeValue >= fps;
                                    }
                                })
                                .collect(Collectors.toList());
                    default:
                        return Collections.emptyList();
                }
            } else {
                return Collections.emptyList();
            }
        }

        // Reached only from the new-rule photo branch, which returns the parser list unchanged.
        return shutterList;
    }

    /**
     * Takes the first shutter left after getSupportShutterList's filtering, or SHUTTER_AUTO when
     * filtering leaves none.
     */
    public Shutter getDefaultShutter(CaptureMode captureMode) {
        return getSupportShutterList(captureMode).stream().findFirst().orElse(Shutter.SHUTTER_AUTO);
    }

    public List<WB> getSupportWBList(CaptureMode captureMode) {
        if (cameraParamsParser != null) {
            return cameraParamsParser.getSupportWBList(captureMode);
        }

        return Collections.emptyList();
    }

    public WB getDefaultWB(CaptureMode captureMode) {
        return getSupportWBList(captureMode).stream().findFirst().orElse(WB.WB_AUTO);
    }

    public AEB getDefaultAEB(CaptureMode captureMode) {
        return getSupportAEBList(captureMode).stream().findFirst().orElse(AEB.AEB_3);
    }

    public List<AEB> getSupportAEBList(CaptureMode captureMode) {
        if (cameraParamsParser != null) {
            return cameraParamsParser.getSupportAEBList(captureMode);
        }

        return Collections.emptyList();
    }

    public List<EV> getSupportEVList(CaptureMode captureMode) {
        if (cameraParamsParser != null) {
            return cameraParamsParser.getSupportEVList(captureMode);
        }

        return Collections.emptyList();
    }

    public EV getDefaultEV(CaptureMode captureMode) {
        return getSupportEVList(captureMode).stream().findFirst().orElse(EV.EV_0);
    }

    public Exposure getDefaultExposure(CaptureMode captureMode) {
        // The default is the parser's first entry, while getSupportShutterList and
        // isAAAModeSupported read the camera's live exposure through ExposureResolver.
        return getSupportExposureList(captureMode).stream().findFirst().orElse(Exposure.AUTO);
    }

    public List<Exposure> getSupportExposureList(CaptureMode captureMode) {
        if (cameraParamsParser != null) {
            return cameraParamsParser.getSupportExposureList(captureMode);
        }

        return Collections.emptyList();
    }

    public List<BurstCapture> getSupportBurstCaptureList(CaptureMode captureMode) {
        if (cameraParamsParser != null) {
            return cameraParamsParser.getSupportBurstCaptureList(captureMode);
        }

        return Collections.emptyList();
    }

    public BurstCapture getDefaultBurstCapture(CaptureMode captureMode) {
        // With an empty burst list, a fresh BurstCapture(8, 1) is built on each call;
        // getSupportShutterList relies on this when the camera's burst pair is unrecognised.
        return getSupportBurstCaptureList(captureMode).stream().findFirst().orElse(new BurstCapture(8, 1));
    }

    public List<RecordDuration> getSupportRecordDurationList(CaptureMode captureMode) {
        if (cameraParamsParser != null) {
            return cameraParamsParser.getSupportRecordDurationList(captureMode);
        }

        return Collections.emptyList();
    }

    public RecordDuration getDefaultRecordDuration(CaptureMode captureMode) {
        return getSupportRecordDurationList(captureMode).stream().findFirst().orElse(RecordDuration.DURATION_15M);
    }

    public List<Interval> getSupportIntervalList(CaptureMode captureMode) {
        if (cameraParamsParser != null) {
            return cameraParamsParser.getSupportIntervalList(captureMode);
        }

        return Collections.emptyList();
    }

    /**
     * getSupportShutterList also uses this when the camera's timelapse interval is unrecognised,
     * so changing a mode's interval list shifts that shutter cap.
     */
    public Interval getDefaultInterval(CaptureMode captureMode) {
        return getSupportIntervalList(captureMode).stream().findFirst().orElse(Interval.INTERVAL_3);
    }

    public List<GammaMode> getSupportGammaModeList(CaptureMode captureMode) {
        if (cameraParamsParser != null) {
            return cameraParamsParser.getSupportGammaModeList(captureMode);
        }

        return Collections.emptyList();
    }

    public GammaMode getDefaultGammaMode(CaptureMode captureMode) {
        return getSupportGammaModeList(captureMode).stream().findFirst().orElse(GammaMode.STAND);
    }

    /**
     * A parser list with fewer than two entries offers no choice and is replaced by an empty list,
     * so getDefaultInternalSplicing then yields OFF even if the single entry was something else.
     */
    public List<InternalSplicing> getSupportInternalSplicingList(CaptureMode captureMode) {
        if (cameraParamsParser != null) {
            List<InternalSplicing> list = cameraParamsParser.getSupportInternalSplicingList(captureMode);
            if (list.size() > 1)
                return list;
        }
        return Collections.emptyList();
    }

    public InternalSplicing getDefaultInternalSplicing(CaptureMode captureMode) {
        return getSupportInternalSplicingList(captureMode).stream().findFirst().orElse(InternalSplicing.OFF);
    }

    public List<ISOTopLimit> getSupportISOTopLimitList(CaptureMode captureMode) {
        if (cameraParamsParser != null) {
            return cameraParamsParser.getSupportISOTopLimitList(captureMode);
        }

        return Collections.emptyList();
    }

    public ISOTopLimit getDefaultISOTopLimit(CaptureMode captureMode) {
        return getSupportISOTopLimitList(captureMode).stream().findFirst().orElse(ISOTopLimit.ISO_TOP_LIMIT_AUTO);
    }

    public List<EVInterval> getSupportEVIntervalList(CaptureMode captureMode) {
        if (cameraParamsParser != null) {
            return cameraParamsParser.getSupportEVIntervalList(captureMode);
        }

        return Collections.emptyList();
    }

    public EVInterval getDefaultEVInterval(CaptureMode captureMode) {
        return getSupportEVIntervalList(captureMode).stream().findFirst().orElse(EVInterval.EV_INTERVAL_3);
    }

    public List<AccelerateFrequency> getSupportAccelerateFrequencyList(CaptureMode captureMode) {
        if (cameraParamsParser != null) {
            return cameraParamsParser.getSupportAccelerateFrequencyList(captureMode);
        }

        return Collections.emptyList();
    }

    public AccelerateFrequency getDefaultAccelerateFrequency(CaptureMode captureMode) {
        return getSupportAccelerateFrequencyList(captureMode).stream().findFirst().orElse(AccelerateFrequency.SPEED_AUTO);
    }

    public List<ILogStatus> getSupportILogStatusList(CaptureMode captureMode) {
        if (cameraParamsParser != null) {
            return cameraParamsParser.getSupportILogStatusList(captureMode);
        }

        return Collections.emptyList();
    }

    public ILogStatus getDefaultILogStatus(CaptureMode captureMode) {
        return getSupportILogStatusList(captureMode).stream().findFirst().orElse(ILogStatus.OFF);
    }

    public List<PhotoHdrType> getSupportPhotoHdrTypeList(CaptureMode captureMode) {
        if (cameraParamsParser != null) {
            return cameraParamsParser.getSupportPhotoHdrTypeList(captureMode);
        }

        return Collections.emptyList();
    }

    public PhotoHdrType getDefaultPhotoHdrType(CaptureMode captureMode) {
        return getSupportPhotoHdrTypeList(captureMode).stream().findFirst().orElse(PhotoHdrType.HDR_OFF);
    }

    public List<CaptureMode> getSupportLiveCaptureMode() {
        if (cameraParamsParser != null) {
            return cameraParamsParser.getSupportLiveCaptureMode();
        }

        return Collections.emptyList();
    }

    public List<CaptureMode> getSupportVideoCaptureMode() {
        if (cameraParamsParser != null) {
            return cameraParamsParser.getSupportVideoCaptureMode();
        }

        return Collections.emptyList();
    }

    public List<CaptureMode> getSupportPhotoCaptureMode() {
        if (cameraParamsParser != null) {
            return cameraParamsParser.getSupportPhotoCaptureMode();
        }

        return Collections.emptyList();
    }

    /**
     * Concatenates live, video and photo modes, then sorts with GeneralSubModeComparator; a mode
     * that appears in more than one list is kept each time.
     */
    public List<CaptureMode> getAllSupportCaptureMode() {
        List<CaptureMode> liveCaptureModeList = getSupportLiveCaptureMode();
        List<CaptureMode> videoCaptureModeList = getSupportVideoCaptureMode();
        List<CaptureMode> photoCaptureModeList = getSupportPhotoCaptureMode();
        return Stream.concat(Stream.concat(liveCaptureModeList.stream(), videoCaptureModeList.stream()), photoCaptureModeList.stream())
                .sorted(new CaptureMode.GeneralSubModeComparator())
                .collect(Collectors.toList());
    }

    public RecordResolution getDefaultRecordResolution(CaptureMode captureMode) {
        // With no parser this is CAPTURE_3840_1920_30FPS, whose fps field then caps video shutters
        // in getSupportShutterList.
        return getSupportRecordResolutionList(captureMode).stream().findFirst().orElse(RecordResolution.CAPTURE_3840_1920_30FPS);
    }

    public List<RecordResolution> getSupportRecordResolutionList(CaptureMode captureMode) {
        if (cameraParamsParser != null) {
            return cameraParamsParser.getSupportRecordResolutionList(captureMode);
        }

        return Collections.emptyList();
    }

    public PhotoResolution getDefaultPhotoResolution(CaptureMode captureMode) {
        return getSupportPhotoResolutionList(captureMode).stream().findFirst().orElse(PhotoResolution.PHOTO_11968_5984);
    }

    public List<PhotoResolution> getSupportPhotoResolutionList(CaptureMode captureMode) {
        if (cameraParamsParser != null) {
            return cameraParamsParser.getSupportPhotoResolutionList(captureMode);
        }

        return Collections.emptyList();
    }

    /**
     * Fills conversion metadata from the camera's current state; the result always marks the asset
     * as video in the Ins format.
     */
    public AssetInfo getConvertAssetInfo(CaptureMode captureMode, boolean isX3Gyro) {
        AssetInfo assetInfo = new AssetInfo();
        assetInfo.isVideo = true;
        assetInfo.isInsFormat = true;
        assetInfo.offset = camera.getMediaOffset();
        assetInfo.isSelfie = camera.isSelfie();
        assetInfo.captureCameraName = camera.getCameraType();
        // isX3Selfie is set for BULLETTIME and SELFIE_RECORD only.
        assetInfo.isX3Selfie = captureMode == CaptureMode.BULLETTIME
                || captureMode == CaptureMode.SELFIE_RECORD;
        // SELFIE_RECORD counts as two lenses even when the camera is not in dual-sensor mode, and
        // dual-sensor mode gives 2 for any mode.
        if (camera.isCameraDualSensorMode()
                || captureMode == CaptureMode.SELFIE_RECORD) {
            assetInfo.cameraLensCount = 2;
        } else {
            assetInfo.cameraLensCount = 1;
        }
        assetInfo.cameraLensType = camera.getLensType();
        WindowCropInfo windowCropInfo = camera.getWindowCropInfo();
        // Crop fields are copied only when the camera reports crop info; otherwise they keep
        // whatever AssetInfo starts with.
        if (windowCropInfo != null) {
            assetInfo.cropWindowSrcWidth = windowCropInfo.getSrcWidth();
            assetInfo.cropWindowSrcHeight = windowCropInfo.getSrcHeight();
            assetInfo.cropWindowDstWidth = windowCropInfo.getDstWidth();
            assetInfo.cropWindowDstHeight = windowCropInfo.getDstHeight();
            assetInfo.cropOffsetX = windowCropInfo.getOffsetX();
            assetInfo.cropOffsetY = windowCropInfo.getOffsetY();
        }
        return assetInfo;
    }

    /**
     * Final, so every subclass shares this check: it resolves the mode's exposure from the camera,
     * then accepts it according to the rule type.
     */
    protected final boolean isAAAModeSupported(CaptureMode captureMode) {
        Exposure exposure = ExposureResolvers.ExposureResolver.resolveExposure(captureMode, camera, captureMode.nativeValue);

        AAARule.Type type = getAAARuleType();
        // A missing rule type rejects every mode.
        if (type == null) return false;

        switch (type) {
            case OLD:
                // OLD accepts every exposure.
                return true;
            case AUTO_M_APART:
                return List.of(Exposure.SHUTTER_FIRST,
                                Exposure.ISO_FIRST,
                                Exposure.MANUAL,
                                Exposure.AUTO)
                        .contains(exposure);
            case NEW_FROM_X3:
                return List.of(Exposure.SHUTTER_FIRST,
                                Exposure.ISO_FIRST,
                                Exposure.MANUAL,
                                Exposure.AUTO)
                        .contains(exposure);
            // NEW_FROM_RS accepts AUTO only when an ISO top limit other than ISO_TOP_LIMIT_AUTO is
            // set; AUTO with the auto top limit returns false.
            case NEW_FROM_RS:
                ISOTopLimit isoTopLimit = ISOTopLimit.nativeValueOf(camera.getISOTopLimit(captureMode.nativeValue));
                return List.of(Exposure.SHUTTER_FIRST,
                                Exposure.ISO_FIRST,
                                Exposure.MANUAL)
                        .contains(exposure)
                        || (exposure == Exposure.AUTO && isoTopLimit != ISOTopLimit.ISO_TOP_LIMIT_AUTO);
        }
        // Reached only for a rule type that none of the four cases handles.
        throw new IncompatibleClassChangeError();
    }

    /**
     * Package-private hook naming the rule set that supportNewAAARule and isAAAModeSupported read.
     */
    abstract AAARule.Type getAAARuleType();

    /**
     * For LIVE_ANIMATION the result depends on the concrete config class. Only
     * PlaneCaptureConfig yields PLANE.
     */
    public LiveParams.LiveType getLiveType(CaptureMode captureMode) {
        // LIVE maps to panoramic stitching; every mode other than LIVE and LIVE_ANIMATION maps to
        // OTHER_RECORDING.
        switch (captureMode) {
            case LIVE:
                return LiveParams.LiveType.PANO_STITCH;
            case LIVE_ANIMATION:
                if (this instanceof PlaneCaptureConfig) {
                    return LiveParams.LiveType.PLANE;
                } else {
                    return LiveParams.LiveType.PANO_CAPTURE;
                }
            default:
                return LiveParams.LiveType.OTHER_RECORDING;
        }
    }

    /**
     * Sizes the live stream from the resolved record resolution: the Akiko resolver's result or,
     * if that is null, the mode's default.
     */
    public LiveParams.LiveParamsSize getLiveParams(CaptureMode captureMode, int screenWidth, int screenHeight) {
        // return value is not used here
        this.supportNewCaptureControlFlow();
        RecordResolution recordResolution = new AkikoCaptureResolvers.RecordResolutionResolver(camera).getRecordResolution(captureMode);
        if (recordResolution == null) {
            recordResolution = this.getDefaultRecordResolution(captureMode);
        }
        // Four live presets map to fixed sizes, with 960P and 1080P both giving 1920x1080; any
        // other resolution passes its own width and height along with the screen size.
        switch (recordResolution) {
            case CAPTURE_720P_30FPS_LIVE_16_9:
                return new LiveParams.LiveParamsSize(1600, 960, screenWidth, screenHeight);
            case CAPTURE_960P_30FPS_LIVE_16_9:
            case CAPTURE_1080P_30FPS_LIVE_16_9:
                return new LiveParams.LiveParamsSize(1920, 1080, screenWidth, screenHeight);
            case CAPTURE_1280P_30FPS_LIVE_16_9:
                return new LiveParams.LiveParamsSize(2720, 1530, screenWidth, screenHeight);
            default:
                return new LiveParams.LiveParamsSize(recordResolution.width, recordResolution.height, screenWidth, screenHeight);
        }
    }

    /**
     * The base ignores the selfie, screen and recording flags: the first stream is the camera's
     * current one, or 1280x960 at 30 fps when that is null, and the second is fixed at 424x240 at
     * 15 fps.
     */
    public PreviewParams getPreviewParams(CaptureMode captureMode, boolean isSelfie, boolean isPrimaryScreen, boolean isRecording) {
        return new PreviewParams(
                Objects.requireNonNullElse(camera.getCurFirstStreamResolution(), StreamResolution.STREAM_1280_960_30FPS),
                StreamResolution.STREAM_424_240_15FPS,
                0);
    }

    /**
     * The base returns the same result as getConvertAssetInfo; subclasses can override this to
     * build the stabilized conversion differently.
     */
    public AssetInfo getStabConvertAssetInfo(CaptureMode captureMode, boolean isX3Gyro) {
        return getConvertAssetInfo(captureMode, isX3Gyro);
    }
}
