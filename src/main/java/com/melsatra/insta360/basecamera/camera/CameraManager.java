/*
 * Holds the process-wide camera registry and the app's hooks: an eagerly created singleton
 * carrying the configuration, the status callback and the camera list. openCamera builds a
 * BaseCamera around a device, attaches a CameraChangeNotifier as its status listener, then starts
 * the controller's set-up, which reads the configuration again for its check list. destroyCamera
 * only starts the close through the controller.
 */
package com.melsatra.insta360.basecamera.camera;

import com.clj.fastble.data.BleDevice;
import com.melsatra.camera.InstaCamera;

import java.util.ArrayList;
import java.util.List;

/**
 * Creates and tracks the cameras of the SDK. cameras holds the connected ones; it is replaced,
 * not changed, when one connects or drops (see CameraChangeNotifier).
 */
public final class CameraManager {

    /**
     * Created when the class loads, so getInstance never returns null and needs no locking.
     */
    private static final CameraManager instance = new CameraManager();

    /**
     * What the app using the SDK decides.
     */
    public interface IConfiguration {
        List getSupportCamera();

        String getCustomFwVersion();

        /**
         * Called before a camera is opened with this connection type, with the cameras open now.
         */
        boolean onOpenCamera(BaseCamera.ConnectType connectType, List cameras);

        String transformBleDeviceName(String deviceName);

        boolean needCheckAuthorization(String deviceName);

        boolean isAuthorized(String deviceName);

        /**
         * The checks (ICameraCheck) a camera of this type must pass during set-up.
         */
        List getCameraCheckActivationList(String cameraType, BaseCamera.ConnectType connectType);

        List getForbidActiveCamera();

        boolean onlySupportBleConnect();

        boolean hasBindWifiNetwork();

        boolean isVpnEstablishedByOtherApp();

        String getBleScanProtoDeviceType(int bleScanProto);

        boolean savePreviewStreamAndGyroData();

        boolean isSupportBleErrorSkip(BleDevice bleDevice, BaseCamera.ConnectType connectType);
    }

    /**
     * Connection status and set-up progress of every camera.
     */
    public interface ICameraManagerCallback {
        void onCameraStatusChanged(BaseCamera camera, BaseCamera.CameraStatus oldStatus, BaseCamera.CameraStatus newStatus,
                                   int batteryLevel, String batteryStatus);

        void onCameraSyncStatusChanged(BaseCamera camera, BaseCamera.CameraSyncStatus status, int progress);
    }

    /**
     * Experiment switches of the app using the SDK. None is read.
     */
    public interface IBaseCameraABTestCallback {
    }

    /**
     * May stay null: openCamera then skips onOpenCamera and the controller's set-up runs with an
     * empty check list.
     */
    public IConfiguration configuration;
    public ICameraManagerCallback callback;
    public IBaseCameraABTestCallback baseCameraABTestCallback;
    public ArrayList<BaseCamera> cameras = new ArrayList<>();

    private CameraManager() {
    }

    public static CameraManager getInstance() {
        return instance;
    }

    public IBaseCameraABTestCallback getBaseCameraABTestCallback() {
        return baseCameraABTestCallback;
    }

    /**
     * Opens this camera over this connection: the configuration is told first, then the camera
     * connects and runs its set-up, reporting to callback. Returns null when the camera cannot
     * be reached.
     */
    public BaseCamera openCamera(BaseCamera.ConnectType connectType, InstaCamera device) {
        if (configuration != null) {
            // Gets a copy of the open cameras, so the configuration cannot change the manager's
            // list through it.
            configuration.onOpenCamera(connectType, new ArrayList<>(cameras));
        }
        BaseCamera camera = new BaseCamera(device, connectType);
        // The listener is set before open() so the CONNECTED and sync status reports of the set-up
        // already reach the notifier.
        camera.setCameraStatusListener(new CameraChangeNotifier(this, camera));
        if (!camera.getController().open()) {
            // openCamera keeps no reference to a camera that could not be reached.
            return null;
        }
        return camera;
    }

    /**
     * Closes the camera; it leaves cameras when its connection drops.
     */
    public void destroyCamera(BaseCamera camera) {
        camera.getController().close();
    }
}
