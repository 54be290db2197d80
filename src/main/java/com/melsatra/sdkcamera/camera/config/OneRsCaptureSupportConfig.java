/*
 * Tells the app which capture modes, settings, option values and defaults to offer for one camera
 * model, by overriding CaptureSupportConfig. Most methods return fixed lists chosen by a switch on
 * CaptureMode. A few read live state from the inherited camera field: the AEB frame count, the
 * current record resolution through CaptureResolutionHelper, the selfie flag, the media offset and
 * the first stream resolution. Several answers chain together: pano exposure modes depend on the
 * exposure list, and ISO, ISO top limit and shutter lists depend on isAAAModeSupported. Shutter
 * limits also follow the current record fps, and default ISO and shutter follow the resolved
 * exposure. Preview, live and conversion methods turn the same resolution lookup into
 * PreviewParams, LiveParams sizes and an AssetInfo.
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
 * ONERS 支持的拍摄模式与参数配置
 */
public final class OneRsCaptureSupportConfig
        extends CaptureSupportConfig {

    /**
     * Takes the camera whose state several queries below read on every call rather than caching,
     * so their answers follow the camera's current settings.
     */
    public OneRsCaptureSupportConfig(BaseCamera camera) {
        super(camera);
    }

    /**
     * Photo modes offered to the user; List.of gives an immutable list, so a caller that tries to
     * add or remove an entry gets UnsupportedOperationException.
     */
    @Override
    public List<CaptureMode> getSupportPhotoCaptureMode() {
        return List.of(
                CaptureMode.CAPTURE_NORMAL,
                CaptureMode.HDR_CAPTURE
        );
    }

    /**
     * Video modes offered to the user; LOOPER_RECORDING and TIME_SHIFT have settings and
     * resolutions further down but are not in this list.
     */
    @Override
    public List<CaptureMode> getSupportVideoCaptureMode() {
        return List.of(
                CaptureMode.RECORD_NORMAL,
                CaptureMode.TIMELAPSE
        );
    }

    /**
     * Both live modes share one settings set, one resolution list and one default resolution
     * below.
     */
    @Override
    public List<CaptureMode> getSupportLiveCaptureMode() {
        return List.of(
                CaptureMode.LIVE,
                CaptureMode.LIVE_ANIMATION
        );
    }

    /**
     * Builds a new mutable list on each call, in the order the settings are added. A mode without
     * a case, such as HDR_RECORD, falls through the switch and gets an empty list, and a null mode
     * throws NullPointerException at the enum switch. For example, RECORD_NORMAL yields nine
     * entries starting with RECORD_RESOLUTION, while LOOPER_RECORDING yields ten because
     * RECORD_DURATION is inserted second.
     */
    @Override
    public List<CaptureSetting> getSupportCaptureSettings(CaptureMode captureMode) {
        ArrayList<CaptureSetting> captureSettings = new ArrayList<>();
        switch (captureMode) {
            // CAPTURE_NORMAL and BURST share the full manual set (ISO, top limit, shutter, EV)
            // plus RAW_TYPE and LATENCY.
            case CAPTURE_NORMAL:
            case BURST:
                captureSettings.add(CaptureSetting.EXPOSURE);
                captureSettings.add(CaptureSetting.PANO_EXPOSURE_MODE);
                captureSettings.add(CaptureSetting.ISO);
                captureSettings.add(CaptureSetting.ISO_TOP_LIMIT);
                captureSettings.add(CaptureSetting.SHUTTER);
                captureSettings.add(CaptureSetting.EV);
                captureSettings.add(CaptureSetting.WB);
                captureSettings.add(CaptureSetting.RAW_TYPE);
                captureSettings.add(CaptureSetting.LATENCY);
                break;
            // HDR offers AEB and EV_INTERVAL instead of ISO, shutter and EV, matching
            // getSupportExposureList, which allows only AUTO for this mode.
            case HDR_CAPTURE:
                captureSettings.add(CaptureSetting.EXPOSURE);
                captureSettings.add(CaptureSetting.AEB);
                captureSettings.add(CaptureSetting.EV_INTERVAL);
                captureSettings.add(CaptureSetting.WB);
                captureSettings.add(CaptureSetting.RAW_TYPE);
                captureSettings.add(CaptureSetting.LATENCY);
                break;
            case NIGHT_SCENE:
                captureSettings.add(CaptureSetting.EXPOSURE);
                captureSettings.add(CaptureSetting.WB);
                captureSettings.add(CaptureSetting.RAW_TYPE);
                captureSettings.add(CaptureSetting.LATENCY);
                break;
            // Interval shooting lists INTERVAL first and, unlike CAPTURE_NORMAL, has no LATENCY.
            case INTERVAL_SHOOTING:
                captureSettings.add(CaptureSetting.INTERVAL);
                captureSettings.add(CaptureSetting.EXPOSURE);
                captureSettings.add(CaptureSetting.PANO_EXPOSURE_MODE);
                captureSettings.add(CaptureSetting.ISO);
                captureSettings.add(CaptureSetting.ISO_TOP_LIMIT);
                captureSettings.add(CaptureSetting.SHUTTER);
                captureSettings.add(CaptureSetting.EV);
                captureSettings.add(CaptureSetting.WB);
                captureSettings.add(CaptureSetting.RAW_TYPE);
                break;
            // Same as INTERVAL_SHOOTING without INTERVAL; getSupportIntervalList also returns an
            // empty list for this mode.
            case STARLAPSE_SHOOTING:
                captureSettings.add(CaptureSetting.EXPOSURE);
                captureSettings.add(CaptureSetting.PANO_EXPOSURE_MODE);
                captureSettings.add(CaptureSetting.ISO);
                captureSettings.add(CaptureSetting.ISO_TOP_LIMIT);
                captureSettings.add(CaptureSetting.SHUTTER);
                captureSettings.add(CaptureSetting.EV);
                captureSettings.add(CaptureSetting.WB);
                captureSettings.add(CaptureSetting.RAW_TYPE);
                break;
            // The two modes share one case, and the inner check adds RECORD_DURATION only for
            // looping, right after the resolution, so it lands second in that list.
            case LOOPER_RECORDING:
            case RECORD_NORMAL:
                captureSettings.add(CaptureSetting.RECORD_RESOLUTION);
                if (captureMode == CaptureMode.LOOPER_RECORDING) {
                    captureSettings.add(CaptureSetting.RECORD_DURATION);
                }
                captureSettings.add(CaptureSetting.EXPOSURE);
                captureSettings.add(CaptureSetting.PANO_EXPOSURE_MODE);
                captureSettings.add(CaptureSetting.ISO);
                captureSettings.add(CaptureSetting.ISO_TOP_LIMIT);
                captureSettings.add(CaptureSetting.SHUTTER);
                captureSettings.add(CaptureSetting.EV);
                captureSettings.add(CaptureSetting.WB);
                captureSettings.add(CaptureSetting.GAMMA_MODE);
                break;
            // Video sets add GAMMA_MODE and drop RAW_TYPE and LATENCY; TIMELAPSE also lists
            // INTERVAL right after the resolution.
            case TIMELAPSE:
                captureSettings.add(CaptureSetting.RECORD_RESOLUTION);
                captureSettings.add(CaptureSetting.INTERVAL);
                captureSettings.add(CaptureSetting.EXPOSURE);
                captureSettings.add(CaptureSetting.PANO_EXPOSURE_MODE);
                captureSettings.add(CaptureSetting.ISO);
                captureSettings.add(CaptureSetting.ISO_TOP_LIMIT);
                captureSettings.add(CaptureSetting.SHUTTER);
                captureSettings.add(CaptureSetting.EV);
                captureSettings.add(CaptureSetting.WB);
                captureSettings.add(CaptureSetting.GAMMA_MODE);
                break;
            case TIME_SHIFT:
                captureSettings.add(CaptureSetting.RECORD_RESOLUTION);
                captureSettings.add(CaptureSetting.EXPOSURE);
                captureSettings.add(CaptureSetting.PANO_EXPOSURE_MODE);
                captureSettings.add(CaptureSetting.ISO);
                captureSettings.add(CaptureSetting.ISO_TOP_LIMIT);
                captureSettings.add(CaptureSetting.SHUTTER);
                captureSettings.add(CaptureSetting.EV);
                captureSettings.add(CaptureSetting.WB);
                captureSettings.add(CaptureSetting.GAMMA_MODE);
                break;
            // Live modes expose only bitrate, resolution, EV and WB; EXPOSURE is absent,
            // consistent with the AUTO-only exposure list for these modes.
            case LIVE:
            case LIVE_ANIMATION:
                captureSettings.add(CaptureSetting.LIVE_BITRATE);
                captureSettings.add(CaptureSetting.RECORD_RESOLUTION);
                captureSettings.add(CaptureSetting.EV);
                captureSettings.add(CaptureSetting.WB);
                break;
        }
        return captureSettings;
    }

    /**
     * The four modes in the first case get AUTO only. Every other mode gets the five options,
     * including modes that have no settings at all. Because this list decides whether ADAPTIVE is
     * present, it also gates getSupportPanoExposureModeList.
     */
    @Override
    public List<Exposure> getSupportExposureList(CaptureMode captureMode) {
        List<Exposure> exposureList = new ArrayList<>();
        switch (captureMode) {
            case LIVE:
            case LIVE_ANIMATION:
            case NIGHT_SCENE:
            case HDR_CAPTURE:
                exposureList.add(Exposure.AUTO);
                break;
            default:
                exposureList.add(Exposure.AUTO);
                exposureList.add(Exposure.MANUAL);
                exposureList.add(Exposure.ISO_FIRST);
                exposureList.add(Exposure.SHUTTER_FIRST);
                exposureList.add(Exposure.ADAPTIVE); //自适应
                break;
        }
        return exposureList;
    }

    /**
     * Pano exposure OFF and ON are offered exactly when the exposure list contains ADAPTIVE, which
     * happens only in the default branch of getSupportExposureList. For example, HDR_CAPTURE gets
     * an empty list and TIMELAPSE gets both values.
     */
    @Override
    public List<PanoExposureMode> getSupportPanoExposureModeList(CaptureMode captureMode) {
        if (getSupportExposureList(captureMode).contains(Exposure.ADAPTIVE)) {
            return List.of(
                    PanoExposureMode.OFF,
                    PanoExposureMode.ON
            );
        }
        return Collections.emptyList();
    }

    /**
     * The ISO list is returned only when the inherited isAAAModeSupported accepts the mode;
     * otherwise callers get an immutable empty list, never null.
     */
    @Override
    public List<ISO> getSupportISOList(CaptureMode captureMode) {
        if (isAAAModeSupported(captureMode)) {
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
        return Collections.emptyList();
    }

    /**
     * Uses the same isAAAModeSupported gate as the ISO list, with an empty list when it fails.
     */
    @Override
    public List<ISOTopLimit> getSupportISOTopLimitList(CaptureMode captureMode) {
        if (isAAAModeSupported(captureMode)) {
            return List.of(
                    ISOTopLimit.ISO_TOP_LIMIT_400,
                    ISOTopLimit.ISO_TOP_LIMIT_800,
                    ISOTopLimit.ISO_TOP_LIMIT_1600,
                    ISOTopLimit.ISO_TOP_LIMIT_3200
            );
        }
        return Collections.emptyList();
    }

    /**
     * Builds the full candidate list on every call and narrows it per mode below; every branch
     * that returns values also requires isAAAModeSupported.
     */
    @Override
    public List<Shutter> getSupportShutterList(CaptureMode captureMode) {
        List<Shutter> shutterList = List.of(Shutter.SHUTTER_AUTO,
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
                Shutter.SHUTTER_120);
        // 按捕获模式的序号区分
        switch (captureMode.ordinal()) {
            // The branches key on captureMode.ordinal(), not on the constant, so reordering or
            // inserting CaptureMode constants changes which modes reach which branch. Ordinals 0,
            // 4 and 5 get the unfiltered list, and any ordinal not listed gets an empty one.
            case 0:
            case 4:
            case 5:
                return isAAAModeSupported(captureMode) ? shutterList : Collections.emptyList();
            // Keeps only entries, AUTO included, whose nativeValue is at most 1.0 / 8 = 0.125; a
            // nativeValue of 0.1 stays and 0.2 is dropped. The collected list is a new list,
            // separate from shutterList.
            case 3:
                List<Shutter> limitedShutters = shutterList.stream()
                        .filter(shutter -> shutter.nativeValue <= 1.0 / 8).collect(Collectors.toList());
                return isAAAModeSupported(captureMode) ? limitedShutters : Collections.emptyList();
            // For these ordinals the limit follows the current record frame rate. The resolution
            // comes from the camera through RecordResolutionProvider, falling back to
            // getDefaultRecordResolution. That fallback returns non-null for every mode, so
            // reading fps cannot hit a null.
            case 6:
            case 8:
            case 10:
            case 11:
                supportNewCaptureControlFlow();
                CaptureResolutionHelper.RecordResolutionProvider recordResolutionProvider =
                        new CaptureResolutionHelper.RecordResolutionProvider(camera);
                RecordResolution recordResolution = recordResolutionProvider.getRecordResolution(captureMode);
                if (recordResolution == null) {
                    recordResolution = getDefaultRecordResolution(captureMode);
                }
                // AUTO is always kept, and any other entry stays when 1 / nativeValue >= fps. At
                // 30 fps, a nativeValue of 0.02 gives 50 and stays, while 0.04 gives 25 and is
                // dropped.
                int curFps = recordResolution.fps;
                List<Shutter> s = shutterList.stream().filter(shutter -> shutter == Shutter.SHUTTER_AUTO
                        || 1.0 / shutter.nativeValue >= curFps).collect(Collectors.toList());
                return isAAAModeSupported(captureMode) ? s : Collections.emptyList();
            default:
                return Collections.emptyList();
        }
    }

    /**
     * No shutter modes are offered for any capture mode.
     */
    @Override
    public List getSupportShutterModeList(CaptureMode captureMode) {
        return Collections.emptyList();
    }

    /**
     * The same four AEB counts are offered for every mode, without reading camera state.
     */
    @Override
    public List<AEB> getSupportAEBList(CaptureMode captureMode) {
        return List.of(
                AEB.AEB_3,
                AEB.AEB_5,
                AEB.AEB_7,
                AEB.AEB_9
        );
    }

    /**
     * The EV interval choices shrink as the camera's current AEB frame count grows: 12 entries for
     * AEB_3, 6 for AEB_5, 4 for AEB_7 and 3 for AEB_9. The count is read from the camera on each
     * call using the mode's nativeValue, so it tracks the value set on the camera.
     */
    @Override
    public List<EVInterval> getSupportEVIntervalList(CaptureMode captureMode) {
        AEB aeb = AEB.nativeValueOf(camera.getAEBCaptureNum(captureMode.nativeValue));
        // When nativeValueOf yields null, the count falls back to AEB_3 and its widest list;
        // getDefaultEVInterval applies the same fallback, so the default and the list agree.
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
        } else if (AEB.AEB_5.equals(aeb)) {
            return List.of(
                    EVInterval.EV_INTERVAL_3,
                    EVInterval.EV_INTERVAL_6,
                    EVInterval.EV_INTERVAL_10,
                    EVInterval.EV_INTERVAL_13,
                    EVInterval.EV_INTERVAL_16,
                    EVInterval.EV_INTERVAL_20
            );
        } else if (AEB.AEB_7.equals(aeb)) {
            return List.of(
                    EVInterval.EV_INTERVAL_3,
                    EVInterval.EV_INTERVAL_6,
                    EVInterval.EV_INTERVAL_10,
                    EVInterval.EV_INTERVAL_13
            );
        } else if (AEB.AEB_9.equals(aeb)) {
            return List.of(
                    EVInterval.EV_INTERVAL_3,
                    EVInterval.EV_INTERVAL_6,
                    EVInterval.EV_INTERVAL_10
            );
        }
        // Reached only when aeb is an AEB value other than the four handled above.
        return Collections.emptyList();
    }

    /**
     * Seventeen EV entries, identical for every mode; EV_0, the value getDefaultEV returns, is
     * among them.
     */
    @Override
    public List<EV> getSupportEVList(CaptureMode captureMode) {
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

    /**
     * White balance choices do not depend on the mode; WB_AUTO, the default from getDefaultWB,
     * comes first.
     */
    @Override
    public List<WB> getSupportWBList(CaptureMode captureMode) {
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

    /**
     * Only INTERVAL_SHOOTING and TIMELAPSE get choices, and every other mode, STARLAPSE_SHOOTING
     * included, gets an empty list. TIMELAPSE also has INTERVAL_0P5, INTERVAL_1 and INTERVAL_2,
     * which interval shooting lacks.
     */
    @Override
    public List<Interval> getSupportIntervalList(CaptureMode captureMode) {
        List<Interval> intervals;
        switch (captureMode) {
            case INTERVAL_SHOOTING:
                intervals = List.of(
                        Interval.INTERVAL_3,
                        Interval.INTERVAL_5,
                        Interval.INTERVAL_10,
                        Interval.INTERVAL_30,
                        Interval.INTERVAL_60,
                        Interval.INTERVAL_120
                );
                break;
            case TIMELAPSE:
                intervals = List.of(
                        Interval.INTERVAL_0P5,
                        Interval.INTERVAL_1,
                        Interval.INTERVAL_2,
                        Interval.INTERVAL_5,
                        Interval.INTERVAL_10,
                        Interval.INTERVAL_30,
                        Interval.INTERVAL_60,
                        Interval.INTERVAL_120
                );
                break;
            default: // starlapse 不支持间隔拍摄
                intervals = Collections.emptyList();
                break;
        }
        return intervals;
    }

    /**
     * Durations exist only for LOOPER_RECORDING, the one mode whose settings include
     * RECORD_DURATION; DURATION_3M, the default from getDefaultRecordDuration, is in this list.
     */
    @Override
    public List<RecordDuration> getSupportRecordDurationList(CaptureMode captureMode) {
        switch (captureMode) {
            case LOOPER_RECORDING:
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
            default:
                return Collections.emptyList();
        }
    }

    /**
     * Resolutions are grouped by mode. Modes with no case get a one-element list holding
     * getDefaultRecordResolution, so the result is never empty; for example, CAPTURE_NORMAL gets
     * just CAPTURE_5888_2880_30FPS.
     */
    @Override
    public List<RecordResolution> getSupportRecordResolutionList(CaptureMode captureMode) {
        switch (captureMode) {
            case RECORD_NORMAL:
            case LOOPER_RECORDING:
                return List.of(
                        RecordResolution.CAPTURE_6144_3072_24FPS,
                        RecordResolution.CAPTURE_6144_3072_25FPS,
                        RecordResolution.CAPTURE_5888_2880_30FPS,
                        RecordResolution.CAPTURE_3840_1920_24FPS,
                        RecordResolution.CAPTURE_3840_1920_25FPS,
                        RecordResolution.CAPTURE_3968_1920_30FPS,
                        RecordResolution.CAPTURE_3040_1520_50FPS
                );
            case TIMELAPSE:
            case TIME_SHIFT:
                // These two entries include CAPTURE_5888_2880_30FPS, the default that
                // getDefaultRecordResolution gives these modes.
                return List.of(
                        RecordResolution.CAPTURE_5888_2880_30FPS,
                        RecordResolution.CAPTURE_3968_1920_30FPS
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
                return List.of(
                        getDefaultRecordResolution(captureMode)
                );
        }
    }

    /**
     * Picks preview streams from the camera's current record resolution, looked up as in
     * getSupportShutterList and getLiveParams. Time-shift takes priority over blur, and
     * stabEnabled is not read. Only the blur branch passes 1 as the third PreviewParams argument;
     * the others pass 0.
     */
    @Override
    public PreviewParams getPreviewParams(CaptureMode captureMode, boolean isTimeShift, boolean blurEnabled, boolean stabEnabled) {
        supportNewCaptureControlFlow();
        CaptureResolutionHelper.RecordResolutionProvider recordResolutionProvider =
                new CaptureResolutionHelper.RecordResolutionProvider(camera);
        RecordResolution recordResolution = recordResolutionProvider.getRecordResolution(captureMode);
        // The record resolution's nativeValue is converted to a StreamResolution. When no stream
        // matches, the result is null, and the time-shift and blur branches below substitute a
        // fixed stream.
        StreamResolution streamResolution = StreamResolution.getFromCameraValue(recordResolution == null ? getDefaultRecordResolution(captureMode).nativeValue : recordResolution.nativeValue);
        if (isTimeShift) {
            return new PreviewParams(
                    streamResolution == null ? StreamResolution.STREAM_1920_960_30FPS : streamResolution,
                    StreamResolution.STREAM_480_240_30FPS,
                    0
            );
        } else if (blurEnabled) {
            return new PreviewParams(
                    streamResolution == null ? StreamResolution.STREAM_6400_3200_25FPS : streamResolution,
                    StreamResolution.STREAM_480_240_30FPS,
                    1
            );
        } else {
            // With neither flag set, the looked-up resolution is ignored and the preview uses a
            // fixed 1440x720 main stream; every branch uses the same 480x240 secondary stream.
            return new PreviewParams(
                    StreamResolution.STREAM_1440_720_30FPS,
                    StreamResolution.STREAM_480_240_30FPS,
                    0
            );
        }
    }

    /**
     * DNG is offered for every mode except HDR_CAPTURE, and PURESHOT only for CAPTURE_NORMAL and
     * HDR_CAPTURE; OFF, the default, is present in every branch.
     */
    @Override
    public List<RawType> getSupportRawTypeList(CaptureMode captureMode) {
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
     * All three gamma modes are offered for every mode; getDefaultGammaMode picks between STAND
     * and VIVID.
     */
    @Override
    public List<GammaMode> getSupportGammaModeList(CaptureMode captureMode) {
        return List.of(GammaMode.STAND, GammaMode.VIVID, GammaMode.LOG);
    }

    /**
     * No accelerate frequency options are offered for any mode.
     */
    @Override
    public List<AccelerateFrequency> getSupportAccelerateFrequencyList(CaptureMode captureMode) {
        return Collections.emptyList();
    }

    /**
     * Latency choices do not depend on the mode; getSupportCaptureSettings lists LATENCY only for
     * CAPTURE_NORMAL, BURST, HDR_CAPTURE and NIGHT_SCENE.
     */
    @Override
    public List<Latency> getSupportLatencyList(CaptureMode captureMode) {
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

    /**
     * Four bitrates for every mode; the default BITRATE8 is the last entry.
     */
    @Override
    public List<LiveBitrate> getSupportLiveBitrateList(CaptureMode captureMode) {
        return List.of(
                LiveBitrate.BITRATE2,
                LiveBitrate.BITRATE4,
                LiveBitrate.BITRATE6,
                LiveBitrate.BITRATE8
        );
    }

    /**
     * Resolves the active exposure from the camera for this mode, falling back to
     * getDefaultExposure when it resolves to null. Only STARLAPSE_SHOOTING under MANUAL gets a
     * fixed ISO_400; every other combination, including starlapse under AUTO, gets ISO_AUTO.
     */
    @Override
    public ISO getDefaultISO(CaptureMode captureMode) {
        //非手动时，缺省AUTO
        Exposure exposure = ExposureHelper.ExposureResolver.resolveExposure(captureMode, camera, captureMode.nativeValue);
        if (exposure == null) {
            exposure = getDefaultExposure(captureMode);
        }
        if (captureMode == CaptureMode.STARLAPSE_SHOOTING && exposure == Exposure.MANUAL) {
            return ISO.ISO_400;
        }
        return ISO.ISO_AUTO;
    }

    @Override
    public ISOTopLimit getDefaultISOTopLimit(CaptureMode captureMode) {
        return ISOTopLimit.ISO_TOP_LIMIT_AUTO;
    }

    /**
     * STARLAPSE_SHOOTING starts in MANUAL, so the ISO and shutter defaults give it fixed values
     * whenever the camera's exposure resolves to null. Every other mode starts in AUTO.
     */
    @Override
    public Exposure getDefaultExposure(CaptureMode captureMode) {
        return captureMode == CaptureMode.STARLAPSE_SHOOTING
                ? Exposure.MANUAL
                : Exposure.AUTO;
    }

    /**
     * Mirrors getDefaultISO. With a null resolved exposure, starlapse falls back to MANUAL and so
     * gets SHUTTER_60; any other mode, or starlapse set to a non-manual exposure, gets
     * SHUTTER_AUTO.
     */
    @Override
    public Shutter getDefaultShutter(CaptureMode captureMode) {
        //非手动时，缺省AUTO
        Exposure exposure = ExposureHelper.ExposureResolver.resolveExposure(captureMode, camera, captureMode.nativeValue);
        if (exposure == null) {
            exposure = getDefaultExposure(captureMode);
        }
        if (captureMode == CaptureMode.STARLAPSE_SHOOTING && exposure == Exposure.MANUAL) {
            return Shutter.SHUTTER_60;
        }
        return Shutter.SHUTTER_AUTO;
    }

    /**
     * TIMELAPSE defaults to INTERVAL_2, which is in its list. Every other mode gets INTERVAL_3,
     * including modes whose interval list is empty.
     */
    @Override
    public Interval getDefaultInterval(CaptureMode captureMode) {
        switch (captureMode) {
            case TIMELAPSE:
                return Interval.INTERVAL_2;
            default:
                return Interval.INTERVAL_3;
        }
    }

    /**
     * Never returns null, which the shutter, preview and live-size lookups rely on when the camera
     * reports no resolution. Each value appears in the matching support list.
     */
    @Override
    public RecordResolution getDefaultRecordResolution(CaptureMode captureMode) {
        switch (captureMode) {
            case LIVE:
            case LIVE_ANIMATION:
                return RecordResolution.CAPTURE_1280P_30FPS_LIVE_2_1;

            default:
                return RecordResolution.CAPTURE_5888_2880_30FPS;

        }
    }

    @Override
    public RecordDuration getDefaultRecordDuration(CaptureMode captureMode) {
        return RecordDuration.DURATION_3M;
    }

    @Override
    public EV getDefaultEV(CaptureMode captureMode) {
        return EV.EV_0;
    }

    /**
     * Video modes default to VIVID except HDR_RECORD; HDR_RECORD and any mode whose isVideoMode()
     * is false default to STAND.
     */
    @Override
    public GammaMode getDefaultGammaMode(CaptureMode mode) {
        return (mode.isVideoMode() && mode != CaptureMode.HDR_RECORD)
                ? GammaMode.VIVID
                : GammaMode.STAND;
    }

    @Override
    public WB getDefaultWB(CaptureMode captureMode) {
        return WB.WB_AUTO;
    }

    @Override
    public AEB getDefaultAEB(CaptureMode captureMode) {
        return AEB.AEB_3;
    }

    /**
     * Chooses a default that lies in the list getSupportEVIntervalList returns for the same AEB
     * count. AEB_3 gives EV_INTERVAL_30, AEB_5 gives EV_INTERVAL_10, and AEB_7, AEB_9 or any other
     * value gives EV_INTERVAL_6.
     */
    @Override
    public EVInterval getDefaultEVInterval(CaptureMode captureMode) {
        AEB aeb = AEB.nativeValueOf(camera.getAEBCaptureNum(captureMode.nativeValue));
        if (aeb == null) {
            aeb = AEB.AEB_3;
        }

        if (AEB.AEB_3.equals(aeb)) {
            return EVInterval.EV_INTERVAL_30;
        } else if (AEB.AEB_5.equals(aeb)) {
            return EVInterval.EV_INTERVAL_10;
        } else {
            return EVInterval.EV_INTERVAL_6;
        }
    }

    @Override
    public RawType getDefaultRawType(CaptureMode captureMode) {
        return RawType.OFF;
    }

    @Override
    public AccelerateFrequency getDefaultAccelerateFrequency(CaptureMode captureMode) {
        return AccelerateFrequency.SPEED_AUTO;
    }

    @Override
    public LiveBitrate getDefaultLiveBitrate(CaptureMode captureMode) {
        return LiveBitrate.BITRATE8;
    }

    @Override
    public AAARule.Type getAAARuleType() {
        return AAARule.Type.NEW_FROM_RS;
    }

    /**
     * Sizes the live output from the current record resolution's width and height, with the same
     * camera lookup and default fallback as the shutter filter; the RTMP position values pass
     * through unchanged.
     */
    @Override
    public LiveParams.LiveParamsSize getLiveParams(CaptureMode captureMode,
                                                   int rtmp_position_x,
                                                   int rtmp_position_y) {
        supportNewCaptureControlFlow();
        CaptureResolutionHelper.RecordResolutionProvider recordResolutionProvider =
                new CaptureResolutionHelper.RecordResolutionProvider(camera);
        RecordResolution recordResolution = recordResolutionProvider.getRecordResolution(captureMode);
        if (recordResolution == null) {
            recordResolution = getDefaultRecordResolution(captureMode);
        }
        return new LiveParams.LiveParamsSize(
                recordResolution.width,
                recordResolution.height,
                rtmp_position_x,
                rtmp_position_y
        );
    }

    /**
     * Ignores the argument and always reports stabilization as enabled.
     */
    @Override
    public boolean isStabilizeEnabled(boolean stabilizeSelected) {
        return true;
    }

    /**
     * The gyro type depends only on camera.isSelfie(); captureMode and stabilizeEnabled are not
     * read.
     */
    @Override
    public int getPreviewGyroType(CaptureMode captureMode, boolean stabilizeEnabled) {
        if (camera.isSelfie()) {
            return 37;
        }
        return 36;
    }

    /**
     * This getter and the preview getters that follow return constants and read none of their
     * arguments.
     */
    @Override
    public int getPreviewStitchType(CaptureMode captureMode, boolean stitchEnabled) {
        return 2;
    }

    @Override
    public int getPreviewStabType(CaptureMode captureMode, boolean stabEnabled) {
        return 0;
    }

    @Override
    public int getPreviewFileType(CaptureMode captureMode, boolean stabEnabled) {
        return 2;
    }

    @Override
    public int getPreviewFitMode(CaptureMode captureMode, boolean stabEnabled) {
        return 0;
    }

    @Override
    public int getRenderModelType(CaptureMode captureMode, boolean stabEnabled) {
        return 2;
    }

    /**
     * Builds a fresh AssetInfo on each call from the camera's current state. The media offset,
     * selfie flag and first stream resolution are read each time, while the video flag, format
     * flag, lens count and lens type are fixed.
     */
    @Override
    public AssetInfo getConvertAssetInfo(CaptureMode captureMode, boolean stabEnabled) {
        AssetInfo convertAssetInfo = new AssetInfo();
        convertAssetInfo.isVideo = true;
        convertAssetInfo.isInsFormat = true;
        //获取视频偏移量
        convertAssetInfo.offset = camera.getMediaOffset();
        convertAssetInfo.isSelfie = camera.isSelfie();
        convertAssetInfo.captureCameraName = CameraType.ONERS.type;

        // The crop window is filled in only when the camera reports a first stream; when it is
        // null, the crop fields keep the values a new AssetInfo holds.
        StreamResolution firstStreamResolution = camera.getCurFirstStreamResolution();
        if (null != firstStreamResolution) {
            //滤镜等裁剪窗口 - 大小
            convertAssetInfo.cropWindowSrcWidth = 3264;
            convertAssetInfo.cropWindowSrcHeight = 3264;
            // The source window is 3264 square in every branch, and the destination depends on the
            // stream. A 1440x720 stream keeps 3264x3264, and the four listed streams use
            // 3328x3328. A 5888x2880 stream uses 3136x3072, the only non-square case. Any other
            // stream, such as 6400x3200, uses 3200x3200.
            if (StreamResolution.STREAM_1440_720_30FPS == firstStreamResolution) {
                convertAssetInfo.cropWindowDstWidth = 3264;
                convertAssetInfo.cropWindowDstHeight = 3264;
            } else if (List.of(
                    StreamResolution.STREAM_1920_960_30FPS,
                    StreamResolution.STREAM_2560_1280_30FPS,
                    StreamResolution.STREAM_3840_1920_30FPS,
                    StreamResolution.STREAM_3040_1520_50FPS
            ).contains(firstStreamResolution)) {
                convertAssetInfo.cropWindowDstWidth = 3328;
                convertAssetInfo.cropWindowDstHeight = 3328;
            } else if (StreamResolution.STREAM_5888_2880_30FPS == firstStreamResolution) {
                convertAssetInfo.cropWindowDstWidth = 3136;
                convertAssetInfo.cropWindowDstHeight = 3072;
            } else {
                convertAssetInfo.cropWindowDstWidth = 3200;
                convertAssetInfo.cropWindowDstHeight = 3200;
            }
        }
        convertAssetInfo.cameraLensCount = 2;
        convertAssetInfo.cameraLensType = 62;

        return convertAssetInfo;
    }

    /**
     * These gesture and player flags are constant for every mode and ignore their arguments.
     */
    @Override
    public boolean isGestureEnable(CaptureMode captureMode) {
        return true;
    }

    @Override
    public boolean useDefaultPlayerConstraint() {
        return true;
    }

    @Override
    public boolean useFullscreenPlayerScreenRatio(CaptureMode captureMode) {
        return true;
    }

    @Override
    public boolean isFishEyeEdgePaddingOn() {
        return false;
    }

}
