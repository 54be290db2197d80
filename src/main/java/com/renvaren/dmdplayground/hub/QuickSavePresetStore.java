package com.renvaren.dmdplayground.hub;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * SharedPreferences-backed store for the quick save preset buttons.
 *
 * The active list lives as a JSON array under
 * {@code presets_v2} in the {@code DMDPlayground_quick_save} SP file.
 *
 * When no list is stored, reads return a copy of {@link #DEFAULT_PRESETS}.
 * {@link #resetToDefaults()} clears the key so the next read returns the
 * defaults again.
 *
 * Persistence rules:
 *   - {@link #setPresets(List)} sanitises: drops entries with blank name or
 *     category. Empty list is valid.
 *   - {@link #getPresets()} never throws; returns defaults on unparseable
 *     or empty storage.
 */
public final class QuickSavePresetStore {

    private static final String PREFS_NAME       = "DMDPlayground_quick_save";
    private static final String KEY_PRESETS_JSON = "presets_v2";

    private static final String TAG = "QuickSavePresets";

    /** Default list used when nothing is stored. */
    public static final Preset[] DEFAULT_PRESETS = new Preset[]{
            new Preset("Danger",     "Danger (will not be public)"),
            new Preset("Blocked",    "Fence (will not be public)"),
            new Preset("Nice Spot",  "View Point"),
            new Preset("Trail Start","Start of a Good Trail"),
            new Preset("Camp",       "Wild Camping Spot"),
            new Preset("Fuel",       "Fuel Station")
    };

    /** A user-editable quick-save button definition, with per-preset
     *  addDate / addTime flags. */
    public static final class Preset {
        public String  name;
        public String  category;
        public boolean addDate;
        public boolean addTime;

        public Preset(String name, String category) {
            this.name     = name;
            this.category = category;
            this.addDate  = false;
            this.addTime  = false;
        }
    }

    private final SharedPreferences prefs;

    public QuickSavePresetStore(Context ctx) {
        this.prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    // --- presets --------------------------------------------------------

    /** @return current preset list; never null, never empty (falls back to defaults). */
    public List<Preset> getPresets() {
        String json = prefs.getString(KEY_PRESETS_JSON, null);
        // A missing key gives the defaults. The key is missing if never written or if removed by
        // resetToDefaults.
        if (json == null || json.isEmpty()) return defaultsCopy();

        try {
            JSONArray arr = new JSONArray(json);
            List<Preset> out = new ArrayList<>(arr.length());
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o == null) continue;
                String n = o.optString("name", "").trim();
                String c = o.optString("category", "").trim();
                // Same blank rule as setPresets, applied on read so that failing entries are
                // skipped rather than rejecting the whole list.
                if (n.isEmpty() || c.isEmpty()) continue;
                Preset p = new Preset(n, c);
                p.addDate = o.optBoolean("add_date", false);
                p.addTime = o.optBoolean("add_time", false);
                out.add(p);
            }
            // An empty array, which setPresets writes for an empty list, still reads back as the
            // defaults.
            if (out.isEmpty()) return defaultsCopy();
            return out;
        } catch (JSONException e) {
            Log.w(TAG, "getPresets: malformed JSON, returning defaults — " + e.getMessage());
            return defaultsCopy();
        }
    }

    /** Replace the full preset list. Entries with blank name / category are
     *  skipped silently. An empty list is accepted. */
    public void setPresets(List<Preset> list) {
        // Null is treated as an empty list, which stores "[]".
        if (list == null) list = new ArrayList<>();
        JSONArray arr = new JSONArray();
        for (Preset p : list) {
            // The blank check is done after trimming, and values are stored trimmed, so " Camp "
            // is saved as "Camp".
            if (p == null || p.name == null || p.name.trim().isEmpty()) continue;
            if (p.category == null || p.category.trim().isEmpty()) continue;
            JSONObject o = new JSONObject();
            try {
                o.put("name",     p.name.trim());
                o.put("category", p.category.trim());
                o.put("add_date", p.addDate);
                o.put("add_time", p.addTime);
                arr.put(o);
            } catch (JSONException e) {
                Log.w(TAG, "setPresets: skipping unwritable entry — " + e.getMessage());
            }
        }
        // apply() updates the in-memory prefs at once and writes to disk asynchronously. A
        // following getPresets in the same process sees the new list.
        prefs.edit().putString(KEY_PRESETS_JSON, arr.toString()).apply();
    }

    /** Remove the stored list; next {@link #getPresets()} returns
     *  {@link #DEFAULT_PRESETS}. */
    public void resetToDefaults() {
        prefs.edit().remove(KEY_PRESETS_JSON).apply();
    }

    private static List<Preset> defaultsCopy() {
        List<Preset> out = new ArrayList<>(DEFAULT_PRESETS.length);
        for (Preset p : DEFAULT_PRESETS) {
            // Copies get addDate and addTime false from the constructor, whatever the default
            // entries hold.
            out.add(new Preset(p.name, p.category));
        }
        return out;
    }

    // --- global toggles -------------------------------------------------

    private static final String KEY_DESC_COORDS = "desc_add_coordinates";
    private static final String KEY_DESC_DATE   = "desc_add_date";
    private static final String KEY_DESC_TIME   = "desc_add_time";

    /** Default ON. */
    public boolean isAddCoordinatesEnabled() { return prefs.getBoolean(KEY_DESC_COORDS, true); }
    public boolean isAddDateEnabled()        { return prefs.getBoolean(KEY_DESC_DATE, true); }
    public boolean isAddTimeEnabled()        { return prefs.getBoolean(KEY_DESC_TIME, true); }
    public void    setAddCoordinatesEnabled(boolean on) { prefs.edit().putBoolean(KEY_DESC_COORDS, on).apply(); }
    public void    setAddDateEnabled(boolean on)        { prefs.edit().putBoolean(KEY_DESC_DATE, on).apply(); }
    public void    setAddTimeEnabled(boolean on)        { prefs.edit().putBoolean(KEY_DESC_TIME, on).apply(); }

    // --- category dropdown options ---------------------------------------

    /** Display-label list for a category Spinner. Non-public
     *  categories go at the end. */
    public static List<String> availableCategories() {
        // The returned list is fixed-size; add and remove throw UnsupportedOperationException. The
        // default presets' categories are all in this list.
        return Arrays.asList(
                "Fuel Station",
                "Restaurant",
                "Accommodation",
                "View Point",
                "Cave",
                "Campground",
                "Peak",
                "Wild Camping Spot",
                "Water Source",
                "Picnic Area",
                "River or Lake Side",
                "Historic / Ruins",
                "Monument",
                "Natural Highlight",
                "Motorcycle & Car Parking",
                "RV Parking",
                "Swim (Lake / River / Beach)",
                "Start of a Good Trail",
                "Other (will not be public)",
                "Fence (will not be public)",
                "Home (will not be public)",
                "Work (will not be public)",
                "Danger (will not be public)"
        );
    }
}
