package com.renvaren.dmdplayground;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import com.renvaren.dmdplayground.hub.HubAuthenticator;
import com.renvaren.dmdplayground.hub.SessionExpiredBus;
import com.renvaren.dmdplayground.hub.hub_app_shell;
import com.renvaren.dmdplayground.hub.hub_menu;
import com.renvaren.dmdplayground.utils.HubHttpClient;
import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** The hub from the start: full-screen shell with hub_menu, sign-in screen, session-expired card. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class HubShellTest {

    private static Object field(Object o, String name) throws Exception {
        Field f = ModulesManager.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @Test
    public void hubShellOpensSignsInAndAsksAgainWhenTheSessionExpires() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        ModulesManager mm = DMDApplication.getModulesManager();
        assertTrue("401 refresh installed", HubHttpClient.getInstance().authenticator() instanceof HubAuthenticator);

        mm.navigateToHub();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        View shell = ((hub_app_shell) field(mm, "hubShell")).getView();
        assertSame(a.findViewById(R.id.panel3), shell.getParent());
        assertSame(a.findViewById(R.id.topBar), ((hub_menu) field(mm, "hubMenu")).getView().getParent());
        assertEquals(View.GONE, a.findViewById(R.id.bottomMenu).getVisibility());
        // Signed out: the shell shows hub_auth.
        assertNotNull(Shots.find(shell, "Forgot password?"));

        mm.exitHubAppMode();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNull(shell.getParent());
        assertEquals(View.VISIBLE, a.findViewById(R.id.bottomMenu).getVisibility());

        // An expired session shows the card; its sign-in opens the hub again.
        SessionExpiredBus.reset();
        SessionExpiredBus.fire();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Object prompt = field(mm, "hubReauthPrompt");
        assertNotNull("session-expired card shown", prompt);
        View card = ((com.renvaren.dmdplayground.hub.HubReauthPrompt) prompt).getView();
        assertTrue(card.isShown());
        View signIn = Shots.find(card, a.getString(R.string.hub_reauth_dialog_signin));
        assertNotNull(signIn);
        signIn.performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNull(field(mm, "hubReauthPrompt"));
        assertSame(a.findViewById(R.id.panel3), shell.getParent());
    }
}
