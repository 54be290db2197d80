package com.renvaren.dmdplayground;

import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** Intake outcomes (issue 7): a location link shows its card; an unsupported file its message. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class IntakeJobsTest {

    @Test
    public void geoLinkShowsPointCardAndUnsupportedShowsMessage() {
        Intent open = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:45.4642,9.19?q=45.4642,9.19(Duomo)"));
        MainActivity a = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        ShadowLooper.idleMainLooper(3000, TimeUnit.MILLISECONDS);
        View root = a.getWindow().getDecorView();
        assertNotNull("navigate choice of the point card",
                Shots.find(root, a.getString(R.string.nav_navigate_to_go)));

        DMDApplication.getModulesManager().showIntakeUnsupported("XYZ", "odd.xyz");
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertNotNull("unsupported message card", Shots.find(root, "XYZ\nodd.xyz"));
    }
}
