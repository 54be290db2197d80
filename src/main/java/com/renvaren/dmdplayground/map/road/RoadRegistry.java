package com.renvaren.dmdplayground.map.road;

import com.renvaren.dmdplayground.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Master list of all road types that appear in map tiles.
 *
 * themeDefault: the default zoom at which this road type first appears.
 */
public class RoadRegistry {

    /** Sentinel value: use the theme default for this road type. */
    public static final int ZOOM_DEFAULT = 0;
    /** Sentinel value: hide this road type. */
    public static final int ZOOM_HIDE    = 99;

    /**
     * Display order of the categories comes from the order of first appearance in the registry
     * (see getCategories), not from this declaration order.
     */
    public enum Category {
        HIGHWAYS     (R.string.road_cat_highways),
        MAIN_ROADS   (R.string.road_cat_main_roads),
        URBAN_MINOR  (R.string.road_cat_urban_minor),
        PATHS_TRAILS (R.string.road_cat_paths_trails),
        PEDESTRIAN   (R.string.road_cat_pedestrian);

        public final int nameResId;
        Category(int nameResId) { this.nameResId = nameResId; }
    }

    public static class RoadEntry {
        public final String     id;
        public final int        nameResId;
        public final int        themeDefault;
        /** Lowest zoom level in the map tile where this road type has data. */
        public final int        tileMinZoom;
        /** Lowest zoom offered for this road type in the settings UI. */
        public final int        uiMinZoom;
        public final Category   category;
        /**
         * Packed ARGB colour. Every registered entry uses alpha 0xFF, so all are opaque.
         */
        public final int        lineColor;
        public final boolean    dashed;
        public final String     xmlMarker;
        /**
         * When true, this road type has no dedicated slider in the settings UI.
         * It is for internal link types (e.g. trunk_link) that are controlled by
         * their parent entry (trunk).
         */
        public final boolean    hidden;
        /**
         * IDs of additional road types that share the same zoom value as
         * this entry. When the user changes this entry's slider, the same value is
         * applied to all linked IDs (stored under their own prefs keys).
         * Null for entries with no sub-types.
         */
        public final String[]   linkedIds;

        /**
         * Sets uiMinZoom equal to tileMinZoom, so the settings slider starts where the tile data
         * starts.
         */
        public RoadEntry(String id, int nameResId, int themeDefault, int tileMinZoom,
                         Category category, int lineColor, boolean dashed,
                         boolean hidden, String[] linkedIds) {
            this(id, nameResId, themeDefault, tileMinZoom, tileMinZoom, category, lineColor, dashed, hidden, linkedIds);
        }

        public RoadEntry(String id, int nameResId, int themeDefault, int tileMinZoom,
                         int uiMinZoom, Category category, int lineColor, boolean dashed,
                         boolean hidden, String[] linkedIds) {
            this.id           = id;
            this.nameResId    = nameResId;
            this.themeDefault = themeDefault;
            this.tileMinZoom  = tileMinZoom;
            this.uiMinZoom    = uiMinZoom;
            this.category     = category;
            this.lineColor    = lineColor;
            this.dashed       = dashed;
            // Derived from id, e.g. "motorway" gives "<!--ROAD:motorway-->".
            this.xmlMarker    = "<!--ROAD:" + id + "-->";
            this.hidden       = hidden;
            this.linkedIds    = linkedIds;
        }
    }

    // (nameResId, themeDefault, tileMinZoom, category, lineColor, dashed)
    private static void add(String id, int nameResId, int themeDefault, int tileMinZoom,
                            Category category, int lineColor, boolean dashed) {
        add(id, nameResId, themeDefault, tileMinZoom, category, lineColor, dashed, false, null);
    }

    /**
     * Entries added through this overload are never hidden and have no linkedIds.
     */
    private static void add(String id, int nameResId, int themeDefault, int tileMinZoom,
                            int uiMinZoom, Category category, int lineColor, boolean dashed) {
        RoadEntry e = new RoadEntry(id, nameResId, themeDefault, tileMinZoom, uiMinZoom, category, lineColor, dashed, false, null);
        // ALL_ROADS keeps registration order. A repeated id would add a second list entry but
        // replace the map entry, so ids must be unique.
        ALL_ROADS.add(e);
        BY_ID.put(id, e);
    }

    private static void add(String id, int nameResId, int themeDefault, int tileMinZoom,
                            Category category, int lineColor, boolean dashed,
                            boolean hidden, String[] linkedIds) {
        RoadEntry e = new RoadEntry(id, nameResId, themeDefault, tileMinZoom, category, lineColor, dashed, hidden, linkedIds);
        ALL_ROADS.add(e);
        BY_ID.put(id, e);
    }

    /**
     * Static fields initialise in textual order, so these two must stay above the static block.
     * Otherwise add() would run against null collections.
     */
    private static final List<RoadEntry> ALL_ROADS = new ArrayList<>();
    private static final Map<String, RoadEntry> BY_ID = new LinkedHashMap<>();

    static {
        // === HIGHWAYS ===
        add("motorway",      R.string.road_motorway,      6, 6,  Category.HIGHWAYS,    0xFFD88000, false);
        // trunk_link takes this entry's value once it is set. With no override they differ: trunk
        // appears at 6 and trunk_link at its own default of 8.
        add("trunk",         R.string.road_trunk,         6, 6,  Category.HIGHWAYS,    0xFFFEDB52, false, false, new String[]{"trunk_link"});
        // Hidden with no slider of its own. Only writes made through trunk change it.
        add("trunk_link",    R.string.road_trunk_link,    8, 6,  Category.HIGHWAYS,    0xFFFFDA30, false, true, null);

        // === MAIN ROADS ===
        add("primary",       R.string.road_primary,       8, 8,  Category.MAIN_ROADS,  0xFFFFBF05, false);
        add("secondary",     R.string.road_secondary,     10, 10, Category.MAIN_ROADS,  0xFFFFBF05, false);
        // In every entry themeDefault is at least tileMinZoom, so the default never asks for zooms
        // where the tile has no data.
        add("tertiary",      R.string.road_tertiary,      11, 10, Category.MAIN_ROADS,  0xFF979797, false);

        // === URBAN MINOR ===
        add("residential",   R.string.road_residential,   13, 12, Category.URBAN_MINOR, 0xFFCBCBCB, false);
        add("minor",         R.string.road_minor,         13, 10, Category.URBAN_MINOR, 0xFFCBCBCB, false);
        add("service",       R.string.road_service,       13, 12, Category.URBAN_MINOR, 0xFFCBCBCB, false);
        add("construction",  R.string.road_construction,  13, 13, Category.URBAN_MINOR, 0xFFFA6B6B, true);

        // === PATHS & TRAILS ===
        add("track",         R.string.road_track,         12, 10, Category.PATHS_TRAILS, 0xFF068300, true);
        add("path",          R.string.road_path,          14, 11, Category.PATHS_TRAILS, 0xFF00957E, true);
        add("bridleway",     R.string.road_bridleway,     14, 10, Category.PATHS_TRAILS, 0xFF6E0068, true);
        // Filed under PEDESTRIAN despite the section it sits in. Placing it directly before
        // pedestrian keeps that category's entries contiguous for getCategories.
        add("byway",         R.string.road_byway,         14, 13, Category.PEDESTRIAN,   0xFFCBCBCB, false);

        // === PEDESTRIAN ===
        add("pedestrian",    R.string.road_pedestrian,    14, 13, Category.PEDESTRIAN,   0xFFCBCBCB, false);
        add("footway",       R.string.road_footway,       15, 14, Category.PEDESTRIAN,   0xFFD35C48, true);
        add("cycleway",      R.string.road_cycleway,      15, 14, Category.PEDESTRIAN,   0xFF4040EE, true);
        add("steps",         R.string.road_steps,         16, 14, Category.PEDESTRIAN,   0xFFBE6253, true);
    }

    /**
     * Returns the backing list itself, not a copy. Changes made through it affect every later
     * lookup.
     */
    public static List<RoadEntry> getAll() {
        return ALL_ROADS;
    }

    /**
     * Returns null for an id that is not registered.
     */
    public static RoadEntry getById(String id) {
        return BY_ID.get(id);
    }

    public static Map<String, RoadEntry> getAllById() {
        return BY_ID;
    }

    /**
     * Only compares with the previous entry. A category whose entries are not adjacent in the
     * registry would be listed more than once.
     */
    public static List<Category> getCategories() {
        List<Category> cats = new ArrayList<>();
        Category last = null;
        for (RoadEntry r : ALL_ROADS) {
            if (r.category != last) {
                cats.add(r.category);
                last = r.category;
            }
        }
        return cats;
    }

    /**
     * Includes hidden entries, e.g. HIGHWAYS gives motorway, trunk and trunk_link.
     */
    public static List<RoadEntry> getByCategory(Category cat) {
        List<RoadEntry> result = new ArrayList<>();
        for (RoadEntry r : ALL_ROADS) {
            if (r.category == cat) result.add(r);
        }
        return result;
    }

    /**
     * Returns only the user-visible entries for a category (excludes hidden/internal entries).
     */
    public static List<RoadEntry> getVisibleByCategory(Category cat) {
        List<RoadEntry> result = new ArrayList<>();
        for (RoadEntry r : ALL_ROADS) {
            if (r.category == cat && !r.hidden) result.add(r);
        }
        return result;
    }
}
