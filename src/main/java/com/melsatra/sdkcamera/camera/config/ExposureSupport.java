/*
 * Re-exposes ExposureResolvers.ExposureResolver as ExposureLookup, with its static lookups
 * inherited unchanged.
 */
package com.melsatra.sdkcamera.camera.config;

/**
 * The exposure reader of ExposureResolvers under the name some config classes use.
 */
public final class ExposureSupport {

    private ExposureSupport() {
    }

    public static class ExposureLookup extends ExposureResolvers.ExposureResolver {
    }
}
