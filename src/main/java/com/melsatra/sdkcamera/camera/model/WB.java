/*
 * Holds white balance presets with two camera encodings, a sequential id and a Kelvin value, and
 * offers one lookup for each encoding. A caller uses the lookup that matches how its camera stores
 * the setting; both return null for values outside the table.
 */
package com.melsatra.sdkcamera.camera.model;

/**
 * White balance presets; WB_AUTO lets the camera choose. Some cameras store the preset's id,
 * others its colour temperature.
 */
public enum WB {
    WB_AUTO(0, 0),
    WB_2000K(1, 2000),
    WB_2200K(2, 2200),
    WB_2400K(3, 2400),
    WB_2600K(4, 2600),
    WB_2700K(5, 2700),
    WB_2800K(6, 2800),
    WB_3000K(7, 3000),
    WB_3200K(8, 3200),
    WB_3400K(9, 3400),
    WB_3600K(10, 3600),
    WB_3800K(11, 3800),
    WB_4000K(12, 4000),
    WB_4500K(13, 4500),
    WB_5000K(14, 5000),
    WB_5500K(15, 5500),
    WB_6000K(16, 6000),
    WB_6500K(17, 6500),
    WB_7000K(18, 7000),
    WB_7500K(19, 7500),
    WB_8000K(20, 8000),
    WB_8500K(21, 8500),
    WB_9000K(22, 9000),
    WB_9500K(23, 9500),
    WB_10000K(24, 10000);

    /**
     * Sequential preset number in declaration order, from 0 for WB_AUTO to 24 for WB_10000K.
     */
    public final int id;
    /**
     * The colour temperature in Kelvin, 0 for automatic.
     */
    public final int nativeValue;

    WB(int id, int nativeValue) {
        this.id = id;
        this.nativeValue = nativeValue;
    }

    /**
     * The preset of this colour temperature, or null when there is none.
     */
    public static WB nativeValueOf(int nativeValue) {
        // Exact match only. 5600 has no preset and gives null rather than the nearest WB_5500K; 0
        // gives WB_AUTO.
        for (WB wb : values()) {
            if (wb.nativeValue == nativeValue) {
                return wb;
            }
        }
        return null;
    }

    /**
     * The preset with this id, or null when there is none.
     */
    public static WB nativeIdOf(int id) {
        // Id 7 gives WB_3000K. Ids outside 0 to 24 give null.
        for (WB wb : values()) {
            if (wb.id == id) {
                return wb;
            }
        }
        return null;
    }
}
