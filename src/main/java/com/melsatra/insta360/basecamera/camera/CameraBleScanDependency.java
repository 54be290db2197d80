/*
 * Answers the BLE scanner's device-name and device-type queries from the CameraManager's
 * configuration. The configuration is read from the manager on each call, so a later change to it
 * is picked up, and the scanner gets a fallback when none is set.
 */
package com.melsatra.insta360.basecamera.camera;

import com.clj.fastble.callback.IBleScanProtoDependence;

public final class CameraBleScanDependency implements IBleScanProtoDependence {
    public final CameraManager manager;

    public CameraBleScanDependency(CameraManager manager) {
        this.manager = manager;
    }

    @Override
    public String transformDeviceName(String name) {
        String newName = name;
        CameraManager.IConfiguration configuration = manager.configuration;
        // Without a configuration the scanned name is returned unchanged.
        if (null != configuration) {
            newName = configuration.transformBleDeviceName(name);
        }
        return newName;
    }

    @Override
    public String getDeviceType(int deviceType) {
        String newType = null;
        CameraManager.IConfiguration configuration = manager.configuration;
        // Without a configuration the result stays null, so the caller must accept a null type.
        if (null != configuration) {
            newType = configuration.getBleScanProtoDeviceType(deviceType);
        }
        return newType;
    }

    @Override
    public boolean isBluetoothIdentifierExperiment() {
        manager.getBaseCameraABTestCallback();
        return false;
    }
}
