/*
 * Maps photo sizes in two directions, by the stored id and by exact pixel size; both lookups scan
 * values() and give null when nothing matches.
 */
package com.melsatra.sdkcamera.camera.model;

/**
 * Photo sizes. nativeValue is the photo resolution id the camera stores.
 */
public enum PhotoResolution {
    PHOTO_11968_5984(1, 11968, 5984),
    PHOTO_5984_5984(2, 5984, 5984),
    PHOTO_5952_2976(3, 5952, 2976),
    PHOTO_2976_2976(4, 2976, 2976);

    public final int nativeValue;
    public final int width;
    public final int height;

    PhotoResolution(int nativeValue, int width, int height) {
        this.nativeValue = nativeValue;
        this.width = width;
        this.height = height;
    }

    /**
     * The size with this id, or null when there is none.
     */
    public static PhotoResolution nativeValueOf(int nativeValue) {
        // Ids run 1 to 4 in declaration order, so 0 or 5 gives null.
        for (PhotoResolution resolution : values()) {
            if (resolution.nativeValue == nativeValue) {
                return resolution;
            }
        }
        return null;
    }

    /**
     * The size of these dimensions, or null when there is none.
     */
    public static PhotoResolution sizeValueOf(int width, int height) {
        // Width and height must match exactly and in order: 5984 by 11968 finds nothing, because
        // only 11968 by 5984 is declared, and 6000 by 3000 finds nothing rather than the nearest
        // size.
        for (PhotoResolution resolution : values()) {
            if (resolution.width == width && resolution.height == height) {
                return resolution;
            }
        }
        return null;
    }
}
