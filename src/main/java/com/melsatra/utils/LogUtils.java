/*
 * Provides one process-wide CLogUtils through a static final field; the private constructor
 * prevents instances of the holder itself.
 */
package com.melsatra.utils;

/**
 * Holds the driver layer's logger.
 */
public final class LogUtils {

    public static final CLogUtils cLogUtils = new CLogUtils();

    private LogUtils() {
    }
}
