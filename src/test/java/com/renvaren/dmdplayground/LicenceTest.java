package com.renvaren.dmdplayground;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import com.renvaren.dmdplayground.license.LicenseChecker;
import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** Licence (issue 6): the start is locked; a Play entitlement, as a purchase grants it, unlocks. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class LicenceTest {

    @Test
    public void lockAndGuardHoldUntilLicensed() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        View root = a.getWindow().getDecorView();
        String lockTitle = a.getString(R.string.license_lock_title);
        assertNotNull("lock shown at start", Shots.find(root, lockTitle));

        ModulesManager mm = DMDApplication.getModulesManager();
        long t = SystemClock.uptimeMillis();
        MotionEvent injected = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10f, 10f, 0);
        injected.setSource(android.view.InputDevice.SOURCE_TOUCHSCREEN);
        // A virtual / unknown input device while unlicensed is dropped.
        assertTrue("injected touch blocked while unlicensed", mm.shouldBlockInjectedTouch(injected));

        Field f = ModulesManager.class.getDeclaredField("licenseChecker");
        f.setAccessible(true);
        LicenseChecker checker = (LicenseChecker) f.get(mm);
        assertFalse(checker.isLicensed());
        checker.setPlayEntitlement(true, "mapview", "subscription");
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        assertNull("lock gone once licensed", Shots.find(root, lockTitle));
        assertFalse("guard stops once licensed", mm.shouldBlockInjectedTouch(injected));
    }
}
