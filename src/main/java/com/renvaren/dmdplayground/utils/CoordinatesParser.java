package com.renvaren.dmdplayground.utils;

import androidx.annotation.Nullable;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses a variety of coordinate string formats into a [latitude, longitude] pair.
 *
 * <p>Supports:
 * <ul>
 *   <li>Decimal degrees: {@code 41.8781136, -87.6297982} or {@code 41.878 -87.629}</li>
 *   <li>DMS two-number form: {@code 41°52'41.2"N 87°37'47.3"W}, {@code N41°52'41.2" W87°37'47.3"}</li>
 *   <li>DM two-number form: {@code 41°52.687'N 87°37.789'W}</li>
 *   <li>Full URLs that embed a coordinate pair, e.g.
 *       {@code https://www.google.com/maps/@41.8781,-87.630,15z},
 *       {@code https://google.com/maps?q=41.8781,-87.6297982}</li>
 * </ul>
 *
 * <p>If the pair can't be resolved, we return {@code null} so the caller can
 * fall back to a name/address search.
 */
public class CoordinatesParser {

    // Plain "lat, lon" or "lat lon" — two decimals separated by comma/space/tab.
    private static final Pattern DECIMAL_DEGREES = Pattern.compile(
            "([+-]?\\d{1,2}\\.\\d+)[,\\s]+([+-]?\\d{1,3}\\.\\d+)"
    );

    // DMS format: supports a degree/min/sec form with mixed N/S/E/W letters.
    // Example matches: 41°52'41.2"N 87°37'47.3"W  |  N41°52'41.2" W87°37'47.3"
    private static final Pattern DMS_TWO = Pattern.compile(
            "(?i)\\b([NS])?\\s*" +
                    "(\\d{1,2})[^0-9a-zA-Z]+(\\d{1,2})[^0-9a-zA-Z]+(\\d{1,2}(?:\\.\\d+)?)[\"″]?\\s*([NS])?\\b" +
                    ".*?" +
                    "\\b([EW])?\\s*" +
                    "(\\d{1,3})[^0-9a-zA-Z]+(\\d{1,2})[^0-9a-zA-Z]+(\\d{1,2}(?:\\.\\d+)?)[\"″]?\\s*([EW])?\\b"
    );

    // DM format: 41°52.687'N 87°37.789'W
    private static final Pattern DM_TWO = Pattern.compile(
            "(?i)\\b([NS])?\\s*" +
                    "(\\d{1,2})[^0-9a-zA-Z]+(\\d{1,2}(?:\\.\\d+)?)['′]?\\s*([NS])?\\b" +
                    ".*?" +
                    "\\b([EW])?\\s*" +
                    "(\\d{1,3})[^0-9a-zA-Z]+(\\d{1,2}(?:\\.\\d+)?)['′]?\\s*([EW])?\\b"
    );

    // Common Google Maps URL anchors: /@lat,lon,zoom or ?q=lat,lon / &q=lat,lon
    private static final Pattern GMAPS_AT = Pattern.compile(
            "@\\s*([+-]?\\d{1,2}\\.\\d+)\\s*,\\s*([+-]?\\d{1,3}\\.\\d+)"
    );
    private static final Pattern GMAPS_Q = Pattern.compile(
            "[?&](?:q|query)=\\s*([+-]?\\d{1,2}\\.\\d+)\\s*,\\s*([+-]?\\d{1,3}\\.\\d+)"
    );

    // Generic "number N/S, number E/W" — a decimal followed by an N/S or E/W
    // marker. Catches inputs like "40.2522 N, 81.0176 W" where the plain
    // decimal pattern (no N/S/E/W) misses, and the DMS/DM patterns miss too.
    private static final Pattern DECIMAL_WITH_HEMISPHERE = Pattern.compile(
            "(?i)\\b(\\d{1,2}\\.\\d+)\\s*([NS])[,\\s]+(\\d{1,3}\\.\\d+)\\s*([EW])\\b"
    );

    /**
     * Try to parse the given text as a lat/lon pair.
     *
     * @return a non-null {@code [lat, lon]} on success; {@code null} otherwise.
     */
    @Nullable
    public static double[] tryParse(@Nullable String input) {
        if (input == null) return null;
        String s = input.trim();
        if (s.isEmpty()) return null;

        // Order matters: anchored matches first (prevents "@33.1,-112.2" from
        // being captured by the plain DECIMAL_DEGREES pattern).
        double[] fromAt = matchDecimal(GMAPS_AT, s);
        if (fromAt != null) return fromAt;

        double[] fromQ = matchDecimal(GMAPS_Q, s);
        if (fromQ != null) return fromQ;

        double[] fromDecimal = matchDecimal(DECIMAL_DEGREES, s);
        if (fromDecimal != null) return fromDecimal;

        // Decimal with N/S/E/W hemisphere markers: "40.2522 N, 81.0176 W"
        Matcher hemi = DECIMAL_WITH_HEMISPHERE.matcher(s);
        // The pattern carries no signs, so the sign comes only from the N/S and E/W letters.
        if (hemi.find()) {
            double lat = Double.parseDouble(hemi.group(1));
            double lon = Double.parseDouble(hemi.group(3));
            String latHemi = hemi.group(2);
            String lonHemi = hemi.group(4);
            lat = applyHemisphere(lat, latHemi);
            lon = applyHemisphere(lon, lonHemi);
            if (valid(lat, lon)) return new double[]{lat, lon};
        }

        // DMS must be tried before DM, because DM_TWO can also match inside DMS text and pair the
        // wrong numbers as degrees and minutes.
        Matcher dms = DMS_TWO.matcher(s);
        if (dms.find()) {
            // Example: 41°52'41.2" gives 41 + 52/60 + 41.2/3600 = 41.878111. Minutes and seconds
            // are not range-checked; only the final pair is validated.
            double lat = dmsToDecimal(dms.group(2), dms.group(3), dms.group(4));
            // A leading letter wins over a trailing one; with neither, the value stays positive.
            String latHemi = dms.group(1) != null ? dms.group(1) : dms.group(5);
            lat = applyHemisphere(lat, latHemi);

            double lon = dmsToDecimal(dms.group(7), dms.group(8), dms.group(9));
            String lonHemi = dms.group(6) != null ? dms.group(6) : dms.group(10);
            lon = applyHemisphere(lon, lonHemi);

            if (valid(lat, lon)) return new double[]{lat, lon};
        }

        Matcher dm = DM_TWO.matcher(s);
        if (dm.find()) {
            // Example: 41°52.687' gives 41 + 52.687/60 = 41.878117.
            double lat = dmToDecimal(dm.group(2), dm.group(3));
            String latHemi = dm.group(1) != null ? dm.group(1) : dm.group(4);
            lat = applyHemisphere(lat, latHemi);

            double lon = dmToDecimal(dm.group(6), dm.group(7));
            String lonHemi = dm.group(5) != null ? dm.group(5) : dm.group(8);
            lon = applyHemisphere(lon, lonHemi);

            if (valid(lat, lon)) return new double[]{lat, lon};
        }

        // Last-ditch: the whole input is two numeric tokens separated by comma/space.
        double[] plain = matchDecimal(Pattern.compile(
                "^([+-]?\\d{1,2}(?:\\.\\d+)?)[,\\s]+([+-]?\\d{1,3}(?:\\.\\d+)?)$"), s);
        // This fallback also accepts integers, so "41 87" yields [41.0, 87.0]. The pattern is
        // compiled on each call that reaches here.
        if (plain != null) return plain;

        return null;
    }

    @Nullable
    private static double[] matchDecimal(Pattern p, String s) {
        Matcher m = p.matcher(s);
        // Only the first match is considered; if it is out of range, null is returned without
        // trying later matches.
        if (m.find()) {
            try {
                double lat = Double.parseDouble(m.group(1));
                double lon = Double.parseDouble(m.group(2));
                if (valid(lat, lon)) return new double[]{lat, lon};
            } catch (NumberFormatException ignored) {
            }
        }
        return null;
    }

    private static double dmsToDecimal(String deg, String min, String sec) {
        double d = Double.parseDouble(deg);
        double m = Double.parseDouble(min);
        double s = Double.parseDouble(sec);
        return d + m / 60.0d + s / 3600.0d;
    }

    private static double dmToDecimal(String deg, String min) {
        double d = Double.parseDouble(deg);
        double m = Double.parseDouble(min);
        return d + m / 60.0d;
    }

    /** Applies hemisphere sign: S and W are negative, N/E positive; null leaves the value as is. */
    private static double applyHemisphere(double value, @Nullable String hemisphere) {
        if (hemisphere == null) return value;
        String h = hemisphere.trim().toUpperCase(Locale.US);
        // Math.abs makes the letter override any sign in the number: -41 with N becomes 41, and 41
        // with S becomes -41.
        if ("S".equals(h) || "W".equals(h)) return -Math.abs(value);
        return Math.abs(value);
    }

    private static boolean valid(double lat, double lon) {
        // Bounds are inclusive, so ±90 and ±180 are accepted.
        return lat >= -90.0d && lat <= 90.0d && lon >= -180.0d && lon <= 180.0d;
    }
}
