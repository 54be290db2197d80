/*
 * Robolectric tests that start MainActivity through Shots and use the Home screen the way a user
 * would: they tap visible text, send raw touches and wait until a view with a given text appears.
 * Before each test, installApp installs one other launchable app and marks the first run as done.
 * A test then fills the HomeSettings preferences or an app store to choose what the Home rows
 * show, and feeds in simulated location fixes, notifications or detector results. Private fields
 * of ModulesManager and the home class are read by reflection to reach row views and the speed
 * camera listener.
 */
package com.renvaren.dmdplayground;

import static com.renvaren.dmdplayground.Shots.tap;
import static com.renvaren.dmdplayground.Shots.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Process;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.view.View;
import com.renvaren.dmdplayground.hub.HubLocation;
import com.renvaren.dmdplayground.hub.HubLocationStore;
import com.renvaren.dmdplayground.map.GPS;
import com.renvaren.dmdplayground.map.SpeedCameraDetector;
import com.renvaren.dmdplayground.services.NotificationListenerService;
import com.renvaren.dmdplayground.utils.NotificationMuteSettings;
import com.renvaren.dmdplayground.utils.UnitUtils;
import hubserver.HubServer;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

/** The Home section, its app shortcuts and the app list. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class HomeTest {

    /**
     * Package and label of the app that installApp adds. The label is the text the tests tap in
     * the app list and the picker, and the package is what launched() must return after that tap.
     */
    private static final String PKG = "com.example.trailradio";
    private static final String LABEL = "Trail Radio";

    /** One other app with a launcher entry, as a phone has. */
    @Before
    public void installApp() throws Exception {
        // Builds a package whose main activity is exported and has a MAIN/LAUNCHER intent filter,
        // so a query for launcher activities finds it. Without that filter the app lists would
        // never show LABEL, and every wait for it would run out after 15 s.
        Application app = RuntimeEnvironment.getApplication();
        ShadowPackageManager spm = Shadows.shadowOf(app.getPackageManager());
        PackageInfo pi = new PackageInfo();
        pi.packageName = PKG;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = PKG;
        pi.applicationInfo.nonLocalizedLabel = LABEL;
        spm.installPackage(pi);
        ComponentName main = new ComponentName(PKG, PKG + ".Main");
        ActivityInfo activity = spm.addActivityIfNotPresent(main);
        activity.exported = true;
        // The activity shares the package's ApplicationInfo, so the label it resolves is the
        // nonLocalizedLabel set above.
        activity.applicationInfo = pi.applicationInfo;
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        spm.addIntentFilterForActivity(main, launcher);
        // Past the first-run dialog, so Home shows its own rows.
        app.getSharedPreferences("DMDPlayground", Context.MODE_PRIVATE)
                .edit().putBoolean("first_run_done", true).commit();
    }

    /**
     * Starts MainActivity through Shots and returns the running instance. Each test seeds its
     * preferences and stores before this call, because Home reads them while it starts.
     */
    private static MainActivity start() {
        return Shots.start().get();
    }




    /**
     * Pops the next activity start that Robolectric recorded and returns its package. It returns
     * null when no start was recorded or the intent has no explicit component. Each call consumes
     * the start it returns, so a later call only sees starts made after it.
     */
    private static String launched() {
        Intent next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return next == null || next.getComponent() == null ? null : next.getComponent().getPackageName();
    }

    @Test
    public void homeShowsItsRowsAndViewAllListsAndStartsApps() throws Exception {
        // With the default settings the third panel is visible and the empty shortcut slots show
        // their tap-to-add text.
        MainActivity a = start();
        assertEquals(View.VISIBLE, a.findViewById(R.id.panel3).getVisibility());
        assertNotNull("empty shortcut slots", Shots.find(a.getWindow().getDecorView(), a.getString(R.string.app_shortcuts_tap_to_add)));

        tap(a, a.getString(R.string.app_shortcuts_view_all));
        assertNotNull(Shots.find(a.getWindow().getDecorView(), a.getString(R.string.app_list_title)));
        // The app list may fill in after it opens, so the test polls for up to 15 s until LABEL
        // appears before tapping it.
        waitFor("the installed apps", 15000, () -> Shots.find(a.getWindow().getDecorView(), LABEL) != null);
        tap(a, LABEL);
        // One tap on the entry must both start the installed package and close the list.
        assertEquals(PKG, launched());
        assertNull("the list closes once an app starts", Shots.find(a.getWindow().getDecorView(), a.getString(R.string.app_list_title)));
    }

    @Test
    public void emptySlotTakesAnAppThatItThenStarts() throws Exception {
        MainActivity a = start();
        // Tapping the first empty slot opens the picker. Choosing LABEL there fills that slot and
        // closes the picker.
        tap(a, a.getString(R.string.app_shortcuts_tap_to_add));
        assertNotNull(Shots.find(a.getWindow().getDecorView(), a.getString(R.string.app_picker_title)));
        waitFor("the installed apps", 15000, () -> Shots.find(a.getWindow().getDecorView(), LABEL) != null);
        tap(a, LABEL);
        assertNull("the picker closes", Shots.find(a.getWindow().getDecorView(), a.getString(R.string.app_picker_title)));

        // Drains any start recorded so far, so the assertion below sees only the start caused by
        // tapping the filled slot, which now shows LABEL.
        launched();
        tap(a, LABEL);
        assertEquals("the filled slot starts its app", PKG, launched());
    }

    /**
     * Builds a StatusBarNotification as if it were posted by com.example.chat on the chat channel,
     * with a fixed text. The id keeps separate posts apart, and the category is what the mute
     * checks below tell apart, message or call.
     */
    private static StatusBarNotification posted(int id, String title, String category) {
        Application app = RuntimeEnvironment.getApplication();
        Notification n = new Notification.Builder(app, "chat")
                .setContentTitle(title).setContentText("from the road")
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setCategory(category).build();
        return new StatusBarNotification("com.example.chat", "com.example.chat", id, null, 10123, 0,
                n, Process.myUserHandle(), null, System.currentTimeMillis());
    }

    @Test
    public void homeRowsFollowHomeSettingsAndShowTheirSourcesValues() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Sets row 1 to trip info, row 2 to the last notifications and row 3 to hidden. These
        // values are committed before start() so Home builds its rows from them.
        app.getSharedPreferences("HomeSettings", Context.MODE_PRIVATE).edit()
                .putString("row1_type", "TRIP_INFO")
                .putString("row2_type", "LAST_NOTIFICATIONS")
                .putString("row3_type", "HIDDEN").commit();
        // Location permission and notification listener access are both granted before the
        // activity starts, so the GPS and notification rows come up with that access in place.
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        Shadows.shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .setNotificationListenerAccessGranted(new ComponentName(app, NotificationListenerService.class), true);
        MainActivity a = start();
        View decor = a.getWindow().getDecorView();
        GPS gps = DMDApplication.getModulesManager().getGpsModule();

        // Trip row: the GPS trip distance of the fixes ridden on a running trip.
        gps.startTrip();
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        long t = System.currentTimeMillis();
        // Four fixes, each 0.0005 degrees of latitude north of the last (about 56 m) and 8 s later
        // in both wall time and elapsed time, make three legs of roughly 167 m in all. After each
        // fix the loop waits until GPS reports it as its last location, so each fix is taken
        // before the next one arrives.
        for (int i = 0; i < 4; i++) {
            Location l = new Location(LocationManager.GPS_PROVIDER);
            l.setLatitude(45.0 + i * 0.0005);
            l.setLongitude(7.0);
            l.setAccuracy(5f);
            l.setSpeed(15f);
            l.setTime(t + i * 8000L);
            l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() + i * 8_000_000_000L);
            Shadows.shadowOf(lm).simulateLocation(l);
            final long time = l.getTime();
            waitFor("GPS to take the fix", 15000, () -> gps.getLastLocation() != null && gps.getLastLocation().getTime() == time);
        }
        // The expected text is built from the same trip distance, converted from metres to
        // kilometres by /1000f and formatted with UnitUtils.distanceSmart. The test therefore
        // checks that the row shows the value without fixing the number itself.
        waitFor("the trip row", 15000, () -> gps.getTripData().distance > 0
                && Shots.find(decor, UnitUtils.distanceSmart(gps.getTripData().distance / 1000f)) != null);
        // Reads ModulesManager's private homeModule field and that module's sectionWrapper3 field
        // by reflection. Because row 3 was set to HIDDEN, its wrapper must be GONE.
        java.lang.reflect.Field homeField = ModulesManager.class.getDeclaredField("homeModule");
        homeField.setAccessible(true);
        java.lang.reflect.Field row3 = com.renvaren.dmdplayground.home.home.class.getDeclaredField("sectionWrapper3");
        row3.setAccessible(true);
        assertEquals("the hidden row", View.GONE,
                ((View) row3.get(homeField.get(DMDApplication.getModulesManager()))).getVisibility());

        // Notifications row: a posted phone notification shows; a muted call does not.
        NotificationListenerService service = Robolectric.setupService(NotificationListenerService.class);
        service.onNotificationPosted(posted(1, "Fuel stop at km 80", Notification.CATEGORY_MESSAGE));
        // Runs the main-looper tasks queued within 300 ms, so the posted notification reaches the
        // row before the check.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertNotNull(Shots.find(decor, "Fuel stop at km 80"));
        // Muting is switched on with only the apps type let through. The call-category post must
        // then stay off the row, while the message posted right after it still shows.
        NotificationMuteSettings.setMuteEnabled(app, true);
        NotificationMuteSettings.setTypeMuted(app, NotificationMuteSettings.TYPE_APPS, false);
        service.onNotificationPosted(posted(2, "Incoming call", Notification.CATEGORY_CALL));
        service.onNotificationPosted(posted(3, "Group ride moved", Notification.CATEGORY_MESSAGE));
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertNull("calls are muted", Shots.find(decor, "Incoming call"));
        assertNotNull("apps are not", Shots.find(decor, "Group ride moved"));

        // A tap opens the full list with it.
        tap(a, "Group ride moved");
        assertNotNull(Shots.find(decor, a.getString(R.string.notifications_title)));
    }

    @Test
    public void favouriteTileShowsItsLocationWithThePointCard() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("HomeSettings", Context.MODE_PRIVATE).edit()
                .putString("row1_type", "FAVORITE_LOCATIONS").commit();
        // A favourite location stored locally before start is what the FAVORITE_LOCATIONS row
        // lists as a tile. Tapping the tile opens the point card, which shows the coordinates with
        // six decimals, for example 46.4836 as 46.483600.
        HubLocation giau = new HubLocation();
        giau.setTitle("Passo Giau");
        giau.setLatitude(46.4836);
        giau.setLongitude(12.0536);
        giau.setFavorite(true);
        new HubLocationStore(app).insertLocal(giau);
        MainActivity a = start();
        waitFor("the favourite tile", 15000, () -> Shots.find(a.getWindow().getDecorView(), "Passo Giau") != null);
        tap(a, "Passo Giau");
        assertNotNull("the point card", Shots.find(a.getWindow().getDecorView(), a.getString(R.string.nav_navigate_to_go)));
        assertNotNull(Shots.find(a.getWindow().getDecorView(), "46.483600, 12.053600"));
    }

    @Test
    public void homePageChoosesTheHomeAndARowsModuleAlsoFromALongPressOnTheRow() throws Exception {
        MainActivity a = start();
        View decor = a.getWindow().getDecorView();
        // Opens the settings and then their Home page. The favourite-places placeholder text
        // appears only once the Home 2 choice is tapped.
        tap(a, R.string.app_settings_title);
        tap(a, R.string.settings_root_home);
        assertNull(Shots.find(decor, "No favorite locations yet"));
        tap(a, "Active home screen +");             // Home 2: favourite places on top
        assertNotNull(Shots.find(decor, "No favorite locations yet"));
        // Two back presses leave the Home page and then the settings.
        a.getOnBackPressedDispatcher().onBackPressed();
        a.getOnBackPressedDispatcher().onBackPressed();
        assertNull("settings closed", Shots.find(decor, "Active home screen +"));

        // A long-press on the bottom row (Trip Info) opens the page; the next module replaces it.
        java.lang.reflect.Field homeField = ModulesManager.class.getDeclaredField("homeModule");
        homeField.setAccessible(true);
        java.lang.reflect.Field row3 = com.renvaren.dmdplayground.home.home.class.getDeclaredField("section3");
        row3.setAccessible(true);
        // Only ACTION_DOWN is sent to section3, and the main looper is idled 100 ms past the
        // long-press timeout, so the pending long press fires and opens the page. The odometer
        // text TRIP A is absent until the bottom-row module for Home 2 is chosen.
        long t = SystemClock.uptimeMillis();
        ((View) row3.get(homeField.get(DMDApplication.getModulesManager()))).dispatchTouchEvent(
                android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 5, 5, 0));
        ShadowLooper.idleMainLooper(android.view.ViewConfiguration.getLongPressTimeout() + 100,
                TimeUnit.MILLISECONDS);
        assertNull(Shots.find(decor, "TRIP A"));
        tap(a, "Bottom row (Home 2) +");
        assertNotNull("the odometer row", Shots.find(decor, "TRIP A"));
    }

    @Test
    public void aTapOnEmptyRowSpaceIsNoLongPress() throws Exception {
        MainActivity a = start();
        View decor = a.getWindow().getDecorView();
        java.lang.reflect.Field homeField = ModulesManager.class.getDeclaredField("homeModule");
        homeField.setAccessible(true);
        java.lang.reflect.Field row3 = com.renvaren.dmdplayground.home.home.class.getDeclaredField("section3");
        row3.setAccessible(true);
        // Through the row's parent, as a touch on the screen comes: down and lift at once.
        View wrapper = (View) ((View) row3.get(homeField.get(DMDApplication.getModulesManager()))).getParent();
        // The first gesture lifts 50 ms after the press, well within the long-press timeout.
        // Idling past the timeout must therefore open nothing.
        long t = SystemClock.uptimeMillis();
        wrapper.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 5, 5, 0));
        wrapper.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, 5, 5, 0));
        ShadowLooper.idleMainLooper(android.view.ViewConfiguration.getLongPressTimeout() + 100,
                TimeUnit.MILLISECONDS);
        assertNull("a tap opens no settings", Shots.find(decor, "Bottom row (Home 1) +"));

        // The second gesture only presses down, so the same wait lets the long press fire and
        // opens the bottom-row page for Home 1.
        t = SystemClock.uptimeMillis();
        wrapper.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 5, 5, 0));
        ShadowLooper.idleMainLooper(android.view.ViewConfiguration.getLongPressTimeout() + 100,
                TimeUnit.MILLISECONDS);
        assertNotNull("a held press does", Shots.find(decor, "Bottom row (Home 1) +"));
    }

    @Test
    public void gpsDashboardHeadingOpensTheDetailView() throws Exception {
        MainActivity a = start();                   // Home 1's middle row: GPS dashboard
        tap(a, "N");                                // its cardinal direction
        // The detail view must be open after the single tap on the heading text.
        assertNotNull(Shots.find(a.getWindow().getDecorView(), a.getString(R.string.gps_detail_title)));
    }

    @Test
    public void doNotDisturbInTheListHidesMutedTypesUntilUnmuted() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Row 1 shows the last notifications. Listener access is granted before start, as in the
        // rows test.
        app.getSharedPreferences("HomeSettings", Context.MODE_PRIVATE).edit()
                .putString("row1_type", "LAST_NOTIFICATIONS").commit();
        Shadows.shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .setNotificationListenerAccessGranted(new ComponentName(app, NotificationListenerService.class), true);
        MainActivity a = start();
        View decor = a.getWindow().getDecorView();
        NotificationListenerService service = Robolectric.setupService(NotificationListenerService.class);
        // The notification is both added to the service shadow's active notifications and
        // delivered through onNotificationPosted. It is then there for the row and for the full
        // list that the tap below opens.
        StatusBarNotification sbn = posted(1, "Fuel stop at km 80", Notification.CATEGORY_MESSAGE);
        Shadows.shadowOf(service).addActiveNotification(sbn);
        service.onNotificationPosted(sbn);
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);

        tap(a, "Fuel stop at km 80");                          // the full list
        tap(a, R.string.notifications_mute);                    // Do not disturb: every type muted
        assertNotNull(Shots.find(decor, a.getString(R.string.notif_mute_dialog_title)));
        // With every type muted, the entry leaves the open list. It comes back when the apps type
        // is let through, without the list being reopened.
        assertNull(Shots.find(decor, "Fuel stop at km 80"));
        tap(a, R.string.notif_mute_type_apps);                  // apps let through again
        assertNotNull(Shots.find(decor, "Fuel stop at km 80"));
    }

    @Test
    public void actionCamerasRowShowsThePairedCameras() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("HomeSettings", Context.MODE_PRIVATE).edit()
                .putString("row1_type", "ACTION_CAMERAS").commit();
        // A camera paired through DeviceStore before start must appear in the ACTION_CAMERAS row
        // under its stored name.
        new com.renvaren.dmdplayground.devices.DeviceStore(app).addDevice(
                new com.renvaren.dmdplayground.devices.DeviceStore.DeviceEntry(
                        com.renvaren.dmdplayground.devices.DeviceStore.DeviceType.GOPRO_CAMERA,
                        "Helmet cam", "AA:BB:CC:DD:EE:01"));
        MainActivity a = start();
        assertNotNull(Shots.find(a.getWindow().getDecorView(), "Helmet cam"));
    }

    @Test
    public void speedometerRowShowsTheSpeedCameraAheadUntilPassed() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("HomeSettings", Context.MODE_PRIVATE).edit()
                .putString("row1_type", "SPEEDOMETER").commit();
        MainActivity a = start();
        // Reads the detector held by ModulesManager, and then its private resultListener, by
        // reflection. The test can then feed alerts straight to the listener that the Home row
        // depends on.
        java.lang.reflect.Field f = ModulesManager.class.getDeclaredField("speedCameraDetector");
        f.setAccessible(true);
        SpeedCameraDetector detector = (SpeedCameraDetector) f.get(DMDApplication.getModulesManager());
        f = SpeedCameraDetector.class.getDeclaredField("resultListener");
        f.setAccessible(true);
        // The detector's results as its background check posts them: a camera 350 m ahead, then passed.
        SpeedCameraDetector.ResultListener results = (SpeedCameraDetector.ResultListener) f.get(detector);
        // 350 m is 0.35 km, and distanceSmart turns it into the text the row should show for the
        // alert below. After inactive(), that text must be gone again.
        String distance = UnitUtils.distanceSmart(0.35);
        results.onSpeedCameraAlert(new SpeedCameraDetector.SpeedCameraAlert(45.0, 7.0, 350, "50", true));
        // Runs what the listener posted to the main thread before each check.
        ShadowLooper.idleMainLooper();
        assertNotNull(Shots.find(a.getWindow().getDecorView(), distance));
        results.onSpeedCameraAlert(SpeedCameraDetector.SpeedCameraAlert.inactive());
        ShadowLooper.idleMainLooper();
        assertNull(Shots.find(a.getWindow().getDecorView(), distance));
    }

    @Test
    public void weatherRowShowsTheForecastFetchedAtTheFix() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("HomeSettings", Context.MODE_PRIVATE).edit()
                .putString("row1_type", "WEATHER_DETAILS").commit();
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The app's weather API (the replacement server) serves a forecast; it goes when the test ends.
        File forecast = new File(HubServer.startShared(Files.createTempDirectory("hubdata").toFile()).getDataDir(),
                "www/weather.example/api/weather.php");
        // The forecast is written as a static file under the shared server's data directory, on
        // the path the weather request asks for. Its parent directories are created first.
        forecast.getParentFile().mkdirs();
        Files.write(forecast.toPath(), ("{\"current\":{\"time\":\"2026-06-01T14:15\",\"temperature_2m\":18.4,"
                + "\"weather_code\":2,\"is_day\":1,\"relative_humidity_2m\":63},\"daily\":{\"weather_code\":[61],"
                + "\"temperature_2m_max\":[21],\"temperature_2m_min\":[9],\"sunset\":[\"2026-06-01T21:12\"]},"
                + "\"hourly\":{\"time\":[\"2026-06-01T14:00\",\"2026-06-01T15:00\"],\"temperature_2m\":[18,19],"
                + "\"weather_code\":[2,61]}}").getBytes("UTF-8"));
        try {
            MainActivity a = start();
            View decor = a.getWindow().getDecorView();
            // Before any fix the row shows its placeholder. After the simulated fix, the test
            // waits up to 15 s for the day's condition text, then checks the label 15h taken from
            // the second hourly time and the sunset taken from daily.sunset.
            assertNotNull(Shots.find(decor, "Weather not available yet"));
            Location l = new Location(LocationManager.GPS_PROVIDER);
            l.setLatitude(45.14);
            l.setLongitude(7.05);
            l.setAccuracy(5f);
            l.setTime(System.currentTimeMillis());
            Shadows.shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
            waitFor("the fetched weather", 15000, () -> Shots.find(decor, "Rain") != null);  // the day's code
            assertNotNull("the next hour", Shots.find(decor, "15h"));
            assertNotNull("the sunset", Shots.find(decor, "\u2600 21:12"));
        } finally {
            // The file is deleted even when an assertion fails, because the server is shared and
            // would otherwise keep serving this forecast to later tests.
            forecast.delete();
        }
    }
}
