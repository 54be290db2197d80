/*
 * Robolectric tests that drive the app's navigation end to end through ModulesManager, the same
 * entry points the remote and the map use. One HubServer is started per test class and serves
 * routing, weather and fire data from a temporary data directory that the tests write into. Each
 * test starts MainActivity through Shots, puts a routing tile in the offline folder, injects mock
 * GPS fixes through the GPS module, and pumps the main looper until a condition holds. Results are
 * read from ModulesManager's private fields by reflection. Files a test adds to the shared
 * server's directory are deleted before the test ends, so other classes see the default answers.
 */
package com.renvaren.dmdplayground;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.speech.tts.TextToSpeech;
import android.view.View;
import com.renvaren.dmdplayground.map.NavigationVoiceManager;
import com.renvaren.dmdplayground.map.gpx.GpxPoint;
import com.renvaren.dmdplayground.map.gpx.GpxProgressTracker;
import com.renvaren.dmdplayground.map.gpx.GpxRerouteSettings;
import com.renvaren.dmdplayground.map.offline.MapStorageLocator;
import com.renvaren.dmdplayground.services.NavigationForegroundService;
import hubserver.HubServer;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * Navigation: a route from the last fix through BRouterClient (the replacement server, then the
 * offline engine stand-in) becomes a navigation whose progress follows the fixes; off the route
 * a reroute is offered; the voice speaks turns and the alerts' tokens; the routing client's
 * handling of the engine's and the server's error answers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class NavigationTest {

    /**
     * Data directory of the shared server, set once in startServer; the routing, weather and fire
     * files for the tests are written under it.
     */
    private static File hubData;

    /**
     * Activity started by startApp; tests that never call startApp leave it unset.
     */
    private MainActivity a;
    /**
     * Taken from DMDApplication after the activity starts, so mmField and navResult work only
     * after startApp.
     */
    private ModulesManager mm;

    @BeforeClass
    public static void startServer() throws Exception {
        // Retries once a second while the bind fails. The 121st failure (i = 120) is rethrown, so
        // the class waits about two minutes at most before failing.
        HubServer server = null;
        // Port 443 may still be held by another test run on this machine for a while.
        for (int i = 0; server == null; i++) {
            try {
                server = HubServer.startShared(Files.createTempDirectory("hubdata").toFile());
            } catch (java.net.BindException e) {
                if (i >= 120) throw e;
                Thread.sleep(1000);
            }
        }
        // The data directory is taken from the server rather than from the temp directory created
        // above, because the started server decides which directory it serves.
        hubData = server.getDataDir();
    }

    /**
     * Creates missing parent folders and overwrites any existing file, so a test can replace a
     * tile or forecast in place. An empty text leaves a zero-length file, which
     * theEnginesErrorsReachTheRiderAsTheirKind relies on.
     */
    private static void write(File f, String text) throws Exception {
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    /**
     * The routing server's own data: the profile the app asks for, a road 23 m east of the line
     * of 6.5 E, and (or not) its tile for the area.
     */
    private static void routingServerData(boolean tile) throws Exception {
        // The profile file only has to exist so the server accepts the profile named in the app's
        // request.
        write(new File(hubData, "brouter/profiles2/road-fast-all.brf"), "---context:global\n");
        // 0.0003 degrees of longitude at about 45.5 N is about 0.0003 × 111.3 km × 0.70 ≈ 23 m,
        // which is why the server's route ends show longitude 6.5003.
        write(new File(hubData, "brouter/roads/road.gpx"), "<gpx><trk><trkseg><trkpt lat=\"45.49\" lon=\"6.5003\"/>"
                + "<trkpt lat=\"45.53\" lon=\"6.5003\"/></trkseg></trk></gpx>");
        File f = new File(hubData, "brouter/segments4/E5_N45.rd5");
        // Deleting the tile makes the server fail with its "datafile not found" answer, the case
        // theServersErrorAnswerFallsBackToTheEnginesRoute checks.
        if (tile) write(f, "tile"); else f.delete();
    }

    /** Starts the app with the offline engine's tile for the area around 45.5 N 6.5 E. */
    private File startApp() throws Exception {
        // Location permission is granted before the activity starts, so the app can read fixes
        // from its first start.
        Shadows.shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        a = Shots.start().get();
        mm = DMDApplication.getModulesManager();
        // The tile goes under the active map root the app itself resolves, so the offline engine
        // finds it wherever the map storage lives.
        File routing = new File(MapStorageLocator.getActiveMapRoot(a), "Routing");
        write(new File(routing, "E5_N45.rd5"), "tile");
        // The routing server has no tile (so answers 400) unless a test gives it one.
        new File(hubData, "brouter/segments4/E5_N45.rd5").delete();
        // Returned so a test can delete the tile or replace it with a broken one.
        return routing;
    }

    /**
     * Builds a GPS fix with 5 m accuracy, stamped with the current time so the app treats it as
     * new.
     */
    static Location fix(double lat, double lon, float speed, float bearing) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        // A tight accuracy keeps the fix from being dropped as imprecise.
        l.setAccuracy(5f);
        l.setSpeed(speed);
        l.setBearing(bearing);
        l.setTime(System.currentTimeMillis());
        return l;
    }

    /**
     * The GPS gives the fix again and again (as a rider standing there) until the condition holds:
     * the progress tracker posts at most every 2 s unless the next turn changes.
     */
    private void ride(Location l, String what, java.util.function.BooleanSupplier done) throws Exception {
        // The deadline is checked only after each batch of four looper passes, so a failing wait
        // can run a little past 15 s.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // The same fix is injected again on every round. Otherwise no new progress would be
            // posted once the tracker's 2 s limit had passed.
            mm.getGpsModule().injectMockLocation(l);
            for (int i = 0; i < 4; i++) {
                // The short real sleep lets background routing or tracking threads post to the
                // main looper before it is idled.
                Thread.sleep(50);
                org.robolectric.shadows.ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
                if (done.getAsBoolean()) return;
            }
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
        }
    }

    /**
     * Wraps a check of ModulesManager's last navigation result. The supplier is false while no
     * result exists yet, and reflection errors become AssertionErrors so the wait fails instead of
     * spinning.
     */
    private java.util.function.BooleanSupplier progress(java.util.function.Predicate<GpxProgressTracker.GpxProgressResult> p) {
        return () -> {
            try {
                GpxProgressTracker.GpxProgressResult r = navResult();
                return r != null && p.test(r);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        };
    }

    /** The device's network is up (validated), as the routing client checks before the server. */
    private static void networkUp() throws Exception {
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.INTERNET, android.Manifest.permission.ACCESS_NETWORK_STATE);
        // The app reads the permissions and registers its network watch once per process: an
        // earlier app of this test process may have done so without them.
        Class<?> cis = com.renvaren.dmdplayground.utils.CheckInternetStatus.class;
        // Each pair names a static field of CheckInternetStatus and whether to clear it to null or
        // reset it. Resetting these makes the app read the permissions and set up its network
        // watch again in this app.
        for (String[] f : new String[][]{{"sNetworkPermsGranted", null}, {"sMonitorAttempted", "false"},
                {"sMonitorSeeded", "false"}, {"sConnCheckedElapsedMs", "0"}}) {
            Field field = cis.getDeclaredField(f[0]);
            field.setAccessible(true);
            // A null marker clears the field. Otherwise a long field gets 0L and any other field
            // gets Boolean.FALSE, so the string values only choose between clearing and resetting.
            field.set(null, f[1] == null ? null : field.getType() == long.class ? (Object) 0L : (Object) Boolean.FALSE);
        }
        android.net.ConnectivityManager cm = RuntimeEnvironment.getApplication()
                .getSystemService(android.net.ConnectivityManager.class);
        android.net.Network net = cm.getActiveNetwork();
        // Wi-Fi plus INTERNET plus VALIDATED is the combination the app treats as "up", per the
        // javadoc above.
        android.net.NetworkCapabilities caps = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance();
        Shadows.shadowOf(caps).addTransportType(android.net.NetworkCapabilities.TRANSPORT_WIFI);
        Shadows.shadowOf(caps).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET);
        Shadows.shadowOf(caps).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        Shadows.shadowOf(cm).setNetworkCapabilities(net, caps);
        // The callbacks are copied first, so a callback that registers or unregisters while
        // handling the change does not disturb the loop.
        for (android.net.ConnectivityManager.NetworkCallback cb
                : new java.util.ArrayList<>(Shadows.shadowOf(cm).getNetworkCallbacks())) {
            cb.onCapabilitiesChanged(net, caps);
        }
        // The app's connectivity answer is cached for 1.5 s.
        org.robolectric.shadows.ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        // Fails here, before any routing, if the app still sees no network, so a later routing
        // failure cannot be blamed on connectivity.
        assertTrue("network up", com.renvaren.dmdplayground.utils.CheckInternetStatus
                .isConnected(RuntimeEnvironment.getApplication()));
    }

    /**
     * Reads a private field of the current ModulesManager by name, so a renamed field shows up as
     * a NoSuchFieldException in the test.
     */
    private Object mmField(String name) throws Exception {
        Field f = ModulesManager.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(mm);
    }

    private GpxProgressTracker.GpxProgressResult navResult() throws Exception {
        return (GpxProgressTracker.GpxProgressResult) mmField("lastNavResult");
    }

    /** Navigates from 45.50/6.50 to a point 2.2 km north. */
    private void navigateNorth() throws Exception {
        // A first fix is injected before the route is asked for, because the route starts from the
        // last fix.
        mm.getGpsModule().injectMockLocation(fix(45.50, 6.50, 10f, 0f));
        mm.startNavigationFromExternal(45.52, 6.50, "Col");
        // Routing runs off the main thread, so this waits up to 20 s for navigation to begin.
        Shots.waitFor("the route", 20000, mm::isNavigating);
        // From 45.50 to 45.52 is 0.02 degrees of latitude, about 0.02 × 111.2 km ≈ 2.2 km, the
        // distance the tests expect at the start.
        ride(fix(45.50, 6.50, 10f, 0f), "the first progress", progress(r -> r.isActive));
    }

    @Test
    public void routeToAPointBecomesANavigationWhoseProgressFollowsTheFixes() throws Exception {
        File routing = startApp();
        assertFalse(mm.isNavigating());
        navigateNorth();
        // Starting a navigation installs the bundled profiles and lookup table into the Routing
        // folder. Each must be there and non-empty.
        for (String f : new String[]{"match-any.brf", "gpx-match-any.brf", "gpx-match-track.brf",
                "road-fast.brf", "road-fun.brf", "offroad.brf", "offroad-easy.brf",
                "offroad-medium.brf", "offroad-hard.brf", "lookups.dat"}) {
            assertTrue("shipped asset installed: " + f, new File(routing, "Profiles/" + f).length() > 0);
        }
        // The first service start recorded by Robolectric must be the navigation foreground
        // service.
        Intent started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNotNull("navigation foreground service started", started);
        assertEquals(NavigationForegroundService.class.getName(), started.getComponent().getClassName());
        double atStart = navResult().distToFileEndKm;
        // At 45.50 the whole 2.2 km is left.
        assertEquals(2.2, atStart, 0.1);

        // Halfway along, the GPS's next fix leaves 1.1 km.
        ride(fix(45.51, 6.50, 10f, 0f), "progress at the next fix", progress(r -> r.distToFileEndKm < 1.2));
        // 45.51 is 0.01 degrees north of the start, about 1.1 km, so half the route is left.
        assertEquals(1.1, navResult().distToFileEndKm, 0.1);

        // The remote's cancel-navigation key ends it and stops the service.
        mm.onMapCancelNav();
        Shots.waitFor("the end", 2000, () -> !mm.isNavigating());
    }

    @Test
    public void aStopRightAfterTheStartStillReachesTheService() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        // Stopped before the service has been created.
        NavigationForegroundService.start(app, "Navigation", "2 km");
        // Both intents are sent through startService even though the service was never created.
        // They are recorded in order: start first, then stop.
        NavigationForegroundService.stop(app);
        assertEquals("ACTION_START_OR_UPDATE", Shadows.shadowOf(app).getNextStartedService().getAction());
        Intent stop = Shadows.shadowOf(app).getNextStartedService();
        assertNotNull("the stop is sent", stop);
        assertEquals("ACTION_STOP", stop.getAction());
    }

    @Test
    public void aLibraryTracksProgressFollowsTheFixes() throws Exception {
        startApp();
        // A track from the library, 2.2 km north; the progress card follows it without a routed
        // navigation.
        File gpx = new File(RuntimeEnvironment.getApplication().getCacheDir(), "ridge.gpx");
        // Three points 0.01 degrees apart make a track of about 2.2 km.
        write(gpx, "<?xml version=\"1.0\"?><gpx version=\"1.1\" creator=\"test\"><trk><name>Ridge</name><trkseg>"
                + "<trkpt lat=\"45.50\" lon=\"6.50\"/><trkpt lat=\"45.51\" lon=\"6.50\"/>"
                + "<trkpt lat=\"45.52\" lon=\"6.50\"/></trkseg></trk></gpx>");
        // Opening a GPX file from the intake loads it as a library track, not as a routed
        // navigation.
        mm.handleGpxFromIntake(java.util.Collections.singletonList(android.net.Uri.fromFile(gpx)));
        // The progress card keeps the last result it showed. The test reads that result, since a
        // library track does not update lastNavResult.
        Object card = mmField("progressCard");
        Field last = card.getClass().getDeclaredField("lastResult");
        last.setAccessible(true);
        java.util.function.Predicate<Double> leftKm = max -> {
            try {
                GpxProgressTracker.GpxProgressResult r = (GpxProgressTracker.GpxProgressResult) last.get(card);
                return r != null && r.isActive && r.distToLineEndKm < max;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        };
        // At 45.501 about 0.019 degrees, roughly 2.1 km, remain, so the check "below 2.3" holds
        // once the card has a result.
        ride(fix(45.501, 6.50, 10f, 0f), "progress along the track", () -> leftKm.test(2.3));
        GpxProgressTracker.GpxProgressResult r = (GpxProgressTracker.GpxProgressResult) last.get(card);
        assertEquals("Ridge", r.activeLineName);
        assertEquals(2.1, r.distToLineEndKm, 0.1);
        // At 45.515 about 0.005 degrees, roughly 0.56 km, remain, below 0.7. Navigation stays off
        // throughout.
        ride(fix(45.515, 6.50, 10f, 0f), "progress at the next fix", () -> leftKm.test(0.7));
        assertFalse(mm.isNavigating());
    }

    @Test
    public void aWaypointAheadShowsItsCardThenWarnsOfItsProximity() throws Exception {
        com.renvaren.dmdplayground.alerts.GpxWarningSettings ws =
                new com.renvaren.dmdplayground.alerts.GpxWarningSettings(RuntimeEnvironment.getApplication());
        // Settings are stored before startApp so the app reads them when it starts.
        ws.setWaypointProximityEnabled(true);                   // within 250 m
        ws.setWaypointProximityVoiceEnabled(true);
        startApp();
        AlertsTest.appAlerts();
        // The voice is ready only after the TTS init callback succeeds, which the shadow does not
        // call by itself.
        ShadowTextToSpeech tts = Shadows.shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // A track north with a fuel stop whose card shows from 500 m.
        File gpx = new File(RuntimeEnvironment.getApplication().getCacheDir(), "fuel.gpx");
        // The waypoint sits at 45.515 beside the track, and its card is set to show from 500 m
        // with its own message.
        write(gpx, "<?xml version=\"1.0\"?><gpx version=\"1.1\" creator=\"test\" xmlns:dmd=\"https://gpx-ext.example/ns/gpx/1\">"
                + "<wpt lat=\"45.515\" lon=\"6.50\"><name>Fuel</name><extensions><dmd:NavigationCard><dmd:show>true</dmd:show>"
                + "<dmd:distance>500</dmd:distance><dmd:message>Refuel here</dmd:message></dmd:NavigationCard></extensions></wpt>"
                + "<trk><name>Ridge</name><trkseg><trkpt lat=\"45.50\" lon=\"6.50\"/><trkpt lat=\"45.52\" lon=\"6.50\"/>"
                + "</trkseg></trk></gpx>");
        mm.handleGpxFromIntake(java.util.Collections.singletonList(android.net.Uri.fromFile(gpx)));
        // 45.5115 is 0.0035 degrees, about 390 m, short of the waypoint: inside the card's 500 m
        // but outside the 250 m warning, so the card's message is spoken first.
        ride(fix(45.5115, 6.50, 10f, 0f), "the card", () -> "Refuel here".equals(tts.getLastSpokenText()));
        String near = a.getString(R.string.gpx_waypoint_proximity_voice_message, "Fuel");
        // 45.513 is about 220 m from the waypoint, inside 250 m, so the spoken text becomes the
        // proximity message.
        ride(fix(45.513, 6.50, 10f, 0f), "the proximity warning", () -> near.equals(tts.getLastSpokenText()));
    }

    @Test
    public void aRoutesTurnIsFoundBehindARouteNotCalculatedYet() throws Exception {
        // The file's first route has only its planned points (no line is built for it); the
        // second, calculated north, turns at 45.51.
        com.renvaren.dmdplayground.map.gpx.GpxFile file = new com.renvaren.dmdplayground.map.gpx.GpxFile("Two", null);
        // The first route has only planned points, 0.1 degrees east of the fix, and no calculated
        // line.
        file.getRoutes().add(new com.renvaren.dmdplayground.map.gpx.GpxRoute("Plan",
                java.util.Arrays.asList(new GpxPoint(45.50, 6.60), new GpxPoint(45.52, 6.60))));
        com.renvaren.dmdplayground.map.gpx.GpxRoute ride = new com.renvaren.dmdplayground.map.gpx.GpxRoute("Ride",
                java.util.Arrays.asList(new GpxPoint(45.50, 6.50), new GpxPoint(45.52, 6.50)));
        // Only the second route has calculated points and an instruction, so progress and the next
        // turn must come from it.
        ride.setCalculatedPoints(java.util.Arrays.asList(
                new GpxPoint(45.50, 6.50), new GpxPoint(45.51, 6.50), new GpxPoint(45.52, 6.50)));
        ride.setInstructionPoints(java.util.Collections.singletonList(
                new com.renvaren.dmdplayground.map.gpx.InstructionPoint(45.51, 6.50, "Turn left")));
        file.getRoutes().add(ride);

        // The tracker is used on its own without the app; results arrive through the listener,
        // kept in a one-slot array the lambda can write.
        GpxProgressTracker tracker = new GpxProgressTracker();
        GpxProgressTracker.GpxProgressResult[] last = new GpxProgressTracker.GpxProgressResult[1];
        tracker.setResultListener(r -> last[0] = r);
        tracker.rebuildTrackData(java.util.Collections.singletonList(file));
        long end = System.currentTimeMillis() + 15000;
        while (last[0] == null || !last[0].isActive) {
            assertTrue("timed out waiting for progress", System.currentTimeMillis() < end);
            // Fixes keep coming until an active result is posted, as in ride.
            tracker.onLocationUpdate(fix(45.501, 6.50, 10f, 0f));
            Thread.sleep(50);
            org.robolectric.shadows.ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
        assertEquals("Ride", last[0].activeLineName);
        assertEquals("Turn left", last[0].nextInstructionName);
        // Frees the tracker's resources, since no app lifecycle owns it here.
        tracker.onDestroy();
    }

    @Test
    public void offTheRouteTheRiderIsOfferedARerouteBackToTheLine() throws Exception {
        startApp();
        navigateNorth();
        // 470 m east of the line: the reroute dialog (on by default) offers its three ways.
        View root = a.getWindow().getDecorView();
        String toLine = a.getString(R.string.gpx_reroute_to_line);
        // The dialog counts as shown once its "to the line" choice is found in the window.
        ride(fix(45.51, 6.506, 10f, 0f), "the reroute dialog", () -> Shots.find(root, toLine) != null);
        assertNotNull(Shots.find(root, a.getString(R.string.nav_off_route_label)));
        assertNotNull(Shots.find(root, a.getString(R.string.gpx_reroute_to_next_point)));
        Shots.tap(a, toLine);

        // The new route starts at the fix, rejoins the line where the fix projects, and ends at
        // the destination.
        Shots.waitFor("the reroute", 20000, () -> {
            try {
                List<?> via = (List<?>) mmField("navVia");
                return via != null && via.size() == 3;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        @SuppressWarnings("unchecked")
        List<GpxPoint> via = (List<GpxPoint>) mmField("navVia");
        assertEquals(6.506, via.get(0).getLon(), 1e-6);
        // The fix at 45.51/6.506 projects onto the line straight west, at about 45.51/6.50.
        assertEquals(45.51, via.get(1).getLat(), 0.001);
        assertEquals(6.50, via.get(1).getLon(), 0.0005);
        assertEquals(45.52, via.get(2).getLat(), 1e-6);
        assertTrue(mm.isNavigating());

        // The turn back onto the line is the next instruction, and the voice announces it.
        NavigationVoiceManager voice = (NavigationVoiceManager) mmField("navigationVoiceManager");
        // The TTS instance is private to the voice manager, so it is reached by reflection to fire
        // its init callback and read what was spoken.
        Field ttsField = NavigationVoiceManager.class.getDeclaredField("textToSpeech");
        ttsField.setAccessible(true);
        TextToSpeech tts = (TextToSpeech) ttsField.get(voice);
        ShadowTextToSpeech shadowTts = Shadows.shadowOf(tts);
        shadowTts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // Heading west (270) toward the line, the turn back onto it is the next instruction, so
        // anything spoken passes the check.
        ride(fix(45.51, 6.5055, 10f, 270f), "the turn announced", () -> shadowTts.getLastSpokenText() != null);
    }

    @Test
    public void withoutTheDialogTheDefaultMethodReroutesAtOnce() throws Exception {
        startApp();
        GpxRerouteSettings settings = new GpxRerouteSettings(a);
        // Turning the dialog off makes the default method run as soon as the rider is off the
        // route.
        settings.setDialogEnabled(false);
        settings.setDefaultMethod(GpxRerouteSettings.METHOD_TO_NEXT_POINT);
        navigateNorth();
        // To the next point: from the fix straight on to the destination, no way back to the line.
        ride(fix(45.505, 6.506, 10f, 0f), "the reroute", () -> {
            try {
                List<?> via = (List<?>) mmField("navVia");
                return ((GpxPoint) via.get(0)).getLat() == 45.505;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        @SuppressWarnings("unchecked")
        List<GpxPoint> via = (List<GpxPoint>) mmField("navVia");
        // "To the next point" gives two via points: the fix and the destination, with no point
        // back on the line.
        assertEquals(2, via.size());
        assertEquals(45.52, via.get(1).getLat(), 1e-6);
        org.junit.Assert.assertNull("no dialog",
                Shots.find(a.getWindow().getDecorView(), a.getString(R.string.gpx_reroute_to_line)));
    }

    /** The route alerts manager once the alerts of a navigation north have come. */
    private com.renvaren.dmdplayground.map.RouteAlertsManager routeAlertsOfANavigation() throws Exception {
        startApp();
        navigateNorth();
        com.renvaren.dmdplayground.map.RouteAlertsManager alerts =
                (com.renvaren.dmdplayground.map.RouteAlertsManager) mmField("routeAlertsManager");
        // The alerts for the route are fetched in the background once the navigation starts, so
        // this waits up to 20 s for them.
        Shots.waitFor("the route alerts", 20000, () -> alerts.getCurrent() != null);
        return alerts;
    }

    @Test
    public void aThunderstormAlongTheRouteIsToldWhenTheNavigationStarts() throws Exception {
        // The weather proxy (the replacement server) forecasts a thunderstorm (code 95); the
        // satellite fire host is not reachable, so the weather alone makes the alert.
        File forecast = new File(hubData, "www/app.weatherproxy.example/api/weather.php");
        // Weather code 95 in the hourly forecast is what the app counts as a thunderstorm along
        // the route.
        write(forecast,
                "{\"hourly\":{\"time\":[\"2020-01-01T00:00\"],\"temperature_2m\":[24],\"weather_code\":[95]}}");
        // The server is shared by the test classes: the forecast goes when this test ends.
        try {
            com.renvaren.dmdplayground.map.RouteAlertsManager alerts = routeAlertsOfANavigation();
            assertEquals(1, alerts.getCurrent().getAdverseCheckpoints().size());
            // The toast card told it (once per route).
            android.widget.TextView toastText = (android.widget.TextView) mmField("toastText");
            assertTrue(String.valueOf(toastText.getText()),
                    toastText.getText().toString().contains(a.getString(R.string.route_weather_warn_thunderstorm)));
            // After the toast has been shown, the same route no longer asks for one.
            assertFalse(alerts.shouldToastFor(alerts.getCurrent()));
            // The alert area goes with the navigation.
            mm.onMapCancelNav();
            // Cancelling the navigation clears the current alerts.
            org.junit.Assert.assertNull(alerts.getCurrent());
        } finally {
            forecast.delete();
        }
    }

    @Test
    public void firesAlongTheRouteAreToldWhenTheNavigationStarts() throws Exception {
        // The satellite feed (the replacement server) has two detections in the route's box (10 km
        // around the leg north from 45.50/6.50), 1.6 and 2.3 km off the route.
        File csv = new File(hubData, "www/firms.modaps.eosdis.nasa.gov/api/area/csv/YOUR_FIRMS_MAP_KEY/"
                + "VIIRS_NOAA20_NRT/6.3718,45.4102,6.6282,45.6098/2");
        // 0.02 and 0.03 degrees east of the line at 45.5 N are about 1.6 and 2.3 km, both inside
        // the box.
        write(csv, "latitude,longitude,acq_date,acq_time,confidence,frp\n45.51,6.52,2020-01-01,1230,h,9.5\n"
                + "45.505,6.53,2020-01-01,1230,n,4.0\n");
        try {
            com.renvaren.dmdplayground.map.RouteAlertsManager alerts = routeAlertsOfANavigation();
            assertEquals(2, alerts.getCurrent().getFireCount());
            // The expected text uses the first fire's distance, formatted in the rider's units, as
            // the toast would.
            String told = a.getResources().getQuantityString(R.plurals.route_fires_near, 2, 2,
                    com.renvaren.dmdplayground.utils.UnitUtils.getInstance().formatDistance(
                            alerts.getCurrent().fires.get(0).distFromRouteKm));
            String shown = ((android.widget.TextView) mmField("toastText")).getText().toString();
            assertTrue(shown, shown.contains(told));
            mm.onMapCancelNav();
        } finally {
            csv.delete();
        }
    }

    @Test
    public void theVoiceSpeaksTheAlertsTokensInTheRidersUnits() throws Exception {
        startApp();
        NavigationVoiceManager voice = (NavigationVoiceManager) mmField("navigationVoiceManager");
        Field ttsField = NavigationVoiceManager.class.getDeclaredField("textToSpeech");
        ttsField.setAccessible(true);
        TextToSpeech tts = (TextToSpeech) ttsField.get(voice);
        ShadowTextToSpeech shadowTts = Shadows.shadowOf(tts);
        shadowTts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // The app's units here are imperial (the host's en-US locale): km/h become mph.
        assertFalse(com.renvaren.dmdplayground.utils.UnitUtils.getInstance().isMetric());
        String mph = a.getString(R.string.voice_miles_per_hour);

        // 80 km/h is 49.7 mph, spoken as 50.
        voice.speakExternal("SPEED_LIMIT:80");
        String limit = a.getString(R.string.voice_speed_limit_warning, 50, mph);
        Shots.waitFor("the speed limit", 5000, () -> limit.equals(shadowTts.getLastSpokenText()));
        // The token's last field is the speed: 90 km/h is 55.9 mph, spoken as 56.
        voice.speakExternal("USER_SPEED:2:90");
        String user = a.getString(R.string.voice_user_speed_warning, 56, mph);
        Shots.waitFor("the user speed", 5000, () -> user.equals(shadowTts.getLastSpokenText()));
        // A camera token is spoken with the message that has no limit in it.
        voice.speakExternal("SPEED_CAMERA:50");
        String camera = a.getString(R.string.voice_speed_camera_warning_no_limit);
        Shots.waitFor("the camera", 5000, () -> camera.equals(shadowTts.getLastSpokenText()));
        // A malformed token is still spoken, as it came.
        voice.speakExternal("SPEED_LIMIT:x");
        Shots.waitFor("the raw token", 5000, () -> "SPEED_LIMIT:x".equals(shadowTts.getLastSpokenText()));
    }

    @Test
    public void theServersErrorAnswerFallsBackToTheEnginesRoute() throws Exception {
        startApp();
        // The server is asked only when the app sees a validated network. The routing server has
        // no tile for the area and answers 400 with the engine's text: a final answer, not
        // retried, and the offline engine routes instead.
        routingServerData(false);
        // Without a validated network the app would not ask the server at all, and the test could
        // not see the server's answer.
        networkUp();
        navigateNorth();
        com.renvaren.dmdplayground.map.gpx.GpxFile nav =
                (com.renvaren.dmdplayground.map.gpx.GpxFile) mmField("navFile");
        com.renvaren.dmdplayground.map.gpx.BRouterClient client =
                (com.renvaren.dmdplayground.map.gpx.BRouterClient) mmField("brouterClient");
        String detail = client.getLastRoutingFailureDetail();
        // The failure detail records the server's answer: its HTTP status and the profile asked
        // for. A 400 is final, so it is not marked transient.
        assertTrue(detail, detail.startsWith("remote=[http 400 profile=road-fast-all"));
        assertFalse(detail, detail.contains("transient"));
        assertTrue(detail, detail.contains("datafile E5_N45.rd5 not found"));
        // The engine's straight route: a point every 100 m over 2.2 km.
        assertEquals(24, nav.getRoutes().get(0).getCalculatedPoints().size());
        mm.onMapCancelNav();
    }

    @Test
    public void onlineTheRouteComesFromTheRoutingServer() throws Exception {
        startApp();
        routingServerData(true);
        networkUp();
        navigateNorth();
        com.renvaren.dmdplayground.map.gpx.BRouterClient client =
                (com.renvaren.dmdplayground.map.gpx.BRouterClient) mmField("brouterClient");
        // No failure detail is recorded when the server answered.
        org.junit.Assert.assertNull(client.getLastRoutingFailureDetail());
        // The server matched both ends to its road, 23 m east of the points asked for.
        List<GpxPoint> route = ((com.renvaren.dmdplayground.map.gpx.GpxFile) mmField("navFile"))
                .getRoutes().get(0).getCalculatedPoints();
        // Both ends sit on the server's road at 6.5003, not at the 6.50 that was asked for, which
        // shows the route came from the server.
        assertEquals(6.5003, route.get(0).getLon(), 1e-6);
        assertEquals(6.5003, route.get(route.size() - 1).getLon(), 1e-6);
        mm.onMapCancelNav();
    }

    @Test
    public void theEnginesErrorsReachTheRiderAsTheirKind() throws Exception {
        File routing = startApp();
        // No tile at all: the offline maps are missing.
        new File(routing, "E5_N45.rd5").delete();
        mm.getGpsModule().injectMockLocation(fix(45.50, 6.50, 10f, 0f));
        // The client is called directly with its own callback, so the error text reaches the test
        // unchanged.
        com.renvaren.dmdplayground.map.gpx.BRouterClient client =
                (com.renvaren.dmdplayground.map.gpx.BRouterClient) mmField("brouterClient");
        String[] error = new String[1];
        com.renvaren.dmdplayground.map.gpx.BRouterClient.RouteWithInstructionsCallback cb =
                new com.renvaren.dmdplayground.map.gpx.BRouterClient.RouteWithInstructionsCallback() {
            @Override
            public void onSuccess(List<GpxPoint> points,
                                  List<com.renvaren.dmdplayground.map.gpx.InstructionPoint> instructions) {
                error[0] = "OK";
            }

            @Override
            public void onError(String e) {
                error[0] = e;
            }
        };
        // A navigation started with no tile fails, so navigation stays off, as the assertion below
        // checks.
        mm.startNavigationFromExternal(45.52, 6.50, "Col");
        List<GpxPoint> via = java.util.Arrays.asList(new GpxPoint(45.50, 6.50), new GpxPoint(45.52, 6.50));
        client.calculateRoute(via, null, cb);
        Shots.waitFor("the answer", 20000, () -> error[0] != null);
        // The error starts with a kind prefix, OFFLINE_MAPS_MISSING here, followed by the message.
        assertTrue(error[0], error[0].startsWith("OFFLINE_MAPS_MISSING:No offline maps"));
        assertFalse(mm.isNavigating());

        // An empty tile is "too short": not downloaded yet.
        write(new File(routing, "E5_N45.rd5"), "");
        error[0] = null;
        client.calculateRoute(java.util.Arrays.asList(new GpxPoint(45.50, 6.50), new GpxPoint(45.53, 6.50)), null, cb);
        Shots.waitFor("the answer", 20000, () -> error[0] != null);
        assertTrue(error[0], error[0].startsWith("OFFLINE_MAPS_MISSING:Offline routing data for this region isn't"));
        // The failure detail gives the engine's own reason, "too short".
        assertTrue(client.getLastRoutingFailureDetail(), client.getLastRoutingFailureDetail().contains("too short"));
    }
}
