/*
 * Checks the France, Catalunya and Portugal alert services against feed files written under
 * www/<host>/<path> on the shared hub server, which answers for the feed hosts. Each service is
 * called through its asynchronous check and the test waits for the callback. Tests cover parsing
 * of good feeds, use of stale caches once the feed files are deleted and their caches are aged,
 * and broken feeds being reported as unknown or as an error instead of as clear. The rest drive
 * the settings pages, the regional map layer, the first-fix briefing and the closure warning
 * during navigation through MainActivity.
 */
package com.renvaren.dmdplayground;

import static com.renvaren.dmdplayground.Shots.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import com.renvaren.dmdplayground.map.fire.FranceAlertsService;
import com.renvaren.dmdplayground.map.fire.PlaAlfaService;
import com.renvaren.dmdplayground.map.fire.PortugalAlertsManager;
import com.renvaren.dmdplayground.map.gpx.GpxPoint;
import hubserver.HubServer;
import hubserver.HubSetup;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.GZIPOutputStream;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** Map settings → Country modules → Catalunya; its master switch is the Pla Alfa setting. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class RegionalAlertsTest {

    /** The feed hosts are mapped to the replacement server, which serves files from www/<host>/. */
    private static File www;

    /**
     * Runs once for the class. Every test writes into the same www directory under the server's
     * data directory, so files from earlier tests stay unless they are overwritten or deleted.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        HubSetup.ensure(new File(System.getProperty("javax.net.ssl.trustStore")).getAbsoluteFile().getParentFile());
        www = new File(HubServer.startShared(Files.createTempDirectory("hubdata").toFile()).getDataDir(), "www");
    }

    /**
     * Creates the host and path directories as needed and overwrites any existing file; the
     * returned File lets a test delete it later.
     */
    private static File put(String host, String path, byte[] data) throws Exception {
        File f = new File(www, host + "/" + path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), data);
        return f;
    }

    private static File put(String host, String path, String text) throws Exception {
        return put(host, path, text.getBytes(StandardCharsets.UTF_8));
    }

    private static Calendar utcNow() {
        return Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Uses UTC with zero padding. Calendar.MONTH counts from 0, so January (0) becomes "01".
     */
    private static String today() {
        Calendar c = utcNow();
        return String.format(Locale.US, "%04d-%02d-%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1,
                c.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * The GZIP stream is closed before toByteArray, so its trailer is already in the buffer.
     */
    private static byte[] gzip(String text) throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(bos)) {
            gz.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return bos.toByteArray();
    }

    private static final String MDF_HOST = "meteofrance.s3.sbg.io.cloud.ovh.net";
    private static final String VIG_HOST = "files.data.gouv.fr";

    /**
     * One bulletin file per year, named after the current UTC year.
     */
    private static String mdfPath() {
        return "data/BULLETIN/MDF/mdf_" + utcNow().get(Calendar.YEAR) + ".csv.gz";
    }

    /**
     * One vigilance directory per UTC day: year, month, day.
     */
    private static String vigilanceDay() {
        Calendar c = utcNow();
        return String.format(Locale.US, "meteofrance/data/vigilance/metropole/%04d/%02d/%02d/",
                c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
    }

    /** Today's MDF bulletin (Bouches-du-Rhône very high, Paris moderate) and a vigilance run. */
    private static List<File> serveFranceFeeds() throws Exception {
        List<File> files = new ArrayList<>();
        // Semicolon-separated rows for today: department 13 at 4 with 3 for tomorrow, and
        // department 75 at 2 and 2.
        files.add(put(MDF_HOST, mdfPath(), gzip("date;dep;j;j1\n" + today() + ";13;4;3\n" + today() + ";75;2;2\n")));
        String day = vigilanceDay();
        // The day listing holds a parent link and one run directory. The run's own listing links
        // to the JSON, so the service has to follow two listings to reach the data.
        files.add(put(VIG_HOST, day + "index.html",
                "<a href=\"../\">../</a> <a href=\"20260101060000/\">20260101060000/</a>"));
        files.add(put(VIG_HOST, day + "20260101060000/index.html",
                "<a href=\"CDP_CARTE_EXTERNE.json\">CDP_CARTE_EXTERNE.json</a>"));
        // Department 13 today has maximum colour 3, with phenomenon 6 at 3, and colour 2 for the
        // next day. Department 75 has colour 1.
        files.add(put(VIG_HOST, day + "20260101060000/CDP_CARTE_EXTERNE.json",
                "{\"product\":{\"update_time\":\"06:00\",\"periods\":["
                + "{\"echeance\":\"J\",\"timelaps\":{\"domain_ids\":[{\"domain_id\":\"13\",\"max_color_id\":3,"
                + "\"phenomenon_items\":[{\"phenomenon_id\":\"6\",\"phenomenon_max_color_id\":3}]},"
                + "{\"domain_id\":\"75\",\"max_color_id\":1}]}},"
                + "{\"echeance\":\"J1\",\"timelaps\":{\"domain_ids\":[{\"domain_id\":\"13\",\"max_color_id\":2}]}}]}}"));
        return files;
    }

    private static FranceAlertsService.PointStatus francePoint(double lat, double lon) throws Exception {
        // A new service for each call, shut down after the result, so each lookup starts from what
        // is on disk.
        FranceAlertsService fr = new FranceAlertsService(RuntimeEnvironment.getApplication());
        AtomicReference<FranceAlertsService.PointStatus> out = new AtomicReference<>();
        fr.checkPoint(lat, lon, true, out::set);
        Shots.waitFor("France point status", 30000, () -> out.get() != null);
        fr.shutdown();
        return out.get();
    }

    @Test
    public void franceParsesServedBulletinAndVigilanceIntoThePointStatus() throws Exception {
        serveFranceFeeds();
        FranceAlertsService.PointStatus s = francePoint(43.55, 5.0);   // Bouches-du-Rhône
        assertTrue(s.applicable);
        assertEquals("13", s.dept);
        assertEquals(4, s.fireLevel);
        assertEquals(3, s.fireLevelTomorrow);
        assertTrue("today's bulletin", s.fireFresh);
        assertEquals(FranceAlertsService.COLOR_ORANGE, s.vigilanceLevel);
        assertEquals(Integer.valueOf(3), s.phenomena.get(FranceAlertsService.PHEN_HEATWAVE));
        assertTrue(s.isAlerting());
        assertFalse(s.fromStaleCache);
        // Outside France nothing is looked up.
        assertFalse(francePoint(40.0, -3.7).applicable);
    }

    @Test
    public void franceUsesTheStaleCacheWhenTheFeedsAreGone() throws Exception {
        List<File> served = serveFranceFeeds();
        assertEquals(4, francePoint(43.55, 5.0).fireLevel);
        // Offline later: the feeds answer 404 and the caches are past their lifetime.
        for (File f : served) f.delete();
        File cacheDir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "fr_alerts");
        // Marks every cache file 5 h old. Refetching then fails on the deleted feeds, and the old
        // data comes back flagged fromStaleCache.
        for (File f : cacheDir.listFiles()) f.setLastModified(System.currentTimeMillis() - 5 * 3600_000L);
        FranceAlertsService.PointStatus s = francePoint(43.55, 5.0);
        assertTrue(s.fromStaleCache);
        assertEquals(4, s.fireLevel);
        assertEquals(FranceAlertsService.COLOR_ORANGE, s.vigilanceLevel);
    }

    @Test
    public void franceBrokenFeedsLeaveTheLevelsUnknown() throws Exception {
        // Bytes that are not gzip and a JSON whose periods are a string: neither feed can be
        // parsed, so both levels stay LEVEL_UNKNOWN.
        put(MDF_HOST, mdfPath(), "date;dep;j;j1 (not gzip)");
        String day = vigilanceDay();
        put(VIG_HOST, day + "index.html", "<a href=\"20260101060000/\">r</a>");
        put(VIG_HOST, day + "20260101060000/index.html", "<a href=\"CDP_CARTE_EXTERNE.json\">c</a>");
        put(VIG_HOST, day + "20260101060000/CDP_CARTE_EXTERNE.json", "{\"product\":{\"periods\":\"none\"}}");
        FranceAlertsService.PointStatus s = francePoint(43.55, 5.0);
        assertTrue(s.applicable);
        assertEquals(FranceAlertsService.LEVEL_UNKNOWN, s.fireLevel);
        assertEquals(FranceAlertsService.LEVEL_UNKNOWN, s.vigilanceLevel);
        assertFalse(s.isAlerting());
    }

    private static final String ARCGIS = "services7.arcgis.com";
    private static final String ARCGIS_BASE = "ZCqVt1fRXwwK6GF4/arcgis/rest/services/";

    private static void serveCatalunyaLayers(String closuresBody) throws Exception {
        // The danger layer holds two municipalities, at levels 4 and 3; the closures layer's body
        // is chosen by each test.
        put(ARCGIS, ARCGIS_BASE + "Pla_Alfa_Municipal_Avui_FL_alternatiu_VW/FeatureServer/0/query",
                "{\"features\":[{\"attributes\":{\"CODIMUNI\":\"170792\",\"PERIL_M\":4}},"
                + "{\"attributes\":{\"CODIMUNI\":\"080193\",\"PERIL_M\":3}}]}");
        put(ARCGIS, ARCGIS_BASE + "tancaments_pla_alfa_avui_VW/FeatureServer/2/query", closuresBody);
    }

    /**
     * A GeoJSON square (lon, lat order) spanning longitude 2.50–2.60 and latitude 41.90–42.00,
     * named Les Guilleries.
     */
    private static final String GUILLERIES = "{\"type\":\"FeatureCollection\",\"features\":[{\"type\":\"Feature\","
            + "\"properties\":{\"Espai_prot\":\"Les Guilleries\"},\"geometry\":{\"type\":\"Polygon\","
            + "\"coordinates\":[[[2.50,41.90],[2.60,41.90],[2.60,42.00],[2.50,42.00],[2.50,41.90]]]}}]}";

    /**
     * Points are {lat, lon} pairs. The callback result is awaited for up to 30 s.
     */
    private static PlaAlfaService.ClosureCheck catalunyaRoute(PlaAlfaService pla, double[]... points)
            throws Exception {
        AtomicReference<PlaAlfaService.ClosureCheck> out = new AtomicReference<>();
        pla.checkRoute(Arrays.asList(points), out::set);
        Shots.waitFor("closure check", 30000, () -> out.get() != null);
        return out.get();
    }

    @Test
    public void catalunyaRouteAndPointAgainstServedClosures() throws Exception {
        serveCatalunyaLayers(GUILLERIES);
        Context app = RuntimeEnvironment.getApplication();
        PlaAlfaService pla = new PlaAlfaService(app);
        pla.setMasterEnabled(true);
        // The route runs north along longitude 2.55; only its middle point, at 41.95, is inside
        // the square, which gives one hit point.
        PlaAlfaService.ClosureCheck cc = catalunyaRoute(pla,
                new double[]{41.80, 2.55}, new double[]{41.95, 2.55}, new double[]{42.10, 2.55});
        assertTrue(cc.applicable && cc.enabled);
        assertFalse(cc.fromError);
        assertEquals(Arrays.asList("Les Guilleries"), cc.names);
        assertEquals(1, cc.hitPoints.size());
        // Both points of this route lie south-west of the square, so no closure is named.
        assertTrue(catalunyaRoute(pla, new double[]{41.40, 2.15}, new double[]{41.45, 2.20}).names.isEmpty());

        AtomicReference<PlaAlfaService.Briefing> brief = new AtomicReference<>();
        pla.briefing(41.95, 2.55, brief::set);
        Shots.waitFor("briefing", 30000, () -> brief.get() != null);
        assertTrue(brief.get().dataOk);
        assertEquals("Les Guilleries", brief.get().riderClosure);
        // One municipality is at the layer's top level (4) and one at level 3, matching the two
        // served features.
        assertEquals(1, brief.get().countMax);
        assertEquals(1, brief.get().countL3);
        pla.shutdown();
    }

    @Test
    public void catalunyaBrokenClosuresFeedIsFlaggedNotTakenAsClear() throws Exception {
        // A non-JSON body must set fromError, so a missing feed is not reported as no closures.
        serveCatalunyaLayers("<html>maintenance</html>");
        PlaAlfaService pla = new PlaAlfaService(RuntimeEnvironment.getApplication());
        pla.setMasterEnabled(true);
        PlaAlfaService.ClosureCheck cc = catalunyaRoute(pla, new double[]{41.95, 2.55});
        assertTrue(cc.enabled);
        assertTrue("the rider is told the data is missing", cc.fromError);
        assertTrue(cc.names.isEmpty());
        pla.shutdown();
    }

    private static final String IPMA = "api.ipma.pt";
    private static final String RCM_PATH = "open-data/forecast/meteorology/rcm/rcm-d0.json";

    /** Pedrógão Grande at IPMA level 5 and one APPS zone there where circulation rules apply. */
    private static List<File> servePortugalFeeds() throws Exception {
        List<File> files = new ArrayList<>();
        // Municipality 1013 is at level 5 and 1106 at level 1. The APPS zone below belongs to 1013
        // through its dico code.
        files.add(put(IPMA, RCM_PATH, "{\"dataPrev\":\"" + today() + "\",\"local\":{"
                + "\"1013\":{\"data\":{\"rcm\":5},\"latitude\":39.93,\"longitude\":-8.19},"
                + "\"1106\":{\"data\":{\"rcm\":1},\"latitude\":38.72,\"longitude\":-9.14}}}"));
        files.add(put("geocatalogo.icnf.pt", "geoserver/wfs", "{\"type\":\"FeatureCollection\",\"features\":[{"
                + "\"type\":\"Feature\",\"id\":\"apps.7\",\"properties\":{\"dico\":1013,"
                + "\"municipio\":\"Pedrógão Grande\",\"distrito\":\"Leiria\",\"nome_apps\":\"Serra\","
                + "\"perigosidade\":\"Alta\",\"art_68c\":\"Aplicam-se as regras\"},"
                + "\"geometry\":{\"type\":\"Polygon\",\"coordinates\":"
                + "[[[-8.25,39.90],[-8.15,39.90],[-8.15,39.96],[-8.25,39.96],[-8.25,39.90]]]}}]}"));
        return files;
    }

    /**
     * lat and lon are used only when route is null; a route is checked as a whole instead.
     */
    private static PortugalAlertsManager.Result portugal(PortugalAlertsManager pt, List<GpxPoint> route,
                                                         double lat, double lon) throws Exception {
        AtomicReference<PortugalAlertsManager.Result> out = new AtomicReference<>();
        PortugalAlertsManager.Callback cb = new PortugalAlertsManager.Callback() {
            @Override public void onResult(PortugalAlertsManager.Result result) { out.set(result); }
            @Override public void onError(String message) { throw new AssertionError(message); }
        };
        if (route != null) pt.checkRoute(route, cb);
        else pt.nearby(lat, lon, cb);
        Shots.waitFor("Portugal verdict", 30000, () -> out.get() != null);
        return out.get();
    }

    @Test
    public void portugalRouteAndPointInAProhibitedAppsZone() throws Exception {
        servePortugalFeeds();
        PortugalAlertsManager pt = new PortugalAlertsManager(RuntimeEnvironment.getApplication());
        pt.setMasterEnabled(true);
        // At longitude -8.20, inside the zone's -8.25 to -8.15 span, the route crosses the zone's
        // latitude band of 39.90 to 39.96.
        List<GpxPoint> route = Arrays.asList(new GpxPoint(39.85, -8.20), new GpxPoint(40.00, -8.20));
        PortugalAlertsManager.Result r = portugal(pt, route, 0, 0);
        assertTrue(r.applicable && r.enabled);
        assertTrue("the route crosses a no-ride zone today", r.prohibited);
        assertEquals(1, r.prohibitedCount());
        assertEquals(today(), r.dataDay);

        PortugalAlertsManager.Result here = portugal(pt, null, 39.93, -8.20);
        assertTrue(here.prohibited);
        // Lisbon: outside the zone and at level 1, no alert.
        PortugalAlertsManager.Result lisbon = portugal(pt, null, 38.72, -9.14);
        assertFalse(lisbon.prohibited);
        assertTrue(lisbon.alerts.isEmpty());
        pt.shutdown();
    }

    @Test
    public void portugalUsesStaleCachesOffline() throws Exception {
        List<File> served = servePortugalFeeds();
        Context app = RuntimeEnvironment.getApplication();
        PortugalAlertsManager first = new PortugalAlertsManager(app);
        first.setMasterEnabled(true);
        // The first manager fills the caches while the feeds are served; they are deleted only
        // after it has shut down.
        assertTrue(portugal(first, null, 39.93, -8.20).prohibited);
        first.shutdown();
        for (File f : served) f.delete();
        File cache = new File(app.getFilesDir(), "pt_alerts");
        // A breadth-first walk over the cache tree. Every file and directory is set 8 days old, so
        // nothing in it counts as fresh.
        List<File> todo = new ArrayList<>(Arrays.asList(cache.listFiles()));
        while (!todo.isEmpty()) {
            File f = todo.remove(0);
            if (f.isDirectory()) todo.addAll(Arrays.asList(f.listFiles()));
            f.setLastModified(System.currentTimeMillis() - 8 * 24 * 3600_000L);
        }
        PortugalAlertsManager offline = new PortugalAlertsManager(app);
        PortugalAlertsManager.Result r = portugal(offline, null, 39.93, -8.20);
        assertTrue(r.fromStaleCache);
        assertTrue("the last known verdict stands", r.prohibited);
        offline.shutdown();
    }

    @Test
    public void portugalBrokenDangerFeedMakesTheZoneUnknownNotAllowed() throws Exception {
        servePortugalFeeds();
        // A local that is an array and a dataPrev that is not a date make the danger data
        // unreadable. The zone is then neither prohibited nor reported with APPS_INFO.
        put(IPMA, RCM_PATH, "{\"dataPrev\":\"x\",\"local\":[]}");
        PortugalAlertsManager pt = new PortugalAlertsManager(RuntimeEnvironment.getApplication());
        pt.setMasterEnabled(true);
        PortugalAlertsManager.Result r = portugal(pt, null, 39.93, -8.20);
        assertFalse(r.prohibited);
        for (PortugalAlertsManager.PortugalAlert a : r.alerts) {
            assertFalse(a.kind == PortugalAlertsManager.Kind.APPS_INFO);
        }
        pt.shutdown();
    }


    @Test
    public void portugalDenseRecordedTrackIsCheckedToItsEnd() throws Exception {
        servePortugalFeeds();
        // A second municipality at the track's start, at level 1.
        put(IPMA, RCM_PATH, "{\"dataPrev\":\"" + today() + "\",\"local\":{"
                + "\"1013\":{\"data\":{\"rcm\":5},\"latitude\":39.93,\"longitude\":-8.19},"
                + "\"1009\":{\"data\":{\"rcm\":1},\"latitude\":39.30,\"longitude\":-8.20}}}");
        PortugalAlertsManager pt = new PortugalAlertsManager(RuntimeEnvironment.getApplication());
        pt.setMasterEnabled(true);
        // A point every 10 m over 70 km, ending inside the zone in Pedrógão Grande.
        List<GpxPoint> route = new ArrayList<>();
        // 0.00009° of latitude is about 10 m. 7000 steps add 0.63°, so the last point is at 39.93,
        // inside the zone's band.
        for (int i = 0; i <= 7000; i++) route.add(new GpxPoint(39.30 + i * 0.00009, -8.20));
        PortugalAlertsManager.Result r = portugal(pt, route, 0, 0);
        assertTrue("the no-ride zone at the track's end", r.prohibited);
        boolean danger = false;
        for (PortugalAlertsManager.PortugalAlert a : r.alerts) {
            danger |= a.kind == PortugalAlertsManager.Kind.FIRE_DANGER && a.level == 5;
        }
        assertTrue("the level 5 danger at the track's end", danger);
        pt.shutdown();
    }

    @Test
    public void catalunyaPageSwitchesPlaAlfaMaster() {
        // A fresh activity; the Catalunya master is off by default.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        PlaAlfaService pla = new PlaAlfaService(a);
        assertFalse(pla.isMasterEnabled());

        tap(a, a.getString(R.string.app_settings_title));
        tap(a, a.getString(R.string.settings_root_map));
        tap(a, a.getString(R.string.map_settings_country_modules));
        tap(a, a.getString(R.string.country_modules_catalunya));
        assertNotNull("the Catalunya page", Shots.find(a.getWindow().getDecorView(),
                a.getString(R.string.catalunya_avisos_title)));
        tap(a, a.getString(R.string.catalunya_avisos_master));
        // The same PlaAlfaService built before the taps now reports the master as on, so the
        // setting is read from storage on each call.
        assertTrue("master stored for the active profile", pla.isMasterEnabled());
    }

    @Test
    public void firstFixInPortugalBriefsTheRiderOfTheNoRideZone() throws Exception {
        servePortugalFeeds();
        Context app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        MainActivity a = Shots.start().get();
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(39.93);
        l.setLongitude(-8.20);
        l.setAccuracy(5f);
        l.setTime(System.currentTimeMillis());
        // The fix is inside the APPS zone, so the briefing should carry its prohibited verdict.
        Shadows.shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        // The master turns on by itself inside Portugal; the briefing names the zone's verdict.
        Shots.waitFor("the Portugal briefing", 30000, () ->
                Shots.visibleTexts(a.getWindow().getDecorView()).toString().contains("Circulação proibida"));
        assertTrue(new PortugalAlertsManager(app).isMasterEnabled());
    }

    /**
     * Returns 0 when there is no regional layer, -1 when the layer exists but is not on the map,
     * and otherwise the size of the VectorLayer's private mDrawables spatial index.
     */
    private static int drawn(ModulesManager mm) throws Exception {
        java.lang.reflect.Field f = ModulesManager.class.getDeclaredField("regionalLayers");
        f.setAccessible(true);
        com.renvaren.dmdplayground.map.fire.RegionalAlertLayers layers =
                (com.renvaren.dmdplayground.map.fire.RegionalAlertLayers) f.get(mm);
        if (layers == null || layers.getLayer() == null) return 0;
        if (!mm.getMapModule().getMap().layers().contains(layers.getLayer())) return -1;
        java.lang.reflect.Field d = org.oscim.layers.vector.VectorLayer.class.getDeclaredField("mDrawables");
        d.setAccessible(true);
        return ((org.oscim.utils.SpatialIndex<?>) d.get(layers.getLayer())).size();
    }

    @Test
    public void catalunyaPageSwitchesDrawClosuresAndTheDangerMapOnTheMap() throws Exception {
        serveCatalunyaLayers(GUILLERIES);
        MainActivity a = Shots.start().get();
        ModulesManager mm = DMDApplication.getModulesManager();
        tap(a, a.getString(R.string.app_settings_title));
        tap(a, a.getString(R.string.settings_root_map));
        tap(a, a.getString(R.string.map_settings_country_modules));
        tap(a, a.getString(R.string.country_modules_catalunya));
        tap(a, a.getString(R.string.catalunya_avisos_master));
        // Closures are on by default: the one served closure is drawn.
        Shots.waitFor("the closure layer", 30000, () -> {
            // The wait's condition cannot throw checked exceptions, so reflection failures are
            // rethrown as AssertionError.
            try { return drawn(mm) == 1; } catch (Exception e) { throw new AssertionError(e); }
        });
        // The danger map adds the municipalities at level 2 and above (Girona 4, Barcelona 3).
        tap(a, a.getString(R.string.catalunya_avisos_danger_map));
        Shots.waitFor("the danger map", 30000, () -> {
            // Three drawables: the one closure plus the two municipalities at levels 4 and 3.
            try { return drawn(mm) == 3; } catch (Exception e) { throw new AssertionError(e); }
        });
        // Master off: the layer leaves the map.
        tap(a, a.getString(R.string.catalunya_avisos_master));
        // 0 means the layer, or its getLayer(), is gone; a layer left behind but removed from the
        // map would give -1.
        assertEquals(0, drawn(mm));
    }

    @Test
    public void navigationOnARouteThroughAClosureWarnsTheRider() throws Exception {
        serveCatalunyaLayers(GUILLERIES);
        Context app = RuntimeEnvironment.getApplication();
        PlaAlfaService pla = new PlaAlfaService(app);
        pla.setMasterEnabled(true);
        // With the startup briefing off, the closure text can only come from the navigation
        // warning.
        pla.setStartupBriefEnabled(false);
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity a = Shots.start().get();
        ModulesManager mm = DMDApplication.getModulesManager();
        // The offline routing engine's tile for the area (the stand-in joins the points).
        File tile = new File(new File(com.renvaren.dmdplayground.map.offline.MapStorageLocator.getActiveMapRoot(a),
                "Routing"), "E0_N40.rd5");
        tile.getParentFile().mkdirs();
        Files.write(tile.toPath(), "tile".getBytes(StandardCharsets.UTF_8));
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(41.80);
        l.setLongitude(2.55);
        l.setAccuracy(5f);
        l.setTime(System.currentTimeMillis());
        // Navigation starts south of the closure at 41.80, 2.55 and heads to 42.10, 2.55, so the
        // route crosses the Guilleries square.
        mm.getGpsModule().injectMockLocation(l);
        mm.startNavigationFromExternal(42.10, 2.55, "Vic");
        Shots.waitFor("the route", 20000, mm::isNavigating);
        String title = a.getString(R.string.catalunya_closure_title);
        Shots.waitFor("the closure warning", 30000, () ->
                Shots.visibleTexts(a.getWindow().getDecorView()).toString().contains(title));
        // The warning must name the closure as well as show its title.
        assertTrue(Shots.visibleTexts(a.getWindow().getDecorView()).toString().contains("Les Guilleries"));
    }
}
