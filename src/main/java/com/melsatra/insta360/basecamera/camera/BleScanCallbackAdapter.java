/*
 * Relays BLE scan events from the scanning library to the camera's scan listener and keeps the
 * camera's scan-state field current. Each callback reads camera.scanBleListener afresh, so a
 * listener that is set or cleared mid-scan takes effect on the next event. A null listener drops
 * the event. Only onScanStarted and onScanFinished write bleScanState; the other callbacks just
 * pass events through.
 */
package com.melsatra.insta360.basecamera.camera;

import android.bluetooth.le.ScanResult;
import android.text.TextUtils;

import com.melsatra.camera.listener.IBleScanListener;
import com.clj.fastble.data.BleDevice;

import java.util.List;

public final class BleScanCallbackAdapter implements IBleScanListener {

    /**
     * Shared with BaseCamera: this adapter reads its scanBleListener and writes its bleScanState.
     */
    public final BaseCamera camera;

    public BleScanCallbackAdapter(BaseCamera baseCamera) {
        this.camera = baseCamera;
    }

    @Override
    public final void onRawScanResult(int callbackType, ScanResult scanResult) {
        BaseCamera.IScanBleListener listener = camera.scanBleListener;
        if (listener != null) {
            listener.onRawScanResult(callbackType, scanResult);
        }
    }

    @Override
    public final void onScanFinished(List scanResultList) {
        // scan state: 1 = not scanning, 2 = scanning
        camera.bleScanState = 1;
        // The state is reset before the listener is notified, so a listener that checks or
        // restarts scanning inside onScanFinish already sees the not-scanning value.
        BaseCamera.IScanBleListener listener = camera.scanBleListener;
        if (listener != null) {
            listener.onScanFinish(scanResultList);
        }
    }

    /**
     * 扫描被拒绝。
     */
    @Override
    public final void onScanReject() {
        BaseCamera.IScanBleListener listener = camera.scanBleListener;
        if (listener != null) {
            listener.onScanReject();
        }
    }

    @Override
    public final void onScanStarted(int result) {
        // Only a result of 0 counts as a started scan. Any other code puts the state back to not
        // scanning and is passed unchanged to onScanStartFail.
        if (result == 0) {
            camera.bleScanState = 2;
            BaseCamera.IScanBleListener listener = camera.scanBleListener;
            if (listener != null) {
                listener.onScanStartSuccess();
            }
        } else {
            camera.bleScanState = 1;
            BaseCamera.IScanBleListener listener = camera.scanBleListener;
            if (listener != null) {
                listener.onScanStartFail(result);
            }
        }
    }

    @Override
    public final void onScanUpdate(List scanResultList) {
        BaseCamera.IScanBleListener listener = camera.scanBleListener;
        if (listener != null) {
            listener.onScanUpdate(scanResultList);
        }
    }

    /**
     * 实时回调搜索到的BleDevice，只回调名称和MAC地址都不为空的设备。
     */
    @Override
    public final void onScanning(BleDevice bleDevice) {
        // TextUtils.isEmpty is true for null as well as for an empty string, so a device missing
        // either its name or its MAC never reaches the listener.
        if(!TextUtils.isEmpty(bleDevice.getName()) && !TextUtils.isEmpty(bleDevice.getMac())){
            BaseCamera.IScanBleListener listener = camera.scanBleListener;
            if (listener != null) {
                listener.onScanning(bleDevice);
            }
        }
    }
}
