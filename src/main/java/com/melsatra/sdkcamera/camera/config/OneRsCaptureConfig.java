/*
 * Answers, for each capture mode, which capture settings this camera model offers, which values
 * each setting may take, and which value each starts at, then builds preview, live-stream and
 * asset-conversion parameters from the same choices. Every answer is computed on the call from the
 * mode plus live state read through the inherited camera: firmware version, AEB shot count,
 * resolved record resolution, resolved exposure and the selfie flag. Several answers depend on
 * each other: the pano exposure list follows the exposure list, and the video shutter list follows
 * the resolved frame rate. The EV interval list and default follow the AEB count, and the ISO and
 * shutter defaults follow the resolved exposure. Wherever a resolver returns null, the matching
 * getDefault method supplies the value instead.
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
import com.melsatra.sdkcamera.camera.model.ShutterMode;
import com.melsatra.sdkcamera.camera.model.WB;
import com.melsatra.sdkcamera.camera.preview.PreviewParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Holds no fields of its own, so nothing is cached between calls; two calls with the same mode can
 * differ if the camera's firmware, AEB count, record resolution or exposure changed in between.
 */
public final class OneRsCaptureConfig extends CaptureSupportConfig {
    public OneRsCaptureConfig(BaseCamera baseCamera) {
        super(baseCamera);
    }

    /**
     * Lists built with List.of are immutable, so a caller that tries to add or remove entries from
     * this or any other List.of result here gets UnsupportedOperationException.
     */
    @Override
    public List<CaptureMode> getSupportPhotoCaptureMode() {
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

    /**
     * Builds a fresh ArrayList on each call, so the caller may change it; entries come back in the
     * order of the add calls. A mode with no case here falls out of the switch and gets an empty
     * list, and a null mode throws NullPointerException because Java switches on an enum require a
     * non-null value.
     */
    @Override
    public List<CaptureSetting> getSupportCaptureSettings(CaptureMode captureMode) {
        List<CaptureSetting> settings = new ArrayList<CaptureSetting>();
        switch (captureMode) {
            // RECORD_NORMAL and LOOPER_RECORDING share one list; only LOOPER_RECORDING gets
            // RECORD_DURATION, placed right after RECORD_RESOLUTION, which matches
            // getSupportRecordDurationList giving values for that mode alone.
            case RECORD_NORMAL:
            case LOOPER_RECORDING:
                settings.add(CaptureSetting.RECORD_RESOLUTION);
                if (captureMode == CaptureMode.LOOPER_RECORDING) {
                    settings.add(CaptureSetting.RECORD_DURATION);
                }
                settings.add(CaptureSetting.EXPOSURE);
                settings.add(CaptureSetting.PANO_EXPOSURE_MODE);
                settings.add(CaptureSetting.ISO);
                settings.add(CaptureSetting.ISO_TOP_LIMIT);
                settings.add(CaptureSetting.SHUTTER);
                settings.add(CaptureSetting.EV);
                settings.add(CaptureSetting.WB);
                settings.add(CaptureSetting.GAMMA_MODE);
                break;
            // HDR_RECORD offers only three settings; this fits getSupportExposureList allowing
            // only AUTO for it and getDefaultGammaMode giving it STAND rather than VIVID.
            case HDR_RECORD:
                settings.add(CaptureSetting.RECORD_RESOLUTION);
                settings.add(CaptureSetting.EXPOSURE);
                settings.add(CaptureSetting.WB);
                break;
            case TIMELAPSE:
                settings.add(CaptureSetting.RECORD_RESOLUTION);
                settings.add(CaptureSetting.INTERVAL);
                settings.add(CaptureSetting.EXPOSURE);
                settings.add(CaptureSetting.PANO_EXPOSURE_MODE);
                settings.add(CaptureSetting.ISO);
                settings.add(CaptureSetting.ISO_TOP_LIMIT);
                settings.add(CaptureSetting.SHUTTER);
                settings.add(CaptureSetting.EV);
                settings.add(CaptureSetting.WB);
                settings.add(CaptureSetting.GAMMA_MODE);
                break;
            case TIME_SHIFT:
                settings.add(CaptureSetting.RECORD_RESOLUTION);
                settings.add(CaptureSetting.EXPOSURE);
                settings.add(CaptureSetting.PANO_EXPOSURE_MODE);
                settings.add(CaptureSetting.ISO);
                settings.add(CaptureSetting.ISO_TOP_LIMIT);
                settings.add(CaptureSetting.SHUTTER);
                settings.add(CaptureSetting.EV);
                settings.add(CaptureSetting.WB);
                settings.add(CaptureSetting.GAMMA_MODE);
                // Older firmware lets the user pick the acceleration frequency
                if (FirmwareVersion.FirmwareVersionComparator.compareVersions(camera.getFWVersion(), "1.6.20") < 0) {
                    settings.add(CaptureSetting.ACCELERATE_FREQUENCY);
                }
                break;
            case BULLETTIME:
                settings.add(CaptureSetting.RECORD_RESOLUTION);
                settings.add(CaptureSetting.EXPOSURE);
                settings.add(CaptureSetting.PANO_EXPOSURE_MODE);
                settings.add(CaptureSetting.ISO);
                settings.add(CaptureSetting.ISO_TOP_LIMIT);
                settings.add(CaptureSetting.SHUTTER);
                settings.add(CaptureSetting.EV);
                settings.add(CaptureSetting.WB);
                settings.add(CaptureSetting.GAMMA_MODE);
                break;
            // CAPTURE_NORMAL and BURST share one list; photo modes get RAW_TYPE and LATENCY but no
            // GAMMA_MODE.
            case CAPTURE_NORMAL:
            case BURST:
                settings.add(CaptureSetting.EXPOSURE);
                settings.add(CaptureSetting.PANO_EXPOSURE_MODE);
                settings.add(CaptureSetting.ISO);
                settings.add(CaptureSetting.ISO_TOP_LIMIT);
                settings.add(CaptureSetting.SHUTTER);
                settings.add(CaptureSetting.EV);
                settings.add(CaptureSetting.WB);
                settings.add(CaptureSetting.RAW_TYPE);
                settings.add(CaptureSetting.LATENCY);
                break;
            // HDR_CAPTURE lists AEB and EV_INTERVAL in place of ISO, shutter and EV; the EV
            // interval choices then depend on the AEB count read from the camera.
            case HDR_CAPTURE:
                settings.add(CaptureSetting.EXPOSURE);
                settings.add(CaptureSetting.AEB);
                settings.add(CaptureSetting.EV_INTERVAL);
                settings.add(CaptureSetting.WB);
                settings.add(CaptureSetting.RAW_TYPE);
                settings.add(CaptureSetting.LATENCY);
                break;
            case NIGHT_SCENE:
                settings.add(CaptureSetting.EXPOSURE);
                settings.add(CaptureSetting.WB);
                settings.add(CaptureSetting.RAW_TYPE);
                settings.add(CaptureSetting.LATENCY);
                break;
            case INTERVAL_SHOOTING:
                settings.add(CaptureSetting.INTERVAL);
                settings.add(CaptureSetting.EXPOSURE);
                settings.add(CaptureSetting.PANO_EXPOSURE_MODE);
                settings.add(CaptureSetting.ISO);
                settings.add(CaptureSetting.ISO_TOP_LIMIT);
                settings.add(CaptureSetting.SHUTTER);
                settings.add(CaptureSetting.EV);
                settings.add(CaptureSetting.WB);
                settings.add(CaptureSetting.RAW_TYPE);
                break;
            case STARLAPSE_SHOOTING:
                settings.add(CaptureSetting.EXPOSURE);
                settings.add(CaptureSetting.PANO_EXPOSURE_MODE);
                settings.add(CaptureSetting.ISO);
                settings.add(CaptureSetting.ISO_TOP_LIMIT);
                settings.add(CaptureSetting.SHUTTER);
                settings.add(CaptureSetting.EV);
                settings.add(CaptureSetting.WB);
                settings.add(CaptureSetting.RAW_TYPE);
                break;
            // Live modes list LIVE_BITRATE first and keep only EV and WB from the exposure group,
            // since getSupportExposureList allows them AUTO alone.
            case LIVE:
            case LIVE_ANIMATION:
                settings.add(CaptureSetting.LIVE_BITRATE);
                settings.add(CaptureSetting.RECORD_RESOLUTION);
                settings.add(CaptureSetting.EV);
                settings.add(CaptureSetting.WB);
                break;
        }
        return settings;
    }

    /**
     * Modes in the first group get AUTO only; every other mode, including any not named in the
     * switch, gets all five exposure types. The result is a fresh ArrayList on each call.
     */
    @Override
    public List<Exposure> getSupportExposureList(CaptureMode captureMode) {
        List<Exposure> list = new ArrayList<>();
        switch (captureMode) {
            case HDR_CAPTURE:
            case NIGHT_SCENE:
            case HDR_RECORD:
            case LIVE:
            case LIVE_ANIMATION:
                list.add(Exposure.AUTO);
                break;
            default:
                list.add(Exposure.AUTO);
                list.add(Exposure.MANUAL);
                list.add(Exposure.ISO_FIRST);
                list.add(Exposure.SHUTTER_FIRST);
                list.add(Exposure.ADAPTIVE);
                break;
        }
        return list;
    }

    /**
     * Pano exposure is offered only when ADAPTIVE is among the mode's exposures. For example,
     * HDR_CAPTURE yields only AUTO from getSupportExposureList, so this returns an empty list;
     * RECORD_NORMAL includes ADAPTIVE, so it returns OFF and ON.
     */
    @Override
    public List<PanoExposureMode> getSupportPanoExposureModeList(CaptureMode captureMode) {
        return getSupportExposureList(captureMode).contains(Exposure.ADAPTIVE) ?
                List.of(PanoExposureMode.OFF, PanoExposureMode.ON) :
                Collections.emptyList();
    }

    /**
     * The full ISO list is returned only when the inherited isAAAModeSupported reports true for
     * the mode; otherwise the list is empty and the ISO choice has nothing to offer.
     */
    @Override
    public List<ISO> getSupportISOList(CaptureMode captureMode) {
        if (isAAAModeSupported(captureMode)) {
            return List.of(
                    ISO.ISO_AUTO, ISO.ISO_100,ISO.ISO_125, ISO.ISO_160, ISO.ISO_200, ISO.ISO_250,
                    ISO.ISO_320, ISO.ISO_400, ISO.ISO_500, ISO.ISO_640, ISO.ISO_800,
                    ISO.ISO_1000, ISO.ISO_1250, ISO.ISO_1600, ISO.ISO_2000, ISO.ISO_2500,
                    ISO.ISO_3200
            );
        } else {
            return Collections.emptyList();
        }
    }

    @Override
    public List<Shutter> getSupportShutterList(CaptureMode captureMode) {
        // One master list serves all branches below; the stream filters keep its order, because a
        // sequential stream collects in encounter order.
        List<Shutter> list = List.of(
                Shutter.SHUTTER_AUTO, Shutter.SHUTTER_1_8000, Shutter.SHUTTER_1_6400,
                Shutter.SHUTTER_1_5000, Shutter.SHUTTER_1_4000, Shutter.SHUTTER_1_3200, Shutter.SHUTTER_1_2500,
                Shutter.SHUTTER_1_2000, Shutter.SHUTTER_1_1600, Shutter.SHUTTER_1_1250,
                Shutter.SHUTTER_1_1000, Shutter.SHUTTER_1_800, Shutter.SHUTTER_1_640, Shutter.SHUTTER_1_500, Shutter.SHUTTER_1_400,
                Shutter.SHUTTER_1_320, Shutter.SHUTTER_1_240, Shutter.SHUTTER_1_200, Shutter.SHUTTER_1_160, Shutter.SHUTTER_1_120,
                Shutter.SHUTTER_1_100, Shutter.SHUTTER_1_80, Shutter.SHUTTER_1_60, Shutter.SHUTTER_1_50,
                Shutter.SHUTTER_1_40, Shutter.SHUTTER_1_30, Shutter.SHUTTER_1_25, Shutter.SHUTTER_1_24,
                Shutter.SHUTTER_1_15, Shutter.SHUTTER_1_12P5, Shutter.SHUTTER_1_10,
                Shutter.SHUTTER_1_8, Shutter.SHUTTER_1_6P25, Shutter.SHUTTER_1_5, Shutter.SHUTTER_1_3, Shutter.SHUTTER_1_2P5,
                Shutter.SHUTTER_1_2, Shutter.SHUTTER_1_1P67, Shutter.SHUTTER_1_1P25, Shutter.SHUTTER_1,
                Shutter.SHUTTER_1P3, Shutter.SHUTTER_1P6, Shutter.SHUTTER_2, Shutter.SHUTTER_2P5,
                Shutter.SHUTTER_3, Shutter.SHUTTER_3P2, Shutter.SHUTTER_4, Shutter.SHUTTER_5, Shutter.SHUTTER_6,
                Shutter.SHUTTER_7, Shutter.SHUTTER_8, Shutter.SHUTTER_9, Shutter.SHUTTER_10, Shutter.SHUTTER_13,
                Shutter.SHUTTER_15, Shutter.SHUTTER_20, Shutter.SHUTTER_25, Shutter.SHUTTER_30,
                Shutter.SHUTTER_40, Shutter.SHUTTER_50, Shutter.SHUTTER_60, Shutter.SHUTTER_80, Shutter.SHUTTER_100, Shutter.SHUTTER_120
        );
        switch (captureMode) {
            case RECORD_NORMAL:
            case LOOPER_RECORDING:
            case TIMELAPSE:
            case TIME_SHIFT:
            case BULLETTIME:
                // Runs before the resolver, as in getPreviewParams and getLiveParams.
                supportNewCaptureControlFlow();
                RecordResolution recordResolution = new CaptureResolvers.RecordResolutionResolver(camera)
                        .resolve(captureMode);
                // fps comes from the resolved record resolution, or from the mode's default when
                // the resolver gives null. With BULLETTIME and nothing resolved, it comes from
                // CAPTURE_3008_1504_100FPS. If that fps is 100, a shutter with nativeValue 0.01
                // gives 1.0 / 0.01 = 100 and is kept, while one with 0.02 gives 50 and is dropped.
                int fps = (recordResolution == null ? getDefaultRecordResolution(captureMode)
                        : recordResolution).fps;
                if (isAAAModeSupported(captureMode)) {
                    // Video modes only allow exposures no longer than one frame
                    return list.stream()
                            .filter(shutter -> shutter == Shutter.SHUTTER_AUTO || 1.0 / shutter.nativeValue >= fps)
                            .collect(Collectors.toList());
                } else {
                    return Collections.emptyList();
                }
            // Still-photo modes keep every shutter value with no frame-rate limit, as long as the
            // mode passes isAAAModeSupported.
            case CAPTURE_NORMAL:
            case INTERVAL_SHOOTING:
            case STARLAPSE_SHOOTING:
                if (isAAAModeSupported(captureMode)) {
                    return list;
                } else {
                    return Collections.emptyList();
                }
            case BURST:
                if (isAAAModeSupported(captureMode)) {
                    // Keeps only shutters whose nativeValue is at most 0.125. Unlike the video
                    // branch, SHUTTER_AUTO gets no exemption, so it stays only if its own
                    // nativeValue passes the same test.
                    return list.stream()
                            .filter(shutter -> shutter.nativeValue <= 0.125)
                            .collect(Collectors.toList());
                } else {
                    return Collections.emptyList();
                }
            // HDR_CAPTURE, NIGHT_SCENE, HDR_RECORD and the live modes land here; none of them
            // lists SHUTTER in getSupportCaptureSettings.
            default:
                return Collections.emptyList();
        }
    }

    @Override
    public List<ISOTopLimit> getSupportISOTopLimitList(CaptureMode captureMode) {
        // Gated by isAAAModeSupported in the same way as the ISO list, so both are empty or both
        // filled for a given mode.
        return isAAAModeSupported(captureMode) ?
                List.of(ISOTopLimit.ISO_TOP_LIMIT_400, ISOTopLimit.ISO_TOP_LIMIT_800,
                        ISOTopLimit.ISO_TOP_LIMIT_1600, ISOTopLimit.ISO_TOP_LIMIT_3200) :
                Collections.emptyList();
    }

    @Override
    public List<ShutterMode> getSupportShutterModeList(CaptureMode captureMode) {
        // Empty for every mode; no case in getSupportCaptureSettings lists a shutter mode setting.
        return Collections.emptyList();
    }

    @Override
    public List<EV> getSupportEVList(CaptureMode captureMode) {
        // The same 17 EV steps are offered for every mode, and getDefaultEV picks EV_0, which sits
        // in the middle of this list.
        return List.of(
                EV.EV_MINUS_4, EV.EV_MINUS_3P5, EV.EV_MINUS_3, EV.EV_MINUS_2P5, EV.EV_MINUS_2, EV.EV_MINUS_1P5, EV.EV_MINUS_1,
                EV.EV_MINUS_0P5, EV.EV_0, EV.EV_0P5, EV.EV_1, EV.EV_1P5, EV.EV_2, EV.EV_2P5, EV.EV_3, EV.EV_3P5,
                EV.EV_4
        );
    }

    @Override
    public List<WB> getSupportWBList(CaptureMode captureMode) {
        // The same white balance list serves every mode; getDefaultWB returns WB_AUTO, the first
        // entry.
        return List.of(
                WB.WB_AUTO, WB.WB_2000K, WB.WB_2200K, WB.WB_2400K, WB.WB_2600K, WB.WB_2800K,
                WB.WB_3000K, WB.WB_3200K, WB.WB_3400K, WB.WB_3600K, WB.WB_3800K, WB.WB_4000K,
                WB.WB_4500K, WB.WB_5000K, WB.WB_5500K, WB.WB_6000K, WB.WB_6500K, WB.WB_7000K,
                WB.WB_7500K, WB.WB_8000K, WB.WB_8500K, WB.WB_9000K, WB.WB_9500K, WB.WB_10000K
        );
    }

    @Override
    public List<GammaMode> getSupportGammaModeList(CaptureMode captureMode) {
        // Offered for every mode, though only video cases in getSupportCaptureSettings list
        // GAMMA_MODE.
        return List.of(GammaMode.STAND, GammaMode.VIVID, GammaMode.LOG);
    }

    @Override
    public List<AccelerateFrequency> getSupportAccelerateFrequencyList(CaptureMode captureMode) {
        // Firmware at 1.6.20 compares as 0, so the list is empty from that version on. A camera
        // reporting 1.6.19 compares below zero and gets SPEED_1 and SPEED_6.
        return FirmwareVersion.FirmwareVersionComparator.compareVersions(camera.getFWVersion(), "1.6.20") >= 0
                ? Collections.emptyList()
                : List.of(AccelerateFrequency.SPEED_1, AccelerateFrequency.SPEED_6);
    }

    @Override
    public List<RecordResolution> getSupportRecordResolutionList(CaptureMode captureMode) {
        // Normal and looper recording offer six resolutions, and the live modes offer four. Every
        // other mode gets a one-entry list holding its getDefaultRecordResolution value, so
        // BULLETTIME offers only CAPTURE_3008_1504_100FPS and TIMELAPSE only
        // CAPTURE_5760_2880_30FPS.
        switch (captureMode) {
            case RECORD_NORMAL:
            case LOOPER_RECORDING:
                return List.of(
                        RecordResolution.CAPTURE_5760_2880_30FPS, RecordResolution.CAPTURE_5760_2880_25FPS,
                        RecordResolution.CAPTURE_5760_2880_24FPS, RecordResolution.CAPTURE_3840_1920_30FPS,
                        RecordResolution.CAPTURE_3840_1920_50FPS, RecordResolution.CAPTURE_3008_1504_100FPS
                );
            case LIVE:
            case LIVE_ANIMATION:
                return List.of(
                        RecordResolution.CAPTURE_720P_30FPS_LIVE_2_1,
                        RecordResolution.CAPTURE_960P_30FPS_LIVE_2_1,
                        RecordResolution.CAPTURE_1080P_30FPS_LIVE_2_1,
                        RecordResolution.CAPTURE_1280P_30FPS_LIVE_2_1
                );
            default:
                return List.of(getDefaultRecordResolution(captureMode));
        }
    }

    @Override
    public List<Interval> getSupportIntervalList(CaptureMode captureMode) {
        // TIMELAPSE and INTERVAL_SHOOTING have separate lists; TIMELAPSE starts at INTERVAL_0P5
        // and has no INTERVAL_3, while INTERVAL_SHOOTING starts at INTERVAL_3. Other modes get an
        // empty list.
        switch (captureMode) {
            case TIMELAPSE:
                return List.of(
                        Interval.INTERVAL_0P5, Interval.INTERVAL_1, Interval.INTERVAL_2, Interval.INTERVAL_5,
                        Interval.INTERVAL_10, Interval.INTERVAL_30, Interval.INTERVAL_60, Interval.INTERVAL_120
                );
            case INTERVAL_SHOOTING:
                return List.of(
                        Interval.INTERVAL_3, Interval.INTERVAL_5, Interval.INTERVAL_10, Interval.INTERVAL_30,
                        Interval.INTERVAL_60, Interval.INTERVAL_120
                );
            default:
                return Collections.emptyList();
        }
    }

    @Override
    public List<RecordDuration> getSupportRecordDurationList(CaptureMode captureMode) {
        // Only LOOPER_RECORDING gets durations; getDefaultRecordDuration still returns DURATION_3M
        // for any mode, and that value is in this list.
        switch (captureMode) {
            case LOOPER_RECORDING:
                return List.of(
                        RecordDuration.DURATION_1M, RecordDuration.DURATION_3M, RecordDuration.DURATION_5M,
                        RecordDuration.DURATION_10M, RecordDuration.DURATION_15M, RecordDuration.DURATION_20M,
                        RecordDuration.DURATION_25M, RecordDuration.DURATION_30M
                );
            default:
                return Collections.emptyList();
        }
    }

    @Override
    public List<LiveBitrate> getSupportLiveBitrateList(CaptureMode captureMode) {
        // The same four bitrates for every mode; getDefaultLiveBitrate picks BITRATE8, the last
        // entry.
        return List.of(
                LiveBitrate.BITRATE2, LiveBitrate.BITRATE4, LiveBitrate.BITRATE6, LiveBitrate.BITRATE8
        );
    }

    @Override
    public List<EVInterval> getSupportEVIntervalList(CaptureMode captureMode) {
        // Reads the camera's current AEB shot count for this mode and treats an unknown count
        // (nativeValueOf giving null) as AEB_3.
        AEB aeb = AEB.nativeValueOf(camera.getAEBCaptureNum(captureMode.nativeValue));
        aeb = aeb != null ? aeb : AEB.AEB_3;
        // More bracketed shots leave fewer interval choices: AEB_3 gets 12 entries, AEB_5 gets 6,
        // AEB_7 gets 4 and AEB_9 gets 3, each list being a prefix of the AEB_3 list. Any other AEB
        // value gets an empty list.
        if (AEB.AEB_3.equals(aeb)) {
            return List.of(
                    EVInterval.EV_INTERVAL_3, EVInterval.EV_INTERVAL_6, EVInterval.EV_INTERVAL_10, EVInterval.EV_INTERVAL_13,
                    EVInterval.EV_INTERVAL_16, EVInterval.EV_INTERVAL_20, EVInterval.EV_INTERVAL_23, EVInterval.EV_INTERVAL_26,
                    EVInterval.EV_INTERVAL_30, EVInterval.EV_INTERVAL_33, EVInterval.EV_INTERVAL_36, EVInterval.EV_INTERVAL_40
            );
        } else if (AEB.AEB_5.equals(aeb)) {
            return List.of(
                    EVInterval.EV_INTERVAL_3, EVInterval.EV_INTERVAL_6, EVInterval.EV_INTERVAL_10, EVInterval.EV_INTERVAL_13,
                    EVInterval.EV_INTERVAL_16, EVInterval.EV_INTERVAL_20
            );
        } else if (AEB.AEB_7.equals(aeb)) {
            return List.of(
                    EVInterval.EV_INTERVAL_3, EVInterval.EV_INTERVAL_6, EVInterval.EV_INTERVAL_10, EVInterval.EV_INTERVAL_13
            );
        } else if (AEB.AEB_9.equals(aeb)) {
            return List.of(EVInterval.EV_INTERVAL_3, EVInterval.EV_INTERVAL_6, EVInterval.EV_INTERVAL_10);
        } else {
            return Collections.emptyList();
        }
    }

    @Override
    public List<AEB> getSupportAEBList(CaptureMode captureMode) {
        // Same four bracket counts for every mode; getDefaultAEB returns AEB_3, which is also the
        // fallback used when the camera reports an unknown count.
        return List.of(AEB.AEB_3, AEB.AEB_5, AEB.AEB_7, AEB.AEB_9);
    }

    @Override
    public List<RawType> getSupportRawTypeList(CaptureMode captureMode) {
        // PURESHOT is offered only for CAPTURE_NORMAL; every other mode, including BURST, gets OFF
        // and DNG. The default is OFF in all cases.
        switch (captureMode) {
            case CAPTURE_NORMAL:
                return List.of(RawType.OFF, RawType.DNG, RawType.PURESHOT);
            default:
                return List.of(RawType.OFF, RawType.DNG);
        }
    }

    @Override
    public List<Latency> getSupportLatencyList(CaptureMode captureMode) {
        // Same latency list for every mode, starting with LATENCY_NONE.
        return List.of(
                Latency.LATENCY_NONE, Latency.LATENCY_3, Latency.LATENCY_5, Latency.LATENCY_10,
                Latency.LATENCY_15, Latency.LATENCY_20, Latency.LATENCY_30, Latency.LATENCY_45, Latency.LATENCY_60
        );
    }

    @Override
    public GammaMode getDefaultGammaMode(CaptureMode captureMode) {
        // Video modes default to VIVID except HDR_RECORD, which, like every photo mode, gets
        // STAND.
        return captureMode.isVideoMode() && captureMode != CaptureMode.HDR_RECORD
                ? GammaMode.VIVID
                : GammaMode.STAND;
    }

    @Override
    public boolean isFishEyeEdgePaddingOn() {
        return false;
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
    public boolean isStabilizeEnabled(boolean isPlayback) {
        return true;
    }

    /**
     * This and the following preview methods return fixed codes that ignore the mode and playback
     * arguments; only getPreviewGyroType varies, and only with the camera's selfie flag.
     */
    @Override
    public int getPreviewFileType(CaptureMode captureMode, boolean isPlayback) {
        return 2;
    }

    @Override
    public int getPreviewGyroType(CaptureMode captureMode, boolean isPlayback) {
        // Reads isSelfie on each call, so the code returned follows the camera's current state.
        return camera.isSelfie() ? 19 : 17;
    }

    @Override
    public int getPreviewFitMode(CaptureMode videoCaptureMode, boolean isSphericalScreenRatio) {
        return 0;
    }

    @Override
    public int getPreviewStabType(CaptureMode videoCaptureMode, boolean isPlayback) {
        return 0;
    }

    @Override
    public int getPreviewStitchType(CaptureMode videoCaptureMode, boolean isPlayback) {
        return 0;
    }

    @Override
    public int getRenderModelType(CaptureMode captureMode, boolean isPlayback) {
        return 2;
    }

    @Override
    public PreviewParams getPreviewParams(CaptureMode captureMode, boolean captureForTzStitch, boolean captureForRawFirstFrame, boolean isRecording) {
        // Resolves the record resolution even for the last branch, which ignores it; the first two
        // branches convert its nativeValue into a StreamResolution.
        supportNewCaptureControlFlow();
        RecordResolution recordResolution = new CaptureResolvers.RecordResolutionResolver(camera).resolve(captureMode);
        recordResolution = recordResolution != null ? recordResolution : getDefaultRecordResolution(captureMode);
        StreamResolution streamResolution = StreamResolution.getFromCameraValue(recordResolution.nativeValue);
        // captureForTzStitch is checked first, so when both flags are true the third PreviewParams
        // argument is 0, not 1. Each branch keeps STREAM_480_240_30FPS as the second stream.
        if (captureForTzStitch) {
            // getFromCameraValue can give null when no stream matches the record resolution; the
            // stitch branch then falls back to 1920x960 and the raw-first-frame branch to
            // 5760x2880.
            streamResolution = streamResolution != null ? streamResolution : StreamResolution.STREAM_1920_960_30FPS;
            return new PreviewParams(streamResolution, StreamResolution.STREAM_480_240_30FPS, 0);
        } else if (captureForRawFirstFrame) {
            streamResolution = streamResolution != null ? streamResolution : StreamResolution.STREAM_5760_2880_30FPS;
            return new PreviewParams(streamResolution, StreamResolution.STREAM_480_240_30FPS, 1);
        } else {
            // The plain preview uses a fixed 1440x720 stream whatever record resolution is
            // resolved.
            return new PreviewParams(StreamResolution.STREAM_1440_720_30FPS, StreamResolution.STREAM_480_240_30FPS, 0);
        }
    }

    @Override
    public AEB getDefaultAEB(CaptureMode captureMode) {
        return AEB.AEB_3;
    }

    @Override
    public EVInterval getDefaultEVInterval(CaptureMode captureMode) {
        // Same AEB lookup and AEB_3 fallback as getSupportEVIntervalList, so the default always
        // comes from the matching list. For example, a count of AEB_5 gives EV_INTERVAL_10, while
        // AEB_7 and AEB_9 both fall to EV_INTERVAL_6.
        AEB aeb = AEB.nativeValueOf(camera.getAEBCaptureNum(captureMode.nativeValue));
        aeb = aeb != null ? aeb : AEB.AEB_3;
        if (AEB.AEB_3.equals(aeb)) {
            return EVInterval.EV_INTERVAL_20;
        } else if (AEB.AEB_5.equals(aeb)) {
            return EVInterval.EV_INTERVAL_10;
        } else return EVInterval.EV_INTERVAL_6;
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
    public Interval getDefaultInterval(CaptureMode captureMode) {
        // TIMELAPSE defaults to INTERVAL_2 from its own list; every other mode gets INTERVAL_3,
        // which heads the INTERVAL_SHOOTING list.
        switch (captureMode) {
            case TIMELAPSE:
                return Interval.INTERVAL_2;
            default:
                return Interval.INTERVAL_3;
        }
    }

    @Override
    public ISO getDefaultISO(CaptureMode captureMode) {
        // The exposure is resolved from the camera for this mode; when the resolver returns null,
        // getDefaultExposure fills in. Because that default is MANUAL for STARLAPSE_SHOOTING, a
        // starlapse mode with nothing resolved also gets ISO_400.
        Exposure exposure = ExposureResolvers.ExposureResolver.resolve(captureMode, camera, captureMode.nativeValue);
        exposure = exposure != null ? exposure : getDefaultExposure(captureMode);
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
    public Exposure getDefaultExposure(CaptureMode captureMode) {
        // Only STARLAPSE_SHOOTING starts in MANUAL; that choice drives the starlapse ISO and
        // shutter defaults.
        switch (captureMode) {
            case STARLAPSE_SHOOTING:
                return Exposure.MANUAL;
            default:
                return Exposure.AUTO;
        }
    }

    @Override
    public AccelerateFrequency getDefaultAccelerateFrequency(CaptureMode captureMode) {
        // Same 1.6.20 threshold as the list and the settings check: newer firmware defaults to
        // SPEED_AUTO, older firmware to SPEED_1, the first entry of its list.
        return FirmwareVersion.FirmwareVersionComparator.compareVersions(camera.getFWVersion(), "1.6.20") >= 0
                ? AccelerateFrequency.SPEED_AUTO
                : AccelerateFrequency.SPEED_1;
    }

    @Override
    public Shutter getDefaultShutter(CaptureMode captureMode) {
        // Mirrors getDefaultISO: starlapse in MANUAL exposure, whether resolved or defaulted,
        // starts at SHUTTER_60; every other case starts at SHUTTER_AUTO.
        Exposure exposure = ExposureResolvers.ExposureResolver.resolve(captureMode, camera, captureMode.nativeValue);
        exposure = exposure != null ? exposure : getDefaultExposure(captureMode);
        if (captureMode == CaptureMode.STARLAPSE_SHOOTING && exposure == Exposure.MANUAL) {
            return Shutter.SHUTTER_60;
        }
        return Shutter.SHUTTER_AUTO;
    }

    @Override
    public RecordResolution getDefaultRecordResolution(CaptureMode captureMode) {
        // Serves as the fallback whenever the record resolution resolver returns null, in the
        // shutter filter, getPreviewParams and getLiveParams, and as the only entry for modes that
        // getSupportRecordResolutionList does not list.
        switch (captureMode) {
            case HDR_RECORD:
                return RecordResolution.CAPTURE_5760_2880_25FPS;
            case BULLETTIME:
                return RecordResolution.CAPTURE_3008_1504_100FPS;
            case LIVE:
            case LIVE_ANIMATION:
                return RecordResolution.CAPTURE_1280P_30FPS_LIVE_2_1;
            default:
                return RecordResolution.CAPTURE_5760_2880_30FPS;
        }
    }

    @Override
    public RawType getDefaultRawType(CaptureMode captureMode) {
        return RawType.OFF;
    }

    @Override
    public RecordDuration getDefaultRecordDuration(CaptureMode captureMode) {
        return RecordDuration.DURATION_3M;
    }

    @Override
    public LiveBitrate getDefaultLiveBitrate(CaptureMode captureMode) {
        return LiveBitrate.BITRATE8;
    }

    @Override
    public LiveParams.LiveParamsSize getLiveParams(CaptureMode captureMode, int rtmpFps, int fitMode) {
        supportNewCaptureControlFlow();
        // The live size is the width and height of the resolved record resolution; LIVE with
        // nothing resolved takes them from CAPTURE_1280P_30FPS_LIVE_2_1. rtmpFps and fitMode pass
        // through unchanged.
        RecordResolution recordResolution = new CaptureResolvers.RecordResolutionResolver(camera).resolve(captureMode);
        recordResolution = recordResolution != null ? recordResolution : getDefaultRecordResolution(captureMode);
        return new LiveParams.LiveParamsSize(recordResolution.width, recordResolution.height, rtmpFps, fitMode);
    }

    @Override
    public AAARule.Type getAAARuleType() {
        // Fixed for this model, whatever the mode.
        return AAARule.Type.NEW_FROM_RS;
    }

    @Override
    public AssetInfo getConvertAssetInfo(CaptureMode currentCaptureMode, boolean captureForTzStitch) {
        // Builds a new AssetInfo on each call, so callers may change it freely. The offset and
        // selfie flag are read from the camera at call time, and all other fields are constants
        // that ignore both arguments.
        AssetInfo assetInfo = new AssetInfo();
        assetInfo.isVideo = true;
        assetInfo.isInsFormat = true;
        assetInfo.offset = camera.getMediaOffset();
        assetInfo.isSelfie = camera.isSelfie();
        assetInfo.captureCameraName = CameraType.ONERS.type;
        assetInfo.cropWindowSrcWidth = 3040;
        assetInfo.cropWindowSrcHeight = 3040;
        assetInfo.cropWindowDstWidth = 2880;
        assetInfo.cropWindowDstHeight = 2880;
        assetInfo.cameraLensCount = 2;
        assetInfo.cameraLensType = 33;
        return assetInfo;
    }

    @Override
    public boolean isGestureEnable(CaptureMode captureMode) {
        // Gestures are allowed in every mode.
        return true;
    }

}
