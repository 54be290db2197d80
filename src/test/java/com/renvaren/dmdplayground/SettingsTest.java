package com.renvaren.dmdplayground;

import static com.renvaren.dmdplayground.Shots.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.view.View;
import com.renvaren.dmdplayground.utils.AppLocale;
import com.renvaren.dmdplayground.utils.AppTheme;
import com.renvaren.dmdplayground.utils.OrientationUtils;
import com.renvaren.dmdplayground.utils.ThemePrefs;
import com.renvaren.dmdplayground.utils.UnitUtils;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** Settings (issue 5): reached from the menu; a page's setting is stored and applied. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class SettingsTest {


    @Test
    public void menuOpensSettingsAndOrientationLockApplies() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        tap(a, R.string.app_settings_title);      // the menu's settings button
        tap(a, R.string.settings_root_global);
        tap(a, R.string.app_settings_display);
        tap(a, R.string.orientation_lock);
        tap(a, R.string.orientation_landscape);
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
        boolean before = rb.isShowPartials();
        tap(a, R.string.app_settings_title);
        tap(a, R.string.settings_root_roadbook);
        tap(a, R.string.roadbook_partial_label);  // the sheet shows; its row flips the switch
        assertEquals(!before, rb.isShowPartials());
        tap(a, R.string.ok);                      // back to the root chooser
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
        assertFalse(UnitUtils.getInstance().isMetric());
        assertEquals("mi", UnitUtils.getInstance().getDistanceUnit());
    }

    @Test
    public void chosenLanguageIsStoredAndAppliedToTheNextStart() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        tap(a, R.string.app_settings_title);
        tap(a, R.string.settings_root_global);
        tap(a, R.string.app_settings_localizations);
        tap(a, R.string.app_settings_language_desc);
        tap(a, AppLocale.displayName("de"));
        assertEquals("de", a.getSharedPreferences("app_locale_prefs", Context.MODE_PRIVATE)
                .getString("app_language", null));
        try {
            // The start reads the stored tag (DMDApplication) and the activity takes it as its locale.
            AppLocale.init(a.getApplicationContext());
            MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
            assertEquals("de", next.getResources().getConfiguration().getLocales().get(0).getLanguage());
        } finally {
            AppLocale.setLanguage(a, AppLocale.FOLLOW_SYSTEM);
            Locale.setDefault(Locale.US);
        }
    }
}
