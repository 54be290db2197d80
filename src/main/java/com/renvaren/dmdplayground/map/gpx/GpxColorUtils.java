package com.renvaren.dmdplayground.map.gpx;

import android.graphics.Color;

import java.util.Locale;

/**
 * Single canonical gpx-color-string → ARGB-int resolver.
 *
 * <p>Route and track .gpx files carry their display color as free-form strings.
 * Depending on which export tool produced the file, these can be:</p>
 * <ul>
 *   <li>CSS-style hex: {@code "#FF0000"}, {@code "#abc"}, {@code "#AA0000FF"}</li>
 *   <li>Color names such as {@code "Orange"}, {@code "LightBlue"},
 *       {@code "DarkYellow"}, {@code "DarkCyan"}, etc.</li>
 *   <li>Common HTML/CSS color words: {@code "red"}, {@code "green"}, {@code "blue"},
 *       {@code "gray"}, {@code "white"}, {@code "black"}.</li>
 * </ul>
 * <p>{@link Color#parseColor(String)} only accepts the hex forms, so the named colors
 * are mapped here first.</p>
 */
public class GpxColorUtils {

    /**
     * Returns fallback for null, empty, blank, unknown names, bad hex digits, or lengths other
     * than #RGB, #RRGGBB and #AARRGGBB.
     */
    public static int getColorInt(String raw, int fallback) {
        if (raw == null || raw.isEmpty()) {
            return fallback;
        }
        // Locale.ROOT lowercasing lets "Orange", "ORANGE" and "orange" match alike. Names are
        // checked before the hex parse.
        String key = raw.trim().toLowerCase(Locale.ROOT);
        switch (key) {
            case "black":         return 0xFF000000;
            case "white":         return 0xFFFFFFFF;
            case "gray":
            case "grey":          return 0xFF888888;
            case "darkgray":
            case "darkgrey":
            case "dark gray":
            case "dark grey":     return 0xFF444444;
            case "lightgray":
            case "lightgrey":
            case "light gray":
            case "light grey":    return 0xFFCCCCCC;
            case "red":
            // The "dark" name variants resolve to the same color as their base name.
            case "darkred":
            case "dark red":      return 0xFFFF0000;
            case "green":
            case "darkgreen":
            case "dark green":    return 0xFF00FF00;
            case "blue":          return 0xFF0000FF;
            case "yellow":
            case "darkyellow":
            case "dark yellow":   return 0xFFFFFF00;
            case "cyan":
            case "darkcyan":
            case "dark cyan":     return 0xFF00FFFF;
            case "magenta":
            case "darkmagenta":
            case "dark magenta":  return 0xFFFF00FF;
            case "orange":        return 0xFFFF8800;
            case "purple":        return 0xFF800080;
            case "lightblue":
            case "light blue":    return 0xFF00B4FF;
            // This is the only named result with zero alpha.
            case "transparent":   return 0x00000000;
            default:              break;
        }
        // Fallback: hex forms #RGB, #RRGGBB (both forced opaque) and #AARRGGBB (alpha kept).
        // A missing leading '#' is added; anything else returns the fallback.
        try {
            String trimmed = raw.trim();
            // "ff0000" is read as "#ff0000". A blank input becomes "#" (length 1) and falls
            // through to fallback.
            if (!trimmed.startsWith("#")) trimmed = "#" + trimmed;
            int len = trimmed.length();
            if (len == 7) {
                return Color.parseColor(trimmed) | 0xFF000000;
            } else if (len == 9) {
                // Alpha is kept as written, so "#80FF0000" gives 0x80FF0000.
                return Color.parseColor(trimmed);
            } else if (len == 4) {
                // Shorthand doubles each digit, so "#f80" → "#ff8800" → 0xFFFF8800. A non-hex
                // digit makes parseColor throw, which lands in the catch.
                char r = trimmed.charAt(1);
                char g = trimmed.charAt(2);
                char b = trimmed.charAt(3);
                String expanded = "#" + r + r + g + g + b + b;
                return Color.parseColor(expanded) | 0xFF000000;
            }
        } catch (Exception ignored) {
        }
        return fallback;
    }
}
