/*
 * Lists devices reported by five scanners and the TPMS client while a dialog is open, and turns a
 * tap into a stored device or a TPMS pairing. Scanner callbacks are posted to the main handler,
 * and every report ends in add(). add() keeps one entry per address in an insertion-ordered map
 * and rebuilds the list view. show() seeds already discovered unpaired sensors, builds the dialog,
 * then registers the TPMS listener and starts every scanner. Any dismissal, including the one a
 * pick triggers, stops them all again.
 */
package com.renvaren.dmdplayground.devices;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.renvaren.dmdplayground.R;
import com.renvaren.dmdplayground.devices.ble.IPhoneScanner;
import com.renvaren.dmdplayground.devices.camera.dji.DjiScanner;
import com.renvaren.dmdplayground.devices.camera.gopro.GoproScanner;
import com.renvaren.dmdplayground.devices.powerbox.PowerBoxScanner;
import com.renvaren.dmdplayground.devices.remote.obd.ObdScanner;
import com.renvaren.dmdplayground.devices.tpms.TpmsClient;
import com.renvaren.dmdplayground.utils.DisplayUtils;

import java.util.LinkedHashMap;

/**
 * The devices bar's add button: lists what the scanners find while the dialog is open (TPMS
 * sensors from the running TPMS client, OBD dongles, PowerBoxes, DJI and GoPro cameras, iPhones).
 * A tapped TPMS sensor is named and paired through {@link TpmsClient#pair(String, String)}; any
 * other device is added to the {@link DeviceStore} and handed to the listener, which connects it.
 */
public final class AddDeviceDialog {

    /** Called on the main thread for a device just added to the store. */
    public interface Listener {
        /**
         * Runs after store.addDevice, so the entry is already stored when the listener sees it.
         */
        void onDeviceAdded(DeviceStore.DeviceEntry entry);
    }

    /** One found device; {@code type} null for a TPMS sensor, whose address is its sensor id. */
    private static final class Found {
        final DeviceStore.DeviceType type;
        final String name;
        final String address;
        Found(DeviceStore.DeviceType type, String name, String address) {
            this.type = type;
            this.name = name;
            this.address = address;
        }
    }

    private final Context context;
    private final DeviceStore store;
    private final TpmsClient tpmsClient;
    private final Listener listener;
    /**
     * Bound to the main looper, so posted adds run on the UI thread that owns the list views.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** Found devices by address (sensor id for TPMS), in order of discovery. */
    private final LinkedHashMap<String, Found> found = new LinkedHashMap<>();

    private final ObdScanner obdScanner;
    private final PowerBoxScanner powerBoxScanner;
    private final DjiScanner djiScanner;
    private final GoproScanner goproScanner;
    private final IPhoneScanner iphoneScanner;
    /**
     * Kept in a field so the exact instance registered in show() can be removed on dismiss.
     */
    private final TpmsClient.DiscoveryListener tpmsListener;

    /**
     * Stays null until show() builds it. Until then fillList returns early, and add() only fills
     * the map.
     */
    private LinearLayout list;
    private AlertDialog dialog;

    public AddDeviceDialog(Context context, DeviceStore store, TpmsClient tpmsClient, Listener listener) {
        this.context = context;
        this.store = store;
        this.tpmsClient = tpmsClient;
        this.listener = listener;
        obdScanner = new ObdScanner(context);
        powerBoxScanner = new PowerBoxScanner(context);
        djiScanner = new DjiScanner(context);
        goproScanner = new GoproScanner(context);
        iphoneScanner = new IPhoneScanner(context);
        // Scanner callbacks arrive on the scan thread; the list is changed on the main thread.
        obdScanner.setCallback((mac, name, rssi, isBle) ->
                post(DeviceStore.DeviceType.OBD2, name, mac));
        powerBoxScanner.setCallback((address, name, rssi) ->
                post(DeviceStore.DeviceType.DMD_POWERBOX, name, address));
        djiScanner.setCallback((address, name, rssi) ->
                post(DeviceStore.DeviceType.DJI_CAMERA, name, address));
        goproScanner.setCallback((address, name, rssi) ->
                post(DeviceStore.DeviceType.GOPRO_CAMERA, name, address));
        iphoneScanner.setCallback((address, name, rssi) ->
                post(DeviceStore.DeviceType.IPHONE, name, address));
        // Sensors already paired are skipped here instead of by the store check in add(). A
        // sensor's id serves as both its name and its address.
        tpmsListener = (reading, address) -> {
            if (!tpmsClient.isPaired(reading.sensorId)) add(null, reading.sensorId, reading.sensorId);
        };
    }

    public void show() {
        // Seeded before the dialog is built, so known sensors appear at once. A later report of
        // the same id is rejected by the duplicate check in add().
        for (TpmsClient.DiscoveredSensor s : tpmsClient.getDiscoveredUnpaired()) add(null, s.id, s.id);
        ScrollView scroll = new ScrollView(context);
        list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(list);
        // Shows the seeded sensors or, if there are none, the searching text.
        fillList();
        dialog = new AlertDialog.Builder(context, android.R.style.Theme_DeviceDefault_Dialog)
                .setTitle(R.string.tour_arrow_add_device)
                .setView(scroll)
                .setNegativeButton(R.string.cancel, null)
                .create();
        // Scanning stops on every dismissal: Cancel, back, an outside tap or a pick.
        dialog.setOnDismissListener(d -> stopScanning());
        dialog.show();
        // Discovery starts only after the dialog is showing, so every report can reach a built
        // list.
        tpmsClient.addDiscoveryListener(tpmsListener);
        obdScanner.start();
        powerBoxScanner.start();
        djiScanner.start();
        goproScanner.start();
        iphoneScanner.start();
    }

    private void stopScanning() {
        tpmsClient.removeDiscoveryListener(tpmsListener);
        obdScanner.stop();
        powerBoxScanner.stop();
        djiScanner.stop();
        goproScanner.stop();
        iphoneScanner.stop();
    }

    /**
     * Moves a scan-thread report onto the main thread before the map and views are touched.
     */
    private void post(DeviceStore.DeviceType type, String name, String address) {
        mainHandler.post(() -> add(type, name, address));
    }

    /**
     * Lists a found device unless it is already in the store. The OBD scanner reports every named
     * device, so a device another scanner recognises is listed under that scanner's type.
     */
    private void add(DeviceStore.DeviceType type, String name, String address) {
        // Reports without an address are dropped, because the address is the map key.
        if (TextUtils.isEmpty(address)) return;
        // Devices already in the store are not offered again. TPMS entries (type null) skip this
        // check.
        if (type != null && store.getDeviceByAddress(address) != null) return;
        Found old = found.get(address);
        // An existing entry is kept unless it is OBD2 and the new report is not. An address first
        // seen by the OBD scanner and then by the DJI scanner becomes a DJI entry. In the reverse
        // order, the OBD report is ignored, as is any repeat of the same type. Replacing an
        // existing key keeps its place in the LinkedHashMap.
        if (old != null && (old.type != DeviceStore.DeviceType.OBD2 || type == DeviceStore.DeviceType.OBD2)) return;
        found.put(address, new Found(type, name, address));
        // The whole list is rebuilt for every new or changed entry.
        fillList();
    }

    private void fillList() {
        if (list == null) return;
        list.removeAllViews();
        int pad = DisplayUtils.dp(12);
        if (found.isEmpty()) {
            TextView empty = new TextView(context);
            // Shown whenever the map is empty, including right after show() when nothing is known
            // yet.
            empty.setText("Searching for devices…");
            empty.setPadding(pad, pad, pad, pad);
            list.addView(empty);
            return;
        }
        for (Found f : found.values()) {
            TextView item = new TextView(context);
            item.setText(label(f));
            item.setPadding(pad, pad, pad, pad);
            // Each row's click handler holds its own Found, so later changes to the map do not
            // affect a row already drawn.
            item.setOnClickListener(v -> pick(f));
            list.addView(item);
        }
    }

    private static String label(Found f) {
        // TPMS rows show the sensor id, since no name is known yet.
        if (f.type == null) return "TPMS " + f.address;
        switch (f.type) {
            case OBD2:         return "OBD: " + f.name;
            case DMD_POWERBOX: return "PowerBox: " + f.name;
            case IPHONE:       return "iPhone: " + f.name;
            // DJI and GoPro entries show the advertised name alone.
            default:           return f.name;
        }
    }

    private void pick(Found f) {
        // Dismissing first runs the dismiss listener, so scanning stops before the device is
        // stored or paired.
        dialog.dismiss();
        if (f.type == null) {
            askTpmsName(f.address);
            return;
        }
        DeviceStore.DeviceEntry entry = new DeviceStore.DeviceEntry(f.type, f.name, f.address);
        store.addDevice(entry);
        if (listener != null) listener.onDeviceAdded(entry);
    }

    /** Names the sensor, then pairs it; an empty name takes the default label. */
    private void askTpmsName(String id) {
        EditText name = new EditText(context);
        name.setSingleLine(true);
        name.setHint(R.string.tpms_name_sensor_hint);
        // A separate dialog, shown after the device list has been dismissed.
        new AlertDialog.Builder(context, android.R.style.Theme_DeviceDefault_Dialog)
                .setTitle(R.string.tpms_name_sensor_title)
                .setView(name)
                .setPositiveButton(R.string.tpms_save, (d, w) -> {
                    // The name is trimmed, so a name of only spaces also gets the default label.
                    String label = name.getText().toString().trim();
                    tpmsClient.pair(id, label.isEmpty()
                            ? context.getString(R.string.tpms_name_sensor_default) : label);
                })
                .setNegativeButton(R.string.tpms_cancel, null)
                .show();
    }
}
