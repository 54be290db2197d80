/*
 * Stand-in for the camera SDK's facade (com.melsatra.sdkcamera.camera.InstaCameraManager),
 * which is not in the first commit. It drives the SDK classes of the first commit
 * (CameraManager, BaseCamera and its controller, the option-fetch and capture adapters) against
 * the stand-in cameras of com.melsatra.camera.InstaCamera. The capture support answers come from
 * the config CameraConfigFactory picks for the camera: its built-in tables, or, for configs that
 * read their params from JSON, the capability table the camera carries, loaded into
 * CameraParamsParser.
 */
package com.melsatra.sdkcamera.camera;

import android.os.Handler;
import android.os.Looper;

import app.camera.factory.CameraConfigFactory;

import com.clj.fastble.data.BleDevice;
import com.melsatra.camera.InstaCamera;
import com.melsatra.insta360.basecamera.camera.BaseCamera;
import com.melsatra.insta360.basecamera.camera.BaseCameraController;
import com.melsatra.insta360.basecamera.camera.CameraManager;
import com.melsatra.insta360.basecamera.camera.CameraSupportConfig;
import com.melsatra.insta360.basecamera.camera.CameraType;
import com.melsatra.insta360.basecamera.log.CameraLogger;
import com.melsatra.sdkcamera.camera.callback.ICameraChangedCallback;
import com.melsatra.sdkcamera.camera.callback.ICameraOperateCallback;
import com.melsatra.sdkcamera.camera.callback.ICaptureStatusListener;
import com.melsatra.sdkcamera.camera.callback.ICaptureSupportConfigCallback;
import com.melsatra.sdkcamera.camera.config.CaptureSupportConfig;
import com.melsatra.sdkcamera.camera.config.json.CameraParamsParser;
import com.melsatra.sdkcamera.camera.model.CaptureMode;
import com.melsatra.sdkcamera.camera.model.HdrStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's entry to the camera: connect, state, settings and capture. Callbacks of
 * ICameraChangedCallback are posted to the main thread.
 */
public class InstaCameraManager {

    public static final CameraLogger logger = CameraLogger.getLogger(InstaCameraManager.class);
    public static final CameraLogger cameraLogger = CameraLogger.getLogger("InstaCamera");

    /** Connected types reported by getCameraConnectedType and onCameraStatusChanged. */
    public static final int CONNECT_TYPE_NONE = 0;
    public static final int CONNECT_TYPE_USB = 1;
    public static final int CONNECT_TYPE_WIFI = 2;
    public static final int CONNECT_TYPE_BLE = 3;

    /** onCameraConnectError code: no camera in reach answered. */
    public static final int ERROR_CAMERA_NOT_FOUND = -1001;

    private static final List<String> STORAGE_KEYS = List.of("storage_state-card_state",
            "storage_state-free_space", "storage_state-total_space");

    private static InstaCameraManager instance;

    public final Handler handler = new Handler(Looper.getMainLooper());

    private final List<ICameraChangedCallback> cameraChangedCallbacks = new CopyOnWriteArrayList<>();
    private ICaptureStatusListener captureStatusListener;
    private BaseCamera currentCamera;
    private InstaCamera currentDevice;
    private InstaCamera openingDevice;
    private CaptureSupportConfig supportConfig;
    private boolean wakeUpBleActive;

    /**
     * Result of a camera activation.
     */
    public interface IActivateCameraCallback {
        void onStart();

        void onSuccess();

        void onFailed(String message);
    }

    private InstaCameraManager() {
        CameraManager cameraManager = CameraManager.getInstance();
        cameraManager.configuration = new CameraManagerConfiguration(this);
        cameraManager.callback = new CameraManager.ICameraManagerCallback() {
            @Override
            public void onCameraStatusChanged(BaseCamera camera, BaseCamera.CameraStatus oldStatus,
                                              BaseCamera.CameraStatus newStatus, int batteryLevel, String batteryStatus) {
                if (newStatus == BaseCamera.CameraStatus.IDLE && camera == currentCamera) {
                    currentCamera = null;
                    currentDevice = null;
                    supportConfig = null;
                    notifyStatusChanged(false, CONNECT_TYPE_NONE);
                }
            }

            @Override
            public void onCameraSyncStatusChanged(BaseCamera camera, BaseCamera.CameraSyncStatus status, int progress) {
                if (status == BaseCamera.CameraSyncStatus.READY) {
                    currentCamera = camera;
                    currentDevice = openingDevice;
                    applyCaptureStatusListener();
                    notifyStatusChanged(true, connectedTypeOf(camera));
                    reportStorage(camera);
                } else if (status == BaseCamera.CameraSyncStatus.ERROR) {
                    CameraManager.getInstance().destroyCamera(camera);
                    notifyConnectError(progress);
                }
            }
        };
    }

    public static synchronized InstaCameraManager getInstance() {
        if (instance == null) {
            instance = new InstaCameraManager();
        }
        return instance;
    }

    /**
     * The camera that finished its set-up, or null.
     */
    public static BaseCamera getCurrentCamera() {
        return getInstance().currentCamera;
    }

    private static int connectedTypeOf(BaseCamera camera) {
        if (camera == null) return CONNECT_TYPE_NONE;
        switch (camera.getConnectType()) {
            case USB:
                return CONNECT_TYPE_USB;
            case WIFI:
                return CONNECT_TYPE_WIFI;
            default:
                return CONNECT_TYPE_BLE;
        }
    }

    private void notifyStatusChanged(boolean enabled, int connectedType) {
        for (ICameraChangedCallback callback : cameraChangedCallbacks) {
            handler.post(() -> callback.onCameraStatusChanged(enabled, connectedType));
        }
    }

    /**
     * The camera reports its card and storage by itself once the link is up; the SDK keeps them
     * with the camera's options and passes them on.
     */
    private void reportStorage(BaseCamera camera) {
        camera.getController().syncOptions(STORAGE_KEYS, null);
        boolean sdCardEnabled = camera.isSdCardEnabled();
        long free = camera.getStorageFreeSpace();
        long total = camera.getStorageTotalSpace();
        for (ICameraChangedCallback callback : cameraChangedCallbacks) {
            handler.post(() -> {
                callback.onCameraSDCardStateChanged(sdCardEnabled);
                callback.onCameraStorageChanged(free, total);
            });
        }
    }

    private void notifyConnectError(int errorCode) {
        for (ICameraChangedCallback callback : cameraChangedCallbacks) {
            handler.post(() -> callback.onCameraConnectError(errorCode));
        }
    }

    public void registerCameraChangedCallback(ICameraChangedCallback callback) {
        if (callback != null && !cameraChangedCallbacks.contains(callback)) {
            cameraChangedCallbacks.add(callback);
        }
    }

    public void unregisterCameraChangedCallback(ICameraChangedCallback callback) {
        cameraChangedCallbacks.remove(callback);
    }

    /* ---------- connection ---------- */

    private void open(BaseCamera.ConnectType connectType, InstaCamera device) {
        if (device == null) {
            notifyConnectError(ERROR_CAMERA_NOT_FOUND);
            return;
        }
        openingDevice = device;
        if (CameraManager.getInstance().openCamera(connectType, device) == null) {
            notifyConnectError(ERROR_CAMERA_NOT_FOUND);
        }
    }

    /**
     * Connects over BLE to the camera with this device's address.
     */
    public void connectBle(BleDevice bleDevice) {
        open(BaseCamera.ConnectType.BLE, InstaCamera.findByMac(bleDevice.getMac()));
    }

    /**
     * Opens the camera the phone is linked to: 1 over USB, 2 over its Wi-Fi.
     */
    public void openCamera(int connectType) {
        open(connectType == CONNECT_TYPE_USB ? BaseCamera.ConnectType.USB : BaseCamera.ConnectType.WIFI,
                InstaCamera.findFirst());
    }

    public void closeCamera() {
        BaseCamera camera = currentCamera;
        if (camera != null) {
            CameraManager.getInstance().destroyCamera(camera);
        }
    }

    /**
     * Broadcasts the wake-up packet for the camera of this type and serial number.
     */
    public void startWakeUpBle(String cameraType, String serialNumber) {
        wakeUpBleActive = true;
        InstaCamera.broadcastWakeUp(cameraType, serialNumber);
    }

    public void stopWakeUpBle() {
        wakeUpBleActive = false;
    }

    public int getCameraConnectedType() {
        return connectedTypeOf(currentCamera);
    }

    /**
     * The camera models this SDK knows, by reported type.
     */
    public List getSupportCameraType() {
        List<String> types = new ArrayList<>();
        for (CameraType type : CameraType.values()) {
            if (type.type != null && !type.type.isEmpty()) {
                types.add(type.type);
            }
        }
        return types;
    }

    /* ---------- camera state ---------- */

    public String getCameraType() {
        return currentCamera == null ? null : currentCamera.getCameraType();
    }

    public String getCameraSerial() {
        return currentCamera == null ? null : currentCamera.getSerialNumber();
    }

    public String getCameraVersion() {
        return currentCamera == null ? null : currentCamera.getFWVersion();
    }

    public boolean isSdCardEnabled() {
        return currentCamera != null && currentCamera.isSdCardEnabled();
    }

    public int getCameraCurrentBatteryLevel() {
        return currentCamera == null ? -1 : currentCamera.getBatteryLevel();
    }

    public boolean isCameraCharging() {
        return currentCamera != null && currentCamera.isCharging();
    }

    public long getCameraStorageFreeSpace() {
        return currentCamera == null ? 0 : currentCamera.getStorageFreeSpace();
    }

    public long getCameraStorageTotalSpace() {
        return currentCamera == null ? 0 : currentCamera.getStorageTotalSpace();
    }

    public boolean isCameraWorking() {
        return currentCamera != null && currentCamera.isCameraWorking();
    }

    /**
     * "http://host:port" of the camera's file server, which the camera's file paths follow.
     */
    public String getCameraHttpPrefix() {
        BaseCamera camera = currentCamera;
        return camera == null ? "" : camera.getCameraHost() + camera.getPort();
    }

    /**
     * Fetches the global options, the options of every function mode and every timelapse slot of
     * the camera again.
     */
    public void fetchCameraOptions(ICameraOperateCallback callback) {
        BaseCamera camera = currentCamera;
        if (camera == null) {
            if (callback != null) callback.onCameraConnectError();
            return;
        }
        CameraSupportConfig capability = camera.getController().cameraCapability;
        boolean[] optionsFetched = {false};
        boolean[] photoFetched = {false};
        boolean[] timelapseFetched = {false};
        boolean[] failed = {false};
        camera.fetchOptions(capability.getSupportOptionsList(), errCode -> {
            if (errCode == 0) {
                optionsFetched[0] = true;
                if (photoFetched[0] && timelapseFetched[0] && callback != null) {
                    callback.onSuccessful();
                }
            } else if (!failed[0]) {
                failed[0] = true;
                if (callback != null) callback.onFailed();
            }
        });
        int[] functionModes = capability.getSupportFunctionModes();
        List<String> photoKeys = capability.getSupportPhotoOptionsList();
        PhotoOptionsFetchListener photoListener = new PhotoOptionsFetchListener(new int[]{0}, functionModes, camera,
                photoKeys, photoFetched, optionsFetched, timelapseFetched, callback, failed);
        if (functionModes.length > 0) {
            camera.fetchPhotoOptions(functionModes[0], photoKeys, photoListener);
        } else {
            photoListener.onFetchOptionsResult(0);
        }
        int[] timelapseModes = capability.getSupportTimelapseModes(camera.getFWVersion());
        TimelapseOptionsCallback timelapseCallback = new TimelapseOptionsCallback(new int[]{0}, timelapseModes, camera,
                timelapseFetched, optionsFetched, photoFetched, callback, failed);
        if (timelapseModes.length > 0) {
            camera.fetchTimelapseOptions(timelapseModes[0], timelapseCallback);
        } else {
            timelapseCallback.onGetTimelapseOptionsResult(0, null);
        }
    }

    /**
     * Picks the camera's capture support config (CameraConfigFactory). A config that reads its
     * params from JSON is complete once the capability table the camera carries is loaded.
     */
    public void initCameraSupportConfig(ICaptureSupportConfigCallback callback) {
        BaseCamera camera = currentCamera;
        InstaCamera device = currentDevice;
        if (camera == null) {
            if (callback != null) handler.post(() -> callback.onFailed("no camera"));
            return;
        }
        CaptureSupportConfig config = CameraConfigFactory.createConfig(camera);
        supportConfig = config;
        if (config.cameraParamsParser == null) {
            if (callback != null) handler.post(callback::onComplete);
            return;
        }
        String table = device == null ? null : device.getCaptureSupportTable();
        if (table == null) {
            if (callback != null) handler.post(() -> callback.onFailed("no capability table"));
            return;
        }
        CameraParamsParser.initCameraParams(camera.getCameraType(), table, new SupportConfigParserCallback(this, callback));
    }

    public List<CaptureMode> getSupportCaptureMode() {
        CaptureSupportConfig config = supportConfig;
        return config == null ? Collections.emptyList() : config.getAllSupportCaptureMode();
    }

    public List<HdrStatus> getSupportHdrStatusList(CaptureMode captureMode) {
        CaptureSupportConfig config = supportConfig;
        return config == null ? Collections.emptyList() : config.getSupportHdrStatusList(captureMode);
    }

    public void setHdrStatus(CaptureMode captureMode, HdrStatus hdrStatus) {
        BaseCamera camera = currentCamera;
        if (camera != null) {
            camera.getController().setPhotoOption(captureMode.nativeValue, "hdr_switch_status", hdrStatus.nativeValue, null);
        }
    }

    /**
     * The mode the camera is set to, or null without a camera or for a mode this SDK does not
     * know.
     */
    public CaptureMode getCurrentCaptureMode() {
        BaseCamera camera = currentCamera;
        if (camera == null) return null;
        int functionMode = camera.getController().getCurrentFunctionMode();
        for (CaptureMode mode : CaptureMode.values()) {
            if (mode.nativeValue == functionMode) {
                return mode;
            }
        }
        return null;
    }

    public void setCaptureMode(CaptureMode captureMode) {
        BaseCamera camera = currentCamera;
        if (camera != null) {
            camera.getController().setCurrentFunctionMode(captureMode.nativeValue);
        }
    }

    /* ---------- capture ---------- */

    /**
     * Listener of capture progress; null removes it.
     */
    public void setCaptureStatusListener(ICaptureStatusListener listener) {
        captureStatusListener = listener;
        applyCaptureStatusListener();
    }

    private void applyCaptureStatusListener() {
        BaseCamera camera = currentCamera;
        if (camera != null) {
            ICaptureStatusListener listener = captureStatusListener;
            camera.getController().setCaptureStatusChangedListener(
                    listener == null ? null : new CaptureStatusListenerAdapter(listener));
        }
    }

    private void start(CaptureMode mode, boolean singleShot) {
        BaseCamera camera = currentCamera;
        if (camera == null) return;
        int result = camera.getController().startCapture(mode.nativeValue, mode.isVideoMode(), singleShot);
        reportRefusal(result);
    }

    private void stop() {
        BaseCamera camera = currentCamera;
        if (camera == null) return;
        reportRefusal(camera.getController().stopCapture());
    }

    private void reportRefusal(int result) {
        ICaptureStatusListener listener = captureStatusListener;
        if (result != 0 && listener != null) {
            listener.onCaptureError(result);
        }
    }

    public void startNormalCapture() {
        start(CaptureMode.CAPTURE_NORMAL, true);
    }

    public void startHDRCapture() {
        start(CaptureMode.HDR_CAPTURE, true);
    }

    public void startNightScene() {
        start(CaptureMode.NIGHT_SCENE, true);
    }

    public void startBurstCapture() {
        start(CaptureMode.BURST, true);
    }

    public void startIntervalShooting() {
        start(CaptureMode.INTERVAL_SHOOTING, false);
    }

    public void stopIntervalShooting() {
        stop();
    }

    public void startStarLapseShooting() {
        start(CaptureMode.STARLAPSE_SHOOTING, false);
    }

    public void stopStarLapseShooting() {
        stop();
    }

    public void startNormalRecord() {
        start(CaptureMode.RECORD_NORMAL, false);
    }

    public void stopNormalRecord() {
        stop();
    }

    public void startHDRRecord() {
        start(CaptureMode.HDR_RECORD, false);
    }

    public void stopHDRRecord() {
        stop();
    }

    public void startBulletTime() {
        start(CaptureMode.BULLETTIME, false);
    }

    public void stopBulletTime() {
        stop();
    }

    public void startTimeLapse() {
        start(CaptureMode.TIMELAPSE, false);
    }

    public void stopTimeLapse() {
        stop();
    }

    public void startTimeShift() {
        start(CaptureMode.TIME_SHIFT, false);
    }

    public void stopTimeShift() {
        stop();
    }

    public void startLooperRecord() {
        start(CaptureMode.LOOPER_RECORDING, false);
    }

    public void stopLooperRecord() {
        stop();
    }

    public void startSuperRecord() {
        start(CaptureMode.SUPER_RECORD, false);
    }

    public void stopSuperRecord() {
        stop();
    }

    public void startSlowMotionRecord() {
        start(CaptureMode.SLOW_MOTION, false);
    }

    public void stopSlowMotionRecord() {
        stop();
    }

    public void startSelfieRecord() {
        start(CaptureMode.SELFIE_RECORD, false);
    }

    public void stopSelfieRecord() {
        stop();
    }

    public void startPureRecord() {
        start(CaptureMode.PURE_RECORD, false);
    }

    public void stopPureRecord() {
        stop();
    }
}
