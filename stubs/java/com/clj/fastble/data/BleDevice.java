/*
 * Stand-in for FastBle's BleDevice (com.clj.fastble, a changed fork of the FastBle library that
 * is not served by any registry). Only the members the app and the camera SDK call.
 */
package com.clj.fastble.data;

import android.bluetooth.BluetoothDevice;
import android.util.SparseArray;

import java.util.List;

/**
 * One BLE device as a scan saw it. The signal strength, scan record and advertised data are
 * taken by the constructor but read by nobody here.
 */
public class BleDevice {

    private final BluetoothDevice device;
    private final String name;

    public BleDevice(BluetoothDevice device, String name, int rssi, byte[] scanRecord, long timestampNanos,
                     SparseArray<byte[]> manufacturerData, List<?> serviceUuids) {
        this.device = device;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * The device's address, or null when there is no device.
     */
    public String getMac() {
        return device == null ? null : device.getAddress();
    }
}
