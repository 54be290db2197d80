/*
 * Pairs each named model with its Wi-Fi name prefix and resolves a model from either a BLE scan
 * number or a reported type name. Both lookups scan values() and fall back to UNKNOWN, so they
 * never return null.
 */
package com.melsatra.insta360.basecamera.camera;

/**
 * The start of each camera model's Wi-Fi network name, and the model number a camera
 * advertises in its BLE scan record ("BLE scan proto"). Neither table is known;
 * here a model advertises its CameraType position and its network name starts with its type
 * followed by a space.
 */
public enum CameraWifiPrefix {
    UNKNOWN(CameraType.UNKNOWN),
    ONEX(CameraType.ONEX),
    ONERS(CameraType.ONERS),
    GO(CameraType.GO),
    AKIKO(CameraType.AKIKO),
    DRONE(CameraType.DRONE),
    GO2(CameraType.GO2),
    GO3(CameraType.GO3),
    GO3S(CameraType.GO3S),
    NANOS(CameraType.NANOS),
    ONEX2(CameraType.ONEX2),
    X3(CameraType.X3),
    X4(CameraType.X4),
    B2(CameraType.B2),
    X5(CameraType.X5),
    FMG(CameraType.FMG),
    FMG_PRO(CameraType.FMG_PRO),
    FMG_2(CameraType.FMG_2),
    FMG_2_PRO(CameraType.FMG_2_PRO),
    IAC1(CameraType.IAC1),
    IAC2(CameraType.IAC2),
    IAC3(CameraType.IAC3);

    public final CameraType cameraType;
    public final String prefix;

    CameraWifiPrefix(CameraType cameraType) {
        this.cameraType = cameraType;
        // Built from the type name, e.g. GO2 gives the prefix "GO2 " with its trailing space.
        this.prefix = cameraType == CameraType.UNKNOWN ? "" : cameraType.type + " ";
    }

    /**
     * The model advertising this number, or UNKNOWN.
     */
    public static CameraWifiPrefix getCameraWifiPrefixByBleScanProto(int bleScanProto) {
        for (CameraWifiPrefix value : values()) {
            // Compares CameraType ordinals, not this enum's own: GO2 sits at position 6 here but 7
            // in CameraType, so proto 7 gives GO2, while 6 and 9, the reserved slots, give
            // UNKNOWN.
            if (value.cameraType.ordinal() == bleScanProto) {
                return value;
            }
        }
        return UNKNOWN;
    }

    /**
     * The model reporting this type, or UNKNOWN.
     */
    public static CameraWifiPrefix getCameraWifiPrefixByCameraType(String cameraType) {
        // An unknown or null name becomes CameraType.UNKNOWN, which the loop then matches to the
        // UNKNOWN entry.
        CameraType type = CameraType.getForType(cameraType);
        for (CameraWifiPrefix value : values()) {
            if (value.cameraType == type) {
                return value;
            }
        }
        return UNKNOWN;
    }
}
