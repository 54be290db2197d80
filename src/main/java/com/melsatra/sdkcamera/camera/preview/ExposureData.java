/*
 * Immutable pair of values for one preview frame; both fields are final and are set once in the
 * constructor.
 */
package com.melsatra.sdkcamera.camera.preview;

/**
 * The exposure of the current preview frame: its ISO and exposure time in seconds.
 */
public class ExposureData {

    public final long iso;
    public final double exposureTime;

    public ExposureData(long iso, double exposureTime) {
        this.iso = iso;
        this.exposureTime = exposureTime;
    }
}
