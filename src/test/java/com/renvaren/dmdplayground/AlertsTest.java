/*
 * Drives the rider alert host with GPS fixes, a posted phone notification, a falling fuel range
 * and a group help request, and checks which overlay pulses, what colour it flashes and what the
 * voice says. Private state is read and changed by reflection. field reads a named field, and
 * pastGrace zeroes the manager's grace deadline. pulsing and pulsingNow look for a running
 * animator on an overlay, and flashColor reads the colour of the top bar's last flash. Some tests
 * build a standalone AlertHost on bare FrameLayouts, while others start the app with Shots.start
 * and take the host from the ModulesManager's alertHost field.
 */
package com.renvaren.dmdplayground;

import static com.renvaren.dmdplayground.Shots.tap;
import static com.renvaren.dmdplayground.Shots.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.widget.FrameLayout;
import com.renvaren.dmdplayground.alerts.AlertHost;
import com.renvaren.dmdplayground.alerts.AlertManager;
import com.renvaren.dmdplayground.alerts.CameraLegalityGate;
import com.renvaren.dmdplayground.alerts.FlashOverlay;
import com.renvaren.dmdplayground.alerts.FuelWarningSettings;
import com.renvaren.dmdplayground.alerts.WarningSettings;
import com.renvaren.dmdplayground.devices.fuel.FuelSimulator;
import com.renvaren.dmdplayground.services.NotificationListenerService;
import com.renvaren.dmdplayground.utils.UnitUtils;
import hubserver.HubServer;
import java.lang.reflect.Field;
import java.util.Locale;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowTextToSpeech;

/** The rider alerts and their outputs (screen flashes, voice), and where cameras may alert. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class AlertsTest {

    /**
     * JUnit makes a new instance for each test, so this holds the default locale as it was before
     * that test ran.
     */
    private final Locale locale = Locale.getDefault();

    @After
    public void restoreLocale() {
        // speedCameraAlertsOnlyWhereCamerasAreAllowed sets the default locale to Germany and then
        // Italy, and this resets it so later tests don't run under that locale.
        Locale.setDefault(locale);
    }

    /**
     * getDeclaredField looks only at the runtime class itself, not its superclasses, so a field
     * that is inherited or renamed ends in NoSuchFieldException.
     */
    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** As if the manager's 10 s start-up grace, in which it drops alerts, were over. */
    private static AlertHost pastGrace(AlertHost host) throws Exception {
        // The field is looked up on AlertManager.class, not on the runtime class, so it stays
        // valid for whatever manager the host returns.
        Field f = AlertManager.class.getDeclaredField("startupGraceUntilMs");
        f.setAccessible(true);
        // Zero is earlier than any real clock reading, so the deadline is already past whichever
        // clock the manager compares it with; the host is returned so callers can chain, as
        // appAlerts does.
        f.setLong(host.getAlertManager(), 0L);
        return host;
    }

    /** True while the overlay runs a pulse. */
    private static boolean pulsing(AlertHost host, String overlay) throws Exception {
        // A two-step read: the overlay field on the host, then that overlay's currentAnimator; a
        // null animator counts as no pulse.
        return field(field(host, overlay), "currentAnimator") != null;
    }

    /**
     * Speed is in m/s, so 20f is 72 km/h (20 × 3.6). Longitude stays fixed at 7.0 and accuracy at
     * 5 m. The elapsed-realtime stamp is taken from the current clock, while the wall time comes
     * from the caller.
     */
    private static Location fix(double lat, float speedMs, long time) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(7.0);
        l.setAccuracy(5f);
        l.setSpeed(speedMs);
        l.setTime(time);
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return l;
    }

    @Test
    public void overSpeedFixFlashesTheBarsAndSpeaks() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // This commits the same preference AppStartTest sees set once the tour is over, so the
        // first run counts as done before the app starts.
        app.getSharedPreferences("DMDPlayground", Context.MODE_PRIVATE)
                .edit().putBoolean("first_run_done", true).commit();
        // The settings are written before Shots.start, so the started app's host finds user speed
        // slot 1 at 50 km/h with both flash and voice on.
        WarningSettings ws = new WarningSettings(app);
        ws.setUserSpeed1Enabled(true);
        ws.setUserSpeed1LimitKmh(50);
        ws.setUserSpeed1FlashEnabled(true);
        ws.setUserSpeed1VoiceEnabled(true);
        // Location permissions are granted before the app starts, so its GPS path can receive the
        // simulated fix.
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        Shots.start();
        ModulesManager mm = DMDApplication.getModulesManager();
        AlertHost host = (AlertHost) field(mm, "alertHost");
        pastGrace(host);

        Location l = fix(45.0, 20f, System.currentTimeMillis());   // 72 km/h over 50
        // The fix goes through the shadow LocationManager, so it takes the app's own location path
        // rather than a direct onLocationUpdate call.
        Shadows.shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        // The wait is on the status bar overlay, and the speedometer overlay is checked straight
        // after.
        waitFor("the over-speed fix", 15000, () -> pulsingNow(host));
        assertTrue("speedometer area flashes", pulsing(host, "speedometerFlash"));
        // The speech engine comes up (the shadow engine waits to be told) and speaks the warning.
        ShadowTextToSpeech engine = Shadows.shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // The shadow engine only reports its init when told to; until onInit gets SUCCESS, nothing
        // is spoken and the wait below would time out.
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        waitFor("the voice warning", 15000, () -> engine.getLastSpokenText() != null);
        // The expected line depends on the unit system: 50 in km/h, or 31 in mph, since 50 / 1.609
        // ≈ 31.07.
        boolean metric = UnitUtils.getInstance().isMetric();
        assertEquals(app.getString(R.string.voice_user_speed_warning, metric ? 50 : 31,
                app.getString(metric ? R.string.voice_kilometers_per_hour : R.string.voice_miles_per_hour)),
                engine.getLastSpokenText());
    }

    /**
     * Wraps the checked reflection exceptions in an AssertionError, so the check can sit inside
     * the waitFor lambdas and plain asserts without a throws clause.
     */
    private static boolean pulsingNow(AlertHost host) {
        try {
            return pulsing(host, "statusBarFlash");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void userSpeedRepeatsOnlyAfterCooldownOrANewCrossing() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        WarningSettings ws = new WarningSettings(app);
        ws.setUserSpeed1Enabled(true);
        ws.setUserSpeed1LimitKmh(50);
        ws.setUserSpeed1FlashEnabled(true);
        ws.setUserSpeed1VoiceEnabled(false);
        // The host is built directly with its own manager and gate, on two unattached
        // FrameLayouts, so the app does not need to be started.
        AlertHost host = new AlertHost(new AlertManager(app), new CameraLegalityGate(app),
                new FrameLayout(app), new FrameLayout(app));
        // Every fix in this test carries the same timestamp t.
        long t = System.currentTimeMillis();
        // This fix is over the limit, but it arrives inside the start-up grace and must produce no
        // pulse.
        host.onLocationUpdate(fix(45.0, 20f, t));
        assertFalse("start-up grace", pulsingNow(host));
        pastGrace(host);

        // Dropping under the limit first makes the next fix a crossing.
        host.onLocationUpdate(fix(45.0, 10f, t));           // 36 km/h: under
        assertFalse(pulsingNow(host));
        host.onLocationUpdate(fix(45.0, 20f, t));           // crossing
        assertTrue(pulsingNow(host));
        ((FlashOverlay) field(host, "statusBarFlash")).cancel();
        // The pulse was cancelled just above, so a pulse now could only come from this fix; 21 m/s
        // is 75.6 km/h, still over the limit.
        host.onLocationUpdate(fix(45.0, 21f, t));           // still over, within 2.5 s
        assertFalse("cooldown", pulsingNow(host));
        // Going back under re-arms the alert, so the next crossing pulses at once, inside the same
        // cooldown window.
        host.onLocationUpdate(fix(45.0, 10f, t));           // back under: armed again
        host.onLocationUpdate(fix(45.0, 20f, t));
        assertTrue("a new crossing alerts at once", pulsingNow(host));
    }

    @Test
    public void userSpeedPageSetsTheThresholdTheAlertsCheck() throws Exception {
        // This test goes through the UI, so it checks that the limit set on the settings page is
        // the one the running host applies.
        MainActivity a = Shots.start().get();
        tap(a, R.string.app_settings_title);                       // Settings -> Map -> Warnings -> User speed
        tap(a, R.string.settings_root_map);
        tap(a, R.string.warnings_title);
        tap(a, R.string.warnings_user_speed);
        tap(a, R.string.warnings_user_speed_enabled);              // the last slot: 2, at 130 km/h
        // The asserts below bracket the new limit: 37 m/s (133.2 km/h) gives no pulse and 38 m/s
        // (136.8 km/h) pulses, so one press of + moves it from 130 to 135.
        tap(a, a.getString(R.string.warnings_user_speed_limit) + " +");
        // The host is fetched after the UI steps, and its grace is skipped so the first fix can
        // alert.
        AlertHost host = pastGrace((AlertHost) field(DMDApplication.getModulesManager(), "alertHost"));
        long t = System.currentTimeMillis();
        host.onLocationUpdate(fix(45.0, 37f, t));                  // 133 km/h: under 135
        assertFalse(pulsingNow(host));
        host.onLocationUpdate(fix(45.0, 38f, t));                  // 137 km/h
        assertTrue(pulsingNow(host));
    }

    @Test
    public void speedCameraAlertsOnlyWhereCamerasAreAllowed() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Only the speed-camera flash is switched on, so a pulse can only come from the camera
        // alert.
        new WarningSettings(app).setSpeedCamFlashEnabled(true);
        // The host and gate are both built after this line, so they see the German default locale.
        Locale.setDefault(Locale.GERMANY);
        AlertHost host = new AlertHost(new AlertManager(app), new CameraLegalityGate(app),
                new FrameLayout(app), new FrameLayout(app));
        pastGrace(host);
        // The camera alert is fired straight into the manager, with no location fix involved.
        host.getAlertManager().fireSpeedCameraAlert("cam-1", 50);
        assertFalse("no camera alerts in Germany", pulsingNow(host));

        // A fresh host, manager and gate are built after switching to Italy; the @After method
        // resets the locale.
        Locale.setDefault(Locale.ITALY);
        host = new AlertHost(new AlertManager(app), new CameraLegalityGate(app),
                new FrameLayout(app), new FrameLayout(app));
        pastGrace(host);
        host.getAlertManager().fireSpeedCameraAlert("cam-1", 50);
        assertTrue(pulsingNow(host));
    }

    /** The colour of the top bar's last flash (white before any); a flash may be over in one looper step. */
    private static int flashColor(AlertHost host) {
        try {
            // Three reflective hops: the host's statusBarFlash, its drawable, then the colour
            // stored on that drawable.
            return (int) field(field(field(host, "statusBarFlash"), "drawable"), "color");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The started app's alert host, past its start-up grace. */
    static AlertHost appAlerts() throws Exception {
        // The app must already be started (Shots.start), or there is no modules manager to read
        // alertHost from.
        return pastGrace((AlertHost) field(DMDApplication.getModulesManager(), "alertHost"));
    }

    @Test
    public void theFuelRangeFallingUnderAQuarterTankFlashes() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Only the low-fuel flash is switched on, so the colour checked at the end can only come
        // from the fuel alert.
        new FuelWarningSettings(app).setLowFuelFlashEnabled(true);
        FuelSimulator fuel = new FuelSimulator(app);
        // A quarter of 100 km is 25 km, and 25.05 km remaining is 50 m above it, so about 67 m of
        // travel gives 24.983 km and crosses the line.
        fuel.setCapacityKm(100);
        fuel.setRemainingKm(25.05);
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Shots.start();
        AlertHost host = appAlerts();
        // Two fixes 67 m apart: the odometer takes the fuel range under 25 of 100 km.
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        long t = System.currentTimeMillis();
        for (int i = 0; i < 2; i++) {
            // Each fix is 0.0006° of latitude and 8 s of wall time after the one before it.
            Location l = fix(45.0 + i * 0.0006, 10f, t + i * 8000L);
            // The elapsed-realtime stamp also moves on 8 s per fix (8 × 10⁹ ns), so the second fix
            // is newer on both clocks.
            l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() + i * 8_000_000_000L);
            Shadows.shadowOf(lm).simulateLocation(l);
            // The next fix is only simulated after the GPS module holds this one, matched by its
            // time, so each fix reaches the module in turn.
            waitFor("the fix", 15000, () -> DMDApplication.getModulesManager().getGpsModule().getLastLocation() != null
                    && DMDApplication.getModulesManager().getGpsModule().getLastLocation().getTime() == l.getTime());
        }
        // The test passes on the warning colour, not on a running animator, because a flash may
        // already be over.
        waitFor("the low-fuel flash", 15000, () -> flashColor(host) == AlertManager.COLOR_WARNING);
    }

    @Test
    public void aPostedPhoneNotificationFlashes() throws Exception {
        Shots.start();                  // Home without a notifications row
        AlertHost host = appAlerts();
        Application app = RuntimeEnvironment.getApplication();
        Notification n = new Notification.Builder(app, "chat").setContentTitle("Fuel stop")
                .setSmallIcon(android.R.drawable.ic_dialog_info).build();
        // The listener service is set up through Robolectric and given a posted notification from
        // another package, with id 1 and uid 10123, under this process's user.
        Robolectric.setupService(NotificationListenerService.class).onNotificationPosted(
                new android.service.notification.StatusBarNotification("com.example.chat", "com.example.chat", 1,
                        null, 10123, 0, n, android.os.Process.myUserHandle(), null, System.currentTimeMillis()));
        // The colour is read straight after the call, with no wait.
        assertEquals(AlertManager.COLOR_NOTIFICATION, flashColor(host));
    }

    @Test
    public void aGroupMemberAskingForHelpFlashes() throws Exception {
        // The shared hub server keeps its data in a new temporary directory.
        HubServer.startShared(java.nio.file.Files.createTempDirectory("hubdata").toFile());
        GroupsTest.Rider owner = GroupsTest.register("Owner");
        String[] group = GroupsTest.groupWithInviteLink(owner);
        // The owner registers and creates a group with an invite link, and a second rider, signed
        // in on the app, joins it through that link.
        GroupsTest.join(GroupsTest.startSignedIn(GroupsTest.register("Me")), group);
        AlertHost host = appAlerts();
        // The owner posts a position with the final flag set to true, which should reach the
        // joined rider's app as a request for help.
        GroupsTest.post(owner, group[0], 46.2, 8.3, true);
        // The wait is longer here, 20 s, because the post travels through the hub server before
        // the app sees it.
        waitFor("the help flash", 20000, () -> flashColor(host) == AlertManager.COLOR_WARNING);
    }
}
