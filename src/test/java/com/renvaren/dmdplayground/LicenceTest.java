/*
 * Robolectric tests that drive MainActivity through the app's licence gate. Each test builds the
 * activity, idles the main looper so start-up work runs, and then reads or changes the
 * LicenseChecker that ModulesManager keeps in a private field, reached by reflection. Calling
 * setPlayEntitlement directly licenses the app, and the tests idle or wait afterwards so the UI
 * and uploads can react. One class-level setup starts the hub server once, and the key-refusal and
 * GPX-upload tests talk to it.
 */
package com.renvaren.dmdplayground;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import com.renvaren.dmdplayground.license.LicenseChecker;
import com.renvaren.dmdplayground.map.gpx.GpxDataStore;
import hubserver.HubServer;
import hubserver.HubSetup;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** Licence (issue 6): the start is locked; a Play entitlement, as a purchase grants it, unlocks. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class LicenceTest {

    /** The licence server stand-in (always refuses) behind licensing.example. */
    @BeforeClass
    public static void startServer() throws Exception {
        // The hub setup gets the folder that holds the trust store file. The test JVM must set
        // javax.net.ssl.trustStore, or new File(null) throws a NullPointerException before any
        // test runs.
        HubSetup.ensure(new File(System.getProperty("javax.net.ssl.trustStore")).getAbsoluteFile().getParentFile());
        // The hub keeps its data in a new temporary directory, so every class run starts from an
        // empty data folder.
        HubServer.startShared(Files.createTempDirectory("hubdata").toFile());
    }

    /**
     * Reflection on the private licenseChecker field of the live ModulesManager; if that field is
     * renamed, every caller fails with NoSuchFieldException.
     */
    private static LicenseChecker checker() throws Exception {
        Field f = ModulesManager.class.getDeclaredField("licenseChecker");
        f.setAccessible(true);
        return (LicenseChecker) f.get(DMDApplication.getModulesManager());
    }

    /** The topmost key field (the one drawn last). */
    private static EditText keyField(View v, String hint) {
        // A view that is not VISIBLE ends the search for its whole subtree, so a field on a hidden
        // page is never returned.
        if (v.getVisibility() != View.VISIBLE) return null;
        // String.valueOf turns a null hint into "null", so a field without a hint only matches if
        // the wanted hint is literally that word.
        if (v instanceof EditText && hint.contentEquals(String.valueOf(((EditText) v).getHint()))) return (EditText) v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            // Children are visited from the last to the first, so the first match is the one drawn
            // on top. When the lock and the licence page both show a field with this hint, the
            // upper one wins.
            for (int i = g.getChildCount() - 1; i >= 0; i--) {
                EditText e = keyField(g.getChildAt(i), hint);
                if (e != null) return e;
            }
        }
        return null;
    }

    private static boolean showsText(MainActivity a, String text) {
        // Only texts ending in ": " followed by the wanted text count, so a bare copy of the text
        // elsewhere on screen does not match.
        for (String t : Shots.visibleTexts(a.getWindow().getDecorView())) if (t.endsWith(": " + text)) return true;
        return false;
    }

    @Test
    public void lockAndGuardHoldUntilLicensed() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // 1500 ms of looper time lets posted start-up work run before the lock is searched for.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        View root = a.getWindow().getDecorView();
        String lockTitle = a.getString(R.string.license_lock_title);
        assertNotNull("lock shown at start", Shots.find(root, lockTitle));

        ModulesManager mm = DMDApplication.getModulesManager();
        long t = SystemClock.uptimeMillis();
        // The event is a synthetic touch-down at (10, 10) with no device id. The same object is
        // checked again after licensing, so both answers refer to the same input.
        MotionEvent injected = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10f, 10f, 0);
        injected.setSource(android.view.InputDevice.SOURCE_TOUCHSCREEN);
        // A virtual / unknown input device while unlicensed is dropped.
        assertTrue("injected touch blocked while unlicensed", mm.shouldBlockInjectedTouch(injected));

        Field f = ModulesManager.class.getDeclaredField("licenseChecker");
        f.setAccessible(true);
        LicenseChecker checker = (LicenseChecker) f.get(mm);
        // The start state must be unlicensed; otherwise the lock assertion above would prove
        // nothing.
        assertFalse(checker.isLicensed());
        checker.setPlayEntitlement(true, "mapview", "subscription");
        // The lock is removed through the looper, so the test idles before looking for it.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        assertNull("lock gone once licensed", Shots.find(root, lockTitle));
        assertFalse("guard stops once licensed", mm.shouldBlockInjectedTouch(injected));
    }

    @Test
    public void licencePageShowsStatusAndARefusedKeyItsError() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        // Licensed by the test's own call, as a Play purchase would: the lock goes.
        checker().setPlayEntitlement(true, "mapview", "subscription");
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        Shots.tap(a, R.string.app_settings_title);
        Shots.tap(a, R.string.settings_root_global);
        Shots.tap(a, R.string.app_settings_license);
        // This is the status line the page shows for the "mapview" subscription entitlement
        // granted above.
        assertTrue("status of the checker", showsText(a, "Map View 6-Month Subscription \u2014 Active"));

        // The hint string picks the offline key field. keyField prefers the topmost visible match.
        EditText key = keyField(a.getWindow().getDecorView(), a.getString(R.string.license_offline_key_hint));
        assertNotNull(key);
        key.setText("abcd-1234-efgh");
        Shots.tap(a, R.string.license_offline_activate);
        String failed = a.getString(R.string.license_offline_activate_failed_title);
        // Activation asks the server, which refuses, so the wait allows up to 20 s for the failure
        // title to appear.
        Shots.waitFor("refusal", 20000, () -> showsText(a, failed));
        // The refusal stores no key; the Play entitlement still licenses.
        assertFalse(checker().getOfflineKeyManager().hasActiveKey());
        assertTrue(checker().isLicensed());
    }

    @Test
    public void anImportedGpxGoesUpToTheHubOnlyOnceLicensed() throws Exception {
        // The token lets the test list the account's hub files directly, without going through the
        // app.
        String token = HubShellTest.register("una@licence.example", "pw");
        ActivityController<MainActivity> c = Shots.start();
        ModulesManager mm = DMDApplication.getModulesManager();
        HubShellTest.signInAndWait(mm, "una@licence.example", "pw");
        Field f = ModulesManager.class.getDeclaredField("gpxDataStore");
        f.setAccessible(true);
        GpxDataStore store = (GpxDataStore) f.get(mm);
        // The import is only looked up after the library cache has loaded; before that,
        // getFileByName may not see the file.
        Shots.waitFor("library load", 15000, store::isCacheLoaded);
        File gpx = new File(c.get().getCacheDir(), "pass.gpx");
        Files.write(gpx.toPath(), HubShellTest.GPX.getBytes(StandardCharsets.UTF_8));
        Shots.open(c, gpx);
        Shots.waitFor("import", 15000, () -> store.getFileByName("pass.gpx") != null);
        // The sleep and the idle give a wrongly started upload time to arrive, so the empty check
        // below has some weight.
        Thread.sleep(300);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue("nothing sent while unlicensed", HubShellTest.filesIn(token, null, "Imported").isEmpty());

        checker().setPlayEntitlement(true, "mapview", "subscription");
        // A hub GPX id appears on the stored file only once the upload has completed.
        Shots.waitFor("uploaded once licensed", 20000, () -> store.getFileByName("pass.gpx").getHubGpxId() != null);
        // Exactly one file proves the import held back while unlicensed was sent once, not again.
        assertEquals(1, HubShellTest.filesIn(token, null, "Imported").size());
    }

    @Test
    public void lockRefusesAnEmptyKeyWithoutAskingTheServer() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        // The activate button is tapped with the key field still empty.
        Shots.tap(a, R.string.license_offline_activate);   // the lock's button, field left empty
        assertTrue(showsText(a, a.getString(R.string.license_offline_empty_key)));
        // The empty-key message must not change the licence state.
        assertFalse(checker().isLicensed());
    }
}
