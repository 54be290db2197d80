/*
 * Caches lists of surface segments as JSON strings in SharedPreferences, under caller-chosen cache
 * keys. A meta entry per file key records that file's cache keys so deleteFile can remove them
 * together. Reads run synchronously on the caller's thread. Writes, deletes and clears go through
 * one single-thread executor, so they apply in submit order. After onDestroy, later tasks are
 * dropped silently. If the stored version differs from CACHE_VERSION, construction wipes every
 * entry.
 */
package com.renvaren.dmdplayground.map.gpx;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * SharedPreferences-backed store for surface data segments per GPX file.
 *
 * Value: JSON array of {s, e, sf, hw, tt, sm, p, sc} objects.
 *
 * All cache writes are off the main thread via {@link #submitDiskTask(Runnable)}.
 */
public class SurfaceCacheStore {
    private static final String TAG = "SurfaceCache";
    private static final String PREFS_NAME = "DMDPlayground_SurfaceCache";
    /**
     * The meta key is this prefix plus the file key, so file key "a.gpx" maps to "__keys__a.gpx",
     * whose value is a JSON array of cache keys.
     */
    private static final String META_KEY_PREFIX = "__keys__";

    /**
     * The constructor compares this to the stored int, which reads as 0 when absent, so changing
     * it clears the whole store on the next construction.
     */
    private static final int CACHE_VERSION = 8;
    private static final String KEY_CACHE_VERSION = "__cache_version__";

    private final SharedPreferences prefs;
    /**
     * A single thread runs each meta-set read-modify-write in put and deleteFile one after
     * another, so two of them never interleave and lose a key.
     */
    private final ExecutorService diskExecutor = Executors.newSingleThreadExecutor();

    public SurfaceCacheStore(Context context) {
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        int stored = prefs.getInt(KEY_CACHE_VERSION, 0);
        if (stored != CACHE_VERSION) {
            Log.d(TAG, "Cache version mismatch (stored=" + stored
                    + ", current=" + CACHE_VERSION + ") \u2014 clearing all cached surface data");
            // Editor.clear() is applied before the other edits in the same editor, so the version
            // marker written here survives the clear.
            prefs.edit().clear().putInt(KEY_CACHE_VERSION, CACHE_VERSION).apply();
        }
    }

    /**
     * Retrieve cached segments for a given key (synchronous).
     * Returns null if not found or parse error.
     */
    public List<SurfaceSegment> get(String cacheKey) {
        if (cacheKey == null) return null;
        String json = prefs.getString(cacheKey, null);
        if (json == null) return null;
        try {
            return fromJson(json);
        } catch (JSONException e) {
            Log.w(TAG, "Cache parse error for key " + cacheKey + ": " + e.getMessage());
            // The corrupt value is removed asynchronously, but its key stays in the file's meta
            // set until deleteFile runs.
            submitDiskTask(() -> prefs.edit().remove(cacheKey).apply());
            return null;
        }
    }

    /**
     * Store segments for a given key (async — runs on disk thread).
     * Also registers the key in the file's meta key set.
     */
    public void put(String fileKey, String cacheKey, List<SurfaceSegment> segments) {
        // Empty lists are never stored, so get returns null for them, the same as a miss.
        if (fileKey == null || cacheKey == null || segments == null || segments.isEmpty()) return;
        try {
            // Serializing before submission lets a JSONException surface and be logged here, on
            // the caller's thread.
            String json = toJson(segments);
            submitDiskTask(() -> {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(cacheKey, json);

                // Update meta key set on disk thread
                String metaKey = META_KEY_PREFIX + fileKey;
                // apply() updates the in-memory prefs at once, so this read sees keys added by
                // earlier tasks even if they are not yet on disk.
                Set<String> existing = loadMetaKeys(metaKey);
                existing.add(cacheKey);
                editor.putString(metaKey, new JSONArray(existing).toString());
                editor.apply();

                Log.d(TAG, "Cached " + segments.size() + " segments for key: " + cacheKey);
            });
        } catch (JSONException e) {
            Log.w(TAG, "Cache write error for key " + cacheKey + ": " + e.getMessage());
        }
    }

    /**
     * Delete all cached surface segments for a file.
     */
    public void deleteFile(String fileKey) {
        if (fileKey == null) return;
        submitDiskTask(() -> {
            String metaKey = META_KEY_PREFIX + fileKey;
            Set<String> keys = loadMetaKeys(metaKey);
            SharedPreferences.Editor editor = prefs.edit();
            for (String key : keys) {
                editor.remove(key);
            }
            editor.remove(metaKey);
            editor.apply();
            Log.d(TAG, "Deleted " + keys.size() + " cached entries for file: " + fileKey);
        });
    }

    public void clearAll() {
        submitDiskTask(() -> {
            // Re-adds the version marker so the next construction does not count the store as
            // outdated.
            prefs.edit().clear().putInt(KEY_CACHE_VERSION, CACHE_VERSION).apply();
            Log.d(TAG, "Cleared all surface cache");
        });
    }

    private void submitDiskTask(Runnable task) {
        try {
            // After onDestroy, execute throws RejectedExecutionException, and the pending write,
            // delete or clear is lost.
            diskExecutor.execute(task);
        } catch (RejectedExecutionException ignored) {
            // Executor shut down — drop the task
        }
    }

    public void onDestroy() {
        diskExecutor.shutdown();
    }

    // === JSON Serialization ===

    private static String toJson(List<SurfaceSegment> segments) throws JSONException {
        JSONArray arr = new JSONArray();
        for (SurfaceSegment seg : segments) {
            JSONObject obj = new JSONObject();
            obj.put("s", seg.startIdx);
            obj.put("e", seg.endIdx);
            // Null strings are left out, and fromJson reads them back as null through optString
            // with a null fallback; s, e and p are always written and required on read.
            if (seg.surface != null) obj.put("sf", seg.surface);
            if (seg.highway != null) obj.put("hw", seg.highway);
            if (seg.tracktype != null) obj.put("tt", seg.tracktype);
            if (seg.smoothness != null) obj.put("sm", seg.smoothness);
            obj.put("p", seg.isPaved);
            obj.put("sc", seg.sampleCount);
            arr.put(obj);
        }
        return arr.toString();
    }

    private static List<SurfaceSegment> fromJson(String json) throws JSONException {
        JSONArray arr = new JSONArray(json);
        List<SurfaceSegment> list = new ArrayList<>(arr.length());
        for (int i = 0; i < arr.length(); i++) {
            JSONObject obj = arr.getJSONObject(i);
            list.add(new SurfaceSegment(
                obj.getInt("s"),
                obj.getInt("e"),
                obj.optString("sf", null),
                obj.optString("hw", null),
                obj.optString("tt", null),
                obj.optString("sm", null),
                obj.getBoolean("p"),
                obj.optInt("sc", 1)
            ));
        }
        return list;
    }

    /**
     * Returns an empty, mutable set when the meta entry is missing or malformed, so put starts a
     * fresh set and deleteFile removes only the meta key.
     */
    private Set<String> loadMetaKeys(String metaKey) {
        Set<String> keys = new HashSet<>();
        String json = prefs.getString(metaKey, null);
        if (json != null) {
            try {
                JSONArray arr = new JSONArray(json);
                for (int i = 0; i < arr.length(); i++) {
                    keys.add(arr.getString(i));
                }
            } catch (JSONException e) {
                Log.w(TAG, "Meta key parse error: " + e.getMessage());
            }
        }
        return keys;
    }
}
