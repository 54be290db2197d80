/*
 * Keeps two SQLite tables of GPX file and folder records so they can be browsed offline, with rows
 * matched to server records by a text server_id rather than by the autoincrement local_id. Folders
 * created on the device get negative temporary ids from insertLocalFolder. Once the server assigns
 * a real id, upgradeLocalFolderToServer rewrites the folder row and remapFolderIdReferences
 * rewrites rows that point to it. Reads run on the caller's thread. Writes run either on the
 * caller's thread or on a shared single-thread executor, so queued async writes apply in
 * submission order. Every SQLiteException goes to handleDbError, which deletes the database file
 * when the error looks like corruption, so the next open recreates empty tables.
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
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.renvaren.dmdplayground.utils.CrashReporter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * SQLite store for GPX files and folders from the server, used for offline browsing.
 */
public class HubGpxFileStore extends SQLiteOpenHelper {

    private static final String DB_NAME = "hub_gpx_files.db";
    /**
     * Raising this value makes onUpgrade drop both tables and recreate them empty, so every stored
     * row is lost on a version bump.
     */
    private static final int DB_VERSION = 3;
    private static final String TAG = "HubGpxFileStore";

    /**
     * Folder ids are stored as text in both tables (files.folder_id, folders.server_id,
     * folders.parent_id), so every lookup between them compares decimal strings: "7" matches "7"
     * but not "07".
     */
    private static final String TABLE_FILES = "gpx_files";
    private static final String TABLE_FOLDERS = "gpx_folders";

    // Common columns
    private static final String COL_LOCAL_ID = "local_id";
    /**
     * Holds the server's identifier as text. It is the key every upsert, delete and lookup matches
     * on, not local_id.
     */
    private static final String COL_SERVER_ID = "server_id";

    // Folder-specific
    private static final String COL_FOLDER_LOCAL_ID = "local_id";
    /**
     * These folder column names repeat the same strings as the common columns, so both tables use
     * the names local_id and server_id.
     */
    private static final String COL_FOLDER_SERVER_ID = "server_id";
    private static final String COL_FOLDER_PARENT_ID = "parent_id";
    private static final String COL_FOLDER_NAME = "name";
    private static final String COL_FOLDER_FOLDER_COUNT = "folder_count";
    private static final String COL_FOLDER_FILE_COUNT = "file_count";
    private static final String COL_FOLDER_ICON = "icon";

    // File-specific columns
    private static final String COL_FOLDER_ID = "folder_id";
    private static final String COL_TITLE = "title";
    private static final String COL_DESCRIPTION = "description";
    private static final String COL_WARNINGS = "warnings";
    private static final String COL_DISTANCE_KM = "distance_km";
    private static final String COL_TRACKS_COUNT = "tracks_count";
    private static final String COL_ROUTES_COUNT = "routes_count";
    private static final String COL_WAYPOINTS_COUNT = "waypoints_count";
    private static final String COL_COLOR = "color";
    private static final String COL_DIFFICULTY = "difficulty";
    private static final String COL_THUMBNAIL = "thumbnail";
    private static final String COL_IMAGE1_URL = "image1_url";
    private static final String COL_IMAGE2_URL = "image2_url";
    private static final String COL_TAGS = "tags";
    private static final String COL_CONTINENT = "continent";
    private static final String COL_COUNTRY = "country";
    private static final String COL_VEHICLES = "vehicles";
    private static final String COL_BEST_TIME = "best_time";
    private static final String COL_IS_PUBLIC = "is_public";
    private static final String COL_IS_COMMUNITY = "is_community";
    private static final String COL_ALLOW_DOWNLOAD = "allow_download";
    private static final String COL_ALLOW_INDEX = "allow_index";
    private static final String COL_SHOW_ON_MAP = "show_on_map";
    private static final String COL_FIRST_POINT_LAT = "first_point_lat";
    private static final String COL_FIRST_POINT_LON = "first_point_lon";
    private static final String COL_OWNER_ID = "owner_id";
    private static final String COL_YOUTUBE = "youtube";
    private static final String COL_OFF_ROAD_PERCENTAGE = "off_road_percentage";
    private static final String COL_CREATED_AT = "created_at";
    private static final String COL_UPDATED_AT = "updated_at";
    /**
     * Set only by upsertFileFromServerInto from the file's getUpdatedAtMillis. fileFromCursor
     * never reads it back; getRemoteUpdatedAt is the only reader.
     */
    private static final String COL_REMOTE_UPDATED_AT = "remote_updated_at";
    private static final String COL_LAST_SYNCED_AT = "last_synced_at";
    private static final String COL_SIGNATURE_TRACK_ID = "signature_track_id";

    /**
     * The UNIQUE constraint on server_id means an insert with an existing id fails instead of
     * creating a duplicate. SQLite still allows several rows whose server_id is NULL. Numeric
     * columns default to 0, so a missing value reads back as 0 or false, not null.
     */
    private static final String CREATE_TABLE_FILES =
            "CREATE TABLE " + TABLE_FILES + " (" +
            COL_LOCAL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            COL_SERVER_ID + " TEXT UNIQUE, " +
            COL_FOLDER_ID + " TEXT, " +
            COL_TITLE + " TEXT, " +
            COL_DESCRIPTION + " TEXT, " +
            COL_WARNINGS + " TEXT, " +
            COL_DISTANCE_KM + " REAL DEFAULT 0, " +
            COL_TRACKS_COUNT + " INTEGER DEFAULT 0, " +
            COL_ROUTES_COUNT + " INTEGER DEFAULT 0, " +
            COL_WAYPOINTS_COUNT + " INTEGER DEFAULT 0, " +
            COL_COLOR + " TEXT, " +
            COL_DIFFICULTY + " TEXT, " +
            COL_THUMBNAIL + " TEXT, " +
            COL_IMAGE1_URL + " TEXT, " +
            COL_IMAGE2_URL + " TEXT, " +
            COL_TAGS + " TEXT, " +
            COL_CONTINENT + " TEXT, " +
            COL_COUNTRY + " TEXT, " +
            COL_VEHICLES + " TEXT, " +     // comma-separated
            COL_BEST_TIME + " TEXT, " +    // comma-separated
            COL_IS_PUBLIC + " INTEGER DEFAULT 0, " +
            COL_IS_COMMUNITY + " INTEGER DEFAULT 0, " +
            COL_ALLOW_DOWNLOAD + " INTEGER DEFAULT 0, " +
            COL_ALLOW_INDEX + " INTEGER DEFAULT 0, " +
            COL_SHOW_ON_MAP + " INTEGER DEFAULT 0, " +
            COL_FIRST_POINT_LAT + " REAL DEFAULT 0, " +
            COL_FIRST_POINT_LON + " REAL DEFAULT 0, " +
            COL_OWNER_ID + " TEXT, " +
            COL_YOUTUBE + " TEXT, " +
            COL_OFF_ROAD_PERCENTAGE + " INTEGER DEFAULT 0, " +
            COL_CREATED_AT + " TEXT, " +
            COL_UPDATED_AT + " TEXT, " +
            COL_REMOTE_UPDATED_AT + " INTEGER DEFAULT 0, " +
            COL_LAST_SYNCED_AT + " INTEGER DEFAULT 0, " +
            COL_SIGNATURE_TRACK_ID + " TEXT)";

    /**
     * In this table server_id may hold a negative number for a folder that exists only on the
     * device. parent_id NULL marks a root folder.
     */
    private static final String CREATE_TABLE_FOLDERS =
            "CREATE TABLE " + TABLE_FOLDERS + " (" +
            COL_FOLDER_LOCAL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            COL_FOLDER_SERVER_ID + " TEXT UNIQUE, " +
            COL_FOLDER_PARENT_ID + " TEXT, " +
            COL_FOLDER_NAME + " TEXT, " +
            COL_FOLDER_FOLDER_COUNT + " INTEGER DEFAULT 0, " +
            COL_FOLDER_FILE_COUNT + " INTEGER DEFAULT 0, " +
            COL_FOLDER_ICON + " TEXT)";

    /**
     * Used by handleDbError to find the database file path when it has to be deleted.
     */
    private final Context appContext;

    /** Single-thread executor for async write operations. */
    private final ExecutorService writeExecutor = Executors.newSingleThreadExecutor(r -> {
        // The executor owns a single daemon thread, so async writes never overlap each other, and
        // a pending write does not keep the JVM alive.
        Thread t = new Thread(r, "HubGpxStoreWrite");
        t.setDaemon(true);
        return t;
    });

    /**
     * Both the helper and the stored field use the application context, so the store never holds
     * on to an Activity or other short-lived context passed in.
     */
    public HubGpxFileStore(Context context) {
        super(context.getApplicationContext(), DB_NAME, null, DB_VERSION);
        this.appContext = context.getApplicationContext();
    }

    // ── DB error handling / recovery ──────────────────────────────────────

    private void handleDbError(String operation, SQLiteException e) {
        // Every failure is logged and sent to CrashReporter as a breadcrumb. Only corruption
        // triggers recovery: close() drops the helper's open connection, and the file is then
        // deleted. The next getReadableDatabase or getWritableDatabase call reopens the path and
        // runs onCreate on a fresh empty file. Both steps swallow their own exceptions, so
        // recovery itself never throws.
        boolean isCorrupt = isCorruption(e);
        CrashReporter.breadcrumb("db", DB_NAME + " " + operation + " failed" + (isCorrupt ? " (corrupt, resetting)" : "") + ": " + e.getMessage());
        Log.w(TAG, DB_NAME + " " + operation + " failed" + (isCorrupt ? " — deleting and recreating store" : ""), e);
        if (isCorrupt) {
            try { close(); } catch (Exception ignored) {}
            try { SQLiteDatabase.deleteDatabase(appContext.getDatabasePath(DB_NAME)); } catch (Exception ignored) {}
        }
    }

    /**
     * SQLite often reports a damaged file as a plain SQLiteException, so the message is also
     * checked for "not a database" or "malformed". A null message counts as no corruption.
     */
    private static boolean isCorruption(SQLiteException e) {
        if (e instanceof SQLiteDatabaseCorruptException
                || e instanceof SQLiteCantOpenDatabaseException) return true;
        String msg = e.getMessage();
        return msg != null && (msg.contains("not a database") || msg.contains("malformed"));
    }

    /**
     * Opens the database on a background thread so the first read doesn't have to.
     */
    public void warmUpAsync() {
        // Each call starts a new thread. Opening the database here runs onConfigure, onCreate or
        // onUpgrade ahead of time, and the helper keeps the opened connection for later readers.
        // Failures are only logged or passed to recovery, never rethrown.
        new Thread(() -> {
            try {
                getReadableDatabase();
            } catch (SQLiteException e) {
                handleDbError("warmUp", e);
            } catch (Exception e) {
                Log.w(TAG, "DB warm-up failed: " + e.getMessage());
            }
        }, "HubGpxStoreWarmUp").start();
    }

    /**
     * Write-ahead logging lets readers on other threads keep querying while the write executor or
     * another thread holds a write open. It must be enabled here, before the connection is used.
     */
    @Override
    public void onConfigure(SQLiteDatabase db) {
        super.onConfigure(db);
        db.enableWriteAheadLogging();
    }

    /**
     * Runs only when the database file does not exist yet, including after handleDbError has
     * deleted a corrupt one.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_FILES);
        db.execSQL(CREATE_TABLE_FOLDERS);
    }

    /**
     * Schema changes are not migrated. Any upgrade drops both tables and rebuilds them, so the
     * server must refill the data. A downgrade is not handled here.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < newVersion) {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_FILES);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_FOLDERS);
            onCreate(db);
        }
    }

    // ── File operations ─────────────────────────────────────────────────────

    public void upsertFileFromServer(HubGpxFile file) {
        // Runs on the caller's thread. A null file is ignored without touching the database.
        if (file == null) return;
        try {
            SQLiteDatabase db = getWritableDatabase();
            upsertFileFromServerInto(db, file);
        } catch (SQLiteException e) {
            handleDbError("upsertFileFromServer", e);
        }
    }

    /**
     * Non-blocking variant of {@link #upsertFileFromServer}. The write happens on
     * the store's single-thread executor; SQLite failures are logged and swallowed.
     *
     * @param onComplete optional callback executed on the main thread once the
     *                   attempt finishes (success or failure).
     */
    public void upsertFileFromServerAsync(HubGpxFile file, Runnable onComplete) {
        // A null file returns at once, and onComplete is then never posted.
        if (file == null) return;
        // Queued behind any earlier async writes, because the executor has one thread.
        writeExecutor.execute(() -> {
            try {
                SQLiteDatabase db = getWritableDatabase();
                upsertFileFromServerInto(db, file);
            } catch (SQLiteException e) {
                handleDbError("upsertFileFromServerAsync", e);
            }
            // onComplete is posted whether the write succeeded or failed. It is posted through a
            // fresh main-looper Handler, so it runs on the main thread after this task, never
            // inline.
            if (onComplete != null) {
                new Handler(Looper.getMainLooper()).post(onComplete);
            }
        });
    }

    /**
     * Upserts by server_id: an update first, then an insert only if no row matched. Example: a
     * file with id "abc" that is not stored yet gives 0 updated rows, so a new row is inserted
     * with a fresh local_id. A second call with "abc" updates that same row in place.
     * last_synced_at is always the device clock at write time, while remote_updated_at comes from
     * the file itself.
     */
    private void upsertFileFromServerInto(SQLiteDatabase db, HubGpxFile file) {
        ContentValues values = fileToContentValues(file);
        values.put(COL_REMOTE_UPDATED_AT, file.getUpdatedAtMillis());
        values.put(COL_LAST_SYNCED_AT, System.currentTimeMillis());

        int rows = db.update(TABLE_FILES, values, COL_SERVER_ID + " = ?", new String[]{file.getId()});
        if (rows == 0) {
            db.insert(TABLE_FILES, null, values);
        }
    }

    /**
     * Batch upsert files from server inside a single transaction on the write executor.
     *
     * @param files the files to upsert (copied for safety)
     */
    public void upsertFilesFromServerAsync(List<HubGpxFile> files) {
        // Null or empty input queues nothing.
        if (files == null || files.isEmpty()) return;
        // This shallow copy shields the queued task from later changes to the caller's list. The
        // HubGpxFile objects inside are still shared.
        final List<HubGpxFile> copy = new ArrayList<>(files);
        writeExecutor.execute(() -> {
            SQLiteDatabase db;
            try {
                db = getWritableDatabase();
            } catch (SQLiteException e) {
                handleDbError("batchUpsert:open", e);
                return;
            }
            try {
                // All upserts share one transaction, so the batch commits together or not at all.
                // It is also faster than one implicit transaction per row.
                db.beginTransaction();
                try {
                    for (HubGpxFile file : copy) {
                        if (file != null) {
                            upsertFileFromServerInto(db, file);
                        }
                    }
                    // Null entries were skipped above, so a list holding nulls still commits its
                    // non-null files.
                    db.setTransactionSuccessful();
                } catch (Throwable t) {
                    // On any failure the transaction is ended without being marked successful,
                    // which rolls back every row in this batch. The error is then rethrown to the
                    // outer handlers, which return before the commit step below.
                    try { db.endTransaction(); } catch (Throwable ignored) {}
                    throw t;
                }
            } catch (SQLiteException e) {
                handleDbError("batchUpsert", e);
                return;
            } catch (Throwable t) {
                Log.w(TAG, "batch upsert failed: " + t.getMessage());
                return;
            }
            // Reached only after setTransactionSuccessful, so this endTransaction commits the
            // batch.
            try { db.endTransaction(); } catch (Throwable ignored) {}
        });
    }

    // ── Folder operations ───────────────────────────────────────────────────

    public void upsertFolderFromServer(HubGpxFolder folder) {
        // Runs on the caller's thread and uses the same update-then-insert pattern as files. The
        // folder's id is turned into decimal text to match server_id.
        try {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues values = folderToContentValues(folder);
            int rows = db.update(TABLE_FOLDERS, values, COL_FOLDER_SERVER_ID + " = ?",
                    new String[]{String.valueOf(folder.getId())});
            if (rows == 0) {
                db.insert(TABLE_FOLDERS, null, values);
            }
        } catch (SQLiteException e) {
            handleDbError("upsertFolderFromServer", e);
        }
    }

    /**
     * Insert a newly created local folder (one not yet on the server) and return its
     * temporary negative server_id (-1, -2, …), one below the lowest existing
     * negative id. Returns 0 on failure.
     */
    public int insertLocalFolder(HubGpxFolder folder) {
        // Returns 0 for null input. Because 0 is never a temporary id, it can signal failure.
        if (folder == null) return 0;
        try {
            SQLiteDatabase db = getWritableDatabase();
            // Find the next free negative id
            int next = -1;
            // CAST turns non-numeric text into 0, so the "< 0" filter looks only at temporary ids.
            // MIN over no rows yields NULL, which the isNull check below handles.
            android.database.Cursor c = db.rawQuery(
                    "SELECT MIN(CAST(" + COL_FOLDER_SERVER_ID + " AS INTEGER)) FROM "
                            + TABLE_FOLDERS + " WHERE CAST(" + COL_FOLDER_SERVER_ID
                            + " AS INTEGER) < 0", null);
            try {
                if (c.moveToFirst() && !c.isNull(0)) {
                    int minExisting = c.getInt(0);
                    // Gaps are not reused. With stored ids -1 and -3, the minimum is -3, so the
                    // new id is -4, not -2. With no negative ids, next stays -1.
                    if (minExisting < 0) next = minExisting - 1;
                }
            } finally {
                c.close();
            }
            // The id is also written back into the caller's folder object, not only returned.
            folder.setId(next);
            ContentValues values = folderToContentValues(folder);
            db.insert(TABLE_FOLDERS, null, values);
            return next;
        } catch (SQLiteException e) {
            handleDbError("insertLocalFolder", e);
            return 0;
        }
    }

    /** Return all folders not yet promoted to a server-backed id (temp id &lt; 0). */
    public List<HubGpxFolder> getPendingFolderUploads() {
        // local_id order is insertion order, so a parent created before its child comes first in
        // the list.
        List<HubGpxFolder> list = new ArrayList<>();
        try {
            SQLiteDatabase db = getReadableDatabase();
            Cursor c = db.query(TABLE_FOLDERS, null,
                    "CAST(" + COL_FOLDER_SERVER_ID + " AS INTEGER) < 0",
                    null, null, null, "local_id ASC");
            while (c.moveToNext()) list.add(folderFromCursor(c));
            c.close();
        } catch (SQLiteException e) {
            handleDbError("getPendingFolderUploads", e);
        }
        return list;
    }

    /** Rename a folder in place without touching any id references. */
    public void renameLocalFolder(int folderId, String newName) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put(COL_FOLDER_NAME, newName);
            // Matches by server_id text, so it works for a temporary negative id and a server id
            // alike. An unknown id updates nothing and reports nothing.
            db.update(TABLE_FOLDERS, cv, COL_FOLDER_SERVER_ID + " = ?",
                    new String[]{String.valueOf(folderId)});
        } catch (SQLiteException e) {
            handleDbError("renameLocalFolder", e);
        }
    }

    /**
     * Delete a folder; with deleteChildren, also its pending (negative id) subfolders
     * and the files stored in it.
     */
    public int deleteLocalFolder(int folderId, boolean deleteChildren) {
        // Any SQLiteException raised anywhere in the recursive delete is handled here and turned
        // into 0, including errors from a nested call for a child.
        try {
            return deleteLocalFolderInner(folderId, deleteChildren);
        } catch (SQLiteException e) {
            handleDbError("deleteLocalFolder", e);
            return 0;
        }
    }

    /**
     * Returns the number of folder rows deleted. Deleted files are not counted. Only children with
     * negative ids are followed. Server-backed subfolders are not deleted, and their parent_id
     * still holds this folder's id. Example: folder -2 has children -3 and 7, and -3 has child -4.
     * Then -4, -3, the files in -2 and -2 itself are deleted, 7 is kept, and the result is 3.
     */
    private int deleteLocalFolderInner(int folderId, boolean deleteChildren) {
        SQLiteDatabase db = getWritableDatabase();
        int removed = 0;
        if (deleteChildren) {
            // The child ids are first collected into a list and the cursor is closed. The
            // recursive deletes then run without this query still open.
            android.database.Cursor c = db.query(TABLE_FOLDERS,
                    new String[]{COL_FOLDER_SERVER_ID},
                    COL_FOLDER_PARENT_ID + " = ?",
                    new String[]{String.valueOf(folderId)},
                    null, null, null);
            List<Integer> children = new ArrayList<>();
            while (c.moveToNext()) {
                String sid = c.getString(0);
                if (sid == null) continue;
                try {
                    int cid = Integer.parseInt(sid);
                    // Child ids that are non-numeric or non-negative are skipped here.
                    if (cid < 0) children.add(cid);
                } catch (NumberFormatException ignored) {}
            }
            c.close();
            // Recursion goes through the public wrapper, so each subtree does its own error
            // handling. A failing branch adds 0 and the parent delete still goes ahead.
            for (int cid : children) {
                removed += deleteLocalFolder(cid, true);
            }
            // remove files living in this folder
            db.delete(TABLE_FILES, COL_FOLDER_ID + " = ?",
                    new String[]{String.valueOf(folderId)});
        }
        // This runs whether or not deleteChildren is set. Without it, only this folder's own row
        // is deleted, and its files and subfolders keep their folder_id and parent_id.
        removed += db.delete(TABLE_FOLDERS, COL_FOLDER_SERVER_ID + " = ?",
                new String[]{String.valueOf(folderId)});
        return removed;
    }

    /**
     * Promote a local folder (negative id) to its server-assigned id by rewriting
     * its server_id. References from other rows are handled by
     * {@link #remapFolderIdReferences(int, int)}.
     */
    public void upgradeLocalFolderToServer(int localId, int serverId) {
        try {
            SQLiteDatabase db = getWritableDatabase();

            ContentValues cv = new ContentValues();
            cv.put(COL_FOLDER_SERVER_ID, String.valueOf(serverId));
            // Only the folder row itself changes here. Example: -4 becomes "42", but rows whose
            // parent_id or folder_id is "-4" still point to -4 until remapFolderIdReferences(-4,
            // 42) runs. If "42" already belongs to another row, the UNIQUE constraint makes the
            // update throw, and it is logged as a non-corrupt error.
            db.update(TABLE_FOLDERS, cv, COL_FOLDER_SERVER_ID + " = ?",
                    new String[]{String.valueOf(localId)});
        } catch (SQLiteException e) {
            handleDbError("upgradeLocalFolderToServer", e);
        }
    }

    /**
     * Remap references to a folder id: folders with parent_id = old id and
     * files with folder_id = old id get the new id.
     *
     * @return total rows touched across both tables.
     */
    public int remapFolderIdReferences(int fromId, int toId) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            String fromStr = String.valueOf(fromId);
            String toStr = String.valueOf(toId);

            int total = 0;

            ContentValues parentCv = new ContentValues();
            parentCv.put(COL_FOLDER_PARENT_ID, toStr);
            // Example: remapping -3 to 42 changes every folder with parent_id "-3" to "42" and
            // every file with folder_id "-3" to "42". The return value is the sum of both update
            // counts. The two updates are separate statements, not one transaction.
            total += db.update(TABLE_FOLDERS, parentCv, COL_FOLDER_PARENT_ID + " = ?",
                    new String[]{fromStr});

            ContentValues fileCv = new ContentValues();
            fileCv.put(COL_FOLDER_ID, toStr);
            // The file update runs after the folder update, so an exception here leaves the folder
            // changes already written.
            total += db.update(TABLE_FILES, fileCv, COL_FOLDER_ID + " = ?",
                    new String[]{fromStr});

            return total;
        } catch (SQLiteException e) {
            handleDbError("remapFolderIdReferences", e);
            return 0;
        }
    }

    /**
     * Delete cached files whose server_id is not present in the given set of
     * known IDs. A null or empty set deletes all files.
     */
    public int removeFilesNotInServerIds(Set<String> knownServerIds) {
        try {
        // With a null or empty set, every file row is deleted, community files included.
        if (knownServerIds == null || knownServerIds.isEmpty()) {
            SQLiteDatabase db = getWritableDatabase();
            return db.delete(TABLE_FILES, null, null);
        }
        SQLiteDatabase db = getWritableDatabase();
        int removed = 0;
        List<String> existingIds = new ArrayList<>();
        // All stored ids are read and the cursor is closed before any row is deleted. Rows whose
        // server_id is NULL are never read, so this branch never deletes them.
        android.database.Cursor c = db.query(TABLE_FILES, new String[]{COL_SERVER_ID},
                COL_SERVER_ID + " IS NOT NULL", null, null, null, null);
        while (c.moveToNext()) existingIds.add(c.getString(0));
        c.close();
        Iterator<String> it = existingIds.iterator();
        while (it.hasNext()) {
            String sid = it.next();
            // Membership is an exact string match. Example: with stored "a", "b", "c" and known
            // "a", "c", "d", only "b" is deleted, and the method returns 1.
            if (!knownServerIds.contains(sid)) {
                removed += db.delete(TABLE_FILES, COL_SERVER_ID + " = ?", new String[]{sid});
            }
        }
        return removed;
        } catch (SQLiteException e) {
            handleDbError("removeFilesNotInServerIds", e);
            return 0;
        }
    }

    /**
     * Delete cached folders whose server_id is not present in the given set of
     * known IDs. Local folders (negative ids) are always kept.
     */
    public int removeFoldersNotInServerIds(Set<String> knownServerIds) {
        try {
        if (knownServerIds == null || knownServerIds.isEmpty()) {
            SQLiteDatabase db = getWritableDatabase();
            // With no known ids, server-backed folders are deleted and temporary negative ones are
            // kept. Non-numeric ids cast to 0 and are deleted too. NULL ids compare as NULL and
            // stay.
            return db.delete(TABLE_FOLDERS, "CAST(" + COL_FOLDER_SERVER_ID + " AS INTEGER) >= 0", null);
        }
        SQLiteDatabase db = getWritableDatabase();
        int removed = 0;
        List<String> existingIds = new ArrayList<>();
        android.database.Cursor c = db.query(TABLE_FOLDERS, new String[]{COL_FOLDER_SERVER_ID},
                COL_FOLDER_SERVER_ID + " IS NOT NULL", null, null, null, null);
        while (c.moveToNext()) existingIds.add(c.getString(0));
        c.close();
        for (String sid : existingIds) {
            try {
                // Negative numeric ids are temporary folders that the server cannot know yet, so
                // they are always kept.
                if (Integer.parseInt(sid) < 0) continue;
            } catch (NumberFormatException e) { /* not a number, treat as real id */ }
            // Example: with stored "-1", "5", "9" and known "5", "-1" is skipped, "5" stays and
            // "9" is deleted, giving 1.
            if (!knownServerIds.contains(sid)) {
                removed += db.delete(TABLE_FOLDERS, COL_FOLDER_SERVER_ID + " = ?", new String[]{sid});
            }
        }
        return removed;
        } catch (SQLiteException e) {
            handleDbError("removeFoldersNotInServerIds", e);
            return 0;
        }
    }

    /**
     * Get the remote updated_at timestamp for a file, or 0 if not found.
     */
    public long getRemoteUpdatedAt(String serverId) {
        long result = 0;
        try {
            SQLiteDatabase db = getReadableDatabase();
            // Returns 0 both when no row has this server_id and when the query fails. The caller
            // cannot tell those cases from a stored 0.
            Cursor c = db.query(TABLE_FILES, new String[]{COL_REMOTE_UPDATED_AT},
                    COL_SERVER_ID + " = ?", new String[]{serverId}, null, null, null, "1");
            if (c.moveToFirst()) {
                result = c.getLong(0);
            }
            c.close();
        } catch (SQLiteException e) {
            handleDbError("getRemoteUpdatedAt", e);
        }
        return result;
    }

    /**
     * Unlike the folder and search queries, this includes community files.
     */
    public List<HubGpxFile> getAllFiles() {
        List<HubGpxFile> files = new ArrayList<>();
        try {
            SQLiteDatabase db = getReadableDatabase();
            // updated_at is TEXT, so rows sort by string comparison. That is newest-first only if
            // the stored strings sort in time order.
            Cursor cursor = db.query(TABLE_FILES, null, null, null, null, null, COL_UPDATED_AT + " DESC");
            while (cursor.moveToNext()) {
                files.add(fileFromCursor(cursor));
            }
            cursor.close();
        } catch (SQLiteException e) {
            handleDbError("getAllFiles", e);
        }
        return files;
    }

    /**
     * Community files are excluded in both branches.
     */
    public List<HubGpxFile> getFilesInFolder(String folderServerId) {
        List<HubGpxFile> files = new ArrayList<>();
        try {
            SQLiteDatabase db = getReadableDatabase();
            Cursor cursor;
            // A null folder id selects files that are in no folder, matched with IS NULL because
            // "= NULL" never matches in SQL.
            if (folderServerId == null) {
                cursor = db.query(TABLE_FILES, null, COL_FOLDER_ID + " IS NULL AND " + COL_IS_COMMUNITY + " = 0",
                        null, null, null, COL_UPDATED_AT + " DESC");
            } else {
                cursor = db.query(TABLE_FILES, null, COL_FOLDER_ID + " = ? AND " + COL_IS_COMMUNITY + " = 0",
                        new String[]{folderServerId}, null, null, COL_UPDATED_AT + " DESC");
            }
            while (cursor.moveToNext()) {
                files.add(fileFromCursor(cursor));
            }
            cursor.close();
        } catch (SQLiteException e) {
            handleDbError("getFilesInFolder", e);
        }
        return files;
    }

    /**
     * Search files by title. Returns files whose title contains the query (case-insensitive).
     */
    public List<HubGpxFile> searchFiles(String query) {
        List<HubGpxFile> files = new ArrayList<>();
        if (query == null || query.trim().isEmpty()) return files;
        try {
            SQLiteDatabase db = getReadableDatabase();
            // The query is trimmed and its LIKE wildcards are escaped, so it matches as a literal
            // substring. Example: " 50%_ " becomes the pattern "%50\%\_%". Case-insensitivity
            // comes from SQLite's LIKE and covers ASCII letters only.
            String search = "%" + escapeLike(query.trim()) + "%";
            // The ESCAPE clause names backslash, which is the character escapeLike inserts.
            // Community files are left out of the results.
            Cursor cursor = db.query(TABLE_FILES, null,
                    COL_TITLE + " LIKE ? ESCAPE '\\' AND " + COL_IS_COMMUNITY + " = 0",
                    new String[]{search}, null, null, COL_UPDATED_AT + " DESC");
            while (cursor.moveToNext()) {
                files.add(fileFromCursor(cursor));
            }
            cursor.close();
        } catch (SQLiteException e) {
            handleDbError("searchFiles", e);
        }
        return files;
    }

    /**
     * Search folders by name.
     */
    public List<HubGpxFolder> searchFolders(String query) {
        List<HubGpxFolder> folders = new ArrayList<>();
        if (query == null || query.trim().isEmpty()) return folders;
        try {
            SQLiteDatabase db = getReadableDatabase();
            String search = "%" + escapeLike(query.trim()) + "%";
            // Folders have no community flag, so every folder whose name matches is returned,
            // ordered by name.
            Cursor cursor = db.query(TABLE_FOLDERS, null,
                    COL_FOLDER_NAME + " LIKE ? ESCAPE '\\'",
                    new String[]{search}, null, null, COL_FOLDER_NAME + " ASC");
            while (cursor.moveToNext()) {
                folders.add(folderFromCursor(cursor));
            }
            cursor.close();
        } catch (SQLiteException e) {
            handleDbError("searchFolders", e);
        }
        return folders;
    }

    /**
     * Backslash must be doubled first. Otherwise the backslashes added for % and _ would be
     * doubled too. Example: "a_b" becomes "a\_b", while "a\b" becomes "a\\b".
     */
    private static String escapeLike(String query) {
        return query.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
    }

    /**
     * Only rows whose is_community is exactly 1. The other file queries here skip these rows.
     */
    public List<HubGpxFile> getCommunityFiles() {
        List<HubGpxFile> files = new ArrayList<>();
        try {
            SQLiteDatabase db = getReadableDatabase();
            Cursor cursor = db.query(TABLE_FILES, null, COL_IS_COMMUNITY + " = 1",
                    null, null, null, COL_UPDATED_AT + " DESC");
            while (cursor.moveToNext()) {
                files.add(fileFromCursor(cursor));
            }
            cursor.close();
        } catch (SQLiteException e) {
            handleDbError("getCommunityFiles", e);
        }
        return files;
    }

    // ── Folder queries ──────────────────────────────────────────────────────

    public List<HubGpxFolder> getAllFolders() {
        List<HubGpxFolder> folders = new ArrayList<>();
        try {
            SQLiteDatabase db = getReadableDatabase();
            // Includes temporary local folders with negative ids.
            Cursor cursor = db.query(TABLE_FOLDERS, null, null, null, null, null, COL_FOLDER_NAME + " ASC");
            while (cursor.moveToNext()) {
                folders.add(folderFromCursor(cursor));
            }
            cursor.close();
        } catch (SQLiteException e) {
            handleDbError("getAllFolders", e);
        }
        return folders;
    }

    /**
     * A null parentId lists root folders. Any other value is compared as text with parent_id.
     */
    public List<HubGpxFolder> getFoldersInFolder(String parentId) {
        List<HubGpxFolder> folders = new ArrayList<>();
        try {
            SQLiteDatabase db = getReadableDatabase();
            Cursor cursor;
            if (parentId == null) {
                // Root folders have parent_id = null
                cursor = db.query(TABLE_FOLDERS, null, COL_FOLDER_PARENT_ID + " IS NULL",
                        null, null, null, COL_FOLDER_NAME + " ASC");
            } else {
                cursor = db.query(TABLE_FOLDERS, null, COL_FOLDER_PARENT_ID + " = ?",
                        new String[]{parentId}, null, null, COL_FOLDER_NAME + " ASC");
            }
            while (cursor.moveToNext()) {
                folders.add(folderFromCursor(cursor));
            }
            cursor.close();
        } catch (SQLiteException e) {
            handleDbError("getFoldersInFolder", e);
        }
        return folders;
    }

    /**
     * Clears the rows of both tables but keeps the schema and the file, unlike corruption
     * recovery. The two deletes are separate statements.
     */
    public void deleteAll() {
        try {
            SQLiteDatabase db = getWritableDatabase();
            db.delete(TABLE_FILES, null, null);
            db.delete(TABLE_FOLDERS, null, null);
        } catch (SQLiteException e) {
            handleDbError("deleteAll", e);
        }
    }

    // ── Conversion helpers ──────────────────────────────────────────────────

    private HubGpxFile fileFromCursor(Cursor c) {
        // Every column is looked up by name with getColumnIndexOrThrow, so the cursor must include
        // all file columns, as the null-projection queries above do. local_id, remote_updated_at
        // and last_synced_at are not copied into the object.
        HubGpxFile f = new HubGpxFile();
        f.setId(getString(c, COL_SERVER_ID));
        f.setFolderId(getString(c, COL_FOLDER_ID));
        f.setTitle(getString(c, COL_TITLE));
        f.setDescription(getString(c, COL_DESCRIPTION));
        f.setWarnings(getString(c, COL_WARNINGS));
        f.setDistanceKm(c.getDouble(c.getColumnIndexOrThrow(COL_DISTANCE_KM)));
        f.setTracksCount(c.getInt(c.getColumnIndexOrThrow(COL_TRACKS_COUNT)));
        f.setRoutesCount(c.getInt(c.getColumnIndexOrThrow(COL_ROUTES_COUNT)));
        f.setWaypointsCount(c.getInt(c.getColumnIndexOrThrow(COL_WAYPOINTS_COUNT)));
        f.setColor(getString(c, COL_COLOR));
        f.setDifficulty(getString(c, COL_DIFFICULTY));
        f.setThumbnail(getString(c, COL_THUMBNAIL));
        f.setImage1Url(getString(c, COL_IMAGE1_URL));
        f.setImage2Url(getString(c, COL_IMAGE2_URL));
        f.setTags(getString(c, COL_TAGS));
        f.setContinent(getString(c, COL_CONTINENT));
        f.setCountry(getString(c, COL_COUNTRY));
        // The write side joins items with ", ", and this side splits on "," and trims. Example:
        // "car, bike" reads back as car and bike. Blank pieces are dropped. A NULL or empty column
        // leaves vehicles unset on the object. Best times below are parsed the same way.
        String vehiclesStr = getString(c, COL_VEHICLES);
        if (vehiclesStr != null && !vehiclesStr.isEmpty()) {
            List<String> vlist = new ArrayList<>();
            for (String v : vehiclesStr.split(",")) {
                String trimmed = v.trim();
                if (!trimmed.isEmpty()) vlist.add(trimmed);
            }
            f.setVehicles(vlist);
        }
        String timesStr = getString(c, COL_BEST_TIME);
        if (timesStr != null && !timesStr.isEmpty()) {
            List<String> tlist = new ArrayList<>();
            for (String t : timesStr.split(",")) {
                String trimmed = t.trim();
                if (!trimmed.isEmpty()) tlist.add(trimmed);
            }
            f.setBestTime(tlist);
        }
        // Only a stored 1 counts as true, and any other number reads as false.
        f.setPublic(c.getInt(c.getColumnIndexOrThrow(COL_IS_PUBLIC)) == 1);
        f.setCommunity(c.getInt(c.getColumnIndexOrThrow(COL_IS_COMMUNITY)) == 1);
        f.setAllowDownload(c.getInt(c.getColumnIndexOrThrow(COL_ALLOW_DOWNLOAD)) == 1);
        f.setAllowIndex(c.getInt(c.getColumnIndexOrThrow(COL_ALLOW_INDEX)) == 1);
        f.setShowOnMap(c.getInt(c.getColumnIndexOrThrow(COL_SHOW_ON_MAP)) == 1);
        f.setFirstPointLat(c.getDouble(c.getColumnIndexOrThrow(COL_FIRST_POINT_LAT)));
        f.setFirstPointLon(c.getDouble(c.getColumnIndexOrThrow(COL_FIRST_POINT_LON)));
        f.setOwnerId(getString(c, COL_OWNER_ID));
        f.setYoutube(getString(c, COL_YOUTUBE));
        f.setOffRoadPercentage(c.getInt(c.getColumnIndexOrThrow(COL_OFF_ROAD_PERCENTAGE)));
        f.setCreatedAt(getString(c, COL_CREATED_AT));
        f.setUpdatedAt(getString(c, COL_UPDATED_AT));
        f.setSignatureTrackId(getString(c, COL_SIGNATURE_TRACK_ID));
        return f;
    }

    /**
     * Folders are read with the same full-row requirement as files.
     */
    private HubGpxFolder folderFromCursor(Cursor c) {
        HubGpxFolder f = new HubGpxFolder();
        // A non-numeric server_id becomes id 0. A NULL server_id leaves setId uncalled, so the
        // object keeps its default id.
        String serverIdStr = getString(c, COL_FOLDER_SERVER_ID);
        if (serverIdStr != null) {
            try {
                f.setId(Integer.parseInt(serverIdStr));
            } catch (NumberFormatException e) {
                f.setId(0);
            }
        }
        f.setName(getString(c, COL_FOLDER_NAME));
        // A NULL or non-numeric parent_id both read back as a null parent, meaning a root folder.
        String parentIdStr = getString(c, COL_FOLDER_PARENT_ID);
        if (parentIdStr != null) {
            try {
                f.setParentId(Integer.parseInt(parentIdStr));
            } catch (NumberFormatException e) {
                f.setParentId(null);
            }
        } else {
            f.setParentId(null);
        }
        f.setFolderCount(c.getInt(c.getColumnIndexOrThrow(COL_FOLDER_FOLDER_COUNT)));
        f.setFileCount(c.getInt(c.getColumnIndexOrThrow(COL_FOLDER_FILE_COUNT)));
        f.setIcon(getString(c, COL_FOLDER_ICON));
        return f;
    }

    /**
     * Only the file's own fields go in here. upsertFileFromServerInto adds remote_updated_at and
     * last_synced_at itself.
     */
    private ContentValues fileToContentValues(HubGpxFile f) {
        ContentValues v = new ContentValues();
        v.put(COL_SERVER_ID, f.getId());
        v.put(COL_FOLDER_ID, f.getFolderId());
        v.put(COL_TITLE, f.getTitle());
        v.put(COL_DESCRIPTION, f.getDescription());
        v.put(COL_WARNINGS, f.getWarnings());
        v.put(COL_DISTANCE_KM, f.getDistanceKm());
        v.put(COL_TRACKS_COUNT, f.getTracksCount());
        v.put(COL_ROUTES_COUNT, f.getRoutesCount());
        v.put(COL_WAYPOINTS_COUNT, f.getWaypointsCount());
        v.put(COL_COLOR, f.getColor());
        v.put(COL_DIFFICULTY, f.getDifficulty());
        v.put(COL_THUMBNAIL, f.getThumbnail());
        v.put(COL_IMAGE1_URL, f.getImage1Url());
        v.put(COL_IMAGE2_URL, f.getImage2Url());
        v.put(COL_TAGS, f.getTags());
        v.put(COL_CONTINENT, f.getContinent());
        v.put(COL_COUNTRY, f.getCountry());
        // A null or empty list is stored as NULL, not as an empty string. An item that itself
        // contains a comma would be split into separate items when read back by fileFromCursor.
        if (f.getVehicles() != null && !f.getVehicles().isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < f.getVehicles().size(); i++) {
                if (i > 0) sb.append(", ");
                sb.append(f.getVehicles().get(i));
            }
            v.put(COL_VEHICLES, sb.toString());
        } else {
            v.putNull(COL_VEHICLES);
        }
        if (f.getBestTime() != null && !f.getBestTime().isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < f.getBestTime().size(); i++) {
                if (i > 0) sb.append(", ");
                sb.append(f.getBestTime().get(i));
            }
            v.put(COL_BEST_TIME, sb.toString());
        } else {
            v.putNull(COL_BEST_TIME);
        }
        v.put(COL_IS_PUBLIC, f.isPublic() ? 1 : 0);
        v.put(COL_IS_COMMUNITY, f.isCommunity() ? 1 : 0);
        v.put(COL_ALLOW_DOWNLOAD, f.isAllowDownload() ? 1 : 0);
        v.put(COL_ALLOW_INDEX, f.isAllowIndex() ? 1 : 0);
        v.put(COL_SHOW_ON_MAP, f.isShowOnMap() ? 1 : 0);
        v.put(COL_FIRST_POINT_LAT, f.getFirstPointLat());
        v.put(COL_FIRST_POINT_LON, f.getFirstPointLon());
        v.put(COL_OWNER_ID, f.getOwnerId());
        v.put(COL_YOUTUBE, f.getYoutube());
        v.put(COL_OFF_ROAD_PERCENTAGE, f.getOffRoadPercentage());
        v.put(COL_CREATED_AT, f.getCreatedAt());
        v.put(COL_UPDATED_AT, f.getUpdatedAt());
        v.put(COL_SIGNATURE_TRACK_ID, f.getSignatureTrackId());
        return v;
    }

    /**
     * The id is always written as decimal text, including negative temporary ids, so lookups built
     * with String.valueOf match it.
     */
    private ContentValues folderToContentValues(HubGpxFolder f) {
        ContentValues v = new ContentValues();
        v.put(COL_FOLDER_SERVER_ID, String.valueOf(f.getId()));
        v.put(COL_FOLDER_NAME, f.getName());
        // A null parent is stored as SQL NULL, which is what getFoldersInFolder(null) looks for to
        // find root folders.
        if (f.getParentId() != null) {
            v.put(COL_FOLDER_PARENT_ID, String.valueOf(f.getParentId()));
        } else {
            v.putNull(COL_FOLDER_PARENT_ID);
        }
        v.put(COL_FOLDER_FOLDER_COUNT, f.getFolderCount());
        v.put(COL_FOLDER_FILE_COUNT, f.getFileCount());
        v.put(COL_FOLDER_ICON, f.getIcon());
        return v;
    }

    /**
     * The column is checked for NULL before getString is called. The Cursor contract leaves
     * getString's result on a NULL value up to the implementation, so this makes the null
     * explicit. A missing column throws IllegalArgumentException.
     */
    private String getString(Cursor c, String column) {
        int idx = c.getColumnIndexOrThrow(column);
        return c.isNull(idx) ? null : c.getString(idx);
    }
}
