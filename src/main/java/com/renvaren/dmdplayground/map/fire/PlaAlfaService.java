package com.renvaren.dmdplayground.map.fire;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.renvaren.dmdplayground.profile.ProfileManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Servei del Pla Alfa per a Catalunya.
 *
 * Consulta en segon pla serveis ArcGIS oberts:
 *  - el nivell de perill del Pla Alfa per municipi (CODIMUNI -> PERIL_M);
 *  - els tancaments del Pla Alfa (espais protegits), com a poligons;
 *  - els incidents en curs, amb la seva ubicacio.
 * Al briefing tambe s'hi afegeixen els avisos meteorologics de MeteoAlarm.
 *
 * Les preferencies son per perfil. Tota la xarxa i el processament es fan en
 * un background thread; els callbacks sempre es tornen a la UI thread.
 */
public class PlaAlfaService {

    private static final String TAG = "PlaAlfa";

    // Nivell de perill del Pla Alfa per municipi (CODIMUNI -> PERIL_M).
    private static final String LEVELS_URL =
            "https://services7.arcgis.com/ZCqVt1fRXwwK6GF4/arcgis/rest/services/"
            + "Pla_Alfa_Municipal_Avui_FL_alternatiu_VW/FeatureServer/0/query"
            + "?where=1%3D1&outFields=CODIMUNI,PERIL_M&returnGeometry=false&f=json";

    // Tancaments del Pla Alfa (espais protegits), en GeoJSON.
    private static final String CLOSURES_URL =
            "https://services7.arcgis.com/ZCqVt1fRXwwK6GF4/arcgis/rest/services/"
            + "tancaments_pla_alfa_avui_VW/FeatureServer/2/query"
            + "?where=1%3D1&outFields=Espai_prot&outSR=4326&f=geojson";

    // Actuacions urgents en curs, amb la ubicacio (x, y en WGS84).
    private static final String INCIDENTS_URL =
            "https://services7.arcgis.com/ZCqVt1fRXwwK6GF4/arcgis/rest/services/"
            + "ACTUACIONS_URGENTS_online_PRO_AMB_FASE_VIEW/FeatureServer/0/query"
            + "?where=1%3D1&outFields=TAL_DESC_ALARMA1&returnGeometry=true"
            + "&outSR=4326&f=json";

    // Avisos meteorologics de MeteoAlarm per a Espanya (nomes al briefing).
    private static final String METEOALARM_URL =
            "https://feeds.meteoalarm.org/api/v1/warnings/feeds-spain";

    // Codis de zona de MeteoAlarm que es tenen en compte com a Catalunya. El
    // match es fa per codi, no pel nom de la zona.
    private static final Set<String> CAT_WEATHER_ZONES = new HashSet<>(Arrays.asList(
            "ES178", "ES179", "ES180", "ES181", "ES182", "ES183", "ES184", "ES185",
            "ES186", "ES187", "ES188", "ES189", "ES190", "ES191", "ES192", "ES193",
            "ES867", "ES868", "ES869", "ES870", "ES890"));

    /** Modul Pla Alfa activat (mestre). */
    public static final String K_MASTER = "cat_alerts_enabled";
    /** Capa i avisos de tancaments del Pla Alfa. */
    public static final String K_CLOSURES = "cat_closures_map";
    /** Pintar al mapa el perill per municipi. */
    public static final String K_DANGER = "cat_danger_map";
    /** Briefing d'inici. */
    public static final String K_STARTUP_BRIEF = "cat_startup_brief";
    /** Pintar al mapa els incidents en curs. */
    public static final String K_INCIDENTS = "cat_incidents_map";
    /** Dia en que l'usuari va amagar el briefing. */
    public static final String K_BRIEF_HIDE_DAY = "cat_brief_hide_day";
    // Marca interna: l'autoactivacio del mestre ja s'ha fet per aquest perfil.
    public static final String K_MASTER_AUTO_DONE = "cat_master_auto_done";

    private static final String PREFS = "cat_alerts";

    /** Nivell maxim de perill del Pla Alfa. */
    public static final int LEVEL_MAX = 4;
    /** Nivell a partir del qual el municipi es pinta com a perill al mapa. */
    public static final int MAP_MIN_LEVEL = 2;

    // Caixa envolupant de Catalunya.
    private static final double CAT_MIN_LAT = 40.45;
    private static final double CAT_MAX_LAT = 42.95;
    private static final double CAT_MIN_LON = 0.1;
    private static final double CAT_MAX_LON = 3.4;

    /**
     * 60 * 60 * 1000 = 3,600,000 ms.
     */
    private static final long TTL_MS = 60L * 60L * 1000L; // refresc 1 h
    /**
     * Applies separately to connect and to read, so one request can take longer than 20 s in
     * total.
     */
    private static final int HTTP_TIMEOUT_MS = 20000;

    private final Context appContext;
    private final SharedPreferences prefs;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One worker thread runs tasks one at a time in submission order, so a briefing or route check
     * queued behind a slow load waits for it.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private final Map<String, Integer> levels = new HashMap<>();
    private final List<Closure> closures = new ArrayList<>();
    private long loadedAtMs = 0;
    private boolean fromError = false;
    private final Object loadLock = new Object();
    // Copia immutable dels tancaments per a consultes sincrones.
    private volatile List<Closure> closuresSnapshot = Collections.emptyList();

    public PlaAlfaService(Context ctx) {
        // The application context is kept so the service does not hold on to an Activity.
        this.appContext = ctx.getApplicationContext();
        this.prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    // =====================================================================
    // Preferencies (per perfil)
    // =====================================================================

    private String pk(String base) {
        // Every setting is stored under the key returned by ProfileManager.activeKey, so changing
        // the active profile reads and writes different values.
        return ProfileManager.getInstance(appContext).activeKey(base);
    }

    private boolean readBool(String base, boolean def) {
        return prefs.getBoolean(pk(base), def);
    }

    private void writeBool(String base, boolean v) {
        prefs.edit().putBoolean(pk(base), v).apply();
    }

    /** Mestre del Pla Alfa pel perfil actiu (per defecte desactivat). */
    public boolean isMasterEnabled() {
        return readBool(K_MASTER, false);
    }

    /** Mateixa preferencia mestra; la posicio no s'usa. */
    public boolean isMasterEnabled(double lat, double lon) {
        return isMasterEnabled();
    }

    public void setMasterEnabled(boolean v) {
        writeBool(K_MASTER, v);
        writeBool(K_MASTER_AUTO_DONE, true);
    }

    /**
     * Activa el mestre un sol cop per perfil si la posicio de referencia es a
     * Catalunya i l'usuari encara no l'havia configurat. Retorna true si l'ha
     * activat ara.
     */
    public boolean maybeAutoEnableMaster(double refLat, double refLon) {
        boolean enabled = false;
        // Runs at most once per profile. An explicit choice through setMasterEnabled also sets the
        // done flag, so this never overrides the user.
        if (readBool(K_MASTER_AUTO_DONE, false)) return false;
        // Outside Catalonia the done flag is not written, so a later call with another reference
        // position can still enable the master.
        if (!appliesTo(refLat, refLon)) return false;
        // If the user already stored a master value, even false, it is left as is, but the flag is
        // still set so the check stops.
        if (!prefs.contains(pk(K_MASTER))) {
            writeBool(K_MASTER, true);
            enabled = true;
        }
        // Must use the same profile key as readBool above so the flag is read back for this
        // profile.
        writeBool(K_MASTER_AUTO_DONE, true);
        return enabled;
    }

    public boolean isClosuresEnabled() {
        return readBool(K_CLOSURES, true);
    }

    public void setClosuresEnabled(boolean v) {
        writeBool(K_CLOSURES, v);
    }

    public boolean isDangerMapEnabled() {
        return readBool(K_DANGER, false);
    }

    public void setDangerMapEnabled(boolean v) {
        writeBool(K_DANGER, v);
    }

    public boolean isStartupBriefEnabled() {
        return readBool(K_STARTUP_BRIEF, true);
    }

    public void setStartupBriefEnabled(boolean v) {
        writeBool(K_STARTUP_BRIEF, v);
    }

    public boolean isIncidentsEnabled() {
        return readBool(K_INCIDENTS, false);
    }

    public void setIncidentsEnabled(boolean v) {
        writeBool(K_INCIDENTS, v);
    }

    /** Dia en que s'ha amagat el briefing, o "". */
    public String getBriefHiddenDay() {
        return prefs.getString(pk(K_BRIEF_HIDE_DAY), "");
    }

    /** Marca el briefing com amagat per aquest dia. */
    public void setBriefHiddenDay(String dayKey) {
        // Null is stored as "" so getBriefHiddenDay returns "" both when unset and when cleared.
        prefs.edit().putString(pk(K_BRIEF_HIDE_DAY), dayKey == null ? "" : dayKey).apply();
    }

    // =====================================================================
    // Capes (extensions del mapa)
    // =====================================================================

    public interface LayerCallback {
        void onData(LayerData data);
    }

    /**
     * Incidents en curs a Catalunya, amb la ubicacio exacta [lat, lon]. La
     * consulta va en background; el callback torna a la UI thread.
     */
    public interface IncidentsCallback {
        void onIncidents(List<double[]> pointsLatLon);
    }

    public void loadIncidents(IncidentsCallback cb) {
        executor.execute(() -> {
            List<double[]> out = new ArrayList<>();
            try {
                JSONObject root = new JSONObject(new String(httpGet(INCIDENTS_URL), "UTF-8"));
                JSONArray feats = root.optJSONArray("features");
                if (feats != null) {
                    for (int i = 0; i < feats.length(); i++) {
                        JSONObject feat = feats.getJSONObject(i);
                        JSONObject geo = feat.optJSONObject("geometry");
                        if (geo == null) continue;
                        double la = geo.optDouble("x", 0);   // ESRI: x=longitud
                        double lo = geo.optDouble("y", 0);   // ESRI: y=latitud
                        // Coordinates default to 0 when missing, so a value near zero is treated
                        // as having no location and skipped.
                        if (Math.abs(lo) < 0.01) continue;   // sense ubicacio valida
                        // Nomes a Catalunya.
                        if (!appliesTo(lo, la)) continue;
                        out.add(new double[]{lo, la});
                    }
                }
                Log.d(TAG, "wildfire incidents: " + out.size());
            } catch (Exception e) {
                Log.w(TAG, "incidents fetch failed: " + e.getMessage());
            }
            // Always posted, even after a failure; a failed or partial fetch reaches the callback
            // as an empty or shorter list.
            mainHandler.post(() -> cb.onIncidents(out));
        });
    }

    /**
     * Resum en segon pla per a una posicio: municipis amb perill alt o maxim,
     * tancaments del Pla Alfa (el que conte la posicio i el mes proper) i avisos
     * meteorologics vigents a Catalunya. Nomes es calcula si la posicio es a
     * Catalunya i la preferencia mestra esta activada.
     */
    public static class Briefing {
        public boolean applicable;   // posicio dins de Catalunya
        public boolean enabled;      // preferencia mestra
        public boolean dataOk;       // dades carregades OK
        public int countMax;         // municipis amb nivell maxim (PERIL_M == 4)
        public int countL3;          // municipis amb nivell alt (PERIL_M == 3)
        public final List<String> closureNames = new ArrayList<>();
        public String riderClosure;  // tancament que conte la posicio, si n'hi ha
        public String nearestClosure;  // tancament mes proper a la posicio
        public double nearestClosureKm; // distancia aprox. al centre del bbox de nearestClosure
        // Avisos meteo vigents a Catalunya (MeteoAlarm), ordenats per severitat
        // (vermell > taronja > groc), una linia per zona i event. Buit si no n'hi
        // ha cap o no s'ha pogut consultar.
        public final List<String> weatherWarnings = new ArrayList<>();

        // Total de municipis amb nivell alt o maxim.
        public int highDangerMunicipalities() { return countMax + countL3; }
        public int closureCount() { return closureNames.size(); }
    }

    public interface BriefingCallback {
        void onBriefing(Briefing b);
    }

    public void briefing(final double lat, final double lon, final BriefingCallback cb) {
        executor.execute(() -> {
            Briefing b = new Briefing();
            try {
                b.applicable = appliesTo(lat, lon);
                b.enabled = isMasterEnabled(lat, lon);
                if (b.applicable && b.enabled) {
                    ensureLoaded(true);
                    b.dataOk = !levels.isEmpty() && !fromError;
                    synchronized (this) {
                        for (Integer nv : levels.values()) {
                            // Comparisons unbox the Integer, so null values must be skipped first.
                            if (nv == null) continue;
                            if (nv == LEVEL_MAX) b.countMax++;
                            else if (nv == 3) b.countL3++;
                        }
                        // Tancaments: tots els noms, el que conte la posicio i
                        // el mes proper.
                        for (Closure c : closures) {
                            if (c.espai != null) b.closureNames.add(c.espai);
                            // With overlapping closures the last one containing the position wins.
                            if (c.contains(lat, lon)) b.riderClosure = c.espai;
                            // distancia equirectangular rapida al centre del bbox
                            double cLat = (c.minLat + c.maxLat) / 2.0;
                            double cLon = (c.minLon + c.maxLon) / 2.0;
                            // Distance is to the centre of the closure's bounding box, not to its
                            // edge, so a large closure can look farther than a small one whose
                            // border is closer.
                            double d = equirectKm(lat, lon, cLat, cLon);
                            if (b.nearestClosure == null || d < b.nearestClosureKm) {
                                b.nearestClosure = c.espai;
                                b.nearestClosureKm = d;
                            }
                        }
                    }
                    try { fetchCatalunyaWeather(b); }
                    catch (Exception e) { Log.w(TAG, "meteoalarm failed: " + e.getMessage()); }
                }
            } catch (Exception e) {
                Log.w(TAG, "briefing failed: " + e.getMessage());
            }
            // Always posted; on failure the fields keep their defaults (false, 0, null, empty
            // lists).
            mainHandler.post(() -> cb.onBriefing(b));
        });
    }

    /** Distancia equirectangular aproximada (km) entre dos punts. */
    private static double equirectKm(double lat1, double lon1, double lat2, double lon2) {
        // Planar approximation with the mean latitude scaling longitude. One degree of latitude
        // gives 6371 * pi/180 ≈ 111.2 km. Adequate at the scale of Catalonia.
        double x = Math.toRadians(lon2 - lon1) * Math.cos(Math.toRadians((lat1 + lat2) / 2.0));
        double y = Math.toRadians(lat2 - lat1);
        return 6371.0 * Math.sqrt(x * x + y * y);
    }

    /** Tradueix la severitat meteo a un ordre 0..3 (groc 1, taronja 2, vermell 3). */
    private static int severityOrder(JSONObject info) {
        JSONArray params = info.optJSONArray("parameter");
        if (params != null) {
            for (int i = 0; i < params.length(); i++) {
                // Parameters are scanned in order and the first one mentioning any colour decides.
                // Within one value red beats orange beats yellow. An info with no colour returns 0
                // and is dropped by the caller.
                String v = params.optJSONObject(i).optString("value", "").toLowerCase();
                if (v.contains("red")) return 3;
                if (v.contains("orange")) return 2;
                if (v.contains("yellow")) return 1;
            }
        }
        return 0;
    }

    // Treu el prefix de severitat ("Moderate ", "Severe ", ...), posa la primera
    // lletra en majuscula i retalla a 48 caracters.
    private static String shortEvent(String e) {
        if (e == null) return "";
        // Prefix is case-insensitive: "moderate thunderstorm warning" becomes "Thunderstorm
        // warning". Longer results are cut to 47 characters plus an ellipsis, 48 in total.
        String s = e.trim().replaceFirst("(?i)^(minor|moderate|severe|extreme)\\s+", "");
        if (!s.isEmpty()) s = Character.toUpperCase(s.charAt(0)) + s.substring(1);
        return s.length() > 48 ? s.substring(0, 47) + "…" : s;
    }

    /**
     * Recull de MeteoAlarm els avisos vigents a zones de Catalunya i n'afegeix
     * una linia per (zona, event) al briefing, amb la severitat mes alta i
     * ordenades de mes a menys severes.
     */
    private void fetchCatalunyaWeather(Briefing b) throws Exception {
        JSONObject root = new JSONObject(new String(httpGet(METEOALARM_URL), "UTF-8"));
        JSONArray warnings = root.optJSONArray("warnings");
        if (warnings == null) return;
        // Una entrada per (zona, event), conservant el nivell mes alt i l'ordre
        // de primera aparicio.
        List<String> order = new ArrayList<>();
        Map<String, int[]> best = new HashMap<>();
        Map<String, String> display = new HashMap<>();
        for (int i = 0; i < warnings.length(); i++) {
            JSONObject alert = warnings.getJSONObject(i).optJSONObject("alert");
            if (alert == null) continue;
            JSONArray infos = alert.optJSONArray("info");
            if (infos == null) continue;
            // Preferim la info en angles; si no n'hi ha, la primera.
            JSONObject info = infos.optJSONObject(0);
            for (int j = 0; j < infos.length(); j++) {
                JSONObject ij = infos.optJSONObject(j);
                if (ij != null && ij.optString("language", "").startsWith("en")) {
                    info = ij; break;
                }
            }
            if (info == null) continue;
            JSONArray areas = info.optJSONArray("area");
            if (areas == null) continue;
            boolean cat = false;
            String areaName = "";
            // Stops at the first area whose geocodes hit a Catalan zone, so that area alone names
            // the line even when the alert covers several Catalan zones.
            for (int k = 0; k < areas.length() && !cat; k++) {
                JSONObject area = areas.getJSONObject(k);
                JSONArray geocodes = area.optJSONArray("geocode");
                if (geocodes == null) continue;
                for (int g = 0; g < geocodes.length(); g++) {
                    String val = geocodes.getJSONObject(g).optString("value", "");
                    if (CAT_WEATHER_ZONES.contains(val)) {
                        cat = true;
                        areaName = area.optString("areaDesc", "");
                        break;
                    }
                }
            }
            if (!cat) continue;
            int order0 = severityOrder(info);
            if (order0 < 1) continue;   // sense nivell groc, taronja o vermell
            String event = shortEvent(info.optString("event", ""));
            String key = areaName + "|" + event;
            int[] cur = best.get(key);
            // A repeat of the same (zone, event) pair only replaces the entry when strictly more
            // severe. Its position in `order` stays where it first appeared.
            if (cur == null || order0 > cur[0]) {
                if (cur == null) order.add(key);
                best.put(key, new int[]{order0});
                display.put(key, (areaName.isEmpty() ? "" : areaName + " — ") + event);
            }
        }
        List<String> seen = new ArrayList<>(order);
        // List.sort is stable and severities are 0..3, so the subtraction cannot overflow. Entries
        // with equal severity keep their first-appearance order.
        seen.sort((k1, k2) -> best.get(k2)[0] - best.get(k1)[0]);   // pitjors primer
        for (String k : seen) b.weatherWarnings.add(display.get(k));
    }

    // =====================================================================
    // Consulta d'una ruta concreta (en segon pla)
    // =====================================================================

    public interface CheckCallback {
        void onResult(ClosureCheck check);
    }

    /**
     * Comprova si la ruta entra en algun tancament del Pla Alfa. Nomes s'aplica
     * si algun punt de la ruta es a Catalunya i la preferencia mestra i la de
     * tancaments estan activades.
     *
     * IO + calculs en background; el callback s'executa a la UI thread.
     */
    public void checkRoute(final List<double[]> points, final CheckCallback cb) {
        executor.execute(() -> {
            ClosureCheck cc = new ClosureCheck();
            if (points != null) {
                try {
                    double sLat = 0, sLon = 0; boolean any = false;
                    for (double[] p : points) {
                        if (p == null || p.length < 2) continue;
                        // The first point inside the box decides applicability and is the position
                        // passed to the master check. A route with no such point leaves applicable
                        // and enabled false.
                        if (appliesTo(p[0], p[1])) { sLat = p[0]; sLon = p[1]; any = true; break; }
                    }
                    cc.applicable = any;
                    cc.enabled = any && isMasterEnabled(sLat, sLon) && isClosuresEnabled();
                    if (cc.enabled) {
                        ensureLoaded(true);
                        cc.fromError = fromError;
                        // Copia per no iterar la llista mentre es recarrega.
                        List<Closure> snap;
                        synchronized (this) { snap = new ArrayList<>(closures); }
                        Set<String> seenNames = new HashSet<>();
                        for (double[] p : points) {
                            if (p == null || p.length < 2) continue;
                            for (Closure c : snap) {
                                if (!c.contains(p[0], p[1])) continue;
                                // Each point is recorded at most once, for the first closure in
                                // list order that contains it. Names are deduplicated and keep the
                                // order in which the route first enters them.
                                cc.hitPoints.add(new double[]{p[0], p[1]});
                                if (c.espai != null && seenNames.add(c.espai)) cc.names.add(c.espai);
                                break; // un punt, una zona
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.w(TAG, "closure route check failed: " + e.getMessage());
                }
            }
            // Always posted. With null points the result is not applicable and has no hits.
            mainHandler.post(() -> cb.onResult(cc));
        });
    }

    /**
     * Nom del tancament que conte un punt concret, o null si no n'hi ha cap.
     * Consulta sincrona sobre les dades ja carregades; no fa cap consulta de
     * xarxa.
     */
    public String closureNameAt(double lat, double lon) {
        for (Closure c : closuresSnapshot) {
            if (c.contains(lat, lon)) return c.espai;
        }
        return null;
    }

    public static class ClosureCheck {
        public boolean applicable; // hi ha punts de ruta a Catalunya
        public boolean enabled;    // mestre + capa de tancaments activats
        public boolean fromError;  // dades velles/no carregades: avisar-ho
        public final List<String> names = new ArrayList<>(); // zones on entra
        public final List<double[]> hitPoints = new ArrayList<>(); // [lat, lon]
    }

    // =====================================================================
    // Dades per a les capes del mapa
    // =====================================================================

    public void loadLayers(final LayerCallback cb) {
        executor.execute(() -> {
            ensureLoaded(true);
            LayerData ld = new LayerData();
            synchronized (this) {
                ld.levels = new HashMap<>(levels);
                ld.closures = new ArrayList<>(closures);
            }
            ld.municipis = CatalunyaBoundaries.load(appContext);
            // ok is false when no levels are loaded or the last fetch failed. The copied maps may
            // then still hold older data.
            ld.ok = !ld.levels.isEmpty() && !fromError;
            mainHandler.post(() -> cb.onData(ld));
        });
    }

    public static class LayerData {
        public Map<String, Integer> levels;             // CODIMUNI -> PERIL_M
        public List<PlaAlfaService.Closure> closures;   // tancaments
        public List<CatalunyaBoundaries.Municipi> municipis; // geometria dels municipis
        public boolean ok;
    }

    public static class Closure {
        public String espai;
        public final List<double[]> rings = new ArrayList<>(); // outer rings, [lon0,lat0,lon1,lat1,...]
        /**
         * Bounds start inverted so the first vertex passed to growBBox sets all four.
         */
        double minLon = 180, minLat = 90, maxLon = -180, maxLat = -90;

        void growBBox(double[] flat) {
            for (int i = 0; i < flat.length; i += 2) {
                double lo = flat[i];
                if (lo < minLon) minLon = lo;
                if (lo > maxLon) maxLon = lo;
                double la = flat[i + 1];
                if (la < minLat) minLat = la;
                if (la > maxLat) maxLat = la;
            }
        }

        public boolean contains(double lat, double lon) {
            if (lon < minLon || lon > maxLon || lat < minLat || lat > maxLat) return false;
            for (double[] ring : rings) if (ringContains(ring, lon, lat)) return true;
            return false;
        }

        /**
         * Ring is flat [lon, lat, ...] and j starts at the last vertex, so the edge from the last
         * point back to the first is also tested.
         */
        private static boolean ringContains(double[] r, double lon, double lat) {
            boolean inside = false;
            int n = r.length / 2;
            for (int i = 0, j = n - 1; i < n; j = i++) {
                double xi = r[i * 2], yi = r[i * 2 + 1];
                double xj = r[j * 2], yj = r[j * 2 + 1];
                // Even-odd ray cast towards +lon. The strict > on both ends skips horizontal
                // edges, so the division never sees yj == yi. The closing vertex that repeats the
                // first one gives a zero-length edge that is skipped the same way.
                if (((yi > lat) != (yj > lat))
                        && (lon < (xj - xi) * (lat - yi) / (yj - yi) + xi)) {
                    inside = !inside;
                }
            }
            return inside;
        }
    }

    // =====================================================================
    // Accio interna (background)
    // =====================================================================

    private boolean isFreshLocked() {
        // Fresh only with non-empty levels, a successful last load and less than TTL_MS elapsed.
        // An empty response therefore never counts as fresh and is fetched again each time.
        return !levels.isEmpty()
                && (System.currentTimeMillis() - loadedAtMs) < TTL_MS
                && !fromError;
    }

    /**
     * Double-checked load. The quick check under `this` returns at once while data are fresh. Only
     * then does the caller queue on loadLock, so two callers never run the same fetch. The network
     * calls run outside `this`, so readers that only take `this` are not blocked during a slow
     * download.
     */
    private void ensureLoaded(boolean force) {
        synchronized (this) {
            if (isFreshLocked()) return;
        }
        if (!force) return;
        // The freshness check is repeated after taking loadLock, because another caller may have
        // finished a successful load while this one was waiting.
        synchronized (loadLock) {
            synchronized (this) {
                if (isFreshLocked()) return;
            }
            Map<String, Integer> newLevels;
            List<Closure> newClosures;
            try {
                newLevels = parseLevels(new JSONObject(new String(httpGet(LEVELS_URL), "UTF-8")));
                // Both responses must parse before anything is replaced, so levels and closures
                // are always swapped together from the same load.
                newClosures = parseClosures(new JSONObject(new String(httpGet(CLOSURES_URL), "UTF-8")));
            } catch (Exception e) {
                // On any failure the previous levels and closures stay in place, and setting
                // fromError makes isFreshLocked false, so the next call fetches again instead of
                // waiting out the TTL.
                synchronized (this) { fromError = true; } // conserva caches antigues
                Log.w(TAG, "Pla Alfa fetch failed: " + e.getMessage());
                return;
            }
            synchronized (this) {
                levels.clear();
                levels.putAll(newLevels);
                closures.clear();
                closures.addAll(newClosures);
                loadedAtMs = System.currentTimeMillis();
                fromError = false;
            }
            // The snapshot is replaced as a whole and is only rebuilt after a successful load.
            // closureNameAt can therefore read it without a lock. It is empty until the first
            // success and keeps the last good set after a failure.
            closuresSnapshot = Collections.unmodifiableList(new ArrayList<>(newClosures));
            Log.d(TAG, "loaded: " + newLevels.size() + " levels, "
                    + newClosures.size() + " closures");
        }
    }

    private Map<String, Integer> parseLevels(JSONObject root) throws JSONException {
        Map<String, Integer> out = new HashMap<>();
        JSONArray feats = root.optJSONArray("features");
        if (feats != null) {
            for (int i = 0; i < feats.length(); i++) {
                JSONObject attrs = feats.getJSONObject(i).optJSONObject("attributes");
                if (attrs == null) continue;
                String code = attrs.optString("CODIMUNI", "");
                // A null PERIL_M is skipped rather than stored as 0. A duplicate CODIMUNI keeps
                // the last value.
                if (code.isEmpty() || attrs.isNull("PERIL_M")) continue;
                out.put(code, attrs.optInt("PERIL_M", 0));
            }
        }
        return out;
    }

    private List<Closure> parseClosures(JSONObject gj) throws JSONException {
        List<Closure> out = new ArrayList<>();
        JSONArray feats = gj.optJSONArray("features");
        if (feats == null) return out;
        for (int i = 0; i < feats.length(); i++) {
            JSONObject f = feats.getJSONObject(i);
            JSONObject g = f.optJSONObject("geometry");
            if (g == null) continue;
            Closure c = new Closure();
            JSONObject props = f.optJSONObject("properties");
            if (props != null) c.espai = props.optString("Espai_prot", "");
            String type = g.optString("type", "");
            JSONArray coords = g.optJSONArray("coordinates");
            if (coords == null) continue;
            if ("MultiPolygon".equals(type)) {
                for (int p = 0; p < coords.length(); p++) {
                    // One outer ring per polygon of the MultiPolygon; a polygon with no usable
                    // ring adds nothing.
                    addOuterRing(c, coords.optJSONArray(p));
                }
            } else if ("Polygon".equals(type)) {
                addOuterRing(c, coords);
            }
            // Closures with no usable ring are dropped, so every stored closure has a real
            // bounding box.
            if (!c.rings.isEmpty()) out.add(c);
        }
        return out;
    }

    private void addOuterRing(Closure c, JSONArray poly) {
        if (poly == null || poly.length() == 0) return;
        // Only the outer ring (index 0) of each polygon is kept, so a point inside a hole still
        // counts as inside the closure.
        JSONArray ring = poly.optJSONArray(0);
        // A closed ring needs at least 4 positions (first repeated at the end); shorter rings are
        // dropped.
        if (ring == null || ring.length() < 4) return;
        double[] flat = new double[ring.length() * 2];
        int n = 0;
        for (int k = 0; k < ring.length(); k++) {
            JSONArray vert = ring.optJSONArray(k);
            if (vert == null || vert.length() < 2) continue;
            flat[n++] = vert.optDouble(0);
            flat[n++] = vert.optDouble(1);
        }
        // Vertices with fewer than two numbers are skipped, so the check is repeated on what was
        // actually kept. 8 values means 4 vertices.
        if (n < 8) return;
        double[] trimmed = new double[n];
        System.arraycopy(flat, 0, trimmed, 0, n);
        c.rings.add(trimmed);
        c.growBBox(trimmed);
    }

    // =====================================================================
    // Utilitats
    // =====================================================================

    private static byte[] httpGet(String urlStr) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(urlStr).openConnection();
        conn.setConnectTimeout(HTTP_TIMEOUT_MS);
        conn.setReadTimeout(HTTP_TIMEOUT_MS);
        conn.setRequestProperty("User-Agent", "DMDPlayGround/1.0");
        conn.setRequestProperty("Accept", "application/json");
        try {
            int code = conn.getResponseCode();
            // Any status other than 200 is a failure, including 204 and redirects that reach this
            // point.
            if (code != 200) throw new Exception("HTTP " + code);
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int r;
            while ((r = in.read(buf)) != -1) bos.write(buf, 0, r);
            return bos.toByteArray();
        } finally {
            // Runs on success and on failure, so the connection is released on both paths.
            conn.disconnect();
        }
    }

    public void shutdown() {
        // Queued tasks are discarded and the running one is interrupted, so their callbacks are
        // never posted.
        executor.shutdownNow();
    }

    // ---------- helpers estatics ----------

    /** El Pla Alfa aplica dins la caixa envolupant de Catalunya? */
    public static boolean appliesTo(double lat, double lon) {
        // Plain rectangle: points in the sea or just across the border inside it also count as
        // Catalonia.
        return lat >= CAT_MIN_LAT && lat <= CAT_MAX_LAT
                && lon >= CAT_MIN_LON && lon <= CAT_MAX_LON;
    }

    /** Color ARGB per a un nivell de perill de la capa de municipis. */
    public static int levelColor(int nivell) {
        switch (nivell) {
            case 4: return 0xFF900202;
            case 3: return 0xFFF90202;
            case 2: return 0xFFFC7A26;
            // 0 is fully transparent, so levels below MAP_MIN_LEVEL are not painted.
            default: return 0; // sense color
        }
    }
}
