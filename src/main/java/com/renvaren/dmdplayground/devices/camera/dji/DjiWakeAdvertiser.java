package com.renvaren.dmdplayground.devices.camera.dji;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.content.ContextCompat;

/**
 * Broadcasts the "wake packet" used to wake a sleeping DJI camera.
 *
 * <p>The advertisement carries manufacturer data under {@link #WAKE_COMPANY_ID}: a {@code 'P'}
 * marker followed by the camera's six MAC bytes in reverse order. It runs for about 10 s and is
 * then stopped.</p>
 *
 * <p>This class only broadcasts; it never opens a GATT connection.</p>
 */
public final class DjiWakeAdvertiser {

    private static final String TAG = "DJI-WAKE";

    /** Manufacturer id used in the wake advert ({@code 0x4B57}). */
    private static final int WAKE_COMPANY_ID = 0x4B57;

    /** Leading marker byte inside the manufacturer data: {@code 'P'}. */
    private static final byte WAKE_MARKER_P = (byte) 'P';

    /** Advertise for ~10 s, then stop. */
    private static final long BROADCAST_MS = 10_000L;

    /** Our own stop deadline, a little past the advertise timeout. */
    private static final long BROADCAST_STOP_GUARD_MS = 10_400L;

    private final Context appContext;
    /**
     * The delayed stop runs on the main thread. advertiser, activeCallback and stopTask are plain
     * fields, so wake and stop belong on that thread too.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    private BluetoothLeAdvertiser advertiser;
    private AdvertiseCallback activeCallback;
    private Runnable stopTask;

    public DjiWakeAdvertiser(Context ctx) {
        this.appContext = ctx.getApplicationContext();
    }

    /**
     * {@code true} if this device can advertise right now: BLE on, the hardware advertiser
     * present, and (on 12+) {@code BLUETOOTH_ADVERTISE} granted.
     */
    public boolean isSupported() {
        if (!hasAdvertisePermission()) return false;
        BluetoothAdapter a = adapter();
        if (a == null || !a.isEnabled()) return false;
        try {
            // getBluetoothLeAdvertiser returns null when the hardware cannot advertise.
            return a.getBluetoothLeAdvertiser() != null;
        } catch (Throwable t) {
            // Treated as unsupported.
            return false;
        }
    }

    /**
     * Broadcast a wake advertisement for {@code macAddress} (a conventional
     * {@code "AA:BB:CC:DD:EE:FF"} string) for ~10 s. Any prior broadcast is replaced.
     *
     * @return {@code true} if advertising was started.
     */
    public boolean wake(final String macAddress) {
        // The address is parsed before any Bluetooth check so that a malformed address is reported
        // as such.
        byte[] macBig = reversedMacBytes(macAddress);
        if (macBig == null) {
            Log.w(TAG, "wake: bad MAC '" + macAddress + "'");
            return false;
        }
        if (!isSupported()) {
            Log.w(TAG, "wake: BLE advertising not available on this device");
            return false;
        }
        BluetoothAdapter a = adapter();
        BluetoothLeAdvertiser adv = a != null ? a.getBluetoothLeAdvertiser() : null;
        if (adv == null) return false;

        // Replace any prior advertisement.
        stop();

        // Manufacturer data: 'P' marker followed by the reversed MAC bytes.
        byte[] manuData = new byte[1 + macBig.length];
        // The data is 7 bytes: 'P', then FF EE DD CC BB AA for "AA:BB:CC:DD:EE:FF".
        manuData[0] = WAKE_MARKER_P;
        System.arraycopy(macBig, 0, manuData, 1, macBig.length);

        AdvertiseData data;
        AdvertiseSettings settings;
        try {
            data = new AdvertiseData.Builder()
                    .setIncludeDeviceName(false)
                    .setIncludeTxPowerLevel(false)
                    .addManufacturerData(WAKE_COMPANY_ID, manuData)
                    .build();

            // The system ends the advert by itself after BROADCAST_MS; setTimeout accepts at most
            // 180000 ms.
            settings = new AdvertiseSettings.Builder()
                    .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                    .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
                    .setConnectable(true)
                    .setTimeout((int) BROADCAST_MS)
                    .build();
        } catch (Throwable t) {
            Log.w(TAG, "wake: failed to build advertisement: " + t.getMessage());
            return false;
        }

        AdvertiseCallback cb = new AdvertiseCallback() {
            @Override
            public void onStartSuccess(AdvertiseSettings s) {
                Log.i(TAG, "wake broadcast started for " + macAddress + " (~" + (BROADCAST_MS / 1000) + "s)");
            }

            @Override
            public void onStartFailure(int errorCode) {
                Log.w(TAG, "wake broadcast failed, code=" + errorCode);
                // The callback is cleared so that a later stop() skips stopAdvertising for an
                // advert that never started.
                activeCallback = null;
            }
        };

        // Both are stored before starting, so stop() can cancel the advert even before the start
        // callback arrives.
        advertiser = adv;
        activeCallback = cb;
        try {
            adv.startAdvertising(settings, data, cb);
        } catch (Throwable t) {
            Log.w(TAG, "wake: startAdvertising threw: " + t.getMessage());
            activeCallback = null;
            return false;
        }

        Runnable stopTask = this::stop;
        this.stopTask = stopTask;
        // This fires 400 ms after the system timeout, so the stack's own stop comes first; the
        // task then clears the stored advertiser and callback.
        main.postDelayed(stopTask, BROADCAST_STOP_GUARD_MS);
        return true;
    }

    /** Stop broadcasting now (idempotent). */
    public void stop() {
        if (stopTask != null) {
            // This cancels the earlier timer so it cannot cut short a broadcast started by a later
            // wake().
            main.removeCallbacks(stopTask);
            stopTask = null;
        }
        BluetoothLeAdvertiser adv = advertiser;
        AdvertiseCallback cb = activeCallback;
        // The fields are cleared before the stop call, so the object is left idle even if
        // stopAdvertising throws.
        advertiser = null;
        activeCallback = null;
        // On Android 12+ stopAdvertising needs BLUETOOTH_ADVERTISE; without the grant the
        // references are still dropped.
        if (adv != null && cb != null && hasAdvertisePermission()) {
            try {
                adv.stopAdvertising(cb);
            } catch (Throwable t) {
                // ignored
            }
        }
    }

    private BluetoothAdapter adapter() {
        BluetoothManager bm = (BluetoothManager)
                appContext.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bm != null) return bm.getAdapter();
        // This is the fallback when no BluetoothManager service is returned.
        return BluetoothAdapter.getDefaultAdapter();
    }

    private boolean hasAdvertisePermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true;
        return ContextCompat.checkSelfPermission(appContext,
                Manifest.permission.BLUETOOTH_ADVERTISE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Parses {@code "AA:BB:CC:DD:EE:FF"} into its six bytes in reverse order
     * ({@code FF EE DD CC BB AA}); null if the string is not a well-formed MAC.
     */
    static byte[] reversedMacBytes(String macAddress) {
        if (macAddress == null) return null;
        String[] parts = macAddress.split(":");
        // Exactly six colon-separated groups are required; an empty group fails parseInt and
        // yields null.
        if (parts.length != 6) return null;
        byte[] out = new byte[6];
        for (int i = 0; i < 6; i++) {
            try {
                int v = Integer.parseInt(parts[i].trim(), 16);
                // This rejects a leading minus sign and groups above FF, such as "100".
                if (v < 0 || v > 0xFF) return null;
                // The order is reversed, so "AA:BB:CC:DD:EE:FF" becomes FF EE DD CC BB AA.
                out[5 - i] = (byte) v;
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return out;
    }
}
