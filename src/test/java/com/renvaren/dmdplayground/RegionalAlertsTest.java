package com.renvaren.dmdplayground;

import static com.renvaren.dmdplayground.Shots.tap;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import com.renvaren.dmdplayground.map.fire.PlaAlfaService;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** Issue 19: Map settings → Country modules → Catalunya; its master switch is the Pla Alfa setting. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class RegionalAlertsTest {


    @Test
    public void catalunyaPageSwitchesPlaAlfaMaster() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        PlaAlfaService pla = new PlaAlfaService(a);
        assertFalse(pla.isMasterEnabled());

        tap(a, a.getString(R.string.app_settings_title));
        tap(a, a.getString(R.string.settings_root_map));
        tap(a, a.getString(R.string.map_settings_country_modules));
        tap(a, a.getString(R.string.country_modules_catalunya));
        assertNotNull("the Catalunya page", Shots.find(a.getWindow().getDecorView(),
                a.getString(R.string.catalunya_avisos_title)));
        tap(a, a.getString(R.string.catalunya_avisos_master));
        assertTrue("master stored for the active profile", pla.isMasterEnabled());
    }
}
