package com.renvaren.dmdplayground;

import static com.renvaren.dmdplayground.Shots.waitFor;
import static com.renvaren.dmdplayground.Shots.open;
import static com.renvaren.dmdplayground.Shots.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import com.renvaren.dmdplayground.map.gpx.GpxDataStore;
import com.renvaren.dmdplayground.map.gpx.GpxDuplicateChecker;
import com.renvaren.dmdplayground.map.gpx.GpxFile;
import com.renvaren.dmdplayground.map.gpx.GpxParser;
import com.renvaren.dmdplayground.map.gpx.GpxPoint;
import com.renvaren.dmdplayground.map.gpx.GpxWaypoint;
import com.renvaren.dmdplayground.map.gpx.GpxWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.layers.Layer;
import org.oscim.layers.PathLayer;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** Issue 8: the GPX library, from a file opened in the app to the store and the map. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class GpxLibraryTest {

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




    private static File write(String name, String content) throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "incoming");
        dir.mkdirs();
        File f = new File(dir, name);
        Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    private static GpxDataStore store(ModulesManager mm) throws Exception {
        Field f = ModulesManager.class.getDeclaredField("gpxDataStore");
        f.setAccessible(true);
        return (GpxDataStore) f.get(mm);
    }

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
        waitFor("library load", 15000, store::isCacheLoaded);
        int linesBefore = pathLayers(mm);

        open(c, write("ride.gpx", RIDE));
        waitFor("import", 15000, () -> store.getFileByName("ride.gpx") != null);

        GpxFile stored = store.getFileByName("ride.gpx");
        assertEquals(1, stored.getTracks().size());
        assertEquals(3, stored.getTracks().get(0).getSegments().get(0).size());
        assertEquals(1, stored.getRoutes().size());
        assertEquals("Fuel", stored.getWaypoints().get(0).getName());
        // One line for the track segment, one for the route.
        assertEquals(linesBefore + 2, pathLayers(mm));

        File json = new File(RuntimeEnvironment.getApplication().getFilesDir(), "gpx_files.json");
        waitFor("gpx_files.json", 15000, () -> json.isFile() && read(json).contains("ride.gpx"));
        // A fresh store (next start) reads the file back from disk.
        GpxDataStore reloaded = new GpxDataStore(RuntimeEnvironment.getApplication());
        GpxFile again = reloaded.getFileById(stored.getId());
        assertNotNull(again);
        assertEquals(stored.getTotalPointCount(), again.getTotalPointCount());
    }

    @Test
    public void unparsableGpxIsReportedByNameAndNotStored() throws Exception {
        ActivityController<MainActivity> c = start();
        ModulesManager mm = DMDApplication.getModulesManager();
        GpxDataStore store = store(mm);
        waitFor("library load", 15000, store::isCacheLoaded);
        MainActivity a = c.get();

        open(c, write("broken.gpx", "<?xml version=\"1.0\"?><gpx><trk><trkseg><trkpt lat=\"45\" lon=\"7\">"
                + "<ele>1</ele></trkpt><trkpt lat=\"45.1\" lon=\"7.1\"></trkseg><<<"));
        waitFor("failure toast", 15000, () -> Shots.find(a.getWindow().getDecorView(), "broken.gpx") != null);
        assertNotNull(Shots.find(a.getWindow().getDecorView(), a.getString(R.string.intake_import_failed)));
        assertNull(store.getFileByName("broken.gpx"));
    }

    @Test
    public void writerOutputParsesBackToTheSameFile() {
        GpxFile in = GpxParser.parseStream(
                new ByteArrayInputStream(RIDE.getBytes(StandardCharsets.UTF_8)), "ride.gpx");
        GpxFile out = GpxParser.parseStream(new ByteArrayInputStream(GpxWriter.toGpxBytes(in)), "ride.gpx");

        assertEquals(in.getContentFingerprint(), out.getContentFingerprint());
        assertEquals("Loop", out.getTracks().get(0).getName());
        assertEquals("Pass", out.getRoutes().get(0).getName());
        GpxPoint p = out.getTracks().get(0).getSegments().get(0).get(1);
        assertEquals(410.0, p.getEle(), 1e-6);
        assertEquals(in.getTracks().get(0).getSegments().get(0).get(1).getTime(), p.getTime());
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
        GpxDuplicateChecker.DuplicateResult exact = GpxDuplicateChecker.check(same, store);
        assertEquals(GpxDuplicateChecker.DuplicateType.EXACT_CONTENT, exact.type);
        assertEquals(first.getId(), exact.existingFile.getId());

        GpxFile other = GpxParser.parseStream(new ByteArrayInputStream(
                RIDE.replace("lat=\"45.02\"", "lat=\"45.03\"").getBytes(StandardCharsets.UTF_8)), "ROUTE.GPX");
        assertEquals(GpxDuplicateChecker.DuplicateType.SAME_NAME, GpxDuplicateChecker.check(other, store).type);

        GpxFile unrelated = new GpxFile("elsewhere.gpx", null);
        assertEquals(GpxDuplicateChecker.DuplicateType.NONE, GpxDuplicateChecker.check(unrelated, store).type);

        store.addFile(new GpxFile("Route (2).GPX", null));
        assertEquals("route (3).gpx", GpxDuplicateChecker.generateUniqueName("route.gpx", store));
    }

    private static String read(File f) {
        try {
            return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }
}
