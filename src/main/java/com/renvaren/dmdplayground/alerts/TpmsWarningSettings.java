/*
 * Stores TPMS warning settings in a private SharedPreferences file, and every key passes through
 * ProfileManager's activeKey for the active profile before use. Per-sensor settings (alarm enable,
 * pressure threshold in bar, deflation enable) first append ":" and the sensor id to a base key.
 * The flash, toast and speedo toggles are shared by all sensors. Reads return the defaults when a
 * key is absent, and writes are saved asynchronously through apply().
 */
package com.renvaren.dmdplayground.alerts;

import android.content.Context;
import android.content.SharedPreferences;

import com.renvaren.dmdplayground.profile.ProfileManager;

/**
 * Holds the per-sensor tyre-warning settings: console alarm (enable + threshold) and a
 * separate rapid-deflation warning with its own enable flag, plus the global presentation
 * toggles (flash, toast, speedo) for TPMS warnings.
 */
public class TpmsWarningSettings {

    private static final String PREFS_NAME = "tpms_warnings";

    /**
     * These are base keys from which the stored keys are derived, so changing a string leaves
     * values already saved under the old key unread.
     */
    public static final String KEY_ALARM_ENABLED = "tpms_alarm_enabled";
    public static final String KEY_ALARM_FLASH = "tpms_alarm_flash";
    public static final String KEY_ALARM_TOAST = "tpms_alarm_toast";
    public static final String KEY_ALARM_SPEEDO = "tpms_alarm_speedo";
    public static final String KEY_DEFLATION_ENABLED = "tpms_deflation_enabled";
    public static final String KEY_THRESHOLD_BAR = "tpms_alarm_threshold_bar";

    private static final boolean DEFAULT_ALARM_FLASH = true;
    private static final boolean DEFAULT_ALARM_TOAST = true;
    private static final boolean DEFAULT_ALARM_SPEEDO = true;

    private static final boolean DEFAULT_ALARM_ENABLED = false;
    // Deflation is opt-in.
    private static final boolean DEFAULT_DEFLATION_ENABLED = false;
    /**
     * A sensor with no stored threshold reports 0.0 bar.
     */
    private static final float DEFAULT_THRESHOLD_BAR = 0.0f;

    private final SharedPreferences prefs;
    /**
     * Holding the application context means this object does not keep the caller's context alive,
     * and pk() still has a context for ProfileManager on every read and write.
     */
    private final Context appContext;

    public TpmsWarningSettings(Context context) {
        this.appContext = context.getApplicationContext();
        this.prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** Per-profile key for the active profile. */
    private String pk(String key) {
        // The key is resolved again on every call, so a profile switch applies to the next read or
        // write without rebuilding this object.
        return ProfileManager.getInstance(appContext).activeKey(key);
    }

    private boolean readBool(String key, boolean defaultValue) {
        return prefs.getBoolean(pk(key), defaultValue);
    }

    private void writeBool(String key, boolean value) {
        prefs.edit().putBoolean(pk(key), value).apply();
    }

    private static String sensorKey(String baseKey, String sensorId) {
        // Example: sensor "A1" with KEY_ALARM_ENABLED gives "tpms_alarm_enabled:A1", which pk()
        // then maps for the active profile.
        return baseKey + ":" + sensorId;
    }

    // ---- console alarm (per sensor) ----

    public boolean isAlarmEnabled(String sensorId) {
        return readBool(sensorKey(KEY_ALARM_ENABLED, sensorId), DEFAULT_ALARM_ENABLED);
    }

    public void setAlarmEnabled(String sensorId, boolean enabled) {
        writeBool(sensorKey(KEY_ALARM_ENABLED, sensorId), enabled);
    }

    public double getThresholdBar(String sensorId) {
        // The value is stored as a float, so it comes back at float precision: 2.2 saved reads
        // back as about 2.2000000476837.
        return prefs.getFloat(pk(sensorKey(KEY_THRESHOLD_BAR, sensorId)), DEFAULT_THRESHOLD_BAR);
    }

    public void setThresholdBar(String sensorId, double bar) {
        // Negative input is clamped before storing, so -0.5 is saved as 0.0.
        prefs.edit().putFloat(pk(sensorKey(KEY_THRESHOLD_BAR, sensorId)), (float) Math.max(0.0, bar)).apply();
    }

    // ---- rapid deflation warning (per sensor) ----

    public boolean isDeflationEnabled(String sensorId) {
        return readBool(sensorKey(KEY_DEFLATION_ENABLED, sensorId), DEFAULT_DEFLATION_ENABLED);
    }

    public void setDeflationEnabled(String sensorId, boolean enabled) {
        writeBool(sensorKey(KEY_DEFLATION_ENABLED, sensorId), enabled);
    }

    /** Clear all alarm/deflation flags/threshold for one sensor, so no stale warning state is
     *  left behind. */
    public void removeSensor(String sensorId) {
        // Removes the three keys for this sensor, as mapped for the currently active profile, in
        // one batched edit.
        prefs.edit()
                .remove(pk(sensorKey(KEY_ALARM_ENABLED, sensorId)))
                .remove(pk(sensorKey(KEY_THRESHOLD_BAR, sensorId)))
                .remove(pk(sensorKey(KEY_DEFLATION_ENABLED, sensorId)))
                .apply();
    }

    // ---- global presentation for TPMS warnings ----

    public boolean isFlashEnabled() {
        // The global toggles use the base key with no sensor suffix, so one value covers every
        // sensor.
        return readBool(KEY_ALARM_FLASH, DEFAULT_ALARM_FLASH);
    }

    public void setFlashEnabled(boolean enabled) {
        writeBool(KEY_ALARM_FLASH, enabled);
    }

    public boolean isToastEnabled() {
        return readBool(KEY_ALARM_TOAST, DEFAULT_ALARM_TOAST);
    }

    public void setToastEnabled(boolean enabled) {
        writeBool(KEY_ALARM_TOAST, enabled);
    }

    public boolean isSpeedoEnabled() {
        return readBool(KEY_ALARM_SPEEDO, DEFAULT_ALARM_SPEEDO);
    }

    public void setSpeedoEnabled(boolean enabled) {
        writeBool(KEY_ALARM_SPEEDO, enabled);
    }
}
