package com.renvaren.dmdplayground;

import static com.renvaren.dmdplayground.Shots.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.view.View;
import android.view.ViewGroup;
import com.renvaren.dmdplayground.devices.DeviceRowOrder;
import com.renvaren.dmdplayground.devices.devices_menu;
import com.renvaren.dmdplayground.devices.remote.obd.ui.obd_devices_row;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

/** Devices section from the start: its top bar, its rows in DeviceRowOrder's order, the remote receiver. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class DevicesTest {

    private static Object field(Object o, String name) throws Exception {
        Field f = ModulesManager.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }


    @Test
    public void devicesSectionShowsMenuRowsInOrderAndListensToRemotes() throws Exception {
        // The user moved TPMS to the top.
        DeviceRowOrder order = new DeviceRowOrder(RuntimeEnvironment.getApplication());
        for (int i = 0; i < DeviceRowOrder.Row.values().length; i++) order.moveUp(DeviceRowOrder.Row.TPMS);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        ModulesManager mm = DMDApplication.getModulesManager();

        tap(a, a.getString(R.string.sections_home_title));     // opens the collapsed portrait menu
        tap(a, a.getString(R.string.sections_devices_title));

        View bar = ((devices_menu) field(mm, "devicesMenu")).getView();
        assertSame("devices_menu in the top bar", a.findViewById(R.id.topBar), bar.getParent());
        ViewGroup rows = (ViewGroup) field(mm, "deviceRowsList");
        assertTrue("rows shown in panel 3", rows.isShown());
        assertEquals(View.VISIBLE, a.findViewById(R.id.panel3).getVisibility());

        List<Object> shown = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) shown.add(rows.getChildAt(i).getTag());
        List<Object> expected = new ArrayList<>();
        for (DeviceRowOrder.Row r : new DeviceRowOrder(a).getOrder()) {
            if (r == DeviceRowOrder.Row.OBD || r == DeviceRowOrder.Row.FUEL
                    || r == DeviceRowOrder.Row.POWER_BOX || r == DeviceRowOrder.Row.TPMS) expected.add(r);
        }
        assertEquals(expected, shown);
        assertEquals(4, shown.size());
        assertEquals(DeviceRowOrder.Row.TPMS, shown.get(0));
        assertTrue(rows.getChildAt(1) instanceof obd_devices_row);

        // The companion app's key broadcasts have a receiver.
        boolean registered = false;
        for (ShadowApplication.Wrapper w : Shadows.shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            BroadcastReceiver r = w.getBroadcastReceiver();
            if (r != null && w.getIntentFilter().hasAction("com.renvaren.wireddevices.keypress")) registered = true;
        }
        assertTrue("RemoteControllerReceiver registered", registered);

        // The Bluetooth grant starts the scanners without failing while nothing is paired.
        mm.onBluetoothPermissionGranted();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }
}
