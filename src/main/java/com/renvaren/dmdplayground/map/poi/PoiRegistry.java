/*
 * Holds a fixed, in-memory catalog of map point-of-interest types, each with a label string
 * resource, an SVG asset path, a default zoom, a second zoom value and a category. The static
 * initializer calls add() once per type in source order, and add() appends each entry to one list
 * and indexes the same object by id in a map. After class initialization nothing writes to either
 * collection. Lookups read them by id, as the whole list, or filtered by category, and the order
 * of categories comes from the order in which entries were added.
 */
package com.renvaren.dmdplayground.map.poi;

import com.renvaren.dmdplayground.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PoiRegistry {

    /**
     * PoiZoomPreferences reads a stored 0 as "no user override" and falls through to the shipped
     * or theme default, so 0 can never act as a real zoom level.
     */
    public static final int ZOOM_DEFAULT = 0;
    public static final int ZOOM_HIDE = 99;

    /**
     * Groups entries for listing, and each constant carries the Android string resource id of its
     * label. getCategories follows the order in which entries were registered, not this
     * declaration order, although the two match here.
     */
    public enum Category {
        FUEL_CHARGING(R.string.poi_cat_fuel_charging),
        FOOD_DRINK(R.string.poi_cat_food_drink),
        ACCOMMODATION(R.string.poi_cat_accommodation),
        HEALTH(R.string.poi_cat_health),
        TOURISM_LEISURE(R.string.poi_cat_tourism_leisure),
        SHOPPING_FINANCE(R.string.poi_cat_shopping_finance),
        TRANSPORT(R.string.poi_cat_transport),
        EDUCATION(R.string.poi_cat_education),
        SAFETY_ENFORCEMENT(R.string.poi_cat_safety_enforcement),
        NATURE(R.string.poi_cat_nature),
        AMENITY_GENERAL(R.string.poi_cat_amenity_general),
        BARRIERS_STRUCTURES(R.string.poi_cat_barriers_structures);

        public final int nameResId;

        Category(int nameResId) {
            this.nameResId = nameResId;
        }
    }

    /**
     * One POI type whose fields are all final and set once in the constructor. PoiZoomPreferences
     * uses themeDefault as the zoom when there is neither a user override nor a shipped default.
     */
    public static class PoiEntry {
        /**
         * getById looks entries up by this key, and PoiZoomPreferences appends it to "poi_zoom_"
         * to form preference keys, so renaming an id leaves any values saved under the old id
         * unread.
         */
        public final String id;
        public final int nameResId;
        /**
         * Paths need not be unique: hotel and motel both point at
         * symbols/accommodation/hotel2.svg, and swimming and bathing share one icon.
         */
        public final String svgPath;
        public final int themeDefault;
        public final int tileMinZoom;
        public final Category category;
        public final String xmlMarker;

        public PoiEntry(String id, int nameResId, String svgPath, int themeDefault, int tileMinZoom, Category category) {
            this.id = id;
            this.nameResId = nameResId;
            this.svgPath = svgPath;
            this.themeDefault = themeDefault;
            this.tileMinZoom = tileMinZoom;
            this.category = category;
            // Built from the id, for example amenity_fuel gives <!--POI:amenity_fuel-->. Because
            // this is an XML comment, an id containing "--" would not form a valid marker.
            this.xmlMarker = "<!--POI:" + id + "-->";
        }
    }

    /**
     * Every entry in registration order. getAll, getCategories and getByCategory all iterate this
     * list, so the order of the add calls is the order callers see.
     */
    private static final List<PoiEntry> ALL_POIS = new ArrayList<>();
    /**
     * The same entry objects keyed by id. LinkedHashMap keeps insertion order, so iterating
     * getAllById matches getAll as long as ids stay unique.
     */
    private static final Map<String, PoiEntry> BY_ID = new LinkedHashMap<>();

    /**
     * The only writer of both collections, and it is called only from the static initializer. A
     * repeated id would put a second entry in the list while the map kept only the later one, so
     * each id must appear once.
     */
    private static void add(String id, int nameResId, String svgPath, int themeDefault, int tileMinZoom, Category category) {
        PoiEntry entry = new PoiEntry(id, nameResId, svgPath, themeDefault, tileMinZoom, category);
        ALL_POIS.add(entry);
        BY_ID.put(id, entry);
    }

    static {
        // FUEL & CHARGING
        add("amenity_fuel", R.string.poi_fuel_station, "symbols/transport/fuel.svg", 14, 8, Category.FUEL_CHARGING);
        // Each call fixes a list position as well as data. A new entry must sit next to the others
        // of its category, because getCategories starts a new category at every change between
        // neighbouring entries.
        add("amenity_charging_station", R.string.poi_ev_charging, "symbols/transport/symbol_ev.svg", 17, 8, Category.FUEL_CHARGING);

        // FOOD & DRINK
        add("amenity_restaurant", R.string.poi_restaurant, "symbols/food/restaurant.svg", 17, 8, Category.FOOD_DRINK);
        add("amenity_cafe", R.string.poi_cafe, "symbols/food/cafe.svg", 17, 10, Category.FOOD_DRINK);
        add("amenity_fast_food", R.string.poi_fast_food, "symbols/food/fastfood.svg", 18, 10, Category.FOOD_DRINK);
        // themeDefault (18) and the last number (17) are set independently. In the code here only
        // themeDefault feeds getEffectiveZoom.
        add("amenity_bar", R.string.poi_bar, "symbols/food/bar.svg", 18, 17, Category.FOOD_DRINK);
        add("amenity_pub", R.string.poi_pub, "symbols/food/pub.svg", 18, 10, Category.FOOD_DRINK);
        add("amenity_drinking_water", R.string.poi_drinking_water, "symbols/food/drinkingtap.svg", 18, 8, Category.FOOD_DRINK);

        // ACCOMMODATION
        add("tourism_hotel", R.string.poi_hotel, "symbols/accommodation/hotel2.svg", 17, 10, Category.ACCOMMODATION);
        add("tourism_motel", R.string.poi_motel, "symbols/accommodation/hotel2.svg", 17, 10, Category.ACCOMMODATION);
        add("tourism_hostel", R.string.poi_hostel, "symbols/accommodation/hostel.svg", 17, 10, Category.ACCOMMODATION);
        add("tourism_camp_site", R.string.poi_campsite, "symbols/accommodation/camping.svg", 14, 8, Category.ACCOMMODATION);
        add("tourism_caravan_site", R.string.poi_caravan_site, "symbols/accommodation/caravan_park.svg", 14, 8, Category.ACCOMMODATION);
        add("tourism_alpine_hut", R.string.poi_alpine_hut, "symbols/accommodation/alpinehut.svg", 15, 8, Category.ACCOMMODATION);
        add("tourism_wilderness_hut", R.string.poi_wilderness_hut, "symbols/accommodation/alpinehut.svg", 14, 8, Category.ACCOMMODATION);
        add("tourism_chalet", R.string.poi_chalet, "symbols/accommodation/chalet.svg", 16, 10, Category.ACCOMMODATION);
        add("tourism_picnic_site", R.string.poi_picnic_site, "symbols/tourist/picnic.svg", 14, 8, Category.ACCOMMODATION);
        add("amenity_shelter", R.string.poi_shelter, "symbols/accommodation/shelter2.svg", 17, 10, Category.ACCOMMODATION);

        // HEALTH
        add("amenity_hospital", R.string.poi_hospital, "symbols/health/hospital.svg", 14, 8, Category.HEALTH);
        add("amenity_pharmacy", R.string.poi_pharmacy, "symbols/health/pharmacy.svg", 17, 10, Category.HEALTH);

        // TOURISM & LEISURE
        add("tourism_viewpoint", R.string.poi_viewpoint, "symbols/custom/tourist/view_point.svg", 16, 8, Category.TOURISM_LEISURE);
        add("tourism_attraction", R.string.poi_attraction, "symbols/custom/tourist/attraction.svg", 17, 8, Category.TOURISM_LEISURE);
        add("tourism_museum", R.string.poi_museum, "symbols/custom/tourist/museum.svg", 18, 17, Category.TOURISM_LEISURE);
        add("tourism_information", R.string.poi_information, "symbols/custom/tourist/information.svg", 17, 8, Category.TOURISM_LEISURE);
        add("historic_castle", R.string.poi_castle, "symbols/custom/tourist/castle2.svg", 14, 10, Category.TOURISM_LEISURE);
        add("historic_ruins", R.string.poi_ruins, "symbols/custom/tourist/ruin.svg", 15, 10, Category.TOURISM_LEISURE);
        add("historic_memorial", R.string.poi_memorial, "symbols/custom/tourist/memorial.svg", 17, 10, Category.TOURISM_LEISURE);
        add("historic_monument", R.string.poi_monument, "symbols/custom/tourist/monument.svg", 17, 10, Category.TOURISM_LEISURE);
        add("historic_other", R.string.poi_historic_other, "symbols/custom/tourist/monument.svg", 17, 10, Category.TOURISM_LEISURE);
        add("leisure_swimming", R.string.poi_swimming, "symbols/sport/swimming_outdoor.svg", 14, 13, Category.TOURISM_LEISURE);
        add("leisure_bathing", R.string.poi_bathing_place, "symbols/sport/swimming_outdoor.svg", 15, 15, Category.TOURISM_LEISURE);
        add("amenity_cinema", R.string.poi_cinema, "symbols/custom/tourist/cinema2.svg", 19, 17, Category.TOURISM_LEISURE);
        add("amenity_theatre", R.string.poi_theatre, "symbols/custom/tourist/theatre.svg", 19, 17, Category.TOURISM_LEISURE);

        // SHOPPING & FINANCE
        add("shop_supermarket", R.string.poi_supermarket, "symbols/shopping/supermarket.svg", 18, 10, Category.SHOPPING_FINANCE);
        add("shop_bakery", R.string.poi_bakery, "symbols/shopping/bakery.svg", 18, 17, Category.SHOPPING_FINANCE);
        add("shop_motorcycle", R.string.poi_motorcycle_shop, "symbols/shopping/motorcycle.svg", 17, 10, Category.SHOPPING_FINANCE);
        add("shop_motorcycle_repair", R.string.poi_motorcycle_repair, "symbols/shopping/car_repair.svg", 17, 10, Category.SHOPPING_FINANCE);
        add("amenity_atm", R.string.poi_atm, "symbols/custom/money/atm2.svg", 18, 10, Category.SHOPPING_FINANCE);
        add("amenity_bank", R.string.poi_bank, "symbols/money/bank2.svg", 18, 10, Category.SHOPPING_FINANCE);
        add("amenity_post_office", R.string.poi_post_office, "symbols/amenity/post_office.svg", 18, 17, Category.SHOPPING_FINANCE);

        // TRANSPORT & INFRASTRUCTURE
        add("aeroway_airport", R.string.poi_airport, "symbols/transport/airport2.svg", 16, 13, Category.TRANSPORT);
        add("aeroway_helipad", R.string.poi_helipad, "symbols/transport/helicopter.svg", 18, 17, Category.TRANSPORT);
        add("amenity_parking", R.string.poi_parking, "symbols/transport/parking.svg", 17, 8, Category.TRANSPORT);
        add("amenity_motorcycle_parking", R.string.poi_motorcycle_parking, "symbols/transport/motorcycle_parking.svg", 17, 8, Category.TRANSPORT);
        add("amenity_bus_station", R.string.poi_bus_station, "symbols/transport/bus_station.svg", 19, 15, Category.TRANSPORT);
        add("amenity_bicycle_rental", R.string.poi_bicycle_rental, "symbols/transport/rental_bicycle.svg", 19, 17, Category.TRANSPORT);
        add("amenity_motorcycle_rental", R.string.poi_motorcycle_rental, "symbols/transport/motorcycle_rental.svg", 18, 10, Category.TRANSPORT);
        add("railway_station", R.string.poi_train_station, "symbols/transport/train_station2.svg", 18, 14, Category.TRANSPORT);
        add("railway_halt", R.string.poi_tram_stop, "symbols/transport/tram_stop.svg", 19, 16, Category.TRANSPORT);
        add("railway_level_crossing", R.string.poi_level_crossing, "symbols/railway-crossing.svg", 14, 16, Category.TRANSPORT);
        add("railway_crossing", R.string.poi_railway_crossing, "symbols/railway-crossing-small.svg", 15, 16, Category.TRANSPORT);
        add("mini_roundabout", R.string.poi_mini_roundabout, "symbols/transport/mini_roundabout.svg", 15, 8, Category.TRANSPORT);
        add("motorway_junction", R.string.poi_motorway_junction, "symbols/transport/motorway_junction.svg", 18, 8, Category.TRANSPORT);
        // Ids need no tag-style prefix: "services" and "rest_area" are matched by their exact
        // string, like every other id.
        add("services", R.string.poi_services, "symbols/transport/services.svg", 18, 8, Category.TRANSPORT);
        add("rest_area", R.string.poi_rest_area, "symbols/transport/rest_area.svg", 18, 8, Category.TRANSPORT);

        // EDUCATION
        add("amenity_kindergarten", R.string.poi_kindergarten, "symbols/education/nursery3.svg", 19, 17, Category.EDUCATION);
        add("amenity_school", R.string.poi_school, "symbols/education/school.svg", 19, 17, Category.EDUCATION);
        add("amenity_university", R.string.poi_university, "symbols/education/university.svg", 19, 17, Category.EDUCATION);
        add("amenity_library", R.string.poi_library, "symbols/custom/amenity/library.svg", 19, 17, Category.EDUCATION);

        // SAFETY & ENFORCEMENT
        add("speed_camera", R.string.poi_speed_camera, "symbols/transport/speed_camera.svg", 14, 14, Category.SAFETY_ENFORCEMENT);
        add("speed_camera_enforcement", R.string.poi_speed_camera_enforcement, "symbols/transport/speed_camera.svg", 14, 14, Category.SAFETY_ENFORCEMENT);
        add("traffic_signals", R.string.poi_traffic_signals, "symbols/transport/traffic_lights.svg", 17, 17, Category.SAFETY_ENFORCEMENT);
        add("traffic_calming", R.string.poi_traffic_calming, "symbols/transport/speed_bump.svg", 16, 16, Category.SAFETY_ENFORCEMENT);
        add("traffic_calming_type", R.string.poi_traffic_calming_type, "symbols/transport/speed_bump.svg", 16, 16, Category.SAFETY_ENFORCEMENT);
        // PoiZoomPreferences ships a default of 18 for highway_stop, and that value wins over this
        // theme default of 17 when the user has no override. Editing 17 here therefore does not
        // change its effective zoom.
        add("highway_stop", R.string.poi_stop_sign, "symbols/transport/stop_sign.svg", 17, 17, Category.SAFETY_ENFORCEMENT);
        // The same applies here: a shipped default of 18 replaces this theme default of 17 for
        // highway_give_way.
        add("highway_give_way", R.string.poi_give_way, "symbols/transport/give_way.svg", 17, 17, Category.SAFETY_ENFORCEMENT);
        add("highway_crossing", R.string.poi_pedestrian_crossing, "symbols/transport/crossing.svg", 18, 17, Category.SAFETY_ENFORCEMENT);

        // NATURE & GEOGRAPHY
        add("natural_peak", R.string.poi_peak, "symbols/peak.svg", 14, 8, Category.NATURE);
        add("natural_volcano", R.string.poi_volcano, "symbols/volcano.svg", 14, 8, Category.NATURE);
        add("natural_cave", R.string.poi_cave_entrance, "symbols/poi/cave.svg", 14, 8, Category.NATURE);
        add("natural_waterfall", R.string.poi_waterfall, "symbols/water/waterfall.svg", 14, 8, Category.NATURE);
        add("natural_hot_spring", R.string.poi_hot_spring, "symbols/water/hot_spring.svg", 14, 8, Category.NATURE);
        add("natural_spring", R.string.poi_spring, "symbols/water/spring.svg", 15, 8, Category.NATURE);
        add("mountain_pass", R.string.poi_mountain_pass, "symbols/poi/mountain_pass.svg", 14, 8, Category.NATURE);

        // GENERAL AMENITIES
        add("amenity_toilets", R.string.poi_toilets, "symbols/custom/amenity/toilets.svg", 17, 8, Category.AMENITY_GENERAL);
        add("amenity_bench", R.string.poi_bench, "symbols/bench.svg", 16, 17, Category.AMENITY_GENERAL);
        add("amenity_fountain", R.string.poi_fountain, "symbols/custom/amenity/fountain2.svg", 18, 17, Category.AMENITY_GENERAL);
        add("amenity_place_of_worship", R.string.poi_place_of_worship, "symbols/place_of_worship/unknown.svg", 19, 17, Category.AMENITY_GENERAL);
        add("amenity_fire_station", R.string.poi_fire_station, "symbols/amenity/firestation3.svg", 19, 17, Category.AMENITY_GENERAL);
        add("amenity_post_box", R.string.poi_post_box, "symbols/amenity/post_box.svg", 19, 17, Category.AMENITY_GENERAL);
        add("amenity_recycling", R.string.poi_recycling, "symbols/amenity/recycling.svg", 19, 17, Category.AMENITY_GENERAL);
        add("amenity_telephone", R.string.poi_telephone, "symbols/amenity/telephone.svg", 17, 17, Category.AMENITY_GENERAL);

        // BARRIERS & STRUCTURES
        add("barrier_border_control", R.string.poi_border_control, "ele-res/s_border_control.svg", 14, 8, Category.BARRIERS_STRUCTURES);
        add("barrier_toll_booth", R.string.poi_toll_booth, "ele-res/s_toll_booth.svg", 15, 15, Category.BARRIERS_STRUCTURES);
        add("barrier_gate", R.string.poi_gate, "symbols/barrier/gate.svg", 18, 8, Category.BARRIERS_STRUCTURES);
        add("barrier_lift_gate", R.string.poi_lift_gate, "symbols/barrier/lift_gate.svg", 18, 8, Category.BARRIERS_STRUCTURES);
        add("barrier_bollard", R.string.poi_bollard, "symbols/barrier/bollard.svg", 18, 17, Category.BARRIERS_STRUCTURES);
        add("barrier_block", R.string.poi_block, "symbols/barrier/blocks.svg", 18, 18, Category.BARRIERS_STRUCTURES);
        add("barrier_cycle_barrier", R.string.poi_cycle_barrier, "symbols/barrier/cycle_barrier.svg", 18, 17, Category.BARRIERS_STRUCTURES);
        add("barrier_kissing_gate", R.string.poi_kissing_gate, "ele-res/s_kissing_gate.svg", 18, 18, Category.BARRIERS_STRUCTURES);
        add("barrier_turnstile", R.string.poi_turnstile, "ele-res/s_turnstile.svg", 18, 18, Category.BARRIERS_STRUCTURES);
        // This is the last registration, so BARRIERS_STRUCTURES ends the list that getCategories
        // returns. Class initialization runs this whole block before any public static method
        // executes.
        add("barrier_stile", R.string.poi_stile, "symbols/barrier/lift_gate.svg", 18, 18, Category.BARRIERS_STRUCTURES);
    }

    /**
     * Returns the same backing list on every call, in registration order.
     */
    public static List<PoiEntry> getAll() {
        return ALL_POIS;
    }

    /**
     * Returns null for an unknown id, as LinkedHashMap.get does, and PoiZoomPreferences relies on
     * that null to fall back to zoom 17.
     */
    public static PoiEntry getById(String id) {
        return BY_ID.get(id);
    }

    /**
     * Returns the backing map itself, which iterates in registration order.
     */
    public static Map<String, PoiEntry> getAllById() {
        return BY_ID;
    }

    /**
     * Walks the entries in order and keeps a category each time it differs from the previous
     * entry's. For example, FUEL, FUEL, FOOD, FOOD gives [FUEL_CHARGING, FOOD_DRINK]. Categories
     * with no entries are left out, and an empty registry gives an empty list.
     */
    public static List<Category> getCategories() {
        List<Category> cats = new ArrayList<>();
        // Starting from null makes sure the first entry's category is added, since every
        // registered entry has a non-null category.
        Category last = null;
        for (PoiEntry e : ALL_POIS) {
            // Enum constants are singletons, so comparing references is exact.
            if (e.category != last) {
                cats.add(e.category);
                last = e.category;
            }
        }
        return cats;
    }

    /**
     * A linear scan that returns a new list in registration order on each call. A null or unused
     * category gives an empty list, because every registered entry has a non-null category.
     */
    public static List<PoiEntry> getByCategory(Category category) {
        List<PoiEntry> result = new ArrayList<>();
        for (PoiEntry e : ALL_POIS) {
            if (e.category == category) {
                result.add(e);
            }
        }
        return result;
    }
}
