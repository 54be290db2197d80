/*
 * Robolectric tests that drive MainActivity through the shared Shots helpers (start, open, tap,
 * waitFor) and read the app's private state in ModulesManager by reflection: the roadbook module,
 * the GPX store, the roadbook host and the roadbook buttons. Fixtures are built in memory (STAGE,
 * pdf, longStage and inline GPX text), written under the cache's incoming folder by write, then
 * given to the app either as an opened file (open) or as a picked file (handleRoadbookFilePicked).
 * GPS fixes enter through feed, which advances the static fixTime shared by every test. Hub tests
 * first need the shared local hub server returned by hubServer.
 */
package com.renvaren.dmdplayground;

import static com.renvaren.dmdplayground.Shots.tap;
import static com.renvaren.dmdplayground.Shots.waitFor;
import static com.renvaren.dmdplayground.Shots.open;
import static com.renvaren.dmdplayground.Shots.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import androidx.recyclerview.widget.RecyclerView;
import com.renvaren.dmdplayground.roadbook.RoadbookHost;
import com.renvaren.dmdplayground.roadbook.RoadbookResultsView;
import com.renvaren.dmdplayground.roadbook.openrally.OpenRallyEntry;
import com.renvaren.dmdplayground.roadbook.openrally.OpenRallyParser;
import com.renvaren.dmdplayground.roadbook.openrally.OpenRallyRoadbook;
import com.renvaren.dmdplayground.utils.UnitUtils;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import org.robolectric.Shadows;
import android.location.Location;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import com.renvaren.dmdplayground.map.gpx.GpxDataStore;
import com.renvaren.dmdplayground.roadbook.OpenRallyListView;
import com.renvaren.dmdplayground.roadbook.RoadbookPdfView;
import com.renvaren.dmdplayground.roadbook.RoadbookTripCounter;
import com.renvaren.dmdplayground.roadbook.roadbook;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** Roadbooks opened in the app (OpenRally GPX and PDF) and the trip meter. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xhdpi",
        shadows = {ShadowPdfRenderer.class, ShadowPdfRenderer.ShadowPage.class})
public class RoadbookTest {

    // Three waypoints with cumulative distances 0, 1.20 and 2.50 km: a DSS start, a WPM whose open
    // and clear values the round test reads as 800 m and 90 m, and an ASS finish. A track runs
    // through all three. Several tests edit this text with String.replace on exact substrings, and
    // replace leaves the text unchanged when nothing matches, so editing STAGE can quietly disarm
    // those tests.
    private static final String STAGE = "<?xml version=\"1.0\"?>\n"
            + "<gpx version=\"1.1\" creator=\"test\" xmlns=\"http://www.topografix.com/GPX/1/1\"\n"
            + "     xmlns:openrally=\"http://www.openrally.org/xmlschemas/GpxExtensions/v1.0.3\">\n"
            + " <metadata><openrally:units>metric</openrally:units></metadata>\n"
            + " <wpt lat=\"45.0\" lon=\"7.0\"><name>1</name><desc>Start</desc>\n"
            + "  <extensions><openrally:distance>0.00</openrally:distance><openrally:dss/></extensions></wpt>\n"
            + " <wpt lat=\"45.01\" lon=\"7.0\"><name>2</name><desc>Left at silo</desc>\n"
            + "  <extensions><openrally:distance>1.20</openrally:distance><openrally:wpm open=\"800\" clear=\"90\"/></extensions></wpt>\n"
            + " <wpt lat=\"45.02\" lon=\"7.01\"><name>3</name><desc>Finish</desc>\n"
            + "  <extensions><openrally:distance>2.50</openrally:distance><openrally:ass/></extensions></wpt>\n"
            + " <trk><trkseg><trkpt lat=\"45.0\" lon=\"7.0\"/><trkpt lat=\"45.01\" lon=\"7.0\"/>"
            + "<trkpt lat=\"45.02\" lon=\"7.01\"/></trkseg></trk>\n"
            + "</gpx>\n";



    // Every fixture lands in the cache's incoming folder, and the file name matters because the
    // tests expect the loaded roadbook to be named after the file without its extension
    // ("stage1.gpx" gives "stage1"). The result of mkdirs is not checked, since the folder may
    // already exist from an earlier call. Files.write replaces any file of the same name, so
    // re-picking the same name rewrites it.
    private static File write(String name, byte[] content) throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "incoming");
        dir.mkdirs();
        File f = new File(dir, name);
        Files.write(f.toPath(), content);
        return f;
    }


    private static View root(MainActivity a) {
        return a.getWindow().getDecorView();
    }



    // Reads a private ModulesManager field by its exact name; a renamed field throws
    // NoSuchFieldException and fails the test instead of returning null.
    private static Object field(ModulesManager mm, String name) throws Exception {
        Field f = ModulesManager.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(mm);
    }

    // Depth-first search that is true if the view itself or any descendant is an instance of the
    // type; unlike collect, it ignores visibility.
    private static boolean contains(View v, Class<?> type) {
        if (type.isInstance(v)) return true;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) if (contains(g.getChildAt(i), type)) return true;
        }
        return false;
    }

    /** A tiny valid PDF with the given number of empty pages. */
    private static byte[] pdf(int pages) {
        // Builds object 1 as the catalog, object 2 as the page tree and the pages as objects 3
        // onward. For pages = 2, Kids becomes "3 0 R 4 0 R " with Count 2; for pages = 0 Kids is
        // empty and Count is 0, which the PDF test uses as a document without pages. ISO-8859-1
        // maps each character to exactly one byte.
        StringBuilder kids = new StringBuilder();
        StringBuilder objs = new StringBuilder();
        for (int i = 0; i < pages; i++) {
            kids.append(3 + i).append(" 0 R ");
            objs.append(3 + i).append(" 0 obj << /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] >> endobj\n");
        }
        String s = "%PDF-1.4\n1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n"
                + "2 0 obj << /Type /Pages /Kids [" + kids + "] /Count " + pages + " >> endobj\n"
                + objs + "trailer << /Root 1 0 R >>\n%%EOF\n";
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }

    @Test
    public void openRallyGpxAsksThenOpensAsRoadbookWithItsWaypoints() throws Exception {
        // Opening a file that holds OpenRally waypoints first asks whether it goes to the roadbook
        // or the map; the dialog is detected by the file name appearing anywhere on screen, polled
        // for up to 15 s.
        ActivityController<MainActivity> c = start();
        MainActivity a = c.get();
        roadbook rb = (roadbook) field(DMDApplication.getModulesManager(), "roadbookModule");

        open(c, write("stage1.gpx", STAGE.getBytes(StandardCharsets.UTF_8)));
        waitFor("the roadbook-or-map choice", 15000, () -> Shots.find(a.getWindow().getDecorView(), "stage1.gpx") != null);
        tap(a, a.getString(R.string.sections_roadbook_title));

        assertEquals("stage1", rb.getLoadedRoadbookName());
        assertEquals(3, rb.getLoadedRoadbook().getEntryCount());
        assertEquals("Left at silo", rb.getLoadedRoadbook().getEntry(1).getDescription());
        // The partial distance is the gap to the previous entry: 2.50 − 1.20 = 1.30 km.
        assertEquals(1.3f, rb.getLoadedRoadbook().getEntry(2).getPartialDistanceKm(), 1e-4f);

        // The first tap answered the roadbook-or-map choice; this second tap on the same label is
        // expected to leave panel1 visible and holding the OpenRally list.
        tap(a, a.getString(R.string.sections_roadbook_title));
        assertEquals(View.VISIBLE, a.findViewById(R.id.panel1).getVisibility());
        assertTrue(contains(a.findViewById(R.id.panel1), OpenRallyListView.class));
        assertNotNull("first of three waypoints shown",
                Shots.find(a.getWindow().getDecorView(), a.getString(R.string.roadbook_counter_format, 1, 3)));
    }

    @Test
    public void openRallyGpxChosenForTheMapGoesToTheGpxLibrary() throws Exception {
        // Choosing the map sends the same kind of file to the GPX store with its three waypoints,
        // and no roadbook is loaded.
        ActivityController<MainActivity> c = start();
        MainActivity a = c.get();
        ModulesManager mm = DMDApplication.getModulesManager();
        GpxDataStore store = (GpxDataStore) field(mm, "gpxDataStore");
        roadbook rb = (roadbook) field(mm, "roadbookModule");

        open(c, write("stage2.gpx", STAGE.getBytes(StandardCharsets.UTF_8)));
        waitFor("the roadbook-or-map choice", 15000, () -> Shots.find(a.getWindow().getDecorView(), "stage2.gpx") != null);
        tap(a, a.getString(R.string.sections_map_title));
        waitFor("import", 15000, () -> store.getFileByName("stage2.gpx") != null);
        assertEquals(3, store.getFileByName("stage2.gpx").getWaypoints().size());
        assertNull(rb.getLoadedRoadbookName());
    }

    @Test
    public void pdfRoadbookOpensInTheRoadbookSectionAndOneWithoutPagesFails() throws Exception {
        ActivityController<MainActivity> c = start();
        MainActivity a = c.get();
        roadbook rb = (roadbook) field(DMDApplication.getModulesManager(), "roadbookModule");

        open(c, write("book.pdf", pdf(2)));
        // hasSession turns true once the PDF is loaded, so polling it avoids guessing how long the
        // render takes.
        waitFor("the PDF roadbook", 15000, rb::hasSession);
        assertEquals("book", rb.getLoadedRoadbookName());
        tap(a, a.getString(R.string.sections_roadbook_title));
        assertTrue(contains(a.findViewById(R.id.panel1), RoadbookPdfView.class));
        assertNotNull("page 1 of 2", Shots.find(a.getWindow().getDecorView(), a.getString(R.string.roadbook_counter_format, 1, 2)));

        // A page-less PDF must show the load-failed message and leave no session at all: the
        // earlier two-page book does not survive the failed load, and no PDF view is left in
        // panel1.
        open(c, write("blank.pdf", pdf(0)));
        waitFor("the failed load", 15000, () -> Shots.find(a.getWindow().getDecorView(), a.getString(R.string.roadbook_load_failed)) != null);
        assertFalse("a PDF without pages is no roadbook", rb.hasSession());
        assertNull(rb.getLoadedRoadbookName());
        assertFalse(contains(a.findViewById(R.id.panel1), RoadbookPdfView.class));
    }

    @Test
    public void tripMeterSkipsInaccurateFixesAndCountsJitterOnlyOnceItAddsUp() {
        // resetBoth matters because the total is kept across instances (see the last assertion),
        // so a value stored earlier would otherwise leak into this test.
        RoadbookTripCounter trip = new RoadbookTripCounter(RuntimeEnvironment.getApplication());
        trip.resetBoth();
        trip.onLocation(fix(45.0, 7.0, 10f));
        // Only accuracy counts here; an 80 m fix is dropped while the 10 m ones are taken.
        trip.onLocation(fix(45.01, 7.0, 80f));          // 1.1 km away but 80 m accuracy: ignored
        assertEquals(0f, trip.getTotalKm(), 0f);
        trip.onLocation(fix(45.00003, 7.0, 10f));       // ~3.3 m: jitter, not counted yet
        assertEquals(0f, trip.getTotalKm(), 0f);
        trip.onLocation(fix(45.00006, 7.0, 10f));       // ~6.7 m from the last counted fix
        // The 6.7 m is measured from 45.0, the last counted fix, not from 45.00003: 0.00006° of
        // latitude is about 0.00006 × 111.2 km ≈ 0.00667 km, so the skipped jitter is folded in
        // once the movement is large enough.
        assertEquals(0.00667f, trip.getTotalKm(), 0.0002f);
        // Both counters start from zero after resetBoth and grow by the same amount.
        assertEquals(trip.getTotalKm(), trip.getPartialKm(), 0f);

        // Subtracting 1 km from 0.00667 km would go negative; the partial clamps at 0 and the
        // total is left untouched.
        trip.adjustPartialKm(-1f);
        assertEquals("never below zero", 0f, trip.getPartialKm(), 0f);
        assertEquals("kept for the next start", trip.getTotalKm(),
                new RoadbookTripCounter(RuntimeEnvironment.getApplication()).getTotalKm(), 0f);
    }

    // ── Helpers for the rally session and the key tests ──

    /** An OpenRally book of {@code n} waypoints 500 m apart going north. */
    private static String longStage(int n) {
        // Each step adds 0.0045° of latitude, about 500 m, and the cumulative distance grows by
        // 0.5 km, so 16 waypoints span 7.5 km. No DSS or ASS markers are written.
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\"?>\n<gpx version=\"1.1\" xmlns=\"http://www.topografix.com/GPX/1/1\""
                + " xmlns:openrally=\"http://www.openrally.org/xmlschemas/GpxExtensions/v1.0.3\">\n");
        for (int i = 0; i < n; i++) {
            b.append(" <wpt lat=\"").append(45.0 + i * 0.0045).append("\" lon=\"7.0\"><name>").append(i + 1)
                    .append("</name><extensions><openrally:distance>").append(i * 0.5)
                    .append("</openrally:distance></extensions></wpt>\n");
        }
        return b.append("</gpx>\n").toString();
    }

    /** The shared hub server replacement (port 443 may still be held by another run for a while). */
    private static hubserver.HubServer hubServer() throws Exception {
        // The trust store path must be set as a system property, since its parent folder is handed
        // to HubSetup.ensure. On BindException the start is retried once a second; after 121
        // failed attempts, about two minutes, the exception is rethrown. Every attempt gets a
        // fresh temporary data folder.
        hubserver.HubSetup.ensure(new File(System.getProperty("javax.net.ssl.trustStore")).getAbsoluteFile().getParentFile());
        for (int i = 0; ; i++) {
            try {
                return hubserver.HubServer.startShared(Files.createTempDirectory("hubdata").toFile());
            } catch (java.net.BindException e) {
                if (i >= 120) throw e;
                Thread.sleep(1000);
            }
        }
    }

    // Shared by all tests in the class and only ever increased, so every fed fix is later than any
    // earlier one in the same run, whatever order the tests run in.
    private static long fixTime = System.currentTimeMillis();

    /** One GPS fix through the GPS module (its mock input), which hands it to its listener. */
    private static void feed(ModulesManager mm, double lat, double lon) {
        // The default is 10 m/s and 120 s after the previous fix.
        feed(mm, lat, lon, 10f, 120_000L);
    }

    // Accuracy is always 5 m. The fix time comes from the synthetic fixTime, while the
    // elapsed-realtime stamp comes from the current clock. Idling the main looper for 300 ms lets
    // the GPS module deliver the fix to its listener before the caller asserts.
    private static void feed(ModulesManager mm, double lat, double lon, float speedMs, long afterMs) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(5f);
        l.setSpeed(speedMs);
        fixTime += afterMs;
        l.setTime(fixTime);
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        mm.getGpsModule().injectMockLocation(l);
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
    }

    // Returns the first match in depth-first pre-order, or null when nothing in the tree matches.
    private static <T extends View> T findView(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                T t = findView(g.getChildAt(i), type);
                if (t != null) return t;
            }
        }
        return null;
    }

    private static void key(MainActivity a, int action, int keyCode) {
        // Device 5: a Bluetooth remote, not the on-screen keyboard.
        long now = SystemClock.uptimeMillis();
        // The arguments are downTime, eventTime, action, key code, repeat 0, meta state 0, device
        // id and scan code 0; both times are the current uptime.
        a.dispatchKeyEvent(new KeyEvent(now, now, action, keyCode, 0, 0, 5, 0));
    }

    @Test
    public void openRallyRoundOnFedFixesAdvancesValidatesAndExportsItsResults() throws Exception {
        ActivityController<MainActivity> c = start();
        MainActivity a = c.get();
        ModulesManager mm = DMDApplication.getModulesManager();
        roadbook rb = (roadbook) field(mm, "roadbookModule");
        // Picked on the device (the picker's copy lands in the roadbook folder).
        mm.handleRoadbookFilePicked(write("stage3.gpx", STAGE.getBytes(StandardCharsets.UTF_8)));
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals("stage3", rb.getLoadedRoadbookName());

        feed(mm, 45.0, 7.0);                       // at the start: DSS validated
        assertEquals(1, rb.getResultsValidated());
        feed(mm, 45.006, 7.0);                     // ~445 m before the WPM: inside its 800 m opening
        assertNotNull("now on waypoint 2 of 3",
                Shots.find(root(a), a.getString(R.string.roadbook_counter_format, 2, 3)));
        // The fix is within the WPM's opening, so the view advances to waypoint 2, but it is too
        // far away to validate the waypoint.
        assertEquals("outside the WPM's 90 m clear radius", 1, rb.getResultsValidated());
        feed(mm, 45.0199, 7.0099);                 // ~14 m from the finish
        assertEquals(2, rb.getResultsValidated());
        assertEquals("the WPM passed without validation", 1, rb.getResultsMissed());
        // The total counts every entry, including the missed WPM.
        assertEquals(3, rb.getResultsTotal());

        // The last entry opens the results; export writes the CSV and offers it to share.
        assertNotNull("results shown at the finish", findView(root(a), RoadbookResultsView.class));
        tap(a, R.string.roadbook_results_export);
        // The export path is the cache's roadbook_results folder plus the roadbook name followed
        // by "_results.csv".
        File csv = new File(a.getCacheDir(), "roadbook_results/stage3_results.csv");
        assertTrue(csv.isFile());
        String text = new String(Files.readAllBytes(csv.toPath()), StandardCharsets.UTF_8);
        // The check needs both the summary line (2 of 3 validated) and the WPM's row at 1.20 km
        // marked MISSED.
        assertTrue(text, text.contains("Validated,2/3") && text.contains("2,WPM,1.20,2,MISSED"));
        // Export starts a chooser whose EXTRA_INTENT is the send intent. A content-scheme stream
        // means the CSV is shared through a content URI rather than a file path.
        Intent chooser = Shadows.shadowOf(a.getApplication()).getNextStartedActivity();
        assertNotNull(chooser);
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/csv", send.getType());
        assertEquals("content", ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());
    }

    @Test
    public void remoteKeyMovesThePaperAndAHeldKeyRepeats() throws Exception {
        ActivityController<MainActivity> c = start();
        MainActivity a = c.get();
        ModulesManager mm = DMDApplication.getModulesManager();
        roadbook rb = (roadbook) field(mm, "roadbookModule");
        // Sixteen entries make the list tall enough to scroll.
        mm.handleRoadbookFilePicked(write("long.gpx", longStage(16).getBytes(StandardCharsets.UTF_8)));
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        // The paper is the RecyclerView found inside panel1; its scroll offset is the measure of
        // movement.
        RecyclerView list = findView(a.findViewById(R.id.panel1), RecyclerView.class);
        assertNotNull(list);
        int before = list.computeVerticalScrollOffset();

        // A full press and release counts as one manual scroll, which also pauses follow mode and
        // shows the resume-follow control.
        key(a, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN);
        key(a, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_DOWN);
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertTrue("paper moved down", list.computeVerticalScrollOffset() > before);
        assertNotNull("follow paused by the manual scroll",
                Shots.find(root(a), a.getString(R.string.roadbook_resume_follow)));

        // DPAD_RIGHT (partial +) held for 0.5 s: once at the press, then every 150 ms.
        rb.resetTripPartial();
        key(a, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        key(a, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT);
        float held = rb.getTripPartialKm();
        // One step is 0.1 or 0.01 in the user's distance unit, depending on the partial-decimals
        // preference, converted to km.
        float step = (float) UnitUtils.getInstance().convertDistanceToKm(
                new com.renvaren.dmdplayground.roadbook.RoadbookPrefs(a).isPartialSingleDecimal() ? 0.1 : 0.01);
        // Pressing once plus repeats at 150, 300 and 450 ms would give four steps in 500 ms; the
        // test asks for at least three, leaving room for timing slack.
        assertTrue("repeated while held: " + held, held >= 3 * step - 1e-4f);
        // Idling another 500 ms after release and seeing an unchanged value proves the repeat
        // stopped.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals("stops on release", held, rb.getTripPartialKm(), 0f);
    }

    @Test
    public void roadbookGeneratedFromAGpxTrackHasItsTurns() throws Exception {
        ActivityController<MainActivity> c = start();
        MainActivity a = c.get();
        ModulesManager mm = DMDApplication.getModulesManager();
        GpxDataStore store = (GpxDataStore) field(mm, "gpxDataStore");
        roadbook rb = (roadbook) field(mm, "roadbookModule");
        // North 1 km, right (east) 1 km, left (north) 1 km; a point every ~50 m.
        StringBuilder g = new StringBuilder("<?xml version=\"1.0\"?>\n<gpx version=\"1.1\" xmlns=\"http://www.topografix.com/GPX/1/1\">"
                + "<trk><name>Zigzag</name><trkseg>\n");
        // 0.00045° of latitude is about 50 m, so 20 steps go 1 km north. At latitude 45, 0.000636°
        // of longitude is about 0.000636 × 78.7 km ≈ 50 m, so the next 20 steps go 1 km east. The
        // last leg goes north again from 7.01272, which equals 7.0 + 20 × 0.000636.
        for (int i = 0; i <= 20; i++) g.append("<trkpt lat=\"").append(45.0 + i * 0.00045).append("\" lon=\"7.0\"/>\n");
        for (int i = 1; i <= 20; i++) g.append("<trkpt lat=\"45.009\" lon=\"").append(7.0 + i * 0.000636).append("\"/>\n");
        for (int i = 1; i <= 20; i++) g.append("<trkpt lat=\"").append(45.009 + i * 0.00045).append("\" lon=\"7.01272\"/>\n");
        g.append("</trkseg></trk></gpx>\n");
        open(c, write("zigzag.gpx", g.toString().getBytes(StandardCharsets.UTF_8)));
        waitFor("import", 15000, () -> store.getFileByName("zigzag.gpx") != null);

        // Going home first and then to the roadbook makes sure the roadbook section is shown
        // freshly before its buttons are used.
        tap(a, R.string.sections_home_title);
        tap(a, R.string.sections_roadbook_title);
        // generateButton is private in Roadbook_Buttons, so it is clicked through reflection.
        Field gen = com.renvaren.dmdplayground.roadbook.Roadbook_Buttons.class.getDeclaredField("generateButton");
        gen.setAccessible(true);
        ((View) gen.get(field(mm, "roadbookButtons"))).performClick();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        // The picker lists each track by file name and track name.
        tap(a, "Track: zigzag.gpx \u2014 Zigzag");
        waitFor("the generated roadbook", 15000, () -> rb.getLoadedRoadbook() != null);

        OpenRallyRoadbook book = rb.getLoadedRoadbook();
        java.util.List<String> names = new java.util.ArrayList<>();
        for (int i = 0; i < book.getEntryCount(); i++) names.add(book.getEntry(i).getName());
        assertEquals(java.util.Arrays.asList("Start", "Right", "Left", "Finish"), names);
        OpenRallyEntry right = book.getEntry(1);
        // The first turn comes after the 1 km northward leg, and the way out of it heads east (90°
        // ± 3).
        assertEquals("leaves heading east", 90, right.getHeading(), 3);
        assertEquals(1.0f, right.getCumulativeDistanceKm(), 0.02f);
        assertNotNull("tulip drawn", right.getTulipBitmap());
        assertTrue(contains(a.findViewById(R.id.panel1), OpenRallyListView.class));
    }

    @Test
    public void lastRoadbookReopensAtStartUntilUnloaded() throws Exception {
        ActivityController<MainActivity> c = start();
        ModulesManager mm = DMDApplication.getModulesManager();
        File f = write("again.gpx", STAGE.getBytes(StandardCharsets.UTF_8));
        mm.handleRoadbookFilePicked(f);
        // The app is torn down with the roadbook still loaded, so the next start must reopen it.
        c.pause().stop().destroy();

        c = start();
        MainActivity a = c.get();
        // ModulesManager and the module are fetched again after the restart instead of reusing the
        // earlier references.
        mm = DMDApplication.getModulesManager();
        roadbook rb = (roadbook) field(mm, "roadbookModule");
        assertEquals("reopened at start", "again", rb.getLoadedRoadbookName());

        // Open-file button -> load panel -> Unload.
        tap(a, R.string.sections_home_title);
        tap(a, R.string.sections_roadbook_title);
        Field imp = com.renvaren.dmdplayground.roadbook.Roadbook_Buttons.class.getDeclaredField("importButton");
        imp.setAccessible(true);
        ((View) imp.get(field(mm, "roadbookButtons"))).performClick();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertNotNull(Shots.find(root(a), "again"));
        tap(a, R.string.roadbook_unload_button);
        assertNull(rb.getLoadedRoadbookName());
        assertFalse(rb.hasSession());
        c.pause().stop().destroy();

        // After an unload and a restart, nothing is reopened.
        start();
        rb = (roadbook) field(DMDApplication.getModulesManager(), "roadbookModule");
        assertNull("nothing to reopen after an unload", rb.getLoadedRoadbookName());
    }

    @Test
    public void rulesForbiddingTheMapHideTrackAndPositionAndRefuseTheSplit() throws Exception {
        ActivityController<MainActivity> c = start();
        ModulesManager mm = DMDApplication.getModulesManager();
        roadbook rb = (roadbook) field(mm, "roadbookModule");
        RoadbookHost host = (RoadbookHost) field(mm, "roadbookHost");
        assertNotNull("the map exists", mm.getMapModule());

        mm.handleRoadbookFilePicked(write("open.gpx", STAGE.getBytes(StandardCharsets.UTF_8)));
        // A roadbook that allows the map has its single track drawn by the host.
        assertEquals("the track is drawn", 1, host.getTrackLineCount());
        Field split = com.renvaren.dmdplayground.roadbook.Roadbook_Buttons.class.getDeclaredField("mapSplitButton");
        split.setAccessible(true);
        View splitButton = (View) split.get(field(mm, "roadbookButtons"));
        splitButton.performClick();
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        MainActivity a = c.get();
        assertTrue("map beside the roadbook", (Boolean) field(mm, "roadbookSplit"));
        assertEquals(View.VISIBLE, a.findViewById(R.id.panel1).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.panel2).getVisibility());
        // The qualifiers make the screen taller than it is wide, so the panels stack and panel1
        // (the roadbook) comes before panel2 (the map) in their shared parent.
        ViewGroup panels = (ViewGroup) a.findViewById(R.id.panel1).getParent();
        assertTrue("portrait: roadbook on top", panels.indexOfChild(a.findViewById(R.id.panel1))
                < panels.indexOfChild(a.findViewById(R.id.panel2)));

        // Inserts a rules element right after the metadata opening tag, with allowMap set to 0
        // while path and position stay on; the test expects the map ban to win over both.
        String closed = STAGE.replace("<metadata>", "<metadata><dmd:rules xmlns:dmd=\"https://dmdnavigation.com/rules\""
                + " allowMap=\"0\" showPath=\"1\" showPosition=\"1\"/>");
        mm.handleRoadbookFilePicked(write("closed.gpx", closed.getBytes(StandardCharsets.UTF_8)));
        assertEquals("closed", rb.getLoadedRoadbookName());
        assertFalse(rb.isMapAllowedByRules());
        assertEquals("no track on the map", 0, host.getTrackLineCount());
        // externallyVisible is a private flag on the map's location layer; reflection reads
        // whether the rider's position is shown.
        Field vis = com.renvaren.dmdplayground.map.MapLocationLayer.class.getDeclaredField("externallyVisible");
        vis.setAccessible(true);
        assertFalse("rider position hidden", (Boolean) vis.get(mm.getMapModule().getLocationLayer()));

        // Loading a roadbook that forbids the map ends a split that was already running and hides
        // panel2.
        assertFalse("the split ended", (Boolean) field(mm, "roadbookSplit"));
        assertEquals(View.GONE, a.findViewById(R.id.panel2).getVisibility());
        // Clicking the split button again leaves the split off while the rules forbid the map.
        splitButton.performClick();
        assertFalse("no map split", (Boolean) field(mm, "roadbookSplit"));
    }

    @Test
    public void parserRefusesMalformedXmlAndTheAppShowsTheFailedLoad() throws Exception {
        try {
            // The input stops in the middle of a tag, so the parser must throw an IOException
            // whose message starts with the fixed prefix.
            OpenRallyParser.parse(new ByteArrayInputStream("<gpx><wpt lat=\"1\"".getBytes(StandardCharsets.UTF_8)));
            throw new AssertionError("malformed XML parsed");
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Malformed OpenRally XML"));
        }
        // Missing numbers read as 0, and a partial never goes negative.
        OpenRallyRoadbook book = OpenRallyParser.parse(new ByteArrayInputStream(STAGE
                .replace("<openrally:distance>1.20</openrally:distance>", "<openrally:distance>x</openrally:distance>")
                .replace("<openrally:distance>2.50</openrally:distance>", "<openrally:distance>-1</openrally:distance>")
                .getBytes(StandardCharsets.UTF_8)));
        // The unreadable "x" gives entry 1 a cumulative distance of 0.
        assertEquals(0f, book.getEntry(1).getCumulativeDistanceKm(), 0f);
        // Entry 2 would have a partial of −1 − 0 = −1 km; it is clamped to 0.
        assertEquals(0f, book.getEntry(2).getPartialDistanceKm(), 0f);

        ActivityController<MainActivity> c = start();
        MainActivity a = c.get();
        ModulesManager mm = DMDApplication.getModulesManager();
        roadbook rb = (roadbook) field(mm, "roadbookModule");
        // The failed-load message is expected right after the pick, with no looper idling in
        // between.
        mm.handleRoadbookFilePicked(write("broken.gpx", "<gpx><wpt".getBytes(StandardCharsets.UTF_8)));
        assertNotNull(Shots.find(root(a), a.getString(R.string.roadbook_load_failed)));
        assertFalse(rb.hasSession());
        // A well-formed GPX with no waypoints also leaves no session.
        mm.handleRoadbookFilePicked(write("empty.gpx", "<gpx version=\"1.1\"/>".getBytes(StandardCharsets.UTF_8)));
        assertFalse("a GPX without waypoints is no roadbook", rb.hasSession());
    }

    @Test
    public void tripCardOpensTheEditDialogAndSaveSetsBothCounters() throws Exception {
        ActivityController<MainActivity> c = start();
        MainActivity a = c.get();
        ModulesManager mm = DMDApplication.getModulesManager();
        roadbook rb = (roadbook) field(mm, "roadbookModule");
        tap(a, R.string.sections_home_title);
        tap(a, R.string.sections_roadbook_title);
        // Tapping the total label on the trip card opens the edit dialog.
        tap(a, R.string.roadbook_total_label);
        java.util.List<com.renvaren.dmdplayground.utils.DmdEditText> fields = new java.util.ArrayList<>();
        collect(root(a), fields);
        // Exactly two visible fields: the first sets the total and the second the partial, as the
        // assertions after Save show.
        assertEquals(2, fields.size());
        UnitUtils u = UnitUtils.getInstance();
        fields.get(0).setText("12.5");
        fields.get(1).setText("3.25");
        tap(a, R.string.save);
        // Typed values are in the user's distance unit and are stored in km.
        assertEquals(u.convertDistanceToKm(12.5), rb.getTripTotalKm(), 1e-3);
        assertEquals(u.convertDistanceToKm(3.25), rb.getTripPartialKm(), 1e-3);
    }

    // Only shown DmdEditText views are collected, so hidden fields elsewhere in the tree cannot
    // shift the indices the dialog test relies on.
    private static void collect(View v, java.util.List<com.renvaren.dmdplayground.utils.DmdEditText> out) {
        if (v instanceof com.renvaren.dmdplayground.utils.DmdEditText && v.isShown()) out.add((com.renvaren.dmdplayground.utils.DmdEditText) v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    @Test
    public void hubRoadbookListDownloadsAndOpensThePick() throws Exception {
        hubserver.HubServer server = hubServer();
        File dir = new File(server.getDataDir(), "roadbooks");
        dir.mkdirs();
        // The hub serves its roadbook list from index.json in its data folder; the GPX file is
        // named after the roadbook_id.
        Files.write(new File(dir, "index.json").toPath(),
                "[{\"roadbook_id\":\"rb42\",\"title\":\"Dakar day 3\"}]".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(dir, "rb42.gpx").toPath(), STAGE.getBytes(StandardCharsets.UTF_8));
        android.app.Application app = RuntimeEnvironment.getApplication();
        // The callback may run on another thread; the AtomicReference carries its outcome, and
        // null means still waiting.
        java.util.concurrent.atomic.AtomicReference<String> login = new java.util.concurrent.atomic.AtomicReference<>();
        new com.renvaren.dmdplayground.hub.HubApiService(app).register("Rider R", "rb@mail.example", "pw1", "pw1",
                new com.renvaren.dmdplayground.hub.HubApiService.AuthCallback() {
                    @Override public void onError(String message) { login.set("error " + message); }
                    @Override public void onSuccess(String accessToken, String refreshToken,
                                                    com.renvaren.dmdplayground.hub.HubUser user) {
                        // On success, the session is saved so the app started below is already
                        // signed in.
                        new com.renvaren.dmdplayground.hub.HubSessionManager(app).saveSession(accessToken, refreshToken, user);
                        login.set("ok");
                    }
                });
        waitFor("hub login", 20000, () -> login.get() != null);
        assertEquals("ok", login.get());

        ActivityController<MainActivity> c = start();
        MainActivity a = c.get();
        ModulesManager mm = DMDApplication.getModulesManager();
        roadbook rb = (roadbook) field(mm, "roadbookModule");
        tap(a, R.string.sections_home_title);
        tap(a, R.string.sections_roadbook_title);
        Field imp = com.renvaren.dmdplayground.roadbook.Roadbook_Buttons.class.getDeclaredField("importButton");
        imp.setAccessible(true);
        ((View) imp.get(field(mm, "roadbookButtons"))).performClick();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        // From the load panel, the import-from-hub action fetches the list, which is polled until
        // the title appears.
        tap(a, R.string.roadbook_import_from_hub);
        waitFor("the hub list", 20000, () -> Shots.find(root(a), "Dakar day 3") != null);
        tap(a, "Dakar day 3");
        // The downloaded roadbook takes its name from the id, not from the title, and the file is
        // kept in the roadbook import folder.
        waitFor("the downloaded roadbook", 20000, () -> "rb42".equals(rb.getLoadedRoadbookName()));
        assertEquals(3, rb.getLoadedRoadbook().getEntryCount());
        assertTrue(new File(com.renvaren.dmdplayground.intake.IntakeStaging.roadbookImportDir(a), "rb42.gpx").isFile());
    }

    @Test
    public void handDrawnNoteIsSavedAndComesBackWithTheRoadbookAndNightPaperToggles() throws Exception {
        ActivityController<MainActivity> c = start();
        MainActivity a = c.get();
        ModulesManager mm = DMDApplication.getModulesManager();
        roadbook rb = (roadbook) field(mm, "roadbookModule");
        File f = write("notes.gpx", STAGE.getBytes(StandardCharsets.UTF_8));
        mm.handleRoadbookFilePicked(f);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);

        // Notes mode shows the Done control and an overlay on panel1.
        tap(a, R.string.roadbook_add_notes);
        assertNotNull(Shots.find(root(a), a.getString(R.string.roadbook_notes_done)));
        com.renvaren.dmdplayground.roadbook.RoadbookNotesOverlay overlay =
                findView(a.findViewById(R.id.panel1), com.renvaren.dmdplayground.roadbook.RoadbookNotesOverlay.class);
        long t = SystemClock.uptimeMillis();
        // A down, a move and an up with the same down time make one stroke.
        overlay.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 20, 20, 0));
        overlay.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 20, android.view.MotionEvent.ACTION_MOVE, 60, 40, 0));
        overlay.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 40, android.view.MotionEvent.ACTION_UP, 90, 80, 0));
        tap(a, R.string.roadbook_notes_done);
        assertTrue(overlay.hasNotes());
        // Saving after Done must leave exactly one file under roadbook_notes containing a strokes
        // key.
        File[] saved = new File(a.getFilesDir(), "roadbook_notes").listFiles();
        assertTrue("notes saved", saved != null && saved.length == 1
                && new String(Files.readAllBytes(saved[0].toPath()), StandardCharsets.UTF_8).contains("\"strokes\""));

        // Picking the same file again builds a new overlay, found fresh, which must carry the
        // saved note.
        mm.handleRoadbookFilePicked(f);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertTrue("the note is back", findView(a.findViewById(R.id.panel1),
                com.renvaren.dmdplayground.roadbook.RoadbookNotesOverlay.class).hasNotes());

        boolean night = rb.isInvertPaper();
        // The theme button toggles the inverted (night) paper and stores it, as the fresh
        // RoadbookPrefs shows.
        Field theme = com.renvaren.dmdplayground.roadbook.Roadbook_Buttons.class.getDeclaredField("themeButton");
        theme.setAccessible(true);
        ((View) theme.get(field(mm, "roadbookButtons"))).performClick();
        assertEquals(!night, rb.isInvertPaper());
        assertEquals("kept for the next start", !night,
                new com.renvaren.dmdplayground.roadbook.RoadbookPrefs(a).isInvertPaper());
    }

    @Test
    public void roadbookGeneratedFromTheActiveNavigationFollowsItsInstructions() throws Exception {
        ActivityController<MainActivity> c = start();
        MainActivity a = c.get();
        ModulesManager mm = DMDApplication.getModulesManager();
        roadbook rb = (roadbook) field(mm, "roadbookModule");
        // The hub server is started here, whose returned instance is not used, because the route
        // may come from it.
        hubServer();
        // The offline routing engine's tile for the area (the route comes from the server or it).
        File tile = new File(new File(com.renvaren.dmdplayground.map.offline.MapStorageLocator.getActiveMapRoot(a), "Routing"), "E5_N45.rd5");
        tile.getParentFile().mkdirs();
        // The tile's contents are placeholder text; only its presence in the Routing folder of the
        // active map root is set up.
        Files.write(tile.toPath(), "tile".getBytes(StandardCharsets.UTF_8));
        // A first fix gives the navigation a starting position before it is started.
        feed(mm, 45.0, 7.0);
        mm.startNavigationFromExternal(45.02, 7.02, "Bivouac");
        waitFor("the navigation", 20000, mm::isNavigating);

        tap(a, R.string.sections_home_title);
        tap(a, R.string.sections_roadbook_title);
        Field gen = com.renvaren.dmdplayground.roadbook.Roadbook_Buttons.class.getDeclaredField("generateButton");
        gen.setAccessible(true);
        ((View) gen.get(field(mm, "roadbookButtons"))).performClick();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        // The generate picker offers the active navigation as a source.
        tap(a, R.string.gpx_track_navigation);
        waitFor("the generated roadbook", 15000, () -> rb.getLoadedRoadbook() != null);
        OpenRallyRoadbook book = rb.getLoadedRoadbook();
        assertEquals(com.renvaren.dmdplayground.roadbook.openrally.OpenRallyWaypointType.DSS, book.getEntry(0).getType());
        OpenRallyEntry last = book.getEntry(book.getEntryCount() - 1);
        assertEquals(com.renvaren.dmdplayground.roadbook.openrally.OpenRallyWaypointType.ASS, last.getType());
        // The last entry is the ASS named after the route's arrival instruction, and the roadbook
        // takes the generated-name string.
        assertEquals("the route's arrival instruction ends it", "Route Destination", last.getName());
        assertEquals(a.getString(R.string.roadbook_generated_name), rb.getLoadedRoadbookName());
    }

    @Test
    public void speedingInAZoneCostsPenaltyPulsesAndLeavingTheTrackRaisesOffCourse() throws Exception {
        // Rules turn on off-course alerts with a 50 m limit, and penalties. Waypoint 2 opens a 50
        // km/h speed zone (dz with speed), waypoint 3 closes it (fz), and the straight track runs
        // north along longitude 7.0.
        String zone = "<?xml version=\"1.0\"?>\n<gpx version=\"1.1\" xmlns=\"http://www.topografix.com/GPX/1/1\""
                + " xmlns:openrally=\"http://www.openrally.org/xmlschemas/GpxExtensions/v1.0.3\""
                + " xmlns:dmd=\"https://dmdnavigation.com/rules\">\n"
                + " <metadata><dmd:rules offCourse=\"1\" offCourseM=\"50\" penalties=\"1\"/></metadata>\n"
                + " <wpt lat=\"45.0\" lon=\"7.0\"><name>1</name><extensions><openrally:dss/></extensions></wpt>\n"
                + " <wpt lat=\"45.002\" lon=\"7.0\"><name>2</name><extensions><openrally:distance>0.22</openrally:distance>"
                + "<openrally:dz/><openrally:speed>50</openrally:speed></extensions></wpt>\n"
                + " <wpt lat=\"45.009\" lon=\"7.0\"><name>3</name><extensions><openrally:distance>1.0</openrally:distance><openrally:fz/></extensions></wpt>\n"
                + " <wpt lat=\"45.012\" lon=\"7.0\"><name>4</name><extensions><openrally:distance>1.33</openrally:distance><openrally:ass/></extensions></wpt>\n"
                + " <trk><trkseg><trkpt lat=\"45.0\" lon=\"7.0\"/><trkpt lat=\"45.012\" lon=\"7.0\"/></trkseg></trk>\n</gpx>\n";
        ActivityController<MainActivity> c = start();
        ModulesManager mm = DMDApplication.getModulesManager();
        roadbook rb = (roadbook) field(mm, "roadbookModule");
        mm.handleRoadbookFilePicked(write("zone.gpx", zone.getBytes(StandardCharsets.UTF_8)));
        // offCourseActive is private in the roadbook module, so reflection reads the alert state.
        Field off = roadbook.class.getDeclaredField("offCourseActive");
        off.setAccessible(true);

        // Speed 5 m/s is 18 km/h, slow at the start.
        feed(mm, 45.0, 7.0, 5f, 5_000L);
        feed(mm, 45.002, 7.0, 20f, 5_000L);       // enters the 50 km/h zone at 72 km/h
        feed(mm, 45.0025, 7.0, 20f, 5_000L);      // 5 s over
        // Five seconds over the limit are not yet enough for a pulse.
        assertEquals(0, rb.getResultsPenaltyPulses());
        feed(mm, 45.003, 7.0, 20f, 20_000L);      // a long gap counts 5 s only: 10 s over
        assertEquals(1, rb.getResultsPenaltyPulses());
        assertEquals("22 km/h over: 120 s", 120, rb.getResultsPenaltySeconds());
        feed(mm, 45.0035, 7.0, 12f, 5_000L);      // 43 km/h: under the limit
        assertEquals(1, rb.getResultsPenaltyPulses());

        assertFalse((Boolean) off.get(rb));
        // 0.003° of longitude at latitude 45 is about 0.003 × 78.7 km ≈ 236 m off the track.
        feed(mm, 45.004, 7.003, 10f, 5_000L);     // ~237 m east of the track
        assertTrue("off course", (Boolean) off.get(rb));
        // 0.00055° of longitude is about 43 m.
        feed(mm, 45.0045, 7.00055, 10f, 5_000L);  // ~43 m: inside 50 m but not under 35 m
        assertTrue("hysteresis keeps the alert", (Boolean) off.get(rb));
        // 0.0001° of longitude is about 8 m, well inside the return limit, so the alert clears.
        feed(mm, 45.005, 7.0001, 10f, 5_000L);    // back on the track
        assertFalse((Boolean) off.get(rb));
    }

    private static Location fix(double lat, double lon, float accuracy) {
        // Only position and accuracy are set; the trip-meter test feeds these straight to the
        // counter, without time or speed.
        Location l = new Location("gps");
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(accuracy);
        return l;
    }
}
