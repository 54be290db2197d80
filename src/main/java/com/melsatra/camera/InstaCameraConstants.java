/*
 * Holds only nested constants; the private constructor keeps the class from being instantiated.
 */
package com.melsatra.camera;

/**
 * Constants of the camera driver.
 */
public final class InstaCameraConstants {

    private InstaCameraConstants() {
    }

    /**
     * What a stream recorder writes: the pushed live stream, or a local recording of the preview.
     */
    public enum RecordingType {
        LIVE_PUSH,
        LOCAL_RECORD
    }
}
