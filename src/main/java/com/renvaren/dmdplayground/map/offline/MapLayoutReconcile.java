package com.renvaren.dmdplayground.map.offline;

import java.io.File;

/**
 * Non-destructive reconciliation of a stored {@link DownloadedMapEntry}
 * against the files actually present in the maps folder.
 *
 * <p>Every plugin file is expected to carry its parent map set's prefix
 * ({@link MapFileNaming}). When the files on disk drift from what an entry
 * records, lookups miss even though the files exist.</p>
 *
 * <p>This class never deletes data. It renames a file only when that rename is
 * unambiguous: the file the entry records is absent, yet its unprefixed name
 * exists. Whatever cannot be matched safely is left untouched.</p>
 */
public final class MapLayoutReconcile {

    private static final String CLASSIC_OAM_SUFFIX = "_oam.osm.map";

    private MapLayoutReconcile() {}

    /**
     * Reconcile one entry on disk (the entry itself is only read; the
     * caller decides whether to persist anything).
     *
     * @return number of recorded files renamed into place
     */
    public static int reconcileEntry(File folder, DownloadedMapEntry entry) {
        if (folder == null || entry == null) return 0;
        int renamed = 0;

        // A recorded (prefixed) filename may be missing from disk while its
        // unprefixed counterpart (or, for the core .map file, a single
        // unambiguous classic file) exists.
        String prefix = MapFileNaming.pathPrefix(entry.getPath());
        // When pathPrefix yields an empty string, no file is touched and 0 is returned.
        if (!prefix.isEmpty()) {
            String[] recorded = {
                    entry.getFileName(), entry.getPoiFileName(),
                    entry.getGeocodeFileName(), entry.getSpeedcamerasFileName()
            };
            for (String name : recorded) {
                // Only names carrying the prefix are handled. The stem is the name with the prefix
                // removed, e.g. "<prefix>poi.db" gives "poi.db".
                if (name == null || !name.startsWith(prefix)) continue;
                String stem = name.substring(prefix.length());
                if (stem.isEmpty()) continue;
                // Rename the unprefixed file (and its SQLite/temp companions)
                // to the recorded name, never overwriting an existing file.
                if (rename(folder, stem, name)) renamed++;
                // SQLite -shm and -wal companions move with their database. These renames, and the
                // _temp one, are not counted in the result.
                if (name.endsWith(".db")) {
                    rename(folder, stem + "-shm", name + "-shm");
                    rename(folder, stem + "-wal", name + "-wal");
                }
                rename(folder, stem + "_temp", name + "_temp");
            }

            // Core .map: if the recorded name still doesn't exist, fall back to
            // a UNIQUE classic file matching the entry's country.
            String recordedMap = entry.getFileName();
            // The classic-file fallback runs only when the stem rename did not put the recorded
            // .map file in place.
            if (recordedMap != null && !recordedMap.isEmpty()
                    && !new File(folder, recordedMap).exists()) {
                File sibling = classicOamMatch(folder, entry.getCountry());
                if (sibling != null && rename(folder, sibling.getName(), recordedMap)) {
                    renamed++;
                }
            }
        }

        return renamed;
    }

    /**
     * Find an unambiguous classic {@code <Country>_oam.osm.map} file by
     * normalized country match (case, underscore and space insensitive:
     * "south_america_oam.osm.map" matches the country "South America").
     */
    private static File classicOamMatch(File folder, String country) {
        String key = normalizeName(country);
        if (key.isEmpty()) return null;
        File[] files = folder.listFiles();
        if (files == null) return null;
        File match = null;
        for (File f : files) {
            String name = f.getName();
            if (!f.isFile() || !name.endsWith(CLASSIC_OAM_SUFFIX)) continue;
            String stem = normalizeName(name.substring(0, name.length() - CLASSIC_OAM_SUFFIX.length()));
            if (!stem.equals(key)) continue;
            // A second normalized match makes the choice ambiguous, so nothing is renamed.
            if (match != null) return null; // ambiguous — keep the caution rule
            match = f;
        }
        return match;
    }

    private static String normalizeName(String raw) {
        if (raw == null) return "";
        StringBuilder out = new StringBuilder(raw.length());
        for (int i = 0; i < raw.length(); i++) {
            char c = Character.toLowerCase(raw.charAt(i));
            // Keeps only ASCII letters and digits, so "South America" and "south_america" both
            // become "southamerica". Accented letters are dropped entirely.
            if ((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')) out.append(c);
        }
        return out.toString();
    }

    /** Rename from→to in {@code folder} iff it makes the layout strictly
     *  better: from exists and to does not. */
    private static boolean rename(File folder, String fromName, String toName) {
        File from = new File(folder, fromName);
        if (!from.exists()) return false;
        File to = new File(folder, toName);
        // Never overwrites. renameTo reports failure by returning false, not by throwing.
        if (to.exists()) return false;
        return from.renameTo(to);
    }
}
