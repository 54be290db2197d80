/*
 * Immutable holder of one encoded frame. The byte array is stored by reference, so the caller and
 * every reader share the same array.
 */
package com.melsatra.sdkcamera.camera.preview;

/**
 * One encoded preview video frame with its presentation time and size.
 */
public class VideoData {

    public final long pts;
    public final byte[] data;
    public final int width;
    public final int height;

    public VideoData(long pts, byte[] data, int width, int height) {
        this.pts = pts;
        this.data = data;
        this.width = width;
        this.height = height;
    }
}
