package com.renvaren.dmdplayground.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeProvider;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Debug-only accessibility event tracer.
 *
 * Provides per-view logging of CONTENT_CHANGED events with class, resource
 * id, layout bounds, and contentChangeTypes. Throttled to one line per
 * (source-pair) per second.
 *
 * Opt-in via the presence of a flag file:
 *   {external-files}/a11y_trace
 *
 * Enumerates the given view tree and attaches a TraceDelegate that wraps
 * the existing delegate (so listeners and other delegates keep working).
 */
public final class A11yEventTracer {

    private static final String TAG       = "A11yTrace";
    private static final String FLAG_FILE = "a11y_trace";

    // Cap per-source log lines to 1/sec. We log only the FIRST event per
    // second per signature.
    private static final Map<String, Long> lastLog = new HashMap<>();

    // Re-scan throttle so newly-added children get picked up.
    private static long lastWalk = 0L;

    private A11yEventTracer() {}

    /**
     * Does nothing in non-debuggable builds and when the flag file isn't
     * present.
     */
    public static void maybeInstall(Context ctx, View root) {
        Context app = ctx.getApplicationContext();
        if ((app.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0) return;
        File dir = app.getExternalFilesDir(null);
        if (dir == null) return;
        File flag = new File(dir, FLAG_FILE);
        if (!flag.exists() || root == null) return;

        // Each call adds another layout listener, so calling this twice on the same root re-walks
        // the tree twice per pass.
        Log.w(TAG, "tracing accessibility events (files/" + FLAG_FILE + " present)");
        wrapTree(root);

        // ViewTreeObserver fires on every layout pass — only re-walk if at
        // least 1 s passed since the last walk.
        ViewTreeObserver.OnGlobalLayoutListener listener = () -> {
            long now = SystemClock.uptimeMillis();
            // lastWalk is shared by every installed root. Views added between walks are not traced
            // until the next walk, up to about 1 s later.
            if (now - lastWalk > 1000L) {
                lastWalk = now;
                wrapTree(root);
            }
        };
        root.getViewTreeObserver().addOnGlobalLayoutListener(listener);
    }

    private static void wrapTree(View v) {
        // Idempotent: only wrap if not already wrapped.
        View.AccessibilityDelegate existing = v.getAccessibilityDelegate();
        // A view that already has a TraceDelegate is skipped, so repeated walks never nest one
        // wrapper inside another.
        if (!(existing instanceof TraceDelegate)) {
            v.setAccessibilityDelegate(new TraceDelegate(existing));
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                wrapTree(g.getChildAt(i));
            }
        }
    }

    private static String describe(View v) {
        if (v == null) return "null";
        String id = "";
        try {
            if (v.getId() != View.NO_ID) {
                // Ids from View.generateViewId() have no resource entry and throw. The exception
                // is swallowed and the id is left out.
                id = "#" + v.getResources().getResourceEntryName(v.getId());
            }
        } catch (Exception ignored) {}
        CharSequence cd = v.getContentDescription();
        // For example: "TextView#title[120x40@0,16] cd=Speed".
        StringBuilder sb = new StringBuilder()
                .append(v.getClass().getSimpleName())
                .append(id)
                .append("[")
                .append(v.getWidth()).append("x").append(v.getHeight())
                .append("@").append(v.getLeft()).append(",").append(v.getTop())
                .append("]");
        if (cd != null) {
            sb.append(" cd=").append(cd);
        }
        return sb.toString();
    }

    private static final class TraceDelegate extends View.AccessibilityDelegate {
        private final View.AccessibilityDelegate prev;

        TraceDelegate(View.AccessibilityDelegate prev) {
            this.prev = prev;
        }

        @Override
        public boolean onRequestSendAccessibilityEvent(ViewGroup host, View child,
                                                       AccessibilityEvent event) {
            if (event != null && event.getEventType()
                    == AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED) {
                // The key includes size and position, so a view that moves or resizes gets a new
                // key and logs again within the same second.
                String key = describe(host) + " -> " + describe(child);
                long now = SystemClock.uptimeMillis();
                Long last = lastLog.get(key);
                if (last == null || now - last > 1000L) {
                    lastLog.put(key, now);
                    Log.i(TAG, "CONTENT_CHANGED types="
                            + event.getContentChangeTypes() + "  " + key);
                }
            }
            // The return value decides whether the event continues up the parent chain, so it must
            // come from the wrapped delegate or the default.
            return prev != null
                    ? prev.onRequestSendAccessibilityEvent(host, child, event)
                    : super.onRequestSendAccessibilityEvent(host, child, event);
        }

        // ---- delegate every other hook to the wrapped delegate ----
        // Missing one of these drops that hook's behaviour for views that
        // had a custom delegate before we wrapped them.

        @Override
        public boolean performAccessibilityAction(View v, int action, Bundle args) {
            return prev != null
                    ? prev.performAccessibilityAction(v, action, args)
                    : super.performAccessibilityAction(v, action, args);
        }

        @Override
        public void sendAccessibilityEvent(View host, int eventType) {
            if (prev != null) prev.sendAccessibilityEvent(host, eventType);
            else super.sendAccessibilityEvent(host, eventType);
        }

        @Override
        public void sendAccessibilityEventUnchecked(View host, AccessibilityEvent event) {
            if (prev != null) prev.sendAccessibilityEventUnchecked(host, event);
            else super.sendAccessibilityEventUnchecked(host, event);
        }

        @Override
        public boolean dispatchPopulateAccessibilityEvent(View host, AccessibilityEvent event) {
            return prev != null
                    ? prev.dispatchPopulateAccessibilityEvent(host, event)
                    : super.dispatchPopulateAccessibilityEvent(host, event);
        }

        @Override
        public void onPopulateAccessibilityEvent(View host, AccessibilityEvent event) {
            if (prev != null) prev.onPopulateAccessibilityEvent(host, event);
            else super.onPopulateAccessibilityEvent(host, event);
        }

        @Override
        public void onInitializeAccessibilityEvent(View host, AccessibilityEvent event) {
            if (prev != null) prev.onInitializeAccessibilityEvent(host, event);
            else super.onInitializeAccessibilityEvent(host, event);
        }

        @Override
        public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
            if (prev != null) prev.onInitializeAccessibilityNodeInfo(host, info);
            else super.onInitializeAccessibilityNodeInfo(host, info);
        }

        @Override
        public AccessibilityNodeProvider getAccessibilityNodeProvider(View host) {
            return prev != null
                    ? prev.getAccessibilityNodeProvider(host)
                    : super.getAccessibilityNodeProvider(host);
        }
    }
}
