/*
 * Robolectric tests that drive the app's hub group features against a hub server started once for
 * the whole class and shared by every test. Each scenario registers fresh riders through the app's
 * own API client and has one rider create a group with an invite link. It then starts the app
 * signed in as the other rider and joins by handing the invite URI to the running activity.
 * Outcomes are read from session listener callbacks, from the server's member and drawing lists,
 * from the map's layers or from the broadcasts the app sent. Asynchronous callbacks store their
 * result in AtomicReferences that Shots.waitFor polls, and private app state is reached by
 * reflection.
 */
package com.renvaren.dmdplayground;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.SystemClock;
import com.renvaren.dmdplayground.hub.HubApiService;
import com.renvaren.dmdplayground.hub.HubUser;
import com.renvaren.dmdplayground.hub.groups.GroupSessionManager;
import com.renvaren.dmdplayground.hub.groups.HubGroup;
import com.renvaren.dmdplayground.hub.groups.HubGroupChatMessage;
import com.renvaren.dmdplayground.hub.groups.HubGroupDrawing;
import com.renvaren.dmdplayground.hub.groups.HubGroupMember;
import com.renvaren.dmdplayground.hub.lora.LoraDataMerger;
import com.renvaren.dmdplayground.hub.lora.LoraGroupBridge;
import hubserver.HubServer;
import hubserver.HubSetup;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.CRC32;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** Hub groups, group riding, help-me and LoRa, against the hub server replacement. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class GroupsTest {

    /**
     * Every account gets this password; register sends it as both password and confirmation, and
     * startSignedIn types it again on the sign-in screen.
     */
    private static final String PASSWORD = "secret123";
    /**
     * Counts registrations in this process; together with System.nanoTime it keeps each generated
     * email distinct on the shared server.
     */
    private static int accounts;

    @BeforeClass
    public static void startServer() throws Exception {
        // The trust store path must be set as a system property: its parent directory is what
        // HubSetup.ensure receives, and new File(null) would throw a NullPointerException here.
        HubSetup.ensure(new File(System.getProperty("javax.net.ssl.trustStore")).getAbsoluteFile().getParentFile());
        // The server keeps its data in a new temporary directory, so a run never starts from data
        // left by an earlier one.
        HubServer.startShared(Files.createTempDirectory("hubdata").toFile());
    }

    /** A rider of the group: the app's own API client under that rider's account. */
    static final class Rider {
        /**
         * token is the access token from registration and id is the user id the server assigned;
         * tests compare member user ids against id.
         */
        String email, token, id;
        HubApiService api;
    }

    /**
     * Registers an account through a new HubApiService and blocks until one of the two callbacks
     * has run. It fails on any error, then leaves the client authorized with the new access token
     * so that later calls through r.api act as this rider.
     */
    static Rider register(String name) throws Exception {
        Rider r = new Rider();
        // For example, the first call with "Owner" yields "Owner1-" followed by the current
        // nanoTime and "@riders.example".
        r.email = name + (++accounts) + "-" + System.nanoTime() + "@riders.example";
        HubApiService api = new HubApiService(RuntimeEnvironment.getApplication());
        AtomicReference<HubUser> user = new AtomicReference<>();
        AtomicReference<String> error = new AtomicReference<>();
        api.register(name, r.email, PASSWORD, PASSWORD, new HubApiService.AuthCallback() {
            @Override public void onSuccess(String accessToken, String refreshToken, HubUser u) {
                r.token = accessToken;
                user.set(u);
            }
            // String.valueOf turns a null message into the text "null", so even an error without a
            // message ends the wait below and fails the assertNull.
            @Override public void onError(String message) { error.set(String.valueOf(message)); }
        });
        Shots.waitFor("register", 20000, () -> user.get() != null || error.get() != null);
        assertNull(error.get());
        // Only reached when no error was recorded, and the wait ended, so the success callback has
        // set the user.
        r.id = user.get().getId();
        api.setAuthToken(r.token);
        r.api = api;
        return r;
    }

    /** The app started with the location grant, signed in on the hub's own screen as {@code rider}. */
    static ActivityController<MainActivity> startSignedIn(Rider rider) throws Exception {
        // Location permissions are granted before the activity starts, so the app finds them on
        // its first check.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ActivityController<MainActivity> c = Shots.start();
        // Signs in through the hub's own screen and then leaves hub mode, so the group code that
        // follows runs in the normal app view.
        HubShellTest.signInAndWait(DMDApplication.getModulesManager(), rider.email, PASSWORD);
        DMDApplication.getModulesManager().exitHubAppMode();
        // The network is marked as up only after sign-in, before the caller starts joining or
        // polling.
        networkUp();
        return c;
    }

    /** The device's network is up (validated), as the group session checks before each poll and post. */
    private static void networkUp() throws Exception {
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        // The app reads the permissions and registers its network watch once per process.
        Class<?> cis = com.renvaren.dmdplayground.utils.CheckInternetStatus.class;
        // Resets four static fields of CheckInternetStatus. Only whether the second entry is null
        // matters: a null entry sets the field to null, and any other entry sets 0L on a long
        // field and Boolean.FALSE on any other field. The strings "false" and "0" are never
        // parsed. With these fields cleared, the next check reads the permissions granted above
        // afresh.
        for (String[] f : new String[][]{{"sNetworkPermsGranted", null}, {"sMonitorAttempted", "false"},
                {"sMonitorSeeded", "false"}, {"sConnCheckedElapsedMs", "0"}}) {
            Field field = cis.getDeclaredField(f[0]);
            field.setAccessible(true);
            field.set(null, f[1] == null ? null : field.getType() == long.class ? (Object) 0L : (Object) Boolean.FALSE);
        }
        android.net.ConnectivityManager cm = RuntimeEnvironment.getApplication()
                .getSystemService(android.net.ConnectivityManager.class);
        android.net.Network net = cm.getActiveNetwork();
        // Capabilities of a validated Wi-Fi network with internet, which are attached to the
        // active network and then pushed to each registered callback.
        android.net.NetworkCapabilities caps = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance();
        Shadows.shadowOf(caps).addTransportType(android.net.NetworkCapabilities.TRANSPORT_WIFI);
        Shadows.shadowOf(caps).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET);
        Shadows.shadowOf(caps).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        Shadows.shadowOf(cm).setNetworkCapabilities(net, caps);
        // The callback list is copied first, so callbacks that register or unregister while
        // handling the change do not disturb the loop.
        for (android.net.ConnectivityManager.NetworkCallback cb
                : new ArrayList<>(Shadows.shadowOf(cm).getNetworkCallbacks())) {
            cb.onCapabilitiesChanged(net, caps);
        }
        // Runs the main-looper work that the callbacks posted, advancing the shadow clock by up to
        // two seconds.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertTrue("network up", com.renvaren.dmdplayground.utils.CheckInternetStatus
                .isConnected(RuntimeEnvironment.getApplication()));
    }

    /** Owner makes a group and an invite link; returns {group id, token}. */
    static String[] groupWithInviteLink(Rider owner) throws Exception {
        AtomicReference<HubGroup> group = new AtomicReference<>();
        // Owner creates the group named "Col riders"; a later test checks that the joined session
        // reports exactly this name.
        owner.api.createGroup("Col riders", "Sunday ride", null, new HubApiService.GroupCreateCallback() {
            @Override public void onSuccess(HubGroup g) { group.set(g); }
            @Override public void onError(String error) { throw new AssertionError(error); }
        });
        Shots.waitFor("group", 20000, () -> group.get() != null);
        AtomicReference<HubApiService.HubGroupInviteLink> link = new AtomicReference<>();
        owner.api.generateGroupInviteLink(group.get().id, null, null, new HubApiService.InviteLinkCallback() {
            @Override public void onSuccess(HubApiService.HubGroupInviteLink l) { link.set(l); }
            @Override public void onError(String error) { throw new AssertionError(error); }
        });
        Shots.waitFor("invite link", 20000, () -> link.get() != null);
        // Index 0 holds the group id and index 1 the invite token; join relies on this order.
        return new String[]{group.get().id, link.get().token};
    }

    /** Opens the invite link in the running app, as a browser or messenger would. */
    static GroupSessionManager join(ActivityController<MainActivity> c, String[] group) throws Exception {
        c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("dmdhub://join?t=" + group[1])));
        GroupSessionManager gsm = DMDApplication.getModulesManager().getGroupSessionManager();
        // Joining is done once the app's group session names this group as its active group.
        Shots.waitFor("join", 20000, () -> group[0].equals(gsm.getActiveGroupId()));
        return gsm;
    }

    /** Members the group session hands to its listeners (the other riders). */
    static class Seen implements GroupSessionManager.GroupSessionListener {
        /**
         * The whole list is replaced on each update rather than edited, and the field is volatile
         * so the waiting test thread reads the newest list.
         */
        volatile List<HubGroupMember> members = new ArrayList<>();
        /**
         * Grows by one entry per help alert, so its size counts how many alerts the session
         * raised.
         */
        final List<HubGroupMember> help = new ArrayList<>();
        @Override public void onMembersUpdated(List<HubGroupMember> m) { members = m; }
        @Override public void onMemberNeedsHelp(HubGroupMember m) { help.add(m); }
        @Override public void onActiveGpxUrlChanged(String url) {}
        @Override public void onDrawingsUpdated(List<HubGroupDrawing> d) {}
        @Override public void onGroupCleared() {}
        @Override public void onDeviceConflict(String deviceName) {}

        /**
         * Linear search by user id over the latest list; returns null when the rider is absent,
         * including before the first update arrives.
         */
        HubGroupMember find(String userId) {
            for (HubGroupMember m : members) if (userId.equals(m.getUserId())) return m;
            return null;
        }
    }

    /** The group's members as the server reports them to {@code rider}. */
    static List<HubGroupMember> membersOnServer(Rider rider, String groupId) {
        AtomicReference<List<HubGroupMember>> out = new AtomicReference<>();
        // An error answer stores an empty list, so a member lookup in a wait condition simply
        // finds nothing and is retried on the next poll.
        rider.api.refreshGroupMembers(groupId, new HubApiService.GroupMembersCallback() {
            @Override public void onSuccess(List<HubGroupMember> m, String url, boolean checked) { out.set(m); }
            @Override public void onError(String error) { out.set(new ArrayList<>()); }
        });
        try {
            Shots.waitFor("members", 20000, () -> out.get() != null);
        } catch (InterruptedException e) {
            // The checked InterruptedException becomes an AssertionError, so this method declares
            // no checked exception and fits inside wait conditions.
            throw new AssertionError(e);
        }
        return out.get();
    }

    /**
     * Same search as Seen.find, but over a list the caller supplies, such as one fetched from the
     * server.
     */
    static HubGroupMember member(List<HubGroupMember> members, String userId) {
        for (HubGroupMember m : members) if (userId.equals(m.getUserId())) return m;
        return null;
    }

    /**
     * Posts one position as the given rider straight to the server with accuracy 10 and sharing
     * on, and with help set to the caller's flag. It waits for the answer and fails unless the
     * call succeeded.
     */
    static void post(Rider rider, String groupId, double lat, double lon, boolean help) throws Exception {
        AtomicReference<String> done = new AtomicReference<>();
        rider.api.postLocationUpdate(rider.id, lat, lon, 10f, true, groupId, help, false, new HubApiService.SimpleCallback() {
            @Override public void onSuccess(String body) { done.set("ok"); }
            @Override public void onError(String error) { done.set(error); }
        });
        Shots.waitFor("location post", 20000, () -> done.get() != null);
        // On failure done holds the error message, so the assertion reports that message rather
        // than only a timeout.
        assertEquals("ok", done.get());
    }

    /** A JSON call of a member's app to the hub API over HTTP; the answer's body. */
    static JSONObject hub(Rider rider, String path, JSONObject body) throws Exception {
        // Sends a synchronous POST through the app's shared HTTP client, carrying the rider's
        // bearer token. The try-with-resources block closes the response after its body has been
        // read.
        try (okhttp3.Response r = com.renvaren.dmdplayground.utils.HubHttpClient.getInstance().newCall(
                new okhttp3.Request.Builder().url(HubApiService.getBaseUrl() + path)
                        .addHeader("Authorization", "Bearer " + rider.token)
                        .post(okhttp3.RequestBody.create(body.toString(), okhttp3.MediaType.get("application/json")))
                        .build()).execute()) {
            // Any status other than 200 fails the test before the body is parsed.
            assertEquals(200, r.code());
            return new JSONObject(r.body().string());
        }
    }

    /**
     * Licensed by the test's own entitlement, the map section opened from the sections menu; the
     * group button on the map once the map's buttons are up.
     */
    static android.view.View mapOpen(ActivityController<MainActivity> c) throws Exception {
        // Grants the entitlement first, since the map section is only opened once the app counts
        // as licensed.
        HubShellTest.licensed(DMDApplication.getModulesManager());
        Shots.tap(c.get(), R.string.sections_home_title); // opens the collapsed portrait menu
        Shots.tap(c.get(), R.string.sections_map_title);
        com.renvaren.dmdplayground.map.Map map = DMDApplication.getModulesManager().getMapModule();
        // The button counts as up only once it exists and its view is attached to a parent.
        Shots.waitFor("map buttons", 20000, () -> map.getActiveGroupButton() != null
                && map.getActiveGroupButton().getView().getParent() != null);
        return map.getActiveGroupButton().getView();
    }

    static com.renvaren.dmdplayground.map.gpx.GpxMapLayerManager layers() throws Exception {
        // The layer manager is a private field of ModulesManager, so it is read by reflection from
        // the application's instance.
        Field f = ModulesManager.class.getDeclaredField("gpxMapLayerManager");
        f.setAccessible(true);
        return (com.renvaren.dmdplayground.map.gpx.GpxMapLayerManager) f.get(DMDApplication.getModulesManager());
    }

    /**
     * A fix from the GPS chip. The GPS module asks the location service for fixes at most every
     * 500 ms, and the service drops a fix stamped sooner after the last one it delivered; so the
     * clock moves on by that much first, as between two real fixes.
     */
    static void gpsFix(double lat, double lon) throws Exception {
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(5f);
        l.setSpeed(12f);
        // Wall time and elapsed realtime both come from the current clocks, which the idle call
        // above has just advanced.
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        Shadows.shadowOf(lm).simulateLocation(l);
        Location[] last = new Location[1];
        // Waits until the GPS module's last location has exactly this latitude. Because only the
        // latitude is compared, consecutive calls must use different latitudes. The callers keep
        // to this, for example 46.1 then 46.15, and 35.10, 33.59, 35.10 on the ferry.
        Shots.waitFor("GPS fix", 15000, () -> {
            last[0] = DMDApplication.getModulesManager().getGpsModule().getLastLocation();
            return last[0] != null && last[0].getLatitude() == lat;
        });
    }

    /**
     * Two members exchange positions: the owner posts directly to the server, while my position
     * comes from a simulated GPS location that the app shares. Each side then sees the other.
     */
    @Test
    public void anInviteLinkJoinsAndTwoMembersSeeEachOthersPositions() throws Exception {
        Rider owner = register("Owner");
        Rider me = register("Me");
        String[] group = groupWithInviteLink(owner);
        ActivityController<MainActivity> c = startSignedIn(me);
        GroupSessionManager gsm = join(c, group);
        assertEquals("Col riders", gsm.getActiveGroupName());
        assertNotNull("the server lists me as a member", member(membersOnServer(owner, group[0]), me.id));

        // The listener is added after joining, so it only records updates from later polls.
        Seen seen = new Seen();
        gsm.addListener(seen);
        // My position comes from the GPS once I share it.
        gpsFix(46.1, 8.2);
        gsm.setSharingLocation(true);
        post(owner, group[0], 46.2, 8.3, false);

        // The owner shows up in my session with the latitude he posted, 46.2.
        Shots.waitFor("the owner on my map", 20000, () -> seen.find(owner.id) != null
                && seen.find(owner.id).getLatitude() != null && seen.find(owner.id).getLatitude() == 46.2);
        // The session hands its listeners only the other riders, never the signed-in account
        // itself.
        assertNull("I am not among the others", seen.find(me.id));
        // Read from the owner's side: my app posted the 46.1, 8.2 location given by gpsFix.
        Shots.waitFor("me at the owner's", 20000, () -> {
            HubGroupMember m = member(membersOnServer(owner, group[0]), me.id);
            return m != null && m.getLatitude() != null && m.getLatitude() == 46.1 && m.getLongitude() == 8.2;
        });
    }

    /**
     * A member's position becomes a marker on the map's group layer, and the map's group button is
     * visible while a group is active.
     */
    @Test
    public void theOtherMembersPositionIsAMarkerOnTheMapAndTheGroupButtonShows() throws Exception {
        Rider owner = register("Owner");
        Rider me = register("Me");
        String[] group = groupWithInviteLink(owner);
        ActivityController<MainActivity> c = startSignedIn(me);
        join(c, group);
        com.renvaren.dmdplayground.map.Map map = DMDApplication.getModulesManager().getMapModule();
        // The map is opened before the owner posts, so the marker has to come from a poll that
        // runs while the map is shown.
        mapOpen(c);
        post(owner, group[0], 46.2, 8.3, false);

        com.renvaren.dmdplayground.map.gpx.GpxMapLayerManager layers = layers();
        Shots.waitFor("the owner's marker", 20000, () -> {
            org.oscim.layers.marker.ItemizedLayer l = layers.getGroupMemberMarkerLayer();
            // Exactly one marker is expected, the owner's, placed within 1e-6 degrees of the
            // posted 46.2, 8.3.
            if (l == null || l.size() != 1) return false;
            org.oscim.core.GeoPoint p = l.getItemList().get(0).getPoint();
            return Math.abs(p.getLatitude() - 46.2) < 1e-6 && Math.abs(p.getLongitude() - 8.3) < 1e-6;
        });
        // The layer has to be added to the map itself, not just filled with items.
        assertTrue("marker layer on the map", map.getMap().layers().contains(layers.getGroupMemberMarkerLayer()));
        assertEquals(android.view.View.VISIBLE, map.getActiveGroupButton().getView().getVisibility());
    }

    /**
     * A help flag travels both ways. The owner's flag alerts my session, and my quick action
     * raises mine on the server and shows the full-screen flash. Running the same action again
     * clears the flash.
     */
    @Test
    public void aHelpFlagReachesTheOtherMemberBothWays() throws Exception {
        Rider owner = register("Owner");
        Rider me = register("Me");
        String[] group = groupWithInviteLink(owner);
        ActivityController<MainActivity> c = startSignedIn(me);
        GroupSessionManager gsm = join(c, group);
        Seen seen = new Seen();
        gsm.addListener(seen);

        // The owner raises help: my session alerts once.
        post(owner, group[0], 46.2, 8.3, true);
        Shots.waitFor("the owner's help", 20000, () -> !seen.help.isEmpty());
        assertEquals(owner.id, seen.help.get(0).getUserId());
        // Besides the listener alert, the session reports an active help state for the group.
        assertTrue(gsm.isActiveGroupHelpActive());

        // I raise help with the "Help Me / I'm OK" quick action: the flash covers the screen and
        // the owner sees my flag.
        gpsFix(46.1, 8.2);
        gsm.setSharingLocation(true);
        // runQuickAction is private in ModulesManager; it is called by reflection with the quick
        // action id "fixed_help_me".
        Method run = ModulesManager.class.getDeclaredMethod("runQuickAction", String.class);
        run.setAccessible(true);
        run.invoke(DMDApplication.getModulesManager(), "fixed_help_me");
        // Lets the main looper run the UI work the quick action posted before the flash is looked
        // for.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertTrue(gsm.isNeedsHelp());
        assertNotNull("help flash shown", findFlash(c.get().getWindow().getDecorView()));
        Shots.waitFor("my help at the owner's", 20000, () -> {
            HubGroupMember m = member(membersOnServer(owner, group[0]), me.id);
            return m != null && m.isNeedsHelp();
        });

        // The same quick action says "I'm OK".
        run.invoke(DMDApplication.getModulesManager(), "fixed_help_me");
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertNull("help flash gone", findFlash(c.get().getWindow().getDecorView()));
    }

    /** The help-me flash overlay (HelpMeFlashView) over the app, or null. */
    static android.view.View findFlash(android.view.View v) {
        // Depth-first search that matches on the simple class name and returns the first view
        // found. It returns null when no view in the tree matches.
        if (v.getClass().getSimpleName().equals("HelpMeFlashView")) return v;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                android.view.View f = findFlash(((android.view.ViewGroup) v).getChildAt(i));
                if (f != null) return f;
            }
        }
        return null;
    }

    /**
     * A chat message sent by the app and one sent by the owner both come back to the app, in
     * order, with one unread.
     */
    @Test
    public void chatRoundTripBetweenTheAppAndAnotherMember() throws Exception {
        Rider owner = register("Owner");
        Rider me = register("Me");
        String[] group = groupWithInviteLink(owner);
        ActivityController<MainActivity> c = startSignedIn(me);
        join(c, group);
        // The app's own HubApiService is read from a private field, so the message goes out under
        // the account signed in on the app, not through the test's Rider client.
        Field f = ModulesManager.class.getDeclaredField("hubApiService");
        f.setAccessible(true);
        HubApiService app = (HubApiService) f.get(DMDApplication.getModulesManager());

        AtomicReference<HubGroupChatMessage> sent = new AtomicReference<>();
        app.sendGroupChatMessage(group[0], "Fuel stop at the col", new HubApiService.GroupChatSendCallback() {
            @Override public void onSuccess(HubGroupChatMessage m) { sent.set(m); }
            @Override public void onError(String error) { throw new AssertionError(error); }
        });
        Shots.waitFor("send", 20000, () -> sent.get() != null);
        assertEquals(me.id, sent.get().userId);
        // Only errors matter for the owner's send; the wait below checks that the message arrived.
        owner.api.sendGroupChatMessage(group[0], "OK, see you there", new HubApiService.GroupChatSendCallback() {
            @Override public void onSuccess(HubGroupChatMessage m) {}
            @Override public void onError(String error) { throw new AssertionError(error); }
        });

        AtomicReference<List<HubGroupChatMessage>> read = new AtomicReference<>();
        AtomicReference<Integer> unread = new AtomicReference<>();
        // Each try clears read, asks for the chat afresh and waits for that answer. The outer wait
        // repeats this until both messages are listed.
        Shots.waitFor("both messages", 20000, () -> {
            read.set(null);
            app.getGroupChat(group[0], 20, 0, new HubApiService.GroupChatCallback() {
                @Override public void onSuccess(List<HubGroupChatMessage> m, int total, int u, boolean more) { unread.set(u); read.set(m); }
                @Override public void onError(String error) { read.set(new ArrayList<>()); }
            });
            // An interrupted inner wait counts as a failed try instead of aborting the outer wait.
            try { Shots.waitFor("chat", 20000, () -> read.get() != null); } catch (InterruptedException e) { return false; }
            return read.get().size() == 2;
        });
        // The app's own message comes first and the owner's second.
        assertEquals("Fuel stop at the col", read.get().get(0).message);
        assertEquals("OK, see you there", read.get().get(1).message);
        // The unread count the chat call reports to me is 1.
        assertEquals(Integer.valueOf(1), unread.get());
    }

    /**
     * A LoRa broadcast from the companion radio app updates a member's position in my session, and
     * my session relays it to the server. A packet whose group hash does not match is ignored.
     */
    @Test
    public void aLoraBroadcastMergesARadioRiderAndRelaysIt() throws Exception {
        Rider owner = register("Owner");
        Rider me = register("Me");
        String[] group = groupWithInviteLink(owner);
        ActivityController<MainActivity> c = startSignedIn(me);
        GroupSessionManager gsm = join(c, group);
        Seen seen = new Seen();
        gsm.addListener(seen);
        // The owner has to be known from a server poll first; the radio packet then updates that
        // existing member.
        Shots.waitFor("first poll", 20000, () -> seen.find(owner.id) != null);

        // The companion radio app hears the owner (no internet on the owner's side). Its
        // broadcasts carry the bridge permission the app's receiver asks of senders.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("com.renvaren.dmdlora.permission.LORA_BRIDGE");
        JSONObject rider = new JSONObject();
        // The radio identifies riders by a 16-bit hash of their user id, computed with the app's
        // own LoraDataMerger so that both sides agree.
        rider.put("user_id_hash", LoraDataMerger.crc16Hash(owner.id));
        rider.put("lat", 46.31);
        rider.put("lon", 8.41);
        rider.put("speed", 36.0);
        rider.put("status", 0x01 | 0x10);
        rider.put("position_age_s", 0);
        rider.put("direct", true);
        // The group hash is the CRC32 of the group id's bytes, cast to int. Only the low 32 bits
        // are kept, so a checksum of 0xFFFFFFFF is sent as -1.
        CRC32 crc = new CRC32();
        crc.update(group[0].getBytes());
        Intent i = new Intent(LoraGroupBridge.ACTION_GROUP_DATA_RECEIVED);
        i.putExtra("riders_json", new JSONArray().put(rider).toString());
        i.putExtra("group_id_hash", (int) crc.getValue());
        RuntimeEnvironment.getApplication().sendBroadcast(i);

        // The member keeps the owner's user id but is now marked as coming from LoRa, at the radio
        // latitude 46.31.
        Shots.waitFor("the radio rider", 20000, () -> {
            HubGroupMember m = seen.find(owner.id);
            return m != null && m.isFromLora() && m.getLatitude() != null && m.getLatitude() == 46.31;
        });
        // My session relays the radio-only rider to the server.
        Shots.waitFor("relay", 20000, () -> {
            HubGroupMember m = member(membersOnServer(owner, group[0]), owner.id);
            return m != null && m.getLatitude() != null && m.getLatitude() == 46.31 && m.getLongitude() == 8.41;
        });

        // A packet of another group's radio is dropped.
        rider.put("lat", 47.0);
        i.putExtra("riders_json", new JSONArray().put(rider).toString());
        i.putExtra("group_id_hash", (int) crc.getValue() + 1);
        RuntimeEnvironment.getApplication().sendBroadcast(i);
        // Gives the receiver time to handle the broadcast before the member list is checked.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The owner is still at 46.31, so the packet for the other group changed nothing.
        assertEquals(46.31, gsm.getLastMembers().stream()
                .filter(m -> owner.id.equals(m.getUserId())).findFirst().get().getLatitude(), 0.0);
    }

    /**
     * The radio frequency region sent to the companion app follows my position, moving from Busan
     * to Fukuoka and back.
     */
    @Test
    public void theRadioRegionFollowsTheFerryBetweenBusanAndFukuoka() throws Exception {
        ride();
        // The first GPS position comes before joining, so the region can be chosen as soon as the
        // group is active.
        gpsFix(35.10, 129.04);
        join(c, group);
        // Each region check waits for the region text of the newest frequency broadcast to change.
        Shots.waitFor("Korean radio settings", 20000, () -> "Korea 920MHz".equals(radioRegion()));
        gpsFix(33.59, 130.40);
        Shots.waitFor("Japanese radio settings", 20000, () -> "Japan 920MHz".equals(radioRegion()));
        gpsFix(35.10, 129.04);
        Shots.waitFor("Korean radio settings again", 20000, () -> "Korea 920MHz".equals(radioRegion()));
    }

    /** The region of the last frequency setting the app sent to the companion radio app. */
    static String radioRegion() {
        // Walks every broadcast the application has sent, oldest first, keeping the region of the
        // last frequency setting. Returns null if no frequency setting was ever sent. The list is
        // copied before the walk.
        String region = null;
        for (Intent i : new ArrayList<>(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())) {
            if (LoraGroupBridge.ACTION_SET_FREQUENCY.equals(i.getAction())) region = i.getStringExtra("region_desc");
        }
        return region;
    }

    /**
     * Another device of my account claims position posting, so my app pauses posting and shows the
     * conflict. Tapping claim on this device resumes posting.
     */
    @Test
    public void anotherDeviceOfTheAccountPausesPostingUntilThisOneClaimsIt() throws Exception {
        Rider owner = register("Owner");
        Rider me = register("Me");
        String[] group = groupWithInviteLink(owner);
        // ANDROID_ID is set to "phone-1" before the app starts, so the app reads this device id
        // from the start, and it differs from the tablet's id below.
        android.provider.Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID, "phone-1");
        ActivityController<MainActivity> c = startSignedIn(me);
        GroupSessionManager gsm = join(c, group);
        gpsFix(46.1, 8.2);
        gsm.setSharingLocation(true);
        Shots.waitFor("my position", 20000, () -> {
            HubGroupMember m = member(membersOnServer(owner, group[0]), me.id);
            return m != null && m.getLatitude() != null && m.getLatitude() == 46.1;
        });

        // My other device claims the account's position posting.
        hub(me, "/location-update", new JSONObject().put("data", new JSONObject().put("_id", me.id)
                .put("location", "45.5,7.5").put("share_location", true).put("last_update", System.currentTimeMillis())
                .put("device_id", "garage-tablet").put("device_name", "Garage tablet").put("force_claim", true)));
        // My next post is refused: posting pauses and I am told.
        gpsFix(46.15, 8.25);
        Shots.waitFor("the conflict", 20000, gsm::isServerPostPausedByConflict);
        // The conflict notice on screen names the device that claimed posting.
        assertNotNull(Shots.find(c.get().getWindow().getDecorView(),
                c.get().getString(R.string.map_group_device_conflict, "Garage tablet")));

        // Taking it back on this device posts again with force_claim.
        Shots.tap(c.get(), R.string.map_group_device_claim);
        // After the claim, my newest position 46.15 reaches the server.
        Shots.waitFor("my position again", 20000, () -> {
            HubGroupMember m = member(membersOnServer(owner, group[0]), me.id);
            return m != null && m.getLatitude() != null && m.getLatitude() == 46.15;
        });
        assertTrue(!gsm.isServerPostPausedByConflict());
    }

    /**
     * Instance state that ride() fills. JUnit creates a new test-class instance for each test, so
     * no test sees another test's riders.
     */
    Rider owner, me;
    String[] group;
    ActivityController<MainActivity> c;

    /** The owner's group with an invite link, and me signed in on the started app. */
    void ride() throws Exception {
        owner = register("Owner");
        me = register("Me");
        group = groupWithInviteLink(owner);
        c = startSignedIn(me);
    }

    /**
     * A long press on the map's group button turns my location sharing on and off through its
     * menu. A single tap opens the hub at its Groups place.
     */
    @Test
    public void theGroupButtonSwitchesMySharingAndShowsTheGroup() throws Exception {
        ride();
        join(c, group);
        android.view.View button = mapOpen(c);
        // A GPS position exists before sharing starts, so the first post has a position to send.
        gpsFix(46.1, 8.2);

        // Holding the button turns my location sharing on, and off again.
        button.performLongClick();
        Shots.tap(c.get(), R.string.map_group_sharing_start);
        Shots.waitFor("me at the owner's", 20000, () -> {
            HubGroupMember m = member(membersOnServer(owner, group[0]), me.id);
            return m.isSharingLocation() && m.getLatitude() != null && m.getLatitude() == 46.1;
        });
        button.performLongClick();
        Shots.tap(c.get(), R.string.map_group_sharing_stop);
        Shots.waitFor("me no longer sharing", 20000, () -> !member(membersOnServer(owner, group[0]), me.id).isSharingLocation());

        // A tap shows the group: the hub at its Groups place.
        button.performClick();
        // Gives the hub screen time to open before its text is searched for.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        assertNotNull(Shots.find(c.get().getWindow().getDecorView(), c.get().getString(R.string.hub_groups_desc)));
    }

    @Test
    public void theGroupsGpxAndDrawingsSetByAnotherMemberAreOnMyMap() throws Exception {
        ride();
        // The owner shares a GPX of his hub library, makes it the group's GPX and marks the fuel stop.
        AtomicReference<String> gpxId = new AtomicReference<>();
        // A three-point track from 46.00, 8.00 to 46.02, 8.02, uploaded to the owner's hub
        // library.
        owner.api.uploadGpxFile(("<?xml version=\"1.0\"?><gpx version=\"1.1\" creator=\"test\"><trk><trkseg>"
                + "<trkpt lat=\"46.00\" lon=\"8.00\"/><trkpt lat=\"46.01\" lon=\"8.01\"/><trkpt lat=\"46.02\" lon=\"8.02\"/>"
                + "</trkseg></trk></gpx>").getBytes(), "col.gpx", null, new HubApiService.UploadCallback() {
            @Override public void onSuccess(String id, long modifyOn) { gpxId.set(id); }
            @Override public void onError(String error) { throw new AssertionError(error); }
        });
        Shots.waitFor("upload", 20000, () -> gpxId.get() != null);
        String base = "/groups/" + group[0];
        // The GPX is shared into the group, and the id of the shared entry, not the upload id, is
        // what set_active_gpx takes next.
        JSONObject shared = hub(owner, base + "/gpx", new JSONObject().put("action", "share_gpx")
                .put("gpx_id", gpxId.get()).put("idempotent", 1)).getJSONObject("shared_gpx");
        hub(owner, base, new JSONObject().put("action", "set_active_gpx").put("shared_id", shared.getString("id")));
        // A marker drawing at 46.3, 8.4 titled "Fuel" with a color.
        hub(owner, base + "/drawings", new JSONObject().put("action", "save").put("drawing_type", "marker")
                .put("drawing_data", new JSONObject().put("lat", 46.3).put("lng", 8.4)).put("color", "#ff5252").put("title", "Fuel"));

        // I join the ride: both come onto my map.
        join(c, group);
        mapOpen(c);
        com.renvaren.dmdplayground.map.gpx.GpxMapLayerManager layers = layers();
        org.oscim.map.Map map = DMDApplication.getModulesManager().getMapModule().getMap();
        Shots.waitFor("the group's GPX and drawing on my map", 20000, () -> {
            boolean track = false;
            for (org.oscim.layers.Layer l : map.layers()) {
                // The track is recognized as any path layer with three points whose third point
                // has latitude 46.02, the last point of the uploaded track.
                track |= l instanceof org.oscim.layers.PathLayer && ((org.oscim.layers.PathLayer) l).getPoints().size() == 3
                        && ((org.oscim.layers.PathLayer) l).getPoints().get(2).getLatitude() == 46.02;
            }
            return track && layers.getGroupDrawingLayers().size() == 1;
        });
        // The single drawing layer is an ItemizedLayer whose first item is the fuel marker.
        org.oscim.layers.marker.MarkerItem fuel = (org.oscim.layers.marker.MarkerItem)
                ((org.oscim.layers.marker.ItemizedLayer) layers.getGroupDrawingLayers().get(0)).getItemList().get(0);
        assertEquals("Fuel", fuel.getTitle());
        assertEquals(46.3, fuel.getPoint().getLatitude(), 1e-6);
        assertTrue(map.layers().contains(layers.getGroupDrawingLayers().get(0)));
    }

    /** The group's drawings as the server lists them to {@code rider}. */
    static List<HubGroupDrawing> drawingsOnServer(Rider rider, String groupId) throws Exception {
        // Lists the group's drawings as the given rider and waits for the answer; an error fails
        // the test from the callback.
        AtomicReference<List<HubGroupDrawing>> out = new AtomicReference<>();
        rider.api.listGroupDrawings(groupId, new HubApiService.GroupDrawingsCallback() {
            @Override public void onSuccess(List<HubGroupDrawing> d, boolean canCreate) { out.set(d); }
            @Override public void onError(String error) { throw new AssertionError(error); }
        });
        Shots.waitFor("drawings", 20000, () -> out.get() != null);
        return out.get();
    }

    @Test
    public void aLineIDrawOnTheGroupMapReachesTheOtherMemberUntilIEraseIt() throws Exception {
        ride();
        join(c, group);
        mapOpen(c).performLongClick();
        Shots.tap(c.get(), R.string.map_group_draw);
        Shots.tap(c.get(), R.string.hub_group_draw_polyline);
        // The map's private interaction listener is fetched so that map taps can be fed as
        // coordinates, without touch events.
        Field f = com.renvaren.dmdplayground.map.Map.class.getDeclaredField("interactionListener");
        f.setAccessible(true);
        com.renvaren.dmdplayground.map.Map.MapInteractionListener map = (com.renvaren.dmdplayground.map.Map.MapInteractionListener)
                f.get(DMDApplication.getModulesManager().getMapModule());
        // Two taps set the line's two vertices, the second at 46.25, 8.35.
        map.onMapSingleTap(new org.oscim.core.GeoPoint(46.2, 8.3));
        map.onMapSingleTap(new org.oscim.core.GeoPoint(46.25, 8.35));
        // The tick ends the line, and the save button stores it in the group.
        Shots.tap(c.get(), "✓");
        Shots.tap(c.get(), R.string.hub_group_draw_save);

        // The owner's app lists my line; my map shows it.
        com.renvaren.dmdplayground.map.gpx.GpxMapLayerManager layers = layers();
        Shots.waitFor("my line", 20000, () -> layers.getGroupDrawingLayers().size() == 1);
        List<HubGroupDrawing> drawings = drawingsOnServer(owner, group[0]);
        assertEquals(1, drawings.size());
        assertEquals("polyline", drawings.get(0).getDrawingType());
        // The stored drawing data holds the second vertex's latitude.
        assertTrue(drawings.get(0).getDrawingData().contains("46.25"));

        // The eraser takes it off my map and off the group's.
        Shots.tap(c.get(), R.string.hub_group_draw_delete);
        map.onMapSingleTap(new org.oscim.core.GeoPoint(46.2, 8.3));
        Shots.tap(c.get(), R.string.hub_group_draw_delete); // the confirmation
        // My map drops the drawing layer, and the server's list is empty afterwards.
        Shots.waitFor("my line gone", 20000, () -> layers.getGroupDrawingLayers().isEmpty());
        assertTrue(drawingsOnServer(owner, group[0]).isEmpty());
    }

    /**
     * An invite token the server never issued leads to a refusal shown on the toast card, and no
     * group becomes active.
     */
    @Test
    public void anUnknownInviteTokenJoinsNothing() throws Exception {
        Rider me = register("Me");
        ActivityController<MainActivity> c = startSignedIn(me);
        c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("dmdhub://join?t=ABCDEFGHIJKLMNOPQRSTUV")));
        // The toast card's title view is a private ModulesManager field, so it is read by
        // reflection.
        Field title = ModulesManager.class.getDeclaredField("toastTitle");
        title.setAccessible(true);
        Shots.waitFor("the refusal on the toast card", 20000, () -> {
            try {
                Object t = title.get(DMDApplication.getModulesManager());
                // The title counts as shown once the field holds a TextView whose text equals the
                // Groups title string.
                return t != null && c.get().getString(R.string.hub_groups)
                        .contentEquals(((android.widget.TextView) t).getText());
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        // The group session has no active group after the refusal.
        assertNull(DMDApplication.getModulesManager().getGroupSessionManager().getActiveGroupId());
    }
}
