/*
 * Holds one immutable rotation, width and height triple in public final fields that readers use
 * directly; the constructor checks none of the values.
 */
package com.melsatra.insta360.basecamera.camera.setting;

/**
 * Size and rotation of the preview video as the camera last reported it.
 */
public class VideoResolution {

    public final int rotation;
    public final int width;
    public final int height;

    public VideoResolution(int rotation, int width, int height) {
        this.rotation = rotation;
        this.width = width;
        this.height = height;
    }
}
