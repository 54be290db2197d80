/*
 * Drives the route planner end to end under Robolectric against a hub server that all test classes
 * share. startServer brings the server up once, and each test calls openPlanner to launch the app
 * and reach the planner through private fields. Tests then feed map long-presses and taps, while
 * files written under hubData stand in for the routing host. The field helper reaches the shell
 * listener, controller, map listener and GPX store by name, so those private field names are part
 * of what these tests depend on. Served files must be removed after every test, because the next
 * test class reads the same data folder.
 */
package com.renvaren.dmdplayground;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import com.renvaren.dmdplayground.map.Map;
import com.renvaren.dmdplayground.map.gpx.GpxDataStore;
import com.renvaren.dmdplayground.map.gpx.GpxFile;
import com.renvaren.dmdplayground.map.gpx.GpxRoute;
import com.renvaren.dmdplayground.map.offline.MapStorageLocator;
import com.renvaren.dmdplayground.planner.PlannerController;
import com.renvaren.dmdplayground.planner.PlannerModule;
import com.renvaren.dmdplayground.planner.PlannerWaypoint;
import hubserver.HubServer;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.core.GeoPoint;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * The route planner from the hub's Planner tab: pins from map long-presses, snapped to the road
 * by the routing server, routed by the routing client, edited (profile, order, delete, undo and
 * redo) and saved into the GPX library.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class PlannerTest {

    /**
     * Data folder of the shared server, set once by startServer. Tests write served files below
     * it, and unserve deletes them.
     */
    private static File hubData;

    /**
     * Per-test handles filled in by openPlanner. A test that touches them must call openPlanner
     * first, or they stay null.
     */
    private MainActivity a;
    private ModulesManager mm;
    private PlannerModule planner;
    private PlannerController controller;
    private Map.MapInteractionListener map;

    @BeforeClass
    public static void startServer() throws Exception {
        // Stays null until startShared succeeds, and the loop condition keeps retrying while it is
        // null.
        HubServer server = null;
        // Port 443 may still be held by another test run on this machine for a while.
        for (int i = 0; server == null; i++) {
            try {
                server = HubServer.startShared(Files.createTempDirectory("hubdata").toFile());
            } catch (java.net.BindException e) {
                // Rethrows once i reaches 120, that is on the 121st failed bind, after about 120
                // seconds of one-second sleeps.
                if (i >= 120) throw e;
                Thread.sleep(1000);
            }
        }
        hubData = server.getDataDir();
    }

    /**
     * The server is shared by the test classes: what a test served goes when it ends (a manifest
     * left there would wipe the next apps' routing tiles).
     */
    @After
    public void unserve() {
        for (String f : new String[]{"brouter/profiles2/match-any.brf", "brouter/segments4/E5_N45.rd5",
                "brouter/roads/road.gpx", "www/routing-host.example/routing/lookups.dat",
                "www/routing-host.example/routing/manifest.json"}) {
            // File.delete just returns false for a path that is not there, so tests that never
            // served these files pass through this loop unharmed.
            new File(hubData, f).delete();
        }
    }

    /**
     * Creates any missing parent folders, then overwrites f with the UTF-8 bytes of text. It is
     * used both for served files and for files inside the app's map storage.
     */
    private static void write(File f, String text) throws Exception {
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    /**
     * getDeclaredField looks only at c itself, so c must be the class that declares the field, not
     * a subclass. A renamed field fails here with NoSuchFieldException.
     */
    private static Object field(Class<?> c, Object o, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** Starts the app (offline engine tile for 45 N 5 E) and opens the planner from the hub tab. */
    private void openPlanner() throws Exception {
        // The permission is granted before the activity starts, so the start already sees location
        // as held.
        Shadows.shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        a = Shots.start().get();
        mm = DMDApplication.getModulesManager();
        // A placeholder tile in the app's own Routing folder. The lookups test later expects it to
        // be wiped as stale.
        write(new File(MapStorageLocator.getActiveMapRoot(a), "Routing/E5_N45.rd5"), "tile");

        mm.navigateToHub();
        // The hub shell's listener is private, so the Planner tab is selected by calling
        // onTabSelected directly, as a tab tap would.
        Object shell = field(ModulesManager.class, mm, "hubShell");
        ((com.renvaren.dmdplayground.hub.hub_app_shell.ShellListener) field(
                com.renvaren.dmdplayground.hub.hub_app_shell.class, shell, "listener"))
                .onTabSelected(com.renvaren.dmdplayground.hub.hub_app_shell.Tab.PLANNER);
        // Gives queued main-thread work a second to run, so the planner module is created and
        // shown before the checks.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        planner = (PlannerModule) field(ModulesManager.class, mm, "plannerModule");
        assertNotNull(planner);
        assertTrue("planner open", planner.isActive());
        assertEquals(View.VISIBLE, a.findViewById(R.id.panel2).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.panel3).getVisibility());
        // The controller holds the waypoints, profile and route totals the tests assert on. The
        // map's interaction listener is the entry point that longPress calls.
        controller = (PlannerController) field(PlannerModule.class, planner, "controller");
        Map mapModule = (Map) field(ModulesManager.class, mm, "mapModule");
        map = (Map.MapInteractionListener) field(Map.class, mapModule, "interactionListener");
    }

    private void longPress(double lat, double lon) {
        // Calls the listener directly instead of sending a touch gesture. It then idles half a
        // second so the pin is added before the caller counts pins.
        map.onMapLongPress(new GeoPoint(lat, lon));
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
    }

    /** Views described as label, in drawing order. */
    private static void collect(View v, String label, List<View> out) {
        // An invisible view is skipped together with its whole subtree, so hidden buttons never
        // count.
        if (v.getVisibility() != View.VISIBLE) return;
        // String.valueOf turns a missing description into the text null, so such views never match
        // a real label. A parent is added before its children are visited, which gives depth-first
        // drawing order.
        if (label.equals(String.valueOf(v.getContentDescription()))) out.add(v);
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), label, out);
        }
    }

    private List<PlannerWaypoint> pins() {
        return controller.getWaypoints();
    }

    @Test
    public void pinsAreSnappedRoutedAndSavedAsAGpxRoute() throws Exception {
        openPlanner();
        // Each pin asks the routing server for the nearest road: its data holds a road 23 m east.
        write(new File(hubData, "brouter/profiles2/match-any.brf"), "---context:global\n");
        write(new File(hubData, "brouter/segments4/E5_N45.rd5"), "tile");
        write(new File(hubData, "brouter/roads/road.gpx"), "<gpx><trk><trkseg><trkpt lat=\"45.49\" lon=\"6.5003\"/>"
                + "<trkpt lat=\"45.53\" lon=\"6.5003\"/></trkseg></trk></gpx>");
        longPress(45.50, 6.50);
        longPress(45.52, 6.50);
        assertEquals(2, pins().size());
        // Only the latest snap applies: the second pin's.
        Shots.waitFor("the snap", 20000, () -> Math.abs(pins().get(1).getGeoPoint().getLongitude() - 6.5003) < 1e-6);
        // Snapping moves the pin onto the north-south road at longitude 6.5003 but keeps its
        // latitude, so 45.52 must come through unchanged.
        assertEquals(45.52, pins().get(1).getGeoPoint().getLatitude(), 1e-6);

        // The route between them, and its summary on the sheet.
        Shots.waitFor("the route", 20000, () -> controller.getTotalDistanceMeters() > 0);
        // 0.02 degrees of latitude at about 111.2 km per degree gives about 2224 m. The check
        // allows 30 m either way.
        assertEquals(2224, controller.getTotalDistanceMeters(), 30);
        assertTrue(controller.getTotalTimeSeconds() > 0);

        // The profile picker changes the routing profile, which routes again.
        Shots.tap(a, controller.getProfile().getDisplayName(a).toString());
        Shots.tap(a, R.string.nav_profile_offroad_easy);
        assertEquals("offroad-easy", controller.getProfile().getBrouterProfile());
        Shots.waitFor("the new route", 20000, () -> controller.getTotalDistanceMeters() > 0);

        // Saved as a route: the GPX library gets a Planned_ file with both stops and the routed line.
        Shots.tap(a, R.string.planner_save_done);
        Shots.tap(a, R.string.planner_save_format_route);
        GpxDataStore store = (GpxDataStore) field(ModulesManager.class, mm, "gpxDataStore");
        // Saving finishes after the tap returns, so the test polls the store for up to five
        // seconds for a file whose name starts with Planned_.
        Shots.waitFor("the saved file", 5000, () -> {
            for (GpxFile f : store.getAllFiles()) if (f.getName().startsWith("Planned_")) return true;
            return false;
        });
        GpxFile saved = null;
        // If several Planned_ files exist, the last one listed is the one checked.
        for (GpxFile f : store.getAllFiles()) if (f.getName().startsWith("Planned_")) saved = f;
        GpxRoute route = saved.getRoutes().get(0);
        assertEquals(2, route.getPoints().size());
        // The two route points are the stops. More than 20 calculated points shows that the routed
        // line was stored as well.
        assertTrue(route.getCalculatedPoints().size() > 20);
        assertTrue("planner closed", !planner.isActive());
    }

    @Test
    public void aPreviewedProfileGoesWhenThePickerIsCancelled() throws Exception {
        openPlanner();
        // Recorded so the test can check that cancelling restores exactly the starting profile.
        String before = controller.getProfile().getBrouterProfile();
        Shots.tap(a, controller.getProfile().getDisplayName(a).toString());
        // A long press on a card previews its profile on the plan.
        Shots.find(a.getWindow().getDecorView(), a.getString(R.string.nav_profile_offroad_hard)).performLongClick();
        assertEquals("offroad-hard", controller.getProfile().getBrouterProfile());
        Shots.tap(a, R.string.nav_profile_cancel);
        assertEquals(before, controller.getProfile().getBrouterProfile());
    }

    @Test
    public void stopsAreReorderedDeletedAndTheStepsUndoneAndRedone() throws Exception {
        openPlanner();
        longPress(45.50, 6.50);
        longPress(45.51, 6.50);
        longPress(45.52, 6.50);
        assertEquals(3, pins().size());
        String first = pins().get(0).getId();

        // The first stop's "move down" button swaps it with the second.
        List<View> downs = new java.util.ArrayList<>();
        collect(a.getWindow().getDecorView(), a.getString(R.string.planner_pin_action_move_down), downs);
        assertEquals("stops 1 and 2 move down", 2, downs.size());
        // With three stops, only stops 1 and 2 offer move down, so index 0 is the first stop's
        // button.
        View down = downs.get(0);
        down.performClick();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        // The first stop's id now sits at index 1, which shows that the waypoint order itself
        // changed.
        assertEquals(first, pins().get(1).getId());

        // A stop's card opens its dialog; Delete removes it.
        Shots.tap(a, a.getString(R.string.planner_label_end));
        Shots.tap(a, R.string.planner_pin_action_delete);
        assertEquals(2, pins().size());

        // Undo brings it back, redo removes it again.
        Shots.tap(a, R.string.planner_undo);
        assertEquals(3, pins().size());
        Shots.tap(a, R.string.planner_redo);
        assertEquals(2, pins().size());
    }

    /**
     * Lower-case hex of the MD5 digest of the UTF-8 bytes, two characters per byte and 32 in all.
     * It feeds both the manifest entry and the install record.
     */
    private static String md5(String text) throws Exception {
        StringBuilder md5 = new StringBuilder();
        for (byte b : java.security.MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
            md5.append(String.format("%02x", b));
        }
        return md5.toString();
    }

    /** Serves a routing manifest that names a newer lookups.dat than the one shipped; returns its text. */
    private String serveNewerLookups() throws Exception {
        // The text is plain ASCII, so its byte count equals length(). The waits below compare that
        // with the installed file's size.
        String lookups = "---lookupversion:11\n---minorversion:0\n---context:way\nhighway;0001 primary\n";
        write(new File(hubData, "www/routing-host.example/routing/lookups.dat"), lookups);
        write(new File(hubData, "www/routing-host.example/routing/manifest.json"), "{\"engine_min\":\"1.7.8\","
                + "\"lookups\":{\"version\":11,\"md5\":\"" + md5(lookups) + "\","
                + "\"url\":\"https://routing-host.example/routing/lookups.dat\"},"
                + "\"rd5\":{\"base_url\":\"https://routing-host.example/routing/\",\"files\":[\"E5_N45.rd5\"]}}");
        return lookups;
    }

    @Test
    public void theFirstRoutingUseInstallsTheManifestsLookupsAndWipesStaleTiles() throws Exception {
        // The routing host's manifest names a newer lookups.dat than the one shipped.
        String lookups = serveNewerLookups();
        openPlanner();
        File routing = new File(MapStorageLocator.getActiveMapRoot(a), "Routing");
        File installed = new File(routing, "Profiles/lookups.dat");
        // The install happens after the app starts, so the size is polled first and the content
        // compared once it matches.
        Shots.waitFor("the new lookups.dat", 20000, () -> installed.length() == lookups.length());
        assertEquals(lookups, new String(Files.readAllBytes(installed.toPath()), "UTF-8"));
        // Tiles built against the old lookups are gone.
        Shots.waitFor("the stale tile wiped", 5000, () -> !new File(routing, "E5_N45.rd5").exists());
    }

    @Test
    public void aLookupsRecordWhoseFileWentDownloadsTheManifestsLookupsAgain() throws Exception {
        // Served before the app starts, so its first routing use already sees the manifest.
        String lookups = serveNewerLookups();
        // The record says the manifest's lookups.dat is installed, but the file is gone (the
        // start puts the shipped one in its place).
        RuntimeEnvironment.getApplication().getSharedPreferences("routing_lookups", 0).edit()
                .putString("installed_md5", md5(lookups)).commit();
        openPlanner();
        File installed = new File(MapStorageLocator.getActiveMapRoot(a), "Routing/Profiles/lookups.dat");
        Shots.waitFor("the manifest's lookups.dat", 20000, () -> installed.length() == lookups.length());
        assertEquals(lookups, new String(Files.readAllBytes(installed.toPath()), "UTF-8"));
    }
}
