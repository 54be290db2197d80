/*
 * Stores map tiles per layer in SQLite files named after the layer in an app-private directory,
 * keyed by zoom, column and flipped row, and serves them to OkHttp through two interceptors. One
 * interceptor answers from any cached tile and fills the cache from the network; the other answers
 * only from explicitly downloaded tiles and never calls the network. All database access goes
 * through one lazily opened, shared handle per layer. Reads check an in-memory list of disabled
 * areas and a short-lived memo of known misses. Eviction, clearing, access-time bumps and
 * deletions run in submission order on one background thread.
 */
package com.renvaren.dmdplayground.map.offline;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * TileCacheManager — MBTiles-backed offline tile cache.
 *
 * One SQLite database per layer. Two usage patterns:
 *
 * 1. Browse-to-cache (online): createCachingInterceptor() wraps each layer's OkHttp
 *    client so tiles are cached as the user pans. source=0 (auto).
 *
 * 2. Explicit area download: tiles written with writeTile(..., true) are marked
 *    source=1 (downloaded) and survive LRU eviction of auto tiles.
 *
 * LRU eviction: after every write, if the mbtiles file exceeds MAX_CACHE_BYTES, tiles
 * whose source=0 and last_access is oldest are deleted in batches on a background thread
 * until the stored size drops below LRU_TARGET_BYTES.
 */
public class TileCacheManager {

    private static final String TAG = "TileCacheManager";

    // ── SQL ───────────────────────────────────────────────────────────────────
    private static final String SQL_CREATE_TILES =
            "CREATE TABLE IF NOT EXISTS tiles (" +
            "  zoom_level  INTEGER NOT NULL," +
            "  tile_column INTEGER NOT NULL," +
            "  tile_row    INTEGER NOT NULL," +
            "  tile_data   BLOB    NOT NULL," +
            "  last_access INTEGER NOT NULL," +
            "  source      INTEGER NOT NULL DEFAULT 0," +
            "  PRIMARY KEY (zoom_level, tile_column, tile_row)" +
            ")";

    /**
     * The index on last_access serves the ORDER BY last_access in the eviction subquery, so
     * picking the oldest batch of tiles does not need a full table sort.
     */
    private static final String SQL_CREATE_TILES_IDX =
            "CREATE INDEX IF NOT EXISTS idx_tiles_lru ON tiles(last_access)";

    /**
     * Key/value table. The shown code uses it only for the one-time purge flag written by
     * purgeStaleSatelliteAutoCacheOnce.
     */
    private static final String SQL_CREATE_METADATA =
            "CREATE TABLE IF NOT EXISTS metadata (name TEXT PRIMARY KEY, value TEXT)";

    // Metadata of downloaded areas: bounds, zoom range, date, tile count, size.
    // Allows listing areas and targeted deletion.
    private static final String SQL_CREATE_AREAS =
            "CREATE TABLE IF NOT EXISTS downloaded_areas (" +
            "  area_id       TEXT PRIMARY KEY," +
            "  name          TEXT NOT NULL," +
            "  min_lat       REAL, max_lat REAL," +
            "  min_lon       REAL, max_lon REAL," +
            "  zoom_min      INTEGER, zoom_max INTEGER," +
            "  tile_count    INTEGER," +
            "  size_bytes    INTEGER," +
            "  download_date INTEGER," +
            "  enabled       INTEGER NOT NULL DEFAULT 1" +
            ")";

    // ── Weather layer ID check ────────────────────────────────────────────────
    public static boolean isWeatherLayerId(String layerId) {
        // Exact, case-sensitive matches only. A null layerId returns false because equals is
        // called on the literal, not on the argument.
        return "WEATHER_PRECIPITATION".equals(layerId)
            || "WEATHER_WIND".equals(layerId)
            || "WEATHER_TEMPERATURE".equals(layerId);
    }

    /**
     * Holds the application context taken in the constructor, so this object keeps no reference to
     * the caller's own context.
     */
    private final Context context;
    /**
     * Every layer's database lives here as "<layerName>.mbtiles". The enumeration methods find
     * layers only by listing this directory.
     */
    private final File cacheDir;
    // Cache one open SQLiteDatabase per layer to avoid opening and closing the database
    // on every single tile read and write
    private final Map<String, SQLiteDatabase> openDbs = new HashMap<>();

    // ── LRU config ────────────────────────────────────────────────────────────
    /** Max file size before eviction triggers (1 GB). */
    public static final long MAX_CACHE_BYTES  = 1024L * 1024 * 1024;
    /** Target size after eviction (900 MB). */
    private static final long LRU_TARGET_BYTES = 900L * 1024 * 1024;
    /** Tiles evicted per batch during LRU eviction. */
    private static final int  LRU_BATCH       = 500;

    // ── Layer keys ────────────────────────────────────────────────────────────
    public static final String LAYER_US_TOPO           = "us_topo";
    /**
     * Each key below becomes the base name of a database file, for example "czech_zm50" maps to
     * tile_cache/czech_zm50.mbtiles. Changing a value points the layer at a different, empty file.
     */
    public static final String LAYER_CZECH             = "czech_zm50";
    public static final String LAYER_ESRI_SATELLITE    = "esri_satellite";
    public static final String LAYER_MAPTILER          = "maptiler_satellite";
    public static final String LAYER_FRANCE_IGN        = "france_ign";
    public static final String LAYER_SWEDEN            = "sweden_lantmateriet";
    public static final String LAYER_NORWAY            = "norway_kartverket";
    public static final String LAYER_AUSTRALIA         = "australia_geoscience";
    public static final String LAYER_HILLSHADING       = "hillshading";
    public static final String LAYER_GPS_TRACES        = "gps_traces";

    /**
     * The directory is created eagerly. A failed mkdirs is not checked; it would only surface
     * later, when openOrCreate cannot create the file.
     */
    public TileCacheManager(Context context) {
        this.context = context.getApplicationContext();
        this.cacheDir = new File(this.context.getFilesDir(), "tile_cache");
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
    }

    // ── Database open / create ────────────────────────────────────────────────

    private SQLiteDatabase openOrCreate(String layerName) {
        // The whole open-and-migrate sequence runs under the openDbs lock. Two threads asking for
        // the same layer therefore share one handle and never both run the CREATE/ALTER steps. The
        // lock also pairs with deleteLayerCache, which removes the handle under the same lock
        // before deleting the file.
        synchronized (openDbs) {
            SQLiteDatabase cached = openDbs.get(layerName);
            // A handle that was closed, for example by onDestroy, is not reused. A fresh one is
            // opened and replaces it in the map.
            if (cached != null && cached.isOpen()) {
                return cached;
            }

            File file = new File(cacheDir, layerName + ".mbtiles");
            // Opening creates the file if it is absent. This is why readers such as
            // rebuildDisabledAreasCache or sumTileBytes can leave an empty database for any layer
            // name they touch.
            SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);

            // Enable Write-Ahead Logging for concurrent read/write
            db.enableWriteAheadLogging();

            // Core table
            db.execSQL(SQL_CREATE_TILES);
            // All CREATE statements use IF NOT EXISTS, so running them on every first open per
            // process is harmless for existing files.
            db.execSQL(SQL_CREATE_TILES_IDX);
            // Metadata tables
            db.execSQL(SQL_CREATE_AREAS);
            db.execSQL(SQL_CREATE_METADATA);

            // Databases created before the source or enabled columns existed get them added with
            // the same defaults the CREATE statements use. Old tiles thus count as auto-cached (0)
            // and old areas as enabled (1). The CREATE TABLE runs first, so the table always
            // exists when this check runs.
            if (!columnExists(db, "tiles", "source"))
                db.execSQL("ALTER TABLE tiles ADD COLUMN source INTEGER NOT NULL DEFAULT 0");
            if (!columnExists(db, "downloaded_areas", "enabled"))
                db.execSQL("ALTER TABLE downloaded_areas ADD COLUMN enabled INTEGER NOT NULL DEFAULT 1");

            openDbs.put(layerName, db);
            return db;
        }
    }

    private static boolean columnExists(SQLiteDatabase db, String table, String column) {
        final int nameColIdx;
        try (Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null)) {
            nameColIdx = c.getColumnIndex("name");
            while (c.moveToNext()) {
                if (column.equals(c.getString(nameColIdx))) return true;
            }
        }
        return false;
    }

    // ── Tile read ─────────────────────────────────────────────────────────────

    /**
     * Look up a tile in the cache. Returns the tile bytes if found, null otherwise.
     * Uses z/x/y ordering (standard OSM convention).
     */
    public byte[] readTile(String layerName, int z, int x, int y) {
        // Tiles in disabled areas are never served from the cache
        if (isTileInDisabledArea(layerName, z, x, y)) return null;
        // Any exception from opening or querying is logged and treated as a cache miss. Callers
        // therefore see null both for "absent" and for "failed".
        try {
            SQLiteDatabase db = openOrCreate(layerName);

            // MBTiles spec uses TMS y (y flipped). Cache stores tiles in TMS order. Convert here.
            int tmsY = toTmsY(y, z);
            // The query uses the caller's column x unchanged but the flipped row. A tile written
            // with writeTile(z, x, y) is found again with the same XYZ arguments.
            try (Cursor c = db.rawQuery(
                    "SELECT tile_data FROM tiles WHERE zoom_level=? AND tile_column=? AND tile_row=?",
                    new String[]{String.valueOf(z), String.valueOf(x), String.valueOf(tmsY)})) {
                if (c.moveToFirst()) {
                    // The access bump happens after the blob is read but before returning. Its
                    // database write is queued on the background executor, so the read itself does
                    // not wait for the UPDATE.
                    byte[] data = c.getBlob(0);
                    // Throttled LRU touch — only update last_access if older than 10 minutes.
                    // This avoids hammering the DB with UPDATE on every tile read.
                    bumpLastAccessThrottled(layerName, z, x, y, tmsY);
                    return data;
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "readTile failed for " + layerName + " z=" + z + " x=" + x + " y=" + y, e);
        }
        // Reached on a miss, on a failure, and never for a tile inside a disabled area, which
        // returns earlier.
        return null;
    }

    /** In-memory map of layer/z/x/y keys to the time until which last_access is not bumped again. */
    private final java.util.concurrent.ConcurrentHashMap<String, Long> lastAccessBumped =
            new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * Throttle window for access-time bumps. It is compared against uptime, so wall-clock changes
     * do not shorten or extend it.
     */
    private static final long LAST_ACCESS_THROTTLE_MS = 10 * 60 * 1000L; // 10 minutes

    /**
     * The memo key uses the XYZ y, while the UPDATE uses tmsY. Both identify the same tile.
     */
    private void bumpLastAccessThrottled(String layerName, int z, int x, int y, int tmsY) {
        String key = tileKey(layerName, z, x, y);
        long now = SystemClock.uptimeMillis();
        Long expiry = lastAccessBumped.get(key);
        // Example: a tile read at uptime 1,000,000 ms stores 1,600,000. Reads before that uptime
        // skip the UPDATE, and the first read at or after it queues a new one.
        if (expiry != null && now < expiry) return; // recently bumped — skip DB write
        // When the memo reaches 8192 entries it is emptied wholesale rather than trimmed. This
        // only causes extra UPDATEs afterwards, never wrong data.
        if (lastAccessBumped.size() >= TILE_MEMO_MAX) lastAccessBumped.clear();
        lastAccessBumped.put(key, now + LAST_ACCESS_THROTTLE_MS);
        // last_access stores wall-clock time, unlike the throttle, which uses uptime. Eviction
        // compares last_access values written by writeTile and by this bump on the same wall-clock
        // scale.
        final long wallTime = System.currentTimeMillis();
        evictExecutor.execute(() -> {
            try {
                // The update runs on the single eviction thread. It is therefore ordered after any
                // eviction or clear already queued for the layer, and updating a row that was
                // deleted meanwhile simply changes nothing.
                openOrCreate(layerName).execSQL(
                        "UPDATE tiles SET last_access=? WHERE zoom_level=? AND tile_column=? AND tile_row=?",
                        new Object[]{wallTime, z, x, tmsY});
            } catch (Exception e) {
                Log.w(TAG, "Failed to update last_access", e);
            }
        });
    }

    // ── In-process "no tile cached" memo ──────────────────────────────────────

    /** TTL for "this tile is not in the cache" entries before re-checking. */
    private static final long ABSENT_MEMO_TTL_MS = 60_000L;
    /** Hard cap on memo entries; on overflow the map is cleared. */
    private static final int  TILE_MEMO_MAX      = 8192;

    /**
     * Maps tile keys to the uptime until which the offline interceptor treats the tile as absent.
     * Entries are removed when a tile becomes source=1, and the whole map is cleared on area
     * toggles and layer deletion.
     */
    private final ConcurrentHashMap<String, Long> absentTileMemo = new ConcurrentHashMap<>();

    private static String tileKey(String layer, int z, int x, int y) {
        // Example: layer "hillshading", z=12, x=2200, y=1400 gives "hillshading/12/2200/1400".
        // writeTile and promoteOrGetCachedTile build the same XYZ key, so they can remove the
        // entry the interceptor stored.
        return layer + '/' + z + '/' + x + '/' + y;
    }

    private boolean isMemoizedAbsent(String layer, int z, int x, int y) {
        Long expiry = absentTileMemo.get(tileKey(layer, z, x, y));
        // An expired entry is reported as not absent but left in the map. It is overwritten on the
        // next miss or dropped by a clear.
        return expiry != null && SystemClock.uptimeMillis() < expiry;
    }

    private void memoizeAbsent(String layer, int z, int x, int y) {
        // Same overflow rule as lastAccessBumped: at 8192 entries the map is cleared before
        // inserting.
        if (absentTileMemo.size() >= TILE_MEMO_MAX) absentTileMemo.clear();
        absentTileMemo.put(tileKey(layer, z, x, y), SystemClock.uptimeMillis() + ABSENT_MEMO_TTL_MS);
    }

    // ── Offline-download blob lookup ──────────────────────────────────────────

    /**
     * Read a user-downloaded tile blob (source=1). Returns null if the tile
     * was not part of an explicit download — runtime auto-cache entries (source=0) are
     * deliberately ignored. This is the read path used by {@code createOfflineOnlyInterceptor}.
     */
    public byte[] readDownloadedTile(String layerName, int z, int x, int y) {
        // Disabled areas are checked before the database, so a downloaded tile inside a disabled
        // area reads as missing. The offline interceptor then memoizes it as absent.
        if (isTileInDisabledArea(layerName, z, x, y)) return null;
        try {
            SQLiteDatabase db = openOrCreate(layerName);
            int tmsY = toTmsY(y, z);
            // The extra source=1 condition makes an auto-cached tile at the same coordinates
            // invisible here, even though it sits in the same row slot.
            try (Cursor c = db.rawQuery(
                    "SELECT tile_data FROM tiles " +
                    "WHERE zoom_level=? AND tile_column=? AND tile_row=? AND source=1",
                    new String[]{String.valueOf(z), String.valueOf(x), String.valueOf(tmsY)})) {
                if (c.moveToFirst()) {
                    byte[] data = c.getBlob(0);
                    bumpLastAccessThrottled(layerName, z, x, y, tmsY);
                    return data;
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "readDownloadedTile failed for " + layerName + " z=" + z + " x=" + x + " y=" + y, e);
        }
        return null;
    }

    /**
     * Promote-or-get: if the tile exists as source=0, promote it to source=1 in place and
     * return its byte count. If it exists as source=1 already, just return its byte count.
     * If the tile is absent or its cached data is not a valid image, returns -1 so the
     * caller can fall through to network.
     */
    public int promoteOrGetCachedTile(String layerName, int z, int x, int y) {
        // Unlike the read methods, this does not consult disabled areas. A tile inside a disabled
        // area can still be promoted and counted.
        try {
            SQLiteDatabase db = openOrCreate(layerName);
            int tmsY = toTmsY(y, z);
            // LENGTH(tile_data) is computed by SQLite. The returned count is the stored blob size,
            // and the full blob is also fetched for the image-signature check.
            try (Cursor c = db.rawQuery(
                    "SELECT source, LENGTH(tile_data), tile_data FROM tiles " +
                    "WHERE zoom_level=? AND tile_column=? AND tile_row=?",
                    new String[]{String.valueOf(z), String.valueOf(x), String.valueOf(tmsY)})) {
                if (c.moveToFirst()) {
                    int  source   = c.getInt(0);
                    int  bytes    = c.getInt(1);
                    byte[] data   = c.getBlob(2);
                    // A blob that fails the signature check is removed whatever its source,
                    // including a downloaded one. Returning -1 makes the caller fetch the tile
                    // again.
                    if (!isValidImageData(data)) {
                        // Cached blob is not a valid image. Delete it and return -1 so the
                        // download re-fetches it.
                        db.execSQL("DELETE FROM tiles WHERE zoom_level=? AND tile_column=? AND tile_row=?",
                                new Object[]{z, x, tmsY});
                        Log.w(TAG, "Deleted invalid cached tile " + layerName
                                + " z=" + z + " x=" + x + " y=" + y + " (bad magic bytes)");
                        return -1;
                    }
                    // Promotion updates only the source flag, keeping tile_data and last_access.
                    // The tile then falls outside LRU eviction and becomes visible to
                    // readDownloadedTile.
                    if (source == 0) {
                        db.execSQL(
                                "UPDATE tiles SET source=1 " +
                                "WHERE zoom_level=? AND tile_column=? AND tile_row=?",
                                new Object[]{z, x, tmsY});
                        // The offline interceptor may have memoized this tile as absent within the
                        // last minute. Removing the key lets the next request look it up again.
                        absentTileMemo.remove(tileKey(layerName, z, x, y));
                    }
                    return bytes;
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "promoteOrGetCachedTile failed for " + layerName, e);
            // Failures and absence both return -1, so the caller cannot tell them apart and
            // refetches either way.
            return -1;
        }
        return -1;
    }

    /** Returns true if data starts with JPEG, PNG, RIFF or GIF magic bytes. */
    private static boolean isValidImageData(byte[] data) {
        // Fewer than 4 bytes is rejected before any index access, since the PNG, RIFF and GIF
        // checks read data[3].
        if (data == null || data.length < 4) return false;
        if ((data[0] & 0xFF) == 0xFF && (data[1] & 0xFF) == 0xD8 && (data[2] & 0xFF) == 0xFF)
            return true; // JPEG
        if ((data[0] & 0xFF) == 0x89 && data[1] == 0x50 && data[2] == 0x4E && data[3] == 0x47)
            return true; // PNG
        // RIFF (WebP container) and GIF magic bytes
        if (data[0] == 0x52 && data[1] == 0x49 && data[2] == 0x46 && data[3] == 0x46) return true; // RIFF
        if (data[0] == 0x47 && data[1] == 0x49 && data[2] == 0x46 && data[3] == 0x38) return true; // GIF8
        return false;
    }

    // ── Tile write ────────────────────────────────────────────────────────────

    /** Write a runtime/browse tile. Source is preserved if already downloaded. */
    public void writeTile(String layerName, int z, int x, int y, byte[] pngBytes) {
        // Equivalent to writeTile(..., false). An existing downloaded tile keeps source=1 through
        // the check in the full overload.
        writeTile(layerName, z, x, y, pngBytes, false);
    }

    /**
     * Write a tile, optionally marking it as part of an explicit download.
     * Downloaded tiles (fromDownload=true) are exempt from LRU eviction, which only removes
     * source=0 tiles.
     *
     * Uses TMS y (y flipped) when storing in MBTiles, as required by the MBTiles spec.
     */
    public void writeTile(String layerName, int z, int x, int y, byte[] pngBytes, boolean fromDownload) {
        try {
            // Every failure in this method, including the size check, is logged and swallowed. A
            // caller cannot tell that the tile was not stored.
            SQLiteDatabase db = openOrCreate(layerName);

            // TMS y-axis conversion for MBTiles spec compliance
            int tmsY = toTmsY(y, z);
            long now = System.currentTimeMillis();

            // INSERT OR REPLACE rewrites the whole row, so the source value must be chosen before
            // the insert. Without the lookup below, browsing over a downloaded tile would reset it
            // to 0 and expose it to eviction.
            int source = fromDownload ? 1 : 0;

            if (!fromDownload) {
                // Don't downgrade source of already-downloaded tiles
                try (Cursor exist = db.rawQuery(
                        "SELECT source FROM tiles WHERE zoom_level=? AND tile_column=? AND tile_row=?",
                        new String[]{String.valueOf(z), String.valueOf(x), String.valueOf(tmsY)})) {
                    if (exist.moveToFirst() && exist.getInt(0) == 1) {
                        source = 1;
                    }
                }
            }

            // pngBytes.length is read here only for downloads. A null array reaches the insert for
            // browse writes, where the NOT NULL constraint on tile_data makes it fail into the
            // catch.
            if (fromDownload) android.util.Log.d(TAG, "writeTile DOWNLOADED layer=" + layerName
                    + " z=" + z + " x=" + x + " y=" + y + " tmsY=" + tmsY + " bytes=" + pngBytes.length);
            // The replace also refreshes last_access to now, so rewriting an auto tile makes it
            // the newest for eviction.
            db.execSQL(
                    "INSERT OR REPLACE INTO tiles "
                    + "(zoom_level, tile_column, tile_row, tile_data, last_access, source) "
                    + "VALUES (?, ?, ?, ?, ?, ?)",
                    new Object[]{z, x, tmsY, pngBytes, now, source});

            // Invalidate any cached "absent" miss before triggering eviction
            if (source == 1) {
                // Only source=1 writes clear the memo, because the offline interceptor, the only
                // user of the memo, serves source=1 tiles alone.
                absentTileMemo.remove(tileKey(layerName, z, x, y));
            }

            // Post-write size check
            File f = new File(cacheDir, layerName + ".mbtiles");
            // The trigger uses the file length, including any WAL growth, not the summed blob
            // sizes that evictLru works with. evictLru's dedupe and cooldown keep a file that
            // stays over the cap from queueing work on every write.
            if (f.length() > MAX_CACHE_BYTES) {
                evictLru(layerName);
            }
        } catch (Exception e) {
            Log.w(TAG, "writeTile failed for " + layerName, e);
        }
    }

    /**
     * Flat LRU eviction of the least recently accessed tiles.
     *
     * Targets source=0 tiles only (downloaded tiles are never evicted).
     * Uses compileStatement so the DELETE SQL is parsed once and re-run per batch.
     *
     * Runs on the single-threaded evictExecutor so writeTile() never blocks on eviction.
     */
    private void evictLru(String layerName) {
        // dedupe: skip if already queued for this layer
        if (!evictionsPending.add(layerName)) return;
        // 60 s cooldown — avoid retriggering on every write while still over cap
        Long lastTry = lastEvictAttemptMs.get(layerName);
        long now = SystemClock.uptimeMillis();
        // Example: an attempt at uptime 100,000 ms blocks new attempts until 160,000 ms. The
        // pending flag is removed so the next write after the cooldown can queue again.
        if (lastTry != null && now - lastTry < EVICT_COOLDOWN_MS) {
            evictionsPending.remove(layerName);
            return;
        }
        // The attempt time is recorded when the task is queued, not when it finishes.
        lastEvictAttemptMs.put(layerName, now);
        evictExecutor.execute(() -> {
            try {
                SQLiteDatabase db = openOrCreate(layerName);
                // Counting starts from the summed tile_data lengths of all tiles, downloaded ones
                // included. The loop therefore compares total stored bytes, not the file size,
                // against the 900 MB target.
                long stored = sumTileBytes(db, null);
                long remaining = stored;
                android.database.sqlite.SQLiteStatement delStmt = null;
                try {
                    final String LRU_DELETE_SQL =
                            "DELETE FROM tiles WHERE rowid IN (" +
                            "  SELECT rowid FROM tiles WHERE source=0" +
                            " ORDER BY last_access ASC LIMIT " + LRU_BATCH + ")";
                    delStmt = db.compileStatement(LRU_DELETE_SQL);
                    int passes = 0;
                    // At most 20 passes of 500 tiles, so one run deletes up to 10,000 auto tiles.
                    // Example: 950 MB stored with ~100 KB tiles needs about 500 tiles, which is
                    // one pass.
                    while (remaining > LRU_TARGET_BYTES && passes < 20) {
                        // The size of the batch about to be deleted is measured with the same
                        // subquery as the DELETE, just before it. Both run on this thread, with no
                        // other executor task in between, so the subtraction below matches what
                        // was removed.
                        long beforeBatch = sumTileBytes(db, " WHERE rowid IN (" +
                                "  SELECT rowid FROM tiles WHERE source=0" +
                                " ORDER BY last_access ASC LIMIT " + LRU_BATCH + ")");
                        int deleted = delStmt.executeUpdateDelete();
                        // Zero deletions means no source=0 tiles remain. The loop stops even if
                        // downloaded tiles alone keep the total above the target.
                        if (deleted == 0) break;
                        // TRUNCATE so WAL doesn't grow unboundedly
                        try (Cursor cp = db.rawQuery("PRAGMA wal_checkpoint(TRUNCATE)", null)) {
                            if (cp != null) cp.moveToFirst();
                        }
                        // remaining is tracked by subtraction instead of re-summing the table
                        // after each pass.
                        remaining -= beforeBatch;
                        passes++;
                    }
                    android.util.Log.d(TAG, "LRU eviction for " + layerName +
                            ": " + passes + " passes, " + stored + " -> " + remaining + " stored bytes");
                } finally {
                    // The compiled statement is closed even when a pass throws. The outer catch
                    // then logs the failure, and the finally below still releases the layer's
                    // pending flag.
                    if (delStmt != null) delStmt.close();
                }
            } catch (Exception e) {
                android.util.Log.w(TAG, "LRU eviction failed for " + layerName, e);
            } finally {
                evictionsPending.remove(layerName);
            }
        });
    }

    private final java.util.Set<String> evictionsPending = java.util.concurrent.ConcurrentHashMap.newKeySet();
    private final java.util.concurrent.ConcurrentHashMap<String, Long> lastEvictAttemptMs = new java.util.concurrent.ConcurrentHashMap<>();
    private static final long EVICT_COOLDOWN_MS = 60_000L;

    // ── Cache size ────────────────────────────────────────────────────────────

    /** Return the on-disk size of the mbtiles file for a layer. */
    public long getCacheSizeBytes(String layerName) {
        // Reports only the main file length. The WAL file beside it is not included.
        File f = new File(cacheDir, layerName + ".mbtiles");
        return f.exists() ? f.length() : 0;
    }

    /** Total bytes of auto-cached tiles (exclude downloaded areas). */
    public long getAutoCacheSizeBytes(String layerName) {
        // The where clause is passed without a leading space; the SQL builder already ends its
        // text with a space before appending it.
        return sumTileBytes(layerName, "WHERE source=0");
    }

    /** Total auto-cache size across all *.mbtiles files in the cache dir. */
    public long getTotalAutoCacheSizeBytes() {
        // Listing the directory and opening each file runs on the calling thread, and may create
        // tables in files that were never opened before.
        File[] files = cacheDir.listFiles((dir, n) -> n.endsWith(".mbtiles"));
        if (files == null) return 0;
        long total = 0;
        for (File f : files) {
            // The layer name is the file name with the suffix removed, the reverse of the
            // "<layerName>.mbtiles" naming used when opening.
            total += getAutoCacheSizeBytes(f.getName().replace(".mbtiles", ""));
        }
        return total;
    }

    private long sumTileBytes(String layerName, String whereClause) {
        try {
            // Opening failures are logged and reported as 0 bytes, the same as an empty layer.
            return sumTileBytes(openOrCreate(layerName), whereClause);
        } catch (Exception e) {
            Log.w(TAG, "sumTileBytes failed for " + layerName, e);
            return 0;
        }
    }

    /**
     * COALESCE turns the NULL that SUM gives on zero rows into 0. The clause is appended as raw
     * SQL, so callers must pass fixed text including "WHERE", or null for all tiles.
     */
    private static long sumTileBytes(SQLiteDatabase db, String whereClause) {
        String sql = "SELECT COALESCE(SUM(LENGTH(tile_data)), 0) FROM tiles "
                + (whereClause == null ? "" : whereClause);
        try (Cursor c = db.rawQuery(sql, null)) {
            if (c.moveToFirst()) return c.getLong(0);
        } catch (Exception e) {
            Log.w(TAG, "sumTileBytes failed", e);
        }
        return 0;
    }

    // ── Clear cache ───────────────────────────────────────────────────────────

    /**
     * Delete auto-cached tiles for a layer. Downloaded areas are preserved.
     * Runs on the single-threaded evictExecutor so it never blocks the main thread.
     */
    public void clearAutoCache(String layerName) {
        // Queued on the eviction thread, so it runs after any eviction or access bump already
        // queued and returns before the delete happens.
        evictExecutor.execute(() -> {
            try {
                SQLiteDatabase db = openOrCreate(layerName);
                db.execSQL("DELETE FROM tiles WHERE source=0");
                try (Cursor cp = db.rawQuery("PRAGMA wal_checkpoint(TRUNCATE)", null)) {
                    if (cp != null) cp.moveToFirst();
                }
                Log.d(TAG, "Auto-cache cleared for " + layerName);
            } catch (Exception e) {
                Log.w(TAG, "clearAutoCache failed for " + layerName, e);
            }
        });
    }

    /**
     * One-time purge of auto-cached ESRI satellite tiles.
     * Stored under a metadata flag so it runs exactly once. Downloaded areas are preserved.
     */
    public void purgeStaleSatelliteAutoCacheOnce() {
        // Runs asynchronously. Tile writes issued before it finishes may still land and then be
        // purged if they are auto-cached.
        evictExecutor.execute(() -> {
            try {
                SQLiteDatabase db = openOrCreate(LAYER_ESRI_SATELLITE);
                try (Cursor c = db.rawQuery(
                        "SELECT value FROM metadata WHERE name='supersample_purge'", null)) {
                    // Returning inside the try-with-resources still closes the cursor. The flag is
                    // checked only by presence, so its stored value does not matter.
                    if (c.moveToFirst()) return; // already done
                }
                db.execSQL("DELETE FROM tiles WHERE source=0");
                // The flag is written after the delete. If the delete throws, no flag is stored
                // and the purge runs again on a later call.
                db.execSQL("INSERT OR REPLACE INTO metadata(name,value) VALUES('supersample_purge','1')");
                try (Cursor cp = db.rawQuery("PRAGMA wal_checkpoint(TRUNCATE)", null)) {
                    if (cp != null) cp.moveToFirst();
                }
                Log.i(TAG, "One-time satellite auto-cache purge done (supersampling update)");
            } catch (Exception e) {
                Log.w(TAG, "Satellite supersample purge failed", e);
            }
        });
    }

    public void clearAllAutoCache() {
        clearAllAutoCache(null);
    }

    /**
     * onDone is posted to the main looper after all files are processed, including when some
     * layers failed or no files exist.
     */
    public void clearAllAutoCache(Runnable onDone) {
        evictExecutor.execute(() -> {
            // Enumerate cache files inside the executor so disk I/O stays off the main thread.
            File[] files = cacheDir.listFiles((dir, n) -> n.endsWith(".mbtiles"));
            if (files != null) {
                for (File f : files) {
                    String layerName = f.getName().replace(".mbtiles", "");
                    try {
                        SQLiteDatabase db = openOrCreate(layerName);
                        db.execSQL("DELETE FROM tiles WHERE source=0");
                        try (Cursor cp = db.rawQuery("PRAGMA wal_checkpoint(TRUNCATE)", null)) {
                            if (cp != null) cp.moveToFirst();
                        }
                        Log.d(TAG, "Auto-cache cleared for " + layerName);
                    } catch (Exception e) {
                        Log.w(TAG, "clearAllAutoCache failed for " + layerName, e);
                    }
                }
            }
            if (onDone != null) new android.os.Handler(android.os.Looper.getMainLooper()).post(onDone);
        });
    }

    /** Total bytes on disk across all layer mbtiles files. */
    public long getTotalCacheSizeBytes() {
        // Counts only main database files, like getCacheSizeBytes, and runs on the calling thread.
        File[] files = cacheDir.listFiles((dir, name) -> name.endsWith(".mbtiles"));
        if (files == null) return 0;
        long total = 0;
        for (File f : files) total += f.length();
        return total;
    }

    /**
     * Delete the on-disk mbtiles cache file for a layer, including auto-cached tiles and
     * downloaded areas. Runs on the eviction executor thread to avoid disk I/O on the main thread.
     */
    public void deleteLayerCache(String layerName) {
        deleteLayerCache(layerName, null);
    }

    /** Deletion overload: completes and invokes {@code onDone} back on the main thread. */
    public void deleteLayerCache(String layerName, Runnable onDone) {
        // A null name returns immediately, and onDone is then never called.
        if (layerName == null) return;
        evictExecutor.execute(() -> {
            try {
                // Close the cached connection before deleting the file.
                synchronized (openDbs) {
                    // Removing the handle under the openDbs lock means a later openOrCreate builds
                    // a new handle on a new, empty file instead of reusing the closed one.
                    SQLiteDatabase db = openDbs.remove(layerName);
                    if (db != null && db.isOpen()) {
                        try { db.close(); } catch (Exception ignored) {}
                    }
                }
                File f = new File(cacheDir, layerName + ".mbtiles");
                // SQLiteDatabase.deleteDatabase also removes the journal, WAL and shared-memory
                // files beside the database.
                boolean removed = SQLiteDatabase.deleteDatabase(f);
                disabledAreasDirty = true;
                // Memos are reset because they may describe tiles from the deleted file. The whole
                // absent memo is cleared, not just this layer's keys.
                absentTileMemo.clear();
                // Eviction bookkeeping is reset so a recreated file is not blocked by the old
                // layer's cooldown.
                evictionsPending.remove(layerName);
                lastEvictAttemptMs.remove(layerName);
                Log.i(TAG, "Deleted cache file for " + layerName + " (removed=" + removed + ")");
            } catch (Exception e) {
                Log.w(TAG, "deleteLayerCache failed for " + layerName, e);
            }
            if (onDone != null) new android.os.Handler(android.os.Looper.getMainLooper()).post(onDone);
        });
    }

    /**
     * Delete auto-cached tiles and all saved offline-area metadata for a layer.
     * Downloaded tiles (source=1) also deleted.
     */
    public void clearLayerCache(String layerName) {
        // Unlike clearAutoCache, this removes downloaded tiles and every area row, leaving an
        // empty but still-open database.
        evictExecutor.execute(() -> {
            try {
                SQLiteDatabase db = openOrCreate(layerName);
                db.execSQL("DELETE FROM tiles");
                db.execSQL("DELETE FROM downloaded_areas");
                try (Cursor cp = db.rawQuery("PRAGMA wal_checkpoint(TRUNCATE)", null)) {
                    if (cp != null) cp.moveToFirst();
                }
                // Set after the deletes, so the next disabled-area check rebuilds its list from
                // the now empty table.
                disabledAreasDirty = true; // all areas removed — invalidate enabled/disabled cache
            } catch (Exception e) {
                Log.w(TAG, "clearLayerCache failed for " + layerName, e);
            }
        });
    }

    // ── Downloaded areas ──────────────────────────────────────────────────────

    public static class DownloadedTileArea {
        /**
         * Bounds are degrees of latitude and longitude, and the zoom range is inclusive.
         * deleteDownloadedAreaAndTiles and isTileInDisabledArea both convert them to tile ranges
         * the same way.
         */
        public final String areaId;
        public final String name;
        public final double minLat, maxLat, minLon, maxLon;
        public final int    zoomMin, zoomMax;
        public final int    tileCount;
        public final long   sizeBytes;
        public final long   downloadDate;
        /** True = area tiles are served from cache. False = area is hidden / disabled. */
        public final boolean enabled;

        /**
         * Immutable value object. Instances are built from caller data for saving or from database
         * rows when listing.
         */
        public DownloadedTileArea(String areaId, String name,
                                  double minLat, double maxLat, double minLon, double maxLon,
                                  int zoomMin, int zoomMax, int tileCount, long sizeBytes,
                                  long downloadDate, boolean enabled) {
            this.areaId       = areaId;
            this.name         = name;
            this.minLat       = minLat;
            this.maxLat       = maxLat;
            this.minLon       = minLon;
            this.maxLon       = maxLon;
            this.zoomMin      = zoomMin;
            this.zoomMax      = zoomMax;
            this.tileCount    = tileCount;
            this.sizeBytes    = sizeBytes;
            this.downloadDate = downloadDate;
            this.enabled      = enabled;
        }

        // Convenience constructor — defaults enabled=true
        public DownloadedTileArea(String areaId, String name,
                                  double minLat, double maxLat, double minLon, double maxLon,
                                  int zoomMin, int zoomMax, int tileCount, long sizeBytes,
                                  long downloadDate) {
            // Used for new downloads. saveDownloadedArea stores enabled=1 no matter which
            // constructor built the object.
            this(areaId, name, minLat, maxLat, minLon, maxLon,
                 zoomMin, zoomMax, tileCount, sizeBytes, downloadDate, true);
        }
    }

    /** Persist metadata for a completed download. */
    public void saveDownloadedArea(String layerName, DownloadedTileArea area) {
        try {
            SQLiteDatabase db = openOrCreate(layerName);
            // INSERT OR REPLACE keyed by area_id overwrites an existing area with the same id,
            // resetting it to enabled. The enabled column is the literal 1, not area.enabled.
            db.execSQL(
                    "INSERT OR REPLACE INTO downloaded_areas "
                    + "(area_id, name, min_lat, max_lat, min_lon, max_lon, "
                    + " zoom_min, zoom_max, tile_count, size_bytes, download_date, enabled) "
                    + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 1)",
                    new Object[]{
                            area.areaId, area.name,
                            area.minLat, area.maxLat, area.minLon, area.maxLon,
                            area.zoomMin, area.zoomMax,
                            area.tileCount, area.sizeBytes, area.downloadDate
                    });
        } catch (Exception e) {
            Log.w(TAG, "saveDownloadedArea failed for " + layerName, e);
        }
    }

    /** List all downloaded areas for a layer. */
    public List<DownloadedTileArea> getDownloadedAreas(String layerName) {
        // Returns an empty list both when the layer has no areas and when the query fails.
        List<DownloadedTileArea> result = new ArrayList<>();
        try {
            SQLiteDatabase db = openOrCreate(layerName);
            // Newest download first. COALESCE treats a NULL enabled as enabled, matching the
            // column default.
            try (Cursor c = db.rawQuery(
                    "SELECT area_id, name, min_lat, max_lat, min_lon, max_lon, "
                    + "zoom_min, zoom_max, tile_count, size_bytes, download_date, "
                    + "COALESCE(enabled, 1) "
                    + "FROM downloaded_areas ORDER BY download_date DESC", null)) {
                while (c.moveToNext()) {
                    result.add(new DownloadedTileArea(
                            c.getString(0), c.getString(1),
                            c.getDouble(2), c.getDouble(3),
                            c.getDouble(4), c.getDouble(5),
                            c.getInt(6), c.getInt(7),
                            c.getInt(8), c.getLong(9),
                            c.getLong(10), c.getInt(11) == 1));
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "getDownloadedAreas failed for " + layerName, e);
        }
        return result;
    }

    /** Return downloaded areas for every layer that has at least one area: layerName → areas. */
    public Map<String, List<DownloadedTileArea>> getAllDownloadedAreas() {
        // Keeps the directory listing order, and layers without areas are left out. Each file
        // listed is opened, on the calling thread.
        Map<String, List<DownloadedTileArea>> result = new LinkedHashMap<>();
        File[] files = cacheDir.listFiles((dir, n) -> n.endsWith(".mbtiles"));
        if (files == null) return result;
        for (File f : files) {
            String layerName = f.getName().replace(".mbtiles", "");
            List<DownloadedTileArea> areas = getDownloadedAreas(layerName);
            if (!areas.isEmpty()) result.put(layerName, areas);
        }
        return result;
    }

    /**
     * Remove a downloaded area record from the metadata table only (tiles are kept).
     */
    public void deleteDownloadedArea(String layerName, String areaId) {
        // Removes only the metadata row. The layer's source=1 tiles remain and stay exempt from
        // eviction.
        try {
            SQLiteDatabase db = openOrCreate(layerName);
            db.execSQL("DELETE FROM downloaded_areas WHERE area_id=?", new Object[]{areaId});
            // The area may have been disabled. Marking the cache dirty makes its tiles readable
            // again on the next check.
            disabledAreasDirty = true;
        } catch (Exception e) {
            Log.w(TAG, "deleteDownloadedArea failed for " + layerName, e);
        }
    }

    /**
     * Remove a downloaded area and its associated tiles from the cache.
     * Cleanup and WAL checkpoint run on the evictExecutor thread so the main thread never blocks.
     */
    public void deleteDownloadedAreaAndTiles(String layerName, String areaId) {
        deleteDownloadedAreaAndTiles(layerName, areaId, null);
    }

    /** Deletion overload: completes and invokes {@code onDone} back on the main thread. */
    public void deleteDownloadedAreaAndTiles(String layerName, String areaId, Runnable onDone) {
        evictExecutor.execute(() -> {
            try {
                SQLiteDatabase db = openOrCreate(layerName);

                // Fetch area bounds + zoom range before deleting the metadata row
                boolean found = false;
                // The bounds start at zero but are used only when found is true. For an unknown
                // area id no tiles are deleted, and only the no-op metadata delete runs.
                double areaMinLat = 0, areaMaxLat = 0, areaMinLon = 0, areaMaxLon = 0;
                int zoomMin = 0, zoomMax = 0;
                try (Cursor c = db.rawQuery(
                        "SELECT min_lat, max_lat, min_lon, max_lon, zoom_min, zoom_max "
                        + "FROM downloaded_areas WHERE area_id=?",
                        new String[]{areaId})) {
                    if (c.moveToFirst()) {
                        found = true;
                        areaMinLat = c.getDouble(0); areaMaxLat = c.getDouble(1);
                        areaMinLon = c.getDouble(2); areaMaxLon = c.getDouble(3);
                        zoomMin    = c.getInt(4);    zoomMax    = c.getInt(5);
                    }
                }

                // Delete tiles that fall within the area's bounding box and zoom range.
                // Tiles from other downloaded areas that overlap are also removed.
                if (found) {
                    // Example at z=1 for an area from lat 0 to 10 and lon 0 to 10: both longitudes
                    // give column 1. Lat 10 gives XYZ row 0 and lat 0 gives row 1. Flipped, these
                    // become TMS rows 1 and 0, so the DELETE covers columns 1–1 and rows 0–1.
                    for (int z = zoomMin; z <= zoomMax; z++) {
                        int xMin    = lonToTileX(areaMinLon, z);
                        int xMax    = lonToTileX(areaMaxLon, z);
                        // In XYZ space: north has higher latitude → lower y index,
                        // so yFromMaxLat (north) < yFromMinLat (south).
                        int yFromMaxLat = latToTileY(areaMaxLat, z);  // north boundary (smaller XYZ y)
                        int yFromMinLat = latToTileY(areaMinLat, z);  // south boundary (larger XYZ y)
                        // Convert to TMS y for SQLite: TMS y decreases northward, so the
                        // XYZ-north boundary (smaller XYZ y) becomes the larger TMS y.
                        int tileRowMin = toTmsY(yFromMinLat, z);  // smaller TMS = south
                        int tileRowMax = toTmsY(yFromMaxLat, z);  // larger TMS = north
                        // Only source=1 rows are deleted. Auto-cached tiles inside the box stay
                        // and remain subject to normal eviction.
                        db.execSQL(
                                "DELETE FROM tiles WHERE source=1 "
                                + "  AND zoom_level=? "
                                + "  AND tile_column BETWEEN ? AND ? "
                                + "  AND tile_row    BETWEEN ? AND ?",
                                new Object[]{z, xMin, xMax, tileRowMin, tileRowMax});
                    }
                }

                // The metadata row is deleted after the tiles, because its bounds are needed to
                // compute the tile ranges.
                db.execSQL("DELETE FROM downloaded_areas WHERE area_id=?", new Object[]{areaId});

                try (Cursor cp = db.rawQuery("PRAGMA wal_checkpoint(TRUNCATE)", null)) {
                    if (cp != null) cp.moveToFirst();
                }
                disabledAreasDirty = true;
            } catch (Exception e) {
                Log.w(TAG, "deleteDownloadedAreaAndTiles failed for " + layerName + " / " + areaId, e);
            }
            // Posted on the main looper whether the deletion succeeded or failed.
            if (onDone != null) new android.os.Handler(android.os.Looper.getMainLooper()).post(onDone);
        });
    }


    // ── Area enable / disable ─────────────────────────────────────────────────

    /**
     * Enable or disable an area's cached tiles. Flips the enabled flag in downloaded_areas
     * and clears the runtime absent-cache. Use setAreaEnabledAsync() to run it in the
     * background and get notified when done.
     */
    public void setAreaEnabled(String layerName, String areaId, boolean enabled) {
        // Runs on the calling thread. It does not use the executor, so it is not ordered with
        // queued deletions or clears.
        android.util.Log.i(TAG, "[OFFLINE] setAreaEnabled layer=" + layerName
            + " area=" + areaId + " enabled=" + enabled);
        try {
            SQLiteDatabase db = openOrCreate(layerName);
            // An unknown area id updates no rows. The caches below are invalidated either way.
            db.execSQL("UPDATE downloaded_areas SET enabled=? WHERE area_id=?",
                    new Object[]{enabled ? 1 : 0, areaId});
            disabledAreasDirty = true;
            // Enabling an area can make previously hidden tiles available, so every memoized miss
            // is discarded.
            absentTileMemo.clear();
        } catch (Exception e) {
            Log.w(TAG, "setAreaEnabled failed for " + layerName, e);
        }
    }

    /** Callback invoked on the main thread after a background setAreaEnabled completes. */
    public interface AreaToggleCallback {
        /**
         * anyRemaining refers only to areas of the toggled layer.
         */
        void onToggled(boolean anyRemaining);  // true = still at least one area enabled
    }

    /**
     * Enable/disable an area on the dedicated eviction executor (never blocks main thread).
     * After the DB write, checks on the same background thread whether any areas remain
     * enabled, then posts the result back to the main thread via {@code callback}.
     */
    public void setAreaEnabledAsync(String layerName, String areaId, boolean enabled,
                                    AreaToggleCallback callback) {
        // Queued on the executor, so the toggle runs after tasks submitted earlier, such as a
        // pending area deletion for the same layer.
        evictExecutor.execute(() -> {
            setAreaEnabled(layerName, areaId, enabled);
            // Check remaining enabled areas on this background thread
            boolean anyRemaining = false;
            // Reads the flag as written by the toggle on this same thread. A layer with no areas
            // yields false.
            for (DownloadedTileArea a : getDownloadedAreas(layerName)) {
                if (a.enabled) { anyRemaining = true; break; }
            }
            final boolean result = anyRemaining;
            if (callback != null) {
                new android.os.Handler(android.os.Looper.getMainLooper())
                        .post(() -> callback.onToggled(result));
            }
        });
    }

    // ── Disabled areas cache (for tile overlap checks on reads) ──

    /** layerName → list of DISABLED areas for that layer. Rebuilt when disabledAreasDirty is set. */
    private final Map<String, List<DownloadedTileArea>> disabledAreasCache = new HashMap<>();
    /**
     * Volatile because writers on the executor and the main thread set it, and readers test it
     * outside the lock.
     */
    private volatile boolean disabledAreasDirty = true;

    /** Returns true if the given tile is inside any disabled area for the layer. */
    private boolean isTileInDisabledArea(String layerName, int z, int x, int y) {
        // Fast path without the lock: while nothing is dirty and this layer has no disabled areas,
        // no lookup or bounds math is done.
        if (!disabledAreasDirty && !disabledAreasCache.containsKey(layerName)) return false;
        synchronized (disabledAreasCache) {
            if (disabledAreasDirty) {
                // The rebuild covers every layer file in the directory. It is followed by clearing
                // the flag inside the same lock, so concurrent readers wait for the fresh list.
                rebuildDisabledAreasCache();
                disabledAreasDirty = false;
            }
            List<DownloadedTileArea> areas = disabledAreasCache.get(layerName);
            if (areas == null || areas.isEmpty()) return false;
            for (DownloadedTileArea a : areas) {
                if (z < a.zoomMin || z > a.zoomMax) continue;
                int xMin = lonToTileX(a.minLon, z), xMax = lonToTileX(a.maxLon, z);
                // The north edge (maxLat) gives the smaller XYZ row. The check compares against
                // the caller's XYZ y directly, not the flipped row.
                int yMin = latToTileY(a.maxLat, z), yMax = latToTileY(a.minLat, z); // lat inverted
                // Bounds are inclusive on all sides, the same ranges that
                // deleteDownloadedAreaAndTiles removes.
                if (x >= xMin && x <= xMax && y >= yMin && y <= yMax) return true;
            }
        }
        return false;
    }

    /**
     * Runs only while holding the disabledAreasCache lock. It opens each listed layer's database,
     * creating tables if needed.
     */
    private void rebuildDisabledAreasCache() {
        disabledAreasCache.clear();
        File[] files = cacheDir.listFiles((dir, n) -> n.endsWith(".mbtiles"));
        if (files == null) return;
        for (File f : files) {
            String layerName = f.getName().replace(".mbtiles", "");
            try {
                SQLiteDatabase db = openOrCreate(layerName);
                try (Cursor c = db.rawQuery(
                        "SELECT area_id, name, min_lat, max_lat, min_lon, max_lon, "
                        + "zoom_min, zoom_max, tile_count, size_bytes, download_date "
                        + "FROM downloaded_areas WHERE COALESCE(enabled, 1) = 0", null)) {
                    List<DownloadedTileArea> list = new ArrayList<>();
                    while (c.moveToNext()) {
                        list.add(new DownloadedTileArea(
                                c.getString(0), c.getString(1),
                                c.getDouble(2), c.getDouble(3),
                                c.getDouble(4), c.getDouble(5),
                                c.getInt(6), c.getInt(7),
                                c.getInt(8), c.getLong(9),
                                c.getLong(10), false));
                    }
                    // Layers without disabled areas get no entry, which keeps the lock-free fast
                    // path above usable for them.
                    if (!list.isEmpty()) disabledAreasCache.put(layerName, list);
                }
            } catch (Exception ignored) {}
        }
    }

    // ── URL / format helpers ──────────────────────────────────────────────────

    /**
     * Build an OkHttp interceptor that serves cached tiles when available and writes new
     * tiles to the cache after each successful network response. Used for normal online
     * browsing (source=0, eviction-eligible).
     */
    public Interceptor createCachingInterceptor(String layerName, TilePathFormat pathFormat) {
        // A request whose coordinates cannot be parsed goes to the network and its response is
        // returned without caching.
        return chain -> {
            Request req = chain.request();
            okhttp3.HttpUrl url = req.url();
            String urlStr = url.toString();

            int[] zxy = extractZXY(urlStr, req, pathFormat);
            if (zxy != null) {
                // readTile returns null for tiles in disabled areas, so those are fetched from the
                // network and then written again as auto tiles.
                byte[] cached = readTile(layerName, zxy[0], zxy[1], zxy[2]);
                if (cached != null) {
                    Log.d(TAG, "Cache HIT  layer=" + layerName + " z=" + zxy[0] + " x=" + zxy[1] + " y=" + zxy[2] + " bytes=" + cached.length);
                    String contentType = guessContentType(urlStr);
                    // The synthetic response carries the request, protocol, code and body only.
                    // Its content type comes from the URL, not from what was stored.
                    return new Response.Builder()
                            .request(req)
                            .protocol(Protocol.HTTP_1_1)
                            .code(200)
                            .message("OK")
                            .body(ResponseBody.create(MediaType.parse(contentType), cached))
                            .build();
                } else {
                    Log.d(TAG, "Cache MISS layer=" + layerName + " z=" + zxy[0] + " x=" + zxy[1] + " y=" + zxy[2]);
                }
            } else {
                Log.w(TAG, "Cannot parse tile coords (" + pathFormat + ") from: " + urlStr);
            }

            // Only successful responses are cached. Errors pass through unchanged.
            Response resp = chain.proceed(req);
            if (zxy != null && resp.isSuccessful() && resp.body() != null) {
                try {
                    // Reading bytes() consumes the body, so the response must be rebuilt with a
                    // new body made from the same bytes before it is returned.
                    byte[] bytes = resp.body().bytes();
                    writeTile(layerName, zxy[0], zxy[1], zxy[2], bytes);
                    // The original content type is kept when the server sent one. Otherwise
                    // image/png is assumed.
                    String ct = resp.body().contentType() != null
                            ? resp.body().contentType().toString() : "image/png";
                    return resp.newBuilder()
                            .body(ResponseBody.create(MediaType.parse(ct), bytes))
                            .build();
                } catch (Exception e) {
                    Log.w(TAG, "Failed to cache tile", e);
                }
            }
            return resp;
        };
    }

    /**
     * Build an OkHttp interceptor that ONLY serves tiles from explicitly downloaded areas
     * (source=1). Everything else returns an empty 204 — no auto cache, no network.
     */
    public Interceptor createOfflineOnlyInterceptor(String layerName, TilePathFormat pathFormat) {
        // chain.proceed is never called, so this interceptor produces every response itself and no
        // request reaches the network.
        return chain -> {
            Request req = chain.request();
            String urlStr = req.url().toString();

            int[] zxy = extractZXY(urlStr, req, pathFormat);
            if (zxy == null) {
                android.util.Log.i(TAG, "[OFFLINE] coord-extract FAILED layer=" + layerName
                    + " fmt=" + pathFormat + " url=" + urlStr);
            } else {
                // Hot-path: if we already know this tile is absent, skip the DB lookup entirely.
                boolean skipDb = isMemoizedAbsent(layerName, zxy[0], zxy[1], zxy[2]);
                if (!skipDb) {
                    byte[] cached = readDownloadedTile(layerName, zxy[0], zxy[1], zxy[2]);
                    if (cached != null) {
                        android.util.Log.i(TAG, "[OFFLINE] HIT  layer=" + layerName
                            + " z=" + zxy[0] + " x=" + zxy[1] + " y=" + zxy[2] + " bytes=" + cached.length);
                        String contentType = guessContentType(urlStr);
                        return new Response.Builder()
                                .request(req)
                                .protocol(Protocol.HTTP_1_1)
                                .code(200)
                                .message("OK")
                                .body(ResponseBody.create(MediaType.parse(contentType), cached))
                                .build();
                    }
                    // Misses caused by a disabled area are memoized too. setAreaEnabled clears the
                    // memo so re-enabling takes effect at once.
                    memoizeAbsent(layerName, zxy[0], zxy[1], zxy[2]);
                    android.util.Log.i(TAG, "[OFFLINE] MISS layer=" + layerName
                        + " z=" + zxy[0] + " x=" + zxy[1] + " y=" + zxy[2]);
                }
                // memoized-absent fall-through: skipDb==true and the tile is absent, fall through to 204
            }
            // Empty 204 No Content
            return new Response.Builder()
                    .request(req)
                    .protocol(Protocol.HTTP_1_1)
                    .code(204)
                    .message("No Content")
                    .body(ResponseBody.create(MediaType.parse("image/png"), new byte[0]))
                    .build();
        };
    }

    /** Format of tile coordinates in the URL path. */
    public enum TilePathFormat {
        /** {z}/{x}/{y} */
        ZXY,
        /** {z}/{y}/{x} */
        ZYX,
        /** WMS &BBOX= parameter */
        WMS
    }

    /**
     * Tag type to attach WMS tile XYZ coordinates to OkHttp requests so the
     * interceptor can key cache entries by XYZ rather than raw BBOX.
     */
    public static class TileCoord {
        /**
         * XYZ coordinates with y counted from the north, the same convention the path formats use.
         */
        public final int z, x, y;
        public TileCoord(int z, int x, int y) { this.z=z; this.x=x; this.y=y; }
    }

    /**
     * Returns {z, x, y} in XYZ order for every format, or null. Any parse error, such as a
     * non-numeric segment, is swallowed and yields null.
     */
    private static int[] extractZXY(String urlStr, Request req, TilePathFormat fmt) {
        try {
            switch (fmt) {
                case ZXY: {
                    // Example: ".../tiles/5/17/11.png?key=a" loses the query and the ".png" and
                    // splits into segments ending "5", "17", "11", giving z=5, x=17, y=11.
                    if (urlStr.contains("?")) urlStr = urlStr.substring(0, urlStr.indexOf('?'));
                    // The extension is stripped only when the last dot comes after the last slash,
                    // so dots in the host name are left alone.
                    if (urlStr.lastIndexOf('.') > urlStr.lastIndexOf('/'))
                        urlStr = urlStr.substring(0, urlStr.lastIndexOf('.'));
                    String[] parts = urlStr.split("/");
                    if (parts.length >= 3) {
                        int y = Integer.parseInt(parts[parts.length - 1]);
                        int x = Integer.parseInt(parts[parts.length - 2]);
                        int z = Integer.parseInt(parts[parts.length - 3]);
                        return new int[]{z, x, y};
                    }
                    break;
                }
                case ZYX: {
                    if (urlStr.contains("?")) urlStr = urlStr.substring(0, urlStr.indexOf('?'));
                    if (urlStr.lastIndexOf('.') > urlStr.lastIndexOf('/'))
                        urlStr = urlStr.substring(0, urlStr.lastIndexOf('.'));
                    String[] parts = urlStr.split("/");
                    if (parts.length >= 3) {
                        // Same steps as ZXY, but the last segment is x and the one before it is y.
                        // Example: ".../5/11/17.jpg" gives z=5, x=17, y=11.
                        int x = Integer.parseInt(parts[parts.length - 1]);
                        int y = Integer.parseInt(parts[parts.length - 2]);
                        int z = Integer.parseInt(parts[parts.length - 3]);
                        return new int[]{z, x, y};
                    }
                    break;
                }
                case WMS: {
                    // Use the TileCoord tag if one was attached to the request
                    TileCoord tag = req.tag(TileCoord.class);
                    if (tag != null) return new int[]{tag.z, tag.x, tag.y};
                    // Fallback: derive from BBOX
                    int[] bbox = deriveZXYFromWmsBbox(urlStr);
                    if (bbox != null) return bbox;
                    break;
                }
            }
        } catch (Exception ignored) {}
        return null;
    }

    /**
     * Derives z/x/y from a WMS &BBOX= parameter.
     * Handles both EPSG:3857 and EPSG:4326 bbox ranges.
     */
    private static int[] deriveZXYFromWmsBbox(String urlStr) {
        try {
            // Case-insensitive param search (WMS requests may use lowercase "bbox=")
            int start = urlStr.toUpperCase(java.util.Locale.US).indexOf("BBOX=");
            if (start < 0) return null;
            start += 5;
            // With no following '&' the value runs to the end of the URL.
            int end = urlStr.indexOf('&', start);
            String[] parts = (end > 0 ? urlStr.substring(start, end) : urlStr.substring(start)).split(",");
            if (parts.length != 4) return null;
            double minX = Double.parseDouble(parts[0]);
            // parts[1] is minY (south) — only validated, not needed for the calculation
            Double.parseDouble(parts[1]);
            double maxX = Double.parseDouble(parts[2]);
            double maxY = Double.parseDouble(parts[3]); // north
            double spanX = maxX - minX;
            // A zero or negative width would make the logarithm meaningless, so it is rejected.
            if (spanX <= 0) return null;

            // Detect CRS from URL — check both raw and percent-encoded forms
            boolean is4326 = urlStr.contains("EPSG:4326") || urlStr.contains("EPSG%3A4326");
            // For EPSG:4326 the world is 360 degrees wide. Otherwise the Web Mercator x extent is
            // used, and the origin below is half of it.
            double worldSpan = is4326 ? 360.0 : 40075016.686;
            double originX = is4326 ? -180.0 : -20037508.343;
            double originY = is4326 ?   90.0 :  20037508.343;

            // Example for EPSG:4326 with bbox "-90,0,-45,45": width 45, 360/45 = 8 = 2^3, so z=3.
            // Rounding absorbs small floating-point drift in the bbox values.
            int z = (int) Math.round(Math.log(worldSpan / spanX) / Math.log(2));
            if (z < 0 || z > 24) return null;
            int numTiles = 1 << z;
            double tileSpan = worldSpan / numTiles;
            // Continuing the example: the tile span is 360/8 = 45, so x = (-90 + 180)/45 = 2. The
            // y uses the north edge: (90 - 45)/45 = 1. The result is {3, 2, 1}.
            int tileX = (int) Math.round((minX - originX) / tileSpan);
            int tileY = (int) Math.round((originY - maxY) / tileSpan);
            return new int[]{z, tileX, tileY};
        } catch (Exception e) {
            return null;
        }
    }

    private static String guessContentType(String urlStr) {
        // Matches anywhere in the URL, including the query. URLs without a recognised hint default
        // to image/png.
        String lower = urlStr.toLowerCase();
        if (lower.contains(".png") || lower.contains("format=image/png")) return "image/png";
        if (lower.contains(".jpg") || lower.contains(".jpeg") || lower.contains("format=image/jpeg")) return "image/jpeg";
        return "image/png";
    }

    // ── Coordinate helpers ────────────────────────────────────────────────────

    private static int lonToTileX(double lon, int z) {
        // Example: lon 0 at z=1 gives (180/360)*2 = 1, the eastern column. Columns grow eastward
        // from 0 at -180 degrees.
        return (int) Math.floor((lon + 180.0) / 360.0 * (1 << z));
    }

    private static int latToTileY(double lat, int z) {
        double latRad = Math.toRadians(lat);
        // Web Mercator row with 0 at the north edge. Example: lat 0 at z=1 gives (1 - 0)/2*2 = 1,
        // and lat 10 gives about 0.94, floored to 0.
        return (int) Math.floor((1.0 - Math.log(Math.tan(latRad) + 1.0 / Math.cos(latRad)) / Math.PI) / 2.0 * (1 << z));
    }

    /**
     * Single-thread executor for background eviction, cache clearing and LRU touch.
     */
    private final ExecutorService evictExecutor = Executors.newSingleThreadExecutor();

    /** TMS y-axis flip: tile_row = (1 << zoom) - 1 - y. Use for all SQLite reads/writes. */
    private static int toTmsY(int y, int z) { return (1 << z) - 1 - y; }

    /** Shut down the executor and close all cached SQLiteDatabase handles. */
    public void onDestroy() {
        // shutdown lets already queued tasks finish but rejects new ones. Later calls that queue
        // work would throw instead of running it.
        evictExecutor.shutdown();
        synchronized (openDbs) {
            // Handles are closed under the same lock openOrCreate uses. Any later call opens a
            // fresh handle, because closed handles are not reused.
            for (SQLiteDatabase db : openDbs.values()) {
                try { db.close(); } catch (Exception ignored) {}
            }
            openDbs.clear();
        }
    }
}
