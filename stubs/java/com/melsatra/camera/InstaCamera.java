/*
 * Stand-in for the camera behind the SDK's BaseCamera: the native camera driver
 * (com.melsatra.camera.InstaCamera) and the physical 360 camera it talks to over BLE, Wi-Fi or
 * USB. Neither can be had here, so this class is a camera of its own: it keeps its option
 * values, per-mode options, timelapse slots, current mode, capture state, written files,
 * battery and storage, and answers the SDK's requests from them; its capability table is the one
 * its model's firmware holds for the lens mode it is in. Cameras "in reach" are the ones added
 * with addCamera.
 */
package com.melsatra.camera;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A stand-in camera. Option keys are the SDK's option names ("camera_type", "serial_number",
 * "firmwarerevision", "battery_status-battery_level", "storage_state-free_space", ...); per-mode
 * options are kept per function-mode number.
 */
public class InstaCamera {

    /** Result code of a request that succeeded. */
    public static final int RESULT_OK = 0;
    /** Result code of a request the camera refuses because it is capturing, or not capturing. */
    public static final int RESULT_BUSY = -1;
    /** Result code of a request to a camera that is not connected. */
    public static final int RESULT_NOT_CONNECTED = -2;

    /** Capture states reported to the listener. */
    public static final int CAPTURE_IDLE = 0;
    public static final int CAPTURE_STARTING = 1;
    public static final int CAPTURE_WORKING = 2;
    public static final int CAPTURE_STOPPING = 3;

    private static final List<InstaCamera> inReach = new ArrayList<>();

    /**
     * What each model's firmware offers, by camera_type: its modes with both lenses (360) and
     * with one lens, as "MODE resolution resolution ...; MODE ...". Resolutions are
     * "width_height_fps" for video and "width_height" for photos, the first one the default; a
     * "*" marks the video resolutions that take HDR.
     */
    private static final Map<String, String[]> MODEL_MODES = Map.of(
            "ONEX2", new String[]{
                    "VIDEO_NORMAL 5760_2880_30* 3840_1920_50; VIDEO_HDR 5760_2880_30; VIDEO_TIMELAPSE 5760_2880_30;"
                            + " VIDEO_TIMESHIFT 3840_1920_30; VIDEO_BULLETTIME 3008_1504_100; PHOTO_SINGLE 5952_2976;"
                            + " PHOTO_HDR 5952_2976; PHOTO_INTERVAL 5952_2976",
                    "VIDEO_NORMAL 2720_1530_30 1920_1080_50; VIDEO_TIMELAPSE 2720_1530_30; VIDEO_TIMESHIFT 1920_1080_30"},
            "X4", new String[]{
                    "VIDEO_NORMAL 7680_3840_30 5760_2880_30* 3840_1920_60*; VIDEO_TIMELAPSE 7680_3840_30;"
                            + " VIDEO_TIMESHIFT 5760_2880_30; VIDEO_LOOPRECORDING 5760_2880_30; VIDEO_BULLETTIME 3840_960_120;"
                            + " PHOTO_SINGLE 11968_5984 5952_2976; PHOTO_HDR 5952_2976; PHOTO_INTERVAL 5952_2976;"
                            + " PHOTO_BURST 5952_2976; PHOTO_STARLAPSE 5952_2976",
                    "VIDEO_NORMAL 3840_2160_60 2720_1530_60; VIDEO_SELFIE 2880_1440_30; VIDEO_TIMELAPSE 3840_2160_30"},
            "X5", new String[]{
                    "VIDEO_NORMAL 7680_3840_30 5760_2880_30* 3840_1920_60*; VIDEO_PURE 5760_2880_30;"
                            + " VIDEO_TIMELAPSE 7680_3840_30; VIDEO_TIMESHIFT 5760_2880_30; VIDEO_LOOPRECORDING 5760_2880_30;"
                            + " PHOTO_SINGLE 11968_5984 5952_2976; PHOTO_HDR 11968_5984; PHOTO_AEB_NIGHT 11968_5984;"
                            + " PHOTO_INTERVAL 5952_2976; PHOTO_STARLAPSE 5952_2976",
                    "VIDEO_NORMAL 3840_2160_60 2720_1530_60; VIDEO_SELFIE 2880_1440_30; VIDEO_SUPER 2720_1530_30;"
                            + " VIDEO_TIMELAPSE 3840_2160_30"},
            "B2", new String[]{
                    "VIDEO_NORMAL 5760_2880_30 3840_1920_50; VIDEO_BULLETTIME 3840_960_120; VIDEO_TIMELAPSE 5760_2880_30;"
                            + " VIDEO_LIVING_MODE_PANO 2560_1280_30; PHOTO_SINGLE 5952_2976; PHOTO_INTERVAL 5952_2976",
                    "VIDEO_NORMAL 2720_1530_30 1920_1080_60; VIDEO_SELFIE 2880_1440_30; PHOTO_SINGLE"});

    /**
     * Receives what the camera reports by itself.
     */
    public interface Listener {
        /**
         * files is set when the state returns to CAPTURE_IDLE after a capture: the paths of the
         * files written, on the camera.
         */
        void onCaptureStateChanged(int state, String[] files, int errCode);

        void onDisconnected();
    }

    private final String mac;
    private final String httpHost;
    private final int httpPort;
    private final Map<String, Object> options = new HashMap<>();
    private final Map<Integer, Map<String, Object>> modeOptions = new HashMap<>();
    private final Map<Integer, int[]> timelapseOptions = new HashMap<>();
    private final List<String> files = new ArrayList<>();

    private boolean connected;
    private boolean asleep;
    private Listener listener;
    private int currentFunctionMode;
    private int captureState = CAPTURE_IDLE;
    private int captureFunctionMode;
    private boolean captureSingleShot;
    private long captureStartedAt;

    /**
     * A camera with this BLE address whose HTTP file server is at httpHost:httpPort.
     */
    public InstaCamera(String mac, String httpHost, int httpPort) {
        this.mac = mac;
        this.httpHost = httpHost;
        this.httpPort = httpPort;
    }

    /** Puts a camera in reach of the phone. */
    public static synchronized void addCamera(InstaCamera camera) {
        inReach.add(camera);
    }

    /** Takes a camera out of reach; a connected one drops its connection. */
    public static synchronized void removeCamera(InstaCamera camera) {
        inReach.remove(camera);
        camera.disconnect();
    }

    /** The camera in reach with this BLE address, or null. */
    public static synchronized InstaCamera findByMac(String mac) {
        for (InstaCamera camera : inReach) {
            if (camera.mac.equalsIgnoreCase(mac)) {
                return camera;
            }
        }
        return null;
    }

    /** The first camera in reach, as a Wi-Fi or USB connection finds it, or null. */
    public static synchronized InstaCamera findFirst() {
        return inReach.isEmpty() ? null : inReach.get(0);
    }

    public String getMac() {
        return mac;
    }

    public String getHttpHost() {
        return httpHost;
    }

    public int getHttpPort() {
        return httpPort;
    }

    /**
     * The path on the file server that takes firmware uploads.
     */
    public String getFirmwareUploadPath() {
        return "/upload";
    }

    /**
     * A sleeping camera cannot be connected until a wake-up broadcast with its type and serial
     * number reaches it.
     */
    public synchronized void setAsleep(boolean asleep) {
        this.asleep = asleep;
    }

    public synchronized boolean isAsleep() {
        return asleep;
    }

    /**
     * A wake-up broadcast: wakes the cameras in reach whose camera_type and serial_number match.
     */
    public static synchronized void broadcastWakeUp(String cameraType, String serialNumber) {
        for (InstaCamera camera : inReach) {
            if (cameraType != null && cameraType.equals(camera.options.get("camera_type"))
                    && serialNumber != null && serialNumber.equals(camera.options.get("serial_number"))) {
                camera.asleep = false;
            }
        }
    }

    /**
     * The capability table of the camera model in its lens mode (one lens: camera_sensor_mode 1
     * or a one-lens "1_" media offset), as JSON keyed by camera type, the way the SDK loads it
     * into CameraParamsParser: the video_sub_mode, photo_sub_mode and live_sub_mode lists, and per
     * mode its support_attrs and each setting's "list" of values ("default": for any state), with
     * hdr_support listing the HDR resolutions. Null for a model that carries no table.
     */
    public synchronized String getCaptureSupportTable() {
        String type = String.valueOf(options.get("camera_type"));
        String[] lensModes = MODEL_MODES.get(type);
        if (lensModes == null) return null;
        Object sensorMode = options.get("camera_sensor_mode");
        boolean oneLens = sensorMode instanceof Number && ((Number) sensorMode).intValue() == 1
                || String.valueOf(options.get("media_offset")).startsWith("1_");
        JsonObject model = new JsonObject();
        for (String entry : lensModes[oneLens ? 1 : 0].split(";")) {
            String[] parts = entry.trim().split(" ");
            String mode = parts[0];
            boolean photo = mode.startsWith("PHOTO_");
            String group = photo ? "photo_sub_mode" : mode.startsWith("VIDEO_LIVING") ? "live_sub_mode" : "video_sub_mode";
            if (!model.has(group)) model.add(group, new JsonArray());
            model.getAsJsonArray(group).add(mode);
            JsonObject settings = new JsonObject();
            JsonArray attrs = new JsonArray();
            settings.add("support_attrs", attrs);
            JsonArray resolutions = new JsonArray();
            JsonArray hdr = new JsonArray();
            for (int i = 1; i < parts.length; i++) {
                String resolution = parts[i].replace("*", "");
                resolutions.add(resolution);
                if (parts[i].endsWith("*")) hdr.add(resolution);
            }
            if (resolutions.size() > 0) {
                String attr = photo ? "photo_resolution" : "record_resolution";
                attrs.add(attr);
                settings.add(attr, valueList(resolutions));
            }
            if (hdr.size() > 0) settings.add("hdr_support", valueList(hdr));
            model.add(mode, settings);
        }
        JsonObject table = new JsonObject();
        table.add(type, model);
        return table.toString();
    }

    /** A setting's values for every state of the camera: {"list": {"default": [...]}}. */
    private static JsonObject valueList(JsonArray values) {
        JsonObject list = new JsonObject();
        list.add("default", values);
        JsonObject setting = new JsonObject();
        setting.add("list", list);
        return setting;
    }

    public synchronized boolean connect(Listener listener) {
        if (!inReach.contains(this) || asleep) {
            return false;
        }
        this.listener = listener;
        connected = true;
        return true;
    }

    public synchronized void disconnect() {
        if (!connected) {
            return;
        }
        connected = false;
        Listener l = listener;
        listener = null;
        if (captureState != CAPTURE_IDLE) {
            finishCapture(l);
        }
        if (l != null) {
            l.onDisconnected();
        }
    }

    public synchronized boolean isConnected() {
        return connected;
    }

    /* ---------- options ---------- */

    public synchronized void setOption(String key, Object value) {
        options.put(key, value);
    }

    public synchronized Object getOption(String key) {
        return options.get(key);
    }

    /** The values of these keys the camera has; keys it has no value for are left out. */
    public synchronized Map<String, Object> readOptions(List<String> keys) {
        Map<String, Object> result = new HashMap<>();
        for (String key : keys) {
            if (options.containsKey(key)) {
                result.put(key, options.get(key));
            }
        }
        return result;
    }

    public synchronized void setModeOption(int functionMode, String key, Object value) {
        modeOptions.computeIfAbsent(functionMode, m -> new HashMap<>()).put(key, value);
    }

    /** The values of these keys the camera has for this function mode (all of them for null). */
    public synchronized Map<String, Object> readModeOptions(int functionMode, List<String> keys) {
        Map<String, Object> values = modeOptions.getOrDefault(functionMode, Collections.emptyMap());
        if (keys == null) {
            return new HashMap<>(values);
        }
        Map<String, Object> result = new HashMap<>();
        for (String key : keys) {
            if (values.containsKey(key)) {
                result.put(key, values.get(key));
            }
        }
        return result;
    }

    public synchronized void setTimelapseOptions(int timelapseMode, int intervalMs, int durationS) {
        timelapseOptions.put(timelapseMode, new int[]{intervalMs, durationS});
    }

    /** {intervalMs, durationS} of this timelapse slot, both 0 when none is set. */
    public synchronized int[] readTimelapseOptions(int timelapseMode) {
        int[] values = timelapseOptions.get(timelapseMode);
        return values == null ? new int[]{0, 0} : values.clone();
    }

    /* ---------- mode and capture ---------- */

    public synchronized int getCurrentFunctionMode() {
        return currentFunctionMode;
    }

    /** Switches the mode; refused while capturing. */
    public synchronized int setCurrentFunctionMode(int functionMode) {
        if (!connected) return RESULT_NOT_CONNECTED;
        if (captureState != CAPTURE_IDLE) return RESULT_BUSY;
        currentFunctionMode = functionMode;
        return RESULT_OK;
    }

    public synchronized int getCaptureState() {
        return captureState;
    }

    /** Milliseconds since the running capture started, 0 when idle. */
    public synchronized long getCaptureTimeMs() {
        return captureState == CAPTURE_IDLE ? 0 : System.currentTimeMillis() - captureStartedAt;
    }

    public synchronized List<String> getFiles() {
        return new ArrayList<>(files);
    }

    /**
     * Starts a capture in this function mode. A single shot writes its file and returns to idle
     * at once; otherwise the capture runs until stopCapture. Refused while a capture runs or
     * when the storage is full.
     */
    public synchronized int startCapture(int functionMode, boolean singleShot) {
        if (!connected) return RESULT_NOT_CONNECTED;
        if (captureState != CAPTURE_IDLE) return RESULT_BUSY;
        long free = ((Number) options.getOrDefault("storage_state-free_space", 0L)).longValue();
        if (free <= 0) return RESULT_BUSY;
        currentFunctionMode = functionMode;
        captureFunctionMode = functionMode;
        captureSingleShot = singleShot;
        captureStartedAt = System.currentTimeMillis();
        captureState = CAPTURE_STARTING;
        Listener l = listener;
        if (l != null) l.onCaptureStateChanged(CAPTURE_STARTING, null, RESULT_OK);
        captureState = CAPTURE_WORKING;
        if (l != null) l.onCaptureStateChanged(CAPTURE_WORKING, null, RESULT_OK);
        if (singleShot) {
            finishCapture(l);
        }
        return RESULT_OK;
    }

    /** Stops the running capture; refused when none runs. */
    public synchronized int stopCapture() {
        if (!connected) return RESULT_NOT_CONNECTED;
        if (captureState != CAPTURE_WORKING) return RESULT_BUSY;
        finishCapture(listener);
        return RESULT_OK;
    }

    private void finishCapture(Listener l) {
        captureState = CAPTURE_STOPPING;
        if (l != null) l.onCaptureStateChanged(CAPTURE_STOPPING, null, RESULT_OK);
        String path = String.format("/DCIM/Camera01/%d_%d_%03d.%s", captureFunctionMode,
                captureStartedAt, files.size() + 1, captureSingleShot ? "jpg" : "mp4");
        files.add(path);
        captureState = CAPTURE_IDLE;
        if (l != null) l.onCaptureStateChanged(CAPTURE_IDLE, new String[]{path}, RESULT_OK);
    }
}
