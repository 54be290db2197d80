/*
 * Builds one route's combined weather and fire alerts on a single background executor. It first
 * tries a JSON file cache keyed by a fingerprint of the route's points. On a miss it starts both
 * service fetches and merges them once each has either succeeded or failed. Every result reaches
 * the listener through the main-thread handler, where the generation captured at fetch time is
 * compared with the shared counter, so a later fetchAlerts or clearCurrent keeps older results
 * from replacing the current area. Network results are written back to the cache, and reads delete
 * expired or unparsable files. The toast-once key set is only ever added to, so clearCurrent does
 * not reset it.
 */
package com.renvaren.dmdplayground.map;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renvaren.dmdplayground.map.RouteFireService.FireDetection;
import com.renvaren.dmdplayground.map.RouteWeatherService.RouteWeatherCheckpoint;
import com.renvaren.dmdplayground.map.gpx.GpxPoint;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Route-scoped safety alerts. Aggregates {@link RouteWeatherService} and
 * {@link RouteFireService} results for a single route and owns the "current
 * alert area".
 *
 * <p>Results are cached per route (deterministic key: point count + up to 10
 * sampled points + total distance) so fetching the same route again does not
 * refetch. Expired entries are rejected on read, and old cache files are
 * swept on construction.
 *
 * <p>A newer {@code fetchAlerts} call supersedes any in-flight one — stale
 * results are dropped by a generation counter, which {@link #clearCurrent()}
 * also bumps.
 */
public class RouteAlertsManager {

    private static final String TAG = "RouteAlerts";

    /** Source id used when a fetch was triggered by active navigation. */
    public static final String SOURCE_NAVIGATION = "nav";
    /** Cache freshness limit. */
    public static final long CACHE_TTL_MS = 12L * 60 * 60 * 1000;
    private static final String CACHE_DIR = "route_alerts";
    /**
     * Sweeping uses file modification time, not the stored fetchedAt. A file that is between 12
     * hours and 2 days old stays on disk until a read deletes it as expired or a sweep removes it.
     */
    private static final long CACHE_SWEEP_MS = 2L * 24 * 60 * 60 * 1000;
    /** Cache entries written with another version are ignored. */
    private static final int CACHE_VERSION = 2;

    /** One route's combined alert data. */
    public static class AlertsData {
        /**
         * sourceId is what clearIfSource matches against. routeKey comes only from the point list,
         * so two sources with the same points share one cache file.
         */
        public final String sourceId;
        public final String routeKey;
        public final String title;
        public final boolean isNavigation;
        /**
         * On the network path this is the time both fetches settled; on a cache hit it is the time
         * stored in the file, so age keeps counting from the original fetch.
         */
        public final long fetchedAtMs;
        public final List<RouteWeatherCheckpoint> weather;
        /** Null = the fire fetch failed, empty = none found. */
        @Nullable public final List<FireDetection> fires;

        /**
         * The lists are stored as given, not copied, so a caller that mutates them changes this
         * object.
         */
        public AlertsData(String sourceId, String routeKey, String title, boolean isNavigation,
                          long fetchedAtMs, List<RouteWeatherCheckpoint> weather,
                          @Nullable List<FireDetection> fires) {
            this.sourceId = sourceId;
            this.routeKey = routeKey;
            this.title = title;
            this.isNavigation = isNavigation;
            this.fetchedAtMs = fetchedAtMs;
            this.weather = weather;
            this.fires = fires;
        }

        @NonNull
        public List<RouteWeatherCheckpoint> getAdverseCheckpoints() {
            // A new list is built on every call, and hasAlerts calls this too, so each hasAlerts
            // scans every checkpoint.
            List<RouteWeatherCheckpoint> out = new ArrayList<>();
            if (weather != null) {
                for (RouteWeatherCheckpoint cp : weather) {
                    // Only checkpoints with a positive pin severity count as adverse; null entries
                    // are skipped.
                    if (cp != null && cp.getPinSeverity() > 0) out.add(cp);
                }
            }
            return out;
        }

        public int getFireCount() {
            return fires != null ? fires.size() : 0;
        }

        public boolean hasAlerts() {
            return !getAdverseCheckpoints().isEmpty() || getFireCount() > 0;
        }

        public boolean isExpired() {
            // A cached entry loaded 11 hours after its fetch reports expired one hour later,
            // because fetchedAtMs is the original time.
            return System.currentTimeMillis() - fetchedAtMs > CACHE_TTL_MS;
        }
    }

    /**
     * RouteAlertsManager posts each of its calls to this listener through the main-thread handler.
     * An error never changes the current alert area.
     */
    public interface AlertsListener {
        /** @param fromCache true when delivered from the on-disk cache (no network). */
        void onAlertsReady(@NonNull AlertsData data, boolean fromCache);
        void onAlertsError(@NonNull String sourceId, @NonNull String message);
    }

    private final Context context;
    private final RouteWeatherService weatherService;
    private final RouteFireService fireService;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One thread serializes the cache sweep, cache reads, cache writes and the setup of every
     * fetch, so two cache operations never touch the same file at once.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Written inside main-thread posts by deliver and by clearCurrent, and read without a lock by
     * getCurrent and clearIfSource.
     */
    private volatile AlertsData current;
    // Route keys already announced by a toast.
    private final Set<String> toastedKeys = new HashSet<>();
    // Bumped per fetch and on clearCurrent(); stale results are dropped.
    private final AtomicInteger fetchGeneration = new AtomicInteger();

    public RouteAlertsManager(Context context,
                              RouteWeatherService weatherService,
                              RouteFireService fireService) {
        // Only the application context is kept; it is used solely for getCacheDir.
        this.context = context.getApplicationContext();
        this.weatherService = weatherService;
        this.fireService = fireService;
        // Drop cache files older than the sweep age.
        executor.execute(this::sweepOldCacheFiles);
    }

    /** The loaded alert area, or null. May be expired until a fetch refreshes it. */
    @Nullable
    public AlertsData getCurrent() {
        return current;
    }

    /** Drops the current alert area and supersedes any in-flight fetch. */
    public void clearCurrent() {
        // The counter is bumped before nulling, so a deliver already posted sees a mismatch and
        // cannot put an older result back.
        fetchGeneration.incrementAndGet();
        current = null;
    }

    /** Clears only when the current alert area belongs to {@code sourceId}. */
    public void clearIfSource(@NonNull String sourceId) {
        AlertsData c = current;
        // When current is null or belongs to another source, nothing happens, and a fetch still in
        // flight for sourceId is not cancelled.
        if (c != null && c.sourceId.equals(sourceId)) clearCurrent();
    }

    /**
     * True the first time this route key is seen, so the toast shows once
     * per route.
     */
    public boolean shouldToastFor(@Nullable AlertsData data) {
        if (data == null) return false;
        synchronized (toastedKeys) {
            // Set.add is true only on the first insertion of a key. Keys are never removed, so a
            // route toasts once for the life of this manager.
            return toastedKeys.add(data.routeKey);
        }
    }

    /**
     * Fetches (or cache-loads) alerts for {@code points} and makes the
     * combined result the current alert area. Results are delivered on the
     * main thread. Null or too-short inputs call {@code onAlertsError}.
     */
    public void fetchAlerts(@NonNull String sourceId, @NonNull String title,
                            boolean isNavigation, @NonNull List<GpxPoint> points,
                            double maxSpacingKm, boolean forceRefresh,
                            @NonNull AlertsListener listener) {
        // This check runs before the generation bump, so a rejected call does not supersede a
        // fetch already in flight.
        if (points == null || points.size() < 2) {
            mainHandler.post(() -> listener.onAlertsError(sourceId, "Invalid route"));
            return;
        }
        // The copy is taken on the caller's thread, so later changes to the caller's list do not
        // reach the background work.
        final List<GpxPoint> route = new ArrayList<>(points);
        // Captured now; any later fetchAlerts or clearCurrent makes this value stale and its
        // results are dropped in deliver.
        final int generation = fetchGeneration.incrementAndGet();
        executor.execute(() -> {
            // The cached entry is relabelled with this call's sourceId, title and isNavigation, so
            // only the weather, fires and fetch time come from disk.
            final String routeKey = computeRouteKey(route);

            // forceRefresh only skips the read; the fresh result is still saved over the old file.
            if (!forceRefresh) {
                AlertsData cached = loadFromCache(routeKey, sourceId, title, isNavigation);
                if (cached != null) {
                    Log.d(TAG, "Cache hit for " + routeKey
                            + " (age " + ((System.currentTimeMillis() - cached.fetchedAtMs) / 60000) + " min)");
                    // Cache hits also go through deliver, so a newer fetch started meanwhile still
                    // discards them.
                    deliver(generation, cached, true, listener);
                    return;
                }
            }

            // Two independent fetches; combine when both settle.
            final Object lock = new Object();
            final AtomicReference<List<RouteWeatherCheckpoint>> weatherResult = new AtomicReference<>();
            final AtomicReference<List<FireDetection>> fireResult = new AtomicReference<>();
            final boolean[] weatherDone = {false};
            final boolean[] fireDone = {false};
            final boolean[] weatherFailed = {false};
            final boolean[] fireFailed = {false};

            final Runnable combineIfReady = () -> {
                synchronized (lock) {
                    if (!weatherDone[0] || !fireDone[0]) return;
                }
                // Nothing usable at all → surface an error instead of an
                // empty all-clear display.
                if (weatherFailed[0] && fireFailed[0]) {
                    mainHandler.post(() -> {
                        if (generation != fetchGeneration.get()) return;
                        listener.onAlertsError(sourceId, "Weather and fire data unavailable");
                    });
                    return;
                }
                // A weather failure alone gives an empty checkpoint list, while a fire failure
                // gives null fires. For example, three checkpoints plus a failed fire fetch yield
                // fires == null and getFireCount() == 0.
                List<RouteWeatherCheckpoint> w = weatherResult.get();
                AlertsData data = new AlertsData(sourceId, routeKey, title, isNavigation,
                        System.currentTimeMillis(),
                        w != null ? w : new ArrayList<>(),
                        fireFailed[0] ? null : fireResult.get());
                // The file write is queued back onto the executor, so no file I/O runs on
                // whichever thread delivered the last callback.
                executor.execute(() -> saveToCache(data));
                deliver(generation, data, false, listener);
            };

            // Sum of equirectangular segment lengths, passed to the weather service with
            // maxSpacingKm. computeRouteKey computes the same sum again separately.
            double totalKm = 0;
            for (int i = 1; i < route.size(); i++) {
                totalKm += distKm(route.get(i - 1).getLat(), route.get(i - 1).getLon(),
                        route.get(i).getLat(), route.get(i).getLon());
            }
            // Both fetches start back to back; the fire request does not wait for weather.
            weatherService.fetchRouteWeather(route, totalKm, maxSpacingKm,
                    new RouteWeatherService.RouteWeatherCallback() {
                        @Override
                        public void onWeatherReady(@NonNull List<RouteWeatherCheckpoint> cps) {
                            synchronized (lock) {
                                weatherResult.set(cps);
                                weatherDone[0] = true;
                            }
                            combineIfReady.run();
                        }

                        @Override
                        public void onError(@NonNull String message) {
                            Log.w(TAG, "Weather failed: " + message);
                            synchronized (lock) {
                                weatherFailed[0] = true;
                                weatherDone[0] = true;
                            }
                            combineIfReady.run();
                        }
                    });

            fireService.fetchRouteFires(route, new RouteFireService.RouteFireCallback() {
                @Override
                public void onFiresReady(@NonNull List<FireDetection> fires) {
                    synchronized (lock) {
                        fireResult.set(fires);
                        fireDone[0] = true;
                    }
                    combineIfReady.run();
                }

                @Override
                public void onError(@NonNull String message) {
                    Log.w(TAG, "Fires failed: " + message);
                    synchronized (lock) {
                        fireFailed[0] = true;
                        fireDone[0] = true;
                    }
                    combineIfReady.run();
                }
            });
        });
    }

    private void deliver(int generation, @NonNull AlertsData data, boolean fromCache,
                         @NonNull AlertsListener listener) {
        // Checking the generation and assigning current happen in the same main-thread task, so a
        // result superseded before that task runs never becomes current.
        mainHandler.post(() -> {
            if (generation != fetchGeneration.get()) return; // superseded
            current = data;
            listener.onAlertsReady(data, fromCache);
        });
    }

    // ── Cache ─────────────────────────────────────────────────────────────────

    private static String computeRouteKey(@NonNull List<GpxPoint> pts) {
        // The key mixes sampled coordinates, the point count and the total length into a 64-bit
        // value by XOR and multiply with wrapping long arithmetic.
        int n = pts.size();
        double totalKm = 0;
        for (int i = 1; i < n; i++) {
            totalKm += distKm(pts.get(i - 1).getLat(), pts.get(i - 1).getLon(),
                    pts.get(i).getLat(), pts.get(i).getLon());
        }
        // Sample up to 10 evenly spaced points for a content fingerprint.
        int samples = Math.min(10, n);
        long h = 1469598103934665603L;
        for (int i = 0; i < samples; i++) {
            GpxPoint p = pts.get((int) ((long) i * (n - 1) / Math.max(1, samples - 1)));
            // Coordinates are rounded to 1e-4 degrees (about 11 m of latitude), so routes that
            // differ only below that step and round to the same total length map to the same key.
            h = (h ^ Math.round(p.getLat() * 10000)) * 0x100000001b3L;
            h = (h ^ Math.round(p.getLon() * 10000)) * 0x100000001b3L;
        }
        h = (h ^ n) * 0x100000001b3L;
        // The total length is rounded to 0.1 km, so 12.34 km contributes 123.
        h = (h ^ Math.round(totalKm * 10)) * 0x100000001b3L;
        // %016x prints negative longs as unsigned hex, so every key is "ra_" plus exactly 16 hex
        // digits.
        return String.format(Locale.US, "ra_%016x", h);
    }

    // Equirectangular approximation.
    private static double distKm(double lat1, double lon1, double lat2, double lon2) {
        // The longitude difference is scaled by the cosine of the mean latitude; with a 6371 km
        // radius, 0.01° of latitude comes to about 1.112 km.
        double dLon = Math.toRadians(lon2 - lon1)
                * Math.cos(Math.toRadians((lat1 + lat2) / 2.0));
        double dLat = Math.toRadians(lat2 - lat1);
        return Math.sqrt(dLon * dLon + dLat * dLat) * 6371.0;
    }

    @NonNull
    private File cacheFileFor(@NonNull String routeKey) {
        File dir = new File(context.getCacheDir(), CACHE_DIR);
        // mkdirs runs on each lookup and its result is ignored; if it fails, the later read or
        // write throws and is caught.
        if (!dir.exists()) dir.mkdirs();
        return new File(dir, routeKey + ".json");
    }

    @Nullable
    private AlertsData loadFromCache(@NonNull String routeKey, @NonNull String sourceId,
                                     @NonNull String title, boolean isNavigation) {
        File file = cacheFileFor(routeKey);
        if (!file.exists()) return null;
        try (FileInputStream fis = new FileInputStream(file)) {
            // One read fills a buffer sized to the file, and only the bytes it returned are
            // decoded. An empty file returns null without being deleted.
            byte[] buf = new byte[(int) file.length()];
            int read = fis.read(buf);
            if (read <= 0) return null;
            JSONObject root = new JSONObject(
                    new String(buf, 0, read, StandardCharsets.UTF_8));
            // A version mismatch returns null but keeps the file, which the next save overwrites
            // or the sweep removes.
            if (root.optInt("version", 0) != CACHE_VERSION) return null;
            // A missing fetchedAt defaults to 0, which always exceeds the TTL, so such a file is
            // deleted.
            long fetchedAt = root.optLong("fetchedAt", 0);
            if (System.currentTimeMillis() - fetchedAt > CACHE_TTL_MS) {
                //noinspection ResultOfMethodCallIgnored
                file.delete();
                return null;
            }
            List<RouteWeatherCheckpoint> weather = new ArrayList<>();
            JSONArray wArr = root.optJSONArray("weather");
            if (wArr != null) {
                for (int i = 0; i < wArr.length(); i++) {
                    weather.add(RouteWeatherCheckpoint.fromJson(wArr.getJSONObject(i)));
                }
            }
            // A missing "fires" key restores null, meaning the fire fetch failed; an empty array
            // means none were found. saveToCache omits the key exactly when fires is null.
            List<FireDetection> fires = null;
            if (root.has("fires")) {
                fires = new ArrayList<>();
                JSONArray fArr = root.getJSONArray("fires");
                for (int i = 0; i < fArr.length(); i++) {
                    fires.add(FireDetection.fromJson(fArr.getJSONObject(i)));
                }
            }
            return new AlertsData(sourceId, routeKey, title, isNavigation,
                    fetchedAt, weather, fires);
        } catch (Exception e) {
            Log.w(TAG, "Cache read failed for " + routeKey + ": " + e.getMessage());
            //noinspection ResultOfMethodCallIgnored
            file.delete();
            return null;
        }
    }

    private void saveToCache(@NonNull AlertsData data) {
        try {
            JSONObject root = new JSONObject();
            root.put("version", CACHE_VERSION);
            root.put("fetchedAt", data.fetchedAtMs);
            JSONArray wArr = new JSONArray();
            if (data.weather != null) {
                for (RouteWeatherCheckpoint cp : data.weather) wArr.put(cp.toJson());
            }
            root.put("weather", wArr);
            if (data.fires != null) {
                JSONArray fArr = new JSONArray();
                for (FireDetection f : data.fires) fArr.put(f.toJson());
                root.put("fires", fArr);
            }
            File file = cacheFileFor(data.routeKey);
            // Overwriting refreshes the file's modification time, which is what the sweep
            // compares.
            try (FileOutputStream fos = new FileOutputStream(file)) {
                fos.write(root.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            Log.w(TAG, "Cache write failed: " + e.getMessage());
        }
    }

    /** Deletes cache files untouched for 2+ days. Opportunistic, best-effort. */
    private void sweepOldCacheFiles() {
        try {
            File dir = new File(context.getCacheDir(), CACHE_DIR);
            File[] files = dir.listFiles();
            // listFiles returns null when the directory does not exist yet.
            if (files == null) return;
            long cutoff = System.currentTimeMillis() - CACHE_SWEEP_MS;
            for (File f : files) {
                if (f.lastModified() < cutoff) {
                    //noinspection ResultOfMethodCallIgnored
                    f.delete();
                }
            }
        } catch (Exception ignored) { /* best effort */ }
    }

    public void shutdown() {
        // This interrupts the running task and drops queued cache writes and fetch setups. Posts
        // already on the main handler still run, and the injected services are not shut down here.
        executor.shutdownNow();
    }
}
