/*
 * Empty subclass. Its static resolveExposure and resolve behave exactly as in
 * ExposureResolvers.ExposureResolver.
 */
package com.melsatra.sdkcamera.camera.config;

/**
 * The exposure reader of ExposureResolvers under the name some config classes use.
 */
public final class ExposureLookup {

    private ExposureLookup() {
    }

    public static class ExposureResolver extends ExposureResolvers.ExposureResolver {
    }
}
