/*
 * Answers the camera manager's configuration queries with mostly fixed policy. Supported camera
 * types come from InstaCameraManager, connection is limited to BLE, authorization and activation
 * checks are off, and no camera is forbidden from activation. Only opening, device-name cleanup,
 * VPN detection and the BLE scan prototype lookup compute anything.
 */
package com.melsatra.sdkcamera.camera;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;

import com.melsatra.insta360.basecamera.CameraModule;
import com.melsatra.insta360.basecamera.camera.BaseCamera;
import com.melsatra.insta360.basecamera.camera.CameraManager;
import com.melsatra.insta360.basecamera.camera.CameraWifiPrefix;
import com.clj.fastble.data.BleDevice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class CameraManagerConfiguration implements CameraManager.IConfiguration {

    public final InstaCameraManager manager;

    public CameraManagerConfiguration(InstaCameraManager manager) {
        this.manager = manager;
    }

    @Override
    public final List getSupportCamera() {
        return manager.getSupportCameraType();
    }

    @Override
    public final String getCustomFwVersion() {
        // Null means no custom firmware version is supplied.
        return null;
    }

    /**
     * 开启相机时，销毁连接方式不同的相机
     *
     * @param pType   连接方式
     * @param cameras 需要打开的相机
     * @return 是否继续打开相机
     */
    @Override
    public final boolean onOpenCamera(BaseCamera.ConnectType pType, List cameras) {
        // The raw list is cast element by element, so a non-BaseCamera entry throws
        // ClassCastException. Cameras are destroyed through the shared CameraManager. The method
        // returns true whatever was destroyed, so opening always proceeds.
        for (BaseCamera camera : (List<BaseCamera>) cameras) {
            if (camera.getConnectType() != pType) {
                CameraManager.getInstance().destroyCamera(camera);
            }
        }
        return true;
    }

    @Override
    public final String transformBleDeviceName(String deviceName) {
        // The raw name is logged first, and every occurrence of the marker is removed, not only a
        // trailing one. A null name throws NullPointerException from contains.
        if (deviceName.contains("-Find My")) {
            InstaCameraManager.logger.d("Find My transformBleDeviceName rawName:" + deviceName);
            return deviceName.replace("-Find My", "");
        }
        return deviceName;
    }

    @Override
    public final boolean needCheckAuthorization(String deviceName) {
        return false;
    }

    @Override
    public final boolean isAuthorized(String deviceName) {
        return false;
    }

    @Override
    public final List getCameraCheckActivationList(String cameraType, BaseCamera.ConnectType type) {
        // Each call returns a new mutable list, while getForbidActiveCamera returns the shared
        // immutable empty list.
        return new ArrayList();
    }

    @Override
    public final List getForbidActiveCamera() {
        return Collections.emptyList();
    }

    @Override
    public final boolean onlySupportBleConnect() {
        return true;
    }

    @Override
    public final boolean hasBindWifiNetwork() {
        return false;
    }

    @Override
    public final boolean isVpnEstablishedByOtherApp() {
        try {
            // Returns true as soon as one network matches. It returns false when none match or the
            // ConnectivityManager is null. Any Throwable from the lookup is logged and also turns
            // into false.
            ConnectivityManager cm = (ConnectivityManager) CameraModule.getApplicationContext()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                Network[] networks = cm.getAllNetworks();
                for (Network network : networks) {
                    NetworkInfo networkInfo = cm.getNetworkInfo(network);
                    // 17：VPN 网络类型
                    if (networkInfo != null && networkInfo.getType() == 17) {
                        return true;
                    }
                }
            }
        } catch (Throwable throwable) {
            InstaCameraManager.logger.t(throwable);
        }
        return false;
    }

    @Override
    public final String getBleScanProtoDeviceType(int bleScanProto) {
        // Returns the prefix string of the CameraWifiPrefix entry chosen for the given scan
        // prototype number.
        return CameraWifiPrefix.getCameraWifiPrefixByBleScanProto(bleScanProto).prefix;
    }

    @Override
    public final boolean savePreviewStreamAndGyroData() {
        return false;
    }

    @Override
    public final boolean isSupportBleErrorSkip(BleDevice bleDevice, BaseCamera.ConnectType connectType) {
        return false;
    }
}
