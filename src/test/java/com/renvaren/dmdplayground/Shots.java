/*
 * These helpers drive MainActivity under Robolectric. The usual order is start(), then tap, open
 * or waitFor to act and let background work return, then capture/savePng and
 * visibleTexts/saveTexts to write what the screen shows into outDir(). start() and tap() both idle
 * the main looper for 1500 ms after acting, so posted work due in that window has run before the
 * caller looks at the views. find() locates a view the way a user would, by visible label, and
 * hands back the clickable view that owns it.
 */
package com.renvaren.dmdplayground;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Start, tap, wait, screenshot, visible-text and find-by-label helpers for the start class and tests. */
public final class Shots {
    private Shots() {}

    public static File outDir() {
        // The folder comes from the screenshot.dir system property, defaulting to
        // target/screenshots relative to the working directory. The result of mkdirs is not
        // checked, so a folder that already exists is fine.
        File d = new File(System.getProperty("screenshot.dir", "target/screenshots"));
        d.mkdirs();
        return d;
    }

    public static Bitmap capture(Activity a) {
        View decor = a.getWindow().getDecorView();
        int w = decor.getWidth(), h = decor.getHeight();
        // The decor view is measured and laid out at its current size before drawing, so views
        // changed since the last layout pass have bounds in the picture.
        decor.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, w, h);
        // Bitmap.createBitmap throws on a zero width or height, which a decor view that has not
        // been laid out would give, so each side is at least 1.
        Bitmap bmp = Bitmap.createBitmap(Math.max(1, w), Math.max(1, h), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bmp));
        return bmp;
    }

    public static File savePng(Bitmap bmp, String name) throws IOException {
        File f = new File(outDir(), name + ".png");
        try (FileOutputStream out = new FileOutputStream(f)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }

    public static List<String> visibleTexts(View v) {
        List<String> out = new ArrayList<>();
        collect(v, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        // An invisible or gone view hides its whole subtree, so none of its children are listed
        // either.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            // Entries read like "TextView: Save"; views with empty text are skipped.
            if (t != null && t.length() > 0) out.add(v.getClass().getSimpleName() + ": " + t);
        } else if (v.getContentDescription() != null) {
            out.add(v.getClass().getSimpleName() + " [" + v.getContentDescription() + "]");
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            // Children are visited in index order, so the list follows document order.
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
        }
    }

    /** The last-drawn (topmost) visible view whose text or content description equals the label. */
    public static View find(View v, String label) {
        // Children are searched before their parent and from the last index down. The deepest
        // match in the most recently drawn sibling therefore wins, as a touch would.
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = g.getChildCount() - 1; i >= 0; i--) {
                View hit = find(g.getChildAt(i), label);
                if (hit != null) return hit;
            }
        }
        CharSequence cd = v.getContentDescription();
        // Both comparisons ignore case, and the content description is checked before the text.
        if (cd != null && label.equalsIgnoreCase(cd.toString())) return clickable(v);
        if (v instanceof TextView && label.equalsIgnoreCase(String.valueOf(((TextView) v).getText()))) return clickable(v);
        return null;
    }

    private static View clickable(View v) {
        View cur = v;
        // A label is often a plain TextView inside a clickable row, so the search walks up to the
        // nearest clickable ancestor. If there is none, the matched view itself is returned and
        // performClick still reaches it.
        while (cur != null && !cur.isClickable()) {
            cur = cur.getParent() instanceof View ? (View) cur.getParent() : null;
        }
        return cur != null ? cur : v;
    }

    public static File saveTexts(List<String> texts, String name) throws IOException {
        File f = new File(outDir(), name + ".txt");
        // The charset is given explicitly, so non-ASCII labels are written the same on every
        // machine.
        try (PrintWriter w = new PrintWriter(f, "UTF-8")) {
            for (String t : texts) w.println(t);
        }
        return f;
    }

    /**
     * Creates MainActivity from the real manifest and lets the main looper settle. The hub's
     * session-expiry latches, the cached map root (a folder of the test before, timed by a clock
     * each test restarts) and the bound notification listener (with the test before's
     * notifications) are static and a process starts with them clear; tests share one JVM, so
     * they are cleared here.
     */
    public static ActivityController<MainActivity> start() {
        com.renvaren.dmdplayground.hub.SessionExpiredBus.reset();
        com.renvaren.dmdplayground.hub.LegacyServerAuthMonitor.reset();
        com.renvaren.dmdplayground.map.offline.MapStorageLocator.invalidate();
        com.renvaren.dmdplayground.services.NotificationListenerService listener =
                com.renvaren.dmdplayground.services.NotificationListenerService.getInstance();
        if (listener != null) listener.onDestroy();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        // This lets the startup work that onCreate/onResume posted to the main looper run before
        // the test looks at the screen.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        return c;
    }

    /** Opens a file in the running app as ACTION_VIEW, as a file manager would. */
    public static void open(ActivityController<MainActivity> c, File file) {
        // newIntent delivers the intent to the already running activity through onNewIntent,
        // rather than building a second activity.
        c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(file)));
    }

    /** Taps the view labelled {@code label} and lets the main looper run. */
    public static void tap(Activity a, String label) {
        View root = a.getWindow().getDecorView();
        View v = find(root, label);
        // On failure, the message lists everything visible, so a wrong or hidden label shows at
        // once.
        assertNotNull("no view labelled " + label + " in " + visibleTexts(root), v);
        v.performClick();
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
    }

    /**
     * In this overload the label is a string resource id, resolved against the activity's
     * resources.
     */
    public static void tap(Activity a, int label) {
        tap(a, a.getString(label));
    }

    /** Runs the main looper until the work the app hands to its threads has come back. */
    public static void waitFor(String what, long millis, BooleanSupplier done) throws InterruptedException {
        // The deadline is on the wall clock. The real 25 ms sleep lets the app's background
        // threads make progress, and each round then runs main-looper work due within 300 ms.
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean()) {
            // The timeout is checked only while the condition is still false, so work that is
            // already done returns at once even with a zero budget.
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(25);
            ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        }
    }
}
