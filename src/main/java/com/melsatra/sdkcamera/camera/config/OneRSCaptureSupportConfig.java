/*
 * Answers, per capture mode, which capture settings the camera offers, which values each setting
 * may take and which value each starts on, plus the preview, live and export parameters used for
 * it. Most answers are fixed lists picked by a switch on the mode. A few read live state through
 * the inherited camera field: the bracket count, the getFlowstateEnable flag, the firmware
 * version, the exposure in use and the current first stream resolution. The answers that depend on
 * resolution (shutter filtering, live frame size, preview streams) first call
 * supportNewCaptureControlFlow and then ask a RecordResolutionResolver for the mode's resolution,
 * using getDefaultRecordResolution when it yields null. Several defaults are picked in step with
 * their lists, so the EV-interval default for each of the four bracket counts lies inside that
 * count's interval list.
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
import com.melsatra.sdkcamera.util.MathUtils;

import java.util.List;

/**
 * Every override here is final, so a subclass cannot change these per-mode answers. The class
 * holds no fields of its own, so each answer reflects the camera's state at the moment of the
 * call.
 */
public final class OneRSCaptureSupportConfig extends CaptureSupportConfig {

    /**
     * The camera goes to the parent, which keeps it in the camera field. The bracket, flag,
     * firmware, offset, selfie and stream queries below read that field on every call.
     */
    public OneRSCaptureSupportConfig(BaseCamera camera) {
        super(camera);
    }

    /**
     * One fixed rule type for every mode and every camera state.
     */
    @Override
    public final AAARule.Type getAAARuleType() {
        return AAARule.Type.NEW_FROM_RS;
    }

    /**
     * Returns false for every mode, so the fullscreen player screen ratio is never chosen by this
     * configuration.
     */
    @Override
    public final boolean useFullscreenPlayerScreenRatio(CaptureMode mode) {
        return false;
    }

    /**
     * The same four bracket counts for every mode, whose argument is ignored. AEB_3 is also
     * getDefaultAEB's answer and the fallback used when the camera's bracket count cannot be
     * mapped.
     */
    @Override
    public final List<AEB> getSupportAEBList(CaptureMode mode) {
        return java.util.List.of(AEB.AEB_3, AEB.AEB_5, AEB.AEB_7, AEB.AEB_9);
    }

    /**
     * Seventeen EV steps for every mode, running from EV_MINUS_4 up to EV_4 with EV_0,
     * getDefaultEV's answer, in the middle. List.of makes the list unmodifiable, so a caller that
     * adds or removes entries gets UnsupportedOperationException.
     */
    @Override
    public final List<EV> getSupportEVList(CaptureMode mode) {
        return java.util.List.of(EV.EV_MINUS_4, EV.EV_MINUS_3P5, EV.EV_MINUS_3, EV.EV_MINUS_2P5, EV.EV_MINUS_2, EV.EV_MINUS_1P5, EV.EV_MINUS_1, EV.EV_MINUS_0P5, EV.EV_0, EV.EV_0P5, EV.EV_1, EV.EV_1P5, EV.EV_2, EV.EV_2P5, EV.EV_3, EV.EV_3P5, EV.EV_4);
    }

    /**
     * The allowed bracket spacings depend on how many frames the camera is set to bracket for this
     * mode. The more frames, the shorter the list: AEB_3 gets twelve steps up to EV_INTERVAL_40,
     * AEB_5 gets six up to EV_INTERVAL_20, AEB_7 gets four up to EV_INTERVAL_13 and AEB_9 gets
     * three up to EV_INTERVAL_10. The count is read from the camera on every call, so the list
     * follows the camera's setting as soon as it changes.
     */
    @Override
    public final List<EVInterval> getSupportEVIntervalList(CaptureMode mode) {
        // nativeValueOf maps the camera's raw count to an AEB constant. When no constant matches,
        // the null check treats the count as AEB_3, so an unrecognised camera value still yields
        // the widest list rather than nothing.
        AEB aeb = AEB.nativeValueOf(this.camera.getAEBCaptureNum(mode.nativeValue));
        if (aeb == null) {
            aeb = AEB.AEB_3;
        }
        if (AEB.AEB_3.equals(aeb)) {
            return java.util.List.of(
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
            return java.util.List.of(
                    EVInterval.EV_INTERVAL_3,
                    EVInterval.EV_INTERVAL_6,
                    EVInterval.EV_INTERVAL_10,
                    EVInterval.EV_INTERVAL_13,
                    EVInterval.EV_INTERVAL_16,
                    EVInterval.EV_INTERVAL_20
            );
        }
        if (AEB.AEB_7.equals(aeb)) {
            return java.util.List.of(
                    EVInterval.EV_INTERVAL_3,
                    EVInterval.EV_INTERVAL_6,
                    EVInterval.EV_INTERVAL_10,
                    EVInterval.EV_INTERVAL_13
            );
        }
        if (AEB.AEB_9.equals(aeb)) {
            return java.util.List.of(
                    EVInterval.EV_INTERVAL_3,
                    EVInterval.EV_INTERVAL_6,
                    EVInterval.EV_INTERVAL_10
            );
        }
        // Reached only for a non-null AEB constant other than the four handled above; callers then
        // get no interval choices.
        return java.util.Collections.emptyList();
    }

    /**
     * Builds a new mutable ArrayList on each call, so a caller may change the result without
     * affecting later calls. HDR_CAPTURE, NIGHT_SCENE, LIVE_ANIMATION and LIVE get AUTO only.
     * Every other named mode, and any mode the switch does not name, gets AUTO, MANUAL, ISO_FIRST
     * and SHUTTER_FIRST in that order. A null mode throws NullPointerException at the switch, as
     * any switch on an enum does.
     */
    @Override
    public final List<Exposure> getSupportExposureList(CaptureMode mode) {
        java.util.ArrayList<Exposure> result = new java.util.ArrayList<>();
        switch (mode) {
            case CAPTURE_NORMAL:
                result.add(Exposure.AUTO);
                result.add(Exposure.MANUAL);
                result.add(Exposure.ISO_FIRST);
                result.add(Exposure.SHUTTER_FIRST);
                return result;
            case BURST:
                result.add(Exposure.AUTO);
                result.add(Exposure.MANUAL);
                result.add(Exposure.ISO_FIRST);
                result.add(Exposure.SHUTTER_FIRST);
                return result;
            // HDR_CAPTURE, NIGHT_SCENE and LIVE_ANIMATION are AUTO-only, and
            // getSupportCaptureSettings likewise gives them neither ISO nor SHUTTER.
            case HDR_CAPTURE:
                result.add(Exposure.AUTO);
                return result;
            case NIGHT_SCENE:
                result.add(Exposure.AUTO);
                return result;
            case INTERVAL_SHOOTING:
                result.add(Exposure.AUTO);
                result.add(Exposure.MANUAL);
                result.add(Exposure.ISO_FIRST);
                result.add(Exposure.SHUTTER_FIRST);
                return result;
            case STARLAPSE_SHOOTING:
                result.add(Exposure.AUTO);
                result.add(Exposure.MANUAL);
                result.add(Exposure.ISO_FIRST);
                result.add(Exposure.SHUTTER_FIRST);
                return result;
            case RECORD_NORMAL:
                result.add(Exposure.AUTO);
                result.add(Exposure.MANUAL);
                result.add(Exposure.ISO_FIRST);
                result.add(Exposure.SHUTTER_FIRST);
                return result;
            case LOOPER_RECORDING:
                result.add(Exposure.AUTO);
                result.add(Exposure.MANUAL);
                result.add(Exposure.ISO_FIRST);
                result.add(Exposure.SHUTTER_FIRST);
                return result;
            case HDR_RECORD:
                result.add(Exposure.AUTO);
                result.add(Exposure.MANUAL);
                result.add(Exposure.ISO_FIRST);
                result.add(Exposure.SHUTTER_FIRST);
                return result;
            case TIMELAPSE:
                result.add(Exposure.AUTO);
                result.add(Exposure.MANUAL);
                result.add(Exposure.ISO_FIRST);
                result.add(Exposure.SHUTTER_FIRST);
                return result;
            case TIME_SHIFT:
                result.add(Exposure.AUTO);
                result.add(Exposure.MANUAL);
                result.add(Exposure.ISO_FIRST);
                result.add(Exposure.SHUTTER_FIRST);
                return result;
            case SLOW_MOTION:
                result.add(Exposure.AUTO);
                result.add(Exposure.MANUAL);
                result.add(Exposure.ISO_FIRST);
                result.add(Exposure.SHUTTER_FIRST);
                return result;
            case LIVE_ANIMATION:
                result.add(Exposure.AUTO);
                return result;
            case LIVE:
                result.add(Exposure.AUTO);
                return result;
        }
        // Fallback for modes absent from the switch: they get the full four-entry list.
        result.add(Exposure.AUTO);
        result.add(Exposure.MANUAL);
        result.add(Exposure.ISO_FIRST);
        result.add(Exposure.SHUTTER_FIRST);
        return result;
    }

    /**
     * Seventeen ISO values, led by ISO_AUTO, offered only when the inherited isAAAModeSupported
     * check passes for the mode; otherwise the list is empty. Both of getDefaultISO's possible
     * answers, ISO_AUTO and ISO_400, are in this list.
     */
    @Override
    public final List<ISO> getSupportISOList(CaptureMode mode) {
        if (isAAAModeSupported(mode)) {
            return java.util.List.of(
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
        return java.util.Collections.emptyList();
    }

    /**
     * Nine latency choices starting with LATENCY_NONE, the same for every mode; the mode argument
     * is not read.
     */
    @Override
    public final List<Latency> getSupportLatencyList(CaptureMode mode) {
        return java.util.List.of(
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

    /**
     * Starts from one full table, SHUTTER_AUTO first and then the fixed values in table order, and
     * trims it per mode. Every branch that trims returns an empty list when isAAAModeSupported
     * fails, and ordinals the switch does not name get no shutter choices at all.
     */
    @Override
    public final List<Shutter> getSupportShutterList(CaptureMode mode) {
        List<Shutter> shutters = java.util.List.of(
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
        // Cases are CaptureMode ordinals.
        switch (mode.ordinal()) {
            // Because the cases are ordinal numbers rather than constants, the mode each case
            // covers follows the declaration order of CaptureMode. Inserting or moving a constant
            // in that enum silently moves modes between these branches. These three ordinals get
            // the untrimmed table.
            case 0:
            case 4:
            case 5:
                if (isAAAModeSupported(mode)) {
                    return shutters;
                }
                return java.util.Collections.emptyList();
            // This ordinal keeps only entries whose nativeValue is at most 0.125, so larger values
            // are dropped. The test applies to SHUTTER_AUTO too, so it survives only if its own
            // native value passes.
            case 3:
                if (isAAAModeSupported(mode)) {
                    return shutters.stream()
                            .filter(shutter -> shutter.nativeValue <= 0.125)
                            .collect(java.util.stream.Collectors.toList());
                }
                return java.util.Collections.emptyList();
            // For these ordinals the choices depend on the frame rate. The resolution comes from
            // the resolver, or from getDefaultRecordResolution when the resolver returns null, and
            // its fps becomes the bound used by the filter below.
            case 6:
            case 8:
            case 10:
            case 11:
            case 15: {
                // Called before the resolver is built, the same order getLiveParams and
                // getPreviewParams follow before they resolve a resolution.
                supportNewCaptureControlFlow();
                RecordResolution recordResolution = new CaptureResolvers.RecordResolutionResolver(camera).resolve(mode);
                int frameRate = (recordResolution == null ? getDefaultRecordResolution(mode) : recordResolution).fps;
                if (isAAAModeSupported(mode)) {
                    return shutters.stream()
                            .filter(shutter -> {
                                if (shutter == Shutter.SHUTTER_AUTO) {
                                    return true;
                                }
                                // Keeps a value only when its reciprocal reaches the frame rate,
                                // which is the same as nativeValue being at most 1/fps. Example
                                // with fps 30: a nativeValue of 1/60 gives 60 and is kept; 1/30
                                // gives 30 and is kept because the test is inclusive; 1/25 gives
                                // 25 and is dropped.
                                double s = 1.0 / shutter.nativeValue;
                                return  s >= frameRate;
                            })
                            .collect(java.util.stream.Collectors.toList());
                }
                return java.util.Collections.emptyList();
            }
            // Any ordinal not named above offers no shutter list.
            default:
                return java.util.Collections.emptyList();
        }
    }

    /**
     * Offers no shutter-mode choices for any mode; the result is the shared empty immutable list.
     */
    @Override
    public final List getSupportShutterModeList(CaptureMode mode) {
        return java.util.Collections.emptyList();
    }

    /**
     * Four caps from ISO_TOP_LIMIT_400 to ISO_TOP_LIMIT_3200. They are gated by the same
     * isAAAModeSupported check as the ISO list and are empty when that check fails.
     */
    @Override
    public final List<ISOTopLimit> getSupportISOTopLimitList(CaptureMode mode) {
        if (isAAAModeSupported(mode)) {
            return java.util.List.of(
                    ISOTopLimit.ISO_TOP_LIMIT_400,
                    ISOTopLimit.ISO_TOP_LIMIT_800,
                    ISOTopLimit.ISO_TOP_LIMIT_1600,
                    ISOTopLimit.ISO_TOP_LIMIT_3200
            );
        }
        return java.util.Collections.emptyList();
    }

    /**
     * STAND, VIVID and LOG for every mode; getDefaultGammaMode picks between the first two.
     */
    @Override
    public final List<GammaMode> getSupportGammaModeList(CaptureMode mode) {
        return java.util.List.of(
                GammaMode.STAND,
                GammaMode.VIVID,
                GammaMode.LOG
        );
    }

    /**
     * CAPTURE_NORMAL is the only mode that also offers PURESHOT. Every other mode, whether named
     * or reached through default, gets OFF and DNG, with OFF first; OFF is also
     * getDefaultRawType's answer.
     */
    @Override
    public final List<RawType> getSupportRawTypeList(CaptureMode mode) {
        switch (mode) {
            case CAPTURE_NORMAL:
                return java.util.List.of(
                        RawType.OFF,
                        RawType.DNG,
                        RawType.PURESHOT
                );
            case BURST:
                return java.util.List.of(
                        RawType.OFF,
                        RawType.DNG
                );
            case HDR_CAPTURE:
                return java.util.List.of(
                        RawType.OFF,
                        RawType.DNG
                );
            case NIGHT_SCENE:
                return java.util.List.of(
                        RawType.OFF,
                        RawType.DNG
                );
            case INTERVAL_SHOOTING:
                return java.util.List.of(
                        RawType.OFF,
                        RawType.DNG
                );
            case STARLAPSE_SHOOTING:
                return java.util.List.of(
                        RawType.OFF,
                        RawType.DNG
                );
            case RECORD_NORMAL:
            case LOOPER_RECORDING:
            case HDR_RECORD:
                return java.util.List.of(
                        RawType.OFF,
                        RawType.DNG
                );
            case TIMELAPSE:
                return java.util.List.of(
                        RawType.OFF,
                        RawType.DNG
                );
            case TIME_SHIFT:
                return java.util.List.of(
                        RawType.OFF,
                        RawType.DNG
                );
            case SLOW_MOTION:
                return java.util.List.of(
                        RawType.OFF,
                        RawType.DNG
                );
            default:
                return java.util.List.of(
                        RawType.OFF,
                        RawType.DNG
                );
        }
    }

    /**
     * Only INTERVAL_SHOOTING and TIMELAPSE have interval choices: six from INTERVAL_3 to
     * INTERVAL_120 for the first, and eight starting at INTERVAL_0P5 for the second.
     * getDefaultInterval's answers for these two modes, INTERVAL_3 and INTERVAL_2, lie in the
     * matching lists.
     */
    @Override
    public final List<Interval> getSupportIntervalList(CaptureMode mode) {
        switch (mode) {
            case CAPTURE_NORMAL:
                return java.util.Collections.emptyList();
            case BURST:
                return java.util.Collections.emptyList();
            case HDR_CAPTURE:
                return java.util.Collections.emptyList();
            case NIGHT_SCENE:
                return java.util.Collections.emptyList();
            case INTERVAL_SHOOTING:
                return java.util.List.of(
                        Interval.INTERVAL_3,
                        Interval.INTERVAL_5,
                        Interval.INTERVAL_10,
                        Interval.INTERVAL_30,
                        Interval.INTERVAL_60,
                        Interval.INTERVAL_120
                );
            case STARLAPSE_SHOOTING:
                return java.util.Collections.emptyList();
            case RECORD_NORMAL:
                return java.util.Collections.emptyList();
            case LOOPER_RECORDING:
                return java.util.Collections.emptyList();
            case HDR_RECORD:
                return java.util.Collections.emptyList();
            case TIMELAPSE:
                return java.util.List.of(
                        Interval.INTERVAL_0P5,
                        Interval.INTERVAL_1,
                        Interval.INTERVAL_2,
                        Interval.INTERVAL_5,
                        Interval.INTERVAL_10,
                        Interval.INTERVAL_30,
                        Interval.INTERVAL_60,
                        Interval.INTERVAL_120
                );
            case TIME_SHIFT:
                return java.util.Collections.emptyList();
            case SLOW_MOTION:
                return java.util.Collections.emptyList();
            case LIVE:
                return java.util.Collections.emptyList();
            case LIVE_ANIMATION:
                return java.util.Collections.emptyList();
        }
        // Any mode missing from the switch also gets an empty list.
        return java.util.Collections.emptyList();
    }

    /**
     * DURATION_3M for every mode. It is the second entry of the LOOPER_RECORDING duration list,
     * the only non-empty one.
     */
    @Override
    public final RecordDuration getDefaultRecordDuration(CaptureMode mode) {
        return RecordDuration.DURATION_3M;
    }

    /**
     * LOOPER_RECORDING is the only mode with duration choices, eight steps from DURATION_1M to
     * DURATION_30M. Every other mode, including any not named, gets an empty list.
     */
    @Override
    public final List<RecordDuration> getSupportRecordDurationList(CaptureMode mode) {
        switch (mode) {
            case CAPTURE_NORMAL:
                return java.util.Collections.emptyList();
            case BURST:
                return java.util.Collections.emptyList();
            case HDR_CAPTURE:
                return java.util.Collections.emptyList();
            case NIGHT_SCENE:
                return java.util.Collections.emptyList();
            case INTERVAL_SHOOTING:
                return java.util.Collections.emptyList();
            case STARLAPSE_SHOOTING:
                return java.util.Collections.emptyList();
            case RECORD_NORMAL:
                return java.util.Collections.emptyList();
            case LOOPER_RECORDING:
                return java.util.List.of(
                        RecordDuration.DURATION_1M,
                        RecordDuration.DURATION_3M,
                        RecordDuration.DURATION_5M,
                        RecordDuration.DURATION_10M,
                        RecordDuration.DURATION_15M,
                        RecordDuration.DURATION_20M,
                        RecordDuration.DURATION_25M,
                        RecordDuration.DURATION_30M
                );
            case HDR_RECORD:
                return java.util.Collections.emptyList();
            case TIMELAPSE:
                return java.util.Collections.emptyList();
            case TIME_SHIFT:
                return java.util.Collections.emptyList();
            case SLOW_MOTION:
                return java.util.Collections.emptyList();
            case LIVE:
                return java.util.Collections.emptyList();
            case LIVE_ANIMATION:
                return java.util.Collections.emptyList();
        }
        return java.util.Collections.emptyList();
    }

    /**
     * Most modes default to CAPTURE_3840_2160_30FPS. TIMELAPSE takes the 5312x2988 entry,
     * SLOW_MOTION the 1920x1080 120 fps entry and LIVE_ANIMATION the 1280P live entry.
     * RECORD_NORMAL, LOOPER_RECORDING and TIME_SHIFT decide from camera state read on each call.
     * The shutter filter, getLiveParams and getPreviewParams fall back to this method when the
     * resolver yields null, so changing an entry here changes their results too.
     */
    @Override
    public final RecordResolution getDefaultRecordResolution(CaptureMode mode) {
        switch (mode) {
            case CAPTURE_NORMAL:
                return RecordResolution.CAPTURE_3840_2160_30FPS;
            case BURST:
                return RecordResolution.CAPTURE_3840_2160_30FPS;
            case HDR_CAPTURE:
                return RecordResolution.CAPTURE_3840_2160_30FPS;
            case NIGHT_SCENE:
                return RecordResolution.CAPTURE_3840_2160_30FPS;
            case INTERVAL_SHOOTING:
                return RecordResolution.CAPTURE_3840_2160_30FPS;
            case STARLAPSE_SHOOTING:
                return RecordResolution.CAPTURE_3840_2160_30FPS;
            // With getFlowstateEnable on for this mode the default is 3840x2160; with it off the
            // 5312x2988 entry is used. Each of these appears in getSupportRecordResolutionList for
            // the same flag value, so the default is always among that mode's choices.
            case RECORD_NORMAL:
            case LOOPER_RECORDING:
                if (camera.getFlowstateEnable(mode.nativeValue)) {
                    return RecordResolution.CAPTURE_3840_2160_30FPS;
                } else {
                    return RecordResolution.CAPTURE_5312_2988_30FPS;
                }
            case HDR_RECORD:
                return RecordResolution.CAPTURE_3840_2160_30FPS;
            case TIMELAPSE:
                return RecordResolution.CAPTURE_5312_2988_30FPS;
            // TIME_SHIFT moves to 5312x2988 only when compareVersions, comparing the camera's
            // firmware string with the threshold string, returns zero or more. Otherwise it keeps
            // 3840x2160.
            case TIME_SHIFT:
                if (FirmwareVersion.FirmwareVersionComparator.compareVersions(this.camera.getFWVersion(), "1.6.29") >= 0) {
                    return RecordResolution.CAPTURE_5312_2988_30FPS;
                }
                return RecordResolution.CAPTURE_3840_2160_30FPS;
            case SLOW_MOTION:
                return RecordResolution.CAPTURE_1920_1080_120FPS;
            case LIVE:
                return RecordResolution.CAPTURE_3840_2160_30FPS;
            case LIVE_ANIMATION:
                return RecordResolution.CAPTURE_1280P_30FPS_LIVE_16_9;
        }
        // Modes outside the switch fall back to 3840x2160 at 30 fps.
        return RecordResolution.CAPTURE_3840_2160_30FPS;
    }

    /**
     * Only RECORD_NORMAL, LOOPER_RECORDING and LIVE_ANIMATION get a real choice. Every other mode
     * gets a one-entry list holding the value getDefaultRecordResolution picks for it.
     */
    @Override
    public final List<RecordResolution> getSupportRecordResolutionList(CaptureMode mode) {
        // The flag is read on every call. It decides which list is built below and, through
        // getDefaultRecordResolution, which default belongs in it.
        boolean isFlowState = camera.getFlowstateEnable(mode.nativeValue);
        switch (mode) {
            case RECORD_NORMAL:
            case LOOPER_RECORDING: {
                java.util.ArrayList<RecordResolution> result = new java.util.ArrayList<>();
                // Flag on: fifteen entries, the 3840x2160, 2720x1530 and 1920x1080 sizes each at
                // 24, 25, 30, 50 and 60 fps, with no 5312x2988 entry.
                if (isFlowState) {
                    result.addAll(
                            java.util.List.of(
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
                            )
                    );
                } else {
                    // Flag off: the three 5312x2988 rates are always included. The five 3840x2160
                    // rates are added when compareVersions against the threshold firmware returns
                    // zero or more, so below it the list has three entries.
                    result.addAll(java.util.List.of(
                            RecordResolution.CAPTURE_5312_2988_24FPS,
                            RecordResolution.CAPTURE_5312_2988_25FPS,
                            RecordResolution.CAPTURE_5312_2988_30FPS
                    ));
                    if (FirmwareVersion.FirmwareVersionComparator.compareVersions(this.camera.getFWVersion(), "1.6.29") >= 0) {
                        result.addAll(java.util.List.of(
                                RecordResolution.CAPTURE_3840_2160_24FPS,
                                RecordResolution.CAPTURE_3840_2160_25FPS,
                                RecordResolution.CAPTURE_3840_2160_30FPS,
                                RecordResolution.CAPTURE_3840_2160_50FPS,
                                RecordResolution.CAPTURE_3840_2160_60FPS
                        ));
                    }
                }
                // The sort runs after either branch, so callers see the order
                // RecordResolutionComparator gives, not the insertion order above. The returned
                // list is a mutable ArrayList.
                result.sort(new RecordResolution.RecordResolutionComparator());
                return result;
            }
            // Four live sizes from 720P to 1280P. getLiveParams gives each of them an explicit
            // frame size, and the LIVE_ANIMATION default, the 1280P entry, is among them.
            case LIVE_ANIMATION:
                return java.util.List.of(
                        RecordResolution.CAPTURE_720P_30FPS_LIVE_16_9,
                        RecordResolution.CAPTURE_960P_30FPS_LIVE_16_9,
                        RecordResolution.CAPTURE_1080P_30FPS_LIVE_16_9,
                        RecordResolution.CAPTURE_1280P_30FPS_LIVE_16_9
                );
        }
        // Fallback for every other mode, for example CAPTURE_NORMAL, TIMELAPSE, TIME_SHIFT and
        // SLOW_MOTION: exactly one entry, that mode's current default.
        return java.util.List.of(getDefaultRecordResolution(mode));
    }

    /**
     * Stabilization follows the live flag alone: on when not live, off when live.
     */
    @Override
    public final boolean isStabilizeEnabled(boolean isLive) {
        return !isLive;
    }

    /**
     * This method and the next two each return one fixed code, 4, 0 and 18, whatever the mode or
     * the live flag. These three preview codes therefore never vary with mode or live state.
     */
    @Override
    public final int getPreviewStabType(CaptureMode mode, boolean isLive) {
        return 4;
    }

    @Override
    public final int getPreviewStitchType(CaptureMode mode, boolean isLive) {
        return 0;
    }

    @Override
    public final int getPreviewGyroType(CaptureMode mode, boolean isLive) {
        return 18;
    }

    /**
     * Render model, preview file type and fit mode depend only on the live flag: 20, 0 and 2 when
     * live, and 4, 4 and 1 otherwise. The mode argument is never read.
     */
    @Override
    public final int getRenderModelType(CaptureMode mode, boolean isLive) {
        if (isLive) {
            return 20;
        }
        return 4;
    }

    /**
     * Fisheye edge padding is off in every state.
     */
    @Override
    public final boolean isFishEyeEdgePaddingOn() {
        return false;
    }

    /**
     * Live previews use file type 0; all others use 4, the same number the render model uses for
     * them.
     */
    @Override
    public final int getPreviewFileType(CaptureMode captureMode, boolean isLive) {
        if (isLive) {
            return 0;
        }
        return 4;
    }

    /**
     * Fit mode 2 when live, 1 otherwise.
     */
    @Override
    public final int getPreviewFitMode(CaptureMode captureMode, boolean isLive) {
        if (isLive) {
            return 2;
        }
        return 1;
    }

    /**
     * Gestures are off for every mode.
     */
    @Override
    public final boolean isGestureEnable(CaptureMode captureMode) {
        return false;
    }

    /**
     * SPEED_AUTO for every mode; the support list below offers no choices for any mode.
     */
    @Override
    public final AccelerateFrequency getDefaultAccelerateFrequency(CaptureMode mode) {
        return AccelerateFrequency.SPEED_AUTO;
    }

    @Override
    public final List<AccelerateFrequency> getSupportAccelerateFrequencyList(CaptureMode mode) {
        return java.util.Collections.emptyList();
    }

    /**
     * The mode groups offered are RECORD_NORMAL and TIMELAPSE for video, CAPTURE_NORMAL and
     * HDR_CAPTURE for photos, and LIVE_ANIMATION for live. The per-mode methods still answer for
     * other modes such as BURST or LOOPER_RECORDING.
     */
    @Override
    public final java.util.List<CaptureMode> getSupportVideoCaptureMode() {
        return java.util.List.of(
                CaptureMode.RECORD_NORMAL,
                CaptureMode.TIMELAPSE
        );
    }

    @Override
    public final java.util.List<CaptureMode> getSupportPhotoCaptureMode() {
        return java.util.List.of(
                CaptureMode.CAPTURE_NORMAL,
                CaptureMode.HDR_CAPTURE
        );
    }

    @Override
    public final java.util.List<CaptureMode> getSupportLiveCaptureMode() {
        return java.util.List.of(
                CaptureMode.LIVE_ANIMATION
        );
    }

    /**
     * Returns the ordered settings a mode supports, in a new ArrayList on each call. Each setting
     * named here has a matching support method above. Modes the switch does not name, such as
     * HDR_RECORD and LIVE, get an empty list.
     */
    @Override
    public final List<CaptureSetting> getSupportCaptureSettings(CaptureMode captureMode) {
        java.util.ArrayList<CaptureSetting> result = new java.util.ArrayList<>();
        switch (captureMode) {
            case CAPTURE_NORMAL:
            case BURST:
                result.add(CaptureSetting.EXPOSURE);
                result.add(CaptureSetting.ISO);
                result.add(CaptureSetting.ISO_TOP_LIMIT);
                result.add(CaptureSetting.SHUTTER);
                result.add(CaptureSetting.EV);
                result.add(CaptureSetting.WB);
                result.add(CaptureSetting.RAW_TYPE);
                result.add(CaptureSetting.LATENCY);
                break;
            // HDR_CAPTURE replaces ISO, ISO_TOP_LIMIT, SHUTTER and EV with AEB and EV_INTERVAL,
            // which fits its AUTO-only exposure list. Its EV_INTERVAL choices then depend on the
            // bracket count read in getSupportEVIntervalList.
            case HDR_CAPTURE:
                result.add(CaptureSetting.EXPOSURE);
                result.add(CaptureSetting.AEB);
                result.add(CaptureSetting.EV_INTERVAL);
                result.add(CaptureSetting.WB);
                result.add(CaptureSetting.RAW_TYPE);
                result.add(CaptureSetting.LATENCY);
                break;
            // NIGHT_SCENE keeps only exposure, white balance, raw type and latency.
            case NIGHT_SCENE:
                result.add(CaptureSetting.EXPOSURE);
                result.add(CaptureSetting.WB);
                result.add(CaptureSetting.RAW_TYPE);
                result.add(CaptureSetting.LATENCY);
                break;
            // INTERVAL_SHOOTING leads with INTERVAL; together with TIMELAPSE it is one of the two
            // modes with a non-empty interval list. Unlike CAPTURE_NORMAL it has no LATENCY entry.
            case INTERVAL_SHOOTING:
                result.add(CaptureSetting.INTERVAL);
                result.add(CaptureSetting.EXPOSURE);
                result.add(CaptureSetting.ISO);
                result.add(CaptureSetting.ISO_TOP_LIMIT);
                result.add(CaptureSetting.SHUTTER);
                result.add(CaptureSetting.EV);
                result.add(CaptureSetting.WB);
                result.add(CaptureSetting.RAW_TYPE);
                break;
            case STARLAPSE_SHOOTING:
                result.add(CaptureSetting.EXPOSURE);
                result.add(CaptureSetting.ISO);
                result.add(CaptureSetting.ISO_TOP_LIMIT);
                result.add(CaptureSetting.SHUTTER);
                result.add(CaptureSetting.EV);
                result.add(CaptureSetting.WB);
                result.add(CaptureSetting.RAW_TYPE);
                break;
            // From here through SLOW_MOTION, the modes drop RAW_TYPE and LATENCY and add
            // RECORD_RESOLUTION and GAMMA_MODE.
            case RECORD_NORMAL:
            case LOOPER_RECORDING:
                result.add(CaptureSetting.RECORD_RESOLUTION);
                result.add(CaptureSetting.RECORD_DURATION);
                result.add(CaptureSetting.EXPOSURE);
                result.add(CaptureSetting.ISO);
                result.add(CaptureSetting.ISO_TOP_LIMIT);
                result.add(CaptureSetting.SHUTTER);
                result.add(CaptureSetting.EV);
                result.add(CaptureSetting.WB);
                result.add(CaptureSetting.GAMMA_MODE);
                break;
            case TIMELAPSE:
                result.add(CaptureSetting.RECORD_RESOLUTION);
                result.add(CaptureSetting.INTERVAL);
                result.add(CaptureSetting.EXPOSURE);
                result.add(CaptureSetting.ISO);
                result.add(CaptureSetting.ISO_TOP_LIMIT);
                result.add(CaptureSetting.SHUTTER);
                result.add(CaptureSetting.EV);
                result.add(CaptureSetting.WB);
                result.add(CaptureSetting.GAMMA_MODE);
                break;
            case TIME_SHIFT:
            case SLOW_MOTION:
                result.add(CaptureSetting.RECORD_RESOLUTION);
                result.add(CaptureSetting.EXPOSURE);
                result.add(CaptureSetting.ISO);
                result.add(CaptureSetting.ISO_TOP_LIMIT);
                result.add(CaptureSetting.SHUTTER);
                result.add(CaptureSetting.EV);
                result.add(CaptureSetting.WB);
                result.add(CaptureSetting.GAMMA_MODE);
                break;
            // LIVE_ANIMATION offers only bitrate, resolution, EV and white balance, with no
            // EXPOSURE entry.
            case LIVE_ANIMATION:
                result.add(CaptureSetting.LIVE_BITRATE);
                result.add(CaptureSetting.RECORD_RESOLUTION);
                result.add(CaptureSetting.EV);
                result.add(CaptureSetting.WB);
                break;
        }
        return result;
    }

    /**
     * AEB_3 for every mode, the same value the two EV-interval methods use when the camera's
     * bracket count cannot be mapped.
     */
    @Override
    public final AEB getDefaultAEB(CaptureMode mode) {
        return AEB.AEB_3;
    }

    /**
     * Picks the interval the same way the list is picked: AEB_3 gives EV_INTERVAL_20, AEB_5 gives
     * EV_INTERVAL_10, and anything else gives EV_INTERVAL_6. For AEB_3, AEB_5, AEB_7 and AEB_9 the
     * answer lies in the list getSupportEVIntervalList returns for the same count, so changes to
     * either method should keep the two in step.
     */
    @Override
    public final EVInterval getDefaultEVInterval(CaptureMode mode) {
        AEB aeb = AEB.nativeValueOf(this.camera.getAEBCaptureNum(mode.nativeValue));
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
     * EV_0, the middle entry of the EV list, for every mode.
     */
    @Override
    public final EV getDefaultEV(CaptureMode mode) {
        return EV.EV_0;
    }

    /**
     * STARLAPSE_SHOOTING is the only mode that defaults to MANUAL; every other mode, named or not,
     * starts on AUTO. getDefaultISO and getDefaultShutter use this default when the camera reports
     * no exposure.
     */
    @Override
    public final Exposure getDefaultExposure(CaptureMode mode) {
        switch (mode) {
            case CAPTURE_NORMAL:
                return Exposure.AUTO;
            case BURST:
                return Exposure.AUTO;
            case HDR_CAPTURE:
                return Exposure.AUTO;
            case NIGHT_SCENE:
                return Exposure.AUTO;
            case INTERVAL_SHOOTING:
                return Exposure.AUTO;
            case STARLAPSE_SHOOTING:
                return Exposure.MANUAL;
            case RECORD_NORMAL:
                return Exposure.AUTO;
            case LOOPER_RECORDING:
                return Exposure.AUTO;
            case HDR_RECORD:
                return Exposure.AUTO;
            case TIMELAPSE:
                return Exposure.AUTO;
            case TIME_SHIFT:
                return Exposure.AUTO;
            case SLOW_MOTION:
                return Exposure.AUTO;
            case LIVE:
                return Exposure.AUTO;
            case LIVE_ANIMATION:
                return Exposure.AUTO;
        }
        return Exposure.AUTO;
    }

    /**
     * VIVID for any mode that isVideoMode reports as video, except HDR_RECORD. HDR_RECORD and
     * non-video modes get STAND. Both answers are in the gamma list.
     */
    @Override
    public final GammaMode getDefaultGammaMode(CaptureMode mode) {
        if (mode.isVideoMode() && mode != CaptureMode.HDR_RECORD) {
            return GammaMode.VIVID;
        }
        return GammaMode.STAND;
    }

    /**
     * TIMELAPSE defaults to INTERVAL_2 and every other mode to INTERVAL_3, including modes whose
     * interval list is empty.
     */
    @Override
    public final Interval getDefaultInterval(CaptureMode mode) {
        switch (mode) {
            case INTERVAL_SHOOTING:
                return Interval.INTERVAL_3;
            case TIMELAPSE:
                return Interval.INTERVAL_2;
        }
        return Interval.INTERVAL_3;
    }

    /**
     * The current exposure is read from the camera through ExposureResolver; when that yields
     * null, the mode's default exposure is used instead. Only STARLAPSE_SHOOTING under MANUAL gets
     * ISO_400. For example, in starlapse mode with no exposure reported, getDefaultExposure gives
     * MANUAL and the answer is ISO_400, while the same mode set to AUTO gets ISO_AUTO.
     */
    @Override
    public final ISO getDefaultISO(CaptureMode mode) {
        Exposure exposure = ExposureResolvers.ExposureResolver.resolve(mode, this.camera, mode.nativeValue);
        Exposure effectiveExposure = exposure == null ? getDefaultExposure(mode) : exposure;
        if (mode == CaptureMode.STARLAPSE_SHOOTING && effectiveExposure == Exposure.MANUAL) {
            return ISO.ISO_400;
        }
        return ISO.ISO_AUTO;
    }

    @Override
    public final ISOTopLimit getDefaultISOTopLimit(CaptureMode mode) {
        return ISOTopLimit.ISO_TOP_LIMIT_AUTO;
    }

    /**
     * WB_AUTO for every mode, the first entry of the white-balance list.
     */
    @Override
    public final WB getDefaultWB(CaptureMode mode) {
        return WB.WB_AUTO;
    }

    /**
     * Automatic white balance plus fixed temperatures from WB_2000K to WB_10000K, the same for
     * every mode.
     */
    @Override
    public final List<WB> getSupportWBList(CaptureMode mode) {
        return java.util.List.of(WB.WB_AUTO, WB.WB_2000K, WB.WB_2200K, WB.WB_2400K, WB.WB_2600K, WB.WB_2800K, WB.WB_3000K, WB.WB_3200K, WB.WB_3400K, WB.WB_3600K, WB.WB_3800K, WB.WB_4000K, WB.WB_4500K, WB.WB_5000K, WB.WB_5500K, WB.WB_6000K, WB.WB_6500K, WB.WB_7000K, WB.WB_7500K, WB.WB_8000K, WB.WB_8500K, WB.WB_9000K, WB.WB_9500K, WB.WB_10000K);
    }

    /**
     * OFF for every mode, an entry present in each raw-type list.
     */
    @Override
    public final RawType getDefaultRawType(CaptureMode mode) {
        return RawType.OFF;
    }

    /**
     * Mirrors getDefaultISO: the same resolve-then-default exposure check gives SHUTTER_100 only
     * for STARLAPSE_SHOOTING under MANUAL, and SHUTTER_AUTO otherwise. The exposure is read again
     * here rather than shared, so the two defaults match only if the camera's exposure does not
     * change between the calls.
     */
    @Override
    public final Shutter getDefaultShutter(CaptureMode mode) {
        Exposure exposure = ExposureResolvers.ExposureResolver.resolve(mode, this.camera, mode.nativeValue);
        Exposure effectiveExposure = exposure == null ? getDefaultExposure(mode) : exposure;
        if (mode == CaptureMode.STARLAPSE_SHOOTING && effectiveExposure == Exposure.MANUAL) {
            return Shutter.SHUTTER_100;
        }
        return Shutter.SHUTTER_AUTO;
    }

    /**
     * Offers OFF and ON only when the mode's exposure list contains Exposure.ADAPTIVE, and an
     * empty list otherwise. Because the answer is derived from getSupportExposureList, changing
     * that list changes this one.
     */
    @Override
    public final List<PanoExposureMode> getSupportPanoExposureModeList(CaptureMode mode) {
        List<Exposure> supportExposureList = getSupportExposureList(mode);
        if (supportExposureList.contains(Exposure.ADAPTIVE)) {
            return java.util.List.of(PanoExposureMode.OFF, PanoExposureMode.ON);
        }
        return java.util.Collections.emptyList();
    }

    /**
     * Turns the mode's current resolution, or its default when the resolver yields null, into the
     * live frame size. The two offsets are passed through unchanged.
     */
    @Override
    public final LiveParams.LiveParamsSize getLiveParams(CaptureMode mode, int frameOffsetX, int frameOffsetY) {
        supportNewCaptureControlFlow();
        RecordResolution recordResolution = new CaptureResolvers.RecordResolutionResolver(camera).resolve(mode);
        if (recordResolution == null) {
            recordResolution = getDefaultRecordResolution(mode);
        }
        // The four live-animation entries get explicit sizes: 720P gives 1600x960, 960P and 1080P
        // both give 1920x1080, and 1280P gives 2720x1530. Any other resolution uses its own width
        // and height fields.
        switch (recordResolution) {
            case CAPTURE_720P_30FPS_LIVE_16_9:
                return new LiveParams.LiveParamsSize(1600, 960, frameOffsetX, frameOffsetY);
            case CAPTURE_960P_30FPS_LIVE_16_9:
            case CAPTURE_1080P_30FPS_LIVE_16_9:
                return new LiveParams.LiveParamsSize(1920, 1080, frameOffsetX, frameOffsetY);
            case CAPTURE_1280P_30FPS_LIVE_16_9:
                return new LiveParams.LiveParamsSize(2720, 1530, frameOffsetX, frameOffsetY);
            default: {
                return new LiveParams.LiveParamsSize(recordResolution.width, recordResolution.height, frameOffsetX, frameOffsetY);
            }
        }
    }

    /**
     * Four bitrates for every mode; getDefaultLiveBitrate returns BITRATE8, the last of them.
     */
    @Override
    public final List<LiveBitrate> getSupportLiveBitrateList(CaptureMode mode) {
        return java.util.List.of(
                LiveBitrate.BITRATE2,
                LiveBitrate.BITRATE4,
                LiveBitrate.BITRATE6,
                LiveBitrate.BITRATE8
        );
    }

    @Override
    public final LiveBitrate getDefaultLiveBitrate(CaptureMode mode) {
        return LiveBitrate.BITRATE8;
    }

    /**
     * Builds export metadata for a conversion. The format, video and fisheye flags are fixed,
     * while the media offset, the selfie flag and the crop window come from the camera at call
     * time.
     */
    @Override
    public final AssetInfo getConvertAssetInfo(CaptureMode mode, boolean isLive) {
        AssetInfo assetInfo = new AssetInfo();
        assetInfo.isInsFormat = true;
        assetInfo.isVideo = true;
        assetInfo.offset = this.camera.getMediaOffset();
        assetInfo.isSelfie = this.camera.isSelfie();
        assetInfo.captureCameraName = CameraType.ONERS.type;
        // Without a current first stream resolution, the crop window fields are not set here and
        // keep whatever a new AssetInfo holds.
        StreamResolution curFirstStreamResolution = this.camera.getCurFirstStreamResolution();
        if (curFirstStreamResolution != null) {
            // The source crop window is 5312x3542 for any known stream. Only the destination size
            // varies, and it is chosen by the first matching test below, so the order of the tests
            // matters.
            assetInfo.cropWindowSrcWidth = 5312;
            assetInfo.cropWindowSrcHeight = 3542;
            // This check must stay before the 3:2 test. 1152x768 would also pass that test (1152*2
            // = 2304 = 768*3), but it gets 5376x3552 here rather than 5312x3552.
            if (curFirstStreamResolution == StreamResolution.STREAM_1152_768_30FPS) {
                assetInfo.cropWindowDstWidth = 5376;
                assetInfo.cropWindowDstHeight = 3552;
            } else if (curFirstStreamResolution.getWidth() * 2 == curFirstStreamResolution.getHeight() * 3) {
                assetInfo.cropWindowDstWidth = 5312;
                assetInfo.cropWindowDstHeight = 3552;
            } else if (MathUtils.getRatioNearest(new int[]{curFirstStreamResolution.getWidth(), curFirstStreamResolution.getHeight()}, java.util.List.of(new int[]{235, 100})) != null) {
                assetInfo.cropWindowDstWidth = 5472;
                assetInfo.cropWindowDstHeight = 2328;
            } else if (java.util.List.of(
                    24,
                    25,
                    30
            ).contains(curFirstStreamResolution.getFps())) {
                assetInfo.cropWindowDstWidth = 5312;
                assetInfo.cropWindowDstHeight = 2988;
            } else {
                assetInfo.cropWindowDstWidth = 3840;
                assetInfo.cropWindowDstHeight = 2160;
            }
        }
        // The fisheye 3D format, the lens count of one and lens type 35 are set on every call,
        // whether or not a stream resolution was found.
        assetInfo.isFisheye3dFormat = true;
        assetInfo.cameraLensCount = 1;
        assetInfo.cameraLensType = 35;
        return assetInfo;
    }

    /**
     * Chooses the main and secondary preview streams plus a third int for PreviewParams. The flags
     * are checked in order isLive, isMax, isForStitch3x3Photo, so when several are true the first
     * one wins. The secondary stream is STREAM_424_240_15FPS in every branch, and the third value
     * is 1 only in the isMax branch.
     */
    @Override
    public final PreviewParams getPreviewParams(CaptureMode mode, boolean isLive, boolean isMax, boolean isForStitch3x3Photo) {
        supportNewCaptureControlFlow();
        RecordResolution recordResolution = new CaptureResolvers.RecordResolutionResolver(camera).resolve(mode);
        // The resolved or default record resolution is mapped to a stream by its nativeValue.
        // getFromCameraValue may return null, which the live and max branches replace with their
        // own fallback stream.
        StreamResolution fromCameraValue = StreamResolution.getFromCameraValue((recordResolution == null ? getDefaultRecordResolution(mode) : recordResolution).nativeValue);
        if (isLive) {
            // Live falls back to 1920x1080 at 30 fps when no stream matches the recording's native
            // value.
            StreamResolution streamResolution = fromCameraValue == null ? StreamResolution.STREAM_1920_1080_30FPS : fromCameraValue;
            return new PreviewParams(
                    streamResolution,
                    StreamResolution.STREAM_424_240_15FPS,
                    0
            );
        }
        if (isMax) {
            // Max falls back to STREAM_5312_2988_30FPS when no stream matches.
            StreamResolution streamResolution = fromCameraValue == null ? StreamResolution.STREAM_5312_2988_30FPS : fromCameraValue;
            return new PreviewParams(
                    streamResolution,
                    StreamResolution.STREAM_424_240_15FPS,
                    1
            );
        }
        // Stitch previews use a fixed 1760x990 stream, whatever the resolution.
        if (isForStitch3x3Photo) {
            return new PreviewParams(
                    StreamResolution.STREAM_1760_990_30FPS,
                    StreamResolution.STREAM_424_240_15FPS,
                    0
            );
        }
        // The ordinary preview uses STREAM_1152_768_30FPS. When that is the camera's current first
        // stream, getConvertAssetInfo gives it its own 5376x3552 destination window.
        return new PreviewParams(
                StreamResolution.STREAM_1152_768_30FPS,
                StreamResolution.STREAM_424_240_15FPS,
                0
        );
    }
}
