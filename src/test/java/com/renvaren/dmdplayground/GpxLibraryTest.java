/*
 * Drives the GPX library end to end under Robolectric: a file opened into the running app or
 * picked in the system picker is parsed, checked, put into the GpxDataStore, saved to
 * gpx_files.json and drawn as map lines, and unreadable or empty files are reported by name
 * instead. Other tests call GpxParser, GpxWriter, GpxDuplicateChecker and GpxDecimator directly on
 * in-memory files to pin down parsing, round-tripping, duplicate naming and thinning. The app
 * tests first wait for the store's cache to load, then import, then wait again, because intake
 * finishes asynchronously. Private fields of ModulesManager and PathLayer are read by reflection,
 * so renaming them fails these tests.
 */
package com.renvaren.dmdplayground;

import static com.renvaren.dmdplayground.Shots.waitFor;
import static com.renvaren.dmdplayground.Shots.open;
import static com.renvaren.dmdplayground.Shots.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.Intent;
import android.net.Uri;
import com.renvaren.dmdplayground.map.gpx.GpxDataStore;
import com.renvaren.dmdplayground.map.gpx.GpxDecimator;
import com.renvaren.dmdplayground.map.gpx.GpxDuplicateChecker;
import com.renvaren.dmdplayground.map.gpx.GpxFile;
import com.renvaren.dmdplayground.map.gpx.GpxMapLayerManager;
import com.renvaren.dmdplayground.map.gpx.GpxParser;
import com.renvaren.dmdplayground.map.gpx.GpxPoint;
import com.renvaren.dmdplayground.map.gpx.GpxRoute;
import com.renvaren.dmdplayground.map.gpx.GpxTrack;
import com.renvaren.dmdplayground.map.gpx.GpxWaypoint;
import com.renvaren.dmdplayground.map.gpx.GpxWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.core.GeoPoint;
import org.oscim.core.Point;
import org.oscim.event.Gesture;
import org.oscim.event.GestureListener;
import org.oscim.event.MotionEvent;
import org.oscim.layers.Layer;
import org.oscim.layers.PathLayer;
import org.oscim.theme.styles.LineStyle;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** The GPX library, from a file opened in the app to the store and the map. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class GpxLibraryTest {

    /**
     * Shared fixture: one named waypoint with elevation, one track whose single segment holds
     * three timed points, and a two-point route; tests derive variants with String.replace.
     */
    private static final String RIDE = "<?xml version=\"1.0\"?>\n"
            + "<gpx version=\"1.1\" creator=\"test\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n"
            + " <wpt lat=\"45.1\" lon=\"7.1\"><ele>420.5</ele><name>Fuel</name></wpt>\n"
            + " <trk><name>Loop</name><trkseg>\n"
            + "  <trkpt lat=\"45.0\" lon=\"7.0\"><ele>400</ele><time>2024-05-01T08:00:00Z</time></trkpt>\n"
            + "  <trkpt lat=\"45.01\" lon=\"7.01\"><ele>410</ele><time>2024-05-01T08:01:00Z</time></trkpt>\n"
            + "  <trkpt lat=\"45.02\" lon=\"7.0\"><ele>415</ele><time>2024-05-01T08:02:00Z</time></trkpt>\n"
            + " </trkseg></trk>\n"
            + " <rte><name>Pass</name><rtept lat=\"46.0\" lon=\"8.0\"/><rtept lat=\"46.1\" lon=\"8.1\"/></rte>\n"
            + "</gpx>\n";




    /**
     * Each call overwrites a same-named file, and mkdirs' result is ignored because the folder may
     * already exist.
     */
    private static File write(String name, String content) throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "incoming");
        dir.mkdirs();
        File f = new File(dir, name);
        Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    /**
     * The store is a private field with no getter; a renamed field makes getDeclaredField throw
     * and the test fails before any assertion.
     */
    private static GpxDataStore store(ModulesManager mm) throws Exception {
        Field f = ModulesManager.class.getDeclaredField("gpxDataStore");
        f.setAccessible(true);
        return (GpxDataStore) f.get(mm);
    }

    /**
     * Counts every PathLayer on the map, not only GPX lines, so callers compare against a baseline
     * taken before the import.
     */
    private static int pathLayers(ModulesManager mm) {
        int n = 0;
        for (Layer l : mm.getMapModule().getMap().layers()) if (l instanceof PathLayer) n++;
        return n;
    }

    @Test
    public void openedGpxIsStoredPersistedAndDrawn() throws Exception {
        ActivityController<MainActivity> c = start();
        ModulesManager mm = DMDApplication.getModulesManager();
        assertNotNull("the map is built, so intake may deliver", mm.getMapModule());
        GpxDataStore store = store(mm);
        // The baseline is taken only after the library has loaded, so lines drawn for
        // already-stored files are not mistaken for the import's.
        waitFor("library load", 15000, store::isCacheLoaded);
        int linesBefore = pathLayers(mm);

        open(c, write("ride.gpx", RIDE));
        // Import runs off the calling thread; the store is polled by name until the file appears
        // or 15 s pass.
        waitFor("import", 15000, () -> store.getFileByName("ride.gpx") != null);

        GpxFile stored = store.getFileByName("ride.gpx");
        assertEquals(1, stored.getTracks().size());
        assertEquals(3, stored.getTracks().get(0).getSegments().get(0).size());
        assertEquals(1, stored.getRoutes().size());
        assertEquals("Fuel", stored.getWaypoints().get(0).getName());
        // One line for the track segment, one for the route.
        assertEquals(linesBefore + 2, pathLayers(mm));

        File json = new File(RuntimeEnvironment.getApplication().getFilesDir(), "gpx_files.json");
        // Saving to disk can lag the in-memory add, so this polls until the JSON file exists and
        // names the import; read returns an empty string on failure, which just means another
        // poll.
        waitFor("gpx_files.json", 15000, () -> json.isFile() && read(json).contains("ride.gpx"));
        // A fresh store (next start) reads the file back from disk.
        GpxDataStore reloaded = new GpxDataStore(RuntimeEnvironment.getApplication());
        GpxFile again = reloaded.getFileById(stored.getId());
        assertNotNull(again);
        // Point counts are compared as a cheap check that the reloaded file carries the same
        // geometry.
        assertEquals(stored.getTotalPointCount(), again.getTotalPointCount());
    }

    @Test
    public void filesPickedInTheSystemPickerAreImported() throws Exception {
        ActivityController<MainActivity> c = start();
        MainActivity a = c.get();
        GpxDataStore store = store(DMDApplication.getModulesManager());
        waitFor("library load", 15000, store::isCacheLoaded);

        // Nothing in the app opens the picker yet (the GPX list is not in the code).
        a.launchGpxPicker();
        // Robolectric records the activity started for result; its intent is fed back below as if
        // the user had picked files.
        Intent picker = org.robolectric.Shadows.shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        Intent result = new Intent();
        // newRawUri builds the clip with the first URI, and the second is added as another item,
        // which is the multi-select form of a picker result.
        result.setClipData(android.content.ClipData.newRawUri("", Uri.fromFile(write("one.gpx", RIDE))));
        result.getClipData().addItem(new android.content.ClipData.Item(
                Uri.fromFile(write("two.gpx", RIDE.replace("Loop", "Other loop")))));
        org.robolectric.Shadows.shadowOf(a).receiveResult(picker, android.app.Activity.RESULT_OK, result);

        waitFor("both imported", 15000, () -> store.getFileByName("one.gpx") != null
                && store.getFileByName("two.gpx") != null);
        assertEquals("Other loop", store.getFileByName("two.gpx").getTracks().get(0).getName());
    }

    @Test
    public void unparsableOrEmptyGpxIsReportedByNameAndNotStored() throws Exception {
        ActivityController<MainActivity> c = start();
        ModulesManager mm = DMDApplication.getModulesManager();
        GpxDataStore store = store(mm);
        waitFor("library load", 15000, store::isCacheLoaded);
        MainActivity a = c.get();

        // The XML ends with an unclosed trkpt and stray angle brackets, so the parser cannot
        // finish it.
        open(c, write("broken.gpx", "<?xml version=\"1.0\"?><gpx><trk><trkseg><trkpt lat=\"45\" lon=\"7\">"
                + "<ele>1</ele></trkpt><trkpt lat=\"45.1\" lon=\"7.1\"></trkseg><<<"));
        // The toast is found by searching the decor view for text containing the file name; the
        // next assertion checks it is the import-failed message.
        waitFor("failure toast", 15000, () -> Shots.find(a.getWindow().getDecorView(), "broken.gpx") != null);
        assertNotNull(Shots.find(a.getWindow().getDecorView(), a.getString(R.string.intake_import_failed)));
        assertNull(store.getFileByName("broken.gpx"));

        // An empty file parses to an empty GpxFile rather than null, and intake still refuses it
        // and reports it.
        open(c, write("empty.gpx", ""));
        waitFor("failure toast", 15000, () -> Shots.find(a.getWindow().getDecorView(), "empty.gpx") != null);
        assertNull(store.getFileByName("empty.gpx"));
    }

    @Test
    public void writerOutputParsesBackToTheSameFile() {
        GpxFile in = GpxParser.parseStream(
                new ByteArrayInputStream(RIDE.getBytes(StandardCharsets.UTF_8)), "ride.gpx");
        // Writes the parsed file back to GPX bytes and parses those, so any field the writer drops
        // or mangles shows up as a difference.
        GpxFile out = GpxParser.parseStream(new ByteArrayInputStream(GpxWriter.toGpxBytes(in)), "ride.gpx");

        assertEquals(in.getContentFingerprint(), out.getContentFingerprint());
        assertEquals("Loop", out.getTracks().get(0).getName());
        assertEquals("Pass", out.getRoutes().get(0).getName());
        GpxPoint p = out.getTracks().get(0).getSegments().get(0).get(1);
        assertEquals(410.0, p.getEle(), 1e-6);
        assertEquals(in.getTracks().get(0).getSegments().get(0).get(1).getTime(), p.getTime());
        // Milliseconds since the Unix epoch; it is exactly 60000 ms after the first point's time,
        // 1714550400000, matching the one-minute step in the fixture.
        assertEquals(1714550460000L, p.getTime());
        GpxWaypoint w = out.getWaypoints().get(0);
        assertEquals(420.5, w.getEle(), 1e-6);
    }

    @Test
    public void duplicatesAreFoundByContentThenByNameAndGetAFreeName() {
        Context ctx = RuntimeEnvironment.getApplication();
        GpxDataStore store = new GpxDataStore(ctx);
        GpxFile first = GpxParser.parseStream(
                new ByteArrayInputStream(RIDE.getBytes(StandardCharsets.UTF_8)), "route.gpx");
        store.addFile(first);

        // The same file again (its name is part of the written content).
        GpxFile same = GpxParser.parseStream(
                new ByteArrayInputStream(RIDE.getBytes(StandardCharsets.UTF_8)), "route.gpx");
        // Same bytes and same name, so the checker reports EXACT_CONTENT and points at the stored
        // file's id.
        GpxDuplicateChecker.DuplicateResult exact = GpxDuplicateChecker.check(same, store);
        assertEquals(GpxDuplicateChecker.DuplicateType.EXACT_CONTENT, exact.type);
        assertEquals(first.getId(), exact.existingFile.getId());

        GpxFile other = GpxParser.parseStream(new ByteArrayInputStream(
                RIDE.replace("lat=\"45.02\"", "lat=\"45.03\"").getBytes(StandardCharsets.UTF_8)), "ROUTE.GPX");
        assertEquals(GpxDuplicateChecker.DuplicateType.SAME_NAME, GpxDuplicateChecker.check(other, store).type);

        // A new GpxFile with no content and an unused name is not a duplicate of anything.
        GpxFile unrelated = new GpxFile("elsewhere.gpx", null);
        assertEquals(GpxDuplicateChecker.DuplicateType.NONE, GpxDuplicateChecker.check(unrelated, store).type);

        store.addFile(new GpxFile("Route (2).GPX", null));
        // route.gpx is taken, and "Route (2).GPX" also counts as taken despite the different case,
        // so the first free number is 3; the result keeps the lower-case base and extension of the
        // requested name.
        assertEquals("route (3).gpx", GpxDuplicateChecker.generateUniqueName("route.gpx", store));
    }

    @Test
    public void appearanceResetFromTheMapSettingsRedrawsTheLines() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = ctx.getSharedPreferences("DMDPlayground", Context.MODE_PRIVATE);
        // commit writes synchronously, so the thickness is in place before the activity starts and
        // the lines are drawn at 9.
        prefs.edit().putFloat("gpx_line_thickness", 9f).commit();
        ActivityController<MainActivity> c = start();
        MainActivity a = c.get();
        ModulesManager mm = DMDApplication.getModulesManager();
        GpxDataStore store = store(mm);
        waitFor("library load", 15000, store::isCacheLoaded);
        open(c, write("ride.gpx", RIDE));
        waitFor("import", 15000, () -> store.getFileByName("ride.gpx") != null);
        // The drawn width at thickness 9 is the reference for the scaling check after the reset.
        float thick = gpxLineWidth(mm);

        Shots.tap(a, R.string.app_settings_title);
        Shots.tap(a, R.string.settings_root_map);
        Shots.tap(a, R.string.map_settings_gpx);
        Shots.tap(a, R.string.gpx_settings_appearance);
        Shots.tap(a, R.string.gpx_appearance_reset_defaults);

        // The reset stores the default thickness 5 under the ":p0" key.
        assertEquals(5f, prefs.getFloat("gpx_line_thickness:p0", -1f), 1e-6);
        // Drawn width scales linearly with the thickness setting: for example 18 px at 9 becomes
        // 18 × 5 / 9 = 10 px at 5.
        assertEquals(thick * 5f / 9f, gpxLineWidth(mm), 1e-3);
        // The redraw replaces the old lines rather than adding to them, so the count stays at one
        // track segment plus one route.
        assertEquals("still one line per track segment and route", 2, gpxLines(mm).size());
    }

    @Test
    public void importTakesTheRidersOverrideColour() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        ctx.getSharedPreferences("DMDPlayground", Context.MODE_PRIVATE).edit()
                .putString("gpx_override_track_color", "#00FF00").commit();
        ActivityController<MainActivity> c = start();
        ModulesManager mm = DMDApplication.getModulesManager();
        GpxDataStore store = store(mm);
        waitFor("library load", 15000, store::isCacheLoaded);
        // The route carries its own Red display colour in a gpxx extension, while only the track
        // override is set in preferences.
        open(c, write("ride.gpx", RIDE.replace("<name>Pass</name>",
                "<name>Pass</name><extensions><gpxx:RouteExtension><gpxx:DisplayColor>Red"
                        + "</gpxx:DisplayColor></gpxx:RouteExtension></extensions>")));
        waitFor("import", 15000, () -> store.getFileByName("ride.gpx") != null);

        GpxFile f = store.getFileByName("ride.gpx");
        // The override is copied onto the track at import as its user colour; the route gets none
        // because no route override exists.
        assertEquals("#00FF00", f.getTracks().get(0).getUserColor());
        assertNull("no route override set", f.getRoutes().get(0).getUserColor());
        List<Integer> colours = new ArrayList<>();
        for (PathLayer l : gpxLines(mm)) colours.add(style(l).color);
        // The override hex is drawn with full alpha, so 0xFF00FF00 must be among the line colours.
        assertTrue(colours.toString(), colours.contains(0xFF00FF00));
    }

    @Test
    public void tapOnALineMeasuresFromItsStartAndATapElsewhereClears() throws Exception {
        ActivityController<MainActivity> c = start();
        ModulesManager mm = DMDApplication.getModulesManager();
        GpxDataStore store = store(mm);
        waitFor("library load", 15000, store::isCacheLoaded);
        open(c, write("ride.gpx", RIDE));
        waitFor("import", 15000, () -> store.getFileByName("ride.gpx") != null);
        Field f = ModulesManager.class.getDeclaredField("gpxMapLayerManager");
        f.setAccessible(true);
        // The layer manager is private in ModulesManager and is read the same way as the store.
        GpxMapLayerManager glm = (GpxMapLayerManager) f.get(mm);
        Shots.tap(c.get(), R.string.sections_home_title);
        // Switching to the map section through home brings the map view to the front before it is
        // positioned.
        Shots.tap(c.get(), R.string.sections_map_title);
        org.oscim.map.Map map = mm.getMapModule().getMap();
        // Centres on the track at scale 1 << 14 = 16384, then runs the main looper 300 ms so the
        // viewport settles before screen points are computed.
        map.setMapPosition(45.01, 7.005, 1 << 14);
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);

        Point p = new Point();
        // 45.005, 7.005 is the midpoint of the track's first leg from 45.0, 7.0 to 45.01, 7.01, so
        // the tap lands on the line.
        map.viewport().toScreenPoint(new GeoPoint(45.005, 7.005), false, p);
        tapLine(glm, (float) p.x, (float) p.y);
        List<Layer> measure = glm.getMeasureOverlayLayers();
        assertEquals(1, measure.size());
        List<GeoPoint> part = ((PathLayer) measure.get(0)).getPoints();
        assertEquals(45.0, part.get(0).getLatitude(), 1e-6);
        // The measured part runs from the track's first point to the tapped spot; the looser
        // tolerance allows for the tap snapping to the line.
        assertEquals(45.005, part.get(part.size() - 1).getLatitude(), 1e-4);
        assertTrue(map.layers().contains(measure.get(0)));

        // 7.05 lies about 0.04° of longitude east of every track and route point, so this tap hits
        // no line.
        map.viewport().toScreenPoint(new GeoPoint(45.01, 7.05), false, p);
        tapLine(glm, (float) p.x, (float) p.y);
        assertTrue(glm.getMeasureOverlayLayers().isEmpty());
        // Clearing both empties the manager's list and removes the overlay layer from the map
        // itself.
        assertTrue(!map.layers().contains(measure.get(0)));
    }

    @Test
    public void overlapArrowsSwitchedOnInTheGpxSettingsMarkWhereATrackComesBack() throws Exception {
        ActivityController<MainActivity> c = start();
        MainActivity a = c.get();
        ModulesManager mm = DMDApplication.getModulesManager();
        GpxDataStore store = store(mm);
        waitFor("library load", 15000, store::isCacheLoaded);
        open(c, write("loop.gpx", crossingLoop()));
        waitFor("import", 15000, () -> store.getFileByName("loop.gpx") != null);
        // Overlap arrows are off by default, so the crossing loop shows none until the setting is
        // switched on.
        assertTrue(overlapArrows(mm).isEmpty());

        Shots.tap(a, R.string.app_settings_title);
        Shots.tap(a, R.string.settings_root_map);
        Shots.tap(a, R.string.map_settings_gpx);
        Shots.tap(a, R.string.gpx_settings_map_overlays);
        Shots.tap(a, R.string.gpx_overlap_arrows);

        // East-going first leg and south-going last leg cross once; each side of the crossing
        // gets an arrow on both legs.
        List<org.oscim.layers.marker.MarkerItem> arrows = overlapArrows(mm);
        assertEquals(4, arrows.size());
        for (org.oscim.layers.marker.MarkerItem m : arrows) {
            float r = m.getMarker().getRotation();
            assertTrue("bearing " + r, Math.abs(r - 90) < 10 || Math.abs(r - 180) < 10);
            // Arrows more than 0.0002° (about 22 m) north or south of 45.0 lie on the south-going
            // last leg and must point near 180; those on the first leg's latitude point near 90.
            assertEquals(m.getPoint().getLatitude() > 45.0002 || m.getPoint().getLatitude() < 44.9998,
                    Math.abs(r - 180) < 10);
        }
    }

    /** East 2 km, north 1 km, west 1 km, then south 2 km across the first leg; a point every 10 m. */
    private static String crossingLoop() {
        // 111320 m per degree of latitude turns 10 m into about 0.0000898°; longitude degrees
        // shrink by cos 45°, so the same 10 m needs about 0.000127°.
        double dLat = 10 / 111320.0;
        double dLon = 10 / (111320.0 * Math.cos(Math.toRadians(45)));
        StringBuilder sb = new StringBuilder("<gpx><trk><name>Loop</name><trkseg>");
        // Each row is x step, y step and number of 10 m steps: 200 east, 100 north, 100 west, 200
        // south, giving 601 points; the last leg passes x = 100, y = 0, on the first leg, and ends
        // 1 km south of the start.
        int[][] legs = {{1, 0, 200}, {0, 1, 100}, {-1, 0, 100}, {0, -1, 200}};  // direction, steps
        int x = 0;
        int y = 0;
        sb.append("<trkpt lat=\"45.0\" lon=\"7.0\"/>");
        for (int[] leg : legs) {
            for (int i = 0; i < leg[2]; i++) {
                x += leg[0];
                y += leg[1];
                sb.append("<trkpt lat=\"").append(45.0 + y * dLat).append("\" lon=\"")
                        .append(7.0 + x * dLon).append("\"/>");
            }
        }
        return sb.append("</trkseg></trk></gpx>").toString();
    }

    /**
     * Scans every itemized layer for markers titled "overlap"; the cast assumes those layers hold
     * only MarkerItems.
     */
    private static List<org.oscim.layers.marker.MarkerItem> overlapArrows(ModulesManager mm) {
        List<org.oscim.layers.marker.MarkerItem> out = new ArrayList<>();
        for (Layer l : mm.getMapModule().getMap().layers()) {
            if (!(l instanceof org.oscim.layers.marker.ItemizedLayer)) continue;
            for (Object o : ((org.oscim.layers.marker.ItemizedLayer) l).getItemList()) {
                org.oscim.layers.marker.MarkerItem m = (org.oscim.layers.marker.MarkerItem) o;
                if ("overlap".equals(m.getTitle())) out.add(m);
            }
        }
        return out;
    }

    @Test
    public void timedSegmentsMergeInTimeOrderAndSeamDuplicatesGo() {
        // The second segment ends one minute before the first begins, so time order puts it first;
        // its last point and the first segment's first point are about 0.08 m apart, so one copy
        // goes at the seam, and the empty third segment vanishes.
        GpxFile f = parse("<gpx><trk><name>T</name>"
                + "<trkseg><trkpt lat=\"45.1\" lon=\"7\"><time>2024-05-01T09:00:00Z</time></trkpt>"
                + "<trkpt lat=\"45.2\" lon=\"7\"><time>2024-05-01T09:10:00Z</time></trkpt></trkseg>"
                + "<trkseg><trkpt lat=\"45.0\" lon=\"7\"><time>2024-05-01T08:00:00Z</time></trkpt>"
                + "<trkpt lat=\"45.1\" lon=\"7.000001\"><time>2024-05-01T08:59:00Z</time></trkpt></trkseg>"
                + "<trkseg></trkseg></trk></gpx>");
        List<List<GpxPoint>> segs = f.getTracks().get(0).getSegments();
        assertEquals(1, segs.size());
        List<GpxPoint> pts = segs.get(0);
        assertEquals(3, pts.size());
        assertEquals(45.0, pts.get(0).getLat(), 1e-9);
        // The earlier of the two seam points, with longitude 7.000001, is the one kept.
        assertEquals(7.000001, pts.get(1).getLon(), 1e-9);
        assertEquals(45.2, pts.get(2).getLat(), 1e-9);
    }

    @Test
    public void fractionalSecondsAreReadAsFractions() {
        List<GpxPoint> pts = parse("<gpx><trk><trkseg>"
                + "<trkpt lat=\"45.0\" lon=\"7\"><time>2024-05-01T08:00:00.5Z</time></trkpt>"
                + "<trkpt lat=\"45.1\" lon=\"7\"><time>2024-05-01T08:01:00.123456Z</time></trkpt>"
                + "</trkseg></trk></gpx>").getTracks().get(0).getSegments().get(0);
        // A fraction of .5 s adds 500 ms; .123456 s becomes 123 ms, so digits below the
        // millisecond are dropped.
        assertEquals(1714550400500L, pts.get(0).getTime());
        assertEquals(1714550460123L, pts.get(1).getTime());
    }

    @Test
    public void untimedSegmentsAreChainedByPosition() {
        // B starts where A ends, C where B ends; written C, A, B.
        GpxFile f = parse("<gpx><trk>"
                + "<trkseg><trkpt lat=\"45.2\" lon=\"7\"/><trkpt lat=\"45.3\" lon=\"7\"/></trkseg>"
                + "<trkseg><trkpt lat=\"45.0\" lon=\"7\"/><trkpt lat=\"45.1\" lon=\"7\"/></trkseg>"
                + "<trkseg><trkpt lat=\"45.1001\" lon=\"7\"/><trkpt lat=\"45.2001\" lon=\"7\"/></trkseg>"
                + "</trk></gpx>");
        List<GpxPoint> pts = f.getTracks().get(0).getSegments().get(0);
        double[] lats = new double[pts.size()];
        for (int i = 0; i < lats.length; i++) lats[i] = pts.get(i).getLat();
        // Each segment starts 0.0001° (about 11 m) from where another ends, so they are joined
        // into one segment in chain order A, B, C despite being written C, A, B.
        assertEquals("[45.0, 45.1, 45.1001, 45.2001, 45.2, 45.3]", java.util.Arrays.toString(lats));
    }

    @Test
    public void extensionsAndTextsSurviveTheWriter() {
        // Covers an escaped ampersand, desc and cmt, a gpxx display colour, a rumo routing
        // profile, a named route point and a waypoint symbol.
        GpxFile in = parse("<gpx xmlns:gpxx=\"x\" xmlns:rumo=\"y\">"
                + "<trk><name>A &amp; B</name><desc>Dusty</desc><cmt>note</cmt>"
                + "<extensions><gpxx:TrackExtension><gpxx:DisplayColor>Magenta</gpxx:DisplayColor>"
                + "</gpxx:TrackExtension></extensions>"
                + "<trkseg><trkpt lat=\"45\" lon=\"7\"/><trkpt lat=\"45.1\" lon=\"7\"/></trkseg></trk>"
                + "<rte><name>R</name><extensions><rumo:RouteExtension><rumo:RoutingProfile>moto-fast"
                + "</rumo:RoutingProfile></rumo:RouteExtension></extensions>"
                + "<rtept lat=\"46\" lon=\"8\"><name>Start</name></rtept><rtept lat=\"46.1\" lon=\"8.1\"/></rte>"
                + "<wpt lat=\"45.5\" lon=\"7.5\"><name>Camp</name><sym>Campground</sym></wpt></gpx>");
        GpxFile out = GpxParser.parseStream(new ByteArrayInputStream(GpxWriter.toGpxBytes(in)), "x.gpx");

        GpxTrack t = out.getTracks().get(0);
        assertEquals("A & B", t.getName());
        assertEquals("Dusty", t.getDescription());
        assertEquals("note", t.getComment());
        assertEquals("Magenta", t.getColor());
        GpxRoute r = out.getRoutes().get(0);
        assertEquals("moto-fast", r.getRoutingProfile());
        assertEquals("Start", r.getPoints().get(0).getName());
        assertEquals("Campground", out.getWaypoints().get(0).getSym());
    }

    @Test
    public void coordinatesNearTheEquatorAndPrimeMeridianAreWrittenAsPlainDecimals() {
        GpxFile in = parse("<gpx><trk><trkseg><trkpt lat=\"0.0005\" lon=\"-0.0002\"/><trkpt lat=\"0.001\" lon=\"0\"/>"
                + "</trkseg></trk><rte><rtept lat=\"-0.0001\" lon=\"0.0003\"/><rtept lat=\"0.0002\" lon=\"0.0003\"/></rte>"
                + "<wpt lat=\"0.0004\" lon=\"-0.0007\"><name>Mark</name></wpt></gpx>");
        // Java's Double.toString writes magnitudes below 0.001, such as 0.0005, as 5.0E-4, which
        // is why tiny coordinates are the case under test.
        String xml = new String(GpxWriter.toGpxBytes(in), StandardCharsets.UTF_8);
        // Each coordinate is a plain decimal (as GPX's schema asks), never in exponent notation.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\b(lat|lon)=\"([^\"]*)\"").matcher(xml);
        int n = 0;
        for (; m.find(); n++) assertTrue(m.group(), m.group(2).matches("-?\\d+(\\.\\d+)?"));
        // Two track points, two route points and one waypoint, each with lat and lon, make 10
        // attributes.
        assertEquals(10, n);
        GpxFile out = parse(xml);
        // A delta of 0 demands that the plain decimal parses back to exactly the same double.
        assertEquals(0.0005, out.getTracks().get(0).getSegments().get(0).get(0).getLat(), 0);
        assertEquals(-0.0007, out.getWaypoints().get(0).getLon(), 0);
    }

    @Test
    public void brokenInputGivesNoFileAndEmptyInputAnEmptyOne() {
        assertNull(GpxParser.parseStream(null, "none.gpx"));
        // An unclosed trkpt makes the whole parse fail, so no partial file is returned.
        assertNull(parse("<gpx><trk><trkseg><trkpt lat=\"45\" lon=\"7\"></trkseg></gpx>"));
        // Without any element the parser still gives a file, with nothing in it (the import
        // then reports it, see unparsableOrEmptyGpxIsReportedByNameAndNotStored).
        GpxFile nothing = parse("");
        assertNotNull(nothing);
        assertEquals(0, nothing.getTotalPointCount() + nothing.getWaypoints().size());
    }

    @Test
    public void thinningDropsPointsOnAStraightLineAndCapsTheTotal() {
        List<List<GpxPoint>> segs = new ArrayList<>();
        List<GpxPoint> line = new ArrayList<>();
        // 101 points due north from 45.0 to 45.01 along 7.0, then a turn east; every inner point
        // of the straight run is removable.
        for (int i = 0; i <= 100; i++) line.add(new GpxPoint(45.0 + i * 0.0001, 7.0));
        line.add(new GpxPoint(45.01, 7.01));   // a corner
        segs.add(line);
        List<GpxPoint> second = new ArrayList<>();
        // All ten points lie on latitude 46.0 and the tiny wiggle is in longitude, along the
        // direction of travel, so the run stays straight and thins to its two ends.
        for (int i = 0; i < 10; i++) second.add(new GpxPoint(46.0, 7.0 + i * 0.01 + (i % 2) * 0.00001));
        segs.add(second);
        GpxFile f = new GpxFile("thin.gpx", null);
        f.getTracks().add(new GpxTrack("T", segs));

        int left = GpxDecimator.decimateInPlace(f);
        // Kept are 45.0, 7.0, the corner 45.01, 7.0 and the end 45.01, 7.01; thinning works within
        // each segment, never across two.
        assertEquals("start, the corner's two ends; segments never joined", 3, line.size());
        assertEquals(45.01, line.get(1).getLat(), 1e-9);
        assertEquals(2, second.size());
        // 3 points in the first segment plus 2 in the second make 5, the total that
        // decimateInPlace returns.
        assertEquals(5, left);

        List<GpxPoint> zigzag = new ArrayList<>();
        // Alternating latitudes about 1.1 km apart make every point a corner, so tolerance alone
        // removes nothing and only the 100-point cap cuts the total.
        for (int i = 0; i < 1000; i++) zigzag.add(new GpxPoint(45.0 + (i % 2) * 0.01, 7.0 + i * 0.01));
        GpxFile big = new GpxFile("big.gpx", null);
        List<List<GpxPoint>> one = new ArrayList<>();
        one.add(zigzag);
        big.getTracks().add(new GpxTrack("Z", one));
        int capped = GpxDecimator.decimateInPlace(big, 1.0, 100);
        assertTrue("capped near 100: " + capped, capped <= 101 && capped >= 90);
        // The final point survives the cap, so the thinned line still ends where the input did.
        assertEquals(7.0 + 999 * 0.01, zigzag.get(zigzag.size() - 1).getLon(), 1e-9);
    }

    private static GpxFile parse(String xml) {
        return GpxParser.parseStream(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), "t.gpx");
    }

    /**
     * Only path layers with at least two points count as drawn lines, which leaves out empty ones.
     */
    private static List<PathLayer> gpxLines(ModulesManager mm) {
        List<PathLayer> out = new ArrayList<>();
        for (Layer l : mm.getMapModule().getMap().layers()) {
            if (l instanceof PathLayer && ((PathLayer) l).getPoints().size() >= 2) out.add((PathLayer) l);
        }
        return out;
    }

    private static float gpxLineWidth(ModulesManager mm) throws Exception {
        List<PathLayer> lines = gpxLines(mm);
        assertTrue(!lines.isEmpty());
        return style(lines.get(0)).width;
    }

    private static LineStyle style(PathLayer l) throws Exception {
        // The style is private in vtm's PathLayer and is read by reflection to see the width and
        // colour actually drawn.
        Field f = PathLayer.class.getDeclaredField("mLineStyle");
        f.setAccessible(true);
        return (LineStyle) f.get(l);
    }

    /** A map tap as vtm hands it to the gesture listeners. */
    private static void tapLine(GpxMapLayerManager glm, float x, float y) {
        // Every pointer index reports the same point; the event holds no state, so copy can return
        // itself and recycle can do nothing.
        MotionEvent e = new MotionEvent() {
            @Override public long getTime() { return 0; }
            @Override public int getAction() { return 1; }
            @Override public float getX() { return x; }
            @Override public float getY() { return y; }
            @Override public float getX(int i) { return x; }
            @Override public float getY(int i) { return y; }
            @Override public int getPointerCount() { return 1; }
            @Override public MotionEvent copy() { return this; }
            @Override public void recycle() { }
        };
        ((GestureListener) glm.getLineTapLayer()).onGesture(Gesture.TAP, e);
    }

    /**
     * Any read failure yields an empty string, so a polling caller simply tries again.
     */
    private static String read(File f) {
        try {
            return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }
}
