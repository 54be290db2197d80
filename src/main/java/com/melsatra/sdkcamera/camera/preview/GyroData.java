/*
 * Immutable motion sample: a millisecond timestamp, then acceleration in ax, ay and az and
 * rotation rate in gx, gy and gz. All seven fields are final and are set once in the constructor.
 */
package com.melsatra.sdkcamera.camera.preview;

/**
 * One gyro sample of the preview: time, acceleration and rotation rate on x, y and z.
 */
public class GyroData {

    public final long timestampMs;
    public final double ax;
    public final double ay;
    public final double az;
    public final double gx;
    public final double gy;
    public final double gz;

    public GyroData(long timestampMs, double ax, double ay, double az, double gx, double gy, double gz) {
        this.timestampMs = timestampMs;
        this.ax = ax;
        this.ay = ay;
        this.az = az;
        this.gx = gx;
        this.gy = gy;
        this.gz = gz;
    }
}
