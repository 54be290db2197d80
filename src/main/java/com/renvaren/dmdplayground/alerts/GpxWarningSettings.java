/*
 * Stores the enable, flash, voice and speedo switches for three GPX warnings (away from track,
 * wrong direction, waypoint proximity), plus the proximity radius, in a private "gpx_warnings"
 * preference file. Each key goes through the active profile's activeKey. A read tries that scoped
 * key, then, only in slot 0, the bare base key, then the class default. Writes touch only the
 * scoped key. The radius is written as given and snapped to a preset only when read.
 */
package com.renvaren.dmdplayground.alerts;

import android.content.Context;
import android.content.SharedPreferences;

import com.renvaren.dmdplayground.profile.ProfileManager;

/**
 * Persists user preferences for the away-from-track, wrong-direction and
 * GPX waypoint proximity warnings, in their own preference store.  Each
 * group has enable, flash, voice and speedo toggles.
 */
public class GpxWarningSettings {

    private static final String PREFS_NAME = "gpx_warnings";

    // Away-from-track
    public static final String KEY_AWAY_ENABLED = "away_from_track_enabled";
    public static final String KEY_AWAY_FLASH   = "away_from_track_flash";
    public static final String KEY_AWAY_VOICE   = "away_from_track_voice";
    public static final String KEY_AWAY_SPEEDO  = "away_from_track_speedo";

    // Wrong-direction
    public static final String KEY_WRONG_ENABLED = "wrong_direction_enabled";
    public static final String KEY_WRONG_FLASH   = "wrong_direction_flash";
    public static final String KEY_WRONG_VOICE   = "wrong_direction_voice";
    public static final String KEY_WRONG_SPEEDO  = "wrong_direction_speedo";

    // Waypoint proximity
    public static final String KEY_WP_PROX_ENABLED        = "waypoint_proximity_enabled";
    public static final String KEY_WP_PROX_DISTANCE_M     = "waypoint_proximity_distance_m";
    public static final String KEY_WP_PROX_FLASH          = "waypoint_proximity_flash";
    public static final String KEY_WP_PROX_VOICE          = "waypoint_proximity_voice";
    public static final String KEY_WP_PROX_SPEEDO         = "waypoint_proximity_speedo";

    /**
     * The defaults are not uniform. Away-from-track and wrong-direction start enabled, and
     * wrong-direction alone flashes by default. Voice and speedo start off for every group, and
     * waypoint proximity starts fully off.
     */
    private static final boolean DEFAULT_AWAY_ENABLED  = true;
    private static final boolean DEFAULT_AWAY_FLASH    = false;
    private static final boolean DEFAULT_AWAY_VOICE    = false;
    private static final boolean DEFAULT_AWAY_SPEEDO   = false;

    private static final boolean DEFAULT_WRONG_ENABLED = true;
    private static final boolean DEFAULT_WRONG_FLASH   = true;
    private static final boolean DEFAULT_WRONG_VOICE   = false;
    private static final boolean DEFAULT_WRONG_SPEEDO  = false;

    // Waypoint proximity: off by default, radius 250 m.
    private static final boolean DEFAULT_WP_PROX_ENABLED = false;
    /**
     * The default of 250 is itself a preset, so an unset radius reads back as exactly 250.
     */
    private static final int     DEFAULT_WP_PROX_DISTANCE = 250;
    private static final boolean DEFAULT_WP_PROX_FLASH    = false;
    private static final boolean DEFAULT_WP_PROX_VOICE    = false;
    private static final boolean DEFAULT_WP_PROX_SPEEDO   = false;

    /** Selectable waypoint-proximity radii in metres. */
    public static final int[] WAYPOINT_DISTANCE_PRESETS_M =
            {100, 250, 500, 1000, 2500, 5000};

    private final Context appContext;
    private final SharedPreferences prefs;

    public GpxWarningSettings(Context context) {
        // Holding the application context keeps a passed-in Activity from being retained by this
        // object.
        this.appContext = context.getApplicationContext();
        this.prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private String pk(String base) {
        // ProfileManager is looked up on every call, so after a profile switch the same instance
        // reads and writes the new profile's keys.
        return ProfileManager.getInstance(appContext).activeKey(base);
    }
    private boolean isSlotZero() {
        return ProfileManager.getInstance(appContext).getActiveSlotId() == 0;
    }
    // Profile-scoped key first; slot 0 falls back to the unscoped key.
    private boolean readBool(String base, boolean defaultValue) {
        String scoped = pk(base);
        // Checking contains() first is what lets a stored scoped value take priority over the bare
        // key, even when that value equals the default.
        if (prefs.contains(scoped)) return prefs.getBoolean(scoped, defaultValue);
        if (isSlotZero() && prefs.contains(base)) return prefs.getBoolean(base, defaultValue);
        return defaultValue;
    }
    private void writeBool(String base, boolean value) {
        prefs.edit().putBoolean(pk(base), value).apply();
    }
    /**
     * Same lookup order as readBool, but for ints. It serves only the proximity radius.
     */
    private int readInt(String base, int defaultValue) {
        String scoped = pk(base);
        if (prefs.contains(scoped)) return prefs.getInt(scoped, defaultValue);
        if (isSlotZero() && prefs.contains(base)) return prefs.getInt(base, defaultValue);
        return defaultValue;
    }
    private void writeInt(String base, int value) {
        // apply() persists in the background, while the new value is visible at once to later
        // reads through the same preferences object.
        prefs.edit().putInt(pk(base), value).apply();
    }

    public boolean isAwayFromTrackEnabled() { return readBool(KEY_AWAY_ENABLED, DEFAULT_AWAY_ENABLED); }
    public void setAwayFromTrackEnabled(boolean v) { writeBool(KEY_AWAY_ENABLED, v); }
    public boolean isAwayFromTrackFlashEnabled() { return readBool(KEY_AWAY_FLASH, DEFAULT_AWAY_FLASH); }
    public void setAwayFromTrackFlashEnabled(boolean v) { writeBool(KEY_AWAY_FLASH, v); }
    public boolean isAwayFromTrackVoiceEnabled() { return readBool(KEY_AWAY_VOICE, DEFAULT_AWAY_VOICE); }
    public void setAwayFromTrackVoiceEnabled(boolean v) { writeBool(KEY_AWAY_VOICE, v); }
    public boolean isAwayFromTrackSpeedoEnabled() { return readBool(KEY_AWAY_SPEEDO, DEFAULT_AWAY_SPEEDO); }
    public void setAwayFromTrackSpeedoEnabled(boolean v) { writeBool(KEY_AWAY_SPEEDO, v); }

    public boolean isWrongDirectionEnabled() { return readBool(KEY_WRONG_ENABLED, DEFAULT_WRONG_ENABLED); }
    public void setWrongDirectionEnabled(boolean v) { writeBool(KEY_WRONG_ENABLED, v); }
    public boolean isWrongDirectionFlashEnabled() { return readBool(KEY_WRONG_FLASH, DEFAULT_WRONG_FLASH); }
    public void setWrongDirectionFlashEnabled(boolean v) { writeBool(KEY_WRONG_FLASH, v); }
    public boolean isWrongDirectionVoiceEnabled() { return readBool(KEY_WRONG_VOICE, DEFAULT_WRONG_VOICE); }
    public void setWrongDirectionVoiceEnabled(boolean v) { writeBool(KEY_WRONG_VOICE, v); }
    public boolean isWrongDirectionSpeedoEnabled() { return readBool(KEY_WRONG_SPEEDO, DEFAULT_WRONG_SPEEDO); }
    public void setWrongDirectionSpeedoEnabled(boolean v) { writeBool(KEY_WRONG_SPEEDO, v); }

    // ── Waypoint proximity ───────────────────────────────────────────────────

    public boolean isWaypointProximityEnabled() {
        return readBool(KEY_WP_PROX_ENABLED, DEFAULT_WP_PROX_ENABLED);
    }
    public void setWaypointProximityEnabled(boolean v) { writeBool(KEY_WP_PROX_ENABLED, v); }

    /**
     * Trigger radius (metres) for the proximity warning, snapped on read to
     * the nearest value from {@link #WAYPOINT_DISTANCE_PRESETS_M}.
     */
    public int getWaypointProximityDistanceMetres() {
        // Any stored int is accepted here, including values written by
        // setWaypointProximityDistanceMetres that are not presets. The loop below maps them to the
        // nearest preset.
        int raw = readInt(KEY_WP_PROX_DISTANCE_M, DEFAULT_WP_PROX_DISTANCE);
        int best = WAYPOINT_DISTANCE_PRESETS_M[0];
        int bestDelta = Math.abs(raw - best);
        // The loop keeps the first preset with the smallest distance, because only a strictly
        // smaller delta replaces it. For a raw 300 the deltas are 200, 50, 200, so 250 wins. For a
        // raw 175 the tie at 75 goes to 100, the earlier preset. A raw 0 gives 100, and a raw 9000
        // gives 5000.
        for (int p : WAYPOINT_DISTANCE_PRESETS_M) {
            int d = Math.abs(raw - p);
            if (d < bestDelta) { best = p; bestDelta = d; }
        }
        return best;
    }
    public void setWaypointProximityDistanceMetres(int metres) {
        // There is no validation here. Snapping to a preset happens only on read, so the raw int
        // stays stored and the getter may return a different value.
        writeInt(KEY_WP_PROX_DISTANCE_M, metres);
    }

    public boolean isWaypointProximityFlashEnabled() {
        return readBool(KEY_WP_PROX_FLASH, DEFAULT_WP_PROX_FLASH);
    }
    public void setWaypointProximityFlashEnabled(boolean v) { writeBool(KEY_WP_PROX_FLASH, v); }
    public boolean isWaypointProximityVoiceEnabled() {
        return readBool(KEY_WP_PROX_VOICE, DEFAULT_WP_PROX_VOICE);
    }
    public void setWaypointProximityVoiceEnabled(boolean v) { writeBool(KEY_WP_PROX_VOICE, v); }
    public boolean isWaypointProximitySpeedoEnabled() {
        // Speedo switches follow the same pattern for all three groups. Each toggle only reads or
        // writes its own scoped boolean.
        return readBool(KEY_WP_PROX_SPEEDO, DEFAULT_WP_PROX_SPEEDO);
    }
    public void setWaypointProximitySpeedoEnabled(boolean v) { writeBool(KEY_WP_PROX_SPEEDO, v); }
}
