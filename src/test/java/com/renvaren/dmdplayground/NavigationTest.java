package com.renvaren.dmdplayground;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import com.renvaren.dmdplayground.map.GPS;
import com.renvaren.dmdplayground.map.offline.MapStorageLocator;
import com.renvaren.dmdplayground.services.NavigationForegroundService;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** Navigate to a point: route from the last fix through BRouterClient, then a navigation in the foreground service. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class NavigationTest {

    private static void write(File f, String text) throws Exception {
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    @Test
    public void externalTargetBecomesANavigationWithForegroundService() throws Exception {
        Shadows.shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        ModulesManager mm = DMDApplication.getModulesManager();

        // The offline engine's data as BRouterClient expects it: a tile. The profiles and
        // lookups.dat come from the shipped assets (RoutingProfileManager copies them).
        File routing = new File(MapStorageLocator.getActiveMapRoot(a), "Routing");
        write(new File(routing, "E5_N45.rd5"), "tile");

        // A fix from the GPS.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(45.50);
        fix.setLongitude(6.50);
        fix.setTime(System.currentTimeMillis());
        Field last = GPS.class.getDeclaredField("lastLocation");
        last.setAccessible(true);
        last.set(mm.getGpsModule(), fix);

        assertFalse(mm.isNavigating());
        mm.startNavigationFromExternal(45.52, 6.53, "Col");
        for (int i = 0; i < 40 && !mm.isNavigating(); i++) {
            Thread.sleep(250);
            ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
        }
        assertTrue("route found and navigation started", mm.isNavigating());
        for (String f : new String[]{"match-any.brf", "gpx-match-any.brf", "gpx-match-track.brf",
                "road-fast.brf", "road-fun.brf", "offroad.brf", "offroad-easy.brf",
                "offroad-medium.brf", "offroad-hard.brf", "lookups.dat"}) {
            assertTrue("shipped asset installed: " + f, new File(routing, "Profiles/" + f).length() > 0);
        }
        Intent started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNotNull("navigation foreground service started", started);
        assertEquals(NavigationForegroundService.class.getName(), started.getComponent().getClassName());

        // The remote's cancel-navigation key ends it and stops the service.
        mm.onMapCancelNav();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(mm.isNavigating());

        // The hub shell's Planner tab opens the route planner beside the map.
        mm.navigateToHub();
        Object shell = mmField(mm, "hubShell");
        Field lf = com.renvaren.dmdplayground.hub.hub_app_shell.class.getDeclaredField("listener");
        lf.setAccessible(true);
        ((com.renvaren.dmdplayground.hub.hub_app_shell.ShellListener) lf.get(shell))
                .onTabSelected(com.renvaren.dmdplayground.hub.hub_app_shell.Tab.PLANNER);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        com.renvaren.dmdplayground.planner.PlannerModule planner =
                (com.renvaren.dmdplayground.planner.PlannerModule) mmField(mm, "plannerModule");
        assertNotNull(planner);
        assertTrue("planner open", planner.isActive());
        assertEquals(android.view.View.VISIBLE, a.findViewById(R.id.panel2).getVisibility());
        assertEquals(android.view.View.VISIBLE, a.findViewById(R.id.panel3).getVisibility());
    }

    private static Object mmField(Object o, String name) throws Exception {
        Field f = ModulesManager.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}
