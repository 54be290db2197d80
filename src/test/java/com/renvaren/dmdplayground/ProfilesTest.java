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

/** Issue 13: the profile switcher row on Home switches the active profile and its settings. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class ProfilesTest {

    @BeforeClass
    public static void startServer() throws Exception {
        HubSetup.ensure(new File(System.getProperty("javax.net.ssl.trustStore")).getAbsoluteFile().getParentFile());
        HubServer.startShared(Files.createTempDirectory("hubdata").toFile());
    }

    /** The profile singletons keep the first test's application; each test here starts clean. */
    @org.junit.Before
    public void resetSingletons() throws Exception {
        for (Class<?> c : new Class<?>[]{ProfileManager.class, ProfileSyncCoordinator.class}) {
            java.lang.reflect.Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
    }


    @Test
    public void switcherRowSwitchesProfileAndScopedSettingsFollow() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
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
        new HubApiService(app).register("Rider P", "p@mail.example", "pw1", "pw1", new HubApiService.AuthCallback() {
            @Override public void onError(String message) { login.set(new String[]{null, message}); }
            @Override public void onSuccess(String accessToken, String refreshToken, HubUser user) {
                new HubSessionManager(app).saveSession(accessToken, refreshToken, user);
                login.set(new String[]{accessToken, null});
            }
        });
        waitFor("hub login", 20000, () -> login.get() != null);
        assertNotNull("hub login: " + login.get()[1], login.get()[0]);

        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        assertNotNull("sync coordinator started by ModulesManager", ProfileSyncCoordinator.peekInstance());

        ProfileManager pm = ProfileManager.getInstance(a);
        Profile trail = new Profile(1);
        trail.setDisplayName("Trail");
        trail.setVehicleName("KTM 690");
        pm.saveProfile(trail);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);

        View slot = Shots.find(a.findViewById(R.id.panel3), "Trail");
        assertNotNull("the Trail slot on the switcher row", slot);
        slot.performClick();
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);

        assertEquals(1, pm.getActiveSlotId());
        SharedPreferences prefs = a.getSharedPreferences("DMDPlayground", Context.MODE_PRIVATE);
        assertEquals("the scoped setting follows the switch", "de",
                prefs.getString(pm.activeKey("map_language"), null));

        // The edit is pushed to the hub: its profile version moves past 0.
        AtomicLong version = new AtomicLong(0);
        waitFor("profile pushed to the hub", 20000, () -> {
            new ProfileSyncApi(a, new HubSessionManager(a)).fetchVersion((v, err) -> version.set(v));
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
}
