/*
 * Integration tests that run the app's HubApiService and SignatureTrackApi against a local
 * HubServer started once for the class. They cover accounts, GPX folders and files, locations,
 * groups, public listings, completions, ratings and comments. Every call is asynchronous: each
 * callback writes into a Result, whose await or awaitError idles the Robolectric main looper until
 * an answer arrives or 20 s pass, then asserts which side answered. Each test registers its own
 * email addresses, because the server and its data directory live for the whole class. Helpers
 * such as auth, list, invites, simple and publicPage each wrap one callback type and return the
 * pending Result.
 */
package com.renvaren.dmdplayground;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import com.renvaren.dmdplayground.hub.HubApiService;
import com.renvaren.dmdplayground.hub.HubGpxBreadcrumb;
import com.renvaren.dmdplayground.hub.HubGpxFile;
import com.renvaren.dmdplayground.hub.HubGpxFolder;
import com.renvaren.dmdplayground.hub.HubLocation;
import com.renvaren.dmdplayground.hub.HubUser;
import com.renvaren.dmdplayground.hub.groups.HubGroup;
import com.renvaren.dmdplayground.hub.groups.HubGroupChatMessage;
import com.renvaren.dmdplayground.hub.groups.HubGroupInvite;
import hubserver.HubServer;
import hubserver.HubSetup;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * The hub server replacement driven through the app's own HubApiService, on its unchanged URLs.
 * Needs the JVM options that point the app at this machine (jdk.net.hosts.file, javax.net.ssl.trustStore).
 */
@RunWith(RobolectricTestRunner.class)
public class HubServerTest {

    /**
     * Shared by all tests. Some tests use it to expire access tokens or to make a request path
     * fail.
     */
    private static HubServer server;

    /**
     * A GPX file with one waypoint and one track of three points, spaced 0.01 degrees of latitude
     * apart (about 1.11 km each), so the track is about 2.22 km long. The tests upload these exact
     * bytes and compare downloads against them.
     */
    private static final String GPX = "<?xml version=\"1.0\"?><gpx version=\"1.1\" creator=\"test\">"
            + "<wpt lat=\"46.50\" lon=\"8.00\"><name>Pass</name></wpt>"
            + "<trk><name>Alps</name><trkseg>"
            + "<trkpt lat=\"46.00\" lon=\"8.00\"/><trkpt lat=\"46.01\" lon=\"8.00\"/><trkpt lat=\"46.02\" lon=\"8.00\"/>"
            + "</trkseg></trk></gpx>";

    @BeforeClass
    public static void startServer() throws Exception {
        // Both paths come from the JVM options. If the trust store property is missing, new File
        // throws before any test runs. If the hosts file is not found, the assertion fails and
        // reports its path.
        String hosts = System.getProperty("jdk.net.hosts.file");
        String trust = System.getProperty("javax.net.ssl.trustStore");
        HubSetup.ensure(new File(trust).getAbsoluteFile().getParentFile());
        assertTrue("hosts file " + hosts, new File(hosts).isFile());
        // The app's URLs are https://<host>/... without a port, so the server takes 443.
        server = HubServer.startShared(Files.createTempDirectory("hubdata").toFile());
    }

    /** One callback's outcome: a value or an error message. */
    private static final class Result<T> {
        /**
         * Atomic references, because callbacks may set these fields on another thread while await
         * polls them on the test thread.
         */
        final AtomicReference<T> value = new AtomicReference<>();
        final AtomicReference<String> error = new AtomicReference<>();

        /**
         * Polls until either field is set or 20 s pass. Each round idles the main looper so
         * callbacks posted to it run, then sleeps 10 ms. An interrupt is restored but does not end
         * the loop. It fails on an error or on no answer; otherwise it returns the value.
         */
        T await() {
            long end = System.currentTimeMillis() + 20000;
            while (value.get() == null && error.get() == null && System.currentTimeMillis() < end) {
                Shadows.shadowOf(Looper.getMainLooper()).idle();
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            assertNull("unexpected error", error.get());
            assertNotNull("no answer", value.get());
            return value.get();
        }

        /**
         * Mirror of await: it passes only when the error side answered and the value side stayed
         * null, and it returns the error text.
         */
        String awaitError() {
            long end = System.currentTimeMillis() + 20000;
            while (value.get() == null && error.get() == null && System.currentTimeMillis() < end) {
                Shadows.shadowOf(Looper.getMainLooper()).idle();
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            assertNull("expected an error", value.get());
            assertNotNull("no answer", error.get());
            return error.get();
        }
    }

    /**
     * Holds the four arguments of one listMyGpx success, so a single Result can carry them.
     */
    private static final class Listing {
        List<HubGpxFolder> folders;
        List<HubGpxFile> files;
        List<HubGpxBreadcrumb> crumbs;
        Integer current;
    }

    /**
     * Registers or logs in, and yields the access token, the refresh token and the user's name,
     * with null in place of the name when no user comes back. Registration sends the password
     * twice and names the user Rider followed by the email, which later assertions compare
     * against. String.valueOf turns a null error message into the text null, so a failure still
     * ends the wait instead of running to the timeout.
     */
    private static Result<String[]> auth(boolean register, HubApiService api, String email, String password) {
        Result<String[]> r = new Result<>();
        HubApiService.AuthCallback cb = new HubApiService.AuthCallback() {
            @Override public void onError(String message) { r.error.set(String.valueOf(message)); }

            @Override public void onSuccess(String accessToken, String refreshToken, HubUser user) {
                r.value.set(new String[]{accessToken, refreshToken, user == null ? null : user.getName()});
            }
        };
        if (register) api.register("Rider " + email, email, password, password, cb);
        else api.login(email, password, cb);
        return r;
    }

    /**
     * Lists the signed-in user's GPX in folderId, with null meaning the root. The second argument
     * is always passed as null.
     */
    private static Result<Listing> list(HubApiService api, Integer folderId) {
        Result<Listing> r = new Result<>();
        api.listMyGpx(folderId, null, new HubApiService.GpxListCallback() {
            @Override public void onError(String message) { r.error.set(String.valueOf(message)); }

            @Override public void onSuccess(List<HubGpxFolder> folders, List<HubGpxFile> files,
                                            List<HubGpxBreadcrumb> breadcrumbs, Integer currentFolderId) {
                Listing l = new Listing();
                l.folders = folders;
                l.files = files;
                l.crumbs = breadcrumbs;
                l.current = currentFolderId;
                r.value.set(l);
            }
        });
        return r;
    }

    @Test
    public void registerLoginUploadAndListGpxInFolder() throws Exception {
        HubApiService api = new HubApiService(RuntimeEnvironment.getApplication());
        // A new email registers. The login that follows must return both tokens and the name set
        // at registration, and its access token is set on api for the calls after it.
        String[] reg = auth(true, api, "anna@mail.example", "secret1").await();
        assertNotNull(reg[0]);

        String[] login = auth(false, api, "anna@mail.example", "secret1").await();
        assertNotNull(login[0]);
        assertNotNull(login[1]);
        assertEquals("Rider anna@mail.example", login[2]);
        api.setAuthToken(login[0]);

        // The new folder's id must be positive. The GPX is then uploaded into that folder.
        Result<Integer> folder = new Result<>();
        api.createFolderWithId("Trips", null, new HubApiService.CreateFolderCallback() {
            @Override public void onSuccess(int folderId, String folderName) { folder.value.set(folderId); }

            @Override public void onError(String message) { folder.error.set(message); }
        });
        int folderId = folder.await();
        assertTrue(folderId > 0);

        Result<String> upload = new Result<>();
        api.uploadGpxFile(GPX.getBytes(StandardCharsets.UTF_8), "alps.gpx", folderId, new HubApiService.UploadCallback() {
            @Override public void onSuccess(String gpxId, long modifyOn) { upload.value.set(gpxId); }

            @Override public void onError(String message) { upload.error.set(message); }
        });
        String gpxId = upload.await();

        // At the root, the folder shows a file count of one, while the root itself holds no file
        // and has no current folder id. Inside the folder, the file appears under its name without
        // .gpx, with one track, about 2.22 km, and a breadcrumb for the folder.
        Listing root = list(api, null).await();
        assertEquals(1, root.folders.size());
        assertEquals("Trips", root.folders.get(0).getName());
        assertEquals(1, root.folders.get(0).getFileCount());
        assertTrue(root.files.isEmpty());
        assertNull(root.current);

        Listing inFolder = list(api, folderId).await();
        assertEquals(1, inFolder.files.size());
        HubGpxFile f = inFolder.files.get(0);
        assertEquals(gpxId, f.getId());
        assertEquals("alps", f.getTitle());
        assertEquals(1, f.getTracksCount());
        assertEquals(2.22, f.getDistanceKm(), 0.05);
        assertEquals(Integer.valueOf(folderId), inFolder.current);
        assertEquals("Trips", inFolder.crumbs.get(0).getName());

        // The download stream is read fully inside the callback and closed by try-with-resources.
        // Any read failure becomes the Result's error, and the bytes must equal the uploaded GPX.
        Result<byte[]> download = new Result<>();
        api.downloadGpxContent(gpxId, new HubApiService.GpxDownloadCallback() {
            @Override public void onSuccess(InputStream in, String fileName) {
                try (InputStream s = in) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    s.transferTo(out);
                    download.value.set(out.toByteArray());
                } catch (Exception e) {
                    download.error.set(e.toString());
                }
            }

            @Override public void onError(String message) { download.error.set(message); }
        });
        assertArrayEquals(GPX.getBytes(StandardCharsets.UTF_8), download.await());
        api.destroy();
    }

    @Test
    public void serverErrorsAndTokenRefreshReachTheCaller() {
        // The server's own 401, without the app's refresh that an earlier app start may have installed.
        com.renvaren.dmdplayground.utils.HubHttpClient.install(okhttp3.Authenticator.NONE);
        HubApiService api = new HubApiService(RuntimeEnvironment.getApplication());
        // Checks each server error text in turn: a wrong password, a second registration with the
        // same email, and a listing made before any token is set.
        auth(true, api, "ben@mail.example", "pw").await();
        assertEquals("Invalid email or password", auth(false, api, "ben@mail.example", "wrong").awaitError());
        assertEquals("An account with this email already exists",
                auth(true, api, "ben@mail.example", "pw").awaitError());
        assertEquals("Authentication required", list(api, null).awaitError());

        // After login the token lets the listing through. expireAccessTokens then makes that same
        // token fail with Token expired, until refreshToken, given the login's refresh token,
        // supplies a new access token that works again.
        String[] login = auth(false, api, "ben@mail.example", "pw").await();
        api.setAuthToken(login[0]);
        assertTrue(list(api, null).await().files.isEmpty());

        server.expireAccessTokens();
        assertEquals("Token expired", list(api, null).awaitError());
        Result<String[]> refreshed = new Result<>();
        api.refreshToken(login[1], new HubApiService.AuthCallback() {
            @Override public void onError(String message) { refreshed.error.set(message); }

            @Override public void onSuccess(String accessToken, String refreshToken, HubUser user) {
                refreshed.value.set(new String[]{accessToken, refreshToken});
            }
        });
        api.setAuthToken(refreshed.await()[0]);
        assertTrue(list(api, null).await().folders.isEmpty());
        api.destroy();
    }

    @Test
    public void locationsCreateSyncAndDelete() throws Exception {
        HubApiService api = new HubApiService(RuntimeEnvironment.getApplication());
        auth(true, api, "cleo@mail.example", "pw").await();
        // Logs in after registering and sets the new access token in one step.
        api.setAuthToken(auth(false, api, "cleo@mail.example", "pw").await()[0]);

        // These are the fields createLocation posts. Its success returns the new location's id.
        JSONObject body = new JSONObject();
        body.put("title", "Spring");
        body.put("latitude", 46.1);
        body.put("longitude", 8.2);
        body.put("is_public", false);
        Result<String> created = new Result<>();
        api.createLocation(body, new HubApiService.CreateLocationCallback() {
            @Override public void onSuccess(String locationId) { created.value.set(locationId); }

            @Override public void onError(String message) { created.error.set(message); }
        });
        String id = created.await();

        // The sync must return exactly the one location created above, with the same id and title.
        Result<List<HubLocation>> synced = new Result<>();
        HubApiService.LocationListCallback cb = new HubApiService.LocationListCallback() {
            @Override public void onSuccess(List<HubLocation> locations) { synced.value.set(locations); }

            @Override public void onError(String message) { synced.error.set(message); }
        };
        api.syncMyLocations(cb);
        List<HubLocation> all = synced.await();
        assertEquals(1, all.size());
        assertEquals(id, all.get(0).getId());
        assertEquals("Spring", all.get(0).getTitle());

        // The first delete succeeds. A second delete of the same id must fail with the server's
        // Location not found text.
        Result<String> deleted = new Result<>();
        api.deleteLocation(id, new HubApiService.SimpleCallback() {
            @Override public void onError(String message) { deleted.error.set(message); }

            @Override public void onSuccess(String message) { deleted.value.set(message); }
        });
        deleted.await();
        Result<String> again = new Result<>();
        api.deleteLocation(id, new HubApiService.SimpleCallback() {
            @Override public void onError(String message) { again.error.set(message); }

            @Override public void onSuccess(String message) { again.value.set(message); }
        });
        assertEquals("Location not found", again.awaitError());
        api.destroy();
    }

    /**
     * Calls getGroups and keeps only the pending invites, discarding the owned and member lists.
     */
    private static Result<List<HubGroupInvite>> invites(HubApiService api) {
        Result<List<HubGroupInvite>> r = new Result<>();
        api.getGroups(new HubApiService.GroupListCallback() {
            @Override public void onSuccess(List<HubGroup> owned, List<HubGroup> member, List<HubGroupInvite> pending) {
                r.value.set(pending);
            }

            @Override public void onError(String error) { r.error.set(error); }
        });
        return r;
    }

    /**
     * Wraps any call that takes a SimpleCallback. String.valueOf turns a null message into the
     * text null, so a success without a message still ends await.
     */
    private static Result<String> simple(java.util.function.Consumer<HubApiService.SimpleCallback> call) {
        Result<String> r = new Result<>();
        call.accept(new HubApiService.SimpleCallback() {
            @Override public void onError(String message) { r.error.set(String.valueOf(message)); }

            @Override public void onSuccess(String message) { r.value.set(String.valueOf(message)); }
        });
        return r;
    }

    @Test
    public void groupInviteAcceptAndChat() {
        // Two HubApiService instances act as two users, each holding its own token.
        HubApiService owner = new HubApiService(RuntimeEnvironment.getApplication());
        HubApiService rider = new HubApiService(RuntimeEnvironment.getApplication());
        auth(true, owner, "dora@mail.example", "pw").await();
        auth(true, rider, "eli@mail.example", "pw").await();
        owner.setAuthToken(auth(false, owner, "dora@mail.example", "pw").await()[0]);
        rider.setAuthToken(auth(false, rider, "eli@mail.example", "pw").await()[0]);

        Result<HubGroup> created = new Result<>();
        owner.createGroup("Sunday ride", "coffee at nine", null, new HubApiService.GroupCreateCallback() {
            @Override public void onSuccess(HubGroup group) { created.value.set(group); }

            @Override public void onError(String error) { created.error.set(error); }
        });
        HubGroup group = created.await();
        assertEquals("Sunday ride", group.name);

        // The owner invites by email. The rider then sees one pending invite carrying the group's
        // name, accepts it, and has none pending afterwards.
        simple(cb -> owner.inviteGroupMember(group.id, "eli@mail.example", cb)).await();
        List<HubGroupInvite> pending = invites(rider).await();
        assertEquals(1, pending.size());
        assertEquals("Sunday ride", pending.get(0).groupName);
        simple(cb -> rider.acceptGroupInvite(pending.get(0).id, cb)).await();
        assertTrue(invites(rider).await().isEmpty());

        Result<HubGroupChatMessage> sent = new Result<>();
        rider.sendGroupChatMessage(group.id, "on my way", new HubApiService.GroupChatSendCallback() {
            @Override public void onSuccess(HubGroupChatMessage message) { sent.value.set(message); }

            @Override public void onError(String error) { sent.error.set(error); }
        });
        assertEquals("on my way", sent.await().message);

        // The owner reads the chat with the arguments 20 and 0. Exactly one message must come
        // back; otherwise -1 is stored so the assertion fails. The rider's message must count as
        // one unread for the owner.
        Result<Integer> unread = new Result<>();
        owner.getGroupChat(group.id, 20, 0, new HubApiService.GroupChatCallback() {
            @Override public void onSuccess(List<HubGroupChatMessage> messages, int totalCount, int unreadCount,
                                            boolean hasMore) {
                unread.value.set(messages.size() == 1 ? unreadCount : -1);
            }

            @Override public void onError(String error) { unread.error.set(error); }
        });
        assertEquals(Integer.valueOf(1), unread.await());
        owner.destroy();
        rider.destroy();
    }

    /** A posted completion: the response, or the error with its retry verdict. */
    private static Result<com.renvaren.dmdplayground.hub.SignatureTrackApi.CompletionResponse> complete(
            com.renvaren.dmdplayground.hub.SignatureTrackApi api, String trackId, double toLat) {
        // Builds a straight ride north along longitude 8.0, starting at latitude 46.0 and stepping
        // 0.0004 degrees (about 44 m) up to toLat. The 1e-9 margin keeps the last point despite
        // rounding in the repeated sum. A ride to 46.01 has 26 points, half the track; a ride to
        // 46.02 has 51. The two trailing zeros of each point are sent unchanged.
        List<double[]> ride = new java.util.ArrayList<>();
        for (double lat = 46.0; lat <= toLat + 1e-9; lat += 0.0004) ride.add(new double[]{lat, 8.0, 0, 0});
        Result<com.renvaren.dmdplayground.hub.SignatureTrackApi.CompletionResponse> r = new Result<>();
        api.postCompletion(new com.renvaren.dmdplayground.hub.SignatureTrackApi.CompletionRequest(trackId, ride),
                new com.renvaren.dmdplayground.hub.SignatureTrackApi.CompletionCallback() {
                    @Override public void onSuccess(com.renvaren.dmdplayground.hub.SignatureTrackApi.CompletionResponse resp) {
                        r.value.set(resp);
                    }

                    // The error text joins the code, the message and the retry flag, so tests can
                    // check its start or its end.
                    @Override public void onError(int code, String message, boolean retryable) {
                        r.error.set(code + " " + message + " retryable=" + retryable);
                    }
                });
        return r;
    }

    @Test
    public void signatureTrackCompletionCountsTheRideAndCompletesAtEightyPercent() throws Exception {
        // The curator's registration token is used directly, with no separate login. Two copies of
        // the GPX are uploaded, and only the first is then marked public and a signature track.
        HubApiService curator = new HubApiService(RuntimeEnvironment.getApplication());
        curator.setAuthToken(auth(true, curator, "tess@server.example", "pw").await()[0]);
        Result<String> up = new Result<>();
        curator.uploadGpxFile(GPX.getBytes(StandardCharsets.UTF_8), "ridge.gpx", null, new HubApiService.UploadCallback() {
            @Override public void onSuccess(String gpxId, long modifyOn) { up.value.set(gpxId); }

            @Override public void onError(String message) { up.error.set(message); }
        });
        String trackId = up.await();
        Result<String> plain = new Result<>();
        curator.uploadGpxFile(GPX.getBytes(StandardCharsets.UTF_8), "plain.gpx", null, new HubApiService.UploadCallback() {
            @Override public void onSuccess(String gpxId, long modifyOn) { plain.value.set(gpxId); }

            @Override public void onError(String message) { plain.error.set(message); }
        });
        String plainId = plain.await();
        simple(cb -> {
            try {
                curator.updateGpxDetails(trackId, new JSONObject().put("is_public", true).put("signature_track", true), cb);
            } catch (org.json.JSONException e) {
                throw new AssertionError(e);
            }
        }).await();

        // The rider's tokens are saved into a HubSessionManager, and SignatureTrackApi is built
        // from that session rather than from a token set on HubApiService.
        HubApiService riderApi = new HubApiService(RuntimeEnvironment.getApplication());
        String[] rider = auth(true, riderApi, "uma@server.example", "pw").await();
        com.renvaren.dmdplayground.hub.HubSessionManager session =
                new com.renvaren.dmdplayground.hub.HubSessionManager(RuntimeEnvironment.getApplication());
        session.saveSession(rider[0], rider[1], null);
        com.renvaren.dmdplayground.hub.SignatureTrackApi api =
                new com.renvaren.dmdplayground.hub.SignatureTrackApi(RuntimeEnvironment.getApplication(), session);

        // Half the ridge: counted, not completed; the whole ridge completes and keeps the best.
        com.renvaren.dmdplayground.hub.SignatureTrackApi.CompletionResponse half = complete(api, trackId, 46.01).await();
        // Riding to 46.01 covers half the ridge, so coverage must fall between 40 and 70 percent,
        // with no completion and no completion time. Riding to 46.02 completes it, with a best
        // coverage of 100 percent and a completion time.
        assertTrue(half.coveragePct > 40 && half.coveragePct < 70);
        assertTrue(!half.completed);
        assertNull(half.completedAt);
        com.renvaren.dmdplayground.hub.SignatureTrackApi.CompletionResponse full = complete(api, trackId, 46.02).await();
        assertTrue(full.completed);
        assertEquals(100.0, full.bestCoveragePct, 0.01);
        assertNotNull(full.completedAt);

        // A GPX that is no signature track is refused for good; an outage may be retried.
        assertTrue(complete(api, plainId, 46.02).awaitError().endsWith("retryable=false"));
        // The plain copy was never marked a signature track, so its completion is refused as not
        // retryable. The server is then set to answer the completion path with 503, so a
        // completion of the valid track fails with that code.
        server.failNext("/api/signature-track-completion", 503, 1);
        assertTrue(complete(api, trackId, 46.02).awaitError().startsWith("503"));
        // Clears the rider's saved tokens before the test ends.
        session.clearSession();
        curator.destroy();
        riderApi.destroy();
    }

    @Test
    public void publicGpxListsPageAndFilterByCountry() throws Exception {
        HubApiService api = new HubApiService(RuntimeEnvironment.getApplication());
        api.setAuthToken(auth(true, api, "vic@server.example", "pw").await()[0]);
        // Four uploads, three tagged Nepal and one Peru. Each is marked public with its country
        // right after upload and before the next upload starts.
        for (String country : new String[]{"Nepal", "Nepal", "Nepal", "Peru"}) {
            Result<String> up = new Result<>();
            api.uploadGpxFile(GPX.getBytes(StandardCharsets.UTF_8), country + ".gpx", null, new HubApiService.UploadCallback() {
                @Override public void onSuccess(String gpxId, long modifyOn) { up.value.set(gpxId); }

                @Override public void onError(String message) { up.error.set(message); }
            });
            String id = up.await();
            simple(cb -> {
                try {
                    api.updateGpxDetails(id, new JSONObject().put("is_public", true).put("country", country), cb);
                } catch (org.json.JSONException e) {
                    throw new AssertionError(e);
                }
            }).await();
        }
        // With a page size of 2, the three Nepal files give a full first page with more to come,
        // and a second page of one with no more. The Peru filter returns the single Peru file.
        Result<Object[]> first = publicPage(api, 1, "Nepal");
        assertEquals(2, ((List<?>) first.await()[0]).size());
        assertTrue((Boolean) first.await()[1]);
        Result<Object[]> second = publicPage(api, 2, "Nepal");
        assertEquals(1, ((List<?>) second.await()[0]).size());
        assertTrue(!(Boolean) second.await()[1]);
        assertEquals("Peru", ((List<com.renvaren.dmdplayground.hub.navigate.HubGpxItem>) publicPage(api, 1, "Peru")
                .await()[0]).get(0).country);
        api.destroy();
    }

    /**
     * Requests one page of public GPX, with a page size of 2 and the country filter. The two
     * further arguments are passed as null. The Result holds the item list and the hasMore flag.
     */
    private static Result<Object[]> publicPage(HubApiService api, int page, String country) {
        Result<Object[]> r = new Result<>();
        api.getPublicGpx(page, 2, country, null, null, new HubApiService.PublicGpxCallback() {
            @Override public void onSuccess(List<com.renvaren.dmdplayground.hub.navigate.HubGpxItem> items, boolean hasMore) {
                r.value.set(new Object[]{items, hasMore});
            }

            @Override public void onError(String message) { r.error.set(message); }
        });
        return r;
    }

    @Test
    public void signatureTrackRatingsAverageAndCommentsKeepTheirPhotos() throws Exception {
        HubApiService curator = new HubApiService(RuntimeEnvironment.getApplication());
        curator.setAuthToken(auth(true, curator, "wes@server.example", "pw").await()[0]);
        Result<String> up = new Result<>();
        curator.uploadGpxFile(GPX.getBytes(StandardCharsets.UTF_8), "loop.gpx", null, new HubApiService.UploadCallback() {
            @Override public void onSuccess(String gpxId, long modifyOn) { up.value.set(gpxId); }

            @Override public void onError(String message) { up.error.set(message); }
        });
        String trackId = up.await();
        simple(cb -> {
            try {
                curator.updateGpxDetails(trackId, new JSONObject().put("is_public", true).put("signature_track", true), cb);
            } catch (org.json.JSONException e) {
                throw new AssertionError(e);
            }
        }).await();
        com.renvaren.dmdplayground.hub.HubSessionManager session =
                new com.renvaren.dmdplayground.hub.HubSessionManager(RuntimeEnvironment.getApplication());
        com.renvaren.dmdplayground.hub.SignatureTrackApi api =
                new com.renvaren.dmdplayground.hub.SignatureTrackApi(RuntimeEnvironment.getApplication(), session);

        // Two riders rate: each sees their own rating and the average of both.
        int[][] votes = {{5, 2}, {3, 4}};
        // Each vote pair is quality, then difficulty. After both votes the last rider sees their
        // own quality of 3, the averages are (5+3)/2 = 4.0 and (2+4)/2 = 3.0, and the count is 2.
        com.renvaren.dmdplayground.hub.SignatureTrackApi.RatingResult last = null;
        for (int i = 0; i < votes.length; i++) {
            // auth does not call setAuthToken, so curator keeps its own token. The new rider's
            // tokens reach only the session, which SignatureTrackApi then uses for that rider's
            // vote.
            String[] rider = auth(true, curator, "rater" + i + "@server.example", "pw").await();
            session.saveSession(rider[0], rider[1], null);
            Result<com.renvaren.dmdplayground.hub.SignatureTrackApi.RatingResult> r = new Result<>();
            api.submitRating(trackId, votes[i][0], votes[i][1], new com.renvaren.dmdplayground.hub.SignatureTrackApi.RatingCallback() {
                @Override public void onSuccess(com.renvaren.dmdplayground.hub.SignatureTrackApi.RatingResult res) { r.value.set(res); }

                @Override public void onError(int code, String message) { r.error.set(message); }
            });
            last = r.await();
        }
        assertEquals(Integer.valueOf(3), last.myQuality);
        assertEquals(4.0, last.avgQuality, 0.001);
        assertEquals(3.0, last.avgDifficulty, 0.001);
        assertEquals(2, last.count);

        // A comment with a photo lists with its author and the photo's address.
        Result<String> added = new Result<>();
        // The comment is sent with one small byte array as its photo, while the last rater's
        // session is still saved.
        api.addComment(trackId, "Great views", java.util.Collections.singletonList(new byte[]{(byte) 0xFF, (byte) 0xD8, 1}),
                new com.renvaren.dmdplayground.hub.SignatureTrackApi.AddCommentCallback() {
                    @Override public void onSuccess() { added.value.set("ok"); }

                    @Override public void onError(int code, String message) { added.error.set(message); }
                });
        added.await();
        Result<List<com.renvaren.dmdplayground.hub.SignatureTrackApi.Comment>> listed = new Result<>();
        // The listing must return the comment's body, the name of the last rater saved in the
        // session, and one image address.
        api.getComments(trackId, 10, new com.renvaren.dmdplayground.hub.SignatureTrackApi.CommentsCallback() {
            @Override public void onSuccess(List<com.renvaren.dmdplayground.hub.SignatureTrackApi.Comment> c, boolean more, int total) {
                listed.value.set(c);
            }

            @Override public void onError(int code, String message) { listed.error.set(message); }
        });
        com.renvaren.dmdplayground.hub.SignatureTrackApi.Comment c = listed.await().get(0);
        assertEquals("Great views", c.body);
        assertEquals("Rider rater1@server.example", c.authorName);
        assertEquals(1, c.imageUrls.size());
        // Clears the saved tokens before the test ends.
        session.clearSession();
        curator.destroy();
    }
}
