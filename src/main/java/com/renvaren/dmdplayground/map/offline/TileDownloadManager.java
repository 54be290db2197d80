package com.renvaren.dmdplayground.map.offline;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.util.Log;

import com.renvaren.dmdplayground.utils.CheckInternetStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Downloads map tiles (XYZ or WMS templates) for a bounding box or a route corridor over a
 * zoom range and stores them through {@link TileCacheManager}.
 *
 * <p>Tiles that are already cached are promoted instead of fetched again. The download aborts
 * after {@link #MAX_CONSECUTIVE_FAILURES} consecutive request exceptions, skips the rest of a
 * zoom after a streak of failed HTTP responses, and checks free storage at start and every
 * {@link #SPACE_CHECK_INTERVAL} tiles.</p>
 *
 * <p>{@link #startCorridorDownload} limits the tile set to the cover computed by
 * {@link CorridorTileCover}; the bbox mode ({@link #startDownload}) fetches the full
 * {@code (maxX−minX+1) × (maxY−minY+1)} rectangle per zoom.</p>
 */
public class TileDownloadManager {

    private static final String TAG = "TileDownloadManager";

    /** Cap on consecutive request exceptions before aborting the whole download. */
    private static final int MAX_CONSECUTIVE_FAILURES = 25;

    /**
     * Cap on consecutive failed HTTP responses within a single zoom, used only when
     * that zoom has had no successful tile yet.
     */
    private static final int MAX_HTTP_FAILURES_ZOOM_BAIL = 50;

    /** Cap on consecutive failed HTTP responses within a zoom, regardless of earlier successes. */
    private static final int MAX_HTTP_FAILURE_STREAK = 500;

    /** Minimum free space (bytes) required to start or continue a download. */
    private static final long MIN_FREE_SPACE_BYTES = 100L * 1024 * 1024;

    /**
     * Progress is posted every 50 processed tiles, counting cache hits and failures.
     */
    private static final int PROGRESS_REPORT_INTERVAL = 50;
    private static final int SPACE_CHECK_INTERVAL = 100;

    private static final int BUFFER_SIZE = 8192;

    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 15000;

    /** Error codes for {@link TileDownloadListener#onError}. */
    public static final int ERROR_NO_CONNECTION = 1;
    public static final int ERROR_EXCEPTION     = 2;
    public static final int ERROR_NO_SPACE      = 3;
    public static final int ERROR_ABORTED       = 4;
    /** Tile server failure (unreachable server or failed HTTP responses). */
    public static final int ERROR_SERVER        = 5;

    public interface TileDownloadListener {
        /** Called periodically during download with progress update. */
        void onProgress(int tilesDownloaded, int tilesTotal, String etaText);

        /** Called when the download completes successfully. */
        void onComplete(String layerId, TileCacheManager.DownloadedTileArea area, int totalFailedTiles);

        /** Called when the download is cancelled by the user. */
        void onCancelled(String layerId);

        /** Called on error with an error code and a detail string (e.g. HTTP code). */
        void onError(String layerId, int errorCode, String detail);
    }

    private final Context context;
    private final TileCacheManager cacheManager;
    /**
     * A single thread runs downloads one at a time. The downloading flag rejects a second start
     * while one is active.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler;
    private final AtomicBoolean abortFlag = new AtomicBoolean(false);

    private volatile boolean downloading = false;
    private TileDownloadListener listener;

    public TileDownloadManager(Context context, TileCacheManager cacheManager) {
        // The application context is kept so the manager does not hold on to an Activity.
        this.context = context.getApplicationContext();
        this.cacheManager = cacheManager;
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    public void setListener(TileDownloadListener listener) {
        this.listener = listener;
    }

    /** Estimate the number of tiles for the given bbox + zoom range. */
    public static long estimateTileCount(double minLat, double maxLat,
                                         double minLon, double maxLon,
                                         int zoomMin, int zoomMax) {
        long count = 0;
        for (int z = zoomMin; z <= zoomMax; z++) {
            int minX = lonToTileX(minLon, z);
            int maxX = lonToTileX(maxLon, z);
            // Tile Y grows southward, so the north edge (maxLat) gives the smallest row.
            int minY = latToTileY(maxLat, z);
            int maxY = latToTileY(minLat, z);
            // Example: a bbox that spans columns 10..12 and rows 5..6 at one zoom adds 3 × 2 = 6
            // tiles.
            count += (long) (maxX - minX + 1) * (maxY - minY + 1);
        }
        return count;
    }

    /** Human hint for the approximate byte weight of a given tile-set type. */
    public enum SizeHint { SATELLITE, TOPO, GENERIC }

    /** Estimate the download size in bytes for a given tile count. */
    public static long estimateSizeBytes(long tileCount, SizeHint hint) {
        switch (hint) {
            // These are flat per-tile averages. Example: 1000 SATELLITE tiles give 15,000,000
            // bytes.
            case SATELLITE: return (long) (tileCount * 15000);
            case TOPO:      return (long) (tileCount * 5000);
            default:        return (long) (tileCount * 10000);
        }
    }

    /**
     * Start downloading tiles for the given bbox + zoom range. Ignored if a download is
     * already in progress.
     *
     * @param layerId     Unique layer identifier.
     * @param layerName   Human-readable name.
     * @param minLat/maxLat/minLon/maxLon bbox bounds.
     * @param minZoom     Minimum zoom level.
     * @param maxZoom     Maximum zoom level (inclusive).
     * @param urlTemplate URL template. Use {Z}/{X}/{Y} for tile servers, or a WMS template
     *                    whose {BBOX}/{bbox} is replaced with the tile's web-mercator bounds.
     * @param httpClient  OkHttp client for downloading tiles.
     */
    public void startDownload(String layerId,
                              String layerName,
                              double minLat, double maxLat,
                              double minLon, double maxLon,
                              int minZoom, int maxZoom,
                              String urlTemplate,
                              OkHttpClient httpClient) {
        if (downloading) {
            Log.w(TAG, "Download already in progress — ignoring startDownload");
            return;
        }
        // The abort flag is reset before queuing. An abort() left over from an earlier run would
        // otherwise cancel this one at its first check.
        abortFlag.set(false);
        downloading = true;

        executor.execute(() -> runDownload(layerId, layerName,
                new double[]{minLat, maxLat, minLon, maxLon},
                minZoom, maxZoom,
                null,   // no corridor — bbox mode
                0.0, urlTemplate, httpClient));
    }

    /**
     * Start downloading tiles inside a corridor along {@code corridorPoints}.
     */
    public void startCorridorDownload(String layerId,
                                      String layerName,
                                      List<double[]> corridorPoints,
                                      double corridorWidthM,
                                      int minZoom, int maxZoom,
                                      String urlTemplate,
                                      OkHttpClient httpClient) {
        if (downloading) {
            Log.w(TAG, "Download already in progress — ignoring startCorridorDownload");
            return;
        }
        double[] bbox = CorridorTileCover.computeBBox(corridorPoints, corridorWidthM);
        // An empty corridor returns without any listener callback, and downloading stays false.
        if (bbox == null) {
            Log.w(TAG, "startCorridorDownload: empty geometry — nothing to download");
            return;
        }
        abortFlag.set(false);
        downloading = true;

        executor.execute(() -> runDownload(layerId, layerName,
                new double[]{bbox[0], bbox[1], bbox[2], bbox[3]},
                minZoom, maxZoom,
                corridorPoints, corridorWidthM, urlTemplate, httpClient));
    }

    /** Abort the in-progress download. */
    public void abort() {
        abortFlag.set(true);
    }

    public boolean isDownloading() {
        return downloading;
    }

    // ── Core download loop ──────────────────────────────────────────────────

    private void runDownload(String layerId, String layerName,
                             double[] bbox, int minZoom, int maxZoom,
                             List<double[]> corridorPoints, double corridorWidthM,
                             String urlTemplate,
                             OkHttpClient httpClient) {
        final double minLat = bbox[0], maxLat = bbox[1];
        final double minLon = bbox[2], maxLon = bbox[3];

        File filesDir = context.getFilesDir();
        // ── Pre-check: preflight the destination volume ──────────────────
        long availableBytes = getAvailableSpace(filesDir);
        if (availableBytes < MIN_FREE_SPACE_BYTES) {
            // downloading is cleared before every callback is posted, so a listener that checks
            // isDownloading() or starts a new download sees the manager as idle.
            downloading = false;
            postError(layerId, ERROR_NO_SPACE, "Not enough storage");
            return;
        }

        boolean corridorMode = corridorPoints != null;
        Log.i(TAG, String.format(java.util.Locale.US,
                "[AREA] startDownload layer=%s mode=%s bbox=[minLat=%.6f maxLat=%.6f minLon=%.6f maxLon=%.6f] z=%d..%d",
                layerId, corridorMode ? "corridor" : "bbox",
                minLat, maxLat, minLon, maxLon, minZoom, maxZoom));

        // ── Per-zoom plans (deterministic iteration order) ──────────────
        // Each entry describes how to enumerate tiles within a zoom level. The
        // RunsPlan variant drives off the precomputed CorridorTileCover; the
        // RangePlan variant reproduces the bbox-mode rectangular sweep.
        List<ZoomPlan> plans = new ArrayList<>(maxZoom - minZoom + 1);
        long totalTilesLong = 0;
        for (int z = minZoom; z <= maxZoom; z++) {
            ZoomPlan plan;
            if (corridorMode) {
                // In corridor mode every zoom's cover is computed before any fetch, so abort is
                // also honoured between zooms here. Bbox plans are only index arithmetic.
                if (abortFlag.get()) {
                    downloading = false;
                    postCancelled(layerId);
                    return;
                }
                plan = new RunsPlan(CorridorTileCover.computeCover(
                        corridorPoints, z, corridorWidthM));
            } else {
                int minX = lonToTileX(minLon, z);
                int maxX = lonToTileX(maxLon, z);
                int minY = latToTileY(maxLat, z);
                int maxY = latToTileY(minLat, z);
                plan = new RangePlan(z, minX, maxX, minY, maxY);
            }
            Log.i(TAG, String.format(java.util.Locale.US,
                    "[AREA]   z=%d plan=%d tiles",
                    z, plan.tileCount()));
            plans.add(plan);
            totalTilesLong += plan.tileCount();
        }
        // The total is clamped so it fits the int progress counters. Every per-zoom count is
        // summed as a long first.
        int totalTiles = (int) Math.min(totalTilesLong, Integer.MAX_VALUE);

        long bytesDownloaded = 0;
        int tilesDownloaded = 0;   // processed tiles (cached, fetched or failed)
        int freshDownloads = 0;    // successful HTTP fetches
        int cachedHits = 0;
        int failedTiles = 0;
        int consecutiveFailures = 0;
        long startTime = System.currentTimeMillis();
        Map<Integer, Integer> failureCountByHttpCode = new HashMap<>();

        postProgress(0, totalTiles, "Starting…");

        // WMS mode is chosen only by the presence of a {BBOX} or {bbox} placeholder. Any other
        // template is treated as XYZ.
        boolean isWms = urlTemplate.contains("{BBOX}") || urlTemplate.contains("{bbox}");
        // One array is reused for every next() call so no per-tile array is allocated.
        int[] xy = new int[2];

        for (ZoomPlan plan : plans) {
            int z = plan.zoom();
            int curZoomStreak = 0;
            boolean curZoomHadSuccess = false;

            while (plan.next(xy)) {
                int x = xy[0];
                int y = xy[1];
                if (abortFlag.get()) {
                    downloading = false;
                    postCancelled(layerId);
                    return;
                }
                // The tilesDownloaded > 0 guard skips tile 0, where 0 % 100 == 0 would repeat the
                // preflight check. After that, storage is rechecked whenever the processed count
                // is a multiple of 100.
                if (tilesDownloaded > 0 && tilesDownloaded % SPACE_CHECK_INTERVAL == 0
                        && getAvailableSpace(filesDir) < MIN_FREE_SPACE_BYTES) {
                    downloading = false;
                    postError(layerId, ERROR_NO_SPACE, "Ran out of storage");
                    return;
                }

                // Fast path: tile is already on disk — reuse file on disk, just promote origin.
                int cachedSize = cacheManager.promoteOrGetCachedTile(layerId, z, x, y);
                // A non-negative size means the tile is already cached. It counts as a success for
                // the zoom, but the exception streak and the HTTP-failure skip check are left
                // untouched.
                if (cachedSize >= 0) {
                    bytesDownloaded += cachedSize;
                    cachedHits++;
                    tilesDownloaded++;
                    curZoomHadSuccess = true;
                    curZoomStreak = 0;
                    if (tilesDownloaded % PROGRESS_REPORT_INTERVAL == 0) {
                        postProgress(tilesDownloaded, totalTiles,
                                formatProgress(tilesDownloaded, totalTiles, startTime));
                    }
                    continue;
                }

                // Slow path: fetch from network
                Request.Builder reqBuilder;
                if (isWms) {
                    String wmsUrl = buildWmsUrl(urlTemplate, x, y, z);
                    reqBuilder = new Request.Builder()
                            .url(wmsUrl)
                            .tag(TileCacheManager.TileCoord.class,
                                    new TileCacheManager.TileCoord(z, x, y));
                } else {
                    String url = buildXyzUrl(urlTemplate, z, x, y);
                    reqBuilder = new Request.Builder().url(url);
                }

                boolean isHttpFailure = false;
                try {
                    Request request = reqBuilder.build();
                    Response response = httpClient.newCall(request).execute();
                    // execute() blocks until the server answers, so abort is checked again right
                    // after it returns. The response is closed before leaving.
                    if (abortFlag.get()) {
                        response.close();
                        downloading = false;
                        postCancelled(layerId);
                        return;
                    }
                    byte[] data = null;
                    if (response.isSuccessful() && response.body() != null) {
                        data = response.body().bytes();
                    }
                    // An empty body counts as a failure just like an error status. The server did
                    // answer, so the exception streak resets to 0 and only the per-zoom HTTP
                    // streak grows.
                    if (data == null || data.length <= 0) {
                        failedTiles++;
                        curZoomStreak++;   // failed response — counts toward the zoom streak
                        consecutiveFailures = 0;
                        isHttpFailure = true;
                        int code = response.code();
                        Integer prev = failureCountByHttpCode.get(code);
                        failureCountByHttpCode.put(code, prev == null ? 1 : prev + 1);
                        Log.w(TAG, "Tile fetch failed z=" + z + " x=" + x + " y=" + y + ": HTTP " + code);
                    } else {
                        cacheManager.writeTile(layerId, z, x, y, data, true);
                        bytesDownloaded += data.length;
                        freshDownloads++;
                        curZoomHadSuccess = true;
                        consecutiveFailures = 0;
                        curZoomStreak = 0;
                    }
                    response.close();
                } catch (Exception e) {
                    if (abortFlag.get()) {
                        downloading = false;
                        postCancelled(layerId);
                        return;
                    }
                    failedTiles++;
                    consecutiveFailures++;
                    // Thrown exceptions may be a transient network blip or a persistent
                    // request error — we can't tell which, so don't bump the HTTP streak.
                    Log.w(TAG, "Tile fetch failed z=" + z + " x=" + x + " y=" + y + ": " + e.getMessage());
                }

                // Only thrown exceptions reach this cap, because HTTP failures reset
                // consecutiveFailures. The device's connectivity decides whether the error reads
                // as a server problem or no connection.
                if (consecutiveFailures >= MAX_CONSECUTIVE_FAILURES) {
                    downloading = false;
                    boolean online = isDeviceOnline();
                    Log.w(TAG, "Aborting download after " + consecutiveFailures + " consecutive network failures" +
                            " (" + failedTiles + "/" + totalTiles + " failed, deviceOnline=" + online + ")");
                    if (online) {
                        postError(layerId, ERROR_SERVER, "Tile server unreachable");
                    } else {
                        postError(layerId, ERROR_NO_CONNECTION, "Network unreachable");
                    }
                    return;
                }

                tilesDownloaded++;

                // Progress is also posted on the last planned tile, so the final count is reported
                // even when it is not a multiple of 50.
                if (tilesDownloaded % PROGRESS_REPORT_INTERVAL == 0 || tilesDownloaded == totalTiles) {
                    postProgress(tilesDownloaded, totalTiles,
                            formatProgress(tilesDownloaded, totalTiles, startTime));
                }

                // HTTP failure streaks — only failed responses (error status or empty body) count.
                if (isHttpFailure) {
                    // A zoom is abandoned after 50 failed responses in a row if it has produced no
                    // tile yet, or after 500 in a row even if earlier tiles succeeded. Cache hits
                    // and fetched tiles reset the streak.
                    boolean shouldSkip =
                            (curZoomStreak >= MAX_HTTP_FAILURES_ZOOM_BAIL && !curZoomHadSuccess) ||
                            (curZoomStreak >= MAX_HTTP_FAILURE_STREAK);
                    if (shouldSkip) {
                        long skip = plan.remaining();
                        Log.w(TAG, "Skipping rest of z=" + z + " (" + skip + " tiles) after " +
                                curZoomStreak + " consecutive HTTP failures" +
                                (curZoomHadSuccess ? "" : " with no successes in this zoom"));
                        // Skipped tiles count as both failed and processed. This keeps
                        // tilesDownloaded moving toward totalTiles, so progress still ends near
                        // the planned total.
                        failedTiles += (int) Math.min(skip, Integer.MAX_VALUE);
                        tilesDownloaded += (int) Math.min(skip, Integer.MAX_VALUE);
                        postProgress(tilesDownloaded, totalTiles,
                                formatProgress(tilesDownloaded, totalTiles, startTime));
                        break;
                    }
                }
            }

        }

        downloading = false;

        // This path means not one tile was fetched or found in cache. The detail is the most
        // frequent failed HTTP code, or "" when every failure was an exception. Ties fall to
        // HashMap iteration order.
        if (freshDownloads == 0 && cachedHits == 0 && failedTiles > 0) {
            int topHttpCode = 0;
            int topHttpCount = 0;
            for (Map.Entry<Integer, Integer> e : failureCountByHttpCode.entrySet()) {
                if (e.getValue() > topHttpCount) {
                    topHttpCount = e.getValue();
                    topHttpCode = e.getKey();
                }
            }
            Log.w(TAG, "Download produced no tiles (failed=" + failedTiles +
                    ", dominant HTTP " + topHttpCode + ")");
            postError(layerId, ERROR_SERVER, topHttpCode > 0 ? String.valueOf(topHttpCode) : "");
            return;
        }

        // The area records the download's bbox, which in corridor mode is the box around the
        // corridor. It also records the planned tile count, including failed and skipped tiles.
        TileCacheManager.DownloadedTileArea area = new TileCacheManager.DownloadedTileArea(
                UUID.randomUUID().toString(),
                layerName,
                minLat, maxLat, minLon, maxLon,
                minZoom, maxZoom,
                totalTiles, bytesDownloaded,
                System.currentTimeMillis());
        cacheManager.saveDownloadedArea(layerId, area);

        postComplete(layerId, area, failedTiles);
    }

    /** {@code true} if the device has any internet path. Best-effort; returns true on error. */
    private boolean isDeviceOnline() {
        // Any failure in the connectivity check counts as online, so the abort is then reported as
        // ERROR_SERVER.
        try { return CheckInternetStatus.isConnected(context); }
        catch (Throwable t) { return true; }
    }

    /** Build a tile URL from an XYZ template. Replaces {Z}, {X}, {Y} and their lowercase forms. */
    private static String buildXyzUrl(String template, int z, int x, int y) {
        // Each placeholder case is replaced on its own, and a template may mix upper- and
        // lowercase forms.
        return template
                .replace("{Z}", String.valueOf(z))
                .replace("{X}", String.valueOf(x))
                .replace("{Y}", String.valueOf(y))
                .replace("{z}", String.valueOf(z))
                .replace("{x}", String.valueOf(x))
                .replace("{y}", String.valueOf(y));
    }

    /** Build a WMS GetMap URL for a single tile. Replaces {BBOX}/{bbox} with the tile's web-mercator bounds. */
    private static String buildWmsUrl(String template, int x, int y, int z) {
        double n = Math.pow(2.0, z);
        // tileLat1 is the tile's north edge (row y) and tileLat2 its south edge (row y+1).
        double tileLat1 = Math.atan(Math.sinh(Math.PI * (1.0 - 2.0 * y / n)));
        double tileLat2 = Math.atan(Math.sinh(Math.PI * (1.0 - 2.0 * (y + 1) / n)));
        double tileLon1 = x / n * 360.0 - 180.0;
        double tileLon2 = (x + 1) / n * 360.0 - 180.0;
        double R = 6378137.0;
        // The bounds are projected to Web Mercator metres. Example: at zoom 0 the single tile
        // spans about −20037508.34 to +20037508.34 on x.
        double xmin = Math.toRadians(tileLon1) * R;
        double ymin = R * Math.log(Math.tan(Math.PI / 4.0 + tileLat2 / 2.0));
        double xmax = Math.toRadians(tileLon2) * R;
        double ymax = R * Math.log(Math.tan(Math.PI / 4.0 + tileLat1 / 2.0));
        // Locale.US keeps '.' as the decimal separator whatever the device locale.
        String bbox = String.format(java.util.Locale.US, "%.6f,%.6f,%.6f,%.6f", xmin, ymin, xmax, ymax);
        return template.replace("{BBOX}", bbox).replace("{bbox}", bbox);
    }

    /** Convert longitude to XYZ tile X at given zoom. */
    private static int lonToTileX(double lon, int zoom) {
        // Example: lon 0 at zoom 2 gives floor(0.5 × 4) = 2. Lon 180 gives 2^zoom, one past the
        // last column index.
        return (int) Math.floor((lon + 180.0) / 360.0 * (1 << zoom));
    }

    /** Convert latitude to XYZ tile Y at given zoom. */
    private static int latToTileY(double lat, int zoom) {
        double latRad = Math.toRadians(lat);
        // This is the Web Mercator row formula. Example: lat 0 at zoom 1 gives floor((1 − 0) / 2 ×
        // 2) = 1. Latitudes beyond about ±85.0511° fall outside rows 0..2^zoom−1.
        return (int) Math.floor((1.0 - Math.log(Math.tan(latRad) + 1.0 / Math.cos(latRad)) / Math.PI) / 2.0 * (1 << zoom));
    }

    private String formatProgress(int downloaded, int total, long startTime) {
        return String.format(java.util.Locale.US, "%d / %d tiles", downloaded, total);
    }

    private static long getAvailableSpace(File path) {
        try {
            StatFs stat = new StatFs(path.getAbsolutePath());
            // Available bytes = free blocks × block size. A failed StatFs returns 0, which fails
            // the free-space check with ERROR_NO_SPACE.
            return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
        } catch (Exception e) {
            return 0;
        }
    }

    // ── Zoom plans ──────────────────────────────────────────────────────────

    private interface ZoomPlan {
        int zoom();
        long tileCount();
        /** Fill {@code into[0]=tileX, into[1]=tileY} and return {@code true}, or return {@code false} when exhausted. */
        boolean next(int[] into);
        long remaining();
    }

    /**
     * Sweeps the full rectangle column by column: y runs yMin..yMax inside each x from xMin..xMax.
     */
    private static final class RangePlan implements ZoomPlan {
        private final int z, xMin, xMax, yMin, yMax;
        private int curX, curY;
        private long emitted = 0;

        RangePlan(int z, int xMin, int xMax, int yMin, int yMax) {
            this.z = z; this.xMin = xMin; this.xMax = xMax; this.yMin = yMin; this.yMax = yMax;
            this.curX = xMin; this.curY = yMin;
        }

        @Override public int zoom() { return z; }
        @Override public long tileCount() { return (long) (xMax - xMin + 1) * (yMax - yMin + 1); }

        @Override
        public boolean next(int[] into) {
            // The plan is exhausted once the column index passes xMax. remaining() is the
            // rectangle size minus the tiles emitted so far.
            if (curX > xMax) return false;
            into[0] = curX;
            into[1] = curY;
            emitted++;
            curY++;
            if (curY > yMax) { curY = yMin; curX++; }
            return true;
        }

        @Override
        public long remaining() { return tileCount() - emitted; }
    }

    /**
     * Walks a corridor cover stored as flat (x, yStart, yEnd) triples in the order the cover lists
     * them.
     */
    private static final class RunsPlan implements ZoomPlan {
        private final int z;
        private final int[] runs;
        private final long total;
        private int runIdx = 0;
        private int curY;
        private boolean inRun = false;
        private long emitted = 0;

        RunsPlan(CorridorTileCover.ZoomCover cover) {
            this.z = cover.zoom;
            this.runs = cover.runs;
            // The total comes from the cover and is not recounted from the runs. remaining()
            // relies on the two agreeing.
            this.total = cover.tileCount;
        }

        @Override public int zoom() { return z; }
        @Override public long tileCount() { return total; }

        @Override
        public boolean next(int[] into) {
            // Each run is a triple: x, yStart, yEnd (inclusive).
            while (true) {
                if (!inRun) {
                    if (runIdx * 3 >= runs.length) return false;
                    curY = runs[runIdx * 3 + 1];
                    inRun = true;
                }
                int yEnd = runs[runIdx * 3 + 2];
                // A finished run (or one with yStart > yEnd) moves straight on to the next triple
                // without emitting a tile.
                if (curY > yEnd) { inRun = false; runIdx++; continue; }
                into[0] = runs[runIdx * 3];
                into[1] = curY;
                curY++;
                emitted++;
                return true;
            }
        }

        @Override
        public long remaining() { return total - emitted; }
    }

    private void postProgress(int downloaded, int total, String eta) {
        // The listener is read once into a local, so the posted callback goes to the listener set
        // at posting time. All callbacks run on the main thread.
        TileDownloadListener l = listener;
        if (l != null) {
            mainHandler.post(() -> l.onProgress(downloaded, total, eta));
        }
    }

    private void postComplete(String layerId, TileCacheManager.DownloadedTileArea area, int failedTiles) {
        TileDownloadListener l = listener;
        if (l != null) {
            mainHandler.post(() -> l.onComplete(layerId, area, failedTiles));
        }
    }

    private void postError(String layerId, int errorCode, String detail) {
        TileDownloadListener l = listener;
        if (l != null) {
            mainHandler.post(() -> l.onError(layerId, errorCode, detail));
        }
    }

    private void postCancelled(String layerId) {
        TileDownloadListener l = listener;
        if (l != null) {
            mainHandler.post(() -> l.onCancelled(layerId));
        }
    }

    /** Aborts any running download and shuts down the executor. */
    public void onDestroy() {
        abortFlag.set(true);
        // shutdown() lets the running task finish. The abort flag makes it stop at its next check,
        // which comes after any HTTP call already in flight.
        executor.shutdown();
    }
}
