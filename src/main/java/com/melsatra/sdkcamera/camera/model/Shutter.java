/*
 * Lists shutter speeds as constants that carry an exposure time in seconds, and finds the constant
 * for a measured or parsed time by a tolerant comparison. The lookup walks values() in declaration
 * order and returns the first match, so the order shown is both the display order and the
 * tie-break. The tolerance is far smaller than the gap between neighbouring speeds, so in practice
 * a time matches at most one constant.
 */
package com.melsatra.sdkcamera.camera.model;

/**
 * Shutter speeds. nativeValue is the exposure time in seconds; SHUTTER_AUTO has 0. The
 * declaration order, from AUTO through the shortest to the longest time, is the display order.
 */
public enum Shutter {
    SHUTTER_AUTO(0),
    SHUTTER_1_8000(1.0 / 8000),
    SHUTTER_1_7200(1.0 / 7200),
    SHUTTER_1_6400(1.0 / 6400),
    SHUTTER_1_5000(1.0 / 5000),
    SHUTTER_1_4000(1.0 / 4000),
    SHUTTER_1_3200(1.0 / 3200),
    SHUTTER_1_2500(1.0 / 2500),
    SHUTTER_1_2000(1.0 / 2000),
    SHUTTER_1_1600(1.0 / 1600),
    SHUTTER_1_1250(1.0 / 1250),
    SHUTTER_1_1000(1.0 / 1000),
    SHUTTER_1_800(1.0 / 800),
    SHUTTER_1_640(1.0 / 640),
    SHUTTER_1_500(1.0 / 500),
    SHUTTER_1_400(1.0 / 400),
    SHUTTER_1_320(1.0 / 320),
    SHUTTER_1_240(1.0 / 240),
    SHUTTER_1_200(1.0 / 200),
    SHUTTER_1_160(1.0 / 160),
    SHUTTER_1_120(1.0 / 120),
    SHUTTER_1_100(1.0 / 100),
    SHUTTER_1_80(1.0 / 80),
    SHUTTER_1_60(1.0 / 60),
    SHUTTER_1_50(1.0 / 50),
    SHUTTER_1_40(1.0 / 40),
    SHUTTER_1_30(1.0 / 30),
    SHUTTER_1_25(1.0 / 25),
    SHUTTER_1_24(1.0 / 24),
    SHUTTER_1_20(1.0 / 20),
    SHUTTER_1_15(1.0 / 15),
    SHUTTER_1_12P5(1.0 / 12.5),
    SHUTTER_1_10(1.0 / 10),
    SHUTTER_1_8(1.0 / 8),
    SHUTTER_1_6P25(1.0 / 6.25),
    SHUTTER_1_5(1.0 / 5),
    SHUTTER_1_3(1.0 / 3),
    SHUTTER_1_2P5(1.0 / 2.5),
    SHUTTER_1_2(1.0 / 2),
    SHUTTER_1_1P67(1.0 / 1.67),
    SHUTTER_1_1P25(1.0 / 1.25),
    SHUTTER_1(1),
    SHUTTER_1P3(1.3),
    SHUTTER_1P6(1.6),
    SHUTTER_2(2),
    SHUTTER_2P5(2.5),
    SHUTTER_3(3),
    SHUTTER_3P2(3.2),
    SHUTTER_4(4),
    SHUTTER_5(5),
    SHUTTER_6(6),
    SHUTTER_7(7),
    SHUTTER_8(8),
    SHUTTER_9(9),
    SHUTTER_10(10),
    SHUTTER_13(13),
    SHUTTER_15(15),
    SHUTTER_20(20),
    SHUTTER_25(25),
    SHUTTER_30(30),
    SHUTTER_40(40),
    SHUTTER_50(50),
    SHUTTER_55(55),
    SHUTTER_60(60),
    SHUTTER_80(80),
    SHUTTER_100(100),
    SHUTTER_120(120);

    /**
     * Seconds as a double. Fractional stops keep their exact quotient, so SHUTTER_1_12P5 holds
     * 1/12.5 = 0.08 and SHUTTER_1_1P67 holds about 0.5988.
     */
    public final double nativeValue;

    Shutter(double nativeValue) {
        this.nativeValue = nativeValue;
    }

    /**
     * The shutter of this exposure time in seconds, or null when none is within a millionth of
     * it (relative), as for times parsed from text such as "1/120".
     */
    public static Shutter nativeValueOf(double nativeValue) {
        for (Shutter shutter : values()) {
            // The tolerance scales with each constant's own time. For SHUTTER_1_120 (about
            // 0.0083333 s) it is about 8.3e-9 s, so 1.0/120 parsed from "1/120" matches, while
            // 0.008 (1/125) is 3.3e-4 away and does not. SHUTTER_AUTO has zero tolerance and
            // matches only an exact 0. A NaN input fails every comparison.
            if (Math.abs(shutter.nativeValue - nativeValue) <= Math.abs(shutter.nativeValue) * 1e-6) {
                return shutter;
            }
        }
        // Reached for any time not in the table, such as 1/125 s, and for NaN. Callers must handle
        // the null.
        return null;
    }
}
