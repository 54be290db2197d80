package com.renvaren.dmdplayground.devices.remote;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;

/**
 * Translates raw KeyEvents from a remote controller into app-generic callbacks
 * based on the user's configured key mapping.
 *
 * <p>Supports short press, long press (800ms threshold), double tap,
 * and key repeat for map pan and zoom.</p>
 */
public class RemoteKeyHandler {

    private static final String TAG = "RemoteKeyHandler";
    private static final long LONG_PRESS_THRESHOLD_MS = 800;
    private static final long REPEAT_INTERVAL_MS = 400;
    private static final long ZOOM_REPEAT_INTERVAL_MS = 500;
    /** Double-tap window. */
    private static final long DOUBLE_TAP_WINDOW_MS = 300;

    /**
     * Callback interface for app-generic actions dispatched by the handler.
     */
    public interface ActionListener {
        /** Short press of a key without a more specific action. */
        void onShortPress(int keyCode);

        /** Called on every key press; {@code longPress} is true for long presses. */
        void onAnyKeyPress(int keyCode, boolean longPress);

        /** Long press Menu: open Menu Selector. */
        void onLongPressMenuSelector();

        /** Long press on the touch-lock key: toggle touch lock. */
        default void onLongPressTouchLock() { }

        /** Long press Cancel. */
        void onLongPressCancel(String deviceName);

        /** Cancel navigation route. */
        void onMapCancelNav();

        /** Toggle map follow mode on/off. */
        void onMapFollowToggle();

        /** Pan map up. */
        void onNavigateUp();

        /** Pan map down. */
        void onNavigateDown();

        /**
         * Pan map left. Also called in menu focus mode, where it moves the menu focus.
         */
        void onNavigateLeft();

        /** Pan map right. See {@link #onNavigateLeft()} for menu focus behavior. */
        void onNavigateRight();

        /** Zoom in on map. */
        void onMapZoomIn();

        /** Zoom out on map. */
        void onMapZoomOut();

        /** A key not bound to a long-press action was released; 0 after a full reset. */
        default void onKeyRelease(int keyCode) { }

        /**
         * True while menu focus is active. Pan left/right and zoom keys then navigate
         * the menu instead of the map.
         */
        boolean isMenuFocusActive();

        /** Whether held zoom keys should repeat. */
        default boolean isMapZoomActive() { return false; }

        /**
         * Double-tap combo on Menu (button 1) or Cancel (button 2).
         */
        default void onDoubleTap(int button) { }
    }

    private volatile RemoteKeyMap keyMap;
    private ActionListener listener;

    /**
     * Timers post to the main looper, so long-press, repeat and deferred callbacks run on the main
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable longPressRunnable;
    private Runnable repeatRunnable;
    private int pendingKeyCode = -1;
    private boolean longPressConsumed = false;
    private boolean isLongPressKey = false;
    private int repeatingKeyCode = -1;

    private long lastTapUpTimeMs = 0;
    private int lastTapUpKeyCode = -1;
    private Runnable deferredShortPressRunnable;

    public RemoteKeyHandler(Context context) {
        this.keyMap = new RemoteKeyMap(context, "Remote 1");
    }

    public void setListener(ActionListener listener) {
        this.listener = listener;
    }

    /**
     * Get the current key mapping (for UI display).
     */
    public RemoteKeyMap getKeyMap() {
        return keyMap;
    }

    /**
     * Update the key mapping (for live reload after settings change).
     */
    public void setKeyMap(RemoteKeyMap newMap) {
        if (newMap != null) {
            this.keyMap = newMap;
            // The pending tap is dropped rather than dispatched, because its slot and action came
            // from the old map.
            cancelDeferredShortPress();
            lastTapUpKeyCode = -1;
            lastTapUpTimeMs = 0;
        }
    }

    /**
     * Call from Activity.dispatchKeyEvent() on ACTION_DOWN.
     */
    public void onKeyDown(int keyCode) {
        // With no listener, events are ignored and no state changes.
        if (listener == null) return;

        // Any new key-down ends the repeat of a previously held key.
        stopRepeat();

        long now = System.currentTimeMillis();
        // A second down of the same key within 300 ms of a deferred tap-up is a double tap. Only
        // scheduleDeferredShortPress sets lastTapUpKeyCode, so this applies only to Menu or Cancel
        // keys that have a double-tap action. Example: up at t=1000, down at t=1250 is a double
        // tap, since 250 < 300.
        if (lastTapUpKeyCode == keyCode && (now - lastTapUpTimeMs) < DOUBLE_TAP_WINDOW_MS) {
            int slot = doubleTapSlotForKey(keyCode);
            if (slot > 0 && keyMap != null && keyMap.getDoubleTapAction(slot) != null) {
                // Drops the pending single press so the first tap is never dispatched as a short
                // press.
                cancelDeferredShortPress();
                pendingKeyCode = keyCode;
                // Both flags set so the matching key-up neither dispatches a short press nor
                // reports a release.
                longPressConsumed = true;
                isLongPressKey = true;
                lastTapUpKeyCode = -1;
                lastTapUpTimeMs = 0;
                listener.onDoubleTap(slot);
                return;
            }
        }

        pendingKeyCode = keyCode;

        longPressConsumed = false;

        int menuKey = keyMap.getMappedKey(RemoteKeyMap.Function.LONG_PRESS_MENU);
        int cancelKey = keyMap.getMappedKey(RemoteKeyMap.Function.LONG_PRESS_CANCEL);
        int lockKey = keyMap.getMappedKey(RemoteKeyMap.Function.LONG_PRESS_TOUCH_LOCK);
        // lockKey is only compared when positive; menuKey and cancelKey are compared as returned.
        isLongPressKey = keyCode == menuKey || keyCode == cancelKey
            || (lockKey > 0 && keyCode == lockKey);
        // Without any mapping every key is long-press-capable; otherwise short presses
        // of other keys dispatch immediately.
        if (!keyMap.hasAnyMapping()) {
            isLongPressKey = true;
        }

        if (isLongPressKey) {
            if (longPressRunnable != null) {
                handler.removeCallbacks(longPressRunnable);
            }
            // The runnable uses the menuKey and lockKey read at key-down. The else branch also
            // covers every key when no mapping exists, which then reports a long-press Cancel.
            longPressRunnable = () -> {
                longPressConsumed = true;
                if (keyCode == menuKey) {
                    listener.onLongPressMenuSelector();
                } else if (lockKey > 0 && keyCode == lockKey) {
                    listener.onLongPressTouchLock();
                } else {
                    listener.onLongPressCancel(keyMap != null ? keyMap.getDeviceName() : null);
                }
                listener.onAnyKeyPress(keyCode, true);
            };
            // A release before 800 ms removes this in onKeyUp, so the long-press action fires only
            // for a key still held.
            handler.postDelayed(longPressRunnable, LONG_PRESS_THRESHOLD_MS);
        } else {
            // Keys without a long-press role act on key-down; repeats follow only while the key
            // stays held.
            dispatchImmediatePress(keyCode);
            if (isPanRepeatKey(keyCode)) {
                startRepeat(keyCode, REPEAT_INTERVAL_MS);
            } else if (isZoomRepeatKey(keyCode) && listener.isMapZoomActive()) {
                startRepeat(keyCode, ZOOM_REPEAT_INTERVAL_MS);
            }
        }
    }

    /**
     * Reports whether a key is a pan key and should repeat while held.
     * Checks the mapped keys first, then falls back to standard arrow keycodes
     * when no pan key is mapped.
     */
    private boolean isPanRepeatKey(int keyCode) {
        if (keyMap == null) return false;

        int panUp = keyMap.getMappedKey(RemoteKeyMap.Function.MAP_PAN_UP);
        int panDown = keyMap.getMappedKey(RemoteKeyMap.Function.MAP_PAN_DOWN);
        int panLeft = keyMap.getMappedKey(RemoteKeyMap.Function.MAP_PAN_LEFT);
        int panRight = keyMap.getMappedKey(RemoteKeyMap.Function.MAP_PAN_RIGHT);

        if ((panUp > 0 && keyCode == panUp)
                || (panDown > 0 && keyCode == panDown)
                || (panLeft > 0 && keyCode == panLeft)
                || (panRight > 0 && keyCode == panRight)) {
            return true;
        }

        // Once any pan key is mapped, unmapped arrow keys do not repeat.
        if (panUp > 0 || panDown > 0 || panLeft > 0 || panRight > 0) {
            return false;
        }

        return keyCode == KeyEvent.KEYCODE_DPAD_UP
                || keyCode == KeyEvent.KEYCODE_DPAD_DOWN
                || keyCode == KeyEvent.KEYCODE_DPAD_LEFT
                || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT;
    }

    /** Whether the key is mapped to map zoom in or zoom out. */
    private boolean isZoomRepeatKey(int keyCode) {
        if (keyMap == null) return false;
        int zoomIn = keyMap.getMappedKey(RemoteKeyMap.Function.MAP_ZOOM_IN);
        int zoomOut = keyMap.getMappedKey(RemoteKeyMap.Function.MAP_ZOOM_OUT);
        return (zoomIn > 0 && keyCode == zoomIn) || (zoomOut > 0 && keyCode == zoomOut);
    }

    /**
     * Call from Activity.dispatchKeyEvent() on ACTION_UP.
     * {@code keyCode} &lt;= 0 resets all pending press state and reports a release of 0.
     */
    public void onKeyUp(int keyCode) {
        if (listener == null) return;

        stopRepeat();

        // A keyCode of 0 or less resets all state: it cancels the long-press timer and any
        // deferred press, then reports release 0.
        if (keyCode <= 0) {
            if (longPressRunnable != null) {
                handler.removeCallbacks(longPressRunnable);
                longPressRunnable = null;
            }
            cancelDeferredShortPress();
            pendingKeyCode = -1;
            longPressConsumed = false;
            isLongPressKey = false;
            lastTapUpKeyCode = -1;
            lastTapUpTimeMs = 0;
            listener.onKeyRelease(0);
            return;
        }

        int menuKey = keyMap.getMappedKey(RemoteKeyMap.Function.LONG_PRESS_MENU);
        int cancelKey = keyMap.getMappedKey(RemoteKeyMap.Function.LONG_PRESS_CANCEL);
        int lockKey = keyMap.getMappedKey(RemoteKeyMap.Function.LONG_PRESS_TOUCH_LOCK);
        boolean isLongPress = (keyCode == menuKey || keyCode == cancelKey
            || (lockKey > 0 && keyCode == lockKey) || !keyMap.hasAnyMapping());

        // Long-press keys dispatch their short press on release, and only if the long-press timer
        // has not already fired.
        if (isLongPress && keyCode == pendingKeyCode) {
            if (longPressRunnable != null) {
                handler.removeCallbacks(longPressRunnable);
                longPressRunnable = null;
            }
            if (!longPressConsumed) {
                int slot = doubleTapSlotForKey(keyCode);
                boolean twoTap = slot > 0 && keyMap != null && keyMap.getDoubleTapAction(slot) != null;
                if (twoTap) {
                    // The short press waits one double-tap window so a second tap can turn it into
                    // a double tap instead.
                    scheduleDeferredShortPress(keyCode);
                } else {
                    dispatchImmediatePress(keyCode);
                }
            }
            pendingKeyCode = -1;
        } else if (!isLongPress) {
            listener.onKeyRelease(keyCode);
        }
        // Cleared on every key-up so the next key-down starts from a clean state.
        longPressConsumed = false;
        isLongPressKey = false;
    }

    // --- Repeat for map pan ---

    private void startRepeat(final int keyCode, final long intervalMs) {
        repeatingKeyCode = keyCode;
        repeatRunnable = new Runnable() {
            @Override
            public void run() {
                // A stale runnable does nothing once stopRepeat or another key has changed
                // repeatingKeyCode.
                if (repeatingKeyCode == keyCode && listener != null) {
                    // Zoom repeat ends as soon as the listener leaves zoom mode, even if the key
                    // is still held.
                    if (isZoomRepeatKey(keyCode) && !listener.isMapZoomActive()) {
                        stopRepeat();
                        return;
                    }
                    dispatchImmediatePress(keyCode);
                    // Reposts itself, and the first repeat comes one interval after key-down.
                    // Example: a pan key held for 1000 ms gives presses at 0, 400 and 800 ms.
                    handler.postDelayed(this, intervalMs);
                }
            }
        };
        handler.postDelayed(repeatRunnable, intervalMs);
    }

    // --- Double-tap (Menu / Cancel) ---

    private int doubleTapSlotForKey(int keyCode) {
        // Slot 0 means no double tap. Menu is slot 1 and Cancel is slot 2. The touch-lock key has
        // no slot.
        if (keyMap == null || keyCode <= 0) {
            return 0;
        }
        int menuKey = keyMap.getMappedKey(RemoteKeyMap.Function.LONG_PRESS_MENU);
        int cancelKey = keyMap.getMappedKey(RemoteKeyMap.Function.LONG_PRESS_CANCEL);
        if (menuKey > 0 && keyCode == menuKey) {
            return 1;
        }
        if (cancelKey > 0 && keyCode == cancelKey) {
            return 2;
        }
        return 0;
    }

    private void scheduleDeferredShortPress(final int keyCode) {
        cancelDeferredShortPress();
        // When the window elapses without a second tap, the tap state is cleared first, so a later
        // down cannot pair with this tap.
        deferredShortPressRunnable = () -> {
            deferredShortPressRunnable = null;
            lastTapUpKeyCode = -1;
            lastTapUpTimeMs = 0;
            dispatchImmediatePress(keyCode);
        };
        handler.postDelayed(deferredShortPressRunnable, DOUBLE_TAP_WINDOW_MS);
        // Recorded after posting. A down more than 300 ms after this finds the deferred press
        // already run and the state cleared.
        lastTapUpKeyCode = keyCode;
        lastTapUpTimeMs = System.currentTimeMillis();
    }

    private void cancelDeferredShortPress() {
        if (deferredShortPressRunnable != null) {
            handler.removeCallbacks(deferredShortPressRunnable);
            deferredShortPressRunnable = null;
        }
    }

    private void stopRepeat() {
        if (repeatRunnable != null) {
            handler.removeCallbacks(repeatRunnable);
            repeatRunnable = null;
        }
        repeatingKeyCode = -1;
    }

    // --- Dispatch ---

    private void dispatchImmediatePress(int keyCode) {
        // Function the user bound to this key (null for unmapped keys).
        RemoteKeyMap.Function boundFunction = keyMap.findFunctionForKey(keyCode, 2);

        // If pan keys are configured, the raw arrow keycodes get no navigation fallback.
        boolean hasDualKeyPan = keyMap.getMappedKey(RemoteKeyMap.Function.MAP_PAN_LEFT) > 0
                || keyMap.getMappedKey(RemoteKeyMap.Function.MAP_PAN_RIGHT) > 0
                || keyMap.getMappedKey(RemoteKeyMap.Function.MAP_PAN_UP) > 0
                || keyMap.getMappedKey(RemoteKeyMap.Function.MAP_PAN_DOWN) > 0;

        // In menu focus, pan-up and pan-down keys, and any other keys, trigger only onAnyKeyPress.
        if (listener.isMenuFocusActive()) {
            // Menu focus active: pan left/right move the focus, zoom keys go to zoom callbacks.
            if (boundFunction == RemoteKeyMap.Function.MAP_PAN_LEFT) {
                listener.onNavigateLeft();
            } else if (boundFunction == RemoteKeyMap.Function.MAP_PAN_RIGHT) {
                listener.onNavigateRight();
            } else if (boundFunction == RemoteKeyMap.Function.MAP_ZOOM_IN) {
                listener.onMapZoomIn();
            } else if (boundFunction == RemoteKeyMap.Function.MAP_ZOOM_OUT) {
                listener.onMapZoomOut();
            } else if (!hasDualKeyPan && keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                // Fallback so arrow keys still navigate when no pan keys are mapped.
                listener.onNavigateLeft();
            } else if (!hasDualKeyPan && keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                listener.onNavigateRight();
            }
            // Other keys fall through without dispatch.
            listener.onAnyKeyPress(keyCode, false);
            return;
        }

        if (boundFunction != null) {
            switch (boundFunction) {
                case MAP_FOLLOW_TOGGLE: listener.onMapFollowToggle(); break;
                case MAP_CANCEL_NAV:   listener.onMapCancelNav();    break;
                case MAP_ZOOM_IN:      listener.onMapZoomIn();       break;
                case MAP_ZOOM_OUT:     listener.onMapZoomOut();      break;
                case MAP_PAN_LEFT:     listener.onNavigateLeft();    break;
                case MAP_PAN_RIGHT:    listener.onNavigateRight();   break;
                case MAP_PAN_UP:       listener.onNavigateUp();      break;
                case MAP_PAN_DOWN:     listener.onNavigateDown();    break;
                default:               listener.onShortPress(keyCode); break;
            }
            listener.onAnyKeyPress(keyCode, false);
            return;
        }

        // Short presses of Menu and Cancel double as map follow toggle and cancel-nav.
        int menuKey = keyMap.getMappedKey(RemoteKeyMap.Function.LONG_PRESS_MENU);
        int cancelKey = keyMap.getMappedKey(RemoteKeyMap.Function.LONG_PRESS_CANCEL);

        // The > 0 guard keeps an unmapped Menu or Cancel from matching a keycode.
        if (keyCode == menuKey && menuKey > 0) {
            listener.onMapFollowToggle();
        } else if (keyCode == cancelKey && cancelKey > 0) {
            listener.onMapCancelNav();
        } else if (!hasDualKeyPan) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                listener.onNavigateLeft();
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                listener.onNavigateRight();
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                listener.onNavigateUp();
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                listener.onNavigateDown();
            } else {
                listener.onShortPress(keyCode);
            }
        } else {
            // With pan keys mapped, other unmapped keys are plain short presses.
            listener.onShortPress(keyCode);
        }

        listener.onAnyKeyPress(keyCode, false);
    }
}
