package com.renvaren.dmdplayground.hub;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.renvaren.dmdplayground.R;
import com.renvaren.dmdplayground.utils.HubHttpClient;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every public call runs its network work on the executor and delivers its result through
 * mainHandler. Failures of any kind reach the callback as a message string.
 */
public class HubApiService {
    private static final MediaType JSON_MEDIA_TYPE = MediaType.get("application/json; charset=utf-8");
    private static final MediaType GPX_MEDIA_TYPE = MediaType.get("application/gpx+xml");
    /**
     * Read on executor threads for every request; volatile lets those threads see a newly assigned
     * token without locking. While it is null, requests go out without an Authorization header.
     */
    private volatile String authToken;
    private final Context context;
    private final ExecutorService executor;
    private final Handler mainHandler;

    /**
     * Also used for listing location reviews.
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
     * No callback is taken: failures are only logged.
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

    public void getGpxReviews(String gpxId, GpxReviewsCallback callback) {
        executor.execute(() -> {
            try {
                String response = get(GPX_REVIEWS_ENDPOINT + "?action=list&gpx_id=" + gpxId);
                JSONObject json = new JSONObject(response);
                // The JSON is parsed on the worker thread, and only the callback runs on the
                // handler's thread.
                mainHandler.post(() -> callback.onSuccess(json));
            } catch (Exception e) {
                logApiException("getGpxReviews error", e);
                // For HTTP failures this is the server's error text chosen in readResponse. For
                // other exceptions it may be null.
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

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
                // A 2xx body without "success": true is reported through onError, using the
                // server's "error" text or "Failed". Status 400 and above never gets here, because
                // readResponse throws and the catch below handles it.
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
     * The location review calls reuse the GPX review callback types, since the response shapes are
     * handled the same way.
     */
    private static final String LOCATION_REVIEWS_ENDPOINT = "/location-reviews";

    /**
     * Get location reviews (ratings and comments) for a map location.
     */
    public void getLocationReviews(String locationId, GpxReviewsCallback callback) {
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

    private String post(String endpoint, JSONObject json, boolean authenticated) throws IOException {
        RequestBody body = RequestBody.create(json.toString(), JSON_MEDIA_TYPE);
        Request.Builder requestBuilder = new Request.Builder()
                .url("https://service.example/api/ios" + endpoint)
                .addHeader("Accept", "application/json")
                .addHeader("User-Agent", "DMD-HUB-Android/1.0")
                .post(body);
        // Only this method lets a caller suppress the header with authenticated=false. Every other
        // request method adds it whenever a token is set.
        if (authenticated && authToken != null) {
            requestBuilder.addHeader("Authorization", "Bearer " + authToken);
        }
        // A client is built for each request. It allows 15 s to connect, 30 s between reads and 20
        // s for the whole call.
        OkHttpClient client = HubHttpClient.newBuilder()
                .connectTimeout(15000, java.util.concurrent.TimeUnit.MILLISECONDS)
                .readTimeout(30000, java.util.concurrent.TimeUnit.MILLISECONDS)
                .callTimeout(20000, java.util.concurrent.TimeUnit.MILLISECONDS)
                .build();
        try (Response response = client.newCall(requestBuilder.build()).execute()) {
            return readResponse(response);
        }
    }

    private String postMultipart(String endpoint, String boundary, byte[] gpxBytes, String fileName, Integer folderId) throws IOException {
        // The caller supplies the multipart boundary. folder_id is sent only when one is given;
        // otherwise the part is left out entirely.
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
        // Uploads get longer limits: 60 s per read or write and 180 s for the whole call.
        OkHttpClient client = HubHttpClient.newBuilder()
                .connectTimeout(15000, java.util.concurrent.TimeUnit.MILLISECONDS)
                .readTimeout(60000, java.util.concurrent.TimeUnit.MILLISECONDS)
                .writeTimeout(60000, java.util.concurrent.TimeUnit.MILLISECONDS)
                .callTimeout(180000, java.util.concurrent.TimeUnit.MILLISECONDS)
                .build();
        try (Response response = client.newCall(requestBuilder.build()).execute()) {
            return readResponse(response);
        }
    }

    /**
     * Sends the same file part as an upload, but addressed to an existing gpx_id, with the upload
     * timeouts.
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
                .connectTimeout(15000, java.util.concurrent.TimeUnit.MILLISECONDS)
                .readTimeout(60000, java.util.concurrent.TimeUnit.MILLISECONDS)
                .writeTimeout(60000, java.util.concurrent.TimeUnit.MILLISECONDS)
                .callTimeout(180000, java.util.concurrent.TimeUnit.MILLISECONDS)
                .build();
        try (Response response = client.newCall(requestBuilder.build()).execute()) {
            return readResponse(response);
        }
    }

    private String postMultipartGpxImage(
            String endpoint,
            String boundary,
            String gpxId,
            byte[] imageBytes,
            String fileName,
            String mimeType,
            boolean isPrimary
    ) throws IOException {
        // A null MIME type falls back to image/jpeg and a null file name to photo.jpg.
        // MediaType.parse returns null for a malformed type, and the image part is then sent
        // without a content type.
        MediaType imageMediaType = MediaType.parse(mimeType != null ? mimeType : "image/jpeg");
        // is_primary is sent as "1" or "0".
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
                .connectTimeout(15000, java.util.concurrent.TimeUnit.MILLISECONDS)
                .readTimeout(60000, java.util.concurrent.TimeUnit.MILLISECONDS)
                .writeTimeout(60000, java.util.concurrent.TimeUnit.MILLISECONDS)
                .callTimeout(180000, java.util.concurrent.TimeUnit.MILLISECONDS)
                .build();
        try (Response response = client.newCall(requestBuilder.build()).execute()) {
            return readResponse(response);
        }
    }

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
                .connectTimeout(15000, java.util.concurrent.TimeUnit.MILLISECONDS)
                .readTimeout(30000, java.util.concurrent.TimeUnit.MILLISECONDS)
                .callTimeout(20000, java.util.concurrent.TimeUnit.MILLISECONDS)
                .build();
        try (Response response = client.newCall(builder.build()).execute()) {
            return readResponse(response);
        }
    }

    /**
     * This shorthand always sends the token when one is set.
     */
    private String post(String endpoint, JSONObject json) throws IOException {
        return post(endpoint, json, true);
    }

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
                .connectTimeout(15000, java.util.concurrent.TimeUnit.MILLISECONDS)
                .readTimeout(30000, java.util.concurrent.TimeUnit.MILLISECONDS)
                .callTimeout(20000, java.util.concurrent.TimeUnit.MILLISECONDS)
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
        executor.execute(() -> {
            try {
                JSONObject payload = new JSONObject();
                payload.put("content_type", contentType);
                payload.put("content_id", contentId);
                payload.put("reason", reason);
                payload.put("details", details);

                String response = post("/report", payload);
                JSONObject json = new JSONObject(response);

                // optBoolean defaults to false here, so a body without "success" is treated as a
                // failure.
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
        executor.execute(() -> {
            try {
                JSONObject payload = new JSONObject();
                payload.put("reason", reason);

                String response = post("/users/" + userId + "/block", payload);
                JSONObject json = new JSONObject(response);

                if (json.optBoolean("success")) {
                    // The messages are fixed strings. Any server text in a 2xx failure body is not
                    // passed on, unlike in reportContent.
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

    public interface SimpleCallback {
        void onSuccess(String message);
        void onError(String error);
    }

    private static void logApiException(String action, Throwable e) {
        // A null throwable logs only the action text.
        if (e == null) {
            android.util.Log.e("HubApiService", action);
            return;
        }
        // The whole cause chain is searched, so an interruption or a rejected task wrapped in
        // another exception is still logged at debug level as cancelled instead of as an error.
        // The logged text is the outer exception's message.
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
        // The body is read in full before the status is checked, so error bodies can be parsed and
        // logged. A missing body becomes "", which makes JSON parsing in callers and in the error
        // branch fail.
        String body = response.body() != null ? response.body().string() : "";
        // At VERBOSE every response is logged by size only. Because this is an else-if, error
        // bodies are then not logged in full either.
        if (android.util.Log.isLoggable("HubApiService", android.util.Log.VERBOSE)) {
            // Only the size is logged: success bodies may carry auth tokens.
            android.util.Log.v("HubApiService", "Response [" + code + "] (" + body.length() + " bytes)");
        } else if (code >= 400) {
            android.util.Log.w("HubApiService", "Response [" + code + "] (" + body.length() + " bytes): " + body);
        }
        // 429 is checked before the general 400-and-above branch, so rate limiting arrives as
        // RateLimitedException rather than HttpStatusException. Its message always comes from the
        // login rate-limit string resource, whatever endpoint was called.
        if (code == 429) {
            throw new RateLimitedException(context.getString(R.string.hub_login_rate_limited));
        }
        if (code >= 400) {
            String message = "Request failed (" + code + ")";
            String activeDeviceName = "";
            try {
                JSONObject err = new JSONObject(body);
                // The message is chosen in this order: "error", then "message", then the generic
                // text. For example, {"message":"Not found"} gives "Not found", and a non-JSON 503
                // page gives "Request failed (503)".
                message = err.optString("error", err.optString("message", message));
                activeDeviceName = err.optString("active_device_name", "");
                // A device conflict with a known device name becomes "device_conflict|Phone", so
                // the name travels inside getMessage(). With an empty name the message stays plain
                // "device_conflict".
                if ("device_conflict".equals(message) && !activeDeviceName.isEmpty()) {
                    message = "device_conflict" + "|" + activeDeviceName;
                }
            } catch (JSONException ignored) {
                // Body was not JSON; keep the generic message.
                android.util.Log.w("HubApiService", "Non-JSON error body for status " + code);
            }
            // activeDeviceName stays "" when the body was not JSON or had no such field. Only the
            // JSONObject constructor can throw in the block above, so a parse failure always
            // leaves the generic message.
            throw new HttpStatusException(code, message, activeDeviceName);
        }
        return body;
    }

    private void parseAuthResponse(String responseData, AuthCallback callback) throws JSONException {
        JSONObject json = new JSONObject(responseData);

        // Here a missing "success" field counts as success, unlike the review and report calls,
        // which default to false. A response without "data" is still rejected.
        if (!json.optBoolean("success", true)) {
            postError(callback, json.optString("error", json.optString("message", "Authentication failed")));
            return;
        }

        JSONObject data = json.optJSONObject("data");
        if (data == null) {
            postError(callback, "Invalid response");
            return;
        }

        // A missing token or refresh token is passed to onSuccess as null rather than reported as
        // an error.
        String token = data.optString("token", null);
        String refreshToken = data.optString("refresh_token", null);

        HubUser user = null;
        JSONObject userObj = data.optJSONObject("user");
        if (userObj != null) {
            user = parseUser(userObj);
        }

        final HubUser finalUser = user;
        // user is null when the response carries no "user" object.
        mainHandler.post(() -> callback.onSuccess(token, refreshToken, finalUser));
    }

    /**
     * Thrown when an API call fails with an HTTP status of 400 or above. Carries the
     * status code and the active device name from the error body, while
     * {@link #getMessage()} stays the error message.
     */
    public static final class HttpStatusException extends IOException {
        /**
         * The status code is kept apart from the message so callers can branch on it, for example
         * 401 versus 404, without parsing text.
         */
        public final int code;
        public final String activeDeviceName;

        HttpStatusException(int code, String message, String activeDeviceName) {
            super(message);
            this.code = code;
            // A null device name is stored as "", so readers can call isEmpty() without a null
            // check.
            this.activeDeviceName = activeDeviceName == null ? "" : activeDeviceName;
        }
    }

    /** Thrown when the hub answers with HTTP 429. */
    public static final class RateLimitedException extends IOException {
        RateLimitedException(String message) {
            super(message);
        }
    }

    public interface AuthCallback {
        void onSuccess(String token, String refreshToken, HubUser user);
        void onError(String error);
    }

}
