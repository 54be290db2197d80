package com.renvaren.dmdplayground.map.fire;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.renvaren.dmdplayground.profile.ProfileManager;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * France Météo-France alerts — fire danger (MDF bulletin), weather vigilance, and ZFE
 * low-emission zones.
 *
 * <p>Locations outside the France bbox are rejected by a pure arithmetic check before
 * any boundary lookup, download, or polygon test.</p>
 *
 * <p>Threading: {@code checkPoint} / {@code briefing} / {@code loadDangerLayer} /
 * {@code checkZfe} / {@code loadZfeLayer} run their work on a single background
 * executor (memory cache → disk cache → network) and deliver results on the main
 * thread.</p>
 */
public class FranceAlertsService {
    private static final String TAG = "FrAlerts";
    private static final String PREFS = "fr_alerts";

    // Preference keys (namespaced fr_*; scoped through ProfileManager).
    // Family master switch.
    public static final String K_MASTER = "fr_alerts_enabled";
    // One-shot latch for the in-France auto-enable.
    public static final String K_MASTER_AUTO_DONE = "fr_master_auto_done";
    // Fire danger (MDF) — on by default.
    public static final String K_FIRE_DANGER = "fr_firedanger_enabled";
    // Vigilance — on by default.
    public static final String K_VIGILANCE = "fr_vigilance_enabled";
    // Danger map wash — off by default.
    public static final String K_DANGER_MAP = "fr_danger_map";
    // Startup summary (fire danger + vigilance) — on by default.
    public static final String K_STARTUP_BRIEF = "fr_startup_briefing";
    // ZFE alerts — on by default.
    public static final String K_ZFE = "fr_zfe_enabled";
    // ZFE map layer — off by default.
    public static final String K_ZFE_MAP = "fr_zfe_map";
    // The rider's Crit'Air rank token.
    public static final String K_ZFE_CRITAIR = "fr_zfe_critair";
    // Day for which the briefing popup is hidden.
    public static final String K_BRIEF_HIDE_DAY = "fr_brief_hide_day";

    // Canonical BVGdM/MDF danger levels.
    public static final int LEVEL_UNKNOWN = -1;
    public static final int COLOR_GREEN = 1;   // vigilance vocabulary
    public static final int COLOR_YELLOW = 2;
    public static final int COLOR_ORANGE = 3;
    /**
     * Fire danger and vigilance share this 1..4 scale, so their levels can be compared directly.
     */
    public static final int COLOR_RED = 4;     // MDF "Très élevé" shares this level

    /** Levels at/above this cause an alerting status (ORANGE+). */
    public static final int ALERT_MIN_LEVEL = COLOR_ORANGE;
    /** Minimum level for the danger map (ORANGE+). */
    public static final int MAP_MIN_LEVEL = COLOR_ORANGE;

    /** BVGdM phenomenon count; item ids are 1..PHEN_COUNT in this fixed order. */
    public static final int PHEN_COUNT = 9;
    public static final int PHEN_WIND = 1;
    public static final int PHEN_RAIN_FLOOD = 2;
    public static final int PHEN_THUNDERSTORM = 3;
    public static final int PHEN_FLOOD = 4;
    public static final int PHEN_SNOW_ICE = 5;
    public static final int PHEN_HEATWAVE = 6;
    public static final int PHEN_EXTREME_COLD = 7;
    public static final int PHEN_AVALANCHE = 8;
    public static final int PHEN_COASTAL_FLOOD = 9;

    /** Result of one point check. applicable=false ⇒ outside France. */
    public static class PointStatus {
        public boolean applicable = false;
        public boolean fireFresh = false;
        public String dept = "";
        public String deptName = "";
        public int fireLevel = LEVEL_UNKNOWN;
        public int fireLevelTomorrow = LEVEL_UNKNOWN;
        public String fireDataDay = "";
        public int vigilanceLevel = LEVEL_UNKNOWN;
        public int vigilanceLevelTomorrow = LEVEL_UNKNOWN;
        /** Itemized vigilance for J: phenomenon_id (1..PHEN_COUNT) → color (2..4 only). */
        public final Map<Integer, Integer> phenomena = new HashMap<>();
        /** True when any of the data came from a stale disk cache. */
        public boolean fromStaleCache = false;

        /** Highest current (J) level across both families; fire counts only when fresh. */
        public int worstLevel() {
            // With nothing known in either family, the result is LEVEL_UNKNOWN (-1). Stale fire
            // data never raises it, even when higher.
            int w = vigilanceLevel;
            if (fireFresh && fireLevel > w) w = fireLevel;
            return w;
        }

        /** True when the worst level is at least ALERT_MIN_LEVEL. */
        public boolean isAlerting() {
            return worstLevel() >= ALERT_MIN_LEVEL;
        }
    }

    /** National briefing: everything the startup popup needs in one async call. */
    public static class Briefing {
        public boolean applicable = false;
        public boolean enabled = false;     // family master switch
        public boolean fireDataOk = false;
        public boolean fireFresh = false;
        public String fireDataDay = "";
        public int fireCountHigh = 0;       // départements at MDF level 3 (Haut)
        public int fireCountVeryHigh = 0;   // départements at MDF level 4 (Très élevé)
        public boolean vigilanceDataOk = false;
        public int vigilanceCountOrange = 0;
        public int vigilanceCountRed = 0;
        /** Status at the rider's own point (null when not applicable or disabled). */
        public PointStatus here = null;
        public boolean fromStaleCache = false;

        public int nationalFireHigh() {
            return fireCountHigh + fireCountVeryHigh;
        }
        public int nationalVigilanceHigh() {
            return vigilanceCountOrange + vigilanceCountRed;
        }
    }

    public interface PointCallback { void onStatus(PointStatus status); }
    public interface BriefingCallback { void onBriefing(Briefing briefing); }

    /** Everything one map wash needs: every département with a known worst level. */
    public static class DangerLayerData {
        public Map<String, Integer> levels;            // code → worst level (J)
        public List<DepartementBoundaries.Departement> departements; // display layer
        /** True when the fire-danger family contributed fresh data. */
        public boolean fireIncluded = false;
        /** The bulletin day stamp. */
        public String fireDataDay = "";
    }

    /** Main-thread delivery of the danger map wash data. */
    public interface DangerLayerCallback { void onData(DangerLayerData data); }

    // Cache freshness windows.
    private static final long MDF_TTL_MS = 3 * 60 * 60 * 1000L;
    /**
     * 3 h for the fire bulletin and 1 h for vigilance. Each window gates both the memory copy and
     * the disk-file age.
     */
    private static final long VIGILANCE_TTL_MS = 60 * 60 * 1000L;

    // --- Fire-danger (MDF) state ---------------------------------------------------
    private final Map<String, Integer> fireToday = new HashMap<>();   // dept → level today
    private final Map<String, Integer> fireTomorrow = new HashMap<>();
    private String fireDataDay = "";
    /**
     * 0 until the first successful parse.
     */
    private long fireLoadedAtMs = 0;
    private boolean fireFromStaleCache = false;

    // --- Vigilance (BVGdM carte) state --------------------------------------------
    private final Map<String, Integer> vigilanceToday = new HashMap<>();
    private final Map<String, Integer> vigilanceTomorrow = new HashMap<>();
    /** dept → itemized J phenomena. */
    private final Map<String, Map<Integer, Integer>> vigilancePhenomena = new HashMap<>();
    private String vigilanceUpdateTime = "";
    private long vigilanceLoadedAtMs = 0;
    private boolean vigilanceFromStaleCache = false;

    /**
     * One thread, so all loads and checks run one at a time in submission order.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    // Serialises the memory→disk→network loads across executor jobs.
    private final Object loadLock = new Object();
    private final SharedPreferences prefs;
    private final Context appContext;
    // Lazily built on first ZFE query.
    private ZfeZones zfeZones;

    public FranceAlertsService(Context context) {
        appContext = context.getApplicationContext();
        prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Stops the background executor. */
    public void shutdown() {
        // Queued jobs are dropped, and their callbacks never run.
        executor.shutdownNow();
    }

    // --- Preferences (profile-scoped) -------------------------------------------

    private String profileKey(String key) {
        return ProfileManager.getInstance(appContext).activeKey(key);
    }

    private boolean readBool(String key, boolean defaultValue) {
        return prefs.getBoolean(profileKey(key), defaultValue);
    }

    private void writeBool(String key, boolean value) {
        prefs.edit().putBoolean(profileKey(key), value).apply();
    }

    public boolean isMasterEnabled() {
        // Off by default; see maybeAutoEnableMaster.
        return readBool(K_MASTER, false);
    }

    /** Same as the plain read; the location is not used. */
    public boolean isMasterEnabled(double lat, double lon) {
        return isMasterEnabled();
    }

    public void setMasterEnabled(boolean enabled) {
        // Setting the switch also blocks any later automatic enable.
        writeBool(K_MASTER, enabled);
        // An explicit choice also sets the auto-enable latch.
        writeBool(K_MASTER_AUTO_DONE, true);
    }

    /**
     * One-shot auto-enable for in-France users: the first call with a point inside
     * France turns the master switch on, unless it was ever set explicitly, and
     * records the latch so it is never re-imposed.
     *
     * @return true when this call just turned the master switch on
     */
    public boolean maybeAutoEnableMaster(double lat, double lon) {
        // The latch is per profile. Once set, by this method or setMasterEnabled, auto-enable
        // never runs again.
        if (readBool(K_MASTER_AUTO_DONE, false)) return false;
        // The latch is not set outside France, so a later call from inside France can still
        // enable.
        if (!appliesTo(lat, lon)) return false; // outside France: try again later
        boolean justEnabled = false;
        // An explicitly stored value, true or false, is never overwritten; only an unset switch is
        // turned on.
        if (!prefs.contains(profileKey(K_MASTER))) {
            writeBool(K_MASTER, true);
            justEnabled = true;
        }
        writeBool(K_MASTER_AUTO_DONE, true);
        return justEnabled;
    }

    public boolean isFireDangerEnabled() {
        return readBool(K_FIRE_DANGER, true);
    }

    public void setFireDangerEnabled(boolean enabled) {
        writeBool(K_FIRE_DANGER, enabled);
    }

    public boolean isVigilanceEnabled() {
        return readBool(K_VIGILANCE, true);
    }

    public void setVigilanceEnabled(boolean enabled) {
        writeBool(K_VIGILANCE, enabled);
    }

    public boolean isDangerMapEnabled() {
        return readBool(K_DANGER_MAP, false);
    }

    public void setDangerMapEnabled(boolean enabled) {
        writeBool(K_DANGER_MAP, enabled);
    }

    public boolean isStartupBriefEnabled() {
        return readBool(K_STARTUP_BRIEF, true);
    }

    public void setStartupBriefEnabled(boolean enabled) {
        writeBool(K_STARTUP_BRIEF, enabled);
    }

    public boolean isZfeEnabled() {
        return readBool(K_ZFE, true);
    }

    public void setZfeEnabled(boolean enabled) {
        writeBool(K_ZFE, enabled);
    }

    public boolean isZfeMapEnabled() {
        return readBool(K_ZFE_MAP, false);
    }

    public void setZfeMapEnabled(boolean enabled) {
        writeBool(K_ZFE_MAP, enabled);
    }

    /** The rider's Crit'Air rank. */
    public int getRiderCritairRank() {
        return ZfeZones.rankOf(prefs.getString(profileKey(K_ZFE_CRITAIR), ""));
    }

    public void setRiderCritairRank(int rank) {
        prefs.edit().putString(profileKey(K_ZFE_CRITAIR), ZfeZones.tokenOf(rank)).apply();
    }

    public String getBriefHiddenDay() {
        return prefs.getString(profileKey(K_BRIEF_HIDE_DAY), "");
    }

    public void setBriefHiddenDay(String day) {
        // Null is stored as an empty string.
        prefs.edit().putString(profileKey(K_BRIEF_HIDE_DAY), day == null ? "" : day).apply();
    }

    // --- Accessors ------------------------------------------------------------------

    private static String todayUtc() {
        // Calendar months are 0-based, hence +1. The yyyy-MM-dd format matches the bulletin day
        // stamps compared in isFireDataFresh.
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        return String.format(Locale.US, "%04d-%02d-%02d",
                c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
    }

    public synchronized String getFireDataDay() {
        return fireDataDay;
    }

    /** True only when the current J slice of the fire bulletin is today's. */
    public synchronized boolean isFireDataFresh() {
        // Freshness follows the bulletin's own day stamp, not the download age. A file fetched a
        // minute ago whose newest day is yesterday (UTC) is not fresh.
        return !fireDataDay.isEmpty() && fireDataDay.equals(todayUtc());
    }

    public synchronized boolean isFireLoaded() {
        return !fireToday.isEmpty();
    }

    public synchronized boolean isFireFromStaleCache() {
        return fireFromStaleCache;
    }

    public synchronized boolean isVigilanceLoaded() {
        return !vigilanceToday.isEmpty();
    }

    public synchronized boolean isVigilanceFromStaleCache() {
        return vigilanceFromStaleCache;
    }

    public synchronized String getVigilanceUpdateTime() {
        return vigilanceUpdateTime;
    }

    public synchronized int fireLevelFor(String dept) {
        Integer v = dept == null ? null : fireToday.get(dept);
        return v == null ? LEVEL_UNKNOWN : v;
    }

    public synchronized int fireLevelTomorrowFor(String dept) {
        Integer v = dept == null ? null : fireTomorrow.get(dept);
        return v == null ? LEVEL_UNKNOWN : v;
    }

    public synchronized int vigilanceLevelFor(String dept) {
        Integer v = dept == null ? null : vigilanceToday.get(dept);
        return v == null ? LEVEL_UNKNOWN : v;
    }

    public synchronized int vigilanceLevelTomorrowFor(String dept) {
        Integer v = dept == null ? null : vigilanceTomorrow.get(dept);
        return v == null ? LEVEL_UNKNOWN : v;
    }

    public synchronized Map<Integer, Integer> vigilancePhenomenaFor(String dept) {
        Map<Integer, Integer> m = dept == null ? null : vigilancePhenomena.get(dept);
        // Returns a copy, so callers cannot change the cached phenomena.
        return m == null ? new HashMap<Integer, Integer>() : new HashMap<>(m);
    }

    /** Départements whose today level equals {@code level} (national totals). */
    public synchronized int vigilanceCountAt(int level) {
        int n = 0;
        for (Integer v : vigilanceToday.values()) {
            if (v != null && v == level) n++;
        }
        return n;
    }

    public synchronized int fireCountAt(int level) {
        int n = 0;
        for (Integer v : fireToday.values()) {
            if (v != null && v == level) n++;
        }
        return n;
    }

    /**
     * Worst level per département from the enabled families: fresh fire levels plus
     * worst-wins vigilance, computed synchronously from memory.
     */
    public synchronized Map<String, Integer> washLevels() {
        Map<String, Integer> levels = new HashMap<>();
        // Stale fire data is left out entirely, while vigilance is used whatever its age.
        boolean needFire = isFireDangerEnabled() && isFireDataFresh();
        boolean needVig = isVigilanceEnabled();
        if (needFire) {
            for (Map.Entry<String, Integer> e : fireToday.entrySet()) {
                if (e.getValue() != null) levels.put(e.getKey(), e.getValue());
            }
        }
        if (needVig) {
            for (Map.Entry<String, Integer> e : vigilanceToday.entrySet()) {
                if (e.getValue() == null) continue;
                Integer prev = levels.get(e.getKey());
                // Worst wins per département, e.g. fire 3 and vigilance 4 give 4. Vigilance
                // replaces a fire level only when strictly higher.
                if (prev == null || e.getValue() > prev) levels.put(e.getKey(), e.getValue());
            }
        }
        return levels;
    }

    // --- Point check ------------------------------------------------------------------

    /**
     * Status at (lat, lon) for both families, delivered on the main thread;
     * applicable=false outside the France bbox, checked before any boundary lookup.
     */
    public void checkPoint(final double lat, final double lon, final boolean allowNetwork,
                           final PointCallback callback) {
        executor.execute(() -> {
            PointStatus status;
            try {
                status = statusAt(lat, lon, allowNetwork);
            } catch (Exception e) {
                // Any failure still delivers a default status (applicable=false), so the callback
                // always fires.
                Log.w(TAG, "checkPoint failed: " + e.getMessage());
                status = new PointStatus();
            }
            final PointStatus result = status;
            mainHandler.post(() -> callback.onStatus(result));
        });
    }

    private PointStatus statusAt(double lat, double lon, boolean allowNetwork) {
        PointStatus s = new PointStatus();
        s.applicable = appliesTo(lat, lon);
        if (!s.applicable) return s;
        // The boundary lookup runs only after the cheap bbox check has passed.
        DepartementBoundaries.Departement dep = DepartementBoundaries.at(appContext, lat, lon);
        if (dep == null) {
            // A point inside the bbox but in no département is treated as outside France.
            s.applicable = false; // bbox also covers neighbouring countries' fringes
            return s;
        }
        s.dept = dep.code;
        s.deptName = dep.nom;
        if (isFireDangerEnabled()) {
            ensureFireLoaded(allowNetwork);
            s.fireLevel = fireLevelFor(dep.code);
            s.fireLevelTomorrow = fireLevelTomorrowFor(dep.code);
            s.fireFresh = isFireDataFresh();
            s.fireDataDay = getFireDataDay();
            // Stale flags from the two families are OR-ed, so either one marks the whole status
            // stale.
            s.fromStaleCache = s.fromStaleCache || isFireFromStaleCache();
        }
        if (isVigilanceEnabled()) {
            ensureVigilanceLoaded(allowNetwork);
            s.vigilanceLevel = vigilanceLevelFor(dep.code);
            s.vigilanceLevelTomorrow = vigilanceLevelTomorrowFor(dep.code);
            s.phenomena.putAll(vigilancePhenomenaFor(dep.code));
            s.fromStaleCache = s.fromStaleCache || isVigilanceFromStaleCache();
        }
        return s;
    }

    /**
     * Warm both caches (network allowed) and deliver a national summary plus the
     * status at the rider's own point.
     */
    public void briefing(final double lat, final double lon, final BriefingCallback callback) {
        executor.execute(() -> {
            Briefing b = new Briefing();
            try {
                b.applicable = appliesTo(lat, lon);
                b.enabled = isMasterEnabled();
                if (b.applicable && b.enabled) {
                    // statusAt with network allowed warms both caches before the national counts
                    // below are read.
                    b.here = statusAt(lat, lon, true);
                    // A point inside the bbox but in no département makes the whole briefing not
                    // applicable.
                    b.applicable = b.here.applicable;
                    if (isFireDangerEnabled()) {
                        b.fireDataOk = isFireLoaded();
                        b.fireFresh = isFireDataFresh();
                        b.fireDataDay = getFireDataDay();
                        // Counts only the exact ORANGE level (3). Red is counted separately, and
                        // nationalFireHigh adds the two.
                        b.fireCountHigh = fireCountAt(ALERT_MIN_LEVEL);
                        b.fireCountVeryHigh = fireCountAt(COLOR_RED);
                    }
                    if (isVigilanceEnabled()) {
                        b.vigilanceDataOk = isVigilanceLoaded();
                        b.vigilanceCountOrange = vigilanceCountAt(COLOR_ORANGE);
                        b.vigilanceCountRed = vigilanceCountAt(COLOR_RED);
                    }
                    b.fromStaleCache = b.here.fromStaleCache;
                }
            } catch (Exception e) {
                Log.w(TAG, "briefing failed: " + e.getMessage());
            }
            // Delivered even after an exception, possibly with only some fields filled.
            mainHandler.post(() -> callback.onBriefing(b));
        });
    }

    /**
     * Warm both caches and deliver the wash inputs (both families, for départements).
     */
    public void loadDangerLayer(final DangerLayerCallback callback) {
        executor.execute(() -> {
            DangerLayerData d = new DangerLayerData();
            try {
                if (isFireDangerEnabled()) ensureFireLoaded(true);
                if (isVigilanceEnabled()) ensureVigilanceLoaded(true);
                d.levels = washLevels();
                // Same rule as washLevels: fire counts only when enabled and fresh.
                d.fireIncluded = isFireDangerEnabled() && isFireDataFresh();
                d.fireDataDay = getFireDataDay();
                d.departements = DepartementBoundaries.load(appContext);
            } catch (Exception e) {
                Log.w(TAG, "danger layer data failed: " + e.getMessage());
            }
            final DangerLayerData result = d;
            // If the load throws before they are set, levels and departements are delivered as
            // null.
            mainHandler.post(() -> callback.onData(result));
        });
    }

    // --- ZFE low-emission zones -----------------------------------------------------

    private synchronized ZfeZones obtainZfeZones() {
        // Built once under this object's lock, so concurrent executor jobs share one instance.
        if (zfeZones == null) zfeZones = new ZfeZones(appContext);
        return zfeZones;
    }

    /**
     * ZFE status at a point, delivered on the main thread. When the master/ZFE
     * switches are off or the point is outside France, an empty status is delivered
     * immediately without any download.
     */
    public void checkZfe(final double lat, final double lon, final boolean allowNetwork,
                         final ZfeCallback callback) {
        if (!isMasterEnabled() || !isZfeEnabled() || !appliesTo(lat, lon)) {
            // In this branch the callback runs at once on the calling thread, not posted to the
            // main thread.
            callback.onStatus(new ZfeZones.Status());
            return;
        }
        // The rank is read before queuing, so a rank change after this call does not affect this
        // check.
        final int rank = getRiderCritairRank();
        executor.execute(() -> {
            ZfeZones.Status status;
            try {
                ZfeZones z = obtainZfeZones();
                z.ensureLoaded(allowNetwork);
                status = z.statusAt(lat, lon, rank);
            } catch (Exception e) {
                Log.w(TAG, "ZFE check failed: " + e.getMessage());
                status = new ZfeZones.Status();
            }
            final ZfeZones.Status result = status;
            mainHandler.post(() -> callback.onStatus(result));
        });
    }

    /** Map rings for the ZFE layer (network allowed). */
    public void loadZfeLayer(final ZfeLayerCallback callback) {
        if (!isMasterEnabled() || !isZfeMapEnabled()) {
            // In this branch the callback runs at once on the calling thread with an empty list.
            callback.onRings(new java.util.ArrayList<double[]>());
            return;
        }
        executor.execute(() -> {
            List<double[]> rings = new java.util.ArrayList<>();
            try {
                ZfeZones z = obtainZfeZones();
                z.ensureLoaded(true);
                rings = z.mapRings();
            } catch (Exception e) {
                Log.w(TAG, "ZFE layer load failed: " + e.getMessage());
            }
            final List<double[]> result = rings;
            mainHandler.post(() -> callback.onRings(result));
        });
    }

    /** Main-thread delivery for {@link #checkZfe}. */
    public interface ZfeCallback { void onStatus(ZfeZones.Status status); }
    /** Main-thread delivery for {@link #loadZfeLayer}. */
    public interface ZfeLayerCallback { void onRings(List<double[]> rings); }

    // --- Fire-danger bulletin: download + cache + parse --------------------------

    /**
     * Ensure today's MDF levels are in memory. Order: fresh memory → fresh disk cache
     * → network (current year, then previous year) → stale disk cache (labelled) →
     * give up. Returns true when any data is usable.
     */
    boolean ensureFireLoaded(boolean allowNetwork) {
        synchronized (this) {
            long now = System.currentTimeMillis();
            // This fast path runs without loadLock. Data flagged as stale cache never passes it,
            // so every call after a stale load tries the disk and network again.
            if (!fireToday.isEmpty() && (now - fireLoadedAtMs) < MDF_TTL_MS
                    && !fireFromStaleCache) {
                return true;
            }
        }
        // One loader at a time (see loadLock): the waiter re-checks memory under the
        // lock and reuses what the first loader produced.
        synchronized (loadLock) {
        // The time is read only after acquiring loadLock. A caller that waited behind another
        // loader then measures the TTL against the timestamp that loader just set, not against an
        // older value.
        long now = System.currentTimeMillis();
        // This second check, under loadLock, makes a waiting caller return with what the first
        // loader parsed. Without it, the waiter would repeat the disk or network load.
        synchronized (this) {
            if (!fireToday.isEmpty() && (now - fireLoadedAtMs) < MDF_TTL_MS
                    && !fireFromStaleCache) {
                return true;
            }
        }
        File cache = new File(cacheDir(), MDF_CACHE);
        // A disk copy counts as fresh by file modification time. For example, a copy written 2 h
        // ago passes the 3 h window; one written 4 h ago goes on to the network.
        if (cache.exists() && (now - cache.lastModified()) < MDF_TTL_MS) {
            if (parseMdf(readFile(cache), false)) return true;
        }
        if (allowNetwork) {
            int year = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
                    .get(Calendar.YEAR);
            // Pass 0 fetches the current UTC year's file. Pass 1 fetches year - 1 only if pass 0
            // failed to download, gunzip or parse.
            for (int fallback = 0; fallback < 2; fallback++) {
                try {
                    byte[] gz = httpGet(String.format(Locale.US, MDF_URL_FMT,
                            year - fallback));
                    byte[] csv = gunzip(gz);
                    if (parseMdf(csv, false)) {
                        // Only the decompressed CSV is cached, so later disk reads skip gunzip.
                        writeCache(cache, csv);
                        Log.d(TAG, "MDF loaded: " + fireToday.size()
                                + " départements, day=" + fireDataDay
                                + " fresh=" + isFireDataFresh());
                        return true;
                    }
                } catch (Exception e) {
                    Log.w(TAG, "MDF fetch failed for " + (year - fallback) + ": "
                            + e.getMessage());
                }
            }
        }
        // Stale-cache fallback: the payload keeps its own day, so isFireDataFresh()
        // reports it as not current.
        if (cache.exists() && parseMdf(readFile(cache), true)) {
            Log.d(TAG, "MDF using STALE cache (offline)");
            return true;
        }
        // Nothing new could be parsed. Whatever is still in memory, even expired, is reported as
        // usable.
        synchronized (this) {
            return !fireToday.isEmpty();
        }
        }
    }

    /**
     * Parse the semicolon-separated bulletin. Only rows of the newest date are kept.
     */
    private boolean parseMdf(byte[] csv, boolean staleCache) {
        if (csv == null || csv.length == 0) return false;
        String bestDay = "";
        Map<String, Integer> today = new HashMap<>();
        Map<String, Integer> tomorrow = new HashMap<>();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    new java.io.ByteArrayInputStream(csv), "UTF-8"));
            String line;
            boolean first = true;
            while ((line = reader.readLine()) != null) {
                if (first) {
                    first = false;
                    if (line.startsWith("date;")) continue; // header row
                }
                if (line.isEmpty()) continue;
                // The limit of -1 keeps trailing empty columns. A row with an empty last column
                // still has 4 columns and keeps its J level.
                String[] cols = line.split(";", -1);
                if (cols.length < 4) continue;
                // cols[0]: the day is the part before 'T'
                int t = cols[0].indexOf('T');
                // For a value shaped like "yyyy-MM-ddThh:mm", only the part before 'T' is kept.
                // Without a 'T', the whole column is used and must be 10 characters long.
                String day = t > 0 ? cols[0].substring(0, t) : cols[0];
                if (day.length() != 10) continue; // malformed row: skip
                // Day strings have the fixed yyyy-MM-dd shape, so string order is date order.
                // bestDay starts empty, so the first valid row always becomes the current day.
                int cmp = day.compareTo(bestDay);
                if (cmp < 0) continue;   // older batch ignored
                // A newer day discards everything gathered so far. The result holds rows of one
                // day only, whatever order the file lists them in.
                if (cmp > 0) {           // newer day: start the map over
                    today.clear();
                    tomorrow.clear();
                    bestDay = day;
                }
                String dept = cols[1].trim();
                if (dept.isEmpty()) continue;
                // cols[2] is the J level and cols[3] the J+1 level. Either one may be dropped on
                // its own, so a département can have a tomorrow level without a today level.
                Integer nowL = parseLevel(cols[2]);
                Integer nexL = parseLevel(cols[3]);
                if (nowL != null) today.put(dept, nowL);
                if (nexL != null) tomorrow.put(dept, nexL);
            }
            reader.close();
        } catch (Exception e) {
            Log.w(TAG, "MDF parse failed: " + e.getMessage());
            return false;
        }
        // A payload with no J level at all is rejected, and the previous in-memory data stays.
        if (today.isEmpty()) return false;
        // Both maps, the day and the stale flag are swapped under one lock, so readers never see a
        // mix of two bulletins.
        synchronized (this) {
            fireToday.clear();
            fireToday.putAll(today);
            fireTomorrow.clear();
            fireTomorrow.putAll(tomorrow);
            fireDataDay = bestDay;
            fireLoadedAtMs = System.currentTimeMillis();
            fireFromStaleCache = staleCache;
        }
        return true;
    }

    private static Integer parseLevel(String raw) {
        try {
            int v = Integer.parseInt(raw.trim());
            // Anything outside 1..4, or not an integer, becomes null and is left out of the maps.
            if (v < COLOR_GREEN || v > COLOR_RED) return null;
            return v;
        } catch (Exception e) {
            return null;
        }
    }

    // --- Vigilance carte: download + cache + parse --------------------------------

    /**
     * Ensure today's BVGdM carte is in memory (same memory → disk → network → stale
     * ladder as fire). The network step looks for the newest run under today's (then
     * yesterday's) UTC folder on data.gouv.fr.
     */
    boolean ensureVigilanceLoaded(boolean allowNetwork) {
        synchronized (this) {
            long now = System.currentTimeMillis();
            if (!vigilanceToday.isEmpty() && (now - vigilanceLoadedAtMs) < VIGILANCE_TTL_MS
                    && !vigilanceFromStaleCache) {
                return true;
            }
        }
        synchronized (loadLock) { // one loader at a time, as with the bulletin
        long now = System.currentTimeMillis();
        synchronized (this) {
            if (!vigilanceToday.isEmpty() && (now - vigilanceLoadedAtMs) < VIGILANCE_TTL_MS
                    && !vigilanceFromStaleCache) {
                return true;
            }
        }
        File cache = new File(cacheDir(), VIGILANCE_CACHE);
        if (cache.exists() && (now - cache.lastModified()) < VIGILANCE_TTL_MS) {
            if (parseVigilance(readFile(cache), false)) return true;
        }
        if (allowNetwork) {
            byte[] carte = fetchNewestCarte();
            if (carte != null && parseVigilance(carte, false)) {
                // The cache is written only after a successful parse, so a broken download never
                // replaces a good file.
                writeCache(cache, carte);
                Log.d(TAG, "vigilance loaded: " + vigilanceToday.size()
                        + " départements, update_time=" + vigilanceUpdateTime);
                return true;
            }
        }
        // Stale-cache fallback (offline), labelled like fire.
        if (cache.exists() && parseVigilance(readFile(cache), true)) {
            Log.d(TAG, "vigilance using STALE cache (offline)");
            return true;
        }
        synchronized (this) {
            return !vigilanceToday.isEmpty();
        }
        }
    }

    /**
     * Newest CDP_CARTE_EXTERNE.json on data.gouv.fr: today's folder first, then
     * yesterday's. Within a folder, up to {@link #MAX_RUN_PROBES} runs are tried
     * newest-first and the first run that lists the carte is downloaded.
     */
    private byte[] fetchNewestCarte() {
        Calendar today = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // Two passes: today's UTC folder, then yesterday's. Both the failure path and the normal
        // path step `today` back one day, so the second pass always sees yesterday.
        for (int dayBack = 0; dayBack < 2; dayBack++) {
            String dayUrl = String.format(Locale.US, VIGILANCE_DAY_FMT,
                    today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1,
                    today.get(Calendar.DAY_OF_MONTH));
            List<String> runs;
            try {
                runs = listDirectory(dayUrl);
            } catch (Exception e) {
                Log.w(TAG, "vigilance day index failed (" + dayUrl + "): " + e.getMessage());
                today.add(Calendar.DAY_OF_MONTH, -1);
                continue;
            }
            // This is reverse lexical order. It puts the newest run first only when run names sort
            // by time.
            java.util.Collections.sort(runs, java.util.Collections.reverseOrder());
            int probed = 0;
            for (String run : runs) {
                // Runs whose listing or download failed still count toward the probe limit.
                if (probed++ >= MAX_RUN_PROBES) break;
                try {
                    List<String> files = listDirectory(dayUrl + run + "/");
                    if (files.contains(VIGILANCE_CARTE)) {
                        // A failed download here is caught below, and the next older run is tried.
                        return httpGet(dayUrl + run + "/" + VIGILANCE_CARTE);
                    }
                } catch (Exception e) {
                    Log.w(TAG, "vigilance run " + run + " failed: " + e.getMessage());
                }
            }
            today.add(Calendar.DAY_OF_MONTH, -1); // yesterday's folder
        }
        return null;
    }

    /** How many runs one carte fetch may probe per day folder. */
    private static final int MAX_RUN_PROBES = 6;

    /** Names of the entries linked (href="…") from an HTML directory index. */
    private List<String> listDirectory(String url) throws Exception {
        String html = new String(httpGet(url), "UTF-8");
        List<String> names = new ArrayList<>();
        int from = 0;
        while (true) {
            int start = html.indexOf("href=\"", from);
            if (start < 0) break;
            // 6 is the length of href=" and moves the start past the opening quote.
            start += 6;
            int end = html.indexOf('"', start);
            if (end < 0) break;
            String href = html.substring(start, end);
            from = end + 1;
            // Parent-folder and root links are skipped so they never show up as run names.
            if (href.startsWith("..") || href.equals("/")) continue; // parent folder
            if (href.endsWith("/")) href = href.substring(0, href.length() - 1);
            int slash = href.lastIndexOf('/');
            // Only the last path segment is kept, e.g. "/a/b/run/" becomes "run".
            if (slash >= 0) href = href.substring(slash + 1);
            // Duplicate links, such as one entry linked twice, are listed once.
            if (!href.isEmpty() && !names.contains(href)) names.add(href);
        }
        return names;
    }

    /**
     * Parse a CDP carte: J and J1 levels per two-character département code
     * (2A/2B included), plus the itemized J phenomena.
     */
    private boolean parseVigilance(byte[] json, boolean staleCache) {
        if (json == null || json.length == 0) return false;
        Map<String, Integer> today = new HashMap<>();
        Map<String, Integer> tomorrow = new HashMap<>();
        Map<String, Map<Integer, Integer>> phenomena = new HashMap<>();
        String updateTime;
        try {
            JSONObject root = new JSONObject(new String(json, "UTF-8"));
            JSONObject product = root.optJSONObject("product");
            if (product == null) return false;
            updateTime = product.optString("update_time", "");
            JSONArray periods = product.optJSONArray("periods");
            if (periods == null) return false;
            for (int p = 0; p < periods.length(); p++) {
                JSONObject period = periods.optJSONObject(p);
                if (period == null) continue;
                String echeance = period.optString("echeance", "");
                boolean isToday = "J".equals(echeance);
                // Only the J and J1 periods are read; every other echeance is ignored.
                if (!isToday && !"J1".equals(echeance)) continue;
                JSONObject tiles = period.optJSONObject("timelaps");
                if (tiles == null) continue;
                JSONArray domains = tiles.optJSONArray("domain_ids");
                if (domains == null) continue;
                for (int d = 0; d < domains.length(); d++) {
                    JSONObject domain = domains.optJSONObject(d);
                    if (domain == null) continue;
                    String id = domain.optString("domain_id", "");
                    // Only two-character ids are kept, e.g. "75" or "2A"; longer or empty ids are
                    // skipped.
                    if (id.length() != 2) continue;
                    // A missing color gives LEVEL_UNKNOWN, which the range check below rejects.
                    int level = domain.optInt("max_color_id", LEVEL_UNKNOWN);
                    if (level < COLOR_GREEN || level > COLOR_RED) continue;
                    if (isToday) {
                        today.put(id, level);
                        JSONArray items = domain.optJSONArray("phenomenon_items");
                        if (items != null) {
                            Map<Integer, Integer> phen = new HashMap<>();
                            for (int i = 0; i < items.length(); i++) {
                                JSONObject item = items.optJSONObject(i);
                                if (item == null) continue;
                                // phenomenon_id may be a number or a numeric string.
                                int pid = optIntFlexible(item, "phenomenon_id");
                                int plevel = item.optInt("phenomenon_max_color_id", LEVEL_UNKNOWN);
                                // Phenomena are kept only for ids 1..PHEN_COUNT and colors 2..4,
                                // so green items are never stored.
                                if (pid >= PHEN_WIND && pid <= PHEN_COUNT
                                        && plevel > COLOR_GREEN && plevel <= COLOR_RED) {
                                    phen.put(pid, plevel);
                                }
                            }
                            // A département with no non-green phenomenon gets no entry, and
                            // lookups then return an empty map.
                            if (!phen.isEmpty()) phenomena.put(id, phen);
                        }
                    } else {
                        tomorrow.put(id, level);
                    }
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "vigilance parse failed: " + e.getMessage());
            return false;
        }
        // A carte with only J1 data is rejected, and the previous in-memory data stays.
        if (today.isEmpty()) return false;
        synchronized (this) {
            vigilanceToday.clear();
            vigilanceToday.putAll(today);
            vigilanceTomorrow.clear();
            vigilanceTomorrow.putAll(tomorrow);
            vigilancePhenomena.clear();
            vigilancePhenomena.putAll(phenomena);
            vigilanceUpdateTime = updateTime;
            vigilanceLoadedAtMs = System.currentTimeMillis();
            vigilanceFromStaleCache = staleCache;
        }
        return true;
    }

    private static int optIntFlexible(JSONObject o, String key) {
        Object v = o.opt(key);
        // Numbers are truncated by intValue, e.g. 3.0 becomes 3. An unparseable string gives
        // LEVEL_UNKNOWN, which the id range check rejects.
        if (v instanceof Number) return ((Number) v).intValue();
        if (v instanceof String) {
            try {
                return Integer.parseInt(((String) v).trim());
            } catch (Exception e) {
                return LEVEL_UNKNOWN;
            }
        }
        return LEVEL_UNKNOWN;
    }

    // --- HTTP / disk plumbing ------------------------------------------------------

    private static final String USER_AGENT = "DMDPlayGround/1.0";
    private static final String MDF_URL_FMT =
            "https://meteofrance.s3.sbg.io.cloud.ovh.net/data/BULLETIN/MDF/mdf_%d.csv.gz";
    private static final String MDF_CACHE = "fr_mdf.csv";
    // Vigilance carte on data.gouv.fr: one folder per UTC day, one subfolder per run.
    private static final String VIGILANCE_DAY_FMT =
            "https://files.data.gouv.fr/meteofrance/data/vigilance/metropole/%04d/%02d/%02d/";
    private static final String VIGILANCE_CARTE = "CDP_CARTE_EXTERNE.json";
    private static final String VIGILANCE_CACHE = "fr_vigilance.json";
    /**
     * Applied separately to connecting and to each read.
     */
    private static final int HTTP_TIMEOUT_MS = 12000;

    private static byte[] httpGet(String url) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(HTTP_TIMEOUT_MS);
        conn.setReadTimeout(HTTP_TIMEOUT_MS);
        conn.setRequestProperty("User-Agent", USER_AGENT);
        conn.setInstanceFollowRedirects(true);
        try {
            int status = conn.getResponseCode();
            // Any status other than 200, including one after a followed redirect, is thrown and
            // handled by the caller's fallback.
            if (status != 200) throw new Exception("HTTP " + status);
            return readAll(conn.getInputStream());
        } finally {
            // The connection is released on both success and error.
            conn.disconnect();
        }
    }

    private static byte[] gunzip(byte[] gz) throws Exception {
        return readAll(new GZIPInputStream(new java.io.ByteArrayInputStream(gz)));
    }

    private static byte[] readAll(InputStream in) throws Exception {
        InputStream input = in;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream(64 * 1024);
            byte[] buf = new byte[8192];
            int read;
            while ((read = input.read(buf)) != -1) out.write(buf, 0, read);
            return out.toByteArray();
        } finally {
            // Closes the stream it was given, so callers never close it themselves.
            input.close();
        }
    }

    private static byte[] readFile(File f) {
        try {
            return readAll(new FileInputStream(f));
        } catch (Exception e) {
            Log.w(TAG, "cache read failed: " + e.getMessage());
            // Null is returned on failure, and both parsers treat null as no data.
            return null;
        }
    }

    private static void writeCache(File f, byte[] data) {
        try {
            File parent = f.getParentFile();
            // Creates the fr_alerts folder on the first write.
            if (parent != null && !parent.exists()) parent.mkdirs();
            FileOutputStream out = new FileOutputStream(f);
            out.write(data);
            out.close();
        } catch (Exception e) {
            // A failed write is only logged; the parsed data in memory is still used.
            Log.w(TAG, "cache write failed: " + e.getMessage());
        }
    }

    private File cacheDir() {
        return new File(appContext.getFilesDir(), "fr_alerts");
    }

    // --- Pure helpers ---------------------------------------------------------------

    /**
     * Geographic metropolitan-France bbox (Corsica included). Outside ⇒ not applicable.
     */
    public static boolean appliesTo(double lat, double lon) {
        // Bounds are inclusive. The rectangle also covers border areas of neighbouring countries,
        // which statusAt filters out with the département lookup.
        return lat >= FR_MIN_LAT && lat <= FR_MAX_LAT && lon >= FR_MIN_LON && lon <= FR_MAX_LON;
    }

    private static final double FR_MIN_LAT = 41.3;
    private static final double FR_MAX_LAT = 51.15;
    private static final double FR_MIN_LON = -5.2;
    private static final double FR_MAX_LON = 9.65;

    public static String levelNameEn(int level) {
        switch (level) {
            case COLOR_GREEN: return "Low";
            case COLOR_YELLOW: return "Moderate";
            case COLOR_ORANGE: return "High";
            case COLOR_RED: return "Very High";
            default: return "Unknown";
        }
    }

    /** Display color for a level (yellow/orange/red); 0 for any other level. */
    public static int levelColor(int level) {
        switch (level) {
            // ARGB with full alpha.
            case COLOR_YELLOW: return 0xFFFACC15;
            case COLOR_ORANGE: return 0xFFF2711C;
            case COLOR_RED: return 0xFFD2352A;
            default: return 0;
        }
    }
}
