package com.melsatra.sdkcamera.camera.config.json;

/**
 * Turns a camera option value into the text the capability table uses for it.
 */
public final class CameraProtoValueParser {

    private CameraProtoValueParser() {
    }

    /**
     * The table text of value for the option named key. The table writes these option values as
     * their numbers, so the result is the value in decimal for every key.
     */
    public static String getProtoKeyByValue(String key, int value) {
        return String.valueOf(value);
    }
}
