package com.renvaren.dmdplayground.map.gpx;

import android.content.Context;

import com.renvaren.dmdplayground.R;

/**
 * List of GPX waypoint symbols the user can pick when dropping a marker,
 * grouped into sections. Each entry pairs a picker label with the GPX
 * symbol name.
 */
public final class WaypointCatalog {

    /**
     * Static tables only, with no instances. SECTION_TITLE_KEYS and SECTION_SYMBOLS are paired by
     * index, so a new section goes into both at the same position. Labels and symbols are separate
     * strings, so a label may differ from its symbol, as Barrier does.
     */
    private WaypointCatalog() {}

    /** Section ids in display order; pair with {@link #sectionTitle} and {@link #SECTION_SYMBOLS}. */
    public static final String[] SECTION_TITLE_KEYS = {
            "transportation", "poi", "warnings", "services",
            "ground_type", "difficulty", "markers",
    };

    /** Per-section entries, each as {label, symbol}. */
    public static final String[][][] SECTION_SYMBOLS = {
            // Transportation
            {
                {"Bridge",      "Bridge"},
                {"Crossing",    "crossing"},
                {"Gas Station", "gas station"},
                {"Parking",     "parking"},
            },
            // Points of interest — broad, recreation + utility mix.
            {
                {"Lake",        "Lake"},
                {"Summit",      "summit"},
                {"Scenic",      "scenic area"},
                {"Restaurant",  "restaurant"},
                {"Lodging",     "lodging"},
                {"Camping",     "campground"},
                {"Water",       "drinking water"},
                {"Cave",        "cave"},
            },
            // Warnings
            {
                {"Slow Down",   "Slow Down"},
                {"Water Crossing", "Water Crossing"},
                {"Danger",      "danger"},
                {"Barrier",     "toll booth"},
            },
            // Services
            {
                {"Repair",   "car repair"},
                {"Hospital", "hospital"},
                {"Info",     "information"},
            },
            // Ground type
            {
                {"Paved",  "Paved"},
                {"Gravel", "Gravel"},
                {"Dirt",   "Dirt"},
                {"Sand",   "Sand"},
                {"Rock",   "Rock"},
                {"Grass",  "Grass"},
                {"Mud",    "Mud"},
                {"Snow",   "Snow"},
                {"Ice",    "Ice"},
            },
            // Difficulty
            {
                {"Very Easy",  "Very Easy"},
                {"Easy",       "Easy"},
                {"Medium",     "Medium"},
                {"Hard",       "Hard"},
                {"Very Hard",  "Very Hard"},
                {"Extreme",    "Extreme"},
            },
            // Markers — generic placeholder.
            {
                {"Flag", "flag"},
            },
    };

    /** Localized section title for a given section id. */
    public static String sectionTitle(Context c, String key) {
        // Every id in SECTION_TITLE_KEYS needs a case here. A null key throws
        // NullPointerException, as any switch on a String does.
        switch (key) {
            case "transportation": return c.getString(R.string.wp_section_transportation);
            case "poi":            return c.getString(R.string.wp_section_poi);
            case "warnings":       return c.getString(R.string.wp_section_warnings);
            case "services":       return c.getString(R.string.wp_section_services);
            case "ground_type":    return c.getString(R.string.wp_section_ground_type);
            case "difficulty":     return c.getString(R.string.wp_section_difficulty);
            case "markers":        return c.getString(R.string.wp_section_markers);
            // An id without a case falls back to the raw id as its title rather than failing.
            default:               return key;
        }
    }
}
