package com.renvaren.dmdplayground.map.offline;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Display formatting for map-region names from Geofabrik filenames
 * (cheap, no I/O).
 *
 * Any slug is generalized: capitalize the dash/underscore parts, lowercase
 * connectors — "bosnia-herzegovina" → "Bosnia Herzegovina",
 * "north-america" → "North America". Only genuine irregularities keep an
 * alias entry.
 */
public final class MapNames {

    private MapNames() {}

    /** Slug → display name for the few names generalization can't derive. */
    private static final Map<String, String> ALIASES = new HashMap<>();
    static {
        ALIASES.put("great-britain", "United Kingdom (Great Britain)");
        ALIASES.put("usa", "USA");
        ALIASES.put("macedonia", "North Macedonia");
        ALIASES.put("crimean-fed-district", "Crimea");
    }

    /** True for slug parts that stay lowercase ("Isle of Man",
     *  "Bosnia and Herzegovina" style). */
    private static boolean isConnector(String w) {
        return w.equals("of") || w.equals("and") || w.equals("the")
                || w.equals("de") || w.equals("da") || w.equals("du");
    }

    /** Friendly display name for a Geofabrik filename; null or empty input
     *  is returned unchanged. */
    public static String display(String geofabrikFileName) {
        if (geofabrikFileName == null || geofabrikFileName.isEmpty()) return geofabrikFileName;
        // The alias key is the whole lowercased input, so "USA" and "usa" both hit, but any name
        // with a file extension does not.
        String alias = ALIASES.get(geofabrikFileName.toLowerCase(Locale.ROOT));
        if (alias != null) return alias;
        StringBuilder sb = new StringBuilder(geofabrikFileName.length() + 4);
        // Splits on runs of dashes, underscores and whitespace. A leading separator yields an
        // empty first part, which is skipped.
        for (String w : geofabrikFileName.split("[-_\\s]+")) {
            if (w.isEmpty()) continue;
            // "First" means nothing has been appended yet, so a leading connector is capitalized:
            // "the-gambia" gives "The Gambia".
            boolean first = sb.length() == 0;
            if (sb.length() > 0) sb.append(' ');
            String l = w.toLowerCase(Locale.ROOT);
            // connectors stay lowercase, except a LEADING one
            // ("the-gambia" → "The Gambia")
            if (!first && isConnector(l)) {
                sb.append(l);
            } else {
                sb.append(Character.toUpperCase(l.charAt(0)));
                // The rest of the word is lowercased, so "isle-of-man" gives "Isle of Man".
                if (l.length() > 1) sb.append(l.substring(1));
            }
        }
        // Input made only of separators, such as "--", is returned unchanged.
        return sb.length() > 0 ? sb.toString() : geofabrikFileName;
    }
}
