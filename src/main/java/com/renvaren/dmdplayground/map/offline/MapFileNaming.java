/*
 * Builds the flat on-disk name of a map file from its catalogue path and the name taken from its
 * URL. pathPrefix reduces the path to a lowercase prefix of letters, digits, '.', '-' and single
 * '_' characters. apply puts that prefix in front of the raw name unless the name already starts
 * with it.
 */
package com.renvaren.dmdplayground.map.offline;

import java.util.Locale;

/**
 * On-disk names of the offline map files.
 *
 * <p>All map files sit flat in the maps root. A catalogue entry with a {@code path}
 * namespaces its files with a prefix built from that path, so two map sets whose
 * URLs end in the same basename ("italy.map" of two regions) do not overwrite each
 * other. The prefix ends with {@code "__"} and holds no other {@code "__"}:
 * path "eu" gives "eu__", so the file becomes "eu__italy.map" and its sidecars
 * "eu__italy.poi", "eu__italy.geocode.db" and so on.</p>
 */
public final class MapFileNaming {

    /** Separator between the path prefix and the file's own name. */
    private static final String SEPARATOR = "__";

    private MapFileNaming() {
    }

    /**
     * Prefix derived from a catalogue path. Never null: "" when the path is null or blank,
     * i.e. the entry is not namespaced.
     *
     * <p>Leading and trailing slashes are dropped, the path is lower-cased with
     * {@link Locale#ROOT}, every character other than a letter, digit, '.' or '-' becomes
     * '_' and runs of '_' collapse to one, so "Europe/Italy North" gives
     * "europe_italy_north__".</p>
     */
    public static String pathPrefix(String path) {
        // Example: "/eu/" is trimmed to "eu" and gives "eu__"; "///" is empty after stripping and
        // gives "".
        if (path == null) return "";
        String p = path.trim();
        while (p.startsWith("/")) p = p.substring(1);
        while (p.endsWith("/")) p = p.substring(0, p.length() - 1);
        if (p.isEmpty()) return "";

        String lower = p.toLowerCase(Locale.ROOT);
        // The capacity leaves room for the separator appended at the end.
        StringBuilder sb = new StringBuilder(lower.length() + SEPARATOR.length());
        for (int i = 0; i < lower.length(); i++) {
            char c = lower.charAt(i);
            // Only ASCII letters and digits survive, so accented letters become '_' too: "Zürich"
            // gives "z_rich__".
            boolean keep = (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '.' || c == '-';
            char out = keep ? c : '_';
            // A single '_' at most, so the prefix never holds the "__" separator itself.
            if (out == '_' && sb.length() > 0 && sb.charAt(sb.length() - 1) == '_') continue;
            sb.append(out);
        }
        // A trailing '_' would merge with the separator into "___".
        while (sb.length() > 0 && sb.charAt(sb.length() - 1) == '_') {
            sb.setLength(sb.length() - 1);
        }
        // A path made only of replaced characters, such as "!!", collapses to one '_', loses it to
        // the trim and ends here as "".
        if (sb.length() == 0) return "";
        return sb.append(SEPARATOR).toString();
    }

    /**
     * File name of a map on disk: the path prefix followed by the raw file name taken
     * from the download URL. An empty raw name gives "" (the entry has no file), and a raw
     * name that already carries the prefix is returned as it is.
     */
    public static String apply(String path, String rawFileName) {
        if (rawFileName == null || rawFileName.isEmpty()) return "";
        String prefix = pathPrefix(path);
        // Checking for the prefix makes repeated calls harmless: with path "eu", "eu__italy.map"
        // stays as it is instead of becoming "eu__eu__italy.map".
        if (prefix.isEmpty() || rawFileName.startsWith(prefix)) return rawFileName;
        return prefix + rawFileName;
    }
}
