/*
 * Exercises per-slot rider profiles against the shared hub server: the Home switcher row, the edit
 * dialog, bundles that copy one slot's settings to another, and the sync coordinator that pushes
 * and pulls those bundles. Settings live in the DMDPlayground preferences under keys that end in
 * :p and a slot number, and the tests seed, read and compare those keys directly. Tests that need
 * the hub register a fresh account through signIn, and pushFromOtherDevice stands in for a second
 * device of that account. resetSingletons runs before every test because ProfileManager and
 * ProfileSyncCoordinator would otherwise keep an earlier test's objects.
 */
package com.renvaren.dmdplayground;

import static com.renvaren.dmdplayground.Shots.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import com.renvaren.dmdplayground.profile.Profile;
import com.renvaren.dmdplayground.profile.ProfileManager;
import com.renvaren.dmdplayground.profile.ProfileSyncCoordinator;
import com.renvaren.dmdplayground.hub.HubApiService;
import com.renvaren.dmdplayground.hub.HubSessionManager;
import com.renvaren.dmdplayground.hub.HubUser;
import com.renvaren.dmdplayground.hub.ProfileSyncApi;
import hubserver.HubServer;
import hubserver.HubSetup;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** The profile switcher row on Home switches the active profile and its settings. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class ProfilesTest {

    @BeforeClass
    public static void startServer() throws Exception {
        // The javax.net.ssl.trustStore property must be set, or the File constructor receives
        // null. getAbsoluteFile comes first so that a bare file name still yields a parent folder
        // for HubSetup.ensure.
        HubSetup.ensure(new File(System.getProperty("javax.net.ssl.trustStore")).getAbsoluteFile().getParentFile());
        // Port 443 may still be held by another test run on this machine for a while.
        for (int i = 0; ; i++) {
            try {
                HubServer.startShared(Files.createTempDirectory("hubdata").toFile());
                return;
            } catch (java.net.BindException e) {
                if (i >= 120) throw e;
                Thread.sleep(1000);
            }
        }
    }

    /**
     * The profile singletons keep the first test's application; each test here starts clean. A
     * coordinator left by an earlier test class polls with that test's session, whose token the
     * server may have ended: its 401s fire the one-shot session-expired signal, which would sign
     * out the session each test here stores before the app starts. Both latches are re-armed.
     */
    @org.junit.Before
    public void resetSingletons() throws Exception {
        // Each class must declare a static field named instance. Setting it to null means the
        // previous test's object can no longer be reached through it.
        for (Class<?> c : new Class<?>[]{ProfileManager.class, ProfileSyncCoordinator.class}) {
            java.lang.reflect.Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        com.renvaren.dmdplayground.hub.SessionExpiredBus.reset();
        com.renvaren.dmdplayground.hub.LegacyServerAuthMonitor.reset();
    }


    @Test
    public void switcherRowSwitchesProfileAndScopedSettingsFollow() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Slots 0 and 1 get different map languages, en and de, so reading the active key after
        // the switch shows which slot is live.
        app.getSharedPreferences("DMDPlayground", Context.MODE_PRIVATE).edit()
                .putBoolean("first_run_done", true)
                .putString("map_language:p0", "en")
                .putString("map_language:p1", "de")
                .commit();
        // Home's top row set to "Profile Switcher".
        app.getSharedPreferences("HomeSettings", Context.MODE_PRIVATE).edit()
                .putString("row1_type", "PROFILE_SWITCHER").commit();

        // Signed in to the hub, so the sync coordinator's startup round runs.
        AtomicReference<String[]> login = new AtomicReference<>();
        // Registering creates the account and signs in at once. The session is stored inside
        // onSuccess so the coordinator finds it when the activity starts. login receives either
        // the token or the error message, depending on which callback ran.
        new HubApiService(app).register("Rider P", "p@mail.example", "pw1", "pw1", new HubApiService.AuthCallback() {
            @Override public void onError(String message) { login.set(new String[]{null, message}); }
            @Override public void onSuccess(String accessToken, String refreshToken, HubUser user) {
                new HubSessionManager(app).saveSession(accessToken, refreshToken, user);
                login.set(new String[]{accessToken, null});
            }
        });
        waitFor("hub login", 20000, () -> login.get() != null);
        // The error text goes into the assert message, so a refused sign-in reports why.
        assertNotNull("hub login: " + login.get()[1], login.get()[0]);

        // Built only after the session is saved, so startup sees a signed-in user.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        assertNotNull("sync coordinator started by ModulesManager", ProfileSyncCoordinator.peekInstance());

        ProfileManager pm = ProfileManager.getInstance(a);
        Profile trail = new Profile(1);
        trail.setDisplayName("Trail");
        trail.setVehicleName("KTM 690");
        // Slot 1 is configured after startup, so the switcher row has to react to a save, not only
        // to its first layout.
        pm.saveProfile(trail);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);

        // Searched by its text inside panel3. A null here means the row never showed the new slot.
        View slot = Shots.find(a.findViewById(R.id.panel3), "Trail");
        assertNotNull("the Trail slot on the switcher row", slot);
        slot.performClick();
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);

        // After the switch, activeKey builds the slot 1 key, which holds de from the seed.
        assertEquals(1, pm.getActiveSlotId());
        SharedPreferences prefs = a.getSharedPreferences("DMDPlayground", Context.MODE_PRIVATE);
        assertEquals("the scoped setting follows the switch", "de",
                prefs.getString(pm.activeKey("map_language"), null));

        // The edit is pushed to the hub: its profile version moves past 0.
        AtomicLong version = new AtomicLong(0);
        // fetchVersion answers asynchronously. Each poll round sends a new request, sleeps 300 ms
        // and then reads the last answer stored in version.
        waitFor("profile pushed to the hub", 20000, () -> {
            new ProfileSyncApi(a, new HubSessionManager(a)).fetchVersion((v, err) -> version.set(v));
            // An interrupt ends the round as not done yet, instead of failing the wait.
            try { Thread.sleep(300); } catch (InterruptedException e) { return false; }
            return version.get() > 0;
        });

        // Long press opens the edit dialog for the slot, filled with its name.
        slot.performLongClick();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        java.util.List<String> texts = Shots.visibleTexts(a.getWindow().getDecorView());
        assertTrue("edit dialog filled with the slot's vehicle: " + texts,
                texts.contains("DmdEditText: KTM 690"));
    }

    /** Registers a new hub account and stores its session, as the hub sign-in does. */
    private static void signIn(Application app, String email) throws Exception {
        // Every call registers a new account on the shared server, so each caller passes its own
        // email. A refused registration fails the test with the server's message.
        AtomicReference<String[]> login = new AtomicReference<>();
        new HubApiService(app).register("Rider", email, "pw1", "pw1", new HubApiService.AuthCallback() {
            @Override public void onError(String message) { login.set(new String[]{null, message}); }
            @Override public void onSuccess(String accessToken, String refreshToken, HubUser user) {
                new HubSessionManager(app).saveSession(accessToken, refreshToken, user);
                login.set(new String[]{accessToken, null});
            }
        });
        waitFor("hub login", 20000, () -> login.get() != null);
        assertNotNull("hub login: " + login.get()[1], login.get()[0]);
    }

    /** Pushes a bundle as another device of the same account would. */
    private static void pushFromOtherDevice(Context c, org.json.JSONObject bundle) throws Exception {
        AtomicReference<String> done = new AtomicReference<>();
        // Uses the session that signIn saved, so the bundle lands in the same account. The call
        // returns at once and the callback fills done later.
        new ProfileSyncApi(c, new HubSessionManager(c)).syncBundles(0L, java.util.Collections.singletonList(bundle),
                new ProfileSyncApi.SyncCallback() {
                    @Override public void onSuccess(ProfileSyncApi.SyncResult result) { done.set("ok"); }
                    @Override public void onFailure(String error) { done.set(error); }
                });
        waitFor("the other device's push", 20000, () -> done.get() != null);
        // A failure puts the error text in place of ok, so it shows in the assertion.
        assertEquals("ok", done.get());
    }

    @Test
    public void bundleCollectedOnOneSlotAppliesToAnotherWithItsTypes() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // No activity is started here: the bundle functions work on the application's preferences
        // directly.
        ProfileManager pm = ProfileManager.getInstance(app);
        Profile road = new Profile(0);
        road.setDisplayName("Road");
        road.setVehicleName("R1250GS");
        pm.saveProfile(road);
        // One slot 0 key for each stored type. The slot 2 values are there for the copy to
        // replace, and in the case of stray, to remove.
        app.getSharedPreferences("DMDPlayground", Context.MODE_PRIVATE).edit()
                .putString("map_language:p0", "fr").putFloat("nav_voice_volume:p0", 0.7f)
                .putInt("map_zoom:p0", 14).putBoolean("nav_voice:p0", true)
                .putString("map_language:p2", "it").putString("stray:p2", "x").commit();

        // Collects slot 0 into a JSON bundle. The copy goes through toString and back, so changing
        // its updatedAt leaves bundle itself untouched.
        org.json.JSONObject bundle = com.renvaren.dmdplayground.profile.ProfileBundle.collect(app, 0, 1000L, null);
        org.json.JSONObject later = new org.json.JSONObject(bundle.toString()).put("updatedAt", 99999L);
        assertEquals("the hash ignores the time stamp",
                com.renvaren.dmdplayground.profile.ProfileBundle.contentHash(bundle),
                com.renvaren.dmdplayground.profile.ProfileBundle.contentHash(later));

        // Retargeting the bundle to slot 2 makes apply write slot 0's content under :p2 keys.
        bundle.put("slotId", 2);
        com.renvaren.dmdplayground.profile.ProfileBundle.ApplyOutcome out =
                com.renvaren.dmdplayground.profile.ProfileBundle.apply(app, bundle);
        // changedSections names the identity section and each preference file touched.
        // DMDPlayground is listed because fr and the typed values replaced slot 2's own.
        assertTrue(out.ok);
        assertTrue(out.changedSections.contains(ProfileManager.SECTION_IDENTITY));
        assertTrue(out.changedSections.contains("DMDPlayground"));
        SharedPreferences prefs = app.getSharedPreferences("DMDPlayground", Context.MODE_PRIVATE);
        assertEquals("fr", prefs.getString("map_language:p2", null));
        // The float, int and boolean are read back with their own getters, which throw
        // ClassCastException if a value was stored under another type.
        assertEquals(0.7f, prefs.getFloat("nav_voice_volume:p2", 0f), 0f);
        assertEquals(14, prefs.getInt("map_zoom:p2", 0));
        assertTrue(prefs.getBoolean("nav_voice:p2", false));
        assertTrue("keys the bundle lacks go", !prefs.contains("stray:p2"));
        assertEquals("R1250GS", pm.getProfile(2).getVehicleName());
        // A second apply of identical content must report no changed sections at all.
        assertTrue("same content again changes nothing",
                com.renvaren.dmdplayground.profile.ProfileBundle.apply(app, bundle).changedSections.isEmpty());
    }

    @Test
    public void switcherRowFollowsProfileEditsAfterAHomeSettingChange() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("DMDPlayground", Context.MODE_PRIVATE).edit()
                .putBoolean("first_run_done", true).commit();
        app.getSharedPreferences("HomeSettings", Context.MODE_PRIVATE).edit()
                .putString("row1_type", "PROFILE_SWITCHER").commit();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        // Any change on the Home settings page places the switcher row again.
        Shots.tap(a, R.string.app_settings_title);
        Shots.tap(a, R.string.settings_root_home);
        Shots.tap(a, "Bottom row (Home 1) +");
        // Two back presses leave settings and return to Home, where the row is placed again.
        a.getOnBackPressedDispatcher().onBackPressed();
        a.getOnBackPressedDispatcher().onBackPressed();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);

        // The profile is saved only after the row was rebuilt, so the check shows that the rebuilt
        // row still follows profile saves.
        Profile trail = new Profile(1);
        trail.setDisplayName("Trail");
        ProfileManager.getInstance(a).saveProfile(trail);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertNotNull("the Trail slot on the switcher row", Shots.find(a.findViewById(R.id.panel3), "Trail"));
    }

    @Test
    public void clearingASlotWipesItsSettingsAndTheManagersRecord() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Slots 0 and 1 each get a value, so the test can show that the clear removes only slot
        // 1's keys.
        app.getSharedPreferences("DMDPlayground", Context.MODE_PRIVATE).edit()
                .putBoolean("first_run_done", true).putString("map_language:p1", "de")
                .putString("map_language:p0", "en").commit();
        app.getSharedPreferences("HomeSettings", Context.MODE_PRIVATE).edit()
                .putString("row1_type", "PROFILE_SWITCHER").commit();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        ProfileManager pm = ProfileManager.getInstance(a);
        Profile trail = new Profile(1);
        trail.setDisplayName("Trail");
        pm.saveProfile(trail);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);

        // Long press -> edit dialog -> Clear.
        Shots.find(a.findViewById(R.id.panel3), "Trail").performLongClick();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        Shots.tap(a, R.string.profile_edit_dialog_clear);
        // The wipe finishes asynchronously. isConfigured turning false on slot 1 signals the end,
        // and the idle after it lets the row redraw before the checks.
        waitFor("the wipe", 10000, () -> !pm.getProfile(1).isConfigured());
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        SharedPreferences prefs = a.getSharedPreferences("DMDPlayground", Context.MODE_PRIVATE);
        assertTrue("slot 1 settings gone", !prefs.contains("map_language:p1"));
        assertEquals("other slots kept", "en", prefs.getString("map_language:p0", null));
        // find returns null once no view labelled Trail is left in panel3.
        assertTrue("the switcher row no longer shows it", Shots.find(a.findViewById(R.id.panel3), "Trail") == null);
    }

    @Test
    public void syncPullsANewerServerCopyAndUploadsTheCatalogOnce() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("DMDPlayground", Context.MODE_PRIVATE).edit()
                .putBoolean("first_run_done", true).putString("map_language:p0", "en").commit();
        signIn(app, "pull@mail.example");
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        SharedPreferences coord = a.getSharedPreferences("profile_sync", Context.MODE_PRIVATE);
        // A last_seen_version above 0 in the coordinator's preferences marks that the startup sync
        // round has completed.
        waitFor("the startup round", 20000, () -> coord.getLong("last_seen_version", 0L) > 0);
        SharedPreferences catalog = a.getSharedPreferences("profile_settings_catalog_uploader", Context.MODE_PRIVATE);
        // Waits until the catalog uploader records version code 77 as uploaded.
        waitFor("the catalog upload", 20000, () -> catalog.getInt("last_uploaded_version_code", 0) == 77);

        // Another device of the account saves slot 0 later with Spanish map labels.
        org.json.JSONObject newer = com.renvaren.dmdplayground.profile.ProfileBundle.collect(a, 0,
                System.currentTimeMillis() + 60_000L, null);
        // Only map_language is replaced, as a t and v object inside the bundle's DMDPlayground
        // section.
        newer.getJSONObject("prefs").getJSONObject("DMDPlayground").put("map_language",
                new org.json.JSONObject().put("t", "s").put("v", "es"));
        pushFromOtherDevice(a, newer);

        // The 60 s poll sees the new version and pulls it.
        SharedPreferences prefs = a.getSharedPreferences("DMDPlayground", Context.MODE_PRIVATE);
        // Idling 61 seconds of looper time runs the poll that falls due after 60.
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
        waitFor("the pulled copy", 20000, () -> "es".equals(prefs.getString("map_language:p0", null)));
        // The default is empty, so a non-empty hash shows that the uploader stored one.
        String hash = catalog.getString("last_uploaded_content_hash", "");
        assertTrue(!hash.isEmpty());
    }

    @Test
    public void migrationConflictAsksAndUseHubTakesTheServerProfiles() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("DMDPlayground", Context.MODE_PRIVATE).edit()
                .putBoolean("first_run_done", true).putString("map_language:p0", "en").commit();
        signIn(app, "conflict@mail.example");
        // The account already holds a profile from the rider's other phone.
        org.json.JSONObject hub = new org.json.JSONObject().put("slotId", 0).put("updatedAt", 5000L)
                .put("deleted", false).put("displayName", "Hub rider").put("vehicleName", "").put("photoSig", "")
                .put("prefs", new org.json.JSONObject().put("DMDPlayground", new org.json.JSONObject()
                        .put("map_language", new org.json.JSONObject().put("t", "s").put("v", "pt"))));
        pushFromOtherDevice(app, hub);
        // A classic migration ran on this phone.
        app.getSharedPreferences("DMDPlayground", Context.MODE_PRIVATE).edit()
                .putBoolean("classic_migration_profile_conflict_pending", true).commit();

        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("the conflict question", 20000, () -> Shots.find(a.getWindow().getDecorView(),
                a.getString(R.string.migration_profile_conflict_title)) != null);
        SharedPreferences prefs = a.getSharedPreferences("DMDPlayground", Context.MODE_PRIVATE);
        // Until the rider answers, slot 0 keeps en, showing the hub copy is held back instead of
        // applied.
        assertEquals("held: nothing applied yet", "en", prefs.getString("map_language:p0", null));

        Shots.tap(a, R.string.migration_profile_conflict_use_hub);
        // getBoolean defaults to true here, so the wait ends only when the flag is stored as
        // false, not when it is removed.
        waitFor("the HUB profile applied", 20000, () -> "pt".equals(prefs.getString("map_language:p0", null))
                && !prefs.getBoolean("classic_migration_profile_conflict_pending", true));
        // The display name shows that the identity section came from the hub as well.
        assertEquals("Hub rider", ProfileManager.getInstance(a).getProfile(0).getDisplayName());
    }

    @Test
    public void photoPickedInTheEditDialogIsSavedAndSyncedToTheHub() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("DMDPlayground", Context.MODE_PRIVATE).edit()
                .putBoolean("first_run_done", true).commit();
        app.getSharedPreferences("HomeSettings", Context.MODE_PRIVATE).edit()
                .putString("row1_type", "PROFILE_SWITCHER").commit();
        signIn(app, "photo@mail.example");
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        ProfileManager pm = ProfileManager.getInstance(a);
        Profile trail = new Profile(1);
        trail.setDisplayName("Trail");
        pm.saveProfile(trail);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);

        Shots.find(a.findViewById(R.id.panel3), "Trail").performLongClick();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        // The avatar is found by its view tag. Clicking it must start an activity for a result,
        // which Robolectric records instead of running.
        a.getWindow().getDecorView().findViewWithTag("avatar").performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult pick =
                org.robolectric.Shadows.shadowOf(a).getNextStartedActivityForResult();
        assertNotNull("the gallery asked for an image", pick);
        assertEquals("image/*", pick.intent.getType());

        // The gallery answers with a picture.
        android.graphics.Bitmap picture = android.graphics.Bitmap.createBitmap(600, 400, android.graphics.Bitmap.Config.ARGB_8888);
        picture.eraseColor(0xFF2266AA);
        File png = new File(a.getCacheDir(), "picked.png");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(png)) {
            picture.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        // Delivers RESULT_OK with the file Uri, as if the gallery had answered the pick intent.
        org.robolectric.Shadows.shadowOf(a).receiveResult(pick.intent, android.app.Activity.RESULT_OK,
                new android.content.Intent().setData(android.net.Uri.fromFile(png)));
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        // Save is tapped only after the result has been handled, so the dialog already holds the
        // picked image.
        Shots.tap(a, R.string.save);

        // The slot 1 photo file exists once the save has finished.
        waitFor("the saved photo", 10000, () -> pm.getProfilePhotoFile(1).isFile());
        SharedPreferences coord = a.getSharedPreferences("profile_sync", Context.MODE_PRIVATE);
        // Each round idles three seconds of looper time so the coordinator's upload work can run,
        // then checks for a photo signature recorded for slot 1.
        waitFor("the photo on the hub", 30000, () -> {
            ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
            return !coord.getString("photo_sig_slot_1", "").isEmpty();
        });
    }
}
