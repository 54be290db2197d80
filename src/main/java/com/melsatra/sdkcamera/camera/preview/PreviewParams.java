/*
 * Immutable holder of one preview request. It groups two stream resolutions with an integer
 * preview type and checks nothing, so null streams or other type numbers pass through exactly as
 * given.
 */
package com.melsatra.sdkcamera.camera.preview;

import com.melsatra.insta360.basecamera.camera.setting.StreamResolution;

/**
 * A preview request: the main stream, the small second stream, and the preview type (0 normal,
 * 1 the camera's largest preview).
 */
public class PreviewParams {

    public final StreamResolution firstStream;
    public final StreamResolution secondStream;
    public final int previewType;

    public PreviewParams(StreamResolution firstStream, StreamResolution secondStream, int previewType) {
        this.firstStream = firstStream;
        this.secondStream = secondStream;
        this.previewType = previewType;
    }
}
