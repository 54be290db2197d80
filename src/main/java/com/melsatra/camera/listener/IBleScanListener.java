/*
 * One callback per scan phase: start, each device seen, raw platform results, list updates,
 * rejection and the final list. The lists are raw-typed, so their element type is not fixed here.
 */
package com.melsatra.camera.listener;

import android.bluetooth.le.ScanResult;

import com.clj.fastble.data.BleDevice;

import java.util.List;

/**
 * Events of a BLE scan for cameras. onScanStarted gets 0 when the scan started and an error code
 * otherwise.
 */
public interface IBleScanListener {
    void onRawScanResult(int callbackType, ScanResult scanResult);

    void onScanFinished(List scanResultList);

    void onScanReject();

    void onScanStarted(int result);

    void onScanUpdate(List scanResultList);

    void onScanning(BleDevice bleDevice);
}
