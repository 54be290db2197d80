package com.renvaren.dmdplayground.hub;

/**
 * Canonical string keys for the GPX meta dimensions (difficulty,
 * vehicle, season, continent).
 */
public final class HubGpxOptionKeys {

    private HubGpxOptionKeys() {}

    /** Difficulty labels. */
    public static final String[] DIFFICULTY = { "Easy", "Medium", "Hard" };

    /** Vehicle keys. */
    public static final String[] VEHICLE = {
            "Road Only Vehicle",
            "Adventure Motorcycle",
            "Enduro Motorcycle",
            "4x4 Car / Pickup / Small Van",
            "4x4 Big Vans / RV",
            "ATV",
            "SSV"
    };

    /** Season keys. */
    public static final String[] SEASON = {
            "Spring", "Summer", "Autumn", "Winter"
    };

    /** Continent keys. */
    public static final String[] CONTINENT = {
            "Africa", "Asia", "Europe", "North America", "Oceania", "South America"
    };

    /**
     * Map the value "Fall" to the canonical "Autumn"; any other
     * value is returned unchanged.
     */
    public static String normaliseSeason(String s) {
        // Any other value, including null, is returned as is. For example "Fall" becomes "Autumn",
        // and "Spring" stays "Spring".
        if ("Fall".equals(s)) return "Autumn";
        return s;
    }
}
