/*
 * Builds, once at class load, a fixed catalogue of label rules, each with an id, a display-name
 * resource, a theme default min-zoom, a tile min-zoom and a category. The static block calls add
 * for every entry, so the ordered list and the id-keyed map always hold the same entries in
 * registration order. Lookups read these shared collections directly, while getCategories and
 * getByCategory derive grouped views by scanning the list.
 */
package com.renvaren.dmdplayground.map.poi;

import com.renvaren.dmdplayground.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Static registry of predefined label rules available for user customisation.
 * Each label has an editable min-zoom and an XML marker identifying it.
 */
public class LabelRegistry {

    /** Sentinel means "label hidden at every zoom". */
    public static final int ZOOM_HIDE = 99;
    /** Sentinel means "use the theme's own default (no override)". */
    public static final int ZOOM_DEFAULT = 0;

    /**
     * Each constant carries the string resource used to display its group name.
     */
    public enum Category {
        PLACES(R.string.label_cat_places),
        TERRAIN(R.string.label_cat_terrain),
        WATER(R.string.label_cat_water),
        NATURE(R.string.label_cat_nature),
        POIS(R.string.label_cat_pois),
        BUILDINGS(R.string.label_cat_buildings);

        public final int nameResId;

        Category(int nameResId) {
            this.nameResId = nameResId;
        }
    }

    /** Descriptor for one label rule. */
    public static class LabelEntry {
        public final int nameResId;
        /** The label's default min-zoom in the theme. */
        public final int themeDefault;
        public final String id;
        public final Category category;
        public final String xmlMarker;

        /** Minimum tile zoom for the feature. */
        public final int tileMinZoom;

        /**
         * Values are stored as given, without validation, and the marker is derived from the id:
         * for example, "place_city" yields "<!--LABEL:place_city-->".
         */
        public LabelEntry(String id, int nameResId, int themeDefault, int tileMinZoom, Category category) {
            this.id = id;
            this.nameResId = nameResId;
            this.themeDefault = themeDefault;
            this.tileMinZoom = tileMinZoom;
            this.category = category;
            this.xmlMarker = "<!--LABEL:" + id + "-->";
        }
    }

    /**
     * Both collections are filled only by add during static initialisation. getAll and getAllById
     * return these same instances rather than copies, so every caller shares them.
     */
    private static final List<LabelEntry> ALL = new ArrayList<>();
    private static final Map<String, LabelEntry> BY_ID = new LinkedHashMap<>();

    /**
     * Writing to both collections here keeps them in step. A repeated id would append a second
     * list entry but replace the earlier map value, leaving the two collections different.
     */
    private static void add(String id, int nameRes, int z, int tz, Category cat) {
        LabelEntry e = new LabelEntry(id, nameRes, z, tz, cat);
        ALL.add(e); BY_ID.put(id, e);
    }
    static {
        // Places (label text)
        add("place_country", R.string.label_place_country, 3, 3, Category.PLACES);
        add("place_island", R.string.label_place_island, 13, 6, Category.PLACES);
        add("place_city", R.string.label_place_city, 6, 6, Category.PLACES);
        add("place_town", R.string.label_place_town, 11, 6, Category.PLACES);
        add("place_village", R.string.label_place_village, 13, 8, Category.PLACES);
        add("place_suburb", R.string.label_place_suburb, 13, 8, Category.PLACES);
        add("place_hamlet", R.string.label_place_hamlet, 14, 12, Category.PLACES);
        add("place_locality", R.string.label_place_locality, 14, 12, Category.PLACES);

        // Terrain
        add("terrain_peak", R.string.label_terrain_peak, 17, 8, Category.TERRAIN);
        add("terrain_volcano", R.string.label_terrain_volcano, 17, 8, Category.TERRAIN);

        // Water
        add("water_river", R.string.label_water_river, 12, 8, Category.WATER);
        add("water_lake", R.string.label_water_lake, 8, 8, Category.WATER);

        // Nature
        add("natural_waterfall", R.string.label_natural_waterfall, 16, 8, Category.NATURE);
        add("natural_hot_spring", R.string.label_natural_hot_spring, 16, 8, Category.NATURE);
        add("natural_spring", R.string.label_natural_spring, 17, 8, Category.NATURE);
        add("natural_glacier", R.string.label_natural_glacier, 15, 8, Category.NATURE);
        add("mountain_pass", R.string.label_mountain_pass, 13, 8, Category.NATURE);
        add("protected_area", R.string.label_protected_area, 8, 6, Category.NATURE);

        // POIs
        add("historic_castle", R.string.label_historic_castle, 16, 10, Category.POIS);
        // Here the theme default equals the tile min-zoom (17). In most other entries the theme
        // default lies above the tile min-zoom; for example, the island entry uses 13 against 6.
        add("historic_ruins", R.string.label_historic_ruins, 17, 17, Category.POIS);
        add("historic_memorial", R.string.label_historic_memorial, 18, 17, Category.POIS);
        add("historic_monument", R.string.label_historic_monument, 18, 10, Category.POIS);
        add("tourism_viewpoint", R.string.label_tourism_viewpoint, 16, 8, Category.POIS);
        add("tourism_picnic_site", R.string.label_tourism_picnic_site, 17, 8, Category.POIS);
        add("natural_cave", R.string.label_natural_cave, 17, 8, Category.POIS);
        // Railway stations
        add("railway_station", R.string.label_railway_station, 18, 14, Category.POIS);
        add("railway_halt", R.string.label_railway_halt, 19, 16, Category.POIS);

        // Buildings
        add("building_addr", R.string.label_building_addr, 18, 17, Category.BUILDINGS);
    }

    /** All registered entries. */
    public static List<LabelEntry> getAll() { return ALL; }

    /** Look up one by ID (null if unknown). */
    public static LabelEntry getById(String id) { return BY_ID.get(id); }

    /** The registry keyed by ID, in registration order. */
    public static Map<String, LabelEntry> getAllById() { return BY_ID; }

    /** Preserving insertion order, the distinct category groups present in the registry. */
    public static List<Category> getCategories() {
        // The list starts empty, so an empty registry yields an empty result.
        List<Category> out = new ArrayList<>();
        Category last = null;
        for (LabelEntry e : ALL) {
            // A category is added only when it differs from the previous entry's category. The
            // result is distinct only because the add calls keep each category contiguous, which
            // currently gives PLACES, TERRAIN, WATER, NATURE, POIS, BUILDINGS. Interleaved
            // categories would appear more than once.
            if (e.category != last) {
                out.add(e.category);
                last = e.category;
            }
        }
        return out;
    }

    /** All labels belonging to a specific category. */
    public static List<LabelEntry> getByCategory(Category cat) {
        // A linear scan builds a fresh list on each call, in registration order. Passing null or a
        // category with no entries returns an empty list, since every registered entry has a
        // non-null category.
        List<LabelEntry> out = new ArrayList<>();
        for (LabelEntry e : ALL) if (e.category == cat) out.add(e);
        return out;
    }
}
