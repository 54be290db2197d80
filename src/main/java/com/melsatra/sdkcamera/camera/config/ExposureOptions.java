/*
 * Empty subclass. Calls through this name run ExposureResolvers.ExposureResolver's static lookup
 * unchanged.
 */
package com.melsatra.sdkcamera.camera.config;

/**
 * The exposure reader of ExposureResolvers under the name some config classes use.
 */
public final class ExposureOptions {

    private ExposureOptions() {
    }

    public static class ExposureResolver extends ExposureResolvers.ExposureResolver {
    }
}
