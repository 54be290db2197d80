/*
 * The fields are final, but the euler array is stored by reference, so its values can still change
 * through the caller's copy.
 */
package com.melsatra.camera.stream;

/**
 * One gimbal attitude sample of the preview stream.
 */
public class StreamGimbalData {

    public final long timestampMs;
    public final double[] euler;

    public StreamGimbalData(long timestampMs, double[] euler) {
        this.timestampMs = timestampMs;
        this.euler = euler;
    }
}
