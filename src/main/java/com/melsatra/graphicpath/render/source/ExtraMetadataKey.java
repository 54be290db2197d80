/*
 * Gathers the fixed string keys that name extra metadata entries, one public static final String
 * per entry, with no methods or state. Code that reads or writes an entry can refer to a constant
 * instead of a literal, so each key is spelled in one place. Every value is a compile-time
 * constant, so Java copies it into each class that uses it, and a dependent class sees a changed
 * value only after it is recompiled.
 */
package com.melsatra.graphicpath.render.source;

/**
 * Turns off the IDE spell-check inspection, which would flag the abbreviated identifiers and
 * values below, and the weaker-access inspection for members that could have narrower visibility.
 */
@SuppressWarnings({"SpellCheckingInspection", "WeakerAccess"})
public class ExtraMetadataKey {

    // Most values are lowercase snake_case, but some further down use camelCase or capital
    // letters. Java strings are case-sensitive, so "Is_Cutting_Thumbnail" and
    // "is_cutting_thumbnail" are unequal, and each value must be kept character for character.
    public static final String kIsPreRecord = "is_pre_record";
    public static final String kIsFlowstateOnline = "is_flowstate_online";
    public static final String kDewarpType = "dewarp_type";
    public static final String kIsDewarp = "is_dewarp";
    public static final String kGps = "gps";
    public static final String kGpsSources = "gps_sources";
    public static final String kFolderType = "folder_type";
    public static final String kFileCategory = "file_category";
    public static final String kFileType = "file_type";
    public static final String kFileRotate = "file_rotate";
    public static final String kFileExpectFps = "file_expect_fps";
    public static final String kFileExpectBitrate = "file_expect_bitrate";
    public static final String kFileSplitType = "file_split_type";
    public static final String kFileSize = "file_size";
    public static final String kFileTotalTimeMs = "file_total_time_ms";
    public static final String kFileDurationTailorTime = "file_duration_tailor_time";
    public static final String kFileGroupInfoIdentify = "file_group_info_identify";
    public static final String kFileGroupInfoIndex = "file_group_info_index";
    public static final String kFolderInfoIdentify = "folder_info_identify";
    public static final String kFolderInfoIndex = "folder_info_index";
    public static final String kFolderInfoMaxNum = "folder_info_max_num";
    public static final String kFileSceneInfoIdentity = "file_scene_info_identity";
    public static final String kFileSceneInfoType = "file_scene_info_type";
    public static final String kFileSceneInfoCaptureTimeStamp = "file_scene_info_capture_time_stamp";
    public static final String kWindowCropInfo = "window_crop_info";
    public static final String kHdrIdentifier = "hdr_identifier";
    public static final String kFileDimension = "file_dimension";
    public static final String kFirstFrameTimestamp = "first_frame_timestamp";
    public static final String kFirstGpsTimestamp = "first_gps_timestamp";
    // Each original offset variant has its own string: "original_offset", "_v2", "_v3" and "_3d",
    // with "original_offset_v6" further down. None of them equals the plain offset keys such as
    // "offset_v2", so an original offset and a current offset are separate entries.
    public static final String kOriginalOffset = "original_offset";
    public static final String kOriginalOffsetV2 = "original_offset_v2";
    public static final String kOriginalOffsetV3 = "original_offset_v3";
    public static final String kOriginalOffset3d = "original_offset_3d";
    // The value puts the words in the opposite order to the constant name ("euler_enable"). A
    // stored entry carries the value, so searching data for "enable_euler" would find nothing.
    public static final String kEnableEuler = "euler_enable";
    public static final String kEuler = "euler";
    public static final String kScreenOrientation = "screen_orientation";
    public static final String kEvmapLevel = "evmap_level";
    // The value is "trim_start" with no unit, and kTrimEndTimeMs holds "trim_end". The
    // milliseconds suffix appears only in the constant names, not in the key strings.
    public static final String kTrimStartTimeMs = "trim_start";
    public static final String kTrimEndTimeMs = "trim_end";
    public static final String kFilter = "filter";
    public static final String kAdjustFilters = "adjust_filters";
    public static final String kLutFilter = "lut_filter";
    // The value has a capital A after the underscore ("blend_Angle"), so it breaks the lowercase
    // pattern and must not be lowercased.
    public static final String kBlendAngle = "blend_Angle";
    public static final String kExternFilter = "extern_filter";
    // The key string is the short "befilter", which shares no text with the constant name, so
    // search stored data for the value rather than the name.
    public static final String kBeautifyFilter = "befilter";
    public static final String kLogoType = "logo_type";
    public static final String kWaterMarkType = "water_mark_type";
    public static final String kHighLightSource = "high_light_source";
    public static final String kTriggerSource = "trigger_source";
    public static final String kLensAccessoryType = "lens_accessory_type";
    public static final String kIsSelfie = "is_selfie";
    public static final String kIsCaptureBeautySupport = "is_capture_beauty_support";
    public static final String kIsCaptureBeautyModeOn = "is_capture_beauty_mode_on";
    public static final String kIp = "ip";
    public static final String kFwVersion = "fw_version";
    public static final String kBatteryType = "battery_type";
    public static final String kSerialNumber = "serial_number";
    public static final String kCreationTime = "creation_time";
    public static final String kCloudVideoType = "cloud_video_type";
    public static final String kCloudVideoInfo = "cloud_video_info";
    public static final String kOrientation = "orientation";
    public static final String kAISwitchState = "ai_switch_state";
    public static final String kImageTranslate = "image_translate";
    public static final String kImageStitchType = "image_stitch_type";
    public static final String kThunmbnailStitchType = "thumbnail_stitch_type";
    public static final String kCaptureRecommendStitchType = "capture_recommend_stitch_type";
    public static final String kCaptureDimension = "capture_dimension";
    public static final String kCaptureFov = "capture_fov";
    public static final String kCaptureDistance = "capture_distance";
    public static final String kCaptureFovType = "capture_fov_type";
    public static final String kCaptureOffsetVersion = "capture_offset_version";
    public static final String kStreetPhotoHorizCorrection = "street_photo_horizon_correction";
    public static final String kSharpenState = "sharpen_state";
    public static final String kPhotoRot = "photo_rot";
    public static final String kExportTime = "export_time";
    public static final String kIsCuttingThumbnail = "Is_Cutting_Thumbnail";
    public static final String kSweepTime = "sweep_time";
    public static final String kAudioMode = "audio_mode";
    // Purple removal has two separate keys, "rm_purple" here and "remove_purple_fringing" at the
    // end. They are different strings and name different entries.
    public static final String kRemovePurple = "rm_purple";
    public static final String kHdrState = "hdr_state";
    public static final String kHdrProcessType = "hdr_process_type";
    public static final String kResolutionType = "resolution_type";
    public static final String kIsRawGyro = "is_raw_gyro";
    // This key is distinct from kTimelapseIntervalMs further down ("timelapse_interval_ms"). The
    // two values differ only by a suffix, but they are separate keys.
    public static final String kTimelapseInterval = "timelapse_interval";
    public static final String kThumbnailType = "thumbnail_type";
    public static final String kThumbnailGyro = "thumbnail_gyro";
    public static final String kThumbnailGyroInfo = "thumbnail_gyro_info";
    public static final String kStreamType = "stream_type";
    public static final String kGuardDetectedType = "guard_detected_type";
    public static final String kRawCaptureType = "raw_capture_type";
    public static final String kAudioTrackNum = "audio_track_num";
    public static final String kAudioTrackInfo = "audio_track_info";
    public static final String kAeFlickerType = "aeflicker_type";
    public static final String kCameraType = "camera_type";
    public static final String kOffsetConvertStates = "offset_convert_states";
    // Several values shorten the constant name: "cam_posture" here, "gyro_type" for
    // kGyroDeviceType and "sub_media_type" for kFileSubMediaType. The shorter string is the key.
    public static final String kCameraPosture = "cam_posture";
    // The current offset keys are "offset", "offset_v2" and "offset_v3" here, with "offset_v6"
    // below. Each version is its own entry, and their order of declaration has no effect on their
    // values.
    public static final String kOffsetV2 = "offset_v2";
    public static final String kOffset = "offset";
    public static final String kOffsetV3 = "offset_v3";
    public static final String kPresetType = "preset_type";
    public static final String kBeautyInfo = "beauty_info";
    public static final String kCodecType = "codec_type";
    public static final String kShootingAccessoriesType = "shooting_accessories";
    public static final String kDirectionLockType = "direction_lock_type";
    public static final String kGyroFilterType = "gyro_filter_type";
    public static final String kGyroDeviceType = "gyro_type";
    public static final String kGyroDelayTime = "gyro_delay_time";
    public static final String kGyroCalibrateMode = "gyro_calibrate_mode";
    public static final String kMCTFProcessType = "mctf_process_type";
    public static final String kOffsetV6 = "offset_v6";
    public static final String kOriginalOffsetV6 = "original_offset_v6";
    public static final String kEditVersion = "edit_version";
    public static final String kFileSubMediaType = "sub_media_type";
    public static final String kSceneType = "scene_type";
    public static final String kReprocessingType = "reprocessing_type";
    public static final String kPureShotProcessType = "pureshot_process_type";
    public static final String kMediaDataRotateAngel = "media_data_rotate_angel";
    public static final String kExpectedPanoRatio = "expected_pano_ratio";
    public static final String kTimeScale = "time_scale";
    public static final String kTotalFrames = "total_frames";
    public static final String kTotalTime = "total_time";
    // From here through kFocusSensor the values switch to camelCase ("bFavorite",
    // "expectOutputType", "focusSensor"). Only "takeover_info" and "timelaps_storage_type" are
    // snake_case in that run.
    public static final String kBFavorite = "bFavorite";
    public static final String kTakeoverInfo = "takeover_info";
    public static final String kBHighLightEdited = "bHighLightEidted";
    public static final String kBInsideEditorExport = "bInsideEditorExport";
    public static final String kTimelapseStorageType = "timelaps_storage_type";
    public static final String kBPausedRecord = "bPausedRecord";
    public static final String kBContinueRecord = "bContinueRecord";
    public static final String kExpectOutputType = "expectOutputType";
    public static final String kFocusSensor = "focusSensor";
    public static final String kGammaMode = "gamma_mode";
    public static final String kTimelapseIntervalMs = "timelapse_interval_ms";
    // Starts with a capital P ("P3_fake_on"), another exception to the lowercase pattern.
    public static final String kP3FakeOn = "P3_fake_on";
    public static final String kAeState = "ae_state";
    public static final String kEvoStatusId = "evo_status_id";
    public static final String kEvoStatusMode = "evo_status_mode";
    public static final String kCoolingShellSelectedState = "cooling_shell_selected_state";
    public static final String kCoolingShellAlgoState = "cooling_shell_algo_state";
    public static final String kRemovePurpleFringing = "remove_purple_fringing";

    // The value is just "filp_type", without the capture prefix in the constant's name, so it is
    // not one of the "capture_*" keys above.
    public static final String kCaptureFilpType = "filp_type";

    // A new entry needs its own unique string, since two constants with the same value would name
    // the same entry.
    public static final String kUavCameraMode = "uav_camera_mode";
}
