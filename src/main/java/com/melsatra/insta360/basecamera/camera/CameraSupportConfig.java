/*
 * Answers capability questions for one camera model over one connection type. These cover which
 * function, timelapse and single-sensor modes it offers, which option keys to query, and which
 * wifi, BLE and file features apply. Both values are fixed at construction, and each query
 * switches on them, sometimes also comparing a caller-supplied firmware version through
 * FirmwareHelper. Two static checks take a raw type string instead. Several answers depend on each
 * other: isSupportWifiConnectDirectly combines needWaitingForCameraWifiStarted with
 * supportSetWifiPwd, and the single-sensor mode and option lists are non-empty for the same five
 * models.
 */
package com.melsatra.insta360.basecamera.camera;

import android.text.TextUtils;

import com.melsatra.insta360.basecamera.camera.utils.FirmwareHelper;
import com.melsatra.insta360.basecamera.camera.utils.OptionsHelper;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class CameraSupportConfig {

    /**
     * Must be non-null: every switch on it, including the ordinal() switches, would throw
     * NullPointerException otherwise.
     */
    private final CameraType cameraType;
    /**
     * Only the BLE value changes answers here; every other connection type takes the non-BLE
     * branch.
     */
    private final BaseCamera.ConnectType connectType;

    public CameraSupportConfig(String cameraType, BaseCamera.ConnectType connectType) {
        // The string is resolved once here, so later queries always work on the enum.
        this(CameraType.getForType(cameraType), connectType);
    }

    public CameraSupportConfig(CameraType cameraType, BaseCamera.ConnectType connectType) {
        this.cameraType = cameraType;
        this.connectType = connectType;
    }

    /**
     * 相机是否支持从json读取参数
     */
    public static boolean supportGetParamsFromJson(String cameraType) {
        // Negated membership test: types not in this list get true, so a CameraType constant
        // supports JSON params unless it is added here.
        return !Arrays.asList(new CameraType[]{CameraType.ONEX, CameraType.ONEX2, CameraType.X3, CameraType.AKIKO,
                CameraType.ONERS, CameraType.DRONE, CameraType.GO2, CameraType.GO3, CameraType.GO3S})
                .contains(CameraType.getForType(cameraType));
    }

    public static boolean supportReadPreviewJson(String cameraType) {
        // Same negated form over a superset of the list above, so every type that fails
        // supportGetParamsFromJson also fails here; IAC1, IAC2, IAC3 and X4 fail only this check.
        return !Arrays.asList(new CameraType[]{CameraType.ONEX, CameraType.ONEX2, CameraType.X3, CameraType.AKIKO,
                CameraType.ONERS, CameraType.DRONE, CameraType.GO2, CameraType.GO3, CameraType.GO3S, CameraType.IAC1,
                CameraType.IAC2, CameraType.IAC3, CameraType.X4}).contains(CameraType.getForType(cameraType));
    }

    public String getLensNameFromJson(boolean isSphere) {
        // IAC1, IAC2 and IAC3 ignore isSphere and always get the same name; the other cases pick
        // one of two names from the flag.
        switch (cameraType) {
            case X4:
                return isSphere ? "Sphere586" : "Fisheyes586";
            case IAC1:
            case IAC2:
            case IAC3:
                return "Iacwa586";
            case X5:
                return isSphere ? "Sphere06C" : "Fisheyes06C";
            case B2:
                return isSphere ? "SphereA0B" : "FisheyesA0B";
            default:
                return isSphere ? "sphere" : "plane";
        }
    }

    /**
     * 相机支持的功能模式
     */
    public int[] getSupportFunctionModes() {
        // cases are CameraType ordinals
        switch (cameraType.ordinal()) {
            // Keyed by position in CameraType, so reordering or inserting enum constants silently
            // moves these arrays to other models. A fresh array is built on every call, so callers
            // may modify it.
            case 12:
                return new int[]{1, 6, 8, 3, 5, 7, 2, 4, 9, 12, 13, 17};
            case 1:
                return new int[]{1, 6, 8, 3, 7, 2, 4, 9};
            case 7:
                return new int[]{1, 6, 3, 13, 7, 9, 4, 2, 12, 16, 18, 0};
            case 8:
            case 10:
                return new int[]{1, 6, 3, 13, 7, 9, 4, 2, 12, 16, 18, 0, 17, 8, 23, 24, 25, 26};
            case 5:
                return new int[]{1, 6, 8, 3, 5, 7, 2, 4, 9, 12, 13, 17, 18, 19, 20, 21};
            case 21:
            case 22:
                return new int[]{1, 6, 8, 3, 5, 7, 2, 21, 9, 18, 12, 17, 27, 16};
            case 23:
                return new int[]{1, 6, 8, 3, 5, 7, 2, 21, 9, 18, 12, 17, 27, 16, 63};
            case 14:
                return new int[]{1, 6, 8, 3, 5, 7, 2, 4, 9, 13, 12, 17, 18, 22, 16, 63};
            case 15:
                return new int[]{1, 6, 3, 5, 7, 2, 4, 12, 17, 18, 22, 16, 63, 27, 64};
            case 16:
                return new int[]{1, 6, 8, 3, 5, 7, 2, 4, 9, 13, 12, 17, 18, 22, 16, 63, 64};
            case 13:
                return new int[]{1, 6, 8, 3, 5, 7, 2, 4, 9, 13, 12, 17, 18, 22};
            case 2:
                return new int[]{1, 6, 8, 3, 5, 14, 15, 7, 2, 4, 9, 13, 12, 17};
            case 4:
                return new int[]{1, 6, 8, 3, 5, 7, 2, 4, 9, 12, 13, 17, 18, 21};
            default:
                // Unlisted ordinals get an empty array rather than null, so callers can iterate
                // without a null check.
                return new int[]{};
        }
    }

    /**
     * 相机支持的功能项
     */
    public List<String> getSupportOptionsList() {

        // Only BLE connections get a per-model key list; any other connection returns the full set
        // from OptionsHelper regardless of model.
        if (connectType == BaseCamera.ConnectType.BLE) {
            switch (cameraType) {
                case X3:
                    // Arrays.asList gives a fixed-size list: callers can set elements, but add or
                    // remove throws UnsupportedOperationException.
                    return Arrays.asList(
                            "camera_type",
                            "serial_number",
                            "firmwarerevision",
                            "activate_time",
                            "battery_status-battery_level",
                            "battery_status-battery_scale",
                            "wifi_ssid",
                            "wifi_password",
                            "wifi_passwd_version",
                            "wifi_channel",
                            "wifi_mode",
                            "wifi_channel_country",
                            "wifi_state",
                            "media_offset",
                            "sensor_type",
                            "bt_wakeup_sw",
                            "cloud_is_busy_status",
                            "wifi_channel_list",
                            "media_time",
                            "rolling_shutter_time"
                    );
                case X4:
                    // X4 and X5 return identical lists; compared with X3 they add the splicing,
                    // two offset and heat-shell keys.
                    return Arrays.asList(
                            "camera_type",
                            "serial_number",
                            "firmwarerevision",
                            "activate_time",
                            "battery_status-battery_level",
                            "battery_status-battery_scale",
                            "wifi_ssid",
                            "wifi_password",
                            "wifi_passwd_version",
                            "wifi_channel",
                            "wifi_mode",
                            "wifi_channel_country",
                            "wifi_state",
                            "media_offset",
                            "sensor_type",
                            "bt_wakeup_sw",
                            "enableInternalSplicing",
                            "offset_states",
                            "offset_detected_type",
                            "heat_shell_type",
                            "cloud_is_busy_status",
                            "wifi_channel_list",
                            "media_time",
                            "rolling_shutter_time"
                    );
                case X5:
                    return Arrays.asList(
                            "camera_type",
                            "serial_number",
                            "firmwarerevision",
                            "activate_time",
                            "battery_status-battery_level",
                            "battery_status-battery_scale",
                            "wifi_ssid",
                            "wifi_password",
                            "wifi_passwd_version",
                            "wifi_channel",
                            "wifi_mode",
                            "wifi_channel_country",
                            "wifi_state",
                            "media_offset",
                            "sensor_type",
                            "bt_wakeup_sw",
                            "enableInternalSplicing",
                            "offset_states",
                            "offset_detected_type",
                            "heat_shell_type",
                            "cloud_is_busy_status",
                            "wifi_channel_list",
                            "media_time",
                            "rolling_shutter_time"
                    );
                case B2:
                    // B2 drops camera_type, serial_number and the wifi ssid, password,
                    // password-version, channel, mode and state keys that the other full lists
                    // carry.
                    return Arrays.asList(
                            "firmwarerevision",
                            "activate_time",
                            "battery_status-battery_level",
                            "battery_status-battery_scale",
                            "wifi_channel_country",
                            "media_offset",
                            "sensor_type",
                            "bt_wakeup_sw",
                            "enableInternalSplicing",
                            "offset_states",
                            "offset_detected_type",
                            "heat_shell_type",
                            "cloud_is_busy_status",
                            "wifi_channel_list",
                            "media_time",
                            "rolling_shutter_time"
                    );
                case ONEX2:
                    // Differs from the default list only by cloud_is_busy_status, placed between
                    // wifi_channel_list and media_time.
                    return Arrays.asList(
                            "camera_type",
                            "serial_number",
                            "firmwarerevision",
                            "activate_time",
                            "battery_status-battery_level",
                            "battery_status-battery_scale",
                            "wifi_ssid",
                            "wifi_password",
                            "wifi_passwd_version",
                            "wifi_channel",
                            "wifi_mode",
                            "wifi_channel_country",
                            "wifi_state",
                            "media_offset",
                            "sensor_type",
                            "bt_wakeup_sw",
                            "wifi_channel_list",
                            "cloud_is_busy_status",
                            "media_time");
                case IAC3:
                    return Arrays.asList(
                            "camera_type",
                            "serial_number",
                            "firmwarerevision",
                            "activate_time",
                            "battery_status-battery_level",
                            "battery_status-battery_scale",
                            "wifi_ssid",
                            "wifi_password",
                            "wifi_passwd_version",
                            "wifi_channel",
                            "wifi_mode",
                            "wifi_channel_country",
                            "wifi_state",
                            "media_offset",
                            "sensor_type",
                            "bt_wakeup_sw",
                            "time_watermark_switch",
                            "dash_cam_file_space",
                            "dash_cam_loop_space",
                            "disk_total_space",
                            "disk_free_size",
                            "wifi_channel_list",
                            "media_time",
                            "rolling_shutter_time"
                    );
                case GO3:
                    // GO3 has no media_time or rolling_shutter_time, unlike GO3S, which also adds
                    // quick_reader_moving_flag.
                    return Arrays.asList(
                            "camera_type",
                            "serial_number",
                            "firmwarerevision",
                            "activate_time",
                            "battery_status-battery_level",
                            "battery_status-battery_scale",
                            "wifi_ssid",
                            "wifi_password",
                            "wifi_passwd_version",
                            "wifi_channel",
                            "wifi_mode",
                            "wifi_channel_country",
                            "wifi_state",
                            "media_offset",
                            "sensor_type",
                            "bt_wakeup_sw",
                            "box_version",
                            "camera_ble_version",
                            "box_bt_version",
                            "camera_ota_pkg_version",
                            "box_ota_pkg_version",
                            "wifi_channel_list"
                    );
                case GO3S:
                    return Arrays.asList(
                            "camera_type",
                            "serial_number",
                            "firmwarerevision",
                            "activate_time",
                            "battery_status-battery_level",
                            "battery_status-battery_scale",
                            "wifi_ssid",
                            "wifi_password",
                            "wifi_passwd_version",
                            "wifi_channel",
                            "wifi_mode",
                            "wifi_channel_country",
                            "wifi_state",
                            "media_offset",
                            "sensor_type",
                            "bt_wakeup_sw",
                            "box_version",
                            "camera_ble_version",
                            "box_bt_version",
                            "camera_ota_pkg_version",
                            "box_ota_pkg_version",
                            "quick_reader_moving_flag",
                            "wifi_channel_list",
                            "media_time",
                            "rolling_shutter_time"
                    );
                case FMG:
                case FMG_PRO:
                case FMG_2:
                case FMG_2_PRO:
                    // The four FMG models query no option keys over BLE; the returned list is
                    // immutable.
                    return Collections.emptyList();
                case NANOS:
                    // Only five keys over BLE, none of them firmware, battery or wifi.
                    return Arrays.asList(
                            "camera_type",
                            "serial_number",
                            "media_offset",
                            "media_time",
                            "rolling_shutter_time"
                    );
                default:
                    // Any BLE model without its own case, such as ONEX, AKIKO, GO2, IAC1 and IAC2,
                    // gets this base list.
                    return Arrays.asList(
                            "camera_type",
                            "serial_number",
                            "firmwarerevision",
                            "activate_time",
                            "battery_status-battery_level",
                            "battery_status-battery_scale",
                            "wifi_ssid",
                            "wifi_password",
                            "wifi_passwd_version",
                            "wifi_channel",
                            "wifi_mode",
                            "wifi_channel_country",
                            "wifi_state",
                            "media_offset",
                            "sensor_type",
                            "bt_wakeup_sw",
                            "wifi_channel_list",
                            "media_time"
                    );
            }
        } else {
            return OptionsHelper.getAllOptions();
        }
    }

    /**
     * 相机支持的拍摄项
     */
    public List<String> getSupportPhotoOptionsList() {
        // Independent of both model and connection type.
        return OptionsHelper.getAllPhotoOptions();
    }

    /**
     * 相机支持的单sensor功能模式
     */
    public int[] getSupportSingleSensorFunctionModes() {
        // Over BLE no model reports single-sensor modes, matching
        // getSupportSingleSensorOptionsList.
        if (connectType == BaseCamera.ConnectType.BLE) {
            return new int[]{};
        } else {
            switch (cameraType) {
                case ONEX2:
                    return new int[]{1, 6, 7, 2, 9, 12, 17};
                case X3:
                    return new int[]{1, 6, 7, 9, 17};
                case X4:
                    // X4, X5 and B2 share one array, while ONEX2 and X3 each list a different set.
                    return new int[]{6, 7, 22, 17, 16};
                case X5:
                    return new int[]{6, 7, 22, 17, 16};
                case B2:
                    return new int[]{6, 7, 22, 17, 16};
                default:
                    return new int[]{};
            }
        }
    }

    /**
     * 相机支持的单sensor功能项
     */
    public List<String> getSupportSingleSensorOptionsList() {
        if (connectType == BaseCamera.ConnectType.BLE) {
            return Collections.emptyList();
        } else {
            switch (cameraType) {
                case ONEX2:
                case X3:
                case X4:
                case X5:
                case B2:
                    // These are the same five models that get a non-empty array from
                    // getSupportSingleSensorFunctionModes, so the two answers are empty or
                    // non-empty together.
                    return OptionsHelper.getAllSingleSensorOptions();
                default:
                    return Collections.emptyList();
            }
        }
    }

    /**
     * 相机支持的延时摄影模式
     */
    public int[] getSupportTimelapseModes(String firmwareVersion) {
        // cases are CameraType ordinals
        switch (cameraType.ordinal()) {
            // Keyed by ordinal like getSupportFunctionModes; only ordinal 4 reads firmwareVersion,
            // and the other cases ignore it.
            case 12:
            case 1:
            case 2:
                return new int[]{1, 2};
            case 7:
            case 5:
            case 21:
            case 22:
            case 23:
            case 14:
            case 15:
            case 16:
            case 13:
                return new int[]{1, 2, 5};
            case 8:
            case 10:
                return new int[]{1, 2, 5, 8, 9, 6, 7};
            case 4:
                // A version that compareVersion ranks at or above "1.2.80" (result >= 0) adds mode
                // 5; anything ranked below gets only {1, 2}.
                if (FirmwareHelper.compareVersion(firmwareVersion, "1.2.80") >= 0) {
                    return new int[]{1, 2, 5};
                } else {
                    return new int[]{1, 2};
                }
            default:
                return new int[]{};
        }
    }

    /**
     * 版本号被使用的长度
     */
    public int getVersionValidLength() {
        // Only FMG and FMG_PRO use four version parts; FMG_2 and FMG_2_PRO fall to the default of
        // three.
        switch (cameraType) {
            case FMG:
            case FMG_PRO:
                return 4;
            default:
                return 3;
        }
    }

    /**
     * 是否支持该文件类型
     */
    public boolean isSupportMediaType(int mediaType, String firmwareVersion) {
        // Only media type 6 is gated, and every other value returns true for every model. Type 6
        // needs X3 with firmware ranked at or above "1.0.60", the same condition as
        // supportUploadFileToCamera.
        if (mediaType == 6) {
            if (cameraType == CameraType.X3 && FirmwareHelper.compareVersion(firmwareVersion, "1.0.60") >= 0) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * 是否支持直接连接该wifi
     */
    public boolean isSupportWifiConnectDirectly(int keepWifiConnect) {
        // ONEX2 decides by the caller's keepWifiConnect, where only 0 allows a direct connect;
        // other models decide by whether they support setting a wifi password.
        switch (cameraType) {
            case ONEX2:
                // Both branches use the no-argument needWaitingForCameraWifiStarted, which passes
                // an empty version and so takes the TextUtils.isEmpty branches. Over BLE, that
                // means ONEX2 never waits, while X3 and AKIKO always wait.
                return !needWaitingForCameraWifiStarted() && keepWifiConnect == 0;
            default:
                // For example, X3 over BLE waits, giving false. X3 on another connection does not
                // wait but supports a wifi password, so it is still false. GO2 on a non-BLE
                // connection returns true.
                return !needWaitingForCameraWifiStarted() && !supportSetWifiPwd();
        }
    }

    /**
     * 是否需要录制超过时长提醒
     */
    public boolean needNotifyWhenCameraRecordOverTimeLimit() {
        // These membership lists are rebuilt on each call; contains uses equals, which for enum
        // constants is identity.
        return Arrays.asList(new CameraType[]{CameraType.AKIKO, CameraType.DRONE, CameraType.ONERS, CameraType.ONEX,
                CameraType.ONEX2, CameraType.X3, CameraType.X4, CameraType.X5, CameraType.B2}).contains(cameraType);
    }

    /**
     * 是否需要同步手机语言到相机
     */
    public boolean needSyncLanguageToCamera() {
        return Arrays.asList(new CameraType[]{CameraType.GO2}).contains(cameraType);
    }

    /**
     * 相机连接wifi前是否需要等待相机wifi启动
     */
    public boolean needWaitingForCameraWifiStarted() {
        return needWaitingForCameraWifiStarted("");
    }

    /**
     * 相机连接wifi前是否需要等待相机wifi启动
     */
    public boolean needWaitingForCameraWifiStarted(String firmwareVersion) {
        // Every non-BLE connection falls through to the final false. Within BLE, only ONEX2, X3
        // and AKIKO consult the version.
        if (connectType == BaseCamera.ConnectType.BLE) {
            switch (cameraType) {
                case ONEX2:
                    // The default for a missing version differs by model: ONEX2 assumes no wait,
                    // while X3 and AKIKO assume a wait.
                    if (TextUtils.isEmpty(firmwareVersion)) {
                        return false;
                    } else {
                        // Strictly greater: a version ranked equal to "1.0.70" does not wait,
                        // whereas AKIKO's >= 0 test below does wait at a version ranked equal to
                        // "1.6.19".
                        return FirmwareHelper.compareVersion(firmwareVersion, "1.0.70") > 0;
                    }
                case X3:
                    if (TextUtils.isEmpty(firmwareVersion)) {
                        return true;
                    } else {
                        return FirmwareHelper.compareVersion(firmwareVersion, "1.0.05") > 0;
                    }
                case AKIKO:
                    if (TextUtils.isEmpty(firmwareVersion)) {
                        return true;
                    } else {
                        return FirmwareHelper.compareVersion(firmwareVersion, "1.6.19") >= 0;
                    }
                case ONERS:
                case GO2:
                case GO3:
                case GO3S:
                case X4:
                case X5:
                case B2:
                case IAC1:
                case IAC2:
                case IAC3:
                    return true;
                default:
                    // Covers ONEX, DRONE, GO, NANOS, the FMG models and any other BLE type without
                    // its own case.
                    return false;
            }
        }
        return false;
    }

    /**
     * 录制时是否不支持访问相机文件
     */
    public boolean notSupportAccessCameraFileWhenRecording() {
        return Arrays.asList(new CameraType[]{CameraType.ONERS, CameraType.X3, CameraType.GO3, CameraType.GO3S,
                CameraType.IAC1, CameraType.IAC2, CameraType.IAC3, CameraType.X4, CameraType.X5, CameraType.B2})
                .contains(cameraType);
    }

    /**
     * 只支持蓝牙连接相机
     */
    public boolean onlySupportBleConnect() {
        // Delegates entirely to CameraType.isFlow; the connection type plays no part.
        return cameraType.isFlow();
    }

    /**
     * 是否支持AI Tracker
     */
    public Boolean supportAiTracker() {
        // Returns a boxed Boolean; only FMG_2_PRO is true, not the other FMG models.
        switch (cameraType) {
            case FMG_2_PRO:
                return true;
            default:
                return false;
        }
    }

    /**
     * 是否支持相机蓝牙广播唤醒
     */
    public boolean supportBleBroadcastWakeUp() {
        return Arrays.asList(new CameraType[]{CameraType.AKIKO, CameraType.DRONE, CameraType.ONERS, CameraType.ONEX,
                CameraType.ONEX2, CameraType.X3, CameraType.X4, CameraType.X5, CameraType.B2, CameraType.GO, CameraType.GO2,
                CameraType.GO3, CameraType.GO3S, CameraType.IAC1, CameraType.IAC2, CameraType.IAC3}).contains(cameraType);
    }

    /**
     * 是否支持连接充电盒
     */
    public boolean supportChargeBox() {
        return Arrays.asList(new CameraType[]{CameraType.GO2, CameraType.GO3, CameraType.GO3S}).contains(cameraType);
    }

    /**
     * 是否支持相机授权
     */
    public boolean supportCheckAuthorization() {
        return Arrays.asList(new CameraType[]{CameraType.AKIKO, CameraType.ONERS, CameraType.ONEX, CameraType.ONEX2,
                CameraType.X3, CameraType.X4, CameraType.X5, CameraType.B2, CameraType.GO2, CameraType.GO3,
                CameraType.GO3S, CameraType.IAC1, CameraType.IAC2, CameraType.IAC3}).contains(cameraType);
    }

    /**
     * 是否支持快速拍摄连接相机
     */
    public boolean supportConnectWhenQuickCapture() {
        // Negative test: every type except GO3 returns true, GO3S included.
        return CameraType.GO3 != cameraType;
    }

    /**
     * 是否支持额外的自动剪辑
     */
    public boolean supportExtraAutoEditor() {
        return Arrays.asList(new CameraType[]{CameraType.IAC1, CameraType.IAC2, CameraType.IAC3}).contains(cameraType);
    }

    /**
     * 是否支持获取拍摄状态
     */
    public boolean supportGetCaptureStatus() {
        return Arrays.asList(new CameraType[]{CameraType.AKIKO, CameraType.DRONE, CameraType.ONERS, CameraType.ONEX,
                CameraType.ONEX2, CameraType.X3, CameraType.X4, CameraType.X5, CameraType.B2, CameraType.GO2,
                CameraType.GO3, CameraType.GO3S, CameraType.IAC1, CameraType.IAC2, CameraType.IAC3}).contains(cameraType);
    }

    /**
     * 是否支持获取apei文件
     */
    public Boolean supportGetFileExtraAPEI() {
        // Boxed Boolean like supportAiTracker; true only for X5 and B2.
        switch (cameraType) {
            case X5:
            case B2:
                return true;
            default:
                return false;
        }
    }

    /**
     * 是否支持新的拍摄接口
     */
    public boolean supportNewRecordInterface() {
        return Arrays.asList(new CameraType[]{CameraType.AKIKO, CameraType.DRONE, CameraType.ONERS, CameraType.ONEX2,
                CameraType.X3, CameraType.X4, CameraType.X5, CameraType.B2, CameraType.GO2, CameraType.GO3,
                CameraType.GO3S, CameraType.IAC1, CameraType.IAC2, CameraType.IAC3}).contains(cameraType);
    }

    /**
     * 是否支持重置相机wifi
     */
    public boolean supportResetCameraWifi(String firmwareVersion) {
        // X4 needs firmware ranked strictly above "0.2.4" (result > 0). The six listed models
        // qualify at any version, and all other types never do.
        switch (cameraType) {
            case GO3S:
            case X5:
            case B2:
            case IAC1:
            case IAC2:
            case IAC3:
                return true;
            case X4:
                return FirmwareHelper.compareVersion(firmwareVersion, "0.2.4") > 0;
            default:
                return false;
        }
    }

    /**
     * 是否支持设置wifi密码
     */
    public boolean supportSetWifiPwd() {
        // Feeds the default branch of isSupportWifiConnectDirectly, so no model in this list can
        // connect directly there.
        return Arrays.asList(new CameraType[]{CameraType.X3, CameraType.X4, CameraType.X5, CameraType.B2,
                CameraType.GO3, CameraType.GO3S, CameraType.IAC1, CameraType.IAC2, CameraType.IAC3}).contains(cameraType);
    }

    /**
     * 是否支持同步sensor mode
     */
    public boolean supportSyncCameraSensorMode() {
        // The same five models that have single-sensor modes on non-BLE connections.
        return Arrays.asList(new CameraType[]{CameraType.ONEX2, CameraType.X3, CameraType.X4, CameraType.X5,
                CameraType.B2}).contains(cameraType);
    }

    /**
     * 是否支持上传文件到相机
     */
    public boolean supportUploadFileToCamera(String firmwareVersion) {
        return cameraType == CameraType.X3 && FirmwareHelper.compareVersion(firmwareVersion, "1.0.60") >= 0;
    }
}
