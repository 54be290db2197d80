/*
 * Describes what one camera model can capture and which values it uses by default, by overriding
 * CaptureSupportConfig: the capture modes it offers, the settings each mode exposes, the options
 * for each setting and the value used when none is chosen. Most answers are fixed lists keyed by
 * CaptureMode, but several read live state from the wrapped BaseCamera. Firmware version checks
 * add extra entries, and the resolved exposure mode narrows the shutter lists. The AEB capture
 * count picks the EV interval list and its default. The resolved record resolution drives shutter
 * filtering, the preview stream choice and the live stream size; those methods call
 * supportNewCaptureControlFlow() first and fall back to getDefaultRecordResolution when the
 * resolver returns null.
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
import com.melsatra.sdkcamera.camera.model.RecordResolution;
import com.melsatra.sdkcamera.camera.model.Shutter;
import com.melsatra.sdkcamera.camera.model.ShutterMode;
import com.melsatra.sdkcamera.camera.model.WB;
import com.melsatra.sdkcamera.camera.preview.PreviewParams;
import com.melsatra.sdkcamera.camera.resolution.PreviewStreamResolution;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Final capability table for one camera model; every answer comes either from constants or from
 * the camera handle held by the superclass.
 */
public final class OneXCaptureConfig extends CaptureSupportConfig
{
    /**
     * The camera handle is stored by the superclass and read here as camera / this.camera for
     * firmware version, media offset and AEB count lookups.
     */
    public OneXCaptureConfig(BaseCamera camera)
    {
        super(camera);
    }

    @Override
    public final boolean useDefaultPlayerConstraint()
    {
        return true;
    }

    @Override
    public final boolean useFullscreenPlayerScreenRatio(CaptureMode captureMode)
    {
        return true;
    }

    /**
     * The capture mode and live-preview flag are ignored; every preview uses fit mode 0.
     */
    @Override
    public final int getPreviewFitMode(CaptureMode captureMode, boolean isLivePreview)
    {
        return 0;
    }

    /**
     * Returns file type 2 for every mode and preview kind.
     */
    @Override
    public final int getPreviewFileType(CaptureMode captureMode, boolean isLivePreview)
    {
        return 2;
    }

    /**
     * Stabilization is reported as enabled whether or not HDR is on.
     */
    @Override
    public final boolean isStabilizeEnabled(boolean hdrOn)
    {
        return true;
    }

    /**
     * The same gyro type, 16, is used regardless of capture mode or picture-in-picture state.
     */
    @Override
    public final int getPreviewGyroType(CaptureMode captureMode, boolean isPipMode)
    {
        return 16;
    }

    @Override
    public final AAARule.Type getAAARuleType()
    {
        return AAARule.Type.OLD;
    }

    /**
     * Only the preview stream width is checked: a 5760-wide stream counts as dual stream, while a
     * 3840- or 2176-wide one does not.
     */
    @Override
    public final boolean isDualStream(PreviewStreamResolution previewStreamResolution)
    {
        return previewStreamResolution.width == 5760;
    }

    @Override
    public final boolean isGestureEnable(CaptureMode captureMode)
    {
        return true;
    }

    /**
     * The model type, 2, does not depend on the capture mode or picture-in-picture state.
     */
    @Override
    public final int getRenderModelType(CaptureMode captureMode, boolean isPipMode)
    {
        return 2;
    }

    /**
     * Builds a fresh AssetInfo on each call, so callers may change the returned object without
     * affecting later calls.
     */
    @Override
    public final AssetInfo getConvertAssetInfo(CaptureMode captureMode, boolean isPipMode)
    {
        AssetInfo assetInfo = new AssetInfo();
        // The chained assignment sets both isInsFormat and isVideo to true.
        assetInfo.isVideo = assetInfo.isInsFormat = true;
        assetInfo.captureCameraName = CameraType.ONEX.type;
        // The offset comes from the camera at call time, so it reflects the connected device
        // rather than a constant.
        assetInfo.offset = camera.getMediaOffset();
        assetInfo.cropWindowDstWidth = 2880;
        assetInfo.cropWindowDstHeight = 2880;
        // The source crop window is 3040 square and the destination 2880 square, so the crop trims
        // 160 pixels from each dimension.
        assetInfo.cropWindowSrcWidth = 3040;
        assetInfo.cropWindowSrcHeight = 3040;
        assetInfo.cameraLensCount = 2;
        assetInfo.cameraLensType = 19;
        return assetInfo;
    }

    @Override
    public final boolean isFishEyeEdgePaddingOn()
    {
        return false;
    }

    /**
     * List.of returns unmodifiable lists here and in the other fixed-list methods, so callers must
     * copy before adding or removing entries.
     */
    @Override
    public final List<CaptureMode> getSupportVideoCaptureMode()
    {
        return List.of(CaptureMode.RECORD_NORMAL, CaptureMode.TIMELAPSE);
    }

    @Override
    public final List<CaptureMode> getSupportPhotoCaptureMode()
    {
        return List.of(CaptureMode.CAPTURE_NORMAL, CaptureMode.HDR_CAPTURE);
    }

    @Override
    public final List<CaptureMode> getSupportLiveCaptureMode()
    {
        return List.of(CaptureMode.LIVE, CaptureMode.LIVE_ANIMATION);
    }

    /**
     * Modes outside the cases fall to the default branch and get an empty list. A null captureMode
     * throws NullPointerException at the enum switch, and the same holds for every method here
     * that switches on the mode.
     */
    @Override
    public final List<CaptureSetting> getSupportCaptureSettings(CaptureMode captureMode)
    {
        switch(captureMode)
        {
        case CAPTURE_NORMAL:
            return List.of(CaptureSetting.EXPOSURE, CaptureSetting.ISO, CaptureSetting.SHUTTER, CaptureSetting.EV, CaptureSetting.WB, CaptureSetting.RAW_TYPE, CaptureSetting.RAW_TYPE);
        case HDR_CAPTURE:
            return List.of(CaptureSetting.EXPOSURE, CaptureSetting.ISO, CaptureSetting.SHUTTER, CaptureSetting.EV_INTERVAL, CaptureSetting.WB, CaptureSetting.LATENCY);
        case INTERVAL_SHOOTING:
            return List.of(CaptureSetting.INTERVAL, CaptureSetting.EXPOSURE, CaptureSetting.EV, CaptureSetting.ISO, CaptureSetting.SHUTTER, CaptureSetting.WB, CaptureSetting.RAW_TYPE);
        case HDR_RECORD:
            return List.of(CaptureSetting.RECORD_RESOLUTION, CaptureSetting.EV, CaptureSetting.WB);
        // BULLETTIME falls through and shares the RECORD_NORMAL list. That list is built in an
        // ArrayList because SHUTTER_MODE is inserted only when the firmware check passes, and it
        // keeps its slot between EV and ISO.
        case BULLETTIME:
        case RECORD_NORMAL:
            List<CaptureSetting> settings = new ArrayList<>();
            settings.add(CaptureSetting.RECORD_RESOLUTION);
            settings.add(CaptureSetting.EXPOSURE);
            settings.add(CaptureSetting.ISO_TOP_LIMIT);
            settings.add(CaptureSetting.EV);
            // SHUTTER_MODE is added only when the camera's firmware version compares at or above
            // 1.15.17. Older firmware gets the same list without it, so its ISO sits right after
            // EV.
            if (FirmwareVersion.FirmwareVersionComparator.compareVersions(camera.getFWVersion(), "1.15.17") >= 0)
            {
                settings.add(CaptureSetting.SHUTTER_MODE);
            }
            settings.add(CaptureSetting.ISO);
            settings.add(CaptureSetting.SHUTTER);
            settings.add(CaptureSetting.WB);
            settings.add(CaptureSetting.GAMMA_MODE);
            return settings;
        // The live modes start with LIVE_BITRATE and omit GAMMA_MODE. Apart from that they follow
        // the same order and the same firmware-gated SHUTTER_MODE as the recording list.
        case LIVE:
        case LIVE_ANIMATION:
            List<CaptureSetting> liveSettings = new ArrayList<>();
            liveSettings.add(CaptureSetting.LIVE_BITRATE);
            liveSettings.add(CaptureSetting.RECORD_RESOLUTION);
            liveSettings.add(CaptureSetting.EXPOSURE);
            liveSettings.add(CaptureSetting.ISO_TOP_LIMIT);
            liveSettings.add(CaptureSetting.EV);
            if (FirmwareVersion.FirmwareVersionComparator.compareVersions(camera.getFWVersion(), "1.15.17") >= 0)
            {
                liveSettings.add(CaptureSetting.SHUTTER_MODE);
            }
            liveSettings.add(CaptureSetting.ISO);
            liveSettings.add(CaptureSetting.SHUTTER);
            liveSettings.add(CaptureSetting.WB);
            return liveSettings;
        // Timelapse follows the recording list but adds INTERVAL after RECORD_RESOLUTION. Like the
        // recording list, it ends with GAMMA_MODE.
        case TIMELAPSE:
            List<CaptureSetting> timelapseSettings = new ArrayList<>();
            timelapseSettings.add(CaptureSetting.RECORD_RESOLUTION);
            timelapseSettings.add(CaptureSetting.INTERVAL);
            timelapseSettings.add(CaptureSetting.EXPOSURE);
            timelapseSettings.add(CaptureSetting.ISO_TOP_LIMIT);
            timelapseSettings.add(CaptureSetting.EV);
            if (FirmwareVersion.FirmwareVersionComparator.compareVersions(camera.getFWVersion(), "1.15.17") >= 0)
            {
                timelapseSettings.add(CaptureSetting.SHUTTER_MODE);
            }
            timelapseSettings.add(CaptureSetting.ISO);
            timelapseSettings.add(CaptureSetting.SHUTTER);
            timelapseSettings.add(CaptureSetting.WB);
            timelapseSettings.add(CaptureSetting.GAMMA_MODE);
            return timelapseSettings;
        default:
            return Collections.emptyList();
        }
    }

    @Override
    public final List<Exposure> getSupportExposureList(CaptureMode captureMode)
    {
        // Each mode gets its own exposure set. HDR_CAPTURE has no MANUAL, TIMELAPSE adds only
        // ISO_FIRST, and modes without a case, LIVE_ANIMATION among them, get an empty list.
        switch(captureMode)
        {
        case CAPTURE_NORMAL:
        case INTERVAL_SHOOTING:
            return List.of(Exposure.AUTO, Exposure.MANUAL, Exposure.ISO_FIRST, Exposure.SHUTTER_FIRST);
        case HDR_CAPTURE:
            return List.of(Exposure.AUTO, Exposure.ISO_FIRST, Exposure.SHUTTER_FIRST);
        case BULLETTIME:
        case RECORD_NORMAL:
        case LIVE:
            return List.of(Exposure.AUTO, Exposure.MANUAL);
        case TIMELAPSE:
            return List.of(Exposure.AUTO, Exposure.MANUAL, Exposure.ISO_FIRST);
        default:
            return Collections.emptyList();
        }
    }

    /**
     * Returns the same seventeen EV steps, from EV_MINUS_4 to EV_4 in half steps, for every mode.
     */
    @Override
    public final List<EV> getSupportEVList(CaptureMode captureMode)
    {
        return List.of(EV.EV_MINUS_4, EV.EV_MINUS_3P5, EV.EV_MINUS_3, EV.EV_MINUS_2P5, EV.EV_MINUS_2, EV.EV_MINUS_1P5, EV.EV_MINUS_1,
                       EV.EV_MINUS_0P5, EV.EV_0, EV.EV_0P5, EV.EV_1, EV.EV_1P5, EV.EV_2, EV.EV_2P5, EV.EV_3, EV.EV_3P5, EV.EV_4);
    }

    @Override
    public final List<GammaMode> getSupportGammaModeList(CaptureMode captureMode)
    {
        return List.of(GammaMode.STAND, GammaMode.LOG);
    }

    @Override
    public final List<WB> getSupportWBList(CaptureMode captureMode)
    {
        return List.of(WB.WB_AUTO, WB.WB_2700K, WB.WB_5000K, WB.WB_6500K, WB.WB_7500K);
    }

    /**
     * Each mode gets its own resolution set. Modes without a case fall to the default branch and
     * get the single 5760x2880 30fps entry, which matches getDefaultRecordResolution's default.
     */
    @Override
    public final List<RecordResolution> getSupportRecordResolutionList(CaptureMode captureMode)
    {
        switch(captureMode)
        {
        case RECORD_NORMAL:
            List<RecordResolution> resolutions = new ArrayList<>();
            resolutions.add(RecordResolution.CAPTURE_5760_2880_30FPS);
            // When the firmware compares at or above 1.18.20, the 25fps and 24fps entries are
            // inserted right after 30fps, keeping all 5760x2880 entries together before the
            // 3840x1920 ones.
            if (FirmwareVersion.FirmwareVersionComparator.compareVersions(camera.getFWVersion(), "1.18.20") >= 0)
            {
                resolutions.add(RecordResolution.CAPTURE_5760_2880_25FPS);
                resolutions.add(RecordResolution.CAPTURE_5760_2880_24FPS);
            }
            resolutions.add(RecordResolution.CAPTURE_3840_1920_30FPS);
            resolutions.add(RecordResolution.CAPTURE_3840_1920_50FPS);
            resolutions.add(RecordResolution.CAPTURE_3008_1504_100FPS);
            return resolutions;
        case BULLETTIME:
            return List.of(RecordResolution.CAPTURE_3008_1504_100FPS);
        case HDR_RECORD:
            return List.of(RecordResolution.CAPTURE_5760_2880_25FPS);
        case LIVE:
        case LIVE_ANIMATION:
            return List.of(RecordResolution.CAPTURE_720P_30FPS_LIVE_2_1, RecordResolution.CAPTURE_960P_30FPS_LIVE_2_1, RecordResolution.CAPTURE_1080P_30FPS_LIVE_2_1, RecordResolution.CAPTURE_1280P_30FPS_LIVE_2_1);
        default:
            return List.of(RecordResolution.CAPTURE_5760_2880_30FPS);
        }
    }

    /**
     * The shutter list depends on both the mode and the exposure mode currently resolved for it
     * from the camera. A null result from the resolver is treated as AUTO.
     */
    @Override
    public final List<Shutter> getSupportShutterList(CaptureMode captureMode)
    {
        Exposure exposure = ExposureLookup.ExposureResolver.resolveExposure(captureMode, this.camera, captureMode.nativeValue);
        if (null == exposure)
        {
            exposure = Exposure.AUTO;
        }

        switch(captureMode)
        {
        // In the photo modes only SHUTTER_FIRST and MANUAL fill the list. MANUAL adds the long
        // exposures SHUTTER_5 through SHUTTER_55, while AUTO or ISO_FIRST leave the list empty.
        case CAPTURE_NORMAL:
        case HDR_CAPTURE:
        case INTERVAL_SHOOTING:
            List<Shutter> result = new ArrayList<>();

            if (exposure == Exposure.SHUTTER_FIRST)
            {
                result.add(Shutter.SHUTTER_1_8000);
                result.add(Shutter.SHUTTER_1_4000);
                result.add(Shutter.SHUTTER_1_2000);
                result.add(Shutter.SHUTTER_1_1000);
                result.add(Shutter.SHUTTER_1_500);
                result.add(Shutter.SHUTTER_1_240);
                result.add(Shutter.SHUTTER_1_120);
                result.add(Shutter.SHUTTER_1_60);
                result.add(Shutter.SHUTTER_1_30);
                result.add(Shutter.SHUTTER_1_15);
                result.add(Shutter.SHUTTER_1_10);
                result.add(Shutter.SHUTTER_1_5);
                result.add(Shutter.SHUTTER_1_2);
                result.add(Shutter.SHUTTER_1);
                result.add(Shutter.SHUTTER_2);
            }
            else if (exposure == Exposure.MANUAL)
            {
                result.add(Shutter.SHUTTER_1_8000);
                result.add(Shutter.SHUTTER_1_4000);
                result.add(Shutter.SHUTTER_1_2000);
                result.add(Shutter.SHUTTER_1_1000);
                result.add(Shutter.SHUTTER_1_500);
                result.add(Shutter.SHUTTER_1_240);
                result.add(Shutter.SHUTTER_1_120);
                result.add(Shutter.SHUTTER_1_60);
                result.add(Shutter.SHUTTER_1_30);
                result.add(Shutter.SHUTTER_1_15);
                result.add(Shutter.SHUTTER_1_10);
                result.add(Shutter.SHUTTER_1_5);
                result.add(Shutter.SHUTTER_1_2);
                result.add(Shutter.SHUTTER_1);
                result.add(Shutter.SHUTTER_2);
                result.add(Shutter.SHUTTER_5);
                result.add(Shutter.SHUTTER_10);
                result.add(Shutter.SHUTTER_20);
                result.add(Shutter.SHUTTER_30);
                result.add(Shutter.SHUTTER_55);
            }
            return result;
        case BULLETTIME:
        case RECORD_NORMAL:
        case TIMELAPSE:
            // In the recording modes only MANUAL yields shutter options; every other exposure
            // returns an empty list.
            if (exposure == Exposure.MANUAL)
            {
                // The record resolution is resolved from the camera and falls back to the mode's
                // default, so fps always comes from a non-null resolution.
                supportNewCaptureControlFlow();
                RecordResolution resolution = new CaptureResolvers.RecordResolutionResolver(this.camera).resolve(captureMode);
                if (null == resolution)
                {
                    resolution = getDefaultRecordResolution(captureMode);
                }
                // An entry passes the filter only when 1 divided by its nativeValue is at least
                // fps. A higher fps can only remove entries, never add them.
                int fps = resolution.fps;
                // keep only shutter speeds at least as fast as one frame period
                return Stream.of(Shutter.SHUTTER_1_8000,
                                 Shutter.SHUTTER_1_4000,
                                 Shutter.SHUTTER_1_2000,
                                 Shutter.SHUTTER_1_1000,
                                 Shutter.SHUTTER_1_500,
                                 Shutter.SHUTTER_1_240,
                                 Shutter.SHUTTER_1_120,
                                 Shutter.SHUTTER_1_100,
                                 Shutter.SHUTTER_1_60,
                                 Shutter.SHUTTER_1_50,
                                 Shutter.SHUTTER_1_30)
                             .filter(item -> 1.0 / item.nativeValue >= fps)
                             .collect(Collectors.toList());
            }
            return Collections.emptyList();
        default:
            return Collections.emptyList();
        }
    }

    /**
     * Each capture mode has its own interval set; every other mode gets none.
     */
    @Override
    public final List<Interval> getSupportIntervalList(CaptureMode captureMode)
    {
        switch(captureMode)
        {
        case INTERVAL_SHOOTING:
            return List.of(Interval.INTERVAL_3, Interval.INTERVAL_5, Interval.INTERVAL_10, Interval.INTERVAL_30, Interval.INTERVAL_60, Interval.INTERVAL_120);
        case TIMELAPSE:
            List<Interval> result = new ArrayList<>();
            // INTERVAL_0P5 is available only when the firmware compares at or above 1.15.21, and
            // it is placed first so the list stays in ascending order.
            if (FirmwareVersion.FirmwareVersionComparator.compareVersions(camera.getFWVersion(), "1.15.21") >= 0)
            {
                result.add(Interval.INTERVAL_0P5);
            }
            result.addAll(List.of(Interval.INTERVAL_1, Interval.INTERVAL_2, Interval.INTERVAL_5, Interval.INTERVAL_10, Interval.INTERVAL_30, Interval.INTERVAL_60, Interval.INTERVAL_120));
            return result;
        default:
            return Collections.emptyList();
        }
    }

    /**
     * The latency options are the same for every mode; the mode argument is not read.
     */
    @Override
    public final List<Latency> getSupportLatencyList(CaptureMode captureMode)
    {
        return List.of(Latency.LATENCY_NONE, Latency.LATENCY_3, Latency.LATENCY_5, Latency.LATENCY_10, Latency.LATENCY_15, Latency.LATENCY_20, Latency.LATENCY_30, Latency.LATENCY_45, Latency.LATENCY_60);
    }

    /**
     * The ISO choices, from 100 to 3200, are the same for every mode.
     */
    @Override
    public final List<ISO> getSupportISOList(CaptureMode captureMode)
    {
        return List.of(ISO.ISO_100, ISO.ISO_200, ISO.ISO_400, ISO.ISO_800, ISO.ISO_1600, ISO.ISO_3200);
    }

    @Override
    public final List<ISOTopLimit> getSupportISOTopLimitList(CaptureMode captureMode)
    {
        return List.of(ISOTopLimit.ISO_TOP_LIMIT_AUTO, ISOTopLimit.ISO_TOP_LIMIT_400, ISOTopLimit.ISO_TOP_LIMIT_800, ISOTopLimit.ISO_TOP_LIMIT_1600);
    }

    /**
     * Only AEB_3 is offered, and it is also the default from getDefaultAEB.
     */
    @Override
    public final List<AEB> getSupportAEBList(CaptureMode captureMode)
    {
        return List.of(AEB.AEB_3);
    }

    /**
     * The bracket count is read from the camera for this mode, and an unknown value is treated as
     * AEB_3. AEB_3 gets seven intervals up to EV_INTERVAL_40, AEB_5 five up to EV_INTERVAL_20, and
     * AEB_7 or AEB_9 four up to EV_INTERVAL_10.
     */
    @Override
    public final List<EVInterval> getSupportEVIntervalList(CaptureMode captureMode)
    {
        AEB aebCaptureNum = AEB.nativeValueOf(this.camera.getAEBCaptureNum(captureMode.nativeValue));
        if (null == aebCaptureNum)
        {
            aebCaptureNum = AEB.AEB_3;
        }
        if (aebCaptureNum.equals(AEB.AEB_3))
        {
            return List.of(EVInterval.EV_INTERVAL_3, EVInterval.EV_INTERVAL_5, EVInterval.EV_INTERVAL_7, EVInterval.EV_INTERVAL_10, EVInterval.EV_INTERVAL_20, EVInterval.EV_INTERVAL_30, EVInterval.EV_INTERVAL_40);
        }
        else if (aebCaptureNum.equals(AEB.AEB_5))
        {
            return List.of(EVInterval.EV_INTERVAL_3, EVInterval.EV_INTERVAL_5, EVInterval.EV_INTERVAL_7, EVInterval.EV_INTERVAL_10, EVInterval.EV_INTERVAL_20);
        }
        else if (!aebCaptureNum.equals(AEB.AEB_7) && !aebCaptureNum.equals(AEB.AEB_9))
        {
            return Collections.emptyList();
        }
        else
        {
            return List.of(EVInterval.EV_INTERVAL_3, EVInterval.EV_INTERVAL_5, EVInterval.EV_INTERVAL_7, EVInterval.EV_INTERVAL_10);
        }
    }

    /**
     * AUTO and SPORT are always offered. FASTER is appended only when the firmware compares at or
     * above 1.18.8.
     */
    @Override
    public final List<ShutterMode> getSupportShutterModeList(CaptureMode captureMode)
    {
        List<ShutterMode> result = new ArrayList<>();
        result.add(ShutterMode.AUTO);
        result.add(ShutterMode.SPORT);
        if (FirmwareVersion.FirmwareVersionComparator.compareVersions(camera.getFWVersion(), "1.18.8") >= 0)
        {
            result.add(ShutterMode.FASTER);
        }
        return result;
    }

    /**
     * No accelerate frequency options are offered for any mode, although
     * getDefaultAccelerateFrequency still returns SPEED_1.
     */
    @Override
    public final List<AccelerateFrequency> getSupportAccelerateFrequencyList(CaptureMode captureMode)
    {
        return Collections.emptyList();
    }

    /**
     * RAW output can be switched off or set to DNG; the choice does not depend on the capture
     * mode.
     */
    @Override
    public final List<RawType> getSupportRawTypeList(CaptureMode captureMode)
    {
        return List.of(RawType.OFF, RawType.DNG);
    }

    @Override
    public final WB getDefaultWB(CaptureMode captureMode)
    {
        return WB.WB_AUTO;
    }

    @Override
    public final EV getDefaultEV(CaptureMode captureMode)
    {
        return EV.EV_0;
    }

    /**
     * ISO_800 is the default for every mode and is one of the entries in getSupportISOList.
     */
    @Override
    public final ISO getDefaultISO(CaptureMode captureMode)
    {
        return ISO.ISO_800;
    }

    /**
     * BULLETTIME defaults to 1/120; every other mode defaults to 1/30.
     */
    @Override
    public final Shutter getDefaultShutter(CaptureMode captureMode)
    {
        switch(captureMode)
        {
        case BULLETTIME:
            return Shutter.SHUTTER_1_120;
        default:
            return Shutter.SHUTTER_1_30;
        }
    }

    @Override
    public final GammaMode getDefaultGammaMode(CaptureMode captureMode)
    {
        return GammaMode.STAND;
    }

    @Override
    public final Exposure getDefaultExposure(CaptureMode captureMode)
    {
        return Exposure.AUTO;
    }

    /**
     * TIMELAPSE defaults to a 1-step interval; every other mode, including INTERVAL_SHOOTING,
     * defaults to INTERVAL_3, which is in its list.
     */
    @Override
    public final Interval getDefaultInterval(CaptureMode captureMode)
    {
        switch(captureMode)
        {
        case TIMELAPSE:
            return Interval.INTERVAL_1;
        default:
            return Interval.INTERVAL_3;
        }
    }

    /**
     * Also used as the fallback whenever the camera's resolution resolver returns null, so it must
     * return a non-null value for every mode. Each branch here does.
     */
    @Override
    public final RecordResolution getDefaultRecordResolution(CaptureMode captureMode)
    {
        switch(captureMode)
        {
        case BULLETTIME:
            return RecordResolution.CAPTURE_3008_1504_100FPS;
        case HDR_RECORD:
            return RecordResolution.CAPTURE_5760_2880_25FPS;
        case LIVE:
        case LIVE_ANIMATION:
            return RecordResolution.CAPTURE_1280P_30FPS_LIVE_2_1;
        default:
            return RecordResolution.CAPTURE_5760_2880_30FPS;
        }
    }

    /**
     * The ISO top limit defaults to automatic for every capture mode.
     */
    @Override
    public final ISOTopLimit getDefaultISOTopLimit(CaptureMode captureMode)
    {
        return ISOTopLimit.ISO_TOP_LIMIT_AUTO;
    }

    @Override
    public final AEB getDefaultAEB(CaptureMode captureMode)
    {
        return AEB.AEB_3;
    }

    /**
     * The default follows the same AEB lookup as getSupportEVIntervalList. For AEB_3 it also
     * checks the resolved exposure: AUTO (or a null result) gives EV_INTERVAL_40, and any other
     * exposure gives EV_INTERVAL_10.
     */
    @Override
    public final EVInterval getDefaultEVInterval(CaptureMode captureMode)
    {
        AEB aebCaptureNum = AEB.nativeValueOf(this.camera.getAEBCaptureNum(captureMode.nativeValue));
        if (null == aebCaptureNum)
        {
            aebCaptureNum = AEB.AEB_3;
        }
        if (aebCaptureNum.equals(AEB.AEB_3))
        {
            Exposure exposure = ExposureLookup.ExposureResolver.resolveExposure(captureMode, this.camera, captureMode.nativeValue);
            if (null == exposure)
            {
                exposure = Exposure.AUTO;
            }
            if (exposure == Exposure.AUTO)
            {
                return EVInterval.EV_INTERVAL_40;
            }
            else
            {
                return EVInterval.EV_INTERVAL_10;
            }
        }
        else if (aebCaptureNum.equals(AEB.AEB_5))
        {
            return EVInterval.EV_INTERVAL_20;
        }
        else
        {
            return EVInterval.EV_INTERVAL_10;
        }
    }

    @Override
    public final AccelerateFrequency getDefaultAccelerateFrequency(CaptureMode captureMode)
    {
        return AccelerateFrequency.SPEED_1;
    }

    @Override
    public final RawType getDefaultRawType(CaptureMode captureMode)
    {
        return RawType.OFF;
    }

    /**
     * SPORT is returned even on firmware where FASTER is also offered.
     */
    @Override
    public final ShutterMode getDefaultShutterMode(CaptureMode captureMode)
    {
        return ShutterMode.SPORT;
    }

    /**
     * Builds preview stream parameters from the camera's resolved record resolution, whose native
     * value is mapped to a StreamResolution. The live-preview check comes before the HDR check, so
     * live preview wins when both flags are true.
     */
    @Override
    public final PreviewParams getPreviewParams(CaptureMode captureMode, boolean isLivePreview, boolean hdrOn, boolean isPipMode)
    {
        supportNewCaptureControlFlow();
        RecordResolution resolution = new CaptureResolvers.RecordResolutionResolver(this.camera).resolve(captureMode);
        if (null == resolution)
        {
            resolution = getDefaultRecordResolution(captureMode);
        }
        // getFromCameraValue may return null when there is no matching stream. Each branch that
        // uses rtspResolution supplies its own fallback.
        StreamResolution rtspResolution = StreamResolution.getFromCameraValue(resolution.nativeValue);
        if (isLivePreview)
        {
            // Live preview falls back to 1920x960 30fps when the record resolution has no matching
            // stream, and passes 0 as the last argument.
            return new PreviewParams((null == rtspResolution) ? StreamResolution.STREAM_1920_960_30FPS : rtspResolution, StreamResolution.STREAM_480_240_30FPS, 0);
        }
        else if (hdrOn)
        {
            // With HDR on, the fallback is 5760x2880 30fps and the last argument is 1, the only
            // branch that passes 1.
            return new PreviewParams((null == rtspResolution) ? StreamResolution.STREAM_5760_2880_30FPS : rtspResolution, StreamResolution.STREAM_480_240_30FPS, 1);
        }
        else
        {
            // Normal preview ignores the resolved resolution and always uses the 2176x1088 main
            // stream; every branch pairs its main stream with a 480x240 secondary stream.
            return new PreviewParams(StreamResolution.STREAM_2176_1088_30FPS, StreamResolution.STREAM_480_240_30FPS, 0);
        }
    }

    /**
     * The live stream size is taken from the resolved record resolution, falling back to the
     * mode's default when the resolver returns null.
     */
    @Override
    public final LiveParams.LiveParamsSize getLiveParams(CaptureMode captureMode, int recordFps, int bitrateLevel)
    {
        supportNewCaptureControlFlow();
        RecordResolution resolution = new CaptureResolvers.RecordResolutionResolver(this.camera).resolve(captureMode);
        if (null == resolution)
        {
            resolution = getDefaultRecordResolution(captureMode);
        }
        // Width and height come from the resolution, but the frame rate comes from the caller's
        // recordFps rather than the resolution's own fps, so the two can differ.
        return new LiveParams.LiveParamsSize(resolution.width, resolution.height, recordFps, bitrateLevel);
    }
}
