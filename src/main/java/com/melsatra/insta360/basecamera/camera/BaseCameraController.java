/*
 * Connects one camera and brings it to a usable state, then serves its option reads and writes,
 * capture and local recording. open() drives a chain: connect, read the identity, build the
 * capability table, fetch every option group through callbacks that share done flags, then run the
 * configured checks under a main-thread timeout, publishing each stage through updateSyncStatus.
 * cameraSyncStatus is the shared state that lets late callbacks and the timeout tell whether their
 * stage is still current; onDisconnected resets it together with the capture and preview status.
 * Every request method checks the connection first, then talks to the device, copies the values
 * into the camera's maps and calls its callback.
 */
package com.melsatra.insta360.basecamera.camera;

import android.os.Handler;
import android.os.Looper;

import com.melsatra.camera.InstaCamera;
import com.melsatra.camera.listener.ICameraLiveStateListener;
import com.melsatra.camera.stream.StreamGimbalData;
import com.melsatra.insta360.basecamera.camera.check.ICameraCheck;
import com.melsatra.insta360.basecamera.camera.setting.StreamResolution;
import com.melsatra.insta360.basecamera.camera.setting.VideoResolution;
import com.melsatra.insta360.basecamera.log.CameraLogger;
import com.melsatra.onecamera.InfoUpdateListener;
import com.melsatra.onecamera.MultiPhotoOptions;
import com.melsatra.onecamera.Options;
import com.melsatra.onecamera.PhotoOptions;
import com.melsatra.onecamera.camerarequest.TimelapseOptionsInfo;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Queue;

/**
 * Runs the requests of one camera against the camera and keeps what the camera reports: the
 * set-up after connecting (option sync, checks), capture status, preview state and the local
 * stream recording.
 */
public class BaseCameraController implements ICameraController, InstaCamera.Listener {

    public static final CameraLogger logger = CameraLogger.getLogger(BaseCameraController.class);

    /** Sensor mode with both lenses in use. */
    public static final int SENSOR_MODE_DUAL = 0;
    /** Sensor mode with one lens in use. */
    public static final int SENSOR_MODE_SINGLE = 1;
    /** Option key of the sensor mode. */
    static final String KEY_SENSOR_MODE = "camera_sensor_mode";

    /** Result code of a set-up step that did not finish within 30 s. */
    public static final int ERROR_CHECK_TIMEOUT = -408;

    public final BaseCamera camera;
    /**
     * Bound to the main looper, so the check timeout always runs on the main thread, whichever
     * thread posted it.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public CameraSupportConfig cameraCapability;
    public IBaseCameraChangedCallback baseCameraChangedCallback;
    /**
     * Written by updateSyncStatus and onDisconnected; open's option callback and
     * checkTimeoutRunnable read it to tell whether their stage is still the current one.
     */
    public BaseCamera.CameraSyncStatus cameraSyncStatus = BaseCamera.CameraSyncStatus.IDLE;
    /**
     * Stays -1 until syncSensorMode succeeds once; a failed read keeps the last value.
     */
    public int cameraSensorMode = -1;

    public BaseCamera.PreviewStatus previewStatus = BaseCamera.PreviewStatus.IDLE;
    public IPreviewStatusChangedListener previewStatusChangedListener;
    public final Queue<StreamGimbalData> gimbalDataQueue = new ArrayDeque<>();
    public VideoResolution previewResolution;
    StreamResolution curFirstStreamResolution;

    public boolean isRecording;
    public ICameraLiveStateListener liveStateListener;
    InfoUpdateListener infoUpdateListener;
    /**
     * Only the latest recording's listener is held; resetRecord clears it.
     */
    private RecordStateListener recordStateListener;

    BaseCamera.CaptureStatus captureStatus = BaseCamera.CaptureStatus.IDLE;
    /**
     * Set by startCapture and passed with every capture status change; it is null until the first
     * startCapture on this controller.
     */
    private BaseCamera.CaptureType captureType;
    private ICaptureStatusChangedListener captureStatusChangedListener;

    /**
     * Fails the set-up when a check does not finish in time.
     */
    public final Runnable checkTimeoutRunnable = () -> {
        // The guard makes a stale run harmless: once the checks passed (READY), the connection
        // dropped (IDLE) or the set-up already failed, the timeout changes nothing.
        if (cameraSyncStatus == BaseCamera.CameraSyncStatus.CHECKING) {
            logger.se("camera check timeout");
            updateSyncStatus(BaseCamera.CameraSyncStatus.ERROR, ERROR_CHECK_TIMEOUT);
        }
    };

    public BaseCameraController(BaseCamera camera) {
        this.camera = camera;
    }

    /* ---------- connection and set-up ---------- */

    /**
     * Connects to the camera, then syncs its options and runs the checks of the manager's
     * configuration. The set-up ends in READY or ERROR. Returns false when the camera cannot be
     * reached.
     */
    public boolean open() {
        // connect(this) makes the controller the device's listener, so capture and disconnect
        // events arrive in onCaptureStateChanged and onDisconnected.
        if (!camera.device.connect(this)) {
            return false;
        }
        camera.updateCameraStatus(BaseCamera.CameraStatus.CONNECTED);
        updateSyncStatus(BaseCamera.CameraSyncStatus.SYNCING_OPTIONS, 0);
        syncAllOptions(errCode -> {
            // A result that arrives after the status moved on, e.g. after close() set CLOSING or
            // onDisconnected set IDLE, must not push the set-up forward, so it is dropped.
            if (cameraSyncStatus != BaseCamera.CameraSyncStatus.SYNCING_OPTIONS) {
                return;
            }
            if (errCode != 0) {
                updateSyncStatus(BaseCamera.CameraSyncStatus.ERROR, errCode);
                return;
            }
            updateSyncStatus(BaseCamera.CameraSyncStatus.CHECKING, 0);
            runChecks(() -> {
                // The timeout is removed before READY is published, so it cannot later turn a
                // finished set-up into ERROR.
                handler.removeCallbacks(checkTimeoutRunnable);
                updateSyncStatus(BaseCamera.CameraSyncStatus.READY, 0);
            });
        });
        return true;
    }

    /**
     * Drops the connection; the camera becomes IDLE.
     */
    public void close() {
        // CLOSING is published before disconnecting so a still pending option result is dropped by
        // open's guard; IDLE comes later from onDisconnected.
        updateSyncStatus(BaseCamera.CameraSyncStatus.CLOSING, 0);
        camera.device.disconnect();
    }

    /**
     * Reports a set-up step; for ERROR, errCode is the camera's error code, otherwise 0.
     */
    void updateSyncStatus(BaseCamera.CameraSyncStatus status, int errCode) {
        cameraSyncStatus = status;
        // The status is stored even when no listener is set, so the guards keep working without
        // one.
        if (camera.statusListener != null) {
            camera.statusListener.notifySyncStatusChanged(status, errCode);
        }
    }

    /**
     * Runs the checks the configuration lists for this camera one after the other, with a 30 s
     * time limit; onPassed runs after the last one. Without checks, onPassed runs at once.
     */
    private void runChecks(Runnable onPassed) {
        CameraManager.IConfiguration configuration = CameraManager.getInstance().configuration;
        // The configuration returns a raw List; an element that is not an ICameraCheck only fails,
        // with ClassCastException, when CameraCheckHelper takes it out.
        List<ICameraCheck> checks = configuration == null ? Collections.emptyList()
                : (List<ICameraCheck>) configuration.getCameraCheckActivationList(camera.getCameraType(), camera.connectType);
        // 1000 * 30 = 30 000 ms. It is posted before the helper starts because an empty list makes
        // the helper report success inside start(), and the removal in open must then find it
        // already posted.
        handler.postDelayed(checkTimeoutRunnable, 1000 * 30);
        new CameraCheckHelper(camera, checks, new CameraCheckCallback(this, onPassed::run)).start();
    }

    /**
     * Fetches the global options, the sensor mode (with the single-sensor options in single-sensor
     * mode), the options of every function mode and every timelapse slot the camera type
     * supports. The listener gets 0 once all four are done, or the first error.
     */
    void syncAllOptions(IFetchOptionsListener listener) {
        // Cleared first so a failed identity read leaves no table from an earlier connection.
        cameraCapability = null;
        // One-element arrays act as mutable flags; the same arrays go to all four callbacks so
        // each sees what the others have finished.
        boolean[] optionsDone = {false};
        boolean[] sensorModeDone = {false};
        boolean[] photoOptionsDone = {false};
        boolean[] timelapseOptionsDone = {false};
        boolean[] errorReported = {false};
        // The camera type is not known before the first options arrive; the first request reads
        // the identity, the capability table then decides the rest.
        syncOptions(List.of("camera_type", "firmwarerevision"), (errCode, identity) -> {
            // On failure the listener hears the error at once and none of the four groups is
            // requested, so cameraCapability stays null.
            if (errCode != 0) {
                listener.onFetchOptionsResult(errCode);
                return;
            }
            cameraCapability = new CameraSupportConfig(camera.getCameraType(), camera.connectType);
            syncOptions(cameraCapability.getSupportOptionsList(), new OptionsCallback(optionsDone,
                    sensorModeDone, photoOptionsDone, timelapseOptionsDone, listener, errorReported));
            syncSensorMode(new SensorModeOptionsCallback(this, sensorModeDone, optionsDone,
                    photoOptionsDone, timelapseOptionsDone, listener, errorReported));
            int[] functionModes = cameraCapability.getSupportFunctionModes();
            List<String> photoKeys = cameraCapability.getSupportPhotoOptionsList();
            PhotoOptionsCallback photoCallback = new PhotoOptionsCallback(this, new int[]{0}, functionModes,
                    photoKeys, photoOptionsDone, optionsDone, timelapseOptionsDone, sensorModeDone,
                    listener, errorReported);
            // Only the first mode is requested here; the callback gets the full mode list and a
            // one-element int array set to 0, so any further modes are up to it.
            if (functionModes.length > 0) {
                syncPhotoOptions(functionModes[0], photoKeys, photoCallback);
            } else {
                // With no supported modes the callback is called directly with success and empty
                // options, so the photo group still reports like the others.
                photoCallback.onGetPhotoOptionsResult(0, new PhotoOptions());
            }
            // Takes the firmware version, so which timelapse slots are read can differ between
            // firmwares of one camera type.
            int[] timelapseModes = cameraCapability.getSupportTimelapseModes(camera.getFWVersion());
            TimelapseOptionsCallback timelapseCallback = new TimelapseOptionsCallback(this, new int[]{0},
                    timelapseModes, timelapseOptionsDone, sensorModeDone, photoOptionsDone, optionsDone,
                    listener, errorReported);
            if (timelapseModes.length > 0) {
                syncTimelapseOptions(timelapseModes[0], timelapseCallback);
            } else {
                // Same empty-list case as for function modes: a success result with
                // TimelapseOptionsInfo(0, 0).
                timelapseCallback.onGetTimelapseOptionsResult(0, new TimelapseOptionsInfo(0, 0));
            }
        });
    }

    /* ---------- option requests ---------- */

    private int requestResult() {
        // Every request method gets its result code here, from the connection state alone.
        return camera.device.isConnected() ? InstaCamera.RESULT_OK : InstaCamera.RESULT_NOT_CONNECTED;
    }

    /**
     * Reads these global options from the camera into the camera's option values.
     */
    public void syncOptions(List<String> keys, IGetOptionsCallback callback) {
        int result = requestResult();
        // Values are collected into a fresh Options first; on failure the callback gets it empty
        // and camera.options is left as it was.
        Options fetched = new Options();
        if (result == InstaCamera.RESULT_OK) {
            for (Map.Entry<String, Object> entry : camera.device.readOptions(keys).entrySet()) {
                fetched.put(entry.getKey(), entry.getValue());
            }
            // putAll merges, so keys not in this request keep their earlier values.
            camera.options.putAll(fetched);
        }
        if (callback != null) callback.onGetOptionsResult(result, fetched);
    }

    /**
     * Reads these options of one function mode into the camera's values of that mode.
     */
    public void syncPhotoOptions(int functionMode, List keys, IGetPhotoOptionsCallback callback) {
        int result = requestResult();
        PhotoOptions fetched = new PhotoOptions();
        if (result == InstaCamera.RESULT_OK) {
            for (Map.Entry<String, Object> entry : camera.device.readModeOptions(functionMode, (List<String>) keys).entrySet()) {
                fetched.put(entry.getKey(), entry.getValue());
            }
            // computeIfAbsent creates the mode's map on its first read; later reads merge into it
            // as syncOptions does.
            camera.photoOptions.computeIfAbsent(functionMode, m -> new PhotoOptions()).putAll(fetched);
        }
        if (callback != null) callback.onGetPhotoOptionsResult(result, fetched);
    }

    public void syncTimelapseOptions(int timelapseMode, IGetTimelapseOptionsCallback callback) {
        int result = requestResult();
        // Stays null when not connected, so the callback must handle a null info together with a
        // non-OK code.
        TimelapseOptionsInfo info = null;
        if (result == InstaCamera.RESULT_OK) {
            int[] values = camera.device.readTimelapseOptions(timelapseMode);
            info = new TimelapseOptionsInfo(values[0], values[1]);
            // Replaces the slot's earlier value rather than merging.
            camera.timelapseOptions.put(timelapseMode, info);
        }
        if (callback != null) callback.onGetTimelapseOptionsResult(result, info);
    }

    /**
     * Reads the sensor mode (-1 when the camera reports none).
     */
    public void syncSensorMode(IGetCameraSensorModeCallback callback) {
        int result = requestResult();
        if (result == InstaCamera.RESULT_OK) {
            Object mode = camera.device.getOption(KEY_SENSOR_MODE);
            // Any Number is accepted, e.g. Integer 1 gives SENSOR_MODE_SINGLE; a missing or
            // non-numeric value gives -1. When not connected the field keeps its last value and
            // the callback gets that.
            cameraSensorMode = mode instanceof Number ? ((Number) mode).intValue() : -1;
        }
        if (callback != null) callback.onGetCameraSensorModeResult(result, cameraSensorMode);
    }

    /**
     * Reads these single-sensor options of one function mode. The camera keeps them with the
     * mode's options.
     */
    public void syncSingleSensorOptions(int functionMode, int sensorMode, List keys,
                                        IGetCameraSingleSensorOptionsCallback callback) {
        int result = requestResult();
        MultiPhotoOptions fetched = new MultiPhotoOptions();
        if (result == InstaCamera.RESULT_OK) {
            for (Map.Entry<String, Object> entry : camera.device.readModeOptions(functionMode, (List<String>) keys).entrySet()) {
                fetched.put(entry.getKey(), entry.getValue());
            }
            // Kept in singleSensorOptions, a map apart from photoOptions, although both are read
            // with readModeOptions for the same function mode.
            camera.singleSensorOptions.computeIfAbsent(functionMode, m -> new MultiPhotoOptions()).putAll(fetched);
        }
        if (callback != null) callback.onGetCameraSingleSensorOptionsResult(result, fetched);
    }

    /**
     * Writes one global option to the camera and keeps it in the camera's values.
     */
    public void setOption(String key, Object value, ISetOptionsCallback callback) {
        int result = requestResult();
        if (result == InstaCamera.RESULT_OK) {
            // The local copy is written after the device call and only when connected, so a
            // disconnected call leaves camera.options unchanged.
            camera.device.setOption(key, value);
            camera.options.put(key, value);
        }
        if (callback != null) callback.onSetOptionsResult(result);
    }

    /**
     * Writes one option of a function mode to the camera and keeps it in the mode's values.
     */
    public void setPhotoOption(int functionMode, String key, Object value, ISetOptionsCallback callback) {
        int result = requestResult();
        if (result == InstaCamera.RESULT_OK) {
            camera.device.setModeOption(functionMode, key, value);
            // Same order as setOption, keyed by function mode; the mode's map is created if this
            // is its first value.
            camera.photoOptions.computeIfAbsent(functionMode, m -> new PhotoOptions()).put(key, value);
        }
        if (callback != null) callback.onSetOptionsResult(result);
    }

    public boolean isCameraSingleSensorMode() {
        return cameraSensorMode == SENSOR_MODE_SINGLE;
    }

    public int getCameraSensorMode() {
        return cameraSensorMode;
    }

    /* ---------- capture ---------- */

    public void setCaptureStatusChangedListener(ICaptureStatusChangedListener listener) {
        this.captureStatusChangedListener = listener;
    }

    /**
     * The function mode the camera is set to.
     */
    public int getCurrentFunctionMode() {
        // Asked from the device on every call; the controller keeps no copy.
        return camera.device.getCurrentFunctionMode();
    }

    public int setCurrentFunctionMode(int functionMode) {
        return camera.device.setCurrentFunctionMode(functionMode);
    }

    /**
     * Starts a capture in this function mode. A photo capture (singleShot) ends by itself.
     * Returns 0 or the camera's refusal.
     */
    public int startCapture(int functionMode, boolean isRecord, boolean singleShot) {
        // Recorded before the device call so the status changes that follow carry the right type;
        // it stays until the next startCapture.
        captureType = isRecord ? BaseCamera.CaptureType.RECORD : BaseCamera.CaptureType.CAPTURE;
        return camera.device.startCapture(functionMode, singleShot);
    }

    public int stopCapture() {
        return camera.device.stopCapture();
    }

    @Override
    public void onCaptureStateChanged(int state, String[] files, int errCode) {
        BaseCamera.CaptureStatus status;
        // Any state other than the three named ones, including an unknown value, is reported as
        // IDLE.
        switch (state) {
            case InstaCamera.CAPTURE_STARTING:
                status = BaseCamera.CaptureStatus.STARTING;
                break;
            case InstaCamera.CAPTURE_WORKING:
                status = BaseCamera.CaptureStatus.WORKING;
                break;
            case InstaCamera.CAPTURE_STOPPING:
                status = BaseCamera.CaptureStatus.STOPPING;
                break;
            default:
                status = BaseCamera.CaptureStatus.IDLE;
                break;
        }
        // Read from the device on every state change, not only at the end.
        long durationMs = camera.device.getCaptureTimeMs();
        captureStatus = status;
        // Copied to a local so a listener cleared between the check and the call is not
        // dereferenced as null.
        ICaptureStatusChangedListener listener = captureStatusChangedListener;
        if (listener != null) {
            // errCode and durationMs are boxed here into the Integer and Long the listener takes,
            // so from this caller they are never null.
            listener.onCaptureStatusChanged(captureType, status, files, errCode, durationMs);
        }
    }

    @Override
    public void onDisconnected() {
        // Fields are reset directly rather than through updateSyncStatus, so statusListener gets
        // no sync-status call; the camera-level IDLE below is what reports the drop.
        captureStatus = BaseCamera.CaptureStatus.IDLE;
        previewStatus = BaseCamera.PreviewStatus.IDLE;
        cameraSyncStatus = BaseCamera.CameraSyncStatus.IDLE;
        // Removing the timeout keeps a set-up cut short by the drop from being reported as a check
        // timeout.
        handler.removeCallbacks(checkTimeoutRunnable);
        camera.updateCameraStatus(BaseCamera.CameraStatus.IDLE);
    }

    /* ---------- local recording of the preview stream ---------- */

    /**
     * Starts recording the preview stream to outputPath. The result reaches liveStateListener
     * through the RecordStateListener made here, which retries once with software encoding when
     * the hardware encoder cannot be opened.
     */
    public void startRecordInternal(int videoWidth, int videoHeight, int bitrate, int frameRate, String outputPath,
                                    int encodeMode, long startTime, boolean audioEnabled,
                                    boolean stabilizationEnabled, boolean softEncode) {
        // The new listener replaces the field; only resetRecord marks a listener inactive.
        recordStateListener = new RecordStateListener(this, softEncode, videoWidth, videoHeight, bitrate, frameRate,
                outputPath, encodeMode, startTime, audioEnabled, stabilizationEnabled);
        // Set as soon as the request is made, before the listener reports any result.
        isRecording = true;
    }

    /**
     * Drops the running recording's listener, so late results of it are ignored.
     */
    public void resetRecord() {
        if (recordStateListener != null) {
            recordStateListener.active = false;
            recordStateListener = null;
        }
    }
}
