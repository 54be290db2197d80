/*
 * Drives the app by hand from the command line rather than checking anything: system properties
 * choose each step, and every step is followed by running the main looper for app.millis so that
 * queued work and timers settle before the next one. Order matters: the screenshot folder, paused
 * frames, the shared hub server, the storage stats and the permissions are all in place before the
 * activity is built, so its first start already sees them. Opening, tapping and capturing all go
 * through the one ActivityController, and the final window is written out through Shots.
 */
package com.renvaren.dmdplayground;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * Not a test: starts the app in its host, Robolectric (README, "Start").
 *   mvn -q test -Dtest=RunApp [-Dapp.open=FILE_OR_URI] [-Dapp.tap="TEXT;TEXT..."] [-Dapp.millis=3000] [-Dapp.out=DIR]
 *       [-Dapp.grant=false] [-Dapp.hubdata=DIR]
 * Grants the location permission (unless app.grant=false), creates MainActivity from the real manifest and DMDApplication, runs the main looper for app.millis, opens
 * app.open as ACTION_VIEW, taps each view of app.tap in turn (by visible text or content description), then
 * writes app.png and app.txt (the visible texts) into app.out. The hub server replacement runs on this machine
 * with its state in app.hubdata.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class RunApp {
    @Test
    public void run() throws Exception {
        String out = System.getProperty("app.out");
        // An unset or empty app.out leaves screenshot.dir as it was.
        if (out != null && !out.isEmpty()) System.setProperty("screenshot.dir", out);
        // A non-numeric app.millis throws NumberFormatException before anything starts; the same
        // span is idled after setup, after the open and after every tap, so with app.open set and
        // three taps the default 3000 advances the clock by 5 × 3000 = 15000 ms.
        long ms = Long.parseLong(System.getProperty("app.millis", "3000"));
        // Frames come only as the clock moves, so a view that animates for as long as it is shown
        // (the tour's bouncing arrow) cannot keep an idle from ending.
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);
        // The hub server replacement (stubs/java/hubserver), reached through the build's hosts file.
        hubserver.HubServer.startShared(new File(System.getProperty("app.hubdata", "target/hubdata")));
        // Free space in the maps folder, which Robolectric's StatFs otherwise reports as none.
        org.robolectric.shadows.ShadowStatFs.registerStats(com.renvaren.dmdplayground.map.offline.MapStorageLocator
                .getActiveMapRoot(RuntimeEnvironment.getApplication()), 500000, 500000, 500000);
        // Any value other than the exact string "false" grants, including an unset property or
        // "FALSE".
        if (!"false".equals(System.getProperty("app.grant"))) {
            // The rider accepts the location prompt, as on a phone.
            org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                    android.Manifest.permission.ACCESS_FINE_LOCATION,
                    android.Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        // setup() takes the activity through create, start and resume and makes it visible before
        // the first idle.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
        String open = System.getProperty("app.open");
        if (open != null && !open.isEmpty()) {
            // Strings with a scheme separator or a geo: prefix are parsed as URIs; anything else
            // is taken as a file path, relative to the working directory if not absolute, and
            // turned into a file: URI.
            Uri uri = open.contains("://") || open.startsWith("geo:") ? Uri.parse(open) : Uri.fromFile(new File(open));
            // newIntent delivers the intent to the running activity instead of starting another
            // one.
            c.newIntent(new Intent(Intent.ACTION_VIEW, uri));
            ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
        }
        String taps = System.getProperty("app.tap");
        if (taps != null && !taps.isEmpty()) {
            for (String label : taps.split(";")) {
                // Each label is looked up against the current decor view, so a tap can reach a
                // view that an earlier tap brought up; labels are trimmed, so "A; B" works.
                View v = Shots.find(c.get().getWindow().getDecorView(), label.trim());
                // A missing view is only reported; the run still idles and goes on with the next
                // label.
                System.out.println("TAP " + label + (v == null ? " (not found)" : ""));
                if (v != null) v.performClick();
                ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
            }
        }
        // Capture happens after the last idle, so it shows the state the final tap led to.
        File png = Shots.savePng(Shots.capture(c.get()), "app");
        List<String> texts = Shots.visibleTexts(c.get().getWindow().getDecorView());
        File txt = Shots.saveTexts(texts, "app");
        System.out.println("SCREENSHOT " + png.getAbsolutePath());
        System.out.println("TEXTS " + txt.getAbsolutePath());
        for (String t : texts) System.out.println("  " + t);
    }
}
