/*
 * Answers, for one camera model, which capture modes, settings and option values a caller may
 * offer, and the value each setting starts at. Answers are computed on each call from the
 * CaptureMode passed in and, where needed, from the shared camera: its firmware version, selfie
 * flag, media offset, AEB count, and the resolution and exposure that ResolutionOptions and
 * ExposureOptions resolve for the mode. Three gates shape most lists: supportNewAAARule(), the
 * legacy and advanced firmware checks, and direct version comparisons. Several methods feed one
 * another. Shutter, ISO and shutter defaults use the resolved exposure, falling back to
 * getDefaultExposure. Preview, live and shutter code fall back to getDefaultRecordResolution. Pano
 * exposure modes follow getSupportExposureList.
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
import com.melsatra.sdkcamera.camera.model.PanoExposureMode;
import com.melsatra.sdkcamera.camera.model.RawType;
import com.melsatra.sdkcamera.camera.model.RecordDuration;
import com.melsatra.sdkcamera.camera.model.RecordResolution;
import com.melsatra.sdkcamera.camera.model.Shutter;
import com.melsatra.sdkcamera.camera.model.ShutterMode;
import com.melsatra.sdkcamera.camera.model.WB;
import com.melsatra.sdkcamera.camera.preview.PreviewParams;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Holds no state of its own, and every camera-dependent method reads the inherited camera field.
 * List.of and Collections.emptyList results cannot be changed, and the Arrays.asList results in
 * getSupportRawTypeList are fixed-size. getSupportCaptureSettings and the TIMELAPSE interval list
 * return new ArrayLists, and the shutter lists are built anew on each call.
 */
public final class AkikoCaptureSupportConfig extends CaptureSupportConfig {

    /**
     * The camera handed to the superclass is not cached here in any derived form; each method
     * queries it again when called.
     */
    public AkikoCaptureSupportConfig(BaseCamera camera) {
        super(camera);
    }

    //region 采图设置

    @Override
    public List<CaptureMode> getSupportPhotoCaptureMode() {
        // The same two photo modes are returned for every firmware, unlike the live modes, which
        // depend on version.
        return List.of(CaptureMode.CAPTURE_NORMAL, CaptureMode.HDR_CAPTURE);
    }

    @Override
    public List<CaptureMode> getSupportVideoCaptureMode() {
        // A fixed pair for every firmware; TIMELAPSE is the mode whose interval list later depends
        // on the 1.2.18 comparison.
        return List.of(CaptureMode.RECORD_NORMAL, CaptureMode.TIMELAPSE);
    }

    @Override
    public List<CaptureMode> getSupportLiveCaptureMode() {
        // Live modes are offered only when the comparison with 1.1.44 is non-negative; an older
        // firmware string gets an empty immutable list, so no live mode is offered.
        if (VersionUtils.FirmwareVersionComparator.compareVersions(camera.getFWVersion(), "1.1.44") >= 0) {
            return List.of(CaptureMode.LIVE, CaptureMode.LIVE_ANIMATION);
        }
        return Collections.emptyList();
    }

    @Override
    public List<CaptureSetting> getSupportCaptureSettings(CaptureMode captureMode) {
        // Built fresh on each call and filled in the order entries should appear. A mode with no
        // case below returns this list empty. A null mode throws NullPointerException at the
        // switch.
        List<CaptureSetting> supportCaptureSettings = new ArrayList<>();
        switch (captureMode) {
            // Normal and looping recording share one branch; the only difference is
            // RECORD_DURATION, which is added right after the resolution so that it sits second.
            case RECORD_NORMAL:
            case LOOPER_RECORDING: {
                supportCaptureSettings.add(CaptureSetting.RECORD_RESOLUTION);
                if(captureMode == CaptureMode.LOOPER_RECORDING) {
                    supportCaptureSettings.add(CaptureSetting.RECORD_DURATION);
                }
                // The new AAA rule gives the fixed six exposure entries, including
                // PANO_EXPOSURE_MODE. The old rule drops pano mode, gates ISO_TOP_LIMIT and
                // SHUTTER_MODE on non-legacy firmware, and puts EV before ISO and SHUTTER.
                // Example: the old rule on legacy firmware yields RECORD_RESOLUTION, EXPOSURE, EV,
                // ISO, SHUTTER, WB, GAMMA_MODE for RECORD_NORMAL.
                if (supportNewAAARule()) {
                    supportCaptureSettings.add(CaptureSetting.EXPOSURE);
                    supportCaptureSettings.add(CaptureSetting.PANO_EXPOSURE_MODE);
                    supportCaptureSettings.add(CaptureSetting.ISO);
                    supportCaptureSettings.add(CaptureSetting.ISO_TOP_LIMIT);
                    supportCaptureSettings.add(CaptureSetting.SHUTTER);
                    supportCaptureSettings.add(CaptureSetting.EV);
                } else {
                    supportCaptureSettings.add(CaptureSetting.EXPOSURE);
                    if (AkikoFirmware.FirmwareFeatureCheck.isLegacyFirmware(camera.getFWVersion())) {
                        // Legacy FW 不支持调节 ISO TOP LIMIT
                    } else {
                        supportCaptureSettings.add(CaptureSetting.ISO_TOP_LIMIT);
                    }
                    supportCaptureSettings.add(CaptureSetting.EV);
                    if (AkikoFirmware.FirmwareFeatureCheck.isLegacyFirmware(camera.getFWVersion())) {
                        // Legacy FW 不支持调节快门模式
                    } else {
                        supportCaptureSettings.add(CaptureSetting.SHUTTER_MODE);
                    }
                    supportCaptureSettings.add(CaptureSetting.ISO);
                    supportCaptureSettings.add(CaptureSetting.SHUTTER);
                }
                // WB and GAMMA_MODE close the list under both rules.
                supportCaptureSettings.add(CaptureSetting.WB);
                supportCaptureSettings.add(CaptureSetting.GAMMA_MODE);
                break;
            }
            // Bullet time uses the same setting set as normal recording minus RECORD_DURATION; its
            // resolution choices come from the default branch of getSupportRecordResolutionList.
            case BULLETTIME: {
                supportCaptureSettings.add(CaptureSetting.RECORD_RESOLUTION);
                if (supportNewAAARule()) {
                    supportCaptureSettings.add(CaptureSetting.EXPOSURE);
                    supportCaptureSettings.add(CaptureSetting.PANO_EXPOSURE_MODE);
                    supportCaptureSettings.add(CaptureSetting.ISO);
                    supportCaptureSettings.add(CaptureSetting.ISO_TOP_LIMIT);
                    supportCaptureSettings.add(CaptureSetting.SHUTTER);
                    supportCaptureSettings.add(CaptureSetting.EV);
                } else {
                    supportCaptureSettings.add(CaptureSetting.EXPOSURE);
                    if (AkikoFirmware.FirmwareFeatureCheck.isLegacyFirmware(camera.getFWVersion())) {
                        // Legacy FW 不支持调节 ISO TOP LIMIT
                    } else {
                        supportCaptureSettings.add(CaptureSetting.ISO_TOP_LIMIT);
                    }
                    supportCaptureSettings.add(CaptureSetting.EV);
                    if (AkikoFirmware.FirmwareFeatureCheck.isLegacyFirmware(camera.getFWVersion())) {
                        // Legacy FW 不支持调节快门模式
                    } else {
                        supportCaptureSettings.add(CaptureSetting.SHUTTER_MODE);
                    }
                    supportCaptureSettings.add(CaptureSetting.ISO);
                    supportCaptureSettings.add(CaptureSetting.SHUTTER);
                }
                supportCaptureSettings.add(CaptureSetting.WB);
                supportCaptureSettings.add(CaptureSetting.GAMMA_MODE);
                break;
            }
            // Timelapse adds INTERVAL second. Under the old rule it gates ISO_TOP_LIMIT on
            // firmware but never offers SHUTTER_MODE, unlike normal recording.
            case TIMELAPSE: {
                supportCaptureSettings.add(CaptureSetting.RECORD_RESOLUTION);
                supportCaptureSettings.add(CaptureSetting.INTERVAL);
                if (supportNewAAARule()) {
                    supportCaptureSettings.add(CaptureSetting.EXPOSURE);
                    supportCaptureSettings.add(CaptureSetting.PANO_EXPOSURE_MODE);
                    supportCaptureSettings.add(CaptureSetting.ISO);
                    supportCaptureSettings.add(CaptureSetting.ISO_TOP_LIMIT);
                    supportCaptureSettings.add(CaptureSetting.SHUTTER);
                    supportCaptureSettings.add(CaptureSetting.EV);
                } else {
                    supportCaptureSettings.add(CaptureSetting.EXPOSURE);
                    if (AkikoFirmware.FirmwareFeatureCheck.isLegacyFirmware(camera.getFWVersion())) {
                        // Legacy FW 不支持调节 ISO TOP LIMIT
                    } else {
                        supportCaptureSettings.add(CaptureSetting.ISO_TOP_LIMIT);
                    }
                    supportCaptureSettings.add(CaptureSetting.EV);
                    supportCaptureSettings.add(CaptureSetting.ISO);
                    supportCaptureSettings.add(CaptureSetting.SHUTTER);
                }
                supportCaptureSettings.add(CaptureSetting.WB);
                supportCaptureSettings.add(CaptureSetting.GAMMA_MODE);
                break;
            }
            // Under the old rule, time shift has neither ISO_TOP_LIMIT nor SHUTTER_MODE on any
            // firmware.
            case TIME_SHIFT: {
                supportCaptureSettings.add(CaptureSetting.RECORD_RESOLUTION);
                if (supportNewAAARule()) {
                    supportCaptureSettings.add(CaptureSetting.EXPOSURE);
                    supportCaptureSettings.add(CaptureSetting.PANO_EXPOSURE_MODE);
                    supportCaptureSettings.add(CaptureSetting.ISO);
                    supportCaptureSettings.add(CaptureSetting.ISO_TOP_LIMIT);
                    supportCaptureSettings.add(CaptureSetting.SHUTTER);
                    supportCaptureSettings.add(CaptureSetting.EV);
                } else {
                    supportCaptureSettings.add(CaptureSetting.EXPOSURE);
                    supportCaptureSettings.add(CaptureSetting.EV);
                    supportCaptureSettings.add(CaptureSetting.ISO);
                    supportCaptureSettings.add(CaptureSetting.SHUTTER);
                }
                supportCaptureSettings.add(CaptureSetting.WB);
                supportCaptureSettings.add(CaptureSetting.GAMMA_MODE);
                // ACCELERATE_FREQUENCY is appended last, only when the comparison with 1.2.49 is
                // non-negative. getSupportAccelerateFrequencyList does not check the version
                // itself, so this entry is the only firmware gate.
                if (VersionUtils.FirmwareVersionComparator.compareVersions(camera.getFWVersion(), "1.2.49") >= 0) {
                    supportCaptureSettings.add(CaptureSetting.ACCELERATE_FREQUENCY);
                }
                break;
            }
            // Live modes lead with LIVE_BITRATE. The new rule leaves EV as the only exposure
            // control. The old rule adds ISO_TOP_LIMIT and SHUTTER_MODE on non-legacy firmware but
            // never EXPOSURE, ISO or SHUTTER. Live modes get no GAMMA_MODE.
            case LIVE:
            case LIVE_ANIMATION: {
                supportCaptureSettings.add(CaptureSetting.LIVE_BITRATE);
                supportCaptureSettings.add(CaptureSetting.RECORD_RESOLUTION);
                if (supportNewAAARule()) {
                    supportCaptureSettings.add(CaptureSetting.EV);
                } else {
                    if (AkikoFirmware.FirmwareFeatureCheck.isLegacyFirmware(camera.getFWVersion())) {
                        // Legacy FW 不支持调节 ISO TOP LIMIT
                    } else {
                        supportCaptureSettings.add(CaptureSetting.ISO_TOP_LIMIT);
                    }
                    supportCaptureSettings.add(CaptureSetting.EV);
                    if (AkikoFirmware.FirmwareFeatureCheck.isLegacyFirmware(camera.getFWVersion())) {
                        // Legacy FW 不支持调节快门模式
                    } else {
                        supportCaptureSettings.add(CaptureSetting.SHUTTER_MODE);
                    }
                }
                supportCaptureSettings.add(CaptureSetting.WB);
                break;
            }
            // Photo and burst have no RECORD_RESOLUTION; they end with RAW_TYPE and LATENCY, whose
            // choices come from getSupportRawTypeList and getSupportLatencyList.
            case CAPTURE_NORMAL:
            case BURST: {
                if (supportNewAAARule()) {
                    supportCaptureSettings.add(CaptureSetting.EXPOSURE);
                    supportCaptureSettings.add(CaptureSetting.PANO_EXPOSURE_MODE);
                    supportCaptureSettings.add(CaptureSetting.ISO);
                    supportCaptureSettings.add(CaptureSetting.ISO_TOP_LIMIT);
                    supportCaptureSettings.add(CaptureSetting.SHUTTER);
                    supportCaptureSettings.add(CaptureSetting.EV);
                } else {
                    supportCaptureSettings.add(CaptureSetting.EXPOSURE);
                    supportCaptureSettings.add(CaptureSetting.ISO);
                    supportCaptureSettings.add(CaptureSetting.SHUTTER);
                    supportCaptureSettings.add(CaptureSetting.EV);
                }
                supportCaptureSettings.add(CaptureSetting.WB);
                supportCaptureSettings.add(CaptureSetting.RAW_TYPE);
                supportCaptureSettings.add(CaptureSetting.LATENCY);
                break;
            }
            // Starlapse uses the advanced-firmware check, not the AAA rule, to decide its full
            // exposure set; only PANO_EXPOSURE_MODE also needs the new rule. Non-advanced firmware
            // offers EXPOSURE, WB and RAW_TYPE, and under the new rule getSupportExposureList then
            // allows MANUAL only.
            case STARLAPSE_SHOOTING: {
                if (AkikoFirmware.FirmwareFeatureCheck.isAdvancedFirmware(camera.getFWVersion())) {
                    supportCaptureSettings.add(CaptureSetting.EXPOSURE);
                    if (supportNewAAARule()) {
                        supportCaptureSettings.add(CaptureSetting.PANO_EXPOSURE_MODE);
                    }
                    supportCaptureSettings.add(CaptureSetting.ISO);
                    supportCaptureSettings.add(CaptureSetting.ISO_TOP_LIMIT);
                    supportCaptureSettings.add(CaptureSetting.SHUTTER);
                    supportCaptureSettings.add(CaptureSetting.EV);
                } else {
                    supportCaptureSettings.add(CaptureSetting.EXPOSURE);
                }
                supportCaptureSettings.add(CaptureSetting.WB);
                supportCaptureSettings.add(CaptureSetting.RAW_TYPE);
                break;
            }
            // Night scene shows EXPOSURE only under the new rule, where getSupportExposureList
            // limits it to AUTO.
            case NIGHT_SCENE: {
                if (supportNewAAARule()) {
                    supportCaptureSettings.add(CaptureSetting.EXPOSURE);
                }
                supportCaptureSettings.add(CaptureSetting.WB);
                supportCaptureSettings.add(CaptureSetting.RAW_TYPE);
                supportCaptureSettings.add(CaptureSetting.LATENCY);
                break;
            }
            // HDR photo always offers AEB and EV_INTERVAL; the interval choices depend on the
            // camera's current AEB count, as read in getSupportEVIntervalList.
            case HDR_CAPTURE: {
                if (supportNewAAARule()) {
                    supportCaptureSettings.add(CaptureSetting.EXPOSURE);
                }
                supportCaptureSettings.add(CaptureSetting.AEB);
                supportCaptureSettings.add(CaptureSetting.EV_INTERVAL);
                supportCaptureSettings.add(CaptureSetting.WB);
                supportCaptureSettings.add(CaptureSetting.RAW_TYPE);
                supportCaptureSettings.add(CaptureSetting.LATENCY);
                break;
            }
            // HDR recording never offers ISO, SHUTTER or EV. The new rule adds only EXPOSURE, and
            // the old rule adds only SHUTTER_MODE, and only on non-legacy firmware.
            case HDR_RECORD: {
                supportCaptureSettings.add(CaptureSetting.RECORD_RESOLUTION);
                if (supportNewAAARule()) {
                    supportCaptureSettings.add(CaptureSetting.EXPOSURE);
                } else {
                    if (AkikoFirmware.FirmwareFeatureCheck.isLegacyFirmware(camera.getFWVersion())) {
                        // Legacy FW 不支持调节快门模式
                    } else {
                        supportCaptureSettings.add(CaptureSetting.SHUTTER_MODE);
                    }
                }
                supportCaptureSettings.add(CaptureSetting.WB);
                break;
            }
            // Interval shooting leads with INTERVAL and, like the photo modes, ends with RAW_TYPE,
            // but it has no LATENCY.
            case INTERVAL_SHOOTING: {
                supportCaptureSettings.add(CaptureSetting.INTERVAL);
                if (supportNewAAARule()) {
                    supportCaptureSettings.add(CaptureSetting.EXPOSURE);
                    supportCaptureSettings.add(CaptureSetting.PANO_EXPOSURE_MODE);
                    supportCaptureSettings.add(CaptureSetting.ISO);
                    supportCaptureSettings.add(CaptureSetting.ISO_TOP_LIMIT);
                    supportCaptureSettings.add(CaptureSetting.SHUTTER);
                    supportCaptureSettings.add(CaptureSetting.EV);
                } else {
                    supportCaptureSettings.add(CaptureSetting.EXPOSURE);
                    supportCaptureSettings.add(CaptureSetting.EV);
                    supportCaptureSettings.add(CaptureSetting.ISO);
                    supportCaptureSettings.add(CaptureSetting.SHUTTER);
                }
                supportCaptureSettings.add(CaptureSetting.WB);
                supportCaptureSettings.add(CaptureSetting.RAW_TYPE);
                break;
            }
        }
        return supportCaptureSettings;
    }

    // endregion

    //region 创建拼接参数

    @Override
    public AssetInfo getConvertAssetInfo(CaptureMode captureMode, boolean isLive) {
        // Builds stitching input with fixed geometry. captureMode and isLive are not read, so
        // every mode and live state gets the same values apart from the camera's offset and selfie
        // flag.
        AssetInfo assetInfo = new AssetInfo();
        assetInfo.isVideo = true;
        assetInfo.isInsFormat = true;
        // Offset and selfie flag are read at call time; an AssetInfo built earlier keeps the
        // values it was given.
        assetInfo.offset = camera.getMediaOffset();
        assetInfo.isSelfie = camera.isSelfie();
        assetInfo.captureCameraName = CameraType.AKIKO.type;
        // The crop window goes from a 3040x3040 source to a 2880x2880 destination, 160 pixels
        // smaller on each axis, for every mode.
        assetInfo.cropWindowSrcWidth = 3040;
        assetInfo.cropWindowSrcHeight = 3040;
        assetInfo.cropWindowDstWidth = 2880;
        assetInfo.cropWindowDstHeight = 2880;
        assetInfo.cameraLensCount = 2;
        assetInfo.cameraLensType = 33;
        return assetInfo;
    }

    // endregion

    //region 预览

    @Override
    public PreviewParams getPreviewParams(CaptureMode captureMode, boolean isLiveMode, boolean isProxy, boolean isHdrMode) {
        supportNewCaptureControlFlow();
        // The resolver returns the resolution it finds for this mode. If it returns null, the code
        // falls back to getDefaultRecordResolution, whose switch returns a value in every branch,
        // so current is non-null after this.
        RecordResolution current = new ResolutionOptions.RecordResolutionResolver(camera).resolve(captureMode);
        if (current == null) {
            current = getDefaultRecordResolution(captureMode);
        }
        // Looks up the stream resolution by the record resolution's native value. When there is no
        // match the result is null, and the live and proxy branches then substitute their own
        // fallback. The normal-preview branch does not use the result.
        StreamResolution streamResolution = StreamResolution.getFromCameraValue(current.nativeValue);
        // Live is checked before proxy, so a call with both flags set takes the live path. Each
        // path pairs its main stream with the same 480x240 secondary stream; the last argument is
        // 0 for live and normal preview and 1 for proxy.
        if (isLiveMode) {
            if (streamResolution == null) {
                streamResolution = StreamResolution.STREAM_1920_960_30FPS;
            }
            return new PreviewParams(streamResolution, StreamResolution.STREAM_480_240_30FPS, 0);
        } else if (isProxy) {
            if (streamResolution == null) {
                streamResolution = StreamResolution.STREAM_5760_2880_30FPS;
            }
            return new PreviewParams(streamResolution, StreamResolution.STREAM_480_240_30FPS, 1);
        } else {
            // Normal preview uses a fixed 1440x720 stream whatever resolution was resolved;
            // isHdrMode is not read in any branch.
            return new PreviewParams(StreamResolution.STREAM_1440_720_30FPS, StreamResolution.STREAM_480_240_30FPS, 0);
        }
    }

    @Override
    public LiveParams.LiveParamsSize getLiveParams(CaptureMode captureMode, int fps, int bitrate) {
        supportNewCaptureControlFlow();
        // Uses the same resolve-then-default lookup as getPreviewParams. Width and height come
        // from the resolution, while fps and bitrate pass through unchanged. Example: when nothing
        // resolves for LIVE, the default CAPTURE_1280P_30FPS_LIVE_2_1 supplies the size.
        RecordResolution resolution = new ResolutionOptions.RecordResolutionResolver(camera).resolve(captureMode);
        if (resolution == null) {
            resolution = getDefaultRecordResolution(captureMode);
        }
        return new LiveParams.LiveParamsSize(resolution.width, resolution.height, fps, bitrate);
    }

    /**
     * Fit mode, fish-eye padding, render model type, stabilization and preview file type below are
     * constants for every argument; only the gyro type reads camera state.
     */
    @Override
    public int getPreviewFitMode(CaptureMode captureMode, boolean isLiveMode) {
        return 0;
    }

    @Override
    public int getPreviewGyroType(CaptureMode captureMode, boolean isLiveMode) {
        // The gyro type depends only on the selfie flag; the mode and live flag are not read.
        if (camera.isSelfie()) {
            return 19;
        }
        return 17;
    }

    @Override
    public boolean isFishEyeEdgePaddingOn() {
        return false;
    }

    @Override
    public int getRenderModelType(CaptureMode captureMode, boolean isLiveMode) {
        return 2;
    }

    @Override
    public boolean isStabilizeEnabled(boolean isHdrMode) {
        return true;
    }

    @Override
    public int getPreviewFileType(CaptureMode captureMode, boolean isLiveMode) {
        return 2;
    }

    // endregion

    // region 拍摄参数支持范围

    @Override
    public List<RecordResolution> getSupportRecordResolutionList(CaptureMode captureMode) {
        // Normal and looping recording get six choices when the comparison with 1.1.0 is
        // non-negative, and four otherwise, without the 25 and 24 fps 5760x2880 entries. LIVE gets
        // four 2:1 live sizes. Every other mode, LIVE_ANIMATION included, gets only 5760x2880 at
        // 30 fps.
        switch (captureMode) {
            case RECORD_NORMAL:
            case LOOPER_RECORDING: {
                if (VersionUtils.FirmwareVersionComparator.compareVersions(camera.getFWVersion(), "1.1.0") >= 0) {
                    return List.of(RecordResolution.CAPTURE_5760_2880_30FPS,
                            RecordResolution.CAPTURE_5760_2880_25FPS,
                            RecordResolution.CAPTURE_5760_2880_24FPS,
                            RecordResolution.CAPTURE_3840_1920_30FPS,
                            RecordResolution.CAPTURE_3840_1920_50FPS,
                            RecordResolution.CAPTURE_3008_1504_100FPS);
                } else {
                    return List.of(RecordResolution.CAPTURE_5760_2880_30FPS,
                            RecordResolution.CAPTURE_3840_1920_30FPS,
                            RecordResolution.CAPTURE_3840_1920_50FPS,
                            RecordResolution.CAPTURE_3008_1504_100FPS);
                }
            }
            case LIVE: {
                return List.of(
                        RecordResolution.CAPTURE_720P_30FPS_LIVE_2_1,
                        RecordResolution.CAPTURE_960P_30FPS_LIVE_2_1,
                        RecordResolution.CAPTURE_1080P_30FPS_LIVE_2_1,
                        RecordResolution.CAPTURE_1280P_30FPS_LIVE_2_1
                );
            }
            default: {
                return List.of(RecordResolution.CAPTURE_5760_2880_30FPS);
            }
        }
    }

    @Override
    public List<RecordDuration> getSupportRecordDurationList(CaptureMode captureMode) {
        // Only looping recording has durations: eight entries, from DURATION_1M to DURATION_30M.
        // Every other mode falls out of the switch to the empty list.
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
    public RecordDuration getDefaultRecordDuration(CaptureMode captureMode) {
        // Returns DURATION_3M for every mode, including modes whose duration list is empty.
        return RecordDuration.DURATION_3M;
    }

    @Override
    public RecordResolution getDefaultRecordResolution(CaptureMode captureMode) {
        // Used as the fallback by the preview, live and shutter code when the resolver returns
        // null. Bullet time, HDR recording and LIVE get their own entries; every other mode gets
        // 5760x2880 at 30 fps.
        switch (captureMode) {
            case BULLETTIME: {
                return RecordResolution.CAPTURE_3008_1504_100FPS;
            }
            case HDR_RECORD: {
                return RecordResolution.CAPTURE_5760_2880_25FPS;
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
    public List<PanoExposureMode> getSupportPanoExposureModeList(CaptureMode captureMode) {
        // Pano exposure is offered exactly when the mode's exposure list holds ADAPTIVE. Only the
        // new-rule branches of getSupportExposureList contain it, so under the old rule this
        // returns empty. Under the new rule, HDR, night scene, LIVE and non-advanced starlapse
        // also get empty.
        List<Exposure> supportExposureList = getSupportExposureList(captureMode);
        if (supportExposureList.contains(Exposure.ADAPTIVE)) {
            return List.of(PanoExposureMode.OFF, PanoExposureMode.ON);
        }
        return Collections.emptyList();
    }

    @Override
    public List<ISO> getSupportISOList(CaptureMode captureMode) {
        // New rule: AUTO plus 16 values from 100 to 3200, but only when isAAAModeSupported accepts
        // the mode; otherwise the list is empty. Old rule: six values, without AUTO, for every
        // mode.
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
        }
        return List.of(
                ISO.ISO_100,
                ISO.ISO_200,
                ISO.ISO_400,
                ISO.ISO_800,
                ISO.ISO_1600,
                ISO.ISO_3200
        );
    }

    @Override
    public ISO getDefaultISO(CaptureMode captureMode) {
        // The new rule looks up the mode's current exposure and falls back to getDefaultExposure
        // when none resolves. Only starlapse in MANUAL gets ISO_800; every other case starts at
        // AUTO. Example: starlapse with nothing resolved gets null, the fallback gives MANUAL, and
        // the result is ISO_800.
        if (supportNewAAARule()) {
            Exposure exposure = ExposureOptions.ExposureResolver.resolve(captureMode, camera, captureMode.nativeValue);
            if (exposure == null) {
                exposure = getDefaultExposure(captureMode);
            }
            if (captureMode == CaptureMode.STARLAPSE_SHOOTING && exposure == Exposure.MANUAL) {
                return ISO.ISO_800;
            } else {
                return ISO.ISO_AUTO;
            }
        }
        // The old rule starts every mode at ISO_800, which is in the old list; ISO_AUTO is not.
        return ISO.ISO_800;
    }

    @Override
    public List<ISOTopLimit> getSupportISOTopLimitList(CaptureMode captureMode) {
        // The new rule drops the AUTO entry, leaving four limits, and returns empty where
        // isAAAModeSupported rejects the mode. The old rule offers AUTO plus the same four limits
        // for every mode.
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
        }
        return List.of(
                ISOTopLimit.ISO_TOP_LIMIT_AUTO,
                ISOTopLimit.ISO_TOP_LIMIT_400,
                ISOTopLimit.ISO_TOP_LIMIT_800,
                ISOTopLimit.ISO_TOP_LIMIT_1600,
                ISOTopLimit.ISO_TOP_LIMIT_3200
        );
    }

    @Override
    public ISOTopLimit getDefaultISOTopLimit(CaptureMode captureMode) {
        // Returns AUTO for every mode under both rules.
        return ISOTopLimit.ISO_TOP_LIMIT_AUTO;
    }

    @Override
    public List<Shutter> getSupportShutterList(CaptureMode captureMode) {
        // The list is copied into an ArrayList because the new-rule branch inserts and removes
        // entries; List.of alone would throw UnsupportedOperationException. The order, from
        // SHUTTER_1_8000 to SHUTTER_120, is kept by every filter below.
        List<Shutter> shutters = new ArrayList<>(List.of(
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
        // Resolves the mode's resolution, falling back to the mode default. Its fps is used only
        // by the video cases, which keep shutters where 1 / nativeValue is at least fps.
        RecordResolution recordResolution = new ResolutionOptions.RecordResolutionResolver(camera).resolve(captureMode);
        if (recordResolution == null) {
            recordResolution = getDefaultRecordResolution(captureMode);
        }
        int fps = recordResolution.fps;

        if (supportNewAAARule()) {
            // The new rule puts SHUTTER_AUTO first and removes SHUTTER_1_20; the old rule removes
            // SHUTTER_1_24 instead. remove(Object) takes out the first match and does nothing if
            // there is none.
            shutters.add(0, Shutter.SHUTTER_AUTO);
            shutters.remove(Shutter.SHUTTER_1_20);
            // Photo, interval and starlapse get the full list. Burst keeps nativeValue up to
            // 0.125. Video modes keep AUTO plus the shutters that pass the fps test. Each of these
            // applies only when isAAAModeSupported accepts the mode, and any other mode gets an
            // empty list.
            switch (captureMode) {
                case CAPTURE_NORMAL:
                case INTERVAL_SHOOTING:
                case STARLAPSE_SHOOTING: {
                    if (isAAAModeSupported(captureMode)) {
                        return shutters;
                    } else {
                        return Collections.emptyList();
                    }
                }
                case BURST: {
                    if (isAAAModeSupported(captureMode)) {
                        // SHUTTER_AUTO gets no exemption here, so it stays only if its own
                        // nativeValue passes the 0.125 bound.
                        return shutters.stream().filter(shutter -> shutter.nativeValue <= 0.125).collect(Collectors.toList());
                    } else {
                        return Collections.emptyList();
                    }
                }
                case RECORD_NORMAL:
                case LOOPER_RECORDING:
                case TIMELAPSE:
                case TIME_SHIFT:
                case BULLETTIME: {
                    if (isAAAModeSupported(captureMode)) {
                        // AUTO bypasses the fps test. Example at 30 fps: a shutter with
                        // nativeValue 0.04 gives 1 / 0.04 = 25, which is below 30, so it is
                        // dropped; one with 0.02 gives 50 and stays.
                        return shutters.stream().filter(shutter ->
                                shutter == Shutter.SHUTTER_AUTO ||
                                        (double) 1 / shutter.nativeValue >= fps).collect(Collectors.toList());
                    } else {
                        return Collections.emptyList();
                    }
                }
                default: {
                    return Collections.emptyList();
                }
            }
        } else {
            // The old rule has no AUTO entry. It reads the mode's current exposure, with
            // getDefaultExposure as the fallback, and that exposure decides the photo and video
            // branches.
            shutters.remove(Shutter.SHUTTER_1_24);
            Exposure exposure = ExposureOptions.ExposureResolver.resolve(captureMode, camera, captureMode.nativeValue);
            if (exposure == null) {
                exposure = getDefaultExposure(captureMode);
            }
            switch (captureMode) {
                case CAPTURE_NORMAL:
                case INTERVAL_SHOOTING: {
                    // Photo and interval modes filter by exposure: SHUTTER_FIRST keeps nativeValue
                    // up to 1, MANUAL gets the full list, and AUTO or ISO_FIRST get nothing.
                    if (exposure == Exposure.SHUTTER_FIRST) {
                        return shutters.stream().filter(shutter -> shutter.nativeValue <= 1).collect(Collectors.toList());
                    } else if (exposure == Exposure.MANUAL) {
                        return shutters;
                    } else {
                        return Collections.emptyList();
                    }
                }
                case BURST: {
                    // Under the old rule burst ignores exposure and keeps shutters with
                    // nativeValue up to 0.125.
                    return shutters.stream().filter(shutter -> shutter.nativeValue <= 0.125).collect(Collectors.toList());
                }
                case RECORD_NORMAL:
                case LOOPER_RECORDING:
                case TIMELAPSE:
                case TIME_SHIFT:
                case BULLETTIME: {
                    // Shutters kept here must pass the same fps test as under the new rule, with
                    // no AUTO exemption, since the old list has no AUTO entry.
                    if (exposure == Exposure.SHUTTER_FIRST || exposure == Exposure.MANUAL) {
                        // Under the old rule, video modes offer a shutter list only in
                        // SHUTTER_FIRST or MANUAL. Auto video returns empty here.
                        return shutters.stream().filter(shutter -> (double) 1 / shutter.nativeValue >= fps).collect(Collectors.toList());
                    } else {
                        return Collections.emptyList();
                    }
                }
                default: {
                    // Starlapse, both HDR modes, night scene and both live modes get no shutter
                    // list under the old rule.
                    return Collections.emptyList();
                }
            }
        }
    }

    @Override
    public Shutter getDefaultShutter(CaptureMode captureMode) {
        // Mirrors getDefaultISO: the exposure is resolved or defaulted the same way, starlapse in
        // MANUAL starts at SHUTTER_60, and every other case gets SHUTTER_AUTO.
        if (supportNewAAARule()) {
            Exposure exposure = ExposureOptions.ExposureResolver.resolve(captureMode, camera, captureMode.nativeValue);
            if (exposure == null) {
                exposure = getDefaultExposure(captureMode);
            }
            if (captureMode == CaptureMode.STARLAPSE_SHOOTING && exposure == Exposure.MANUAL) {
                return Shutter.SHUTTER_60;
            } else {
                return Shutter.SHUTTER_AUTO;
            }
        }
        // Old rule: bullet time starts at SHUTTER_1_120, and every other mode at SHUTTER_1_30.
        switch (captureMode) {
            case BULLETTIME: {
                return Shutter.SHUTTER_1_120;
            }
            default: {
                return Shutter.SHUTTER_1_30;
            }
        }
    }

    @Override
    public List<ShutterMode> getSupportShutterModeList(CaptureMode captureMode) {
        // Shutter modes exist only under the old rule, where getSupportCaptureSettings adds
        // SHUTTER_MODE on non-legacy firmware. The new rule returns empty for every mode.
        if (supportNewAAARule()) {
            return Collections.emptyList();
        }
        return List.of(ShutterMode.AUTO, ShutterMode.SPORT);
    }

    @Override
    public List<EV> getSupportEVList(CaptureMode captureMode) {
        // Seventeen entries from EV_MINUS_4 to EV_4, the same for every mode; the default EV_0 is
        // the middle entry.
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
    public EV getDefaultEV(CaptureMode captureMode) {
        return EV.EV_0;
    }

    @Override
    public List<Exposure> getSupportExposureList(CaptureMode captureMode) {
        // Under the new rule, default shares the video branch, so any mode not named gets the full
        // five-entry list. Java matches case labels regardless of their order, so
        // STARLAPSE_SHOOTING, written after default, still reaches its own branch.
        if (supportNewAAARule()) {
            switch (captureMode) {
                case CAPTURE_NORMAL:
                case BURST:
                case INTERVAL_SHOOTING: {
                    return List.of(Exposure.AUTO, Exposure.MANUAL, Exposure.ISO_FIRST, Exposure.SHUTTER_FIRST, Exposure.ADAPTIVE);
                }
                case HDR_CAPTURE:
                case HDR_RECORD:
                case NIGHT_SCENE:
                case LIVE: {
                    return List.of(Exposure.AUTO);
                }
                case RECORD_NORMAL:
                case LOOPER_RECORDING:
                case TIMELAPSE:
                case TIME_SHIFT:
                case BULLETTIME:
                default: {
                    return List.of(Exposure.AUTO, Exposure.MANUAL, Exposure.ISO_FIRST, Exposure.SHUTTER_FIRST, Exposure.ADAPTIVE);
                }
                // Starlapse on advanced firmware gets all five entries; otherwise it gets MANUAL
                // only, which matches its getDefaultExposure value.
                case STARLAPSE_SHOOTING: {
                    if (AkikoFirmware.FirmwareFeatureCheck.isAdvancedFirmware(camera.getFWVersion())) {
                        return List.of(Exposure.AUTO, Exposure.MANUAL, Exposure.ISO_FIRST, Exposure.SHUTTER_FIRST, Exposure.ADAPTIVE);
                    } else {
                        return List.of(Exposure.MANUAL);
                    }
                }
            }
        }
        // The old rule has no ADAPTIVE anywhere. Modes without a case here fall through to the
        // empty list: both HDR modes, night scene, starlapse and LIVE_ANIMATION.
        switch (captureMode) {
            case CAPTURE_NORMAL:
            case BURST:
            case INTERVAL_SHOOTING: {
                return List.of(Exposure.AUTO, Exposure.MANUAL, Exposure.ISO_FIRST, Exposure.SHUTTER_FIRST);
            }
            case RECORD_NORMAL:
            case LOOPER_RECORDING:
            case TIME_SHIFT: {
                return List.of(Exposure.AUTO, Exposure.MANUAL);
            }
            case TIMELAPSE:
            case BULLETTIME: {
                return List.of(Exposure.AUTO, Exposure.MANUAL, Exposure.ISO_FIRST);
            }
            case LIVE: {
                return List.of(Exposure.AUTO);
            }
        }

        return Collections.emptyList();
    }

    /**
     * Both player flags here are constant true for every argument.
     */
    @Override
    public boolean useFullscreenPlayerScreenRatio(CaptureMode captureMode) {
        return true;
    }

    @Override
    public boolean useDefaultPlayerConstraint() {
        return true;
    }

    @Override
    public Exposure getDefaultExposure(CaptureMode captureMode) {
        // Starlapse starts in MANUAL and every other mode in AUTO. getDefaultISO,
        // getDefaultShutter and getSupportShutterList use this when the exposure resolver returns
        // null.
        switch (captureMode) {
            case STARLAPSE_SHOOTING: {
                return Exposure.MANUAL;
            }
            default: {
                return Exposure.AUTO;
            }
        }
    }

    @Override
    public boolean isGestureEnable(CaptureMode captureMode) {
        // Gestures are off for every mode.
        return false;
    }

    @Override
    public List<EVInterval> getSupportEVIntervalList(CaptureMode captureMode) {
        // Reads the camera's current bracket count for this mode. A null from nativeValueOf is
        // treated as AEB_3, the same value getDefaultAEB returns.
        AEB currentAEBCaptureNum = AEB.nativeValueOf(camera.getAEBCaptureNum(captureMode.nativeValue));
        if (currentAEBCaptureNum == null) {
            currentAEBCaptureNum = AEB.AEB_3;
        }
        // More brackets allow fewer intervals: 12 for AEB_3, 6 for AEB_5, 4 for AEB_7 and 3 for
        // AEB_9, each a prefix of the AEB_3 list starting at EV_INTERVAL_3. Any other count gets
        // an empty list.
        if (AEB.AEB_3.equals(currentAEBCaptureNum)) {
            return List.of(EVInterval.EV_INTERVAL_3, EVInterval.EV_INTERVAL_6, EVInterval.EV_INTERVAL_10, EVInterval.EV_INTERVAL_13,
                    EVInterval.EV_INTERVAL_16, EVInterval.EV_INTERVAL_20, EVInterval.EV_INTERVAL_23, EVInterval.EV_INTERVAL_26,
                    EVInterval.EV_INTERVAL_30, EVInterval.EV_INTERVAL_33, EVInterval.EV_INTERVAL_36, EVInterval.EV_INTERVAL_40);
        } else if (AEB.AEB_5.equals(currentAEBCaptureNum)) {
            return List.of(EVInterval.EV_INTERVAL_3, EVInterval.EV_INTERVAL_6, EVInterval.EV_INTERVAL_10, EVInterval.EV_INTERVAL_13,
                    EVInterval.EV_INTERVAL_16, EVInterval.EV_INTERVAL_20);
        } else if (AEB.AEB_7.equals(currentAEBCaptureNum)) {
            return List.of(EVInterval.EV_INTERVAL_3, EVInterval.EV_INTERVAL_6, EVInterval.EV_INTERVAL_10, EVInterval.EV_INTERVAL_13);
        } else if (AEB.AEB_9.equals(currentAEBCaptureNum)) {
            return List.of(EVInterval.EV_INTERVAL_3, EVInterval.EV_INTERVAL_6, EVInterval.EV_INTERVAL_10);
        }
        return Collections.emptyList();
    }

    @Override
    public EVInterval getDefaultEVInterval(CaptureMode captureMode) {
        // Uses the same AEB lookup and fallback as the list method. AEB_3 starts at EV_INTERVAL_20
        // and AEB_5 at EV_INTERVAL_10. The else branch gives EV_INTERVAL_6 to AEB_7, AEB_9 and any
        // other count. For the four known counts, each default lies in that count's list.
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
    public List<Latency> getSupportLatencyList(CaptureMode captureMode) {
        // Nine latency entries, the same for every mode.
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
    public List<WB> getSupportWBList(CaptureMode captureMode) {
        // Advanced firmware gets AUTO plus 23 temperatures from 2000K to 10000K. Other firmware
        // gets AUTO plus four presets, one of which, 2700K, is absent from the advanced list.
        if (AkikoFirmware.FirmwareFeatureCheck.isAdvancedFirmware(camera.getFWVersion())) {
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
        return List.of(
                WB.WB_AUTO,
                WB.WB_2700K,
                WB.WB_4000K,
                WB.WB_5000K,
                WB.WB_6500K
        );
    }

    @Override
    public WB getDefaultWB(CaptureMode captureMode) {
        return WB.WB_AUTO;
    }

    @Override
    public List<RawType> getSupportRawTypeList(CaptureMode captureMode) {
        // Only CAPTURE_NORMAL adds PURESHOT. Arrays.asList gives a fixed-size list: set works, but
        // add and remove throw.
        if (captureMode == CaptureMode.CAPTURE_NORMAL) {
            return Arrays.asList(RawType.OFF, RawType.DNG, RawType.PURESHOT);
        }
        return Arrays.asList(RawType.OFF, RawType.DNG);
    }

    @Override
    public RawType getDefaultRawType(CaptureMode captureMode) {
        return RawType.OFF;
    }

    @Override
    public List<AEB> getSupportAEBList(CaptureMode captureMode) {
        // Four bracket counts for every mode. AEB_3 is the default and is also the fallback used
        // by both EV interval methods.
        return List.of(
                AEB.AEB_3,
                AEB.AEB_5,
                AEB.AEB_7,
                AEB.AEB_9
        );
    }

    @Override
    public AEB getDefaultAEB(CaptureMode captureMode) {
        return AEB.AEB_3;
    }

    @Override
    public List<Interval> getSupportIntervalList(CaptureMode captureMode) {
        switch (captureMode) {
            case TIMELAPSE: {
                // The list is mutable so the optional INTERVAL_0P5 can go in first, ahead of the
                // fixed seven, and only when the comparison with 1.2.18 is non-negative. Example:
                // older firmware yields seven entries starting at INTERVAL_1.
                List<Interval> supportIntervals = new ArrayList<>();
                if (VersionUtils.FirmwareVersionComparator.compareVersions(camera.getFWVersion(), "1.2.18") >= 0) {
                    supportIntervals.add(Interval.INTERVAL_0P5);
                }
                supportIntervals.addAll(List.of(
                        Interval.INTERVAL_1,
                        Interval.INTERVAL_2,
                        Interval.INTERVAL_5,
                        Interval.INTERVAL_10,
                        Interval.INTERVAL_30,
                        Interval.INTERVAL_60,
                        Interval.INTERVAL_120
                ));
                return supportIntervals;
            }
            case INTERVAL_SHOOTING: {
                // Interval shooting starts at INTERVAL_3 and has no INTERVAL_1 or INTERVAL_2; all
                // other modes get an empty list.
                return List.of(
                        Interval.INTERVAL_3,
                        Interval.INTERVAL_5,
                        Interval.INTERVAL_10,
                        Interval.INTERVAL_30,
                        Interval.INTERVAL_60,
                        Interval.INTERVAL_120
                );
            }
            default: {
                return Collections.emptyList();
            }
        }
    }

    @Override
    public Interval getDefaultInterval(CaptureMode captureMode) {
        // Timelapse starts at INTERVAL_5, which is in its list. Every other mode, including those
        // with empty lists, gets INTERVAL_3, the first INTERVAL_SHOOTING entry.
        switch (captureMode) {
            case TIMELAPSE: {
                return Interval.INTERVAL_5;
            }
            default: {
                return Interval.INTERVAL_3;
            }
        }
    }

    @Override
    public List<GammaMode> getSupportGammaModeList(CaptureMode captureMode) {
        // VIVID exists only on advanced firmware; STAND and LOG are offered on every firmware.
        if (AkikoFirmware.FirmwareFeatureCheck.isAdvancedFirmware(camera.getFWVersion())) {
            return List.of(
                    GammaMode.STAND,
                    GammaMode.VIVID,
                    GammaMode.LOG
            );
        }
        return List.of(GammaMode.STAND, GammaMode.LOG);
    }

    @Override
    public GammaMode getDefaultGammaMode(CaptureMode captureMode) {
        // VIVID is chosen only when it is in the list: advanced firmware, a video mode according
        // to isVideoMode, and not HDR recording. Example: RECORD_NORMAL on advanced firmware gets
        // VIVID, HDR_RECORD gets STAND, and any mode on other firmware gets STAND.
        if (AkikoFirmware.FirmwareFeatureCheck.isAdvancedFirmware(camera.getFWVersion()) &&
                captureMode.isVideoMode() &&
                captureMode != CaptureMode.HDR_RECORD) {
            return GammaMode.VIVID;
        } else {
            return GammaMode.STAND;
        }
    }

    @Override
    public List<AccelerateFrequency> getSupportAccelerateFrequencyList(CaptureMode captureMode) {
        // Only time shift gets choices, two speeds; getSupportCaptureSettings decides by firmware
        // whether ACCELERATE_FREQUENCY is shown at all. SPEED_1, the default for every mode, is
        // the first entry.
        switch (captureMode) {
            case TIME_SHIFT: {
                return List.of(
                        AccelerateFrequency.SPEED_1,
                        AccelerateFrequency.SPEED_6
                );
            }
            default: {
                return Collections.emptyList();
            }
        }
    }

    @Override
    public AccelerateFrequency getDefaultAccelerateFrequency(CaptureMode captureMode) {
        return AccelerateFrequency.SPEED_1;
    }

    // endregion

    //region 默认拍摄参数

    @Override
    public AAARule.Type getAAARuleType() {
        // Returns NEW_FROM_RS when the comparison with 1.2.80 is non-negative and OLD otherwise.
        // The firmware version is read again on each call.
        if (VersionUtils.FirmwareVersionComparator.compareVersions(camera.getFWVersion(), "1.2.80") >= 0) {
            return AAARule.Type.NEW_FROM_RS;
        } else {
            return AAARule.Type.OLD;
        }
    }

    // endregion
}
