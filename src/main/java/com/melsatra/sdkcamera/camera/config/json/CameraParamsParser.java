/*
 * Loads a camera capability description from JSON into static lookup maps, then answers which
 * capture modes, settings and setting values the camera supports. initCameraParams flattens the
 * nested JSON on an io thread into path keys joined by '#', replacing whatever an earlier load
 * stored. Every instance reads those same static maps, so before the first load each query returns
 * an empty list. For a given mode and setting, getParamFormCaptureMode reads the camera's current
 * values of the settings named under depend_on, joins them into a key, and picks the matching
 * value list or the default one. Typed values are turned into config strings and back by the
 * tables and transform methods below.
 */
package com.melsatra.sdkcamera.camera.config.json;

import com.melsatra.insta360.basecamera.camera.BaseCamera;
import com.melsatra.insta360.basecamera.camera.CameraType;
import com.melsatra.insta360.basecamera.log.CameraLogger;
import com.melsatra.onecamera.cameraresponse.RenderVlpRes;
import com.melsatra.sdkcamera.camera.model.AEB;
import com.melsatra.sdkcamera.camera.model.AccelerateFrequency;
import com.melsatra.sdkcamera.camera.model.BurstCapture;
import com.melsatra.sdkcamera.camera.model.CaptureMode;
import com.melsatra.sdkcamera.camera.model.CaptureSetting;
import com.melsatra.sdkcamera.camera.model.DarkEisType;
import com.melsatra.sdkcamera.camera.model.EV;
import com.melsatra.sdkcamera.camera.model.EVInterval;
import com.melsatra.sdkcamera.camera.model.Exposure;
import com.melsatra.sdkcamera.camera.model.GammaMode;
import com.melsatra.sdkcamera.camera.model.HdrStatus;
import com.melsatra.sdkcamera.camera.model.ILogStatus;
import com.melsatra.sdkcamera.camera.model.ISO;
import com.melsatra.sdkcamera.camera.model.ISOTopLimit;
import com.melsatra.sdkcamera.camera.model.InternalSplicing;
import com.melsatra.sdkcamera.camera.model.Interval;
import com.melsatra.sdkcamera.camera.model.Latency;
import com.melsatra.sdkcamera.camera.model.LiveBitrate;
import com.melsatra.sdkcamera.camera.model.PanoExposureMode;
import com.melsatra.sdkcamera.camera.model.PhotoResolution;
import com.melsatra.sdkcamera.camera.model.RawType;
import com.melsatra.sdkcamera.camera.model.RecordDuration;
import com.melsatra.sdkcamera.camera.model.RecordResolution;
import com.melsatra.sdkcamera.camera.model.ResolutionType;
import com.melsatra.sdkcamera.camera.model.Shutter;
import com.melsatra.sdkcamera.camera.model.ShutterMode;
import com.melsatra.sdkcamera.camera.model.WB;
import com.melsatra.sdkcamera.camera.model.proto.PhotoHdrType;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import com.melsatra.sdkcamera.camera.config.ExposureHelper.ExposureResolver;

import com.melsatra.sdkcamera.camera.config.CaptureResolutionHelper.RecordResolutionProvider;

/**
 * Instances hold only the camera and a flag, while the parsed data lives in static maps. Two
 * parsers built for different cameras therefore answer from the same last-loaded JSON, but each
 * reads current setting values from its own camera.
 */
public class CameraParamsParser {
    private CameraLogger sLogger = CameraLogger.getLogger("CameraParamsParser");

    /**
     * Read on every dependency lookup to get the current value of each setting named under
     * depend_on; nothing read from it is cached.
     */
    private final BaseCamera baseCamera;
    private final boolean supportNewCaptureControlFlow;

    public CameraParamsParser(BaseCamera baseCamera, boolean supportNewCaptureControlFlow) {
        this.baseCamera = baseCamera;
        this.supportNewCaptureControlFlow = supportNewCaptureControlFlow;
    }

    /**
     * Path segments of the config. The *_sub_mode arrays at the top name the modes of each kind,
     * and MODE#support_attrs lists the setting names a mode offers. MODE#setting#depend_on names
     * the settings whose current values select a list. MODE#setting#list#X holds the allowed
     * values, where X is default or a '|'-joined tuple of those values.
     */
    private static final String KEY_LIVE_SUB_MODE = "live_sub_mode";
    private static final String KEY_DEFAULT_VALUE = "default";
    private static final String KEY_VIDEO_SUB_MODE = "video_sub_mode";
    private static final String KEY_PHOTO_SUB_MODE = "photo_sub_mode";
    private static final String KEY_SUPPORT_ATTRS = "support_attrs";
    private static final String KEY_LIST = "list";
    private static final String KEY_DEPEND_ON = "depend_on";
    /**
     * Joins path segments into one map key, for example PHOTO_SINGLE#photo_resolution#list. A JSON
     * member name that itself contains '#' would produce a key that cannot be told apart from a
     * deeper path.
     */
    private static final String MAP_KEY_DELIMITER = "#";

    /**
     * Maps each mode to the name of its object in the config. All names are distinct, so the
     * reverse search in findCaptureModeByName finds at most one mode. Modes absent here are looked
     * up under the empty name, which gives keys starting with '#'.
     */
    private static final HashMap<CaptureMode, String> captureModeTransformMap = new LinkedHashMap<CaptureMode, String>() {{
        put(CaptureMode.RECORD_NORMAL, "VIDEO_NORMAL");
        put(CaptureMode.BULLETTIME, "VIDEO_BULLETTIME");
        put(CaptureMode.TIMELAPSE, "VIDEO_TIMELAPSE");
        put(CaptureMode.HDR_RECORD, "VIDEO_HDR");
        put(CaptureMode.TIME_SHIFT, "VIDEO_TIMESHIFT");
        put(CaptureMode.SUPER_RECORD, "VIDEO_SUPER");
        put(CaptureMode.LOOPER_RECORDING, "VIDEO_LOOPRECORDING");
        put(CaptureMode.SLOW_MOTION, "VIDEO_SLOW_MOTION");
        put(CaptureMode.SELFIE_RECORD, "VIDEO_SELFIE");
        put(CaptureMode.PURE_RECORD, "VIDEO_PURE");

        put(CaptureMode.CAPTURE_NORMAL, "PHOTO_SINGLE");
        put(CaptureMode.HDR_CAPTURE, "PHOTO_HDR");
        put(CaptureMode.INTERVAL_SHOOTING, "PHOTO_INTERVAL");
        put(CaptureMode.BURST, "PHOTO_BURST");
        put(CaptureMode.NIGHT_SCENE, "PHOTO_AEB_NIGHT");
        put(CaptureMode.STARLAPSE_SHOOTING, "PHOTO_STARLAPSE");

        put(CaptureMode.LIVE, "VIDEO_LIVING_MODE_PANO");
        put(CaptureMode.LIVE_ANIMATION, "VIDEO_LIVING_MODE_WIDE");
    }};
    /**
     * Config names of dependency settings that have no CaptureSetting;
     * getCaptureSettingValue(CaptureMode, String) reads them and
     * transformSettingValueToJsonValue(String, Object) encodes them. splicing_base_enable is also
     * mapped to INTERNAL_SPLICING below, and getParamFormCaptureMode tries that mapping first.
     */
    private static final String PURE_VIDEO_ENHANCE_SWITCH = "pure_video_enhance_switch";
    private static final String FOV_TYPE_SLIDE = "fov_type_slide";
    private static final String RECORD_RESOLUTION_WIDE_ANGLE = "record_resolution_wide_angle";
    private static final String GIMBAL_VIEW = "gimbal_view";
    private static final String SPLICING_BASE_ENABLE = "splicing_base_enable";
    private static final String VIDEO_SELFIE_TYPE = "video_selfie_type";
    /**
     * Maps settings to config names, and insertion order matters. EV and EV_INTERVAL share
     * exposure_bias, and name-to-setting lookups take the first entry, so EV wins unless
     * findCaptureSettingByName swaps it. Settings without an entry, such as SHUTTER_MODE, are
     * looked up under the empty name.
     */
    public static final HashMap<CaptureSetting, String> captureSettingTransformMap = new LinkedHashMap<CaptureSetting, String>() {{
        put(CaptureSetting.RECORD_RESOLUTION, "record_resolution");
        put(CaptureSetting.PHOTO_RESOLUTION, "photo_resolution");
        put(CaptureSetting.EXPOSURE, "exposure_program");
        put(CaptureSetting.SHUTTER, "exposure_shutter_speed");
        put(CaptureSetting.ISO, "exposure_iso");
        put(CaptureSetting.ISO_TOP_LIMIT, "video_iso_top_limit");
        put(CaptureSetting.EV, "exposure_bias");
        put(CaptureSetting.EV_INTERVAL, "exposure_bias");
        put(CaptureSetting.WB, "white_balance");
        put(CaptureSetting.AEB, "aeb_capture_num");
        put(CaptureSetting.INTERVAL, "lapse_time");
        put(CaptureSetting.GAMMA_MODE, "color_mode");
        put(CaptureSetting.LATENCY, "photography_self_timer");
        put(CaptureSetting.RAW_TYPE, "raw_capture_type");
        put(CaptureSetting.RECORD_DURATION, "record_duration");
        put(CaptureSetting.DARK_EIS_ENABLE, "dark_eis_enable");
        put(CaptureSetting.BURST_CAPTURE, "burst_capture_params");
        put(CaptureSetting.PANO_EXPOSURE_MODE, "exposure_individual");
        put(CaptureSetting.INTERNAL_SPLICING, "splicing_base_enable");
        put(CaptureSetting.HDR_STATUS, "hdr_switch");
        put(CaptureSetting.PHOTO_HDR_TYPE, "hdr_photo_mode");
        put(CaptureSetting.LIVE_BITRATE, "living_bitrate");
        put(CaptureSetting.I_LOG, "i_log_switch");
        put(CaptureSetting.ACCELERATE_FREQUENCY, "accelerate_frequency");
    }};

    // 配置文件限制索引字段
    private static final String KEY_HDR_SUPPORT = "hdr_support";
    private static final String KEY_ONETAKE_SUPPORT = "onetake_support";

    /**
     * Enum-to-string tables for the config. Lookups from a string walk the entries in insertion
     * order and return the first equal value, or null when none matches; matching is
     * case-sensitive.
     */
    private static final HashMap<PhotoHdrType, String> hdrTypeTransformMap = new LinkedHashMap<PhotoHdrType, String>() {{
        put(PhotoHdrType.HDR_OFF, "OFF");
        put(PhotoHdrType.HDR_ON, "ON");
        put(PhotoHdrType.HDR_AEB, "AEB");
    }};

    private static final HashMap<GammaMode, String> gammaModeTransformMap = new LinkedHashMap<GammaMode, String>() {{
        put(GammaMode.STAND, "STANDARD");
        put(GammaMode.LOG, "LOG");
        put(GammaMode.VIVID, "VIVID");
        put(GammaMode.FLAT, "FLAT");
    }};

    private static final HashMap<PanoExposureMode, String> panoExposureModeTransformMap = new LinkedHashMap<PanoExposureMode, String>() {{
        put(PanoExposureMode.OFF, "off");
        put(PanoExposureMode.LIGHT, "light_individual");
        put(PanoExposureMode.LSOLATED, "individual");
    }};

    private static final HashMap<Exposure, String> exposureTransformMap = new LinkedHashMap<Exposure, String>() {{
        put(Exposure.AUTO, "AUTO");
        put(Exposure.ADAPTIVE, "ADAPTIVE");
        put(Exposure.MANUAL, "MANUAL");
        put(Exposure.ISO_FIRST, "ISO_PRIORITY");
        put(Exposure.SHUTTER_FIRST, "SHUTTER_PRIORITY");
        put(Exposure.FULL_AUTO, "FULL_AUTO");
    }};

    /**
     * DNG is written as RAW in the config; every other name here is spelled like its constant.
     */
    private static final HashMap<RawType, String> rawTypeTransformMap = new LinkedHashMap<RawType, String>() {{
        put(RawType.OFF, "OFF");
        put(RawType.DNG, "RAW");
        put(RawType.PURESHOT, "PURESHOT");
        put(RawType.PURESHOT_RAW, "PURESHOT_RAW");
        put(RawType.INSP, "INSP");
        put(RawType.INSP_RAW, "INSP_RAW");
    }};

    /**
     * Parses jsonStr on an io thread, flattens the object under jsonKey into the static maps, then
     * calls onSuccess on the Android main thread. Any exception thrown during the work goes to
     * onFailed with its message. Queries made before a callback arrives may see old, empty or
     * partly filled maps.
     */
    public static void initCameraParams(String jsonKey, String jsonStr, CameraParamsParserCallback callback) {
        Observable.create(
                        (ObservableOnSubscribe<Integer>) emitter -> {
                            // A malformed string throws here, before any map is cleared, so the
                            // previous load stays intact.
                            JsonParser parser = new JsonParser();
                            JsonObject jsonObject = parser.parse(jsonStr).getAsJsonObject();
                            JsonObject camerJsonObject = jsonObject.getAsJsonObject(jsonKey);

                            /* 清除已解析内容 begin */
                            cameraParamMap.clear();
                            // Clearing happens only after the JSON has parsed and the jsonKey
                            // member has been read. An exception from here on, for example from a
                            // value that is neither array nor object, leaves the maps partly
                            // filled.
                            dependOnMap.clear();
                            dependOnPatternMap.clear();
                            /* 清除已解析内容 end */

                            parsesCameraParamsJson(camerJsonObject, "");

                            // A single item signals completion; the subscriber ignores its value.
                            emitter.onNext(0);
                        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        ignore -> {
                            callback.onSuccess();
                        },
                        error -> {
                            callback.onFailed(error.getMessage());
                        });
    }

    /**
     * Every array in the config under its full '#' path, for example
     * VIDEO_NORMAL#record_resolution#list#default mapped to the strings of that array. It is
     * shared by all instances and rebuilt by each load.
     */
    private static final Map<String, List<String>> cameraParamMap = new HashMap<>();
    /**
     * For each path ending in list, the names of its array members in JSON order, for example
     * VIDEO_NORMAL#record_resolution#list mapped to default and the '|'-joined tuples.
     * getDependOnValue splits these names to recover dependency values.
     */
    private static final Map<String, List<String>> dependOnMap = new HashMap<>();
    /**
     * Caches one regex per mode name for spotting MODE#setting#depend_on keys. It is cleared with
     * the other maps, so a reload recompiles the patterns.
     */
    private static final Map<String, Pattern> dependOnPatternMap = new HashMap<>();

    /**
     * Depth-first walk: objects recurse with their path as the new prefix, and arrays become leaf
     * lists. Gson keeps member order, so member names reach dependOnMap in file order.
     */
    private static void parsesCameraParamsJson(JsonObject jsonObject, String varPrefix) {
        String key;
        for (Map.Entry<String, JsonElement> jsonEntry : jsonObject.entrySet()) {
            JsonElement jsonElement = jsonEntry.getValue();
            // Top-level members keep their bare name, so the sub-mode arrays are stored as
            // video_sub_mode and its siblings, without a leading '#'.
            if (varPrefix.isEmpty()) {
                key = jsonEntry.getKey();
            } else {
                key = CameraParamsParser.getMapKey(varPrefix, jsonEntry.getKey());
            }
            if (jsonElement.isJsonArray()) {
                // A plain suffix test on the parent path text. Any array directly inside an object
                // whose path ends in those four letters is recorded as a dependency tuple.
                if (varPrefix.endsWith(KEY_LIST)) {
                    if (!dependOnMap.containsKey(varPrefix)) {
                        dependOnMap.put(varPrefix, new ArrayList<>());
                    }
                    List<String> param = dependOnMap.get(varPrefix);
                    param.add(jsonEntry.getKey());
                }

                JsonArray jsonArray = (JsonArray) jsonElement;
                List<String> stringList = new ArrayList<>();
                for (JsonElement element : jsonArray) {
                    // Each element is stored as its string form, so a number 30 in the array
                    // becomes the text 30.
                    stringList.add(element.getAsString());
                }
                cameraParamMap.put(key, stringList);
            } else {
                // Anything that is not an array is cast to an object. A primitive or null value
                // throws ClassCastException, which ends the load through onFailed.
                JsonObject jsonObj = (JsonObject) jsonElement;
                parsesCameraParamsJson(jsonObj, key);
            }
        }
    }

    /**
     * Reverse lookup of captureModeTransformMap; unknown names give null, which the callers filter
     * out.
     */
    private CaptureMode findCaptureModeByName(String name) {
        for (Map.Entry<CaptureMode, String> entry : captureModeTransformMap.entrySet()) {
            if (Objects.equals(entry.getValue(), name)) {
                return entry.getKey();
            }
        }
        return null;
    }

    private CaptureSetting findCaptureSettingByName(String name, CaptureMode captureMode) {
        CaptureSetting captureSetting = captureSettingTransformMap.entrySet()
                .stream().filter(entry -> entry.getValue().equals(name))
                .map(Map.Entry::getKey)
                .findFirst()
                .orElse(null);

        // In HDR_CAPTURE the shared exposure_bias name is taken as EV_INTERVAL. Every other mode
        // gets EV, because EV comes first in the table.
        if (captureMode == CaptureMode.HDR_CAPTURE && captureSetting == CaptureSetting.EV) {
            captureSetting = CaptureSetting.EV_INTERVAL;
        }

        return captureSetting;
    }

    public List<CaptureSetting> getSupportCaptureSettings(CaptureMode captureMode) {
        String captureModeName = captureModeTransformMap.getOrDefault(captureMode, "");
        // Reads MODE#support_attrs. Names that match no setting are dropped, and repeats are
        // removed while keeping first-seen config order.
        List<String> supportAttrList = cameraParamMap.getOrDefault(getMapKey(captureModeName, KEY_SUPPORT_ATTRS), new ArrayList<>());

        return supportAttrList.stream()
                .map(s -> findCaptureSettingByName(s, captureMode))
                .filter(Objects::nonNull).distinct()
                .collect(Collectors.toList());
    }

    public List<CaptureMode> getAllSupportCaptureMode() {
        List<CaptureMode> res = new ArrayList<>();
        // Concatenated in video, photo, live order; a mode listed under two categories would
        // appear twice.
        res.addAll(getSupportVideoCaptureMode());
        res.addAll(getSupportPhotoCaptureMode());
        res.addAll(getSupportLiveCaptureMode());
        return res;
    }

    public List<CaptureMode> getSupportVideoCaptureMode() {
        // Order follows the config array; names missing from captureModeTransformMap are skipped.
        List<String> videoNameList = cameraParamMap.getOrDefault(KEY_VIDEO_SUB_MODE, new ArrayList<>());
        return videoNameList.stream()
                .map(this::findCaptureModeByName)
                .filter(Objects::nonNull).collect(Collectors.toList());
    }

    public List<CaptureMode> getSupportLiveCaptureMode() {
        List<String> photoNameList = cameraParamMap.getOrDefault(KEY_LIVE_SUB_MODE, new ArrayList<>());
        return photoNameList.stream()
                .map(this::findCaptureModeByName)
                .filter(Objects::nonNull).collect(Collectors.toList());
    }

    public List<CaptureMode> getSupportPhotoCaptureMode() {
        List<String> photoNameList = cameraParamMap.getOrDefault(KEY_PHOTO_SUB_MODE, new ArrayList<>());
        return photoNameList.stream()
                .map(this::findCaptureModeByName)
                .filter(Objects::nonNull).collect(Collectors.toList());
    }

    /*--------------------------获取支持的拍摄参数--------------------------*/

    public List<RecordResolution> getSupportRecordResolutionList(CaptureMode captureMode) {
        // Like every getSupport*List getter, this fetches the string list chosen for the current
        // dependency values, converts each entry, and silently drops entries the converter rejects
        // with null. Resolutions decoded here take the live flag from the mode.
        return getParamFormCaptureMode(captureMode, CaptureSetting.RECORD_RESOLUTION).stream()
                .map((json -> videoResolutionTransform(json, captureMode.isLiveMode())))
                .filter(Objects::nonNull).collect(Collectors.toList());
    }

    public List<PhotoResolution> getSupportPhotoResolutionList(CaptureMode captureMode) {
        return getParamFormCaptureMode(captureMode, CaptureSetting.PHOTO_RESOLUTION).stream()
                .map(this::photoResolutionTransform)
                .filter(Objects::nonNull).collect(Collectors.toList());
    }

    public List<Exposure> getSupportExposureList(CaptureMode captureMode) {
        return getParamFormCaptureMode(captureMode, CaptureSetting.EXPOSURE).stream()
                .map(this::exposureTransform)
                .filter(Objects::nonNull).collect(Collectors.toList());
    }

    public List<Shutter> getSupportShutterList(CaptureMode captureMode) {
        return getParamFormCaptureMode(captureMode, CaptureSetting.SHUTTER).stream()
                .map(this::shutterTransform)
                .filter(Objects::nonNull).collect(Collectors.toList());
    }

    public List<ISO> getSupportISOList(CaptureMode captureMode) {
        return getParamFormCaptureMode(captureMode, CaptureSetting.ISO).stream()
                .map(this::isoTransform)
                .filter(Objects::nonNull).collect(Collectors.toList());
    }

    public List<EV> getSupportEVList(CaptureMode captureMode) {
        return getParamFormCaptureMode(captureMode, CaptureSetting.EV).stream()
                .map(this::evTransform)
                .filter(Objects::nonNull).collect(Collectors.toList());
    }

    public List<EVInterval> getSupportEVIntervalList(CaptureMode captureMode) {
        return getParamFormCaptureMode(captureMode, CaptureSetting.EV_INTERVAL).stream()
                .map(this::evIntervalTransform)
                .filter(Objects::nonNull).collect(Collectors.toList());
    }

    public List<WB> getSupportWBList(CaptureMode captureMode) {
        return getParamFormCaptureMode(captureMode, CaptureSetting.WB).stream()
                .map(this::wbTransform)
                .filter(Objects::nonNull).collect(Collectors.toList());
    }

    public List<AEB> getSupportAEBList(CaptureMode captureMode) {
        return getParamFormCaptureMode(captureMode, CaptureSetting.AEB).stream()
                .map(this::aebTransform)
                .filter(Objects::nonNull).collect(Collectors.toList());
    }

    public List<Interval> getSupportIntervalList(CaptureMode captureMode) {
        return getParamFormCaptureMode(captureMode, CaptureSetting.INTERVAL).stream()
                .map(this::intervalTransform)
                .filter(Objects::nonNull).collect(Collectors.toList());
    }

    public List<GammaMode> getSupportGammaModeList(CaptureMode captureMode) {
        return getParamFormCaptureMode(captureMode, CaptureSetting.GAMMA_MODE).stream()
                .map(this::gammaModeTransform)
                .filter(Objects::nonNull).collect(Collectors.toList());
    }

    public List<RawType> getSupportRawTypeList(CaptureMode captureMode) {
        return getParamFormCaptureMode(captureMode, CaptureSetting.RAW_TYPE).stream()
                .map(this::rawTypeTransform)
                .filter(Objects::nonNull).collect(Collectors.toList());
    }

    public List<RecordDuration> getSupportRecordDurationList(CaptureMode captureMode) {
        return getParamFormCaptureMode(captureMode, CaptureSetting.RECORD_DURATION).stream()
                .map(this::recordDurationTransform)
                .filter(Objects::nonNull).collect(Collectors.toList());
    }

    public List<Latency> getSupportLatencyList(CaptureMode captureMode) {
        return getParamFormCaptureMode(captureMode, CaptureSetting.LATENCY).stream()
                .map(this::latencyTransform)
                .filter(Objects::nonNull).collect(Collectors.toList());
    }

    public List<DarkEisType> getSupportDarkEisList(CaptureMode captureMode) {
        return getParamFormCaptureMode(captureMode, CaptureSetting.DARK_EIS_ENABLE).stream()
                .map(this::darkEisTypeTransform)
                .filter(Objects::nonNull).collect(Collectors.toList());
    }

    public List<BurstCapture> getSupportBurstCaptureList(CaptureMode captureMode) {
        return getParamFormCaptureMode(captureMode, CaptureSetting.BURST_CAPTURE).stream()
                .map(this::burstCaptureTransform)
                .filter(Objects::nonNull).collect(Collectors.toList());
    }

    public List<PanoExposureMode> getSupportPanoExposureModeList(CaptureMode captureMode) {
        return getParamFormCaptureMode(captureMode, CaptureSetting.PANO_EXPOSURE_MODE).stream()
                .map(this::panoExposureModeTransform)
                .filter(Objects::nonNull).collect(Collectors.toList());
    }

    public List<InternalSplicing> getSupportInternalSplicingList(CaptureMode captureMode) {
        return getParamFormCaptureMode(captureMode, CaptureSetting.INTERNAL_SPLICING).stream()
                .map(this::internalSplicingTransform)
                .filter(Objects::nonNull).collect(Collectors.toList());
    }

    public List<HdrStatus> getSupportHDRStatusList(CaptureMode captureMode) {
        // An explicit hdr_switch list in the config takes precedence.
        List<HdrStatus> supportList = getParamFormCaptureMode(captureMode, CaptureSetting.HDR_STATUS).stream()
                .map(this::hdrStatusTransform)
                .filter(Objects::nonNull).collect(Collectors.toList());

        if (!supportList.isEmpty()) {
            return supportList;
        }

        // Without that list, HDR on and off are offered when the mode has hdr_support resolutions
        // but no hdr_photo_mode list. The hdr_support strings are decoded as photo sizes for photo
        // modes and as record resolutions otherwise, and entries that fail to decode do not count.
        boolean hasPhotoResolution = true;
        if (captureMode.isPhotoMode()) {
            hasPhotoResolution = !getSupportHdrPhotoResolutionList(captureMode).isEmpty();
        } else {
            hasPhotoResolution = !getSupportHdrRecordResolutionList(captureMode).isEmpty();
        }
        boolean hasPhotoHdrType = !getSupportPhotoHdrTypeList(captureMode).isEmpty();
        if (hasPhotoResolution && !hasPhotoHdrType) {
            // Both List.of here and Collections.EMPTY_LIST below are immutable, so callers must
            // copy before editing.
            return List.of(HdrStatus.ON, HdrStatus.OFF);
        }
        return Collections.EMPTY_LIST;

    }

    /**
     * hdr_support goes through the same depend_on and default selection as a normal setting, only
     * by its raw config name.
     */
    private List<PhotoResolution> getSupportHdrPhotoResolutionList(CaptureMode captureMode) {
        return getParamFormCaptureMode(captureMode, KEY_HDR_SUPPORT).stream()
                .map(this::photoResolutionTransform)
                .filter(Objects::nonNull).collect(Collectors.toList());
    }

    private List<RecordResolution> getSupportHdrRecordResolutionList(CaptureMode captureMode) {
        return getParamFormCaptureMode(captureMode, KEY_HDR_SUPPORT).stream()
                .map((json -> videoResolutionTransform(json, captureMode.isLiveMode())))
                .filter(Objects::nonNull).collect(Collectors.toList());
    }

    /**
     * Unlike the other getters, this one keeps nulls. An unrecognised name therefore still makes
     * the list non-empty, which stops the ON/OFF fallback in getSupportHDRStatusList.
     */
    public List<PhotoHdrType> getSupportPhotoHdrTypeList(CaptureMode captureMode) {
        return getParamFormCaptureMode(captureMode, CaptureSetting.PHOTO_HDR_TYPE).stream()
                .map(this::hdrTypeTransform)
                .collect(Collectors.toList());
    }

    /**
     * Digits are pulled out of each entry before the lookup. An entry with no digits throws
     * NumberFormatException out of this method instead of being skipped.
     */
    public List<LiveBitrate> getSupportLiveBitrateList(CaptureMode captureMode) {
        return getParamFormCaptureMode(captureMode, CaptureSetting.LIVE_BITRATE).stream()
                .map((str) -> LiveBitrate.nativeValueOf(convertToInt(str)))
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    public List<ILogStatus> getSupportILogStatusList(CaptureMode captureMode) {
        return getParamFormCaptureMode(captureMode, CaptureSetting.I_LOG).stream()
                .map(this::iLogStatusTransform)
                .filter(Objects::nonNull).collect(Collectors.toList());
    }

    public List<AccelerateFrequency> getSupportAccelerateFrequencyList(CaptureMode captureMode) {
        return getParamFormCaptureMode(captureMode, CaptureSetting.ACCELERATE_FREQUENCY).stream()
                .map(this::accelerateFrequencyTransform)
                .filter(Objects::nonNull).collect(Collectors.toList());
    }

    public List<ISOTopLimit> getSupportISOTopLimitList(CaptureMode captureMode) {
        return getParamFormCaptureMode(captureMode, CaptureSetting.ISO_TOP_LIMIT).stream()
                .map(this::isoTopLimitTransform)
                .filter(Objects::nonNull).collect(Collectors.toList());
    }

    /* --------------------------获取此拍摄模式下该拍摄参数依赖的拍摄参数列表-------------------------- */
    public List<RecordResolution> getDependOnRecordResolution(CaptureMode captureMode, CaptureSetting dpdCaptureSetting) {
        return getDependOnValue(captureMode, dpdCaptureSetting, CaptureSetting.RECORD_RESOLUTION,
                (json -> videoResolutionTransform(json, captureMode.isLiveMode())));
    }

    public List<PhotoResolution> getDependOnPhotoResolution(CaptureMode captureMode, CaptureSetting dpdCaptureSetting) {
        return getDependOnValue(captureMode, dpdCaptureSetting, CaptureSetting.PHOTO_RESOLUTION, this::photoResolutionTransform);
    }

    public List<Exposure> getDependOnExposure(CaptureMode captureMode, CaptureSetting dpdCaptureSetting) {
        return getDependOnValue(captureMode, dpdCaptureSetting, CaptureSetting.EXPOSURE, this::exposureTransform);
    }

    public List<Shutter> getDependOnShutter(CaptureMode captureMode, CaptureSetting dpdCaptureSetting) {
        return getDependOnValue(captureMode, dpdCaptureSetting, CaptureSetting.SHUTTER, this::shutterTransform);
    }

    public List<ISO> getDependOnISO(CaptureMode captureMode, CaptureSetting dpdCaptureSetting) {
        return getDependOnValue(captureMode, dpdCaptureSetting, CaptureSetting.ISO, this::isoTransform);
    }

    public List<EV> getDependOnEV(CaptureMode captureMode, CaptureSetting dpdCaptureSetting) {
        return getDependOnValue(captureMode, dpdCaptureSetting, CaptureSetting.EV, this::evTransform);
    }

    public List<EVInterval> getDependOnEVInterval(CaptureMode captureMode, CaptureSetting dpdCaptureSetting) {
        return getDependOnValue(captureMode, dpdCaptureSetting, CaptureSetting.EV_INTERVAL, this::evIntervalTransform);
    }

    public List<WB> getDependOnWB(CaptureMode captureMode, CaptureSetting dpdCaptureSetting) {
        return getDependOnValue(captureMode, dpdCaptureSetting, CaptureSetting.WB, this::wbTransform);
    }

    public List<AEB> getDependOnAEB(CaptureMode captureMode, CaptureSetting dpdCaptureSetting) {
        return getDependOnValue(captureMode, dpdCaptureSetting, CaptureSetting.AEB, this::aebTransform);
    }

    public List<Interval> getDependOnInterval(CaptureMode captureMode, CaptureSetting dpdCaptureSetting) {
        return getDependOnValue(captureMode, dpdCaptureSetting, CaptureSetting.INTERVAL, this::intervalTransform);
    }

    public List<GammaMode> getDependOnGammaMode(CaptureMode captureMode, CaptureSetting dpdCaptureSetting) {
        return getDependOnValue(captureMode, dpdCaptureSetting, CaptureSetting.GAMMA_MODE, this::gammaModeTransform);
    }

    public List<RawType> getDependOnRawType(CaptureMode captureMode, CaptureSetting dpdCaptureSetting) {
        return getDependOnValue(captureMode, dpdCaptureSetting, CaptureSetting.RAW_TYPE, this::rawTypeTransform);
    }

    public List<RecordDuration> getDependOnRecordDuration(CaptureMode captureMode, CaptureSetting dpdCaptureSetting) {
        return getDependOnValue(captureMode, dpdCaptureSetting, CaptureSetting.RECORD_DURATION, this::recordDurationTransform);
    }

    public List<Latency> getDependOnLatency(CaptureMode captureMode, CaptureSetting dpdCaptureSetting) {
        return getDependOnValue(captureMode, dpdCaptureSetting, CaptureSetting.LATENCY, this::latencyTransform);
    }

    public List<DarkEisType> getDependOnDarkEis(CaptureMode captureMode, CaptureSetting dpdCaptureSetting) {
        return getDependOnValue(captureMode, dpdCaptureSetting, CaptureSetting.DARK_EIS_ENABLE, this::darkEisTypeTransform);
    }

    public List<BurstCapture> getDependOnBurstCapture(CaptureMode captureMode, CaptureSetting dpdCaptureSetting) {
        return getDependOnValue(captureMode, dpdCaptureSetting, CaptureSetting.BURST_CAPTURE, this::burstCaptureTransform);
    }

    public List<PanoExposureMode> getDependOnPanoExposureMode(CaptureMode captureMode, CaptureSetting dpdCaptureSetting) {
        return getDependOnValue(captureMode, dpdCaptureSetting, CaptureSetting.PANO_EXPOSURE_MODE, this::panoExposureModeTransform);
    }

    public List<InternalSplicing> getDependOnInternalSplicing(CaptureMode captureMode, CaptureSetting dpdCaptureSetting) {
        return getDependOnValue(captureMode, dpdCaptureSetting, CaptureSetting.INTERNAL_SPLICING, this::internalSplicingTransform);
    }

    public List<ISOTopLimit> getDependOnISOTopLimit(CaptureMode captureMode, CaptureSetting dpdCaptureSetting) {
        return getDependOnValue(captureMode, dpdCaptureSetting, CaptureSetting.ISO_TOP_LIMIT, this::isoTopLimitTransform);
    }

    /**
     * 获取此拍摄模式下依赖于该拍摄参数的拍摄参数列表
     *
     * @param captureMode    父拍摄模式
     * @param captureSetting 查询的拍摄参数
     * @return 依赖的参数
     */
    public List<CaptureSetting> getDependOnList(CaptureMode captureMode, CaptureSetting captureSetting) {
        // Reverse of depend_on: finds the settings of this mode whose depend_on array names
        // captureSetting. Results follow HashMap iteration, so their order is unspecified. A
        // matched name shared by two settings, such as exposure_bias, adds both.
        String captureModeName = captureModeTransformMap.getOrDefault(captureMode, "");
        String captureSettingName = captureSettingTransformMap.getOrDefault(captureSetting, "");

        List<CaptureSetting> dependOnList = new ArrayList<>();

        // Compiled once per mode name and cached until the next load. The mode name goes into the
        // regex unquoted, which works because the names in captureModeTransformMap hold only
        // capitals and underscores.
        Pattern p = dependOnPatternMap.get(captureModeName);
        if (p == null) {
            p = Pattern.compile(captureModeName + "#([a-z_]*)#" + KEY_DEPEND_ON);
            dependOnPatternMap.put(captureModeName, p);
        }

        // Scans every flattened key. A hit needs an array that contains the setting name and a key
        // of the form MODE#name#depend_on, where name may hold only lowercase letters and
        // underscores.
        for (Map.Entry<String, List<String>> entry : cameraParamMap.entrySet()) {
            // 排除自身
            if (Objects.equals(entry.getKey(), getMapKey(captureModeName, captureSettingName, KEY_DEPEND_ON))) {
                continue;
            }
            List<String> tmpList = entry.getValue();
            // 筛选出包含 自身值 的配置项 {cameraMode:[a#depend_on,b#depend_on]}
            if (tmpList.contains(captureSettingName)) {
                // 筛选出特定key， {a, b}
                Matcher m = p.matcher(entry.getKey());
                // matches() requires the whole key to fit, so deeper paths such as
                // MODE#x#list#default are rejected even when their arrays contain the name.
                if (m.matches()) {
                    String group = m.group(1);
                    if (group != null) {
                        // There is no break, so every setting sharing the matched name is added,
                        // for example both EV and EV_INTERVAL for exposure_bias.
                        for (Map.Entry<CaptureSetting, String> settingEntry : captureSettingTransformMap.entrySet()) {
                            if (group.equals(settingEntry.getValue())) {
                                dependOnList.add(settingEntry.getKey());
                            }
                        }
                    }
                }
            }
        }
        return dependOnList;
    }

    /**
     * Recovers, from the member names of MODE#setting#list, the values that dependOnCaptureSetting
     * takes in them, decoded by outerFunction.
     */
    private <R> List<R> getDependOnValue(CaptureMode captureMode, CaptureSetting captureSetting,
                                         CaptureSetting dependOnCaptureSetting, Function<String, R> outerFunction) {
        String captureModeName = captureModeTransformMap.getOrDefault(captureMode, "");
        String captureSettingName = captureSettingTransformMap.getOrDefault(captureSetting, "");
        String dependOnCaptureSettingName = captureSettingTransformMap.getOrDefault(dependOnCaptureSetting, "");

        List<String> dependCaptureSettingList = cameraParamMap.get(getMapKey(captureModeName, captureSettingName, KEY_DEPEND_ON));
        // An unmapped mode or setting becomes an empty segment, finds no depend_on array and ends
        // here with an empty list.
        if (dependCaptureSettingList == null || dependCaptureSettingList.isEmpty()) {
            return new ArrayList<>();
        }

        // The position of the dependency in depend_on is its position inside each '|'-joined
        // tuple. Example: depend_on is exposure_program, record_resolution and the list members
        // are MANUAL|3840_2160_30 and AUTO|1920_1080_60. Asking for record_resolution gives index
        // 1, so 3840_2160_30 and 1920_1080_60 are decoded.
        int index = dependCaptureSettingList.indexOf(dependOnCaptureSettingName);
        if (index == -1) {
            return new ArrayList<>();
        }

        String mapKey = getMapKey(captureModeName, captureSettingName, KEY_LIST);
        List<R> valueList = new ArrayList<>();

        List<String> tempList = dependOnMap.get(mapKey);
        // No list object exists for this setting in the config.
        if (tempList == null) {
            return valueList;
        }

        // The default member is also split and passed to the converter, and it survives only if
        // the converter accepts that text. Duplicates are kept, one for each member that carries
        // the value. Members with too few parts are skipped.
        for (String temp : tempList) {
            String[] values = temp.split("\\|");
            if (index < values.length) {
                R value = outerFunction.apply(values[index]);
                if (value != null) {
                    valueList.add(value);
                }
            }
        }
        return valueList;
    }

    /**
     * Joins segments with '#' without escaping; empty segments stay, so getMapKey("", "x") is #x.
     */
    private static String getMapKey(String... keys) {
        StringBuilder mapKeyBuilder = new StringBuilder();
        for (int i = 0; i < keys.length; i++) {
            if (i > 0) {
                mapKeyBuilder.append(MAP_KEY_DELIMITER);
            }
            mapKeyBuilder.append(keys[i]);
        }
        return mapKeyBuilder.toString();
    }

    /**
     * Settings without a config name look up paths with an empty segment, such as
     * MODE##list#default.
     */
    private List<String> getParamFormCaptureMode(CaptureMode captureMode, CaptureSetting captureSetting) {
        return getParamFormCaptureMode(captureMode, captureSettingTransformMap.getOrDefault(captureSetting, ""));
    }

    /**
     * Selects the allowed-value strings for one setting in one mode from the camera's present
     * state. It reads MODE#setting#depend_on, asks the camera for each named setting's current
     * value, and encodes each value as the config writes it. The values are joined with '|' in
     * depend_on order and looked up under MODE#setting#list#<joined>. When nothing was joined or
     * that key is absent, MODE#setting#list#default is used, or an empty list if that is absent
     * too.
     */
    private List<String> getParamFormCaptureMode(CaptureMode captureMode, String captureSettingKey) {
        String captureModeName = captureModeTransformMap.getOrDefault(captureMode, "");
        String listMapKey = getMapKey(captureModeName, captureSettingKey, KEY_LIST);
        List<String> dependOnList;
        StringBuilder dependOnValueSb = new StringBuilder();
        String dependOnMapKey;

        dependOnMapKey = getMapKey(captureModeName, captureSettingKey, KEY_DEPEND_ON);
        dependOnList = cameraParamMap.getOrDefault(dependOnMapKey, new ArrayList<>());

        // Each dependency name is tried as a CaptureSetting first, then as one of the string-only
        // names. A name neither branch knows, or a camera value of null, yields null and is
        // filtered out.
        List<String> dependOnValueList = dependOnList.stream()
                .map((s -> {
                    CaptureSetting captureSetting = findCaptureSettingByName(s, captureMode);
                    if (captureSetting != null) {
                        Object captureSettingValue = this.getCaptureSettingValue(captureMode, captureSetting);
                        if (captureSettingValue == null) {
                            return null;
                        }
                        return this.transformSettingValueToJsonValue(captureSetting, captureSettingValue);
                    }
                    Object captureSettingValue = this.getCaptureSettingValue(captureMode, s);
                    if (captureSettingValue == null) {
                        return null;
                    }
                    return this.transformSettingValueToJsonValue(s, captureSettingValue);
                }))
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
        // Example: depend_on is exposure_program, exposure_iso, the camera is in MANUAL, and the
        // ISO's nativeValue is 400, which gives MANUAL|400. A dropped value shortens the tuple, so
        // the key is looked up without that position.
        for (int i = 0; i < dependOnValueList.size(); ++i) {
            if (i != 0) {
                dependOnValueSb.append('|');
            }
            dependOnValueSb.append(dependOnValueList.get(i));
        }
        String dependOnListMapKey = getMapKey(listMapKey, dependOnValueSb.toString());

        // The length test keeps a mode with no dependencies from using a key that ends in an empty
        // segment.
        if (dependOnValueSb.length() != 0 && cameraParamMap.containsKey(dependOnListMapKey)) {
            return cameraParamMap.getOrDefault(dependOnListMapKey, new ArrayList<>());
        } else {
            return cameraParamMap.getOrDefault(getMapKey(listMapKey, KEY_DEFAULT_VALUE), new ArrayList<>());
        }
    }

    /**
     * Encodes the string-only dependency values. The casts require a RecordResolution, an Integer
     * or a Boolean for the matching name, as getCaptureSettingValue(CaptureMode, String) returns,
     * and any other name gives null.
     */
    private String transformSettingValueToJsonValue(String captureSettingJsonKey, Object captureSettingValue) {
        if (RECORD_RESOLUTION_WIDE_ANGLE.equals(captureSettingJsonKey)) {
            RecordResolution recordResolution = (RecordResolution) captureSettingValue;
            int subResId = recordResolution.width;
            int subRes = recordResolution.height;
            int fps = recordResolution.fps;
            // The wide-angle form appends the type as a fourth part when it is not NORMAL; width
            // 2560, height 1440, fps 30 with NORMAL gives 2560_1440_30.
            String jsonValue = subResId + "_" + subRes + "_" + fps;
            if (recordResolution.type != ResolutionType.NORMAL) {
                jsonValue += "_" + recordResolution.type.type;
            }
            return jsonValue;
        } else if (FOV_TYPE_SLIDE.equals(captureSettingJsonKey)) {
            int val = (int) captureSettingValue;
            return String.valueOf(val);
        } else if (GIMBAL_VIEW.equals(captureSettingJsonKey)) {
            int val = (int) captureSettingValue;
            // The view number is replaced by the config key that CameraProtoValueParser gives for
            // it.
            return CameraProtoValueParser.getProtoKeyByValue(GIMBAL_VIEW, val);
        } else if (PURE_VIDEO_ENHANCE_SWITCH.equals(captureSettingJsonKey)) {
            boolean val = (boolean) captureSettingValue;
            return String.valueOf(val);
        } else if (SPLICING_BASE_ENABLE.equals(captureSettingJsonKey)) {
            boolean val = (boolean) captureSettingValue;
            return String.valueOf(val);
        }
        return null;
    }

    /**
     * Encodes a typed value in the spelling the config uses, the inverse of the *Transform parsers
     * below. Each case casts to the type that getCaptureSettingValue returns for the same setting.
     */
    private String transformSettingValueToJsonValue(CaptureSetting captureSetting, Object captureSettingValue) {
        switch (captureSetting) {
            case RECORD_RESOLUTION:
                RecordResolution recordResolution = (RecordResolution) captureSettingValue;
                // No type suffix here, unlike the wide-angle encoding: 3840, 2160, 30 gives
                // 3840_2160_30.
                return recordResolution.width + "_" + recordResolution.height + "_" + recordResolution.fps;
            case PHOTO_RESOLUTION:
                PhotoResolution photoResolution = (PhotoResolution) captureSettingValue;
                return photoResolution.width + "_" + photoResolution.height;
            case EXPOSURE:
                return exposureTransformMap.get((Exposure) captureSettingValue);
            case SHUTTER:
                return String.valueOf(((Shutter) captureSettingValue).nativeValue);
            case SHUTTER_MODE:
                return String.valueOf(((ShutterMode) captureSettingValue).nativeValue);
            case ISO:
                return String.valueOf(((ISO) captureSettingValue).nativeValue);
            case ISO_TOP_LIMIT:
                return String.valueOf(((ISOTopLimit) captureSettingValue).nativeValue);
            case EV:
                int ev = ((EV) captureSettingValue).nativeValue;
                // nativeValue is in tenths: 10 gives 1, 15 gives 1.5, -10 gives -1 and -5 gives
                // -0.5. Whole values are written without .0, so 1 rather than 1.0.
                return (ev % 10 == 0) ? String.valueOf(Math.floorDiv(ev, 10)) : String.valueOf((double) ev / 10);
            case EV_INTERVAL:
                int evInterval = ((EVInterval) captureSettingValue).nativeValue;
                return (evInterval % 10 == 0) ? String.valueOf(Math.floorDiv(evInterval, 10)) : String.valueOf((double) evInterval / 10);
            case WB:
                return String.valueOf(((WB) captureSettingValue).nativeValue);
            case AEB:
                return String.valueOf(((AEB) captureSettingValue).nativeValue);
            case INTERVAL:
                int value = ((Interval) captureSettingValue).nativeValue;
                // Milliseconds to seconds: 3000 gives 3, 500 gives 0.5 and 1500 gives 1.5.
                return (value % 1000 == 0) ? String.valueOf(Math.floorDiv(value, 1000)) : String.valueOf((double) value / 1000);
            case GAMMA_MODE:
                return gammaModeTransformMap.get((GammaMode) captureSettingValue);
            case RAW_TYPE:
                return rawTypeTransformMap.get((RawType) captureSettingValue);
            case RECORD_DURATION:
                return String.valueOf(((RecordDuration) captureSettingValue).nativeValue);
            case LATENCY:
                return String.valueOf(((Latency) captureSettingValue).nativeValue);
            case DARK_EIS_ENABLE:
                return String.valueOf(((DarkEisType) captureSettingValue).nativeValue);
            case PANO_EXPOSURE_MODE:
                return String.valueOf(((PanoExposureMode) captureSettingValue).nativeValue);
            case BURST_CAPTURE:
                // Only the shot count is written.
                return String.valueOf(((BurstCapture) captureSettingValue).num);
            case INTERNAL_SPLICING:
                return String.valueOf(((InternalSplicing) captureSettingValue).nativeValue);
            case HDR_STATUS:
                return String.valueOf(((HdrStatus) captureSettingValue).nativeValue);
            case PHOTO_HDR_TYPE:
                // Uses the type's own jsonKey, not hdrTypeTransformMap.
                return ((PhotoHdrType) captureSettingValue).jsonKey;
            case I_LOG:
                return String.valueOf(((ILogStatus) captureSettingValue).nativeValue);
            case ACCELERATE_FREQUENCY:
                return String.valueOf(((AccelerateFrequency) captureSettingValue).nativeValue);
            default:
                return null;
        }

    }

    /**
     * Reads the current value of a setting for this mode from the camera, wrapped in its model
     * type. The wrapper's nativeValueOf decides what an unknown raw value becomes. Settings not in
     * the switch give null, which the caller drops.
     */
    private Object getCaptureSettingValue(CaptureMode captureMode, CaptureSetting captureSetting) {
        switch (captureSetting) {
            case RECORD_RESOLUTION:
                // A fresh provider is created from the camera on each call.
                RecordResolutionProvider recordResolutionProvider = new RecordResolutionProvider(this.baseCamera);
                return recordResolutionProvider.resolve(captureMode);
            case PHOTO_RESOLUTION:
                return PhotoResolution.nativeValueOf(this.baseCamera.getPhotoResolutionId(captureMode.nativeValue));
            case EXPOSURE:
                return ExposureResolver.resolve(captureMode, this.baseCamera, captureMode.nativeValue);
            case SHUTTER:
                return Shutter.nativeValueOf(this.baseCamera.getShutter(captureMode.nativeValue, captureMode.isVideoMode()));
            case SHUTTER_MODE:
                return ShutterMode.nativeValueOf(this.baseCamera.getSportModeLevel(captureMode.nativeValue));
            case ISO:
                return ISO.nativeValueOf(this.baseCamera.getISO(captureMode.nativeValue, captureMode.isVideoMode()));
            case ISO_TOP_LIMIT:
                return ISOTopLimit.nativeValueOf(this.baseCamera.getISOTopLimit(captureMode.nativeValue));
            case EV:
                return EV.nativeValueOf(this.baseCamera.getExposureEV(captureMode.nativeValue));
            case EV_INTERVAL:
                return EVInterval.nativeValueOf(this.baseCamera.getExposureEV(captureMode.nativeValue));
            case WB:
                // These four camera types report white balance by id; all others report the value
                // itself.
                if (CameraType.getForType(this.baseCamera.getCameraType()) == CameraType.AKIKO ||
                        CameraType.getForType(this.baseCamera.getCameraType()) == CameraType.DRONE ||
                        CameraType.getForType(this.baseCamera.getCameraType()) == CameraType.ONEX2 ||
                        CameraType.getForType(this.baseCamera.getCameraType()) == CameraType.ONEX) {
                    return WB.nativeIdOf(this.baseCamera.getWhiteBalanceId(captureMode.nativeValue));
                }
                return WB.nativeValueOf(this.baseCamera.getWhiteBalanceValue(captureMode.nativeValue));
            case AEB:
                return AEB.nativeValueOf(this.baseCamera.getAEBCaptureNum(captureMode.nativeValue));
            case INTERVAL:
                // Taken from the timelapse parameters of the mode's timelapse kind, in the unit
                // that the INTERVAL encoding divides by 1000.
                return Interval.nativeValueOf(this.baseCamera.getTimelapseParams(captureMode.getTimelapseMode()).mIntervalMs);
            case GAMMA_MODE:
                return GammaMode.nativeValueOf(this.baseCamera.getGammaMode(captureMode.nativeValue));
            case RAW_TYPE:
                return RawType.nativeValueOf(this.baseCamera.getRawType(captureMode.nativeValue));
            case RECORD_DURATION:
                CameraType cameraType = CameraType.getForType(this.baseCamera.getCameraType());
                // X4, X5 and B2 read the loop duration for LOOPER_RECORDING and the maximum record
                // time otherwise. Other cameras use the timelapse duration when getTimelapseMode
                // is not -1, and the plain record duration when it is.
                boolean isGroup = cameraType == CameraType.X4 || cameraType == CameraType.X5 || cameraType == CameraType.B2;
                if (isGroup) {
                    if (captureMode == CaptureMode.LOOPER_RECORDING) {
                        return RecordDuration.nativeValueOf(this.baseCamera.getRecordDurationS(captureMode.nativeValue));
                    }
                    return RecordDuration.nativeValueOf(this.baseCamera.getMaxRecordTime(captureMode.nativeValue));
                }
                if (captureMode.getTimelapseMode() != -1) {
                    return RecordDuration.nativeValueOf(this.baseCamera.getTimelapseParams(captureMode.getTimelapseMode()).mDurationS);
                }
                return RecordDuration.nativeValueOf(this.baseCamera.getRecordDurationS(captureMode.nativeValue));
            case LATENCY:
                return Latency.nativeValueOf(this.baseCamera.getPhotoSelfTimer(captureMode.nativeValue));
            case DARK_EIS_ENABLE:
                return DarkEisType.nativeValueOf(this.baseCamera.getDarkEisEnable(captureMode.nativeValue));
            case PANO_EXPOSURE_MODE:
                return PanoExposureMode.nativeValueOf(this.baseCamera.getPanoExposureMode(captureMode.nativeValue));
            case BURST_CAPTURE:
                return BurstCapture.valueOf(this.baseCamera.getBurstCaptureNum(captureMode.nativeValue),
                        this.baseCamera.getBurstCaptureTime(captureMode.nativeValue));
            case INTERNAL_SPLICING:
                // Splicing is read without the mode.
                return InternalSplicing.nativeValueOf(this.baseCamera.getInternalSplicingEnable());
            case HDR_STATUS:
                return HdrStatus.nativeValueOf(this.baseCamera.getHdrStatus(captureMode.nativeValue));
            case PHOTO_HDR_TYPE:
                return PhotoHdrType.nativeValueOf(this.baseCamera.getPhotoHdrType(captureMode.nativeValue));
            case I_LOG:
                return ILogStatus.nativeValueOf(this.baseCamera.getILogSwitchStatus(captureMode.nativeValue));
            case ACCELERATE_FREQUENCY:
                return AccelerateFrequency.nativeValueOf(this.baseCamera.getAccelerateFrequency(captureMode.nativeValue));
        }

        return null;
    }

    /**
     * Reads the current values of the string-only dependency settings; a name not handled here
     * gives null.
     */
    private Object getCaptureSettingValue(CaptureMode captureMode, String captureSettingJsonKey) {
        if (RECORD_RESOLUTION_WIDE_ANGLE.equals(captureSettingJsonKey)) {
            RenderVlpRes renderVlpRes = this.baseCamera.getRenderVlpRes(captureMode.nativeValue);
            // When the camera returns no render result, -1 is passed as the sub-resolution.
            return RecordResolution.nativeValueOf(renderVlpRes == null ? -1 : renderVlpRes.subRes, false, null);
        } else if (FOV_TYPE_SLIDE.equals(captureSettingJsonKey)) {
            return this.baseCamera.getRenderVlpZoom(captureMode.nativeValue);
        } else if (GIMBAL_VIEW.equals(captureSettingJsonKey)) {
            return this.baseCamera.getRenderVlpSelectFov(captureMode.nativeValue);
        } else if (PURE_VIDEO_ENHANCE_SWITCH.equals(captureSettingJsonKey)) {
            return this.baseCamera.getPureVideoEnhanceSwitch(captureMode.nativeValue);
        } else if (SPLICING_BASE_ENABLE.equals(captureSettingJsonKey)) {
            return this.baseCamera.getInternalSplicingEnable();
        }

        return null;
    }

    /**
     * Parses width_height_fps with an optional fourth type part, for example 3840_2160_30. Fewer
     * than three parts give null, and five or more are read as NORMAL because only exactly four
     * parts picks a type. Non-numeric parts throw NumberFormatException, which is not caught here
     * and leaves the calling getter.
     */
    private RecordResolution videoResolutionTransform(String json, boolean isLive) {
        String[] values = json.split("_");
        Integer width = null, height = null, fps = null;
        if (values.length >= 3) {
            width = Integer.parseInt(values[0]);
            height = Integer.parseInt(values[1]);
            fps = Integer.parseInt(values[2]);
        }
        ResolutionType resolutionType = ResolutionType.NORMAL;
        if (values.length == 4) {
            resolutionType = ResolutionType.typeValueOf(values[3]);
        }
        return width != null ? RecordResolution.sizeValueOf(width, height, fps, resolutionType, isLive) : null;
    }

    /**
     * Accepts exactly width_height; any other part count gives null, and non-numeric parts throw.
     */
    private PhotoResolution photoResolutionTransform(String json) {
        String[] values = json.split("_");
        Integer width = null, height = null;
        if (values.length == 2) {
            width = Integer.parseInt(values[0]);
            height = Integer.parseInt(values[1]);
        }
        return width != null ? PhotoResolution.sizeValueOf(width, height) : null;
    }

    private Exposure exposureTransform(String json) {
        for (Map.Entry<Exposure, String> entry : exposureTransformMap.entrySet()) {
            if (entry.getValue().equals(json)) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * Accepts a fraction such as 1/120, giving 1 divided by 120, or a plain number such as 2.
     * Parts after the second are ignored, and unparsable text gives null.
     */
    private Shutter shutterTransform(String json) {
        String[] values = json.split("/");
        Shutter val = null;
        try {
            if (values.length >= 2) {
                val = Shutter.nativeValueOf(Double.parseDouble(values[0]) / Double.parseDouble(values[1]));
            } else {
                val = Shutter.nativeValueOf(Double.parseDouble(json));
            }
        } catch (Exception e) {
            val = null;
        }
        return val;
    }

    /**
     * The integer converters below share this shape: parse a decimal int, hand it to the type's
     * nativeValueOf, and turn any exception into null so the getter drops the entry.
     */
    private ISO isoTransform(String json) {
        ISO val = null;
        try {
            val = ISO.nativeValueOf(Integer.parseInt(json));
        } catch (Exception e) {
            val = null;
        }
        return val;
    }

    private EV evTransform(String json) {
        EV val = null;
        try {
            // Config EV is decimal and is stored in tenths, so 1.5 gives 15 and -0.5 gives -5. The
            // cast truncates toward zero, so any digits past the first decimal are lost.
            val = EV.nativeValueOf((int) (Double.parseDouble(json) * 10));
        } catch (Exception e) {
            val = null;
        }
        return val;
    }

    private EVInterval evIntervalTransform(String json) {
        EVInterval val = null;
        try {
            // Only whole numbers are accepted, scaled to tenths: 2 gives 20, while 0.5 fails to
            // parse and gives null.
            val = EVInterval.nativeValueOf(Integer.parseInt(json) * 10);
        } catch (Exception e) {
            val = null;
        }
        return val;
    }

    private WB wbTransform(String json) {
        WB val = null;
        try {
            val = WB.nativeValueOf(Integer.parseInt(json));
        } catch (Exception e) {
            val = null;
        }
        return val;
    }

    private AEB aebTransform(String json) {
        AEB val = null;
        try {
            val = AEB.nativeValueOf(Integer.parseInt(json));
        } catch (Exception e) {
            val = null;
        }
        return val;
    }

    private Interval intervalTransform(String json) {
        Interval val = null;
        try {
            // Seconds to milliseconds through float, truncated: 0.5 gives 500 and 3 gives 3000.
            val = Interval.nativeValueOf((int) (Float.parseFloat(json) * 1000));
        } catch (Exception e) {
            val = null;
        }
        return val;
    }

    private GammaMode gammaModeTransform(String json) {
        for (Map.Entry<GammaMode, String> entry : gammaModeTransformMap.entrySet()) {
            if (entry.getValue().equals(json)) {
                return entry.getKey();
            }
        }
        return null;
    }

    private RawType rawTypeTransform(String json) {
        for (Map.Entry<RawType, String> entry : rawTypeTransformMap.entrySet()) {
            if (entry.getValue().equals(json)) {
                return entry.getKey();
            }
        }
        return null;
    }

    private RecordDuration recordDurationTransform(String json) {
        RecordDuration val = null;
        try {
            val = RecordDuration.nativeValueOf(Integer.parseInt(json));
        } catch (Exception e) {
            val = null;
        }
        return val;
    }

    private Latency latencyTransform(String json) {
        Latency val = null;
        try {
            val = Latency.nativeValueOf(Integer.parseInt(json));
        } catch (Exception e) {
            val = null;
        }
        return val;
    }

    private DarkEisType darkEisTypeTransform(String json) {
        DarkEisType val = null;
        try {
            // Any text other than true, in any letter case, reads as false rather than null.
            String lowerCaseJson = json.toLowerCase(Locale.ENGLISH);
            val = DarkEisType.nativeValueOf(Boolean.parseBoolean(lowerCaseJson));
        } catch (Exception e) {
            val = null;
        }
        return val;
    }

    /**
     * Expects count/time, so 10/2 gives count 10 and time 2. Fewer than two parts or non-numeric
     * parts give null.
     */
    private BurstCapture burstCaptureTransform(String json) {
        BurstCapture val = null;
        String[] split = json.split("/");
        if (split.length >= 2) {
            try {
                val = BurstCapture.valueOf(
                        Integer.parseInt(split[0]),
                        Integer.parseInt(split[1])
                );
            } catch (Exception e) {
                val = null;
            }
        }
        return val;
    }

    private PanoExposureMode panoExposureModeTransform(String json) {
        for (Map.Entry<PanoExposureMode, String> entry : panoExposureModeTransformMap.entrySet()) {
            if (entry.getValue().equals(json)) {
                return entry.getKey();
            }
        }
        return null;
    }

    private InternalSplicing internalSplicingTransform(String json) {
        InternalSplicing val = null;
        try {
            // Same rule as darkEisTypeTransform: only true, in any letter case, passes true to
            // nativeValueOf.
            String lowerCaseJson = json.toLowerCase(Locale.ENGLISH);
            val = InternalSplicing.nativeValueOf(Boolean.parseBoolean(lowerCaseJson));
        } catch (Exception e) {
            val = null;
        }
        return val;
    }

    private HdrStatus hdrStatusTransform(String json) {
        HdrStatus val = null;
        try {
            // As with the other boolean settings, any text except true, in any case, reads as
            // false.
            val = HdrStatus.nativeValueOf(Boolean.parseBoolean(json));
        } catch (Exception e) {
            val = null;
        }
        return val;
    }

    /**
     * Case-sensitive match against OFF, ON and AEB; anything else gives null.
     */
    private PhotoHdrType hdrTypeTransform(String json) {
        for (Map.Entry<PhotoHdrType, String> entry : hdrTypeTransformMap.entrySet()) {
            if (entry.getValue().equals(json)) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * Keeps only the digit characters and parses them, so a1b2 gives 12 and -5 gives 5. Text with
     * no digits, or more digits than an int holds, throws NumberFormatException to the caller.
     */
    private int convertToInt(String json) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < json.length(); i++) {
            char c = json.charAt(i);
            if (Character.isDigit(c)) {
                sb.append(c);
            }
        }
        return Integer.parseInt(sb.toString());
    }

    private AccelerateFrequency accelerateFrequencyTransform(String json) {
        AccelerateFrequency val = null;
        try {
            val = AccelerateFrequency.nativeValueOf(Integer.parseInt(json));
        } catch (Exception e) {
            val = null;
        }
        return val;
    }

    private ISOTopLimit isoTopLimitTransform(String json) {
        ISOTopLimit val = null;
        try {
            val = ISOTopLimit.nativeValueOf(Integer.parseInt(json));
        } catch (Exception e) {
            val = null;
        }
        return val;
    }

    private ILogStatus iLogStatusTransform(String json) {
        ILogStatus val = null;
        try {
            val = ILogStatus.nativeValueOf(Boolean.parseBoolean(json));
        } catch (Exception e) {
            val = null;
        }
        return val;
    }
}
