/*
 * Implemented by listeners that react to the camera's link state, connect errors, battery level
 * and low battery, SD card presence, and free versus total storage.
 */
package com.melsatra.sdkcamera.camera.callback;

/**
 * Connection and state changes of the camera. cameraConnectedType is 1 for USB, 2 for Wi-Fi,
 * 3 for BLE.
 */
public interface ICameraChangedCallback {
    void onCameraStatusChanged(boolean enabled, int cameraConnectedType);

    void onCameraConnectError(int errorCode);

    void onCameraBatteryUpdate(int batteryLevel, boolean isCharging);

    void onCameraBatteryLow();

    void onCameraSDCardStateChanged(boolean enabled);

    void onCameraStorageChanged(long freeSpace, long totalSpace);
}
