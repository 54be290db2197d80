/*
 * Supplies the option keys a camera reports, and copies option values key by key from a freshly
 * received options object into a longer-lived store. getAllOptions returns a fixed key list. The
 * other three list methods use reflection to collect the values of String constants declared in
 * nested classes of OneDriverInfo. Each merge method takes one key and switches on it to read the
 * matching getter of the new object. It then writes that value into the store, which is a HashMap
 * for general options and a PhotoOptions or MultiPhotoOptions for photo and per-sensor settings.
 * Keys with no case leave the store untouched, and the class keeps no state of its own.
 */
package com.melsatra.insta360.basecamera.camera.utils;

import com.melsatra.onecamera.MultiPhotoOptions;
import com.melsatra.onecamera.OneDriverInfo;
import com.melsatra.onecamera.Options;
import com.melsatra.onecamera.PhotoOptions;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Holds only static methods and declares no fields, so one call never affects another except
 * through the objects passed in.
 */
public class OptionsHelper {

    /**
     * Returns the keys of the general camera options in a fixed order. Every string here has a
     * matching case in mergeOptions, so passing any of them as the key there stores exactly one
     * value under that same key. mergeOptions also handles live_broadcast_status,
     * cloud_is_busy_status and live_broadcast_error_code, which this list leaves out.
     */
    public static List<String> getAllOptions() {
        // Arrays.asList gives a fixed-size list over a new array on each call: set works, but add
        // or remove throws UnsupportedOperationException. Hyphenated names such as
        // battery_status-battery_level are single flat keys, each read by its own getter in
        // mergeOptions rather than through a nested map.
        return Arrays.asList(
                // 录像
                "video_resolution-width",
                "video_resolution-height",
                "video_resolution-fps",
                "video_bitrate",

                "photo_size-width",
                "photo_size-height",

                "image_flicker",
                "origin_offset",
                "ofigin_offset_v2",
                "ofigin_offset_v3",

                //电池状态
                "battery_status-power_type",
                "battery_status-battery_level",
                "battery_status-battery_scale",
                "battery_status-battery_type",

                //BOX状态
                "chargebox_connected_state",
                "chargebox_usb_connected_state",

                //BOX电池状态
                "chargingbox_battery_status-battery_type",
                "chargingbox_battery_status-power_type",
                "chargingbox_battery_status-battery_level",
                "chargingbox_battery_status-battery_scale",

                //时区时间
                "local_time",
                "time_zone_seconds_from_gmt",

                //声音
                "mute",

                //序列号
                "serial_number",

                "activate_time",

                //快速录像
                "quick_capture_enable",

                //按键
                "pressoptions-click",
                "pressoptions-doubleclick",
                "pressoptions-tripleclick",
                "pressoptions-longpress",

                //关机按键
                "pressoptions-shutdown_click",
                "pressoptions-shutdown_double_click",
                "pressoptions-shutdown_triple_click",
                "pressoptions-shutdown_long_press",
                "pressoptions-shutdown_short_press",

                //SD卡
                "storage_state-card_state",
                "storage_state-card_location",
                "storage_state-free_space",
                "storage_state-total_space",

                //对外接口固件版本
                "firmwarerevision",

                // wifi ssid
                "wifi_ssid",

                "camera_ota_pkg_version",
                "box_ota_pkg_version",
                "camera_device_version",


                "camera_ble_version",
                "box_version",
                "box_bt_version",
                //密码
                "wifi_password",
                "wifi_channel",
                "wifi_state",
                "wifi_mode",


                "wifi_channel_country",
                "wifi_channel_list",
                "authorization_id",
                // 双码流下的第二路码流分辨率
                "second_stream_res",
                // 拍照sub模式
                "photo_sub_mode",

                // 录像sub模式
                "video_sub_mode",
                "camera_type",
                "bt_remote_version",
                "bt_remote_type",
                "video_encode_type",
                "main_video_encode_type",

                // VR360 sensor0 serial
                "sensor0_serial_vr360",

                // VR360 sensor1 serial
                "sensor1_serial_vr360",

                // 360平视宽口sensor serial
                "sensor_serial_vr180",

                // 通用型 sensor serials
                "sensor_serials",

                "is_selfie",

                "camera_posture",

                // expect output
                "expect_output",

                "focus_sensor",

                "gyro_time_stamp",

                "sensor_type",

                "camera_language",

                "offset_states",

                // wifi password version
                "wifi_passwd_version",

                "uuid",

                "bt_wakeup_sw",

                // DarkEIS全局开关
                "dark_eis_enable_global",
                // Metering全局开关
                "metering_enable_global",

                // 按钮录像、拍照配置
                "button_follow_options-click",
                "button_follow_options-double_click",
                "button_follow_options-triple_click",
                "button_follow_options-long_press",
                "button_follow_options-shutdown_click",
                "button_follow_options-shutdown_double_click",
                "button_follow_options-shutdown_triple_click",
                "button_follow_options-shutdown_long_press",

                // 拍摄开始时相机姿态
                "camera_posture_when_capture_start",

                // 拍摄开始时Box连接状态
                "chargebox_connected_state_when_capture_start",

                // 窗户裁切信息
                "window_crop_src_width",
                "window_crop_src_height",
                "window_crop_dst_width",
                "window_crop_dst_height",
                "window_crop_offset_x",
                "window_crop_offset_y",

                // 网格线开关
                "assistive_grid_enable",

                "freeframe_grid_enable",

                // 分段推流
                "enableInternalSplicing",

                "offset_detected_type",

                "heat_shell_type",

                "quick_reader_moving_flag",
                "has_crash",
                // 时间水印
                "time_watermark_switch",
                "dash_cam_file_space",
                "dash_cam_loop_space",
                "disk_total_space",
                "disk_free_size",
                // 全景口保存原图
                "ptz_pano_save_switch",
                // 陀螺仪
                "check_bias_corrected",

                "media_offset",

                "media_offset_v2",
                "media_offset_v3",

                // 用于描述当前BLE和wifi通信传输数据的状态
                "p2p_trans_status",

                // 某路视频拍摄的时长
                "media_time",

                // Duration between the first line exposure and the last line exposure during the frame collection
                "rolling_shutter_time"
        );
    }

    /**
     * Builds the general key list at run time from the String constants declared in
     * OneDriverInfo.Options, so keys added there appear here without edits. The order follows
     * getDeclaredFields, which Java does not guarantee, so callers must not depend on position.
     */
    public static List<String> getAllOptionsFromNative() {
        ArrayList<String> options = new ArrayList<>();
        // getDeclaredFields covers fields of every access level declared on this class itself, and
        // none inherited from a superclass.
        for (Field field : OneDriverInfo.Options.class.getDeclaredFields()) {
            // Only fields whose declared type is exactly String qualify; int constants, arrays and
            // all other types are skipped.
            if (field.getType().equals(String.class)) {
                try {
                    // get with a null target reads a static field, so this relies on each String
                    // field being static. For an instance field Java throws NullPointerException,
                    // which the catch below does not handle. A static field that holds null is
                    // added as a null entry.
                    options.add((String) field.get(null));
                } catch (IllegalAccessException e) {
                    // A field that cannot be read, such as a private one not made accessible, is
                    // left out after its stack trace is printed. The list can therefore be shorter
                    // than the number of String fields without any error reaching the caller.
                    e.printStackTrace();
                }
            }
        }
        // Never null, possibly empty. Entries can be null when a constant is null, and a null key
        // passed to mergeOptions throws NullPointerException from its switch.
        return options;
    }

    /**
     * Collects photography option keys from the String constants of
     * OneDriverInfo.PhotographyOptions with the same reflective scan as getAllOptionsFromNative.
     * Unlike that method, it filters the values before adding them.
     */
    public static List<String> getAllPhotoOptions() {
        ArrayList<String> options = new ArrayList<>();
        for (Field field : OneDriverInfo.PhotographyOptions.class.getDeclaredFields()) {
            if (field.getType().equals(String.class)) {
                try {
                    // The value is read first so that it can be tested before it is added.
                    String name = (String) field.get(null);
                    // Null values and the two beauty keys are dropped. So although
                    // mergePhotoOptions has cases for beauty_switch and beauty_info, a loop over
                    // this list never reaches them. Example: fields holding "flicker", null and
                    // "beauty_info" yield a list containing only "flicker".
                    if (name != null && !name.equals("beauty_info") && !name.equals("beauty_switch")) {
                        options.add((String) field.get(null));
                    }
                } catch (IllegalAccessException e) {
                    // As in the method above, an unreadable field is skipped after its stack trace
                    // is printed, and the loop goes on.
                    e.printStackTrace();
                }
            }
        }
        // Returns the surviving keys in getDeclaredFields order; the list has no null entries and
        // may be empty.
        return options;
    }

    /**
     * Collects keys from the String constants of OneDriverInfo.MultiVideoOptions. Unlike
     * getAllPhotoOptions, it keeps null values and filters no names. mergeSingleSensorOptions
     * handles only four keys, so any other key from this list is ignored there.
     */
    public static List<String> getAllSingleSensorOptions() {
        ArrayList<String> options = new ArrayList<>();
        // Same reflective scan as above, but over MultiVideoOptions.
        for (Field field : OneDriverInfo.MultiVideoOptions.class.getDeclaredFields()) {
            if (field.getType().equals(String.class)) {
                try {
                    options.add((String) field.get(null));
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }
        // Entries can be null when a constant is null, and a null key passed to
        // mergeSingleSensorOptions throws NullPointerException from its switch.
        return options;
    }

    /**
     * Copies one general option, chosen by key, from options into globalOptions under that same
     * key, replacing any value already there. Example: the key video_resolution-fps stores
     * options.getVideoFPS() under video_resolution-fps, with a primitive result boxed into its
     * wrapper type. An unknown key changes nothing. A new option therefore needs a case here, and
     * also a string in getAllOptions if it is to be picked up from that list. The key, options and
     * globalOptions must all be non-null.
     */
    public static void mergeOptions(HashMap<String, Object> globalOptions, Options options, String key) {
        // Java matches String cases with equals, so matching is exact and case-sensitive:
        // Video_bitrate would fall through with no effect.
        switch (key) {
            case "video_resolution-width":
                // Each case stores one entry whose runtime type is the getter's return type, boxed
                // if primitive. Readers of globalOptions must therefore cast each key to its own
                // type.
                globalOptions.put(key, options.getVideoWidth());
                break;
            case "video_resolution-height":
                globalOptions.put(key, options.getVideoHeight());
                break;
            case "video_resolution-fps":
                globalOptions.put(key, options.getVideoFPS());
                break;
            case "video_bitrate":
                globalOptions.put(key, options.getVideoBitrate());
                break;

            case "photo_size-width":
                globalOptions.put(key, options.getPhotoWidth());
                break;
            case "photo_size-height":
                globalOptions.put(key, options.getPhotoHeight());
                break;

            case "image_flicker":
                globalOptions.put(key, options.getImageFilcker());
                break;

            case "origin_offset":
                globalOptions.put(key, options.getOriginOffset());
                break;

            // The key reads ofigin_offset_v2 both here and in getAllOptions. The two strings must
            // stay identical or this case stops matching, and the stored entry keeps that exact
            // spelling.
            case "ofigin_offset_v2":
                globalOptions.put(key, options.getOriginOffsetv2());
                break;

            case "ofigin_offset_v3":
                globalOptions.put(key, options.getOriginOffsetv3());
                break;

            case "battery_status-power_type":
                globalOptions.put(key, options.getBatteryStatusPowerType());
                break;

            case "battery_status-battery_level":
                globalOptions.put(key, options.getBatteryStatusBatteryLevel());
                break;
            case "battery_status-battery_scale":
                globalOptions.put(key, options.getBatteryStatusBatteryScale());
                break;
            case "battery_status-battery_type":
                globalOptions.put(key, options.getBatteryStatusBatteryType());
                break;

            case "chargebox_connected_state":
                globalOptions.put(key, options.getChargeBoxConnectedState());
                break;

            case "chargebox_usb_connected_state":
                globalOptions.put(key, options.getChargeBoxUsbConnectedState());
                break;
            case "chargingbox_battery_status-battery_type":
                globalOptions.put(key, options.getChargeBoxBatteryStatusBatteryType());
                break;
            case "chargingbox_battery_status-power_type":
                globalOptions.put(key, options.getChargeBoxBatteryStatusPowerType());
                break;
            case "chargingbox_battery_status-battery_level":
                globalOptions.put(key, options.getChargeBoxBatteryStatusBatteryLevel());
                break;
            case "chargingbox_battery_status-battery_scale":
                globalOptions.put(key, options.getChargeBoxBatteryStatusBatteryScale());
                break;

            case "local_time":
                globalOptions.put(key, options.getLocalTime());
                break;
            case "time_zone_seconds_from_gmt":
                globalOptions.put(key, options.getTimezoneSecodeFromGMT());
                break;

            case "mute":
                globalOptions.put(key, options.getMute());
                break;

            case "serial_number":
                globalOptions.put(key, options.getSN());
                break;

            case "activate_time":
                globalOptions.put(key, options.getActiveTime());
                break;

            case "quick_capture_enable":
                globalOptions.put(key, options.getQuickCaptureEnable());
                break;

            case "pressoptions-click":
                // The pressoptions-* keys read getters on options itself. Some of those getter
                // names end in int and some do not, but each case still stores whatever its getter
                // returns.
                globalOptions.put(key, options.getClickint());
                break;

            case "pressoptions-doubleclick":
                globalOptions.put(key, options.getDoubelClickint());
                break;

            case "pressoptions-tripleclick":
                globalOptions.put(key, options.getTripleClickint());
                break;

            case "pressoptions-longpress":
                globalOptions.put(key, options.getLongPressint());
                break;

            case "pressoptions-shutdown_click":
                globalOptions.put(key, options.getShutdownClickint());
                break;

            case "pressoptions-shutdown_double_click":
                globalOptions.put(key, options.getShutdownDoubleClick());
                break;

            case "pressoptions-shutdown_triple_click":
                globalOptions.put(key, options.getShutdownTripClick());
                break;

            case "pressoptions-shutdown_long_press":
                globalOptions.put(key, options.getShutdownLongPress());
                break;

            case "pressoptions-shutdown_short_press":
                globalOptions.put(key, options.getShutdownShortPressint());
                break;

            case "storage_state-card_state":
                globalOptions.put(key, options.getStorageCardState());
                break;

            case "storage_state-card_location":
                globalOptions.put(key, options.getStorageCardLocation());
                break;

            case "storage_state-free_space":
                globalOptions.put(key, options.getStorageFreeSpace());
                break;

            case "storage_state-total_space":
                globalOptions.put(key, options.getStorageTotalSpace());
                break;

            case "firmwarerevision":
                globalOptions.put(key, options.getFWVersion());
                break;

            case "wifi_ssid":
                // The ssid, password, channel, state, mode and wifi_passwd_version keys all read
                // through the object that getWifiInfo returns.
                globalOptions.put(key, options.getWifiInfo().getSsid());
                break;

            case "camera_ota_pkg_version":
                globalOptions.put(key, options.getCameraOtaPkgVersion());
                break;
            case "box_ota_pkg_version":
                globalOptions.put(key, options.getChargeBoxOtaPkgVersion());
                break;

            case "camera_device_version":
                globalOptions.put(key, options.getCameraDeviceVersion());
                break;
            case "camera_ble_version":
                globalOptions.put(key, options.getCameraBleVersion());
                break;
            case "box_version":
                globalOptions.put(key, options.getChargeBoxVersion());
                break;
            case "box_bt_version":
                globalOptions.put(key, options.getChargeBoxBleVersion());
                break;


            case "wifi_password":
                globalOptions.put(key, options.getWifiInfo().getPwd());
                break;

            case "wifi_channel":
                globalOptions.put(key, options.getWifiInfo().getChannel());
                break;
            case "wifi_state":
                globalOptions.put(key, options.getWifiInfo().getState());
                break;
            case "wifi_mode":
                globalOptions.put(key, options.getWifiInfo().getMode());
                break;

            case "wifi_channel_country":
                // wifi_channel_country and wifi_channel_list read getters on options itself, not
                // on the wifi info object used by the neighbouring wifi keys.
                globalOptions.put(key, options.getWifiChannelCounty());
                break;
            case "wifi_channel_list":
                globalOptions.put(key, options.getWifiChannelList());
                break;
            case "authorization_id":
                globalOptions.put(key, options.getAuthorizationID());
                break;
            // 双码流下的第二路码流分辨率
            case "second_stream_res":
                globalOptions.put(key, options.getSecodStreamRes());
                break;
            // 拍照sub模式
            case "photo_sub_mode":
                globalOptions.put(key, options.getSubPhotoMode());
                break;

            // 录像sub模式
            case "video_sub_mode":
                globalOptions.put(key, options.getSubVideoMode());
                break;

            case "camera_type":
                globalOptions.put(key, options.getCameraType());
                break;
            case "bt_remote_version":
                globalOptions.put(key, options.getRemoteVersion());
                break;
            case "bt_remote_type":
                globalOptions.put(key, options.getRemoteType());
                break;

            case "video_encode_type":
                globalOptions.put(key, options.getVideoEncodeType());
                break;
            case "main_video_encode_type":
                globalOptions.put(key, options.getMainVideoEncodeType());
                break;

            // VR360 sensor0 serial
            case "sensor0_serial_vr360":
                globalOptions.put(key, options.getSensor0Serial());
                break;

            // VR360 sensor1 serial
            case "sensor1_serial_vr360":
                globalOptions.put(key, options.getSensor1Serial());
                break;

            // 360平视宽口sensor serial
            case "sensor_serial_vr180":
                globalOptions.put(key, options.getWideLensSerial());
                break;

            // 通用型 sensor serials
            case "sensor_serials":
                globalOptions.put(key, options.getSensorSerials());
                break;

            case "is_selfie":
                globalOptions.put(key, options.isSelfie());
                break;

            case "camera_posture":
                globalOptions.put(key, options.getCameraPosture());
                break;
            // expect output
            case "expect_output":
                globalOptions.put(key, options.getExpectOutputType());
                break;

            case "focus_sensor":
                globalOptions.put(key, options.getFocusSensor());
                break;

            case "gyro_time_stamp":
                globalOptions.put(key, options.getGyroTimestap());
                break;

            case "sensor_type":
                globalOptions.put(key, options.getSensorType());
                break;

            case "camera_language":
                globalOptions.put(key, options.getCameraLanguage());
                break;
            case "offset_states":
                globalOptions.put(key, options.getOffsetState());
                break;
            // wifi password version
            case "wifi_passwd_version":
                // Unlike the two channel keys above, the password version is read through
                // getWifiInfo like the other wifi connection fields.
                globalOptions.put(key, options.getWifiInfo().getPwdVersion());
                break;

            case "uuid":
                globalOptions.put(key, options.getUUID());
                break;

            case "bt_wakeup_sw":
                globalOptions.put(key, options.getBtWakeUpSwState());
                break;

            case "dark_eis_enable_global":
                globalOptions.put(key, options.getDarkEisEnableGlobal());
                break;
            case "metering_enable_global":
                globalOptions.put(key, options.getMeteringEnableGlobal());
                break;

            // 按钮录像、拍照配置
            case "button_follow_options-click":
                // All eight button_follow_options-* keys read from the object returned by
                // getButtonFollowOptions, one field per key. The pressoptions-* keys above read
                // flat getters on options, so the two groups are separate entries.
                globalOptions.put(key, options.getButtonFollowOptions().getClick());
                break;
            case "button_follow_options-double_click":
                globalOptions.put(key, options.getButtonFollowOptions().getDoubleClick());
                break;
            case "button_follow_options-triple_click":
                globalOptions.put(key, options.getButtonFollowOptions().getTripleClick());
                break;
            case "button_follow_options-long_press":
                globalOptions.put(key, options.getButtonFollowOptions().getLongPress());
                break;
            case "button_follow_options-shutdown_click":
                globalOptions.put(key, options.getButtonFollowOptions().getShutdownClick());
                break;
            case "button_follow_options-shutdown_double_click":
                globalOptions.put(key, options.getButtonFollowOptions().getShutdownDoubleClick());
                break;
            case "button_follow_options-shutdown_triple_click":
                globalOptions.put(key, options.getButtonFollowOptions().getShutdownTripleClick());
                break;
            case "button_follow_options-shutdown_long_press":
                globalOptions.put(key, options.getButtonFollowOptions().getShutdownLongPress());
                break;

            case "camera_posture_when_capture_start":
                // The capture-start posture and box state are keys separate from camera_posture
                // and chargebox_connected_state, so the current value and the start value sit side
                // by side in the map.
                globalOptions.put(key, options.getCameraPostureWhenCaptureStart());
                break;

            case "chargebox_connected_state_when_capture_start":
                globalOptions.put(key, options.getChargeBoxConnectedStateWhenCaptureStart());
                break;

            // 窗户裁切信息
            case "window_crop_src_width":
                // The six window crop keys read source size, destination size and offset from one
                // crop info object. Each key stores only its own number, so a reader needing the
                // whole rectangle must merge all six keys.
                globalOptions.put(key, options.getWindowCropInfo().getSrcWidth());
                break;
            case "window_crop_src_height":
                globalOptions.put(key, options.getWindowCropInfo().getSrcHeight());
                break;
            case "window_crop_dst_width":
                globalOptions.put(key, options.getWindowCropInfo().getDstWidth());
                break;
            case "window_crop_dst_height":
                globalOptions.put(key, options.getWindowCropInfo().getDstHeight());
                break;
            case "window_crop_offset_x":
                globalOptions.put(key, options.getWindowCropInfo().getOffsetX());
                break;
            case "window_crop_offset_y":
                globalOptions.put(key, options.getWindowCropInfo().getOffsetY());
                break;

            // 网格线开关
            case "assistive_grid_enable":
                globalOptions.put(key, options.getAssistiveGridEnable());
                break;

            case "freeframe_grid_enable":
                globalOptions.put(key, options.getFreeFrameGridEnable());
                break;

            // 分段推流
            case "enableInternalSplicing":
                // This key is written in camel case, unlike its neighbours, and it must match the
                // string in getAllOptions exactly.
                globalOptions.put(key, options.getInternalSplicingEnable());
                break;

            case "offset_detected_type":
                globalOptions.put(key, options.getOffsetDetectedType());
                break;
            case "heat_shell_type":
                globalOptions.put(key, options.getHeatShellType());
                break;

            case "quick_reader_moving_flag":
                globalOptions.put(key, options.getQuickReaderMovingFlag());
                break;
            // crash 状态
            case "has_crash":
                globalOptions.put(key, options.getHasCrash());
                break;
            // 时间水印
            case "time_watermark_switch":
                globalOptions.put(key, options.getTimeWatermarkSwitch());
                break;
            case "dash_cam_file_space":
                // The dash cam and disk keys read from the object returned by getDashCamInfo. The
                // storage_state free and total space keys read getters on options directly, so the
                // two pairs are independent entries.
                globalOptions.put(key, options.getDashCamInfo().getDashCamFileSpace());
                break;
            case "dash_cam_loop_space":
                globalOptions.put(key, options.getDashCamInfo().getDashCamLoopSpace());
                break;
            case "disk_total_space":
                globalOptions.put(key, options.getDashCamInfo().getDiskTotalSpace());
                break;
            case "disk_free_size":
                globalOptions.put(key, options.getDashCamInfo().getDiskFreeSize());
                break;
            case "ptz_pano_save_switch":
                globalOptions.put(key, options.getPanoSaveSwitch());
                break;
            // 陀螺仪
            case "check_bias_corrected":
                globalOptions.put(key, options.checkGyroBiasCorrected());
                break;
            // 对齐
            case "media_offset":
                // media_offset and its v2 and v3 forms are three independent entries, as are the
                // three origin offset keys earlier. Merging one does not touch the others.
                globalOptions.put(key, options.getMediaOffset());
                break;

            case "media_offset_v2":
                globalOptions.put(key, options.getMediaOffsetv2());
                break;

            case "media_offset_v3":
                globalOptions.put(key, options.getMediaOffsetv3());
                break;

            case "live_broadcast_status":
                // These three live broadcast keys have cases here but are not in getAllOptions.
                // They take effect only when a caller passes them from some other source of keys.
                globalOptions.put(key, options.getCameraLiveStatus());
                break;
            case "cloud_is_busy_status":
                globalOptions.put(key, options.getCloudIsBusyStatus());
                break;
            case "live_broadcast_error_code":
                globalOptions.put(key, options.getCameraLiveErrorCode());
                break;
            // 用于描述当前BLE和wifi通信传输数据的状态
            case "p2p_trans_status":
                globalOptions.put(key, options.getP2ptTransStatus());
                break;
            case "media_time":
                globalOptions.put(key, options.getMediaTime());
                break;
            case "rolling_shutter_time":
                // There is no default branch, so a key matching none of the cases above ends the
                // switch and leaves globalOptions as it was.
                globalOptions.put(key, options.getRollingShutterTime());
                break;
        }
    }

    /**
     * Copies one photo or video setting, chosen by key, from photoOptions into globalPhotoOptions
     * through the matching setter. The target builds up settings across calls while its other
     * fields keep their values. Several keys differ from the accessor names: record_resolution
     * uses the video resolution accessors, log_mode_enable the gamma mode ones, double_zoom the
     * undamage zoom ones, limit_time the res rec limit ones and ptz_fov_factor the render vlp zoom
     * ones. Unknown keys change nothing, and the key and both objects must be non-null.
     */
    public static void mergePhotoOptions(PhotoOptions globalPhotoOptions, PhotoOptions photoOptions, String key) {
        switch (key) {
            case "photo_hdr_type":
                // Each case passes the value of the paired getter straight to one setter, so the
                // merge is a field copy with no conversion or range check in this method.
                globalPhotoOptions.setPhotoHdrType(photoOptions.getPhotoHdrType());
                break;
            case "burst_capture_num":
                globalPhotoOptions.setBurstCaptureNum(photoOptions.getBurstCaptureNum());
                break;
            case "burst_capture_time":
                globalPhotoOptions.setBurstCaptureTime(photoOptions.getBurstCaptureTime());
                break;
            case "aeb_capture_num":
                globalPhotoOptions.setAEBCaptureNum(photoOptions.getAEBCaptureNum());
                break;
            case "pano_exposure_mode":
                globalPhotoOptions.setPanoExposureMode(photoOptions.getPanoExposureMode());
                break;
            case "cache_capture_num":
                globalPhotoOptions.setCacheCaptureNum(photoOptions.getCacheCaptureNum());
                break;
            case "cache_capture_enable":
                globalPhotoOptions.setCacheCaptureEnable(photoOptions.getCacheCaptureEnable());
                break;
            case "channel":
                globalPhotoOptions.setChannel(photoOptions.getChannel());
                break;
            case "raw_capture_type":
                globalPhotoOptions.setRawCaptureType(photoOptions.getRawCaptureType());
                break;
            case "flowstate_enable":
                globalPhotoOptions.setFlowStateEnable(photoOptions.getFlowStateEnable());
                break;
            case "flowstate_level":
                globalPhotoOptions.setFlowStateLevel(photoOptions.getFlowStateLevel());
                break;
            case "pure_video_enhance_type":
                globalPhotoOptions.setPureVideoEnhanceType(photoOptions.getPureVideoEnhanceType());
                break;
            case "color_recovery_switch":
                globalPhotoOptions.setColorRecoverySwitch(photoOptions.getColorRecoverySwitch());
                break;
            case "video_selfie_mode":
                globalPhotoOptions.setVideoSelfieMode(photoOptions.getVideoSelfieMode());
                break;
            case "record_resolution":
                globalPhotoOptions.setVideoResolution(photoOptions.getVideoResolution());
                break;
            case "record_duration":
                globalPhotoOptions.setRecordDuration(photoOptions.getRecordDuration());
                break;
            case "video_bitrate":
                // video_bitrate is also a key in mergeOptions. There it goes into the HashMap and
                // here into the PhotoOptions, so the two stores hold separate copies.
                globalPhotoOptions.setVideoBitrate(photoOptions.getVideoBitrate());
                break;
            case "p3_switch":
                globalPhotoOptions.setP3Switch(photoOptions.getP3Switch());
                break;
            case "macrolens_switch":
                globalPhotoOptions.setMacroLensSwitch(photoOptions.getMacroLensSwitch());
                break;
            case "face_optimize_mode":
                globalPhotoOptions.setFaceOptimizeMode(photoOptions.getFaceOptimizeMode());
                break;
            case "flowstate_horizon_enable":
                globalPhotoOptions.setFlowstateHorizonEnable(photoOptions.getFlowstateHorizonEnable());
                break;
            case "flowstate_video_enable":
                globalPhotoOptions.setFlowStateVideoEnable(photoOptions.getFlowStateVideoEnable());
                break;
            case "flow_state_level_by_cv5":
                globalPhotoOptions.setFlowStateLevelByCv5(photoOptions.getFlowStateLevelByCv5());
                break;
            case "i_log_switch":
                globalPhotoOptions.setILogSwitchStatus(photoOptions.getILogSwitchStatus());
                break;
            case "video_iso_top_limit":
                globalPhotoOptions.setVideoISOTopLimit(photoOptions.getVideoISOTopLimit());
                break;
            case "log_mode_enable":
                globalPhotoOptions.setGammaMode(photoOptions.getGammaMode());
                break;
            case "dark_eis_enable":
                globalPhotoOptions.setDarkEisEnable(photoOptions.getDarkEisEnable());
                break;
            case "preview_sport_level":
                globalPhotoOptions.setPreviewSportLevel(photoOptions.getPreviewSportLevel());
                break;
            case "preview_sport_mode_enable":
                globalPhotoOptions.setPreviewSportModeModeEnable(photoOptions.getPreviewSportModeModeEnable());
                break;
            case "preview_mctf_enable":
                globalPhotoOptions.setPreviewMctfEnable(photoOptions.getPreviewMctfEnable());
                break;
            case "accelerate_frequency":
                globalPhotoOptions.setAccelerateFrequency(photoOptions.getAccelerateFrequency());
                break;
            case "render_distortion_correction":
                globalPhotoOptions.setRenderDistortionCorrection(photoOptions.getRenderDistortionCorrection());
                break;
            case "render_vlp_euler":
                globalPhotoOptions.setRenderVlpEuler(photoOptions.getRenderVlpEuler());
                break;
            case "render_vlp_action":
                globalPhotoOptions.setRenderVlpAction(photoOptions.getRenderVlpAction());
                break;
            case "render_vlp_fov":
                // This one key copies two values: the selected and the fixed field of view are set
                // together, and neither has a key of its own in this switch.
                globalPhotoOptions.setRenderVlpSelectFov(photoOptions.getRenderVlpSelectFov());
                globalPhotoOptions.setRenderVlpFixedFov(photoOptions.getRenderVlpFixedFov());
                break;
            case "fov_type":
                globalPhotoOptions.setFovType(photoOptions.getFovType());
                break;
            case "render_vlp_res":
                globalPhotoOptions.setRenderVlpRes(photoOptions.getRenderVlpRes());
                break;
            case "ptz_fov_factor":
                globalPhotoOptions.setRenderVlpZoom(photoOptions.getRenderVlpZoom());
                break;
            case "photo_self_timer":
                globalPhotoOptions.setPhotoSelfTimer(photoOptions.getPhotoSelfTimer());
                break;
            case "LIVEPHOTO_MODE":
                globalPhotoOptions.setLivePhotoMode(photoOptions.getLivePhotoMode());
                break;
            case "metering_enable":
                globalPhotoOptions.setMeteringEnable(photoOptions.getMeteringEnable());
                break;
            case "starlapse_export_type":
                globalPhotoOptions.setStarLapseExportType(photoOptions.getStarLapseExportType());
                break;
            case "video_exposure_options-program":
                // Program, ISO and shutter are copied as one group under the -program key, the
                // only video exposure key handled here. In this method the three values therefore
                // always move together.
                globalPhotoOptions.setVideoExposureOption(photoOptions.getVideoExposureOptionProgram(), photoOptions.getVideoExposureOptionISO(), photoOptions.getVideoExposureOptionShutter());
                break;
            case "still_exposure_options-program":
                // Same grouping for still exposure: program, ISO and shutter all move under
                // still_exposure_options-program.
                globalPhotoOptions.setStillExposureOption(photoOptions.getStillExposureOptionProgram(), photoOptions.getStillExposureOptionISO(), photoOptions.getStillExposureOptionShutter());
                break;
            case "exposure_bias":
                globalPhotoOptions.setExposureBias(photoOptions.getExposureBias());
                break;
            case "flicker":
                globalPhotoOptions.setFlicker(photoOptions.getFlicker());
                break;
            case "white_balance":
                globalPhotoOptions.setWhiteBalance(photoOptions.getWhiteBalance());
                break;
            case "white_balance_value":
                globalPhotoOptions.setWhiteBalanceValue(photoOptions.getWhiteBalanceValue());
                break;
            case "double_zoom":
                globalPhotoOptions.setUnDamageZoomEnable(photoOptions.getUnDamageZoomEnable());
                break;
            case "zoom_scale":
                globalPhotoOptions.setZoomScale(photoOptions.getZoomScale());
                break;
            case "focal_length_value":
                globalPhotoOptions.setFocalLengthValue(photoOptions.getFocalLengthValue());
                break;
            case "meter_mode":
                globalPhotoOptions.setAEMeterMode(photoOptions.getAEMeterMode());
                break;
            case "manual_meter_weights":
                globalPhotoOptions.setAEManualMeterWeight(photoOptions.getAEManualMeterWeight());
                break;
            case "photo_size_id":
                globalPhotoOptions.setPhotoSize(photoOptions.getPhotoSize());
                break;
            case "limit_time":
                globalPhotoOptions.setResRecLimit(photoOptions.getResRecLimit());
                break;
            case "remaining_time":
                globalPhotoOptions.setRemainingTime(photoOptions.getRemainingTime());
                break;
            case "photo_resolution":
                globalPhotoOptions.setPhotoResolution(photoOptions.getPhotoResolution());
                break;
            case "sharpness":
                globalPhotoOptions.setSharpness(photoOptions.getSharpness());
                break;
            case "contrast":
                globalPhotoOptions.setContrast(photoOptions.getContrast());
                break;
            case "brightness":
                globalPhotoOptions.setBrightness(photoOptions.getBrightness());
                break;
            case "hdr_switch_status":
                globalPhotoOptions.setHdrSwitchStatus(photoOptions.getHdrSwitchStatus());
                break;
            case "saturation":
                globalPhotoOptions.setSaturation(photoOptions.getSaturation());
                break;
            case "max_rec_time":
                globalPhotoOptions.setMaxRecTime(photoOptions.getMaxRecTime());
                break;
            case "hue":
                globalPhotoOptions.setHue(photoOptions.getHue());
                break;
            case "beauty_switch":
                // The two beauty keys are handled here even though getAllPhotoOptions drops them.
                // Only a caller that supplies these strings some other way reaches these cases.
                globalPhotoOptions.setBeautySwitch(photoOptions.getBeautySwitch());
                break;
            case "beauty_info":
                globalPhotoOptions.setBeautyInfo(photoOptions.getBeautyInfo());
                break;
            case "p3_extend_param":
                // The key p3_extend_param maps to the P3ExternParam accessors, whose spelling
                // differs from the key.
                globalPhotoOptions.setP3ExternParam(photoOptions.getP3ExternParam());
                break;
        }
    }

    /**
     * Copies one per-sensor setting, chosen by key, from newMultiPhotoOptions into
     * multiPhotoOptions. The new values come in the second argument and the target is the first.
     * Only four keys are handled; any other key leaves the target unchanged, and a null key throws
     * NullPointerException from the switch.
     */
    public static void mergeSingleSensorOptions(MultiPhotoOptions multiPhotoOptions, MultiPhotoOptions newMultiPhotoOptions, String key) {
        switch (key) {
            case "vision_type":
                // Each plain case copies one field through its getter and setter pair with no
                // conversion.
                multiPhotoOptions.setVisionType(newMultiPhotoOptions.getVisionType());
                break;
            case "dimension_type":
                multiPhotoOptions.setDimensionType(newMultiPhotoOptions.getDimensionType());
                break;
            case "resolution":
                multiPhotoOptions.setResolution(newMultiPhotoOptions.getResolution());
                break;
            case "photography_flowstate":
                // The flow state is applied with enableFlowState rather than a setter, passing
                // whatever getFlowState returns.
                multiPhotoOptions.enableFlowState(newMultiPhotoOptions.getFlowState());
                break;
        }
    }

}
