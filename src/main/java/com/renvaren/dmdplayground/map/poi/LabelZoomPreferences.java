package com.renvaren.dmdplayground.map.poi;

import android.content.Context;
import android.content.SharedPreferences;

import com.renvaren.dmdplayground.profile.ProfileManager;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Persists per-label zoom overrides in SharedPreferences.
 * Default sentinel is {@link LabelRegistry#ZOOM_DEFAULT} (0) which means "no override —
 * use the theme's own default zoom".
 */
public class LabelZoomPreferences {

    private static final String PREFS_NAME = "label_zoom_prefs";
    private static final String KEY_PREFIX = "label_zoom_";

    private final Context appContext;
    private final SharedPreferences prefs;

    public LabelZoomPreferences(Context context) {
        // The application context is kept so this object does not hold on to a shorter-lived
        // context.
        this.appContext = context.getApplicationContext();
        // Zoom values are keyed per active profile slot; slot 0 also reads the bare legacy key.
        this.prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** Active profile-scoped key for a raw label-zoom key. */
    private String profileKey(String rawKey) {
        return ProfileManager.getInstance(appContext).activeKey(rawKey);
    }

    private boolean isSlotZero() {
        return ProfileManager.getInstance(appContext).getActiveSlotId() == 0;
    }

    private int readInt(String rawKey, int defaultValue) {
        String pk = profileKey(rawKey);
        // The profile-scoped key wins. The bare legacy key is consulted only on slot 0, so other
        // slots start at the default.
        if (prefs.contains(pk)) return prefs.getInt(pk, defaultValue);
        if (isSlotZero() && prefs.contains(rawKey)) return prefs.getInt(rawKey, defaultValue);
        return defaultValue;
    }

    public int getZoom(String labelId) {
        return readInt(KEY_PREFIX + labelId, LabelRegistry.ZOOM_DEFAULT);
    }

    /**
     * Resolves the zoom to use for a label:
     * - user override if set (including ZOOM_HIDE)
     * - otherwise the registry's theme default for that label
     *
     * Falls back to {@code 17} if the id is not in the registry.
     */
    public int getEffectiveZoom(String labelId) {
        int v = getZoom(labelId);
        // 0 means no override; ZOOM_HIDE (99) is returned as is.
        if (v != LabelRegistry.ZOOM_DEFAULT) return v;
        LabelRegistry.LabelEntry entry = LabelRegistry.getById(labelId);
        // An id that is not in the registry falls back to zoom 17.
        return (entry != null) ? entry.themeDefault : 17;
    }

    public void setZoom(String labelId, int zoom) {
        // Writes only the profile key. On slot 0 a bare legacy key is then shadowed, not removed,
        // even when the value written is ZOOM_DEFAULT.
        prefs.edit().putInt(profileKey(KEY_PREFIX + labelId), zoom).apply();
    }

    /** Clears all label-zoom overrides back to defaults (ZOOM_DEFAULT = 0). */
    public void resetAll() {
        SharedPreferences.Editor e = prefs.edit();
        // Legacy keys are removed only on slot 0, matching the fallback in readInt().
        boolean legacyToo = isSlotZero();
        for (LabelRegistry.LabelEntry entry : LabelRegistry.getAll()) {
            // Only registry ids are cleared; stored keys for other ids remain.
            e.remove(profileKey(KEY_PREFIX + entry.id));
            if (legacyToo) e.remove(KEY_PREFIX + entry.id);
        }
        e.apply();
    }

    /** Returns override map: labelId to zoom, only includes non-default entries. */
    public Map<String, Integer> getOverrides() {
        Map<String, Integer> out = new LinkedHashMap<>();
        for (LabelRegistry.LabelEntry entry : LabelRegistry.getAll()) {
            int z = getZoom(entry.id);
            // A hidden label (ZOOM_HIDE) counts as an override.
            if (z != LabelRegistry.ZOOM_DEFAULT) out.put(entry.id, z);
        }
        return out;
    }

    public boolean hasOverrides() {
        for (LabelRegistry.LabelEntry entry : LabelRegistry.getAll()) {
            if (getZoom(entry.id) != LabelRegistry.ZOOM_DEFAULT) return true;
        }
        return false;
    }
}
