/*
 * Sends firmware version comparison to VersionUtils.compareVersions through one static method; the
 * private constructor keeps the class from being instantiated.
 */
package com.melsatra.insta360.basecamera.camera.utils;

import app.version.VersionUtils;

/**
 * Firmware version comparison.
 */
public final class FirmwareHelper {

    private FirmwareHelper() {
    }

    /**
     * 1 when version is newer than other, -1 when older, 0 when equal; see
     * VersionUtils.compareVersions.
     */
    public static int compareVersion(String version, String other) {
        return VersionUtils.compareVersions(version, other);
    }
}
