/*
 * Stand-in for IBleScanProtoDependence of the changed FastBle fork (com.clj.fastble, not served by
 * any registry): how the fork's scanner asks its user about device names and advertised types.
 */
package com.clj.fastble.callback;

/**
 * Lets the scanner ask its user how to show a device name and which camera type an advertised
 * scan protocol number stands for.
 */
public interface IBleScanProtoDependence {
    String transformDeviceName(String name);

    String getDeviceType(int deviceType);

    boolean isBluetoothIdentifierExperiment();
}
