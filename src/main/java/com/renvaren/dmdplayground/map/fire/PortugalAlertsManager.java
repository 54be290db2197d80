/*
 * Answers "should a rider be warned here?" for points and routes in Portugal by combining APPS
 * restriction zones, IPMA fire danger, IPMA weather warnings and ANEPC incidents, each behind its
 * own toggle stored under the active profile slot. Every public request queues work on the one
 * worker thread, runs evaluateRoute, evaluatePoint or a layer loader, and posts exactly one
 * callback through the main-thread handler. Evaluation fills a Result with PortugalAlert entries,
 * one helper per source. finish then sets the overall severity and orders the alerts. The source
 * services keep their loaded data between requests, and the APPS service shares the same IPMA
 * instance.
 */
package com.renvaren.dmdplayground.map.fire;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.renvaren.dmdplayground.map.gpx.GpxPoint;
import com.renvaren.dmdplayground.profile.ProfileManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Single facade for every Portugal moto alert. Toggles:
 *   K_MASTER        -> everything below
 *     K_APPS        -> APPS fire-restriction areas
 *     K_FIRE_DANGER -> IPMA fire danger
 *     K_WARNINGS    -> IPMA weather warnings
 *     K_INCIDENTS   -> ANEPC active incidents
 *
 * Threading: every evaluation runs on a single worker thread; callbacks land on the
 * MAIN thread.
 */
public class PortugalAlertsManager {

    private static final String TAG = "PtAlerts";
    /**
     * One preferences file holds every profile; keys differ per slot only through profileKey.
     */
    private static final String PREFS = "pt_alerts";
    /** Base keys; callers go through profileKey(base) so each profile slot carries its own triggers. */
    public static final String K_MASTER = "pt_alerts_enabled";
    /**
     * Written by maybeAutoEnableMaster and by setMasterEnabled, so the first-run auto-enable can't
     * later override a choice the user made.
     */
    public static final String K_MASTER_AUTO_DONE = "pt_master_auto_done"; // profile: already auto-decided
    public static final String K_APPS = "pt_apps_enabled";
    public static final String K_FIRE_DANGER = "pt_firedanger_enabled";
    public static final String K_WARNINGS = "pt_ipmawarn_enabled";
    public static final String K_INCIDENTS = "pt_anepc_enabled";
    /** Restricted polygons overlay (CQL-filtered APPS layer). */
    public static final String K_NORIDE = "pt_noride_overlay_enabled";
    /** Active fire pins on the map. */
    public static final String K_FIREPINS = "pt_fire_pins_map";
    public static final String K_STARTUP_BRIEF = "pt_startup_briefing";
    /**
     * Holds a day string chosen by the caller; getBriefHiddenDay returns "" when nothing is
     * stored.
     */
    public static final String K_BRIEF_HIDE_DAY = "pt_brief_hide_day";
    public static final String K_DANGER_MAP = "pt_danger_map";

    private static final int FIRE_MIN_LEVEL = 3;
    /**
     * Upper bound for the route sample handed to the per-point IPMA lookup (see subsample for how
     * close it gets).
     */
    private static final int FIRE_SAMPLE_CAP = 300;
    /**
     * Incidents within 12 km of a Portuguese route point or of the queried position produce
     * alerts.
     */
    private static final double INCIDENT_RADIUS_KM = 12.0;
    private static final double WARN_RADIUS_KM = 40.0;

    private final Context appContext;
    private final SharedPreferences prefs;
    /**
     * All callbacks are posted here, so they run on the main thread even when the work failed.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One thread serialises every evaluation, so the stateful services below are never driven by
     * two requests at once.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private final IpmaFireDangerService ipma = new IpmaFireDangerService();
    /**
     * Built in the constructor because it needs the context plus the shared IPMA and APPS
     * repository instances.
     */
    private final PortugalFireRestrictionService apps;
    private final AppsRepository appsRepo = new AppsRepository();
    private final IpmaWarningsService warnings = new IpmaWarningsService();
    private final AnepcIncidentsService incidents = new AnepcIncidentsService();

    /**
     * Per request exactly one of these runs, on the main thread.
     */
    public interface Callback {
        void onResult(Result result);
        void onError(String message);
    }

    // ---- toggles ----
    /** Profile-scoped toggle lookups (each profile slot keeps its own). */
    private String profileKey(String base) {
        // Resolved on every read, so toggles follow the profile that is active at the moment of
        // the call, not at construction.
        return com.renvaren.dmdplayground.profile.ProfileManager
                .getInstance(appContext).activeKey(base);
    }

    /**
     * def is returned when the active slot has no stored value.
     */
    private boolean readBool(String base, boolean def) {
        return prefs.getBoolean(profileKey(base), def);
    }

    private void writeBool(String base, boolean v) {
        prefs.edit().putBoolean(profileKey(base), v).apply();
    }

    /**
     * Master defaults to OFF, unlike the source toggles, which default to ON.
     */
    public boolean isMasterEnabled() {
        return readBool(K_MASTER, false);
    }

    /** Master for a position; currently the saved toggle regardless of position. */
    public boolean isMasterEnabled(double lat, double lng) {
        // The coordinates are ignored; the result depends only on the stored toggle.
        return isMasterEnabled();
    }

    /** True if the master toggle has been stored for the active profile slot. */
    public boolean isMasterExplicit() {
        // Tells a stored false apart from an absent value, which readBool can't do.
        return prefs.contains(profileKey(K_MASTER));
    }

    // Per-slot once-latch so each profile slot auto-decides only once.
    private volatile int autoDoneLatchedSlot = -1;

    /**
     * First-run default, once per profile slot: in Portugal the master is switched ON
     * unless it was already stored for this slot. Elsewhere nothing changes.
     *
     * @return true iff it flipped the master ON.
     */
    public boolean maybeAutoEnableMaster(double lat, double lng) {
        // Leaves the latch untouched outside Portugal, so the first call that falls inside
        // Portugal can still decide.
        if (!appliesTo(lat, lng)) return false;
        int slot = com.renvaren.dmdplayground.profile.ProfileManager
                .getInstance(appContext).getActiveSlotId();
        // The in-memory latch skips the preferences read on repeated calls for the same slot.
        if (slot == autoDoneLatchedSlot) return false;
        // The persisted flag carries the decision across restarts; it is copied into the latch.
        if (readBool(K_MASTER_AUTO_DONE, false)) {
            autoDoneLatchedSlot = slot;
            return false;
        }
        boolean flipped = false;
        // Only an absent value is replaced: a slot where the user stored OFF stays OFF, and the
        // call returns false.
        if (!prefs.contains(profileKey(K_MASTER))) {
            writeBool(K_MASTER, true);
            flipped = true;
        }
        // Recorded even when nothing was flipped, so an explicit value is never revisited.
        writeBool(K_MASTER_AUTO_DONE, true); // this slot is now decided for good
        autoDoneLatchedSlot = slot;
        return flipped;
    }
    public boolean isAppsEnabled() { return readBool(K_APPS, true); }
    public boolean isFireDangerEnabled() { return readBool(K_FIRE_DANGER, true); }
    public boolean isWarningsEnabled() { return readBool(K_WARNINGS, true); }
    public boolean isIncidentsEnabled() { return readBool(K_INCIDENTS, true); }
    /** Portugal no-ride polygons overlay. Default ON. */
    public boolean isNoRideEnabled() { return readBool(K_NORIDE, true); }
    /** Active fire map pins. Default OFF. */
    public boolean isFirePinsEnabled() { return readBool(K_FIREPINS, false); }

    /** Startup safety briefing. Default ON. */
    public boolean isStartupBriefEnabled() { return readBool(K_STARTUP_BRIEF, true); }
    public void setStartupBriefEnabled(boolean v) { writeBool(K_STARTUP_BRIEF, v); }
    /** Detailed per-município danger map. Default OFF. */
    public boolean isDangerMapEnabled() { return readBool(K_DANGER_MAP, false); }
    public void setDangerMapEnabled(boolean v) { writeBool(K_DANGER_MAP, v); }
    /**
     * Returns "" when unset; setBriefHiddenDay also stores null as "".
     */
    public String getBriefHiddenDay() { return prefs.getString(profileKey(K_BRIEF_HIDE_DAY), ""); }
    public void setBriefHiddenDay(String day) {
        prefs.edit().putString(profileKey(K_BRIEF_HIDE_DAY), day == null ? "" : day).apply();
    }

    /**
     * A manual choice also marks the slot as auto-decided, so maybeAutoEnableMaster never
     * overrides it.
     */
    public void setMasterEnabled(boolean v) { writeBool(K_MASTER, v); writeBool(K_MASTER_AUTO_DONE, true); }
    public void setAppsEnabled(boolean v) { writeBool(K_APPS, v); }
    public void setFireDangerEnabled(boolean v) { writeBool(K_FIRE_DANGER, v); }
    public void setWarningsEnabled(boolean v) { writeBool(K_WARNINGS, v); }
    public void setIncidentsEnabled(boolean v) { writeBool(K_INCIDENTS, v); }
    public void setNoRideEnabled(boolean v) { writeBool(K_NORIDE, v); }
    public void setFirePinsEnabled(boolean v) { writeBool(K_FIREPINS, v); }

    public PortugalAlertsManager(Context context) {
        // Keeping the application context means the manager never holds on to an Activity.
        this.appContext = context.getApplicationContext();
        this.prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Passing the same ipma and appsRepo means data loaded through either path is shared.
        this.apps = new PortugalFireRestrictionService(appContext, ipma, appsRepo);
    }

    public static boolean appliesTo(double lat, double lng) {
        return PortugalFireRestrictionService.appliesTo(lat, lng);
    }

    // =========================================================================
    //  Public evaluation API
    // =========================================================================

    /** Evaluate a route with network allowed. See {@link #checkRoute(List, boolean, Callback)}. */
    public void checkRoute(List<GpxPoint> route, Callback callback) {
        // Defaults to allowing network fetches.
        checkRoute(route, true, callback);
    }

    /**
     * Evaluate a route end-to-end. Outside Portugal returns a non-applicable result.
     * @param allowNetwork false = only already-cached data is used; true fetches
     * missing/stale caches.
     */
    public void checkRoute(List<GpxPoint> route, boolean allowNetwork, Callback callback) {
        // A null or empty route is reported asynchronously through the main handler rather than
        // thrown, so callers always receive the answer as a callback.
        if (route == null || route.isEmpty()) { mainHandler.post(() -> callback.onError("Empty route")); return; }
        // Snapshot taken on the caller's thread, so later changes to the caller's list don't
        // affect the worker.
        final List<GpxPoint> rt = new ArrayList<>(route);
        executor.execute(() -> {
            try {
                Result result = evaluateRoute(rt, allowNetwork);
                mainHandler.post(() -> callback.onResult(result));
            } catch (Exception e) {
                Log.w(TAG, "checkRoute error: " + e.getMessage());
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    /** Evaluate the device location with network allowed. */
    public void nearby(double lat, double lng, Callback callback) { nearby(lat, lng, true, callback); }

    /** @param allowNetwork false = only already-cached data is used. */
    public void nearby(double lat, double lng, boolean allowNetwork, Callback callback) {
        // No applicability check here; evaluatePoint returns a non-applicable Result outside
        // Portugal.
        executor.execute(() -> {
            try {
                Result result = evaluatePoint(lat, lng, allowNetwork);
                mainHandler.post(() -> callback.onResult(result));
            } catch (Exception e) {
                Log.w(TAG, "nearby error: " + e.getMessage());
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    /** Release the worker thread. */
    public void shutdown() {
        // shutdownNow interrupts the running task and drops queued ones, whose callbacks never
        // fire; later submissions are rejected by the executor with RejectedExecutionException.
        executor.shutdownNow();
    }

    /**
     * Build the CQL for the no-ride overlay from the current IPMA catalog: dicos at level
     * MUITO_ELEVADO or above whose art_68c starts with 'Aplicam'. Runs off the main thread;
     * callback on MAIN. On failure or no high-danger dico the filter matches nothing.
     */
    public void buildNoRideCql(NoRideCallback cb) {
        executor.execute(() -> {
            // Starts as the match-nothing filter, so any failure below still yields a usable
            // filter.
            String cql = NO_RIDE_CQL_NONE;
            try {
                ipma.ensureLoaded(appContext, true);
                // Level 4 is the one levelNamePt names Muito Elevado, so both level 4 and level 5
                // dicos are included.
                cql = noRideCqlFor(ipma.dicosAtOrAbove(4));
            } catch (Exception ignored) {}
            final String finalCql = cql;
            mainHandler.post(() -> cb.onFilter(finalCql));
        });
    }

    public interface NoRideCallback { void onFilter(String cql); }

    /** "match nothing" CQL for no-high-danger / offline. */
    static final String NO_RIDE_CQL_NONE = "dico IN ('__none__')";

    /**
     * Pure CQL builder: empty/none dicos → "dico IN ('__none__')", else
     * "art_68c LIKE 'Aplicam%' AND dico IN ('1101','1102',...)".
     */
    static String noRideCqlFor(List<String> focoDicos) {
        // A null or empty list returns the match-nothing constant; otherwise each dico is quoted
        // and separated by commas.
        if (focoDicos == null || focoDicos.isEmpty()) return NO_RIDE_CQL_NONE;
        StringBuilder sb = new StringBuilder("art_68c LIKE 'Aplicam%' AND dico IN (");
        for (int i = 0; i < focoDicos.size(); i++) {
            if (i > 0) sb.append(',');
            sb.append('\'').append(focoDicos.get(i)).append('\'');
        }
        sb.append(')');
        return sb.toString();
    }

    /** IPMA danger levels per dico plus concelho boundaries for the danger map layer.
     *  Callback on MAIN. */
    public void loadDangerLayer(DangerLayerCallback cb) {
        executor.execute(() -> {
            // Created before loading, so a failure still delivers an object: levels and concelhos
            // stay null and dataDay stays "".
            DangerLayerData data = new DangerLayerData();
            try {
                ipma.ensureLoaded(appContext, true);
                data.levels = ipma.levelsSnapshot();
                data.dataDay = ipma.getDataPrev();
                // Loaded last, so an earlier failure leaves concelhos null even if levels were
                // filled.
                data.concelhos = com.renvaren.dmdplayground.map.fire.ConcelhoBoundaries.load(appContext);
            } catch (Exception e) {
                Log.w(TAG, "danger layer data failed: " + e.getMessage());
            }
            mainHandler.post(() -> cb.onData(data));
        });
    }

    /**
     * Fields remain null when loading failed; readers must check them.
     */
    public static class DangerLayerData {
        public Map<String, Integer> levels; // dico -> rounded level
        public List<com.renvaren.dmdplayground.map.fire.ConcelhoBoundaries.Concelho> concelhos;
        public String dataDay = "";
    }

    public interface DangerLayerCallback { void onData(DangerLayerData data); }

    /** Active fires in Portugal for the map layer. Parallel lists; callback on MAIN. */
    public void loadActiveFires(ActiveFiresCallback cb) {
        executor.execute(() -> {
            // Coordinates and labels are appended together, so index i in both lists describes the
            // same fire.
            List<double[]> coords = new ArrayList<>();
            List<String> labels = new ArrayList<>();
            try {
                incidents.ensureLoaded(appContext, true);
                for (AnepcIncidentsService.Incident fire : incidents.activeFires()) {
                    // Fires outside the Portugal test are dropped from the map layer.
                    if (!appliesTo(fire.lat, fire.lng)) continue;
                    coords.add(new double[]{fire.lat, fire.lng});
                    // Joins the non-empty natureza, concelho and status with " · "; for example
                    // natureza A with status B and no concelho gives "A · B", and all empty gives
                    // "".
                    StringBuilder label = new StringBuilder();
                    if (fire.natureza != null && !fire.natureza.isEmpty()) label.append(fire.natureza);
                    if (fire.concelho != null && !fire.concelho.isEmpty()) {
                        if (label.length() > 0) label.append(" · ");
                        label.append(fire.concelho);
                    }
                    if (fire.status != null && !fire.status.isEmpty()) {
                        if (label.length() > 0) label.append(" · ");
                        label.append(fire.status);
                    }
                    labels.add(label.toString());
                }
            } catch (Exception e) {
                Log.w(TAG, "active fires load failed: " + e.getMessage());
            }
            // Posted even after a failure, then with the lists built so far.
            mainHandler.post(() -> cb.onFires(coords, labels));
        });
    }

    public interface ActiveFiresCallback { void onFires(List<double[]> coords, List<String> labels); }

    /**
     * Startup briefing: refreshes the IPMA catalog, then summarises national high-danger
     * counts, the nearest high-danger zone and the number of no-ride polygons.
     * Callback on MAIN.
     */
    public void briefing(double lat, double lng, BriefingCallback cb) {
        executor.execute(() -> {
            Briefing b = new Briefing();
            try {
                // Applicability and master are read first; when either is false, no data is loaded
                // and the defaults are reported.
                b.applicable = appliesTo(lat, lng);
                b.enabled = isMasterEnabled(lat, lng);
                if (b.applicable && b.enabled) {
                    b.dataOk = ipma.ensureLoaded(appContext, true);
                    b.fromStaleCache = ipma.isFromStaleCache();
                    b.dataDay = ipma.getDataPrev();
                    // Counts for levels 4 and 5 are kept apart; highDangerConcelhos adds them, so
                    // 3 and 1 give 4.
                    b.countMuitoElevado = ipma.countAtLevel(4);
                    b.countMaximo = ipma.countAtLevel(5);
                    b.nearest = ipma.nearestZoneAtOrAbove(appContext, lat, lng, 4);
                    // noRidePolygons is -1 when the IPMA load failed, 0 when nothing is at level 4
                    // or above, and the APPS count otherwise; it stays -1 when the APPS toggle is
                    // off.
                    if (!b.dataOk) {
                        b.noRidePolygons = -1;
                    } else if (b.highDangerConcelhos() == 0) {
                        b.noRidePolygons = 0; // nothing ≥ muito elevado -> skip the APPS COUNT
                    } else if (isAppsEnabled()) {
                        b.noRidePolygons = AppsRepository.countMatching(
                                noRideCqlFor(ipma.dicosAtOrAbove(4)));
                    }
                }
            } catch (Exception e) {
                // Fields already set before the exception are kept, and the callback still fires.
                Log.w(TAG, "briefing failed: " + e.getMessage());
            }
            mainHandler.post(() -> cb.onBriefing(b));
        });
    }

    public interface BriefingCallback { void onBriefing(Briefing briefing); }

    /**
     * Defaults (false, "", 0, null, -1) are what callers see when the position doesn't apply or
     * the master is off.
     */
    public static class Briefing {
        public boolean applicable;
        public boolean enabled;
        public boolean dataOk;
        public boolean fromStaleCache;
        public String dataDay = "";
        public int countMuitoElevado;
        public int countMaximo;
        public IpmaFireDangerService.NearZone nearest; // null = none found
        public int noRidePolygons = -1;                // -1 = unavailable; >0 = Aplicam-se polygons

        public int highDangerConcelhos() { return countMuitoElevado + countMaximo; }
    }

    // =========================================================================
    //  Implementation
    // =========================================================================

    private Result evaluateRoute(List<GpxPoint> route, boolean allowNetwork) {
        // The fresh Result starts non-applicable, with no alerts and an empty dataDay.
        Result result = new Result();

        // One densified route sample (~1 km, capped) shared by the per-point services.
        List<double[]> points = densify(route);

        // If no point of the trip is in Portugal, nothing is checked.
        List<double[]> ptPoints = new ArrayList<>();
        // Applicability is judged on the densified sample, so a route whose vertices fall outside
        // Portugal but whose interpolated samples cross it still counts.
        for (double[] p : points) if (appliesTo(p[0], p[1])) ptPoints.add(p);
        // No Portuguese sample: not applicable. The master is read with (0, 0), which
        // isMasterEnabled ignores.
        if (ptPoints.isEmpty()) {
            result.applicable = false;
            result.enabled = isMasterEnabled(0, 0);
            return result;
        }
        result.applicable = true;
        // Master is read for the first Portuguese point.
        result.enabled = isMasterEnabled(ptPoints.get(0)[0], ptPoints.get(0)[1]);
        // When disabled, the result is returned before finish, with no alerts and overallSeverity
        // 0.
        if (!result.enabled) return result;

        // dico -> municipio name, collected from the APPS zones for friendlier IPMA detail labels.
        Map<String, String> municipioByDico = new HashMap<>();
        // APPS evaluation gets the original route, not the densified sample.
        if (isAppsEnabled()) {
            PortugalFireRestrictionService.RouteResult ar = apps.evaluateRoute(appContext, route, allowNetwork);
            // The flags are OR-ed, so one stale or partial source marks the whole result.
            result.fromStaleCache |= ar.fromStaleCache;
            result.partial |= ar.partial;
            // The first non-empty data day wins; APPS is consulted before IPMA.
            if (result.dataDay.isEmpty()) result.dataDay = ar.dataDay;
            for (PortugalFireRestrictionService.Zone z : ar.zones) {
                // Remembered so the fire danger alerts below can show the APPS municipio name.
                if (z.dico != null && z.municipio != null) municipioByDico.put(z.dico, z.municipio);
                // Prohibited zones get severity 4. Allowed-today zones get 2. INSIDE_APPS_INFO
                // zones get 2 only when their danger level prohibits; otherwise they produce no
                // alert.
                if (z.status == PortugalFireRestrictionService.Status.PROHIBITED) {
                    result.prohibited = true;
                    addAppsAlert(result, Kind.APPS_PROHIBITED, 4, "Circulação proibida", z);
                } else if (z.status == PortugalFireRestrictionService.Status.ALLOWED_TODAY) {
                    addAppsAlert(result, Kind.APPS_INFO, 2, "Zona APPS — hoje sem perigo muito elevado", z);
                } else if (z.status == PortugalFireRestrictionService.Status.INSIDE_APPS_INFO
                        && IpmaFireDangerService.levelProhibits(z.rcmLevel)) {
                    addAppsAlert(result, Kind.APPS_VERIFY, 2, "Zona APPS sem condicionamento de circulação", z);
                }
            }
        }

        if (isFireDangerEnabled()) {
            // A failed load marks the result partial but still evaluates with whatever IPMA data
            // is present.
            if (!ipma.ensureLoaded(appContext, allowNetwork)) result.partial = true;
            if (result.dataDay.isEmpty()) result.dataDay = ipma.getDataPrev();
            result.fromStaleCache |= ipma.isFromStaleCache();
            // Uses only Portuguese samples, thinned toward FIRE_SAMPLE_CAP.
            addFireDangerAlerts(result, subsample(ptPoints, FIRE_SAMPLE_CAP), municipioByDico);
        }

        if (isWarningsEnabled()) {
            // Unlike IPMA danger, a failed warnings or incidents load doesn't set partial; the
            // return value is ignored.
            warnings.ensureLoaded(appContext, allowNetwork);
            result.fromStaleCache |= warnings.isFromStaleCache();
            for (IpmaWarningsService.Warning w : warnings.warningsForRoute(ptPoints, WARN_RADIUS_KM, 2)) {
                addWarningAlert(result, w);
            }
        }

        if (isIncidentsEnabled()) {
            incidents.ensureLoaded(appContext, allowNetwork);
            result.fromStaleCache |= incidents.isFromStaleCache();
            for (AnepcIncidentsService.Incident f : incidents.incidentsForRoute(ptPoints, INCIDENT_RADIUS_KM)) {
                addIncidentAlert(result, f);
            }
        }

        // Sets overallSeverity and orders the alerts before the result is posted.
        finish(result);
        Log.d(TAG, "Route alerts: " + result.alerts.size()
                + " (prohibited=" + result.prohibited + ", sev=" + result.overallSeverity
                + ", stale=" + result.fromStaleCache + ")");
        return result;
    }

    private Result evaluatePoint(double lat, double lng, boolean allowNetwork) {
        Result result = new Result();
        // Outside Portugal: not applicable, the master is still reported, and no source is
        // consulted.
        if (!appliesTo(lat, lng)) { result.applicable = false; result.enabled = isMasterEnabled(lat, lng); return result; }
        result.applicable = true;
        result.enabled = isMasterEnabled(lat, lng);
        if (!result.enabled) return result;

        // A one-element list lets the route helper addFireDangerAlerts serve the point case.
        List<double[]> points = new ArrayList<>(1);
        points.add(new double[]{lat, lng});

        Map<String, String> municipioByDico = new HashMap<>();
        if (isAppsEnabled()) {
            PortugalFireRestrictionService.PointResult ap = apps.evaluatePoint(appContext, lat, lng, allowNetwork);
            result.fromStaleCache |= ap.fromStaleCache;
            result.partial |= ap.partial;
            if (result.dataDay.isEmpty()) result.dataDay = ap.dataDay;
            // Without a zone no APPS alert is added; unlike the route path, there is no
            // APPS_VERIFY case here.
            if (ap.zone != null) {
                if (ap.zone.dico != null && ap.zone.municipio != null) municipioByDico.put(ap.zone.dico, ap.zone.municipio);
                if (ap.status == PortugalFireRestrictionService.Status.PROHIBITED) {
                    result.prohibited = true;
                    addAppsAlert(result, Kind.APPS_PROHIBITED, 4, "Circulação proibida", ap.zone);
                } else if (ap.status == PortugalFireRestrictionService.Status.ALLOWED_TODAY) {
                    addAppsAlert(result, Kind.APPS_INFO, 2, "Zona APPS (hoje permitido)", ap.zone);
                }
            }
        }
        if (isFireDangerEnabled()) {
            if (!ipma.ensureLoaded(appContext, allowNetwork)) result.partial = true;
            if (result.dataDay.isEmpty()) result.dataDay = ipma.getDataPrev();
            result.fromStaleCache |= ipma.isFromStaleCache();
            addFireDangerAlerts(result, points, municipioByDico);
        }
        if (isWarningsEnabled()) {
            warnings.ensureLoaded(appContext, allowNetwork);
            result.fromStaleCache |= warnings.isFromStaleCache();
            for (IpmaWarningsService.Warning w : warnings.warningsNear(lat, lng, WARN_RADIUS_KM, 2)) {
                addWarningAlert(result, w);
            }
        }
        if (isIncidentsEnabled()) {
            incidents.ensureLoaded(appContext, allowNetwork);
            result.fromStaleCache |= incidents.isFromStaleCache();
            for (AnepcIncidentsService.Incident f : incidents.incidentsNear(lat, lng, INCIDENT_RADIUS_KM)) {
                addIncidentAlert(result, f);
            }
        }
        finish(result);
        return result;
    }

    private void addAppsAlert(Result result, Kind kind, int severity, String title,
                              PortugalFireRestrictionService.Zone z) {
        PortugalAlert alert = new PortugalAlert();
        alert.kind = kind;
        alert.severity = severity;
        alert.title = title;
        // For example municipio M at level 4 gives "M · Perigo Muito Elevado".
        alert.detail = z.municipio + " · Perigo " + levelNamePt(z.rcmLevel);
        alert.source = "APPS";
        alert.lat = z.lat;
        alert.lon = z.lon;
        // Copies the zone's route position; the constructor default of -1 applies to other alert
        // kinds.
        alert.routeIndex = z.pointIndex;
        alert.level = z.rcmLevel;
        result.alerts.add(alert);
    }

    /**
     * IPMA fire danger along the sampled points: one alert per dico at level 3 or above,
     * keeping the highest level and the sample point where it was reached.
     */
    private void addFireDangerAlerts(Result result, List<double[]> points,
                                     Map<String, String> municipioByDico) {
        // Keeps the highest level seen per dico, and the sample point where that level was first
        // reached.
        Map<String, Integer> byDico = new HashMap<>();
        Map<String, double[]> firstPointByDico = new HashMap<>();
        for (double[] p : points) {
            // Each sample is assigned to its nearest dico; samples with none are skipped.
            String dico = ipma.nearestDico(p[0], p[1]);
            if (dico == null) continue;
            int level = ipma.levelForDico(dico);
            // Levels below 3 (Elevado) never produce a danger alert.
            if (level < 3) continue;
            Integer prev = byDico.get(dico);
            // The comparison is strict, so ties keep the earlier point: levels 3 at p1, 4 at p2
            // and 4 at p3 give level 4 at p2.
            if (prev == null || level > prev) {
                byDico.put(dico, level);
                firstPointByDico.put(dico, p);
            }
        }
        for (Map.Entry<String, Integer> e : byDico.entrySet()) {
            int level = e.getValue();
            PortugalAlert alert = new PortugalAlert();
            alert.kind = Kind.FIRE_DANGER;
            // Level 5 maps to severity 4, level 4 to 3, and level 3 to 2.
            alert.severity = (level >= 5) ? 4 : (level == 4 ? 3 : 2);
            alert.title = "Perigo de incêndio";
            String mun = municipioByDico.get(e.getKey());
            // The name falls back from the APPS municipio to the IPMA catalog name, and then to
            // the raw dico code.
            if (mun == null) mun = ipma.nameForDico(appContext, e.getKey());
            alert.detail = (mun != null ? mun : e.getKey()) + " · " + levelNamePt(level);
            alert.source = "IPMA RCM";
            double[] firstPoint = firstPointByDico.get(e.getKey());
            if (firstPoint != null) { alert.lat = firstPoint[0]; alert.lon = firstPoint[1]; }
            alert.level = level;
            result.alerts.add(alert);
        }
    }

    private void addWarningAlert(Result result, IpmaWarningsService.Warning w) {
        PortugalAlert alert = new PortugalAlert();
        alert.kind = Kind.WEATHER_WARNING;
        // Severity, title and detail come straight from the warning.
        alert.severity = w.severity;
        alert.title = w.type;
        alert.detail = w.areaName + " · " + colourPt(w.levelId);
        alert.source = "IPMA";
        alert.startMs = w.startMs;
        // An area-level warning has no point, so 0/0 means "no position" here.
        alert.lat = 0; alert.lon = 0; // area-level warning, no point position
        result.alerts.add(alert);
    }

    private void addIncidentAlert(Result result, AnepcIncidentsService.Incident f) {
        PortugalAlert alert = new PortugalAlert();
        alert.kind = Kind.INCIDENT;
        alert.severity = f.severity;
        // An empty or missing natureza falls back to a generic title.
        alert.title = (f.natureza == null || f.natureza.isEmpty()) ? "Ocorrência" : f.natureza;
        StringBuilder detail = new StringBuilder();
        // Concelho C with 12 personnel and 2 aerial means gives "C · 12 op · 2 meio aéreo"; zero
        // counts are omitted.
        if (f.concelho != null && !f.concelho.isEmpty()) detail.append(f.concelho);
        if (f.man > 0) detail.append(" · ").append(f.man).append(" op");
        if (f.aerial > 0) detail.append(" · ").append(f.aerial).append(" meio aéreo");
        alert.detail = detail.toString();
        alert.status = f.status;
        alert.source = "ANEPC";
        alert.lat = f.lat; alert.lon = f.lng;
        result.alerts.add(alert);
    }

    private void finish(Result result) {
        int max = 0;
        // Stays 0 when there are no alerts.
        for (PortugalAlert a : result.alerts) if (a.severity > max) max = a.severity;
        result.overallSeverity = max;
        // Most severe first for the card order.
        result.alerts.sort((a, b) -> Integer.compare(b.severity, a.severity));
    }

    /**
     * Values outside 1..5, such as the default level -1, give "—".
     */
    static String levelNamePt(int level) {
        switch (level) {
            case 1: return "Reduzido";
            case 2: return "Moderado";
            case 3: return "Elevado";
            case 4: return "Muito Elevado";
            case 5: return "Máximo";
            default: return "—";
        }
    }

    /**
     * Case-insensitive substring tests in the order red, orange, yellow, green; the first hit
     * wins, and unknown ids are returned unchanged.
     */
    private static String colourPt(String idLevel) {
        if (idLevel == null) return "";
        String l = idLevel.toLowerCase();
        if (l.contains("red")) return "Vermelho";
        if (l.contains("orange")) return "Laranja";
        if (l.contains("yellow")) return "Amarelo";
        if (l.contains("green")) return "Verde";
        return idLevel;
    }

    /** Keeps every step-th point when the list is longer than cap. */
    private static List<double[]> subsample(List<double[]> points, int cap) {
        // Short lists are returned as they are, not copied.
        if (points.size() <= cap) return points;
        List<double[]> out = new ArrayList<>(cap);
        // Integer division: 750 points with cap 300 gives step 2, keeping 375 points; 599 points
        // gives step 1 and keeps them all.
        int step = points.size() / cap;
        for (int i = 0; i < points.size(); i += step) out.add(points.get(i));
        return out;
    }

    /** ~1 km samples along the route (vertices closer than one step to the last sample are skipped), capped. */
    private static final double SAMPLE_KM = 1.0;
    /**
     * Caps the sample count by widening the step: stepKm is total / 2500 once a route exceeds 2500
     * km.
     */
    private static final int MAX_SAMPLES = 2500;

    /**
     * Two passes: the first sums the route length to choose the step, and the second walks each
     * segment, placing interpolated samples every step and keeping vertices only when far enough
     * from the last sample.
     */
    private static List<double[]> densify(List<GpxPoint> route) {
        List<double[]> out = new ArrayList<>();
        if (route.isEmpty()) return out;
        // A single point is returned as its own one-element sample.
        if (route.size() == 1) {
            out.add(new double[]{route.get(0).getLat(), route.get(0).getLon()});
            return out;
        }
        double total = 0;
        for (int i = 1; i < route.size(); i++) {
            total += distanceKm(route.get(i - 1).getLat(), route.get(i - 1).getLon(),
                    route.get(i).getLat(), route.get(i).getLon());
        }
        // A 300 km route keeps the 1 km step; a 5000 km route uses 2 km.
        double stepKm = Math.max(SAMPLE_KM, total / MAX_SAMPLES);
        out.add(new double[]{route.get(0).getLat(), route.get(0).getLon()});
        double sinceKm = 0; // route distance since the last added sample
        for (int i = 1; i < route.size(); i++) {
            GpxPoint a = route.get(i - 1), b = route.get(i);
            double segKm = distanceKm(a.getLat(), a.getLon(), b.getLat(), b.getLon());
            sinceKm += segKm;
            // A 3.5 km segment with a 1 km step gives 3 inner samples at fractions 1/3.5, 2/3.5
            // and 3/3.5; a zero-length segment gives none, so the division below is never reached.
            int inner = (int) Math.floor(segKm / stepKm);
            for (int k = 1; k <= inner; k++) {
                double f = (k * stepKm) / segKm;
                // When the segment is an exact multiple (3 km, step 1), the last fraction is 1; it
                // is skipped so the vertex isn't added twice.
                if (f >= 1) break;
                out.add(new double[]{a.getLat() + (b.getLat() - a.getLat()) * f,
                        a.getLon() + (b.getLon() - a.getLon()) * f});
                // Restarts the distance from the last inner sample: 3.5 − 3 leaves 0.5 km.
                sinceKm = segKm - k * stepKm;
            }
            // The end vertex is kept when at least one step has built up since the last sample;
            // the final route vertex is always kept.
            if (sinceKm >= stepKm || i == route.size() - 1) {
                out.add(new double[]{b.getLat(), b.getLon()});
                sinceKm = 0;
            }
            // Hard stop a little past the cap. Samples lie at least one step apart, so a whole
            // route fits under it.
            if (out.size() > MAX_SAMPLES + 8) break;
        }
        return out;
    }

    private static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        // Equirectangular approximation: longitude is scaled by the cosine of the mean latitude,
        // and radians are multiplied by an Earth radius of 6371 km, so 0.01° of latitude is about
        // 1.11 km.
        double dx = Math.toRadians(lng2 - lng1) * Math.cos(Math.toRadians((lat1 + lat2) / 2));
        double dy = Math.toRadians(lat2 - lat1);
        return Math.sqrt(dx * dx + dy * dy) * 6371.0;
    }

    // =========================================================================
    //  Result model
    // =========================================================================

    public static class Result {
        public boolean applicable; // at least one evaluated point is in Portugal
        /**
         * Master state as read for this evaluation; reported even when not applicable.
         */
        public boolean enabled;
        /**
         * Filled by the add helpers, then sorted most severe first by finish.
         */
        public final List<PortugalAlert> alerts = new ArrayList<>();
        /**
         * Highest alert severity; 0 when there are none or when evaluation stopped early.
         */
        public int overallSeverity;
        public boolean prohibited;
        public boolean fromStaleCache;
        /**
         * Set by an APPS partial result or a failed IPMA danger load.
         */
        public boolean partial;
        public String dataDay = "";
        /**
         * Counts APPS_PROHIBITED alerts, so a route crossing two prohibited zones gives 2.
         */
        public int prohibitedCount() {
            int n = 0;
            for (PortugalAlert a : alerts) if (a.kind == Kind.APPS_PROHIBITED) n++;
            return n;
        }
    }

    public enum Kind { APPS_PROHIBITED, APPS_INFO, APPS_VERIFY, FIRE_DANGER, WEATHER_WARNING, INCIDENT }

    public static class PortugalAlert {
        public Kind kind;
        public int severity;
        public String title;
        public String detail;
        public String source;
        public double lat;
        public double lon;
        public int routeIndex = -1; // route position (-1 = not on route)
        /**
         * Set only for APPS and fire danger alerts; it stays -1 for warnings and incidents.
         */
        public int level = -1;
        /**
         * Set only for weather warnings; 0 for other kinds.
         */
        public long startMs;
        /**
         * Set only for incident alerts; null otherwise.
         */
        public String status;
    }
}
