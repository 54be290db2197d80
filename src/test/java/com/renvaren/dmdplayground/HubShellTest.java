/*
 * Robolectric tests that drive the hub inside the real MainActivity against one HubServer that all
 * tests in the class share. The ModulesManager's private hub objects are read by reflection, and
 * the app is driven through its views: fields are found by hint, buttons by their text. Background
 * work such as server replies, uploads and syncs is awaited with Shots.waitFor polling a
 * condition, and the main looper is idled so posted UI work runs. Helper clients made with the
 * same account token play the part of another device or the web portal, either to seed data or to
 * check what reached the server.
 */
package com.renvaren.dmdplayground;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.net.ConnectivityManager;
import android.net.Network;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import com.renvaren.dmdplayground.hub.HubApiService;
import com.renvaren.dmdplayground.hub.HubAuthenticator;
import com.renvaren.dmdplayground.hub.HubGpxBreadcrumb;
import com.renvaren.dmdplayground.hub.HubGpxFile;
import com.renvaren.dmdplayground.hub.HubGpxFolder;
import com.renvaren.dmdplayground.hub.HubLocation;
import com.renvaren.dmdplayground.hub.HubSessionManager;
import com.renvaren.dmdplayground.hub.HubUser;
import com.renvaren.dmdplayground.map.gpx.GpxDataStore;
import hubserver.HubServer;
import hubserver.HubSetup;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.BeforeClass;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import com.renvaren.dmdplayground.hub.SessionExpiredBus;
import com.renvaren.dmdplayground.hub.hub_app_shell;
import com.renvaren.dmdplayground.hub.hub_menu;
import com.renvaren.dmdplayground.utils.HubHttpClient;
import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** The hub from the start: full-screen shell with hub_menu, sign-in screen, session-expired card. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class HubShellTest {

    /**
     * Shared by every test in the class, so server-side accounts and data persist between tests;
     * each test therefore registers its own email address.
     */
    static HubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // The javax.net.ssl.trustStore property must be set: if it is missing, new File(null)
        // throws NullPointerException before the server starts.
        HubSetup.ensure(new File(System.getProperty("javax.net.ssl.trustStore")).getAbsoluteFile().getParentFile());
        // Started once for the class with a fresh temporary data directory.
        server = HubServer.startShared(Files.createTempDirectory("hubdata").toFile());
    }

    /**
     * One track named Col with three points on the same longitude, 0.005 degrees of latitude
     * apart; tests upload or import it and later look for the title Col in lists.
     */
    static final String GPX = "<?xml version=\"1.0\"?><gpx version=\"1.1\" creator=\"test\">"
            + "<trk><name>Col</name><trkseg>"
            + "<trkpt lat=\"46.000\" lon=\"8.000\"/><trkpt lat=\"46.005\" lon=\"8.000\"/>"
            + "<trkpt lat=\"46.010\" lon=\"8.000\"/></trkseg></trk></gpx>";

    /** An account made with the hub's own register call; returns its access token. */
    static String register(String email, String password) throws Exception {
        // A client of its own, separate from the app's, so the registration leaves the app's
        // signed-out state untouched; it is destroyed before returning.
        HubApiService api = new HubApiService(RuntimeEnvironment.getApplication());
        AtomicReference<String> token = new AtomicReference<>();
        AtomicReference<String> error = new AtomicReference<>();
        api.register("Rider " + email, email, password, password, new HubApiService.AuthCallback() {
            @Override public void onSuccess(String accessToken, String refreshToken, HubUser user) { token.set(accessToken); }
            @Override public void onError(String message) { error.set(String.valueOf(message)); }
        });
        // Either callback ends the wait; if neither fires within 20 seconds the wait gives up, and
        // a server error then fails the test through the assertNull below.
        Shots.waitFor("register", 20000, () -> token.get() != null || error.get() != null);
        assertNull(error.get());
        api.destroy();
        return token.get();
    }

    /**
     * Depth-first search returning the first EditText whose hint equals the text, or null. A
     * missing hint becomes the string "null" through String.valueOf, so a field with no hint never
     * matches a real hint. Callers that call setText on the result fail with NullPointerException
     * when the form is not showing.
     */
    static EditText fieldWithHint(View v, String hint) {
        if (v instanceof EditText && hint.contentEquals(String.valueOf(((EditText) v).getHint()))) return (EditText) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = fieldWithHint(((ViewGroup) v).getChildAt(i), hint);
                if (e != null) return e;
            }
        }
        return null;
    }

    /** The clickable view (a button, not a title) showing {@code text}. */
    static View button(View v, String text) {
        // A parent is tested before its children. isShown requires the view and all its ancestors
        // to be visible, so a hidden copy of a label (for example on a screen not shown) never
        // matches; non-clickable titles with the same text are skipped too.
        if (v.isClickable() && v instanceof TextView && text.contentEquals(((TextView) v).getText()) && v.isShown()) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View b = button(((ViewGroup) v).getChildAt(i), text);
                if (b != null) return b;
            }
        }
        return null;
    }

    /** Opens the hub and signs in on its sign-in screen. */
    static View signIn(ModulesManager mm, String email, String password) throws Exception {
        // Idling the main looper lets the shell build its sign-in screen before the fields are
        // looked up.
        mm.navigateToHub();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The shell is read from a private ModulesManager field, since the screen is built inside
        // the app rather than by the test.
        View shell = ((hub_app_shell) field(mm, "hubShell")).getView();
        fieldWithHint(shell, "Email").setText(email);
        fieldWithHint(shell, "Password").setText(password);
        // Only starts the sign-in; nothing here waits for the server. The returned shell view lets
        // the caller look for the outcome, such as an error message.
        button(shell, "Sign In").performClick();
        return shell;
    }

    static void signInAndWait(ModulesManager mm, String email, String password) throws Exception {
        signIn(mm, email, password);
        // isLoggedIn is polled because the sign-in reply arrives on a background callback; the
        // looper is idled afterwards so the UI work posted after sign-in runs.
        HubSessionManager session = (HubSessionManager) field(mm, "hubSessionManager");
        Shots.waitFor("sign-in", 20000, session::isLoggedIn);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /** The hub's network watch hears the network go or come back (the other watches are left alone). */
    static void network(ModulesManager mm, boolean available) throws Exception {
        // Only the hub sync's own NetworkCallback is called, directly, with the current active
        // network. No real connectivity change happens, so other callbacks registered with
        // ConnectivityManager hear nothing.
        Object jobs = field(mm, "hubSync");
        Field f = jobs.getClass().getDeclaredField("networkCallback");
        f.setAccessible(true);
        ConnectivityManager.NetworkCallback cb = (ConnectivityManager.NetworkCallback) f.get(jobs);
        Network net = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class).getActiveNetwork();
        if (available) cb.onAvailable(net); else cb.onLost(net);
        // Idling lets the work the callback posts, such as starting queued uploads, begin before
        // the test checks anything.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /** My GPX files in a folder, read with a fresh client under the account's token. */
    static List<HubGpxFile> filesIn(String token, Integer folderId, String folderName) throws Exception {
        // Reads the server's view with its own client rather than the app's, so the check does not
        // depend on the app's session state.
        HubApiService api = new HubApiService(RuntimeEnvironment.getApplication());
        api.setAuthToken(token);
        AtomicReference<List<HubGpxFile>> files = new AtomicReference<>();
        AtomicReference<List<HubGpxFolder>> folders = new AtomicReference<>();
        api.listMyGpx(folderId, null, new HubApiService.GpxListCallback() {
            @Override public void onSuccess(List<HubGpxFolder> fo, List<HubGpxFile> fi, List<HubGpxBreadcrumb> b, Integer c) {
                folders.set(fo);
                files.set(fi);
            }
            // An error yields empty lists so the wait ends and the caller sees no files.
            @Override public void onError(String message) { files.set(new ArrayList<>()); folders.set(new ArrayList<>()); }
        });
        // In onSuccess the folders are stored before the files, so once files is set the folder
        // list can be read.
        Shots.waitFor("my-gpx", 20000, () -> files.get() != null);
        api.destroy();
        // With a folder name, the root listing is searched for it and the call recurses with that
        // folder's id. Example: filesIn(token, null, "Imported") finds the folder named Imported
        // with id 7 and returns filesIn(token, 7, null); an unknown name returns an empty list.
        if (folderName == null) return files.get();
        for (HubGpxFolder f : folders.get()) {
            if (folderName.equals(f.getName())) return filesIn(token, f.getId(), null);
        }
        return new ArrayList<>();
    }

    /** Licensed by the test's own call, as a Play purchase would: the hub queues and syncs run. */
    static void licensed(ModulesManager mm) throws Exception {
        ((com.renvaren.dmdplayground.license.LicenseChecker) field(mm, "licenseChecker"))
                .setPlayEntitlement(true, "mapview", "subscription");
        // Idling lets the work the entitlement change triggers run before the test goes on.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /**
     * The field is always looked up on ModulesManager, so the object passed must be a
     * ModulesManager; a missing name throws NoSuchFieldException.
     */
    private static Object field(Object o, String name) throws Exception {
        Field f = ModulesManager.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @Test
    public void hubShellOpensSignsInAndAsksAgainWhenTheSessionExpires() throws Exception {
        // setup() takes the activity through create, start and resume, and the looper is then
        // idled so startup work runs before the checks.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        ModulesManager mm = DMDApplication.getModulesManager();
        // The shared HTTP client must already carry the hub authenticator, which the later 401
        // test depends on.
        assertTrue("401 refresh installed", HubHttpClient.getInstance().authenticator() instanceof HubAuthenticator);

        // Hub mode puts the shell in panel3 and the hub menu in the top bar and hides the bottom
        // menu; the asserts check each placement.
        mm.navigateToHub();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        View shell = ((hub_app_shell) field(mm, "hubShell")).getView();
        assertSame(a.findViewById(R.id.panel3), shell.getParent());
        assertSame(a.findViewById(R.id.topBar), ((hub_menu) field(mm, "hubMenu")).getView().getParent());
        assertEquals(View.GONE, a.findViewById(R.id.bottomMenu).getVisibility());
        // Signed out: the shell shows hub_auth.
        assertNotNull(Shots.find(shell, "Forgot password?"));

        // Leaving hub mode must detach the shell and bring the bottom menu back.
        mm.exitHubAppMode();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNull(shell.getParent());
        assertEquals(View.VISIBLE, a.findViewById(R.id.bottomMenu).getVisibility());

        // An expired session shows the card; its sign-in opens the hub again.
        SessionExpiredBus.reset();
        // The bus is used through static calls, so it is reset before it fires to start from a
        // known state.
        SessionExpiredBus.fire();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The prompt field is non-null only while the card is up: it is checked here and then
        // expected to be null once its sign-in button is tapped.
        Object prompt = field(mm, "hubReauthPrompt");
        assertNotNull("session-expired card shown", prompt);
        View card = ((com.renvaren.dmdplayground.hub.HubReauthPrompt) prompt).getView();
        assertTrue(card.isShown());
        View signIn = Shots.find(card, a.getString(R.string.hub_reauth_dialog_signin));
        assertNotNull(signIn);
        // Tapping sign-in on the card must clear the prompt and put the shell back in panel3.
        signIn.performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNull(field(mm, "hubReauthPrompt"));
        assertSame(a.findViewById(R.id.panel3), shell.getParent());
    }

    @Test
    public void signInStoresTheSessionAndA401IsRefreshedAndRetried() throws Exception {
        // The account is made before the activity starts, so the app begins signed out.
        register("sam@shell.example", "pw1");
        Shots.start();
        ModulesManager mm = DMDApplication.getModulesManager();
        signInAndWait(mm, "sam@shell.example", "pw1");
        HubSessionManager session = (HubSessionManager) field(mm, "hubSessionManager");
        assertEquals("sam@shell.example", session.getUserEmail());
        // The token is kept so the refresh below can be shown to have replaced it.
        String firstToken = session.getToken();

        // An authorised call with the stored session; then the server ends the access token and
        // the same call still succeeds through the refresh.
        HubApiService api = (HubApiService) field(mm, "hubApiService");
        // From here the server rejects every access token. The next authorised call gets a 401,
        // HubAuthenticator on the shared client refreshes, and the call is retried, so the
        // callback must still report success.
        server.expireAccessTokens();
        AtomicReference<String> result = new AtomicReference<>();
        api.listMyGpx(null, null, new HubApiService.GpxListCallback() {
            @Override public void onSuccess(List<HubGpxFolder> fo, List<HubGpxFile> fi, List<HubGpxBreadcrumb> b, Integer c) {
                result.set("ok");
            }
            @Override public void onError(String message) { result.set("error " + message); }
        });
        Shots.waitFor("listing", 20000, () -> result.get() != null);
        assertEquals("ok", result.get());
        // The session must hold the refreshed token, not the expired one.
        assertTrue("refreshed token stored", !firstToken.equals(session.getToken()));
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() throws Exception {
        register("kim@shell.example", "right");
        Shots.start();
        View shell = signIn(DMDApplication.getModulesManager(), "kim@shell.example", "wrong");
        // Passes only when the server's own error text appears in the shell; the wait fails after
        // 20 seconds otherwise.
        Shots.waitFor("error", 20000, () -> Shots.find(shell, "Invalid email or password") != null);
    }

    @Test
    public void gpxImportedOfflineUploadsToTheImportedFolder() throws Exception {
        String token = register("ada@shell.example", "pw");
        ActivityController<MainActivity> c = Shots.start();
        ModulesManager mm = DMDApplication.getModulesManager();
        // The entitlement is set before sign-in so the hub's queues and syncs are running by the
        // time the import happens.
        licensed(mm);
        signInAndWait(mm, "ada@shell.example", "pw");
        GpxDataStore store = (GpxDataStore) field(mm, "gpxDataStore");
        // The import is only checked once the GPX library has loaded, so the store lookup that
        // follows can find the file.
        Shots.waitFor("library load", 15000, store::isCacheLoaded);

        // Offline before the import, so the upload queue must hold the file.
        network(mm, false);
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "col.gpx");
        Files.write(f.toPath(), GPX.getBytes(StandardCharsets.UTF_8));
        // Goes through the app's own open path, as a file shared from another app would.
        Shots.open(c, f);
        Shots.waitFor("import", 15000, () -> store.getFileByName("col.gpx") != null);
        // A short sleep and a looper idle give any upload that wrongly left while offline time to
        // reach the server before the check that the Imported folder is empty.
        Thread.sleep(300);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue("nothing sent while offline", filesIn(token, null, "Imported").isEmpty());

        // Coming back online must release the queued upload; the local file gets the hub id of the
        // file the server stored.
        network(mm, true);
        Shots.waitFor("uploaded", 20000, () -> store.getFileByName("col.gpx").getHubGpxId() != null);
        List<HubGpxFile> imported = filesIn(token, null, "Imported");
        assertEquals(1, imported.size());
        // Exactly one file in Imported, with the same id as the local file, shows the upload was
        // neither lost nor sent twice.
        assertEquals(store.getFileByName("col.gpx").getHubGpxId(), imported.get(0).getId());
    }

    @Test
    public void aGpxWaitingForItsFolderHoldsNoLaterUploadBack() throws Exception {
        android.content.Context ctx = RuntimeEnvironment.getApplication();
        // Everything here is built directly, with no activity, so the upload manager is the only
        // thing uploading.
        HubApiService api = new HubApiService(ctx);
        AtomicReference<String> token = new AtomicReference<>();
        api.register("Rider W", "wen@shell.example", "pw", "pw", new HubApiService.AuthCallback() {
            @Override public void onSuccess(String accessToken, String refreshToken, HubUser user) {
                // The session is saved because the upload manager reads it through its own
                // HubSessionManager.
                new HubSessionManager(ctx).saveSession(accessToken, refreshToken, user);
                token.set(accessToken);
            }
            // An error stores an empty token so the wait ends; the uploads that follow then fail
            // and the later waits time out.
            @Override public void onError(String message) { token.set(""); }
        });
        Shots.waitFor("register", 20000, () -> token.get() != null);
        api.setAuthToken(token.get());
        GpxDataStore store = new GpxDataStore(ctx);
        com.renvaren.dmdplayground.hub.HubGpxUploadManager uploads =
                new com.renvaren.dmdplayground.hub.HubGpxUploadManager(ctx, api, new HubSessionManager(ctx), store);

        // The first file is in a folder made offline and not on the hub yet, so it waits.
        com.renvaren.dmdplayground.map.gpx.GpxFile waiting = com.renvaren.dmdplayground.map.gpx.GpxParser
                .parseStream(new java.io.ByteArrayInputStream(GPX.getBytes(StandardCharsets.UTF_8)), "waiting.gpx");
        waiting.setFolderId("-3");
        store.addFile(waiting);
        // This file's folder is not on the hub, so the queue must pass over it rather than upload
        // it.
        uploads.enqueueUpload(waiting);
        // The queue has found its Imported folder and passed over the waiting file.
        Shots.waitFor("the Imported folder", 20000, () -> ctx.getSharedPreferences("dmd_hub_upload_queue",
                android.content.Context.MODE_PRIVATE).contains("imported_folder_id"));

        // The shared-preferences key shows the queue has already handled the waiting file before
        // this second file is queued.
        com.renvaren.dmdplayground.map.gpx.GpxFile next = com.renvaren.dmdplayground.map.gpx.GpxParser
                .parseStream(new java.io.ByteArrayInputStream(GPX.getBytes(StandardCharsets.UTF_8)), "next.gpx");
        store.addFile(next);
        uploads.enqueueUpload(next);
        // The second file gets a hub id while the first still has none: a file waiting for its
        // folder does not block later entries in the queue.
        Shots.waitFor("the next file uploaded", 20000, () -> store.getFileById(next.getId()).getHubGpxId() != null);
        assertNull(store.getFileById(waiting.getId()).getHubGpxId());
        api.destroy();
    }

    @Test
    public void locationSavedOfflineSyncsToTheHub() throws Exception {
        String token = register("lou@shell.example", "pw");
        MainActivity a = Shots.start().get();
        ModulesManager mm = DMDApplication.getModulesManager();
        licensed(mm);
        signInAndWait(mm, "lou@shell.example", "pw");
        // Leaves hub mode so the incoming-location card shows over the map, where its save button
        // is tapped.
        mm.exitHubAppMode();
        // Offline before the save, so the location must wait locally.
        network(mm, false);
        mm.showIncomingLocation(46.2, 7.5, "Lake camp", null);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Shots.tap(a, R.string.save);
        // The sleep and idle give a save that wrongly uploads while offline time to reach the
        // server before it is checked for no locations.
        Thread.sleep(500);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(serverLocations(token).isEmpty());

        // Going online must send the stored location, and the server copy keeps the title it was
        // saved with.
        network(mm, true);
        Shots.waitFor("location uploaded", 20000, () -> !serverLocations(token).isEmpty());
        assertEquals("Lake camp", serverLocations(token).get(0).getTitle());
    }

    /**
     * Reads the account's locations with a fresh client. Any error gives an empty list, so callers
     * see "nothing yet" and keep waiting.
     */
    static List<HubLocation> serverLocations(String token) {
        HubApiService api = new HubApiService(RuntimeEnvironment.getApplication());
        api.setAuthToken(token);
        AtomicReference<List<HubLocation>> out = new AtomicReference<>();
        api.syncMyLocations(new HubApiService.LocationListCallback() {
            @Override public void onSuccess(List<HubLocation> locations) { out.set(locations); }
            @Override public void onError(String message) { out.set(new ArrayList<>()); }
        });
        try {
            Shots.waitFor("my-locations", 20000, () -> out.get() != null);
        } catch (InterruptedException e) {
            // The InterruptedException is turned into an AssertionError so the method declares no
            // checked exception and can be called inside a wait condition.
            throw new AssertionError(e);
        }
        api.destroy();
        return out.get();
    }

    @Test
    public void myGpxFoldersOpenADetailThatShowsOnMapAndTakesAPhoto() throws Exception {
        String token = register("max@shell.example", "pw");
        MainActivity a = Shots.start().get();
        ModulesManager mm = DMDApplication.getModulesManager();
        signInAndWait(mm, "max@shell.example", "pw");
        // The file is put on the server by another client after sign-in, as another device would
        // do.
        HubGpxFile uploaded = uploadToFolder(token, "Trips", "Col.gpx");

        Shots.tap(a, R.string.hub_tab_profile);
        View shell = ((hub_app_shell) field(mm, "hubShell")).getView();
        // The folder row is matched by its full label text, including the prefix the list puts
        // before the folder name.
        Shots.waitFor("folders", 20000, () -> Shots.find(shell, "\uD83D\uDCC1 Trips") != null);
        Shots.find(shell, "\uD83D\uDCC1 Trips").performClick();
        Shots.waitFor("files", 20000, () -> Shots.find(shell, "Col") != null);
        Shots.find(shell, "Col").performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        // The button's text changing to "Hide from map" shows the toggle has gone through; the
        // server flag is then checked in the file's folder, whose id is parsed from the folder-id
        // string.
        button(shell, "Show on map").performClick();
        Shots.waitFor("shown", 20000, () -> button(shell, "Hide from map") != null);
        assertTrue(filesIn(token, Integer.valueOf(uploaded.getFolderId()), null).get(0).isShowOnMap());

        // A photo picked in the gallery becomes the file's main image on the hub.
        button(shell, "Add photo from gallery").performClick();
        File jpg = new File(RuntimeEnvironment.getApplication().getCacheDir(), "shot.jpg");
        // A few bytes are written as the picked image; the test only checks that an image URL
        // appears on the server.
        Files.write(jpg.toPath(), new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, 1, 2, 3});
        org.robolectric.shadows.ShadowActivity sa = Shadows.shadowOf(a);
        // The intent the photo button started is answered with RESULT_OK and the file's URI, as a
        // gallery would.
        android.content.Intent pick = sa.getNextStartedActivityForResult().intent;
        sa.receiveResult(pick, android.app.Activity.RESULT_OK, new android.content.Intent().setData(android.net.Uri.fromFile(jpg)));
        Shots.waitFor("photo", 20000, () -> {
            try {
                // filesIn declares Exception, so it is wrapped to fit the wait condition; the
                // folder holds only the uploaded file, so index 0 is that file.
                return filesIn(token, Integer.valueOf(uploaded.getFolderId()), null).get(0).getImage1Url() != null;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void signOutShowsTheSignInScreenAgain() throws Exception {
        register("ned@shell.example", "pw");
        MainActivity a = Shots.start().get();
        ModulesManager mm = DMDApplication.getModulesManager();
        signInAndWait(mm, "ned@shell.example", "pw");
        Shots.tap(a, R.string.hub_tab_profile);
        View shell = ((hub_app_shell) field(mm, "hubShell")).getView();
        // The Profile tab shows the signed-in email, which confirms the right screen before
        // signing out.
        assertNotNull(Shots.find(shell, "ned@shell.example"));
        button(shell, "Sign out").performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Signing out must clear the session and bring back the sign-in screen in the same shell
        // view.
        assertTrue(!((HubSessionManager) field(mm, "hubSessionManager")).isLoggedIn());
        assertNotNull(Shots.find(shell, "Forgot password?"));
    }

    /** A GPX uploaded into a new folder of the account, as another device would. */
    static HubGpxFile uploadToFolder(String token, String folder, String name) throws Exception {
        HubApiService api = new HubApiService(RuntimeEnvironment.getApplication());
        api.setAuthToken(token);
        AtomicReference<Integer> folderId = new AtomicReference<>();
        // Each call creates a new folder; an error stores -1 so the wait ends, and the upload then
        // targets id -1.
        api.createFolderWithId(folder, null, new HubApiService.CreateFolderCallback() {
            @Override public void onSuccess(int id, String n) { folderId.set(id); }
            @Override public void onError(String message) { folderId.set(-1); }
        });
        Shots.waitFor("folder", 20000, () -> folderId.get() != null);
        AtomicReference<String> id = new AtomicReference<>();
        // Either callback ends the wait, so a failed upload shows up only when the listing below
        // has no file.
        api.uploadGpxFile(GPX.getBytes(StandardCharsets.UTF_8), name, folderId.get(), new HubApiService.UploadCallback() {
            @Override public void onSuccess(String gpxId, long modifyOn) { id.set(gpxId); }
            @Override public void onError(String message) { id.set("error " + message); }
        });
        Shots.waitFor("upload", 20000, () -> id.get() != null);
        api.destroy();
        // The folder is new, so its only file is the one just uploaded.
        return filesIn(token, folderId.get(), null).get(0);
    }

    @Test
    public void customMapLayersOfTheAccountArriveAtSignIn() throws Exception {
        String token = register("ola@shell.example", "pw");
        HubApiService other = new HubApiService(RuntimeEnvironment.getApplication());
        other.setAuthToken(token);
        AtomicReference<String> saved = new AtomicReference<>();
        // Saved by a separate client before the app starts, so the layers can only reach the
        // device through the sign-in sync.
        other.saveCustomLayers(new org.json.JSONArray().put(new org.json.JSONObject()
                .put("id", "topo").put("name", "Topo").put("url", "https://tiles.example/{z}/{x}/{y}.png")),
                new HubApiService.SimpleCallback() {
                    @Override public void onSuccess(String message) { saved.set("ok"); }
                    @Override public void onError(String message) { saved.set(message); }
                });
        Shots.waitFor("layers saved", 20000, () -> saved.get() != null);
        assertEquals("ok", saved.get());
        other.destroy();

        Shots.start();
        signInAndWait(DMDApplication.getModulesManager(), "ola@shell.example", "pw");
        // A new OnlineLayerManager is made on every check rather than one being kept between
        // checks.
        Shots.waitFor("layers synced", 20000, () -> !new com.renvaren.dmdplayground.map.OnlineLayerManager(
                RuntimeEnvironment.getApplication()).getCustomRasters().isEmpty());
        assertEquals("Topo", new com.renvaren.dmdplayground.map.OnlineLayerManager(RuntimeEnvironment.getApplication())
                .getCustomRasters().get(0).name);
    }

    @Test
    public void thePasswordFieldIsMasked() throws Exception {
        Shots.start();
        ModulesManager mm = DMDApplication.getModulesManager();
        mm.navigateToHub();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        EditText password = fieldWithHint(((hub_app_shell) field(mm, "hubShell")).getView(), "Password");
        // Eight characters typed should give eight mask characters once the field's transformation
        // is applied.
        password.setText("gravel24");
        assertEquals("\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022",
                password.getTransformationMethod().getTransformation(password.getText(), password).toString());
    }

    /** The sync cursor's poll, as its timer runs it (a poll still out lets it pass). */
    static void poll(ModulesManager mm) {
        try {
            // cursorPoller is a private field of the HubSyncJobs instance held in ModulesManager's
            // hubSync field, so two reflective reads are needed. Calling sync() runs a poll right
            // away instead of waiting for the timer.
            Field f = com.renvaren.dmdplayground.hub.HubSyncJobs.class.getDeclaredField("cursorPoller");
            f.setAccessible(true);
            ((com.renvaren.dmdplayground.hub.HubCursorPoller) f.get(field(mm, "hubSync"))).sync();
        } catch (Exception e) {
            // Reflection errors become AssertionError so poll can run inside a wait condition.
            throw new AssertionError(e);
        }
    }

    @Test
    public void myGpxFilesReloadWhenTheProfileTabOpensAndWhenTheCursorMoves() throws Exception {
        MainActivity a = Shots.start().get();
        ModulesManager mm = DMDApplication.getModulesManager();
        String token = register("pat@shell.example", "pw");
        signInAndWait(mm, "pat@shell.example", "pw");
        Shots.tap(a, R.string.hub_tab_profile);
        View shell = ((hub_app_shell) field(mm, "hubShell")).getView();
        // The new account has no files, so the empty-list text shows the Profile listing has
        // loaded.
        Shots.waitFor("empty list", 20000, () -> Shots.find(shell, "No files here") != null);

        // Uploaded by another device while another tab shows: opening Profile lists it.
        Shots.tap(a, R.string.hub_tab_social);
        uploadToFolder(token, "Tours", "Pass.gpx");
        Shots.tap(a, R.string.hub_tab_profile);
        Shots.waitFor("tab refresh", 20000, () -> Shots.find(shell, "\uD83D\uDCC1 Tours") != null);

        // Uploaded while Profile shows: the cursor's poll brings it in.
        uploadToFolder(token, "Trips", "Col.gpx");
        // poll runs on every check of the condition, so the wait keeps polling until the new
        // folder appears or 20 seconds pass.
        Shots.waitFor("cursor refresh", 20000, () -> {
            poll(mm);
            return Shots.find(shell, "\uD83D\uDCC1 Trips") != null;
        });
    }

    @Test
    public void afterSignOutTheSignInFormOpensEmpty() throws Exception {
        MainActivity a = Shots.start().get();
        ModulesManager mm = DMDApplication.getModulesManager();
        mm.navigateToHub();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        View shell = ((hub_app_shell) field(mm, "hubShell")).getView();
        // The account is created through the app's own form so the fields get filled in.
        Shots.find(shell, "Create an account").performClick();
        String[][] form = {{"Name", "Quin"}, {"Email", "quin@shell.example"}, {"Password", "pw"}, {"Confirm password", "pw"}};
        for (String[] f : form) fieldWithHint(shell, f[0]).setText(f[1]);
        button(shell, "Create Account").performClick();
        // Registering through the form signs in, which the wait on isLoggedIn confirms.
        Shots.waitFor("registered", 20000, ((HubSessionManager) field(mm, "hubSessionManager"))::isLoggedIn);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Shots.tap(a, R.string.hub_tab_profile);
        button(shell, "Sign out").performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNotNull(button(shell, "Sign In"));
        // After sign-out the sign-in form shows: the registration-only Name field is gone, and the
        // email and password typed before are not kept.
        assertNull(fieldWithHint(shell, "Name"));
        assertEquals("", fieldWithHint(shell, "Email").getText().toString());
        assertEquals("", fieldWithHint(shell, "Password").getText().toString());
    }

    /** The web portal, signed in as the account: GET (body null) or POST /navigate-to. */
    static org.json.JSONObject portal(String token, org.json.JSONObject body) throws Exception {
        // Uses the app's shared HTTP client, so the same client settings and authenticator apply
        // to the portal call.
        okhttp3.Request.Builder req = new okhttp3.Request.Builder().url("https://api.portal.example/api/ios/navigate-to")
                .addHeader("Authorization", "Bearer " + token);
        // A body makes the request a JSON POST; without one it stays a GET.
        if (body != null) req.post(okhttp3.RequestBody.create(body.toString(), okhttp3.MediaType.parse("application/json")));
        // try-with-resources closes the response after its body has been read.
        try (okhttp3.Response r = HubHttpClient.getInstance().newCall(req.build()).execute()) {
            return new org.json.JSONObject(r.body().string());
        }
    }

    static boolean hasDestination(String token) {
        try {
            // Exceptions become AssertionError so the check can run inside a wait condition.
            return portal(token, null).getJSONObject("data").getBoolean("has_destination");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void aDestinationFromThePortalIsOfferedNavigatedOrDeclinedAndAnswered() throws Exception {
        String token = register("rex@shell.example", "pw");
        // Location permission is granted before the activity starts so the GPS module can take the
        // mock fix.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity a = Shots.start().get();
        ModulesManager mm = DMDApplication.getModulesManager();
        // A file with the text "tile" is written at Routing/E5_N45.rd5 under the active map root
        // before navigation is asked for; the parent folders are made first because Files.write
        // does not create them.
        File tile = new File(com.renvaren.dmdplayground.map.offline.MapStorageLocator.getActiveMapRoot(a), "Routing/E5_N45.rd5");
        tile.getParentFile().mkdirs();
        Files.write(tile.toPath(), "tile".getBytes(StandardCharsets.UTF_8));
        android.location.Location fix = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        fix.setLatitude(45.50);
        fix.setLongitude(6.50);
        // The fix is stamped with the current time, so it is a fresh fix.
        fix.setTime(System.currentTimeMillis());
        mm.getGpsModule().injectMockLocation(fix);
        View root = a.getWindow().getDecorView();

        // Sent before the sign-in: offered once the session is up; Go navigates there.
        portal(token, new org.json.JSONObject().put("action", "set").put("lat", 45.52).put("lng", 6.50).put("name", "Col"));
        signInAndWait(mm, "rex@shell.example", "pw");
        String go = a.getString(R.string.nav_navigate_to_go);
        Shots.waitFor("offer", 20000, () -> button(root, go) != null);
        button(root, go).performClick();
        // Tapping Go must both start navigation and tell the portal, which then reports no pending
        // destination.
        Shots.waitFor("navigating", 20000, mm::isNavigating);
        Shots.waitFor("answered", 20000, () -> !hasDestination(token));

        // Sent later: the cursor's poll offers it; declining answers too.
        portal(token, new org.json.JSONObject().put("action", "set").put("lat", 45.6).put("lng", 6.6).put("name", "Lake"));
        String no = a.getString(R.string.nav_navigate_to_dismiss);
        // The poll runs on every check until the dismiss button appears, so the second destination
        // arrives through the cursor poll rather than through sign-in.
        Shots.waitFor("offer on the poll", 20000, () -> {
            poll(mm);
            return button(root, no) != null;
        });
        button(root, no).performClick();
        // Declining must also be sent to the portal, clearing the pending destination.
        Shots.waitFor("declined", 20000, () -> !hasDestination(token));
        // Ends the navigation started earlier in this test.
        mm.onMapCancelNav();
    }
}
