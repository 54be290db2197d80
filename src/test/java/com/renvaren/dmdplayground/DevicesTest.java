/*
 * Exercises the devices section and the device clients behind it under Robolectric, mostly end to
 * end. The activity starts, the home and devices titles are tapped, and the test then plays the
 * far side of each link. BLE scans get adverts through the shadow scanner's callbacks. GATT peers
 * are built as services on the ShadowBluetoothGatt and driven by calling the client's own
 * BluetoothGattCallback. The OBD dongle is a thread on the shadow RFCOMM socket, and the companion
 * app is played by sending broadcasts. State is read back from private fields by reflection and
 * polled with waitFor. The TPMS, OBD and DjiCameraPeer frame parsers are also checked directly.
 */
package com.renvaren.dmdplayground;

import static com.renvaren.dmdplayground.Shots.tap;
import static com.renvaren.dmdplayground.Shots.waitFor;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PermissionInfo;
import com.renvaren.dmdplayground.alerts.TpmsWarningSettings;
import com.renvaren.dmdplayground.devices.remote.obd.protocol.ObdPidRegistry;
import com.renvaren.dmdplayground.devices.remote.obd.protocol.ObdResponseParser;
import com.renvaren.dmdplayground.devices.tpms.TpmsAdvertisementParser;
import com.renvaren.dmdplayground.devices.tpms.TpmsAlarmMonitor;
import com.renvaren.dmdplayground.devices.tpms.TpmsClient;
import com.renvaren.dmdplayground.utils.UnitUtils;
import org.oscim.core.MapPosition;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Devices section from the start: its top bar, its rows in DeviceRowOrder's order, the remote receiver. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class DevicesTest {

    /**
     * Always looks the name up on ModulesManager, so o must be a ModulesManager. Any other object
     * makes Field.get throw IllegalArgumentException.
     */
    private static Object field(Object o, String name) throws Exception {
        Field f = ModulesManager.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }


    @Test
    public void devicesSectionShowsMenuRowsInOrderAndListensToRemotes() throws Exception {
        // The user moved TPMS to the top.
        DeviceRowOrder order = new DeviceRowOrder(RuntimeEnvironment.getApplication());
        // moveUp is called once per row, enough to bring TPMS to the top from any start. The
        // assertion below that TPMS is shown first relies on the extra moves leaving it there.
        for (int i = 0; i < DeviceRowOrder.Row.values().length; i++) order.moveUp(DeviceRowOrder.Row.TPMS);
        // Built and set up directly, then idled for a second so work posted during start runs.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        ModulesManager mm = DMDApplication.getModulesManager();

        tap(a, a.getString(R.string.sections_home_title));     // opens the collapsed portrait menu
        tap(a, a.getString(R.string.sections_devices_title));

        // The devices_menu view must hang directly in the activity's top bar.
        View bar = ((devices_menu) field(mm, "devicesMenu")).getView();
        assertSame("devices_menu in the top bar", a.findViewById(R.id.topBar), bar.getParent());
        ViewGroup rows = (ViewGroup) field(mm, "deviceRowsList");
        assertTrue("rows shown in panel 3", rows.isShown());
        assertEquals(View.VISIBLE, a.findViewById(R.id.panel3).getVisibility());

        // Each row carries its DeviceRowOrder.Row as its tag, which is how shown rows are matched
        // to the order.
        List<Object> shown = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) shown.add(rows.getChildAt(i).getTag());
        List<Object> expected = new ArrayList<>();
        // The expected list keeps the stored order but only the four rows that exist with nothing
        // paired: OBD, FUEL, POWER_BOX and TPMS.
        for (DeviceRowOrder.Row r : new DeviceRowOrder(a).getOrder()) {
            if (r == DeviceRowOrder.Row.OBD || r == DeviceRowOrder.Row.FUEL
                    || r == DeviceRowOrder.Row.POWER_BOX || r == DeviceRowOrder.Row.TPMS) expected.add(r);
        }
        assertEquals(expected, shown);
        assertEquals(4, shown.size());
        assertEquals(DeviceRowOrder.Row.TPMS, shown.get(0));
        // With TPMS first, OBD follows it in the stored order, and its row is an obd_devices_row.
        assertTrue(rows.getChildAt(1) instanceof obd_devices_row);

        // The companion app's key broadcasts have a receiver.
        boolean registered = false;
        // Scans every receiver the app registered for one whose filter has the companion app's
        // keypress action.
        for (ShadowApplication.Wrapper w : Shadows.shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            BroadcastReceiver r = w.getBroadcastReceiver();
            if (r != null && w.getIntentFilter().hasAction("com.renvaren.wireddevices.keypress")) registered = true;
        }
        assertTrue("RemoteControllerReceiver registered", registered);

        // The Bluetooth grant starts the scanners without failing while nothing is paired.
        mm.onBluetoothPermissionGranted();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /** Bluetooth on and granted, as after the user's grant. */
    private static BluetoothAdapter bluetoothOn() {
        // Grants both Bluetooth permissions and enables the shadow adapter. Callers run it before
        // the app starts, so the scanners see Bluetooth ready.
        Context app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        Shadows.shadowOf(adapter).setEnabled(true);
        return adapter;
    }

    /** Delivers one advertisement to every running scan, as the Bluetooth stack does. */
    private static void advertise(BluetoothAdapter adapter, String mac, byte[] adv) {
        // Builds one ScanResult at -55 RSSI and hands it to every running scan callback, whichever
        // client owns it.
        ScanResult r = new ScanResult(adapter.getRemoteDevice(mac), ScanRecord.parseFromBytes(adv), -55, 0L);
        for (ScanCallback cb : Shadows.shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            cb.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, r);
        }
    }

    /** A DMD TPMS advert: service 0xEEFD, then the 14-length structure with the sensor frame. */
    private static byte[] tpmsAdvert(double bar, int tempC, int model) {
        // The pressure is stored in hundredths of a bar as two little-endian bytes: 2.40 becomes
        // 240, then 0xF0, 0x00. The model sits in the high nibble of the next-to-last byte, and
        // the temperature is offset by 52, so 22 becomes 74. The 13 bytes after 0xFF form the
        // frame that TpmsAdvertisementParser reads.
        int p = (int) Math.round(bar * 100);
        return new byte[]{3, 0x03, (byte) 0xFD, (byte) 0xEE,
                14, (byte) 0xFF, 0x00, 0x01, 0x12, 0x34, 0x56, 0x78, (byte) 0x9A, (byte) 0xBC,
                (byte) (p & 0xFF), (byte) (p >> 8), 0x00, (byte) (model << 4 | 0x05), (byte) (tempC + 52)};
    }

    /**
     * Matches tags by identity. When no row has the tag, it returns the list itself, so callers
     * never get null; texts then reads the whole list.
     */
    private static View row(ViewGroup rows, DeviceRowOrder.Row tag) {
        for (int i = 0; i < rows.getChildCount(); i++) if (rows.getChildAt(i).getTag() == tag) return rows.getChildAt(i);
        return rows;
    }

    /** The header's back button (the only image button of the full grid). */
    private static View backButton(View v) {
        if (v instanceof android.widget.ImageButton && v.isShown()) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View hit = backButton(((ViewGroup) v).getChildAt(i));
                if (hit != null) return hit;
            }
        }
        return null;
    }

    /** The shown views of a type in the devices bar, left to right. */
    private static List<View> barViews(ModulesManager mm, Class<?> type) throws Exception {
        List<View> out = new ArrayList<>();
        views(((devices_menu) field(mm, "devicesMenu")).getView(), type, out);
        return out;
    }

    /**
     * Recurses into every group, but adds only views for which isShown is true. isShown also
     * requires every ancestor to be visible, so children of a hidden group are never added.
     */
    private static void views(View v, Class<?> type, List<View> out) {
        if (type.isInstance(v) && v.isShown()) out.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) views(((ViewGroup) v).getChildAt(i), type, out);
        }
    }

    @Test
    public void arrangeButtonMovesARowAndTheRowsFollow() throws Exception {
        MainActivity a = Shots.start().get();
        tap(a, a.getString(R.string.sections_home_title));
        tap(a, a.getString(R.string.sections_devices_title));
        ModulesManager mm = DMDApplication.getModulesManager();
        // The bar's first image button opens the arrange dialog.
        barViews(mm, android.widget.ImageButton.class).get(0).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // TPMS up past cameras, BMW (neither has a row while nothing is paired) and PowerBox.
        for (int i = 0; i < 3; i++) {
            // The TPMS line is looked up again on each pass from the latest dialog, and its second
            // child is the up button that moves it one place.
            ViewGroup line = ShadowDialog.getLatestDialog().getWindow().getDecorView()
                    .findViewWithTag(DeviceRowOrder.Row.TPMS);
            line.getChildAt(1).performClick();
        }
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Three moves leave TPMS at index 3 of the full order, which includes rows that are not
        // shown.
        assertEquals(3, new DeviceRowOrder(a).getOrder().indexOf(DeviceRowOrder.Row.TPMS));
        ViewGroup rows = (ViewGroup) field(mm, "deviceRowsList");
        List<Object> shown = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) shown.add(rows.getChildAt(i).getTag());
        // Only rows that exist are shown, so TPMS now sits between FUEL and POWER_BOX.
        assertEquals(java.util.Arrays.asList(DeviceRowOrder.Row.OBD, DeviceRowOrder.Row.FUEL,
                DeviceRowOrder.Row.TPMS, DeviceRowOrder.Row.POWER_BOX), shown);
    }

    private static String texts(View v) {
        return String.join("|", Shots.visibleTexts(v));
    }

    @Test
    public void tpmsAdvertsPairShowOnTheRowAndLowPressureLatchesTheAlarm() throws Exception {
        // Bluetooth is ready before start, so the TPMS client can begin its scan.
        BluetoothAdapter adapter = bluetoothOn();
        MainActivity a = Shots.start().get();
        tap(a, a.getString(R.string.sections_home_title));
        tap(a, a.getString(R.string.sections_devices_title));
        ModulesManager mm = DMDApplication.getModulesManager();
        // The TpmsClient is read from the manager to watch its discovery and alarm state.
        TpmsClient tpms = (TpmsClient) field(mm, "tpmsClient");
        waitFor("TPMS scan", 5000, () -> !Shadows.shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());

        // A foreign model's frame is ignored; the sensor's own frame shows up for pairing.
        advertise(adapter, "D0:00:00:00:00:01", tpmsAdvert(2.40, 22, 7));
        advertise(adapter, "D0:00:00:00:00:01", tpmsAdvert(2.40, 22, 8));
        waitFor("sensor discovered", 3000, () -> !tpms.getDiscoveredUnpaired().isEmpty());
        // Two adverts from one address leave a single unpaired sensor, because the model-7 frame
        // was dropped.
        assertEquals(1, tpms.getDiscoveredUnpaired().size());
        // The id is the six frame bytes 12 34 56 78 9A BC written as hex.
        String id = tpms.getDiscoveredUnpaired().get(0).id;
        assertEquals("123456789ABC", id);
        // Paired through the devices bar's add button: the dialog lists the sensor, then asks its name.
        barViews(mm, android.widget.ImageButton.class).get(1).performClick();   // arrange, add
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The add dialog lists the sensor as "TPMS " followed by its id.
        View item = Shots.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "TPMS " + id);
        assertNotNull("sensor listed", item);
        item.performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Picking the sensor opens a naming dialog, now the latest, with an EditText for the name.
        android.app.AlertDialog named = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        List<View> fields = new ArrayList<>();
        views(named.getWindow().getDecorView(), android.widget.EditText.class, fields);
        ((android.widget.EditText) fields.get(0)).setText("Rear");
        // The positive button saves the name and pairs the sensor.
        named.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(tpms.isPaired(id));
        // The alarm settings are kept per sensor id. The alarm is enabled with a 2.0 bar
        // threshold.
        TpmsWarningSettings warn = tpms.getAlarmMonitor().getSettings();
        warn.setAlarmEnabled(id, true);
        warn.setThresholdBar(id, 2.0);

        // 1.80 bar is below the 2.0 threshold, so the alarm turns on and isLow reports the low
        // reading.
        advertise(adapter, "D0:00:00:00:00:01", tpmsAdvert(1.80, 25, 8));
        waitFor("low-pressure alarm", 3000, () -> tpms.getAlarmMonitor().isAlarmActive(id));
        assertTrue(tpms.getAlarmMonitor().isLow(id));
        ViewGroup rows = (ViewGroup) field(mm, "deviceRowsList");
        // The expected text comes from UnitUtils, so the check holds for whatever pressure unit is
        // set.
        String pressure = UnitUtils.getInstance().formatPressureValueFromBar(1.80);
        waitFor("row shows the reading", 3000, () -> texts(row(rows, DeviceRowOrder.Row.TPMS)).contains(pressure)
                && texts(row(rows, DeviceRowOrder.Row.TPMS)).contains("Rear"));

        // Back above the threshold, the alarm clears.
        advertise(adapter, "D0:00:00:00:00:01", tpmsAdvert(2.30, 25, 8));
        // 2.30 bar is above the threshold, so the alarm clears.
        waitFor("alarm cleared", 3000, () -> !tpms.getAlarmMonitor().isAlarmActive(id));
    }

    @Test
    public void tpmsFramesOfTheWrongLengthOrModelAreRefused() {
        // Only exactly 13 bytes are accepted. Byte 8 is the low pressure byte: 0xF4 is 244, or
        // 2.44 bar. Byte 11 carries model 8 in its high nibble, and byte 12 is the temperature: 74
        // - 52 gives 22 °C.
        byte[] frame = new byte[13];
        frame[8] = (byte) 0xF4;
        frame[11] = (byte) 0x83;
        frame[12] = 74;
        TpmsAdvertisementParser.Reading r = TpmsAdvertisementParser.parse(frame);
        assertEquals(2.44, r.pressureBar, 1e-9);
        assertEquals(22, r.temperatureC);
        // One byte short or one byte long is refused.
        assertNull(TpmsAdvertisementParser.parse(java.util.Arrays.copyOf(frame, 12)));
        assertNull(TpmsAdvertisementParser.parse(java.util.Arrays.copyOf(frame, 14)));
        // The high nibble becomes model 9, and the frame is refused.
        frame[11] = (byte) 0x93;
        assertNull(TpmsAdvertisementParser.parse(frame));
    }

    @Test
    public void obdRepliesWithNoDataTruncatedOrRefusedFramesGiveNoValue() {
        com.renvaren.dmdplayground.devices.remote.obd.protocol.ObdPid rpm = ObdPidRegistry.byKey("rpm");
        // The SEARCHING... line before the reply is skipped, and the first data byte after 41 0C
        // is 0x1A.
        ObdResponseParser.Result ok = ObdResponseParser.parse("SEARCHING...\r41 0C 1A F8\r", rpm);
        assertEquals(ObdResponseParser.Status.OK, ok.status);
        assertEquals(0x1A, ok.bytes[0]);
        assertEquals(ObdResponseParser.Status.NO_DATA, ObdResponseParser.parse("NO DATA", rpm).status);
        // RPM needs two data bytes, and only one came, so the result is INCOMPLETE.
        assertEquals(ObdResponseParser.Status.INCOMPLETE, ObdResponseParser.parse("41 0C 1A", rpm).status);
        // A 7F reply maps to UNSUPPORTED. A CAN ERROR line and a non-hex byte such as ZZ both map
        // to ERROR.
        assertEquals(ObdResponseParser.Status.UNSUPPORTED, ObdResponseParser.parse("7F 01 12", rpm).status);
        assertEquals(ObdResponseParser.Status.ERROR, ObdResponseParser.parse("CAN ERROR", rpm).status);
        assertEquals(ObdResponseParser.Status.ERROR, ObdResponseParser.parse("41 0C ZZ 00", rpm).status);
    }

    @Test
    public void obdGearAndATroubleCodeHoldingTheReplyPrefixAreRead() throws Exception {
        // Current gear (01 A4): the gear is the high nibble of B; C and D hold the ratio (3.2).
        com.renvaren.dmdplayground.devices.remote.obd.protocol.ObdPid gear = ObdPidRegistry.byKey("gear");
        // B is 0x30, so its high nibble gives gear 3.
        assertEquals(3f, gear.formula.apply(ObdResponseParser.parse("41 A4 01 30 0C 80", gear).bytes), 0f);
        // The stored code P0430 holds the mode 03 reply prefix "43" inside its digits.
        java.lang.reflect.Method parse = com.renvaren.dmdplayground.devices.remote.obd.protocol.ObdDtcReader.class
                .getDeclaredMethod("parseDtcs", String.class, String.class);
        parse.setAccessible(true);
        // Here 01 is the code count and 04 30 is the single code. Its digits 0430 contain 43, yet
        // only the leading 43 may be taken as the reply prefix, so exactly P0430 comes out.
        List<?> codes = (List<?>) parse.invoke(null, "43 01 04 30", "03");
        assertEquals(1, codes.size());
        assertEquals("P0430", ((com.renvaren.dmdplayground.devices.remote.obd.protocol.ObdDtcReader.Dtc) codes.get(0)).code);
    }

    @Test
    public void anObdTileReboundWhileShownFollowsItsNewRepository() {
        MainActivity a = Shots.start().get();
        // The tile is bound to old, attached to the window, then rebound to now. Only a value put
        // into now must reach its text.
        var tile = new com.renvaren.dmdplayground.devices.remote.obd.ui.obd_sensor_tile(a, com.renvaren.dmdplayground.devices.remote.obd.ui.obd_sensor_tile.Size.LARGE);
        var old = new com.renvaren.dmdplayground.devices.remote.obd.ObdRepository();
        var now = new com.renvaren.dmdplayground.devices.remote.obd.ObdRepository();
        tile.bind(ObdPidRegistry.byKey("rpm"), old);
        ((ViewGroup) a.findViewById(android.R.id.content)).addView(tile);
        tile.bind(ObdPidRegistry.byKey("rpm"), now);
        now.putValue(ObdPidRegistry.byKey("rpm"), 1726f, null);
        // Running the posted update lets the tile show the value, formatted as ": 1726|" among the
        // joined texts.
        ShadowLooper.idleMainLooper();
        assertTrue(texts(tile), texts(tile).contains(": 1726|"));
    }

    @Test
    public void aTapOnARemoteWithNoKeysBoundIsAShortPress() {
        com.renvaren.dmdplayground.devices.remote.RemoteKeyHandler keys =
                new com.renvaren.dmdplayground.devices.remote.RemoteKeyHandler(RuntimeEnvironment.getApplication());
        // The generic remote starts with no key bound.
        keys.setKeyMap(new com.renvaren.dmdplayground.devices.remote.RemoteKeyMap(RuntimeEnvironment.getApplication(),
                com.renvaren.dmdplayground.devices.remote.RemoteKeyMap.DEVICE_GENERIC));
        // The Proxy listener records each method name it gets. It returns false from boolean
        // methods and null from the others.
        List<String> calls = new ArrayList<>();
        keys.setListener((com.renvaren.dmdplayground.devices.remote.RemoteKeyHandler.ActionListener)
                java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
                        new Class<?>[]{com.renvaren.dmdplayground.devices.remote.RemoteKeyHandler.ActionListener.class},
                        (proxy, m, args) -> {
                            calls.add(m.getName());
                            return m.getReturnType() == boolean.class ? false : null;
                        }));
        // ENTER has no binding on the generic remote. The two-second idle passes any long-press
        // delay, so a long press would have fired if it were armed.
        keys.onKeyDown(android.view.KeyEvent.KEYCODE_ENTER);
        keys.onKeyUp(android.view.KeyEvent.KEYCODE_ENTER);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertTrue(calls.toString(), calls.contains("onShortPress"));
        assertFalse(calls.toString(), calls.contains("onLongPressCancel"));
    }

    /** The companion app declares the keypress permission the receiver gates on. */
    private static void companionAppMaySend() {
        // Declares the keypress permission under the companion app's package, then grants it to
        // the app, since the receiver only accepts broadcasts that hold it.
        PermissionInfo send = new PermissionInfo();
        send.name = "com.renvaren.wireddevices.permission.SEND_KEYPRESS";
        send.packageName = "com.renvaren.wireddevices";
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addPermissionInfo(send);
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(send.name);
    }

    /** A keypress broadcast of the companion app from Remote 2. */
    private static void remote2(Context c, String extra, Object value) {
        Intent i = new Intent("com.renvaren.wireddevices.keypress").putExtra("deviceName", "Remote2");
        // The extra is put as a String or an int. Any other value type fails the int cast.
        c.sendBroadcast(value instanceof String ? i.putExtra(extra, (String) value) : i.putExtra(extra, (int) value));
    }

    /**
     * The app started, the companion app allowed to send, the map section shown. Frames come only
     * as the looper's clock advances: the pan loop times itself by System.nanoTime, which is the
     * host's here, against the frames' times, which are Robolectric's.
     */
    private static MainActivity startOnTheMap() {
        // Must run before the activity starts, so the map's frames are driven only by the looper
        // clock.
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);
        companionAppMaySend();
        MainActivity a = Shots.start().get();
        tap(a, a.getString(R.string.sections_home_title));
        tap(a, a.getString(R.string.sections_map_title));
        return a;
    }

    @Test
    public void remoteKeysFromTheCompanionAppZoomTheMapAndFocusTheMenu() throws Exception {
        MainActivity a = startOnTheMap();
        ModulesManager mm = DMDApplication.getModulesManager();
        org.oscim.map.Map vtm = mm.getMapModule().getMap();
        // The position before the keys, against which the zoom steps are counted.
        MapPosition before = vtm.getMapPosition();

        // Remote 2: zoom-in key (136) pressed and released.
        a.sendBroadcast(new Intent("com.renvaren.wireddevices.keypress").putExtra("deviceName", "Remote2").putExtra("key_press", 136));
        a.sendBroadcast(new Intent("com.renvaren.wireddevices.keypress").putExtra("deviceName", "Remote2").putExtra("key_release", 136));
        waitFor("map zoomed in", 4000, () -> vtm.getMapPosition().getZoomLevel() == before.getZoomLevel() + 1);

        // The head unit's own zoom-in button (168) does the same through the device buttons map.
        long t = android.os.SystemClock.uptimeMillis();
        // Down and up 50 ms apart on the head unit's key 168, dispatched through the activity
        // rather than broadcast.
        a.dispatchKeyEvent(new android.view.KeyEvent(t, t, android.view.KeyEvent.ACTION_DOWN, 168, 0, 0, 1, 0, 0,
                android.view.InputDevice.SOURCE_KEYBOARD));
        a.dispatchKeyEvent(new android.view.KeyEvent(t, t + 50, android.view.KeyEvent.ACTION_UP, 168, 0, 0, 1, 0, 0,
                android.view.InputDevice.SOURCE_KEYBOARD));
        waitFor("map zoomed in again", 4000, () -> vtm.getMapPosition().getZoomLevel() == before.getZoomLevel() + 2);

        // Enter held past the long press: the section menu takes focus.
        a.sendBroadcast(new Intent("com.renvaren.wireddevices.keypress").putExtra("deviceName", "Remote2").putExtra("key_press", 66));
        waitFor("menu focus", 4000, () -> mm.isMenuFocusActive());
        a.sendBroadcast(new Intent("com.renvaren.wireddevices.keypress").putExtra("deviceName", "Remote2").putExtra("key_release", 66));
    }

    @Test
    public void remoteKeysPanTheMapToggleFollowRunButtonBindingsAndOpenTheRemoteMenu() throws Exception {
        // The PAGE_UP binding is stored before start, so the generic remote's key map loads with
        // it.
        new com.renvaren.dmdplayground.devices.remote.RemoteKeyMap(RuntimeEnvironment.getApplication(),
                "Generic Remote Controller").setMappedKey(
                com.renvaren.dmdplayground.devices.remote.RemoteKeyMap.Function.MAP_PAN_UP, 92);  // PAGE_UP
        MainActivity a = startOnTheMap();
        ModulesManager mm = DMDApplication.getModulesManager();
        org.oscim.map.Map vtm = mm.getMapModule().getMap();
        double lat = vtm.getMapPosition().getLatitude();

        // A keyboard's PAGE_UP, bound to map pan up, moves the map north.
        long t = android.os.SystemClock.uptimeMillis();
        for (int action : new int[]{android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.ACTION_UP}) {
            // Both down and up must be consumed by the activity.
            assertTrue(a.dispatchKeyEvent(new android.view.KeyEvent(t, t, action, 92, 0, 0, 1, 0, 0,
                    android.view.InputDevice.SOURCE_KEYBOARD)));
        }
        // The latitude must grow by more than 1e-4, a move north beyond rounding.
        waitFor("the map panned north", 4000, () -> vtm.getMapPosition().getLatitude() > lat + 1e-4);

        // Remote 2 leaves 168 free: the head unit's binding of that button (zoom in) runs.
        int zoom = vtm.getMapPosition().getZoomLevel();
        remote2(a, "key_press", 168);
        remote2(a, "key_release", 168);
        waitFor("map zoomed in", 4000, () -> vtm.getMapPosition().getZoomLevel() == zoom + 1);

        // Enter, a short press: follow mode toggles on.
        com.renvaren.dmdplayground.map.MapFollowManager follow = mm.getMapModule().getFollowManager();
        com.renvaren.dmdplayground.map.MapFollowManager.FollowMode off =
                com.renvaren.dmdplayground.map.MapFollowManager.FollowMode.NOT_FOLLOWING;
        assertEquals(off, follow.getCurrentMode());
        // A short ENTER press toggles follow mode away from NOT_FOLLOWING.
        remote2(a, "key_press", 66);
        remote2(a, "key_release", 66);
        waitFor("following", 4000, () -> follow.getCurrentMode() != off);

        // Escape held: the remote's menu of quick actions; its Screen Touch locks the screen.
        fromTheRemoteMenu(a, "Screen Touch");
        // Screen Touch sets the manager's touchLocked flag.
        assertTrue((boolean) field(mm, "touchLocked"));
    }

    /** Escape held on Remote 2 opens the remote's menu of quick actions; the row {@code label} is picked. */
    private static void fromTheRemoteMenu(MainActivity a, String label) throws Exception {
        // The 111 key is held until the menu shows the label, then released before the tap.
        remote2(a, "key_press", 111);
        waitFor("the remote menu", 4000, () -> Shots.find(a.getWindow().getDecorView(), label) != null);
        remote2(a, "key_release", 111);
        tap(a, label);
    }

    @Test
    public void theRemoteMenusActionsReachTheMapTripsMediaSectionsRecorderAndSavedLocations() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        MainActivity a = startOnTheMap();
        ModulesManager mm = DMDApplication.getModulesManager();
        org.oscim.map.Map vtm = mm.getMapModule().getMap();
        // The layer count before the satellite action, which adds exactly one layer.
        int layers = vtm.layers().size();
        fromTheRemoteMenu(a, "ESRI Satellite");
        waitFor("the satellite layer on the map", 4000, () -> vtm.layers().size() == layers + 1);

        fromTheRemoteMenu(a, a.getString(R.string.quick_action_trip_switch));
        // The trip switch moves the selected trip to 1.
        assertEquals(1, mm.getGpsModule().getSelectedTrip());

        fromTheRemoteMenu(a, "Play / Pause");
        List<android.view.KeyEvent> keys = Shadows.shadowOf(app.getSystemService(android.media.AudioManager.class))
                .getDispatchedMediaKeyEvents();
        // Two media key events are dispatched, and the second carries PLAY_PAUSE.
        assertEquals(2, keys.size());
        assertEquals(android.view.KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, keys.get(1).getKeyCode());

        fromTheRemoteMenu(a, "Go to Device Home");
        // Going to device home starts an activity with the HOME category.
        assertTrue(Shadows.shadowOf(a).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));

        // A fixed action: from the map to the home section.
        fromTheRemoteMenu(a, "Map \u2194 Home");
        // The fixed action switches the current section to home.
        assertEquals(ModulesManager.SECTION_HOME, (int) field(mm, "currentSection"));

        fromTheRemoteMenu(a, "GPX Recorder");
        // The recorder opens, and its record button label is shown.
        assertNotNull(Shots.find(a.getWindow().getDecorView(), a.getString(R.string.gpx_recorder_record)));

        // The fix saved as a location, named by its coordinates.
        mm.getGpsModule().injectMockLocation(NavigationTest.fix(45.50, 6.50, 0f, 0f));
        fromTheRemoteMenu(a, "Quick Save Location");
        waitFor("the saved location", 4000, () -> {
            for (com.renvaren.dmdplayground.hub.HubLocation l : new com.renvaren.dmdplayground.hub.HubLocationStore(app)
                    .getAllLocations()) if ("45.500000, 6.500000".equals(l.getTitle())) return true;
            return false;
        });
    }

    @Test
    public void theRemoteMenuTurnsTheNavigationBackThenFinishesIt() throws Exception {
        Shadows.shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity a = startOnTheMap();
        ModulesManager mm = DMDApplication.getModulesManager();
        // The offline routing engine's tile for the area (see NavigationTest), in this app's map folder.
        com.renvaren.dmdplayground.map.offline.MapStorageLocator.invalidate();
        java.io.File tile = new java.io.File(
                com.renvaren.dmdplayground.map.offline.MapStorageLocator.getActiveMapRoot(a), "Routing/E5_N45.rd5");
        tile.getParentFile().mkdirs();
        java.nio.file.Files.write(tile.toPath(), "tile".getBytes());
        mm.getGpsModule().injectMockLocation(NavigationTest.fix(45.50, 6.50, 0f, 0f));
        // The destination lies north of the fix. The route may take up to 20 s to appear.
        mm.startNavigationFromExternal(45.52, 6.50, "Col");
        waitFor("the route", 20000, mm::isNavigating);

        // Halfway the rider turns back: the route leads from the fix back to the start.
        mm.getGpsModule().injectMockLocation(NavigationTest.fix(45.51, 6.50, 0f, 0f));
        fromTheRemoteMenu(a, "Invert Route/Track Direction");
        waitFor("the route back", 20000, () -> {
            try {
                // After the inversion, navVia holds two points: the halfway fix, then the original
                // start.
                List<?> via = (List<?>) field(mm, "navVia");
                return via.size() == 2 && ((com.renvaren.dmdplayground.map.gpx.GpxPoint) via.get(0)).getLat() == 45.51
                        && ((com.renvaren.dmdplayground.map.gpx.GpxPoint) via.get(1)).getLat() == 45.50;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });

        // Finishing stops navigation at once, with no wait needed.
        fromTheRemoteMenu(a, "Finish Active Navigation");
        assertFalse(mm.isNavigating());
    }

    @Test
    public void aRemotesJoystickPansTheMap() throws Exception {
        MainActivity a = startOnTheMap();
        org.oscim.map.Map vtm = DMDApplication.getModulesManager().getMapModule().getMap();
        org.oscim.core.MapPosition from = vtm.getMapPosition();
        // Up and left at once (as arrow keys it would be up only); the pan may wrap round the world
        // westwards, so east-west is only checked to move.
        remote2(a, "joy", "U3L3");
        waitFor("the map panned north-west", 4000, () -> vtm.getMapPosition().getLatitude() > from.getLatitude() + 1e-4
                && Math.abs(vtm.getMapPosition().getLongitude() - from.getLongitude()) > 1e-4);
    }

    /**
     * Stand-in ELM327 dongle on the other end of the RFCOMM socket: reads each command up to CR
     * and answers as the adapter does, ending with the '>' prompt. The car supports RPM (0C) and
     * coolant (05) and has one stored trouble code.
     */
    private static final class Elm327Peer extends Thread {
        /**
         * fromApp reads what the app writes to the socket, and toApp feeds what the app reads.
         */
        private final java.io.InputStream fromApp;
        private final java.io.OutputStream toApp;
        /**
         * Synchronized, because the peer thread adds commands while the test thread reads them.
         */
        final List<String> commands = java.util.Collections.synchronizedList(new ArrayList<>());

        Elm327Peer(org.robolectric.shadows.ShadowBluetoothSocket socket) {
            super("elm327-peer");
            // A daemon thread, so a read still blocked at the end of the test does not keep the
            // JVM running.
            setDaemon(true);
            fromApp = socket.getOutputStreamSink();
            toApp = socket.getInputStreamFeeder();
        }

        static String answer(String cmd) {
            // Spaces and case are dropped first, so "01 0C" and "010c" get the same answer. AT
            // commands not listed answer OK, and unknown requests answer NO DATA.
            String c = cmd.replace(" ", "").toUpperCase(java.util.Locale.ROOT);
            if (c.equals("ATZ") || c.equals("ATI")) return "ELM327 v1.5";
            if (c.equals("ATDPN")) return "A6";
            if (c.equals("ATRV")) return "12.6V";
            if (c.startsWith("AT")) return "OK";
            switch (c) {
                case "0100": return "41 00 08 18 00 01";   // 05, 0C, 0D and the 0120 block
                case "0120": return "41 20 00 00 00 00";
                case "010C": return "41 0C 1A F8";          // 1726 rpm
                case "0105": return "41 05 5A";             // 50 degC
                case "010D": return "41 0D";                // truncated reply
                case "03": return "43 01 01 33 00 00 00";   // P0133
                default: return "NO DATA";
            }
        }

        @Override
        public void run() {
            StringBuilder line = new StringBuilder();
            try {
                int b;
                while ((b = fromApp.read()) >= 0) {
                    // A command ends only at CR. Other bytes, LF included, are appended and then
                    // removed by trim.
                    if (b != '\r') {
                        line.append((char) b);
                        continue;
                    }
                    String cmd = line.toString().trim();
                    line.setLength(0);
                    // A bare CR yields an empty command, which is neither recorded nor answered.
                    if (cmd.isEmpty()) continue;
                    commands.add(cmd);
                    // Each reply ends with two CRs and the '>' prompt, the form the app reads
                    // replies in.
                    toApp.write((answer(cmd) + "\r\r>").getBytes(java.nio.charset.StandardCharsets.US_ASCII));
                    toApp.flush();
                }
            } catch (java.io.IOException ignored) {
                // The app closed the link.
            }
        }
    }

    @Test
    public void obdDongleInitsScansPollsAndReadsTroubleCodes() throws Exception {
        BluetoothAdapter adapter = bluetoothOn();
        String mac = "00:1D:A5:68:98:8B";
        // The dongle is stored as paired before start, so the OBD client dials it.
        new com.renvaren.dmdplayground.devices.DeviceStore(RuntimeEnvironment.getApplication()).addDevice(
                new com.renvaren.dmdplayground.devices.DeviceStore.DeviceEntry(
                        com.renvaren.dmdplayground.devices.DeviceStore.DeviceType.OBD2, "OBDII", mac));
        org.robolectric.android.controller.ActivityController<MainActivity> c = Shots.start();
        MainActivity a = c.get();
        ModulesManager mm = DMDApplication.getModulesManager();
        com.renvaren.dmdplayground.devices.remote.obd.ObdClient obd =
                (com.renvaren.dmdplayground.devices.remote.obd.ObdClient) field(mm, "obdClient");
        // The client dials the paired dongle once Bluetooth is granted; the peer takes the socket.
        Object transport = privateField(obd, "transport");
        // The peer can only attach after the client has created its RFCOMM socket.
        waitFor("RFCOMM socket", 5000, () -> privateFieldOrNull(transport, "socket") != null);
        Elm327Peer peer = new Elm327Peer(Shadows.shadowOf((android.bluetooth.BluetoothSocket) privateField(transport, "socket")));
        peer.start();

        // Up to 20 s, covering the reset, setup and PID scan before RPM is polled.
        waitFor("RPM polled", 20000, () -> {
            com.renvaren.dmdplayground.devices.remote.obd.ObdSensorState st = obd.getRepository().get("rpm");
            return st != null && st.isDisplayable();
        });
        // 0x1AF8 is 6904, and divided by 4 it gives 1726 rpm.
        assertEquals(1726f, obd.getRepository().get("rpm").value, 0.5f);
        assertTrue(peer.commands.contains("ATZ"));
        // Support comes from the 0100 reply: coolant is listed and intake air temperature is not.
        assertTrue(obd.getRepository().isSupported("coolant_temp"));
        assertFalse(obd.getRepository().isSupported("intake_air_temp"));
        waitFor("coolant polled", 10000, () -> obd.getRepository().get("coolant_temp") != null
                && obd.getRepository().get("coolant_temp").isDisplayable());
        // 0x5A is 90, and minus 40 it gives 50 °C.
        assertEquals(50f, obd.getRepository().get("coolant_temp").value, 0.5f);
        // The truncated speed reply gives no value.
        com.renvaren.dmdplayground.devices.remote.obd.ObdSensorState speed = obd.getRepository().get("vehicle_speed");
        // The truncated 0D reply leaves speed either absent or not displayable.
        assertTrue(speed == null || !speed.isDisplayable());

        // The stored code lights the check-engine icon of the devices bar.
        devices_menu menu = (devices_menu) field(mm, "devicesMenu");
        // The 03 reply carries one code, which turns the bar's MIL state to ERROR.
        waitFor("MIL on", 10000, () -> privateFieldOrNull(menu, "milState") == devices_menu.MilState.ERROR);
        assertTrue(peer.commands.contains("03"));
        List<String> codes = java.util.Collections.synchronizedList(new ArrayList<>());
        // The callback may run on another thread, so the codes go into a synchronized list.
        obd.readStoredDtcs(list -> { for (com.renvaren.dmdplayground.devices.remote.obd.protocol.ObdDtcReader.Dtc d : list) codes.add(d.code); });
        waitFor("codes read", 5000, () -> !codes.isEmpty());
        assertEquals(List.of("P0133"), codes);

        // A tap on the OBD row opens the full grid, live; its back button brings the rows back.
        tap(a, a.getString(R.string.sections_home_title));
        tap(a, a.getString(R.string.sections_devices_title));
        ViewGroup rows = (ViewGroup) field(mm, "deviceRowsList");
        // The OBD row's click replaces the rows in panel3 with the full grid.
        row(rows, DeviceRowOrder.Row.OBD).performClick();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        View panel = a.findViewById(R.id.panel3);
        String grid = texts(panel);
        assertTrue(grid, grid.contains(a.getString(R.string.obd2_fullscreen_title)));
        waitFor("live badge", 3000, () -> texts(panel).contains(a.getString(R.string.obd2_live)));
        // backButton finds the grid header's only image button, which returns to the rows.
        backButton(panel).performClick();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertTrue(rows.isShown());

        // In the background the client rests; back in front it picks up the link again.
        c.pause().stop();
        assertEquals(Boolean.TRUE, privateField(obd, "backgroundSuspended"));
        c.start().resume();
        assertEquals(Boolean.FALSE, privateField(obd, "backgroundSuspended"));
    }

    /**
     * Reads a field declared on o's own runtime class. Inherited fields are not found.
     */
    private static Object privateField(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /**
     * Any reflection failure returns null, so waitFor keeps polling until the field exists and is
     * set.
     */
    private static Object privateFieldOrNull(Object o, String name) {
        try {
            return privateField(o, name);
        } catch (Exception e) {
            return null;
        }
    }

    @Test
    public void fuelRangeGoesDownWithTheOdometerOnItsRow() throws Exception {
        MainActivity a = Shots.start().get();
        ModulesManager mm = DMDApplication.getModulesManager();
        tap(a, a.getString(R.string.sections_home_title));
        tap(a, a.getString(R.string.sections_devices_title));
        com.renvaren.dmdplayground.devices.fuel.FuelSimulator fuel =
                (com.renvaren.dmdplayground.devices.fuel.FuelSimulator) field(mm, "fuelSimulator");
        // A 300 km range, starting full.
        fuel.setCapacityKm(300);
        fuel.resetToFull();
        // The GPS module reports its odometer as it counts distance.
        com.renvaren.dmdplayground.map.GPS.OdometerListener odo = (com.renvaren.dmdplayground.map.GPS.OdometerListener)
                privateField(field(mm, "gpsModule"), "odometerListener");
        // The first update sets the baseline. The second is 42.5 further on, so 300 - 42.5 =
        // 257.5.
        odo.onOdometerUpdate(1000f, 10f, 0f);
        odo.onOdometerUpdate(1042.5f, 52.5f, 0f);
        assertEquals(257.5, fuel.getRemainingKm(), 1e-6);
        // A counter that went back re-baselines without using fuel.
        odo.onOdometerUpdate(5f, 0f, 0f);
        odo.onOdometerUpdate(10f, 5f, 0f);
        assertEquals(252.5, fuel.getRemainingKm(), 1e-6);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        ViewGroup rows = (ViewGroup) field(mm, "deviceRowsList");
        String shown = texts(row(rows, DeviceRowOrder.Row.FUEL));
        // The row shows the remaining range formatted by UnitUtils.distance.
        assertTrue(shown, shown.contains(com.renvaren.dmdplayground.utils.UnitUtils.distance(252.5)));
    }

    @Test
    public void canCableStatusFromTheCompanionAppReachesItsRow() throws Exception {
        // The cable is stored under the address "wired-can", and it has no Bluetooth side.
        new com.renvaren.dmdplayground.devices.DeviceStore(RuntimeEnvironment.getApplication()).addDevice(
                new com.renvaren.dmdplayground.devices.DeviceStore.DeviceEntry(
                        com.renvaren.dmdplayground.devices.DeviceStore.DeviceType.CAN_CABLE, "CAN cable", "wired-can"));
        MainActivity a = Shots.start().get();
        ModulesManager mm = DMDApplication.getModulesManager();
        tap(a, a.getString(R.string.sections_home_title));
        tap(a, a.getString(R.string.sections_devices_title));
        ViewGroup rows = (ViewGroup) field(mm, "deviceRowsList");
        View canRow = row(rows, DeviceRowOrder.Row.CAN_CABLE);
        // The CAN cable shows in an obd_devices_row, which holds the same receiver as the manager.
        assertTrue(canRow instanceof obd_devices_row);
        com.renvaren.dmdplayground.devices.remote.can.CanCableReceiver can =
                (com.renvaren.dmdplayground.devices.remote.can.CanCableReceiver) privateField(canRow, "canReceiver");
        assertSame(field(mm, "canCableReceiver"), can);

        // A status broadcast with present and connected set marks the cable connected. A second
        // one with both false marks it gone.
        a.sendBroadcast(new Intent("com.renvaren.wireddevices.can").putExtra("type", "status")
                .putExtra("present", true).putExtra("connected", true));
        waitFor("cable connected", 3000, can::isConnected);
        assertTrue(can.isPresent());
        a.sendBroadcast(new Intent("com.renvaren.wireddevices.can").putExtra("type", "status")
                .putExtra("present", false).putExtra("connected", false));
        waitFor("cable gone", 3000, () -> !can.isPresent());
    }

    @Test
    public void powerBoxConnectsOverUartAndShowsItsSwitchesOnTheRow() throws Exception {
        BluetoothAdapter adapter = bluetoothOn();
        String mac = "E4:5F:01:AA:BB:CC";
        new com.renvaren.dmdplayground.devices.DeviceStore(RuntimeEnvironment.getApplication()).addDevice(
                new com.renvaren.dmdplayground.devices.DeviceStore.DeviceEntry(
                        com.renvaren.dmdplayground.devices.DeviceStore.DeviceType.DMD_POWERBOX, "PowerBox", mac));
        MainActivity a = Shots.start().get();
        ModulesManager mm = DMDApplication.getModulesManager();
        tap(a, a.getString(R.string.sections_home_title));
        tap(a, a.getString(R.string.sections_devices_title));
        com.renvaren.dmdplayground.devices.powerbox.PowerBoxClient box =
                (com.renvaren.dmdplayground.devices.powerbox.PowerBoxClient) field(mm, "powerBoxClient");
        // The client opens its GATT link once the devices section starts it.
        waitFor("GATT link", 3000, () -> privateFieldOrNull(box, "gatt") != null);
        android.bluetooth.BluetoothGatt gatt = (android.bluetooth.BluetoothGatt) privateField(box, "gatt");

        // The box: Nordic UART service, RX written by the app, TX notified with a CCCD.
        java.util.UUID svc = com.renvaren.dmdplayground.devices.powerbox.PowerBoxClient.RX_SERVICE_UUID;
        // The service the client looks for, with a writable RX and a notifying TX that has a CCCD
        // for the subscription.
        android.bluetooth.BluetoothGattService uart = new android.bluetooth.BluetoothGattService(svc,
                android.bluetooth.BluetoothGattService.SERVICE_TYPE_PRIMARY);
        android.bluetooth.BluetoothGattCharacteristic rx = new android.bluetooth.BluetoothGattCharacteristic(
                com.renvaren.dmdplayground.devices.powerbox.PowerBoxClient.RX_CHAR_UUID,
                android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE, android.bluetooth.BluetoothGattCharacteristic.PERMISSION_WRITE);
        android.bluetooth.BluetoothGattCharacteristic tx = new android.bluetooth.BluetoothGattCharacteristic(
                com.renvaren.dmdplayground.devices.powerbox.PowerBoxClient.TX_CHAR_UUID,
                android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        android.bluetooth.BluetoothGattDescriptor cccd = new android.bluetooth.BluetoothGattDescriptor(
                java.util.UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                android.bluetooth.BluetoothGattDescriptor.PERMISSION_WRITE);
        tx.addDescriptor(cccd);
        uart.addCharacteristic(rx);
        uart.addCharacteristic(tx);
        org.robolectric.shadows.ShadowBluetoothGatt sg = Shadows.shadowOf(gatt);
        sg.addDiscoverableService(uart);
        // Lets the shadow accept the client's notification request on TX.
        sg.allowCharacteristicNotification(tx);
        android.bluetooth.BluetoothGattCallback cb = sg.getGattCallback();
        cb.onConnectionStateChange(gatt, 0, android.bluetooth.BluetoothProfile.STATE_CONNECTED);
        // Discovery and the descriptor write are delivered only when the client has not already
        // passed them, so each step runs once either way.
        if (privateFieldOrNull(box, "rxChar") == null) cb.onServicesDiscovered(gatt, 0);
        if (!box.isConnected()) cb.onDescriptorWrite(gatt, cccd, 0);
        assertTrue(box.isConnected());
        // Once connected, the client's first write is the state request "?\n".
        assertEquals("?\n", new String(sg.getLatestWrittenBytes(), java.nio.charset.StandardCharsets.US_ASCII));

        // The box answers the state request in two notifications, split mid-line.
        tx.setValue("S1=1\nN1=Lights\nC1=".getBytes(java.nio.charset.StandardCharsets.US_ASCII));
        cb.onCharacteristicChanged(gatt, tx);
        tx.setValue("1\nP=2\nI=0\n".getBytes(java.nio.charset.StandardCharsets.US_ASCII));
        cb.onCharacteristicChanged(gatt, tx);
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        View row = row((ViewGroup) field(mm, "deviceRowsList"), DeviceRowOrder.Row.POWER_BOX);
        // S1=1 with N1=Lights shows the switch as Lights, ON.
        assertTrue(texts(row), texts(row).contains("Lights|TextView: ON"));

        // A tap on the switch asks the box to toggle it.
        tap(a, "Lights");
        // Tapping the switch writes the toggle command "T1\n".
        assertEquals("T1\n", new String(sg.getLatestWrittenBytes(), java.nio.charset.StandardCharsets.US_ASCII));
    }

    /**
     * Builds a characteristic with no permissions. When cccd is true, it also adds a writable 2902
     * descriptor so the client can subscribe.
     */
    private static android.bluetooth.BluetoothGattCharacteristic gattChar(String uuid, int props, boolean cccd) {
        android.bluetooth.BluetoothGattCharacteristic c = new android.bluetooth.BluetoothGattCharacteristic(
                java.util.UUID.fromString(uuid), props, 0);
        if (cccd) {
            c.addDescriptor(new android.bluetooth.BluetoothGattDescriptor(
                    java.util.UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                    android.bluetooth.BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        return c;
    }

    @Test
    public void goproHandshakesTogglesRecordingAndItsRowFollows() throws Exception {
        BluetoothAdapter adapter = bluetoothOn();
        String mac = "F6:12:34:56:78:9A";
        new com.renvaren.dmdplayground.devices.DeviceStore(RuntimeEnvironment.getApplication()).addDevice(
                new com.renvaren.dmdplayground.devices.DeviceStore.DeviceEntry(
                        com.renvaren.dmdplayground.devices.DeviceStore.DeviceType.GOPRO_CAMERA, "GoPro Hero", mac));
        MainActivity a = Shots.start().get();
        ModulesManager mm = DMDApplication.getModulesManager();
        tap(a, a.getString(R.string.sections_home_title));
        tap(a, a.getString(R.string.sections_devices_title));
        com.renvaren.dmdplayground.devices.camera.gopro.GoproCameraClient gopro =
                (com.renvaren.dmdplayground.devices.camera.gopro.GoproCameraClient)
                        ((java.util.Map<?, ?>) field(mm, "cameraClients")).get(mac);
        Object transport = privateField(gopro, "transport");
        waitFor("GATT link", 5000, () -> privateFieldOrNull(transport, "gatt") != null);
        android.bluetooth.BluetoothGatt gatt = (android.bluetooth.BluetoothGatt) privateField(transport, "gatt");

        // The camera: service FEA6 with command and query channels, each a write and a notify.
        String sfx = "-aa8d-11e3-9046-0002a5d5c51b";
        android.bluetooth.BluetoothGattService svc = new android.bluetooth.BluetoothGattService(
                java.util.UUID.fromString("0000fea6-0000-1000-8000-00805f9b34fb"),
                android.bluetooth.BluetoothGattService.SERVICE_TYPE_PRIMARY);
        int write = android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE;
        int notify = android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY;
        // Only the two notifying channels get a CCCD, since the write channels are never
        // subscribed.
        android.bluetooth.BluetoothGattCharacteristic cmdRsp = gattChar("b5f90073" + sfx, notify, true);
        android.bluetooth.BluetoothGattCharacteristic queryRsp = gattChar("b5f90077" + sfx, notify, true);
        svc.addCharacteristic(gattChar("b5f90072" + sfx, write, false));
        svc.addCharacteristic(cmdRsp);
        svc.addCharacteristic(gattChar("b5f90076" + sfx, write, false));
        svc.addCharacteristic(queryRsp);
        org.robolectric.shadows.ShadowBluetoothGatt sg = Shadows.shadowOf(gatt);
        sg.addDiscoverableService(svc);
        android.bluetooth.BluetoothGattCallback cb = sg.getGattCallback();
        // The order is connect, discover, then both descriptor writes. After the second one the
        // client sends its handshake.
        cb.onConnectionStateChange(gatt, 0, android.bluetooth.BluetoothProfile.STATE_CONNECTED);
        cb.onServicesDiscovered(gatt, 0);
        cb.onDescriptorWrite(gatt, cmdRsp.getDescriptors().get(0), 0);
        cb.onDescriptorWrite(gatt, queryRsp.getDescriptors().get(0), 0);
        waitFor("handshake sent", 3000, () -> gopro.getState()
                == com.renvaren.dmdplayground.devices.camera.gopro.GoproCameraClient.State.HANDSHAKING);

        // Reply to the status registration (0x53): not encoding, 85 %, card in, 3600 s left.
        queryRsp.setValue(new byte[]{17, 0x53, 0, 10, 1, 0, 70, 1, 85, 33, 1, 0, 35, 4, 0, 0, 0x0E, 0x10});
        cb.onCharacteristicChanged(gatt, queryRsp);
        waitFor("ready", 3000, () -> gopro.getState()
                == com.renvaren.dmdplayground.devices.camera.gopro.GoproCameraClient.State.READY);
        assertEquals(85, gopro.getBatteryPercent());
        assertEquals(3600, gopro.getRemainRecordTimeSeconds());

        // The row's record button sends the shutter; the camera pushes encoding = 1.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        ViewGroup cameraRow = (ViewGroup) row((ViewGroup) field(mm, "deviceRowsList"), DeviceRowOrder.Row.CAMERAS);
        cameraRow.getChildAt(cameraRow.getChildCount() - 1).performClick();
        // The record button writes the shutter command {3, 1, 1, 1}.
        waitFor("shutter written", 3000, () -> java.util.Arrays.equals(new byte[]{3, 0x01, 0x01, 0x01}, sg.getLatestWrittenBytes()));
        // The camera's push, again prefixed by the count of following bytes (5), ends with the
        // encoding value 1.
        queryRsp.setValue(new byte[]{5, (byte) 0x93, 0, 10, 1, 1});
        cb.onCharacteristicChanged(gatt, queryRsp);
        waitFor("recording", 3000, gopro::isRecording);
        waitFor("row shows recording", 3000, () -> texts(row((ViewGroup) privateFieldOrNull(mm, "deviceRowsList"),
                DeviceRowOrder.Row.CAMERAS)).contains(a.getString(R.string.devices_gopro_status_recording)));
    }

    /**
     * Writes one attribute: the id byte, a 16-bit little-endian length, then UTF-8 text. "On my
     * way" (9 bytes) with id 3 gives 3, 9, 0 and then the text. Lengths above 65535 lose their
     * high bits.
     */
    private static void attr(java.io.ByteArrayOutputStream b, int id, String v) {
        byte[] t = v.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        b.write(id);
        b.write(t.length & 0xFF);
        b.write(t.length >> 8);
        b.write(t, 0, t.length);
    }

    /** A bonded iPhone whose ANCS service the started app has connected to and subscribed to. */
    private static final class AncsPhone {
        final ModulesManager mm;
        final android.bluetooth.BluetoothGatt gatt;
        final android.bluetooth.BluetoothGattCharacteristic source;
        final android.bluetooth.BluetoothGattCharacteristic data;
        final org.robolectric.shadows.ShadowBluetoothGatt sg;
        final android.bluetooth.BluetoothGattCallback cb;

        AncsPhone() throws Exception {
            BluetoothAdapter adapter = bluetoothOn();
            String mac = "5C:1D:D9:00:11:22";
            android.bluetooth.BluetoothDevice phone = adapter.getRemoteDevice(mac);
            // The bond is set on the device and on the adapter's bonded set, so the app treats the
            // phone as bonded.
            Shadows.shadowOf(phone).setBondState(android.bluetooth.BluetoothDevice.BOND_BONDED);
            Shadows.shadowOf(adapter).setBondedDevices(java.util.Collections.singleton(phone));
            new com.renvaren.dmdplayground.devices.DeviceStore(RuntimeEnvironment.getApplication()).addDevice(
                    new com.renvaren.dmdplayground.devices.DeviceStore.DeviceEntry(
                            com.renvaren.dmdplayground.devices.DeviceStore.DeviceType.IPHONE, "iPhone", mac));
            Shots.start();
            mm = DMDApplication.getModulesManager();
            // The app opens the GATT on its own, and the first recorded GATT is the one that gets
            // driven.
            waitFor("ANCS GATT", 5000, () -> !Shadows.shadowOf(phone).getBluetoothGatts().isEmpty());
            gatt = Shadows.shadowOf(phone).getBluetoothGatts().get(0);

            // The phone: ANCS with Notification Source, Data Source (both notify) and Control Point.
            android.bluetooth.BluetoothGattService ancs = new android.bluetooth.BluetoothGattService(
                    java.util.UUID.fromString("7905F431-B5CE-4E99-A40F-4B1E122D00D0"),
                    android.bluetooth.BluetoothGattService.SERVICE_TYPE_PRIMARY);
            int notify = android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY;
            source = gattChar("9fbf120d-6301-42d9-8c58-25e699a21dbd", notify, true);
            data = gattChar("22eac6e9-24d6-4bb5-be44-b36ace7c7bfb", notify, true);
            ancs.addCharacteristic(source);
            ancs.addCharacteristic(data);
            ancs.addCharacteristic(gattChar("69d1d8f3-45e1-49a8-9821-9bbdfdaad9d9",
                    android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE, false));
            sg = Shadows.shadowOf(gatt);
            sg.addDiscoverableService(ancs);
            cb = sg.getGattCallback();
            // Connected: after the encryption delay the app discovers the services and subscribes to
            // Data Source, then Notification Source; then waits out the phone's backlog replay.
            cb.onConnectionStateChange(gatt, 0, android.bluetooth.BluetoothProfile.STATE_CONNECTED);
            // Two idles, first 2 s and then 5 s, run the delay, the subscriptions and the backlog
            // wait before any notification is sent.
            ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
            ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        }
    }

    @Test
    public void iphoneNotificationsOverAncsReachTheHomeNotifications() throws Exception {
        AncsPhone phone = new AncsPhone();
        // A new social (category 4) notification with UID 7: the app asks for its attributes.
        phone.source.setValue(new byte[]{0, 0, 4, 1, 7, 0, 0, 0});
        phone.cb.onCharacteristicChanged(phone.gatt, phone.source);
        // The request starts with command 0 and UID 7, and must be at least five bytes long.
        waitFor("attribute request", 3000, () -> phone.sg.getLatestWrittenBytes() != null
                && phone.sg.getLatestWrittenBytes().length >= 5 && phone.sg.getLatestWrittenBytes()[0] == 0
                && phone.sg.getLatestWrittenBytes()[1] == 7);
        java.io.ByteArrayOutputStream reply = new java.io.ByteArrayOutputStream();
        // The reply header repeats command 0 and UID 7 as four little-endian bytes. It is followed
        // by the app id, title and message attributes, with ids 0, 1 and 3.
        reply.write(new byte[]{0, 7, 0, 0, 0}, 0, 5);
        attr(reply, 0, "net.whatsapp.WhatsApp");
        attr(reply, 1, "Ana");
        attr(reply, 3, "On my way");
        phone.data.setValue(reply.toByteArray());
        phone.cb.onCharacteristicChanged(phone.gatt, phone.data);

        waitFor("home notification", 3000, () -> {
            try {
                // Home notifications are keyed "ancs:" followed by the UID.
                for (Object n : (List<?>) privateField(privateField(phone.mm, "homeRows"), "phoneNotifications")) {
                    com.renvaren.dmdplayground.home.views.notifications.NotificationData d =
                            (com.renvaren.dmdplayground.home.views.notifications.NotificationData) n;
                    if ("ancs:7".equals(d.key) && "Ana".equals(d.title) && "On my way".equals(d.text)) return true;
                }
                return false;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });

        // Removed on the phone: gone from home.
        phone.source.setValue(new byte[]{2, 0, 4, 0, 7, 0, 0, 0});
        phone.cb.onCharacteristicChanged(phone.gatt, phone.source);
        waitFor("removed", 3000, () -> {
            try {
                return ((List<?>) privateField(privateField(phone.mm, "homeRows"), "phoneNotifications")).isEmpty();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    @Test
    public void anAncsReplyThatComesAfterItsTimeoutIsNotTakenForTheNextNotification() throws Exception {
        AncsPhone phone = new AncsPhone();
        // Notification 7 is asked for, but the phone answers only after the 3 s timeout, when the
        // app has moved on to notification 8.
        phone.source.setValue(new byte[]{0, 0, 4, 1, 7, 0, 0, 0});
        phone.cb.onCharacteristicChanged(phone.gatt, phone.source);
        waitFor("request for 7", 3000, () -> phone.sg.getLatestWrittenBytes() != null && phone.sg.getLatestWrittenBytes()[1] == 7);
        // Four seconds pass the 3 s timeout, so the request for 7 is given up.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        phone.source.setValue(new byte[]{0, 0, 4, 1, 8, 0, 0, 0});
        phone.cb.onCharacteristicChanged(phone.gatt, phone.source);
        waitFor("request for 8", 3000, () -> phone.sg.getLatestWrittenBytes()[1] == 8);
        // Both replies are delivered in order: the late one for 7 first, then the one for 8.
        for (Object[] r : new Object[][]{{7, "Ana", "On my way"}, {8, "Ben", "See you"}}) {
            java.io.ByteArrayOutputStream reply = new java.io.ByteArrayOutputStream();
            reply.write(new byte[]{0, (byte) (int) r[0], 0, 0, 0}, 0, 5);
            attr(reply, 0, "net.whatsapp.WhatsApp");
            attr(reply, 1, (String) r[1]);
            attr(reply, 3, (String) r[2]);
            phone.data.setValue(reply.toByteArray());
            phone.cb.onCharacteristicChanged(phone.gatt, phone.data);
        }
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        List<String> shown = new ArrayList<>();
        for (Object n : (List<?>) privateField(privateField(phone.mm, "homeRows"), "phoneNotifications")) {
            com.renvaren.dmdplayground.home.views.notifications.NotificationData d =
                    (com.renvaren.dmdplayground.home.views.notifications.NotificationData) n;
            shown.add(d.key + " " + d.title + " " + d.text);
        }
        // The late reply for 7 is dropped rather than shown under 8, so only 8 appears.
        assertEquals(List.of("ancs:8 Ben See you"), shown);
    }

    @Test
    public void djiCameraPairsOverDumlTogglesRecordingAndItsRowFollows() throws Exception {
        BluetoothAdapter adapter = bluetoothOn();
        String mac = "60:60:1F:AA:00:01";
        new com.renvaren.dmdplayground.devices.DeviceStore(RuntimeEnvironment.getApplication()).addDevice(
                new com.renvaren.dmdplayground.devices.DeviceStore.DeviceEntry(
                        com.renvaren.dmdplayground.devices.DeviceStore.DeviceType.DJI_CAMERA, "Osmo Action", mac));
        MainActivity a = Shots.start().get();
        ModulesManager mm = DMDApplication.getModulesManager();
        tap(a, a.getString(R.string.sections_home_title));
        tap(a, a.getString(R.string.sections_devices_title));
        com.renvaren.dmdplayground.devices.camera.dji.DjiCameraClient dji =
                (com.renvaren.dmdplayground.devices.camera.dji.DjiCameraClient)
                        ((java.util.Map<?, ?>) field(mm, "cameraClients")).get(mac);
        Object transport = privateField(dji, "transport");
        waitFor("GATT link", 5000, () -> privateFieldOrNull(transport, "gatt") != null);
        android.bluetooth.BluetoothGatt gatt = (android.bluetooth.BluetoothGatt) privateField(transport, "gatt");

        // The camera: service FFF0, write FFF5, notify FFF4.
        android.bluetooth.BluetoothGattService svc = new android.bluetooth.BluetoothGattService(
                java.util.UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb"),
                android.bluetooth.BluetoothGattService.SERVICE_TYPE_PRIMARY);
        android.bluetooth.BluetoothGattCharacteristic notifyChar = gattChar("0000fff4-0000-1000-8000-00805f9b34fb",
                android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY, true);
        svc.addCharacteristic(gattChar("0000fff5-0000-1000-8000-00805f9b34fb",
                android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, false));
        svc.addCharacteristic(notifyChar);
        org.robolectric.shadows.ShadowBluetoothGatt sg = Shadows.shadowOf(gatt);
        sg.addDiscoverableService(svc);
        android.bluetooth.BluetoothGattCallback cb = sg.getGattCallback();
        // DjiCameraPeer answers the client's frames. The 64 passed here is the battery level
        // asserted below.
        com.renvaren.dmdplayground.devices.camera.dji.DjiCameraPeer camera =
                new com.renvaren.dmdplayground.devices.camera.dji.DjiCameraPeer(64);
        cb.onConnectionStateChange(gatt, 0, android.bluetooth.BluetoothProfile.STATE_CONNECTED);
        // The MTU is raised before discovery. When the client is not yet handshaking, discovery
        // and the subscription are delivered by hand.
        cb.onMtuChanged(gatt, 500, 0);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        if (dji.getState() != com.renvaren.dmdplayground.devices.camera.dji.DjiCameraClient.State.HANDSHAKING) {
            cb.onServicesDiscovered(gatt, 0);
            cb.onDescriptorWrite(gatt, notifyChar.getDescriptors().get(0), 0);
        }

        // The camera answers every frame the app writes.
        byte[][] last = {null};
        Runnable serve = () -> {
            byte[] w = sg.getLatestWrittenBytes();
            if (w != null && w != last[0] && com.renvaren.dmdplayground.devices.camera.dji.DjiCameraPeer.isFrame(w)) {
                last[0] = w;
                for (byte[] f : camera.answer(w)) {
                    notifyChar.setValue(f);
                    cb.onCharacteristicChanged(gatt, notifyChar);
                }
            }
        };
        // Each poll also serves any new write, which moves the pairing along step by step.
        waitFor("paired", 8000, () -> {
            serve.run();
            return dji.getState() == com.renvaren.dmdplayground.devices.camera.dji.DjiCameraClient.State.READY;
        });
        waitFor("battery from the status push", 3000, () -> {
            serve.run();
            return dji.getBatteryPercent() == 64;
        });

        ViewGroup cameraRow = (ViewGroup) row((ViewGroup) field(mm, "deviceRowsList"), DeviceRowOrder.Row.CAMERAS);
        cameraRow.getChildAt(cameraRow.getChildCount() - 1).performClick();
        // The peer's own recording flag and the client's flag must both turn on.
        waitFor("recording", 3000, () -> {
            serve.run();
            return camera.isRecording() && dji.isRecording();
        });
        waitFor("row shows recording", 3000, () -> texts(row((ViewGroup) privateFieldOrNull(mm, "deviceRowsList"),
                DeviceRowOrder.Row.CAMERAS)).contains(a.getString(R.string.devices_dji_status_recording)));
    }

    @Test
    public void djiFramesWithABadChecksumOrCutShortAreDropped() {
        byte[] push = new com.renvaren.dmdplayground.devices.camera.dji.DjiCameraPeer(50).statusPush();
        assertTrue(com.renvaren.dmdplayground.devices.camera.dji.DjiCameraPeer.isFrame(push));
        // Flipping byte 10 breaks the header check, and flipping byte 20 breaks the body check.
        // Cutting 3 bytes off leaves a short frame, and each of these is refused.
        byte[] badHeaderCrc = push.clone();
        badHeaderCrc[10] ^= 0x01;
        assertFalse(com.renvaren.dmdplayground.devices.camera.dji.DjiCameraPeer.isFrame(badHeaderCrc));
        byte[] badBodyCrc = push.clone();
        badBodyCrc[20] ^= 0x40;
        assertFalse(com.renvaren.dmdplayground.devices.camera.dji.DjiCameraPeer.isFrame(badBodyCrc));
        assertFalse(com.renvaren.dmdplayground.devices.camera.dji.DjiCameraPeer.isFrame(
                java.util.Arrays.copyOf(push, push.length - 3)));
    }

    @Test
    public void bmwSyncBoxPanelShowsTheCompanionAppsSensorBroadcasts() throws Exception {
        // The sync box is stored as a REMOTE_CONTROLLER, and its row is a bmw_sync_box_dashboard.
        new com.renvaren.dmdplayground.devices.DeviceStore(RuntimeEnvironment.getApplication()).addDevice(
                new com.renvaren.dmdplayground.devices.DeviceStore.DeviceEntry(
                        com.renvaren.dmdplayground.devices.DeviceStore.DeviceType.REMOTE_CONTROLLER, "BMW Sync Box", "VAMW"));
        MainActivity a = Shots.start().get();
        ModulesManager mm = DMDApplication.getModulesManager();
        tap(a, a.getString(R.string.sections_home_title));
        tap(a, a.getString(R.string.sections_devices_title));
        View panel = row((ViewGroup) field(mm, "deviceRowsList"), DeviceRowOrder.Row.BMW);
        assertTrue(panel instanceof com.renvaren.dmdplayground.devices.remote.bmw.bmw_sync_box_dashboard);

        // One sensor broadcast sets rpm, gear, engine temperature and front tyre pressure, and
        // marks the panel live.
        a.sendBroadcast(new Intent("com.renvaren.wireddevices.sensor").putExtra("rpm", 4200).putExtra("gear", 3)
                .putExtra("engine_temp", 88).putExtra("tpms_front", 2.4f));
        waitFor("panel live", 3000, () -> Boolean.TRUE.equals(privateFieldOrNull(panel, "live")));
        assertEquals(4200, privateField(panel, "rpm"));
        assertEquals(3, privateField(panel, "gear"));
        assertEquals(2.4f, (float) privateField(panel, "tpmsFront"), 1e-6f);
        // Without broadcasts for 3 s the panel falls back to NO DATA.
        waitFor("stale", 6000, () -> Boolean.FALSE.equals(privateFieldOrNull(panel, "live")));
    }
}
