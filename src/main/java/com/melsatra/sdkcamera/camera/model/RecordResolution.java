/*
 * Lists every recordable and live size as a fixed constant carrying the camera's resolution
 * number, pixel width and height, frame rate, a type and a private live flag. The numbers run 1 to
 * 88 in declaration order, the first eight being the live sizes, all at 30 fps. Two lookups, by
 * number and by size, scan values() in order and return the first match or null, each keeping live
 * and non-live entries apart. A nested comparator sorts resolutions for display, largest first.
 */
package com.melsatra.sdkcamera.camera.model;

import java.util.Comparator;

/**
 * Video record resolutions: width x height at a frame rate. The LIVE entries are the live-stream
 * sizes, 16:9 or 2:1. nativeValue is the number the camera stores for the resolution; it is also
 * the camera value that StreamResolution.getFromCameraValue looks up.
 */
public enum RecordResolution {
    /**
     * Live sizes use 1 to 4 for 16:9 and 5 to 8 for 2:1 at the same heights, e.g. 1080 high is
     * 1920x1080 as 16:9 (3) and 2160x1080 as 2:1 (7).
     */
    CAPTURE_720P_30FPS_LIVE_16_9(1, 1280, 720, 30, true),
    CAPTURE_960P_30FPS_LIVE_16_9(2, 1704, 960, 30, true),
    CAPTURE_1080P_30FPS_LIVE_16_9(3, 1920, 1080, 30, true),
    CAPTURE_1280P_30FPS_LIVE_16_9(4, 2272, 1280, 30, true),
    CAPTURE_720P_30FPS_LIVE_2_1(5, 1440, 720, 30, true),
    CAPTURE_960P_30FPS_LIVE_2_1(6, 1920, 960, 30, true),
    CAPTURE_1080P_30FPS_LIVE_2_1(7, 2160, 1080, 30, true),
    CAPTURE_1280P_30FPS_LIVE_2_1(8, 2560, 1280, 30, true),
    /**
     * Non-live entries are ordered by width, each size running upward in fps, so a portrait size
     * such as 1080x1920 and its landscape twin 1920x1080 are separate constants with separate
     * numbers (11 and 26 at 30 fps).
     */
    CAPTURE_1080_1920_24FPS(9, 1080, 1920, 24, false),
    CAPTURE_1080_1920_25FPS(10, 1080, 1920, 25, false),
    CAPTURE_1080_1920_30FPS(11, 1080, 1920, 30, false),
    CAPTURE_1080_1920_50FPS(12, 1080, 1920, 50, false),
    CAPTURE_1080_1920_60FPS(13, 1080, 1920, 60, false),
    CAPTURE_1440_2880_24FPS(14, 1440, 2880, 24, false),
    CAPTURE_1440_2880_25FPS(15, 1440, 2880, 25, false),
    CAPTURE_1440_2880_30FPS(16, 1440, 2880, 30, false),
    CAPTURE_1440_2880_50FPS(17, 1440, 2880, 50, false),
    CAPTURE_1440_2880_60FPS(18, 1440, 2880, 60, false),
    CAPTURE_1530_2720_24FPS(19, 1530, 2720, 24, false),
    CAPTURE_1530_2720_25FPS(20, 1530, 2720, 25, false),
    CAPTURE_1530_2720_30FPS(21, 1530, 2720, 30, false),
    CAPTURE_1530_2720_50FPS(22, 1530, 2720, 50, false),
    CAPTURE_1530_2720_60FPS(23, 1530, 2720, 60, false),
    CAPTURE_1920_1080_24FPS(24, 1920, 1080, 24, false),
    CAPTURE_1920_1080_25FPS(25, 1920, 1080, 25, false),
    CAPTURE_1920_1080_30FPS(26, 1920, 1080, 30, false),
    CAPTURE_1920_1080_50FPS(27, 1920, 1080, 50, false),
    CAPTURE_1920_1080_60FPS(28, 1920, 1080, 60, false),
    CAPTURE_1920_1080_120FPS(29, 1920, 1080, 120, false),
    CAPTURE_1920_1080_200FPS(30, 1920, 1080, 200, false),
    CAPTURE_1920_1440_24FPS(31, 1920, 1440, 24, false),
    CAPTURE_1920_1440_25FPS(32, 1920, 1440, 25, false),
    CAPTURE_1920_1440_30FPS(33, 1920, 1440, 30, false),
    CAPTURE_2016_3584_24FPS(34, 2016, 3584, 24, false),
    CAPTURE_2016_3584_25FPS(35, 2016, 3584, 25, false),
    CAPTURE_2016_3584_30FPS(36, 2016, 3584, 30, false),
    CAPTURE_2160_3840_24FPS(37, 2160, 3840, 24, false),
    CAPTURE_2160_3840_25FPS(38, 2160, 3840, 25, false),
    CAPTURE_2160_3840_30FPS(39, 2160, 3840, 30, false),
    CAPTURE_2720_1530_24FPS(40, 2720, 1530, 24, false),
    CAPTURE_2720_1530_25FPS(41, 2720, 1530, 25, false),
    CAPTURE_2720_1530_30FPS(42, 2720, 1530, 30, false),
    CAPTURE_2720_1530_50FPS(43, 2720, 1530, 50, false),
    CAPTURE_2720_1530_60FPS(44, 2720, 1530, 60, false),
    CAPTURE_2720_1530_100FPS(45, 2720, 1530, 100, false),
    CAPTURE_2720_2040_24FPS(46, 2720, 2040, 24, false),
    CAPTURE_2720_2040_25FPS(47, 2720, 2040, 25, false),
    CAPTURE_2720_2040_30FPS(48, 2720, 2040, 30, false),
    CAPTURE_2880_1440_24FPS(49, 2880, 1440, 24, false),
    CAPTURE_2880_1440_25FPS(50, 2880, 1440, 25, false),
    CAPTURE_2880_1440_30FPS(51, 2880, 1440, 30, false),
    CAPTURE_2880_1440_50FPS(52, 2880, 1440, 50, false),
    CAPTURE_2880_1440_60FPS(53, 2880, 1440, 60, false),
    CAPTURE_2944_736_180FPS(54, 2944, 736, 180, false),
    CAPTURE_3008_1504_100FPS(55, 3008, 1504, 100, false),
    CAPTURE_3040_1520_50FPS(56, 3040, 1520, 50, false),
    CAPTURE_3584_2016_24FPS(57, 3584, 2016, 24, false),
    CAPTURE_3584_2016_25FPS(58, 3584, 2016, 25, false),
    CAPTURE_3584_2016_30FPS(59, 3584, 2016, 30, false),
    CAPTURE_3584_2016_50FPS(60, 3584, 2016, 50, false),
    CAPTURE_3584_2016_60FPS(61, 3584, 2016, 60, false),
    CAPTURE_3840_1920_24FPS(62, 3840, 1920, 24, false),
    CAPTURE_3840_1920_25FPS(63, 3840, 1920, 25, false),
    CAPTURE_3840_1920_30FPS(64, 3840, 1920, 30, false),
    CAPTURE_3840_1920_50FPS(65, 3840, 1920, 50, false),
    CAPTURE_3840_1920_60FPS(66, 3840, 1920, 60, false),
    CAPTURE_3840_2160_24FPS(67, 3840, 2160, 24, false),
    CAPTURE_3840_2160_25FPS(68, 3840, 2160, 25, false),
    CAPTURE_3840_2160_30FPS(69, 3840, 2160, 30, false),
    CAPTURE_3840_2160_50FPS(70, 3840, 2160, 50, false),
    CAPTURE_3840_2160_60FPS(71, 3840, 2160, 60, false),
    CAPTURE_3840_960_120FPS(72, 3840, 960, 120, false),
    CAPTURE_3968_1920_30FPS(73, 3968, 1920, 30, false),
    CAPTURE_4000_3000_24FPS(74, 4000, 3000, 24, false),
    CAPTURE_4000_3000_25FPS(75, 4000, 3000, 25, false),
    CAPTURE_4000_3000_30FPS(76, 4000, 3000, 30, false),
    CAPTURE_5312_2988_24FPS(77, 5312, 2988, 24, false),
    CAPTURE_5312_2988_25FPS(78, 5312, 2988, 25, false),
    CAPTURE_5312_2988_30FPS(79, 5312, 2988, 30, false),
    CAPTURE_5760_2880_24FPS(80, 5760, 2880, 24, false),
    CAPTURE_5760_2880_25FPS(81, 5760, 2880, 25, false),
    CAPTURE_5760_2880_30FPS(82, 5760, 2880, 30, false),
    CAPTURE_5888_2880_30FPS(83, 5888, 2880, 30, false),
    CAPTURE_6144_3072_24FPS(84, 6144, 3072, 24, false),
    CAPTURE_6144_3072_25FPS(85, 6144, 3072, 25, false),
    CAPTURE_7680_3840_24FPS(86, 7680, 3840, 24, false),
    CAPTURE_7680_3840_25FPS(87, 7680, 3840, 25, false),
    CAPTURE_7680_3840_30FPS(88, 7680, 3840, 30, false);

    public final int nativeValue;
    public final int width;
    public final int height;
    public final int fps;
    /**
     * The constructor sets ResolutionType.NORMAL for every constant and takes no argument for it.
     */
    public final ResolutionType type;
    /**
     * Private, so callers select live entries only through the isLive arguments of the two
     * lookups.
     */
    private final boolean isLive;

    RecordResolution(int nativeValue, int width, int height, int fps, boolean isLive) {
        this.nativeValue = nativeValue;
        this.width = width;
        this.height = height;
        this.fps = fps;
        this.type = ResolutionType.NORMAL;
        this.isLive = isLive;
    }

    /**
     * The resolution stored under this camera number, or null when there is none. A live
     * resolution is found only when isLive is true, and a non-live one only when it is false. A
     * null type matches every type.
     */
    public static RecordResolution nativeValueOf(int nativeValue, boolean isLive, ResolutionType type) {
        for (RecordResolution resolution : values()) {
            // With nativeValue 3, isLive true returns CAPTURE_1080P_30FPS_LIVE_16_9 but isLive
            // false returns null, since numbers 1 to 8 are live only and 9 to 88 non-live only.
            // Because every constant is NORMAL, a type of NORMAL or null gives the same result and
            // any other type gives null.
            if (resolution.nativeValue == nativeValue && resolution.isLive == isLive
                    && (type == null || resolution.type == type)) {
                return resolution;
            }
        }
        return null;
    }

    /**
     * The resolution of this size, frame rate and type among the live or the non-live entries,
     * or null when there is none.
     */
    public static RecordResolution sizeValueOf(int width, int height, int fps, ResolutionType type, boolean isLive) {
        for (RecordResolution resolution : values()) {
            // All five must match: 1920x1080 at 30 fps gives CAPTURE_1920_1080_30FPS when isLive
            // is false and CAPTURE_1080P_30FPS_LIVE_16_9 when true, while 1080x1920 gives the
            // portrait entry or null. A null type or any type but NORMAL matches nothing here,
            // unlike nativeValueOf.
            if (resolution.width == width && resolution.height == height && resolution.fps == fps
                    && resolution.type == type && resolution.isLive == isLive) {
                return resolution;
            }
        }
        return null;
    }

    /**
     * Orders resolutions for display: more pixels first, then the higher frame rate.
     */
    public static class RecordResolutionComparator implements Comparator<RecordResolution> {
        @Override
        public int compare(RecordResolution a, RecordResolution b) {
            // Arguments are reversed so larger products sort first, and both sides are widened to
            // long before multiplying, so the product is never formed in int. Example: 3840x2160
            // (8,294,400 pixels) comes before 3840x1920 (7,372,800).
            int byPixels = Long.compare((long) b.width * b.height, (long) a.width * a.height);
            if (byPixels != 0) {
                return byPixels;
            }
            // Equal pixel counts fall to fps, higher first, e.g. 3840x2160 at 60 before 30. Equal
            // pixels and fps give 0 even for distinct constants, such as 1920x1080 and 1080x1920
            // at 30 fps, so a stable sort keeps their input order and a TreeSet with this
            // comparator keeps only one.
            return Integer.compare(b.fps, a.fps);
        }
    }
}
