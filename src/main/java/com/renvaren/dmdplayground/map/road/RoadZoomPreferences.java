package com.renvaren.dmdplayground.map.road;

import android.content.Context;
import android.content.SharedPreferences;

import com.renvaren.dmdplayground.profile.ProfileManager;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * SharedPreferences persistence for per-road-type zoom overrides.
 * Keys: "road_zoom_<id>".
 * Value 0 (ZOOM_DEFAULT) means "use theme default".
 *
 * Entries that have linkedIds (e.g. trunk shares its value with trunk_link)
 * write the same integer to every linked key in one batch.
 */
public class RoadZoomPreferences {

    private static final String PREFS_NAME = "road_zoom_prefs";
    private static final String KEY_PREFIX = "road_zoom_";

    private final Context        appContext;
    private final SharedPreferences prefs;

    public RoadZoomPreferences(Context context) {
        // Keeps the application context, so this object does not hold the caller's Activity.
        this.appContext = context.getApplicationContext();
        this.prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** Namespaces a key by the active profile slot. */
    private String pk(String key) {
        return ProfileManager.getInstance(appContext).activeKey(key);
    }

    private boolean isSlotZero() {
        return ProfileManager.getInstance(appContext).getActiveSlotId() == 0;
    }

    /**
     * The slot-namespaced key wins. Only on slot 0 is the un-namespaced key read as a fallback.
     */
    private int readInt(String key, int defaultValue) {
        String pk = pk(key);
        if (prefs.contains(pk)) return prefs.getInt(pk, defaultValue);
        if (isSlotZero() && prefs.contains(key)) return prefs.getInt(key, defaultValue);
        return defaultValue;
    }

    /**
     * Returns the stored user override for this road id (slot-namespaced).
     * Falls back to the global key on slot 0.
     */
    public int getZoom(String roadId) {
        return readInt(KEY_PREFIX + roadId, RoadRegistry.ZOOM_DEFAULT);
    }

    /**
     * Returns the effective zoom:
     * - ZOOM_DEFAULT (0) → theme default from the registry (13 for unknown ids)
     * - anything else    → itself
     */
    public int getEffectiveZoom(String roadId) {
        int stored = getZoom(roadId);
        if (stored == RoadRegistry.ZOOM_DEFAULT) {
            RoadRegistry.RoadEntry entry = RoadRegistry.getById(roadId);
            // An unknown id with no stored value resolves to 13.
            return entry != null ? entry.themeDefault : 13;
        }
        return stored;
    }

    /**
     * Saves a zoom override for roadId.
     * If the registry entry has linkedIds, the same value is written to every
     * linked key in the same batch — they always move together.
     * Pass RoadRegistry.ZOOM_DEFAULT to clear the override.
     */
    public void setZoom(String roadId, int zoom) {
        RoadRegistry.RoadEntry entry = RoadRegistry.getById(roadId);
        // Ids not in the registry are still stored, but only under their own key.
        if (entry == null || entry.linkedIds == null) {
            prefs.edit().putInt(pk(KEY_PREFIX + roadId), zoom).apply();
            return;
        }
        SharedPreferences.Editor ed = prefs.edit();
        ed.putInt(pk(KEY_PREFIX + roadId), zoom);
        // Propagation is one-way. Setting trunk_link directly leaves trunk unchanged because
        // trunk_link has no linkedIds.
        for (String linkedId : entry.linkedIds) {
            ed.putInt(pk(KEY_PREFIX + linkedId), zoom);
        }
        ed.apply();
    }

    /** Removes all custom overrides (for the active profile slot). */
    public void resetAll() {
        SharedPreferences.Editor editor = prefs.edit();
        boolean slotZero = isSlotZero();
        for (RoadRegistry.RoadEntry entry : RoadRegistry.getAll()) {
            editor.remove(pk(KEY_PREFIX + entry.id));
            // On slot 0 the global key must also go. Otherwise readInt would fall back to it and
            // the reset would not take effect.
            if (slotZero) editor.remove(KEY_PREFIX + entry.id);
        }
        editor.apply();
    }

    /**
     * Returns a map of roadId → stored zoom for only those entries that have
     * a non-default override. Empty if the user has not changed anything.
     */
    public Map<String, Integer> getOverrides() {
        Map<String, Integer> overrides = new LinkedHashMap<>();
        for (RoadRegistry.RoadEntry entry : RoadRegistry.getAll()) {
            // Covers hidden entries too, so trunk_link shows up here alongside trunk.
            int stored = getZoom(entry.id);
            if (stored != RoadRegistry.ZOOM_DEFAULT) {
                overrides.put(entry.id, stored);
            }
        }
        return overrides;
    }

    /** Returns true if any road type has a custom override from the theme default. */
    public boolean hasOverrides() {
        for (RoadRegistry.RoadEntry entry : RoadRegistry.getAll()) {
            // Only registry ids are checked. Stored keys for other ids never count.
            if (getZoom(entry.id) != RoadRegistry.ZOOM_DEFAULT) return true;
        }
        return false;
    }
}
