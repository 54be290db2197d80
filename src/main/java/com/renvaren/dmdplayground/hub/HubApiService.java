package com.renvaren.dmdplayground.hub;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.MediaType;

import org.json.JSONArray;
import org.json.JSONObject;

public class HubApiService {

    public interface AuthCallback {
        void onError(String message);

        void onSuccess(String accessToken, String refreshToken, HubUser user);
    }

    public interface SimpleCallback {
        void onError(String message);

        void onSuccess(String message);
    }

    public interface ProfileCallback {
        void onError(String message);

        void onSuccess(HubUser user);
    }

    public interface GpxListCallback {
        void onError(String message);

        void onSuccess(List<HubGpxFolder> folders, List<HubGpxFile> files, List<HubGpxBreadcrumb> breadcrumbs,
                       Integer currentFolderId);
    }

    public interface ShareLinkCallback {
        void onError(String message);

        void onSuccess(String shareUrl);
    }

    private static final String TAG = "HubApiService";
    private static final String BASE_URL = "https://hub.example/api/ios";

    public static String getBaseUrl() {
        return BASE_URL;
    }

    private static final String RELAY_URL = BASE_URL.replace("/api/ios", "") + "/api/lora_relay.php";

    private static final String GROUPS_CACHE_KEY = "groups_response_json";
    private static final String GROUPS_CACHE_PREFS = "hub_api_cache";
    private static final String GROUP_DETAIL_CACHE_KEY_PREFIX = "group_detail_json_";
    private static final int INTERACTIVE_LANE_THREADS = 4;

    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 30000;
    private static final int CALL_TIMEOUT = 20000;
    private static final int POLL_CALL_TIMEOUT = 10000;
    private static final int UPLOAD_TIMEOUT = 60000;
    private static final int UPLOAD_CALL_TIMEOUT = 180000;
    private static final int DOWNLOAD_CALL_TIMEOUT = 60000;

    private static final MediaType JSON_MEDIA_TYPE = MediaType.get("application/json; charset=utf-8");
    private static final MediaType GPX_MEDIA_TYPE = MediaType.get("application/gpx+xml");

    /**
     * Single-thread executor for background work, kept apart from the
     * interactive pool so long-running requests don't hold up interactive ones.
     */
    private final ExecutorService backgroundExecutor;
    private final Context context;
    private final Handler mainHandler;

    private final ExecutorService executor;              // interactive lane
    /**
     * Volatile because the token is set from the caller's thread and read on the worker threads.
     */
    private volatile String authToken;
    private volatile boolean shuttingDown = false;

    public HubApiService(Context context) {
        // Only the application context is kept, so this long-lived service does not hold on to the
        // caller's Activity or other short-lived context.
        this.context = context.getApplicationContext();
        // Interactive lane: four fixed threads with an unbounded queue, so extra requests wait in
        // the queue instead of being rejected. Rejection only happens once the pool is shut down,
        // and DiscardPolicy then drops the task silently, so its callback never fires.
        this.executor = new ThreadPoolExecutor(
                INTERACTIVE_LANE_THREADS, INTERACTIVE_LANE_THREADS, 0L, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>(),
                new ThreadFactory() {
                    // Starts at 1, so the interactive threads are named hub-api-1 to hub-api-4.
                    private final AtomicInteger n = new AtomicInteger(1);
                    public Thread newThread(Runnable r) {
                        return new Thread(r, "hub-api-" + n.getAndIncrement());
                    }
                },
                new java.util.concurrent.ThreadPoolExecutor.DiscardPolicy());
        // Background lane: one thread working through an unbounded queue, so background requests
        // run one at a time in submission order. Tasks submitted after shutdown are dropped
        // silently, as on the interactive lane.
        this.backgroundExecutor = new ThreadPoolExecutor(
                1, 1, 0L, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>(),
                r -> new Thread(r, "hub-api-bg"),
                new java.util.concurrent.ThreadPoolExecutor.DiscardPolicy());
        // Results posted through this handler reach the callbacks on the main thread, not on the
        // worker that ran the request.
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    public void setAuthToken(String token) {
        this.authToken = token;
    }

    public boolean hasAuthToken() {
        // An empty string counts as no token.
        return authToken != null && !authToken.isEmpty();
    }

    public void login(String email, String password, AuthCallback callback) {
        executor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("email", email);
                body.put("password", password);
                putDeviceMeta(body);

                String response = post("/auth/login", body, false);
                parseAuthResponse(response, callback);
            } catch (Exception e) {
                logApiException("Login error", e);
                // e.getMessage() can be null, so onError may receive null.
                postError(callback, e.getMessage());
            }
        });
    }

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
        executor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("email", email);

                String response = post("/auth/forgot-password", body, false);
                JSONObject json = new JSONObject(response);
                // A response without "success" counts as failure.
                boolean success = json.optBoolean("success", false);
                String message = json.optString("message", "");
                if (success) {
                    // The message may be empty when the server sends none.
                    mainHandler.post(() -> callback.onSuccess(message));
                } else {
                    // Error text comes from "error", then "message", then the fixed "Request
                    // failed".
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
        executor.execute(() -> {
            try {
                String response = get("/user/me");
                JSONObject json = new JSONObject(response);
                // Accepts the user either wrapped in a "data" object or as the top-level object.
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
        listMyGpx(folderId, search, null, false, callback);
    }

    /** @param background true runs on backgroundExecutor instead of the
     * interactive executor. */
    public void listMyGpx(Integer folderId, String search, boolean background, GpxListCallback callback) {
        listMyGpx(folderId, search, null, background, callback);
    }

    /** @param extraParams optional additional query params, appended when their value is non-empty */
    public void listMyGpx(Integer folderId, String search, java.util.Map<String, String> extraParams, GpxListCallback callback) {
        listMyGpx(folderId, search, extraParams, false, callback);
    }

    /** Same as the 4-arg variant above plus a background flag. */
    public void listMyGpx(Integer folderId, String search, java.util.Map<String, String> extraParams,
                          boolean background, GpxListCallback callback) {
        // The background flag only chooses the lane. The request and its parsing are the same
        // either way.
        java.util.concurrent.ExecutorService target = background ? backgroundExecutor : executor;
        target.execute(() -> {
            try {
                // The first parameter added gets "?" and every later one gets "&". For example,
                // folder 7 with search "a b" gives "/my-gpx?folder_id=7&search=a+b".
                StringBuilder url = new StringBuilder("/my-gpx");
                boolean hasParam = false;
                if (folderId != null) {
                    url.append(hasParam ? "&" : "?").append("folder_id=").append(folderId);
                    hasParam = true;
                }
                if (search != null && !search.isEmpty()) {
                    // Search text is encoded as UTF-8, with spaces becoming "+".
                    url.append(hasParam ? "&" : "?").append("search=").append(URLEncoder.encode(search, "UTF-8"));
                    hasParam = true;
                }
                if (extraParams != null) {
                    for (java.util.Map.Entry<String, String> e : extraParams.entrySet()) {
                        // Entries with a null or empty value are left out of the query entirely.
                        if (e.getValue() != null && !e.getValue().isEmpty()) {
                            // Only the value is URL-encoded. The key goes in as given, and
                            // parameters follow the map's iteration order.
                            url.append(hasParam ? "&" : "?").append(e.getKey()).append("=")
                                    .append(URLEncoder.encode(e.getValue(), "UTF-8"));
                            hasParam = true;
                        }
                    }
                }

                String response = get(url.toString());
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
        executor.execute(() -> {
            try {
                // The action is passed in the query of a GET here, whereas the other /my-gpx
                // actions are sent as a "action" field in a POST body.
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
        // Runs on the interactive lane, because this overload passes background = false.
        listMyGpx(null, null, callback);
    }

    // ==================== FOLDERS ====================

    public void createFolder(String name, Integer parentFolderId, SimpleCallback callback) {
        executor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("action", "create_folder");
                body.put("name", name);
                // When parentFolderId is null, parent_id is not sent at all.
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
        executor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("action", "save_prerendered");
                body.put("gpx_id", gpxId);
                body.put("prerendered_routes", prerenderedRoutes);

                String response = post("/my-gpx", body, true);
                JSONObject json = new JSONObject(response);
                // Unlike the other actions, a missing "success" counts as success here. Only an
                // explicit false takes the error branch.
                boolean success = json.optBoolean("success", true);
                if (success) {
                    // server_modified is in seconds; a missing or zero value is reported as 0
                    long serverModified = json.optLong("server_modified", 0L);
                    // Seconds are converted to milliseconds, e.g. 1700000000 becomes
                    // 1700000000000. Zero and negative values both come out as 0.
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

    public void moveItem(String itemType, String itemId, Integer targetFolderId, SimpleCallback callback) {
        executor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("action", "move_item");
                body.put("item_type", itemType);
                body.put("item_id", itemId);
                // org.json drops a key that is put with a plain null, so JSONObject.NULL is needed
                // to send "target_folder_id": null. The key is then present and set to null, which
                // differs from createFolder, where a null parent leaves parent_id out entirely.
                if (targetFolderId == null) {
                    body.put("target_folder_id", JSONObject.NULL);
                } else {
                    // Sent as a plain int once the null case has been handled above.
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
         * Times are in seconds. Any field left at zero, or set negative, is not sent, and
         * download_mode is always sent.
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

    public void generateGpxShareLink(String gpxId, ShareLinkOptions options, ShareLinkCallback callback) {
        executor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("action", "generate_share_link");
                body.put("gpx_id", gpxId);
                body.put("download_mode", options.downloadMode);
                // The "> 0" checks mean zero and negative values are treated the same and left out
                // of the request.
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
                    // A success response with a missing or empty share_url is still reported as an
                    // error. onSuccess therefore always receives a non-empty URL.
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
     * Nullable fields stay null when the server omits them or sends JSON null. Fields that cannot
     * be null get the defaults shown here.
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
                    // A success response without a "links" array yields an empty list, not an
                    // error.
                    JSONArray linksArray = json.optJSONArray("links");
                    if (linksArray != null) {
                        for (int i = 0; i < linksArray.length(); i++) {
                            JSONObject lo = linksArray.optJSONObject(i);
                            // Entries in "links" that are not JSON objects are skipped rather than
                            // failing the whole list.
                            if (lo == null) continue;
                            HubShareLink link = new HubShareLink();
                            link.token = lo.optString("token", "");
                            link.shareUrl = lo.optString("share_url", "");
                            link.downloadMode = lo.optBoolean("download_mode", false);
                            // isNull is true both for a missing key and for a JSON null, so each
                            // nullable field below ends up null in either case. A present value
                            // that is not a number reads as 0.
                            link.availableFrom = lo.isNull("available_from") ? null : lo.optLong("available_from");
                            link.linkExpires = lo.isNull("link_expires") ? null : lo.optLong("link_expires");
                            link.accessExpires = lo.isNull("access_expires") ? null : lo.optLong("access_expires");
                            link.maxCollections = lo.isNull("max_collections") ? null : lo.optInt("max_collections");
                            link.maxDownloadsPerUser = lo.isNull("max_downloads_per_user") ? null : lo.optInt("max_downloads_per_user");
                            link.collectedCount = lo.optInt("collected_count", 0);
                            link.createdAt = lo.isNull("created_at") ? null : lo.optLong("created_at");
                            // A link without a "status" is treated as "active".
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
        executor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("action", "revoke_share_link");
                body.put("token", token);

                String response = post("/my-gpx", body, true);
                JSONObject json = new JSONObject(response);
                boolean success = json.optBoolean("success", false);
                if (success) {
                    // Success carries no text, so onSuccess receives an empty string.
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
        listCommunityCollection(false, callback);
    }

    /** @param background true runs on backgroundExecutor instead of the interactive executor. */
    public void listCommunityCollection(boolean background, GpxListCallback callback) {
        java.util.concurrent.ExecutorService target = background ? backgroundExecutor : executor;
        target.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("action", "community_collection");

                // The community collection comes from a POST action but is parsed with the same
                // list parser as /my-gpx, so the callback gets folders, files and breadcrumbs in
                // the same shape.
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
        executor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("action", "community_collection_count");

                String response = post("/my-gpx", body, true);
                JSONObject json = new JSONObject(response);
                boolean success = json.optBoolean("success", false);
                if (success) {
                    // A success response without "count" reports 0.
                    int count = json.optInt("count", 0);
                    mainHandler.post(() -> callback.onSuccess(count));
                } else {
                    // Only "error" is read here, falling back to "Unknown error". The "message"
                    // key is not consulted, unlike in the other actions.
                    mainHandler.post(() -> callback.onError(json.optString("error", "Unknown error")));
                }
            } catch (Exception e) {
                logApiException("Community collection count error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

}
