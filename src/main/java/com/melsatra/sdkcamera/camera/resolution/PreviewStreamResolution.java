/*
 * Lists preview stream sizes as width, height and frame rate. Each constant's name spells all
 * three values, so STREAM_3040_1520_50FPS is 3040 by 1520 pixels at 50 frames per second.
 */
package com.melsatra.sdkcamera.camera.resolution;

/**
 * Preview stream sizes of the older preview request (PreviewParamsBuilder): the same sizes as
 * StreamResolution.
 */
public enum PreviewStreamResolution {
    /**
     * Most sizes run at 30 fps. The exceptions are the smallest size at 15, 3040x1520 at 50 and
     * the largest, 6400x3200, at 25.
     */
    STREAM_424_240_15FPS(424, 240, 15),
    STREAM_480_240_30FPS(480, 240, 30),
    STREAM_368_368_30FPS(368, 368, 30),
    STREAM_360_640_30FPS(360, 640, 30),
    STREAM_640_360_30FPS(640, 360, 30),
    STREAM_648_1152_30FPS(648, 1152, 30),
    STREAM_1152_648_30FPS(1152, 648, 30),
    STREAM_1152_768_30FPS(1152, 768, 30),
    STREAM_1280_720_30FPS(1280, 720, 30),
    STREAM_1440_720_30FPS(1440, 720, 30),
    STREAM_1280_960_30FPS(1280, 960, 30),
    STREAM_1152_1152_30FPS(1152, 1152, 30),
    STREAM_1600_900_30FPS(1600, 900, 30),
    STREAM_1760_990_30FPS(1760, 990, 30),
    STREAM_1920_960_30FPS(1920, 960, 30),
    STREAM_1920_1080_30FPS(1920, 1080, 30),
    STREAM_2880_720_30FPS(2880, 720, 30),
    STREAM_2176_1088_30FPS(2176, 1088, 30),
    STREAM_2560_1280_30FPS(2560, 1280, 30),
    STREAM_3040_1520_50FPS(3040, 1520, 50),
    STREAM_3840_1920_30FPS(3840, 1920, 30),
    STREAM_3840_2160_30FPS(3840, 2160, 30),
    STREAM_5312_2988_30FPS(5312, 2988, 30),
    STREAM_5760_2880_30FPS(5760, 2880, 30),
    STREAM_5888_2880_30FPS(5888, 2880, 30),
    STREAM_6400_3200_25FPS(6400, 3200, 25);

    /**
     * Pixels. Some entries are portrait, such as 360 by 640 and 648 by 1152, so callers must not
     * assume that width is the larger value.
     */
    public final int width;
    public final int height;
    public final int fps;

    PreviewStreamResolution(int width, int height, int fps) {
        this.width = width;
        this.height = height;
        this.fps = fps;
    }
}
