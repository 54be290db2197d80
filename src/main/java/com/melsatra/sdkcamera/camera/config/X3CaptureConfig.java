/*
 * Answers, for one camera model, which capture modes, settings and option values the app offers
 * and which default each setting starts from, keyed by the CaptureMode passed in. Most lists are
 * fixed, but some read live state from the inherited camera field: the flowstate flag and firmware
 * version widen the record-resolution lists, and the current photo resolution, record resolution
 * and firmware version reshape the shutter list. The AEB frame count picks both the EV interval
 * choices and their default. The current record resolution, falling back to
 * getDefaultRecordResolution when the resolver returns null, also drives the live-stream size and
 * the preview stream pair, while the first stream resolution sets the crop window put into
 * AssetInfo. Some methods return immutable List.of results and others build an ArrayList, so
 * callers should not assume either.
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
 * A final subclass made only of overrides queried per mode; it declares no fields of its own, so
 * each state-dependent answer is read from the camera at call time.
 */
public final class X3CaptureConfig extends CaptureSupportConfig {

    /**
     * Hands the camera to the superclass, and the methods below read it through the inherited
     * camera field.
     */
    public X3CaptureConfig(BaseCamera camera) {
        super(camera);
    }

    @Override
    public List getSupportPhotoCaptureMode() {
        // Two photo modes, in this display order.
        return List.of(CaptureMode.CAPTURE_NORMAL,
                CaptureMode.HDR_CAPTURE);
    }

    @Override
    public List getSupportVideoCaptureMode() {
        return List.of(CaptureMode.RECORD_NORMAL,
                CaptureMode.TIMELAPSE);
    }

    @Override
    public List getSupportCaptureSettings(CaptureMode captureMode) {
        // A fresh mutable list per call, whose add order is the order settings are listed. Modes
        // matched by no case, such as HDR_CAPTURE and TIMELAPSE, fall through the switch and get
        // an empty list.
        List<CaptureSetting> settingList = new ArrayList<>();
        switch (captureMode) {
            // Photo capture gets exposure controls plus RAW type, photo resolution and latency,
            // with no gamma or record settings.
            case CAPTURE_NORMAL -> {
                settingList.add(CaptureSetting.EXPOSURE);
                settingList.add(CaptureSetting.ISO);
                settingList.add(CaptureSetting.ISO_TOP_LIMIT);
                settingList.add(CaptureSetting.SHUTTER);
                settingList.add(CaptureSetting.EV);
                settingList.add(CaptureSetting.WB);
                settingList.add(CaptureSetting.RAW_TYPE);
                settingList.add(CaptureSetting.PHOTO_RESOLUTION);
                settingList.add(CaptureSetting.LATENCY);
            }
            // Normal and loop recording share one list. Loop recording alone gets RECORD_DURATION
            // inserted right after the resolution, so it sits second.
            case RECORD_NORMAL, LOOPER_RECORDING -> {
                settingList.add(CaptureSetting.RECORD_RESOLUTION);
                if (captureMode == CaptureMode.LOOPER_RECORDING) {
                    settingList.add(CaptureSetting.RECORD_DURATION);
                }
                settingList.add(CaptureSetting.EXPOSURE);
                settingList.add(CaptureSetting.ISO);
                settingList.add(CaptureSetting.ISO_TOP_LIMIT);
                settingList.add(CaptureSetting.SHUTTER);
                settingList.add(CaptureSetting.EV);
                settingList.add(CaptureSetting.WB);
                settingList.add(CaptureSetting.GAMMA_MODE);
            }
            // Yields the same eight settings in the same order as RECORD_NORMAL.
            case SELFIE_RECORD -> {
                settingList.add(CaptureSetting.RECORD_RESOLUTION);
                settingList.add(CaptureSetting.EXPOSURE);
                settingList.add(CaptureSetting.ISO);
                settingList.add(CaptureSetting.ISO_TOP_LIMIT);
                settingList.add(CaptureSetting.SHUTTER);
                settingList.add(CaptureSetting.EV);
                settingList.add(CaptureSetting.WB);
                settingList.add(CaptureSetting.GAMMA_MODE);
            }
        }

        return settingList;
    }

    /**
     * 根据录制模式获取支持的定时时间
     */
    @Override
    public List getSupportIntervalList(CaptureMode captureMode) {
        // Interval shooting starts at 3 and timelapse at 1, and both share the steps above up to
        // 120. Any other mode gets an empty list.
        if (captureMode == CaptureMode.INTERVAL_SHOOTING) {
            return List.of(Interval.INTERVAL_3,
                    Interval.INTERVAL_5,
                    Interval.INTERVAL_10,
                    Interval.INTERVAL_30,
                    Interval.INTERVAL_60,
                    Interval.INTERVAL_120);
        }
        if (captureMode == CaptureMode.TIMELAPSE) {
            return List.of(Interval.INTERVAL_1,
                    Interval.INTERVAL_2,
                    Interval.INTERVAL_5,
                    Interval.INTERVAL_10,
                    Interval.INTERVAL_30,
                    Interval.INTERVAL_60,
                    Interval.INTERVAL_120);
        }
        return Collections.emptyList();
    }

    /**
     * 获取支持的图像分辨率
     */
    @Override
    public List getSupportPhotoResolutionList(CaptureMode photoMode) {
        // The mode parameter is not read, so every mode gets the same two resolutions.
        return List.of(PhotoResolution.PHOTO_5984_5984,
                PhotoResolution.PHOTO_2976_2976);
    }

    @Override
    public List getSupportLatencyList(CaptureMode captureMode) {
        // The mode is ignored, and LATENCY_NONE leads the list.
        return List.of(Latency.LATENCY_NONE,
                Latency.LATENCY_3,
                Latency.LATENCY_5,
                Latency.LATENCY_10,
                Latency.LATENCY_15);
    }

    /**
     * 根据录像模式获取支持的录像分辨率
     */
    @Override
    public List getSupportRecordResolutionList(CaptureMode captureMode) {
        // Read once up front, though only the RECORD_NORMAL and LOOPER_RECORDING branch uses it.
        // The mode's nativeValue is passed, so the flag is per mode.
        boolean flowstateEnable = camera.getFlowstateEnable(captureMode.nativeValue);

        List<RecordResolution> recordResolutions;
        switch (captureMode) {
            case RECORD_NORMAL, LOOPER_RECORDING -> {
                // Copied into an ArrayList because List.of is immutable, and this branch then
                // appends to the list and sorts it in place.
                recordResolutions = new ArrayList<>(List.of(
                        RecordResolution.CAPTURE_2720_1530_24FPS,
                        RecordResolution.CAPTURE_2720_1530_25FPS,
                        RecordResolution.CAPTURE_2720_1530_30FPS,
                        RecordResolution.CAPTURE_2720_1530_50FPS,
                        RecordResolution.CAPTURE_2720_1530_60FPS,
                        RecordResolution.CAPTURE_1920_1080_24FPS,
                        RecordResolution.CAPTURE_1920_1080_25FPS,
                        RecordResolution.CAPTURE_1920_1080_30FPS,
                        RecordResolution.CAPTURE_1920_1080_50FPS,
                        RecordResolution.CAPTURE_1920_1080_60FPS,
                        RecordResolution.CAPTURE_1530_2720_24FPS,
                        RecordResolution.CAPTURE_1530_2720_25FPS,
                        RecordResolution.CAPTURE_1530_2720_30FPS,
                        RecordResolution.CAPTURE_1080_1920_24FPS,
                        RecordResolution.CAPTURE_1080_1920_25FPS,
                        RecordResolution.CAPTURE_1080_1920_30FPS
                ));
                // With flowstate on, the 3840x2160 and 3584x2016 sizes are added in both
                // orientations. With it off, portrait 1530x2720 and 1080x1920 gain 50 and 60 fps
                // instead. For example, off yields 16 base plus 4, which is 20 entries, and on
                // yields 16 plus 14, which is 30.
                if (flowstateEnable) {
                    recordResolutions.addAll(List.of(
                            RecordResolution.CAPTURE_3840_2160_24FPS,
                            RecordResolution.CAPTURE_3840_2160_25FPS,
                            RecordResolution.CAPTURE_3840_2160_30FPS,
                            RecordResolution.CAPTURE_3584_2016_24FPS,
                            RecordResolution.CAPTURE_3584_2016_25FPS,
                            RecordResolution.CAPTURE_3584_2016_30FPS,
                            RecordResolution.CAPTURE_3584_2016_50FPS,
                            RecordResolution.CAPTURE_3584_2016_60FPS,
                            RecordResolution.CAPTURE_2160_3840_24FPS,
                            RecordResolution.CAPTURE_2160_3840_25FPS,
                            RecordResolution.CAPTURE_2160_3840_30FPS,
                            RecordResolution.CAPTURE_2016_3584_24FPS,
                            RecordResolution.CAPTURE_2016_3584_25FPS,
                            RecordResolution.CAPTURE_2016_3584_30FPS
                    ));
                } else {
                    recordResolutions.addAll(List.of(
                            RecordResolution.CAPTURE_1530_2720_50FPS,
                            RecordResolution.CAPTURE_1530_2720_60FPS,
                            RecordResolution.CAPTURE_1080_1920_50FPS,
                            RecordResolution.CAPTURE_1080_1920_60FPS
                    ));
                }
                // Sorting after the conditional adds merges the appended entries into the
                // comparator's order instead of leaving them at the tail.
                recordResolutions.sort(new RecordResolution.RecordResolutionComparator());
            }
            // Live modes get a fixed immutable list with no sort, so this declared order is what
            // callers see.
            case LIVE, LIVE_ANIMATION -> recordResolutions = List.of(
                    RecordResolution.CAPTURE_720P_30FPS_LIVE_16_9,
                    RecordResolution.CAPTURE_960P_30FPS_LIVE_16_9,
                    RecordResolution.CAPTURE_1080P_30FPS_LIVE_16_9,
                    RecordResolution.CAPTURE_1280P_30FPS_LIVE_16_9);
            case SELFIE_RECORD -> {
                // A mutable copy again, so the firmware-gated adds and the sort below can change
                // it.
                recordResolutions = new ArrayList<>(List.of(
                        RecordResolution.CAPTURE_2880_1440_30FPS,
                        RecordResolution.CAPTURE_2880_1440_60FPS,
                        RecordResolution.CAPTURE_1440_2880_30FPS,
                        RecordResolution.CAPTURE_1440_2880_60FPS
                ));
                // Firmware 1.0.21 or later adds 24, 25 and 50 fps to both selfie orientations,
                // giving ten entries instead of four. The >= 0 test includes the equal version.
                if (FirmwareVersion.FirmwareVersionComparator.compareVersions(camera.getFWVersion(), "1.0.21") >= 0) {
                    recordResolutions.add(RecordResolution.CAPTURE_2880_1440_24FPS);
                    recordResolutions.add(RecordResolution.CAPTURE_2880_1440_25FPS);
                    recordResolutions.add(RecordResolution.CAPTURE_2880_1440_50FPS);
                    recordResolutions.add(RecordResolution.CAPTURE_1440_2880_24FPS);
                    recordResolutions.add(RecordResolution.CAPTURE_1440_2880_25FPS);
                    recordResolutions.add(RecordResolution.CAPTURE_1440_2880_50FPS);
                }
                recordResolutions.sort(new RecordResolution.RecordResolutionComparator());
            }
            // Every other mode, photo modes included, reports a single 3840x1920 30 fps entry.
            default -> recordResolutions = List.of(RecordResolution.CAPTURE_3840_1920_30FPS);
        }
        return recordResolutions;
    }

    /**
     * 获取支持的ISO
     */
    @Override
    public List getSupportISOList(CaptureMode captureMode) {
        List<ISO> isoList;
        // ISO values exist only where isAAAModeSupported accepts the mode. Elsewhere an empty list
        // is returned rather than null.
        if (isAAAModeSupported(captureMode)) {
            isoList = List.of(ISO.ISO_AUTO,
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
        } else {
            isoList = Collections.emptyList();
        }
        return isoList;
    }

    @Override
    public List getSupportISOTopLimitList(CaptureMode captureMode) {
        List<ISOTopLimit> isoTopLimitList;
        // Top-limit choices follow the same AAA gate as the ISO list.
        if (isAAAModeSupported(captureMode)) {
            isoTopLimitList = List.of(
                    ISOTopLimit.ISO_TOP_LIMIT_400,
                    ISOTopLimit.ISO_TOP_LIMIT_800,
                    ISOTopLimit.ISO_TOP_LIMIT_1600,
                    ISOTopLimit.ISO_TOP_LIMIT_3200
            );
        } else {
            isoTopLimitList = Collections.emptyList();
        }
        return isoTopLimitList;
    }

    /**
     * 获取支持的曝光时间
     */
    @Override
    public List getSupportShutterList(CaptureMode captureMode) {
        // Listed from SHUTTER_AUTO, then SHUTTER_1_8000 down to SHUTTER_120. The later steps only
        // substitute or filter entries, so this order is kept.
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

        // 只有拍照且分辨率5984的时候，1/7200之后（含）快门
        PhotoResolution res = PhotoResolution.nativeValueOf(camera.getPhotoResolutionId(captureMode.nativeValue));
        // An id that nativeValueOf cannot map gives null and is treated as PHOTO_5984_5984, which
        // is also what getDefaultPhotoResolution returns.
        if (res == null) {
            res = PhotoResolution.PHOTO_5984_5984;
        }
        // All three conditions must hold: a photo mode, the 5984 resolution, and firmware 1.0.50
        // or newer. The map puts SHUTTER_1_7200 in SHUTTER_1_8000's slot, so length and order are
        // unchanged, and the result is collected into a new list.
        if (captureMode.isPhotoMode() && res == PhotoResolution.PHOTO_5984_5984
                && FirmwareVersion.FirmwareVersionComparator.compareVersions(camera.getFWVersion(), "1.0.50") >= 0) {
            shutterList = shutterList.stream()
                    .map(shutter -> (shutter == Shutter.SHUTTER_1_8000) ? Shutter.SHUTTER_1_7200 : shutter)
                    .collect(Collectors.toList());
        }
        // The AAA gate runs after the swap, so a mode that fails it returns empty whatever its
        // resolution, and the swapped list is discarded.
        if (!isAAAModeSupported(captureMode)) {
            shutterList = Collections.emptyList();
        } else {
            switch (captureMode) {
                // Normal photo capture keeps the full list, including any 1/7200 swap made above.
                case CAPTURE_NORMAL -> {
                    // 不作处理
                }
                // Video modes limit the shutter by the current frame rate.
                // supportNewCaptureControlFlow is called before the resolver is built, the same
                // order used in getLiveParams and getPreviewParams.
                case RECORD_NORMAL, LOOPER_RECORDING, SELFIE_RECORD -> {
                    supportNewCaptureControlFlow();
                    RecordResolution recordResolution = new CaptureResolvers.RecordResolutionResolver(camera)
                            .getCurRecordResolution(captureMode);
                    // With no current resolution the mode's default is used, so the frame rate is
                    // never read from null.
                    if (recordResolution == null) {
                        recordResolution = getDefaultRecordResolution(captureMode);
                    }
                    double videoFrameRate = recordResolution.fps;
                    // Keeps AUTO plus each shutter whose 1.0 / nativeValue is at least the frame
                    // rate. At 30 fps, a shutter whose quotient comes to 60 stays and one that
                    // comes to 15 is dropped. The videoFrameRate local is effectively final, as
                    // the lambda requires.
                    shutterList = shutterList.stream()
                            .filter(shutter -> shutter == Shutter.SHUTTER_AUTO || 1.0 / shutter.nativeValue >= videoFrameRate)
                            .collect(Collectors.toList());
                }
                // Any other mode that passes the AAA gate gets an empty list.
                default -> shutterList = Collections.emptyList();
            }
        }
        return shutterList;
    }

    /**
     * 获取加速帧率
     */
    @Override
    public List getSupportAccelerateFrequencyList(CaptureMode captureMode) {
        // No accelerate-frequency choices for any mode, though getDefaultAccelerateFrequency still
        // returns SPEED_AUTO.
        return Collections.emptyList();
    }

    @Override
    public List getSupportRecordDurationList(CaptureMode captureMode) {
        // Durations from 1 to 30 minutes, with the mode ignored. The default DURATION_3M is the
        // second entry.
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

    /**
     * 获取支持的RAW
     */
    @Override
    public List getSupportRawTypeList(CaptureMode captureMode) {
        // PURESHOT is offered only for normal photo capture. Every other mode, video ones
        // included, gets OFF and DNG.
        if (captureMode == CaptureMode.CAPTURE_NORMAL) {
            return List.of(RawType.OFF,
                    RawType.DNG,
                    RawType.PURESHOT);
        } else {
            return List.of(RawType.OFF,
                    RawType.DNG);
        }
    }

    @Override
    public List getSupportWBList(CaptureMode captureMode) {
        // The mode is ignored. AUTO comes first, then kelvin steps rising from 2000K to 10000K,
        // 200K apart up to 4000K and 500K apart after.
        return List.of(WB.WB_AUTO,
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
                WB.WB_10000K);
    }

    @Override
    public List getSupportEVIntervalList(CaptureMode captureMode) {
        // AEB关联
        AEB appAEB = AEB.nativeValueOf(camera.getAEBCaptureNum(captureMode.nativeValue));
        // A null from nativeValueOf, for an AEB count with no matching constant, is treated as
        // AEB_3, which matches getDefaultAEB.
        if (appAEB == null) {
            appAEB = AEB.AEB_3;
        }
        // More bracketed frames leave fewer interval choices: 12 for AEB_3, 6 for AEB_5, 4 for
        // AEB_7 and 3 for AEB_9, each list starting at EV_INTERVAL_3.
        if (AEB.AEB_3.equals(appAEB)) {
            return List.of(EVInterval.EV_INTERVAL_3,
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
                    EVInterval.EV_INTERVAL_40);
        } else if (AEB.AEB_5.equals(appAEB)) {
            return List.of(EVInterval.EV_INTERVAL_3,
                    EVInterval.EV_INTERVAL_6,
                    EVInterval.EV_INTERVAL_10,
                    EVInterval.EV_INTERVAL_13,
                    EVInterval.EV_INTERVAL_16,
                    EVInterval.EV_INTERVAL_20);
        } else if (AEB.AEB_7.equals(appAEB)) {
            return List.of(EVInterval.EV_INTERVAL_3,
                    EVInterval.EV_INTERVAL_6,
                    EVInterval.EV_INTERVAL_10,
                    EVInterval.EV_INTERVAL_13);
        } else if (AEB.AEB_9.equals(appAEB)) {
            return List.of(EVInterval.EV_INTERVAL_3,
                    EVInterval.EV_INTERVAL_6,
                    EVInterval.EV_INTERVAL_10);
        } else {
            // Reached only for an AEB constant other than the four checked. A null never gets here
            // because of the fallback above.
            return Collections.emptyList();
        }
    }

    @Override
    public List getSupportEVList(CaptureMode captureMode) {
        // The mode is ignored. The list holds 17 steps from minus 4 to plus 4 in halves, with
        // EV_0, the default, in the middle.
        return List.of(EV.EV_MINUS_4,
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
                EV.EV_4);
    }

    @Override
    public List getSupportAEBList(CaptureMode captureMode) {
        // These are the same four counts that getSupportEVIntervalList and getDefaultEVInterval
        // branch on.
        return List.of(AEB.AEB_3,
                AEB.AEB_5,
                AEB.AEB_7,
                AEB.AEB_9);
    }

    @Override
    public List getSupportExposureList(CaptureMode captureMode) {
        // A raw ArrayList the caller can modify. Selfie recording alone gains ADAPTIVE as a sixth
        // option after the five shared ones, which appear in the same order in both branches.
        List<Exposure> exposureList = new ArrayList();
        if (captureMode == CaptureMode.SELFIE_RECORD) {
            exposureList.add(Exposure.FULL_AUTO);
            exposureList.add(Exposure.AUTO);
            exposureList.add(Exposure.MANUAL);
            exposureList.add(Exposure.ISO_FIRST);
            exposureList.add(Exposure.SHUTTER_FIRST);
            exposureList.add(Exposure.ADAPTIVE);
        } else {
            exposureList.add(Exposure.FULL_AUTO);
            exposureList.add(Exposure.AUTO);
            exposureList.add(Exposure.MANUAL);
            exposureList.add(Exposure.ISO_FIRST);
            exposureList.add(Exposure.SHUTTER_FIRST);
        }
        return exposureList;
    }

    @Override
    public List getSupportGammaModeList(CaptureMode captureMode) {
        return List.of(GammaMode.STAND,
                GammaMode.VIVID,
                GammaMode.LOG);
    }

    @Override
    public GammaMode getDefaultGammaMode(CaptureMode captureMode) {
        // Video modes default to VIVID and everything else to STAND. LOG is offered but is never a
        // default.
        if (captureMode.isVideoMode()) {
            return GammaMode.VIVID;
        } else {
            return GammaMode.STAND;
        }
    }

    @Override
    public RecordResolution getDefaultRecordResolution(CaptureMode captureMode) {
        // Only LIVE gets the live default here. LIVE_ANIMATION goes through the default branch.
        return switch (captureMode) {
            case LIVE -> RecordResolution.CAPTURE_1280P_30FPS_LIVE_2_1;
            case SELFIE_RECORD -> RecordResolution.CAPTURE_2880_1440_30FPS;
            default -> {
                // Asks the camera for the mode's sensor dimension type. A value of 0 picks
                // 2720x1530 and any other value picks 1530x2720, both at 30 fps.
                if (camera.getCameraSingleSensorDimensionType(captureMode.nativeValue) == 0) {
                    yield RecordResolution.CAPTURE_2720_1530_30FPS;
                } else {
                    yield RecordResolution.CAPTURE_1530_2720_30FPS;
                }
            }
        };
    }

    @Override
    public PhotoResolution getDefaultPhotoResolution(CaptureMode captureMode) {
        return PhotoResolution.PHOTO_5984_5984;
    }

    @Override
    public RecordDuration getDefaultRecordDuration(CaptureMode captureMode) {
        return RecordDuration.DURATION_3M;
    }

    @Override
    public Interval getDefaultInterval(CaptureMode captureMode) {
        // Timelapse defaults to 5, which is in its interval list, and every other mode gets 3.
        switch (captureMode) {
            case TIMELAPSE -> {
                return Interval.INTERVAL_5;
            }
            default -> {
                return Interval.INTERVAL_3;
            }
        }
    }

    @Override
    public ISO getDefaultISO(CaptureMode captureMode) {
        return ISO.ISO_AUTO;
    }

    @Override
    public ISOTopLimit getDefaultISOTopLimit(CaptureMode captureMode) {
        return ISOTopLimit.ISO_TOP_LIMIT_AUTO;
    }

    @Override
    public Shutter getDefaultShutter(CaptureMode captureMode) {
        return Shutter.SHUTTER_AUTO;
    }

    @Override
    public AccelerateFrequency getDefaultAccelerateFrequency(CaptureMode captureMode) {
        return AccelerateFrequency.SPEED_AUTO;
    }

    @Override
    public EV getDefaultEV(CaptureMode captureMode) {
        return EV.EV_0;
    }

    @Override
    public EVInterval getDefaultEVInterval(CaptureMode captureMode) {
        // AEB关联
        AEB appAEB = AEB.nativeValueOf(camera.getAEBCaptureNum(captureMode.nativeValue));
        // Uses the same null fallback as getSupportEVIntervalList, so the default and the list
        // read the AEB count the same way.
        if (appAEB == null) {
            appAEB = AEB.AEB_3;
        }
        // AEB_3 defaults to EV_INTERVAL_20 and AEB_5 to EV_INTERVAL_10. Any other count, AEB_7 and
        // AEB_9 included, gets EV_INTERVAL_6. For each of the four known counts, the default is in
        // that count's list.
        if (AEB.AEB_3.equals(appAEB)) {
            return EVInterval.EV_INTERVAL_20;
        } else if (AEB.AEB_5.equals(appAEB)) {
            return EVInterval.EV_INTERVAL_10;
        } else {
            return EVInterval.EV_INTERVAL_6;
        }
    }

    @Override
    public AEB getDefaultAEB(CaptureMode captureMode) {
        return AEB.AEB_3;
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
    public Exposure getDefaultExposure(CaptureMode captureMode) {
        return Exposure.FULL_AUTO;
    }

    @Override
    public boolean isRotateScreenRatioEnabled(CaptureMode captureMode) {
        // Screen-ratio rotation is on for every mode except selfie recording.
        return captureMode != CaptureMode.SELFIE_RECORD;
    }

    @Override
    public boolean isGestureEnable(CaptureMode captureMode) {
        // Gestures are off for every mode.
        return false;
    }

    @Override
    public List getExtraDependOnList(CaptureMode captureMode, CaptureSetting captureSetting) {
        // The captureSetting argument is not read. On firmware 1.0.50 or later every setting
        // reports SHUTTER as an extra dependency, and below it none does. The same firmware
        // threshold gates the 1/7200 swap in getSupportShutterList.
        List<CaptureSetting> captureSettingList = new ArrayList<>();
        if (FirmwareVersion.FirmwareVersionComparator.compareVersions(camera.getFWVersion(), "1.0.50") >= 0) {
            captureSettingList.add(CaptureSetting.SHUTTER);
        }
        return captureSettingList;
    }

    @Override
    public boolean useFullscreenPlayerScreenRatio(CaptureMode captureMode) {
        return false;
    }

    @Override
    public AAARule.Type getAAARuleType() {
        return AAARule.Type.NEW_FROM_X3;
    }

    @Override
    public LiveParams.LiveParamsSize getLiveParams(CaptureMode captureMode, int left, int top) {
        // Resolves the current record resolution the same way as the shutter filter, with the mode
        // default as fallback, so the switch below never sees null.
        supportNewCaptureControlFlow();
        RecordResolution recordResolution = new CaptureResolvers.RecordResolutionResolver(camera)
                .getCurRecordResolution(captureMode);
        if (recordResolution == null) {
            recordResolution = getDefaultRecordResolution(captureMode);
        }
        // The named live entries map to fixed sizes: 720P to 1600x960, 960P and 1080P both to
        // 1920x1080, and 1280P to 2720x1530. Any other resolution, such as the LIVE default
        // CAPTURE_1280P_30FPS_LIVE_2_1, uses its own width and height.
        switch (recordResolution) {
            case CAPTURE_720P_30FPS_LIVE_16_9 -> {
                return new LiveParams.LiveParamsSize(1600, 960, left, top);
            }
            case CAPTURE_960P_30FPS_LIVE_16_9, CAPTURE_1080P_30FPS_LIVE_16_9 -> {
                return new LiveParams.LiveParamsSize(1920, 1080, left, top);
            }
            case CAPTURE_1280P_30FPS_LIVE_16_9 -> {
                return new LiveParams.LiveParamsSize(2720, 1530, left, top);
            }
            default -> {
                return new LiveParams.LiveParamsSize(recordResolution.width, recordResolution.height, left, top);
            }
        }
    }

    @Override
    public PreviewParams getPreviewParams(CaptureMode captureMode, boolean isFirstLevel, boolean isSecondLevel, boolean hasAPort) {
        // Same resolve-and-fallback sequence as getLiveParams, so recordResolution is non-null
        // below.
        supportNewCaptureControlFlow();
        RecordResolution recordResolution = new CaptureResolvers.RecordResolutionResolver(camera)
                .getCurRecordResolution(captureMode);
        if (recordResolution == null) {
            recordResolution = getDefaultRecordResolution(captureMode);
        }
        // The second stream starts as 360x640. It becomes 368x368 when hasAPort is false, and
        // 640x360 when the record width is at least its height, so a square record resolution
        // counts as landscape.
        StreamResolution ae = StreamResolution.STREAM_360_640_30FPS;
        if (!hasAPort) {
            ae = StreamResolution.STREAM_368_368_30FPS;
        } else if (recordResolution.width >= recordResolution.height) {
            ae = StreamResolution.STREAM_640_360_30FPS;
        }
        // First level wins if both flags are set. Both levels look up a stream by the record
        // resolution's nativeValue and differ only in their fallback and in the third argument, 0
        // for first and 1 for second.
        if (isFirstLevel) {
            StreamResolution res = StreamResolution.getFromCameraValue(recordResolution.nativeValue);
            if (res == null) {
                res = StreamResolution.STREAM_1920_1080_30FPS;
            }
            return new PreviewParams(res, ae, 0);
        } else if (isSecondLevel) {
            StreamResolution res = StreamResolution.getFromCameraValue(recordResolution.nativeValue);
            if (res == null) {
                res = StreamResolution.STREAM_3840_2160_30FPS;
            }
            return new PreviewParams(res, ae, 1);
        } else {
            // With neither level set, fixed stream sizes are picked. Selfie recording also
            // overrides the second stream, a missing port gives the square stream, and otherwise
            // orientation follows the record resolution as above.
            if (captureMode == CaptureMode.SELFIE_RECORD) {
                StreamResolution res = StreamResolution.STREAM_2880_720_30FPS;
                ae = StreamResolution.STREAM_480_240_30FPS;
                return new PreviewParams(res, ae, 0);
            } else if (!hasAPort) {
                StreamResolution res = StreamResolution.STREAM_1152_1152_30FPS;
                return new PreviewParams(res, ae, 0);
            } else if (recordResolution.width >= recordResolution.height) {
                StreamResolution res = StreamResolution.STREAM_1152_648_30FPS;
                return new PreviewParams(res, ae, 0);
            } else {
                StreamResolution res = StreamResolution.STREAM_648_1152_30FPS;
                return new PreviewParams(res, ae, 0);
            }
        }
    }

    @Override
    public int getRenderModelType(CaptureMode captureMode, boolean hasAPort) {
        // Selfie recording is checked first, so hasAPort has no effect for it.
        if (captureMode == CaptureMode.SELFIE_RECORD) {
            return 2;
        }
        return hasAPort ? 20 : 4;
    }

    @Override
    public int getPreviewFileType(CaptureMode captureMode, boolean hasAPort) {
        // As in getRenderModelType, selfie recording is checked before hasAPort.
        if (captureMode == CaptureMode.SELFIE_RECORD) {
            return 5;
        }
        return hasAPort ? 0 : 3;
    }

    @Override
    public int getPreviewStitchType(CaptureMode captureMode, boolean z) {
        // A constant for every mode, and the boolean parameter is not read.
        return 2;
    }

    @Override
    public int getPreviewGyroType(CaptureMode captureMode, boolean hasAPort) {
        // Selfie recording returns before the camera's selfie flag is consulted. Only other modes
        // switch value on camera.isSelfie().
        if (captureMode == CaptureMode.SELFIE_RECORD) {
            return 145;
        }
        if (camera.isSelfie()) {
            return 147;
        }
        return 145;
    }

    @Override
    public int getPreviewFitMode(CaptureMode captureMode, boolean hasAPort) {
        // Selfie recording again takes priority over the port flag.
        if (captureMode == CaptureMode.SELFIE_RECORD) {
            return 0;
        }
        return hasAPort ? 2 : 1;
    }

    @Override
    public int getPreviewStabType(CaptureMode captureMode, boolean hasAPort) {
        // A constant for every mode, and neither parameter is read.
        return 2;
    }

    @Override
    public AssetInfo getConvertAssetInfo(CaptureMode captureMode, boolean hasAPort) {
        // Built fresh on each call and filled from camera state. isVideo and isInsFormat are set
        // true whatever the mode.
        AssetInfo assetInfo = new AssetInfo();
        assetInfo.isVideo = true;
        assetInfo.isInsFormat = true;
        assetInfo.captureCameraName = camera.getCameraType();
        assetInfo.offset = camera.getMediaOffset();
        assetInfo.isSelfie = camera.isSelfie();
        // isX3Selfie follows the capture mode while isSelfie comes from the camera, so the two can
        // differ.
        assetInfo.isX3Selfie = captureMode == CaptureMode.SELFIE_RECORD;
        //  原始分辨率1:1
        StreamResolution sr = camera.getCurFirstStreamResolution();
        // When no first stream resolution is known, every crop field keeps the value the new
        // AssetInfo started with.
        if (sr != null) {
            assetInfo.cropWindowSrcWidth = 5952;
            assetInfo.cropWindowSrcHeight = 5952;

            // Both orientations of 3584x2400 give the same destination, 3584x2400 at Y offset
            // 1600, inside the 5952x5952 source. Since && binds tighter than ||, each orientation
            // is tested as a width and height pair.
            if (sr.getWidth() == 3584 && sr.getHeight() == 2400 || sr.getWidth() == 2400 && sr.getHeight() == 3584) {
                assetInfo.cropWindowDstWidth = 3584;
                assetInfo.cropWindowDstHeight = 2400;
                assetInfo.cropOffsetX = 0;
                assetInfo.cropOffsetY = 1600;
            } else if (sr.getWidth() == 2880 && sr.getHeight() == 1440 || sr.getWidth() == 1440 && sr.getHeight() == 2880) {
                assetInfo.cropWindowDstWidth = 5760;
                assetInfo.cropWindowDstHeight = 2880;
                assetInfo.cropOffsetX = 0;
                assetInfo.cropOffsetY = 1360;
            } else if (sr == StreamResolution.STREAM_2880_720_30FPS) {
                assetInfo.cropWindowDstWidth = 5760;
                assetInfo.cropWindowDstHeight = 2880;
                assetInfo.cropOffsetX = 0;
                assetInfo.cropOffsetY = 1360;
            } else {
                // Any other stream keeps the whole 5952 square as its destination, and its offsets
                // are left unassigned.
                assetInfo.cropWindowDstWidth = 5952;
                assetInfo.cropWindowDstHeight = 5952;
            }
        }
        // Selfie recording reports two lenses and every other mode reports one.
        assetInfo.cameraLensCount = captureMode == CaptureMode.SELFIE_RECORD ? 2 : 1;
        assetInfo.cameraLensType = camera.getLensType();
        return assetInfo;
    }

}
