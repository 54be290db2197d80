/*
 * Answers capability and default queries for one camera type: which record resolutions, exposure
 * settings and setting values each capture mode may offer, what each setting defaults to, and how
 * preview, live and conversion streams are sized. Nearly every answer is derived from the
 * inherited camera handle. The main inputs are its firmware version string compared against fixed
 * thresholds through VersionSupport, the extended and legacy firmware checks, and
 * supportNewAAARule(), which splits most lists between an old and a new exposure rule. Several
 * methods read values the camera stores per mode, such as record resolution, bracket count and
 * exposure, and fall back to the default methods here when nothing is stored, so a default can
 * shape another answer, as the default resolution's fps does for shutter filtering. Lists built
 * with List.of are unmodifiable, while those assembled in ArrayLists are new on each call.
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
import com.melsatra.sdkcamera.camera.model.ShutterMode;
import com.melsatra.sdkcamera.camera.model.WB;
import com.melsatra.sdkcamera.camera.preview.PreviewParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Keeps no fields of its own; every answer is recomputed on each call from the camera, so results
 * follow whatever firmware version and per-mode values the camera reports at that moment.
 */
public final class PlaneCaptureConfig extends CaptureSupportConfig {

    /**
     * Hands the camera to the superclass, which holds the camera field read by every method below;
     * nothing else is prepared here.
     */
    public PlaneCaptureConfig(BaseCamera camera) {
        super(camera);
    }

    /**
     * The screen-layout switches below ignore their mode argument and return the same fixed answer
     * for every capture mode.
     */
    @Override
    public boolean useFullscreenPlayerScreenRatio(CaptureMode captureMode) {
        return false;
    }

    @Override
    public boolean isRotateScreenRatioEnabled(CaptureMode captureMode) {
        return true;
    }

    @Override
    public boolean isGestureEnable(CaptureMode captureMode) {
        return false;
    }

    /**
     * No padding is requested around the fisheye edge, whatever the mode.
     */
    @Override
    public boolean isFishEyeEdgePaddingOn() {
        return false;
    }

    /**
     * Chooses the exposure-control rule from firmware alone: a version comparing at or above
     * 1.2.80 yields NEW_FROM_RS, anything lower yields OLD. For example 1.2.79 gives OLD and
     * 1.2.80 gives NEW_FROM_RS. The same 1.2.80 threshold recurs in many of the resolution checks
     * below.
     */
    @Override
    public AAARule.Type getAAARuleType() {
        String curFirmwareVersion = camera.getFWVersion();
        if (VersionSupport.FirmwareVersionComparator.compareVersions(curFirmwareVersion, "1.2.80") >= 0) {
            return AAARule.Type.NEW_FROM_RS;
        } else {
            return AAARule.Type.OLD;
        }
    }

    /**
     * Builds the resolutions offered for a mode from the firmware version and whether flowstate is
     * enabled for that mode. RECORD_NORMAL and LOOPER_RECORDING grow a mutable list step by step
     * and then sort it with RecordResolutionComparator, so the order of the add calls there does
     * not matter. The other modes return fixed lists in written order, and those List.of results
     * cannot be modified by callers.
     */
    @Override
    public List<RecordResolution> getSupportRecordResolutionList(CaptureMode captureMode) {
        String curFirmwareVersion = camera.getFWVersion();
        // Flowstate is read per mode through the mode's native value, so RECORD_NORMAL and
        // LOOPER_RECORDING can get flowstate and non-flowstate lists on the same camera.
        boolean flowstateEnable = camera.getFlowstateEnable(captureMode.nativeValue);
        switch (captureMode) {
            case RECORD_NORMAL: {
                List<RecordResolution> recordResolutionList = new ArrayList<>();
                // With flowstate on, nothing is added below firmware 1.1.0, so the sorted result
                // is an empty list. Trace: at 1.1.17 the list holds the three 30 fps entries plus
                // 3840x2160 at 25 and 24 fps, five in all; at 1.2.80 nine more join, giving
                // fourteen.
                if (flowstateEnable) {
                    if (VersionSupport.FirmwareVersionComparator.compareVersions(curFirmwareVersion, "1.1.0") >= 0) {
                        recordResolutionList.add(RecordResolution.CAPTURE_3840_2160_30FPS);
                        recordResolutionList.add(RecordResolution.CAPTURE_2720_1530_30FPS);
                        recordResolutionList.add(RecordResolution.CAPTURE_1920_1080_30FPS);
                        if (VersionSupport.FirmwareVersionComparator.compareVersions(curFirmwareVersion, "1.1.17") >= 0) {
                            recordResolutionList.add(RecordResolution.CAPTURE_3840_2160_25FPS);
                            recordResolutionList.add(RecordResolution.CAPTURE_3840_2160_24FPS);
                        }
                        if (VersionSupport.FirmwareVersionComparator.compareVersions(curFirmwareVersion, "1.2.80") >= 0) {
                            recordResolutionList.add(RecordResolution.CAPTURE_3840_2160_50FPS);
                        }
                        if (VersionSupport.FirmwareVersionComparator.compareVersions(curFirmwareVersion, "1.2.80") >= 0) {
                            recordResolutionList.add(RecordResolution.CAPTURE_2720_1530_24FPS);
                            recordResolutionList.add(RecordResolution.CAPTURE_2720_1530_25FPS);
                            recordResolutionList.add(RecordResolution.CAPTURE_2720_1530_50FPS);
                            recordResolutionList.add(RecordResolution.CAPTURE_2720_1530_60FPS);
                        }
                        if (VersionSupport.FirmwareVersionComparator.compareVersions(curFirmwareVersion, "1.2.80") >= 0) {
                            recordResolutionList.add(RecordResolution.CAPTURE_1920_1080_24FPS);
                            recordResolutionList.add(RecordResolution.CAPTURE_1920_1080_25FPS);
                            recordResolutionList.add(RecordResolution.CAPTURE_1920_1080_50FPS);
                            recordResolutionList.add(RecordResolution.CAPTURE_1920_1080_60FPS);
                        }
                    }
                } else {
                    // Without flowstate these nine entries are present at every firmware version;
                    // the blocks that follow only add to them.
                    recordResolutionList.addAll(List.of(
                            RecordResolution.CAPTURE_3840_2160_30FPS,
                            RecordResolution.CAPTURE_3840_2160_60FPS,
                            RecordResolution.CAPTURE_4000_3000_30FPS,
                            RecordResolution.CAPTURE_2720_1530_30FPS,
                            RecordResolution.CAPTURE_2720_1530_60FPS,
                            RecordResolution.CAPTURE_2720_2040_30FPS,
                            RecordResolution.CAPTURE_1920_1080_30FPS,
                            RecordResolution.CAPTURE_1920_1080_60FPS,
                            RecordResolution.CAPTURE_1920_1440_30FPS
                    ));
                    // The three high-frame-rate entries are offered only below 1.2.80, the
                    // opposite direction to every other comparison in this branch.
                    if (VersionSupport.FirmwareVersionComparator.compareVersions(curFirmwareVersion, "1.2.80") < 0) {
                        recordResolutionList.add(RecordResolution.CAPTURE_2720_1530_100FPS);
                        recordResolutionList.add(RecordResolution.CAPTURE_1920_1080_120FPS);
                        recordResolutionList.add(RecordResolution.CAPTURE_1920_1080_200FPS);
                    }
                    // From 1.1.0 the 24 and 25 fps variants of each base resolution are added,
                    // twelve entries in one step.
                    if (VersionSupport.FirmwareVersionComparator.compareVersions(curFirmwareVersion, "1.1.0") >= 0) {
                        recordResolutionList.addAll(List.of(
                                RecordResolution.CAPTURE_3840_2160_24FPS,
                                RecordResolution.CAPTURE_3840_2160_25FPS,
                                RecordResolution.CAPTURE_4000_3000_24FPS,
                                RecordResolution.CAPTURE_4000_3000_25FPS,
                                RecordResolution.CAPTURE_2720_1530_24FPS,
                                RecordResolution.CAPTURE_2720_1530_25FPS,
                                RecordResolution.CAPTURE_2720_2040_24FPS,
                                RecordResolution.CAPTURE_2720_2040_25FPS,
                                RecordResolution.CAPTURE_1920_1080_24FPS,
                                RecordResolution.CAPTURE_1920_1080_25FPS,
                                RecordResolution.CAPTURE_1920_1440_24FPS,
                                RecordResolution.CAPTURE_1920_1440_25FPS
                        ));
                    }
                    // Either comparison passing adds 3840x2160 at 50 fps, so this entry first
                    // appears at 1.2.53.
                    if (VersionSupport.FirmwareVersionComparator.compareVersions(curFirmwareVersion, "1.2.53") >= 0 || VersionSupport.FirmwareVersionComparator.compareVersions(curFirmwareVersion, "1.2.80") >= 0) {
                        recordResolutionList.add(RecordResolution.CAPTURE_3840_2160_50FPS);
                    }
                    // Trace: at 1.2.53 the list holds 9 base, 3 high-rate, 12 from 1.1.0 and 1
                    // from the 1.2.53 check, 25 entries; at 1.2.80 the high-rate three are gone
                    // and the two 50 fps entries here join, giving 9 + 12 + 1 + 2 = 24.
                    if (VersionSupport.FirmwareVersionComparator.compareVersions(curFirmwareVersion, "1.2.80") >= 0) {
                        recordResolutionList.add(RecordResolution.CAPTURE_2720_1530_50FPS);
                    }
                    if (VersionSupport.FirmwareVersionComparator.compareVersions(curFirmwareVersion, "1.2.80") >= 0) {
                        recordResolutionList.add(RecordResolution.CAPTURE_1920_1080_50FPS);
                    }
                }
                // Sorting runs after every conditional add, so a new entry can be appended
                // anywhere above; the final order comes only from RecordResolutionComparator.
                recordResolutionList.sort(new RecordResolution.RecordResolutionComparator());
                return recordResolutionList;
            }
            case LOOPER_RECORDING: {
                List<RecordResolution> recordResolutionList = new ArrayList<>();
                // Flowstate looping starts from five fixed entries at any firmware, unlike
                // RECORD_NORMAL, which needs 1.1.0 before it offers anything; at 1.2.80 or later
                // nine more are added, giving fourteen.
                if (flowstateEnable) {
                    recordResolutionList.addAll(List.of(
                            RecordResolution.CAPTURE_3840_2160_30FPS, RecordResolution.CAPTURE_3840_2160_25FPS, RecordResolution.CAPTURE_3840_2160_24FPS,
                            RecordResolution.CAPTURE_2720_1530_30FPS,
                            RecordResolution.CAPTURE_1920_1080_30FPS
                    ));
                    if (VersionSupport.FirmwareVersionComparator.compareVersions(curFirmwareVersion, "1.2.80") >= 0) {
                        recordResolutionList.add(RecordResolution.CAPTURE_3840_2160_50FPS);
                    }
                    if (VersionSupport.FirmwareVersionComparator.compareVersions(curFirmwareVersion, "1.2.80") >= 0) {
                        recordResolutionList.add(RecordResolution.CAPTURE_2720_1530_24FPS);
                        recordResolutionList.add(RecordResolution.CAPTURE_2720_1530_25FPS);
                        recordResolutionList.add(RecordResolution.CAPTURE_2720_1530_50FPS);
                        recordResolutionList.add(RecordResolution.CAPTURE_2720_1530_60FPS);
                    }
                    if (VersionSupport.FirmwareVersionComparator.compareVersions(curFirmwareVersion, "1.2.80") >= 0) {
                        recordResolutionList.add(RecordResolution.CAPTURE_1920_1080_24FPS);
                        recordResolutionList.add(RecordResolution.CAPTURE_1920_1080_25FPS);
                        recordResolutionList.add(RecordResolution.CAPTURE_1920_1080_50FPS);
                        recordResolutionList.add(RecordResolution.CAPTURE_1920_1080_60FPS);
                    }
                } else {
                    // The three high-frame-rate constants are held in locals so the very values
                    // placed in the base list are the ones removed at the end on newer firmware.
                    RecordResolution fps100Res = RecordResolution.CAPTURE_2720_1530_100FPS;
                    RecordResolution fps120Res = RecordResolution.CAPTURE_1920_1080_120FPS;
                    RecordResolution fps200Res = RecordResolution.CAPTURE_1920_1080_200FPS;

                    // The base list has 23 entries, the three high-frame-rate ones included,
                    // before any firmware check runs.
                    recordResolutionList.addAll(List.of(
                            RecordResolution.CAPTURE_3840_2160_24FPS, RecordResolution.CAPTURE_3840_2160_25FPS, RecordResolution.CAPTURE_3840_2160_30FPS,
                            RecordResolution.CAPTURE_4000_3000_24FPS, RecordResolution.CAPTURE_4000_3000_25FPS, RecordResolution.CAPTURE_4000_3000_30FPS,
                            RecordResolution.CAPTURE_2720_1530_24FPS, RecordResolution.CAPTURE_2720_1530_25FPS, RecordResolution.CAPTURE_2720_1530_30FPS, RecordResolution.CAPTURE_2720_1530_60FPS, fps100Res,
                            RecordResolution.CAPTURE_2720_2040_24FPS, RecordResolution.CAPTURE_2720_2040_25FPS, RecordResolution.CAPTURE_2720_2040_30FPS,
                            RecordResolution.CAPTURE_1920_1080_24FPS, RecordResolution.CAPTURE_1920_1080_25FPS, RecordResolution.CAPTURE_1920_1080_30FPS, RecordResolution.CAPTURE_1920_1080_60FPS, fps120Res, fps200Res,
                            RecordResolution.CAPTURE_1920_1440_24FPS, RecordResolution.CAPTURE_1920_1440_25FPS, RecordResolution.CAPTURE_1920_1440_30FPS
                    ));
                    if (VersionSupport.FirmwareVersionComparator.compareVersions(curFirmwareVersion, "1.2.80") >= 0) {
                        recordResolutionList.add(RecordResolution.CAPTURE_3840_2160_60FPS);
                        recordResolutionList.add(RecordResolution.CAPTURE_3840_2160_50FPS);
                    }
                    if (VersionSupport.FirmwareVersionComparator.compareVersions(curFirmwareVersion, "1.2.80") >= 0) {
                        recordResolutionList.add(RecordResolution.CAPTURE_2720_1530_50FPS);
                    }
                    if (VersionSupport.FirmwareVersionComparator.compareVersions(curFirmwareVersion, "1.2.80") >= 0) {
                        recordResolutionList.add(RecordResolution.CAPTURE_1920_1080_50FPS);
                    }

                    // High frame rate modes are dropped from looping on newer firmware
                    if (VersionSupport.FirmwareVersionComparator.compareVersions(curFirmwareVersion, "1.2.80") >= 0) {
                        // List.remove(Object) drops the single occurrence of each constant. Trace
                        // at 1.2.80: 23 base entries plus the 4 added above minus these 3 gives
                        // 24; below 1.2.80 the 23 base entries remain untouched.
                        recordResolutionList.remove(fps100Res);
                        recordResolutionList.remove(fps120Res);
                        recordResolutionList.remove(fps200Res);
                    }
                }
                recordResolutionList.sort(new RecordResolution.RecordResolutionComparator());
                return recordResolutionList;
            }
            // HDR recording offers only 3840x2160 entries: one before 1.2.80 and three from it on.
            // This list is returned in insertion order, 30 then 25 then 24 fps, without the
            // comparator sort applied in the two cases above.
            case HDR_RECORD: {
                List<RecordResolution> recordResolutionList = new ArrayList<>();
                recordResolutionList.add(RecordResolution.CAPTURE_3840_2160_30FPS);
                if (VersionSupport.FirmwareVersionComparator.compareVersions(curFirmwareVersion, "1.2.80") >= 0) {
                    recordResolutionList.add(RecordResolution.CAPTURE_3840_2160_25FPS);
                    recordResolutionList.add(RecordResolution.CAPTURE_3840_2160_24FPS);
                }
                return recordResolutionList;
            }
            // From 1.2.49 time shift keeps only the six 30 fps entries; older firmware also lists
            // the 60, 100, 120 and 200 fps entries, twelve in all. The same 1.2.49 threshold
            // decides whether ACCELERATE_FREQUENCY appears among the time-shift settings.
            case TIME_SHIFT:
                if (VersionSupport.FirmwareVersionComparator.compareVersions(curFirmwareVersion, "1.2.49") >= 0) {
                    return List.of(
                            RecordResolution.CAPTURE_3840_2160_30FPS,
                            RecordResolution.CAPTURE_4000_3000_30FPS,
                            RecordResolution.CAPTURE_2720_1530_30FPS,
                            RecordResolution.CAPTURE_2720_2040_30FPS,
                            RecordResolution.CAPTURE_1920_1080_30FPS,
                            RecordResolution.CAPTURE_1920_1440_30FPS
                    );
                } else {
                    return List.of(
                            RecordResolution.CAPTURE_3840_2160_30FPS,
                            RecordResolution.CAPTURE_3840_2160_60FPS,
                            RecordResolution.CAPTURE_4000_3000_30FPS,
                            RecordResolution.CAPTURE_2720_1530_30FPS,
                            RecordResolution.CAPTURE_2720_1530_60FPS,
                            RecordResolution.CAPTURE_2720_1530_100FPS,
                            RecordResolution.CAPTURE_2720_2040_30FPS,
                            RecordResolution.CAPTURE_1920_1080_30FPS,
                            RecordResolution.CAPTURE_1920_1080_60FPS,
                            RecordResolution.CAPTURE_1920_1080_120FPS,
                            RecordResolution.CAPTURE_1920_1080_200FPS,
                            RecordResolution.CAPTURE_1920_1440_30FPS
                    );
                }
            // Live mode uses its own four resolution constants, and getLiveParams maps each of
            // them to an output size.
            case LIVE:
                return List.of(
                        RecordResolution.CAPTURE_720P_30FPS_LIVE_16_9,
                        RecordResolution.CAPTURE_960P_30FPS_LIVE_16_9,
                        RecordResolution.CAPTURE_1080P_30FPS_LIVE_16_9,
                        RecordResolution.CAPTURE_1280P_30FPS_LIVE_16_9
                );
            // Slow motion lists only the three high-frame-rate entries; its default resolution is
            // the 200 fps one among them.
            case SLOW_MOTION:
                return List.of(
                        RecordResolution.CAPTURE_2720_1530_100FPS,
                        RecordResolution.CAPTURE_1920_1080_120FPS,
                        RecordResolution.CAPTURE_1920_1080_200FPS
                );
        }
        // Reached by every mode without a case above, such as CAPTURE_NORMAL, BURST or TIMELAPSE.
        return List.of(RecordResolution.CAPTURE_3840_2160_30FPS);
    }

    /**
     * Every listed mode gets CAPTURE_3840_2160_30FPS except SLOW_MOTION, which gets
     * CAPTURE_1920_1080_200FPS, and an unlisted mode lands on the 3840x2160 value after the
     * switch. Several readers below use this value when the camera reports no stored resolution,
     * so it also sets the fps used to filter video shutters.
     */
    @Override
    public RecordResolution getDefaultRecordResolution(CaptureMode captureMode) {
        switch (captureMode) {
            case CAPTURE_NORMAL:
            case BURST:
            case HDR_CAPTURE:
            case INTERVAL_SHOOTING:
            case RECORD_NORMAL:
            case LOOPER_RECORDING:
            case HDR_RECORD:
            case TIMELAPSE:
            case TIME_SHIFT:
            case LIVE:
            case NIGHT_SCENE:
            case STARLAPSE_SHOOTING:
                return RecordResolution.CAPTURE_3840_2160_30FPS;
            case SLOW_MOTION:
                return RecordResolution.CAPTURE_1920_1080_200FPS;
        }
        return RecordResolution.CAPTURE_3840_2160_30FPS;
    }

    /**
     * Fills a fresh AssetInfo for converting this camera's media: format flags and the camera type
     * name are fixed, media offset and selfie state come straight from the camera, and the crop
     * window is chosen from the current first stream resolution. When that stream is null, the
     * crop fields are not written by this method at all.
     */
    @Override
    public AssetInfo getConvertAssetInfo(CaptureMode captureMode, boolean fromPreview) {
        AssetInfo assetInfo = new AssetInfo();

        assetInfo.isInsFormat = true;
        assetInfo.isVideo = true;
        assetInfo.captureCameraName = CameraType.AKIKO.type;
        assetInfo.offset = camera.getMediaOffset();
        assetInfo.isSelfie = camera.isSelfie();

        StreamResolution firstStreamResolution = camera.getCurFirstStreamResolution();
        if (firstStreamResolution != null) {
            // Sensor area and the crop used for the current stream
            assetInfo.cropWindowSrcWidth = 4056;
            assetInfo.cropWindowSrcHeight = 3040;

            // Branch order matters: the extended-firmware STREAM_1280_960_30FPS case is tested
            // first, then any 4:3 stream, then frame rate. Example: a 1280 by 960 stream on
            // extended firmware gives 4028x3040; on other firmware 1280·3 = 3840 equals 960·4 =
            // 3840, so it counts as 4:3 and gets 4000x3000.
            if (FirmwareSupport.FirmwareFeatureCheck.isExtendedFirmware(camera.getFWVersion()) && firstStreamResolution == StreamResolution.STREAM_1280_960_30FPS) {
                assetInfo.cropWindowDstWidth = 4028;
                assetInfo.cropWindowDstHeight = 3040;
            } else if (firstStreamResolution.getWidth() * 3 == firstStreamResolution.getHeight() * 4) {
                assetInfo.cropWindowDstWidth = 4000;
                assetInfo.cropWindowDstHeight = 3000;
            } else if (List.of(24, 25, 30).contains(firstStreamResolution.getFps())) {
                assetInfo.cropWindowDstWidth = 4000;
                assetInfo.cropWindowDstHeight = 3000;
            } else if (firstStreamResolution.getFps() == 100) {
                if (FirmwareSupport.FirmwareFeatureCheck.isExtendedFirmware(camera.getFWVersion())) {
                    assetInfo.cropWindowDstWidth = 3136;
                    assetInfo.cropWindowDstHeight = 1764;
                } else {
                    assetInfo.cropWindowDstWidth = 2720;
                    assetInfo.cropWindowDstHeight = 1530;
                }
            } else {
                // Every other frame rate on a non-4:3 stream, such as 60, 120 or 200 fps, gets
                // 3840x2160.
                assetInfo.cropWindowDstWidth = 3840;
                assetInfo.cropWindowDstHeight = 2160;
            }
        }

        // These three fields are set whether or not a first stream resolution was available.
        assetInfo.isFisheye3dFormat = true;
        assetInfo.cameraLensType = 34;
        assetInfo.cameraLensCount = 1;

        return assetInfo;
    }

    /**
     * Stabilization and gyro type codes are constants, independent of mode and of the fromOSC
     * flag.
     */
    @Override
    public int getPreviewStabType(CaptureMode captureMode, boolean fromOSC) {
        return 4;
    }

    @Override
    public int getPreviewGyroType(CaptureMode captureMode, boolean fromOSC) {
        return 18;
    }

    /**
     * Preview callers get one file-type code and all others another; fit mode and render model
     * type below split on the same fromPreview flag.
     */
    @Override
    public int getPreviewFileType(CaptureMode captureMode, boolean fromPreview) {
        if (fromPreview) {
            return 0;
        }
        return 4;
    }

    @Override
    public int getPreviewFitMode(CaptureMode captureMode, boolean fromPreview) {
        if (fromPreview) {
            return 2;
        }
        return 1;
    }

    @Override
    public int getRenderModelType(CaptureMode captureMode, boolean fromPreview) {
        if (fromPreview) {
            return 20;
        }
        return 4;
    }

    /**
     * Picks the preview main stream and pairs it with a 424x240 15 fps secondary stream in every
     * branch. The stored record resolution, or the mode default when none is stored, is converted
     * through its native value; that conversion may give null, which each branch that uses the
     * result replaces with its own fallback.
     */
    @Override
    public PreviewParams getPreviewParams(CaptureMode captureMode, boolean isVideoHighLatency, boolean isVideoHighResolution, boolean is1600x900) {
        // The same call precedes every RecordResolutionReader lookup in this class.
        supportNewCaptureControlFlow();
        RecordResolution recordResolution = new CameraSettingReaders.RecordResolutionReader(camera).getRecordResolution(captureMode);
        if (recordResolution == null) {
            recordResolution = getDefaultRecordResolution(captureMode);
        }
        StreamResolution mainStreamResolution = StreamResolution.getFromCameraValue(recordResolution.nativeValue);

        // High latency is checked first, so when both flags are set the high-latency parameters
        // win. Example: a resolution with no matching stream value falls back to 1920x1080 30 fps
        // here but to 3840x2160 30 fps in the high-resolution branch, and the last constructor
        // argument is 0 here and 1 there.
        if (isVideoHighLatency) {
            if (mainStreamResolution == null) {
                mainStreamResolution = StreamResolution.STREAM_1920_1080_30FPS;
            }
            return new PreviewParams(mainStreamResolution, StreamResolution.STREAM_424_240_15FPS, 0);
        } else if (isVideoHighResolution) {
            if (mainStreamResolution == null) {
                mainStreamResolution = StreamResolution.STREAM_3840_2160_30FPS;
            }
            return new PreviewParams(mainStreamResolution, StreamResolution.STREAM_424_240_15FPS, 1);
        } else {
            // In this branch the stored record resolution is not used: the 1600x900 flag yields
            // 1600x900 only on extended firmware and 1280x720 otherwise, and without the flag the
            // main stream is always 1280x960 30 fps.
            if (is1600x900) {
                if (FirmwareSupport.FirmwareFeatureCheck.isExtendedFirmware(camera.getFWVersion())) {
                    mainStreamResolution = StreamResolution.STREAM_1600_900_30FPS;
                    return new PreviewParams(mainStreamResolution, StreamResolution.STREAM_424_240_15FPS, 0);
                } else {
                    mainStreamResolution = StreamResolution.STREAM_1280_720_30FPS;
                    return new PreviewParams(mainStreamResolution, StreamResolution.STREAM_424_240_15FPS, 0);
                }
            }
            return new PreviewParams(StreamResolution.STREAM_1280_960_30FPS, StreamResolution.STREAM_424_240_15FPS, 0);
        }
    }

    /**
     * Maps the stored live resolution, or the mode default, to an output size and passes the
     * caller's offsets through unchanged. The 960P and 1080P constants share 1920x1080. Any other
     * resolution, including the CAPTURE_3840_2160_30FPS default returned for LIVE when nothing is
     * stored, uses its own width and height fields.
     */
    @Override
    public LiveParams.LiveParamsSize getLiveParams(CaptureMode captureMode, int offsetX, int offsetY) {
        supportNewCaptureControlFlow();
        RecordResolution recordResolution = new CameraSettingReaders.RecordResolutionReader(camera).getRecordResolution(captureMode);
        if (recordResolution == null) {
            recordResolution = getDefaultRecordResolution(captureMode);
        }
        return switch (recordResolution) {
            case CAPTURE_720P_30FPS_LIVE_16_9 ->
                    new LiveParams.LiveParamsSize(1600, 960, offsetX, offsetY);
            case CAPTURE_960P_30FPS_LIVE_16_9, CAPTURE_1080P_30FPS_LIVE_16_9 ->
                    new LiveParams.LiveParamsSize(1920, 1080, offsetX, offsetY);
            case CAPTURE_1280P_30FPS_LIVE_16_9 ->
                    new LiveParams.LiveParamsSize(2720, 1530, offsetX, offsetY);
            default ->
                    new LiveParams.LiveParamsSize(recordResolution.width, recordResolution.height, offsetX, offsetY);
        };
    }

    /**
     * Three frames is the default bracket count for every mode, and AEB_3 is also the fallback
     * used below when the stored bracket value is not recognised.
     */
    @Override
    public AEB getDefaultAEB(CaptureMode captureMode) {
        return AEB.AEB_3;
    }

    /**
     * Reads the stored bracket count for the mode and converts it with AEB.nativeValueOf, treating
     * null as AEB_3. AEB_3 maps to EV_INTERVAL_20, AEB_5 to EV_INTERVAL_10 and every other value
     * to EV_INTERVAL_6. Each default lies inside the matching list from getSupportEVIntervalList;
     * for AEB_7 and AEB_9 the value 6 is in both of their short lists.
     */
    @Override
    public EVInterval getDefaultEVInterval(CaptureMode captureMode) {
        AEB aeb = AEB.nativeValueOf(camera.getAEBCaptureNum(captureMode.nativeValue));
        if (aeb == null) {
            aeb = AEB.AEB_3;
        }
        if (AEB.AEB_3.equals(aeb)) {
            return EVInterval.EV_INTERVAL_20;
        } else if (AEB.AEB_5.equals(aeb)) {
            return EVInterval.EV_INTERVAL_10;
        } else {
            return EVInterval.EV_INTERVAL_6;
        }
    }

    @Override
    public AccelerateFrequency getDefaultAccelerateFrequency(CaptureMode captureMode) {
        return AccelerateFrequency.SPEED_1;
    }

    @Override
    public EV getDefaultEV(CaptureMode captureMode) {
        return EV.EV_0;
    }

    /**
     * AUTO for every mode except STARLAPSE_SHOOTING, which starts in MANUAL; the ISO and shutter
     * defaults below depend on that MANUAL case.
     */
    @Override
    public Exposure getDefaultExposure(CaptureMode captureMode) {
        switch (captureMode) {
            case CAPTURE_NORMAL:
            case BURST:
            case HDR_CAPTURE:
            case INTERVAL_SHOOTING:
            case RECORD_NORMAL:
            case LOOPER_RECORDING:
            case HDR_RECORD:
            case TIMELAPSE:
            case TIME_SHIFT:
            case SLOW_MOTION:
            case LIVE:
                return Exposure.AUTO;
            case NIGHT_SCENE:
                return Exposure.AUTO;
            case STARLAPSE_SHOOTING:
                return Exposure.MANUAL;
        }
        return Exposure.AUTO;
    }

    /**
     * Under the new rule the current exposure is looked up for the mode, falling back to
     * getDefaultExposure when the lookup returns null. Trace: a starlapse mode with no stored
     * exposure falls back to MANUAL and gets ISO_400, while one stored as AUTO gets ISO_AUTO, as
     * does every other mode. Under the old rule every mode gets ISO_800, one of the six values in
     * the old ISO list.
     */
    @Override
    public ISO getDefaultISO(CaptureMode captureMode) {
        if (supportNewAAARule()) {
            Exposure exposure = ExposureSupport.ExposureLookup.resolveExposure(captureMode, camera, captureMode.nativeValue);
            if (exposure == null) {
                exposure = getDefaultExposure(captureMode);
            }
            if (captureMode == CaptureMode.STARLAPSE_SHOOTING && exposure == Exposure.MANUAL) {
                return ISO.ISO_400;
            }
            return ISO.ISO_AUTO;
        } else {
            return ISO.ISO_800;
        }
    }

    @Override
    public ISOTopLimit getDefaultISOTopLimit(CaptureMode captureMode) {
        return ISOTopLimit.ISO_TOP_LIMIT_AUTO;
    }

    @Override
    public GammaMode getDefaultGammaMode(CaptureMode captureMode) {
        return GammaMode.STAND;
    }

    /**
     * TIMELAPSE defaults to INTERVAL_5 and every other mode to INTERVAL_3; INTERVAL_5 is in the
     * timelapse list and INTERVAL_3 in the interval-shooting list.
     */
    @Override
    public Interval getDefaultInterval(CaptureMode captureMode) {
        switch (captureMode) {
            case TIMELAPSE:
                return Interval.INTERVAL_5;
            default:
                return Interval.INTERVAL_3;
        }
    }

    @Override
    public RawType getDefaultRawType(CaptureMode captureMode) {
        return RawType.OFF;
    }

    /**
     * DURATION_3M is one of the eight durations offered for LOOPER_RECORDING, the only mode with a
     * duration list.
     */
    @Override
    public RecordDuration getDefaultRecordDuration(CaptureMode captureMode) {
        return RecordDuration.DURATION_3M;
    }

    /**
     * Follows the same steps as getDefaultISO: under the new rule only STARLAPSE_SHOOTING in
     * MANUAL exposure, including the MANUAL fallback when nothing is stored, gets SHUTTER_100, and
     * every other case gets SHUTTER_AUTO. Under the old rule every mode gets SHUTTER_1_30, which
     * survives the old-rule edits in getSupportShutterList because only SHUTTER_1_24 is removed
     * there.
     */
    @Override
    public Shutter getDefaultShutter(CaptureMode captureMode) {
        if (supportNewAAARule()) {
            Exposure exposure = ExposureSupport.ExposureLookup.resolveExposure(captureMode, camera, captureMode.nativeValue);
            if (exposure == null) {
                exposure = getDefaultExposure(captureMode);
            }
            if (captureMode == CaptureMode.STARLAPSE_SHOOTING && exposure == Exposure.MANUAL) {
                return Shutter.SHUTTER_100;
            }
            return Shutter.SHUTTER_AUTO;
        } else {
            return Shutter.SHUTTER_1_30;
        }
    }

    @Override
    public WB getDefaultWB(CaptureMode captureMode) {
        return WB.WB_AUTO;
    }

    /**
     * The settings and default methods in this class accept any CaptureMode, not only the ones
     * returned by these two lists.
     */
    @Override
    public List<CaptureMode> getSupportPhotoCaptureMode() {
        return List.of(CaptureMode.CAPTURE_NORMAL, CaptureMode.HDR_CAPTURE);
    }

    @Override
    public List<CaptureMode> getSupportVideoCaptureMode() {
        return List.of(CaptureMode.RECORD_NORMAL, CaptureMode.TIMELAPSE);
    }

    /**
     * Lists which settings may be shown for a mode, in the order they are added. Most cases branch
     * on supportNewAAARule(): the new rule adds a block of EXPOSURE, ISO, ISO_TOP_LIMIT, SHUTTER
     * and EV, while the old rule leaves ISO_TOP_LIMIT out of the CAPTURE_NORMAL, BURST and
     * INTERVAL_SHOOTING blocks. LIVE, like any mode without a case, gets an empty list.
     */
    @Override
    public List<CaptureSetting> getSupportCaptureSettings(CaptureMode captureMode) {
        List<CaptureSetting> captureSettings = new ArrayList<>();

        switch (captureMode) {
            case CAPTURE_NORMAL:
            case BURST: {
                if (supportNewAAARule()) {
                    captureSettings.add(CaptureSetting.EXPOSURE);
                    captureSettings.add(CaptureSetting.ISO);
                    captureSettings.add(CaptureSetting.ISO_TOP_LIMIT);
                    captureSettings.add(CaptureSetting.SHUTTER);
                    captureSettings.add(CaptureSetting.EV);
                } else {
                    captureSettings.add(CaptureSetting.EXPOSURE);
                    captureSettings.add(CaptureSetting.ISO);
                    captureSettings.add(CaptureSetting.SHUTTER);
                    captureSettings.add(CaptureSetting.EV);
                }
                captureSettings.add(CaptureSetting.WB);
                captureSettings.add(CaptureSetting.LATENCY);
                return captureSettings;
            }
            // HDR capture shows EXPOSURE only under the new rule, where the exposure list for this
            // mode holds AUTO alone; AEB and EV_INTERVAL are added in this case and in no other.
            case HDR_CAPTURE:
                if (supportNewAAARule()) {
                    captureSettings.add(CaptureSetting.EXPOSURE);
                }
                captureSettings.add(CaptureSetting.AEB);
                captureSettings.add(CaptureSetting.EV_INTERVAL);
                captureSettings.add(CaptureSetting.WB);
                captureSettings.add(CaptureSetting.RAW_TYPE);
                captureSettings.add(CaptureSetting.LATENCY);
                return captureSettings;
            case INTERVAL_SHOOTING: {
                captureSettings.add(CaptureSetting.INTERVAL);
                if (supportNewAAARule()) {
                    captureSettings.add(CaptureSetting.EXPOSURE);
                    captureSettings.add(CaptureSetting.ISO);
                    captureSettings.add(CaptureSetting.ISO_TOP_LIMIT);
                    captureSettings.add(CaptureSetting.SHUTTER);
                    captureSettings.add(CaptureSetting.EV);
                } else {
                    captureSettings.add(CaptureSetting.EXPOSURE);
                    captureSettings.add(CaptureSetting.ISO);
                    captureSettings.add(CaptureSetting.SHUTTER);
                    captureSettings.add(CaptureSetting.EV);
                }
                captureSettings.add(CaptureSetting.WB);
                captureSettings.add(CaptureSetting.RAW_TYPE);
                return captureSettings;
            }
            case RECORD_NORMAL:
            case LOOPER_RECORDING: {
                captureSettings.add(CaptureSetting.RECORD_RESOLUTION);
                // LOOPER_RECORDING shares this branch and inserts RECORD_DURATION right after the
                // resolution; getSupportRecordDurationList returns values only for this mode.
                if (captureMode == CaptureMode.LOOPER_RECORDING) {
                    captureSettings.add(CaptureSetting.RECORD_DURATION);
                }
                if (supportNewAAARule()) {
                    captureSettings.add(CaptureSetting.EXPOSURE);
                    captureSettings.add(CaptureSetting.ISO);
                    captureSettings.add(CaptureSetting.ISO_TOP_LIMIT);
                    captureSettings.add(CaptureSetting.SHUTTER);
                    captureSettings.add(CaptureSetting.EV);
                } else {
                    // Under the old rule ISO and SHUTTER come after EV, and ISO_TOP_LIMIT and
                    // SHUTTER_MODE are both skipped on legacy firmware. Trace: a legacy camera in
                    // RECORD_NORMAL gets RECORD_RESOLUTION, EXPOSURE, EV, ISO, SHUTTER, WB and
                    // GAMMA_MODE, seven settings.
                    captureSettings.add(CaptureSetting.EXPOSURE);
                    if (!FirmwareSupport.FirmwareFeatureCheck.isLegacyFirmware(camera.getFWVersion())) {
                        captureSettings.add(CaptureSetting.ISO_TOP_LIMIT);
                    }
                    captureSettings.add(CaptureSetting.EV);
                    if (!FirmwareSupport.FirmwareFeatureCheck.isLegacyFirmware(camera.getFWVersion())) {
                        // SHUTTER_MODE is added only under the old rule, which is also the only
                        // case where getSupportShutterModeList returns values.
                        captureSettings.add(CaptureSetting.SHUTTER_MODE);
                    }
                    captureSettings.add(CaptureSetting.ISO);
                    captureSettings.add(CaptureSetting.SHUTTER);
                }
                captureSettings.add(CaptureSetting.WB);
                captureSettings.add(CaptureSetting.GAMMA_MODE);
                return captureSettings;
            }
            // Timelapse follows the RECORD_NORMAL pattern but adds INTERVAL after the resolution
            // and never adds SHUTTER_MODE.
            case TIMELAPSE: {
                captureSettings.add(CaptureSetting.RECORD_RESOLUTION);
                captureSettings.add(CaptureSetting.INTERVAL);
                if (supportNewAAARule()) {
                    captureSettings.add(CaptureSetting.EXPOSURE);
                    captureSettings.add(CaptureSetting.ISO);
                    captureSettings.add(CaptureSetting.ISO_TOP_LIMIT);
                    captureSettings.add(CaptureSetting.SHUTTER);
                    captureSettings.add(CaptureSetting.EV);
                } else {
                    captureSettings.add(CaptureSetting.EXPOSURE);
                    if (!FirmwareSupport.FirmwareFeatureCheck.isLegacyFirmware(camera.getFWVersion())) {
                        captureSettings.add(CaptureSetting.ISO_TOP_LIMIT);
                    }
                    captureSettings.add(CaptureSetting.EV);
                    captureSettings.add(CaptureSetting.ISO);
                    captureSettings.add(CaptureSetting.SHUTTER);
                }
                captureSettings.add(CaptureSetting.WB);
                captureSettings.add(CaptureSetting.GAMMA_MODE);
                return captureSettings;
            }
            // Night scene shows no ISO, shutter or EV; EXPOSURE appears only under the new rule,
            // where this mode's exposure list holds AUTO alone.
            case NIGHT_SCENE: {
                if (supportNewAAARule()) {
                    captureSettings.add(CaptureSetting.EXPOSURE);
                }
                captureSettings.add(CaptureSetting.WB);
                captureSettings.add(CaptureSetting.RAW_TYPE);
                captureSettings.add(CaptureSetting.LATENCY);
                return captureSettings;
            }
            // Under the new rule HDR recording shows EXPOSURE; under the old rule it shows
            // SHUTTER_MODE instead, and only on non-legacy firmware.
            case HDR_RECORD:
                captureSettings.add(CaptureSetting.RECORD_RESOLUTION);
                if (supportNewAAARule()) {
                    captureSettings.add(CaptureSetting.EXPOSURE);
                } else {
                    if (!FirmwareSupport.FirmwareFeatureCheck.isLegacyFirmware(camera.getFWVersion())) {
                        captureSettings.add(CaptureSetting.SHUTTER_MODE);
                    }
                }
                captureSettings.add(CaptureSetting.WB);
                return captureSettings;
            case TIME_SHIFT: {
                captureSettings.add(CaptureSetting.RECORD_RESOLUTION);
                if (supportNewAAARule()) {
                    captureSettings.add(CaptureSetting.EXPOSURE);
                    captureSettings.add(CaptureSetting.ISO);
                    captureSettings.add(CaptureSetting.ISO_TOP_LIMIT);
                    captureSettings.add(CaptureSetting.SHUTTER);
                    captureSettings.add(CaptureSetting.EV);
                } else {
                    captureSettings.add(CaptureSetting.EXPOSURE);
                    if (!FirmwareSupport.FirmwareFeatureCheck.isLegacyFirmware(camera.getFWVersion())) {
                        captureSettings.add(CaptureSetting.ISO_TOP_LIMIT);
                    }
                    captureSettings.add(CaptureSetting.EV);
                    if (!FirmwareSupport.FirmwareFeatureCheck.isLegacyFirmware(camera.getFWVersion())) {
                        captureSettings.add(CaptureSetting.SHUTTER_MODE);
                    }
                    captureSettings.add(CaptureSetting.ISO);
                    captureSettings.add(CaptureSetting.SHUTTER);
                }
                captureSettings.add(CaptureSetting.WB);
                captureSettings.add(CaptureSetting.GAMMA_MODE);
                // From 1.2.49, the same threshold at which time-shift resolutions shrink to 30 fps
                // only, ACCELERATE_FREQUENCY is added; its values come from
                // getSupportAccelerateFrequencyList.
                if (VersionSupport.FirmwareVersionComparator.compareVersions(camera.getFWVersion(), "1.2.49") >= 0) {
                    captureSettings.add(CaptureSetting.ACCELERATE_FREQUENCY);
                }
                return captureSettings;
            }
            // Starlapse branches on extended firmware rather than on the AAA rule; without
            // extended firmware only EXPOSURE is shown, and under the new rule its exposure list
            // then holds MANUAL alone.
            case STARLAPSE_SHOOTING: {
                if (FirmwareSupport.FirmwareFeatureCheck.isExtendedFirmware(camera.getFWVersion())) {
                    captureSettings.add(CaptureSetting.EXPOSURE);
                    captureSettings.add(CaptureSetting.ISO);
                    captureSettings.add(CaptureSetting.ISO_TOP_LIMIT);
                    captureSettings.add(CaptureSetting.SHUTTER);
                    captureSettings.add(CaptureSetting.EV);
                } else {
                    captureSettings.add(CaptureSetting.EXPOSURE);
                }
                captureSettings.add(CaptureSetting.WB);
                captureSettings.add(CaptureSetting.RAW_TYPE);
                return captureSettings;
            }
            // Slow motion gets a fixed list, the only case here with no rule or firmware check.
            case SLOW_MOTION:
                captureSettings.add(CaptureSetting.RECORD_RESOLUTION);
                captureSettings.add(CaptureSetting.EXPOSURE);
                captureSettings.add(CaptureSetting.ISO);
                captureSettings.add(CaptureSetting.ISO_TOP_LIMIT);
                captureSettings.add(CaptureSetting.SHUTTER);
                captureSettings.add(CaptureSetting.EV);
                captureSettings.add(CaptureSetting.WB);
                captureSettings.add(CaptureSetting.GAMMA_MODE);
                return captureSettings;
        }
        return captureSettings;
    }

    /**
     * The same four bracket counts for every mode; each has its own EV interval list in
     * getSupportEVIntervalList.
     */
    @Override
    public List<AEB> getSupportAEBList(CaptureMode captureMode) {
        return List.of(AEB.AEB_3, AEB.AEB_5, AEB.AEB_7, AEB.AEB_9);
    }

    /**
     * Only TIME_SHIFT has accelerate frequencies; every other mode gets an empty list, and
     * SPEED_1, the default, comes first.
     */
    @Override
    public List<AccelerateFrequency> getSupportAccelerateFrequencyList(CaptureMode captureMode) {
        switch (captureMode) {
            case TIME_SHIFT:
                return List.of(AccelerateFrequency.SPEED_1, AccelerateFrequency.SPEED_6);
        }

        return Collections.emptyList();
    }

    /**
     * The EV interval choices narrow as the bracket count grows: twelve entries for AEB_3, six for
     * AEB_5, four for AEB_7 and three for AEB_9, each a prefix of the AEB_3 list. The stored count
     * is read per mode and null is treated as AEB_3; any AEB value outside these four falls
     * through to an empty list.
     */
    @Override
    public List<EVInterval> getSupportEVIntervalList(CaptureMode captureMode) {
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
        return Collections.emptyList();
    }

    /**
     * The same seventeen values for every mode, running from EV_MINUS_4 through EV_4 with the
     * default EV_0 in the middle.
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
     * Under the new rule HDR_RECORD, HDR_CAPTURE and NIGHT_SCENE allow only AUTO,
     * STARLAPSE_SHOOTING allows all four on extended firmware and MANUAL alone otherwise, and
     * every other mode, LIVE and SLOW_MOTION included, gets all four.
     */
    @Override
    public List<Exposure> getSupportExposureList(CaptureMode captureMode) {
        if (supportNewAAARule()) {
            switch (captureMode) {
                case HDR_RECORD:
                case HDR_CAPTURE:
                case NIGHT_SCENE:
                    return List.of(Exposure.AUTO);
                case STARLAPSE_SHOOTING:
                    if (FirmwareSupport.FirmwareFeatureCheck.isExtendedFirmware(camera.getFWVersion())) {
                        return List.of(Exposure.AUTO, Exposure.MANUAL, Exposure.ISO_FIRST, Exposure.SHUTTER_FIRST);
                    } else {
                        return List.of(Exposure.MANUAL);
                    }
                default:
                    return List.of(Exposure.AUTO, Exposure.MANUAL, Exposure.ISO_FIRST, Exposure.SHUTTER_FIRST);
            }
        } else {
            // Under the old rule RECORD_NORMAL, LOOPER_RECORDING and TIME_SHIFT offer AUTO and
            // MANUAL, TIMELAPSE adds ISO_FIRST, CAPTURE_NORMAL, BURST and INTERVAL_SHOOTING get
            // all four, and the rest get none; the old-rule shutter list for the first four of
            // these modes is non-empty only in MANUAL.
            switch (captureMode) {
                case RECORD_NORMAL:
                case LOOPER_RECORDING:
                case TIME_SHIFT:
                    return List.of(Exposure.AUTO, Exposure.MANUAL);
                case TIMELAPSE:
                    return List.of(Exposure.AUTO, Exposure.MANUAL, Exposure.ISO_FIRST);
                case HDR_RECORD:
                case HDR_CAPTURE:
                case NIGHT_SCENE:
                case LIVE:
                case STARLAPSE_SHOOTING:
                case SLOW_MOTION:
                    return Collections.emptyList();
                case CAPTURE_NORMAL:
                case BURST:
                case INTERVAL_SHOOTING:
                    return List.of(Exposure.AUTO, Exposure.MANUAL, Exposure.ISO_FIRST, Exposure.SHUTTER_FIRST);
            }
            return Collections.emptyList();
        }
    }

    /**
     * VIVID is offered only from firmware 1.2.0; STAND, the default, and LOG are offered at every
     * version.
     */
    @Override
    public List<GammaMode> getSupportGammaModeList(CaptureMode captureMode) {
        if (VersionSupport.FirmwareVersionComparator.compareVersions(camera.getFWVersion(), "1.2.0") >= 0) {
            return List.of(GammaMode.STAND, GammaMode.VIVID, GammaMode.LOG);
        } else {
            return List.of(GammaMode.STAND, GammaMode.LOG);
        }
    }

    /**
     * Under the new rule the seventeen-entry list starting with ISO_AUTO is returned only when
     * isAAAModeSupported accepts the mode, and nothing otherwise; under the old rule the same six
     * values are returned for every mode, with no automatic entry.
     */
    @Override
    public List<ISO> getSupportISOList(CaptureMode captureMode) {
        if (supportNewAAARule()) {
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
            } else {
                return Collections.emptyList();
            }
        } else {
            return List.of(ISO.ISO_100, ISO.ISO_200, ISO.ISO_400, ISO.ISO_800, ISO.ISO_1600, ISO.ISO_3200);
        }
    }

    /**
     * Gated like the ISO list: the new rule with isAAAModeSupported gives four limits, the new
     * rule without it gives none, and the old rule gives the same four with ISO_TOP_LIMIT_AUTO in
     * front.
     */
    @Override
    public List<ISOTopLimit> getSupportISOTopLimitList(CaptureMode captureMode) {
        if (supportNewAAARule()) {
            if (isAAAModeSupported(captureMode)) {
                return List.of(
                        ISOTopLimit.ISO_TOP_LIMIT_400,
                        ISOTopLimit.ISO_TOP_LIMIT_800,
                        ISOTopLimit.ISO_TOP_LIMIT_1600,
                        ISOTopLimit.ISO_TOP_LIMIT_3200
                );
            } else {
                return Collections.emptyList();
            }
        } else {
            return List.of(
                    ISOTopLimit.ISO_TOP_LIMIT_AUTO,
                    ISOTopLimit.ISO_TOP_LIMIT_400,
                    ISOTopLimit.ISO_TOP_LIMIT_800,
                    ISOTopLimit.ISO_TOP_LIMIT_1600,
                    ISOTopLimit.ISO_TOP_LIMIT_3200
            );
        }
    }

    /**
     * INTERVAL_SHOOTING gets six fixed intervals and TIMELAPSE seven, or eight from firmware
     * 1.2.18, when INTERVAL_0P5 is added before the others so it leads the list; every other mode
     * gets none.
     */
    @Override
    public List<Interval> getSupportIntervalList(CaptureMode captureMode) {
        switch (captureMode) {
            case INTERVAL_SHOOTING:
                return List.of(
                        Interval.INTERVAL_3,
                        Interval.INTERVAL_5,
                        Interval.INTERVAL_10,
                        Interval.INTERVAL_30,
                        Interval.INTERVAL_60,
                        Interval.INTERVAL_120
                );
            case TIMELAPSE:
                List<Interval> intervalList = new ArrayList<>();
                if (VersionSupport.FirmwareVersionComparator.compareVersions(camera.getFWVersion(), "1.2.18") >= 0) {
                    intervalList.add(Interval.INTERVAL_0P5);
                }
                intervalList.addAll(List.of(
                        Interval.INTERVAL_1,
                        Interval.INTERVAL_2,
                        Interval.INTERVAL_5,
                        Interval.INTERVAL_10,
                        Interval.INTERVAL_30,
                        Interval.INTERVAL_60,
                        Interval.INTERVAL_120
                ));
                return intervalList;
        }
        return Collections.emptyList();
    }

    /**
     * Nine latency choices with LATENCY_NONE first, identical for every mode.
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
     * PURESHOT is added only for CAPTURE_NORMAL; every other mode gets OFF and DNG, including
     * modes whose settings list has no RAW_TYPE.
     */
    @Override
    public List<RawType> getSupportRawTypeList(CaptureMode captureMode) {
        if (captureMode == CaptureMode.CAPTURE_NORMAL) {
            return List.of(RawType.OFF, RawType.DNG, RawType.PURESHOT);
        }
        return List.of(RawType.OFF, RawType.DNG);
    }

    /**
     * Only LOOPER_RECORDING has durations, eight of them from DURATION_1M to DURATION_30M; every
     * other mode, listed or not, gets an empty list.
     */
    @Override
    public List<RecordDuration> getSupportRecordDurationList(CaptureMode captureMode) {
        switch (captureMode) {
            case CAPTURE_NORMAL:
            case BURST:
            case HDR_CAPTURE:
            case INTERVAL_SHOOTING:
            case RECORD_NORMAL:
                return Collections.emptyList();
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
            case HDR_RECORD:
            case NIGHT_SCENE:
            case TIME_SHIFT:
            case LIVE:
            case STARLAPSE_SHOOTING:
            case SLOW_MOTION:
                return Collections.emptyList();
        }
        return Collections.emptyList();
    }

    /**
     * Starts from one base list, adjusts it for the AAA rule, then filters by mode and, for the
     * recording modes, by the frame rate of the stored record resolution. An ArrayList is needed
     * because entries are inserted and removed in place before filtering, and the unfiltered
     * branches return this same list object.
     */
    @Override
    public List<Shutter> getSupportShutterList(CaptureMode captureMode) {
        ArrayList<Shutter> shutterLists = new ArrayList<>();
        shutterLists.addAll(List.of(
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
                Shutter.SHUTTER_1_20,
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
        ));

        supportNewCaptureControlFlow();
        RecordResolution recordResolution = new CameraSettingReaders.RecordResolutionReader(camera).getRecordResolution(captureMode);
        // The fps comes from the stored record resolution or, when none is stored, from the mode
        // default: 200 for SLOW_MOTION and 30 for every other mode.
        int fps = (recordResolution == null ? getDefaultRecordResolution(captureMode) : recordResolution).fps;

        if (supportNewAAARule()) {
            // Under the new rule SHUTTER_AUTO is inserted at index 0 so it leads every list
            // returned in this branch, and SHUTTER_1_20 is taken out.
            shutterLists.add(0, Shutter.SHUTTER_AUTO);
            shutterLists.remove(Shutter.SHUTTER_1_20);

            switch (captureMode) {
                case CAPTURE_NORMAL:
                case INTERVAL_SHOOTING:
                case STARLAPSE_SHOOTING:
                    // These modes get the whole list when isAAAModeSupported accepts the mode and
                    // nothing otherwise, the same test that gates the ISO and ISO top-limit lists.
                    if (isAAAModeSupported(captureMode)) {
                        return shutterLists;
                    } else {
                        return Collections.emptyList();
                    }
                case BURST:
                    if (isAAAModeSupported(captureMode)) {
                        // BURST keeps only entries whose native value is at most 1/8, that is
                        // 0.125.
                        return shutterLists.stream().filter(shutter -> shutter.nativeValue <= 1.0 / 8.0).collect(Collectors.toList());
                    } else {
                        return Collections.emptyList();
                    }
                case RECORD_NORMAL:
                case LOOPER_RECORDING:
                case TIMELAPSE:
                case TIME_SHIFT:
                case SLOW_MOTION:
                    // Video shutters may not be longer than one frame
                    if (isAAAModeSupported(captureMode)) {
                        // SHUTTER_AUTO is exempted before the division so it is never compared
                        // with fps. Trace at 30 fps: an entry with native value 1/30 gives 30 ≥ 30
                        // and stays, one with 1/25 gives 25 and is dropped; at 60 fps the cutoff
                        // moves to 1/60.
                        return shutterLists.stream().filter(shutter -> shutter == Shutter.SHUTTER_AUTO || (1.0 / shutter.nativeValue) >= fps).collect(Collectors.toList());
                    } else {
                        return Collections.emptyList();
                    }
            }
            // HDR_CAPTURE, HDR_RECORD, NIGHT_SCENE and LIVE reach this line and get no shutter
            // choices under the new rule.
            return Collections.emptyList();
        } else {
            // The old rule keeps SHUTTER_1_20, drops SHUTTER_1_24 and adds no automatic entry.
            shutterLists.remove(Shutter.SHUTTER_1_24);

            Exposure exposure = ExposureSupport.ExposureLookup.resolveExposure(captureMode, camera, captureMode.nativeValue);
            // Falling back to the default keeps exposure non-null, which the switches below rely
            // on, since switching on a null enum throws NullPointerException.
            if (exposure == null) {
                exposure = getDefaultExposure(captureMode);
            }

            switch (captureMode) {
                case CAPTURE_NORMAL:
                case INTERVAL_SHOOTING:
                    // These two modes list shutters only where the exposure mode leaves shutter to
                    // the user: all of them in MANUAL, those with native value at most 1.0 in
                    // SHUTTER_FIRST, and none in AUTO or ISO_FIRST.
                    switch (exposure) {
                        case AUTO:
                        case ISO_FIRST:
                            return Collections.emptyList();
                        case MANUAL:
                            return shutterLists;
                        case SHUTTER_FIRST:
                            return shutterLists.stream().filter(shutter -> shutter.nativeValue <= 1.0).collect(Collectors.toList());
                    }
                    return Collections.emptyList();
                case BURST:
                    // BURST ignores the exposure mode and keeps entries up to 1/8.
                    return shutterLists.stream().filter(shutter -> shutter.nativeValue <= 1.0 / 8.0).collect(Collectors.toList());
                case RECORD_NORMAL:
                case LOOPER_RECORDING:
                case TIMELAPSE:
                case TIME_SHIFT:
                    switch (exposure) {
                        case AUTO:
                        case ISO_FIRST:
                        case SHUTTER_FIRST:
                            return Collections.emptyList();
                        case MANUAL:
                            // These modes list shutters only in MANUAL, applying the same
                            // one-frame limit as the new rule; no AUTO exemption is needed because
                            // the old-rule list holds no SHUTTER_AUTO.
                            return shutterLists.stream().filter(shutter -> (1.0 / shutter.nativeValue) >= fps).collect(Collectors.toList());
                    }
                    return Collections.emptyList();
            }
            // Under the old rule HDR_CAPTURE, HDR_RECORD, NIGHT_SCENE, STARLAPSE_SHOOTING,
            // SLOW_MOTION and LIVE get no shutter choices.
            return Collections.emptyList();
        }
    }

    @Override
    public List<ShutterMode> getSupportShutterModeList(CaptureMode captureMode) {
        // Shutter modes exist only under the old rule, the only case in which
        // getSupportCaptureSettings can add SHUTTER_MODE.
        if (supportNewAAARule()) {
            return Collections.emptyList();
        }
        return List.of(ShutterMode.AUTO, ShutterMode.SPORT);
    }

    @Override
    public List<WB> getSupportWBList(CaptureMode captureMode) {
        // Extended firmware offers WB_AUTO followed by 23 fixed entries from WB_2000K to
        // WB_10000K; other firmware offers WB_AUTO and four presets. WB_AUTO, the default for
        // every mode, heads both lists.
        if (FirmwareSupport.FirmwareFeatureCheck.isExtendedFirmware(camera.getFWVersion())) {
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
        } else {
            return List.of(WB.WB_AUTO, WB.WB_2700K, WB.WB_4000K, WB.WB_5000K, WB.WB_6500K);
        }
    }
}
