/*
 * Starts MainActivity through Shots and checks the shell: the bars and panels, section switching
 * from the bottom menu, the first-run dialog, and the tour including its map step. The map-step
 * tests serve a catalogue and a map file from MapSectionTest's server, which is started once for
 * the whole class. startAtTourMapStep grants location, dismisses the first-run dialog and skips
 * the tour, leaving the map question on screen. The tour's one-time rule is checked through the
 * first_run_done preference and through ModulesManager.startFirstRunTour with and without its
 * replay flag.
 */
package com.renvaren.dmdplayground;

import static com.renvaren.dmdplayground.Shots.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.view.View;
import com.renvaren.dmdplayground.map.offline.MapStorageLocator;
import java.io.File;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

/** The app shell from the start: first screen, sections, first-run dialog and tour. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class AppStartTest {

    @BeforeClass
    public static void startServer() throws Exception {
        MapSectionTest.startServer(); // the map catalogue and files for the tour's map step
    }

    private static MainActivity start() {
        return Shots.start().get();
    }

    private static View root(MainActivity a) {
        return a.getWindow().getDecorView();
    }


    @Test
    public void startsWithBarsPanelsAndFirstRunDialog() {
        MainActivity a = start();
        assertEquals(View.VISIBLE, a.findViewById(R.id.topBar).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.bottomMenu).getVisibility());
        assertNotNull(a.findViewById(R.id.panelsContainer));
        assertNotNull(DMDApplication.getModulesManager());
        // On a fresh start no first-run flag is set, so the dialog's title must be on screen.
        assertNotNull(Shots.find(root(a), a.getString(R.string.first_run_title)));
    }

    @Test
    public void bottomMenuSwitchesSections() {
        MainActivity a = start();
        // Home is tapped before Map, so the Map tap is a real switch from another section.
        tap(a, a.getString(R.string.sections_home_title));
        tap(a, a.getString(R.string.sections_map_title));
        // panel2 shows and panel3 hides while Map is active; tapping Map and then Home swaps them
        // back.
        assertEquals(View.VISIBLE, a.findViewById(R.id.panel2).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.panel3).getVisibility());
        tap(a, a.getString(R.string.sections_map_title));
        tap(a, a.getString(R.string.sections_home_title));
        assertEquals(View.VISIBLE, a.findViewById(R.id.panel3).getVisibility());
    }

    @Test
    public void firstRunTourRunsOnce() {
        Shadows.shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity a = start();
        // The tour only appears once the first-run dialog has been confirmed.
        tap(a, a.getString(R.string.first_run_ok));
        String skip = a.getString(R.string.tour_skip);
        assertNotNull("tour shown after the first-run dialog", Shots.find(root(a), skip));
        tap(a, skip);
        // Skipping without maps still asks the map question once.
        tap(a, a.getString(R.string.tour_not_now));
        // After answering "not now", the map question does not come back, and first_run_done is
        // saved.
        assertNull(Shots.find(root(a), a.getString(R.string.tour_map_title)));
        assertTrue(a.getSharedPreferences("DMDPlayground", Context.MODE_PRIVATE)
                .getBoolean("first_run_done", false));

        ModulesManager mm = DMDApplication.getModulesManager();
        // Without the replay flag the tour does not start again, because it has already run once.
        // The main looper is idled 1.5 s so any delayed show would have had time to appear.
        mm.startFirstRunTour(false);
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        assertNull("tour runs only once", Shots.find(root(a), skip));
        // With the replay flag the tour starts anyway, as it does from settings.
        mm.startFirstRunTour(true);
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        assertNotNull("replay from settings", Shots.find(root(a), skip));
    }

    /** Past the first-run dialog the tour is skipped to its map question. */
    private static MainActivity startAtTourMapStep() {
        Shadows.shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity a = start();
        tap(a, a.getString(R.string.first_run_ok));
        tap(a, a.getString(R.string.tour_skip));
        return a;
    }

    @Test
    public void tourMapStepDownloadsTheCountryMapOnOffer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Invalidating the locator first means the map root is worked out again for this test.
        MapStorageLocator.invalidate();
        File maps = MapStorageLocator.getActiveMapRoot(app);
        maps.mkdirs();
        // Gives the maps root 500000 free and available blocks, so a free-space check there does
        // not block the download.
        ShadowStatFs.registerStats(maps, 500000, 500000, 500000);
        String country = Locale.getDefault().getDisplayCountry(Locale.ENGLISH);
        // The slug is the country's English name, lower-cased with spaces turned into hyphens; for
        // example, "United States" gives "united-states". The catalogue entry and the map path
        // must both use it.
        String slug = country.toLowerCase(Locale.ROOT).replace(' ', '-');
        byte[] map = MapSectionTest.testMap("highway=primary");
        MapSectionTest.serveCatalogue(slug, map);
        MapSectionTest.serve("tilehost.example/maps/" + slug + ".map", map);
        try {
            MainActivity a = startAtTourMapStep();
            String download = a.getString(R.string.tour_download_country, country);
            // The offer's text holds the country name, so the wait looks for that exact string.
            Shots.waitFor("the country offer", 15000, () -> Shots.find(root(a), download) != null);
            tap(a, download);
            // Once tapped, the country name appears again in the download progress.
            Shots.waitFor("the download's progress", 15000, () -> Shots.find(root(a), country) != null);
            Shots.waitFor("the map on the map", 30000,
                    () -> MapSectionTest.offlineMaps() != null && MapSectionTest.hasVectorLayer());
        } finally {
            // The served catalogue file is removed even if the test fails, so later tests don't
            // find this country's entry.
            new File(MapSectionTest.www, "catalog.example/api/maps_catalog.php").delete();
        }
    }

    @Test
    public void tourChooseMapOpensTheOfflineMapsAfterTheTour() {
        MainActivity a = startAtTourMapStep();
        tap(a, a.getString(R.string.tour_choose_map));
        // Choosing a map at this step leads to the offline maps page once the tour ends.
        assertNotNull(Shots.find(root(a), a.getString(R.string.map_settings_offline_maps)));
    }
}
