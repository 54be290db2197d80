/*
 * Turns the free-form symbol text of a GPX waypoint into one drawable resource ID, so every input,
 * null included, ends with some icon. The public method screens out null and empty input,
 * normalizes the rest and passes it to a string switch. Only when no case equals the normalized
 * text does control reach an ordered chain of keyword tests, and the first test that hits decides
 * the icon. No state is kept between calls, and all three methods are static.
 */
package com.renvaren.dmdplayground.map.gpx;

import com.renvaren.dmdplayground.R;

/**
 * Maps GPX waypoint {@code <sym>} values to drawable resource IDs for marker icons.
 *
 * <p>The resolver is tolerant of the wide variety of symbol strings produced by
 * different GPS devices / export tools. Matching strategy (in order):
 * <ol>
 *   <li>Exact match on known symbol names (after lowercase&amp;trim)</li>
 *   <li>Substring breadth match (handles delimiter/casing variants)</li>
 *   <li>Generic fallback ({@code gpx_pin_other})</li>
 * </ol>
 */
public class GpxSymbolUtils {

    /**
     * Get the drawable resource ID for a given GPX {@code <sym>} value.
     *
     * @param sym the sym string from the waypoint, or null/empty
     * @return a drawable resource ID corresponding to the symbol
     */
    public static int getDrawableForSym(String sym) {
        // Only null and the zero-length string stop here. Whitespace such as "   " gets past this
        // check, trims to "", matches no case and contains no keyword, so it still ends at the
        // generic pin through the fallback chain.
        if (sym == null || sym.isEmpty()) {
            return R.drawable.gpx_pin_other;
        }

        // Both steps must run before the switch because its cases compare whole strings exactly. "
        // Gas Station " becomes "gas station" and hits the fuel case, while untrimmed or
        // mixed-case text would miss every case.
        String normalized = sym.trim().toLowerCase();
        // Every return in both resolvers is one of the gpx_pin_ drawables, so the caller always
        // gets a usable icon ID.
        return resolveDrawable(normalized);
    }

    /**
     * Core resolver: maps a normalized (lowercased, trimmed) sym string to a drawable.
     * Checks exact match first, then substring breadth match, then generic fallback.
     */
    private static int resolveDrawable(String normalized) {
        // --- Exact match (fast path) ---
        switch (normalized) {
            // Tents, Camping & Sleep
            case "camp":
            // Each case label must be written in lowercase with no outer spaces, because the
            // switch compares the normalized string by equality; a label such as "Camping" could
            // never match. Labels that share a body fall through to its single return, so adding a
            // synonym needs only one more case line.
            case "camping":
            case "campground":
            case "tent":
                return R.drawable.gpx_pin_camping;

            // Lodging
            case "lodging":
            case "hotel":
            case "lodge":
            case "bed & breakfast":
            // Both spellings are listed because the switch does no word normalization. "Bed &
            // Breakfast" lowercases to the first label and "Bed and Breakfast" to this one.
            case "bed and breakfast":
            case "hostel":
            case "accommodation":
                return R.drawable.gpx_pin_lodging;

            // Hiking, Mountains & Vistas
            case "summit":
            case "peak":
            case "mountain":
            case "mountain pass":
                return R.drawable.gpx_pin_summit;

            case "park":
            case "forest":
            case "trees":
            case "garden":
            case "natural":
            case "natural park or reserve":
                return R.drawable.gpx_pin_park;

            case "viewpoint":
            case "scenic":
            case "photo":
            case "photography":
            case "scenic overlook":
            case "scenic area":
                return R.drawable.gpx_pin_scenic;

            // Commerce & Gas
            case "gas station":
            case "petrol":
            case "fuel":
            case "gas":
                // The bare word "gas" is matched here. Longer texts such as "gas station 24h" miss
                // every case and are caught later by the "gas" keyword test.
                return R.drawable.gpx_pin_gas_station;

            case "restaurant":
            case "food":
                return R.drawable.gpx_pin_restaurant;

            case "bar":
            case "coffee":
            case "starbucks":
                // "bar" shares the coffee pin; it does not get the restaurant pin.
                return R.drawable.gpx_pin_coffee;

            case "parking":
            case "parking lot":
            case "parking area":
                return R.drawable.gpx_pin_parking;

            case "shopping":
            case "shopping center":
            case "market":
            case "store":
            case "convenience store":
            case "department store":
            case "shopping mall":
            case "marketplace":
                return R.drawable.gpx_pin_shopping;

            // Services
            case "hospital":
            case "medical":
            case "clinic":
            case "medical facility":
                return R.drawable.gpx_pin_hospital;

            case "phone":
            case "telephone":
            case "phone or phone signal":
                return R.drawable.gpx_pin_phone;

            case "bank":
            case "money":
            case "atm":
                return R.drawable.gpx_pin_bank;

            case "pharmacy":
            case "medication":
                return R.drawable.gpx_pin_pharmacy;

            case "wc":
            case "restrooms":
            case "toilet":
                return R.drawable.gpx_pin_restrooms;

            case "drinking water":
            case "water source":
            case "drinking":
            case "water":
                return R.drawable.gpx_pin_waterdrink;

            case "repair":
            case "wrecker":
            case "car repair":
            case "motorcycle repair":
            case "tools":
            case "car":
            case "car rental":
                // "car" and "car rental" both get the repair pin.
                return R.drawable.gpx_pin_repair;

            // History, Emergency, Sports & Terrain Types
            case "building":
            case "museum/historical":
            case "famous building or monument":
            case "city hall":
            case "civil":
            case "famous building / museum or monument":
            case "museum":
            case "city (small)":
            case "city (medium)":
            case "city (large)":
            case "tourist":
                // The sized city labels all get the museum pin. Bare "city" goes to the
                // information pin and "city (capitol)" to the residential pin, so similar-looking
                // labels can give different icons.
                return R.drawable.gpx_pin_museum;

            case "skull and crossbones":
            case "danger area":
            case "warning":
            case "danger":
            case "hazard":
                // Hazard words share the red circle drawable that the red circle symbols below
                // also return.
                return R.drawable.gpx_pin_circle_red;

            case "police station":
            case "police":
                return R.drawable.gpx_pin_police;

            case "navaid, green":
            case "pin, green":
            case "circle, green":
            case "green pin":
            case "green circle":
                // Green navaids, pins and circles reuse the green flag drawable, the same one the
                // green flag labels return further down; the blue groups work the same way.
                return R.drawable.gpx_pin_greenflag;

            case "navaid, blue":
            case "circle, blue":
            case "blue pin":
            case "blue circle":
                return R.drawable.gpx_pin_blueflag;

            case "military":
            case "war":
            case "tank":
            case "troop":
                return R.drawable.gpx_pin_military;

            case "spiritual":
            case "church":
            case "mosque":
            case "pray":
            case "temple":
                return R.drawable.gpx_pin_church;

            case "notice":
            case "contact":
            case "contact, smiley":
            case "details":
            case "information":
            case "info":
            case "city":
                return R.drawable.gpx_pin_information;

            // Transportation
            case "airport":
                return R.drawable.gpx_pin_airport;

            case "boat ramp":
            case "anchor":
            case "marina":
            case "dock":
                return R.drawable.gpx_pin_anchor;

            case "cemetary":
            case "cemetery":
            case "grave":
                return R.drawable.gpx_pin_cemetary;

            case "dam":
                return R.drawable.gpx_pin_dam;

            // Crossings
            case "crossroad":
            case "junction":
            case "tunnel":
            case "crossing":
                return R.drawable.gpx_pin_crossing;

            // Fishing & Swimming
            case "fishing hot spot facility":
            case "fishing area":
            case "fish hatchery":
            case "fishing":
            case "fish":
                return R.drawable.gpx_pin_fishing;

            case "swimming area":
            case "beach":
            case "swim":
            case "river":
            case "river or lake":
                return R.drawable.gpx_pin_swim;

            // Barriers & Amusements
            case "toll booth":
            case "toll":
            case "gate":
            case "barrier":
                return R.drawable.gpx_pin_barrier;

            case "amusement park":
            case "play":
            case "amusement":
            case "attraction":
            case "amusement park/theme park":
                return R.drawable.gpx_pin_amusement_park;

            // Other Activities (Off-Road / ATV)
            case "wheel":
            case "4x4":
            case "off-road":
            case "atv":
                return R.drawable.gpx_pin_atv;

            // Terrain Types
            case "easy":
                return R.drawable.gpx_pin_difficulty_easy;
            case "medium":
                return R.drawable.gpx_pin_difficulty_medium;
            case "hard":
                return R.drawable.gpx_pin_difficulty_hard;

            case "picnic":
            case "picnic area":
                return R.drawable.gpx_pin_picnic_area;

            // Flags & Bridges
            case "bridge":
                return R.drawable.gpx_pin_bridge;

            case "flag":
            case "flag, start_end":
            case "flag start":
            case "start or end":
            case "finish":
            case "flag end":
            case "start":
            case "end":
                // Generic flag and start/end labels share the checkered pin. Colored flags have
                // their own cases below. Any other text containing "flag", such as "flag, yellow",
                // also reaches the checkered pin through the keyword chain.
                return R.drawable.gpx_pin_checkered;

            case "flag, red":
            case "flag red":
            case "red flag":
                return R.drawable.gpx_pin_redflag;

            case "flag, blue":
            case "flag blue":
            case "blue flag":
                return R.drawable.gpx_pin_blueflag;

            case "flag, green":
            case "flag green":
            case "green flag":
                return R.drawable.gpx_pin_greenflag;

            // Terrain Types
            case "cave":
            case "mine":
                return R.drawable.gpx_pin_cave;

            case "fast food":
            case "pizza":
                return R.drawable.gpx_pin_restaurant;

            // Additional exact matches
            case "pin, blue":
                return R.drawable.gpx_pin_blueflag;

            case "pin, red":
            case "red pin":
            case "navaid, red":
                return R.drawable.gpx_pin_redflag;

            case "circle, red":
            case "circle red":
            case "red circle":
                return R.drawable.gpx_pin_circle_red;

            case "block, red":
            case "block, green":
            case "block, blue":
                // These labels return the same generic ID the final fallback would give, but they
                // return at once without running the keyword scan.
                return R.drawable.gpx_pin_other;

            case "diamond, red":
            case "diamond, green":
            case "diamond, blue":
                return R.drawable.gpx_pin_other;

            case "ferry":
                return R.drawable.gpx_pin_ferry;

            case "residential":
            case "residence/city/town":
            case "residence":
            case "city (capitol)":
            case "home":
            case "house":
                return R.drawable.gpx_pin_residential;

            case "lake":
                return R.drawable.gpx_pin_lake;

            case "rv park":
            case "rvcamping":
            case "rv camping":
            case "rv parking":
                // These labels must stay as exact cases. Otherwise "rv park" and "rv parking"
                // would reach the keyword chain, where the "park" test comes first and gives the
                // park pin.
                return R.drawable.gpx_pin_rv_camping;

            // Ground / surface types
            case "dirt":
                return R.drawable.gpx_pin_ground_dirt;
            case "grass":
                return R.drawable.gpx_pin_ground_grass;
            case "gravel":
                return R.drawable.gpx_pin_ground_gravel;
            case "ice":
                return R.drawable.gpx_pin_ground_ice;
            case "mud":
                return R.drawable.gpx_pin_ground_mud;
            case "paved":
                return R.drawable.gpx_pin_ground_paved;
            case "rock":
                return R.drawable.gpx_pin_ground_rock;
            case "sand":
                return R.drawable.gpx_pin_ground_sand;
            case "snow":
                return R.drawable.gpx_pin_ground_snow;

            // Difficulty ratings
            case "extreme":
                return R.drawable.gpx_pin_difficulty_extreme;
            case "very easy":
                return R.drawable.gpx_pin_difficulty_very_easy;
            case "very hard":
                return R.drawable.gpx_pin_difficulty_very_hard;

            // Route action markers
            case "slow down":
                return R.drawable.gpx_pin_slow_down;
            // This exact case catches the phrase before the keyword chain. There, "water" would
            // give the drinking-water pin.
            case "water crossing":
                return R.drawable.gpx_pin_water_crossing;
            case "restricted":
            case "restricted area":
            // The single letter "x" counts only as an exact match. The keyword chain has no "x"
            // test, so an x inside another word never means restricted.
            case "x":
            case "circle with x":
                return R.drawable.gpx_pin_restricted;

            // Generic / survey / marker types
            case "invisible":
                return R.drawable.gpx_pin_invisible;
            case "default":
            case "waypoint":
            case "dot":
            case "dot, white":
            case "geocache":
            case "geocache found":
                // These labels return the same ID as the final fallback without running the
                // keyword scan.
                return R.drawable.gpx_pin_other;

            case "highlightedposition":
                // This label has no spaces, so only that run-together text matches. It is the only
                // case that returns gpx_pin_blue.
                return R.drawable.gpx_pin_blue;
        }

        // The switch has no default branch, so control reaches this line only when no case label
        // equals the normalized text.
        return resolveBySubstring(normalized);
    }

    /**
     * Breadth-match fallback: checks if the normalized symbol contains a known
     * keyword for each category.
     */
    private static int resolveBySubstring(String s) {
        // Tests run from top to bottom and the first keyword found wins, so order settles
        // overlaps. For example, "fuel stop food mart" contains "food" and gets the restaurant pin
        // before the fuel test runs. Keywords are plain substrings, not whole words, so they can
        // also hit inside longer words.
        if (s.contains("restaurant") || s.contains("food") || s.contains("dining")) return R.drawable.gpx_pin_restaurant;
        if (s.contains("gas") || s.contains("fuel") || s.contains("petrol")) return R.drawable.gpx_pin_gas_station;
        if (s.contains("hotel") || s.contains("lodge") || s.contains("hostel") || s.contains("motel")) return R.drawable.gpx_pin_lodging;
        // "Campsite" normalizes to "campsite", misses every exact case and contains "camp", so it
        // gets the camping pin.
        if (s.contains("camp") || s.contains("tent")) return R.drawable.gpx_pin_camping;
        if (s.contains("hospital") || s.contains("medical") || s.contains("doctor")) return R.drawable.gpx_pin_hospital;
        if (s.contains("church") || s.contains("temple") || s.contains("mosque")) return R.drawable.gpx_pin_church;
        if (s.contains("park")) return R.drawable.gpx_pin_park;
        if (s.contains("museum") || s.contains("monument")) return R.drawable.gpx_pin_museum;
        if (s.contains("police")) return R.drawable.gpx_pin_police;
        if (s.contains("airport") || s.contains("airfield")) return R.drawable.gpx_pin_airport;
        if (s.contains("parking")) return R.drawable.gpx_pin_parking;
        if (s.contains("shop") || s.contains("store") || s.contains("market")) return R.drawable.gpx_pin_shopping;
        if (s.contains("fish")) return R.drawable.gpx_pin_fishing;
        // Texts that mention water bodies alongside swim terms land here first; "river water" gets
        // the swim pin here and never reaches the water test.
        if (s.contains("swim") || s.contains("beach") || s.contains("river")) return R.drawable.gpx_pin_swim;
        // This test runs before the summit test. "Mountain Lake" normalizes to "mountain lake",
        // passes every earlier test and contains "lake", so it gets the lake pin rather than the
        // summit pin.
        if (s.contains("lake")) return R.drawable.gpx_pin_lake;
        if (s.contains("bridge")) return R.drawable.gpx_pin_bridge;
        if (s.contains("flag")) return R.drawable.gpx_pin_checkered;
        if (s.contains("summit") || s.contains("peak") || s.contains("mountain")) return R.drawable.gpx_pin_summit;
        if (s.contains("scenic") || s.contains("viewpoint") || s.contains("overlook")) return R.drawable.gpx_pin_scenic;
        if (s.contains("danger") || s.contains("hazard") || s.contains("warning") || s.contains("skull")) return R.drawable.gpx_pin_circle_red;
        if (s.contains("anchor") || s.contains("marina") || s.contains("dock")) return R.drawable.gpx_pin_anchor;
        // Only texts that passed every test above get here. "Water tap" becomes "water tap" and
        // gets the drinking-water pin.
        if (s.contains("water") || s.contains("drinking")) return R.drawable.gpx_pin_waterdrink;
        if (s.contains("repair") || s.contains("wreck") || s.contains("mechanic")) return R.drawable.gpx_pin_repair;
        // "Tourist Info" misses the exact "tourist" case because of the extra word, passes the
        // earlier keyword tests and hits here, so it gets the information pin.
        if (s.contains("info") || s.contains("information")) return R.drawable.gpx_pin_information;
        if (s.contains("toll") || s.contains("barrier") || s.contains("gate")) return R.drawable.gpx_pin_barrier;
        if (s.contains("cemetery") || s.contains("grave")) return R.drawable.gpx_pin_cemetary;
        // Any text that contains none of the keywords ends here with the generic pin.
        return R.drawable.gpx_pin_other;
    }
}
