/*
 * Keeps a local SQLite copy of hub locations in one table, keyed by the text server_id, which
 * holds either a server id or a generated "local:" id for records not yet uploaded. Locations
 * created in the app go through insertLocal, are listed by getPendingUploads, and are rekeyed by
 * upgradeLocalToServer once uploaded. Server data arrives through upsertFromServer, and
 * removeNotInServerIds then hard-deletes synced rows the server no longer returns. HubLocation
 * objects are converted to and from rows by toContentValues and fromCursor. Every public method
 * catches SQLiteException, passes it to handleDbError, and returns an empty, zero or null result
 * instead of throwing.
 */
package com.renvaren.dmdplayground.hub;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.renvaren.dmdplayground.utils.CrashReporter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * SQLite store for locations fetched from the hub.
 * server_id is "local:"+UUID for pending-upload records, the server's id for synced ones.
 */
public class HubLocationStore extends SQLiteOpenHelper {

    private static final String TAG = "HubLocationStore";
    private static final String DB_NAME    = "hub_locations.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on existing database files; a new
     * install only runs onCreate.
     */
    private static final int    DB_VERSION = 4;
    private static final String TABLE      = "locations";
    /**
     * Application context, used by handleDbError to find the database file path when it deletes a
     * corrupt store.
     */
    private final Context appContext;

    private static final String COL_LOCAL_ID    = "local_id";
    private static final String COL_SERVER_ID   = "server_id";   // UNIQUE
    private static final String COL_TITLE       = "title";
    private static final String COL_DESCRIPTION = "description";
    private static final String COL_WARNINGS    = "warnings";
    private static final String COL_LATITUDE    = "latitude";
    private static final String COL_LONGITUDE   = "longitude";

    private static final String COL_CATEGORY      = "category";
    private static final String COL_MAIN_CATEGORY = "main_category";
    private static final String COL_GROUND        = "ground";
    private static final String COL_VEHICLE       = "vehicle";
    private static final String COL_CROWDED       = "crowded";
    private static final String COL_BEST_TIME     = "best_time";

    private static final String COL_COUNTRY   = "country";
    private static final String COL_CONTINENT = "continent";
    private static final String COL_ADDRESS   = "address";
    private static final String COL_REGION    = "region";
    private static final String COL_THUMBNAIL = "thumbnail";
    private static final String COL_IMAGES    = "images";
    private static final String COL_TAGS      = "tags";
    private static final String COL_PHONE     = "phone";
    private static final String COL_WEBSITE   = "website";
    private static final String COL_YOUTUBE   = "youtube";
    private static final String COL_IS_PUBLIC = "is_public";

    private static final String COL_IS_VERIFIED  = "is_verified";
    private static final String COL_RATING       = "rating";
    private static final String COL_REVIEW_COUNT = "review_count";
    private static final String COL_CREATED_AT   = "created_at";
    private static final String COL_UPDATED_AT   = "updated_at";

    // Sync control columns
    private static final String COL_REMOTE_UPDATED_AT  = "remote_updated_at";  // server updated_at (millis)
    private static final String COL_LAST_SYNCED_AT     = "last_synced_at";     // system time of last sync (0 = never)
    private static final String COL_SHOW_ON_MAP        = "show_on_map";        // 0/1
    private static final String COL_IS_DELETED         = "is_deleted";         // soft-delete flag
    private static final String COL_IS_FAVORITE        = "is_favorite";        // 0/1
    private static final String COL_IS_OWNED           = "is_owned";           // 0/1
    private static final String COL_SYNCED_ACCOUNT_ID  = "synced_account_id";  // account id this location is linked to (null = no account)

    /**
     * A fresh install gets every column straight from this statement, and onUpgrade never runs for
     * it, so any new column must be added both here and as an ALTER step in onUpgrade. The UNIQUE
     * constraint on server_id lets each write method below treat the id as a key matching at most
     * one row.
     */
    private static final String CREATE_TABLE =
            "CREATE TABLE " + TABLE + " ("
            + COL_LOCAL_ID    + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + COL_SERVER_ID   + " TEXT UNIQUE, "
            + COL_TITLE       + " TEXT, "
            + COL_DESCRIPTION + " TEXT, "
            + COL_WARNINGS    + " TEXT, "
            + COL_LATITUDE    + " REAL DEFAULT 0, "
            + COL_LONGITUDE   + " REAL DEFAULT 0, "
            + COL_CATEGORY      + " TEXT, "
            + COL_MAIN_CATEGORY + " TEXT, "
            + COL_GROUND        + " TEXT, "
            + COL_VEHICLE       + " TEXT, "
            + COL_CROWDED       + " TEXT, "
            + COL_BEST_TIME     + " TEXT, "
            + COL_COUNTRY   + " TEXT, "
            + COL_CONTINENT + " TEXT, "
            + COL_ADDRESS   + " TEXT, "
            + COL_REGION    + " TEXT, "
            + COL_THUMBNAIL + " TEXT, "
            + COL_IMAGES    + " TEXT, "
            + COL_TAGS      + " TEXT, "
            + COL_PHONE     + " TEXT, "
            + COL_WEBSITE   + " TEXT, "
            + COL_YOUTUBE   + " TEXT, "
            + COL_IS_PUBLIC      + " INTEGER DEFAULT 0, "
            + COL_IS_VERIFIED    + " INTEGER DEFAULT 0, "
            + COL_RATING         + " REAL DEFAULT 0, "
            + COL_REVIEW_COUNT   + " INTEGER DEFAULT 0, "
            + COL_CREATED_AT     + " TEXT, "
            + COL_UPDATED_AT     + " TEXT, "
            + COL_REMOTE_UPDATED_AT + " INTEGER DEFAULT 0, "
            + COL_LAST_SYNCED_AT    + " INTEGER DEFAULT 0, "
            + COL_SHOW_ON_MAP       + " INTEGER DEFAULT 1, "
            + COL_IS_DELETED        + " INTEGER DEFAULT 0, "
            + COL_IS_FAVORITE       + " INTEGER DEFAULT 0, "
            + COL_IS_OWNED          + " INTEGER DEFAULT 1, "
            + COL_SYNCED_ACCOUNT_ID + " TEXT"
            + ")";

    public HubLocationStore(Context context) {
        // The application context is passed so the helper does not hold on to a shorter-lived
        // context such as an Activity.
        super(context.getApplicationContext(), DB_NAME, null, DB_VERSION);
        this.appContext = context.getApplicationContext();
    }

    @Override public void onCreate(SQLiteDatabase db) { db.execSQL(CREATE_TABLE); }

    /**
     * Each step checks oldVersion on its own, so upgrades chain. For example, a version 2 file
     * skips the first ALTER and runs the version 3 and version 4 steps in order. Rows that already
     * exist receive each new column's DEFAULT: not favorite, owned, and no account.
     */
    @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < 2) db.execSQL("ALTER TABLE " + TABLE + " ADD COLUMN " + COL_IS_FAVORITE + " INTEGER DEFAULT 0");
        if (oldVersion < 3) db.execSQL("ALTER TABLE " + TABLE + " ADD COLUMN " + COL_IS_OWNED    + " INTEGER DEFAULT 1");
        if (oldVersion < 4) db.execSQL("ALTER TABLE " + TABLE + " ADD COLUMN " + COL_SYNCED_ACCOUNT_ID + " TEXT");
    }

    /**
     * Handles a SQLiteException thrown by a failed read/write: breadcrumbs and logs it,
     * and — if the failure looks like on-disk corruption — deletes the database
     * file so the next getWritableDatabase() call recreates a clean store.
     */
    private void handleDbError(String operation, SQLiteException e) {
        // After a corrupt reset every row is gone, including pending "local:" records, and the
        // method that failed still returns its empty or default result.
        boolean corrupt = isCorruption(e);
        CrashReporter.breadcrumb("db", DB_NAME + " " + operation + " failed"
                + (corrupt ? " (corrupt, resetting)" : "") + ": " + e.getMessage());
        Log.w(TAG, DB_NAME + " " + operation + " failed"
                + (corrupt ? " — deleting and recreating store" : ""), e);
        if (corrupt) {
            // The helper's open connection is closed before the file is removed. The next
            // getReadableDatabase or getWritableDatabase then finds no file and runs onCreate.
            // Exceptions from both steps are swallowed so that error handling never throws into
            // the caller.
            try { close(); } catch (Exception ignored) { }
            try {
                SQLiteDatabase.deleteDatabase(appContext.getDatabasePath(DB_NAME));
            } catch (Exception ignored) { }
        }
    }

    /**
     * A failure counts as corruption if it is one of the two exception types, or if its message
     * contains "not a database" or "malformed". Any other SQLiteException, such as a constraint
     * failure, is only logged.
     */
    private static boolean isCorruption(SQLiteException e) {
        if (e instanceof SQLiteDatabaseCorruptException
                || e instanceof SQLiteCantOpenDatabaseException) return true;
        String msg = e.getMessage();
        return msg != null && (msg.contains("not a database") || msg.contains("malformed"));
    }

    // ─── Queries ─────────────────────────────────────────────────────────────

    /** All non-deleted records, newest updated_at first. */
    public List<HubLocation> getAllLocations() {
        List<HubLocation> result = new ArrayList<>();
        try {
            SQLiteDatabase db = getReadableDatabase();
            // updated_at is a TEXT column, so the DESC order compares strings, not time values.
            Cursor c = db.query(TABLE, null,
                    COL_IS_DELETED + " = 0",
                    null, null, null, COL_UPDATED_AT + " DESC");
            while (c.moveToNext()) result.add(fromCursor(c));
            c.close();
        } catch (SQLiteException e) {
            handleDbError("getAllLocations", e);
        }
        return result;
    }

    /**
     * Records that should appear as pins on the main map.
     * Excludes: deleted records, records with show_on_map = 0.
     */
    public List<HubLocation> getShowOnMapLocations() {
        List<HubLocation> result = new ArrayList<>();
        try {
            SQLiteDatabase db = getReadableDatabase();
            // No ORDER BY is given, so the order of the pins is whatever SQLite returns.
            Cursor c = db.query(TABLE, null,
                    COL_IS_DELETED    + " = 0 AND "
                    + COL_SHOW_ON_MAP + " = 1",
                    null, null, null, null);
            while (c.moveToNext()) result.add(fromCursor(c));
            c.close();
        } catch (SQLiteException e) {
            handleDbError("getShowOnMapLocations", e);
        }
        return result;
    }

    /** Finds a record by its server id, or null if not found. */
    public HubLocation getByServerId(String serverId) {
        HubLocation result = null;
        try {
            SQLiteDatabase db = getReadableDatabase();
            // This lookup does not filter on is_deleted, so a soft-deleted record is still
            // returned here, unlike in the list queries.
            Cursor c = db.query(TABLE, null, COL_SERVER_ID + " = ?",
                    new String[]{serverId}, null, null, null, "1");
            if (c.moveToFirst()) result = fromCursor(c);
            c.close();
        } catch (SQLiteException e) {
            handleDbError("getByServerId", e);
        }
        return result;
    }

    /**
     * All distinct tags across all non-deleted locations, sorted alphabetically.
     * Tags are stored as comma-separated strings in COL_TAGS.
     */
    public List<String> getAllTags() {
        // The set removes duplicates case-sensitively, so "Beach" and "beach" are both kept; the
        // sort after it then places them next to each other.
        Set<String> seen = new HashSet<>();
        try {
            SQLiteDatabase db = getReadableDatabase();
            Cursor c = db.query(TABLE, new String[]{COL_TAGS},
                    COL_IS_DELETED + " = 0 AND " + COL_TAGS + " IS NOT NULL AND " + COL_TAGS + " != ''",
                    null, null, null, null);
            while (c.moveToNext()) {
                String raw = c.getString(0);
                if (raw != null) {
                    // Example: the rows "beach, hills" and "hills,,lake" produce {beach, hills,
                    // lake}. Blank pieces from doubled commas are dropped after trimming.
                    for (String t : raw.split(",")) {
                        String trimmed = t.trim();
                        if (!trimmed.isEmpty()) seen.add(trimmed);
                    }
                }
            }
            c.close();
        } catch (SQLiteException e) {
            handleDbError("getAllTags", e);
        }
        List<String> result = new ArrayList<>(seen);
        Collections.sort(result, String.CASE_INSENSITIVE_ORDER);
        return result;
    }

    /** All non-deleted server IDs currently in the local store. */
    public Set<String> getAllServerIds() {
        Set<String> ids = new HashSet<>();
        try {
            SQLiteDatabase db = getReadableDatabase();
            // Only the null check is applied to server_id, so pending "local:" ids are included
            // alongside synced ones.
            Cursor c = db.query(TABLE, new String[]{COL_SERVER_ID},
                    COL_IS_DELETED + " = 0 AND " + COL_SERVER_ID + " IS NOT NULL",
                    null, null, null, null);
            while (c.moveToNext()) ids.add(c.getString(0));
            c.close();
        } catch (SQLiteException e) {
            handleDbError("getAllServerIds", e);
        }
        return ids;
    }

    /** Stored server updated_at (millis) for delta-check. Returns 0 if not found. */
    public long getRemoteUpdatedAt(String serverId) {
        // The result is 0 in three cases: no row, a local record that has never been synced, or a
        // database error. Callers cannot tell these apart.
        long result = 0;
        try {
            SQLiteDatabase db = getReadableDatabase();
            Cursor c = db.query(TABLE, new String[]{COL_REMOTE_UPDATED_AT},
                    COL_SERVER_ID + " = ?", new String[]{serverId}, null, null, null, "1");
            // Like getByServerId, this query does not filter on is_deleted.
            if (c.moveToFirst()) result = c.getLong(0);
            c.close();
        } catch (SQLiteException e) {
            handleDbError("getRemoteUpdatedAt", e);
        }
        return result;
    }

    // ─── Writes ──────────────────────────────────────────────────────────────

    /**
     * Upsert a server record keyed by location.getId().
     * Always resets is_deleted=0 and sets last_synced_at to now.
     */
    public void upsertFromServer(HubLocation location) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            // toContentValues also writes server_id, to the same getId() value that is used as the
            // key. Because it writes synced_account_id as NULL when the object has none, a server
            // copy without an account id clears any stored link.
            ContentValues cv = toContentValues(location);
            cv.put(COL_REMOTE_UPDATED_AT, location.getUpdatedAtMillis());
            cv.put(COL_LAST_SYNCED_AT,    System.currentTimeMillis());
            cv.put(COL_IS_DELETED, 0);
            // The row is updated first and inserted only if no row matched. The UNIQUE server_id
            // keeps one row per id, and a soft-deleted row matched here comes back into the lists.
            int rows = db.update(TABLE, cv, COL_SERVER_ID + " = ?",
                    new String[]{location.getId()});
            if (rows == 0) db.insert(TABLE, null, cv);
        } catch (SQLiteException e) {
            handleDbError("upsertFromServer", e);
        }
    }

    /**
     * Inserts a new location created locally with local: prefix.
     * Used for pending_uploads records (remote_updated_at=0 means not yet on server).
     */
    public String insertLocal(HubLocation location) {
        if (location == null) return null;
        // The passed object is changed to carry the new id. The id is returned even if the insert
        // below fails, in which case no row exists for it.
        String localId = "local:" + UUID.randomUUID();
        location.setId(localId);
        try {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues cv = toContentValues(location);
            cv.put(COL_LAST_SYNCED_AT,    0L);
            // A remote_updated_at of 0 keeps this row out of removeNotInServerIds. Its "local:"
            // prefix is what makes getPendingUploads find it.
            cv.put(COL_REMOTE_UPDATED_AT, 0L);
            cv.put(COL_IS_DELETED,        0);
            db.insert(TABLE, null, cv);
        } catch (SQLiteException e) {
            handleDbError("insertLocal", e);
        }
        return localId;
    }

    /**
     * Converts a local pending upload to a synced record after the upload API returns the server id.
     */
    public void upgradeLocalToServer(String localId, String serverId, String accountId) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues cv = new ContentValues();
            // Only the key, the sync time and, optionally, the account change here.
            // remote_updated_at stays 0, so removeNotInServerIds skips the row until an
            // upsertFromServer writes the server's time.
            cv.put(COL_SERVER_ID,      serverId);
            cv.put(COL_LAST_SYNCED_AT, System.currentTimeMillis());
            // A null accountId leaves any stored account link as it is. setSyncedAccountId is the
            // method that clears it.
            if (accountId != null) cv.put(COL_SYNCED_ACCOUNT_ID, accountId);
            // If another row already holds serverId, the UNIQUE constraint makes this update
            // throw. handleDbError logs that failure but does not treat it as corruption. If no
            // row has localId, nothing changes.
            db.update(TABLE, cv, COL_SERVER_ID + " = ?", new String[]{localId});
        } catch (SQLiteException e) {
            handleDbError("upgradeLocalToServer", e);
        }
    }

    /**
     * Updates a stored record by its id and clears its deleted flag.
     * Does not change remote_updated_at or last_synced_at.
     */
    public void updateLocal(HubLocation location) {
        if (location == null || location.getId() == null) return;
        try {
            SQLiteDatabase db = getWritableDatabase();
            // Every mapped column is overwritten from the object, including favorite, owned,
            // show_on_map and the account link. The object must therefore carry the current values
            // of those flags. A missing id matches no rows and writes nothing.
            ContentValues cv = toContentValues(location);
            cv.put(COL_IS_DELETED, 0);
            db.update(TABLE, cv, COL_SERVER_ID + " = ?", new String[]{location.getId()});
        } catch (SQLiteException e) {
            handleDbError("updateLocal", e);
        }
    }

    /**
     * All non-deleted pending_uploads records (server_id starts with "local:"), oldest first.
     */
    public List<HubLocation> getPendingUploads() {
        List<HubLocation> result = new ArrayList<>();
        try {
            SQLiteDatabase db = getReadableDatabase();
            // SQLite's LIKE ignores ASCII case by default, so ids starting with any casing of
            // "local:" match.
            Cursor c = db.query(TABLE, null,
                    COL_IS_DELETED + " = 0 AND " + COL_SERVER_ID + " LIKE ?",
                    new String[]{"local:%"}, null, null, COL_LOCAL_ID + " ASC");
            while (c.moveToNext()) result.add(fromCursor(c));
            c.close();
        } catch (SQLiteException e) {
            handleDbError("getPendingUploads", e);
        }
        return result;
    }

    /** Marks a record as deleted (is_deleted=1). Record stays but is hidden from queries. */
    public void markDeleted(String serverId) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put(COL_IS_DELETED, 1);
            db.update(TABLE, cv, COL_SERVER_ID + " = ?", new String[]{serverId});
        } catch (SQLiteException e) {
            handleDbError("markDeleted", e);
        }
    }

    /**
     * Sync-removal: deletes records that are no longer in the server response.
     * Only affects records whose server id does not start with "local:" and that have been
     * previously synced (remote_updated_at > 0).
     * Returns the list of removed server ids.
     */
    public List<String> removeNotInServerIds(Set<String> serverIds) {
        List<String> removed = new ArrayList<>();
        try {
            // Example: stored synced ids {A, B} plus local:x, with serverIds {A}. local:x is
            // excluded by NOT LIKE, B is removed and A is kept. An empty set removes every synced
            // row, while soft-deleted rows and never-synced rows are never touched.
            Cursor allLocal = getReadableDatabase().query(TABLE, new String[]{COL_SERVER_ID},
                    COL_IS_DELETED + " = 0 AND "
                    + COL_SERVER_ID + " NOT LIKE ? AND "
                    + COL_REMOTE_UPDATED_AT + " > 0",
                    new String[]{"local:%"}, null, null, null);
            List<String> storedIds = new ArrayList<>();
            while (allLocal.moveToNext()) storedIds.add(allLocal.getString(0));
            // All ids are collected and the cursor is closed before any delete runs, so rows are
            // not removed from the table while it is still being read.
            allLocal.close();

            for (String id : storedIds) {
                if (!serverIds.contains(id)) {
                    removed.add(id);
                    // Each delete goes through deleteByServerId, which catches its own errors. An
                    // id is still added to the returned list even if its delete fails.
                    deleteByServerId(id);
                }
            }
        } catch (SQLiteException e) {
            handleDbError("removeNotInServerIds", e);
        }
        return removed;
    }

    /** Hard-deletes a record. */
    public void deleteByServerId(String serverId) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            // This removes the row completely, unlike markDeleted. An id with no matching row
            // deletes nothing.
            db.delete(TABLE, COL_SERVER_ID + " = ?", new String[]{serverId});
        } catch (SQLiteException e) {
            handleDbError("deleteByServerId", e);
        }
    }

    /** Deletes every record in the store. */
    public void deleteAll() {
        try {
            // Passing a null where clause deletes every row, including pending "local:" records
            // and soft-deleted ones. The table and its AUTOINCREMENT counter remain.
            getWritableDatabase().delete(TABLE, null, null);
        } catch (SQLiteException e) {
            handleDbError("deleteAll", e);
        }
    }

    /**
     * Marks a synced location as linked (or unlinked) to an account.
     * Pass null to clear (= no account).
     */
    public void setSyncedAccountId(String serverId, String accountId) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues cv = new ContentValues();
            // putNull writes SQL NULL on purpose, so passing null clears the link instead of
            // leaving the old value in place.
            if (accountId != null) cv.put(COL_SYNCED_ACCOUNT_ID, accountId);
            else                   cv.putNull(COL_SYNCED_ACCOUNT_ID);
            db.update(TABLE, cv, COL_SERVER_ID + " = ?", new String[]{serverId});
        } catch (SQLiteException e) {
            handleDbError("setSyncedAccountId", e);
        }
    }

    /** Updates the show_on_map flag for a single record. */
    public void setShowOnMap(String serverId, boolean show) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues cv = new ContentValues();
            // A hidden row is removed only from getShowOnMapLocations; it still appears in
            // getAllLocations.
            cv.put(COL_SHOW_ON_MAP, show ? 1 : 0);
            db.update(TABLE, cv, COL_SERVER_ID + " = ?", new String[]{serverId});
        } catch (SQLiteException e) {
            handleDbError("setShowOnMap", e);
        }
    }

    // ─── Serialization ───────────────────────────────────────────────────────

    private HubLocation fromCursor(Cursor c) {
        HubLocation l = new HubLocation();
        l.setId(getString(c, COL_SERVER_ID));
        l.setTitle(getString(c, COL_TITLE));
        l.setDescription(getString(c, COL_DESCRIPTION));
        l.setWarnings(getString(c, COL_WARNINGS));
        l.setLatitude(c.getDouble(c.getColumnIndexOrThrow(COL_LATITUDE)));
        l.setLongitude(c.getDouble(c.getColumnIndexOrThrow(COL_LONGITUDE)));

        String catStr = getString(c, COL_CATEGORY);
        // An empty or NULL category column leaves the category list as HubLocation's default, not
        // an empty list. The same applies to best_time and images below.
        if (catStr != null && !catStr.isEmpty()) {
            List<String> catList = new ArrayList<>();
            for (String cat : catStr.split(",")) {
                String trimmed = cat.trim();
                if (!trimmed.isEmpty()) catList.add(trimmed);
            }
            l.setCategory(catList);
        }
        l.setMainCategory(getString(c, COL_MAIN_CATEGORY));
        l.setGround(getString(c, COL_GROUND));
        l.setVehicle(getString(c, COL_VEHICLE));
        l.setCrowded(getString(c, COL_CROWDED));

        String bestTimeStr = getString(c, COL_BEST_TIME);
        if (bestTimeStr != null && !bestTimeStr.isEmpty()) {
            List<String> bestTimeList = new ArrayList<>();
            for (String bt : bestTimeStr.split(",")) {
                String trimmed = bt.trim();
                if (!trimmed.isEmpty()) bestTimeList.add(trimmed);
            }
            l.setBestTime(bestTimeList);
        }

        l.setCountry(getString(c, COL_COUNTRY));
        l.setContinent(getString(c, COL_CONTINENT));
        l.setAddress(getString(c, COL_ADDRESS));
        l.setRegion(getString(c, COL_REGION));
        l.setThumbnail(getString(c, COL_THUMBNAIL));

        String imagesStr = getString(c, COL_IMAGES);
        if (imagesStr != null && !imagesStr.isEmpty()) {
            List<String> images = new ArrayList<>();
            for (String img : imagesStr.split(",")) {
                String trimmed = img.trim();
                if (!trimmed.isEmpty()) images.add(trimmed);
            }
            l.setImages(images);
        }

        // Tags are passed back as the raw comma-separated string. Only getAllTags splits them.
        l.setTags(getString(c, COL_TAGS));
        l.setPhone(getString(c, COL_PHONE));
        l.setWebsite(getString(c, COL_WEBSITE));
        l.setYoutube(getString(c, COL_YOUTUBE));
        // Boolean columns are stored as 0 or 1. Any value other than 1 reads as false.
        l.setPublic(c.getInt(c.getColumnIndexOrThrow(COL_IS_PUBLIC)) == 1);
        l.setVerified(c.getInt(c.getColumnIndexOrThrow(COL_IS_VERIFIED)) == 1);
        l.setRating(c.getDouble(c.getColumnIndexOrThrow(COL_RATING)));
        l.setReviewCount(c.getInt(c.getColumnIndexOrThrow(COL_REVIEW_COUNT)));
        l.setCreatedAt(getString(c, COL_CREATED_AT));
        l.setUpdatedAt(getString(c, COL_UPDATED_AT));

        // The later columns are looked up with getColumnIndex, which returns -1 instead of
        // throwing when a column is absent. In that case favorite and owned keep their defaults.
        int favoriteIdx = c.getColumnIndex(COL_IS_FAVORITE);
        if (favoriteIdx >= 0) l.setFavorite(c.getInt(favoriteIdx) == 1);

        int ownedIdx = c.getColumnIndex(COL_IS_OWNED);
        if (ownedIdx >= 0) l.setOwned(c.getInt(ownedIdx) == 1);

        int showMapIdx = c.getColumnIndex(COL_SHOW_ON_MAP);
        // A missing show_on_map column reads as true, which matches the column's DEFAULT of 1.
        l.setShowOnMap(showMapIdx < 0 || c.getInt(showMapIdx) == 1);

        int accountIdx = c.getColumnIndex(COL_SYNCED_ACCOUNT_ID);
        // The NULL check leaves the account id unset instead of storing a null string.
        if (accountIdx >= 0 && !c.isNull(accountIdx))
            l.setSyncedAccountId(c.getString(accountIdx));

        return l;
    }

    private ContentValues toContentValues(HubLocation l) {
        ContentValues cv = new ContentValues();
        cv.put(COL_SERVER_ID,   l.getId());
        cv.put(COL_TITLE,       l.getTitle());
        cv.put(COL_DESCRIPTION, l.getDescription());
        cv.put(COL_WARNINGS,    l.getWarnings());
        cv.put(COL_LATITUDE,    l.getLatitude());
        cv.put(COL_LONGITUDE,   l.getLongitude());

        // Categories are written by the model's own string form. fromCursor reads them back by
        // splitting on commas and trimming each piece.
        cv.put(COL_CATEGORY,      l.getCategoryString());
        cv.put(COL_MAIN_CATEGORY, l.getMainCategory());
        cv.put(COL_GROUND,        l.getGround());
        cv.put(COL_VEHICLE,       l.getVehicle());
        cv.put(COL_CROWDED,       l.getCrowded());

        if (l.getBestTime() != null && !l.getBestTime().isEmpty()) {
            StringBuilder bestTimeBuilder = new StringBuilder();
            for (int i = 0; i < l.getBestTime().size(); i++) {
                // Example: ["morning", "evening"] is stored as "morning, evening". fromCursor
                // splits on commas and trims, which returns the same two values.
                if (i > 0) bestTimeBuilder.append(", ");
                bestTimeBuilder.append(l.getBestTime().get(i));
            }
            cv.put(COL_BEST_TIME, bestTimeBuilder.toString());
        } else {
            // An empty or null list is stored as NULL rather than "", so fromCursor leaves the
            // field unset when it reads the row back.
            cv.putNull(COL_BEST_TIME);
        }

        cv.put(COL_COUNTRY,   l.getCountry());
        cv.put(COL_CONTINENT, l.getContinent());
        cv.put(COL_ADDRESS,   l.getAddress());

        cv.put(COL_REGION,    l.getRegion());
        cv.put(COL_THUMBNAIL, l.getThumbnail());

        if (l.getImages() != null && !l.getImages().isEmpty()) {
            StringBuilder imageBuilder = new StringBuilder();
            for (int i = 0; i < l.getImages().size(); i++) {
                // Images are joined without a space. Because fromCursor splits on commas, an image
                // string that itself contains a comma comes back as two entries.
                if (i > 0) imageBuilder.append(",");
                imageBuilder.append(l.getImages().get(i));
            }
            cv.put(COL_IMAGES, imageBuilder.toString());
        } else {
            cv.putNull(COL_IMAGES);
        }

        cv.put(COL_TAGS,      l.getTags());
        cv.put(COL_PHONE,     l.getPhone());
        cv.put(COL_WEBSITE,   l.getWebsite());
        cv.put(COL_YOUTUBE,   l.getYoutube());
        cv.put(COL_IS_PUBLIC, l.isPublic() ? 1 : 0);

        cv.put(COL_IS_VERIFIED,  l.isVerified() ? 1 : 0);
        cv.put(COL_RATING,       l.getRating());
        cv.put(COL_REVIEW_COUNT, l.getReviewCount());
        cv.put(COL_CREATED_AT,   l.getCreatedAt());
        cv.put(COL_UPDATED_AT,   l.getUpdatedAt());
        // The flags are always written from the object, so every update through this map replaces
        // the stored favorite, owned and show_on_map values.
        cv.put(COL_IS_FAVORITE,       l.isFavorite()  ? 1 : 0);
        cv.put(COL_IS_OWNED,          l.isOwned()      ? 1 : 0);
        cv.put(COL_SHOW_ON_MAP,       l.isShowOnMap()  ? 1 : 0);
        // An explicit NULL is written so that updates clear a stored account link when the object
        // has none.
        if (l.getSyncedAccountId() != null) cv.put(COL_SYNCED_ACCOUNT_ID, l.getSyncedAccountId());
        else cv.putNull(COL_SYNCED_ACCOUNT_ID);
        return cv;
    }

    // Reads a text column, treating SQL NULL and the literal "null" as null.
    private String getString(Cursor c, String col) {
        int idx = c.getColumnIndexOrThrow(col);
        if (c.isNull(idx)) return null;
        String result = c.getString(idx);
        // Example: a column holding the text "null" is returned as Java null, the same as an SQL
        // NULL.
        if (result != null && "null".equals(result)) return null;
        return result;
    }
}
