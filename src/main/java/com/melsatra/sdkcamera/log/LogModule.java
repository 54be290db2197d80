/*
 * Names the four log sources that LogManager filters with separate thresholds.
 */
package com.melsatra.sdkcamera.log;

public enum LogModule {
    CAMERA_SDK,
    MEDIA_SDK,
    CAMERA_NATIVE,
    MEDIA_NATIVE
}
