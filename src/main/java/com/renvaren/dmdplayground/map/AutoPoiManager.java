/*
 * Keeps up to three chosen POI categories resolved to nearby points of interest while location
 * updates arrive. onLocationUpdate stores the newest fix, and a self-reposting runnable on a
 * private HandlerThread calls tick about once per second. tick picks a search mode and then does
 * one of two things: a full search, which opens the POI files, queries each category and caches
 * the hits, or a cheaper pass that re-derives distances from the cached hits. Both paths hand
 * their lists to the listener through a main-thread Handler. Settings are stored per profile in
 * SharedPreferences, with unprefixed legacy keys read as a fallback for profile slot 0. Each
 * setter persists its value, drops the cache and posts a tick.
 */
package com.renvaren.dmdplayground.map;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import com.renvaren.dmdplayground.R;
import com.renvaren.dmdplayground.map.gpx.GpxProgressTracker;
import com.renvaren.dmdplayground.profile.ProfileManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Tag;
import org.mapsforge.poi.android.storage.AndroidPoiPersistenceManagerFactory;
import org.mapsforge.poi.storage.PoiCategory;
import org.mapsforge.poi.storage.PoiCategoryManager;
import org.mapsforge.poi.storage.PoiFileInfo;
import org.mapsforge.poi.storage.PoiPersistenceManager;
import org.mapsforge.poi.storage.PointOfInterest;
import org.mapsforge.poi.storage.WhitelistPoiCategoryFilter;

/**
 * Finds the nearest POIs for up to 3 selected categories on a background thread and
 * reports them to a listener on the main thread.
 *
 * Search modes:
 * - AROUND_USER — no track and stopped / no bearing: plain radius search
 * - ALONG_TRACK — active GPX route: POIs must lie within a corridor around the
 *   remaining track, sampled along the route ahead
 * - AHEAD_OF_BEARING — no track, moving with a bearing: POIs inside a cone ahead
 * Re-query is driven by movement, cache age, or a large heading change (ahead-of-bearing).
 */
public class AutoPoiManager {

    /** How results are selected relative to the user. */
    public enum SearchMode { ALONG_TRACK, AHEAD_OF_BEARING, AROUND_USER }

    private static final String TAG = "AutoPoiManager";

    public static final double ON_LINE_THRESHOLD_M = 500.0;

    /**
     * Delay between runs of refreshRunnable; each run does either a cache refresh or a full
     * search.
     */
    private static final long DISTANCE_REFRESH_MS = 1000L;

    /** Up/down thresholds for mode hysteresis (m/s). */
    private static final float MODE_SPEED_ENTER_MOVING_MS = 2.5f;
    /**
     * The gap between 1.5 and 2.5 m/s keeps the mode from flipping at one steady speed. At 2.0 m/s
     * the mode stays AHEAD_OF_BEARING if it was already that, and stays AROUND_USER otherwise.
     */
    private static final float MODE_SPEED_LEAVE_MOVING_MS = 1.5f;

    /**
     * Used twice. tick asks the tracker for only this much track to decide whether ALONG_TRACK
     * applies. The along-track scan loop uses it as the point past which scanning goes on only
     * while nothing has been found and the line is not marked dry.
     */
    private static final double ALONG_TRACK_LOOKAHEAD_M = 20_000.0;
    /**
     * The scan loop and its debug text treat track point index i as lying i * 500 m ahead, and the
     * sampling stride sliceStep is counted in these steps.
     */
    private static final double TRACK_SAMPLE_INTERVAL_M = 500.0;
    /** POIs up to this far behind the current position are still accepted. */
    private static final double PASSED_POI_GRACE_M = 50.0;

    /**
     * shouldRequery compares these against the distance from cacheLocation. Around-user hits get
     * fresh straight-line distances on every cache refresh, so that mode re-queries only after
     * 1000 m.
     */
    private static final double REQUERY_MOVE_AROUND_USER_M = 1000.0;
    private static final double REQUERY_MOVE_ALONG_TRACK_M = 500.0;
    private static final double REQUERY_MOVE_AHEAD_OF_BEARING_M = 500.0;
    /**
     * Checked only in AHEAD_OF_BEARING, against cacheBearing saved by the last full search.
     */
    private static final double REQUERY_BEARING_DELTA_DEG = 45.0;

    /**
     * A POI is kept when its bearing differs from the heading by at most 45 degrees on either
     * side, so the cone spans 90 degrees.
     */
    private static final double CONE_HALF_ANGLE_DEG = 45.0;

    /**
     * Each key below is written through profileKey. The bare key is read only as a slot-0 fallback
     * by readBool, readStr and readInt.
     */
    private static final String PREFS_NAME = "auto_poi";
    private static final String KEY_SLOT_PREFIX = "slot_";
    private static final String KEY_ENABLED = "enabled";
    private static final String KEY_RADIUS = "search_radius_m";
    private static final String KEY_EXTEND_IF_NONE = "extend_if_none";
    /**
     * Equal to MIN_RADIUS_M, so the default passes through clampRadius unchanged.
     */
    private static final int DEFAULT_RADIUS_M = 500;

    /**
     * clampRadius enforces this range on load and on set. Through alongTrackCorridorM it also
     * bounds the corridor width.
     */
    public static final int MIN_RADIUS_M = 500;
    public static final int MAX_RADIUS_M = 10_000;

    /** Fallback radii tried in order when the regular search found nothing. */
    private static final int[] EXTEND_TIERS_M = {10_000, 25_000, 50_000, 100_000};

    private static final boolean DEFAULT_EXTEND_IF_NONE = true;
    /**
     * Maps each UI category key to the category titles looked up in the POI databases.
     * queryPoiDatabase whitelists every title it finds in a file's category tree. runFullSearch
     * skips a slot whose key is absent here, so that slot gets no row.
     */
    private static final java.util.Map<String, List<String>> CATEGORY_DB_TITLES = new HashMap<>();

    static {
        CATEGORY_DB_TITLES.put("Fuel", Arrays.asList("Fuel stations"));
        CATEGORY_DB_TITLES.put("Accommodation", Arrays.asList("Hotels", "Hostels", "Guest houses", "Chalets", "Motels", "Alpine huts"));
        CATEGORY_DB_TITLES.put("Restaurant", Arrays.asList("Restaurants", "Fast food restaurants"));
        CATEGORY_DB_TITLES.put("Cafe & Bar", Arrays.asList("Cafes", "Pubs", "Bars", "Beer gardens"));
        CATEGORY_DB_TITLES.put("Shop", Arrays.asList("Supermarkets", "Convenience", "Hardware", "Bakeries", "Tobacco", "Mobile phones", "Optician shops", "Department stores"));
        CATEGORY_DB_TITLES.put("Moto Repair", Arrays.asList("Motorcycles"));
        CATEGORY_DB_TITLES.put("Car Repair", Arrays.asList("Car repairs"));
        CATEGORY_DB_TITLES.put("Parking", Arrays.asList("Car parking places", "Motorcycle parking places"));
        CATEGORY_DB_TITLES.put("Rental & Wash", Arrays.asList("Car rental stations", "Car washing stations"));
        CATEGORY_DB_TITLES.put("EV Charging", Arrays.asList("Electric vehicle charging facilities"));
        CATEGORY_DB_TITLES.put("Bank & ATM", Arrays.asList("Banks", "ATMs and cash points"));
        CATEGORY_DB_TITLES.put("WC & Water", Arrays.asList("Public toilets", "Drinking water sources"));
        CATEGORY_DB_TITLES.put("Camping", Arrays.asList("Camp sites", "Caravan sites", "Public grills"));
        CATEGORY_DB_TITLES.put("Recreation", Arrays.asList("Parks", "Gardens", "Rest areas", "Playgrounds", "Swimming pools"));
        CATEGORY_DB_TITLES.put("Picnic Sites", Arrays.asList("Picnic sites"));
        CATEGORY_DB_TITLES.put("Nature", Arrays.asList("Nature reserves", "Spring", "Volcano", "Mountain pass", "Waterfalls", "Geyser"));
        CATEGORY_DB_TITLES.put("Hospital", Arrays.asList("Hospitals"));
        CATEGORY_DB_TITLES.put("Pharmacy", Arrays.asList("Pharmacies"));
        CATEGORY_DB_TITLES.put("Tourism", Arrays.asList("Attractions", "Museums", "Zoos", "Artworks", "Marinas", "Churches, mosques, temples"));
        CATEGORY_DB_TITLES.put("Viewpoints", Arrays.asList("Viewpoints"));
        CATEGORY_DB_TITLES.put("Historic", Arrays.asList("Ruins", "Forts", "Castles", "Monuments", "Battlefields", "Memorials", "Archaeological sites", "Lighthouses", "Wrecks", "Wayside crosses", "Wayside shrines"));
        CATEGORY_DB_TITLES.put("Transport", Arrays.asList("Bus stops", "Taxi stands", "Airports", "Helipads", "Ferry terminals", "Stations"));
        CATEGORY_DB_TITLES.put("Entertainment", Arrays.asList("Theatres and operas", "Stadiums", "Nightclubs (Dancing)", "Dancing places", "Cinemas"));
        CATEGORY_DB_TITLES.put("Government", Arrays.asList("Border controls", "Town halls", "Police stations", "Community centers"));
    }

    /**
     * Tag keys copied into AutoPoiResult.extraTags. A key that has its own case in the switch in
     * queryPoiDatabase is handled by that case before this set is consulted.
     */
    private static final Set<String> EXTRA_TAG_KEYS = new HashSet<>(Arrays.asList(
            "amenity", "shop", "tourism", "leisure", "historic",
            "cuisine", "opening_hours", "operator", "brand",
            "wheelchair", "internet_access",
            "addr:housenumber", "addr:city", "addr:postcode", "addr:country",
            "ele", "fee", "stars", "denomination", "religion"
    ));

    /**
     * Null, unknown keys and "Tourism" all resolve to the attraction icon.
     */
    public static int getCategoryIconRes(String key) {
        if (key == null) return R.drawable.ic_poi_attraction;
        switch (key) {
            case "Fuel": return R.drawable.ic_poi_gas_station;
            case "Accommodation": return R.drawable.ic_poi_lodging_hotel;
            case "Restaurant": return R.drawable.ic_poi_food;
            case "Cafe & Bar": return R.drawable.ic_poi_coffe_bar;
            case "Shop": return R.drawable.ic_poi_convinience_store;
            case "Moto Repair": return R.drawable.ic_poi_bike_repair;
            case "Car Repair": return R.drawable.ic_poi_car_repair;
            case "Parking": return R.drawable.ic_poi_parking;
            case "Rental & Wash": return R.drawable.ic_poi_renting;
            case "EV Charging": return R.drawable.ic_poi_ev_charging;
            case "Bank & ATM": return R.drawable.ic_poi_atm;
            case "WC & Water": return R.drawable.ic_poi_water_drink_refill;
            case "Camping": return R.drawable.ic_poi_campground;
            case "Recreation": return R.drawable.ic_poi_activity_park;
            case "Picnic Sites": return R.drawable.ic_poi_picnic_rest;
            case "Nature": return R.drawable.ic_poi_natural_park;
            case "Hospital": return R.drawable.ic_poi_hospital;
            case "Pharmacy": return R.drawable.ic_poi_pharmacy;
            case "Tourism": return R.drawable.ic_poi_attraction;
            case "Viewpoints": return R.drawable.ic_poi_viewpoint;
            case "Historic": return R.drawable.ic_poi_museum_tourist;
            case "Transport": return R.drawable.ic_poi_transport;
            case "Entertainment": return R.drawable.ic_poi_entertainment;
            case "Government": return R.drawable.ic_poi_police;
            default: return R.drawable.ic_poi_attraction;
        }
    }

    /**
     * Returns a fixed-size list built on each call with the same 24 keys that CATEGORY_DB_TITLES
     * and getCategoryIconRes handle.
     */
    public static List<String> getAvailableCategoryKeys() {
        return Arrays.asList(
                "Fuel", "Accommodation", "Restaurant", "Cafe & Bar", "Shop",
                "Moto Repair", "Car Repair", "Parking", "Rental & Wash", "EV Charging",
                "Bank & ATM", "WC & Water", "Camping", "Recreation", "Picnic Sites",
                "Nature", "Hospital", "Pharmacy", "Tourism", "Viewpoints",
                "Historic", "Transport", "Entertainment", "Government"
        );
    }

    /**
     * Snapshot handed to the listener. For along-track corridor hits, distanceM is the distance
     * ahead along the line plus the perpendicular offset. In the other modes, and for
     * extend-fallback hits, it is the straight-line distance from the user.
     */
    public static class AutoPoiResult {
        public final String slotCategoryKey;
        public final String name;
        public final double lat;
        public final double lon;
        public final double distanceM;
        public final String phone;
        public final String website;
        public final String address;
        public final java.util.Map<String, String> extraTags;
        /** Distance in meters to the active GPX line; -1 if not computed. */
        public final double distFromLineM;

        public AutoPoiResult(String slotCategoryKey, String name, double lat, double lon, double distanceM,
                             String phone, String website, String address,
                             java.util.Map<String, String> extraTags, double distFromLineM) {
            this.slotCategoryKey = slotCategoryKey;
            this.name = name;
            this.lat = lat;
            this.lon = lon;
            this.distanceM = distanceM;
            this.phone = phone;
            this.website = website;
            this.address = address;
            // A null map becomes an empty map, so listeners can iterate extraTags without a null
            // check.
            this.extraTags = (extraTags == null) ? Collections.<String, String>emptyMap() : extraTags;
            this.distFromLineM = distFromLineM;
        }
    }

    /**
     * One row per active category. primary is the nearest result, and secondary is the first one
     * at least MIN_SECONDARY_GAP_M farther away, or null.
     */
    public static class AutoPoiSlotResult {
        public final String categoryKey;
        public final AutoPoiResult primary;
        public final AutoPoiResult secondary;
        public AutoPoiSlotResult(String categoryKey, AutoPoiResult primary, AutoPoiResult secondary) {
            this.categoryKey = categoryKey;
            this.primary = primary;
            this.secondary = secondary;
        }
    }

    private final Context context;
    private final SharedPreferences prefs;
    /**
     * Every listener callback goes through this handler, so listeners run on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Both fields become null in onDestroy. Every poster checks for null first, so calls after
     * destroy do nothing.
     */
    private Handler backgroundHandler;
    private HandlerThread backgroundThread;

    private boolean enabled;
    /**
     * Three category keys indexed by slot. A null or empty entry means the slot is unused, and
     * tick collects the remaining ones in slot order.
     */
    private final String[] selectedSlots = new String[3];

    private int searchRadiusM;
    private boolean extendIfNone;

    /**
     * Written by setPoiFiles on the caller's thread and read by openPoiManagers on the background
     * thread. Marked volatile so that a replaced list is seen.
     */
    private volatile List<File> poiFiles = Collections.emptyList();
    /**
     * Replaced with a new list after each full search or posting cache refresh. It is the same
     * list the listener receives.
     */
    private volatile List<AutoPoiResult> lastAllResults = Collections.emptyList();

    public List<AutoPoiResult> getAllResults() {
        return lastAllResults;
    }
    private ResultListener resultListener;
    private GpxProgressTracker gpxProgressTracker;

    /**
     * Written by onLocationUpdate and read once at the start of tick, so each tick works on one
     * fix.
     */
    private volatile Location lastLocation;
    /**
     * True while a refreshRunnable chain is queued or running. It keeps ensureRefreshScheduled
     * from starting a second self-reposting chain.
     */
    private volatile boolean refreshScheduled = false;

    /**
     * Hits per category from the last full search, with distM measured from cacheLocation. The map
     * is replaced as a whole rather than edited, and an empty map forces the next tick into a full
     * search.
     */
    private java.util.Map<String, List<PoiHit>> cacheByCategory = new HashMap<>();
    /**
     * Per-category mark set when an along-track scan over the whole remaining line found nothing.
     * It stores the GPX line-points array (compared by reference as a freshness token) and the
     * snapped cumulative distance. While the line is unchanged and the position has not moved
     * back before that distance, the scan beyond the lookahead is skipped.
     * All access is on the background thread.
     */
    private final java.util.Map<String, DryMark> extensionDryMarks = new HashMap<>();

    /**
     * lineToken is compared with ==, so a rebuilt line array counts as a change even when the
     * geometry is the same.
     */
    private static final class DryMark {
        final Object lineToken;
        final double cumM;
        DryMark(Object lineToken, double cumM) { this.lineToken = lineToken; this.cumM = cumM; }
    }

    /**
     * State at the last full search. shouldRequery compares the current fix against these values,
     * and cacheMode is also the previous mode used for hysteresis in determineMode.
     */
    private SearchMode cacheMode;
    private float cacheBearing;
    private Location cacheLocation;
    private long cacheTimestampMs;

    /**
     * Forces a full search at least every 60 s, even when standing still.
     */
    private static final long MAX_CACHE_AGE_MS = 60_000L;

    /**
     * Called on the main thread by postResults. allResults holds every result of every category in
     * slot order, not only the primary and secondary picks.
     */
    public interface ResultListener {
        void onAutoPoiUpdate(List<AutoPoiSlotResult> results, List<AutoPoiResult> allResults, SearchMode mode);
    }

    /**
     * Stores the application context, loads the active profile's settings and starts the worker
     * thread. No search runs until the manager is enabled and a location has arrived.
     */
    public AutoPoiManager(Context context) {
        this.context = context.getApplicationContext();
        this.prefs = this.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        loadSettings();
        startBackgroundThread();
    }

    /**
     * Reads every setting for the active profile. A missing slot stays null, and an out-of-range
     * stored radius is clamped on read.
     */
    private void loadSettings() {
        enabled = readBool(KEY_ENABLED, false);
        for (int i = 0; i < 3; i++) {
            selectedSlots[i] = readStr(KEY_SLOT_PREFIX + i, null);
        }
        searchRadiusM = clampRadius(readInt(KEY_RADIUS, DEFAULT_RADIUS_M));
        extendIfNone = readBool(KEY_EXTEND_IF_NONE, DEFAULT_EXTEND_IF_NONE);

        // Migrate the legacy "only_on_line" boolean: when it was set, reset the radius to 500 and drop the key.
        if (prefs.contains(profileKey("only_on_line")) || (isSlotZero() && prefs.contains("only_on_line"))) {
            SharedPreferences.Editor editor = prefs.edit();
            if (readBool("only_on_line", false)) {
                searchRadiusM = 500;
                editor.putInt(profileKey(KEY_RADIUS), searchRadiusM);
            }
            editor.remove(profileKey("only_on_line"));
            if (isSlotZero()) editor.remove("only_on_line");
            editor.apply();
        }
    }

    /**
     * For example, 200 becomes 500 and 15000 becomes 10000.
     */
    private static int clampRadius(int radius) {
        return Math.max(MIN_RADIUS_M, Math.min(MAX_RADIUS_M, radius));
    }

    // ---- Per-profile settings resolution ----

    public void reloadForActiveProfile() {
        // Loads the profile that is now active. The cache is dropped because its slots and radius
        // may differ, and a single tick is posted so the new slots show without waiting for
        // movement.
        loadSettings();
        invalidateCache();
        if (enabled && backgroundHandler != null) {
            backgroundHandler.post(this::tick);
        }
    }

    private String profileKey(String base) {
        // The active profile is resolved on every call, so reads and writes follow profile
        // switches without extra bookkeeping.
        return ProfileManager.getInstance(context).activeKey(base);
    }

    private boolean isSlotZero() {
        return ProfileManager.getInstance(context).getActiveSlotId() == 0;
    }

    private boolean readBool(String base, boolean def) {
        // Lookup order is the profile-scoped key first, then the bare key but only in slot 0, then
        // the default. readStr and readInt follow the same order.
        String pk = profileKey(base);
        if (prefs.contains(pk)) return prefs.getBoolean(pk, def);
        if (isSlotZero() && prefs.contains(base)) return prefs.getBoolean(base, def);
        return def;
    }

    private String readStr(String base, String def) {
        String pk = profileKey(base);
        if (prefs.contains(pk)) return prefs.getString(pk, def);
        if (isSlotZero() && prefs.contains(base)) return prefs.getString(base, def);
        return def;
    }

    private int readInt(String base, int def) {
        String pk = profileKey(base);
        if (prefs.contains(pk)) return prefs.getInt(pk, def);
        if (isSlotZero() && prefs.contains(base)) return prefs.getInt(base, def);
        return def;
    }

    private void startBackgroundThread() {
        // One looper thread runs all ticks in order, which is why the cache fields and
        // extensionDryMarks need no locking among themselves.
        backgroundThread = new HandlerThread("AutoPoiManager");
        backgroundThread.start();
        backgroundHandler = new Handler(backgroundThread.getLooper());
    }

    public void setResultListener(ResultListener listener) {
        this.resultListener = listener;
    }

    public void setPoiFiles(List<File> files) {
        // The list is stored as given, and a null list becomes an empty one, so full searches open
        // no files and return only empty lists. The hit cache is left in place, and new files take
        // effect at the next full search.
        poiFiles = (files != null) ? files : Collections.<File>emptyList();
        // Dry marks depend on the file set, so a new set starts without them.
        Handler bg = backgroundHandler;
        // Posted rather than cleared directly, so the clear happens on the thread that owns
        // extensionDryMarks.
        if (bg != null) bg.post(extensionDryMarks::clear);
    }

    public void setGpxProgressTracker(GpxProgressTracker tracker) {
        this.gpxProgressTracker = tracker;
    }

    public void onLocationUpdate(Location location) {
        // Only stores the fix and makes sure the periodic loop is running. All searching happens
        // on the background thread.
        lastLocation = location;
        ensureRefreshScheduled();
    }

    public boolean isEnabled() { return enabled; }

    public void setEnabled(boolean enabled) {
        // Disabling posts empty results so the UI clears. A queued refreshRunnable sees enabled as
        // false on its next run and ends the chain.
        this.enabled = enabled;
        prefs.edit().putBoolean(profileKey(KEY_ENABLED), enabled).apply();
        if (enabled) {
            ensureRefreshScheduled();
        } else {
            invalidateCache();
            postResults(Collections.<AutoPoiSlotResult>emptyList(),
                    Collections.<AutoPoiResult>emptyList(),
                    SearchMode.AROUND_USER);
        }
    }

    public String getSlot(int idx) {
        // Out-of-range indexes return null, the same value as an empty slot.
        if (idx >= 0 && idx < 3) return selectedSlots[idx];
        return null;
    }

    public void setSlot(int idx, String categoryKey) {
        if (idx < 0 || idx >= 3) return;
        // A null key clears the slot. The cache is dropped and a tick posted, so the new category
        // is searched at once.
        selectedSlots[idx] = categoryKey;
        prefs.edit().putString(profileKey(KEY_SLOT_PREFIX + idx), categoryKey).apply();
        invalidateCache();
        if (enabled && backgroundHandler != null) {
            backgroundHandler.post(this::tick);
        }
    }

    public int getSearchRadiusM() { return searchRadiusM; }

    public void setSearchRadiusM(int radiusM) {
        // The value stored in prefs is the clamped one, so a later load reads the same radius.
        this.searchRadiusM = clampRadius(radiusM);
        prefs.edit().putInt(profileKey(KEY_RADIUS), this.searchRadiusM).apply();
        onCorridorSettingChanged();
    }

    public boolean isExtendIfNone() { return extendIfNone; }

    public void setExtendIfNone(boolean extend) {
        this.extendIfNone = extend;
        prefs.edit().putBoolean(profileKey(KEY_EXTEND_IF_NONE), extend).apply();
        onCorridorSettingChanged();
    }

    /** Radius / extend change invalidates every cached answer and dry mark. */
    private void onCorridorSettingChanged() {
        invalidateCache();
        Handler bg = backgroundHandler;
        if (bg != null) {
            bg.post(extensionDryMarks::clear);
            if (enabled) bg.post(this::tick);
        }
    }

    public void onDestroy() {
        // Queued work is removed before the thread quits, so no tick runs after destroy. Nulling
        // the handler turns later posts from setters into no-ops.
        if (backgroundHandler != null) {
            backgroundHandler.removeCallbacksAndMessages(null);
        }
        mainHandler.removeCallbacksAndMessages(null);
        if (backgroundThread != null) {
            backgroundThread.quitSafely();
            backgroundThread = null;
            backgroundHandler = null;
        }
        resultListener = null;
        gpxProgressTracker = null;
    }

    private void ensureRefreshScheduled() {
        // Does nothing while disabled, while a chain is already queued, or after destroy.
        if (!enabled || refreshScheduled || backgroundHandler == null) return;
        refreshScheduled = true;
        backgroundHandler.post(refreshRunnable);
    }

    private void invalidateCache() {
        // A new empty map makes the next tick's needsQuery true. cacheMode and cacheLocation are
        // reset for the same effect.
        cacheByCategory = new HashMap<>();
        cacheMode = null;
        cacheLocation = null;
        cacheTimestampMs = 0L;
    }

    /**
     * Reposts itself every DISTANCE_REFRESH_MS while enabled. On stopping it clears
     * refreshScheduled so ensureRefreshScheduled can start a new chain.
     */
    private final Runnable refreshRunnable = new Runnable() {
        @Override public void run() {
            tick();
            if (enabled && backgroundHandler != null) {
                backgroundHandler.postDelayed(this, DISTANCE_REFRESH_MS);
            } else {
                refreshScheduled = false;
            }
        }
    };

    private void tick() {
        Location loc = lastLocation;
        // No fix yet or disabled means no work and no posted result.
        if (loc == null || !enabled) return;

        List<String> activeSlots = new ArrayList<>();
        for (String key : selectedSlots) {
            if (key != null && !key.isEmpty()) activeSlots.add(key);
        }
        // With no slots selected, an empty result is posted so any previous rows are cleared.
        if (activeSlots.isEmpty()) {
            invalidateCache();
            postResults(Collections.<AutoPoiSlotResult>emptyList(),
                    Collections.<AutoPoiResult>emptyList(),
                    SearchMode.AROUND_USER);
            return;
        }

        // Only 20 km of track is requested here. It serves just to decide whether an active route
        // exists, and runFullSearch fetches the whole remaining line itself.
        List<double[]> trackPoints = (gpxProgressTracker != null)
                ? gpxProgressTracker.getTrackAheadPoints(ALONG_TRACK_LOOKAHEAD_M, TRACK_SAMPLE_INTERVAL_M)
                : null;
        SearchMode mode = determineMode(loc, trackPoints, cacheMode);

        long nowMs = System.currentTimeMillis();
        // Any one of these forces a full search. Otherwise the cached hits are re-ranked against
        // the new fix.
        boolean needsQuery = cacheByCategory.isEmpty()
                || cacheMode != mode
                || cacheLocation == null
                || cacheContainsStaleSlots(activeSlots)
                || shouldRequery(mode, loc, nowMs, activeSlots);

        if (!needsQuery) {
            refreshFromCache(loc, mode, activeSlots);
            return;
        }

        runFullSearch(loc, mode, activeSlots, nowMs);
    }

    private SearchMode determineMode(Location loc,
                                     List<double[]> trackPoints,
                                     SearchMode prevMode) {
        // An active track always wins. Without one, a fix lacking a bearing is always AROUND_USER.
        if (trackPoints != null && !trackPoints.isEmpty()) return SearchMode.ALONG_TRACK;
        if (!loc.hasBearing()) return SearchMode.AROUND_USER;

        // A fix with a bearing but no speed counts as 0 m/s and so falls back to AROUND_USER.
        float speedMs = loc.hasSpeed() ? loc.getSpeed() : 0f;
        if (prevMode == SearchMode.AHEAD_OF_BEARING) {
            return (speedMs < MODE_SPEED_LEAVE_MOVING_MS) ? SearchMode.AROUND_USER : SearchMode.AHEAD_OF_BEARING;
        }
        return (speedMs > MODE_SPEED_ENTER_MOVING_MS) ? SearchMode.AHEAD_OF_BEARING : SearchMode.AROUND_USER;
    }

    private boolean cacheContainsStaleSlots(List<String> activeSlots) {
        // Detects slots chosen after the last full search. A category searched with no hits still
        // has an entry holding an empty list, so it is not counted as missing.
        for (String slot : activeSlots) {
            if (!cacheByCategory.containsKey(slot)) return true;
        }
        return false;
    }

    private boolean shouldRequery(SearchMode mode, Location loc, long nowMs,
                                  List<String> activeSlots) {
        Location cachedLoc = cacheLocation;
        // These checks repeat ones in tick so the method gives a safe answer on its own.
        if (cacheByCategory.isEmpty() || cachedLoc == null) return true;
        if (cacheMode != mode) return true;
        if (nowMs - cacheTimestampMs > MAX_CACHE_AGE_MS) return true;
        // Distance in meters between the cached fix and the current one.
        double moved = cachedLoc.distanceTo(loc);
        switch (mode) {
            case ALONG_TRACK: {
                // Position-based: re-query once we've moved far enough, which advances
                // the search window along the track.
                return moved > REQUERY_MOVE_ALONG_TRACK_M;
            }
            case AHEAD_OF_BEARING: {
                if (moved > REQUERY_MOVE_AHEAD_OF_BEARING_M) return true;
                if (loc.hasBearing()) {
                    // For example, a cached bearing of 350 and a heading of 10 give -340, which
                    // normalizes to 20. That is under 45, so no re-query.
                    double d = normalizeBearing(loc.getBearing() - cacheBearing);
                    return Math.abs(d) > REQUERY_BEARING_DELTA_DEG;
                }
                return false;
            }
            case AROUND_USER:
            default:
                return moved > REQUERY_MOVE_AROUND_USER_M;
        }
    }

    /**
     * Recomputes distances from cached hits without touching the databases, then re-sorts and
     * posts.
     */
    private void refreshFromCache(Location loc, SearchMode mode, List<String> activeSlots) {
        // decimate distance-only refreshes — slot rows don't need 1 Hz distance updates
        if ((refreshFromCacheTicks++ & 1) == 1) return;

        LatLong userPos = new LatLong(loc.getLatitude(), loc.getLongitude());
        Location cachedLoc = cacheLocation;
        // Without a cached fix, no movement is assumed, which leaves along-track distances at
        // their cached values.
        double moved = (cachedLoc != null) ? cachedLoc.distanceTo(loc) : 0.0;

        List<AutoPoiSlotResult> slotResults = new ArrayList<>();
        List<AutoPoiResult> allResults = new ArrayList<>();
        for (String categoryKey : activeSlots) {
            List<PoiHit> hits = cacheByCategory.get(categoryKey);
            if (hits == null || hits.isEmpty()) continue;

            // Hits are copied so the cached entries keep distances measured from cacheLocation.
            // Each refresh then starts from the original values rather than from the previous
            // refresh.
            List<PoiHit> hitsCopy = new ArrayList<>(hits.size());
            for (PoiHit hit : hits) {
                PoiHit copy = new PoiHit();
                copy.name = hit.name;
                copy.lat = hit.lat;
                copy.lon = hit.lon;
                copy.phone = hit.phone;
                copy.website = hit.website;
                copy.address = hit.address;
                copy.extraTags = hit.extraTags;
                copy.distFromLineM = hit.distFromLineM;
                copy.alongAheadM = hit.alongAheadM;
                copy.offRouteFallback = hit.offRouteFallback;

                if (mode == SearchMode.ALONG_TRACK) {
                    // Subtracts the distance moved, but never goes below the hit's distance to the
                    // line. For example, distM 3000, moved 400 and line distance 200 give 2600.
                    // After moving 3000 m the result is 200, because 0 is below the floor. A hit
                    // whose distFromLineM is -1 floors at 0.
                    copy.distM = Math.max(Math.max(0.0, hit.distFromLineM), hit.distM - moved);
                } else {
                    LatLong poiPos = new LatLong(hit.lat, hit.lon);
                    // Outside along-track mode, distances are straight-line from the current fix.
                    copy.distM = userPos.sphericalDistance(poiPos);
                }
                hitsCopy.add(copy);
            }
            // Needed because the new distances can change the order, and buildSlotResult takes
            // index 0 as the nearest.
            Collections.sort(hitsCopy, (a, b) -> Double.compare(a.distM, b.distM));

            List<AutoPoiResult> builtResults = new ArrayList<>();
            for (PoiHit hit : hitsCopy) {
                builtResults.add(new AutoPoiResult(categoryKey, hit.name,
                        hit.lat, hit.lon, hit.distM, hit.phone, hit.website, hit.address,
                        hit.extraTags, hit.distFromLineM));
            }

            allResults.addAll(builtResults);
            AutoPoiSlotResult slot = buildSlotResult(categoryKey, builtResults);
            if (slot != null) slotResults.add(slot);
        }
        lastAllResults = allResults;
        postResults(slotResults, allResults, mode);
    }

    /**
     * Minimum extra distance, in meters, between a slot's primary and its secondary.
     */
    private static final double MIN_SECONDARY_GAP_M = 300.0;

    /**
     * Expects results sorted by ascending distanceM. With a primary at 800 m and candidates at 900
     * m and 1200 m, the secondary is the 1200 m one, since only its gap of 400 reaches 300.
     */
    private AutoPoiSlotResult buildSlotResult(String categoryKey, List<AutoPoiResult> all) {
        if (all.isEmpty()) return null;
        AutoPoiResult primary = all.get(0);
        AutoPoiResult secondary = null;
        // Find first POI at least MIN_SECONDARY_GAP_M effectively farther than primary so that
        // the "next" POI is genuinely further along (not a near-duplicate shadow).
        for (int i = 1; i < all.size(); i++) {
            AutoPoiResult candidate = all.get(i);
            if (candidate.distanceM - primary.distanceM >= MIN_SECONDARY_GAP_M) {
                secondary = candidate;
                break;
            }
        }
        return new AutoPoiSlotResult(categoryKey, primary, secondary);
    }

    private void runFullSearch(Location loc, SearchMode mode, List<String> activeSlots, long nowMs) {
        // Resetting the counter makes the first cache refresh after a full search post rather than
        // skip.
        refreshFromCacheTicks = 0;
        dbg("fullSearch mode=" + mode + " slots=" + activeSlots
                + " radius=" + searchRadiusM + " extend=" + extendIfNone
                + " @" + loc.getLatitude() + "," + loc.getLongitude());
        // An unbounded lookahead returns the whole remaining line. The scan loop can then keep
        // looking past 20 km when nothing is nearer.
        List<double[]> trackPoints = (mode == SearchMode.ALONG_TRACK && gpxProgressTracker != null)
                ? gpxProgressTracker.getTrackAheadPoints(Double.MAX_VALUE, TRACK_SAMPLE_INTERVAL_M)
                : null;

        // Files are opened once per full search and closed in finally, so an exception while
        // searching still releases every opened database.
        List<PoiPersistenceManager> managers = openPoiManagers();
        try {
            java.util.Map<String, List<PoiHit>> freshCache = new HashMap<>();
            List<AutoPoiSlotResult> slotResults = new ArrayList<>();
            List<AutoPoiResult> allResults = new ArrayList<>();
            for (String categoryKey : activeSlots) {
                List<String> dbTitles = CATEGORY_DB_TITLES.get(categoryKey);
                // Keys without database titles are skipped and get no cache entry.
                if (dbTitles == null || dbTitles.isEmpty()) continue;

                List<PoiHit> hits = searchCategoryHits(categoryKey, dbTitles, trackPoints, loc, managers, mode);

                // record each hit's distance to the active line
                GpxProgressTracker gpxTracker = gpxProgressTracker;
                // Filled in every mode whenever a tracker is set. Without one, distFromLineM stays
                // -1.
                if (gpxTracker != null) {
                    for (PoiHit h : hits) {
                        h.distFromLineM = gpxTracker.distanceToActiveLineMeters(h.lat, h.lon);
                    }
                }
                // Stored even when empty, so cacheContainsStaleSlots sees the slot as searched.
                freshCache.put(categoryKey, hits);

                List<AutoPoiResult> builtResults = new ArrayList<>(hits.size());
                for (PoiHit hit : hits) {
                    builtResults.add(new AutoPoiResult(categoryKey, hit.name,
                            hit.lat, hit.lon, hit.distM, hit.phone, hit.website, hit.address,
                            hit.extraTags, hit.distFromLineM));
                }
                dbg("result " + categoryKey + ": raw=" + hits.size() + " afterFilter=" + builtResults.size()
                        + (builtResults.isEmpty() ? " (EMPTY SLOT)" : " first='" + builtResults.get(0).name
                        + "' " + Math.round(builtResults.get(0).distanceM) + "m line="
                        + Math.round(builtResults.get(0).distFromLineM) + "m"));
                allResults.addAll(builtResults);
                AutoPoiSlotResult slot = buildSlotResult(categoryKey, builtResults);
                if (slot != null) slotResults.add(slot);
            }
            // The cache fields change only after every category has been searched, so an exception
            // partway through leaves the previous cache in place.
            cacheByCategory = freshCache;
            cacheMode = mode;
            cacheLocation = loc;
            // Without a bearing, 0 is stored, and shouldRequery then compares later headings
            // against north.
            cacheBearing = loc.hasBearing() ? loc.getBearing() : 0f;
            cacheTimestampMs = nowMs;
            lastAllResults = allResults;
            postResults(slotResults, allResults, mode);
        } finally {
            closePoiManagers(managers);
        }
    }

    private List<PoiPersistenceManager> openPoiManagers() {
        // Missing files are skipped and invalid databases are closed right away. An opening error
        // is logged and only that file is dropped, so the other files are still searched.
        List<PoiPersistenceManager> managers = new ArrayList<>();
        for (File pf : poiFiles) {
            if (!pf.exists()) continue;
            try {
                PoiPersistenceManager pm = AndroidPoiPersistenceManagerFactory.getPoiPersistenceManager(pf.getAbsolutePath(), true);
                if (pm.isValidDataBase()) {
                    managers.add(pm);
                } else {
                    try {
                        pm.close();
                    } catch (Exception ignored) {}
                }
            } catch (Exception e) {
                Log.e(TAG, "Error opening " + pf.getName() + ": " + e.getMessage());
            }
        }
        return managers;
    }

    private void closePoiManagers(List<PoiPersistenceManager> managers) {
        // Close failures are ignored so one bad handle does not stop the rest from closing.
        for (PoiPersistenceManager pm : managers) {
            try {
                pm.close();
            } catch (Exception ignored) {}
        }
    }

    /**
     * Returns at most 10 hits for one category, chosen by mode: a corridor scan along the track, a
     * heading cone, or a plain disc. Then comes an optional widening fallback, de-duplication, and
     * selection by distance.
     */
    private List<PoiHit> searchCategoryHits(
            String categoryKey,
            List<String> dbTitles,
            List<double[]> trackPoints,
            Location loc,
            List<PoiPersistenceManager> managers,
            SearchMode mode) {

        LatLong userLatLong = new LatLong(loc.getLatitude(), loc.getLongitude());
        List<PoiHit> filteredHits = new ArrayList<>();

        if (mode == SearchMode.ALONG_TRACK && trackPoints != null) {
            GpxProgressTracker gpx = gpxProgressTracker;
            GpxProgressTracker.TunnelSnapshot snap = (gpx != null) ? gpx.getTunnelSnapshot() : null;
            // Accept only candidates whose projection onto the line lies within the corridor.
            final double corridorM = alongTrackCorridorM();

            // If the whole remaining line was already scanned empty for this category and the
            // geometry hasn't changed, skip scanning beyond the lookahead.
            final boolean knownDry = isExtensionKnownDry(categoryKey, snap);

            // Query radius scales with the corridor; the sampling step and per-point limit follow
            // so neighbouring query discs overlap.
            int queryRadius = (int) Math.max(3000, corridorM * 1.2);
            int sliceStep   = Math.max(4, (int) Math.round((queryRadius * 0.67) / TRACK_SAMPLE_INTERVAL_M));
            int desiredCap  = Math.max(10, sliceStep * 10 / 4);
            int perPointLimit = Math.min(40, desiredCap);
            dbg("scan " + categoryKey + ": trackPts=" + trackPoints.size()
                    + " (" + Math.round((trackPoints.size() * TRACK_SAMPLE_INTERVAL_M) / 1000) + "km)"
                    + " snap=" + (snap != null) + " knownDry=" + knownDry + " managers=" + managers.size()
                    + " corridor=" + Math.round(corridorM) + "m qRadius=" + queryRadius + "m step="
                    + Math.round(sliceStep * TRACK_SAMPLE_INTERVAL_M) + "m limit=" + perPointLimit
                    + " extend=" + extendIfNone);

            // Past the lookahead distance, keep scanning only while nothing was found and the
            // line isn't known to be dry.
            for (int i = 0; i < trackPoints.size() && !(i * TRACK_SAMPLE_INTERVAL_M > ALONG_TRACK_LOOKAHEAD_M && (knownDry || !filteredHits.isEmpty())); i += sliceStep) {
                double[] ptLatLon = trackPoints.get(i);
                LatLong ptLatLong = new LatLong(ptLatLon[0], ptLatLon[1]);
                List<PoiHit> radiusHits = queryPoiDatabase(dbTitles, ptLatLong, queryRadius, perPointLimit, ptLatLong, managers, categoryKey);

                for (PoiHit hit : radiusHits) {
                    // Index 0 is read as the perpendicular distance to the line, and index 1 as
                    // the position along the line in cumulative meters.
                    double[] projInfo = GpxProgressTracker.projectOntoLine(snap, hit.lat, hit.lon);
                    if (projInfo == null) continue;
                    double perpDist = projInfo[0];
                    // Negative values lie behind the current snapped position on the line.
                    double aheadDist = projInfo[1] - snap.snappedCumDistM;
                    // Example: a POI 30 m behind passes with aheadDist -30. One 80 m behind is
                    // rejected, as is anything wider than the corridor.
                    if (perpDist > corridorM || aheadDist < -PASSED_POI_GRACE_M) {
                        // diagnostic: exactly what was rejected, and why
                        if (perpDist <= corridorM * 4.0) {
                            dbg(categoryKey + " REJECT '" + hit.name + "' perp=" + Math.round(perpDist)
                                    + "m ahead=" + Math.round(aheadDist) + "m @" + hit.lat + "," + hit.lon);
                        }
                        continue;
                    }
                    // route distance: perpendicular off the line + distance ahead.
                    hit.distM = Math.max(0.0, aheadDist) + perpDist;
                    hit.alongAheadM = Math.max(0.0, aheadDist);
                    dbg(categoryKey + " ACCEPT '" + hit.name + "' perp=" + Math.round(perpDist)
                            + "m ahead=" + Math.round(aheadDist) + "m @" + hit.lat + "," + hit.lon);
                    filteredHits.add(hit);
                }
            }

            // If the entire remaining line came back empty, mark it dry so subsequent ticks skip the
            // extra scan until the geometry changes.  Bail on null snapshot.
            if (filteredHits.isEmpty() && !knownDry && snap != null && !managers.isEmpty()) {
                extensionDryMarks.put(categoryKey, new DryMark(snap.linePoints, snap.snappedCumDistM));
                dbg(categoryKey + " DRY-MARK whole remaining line empty (cum="
                        + Math.round(snap.snappedCumDistM) + "m)");
            }
        } else if (mode == SearchMode.AHEAD_OF_BEARING && loc.hasBearing()) {
            float heading = loc.getBearing();
            // The disc holds the 20 nearest hits, and the cone test then keeps those within 45
            // degrees of the heading.
            List<PoiHit> inRadius = queryPoiDatabase(dbTitles, userLatLong, searchRadiusM, 20, userLatLong, managers, categoryKey);
            for (PoiHit hit : inRadius) {
                double bearingToPoi = bearingBetween(loc.getLatitude(), loc.getLongitude(), hit.lat, hit.lon);
                double diff = Math.abs(normalizeBearing(bearingToPoi - heading));
                if (diff <= CONE_HALF_ANGLE_DEG) filteredHits.add(hit);
            }
            // When nothing lies in the cone, the nearest hit in the disc is used instead, since
            // queryPoiDatabase returns hits sorted by distance.
            if (filteredHits.isEmpty() && !inRadius.isEmpty()) {
                filteredHits.add(inRadius.get(0));
            }
        } else {
            // Plain disc around the user, holding the 10 nearest hits.
            filteredHits.addAll(queryPoiDatabase(dbTitles, userLatLong, searchRadiusM, 10, userLatLong, managers, categoryKey));
        }

        // If nothing was found, query growing discs around the user and stop at the first
        // non-empty tier so the closest results are used.
        if (filteredHits.isEmpty() && extendIfNone && !managers.isEmpty()) {
            // Tiers not larger than the user radius are skipped. With a 10000 m radius the first
            // tier tried is 25000 m. The loop stops at the first tier that returns anything.
            for (int tierM : EXTEND_TIERS_M) {
                if (tierM <= searchRadiusM) continue;
                List<PoiHit> tierHits = queryPoiDatabase(dbTitles, userLatLong, tierM, 10, userLatLong, managers, categoryKey);
                if (!tierHits.isEmpty()) {
                    // These hits keep alongAheadM at -1, so selectAlongTrackTop leaves them out of
                    // its bins and they can only fill leftover places.
                    for (PoiHit hit : tierHits) hit.offRouteFallback = true;
                    filteredHits.addAll(tierHits);
                    dbg(categoryKey + " EXTEND fired at " + (tierM / 1000) + "km: " + tierHits.size() + " hits");
                    break;
                }
            }
        }

        // The same POI can come back from overlapping query discs or from several files. Hits with
        // the same name on the same 1e-4 degree grid keep the one with the smaller distM, and
        // LinkedHashMap keeps first-seen order.
        java.util.Map<String, PoiHit> deduped = new LinkedHashMap<>();
        for (PoiHit hit : filteredHits) {
            // For example, latitude 48.12345 rounds to 481235 and 48.12341 to 481234, so these two
            // count as different places.
            String key = hit.name + "|" + Math.round(hit.lat * 10000) + "|" + Math.round(hit.lon * 10000);
            PoiHit existing = deduped.get(key);
            if (existing == null || hit.distM < existing.distM) deduped.put(key, hit);
        }

        List<PoiHit> uniqueHits = new ArrayList<>(deduped.values());

        if (mode == SearchMode.ALONG_TRACK) {
            // Along-track uses binned selection so the picks are spread along the route rather
            // than clustered near the user.
            return selectAlongTrackTop(uniqueHits, 10);
        }

        Collections.sort(uniqueHits, (a, b) -> Double.compare(a.distM, b.distM));
        // Keep at most 10 hits per category.
        if (uniqueHits.size() > 10) {
            return new ArrayList<>(uniqueHits.subList(0, 10));
        }
        return uniqueHits;
    }

    /**
     * Pick up to {@code limit} POIs along the active route so that picks come from
     * different sections of the line.
     * <p>If there are no more candidates than {@code limit}, they are only sorted by distance.
     * Otherwise candidates are binned by their distance ahead into
     * {@link #ALONG_TRACK_SPREAD_BIN_M}-meter bins; the nearest candidate of each bin is taken
     * in bin order, remaining slots are filled from the rest by distance, and the final list
     * is sorted by distance.
     */
    private static final double ALONG_TRACK_SPREAD_BIN_M = 2_000.0;

    /**
     * Example: with limit 10 and 14 candidates, a hit 4500 m ahead goes into bin 2, and each bin
     * keeps its nearest hit. If 6 bins fill, the other 4 places go to the nearest leftovers, and
     * the 10 picks are then sorted by distM.
     */
    static List<PoiHit> selectAlongTrackTop(List<PoiHit> candidates, int limit) {
        if (candidates.size() <= limit) {
            // Small inputs are sorted in place and the same list is returned.
            Collections.sort(candidates, (a, b) -> Double.compare(a.distM, b.distM));
            return candidates;
        }
        // A TreeMap yields bins in ascending order of distance ahead, so when there are more bins
        // than places, the nearer sections are kept.
        TreeMap<Long, PoiHit> bins = new TreeMap<>();
        for (PoiHit hit : candidates) {
            if (hit.alongAheadM < 0) continue;
            long binIdx = (long) (hit.alongAheadM / ALONG_TRACK_SPREAD_BIN_M);
            PoiHit existing = bins.get(binIdx);
            if (existing == null || hit.distM < existing.distM) {
                bins.put(binIdx, hit);
            }
        }

        List<PoiHit> selected = new ArrayList<>(limit);
        // Identity comparison excludes exactly the objects already picked, even when two hits have
        // equal fields.
        Set<PoiHit> chosen = Collections.newSetFromMap(new IdentityHashMap<PoiHit, Boolean>());
        for (PoiHit hit : bins.values()) {
            if (selected.size() >= limit) break;
            selected.add(hit);
            chosen.add(hit);
        }
        if (selected.size() < limit) {
            List<PoiHit> rest = new ArrayList<>();
            for (PoiHit hit : candidates) {
                if (!chosen.contains(hit)) rest.add(hit);
            }
            Collections.sort(rest, (a, b) -> Double.compare(a.distM, b.distM));
            for (PoiHit hit : rest) {
                if (selected.size() >= limit) break;
                selected.add(hit);
            }
        }
        Collections.sort(selected, (a, b) -> Double.compare(a.distM, b.distM));
        return selected;
    }

    /** True iff a prior scan for this category produced nothing on the same line geometry. */
    private boolean isExtensionKnownDry(String categoryKey, GpxProgressTracker.TunnelSnapshot snap) {
        // Example: a mark at 12000 m still applies at 12500 m. After moving back to 11800 m, or
        // when the tracker returns a new line array, the full scan runs again.
        if (snap == null) return false;
        DryMark m = extensionDryMarks.get(categoryKey);
        return m != null
                && m.lineToken == snap.linePoints
                && snap.snappedCumDistM >= m.cumM;
    }

    /**
     * Queries every open file, merges the hits, sorts them by distance from refLatLong and returns
     * the nearest limit. Every caller passes the query point as the reference. When the merged
     * list is longer, a subList view is returned.
     */
    private List<PoiHit> queryPoiDatabase(List<String> dbTitles, LatLong queryLatLong, int radiusM, int limit, LatLong refLatLong,
                                          List<PoiPersistenceManager> managers, String fallbackName) {
        List<PoiHit> hits = new ArrayList<>();
        for (PoiPersistenceManager pm : managers) {
            try {
                PoiFileInfo info = pm.getPoiFileInfo();
                // Files whose bounds do not contain the query point are skipped. Files without
                // bounds are always queried.
                if (info.bounds != null && !info.bounds.contains(queryLatLong)) continue;

                WhitelistPoiCategoryFilter filter = null;
                if (dbTitles != null && !dbTitles.isEmpty()) {
                    PoiCategoryManager catMgr = pm.getCategoryManager();
                    filter = new WhitelistPoiCategoryFilter();
                    // add every requested title present in this file's tree; skip the file
                    // only if none of them match.
                    int matched = 0;
                    for (String dbTitle : dbTitles) {
                        try {
                            PoiCategory cat = catMgr.getPoiCategoryByTitle(dbTitle);
                            if (cat != null) { filter.addCategory(cat); matched++; }
                        } catch (Exception ignored) {
                        }
                    }
                    if (matched == 0) {
                        dbg("skip '" + new File(pm.getPoiFile()).getName()
                                + "': none of " + dbTitles + " in its category tree");
                        continue;
                    }
                }

                // The filter holds only the titles found in this file. A null result from a file
                // is skipped.
                Collection<PointOfInterest> results = pm.findNearPosition(queryLatLong, radiusM, filter, null, refLatLong, limit, true);
                if (results == null) continue;

                for (PointOfInterest poi : results) {
                    Set<Tag> tags = poi.getTags();
                    
                    // Extract POI name from multiple sources
                    String name = poi.getName();
                    // Name fallback order: the default name, then the English name, then brand,
                    // then operator, then the category key passed as fallbackName.
                    if (name == null || name.isEmpty()) name = poi.getName("en");
                    // Code-style names like "AB-1234" are not real names; treat them as unnamed
                    // so the POI falls back to brand/operator/category.
                    if (name != null && name.matches("^[A-Z]{2,}-\\d+$")) name = null;
                    
                    // If name is still null/empty, try to extract from tags (brand, operator)
                    if ((name == null || name.isEmpty()) && tags != null) {
                        String brand = null;
                        String operator = null;
                        for (Tag tag : tags) {
                            if (tag.key == null || tag.value == null || tag.value.isEmpty()) continue;
                            if ("brand".equals(tag.key)) {
                                brand = tag.value;
                            } else if ("operator".equals(tag.key)) {
                                operator = tag.value;
                            }
                        }
                        // When both are present, brand wins over operator.
                        name = (brand != null) ? brand : operator;
                    }
                    
                    // Last resort: use fallback name (category key)
                    if (name == null || name.isEmpty()) name = fallbackName;
                    
                    // If we still have no name, skip this POI
                    if (name == null || name.isEmpty()) continue;

                    PoiHit hit = new PoiHit();
                    hit.name = name;
                    hit.lat = poi.getLatitude();
                    hit.lon = poi.getLongitude();
                    // Straight-line distance. Along-track scans later overwrite it with the route
                    // distance.
                    hit.distM = refLatLong.sphericalDistance(new LatLong(hit.lat, hit.lon));

                    // Extract contact information from tags
                    if (tags != null) {
                        String street = null;
                        String houseNumber = null;
                        java.util.Map<String, String> extras = null;
                        for (Tag tag : tags) {
                            if (tag.key == null || tag.value == null) continue;
                            // When several tags map to phone or website, the one iterated last
                            // wins.
                            switch (tag.key) {
                                case "contact:phone":
                                case "phone":
                                    hit.phone = tag.value;
                                    break;
                                case "contact:website":
                                case "website":
                                case "url":
                                case "brand:website":
                                    hit.website = tag.value;
                                    break;
                                case "addr:street":
                                    street = tag.value;
                                    break;
                                case "addr:housenumber":
                                    houseNumber = tag.value;
                                    break;
                                default:
                                    if (EXTRA_TAG_KEYS.contains(tag.key)) {
                                        if (extras == null) extras = new HashMap<>();
                                        extras.put(tag.key, tag.value);
                                    }
                                    break;
                            }
                        }
                        // Build address string from street + housenumber
                        if (street != null && houseNumber != null) {
                            hit.address = street + " " + houseNumber;
                        } else if (street != null) {
                            hit.address = street;
                        }
                        hit.extraTags = extras;
                    }

                    hits.add(hit);
                }
            } catch (Exception e) {
                // An error in one file is logged, and hits already gathered from other files are
                // kept.
                Log.e(TAG, "Error querying POI database: " + e.getMessage());
            }
        }
        // The merge is sorted as a whole, so the limit keeps the nearest hits across all files,
        // not per file.
        Collections.sort(hits, (a, b) -> Double.compare(a.distM, b.distM));
        return hits.size() > limit ? hits.subList(0, limit) : hits;
    }

    /**
     * Mutable working record. distM is overwritten by the along-track filter and recomputed on
     * copies during cache refreshes.
     */
    private static class PoiHit {
        String name;
        double lat;
        double lon;
        double distM;
        String phone;
        String website;
        String address;
        java.util.Map<String, String> extraTags;
        /** Distance in meters to the active line; -1 = not computed. */
        double distFromLineM = -1.0;
        /** Projected meters ahead of the snapped position; -1 = not along-track. */
        double alongAheadM = -1.0;
        /** Result came from the EXTEND fallback, not the regular search. */
        boolean offRouteFallback = false;
    }

    private void postResults(final List<AutoPoiSlotResult> slotResults,
                             final List<AutoPoiResult> allResults,
                             final SearchMode mode) {
        // Nothing is queued when no listener is set. The main-thread check runs again because
        // onDestroy can clear the listener before the post runs.
        if (resultListener == null) return;
        mainHandler.post(() -> {
            ResultListener listener = resultListener;
            if (listener != null) {
                listener.onAutoPoiUpdate(slotResults, allResults, mode);
            }
        });
    }

    /**
     * Java's % keeps the dividend's sign, so the two adjustments map the result into [-180, 180].
     * For example, 340 becomes -20 and -350 becomes 10.
     */
    private static double normalizeBearing(double deg) {
        double b = deg % 360.0;
        if (b > 180.0) b -= 360.0;
        if (b < -180.0) b += 360.0;
        return b;
    }

    /**
     * Initial great-circle bearing in degrees clockwise from north, in [0, 360). From (0,0) to
     * (0,1), y is sin(1°) and x is 0, so atan2 gives 90, which is east.
     */
    private static double bearingBetween(double lat1d, double lon1d, double lat2d, double lon2d) {
        double lat1 = Math.toRadians(lat1d);
        double lat2 = Math.toRadians(lat2d);
        double dLon = Math.toRadians(lon2d - lon1d);
        double y = Math.sin(dLon) * Math.cos(lat2);
        double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLon);
        double brg = Math.toDegrees(Math.atan2(y, x));
        return (brg + 360.0) % 360.0;
    }

    /** Debug logging hook; output is disabled. */
    private static void dbg(String msg) {}

    /**
     * Perpendicular corridor width for along-track matches, clamped to the user radius range.
     */
    private double alongTrackCorridorM() {
        // searchRadiusM is already clamped by loadSettings and setSearchRadiusM. With the default
        // radius, POIs within 500 m on either side of the line qualify.
        return clampRadius(searchRadiusM);
    }

    /**
     * Read and written only on the background thread, by refreshFromCache and runFullSearch.
     */
    private int refreshFromCacheTicks = 0;

}
