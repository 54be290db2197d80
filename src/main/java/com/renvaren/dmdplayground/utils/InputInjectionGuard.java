package com.renvaren.dmdplayground.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeProvider;

import com.renvaren.dmdplayground.license.LicenseChecker;

import java.io.File;

/**
 * Blocks injected (non-physical) input while enforcement is active.
 *
 * <p>Touch events passed to {@link #shouldBlockTouch} are checked for signs of injection:
 * <ul>
 *   <li>{@code MotionEvent.FLAG_IS_ACCESSIBILITY_EVENT} (API 34+) -- accessibility gesture injection.</li>
 *   <li>{@code event.getDeviceId() < 0} -- a virtual input device.</li>
 *   <li>{@code deviceId == 0} while {@link InputDevice#getDevice}{@code (0) == null} -- an unknown device.</li>
 * </ul>
 *
 * <p>Accessibility click and long-click actions are blocked by {@link GuardDelegate}, which wraps
 * the accessibility delegate of every view under the attached shield root. While enforcing, the
 * shield root also hides its descendants from accessibility.
 *
 * <p>Every blocked event is counted in preferences and breadcrumbed to {@link CrashReporter}.
 *
 * <p>Activation: while the app is unlicensed, or in a debuggable build when
 * {@link #DEBUG_FORCE_FILE} exists under the external files dir. Enabled touch exploration
 * always disables enforcement.
 */
public final class InputInjectionGuard {

    private static final String TAG = "InputGuard";

    /** MotionEvent.FLAG_IS_ACCESSIBILITY_EVENT (public constant added in API 34). */
    private static final int FLAG_IS_ACCESSIBILITY_EVENT = 0x800;

    /** Development-only activation flag file. */
    public static final String DEBUG_FORCE_FILE = "input_guard_force";

    private static final String PREFS = "input_injection_guard";
    private static final String KEY_TOTAL = "blocked_total";
    private static final String KEY_LAST_REASON = "last_reason";
    private static final String KEY_LAST_SERVICES = "last_services";

    /** Throttle (uptimeMillis) for the listener callback only; breadcrumbs are unthrottled. */
    private static final long WALL_THROTTLE_MS = 30_000L;

    /** Best-effort list of automation apps worth naming in the log when a block happens. */
    private static final String[] AUTOMATION_PACKAGES = {
            "com.arlosoft.macrodroid",          // MacroDroid
            "net.dinglisch.android.taskerm",    // Tasker
            "com.joaomgcd.autoinput",           // AutoInput
            "com.llamalab.automate",            // Automate
            "com.truedevelopersstudio.automatictap.autoclicker", // Automatic Tap
            "simplehat.clicker",                // Clicker
            "com.autoclicker.clicker",          // AutoClicker
    };

    /** Called on the main thread when injected input is blocked, at most once per {@link #WALL_THROTTLE_MS}. */
    public interface Listener {
        void onInjectedInputBlocked(String reason, String enabledAutomationServices);
    }

    private static volatile InputInjectionGuard current;

    /** Most recently created guard, or null. Used by {@link GuardDelegate} to consult enforcement without a context reference. */
    public static InputInjectionGuard current() { return current; }

    private final Context appContext;
    private final AccessibilityManager accessibility;
    private final LicenseChecker license;
    private final boolean debuggable;
    private final SharedPreferences prefs;

    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile boolean enforcing;
    private View shieldRoot;
    private Listener listener;
    private volatile String lastReason = "";
    private long lastWallMs;
    private long lastWalkMs;

    private final AccessibilityManager.TouchExplorationStateChangeListener touchExplorationListener =
            enabled -> refresh();

    /** Views added after attach() start unguarded, so the tree is re-walked on layout passes while
     *  {@link #enforcing}, at most once per {@link #GUARD_WALK_MIN_INTERVAL_MS}. */
    private static final long GUARD_WALK_MIN_INTERVAL_MS = 500L;

    private final ViewTreeObserver.OnGlobalLayoutListener layoutListener = () -> {
        if (enforcing) guardTreeThrottled();
    };

    public InputInjectionGuard(Context context, LicenseChecker license) {
        this.appContext = context.getApplicationContext();
        this.license = license;
        this.accessibility = (AccessibilityManager)
                appContext.getSystemService(Context.ACCESSIBILITY_SERVICE);
        this.debuggable = (appContext.getApplicationInfo().flags
                & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        this.prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);

        if (accessibility != null) {
            // The listener is registered from construction, not from attach. Only detach removes
            // it.
            accessibility.addTouchExplorationStateChangeListener(touchExplorationListener);
        }
        // The newest guard replaces any earlier one as current, including one that is still
        // attached.
        current = this;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void attach(View shieldRoot) {
        this.shieldRoot = shieldRoot;
        // The layout listener lets views added after this point get guarded on later layout passes
        // while enforcing.
        shieldRoot.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        refresh();
        Log.i(TAG, "attached; enforcing=" + enforcing + " debuggable=" + debuggable);
    }

    public void detach() {
        if (accessibility != null) {
            accessibility.removeTouchExplorationStateChangeListener(touchExplorationListener);
        }
        if (shieldRoot != null) {
            shieldRoot.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        }
        // Restore normal accessibility on the shield root before releasing it.
        setShield(false);
        // Dropping the listener stops onBlocked from scheduling new notifications. A notification
        // already posted still runs.
        shieldRoot = null;
        listener = null;
        if (current == this) current = null;
    }

    /** Recompute enforcement; call from license and accessibility state transitions. */
    public void refresh() {
        // Posting rather than running inline keeps every write to enforcing, lastWalkMs and the
        // shield root's accessibility mode on the main thread. A caller off the main thread still
        // sees the old enforcing value until the post runs.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            main.post(this::refresh);
            return;
        }
        boolean next = computeEnforcing();
        if (next != enforcing) {
            enforcing = next;
            Log.i(TAG, "enforcing=" + next + (debuggable ? " (debug force file)" : " (unlicensed)"));
            // Guard the whole tree as soon as enforcement turns on.
            if (next && shieldRoot != null) {
                // The walk is stamped before it runs, so the layout pass it triggers does not
                // repeat it within 500 ms.
                lastWalkMs = SystemClock.uptimeMillis();
                int replaced = guardTree(shieldRoot);
                Log.i(TAG, "guarded " + replaced + " views");
            }
        }
        setShield(next);
    }

    public boolean isEnforcing() {
        return enforcing;
    }

    private boolean computeEnforcing() {
        // Touch exploration (screen reader) in use: never interfere.
        if (accessibility != null && accessibility.isTouchExplorationEnabled()) {
            return false;
        }
        // A debuggable build never consults the license; only the flag file decides. If there is
        // no external files dir, the guard does not enforce.
        if (debuggable) {
            File dir = appContext.getExternalFilesDir(null);
            return dir != null && new File(dir, DEBUG_FORCE_FILE).exists();
        }
        // Without a license checker, a release build never enforces.
        return license != null && !license.isLicensed();
    }

    private void setShield(boolean on) {
        // Before attach or after detach there is no root, so shield changes are ignored.
        if (shieldRoot == null) return;
        int mode = on
                ? View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
                : View.IMPORTANT_FOR_ACCESSIBILITY_AUTO;
        // This skips redundant sets, because refresh calls setShield on every pass even when
        // enforcing is unchanged.
        if (shieldRoot.getImportantForAccessibility() != mode) {
            shieldRoot.setImportantForAccessibility(mode);
        }
    }

    /**
     * Returns true when the touch event should be dropped because it looks injected while
     * enforcing. A block is counted and breadcrumbed on the ACTION_DOWN of the gesture.
     */
    public boolean shouldBlockTouch(MotionEvent event) {
        if (event == null) {
            return false;
        }
        // Debug builds only: recompute at every gesture start so the debug force file takes effect mid-session.
        if (debuggable && event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            refresh();
        }
        if (!enforcing) {
            return false;
        }
        String reason = injectedReason(event);
        if (reason == null) {
            return false;
        }
        // Only the gesture's first event is counted. Later events in the same gesture are still
        // dropped. For example, a tap of DOWN, MOVE, UP blocks three events but adds 1 to the
        // total. If enforcement turns on mid-gesture, the remaining events are dropped with no
        // count.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            onBlocked(reason);
        }
        return true;
    }

    /** Returns a short reason string when the event looks injected, null when it looks physical.
     *  FLAG_IS_ACCESSIBILITY_EVENT is only a valid signal where it has a public constant to test
     *  against (API 34+); the signals below it are API-independent. */
    static String injectedReason(MotionEvent event) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
                && (event.getFlags() & FLAG_IS_ACCESSIBILITY_EVENT) != 0) {
            return "accessibility_gesture";
        }
        int deviceId = event.getDeviceId();
        if (deviceId < 0) {
            return "virtual_device";
        }
        // Device id 0 counts as suspicious only when no input device with that id exists.
        if (deviceId == 0 && InputDevice.getDevice(0) == null) {
            return "unknown_device";
        }
        return null;
    }

    /**
     * Installs the click-action guard on one view if it has not been guarded yet. On API 29+
     * an existing delegate is wrapped; below 29 the existing delegate cannot be read, so the
     * guard is installed without one.
     */
    public static void guardView(View view) {
        if (view == null) return;
        View.AccessibilityDelegate existing = previousDelegate(view);
        // Already-guarded views are skipped, so repeated walks never nest guards. Below API 29,
        // previousDelegate always returns null, so the guard is always installed there and any
        // delegate set earlier is replaced.
        if (!(existing instanceof GuardDelegate)
                && (existing == null || Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)) {
            view.setAccessibilityDelegate(new GuardDelegate(existing));
        }
    }

    /** The delegate a view carries before the guard wraps it; null on API<29, where
     *  {@link View#getAccessibilityDelegate()} does not exist. */
    private static View.AccessibilityDelegate previousDelegate(View view) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                ? view.getAccessibilityDelegate() : null;
    }

    /**
     * Guards every view in the subtree rooted at {@code root} that is not guarded yet.
     *
     * @return how many views were newly equipped
     */
    static int guardTree(View root) {
        int count = 0;
        // Already-guarded views are not counted, so a repeat walk over an unchanged tree returns
        // 0.
        if (!(previousDelegate(root) instanceof GuardDelegate)) { guardView(root); count++; }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                count += guardTree(group.getChildAt(i));
            }
        }
        return count;
    }

    /** Rate-limited guardTree for the hot layout-pass path (see {@link #GUARD_WALK_MIN_INTERVAL_MS}). */
    private void guardTreeThrottled() {
        long now = SystemClock.uptimeMillis();
        // For example, after a walk at 1_000, a layout pass at 1_300 is skipped and one at 1_500
        // walks. A skipped pass schedules nothing, so views added then wait for the next layout
        // pass past the interval.
        if (now - lastWalkMs < GUARD_WALK_MIN_INTERVAL_MS) return;
        View root = shieldRoot;
        if (root == null) return;
        lastWalkMs = now;
        guardTree(root);
    }

    /**
     * Denies accessibility click and long-click actions while enforcing; everything else is
     * forwarded to the wrapped delegate, or to the default behaviour when there is none.
     */
    private static final class GuardDelegate extends View.AccessibilityDelegate {

        private final View.AccessibilityDelegate prev;

        GuardDelegate(View.AccessibilityDelegate prev) {
            this.prev = prev;
        }

        @Override
        public boolean performAccessibilityAction(View host, int action, Bundle args) {
            InputInjectionGuard guard = InputInjectionGuard.current;
            // This reads the static current guard, not the guard that installed this delegate.
            // Delegates left on views by an earlier guard follow whichever guard is current. After
            // detach clears current, every action passes through.
            if (guard != null && guard.enforcing
                    && (action == AccessibilityNodeInfo.ACTION_CLICK
                        || action == AccessibilityNodeInfo.ACTION_LONG_CLICK)) {
                guard.onBlocked("accessibility_click");
                // Reporting the action as handled stops it from falling through to the view's
                // default click handling.
                return true; // consumed: no click reaches the view
            }
            // The wrapped delegate keeps any custom accessibility behaviour the view had. Without
            // one, the platform default applies.
            return prev != null ? prev.performAccessibilityAction(host, action, args)
                    : super.performAccessibilityAction(host, action, args);
        }

        @Override
        public void sendAccessibilityEvent(View host, int eventType) {
            if (prev != null) {
                prev.sendAccessibilityEvent(host, eventType);
            } else {
                super.sendAccessibilityEvent(host, eventType);
            }
        }

        @Override
        public void sendAccessibilityEventUnchecked(View host, AccessibilityEvent event) {
            if (prev != null) {
                prev.sendAccessibilityEventUnchecked(host, event);
            } else {
                super.sendAccessibilityEventUnchecked(host, event);
            }
        }

        @Override
        public boolean dispatchPopulateAccessibilityEvent(View host, AccessibilityEvent event) {
            return prev != null ? prev.dispatchPopulateAccessibilityEvent(host, event)
                    : super.dispatchPopulateAccessibilityEvent(host, event);
        }

        @Override
        public void onPopulateAccessibilityEvent(View host, AccessibilityEvent event) {
            if (prev != null) {
                prev.onPopulateAccessibilityEvent(host, event);
            } else {
                super.onPopulateAccessibilityEvent(host, event);
            }
        }

        @Override
        public void onInitializeAccessibilityEvent(View host, AccessibilityEvent event) {
            if (prev != null) {
                prev.onInitializeAccessibilityEvent(host, event);
            } else {
                super.onInitializeAccessibilityEvent(host, event);
            }
        }

        @Override
        public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
            if (prev != null) {
                prev.onInitializeAccessibilityNodeInfo(host, info);
            } else {
                super.onInitializeAccessibilityNodeInfo(host, info);
            }
        }

        @Override
        public void addExtraDataToAccessibilityNodeInfo(View host, AccessibilityNodeInfo info,
                String extraDataKey, Bundle arguments) {
            if (prev != null) {
                prev.addExtraDataToAccessibilityNodeInfo(host, info, extraDataKey, arguments);
            } else {
                super.addExtraDataToAccessibilityNodeInfo(host, info, extraDataKey, arguments);
            }
        }

        @Override
        public boolean onRequestSendAccessibilityEvent(ViewGroup group, View child, AccessibilityEvent event) {
            return prev != null ? prev.onRequestSendAccessibilityEvent(group, child, event)
                    : super.onRequestSendAccessibilityEvent(group, child, event);
        }

        @Override
        public AccessibilityNodeProvider getAccessibilityNodeProvider(View host) {
            return prev != null ? prev.getAccessibilityNodeProvider(host)
                    : super.getAccessibilityNodeProvider(host);
        }
    }

    private void onBlocked(String reason) {
        lastReason = reason;
        String services = enabledAutomationServices();
        // The total survives restarts. apply() updates the in-memory value at once, so the next
        // read already sees the increment while the disk write is still pending.
        int total = prefs.getInt(KEY_TOTAL, 0) + 1;
        prefs.edit()
                .putInt(KEY_TOTAL, total)
                .putString(KEY_LAST_REASON, reason)
                .putString(KEY_LAST_SERVICES, services)
                .apply();

        // Every occurrence is breadcrumbed so a false positive is diagnosable from one log upload.
        CrashReporter.breadcrumb(TAG, "blocked " + reason + " total=" + total
                + (services.isEmpty() ? "" : " services=" + services));
        Log.w(TAG, "Blocked injected input: " + reason + " total=" + total
                + (services.isEmpty() ? "" : " services=" + services));

        long now = SystemClock.uptimeMillis();
        // A lastWallMs of 0 means the listener has never been notified. For example, with the last
        // notification at 10_000 and now at 35_000, the gap is 25_000, so this one is suppressed.
        if (listener != null && (lastWallMs == 0 || now - lastWallMs >= WALL_THROTTLE_MS)) {
            lastWallMs = now;
            // The listener is captured now, so the posted call goes to it even if setListener or
            // detach runs before the post executes.
            Listener l = listener;
            String lastReasonCopy = reason;
            String servicesCopy = services;
            main.post(() -> {
                if (l != null) l.onInjectedInputBlocked(lastReasonCopy, servicesCopy);
            });
        }
    }

    /** Total blocked events recorded in preferences. */
    public int blockedTotal() {
        return prefs.getInt(KEY_TOTAL, 0);
    }

    public String lastReason() {
        return lastReason;
    }

    /**
     * Comma-separated known-automation package names currently enabled as accessibility
     * services, by substring match against the ENABLED_ACCESSIBILITY_SERVICES setting.
     * Best-effort and explicitly incomplete.
     */
    public String enabledAutomationServices() {
        String enabled;
        try {
            enabled = android.provider.Settings.Secure.getString(
                    appContext.getContentResolver(),
                    android.provider.Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        } catch (Exception e) {
            return "";
        }
        if (enabled == null || enabled.isEmpty()) return "";
        StringBuilder found = new StringBuilder();
        for (String pkg : AUTOMATION_PACKAGES) {
            // The match is a substring test on the raw colon-separated setting. Any enabled
            // component whose name contains one of these strings is reported.
            if (enabled.contains(pkg)) {
                if (found.length() > 0) found.append(',');
                found.append(pkg);
            }
        }
        return found.toString();
    }
}
