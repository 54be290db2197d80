/*
 * Carries one crop as six final ints, which the constructor sets once and the getters return
 * unchanged. Nothing here checks that the destination size and offset fit inside the source.
 */
package com.melsatra.onecamera.camerarequest;

/**
 * The crop window of a sensor image: a source size, the size it is cropped to, and the offset
 * of the crop.
 */
public class WindowCropInfo {

    private final int srcWidth;
    private final int srcHeight;
    private final int dstWidth;
    private final int dstHeight;
    /**
     * For example, centring a 1920x1080 crop in a 4000x3000 source would give offsetX =
     * (4000-1920)/2 = 1040 and offsetY = (3000-1080)/2 = 960.
     */
    private final int offsetX;
    private final int offsetY;

    public WindowCropInfo(int srcWidth, int srcHeight, int dstWidth, int dstHeight, int offsetX, int offsetY) {
        this.srcWidth = srcWidth;
        this.srcHeight = srcHeight;
        this.dstWidth = dstWidth;
        this.dstHeight = dstHeight;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    public int getSrcWidth() {
        return srcWidth;
    }

    public int getSrcHeight() {
        return srcHeight;
    }

    public int getDstWidth() {
        return dstWidth;
    }

    public int getDstHeight() {
        return dstHeight;
    }

    public int getOffsetX() {
        return offsetX;
    }

    public int getOffsetY() {
        return offsetY;
    }
}
