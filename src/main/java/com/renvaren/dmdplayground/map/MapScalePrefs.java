/*
 * Keeps three scale factors (map, labels, symbols) in a private SharedPreferences file, with each
 * key scoped to the active profile through ProfileManager.activeKey. Reads look up the
 * profile-scoped key first. Only when slot 0 is active do they fall back to the bare, unscoped
 * key, and otherwise they return the built-in default. Writes go only to the scoped keys, and each
 * value is clamped to its MIN/MAX range before it is stored.
 */
package com.renvaren.dmdplayground.map;

import android.content.Context;
import android.content.SharedPreferences;

import com.renvaren.dmdplayground.profile.ProfileManager;

public final class MapScalePrefs {
    private static final String PREFS_NAME = "map_scale_prefs";

    private static final String KEY_MAP_SCALE = "map_scale";
    private static final String KEY_LABELS_SCALE = "labels_scale";
    private static final String KEY_SYMBOLS_SCALE = "symbols_scale";

    public static final float DEFAULT_MAP_SCALE = 1.3f;
    public static final float DEFAULT_LABELS_SCALE = 0.78f;
    public static final float DEFAULT_SYMBOLS_SCALE = 1.6f;

    public static final float MIN_MAP_SCALE = 1.0f;
    public static final float MAX_MAP_SCALE = 4.0f;
    public static final float MIN_LABELS_SCALE = 0.5f;
    public static final float MAX_LABELS_SCALE = 1.3f;
    public static final float MIN_SYMBOLS_SCALE = 1.0f;
    public static final float MAX_SYMBOLS_SCALE = 2.3f;

    private MapScalePrefs() {}

    /**
     * Uses the application context so the prefs file does not depend on the caller's Activity.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static String profileKey(Context context, String base) {
        return ProfileManager.getInstance(context).activeKey(base);
    }

    private static boolean isSlotZero(Context context) {
        return ProfileManager.getInstance(context).getActiveSlotId() == 0;
    }

    /**
     * Example: with only the bare "map_scale" key stored, slot 0 reads that value, but slot 2
     * ignores it and gets the fallback. Stored values are returned as they are, without clamping.
     */
    private static float readFloat(Context context, String key, float fallback) {
        SharedPreferences sp = prefs(context);
        String scoped = profileKey(context, key);
        if (sp.contains(scoped)) return sp.getFloat(scoped, fallback);
        if (isSlotZero(context) && sp.contains(key)) return sp.getFloat(key, fallback);
        return fallback;
    }

    public static float getMapScale(Context context) {
        return readFloat(context, KEY_MAP_SCALE, DEFAULT_MAP_SCALE);
    }

    public static float getLabelsScale(Context context) {
        return readFloat(context, KEY_LABELS_SCALE, DEFAULT_LABELS_SCALE);
    }

    public static float getSymbolsScale(Context context) {
        return readFloat(context, KEY_SYMBOLS_SCALE, DEFAULT_SYMBOLS_SCALE);
    }

    /**
     * All three values go in one editor, and apply() writes them asynchronously. Out-of-range
     * input is clamped rather than rejected, so 5.0 is stored as 4.0 and 0.2 for labels is stored
     * as 0.5.
     */
    public static void saveAll(Context context, float mapScale, float labelsScale, float symbolsScale) {
        prefs(context).edit()
                .putFloat(profileKey(context, KEY_MAP_SCALE),
                        clamp(mapScale, MIN_MAP_SCALE, MAX_MAP_SCALE))
                .putFloat(profileKey(context, KEY_LABELS_SCALE),
                        clamp(labelsScale, MIN_LABELS_SCALE, MAX_LABELS_SCALE))
                .putFloat(profileKey(context, KEY_SYMBOLS_SCALE),
                        clamp(symbolsScale, MIN_SYMBOLS_SCALE, MAX_SYMBOLS_SCALE))
                .apply();
    }

    /**
     * Writes the defaults into the scoped keys instead of removing them, so a bare key left in
     * slot 0 is no longer read after a reset.
     */
    public static void resetToDefaults(Context context) {
        saveAll(context, DEFAULT_MAP_SCALE, DEFAULT_LABELS_SCALE, DEFAULT_SYMBOLS_SCALE);
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }
}
