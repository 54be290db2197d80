/*
 * These tests check four shared behaviours under Robolectric. GpxDecimator thins track segments in
 * place, OneEuroFilter passes its first sample through and wraps angles, and ZoomScaleLabels
 * changes with the zoom level. The last test checks that the uncaught-exception handling set up
 * with the application writes crash files into crash_reports for some threads and not for others.
 * Each test builds its own input, except that ZoomScaleLabels keeps a static reference latitude,
 * which the scale test sets first.
 */
package com.renvaren.dmdplayground;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.renvaren.dmdplayground.map.gpx.GpxDecimator;
import com.renvaren.dmdplayground.map.gpx.GpxFile;
import com.renvaren.dmdplayground.map.gpx.GpxPoint;
import com.renvaren.dmdplayground.map.gpx.GpxTrack;
import com.renvaren.dmdplayground.utils.OneEuroFilter;
import com.renvaren.dmdplayground.utils.ZoomScaleLabels;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Rules of the shared classes that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class SharedRulesTest {

    @Test
    public void decimatorThinsEachTrackSegmentInPlaceKeepingItsEnds() {
        List<GpxPoint> straight = new ArrayList<>();
        for (int i = 0; i < 100; i++) straight.add(new GpxPoint(45.0, 7.0 + i * 1e-4));
        List<GpxPoint> corner = new ArrayList<>();
        corner.add(new GpxPoint(45.0, 7.0));
        corner.add(new GpxPoint(45.01, 7.0));
        corner.add(new GpxPoint(45.01, 7.01));
        List<List<GpxPoint>> segments = new ArrayList<>();
        segments.add(straight);
        segments.add(corner);
        GpxTrack track = new GpxTrack("t", segments);
        GpxFile file = new GpxFile("t", "file:///t.gpx");
        file.getTracks().add(track);

        // The 5 is the number of points kept over the whole file. The 100 collinear points of the
        // straight segment collapse to their two ends, and the three corner points all stay
        // because the middle one lies far off the line between the ends.
        assertEquals(5, GpxDecimator.decimateInPlace(file));
        // The same list object must be shortened rather than replaced, so anything holding the
        // segment sees the thinned points.
        assertSame(straight, track.getSegments().get(0));
        assertEquals(2, straight.size());
        // The last point's longitude is 7.0 + 99 × 1e-4 = 7.0099, so the far end of the straight
        // segment survived.
        assertEquals(7.0099, straight.get(1).getLon(), 1e-9);
        assertEquals(3, track.getSegments().get(1).size());
    }

    @Test
    public void oneEuroFilterPassesFirstSampleAndWrapsAngles() {
        OneEuroFilter f = new OneEuroFilter(1f, 0f);
        // The first sample comes back unchanged. The second (20 after 10) must land strictly
        // between the two values, which shows that smoothing applies from then on.
        assertEquals(10f, f.filter(10f, 0.1f), 0f);
        float next = f.filter(20f, 0.1f);
        assertTrue(next > 10f && next < 20f);

        OneEuroFilter heading = new OneEuroFilter(1f, 0f, true);
        heading.filter(359f, 0.1f);
        float h = heading.filter(1f, 0.1f);
        // Plain averaging of 359 and 1 would give about 180. With angle wrapping on, the result
        // must stay near north, either above 359 or below 1.
        assertTrue("turned the short way through north: " + h, h > 359f || h < 1f);
    }

    @Test
    public void scaleLabelsShrinkAsTheMapZoomsIn() {
        // The reference latitude is static, so it is fixed at the equator here to make the labels
        // depend only on zoom.
        ZoomScaleLabels.setReferenceLatitude(0);
        assertNotEquals(ZoomScaleLabels.metricScaleLabel(8), ZoomScaleLabels.metricScaleLabel(16));
        assertTrue(ZoomScaleLabels.scaleBarRung(16) > ZoomScaleLabels.scaleBarRung(8));
    }

    @Test
    public void crashFiltersDecideWhatIsReported() throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "crash_reports");
        // The same exception is used both times, so only the thread name decides whether a crash
        // file is written.
        crashOn("VtmAsync-1", new IllegalStateException("'cur' item is null"));
        assertEquals(0, count(dir));
        crashOn("worker", new IllegalStateException("'cur' item is null"));
        assertEquals(1, count(dir));
    }

    private static void crashOn(String threadName, RuntimeException e) throws InterruptedException {
        // The lambda rethrows e unchecked, so the thread dies with it and the default
        // uncaught-exception handler runs. join() makes sure that handler has finished before the
        // files are counted.
        Thread t = new Thread(() -> { throw e; }, threadName);
        t.start();
        t.join();
    }

    private static int count(File dir) {
        String[] names = dir.list();
        // list() gives null when the folder does not exist yet, which is the case when no crash
        // has ever been written, so that counts as 0.
        return names == null ? 0 : names.length;
    }
}
