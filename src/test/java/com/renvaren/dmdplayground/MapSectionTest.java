package com.renvaren.dmdplayground;

import static com.renvaren.dmdplayground.Shots.tap;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import com.renvaren.dmdplayground.map.views.MapOverlayCard;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** Issue 9: the overlay cards over the map in panel 2 and their settings page. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class MapSectionTest {


    private static MapOverlayCard findCard(View v, String id) {
        if (v instanceof MapOverlayCard && id.equals(((MapOverlayCard) v).getCardId())) return (MapOverlayCard) v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                MapOverlayCard hit = findCard(g.getChildAt(i), id);
                if (hit != null) return hit;
            }
        }
        return null;
    }

    @Test
    public void overlaySettingsSwitchSpeedCardOnOverMap() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        View panel2 = a.findViewById(R.id.panel2);
        assertNull("speed card is off by default", findCard(panel2, "speed"));
        com.renvaren.dmdplayground.map.Map map = DMDApplication.getModulesManager().getMapModule();
        assertNotNull("follow button built", map.getFollowButton());
        assertTrue("follow button over the map", map.getFollowButton().getView().getParent() == panel2);
        tap(a, R.string.app_settings_title);
        tap(a, R.string.settings_root_map);
        tap(a, R.string.map_settings_overlays);
        tap(a, R.string.map_overlay_speed);
        MapOverlayCard card = findCard(panel2, "speed");
        assertNotNull("speed card shown over the map", card);
        assertTrue(card.getParent() == panel2);
    }
}
