package com.renvaren.dmdplayground;

import static com.renvaren.dmdplayground.Shots.start;
import static com.renvaren.dmdplayground.Shots.tap;
import static com.renvaren.dmdplayground.Shots.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import com.renvaren.dmdplayground.hub.HubLocation;
import com.renvaren.dmdplayground.hub.HubLocationStore;
import com.renvaren.dmdplayground.hub.HubSessionManager;
import com.renvaren.dmdplayground.intake.IncomingIntentRouter;
import com.renvaren.dmdplayground.intake.IntakeHost;
import com.renvaren.dmdplayground.intake.LocationLinkResolver;
import com.renvaren.dmdplayground.map.gpx.GpxDataStore;
import com.renvaren.dmdplayground.map.gpx.GpxFile;
import com.renvaren.dmdplayground.map.offline.DownloadedMapEntry;
import com.renvaren.dmdplayground.map.offline.MapDataStore;
import com.renvaren.dmdplayground.map.offline.MapStorageLocator;
import com.renvaren.dmdplayground.migration.ClassicDataMigrator;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import hubserver.HubServer;
import hubserver.HubSetup;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * Intake outcomes: a location link shows its card; an unsupported file its message;
 * classic data found at start is imported or cleaned as the rider chooses.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class IntakeJobsTest {

    private static final String CLASSIC_BASE = "com.renvaren.dmd2launcher_preferences";
    private static final String GPX = "<?xml version=\"1.0\"?>\n"
            + "<gpx version=\"1.1\" creator=\"classic\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n"
            + " <trk><name>%s</name><trkseg>\n"
            + "  <trkpt lat=\"45.0\" lon=\"7.0\"/><trkpt lat=\"45.01\" lon=\"7.01\"/>\n"
            + " </trkseg></trk>\n</gpx>\n";

    @BeforeClass
    public static void startServer() throws Exception {
        HubSetup.ensure(new File(System.getProperty("javax.net.ssl.trustStore")).getAbsoluteFile().getParentFile());
        HubServer.startShared(Files.createTempDirectory("hubdata").toFile());
    }

    @Before
    public void forgetCachedAnswer() throws Exception {
        // isNeeded keeps its answer for the process; each test is a fresh install.
        Method m = ClassicDataMigrator.class.getDeclaredMethod("invalidateNeededCache");
        m.setAccessible(true);
        m.invoke(null);
    }

    @Test
    public void geoLinkAndVCardShowTheirPointCards() throws Exception {
        Intent open = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:45.4642,9.19?q=45.4642,9.19(Duomo)"));
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, open).setup();
        MainActivity a = c.get();
        ShadowLooper.idleMainLooper(3000, TimeUnit.MILLISECONDS);
        View root = a.getWindow().getDecorView();
        assertNotNull("navigate choice of the point card",
                Shots.find(root, a.getString(R.string.nav_navigate_to_go)));
        assertTrue(texts(a).contains("Duomo"));

        Shots.open(c, write(new File(a.getCacheDir(), "in/contact.vcf"), "BEGIN:VCARD\r\nVERSION:3.0\r\n"
                + "FN:Garage Rossi\r\nGEO:44.4949;11.3426\r\nEND:VCARD\r\n"));
        waitFor("vCard point card", 15000, () -> texts(a).contains("Garage Rossi"));
    }

    @Test
    public void mapLinkOpenedAsALinkShowsItsPlaceCard() throws Exception {
        ActivityController<MainActivity> c = start();
        MainActivity a = c.get();
        c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com/maps/place/"
                + "Passo+Falzarego,+Cortina+d'Ampezzo/@46.52,12.01,15z/data=!3d46.4830!4d12.0530")));
        waitFor("the place card", 15000, () -> texts(a).contains("Passo Falzarego, Cortina d'Ampezzo|TextView: 46.483000, 12.053000"));
    }

    @Test
    public void aResultPostedBeforeTheNextIntentIsStillDelivered() throws Exception {
        List<String> names = new ArrayList<>();
        IntakeHost host = (IntakeHost) Proxy.newProxyInstance(IntakeHost.class.getClassLoader(),
                new Class<?>[]{IntakeHost.class}, (proxy, m, args) -> {
                    if (m.getName().equals("getContext")) return RuntimeEnvironment.getApplication();
                    if (m.getName().equals("isIntakeReady")) return true;
                    if (m.getName().equals("onIntakeLocation")) names.add(((LocationLinkResolver.Resolved) args[0]).name);
                    return null;
                });
        IncomingIntentRouter router = new IncomingIntentRouter(host);
        ShadowLooper.idleMainLooper();
        router.handle(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:45.0,7.0?q=45.0,7.0(First)")));
        long end = System.currentTimeMillis() + 15000;
        while (shadowOf(Looper.getMainLooper()).isIdle()) {
            assertTrue("timed out waiting for the first result", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
        router.handle(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:46.0,8.0?q=46.0,8.0(Second)")));
        waitFor("both results", 15000, () -> names.size() == 2);
        assertEquals(Arrays.asList("First", "Second"), names);
        router.destroy();
    }

    @Test
    public void kmlOpenedIsConvertedStoredAndDrawn() throws Exception {
        ActivityController<MainActivity> c = start();
        GpxDataStore store = store(DMDApplication.getModulesManager());
        waitFor("library load", 15000, store::isCacheLoaded);
        Shots.open(c, write(new File(c.get().getCacheDir(), "in/pass.kml"), "<?xml version=\"1.0\"?>"
                + "<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document>"
                + "<Placemark><name>Stelvio</name><LineString><coordinates>10.40,46.50,0 10.45,46.53,0"
                + " 10.49,46.52,0</coordinates></LineString></Placemark>"
                + "<Placemark><name>Top</name><Point><coordinates>10.45,46.53,2757</coordinates></Point>"
                + "</Placemark></Document></kml>"));
        waitFor("converted import", 15000, () -> store.getFileByName("pass") != null);

        GpxFile f = store.getFileByName("pass");
        assertEquals("Stelvio", f.getTracks().get(0).getName());
        assertEquals(3, f.getTracks().get(0).getSegments().get(0).size());
        assertEquals("Top", f.getWaypoints().get(0).getName());
        int lines = 0;
        for (org.oscim.layers.Layer l : DMDApplication.getModulesManager().getMapModule().getMap().layers()) {
            if (l instanceof org.oscim.layers.PathLayer
                    && ((org.oscim.layers.PathLayer) l).getPoints().size() == 3) lines++;
        }
        assertEquals(1, lines);
    }

    @Test
    public void unknownFileAndFailedConversionShowTheirCards() throws Exception {
        ActivityController<MainActivity> c = start();
        MainActivity a = c.get();
        Shots.open(c, write(new File(a.getCacheDir(), "in/odd.xyz"), "\u0001\u0002 binary stuff"));
        waitFor("unsupported card", 15000, () -> texts(a).contains("odd.xyz"));

        Shots.open(c, write(new File(a.getCacheDir(), "in/live.kml"), "<kml><Document><NetworkLink>"
                + "<Link><href>https://tiles.example/live.kml</href></Link></NetworkLink></Document></kml>"));
        String reason = a.getString(R.string.intake_reason_network_link);
        waitFor("conversion failed card", 15000, () -> texts(a).contains(reason));
    }

    @Test
    public void classicDataIsImportedWhenTheRiderChoosesMigrate() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        placeClassicData(ctx, true);
        registerOnHub("classic@rider.example", "secret-123");
        ctx.getSharedPreferences("com.renvaren.dmd2launcher_1_map_preferences", Context.MODE_PRIVATE).edit()
                .putString("webapi_email", "classic@rider.example")
                .putString("webapi_password", "secret-123").commit();

        ActivityController<MainActivity> c = start();
        MainActivity a = c.get();
        GpxDataStore store = store(DMDApplication.getModulesManager());
        tap(a, R.string.migration_choice_migrate);
        waitFor("migration summary", 20000, () -> Shots.find(a.getWindow().getDecorView(),
                a.getString(R.string.migration_finished_title)) != null);

        // The route that classic showed imports visible; the recording always hidden.
        GpxFile route = store.getFileByName("alps.gpx");
        assertNotNull(route);
        assertTrue(route.isVisible());
        GpxFile rec = store.getFileByName("ride1.gpx");
        assertTrue(rec.isRecording());
        assertFalse(rec.isVisible());
        assertNull("encrypted files are skipped", store.getFileByName("secret.gpx.enc"));
        assertTrue(new File(ctx.getExternalFilesDir(null), "Roadbooks/Imported/stage1.pdf").isFile());
        boolean found = false;
        for (HubLocation l : new HubLocationStore(ctx).getAllLocations()) {
            if ("Col du Galibier".equals(l.getTitle())) {
                found = true;
                assertEquals(45.064, l.getLatitude(), 1e-9);
                assertFalse(l.isPublic());
            }
        }
        assertTrue("classic location imported", found);
        // Odometer of profile 1 goes to slot 0, the other profile's to its own slot.
        SharedPreferences trip = ctx.getSharedPreferences("TripData", Context.MODE_PRIVATE);
        assertEquals(12345.5f, trip.getFloat("totalOdometer:p0", -1f), 0.01f);
        assertEquals(99f, trip.getFloat("totalOdometer:p2", -1f), 0.01f);
        assertFalse("done, so not offered again", ClassicDataMigrator.isNeeded(ctx));
        assertEquals(ClassicDataMigrator.CHOICE_MIGRATE, ClassicDataMigrator.getChoice(ctx));
        assertTrue("classic data stays after an import", classicPrefsFile(ctx).isFile());
        DownloadedMapEntry map = new MapDataStore(ctx).getMapById("at-1");
        assertNotNull("map adopted in place", map);
        assertTrue(map.isSidecarsMissing());
        HubSessionManager session = new HubSessionManager(ctx);
        assertTrue("classic hub login handed over", session.isLoggedIn());
        assertEquals("classic@rider.example", session.getUserEmail());
    }

    @Test
    public void startCleanDeletesClassicDataAndImportsNothing() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        placeClassicData(ctx, false);

        ActivityController<MainActivity> c = start();
        MainActivity a = c.get();
        GpxDataStore store = store(DMDApplication.getModulesManager());
        tap(a, R.string.migration_choice_clean_recommended);
        waitFor("start clean done", 20000, () -> !ClassicDataMigrator.isNeeded(ctx));
        assertFalse(classicPrefsFile(ctx).exists());
        assertFalse(new File(ctx.getExternalFilesDir(null), "User").exists());

        // Classic still lists a map whose file was not found: its registry is kept.
        assertTrue(ctx.getDatabasePath("dmd2_map_database").exists());
        assertNull(new MapDataStore(ctx).getMapById("at-1"));
        assertFalse(new File(ctx.getApplicationInfo().dataDir,
                "shared_prefs/com.renvaren.dmd2launcher_1_location_preferences.xml").exists());
        assertNull(store.getFileByName("alps.gpx"));
        assertEquals(ClassicDataMigrator.CHOICE_CLEAN, ClassicDataMigrator.getChoice(ctx));
    }

    @Test
    public void aChosenImportThatDidNotFinishRunsAgainWithoutAskingOrDuplicating() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        placeClassicData(ctx, false);
        ClassicDataMigrator.setChoice(ctx, ClassicDataMigrator.CHOICE_MIGRATE);
        // The earlier run had brought the route in already.
        new GpxDataStore(ctx).addFile(com.renvaren.dmdplayground.map.gpx.GpxParser.parseStream(
                Files.newInputStream(new File(ctx.getExternalFilesDir(null), "User/GPX/Imported/alps.gpx").toPath()),
                "alps.gpx"));

        ActivityController<MainActivity> c = start();
        GpxDataStore store = store(DMDApplication.getModulesManager());
        assertNull(Shots.find(c.get().getWindow().getDecorView(),
                c.get().getString(R.string.migration_choice_title)));
        waitFor("import without asking", 20000, () -> store.getFileByName("ride1.gpx") != null);
        int routes = 0;
        for (GpxFile f : store.getAllFiles()) if ("alps.gpx".equals(f.getName())) routes++;
        assertEquals("not imported twice", 1, routes);
    }

    /** Classic's data where isNeeded and the migrator look for it. */
    private static void placeClassicData(Context ctx, boolean mapFilePresent) throws Exception {
        ctx.getSharedPreferences(CLASSIC_BASE, Context.MODE_PRIVATE).edit()
                .putString("PREFERENCES_PROFILE_NAME", "1").commit();
        ctx.getSharedPreferences("com.renvaren.dmd2launcher_1_location_preferences", Context.MODE_PRIVATE).edit()
                .putFloat("odo_distance", 12345.5f).commit();
        ctx.getSharedPreferences("com.renvaren.dmd2launcher_3_location_preferences", Context.MODE_PRIVATE).edit()
                .putFloat("odo_distance", 99f).commit();
        assertTrue(classicPrefsFile(ctx).isFile());

        File user = new File(ctx.getExternalFilesDir(null), "User");
        write(new File(user, "GPX/Imported/alps.gpx"), String.format(GPX, "Alps"));
        write(new File(user, "GPX/Imported/secret.gpx.enc"), "not a gpx");
        write(new File(user, "GPX/Recordings/ride1.gpx"), String.format(GPX, "Ride 1"));
        write(new File(user, "Roadbooks/Imported/stage1.pdf"), "%PDF-1.4\n%%EOF\n");

        File db = ctx.getDatabasePath("dmd2_map_database");
        db.getParentFile().mkdirs();
        SQLiteDatabase sdb = SQLiteDatabase.openOrCreateDatabase(db, null);
        sdb.execSQL("CREATE TABLE loaded_gpx (path TEXT, show INTEGER, filetype INTEGER)");
        sdb.execSQL("INSERT INTO loaded_gpx VALUES (?, 1, 1)", new Object[]{"/x/User/GPX/Imported/alps.gpx"});
        sdb.execSQL("CREATE TABLE locations (title TEXT, description TEXT, warnings TEXT, category TEXT,"
                + " main_category TEXT, ground TEXT, vehicle TEXT, crowded TEXT, best_time TEXT, country TEXT,"
                + " continent TEXT, address TEXT, tags TEXT, phone TEXT, website TEXT, youtube TEXT,"
                + " latitude REAL, longitude REAL, ShowOnMap INTEGER, server_id TEXT, is_dirty INTEGER,"
                + " is_deleted INTEGER, is_favorite INTEGER)");
        sdb.execSQL("INSERT INTO locations (title, category, latitude, longitude, ShowOnMap, server_id,"
                + " is_dirty, is_deleted, is_favorite) VALUES (?, ?, ?, ?, 1, '', 0, 0, 0)",
                new Object[]{"Col du Galibier", "Pass, View", 45.064, 6.408});
        sdb.execSQL("INSERT INTO locations (title, latitude, longitude, ShowOnMap, server_id,"
                + " is_dirty, is_deleted, is_favorite) VALUES (?, 1, 1, 1, '', 0, 1, 0)", new Object[]{"Deleted"});
        sdb.execSQL("CREATE TABLE maps (id TEXT, country TEXT, continent TEXT, size TEXT, url TEXT,"
                + " date TEXT, load INTEGER, downloading INTEGER)");
        String url = "https://tilehost.example/maps/europe/austria.map";
        sdb.execSQL("INSERT INTO maps VALUES ('at-1', 'Austria', 'Europe', '1000', ?, '2024-01-01', 1, 0)",
                new Object[]{url});
        // Where the migrator looks: classic's storage mode (internal) under this install (the
        // locator keeps the root it found for the process).
        MapStorageLocator.setMode(ctx, "internal");
        MapStorageLocator.invalidate();
        if (mapFilePresent) {
            String name = new DownloadedMapEntry("at-1", "Austria", "Europe", "", "", 0, url).getFileName();
            write(new File(MapStorageLocator.getActiveMapRoot(ctx), name), "map bytes");
        }
        sdb.close();
    }

    /** An account on the hub server replacement, made with the hub's own register call. */
    private static void registerOnHub(String email, String password) throws Exception {
        com.renvaren.dmdplayground.hub.HubApiService api =
                new com.renvaren.dmdplayground.hub.HubApiService(RuntimeEnvironment.getApplication());
        java.util.concurrent.atomic.AtomicReference<String> answer = new java.util.concurrent.atomic.AtomicReference<>();
        api.register("Rider", email, password, password, new com.renvaren.dmdplayground.hub.HubApiService.AuthCallback() {
            @Override public void onSuccess(String token, String refresh, com.renvaren.dmdplayground.hub.HubUser u) {
                answer.set("ok");
            }
            @Override public void onError(String message) { answer.set("error: " + message); }
        });
        waitFor("register", 20000, () -> answer.get() != null);
        assertEquals("ok", answer.get());
        api.destroy();
    }

    private static File classicPrefsFile(Context ctx) {
        return new File(ctx.getApplicationInfo().dataDir, "shared_prefs/" + CLASSIC_BASE + ".xml");
    }

    private static File write(File f, String content) throws Exception {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    private static String texts(MainActivity a) {
        return String.join("|", Shots.visibleTexts(a.getWindow().getDecorView()));
    }

    private static GpxDataStore store(ModulesManager mm) throws Exception {
        Field f = ModulesManager.class.getDeclaredField("gpxDataStore");
        f.setAccessible(true);
        return (GpxDataStore) f.get(mm);
    }
}
