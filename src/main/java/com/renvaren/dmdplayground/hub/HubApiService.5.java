package com.renvaren.dmdplayground.hub;

import android.os.Handler;
import android.util.Log;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import com.renvaren.dmdplayground.utils.HubHttpClient;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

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

    private final android.content.Context context;

    private final Handler          mainHandler;
    private final ExecutorService  executor;
    /**
     * Location sync, favorites sync and navigate-to polling run here. Listing, tags, writes and
     * uploads run on executor.
     */
    private final ExecutorService  backgroundExecutor;

    /**
     * Read on executor threads when requests are built; volatile so a token written from another
     * thread is seen by the next request.
     */
    private volatile String authToken;

    // ── Callbacks ─────────────────────────────────────────────────────────────

    public interface AuthCallback {
        @UiThread
        void onSuccess(String token, String refreshToken, HubUser user);

        @UiThread
        void onError(String message);
    }

    public interface GpxListCallback {
        @UiThread
        void onSuccess(List<HubGpxFolder> folders,
                       List<HubGpxFile>   files,
                       List<HubGpxBreadcrumb> breadcrumb,
                       Integer currentFolder);

        @UiThread
        void onError(String message);
    }

    public interface SimpleCallback {
        @UiThread
        void onSuccess(String message);

        @UiThread
        void onError(String message);
    }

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
        // Missing id, name and email become "", while the optional text fields become null. Counts
        // default to 0 and premium to false.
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

    private void postError(@NonNull AuthCallback cb, String message) {
        // A null message is replaced so onError never receives null from this helper.
        mainHandler.post(() -> cb.onError(message != null ? message : "Unknown error"));
    }

    // ── DMD GPX list ──────────────────────────────────────────────────────────

    private void parseGpxListResponse(String json, @NonNull GpxListCallback cb) throws JSONException {
        // Invalid JSON throws here before any callback is posted. The caller must catch it and
        // report the error.
        JSONObject root = new JSONObject(json);

        List<HubGpxFolder> folders = new ArrayList<>();
        JSONArray foldersArr = root.optJSONArray("folders");
        if (foldersArr != null) {
            for (int i = 0; i < foldersArr.length(); i++) {
                JSONObject f = foldersArr.optJSONObject(i);
                // Non-object entries such as nulls or strings are skipped rather than failing the
                // whole list.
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

        // A missing breadcrumb array yields an empty list, never null.
        JSONArray bcArr = root.optJSONArray("breadcrumb");
        List<HubGpxBreadcrumb> breadcrumb = bcArr != null
                ? HubGpxBreadcrumb.fromJsonArray(bcArr) : new ArrayList<>();

        // currentFolder may be null in JSON
        Integer currentFolder = root.isNull("currentFolder")
                ? null : root.optInt("currentFolder", 0);

        // currentFolder is null when the key is absent or JSON null, because isNull covers both. A
        // present value that is not a number becomes 0.
        mainHandler.post(() -> cb.onSuccess(folders, files, breadcrumb, currentFolder));
    }

    // ── Simple success/error response ────────────────────────────────────────

    private void parseSimpleResponse(String json, @NonNull SimpleCallback cb)
            throws JSONException {
        JSONObject root = new JSONObject(json);
        // Defaults to true, so a body with neither "success" nor "error" is reported as success.
        // For example, {} gives onSuccess("").
        boolean success = root.optBoolean("success", true);
        String message  = root.optString("message", "");
        if (success) {
            mainHandler.post(() -> cb.onSuccess(message));
        } else {
            // Prefers "error", then "message", then the fixed text. A failed body like
            // {"success":false,"message":"x"} reports "x".
            String err = root.optString("error", root.optString("message", "Request failed"));
            mainHandler.post(() -> cb.onError(err));
        }
    }

    /**
     * Any exception from the settings lookup yields "unknown".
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

    private String getDeviceName() {
        return android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL;
    }

    public static void putDeviceMeta(android.content.Context context,
                                     JSONObject body) throws JSONException {
        // Kept as "unknown" only when the lookup throws.
        String deviceId = "unknown";
        try {
            deviceId = android.provider.Settings.Secure.getString(
                    context.getContentResolver(),
                    android.provider.Settings.Secure.ANDROID_ID
            );
        } catch (Exception ignored) {}

        // Stays "" when the package lookup throws.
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
     * Same as the static form, using the context this service holds.
     */
    public void putDeviceMeta(JSONObject body) throws JSONException {
        putDeviceMeta(this.context, body);
    }

    // ── Location endpoints ─────────────────────────────────────────────────

    /** GET /my-locations?action=sync — whole location list */
    public void syncMyLocations(@NonNull LocationListCallback cb) {
        backgroundExecutor.execute(() -> {
            try {
                String json = get("/my-locations?action=sync");
                JSONObject root = new JSONObject(json);
                // A missing "success" key counts as failure here. parseSimpleResponse does the
                // opposite.
                if (root.optBoolean("success", false)) {
                    JSONArray arr = root.optJSONArray("locations");
                    List<HubLocation> result = new ArrayList<>();
                    if (arr != null) {
                        for (int i = 0; i < arr.length(); i++) {
                            // getJSONObject throws on any element that is not an object. One bad
                            // entry fails the whole sync through onError, whereas the GPX list
                            // parser skips such entries.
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
                            // Overrides whatever fromJson set. Every location from the favorites
                            // list is reported as not owned, whatever the server sent.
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
        executor.execute(() -> {
            try {
                StringBuilder sb = new StringBuilder("/my-locations");
                // Null or empty params give the bare path with no "?".
                if (params != null && !params.isEmpty()) {
                    sb.append("?");
                    boolean first = true;
                    for (Map.Entry<String, String> e : params.entrySet()) {
                        if (!first) sb.append("&");
                        // Only values are URL-encoded; keys are appended as given. Pairs follow
                        // the map's iteration order, so {"q":"a b"} becomes /my-locations?q=a+b. A
                        // null value makes encode throw, and that is reported through onError.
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
                // Unlike the other handlers, a null exception message is replaced with "unknown"
                // here.
                mainHandler.post(() -> cb.onError(e.getMessage() != null
                        ? e.getMessage() : "unknown"));
            }
        });
    }

    /** POST /my-locations  { "action":"create", ...location fields... }
     *  Passes the created location's id to the callback. */
    public void createLocation(@NonNull org.json.JSONObject body,
                               @NonNull CreateLocationCallback cb) {
        executor.execute(() -> {
            try {
                // Writes into the caller's object, replacing any existing "action". The body
                // passed in is changed after this call.
                body.put("action", "create");
                String json = post("/my-locations", body, true);
                org.json.JSONObject root = new org.json.JSONObject(json);
                if (root.optBoolean("success", false)) {
                    String id = extractCreatedLocationId(root);
                    // A success response without a usable id is turned into an error, so onSuccess
                    // always gets a non-empty id.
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
        // Search order is the root, then "data", then "location", and the first non-empty id wins.
        // For example, {"id":"","data":{"_id":"42"}} yields "42".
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
        if (obj == null) return null;
        // Within one object, "id" beats "_id", which beats "location_id". Empty strings are passed
        // over.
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

    /** Multipart callback for image uploads (returns remote URL of the uploaded image) */
    public interface ImageUploadCallback {
        @androidx.annotation.UiThread
        void onSuccess(@Nullable String imageUrl);

        @androidx.annotation.UiThread
        void onError(@NonNull String message);
    }

    public interface TagsCallback {
        @androidx.annotation.UiThread
        void onSuccess(@NonNull List<String> tags);

        @androidx.annotation.UiThread
        void onError(@NonNull String message);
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
        executor.execute(() -> {
            try {
                // The boundary must not appear inside any part. The timestamp makes it differ
                // between calls made in different milliseconds.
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

                // This request does not go through post(). Its URL, Accept, User-Agent and
                // Authorization headers are set here and must be kept in step by hand.
                okhttp3.Request.Builder reqBuilder = new okhttp3.Request.Builder()
                        .url("https://api.portal.example/api/ios/my-locations")
                        .addHeader("Accept", "application/json")
                        .addHeader("User-Agent", "DMD-HUB-Android/1.0")
                        .post(multipart);
                // Without a token the upload is sent with no Authorization header, and the
                // server's reply decides the outcome.
                if (authToken != null) {
                    reqBuilder.addHeader("Authorization", "Bearer " + authToken);
                }

                // A client is built per upload with longer limits for large bodies. Read and write
                // each allow 60 s. The 180 s call timeout caps the whole exchange, connect
                // included.
                okhttp3.OkHttpClient slowClient = HubHttpClient.newBuilder()
                        .connectTimeout(15_000, TimeUnit.MILLISECONDS)
                        .readTimeout(60_000, TimeUnit.MILLISECONDS)
                        .writeTimeout(60_000, TimeUnit.MILLISECONDS)
                        .callTimeout(180_000, TimeUnit.MILLISECONDS)
                        .build();

                try (okhttp3.Response response = slowClient
                        .newCall(reqBuilder.build()).execute()) {
                    String json = readResponse(response);
                    org.json.JSONObject root = new org.json.JSONObject(json);
                    if (root.optBoolean("success", false)) {
                        // URL lookup order is "image_url", then image1_url or image2_url according
                        // to isPrimary, then "url".
                        String url = root.optString("image_url", null);
                        if (url == null || url.isEmpty()) {
                            url = root.optString(isPrimary ? "image1_url" : "image2_url", null);
                        }
                        if (url == null || url.isEmpty()) {
                            url = root.optString("url", null);
                        }
                        // If none of the keys holds a non-empty value, onSuccess gets null, which
                        // the callback allows.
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

    public void checkNavigateToDestination(@NonNull NavDestCallback cb) {
        // A null or empty token skips the network and reports no destination rather than an error.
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

                // The 10 s call timeout bounds the whole poll, so one check never takes longer
                // than that.
                okhttp3.OkHttpClient quickClient = HubHttpClient.newBuilder()
                        .connectTimeout(10, java.util.concurrent.TimeUnit.SECONDS)
                        .readTimeout(10, java.util.concurrent.TimeUnit.SECONDS)
                        .callTimeout(10_000, java.util.concurrent.TimeUnit.MILLISECONDS)
                        .build();

                try (okhttp3.Response response = quickClient.newCall(req).execute()) {
                    // Non-2xx replies are treated as "no destination", not as errors.
                    if (!response.isSuccessful() || response.body() == null) {
                        mainHandler.post(cb::onNoDestination);
                        return;
                    }

                    String body = response.body().string();
                    org.json.JSONObject root = new org.json.JSONObject(body);

                    // optBoolean without a fallback treats a missing "success" as false.
                    if (!root.optBoolean("success") || !root.has("data")) {
                        mainHandler.post(cb::onNoDestination);
                        return;
                    }

                    org.json.JSONObject data = root.getJSONObject("data");
                    if (!data.optBoolean("has_destination")) {
                        mainHandler.post(cb::onNoDestination);
                        return;
                    }

                    org.json.JSONObject dest = data.getJSONObject("destination");
                    // id, lat and lng are required. A missing or wrong-typed value throws and ends
                    // in onNoDestination through the catch below.
                    String destId = dest.getString("id");
                    double lat = dest.getDouble("lat");
                    double lng = dest.getDouble("lng");
                    // Only the name is optional.
                    String name = dest.optString("name", "Unknown");

                    mainHandler.post(() -> cb.onDestinationAvailable(destId, lat, lng, name));
                }
            } catch (Exception e) {
                // Every failure is reported as "no destination". This method never calls onError.
                Log.e("HubApiService", "Navigate-to check failed: " + e.getMessage());
                mainHandler.post(cb::onNoDestination);
            }
        });
    }

    /**
     * Sends the user's response (the given action) for a navigation destination.
     */
    public void respondToNavDestination(@Nullable String destId, @NonNull String action) {
        // With no token or no id the call is dropped silently, and no request or callback follows.
        if (authToken == null || destId == null) return;

        executor.execute(() -> {
            try {
                org.json.JSONObject body = new org.json.JSONObject();
                body.put("action", action);
                body.put("destination_id", destId);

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

                // try-with-resources closes the response so its connection is released. The status
                // is ignored, and failures are only logged.
                try (okhttp3.Response response = quickClient.newCall(req).execute()) {
                    // the response is only closed; its content is not used
                }
            } catch (Exception e) {
                Log.e("HubApiService", "Navigate-to respond failed: " + e.getMessage());
            }
        });
    }

}
