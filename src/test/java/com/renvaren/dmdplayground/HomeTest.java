package com.renvaren.dmdplayground;

import static com.renvaren.dmdplayground.Shots.tap;
import static com.renvaren.dmdplayground.Shots.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

/** Issue 11: the Home section, its app shortcuts and the app list. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class HomeTest {

    private static final String PKG = "com.example.trailradio";
    private static final String LABEL = "Trail Radio";

    /** One other app with a launcher entry, as a phone has. */
    @Before
    public void installApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowPackageManager spm = Shadows.shadowOf(app.getPackageManager());
        PackageInfo pi = new PackageInfo();
        pi.packageName = PKG;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = PKG;
        pi.applicationInfo.nonLocalizedLabel = LABEL;
        spm.installPackage(pi);
        ComponentName main = new ComponentName(PKG, PKG + ".Main");
        ActivityInfo activity = spm.addActivityIfNotPresent(main);
        activity.exported = true;
        activity.applicationInfo = pi.applicationInfo;
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        spm.addIntentFilterForActivity(main, launcher);
        // Past the first-run dialog, so Home shows its own rows.
        app.getSharedPreferences("DMDPlayground", Context.MODE_PRIVATE)
                .edit().putBoolean("first_run_done", true).commit();
    }

    private static MainActivity start() {
        return Shots.start().get();
    }




    private static String launched() {
        Intent next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return next == null || next.getComponent() == null ? null : next.getComponent().getPackageName();
    }

    @Test
    public void homeShowsItsRowsAndViewAllListsAndStartsApps() throws Exception {
        MainActivity a = start();
        assertEquals(View.VISIBLE, a.findViewById(R.id.panel3).getVisibility());
        assertNotNull("empty shortcut slots", Shots.find(a.getWindow().getDecorView(), a.getString(R.string.app_shortcuts_tap_to_add)));

        tap(a, a.getString(R.string.app_shortcuts_view_all));
        assertNotNull(Shots.find(a.getWindow().getDecorView(), a.getString(R.string.app_list_title)));
        waitFor("the installed apps", 15000, () -> Shots.find(a.getWindow().getDecorView(), LABEL) != null);
        tap(a, LABEL);
        assertEquals(PKG, launched());
        assertNull("the list closes once an app starts", Shots.find(a.getWindow().getDecorView(), a.getString(R.string.app_list_title)));
    }

    @Test
    public void emptySlotTakesAnAppThatItThenStarts() throws Exception {
        MainActivity a = start();
        tap(a, a.getString(R.string.app_shortcuts_tap_to_add));
        assertNotNull(Shots.find(a.getWindow().getDecorView(), a.getString(R.string.app_picker_title)));
        waitFor("the installed apps", 15000, () -> Shots.find(a.getWindow().getDecorView(), LABEL) != null);
        tap(a, LABEL);
        assertNull("the picker closes", Shots.find(a.getWindow().getDecorView(), a.getString(R.string.app_picker_title)));

        launched();
        tap(a, LABEL);
        assertEquals("the filled slot starts its app", PKG, launched());
    }
}
