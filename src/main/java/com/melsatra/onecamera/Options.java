/*
 * Provides named getters for a camera's global option keys over the inherited map. Most return the
 * raw stored object. isSelfie and checkGyroBiasCorrected read booleans with a default of false.
 * getWifiInfo, getWindowCropInfo, getButtonFollowOptions and getDashCamInfo build a new object
 * from several keys on each call. The keys are string literals equal to OneDriverInfo.Options, so
 * a key change must be made in both places.
 */
package com.melsatra.onecamera;

import com.melsatra.onecamera.camerarequest.WifiInfo;
import com.melsatra.onecamera.camerarequest.WindowCropInfo;

/**
 * The global option values of a camera. Each getter returns the value of one option key, null
 * when the camera did not report it.
 */
public class Options extends OptionValues {

    /**
     * Like most getters here, it returns the raw stored object without conversion, so callers must
     * cast it or use the typed getters of OptionValues.
     */
    public Object getVideoWidth() {
        return get("video_resolution-width");
    }

    public Object getVideoHeight() {
        return get("video_resolution-height");
    }

    public Object getVideoFPS() {
        return get("video_resolution-fps");
    }

    public Object getVideoBitrate() {
        return get("video_bitrate");
    }

    public Object getPhotoWidth() {
        return get("photo_size-width");
    }

    public Object getPhotoHeight() {
        return get("photo_size-height");
    }

    public Object getImageFilcker() {
        return get("image_flicker");
    }

    public Object getOriginOffset() {
        return get("origin_offset");
    }

    /**
     * Reads "ofigin_offset_v2", the exact string of OneDriverInfo.Options.OFIGIN_OFFSET_V2;
     * lookups are exact, so the two must stay identical.
     */
    public Object getOriginOffsetv2() {
        return get("ofigin_offset_v2");
    }

    public Object getOriginOffsetv3() {
        return get("ofigin_offset_v3");
    }

    public Object getBatteryStatusPowerType() {
        return get("battery_status-power_type");
    }

    /**
     * Level and scale are separate keys returned raw; nothing here combines them.
     */
    public Object getBatteryStatusBatteryLevel() {
        return get("battery_status-battery_level");
    }

    public Object getBatteryStatusBatteryScale() {
        return get("battery_status-battery_scale");
    }

    public Object getBatteryStatusBatteryType() {
        return get("battery_status-battery_type");
    }

    /**
     * This key uses the prefix chargebox_, while the four charge-box battery getters below read
     * keys that start with chargingbox_.
     */
    public Object getChargeBoxConnectedState() {
        return get("chargebox_connected_state");
    }

    public Object getChargeBoxUsbConnectedState() {
        return get("chargebox_usb_connected_state");
    }

    public Object getChargeBoxBatteryStatusBatteryType() {
        return get("chargingbox_battery_status-battery_type");
    }

    public Object getChargeBoxBatteryStatusPowerType() {
        return get("chargingbox_battery_status-power_type");
    }

    public Object getChargeBoxBatteryStatusBatteryLevel() {
        return get("chargingbox_battery_status-battery_level");
    }

    public Object getChargeBoxBatteryStatusBatteryScale() {
        return get("chargingbox_battery_status-battery_scale");
    }

    public Object getLocalTime() {
        return get("local_time");
    }

    /**
     * Returns the raw stored value; nothing here turns it into a time zone.
     */
    public Object getTimezoneSecodeFromGMT() {
        return get("time_zone_seconds_from_gmt");
    }

    public Object getMute() {
        return get("mute");
    }

    public Object getSN() {
        return get("serial_number");
    }

    public Object getActiveTime() {
        return get("activate_time");
    }

    public Object getQuickCaptureEnable() {
        return get("quick_capture_enable");
    }

    /**
     * Although several of these names end in int, every press-option getter returns the raw object
     * without conversion.
     */
    public Object getClickint() {
        return get("pressoptions-click");
    }

    /**
     * The key is "pressoptions-doubleclick" with no underscore, unlike shutdown variants such as
     * "pressoptions-shutdown_double_click".
     */
    public Object getDoubelClickint() {
        return get("pressoptions-doubleclick");
    }

    public Object getTripleClickint() {
        return get("pressoptions-tripleclick");
    }

    public Object getLongPressint() {
        return get("pressoptions-longpress");
    }

    public Object getShutdownClickint() {
        return get("pressoptions-shutdown_click");
    }

    public Object getShutdownDoubleClick() {
        return get("pressoptions-shutdown_double_click");
    }

    public Object getShutdownTripClick() {
        return get("pressoptions-shutdown_triple_click");
    }

    public Object getShutdownLongPress() {
        return get("pressoptions-shutdown_long_press");
    }

    public Object getShutdownShortPressint() {
        return get("pressoptions-shutdown_short_press");
    }

    public Object getStorageCardState() {
        return get("storage_state-card_state");
    }

    public Object getStorageCardLocation() {
        return get("storage_state-card_location");
    }

    public Object getStorageFreeSpace() {
        return get("storage_state-free_space");
    }

    public Object getStorageTotalSpace() {
        return get("storage_state-total_space");
    }

    /**
     * Returns an Object, but FirmwareHelper.compareVersion takes Strings;
     * getString("firmwarerevision", null) gives the text form, or null when absent.
     */
    public Object getFWVersion() {
        return get("firmwarerevision");
    }

    public Object getCameraOtaPkgVersion() {
        return get("camera_ota_pkg_version");
    }

    /**
     * This and getChargeBoxVersion read keys starting with box_, not chargebox_.
     */
    public Object getChargeBoxOtaPkgVersion() {
        return get("box_ota_pkg_version");
    }

    public Object getCameraDeviceVersion() {
        return get("camera_device_version");
    }

    public Object getCameraBleVersion() {
        return get("camera_ble_version");
    }

    public Object getChargeBoxVersion() {
        return get("box_version");
    }

    public Object getChargeBoxBleVersion() {
        return get("box_bt_version");
    }

    /**
     * The Wi-Fi country and channel list are returned raw and are not part of getWifiInfo.
     */
    public Object getWifiChannelCounty() {
        return get("wifi_channel_country");
    }

    public Object getWifiChannelList() {
        return get("wifi_channel_list");
    }

    public Object getAuthorizationID() {
        return get("authorization_id");
    }

    public Object getSecodStreamRes() {
        return get("second_stream_res");
    }

    public Object getSubPhotoMode() {
        return get("photo_sub_mode");
    }

    public Object getSubVideoMode() {
        return get("video_sub_mode");
    }

    public Object getCameraType() {
        return get("camera_type");
    }

    /**
     * Remote version and remote type come from bt_ keys and are returned raw.
     */
    public Object getRemoteVersion() {
        return get("bt_remote_version");
    }

    public Object getRemoteType() {
        return get("bt_remote_type");
    }

    public Object getVideoEncodeType() {
        return get("video_encode_type");
    }

    public Object getMainVideoEncodeType() {
        return get("main_video_encode_type");
    }

    /**
     * Reads a _vr360 key; getWideLensSerial reads sensor_serial_vr180 and getSensorSerials a
     * separate key.
     */
    public Object getSensor0Serial() {
        return get("sensor0_serial_vr360");
    }

    public Object getSensor1Serial() {
        return get("sensor1_serial_vr360");
    }

    public Object getWideLensSerial() {
        return get("sensor_serial_vr180");
    }

    public Object getSensorSerials() {
        return get("sensor_serials");
    }

    /**
     * Only a stored Boolean true gives true; a missing key, a number 1 or the String "true" all
     * give false.
     */
    public boolean isSelfie() {
        return getBoolean("is_selfie", false);
    }

    public Object getCameraPosture() {
        return get("camera_posture");
    }

    public Object getExpectOutputType() {
        return get("expect_output");
    }

    public Object getFocusSensor() {
        return get("focus_sensor");
    }

    public Object getGyroTimestap() {
        return get("gyro_time_stamp");
    }

    public Object getSensorType() {
        return get("sensor_type");
    }

    public Object getCameraLanguage() {
        return get("camera_language");
    }

    public Object getOffsetState() {
        return get("offset_states");
    }

    public Object getUUID() {
        return get("uuid");
    }

    public Object getBtWakeUpSwState() {
        return get("bt_wakeup_sw");
    }

    public Object getDarkEisEnableGlobal() {
        return get("dark_eis_enable_global");
    }

    public Object getMeteringEnableGlobal() {
        return get("metering_enable_global");
    }

    public Object getCameraPostureWhenCaptureStart() {
        return get("camera_posture_when_capture_start");
    }

    public Object getChargeBoxConnectedStateWhenCaptureStart() {
        return get("chargebox_connected_state_when_capture_start");
    }

    public Object getAssistiveGridEnable() {
        return get("assistive_grid_enable");
    }

    public Object getFreeFrameGridEnable() {
        return get("freeframe_grid_enable");
    }

    /**
     * The key is camelCase, "enableInternalSplicing"; map lookups are case sensitive, so it must
     * be written exactly this way.
     */
    public Object getInternalSplicingEnable() {
        return get("enableInternalSplicing");
    }

    public Object getOffsetDetectedType() {
        return get("offset_detected_type");
    }

    public Object getHeatShellType() {
        return get("heat_shell_type");
    }

    public Object getQuickReaderMovingFlag() {
        return get("quick_reader_moving_flag");
    }

    public Object getHasCrash() {
        return get("has_crash");
    }

    public Object getTimeWatermarkSwitch() {
        return get("time_watermark_switch");
    }

    public Object getPanoSaveSwitch() {
        return get("ptz_pano_save_switch");
    }

    /**
     * Same rule as isSelfie: only a stored Boolean true gives true.
     */
    public boolean checkGyroBiasCorrected() {
        return getBoolean("check_bias_corrected", false);
    }

    public Object getMediaOffset() {
        return get("media_offset");
    }

    public Object getMediaOffsetv2() {
        return get("media_offset_v2");
    }

    public Object getMediaOffsetv3() {
        return get("media_offset_v3");
    }

    /**
     * Live status and its error code are separate keys; neither getter converts or checks them.
     */
    public Object getCameraLiveStatus() {
        return get("live_broadcast_status");
    }

    public Object getCloudIsBusyStatus() {
        return get("cloud_is_busy_status");
    }

    public Object getCameraLiveErrorCode() {
        return get("live_broadcast_error_code");
    }

    public Object getP2ptTransStatus() {
        return get("p2p_trans_status");
    }

    /**
     * media_time and rolling_shutter_time are returned raw, with no unit applied here.
     */
    public Object getMediaTime() {
        return get("media_time");
    }

    public Object getRollingShutterTime() {
        return get("rolling_shutter_time");
    }

    /**
     * Builds a new WifiInfo on every call from six keys. A missing SSID or password gives null,
     * and a missing or non-Number channel, state, mode or password version gives -1. The argument
     * order must match WifiInfo's constructor.
     */
    public WifiInfo getWifiInfo() {
        return new WifiInfo(getString("wifi_ssid", null), getString("wifi_password", null),
                getInt("wifi_channel", -1), getInt("wifi_state", -1),
                getInt("wifi_mode", -1), getInt("wifi_passwd_version", -1));
    }

    /**
     * The sensor crop window; every part is 0 when not reported.
     */
    public WindowCropInfo getWindowCropInfo() {
        // Each part goes through getInt, so a Long or Double is truncated to int and a String
        // gives 0.
        return new WindowCropInfo(getInt("window_crop_src_width", 0), getInt("window_crop_src_height", 0),
                getInt("window_crop_dst_width", 0), getInt("window_crop_dst_height", 0),
                getInt("window_crop_offset_x", 0), getInt("window_crop_offset_y", 0));
    }

    public ButtonFollowOptions getButtonFollowOptions() {
        // Passes the eight raw objects, null where absent, in the constructor's parameter order;
        // the result holds the values present now, and later puts to this map do not reach it.
        return new ButtonFollowOptions(get("button_follow_options-click"), get("button_follow_options-double_click"), get("button_follow_options-triple_click"), get("button_follow_options-long_press"), get("button_follow_options-shutdown_click"), get("button_follow_options-shutdown_double_click"), get("button_follow_options-shutdown_triple_click"), get("button_follow_options-shutdown_long_press"));
    }

    public DashCamInfo getDashCamInfo() {
        // Same pattern as getButtonFollowOptions: four raw values, null where absent, read at the
        // time of the call.
        return new DashCamInfo(get("dash_cam_file_space"), get("dash_cam_loop_space"), get("disk_total_space"), get("disk_free_size"));
    }

    /**
     * What the camera buttons do while it follows a subject.
     */
    public static class ButtonFollowOptions {
        /**
         * Each field holds the raw object from its key, possibly null; nothing converts it.
         */
        private final Object click;
        private final Object doubleClick;
        private final Object tripleClick;
        private final Object longPress;
        private final Object shutdownClick;
        private final Object shutdownDoubleClick;
        private final Object shutdownTripleClick;
        private final Object shutdownLongPress;

        /**
         * Every parameter is Object, so two arguments swapped by a caller would silently mix the
         * actions; getButtonFollowOptions passes them in this exact order.
         */
        public ButtonFollowOptions(Object click, Object doubleClick, Object tripleClick, Object longPress, Object shutdownClick, Object shutdownDoubleClick, Object shutdownTripleClick, Object shutdownLongPress) {
            this.click = click;
            this.doubleClick = doubleClick;
            this.tripleClick = tripleClick;
            this.longPress = longPress;
            this.shutdownClick = shutdownClick;
            this.shutdownDoubleClick = shutdownDoubleClick;
            this.shutdownTripleClick = shutdownTripleClick;
            this.shutdownLongPress = shutdownLongPress;
        }

        public Object getClick() {
            return click;
        }

        public Object getDoubleClick() {
            return doubleClick;
        }

        public Object getTripleClick() {
            return tripleClick;
        }

        public Object getLongPress() {
            return longPress;
        }

        public Object getShutdownClick() {
            return shutdownClick;
        }

        public Object getShutdownDoubleClick() {
            return shutdownDoubleClick;
        }

        public Object getShutdownTripleClick() {
            return shutdownTripleClick;
        }

        public Object getShutdownLongPress() {
            return shutdownLongPress;
        }
    }

    /**
     * Storage use of the dash-cam recording.
     */
    public static class DashCamInfo {
        /**
         * Raw values, possibly null, kept in whatever form the camera reported them.
         */
        private final Object dashCamFileSpace;
        private final Object dashCamLoopSpace;
        private final Object diskTotalSpace;
        private final Object diskFreeSize;

        /**
         * All four parameters are Object, so the compiler cannot catch arguments given in the
         * wrong order.
         */
        public DashCamInfo(Object dashCamFileSpace, Object dashCamLoopSpace, Object diskTotalSpace, Object diskFreeSize) {
            this.dashCamFileSpace = dashCamFileSpace;
            this.dashCamLoopSpace = dashCamLoopSpace;
            this.diskTotalSpace = diskTotalSpace;
            this.diskFreeSize = diskFreeSize;
        }

        public Object getDashCamFileSpace() {
            return dashCamFileSpace;
        }

        public Object getDashCamLoopSpace() {
            return dashCamLoopSpace;
        }

        public Object getDiskTotalSpace() {
            return diskTotalSpace;
        }

        public Object getDiskFreeSize() {
            return diskFreeSize;
        }
    }
}
