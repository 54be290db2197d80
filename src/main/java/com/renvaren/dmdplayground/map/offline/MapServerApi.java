/*
 * Fetches the map catalog as a JSON array from one fixed HTTP endpoint and turns each element into
 * a MapServerEntry. fetchMapList links each entry to a matching local download record from
 * MapDataStore and writes ID, URL, path and update-flag changes back to the store. It runs on a
 * per-instance single-thread executor and posts its result to the main thread.
 * fetchEntryForRefresh instead blocks the caller and returns one fresh entry. The static helpers
 * group a fetched list into continents and groups with counts, and filter it for those nodes.
 * onDestroy stops the executor, after which fetchMapList calls are dropped without any callback.
 */
package com.renvaren.dmdplayground.map.offline;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.renvaren.dmdplayground.utils.HubHttpClient;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class MapServerApi {

    private static final String TAG = "MapServerApi";

    /**
     * Both fetch paths read this endpoint and parse its whole body as a top-level JSON array.
     */
    private static final String API_URL  = "https://catalog.example/api/maps_catalog.php";

    /**
     * Both methods are only ever called through mainHandler, so implementations run on the main
     * thread.
     */
    public interface MapListCallback {
        void onSuccess(List<MapServerEntry> maps);
        void onError(String message);
    }

    /**
     * With one worker thread, fetchMapList calls on an instance run one at a time in submission
     * order, so their read-merge-write passes over the data store never interleave.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());


    /**
     * Returns at once. When the queued task runs, it ends by posting onSuccess with the merged,
     * sorted list, or onError for any Exception thrown while fetching, parsing or merging.
     */
    public void fetchMapList(MapDataStore dataStore, MapListCallback callback) {
        safeExecute(() -> {
            try {
                // A new client is built per call, with 20-second connect, read and write timeouts
                // and a 45-second cap on the whole call.
                OkHttpClient client = HubHttpClient.newBuilder()
                    .connectTimeout(20, TimeUnit.SECONDS)
                    .readTimeout(20, TimeUnit.SECONDS)
                    .writeTimeout(20, TimeUnit.SECONDS)
                    .callTimeout(45, TimeUnit.SECONDS)
                    .build();
                Request.Builder reqBuilder = new Request.Builder().url(API_URL).get();
                // These no-cache headers ask intermediate caches not to serve a stale catalog.
                reqBuilder.header("Cache-Control", "no-cache, no-store, must-revalidate");
                reqBuilder.header("Pragma", "no-cache");
                Request request = reqBuilder.build();

                // Try-with-resources closes the response on every exit, including the early error
                // return below.
                try (Response response = client.newCall(request).execute()) {
                    // A non-2xx status or a missing body is reported as "Server returned <code>",
                    // for example "Server returned 503".
                    if (!response.isSuccessful() || response.body() == null) {
                        String msg = "Server returned " + response.code();
                        Log.e(TAG, msg);
                        mainHandler.post(() -> callback.onError(msg));
                        return;
                    }

                    // string() reads the entire body. JSONArray throws if the text is not an
                    // array, which lands in the outer catch and becomes onError.
                    String json = response.body().string();
                    JSONArray arr = new JSONArray(json);

                    // Merge local bookkeeping into the server entries. Matching
                    // prefers ID, then path, then URL, then a unique pathless region.
                    dataStore.dedupeDownloadedMaps();
                    // The local list is read once, after deduplication. Rows are mutated in place
                    // below, so later server entries are matched against already re-keyed IDs and
                    // filled-in paths.
                    List<DownloadedMapEntry> locals = dataStore.getAllMaps();
                    List<MapServerEntry> maps = new ArrayList<>();
                    for (int i = 0; i < arr.length(); i++) {
                        MapServerEntry entry = MapServerEntry.fromServerJson(arr.getJSONObject(i));
                        DownloadedMapEntry local = findLocalMatch(locals, entry);
                        if (local != null) {
                            String serverId = entry.getServerId();
                            // When the server gives a non-empty ID that differs from the local
                            // one, the local row is re-keyed. Its id, url and path are overwritten
                            // from the server, and replaceMap receives the old ID. For example, a
                            // local row "a1" matched by path to server ID "m42" becomes "m42"
                            // through replaceMap("a1", local).
                            if (serverId != null && !serverId.isEmpty()
                                    && !serverId.equals(local.getId())) {
                                String oldId = local.getId();
                                local.setId(serverId);
                                local.setUrl(entry.getUrl());
                                local.setPath(entry.getPath());
                                dataStore.replaceMap(oldId, local);
                            } else if (local.getPath() == null || local.getPath().isEmpty()) {
                                local.setPath(entry.getPath());
                                dataStore.updateMap(local);
                            }
                            // The local row is attached whenever a match was found, even if
                            // nothing was written to the store.
                            entry.setLocalEntry(local);
                            // Rows that are mid-download are not flagged. This code only ever sets
                            // the flag to true and never clears it.
                            if (entry.updateAvailable() && !local.isDownloading()) {
                                local.setUpdateAvailable(true);
                                dataStore.updateMap(local);
                            }
                        }
                        // Every server entry is returned, whether or not a local match was found.
                        maps.add(entry);
                    }

                    // Sorted by the display form of the country under UK collation.
                    // Collections.sort is stable, so entries with the same display country keep
                    // the server's order.
                    Collator collator = Collator.getInstance(Locale.UK);
                    Collections.sort(maps, (a, b) ->
                        collator.compare(MapNames.display(a.getCountry()), MapNames.display(b.getCountry())));

                    Log.d(TAG, "Fetched " + maps.size() + " maps from server");
                    mainHandler.post(() -> callback.onSuccess(maps));
                }
            } catch (Exception e) {
                // e.getMessage() can be null, and onError then receives null.
                Log.e(TAG, "Failed to fetch map list: " + e.getMessage(), e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    /**
     * Tries ID, path, URL and then region, and returns from the first pass that finds a hit. If
     * the ID matches row A and the path matches row B, A is returned.
     */
    private static DownloadedMapEntry findLocalMatch(List<DownloadedMapEntry> locals,
                                                     MapServerEntry server) {
        if (locals == null || server == null) return null;
        String serverId = server.getServerId();
        String path = server.getPath();
        String url = server.getUrl();
        // Empty keys are skipped in every pass, so an empty server value never matches a local row
        // whose field is also empty.
        if (serverId != null && !serverId.isEmpty()) {
            for (DownloadedMapEntry local : locals) {
                if (serverId.equals(local.getId())) return local;
            }
        }
        if (path != null && !path.isEmpty()) {
            for (DownloadedMapEntry local : locals) {
                if (path.equals(local.getPath())) return local;
            }
        }
        if (url != null && !url.isEmpty()) {
            for (DownloadedMapEntry local : locals) {
                if (url.equals(local.getUrl())) return local;
            }
        }

        // Final fallback: only a unique pathless local row of the same region
        // is accepted; ambiguous matches are left unmatched.
        return matchPathlessByRegion(locals, server);
    }

    private static DownloadedMapEntry matchPathlessByRegion(List<DownloadedMapEntry> locals,
                                                            MapServerEntry server) {
        // Both sides are normalised by regionKey, so " South_America " and "south america" compare
        // as "south-america".
        String country = regionKey(server.getCountry());
        String continent = regionKey(server.getContinent());
        // Without both a country and a continent there is no region to compare, so this fallback
        // matches nothing.
        if (country.isEmpty() || continent.isEmpty()) return null;
        DownloadedMapEntry match = null;
        for (DownloadedMapEntry local : locals) {
            // Only non-null rows with no path and the same normalised country and continent count
            // as candidates.
            if (local == null
                    || (local.getPath() != null && !local.getPath().isEmpty())
                    || !country.equals(regionKey(local.getCountry()))
                    || !continent.equals(regionKey(local.getContinent()))) {
                continue;
            }
            // A second candidate makes the match ambiguous, and null is returned immediately.
            if (match != null) return null;
            match = local;
        }
        return match;
    }

    private static String regionKey(String value) {
        // Null maps to "", which the caller treats as a missing region.
        if (value == null) return "";
        return value.trim().toLowerCase(Locale.ROOT)
            .replace('_', '-')
            .replace(' ', '-');
    }

    /**
     * Fetches the server catalog and returns the fresh entry matching the
     * supplied row by server ID, then path, then country. Performs a blocking
     * network call, so it must run on a worker thread.
     */
    public static MapServerEntry fetchEntryForRefresh(MapServerEntry target) {
        if (target == null) return null;
        String targetId = target.getServerId();
        String targetPath = target.getPath();
        String targetCountry = target.getCountry();
        boolean hasId = targetId != null && !targetId.isEmpty();
        boolean hasPath = targetPath != null && !targetPath.isEmpty();
        boolean hasCountry = targetCountry != null && !targetCountry.isEmpty();
        // Without any usable key the network call is skipped. The method returns null on every
        // failure, including HTTP errors, no match and exceptions, and never throws an Exception.
        if (!hasId && !hasPath && !hasCountry) return null;

        // This description names only the strongest key present and is used only in log messages.
        String targetDesc = hasId ? "id=" + targetId
            : hasPath ? "path=" + targetPath
            : "country=" + targetCountry;

        try {
            OkHttpClient client = HubHttpClient.newBuilder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .callTimeout(45, TimeUnit.SECONDS)
                .build();

            Request req = new Request.Builder()
                .url(API_URL).get()
                .header("Cache-Control", "no-cache, no-store, must-revalidate")
                .header("Pragma", "no-cache")
                .build();

            try (Response resp = client.newCall(req).execute()) {
                if (!resp.isSuccessful() || resp.body() == null) {
                    Log.w(TAG, "Catalog refresh HTTP " + resp.code()
                        + " for " + targetDesc);
                    return null;
                }

                JSONArray arr = new JSONArray(resp.body().string());

                // The ID pass parses every element. The path and country passes below compare raw
                // JSON fields and parse only the element that matches.
                if (hasId) {
                    for (int i = 0; i < arr.length(); i++) {
                        MapServerEntry e = MapServerEntry.fromServerJson(arr.getJSONObject(i));
                        if (targetId.equals(e.getServerId())) return e;
                    }
                }

                if (hasPath) {
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject o = arr.getJSONObject(i);
                        // optString defaults to "", and hasPath guarantees a non-empty target, so
                        // elements without a "path" field never match.
                        if (targetPath.equals(o.optString("path", ""))) {
                            return MapServerEntry.fromServerJson(o);
                        }
                    }
                }

                if (hasCountry) {
                    // Country is only a fallback after ID and path found no match.
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject o = arr.getJSONObject(i);
                        // Country comparison ignores case, and the first element in array order
                        // wins when several share a country.
                        if (targetCountry.equalsIgnoreCase(o.optString("country", ""))) {
                            return MapServerEntry.fromServerJson(o);
                        }
                    }
                }

                Log.w(TAG, "Catalog refresh: entry not found for " + targetDesc);
            }
        } catch (Exception e) {
            Log.w(TAG, "Catalog refresh failed for " + targetDesc + ": " + e.getMessage());
        }
        return null;
    }

    /**
     * Country-only lookup. It may choose the wrong profile when the country
     * has several maps.
     */
    @Deprecated
    public static MapServerEntry fetchEntryByCountrySync(String country) {
        // The hint carries only a country, so fetchEntryForRefresh skips the ID and path passes
        // and goes straight to the country pass.
        if (country == null || country.isEmpty()) return null;
        MapServerEntry hint = new MapServerEntry();
        hint.setCountry(country);
        return fetchEntryForRefresh(hint);
    }

    // ------------------------------------------------------------------
    //  Hierarchy extraction helpers (run on caller's thread)
    // ------------------------------------------------------------------

    /** Summary counters for a node in the continent -> group hierarchy. */
    public static class ContinentInfo {
        public final String name;
        /**
         * Counters start at zero and are filled in by extractContinents.
         */
        public int mapCount;
        public int updateCount;

        public ContinentInfo(String name) {
            this.name = name;
            this.mapCount = 0;
            this.updateCount = 0;
        }
    }

    /**
     * Has the same shape as ContinentInfo, filled in by extractGroupsInContinent for groups within
     * one continent.
     */
    public static class GroupInfo {
        public final String name;
        public int mapCount;
        public int updateCount;

        public GroupInfo(String name) {
            this.name = name;
            this.mapCount = 0;
            this.updateCount = 0;
        }
    }

    /**
     * Extracts distinct continents from map entries, sorted alphabetically,
     * with per-continent map/update counts.
     */
    public static List<ContinentInfo>
                                          extractContinents(List<MapServerEntry> maps) {
        // Finds the existing node by a linear search. For example, [Europe, Europe(update), Asia,
        // no continent] yields Asia 1/0 and Europe 2/1.
        List<ContinentInfo> continents = new ArrayList<>();
        for (MapServerEntry m : maps) {
            String c = m.getContinent();
            // Entries with a null or empty continent are not counted under any node.
            if (c == null || c.isEmpty()) continue;
            ContinentInfo info = null;
            for (ContinentInfo ci : continents) {
                if (ci.name.equals(c)) {
                    info = ci;
                    break;
                }
            }
            if (info == null) {
                info = new ContinentInfo(c);
                continents.add(info);
            }
            info.mapCount++;
            if (m.updateAvailable()) info.updateCount++;
        }
        // Sorted by the raw continent name under UK collation; display names are not used here.
        Collator collator = Collator.getInstance(Locale.UK);
        Collections
                .sort(continents, (a, b) ->
                collator.compare(a.name, b.name));
        return continents;
    }

    /** Returns maps belonging to a given continent. */
    public static List<MapServerEntry>
                                          filterByContinent(List<MapServerEntry> maps, String continent) {
        List<MapServerEntry> result = new ArrayList<>();
        for (MapServerEntry m : maps) {
            // The match is exact and case-sensitive, and continent must be non-null or equals
            // throws.
            if (continent.equals(m.getContinent())) result.add(m);
        }
        return result;
    }

    /**
     * Extracts distinct groups within a continent, sorted alphabetically,
     * each with per-group map/update counts.
     */
    public static List<GroupInfo>
                                      extractGroupsInContinent(List<MapServerEntry> maps, String continent) {
        List<GroupInfo> groups = new ArrayList<>();
        for (MapServerEntry m : maps) {
            // The continent is matched exactly, as in filterByContinent, so counts line up with
            // that filter's results.
            if (!continent.equals(m.getContinent())) continue;
            String g = m.getGroup();
            // Ungrouped maps are left out here. filterUngroupedInContinent returns them, so the
            // groups plus the ungrouped list cover the continent.
            if (g == null || g.isEmpty()) continue;
            GroupInfo info = null;
            for (GroupInfo gi : groups) {
                if (gi.name.equals(g)) {
                    info = gi;
                    break;
                }
            }
            if (info == null) {
                info = new GroupInfo(g);
                groups.add(info);
            }
            info.mapCount++;
            if (m.updateAvailable()) info.updateCount++;
        }
        Collator collator = Collator.getInstance(Locale.UK);
        Collections
                .sort(groups, (a, b) ->
                collator.compare(a.name, b.name));
        return groups;
    }

    /** Returns maps in a continent that have no group assigned. */
    public static List<MapServerEntry>
                                          filterUngroupedInContinent(List<MapServerEntry> maps, String continent) {
        List<MapServerEntry> result = new ArrayList<>();
        for (MapServerEntry m : maps) {
            if (!continent.equals(m.getContinent())) continue;
            String g = m.getGroup();
            // A null or empty group counts as ungrouped, the same rule extractGroupsInContinent
            // uses when it skips entries.
            if (g != null && !g.isEmpty()) continue;
            result.add(m);
        }
        return result;
    }

    /** Returns maps belonging to a specific group within a continent. */
    public static List<MapServerEntry>
                                          filterByGroup(List<MapServerEntry> maps, String continent,
                                                        String group) {
        List<MapServerEntry> result = new ArrayList<>();
        for (MapServerEntry m : maps) {
            if (!continent.equals(m.getContinent())) continue;
            // group must be non-null; an entry with a null group never matches.
            if (!group.equals(m.getGroup())) continue;
            result.add(m);
        }
        return result;
    }

    public void onDestroy() {
        // Queued fetches that have not started are discarded without running, so their callbacks
        // never fire.
        executor.shutdownNow();
    }

    private void safeExecute(Runnable runnable) {
        // After shutdown the task is dropped silently, and the caller gets no callback.
        if (executor.isShutdown()) return;
        try {
            executor.execute(runnable);
        } catch (RejectedExecutionException ignored) {
            // Executor was shut down between the check and execute - safe to ignore.
        }
    }
}
