/*
 * Empty subclass. Its static resolveExposure and resolve are inherited unchanged from
 * ExposureResolvers.ExposureResolver.
 */
package com.melsatra.sdkcamera.camera.config;

/**
 * The exposure reader of ExposureResolvers under the name some config classes use.
 */
public final class ExposureHelper {

    private ExposureHelper() {
    }

    public static class ExposureResolver extends ExposureResolvers.ExposureResolver {
    }
}
