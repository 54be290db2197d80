/*
 * Wraps the hub backend's HTTP API for the app. Each public method builds a JSON, query-string or
 * multipart request, runs it on one of two executors, parses the JSON reply and hands the result
 * to a callback, normally by posting to the main-thread Handler. Requests go through get, post,
 * delete and the multipart helpers, which build a fresh OkHttp client from
 * HubHttpClient.newBuilder with per-call timeouts and attach the bearer token held in authToken.
 * readResponse turns HTTP 429 into RateLimitedException and any other status of 400 or above into
 * HttpStatusException, so those failures reach each method's catch block. A four-thread pool
 * serves user-driven calls, and one background thread runs polling, sync and location uploads in
 * submission order. Group lists and group details are cached in SharedPreferences and replayed
 * when a later fetch fails, and destroy() stops both executors for good.
 */
package com.renvaren.dmdplayground.hub;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import com.renvaren.dmdplayground.R;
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
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * HubApiService
 *
 * HTTP client for the hub backend API.
 * Uses OkHttp with the work running on background executors and
 * results posted back onto the main thread via a Handler.
 */
public class HubApiService {

    /**
     * Result type for login, register and refreshToken. parseAuthResponse posts onSuccess with the
     * token pair and the parsed user; either token and the user may be null when the reply's data
     * object lacks them. Every failure, from transport errors to an explicit success:false,
     * arrives through onError on the main thread.
     */
    public interface AuthCallback {
        void onError(String message);

        void onSuccess(String accessToken, String refreshToken, HubUser user);
    }

    /**
     * Generic outcome callback. The String given to onSuccess is chosen by each calling method:
     * sometimes the server's message, sometimes a fixed phrase such as "Deleted", sometimes an
     * empty string. Callers should not branch on its content.
     */
    public interface SimpleCallback {
        void onError(String message);

        void onSuccess(String message);
    }

    /**
     * Delivers the user parsed by parseUser; getProfile is its only caller here.
     */
    public interface ProfileCallback {
        void onError(String message);

        void onSuccess(HubUser user);
    }

    /**
     * Filled by parseGpxListResponse for every folder-style listing (listMyGpx,
     * listShowOnMapFiles, listCommunityCollection). The three lists are never null, though they
     * may be empty; currentFolderId is null when the reply's currentFolder is missing or JSON
     * null.
     */
    public interface GpxListCallback {
        void onError(String message);

        void onSuccess(List<HubGpxFolder> folders, List<HubGpxFile> files, List<HubGpxBreadcrumb> breadcrumbs,
                       Integer currentFolderId);
    }

    /**
     * onSuccess always receives a non-empty URL; generateGpxShareLink turns an empty share_url
     * into an error.
     */
    public interface ShareLinkCallback {
        void onError(String message);

        void onSuccess(String shareUrl);
    }

    private static final String TAG = "HubApiService";
    /**
     * Exposed through getBaseUrl and used to derive RELAY_URL.
     */
    private static final String BASE_URL = "https://hub.example/api/ios";

    public static String getBaseUrl() {
        return BASE_URL;
    }

    /**
     * Derived by removing the "/api/ios" segment from BASE_URL and appending the relay script
     * path, so it names the relay script under the same host's API root.
     */
    private static final String RELAY_URL = BASE_URL.replace("/api/ios", "") + "/api/lora_relay.php";

    /**
     * SharedPreferences key under which getGroups stores the last /groups reply that parsed
     * successfully; GROUPS_CACHE_PREFS names the preference file shared with the group-detail
     * caches.
     */
    private static final String GROUPS_CACHE_KEY = "groups_response_json";
    private static final String GROUPS_CACHE_PREFS = "hub_api_cache";
    /**
     * Prefix for the per-group detail cache; getGroupDetail appends the group id, so group 42 is
     * stored under this prefix followed by 42 and each group has its own entry.
     */
    private static final String GROUP_DETAIL_CACHE_KEY_PREFIX = "group_detail_json_";
    /**
     * Core and maximum size of the interactive pool: up to four user-driven requests run at once
     * and any others wait in the pool's unbounded queue.
     */
    private static final int INTERACTIVE_LANE_THREADS = 4;

    /**
     * Timeouts in milliseconds. Connect bounds opening a connection, read bounds a single socket
     * read, and the call timeouts bound the whole request end to end, body included. With
     * CALL_TIMEOUT at 20 s a normal request ends before a stalled read could use its full 30 s.
     */
    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 30000;
    private static final int CALL_TIMEOUT = 20000;
    /**
     * Whole-call limit for checkNavigateToDestination, shorter than the standard CALL_TIMEOUT.
     */
    private static final int POLL_CALL_TIMEOUT = 10000;
    /**
     * Read and write limit for multipart uploads; UPLOAD_CALL_TIMEOUT then allows three minutes
     * for the whole upload, so a large file on a slow link can still finish.
     */
    private static final int UPLOAD_TIMEOUT = 60000;
    private static final int UPLOAD_CALL_TIMEOUT = 180000;
    /**
     * Whole-call limit for the GPX and roadbook content downloads. OkHttp's call timeout also
     * covers reading the response body, so a receiver streaming that content must finish within
     * this window.
     */
    private static final int DOWNLOAD_CALL_TIMEOUT = 60000;

    /**
     * Media type for every JSON body sent by post(); GPX_MEDIA_TYPE labels the gpx_file part of
     * GPX uploads and replacements.
     */
    private static final MediaType JSON_MEDIA_TYPE = MediaType.get("application/json; charset=utf-8");
    private static final MediaType GPX_MEDIA_TYPE = MediaType.get("application/gpx+xml");

    /**
     * Single-thread executor for background work, kept apart from the
     * interactive pool so long-running requests don't hold up interactive ones.
     */
    private final ExecutorService backgroundExecutor;
    /**
     * Application context, taken in the constructor so the service never keeps an Activity alive;
     * used for string resources, device metadata and the SharedPreferences caches.
     */
    private final Context context;
    /**
     * Bound to the main looper: callbacks posted through it run on the UI thread, in the order
     * they were posted.
     */
    private final Handler mainHandler;

    /**
     * Four-thread interactive pool; see the constructor for its queue and rejection policy.
     */
    private final ExecutorService executor;              // interactive lane
    /**
     * Bearer token read by each request builder at build time. It is volatile so a token set from
     * the UI thread is seen by worker threads on their next request. The request helpers skip the
     * Authorization header while it is null.
     */
    private volatile String authToken;
    /**
     * Set once by destroy(). refreshGroupMembers and postLocationUpdate read it to tell an
     * interruption caused by shutdown apart from a real timeout, and stay silent for the former.
     */
    private volatile boolean shuttingDown = false;

    /**
     * Builds both executors and the main-thread handler. Both pools use an unbounded
     * LinkedBlockingQueue, so execute() never rejects work while they run; the DiscardPolicy only
     * matters after shutdownNow, when submitted tasks are dropped without running and without any
     * exception, so their callbacks never fire.
     */
    public HubApiService(Context context) {
        this.context = context.getApplicationContext();
        this.executor = new ThreadPoolExecutor(
                INTERACTIVE_LANE_THREADS, INTERACTIVE_LANE_THREADS, 0L, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>(),
                new ThreadFactory() {
                    // Counter shared by the factory's threads, naming them hub-api-1, hub-api-2
                    // and so on.
                    private final AtomicInteger n = new AtomicInteger(1);
                    public Thread newThread(Runnable r) {
                        return new Thread(r, "hub-api-" + n.getAndIncrement());
                    }
                },
                new java.util.concurrent.ThreadPoolExecutor.DiscardPolicy());
        // One thread over an unbounded queue: background tasks run strictly one after another in
        // submission order. A slow sync delays later background calls but never holds up the
        // interactive pool.
        this.backgroundExecutor = new ThreadPoolExecutor(
                1, 1, 0L, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>(),
                r -> new Thread(r, "hub-api-bg"),
                new java.util.concurrent.ThreadPoolExecutor.DiscardPolicy());
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Replaces the token for requests built from now on; requests already built keep the header
     * they were given.
     */
    public void setAuthToken(String token) {
        this.authToken = token;
    }

    /**
     * True only for a non-null, non-empty token, so an empty string counts as signed out.
     */
    public boolean hasAuthToken() {
        return authToken != null && !authToken.isEmpty();
    }

    /**
     * Posts credentials plus device metadata to /auth/login. Any exception, including
     * HttpStatusException for a 4xx reply or RateLimitedException for 429, goes to postError,
     * which substitutes "Unknown error" for a null message.
     */
    public void login(String email, String password, AuthCallback callback) {
        executor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("email", email);
                body.put("password", password);
                // Adds device_id, device_name, platform, app_version and client to the request
                // body.
                putDeviceMeta(body);

                // authenticated=false keeps any stored token, possibly stale, out of the login
                // request.
                String response = post("/auth/login", body, false);
                // Posts onSuccess or onError itself; it runs on this worker thread, so a
                // JSONException it throws lands in the catch below and still produces exactly one
                // callback.
                parseAuthResponse(response, callback);
            } catch (Exception e) {
                logApiException("Login error", e);
                postError(callback, e.getMessage());
            }
        });
    }

    /**
     * Registers a new account. Unlike login, it sends only device_id and device_name rather than
     * the full putDeviceMeta set, and it passes confirm_password through as given; no comparison
     * with password happens here.
     */
    public void register(String name, String email, String password, String confirmPassword, AuthCallback callback) {
        executor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("name", name);
                body.put("email", email);
                body.put("password", password);
                body.put("confirm_password", confirmPassword);
                body.put("device_id", getDeviceId());
                body.put("device_name", getDeviceName());

                String response = post("/auth/register", body, false);
                parseAuthResponse(response, callback);
            } catch (Exception e) {
                logApiException("Register error", e);
                postError(callback, e.getMessage());
            }
        });
    }

    /**
     * Trades a refresh token for a new pair through the same unauthenticated post and
     * parseAuthResponse path as login, so a stored access token that has expired is never sent
     * with it.
     */
    public void refreshToken(String refreshToken, AuthCallback callback) {
        executor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("refresh_token", refreshToken);
                putDeviceMeta(body);

                String response = post("/auth/refresh", body, false);
                parseAuthResponse(response, callback);
            } catch (Exception e) {
                logApiException("Refresh token error", e);
                postError(callback, e.getMessage());
            }
        });
    }

    // ==================== FORGOT PASSWORD ====================

    /**
     * Requests a password reset for the given address. On success the
     * server's message is passed on as-is.
     */
    public void forgotPassword(String email, SimpleCallback callback) {
        // Only an explicit success:true counts as success here; a reply lacking the flag is
        // treated as a failure.
        executor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("email", email);

                String response = post("/auth/forgot-password", body, false);
                JSONObject json = new JSONObject(response);
                boolean success = json.optBoolean("success", false);
                String message = json.optString("message", "");
                if (success) {
                    mainHandler.post(() -> callback.onSuccess(message));
                } else {
                    // Error text falls back from error to message to "Request failed":
                    // {"success":false,"message":"No account"} gives "No account", and {} gives
                    // "Request failed".
                    String error = json.optString("error", json.optString("message", "Request failed"));
                    mainHandler.post(() -> callback.onError(error));
                }
            } catch (Exception e) {
                logApiException("Forgot password error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    // ==================== PROFILE ====================

    public void getProfile(ProfileCallback callback) {
        // Runs on the interactive lane with the stored token attached by get().
        executor.execute(() -> {
            try {
                String response = get("/user/me");
                JSONObject json = new JSONObject(response);
                // Accepts either a {"data":{...}} wrapper or a bare user object, since parseUser
                // reads the same keys from whichever object is chosen.
                JSONObject userObj = json.has("data") ? json.getJSONObject("data") : json;
                HubUser user = parseUser(userObj);
                mainHandler.post(() -> callback.onSuccess(user));
            } catch (Exception e) {
                logApiException("Get profile error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    // ==================== MY-GPX ====================

    public void listMyGpx(Integer folderId, String search, GpxListCallback callback) {
        // Interactive-lane shortcut with no extra parameters.
        listMyGpx(folderId, search, null, false, callback);
    }

    /** @param background true runs on backgroundExecutor instead of the
     * interactive executor. */
    public void listMyGpx(Integer folderId, String search, boolean background, GpxListCallback callback) {
        // Same request with a choice of lane and no extra parameters.
        listMyGpx(folderId, search, null, background, callback);
    }

    /** @param extraParams optional additional query params, appended when their value is non-empty */
    public void listMyGpx(Integer folderId, String search, java.util.Map<String, String> extraParams, GpxListCallback callback) {
        // Interactive-lane variant that accepts extra query parameters.
        listMyGpx(folderId, search, extraParams, false, callback);
    }

    /** Same as the 4-arg variant above plus a background flag. */
    public void listMyGpx(Integer folderId, String search, java.util.Map<String, String> extraParams,
                          boolean background, GpxListCallback callback) {
        // Chooses the lane: background calls queue behind other work on the single background
        // thread, interactive ones share the four-thread pool.
        java.util.concurrent.ExecutorService target = background ? backgroundExecutor : executor;
        target.execute(() -> {
            try {
                StringBuilder url = new StringBuilder("/my-gpx");
                // hasParam decides whether the next parameter starts with ? or &. Example:
                // folderId 5 and search "alps trip" give /my-gpx?folder_id=5&search=alps+trip,
                // since URLEncoder encodes a space as +.
                boolean hasParam = false;
                if (folderId != null) {
                    url.append(hasParam ? "&" : "?").append("folder_id=").append(folderId);
                    hasParam = true;
                }
                if (search != null && !search.isEmpty()) {
                    url.append(hasParam ? "&" : "?").append("search=").append(URLEncoder.encode(search, "UTF-8"));
                    hasParam = true;
                }
                // Extra keys are appended as given and only their values are encoded; entries with
                // null or empty values are skipped entirely, and they follow the map's own
                // iteration order.
                if (extraParams != null) {
                    for (java.util.Map.Entry<String, String> e : extraParams.entrySet()) {
                        if (e.getValue() != null && !e.getValue().isEmpty()) {
                            url.append(hasParam ? "&" : "?").append(e.getKey()).append("=")
                                    .append(URLEncoder.encode(e.getValue(), "UTF-8"));
                            hasParam = true;
                        }
                    }
                }

                String response = get(url.toString());
                // Parses and posts on success; a malformed body throws JSONException, which the
                // catch turns into onError.
                parseGpxListResponse(response, callback);
            } catch (Exception e) {
                logApiException("List GPX error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    /**
     * Fetches the Hub GPX files flagged to be shown on the map, using a GET
     * with a query like listMyGpx above (not a JSON action POST).
     */
    public void listShowOnMapFiles(GpxListCallback callback) {
        // Requests the list_loaded action; its reply has the same folders/files/breadcrumb shape,
        // so the shared parser is reused.
        executor.execute(() -> {
            try {
                String response = get("/my-gpx?action=list_loaded");
                parseGpxListResponse(response, callback);
            } catch (Exception e) {
                logApiException("List show_on_map files error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    // ==================== SYNC ====================

    /**
     * Fetches the GPX metadata list in one call, with no folder and no search.
     */
    public void syncAllGpxMetadata(GpxListCallback callback) {
        // Same as listMyGpx(null, null, callback): no folder_id, no search, interactive lane.
        listMyGpx(null, null, callback);
    }

    // ==================== FOLDERS ====================

    public void createFolder(String name, Integer parentFolderId, SimpleCallback callback) {
        // JSON action POST to /my-gpx. parent_id is left out entirely for a top-level folder
        // rather than sent as null. parseSimpleResponse treats a reply without a success flag as
        // success.
        executor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("action", "create_folder");
                body.put("name", name);
                if (parentFolderId != null) {
                    body.put("parent_id", parentFolderId);
                }

                String response = post("/my-gpx", body, true);
                parseSimpleResponse(response, callback);
            } catch (Exception e) {
                logApiException("Create folder error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    /**
     * Renames by numeric folder id; the reply is judged by parseSimpleResponse.
     */
    public void renameFolder(int folderId, String name, SimpleCallback callback) {
        executor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("action", "rename_folder");
                body.put("folder_id", folderId);
                body.put("name", name);

                String response = post("/my-gpx", body, true);
                parseSimpleResponse(response, callback);
            } catch (Exception e) {
                logApiException("Rename folder error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    /**
     * Deletes by numeric folder id; what happens to the folder's contents is decided by the
     * server.
     */
    public void deleteFolder(int folderId, SimpleCallback callback) {
        executor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("action", "delete_folder");
                body.put("folder_id", folderId);

                String response = post("/my-gpx", body, true);
                parseSimpleResponse(response, callback);
            } catch (Exception e) {
                logApiException("Delete folder error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    // ==================== GPX OPERATIONS ====================

    public void deleteGpxFile(String gpxId, SimpleCallback callback) {
        // Deletes a GPX entry by its string id through the /my-gpx action endpoint.
        executor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("action", "delete");
                body.put("gpx_id", gpxId);

                String response = post("/my-gpx", body, true);
                parseSimpleResponse(response, callback);
            } catch (Exception e) {
                logApiException("Delete GPX file error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    /**
     * Result of a save_prerendered call: the server's modification time in
     * milliseconds, or 0 when the response carried none.
     */
    public interface PrerenderSaveCallback {
        void onError(String message);

        void onSuccess(long serverModifiedMillis);
    }

    /**
     * Uploads a locally pre-rendered route cache as JSON.
     */
    public void savePreRendered(String gpxId, JSONArray prerenderedRoutes, PrerenderSaveCallback callback) {
        // Sends the routes array as a nested JSON value under prerendered_routes. Here success
        // defaults to true, so a reply that lacks the flag still reports success.
        executor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("action", "save_prerendered");
                body.put("gpx_id", gpxId);
                body.put("prerendered_routes", prerenderedRoutes);

                String response = post("/my-gpx", body, true);
                JSONObject json = new JSONObject(response);
                boolean success = json.optBoolean("success", true);
                if (success) {
                    // server_modified is in seconds; a missing or zero value is reported as 0
                    long serverModified = json.optLong("server_modified", 0L);
                    // Example: server_modified 1700000000 becomes 1700000000000 ms; a negative
                    // value is treated like a missing one and also gives 0.
                    long millis = serverModified > 0L ? serverModified * 1000L : 0L;
                    mainHandler.post(() -> callback.onSuccess(millis));
                } else {
                    String error = json.optString("error", json.optString("message", "Request failed"));
                    mainHandler.post(() -> callback.onError(error));
                }
            } catch (Exception e) {
                logApiException("Save prerendered error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    /**
     * Moves a file or folder, chosen by itemType, into targetFolderId.
     */
    public void moveItem(String itemType, String itemId, Integer targetFolderId, SimpleCallback callback) {
        executor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("action", "move_item");
                body.put("item_type", itemType);
                body.put("item_id", itemId);
                // A null target is sent as an explicit JSON null, which keeps the key in the body;
                // a non-null target is unboxed to a plain number.
                if (targetFolderId == null) {
                    body.put("target_folder_id", JSONObject.NULL);
                } else {
                    body.put("target_folder_id", targetFolderId.intValue());
                }

                String response = post("/my-gpx", body, true);
                parseSimpleResponse(response, callback);
            } catch (Exception e) {
                logApiException("Move item error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    /**
     * Sets the show_on_map flag to the given value rather than flipping it, despite the action
     * name.
     */
    public void toggleShowOnMap(String gpxId, boolean show, SimpleCallback callback) {
        executor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("action", "toggle_show_on_map");
                body.put("gpx_id", gpxId);
                body.put("show_on_map", show);

                String response = post("/my-gpx", body, true);
                parseSimpleResponse(response, callback);
            } catch (Exception e) {
                logApiException("Toggle show_on_map error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    /**
     * The color string is passed through unchanged; no format check happens here.
     */
    public void setGpxColor(String gpxId, String color, SimpleCallback callback) {
        executor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("action", "set_color");
                body.put("gpx_id", gpxId);
                body.put("color", color);

                String response = post("/my-gpx", body, true);
                parseSimpleResponse(response, callback);
            } catch (Exception e) {
                logApiException("Set GPX color error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    /**
     * Sends action, gpx_id and every key of details in one flat object.
     */
    public void updateGpxDetails(String gpxId, JSONObject details, SimpleCallback callback) {
        executor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("action", "update_details");
                body.put("gpx_id", gpxId);
                // Merge details fields
                Iterator<String> keys = details.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    body.put(key, details.get(key));
                }

                String response = post("/my-gpx", body, true);
                parseSimpleResponse(response, callback);
            } catch (Exception e) {
                logApiException("Update GPX details error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    // ==================== SHARE LINKS ====================

    public static class ShareLinkOptions {
        /**
         * Selects between a download link and a collection link; it also decides which of
         * accessExpiresSec and maxDownloadsPerUser may be sent.
         */
        public boolean downloadMode = false;
        /** 0 = not sent */
        public long availableFromSec = 0;
        /** 0 = not sent */
        public long linkExpiresSec = 0;
        /** 0 = not sent. Never sent for download_mode links. */
        public long accessExpiresSec = 0;
        /** 0 = not sent. Only sent for download_mode links. */
        public int maxDownloadsPerUser = 0;
        /** 0 = not sent */
        public int maxCollections = 0;
    }

    /**
     * Only positive option values are sent, so 0 leaves the field out. Example: downloadMode true,
     * linkExpiresSec 1700000000 and accessExpiresSec 3600 send download_mode and link_expires but
     * no access_expires. A null options object throws and reaches onError.
     */
    public void generateGpxShareLink(String gpxId, ShareLinkOptions options, ShareLinkCallback callback) {
        executor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("action", "generate_share_link");
                body.put("gpx_id", gpxId);
                body.put("download_mode", options.downloadMode);
                if (options.availableFromSec > 0) body.put("available_from", options.availableFromSec);
                if (options.linkExpiresSec > 0) body.put("link_expires", options.linkExpiresSec);
                // access_expires is only sent for non-download links
                if (!options.downloadMode && options.accessExpiresSec > 0) body.put("access_expires", options.accessExpiresSec);
                // max_downloads_per_user is only sent for download links
                if (options.downloadMode && options.maxDownloadsPerUser > 0) body.put("max_downloads_per_user", options.maxDownloadsPerUser);
                if (options.maxCollections > 0) body.put("max_collections", options.maxCollections);

                String response = post("/my-gpx", body, true);
                JSONObject json = new JSONObject(response);
                boolean success = json.optBoolean("success", false);
                if (success) {
                    String shareUrl = json.optString("share_url", "");
                    // A success reply without share_url is still reported as an error, since the
                    // caller has no link to show.
                    if (shareUrl.isEmpty()) {
                        mainHandler.post(() -> callback.onError("No share link was returned"));
                    } else {
                        mainHandler.post(() -> callback.onSuccess(shareUrl));
                    }
                } else {
                    String error = json.optString("error", json.optString("message", "Request failed"));
                    mainHandler.post(() -> callback.onError(error));
                }
            } catch (Exception e) {
                logApiException("Generate share link error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    /**
     * Parsed form of one list_share_links entry. Boxed fields are null when the key is missing or
     * JSON null; primitives and strings fall back to the defaults below.
     */
    public static class HubShareLink {
        public String token = "";
        public String shareUrl = "";
        public boolean downloadMode = false;
        public Long availableFrom;
        public Long linkExpires;
        public Long accessExpires;
        public Integer maxCollections;
        /** null when the server sends none */
        public Integer maxDownloadsPerUser;
        public int collectedCount = 0;
        public String status = "active";
        /** null when the server sends none */
        public Long createdAt;
    }

    public interface ShareLinkListCallback {
        void onSuccess(List<HubShareLink> links);
        void onError(String message);
    }

    /**
     * Entries that are not JSON objects are skipped, and a missing links array yields an empty
     * list rather than an error.
     */
    public void listGpxShareLinks(String gpxId, ShareLinkListCallback callback) {
        executor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("action", "list_share_links");
                body.put("gpx_id", gpxId);

                String response = post("/my-gpx", body, true);
                JSONObject json = new JSONObject(response);
                boolean success = json.optBoolean("success", false);
                if (success) {
                    List<HubShareLink> links = new ArrayList<>();
                    JSONArray linksArray = json.optJSONArray("links");
                    if (linksArray != null) {
                        for (int i = 0; i < linksArray.length(); i++) {
                            JSONObject lo = linksArray.optJSONObject(i);
                            if (lo == null) continue;
                            HubShareLink link = new HubShareLink();
                            link.token = lo.optString("token", "");
                            link.shareUrl = lo.optString("share_url", "");
                            link.downloadMode = lo.optBoolean("download_mode", false);
                            // isNull is true both for a missing key and for JSON null, so either
                            // becomes a null Long; any other value goes through optLong, which
                            // yields 0 if it is not numeric.
                            link.availableFrom = lo.isNull("available_from") ? null : lo.optLong("available_from");
                            link.linkExpires = lo.isNull("link_expires") ? null : lo.optLong("link_expires");
                            link.accessExpires = lo.isNull("access_expires") ? null : lo.optLong("access_expires");
                            link.maxCollections = lo.isNull("max_collections") ? null : lo.optInt("max_collections");
                            link.maxDownloadsPerUser = lo.isNull("max_downloads_per_user") ? null : lo.optInt("max_downloads_per_user");
                            link.collectedCount = lo.optInt("collected_count", 0);
                            link.createdAt = lo.isNull("created_at") ? null : lo.optLong("created_at");
                            link.status = lo.optString("status", "active");
                            links.add(link);
                        }
                    }
                    mainHandler.post(() -> callback.onSuccess(links));
                } else {
                    String error = json.optString("error", json.optString("message", "Request failed"));
                    mainHandler.post(() -> callback.onError(error));
                }
            } catch (Exception e) {
                logApiException("List share links error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    /** Revokes the share link with the given token. */
    public void revokeGpxShareLink(String token, SimpleCallback callback) {
        // Reports success with an empty message; only an explicit success:true counts.
        executor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("action", "revoke_share_link");
                body.put("token", token);

                String response = post("/my-gpx", body, true);
                JSONObject json = new JSONObject(response);
                boolean success = json.optBoolean("success", false);
                if (success) {
                    mainHandler.post(() -> callback.onSuccess(""));
                } else {
                    String error = json.optString("error", json.optString("message", "Request failed"));
                    mainHandler.post(() -> callback.onError(error));
                }
            } catch (Exception e) {
                logApiException("Revoke share link error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    // ==================== COMMUNITY COLLECTION ====================

    /**
     * Lists the user's community collection, parsed like the listMyGpx response.
     */
    public void listCommunityCollection(GpxListCallback callback) {
        // Interactive-lane shortcut.
        listCommunityCollection(false, callback);
    }

    /** @param background true runs on backgroundExecutor instead of the interactive executor. */
    public void listCommunityCollection(boolean background, GpxListCallback callback) {
        // Same lane choice as listMyGpx. The community list arrives in the folder-listing shape
        // and is parsed by parseGpxListResponse.
        java.util.concurrent.ExecutorService target = background ? backgroundExecutor : executor;
        target.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("action", "community_collection");

                String response = post("/my-gpx", body, true);
                parseGpxListResponse(response, callback);
            } catch (Exception e) {
                logApiException("List community collection error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    public interface CommunityCountCallback {
        void onSuccess(int count);
        void onError(String message);
    }

    /**
     * Fetches only the number of files in the community collection,
     * without loading the list itself.
     */
    public void getCommunityCollectionCount(CommunityCountCallback callback) {
        // Fetches only the count; a reply missing count gives 0.
        executor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("action", "community_collection_count");

                String response = post("/my-gpx", body, true);
                JSONObject json = new JSONObject(response);
                boolean success = json.optBoolean("success", false);
                if (success) {
                    int count = json.optInt("count", 0);
                    mainHandler.post(() -> callback.onSuccess(count));
                } else {
                    // Unlike most methods, the error falls back straight to "Unknown error"
                    // without trying message.
                    mainHandler.post(() -> callback.onError(json.optString("error", "Unknown error")));
                }
            } catch (Exception e) {
                logApiException("Community collection count error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    public interface CollectedGpxCallback {
        void onSuccess(List<HubGpxFile> files);
        void onError(String message);
    }

    public interface TagsCallback {
        void onSuccess(List<String> tags);
        void onError(String message);
    }

    public interface RoadbookListCallback {
        void onSuccess(List<HubRoadbook> roadbooks);
        void onError(String message);
    }

    /**
     * Removes by file_id through remove_from_collection; removeCollectedGpxShare removes by share
     * token instead.
     */
    public void uncollectGpxFile(String fileId, SimpleCallback callback) {
        executor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("action", "remove_from_collection");
                body.put("file_id", fileId);
                String resp = post("/my-gpx", body, true);
                parseSimpleResponse(resp, callback);
            } catch (Exception e) {
                logApiException("Uncollect GPX file error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    public void listCollectedGpx(CollectedGpxCallback callback) {
        // Interactive-lane shortcut.
        listCollectedGpx(false, callback);
    }

    /**
     * Each gpx_files entry is built by HubGpxFile.fromJson, then this endpoint's gpx_-prefixed
     * keys override the id, distance and counts; a key that is absent keeps the value fromJson
     * produced.
     */
    public void listCollectedGpx(boolean background, CollectedGpxCallback callback) {
        (background ? backgroundExecutor : executor).execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("action", "list_collected");
                String resp = post("/my-gpx", body, true);
                JSONObject json = new JSONObject(resp);
                // The early return keeps a failed reply from also reaching onSuccess.
                if (!json.optBoolean("success", false)) {
                    String msg = json.optString("error", json.optString("message", "Failed to load shared files"));
                    mainHandler.post(() -> callback.onError(msg));
                    return;
                }
                JSONArray arr = json.optJSONArray("gpx_files");
                List<HubGpxFile> out = new ArrayList<>();
                if (arr != null) {
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject obj = arr.optJSONObject(i);
                        if (obj == null) continue;
                        HubGpxFile f = HubGpxFile.fromJson(obj);
                        String gid = obj.optString("gpx_id", "");
                        // An empty gpx_id leaves the id set by fromJson in place.
                        if (!gid.isEmpty()) f.setId(gid);
                        f.setDistanceKm(obj.optDouble("gpx_length_km", f.getDistanceKm()));
                        f.setTracksCount(obj.optInt("gpx_tracks_count", f.getTracksCount()));
                        f.setRoutesCount(obj.optInt("gpx_routes_count", f.getRoutesCount()));
                        f.setWaypointsCount(obj.optInt("gpx_waypoints_count", f.getWaypointsCount()));
                        out.add(f);
                    }
                }
                mainHandler.post(() -> callback.onSuccess(out));
            } catch (Exception e) {
                logApiException("listCollectedGpx error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    /**
     * Addresses the collected item by its share token rather than a file id.
     */
    public void setCollectedShowOnMap(String token, boolean show, SimpleCallback callback) {
        executor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("action", "set_collected_show_on_map");
                body.put("token", token);
                body.put("show_on_map", show);
                String resp = post("/my-gpx", body, true);
                parseSimpleResponse(resp, callback);
            } catch (Exception e) {
                logApiException("setCollectedShowOnMap error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    /**
     * Removes a collected GPX by share token through remove_collected.
     */
    public void removeCollectedGpxShare(String token, SimpleCallback callback) {
        executor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("action", "remove_collected");
                body.put("token", token);
                String resp = post("/my-gpx", body, true);
                parseSimpleResponse(resp, callback);
            } catch (Exception e) {
                logApiException("removeCollectedGpxShare error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    /**
     * Each tag is trimmed and blanks are dropped, so [" a ", "", "b"] gives [a, b]; duplicates are
     * kept.
     */
    public void fetchAllTags(TagsCallback callback) {
        executor.execute(() -> {
            try {
                String response = get("/my-gpx?action=get_tags");
                JSONObject json = new JSONObject(response);
                if (json.optBoolean("success", false)) {
                    JSONArray tagsArray = json.optJSONArray("tags");
                    List<String> tags = new ArrayList<>();
                    if (tagsArray != null) {
                        for (int i = 0; i < tagsArray.length(); i++) {
                            String tag = tagsArray.optString(i, "").trim();
                            if (!tag.isEmpty()) {
                                tags.add(tag);
                            }
                        }
                    }
                    mainHandler.post(() -> callback.onSuccess(tags));
                } else {
                    String error = json.optString("error", "Failed to fetch tags");
                    mainHandler.post(() -> callback.onError(error));
                }
            } catch (Exception e) {
                logApiException("Fetch tags error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    /**
     * Elements that are not objects are skipped; any other parse problem fails the whole call.
     */
    public void listMyRoadbooks(RoadbookListCallback callback) {
        executor.execute(() -> {
            try {
                String response = get("/roadbook?action=list");
                JSONObject json = new JSONObject(response);
                if (json.optBoolean("success", false)) {
                    JSONArray rbArray = json.optJSONArray("roadbooks");
                    List<HubRoadbook> list = new ArrayList<>();
                    if (rbArray != null) {
                        for (int i = 0; i < rbArray.length(); i++) {
                            JSONObject obj = rbArray.optJSONObject(i);
                            if (obj != null) {
                                list.add(HubRoadbook.fromJson(obj));
                            }
                        }
                    }
                    mainHandler.post(() -> callback.onSuccess(list));
                } else {
                    String err = json.optString("error", "Failed to fetch roadbooks");
                    mainHandler.post(() -> callback.onError(err));
                }
            } catch (Exception e) {
                logApiException("listMyRoadbooks error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    public void listCollectedRoadbooks(RoadbookListCallback callback) {
        // Interactive-lane shortcut.
        listCollectedRoadbooks(false, callback);
    }

    /**
     * Same parsing as listMyRoadbooks, with a different error text.
     */
    public void listCollectedRoadbooks(boolean background, RoadbookListCallback callback) {
        (background ? backgroundExecutor : executor).execute(() -> {
            try {
                String response = get("/roadbook?action=list_collected");
                JSONObject json = new JSONObject(response);
                if (json.optBoolean("success", false)) {
                    JSONArray rbArray = json.optJSONArray("roadbooks");
                    List<HubRoadbook> list = new ArrayList<>();
                    if (rbArray != null) {
                        for (int i = 0; i < rbArray.length(); i++) {
                            JSONObject obj = rbArray.optJSONObject(i);
                            if (obj != null) {
                                list.add(HubRoadbook.fromJson(obj));
                            }
                        }
                    }
                    mainHandler.post(() -> callback.onSuccess(list));
                } else {
                    String err = json.optString("error", "Failed to fetch shared roadbooks");
                    mainHandler.post(() -> callback.onError(err));
                }
            } catch (Exception e) {
                logApiException("listCollectedRoadbooks error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    public void removeCollectedRoadbookShare(String token, SimpleCallback callback) {
        executor.execute(() -> {
            try {
                // Uses a GET with the action in the query, unlike the JSON POST of the GPX
                // variant; a null token is sent as an empty value instead of failing.
                String resp = get("/roadbook?action=remove_collected&token=" + URLEncoder.encode(token == null ? "" : token, "UTF-8"));
                parseSimpleResponse(resp, callback);
            } catch (Exception e) {
                logApiException("removeCollectedRoadbookShare error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    public void downloadRoadbookContent(String roadbookId, GpxDownloadCallback callback) {
        // Interactive-lane shortcut.
        downloadRoadbookContent(roadbookId, false, callback);
    }

    /**
     * Streams roadbook content on its own client. On success the callback runs on this worker
     * thread, not the main thread, and receives a stream that owns the open response: the receiver
     * must read it within DOWNLOAD_CALL_TIMEOUT and close it to release the connection.
     */
    public void downloadRoadbookContent(String roadbookId, boolean background, GpxDownloadCallback callback) {
        (background ? backgroundExecutor : executor).execute(() -> {
            try {
                // roadbookId goes into the path without encoding, so it must already be path-safe.
                String url = "https://app.routeservice.example/api/ios/roadbook/" + roadbookId + "/content";
                Request.Builder reqBuilder = new Request.Builder()
                        .url(url)
                        .addHeader("User-Agent", "DMD-HUB-Android/1.0")
                        .get();
                if (authToken != null) {
                    reqBuilder.addHeader("Authorization", "Bearer " + authToken);
                }
                OkHttpClient downloadClient = HubHttpClient.newBuilder()
                        .connectTimeout(CONNECT_TIMEOUT, TimeUnit.MILLISECONDS)
                        .readTimeout(READ_TIMEOUT, TimeUnit.MILLISECONDS)
                        .callTimeout(DOWNLOAD_CALL_TIMEOUT, TimeUnit.MILLISECONDS)
                        .build();
                Response response = downloadClient.newCall(reqBuilder.build()).execute();
                if (response.isSuccessful() && response.body() != null) {
                    // The name is the id plus .gpx; no Content-Disposition header is consulted.
                    String fileName = roadbookId + ".gpx";
                    InputStream stream = new ResponseBodyInputStream(response.body());
                    callback.onSuccess(stream, fileName);
                } else {
                    // Failure path: reads the body for the message, closes the response since no
                    // try-with-resources covers it, and posts e.g. "Download failed (404): not
                    // found", or just "Download failed (404)" for an empty body.
                    int code = response.code();
                    String body = "";
                    try {
                        if (response.body() != null) body = response.body().string();
                    } catch (Exception ignored) {}
                    response.close();
                    Log.w("HubApiService", "downloadRoadbookContent failed: HTTP " + code + " body=" + body);
                    final String finalBody = body;
                    mainHandler.post(() -> callback.onError("Download failed (" + code + ")" + (finalBody.isEmpty() ? "" : ": " + finalBody)));
                }
            } catch (Exception e) {
                logApiException("downloadRoadbookContent error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    /**
     * onSuccess is invoked directly on the worker thread with a live stream; onError is posted to
     * the main thread.
     */
    public interface GpxDownloadCallback {
        void onSuccess(InputStream inputStream, String fileName);
        void onError(String message);
    }

    /**
     * modifyOn is the server's _modified time converted to milliseconds, 0 when absent.
     */
    public interface UploadCallback {
        void onSuccess(String gpxId, long modifyOn);
        void onError(String message);
    }

    /**
     * url may be null when the reply carried none of the recognised keys.
     */
    public interface ImageUploadCallback {
        void onSuccess(String url);
        void onError(String message);
    }

    /**
     * folderId is -1 when the server returned no id.
     */
    public interface CreateFolderCallback {
        void onSuccess(int folderId, String folderName);
        void onError(String message);
    }

    /**
     * Uploads the raw GPX bytes as multipart through postMultipart, which uses the longer upload
     * timeouts.
     */
    public void uploadGpxFile(byte[] fileBytes, String fileName, Integer folderId, UploadCallback callback) {
        executor.execute(() -> {
            try {
                // The millisecond suffix makes each upload's boundary differ.
                String boundary = "----DMDUploadBoundary" + System.currentTimeMillis();
                String response = postMultipart("/my-gpx", boundary, fileBytes, fileName, folderId);
                JSONObject json = new JSONObject(response);
                if (json.optBoolean("success", false)) {
                    // The id is looked up at the root first, then under data as gpx_id or id; it
                    // may stay null, and onSuccess receives it as is.
                    String id = json.optString("gpx_id", null);
                    if (id == null) {
                        JSONObject data = json.optJSONObject("data");
                        if (data != null) {
                            id = data.optString("gpx_id", data.optString("id", null));
                        }
                    }
                    // Seconds to milliseconds: _modified 1700000000 gives 1700000000000, and a
                    // missing key gives 0.
                    long modifyOn = json.optLong("_modified", 0) * 1000;
                    String finalId = id;
                    mainHandler.post(() -> callback.onSuccess(finalId, modifyOn));
                } else {
                    String err = json.optString("error", json.optString("message", "Upload failed"));
                    mainHandler.post(() -> callback.onError(err));
                }
            } catch (Exception e) {
                logApiException("Upload GPX error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    /**
     * Replaces the content of an existing gpx_id via the replace_file action; unlike uploadGpxFile
     * it looks for the returned gpx_id only at the root.
     */
    public void replaceGpxFile(byte[] fileBytes, String fileName, String gpxId, UploadCallback callback) {
        executor.execute(() -> {
            try {
                String boundary = "----DMDReplaceBoundary" + System.currentTimeMillis();
                String response = postMultipartReplace("/my-gpx", boundary, fileBytes, fileName, gpxId);
                JSONObject json = new JSONObject(response);
                if (json.optBoolean("success", false)) {
                    String id = json.optString("gpx_id", null);
                    long modifyOn = json.optLong("_modified", 0) * 1000;
                    String finalId = id;
                    mainHandler.post(() -> callback.onSuccess(finalId, modifyOn));
                } else {
                    String err = json.optString("error", json.optString("message", "Replace failed"));
                    mainHandler.post(() -> callback.onError(err));
                }
            } catch (Exception e) {
                logApiException("Replace GPX error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    /**
     * Multipart upload of an image tied to a GPX entry, run through postMultipartGpxImage.
     */
    public void uploadGpxImage(String gpxId, byte[] imageBytes, String fileName,
                               String caption, boolean isPublic,
                               ImageUploadCallback callback) {
        executor.execute(() -> {
            try {
                String boundary = "----DMDImgBoundary" + System.currentTimeMillis();
                String response = postMultipartGpxImage("/my-gpx", boundary, gpxId, imageBytes, fileName, caption, isPublic);
                JSONObject json = new JSONObject(response);
                if (json.optBoolean("success", false)) {
                    // The URL is taken from image_url, then from image1_url or image2_url
                    // depending on isPublic, then from url; onSuccess may receive null if none is
                    // present.
                    String url = json.optString("image_url", null);
                    if (url == null || url.isEmpty()) {
                        url = isPublic ? json.optString("image1_url", null) : json.optString("image2_url", null);
                    }
                    if (url == null || url.isEmpty()) {
                        url = json.optString("url", null);
                    }
                    String finalUrl = url;
                    mainHandler.post(() -> callback.onSuccess(finalUrl));
                } else {
                    String err = json.optString("error", json.optString("message", "Image upload failed"));
                    mainHandler.post(() -> callback.onError(err));
                }
            } catch (Exception e) {
                logApiException("Upload GPX image error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    /**
     * Same request as createFolder, but extracts the new folder's id: folder.id first, then a root
     * folder_id, else -1. The name prefers the server's folder.name and falls back to the
     * requested one.
     */
    public void createFolderWithId(String folderName, Integer parentFolderId, CreateFolderCallback callback) {
        executor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("action", "create_folder");
                body.put("name", folderName);
                if (parentFolderId != null) body.put("parent_id", parentFolderId);
                String response = post("/my-gpx", body, true);
                JSONObject json = new JSONObject(response);
                if (json.optBoolean("success", false)) {
                    JSONObject folder = json.optJSONObject("folder");
                    int folderId = -1;
                    String name = folderName;
                    if (folder != null) {
                        folderId = folder.optInt("id", -1);
                        name = folder.optString("name", folderName);
                    }
                    if (folderId == -1) {
                        folderId = json.optInt("folder_id", -1);
                    }
                    int finalFolderId = folderId;
                    String finalName = name;
                    mainHandler.post(() -> callback.onSuccess(finalFolderId, finalName));
                } else {
                    String err = json.optString("error", json.optString("message", "Create folder failed"));
                    mainHandler.post(() -> callback.onError(err));
                }
            } catch (Exception e) {
                logApiException("Create folder with ID error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    public void downloadGpxContent(String gpxId, GpxDownloadCallback callback) {
        // Interactive-lane shortcut.
        downloadGpxContent(gpxId, false, callback);
    }

    /**
     * Same streaming contract as downloadRoadbookContent: onSuccess runs on the worker thread, and
     * the receiver owns the stream and must close it.
     */
    public void downloadGpxContent(String gpxId, boolean background, GpxDownloadCallback callback) {
        (background ? backgroundExecutor : executor).execute(() -> {
            try {
                // gpxId goes into the path without encoding, so it must already be path-safe.
                String url = "https://app.routeservice.example/api/ios/gpx/" + gpxId + "/content";
                Request.Builder reqBuilder = new Request.Builder()
                        .url(url)
                        .addHeader("User-Agent", "DMD-HUB-Android/1.0")
                        .get();
                if (authToken != null) {
                    reqBuilder.addHeader("Authorization", "Bearer " + authToken);
                }
                OkHttpClient downloadClient = HubHttpClient.newBuilder()
                        .connectTimeout(CONNECT_TIMEOUT, TimeUnit.MILLISECONDS)
                        .readTimeout(READ_TIMEOUT, TimeUnit.MILLISECONDS)
                        .callTimeout(DOWNLOAD_CALL_TIMEOUT, TimeUnit.MILLISECONDS)
                        .build();
                Response response = downloadClient.newCall(reqBuilder.build()).execute();
                if (response.isSuccessful() && response.body() != null) {
                    // The file name is the id plus .gpx, whatever the server would call it.
                    String fileName = gpxId + ".gpx";
                    InputStream stream = new ResponseBodyInputStream(response.body());
                    callback.onSuccess(stream, fileName);
                } else {
                    // Error path: the body is read for a message, the response closed, and the
                    // error posted as "Download failed (<code>)" with the body appended when
                    // non-empty.
                    int code = response.code();
                    String body = "";
                    try {
                        if (response.body() != null) {
                            body = response.body().string();
                        }
                    } catch (Exception ignored) {
                    }
                    response.close();
                    Log.w("HubApiService", "downloadGpxContent failed: HTTP " + code + " body=" + body);
                    final String finalBody = body;
                    mainHandler.post(() -> callback.onError("Download failed (" + code + ")"
                            + (finalBody.isEmpty() ? "" : ": " + finalBody)));
                }
            } catch (Exception e) {
                logApiException("downloadGpxContent error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    // Stream over a response body that also closes the body when closed.
    private static class ResponseBodyInputStream extends InputStream {
        /**
         * Kept so close() can release the whole response, not just its byte stream.
         */
        private final ResponseBody body;
        private final InputStream delegate;

        /**
         * Opens the byte stream at construction; nothing is read until the caller reads.
         */
        ResponseBodyInputStream(ResponseBody body) {
            this.body = body;
            this.delegate = body.byteStream();
        }

        @Override public int read() throws IOException {
            return delegate.read();
        }

        /**
         * Bulk reads are forwarded directly; without this override InputStream would fall back to
         * reading one byte at a time.
         */
        @Override public int read(byte[] b, int off, int len) throws IOException {
            return delegate.read(b, off, len);
        }

        @Override public int available() throws IOException {
            return delegate.available();
        }

        /**
         * finally guarantees the body is closed even when closing the stream throws, so the
         * connection is released either way.
         */
        @Override public void close() throws IOException {
            try {
                delegate.close();
            } finally {
                body.close();
            }
        }
    }

    public interface FeedCallback {
        void onSuccess(List<HubFeedPost> items, boolean hasMore);
        void onError(String message);
    }

    /**
     * Carries the server's state after the toggle, not a locally computed one.
     */
    public interface LikeCallback {
        void onSuccess(boolean liked, int likeCount);
        void onError(String message);
    }

    /**
     * Fetches one page of ten posts. A _t parameter with the current time in seconds is added, so
     * requests in different seconds have different URLs; sort is omitted when it is null or
     * "date".
     */
    public void getFeed(int page, boolean followingOnly, String sort, FeedCallback callback) {
        executor.execute(() -> {
            try {
                StringBuilder path = new StringBuilder("/feed?page=" + page + "&per_page=10");
                path.append("&_t=").append(System.currentTimeMillis() / 1000);
                if (followingOnly) {
                    path.append("&following_only=1");
                }
                if (sort != null && !sort.equals("date")) {
                    path.append("&sort=").append(sort);
                }
                String response = get(path.toString());
                JSONObject json = new JSONObject(response);
                JSONArray itemsArray = json.optJSONArray("items");
                List<HubFeedPost> items = new ArrayList<>();
                if (itemsArray != null) {
                    // getJSONObject throws for a non-object element, which fails the whole page
                    // through the catch instead of skipping one entry.
                    for (int i = 0; i < itemsArray.length(); i++) {
                        items.add(HubFeedPost.fromJson(itemsArray.getJSONObject(i)));
                    }
                }
                // Accepts has_more or hasMore; has_more wins when both are present.
                boolean hasMore = json.optBoolean("has_more", json.optBoolean("hasMore", false));
                mainHandler.post(() -> callback.onSuccess(items, hasMore));
            } catch (Exception e) {
                logApiException("getFeed error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    /**
     * The server decides the new liked state; missing fields default to false and 0 rather than
     * failing.
     */
    public void toggleLikePost(String postId, LikeCallback callback) {
        executor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("post_id", postId);
                String response = post("/feed/like", body, true);
                JSONObject json = new JSONObject(response);
                boolean liked = json.optBoolean("liked", false);
                int likeCount = json.optInt("like_count", 0);
                mainHandler.post(() -> callback.onSuccess(liked, likeCount));
            } catch (Exception e) {
                logApiException("toggleLikePost error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    public interface NewsCallback {
        void onSuccess(List<HubNewsArticle> items, boolean hasMore);
        void onError(String message);
    }

    /**
     * Maps category to the community parameter and subCategory to the category parameter. Both are
     * appended without URL encoding, so they must already be URL-safe.
     */
    public void getNews(int page, String category, String subCategory,
                        boolean followingOnly, NewsCallback callback) {
        executor.execute(() -> {
            try {
                StringBuilder path = new StringBuilder("/news?page=" + page + "&per_page=10");
                if (category != null && !category.isEmpty()) {
                    path.append("&community=").append(category);
                }
                if (subCategory != null && !subCategory.isEmpty()) {
                    path.append("&category=").append(subCategory);
                }
                if (followingOnly) {
                    path.append("&following_only=1");
                }
                String response = get(path.toString());
                JSONObject json = new JSONObject(response);
                JSONArray itemsArray = json.optJSONArray("items");
                List<HubNewsArticle> items = new ArrayList<>();
                if (itemsArray != null) {
                    for (int i = 0; i < itemsArray.length(); i++) {
                        items.add(HubNewsArticle.fromJson(itemsArray.getJSONObject(i)));
                    }
                }
                boolean hasMore = json.optBoolean("has_more", false);
                mainHandler.post(() -> callback.onSuccess(items, hasMore));
            } catch (Exception e) {
                logApiException("getNews error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    public interface PublicGpxCallback {
        void onSuccess(List<HubGpxItem> items, boolean hasMore);
        void onError(String message);
    }

    public void getPublicGpx(int page, PublicGpxCallback callback) {
        // Defaults: ten per page and no country, continent or sort filter.
        getPublicGpx(page, 10, null, null, null, callback);
    }

    // ===== Callback Interfaces =====

    public interface NavigateDetailCallback<T> {
        void onSuccess(T item);
        void onError(String error);
    }

    public interface PublicLocationCallback {
        void onSuccess(List<HubLocationItem> items, boolean hasMore);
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
        void onSuccess(List<HubEvent> items, boolean hasMore);
        void onError(String error);
    }

    public interface EventDetailCallback {
        void onSuccess(HubEvent event);
        void onError(String error);
    }

    public interface AttendanceCallback {
        void onSuccess(boolean attending, int count);
        void onError(String error);
    }

    public interface GpxCollectionCallback {
        void onSuccess(boolean inCollection, int count);
        void onError(String error);
    }

    public interface LocationFavoriteCallback {
        void onSuccess(boolean inFavorites);
        void onError(String error);
    }

    public interface VideosCallback {
        void onSuccess(List<HubVideo> items, boolean hasMore);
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

    // ===== Public navigate/location APIs =====

    public void getPublicGpx(int page, int perPage, String country, String continent, String sortBy, PublicGpxCallback callback) {
        // perPage falls back to 10 for zero or negative values; filter values are URL-encoded and
        // sent only when non-empty. Example: page 2, perPage 0 and country "New Zealand" give
        // /gpx?page=2&per_page=10&country=New+Zealand.
        executor.execute(() -> {
            try {
                StringBuilder urlBuilder = new StringBuilder("/gpx?page=").append(page);
                urlBuilder.append("&per_page=").append(perPage > 0 ? perPage : 10);
                if (country != null && !country.isEmpty()) {
                    urlBuilder.append("&country=").append(java.net.URLEncoder.encode(country, "UTF-8"));
                }
                if (continent != null && !continent.isEmpty()) {
                    urlBuilder.append("&continent=").append(java.net.URLEncoder.encode(continent, "UTF-8"));
                }
                if (sortBy != null && !sortBy.isEmpty()) {
                    urlBuilder.append("&sort_by=").append(java.net.URLEncoder.encode(sortBy, "UTF-8"));
                }
                String resp = get(urlBuilder.toString());
                JSONObject json = new JSONObject(resp);
                JSONArray items = json.optJSONArray("items");
                List<HubGpxItem> result = new ArrayList<>();
                if (items != null) {
                    for (int i = 0; i < items.length(); i++) {
                        // A non-object element throws and fails the whole page.
                        result.add(HubGpxItem.fromJson(items.getJSONObject(i)));
                    }
                }
                boolean hasMore = json.optBoolean("has_more", false);
                mainHandler.post(() -> callback.onSuccess(result, hasMore));
            } catch (Exception e) {
                logApiException("getPublicGpx error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    public void getPublicLocations(int page, PublicLocationCallback callback) {
        // Defaults: ten per page, no filters.
        getPublicLocations(page, 10, null, null, callback);
    }

    /**
     * Same paging and filter rules as getPublicGpx, without a sort parameter.
     */
    public void getPublicLocations(int page, int perPage, String country, String continent, PublicLocationCallback callback) {
        executor.execute(() -> {
            try {
                StringBuilder urlBuilder = new StringBuilder("/locations?page=").append(page);
                urlBuilder.append("&per_page=").append(perPage > 0 ? perPage : 10);
                if (country != null && !country.isEmpty()) {
                    urlBuilder.append("&country=").append(URLEncoder.encode(country, "UTF-8"));
                }
                if (continent != null && !continent.isEmpty()) {
                    urlBuilder.append("&continent=").append(URLEncoder.encode(continent, "UTF-8"));
                }
                String resp = get(urlBuilder.toString());
                JSONObject json = new JSONObject(resp);
                JSONArray items = json.optJSONArray("items");
                List<HubLocationItem> result = new ArrayList<>();
                if (items != null) {
                    for (int i = 0; i < items.length(); i++) {
                        result.add(HubLocationItem.fromJson(items.getJSONObject(i)));
                    }
                }
                boolean hasMore = json.optBoolean("has_more", false);
                mainHandler.post(() -> callback.onSuccess(result, hasMore));
            } catch (Exception e) {
                logApiException("getPublicLocations error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    // ===== Navigate detail APIs =====

    public void getGpxDetail(String id, NavigateDetailCallback<HubGpxItem> callback) {
        // Detail lookups expect the object under data; a reply without it reports "No data". The
        // id goes into the path unencoded, and errors are posted without being logged.
        executor.execute(() -> {
            try {
                String resp = get("/gpx/" + id);
                JSONObject json = new JSONObject(resp);
                JSONObject data = json.optJSONObject("data");
                if (data != null) {
                    HubGpxItem item = HubGpxItem.fromJson(data);
                    mainHandler.post(() -> callback.onSuccess(item));
                } else {
                    mainHandler.post(() -> callback.onError("No data"));
                }
            } catch (Exception e) {
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    /**
     * Defaults to 12 per page rather than 10. List entries use fromListJson, while
     * getSignatureTrackDetail uses fromDetailJson, one parser per reply shape.
     */
    public void getSignatureTracks(int page, int perPage, String country, String continent, String sort,
                                    PublicSignatureTracksCallback callback) {
        executor.execute(() -> {
            try {
                StringBuilder urlBuilder = new StringBuilder("/signature-tracks?page=").append(page);
                urlBuilder.append("&per_page=").append(perPage > 0 ? perPage : 12);
                if (country != null && !country.isEmpty()) {
                    urlBuilder.append("&country=").append(URLEncoder.encode(country, "UTF-8"));
                }
                if (continent != null && !continent.isEmpty()) {
                    urlBuilder.append("&continent=").append(URLEncoder.encode(continent, "UTF-8"));
                }
                if (sort != null && !sort.isEmpty()) {
                    urlBuilder.append("&sort=").append(URLEncoder.encode(sort, "UTF-8"));
                }
                String resp = get(urlBuilder.toString());
                JSONObject json = new JSONObject(resp);
                JSONArray items = json.optJSONArray("items");
                List<HubSignatureTrackItem> result = new ArrayList<>();
                if (items != null) {
                    for (int i = 0; i < items.length(); i++) {
                        result.add(HubSignatureTrackItem.fromListJson(items.getJSONObject(i)));
                    }
                }
                boolean hasMore = json.optBoolean("has_more", false);
                mainHandler.post(() -> callback.onSuccess(result, hasMore));
            } catch (Exception e) {
                logApiException("getSignatureTracks error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    public void getSignatureTrackDetail(String id, NavigateDetailCallback<HubSignatureTrackItem> callback) {
        executor.execute(() -> {
            try {
                // Unlike the other detail lookups, the id is URL-encoded here.
                String resp = get("/signature-tracks/" + URLEncoder.encode(id, "UTF-8"));
                JSONObject json = new JSONObject(resp);
                JSONObject data = json.optJSONObject("data");
                if (data != null) {
                    HubSignatureTrackItem item = HubSignatureTrackItem.fromDetailJson(data);
                    mainHandler.post(() -> callback.onSuccess(item));
                } else {
                    mainHandler.post(() -> callback.onError("No data"));
                }
            } catch (Exception e) {
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    /**
     * Same data-wrapper contract as getGpxDetail; the id is not encoded.
     */
    public void getLocationDetail(String id, NavigateDetailCallback<HubLocationItem> callback) {
        executor.execute(() -> {
            try {
                String resp = get("/locations/" + id);
                JSONObject json = new JSONObject(resp);
                JSONObject data = json.optJSONObject("data");
                if (data != null) {
                    HubLocationItem item = HubLocationItem.fromJson(data);
                    mainHandler.post(() -> callback.onSuccess(item));
                } else {
                    mainHandler.post(() -> callback.onError("No data"));
                }
            } catch (Exception e) {
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    /**
     * Same data-wrapper contract as getGpxDetail; the id is not encoded.
     */
    public void getServiceDetail(String id, NavigateDetailCallback<HubServiceItem> callback) {
        executor.execute(() -> {
            try {
                String resp = get("/services/" + id);
                JSONObject json = new JSONObject(resp);
                JSONObject data = json.optJSONObject("data");
                if (data != null) {
                    HubServiceItem item = HubServiceItem.fromJson(data);
                    mainHandler.post(() -> callback.onSuccess(item));
                } else {
                    mainHandler.post(() -> callback.onError("No data"));
                }
            } catch (Exception e) {
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    public void getPublicServices(int page, PublicServiceCallback callback) {
        // Defaults: ten per page, no filters.
        getPublicServices(page, 10, null, null, callback);
    }

    /**
     * Same paging and filter rules as getPublicLocations.
     */
    public void getPublicServices(int page, int perPage, String country, String continent, PublicServiceCallback callback) {
        executor.execute(() -> {
            try {
                StringBuilder urlBuilder = new StringBuilder("/services?page=").append(page);
                urlBuilder.append("&per_page=").append(perPage > 0 ? perPage : 10);
                if (country != null && !country.isEmpty()) {
                    urlBuilder.append("&country=").append(URLEncoder.encode(country, "UTF-8"));
                }
                if (continent != null && !continent.isEmpty()) {
                    urlBuilder.append("&continent=").append(URLEncoder.encode(continent, "UTF-8"));
                }
                String resp = get(urlBuilder.toString());
                JSONObject json = new JSONObject(resp);
                JSONArray items = json.optJSONArray("items");
                List<HubServiceItem> result = new ArrayList<>();
                if (items != null) {
                    for (int i = 0; i < items.length(); i++) {
                        result.add(HubServiceItem.fromJson(items.getJSONObject(i)));
                    }
                }
                boolean hasMore = json.optBoolean("has_more", false);
                mainHandler.post(() -> callback.onSuccess(result, hasMore));
            } catch (Exception e) {
                logApiException("getPublicServices error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    // ===== Events APIs =====

    public void getEvents(int page, EventsCallback callback) {
        // Defaults: ten per page, no filters.
        getEvents(page, 10, null, null, callback);
    }

    /**
     * Same paging and filter rules as getPublicLocations, returning HubEvent items.
     */
    public void getEvents(int page, int perPage, String country, String continent, EventsCallback callback) {
        executor.execute(() -> {
            try {
                StringBuilder urlBuilder = new StringBuilder("/events?page=").append(page);
                urlBuilder.append("&per_page=").append(perPage > 0 ? perPage : 10);
                if (country != null && !country.isEmpty()) {
                    urlBuilder.append("&country=").append(URLEncoder.encode(country, "UTF-8"));
                }
                if (continent != null && !continent.isEmpty()) {
                    urlBuilder.append("&continent=").append(URLEncoder.encode(continent, "UTF-8"));
                }
                String resp = get(urlBuilder.toString());
                JSONObject json = new JSONObject(resp);
                JSONArray items = json.optJSONArray("items");
                List<HubEvent> result = new ArrayList<>();
                if (items != null) {
                    for (int i = 0; i < items.length(); i++) {
                        result.add(HubEvent.fromJson(items.getJSONObject(i)));
                    }
                }
                boolean hasMore = json.optBoolean("has_more", false);
                mainHandler.post(() -> callback.onSuccess(result, hasMore));
            } catch (Exception e) {
                logApiException("getEvents error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    /**
     * The event id goes into the path unencoded; a reply without data reports "No event data".
     */
    public void getEventDetail(String eventId, EventDetailCallback callback) {
        executor.execute(() -> {
            try {
                String resp = get("/events/" + eventId);
                JSONObject json = new JSONObject(resp);
                JSONObject data = json.optJSONObject("data");
                if (data != null) {
                    // Parsed on the main thread when the callback runs
                    mainHandler.post(() -> callback.onSuccess(HubEvent.fromJson(data)));
                } else {
                    mainHandler.post(() -> callback.onError("No event data"));
                }
            } catch (Exception e) {
                logApiException("getEventDetail error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    /**
     * The server reports the state after toggling; a reply missing the fields reads as not
     * attending with count 0.
     */
    public void toggleEventAttendance(String eventId, AttendanceCallback callback) {
        executor.execute(() -> {
            try {
                JSONObject payload = new JSONObject();
                payload.put("action", "toggle");
                payload.put("event_id", eventId);
                String resp = post("/event-attendance", payload, true);
                JSONObject json = new JSONObject(resp);
                boolean attending = json.optBoolean("attending", false);
                int count = json.optInt("count", 0);
                mainHandler.post(() -> callback.onSuccess(attending, count));
            } catch (Exception e) {
                logApiException("toggleEventAttendance error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    // ===== GPX Collection =====

    public void toggleGpxCollection(String gpxId, GpxCollectionCallback callback) {
        // Same endpoint as getGpxCollectionStatus; only the action differs, toggle changing the
        // state and status only reading it.
        executor.execute(() -> {
            try {
                JSONObject payload = new JSONObject();
                payload.put("action", "toggle");
                payload.put("gpx_id", gpxId);
                String resp = post("/gpx-collection", payload, true);
                JSONObject json = new JSONObject(resp);
                boolean inCollection = json.optBoolean("in_collection", false);
                int count = json.optInt("count", 0);
                mainHandler.post(() -> callback.onSuccess(inCollection, count));
            } catch (Exception e) {
                logApiException("toggleGpxCollection error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    /**
     * Read-only counterpart of toggleGpxCollection with the same reply fields and defaults.
     */
    public void getGpxCollectionStatus(String gpxId, GpxCollectionCallback callback) {
        executor.execute(() -> {
            try {
                JSONObject payload = new JSONObject();
                payload.put("action", "status");
                payload.put("gpx_id", gpxId);
                String resp = post("/gpx-collection", payload, true);
                JSONObject json = new JSONObject(resp);
                boolean inCollection = json.optBoolean("in_collection", false);
                int count = json.optInt("count", 0);
                mainHandler.post(() -> callback.onSuccess(inCollection, count));
            } catch (Exception e) {
                logApiException("getGpxCollectionStatus error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    // ===== Location Favorites =====

    public void toggleLocationFavorite(String locationId, boolean isFav, LocationFavoriteCallback callback) {
        // isFav is the current state: true sends remove, false sends add. If the reply lacks
        // in_favorites the expected new state !isFav is reported, so a bare success still flips
        // the state shown.
        executor.execute(() -> {
            try {
                JSONObject payload = new JSONObject();
                payload.put("action", isFav ? "remove" : "add");
                payload.put("location_id", locationId);
                String resp = post("/favorite-locations", payload, true);
                JSONObject json = new JSONObject(resp);
                boolean inFavorites = json.optBoolean("in_favorites", !isFav);
                mainHandler.post(() -> callback.onSuccess(inFavorites));
            } catch (Exception e) {
                logApiException("toggleLocationFavorite error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    /**
     * Missing in_favorites reads as not a favorite.
     */
    public void getLocationFavoriteStatus(String locationId, LocationFavoriteCallback callback) {
        executor.execute(() -> {
            try {
                JSONObject payload = new JSONObject();
                payload.put("action", "check");
                payload.put("location_id", locationId);
                String resp = post("/favorite-locations", payload, true);
                JSONObject json = new JSONObject(resp);
                boolean inFavorites = json.optBoolean("in_favorites", false);
                mainHandler.post(() -> callback.onSuccess(inFavorites));
            } catch (Exception e) {
                logApiException("getLocationFavoriteStatus error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    // ===== Videos =====

    public void getVideos(int page, VideosCallback callback) {
        // Fixed page size of ten with no filters.
        executor.execute(() -> {
            try {
                String resp = get("/videos?page=" + page + "&per_page=10");
                JSONObject json = new JSONObject(resp);
                JSONArray items = json.optJSONArray("items");
                List<HubVideo> result = new ArrayList<>();
                if (items != null) {
                    for (int i = 0; i < items.length(); i++) {
                        result.add(HubVideo.fromJson(items.getJSONObject(i)));
                    }
                }
                boolean hasMore = json.optBoolean("has_more", false);
                mainHandler.post(() -> callback.onSuccess(result, hasMore));
            } catch (Exception e) {
                logApiException("getVideos error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    // ===== News Detail =====

    public void getNewsDetail(String articleId, NewsDetailCallback callback) {
        // The article id goes into the path unencoded; a reply without data reports "No article
        // data".
        executor.execute(() -> {
            try {
                String resp = get("/news/" + articleId);
                JSONObject json = new JSONObject(resp);
                JSONObject data = json.optJSONObject("data");
                if (data != null) {
                    HubNewsArticle article = HubNewsArticle.fromJson(data);
                    mainHandler.post(() -> callback.onSuccess(article));
                } else {
                    mainHandler.post(() -> callback.onError("No article data"));
                }
            } catch (Exception e) {
                logApiException("getNewsDetail error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    // ===== Comments =====

    public void getComments(String postId, CommentsCallback callback) {
        // postId goes into the query unencoded; a reply without comments yields an empty array, so
        // the callback never receives null.
        executor.execute(() -> {
            try {
                String resp = get("/feed/comments?post_id=" + postId);
                JSONObject json = new JSONObject(resp);
                JSONArray comments = json.optJSONArray("comments");
                mainHandler.post(() -> callback.onSuccess(comments != null ? comments : new JSONArray()));
            } catch (Exception e) {
                logApiException("getComments error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    /**
     * Only an explicit success:true counts; callback::onSuccess can be posted directly as a
     * Runnable since it takes no arguments.
     */
    public void postComment(String postId, String commentText, PostCommentCallback callback) {
        executor.execute(() -> {
            try {
                JSONObject payload = new JSONObject();
                payload.put("post_id", postId);
                payload.put("content", commentText);
                String resp = post("/feed/comment", payload, true);
                JSONObject json = new JSONObject(resp);
                if (json.optBoolean("success", false)) {
                    mainHandler.post(callback::onSuccess);
                } else {
                    mainHandler.post(() -> callback.onError(json.optString("error", "Failed")));
                }
            } catch (Exception e) {
                logApiException("postComment error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    // ===== Notifications =====

    public void getFeedNotifications(NotificationsCallback callback) {
        // A reply without notifications yields an empty array rather than null.
        executor.execute(() -> {
            try {
                String resp = get("/feed-notifications?action=list");
                JSONObject json = new JSONObject(resp);
                JSONArray notifications = json.optJSONArray("notifications");
                mainHandler.post(() -> callback.onSuccess(notifications != null ? notifications : new JSONArray()));
            } catch (Exception e) {
                logApiException("getFeedNotifications error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    // ===== Article Comments =====

    public void getArticleComments(String articleId, String articleType, CommentsCallback callback) {
        // Both query values go in unencoded; missing comments give an empty array.
        executor.execute(() -> {
            try {
                String resp = get("/comments?article_id=" + articleId + "&article_type=" + articleType);
                JSONObject json = new JSONObject(resp);
                JSONArray comments = json.optJSONArray("comments");
                mainHandler.post(() -> callback.onSuccess(comments != null ? comments : new JSONArray()));
            } catch (Exception e) {
                logApiException("getArticleComments error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    /**
     * Success is either an id in the reply or success:true, so a reply returning the created
     * comment without a success flag is accepted.
     */
    public void postArticleComment(String articleId, String articleType, String commentText, PostCommentCallback callback) {
        executor.execute(() -> {
            try {
                JSONObject payload = new JSONObject();
                payload.put("article_id", articleId);
                payload.put("article_type", articleType);
                payload.put("action", "add");
                payload.put("content", commentText);
                String resp = post("/comments", payload, true);
                JSONObject json = new JSONObject(resp);
                if (json.has("id") || json.optBoolean("success", false)) {
                    mainHandler.post(callback::onSuccess);
                } else {
                    mainHandler.post(() -> callback.onError(json.optString("error", "Failed")));
                }
            } catch (Exception e) {
                logApiException("postArticleComment error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    /**
     * Receives the whole parsed reply; the caller picks the fields it needs.
     */
    public interface GpxReviewsCallback {
        void onSuccess(JSONObject response);
        void onError(String error);
    }

    private static final String GPX_REVIEWS_ENDPOINT = "/gpx-reviews";

    public interface GpxReviewMutationCallback {
        void onSuccess(JSONObject response);
        void onError(String error);
    }

    /**
     * Fire and forget: the reply is ignored and failures are only logged.
     */
    public void markFeedNotificationsRead() {
        executor.execute(() -> {
            try {
                JSONObject payload = new JSONObject();
                payload.put("action", "mark_read");
                post("/feed-notifications", payload, true);
            } catch (Exception e) {
                logApiException("markFeedNotificationsRead error", e);
            }
        });
    }

    /**
     * gpxId goes into the query unencoded; the full reply object is passed on.
     */
    public void getGpxReviews(String gpxId, GpxReviewsCallback callback) {
        executor.execute(() -> {
            try {
                String response = get(GPX_REVIEWS_ENDPOINT + "?action=list&gpx_id=" + gpxId);
                JSONObject json = new JSONObject(response);
                mainHandler.post(() -> callback.onSuccess(json));
            } catch (Exception e) {
                logApiException("getGpxReviews error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    /**
     * success is read on the worker, but the branch runs inside the posted Runnable, so either
     * outcome reaches the callback on the main thread from a single post.
     */
    public void addGpxReview(String gpxId, int rating, String content, GpxReviewMutationCallback callback) {
        executor.execute(() -> {
            try {
                JSONObject payload = new JSONObject();
                payload.put("action", "add");
                payload.put("gpx_id", gpxId);
                payload.put("rating", rating);
                payload.put("content", content);
                String response = post(GPX_REVIEWS_ENDPOINT, payload, true);
                JSONObject json = new JSONObject(response);
                boolean success = json.optBoolean("success", false);
                mainHandler.post(() -> {
                    if (success) {
                        callback.onSuccess(json);
                    } else {
                        callback.onError(json.optString("error", "Failed"));
                    }
                });
            } catch (Exception e) {
                logApiException("addGpxReview error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    /**
     * Edits by review id with the same success handling as addGpxReview.
     */
    public void updateGpxReview(String gpxId, String reviewId, int rating, String content, GpxReviewMutationCallback callback) {
        executor.execute(() -> {
            try {
                JSONObject payload = new JSONObject();
                payload.put("action", "edit");
                payload.put("gpx_id", gpxId);
                payload.put("review_id", reviewId);
                payload.put("rating", rating);
                payload.put("content", content);
                String response = post(GPX_REVIEWS_ENDPOINT, payload, true);
                JSONObject json = new JSONObject(response);
                boolean success = json.optBoolean("success", false);
                mainHandler.post(() -> {
                    if (success) {
                        callback.onSuccess(json);
                    } else {
                        callback.onError(json.optString("error", "Failed"));
                    }
                });
            } catch (Exception e) {
                logApiException("updateGpxReview error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    /**
     * Deletes by review id with the same success handling as addGpxReview.
     */
    public void deleteGpxReview(String gpxId, String reviewId, GpxReviewMutationCallback callback) {
        executor.execute(() -> {
            try {
                JSONObject payload = new JSONObject();
                payload.put("action", "delete");
                payload.put("gpx_id", gpxId);
                payload.put("review_id", reviewId);
                String response = post(GPX_REVIEWS_ENDPOINT, payload, true);
                JSONObject json = new JSONObject(response);
                boolean success = json.optBoolean("success", false);
                mainHandler.post(() -> {
                    if (success) {
                        callback.onSuccess(json);
                    } else {
                        callback.onError(json.optString("error", "Failed"));
                    }
                });
            } catch (Exception e) {
                logApiException("deleteGpxReview error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    /**
     * Location reviews mirror the GPX review calls, with location_id in place of gpx_id and the
     * same callback types.
     */
    private static final String LOCATION_REVIEWS_ENDPOINT = "/location-reviews";

    /**
     * Get location reviews (ratings and comments) for a map location.
     */
    public void getLocationReviews(String locationId, GpxReviewsCallback callback) {
        // locationId goes into the query unencoded; the full reply object is passed on.
        executor.execute(() -> {
            try {
                String response = get(LOCATION_REVIEWS_ENDPOINT + "?action=list&location_id=" + locationId);
                JSONObject json = new JSONObject(response);
                mainHandler.post(() -> callback.onSuccess(json));
            } catch (Exception e) {
                logApiException("getLocationReviews error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    /**
     * Add a review (rating and comment) to a map location.
     */
    public void addLocationReview(String locationId, int rating, String content, GpxReviewMutationCallback callback) {
        // Same success handling as addGpxReview.
        executor.execute(() -> {
            try {
                JSONObject payload = new JSONObject();
                payload.put("action", "add");
                payload.put("location_id", locationId);
                payload.put("rating", rating);
                payload.put("content", content);
                String response = post(LOCATION_REVIEWS_ENDPOINT, payload, true);
                JSONObject json = new JSONObject(response);
                boolean success = json.optBoolean("success", false);
                mainHandler.post(() -> {
                    if (success) {
                        callback.onSuccess(json);
                    } else {
                        callback.onError(json.optString("error", "Failed"));
                    }
                });
            } catch (Exception e) {
                logApiException("addLocationReview error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    /**
     * Update a location review.
     */
    public void updateLocationReview(String locationId, String reviewId, int rating, String content, GpxReviewMutationCallback callback) {
        // Same success handling as updateGpxReview.
        executor.execute(() -> {
            try {
                JSONObject payload = new JSONObject();
                payload.put("action", "edit");
                payload.put("location_id", locationId);
                payload.put("review_id", reviewId);
                payload.put("rating", rating);
                payload.put("content", content);
                String response = post(LOCATION_REVIEWS_ENDPOINT, payload, true);
                JSONObject json = new JSONObject(response);
                boolean success = json.optBoolean("success", false);
                mainHandler.post(() -> {
                    if (success) {
                        callback.onSuccess(json);
                    } else {
                        callback.onError(json.optString("error", "Failed"));
                    }
                });
            } catch (Exception e) {
                logApiException("updateLocationReview error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    /**
     * Delete a location review.
     */
    public void deleteLocationReview(String locationId, String reviewId, GpxReviewMutationCallback callback) {
        // Same success handling as deleteGpxReview.
        executor.execute(() -> {
            try {
                JSONObject payload = new JSONObject();
                payload.put("action", "delete");
                payload.put("location_id", locationId);
                payload.put("review_id", reviewId);
                String response = post(LOCATION_REVIEWS_ENDPOINT, payload, true);
                JSONObject json = new JSONObject(response);
                boolean success = json.optBoolean("success", false);
                mainHandler.post(() -> {
                    if (success) {
                        callback.onSuccess(json);
                    } else {
                        callback.onError(json.optString("error", "Failed"));
                    }
                });
            } catch (Exception e) {
                logApiException("deleteLocationReview error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    /**
     * Core JSON POST: serializes json, adds Accept and User-Agent, and adds the bearer token only
     * when authenticated is true and a token is set. A new client is built per call from
     * HubHttpClient.newBuilder with the standard timeouts.
     */
    private String post(String endpoint, JSONObject json, boolean authenticated) throws IOException {
        RequestBody body = RequestBody.create(json.toString(), JSON_MEDIA_TYPE);
        Request.Builder requestBuilder = new Request.Builder()
                .url("https://service.example/api/ios" + endpoint)
                .addHeader("Accept", "application/json")
                .addHeader("User-Agent", "DMD-HUB-Android/1.0")
                .post(body);
        if (authenticated && authToken != null) {
            requestBuilder.addHeader("Authorization", "Bearer " + authToken);
        }
        OkHttpClient client = HubHttpClient.newBuilder()
                .connectTimeout(CONNECT_TIMEOUT, java.util.concurrent.TimeUnit.MILLISECONDS)
                .readTimeout(READ_TIMEOUT, java.util.concurrent.TimeUnit.MILLISECONDS)
                .callTimeout(CALL_TIMEOUT, java.util.concurrent.TimeUnit.MILLISECONDS)
                .build();
        // try-with-resources closes the response after readResponse has consumed the body,
        // including when readResponse throws.
        try (Response response = client.newCall(requestBuilder.build()).execute()) {
            return readResponse(response);
        }
    }

    /**
     * Builds the upload form: action=upload, the file under gpx_file and an optional folder_id. It
     * sends the token whenever one is set and uses the upload timeouts, including a write timeout
     * for the request body.
     */
    private String postMultipart(String endpoint, String boundary, byte[] gpxBytes, String fileName, Integer folderId) throws IOException {
        MultipartBody.Builder multipartBuilder = new MultipartBody.Builder(boundary)
                .setType(MultipartBody.FORM)
                .addFormDataPart("action", "upload")
                .addFormDataPart("gpx_file", fileName, RequestBody.create(gpxBytes, GPX_MEDIA_TYPE));
        if (folderId != null) {
            multipartBuilder.addFormDataPart("folder_id", String.valueOf(folderId));
        }
        RequestBody body = multipartBuilder.build();
        Request.Builder requestBuilder = new Request.Builder()
                .url("https://service.example/api/ios" + endpoint)
                .addHeader("Accept", "application/json")
                .addHeader("User-Agent", "DMD-HUB-Android/1.0")
                .post(body);
        if (authToken != null) {
            requestBuilder.addHeader("Authorization", "Bearer " + authToken);
        }
        OkHttpClient client = HubHttpClient.newBuilder()
                .connectTimeout(CONNECT_TIMEOUT, java.util.concurrent.TimeUnit.MILLISECONDS)
                .readTimeout(UPLOAD_TIMEOUT, java.util.concurrent.TimeUnit.MILLISECONDS)
                .writeTimeout(UPLOAD_TIMEOUT, java.util.concurrent.TimeUnit.MILLISECONDS)
                .callTimeout(UPLOAD_CALL_TIMEOUT, java.util.concurrent.TimeUnit.MILLISECONDS)
                .build();
        try (Response response = client.newCall(requestBuilder.build()).execute()) {
            return readResponse(response);
        }
    }

    /**
     * Replacement form: action=replace_file, the target gpx_id and the new file under gpx_file,
     * with the same upload timeouts as postMultipart.
     */
    private String postMultipartReplace(String endpoint, String boundary, byte[] gpxBytes, String fileName, String gpxId) throws IOException {
        MultipartBody body = new MultipartBody.Builder(boundary)
                .setType(MultipartBody.FORM)
                .addFormDataPart("action", "replace_file")
                .addFormDataPart("gpx_id", gpxId)
                .addFormDataPart("gpx_file", fileName, RequestBody.create(gpxBytes, GPX_MEDIA_TYPE))
                .build();
        Request.Builder requestBuilder = new Request.Builder()
                .url("https://service.example/api/ios" + endpoint)
                .addHeader("Accept", "application/json")
                .addHeader("User-Agent", "DMD-HUB-Android/1.0")
                .post(body);
        if (authToken != null) {
            requestBuilder.addHeader("Authorization", "Bearer " + authToken);
        }
        OkHttpClient client = HubHttpClient.newBuilder()
                .connectTimeout(CONNECT_TIMEOUT, java.util.concurrent.TimeUnit.MILLISECONDS)
                .readTimeout(UPLOAD_TIMEOUT, java.util.concurrent.TimeUnit.MILLISECONDS)
                .writeTimeout(UPLOAD_TIMEOUT, java.util.concurrent.TimeUnit.MILLISECONDS)
                .callTimeout(UPLOAD_CALL_TIMEOUT, java.util.concurrent.TimeUnit.MILLISECONDS)
                .build();
        try (Response response = client.newCall(requestBuilder.build()).execute()) {
            return readResponse(response);
        }
    }

    /**
     * Sends an image form with is_primary as "1" or "0". A null mimeType defaults to image/jpeg
     * and a null fileName to photo.jpg.
     */
    private String postMultipartGpxImage(
            String endpoint,
            String boundary,
            String gpxId,
            byte[] imageBytes,
            String fileName,
            String mimeType,
            boolean isPrimary
    ) throws IOException {
        // MediaType.parse returns null for an unparsable string, and the image part is then sent
        // without a content type.
        MediaType imageMediaType = MediaType.parse(mimeType != null ? mimeType : "image/jpeg");
        MultipartBody body = new MultipartBody.Builder(boundary)
                .setType(MultipartBody.FORM)
                .addFormDataPart("action", "upload_gpx_image")
                .addFormDataPart("gpx_id", gpxId)
                .addFormDataPart("is_primary", isPrimary ? "1" : "0")
                .addFormDataPart("image", fileName != null ? fileName : "photo.jpg", RequestBody.create(imageBytes, imageMediaType))
                .build();
        Request.Builder requestBuilder = new Request.Builder()
                .url("https://service.example/api/ios" + endpoint)
                .addHeader("Accept", "application/json")
                .addHeader("User-Agent", "DMD-HUB-Android/1.0")
                .post(body);
        if (authToken != null) {
            requestBuilder.addHeader("Authorization", "Bearer " + authToken);
        }
        OkHttpClient client = HubHttpClient.newBuilder()
                .connectTimeout(CONNECT_TIMEOUT, java.util.concurrent.TimeUnit.MILLISECONDS)
                .readTimeout(UPLOAD_TIMEOUT, java.util.concurrent.TimeUnit.MILLISECONDS)
                .writeTimeout(UPLOAD_TIMEOUT, java.util.concurrent.TimeUnit.MILLISECONDS)
                .callTimeout(UPLOAD_CALL_TIMEOUT, java.util.concurrent.TimeUnit.MILLISECONDS)
                .build();
        try (Response response = client.newCall(requestBuilder.build()).execute()) {
            return readResponse(response);
        }
    }

    /**
     * GET counterpart of post. There is no authenticated flag, so the token is attached whenever
     * one is set.
     */
    private String get(String endpoint) throws IOException {
        Request.Builder builder = new Request.Builder()
                .url("https://service.example/api/ios" + endpoint)
                .addHeader("Accept", "application/json")
                .addHeader("User-Agent", "DMD-HUB-Android/1.0")
                .get();
        if (authToken != null) {
            builder.addHeader("Authorization", "Bearer " + authToken);
        }
        OkHttpClient client = HubHttpClient.newBuilder()
                .connectTimeout(CONNECT_TIMEOUT, java.util.concurrent.TimeUnit.MILLISECONDS)
                .readTimeout(READ_TIMEOUT, java.util.concurrent.TimeUnit.MILLISECONDS)
                .callTimeout(CALL_TIMEOUT, java.util.concurrent.TimeUnit.MILLISECONDS)
                .build();
        try (Response response = client.newCall(builder.build()).execute()) {
            return readResponse(response);
        }
    }

    /**
     * Authenticated shorthand used by the report, block, group, location-update and custom-layer
     * calls.
     */
    private String post(String endpoint, JSONObject json) throws IOException {
        return post(endpoint, json, true);
    }

    /**
     * DELETE with no body and the standard timeouts; unblockUser is its caller.
     */
    private String delete(String endpoint) throws IOException {
        Request.Builder builder = new Request.Builder()
                .url("https://service.example/api/ios" + endpoint)
                .addHeader("Accept", "application/json")
                .addHeader("User-Agent", "DMD-HUB-Android/1.0")
                .delete();
        if (authToken != null) {
            builder.addHeader("Authorization", "Bearer " + authToken);
        }
        OkHttpClient client = HubHttpClient.newBuilder()
                .connectTimeout(CONNECT_TIMEOUT, java.util.concurrent.TimeUnit.MILLISECONDS)
                .readTimeout(READ_TIMEOUT, java.util.concurrent.TimeUnit.MILLISECONDS)
                .callTimeout(CALL_TIMEOUT, java.util.concurrent.TimeUnit.MILLISECONDS)
                .build();
        try (Response response = client.newCall(builder.build()).execute()) {
            return readResponse(response);
        }
    }

    /**
     * Report content for moderation
     * @param contentType Type of the content being reported
     * @param contentId ID of the content being reported
     * @param reason Reason for report
     * @param details Additional details from the reporter
     */
    public void reportContent(String contentType, String contentId, String reason, String details, SimpleCallback callback) {
        // Goes through the two-argument post, so the token is attached. optBoolean without a
        // default treats a missing success as false.
        executor.execute(() -> {
            try {
                JSONObject payload = new JSONObject();
                payload.put("content_type", contentType);
                payload.put("content_id", contentId);
                payload.put("reason", reason);
                payload.put("details", details);

                String response = post("/report", payload);
                JSONObject json = new JSONObject(response);

                if (json.optBoolean("success")) {
                    mainHandler.post(() -> callback.onSuccess(json.optString("message", "Report submitted")));
                } else {
                    mainHandler.post(() -> callback.onError(json.optString("error", "Failed")));
                }
            } catch (Exception e) {
                logApiException("reportContent error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    /**
     * Block a user
     */
    public void blockUser(String userId, String reason, SimpleCallback callback) {
        // userId forms part of the path unencoded. The server's message is not used; the callback
        // gets fixed text either way.
        executor.execute(() -> {
            try {
                JSONObject payload = new JSONObject();
                payload.put("reason", reason);

                String response = post("/users/" + userId + "/block", payload);
                JSONObject json = new JSONObject(response);

                if (json.optBoolean("success")) {
                    mainHandler.post(() -> callback.onSuccess("User blocked"));
                } else {
                    mainHandler.post(() -> callback.onError("Failed to block user"));
                }
            } catch (Exception e) {
                logApiException("blockUser error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    /**
     * Unblock a user
     */
    public void unblockUser(String userId, SimpleCallback callback) {
        // Sends DELETE to the same path blockUser posts to.
        executor.execute(() -> {
            try {
                String response = delete("/users/" + userId + "/block");
                JSONObject json = new JSONObject(response);

                if (json.optBoolean("success")) {
                    mainHandler.post(() -> callback.onSuccess("User unblocked"));
                } else {
                    mainHandler.post(() -> callback.onError("Failed to unblock user"));
                }
            } catch (Exception e) {
                logApiException("unblockUser error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    /**
     * Walks the cause chain so an interruption wrapped in another exception is still recognised.
     * Example: an IOException caused by InterruptedIOException is logged at debug level as
     * cancelled, without a stack trace; anything else is logged as an error with its trace.
     */
    private static void logApiException(String action, Throwable e) {
        if (e == null) {
            android.util.Log.e("HubApiService", action);
            return;
        }
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (t instanceof InterruptedIOException
                    || t instanceof InterruptedException
                    || t instanceof RejectedExecutionException) {
                android.util.Log.d("HubApiService", action + " (cancelled): " + e.getMessage());
                return;
            }
        }
        android.util.Log.e("HubApiService", action, e);
    }

    /**
     * Read an HTTP response, log it, and fail on status 400 and above so
     * callers don't try to parse an error page as JSON. On 429 raises a
     * dedicated {@link RateLimitedException} (a subtype of IOException).
     */
    private String readResponse(Response response) throws IOException {
        int code = response.code();
        // The whole body is read into memory as a string, which also closes it; a missing body is
        // treated as empty.
        String body = response.body() != null ? response.body().string() : "";
        // When verbose logging is off, only error replies are logged, and those include the body
        // text.
        if (android.util.Log.isLoggable("HubApiService", android.util.Log.VERBOSE)) {
            // Only the size is logged: success bodies may carry auth tokens.
            android.util.Log.v("HubApiService", "Response [" + code + "] (" + body.length() + " bytes)");
        } else if (code >= 400) {
            android.util.Log.w("HubApiService", "Response [" + code + "] (" + body.length() + " bytes): " + body);
        }
        // 429 is checked before the generic branch, so rate limiting surfaces as
        // RateLimitedException with a localized message rather than the server's text.
        if (code == 429) {
            throw new RateLimitedException(context.getString(R.string.hub_login_rate_limited));
        }
        if (code >= 400) {
            String message = "Request failed (" + code + ")";
            String activeDeviceName = "";
            try {
                // The message prefers error, then message, then the generic text. Example: a 409
                // with {"error":"device_conflict","active_device_name":"Tablet"} gives the message
                // device_conflict|Tablet and activeDeviceName Tablet; a non-JSON 500 gives
                // "Request failed (500)".
                JSONObject err = new JSONObject(body);
                message = err.optString("error", err.optString("message", message));
                activeDeviceName = err.optString("active_device_name", "");
                if ("device_conflict".equals(message) && !activeDeviceName.isEmpty()) {
                    message = "device_conflict" + "|" + activeDeviceName;
                }
            } catch (JSONException ignored) {
                // Body was not JSON; keep the generic message.
                android.util.Log.w("HubApiService", "Non-JSON error body for status " + code);
            }
            // An IOException subtype, so each caller's catch routes it to onError with
            // getMessage().
            throw new HttpStatusException(code, message, activeDeviceName);
        }
        // Only replies below 400 get here; their body may still carry success:false, which each
        // caller checks in its own way.
        return body;
    }

    /**
     * Reads an auth reply. success defaults to true, so only an explicit false is an error. Tokens
     * and user come from data; missing tokens become null and a missing user object gives a null
     * user. Runs on the worker and posts exactly one callback.
     */
    private void parseAuthResponse(String responseData, AuthCallback callback) throws JSONException {
        JSONObject json = new JSONObject(responseData);

        if (!json.optBoolean("success", true)) {
            postError(callback, json.optString("error", json.optString("message", "Authentication failed")));
            return;
        }

        JSONObject data = json.optJSONObject("data");
        if (data == null) {
            postError(callback, "Invalid response");
            return;
        }

        String token = data.optString("token", null);
        String refreshToken = data.optString("refresh_token", null);

        HubUser user = null;
        JSONObject userObj = data.optJSONObject("user");
        if (userObj != null) {
            user = parseUser(userObj);
        }

        final HubUser finalUser = user;
        mainHandler.post(() -> callback.onSuccess(token, refreshToken, finalUser));
    }

    /**
     * Thrown when an API call fails with an HTTP status of 400 or above. Carries the
     * status code and the active device name from the error body, while
     * {@link #getMessage()} stays the error message.
     */
    public static final class HttpStatusException extends IOException {
        /**
         * The raw HTTP status, e.g. 409, which postLocationUpdate turns into a device-conflict
         * message.
         */
        public final int code;
        public final String activeDeviceName;

        HttpStatusException(int code, String message, String activeDeviceName) {
            super(message);
            this.code = code;
            // Normalised to an empty string so callers can test isEmpty() without a null check.
            this.activeDeviceName = activeDeviceName == null ? "" : activeDeviceName;
        }
    }

    /** Thrown when the hub answers with HTTP 429. */
    public static final class RateLimitedException extends IOException {
        RateLimitedException(String message) {
            super(message);
        }
    }

    // ── Callbacks ─────────────────────────────────────────────────────────────

    public interface LocationListCallback {
        @UiThread
        void onSuccess(List<HubLocation> locations);

        @UiThread
        void onError(String message);
    }

    public interface CreateLocationCallback {
        @UiThread
        void onSuccess(String locationId);

        @UiThread
        void onError(String message);
    }

    // ── User parsing ──────────────────────────────────────────────────────────

    private HubUser parseUser(JSONObject u) {
        // Builds a user with defaults: empty strings for id, name and email, null for the optional
        // text fields, zero counts and not premium.
        HubUser user = new HubUser();
        user.setId(u.optString("id", ""));
        user.setName(u.optString("name", ""));
        user.setEmail(u.optString("email", ""));
        user.setAvatar(u.optString("avatar", null));
        user.setCountry(u.optString("country", null));
        user.setBio(u.optString("bio", null));
        user.setWebsite(u.optString("website", null));
        user.setGpxCount(u.optInt("gpx_count", 0));
        user.setLocationsCount(u.optInt("locations_count", 0));
        user.setFollowersCount(u.optInt("followers_count", 0));
        user.setFollowingCount(u.optInt("following_count", 0));
        user.setCreatedAt(u.optString("created_at", null));
        user.setPremium(u.optBoolean("is_premium", false));
        return user;
    }

    /**
     * Shared error path for AuthCallback; a null message becomes "Unknown error".
     */
    private void postError(@NonNull AuthCallback cb, String message) {
        mainHandler.post(() -> cb.onError(message != null ? message : "Unknown error"));
    }

    // ── DMD GPX list ──────────────────────────────────────────────────────────

    private void parseGpxListResponse(String json, @NonNull GpxListCallback cb) throws JSONException {
        // Converts a folder-listing reply. Non-object entries in folders and files are skipped,
        // and a missing breadcrumb gives an empty list.
        JSONObject root = new JSONObject(json);

        List<HubGpxFolder> folders = new ArrayList<>();
        JSONArray foldersArr = root.optJSONArray("folders");
        if (foldersArr != null) {
            for (int i = 0; i < foldersArr.length(); i++) {
                JSONObject f = foldersArr.optJSONObject(i);
                if (f != null) folders.add(HubGpxFolder.fromJson(f));
            }
        }

        List<HubGpxFile> files = new ArrayList<>();
        JSONArray filesArr = root.optJSONArray("files");
        if (filesArr != null) {
            for (int i = 0; i < filesArr.length(); i++) {
                JSONObject f = filesArr.optJSONObject(i);
                if (f != null) files.add(HubGpxFile.fromJson(f));
            }
        }

        JSONArray bcArr = root.optJSONArray("breadcrumb");
        List<HubGpxBreadcrumb> breadcrumb = bcArr != null
                ? HubGpxBreadcrumb.fromJsonArray(bcArr) : new ArrayList<>();

        // currentFolder may be null in JSON
        Integer currentFolder = root.isNull("currentFolder")
                ? null : root.optInt("currentFolder", 0);

        // Example for currentFolder: JSON null or a missing key gives null, 7 gives 7, and a
        // non-numeric value gives 0.
        mainHandler.post(() -> cb.onSuccess(folders, files, breadcrumb, currentFolder));
    }

    // ── Simple success/error response ────────────────────────────────────────

    private void parseSimpleResponse(String json, @NonNull SimpleCallback cb)
            throws JSONException {
        // Unlike most methods here, success defaults to true: a reply of {} is reported as success
        // with an empty message. On failure the error falls back from error to message to "Request
        // failed".
        JSONObject root = new JSONObject(json);
        boolean success = root.optBoolean("success", true);
        String message  = root.optString("message", "");
        if (success) {
            mainHandler.post(() -> cb.onSuccess(message));
        } else {
            String err = root.optString("error", root.optString("message", "Request failed"));
            mainHandler.post(() -> cb.onError(err));
        }
    }

    /**
     * Reads ANDROID_ID from Settings.Secure; any exception yields "unknown".
     */
    private String getDeviceId() {
        try {
            return android.provider.Settings.Secure.getString(
                    context.getContentResolver(),
                    android.provider.Settings.Secure.ANDROID_ID
            );
        } catch (Exception e) {
            return "unknown";
        }
    }

    /**
     * Manufacturer and model joined by one space.
     */
    private String getDeviceName() {
        return android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL;
    }

    /**
     * Static so code without a service instance can add the same device fields. Each lookup falls
     * back on its own: "unknown" for the id, "" for the app version.
     */
    public static void putDeviceMeta(android.content.Context context,
                                     JSONObject body) throws JSONException {
        String deviceId = "unknown";
        try {
            deviceId = android.provider.Settings.Secure.getString(
                    context.getContentResolver(),
                    android.provider.Settings.Secure.ANDROID_ID
            );
        } catch (Exception ignored) {}

        String appVersion = "";
        try {
            appVersion = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception ignored) {}

        body.put("device_id", deviceId);
        body.put("device_name", android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL);
        body.put("platform", "Android " + android.os.Build.VERSION.RELEASE);
        body.put("app_version", appVersion);
        body.put("client", "dmd2next");
    }

    /**
     * Instance shortcut using the stored application context.
     */
    public void putDeviceMeta(JSONObject body) throws JSONException {
        putDeviceMeta(this.context, body);
    }

    // ── Location endpoints ─────────────────────────────────────────────────

    /** GET /my-locations?action=sync — whole location list */
    public void syncMyLocations(@NonNull LocationListCallback cb) {
        // Runs on the background lane, so it queues behind other background work. A non-object
        // element makes getJSONObject throw, which fails the whole sync.
        backgroundExecutor.execute(() -> {
            try {
                String json = get("/my-locations?action=sync");
                JSONObject root = new JSONObject(json);
                if (root.optBoolean("success", false)) {
                    JSONArray arr = root.optJSONArray("locations");
                    List<HubLocation> result = new ArrayList<>();
                    if (arr != null) {
                        for (int i = 0; i < arr.length(); i++) {
                            result.add(HubLocation.fromJson(arr.getJSONObject(i)));
                        }
                    }
                    mainHandler.post(() -> cb.onSuccess(result));
                } else {
                    String err = root.optString("error", "Unknown error");
                    mainHandler.post(() -> cb.onError(err));
                }
            } catch (Exception e) {
                logApiException("syncMyLocations error", e);
                mainHandler.post(() -> cb.onError(e.getMessage()));
            }
        });
    }

    /** GET /my-locations?show_favorites=1 — fetches favorites, marked as not owned. */
    public void syncMyFavoriteLocations(@NonNull LocationListCallback cb) {
        backgroundExecutor.execute(() -> {
            try {
                String json = get("/my-locations?show_favorites=1");
                JSONObject root = new JSONObject(json);
                if (root.optBoolean("success", false)) {
                    JSONArray arr = root.optJSONArray("locations");
                    List<HubLocation> result = new ArrayList<>();
                    if (arr != null) {
                        for (int i = 0; i < arr.length(); i++) {
                            HubLocation loc = HubLocation.fromJson(arr.getJSONObject(i));
                            // Every entry is marked not owned, whatever fromJson read.
                            loc.setOwned(false);
                            result.add(loc);
                        }
                    }
                    mainHandler.post(() -> cb.onSuccess(result));
                } else {
                    String err = root.optString("error", "Unknown error");
                    mainHandler.post(() -> cb.onError(err));
                }
            } catch (Exception e) {
                logApiException("syncMyFavoriteLocations error", e);
                mainHandler.post(() -> cb.onError(e.getMessage()));
            }
        });
    }

    /**
     * GET /my-locations?... — list endpoint with caller-supplied query params
     * (values are URL-encoded).
     */
    public void listMyLocations(@Nullable Map<String, String> params,
                                @NonNull LocationListCallback cb) {
        // Keys are appended raw and values URL-encoded; a null value makes URLEncoder.encode
        // throw, which ends in onError. A null or empty map requests the bare list.
        executor.execute(() -> {
            try {
                StringBuilder sb = new StringBuilder("/my-locations");
                if (params != null && !params.isEmpty()) {
                    sb.append("?");
                    boolean first = true;
                    for (Map.Entry<String, String> e : params.entrySet()) {
                        if (!first) sb.append("&");
                        sb.append(e.getKey())
                                .append("=")
                                .append(java.net.URLEncoder.encode(e.getValue(), "UTF-8"));
                        first = false;
                    }
                }
                String json = get(sb.toString());
                JSONObject root = new JSONObject(json);
                if (root.optBoolean("success", false)) {
                    JSONArray arr = root.optJSONArray("locations");
                    List<HubLocation> result = new ArrayList<>();
                    if (arr != null) {
                        for (int i = 0; i < arr.length(); i++) {
                            result.add(HubLocation.fromJson(arr.getJSONObject(i)));
                        }
                    }
                    mainHandler.post(() -> cb.onSuccess(result));
                } else {
                    String err = root.optString("error", "Unknown error");
                    mainHandler.post(() -> cb.onError(err));
                }
            } catch (Exception e) {
                logApiException("listMyLocations error", e);
                mainHandler.post(() -> cb.onError(e.getMessage()));
            }
        });
    }

    /** GET /my-locations?action=get_tags — tag list */
    public void fetchLocationTags(@NonNull TagsCallback cb) {
        // Unlike fetchAllTags, tags are neither trimmed nor filtered.
        executor.execute(() -> {
            try {
                String json = get("/my-locations?action=get_tags");
                JSONObject root = new JSONObject(json);
                if (root.optBoolean("success", false)) {
                    JSONArray arr = root.optJSONArray("tags");
                    List<String> tags = new ArrayList<>();
                    if (arr != null) {
                        for (int i = 0; i < arr.length(); i++) {
                            tags.add(arr.getString(i));
                        }
                    }
                    mainHandler.post(() -> cb.onSuccess(tags));
                } else {
                    String err = root.optString("error", "Unknown error");
                    mainHandler.post(() -> cb.onError(err));
                }
            } catch (Exception e) {
                logApiException("fetchLocationTags error", e);
                mainHandler.post(() -> cb.onError(e.getMessage()));
            }
        });
    }

    // ── Write operations ──────────────────────────────────────────────────

    /** POST /my-locations  { "action":"delete", "location_id":"..." } */
    public void deleteLocation(@NonNull String locationId, @NonNull SimpleCallback cb) {
        // Only an explicit success:true counts; the callback then gets the fixed text "Deleted".
        executor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("action", "delete");
                body.put("location_id", locationId);
                String json = post("/my-locations", body, true);
                JSONObject root = new JSONObject(json);
                if (root.optBoolean("success", false)) {
                    mainHandler.post(() -> cb.onSuccess("Deleted"));
                } else {
                    String err = root.optString("error", "Delete failed");
                    mainHandler.post(() -> cb.onError(err));
                }
            } catch (Exception e) {
                logApiException("deleteLocation error", e);
                mainHandler.post(() -> cb.onError(e.getMessage()));
            }
        });
    }

    /** POST /my-locations  { "action":"toggle_show_on_map", "location_id":"...", "show_on_map":bool } */
    public void toggleLocationShowOnMap(@NonNull String locationId,
                                        boolean showOnMap,
                                        @NonNull SimpleCallback cb) {
        // The catch substitutes "unknown" for a null exception message.
        executor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("action", "toggle_show_on_map");
                body.put("location_id", locationId);
                body.put("show_on_map", showOnMap);
                String json = post("/my-locations", body, true);
                JSONObject root = new JSONObject(json);
                if (root.optBoolean("success", false)) {
                    mainHandler.post(() -> cb.onSuccess("show_on_map updated"));
                } else {
                    String err = root.optString("error", "toggle_show_on_map failed");
                    mainHandler.post(() -> cb.onError(err));
                }
            } catch (Exception e) {
                logApiException("toggleLocationShowOnMap error", e);
                mainHandler.post(() -> cb.onError(e.getMessage() != null
                        ? e.getMessage() : "unknown"));
            }
        });
    }

    /** POST /my-locations  { "action":"create", ...location fields... }
     *  Passes the created location's id to the callback. */
    public void createLocation(@NonNull org.json.JSONObject body,
                               @NonNull CreateLocationCallback cb) {
        // Adds action=create to the caller's own JSONObject, so the caller sees that key
        // afterwards. A success without an id is still reported as an error, since the caller has
        // nothing to refer to.
        executor.execute(() -> {
            try {
                body.put("action", "create");
                String json = post("/my-locations", body, true);
                org.json.JSONObject root = new org.json.JSONObject(json);
                if (root.optBoolean("success", false)) {
                    String id = extractCreatedLocationId(root);
                    if (id == null || id.isEmpty()) {
                        mainHandler.post(() -> cb.onError(
                                "Server accepted location but returned no id"));
                        return;
                    }
                    mainHandler.post(() -> cb.onSuccess(id));
                } else {
                    // Surface the server's message.
                    String err = root.optString("error",
                            root.optString("message", "Create location failed"));
                    mainHandler.post(() -> cb.onError(err));
                }
            } catch (Exception e) {
                logApiException("createLocation error", e);
                mainHandler.post(() -> cb.onError(e.getMessage()));
            }
        });
    }

    /** Pulls the new location's id from the root, "data" or "location" object. */
    @Nullable
    private static String extractCreatedLocationId(org.json.JSONObject root) {
        // Searches the root, then data, then location. Example:
        // {"success":true,"data":{"_id":"a1"}} returns a1.
        String id = pickId(root);
        if (id != null) return id;
        org.json.JSONObject data = root.optJSONObject("data");
        if (data != null) {
            id = pickId(data);
            if (id != null) return id;
        }
        org.json.JSONObject loc = root.optJSONObject("location");
        if (loc != null) {
            id = pickId(loc);
            if (id != null) return id;
        }
        return null;
    }

    @Nullable
    private static String pickId(org.json.JSONObject obj) {
        // Tries id, _id, then location_id, skipping empty values; returns null when none is set.
        if (obj == null) return null;
        String v = obj.optString("id", null);
        if (v != null && !v.isEmpty()) return v;
        v = obj.optString("_id", null);
        if (v != null && !v.isEmpty()) return v;
        v = obj.optString("location_id", null);
        if (v != null && !v.isEmpty()) return v;
        return null;
    }

    /** POST /my-locations with the caller-built body */
    public void updateLocation(@NonNull org.json.JSONObject body,
                               @NonNull SimpleCallback cb) {
        // The caller must put action and all fields into body; nothing is added here.
        executor.execute(() -> {
            try {
                String json = post("/my-locations", body, true);
                org.json.JSONObject root = new org.json.JSONObject(json);
                if (root.optBoolean("success", false)) {
                    mainHandler.post(() -> cb.onSuccess("Updated"));
                } else {
                    String err = root.optString("error", "Update failed");
                    mainHandler.post(() -> cb.onError(err));
                }
            } catch (Exception e) {
                logApiException("updateLocation error", e);
                mainHandler.post(() -> cb.onError(e.getMessage()));
            }
        });
    }

    /**
     * POST /my-locations  multipart/form-data:
     *   action=upload_image
     *   location_id=<id>
     *   is_primary=1 | 0        (1 = image 1, 0 = image 2)
     *   image=<jpeg bytes>
     *
     * The image URL is taken from one of these response shapes:
     *   { success:true, image_url:"https://..." }
     *   { success:true, image1_url:"..." / image2_url:"..." }   // depends on is_primary
     *   { success:true, url:"https://..." }
     */
    public void uploadLocationImage(@NonNull String locationId,
                                    byte[] imageBytes,
                                    boolean isPrimary,
                                    @NonNull ImageUploadCallback cb) {
        // Builds its own multipart request and client rather than using a helper, with its own
        // fixed URL; the reply still goes through readResponse, so HTTP errors raise the same
        // exceptions.
        executor.execute(() -> {
            try {
                String boundary = "----DMDLocImgBoundary" + System.currentTimeMillis();
                okhttp3.MediaType jpeg =
                        okhttp3.MediaType.parse("image/jpeg");

                okhttp3.MultipartBody multipart = new okhttp3.MultipartBody.Builder(boundary)
                        .setType(okhttp3.MultipartBody.FORM)
                        .addFormDataPart("action", "upload_image")
                        .addFormDataPart("location_id", locationId)
                        .addFormDataPart("is_primary", isPrimary ? "1" : "0")
                        .addFormDataPart("image", "photo.jpg",
                                okhttp3.RequestBody.create(imageBytes, jpeg))
                        .build();

                okhttp3.Request.Builder reqBuilder = new okhttp3.Request.Builder()
                        .url("https://api.portal.example/api/ios/my-locations")
                        .addHeader("Accept", "application/json")
                        .addHeader("User-Agent", "DMD-HUB-Android/1.0")
                        .post(multipart);
                if (authToken != null) {
                    reqBuilder.addHeader("Authorization", "Bearer " + authToken);
                }

                okhttp3.OkHttpClient slowClient = HubHttpClient.newBuilder()
                        .connectTimeout(CONNECT_TIMEOUT, TimeUnit.MILLISECONDS)
                        .readTimeout(UPLOAD_TIMEOUT, TimeUnit.MILLISECONDS)
                        .writeTimeout(UPLOAD_TIMEOUT, TimeUnit.MILLISECONDS)
                        .callTimeout(UPLOAD_CALL_TIMEOUT, TimeUnit.MILLISECONDS)
                        .build();

                try (okhttp3.Response response = slowClient
                        .newCall(reqBuilder.build()).execute()) {
                    String json = readResponse(response);
                    org.json.JSONObject root = new org.json.JSONObject(json);
                    if (root.optBoolean("success", false)) {
                        String url = root.optString("image_url", null);
                        if (url == null || url.isEmpty()) {
                            // Fallback order: image_url, then image1_url or image2_url by
                            // isPrimary, then url; the result may be null.
                            url = root.optString(isPrimary ? "image1_url" : "image2_url", null);
                        }
                        if (url == null || url.isEmpty()) {
                            url = root.optString("url", null);
                        }
                        final String urlF = url;
                        mainHandler.post(() -> cb.onSuccess(urlF));
                    } else {
                        String err = root.optString("error",
                                root.optString("message", "Image upload failed"));
                        mainHandler.post(() -> cb.onError(err));
                    }
                }
            } catch (Exception e) {
                logApiException("uploadLocationImage error", e);
                mainHandler.post(() -> cb.onError(e.getMessage()));
            }
        });
    }

    // ── Navigate-to polling ─────────────────────────────────────────────
    // Checks the portal for a pending navigation destination.

    public interface NavDestCallback {
        @androidx.annotation.UiThread
        void onDestinationAvailable(@NonNull String destId, double lat, double lng,
                                     @NonNull String name);

        @androidx.annotation.UiThread
        void onNoDestination();

        @androidx.annotation.UiThread
        void onError(@NonNull String message);
    }

    /**
     * Every failure ends in onNoDestination: no token, a non-2xx status, a missing data or
     * has_destination flag, or any exception; this method does not call onError.
     */
    public void checkNavigateToDestination(@NonNull NavDestCallback cb) {
        // Without a token no request is made, but the answer is still posted, so the callback
        // always arrives asynchronously.
        if (authToken == null || authToken.isEmpty()) {
            mainHandler.post(cb::onNoDestination);
            return;
        }

        backgroundExecutor.execute(() -> {
            try {
                okhttp3.Request req = new okhttp3.Request.Builder()
                        .url("https://api.portal.example/api/ios/navigate-to")
                        .addHeader("Authorization", "Bearer " + authToken)
                        .addHeader("User-Agent", "DMD-HUB-Android/1.0")
                        .get()
                        .build();

                // Short limits: 10 s connect and read, POLL_CALL_TIMEOUT for the whole call.
                okhttp3.OkHttpClient quickClient = HubHttpClient.newBuilder()
                        .connectTimeout(10, java.util.concurrent.TimeUnit.SECONDS)
                        .readTimeout(10, java.util.concurrent.TimeUnit.SECONDS)
                        .callTimeout(POLL_CALL_TIMEOUT, java.util.concurrent.TimeUnit.MILLISECONDS)
                        .build();

                try (okhttp3.Response response = quickClient.newCall(req).execute()) {
                    if (!response.isSuccessful() || response.body() == null) {
                        mainHandler.post(cb::onNoDestination);
                        return;
                    }

                    String body = response.body().string();
                    org.json.JSONObject root = new org.json.JSONObject(body);

                    // Plain optBoolean, so a missing success counts as false.
                    if (!root.optBoolean("success") || !root.has("data")) {
                        mainHandler.post(cb::onNoDestination);
                        return;
                    }

                    org.json.JSONObject data = root.getJSONObject("data");
                    if (!data.optBoolean("has_destination")) {
                        mainHandler.post(cb::onNoDestination);
                        return;
                    }

                    // getJSONObject, getString and getDouble throw if destination, id, lat or lng
                    // is missing; that drops into the catch and reports no destination. Only name
                    // has a default.
                    org.json.JSONObject dest = data.getJSONObject("destination");
                    String destId = dest.getString("id");
                    double lat = dest.getDouble("lat");
                    double lng = dest.getDouble("lng");
                    String name = dest.optString("name", "Unknown");

                    mainHandler.post(() -> cb.onDestinationAvailable(destId, lat, lng, name));
                }
            } catch (Exception e) {
                Log.e("HubApiService", "Navigate-to check failed: " + e.getMessage());
                mainHandler.post(cb::onNoDestination);
            }
        });
    }

    /**
     * Sends the user's response (the given action) for a navigation destination.
     */
    public void respondToNavDestination(@Nullable String destId, @NonNull String action) {
        // Does nothing without a token or destination id. The request is fire and forget; failures
        // are only logged and no callback exists.
        if (authToken == null || destId == null) return;

        executor.execute(() -> {
            try {
                org.json.JSONObject body = new org.json.JSONObject();
                body.put("action", action);
                body.put("destination_id", destId);

                // Body carries the caller's action verbatim plus destination_id.
                String bodyStr = body.toString();
                okhttp3.Request req = new okhttp3.Request.Builder()
                        .url("https://api.portal.example/api/ios/navigate-to")
                        .addHeader("Authorization", "Bearer " + authToken)
                        .addHeader("User-Agent", "DMD-HUB-Android/1.0")
                        .post(okhttp3.RequestBody.create(bodyStr, okhttp3.MediaType.parse("application/json")))
                        .build();

                okhttp3.OkHttpClient quickClient = HubHttpClient.newBuilder()
                        .connectTimeout(10, java.util.concurrent.TimeUnit.SECONDS)
                        .readTimeout(10, java.util.concurrent.TimeUnit.SECONDS)
                        .callTimeout(10_000, java.util.concurrent.TimeUnit.MILLISECONDS)
                        .build();

                try (okhttp3.Response response = quickClient.newCall(req).execute()) {
                    // the response is only closed; its content is not used
                }
            } catch (Exception e) {
                Log.e("HubApiService", "Navigate-to respond failed: " + e.getMessage());
            }
        });
    }

    public interface GroupListCallback {
        void onSuccess(List<HubGroup> ownedGroups, List<HubGroup> memberGroups, List<HubGroupInvite> pendingInvites);
        void onError(String error);
    }

    /**
     * userMembershipId and activeGpxUrl may be null; userRole defaults to member.
     */
    public interface GroupDetailCallback {
        void onSuccess(HubGroup group, String userRole, String userMembershipId,
                       List<HubGroupMember> members, List<HubGroupPendingInvite> pendingInvites,
                       List<HubGroupSharedGpx> sharedGpx, List<HubGroupSharedLocation> sharedLocations,
                       List<HubGroupEvent> events, String activeGpxUrl);
        void onError(String error);
    }

    /**
     * activeGpxChecked defaults to true when the reply lacks the flag.
     */
    public interface GroupMembersCallback {
        void onSuccess(List<HubGroupMember> members, String activeGpxUrl, boolean activeGpxChecked);
        void onError(String error);
    }

    public interface GroupCreateCallback {
        void onSuccess(HubGroup group);
        void onError(String error);
    }

    /**
     * Maps each cursor key to its long value; values that are not numbers become 0.
     */
    public interface SyncCursorCallback {
        void onSuccess(Map<String, Long> cursor);
        void onError(String error);
    }

    /**
     * expiresAt and maxUses are null when the key is missing or JSON null.
     */
    public static class HubGroupInviteLink {
        public Long expiresAt;
        public Integer maxUses;
        public String id = "";
        public String token = "";
        public String shareUrl = "";
        public int useCount = 0;
        public String createdAt = "";
    }

    /**
     * Fails fast with "Not authenticated" when no token is set. Uses its own URL and a client with
     * 5 s connect and read and 10 s total, and checks the status itself instead of calling
     * readResponse, so errors arrive as "HTTP <code>".
     */
    public void fetchSyncCursor(SyncCursorCallback callback) {
        if (authToken == null || authToken.isEmpty()) {
            mainHandler.post(() -> callback.onError("Not authenticated"));
            return;
        }
        backgroundExecutor.execute(() -> {
            try {
                Request request = new Request.Builder()
                        .url("https://app.hub.example/api/ios/sync-cursor")
                        .addHeader("Authorization", "Bearer " + authToken)
                        .addHeader("User-Agent", "DMD-HUB-Android/1.0")
                        .get()
                        .build();
                OkHttpClient fastClient = HubHttpClient.newBuilder()
                        .connectTimeout(5, TimeUnit.SECONDS)
                        .readTimeout(5, TimeUnit.SECONDS)
                        .callTimeout(10, TimeUnit.SECONDS)
                        .build();
                try (Response resp = fastClient.newCall(request).execute()) {
                    if (!resp.isSuccessful() || resp.body() == null) {
                        mainHandler.post(() -> callback.onError("HTTP " + resp.code()));
                        return;
                    }
                    String body = resp.body().string();
                    JSONObject json = new JSONObject(body);
                    if (!json.optBoolean("success", false)) {
                        mainHandler.post(() -> callback.onError("Unsuccessful response"));
                        return;
                    }
                    // A missing data or cursor object gives an empty map rather than an error.
                    JSONObject data = json.optJSONObject("data");
                    JSONObject cursorJson = data != null ? data.optJSONObject("cursor") : null;
                    Map<String, Long> cursor = new HashMap<>();
                    if (cursorJson != null) {
                        Iterator<String> keys = cursorJson.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            cursor.put(key, cursorJson.optLong(key, 0));
                        }
                    }
                    mainHandler.post(() -> callback.onSuccess(cursor));
                }
            } catch (Exception e) {
                Log.w("HubApiService", "Sync cursor fetch failed: " + e.getMessage());
                mainHandler.post(() -> callback.onError(e.getMessage() != null ? e.getMessage() : "unknown"));
            }
        });
    }

    public interface DuplicateCheckCallback {
        void onResult(List<String> nearbyLabels);
        void onError(String error);
    }

    /**
     * Coordinates are formatted with six decimals in Locale.US so the separator is always a dot:
     * 45.1234567 becomes 45.123457. Each nearby entry becomes a label such as "Bridge (1.3 km)"; a
     * reply without success gives an empty list, not an error.
     */
    public void checkLocationDuplicates(double lat, double lng, String excludeId, DuplicateCheckCallback callback) {
        executor.execute(() -> {
            try {
                String response = get(String.format(Locale.US,
                        "/my-locations?action=check_duplicates&lat=%.6f&lng=%.6f&exclude_id=%s",
                        lat, lng, java.net.URLEncoder.encode(excludeId == null ? "" : excludeId, "UTF-8")));
                JSONObject json = new JSONObject(response);
                List<String> labels = new ArrayList<>();
                if (json.optBoolean("success", false)) {
                    JSONArray arr = json.optJSONArray("nearby");
                    if (arr != null) {
                        for (int i = 0; i < arr.length(); i++) {
                            JSONObject loc = arr.optJSONObject(i);
                            if (loc != null) {
                                labels.add(String.format(Locale.US, "%s (%.1f km)",
                                        loc.optString("title", "Unknown"),
                                        loc.optDouble("distance_km", 0.0)));
                            }
                        }
                    }
                }
                mainHandler.post(() -> callback.onResult(labels));
            } catch (Exception e) {
                logApiException("checkLocationDuplicates error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    public interface KeywordCheckCallback {
        void onResult(List<String> matched, String warningMessage);
        void onError(String error);
    }

    /**
     * Sends title and description in the query, null as empty. An unsuccessful reply still calls
     * onResult with no matches and an empty message, so only transport or parse failures reach
     * onError.
     */
    public void checkGpxKeywords(String title, String description, KeywordCheckCallback callback) {
        executor.execute(() -> {
            try {
                String response = get("/my-gpx?action=check_keywords"
                        + "&title=" + java.net.URLEncoder.encode(title == null ? "" : title, "UTF-8")
                        + "&description=" + java.net.URLEncoder.encode(description == null ? "" : description, "UTF-8"));
                JSONObject json = new JSONObject(response);
                List<String> matched = new ArrayList<>();
                String message = "";
                if (json.optBoolean("success", false)) {
                    JSONArray arr = json.optJSONArray("matched");
                    if (arr != null) {
                        for (int i = 0; i < arr.length(); i++) {
                            String kw = arr.optString(i, "");
                            if (!kw.isEmpty()) matched.add(kw);
                        }
                    }
                    message = json.optString("message", "");
                }
                final String finalMessage = message;
                mainHandler.post(() -> callback.onResult(matched, finalMessage));
            } catch (Exception e) {
                logApiException("checkGpxKeywords error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    /**
     * On success the raw reply is cached after parsing succeeded, so only a parseable reply is
     * stored. When the fetch fails, the cached reply is parsed and served through onSuccess; a
     * corrupt cache entry is removed and the original error reported.
     */
    public void getGroups(GroupListCallback callback) {
        executor.execute(() -> {
            try {
                String response = get("/groups");
                JSONObject json = new JSONObject(response);
                List<HubGroup> owned = HubGroup.fromJsonArray(json.optJSONArray("owned_groups"));
                List<HubGroup> member = HubGroup.fromJsonArray(json.optJSONArray("member_groups"));
                List<HubGroupInvite> invites = HubGroupInvite.fromJsonArray(json.optJSONArray("pending_invites"));
                // Cache write failures are logged and ignored so they never hide fresh data.
                try {
                    context.getSharedPreferences("hub_api_cache", Context.MODE_PRIVATE)
                            .edit().putString("groups_response_json", response).apply();
                } catch (Throwable t) {
                    android.util.Log.w("HubApiService", "getGroups cache write failed: " + t.getMessage());
                }
                mainHandler.post(() -> callback.onSuccess(owned, member, invites));
            } catch (Exception e) {
                logApiException("getGroups error", e);
                // Offline fallback: the log says the data came from cache, but the callback cannot
                // tell it apart from a fresh reply.
                String cached = null;
                try {
                    cached = context.getSharedPreferences("hub_api_cache", Context.MODE_PRIVATE)
                            .getString("groups_response_json", null);
                } catch (Throwable ignore) {}
                if (cached != null) {
                    try {
                        JSONObject json = new JSONObject(cached);
                        List<HubGroup> owned = HubGroup.fromJsonArray(json.optJSONArray("owned_groups"));
                        List<HubGroup> member = HubGroup.fromJsonArray(json.optJSONArray("member_groups"));
                        List<HubGroupInvite> invites = HubGroupInvite.fromJsonArray(json.optJSONArray("pending_invites"));
                        android.util.Log.d("HubApiService", "getGroups served from offline cache");
                        mainHandler.post(() -> callback.onSuccess(owned, member, invites));
                        return;
                    } catch (Exception cacheErr) {
                        // Dropping the unreadable entry stops the same parse failure on every
                        // later offline attempt.
                        android.util.Log.w("HubApiService", "getGroups cache parse failed, dropping: " + cacheErr.getMessage());
                        try {
                            context.getSharedPreferences("hub_api_cache", Context.MODE_PRIVATE)
                                    .edit().remove("groups_response_json").apply();
                        } catch (Throwable ignore) {}
                    }
                }
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    /**
     * Same fetch, cache and fallback pattern as getGroups, with one cache entry per group id.
     */
    public void getGroupDetail(String groupId, GroupDetailCallback callback) {
        executor.execute(() -> {
            try {
                String response = get("/groups/" + groupId);
                JSONObject json = new JSONObject(response);

                JSONObject groupJson = json.optJSONObject("group");
                HubGroup group = groupJson != null ? HubGroup.fromJson(groupJson) : new HubGroup();
                String userRole = json.optString("user_role", "member");
                // The isNull guard keeps a JSON null from being read as text; a missing key also
                // gives null.
                String userMembershipId = json.isNull("user_membership_id") ? null : json.optString("user_membership_id", null);
                List<HubGroupMember> members = HubGroupMember.fromJsonArray(json.optJSONArray("members"));
                List<HubGroupPendingInvite> pendingInvites = HubGroupPendingInvite.fromJsonArray(json.optJSONArray("pending_invites"));
                List<HubGroupSharedGpx> sharedGpx = HubGroupSharedGpx.fromJsonArray(json.optJSONArray("shared_gpx"));
                List<HubGroupSharedLocation> sharedLocations = HubGroupSharedLocation.fromJsonArray(json.optJSONArray("shared_locations"));
                List<HubGroupEvent> events = HubGroupEvent.fromJsonArray(json.optJSONArray("events"));
                String activeGpxUrl = json.isNull("active_gpx_url") ? null : json.optString("active_gpx_url", null);
                try {
                    context.getSharedPreferences("hub_api_cache", Context.MODE_PRIVATE)
                            .edit().putString("group_detail_json_" + groupId, response).apply();
                } catch (Throwable t) {
                    android.util.Log.w("HubApiService", "getGroupDetail cache write failed: " + t.getMessage());
                }

                mainHandler.post(() -> callback.onSuccess(group, userRole, userMembershipId, members,
                        pendingInvites, sharedGpx, sharedLocations, events, activeGpxUrl));
            } catch (Exception e) {
                logApiException("getGroupDetail error", e);
                String cached = null;
                try {
                    cached = context.getSharedPreferences("hub_api_cache", Context.MODE_PRIVATE)
                            .getString("group_detail_json_" + groupId, null);
                } catch (Throwable ignore) {}
                if (cached != null) {
                    try {
                        JSONObject json = new JSONObject(cached);
                        JSONObject groupJson = json.optJSONObject("group");
                        HubGroup group = groupJson != null ? HubGroup.fromJson(groupJson) : new HubGroup();
                        String userRole = json.optString("user_role", "member");
                        String userMembershipId = json.isNull("user_membership_id") ? null : json.optString("user_membership_id", null);
                        List<HubGroupMember> members = HubGroupMember.fromJsonArray(json.optJSONArray("members"));
                        List<HubGroupPendingInvite> pendingInvites = HubGroupPendingInvite.fromJsonArray(json.optJSONArray("pending_invites"));
                        List<HubGroupSharedGpx> sharedGpx = HubGroupSharedGpx.fromJsonArray(json.optJSONArray("shared_gpx"));
                        List<HubGroupSharedLocation> sharedLocations = HubGroupSharedLocation.fromJsonArray(json.optJSONArray("shared_locations"));
                        List<HubGroupEvent> events = HubGroupEvent.fromJsonArray(json.optJSONArray("events"));
                        String activeGpxUrl = json.isNull("active_gpx_url") ? null : json.optString("active_gpx_url", null);
                        android.util.Log.d("HubApiService", "getGroupDetail served from offline cache: " + groupId);
                        mainHandler.post(() -> callback.onSuccess(group, userRole, userMembershipId, members,
                                pendingInvites, sharedGpx, sharedLocations, events, activeGpxUrl));
                        return;
                    } catch (Exception cacheErr) {
                        android.util.Log.w("HubApiService", "getGroupDetail cache parse failed, dropping: " + cacheErr.getMessage());
                        try {
                            context.getSharedPreferences("hub_api_cache", Context.MODE_PRIVATE)
                                    .edit().remove("group_detail_json_" + groupId).apply();
                        } catch (Throwable ignore) {}
                    }
                }
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    /**
     * Re-fetches the whole group detail but keeps only the members and active-GPX fields; nothing
     * is cached here, unlike getGroupDetail.
     */
    public void refreshGroupMembers(String groupId, GroupMembersCallback callback) {
        backgroundExecutor.execute(() -> {
            try {
                // Runs on the background executor rather than the shared `executor`.
                String response = get("/groups/" + groupId);
                JSONObject json = new JSONObject(response);
                List<HubGroupMember> members = HubGroupMember.fromJsonArray(json.optJSONArray("members"));
                String activeGpxUrl = json.isNull("active_gpx_url") ? null : json.optString("active_gpx_url", null);
                boolean activeGpxChecked = json.optBoolean("active_gpx_checked", true);
                mainHandler.post(() -> callback.onSuccess(members, activeGpxUrl, activeGpxChecked));
            } catch (InterruptedIOException e) {
                // Interruptions while shutting down are expected and not reported to the callback.
                if (shuttingDown) {
                    Log.d("HubApiService", "refreshGroupMembers interrupted on shutdown");
                } else {
                    logApiException("refreshGroupMembers timed out", e);
                    mainHandler.post(() -> callback.onError(e.getMessage()));
                }
            } catch (Exception e) {
                logApiException("refreshGroupMembers error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    /**
     * Optional fields are left out rather than sent as null. A reply without a group object yields
     * an empty HubGroup instead of an error.
     */
    public void createGroup(String name, String description, String imageUrl, GroupCreateCallback callback) {
        executor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("action", "create_group");
                body.put("name", name);
                if (description != null) body.put("description", description);
                if (imageUrl != null) body.put("image_url", imageUrl);

                String response = post("/groups", body);
                JSONObject json = new JSONObject(response);
                JSONObject groupJson = json.optJSONObject("group");
                HubGroup group = groupJson != null ? HubGroup.fromJson(groupJson) : new HubGroup();

                mainHandler.post(() -> callback.onSuccess(group));
            } catch (Exception e) {
                logApiException("createGroup error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    /**
     * Multipart creation with the image under image; OkHttp generates the boundary. Uses its own
     * URL and a client with 60 s connect and read and a 180 s call limit.
     */
    public void createGroupWithImage(String name, String description, byte[] imageBytes, GroupCreateCallback callback) {
        executor.execute(() -> {
            try {
                MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM)
                        .addFormDataPart("action", "create_group")
                        .addFormDataPart("name", name);
                if (description != null) builder.addFormDataPart("description", description);
                builder.addFormDataPart("image", "group_image.jpg",
                        okhttp3.RequestBody.create(MediaType.parse("image/jpeg"), imageBytes));

                OkHttpClient uploadClient = HubHttpClient.newBuilder()
                        .connectTimeout(60, TimeUnit.SECONDS)
                        .readTimeout(60, TimeUnit.SECONDS)
                        .callTimeout(180, TimeUnit.SECONDS)
                        .build();

                Request httpRequest = new Request.Builder()
                        .url("https://app.hub.example/api/ios/groups")
                        .addHeader("Authorization", "Bearer " + authToken)
                        .addHeader("User-Agent", "DMD-HUB-Android/1.0")
                        .post(builder.build())
                        .build();

                // readResponse reads the body to a string, which closes it and releases the
                // response.
                String json = readResponse(uploadClient.newCall(httpRequest).execute());
                JSONObject jsonObj = new JSONObject(json);
                JSONObject groupJson = jsonObj.optJSONObject("group");
                HubGroup group = groupJson != null ? HubGroup.fromJson(groupJson) : new HubGroup();

                mainHandler.post(() -> callback.onSuccess(group));
            } catch (Exception e) {
                logApiException("createGroupWithImage error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    /**
     * Only non-null fields are included in the request body.
     */
    public void updateGroup(String groupId, String name, String description, String imageUrl, SimpleCallback callback) {
        executor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("action", "update_group");
                body.put("group_id", groupId);
                if (name != null) body.put("name", name);
                if (description != null) body.put("description", description);
                if (imageUrl != null) body.put("image_url", imageUrl);

                String response = post("/groups", body);
                JSONObject json = new JSONObject(response);
                // The success flag is not checked: any reply below 400 counts as success, with the
                // server's message or a default. The same holds for the other group actions that
                // read only message.
                String message = json.optString("message", "Group updated");
                mainHandler.post(() -> callback.onSuccess(message));
            } catch (Exception e) {
                logApiException("updateGroup error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    /**
     * Success is decided by HTTP status alone, as in updateGroup.
     */
    public void deleteGroup(String groupId, SimpleCallback callback) {
        executor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("action", "delete_group");
                body.put("group_id", groupId);

                String response = post("/groups", body);
                JSONObject json = new JSONObject(response);
                String message = json.optString("message", "Group deleted");
                mainHandler.post(() -> callback.onSuccess(message));
            } catch (Exception e) {
                logApiException("deleteGroup error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    /**
     * Leaves by membership id, not group id; HTTP status alone decides success.
     */
    public void leaveGroup(String membershipId, SimpleCallback callback) {
        executor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("action", "leave_group");
                body.put("membership_id", membershipId);

                String response = post("/groups", body);
                JSONObject json = new JSONObject(response);
                String message = json.optString("message", "Left group");
                mainHandler.post(() -> callback.onSuccess(message));
            } catch (Exception e) {
                logApiException("leaveGroup error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    /**
     * HTTP status alone decides success.
     */
    public void acceptGroupInvite(String inviteId, SimpleCallback callback) {
        executor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("action", "accept_invite");
                body.put("invite_id", inviteId);

                String response = post("/groups", body);
                JSONObject json = new JSONObject(response);
                String message = json.optString("message", "Invite accepted");
                mainHandler.post(() -> callback.onSuccess(message));
            } catch (Exception e) {
                logApiException("acceptGroupInvite error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    /**
     * HTTP status alone decides success.
     */
    public void rejectGroupInvite(String inviteId, SimpleCallback callback) {
        executor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("action", "reject_invite");
                body.put("invite_id", inviteId);

                String response = post("/groups", body);
                JSONObject json = new JSONObject(response);
                String message = json.optString("message", "Invite rejected");
                mainHandler.post(() -> callback.onSuccess(message));
            } catch (Exception e) {
                logApiException("rejectGroupInvite error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    /**
     * Posts to the group's own path and, unlike the neighbouring group calls, checks success
     * explicitly.
     */
    public void inviteGroupMember(String groupId, String email, SimpleCallback callback) {
        executor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("action", "invite_member");
                body.put("email", email);

                String response = post("/groups/" + groupId, body);
                JSONObject json = new JSONObject(response);
                if (json.optBoolean("success", false)) {
                    String message = json.optString("message", "Invite sent");
                    mainHandler.post(() -> callback.onSuccess(message));
                } else {
                    String error = json.optString("error", json.optString("message", "Invite failed"));
                    mainHandler.post(() -> callback.onError(error));
                }
            } catch (Exception e) {
                logApiException("inviteGroupMember error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    /**
     * Strings default to empty and count to 0; expiresAt and maxUses are null when missing or JSON
     * null.
     */
    private static HubGroupInviteLink parseInviteLink(JSONObject json) {
        HubGroupInviteLink link = new HubGroupInviteLink();
        link.id = json.optString("id", "");
        link.token = json.optString("token", "");
        link.shareUrl = json.optString("share_url", "");
        link.expiresAt = json.isNull("expires_at") ? null : json.optLong("expires_at");
        link.maxUses = json.isNull("max_uses") ? null : json.optInt("max_uses");
        link.useCount = json.optInt("use_count", 0);
        link.createdAt = json.optString("created_at", "");
        return link;
    }

    // ==========================================
    // ===== Group Invite Links =====
    // ==========================================

    public interface InviteLinkCallback {
        void onSuccess(HubGroupInviteLink link);
        void onError(String error);
    }

    public interface InviteLinkListCallback {
        void onSuccess(List<HubGroupInviteLink> links);
        void onError(String error);
    }

    /**
     * Generate a new invite link for a group.
     * @param groupId  group to create the link for
     * @param expiresAt optional unix timestamp (null = not sent)
     * @param maxUses  optional max number of joins (null = not sent)
     * @param callback called on main thread
     */
    public void generateGroupInviteLink(String groupId, Long expiresAt, Integer maxUses,
                                        InviteLinkCallback callback) {
        // Null limits are omitted. A success without a link object is reported as "Malformed link
        // response".
        executor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("action", "generate_invite_link");
                if (expiresAt != null) body.put("expires_at", expiresAt.longValue());
                if (maxUses != null) body.put("max_uses", maxUses.intValue());

                String response = post("/groups/" + groupId, body);
                JSONObject json = new JSONObject(response);
                if (json.optBoolean("success", false)) {
                    JSONObject linkJson = json.optJSONObject("link");
                    if (linkJson == null) {
                        mainHandler.post(() -> callback.onError("Malformed link response"));
                        return;
                    }
                    HubGroupInviteLink link = parseInviteLink(linkJson);
                    mainHandler.post(() -> callback.onSuccess(link));
                } else {
                    String error = json.optString("error", json.optString("message", "Request failed"));
                    mainHandler.post(() -> callback.onError(error));
                }
            } catch (Exception e) {
                logApiException("generateGroupInviteLink error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    /**
     * List the invite links of a group.
     */
    public void listGroupInviteLinks(String groupId, InviteLinkListCallback callback) {
        // Non-object entries are skipped; a missing links array gives an empty list.
        executor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("action", "list_invite_links");

                String response = post("/groups/" + groupId, body);
                JSONObject json = new JSONObject(response);
                if (json.optBoolean("success", false)) {
                    List<HubGroupInviteLink> links = new ArrayList<>();
                    JSONArray arr = json.optJSONArray("links");
                    if (arr != null) {
                        for (int i = 0; i < arr.length(); i++) {
                            JSONObject l = arr.optJSONObject(i);
                            if (l != null) links.add(parseInviteLink(l));
                        }
                    }
                    mainHandler.post(() -> callback.onSuccess(links));
                } else {
                    String error = json.optString("error", json.optString("message", "Request failed"));
                    mainHandler.post(() -> callback.onError(error));
                }
            } catch (Exception e) {
                logApiException("listGroupInviteLinks error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    // ==========================================
    // ===== Instant Invite Availability =====
    // ==========================================

    public static class HubNearbyRider {
        /**
         * Distance in metres as sent by the server, 0 when absent.
         */
        public String userId = "";
        public String name = "";
        public String avatarUrl = "";
        public int distanceM = 0;
    }

    public static class HubInviteAvailability {
        public boolean available = false;
        public String code;
        public Long expiresAt;
        public int radiusM = 0;
        /**
         * Final list filled in place by parseAvailability.
         */
        public final List<AddedGroup> added = new ArrayList<>();

        public static class AddedGroup {
            public String groupId = "";
            public String groupName = "";
        }
    }

    public interface InviteAvailabilityCallback {
        void onSuccess(HubInviteAvailability availability);
        void onError(String error);
    }

    public interface NearbyRidersCallback {
        void onSuccess(List<HubNearbyRider> riders);
        void onError(String error);
    }

    private static HubInviteAvailability parseAvailability(JSONObject json) {
        // code and expiresAt are null when missing or JSON null; added entries that are not
        // objects are skipped.
        HubInviteAvailability av = new HubInviteAvailability();
        av.available = json.optBoolean("available", false);
        av.code = json.isNull("code") ? null : json.optString("code", null);
        av.expiresAt = json.isNull("expires_at") ? null : json.optLong("expires_at");
        av.radiusM = json.optInt("radius_m", 0);
        JSONArray added = json.optJSONArray("added");
        if (added != null) {
            for (int i = 0; i < added.length(); i++) {
                JSONObject a = added.optJSONObject(i);
                if (a != null) {
                    HubInviteAvailability.AddedGroup g = new HubInviteAvailability.AddedGroup();
                    g.groupId = a.optString("group_id", "");
                    g.groupName = a.optString("group_name", "");
                    av.added.add(g);
                }
            }
        }
        return av;
    }

    /**
     * Toggle invite availability. Sends this device's position only when turning on
     * and both coordinates are known. Returns the parsed availability state.
     */
    public void setInviteAvailability(boolean available, Double lat, Double lon,
                                      InviteAvailabilityCallback callback) {
        // Turning availability off sends only available:false, without coordinates.
        executor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("action", "set_invite_availability");
                body.put("available", available);
                if (available && lat != null && lon != null) {
                    body.put("lat", lat.doubleValue());
                    body.put("lon", lon.doubleValue());
                }
                String response = post("/groups", body);
                JSONObject json = new JSONObject(response);
                if (json.optBoolean("success", false)) {
                    HubInviteAvailability av = parseAvailability(json);
                    mainHandler.post(() -> callback.onSuccess(av));
                } else {
                    String err = json.optString("error", json.optString("message", "Request failed"));
                    mainHandler.post(() -> callback.onError(err));
                }
            } catch (Exception e) {
                logApiException("setInviteAvailability error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    /** Poll the current invite availability state. */
    public void pollInviteAvailability(InviteAvailabilityCallback callback) {
        // Same reply parsing as setInviteAvailability, with no state change requested.
        executor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("action", "poll_invite_availability");
                String response = post("/groups", body);
                JSONObject json = new JSONObject(response);
                if (json.optBoolean("success", false)) {
                    HubInviteAvailability av = parseAvailability(json);
                    mainHandler.post(() -> callback.onSuccess(av));
                } else {
                    String err = json.optString("error", json.optString("message", "Request failed"));
                    mainHandler.post(() -> callback.onError(err));
                }
            } catch (Exception e) {
                logApiException("pollInviteAvailability error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    /** List nearby invite-ready riders for a group. */
    public void listNearbyInvitees(String groupId, double lat, double lon,
                                   NearbyRidersCallback callback) {
        // Entries that are not objects are skipped; missing fields take empty or zero defaults.
        executor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("action", "list_nearby_invitees");
                body.put("lat", lat);
                body.put("lon", lon);
                String response = post("/groups/" + groupId, body);
                JSONObject json = new JSONObject(response);
                if (json.optBoolean("success", false)) {
                    List<HubNearbyRider> riders = new ArrayList<>();
                    JSONArray arr = json.optJSONArray("nearby");
                    if (arr != null) {
                        for (int i = 0; i < arr.length(); i++) {
                            JSONObject r = arr.optJSONObject(i);
                            if (r == null) continue;
                            HubNearbyRider hr = new HubNearbyRider();
                            hr.userId = r.optString("user_id", "");
                            hr.name = r.optString("name", "");
                            hr.avatarUrl = r.optString("avatar_url", "");
                            hr.distanceM = r.optInt("distance_m", 0);
                            riders.add(hr);
                        }
                    }
                    mainHandler.post(() -> callback.onSuccess(riders));
                } else {
                    String err = json.optString("error", json.optString("message", "Request failed"));
                    mainHandler.post(() -> callback.onError(err));
                }
            } catch (Exception e) {
                logApiException("listNearbyInvitees error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    /**
     * Add an invite-ready rider to a group, by userId or by code.
     * Returns the added rider's name.
     */
    public void addNearbyMember(String groupId, String userId, String code,
                                SimpleCallback callback) {
        // Either identifier may be given; empty ones are omitted, and with neither the request
        // still goes out carrying only the action.
        executor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("action", "add_nearby_member");
                if (userId != null && !userId.isEmpty()) body.put("user_id", userId);
                if (code != null && !code.isEmpty()) body.put("code", code);
                String response = post("/groups/" + groupId, body);
                JSONObject json = new JSONObject(response);
                if (json.optBoolean("success", false)) {
                    String name = json.optString("name", "");
                    mainHandler.post(() -> callback.onSuccess(name));
                } else {
                    String err = json.optString("error", json.optString("message", "Request failed"));
                    mainHandler.post(() -> callback.onError(err));
                }
            } catch (Exception e) {
                logApiException("addNearbyMember error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    // ==========================================
    // ===== Group Invite Links — redeem & preview =====
    // ==========================================

    public static class HubGroupInvitePreview {
        public String token = "";
        public String groupId = "";
        public String groupName = "";
        public String groupImageUrl = "";
        public String description = "";
        public int memberCount = 0;
        public boolean alreadyMember = false;
        public Long expiresAt;
        public Integer maxUses;
        public int useCount = 0;
    }

    public interface InvitePreviewCallback {
        void onSuccess(HubGroupInvitePreview preview);
        void onError(String error);
    }

    public interface InviteJoinCallback {
        /**
         * @param groupId  id of the joined group
         * @param groupName display name of the group
         * @param alreadyMember true when the caller was already in the group
         */
        void onSuccess(String groupId, String groupName, boolean alreadyMember);
        void onError(String error);
    }

    /**
     * Preview of a group invite link. Returns metadata + already_member
     * flag so the UI can decide whether to show "Join Group" or "Already a
     * member". Unsuccessful responses come back as onError.
     */
    public void previewGroupInviteLink(String token, InvitePreviewCallback callback) {
        executor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("action", "preview_invite_link");
                body.put("token", token);

                // No group_id in the URL: the preview goes by raw token.
                String response = post("/groups", body);
                JSONObject json = new JSONObject(response);
                if (json.optBoolean("success", false)) {
                    JSONObject inviteJson = json.optJSONObject("invite");
                    if (inviteJson == null) {
                        mainHandler.post(() -> callback.onError("Malformed invite response"));
                        return;
                    }
                    HubGroupInvitePreview preview = new HubGroupInvitePreview();
                    // Falls back to the token that was sent when the reply omits it.
                    preview.token = inviteJson.optString("token", token);
                    preview.groupId = inviteJson.optString("group_id", "");
                    preview.groupName = inviteJson.optString("group_name", "");
                    preview.groupImageUrl = inviteJson.optString("group_image_url", "");
                    preview.description = inviteJson.optString("description", "");
                    preview.memberCount = inviteJson.optInt("member_count", 0);
                    preview.alreadyMember = inviteJson.optBoolean("already_member", false);
                    preview.expiresAt = inviteJson.isNull("expires_at") ? null
                            : Long.valueOf(inviteJson.optLong("expires_at"));
                    preview.maxUses = inviteJson.isNull("max_uses") ? null
                            : Integer.valueOf(inviteJson.optInt("max_uses"));
                    preview.useCount = inviteJson.optInt("use_count", 0);
                    mainHandler.post(() -> callback.onSuccess(preview));
                } else {
                    String error = json.optString("error", json.optString("message", "Invite unavailable"));
                    mainHandler.post(() -> callback.onError(error));
                }
            } catch (Exception e) {
                logApiException("previewGroupInviteLink error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    /**
     * Redeem an invite token to join the group it points at. On success the
     * callback gets the group id, name and the already_member flag.
     */
    public void joinGroupInviteLink(String token, InviteJoinCallback callback) {
        // Only explicit success counts; missing fields give empty strings and false.
        executor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("action", "join_invite_link");
                body.put("token", token);

                String response = post("/groups", body);
                JSONObject json = new JSONObject(response);
                if (json.optBoolean("success", false)) {
                    String groupId = json.optString("group_id", "");
                    String groupName = json.optString("group_name", "");
                    boolean alreadyMember = json.optBoolean("already_member", false);
                    mainHandler.post(() -> callback.onSuccess(groupId, groupName, alreadyMember));
                } else {
                    String error = json.optString("error", json.optString("message", "Could not join"));
                    mainHandler.post(() -> callback.onError(error));
                }
            } catch (Exception e) {
                logApiException("joinGroupInviteLink error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    /**
     * Utility: extract the `t=` token from a share URL, or return the string
     * as-is if it already looks like a bare token. Stateless so callers can
     * use it from the UI thread if convenient.
     */
    public static String extractInviteToken(String input) {
        // Examples: a URL ending in ?t=Ab_9-x gives Ab_9-x, a bare 20-character token comes back
        // unchanged, and "hello" gives null. The query match stops at the first character outside
        // letters, digits, - and _, so "?t=abc&x=1" gives abc.
        if (input == null) return null;
        String trimmed = input.trim();
        if (trimmed.isEmpty()) return null;
        Matcher m = java.util.regex.Pattern
                .compile("[?&]t=([A-Za-z0-9\\-_]+)").matcher(trimmed);
        if (m.find()) return m.group(1);
        // Otherwise accept the input as a token only if it is 16-64 URL-safe characters.
        if (trimmed.matches("[A-Za-z0-9\\-_]{16,64}")) return trimmed;
        return null;
    }

    /**
     * Revoke an invite link of a group.
     */
    public void revokeGroupInviteLink(String groupId, String token, SimpleCallback callback) {
        // Only explicit success counts; the message falls back to "Invite link revoked".
        executor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("action", "revoke_invite_link");
                body.put("token", token);

                String response = post("/groups/" + groupId, body);
                JSONObject json = new JSONObject(response);
                if (json.optBoolean("success", false)) {
                    String message = json.optString("message", "Invite link revoked");
                    mainHandler.post(() -> callback.onSuccess(message));
                } else {
                    String error = json.optString("error", json.optString("message", "Request failed"));
                    mainHandler.post(() -> callback.onError(error));
                }
            } catch (Exception e) {
                logApiException("revokeGroupInviteLink error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    // ==========================================
    // ===== Group Member Management Actions =====
    // ==========================================

    /**
     * Remove a member from the group.
     */
    public void removeGroupMember(String groupId, String membershipId, SimpleCallback callback) {
        // Removes by membership id; HTTP status alone decides success.
        executor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("action", "remove_member");
                body.put("membership_id", membershipId);

                String response = post("/groups/" + groupId, body);

                JSONObject json = new JSONObject(response);
                String message = json.optString("message", "Member removed");
                mainHandler.post(() -> callback.onSuccess(message));
            } catch (Exception e) {
                logApiException("removeGroupMember error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    /**
     * Change a member's role.
     */
    public void changeGroupMemberRole(String groupId, String membershipId, String role, SimpleCallback callback) {
        // The role string is passed through unchanged; HTTP status alone decides success.
        executor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("action", "change_role");
                body.put("membership_id", membershipId);
                body.put("role", role);

                String response = post("/groups/" + groupId, body);

                JSONObject json = new JSONObject(response);
                String message = json.optString("message", "Role updated");
                mainHandler.post(() -> callback.onSuccess(message));
            } catch (Exception e) {
                logApiException("changeGroupMemberRole error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    // ==========================================
    // ===== Group Chat Responses =====
    // ==========================================

    public interface GroupChatCallback {
        void onSuccess(List<HubGroupChatMessage> messages, int totalCount, int unreadCount, boolean hasMore);
        void onError(String error);
    }

    public interface GroupChatSendCallback {
        void onSuccess(HubGroupChatMessage message);
        void onError(String error);
    }

    public interface GroupUnreadCallback {
        void onSuccess(List<JSONObject> groups, int totalUnread);
        void onError(String error);
    }

    // ==========================================
    // ===== Group Chat Actions =====
    // ==========================================

    /**
     * Fetch chat messages for a group. Pass beforeId=0 for initial load.
     */
    public void getGroupChat(String groupId, int limit, int beforeId, GroupChatCallback callback) {
        // A beforeId of 0 or less leaves out before_id and loads the latest page; a positive id
        // requests the page before that message.
        executor.execute(() -> {
            try {
                String endpoint = "/groups/" + groupId + "/chat?limit=" + limit;
                if (beforeId > 0) endpoint += "&before_id=" + beforeId;

                String response = get(endpoint);

                JSONObject json = new JSONObject(response);
                JSONArray msgsArray = json.optJSONArray("messages");
                List<HubGroupChatMessage> messages = HubGroupChatMessage.fromJsonArray(msgsArray);
                int totalCount = json.optInt("total_count", 0);
                int unreadCount = json.optInt("unread_count", 0);
                boolean hasMore = json.optBoolean("has_more", false);

                mainHandler.post(() -> callback.onSuccess(messages, totalCount, unreadCount, hasMore));
            } catch (Exception e) {
                logApiException("getGroupChat error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    /**
     * Send a chat message to a group.
     */
    public void sendGroupChatMessage(String groupId, String messageText, GroupChatSendCallback callback) {
        // A reply without a message object yields an empty HubGroupChatMessage rather than an
        // error.
        executor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("action", "send_message");
                body.put("message", messageText);

                String response = post("/groups/" + groupId + "/chat", body);

                JSONObject json = new JSONObject(response);
                JSONObject msgJson = json.optJSONObject("message");
                HubGroupChatMessage message = msgJson != null ? HubGroupChatMessage.fromJson(msgJson) : new HubGroupChatMessage();
                mainHandler.post(() -> callback.onSuccess(message));
            } catch (Exception e) {
                logApiException("sendGroupChatMessage error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    /**
     * Edit an existing group chat message.
     */
    public void editGroupChatMessage(String groupId, int messageId, String newMessage, GroupChatSendCallback callback) {
        // Same reply handling as sendGroupChatMessage.
        executor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("action", "edit_message");
                body.put("message_id", messageId);
                body.put("message", newMessage);

                String response = post("/groups/" + groupId + "/chat", body);

                JSONObject json = new JSONObject(response);
                JSONObject msgJson = json.optJSONObject("message");
                HubGroupChatMessage message = msgJson != null ? HubGroupChatMessage.fromJson(msgJson) : new HubGroupChatMessage();
                mainHandler.post(() -> callback.onSuccess(message));
            } catch (Exception e) {
                logApiException("editGroupChatMessage error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    /**
     * Delete a group chat message.
     */
    public void deleteGroupChatMessage(String groupId, int messageId, SimpleCallback callback) {
        // HTTP status alone decides success.
        executor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("action", "delete_message");
                body.put("message_id", messageId);

                String response = post("/groups/" + groupId + "/chat", body);

                JSONObject json = new JSONObject(response);
                String message = json.optString("message", "Message deleted");
                mainHandler.post(() -> callback.onSuccess(message));
            } catch (Exception e) {
                logApiException("deleteGroupChatMessage error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    /**
     * Mark group chat as read up to a specific message.
     */
    public void markGroupChatAsRead(String groupId, int lastMessageId, SimpleCallback callback) {
        // HTTP status alone decides success.
        executor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("action", "mark_read");
                body.put("last_message_id", lastMessageId);

                String response = post("/groups/" + groupId + "/chat", body);

                JSONObject json = new JSONObject(response);
                String message = json.optString("message", "Marked as read");
                mainHandler.post(() -> callback.onSuccess(message));
            } catch (Exception e) {
                logApiException("markGroupChatAsRead error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    /**
     * Get unread chat counts for all user's groups.
     */
    public void getGroupUnreadChatCounts(GroupUnreadCallback callback) {
        // Background lane; per-group entries are passed through as raw JSONObjects, and
        // non-objects are skipped.
        backgroundExecutor.execute(() -> {
            try {
                String response = get("/groups/unread-chat");

                JSONObject json = new JSONObject(response);
                int totalUnread = json.optInt("total_unread", 0);
                JSONArray groupsArray = json.optJSONArray("groups");
                List<JSONObject> groups = new ArrayList<>();
                if (groupsArray != null) {
                    for (int i = 0; i < groupsArray.length(); i++) {
                        JSONObject g = groupsArray.optJSONObject(i);
                        if (g != null) groups.add(g);
                    }
                }

                mainHandler.post(() -> callback.onSuccess(groups, totalUnread));
            } catch (Exception e) {
                logApiException("getGroupUnreadChatCounts error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    // ==========================================
    // ===== Group File Responses =====
    // ==========================================

    public interface GroupFileListCallback {
        void onSuccess(List<HubGroupFile> files, List<HubGroupFolder> folders, List<HubGpxBreadcrumb> breadcrumbs);
        void onError(String error);
    }

    // ==========================================
    // ===== Group File Actions =====
    // ==========================================

    /**
     * List files and folders in a group directory. Pass null for root.
     */
    public void listGroupFiles(String groupId, Integer folderId, GroupFileListCallback callback) {
        // This reply's trail is read from breadcrumbs, plural, while the personal GPX listing
        // reads breadcrumb.
        executor.execute(() -> {
            try {
                String endpoint = "/groups/" + groupId + "/files?action=list";
                if (folderId != null) endpoint += "&folder_id=" + folderId;

                String response = get(endpoint);

                JSONObject json = new JSONObject(response);
                List<HubGroupFile> files = HubGroupFile.fromJsonArray(json.optJSONArray("files"));
                List<HubGroupFolder> folders = HubGroupFolder.fromJsonArray(json.optJSONArray("folders"));
                List<HubGpxBreadcrumb> breadcrumbs = HubGpxBreadcrumb.fromJsonArray(json.optJSONArray("breadcrumbs"));

                mainHandler.post(() -> callback.onSuccess(files, folders, breadcrumbs));
            } catch (Exception e) {
                logApiException("listGroupFiles error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    public interface SharedGpxIdCallback {
        void onSuccess(int sharedId);
        void onError(String error);
    }

    public interface FileDownloadCallback {
        void onSuccess(byte[] fileBytes, String filename, String contentType);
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

    public interface GroupDrawingsCallback {
        void onSuccess(List<HubGroupDrawing> drawings, boolean canCreate);
        void onError(String error);
    }

    public interface GroupDrawingCallback {
        void onSuccess(HubGroupDrawing drawing);
        void onError(String error);
    }

    /**
     * Upload a file (gpx, kml, image, pdf) directly to the group file store.
     *
     * @param groupId   the group id
     * @param fileBytes file contents
     * @param fileName  original filename (e.g. "route.gpx")
     * @param folderId  optional target folder id (nullable)
     * @param callback  success/error
     */
    public void uploadGroupFile(String groupId, byte[] fileBytes, String fileName,
                                Integer folderId, SimpleCallback callback) {
        // Uploads any file type as multipart to the group's files path, with a type chosen from
        // the file extension and a 60 s connect limit.
        executor.execute(() -> {
            try {
                MultipartBody.Builder body = new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("action", "upload");

                if (folderId != null) {
                    body.addFormDataPart("folder_id", String.valueOf(folderId));
                }

                // Type by extension, case-sensitive: route.gpx gives application/gpx+xml, while
                // ROUTE.GPX or route.txt falls back to application/octet-stream. A null fileName
                // throws and reaches onError.
                String mimeType = "application/octet-stream";
                if (fileName.endsWith(".gpx")) mimeType = "application/gpx+xml";
                else if (fileName.endsWith(".kml")) mimeType = "application/vnd.google-earth.kml+xml";
                else if (fileName.endsWith(".pdf")) mimeType = "application/pdf";
                else if (fileName.endsWith(".jpg") || fileName.endsWith(".jpeg")) mimeType = "image/jpeg";
                else if (fileName.endsWith(".png")) mimeType = "image/png";

                body.addFormDataPart("file", fileName,
                        RequestBody.create(MediaType.parse(mimeType), fileBytes));

                Request request = new Request.Builder()
                        .url("https://app.ridehub.example/api/ios/groups/" + groupId + "/files")
                        .addHeader("Authorization", "Bearer " + authToken)
                        .addHeader("User-Agent", "DMD-HUB-Android/1.0")
                        .post(body.build())
                        .build();

                OkHttpClient uploadClient = HubHttpClient.newBuilder()
                        .connectTimeout(60000, TimeUnit.MILLISECONDS)
                        .readTimeout(UPLOAD_TIMEOUT, TimeUnit.MILLISECONDS)
                        .callTimeout(UPLOAD_CALL_TIMEOUT, TimeUnit.MILLISECONDS)
                        .build();

                // readResponse reads and closes the body, releasing the response.
                Response response = uploadClient.newCall(request).execute();
                String responseBody = readResponse(response);
                JSONObject json = new JSONObject(responseBody);
                String message = json.optString("message", "File uploaded");
                mainHandler.post(() -> callback.onSuccess(message));

            } catch (Exception e) {
                logApiException("uploadGroupFile error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    /**
     * Shared runner for the group-file JSON actions; HTTP status alone decides success, with the
     * server message or "OK" passed on.
     */
    private void postGroupFilesAction(String groupId, JSONObject body, SimpleCallback callback) {
        executor.execute(() -> {
            try {
                String responseBody = post("/groups/" + groupId + "/files", body);
                JSONObject json = new JSONObject(responseBody);
                String msg = json.optString("message", "OK");
                mainHandler.post(() -> callback.onSuccess(msg));
            } catch (Exception e) {
                logApiException("group-files action error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    /**
     * Builds the body on the calling thread; a JSONException there is posted to onError and no
     * request is queued.
     */
    public void createGroupFolder(String groupId, String name, Integer parentId, SimpleCallback cb) {
        try {
            JSONObject body = new JSONObject();
            body.put("action", "create_folder");
            body.put("name", name);
            if (parentId != null) body.put("parent_id", parentId);
            postGroupFilesAction(groupId, body, cb);
        } catch (JSONException e) { mainHandler.post(() -> cb.onError(e.getMessage())); }
    }

    /**
     * The files endpoint takes new_name, where the personal GPX folders take name.
     */
    public void renameGroupFolder(String groupId, int folderId, String name, SimpleCallback cb) {
        try {
            JSONObject body = new JSONObject();
            body.put("action", "rename_folder");
            body.put("folder_id", folderId);
            body.put("new_name", name);
            postGroupFilesAction(groupId, body, cb);
        } catch (JSONException e) { mainHandler.post(() -> cb.onError(e.getMessage())); }
    }

    /**
     * Same calling-thread body building as createGroupFolder.
     */
    public void deleteGroupFolder(String groupId, int folderId, SimpleCallback cb) {
        try {
            JSONObject body = new JSONObject();
            body.put("action", "delete_folder");
            body.put("folder_id", folderId);
            postGroupFilesAction(groupId, body, cb);
        } catch (JSONException e) { mainHandler.post(() -> cb.onError(e.getMessage())); }
    }

    /**
     * Uses new_name like renameGroupFolder.
     */
    public void renameGroupFile(String groupId, int fileId, String name, SimpleCallback cb) {
        try {
            JSONObject body = new JSONObject();
            body.put("action", "rename_file");
            body.put("file_id", fileId);
            body.put("new_name", name);
            postGroupFilesAction(groupId, body, cb);
        } catch (JSONException e) { mainHandler.post(() -> cb.onError(e.getMessage())); }
    }

    /**
     * A null target is sent as an explicit JSON null, keeping the key in the body.
     */
    public void moveGroupFile(String groupId, int fileId, Integer targetFolderId, SimpleCallback cb) {
        try {
            JSONObject body = new JSONObject();
            body.put("action", "move_file");
            body.put("file_id", fileId);
            if (targetFolderId != null) body.put("folder_id", targetFolderId);
            else body.put("folder_id", JSONObject.NULL);
            postGroupFilesAction(groupId, body, cb);
        } catch (JSONException e) { mainHandler.post(() -> cb.onError(e.getMessage())); }
    }

    /**
     * Same calling-thread body building as createGroupFolder.
     */
    public void deleteGroupFile(String groupId, int fileId, SimpleCallback cb) {
        try {
            JSONObject body = new JSONObject();
            body.put("action", "delete_file");
            body.put("file_id", fileId);
            postGroupFilesAction(groupId, body, cb);
        } catch (JSONException e) { mainHandler.post(() -> cb.onError(e.getMessage())); }
    }

    /**
     * folder_id is omitted when null.
     */
    public void createGroupShortcut(String groupId, String gpxId, Integer folderId, SimpleCallback cb) {
        try {
            JSONObject body = new JSONObject();
            body.put("action", "create_shortcut");
            body.put("gpx_id", gpxId);
            if (folderId != null) body.put("folder_id", folderId);
            postGroupFilesAction(groupId, body, cb);
        } catch (JSONException e) { mainHandler.post(() -> cb.onError(e.getMessage())); }
    }

    /**
     * Both permission flags are always sent.
     */
    public void updateGroupFilePermissions(String groupId, int fileId, boolean allowDownload,
                                           boolean allowCollection, SimpleCallback cb) {
        try {
            JSONObject body = new JSONObject();
            body.put("action", "update_permissions");
            body.put("file_id", fileId);
            body.put("allow_download", allowDownload);
            body.put("allow_collection", allowCollection);
            postGroupFilesAction(groupId, body, cb);
        } catch (JSONException e) { mainHandler.post(() -> cb.onError(e.getMessage())); }
    }

    /**
     * Sets the active GPX from a group file id through the files endpoint; setGroupActiveGPX sends
     * the same action by shared_id to the group endpoint.
     */
    public void setGroupActiveGpxFromFile(String groupId, int fileId, SimpleCallback cb) {
        try {
            JSONObject body = new JSONObject();
            body.put("action", "set_active_gpx");
            body.put("file_id", fileId);
            postGroupFilesAction(groupId, body, cb);
        } catch (JSONException e) { mainHandler.post(() -> cb.onError(e.getMessage())); }
    }

    /**
     * Posts to the group endpoint, not the files endpoint.
     */
    public void deleteGroupActiveGpx(String groupId, SimpleCallback cb) {
        executor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("action", "delete_active_gpx");
                String responseBody = post("/groups/" + groupId, body);
                JSONObject json = new JSONObject(responseBody);
                String msg = json.optString("message", "OK");
                mainHandler.post(() -> cb.onSuccess(msg));
            } catch (Exception e) {
                logApiException("delete_active_gpx error", e);
                mainHandler.post(() -> cb.onError(e.getMessage()));
            }
        });
    }

    /**
     * Share a pilot's hub GPX with a group.
     * Errors come back as {"error":"..."}.
     */
    public void shareHubGpxWithGroup(String groupId, String gpxId, SharedGpxIdCallback callback) {
        // idempotent:1 is sent with every share. shared_gpx is looked for at the root, then under
        // data; without it, or with an id of 0 or less, the call fails.
        executor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("action", "share_gpx");
                body.put("gpx_id", gpxId);
                body.put("idempotent", 1);

                String responseBody = post("/groups/" + groupId + "/gpx", body);
                JSONObject json = new JSONObject(responseBody);

                JSONObject shared = json.optJSONObject("shared_gpx");
                if (shared == null) {
                    JSONObject data = json.optJSONObject("data");
                    if (data != null) shared = data.optJSONObject("shared_gpx");
                }
                if (shared == null) {
                    String error = json.optString("error", "Bad response");
                    mainHandler.post(() -> callback.onError(error));
                    return;
                }
                int sharedId = shared.optInt("id", 0);
                if (sharedId <= 0) {
                    mainHandler.post(() -> callback.onError("Missing shared_gpx.id"));
                    return;
                }

                mainHandler.post(() -> callback.onSuccess(sharedId));
            } catch (Exception e) {
                logApiException("share_gpx error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    /**
     * Download a group file by file_id via action=download and return raw bytes.
     */
    public void downloadGroupFile(String groupId, int fileId, String expectedFilename,
                                   FileDownloadCallback callback) {
        // Direct action=download with no fallback.
        fetchGroupFile(groupId, fileId, expectedFilename, "download", false, callback);
    }

    /**
     * Fetch raw file bytes via action=content.
     * If that fails, falls back to action=download.
     */
    public void fetchGroupFileContent(String groupId, int fileId, String expectedFilename,
                                       FileDownloadCallback callback) {
        // Tries action=content first and retries once with action=download.
        fetchGroupFile(groupId, fileId, expectedFilename, "content", true, callback);
    }

    private void fetchGroupFile(String groupId, int fileId, String expectedFilename,
                                 String action, boolean fallbackToDownload,
                                 FileDownloadCallback callback) {
        // Downloads the whole file into memory with bytes(), so the full content is held at once,
        // with 60 s read and 180 s call limits.
        executor.execute(() -> {
            try {
                String urlString = "https://app.ridehub.example/api/ios/groups/" + groupId + "/files"
                        + "?action=" + action + "&file_id=" + fileId;
                Request request = new Request.Builder()
                        .url(urlString)
                        .addHeader("Authorization", "Bearer " + authToken)
                        .addHeader("User-Agent", "DMD-HUB-Android/1.0")
                        .get()
                        .build();

                OkHttpClient dlClient = HubHttpClient.newBuilder()
                        .connectTimeout(CONNECT_TIMEOUT, TimeUnit.MILLISECONDS)
                        .readTimeout(60_000, TimeUnit.MILLISECONDS)
                        .callTimeout(180_000, TimeUnit.MILLISECONDS)
                        .build();

                try (Response response = dlClient.newCall(request).execute()) {
                    if (response.isSuccessful() && response.body() != null) {
                        byte[] bytes = response.body().bytes();
                        String contentType = response.body().contentType() != null
                                ? response.body().contentType().toString()
                                : "application/octet-stream";
                        String serverFilename = extractFilenameFromHeader(
                                response.header("Content-Disposition"));
                        // Filename priority: Content-Disposition, then expectedFilename, then
                        // file_<id>, e.g. file_12.
                        String filename = (serverFilename != null && !serverFilename.isEmpty())
                                ? serverFilename
                                : (expectedFilename != null ? expectedFilename : ("file_" + fileId));
                        mainHandler.post(() -> callback.onSuccess(bytes, filename, contentType));
                        return;
                    }

                    // Error text prefers the server's error field over "HTTP <code>".
                    String errorMsg = "HTTP " + response.code();
                    try {
                        String body = response.body() != null ? response.body().string() : null;
                        if (body != null && !body.isEmpty()) {
                            JSONObject err = new JSONObject(body);
                            String serverErr = err.optString("error", "");
                            if (!serverErr.isEmpty()) errorMsg = serverErr;
                        }
                    } catch (Exception ignore) { }

                    // Any non-success response falls back here, with or without a server error
                    // message. The retry passes false, so there is at most
                    // one extra attempt, and the first attempt's message is never reported. The
                    // callback gets only the result of the action=download request.
                    if (fallbackToDownload) {
                        // Fall back to action=download.
                        fetchGroupFile(groupId, fileId, expectedFilename,
                                "download", false, callback);
                        return;
                    }
                    String finalErr = errorMsg;
                    mainHandler.post(() -> callback.onError(finalErr));
                }
            } catch (Exception e) {
                logApiException("fetchGroupFile(" + action + ") error", e);
                // Exceptions take the same single fallback as HTTP failures.
                if (fallbackToDownload) {
                    fetchGroupFile(groupId, fileId, expectedFilename,
                            "download", false, callback);
                    return;
                }
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    private static String extractFilenameFromHeader(String contentDisposition) {
        // Examples: attachment; filename="route.gpx" gives route.gpx, and attachment;
        // filename=route.gpx; size=10 gives route.gpx. The key match ignores case, but the value
        // keeps its own case.
        if (contentDisposition == null) return null;
        String lower = contentDisposition.toLowerCase(Locale.US);
        int idx = lower.indexOf("filename=");
        if (idx < 0) return null;
        String value = contentDisposition.substring(idx + "filename=".length()).trim();
        // A quoted value ends at the next quote, so semicolons inside it are kept; without a
        // closing quote the text is handled as unquoted.
        if (value.startsWith("\"")) {
            int endQuote = value.indexOf('"', 1);
            if (endQuote > 0) return value.substring(1, endQuote);
        }
        int semi = value.indexOf(';');
        if (semi > 0) value = value.substring(0, semi).trim();
        return value;
    }

    /**
     * HTTP status alone decides success.
     */
    public void toggleGroupEventAttendance(String groupId, int eventId, SimpleCallback callback) {
        executor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("action", "toggle_attendance");
                body.put("event_id", eventId);

                String responseBody = post("/groups/" + groupId, body);
                JSONObject json = new JSONObject(responseBody);
                String message = json.optString("message", "Attendance updated");
                mainHandler.post(() -> callback.onSuccess(message));
            } catch (Exception e) {
                logApiException("toggleGroupEventAttendance error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    public void createGroupEvent(String groupId, String title, String description,
                                  String eventDate, String linkUrl, EventCallback callback) {
        // title and date are put unconditionally; description and link_url only when non-null. A
        // reply without event gives an empty HubGroupEvent.
        executor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("action", "create_event");
                body.put("title", title);
                if (description != null) body.put("description", description);
                body.put("date", eventDate);
                if (linkUrl != null) body.put("link_url", linkUrl);

                String responseBody = post("/groups/" + groupId, body);
                JSONObject json = new JSONObject(responseBody);
                JSONObject eventJson = json.optJSONObject("event");
                HubGroupEvent event = eventJson != null ? HubGroupEvent.fromJson(eventJson) : new HubGroupEvent();
                mainHandler.post(() -> callback.onSuccess(event));
            } catch (Exception e) {
                logApiException("createGroupEvent error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    public void updateGroupEvent(String groupId, int eventId, String title, String description,
                                  String eventDate, String linkUrl, EventCallback callback) {
        // Every field except event_id is optional, and null ones are omitted.
        executor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("action", "update_event");
                body.put("event_id", eventId);
                if (title != null) body.put("title", title);
                if (description != null) body.put("description", description);
                if (eventDate != null) body.put("date", eventDate);
                if (linkUrl != null) body.put("link_url", linkUrl);

                String responseBody = post("/groups/" + groupId, body);
                JSONObject json = new JSONObject(responseBody);
                JSONObject eventJson = json.optJSONObject("event");
                HubGroupEvent event = eventJson != null ? HubGroupEvent.fromJson(eventJson) : new HubGroupEvent();
                mainHandler.post(() -> callback.onSuccess(event));
            } catch (Exception e) {
                logApiException("updateGroupEvent error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    /**
     * HTTP status alone decides success.
     */
    public void deleteGroupEvent(String groupId, int eventId, SimpleCallback callback) {
        executor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("action", "delete_event");
                body.put("event_id", eventId);

                String responseBody = post("/groups/" + groupId, body);
                JSONObject json = new JSONObject(responseBody);
                String message = json.optString("message", "Event deleted");
                mainHandler.post(() -> callback.onSuccess(message));
            } catch (Exception e) {
                logApiException("deleteGroupEvent error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    /**
     * Share a location with a group.
     */
    public void shareLocationToGroup(String groupId, String locationId, SharedLocationCallback callback) {
        // A reply without shared_location gives an empty HubGroupSharedLocation rather than an
        // error.
        executor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("action", "share_location");
                body.put("location_id", locationId);

                String responseBody = post("/groups/" + groupId, body);
                JSONObject json = new JSONObject(responseBody);
                JSONObject locJson = json.optJSONObject("shared_location");
                HubGroupSharedLocation loc = locJson != null
                        ? HubGroupSharedLocation.fromJson(locJson)
                        : new HubGroupSharedLocation();
                mainHandler.post(() -> callback.onSuccess(loc));
            } catch (Exception e) {
                logApiException("shareLocationToGroup error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    /**
     * Sent as shared_id, the id of the share record rather than the location's own id.
     */
    public void unshareGroupLocation(String groupId, int sharedLocationId, SimpleCallback callback) {
        executor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("action", "unshare_location");
                body.put("shared_id", sharedLocationId);

                String responseBody = post("/groups/" + groupId, body);
                JSONObject json = new JSONObject(responseBody);
                String message = json.optString("message", "Location removed");
                mainHandler.post(() -> callback.onSuccess(message));
            } catch (Exception e) {
                logApiException("unshareGroupLocation error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    public void listGroupDrawings(String groupId, GroupDrawingsCallback callback) {
        // Background lane; can_create defaults to false.
        backgroundExecutor.execute(() -> {
            try {
                String responseBody = get("/groups/" + groupId + "/drawings");
                JSONObject json = new JSONObject(responseBody);
                List<HubGroupDrawing> drawings = HubGroupDrawing.fromJsonArray(json.optJSONArray("drawings"));
                boolean canCreate = json.optBoolean("can_create", false);
                mainHandler.post(() -> callback.onSuccess(drawings, canCreate));
            } catch (Exception e) {
                logApiException("listGroupDrawings error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    public void saveGroupDrawing(String groupId, String drawingType, String drawingData, String color,
                                 String title, String description, String icon, GroupDrawingCallback callback) {
        executor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("action", "save");
                body.put("drawing_type", drawingType);
                // drawing_data is sent as nested JSON, not a string: text starting with [ is
                // parsed as an array, anything else as an object. Null becomes an empty string,
                // which fails to parse and reaches onError.
                String trimmed = drawingData == null ? "" : drawingData.trim();
                body.put("drawing_data", trimmed.startsWith("[") ? new JSONArray(trimmed) : new JSONObject(trimmed));
                body.put("color", color);
                if (title != null) body.put("title", title);
                if (description != null) body.put("description", description);
                if (icon != null) body.put("icon", icon);

                String responseBody = post("/groups/" + groupId + "/drawings", body);
                JSONObject json = new JSONObject(responseBody);
                JSONObject drawingJson = json.optJSONObject("drawing");
                HubGroupDrawing drawing = drawingJson != null ? HubGroupDrawing.fromJson(drawingJson) : new HubGroupDrawing();
                mainHandler.post(() -> callback.onSuccess(drawing));
            } catch (Exception e) {
                logApiException("saveGroupDrawing error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    /**
     * HTTP status alone decides success.
     */
    public void deleteGroupDrawing(String groupId, int drawingId, SimpleCallback callback) {
        executor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("action", "delete");
                body.put("drawing_id", drawingId);

                String responseBody = post("/groups/" + groupId + "/drawings", body);
                JSONObject json = new JSONObject(responseBody);
                String message = json.optString("message", "Drawing deleted");
                mainHandler.post(() -> callback.onSuccess(message));
            } catch (Exception e) {
                logApiException("deleteGroupDrawing error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    /**
     * Forwards its arguments in order to the nine-argument variant, with forceClaim false.
     */
    public void postLocationUpdate(String groupId, double latitude, double longitude,
                                    float speedKmh, boolean isOnRide, String rideName,
                                    boolean rideEnded, SimpleCallback callback) {
        postLocationUpdate(groupId, latitude, longitude, speedKmh, isOnRide, rideName, rideEnded, false, callback);
    }

    /**
     * Sends a position update inside a data wrapper on the background lane, so updates go out one
     * at a time in order. callback may be null.
     */
    public void postLocationUpdate(String userId, double lat, double lon,
                                   float speed, boolean shareLocation, String activeGroupId,
                                   boolean help, boolean forceClaim, SimpleCallback callback) {
        backgroundExecutor.execute(() -> {
            try {
                JSONObject data = new JSONObject();
                data.put("_id", userId);
                // The position is one "lat,lon" string, e.g. "45.5,6.25"; last_update is epoch
                // milliseconds from this device's clock.
                data.put("location", lat + "," + lon);
                data.put("speed", speed);
                data.put("share_location", shareLocation);
                data.put("last_update", System.currentTimeMillis());
                data.put("help", help);
                if (activeGroupId != null) data.put("active_group_id", activeGroupId);
                data.put("device_id", getDeviceId());
                data.put("device_name", getDeviceName());
                // force_claim is included only when true.
                if (forceClaim) data.put("force_claim", true);

                JSONObject body = new JSONObject();
                body.put("data", data);

                post("/location-update", body);

                if (callback != null) mainHandler.post(() -> callback.onSuccess("Location updated"));

            } catch (java.io.InterruptedIOException e) {
                // Shutdown interruptions return without a callback, since destroy() has already
                // run.
                if (shuttingDown) {
                    Log.d("HubApiService", "postLocationUpdate interrupted on shutdown");
                    return;
                }
                if (callback != null) {
                    logApiException("postLocationUpdate timed out", e);
                    mainHandler.post(() -> callback.onError(e.getMessage()));
                }
            } catch (Exception e) {
                // Classification only affects logging: device conflicts are logged at debug level,
                // everything else through logApiException. In every case the callback, if present,
                // gets msg.
                String msg = e.getMessage();
                if (e instanceof HttpStatusException) {
                    // A 409 is reported as "device_conflict" or "device_conflict|<active device name>".
                    HttpStatusException hse = (HttpStatusException) e;
                    if (hse.code == 409) {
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
        // Input guard runs on the calling thread, before any work is queued.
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
                // A position time of 0 or less is left out.
                if (positionEpochMs > 0L) data.put("position_epoch_ms", positionEpochMs);

                RequestBody body = RequestBody.create(data.toString(),
                        JSON_MEDIA_TYPE);
                // Goes to its own relay URL rather than through post(), and checks the status
                // itself; a non-2xx reply is only logged with the relayed user id.
                Request.Builder builder = new Request.Builder()
                        .url("https://service.trailsync.example/api/lora_relay.php")
                        .addHeader("Accept", "application/json")
                        .addHeader("User-Agent", "DMD-HUB-Android/1.0")
                        .post(body);
                if (authToken != null) builder.addHeader("Authorization", "Bearer " + authToken);

                try (Response response = HubHttpClient.newBuilder()
                        .connectTimeout(CONNECT_TIMEOUT, TimeUnit.MILLISECONDS)
                        .readTimeout(READ_TIMEOUT, TimeUnit.MILLISECONDS)
                        .callTimeout(CALL_TIMEOUT, TimeUnit.MILLISECONDS)
                        .build().newCall(builder.build()).execute()) {
                    if (!response.isSuccessful()) {
                        Log.w("HubApiService", "relayLoraUserToServer: HTTP " + response.code() + " for " + relayUserId);
                    } else if (onRelayed != null) {
                        // onRelayed runs on the main thread only after a 2xx reply.
                        mainHandler.post(onRelayed);
                    }
                }
            } catch (java.io.InterruptedIOException e) {
                // Any InterruptedIOException is logged as a shutdown interruption; the
                // shuttingDown flag is not consulted here.
                Log.d("HubApiService", "relayLoraUserToServer interrupted on shutdown");
            } catch (Exception e) {
                logApiException("relayLoraUserToServer error", e);
            }
        });
    }

    public void postShareLocationStopped(String userId, String activeGroupId) {
        // Same /location-update shape as postLocationUpdate, but with share_location false and no
        // position, speed or help; fire and forget.
        if (userId == null || userId.isEmpty()) return;
        backgroundExecutor.execute(() -> {
            try {
                JSONObject data = new JSONObject();
                data.put("_id", userId);
                data.put("share_location", false);
                data.put("last_update", System.currentTimeMillis());
                if (activeGroupId != null) data.put("active_group_id", activeGroupId);
                data.put("device_id", getDeviceId());
                data.put("device_name", getDeviceName());
                JSONObject body = new JSONObject();
                body.put("data", data);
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
        // Background lane; a reply without layers gives an empty array.
        backgroundExecutor.execute(() -> {
            try {
                String response = get("/custom-layers");
                JSONObject json = new JSONObject(response);
                JSONArray layers = json.optJSONArray("layers");
                if (layers == null) layers = new JSONArray();
                final JSONArray result = layers;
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
        // The reported count is the server's count, or the number sent when the reply lacks it:
        // three layers and {} give "Saved 3 layers". callback may be null.
        backgroundExecutor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("layers", layers);
                String response = post("/custom-layers", body);
                JSONObject json = new JSONObject(response);
                int count = json.optInt("count", layers.length());
                if (callback != null) mainHandler.post(() -> callback.onSuccess("Saved " + count + " layers"));
            } catch (Exception e) {
                logApiException("saveCustomLayers error", e);
                if (callback != null) mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    /**
     * Sets the active GPX by shared_id on the group endpoint; HTTP status alone decides success.
     */
    public void setGroupActiveGPX(String groupId, String sharedId, SimpleCallback callback) {
        executor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("action", "set_active_gpx");
                body.put("shared_id", sharedId);
                String response = post("/groups/" + groupId, body);
                String message = new JSONObject(response).optString("message", "Active GPX set");
                mainHandler.post(() -> callback.onSuccess(message));
            } catch (Exception e) {
                logApiException("setGroupActiveGPX error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    /**
     * shutdownNow interrupts running tasks, so blocking OkHttp calls fail with
     * InterruptedIOException, which logApiException logs as cancelled. Queued tasks are dropped
     * and later submissions are discarded, so their callbacks never run. Neither executor can be
     * restarted.
     */
    public void destroy() {
        // Set before the interruptions so handlers that check it already see true.
        shuttingDown = true;
        executor.shutdownNow();
        backgroundExecutor.shutdownNow();
    }

}
