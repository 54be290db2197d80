/*
 * Reads and writes three low-fuel warning switches (enabled, flash, voice) in a private
 * "fuel_warnings" preference file. Every key is first passed through the active profile's
 * activeKey, so each profile slot keeps its own values. A read tries that scoped key, then, only
 * while slot 0 is active, the bare base key, and finally the class default. A write goes only to
 * the scoped key, so once a scoped value exists it shadows any bare value.
 */
package com.renvaren.dmdplayground.alerts;

import android.content.Context;
import android.content.SharedPreferences;

import com.renvaren.dmdplayground.profile.ProfileManager;

/**
 * Persists user preferences for the low-fuel warning, in its own
 * preference store.  The three toggles control whether the warning is
 * enabled, flashes and/or speaks.
 */
public class FuelWarningSettings {

    private static final String PREFS_NAME            = "fuel_warnings";
    public  static final String KEY_LOW_FUEL_ENABLED  = "low_fuel_enabled";
    public  static final String KEY_LOW_FUEL_FLASH    = "low_fuel_flash";
    public  static final String KEY_LOW_FUEL_VOICE    = "low_fuel_voice";

    /**
     * Used only when neither the scoped key nor the slot-0 bare key is stored, so a fresh profile
     * gets the warning on, with no flash or voice.
     */
    private static final boolean DEFAULT_LOW_FUEL_ENABLED = true;
    private static final boolean DEFAULT_LOW_FUEL_FLASH   = false;
    private static final boolean DEFAULT_LOW_FUEL_VOICE   = false;

    private final Context appContext;
    private final SharedPreferences prefs;

    public FuelWarningSettings(Context context) {
        // The application context is kept rather than the caller's, so an Activity passed in is
        // not held by this object.
        this.appContext = context.getApplicationContext();
        this.prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private String pk(String base) {
        // ProfileManager is asked on every read and write, so a profile switch takes effect at
        // once without making a new settings object.
        return ProfileManager.getInstance(appContext).activeKey(base);
    }
    private boolean isSlotZero() {
        return ProfileManager.getInstance(appContext).getActiveSlotId() == 0;
    }
    // Profile-scoped key first; slot 0 falls back to the unscoped key.
    private boolean readBool(String base, boolean defaultValue) {
        String scoped = pk(base);
        // A stored scoped value wins even when it equals the default, so an explicit choice always
        // beats the bare fallback.
        if (prefs.contains(scoped)) return prefs.getBoolean(scoped, defaultValue);
        if (isSlotZero() && prefs.contains(base)) return prefs.getBoolean(base, defaultValue);
        return defaultValue;
    }
    private void writeBool(String base, boolean value) {
        prefs.edit().putBoolean(pk(base), value).apply();
    }

    public boolean isLowFuelEnabled() { return readBool(KEY_LOW_FUEL_ENABLED, DEFAULT_LOW_FUEL_ENABLED); }
    public void setLowFuelEnabled(boolean v) { writeBool(KEY_LOW_FUEL_ENABLED, v); }

    public boolean isLowFuelFlashEnabled() { return readBool(KEY_LOW_FUEL_FLASH, DEFAULT_LOW_FUEL_FLASH); }
    public void setLowFuelFlashEnabled(boolean v) { writeBool(KEY_LOW_FUEL_FLASH, v); }

    public boolean isLowFuelVoiceEnabled() { return readBool(KEY_LOW_FUEL_VOICE, DEFAULT_LOW_FUEL_VOICE); }
    public void setLowFuelVoiceEnabled(boolean v) { writeBool(KEY_LOW_FUEL_VOICE, v); }
}
