/*
 * Holds one sample. Both arrays are allocated with three slots, and all fields stay public and
 * writable.
 */
package com.melsatra.onestream.Gyro;

/**
 * One gyro sample: time, acceleration and rotation rate, each for x, y and z.
 */
public class OneGyroField {

    public long timestampMs;
    public double[] accels = new double[3];
    public double[] gyros = new double[3];
}
