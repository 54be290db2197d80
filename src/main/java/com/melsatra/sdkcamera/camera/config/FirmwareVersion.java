/*
 * Holds one static comparison that passes both version strings unchanged to
 * app.version.VersionUtils; the outer class cannot be instantiated and only groups the nested
 * comparator, which VersionSupport and VersionUtils subclass.
 */
package com.melsatra.sdkcamera.camera.config;

import app.version.VersionUtils;

/**
 * Firmware version comparison for the config classes.
 */
public final class FirmwareVersion {

    private FirmwareVersion() {
    }

    public static class FirmwareVersionComparator {

        /**
         * Compares two three-part versions, each with an optional "v" prefix: 1 when the first is
         * newer, -1 when older, 0 when equal; see VersionUtils.compareVersions.
         */
        public static int compareVersions(String newVersion, String oldVersion) {
            return VersionUtils.compareVersions(newVersion, oldVersion);
        }
    }
}
