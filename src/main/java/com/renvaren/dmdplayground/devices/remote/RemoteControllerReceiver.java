package com.renvaren.dmdplayground.devices.remote;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import com.renvaren.dmdplayground.PipState;
import com.renvaren.dmdplayground.map.Map;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Receives keypress broadcasts from DMD Manage.
 *
 * Modes:
 * - KeyListener set: receives key down/up events on the main thread
 * - JoystickListener set: receives raw joystick data; otherwise joystick
 *   directions are turned into arrow key events
 * - GpioKeyListener set: receives GPIO zoom button presses (zoom in/out)
 */
public class RemoteControllerReceiver {

    private static final String TAG = "RemoteCtrl";
    public static final String ACTION_KEYPRESS = "com.renvaren.wireddevices.keypress";
    public static final String PERMISSION_KEYPRESS = "com.renvaren.dmdplayground.permission.RECEIVE_KEYPRESS";
    // Declared by DMD Manage; used only when DMD Manage itself declares it.
    public static final String PERMISSION_SEND_KEYPRESS = "com.renvaren.wireddevices.permission.SEND_KEYPRESS";
    // Package expected to send keypress broadcasts.
    private static final String EXPECTED_SENDER_PACKAGE = "com.renvaren.wireddevices";
    /**
     * Hex SHA-256 digest of the expected sender's signing certificate, two hex characters per
     * byte, parsed in senderCertVerified.
     */
    private static final String THORK_CERT_SHA256 =
            "ffaecca49bea4d65dfaa59af3c396ac1ab756107837917638bd706d64579ce56";
    /**
     * Compared with the raw deviceName extra, before normalization.
     */
    private static final String GPIO_DEVICE = "gpio-keys";
    private static final String SILVERFOX_DEVICE = "Generic Remote Controller";

    // Keycode constants for external use
    public static final int GPIO_ZOOM_IN = 168;
    public static final int GPIO_ZOOM_OUT = 169;
    public static final int KEY_BACK = 111;
    public static final int KEY_DOWN = 20;
    public static final int KEY_ENTER = 66;
    public static final int KEY_LEFT = 21;
    public static final int KEY_RIGHT = 22;
    public static final int KEY_UP = 19;
    public static final int KEY_ZOOM_IN = 136;
    public static final int KEY_ZOOM_OUT = 137;

    /**
     * Canonical names that normalizeDeviceName returns unchanged.
     */
    public static final Set<String> KNOWN_REMOTES = new HashSet<>(Arrays.asList(
            "Remote 1", "Remote 2", "Remote 3", "Remote 4", "BMW Sync Box",
            "Generic Remote Controller", "DMD Device Buttons"));

    public interface KeyListener {
        void onKeyDown(int keyCode, String deviceName);
        void onKeyUp(int keyCode, String deviceName);
    }

    public interface JoystickListener {
        void onJoystickData(String joyValue, String deviceName);
    }

    /** Set to true to suppress all remote events. */
    public static volatile boolean remoteSuppressed = false;

    /**
     * Order sets precedence: the first down- or up- extra with a positive code is dispatched and
     * the rest are ignored.
     */
    private static final String[] REMOTE_MODELS = {"r1", "r2", "r3", "r4", "r5", "h1", "c1"};

    public interface GpioKeyListener {
        void onGpioZoomIn();
        void onGpioZoomOut();
    }

    private KeyListener keyListener;
    private JoystickListener joystickListener;
    private GpioKeyListener gpioKeyListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean registered = false;
    /**
     * Arrow key last synthesized from the joystick, per normalized device name, so that a
     * direction change or a return to centre can release it.
     */
    private final ConcurrentHashMap<String, Integer> lastJoystickKeyCode = new ConcurrentHashMap<>();

    public void setKeyListener(KeyListener listener) {
        this.keyListener = listener;
    }

    public void setJoystickListener(JoystickListener listener) {
        this.joystickListener = listener;
    }

    public void setGpioKeyListener(GpioKeyListener listener) {
        this.gpioKeyListener = listener;
    }

    private BroadcastReceiver receiver;
    private Handler receiverHandler;
    private HandlerThread receiverThread;
    // Cached result of the sender certificate check.
    private Boolean senderCertOk;
    // True when the broadcast is not gated by a manifest permission and every
    // broadcast has to prove who sent it.
    private volatile boolean identityGateOnly = false;

    /**
     * Does nothing while registered. unregister drops the thread, so each new register starts a
     * fresh one.
     */
    public void register(Context context) {
        if (registered) return;

        // Dedicated background thread for receiving broadcasts
        if (receiverThread == null) {
            receiverThread = new HandlerThread("RemoteCtrlReceiver");
            receiverThread.start();
            receiverHandler = new Handler(receiverThread.getLooper());
        }

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (!ACTION_KEYPRESS.equals(intent.getAction())) return;
                // Sender identity check
                if (!senderIsManage(context, this)) return;
                processKeyIntent(intent);
            }
        };

        IntentFilter filter = new IntentFilter(ACTION_KEYPRESS);
        // Gate permission, or null when only the sender identity check applies.
        String gatePermission = resolveBroadcastPermission(context);
        // Set before registering, because senderIsManage reads it on the receiver thread for every
        // broadcast.
        identityGateOnly = (gatePermission == null);
        // From API 33 the export flag can be passed. The receiver is exported so that broadcasts
        // from another package reach it.
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(receiver, filter, gatePermission, receiverHandler,
                    Context.RECEIVER_EXPORTED);
        } else {
            // Older API levels take no export flag.
            context.registerReceiver(receiver, filter, gatePermission, receiverHandler);
        }
        registered = true;
        Log.d(TAG, "Registered keypress receiver (background thread), gate=" +
                (gatePermission != null ? gatePermission : "sender-identity"));
    }

    /**
     * Picks the manifest permission used to gate the broadcast, or {@code null}
     * when DMD Manage holds neither keypress permission and the identity
     * check has to carry the load on its own.
     */
    private String resolveBroadcastPermission(Context context) {
        // Order: a permission declared by the expected package itself, then this app's permission
        // if that package holds it, then null on API 34+, and otherwise this app's permission
        // regardless.
        PackageManager pm = context.getPackageManager();
        try {
            PermissionInfo declared = pm.getPermissionInfo(PERMISSION_SEND_KEYPRESS, 0);
            // A same-named permission declared elsewhere would admit that declarer's holders, so
            // only the expected declarer counts.
            if (EXPECTED_SENDER_PACKAGE.equals(declared.packageName)) {
                return PERMISSION_SEND_KEYPRESS;
            }
            // Another package declares that name; do not gate on it.
            Log.w(TAG, PERMISSION_SEND_KEYPRESS + " is declared by " + declared.packageName +
                    ", not " + EXPECTED_SENDER_PACKAGE + " — ignoring it.");
        } catch (Throwable e) {
            // Permission not declared.
        }

        // Fall back to this app's permission if DMD Manage holds it.
        try {
            if (pm.checkPermission(PERMISSION_KEYPRESS, EXPECTED_SENDER_PACKAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                return PERMISSION_KEYPRESS;
            }
        } catch (Throwable ignored) { }

        // null means registerReceiver applies no permission, and senderIsManage must then reject
        // unattributed broadcasts.
        if (Build.VERSION.SDK_INT >= 34) {
            Log.w(TAG, EXPECTED_SENDER_PACKAGE + " holds neither keypress permission — update DMD Manage. " +
                    "Falling back to sender-identity checks so the remote keeps working.");
            return null;
        }
        // Below API 34 the sender cannot be identified, so keep the legacy gate.
        Log.w(TAG, EXPECTED_SENDER_PACKAGE + " holds neither keypress permission and this OS cannot " +
                "identify broadcasters (API " + Build.VERSION.SDK_INT + "). Keeping the legacy gate — the " +
                "remote will not respond until DMD Manage is updated or both apps share a signing certificate.");
        return PERMISSION_KEYPRESS;
    }

    /**
     * Verifies who sent this broadcast. The sending package must be DMD Manage
     * and carry the expected signing certificate.
     */
    private boolean senderIsManage(Context context, BroadcastReceiver self) {
        // Below API 34 there is no getSentFromPackage, so anything past the permission gate is
        // accepted.
        if (Build.VERSION.SDK_INT < 34) {
            // The sending package is only available from API 34.
            return true;
        }
        try {
            String sender = self.getSentFromPackage();
            // No attributed sender, for example when the sender did not share its identity.
            if (sender == null) {
                // Sender unknown: accepted only when a permission gate is active.
                if (identityGateOnly) {
                    Log.w(TAG, "Dropped unattributable keypress broadcast — " +
                            "no permission gate is active on this device.");
                    return false;
                }
                return true;
            }
            if (!EXPECTED_SENDER_PACKAGE.equals(sender)) {
                Log.w(TAG, "Dropped keypress from unexpected sender: " + sender);
                return false;
            }
            if (!senderCertVerified(context)) {
                Log.w(TAG, "Dropped keypress: " + sender + " is not signed with the THORK certificate.");
                return false;
            }
        } catch (Throwable t) {
            // On error the broadcast is accepted only when a permission gate is active.
            if (identityGateOnly) {
                Log.w(TAG, "Dropped keypress broadcast: sender check failed.", t);
                return false;
            }
        }
        // Reached when all checks pass, or after an exception while a permission gate is active.
        return true;
    }

    /**
     * Confirms the sending package carries the THORK signing certificate, so a
     * different app that merely registers as com.renvaren.wireddevices is
     * rejected.
     */
    private boolean senderCertVerified(Context context) {
        // The result, false included, is kept for this instance's lifetime and is not reset by
        // unregister.
        if (senderCertOk != null) return senderCertOk;
        boolean ok = false;
        try {
            // 64 hex characters give 32 bytes. For example "ff" parses to 255 and casts to (byte)
            // -1.
            int bytes = THORK_CERT_SHA256.length() / 2;
            byte[] sha256 = new byte[bytes];
            for (int i = 0; i < bytes; i++) {
                sha256[i] = (byte) Integer.parseInt(
                        THORK_CERT_SHA256.substring(i * 2, i * 2 + 2), 16);
            }
            // Matches if any of the package's signing certificates has this digest.
            ok = context.getPackageManager().hasSigningCertificate(
                    EXPECTED_SENDER_PACKAGE, sha256,
                    android.content.pm.PackageManager.CERT_INPUT_SHA256);
        } catch (Throwable t) {
            // Fails closed on error.
        }
        senderCertOk = ok;
        return ok;
    }

    public void unregister(Context context) {
        // Does nothing unless register ran. The debug receiver is only removed on this path.
        if (!registered || receiver == null) return;
        try { context.unregisterReceiver(receiver); } catch (Exception ignored) {}
        if (debugReceiver != null) {
            try { context.unregisterReceiver(debugReceiver); } catch (Exception ignored) {}
            debugReceiver = null;
        }
        registered = false;
        // Forgets held joystick directions so that no stale key-up follows a re-register.
        lastJoystickKeyCode.clear();
        if (receiverThread != null) {
            // quitSafely lets broadcasts already queued finish before the looper stops.
            receiverThread.quitSafely();
            receiverThread = null;
            receiverHandler = null;
        }
        Log.d(TAG, "Unregistered keypress receiver");
    }

    /**
     * Package-private so the debug receiver can reuse it. Only the first matching extra
     * dispatches, in this order: GPIO zoom, key_press, key_release, down-<model>, up-<model>, joy.
     */
    final void processKeyIntent(Intent intent) {
        if (remoteSuppressed) return;

        // In PiP mode key-downs are dropped, but key-ups still pass so that keys held before PiP
        // are released.
        boolean inPipMode = PipState.isInPipMode();

        String rawDeviceName = intent.getStringExtra("deviceName");
        if (rawDeviceName == null) rawDeviceName = "unknown";
        String deviceName = normalizeDeviceName(rawDeviceName);

        // GPIO zoom buttons — dispatch through handler for safe main-thread execution
        if (GPIO_DEVICE.equals(rawDeviceName) && gpioKeyListener != null) {
            if (inPipMode) return; // GPIO events ignored in PiP mode
            int gpioKey = intent.getIntExtra("key_press", -1);
            if (gpioKey == GPIO_ZOOM_IN) {
                mainHandler.post(() -> gpioKeyListener.onGpioZoomIn());
                return;
            }
            if (gpioKey == GPIO_ZOOM_OUT) {
                mainHandler.post(() -> gpioKeyListener.onGpioZoomOut());
                return;
            }
        }

        // Key press
        int keyPress = intent.getIntExtra("key_press", -1);
        // Codes of 0 or below count as absent, since -1 is the default.
        if (keyPress > 0) { if (!inPipMode) dispatchKeyDown(keyPress, deviceName); return; }

        // Key release
        int keyRelease = intent.getIntExtra("key_release", -1);
        if (keyRelease > 0) { dispatchKeyUp(keyRelease, deviceName); return; }

        // Resolve device name for down/up extras
        String model = modelFromDeviceName(rawDeviceName);
        // For a recognized model the canonical name overrides the normalized one. For example raw
        // "r5" gives model "r5" and then "BMW Sync Box".
        String resolvedDevice = model != null ? resolveDeviceName(model, deviceName) : deviceName;

        // Down events keyed by remote model
        for (String m : REMOTE_MODELS) {
            int keyCode = intent.getIntExtra("down-" + m, -1);
            if (keyCode > 0) { if (!inPipMode) dispatchKeyDown(keyCode, resolvedDevice); return; }
        }
        // Up events keyed by remote model
        for (String m : REMOTE_MODELS) {
            int keyCode = intent.getIntExtra("up-" + m, -1);
            if (keyCode > 0) { dispatchKeyUp(keyCode, resolvedDevice); return; }
        }
        // Joystick — in PiP mode a neutral position is passed so held directions are released.
        String joy = intent.getStringExtra("joy");
        // An empty joy string is ignored rather than treated as centred.
        if (joy != null && !joy.isEmpty()) processJoystick(inPipMode ? "X0Y0" : joy, deviceName);
    }

    /** Map used by the debug position injection. */
    public static volatile WeakReference<Map> debugMapRef;

    /** Debug receiver, unregistered together with the keypress receiver. */
    private BroadcastReceiver debugReceiver;

    /**
     * Checks run in order, so a name containing both "VAMW" and "Remote1" becomes "BMW Sync Box".
     * Unmatched names come back unchanged.
     */
    private static String normalizeDeviceName(String raw) {
        if (raw == null || raw.isEmpty()) return "unknown";
        // Already a proper remote name — pass through
        if (KNOWN_REMOTES.contains(raw)) return raw;
        if (raw.contains("VAMW") || "r5".equals(raw)) return "BMW Sync Box";
        if (raw.contains("Remote1")) return "Remote 1";
        if (raw.contains("Remote2")) return "Remote 2";
        if (raw.contains("Remote3")) return "Remote 3";
        if (raw.contains("Remote4")) return "Remote 4";
        if (raw.contains("SilverFox") || "h1".equals(raw) || "c1".equals(raw)) return "Generic Remote Controller";
        return raw;
    }

    /**
     * Substring tests run in order, for example "SilverFoxH1" gives "h1". null means no model was
     * recognized.
     */
    private static String modelFromDeviceName(String raw) {
        if (raw == null || raw.isEmpty()) return null;
        if (raw.contains("Remote1")) return "r1";
        if (raw.contains("Remote2")) return "r2";
        if (raw.contains("Remote3")) return "r3";
        if (raw.contains("Remote4")) return "r4";
        if (raw.contains("VAMW")) return "r5";
        if (raw.contains("SilverFoxH1")) return "h1";
        if (raw.contains("SilverFoxC1")) return "c1";
        // Already a model name — return as-is
        if ("r1".equals(raw) || "r2".equals(raw) || "r3".equals(raw) ||
            "r4".equals(raw) || "r5".equals(raw) || "h1".equals(raw) ||
            "c1".equals(raw)) return raw;
        return null;
    }

    private static String resolveDeviceName(String model, String deviceName) {
        switch (model) {
            case "r1": return "Remote 1";
            case "r2": return "Remote 2";
            case "r3": return "Remote 3";
            case "r4": return "Remote 4";
            case "r5": return "BMW Sync Box";
            case "h1": case "c1": return "Generic Remote Controller";
            default: return deviceName;
        }
    }

    private void processJoystick(String joy, String deviceName) {
        // Raw data goes to this listener directly on the receiver thread, not the main thread, and
        // no arrow keys are synthesized.
        if (joystickListener != null) {
            joystickListener.onJoystickData(joy, deviceName);
            return;
        }

        // Joystick to key mapping
        int joyKeyCode = -1;
        // Only one direction is kept: a string with both U and R maps to KEY_UP because U is
        // tested first. A string with none of U, D, L or R, such as "X0Y0", counts as centred.
        if (joy.contains("U")) joyKeyCode = KEY_UP;
        else if (joy.contains("D")) joyKeyCode = KEY_DOWN;
        else if (joy.contains("L")) joyKeyCode = KEY_LEFT;
        else if (joy.contains("R")) joyKeyCode = KEY_RIGHT;

        int lastCode = lastJoystickKeyCode.getOrDefault(deviceName, -1);
        if (joyKeyCode > 0) {
            // A direction change releases the previous key before pressing the new one. Repeating
            // the same direction sends another key-down with no key-up in between.
            if (lastCode > 0 && lastCode != joyKeyCode) {
                dispatchKeyUp(lastCode, deviceName);
            }
            dispatchKeyDown(joyKeyCode, deviceName);
            lastJoystickKeyCode.put(deviceName, joyKeyCode);
        } else {
            // Centred: the held key is released once and then forgotten.
            if (lastCode > 0) {
                dispatchKeyUp(lastCode, deviceName);
                lastJoystickKeyCode.remove(deviceName);
            }
        }
    }

    /**
     * Posted to the main thread. With no key listener the event is dropped.
     */
    private void dispatchKeyDown(int keyCode, String deviceName) {
        if (keyListener != null) {
            mainHandler.post(() -> keyListener.onKeyDown(keyCode, deviceName));
        }
    }

    private void dispatchKeyUp(int keyCode, String deviceName) {
        if (keyListener != null) {
            mainHandler.post(() -> keyListener.onKeyUp(keyCode, deviceName));
        }
    }
}
