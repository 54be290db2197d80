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

import android.content.Intent;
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

/** Issue 12: roadbooks opened in the app (OpenRally GPX and PDF) and the trip meter. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xhdpi",
        shadows = {ShadowPdfRenderer.class, ShadowPdfRenderer.ShadowPage.class})
public class RoadbookTest {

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



    private static Object field(ModulesManager mm, String name) throws Exception {
        Field f = ModulesManager.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(mm);
    }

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
        ActivityController<MainActivity> c = start();
        MainActivity a = c.get();
        roadbook rb = (roadbook) field(DMDApplication.getModulesManager(), "roadbookModule");

        open(c, write("stage1.gpx", STAGE.getBytes(StandardCharsets.UTF_8)));
        waitFor("the roadbook-or-map choice", 15000, () -> Shots.find(a.getWindow().getDecorView(), "stage1.gpx") != null);
        tap(a, a.getString(R.string.sections_roadbook_title));

        assertEquals("stage1", rb.getLoadedRoadbookName());
        assertEquals(3, rb.getLoadedRoadbook().getEntryCount());
        assertEquals("Left at silo", rb.getLoadedRoadbook().getEntry(1).getDescription());
        assertEquals(1.3f, rb.getLoadedRoadbook().getEntry(2).getPartialDistanceKm(), 1e-4f);

        tap(a, a.getString(R.string.sections_roadbook_title));
        assertEquals(View.VISIBLE, a.findViewById(R.id.panel1).getVisibility());
        assertTrue(contains(a.findViewById(R.id.panel1), OpenRallyListView.class));
        assertNotNull("first of three waypoints shown",
                Shots.find(a.getWindow().getDecorView(), a.getString(R.string.roadbook_counter_format, 1, 3)));
    }

    @Test
    public void openRallyGpxChosenForTheMapGoesToTheGpxLibrary() throws Exception {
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
        waitFor("the PDF roadbook", 15000, rb::hasSession);
        assertEquals("book", rb.getLoadedRoadbookName());
        tap(a, a.getString(R.string.sections_roadbook_title));
        assertTrue(contains(a.findViewById(R.id.panel1), RoadbookPdfView.class));
        assertNotNull("page 1 of 2", Shots.find(a.getWindow().getDecorView(), a.getString(R.string.roadbook_counter_format, 1, 2)));

        open(c, write("blank.pdf", pdf(0)));
        waitFor("the failed load", 15000, () -> Shots.find(a.getWindow().getDecorView(), a.getString(R.string.roadbook_load_failed)) != null);
        assertFalse("a PDF without pages is no roadbook", rb.hasSession());
        assertNull(rb.getLoadedRoadbookName());
        assertFalse(contains(a.findViewById(R.id.panel1), RoadbookPdfView.class));
    }

    @Test
    public void tripMeterSkipsInaccurateFixesAndCountsJitterOnlyOnceItAddsUp() {
        RoadbookTripCounter trip = new RoadbookTripCounter(RuntimeEnvironment.getApplication());
        trip.resetBoth();
        trip.onLocation(fix(45.0, 7.0, 10f));
        trip.onLocation(fix(45.01, 7.0, 80f));          // 1.1 km away but 80 m accuracy: ignored
        assertEquals(0f, trip.getTotalKm(), 0f);
        trip.onLocation(fix(45.00003, 7.0, 10f));       // ~3.3 m: jitter, not counted yet
        assertEquals(0f, trip.getTotalKm(), 0f);
        trip.onLocation(fix(45.00006, 7.0, 10f));       // ~6.7 m from the last counted fix
        assertEquals(0.00667f, trip.getTotalKm(), 0.0002f);
        assertEquals(trip.getTotalKm(), trip.getPartialKm(), 0f);

        trip.adjustPartialKm(-1f);
        assertEquals("never below zero", 0f, trip.getPartialKm(), 0f);
        assertEquals("kept for the next start", trip.getTotalKm(),
                new RoadbookTripCounter(RuntimeEnvironment.getApplication()).getTotalKm(), 0f);
    }

    private static Location fix(double lat, double lon, float accuracy) {
        Location l = new Location("gps");
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(accuracy);
        return l;
    }
}
