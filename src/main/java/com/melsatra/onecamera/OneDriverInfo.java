/*
 * Collects the option key strings into three holder classes of constants: global keys,
 * function-mode keys and single-sensor keys. Options and MultiPhotoOptions write the same strings
 * as literals instead of referring to these constants, so a value changed here must also change
 * there or their lookups miss. A hyphen in a key joins a group to its field, as in
 * "battery_status-battery_level".
 */
package com.melsatra.onecamera;

/**
 * The option keys a camera knows, as constants; OptionsHelper lists them by reflection.
 */
public final class OneDriverInfo {

    /**
     * Private, so no instance can be made; only the nested constants are used.
     */
    private OneDriverInfo() {
    }

    /**
     * Keys of the global options.
     */
    public static final class Options {
        /**
         * The width, height and frame-rate keys share the prefix "video_resolution-";
         * Options.getVideoWidth, getVideoHeight and getVideoFPS read these exact strings.
         */
        public static final String VIDEO_RESOLUTION_WIDTH = "video_resolution-width";
        public static final String VIDEO_RESOLUTION_HEIGHT = "video_resolution-height";
        public static final String VIDEO_RESOLUTION_FPS = "video_resolution-fps";
        /**
         * The same string appears as PhotographyOptions.VIDEO_BITRATE, so a global bitrate and a
         * function-mode bitrate are told apart only by which OptionValues instance holds them.
         */
        public static final String VIDEO_BITRATE = "video_bitrate";
        /**
         * Photo width and height are separate keys; Options.getPhotoWidth and getPhotoHeight
         * return each one raw.
         */
        public static final String PHOTO_SIZE_WIDTH = "photo_size-width";
        public static final String PHOTO_SIZE_HEIGHT = "photo_size-height";
        public static final String IMAGE_FLICKER = "image_flicker";
        /**
         * origin_offset plus two versioned keys; the versioned values begin with "ofigin_", and
         * Options.getOriginOffsetv2 and getOriginOffsetv3 read exactly those strings.
         */
        public static final String ORIGIN_OFFSET = "origin_offset";
        public static final String OFIGIN_OFFSET_V2 = "ofigin_offset_v2";
        public static final String OFIGIN_OFFSET_V3 = "ofigin_offset_v3";
        /**
         * Four camera battery keys under "battery_status-"; the charging-box counterparts use the
         * prefix "chargingbox_battery_status-".
         */
        public static final String BATTERY_STATUS_POWER_TYPE = "battery_status-power_type";
        public static final String BATTERY_STATUS_BATTERY_LEVEL = "battery_status-battery_level";
        public static final String BATTERY_STATUS_BATTERY_SCALE = "battery_status-battery_scale";
        public static final String BATTERY_STATUS_BATTERY_TYPE = "battery_status-battery_type";
        /**
         * These two begin with "chargebox_", unlike the four that follow, which begin with
         * "chargingbox_"; keys are compared exactly, so the prefixes must not be changed in one
         * place only.
         */
        public static final String CHARGEBOX_CONNECTED_STATE = "chargebox_connected_state";
        public static final String CHARGEBOX_USB_CONNECTED_STATE = "chargebox_usb_connected_state";
        public static final String CHARGINGBOX_BATTERY_STATUS_BATTERY_TYPE = "chargingbox_battery_status-battery_type";
        public static final String CHARGINGBOX_BATTERY_STATUS_POWER_TYPE = "chargingbox_battery_status-power_type";
        public static final String CHARGINGBOX_BATTERY_STATUS_BATTERY_LEVEL = "chargingbox_battery_status-battery_level";
        public static final String CHARGINGBOX_BATTERY_STATUS_BATTERY_SCALE = "chargingbox_battery_status-battery_scale";
        /**
         * Local time and time-zone offset are separate keys, and Options returns both raw.
         */
        public static final String LOCAL_TIME = "local_time";
        public static final String TIME_ZONE_SECONDS_FROM_GMT = "time_zone_seconds_from_gmt";
        public static final String MUTE = "mute";
        public static final String SERIAL_NUMBER = "serial_number";
        public static final String ACTIVATE_TIME = "activate_time";
        public static final String QUICK_CAPTURE_ENABLE = "quick_capture_enable";
        /**
         * In the plain press keys "doubleclick" and "tripleclick" have no underscore, while the
         * shutdown presses use "shutdown_double_click" and so on; only the shutdown group has a
         * short press.
         */
        public static final String PRESSOPTIONS_CLICK = "pressoptions-click";
        public static final String PRESSOPTIONS_DOUBLECLICK = "pressoptions-doubleclick";
        public static final String PRESSOPTIONS_TRIPLECLICK = "pressoptions-tripleclick";
        public static final String PRESSOPTIONS_LONGPRESS = "pressoptions-longpress";
        public static final String PRESSOPTIONS_SHUTDOWN_CLICK = "pressoptions-shutdown_click";
        public static final String PRESSOPTIONS_SHUTDOWN_DOUBLE_CLICK = "pressoptions-shutdown_double_click";
        public static final String PRESSOPTIONS_SHUTDOWN_TRIPLE_CLICK = "pressoptions-shutdown_triple_click";
        public static final String PRESSOPTIONS_SHUTDOWN_LONG_PRESS = "pressoptions-shutdown_long_press";
        public static final String PRESSOPTIONS_SHUTDOWN_SHORT_PRESS = "pressoptions-shutdown_short_press";
        /**
         * Storage keys share the prefix "storage_state-"; Options returns free space and total
         * space raw as separate values.
         */
        public static final String STORAGE_STATE_CARD_STATE = "storage_state-card_state";
        public static final String STORAGE_STATE_CARD_LOCATION = "storage_state-card_location";
        public static final String STORAGE_STATE_FREE_SPACE = "storage_state-free_space";
        public static final String STORAGE_STATE_TOTAL_SPACE = "storage_state-total_space";
        /**
         * Options.getFWVersion reads this key as a raw object.
         */
        public static final String FIRMWAREREVISION = "firmwarerevision";
        /**
         * Options.getWifiInfo reads this key together with WIFI_PASSWORD, WIFI_CHANNEL,
         * WIFI_STATE, WIFI_MODE and WIFI_PASSWD_VERSION. It gives null for a missing SSID or
         * password and -1 for a missing or non-Number value.
         */
        public static final String WIFI_SSID = "wifi_ssid";
        /**
         * The OTA package and device versions come in camera and box forms; the box keys start
         * with "box_", not "chargebox_".
         */
        public static final String CAMERA_OTA_PKG_VERSION = "camera_ota_pkg_version";
        public static final String BOX_OTA_PKG_VERSION = "box_ota_pkg_version";
        public static final String CAMERA_DEVICE_VERSION = "camera_device_version";
        public static final String CAMERA_BLE_VERSION = "camera_ble_version";
        public static final String BOX_VERSION = "box_version";
        public static final String BOX_BT_VERSION = "box_bt_version";
        public static final String WIFI_PASSWORD = "wifi_password";
        public static final String WIFI_CHANNEL = "wifi_channel";
        public static final String WIFI_STATE = "wifi_state";
        public static final String WIFI_MODE = "wifi_mode";
        /**
         * Country and channel list are the two Wi-Fi keys that getWifiInfo does not gather;
         * Options returns them raw.
         */
        public static final String WIFI_CHANNEL_COUNTRY = "wifi_channel_country";
        public static final String WIFI_CHANNEL_LIST = "wifi_channel_list";
        public static final String AUTHORIZATION_ID = "authorization_id";
        public static final String SECOND_STREAM_RES = "second_stream_res";
        public static final String PHOTO_SUB_MODE = "photo_sub_mode";
        public static final String VIDEO_SUB_MODE = "video_sub_mode";
        public static final String CAMERA_TYPE = "camera_type";
        public static final String BT_REMOTE_VERSION = "bt_remote_version";
        public static final String BT_REMOTE_TYPE = "bt_remote_type";
        public static final String VIDEO_ENCODE_TYPE = "video_encode_type";
        public static final String MAIN_VIDEO_ENCODE_TYPE = "main_video_encode_type";
        /**
         * Two sensor serials carry a _vr360 suffix and one a _vr180 suffix, and sensor_serials is
         * a fourth, separate key; each has its own Options getter.
         */
        public static final String SENSOR0_SERIAL_VR360 = "sensor0_serial_vr360";
        public static final String SENSOR1_SERIAL_VR360 = "sensor1_serial_vr360";
        public static final String SENSOR_SERIAL_VR180 = "sensor_serial_vr180";
        public static final String SENSOR_SERIALS = "sensor_serials";
        /**
         * Read with OptionValues.getBoolean and a default of false, so Options.isSelfie is true
         * only when a Boolean true is stored.
         */
        public static final String IS_SELFIE = "is_selfie";
        public static final String CAMERA_POSTURE = "camera_posture";
        public static final String EXPECT_OUTPUT = "expect_output";
        public static final String FOCUS_SENSOR = "focus_sensor";
        public static final String GYRO_TIME_STAMP = "gyro_time_stamp";
        public static final String SENSOR_TYPE = "sensor_type";
        public static final String CAMERA_LANGUAGE = "camera_language";
        public static final String OFFSET_STATES = "offset_states";
        /**
         * getWifiInfo passes this as its last argument, and it is -1 when absent.
         */
        public static final String WIFI_PASSWD_VERSION = "wifi_passwd_version";
        public static final String UUID = "uuid";
        public static final String BT_WAKEUP_SW = "bt_wakeup_sw";
        /**
         * The _global suffix is all that separates these keys from the function-mode keys
         * "dark_eis_enable" and "metering_enable" in PhotographyOptions.
         */
        public static final String DARK_EIS_ENABLE_GLOBAL = "dark_eis_enable_global";
        public static final String METERING_ENABLE_GLOBAL = "metering_enable_global";
        /**
         * Eight keys under "button_follow_options-", which Options.getButtonFollowOptions reads
         * into one object in this order. Here "double_click" has an underscore, unlike the
         * pressoptions keys.
         */
        public static final String BUTTON_FOLLOW_OPTIONS_CLICK = "button_follow_options-click";
        public static final String BUTTON_FOLLOW_OPTIONS_DOUBLE_CLICK = "button_follow_options-double_click";
        public static final String BUTTON_FOLLOW_OPTIONS_TRIPLE_CLICK = "button_follow_options-triple_click";
        public static final String BUTTON_FOLLOW_OPTIONS_LONG_PRESS = "button_follow_options-long_press";
        public static final String BUTTON_FOLLOW_OPTIONS_SHUTDOWN_CLICK = "button_follow_options-shutdown_click";
        public static final String BUTTON_FOLLOW_OPTIONS_SHUTDOWN_DOUBLE_CLICK = "button_follow_options-shutdown_double_click";
        public static final String BUTTON_FOLLOW_OPTIONS_SHUTDOWN_TRIPLE_CLICK = "button_follow_options-shutdown_triple_click";
        public static final String BUTTON_FOLLOW_OPTIONS_SHUTDOWN_LONG_PRESS = "button_follow_options-shutdown_long_press";
        /**
         * These keys are separate from camera_posture and chargebox_connected_state, and each has
         * its own Options getter.
         */
        public static final String CAMERA_POSTURE_WHEN_CAPTURE_START = "camera_posture_when_capture_start";
        public static final String CHARGEBOX_CONNECTED_STATE_WHEN_CAPTURE_START = "chargebox_connected_state_when_capture_start";
        /**
         * Options.getWindowCropInfo reads these six crop keys with getInt and a default of 0, so a
         * missing source, destination or offset becomes 0.
         */
        public static final String WINDOW_CROP_SRC_WIDTH = "window_crop_src_width";
        public static final String WINDOW_CROP_SRC_HEIGHT = "window_crop_src_height";
        public static final String WINDOW_CROP_DST_WIDTH = "window_crop_dst_width";
        public static final String WINDOW_CROP_DST_HEIGHT = "window_crop_dst_height";
        public static final String WINDOW_CROP_OFFSET_X = "window_crop_offset_x";
        public static final String WINDOW_CROP_OFFSET_Y = "window_crop_offset_y";
        public static final String ASSISTIVE_GRID_ENABLE = "assistive_grid_enable";
        public static final String FREEFRAME_GRID_ENABLE = "freeframe_grid_enable";
        /**
         * The only camelCase value among the global keys; lookups are case sensitive, so
         * "enableinternalsplicing" would miss.
         */
        public static final String ENABLEINTERNALSPLICING = "enableInternalSplicing";
        public static final String OFFSET_DETECTED_TYPE = "offset_detected_type";
        public static final String HEAT_SHELL_TYPE = "heat_shell_type";
        public static final String QUICK_READER_MOVING_FLAG = "quick_reader_moving_flag";
        public static final String HAS_CRASH = "has_crash";
        public static final String TIME_WATERMARK_SWITCH = "time_watermark_switch";
        /**
         * Options.getDashCamInfo reads these four storage keys together as raw objects, null where
         * absent.
         */
        public static final String DASH_CAM_FILE_SPACE = "dash_cam_file_space";
        public static final String DASH_CAM_LOOP_SPACE = "dash_cam_loop_space";
        public static final String DISK_TOTAL_SPACE = "disk_total_space";
        public static final String DISK_FREE_SIZE = "disk_free_size";
        public static final String PTZ_PANO_SAVE_SWITCH = "ptz_pano_save_switch";
        /**
         * Read with getBoolean and a default of false, like IS_SELFIE.
         */
        public static final String CHECK_BIAS_CORRECTED = "check_bias_corrected";
        /**
         * media_offset with v2 and v3 forms; unlike the origin offsets, these versioned keys keep
         * the plain "media_" spelling.
         */
        public static final String MEDIA_OFFSET = "media_offset";
        public static final String MEDIA_OFFSET_V2 = "media_offset_v2";
        public static final String MEDIA_OFFSET_V3 = "media_offset_v3";
        /**
         * Live status, cloud-busy status and live error code are separate keys, each returned raw
         * by its own Options getter.
         */
        public static final String LIVE_BROADCAST_STATUS = "live_broadcast_status";
        public static final String CLOUD_IS_BUSY_STATUS = "cloud_is_busy_status";
        public static final String LIVE_BROADCAST_ERROR_CODE = "live_broadcast_error_code";
        public static final String P2P_TRANS_STATUS = "p2p_trans_status";
        public static final String MEDIA_TIME = "media_time";
        public static final String ROLLING_SHUTTER_TIME = "rolling_shutter_time";

        private Options() {
        }
    }

    /**
     * Keys of the options of a function mode.
     */
    public static final class PhotographyOptions {
        /**
         * No getter shown here reads these keys; OptionValues.get, put and the typed getters work
         * with them by string.
         */
        public static final String PHOTO_HDR_TYPE = "photo_hdr_type";
        public static final String BURST_CAPTURE_NUM = "burst_capture_num";
        public static final String BURST_CAPTURE_TIME = "burst_capture_time";
        public static final String AEB_CAPTURE_NUM = "aeb_capture_num";
        public static final String PANO_EXPOSURE_MODE = "pano_exposure_mode";
        public static final String CACHE_CAPTURE_NUM = "cache_capture_num";
        public static final String CACHE_CAPTURE_ENABLE = "cache_capture_enable";
        public static final String CHANNEL = "channel";
        public static final String RAW_CAPTURE_TYPE = "raw_capture_type";
        /**
         * flowstate_enable, flowstate_level and the later flowstate_horizon_enable and
         * flowstate_video_enable are distinct keys, and MultiVideoOptions has its own
         * "photography_flowstate".
         */
        public static final String FLOWSTATE_ENABLE = "flowstate_enable";
        public static final String FLOWSTATE_LEVEL = "flowstate_level";
        public static final String PURE_VIDEO_ENHANCE_TYPE = "pure_video_enhance_type";
        public static final String COLOR_RECOVERY_SWITCH = "color_recovery_switch";
        public static final String VIDEO_SELFIE_MODE = "video_selfie_mode";
        public static final String RECORD_RESOLUTION = "record_resolution";
        public static final String RECORD_DURATION = "record_duration";
        /**
         * Same string as Options.VIDEO_BITRATE.
         */
        public static final String VIDEO_BITRATE = "video_bitrate";
        public static final String P3_SWITCH = "p3_switch";
        public static final String MACROLENS_SWITCH = "macrolens_switch";
        public static final String FACE_OPTIMIZE_MODE = "face_optimize_mode";
        public static final String FLOWSTATE_HORIZON_ENABLE = "flowstate_horizon_enable";
        public static final String FLOWSTATE_VIDEO_ENABLE = "flowstate_video_enable";
        public static final String FLOW_STATE_LEVEL_BY_CV5 = "flow_state_level_by_cv5";
        public static final String I_LOG_SWITCH = "i_log_switch";
        public static final String VIDEO_ISO_TOP_LIMIT = "video_iso_top_limit";
        public static final String LOG_MODE_ENABLE = "log_mode_enable";
        /**
         * Differs from the global key only by the missing "_global" suffix; the same holds for
         * metering_enable.
         */
        public static final String DARK_EIS_ENABLE = "dark_eis_enable";
        public static final String PREVIEW_SPORT_LEVEL = "preview_sport_level";
        public static final String PREVIEW_SPORT_MODE_ENABLE = "preview_sport_mode_enable";
        public static final String PREVIEW_MCTF_ENABLE = "preview_mctf_enable";
        public static final String ACCELERATE_FREQUENCY = "accelerate_frequency";
        public static final String RENDER_DISTORTION_CORRECTION = "render_distortion_correction";
        public static final String RENDER_VLP_EULER = "render_vlp_euler";
        public static final String RENDER_VLP_ACTION = "render_vlp_action";
        public static final String RENDER_VLP_FOV = "render_vlp_fov";
        public static final String FOV_TYPE = "fov_type";
        public static final String RENDER_VLP_RES = "render_vlp_res";
        public static final String PTZ_FOV_FACTOR = "ptz_fov_factor";
        public static final String PHOTO_SELF_TIMER = "photo_self_timer";
        /**
         * Unlike every other key, its value is upper case, "LIVEPHOTO_MODE"; HashMap lookups are
         * case sensitive, so "livephoto_mode" would not find it.
         */
        public static final String LIVEPHOTO_MODE = "LIVEPHOTO_MODE";
        public static final String METERING_ENABLE = "metering_enable";
        public static final String STARLAPSE_EXPORT_TYPE = "starlapse_export_type";
        /**
         * Two exposure-program keys with hyphen groups, "video_exposure_options-" and
         * "still_exposure_options-".
         */
        public static final String VIDEO_EXPOSURE_OPTIONS_PROGRAM = "video_exposure_options-program";
        public static final String STILL_EXPOSURE_OPTIONS_PROGRAM = "still_exposure_options-program";
        public static final String EXPOSURE_BIAS = "exposure_bias";
        public static final String FLICKER = "flicker";
        public static final String WHITE_BALANCE = "white_balance";
        public static final String WHITE_BALANCE_VALUE = "white_balance_value";
        public static final String DOUBLE_ZOOM = "double_zoom";
        public static final String ZOOM_SCALE = "zoom_scale";
        public static final String FOCAL_LENGTH_VALUE = "focal_length_value";
        public static final String METER_MODE = "meter_mode";
        public static final String MANUAL_METER_WEIGHTS = "manual_meter_weights";
        /**
         * photo_size_id and photo_resolution are separate from the global "photo_size-width" and
         * "photo_size-height" keys.
         */
        public static final String PHOTO_SIZE_ID = "photo_size_id";
        public static final String LIMIT_TIME = "limit_time";
        public static final String REMAINING_TIME = "remaining_time";
        public static final String PHOTO_RESOLUTION = "photo_resolution";
        public static final String SHARPNESS = "sharpness";
        public static final String CONTRAST = "contrast";
        public static final String BRIGHTNESS = "brightness";
        public static final String HDR_SWITCH_STATUS = "hdr_switch_status";
        public static final String SATURATION = "saturation";
        public static final String MAX_REC_TIME = "max_rec_time";
        public static final String HUE = "hue";
        public static final String BEAUTY_SWITCH = "beauty_switch";
        public static final String BEAUTY_INFO = "beauty_info";
        public static final String P3_EXTEND_PARAM = "p3_extend_param";

        private PhotographyOptions() {
        }
    }

    /**
     * Keys of the single-sensor options of a function mode.
     */
    public static final class MultiVideoOptions {
        /**
         * These are the same four strings that MultiPhotoOptions reads and writes, even though
         * that class is named for photos and this one for video; the key strings, not the class
         * names, decide the match.
         */
        public static final String VISION_TYPE = "vision_type";
        public static final String DIMENSION_TYPE = "dimension_type";
        public static final String RESOLUTION = "resolution";
        /**
         * MultiPhotoOptions stores this key through enableFlowState and reads it through
         * getFlowState.
         */
        public static final String PHOTOGRAPHY_FLOWSTATE = "photography_flowstate";

        private MultiVideoOptions() {
        }
    }
}
