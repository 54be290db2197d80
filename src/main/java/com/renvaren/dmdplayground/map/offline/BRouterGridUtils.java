/*
 * Turns a map bounding box or a set of waypoints into the names of the 5-degree routing tiles that
 * cover it, builds download URLs for those names and lists which of them have no file in a routing
 * folder. Both cover methods snap the min and max latitude and longitude down to a 5-degree corner
 * with gridFloor, walk every corner between them, name each with toFileName and keep only the
 * names tileExists accepts. The base URL and the optional tile set are static volatile state
 * shared by all callers. setAvailableTiles must run before a cover is computed for its filtering
 * to apply, and setBaseUrl must run before getDownloadUrl for its URL to be used.
 */
package com.renvaren.dmdplayground.map.offline;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.oscim.core.BoundingBox;
import org.oscim.core.GeoPoint;

/**
 * Utility class for computing BRouter RD5 grid files and organizing routing data on disk.
 */
public class BRouterGridUtils {

    public static final String ROUTING_BASE_URL = "https://routing-host.example/routing/";

    /**
     * Starts at the built-in default; setBaseUrl replaces it and getDownloadUrl reads it, and
     * volatile makes a value set on one thread visible to reads on another.
     */
    private static volatile String currentBaseUrl = ROUTING_BASE_URL;
    private static volatile Set<String> availableTiles = null; // null or empty = no filtering, every tile is accepted

    /**
     * Ignores null and empty input, so the current base URL stays in place rather than being
     * cleared.
     */
    public static void setBaseUrl(String baseUrl) {
        if (baseUrl != null && !baseUrl.isEmpty()) {
            currentBaseUrl = baseUrl;
        }
    }

    public static String getBaseUrl() {
        return currentBaseUrl;
    }

    /**
     * The set is stored by reference, so later changes to it affect filtering; null or empty turns
     * filtering off.
     */
    public static void setAvailableTiles(Set<String> tiles) {
        availableTiles = tiles;
    }

    private static boolean tileExists(String fileName) {
        // Reads the volatile field once into a local so the null check and the lookup see the same
        // set even if another thread replaces it in between.
        Set<String> tiles = availableTiles;
        if (tiles == null || tiles.isEmpty()) {
            return true;
        }
        return tiles.contains(fileName);
    }
    public static final String ROUTING_DIR_NAME = "Routing";

    private static final int GRID_SIZE = 5;

    private BRouterGridUtils() {
        // no instances
    }

    /**
     * Returns an empty list for a null box. Example: latitude 47.2 to 48.1 and longitude 9.5 to
     * 11.0 give latitude corner 45 only and longitude corners 5 and 10, so the candidates are
     * E5_N45.rd5 and E10_N45.rd5.
     */
    public static List<String> computeGridFiles(BoundingBox bbox) {
        List<String> fileNames = new ArrayList<>();

        if (bbox == null) {
            return fileNames;
        }

        int minLatGrid = gridFloor(bbox.getMinLatitude());
        int maxLatGrid = gridFloor(bbox.getMaxLatitude());
        int minLonGrid = gridFloor(bbox.getMinLongitude());
        int maxLonGrid = gridFloor(bbox.getMaxLongitude());

        // Both ends are inclusive, so a box lying inside one cell still yields that one cell.
        for (int latCorner = minLatGrid; latCorner <= maxLatGrid; latCorner += GRID_SIZE) {
            for (int lonCorner = minLonGrid; lonCorner <= maxLonGrid; lonCorner += GRID_SIZE) {
                String fileName = toFileName(latCorner, lonCorner);
                if (tileExists(fileName)) {
                    fileNames.add(fileName);
                }
            }
        }

        return fileNames;
    }

    public static String getDownloadUrl(String fileName) {
        // Plain concatenation, so the base URL has to end with a slash, as the default does.
        return currentBaseUrl + fileName;
    }

    public static File getRoutingDirectory(File mapsBaseDir) {
        File routingDir = new File(mapsBaseDir, ROUTING_DIR_NAME);
        if (!routingDir.exists()) {
            routingDir.mkdirs();
        }
        return routingDir;
    }

    /**
     * Rounds down rather than toward zero, so negative degrees land on the cell below: -3.2 / 5 =
     * -0.64, floor -1, times 5 gives -5, while 7.9 gives 5.
     */
    static int gridFloor(double degree) {
        return (int) (Math.floor(degree / GRID_SIZE) * GRID_SIZE);
    }

    /**
     * Covers the smallest box holding every waypoint, not the path between them, so widely spread
     * points pull in every cell of that box; a null or empty list gives an empty result.
     */
    public static List<String> computeGridFilesForWaypoints(List<GeoPoint> waypoints) {
        List<String> fileNames = new ArrayList<>();
        if (waypoints == null || waypoints.isEmpty()) return fileNames;

        // Starting min at MAX_VALUE and max at -MAX_VALUE lets the first waypoint set all four
        // bounds.
        double minLat = Double.MAX_VALUE, maxLat = -Double.MAX_VALUE;
        double minLon = Double.MAX_VALUE, maxLon = -Double.MAX_VALUE;

        for (GeoPoint wp : waypoints) {
            double lat = wp.getLatitude();
            double lon = wp.getLongitude();
            if (lat < minLat) minLat = lat;
            if (lat > maxLat) maxLat = lat;
            if (lon < minLon) minLon = lon;
            if (lon > maxLon) maxLon = lon;
        }

        int minLatGrid = gridFloor(minLat);
        int maxLatGrid = gridFloor(maxLat);
        int minLonGrid = gridFloor(minLon);
        int maxLonGrid = gridFloor(maxLon);

        for (int latCorner = minLatGrid; latCorner <= maxLatGrid; latCorner += GRID_SIZE) {
            for (int lonCorner = minLonGrid; lonCorner <= maxLonGrid; lonCorner += GRID_SIZE) {
                String fileName = toFileName(latCorner, lonCorner);
                if (tileExists(fileName)) {
                    fileNames.add(fileName);
                }
            }
        }

        return fileNames;
    }

    /**
     * Keeps input order and duplicates; a null list or folder gives an empty list rather than
     * reporting every name as missing.
     */
    public static List<String> findMissingFiles(List<String> requiredFiles, File routingDir) {
        List<String> missingFiles = new ArrayList<>();
        if (requiredFiles == null || routingDir == null) {
            return missingFiles;
        }

        for (String fileName : requiredFiles) {
            File file = new File(routingDir, fileName);
            if (!file.exists()) {
                missingFiles.add(fileName);
            }
        }

        return missingFiles;
    }

    /**
     * Longitude comes first and each sign becomes a letter, zero counting as north or east: (-10,
     * 5) gives E5_S10.rd5 and (0, -5) gives W5_N0.rd5.
     */
    static String toFileName(int latCorner, int lonCorner) {
        String latDir = latCorner >= 0 ? "N" : "S";
        String lonDir = lonCorner >= 0 ? "E" : "W";
        String latStr = latDir + Math.abs(latCorner);
        String lonStr = lonDir + Math.abs(lonCorner);
        return lonStr + "_" + latStr + ".rd5";
    }
}
