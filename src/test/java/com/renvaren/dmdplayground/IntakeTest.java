package com.renvaren.dmdplayground;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.renvaren.dmdplayground.intake.LocationLinkResolver;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Locations shared or opened into the app, resolved offline. */
@RunWith(RobolectricTestRunner.class)
public class IntakeTest {

    @Test
    public void degreesMinutesSecondsKeepTheirHemispheres() {
        LocationLinkResolver.Resolved r = LocationLinkResolver.tryOffline("41°52'41.2\"S 87°37'47.3\"W", null);
        assertEquals(-41.878111, r.lat, 1e-5);
        assertEquals(-87.629806, r.lon, 1e-5);
        LocationLinkResolver.Resolved dm = LocationLinkResolver.tryOffline("41°52.687'N 87°37.789'W", null);
        assertEquals(-87.629817, dm.lon, 1e-5);
    }

    @Test
    public void navigationLinkAsksToNavigateAtOnce() {
        LocationLinkResolver.Resolved r = LocationLinkResolver.tryOffline("google.navigation:q=48.1,11.5", null);
        assertEquals(48.1, r.lat, 1e-9);
        assertTrue(r.navigateImmediately);
    }
}
