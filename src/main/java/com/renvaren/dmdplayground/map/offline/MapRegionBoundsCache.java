package com.renvaren.dmdplayground.map.offline;

import android.util.Log;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.oscim.core.BoundingBox;
import org.oscim.tiling.source.mapfile.MapFileTileSource;

/**
 * Region bounding boxes read from the MapFile header of the .map file that
 * sits next to a geocode database.
 *
 * Cache is a ConcurrentHashMap including the miss case (sentinel
 * UNKNOWN) so a permanently-bboxless region doesn't re-open its .map file on
 * every call. Not thread-safety-critical beyond that (worst case is a
 * redundant read on a race).
 */
public final class MapRegionBoundsCache {

    private static final String TAG = "MapRegionBounds";
    /**
     * Compared by identity (==), so a real bounding box with these same coordinates is never
     * mistaken for a miss.
     */
    private static final BoundingBox UNKNOWN = new BoundingBox(0, 0, 1, 1);

    /**
     * ConcurrentHashMap rejects null values, which is why misses are stored as the UNKNOWN
     * sentinel. Nothing in this class removes entries, so a cached miss persists even if a .map
     * file appears later.
     */
    private static final Map<String, BoundingBox> CACHE = new ConcurrentHashMap<>();

    private MapRegionBoundsCache() {}

    /**
     * Bounding box for {@code geocodeFile}, read from the sibling .map file's
     * header. Null when no sibling or its header is unreadable.
     */
    public static BoundingBox forGeocodeFile(File geocodeFile) {
        if (geocodeFile == null) return null;
        String key = geocodeFile.getAbsolutePath();
        BoundingBox cached = CACHE.get(key);
        if (cached != null) return cached == UNKNOWN ? null : cached;

        File sibling = siblingMap(geocodeFile);
        BoundingBox bbox = sibling != null ? readBbox(sibling) : null;
        CACHE.put(key, bbox != null ? bbox : UNKNOWN);
        return bbox;
    }

    /** First .map file in the same folder that shares the "{cluster}__"
     *  prefix, or, without such a prefix, starts with the basename minus
     *  .geocode.db. */
    private static File siblingMap(File geocodeFile) {
        File dir = geocodeFile.getParentFile();
        if (dir == null) return null;

        String name = geocodeFile.getName();
        int sep = name.indexOf("__");
        // The prefix keeps the separator: "eu__italy.geocode.db" gives "eu__". Only the first "__"
        // counts.
        String clusterPrefix = sep >= 0 ? name.substring(0, sep + "__".length()) : "";
        // Without a cluster prefix, matching is by startsWith, so base "italy" also matches
        // "italy-north.map".
        String base = name.endsWith(".geocode.db")
                ? name.substring(0, name.length() - ".geocode.db".length())
                : name;

        String wantPrefix = clusterPrefix;
        String wantBase = base;
        File[] matches = dir.listFiles((d, n) ->
                n.endsWith(".map")
                        && (wantPrefix.isEmpty() ? n.startsWith(wantBase) : n.startsWith(wantPrefix)));
        // listFiles order is unspecified, so with several matches, which one counts as "first"
        // depends on the file system. An unreadable folder gives null.
        return (matches != null && matches.length > 0) ? matches[0] : null;
    }

    private static BoundingBox readBbox(File mapFile) {
        MapFileTileSource mts = null;
        try {
            mts = new MapFileTileSource();
            mts.setMapFile(mapFile.getAbsolutePath());
            mts.open();
            return mts.getMapInfo() != null ? mts.getMapInfo().boundingBox : null;
        } catch (Exception e) {
            // Any failure returns null, which the caller caches as UNKNOWN.
            android.util.Log.w(TAG, "bbox read failed for " + mapFile.getName() + ": " + e.getMessage());
            return null;
        } finally {
            if (mts != null) {
                // Close errors are swallowed so they cannot replace the value already returned.
                try { mts.close(); } catch (Exception ignore) {}
            }
        }
    }
}
