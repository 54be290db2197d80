/*
 * Stores per-POI zoom overrides in a private SharedPreferences file, with keys scoped to the
 * active profile through ProfileManager. A read tries the profile key first and then, only while
 * slot 0 is active, the unscoped "poi_zoom_" key; a result of 0 means no override.
 * getEffectiveZoom and getEffectiveOverrides layer those overrides over a small shipped-defaults
 * table and then over each PoiRegistry entry's theme default. The bulk methods walk
 * PoiRegistry.getAll, so they reset or report only registered ids.
 */
package com.renvaren.dmdplayground.map.poi;

import android.content.Context;
import android.content.SharedPreferences;

import com.renvaren.dmdplayground.profile.ProfileManager;

import java.util.LinkedHashMap;
import java.util.Map;

public class PoiZoomPreferences {

    private static final String PREFS_NAME = "poi_zoom_prefs";
    private static final String KEY_PREFIX = "poi_zoom_";
    private static final Map<String, Integer> SHIPPED_DEFAULTS = new LinkedHashMap<>();

    static {
        // Shipped defaults used in place of the theme default when the user has set no override.
        SHIPPED_DEFAULTS.put("highway_stop", 18);
        SHIPPED_DEFAULTS.put("highway_give_way", 18);
    }

    private final SharedPreferences prefs;
    private final Context appContext;

    public PoiZoomPreferences(Context context) {
        // Holds the application context rather than the context passed in.
        this.appContext = context.getApplicationContext();
        this.prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private String profileKey(String suffix) {
        return ProfileManager.getInstance(appContext).activeKey("poi_zoom_" + suffix);
    }

    private boolean isSlotZero() {
        return ProfileManager.getInstance(appContext).getActiveSlotId() == 0;
    }

    /**
     * Checks contains() before reading, so a profile key that has been written, even with 0, hides
     * the legacy value. The unscoped key is tried only for slot 0, and otherwise defaultVal is
     * returned.
     */
    private int readInt(String suffix, int defaultVal) {
        String profileK = profileKey(suffix);
        if (prefs.contains(profileK)) {
            return prefs.getInt(profileK, defaultVal);
        }
        if (isSlotZero()) {
            String legacyK = "poi_zoom_" + suffix;
            if (prefs.contains(legacyK)) {
                return prefs.getInt(legacyK, defaultVal);
            }
        }
        return defaultVal;
    }

    /**
     * Raw user override. Returns PoiRegistry.ZOOM_DEFAULT (0) if not set.
     */
    public int getZoom(String poiId) {
        return readInt(poiId, PoiRegistry.ZOOM_DEFAULT);
    }

    /**
     * Effective zoom level: user override > shipped default > theme default > fallback.
     */
    public int getEffectiveZoom(String poiId) {
        int userZoom = getZoom(poiId);
        if (userZoom != PoiRegistry.ZOOM_DEFAULT) {
            return userZoom;
        }
        Integer shippedDefault = SHIPPED_DEFAULTS.get(poiId);
        if (shippedDefault != null) {
            return shippedDefault;
        }
        PoiRegistry.PoiEntry entry = PoiRegistry.getById(poiId);
        // Ids that PoiRegistry does not know fall back to zoom 17.
        return entry != null ? entry.themeDefault : 17;
    }

    /**
     * Writes only the profile-scoped key. A stored 0 reads back as no override, and on slot 0 this
     * key takes precedence over the legacy one.
     */
    public void setZoom(String poiId, int zoomLevel) {
        prefs.edit().putInt(profileKey(poiId), zoomLevel).apply();
    }

    public void resetAll() {
        SharedPreferences.Editor editor = prefs.edit();
        boolean slotZero = isSlotZero();
        for (PoiRegistry.PoiEntry entry : PoiRegistry.getAll()) {
            editor.remove(profileKey(entry.id));
            // On slot 0 the unscoped key is removed as well; otherwise readInt would fall back to
            // it and the reset would not take effect.
            if (slotZero) {
                editor.remove(KEY_PREFIX + entry.id);
            }
        }
        editor.apply();
    }

    /**
     * Returns only the user's explicit overrides (non-default values).
     */
    public Map<String, Integer> getOverrides() {
        Map<String, Integer> overrides = new LinkedHashMap<>();
        for (PoiRegistry.PoiEntry entry : PoiRegistry.getAll()) {
            int zoom = getZoom(entry.id);
            if (zoom != PoiRegistry.ZOOM_DEFAULT) {
                overrides.put(entry.id, zoom);
            }
        }
        return overrides;
    }

    /**
     * Returns the user's overrides plus shipped defaults.
     * Shipped defaults are only included where they differ from the theme default.
     */
    public Map<String, Integer> getEffectiveOverrides() {
        Map<String, Integer> effective = new LinkedHashMap<>();
        for (PoiRegistry.PoiEntry entry : PoiRegistry.getAll()) {
            int userZoom = getZoom(entry.id);
            if (userZoom != PoiRegistry.ZOOM_DEFAULT) {
                effective.put(entry.id, userZoom);
            } else {
                Integer shippedDefault = SHIPPED_DEFAULTS.get(entry.id);
                // For example, highway_stop with no override has a shipped 18 against a theme 17,
                // so it is included. A shipped value equal to the theme default is left out. The
                // Integer is unboxed for this comparison.
                if (shippedDefault != null && shippedDefault != entry.themeDefault) {
                    effective.put(entry.id, shippedDefault);
                }
            }
        }
        return effective;
    }

    /**
     * Returns true at the first registered id with a non-zero stored zoom. Shipped defaults do not
     * count as overrides.
     */
    public boolean hasOverrides() {
        for (PoiRegistry.PoiEntry entry : PoiRegistry.getAll()) {
            if (getZoom(entry.id) != PoiRegistry.ZOOM_DEFAULT) {
                return true;
            }
        }
        return false;
    }
}
