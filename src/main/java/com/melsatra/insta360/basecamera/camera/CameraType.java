/*
 * Maps the model name a camera reports to a model constant and picks out the gimbal models. Lookup
 * is a linear scan over values() comparing with equals, so the two reserved entries, whose type is
 * null, are never returned; a null name returns UNKNOWN without scanning.
 */
package com.melsatra.insta360.basecamera.camera;

/**
 * Camera models. type is the model name the camera reports in its camera_type option.
 * <p>
 * CameraSupportConfig looks some answers up by ordinal, so the declaration order is fixed:
 * RESERVED_6 and RESERVED_9 only hold their positions and match no reported type.
 */
public enum CameraType {
    UNKNOWN(""),
    ONEX("ONEX"),
    ONERS("ONERS"),
    GO("GO"),
    AKIKO("AKIKO"),
    DRONE("DRONE"),
    RESERVED_6(null),
    GO2("GO2"),
    GO3("GO3"),
    RESERVED_9(null),
    GO3S("GO3S"),
    NANOS("NANOS"),
    ONEX2("ONEX2"),
    X3("X3"),
    X4("X4"),
    B2("B2"),
    X5("X5"),
    FMG("FMG"),
    FMG_PRO("FMG_PRO"),
    FMG_2("FMG_2"),
    FMG_2_PRO("FMG_2_PRO"),
    IAC1("IAC1"),
    IAC2("IAC2"),
    IAC3("IAC3");

    public final String type;

    CameraType(String type) {
        this.type = type;
    }

    /**
     * The model that reports this type, or UNKNOWN for null or an unknown type.
     */
    public static CameraType getForType(String type) {
        if (type != null) {
            for (CameraType cameraType : values()) {
                // equals is called on the argument, so an entry with a null type is only a
                // non-match, not an exception.
                if (type.equals(cameraType.type)) {
                    return cameraType;
                }
            }
        }
        return UNKNOWN;
    }

    /**
     * True for the gimbal models, which connect over BLE only.
     */
    public boolean isFlow() {
        return this == FMG || this == FMG_PRO || this == FMG_2 || this == FMG_2_PRO;
    }
}
