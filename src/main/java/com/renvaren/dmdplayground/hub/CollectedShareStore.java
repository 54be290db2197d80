/*
 * Keeps a map of collected shares, keyed by share token, in memory and mirrors it to one JSON
 * array file in the app's files directory. Every public method takes the lock and calls
 * ensureLoaded, so the file is read once, on first use, and after that the in-memory map is the
 * source of truth. Each change that alters the map is written back in full by persist, which
 * writes a tmp file, syncs it to disk and renames it over the main file. readFromDisk undoes an
 * interrupted write by promoting a non-empty tmp file when the main file is missing or empty. A
 * LinkedHashMap keeps entries in insertion order, and both getAll and the saved file use that
 * order.
 */
package com.renvaren.dmdplayground.hub;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Local persistent store of collected shared map files (GPX routes / roadbooks),
 * keyed by share token.
 *
 * The JSON file is written atomically through a tmp file + fsync + rename, and
 * a leftover tmp file is recovered on load if the main file is missing or empty.
 */
public class CollectedShareStore {

    private static final String TAG = "CollectedShareStore";
    private static final String DATA_FILE = "collected_shares.json";
    private static final String DATA_FILE_TMP = "collected_shares.json.tmp";

    public static final String TYPE_GPX = "gpx";
    public static final String TYPE_ROADBOOK = "roadbook";

    /**
     * One collected share. Time fields are in seconds, and 0 means no limit. A string field read
     * from disk is never null, because fromJson turns a missing or null value into "".
     */
    public static class Entry {
        public String fileType;
        public String fileId;
        public String shareToken;
        public String title;
        public long availableFrom;
        public long accessExpires;
        /** Filesystem path of the cached downloaded bytes. */
        public String cachedBytesPath;
        /** true = this map file is currently marked to be loaded in the hub. */
        public boolean wantLoaded;
        public long ownerVersion;

        /**
         * A null string is written as "", so a saved and reloaded entry always comes back with
         * non-null strings.
         */
        JSONObject toJson() throws JSONException {
            JSONObject o = new JSONObject();
            o.put("fileType", fileType != null ? fileType : "");
            o.put("fileId", fileId != null ? fileId : "");
            o.put("shareToken", shareToken != null ? shareToken : "");
            o.put("title", title != null ? title : "");
            o.put("availableFrom", availableFrom);
            o.put("accessExpires", accessExpires);
            o.put("cachedBytesPath", cachedBytesPath != null ? cachedBytesPath : "");
            o.put("wantLoaded", wantLoaded);
            o.put("ownerVersion", ownerVersion);
            return o;
        }

        static Entry fromJson(JSONObject o) {
            Entry e = new Entry();
            e.fileType = optStr(o, "fileType");
            e.fileId = optStr(o, "fileId");
            e.shareToken = optStr(o, "shareToken");
            e.title = optStr(o, "title");
            e.availableFrom = o.optLong("availableFrom", 0);
            e.accessExpires = o.optLong("accessExpires", 0);
            e.cachedBytesPath = optStr(o, "cachedBytesPath");
            e.wantLoaded = o.optBoolean("wantLoaded", false);
            e.ownerVersion = o.optLong("ownerVersion", 0);
            return e;
        }

        /**
         * A key that is absent or holds JSON null gives "", never null. This keeps every loaded
         * string safe to call isEmpty on.
         */
        private static String optStr(JSONObject o, String key) {
            if (o == null || !o.has(key) || o.isNull(key)) return "";
            return o.optString(key, "");
        }

        public boolean isGpx() { return TYPE_GPX.equals(fileType); }
        public boolean isRoadbook() { return TYPE_ROADBOOK.equals(fileType); }

        /**
         * Both bounds are checked only when they are positive. With availableFrom=100 and
         * accessExpires=200, now=99 gives false, 100 gives true, 199 gives true and 200 gives
         * false, because the expiry second itself counts as expired.
         */
        public boolean isAvailableAt(long nowSeconds) {
            if (availableFrom > 0 && nowSeconds < availableFrom) return false;
            if (accessExpires > 0 && nowSeconds >= accessExpires) return false;
            return true;
        }

        public boolean isExpiredAt(long nowSeconds) {
            return accessExpires > 0 && nowSeconds >= accessExpires;
        }
    }

    private final File dataFile;
    private final File dataFileTmp;
    /**
     * Guards cache and loaded. Every public method that touches them holds this lock.
     */
    private final Object lock = new Object();

    private Map<String, Entry> cache;
    private boolean loaded = false;

    public CollectedShareStore(Context context) {
        File dir = context.getFilesDir();
        dataFile = new File(dir, DATA_FILE);
        dataFileTmp = new File(dir, DATA_FILE_TMP);
    }

    /**
     * This method does not lock, so it must only be called while lock is held. Every caller in
     * this class does so.
     */
    private void ensureLoaded() {
        if (loaded) return;
        cache = readFromDisk();
        loaded = true;
    }

    public List<Entry> getAll() {
        synchronized (lock) {
            ensureLoaded();
            // Returns a copy of the list, so callers can iterate it while the store changes. The
            // Entry objects inside are the live cached instances.
            return new ArrayList<>(cache.values());
        }
    }

    public Entry getByToken(String shareToken) {
        if (shareToken == null || shareToken.isEmpty()) return null;
        synchronized (lock) {
            ensureLoaded();
            return cache.get(shareToken);
        }
    }

    public Entry getByFileId(String fileId) {
        if (fileId == null || fileId.isEmpty()) return null;
        synchronized (lock) {
            ensureLoaded();
            // Linear scan in insertion order. If two shares carry the same fileId, the one
            // inserted earliest wins.
            for (Entry e : cache.values()) {
                if (fileId.equals(e.fileId)) return e;
            }
            return null;
        }
    }

    /**
     * Returns null for null input, and returns an entry with no token unchanged without storing
     * it. A new token stores the given object itself. For a known token the existing object is
     * updated and returned, so callers should use the return value.
     */
    public Entry upsert(Entry entry) {
        if (entry == null || entry.shareToken == null || entry.shareToken.isEmpty()) {
            return entry;
        }
        synchronized (lock) {
            ensureLoaded();
            Entry existing = cache.get(entry.shareToken);
            if (existing == null) {
                cache.put(entry.shareToken, entry);
                persist();
                return entry;
            }
            // A null fileType keeps the old value, but an empty string replaces it. fileId, title
            // and cachedBytesPath, by contrast, keep their old values when the new one is null or
            // empty.
            existing.fileType = entry.fileType != null ? entry.fileType : existing.fileType;
            if (entry.fileId != null && !entry.fileId.isEmpty()) existing.fileId = entry.fileId;
            if (entry.title != null && !entry.title.isEmpty()) existing.title = entry.title;
            // The time window and wantLoaded are always overwritten, even with 0 or false.
            // ownerVersion is never touched here; only setOwnerVersion changes it.
            existing.availableFrom = entry.availableFrom;
            existing.accessExpires = entry.accessExpires;
            if (entry.cachedBytesPath != null && !entry.cachedBytesPath.isEmpty()) {
                existing.cachedBytesPath = entry.cachedBytesPath;
            }
            existing.wantLoaded = entry.wantLoaded;
            persist();
            return existing;
        }
    }

    /** Points a saved entry at its cached downloaded bytes. */
    public void setCachedBytesPath(String shareToken, String cachedBytesPath) {
        if (shareToken == null) return;
        synchronized (lock) {
            ensureLoaded();
            Entry entry = cache.get(shareToken);
            if (entry != null) {
                // Any value is stored as given, including null or empty. This is unlike upsert,
                // which never clears the path.
                entry.cachedBytesPath = cachedBytesPath;
                persist();
            }
        }
    }

    public void setOwnerVersion(String shareToken, long ownerVersion) {
        if (shareToken == null) return;
        synchronized (lock) {
            ensureLoaded();
            Entry entry = cache.get(shareToken);
            // Skips the disk write when the value is unchanged, and does nothing for unknown
            // tokens. setWantLoaded follows the same pattern.
            if (entry != null && entry.ownerVersion != ownerVersion) {
                entry.ownerVersion = ownerVersion;
                persist();
            }
        }
    }

    public void setWantLoaded(String shareToken, boolean wantLoaded) {
        if (shareToken == null) return;
        synchronized (lock) {
            ensureLoaded();
            Entry entry = cache.get(shareToken);
            if (entry != null && entry.wantLoaded != wantLoaded) {
                entry.wantLoaded = wantLoaded;
                persist();
            }
        }
    }

    /** Removes one share from the store. */
    public void remove(String shareToken) {
        if (shareToken == null) return;
        synchronized (lock) {
            ensureLoaded();
            if (cache.remove(shareToken) != null) {
                persist();
            }
        }
    }

    /**
     * Drops every cached share whose token is not in keepShareTokens and which is
     * either expired or currently available; shares not yet available (and not
     * expired) are kept. Returns the removed entries so the caller can clean up
     * their cached bytes too.
     */
    public List<Entry> retainTokensExpiringOthers(Set<String> keepShareTokens, long nowSeconds) {
        // A null set removes nothing, rather than treating null as "keep none".
        List<Entry> removed = new ArrayList<>();
        if (keepShareTokens == null) return removed;
        synchronized (lock) {
            ensureLoaded();
            Iterator<Map.Entry<String, Entry>> it = cache.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, Entry> pair = it.next();
                Entry entry = pair.getValue();
                // An entry survives only if its token is kept, or if it is not yet available
                // (availableFrom is in the future). With now=150, an entry not in the set with
                // availableFrom=200 stays, while one with availableFrom=100 is removed whether or
                // not it has expired.
                if (!keepShareTokens.contains(pair.getKey())
                        && (entry.isExpiredAt(nowSeconds) || entry.isAvailableAt(nowSeconds))) {
                    removed.add(entry);
                    // Removing through the iterator is what allows the map to change during the
                    // loop without a ConcurrentModificationException.
                    it.remove();
                }
            }
            if (!removed.isEmpty()) {
                persist();
            }
            return removed;
        }
    }

    private Map<String, Entry> readFromDisk() {
        Map<String, Entry> result = new LinkedHashMap<>();
        // Recovery step: when the main file is missing or empty, a non-empty tmp left by an
        // interrupted persist becomes the main file. The rename result is not checked; the exists
        // test below decides what happens next.
        if (!dataFile.exists() || dataFile.length() == 0) {
            if (dataFileTmp.exists() && dataFileTmp.length() > 0) {
                dataFileTmp.renameTo(dataFile);
            }
        }
        if (!dataFile.exists()) return result;

        StringBuilder sb = new StringBuilder();
        try (FileInputStream fis = new FileInputStream(dataFile);
             BufferedReader br = new BufferedReader(new InputStreamReader(fis, StandardCharsets.UTF_8))) {
            char[] buffer = new char[8192];
            int c;
            while ((c = br.read(buffer)) != -1) {
                sb.append(buffer, 0, c);
            }
        } catch (Exception e) {
            Log.e(TAG, "read failed: " + e.getMessage());
            return result;
        }
        try {
            JSONArray arr = new JSONArray(sb.toString());
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o == null) continue;
                Entry e = Entry.fromJson(o);
                // Entries with no token are dropped. If a token appears twice, the later object
                // replaces the earlier one but keeps the first one's position in the map.
                if (e.shareToken != null && !e.shareToken.isEmpty()) {
                    result.put(e.shareToken, e);
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "parse failed: " + e.getMessage());
        }
        return result;
    }

    private void persist() {
        JSONArray arr = new JSONArray();
        // Entries that fail to serialize are left out of the file but stay in memory.
        for (Entry e : cache.values()) {
            try { arr.put(e.toJson()); } catch (JSONException je) {
                Log.w(TAG, "skip unserializable entry: " + je.getMessage());
            }
        }
        try (FileOutputStream fos = new FileOutputStream(dataFileTmp);
             OutputStreamWriter osw = new OutputStreamWriter(fos, StandardCharsets.UTF_8);
             BufferedWriter bw = new BufferedWriter(osw)) {
            bw.write(arr.toString());
            bw.flush();
            // Syncing the descriptor after the flush forces the bytes onto storage before the
            // rename, so a crash cannot leave a renamed but incomplete file.
            fos.getFD().sync();
        } catch (Exception e) {
            Log.e(TAG, "persist failed: " + e.getMessage());
            dataFileTmp.delete();
            return;
        }
        // If the first rename fails, the old main file is deleted and the rename is tried again.
        // When even that fails and the main file still exists, the tmp file is discarded.
        // Otherwise it is kept so readFromDisk can recover it.
        if (!dataFileTmp.renameTo(dataFile)) {
            if (dataFile.exists() && !dataFile.delete()) {
                Log.w(TAG, "could not delete old " + DATA_FILE);
            }
            if (!dataFileTmp.renameTo(dataFile)) {
                Log.e(TAG, "could not rename tmp to " + DATA_FILE);
                if (dataFile.exists()) dataFileTmp.delete();
            }
        }
    }
}
