/*
 * Maps exposure compensation stored as tenths of an EV to constants in half-EV steps;
 * nativeValueOf scans values() linearly.
 */
package com.melsatra.sdkcamera.camera.model;

/**
 * Exposure compensation steps from -4 to +4 EV.
 */
public enum EV {
    EV_MINUS_4(-40),
    EV_MINUS_3P5(-35),
    EV_MINUS_3(-30),
    EV_MINUS_2P5(-25),
    EV_MINUS_2(-20),
    EV_MINUS_1P5(-15),
    EV_MINUS_1(-10),
    EV_MINUS_0P5(-5),
    EV_0(0),
    EV_0P5(5),
    EV_1(10),
    EV_1P5(15),
    EV_2(20),
    EV_2P5(25),
    EV_3(30),
    EV_3P5(35),
    EV_4(40);

    /**
     * The compensation in tenths of an EV, e.g. -15 for -1.5 EV.
     */
    public final int nativeValue;

    EV(int nativeValue) {
        this.nativeValue = nativeValue;
    }

    /**
     * The constant with this camera value, or null when there is none.
     */
    public static EV nativeValueOf(int nativeValue) {
        for (EV value : values()) {
            if (value.nativeValue == nativeValue) {
                return value;
            }
        }
        // Values between steps give null, e.g. -12 or 45, since only multiples of 5 from -40 to 40
        // are declared.
        return null;
    }
}
