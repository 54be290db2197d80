package com.renvaren.dmdplayground;

import static com.renvaren.dmdplayground.Shots.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import com.renvaren.dmdplayground.map.gpx.GpxDataStore;
import com.renvaren.dmdplayground.map.gpx.GpxFile;
import com.renvaren.dmdplayground.map.gpx.GpxPoint;
import com.renvaren.dmdplayground.recording.GpxRecordingManager;
import com.renvaren.dmdplayground.recording.GpxRecordingManager.RecordingState;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** Issue 11: GPX recording, from fixes of the platform GPS to a track in the GPX library. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class RecordingTest {

    private long clock = 1714550400000L;

    private static ModulesManager startWithLocation() {
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        return DMDApplication.getModulesManager();
    }


    private static Object field(ModulesManager mm, String name) throws Exception {
        Field f = ModulesManager.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(mm);
    }

    /** A fix 10 s after the previous one, at 36 km/h. */
    private Location fix(double lat, double lon, float accuracy) {
        clock += 10_000L;
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(accuracy);
        l.setSpeed(10f);
        l.setTime(clock);
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() + clock * 1_000_000L);
        return l;
    }

    /** The fix as the platform GPS reports it, through GPS's background looper to the recorder. */
    private static void report(ModulesManager mm, Location l) throws InterruptedException {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        Shadows.shadowOf(lm).simulateLocation(l);
        waitFor("GPS to take the fix", 15000, () -> {
            Location last = mm.getGpsModule().getLastLocation();
            return last != null && last.getLatitude() == l.getLatitude() && last.getTime() == l.getTime();
        });
        Thread.sleep(50);
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
    }

    @Test
    public void recordingWithPauseIsSavedIntoTheLibrary() throws Exception {
        ModulesManager mm = startWithLocation();
        GpxRecordingManager rec = (GpxRecordingManager) field(mm, "gpxRecordingManager");
        GpxDataStore store = (GpxDataStore) field(mm, "gpxDataStore");
        waitFor("library load", 15000, store::isCacheLoaded);

        rec.startRecording();
        assertTrue(mm.isGpxRecordingActive());
        report(mm, fix(45.0000, 7.0, 5f));
        report(mm, fix(45.0002, 7.0, 5f));
        report(mm, fix(45.0004, 7.0, 5f));
        rec.pauseRecording();
        assertEquals(RecordingState.PAUSED, rec.getState());
        report(mm, fix(45.0010, 7.0, 5f));               // paused: not recorded
        rec.resumeRecording();
        report(mm, fix(45.0020, 7.0, 5f));
        report(mm, fix(45.0022, 7.0, 5f));
        // Distance counts within segments only: 3 steps of 22 m, not the gap over the pause.
        assertEquals(66.7f, rec.getStats().distance, 1f);

        GpxFile saved = rec.finishRecording("Morning ride");
        assertNotNull(saved);
        assertFalse(mm.isGpxRecordingActive());
        GpxFile inLibrary = store.getFileById(saved.getId());
        assertEquals("Morning ride", inLibrary.getName());
        List<List<GpxPoint>> segments = inLibrary.getTracks().get(0).getSegments();
        assertEquals("the pause splits the track", 2, segments.size());
        assertEquals(3, segments.get(0).size());
        assertEquals(2, segments.get(1).size());
    }

    @Test
    public void recorderDropsPoorFixesAndEmptyRecordingsAndResumesPausedAfterRestart() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        GpxDataStore store = new GpxDataStore(ctx);
        GpxRecordingManager rec = new GpxRecordingManager(ctx, store);

        // Nothing recorded: finishing drops the library entry made at the start.
        rec.startRecording();
        assertEquals(1, store.getAllFiles().size());
        rec.onLocationUpdate(fix(45.0, 7.0, 45f));       // worse than 30 m: not recorded
        assertNull(rec.finishRecording(null));
        assertTrue(store.getAllFiles().isEmpty());

        rec.startRecording();
        rec.onLocationUpdate(fix(45.0, 7.0, 5f));
        rec.onLocationUpdate(fix(45.00003, 7.0, 5f));   // ~3 m: too close to the last point
        rec.onLocationUpdate(fix(45.0001, 7.0, 5f));    // ~11 m
        assertEquals(11.1f, rec.getStats().distance, 0.2f);
        rec.pauseRecording();
        String id = store.getAllFiles().get(0).getId();
        waitFor("the paused recording on disk", 15000, () -> {
            GpxFile f = new GpxDataStore(ctx).getFileById(id);
            return f != null && f.getTotalPointCount() == 2;
        });

        // The next start finds the recording and brings it back paused, with its points.
        GpxRecordingManager again = new GpxRecordingManager(ctx, new GpxDataStore(ctx));
        assertEquals(RecordingState.PAUSED, again.getState());
        assertEquals(11.1f, again.getStats().distance, 0.2f);
        GpxFile saved = again.finishRecording(null);
        assertEquals(2, saved.getTotalPointCount());
        assertTrue(saved.getName().startsWith("Recording "));
    }
}
