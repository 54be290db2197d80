/*
 * Contains only static checks. Each compares the given version string against one fixed bound
 * using FirmwareVersion's comparator and returns the result as a boolean. There is no state, so
 * the answer depends only on the argument.
 */
package com.melsatra.sdkcamera.camera.config;

/**
 * Firmware feature levels of the AKIKO camera.
 * <p>
 * The levels' versions are not known. The bounds here are two of the
 * firmware steps the AKIKO configs gate on: before 1.1.0 is legacy, 1.2.0 and later is advanced.
 * Both lie below 1.2.80, where the AAA rule changes, as PlaneCaptureConfig needs (it offers the
 * ISO top limit under the old rule when the firmware is not legacy).
 */
public final class AkikoFirmware {

    private AkikoFirmware() {
    }

    public static class FirmwareFeatureCheck {

        /**
         * True below 1.1.0: no ISO top limit and no shutter mode.
         */
        public static boolean isLegacyFirmware(String firmwareVersion) {
            // The test is strictly below: a version equal to 1.1.0 compares as 0 and is not
            // legacy. Versions from 1.1.0 up to, but not including, 1.2.0 therefore count as
            // neither legacy nor advanced.
            return FirmwareVersion.FirmwareVersionComparator.compareVersions(firmwareVersion, "1.1.0") < 0;
        }

        /**
         * True from 1.2.0: full manual starlapse, the finer white balance steps and VIVID.
         */
        public static boolean isAdvancedFirmware(String firmwareVersion) {
            return FirmwareVersion.FirmwareVersionComparator.compareVersions(firmwareVersion, "1.2.0") >= 0;
        }

        /**
         * Same as isAdvancedFirmware, under the name PlaneCaptureConfig uses.
         */
        public static boolean isExtendedFirmware(String firmwareVersion) {
            // Delegates instead of repeating the bound, so moving the 1.2.0 bound in
            // isAdvancedFirmware moves this check with it.
            return isAdvancedFirmware(firmwareVersion);
        }
    }
}
