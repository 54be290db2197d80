/*
 * Robolectric tests of the map section: offline maps on panel 2, GPS fixes, downloads, speed
 * limits, nearby fuel stations, overlay cards, map settings pages and hub custom layers. Files are
 * served by writing them under the hub server's www folder at host/path, which serve and
 * serveCatalogue do before the activity starts. MapFileBytes builds a small mapsforge binary map
 * around one test road. That map feeds installMap, the served downloads and confirmedLimit, which
 * runs SpeedLimitDetector over the road. Before each test the cached maps folder is dropped,
 * because each test has its own files folder.
 */
package com.renvaren.dmdplayground;

import static com.renvaren.dmdplayground.Shots.start;
import static com.renvaren.dmdplayground.Shots.tap;
import static com.renvaren.dmdplayground.Shots.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import com.renvaren.dmdplayground.map.MapLocationLayer;
import com.renvaren.dmdplayground.map.SpeedLimitDetector;
import com.renvaren.dmdplayground.map.offline.DownloadedMapEntry;
import com.renvaren.dmdplayground.map.offline.MapDataStore;
import com.renvaren.dmdplayground.map.offline.MapFileManager;
import com.renvaren.dmdplayground.map.offline.MapStorageLocator;
import com.renvaren.dmdplayground.map.views.MapOverlayCard;
import hubserver.HubServer;
import hubserver.HubSetup;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.layers.tile.vector.VectorTileLayer;
import org.oscim.layers.PathLayer;
import org.oscim.tiling.source.mapfile.MapFileTileSource;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The map section. The map in panel 2 with its offline maps, a fix moving the position
 * marker, offline maps downloaded from the replacement server and loaded, speed limits from a
 * small .map file the test writes, and the overlay cards with their settings page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class MapSectionTest {

    /**
     * The hub server's www folder, set once per class by startServer. Every served file is written
     * somewhere beneath it.
     */
    static File www;

    @BeforeClass
    public static void startServer() throws Exception {
        HubSetup.ensure(new File(System.getProperty("javax.net.ssl.trustStore")).getAbsoluteFile().getParentFile());
        HubServer server = HubServer.startShared(Files.createTempDirectory("hubdata").toFile());
        www = new File(server.getDataDir(), "www");
    }

    /** Each test has a new files folder, so the maps folder the locator keeps is found again. */
    @Before
    public void newMapsFolder() {
        // The locator caches the maps root, which would otherwise point into the previous test's
        // files folder.
        MapStorageLocator.invalidate();
    }

    /** A road crossing (46.0, 8.0) from north-west to south-east, tagged as given. */
    private static final double[] ROAD = {46.003, 7.997, 45.997, 8.003};

    /**
     * The bounds 45.9..46.1 and 7.9..8.1 surround ROAD, so the road lies inside the map's box and
     * its base tiles.
     */
    static byte[] testMap(String... tags) {
        return MapFileBytes.build(45.9, 7.9, 46.1, 8.1, ROAD, "Test Road", tags);
    }

    /** Puts a map file in the maps folder and enables it, as a finished download leaves it. */
    private static void installMap(Application app, String name, byte[] bytes) throws Exception {
        File root = MapStorageLocator.getActiveMapRoot(app);
        root.mkdirs();
        Files.write(new File(root, name + ".map").toPath(), bytes);
        // The name serves as both id and file name, and the size matches the written bytes, as a
        // finished download leaves them.
        DownloadedMapEntry e = new DownloadedMapEntry(name, name, "europe", "", "2026-12-01", bytes.length,
                "https://tilehost.example/maps/" + name + ".map");
        e.setLoad(true);
        // The entry is stored in the app's map data store, which the app reads at start, so it
        // must be installed before the activity starts.
        new MapDataStore(app).addMap(e);
    }

    static MapFileManager offlineMaps() {
        com.renvaren.dmdplayground.map.Map map = DMDApplication.getModulesManager().getMapModule();
        // Null means no offline map file manager exists yet. The tests use that to see both "not
        // yet loaded" and "nothing loaded".
        return map.getLayerManager() != null ? map.getLayerManager().peekMapFileManager() : null;
    }

    static boolean hasVectorLayer() {
        org.oscim.map.Map vtm = DMDApplication.getModulesManager().getMapModule().getMap();
        for (int i = 0; i < vtm.layers().size(); i++) {
            if (vtm.layers().get(i) instanceof VectorTileLayer) return true;
        }
        return false;
    }

    /**
     * Speed is in m/s (10 m/s is 36 km/h). Wall and elapsed clocks are both set to now, so code
     * that checks fix age sees the fix as fresh.
     */
    private static Location fix(double lat, double lon, float speedMs) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(5f);
        l.setSpeed(speedMs);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return l;
    }

    @Test
    public void offlineMapAndGpxAreLayersOfTheMap() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        installMap(app, "testland", testMap("highway=primary", "maxspeed=80"));
        ActivityController<MainActivity> c = start();
        MainActivity a = c.get();
        // Identity comparison: the map view must be a direct child of the panel2 view itself.
        assertTrue("map view in panel 2", DMDApplication.getModulesManager().getMapModule().getView().getParent()
                == a.findViewById(R.id.panel2));
        waitFor("the offline map layers", 15000, () -> offlineMaps() != null && hasVectorLayer());
        // The one installed map gives exactly one tile source.
        assertEquals(1, offlineMaps().getTileSources().size());
        assertFalse("satellite off under offline maps",
                DMDApplication.getModulesManager().getMapModule().getLayerManager().isSatelliteEnabled());

        // A GPX opened in the app is drawn above the offline map's tiles.
        File gpx = new File(app.getCacheDir(), "ride.gpx");
        Files.write(gpx.toPath(), ("<?xml version=\"1.0\"?><gpx version=\"1.1\" creator=\"t\"><trk><name>Ride</name>"
                + "<trkseg><trkpt lat=\"46.0\" lon=\"8.0\"/><trkpt lat=\"46.01\" lon=\"8.01\"/></trkseg></trk></gpx>")
                .getBytes(StandardCharsets.UTF_8));
        Shots.open(c, gpx);
        org.oscim.map.Map vtm = DMDApplication.getModulesManager().getMapModule().getMap();
        // A later index in the layer list means the layer sits above, so the GPX PathLayer must
        // come after the VectorTileLayer.
        waitFor("the GPX line on the map", 15000, () -> layerIndex(vtm, PathLayer.class) >= 0);
        assertTrue("GPX line above the offline map",
                layerIndex(vtm, PathLayer.class) > layerIndex(vtm, VectorTileLayer.class));
    }

    /**
     * Returns the index of the first layer of the given type, or -1 when there is none.
     */
    private static int layerIndex(org.oscim.map.Map vtm, Class<?> type) {
        for (int i = 0; i < vtm.layers().size(); i++) {
            if (type.isInstance(vtm.layers().get(i))) return i;
        }
        return -1;
    }

    @Test
    public void gpsFixMovesThePositionMarker() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Location permissions are granted before start, so the location layer is built when the
        // activity comes up.
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        start();
        com.renvaren.dmdplayground.map.Map map = DMDApplication.getModulesManager().getMapModule();
        waitFor("the follow system", 15000, () -> map.getLocationLayer() != null);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Shadows.shadowOf(lm).simulateLocation(fix(46.0, 8.0, 10f));
        // hasPosition is private on MapLocationLayer, so it is read by reflection on every poll of
        // the wait.
        java.lang.reflect.Field has = MapLocationLayer.class.getDeclaredField("hasPosition");
        has.setAccessible(true);
        waitFor("the marker at the fix", 15000, () -> {
            try {
                return has.getBoolean(map.getLocationLayer());
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        waitFor("the map to follow the fix", 15000, () -> {
            org.oscim.core.MapPosition p = map.getMap().getMapPosition();
            // 0.001 degrees is about 111 m of latitude, close enough to say the map centre
            // followed the fix.
            return Math.abs(p.getLatitude() - 46.0) < 0.001 && Math.abs(p.getLongitude() - 8.0) < 0.001;
        });

        // The trip computer and the odometer count the ride of the next fixes.
        com.renvaren.dmdplayground.map.GPS gps = DMDApplication.getModulesManager().getGpsModule();
        gps.startTrip();
        float odometer = gps.getTotalOdometer();
        long t = System.currentTimeMillis();
        // Each of the three fixes moves 0.0005 degrees north, about 55.6 m, 8 s later in both
        // clocks at 15 m/s. From 46.0 to 46.0015 that is about 167 m, above the 100 m checked
        // below.
        for (int i = 1; i <= 3; i++) {
            Location l = fix(46.0 + i * 0.0005, 8.0, 15f);
            l.setTime(t + i * 8000L);
            l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() + i * 8_000_000_000L);
            Shadows.shadowOf(lm).simulateLocation(l);
            long time = l.getTime();
            // Each fix must be taken, matched by its time, before the next is simulated, so none
            // is skipped.
            waitFor("GPS to take the fix", 15000, () -> gps.getLastLocation() != null && gps.getLastLocation().getTime() == time);
        }
        waitFor("the trip distance", 15000, () -> gps.getTripData().distance > 100);
        assertTrue("odometer counts on", gps.getTotalOdometer() > odometer);
    }


    /** Serves a file from the replacement server at https://HOST/PATH. */
    static void serve(String hostAndPath, byte[] bytes) throws Exception {
        File f = new File(www, hostAndPath);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), bytes);
    }

    /** The map catalogue with one map whose file the catalogue names on the paid host. */
    static void serveCatalogue(String country, byte[] map) throws Exception {
        // The checksum is the MD5 of the exact served bytes, written as lowercase hex with two
        // digits per byte.
        byte[] md5 = MessageDigest.getInstance("MD5").digest(map);
        StringBuilder hex = new StringBuilder();
        for (byte b : md5) hex.append(String.format("%02x", b));
        String url = "https://tilemirror.example/maps/" + country + ".map";
        // A one-entry JSON array whose filesize and files.map size both equal the map's length.
        serve("catalog.example/api/maps_catalog.php", ("[{\"id\":\"" + country + "\",\"country\":\"" + country
                + "\",\"continent\":\"europe\",\"path\":\"\",\"date\":\"2026-12-01\",\"filesize\":" + map.length
                + ",\"url\":\"" + url + "\",\"files\":{\"map\":{\"url\":\"" + url + "\",\"size\":" + map.length
                + ",\"checksum\":\"" + hex + "\"}}}]").getBytes(StandardCharsets.UTF_8));
    }

    /** Opens Settings -> Map -> Offline maps with room for downloads in the maps folder. */
    private static MainActivity openOfflineMapsPage(Application app) {
        File root = MapStorageLocator.getActiveMapRoot(app);
        root.mkdirs();
        // Robolectric's StatFs is given plenty of blocks for the maps root, so a free-space check
        // before downloading passes.
        ShadowStatFs.registerStats(root, 500000, 500000, 500000);
        MainActivity a = start().get();
        tap(a, R.string.app_settings_title);
        tap(a, R.string.settings_root_map);
        tap(a, R.string.map_settings_offline_maps);
        return a;
    }

    @Test
    public void downloadFromServerLandsAsMapFileAndIsLoaded() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        byte[] map = testMap("highway=secondary", "maxspeed=70");
        // The catalogue names the map on its paid host.
        serveCatalogue("downland", map);
        // Without a licence the maps come from the free host, not the catalogue's paid one.
        serve("tilehost.example/maps/downland.map", map);
        MainActivity a = openOfflineMapsPage(app);
        View decor = a.getWindow().getDecorView();
        waitFor("the catalogue", 15000, () -> Shots.find(decor, "Downland") != null);
        tap(a, "Downland");

        // The downloaded file is expected under the catalogue id plus .map in the active maps
        // root.
        File file = new File(MapStorageLocator.getActiveMapRoot(app), "downland.map");
        waitFor("the map on the map", 30000, () -> offlineMaps() != null && hasVectorLayer());
        assertTrue(file.isFile());
        // The length matching the served bytes means the whole file arrived.
        assertEquals(map.length, file.length());
        DownloadedMapEntry entry = new MapDataStore(app).getMapById("downland");
        // A finished download is marked for loading and is no longer marked as downloading.
        assertTrue("enabled for loading", entry.isLoad() && !entry.isDownloading());
        assertEquals(1, offlineMaps().getTileSources().size());

        // The speed limit of the road under the fixes comes from the downloaded map.
        SpeedLimitDetector.SpeedLimitResult limit = confirmedLimit(offlineMaps().getTileSources());
        // 70 comes from the maxspeed tag written into this test map.
        assertEquals(70, limit.limitKmh);
        assertEquals("Test Road", limit.roadName);
    }

    @Test
    public void downloadOfMissingFileFailsAndLeavesNoMap() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Only the catalogue is served; the map file exists on neither host, so the download must
        // fail.
        serveCatalogue("lostland", testMap("highway=primary"));
        MainActivity a = openOfflineMapsPage(app);
        View decor = a.getWindow().getDecorView();
        waitFor("the catalogue", 15000, () -> Shots.find(decor, "Lostland") != null);
        tap(a, "Lostland");
        waitFor("the failure on the row", 30000, () -> Shots.find(decor, "Download failed") != null);
        // A new map whose download failed is removed from the store, not kept as a broken entry.
        assertNull("failed new map forgotten", new MapDataStore(app).getMapById("lostland"));
        assertFalse(new File(MapStorageLocator.getActiveMapRoot(app), "lostland.map").exists());
        assertNull("nothing loaded", offlineMaps());
    }

    @Test
    public void corruptMapFileIsSkippedAndTheOthersLoad() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        installMap(app, "goodland", testMap("highway=primary", "maxspeed=90"));
        // The bytes only start with the map magic text and then stop, so this file's header cannot
        // be read.
        installMap(app, "badland", "mapsforge binary OSM but cut short".getBytes(StandardCharsets.US_ASCII));
        start();
        waitFor("the offline map layers", 15000, () -> offlineMaps() != null && hasVectorLayer());
        assertEquals(1, offlineMaps().getTileSources().size());
        // The one source left is goodland's; its "file" option holds the file path.
        assertTrue(offlineMaps().getTileSources().get(0).getOption("file").endsWith("goodland.map"));
    }

    @Test
    public void roadWithoutMaxspeedTagGivesUnknownLimit() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File f = new File(app.getCacheDir(), "nolimit.map");
        // The map has a highway tag but no maxspeed tag.
        Files.write(f.toPath(), testMap("highway=primary"));
        MapFileTileSource source = new MapFileTileSource();
        // The tile source is opened directly, without the app, so only the detector's handling of
        // the missing tag is tested.
        assertTrue(source.setMapFile(f.getAbsolutePath()));
        assertTrue(source.open().isSuccess());
        SpeedLimitDetector.SpeedLimitResult limit = confirmedLimit(Collections.singletonList(source));
        // -1 is the detector's value for an unknown limit.
        assertEquals("no tag, no assumed limit", -1, limit.limitKmh);
        assertEquals("Test Road", limit.roadName);
    }

    @Test
    public void mapSettingsPagesStoreAndApplyTheirValues() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity a = start().get();
        com.renvaren.dmdplayground.map.Map map = DMDApplication.getModulesManager().getMapModule();
        // The scale bar starts on by default; waiting for it keeps the toggle below from turning
        // it on instead of off.
        waitFor("the scale bar", 15000, () -> map.getLayerManager().isScaleBarEnabled());
        tap(a, R.string.app_settings_title);
        tap(a, R.string.settings_root_map);
        tap(a, R.string.map_other_elements);
        tap(a, R.string.map_other_elements_show_scale);
        assertFalse("scale bar off at once", map.getLayerManager().isScaleBarEnabled());
        // The preference key comes from the active profile, not the bare name. The default of true
        // means an unsaved value would fail the check.
        String key = com.renvaren.dmdplayground.profile.ProfileManager.getInstance(app).activeKey("map_scale_bar_visible");
        assertFalse(app.getSharedPreferences("DMDPlayground", Context.MODE_PRIVATE).getBoolean(key, true));

        // Back returns from the other-elements page to the map settings page, where the scale
        // entry is.
        a.onBackPressed();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        tap(a, R.string.map_scale);
        // One tap on "+" raises the scale by 0.1 from the default.
        tap(a, "Map Scale +");
        assertEquals(com.renvaren.dmdplayground.map.MapScalePrefs.DEFAULT_MAP_SCALE + 0.1f,
                com.renvaren.dmdplayground.map.MapScalePrefs.getMapScale(app), 0.001f);
    }

    /** A mapsforge POI database (the poi library's own tables) with one fuel station. */
    private static void writePoiFile(File file, double lat, double lon, String name) {
        // The tables are created with the poi library's own DbConstants statements, so the schema
        // matches what its reader expects.
        android.database.sqlite.SQLiteDatabase db = android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(file, null);
        try {
            db.execSQL(org.mapsforge.poi.storage.DbConstants.CREATE_CATEGORIES_STATEMENT);
            db.execSQL(org.mapsforge.poi.storage.DbConstants.CREATE_CATEGORY_MAP_STATEMENT);
            db.execSQL(org.mapsforge.poi.storage.DbConstants.CREATE_DATA_STATEMENT);
            db.execSQL(org.mapsforge.poi.storage.DbConstants.CREATE_INDEX_STATEMENT);
            db.execSQL(org.mapsforge.poi.storage.DbConstants.CREATE_METADATA_STATEMENT);
            // Category 0 is the root; "Fuel stations" is category 1 with the root as its parent.
            db.execSQL("INSERT INTO poi_categories VALUES (?, ?, ?)", new Object[]{0, "root", null});
            db.execSQL("INSERT INTO poi_categories VALUES (?, ?, ?)", new Object[]{1, "Fuel stations", 0});
            // One POI with id 1 is indexed at the given position.
            db.execSQL("INSERT INTO poi_index VALUES (?, ?, ?)", new Object[]{1, lat, lon});
            // The POI's tags are "key=value" pairs separated by a carriage return.
            db.execSQL("INSERT INTO poi_data VALUES (?, ?)", new Object[]{1, "name=" + name + "\ramenity=fuel"});
            db.execSQL("INSERT INTO poi_category_map VALUES (?, ?)", new Object[]{1, 1});
            // The bounds are the same box as the test map's.
            db.execSQL("INSERT INTO metadata VALUES (?, ?)", new Object[]{"bounds", "45.9,7.9,46.1,8.1"});
            db.execSQL("INSERT INTO metadata VALUES (?, ?)", new Object[]{"date", "1764547200000"});
            db.execSQL("INSERT INTO metadata VALUES (?, ?)", new Object[]{"version", "2"});
            db.execSQL("INSERT INTO metadata VALUES (?, ?)", new Object[]{"ways", "false"});
            db.execSQL("INSERT INTO metadata VALUES (?, ?)", new Object[]{"writer", "test"});
        } finally {
            db.close();
        }
    }

    @Test
    public void autoPoiFindsNearestFuelFromTheMapsPoiFile() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        installMap(app, "poiland", testMap("highway=primary"));
        // The .poi file is named after the map and sits next to its .map file in the maps root.
        writePoiFile(new File(MapStorageLocator.getActiveMapRoot(app), "poiland.poi"), 46.004, 8.0, "Pass Fuel");
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        MainActivity a = start().get();
        tap(a, R.string.app_settings_title);
        tap(a, R.string.settings_root_map);
        tap(a, R.string.auto_poi_title);
        tap(a, R.string.auto_poi_enable);
        // One "+" tap on slot 1's category picker moves it to Fuel.
        tap(a, a.getString(R.string.auto_poi_pick_category) + " 1 +");
        assertNotNull("slot 1 shows Fuel", Shots.find(a.getWindow().getDecorView(), "Fuel"));

        java.lang.reflect.Field f = ModulesManager.class.getDeclaredField("autoPoiManager");
        f.setAccessible(true);
        com.renvaren.dmdplayground.map.AutoPoiManager poi =
                (com.renvaren.dmdplayground.map.AutoPoiManager) f.get(DMDApplication.getModulesManager());
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The fix stands still at (46.0, 8.0). The station at 46.004 is 0.004 degrees of latitude
        // north, about 445 m away.
        Shadows.shadowOf(lm).simulateLocation(fix(46.0, 8.0, 0f));
        waitFor("the fuel station", 20000, () -> !poi.getAllResults().isEmpty());
        com.renvaren.dmdplayground.map.AutoPoiManager.AutoPoiResult hit = poi.getAllResults().get(0);
        assertEquals("Pass Fuel", hit.name);
        // The distance may be off by up to 10 m from the 445 m worked out above.
        assertEquals(445, hit.distanceM, 10);
    }

    /**
     * The event goes straight into the view with no source set, then is recycled.
     */
    private static void touch(View v, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        android.view.MotionEvent e = android.view.MotionEvent.obtain(now, now, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    @Test
    public void holdingACardStartsPlacementModeWhereItIsDraggedAndKept() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The speed card is switched on before start, so it is built with the map section.
        com.renvaren.dmdplayground.map.views.map_overlay_settings.setOverlayEnabled(app, "speed", true);
        MainActivity a = start().get();
        tap(a, R.string.sections_home_title);
        tap(a, R.string.sections_map_title);
        assertTrue("map section shown", a.findViewById(R.id.panel2).getWidth() > 0);
        MapOverlayCard card = findCard(a.findViewById(R.id.panel2), "speed");
        assertNotNull(card);
        touch(card, android.view.MotionEvent.ACTION_DOWN, 10, 10);
        // 3100 ms of looper time takes the held finger past the 3 s hold.
        ShadowLooper.idleMainLooper(3100, TimeUnit.MILLISECONDS);
        assertTrue("a 3 s hold starts placement mode", MapOverlayCard.isPlacementMode());
        // Lifting the finger ends the hold gesture; placement mode stays on.
        touch(card, android.view.MotionEvent.ACTION_UP, 10, 10);

        touch(card, android.view.MotionEvent.ACTION_DOWN, 10, 10);
        // The start position is read after the new touch-down; the two moves that follow add 100
        // px across and 200 px down from it.
        float x0 = card.getX(), y0 = card.getY();
        touch(card, android.view.MotionEvent.ACTION_MOVE, 60, 110);
        touch(card, android.view.MotionEvent.ACTION_MOVE, 110, 210);
        touch(card, android.view.MotionEvent.ACTION_UP, 110, 210);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        // Dropped where the finger left it (the card is kept a few pixels inside the panel).
        assertEquals(x0 + 100, card.getX(), 8);
        assertEquals(y0 + 200, card.getY(), 8);
        assertTrue("the new place is kept", card.hasSavedPositionForCurrentOrientation());

        // The Done button ends placement mode, which MapOverlayCard reports through a static
        // query.
        tap(a, R.string.map_overlay_placement_done);
        assertFalse(MapOverlayCard.isPlacementMode());
    }

    @Test
    public void valueCardsShowOverTheFullMap() {
        com.renvaren.dmdplayground.map.views.map_overlay_settings.setOverlayEnabled(
                RuntimeEnvironment.getApplication(), "speed", true);
        MainActivity a = start().get();
        tap(a, R.string.sections_home_title);
        tap(a, R.string.sections_map_title);
        assertEquals(View.VISIBLE, findCard(a.findViewById(R.id.panel2), "speed").getVisibility());
    }

    @Test
    public void gpsFixShowsInTheSpeedo() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity a = start().get();
        tap(a, R.string.sections_home_title);
        tap(a, R.string.sections_map_title);
        View decor = a.getWindow().getDecorView();
        // The expected text is formatted as the app formats 72 km/h, which equals the 20 m/s of
        // the fix below.
        String speed = com.renvaren.dmdplayground.utils.UnitUtils.getInstance().formatSpeedValue(72);
        assertNull(Shots.find(decor, speed));
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The fix is simulated again on every poll until the speedo shows it, so an early fix that
        // the app missed does not fail the test.
        waitFor("72 km/h in the speedo", 15000, () -> {
            Shadows.shadowOf(lm).simulateLocation(fix(46.0, 8.0, 20f));
            return Shots.find(decor, speed) != null;
        });
    }

    /** A map downloaded while the app runs brings its speed cameras, and map settings count it. */
    @Test
    public void downloadedMapsCamerasAlertAtOnce() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Row 1 of Home is set to the speedometer, where the camera distance is expected to
        // appear.
        app.getSharedPreferences("HomeSettings", Context.MODE_PRIVATE).edit().putString("row1_type", "SPEEDOMETER").commit();
        byte[] map = testMap("highway=primary");
        serveCatalogue("camland", map);
        serve("tilehost.example/maps/camland.map", map);
        File db = new File(app.getCacheDir(), "cams.db");
        android.database.sqlite.SQLiteDatabase cams = android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(db, null);
        // The camera database holds one camera at (46.01, 8.0) with limit "50", flagged for both
        // directions.
        cams.execSQL("CREATE TABLE speed_cameras (id INTEGER, lat REAL, lon REAL, maxspeed TEXT, direction TEXT, both_ways INTEGER)");
        cams.execSQL("INSERT INTO speed_cameras VALUES (?, ?, ?, ?, ?, ?)", new Object[]{1, 46.01, 8.0, "50", "", 1});
        cams.close();
        // The camera file is served on the catalogue's paid host, next to the map, as
        // camland.speedcameras.db.
        serve("tilemirror.example/maps/camland.speedcameras.db", Files.readAllBytes(db.toPath()));
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        app.getSharedPreferences("DMDPlayground", Context.MODE_PRIVATE).edit().putBoolean("first_run_done", true).commit();
        MainActivity a = openOfflineMapsPage(app);
        View decor = a.getWindow().getDecorView();
        waitFor("the catalogue", 15000, () -> Shots.find(decor, "Camland") != null);
        tap(a, "Camland");
        waitFor("the map on the map", 30000, () -> offlineMaps() != null && hasVectorLayer());
        a.onBackPressed();
        // The page count string formatted with 1 shows that map settings counted the new map.
        assertNotNull(Shots.find(decor, a.getString(R.string.map_settings_offline_maps_loaded, 1)));
        a.onBackPressed();
        a.onBackPressed(); // settings closed, Home in front

        // Riding north at 108 km/h towards the camera 1.1 km ahead: the home speedometer shows it.
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // From 46.0 north to 46.01 is 0.01 degrees, about 1.112 km, formatted as the app formats
        // distances.
        String distance = com.renvaren.dmdplayground.utils.UnitUtils.distanceSmart(1.112);
        waitFor("the camera ahead", 15000, () -> {
            // Two fixes heading north at 30 m/s (108 km/h) give a direction of travel. Each is
            // followed by 1100 ms of looper time, and the pair repeats until the distance shows.
            for (double lat : new double[]{45.998, 46.0}) {
                Location l = fix(lat, 8.0, 30f);
                l.setBearing(0f);
                Shadows.shadowOf(lm).simulateLocation(l);
                ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
            }
            return Shots.find(decor, distance) != null;
        });
    }

    /** Rides along the test road, one fix a second, until the detector confirms a result. */
    private static SpeedLimitDetector.SpeedLimitResult confirmedLimit(java.util.List<MapFileTileSource> sources)
            throws Exception {
        // The supplier lambda makes the detector read exactly the given sources, with no app map
        // loading involved.
        SpeedLimitDetector detector = new SpeedLimitDetector(RuntimeEnvironment.getApplication(), () -> sources);
        AtomicReference<SpeedLimitDetector.SpeedLimitResult> confirmed = new AtomicReference<>();
        detector.setResultListener(r -> {
            // Unconfirmed results are ignored; only the first confirmed one is needed.
            if (r.isConfirmed) confirmed.set(r);
        });
        try {
            // Up to 8 fixes step 0.0001 degrees south and east each, along the road's north-west
            // to south-east direction, stopping early once a result is confirmed.
            for (int i = 0; i < 8 && confirmed.get() == null; i++) {
                detector.onLocationUpdate(46.0 - i * 0.0001, 8.0 + i * 0.0001);
                // Each fix gets about 1.1 s. Polling every 20 ms idles the main looper so results
                // posted there reach the listener.
                long end = System.currentTimeMillis() + 1100;
                while (System.currentTimeMillis() < end && confirmed.get() == null) {
                    Thread.sleep(20);
                    ShadowLooper.idleMainLooper();
                }
            }
        } finally {
            // The detector is destroyed even when the loop throws.
            detector.onDestroy();
        }
        assertNotNull("a confirmed speed limit", confirmed.get());
        return confirmed.get();
    }

    private static MapOverlayCard findCard(View v, String id) {
        // Depth first in child order, returning the first card with the id. Unlike keyField, it
        // does not skip hidden views.
        if (v instanceof MapOverlayCard && id.equals(((MapOverlayCard) v).getCardId())) return (MapOverlayCard) v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                MapOverlayCard hit = findCard(g.getChildAt(i), id);
                if (hit != null) return hit;
            }
        }
        return null;
    }

    @Test
    public void overlaySettingsSwitchSpeedCardOnOverMap() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        View panel2 = a.findViewById(R.id.panel2);
        // By default there is no speed card view at all, not merely a hidden one.
        assertNull("speed card is off by default", findCard(panel2, "speed"));
        com.renvaren.dmdplayground.map.Map map = DMDApplication.getModulesManager().getMapModule();
        assertNotNull("follow button built", map.getFollowButton());
        assertTrue("follow button over the map", map.getFollowButton().getView().getParent() == panel2);
        tap(a, R.string.app_settings_title);
        tap(a, R.string.settings_root_map);
        tap(a, R.string.map_settings_overlays);
        tap(a, R.string.map_overlay_speed);
        MapOverlayCard card = findCard(panel2, "speed");
        assertNotNull("speed card shown over the map", card);
        assertTrue(card.getParent() == panel2);
    }

    private static VectorTileLayer vectorLayer() {
        org.oscim.map.Map vtm = DMDApplication.getModulesManager().getMapModule().getMap();
        // Callers wait for a vector layer first; if there is none, get(-1) throws.
        return (VectorTileLayer) vtm.layers().get(layerIndex(vtm, VectorTileLayer.class));
    }

    /** The offline maps' theme draws a major contour line (contour_ext ways) at zoom 14. */
    private static boolean drawsContours() {
        // A LINE with contour_ext=elevation_major at zoom 14 is matched against the theme; any
        // styles returned mean it is drawn.
        org.oscim.core.TagSet tags = new org.oscim.core.TagSet();
        tags.add(new org.oscim.core.Tag("contour_ext", "elevation_major"));
        org.oscim.theme.styles.RenderStyle[] styles = vectorLayer().getTheme()
                .matchElement(org.oscim.core.GeometryBuffer.GeometryType.LINE, tags, 14);
        return styles != null && styles.length > 0;
    }

    @Test
    public void mapThemeAndSetupPagesRedrawTheOfflineMap() throws Exception {
        installMap(RuntimeEnvironment.getApplication(), "themeland", testMap("highway=primary"));
        MainActivity a = start().get();
        waitFor("the offline map layers", 15000, () -> offlineMaps() != null && hasVectorLayer());
        assertTrue(drawsContours());
        tap(a, R.string.app_settings_title);
        tap(a, R.string.settings_root_map);
        tap(a, R.string.map_theme);
        tap(a, a.getString(R.string.map_theme) + " +");     // light -> dark
        // A red component below 0x40 in the map background is taken as the dark theme.
        waitFor("the dark map", 15000, () -> org.oscim.backend.canvas.Color.r(vectorLayer().getTheme().getMapBackground()) < 0x40);
        a.onBackPressed();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        tap(a, R.string.map_setup);
        // The altitude-lines switch turns contour lines off; the theme is rebuilt, so the check
        // waits.
        tap(a, R.string.map_other_elements_altitude_lines);  // contour lines off
        waitFor("the map without contour lines", 15000, () -> !drawsContours());
    }

    @Test
    public void customLayerFromTheHubIsSwitchedOnAndDrawnOnTheMap() throws Exception {
        String token = HubShellTest.register("ola@layers.example", "pw");
        com.renvaren.dmdplayground.hub.HubApiService api =
                new com.renvaren.dmdplayground.hub.HubApiService(RuntimeEnvironment.getApplication());
        api.setAuthToken(token);
        AtomicReference<String> saved = new AtomicReference<>();
        // One custom raster layer whose URL template points at the trails path on the free tile
        // host.
        api.saveCustomLayers(new org.json.JSONArray().put(new org.json.JSONObject().put("id", "trails")
                .put("name", "Trail tiles").put("url", "https://tilehost.example/trails/{z}/{x}/{y}.png")),
                new com.renvaren.dmdplayground.hub.HubApiService.SimpleCallback() {
                    // Both callbacks set the value, so the wait below ends on either success or
                    // error.
                    @Override public void onSuccess(String m) { saved.set(m); }
                    @Override public void onError(String e) { saved.set(e); }
                });
        waitFor("the layer saved on the hub", 20000, () -> saved.get() != null);
        // The helper API instance is destroyed before the app starts its own.
        api.destroy();
        MainActivity a = start().get();
        HubShellTest.signInAndWait(DMDApplication.getModulesManager(), "ola@layers.example", "pw");
        a.onBackPressed();                                    // out of the hub
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        // The synced hub layers land in the online_layers preferences under custom_rasters, as
        // checked by name.
        waitFor("the hub's layers synced", 20000, () -> a.getSharedPreferences("online_layers", Context.MODE_PRIVATE)
                .getString("custom_rasters", "").contains("Trail tiles"));
        tap(a, R.string.app_settings_title);
        tap(a, R.string.settings_root_map);
        tap(a, R.string.map_settings_online_layers);
        tap(a, "Trail tiles");
        org.oscim.map.Map vtm = DMDApplication.getModulesManager().getMapModule().getMap();
        waitFor("the layer on the map", 15000, () -> {
            for (int i = 0; i < vtm.layers().size(); i++) {
                // The layer is found as a BitmapTileLayer whose UrlTileSource URL contains the
                // trails path.
                if (vtm.layers().get(i) instanceof org.oscim.layers.tile.bitmap.BitmapTileLayer
                        && ((org.oscim.layers.tile.TileLayer) vtm.layers().get(i)).getTileSource()
                        instanceof org.oscim.tiling.source.UrlTileSource
                        && ((org.oscim.tiling.source.UrlTileSource) ((org.oscim.layers.tile.TileLayer) vtm.layers().get(i))
                        .getTileSource()).getUrl().toString().contains("tilehost.example/trails")) return true;
            }
            return false;
        });
    }

    /**
     * Writes the bytes of a small mapsforge binary map (version 3, one zoom interval, base zoom
     * 14, no POIs) holding one way in each base tile it crosses; vtm 0.23 has no writer.
     */
    static final class MapFileBytes {
        /**
         * Unsigned variable-byte encoding: 7 bits per byte, low group first, high bit set on every
         * byte except the last. 300 (0x12C) is written as 0xAC then 0x02. Values must not be
         * negative.
         */
        static void vbeU(ByteArrayOutputStream o, long v) {
            while (v > 0x7F) { o.write((int) (v & 0x7F) | 0x80); v >>>= 7; }
            o.write((int) v);
        }
        /**
         * Signed variable-byte encoding: the last byte keeps 6 bits of magnitude plus 0x40 as the
         * sign. -100 is written as 0xE4 then 0x40.
         */
        static void vbeS(ByteArrayOutputStream o, long v) {
            boolean neg = v < 0; long a = Math.abs(v);
            while (a > 0x3F) { o.write((int) (a & 0x7F) | 0x80); a >>>= 7; }
            o.write((int) a | (neg ? 0x40 : 0));
        }
        static void str(ByteArrayOutputStream o, String s) {
            // Strings are written as a variable-byte length followed by their UTF-8 bytes.
            byte[] b = s.getBytes(StandardCharsets.UTF_8); vbeU(o, b.length); o.write(b, 0, b.length);
        }
        /**
         * The fixed-width writers are big-endian; i40 writes the 5-byte block offsets.
         */
        static void i32(ByteArrayOutputStream o, long v) { for (int s = 24; s >= 0; s -= 8) o.write((int) (v >>> s)); }
        static void i64(ByteArrayOutputStream o, long v) { for (int s = 56; s >= 0; s -= 8) o.write((int) (v >>> s)); }
        static void i16(ByteArrayOutputStream o, int v) { o.write(v >>> 8); o.write(v); }
        static void i40(ByteArrayOutputStream o, long v) { for (int s = 32; s >= 0; s -= 8) o.write((int) (v >>> s)); }
        /**
         * Web Mercator column of a longitude: at zoom 14, 7.9 falls in column 8551 and 8.1 in
         * column 8560, giving 10 columns.
         */
        static int tileX(double lon, int z) { return (int) Math.floor((lon + 180) / 360 * (1 << z)); }
        static int tileY(double lat, int z) {
            double s = Math.sin(Math.toRadians(lat));
            return (int) Math.floor((0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * (1 << z));
        }
        /**
         * The latitude of the top edge of tile row y; tileLon gives the left edge of column x.
         */
        static double tileLat(int y, int z) {
            double n = Math.PI - 2 * Math.PI * y / (1 << z);
            return Math.toDegrees(Math.atan(Math.sinh(n)));
        }
        static double tileLon(int x, int z) { return x * 360.0 / (1 << z) - 180; }
        /**
         * Degrees become rounded microdegrees, so 46.003 becomes 46003000.
         */
        static int micro(double d) { return (int) Math.round(d * 1e6); }

        /** A map file (version 3) with one way: road = {lat, lon, lat, lon, ...}; tags "key=value"; name may be null. */
        static byte[] build(double minLat, double minLon, double maxLat, double maxLon,
                            double[] road, String name, String... tags) {
            final int base = 14, zMin = 12, zMax = 21;
            int left = tileX(minLon, base), right = tileX(maxLon, base);
            // Rows grow southward, so the top row comes from maxLat and the bottom row from
            // minLat.
            int top = tileY(maxLat, base), bottom = tileY(minLat, base);
            int cols = right - left + 1, rows = bottom - top + 1;
            // blocks
            ByteArrayOutputStream[] blocks = new ByteArrayOutputStream[cols * rows];
            for (int ty = top; ty <= bottom; ty++) for (int tx = left; tx <= right; tx++) {
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                boolean hasRoad = false;
                // A tile gets the way only when one of the road's points lies in it; tiles the
                // road merely passes through between points stay empty.
                for (int i = 0; i < road.length; i += 2) {
                    hasRoad |= tileX(road[i + 1], base) == tx && tileY(road[i], base) == ty;
                }
                // The zoom table has one POI count and one way count for each level 12..21; the
                // way is listed only at level 12.
                for (int z = zMin; z <= zMax; z++) { vbeU(b, 0); vbeU(b, z == zMin && hasRoad ? 1 : 0); }
                ByteArrayOutputStream way = new ByteArrayOutputStream();
                // All 16 bits of the sub-tile bitmap are set, so the way applies to the whole
                // tile.
                i16(way, 0xFFFF);
                // The high four bits hold 5 and the low four hold the tag count, so more than 15
                // tags would spill into the high bits.
                way.write((5 << 4) | tags.length);
                // Tag ids are indices into the header's way tag list, which lists the tags in the
                // same order.
                for (int i = 0; i < tags.length; i++) vbeU(way, i);
                // The feature byte sets only 0x80, and only when a name follows.
                way.write(name != null ? 0x80 : 0);
                if (name != null) str(way, name);
                // One coordinate block follows, holding all the road's points.
                vbeU(way, 1);
                vbeU(way, road.length / 2);
                // The first point is stored as a delta from the tile's top-left corner, and each
                // later point as a delta from the point before it.
                int tLat = micro(tileLat(ty, base)), tLon = micro(tileLon(tx, base));
                int pLat = tLat, pLon = tLon;
                for (int i = 0; i < road.length; i += 2) {
                    int la = micro(road[i]), lo = micro(road[i + 1]);
                    vbeS(way, la - pLat); vbeS(way, lo - pLon); pLat = la; pLon = lo;
                }
                // There are no POIs, so the first-way offset is 0.
                vbeU(b, 0); // first way offset: no POIs
                if (hasRoad) {
                    // The way's byte size comes before its data.
                    vbeU(b, way.size());
                    byte[] w = way.toByteArray(); b.write(w, 0, w.length);
                }
                // Blocks are stored row by row, at index (row - top) * cols + (column - left).
                blocks[(ty - top) * cols + (tx - left)] = b;
            }
            ByteArrayOutputStream sub = new ByteArrayOutputStream();
            // A 5-byte index entry per block comes first, so the first block starts right after
            // the whole index, counted from the sub-file start.
            long offset = 5L * blocks.length;
            for (ByteArrayOutputStream b : blocks) { i40(sub, offset); offset += b.size(); }
            for (ByteArrayOutputStream b : blocks) { byte[] a = b.toByteArray(); sub.write(a, 0, a.length); }

            // header after the header-size field; file size and sub-file start patched after
            ByteArrayOutputStream h = new ByteArrayOutputStream();
            i32(h, 3);
            i64(h, 0); // file size, patched
            i64(h, 1500000000000L);
            i32(h, micro(minLat)); i32(h, micro(minLon)); i32(h, micro(maxLat)); i32(h, micro(maxLon));
            i16(h, 256);
            str(h, "Mercator");
            // The flags byte is 0, so no optional header fields follow.
            h.write(0);
            // No POI tags are declared.
            i16(h, 0);
            i16(h, tags.length);
            for (String t : tags) str(h, t);
            // There is exactly one zoom interval: base 14, zoom 12 to 21.
            h.write(1);
            h.write(base); h.write(zMin); h.write(zMax);
            i64(h, 0); // start, patched
            i64(h, sub.size());
            byte[] head = h.toByteArray();
            // The sub-file starts after the 20 magic bytes, the 4-byte header-size field and the
            // header itself.
            long subStart = 20 + 4 + head.length;
            long fileSize = subStart + sub.size();
            // The file size sits right after the 4-byte version at the start of the header.
            patch(head, 4, fileSize);
            // The sub-file start is the first of the last two 8-byte fields; the size written
            // after it stays as it is.
            patch(head, head.length - 16, subStart);
            ByteArrayOutputStream f = new ByteArrayOutputStream();
            byte[] magic = "mapsforge binary OSM".getBytes(StandardCharsets.US_ASCII);
            f.write(magic, 0, magic.length);
            i32(f, head.length);
            f.write(head, 0, head.length);
            byte[] s = sub.toByteArray(); f.write(s, 0, s.length);
            return f.toByteArray();
        }
        /**
         * Overwrites 8 bytes at the given position with the value in big-endian order.
         */
        static void patch(byte[] a, int at, long v) { for (int i = 0; i < 8; i++) a[at + i] = (byte) (v >>> (56 - 8 * i)); }
    }
}
