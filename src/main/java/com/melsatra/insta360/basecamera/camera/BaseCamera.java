/*
 * Models one camera as three parts: the InstaCamera device, which supplies the HTTP endpoint; a
 * BaseCameraController built in the constructor and handed this camera; and option stores keyed by
 * name and, for per-mode values, by function or timelapse mode. Getters only read those stores or
 * the controller's fields, while the fetch and set methods forward to the controller, adapting
 * listeners where needed. Connection changes pass through updateCameraStatus, which notifies the
 * single status listener. Unreported values fall back to defaults chosen per getter, and these are
 * not all -1.
 */
package com.melsatra.insta360.basecamera.camera;

import android.bluetooth.le.ScanResult;

import com.clj.fastble.data.BleDevice;
import com.melsatra.camera.InstaCamera;
import com.melsatra.camera.listener.ICameraLiveStateListener;
import com.melsatra.insta360.basecamera.camera.setting.StreamResolution;
import com.melsatra.onecamera.InfoUpdateListener;
import com.melsatra.onecamera.MultiPhotoOptions;
import com.melsatra.onecamera.Options;
import com.melsatra.onecamera.PhotoOptions;
import com.melsatra.onecamera.camerarequest.TimelapseOptionsInfo;
import com.melsatra.onecamera.camerarequest.WindowCropInfo;
import com.melsatra.onecamera.cameraresponse.RenderVlpRes;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One camera the SDK knows: its connection, the option values last fetched from it, and its
 * controller, which runs the requests. The getters answer from the fetched values; an int the
 * camera has not reported reads as -1, a boolean as false.
 */
public class BaseCamera {

    /**
     * Fixed for the life of the camera object: set once in the constructor and returned by
     * getConnectType.
     */
    public enum ConnectType {
        BLE,
        WIFI,
        USB
    }

    /**
     * IDLE: not connected (the camera is unusable); CONNECTED: connected.
     */
    public enum CameraStatus {
        IDLE,
        CONNECTED
    }

    /**
     * Progress of the set-up after connecting. The order matters: every status between
     * SYNCING_OPTIONS and READY is a step of the set-up.
     */
    public enum CameraSyncStatus {
        IDLE,
        SYNCING_OPTIONS,
        SYNC_CAMERA_LANGUAGE,
        AUTHORIZATION,
        CHECKING,
        WAITING_CAMERA_READY,
        READY,
        /**
         * ERROR and CLOSING come after READY, so an ordinal range check from SYNCING_OPTIONS to
         * READY excludes them.
         */
        ERROR,
        CLOSING
    }

    public enum CaptureStatus {
        IDLE,
        STARTING,
        WORKING,
        STOPPING
    }

    /**
     * CAPTURE: a photo mode; RECORD: a video mode.
     */
    public enum CaptureType {
        CAPTURE,
        RECORD
    }

    /**
     * Extra state of a capture: SAVING while the camera writes the finished files.
     */
    public enum CaptureSubStatus {
        NONE,
        SAVING
    }

    /**
     * getPreviewStatus reads this straight from the controller's field.
     */
    public enum PreviewStatus {
        IDLE,
        OPENING,
        OPENED
    }

    /**
     * Events of a BLE scan run for this camera.
     */
    public interface IScanBleListener {
        void onRawScanResult(int callbackType, ScanResult scanResult);

        void onScanFinish(List scanResultList);

        void onScanReject();

        /**
         * Success and failure of the start are separate calls here, whereas IBleScanListener folds
         * them into a single onScanStarted code.
         */
        void onScanStartSuccess();

        void onScanStartFail(int errCode);

        void onScanUpdate(List scanResultList);

        void onScanning(BleDevice bleDevice);
    }

    /**
     * A public field that callers assign directly; there is no setter.
     */
    public IScanBleListener scanBleListener;
    /**
     * 1 while no BLE scan runs, 2 while one runs.
     */
    public int bleScanState = 1;

    /**
     * Final references: the device, the transport and the controller never change once the camera
     * object exists.
     */
    final InstaCamera device;
    final ConnectType connectType;
    final BaseCameraController controller;
    /**
     * Holds only one status listener: setting another replaces it, and setting null stops
     * notifications, because updateCameraStatus checks for null.
     */
    CameraStatusListener statusListener;
    /**
     * Starts as IDLE, so isIdle reports true until updateCameraStatus is first called.
     */
    CameraStatus cameraStatus = CameraStatus.IDLE;

    /**
     * Camera-wide values; per-mode values live in the maps below, keyed by function mode or
     * timelapse mode.
     */
    final Options options = new Options();
    final Map<Integer, PhotoOptions> photoOptions = new HashMap<>();
    final Map<Integer, MultiPhotoOptions> singleSensorOptions = new HashMap<>();
    final Map<Integer, TimelapseOptionsInfo> timelapseOptions = new HashMap<>();

    public BaseCamera(InstaCamera device, ConnectType connectType) {
        this.device = device;
        this.connectType = connectType;
        // device and connectType are assigned first, and the field initializers have already run,
        // so the controller that receives this sees them set. statusListener is still null at this
        // point.
        this.controller = new BaseCameraController(this);
    }

    public BaseCameraController getController() {
        return controller;
    }

    public ConnectType getConnectType() {
        return connectType;
    }

    public void setCameraStatusListener(CameraStatusListener statusListener) {
        this.statusListener = statusListener;
    }

    /**
     * True while the camera is not connected.
     */
    public boolean isIdle() {
        return cameraStatus == CameraStatus.IDLE;
    }

    /**
     * Saves the old status before overwriting it, so the listener gets both. There is no equality
     * check, so setting the same status notifies again. Battery level and power type are read from
     * the options at this moment, so they arrive as -1 and null if they have not been fetched yet.
     */
    void updateCameraStatus(CameraStatus newStatus) {
        CameraStatus oldStatus = cameraStatus;
        cameraStatus = newStatus;
        if (statusListener != null) {
            statusListener.notifyCameraStatusChanged(oldStatus, newStatus, getBatteryLevel(),
                    options.getString("battery_status-power_type", null));
        }
    }

    /* ---------- identity and global options ---------- */

    public String getCameraType() {
        // Identity strings default to null, unlike getMediaOffset, which defaults to an empty
        // string.
        return options.getString("camera_type", null);
    }

    public String getSerialNumber() {
        return options.getString("serial_number", null);
    }

    public String getFWVersion() {
        return options.getString("firmwarerevision", null);
    }

    public int getSensorType() {
        return options.getInt("sensor_type", -1);
    }

    /**
     * The lens offset string of the camera's media, "" when not reported.
     */
    public String getMediaOffset() {
        return options.getString("media_offset", "");
    }

    public boolean isSelfie() {
        return options.getBoolean("is_selfie", false);
    }

    public int getMainVideoEncodeType() {
        return options.getInt("main_video_encode_type", -1);
    }

    public int getLensType() {
        return options.getInt("offset_detected_type", -1);
    }

    public boolean getInternalSplicingEnable() {
        return options.getBoolean("enableInternalSplicing", false);
    }

    /**
     * Also sent with every status change by updateCameraStatus.
     */
    public int getBatteryLevel() {
        return options.getInt("battery_status-battery_level", -1);
    }

    /**
     * True while the camera reports an external power source (power type other than 0, the
     * battery).
     */
    public boolean isCharging() {
        // Defaults to 0 rather than -1, so an unreported power type reads as not charging.
        return options.getInt("battery_status-power_type", 0) != 0;
    }

    /**
     * True when the camera reports a usable card (card state 0).
     */
    public boolean isSdCardEnabled() {
        // An unreported card state reads as -1 and therefore as disabled.
        return options.getInt("storage_state-card_state", -1) == 0;
    }

    public long getStorageFreeSpace() {
        // Space values default to 0, not -1, so an unreported card shows no free and no total
        // space.
        return options.getLong("storage_state-free_space", 0);
    }

    public long getStorageTotalSpace() {
        return options.getLong("storage_state-total_space", 0);
    }

    /**
     * The crop window of the sensor image, or null when the camera reports none.
     */
    public WindowCropInfo getWindowCropInfo() {
        WindowCropInfo info = options.getWindowCropInfo();
        // The source width being above 0 is the only test of presence, so a width of 0 yields null
        // even if the other fields are set.
        return info.getSrcWidth() > 0 ? info : null;
    }

    /**
     * The crop window of one of the two lens images side by side in the sensor image: the
     * window with half its widths and x offset, or null when the camera reports none.
     */
    public WindowCropInfo getHalfWindowCropInfo() {
        WindowCropInfo full = getWindowCropInfo();
        if (full == null) {
            return null;
        }
        // Integer division truncates: a source width of 5760 with offsetX 100 gives 2880 and 50,
        // and an odd width such as 3841 loses a pixel to become 1920. Heights and the y offset
        // stay as they are.
        return new WindowCropInfo(full.getSrcWidth() / 2, full.getSrcHeight(),
                full.getDstWidth() / 2, full.getDstHeight(),
                full.getOffsetX() / 2, full.getOffsetY());
    }

    /* ---------- state kept by the controller ---------- */

    public boolean isCameraSingleSensorMode() {
        // The sensor-mode, capture and preview answers come from the controller's own state rather
        // than the option stores.
        return controller.isCameraSingleSensorMode();
    }

    public boolean isCameraDualSensorMode() {
        // Compares the controller's mode with SENSOR_MODE_DUAL; any other mode value, unknown ones
        // included, gives false.
        return controller.getCameraSensorMode() == BaseCameraController.SENSOR_MODE_DUAL;
    }

    public boolean isCameraWorking() {
        // True for STARTING, WORKING and STOPPING alike, so a capture that is still stopping
        // counts as working.
        return controller.captureStatus != CaptureStatus.IDLE;
    }

    public PreviewStatus getPreviewStatus() {
        return controller.previewStatus;
    }

    /**
     * The first stream of the running preview, or null without one.
     */
    public StreamResolution getCurFirstStreamResolution() {
        return controller.curFirstStreamResolution;
    }

    /* ---------- per-mode options ---------- */

    private PhotoOptions modeOptions(int functionMode) {
        // A mode with no fetched values gets a fresh empty PhotoOptions that is never stored, so
        // every getter falls back to its default and the map does not grow.
        PhotoOptions values = photoOptions.get(functionMode);
        return values != null ? values : new PhotoOptions();
    }

    private static String exposureKey(boolean isVideo, String name) {
        // Example: exposureKey(true, "iso") gives video_exposure_options-iso and
        // exposureKey(false, "iso") gives still_exposure_options-iso, so video and photo exposure
        // live under separate keys of the same mode.
        return (isVideo ? "video_exposure_options-" : "still_exposure_options-") + name;
    }

    public int getRecordResolutionId(int functionMode) {
        // The per-mode int getters return the camera's raw id or value as stored, and -1 when the
        // mode or the key is missing.
        return modeOptions(functionMode).getInt("record_resolution", -1);
    }

    public int getPhotoResolutionId(int functionMode) {
        return modeOptions(functionMode).getInt("photo_size_id", -1);
    }

    public int getExposureProgram(int functionMode, boolean isVideo) {
        return modeOptions(functionMode).getInt(exposureKey(isVideo, "program"), -1);
    }

    public int getISO(int functionMode, boolean isVideo) {
        return modeOptions(functionMode).getInt(exposureKey(isVideo, "iso"), -1);
    }

    /**
     * The shutter time in seconds, -1 when not reported.
     */
    public double getShutter(int functionMode, boolean isVideo) {
        // Read with getDouble, unlike the int exposure getters, so fractional times such as 0.004
        // survive.
        return modeOptions(functionMode).getDouble(exposureKey(isVideo, "shutter_speed"), -1);
    }

    public int getISOTopLimit(int functionMode) {
        // Takes no isVideo flag; the key is always video_iso_top_limit.
        return modeOptions(functionMode).getInt("video_iso_top_limit", -1);
    }

    public int getSportModeLevel(int functionMode) {
        return modeOptions(functionMode).getInt("preview_sport_level", -1);
    }

    public int getExposureEV(int functionMode) {
        return modeOptions(functionMode).getInt("exposure_bias", -1);
    }

    public int getWhiteBalanceId(int functionMode) {
        return modeOptions(functionMode).getInt("white_balance", -1);
    }

    public int getWhiteBalanceValue(int functionMode) {
        return modeOptions(functionMode).getInt("white_balance_value", -1);
    }

    public int getAEBCaptureNum(int functionMode) {
        return modeOptions(functionMode).getInt("aeb_capture_num", -1);
    }

    public int getBurstCaptureNum(int functionMode) {
        return modeOptions(functionMode).getInt("burst_capture_num", -1);
    }

    public int getBurstCaptureTime(int functionMode) {
        return modeOptions(functionMode).getInt("burst_capture_time", -1);
    }

    public int getGammaMode(int functionMode) {
        // Read as an int, not a boolean, even though the key is named log_mode_enable.
        return modeOptions(functionMode).getInt("log_mode_enable", -1);
    }

    public boolean getHdrStatus(int functionMode) {
        // The boolean per-mode getters default to false, so unreported and off look the same to
        // callers.
        return modeOptions(functionMode).getBoolean("hdr_switch_status", false);
    }

    public boolean getILogSwitchStatus(int functionMode) {
        return modeOptions(functionMode).getBoolean("i_log_switch", false);
    }

    public boolean getDarkEisEnable(int functionMode) {
        return modeOptions(functionMode).getBoolean("dark_eis_enable", false);
    }

    public int getMaxRecordTime(int functionMode) {
        return modeOptions(functionMode).getInt("max_rec_time", -1);
    }

    public int getRecordDurationS(int functionMode) {
        return modeOptions(functionMode).getInt("record_duration", -1);
    }

    public int getPanoExposureMode(int functionMode) {
        return modeOptions(functionMode).getInt("pano_exposure_mode", -1);
    }

    public int getPhotoHdrType(int functionMode) {
        return modeOptions(functionMode).getInt("photo_hdr_type", -1);
    }

    public int getPhotoSelfTimer(int functionMode) {
        return modeOptions(functionMode).getInt("photo_self_timer", -1);
    }

    public boolean getPureVideoEnhanceSwitch(int functionMode) {
        return modeOptions(functionMode).getBoolean("pure_video_enhance_type", false);
    }

    public int getRawType(int functionMode) {
        return modeOptions(functionMode).getInt("raw_capture_type", -1);
    }

    public int getAccelerateFrequency(int functionMode) {
        return modeOptions(functionMode).getInt("accelerate_frequency", -1);
    }

    public boolean getFlowstateEnable(int functionMode) {
        return modeOptions(functionMode).getBoolean("flowstate_enable", false);
    }

    /**
     * The record resolution of the in-camera rendered video, or null when not reported.
     */
    public RenderVlpRes getRenderVlpRes(int functionMode) {
        PhotoOptions values = modeOptions(functionMode);
        // Checks has first, so a missing key yields null rather than a RenderVlpRes wrapping -1.
        return values.has("render_vlp_res") ? new RenderVlpRes(values.getInt("render_vlp_res", -1)) : null;
    }

    public int getRenderVlpZoom(int functionMode) {
        return modeOptions(functionMode).getInt("ptz_fov_factor", -1);
    }

    public int getRenderVlpSelectFov(int functionMode) {
        return modeOptions(functionMode).getInt("render_vlp_fov", -1);
    }

    /**
     * 0 for a landscape single-lens picture, 1 for portrait, -1 when not reported.
     */
    public int getCameraSingleSensorDimensionType(int functionMode) {
        // Uses singleSensorOptions, a map separate from photoOptions, and handles a missing mode
        // itself.
        MultiPhotoOptions values = singleSensorOptions.get(functionMode);
        return values == null ? -1 : values.getInt("dimension_type", -1);
    }

    /**
     * The interval and duration of this timelapse slot; both 0 when the camera reports none.
     */
    public TimelapseOptionsInfo getTimelapseParams(int timelapseMode) {
        TimelapseOptionsInfo info = timelapseOptions.get(timelapseMode);
        // The fallback object is created anew on each call and never stored in timelapseOptions.
        return info != null ? info : new TimelapseOptionsInfo(0, 0);
    }

    /* ---------- HTTP file server ---------- */

    /**
     * "http://" and the host of the camera's file server, followed in URLs by ":" and getPort.
     */
    public String getCameraHost() {
        // Reads the host from the device on every call rather than caching it.
        return "http://" + device.getHttpHost();
    }

    public String getPort() {
        // Example: port 8080 gives ":8080"; the colon is included so the result can be appended
        // directly after getCameraHost.
        return ":" + device.getHttpPort();
    }

    public String getFirmwareUploadPath() {
        return device.getFirmwareUploadPath();
    }

    /* ---------- requests ---------- */

    public void fetchOptions(List<String> keys, ICameraController.IFetchOptionsListener listener) {
        // Adapts the controller callback to the simpler listener: only the error code is passed on
        // and the fetched values are dropped. A null listener is allowed, and the request still
        // runs.
        controller.syncOptions(keys, (errCode, fetched) -> {
            if (listener != null) listener.onFetchOptionsResult(errCode);
        });
    }

    public void fetchPhotoOptions(int functionMode, List keys, ICameraController.IFetchOptionsListener listener) {
        // The same adaptation for one function mode's keys; the raw-typed key list is passed
        // through unchanged.
        controller.syncPhotoOptions(functionMode, keys, (errCode, fetched) -> {
            if (listener != null) listener.onFetchOptionsResult(errCode);
        });
    }

    public void fetchTimelapseOptions(int timelapseMode, ICameraController.IGetTimelapseOptionsCallback callback) {
        // Passes the callback through unchanged, so the result arrives in the controller's own
        // callback form.
        controller.syncTimelapseOptions(timelapseMode, callback);
    }

    /**
     * Writes the activation time (ms) to the camera.
     */
    public void setActiveTime(long activeTime, ICameraController.ISetOptionsCallback callback) {
        // Written under the option key activate_time through the generic setOption path; the
        // callback receives the controller's result.
        controller.setOption("activate_time", activeTime, callback);
    }

    public void setLiveListener(InfoUpdateListener infoUpdateListener, ICameraLiveStateListener liveStateListener) {
        // Both controller fields are replaced on every call, and passing null for either one
        // clears it.
        controller.infoUpdateListener = infoUpdateListener;
        controller.liveStateListener = liveStateListener;
    }
}
