package com.renvaren.dmdplayground.map.offline;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Pure-math per-zoom circular-corridor tile cover.
 *
 * <p>Given route polylines and a corridor radius in metres, this class stamps
 * every Web-Mercator tile that intersects a disc around sub-sampled points
 * along the polylines. For a zoom it produces a run-length-encoded list of
 * {@code (x, yStart, yEnd)} runs.
 *
 * <p>The corridor is <b>circular</b>: each sub-sampled point (spaced
 * {@link #SAMPLE_STEP_TILES} apart) is brushed with a disc. A lower bound of
 * {@link #MIN_STAMP_RADIUS_TILES} keeps consecutive discs overlapping so
 * segments always lay down a connected strip.
 */
public final class CorridorTileCover {

    /** Earth circumference in metres (WGS84 equatorial, used for ground res). */
    private static final double EARTH_CIRCUMFERENCE_M = 40_075_016.686;

    /**
     * Minimum disc radius in tiles, so low zooms still lay down a connected
     * strip instead of shrinking to a sub-tile disc.
     */
    private static final double MIN_STAMP_RADIUS_TILES = 0.9;

    /**
     * Sub-sample step in tiles. Must stay below the smallest stamp radius
     * (≈ {@link #MIN_STAMP_RADIUS_TILES}) so consecutive stamp discs
     * overlap and segments lay down a connected strip rather than chained
     * pearls.
     */
    private static final double SAMPLE_STEP_TILES = 0.5;

    private CorridorTileCover() {}

    /**
     * Per-zoom cover. Each {@code runs} entry is a triple
     * {@code (x, yStart, yEnd)} representing the contiguous vertical
     * span {@code [yStart..yEnd]} (inclusive) at column {@code x}.
     */
    public static final class ZoomCover {
        public final int zoom;
        public final int[] runs;     // length % 3 == 0, stride (x, yStart, yEnd)
        public final int tileCount;  // total tiles covered by runs

        ZoomCover(int zoom, int[] runs, int tileCount) {
            this.zoom = zoom;
            this.runs = runs;
            this.tileCount = tileCount;
        }
    }

    /**
     * Single-zoom cover. Each polyline is a flat {@code [lat0, lon0, lat1, lon1, ...]}
     * array; {@code radiusMeters} is the corridor half-width.
     */
    public static ZoomCover computeCover(List<double[]> polylines, int zoom, double radiusMeters) {
        // Tiles per axis. Zoom must stay within 0..30 for the shift to be valid; zoom 14 gives
        // 16384.
        int n = 1 << zoom;
        // Per-column list of (yStart, yEnd) spans, merged into runs afterwards.
        Map<Integer, IntList> spansByColumn = new HashMap<>();

        List<double[]> polys = polylines != null ? polylines : Collections.<double[]>emptyList();
        for (double[] poly : polys) {
            // At least one lat/lon pair is needed. A trailing odd value is ignored because points
            // = length / 2.
            if (poly == null || poly.length < 2) continue;
            stampPolyline(poly, zoom, radiusMeters, spansByColumn, n);
        }

        // Flatten spansByColumn -> run list, sorted by column ascending.
        int[] columns = new int[spansByColumn.size()];
        int idx = 0;
        // HashMap iteration order is unspecified, so columns are sorted to emit runs by ascending
        // x.
        for (Integer k : spansByColumn.keySet()) columns[idx++] = k;
        java.util.Arrays.sort(columns);

        IntList runList = new IntList(columns.length * 4);
        long totalTiles = 0L;
        for (int c : columns) {
            IntList spans = spansByColumn.get(c);
            if (spans == null || spans.size == 0) continue;
            // Sort tile-y spans and merge adjacent / overlapping runs.
            int[][] arr = new int[spans.size / 2][2];
            for (int i = 0; i < arr.length; i++) {
                arr[i][0] = spans.data[i * 2];
                arr[i][1] = spans.data[i * 2 + 1];
            }
            java.util.Arrays.sort(arr, (a, b) -> Integer.compare(a[0], b[0]));
            int runStart = arr[0][0];
            int runEnd = arr[0][1];
            for (int i = 1; i < arr.length; i++) {
                int s = arr[i][0];
                int e = arr[i][1];
                // Touching spans merge as well as overlapping ones, so [3..5] and [6..8] become
                // [3..8].
                if (s <= runEnd + 1) {
                    // Adjacent or overlapping — extend
                    if (e > runEnd) runEnd = e;
                } else {
                    runList.add(c); runList.add(runStart); runList.add(runEnd);
                    // The total is summed as a long and clamped to int when the cover is built.
                    totalTiles += (long) (runEnd - runStart + 1);
                    runStart = s;
                    runEnd = e;
                }
            }
            runList.add(c); runList.add(runStart); runList.add(runEnd);
            totalTiles += (long) (runEnd - runStart + 1);
        }
        return new ZoomCover(zoom, runList.toArray(), (int) Math.min(totalTiles, Integer.MAX_VALUE));
    }

    // --- Bounding-box utilities ----------------------------------------------------------

    /**
     * Bounding box {@code [minLat, maxLat, minLon, maxLon]} across all
     * polylines, inflated outward by {@code marginMeters}. Returns null when
     * there are no points.
     */
    public static double[] computeBBox(List<double[]> polylines, double marginMeters) {
        double minLat = Double.MAX_VALUE, maxLat = -Double.MAX_VALUE;
        double minLon = Double.MAX_VALUE, maxLon = -Double.MAX_VALUE;
        boolean any = false;
        if (polylines != null) for (double[] p : polylines) {
            if (p == null) continue;
            for (int i = 0; i + 1 < p.length; i += 2) {
                double lat = p[i], lon = p[i + 1];
                if (lat < minLat) minLat = lat;
                if (lat > maxLat) maxLat = lat;
                if (lon < minLon) minLon = lon;
                if (lon > maxLon) maxLon = lon;
                any = true;
            }
        }
        if (!any) return null;
        // Uses 111,320 m per degree of latitude, so a 1000 m margin adds about 0.009 degrees.
        double dLat = marginMeters / 111_320.0;
        // The latitude farthest from the equator (capped at 85) gives the largest longitude
        // margin. The 0.087 floor keeps the divisor away from zero near the poles.
        double cosMid = Math.cos(Math.toRadians(Math.min(85.0, Math.max(Math.abs(minLat), Math.abs(maxLat)))));
        double metersPerDegLon = 111_320.0 * Math.max(0.087, cosMid);
        double dLon = marginMeters / metersPerDegLon;
        return new double[]{
                clampLat(minLat - dLat), clampLat(maxLat + dLat),
                Math.max(-180.0, minLon - dLon), Math.min(180.0, maxLon + dLon),
        };
    }

    /** Flatten a list of {@code (lat, lon)} pairs into a {@code [lat0, lon0, ...]} array. */
    public static double[] flatten(List<double[]> pointsAsPairs) {
        // Each pair must hold at least two values, and a null list throws.
        double[] out = new double[pointsAsPairs.size() * 2];
        int i = 0;
        for (double[] p : pointsAsPairs) {
            out[i++] = p[0];
            out[i++] = p[1];
        }
        return out;
    }

    // --- Internal stamping ---------------------------------------------------------------

    /**
     * Stamps {@code polyline} (flat {@code [lat0, lon0, ...]}) into
     * {@code spansByColumn} at the given {@code zoom}, brushing each segment
     * with a disc of radius ≈ {@code radiusMeters} converted to tiles
     * (with a lower bound to keep low-zoom output connected).
     *
     * Strategy: walk each segment in tile space at {@link #SAMPLE_STEP_TILES}
     * sub-samples and stamp a disc at every sub-sample.
     */
    private static void stampPolyline(double[] poly, int zoom, double radiusMeters,
                                       Map<Integer, IntList> spansByColumn, int n) {
        int points = poly.length / 2;
        double prevX = 0, prevY = 0;
        boolean haveStart = false;
        for (int i = 0; i < points; i++) {
            // Latitude is clamped here; longitude is clamped inside lonToTileX.
            double lat = clampLat(poly[i * 2]);
            double lon = poly[i * 2 + 1];
            double x = lonToTileX(lon, n);
            double y = latToTileY(lat, n);
            if (!haveStart) {
                // The first point gets its own disc because the segment loop below starts at s =
                // 1.
                stampDisc(x, y, stampRadiusTiles(lat, zoom, radiusMeters), spansByColumn, n);
                prevX = x; prevY = y;
                haveStart = true;
                continue;
            }
            // Subsample segment [prev..curr] in tile space.
            double dx = x - prevX;
            double dy = y - prevY;
            double segLenTiles = Math.sqrt(dx * dx + dy * dy);
            // A repeated point adds no stamp and just moves the start.
            if (segLenTiles <= 0) {
                prevX = x; prevY = y;
                continue;
            }
            // Spacing never exceeds SAMPLE_STEP_TILES. For example, 1.2 tiles gives ceil(2.4) = 3
            // samples, 0.4 tiles apart.
            int subSamples = (int) Math.ceil(segLenTiles / SAMPLE_STEP_TILES);
            for (int s = 1; s <= subSamples; s++) {
                double t = (double) s / subSamples;
                double sx = prevX + t * dx;
                double sy = prevY + t * dy;
                // The radius is recomputed per sample because a tile's ground size shrinks with
                // cos(latitude).
                double sampleLat = tileYToLat(sy, n);
                stampDisc(sx, sy, stampRadiusTiles(sampleLat, zoom, radiusMeters), spansByColumn, n);
            }
            prevX = x;
            prevY = y;
        }
    }

    /**
     * Brush radius in tiles at the given sample latitude and zoom,
     * floored to {@link #MIN_STAMP_RADIUS_TILES} so low zooms still lay
     * down a connected strip.
     */
    private static double stampRadiusTiles(double lat, int zoom, double radiusMeters) {
        // At zoom 10 on the equator, one tile is about 39,136 m. A 500 m radius is then about
        // 0.013 tiles, plus 0.25, and is raised to the 0.9 floor.
        double metersPerTile = EARTH_CIRCUMFERENCE_M * Math.cos(Math.toRadians(clampLat(lat)))
                / (1 << zoom);
        if (metersPerTile <= 0) return MIN_STAMP_RADIUS_TILES;
        double r = radiusMeters / metersPerTile;
        return Math.max(r + 0.25, MIN_STAMP_RADIUS_TILES);
    }

    /**
     * Adds every integer (col, row) tile that intersects a circle of
     * {@code radiusTiles} around (cx, cy) to {@code spansByColumn}.
     * Iterates only over the disc's bounding box to keep cost proportional
     * to corridor area.
     */
    private static void stampDisc(double cx, double cy, double radiusTiles,
                                   Map<Integer, IntList> spansByColumn, int n) {
        int col0 = (int) Math.floor(cx - radiusTiles);
        int col1 = (int) Math.floor(cx + radiusTiles);
        for (int col = col0; col <= col1; col++) {
            if (col < 0 || col >= n) continue;
            // Horizontal gap from the centre to the nearest edge of column [col, col+1]. It is 0
            // when the centre lies inside the column.
            double dx = (cx < col) ? (col - cx) : (cx > col + 1) ? (cx - (col + 1)) : 0;
            // A column touched only at a single point is excluded.
            if (dx >= radiusTiles) continue;
            // The half chord at the nearest x is the disc's tallest extent within this column.
            double halfChordTiles = Math.sqrt(radiusTiles * radiusTiles - dx * dx);
            int row0 = (int) Math.floor(cy - halfChordTiles);
            int row1 = (int) Math.floor(cy + halfChordTiles);
            // Rows are clamped to [0, n-1], while out-of-range columns are skipped above.
            if (row0 < 0) row0 = 0;
            if (row1 >= n) row1 = n - 1;
            if (row0 > row1) continue;
            IntList spans = spansByColumn.get(col);
            if (spans == null) {
                spans = new IntList(8);
                spansByColumn.put(col, spans);
            }
            spans.add(row0);
            spans.add(row1);
        }
    }

    // --- Math ----------------------------------------------------------------------------

    private static double clampLat(double lat) {
        // Web Mercator latitude bound.
        return Math.max(-85.0511, Math.min(85.0511, lat));
    }

    private static double lonToTileX(double lon, int n) {
        double v = ((lon + 180.0) / 360.0) * n;
        if (v < 0) v = 0;
        // v can equal n at longitude 180. That column is skipped in stampDisc, but the 0.9-tile
        // minimum radius still reaches column n-1.
        if (v > n) v = n;
        return v;
    }

    private static double latToTileY(double lat, int n) {
        double latRad = Math.toRadians(clampLat(lat));
        // Standard Web Mercator: y is 0 at the northern limit and n at the southern limit.
        double y = (1.0 - Math.log(Math.tan(latRad) + 1.0 / Math.cos(latRad)) / Math.PI) / 2.0;
        double v = y * n;
        if (v < 0) v = 0;
        if (v > n) v = n;
        return v;
    }

    /** Inverse of {@link #latToTileY} for sampling our disc radius at sub-samples. */
    private static double tileYToLat(double ty, int n) {
        // No clamp is needed because sample y values lie between two projected points, which are
        // already within [0, n].
        double y = 1.0 - 2.0 * ty / n;
        double latRad = Math.atan(Math.sinh(Math.PI * y));
        return Math.toDegrees(latRad);
    }

    /** Tiny growable int[] backed by an array, no autoboxing. */
    private static final class IntList {
        int[] data;
        int size;
        IntList(int initial) { data = new int[Math.max(4, initial)]; }
        void add(int v) {
            // Doubling the capacity keeps repeated adds amortised constant time.
            if (size == data.length) data = java.util.Arrays.copyOf(data, data.length * 2);
            data[size++] = v;
        }
        int[] toArray() { return java.util.Arrays.copyOf(data, size); }
    }
}
