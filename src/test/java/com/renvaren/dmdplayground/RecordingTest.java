/*
 * Exercises GPX recording end to end under Robolectric. Some tests launch MainActivity with
 * location permissions, tap through the settings pages with Shots.tap, and feed GPS fixes through
 * the shadow LocationManager. They then check GpxRecordingManager's state and statistics and what
 * ends up in the GpxDataStore library. Private ModulesManager fields are reached by reflection
 * through field. Other tests build a recorder, store and upload manager directly and run them
 * against the shared local hub server to check how uploads are filed into folders. Every fix comes
 * from fix, which advances the shared clock field by 10 s per call.
 */
package com.renvaren.dmdplayground;

import static com.renvaren.dmdplayground.Shots.tap;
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import com.renvaren.dmdplayground.map.gpx.GpxDataStore;
import com.renvaren.dmdplayground.map.gpx.GpxFile;
import com.renvaren.dmdplayground.map.gpx.GpxPoint;
import com.renvaren.dmdplayground.recording.GpxRecordingManager;
import com.renvaren.dmdplayground.recording.GpxRecordingManager.RecordingState;
import com.renvaren.dmdplayground.services.RecordingForegroundService;
import com.renvaren.dmdplayground.utils.UnitUtils;
import com.renvaren.dmdplayground.hub.HubApiService;
import com.renvaren.dmdplayground.hub.HubGpxBreadcrumb;
import com.renvaren.dmdplayground.hub.HubGpxFile;
import com.renvaren.dmdplayground.hub.HubGpxFolder;
import com.renvaren.dmdplayground.hub.HubSessionManager;
import com.renvaren.dmdplayground.hub.HubUser;
import com.renvaren.dmdplayground.profile.ProfileManager;
import com.renvaren.dmdplayground.recording.HubGpxRecordingUploadManager;
import hubserver.HubServer;
import hubserver.HubSetup;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;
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

/** GPX recording, from fixes of the platform GPS to a track in the GPX library. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class RecordingTest {

    /**
     * Millisecond time stamp for the next fix. fix adds 10 s before each use, so the first fix of
     * a test is 10 s past this value. JUnit 4 creates a new instance per test method, so each test
     * starts from this value unless it resets it.
     */
    private long clock = 1714550400000L;

    /**
     * Grants both location permissions before the activity is built, so GPS start-up finds them
     * already granted. It then idles the main looper for 1.5 s so deferred start-up work runs.
     * Every call builds a new activity, and the returned ModulesManager is the one the application
     * holds after that set-up.
     */
    private static ModulesManager startWithLocation() {
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        return DMDApplication.getModulesManager();
    }


    /**
     * getDeclaredField looks only at the runtime class itself, so a field inherited from a
     * superclass throws NoSuchFieldException here instead of being found.
     */
    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** A fix 10 s after the previous one, at 36 km/h. */
    private Location fix(double lat, double lon, float accuracy) {
        // Advancing before use keeps fix times strictly increasing: for example 10 000, 20 000 and
        // 30 000 ms past the starting value for three calls.
        clock += 10_000L;
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(accuracy);
        l.setSpeed(10f);
        l.setTime(clock);
        // Elapsed-realtime nanoseconds grow in step with the clock. Each 10 s step adds 10 000 000
        // 000 ns on top of the current SystemClock reading.
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() + clock * 1_000_000L);
        return l;
    }

    /** The fix as the platform GPS reports it, through GPS's background looper to the recorder. */
    private static void report(ModulesManager mm, Location l) throws InterruptedException {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        // The shadow hands the fix to registered listeners, which may run on the GPS module's own
        // looper; that is why the wait below polls rather than asserting at once.
        Shadows.shadowOf(lm).simulateLocation(l);
        // Both latitude and time must match, so an earlier fix with the same latitude does not end
        // the wait early; the limit is 15 s.
        waitFor("GPS to take the fix", 15000, () -> {
            Location last = mm.getGpsModule().getLastLocation();
            return last != null && last.getLatitude() == l.getLatitude() && last.getTime() == l.getTime();
        });
        // The short sleep and then 300 ms of main-looper idling let work posted from the GPS side
        // to the main thread (recorder and page updates) run before the caller asserts.
        Thread.sleep(50);
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
    }

    /** The first EditText under v (the name field of the recorder's prompts). */
    private static EditText editText(View v) {
        // Depth-first search in child order; returns the first match, or null when the tree has no
        // EditText.
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = editText(((ViewGroup) v).getChildAt(i));
                if (e != null) return e;
            }
        }
        return null;
    }

    @Test
    public void recorderPageRecordsPausesAndSavesIntoTheLibrary() throws Exception {
        ModulesManager mm = startWithLocation();
        MainActivity a = (MainActivity) field(mm, "activity");
        View decor = a.getWindow().getDecorView();
        GpxRecordingManager rec = (GpxRecordingManager) field(mm, "gpxRecordingManager");
        GpxDataStore store = (GpxDataStore) field(mm, "gpxDataStore");
        // Later steps read store.getAllFiles(), so the library cache must finish loading before
        // anything is recorded.
        waitFor("library load", 15000, store::isCacheLoaded);

        // Settings -> Map -> Track Recorder opens the recorder page.
        tap(a, R.string.app_settings_title);
        tap(a, R.string.settings_root_map);
        tap(a, R.string.map_settings_gpx_recorder);
        tap(a, R.string.gpx_recorder_record);
        assertTrue(mm.isGpxRecordingActive());
        // The shadow application records started services in order; the first one after tapping
        // record must be the recording's foreground service.
        android.content.Intent fgs = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("the ongoing recording notification",
                RecordingForegroundService.class.getName(), fgs.getComponent().getClassName());
        assertNotNull(Shots.find(decor, a.getString(R.string.gpx_recorder_recording)));
        // Each step is 0.0002° of latitude, about 22.2 m at 111 km per degree, so these three
        // fixes give two steps, about 44.4 m.
        report(mm, fix(45.0000, 7.0, 5f));
        report(mm, fix(45.0002, 7.0, 5f));
        report(mm, fix(45.0004, 7.0, 5f));
        tap(a, R.string.gpx_recorder_pause);
        assertEquals(RecordingState.PAUSED, rec.getState());
        assertNotNull("the recording line is on the map",
                ((com.renvaren.dmdplayground.map.gpx.GpxMapLayerManager) field(mm, "gpxMapLayerManager"))
                        .getRecordingPathLayer());
        report(mm, fix(45.0010, 7.0, 5f));               // paused: not recorded
        tap(a, R.string.gpx_recorder_resume);
        // The jump from 45.0004 to 45.0020 is 0.0016°, about 178 m. It is not counted, and the
        // next step adds 22.2 m, for 66.7 m in total.
        report(mm, fix(45.0020, 7.0, 5f));
        report(mm, fix(45.0022, 7.0, 5f));
        // Distance counts within segments only: 3 steps of 22 m, not the gap over the pause.
        assertEquals(66.7f, rec.getStats().distance, 1f);
        assertNotNull("the page shows the distance",
                Shots.find(decor, UnitUtils.distance(rec.getStats().distance / 1000f)));

        // Finish asks for the name; Save keeps the recording in the library.
        tap(a, R.string.gpx_recorder_finish);
        // Read before saving while the recording is in progress; get(0) assumes the fresh library
        // holds only this recording's entry.
        String id = store.getAllFiles().get(0).getId();
        // The first EditText under the decor view is taken to be the name prompt's field.
        editText(decor).setText("Morning ride");
        tap(a, R.string.save);
        assertFalse(mm.isGpxRecordingActive());
        assertNotNull(Shots.find(decor, a.getString(R.string.gpx_recorder_idle)));
        GpxFile inLibrary = store.getFileById(id);
        assertEquals("Morning ride", inLibrary.getName());
        assertTrue(inLibrary.isRecording());
        // Three points before the pause and two after it; the fix reported while paused appears in
        // neither segment.
        List<List<GpxPoint>> segments = inLibrary.getTracks().get(0).getSegments();
        assertEquals("the pause splits the track", 2, segments.size());
        assertEquals(3, segments.get(0).size());
        assertEquals(2, segments.get(1).size());
        // Queued for the hub's "My Recordings" folder (sent once signed in and licensed).
        assertTrue(a.getSharedPreferences("dmd_hub_recording_upload_queue", Context.MODE_PRIVATE)
                .getStringSet("pending_recording_ids", java.util.Collections.emptySet()).contains(id));
    }

    @Test
    public void aStopRightAfterTheStartStillReachesTheService() {
        // Uses only the application and the service's static helpers, with no activity, so the
        // service is never created before the stop is sent.
        android.app.Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Stopped before the service has been created.
        RecordingForegroundService.start(app, "Recording", "0 km");
        RecordingForegroundService.stop(app);
        // Intents come off the shadow queue in start order; the start must come first and the stop
        // second.
        assertEquals("ACTION_START_OR_UPDATE", Shadows.shadowOf(app).getNextStartedService().getAction());
        android.content.Intent stop = Shadows.shadowOf(app).getNextStartedService();
        assertNotNull("the stop is sent", stop);
        assertEquals("ACTION_STOP", stop.getAction());
    }

    @Test
    public void recorderSettingsStartARecordingOnRidingOffAndDashItsLine() throws Exception {
        ModulesManager mm = startWithLocation();
        MainActivity a = (MainActivity) field(mm, "activity");
        GpxRecordingManager rec = (GpxRecordingManager) field(mm, "gpxRecordingManager");
        waitFor("library load", 15000, ((GpxDataStore) field(mm, "gpxDataStore"))::isCacheLoaded);
        // From here, fixes are stamped just after the real current time instead of the fixed start
        // value.
        clock = System.currentTimeMillis();
        tap(a, R.string.app_settings_title);          // Settings -> Map -> Track Recorder -> settings
        tap(a, R.string.settings_root_map);
        tap(a, R.string.map_settings_gpx_recorder);
        tap(a, R.string.gpx_recorder_settings_title);
        tap(a, R.string.gpx_recorder_auto_record_title);
        tap(a, R.string.gpx_recorder_auto_record_enable);
        // The button text is the mode label followed by " +", matched exactly.
        tap(a, a.getString(R.string.gpx_recorder_mode) + " +");   // after stopping, not at midnight
        report(mm, fix(45.0000, 7.0, 5f));            // riding off starts a recording
        assertEquals(RecordingState.RECORDING, rec.getState());
        report(mm, fix(45.0002, 7.0, 5f));

        // Back returns from the auto-record page to the recorder settings list, where the
        // recording line entry is.
        a.getOnBackPressedDispatcher().onBackPressed();
        tap(a, R.string.gpx_recorder_recording_line_title);
        tap(a, R.string.gpx_recorder_line_style);      // dashed
        Object line = ((com.renvaren.dmdplayground.map.gpx.GpxMapLayerManager) field(mm, "gpxMapLayerManager"))
                .getRecordingPathLayer();
        // PathLayer keeps its style in the private mLineStyle field; a positive stipple in the VTM
        // LineStyle means the line is drawn dashed.
        Field style = org.oscim.layers.PathLayer.class.getDeclaredField("mLineStyle");
        style.setAccessible(true);
        assertTrue("the line is dashed", ((org.oscim.theme.styles.LineStyle) style.get(line)).stipple > 0);
    }

    /** The view labelled {@code label} under v, shown or not (the cards show over a full-size map). */
    private static View labelled(View v, String label) {
        // Matches exact text regardless of visibility; String.valueOf turns a null text into
        // "null", so a null label never matches.
        if (v instanceof android.widget.TextView && label.equals(String.valueOf(((android.widget.TextView) v).getText()))) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View hit = labelled(((ViewGroup) v).getChildAt(i), label);
                if (hit != null) return hit;
            }
        }
        return null;
    }

    /** Clicks the button labelled {@code label} on the recorder card over the map. */
    private static void click(View card, String label) {
        View v = labelled(card, label);
        assertNotNull("no " + label + " on the recorder card", v);
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        // 300 ms of main-looper idling lets the card and recorder react before the caller asserts.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
    }

    @Test
    public void mapRecorderCardRecordsPausesAndStops() throws Exception {
        ModulesManager mm = startWithLocation();
        MainActivity a = (MainActivity) field(mm, "activity");
        tap(a, R.string.app_settings_title);          // Settings -> Map -> Map overlays -> recorder on
        tap(a, R.string.settings_root_map);
        tap(a, R.string.map_settings_overlays);
        tap(a, R.string.map_overlay_recorder);
        // Two reflective reads: the overlay manager from ModulesManager, then its cards map, whose
        // "recorder" entry is the card's view.
        View card = (View) ((java.util.Map<?, ?>) field(field(mm, "mapOverlayManager"), "cards")).get("recorder");
        GpxRecordingManager rec = (GpxRecordingManager) field(mm, "gpxRecordingManager");
        GpxDataStore store = (GpxDataStore) field(mm, "gpxDataStore");
        waitFor("library load", 15000, store::isCacheLoaded);

        click(card, "\u25CF");                          // record
        assertEquals(RecordingState.RECORDING, rec.getState());
        report(mm, fix(45.0000, 7.0, 5f));
        report(mm, fix(45.0002, 7.0, 5f));
        click(card, "\u275A\u275A");                    // pause
        assertEquals(RecordingState.PAUSED, rec.getState());
        // Taken while paused, before stop, so the same entry can be looked up afterwards.
        String id = store.getAllFiles().get(0).getId();
        click(card, "\u25A0");                          // stop: saved under its start name
        assertEquals(RecordingState.IDLE, rec.getState());
        assertNotNull("record offered again", labelled(card, "\u25CF"));
        // Only the two fixes reported before the pause are stored.
        assertEquals(2, store.getFileById(id).getTotalPointCount());
    }

    @Test
    public void recorderDropsPoorFixesAndEmptyRecordingsAndResumesPausedAfterRestart() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // Built directly with no activity; the recorder persists its state to the app's files, so
        // another manager can restore it later.
        GpxDataStore store = new GpxDataStore(ctx);
        GpxRecordingManager rec = new GpxRecordingManager(ctx, store);

        // Nothing recorded: finishing drops the library entry made at the start.
        rec.startRecording();
        assertEquals(1, store.getAllFiles().size());
        rec.onLocationUpdate(fix(45.0, 7.0, 45f));       // worse than 30 m: not recorded
        // With no accepted point, finishRecording returns null and removes the library entry that
        // startRecording made.
        assertNull(rec.finishRecording(null));
        assertTrue(store.getAllFiles().isEmpty());

        rec.startRecording();
        rec.onLocationUpdate(fix(45.0, 7.0, 5f));
        rec.onLocationUpdate(fix(45.00003, 7.0, 5f));   // ~3 m: too close to the last point
        rec.onLocationUpdate(fix(45.0001, 7.0, 5f));    // ~11 m
        // The 3 m fix was dropped, so the distance runs from 45.0 to 45.0001: 0.0001° × 111 km ≈
        // 11.1 m.
        assertEquals(11.1f, rec.getStats().distance, 0.2f);
        rec.pauseRecording();
        String id = store.getAllFiles().get(0).getId();
        // A fresh store re-reads the disk each poll, so the wait ends only once the paused state,
        // with its 2 points, has been written.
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
        // Passing null as the name gives the default name, which starts with "Recording ".
        assertTrue(saved.getName().startsWith("Recording "));
    }

    @Test
    public void myRecordingsSignsInAndOpensTheHubFolder() throws Exception {
        // Hub set-up uses the directory that holds the trust store named by the
        // javax.net.ssl.trustStore property; the shared server keeps its data in a new temporary
        // directory.
        HubSetup.ensure(new File(System.getProperty("javax.net.ssl.trustStore")).getAbsoluteFile().getParentFile());
        HubServer.startShared(Files.createTempDirectory("hubdata").toFile());
        // The account and its file in "My Recordings" exist on the hub before the app starts, so
        // the folder has something to list.
        HubShellTest.uploadToFolder(HubShellTest.register("mira@rec.example", "pw"), "My Recordings", "Col.gpx");
        ModulesManager mm = startWithLocation();
        MainActivity a = (MainActivity) field(mm, "activity");
        tap(a, R.string.app_settings_title);
        tap(a, R.string.settings_root_map);
        tap(a, R.string.map_settings_gpx_recorder);
        tap(a, R.string.gpx_recorder_my_recordings);
        View decor = a.getWindow().getDecorView();
        // The "Forgot password?" text identifies the hub's sign-in form, shown because no session
        // is stored yet.
        assertNotNull("signed out: the hub's sign-in first", Shots.find(decor, "Forgot password?"));
        HubShellTest.signInAndWait(mm, "mira@rec.example", "pw");
        // The folder header is the back arrow and the folder name; the uploaded file is listed as
        // "Col", without its .gpx extension.
        waitFor("the My Recordings folder", 20000, () -> Shots.find(decor, "\u2190 My Recordings") != null
                && Shots.find(decor, "Col") != null);
    }

    /** One listing of the hub's GPX folders: the folder named {@code name} in folder {@code in}. */
    private static HubGpxFolder folderOn(HubApiService api, Integer in, String name) throws Exception {
        // Filled from the callback's thread. onError stores an empty list, so the wait still ends
        // and the method returns null.
        AtomicReference<List<HubGpxFolder>> got = new AtomicReference<>();
        api.listMyGpx(in, null, new HubApiService.GpxListCallback() {
            @Override public void onError(String message) { got.set(java.util.Collections.emptyList()); }

            @Override public void onSuccess(List<HubGpxFolder> folders, List<HubGpxFile> files,
                                            List<HubGpxBreadcrumb> breadcrumbs, Integer currentFolderId) {
                got.set(folders);
            }
        });
        // Waits up to 20 s, then returns the first folder whose name matches exactly, or null.
        waitFor("the hub listing", 20000, () -> got.get() != null);
        for (HubGpxFolder f : got.get()) if (name.equals(f.getName())) return f;
        return null;
    }

    /** Starts the hub server and signs a new rider up on it; the session is saved as the app keeps it. */
    private static HubApiService signedUp(Context ctx, String name, String email) throws Exception {
        HubSetup.ensure(new File(System.getProperty("javax.net.ssl.trustStore")).getAbsoluteFile().getParentFile());
        HubServer.startShared(Files.createTempDirectory("hubdata").toFile());
        HubApiService api = new HubApiService(ctx);
        AtomicReference<String> token = new AtomicReference<>();
        api.register(name, email, "pw1", "pw1", new HubApiService.AuthCallback() {
            // An empty string ends the wait on failure; that empty token is then passed to
            // setAuthToken.
            @Override public void onError(String message) { token.set(""); }

            @Override public void onSuccess(String accessToken, String refreshToken, HubUser user) {
                // Saving the session as the app does lets any HubSessionManager built later see
                // the rider as signed in.
                new HubSessionManager(ctx).saveSession(accessToken, refreshToken, user);
                token.set(accessToken);
            }
        });
        waitFor("hub sign-up", 20000, () -> token.get() != null);
        api.setAuthToken(token.get());
        return api;
    }

    @Test
    public void finishedRecordingIsFiledOnTheHubUnderMyRecordingsByMonth() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        HubApiService api = signedUp(ctx, "Rider R", "rec@mail.example");
        // Recorder setting: file recordings in a sub-folder per month.
        ctx.getSharedPreferences("gpx_recording_state", Context.MODE_PRIVATE).edit()
                .putString(ProfileManager.getInstance(ctx).activeKey("organize_mode"), "MONTHLY").commit();

        GpxDataStore store = new GpxDataStore(ctx);
        GpxRecordingManager rec = new GpxRecordingManager(ctx, store);
        HubGpxRecordingUploadManager uploads =
                new HubGpxRecordingUploadManager(ctx, api, new HubSessionManager(ctx), store);
        rec.setUploadManager(uploads);
        rec.startRecording();
        rec.onLocationUpdate(fix(46.0, 8.0, 5f));
        rec.onLocationUpdate(fix(46.001, 8.0, 5f));
        GpxFile saved = rec.finishRecording("Pass ride");
        // A hub id on the library entry marks the upload as done; after that the queue must be
        // empty.
        waitFor("the upload", 20000, () -> store.getFileById(saved.getId()).getHubGpxId() != null);
        assertFalse(uploads.hasPendingUploads());

        HubGpxFolder root = folderOn(api, null, "My Recordings");
        assertNotNull("My Recordings made on the hub", root);
        // Month folders are named by the current month as a four-digit year, a dash and a
        // two-digit month; this must match the month the upload ran in.
        String month = new SimpleDateFormat("yyyy-MM", Locale.US).format(new Date());
        HubGpxFolder sub = folderOn(api, root.getId(), month);
        assertNotNull("month folder under My Recordings", sub);
        // The library stores the hub folder id as a string.
        assertEquals(String.valueOf(sub.getId()), store.getFileById(saved.getId()).getFolderId());
    }

    /** A finished recording as the library holds it, in folder {@code folderId} (null: none). */
    private static GpxFile recording(GpxDataStore store, String id, String name, String folderId) {
        // Builds a two-point track by parsing inline GPX. The name is inserted into the XML
        // unescaped, so it must contain no markup characters.
        GpxFile f = com.renvaren.dmdplayground.map.gpx.GpxParser.parseStream(new java.io.ByteArrayInputStream(
                ("<?xml version=\"1.0\"?><gpx version=\"1.1\"><trk><name>" + name + "</name><trkseg>"
                        + "<trkpt lat=\"46.0\" lon=\"8.0\"/><trkpt lat=\"46.001\" lon=\"8.0\"/></trkseg></trk></gpx>")
                        .getBytes(java.nio.charset.StandardCharsets.UTF_8)), name);
        f.setId(id);
        f.setRecording(true);
        f.setFolderId(folderId);
        // Added to the store so the upload manager can find the file by its id.
        store.addFile(f);
        return f;
    }

    @Test
    public void queuedRecordingsGoEachToItsOwnFolderPastOneWaitingForItsFolder() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        HubApiService api = signedUp(ctx, "Rider Q", "queue@mail.example");
        AtomicReference<Integer> tours = new AtomicReference<>();
        // The callback stores -1 on error, so the wait below always ends.
        api.createFolderWithId("Tours", null, new HubApiService.CreateFolderCallback() {
            @Override public void onSuccess(int folderId, String folderName) { tours.set(folderId); }

            @Override public void onError(String message) { tours.set(-1); }
        });
        waitFor("the Tours folder", 20000, () -> tours.get() != null);

        GpxDataStore store = new GpxDataStore(ctx);
        HubGpxRecordingUploadManager uploads =
                new HubGpxRecordingUploadManager(ctx, api, new HubSessionManager(ctx), store);
        // With the network marked unavailable, enqueueing only queues. All three are in place
        // before processQueue runs with the network back.
        uploads.setNetworkAvailable(false);
        // In the queue's own order: first one whose folder is not on the hub yet, then one in
        // Tours, then one in no folder.
        uploads.enqueueUpload(recording(store, "a", "Waiting", "-5"));
        uploads.enqueueUpload(recording(store, "b", "Tour", String.valueOf(tours.get())));
        uploads.enqueueUpload(recording(store, "c", "Plain", null));
        uploads.setNetworkAvailable(true);
        uploads.processQueue();
        // Only "b" and "c" are awaited; "a" has no folder on the hub and is expected to stay
        // queued.
        waitFor("the uploads", 20000, () -> store.getFileById("b").getHubGpxId() != null
                && store.getFileById("c").getHubGpxId() != null);
        // A recording already in a hub folder keeps that folder.
        assertEquals(String.valueOf(tours.get()), store.getFileById("b").getFolderId());
        assertEquals("into My Recordings", String.valueOf(uploads.getRecordingsFolderId()),
                store.getFileById("c").getFolderId());
        // The pending set holds only "a", so a waiting item did not stop the ones queued after it.
        assertEquals(java.util.Collections.singleton("a"), uploads.getPendingIds());
    }
}
