package com.renvaren.dmdplayground.map.offline;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Data store for downloaded map entries.
 * Reads/writes a JSON array to SharedPreferences.
 * Thread-safe: every public method synchronizes on a private lock.
 */
public class MapDataStore {

    private static final String TAG = "MapDataStore";
    private static final String PREFS_NAME = "DMDPlayground_Maps";
    private static final String KEY_DOWNLOADED_MAPS = "downloaded_maps";

    private final SharedPreferences prefs;
    /**
     * Guards each read-modify-write: every mutator parses the whole list, changes it and writes it
     * back, so two unsynchronized adds could each drop the other's row.
     */
    private final Object lock = new Object();

    public MapDataStore(Context context) {
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Get all downloaded map entries.
     */
    public List<DownloadedMapEntry> getAllMaps() {
        synchronized (lock) {
            // The list is parsed again on every call, so changes made to it are not stored unless
            // passed back through addMap, updateMap or replaceMap.
            return readMaps();
        }
    }

    /**
     * Add a new map entry. Replaces if same ID exists.
     */
    public void addMap(DownloadedMapEntry entry) {
        synchronized (lock) {
            List<DownloadedMapEntry> maps = readMaps();
            // Remove existing with same ID
            maps.removeIf(m -> m.getId() != null && m.getId().equals(entry.getId()));
            maps.add(entry);
            writeMaps(maps);
        }
    }

    /**
     * Update an existing map entry by ID.
     */
    public void updateMap(DownloadedMapEntry entry) {
        synchronized (lock) {
            List<DownloadedMapEntry> maps = readMaps();
            for (int i = 0; i < maps.size(); i++) {
                // Only the first row with this ID is replaced; later rows carrying the same ID
                // stay as they are.
                if (maps.get(i).getId() != null && maps.get(i).getId().equals(entry.getId())) {
                    maps.set(i, entry);
                    writeMaps(maps);
                    return;
                }
            }
            // If not found, add it
            maps.add(entry);
            writeMaps(maps);
        }
    }

    /**
     * Atomically replaces the entry with {@code oldId} (and any entry already
     * carrying {@code entry.getId()}) by {@code entry}, in a single read + write.
     */
    public void replaceMap(String oldId, DownloadedMapEntry entry) {
        // A null entry is ignored. A null oldId removes nothing by old ID, so only rows already
        // carrying the new ID are dropped.
        if (entry == null) return;
        synchronized (lock) {
            List<DownloadedMapEntry> maps = readMaps();
            String newId = entry.getId();
            maps.removeIf(m -> {
                String id = m.getId();
                if (id == null) return false;
                // Removing both the old and the new ID means a re-ID cannot leave two rows with
                // the new ID.
                return id.equals(oldId) || (newId != null && id.equals(newId));
            });
            // The replacement goes to the end of the list, not into the old row's position.
            maps.add(entry);
            writeMaps(maps);
        }
    }

    /**
     * Collapse downloaded-map rows that refer to the same source URL. Keeps one
     * survivor per URL (preferring an in-progress row, then the loaded row) and
     * merges the survivor's state from the rows it replaces so nothing is lost.
     * Rows with no URL are left untouched.
     *
     * @return number of duplicate rows removed (0 = store was already clean)
     */
    public int dedupeDownloadedMaps() {
        synchronized (lock) {
            List<DownloadedMapEntry> maps = readMaps();
            // A LinkedHashMap keeps URLs in first-seen order, so surviving rows keep their
            // relative order.
            Map<String, DownloadedMapEntry> byUrl = new LinkedHashMap<>();
            List<DownloadedMapEntry> urlless = new ArrayList<>();
            int removed = 0;

            for (DownloadedMapEntry entry : maps) {
                String url = entry.getUrl();
                if (url == null || url.isEmpty()) {
                    urlless.add(entry);
                    continue;
                }
                DownloadedMapEntry existing = byUrl.get(url);
                if (existing == null) {
                    byUrl.put(url, entry);
                    continue;
                }
                // Counts every collapsed row. For example, three rows sharing one URL give removed
                // = 2.
                removed++;
                // Keep the row that represents active/real data: a running
                // download wins first, then load=true beats load=false.
                DownloadedMapEntry survivor =
                        existing.isDownloading() ? existing
                                : entry.isDownloading() ? entry
                                : existing.isLoad() ? existing : entry;
                DownloadedMapEntry loser = (survivor == existing) ? entry : existing;
                // Flags are OR-ed into the survivor, so it carries the union of both rows' state.
                // A kept downloading row also takes load=true from the loser.
                if (loser.isLoad()) survivor.setLoad(true);
                if (loser.isDownloading()) survivor.setDownloading(true);
                if (loser.isUpdateAvailable()) survivor.setUpdateAvailable(true);
                // The loser's path is copied only when the survivor has none; it may itself be
                // null or empty.
                if (survivor.getPath() == null || survivor.getPath().isEmpty()) {
                    survivor.setPath(loser.getPath());
                }
                // The survivor is mutated in place and may be the later row, so the stored value
                // for this URL can change between iterations.
                byUrl.put(url, survivor);
            }

            // Nothing was collapsed, so the stored JSON is left unwritten.
            if (removed == 0) return 0;

            List<DownloadedMapEntry> cleaned = new ArrayList<>(byUrl.values());
            // URL-less rows are moved after all rows that have a URL, which changes their position
            // in the stored list.
            cleaned.addAll(urlless);
            writeMaps(cleaned);
            android.util.Log.d(TAG, "De-duplicated downloaded maps: removed " + removed
                    + " duplicate row(s), " + maps.size() + " -> " + cleaned.size());
            return removed;
        }
    }

    /**
     * Remove a map entry by ID.
     */
    public void deleteMap(String id) {
        synchronized (lock) {
            List<DownloadedMapEntry> maps = readMaps();
            maps.removeIf(m -> m.getId() != null && m.getId().equals(id));
            writeMaps(maps);
        }
    }

    /**
     * Find a map entry by ID. Returns null if not found.
     */
    public DownloadedMapEntry getMapById(String id) {
        synchronized (lock) {
            List<DownloadedMapEntry> maps = readMaps();
            for (DownloadedMapEntry m : maps) {
                if (m.getId() != null && m.getId().equals(id)) {
                    // Returns the first row with this ID.
                    return m;
                }
            }
            return null;
        }
    }

    /**
     * Find a map entry by country name. Returns null if not found.
     */
    public DownloadedMapEntry getMapByCountry(String country) {
        synchronized (lock) {
            List<DownloadedMapEntry> maps = readMaps();
            for (DownloadedMapEntry m : maps) {
                // Exact, case-sensitive match; the first matching row wins.
                if (m.getCountry() != null && m.getCountry().equals(country)) {
                    return m;
                }
            }
            return null;
        }
    }

    /**
     * Get all loaded (installed) maps.
     */
    public List<DownloadedMapEntry> getLoadedMaps() {
        synchronized (lock) {
            List<DownloadedMapEntry> maps = readMaps();
            List<DownloadedMapEntry> loaded = new ArrayList<>();
            for (DownloadedMapEntry m : maps) {
                // A row that is both loaded and downloading is excluded. Keep this filter in sync
                // with getLoadedMapCount.
                if (m.isLoad() && !m.isDownloading()) {
                    loaded.add(m);
                }
            }
            return loaded;
        }
    }

    /**
     * Get all currently downloading maps.
     */
    public List<DownloadedMapEntry> getDownloadingMaps() {
        synchronized (lock) {
            List<DownloadedMapEntry> maps = readMaps();
            List<DownloadedMapEntry> downloading = new ArrayList<>();
            for (DownloadedMapEntry m : maps) {
                if (m.isDownloading()) {
                    downloading.add(m);
                }
            }
            return downloading;
        }
    }

    /**
     * Get count of maps that need a re-download.
     */
    public int getUpdateAvailableCount() {
        synchronized (lock) {
            List<DownloadedMapEntry> maps = readMaps();
            int count = 0;
            for (DownloadedMapEntry m : maps) {
                if (m.needsRedownload()) {
                    count++;
                }
            }
            return count;
        }
    }

    /**
     * Get count of loaded (installed) maps.
     */
    public int getLoadedMapCount() {
        synchronized (lock) {
            List<DownloadedMapEntry> maps = readMaps();
            int count = 0;
            for (DownloadedMapEntry m : maps) {
                // Same filter as getLoadedMaps, so the count matches that list's size.
                if (m.isLoad() && !m.isDownloading()) {
                    count++;
                }
            }
            return count;
        }
    }

    // =========================================================================
    // Private helpers
    // =========================================================================

    private List<DownloadedMapEntry> readMaps() {
        List<DownloadedMapEntry> result = new ArrayList<>();
        // A missing key reads as an empty array, so a fresh install yields an empty list.
        String json = prefs.getString(KEY_DOWNLOADED_MAPS, "[]");
        try {
            JSONArray arr = new JSONArray(json);
            for (int i = 0; i < arr.length(); i++) {
                result.add(DownloadedMapEntry.fromJson(arr.getJSONObject(i)));
            }
        } catch (JSONException e) {
            // Rows parsed before the failure are still returned. The next write stores only those
            // rows.
            android.util.Log.e(TAG, "Failed to read maps from prefs: " + e.getMessage());
        }
        return result;
    }

    private void writeMaps(List<DownloadedMapEntry> maps) {
        try {
            JSONArray arr = new JSONArray();
            for (DownloadedMapEntry entry : maps) {
                arr.put(entry.toJson());
            }
            // apply() updates the in-memory preferences at once and commits to disk
            // asynchronously, so the next readMaps already sees this value.
            prefs.edit().putString(KEY_DOWNLOADED_MAPS, arr.toString()).apply();
        } catch (JSONException e) {
            // Nothing is written when serialization fails, so the previously stored array stays in
            // place.
            android.util.Log.e(TAG, "Failed to write maps to prefs: " + e.getMessage());
        }
    }
}
