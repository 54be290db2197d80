/*
 * Checks the settings screens end to end: each test starts MainActivity under Robolectric, walks
 * the menus by tapping views named by string resource or visible text, then checks both the stored
 * preference and its effect on the running app. Tests that change process-wide state put it back
 * in finally blocks: the default Locale and the chosen app language are reset, and the update test
 * removes the fixture files it put into the shared hub server's data folder. Most tests idle 1500
 * ms after setup so the main screen is settled before the first tap.
 */
package com.renvaren.dmdplayground;

import static com.renvaren.dmdplayground.Shots.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.view.View;
import com.renvaren.dmdplayground.utils.CrashReporter;
import com.renvaren.dmdplayground.utils.AppLocale;
import com.renvaren.dmdplayground.utils.AppTheme;
import com.renvaren.dmdplayground.utils.OrientationUtils;
import com.renvaren.dmdplayground.utils.ThemePrefs;
import com.renvaren.dmdplayground.utils.UnitUtils;
import hubserver.HubServer;
import hubserver.HubSetup;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** Settings: reached from the menu; a page's setting is stored and applied. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class SettingsTest {


    /** Settings > Global > a row of the global list. */
    private static MainActivity openGlobalRow(int row) {
        MainActivity a = Shots.start().get();
        tap(a, R.string.app_settings_title);
        tap(a, R.string.settings_root_global);
        // The taps run in order because each one needs the screen the previous tap opened: the
        // menu, then the Global page, then the row.
        tap(a, row);
        return a;
    }

    @Test
    public void appUpdateFindsTheNewerVersionInTheMetadataAndHandsItsApkToTheInstaller() throws Exception {
        // The folder holding the JVM trust store is taken from javax.net.ssl.trustStore; if that
        // property is unset, new File(null) throws NullPointerException before any fixture is
        // written.
        HubSetup.ensure(new File(System.getProperty("javax.net.ssl.trustStore")).getAbsoluteFile().getParentFile());
        // The server is shared across the test run, so these files sit in the same www tree that
        // every later request reads, laid out as a host-named folder followed by the request path.
        File www = new File(HubServer.startShared(Files.createTempDirectory("hubdata").toFile()).getDataDir(), "www");
        File meta = new File(www, "app.updates.example/api/apps_proxy.php");
        File apk = new File(www, "api.updates.example/storage/uploads/dmd/app.apk");
        meta.getParentFile().mkdirs();
        apk.getParentFile().mkdirs();
        // The advertised version 99.0 is set high so an update is offered; the APK location is
        // itself a JSON string holding a path, which is why its quotes are escaped twice.
        Files.write(meta.toPath(), "{\"dmdplayground_version\":\"99.0\",\"dmdplayground_apk_url\":\"{\\\"path\\\":\\\"/dmd/app.apk\\\"}\"}"
                .getBytes(StandardCharsets.UTF_8));
        Files.write(apk.toPath(), "APK".getBytes(StandardCharsets.UTF_8));
        try {
            // The device's installer proxy, which SideAppUpdater hands APKs to.
            PackageInfo proxy = new PackageInfo();
            proxy.packageName = "hk.topicon.utility.packageinstallerproxy";
            // Registered with the shadow package manager so the installer package appears
            // installed on the device.
            Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()).installPackage(proxy);
            MainActivity a = openGlobalRow(R.string.app_settings_update);
            View root = a.getWindow().getDecorView();
            // Both steps wait, up to 20000 ms each, for their message to show rather than idling a
            // fixed time, since each depends on a round trip to the hub server.
            Shots.waitFor("the check", 20000, () -> Shots.find(root, a.getString(R.string.app_settings_update_available)) != null);
            tap(a, R.string.update_button);
            Shots.waitFor("the install", 20000, () -> Shots.find(root, a.getString(R.string.update_installing_message)) != null);
            // The APK is handed over as a started service; its data URI points at the downloaded
            // copy, whose bytes must match the three-byte fixture.
            Intent install = Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedService();
            assertEquals("hk.topicon.utility.packageinstallerproxy.UPDATE", install.getAction());
            assertEquals("APK", new String(Files.readAllBytes(new File(install.getData().getPath()).toPath()), StandardCharsets.UTF_8));
        } finally {
            // Deleted whatever the outcome so later tests that use the shared server see no
            // pending update.
            meta.delete();
            apk.delete();
        }
    }

    @Test
    public void reportIssueSendsThePendingReportsWithTheDeviceInfo() throws Exception {
        // The count is taken after this write, so pending covers this report plus any others
        // already in the folder, and the confirmation text is formatted with that same number.
        CrashReporter.writeFreezeReport(6000, "frozen main stack", "", false); // left pending by a freeze
        File dir = new File(org.robolectric.RuntimeEnvironment.getApplication().getFilesDir(), "crash_reports");
        int pending = dir.list().length;
        MainActivity a = openGlobalRow(R.string.app_settings_report_issue);
        // The started activity carries the real send intent in EXTRA_INTENT, as a chooser does, so
        // the test unwraps it before checking the action and text.
        Intent send = Shadows.shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text.contains("frozen main stack") && text.contains(Build.MODEL));
        // An empty folder shows the reports were moved out of the pending folder once handed to
        // the send.
        assertEquals("sent reports leave the pending folder", 0, dir.list().length);
        assertNotNull(Shots.find(a.getWindow().getDecorView(), a.getString(R.string.report_issue_sent, pending)));
    }

    @Test
    public void menuOpensSettingsAndOrientationLockApplies() {
        // Built directly rather than through openGlobalRow because this path leaves Global for the
        // Display page.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        tap(a, R.string.app_settings_title);      // the menu's settings button
        tap(a, R.string.settings_root_global);
        tap(a, R.string.app_settings_display);
        tap(a, R.string.orientation_lock);
        tap(a, R.string.orientation_landscape);
        // The choice is checked in three places: the static current mode, the activity's requested
        // orientation and the stored preference.
        assertEquals("landscape", OrientationUtils.getCurrentMode());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());
        // The stored choice is what the next start reads.
        assertEquals("landscape", a.getSharedPreferences("display_utils_prefs", Context.MODE_PRIVATE)
                .getString("orientation_lock", null));
    }

    @Test
    public void roadbookRootOpensItsSheetAndShowPartialsIsStored() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        com.renvaren.dmdplayground.roadbook.RoadbookPrefs rb =
                new com.renvaren.dmdplayground.roadbook.RoadbookPrefs(a);
        // Read before tapping so the check holds whichever way the stored flag starts, since the
        // row toggles it.
        boolean before = rb.isShowPartials();
        tap(a, R.string.app_settings_title);
        tap(a, R.string.settings_root_roadbook);
        tap(a, R.string.roadbook_partial_label);  // the sheet shows; its row flips the switch
        assertEquals(!before, rb.isShowPartials());
        tap(a, R.string.ok);                      // back to the root chooser
        // Finding the home entry proves that OK closed the roadbook sheet and returned to the root
        // chooser.
        assertNotNull(Shots.find(a.getWindow().getDecorView(), a.getString(R.string.settings_root_home)));
    }

    @Test
    public void themeSwitchIsStoredAndApplied() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        tap(a, R.string.app_settings_title);
        tap(a, R.string.settings_root_global);
        tap(a, R.string.app_settings_theme);
        tap(a, R.string.theme_light);
        // Both the stored mode and the palette flag now in force must say light.
        assertEquals(AppTheme.MODE_LIGHT, ThemePrefs.getMode(a));
        assertTrue("light palette in force", AppTheme.isLight());
    }

    @Test
    public void unitChangeIsStoredAndReadWhereDistancesAreShown() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        tap(a, R.string.app_settings_title);
        tap(a, R.string.settings_root_global);
        tap(a, R.string.app_settings_localizations);
        tap(a, R.string.localizations_imperial);
        // Read through the singleton, the same instance the distance displays read.
        assertFalse(UnitUtils.getInstance().isMetric());
        assertEquals("mi", UnitUtils.getInstance().getDistanceUnit());
    }

    @Test
    public void unitsLeftAloneKeepTheLocaleWhenAnotherIsChanged() throws Exception {
        Locale before = Locale.getDefault();
        // Forced to US so a fresh UnitUtils starts with miles and Fahrenheit, the state the test
        // expects to survive; the previous default comes back in finally.
        Locale.setDefault(Locale.US);
        try {
            // The constructor is not public, so reflection is used to make two independent
            // instances that read the same stored settings, as two app starts would.
            java.lang.reflect.Constructor<UnitUtils> make = UnitUtils.class.getDeclaredConstructor(Context.class);
            make.setAccessible(true);
            UnitUtils units = make.newInstance(org.robolectric.RuntimeEnvironment.getApplication());
            assertFalse(units.isMetric());
            // Only the time format is changed; the next start reads the stored settings.
            units.setUse24h(true);
            UnitUtils next = make.newInstance(org.robolectric.RuntimeEnvironment.getApplication());
            assertTrue(next.is24h());
            assertFalse("still miles", next.isMetric());
            assertFalse("still Fahrenheit", next.isCelsius());
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void chosenLanguageIsStoredAndAppliedToTheNextStart() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        tap(a, R.string.app_settings_title);
        tap(a, R.string.settings_root_global);
        tap(a, R.string.app_settings_localizations);
        tap(a, R.string.app_settings_language_desc);
        // The language row is found by its display name for the "de" tag, since it is not a fixed
        // string resource.
        tap(a, AppLocale.displayName("de"));
        assertEquals("de", a.getSharedPreferences("app_locale_prefs", Context.MODE_PRIVATE)
                .getString("app_language", null));
        try {
            // The start reads the stored tag (DMDApplication) and the activity takes it as its locale.
            AppLocale.init(a.getApplicationContext());
            MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
            assertEquals("de", next.getResources().getConfiguration().getLocales().get(0).getLanguage());
        } finally {
            // The language is reset to follow the system and the default Locale set to US, not to
            // whatever it was before this test.
            AppLocale.setLanguage(a, AppLocale.FOLLOW_SYSTEM);
            Locale.setDefault(Locale.US);
        }
    }
}
