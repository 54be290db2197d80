/*
 * Keeps option values in a HashMap by key and reads them back through typed getters that return
 * the caller's default when a value is missing or of another type. Subclasses add named getters
 * over the same map.
 */
package com.melsatra.onecamera;

import java.util.HashMap;
import java.util.Map;

/**
 * Option values as a camera reports them, by option key (e.g. "camera_type",
 * "battery_status-battery_level"). A key the camera did not report has no value.
 */
public class OptionValues {

    private final Map<String, Object> values = new HashMap<>();

    public void put(String key, Object value) {
        values.put(key, value);
    }

    public boolean has(String key) {
        // A key mapped to null counts as absent: after put(key, null), has(key) gives false.
        return values.get(key) != null;
    }

    public Object get(String key) {
        return values.get(key);
    }

    /**
     * Copies every value of other into this, replacing values of the same key.
     */
    public void putAll(OptionValues other) {
        values.putAll(other.values);
    }

    public String getString(String key, String defaultValue) {
        Object value = values.get(key);
        // Any non-null value becomes its toString, so a stored 42 returns "42".
        return value == null ? defaultValue : value.toString();
    }

    public int getInt(String key, int defaultValue) {
        Object value = values.get(key);
        // Any Number is converted by truncation, so a Double 2.7 gives 2; a String "5" is not a
        // Number and gives the default.
        return value instanceof Number ? ((Number) value).intValue() : defaultValue;
    }

    public long getLong(String key, long defaultValue) {
        Object value = values.get(key);
        return value instanceof Number ? ((Number) value).longValue() : defaultValue;
    }

    public double getDouble(String key, double defaultValue) {
        Object value = values.get(key);
        return value instanceof Number ? ((Number) value).doubleValue() : defaultValue;
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        Object value = values.get(key);
        // Only a Boolean counts; a numeric 1 or a String "true" gives the default.
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + values;
    }
}
