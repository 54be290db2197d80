/*
 * Re-exports the FirmwareVersion comparator; the empty subclass inherits the static
 * compareVersions, reachable through this name.
 */
package com.melsatra.sdkcamera.camera.config;

/**
 * The firmware version comparison of FirmwareVersion under the name some config classes use.
 */
public final class VersionSupport {

    private VersionSupport() {
    }

    public static class FirmwareVersionComparator extends FirmwareVersion.FirmwareVersionComparator {
    }
}
