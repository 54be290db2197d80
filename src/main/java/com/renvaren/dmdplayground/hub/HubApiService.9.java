package com.renvaren.dmdplayground.hub;

import android.os.Handler;
import android.util.Log;

import com.renvaren.dmdplayground.hub.groups.HubGroup;
import com.renvaren.dmdplayground.hub.groups.HubGroupChatMessage;
import com.renvaren.dmdplayground.hub.groups.HubGroupDrawing;
import com.renvaren.dmdplayground.hub.groups.HubGroupEvent;
import com.renvaren.dmdplayground.hub.groups.HubGroupFile;
import com.renvaren.dmdplayground.hub.groups.HubGroupFolder;
import com.renvaren.dmdplayground.hub.groups.HubGroupInvite;
import com.renvaren.dmdplayground.hub.groups.HubGroupMember;
import com.renvaren.dmdplayground.hub.groups.HubGroupPendingInvite;
import com.renvaren.dmdplayground.hub.groups.HubGroupSharedGpx;
import com.renvaren.dmdplayground.hub.groups.HubGroupSharedLocation;
import com.renvaren.dmdplayground.hub.navigate.HubGpxItem;
import com.renvaren.dmdplayground.hub.navigate.HubLocationItem;
import com.renvaren.dmdplayground.hub.navigate.HubServiceItem;
import com.renvaren.dmdplayground.hub.navigate.HubSignatureTrackItem;
import com.renvaren.dmdplayground.hub.social.HubEvent;
import com.renvaren.dmdplayground.hub.social.HubFeedPost;
import com.renvaren.dmdplayground.hub.social.HubNewsArticle;
import com.renvaren.dmdplayground.hub.social.HubVideo;
import com.renvaren.dmdplayground.utils.HubHttpClient;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * HTTP client service for the DMD-HUB REST API.
 * <p>
 * All network operations run on background threads; callbacks are posted to the main thread.
 */
public class HubApiService {

    private final Handler mainHandler;
    private final ExecutorService executor;

    // Separate executor for tracking and sync calls (location updates, LoRa relay, custom layers).
    private final ExecutorService backgroundExecutor;

    /**
     * Volatile because the token is set and read on different threads; worker tasks read it when
     * they build the Authorization header.
     */
    private volatile String authToken;
    /**
     * Volatile so worker threads see the flag set by destroy(). The interrupted-I/O handlers check
     * it to stay silent during teardown instead of reporting errors.
     */
    private volatile boolean shuttingDown = false;

    // ================================================================
    // Callbacks
    // ================================================================

    public interface AuthCallback {
        void onSuccess(String token, String userId, HubUser user);

        void onError(String error);
    }

    public interface SimpleCallback {
        void onSuccess(String message);

        void onError(String error);
    }

    public interface ProfileCallback {
        void onSuccess(HubUser user);

        void onError(String error);
    }

    public interface GpxListCallback {
        void onSuccess(List<HubGpxFolder> folders, List<HubGpxFile> files,
                       List<HubGpxBreadcrumb> breadcrumbs, Integer totalCount);

        void onError(String error);
    }

    public interface PrerenderSaveCallback {
        void onSuccess(long gpxFileId);

        void onError(String error);
    }

    public static class ShareLinkOptions {
        public boolean downloadMode = false;
        public long availableFromSec = 0L;
        public long linkExpiresSec = 0L;
        public long accessExpiresSec = 0L;
        public int maxDownloadsPerUser = 0;
        public int maxCollections = 0;
    }

    public interface ShareLinkCallback {
        void onSuccess(String shareUrl);

        void onError(String error);
    }

    public interface ShareLinkListCallback {
        void onSuccess(List<HubShareLink> links);

        void onError(String error);
    }

    public interface CommunityCountCallback {
        void onSuccess(int count);

        void onError(String error);
    }

    public interface CollectedGpxCallback {
        void onSuccess(List<HubGpxFile> files);

        void onError(String error);
    }

    public interface TagsCallback {
        void onSuccess(List<String> tags);

        void onError(String error);
    }

    public interface RoadbookListCallback {
        void onSuccess(List<HubRoadbook> roadbooks);

        void onError(String error);
    }

    public interface GpxDownloadCallback {
        void onSuccess(InputStream data, String checksum);

        void onError(String error);
    }

    public interface UploadCallback {
        void onSuccess(String url, long bytes);

        void onError(String error);
    }

    public interface ImageUploadCallback {
        void onSuccess(String url);

        void onError(String error);
    }

    public interface CreateFolderCallback {
        void onSuccess(int folderId, String name);

        void onError(String error);
    }

    public interface FeedCallback {
        void onSuccess(List<HubFeedPost> posts, boolean hasMore);

        void onError(String error);
    }

    public interface LikeCallback {
        void onSuccess(boolean liked, int likeCount);

        void onError(String error);
    }

    public interface NewsCallback {
        void onSuccess(List<HubNewsArticle> articles, boolean hasMore);

        void onError(String error);
    }

    public interface PublicGpxCallback {
        void onSuccess(List<HubGpxItem> items, boolean hasMore);

        void onError(String error);
    }

    public interface PublicLocationCallback {
        void onSuccess(List<HubLocationItem> items, boolean hasMore);

        void onError(String error);
    }

    public interface NavigateDetailCallback<T> {
        void onSuccess(T item);

        void onError(String error);
    }

    public interface PublicSignatureTracksCallback {
        void onSuccess(List<HubSignatureTrackItem> items, boolean hasMore);

        void onError(String error);
    }

    public interface PublicServiceCallback {
        void onSuccess(List<HubServiceItem> items, boolean hasMore);

        void onError(String error);
    }

    public interface EventsCallback {
        void onSuccess(List<HubEvent> events, boolean hasMore);

        void onError(String error);
    }

    public interface EventDetailCallback {
        void onSuccess(HubEvent event);

        void onError(String error);
    }

    public interface AttendanceCallback {
        void onSuccess(boolean attending, int attendeeCount);

        void onError(String error);
    }

    public interface GpxCollectionCallback {
        void onSuccess(boolean collected, int collectedCount);

        void onError(String error);
    }

    public interface LocationFavoriteCallback {
        void onSuccess(boolean favorite);

        void onError(String error);
    }

    public interface VideosCallback {
        void onSuccess(List<HubVideo> videos, boolean hasMore);

        void onError(String error);
    }

    public interface NewsDetailCallback {
        void onSuccess(HubNewsArticle article);

        void onError(String error);
    }

    public interface CommentsCallback {
        void onSuccess(JSONArray comments);

        void onError(String error);
    }

    public interface PostCommentCallback {
        void onSuccess();

        void onError(String error);
    }

    public interface NotificationsCallback {
        void onSuccess(JSONArray notifications);

        void onError(String error);
    }

    public interface GpxReviewsCallback {
        void onSuccess(JSONObject reviews);

        void onError(String error);
    }

    public interface GpxReviewMutationCallback {
        void onSuccess(JSONObject result);

        void onError(String error);
    }

    public void postLocationUpdate(String userId, double lat, double lon,
                                   float speed, boolean shareLocation, String activeGroupId,
                                   boolean help, boolean forceClaim, SimpleCallback callback) {
        // Runs on backgroundExecutor, so frequent location posts never queue behind the
        // user-facing calls on executor.
        backgroundExecutor.execute(() -> {
            try {
                JSONObject data = new JSONObject();
                data.put("_id", userId);
                // Sent as one "lat,lon" string, not two numbers. For example, 48.85 and 2.35
                // become "48.85,2.35".
                data.put("location", lat + "," + lon);
                data.put("speed", speed);
                data.put("share_location", shareLocation);
                // Client wall-clock time in epoch milliseconds, not a server timestamp.
                data.put("last_update", System.currentTimeMillis());
                data.put("help", help);
                // The key is left out entirely when no group is active, rather than sent as null.
                if (activeGroupId != null) data.put("active_group_id", activeGroupId);
                data.put("device_id", getDeviceId());
                data.put("device_name", getDeviceName());
                // The key is present only when claiming. A normal update never carries
                // force_claim=false.
                if (forceClaim) data.put("force_claim", true);

                JSONObject body = new JSONObject();
                body.put("data", data);

                post("/location-update", body);

                if (callback != null) mainHandler.post(() -> callback.onSuccess("Location updated"));

            } catch (java.io.InterruptedIOException e) {
                // Once destroy() has run, an interrupted call ends quietly and the callback is
                // never invoked. The UI may already be gone by then.
                if (shuttingDown) {
                    Log.d("HubApiService", "postLocationUpdate interrupted on shutdown");
                    return;
                }
                // SocketTimeoutException is a subclass of InterruptedIOException, so timeouts
                // outside shutdown land here. With no callback, such a timeout is neither logged
                // nor reported.
                if (callback != null) {
                    logApiException("postLocationUpdate timed out", e);
                    mainHandler.post(() -> callback.onError(e.getMessage()));
                }
            } catch (Exception e) {
                String msg = e.getMessage();
                if (e instanceof HttpStatusException) {
                    // A 409 is reported as "device_conflict" or "device_conflict|<active device name>".
                    HttpStatusException hse = (HttpStatusException) e;
                    if (hse.code == 409) {
                        // Callers match the "device_conflict" prefix and split on '|'. For
                        // example, a 409 with active device "Garage tablet" yields
                        // "device_conflict|Garage tablet", and a 409 with no name yields plain
                        // "device_conflict".
                        msg = hse.activeDeviceName.isEmpty() ? "device_conflict" : "device_conflict|" + hse.activeDeviceName;
                        Log.d("HubApiService", "postLocationUpdate: device_conflict (" + msg + ")");
                    } else if (msg != null && msg.contains("device_conflict")) {
                        Log.d("HubApiService", "postLocationUpdate: device_conflict (" + msg + ")");
                    } else {
                        logApiException("postLocationUpdate error", e);
                    }
                } else if (msg != null && msg.contains("device_conflict")) {
                    Log.d("HubApiService", "postLocationUpdate: device_conflict (" + msg + ")");
                } else {
                    logApiException("postLocationUpdate error", e);
                }
                if (callback != null) {
                    // msg is reassigned above, so the lambda needs this effectively-final copy.
                    final String m = msg;
                    mainHandler.post(() -> callback.onError(m));
                }
            }
        });
    }

    /**
     * Relays one group member's position received over LoRa to the server
     * (relay_user_id + group_id sent explicitly). Fire-and-forget on backgroundExecutor;
     * no-op when the user id or group id is missing.
     */
    public void relayLoraUserToServer(String relayUserId, double lat, double lon, double speed,
                                      boolean needsHelp, String groupId, long positionEpochMs,
                                      Runnable onRelayed) {
        // Checked before scheduling, so nothing is queued and onRelayed never runs when either id
        // is missing or empty.
        if (relayUserId == null || relayUserId.isEmpty() || groupId == null || groupId.isEmpty()) return;
        backgroundExecutor.execute(() -> {
            try {
                JSONObject data = new JSONObject();
                data.put("relay_user_id", relayUserId);
                data.put("group_id", groupId);
                data.put("lat", lat);
                data.put("lon", lon);
                data.put("speed", speed);
                data.put("needs_help", needsHelp);
                // Sent only when positive. A value of 0 or less leaves the key out rather than
                // sending a zero epoch.
                if (positionEpochMs > 0L) data.put("position_epoch_ms", positionEpochMs);

                // Unlike /location-update, the fields go at the top level with no "data" wrapper.
                RequestBody body = RequestBody.create(data.toString(),
                        MediaType.get("application/json; charset=utf-8"));
                // Built by hand with a full URL, so the Accept, User-Agent and Authorization
                // headers must all be added here.
                Request.Builder builder = new Request.Builder()
                        .url("https://service.trailsync.example/api/lora_relay.php")
                        .addHeader("Accept", "application/json")
                        .addHeader("User-Agent", "DMD-HUB-Android/1.0")
                        .post(body);
                // With no token, the request goes out with no Authorization header at all.
                if (authToken != null) builder.addHeader("Authorization", "Bearer " + authToken);

                // callTimeout (20 s) bounds the whole call, so the 30 s read timeout can never be
                // reached in full. try-with-resources closes the response on every path.
                try (Response response = HubHttpClient.newBuilder()
                        .connectTimeout(15000L, TimeUnit.MILLISECONDS)
                        .readTimeout(30000L, TimeUnit.MILLISECONDS)
                        .callTimeout(20000L, TimeUnit.MILLISECONDS)
                        .build().newCall(builder.build()).execute()) {
                    // Any non-2xx status is only logged. onRelayed runs only after a successful
                    // response.
                    if (!response.isSuccessful()) {
                        Log.w("HubApiService", "relayLoraUserToServer: HTTP " + response.code() + " for " + relayUserId);
                    } else if (onRelayed != null) {
                        mainHandler.post(onRelayed);
                    }
                }
            } catch (java.io.InterruptedIOException e) {
                Log.d("HubApiService", "relayLoraUserToServer interrupted on shutdown");
            } catch (Exception e) {
                logApiException("relayLoraUserToServer error", e);
            }
        });
    }

    public void postShareLocationStopped(String userId, String activeGroupId) {
        // Fire-and-forget: no callback, and nothing is scheduled for a null or empty user id.
        if (userId == null || userId.isEmpty()) return;
        backgroundExecutor.execute(() -> {
            try {
                JSONObject data = new JSONObject();
                data.put("_id", userId);
                // Carries no location or speed. share_location=false is the whole message, stamped
                // with the same device fields as a normal update.
                data.put("share_location", false);
                data.put("last_update", System.currentTimeMillis());
                if (activeGroupId != null) data.put("active_group_id", activeGroupId);
                data.put("device_id", getDeviceId());
                data.put("device_name", getDeviceName());
                JSONObject body = new JSONObject();
                body.put("data", data);
                // The response body is ignored, and errors are only logged.
                post("/location-update", body);
            } catch (java.io.InterruptedIOException e) {
                Log.d("HubApiService", "postShareLocationStopped interrupted on shutdown");
            } catch (Exception e) {
                logApiException("postShareLocationStopped error", e);
            }
        });
    }

    // ================================================================
    // Custom Layers API
    // ================================================================

    /**
     * Callbacks pour la synchro des calques personnalisés.
     */
    public interface CustomLayersCallback {
        /** @param layers tableau JSON de calques personnalisés (peut être vide) */
        void onSuccess(JSONArray layers);

        void onError(String error);
    }

    /**
     * GET /custom-layers : récupère les calques personnalisés de l'utilisateur.
     * Retourne un JSONArray (vide si absent).
     */
    public void getCustomLayers(CustomLayersCallback callback) {
        backgroundExecutor.execute(() -> {
            try {
                // The request runs on backgroundExecutor alongside the other sync calls.
                String response = get("/custom-layers");
                JSONObject json = new JSONObject(response);
                JSONArray layers = json.optJSONArray("layers");
                // A response without a "layers" array counts as success with an empty list, not as
                // an error.
                if (layers == null) layers = new JSONArray();
                final JSONArray result = layers;
                // callback is required here. Unlike saveCustomLayers, it is used without a null
                // check.
                mainHandler.post(() -> callback.onSuccess(result));
            } catch (Exception e) {
                logApiException("getCustomLayers error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    /**
     * POST /custom-layers : enregistre les calques personnalisés de l'utilisateur.
     * @param layers tableau JSON de calques
     * @param callback retour asynchrone (succès = nombre de calques enregistrés, erreur = message)
     */
    public void saveCustomLayers(JSONArray layers, SimpleCallback callback) {
        backgroundExecutor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("layers", layers);
                String response = post("/custom-layers", body);
                JSONObject json = new JSONObject(response);
                // Falls back to the number of layers sent when the server omits "count". For
                // example, sending 3 layers and getting {} back reports "Saved 3 layers".
                int count = json.optInt("count", layers.length());
                if (callback != null) mainHandler.post(() -> callback.onSuccess("Saved " + count + " layers"));
            } catch (Exception e) {
                logApiException("saveCustomLayers error", e);
                if (callback != null) mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    public void setGroupActiveGPX(String groupId, String sharedId, SimpleCallback callback) {
        // A user-facing action, so it runs on executor rather than backgroundExecutor.
        executor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("action", "set_active_gpx");
                body.put("shared_id", sharedId);
                // groupId goes straight into the path, so it must already be a valid path segment.
                String response = post("/groups/" + groupId, body);
                // The server message is preferred; "Active GPX set" is shown when the response has
                // none.
                String message = new JSONObject(response).optString("message", "Active GPX set");
                mainHandler.post(() -> callback.onSuccess(message));
            } catch (Exception e) {
                logApiException("setGroupActiveGPX error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    public void destroy() {
        // Set before the executors are stopped, so tasks interrupted by shutdownNow() already see
        // the flag and suppress their error reporting.
        shuttingDown = true;
        // shutdownNow() interrupts running tasks and drops queued ones. Executors cannot be
        // restarted, so any later call on this instance is rejected.
        executor.shutdownNow();
        backgroundExecutor.shutdownNow();
    }

    // ================================================================
    // Internal helpers
    // ================================================================

    /** Exception for rate-limited requests. */
    public static final class RateLimitedException extends IOException {
        RateLimitedException(String message) {
            super(message);
        }
    }

    /** Exception for non-OK HTTP responses - preserves the status for typed mapping. */
    public static final class HttpStatusException extends IOException {
        /**
         * The raw HTTP status. postLocationUpdate maps 409 to a device conflict.
         */
        public final int code;
        /** Name of the active device reported with a 409 device_conflict; empty if absent. */
        public final String activeDeviceName;
        HttpStatusException(int code, String message, String activeDeviceName) {
            super(message);
            this.code = code;
            // Normalised to "" so callers can test isEmpty() without a null check.
            this.activeDeviceName = activeDeviceName != null ? activeDeviceName : "";
        }
    }

    /** InputStream wrapper that closes the underlying OkHttp ResponseBody when the stream is closed. */
    private static class ResponseBodyInputStream extends InputStream {
        private final ResponseBody body;
        private final InputStream delegate;
        /**
         * Takes ownership of body. Whoever receives this stream must close it to release the HTTP
         * response.
         */
        ResponseBodyInputStream(ResponseBody body) {
            this.body = body;
            // The byte stream is obtained once and reused for every read.
            this.delegate = body.byteStream();
        }
        @Override public int read() throws IOException { return delegate.read(); }
        @Override public int read(byte[] b, int off, int len) throws IOException { return delegate.read(b, off, len); }
        @Override public int available() throws IOException { return delegate.available(); }
        @Override public void close() throws IOException {
            // The finally block closes the ResponseBody even when closing the delegate throws.
            try { delegate.close(); } finally { body.close(); }
        }
    }

    // ================================================================
    // Nearby riders discovery
    // ================================================================

    public interface NearbyRidersCallback {
        void onSuccess(List<HubNearbyRider> riders);

        void onError(String error);
    }

    public static class HubNearbyRider {
        public String userId = "";
        public String name = "";
        public String avatarUrl = "";
        public int distanceM = 0;
    }

    // ================================================================
    // Group invite preview + join
    // ================================================================

    public interface InvitePreviewCallback {
        void onSuccess(HubGroupInvitePreview preview);

        void onError(String error);
    }

    public interface InviteJoinCallback {
        void onSuccess(String groupId, String groupName, boolean alreadyMember);

        void onError(String error);
    }

    public static class HubGroupInvitePreview {
        public String token = "";
        public String groupId = "";
        public String groupName = "";
        public String groupImageUrl = "";
        public String description = "";
        public int memberCount = 0;
        public boolean alreadyMember = false;
        /**
         * Boxed so it can be null, unlike useCount, which always has a value (0 by default).
         */
        public Long expiresAt;
        public Integer maxUses;
        public int useCount = 0;
    }

    // ================================================================
    // Group chat
    // ================================================================

    public interface GroupChatCallback {
        void onSuccess(List<HubGroupChatMessage> messages, int unreadCount, int total, boolean hasMore);

        void onError(String error);
    }

    public interface GroupChatSendCallback {
        void onSuccess(HubGroupChatMessage message);

        void onError(String error);
    }

    public interface GroupUnreadCallback {
        void onSuccess(List<org.json.JSONObject> rows, int totalUnread);

        void onError(String error);
    }

    // ================================================================
    // Group Drawings
    // ================================================================

    public interface GroupDrawingsCallback {
        void onSuccess(List<HubGroupDrawing> drawings, boolean hasMore);

        void onError(String error);
    }

    public interface KeywordCheckCallback {
        void onResult(List<String> availableKeywords, String reason);

        void onError(String error);
    }

    public interface GroupFileListCallback {
        void onSuccess(List<HubGroupFile> files, List<HubGroupFolder> folders, List<HubGpxBreadcrumb> breadcrumb);

        void onError(String error);
    }

    public interface SharedGpxIdCallback {
        void onSuccess(int fileId);

        void onError(String error);
    }

    public interface FileDownloadCallback {
        void onSuccess(byte[] data, String filename, String contentType);

        void onError(String error);
    }

    public interface EventCallback {
        void onSuccess(HubGroupEvent event);

        void onError(String error);
    }

    public interface SharedLocationCallback {
        void onSuccess(HubGroupSharedLocation location);

        void onError(String error);
    }

    public interface GroupDrawingCallback {
        void onSuccess(HubGroupDrawing drawing);

        void onError(String error);
    }

    public interface SyncCursorCallback {
        void onSuccess(Map<String, Long> cursors);

        void onError(String error);
    }

    public interface LocationListCallback {
        void onSuccess(List<HubLocation> locations);

        void onError(String error);
    }

    public interface CreateLocationCallback {
        void onSuccess(String location_id);

        void onError(String error);
    }

    public interface NavDestCallback {
        /**
         * Exactly one of the three methods is the outcome. onNoDestination is a separate case from
         * an error.
         */
        void onDestinationAvailable(String name, double lat, double lon, String destinationId);

        void onError(String error);

        void onNoDestination();
    }

    // ================================================================
    // Navigate
    // ================================================================

    public interface DuplicateCheckCallback {
        void onResult(List<String> matchedKeywords);

        void onError(String error);
    }

    // ================================================================
    // Groups (Group Mode framework)
    // ================================================================

    public interface GroupListCallback {
        void onSuccess(List<HubGroup> activeGroups, List<HubGroup> traskedGroups,
                       List<HubGroupInvite> invites);

        void onError(String error);
    }

    public interface GroupDetailCallback {
        void onSuccess(HubGroup group, String myRole, String myStatus,
                       List<HubGroupMember> members,
                       List<HubGroupPendingInvite> pendingInvites,
                       List<HubGroupSharedGpx> sharedGpx,
                       List<HubGroupSharedLocation> sharedLocations,
                       List<HubGroupEvent> events,
                       String notes);

        void onError(String error);
    }

    public interface GroupMembersCallback {
        void onSuccess(List<HubGroupMember> members, String myRole, boolean viewerIsMemberVisible);

        void onError(String error);
    }

    public interface GroupCreateCallback {
        void onSuccess(HubGroup group);

        void onError(String error);
    }

    /**
     * Group invite-link model.
     */
    public static class HubGroupInviteLink {
        public String id = "";
        public String token = "";
        public String shareUrl = "";
        /**
         * Boxed, so a missing value is null rather than 0.
         */
        public Integer maxUses;
        public Long expiresAt;
        public int useCount = 0;
        public String createdAt = "";
    }

    public interface InviteLinkCallback {
        void onSuccess(HubGroupInviteLink link);

        void onError(String error);
    }

    public interface InviteLinkListCallback {
        void onSuccess(List<HubGroupInviteLink> links);

        void onError(String error);
    }

    /**
     * Invite-code availability response.
     */
    public static class HubInviteAvailability {
        public boolean available = false;
        public String code;
        public int radiusM = 0;
        public Long expiresAt;
        public final List<AddedGroup> added = new ArrayList<>();

        public static class AddedGroup {
            public String groupId = "";
            public String groupName = "";
        }
    }

    public interface InviteAvailabilityCallback {
        void onSuccess(HubInviteAvailability info);

        void onError(String error);
    }

    /**
     * Share link model.
     */
    public static class HubShareLink {
        public String token = "";
        public String shareUrl = "";
        /**
         * The timestamps are boxed and may be null. collectedCount and status always have a value.
         */
        public Long createdAt;
        public Long availableFrom;
        public Long linkExpires;
        public Long accessExpires;
        public boolean downloadMode = false;
        public Integer maxDownloadsPerUser;
        public Integer maxCollections;
        public int collectedCount = 0;
        /**
         * Defaults to "active" when no status is set.
         */
        public String status = "active";
    }
}
