/*
 * Static helper with no instances that turns option values into table text.
 */
package com.melsatra.sdkcamera.camera.config.json;

/**
 * Turns a camera option value into the text the capability table uses for it.
 */
public final class CameraProtoValueParser {

    private CameraProtoValueParser() {
    }

    /**
     * The table text of value for the option named key. No table of value names is known
     * for any key, so the value is written as its decimal number.
     */
    public static String getProtoKeyByValue(String key, int value) {
        // key is unused here; a value of -5 becomes "-5" for every option.
        return String.valueOf(value);
    }
}
