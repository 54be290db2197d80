/*
 * Runs the hub's discover, social, signature-track, personal-progress and content screens end to
 * end under Robolectric against the local hub server that HubShellTest starts and shares through
 * its static server field. Each test registers its own accounts, publishes tracks through publish,
 * starts MainActivity with Shots, signs in through the ModulesManager and then drives views or
 * dialogs. Shots.waitFor polls each asynchronous round trip until a view, a store entry or a
 * server record appears. Private ModulesManager fields such as hubShell, gpxDataStore and
 * hubSessionManager are read by reflection so the tests can reach the shell view, the library
 * store and the session.
 */
package com.renvaren.dmdplayground;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import com.renvaren.dmdplayground.hub.HubApiService;
import com.renvaren.dmdplayground.hub.SignatureTrackApi;
import com.renvaren.dmdplayground.hub.hub_app_shell;
import com.renvaren.dmdplayground.hub.signature.SignatureTrackTestHarness;
import com.renvaren.dmdplayground.map.gpx.GpxDataStore;
import com.renvaren.dmdplayground.map.gpx.GpxFile;
import com.renvaren.dmdplayground.map.gpx.GpxParser;
import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** Hub discover, social and signature tracks from the start, against the hub server replacement. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class HubSocialTest {

    /**
     * Runs once for the class; every test below depends on HubShellTest.server being up before it
     * calls register or publish.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        HubShellTest.startServer();
    }

    /**
     * Always looks the field up on ModulesManager, whatever the runtime type of o, so o must be a
     * ModulesManager; a wrong name throws NoSuchFieldException and fails the test.
     */
    private static Object field(Object o, String name) throws Exception {
        Field f = ModulesManager.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** A GPX of {@code token}'s account, uploaded and made public with the given extra details. */
    static String publish(String token, String title, double lat, JSONObject details) throws Exception {
        // Builds one track of five points at longitude 8.0, each 0.002 degrees of latitude north
        // of the one before; with lat 45.01 the points are 45.0100, 45.0120, 45.0140, 45.0160 and
        // 45.0180, written to four decimals with Locale.US so the decimal separator is always a
        // dot.
        String gpx = String.format(Locale.US, "<?xml version=\"1.0\"?><gpx version=\"1.1\" creator=\"t\">"
                + "<trk><name>%s</name><trkseg><trkpt lat=\"%.4f\" lon=\"8.0\"/><trkpt lat=\"%.4f\" lon=\"8.0\"/>"
                + "<trkpt lat=\"%.4f\" lon=\"8.0\"/><trkpt lat=\"%.4f\" lon=\"8.0\"/><trkpt lat=\"%.4f\" lon=\"8.0\"/>"
                + "</trkseg></trk></gpx>", title, lat, lat + 0.002, lat + 0.004, lat + 0.006, lat + 0.008);
        // Each call uses its own service carrying the author's token, so the upload and the update
        // are owned by that account rather than by whoever is signed in to the app.
        HubApiService api = new HubApiService(RuntimeEnvironment.getApplication());
        api.setAuthToken(token);
        // Stays null until a callback runs; the error branch stores a string starting with "error"
        // so that both outcomes end the wait below.
        AtomicReference<String> id = new AtomicReference<>();
        api.uploadGpxFile(gpx.getBytes(StandardCharsets.UTF_8), title + ".gpx", null, new HubApiService.UploadCallback() {
            @Override public void onSuccess(String gpxId, long modifyOn) { id.set(gpxId); }
            @Override public void onError(String message) { id.set("error " + message); }
        });
        // Fails after 20 seconds if neither callback has run; the assertion then puts the server's
        // message into the failure text.
        Shots.waitFor("upload", 20000, () -> id.get() != null);
        assertTrue(id.get(), !id.get().startsWith("error"));
        // Writes into the caller's JSONObject, so any extra keys the caller passed, such as
        // signature_track, travel in the same update as the public flag and the title.
        details.put("is_public", true);
        details.put("title", title);
        AtomicReference<String> done = new AtomicReference<>();
        api.updateGpxDetails(id.get(), details, new HubApiService.SimpleCallback() {
            @Override public void onSuccess(String message) { done.set("ok"); }
            @Override public void onError(String message) { done.set("error " + message); }
        });
        Shots.waitFor("publish", 20000, () -> done.get() != null);
        assertEquals("ok", done.get());
        // Releases the service once both calls have answered; the returned id is the one the
        // server gave to the upload.
        api.destroy();
        return id.get();
    }

    @Test
    public void discoverListPagesAndItsDetailDownloadsIntoTheLibrary() throws Exception {
        String author = HubShellTest.register("dora@social.example", "pw");
        // Publishes eleven tracks named Pass 01 to Pass 11, since %02d pads to two digits, at
        // latitudes 45.01 to 45.11 one hundredth of a degree apart.
        for (int i = 1; i <= 11; i++) publish(author, String.format(Locale.US, "Pass %02d", i), 45 + i * 0.01, new JSONObject());
        MainActivity a = Shots.start().get();
        ModulesManager mm = DMDApplication.getModulesManager();
        HubShellTest.register("eli@social.example", "pw");
        HubShellTest.signInAndWait(mm, "eli@social.example", "pw");
        // The shell view is taken after sign-in, and every later lookup searches inside it.
        View shell = ((hub_app_shell) field(mm, "hubShell")).getView();

        Shots.tap(a, R.string.hub_tab_navigate);
        // Ten a page: the eleventh comes with the second page.
        Shots.waitFor("second page", 20000, () -> Shots.find(shell, "Pass 11") != null);
        // Pass 01 is in the list, so its detail opens; the detail is searched from the decor view
        // because its button may not sit inside the shell view.
        Shots.find(shell, "Pass 01").performClick();
        View root = a.getWindow().getDecorView();
        Shots.waitFor("detail", 20000, () -> HubShellTest.button(root, "Download to library") != null);
        HubShellTest.button(root, "Download to library").performClick();
        GpxDataStore store = (GpxDataStore) field(mm, "gpxDataStore");
        // The download has arrived once the library store holds a file named after the track
        // title.
        Shots.waitFor("download", 20000, () -> store.getFileByName("Pass 01") != null);
        // Five is the number of track points publish writes, so the downloaded file keeps the
        // whole segment.
        assertEquals(5, store.getFileByName("Pass 01").getTracks().get(0).getSegments().get(0).size());
    }

    @Test
    public void likeRoundTrip() throws Exception {
        String author = HubShellTest.register("fay@social.example", "pw");
        publish(author, "Gorge loop", 44.5, new JSONObject());
        MainActivity a = Shots.start().get();
        ModulesManager mm = DMDApplication.getModulesManager();
        // The author and the viewer are separate accounts, so the viewer sees someone else's post
        // in the feed.
        HubShellTest.register("gil@social.example", "pw");
        HubShellTest.signInAndWait(mm, "gil@social.example", "pw");
        View shell = ((hub_app_shell) field(mm, "hubShell")).getView();

        // The Social tab opens on the feed; the post's like reads 0, then 1 from the server.
        Shots.waitFor("feed", 20000, () -> Shots.find(shell, "\u21AA Gorge loop") != null);
        // The like control is found by its label text and count; the assertion message lists every
        // visible text so a failure shows what the feed held instead.
        View like = Shots.find(shell, "\u2661 0");
        assertNotNull(Shots.visibleTexts(shell).toString(), like);
        like.performClick();
        // The count label changes only after the server has answered, so finding it shows the like
        // reached the server.
        Shots.waitFor("liked", 20000, () -> Shots.find(shell, "\u2665 1") != null);

        // A second tap takes the like back on the server too.
        Shots.find(shell, "\u2665 1").performClick();
        Shots.waitFor("unliked", 20000, () -> Shots.find(shell, "\u2661 0") != null);
    }

    @Test
    public void signatureTrackCompletesAfterFedFixesWithARetryAfterAFailedPost() throws Exception {
        String curator = HubShellTest.register("hal@social.example", "pw");
        // The signature_track flag is passed in the details of the update, marking this upload as
        // a signature track; its server id is then used as the signature track id.
        String trackId = publish(curator, "Sig ridge", 43.0, new JSONObject().put("signature_track", true));
        Shots.start();
        ModulesManager mm = DMDApplication.getModulesManager();
        HubShellTest.register("ivy@social.example", "pw");
        HubShellTest.signInAndWait(mm, "ivy@social.example", "pw");

        // The track in the rider's library, bound to its signature track.
        GpxDataStore store = (GpxDataStore) field(mm, "gpxDataStore");
        // Waits for the library cache to load before adding a file, so the added file is in the
        // store when the harness reads it.
        Shots.waitFor("library load", 15000, store::isCacheLoaded);
        // Parses the same five points that publish uploaded and binds the result to the track id,
        // so the library copy and the hub record describe one route.
        GpxFile file = GpxParser.parseStream(new ByteArrayInputStream(String.format(Locale.US,
                "<?xml version=\"1.0\"?><gpx version=\"1.1\"><trk><name>Sig ridge</name><trkseg>"
                        + "<trkpt lat=\"43.0\" lon=\"8.0\"/><trkpt lat=\"43.002\" lon=\"8.0\"/>"
                        + "<trkpt lat=\"43.004\" lon=\"8.0\"/><trkpt lat=\"43.006\" lon=\"8.0\"/>"
                        + "<trkpt lat=\"43.008\" lon=\"8.0\"/></trkseg></trk></gpx>").getBytes(StandardCharsets.UTF_8)),
                "Sig ridge");
        file.setSignatureTrackId(trackId);
        store.addFile(file);

        // The first completion post meets an outage; the queue retries 30 s later.
        HubShellTest.server.failNext("/api/signature-track-completion", 503, 1);
        // Minus one means the harness has not finished; onComplete replaces it with the count of
        // passed steps.
        AtomicInteger passed = new AtomicInteger(-1);
        AtomicReference<List<SignatureTrackTestHarness.StepResult>> steps = new AtomicReference<>();
        SignatureTrackTestHarness.run(RuntimeEnvironment.getApplication(), mm, trackId, true,
                new SignatureTrackTestHarness.ResultListener() {
                    @Override public void onStep(int n, String name, boolean ok, String details) { }
                    @Override public void onComplete(int ok, int total, List<SignatureTrackTestHarness.StepResult> s) {
                        steps.set(s);
                        passed.set(ok);
                    }
                });
        long end = System.currentTimeMillis() + 60000;
        // Each round sleeps 100 ms of real time and moves the main looper clock on by 2 seconds,
        // so a retry 30 seconds later comes due after about fifteen rounds; the loop gives up
        // after 60 real seconds.
        while (passed.get() < 0 && System.currentTimeMillis() < end) {
            Thread.sleep(100);
            // The retry waits on the main looper's clock.
            ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        }
        // Lists every step as number, name, pass flag and details, so a failed assertion shows
        // which steps failed.
        StringBuilder report = new StringBuilder();
        if (steps.get() != null) {
            for (SignatureTrackTestHarness.StepResult r : steps.get()) {
                report.append(r.stepNumber).append(' ').append(r.name).append(' ').append(r.passed)
                        .append(' ').append(r.details).append('\n');
            }
        }
        // All seven harness steps must pass, including the one that needed the retry.
        assertEquals(report.toString(), 7, passed.get());
        boolean found = false;
        // Checks the server itself: a completion record for this track must exist and be marked
        // completed.
        for (com.google.gson.JsonObject c : HubShellTest.server.getCompletions()) {
            if (trackId.equals(c.get("signature_track_id").getAsString())) {
                found = true;
                assertTrue(c.get("completed").getAsBoolean());
            }
        }
        assertTrue("completion on the server", found);
    }

    @Test
    public void personalProgressOfANavigatedRideReachesTheHubWhenItEnds() throws Exception {
        HubShellTest.register("joy@social.example", "pw");
        // Grants fine location so the GPS module takes the injected fixes.
        org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity a = Shots.start().get();
        ModulesManager mm = DMDApplication.getModulesManager();
        HubShellTest.signInAndWait(mm, "joy@social.example", "pw");
        // Leaves hub app mode so navigation runs on the map screen.
        mm.exitHubAppMode();
        // Writes a small file at Routing/E5_N45.rd5 under the active map root before navigation is
        // started.
        java.io.File tile = new java.io.File(com.renvaren.dmdplayground.map.offline.MapStorageLocator.getActiveMapRoot(a),
                "Routing/E5_N45.rd5");
        tile.getParentFile().mkdirs();
        java.nio.file.Files.write(tile.toPath(), "tile".getBytes(StandardCharsets.UTF_8));

        // The first fix at 45.50, 6.50 sets the starting point for the route to the destination
        // named Col at 45.52, 6.50.
        mm.getGpsModule().injectMockLocation(fix(45.50));
        mm.startNavigationFromExternal(45.52, 6.50, "Col");
        Shots.waitFor("the route", 20000, mm::isNavigating);
        // Twenty-one fixes from 45.50 to 45.52 in steps of 0.001; the bound 45.5201 lets the last
        // point through even though repeated double addition can land slightly above 45.52.
        for (double lat = 45.50; lat <= 45.5201; lat += 0.001) {
            mm.getGpsModule().injectMockLocation(fix(lat));
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        }
        // Some real time before cancelling, so the last fixes are processed before the ride ends.
        Thread.sleep(300);
        mm.onMapCancelNav();

        // Reads the progress list through the signed-in session taken from ModulesManager, so it
        // lists this rider's rows.
        com.renvaren.dmdplayground.hub.PersonalProgressApi api = new com.renvaren.dmdplayground.hub.PersonalProgressApi(
                a, (com.renvaren.dmdplayground.hub.HubSessionManager) field(mm, "hubSessionManager"));
        AtomicReference<List<com.renvaren.dmdplayground.hub.PersonalProgressApi.Row>> rows = new AtomicReference<>();
        Shots.waitFor("the ride on the hub", 20000, () -> {
            // Each poll makes a fresh list request; an error stores an empty list, so that poll
            // ends at once and returns false instead of waiting out the whole inner wait.
            AtomicReference<List<com.renvaren.dmdplayground.hub.PersonalProgressApi.Row>> got = new AtomicReference<>();
            api.listAll(new com.renvaren.dmdplayground.hub.PersonalProgressApi.ListCallback() {
                @Override public void onSuccess(List<com.renvaren.dmdplayground.hub.PersonalProgressApi.Row> r) { got.set(r); }
                @Override public void onError(int code, String message) { got.set(new java.util.ArrayList<>()); }
            });
            // The callback runs on the main looper, so the inner loop advances it in 50 ms steps
            // for up to 5 seconds.
            long end = System.currentTimeMillis() + 5000;
            while (got.get() == null && System.currentTimeMillis() < end) {
                ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            }
            rows.set(got.get());
            return got.get() != null && !got.get().isEmpty();
        });
        // The first row carries the navigation destination's name as its file name.
        assertEquals("Col", rows.get().get(0).fileName);
    }

    /**
     * Keeps longitude 6.50, the longitude of the navigation test's route.
     */
    private static android.location.Location fix(double lat) {
        return fix(lat, 6.50);
    }

    private static android.location.Location fix(double lat, double lon) {
        // Every fix reports 5 m accuracy and 10 m/s speed with the current time, so it looks like
        // a fresh, precise fix from a moving rider.
        android.location.Location l = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(5f);
        l.setSpeed(10f);
        l.setTime(System.currentTimeMillis());
        return l;
    }

    @Test
    public void aPostIsReportedAndItsAuthorBlockedFromItsMenu() throws Exception {
        String author = HubShellTest.register("kai@social.example", "pw");
        publish(author, "Spam ride", 42.5, new JSONObject());
        Shots.start();
        ModulesManager mm = DMDApplication.getModulesManager();
        HubShellTest.register("lea@social.example", "pw");
        HubShellTest.signInAndWait(mm, "lea@social.example", "pw");
        View shell = ((hub_app_shell) field(mm, "hubShell")).getView();
        Shots.waitFor("feed", 20000, () -> Shots.find(shell, "\u21AA Spam ride") != null);
        // The parent of the title view is the post row; the menu control is searched only inside
        // it.
        View post = (View) Shots.find(shell, "\u21AA Spam ride").getParent();

        // Report: a reason, Submit; the server keeps the report.
        int before = HubShellTest.server.getReports().size();
        Shots.find(post, "\u22EF").performClick();
        // Item 0 of the post menu opens the report dialog; item 1 of that dialog is then chosen
        // and submitted with the positive button.
        android.app.AlertDialog menu = (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        org.robolectric.Shadows.shadowOf(menu).clickOnItem(0);
        android.app.AlertDialog report = (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        org.robolectric.Shadows.shadowOf(report).clickOnItem(1);
        report.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        Shots.waitFor("report", 20000, () -> HubShellTest.server.getReports().size() == before + 1);
        // Choosing item 1 sends the reason spam.
        assertEquals("spam", HubShellTest.server.getReports().get(before).get("reason").getAsString());

        // Block: the author's posts leave the feed.
        Shots.find(post, "\u22EF").performClick();
        menu = (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        // Item 1 of the same menu opens the block confirmation.
        org.robolectric.Shadows.shadowOf(menu).clickOnItem(1);
        android.app.AlertDialog block = (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        block.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        // The feed no longer holds the post once the block has taken effect.
        Shots.waitFor("blocked", 20000, () -> Shots.find(shell, "\u21AA Spam ride") == null);
    }

    @Test
    public void showDiscoverFromAnotherAppOpensTheDetailInTheHub() throws Exception {
        String author = HubShellTest.register("mia@social.example", "pw");
        String id = publish(author, "Coast road", 41.5, new JSONObject());
        MainActivity a = Shots.start().get();
        ModulesManager mm = DMDApplication.getModulesManager();
        HubShellTest.register("noe@social.example", "pw");
        HubShellTest.signInAndWait(mm, "noe@social.example", "pw");
        // Leaves hub app mode and lets the main looper run a second, so the external call below
        // has to bring the hub back.
        mm.exitHubAppMode();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        // The kind gpx and the published id select the item whose detail opens.
        mm.openDiscoverDetailFromExternal("gpx", id);
        View root = a.getWindow().getDecorView();
        Shots.waitFor("detail", 20000, () -> HubShellTest.button(root, "Download to library") != null);
        // The shell switches to the NAVIGATE tab to show the detail.
        assertEquals(hub_app_shell.Tab.NAVIGATE, ((hub_app_shell) field(mm, "hubShell")).getCurrentTab());
        assertNotNull(Shots.find(root, "Coast road"));
    }

    @Test
    public void aSignatureTrackDownloadedFromDiscoverIsTrackedWhenRiddenAndItsCompletionPosted() throws Exception {
        String curator = HubShellTest.register("ros@social.example", "pw");
        // The curator's upload is marked as a signature track, and this rider reaches it only
        // through the discover detail and its download.
        String trackId = publish(curator, "Sig canyon", 39.0, new JSONObject().put("signature_track", true));
        org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity a = Shots.start().get();
        ModulesManager mm = DMDApplication.getModulesManager();
        HubShellTest.register("sia@social.example", "pw");
        HubShellTest.signInAndWait(mm, "sia@social.example", "pw");
        mm.openDiscoverDetailFromExternal("gpx", trackId);
        View root = a.getWindow().getDecorView();
        Shots.waitFor("detail", 20000, () -> HubShellTest.button(root, "Download to library") != null);
        HubShellTest.button(root, "Download to library").performClick();
        GpxDataStore store = (GpxDataStore) field(mm, "gpxDataStore");
        Shots.waitFor("download", 20000, () -> store.getFileByName("Sig canyon") != null);
        // Leaves hub mode after the download, so the ride happens on the map with the downloaded
        // file in the library.
        mm.exitHubAppMode();

        // Followed from its start (the tracker's session opens), ridden to its end, then left.
        Shots.waitFor("following", 20000, () -> {
            mm.getGpsModule().injectMockLocation(fix(39.0, 8.0));
            ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
            return mm.getSignatureTrackTracker().getActiveState() != null;
        });
        // Eight fixes from 39.001 to 39.008, the remaining points of the published track; the
        // bound 39.0081 keeps 39.008 in despite rounding drift.
        for (double lat = 39.001; lat <= 39.0081; lat += 0.001) {
            mm.getGpsModule().injectMockLocation(fix(lat, 8.0));
            ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        }
        // Fixes at 39.1 lie a tenth of a degree north of the track's end, so the rider has left
        // it; each poll advances the looper one second and checks the server for a completed
        // record.
        Shots.waitFor("the completion on the hub", 30000, () -> {
            mm.getGpsModule().injectMockLocation(fix(39.1, 8.0));
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            for (com.google.gson.JsonObject c : HubShellTest.server.getCompletions()) {
                if (trackId.equals(c.get("signature_track_id").getAsString()) && c.get("completed").getAsBoolean()) return true;
            }
            return false;
        });
    }

    @Test
    public void aSignatureTracksDetailShowsItsOwnerDistanceRidersAndCompletionDate() throws Exception {
        String curator = HubShellTest.register("tom@social.example", "pw");
        String trackId = publish(curator, "Sig plateau", 38.0, new JSONObject().put("signature_track", true));
        MainActivity a = Shots.start().get();
        ModulesManager mm = DMDApplication.getModulesManager();
        HubShellTest.register("uli@social.example", "pw");
        HubShellTest.signInAndWait(mm, "uli@social.example", "pw");
        // The whole plateau ridden: the hub counts the rider and the completion.
        List<double[]> ride = new java.util.ArrayList<>();
        // Seventeen points from 38.0 to 38.008 every 0.0005 degrees, longitude 8.0, with the two
        // remaining values of each point set to 0.
        for (double lat = 38.0; lat <= 38.0081; lat += 0.0005) ride.add(new double[]{lat, 8.0, 0, 0});
        AtomicReference<Long> at = new AtomicReference<>();
        // Posts the completion straight through the API; an error stores -1 so the wait ends
        // instead of timing out.
        mm.getSignatureTrackApi().postCompletion(new SignatureTrackApi.CompletionRequest(trackId, ride),
                new SignatureTrackApi.CompletionCallback() {
                    @Override public void onSuccess(SignatureTrackApi.CompletionResponse r) { at.set(r.completedAt); }
                    @Override public void onError(int code, String message, boolean retryable) { at.set(-1L); }
                });
        Shots.waitFor("completion", 20000, () -> at.get() != null);

        View shell = ((hub_app_shell) field(mm, "hubShell")).getView();
        Shots.tap(a, "Tracks");
        Shots.waitFor("tracks", 20000, () -> Shots.find(shell, "Sig plateau") != null);
        Shots.find(shell, "Sig plateau").performClick();
        // completedAt is multiplied by 1000 before it becomes a Date, so it is taken to be in
        // seconds; the label is formatted with the medium date format of the default locale.
        String completed = "Completed " + java.text.DateFormat.getDateInstance(java.text.DateFormat.MEDIUM)
                .format(new java.util.Date(at.get() * 1000L));
        Shots.waitFor("detail", 20000, () -> Shots.find(shell, completed) != null);
        assertNotNull(Shots.find(shell, "Rider tom@social.example"));
        assertNotNull(Shots.find(shell, "Distance"));
        // The counters read zero collected, one ridden and zero views after the single completion
        // above.
        assertNotNull(Shots.find(shell, "0 collected \u00B7 1 ridden \u00B7 0 views"));
    }

    @Test
    public void anEventWithANullEndDateShowsItsStartDayOnly() throws Exception {
        com.renvaren.dmdplayground.hub.social.HubEvent e = com.renvaren.dmdplayground.hub.social.HubEvent.fromJson(
                new JSONObject("{\"id\":\"e2\",\"title\":\"Rally day\",\"start_date\":\"2030-06-01T12:00:00Z\","
                        + "\"end_date\":null}"));
        // A JSON null end date is read as 0, and a range then shows the start day only.
        assertEquals(0, e.endDate);
        assertEquals("Jun 1", e.getFormattedDateRange());
    }

    @Test
    public void newsVideosAndEventsAreTheServersFilesAndAttendanceIsKept() throws Exception {
        // Files under content in the server's data directory become the news, videos and events
        // the server returns.
        java.io.File content = new java.io.File(HubShellTest.server.getDataDir(), "content");
        content.mkdirs();
        // Each entry is a file name and one JSON object, written as a one-item array.
        String[][] files = {{"news", "{\"id\":\"n1\",\"title\":\"Road reopened\"}"},
                {"videos", "{\"id\":\"v1\",\"title\":\"Col in the fog\",\"youtube_id\":\"abc\"}"},
                {"events", "{\"id\":\"e1\",\"title\":\"Rally weekend\",\"start_date\":\"2030-06-01T09:00:00Z\",\"attendee_count\":4}"}};
        // The finally block deletes the three files, so later tests that share the server do not
        // see this content.
        try {
            for (String[] f : files) {
                java.nio.file.Files.write(new java.io.File(content, f[0] + ".json").toPath(),
                        ("[" + f[1] + "]").getBytes(StandardCharsets.UTF_8));
            }
            MainActivity a = Shots.start().get();
            ModulesManager mm = DMDApplication.getModulesManager();
            HubShellTest.register("val@social.example", "pw");
            HubShellTest.signInAndWait(mm, "val@social.example", "pw");
            View shell = ((hub_app_shell) field(mm, "hubShell")).getView();
            Shots.tap(a, "News");
            Shots.waitFor("news", 20000, () -> Shots.find(shell, "Road reopened") != null);
            Shots.tap(a, "Videos");
            Shots.waitFor("videos", 20000, () -> Shots.find(shell, "Col in the fog") != null);
            Shots.tap(a, "Events");
            Shots.waitFor("events", 20000, () -> Shots.find(shell, "Rally weekend") != null);
            Shots.find(shell, "Rally weekend").performClick();
            Shots.waitFor("event", 20000, () -> HubShellTest.button(shell, "Attend / Cancel attendance") != null);

            // Attending counts on the server; a second tap takes it back.
            HubShellTest.button(shell, "Attend / Cancel attendance").performClick();
            // Attending raises the count from the file's 4 to 5.
            Shots.waitFor("attending", 20000, () -> Shots.find(shell, "Attending \u2713 \u2014 tap to cancel (5)") != null);
            Shots.find(shell, "Attending \u2713 \u2014 tap to cancel (5)").performClick();
            // The second tap cancels, and the label goes back to Attend with a count of 4.
            Shots.waitFor("cancelled", 20000, () -> Shots.find(shell, "Attend (4)") != null);
        } finally {
            for (String[] f : files) new java.io.File(content, f[0] + ".json").delete();
        }
    }
}
