package com.renvaren.dmdplayground.devices.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.renvaren.dmdplayground.devices.camera.CameraBleExecutor;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * ANCS (Apple Notification Center Service) client for an iPhone: bonding, GATT connection,
 * reconnect handling and notification attribute fetching.
 */
public class IPhoneAncsConnector {

    private static final String TAG = "ANCS";

    /** ANCS GATT service UUID. */
    private static final String SERVICE_ANCS = "7905F431-B5CE-4E99-A40F-4B1E122D00D0";
    /** Notification Source (event notifications). */
    private static final String CHAR_NOTIFICATION_SOURCE = "9fbf120d-6301-42d9-8c58-25e699a21dbd";
    /** Data Source (notification attributes streamed back in response). */
    private static final String CHAR_DATA_SOURCE         = "22eac6e9-24d6-4bb5-be44-b36ace7c7bfb";
    /** Control Point (request notification attributes). */
    private static final String CHAR_CONTROL_POINT       = "69d1d8f3-45e1-49a8-9821-9bbdfdaad9d9";
    /** Standard Client Characteristic Configuration descriptor. */
    private static final String DESC_CONFIG              = "00002902-0000-1000-8000-00805f9b34fb";

    static final UUID UUID_SERVICE_ANCS                  = UUID.fromString(SERVICE_ANCS);
    static final UUID UUID_CHAR_NOTIFICATION_SOURCE      = UUID.fromString(CHAR_NOTIFICATION_SOURCE);
    static final UUID UUID_DESC_CONFIG                   = UUID.fromString(DESC_CONFIG);

    /** Delay between CONNECTED and service discovery, letting encryption settle. */
    private static final long ENCRYPTION_HANDSHAKE_DELAY_MS = 1600;
    /** {@link BluetoothGatt#CONNECTION_PRIORITY_BALANCED}. */
    private static final int CONNECTION_PRIORITY = BluetoothGatt.CONNECTION_PRIORITY_BALANCED;
    /** Upper bound of the reconnect ladder. */
    private static final int MAX_RECONNECT_ATTEMPTS = 12;

    /** Per-attribute fetch timeout — if iOS doesn't reply within 3 s, abandon this UID and
     *  move on so one stalled fetch can't wedge the queue. */
    private static final long ATTRIBUTE_FETCH_TIMEOUT_MS = 3_000;
    /** Cap on the pending attribute-fetch queue — beyond this we drop the oldest entries. */
    private static final int MAX_PENDING_ATTRIBUTE_FETCHES = 50;

    /** SharedPreferences file backing the bond-state flags below. */
    private static final String PREFS_BOND_STATE = "ancs_bond_state";
    /** Per-address key: true once a GATT link has ever come up against this bond, i.e. the
     *  bond provably carries working LE keys. Persisted across app restarts. */
    private static final String KEY_LE_CAPABLE_PREFIX = "le_capable_";
    /** How long a bonded connection may stay silent on GATT callbacks before the watchdog
     *  forces an LE re-bond. Only armed for a bond that has never connected. */
    private static final long LE_KEY_WATCHDOG_MS = 7 * 60 * 1000L;
    /** Minimum gap between background LE re-bond attempts for the same target. */
    private static final long LE_BOND_RETRY_COOLDOWN_MS = 5 * 60 * 1000L;

    /** Callback for notifications received. */
    public interface AncsNotificationListener {
        void onNotificationReceived(int nid, int eventId, String appIdentifier, String title, String message, String category);
    }

    /** Connection/ANCS lifecycle callbacks for the app. */
    public interface ConnectionStateListener {
        void onConnected(String deviceName);
        /** ANCS service discovered and subscription started. */
        void onAncsReady();
        void onDisconnected();
        /** ANCS never became ready for this target (watchdog expired or reconnects exhausted). */
        default void onConnectFailed() {}

        /** The phone was identified but would not accept LE bonding; re-pairing from the
         *  phone is needed. */
        default void onDeadBond() {}
    }

    // ── Context ─────────────────────────────────────────────────────────────────────────
    private WeakReference<Context> contextRef;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    // ── BLE state ───────────────────────────────────────────────────────────────────────
    private BluetoothDevice targetDevice;
    private BluetoothGatt   connectedGatt;
    private BluetoothGattService ancsService;
    private BluetoothGattCharacteristic dataSourceChar;
    private BluetoothGattCharacteristic controlPointChar;
    private BluetoothGattCharacteristic notificationSourceChar;

    private int     reconnectAttempts     = 0;
    private int     consecutiveTimeouts   = 0;
    private BroadcastReceiver bondReceiver;
    /** Long-lived watcher: catches the target's bond being torn down right after it was
     *  created. Registered in {@link #connect}. */
    private BroadcastReceiver bondWatchReceiver;
    /**
     * Written on the GATT callback thread and read by main-looper runnables.
     */
    private volatile boolean ancsEverReady    = false;
    private int     classicPairAttempts   = 0;
    /** SystemClock.elapsedRealtime() of the last LE bonding attempt against this target. */
    private long lastLeBondAtMs = 0;
    /** True once any GATT link was ever established against this bond. */
    private volatile boolean everConnectedThisTarget = false;
    /** elapsedRealtime of the current CONNECTED, 0 if not connected. */
    private long connectionStartedAtMs = 0;
    /** Last address handed to {@link #connect} — detects the target changing so
     *  Classic-pair retries get a fresh budget. */
    private String previousTargetAddress;

    /** Device name captured in {@link #connect}; volatile since it is read from other threads. */
    private volatile String savedName;

    private AncsNotificationListener notificationListener;
    private ConnectionStateListener  connectionListener;

    /** ANCS notification whose attributes are currently being fetched. */
    private volatile AncsNotification currentNotification;
    /**
     * Replaced per fetch on the main looper and read on the GATT callback thread, hence volatile.
     */
    private volatile AncsDataHandler dataHandler = new AncsDataHandler();

    /** Attribute fetches waiting behind the in-flight one; drained one at a time. */
    private final Deque<AncsNotification> pendingAttributeFetches = new ArrayDeque<>();
    private boolean attributeFetchInFlight = false;

    /** Timeout guard for the in-flight attribute fetch. Cancelled in
     *  {@link #finishAttributeFetch()} when the response lands. */
    private final Runnable attributeFetchTimeoutRunnable = () -> {
        // Returns if finishAttributeFetch already cleared the flag before the removeCallbacks
        // landed, so a completed fetch does not pump twice.
        if (!attributeFetchInFlight) return;
        Log.w(TAG, "Attribute fetch timed out uid=" + (currentNotification != null
                ? currentNotification.getNidAsInt() : "?") + " — skipping");
        attributeFetchInFlight = false;
        pumpAttributeQueue();
    };

    // ── Construction ────────────────────────────────────────────────────────────────────
    public IPhoneAncsConnector() {}

    // ── Public API ──────────────────────────────────────────────────────────────────────

    /** Per-target SharedPreferences key for the LE-capable flag. */
    private static String leCapableKey(String address) {
        // Upper-cased with Locale.US, so both letter cases of an address share one key regardless
        // of device locale.
        return KEY_LE_CAPABLE_PREFIX + address.toUpperCase(Locale.US);
    }

    private boolean loadEverConnected(String address) {
        if (address == null) return false;
        try {
            Context c = contextRef != null ? contextRef.get() : null;
            if (c == null) return false;
            return c.getSharedPreferences(PREFS_BOND_STATE, Context.MODE_PRIVATE)
                    .getBoolean(leCapableKey(address), false);
        } catch (Exception e) { return false; }
    }

    private void storeEverConnected(String address, boolean value) {
        if (address == null) return;
        try {
            Context c = contextRef != null ? contextRef.get() : null;
            if (c == null) return;
            // commit() writes synchronously, so the flag is on disk before the next connect reads
            // it.
            c.getSharedPreferences(PREFS_BOND_STATE, Context.MODE_PRIVATE)
                    .edit().putBoolean(leCapableKey(address), value).commit();
        } catch (Exception ignored) {}
    }

    /** Explicit user action — hand back the Classic budget and clear the LE-bond cooldown
     *  for the current target. */
    public void userInitiatedPair() {
        Log.i(TAG, "user-initiated pair — Classic budget reset (was "
                + classicPairAttempts + "), LE-bond cooldown cleared");
        classicPairAttempts = 0;
        lastLeBondAtMs = 0;
    }

    public void connect(Context context, BluetoothDevice device) {
        // Keeps the application context, not the caller's, so the weak reference is not tied to a
        // short-lived component.
        contextRef = new WeakReference<>(context.getApplicationContext());
        this.targetDevice = device;
        reconnectAttempts   = 0;
        consecutiveTimeouts = 0;
        ancsEverReady       = false;
        String address = device != null ? device.getAddress() : null;
        // equalsIgnoreCase(null) is false, so the first connect and a null address also get a
        // fresh budget.
        if (address == null || !address.equalsIgnoreCase(previousTargetAddress)) {
            // A different phone (or the first connect of this instance): it earns a fresh
            // Classic + LE pairing budget of its own.
            classicPairAttempts = 0;
            lastLeBondAtMs = 0;
            previousTargetAddress = address;
        }
        // Read back from preferences so watchdog arming survives app restarts.
        everConnectedThisTarget = loadEverConnected(address);
        if (everConnectedThisTarget) {
            Log.i(TAG, "bond already proven LE-capable — watchdog stays disarmed");
        }
        try {
            String n = device != null ? device.getName() : null;
            if (n != null && !n.isEmpty()) savedName = n;
        } catch (Exception ignored) {}

        // The target and counters are already stored at this point, so a later retryConnect() has
        // something to act on.
        if (!adapterOn()) {
            Log.i(TAG, "connect: adapter not ON — deferring until STATE_ON");
            return;
        }
        // Register the bond watcher before any connect path — the "already bonded →
        // doConnect" branch below never sees a bond broadcast.
        registerBondWatchReceiver(context);
        int bondState = device.getBondState();
        Log.i(TAG, "connect: bondState=" + bondStateName(bondState) + " for " + device.getAddress());
        if (bondState == BluetoothDevice.BOND_BONDED) {
            doConnect(context);
        } else {
            requestBondThenConnect(context, device);
        }
    }

    /** Tear down GATT and stop reconnects until the user reconnects. */
    public void disconnect() {
        // Cleared first so the reconnect runnable, watchdogs, bond receivers and LeBonder
        // completion, which all check targetDevice, become no-ops.
        targetDevice = null;
        mainHandler.removeCallbacks(reconnectRunnable);
        unregisterBondReceiver();
        unregisterBondWatchReceiver();
        if (leBonder != null) {
            try { leBonder.stop(); } catch (Exception ignored) {}
            leBonder = null;
        }
        closeGatt();
        // The final onDisconnected runs on the caller's thread. Listeners are then dropped, so no
        // further direct callbacks reach the app.
        if (connectionListener != null) connectionListener.onDisconnected();
        connectionListener = null;
        notificationListener = null;
    }

    public boolean isConnected() {
        // "Connected" here means the ANCS service was found, not merely that the link is up.
        return connectedGatt != null && ancsService != null;
    }

    /** True while a Classic bond request is pending or LeBonder is running. */
    public boolean isBonding() {
        return bondReceiver != null || leBonder != null;
    }

    /** True when this connector currently targets the given address. */
    public boolean isActiveFor(String address) {
        BluetoothDevice t = targetDevice;
        return t != null && address != null && address.equalsIgnoreCase(t.getAddress());
    }

    /** True while a GATT connection exists but ANCS isn't discovered yet and no bond
     *  request is pending. */
    public boolean isConnecting() {
        // False while a Classic bond is pending, even if a gatt exists.
        return connectedGatt != null && ancsService == null && bondReceiver == null;
    }

    /** Reset the reconnect ladder and re-attempt connect immediately. No-op if there is
     *  no current target, if we are already connected, connecting or bonding, or if the
     *  adapter is OFF. */
    public void retryConnect() {
        if (isConnected() || isConnecting() || targetDevice == null) return;
        if (!adapterOn()) {
            Log.i(TAG, "retryConnect: adapter not ON — deferring until STATE_ON");
            return;
        }
        // A bond is in flight — its completion drives the next doConnect().
        if (isBonding()) return;
        Context ctx = contextRef != null ? contextRef.get() : null;
        if (ctx == null) return;
        reconnectAttempts   = 0;
        consecutiveTimeouts = 0;
        doConnect(ctx);
    }

    public void setNotificationListener(AncsNotificationListener listener) {
        this.notificationListener = listener;
    }

    public void setConnectionListener(ConnectionStateListener listener) {
        this.connectionListener = listener;
    }

    // ── Connection management ───────────────────────────────────────────────────────────

    /** Timeout for a connect attempt that hasn't reached ANCS ready. Armed in doConnect,
     *  cancelled on services discovered and in closeGatt. */
    private static final long CONNECT_WATCHDOG_MS = 6 * 60 * 1000L;
    private final Runnable connectWatchdogRunnable = () -> {
        // Each doConnect rearms this, so the 6 minutes count from the latest attempt. It only
        // reports failure and leaves the gatt open.
        if (targetDevice == null || ancsEverReady) return;
        if (!adapterOn()) return;
        ConnectionStateListener l = connectionListener;
        if (l != null) mainHandler.post(l::onConnectFailed);
    };

    private void doConnect(Context context) {
        if (targetDevice == null) return;
        // LeBonder reconnects by itself once LE bonding finishes.
        if (leBonder != null) {
            Log.i(TAG, "doConnect: LE bonding in progress — skip");
            return;
        }
        mainHandler.removeCallbacks(reconnectRunnable);
        // The previous gatt is dropped first, so at most one gatt is current. Callbacks from the
        // old one are caught as stale.
        closeGatt();
        Log.i(TAG, "Connecting to " + targetDevice.getName() + " (" + targetDevice.getAddress() + ")");
        BluetoothDevice dev = targetDevice;
        // autoConnect=true lets the stack wait for the phone to come in range instead of failing
        // after a direct-connect timeout. TRANSPORT_LE forces LE for a dual-mode phone.
        connectedGatt = dev.connectGatt(context, true, gattCallback, BluetoothDevice.TRANSPORT_LE);
        mainHandler.removeCallbacks(connectWatchdogRunnable);
        mainHandler.postDelayed(connectWatchdogRunnable, CONNECT_WATCHDOG_MS);
        // LE-key-loss watchdog: only a bond that has never connected is armed.
        mainHandler.removeCallbacks(leKeyWatchdogRunnable);
        // Reset so the LE-key watchdog sees 0 until this attempt reports CONNECTED.
        connectionStartedAtMs = 0;
        // With 6 min and 7 min deadlines, the connect watchdog reports onConnectFailed a minute
        // before the LE-key watchdog forces a re-bond.
        if (targetDevice.getBondState() == BluetoothDevice.BOND_BONDED && !everConnectedThisTarget) {
            mainHandler.postDelayed(leKeyWatchdogRunnable, LE_KEY_WATCHDOG_MS);
        }
    }

    private void closeGatt() {
        // Capture-and-null happens synchronously; the actual disconnect+close runs on
        // CameraBleExecutor.
        final BluetoothGatt g = connectedGatt;
        // Nulled synchronously so isConnected, isConnecting and the pump stop seeing the old link
        // at once, before the executor runs the disconnect and close.
        connectedGatt = null;
        if (g != null) {
            CameraBleExecutor.post(() -> {
                try { g.disconnect(); } catch (Exception ignored) {}
                try { g.close();      } catch (Exception ignored) {}
            });
        }
        ancsService = null;
        mainHandler.removeCallbacks(connectWatchdogRunnable);
        mainHandler.removeCallbacks(leKeyWatchdogRunnable);
        if (backlogSummaryRunnable != null) {
            mainHandler.removeCallbacks(backlogSummaryRunnable);
            backlogSummaryRunnable = null;
        }
        // Pending fetches are discarded, not carried over to the next link.
        clearAttributeQueue();
    }

    /** Drop any in-flight or pending attribute fetches — the link is going away. */
    private void clearAttributeQueue() {
        pendingAttributeFetches.clear();
        attributeFetchInFlight = false;
        mainHandler.removeCallbacks(attributeFetchTimeoutRunnable);
        currentNotification = null;
    }

    // ── Bonding ─────────────────────────────────────────────────────────────────────────

    /**
     * After {@link #MAX_CLASSIC_PAIR_ATTEMPTS} Classic pairings against this target,
     * escalate to {@link LeBonder}.
     */
    private static final int MAX_CLASSIC_PAIR_ATTEMPTS = 2;

    private void requestBondThenConnect(Context context, BluetoothDevice device) {
        Context appCtx = context.getApplicationContext();

        // Budget of 2: the first two calls each start createBond, and the third escalates instead.
        // The same happens on a later connect of the same address, since the budget resets only
        // for a new address or userInitiatedPair.
        if (classicPairAttempts >= MAX_CLASSIC_PAIR_ATTEMPTS) {
            escalateToLeBond(classicPairAttempts + " Classic pairings destroyed");
            return;
        }

        // Replaces any previous receiver, so at most one bond receiver is registered.
        unregisterBondReceiver();
        bondReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                if (!BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(intent.getAction())) return;
                BluetoothDevice d = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                        ? intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice.class)
                        : intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (d == null || targetDevice == null
                        || !d.getAddress().equals(targetDevice.getAddress())) return;
                int state     = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);
                int prevState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_NONE);
                Log.i(TAG, "bond state: " + bondStateName(prevState) + " → " + bondStateName(state)
                        + " for " + d.getAddress());
                if (state == BluetoothDevice.BOND_BONDED) {
                    // A fresh bond is not yet proven LE-capable.
                    everConnectedThisTarget = false;
                    storeEverConnected(d.getAddress(), false);
                    unregisterBondReceiver();
                    doConnect(appCtx);
                } else if (state == BluetoothDevice.BOND_NONE
                        && prevState == BluetoothDevice.BOND_BONDING) {
                    // Bond attempt aborted — report a disconnect so the UI doesn't stay
                    // in "connecting".
                    unregisterBondReceiver();
                    if (connectionListener != null) {
                        final ConnectionStateListener l = connectionListener;
                        mainHandler.post(l::onDisconnected);
                    }
                }
            }
        };
        IntentFilter f = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            appCtx.registerReceiver(bondReceiver, f, Context.RECEIVER_EXPORTED);
        } else {
            appCtx.registerReceiver(bondReceiver, f);
        }

        // The counter is bumped before createBond, so a start that fails still uses one of the
        // budget's attempts.
        if (device.getBondState() == BluetoothDevice.BOND_NONE) {
            classicPairAttempts++;
            boolean pairStarted = device.createBond();
            Log.i(TAG, "createBond() attempt " + classicPairAttempts
                    + " started=" + pairStarted
                    + " for " + device.getAddress());
            // A bond that failed to start is reported as a disconnect. No retry is scheduled from
            // here.
            if (!pairStarted) {
                unregisterBondReceiver();
                if (connectionListener != null) {
                    final ConnectionStateListener l = connectionListener;
                    mainHandler.post(l::onDisconnected);
                }
            }
        } else {
            // A bond attempt is already in flight — wait for it.
            Log.i(TAG, "already BONDING — waiting for transition");
        }
    }

    private void unregisterBondReceiver() {
        if (bondReceiver == null) return;
        Context c = contextRef != null ? contextRef.get() : null;
        if (c != null) {
            try { c.unregisterReceiver(bondReceiver); } catch (Exception ignored) {}
        }
        bondReceiver = null;
    }

    /**
     * Watch for the target's bond going from BONDED straight back to NONE, which means no
     * LE keys were derived; escalate to {@link LeBonder} unless it already owns the bond.
     * Idempotent.
     */
    private void registerBondWatchReceiver(Context context) {
        // Registered once per instance and kept across connects. Only disconnect() unregisters it.
        if (bondWatchReceiver != null) return;
        Context appCtx = context.getApplicationContext();
        bondWatchReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                if (intent == null
                        || !BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(intent.getAction())) return;
                BluetoothDevice d = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                        ? intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice.class)
                        : intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (d == null || targetDevice == null
                        || !d.getAddress().equals(targetDevice.getAddress())) return;
                int state     = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);
                int prevState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_NONE);
                // A bond that goes straight from BONDED to NONE is treated as carrying no LE keys.
                if (state == BluetoothDevice.BOND_NONE && prevState == BluetoothDevice.BOND_BONDED) {
                    if (leBonder != null) {
                        Log.i(TAG, "bond cleared — LE bonding in progress, LeBonder owns this");
                        return;
                    }
                    Log.i(TAG, "bond DESTROYED right after bonding — CTKD failed to derive LE keys");
                    // Dropped before escalating, because the gatt belongs to a bond that no longer
                    // exists. escalateToLeBond's own closeGatt is then a no-op.
                    closeGatt();
                    escalateToLeBond("bond wiped immediately after pairing");
                }
            }
        };
        IntentFilter f = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            appCtx.registerReceiver(bondWatchReceiver, f, Context.RECEIVER_EXPORTED);
        } else {
            appCtx.registerReceiver(bondWatchReceiver, f);
        }
    }

    private void unregisterBondWatchReceiver() {
        if (bondWatchReceiver == null) return;
        Context c = contextRef != null ? contextRef.get() : null;
        if (c != null) {
            try { c.unregisterReceiver(bondWatchReceiver); } catch (Exception ignored) {}
        }
        bondWatchReceiver = null;
    }

    /**
     * LE-key-loss watchdog. Fires only for a bond that has never been proven working (see
     * {@link #connect}) and has still seen no CONNECTED callback at the deadline: the bond
     * is assumed to carry no LE keys, so force an LE re-bond.
     */
    private final Runnable leKeyWatchdogRunnable = () -> {
        if (targetDevice == null || ancsEverReady) return;
        if (!adapterOn()) return;
        if (connectionStartedAtMs > 0) return;      // onConnectionStateChange(CONNECTED) fired
        if (everConnectedThisTarget) return;        // a proven-good bond is never forced
        if (connectedGatt == null) return;
        Log.i(TAG, "no GATT callback in " + LE_KEY_WATCHDOG_MS
                + "ms while bonded, and this target has never connected"
                + " — bond carries no LE keys");
        escalateToLeBond("bonded but unreachable over LE");
    };

    // ── LE bonding ──────────────────────────────────────────────────────────────────────
    /** Active while {@link LeBonder} is bonding the target over LE. */
    private LeBonder leBonder;

    private void escalateToLeBond(String reason) {
        BluetoothDevice dev = targetDevice;
        // Only one LeBonder at a time. Re-entry while one runs is ignored.
        if (dev == null || leBonder != null) return;
        Context ctx = contextRef != null ? contextRef.get() : null;
        if (ctx == null) return;
        if (!adapterOn()) {
            Log.i(TAG, "LE bond needed (" + reason + ") but adapter is off — deferring");
            return;
        }
        // Cooldown: within it, stay in the plain reconnect loop instead of re-bonding.
        long nowMs = SystemClock.elapsedRealtime();
        // lastLeBondAtMs of 0 means never tried. Last bond at 100 000 ms and now 280 000 ms gives
        // 180 000 < 300 000, so it stays in the retry loop.
        if (lastLeBondAtMs > 0 && nowMs - lastLeBondAtMs < LE_BOND_RETRY_COOLDOWN_MS) {
            Log.i(TAG, "LE bond tried " + (nowMs - lastLeBondAtMs)
                    + "ms ago — staying in the retry loop (" + reason + ")");
            // This may be a no-op once the reconnect ladder is exhausted.
            scheduleRetry();
            return;
        }
        // Stamped before start, so a failed LE bond also starts the 5-minute cooldown.
        lastLeBondAtMs = nowMs;
        Log.i(TAG, "escalating to LE bonding: " + reason);
        mainHandler.removeCallbacks(reconnectRunnable);
        mainHandler.removeCallbacks(connectWatchdogRunnable);
        mainHandler.removeCallbacks(leKeyWatchdogRunnable);
        closeGatt();
        final String address = dev.getAddress();
        final LeBonder bonder = new LeBonder(ctx);
        // Set before start so isBonding() is true and reconnects and doConnect stand aside.
        leBonder = bonder;
        // Prefer the name captured in connect(); fall back to the device's current name.
        String seedName = savedName;
        if (seedName == null) {
            try { seedName = dev.getName(); } catch (Exception ignored) {}
        }
        bonder.start(address, seedName, success -> {
            // Cleared first, otherwise the doConnect below would return at its leBonder guard.
            leBonder = null;
            if (targetDevice == null) return;
            if (!success) {
                Log.i(TAG, "LE bonding did not succeed — back to the retry loop");
                if (bonder.identifiedTarget()) {
                    Log.i(TAG, "phone was identified but would not bond — flagging dead bond");
                    final ConnectionStateListener l = connectionListener;
                    if (l != null) mainHandler.post(l::onDeadBond);
                }
                scheduleRetry();
                return;
            }
            Log.i(TAG, "LE bond established — connecting ANCS over it");
            // A successful LE bond starts every budget over for this target.
            classicPairAttempts = 0;
            reconnectAttempts   = 0;
            consecutiveTimeouts = 0;
            // The fresh bond is not yet proven LE-capable.
            everConnectedThisTarget = false;
            storeEverConnected(targetDevice != null ? targetDevice.getAddress() : null, false);
            Context c2 = contextRef != null ? contextRef.get() : null;
            if (c2 != null) doConnect(c2);
        });
    }

    // ── Reconnect ───────────────────────────────────────────────────────────────────────

    private final Runnable reconnectRunnable = new Runnable() {
        @Override public void run() {
            // State is rechecked when the retry fires, since a connect or bond may have started
            // after it was posted.
            if (targetDevice == null || isConnected() || isConnecting() || isBonding()) return;
            Context c = contextRef != null ? contextRef.get() : null;
            if (c != null) doConnect(c);
        }
    };

    private void scheduleRetry() {
        if (targetDevice == null || reconnectAttempts >= MAX_RECONNECT_ATTEMPTS) return;
        reconnectAttempts++;
        mainHandler.removeCallbacks(reconnectRunnable);
        // The delay grows linearly: attempt 1 waits 2 s and attempt 12 waits 24 s, 156 s in total
        // across the ladder. Once 12 is reached, nothing further is scheduled.
        mainHandler.postDelayed(reconnectRunnable, 2000L * reconnectAttempts);
    }

    /** Returns whether the Bluetooth adapter is ON; {@code false} if the adapter or
     *  context is unavailable. */
    private boolean adapterOn() {
        Context c = contextRef != null ? contextRef.get() : null;
        if (c == null) return false;
        try {
            BluetoothManager bm = (BluetoothManager) c.getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter a = bm != null ? bm.getAdapter() : null;
            return a != null && a.getState() == BluetoothAdapter.STATE_ON;
        } catch (Exception e) {
            return false;
        }
    }

    private static String bondStateName(int state) {
        switch (state) {
            case BluetoothDevice.BOND_NONE:   return "NONE";
            case BluetoothDevice.BOND_BONDING:return "BONDING";
            case BluetoothDevice.BOND_BONDED: return "BONDED";
            default: return "UNKNOWN(" + state + ")";
        }
    }

    /** Human-readable GATT status for logs; unknown codes fall back to the number. */
    private static String gattStatusName(int status) {
        switch (status) {
            case BluetoothGatt.GATT_SUCCESS:                       return "SUCCESS(0)";
            case 8:                                               return "TIMEOUT(8)";
            case 19:                                              return "PEER_USER(19)";
            case 22:                                              return "LOCAL_HOST(22)";
            case 133:                                             return "GATT_ERROR(133)";
            default:                                              return "STATUS(" + status + ")";
        }
    }

    // ── Notification handling ───────────────────────────────────────────────────────────

    private void handleNotificationSource(BluetoothGatt gatt, byte[] data) {
        // A Notification Source packet is 8 bytes. Shorter packets cannot hold the fields read
        // below and are dropped.
        if (data.length < 8) {
            Log.w(TAG, "NotifSource: data too short (" + data.length + " bytes)");
            return;
        }
        int eventId    = data[0] & 0xFF;
        int categoryId = data[2] & 0xFF;
        // Category ids at or beyond the table length are logged as "?" instead of indexing out of
        // bounds.
        String catName = categoryId < AncsNotification.CATEGORIES.length
                ? AncsNotification.CATEGORIES[categoryId] : "?";
        AncsNotification n = new AncsNotification(data);
        boolean preExisting = n.isPreExisting();
        Log.v(TAG, "NotifSource: eventId=" + eventId + " category=" + catName
                + "(" + categoryId + ") preExisting=" + preExisting);

        // A removal is reported with event 2 and null app, title and message. It bypasses the
        // backlog window and the fetch queue.
        if (eventId == 2) {
            // REMOVED — no attributes to fetch, report the removal directly.
            int nid = n.getNidAsInt();
            String nidCategory = n.getCategory();
            AncsNotificationListener l = notificationListener;
            if (l != null) {
                mainHandler.post(() -> l.onNotificationReceived(nid, 2, null, null, null, nidCategory));
            }
            return;
        }

        // Any other event id is dropped silently.
        if (eventId != 0 && eventId != 1) return;   // 0=added, 1=modified only
        // Pre-existing notifications and anything arriving within
        // BACKLOG_SUPPRESS_WINDOW_MS after the Notification Source subscription are
        // treated as backlog: counted, not fetched.
        long sinceReady = notificationSourceReadyAtMs > 0
                ? SystemClock.elapsedRealtime() - notificationSourceReadyAtMs
                : Long.MAX_VALUE;
        // Before subscription sinceReady is Long.MAX_VALUE, so nothing counts as in-window.
        // Subscribed at T, an arrival at T+3000 ms is suppressed and one at T+4000 ms is fetched.
        boolean inSuppressWindow = sinceReady < BACKLOG_SUPPRESS_WINDOW_MS;
        if (preExisting || inSuppressWindow) {
            backlogSuppressed.incrementAndGet();
            return;
        }
        // Hands the fetch to the main looper, where the pump, the timeout and the completion post
        // also run, instead of touching the unsynchronized ArrayDeque from the GATT callback
        // thread.
        mainHandler.post(() -> enqueueAttributeFetch(n));
    }

    private void handleDataSource(BluetoothGatt gatt, byte[] data) {
        Log.d(TAG, "DataSource: received " + data.length + " bytes, handler started=" + dataHandler.isStarted());
        if (!dataHandler.isStarted()) {
            AncsNotification cur = currentNotification;
            if (cur != null && !responseMatchesUid(data, cur.getNid())) {
                Log.w(TAG, "DataSource: response is not for uid=" + cur.getNidAsInt() + " — ignoring");
                return;
            }
            dataHandler.init(data);
        } else {
            dataHandler.appendData(data);
        }

        Log.d(TAG, "DataSource: finished=" + dataHandler.isFinished());
        if (!dataHandler.isFinished()) return;

        dataHandler.parseData();

        if (currentNotification != null) {
            currentNotification.setAppIdentifier(dataHandler.getAttributeAppId());
            currentNotification.setTitle(dataHandler.getAttributeTitle());
            currentNotification.setMessage(dataHandler.getAttributeMessage());
            Log.d(TAG, ">>> NOTIFICATION READY: [" + currentNotification.getCategory()
                    + "] app=" + currentNotification.getAppIdentifier()
                    + " title=" + currentNotification.getTitle()
                    + " — " + currentNotification.getMessage());

            AncsNotificationListener l = notificationListener;
            if (l != null) {
                int nid = currentNotification.getNidAsInt();
                int evt = currentNotification.getEventId();
                String app = currentNotification.getAppIdentifier();
                String title = currentNotification.getTitle();
                String msg = currentNotification.getMessage();
                String cat = currentNotification.getCategory();
                mainHandler.post(() -> l.onNotificationReceived(nid, evt, app, title, msg, cat));
            } else {
                Log.w(TAG, "notificationListener is NULL — notification lost!");
            }
        } else {
            Log.w(TAG, "DataSource finished but currentNotification is null");
        }

        // Free the slot — pump picks up the next queued fetch.
        final AncsNotification done = currentNotification;
        mainHandler.post(() -> {
            if (currentNotification == done) finishAttributeFetch();
        });
    }

    /** True when the first Data Source packet carries the given notification UID. */
    private static boolean responseMatchesUid(byte[] data, byte[] nid) {
        if (data.length < 5 || nid == null || nid.length < 4) return false;
        for (int i = 0; i < 4; i++) {
            if (data[i + 1] != nid[i]) return false;
        }
        return true;
    }

    // ── Queued attribute fetch ──────────────────────────────────────────────────────────

    private void enqueueAttributeFetch(AncsNotification notification) {
        // Bound the queue — see MAX_PENDING_ATTRIBUTE_FETCHES doc.
        while (pendingAttributeFetches.size() >= MAX_PENDING_ATTRIBUTE_FETCHES) {
            AncsNotification dropped = pendingAttributeFetches.pollFirst();
            Log.w(TAG, "Attribute queue full — dropping oldest uid=" +
                    (dropped != null ? dropped.getNidAsInt() : "?"));
        }
        pendingAttributeFetches.addLast(notification);
        pumpAttributeQueue();
    }

    private void pumpAttributeQueue() {
        // Only one fetch is in flight at a time. Data Source bytes accumulate in the single
        // dataHandler and are applied to currentNotification, so a second request before the first
        // completes would mix two responses.
        if (attributeFetchInFlight) return;
        BluetoothGatt gatt = connectedGatt;
        if (gatt == null || controlPointChar == null) {
            if (!pendingAttributeFetches.isEmpty()) {
                Log.w(TAG, "Cannot fetch attributes yet: gatt=" + (gatt != null)
                        + " controlPoint=" + (controlPointChar != null));
            }
            return;
        }
        AncsNotification next = pendingAttributeFetches.pollFirst();
        if (next == null) return;

        currentNotification = next;
        // A fresh handler per fetch, so leftover bytes from an earlier partial or abandoned
        // response cannot be prepended to this one.
        dataHandler      = new AncsDataHandler();
        attributeFetchInFlight = true;

        byte[] nid = next.getNid();
        // Request layout: command 0x00, the four UID bytes, then attribute ids. AppIdentifier
        // (0x00) takes no length, while Title (0x01) and Message (0x03) are each followed by a
        // two-byte maximum length, here 0xFF 0xFF = 65535.
        byte[] request = new byte[]{
                // GetNotificationAttributes + notification UID
                0x00, nid[0], nid[1], nid[2], nid[3],
                // AppIdentifier, Title + max length (255,255)
                (byte) 0x00, (byte) 0x01, (byte) 0xFF, (byte) 0xFF,
                // Message + max length (255,255)
                (byte) 0x03, (byte) 0xFF, (byte) 0xFF
        };
        Log.d(TAG, "Requesting attributes [" + next.getCategory() + "] uid=" + next.getNidAsInt()
                + " (" + pendingAttributeFetches.size() + " queued)");

        boolean posted = writeCharacteristic(gatt, controlPointChar, request);
        // A rejected write, for example while another GATT operation is still outstanding, puts
        // the entry back at the head. Order is kept and the pump retries after 150 ms without
        // consuming the entry.
        if (!posted) {
            // Write rejected — put the fetch back at the front and retry shortly.
            Log.w(TAG, "Control-point write failed — retrying uid=" + next.getNidAsInt());
            attributeFetchInFlight = false;
            pendingAttributeFetches.addFirst(next);
            mainHandler.postDelayed(this::pumpAttributeQueue, 150);
            return;
        }

        mainHandler.removeCallbacks(attributeFetchTimeoutRunnable);
        // The timeout is armed only after the write was accepted. A rejected write goes through
        // the 150 ms retry path instead.
        mainHandler.postDelayed(attributeFetchTimeoutRunnable, ATTRIBUTE_FETCH_TIMEOUT_MS);
    }

    private void finishAttributeFetch() {
        mainHandler.removeCallbacks(attributeFetchTimeoutRunnable);
        attributeFetchInFlight = false;
        pumpAttributeQueue();
    }

    // ── GATT callbacks ──────────────────────────────────────────────────────────────────

    // Count of notifications suppressed during the post-subscribe backlog window.
    private final AtomicInteger backlogSuppressed = new AtomicInteger(0);
    /** SystemClock.elapsedRealtime() of the Notification Source subscription. 0 = not
     *  subscribed yet. */
    private volatile long notificationSourceReadyAtMs = 0;
    /** Window after Notification Source subscribes during which incoming notifications are
     *  treated as backlog. */
    private static final long BACKLOG_SUPPRESS_WINDOW_MS = 4000L;
    /** Logs the suppressed backlog count once the window has passed. */
    private Runnable backlogSummaryRunnable;

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // A gatt replaced by a newer connectGatt is closed and ignored, so its late callbacks
            // cannot overwrite the current state.
            if (connectedGatt != null && gatt != connectedGatt) {
                // Callback from a gatt that has already been replaced — close it.
                Log.i(TAG, "onConnectionStateChange from stale gatt — closing it");
                try { gatt.close(); } catch (Exception ignored) {}
                return;
            }
            Log.i(TAG, "onConnectionStateChange: status=" + status + " newState=" + newState);
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                connectedGatt = gatt;
                connectionStartedAtMs = SystemClock.elapsedRealtime();
                // The first CONNECTED proves the bond carries LE keys. Persisting this keeps the
                // LE-key watchdog disarmed for this address on later connects and after restarts.
                everConnectedThisTarget = true;
                storeEverConnected(
                        targetDevice != null ? targetDevice.getAddress() : null, true);
                mainHandler.removeCallbacks(leKeyWatchdogRunnable);
                // connectWatchdogRunnable stays armed until ANCS is ready.
                if (connectionListener != null) {
                    String name = gatt.getDevice() != null ? gatt.getDevice().getName() : "iPhone";
                    final ConnectionStateListener l = connectionListener;
                    mainHandler.post(() -> l.onConnected(name));
                }
                // Let encryption settle before service discovery.
                mainHandler.postDelayed(() -> {
                    // After the 1.6 s delay, discovery runs only if this gatt is still the current
                    // one. A replacement or teardown in between cancels it.
                    if (connectedGatt == gatt) gatt.discoverServices();
                }, ENCRYPTION_HANDSHAKE_DELAY_MS);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // heldMs is -1 when no CONNECTED was seen for this attempt.
                long heldMs = connectionStartedAtMs > 0
                        ? SystemClock.elapsedRealtime() - connectionStartedAtMs : -1;
                connectionStartedAtMs = 0;
                Log.i(TAG, "DISCONNECT reason=" + gattStatusName(status)
                        + " heldMs=" + heldMs
                        + " ancsEverReady=" + ancsEverReady
                        + " attempt=" + reconnectAttempts);
                // The dying gatt is closed here even when it is no longer current. A reconnect
                // always opens a fresh one through doConnect.
                try { gatt.disconnect(); } catch (Exception ignored) {}
                try { gatt.close();      } catch (Exception ignored) {}
                if (connectedGatt == gatt) connectedGatt = null;
                ancsService = null;

                // Pending attribute fetches belong to the dying link.
                mainHandler.post(() -> clearAttributeQueue());

                ConnectionStateListener l = connectionListener;
                if (l != null) mainHandler.post(l::onDisconnected);

                if (status == 8) {
                    consecutiveTimeouts++;
                } else {
                    consecutiveTimeouts = 0;
                }

                // While the adapter is off, any pending reconnect is cancelled and no ladder step
                // is spent.
                if (targetDevice != null && !adapterOn()) {
                    Log.i(TAG, "adapter not ON — deferring reconnect until STATE_ON");
                    mainHandler.removeCallbacks(reconnectRunnable);
                } else if (targetDevice != null && reconnectAttempts < MAX_RECONNECT_ATTEMPTS) {
                    reconnectAttempts++;
                    mainHandler.removeCallbacks(reconnectRunnable);
                    // Shares reconnectAttempts and its 2 s × attempt spacing with scheduleRetry,
                    // so retries from either path draw on the same 12-step budget.
                    mainHandler.postDelayed(reconnectRunnable, reconnectAttempts * 2000L);
                } else if (targetDevice != null && !ancsEverReady) {
                    final ConnectionStateListener cl = connectionListener;
                    if (cl != null) mainHandler.post(cl::onConnectFailed);
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            Log.i(TAG, "onServicesDiscovered: status=" + status);
            // A failed discovery does nothing further here. The connect watchdog stays armed.
            if (status != BluetoothGatt.GATT_SUCCESS) return;
            // Successful discovery — reset the reconnect ladder and timeout counter.
            reconnectAttempts   = 0;
            consecutiveTimeouts = 0;
            try {
                boolean ok = gatt.requestConnectionPriority(CONNECTION_PRIORITY);
                Log.i(TAG, "requestConnectionPriority(BALANCED)=" + ok);
            } catch (Exception ignored) {}
            BluetoothGattService svc = gatt.getService(UUID_SERVICE_ANCS);
            if (svc == null) {
                Log.w(TAG, "ANCS service not found on device");
                return;
            }
            ancsService = svc;

            dataSourceChar        = svc.getCharacteristic(UUID.fromString(CHAR_DATA_SOURCE));
            controlPointChar      = svc.getCharacteristic(UUID.fromString(CHAR_CONTROL_POINT));
            notificationSourceChar= svc.getCharacteristic(UUID.fromString(CHAR_NOTIFICATION_SOURCE));
            Log.i(TAG, "ANCS chars: dataSource=" + (dataSourceChar != null)
                    + " controlPoint=" + (controlPointChar != null)
                    + " notifSource=" + (notificationSourceChar != null));

            // Subscribe to Data Source first; Notification Source follows in onDescriptorWrite.
            if (dataSourceChar != null) {
                gatt.setCharacteristicNotification(dataSourceChar, true);
                BluetoothGattDescriptor d = dataSourceChar.getDescriptor(UUID.fromString(DESC_CONFIG));
                if (d != null) {
                    Log.i(TAG, "Writing Data Source descriptor...");
                    writeDescriptor(gatt, d);
                } else {
                    Log.w(TAG, "Data Source CCCD descriptor not found!");
                }
            } else {
                Log.w(TAG, "Data Source characteristic not found!");
            }

            // Set even when characteristics or descriptors were missing, and before any
            // subscription write completes. onAncsReady therefore does not mean notifications are
            // flowing yet.
            ancsEverReady = true;
            classicPairAttempts = 0;
            mainHandler.removeCallbacks(connectWatchdogRunnable);
            mainHandler.removeCallbacks(leKeyWatchdogRunnable);
            final ConnectionStateListener cl = connectionListener;
            if (cl != null) mainHandler.post(cl::onAncsReady);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            String charUuid = descriptor.getCharacteristic().getUuid().toString();
            Log.i(TAG, "onDescriptorWrite: status=" + status + " char=" + charUuid);
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.w(TAG, "Descriptor write FAILED for " + charUuid);
                return;
            }

            // Subscriptions are chained, writing the next CCCD only from this callback, because
            // each descriptor write must complete before the next. Data Source goes first so fetch
            // responses already have a subscriber when notifications start arriving.
            if (charUuid.equals(CHAR_DATA_SOURCE)) {
                Log.i(TAG, "Data Source subscribed — now subscribing to Notification Source...");
                if (notificationSourceChar != null) {
                    gatt.setCharacteristicNotification(notificationSourceChar, true);
                    BluetoothGattDescriptor d = notificationSourceChar.getDescriptor(UUID.fromString(DESC_CONFIG));
                    if (d != null) {
                        writeDescriptor(gatt, d);
                    } else {
                        Log.w(TAG, "Notification Source CCCD descriptor not found!");
                    }
                } else {
                    Log.w(TAG, "notificationSourceChar is null!");
                }
                return;
            }

            if (charUuid.equals(CHAR_NOTIFICATION_SOURCE)) {
                // Starts the backlog window that handleNotificationSource measures against.
                notificationSourceReadyAtMs = SystemClock.elapsedRealtime();
                Log.i(TAG, "Notification Source subscribed — ANCS fully ready, waiting for notifications");
                backlogSuppressed.set(0);
                // Drop any stale summary runnable, schedule one at +window+250ms.
                if (backlogSummaryRunnable != null) {
                    mainHandler.removeCallbacks(backlogSummaryRunnable);
                }
                backlogSummaryRunnable = () -> {
                    int n = backlogSuppressed.getAndSet(0);
                    if (n > 0) {
                        Log.i(TAG, "Suppressed " + n + " backlog notification(s) in the "
                                + BACKLOG_SUPPRESS_WINDOW_MS + "ms post-subscribe window");
                    }
                };
                // Fires at 4250 ms, after the 4000 ms window, so it reports that window's total.
                // getAndSet(0) then resets the count.
                mainHandler.postDelayed(backlogSummaryRunnable,
                        BACKLOG_SUPPRESS_WINDOW_MS + 250);
            }
        }

        // Both overloads are overridden, and neither calls the other, so each value is dispatched
        // once whichever one the platform invokes.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic,
                                            byte[] value) {
            // API 33+ overload.
            dispatchCharacteristicChanged(gatt, characteristic, value);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            // Legacy overload for API < 33.
            byte[] value = characteristic.getValue();
            // A null legacy value is skipped, since the handlers read its length.
            if (value != null) dispatchCharacteristicChanged(gatt, characteristic, value);
        }

        private void dispatchCharacteristicChanged(BluetoothGatt gatt,
                                                   BluetoothGattCharacteristic characteristic,
                                                   byte[] value) {
            String uuid = characteristic.getUuid().toString();
            // UUID.toString() always yields lowercase, so these string comparisons match only
            // because the characteristic constants are written in lowercase. An uppercase constant
            // would never match here or in onDescriptorWrite.
            if (CHAR_NOTIFICATION_SOURCE.equals(uuid)) {
                handleNotificationSource(gatt, value);
            } else if (CHAR_DATA_SOURCE.equals(uuid)) {
                handleDataSource(gatt, value);
            }
        }

        @Override
        public void onServiceChanged(BluetoothGatt gatt) {
            // Pick up the ANCS service again if it isn't known yet.
            if (ancsService == null) {
                BluetoothGattService svc = gatt.getService(UUID_SERVICE_ANCS);
                if (svc != null) {
                    ancsService           = svc;
                    dataSourceChar        = svc.getCharacteristic(UUID.fromString(CHAR_DATA_SOURCE));
                    controlPointChar      = svc.getCharacteristic(UUID.fromString(CHAR_CONTROL_POINT));
                    notificationSourceChar= svc.getCharacteristic(UUID.fromString(CHAR_NOTIFICATION_SOURCE));
                    if (dataSourceChar != null) {
                        gatt.setCharacteristicNotification(dataSourceChar, true);
                        BluetoothGattDescriptor d = dataSourceChar.getDescriptor(UUID.fromString(DESC_CONFIG));
                        if (d != null) writeDescriptor(gatt, d);
                    }
                }
            }
        }
    };

    // ── Write helpers ───────────────────────────────────────────────────────────────────

    @SuppressWarnings("deprecation")
    private void writeDescriptor(BluetoothGatt gatt, BluetoothGattDescriptor desc) {
            // API 33+ passes the value in the call. Older levels stage it on the descriptor first.
            // The result is not checked in either case.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                gatt.writeDescriptor(desc, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            } else {
                desc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(desc);
            }
    }

    @SuppressWarnings("deprecation")
    private boolean writeCharacteristic(BluetoothGatt gatt,
                                        BluetoothGattCharacteristic chr,
                                        byte[] value) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            int r = gatt.writeCharacteristic(chr, value, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            // On API 33+ the call returns a status code, and GATT_SUCCESS means the write was
            // queued.
            return r == BluetoothGatt.GATT_SUCCESS;
        } else {
            chr.setValue(value);
            return gatt.writeCharacteristic(chr);
        }
    }
}
