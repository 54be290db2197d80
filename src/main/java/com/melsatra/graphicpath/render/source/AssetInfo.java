/*
 * A mutable bag of public fields with no behaviour: the renderer reads whatever was assigned.
 * Until something sets them, booleans read false, ints 0 and strings null.
 */
package com.melsatra.graphicpath.render.source;

/**
 * Describes a media asset to the renderer: its format, the camera and lenses that took it, the
 * lens offset string and the crop window of the sensor image. The crop fields are 0 until set.
 */
public class AssetInfo {

    public boolean isVideo;
    public boolean isInsFormat;
    public String offset;
    public boolean isSelfie;
    public String captureCameraName;
    public boolean isX3Selfie;
    public int cameraLensCount;
    public int cameraLensType;
    public boolean isFisheye3dFormat;
    public int cropWindowSrcWidth;
    public int cropWindowSrcHeight;
    public int cropWindowDstWidth;
    public int cropWindowDstHeight;
    public int cropOffsetX;
    public int cropOffsetY;
}
