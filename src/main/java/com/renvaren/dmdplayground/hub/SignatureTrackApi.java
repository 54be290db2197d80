package com.renvaren.dmdplayground.hub;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renvaren.dmdplayground.utils.HubHttpClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Signature Track client. POSTs the rider's captured GPS samples, reports,
 * ride-presence pings, ratings and comments to the hub.
 *
 * <p><strong>Authentication.</strong> The signed-in user's token from
 * {@link HubSessionManager} is sent as the X-User-Token header whenever
 * one is available.</p>
 *
 * <p><strong>Background policy.</strong> Every call runs on a single
 * daemon worker thread (never the UI thread) and posts callbacks back to
 * the main looper.</p>
 *
 * <p><strong>Timeouts.</strong> Every request carries explicit
 * {@code OkHttp} timeouts ({@link #CONNECT_TIMEOUT_MS}/{@link #READ_TIMEOUT_MS}/
 * {@link #UPLOAD_TIMEOUT_MS}, {@link #CALL_TIMEOUT_MS}) so a dead endpoint
 * can never stall the single background executor.</p>
 *
 * <p><strong>Threshold.</strong> The completion threshold lives entirely
 * server-side. This client never compares {@code coverage_pct} against
 * a constant — it just reports whatever the server says.</p>
 */
public class SignatureTrackApi {

    private static final String TAG = "SignatureTrackApi";
    private static final String BASE_URL = "https://api.service.example";
    private static final String PATH_COMMENTS   = "/api/signature-track-comments/";
    private static final String PATH_COMPLETION = "/api/signature-track-completion/";
    private static final String PATH_RATINGS    = "/api/signature-track-ratings/";
    private static final String PATH_REPORTS    = "/api/signature-track-reports/";
    private static final String PATH_SESSIONS   = "/api/signature-track-session/";

    /**
     * The session action strings are sent verbatim as the "action" field to PATH_SESSIONS.
     */
    private static final String SESSION_ACTION_START     = "start";

    // Explicit per-call OkHttp timeouts so a dead or unresponsive endpoint
    // turns into a normal exception instead of blocking the single
    // background executor thread. Uploads get a longer read/write window.
    // {@link #CALL_TIMEOUT_MS} bounds the whole call end to end.
    private static final int CONNECT_TIMEOUT_MS = 15_000;
    private static final int READ_TIMEOUT_MS = 30_000;
    private static final int UPLOAD_TIMEOUT_MS = 60_000;
    private static final int CALL_TIMEOUT_MS = 120_000;

    private static final String SESSION_ACTION_HEARTBEAT = "heartbeat";
    private static final String SESSION_ACTION_END       = "end";

    private static final MediaType JSON_MEDIA_TYPE =
            MediaType.get("application/json; charset=utf-8");

    private final HubSessionManager session;
    private final ExecutorService executor;
    private final Handler mainHandler;

    public SignatureTrackApi(@NonNull Context context,
                             @NonNull HubSessionManager session) {
        this.session = session;
        // A single thread runs every call one after another in submission order. Because doExecute
        // blocks until the response arrives, a start ping always reaches the server before a later
        // heartbeat or end ping. A slow call delays every call queued behind it. The daemon flag
        // keeps this thread from holding the process open.
        this.executor = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "SignatureTrackApi");
            thread.setDaemon(true);
            return thread;
        });
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Payload returned by {@code POST /api/signature-track-completion/}.
     * Mirrors the server's success body so the caller can render
     * "X% complete" / "completed at <date>" without re-deriving anything
     * client-side. Unknown JSON fields are silently ignored.
     */
    public static class CompletionResponse {
        public boolean success;
        public double coveragePct;
        public double bestCoveragePct;
        public int threshold;
        public boolean completed;
        /**
         * Set only for a positive completed_at from the server.
         */
        @Nullable public Long completedAt; // null when not yet completed
        public double riderDistanceKm;
        public int sampleCount;
        public int coveredCount;
    }

    /**
     * Request body. {@code durationS}, {@code capturedAt} and
     * {@code appVersion} are optional — pass null to leave them out of
     * the JSON entirely.
     */
    public static class CompletionRequest {
        public final String signatureTrackId;
        /**
         * Each array's values are sent in order as one nested JSON array.
         */
        public final List<double[]> gpsTrack;
        /**
         * A null value is left out of the body. It is not sent as JSON null.
         */
        @Nullable public Integer durationS;
        @Nullable public Long capturedAt;
        /** App version sent along with the completion. */
        @Nullable public String appVersion;

        public CompletionRequest(@NonNull String signatureTrackId,
                                 @NonNull List<double[]> gpsTrack) {
            this.signatureTrackId = signatureTrackId;
            this.gpsTrack = gpsTrack;
        }
    }

    /** One-shot callback delivered on the main looper thread. */
    public interface CompletionCallback {
        /** Called on a 2xx response. */
        void onSuccess(@NonNull CompletionResponse response);
        /**
         * Called on any non-2xx response or transport failure.
         * {@code retryable} tells the caller whether the same request
         * may succeed later.
         */
        void onError(int statusCode, @NonNull String message, boolean retryable);
    }

    /**
     * Submit a completion. Safe to call from any thread; the actual
     * network work runs on a single background worker and the callback is
     * dispatched on the main looper.
     */
    public void postCompletion(@NonNull CompletionRequest request,
                               @NonNull CompletionCallback callback) {
        executor.execute(() -> {
            final String token = session != null ? session.getToken() : null;
            // The token is read on the worker thread, when the task actually runs, so work queued
            // before a sign-in or sign-out sees the session state at send time.
            if (token == null || token.isEmpty()) {
                // No token = can't submit. Reported as retryable so the
                // request can be sent again after sign-in.
                fail(callback, 0, "Not signed in", true);
                return;
            }
            final JSONObject body;
            try {
                body = buildCompletionBody(request);
            } catch (JSONException e) {
                fail(callback, 0, "Bad completion payload: " + e.getMessage(), false);
                return;
            }
            try {
                final String responseBody = doPost(PATH_COMPLETION, body, token);
                final CompletionResponse response = parseCompletionResponse(responseBody);
                // The response is parsed on the worker thread, so only the finished object crosses
                // to the main looper.
                mainHandler.post(() -> callback.onSuccess(response));
            } catch (HttpException e) {
                // 401 and 5xx are retryable; other 4xx are request/data
                // issues and are not.
                final boolean retryable = isRetryable(e.statusCode);
                // The server message is passed without the "HTTP <code>:" prefix that getMessage()
                // would add.
                fail(callback, e.statusCode, e.serverMessage, retryable);
            } catch (IOException e) {
                // Network failure → retryable.
                fail(callback, 0, "Network error: " + e.getMessage(), true);
            } catch (JSONException e) {
                // A 2xx whose body is not JSON is not retried, because resending the same request
                // would get the same response.
                fail(callback, 0, "Server returned malformed JSON", false);
            }
        });
    }

    /**
     * Callback for reset endpoints. Lighter than {@link CompletionCallback};
     * the UI just needs to know when the wipe finished.
     */
    public interface ResetCompletionCallback {
        /**
         * Both methods have empty defaults, so a caller can implement only the outcome it cares
         * about.
         */
        default void onSuccess() {}
        default void onError(int statusCode, @NonNull String message) {}
    }

    /**
     * Wipe the rider's progress on a track. Calls
     * {@code POST /api/signature-track-completion/} with body
     * {@code {"action":"reset","signature_track_id":"<id>"}}.
     *
     * <p>Callback is dispatched on the main looper.</p>
     */
    public void postResetCompletion(@NonNull String signatureTrackId,
                                    @Nullable ResetCompletionCallback callback) {
        // An empty id is rejected on the caller's thread and reported through the main looper
        // without queuing any network work.
        if (signatureTrackId == null || signatureTrackId.isEmpty()) {
            if (callback != null) mainHandler.post(() -> callback.onError(0, "missing signature_track_id"));
            return;
        }
        executor.execute(() -> {
            String token = (session != null) ? session.getToken() : null;
            if (token == null || token.isEmpty()) {
                if (callback != null) mainHandler.post(() -> callback.onError(0, "no user token"));
                return;
            }
            try {
                JSONObject body = new JSONObject();
                body.put("action", "reset");
                body.put("signature_track_id", signatureTrackId);
                doPost(PATH_COMPLETION, body, token);
                if (callback != null) mainHandler.post(() -> callback.onSuccess());
            } catch (HttpException e) {
                if (callback != null) {
                    // HttpException.getMessage() is the combined "HTTP <code>: <message>" text, so
                    // reset and session callbacks get, for example, "HTTP 404: Not available". The
                    // other callbacks get only the server message.
                    mainHandler.post(() -> callback.onError(e.statusCode, e.getMessage()));
                }
            } catch (IOException e) {
                if (callback != null) {
                    mainHandler.post(() -> callback.onError(0,
                            e.getMessage() != null ? e.getMessage() : "network failure"));
                }
            } catch (JSONException e) {
                if (callback != null) {
                    mainHandler.post(() -> callback.onError(0, "body build failed: " + e.getMessage()));
                }
            }
        });
    }

    // ── Reports ─────────────────────────────────────

    /**
     * Report request. The reason codes are sent verbatim (lowercase).
     */
    public static class ReportRequest {
        public static final String REASON_DANGEROUS = "dangerous";
        public static final String REASON_INACCURATE = "inaccurate";
        public static final String REASON_ILLEGAL = "illegal";
        public static final String REASON_SPAM = "spam";
        public static final String REASON_OTHER = "other";

        public final String trackId;
        public final String reason;
        public final String body;
        /**
         * A location is sent only when both lat and lon are set and finite.
         */
        @Nullable public Double lat;
        @Nullable public Double lon;

        public ReportRequest(@NonNull String trackId,
                             @NonNull String reason,
                             @NonNull String body) {
            this.trackId = trackId;
            this.reason = reason;
            this.body = body;
        }
    }

    /** Server returns {@code {success, report_id}}. */
    public static class ReportResponse {
        public boolean success;
        public String reportId;
    }

    /** Callback for {@link #postReport}. Dispatched on the main looper. */
    public interface ReportCallback {
        void onSuccess(@NonNull ReportResponse response);
        void onError(int statusCode, @NonNull String message);
    }

    /**
     * Submit a Signature Track report. Auth requirements mirror
     * {@link #postCompletion}: a user token is mandatory.
     */
    public void postReport(@NonNull ReportRequest request,
                           @NonNull ReportCallback callback) {
        executor.execute(() -> {
            final String token = session != null ? session.getToken() : null;
            if (token == null || token.isEmpty()) {
                mainHandler.post(() -> callback.onError(0, "Not signed in"));
                return;
            }
            final JSONObject body;
            try {
                body = buildReportBody(request);
            } catch (JSONException e) {
                mainHandler.post(() -> callback.onError(0,
                        "Bad report payload: " + e.getMessage()));
                return;
            }
            try {
                final String responseBody = doPost(PATH_REPORTS, body, token);
                final ReportResponse response = parseReportResponse(responseBody);
                mainHandler.post(() -> callback.onSuccess(response));
            } catch (HttpException e) {
                mainHandler.post(() -> callback.onError(e.statusCode, e.serverMessage));
            } catch (IOException e) {
                mainHandler.post(() -> callback.onError(0,
                        "Network error: " + e.getMessage()));
            } catch (JSONException e) {
                mainHandler.post(() -> callback.onError(0,
                        "Server returned malformed JSON"));
            }
        });
    }

    private JSONObject buildReportBody(ReportRequest request) throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("action", "submit");
        obj.put("track_id", request.trackId);
        obj.put("reason", request.reason);
        obj.put("body", request.body);
        // org.json rejects NaN and infinite doubles with a JSONException, so the location is sent
        // only when both coordinates are present and finite. Otherwise the report goes out without
        // lat/lon instead of failing as a bad payload.
        if (request.lat != null && request.lon != null
                && !Double.isNaN(request.lat) && !Double.isNaN(request.lon)
                && !Double.isInfinite(request.lat) && !Double.isInfinite(request.lon)) {
            obj.put("lat", request.lat.doubleValue());
            obj.put("lon", request.lon.doubleValue());
        }
        return obj;
    }

    private ReportResponse parseReportResponse(String body) throws JSONException {
        JSONObject obj = new JSONObject(body);
        ReportResponse r = new ReportResponse();
        r.success = obj.optBoolean("success", false);
        // A missing report_id gives an empty string, not null.
        r.reportId = obj.optString("report_id", "");
        return r;
    }

    /**
     * Callback for ride-presence pings. The active-users count is read
     * from the response ({@code 0} when absent or unparseable).
     */
    public interface SessionCallback {
        /**
         * Both methods have empty defaults. A null callback is also accepted and makes the ping
         * fire-and-forget.
         */
        default void onSuccess(int activeCount) {}
        default void onError(int statusCode, @NonNull String message) {}
    }

    /** Ride-presence "start" ping. Callback on main looper. */
    public void postSessionStart(@NonNull String signatureTrackId,
                                 @Nullable SessionCallback callback) {
        postSessionAction(SESSION_ACTION_START, signatureTrackId, callback);
    }

    public void postSessionHeartbeat(@NonNull String signatureTrackId,
                                     @Nullable SessionCallback callback) {
        postSessionAction(SESSION_ACTION_HEARTBEAT, signatureTrackId, callback);
    }

    public void postSessionEnd(@NonNull String signatureTrackId,
                               @Nullable SessionCallback callback) {
        postSessionAction(SESSION_ACTION_END, signatureTrackId, callback);
    }

    /**
     * Fire a ride-presence session ping. Requires a signed-in user.
     * Body is {@code {action, signature_track_id}}.
     */
    private void postSessionAction(@NonNull String action,
                                   @NonNull String signatureTrackId,
                                   @Nullable SessionCallback callback) {
        if (signatureTrackId == null || signatureTrackId.isEmpty()) {
            if (callback != null) mainHandler.post(() -> callback.onError(0, "missing signature_track_id"));
            return;
        }
        executor.execute(() -> {
            final String token = (session != null) ? session.getToken() : null;
            if (token == null || token.isEmpty()) {
                if (callback != null) mainHandler.post(() -> callback.onError(0, "no user token"));
                return;
            }
            try {
                JSONObject body = new JSONObject();
                body.put("action", action);
                body.put("signature_track_id", signatureTrackId);
                String responseBody = doPost(PATH_SESSIONS, body, token);
                int active = 0;
                try {
                    JSONObject json = new JSONObject(responseBody);
                    // A missing or non-integer active_count gives 0, and so does an unparseable
                    // body. Neither turns a 2xx into an error.
                    active = json.optInt("active_count", 0);
                } catch (JSONException ignored) {
                    // Unparseable response — treat the count as 0.
                }
                if (callback != null) {
                    // A lambda needs an effectively final copy of the count, which the try block
                    // reassigns.
                    int finalActive = active;
                    mainHandler.post(() -> callback.onSuccess(finalActive));
                }
            } catch (HttpException e) {
                if (callback != null) {
                    mainHandler.post(() -> callback.onError(e.statusCode, e.getMessage()));
                }
            } catch (IOException e) {
                if (callback != null) {
                    mainHandler.post(() -> callback.onError(0,
                            e.getMessage() != null ? e.getMessage() : "network failure"));
                }
            } catch (JSONException e) {
                if (callback != null) {
                    mainHandler.post(() -> callback.onError(0,
                            "body build failed: " + e.getMessage()));
                }
            }
        });
    }

    // ── Ratings ──────────
    //
    // Reading the aggregate works without a token (the token is attached
    // when present); submitting a rating requires a signed-in user.

    /** Callback for {@link #getRatings} / {@link #submitRating}. */
    public interface RatingCallback {
        void onSuccess(@NonNull RatingResult result);
        default void onError(int statusCode, @NonNull String message) {}
    }

    /** The global aggregate plus the signed-in user's own rating (nulls when absent). */
    public static class RatingResult {
        public double avgQuality;
        public double avgDifficulty;
        public int count;
        @Nullable public Integer myQuality;
        @Nullable public Integer myDifficulty;
    }

    /** Read the global rating aggregate (works anonymously). */
    public void getRatings(@NonNull String signatureTrackId, @Nullable RatingCallback callback) {
        if (signatureTrackId == null || signatureTrackId.isEmpty()) {
            if (callback != null) mainHandler.post(() -> callback.onError(0, "missing track id"));
            return;
        }
        executor.execute(() -> {
            String token = (session != null) ? session.getToken() : null;
            try {
                JSONObject body = new JSONObject();
                body.put("action", "get");
                body.put("track_id", signatureTrackId);
                // The token may be null here. A signed-in token also lets the server fill in the
                // user's own rating.
                RatingResult result = parseRating(doPost(PATH_RATINGS, body, token));
                if (callback != null) mainHandler.post(() -> callback.onSuccess(result));
            } catch (HttpException e) {
                if (callback != null) mainHandler.post(() -> callback.onError(e.statusCode, e.serverMessage));
            } catch (IOException e) {
                if (callback != null) mainHandler.post(() -> callback.onError(0, e.getMessage()));
            } catch (JSONException e) {
                if (callback != null) mainHandler.post(() -> callback.onError(0, "bad response"));
            }
        });
    }

    /**
     * Submit (or replace) the rider's rating pair. Requires a signed-in
     * user; the submission is always sent with {@code attested = true}.
     */
    public void submitRating(@NonNull String signatureTrackId, int quality, int difficulty,
                             @Nullable RatingCallback callback) {
        if (signatureTrackId == null || signatureTrackId.isEmpty()) {
            if (callback != null) mainHandler.post(() -> callback.onError(0, "missing track id"));
            return;
        }
        executor.execute(() -> {
            final String token = (session != null) ? session.getToken() : null;
            if (token == null || token.isEmpty()) {
                if (callback != null) mainHandler.post(() -> callback.onError(0, "Not signed in"));
                return;
            }
            try {
                JSONObject body = new JSONObject();
                body.put("action", "submit");
                body.put("track_id", signatureTrackId);
                body.put("quality", quality);
                body.put("difficulty", difficulty);
                // Every submission carries attested = true. Callers have no way to send false.
                body.put("attested", true);
                RatingResult result = parseRating(doPost(PATH_RATINGS, body, token));
                if (callback != null) mainHandler.post(() -> callback.onSuccess(result));
            } catch (HttpException e) {
                if (callback != null) mainHandler.post(() -> callback.onError(e.statusCode, e.serverMessage));
            } catch (IOException e) {
                if (callback != null) mainHandler.post(() -> callback.onError(0, e.getMessage()));
            } catch (JSONException e) {
                if (callback != null) mainHandler.post(() -> callback.onError(0, "bad response"));
            }
        });
    }

    private RatingResult parseRating(String body) throws JSONException {
        JSONObject obj = new JSONObject(body);
        RatingResult res = new RatingResult();
        JSONObject mine = obj.optJSONObject("rating");
        if (mine != null) {
            // The user's own values stay null when the key is absent or JSON null. A present but
            // non-numeric value becomes 0.
            if (mine.has("quality") && !mine.isNull("quality")) res.myQuality = mine.optInt("quality", 0);
            if (mine.has("difficulty") && !mine.isNull("difficulty")) res.myDifficulty = mine.optInt("difficulty", 0);
        }
        JSONObject agg = obj.optJSONObject("aggregates");
        // Without an aggregates object, the averages and count stay at 0.
        if (agg != null) {
            res.avgQuality = agg.optDouble("avg_quality", 0.0);
            res.avgDifficulty = agg.optDouble("avg_difficulty", 0.0);
            res.count = agg.optInt("count", 0);
        }
        return res;
    }

    // ── Comments ─────────
    //
    // Listing works without a token (the token is attached when present);
    // adding a comment requires a signed-in user. Up to 4 photos can be
    // attached to a comment.

    /** Callback for {@link #getComments}. Dispatched on the main looper. */
    public interface CommentsCallback {
        void onSuccess(@NonNull List<Comment> comments, boolean hasMore, int total);
        default void onError(int statusCode, @NonNull String message) {}
    }

    /** Callback for {@link #addComment}. */
    public interface AddCommentCallback {
        void onSuccess();
        default void onError(int statusCode, @NonNull String message) {}
    }

    /** One comment row from {@code /api/signature-track-comments/}. */
    public static class Comment {
        public String id;
        public String userId;
        public String authorName;
        public String body;
        public long createdSec;
        public boolean edited;
        /**
         * Never null. The list is empty when the comment has no usable image URLs.
         */
        public final List<String> imageUrls = new ArrayList<>();
    }

    /**
     * List the comments for a track. A token is optional and is sent
     * when available. A non-positive {@code limit} falls back to 20.
     */
    public void getComments(@NonNull String signatureTrackId, int limit,
                            @Nullable CommentsCallback callback) {
        if (signatureTrackId == null || signatureTrackId.isEmpty()) {
            if (callback != null) mainHandler.post(() -> callback.onError(0, "missing track id"));
            return;
        }
        executor.execute(() -> {
            final String token = (session != null) ? session.getToken() : null;
            try {
                JSONObject body = new JSONObject();
                body.put("action", "list");
                body.put("track_id", signatureTrackId);
                // The offset is always 0, so this returns only the first page. hasMore tells the
                // caller whether the server holds more.
                body.put("offset", 0);
                // A limit of 0 or below sends 20.
                body.put("limit", limit > 0 ? limit : 20);
                String responseBody = doPost(PATH_COMMENTS, body, token);
                JSONObject obj = new JSONObject(responseBody);
                List<Comment> comments = parseComments(obj.optJSONArray("comments"));
                boolean hasMore = obj.optBoolean("hasMore", false);
                // If the server omits total, the number of comments parsed from this page is
                // reported instead.
                int total = obj.optInt("total", comments.size());
                if (callback != null) {
                    mainHandler.post(() -> callback.onSuccess(comments, hasMore, total));
                }
            } catch (HttpException e) {
                if (callback != null) mainHandler.post(() -> callback.onError(e.statusCode, e.serverMessage));
            } catch (IOException e) {
                if (callback != null) mainHandler.post(() -> callback.onError(0, e.getMessage()));
            } catch (JSONException e) {
                if (callback != null) mainHandler.post(() -> callback.onError(0, "bad response"));
            }
        });
    }

    /** POST a text comment (no photos). Requires a signed-in user. */
    public void addComment(@NonNull String signatureTrackId, @NonNull String commentBody,
                           @Nullable AddCommentCallback callback) {
        if (signatureTrackId == null || signatureTrackId.isEmpty()) {
            if (callback != null) mainHandler.post(() -> callback.onError(0, "missing track id"));
            return;
        }
        executor.execute(() -> {
            final String token = (session != null) ? session.getToken() : null;
            if (token == null || token.isEmpty()) {
                if (callback != null) mainHandler.post(() -> callback.onError(0, "Not signed in"));
                return;
            }
            try {
                JSONObject body = new JSONObject();
                body.put("action", "add");
                body.put("track_id", signatureTrackId);
                body.put("body", commentBody);
                doPost(PATH_COMMENTS, body, token);
                if (callback != null) mainHandler.post(callback::onSuccess);
            } catch (HttpException e) {
                if (callback != null) mainHandler.post(() -> callback.onError(e.statusCode, e.serverMessage));
            } catch (IOException e) {
                if (callback != null) mainHandler.post(() -> callback.onError(0, e.getMessage()));
            } catch (JSONException e) {
                if (callback != null) mainHandler.post(() -> callback.onError(0, "body build failed"));
            }
        });
    }

    /**
     * POST a comment with up to 4 JPEG photos as a multipart/form-data
     * request. Fields are action / track_id / body; file parts are named
     * photo0 .. photo3 in order, and null or empty entries are skipped.
     * Uses the longer upload timeout. Requires a signed-in user.
     *
     * <p>A null or empty {@code photos} list falls back to the plain
     * text {@link #addComment} POST.</p>
     */
    public void addComment(@NonNull String signatureTrackId, @NonNull String commentBody,
                           @Nullable List<byte[]> photos, @Nullable AddCommentCallback callback) {
        if (signatureTrackId == null || signatureTrackId.isEmpty()) {
            if (callback != null) mainHandler.post(() -> callback.onError(0, "missing track id"));
            return;
        }
        // Without photos, this delegates to the text-only overload, which performs its own token
        // check and queues its own task.
        if (photos == null || photos.isEmpty()) {
            addComment(signatureTrackId, commentBody, callback);
            return;
        }
        executor.execute(() -> {
            final String token = (session != null) ? session.getToken() : null;
            if (token == null || token.isEmpty()) {
                if (callback != null) mainHandler.post(() -> callback.onError(0, "Not signed in"));
                return;
            }
            try {
                // The boundary is a fixed prefix plus the current time in milliseconds.
                String boundary = "----DMDSigCommentBoundary" + System.currentTimeMillis();
                MediaType jpeg = MediaType.parse("image/jpeg");
                MultipartBody.Builder multipart = new MultipartBody.Builder(boundary)
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("action", "add")
                        .addFormDataPart("track_id", signatureTrackId)
                        .addFormDataPart("body", commentBody != null ? commentBody : "");
                // Only the first four list entries are considered. A null or empty entry among
                // them is skipped, not replaced by a fifth, and the part names keep the list
                // index. With entries {a, empty, c}, the parts sent are photo0 and photo2.
                int count = Math.min(photos.size(), 4);
                for (int i = 0; i < count; i++) {
                    byte[] jpegBytes = photos.get(i);
                    if (jpegBytes == null || jpegBytes.length == 0) continue;
                    multipart.addFormDataPart("photo" + i, "photo" + i + ".jpg",
                            RequestBody.create(jpegBytes, jpeg));
                }
                // The multipart body goes through the same transport with the 60 s upload window.
                // Non-2xx responses surface as HttpException just as for JSON posts.
                doExecute(PATH_COMMENTS, multipart.build(), token, UPLOAD_TIMEOUT_MS);
                if (callback != null) mainHandler.post(callback::onSuccess);
            } catch (HttpException e) {
                if (callback != null) mainHandler.post(() -> callback.onError(e.statusCode, e.serverMessage));
            } catch (IOException e) {
                if (callback != null) mainHandler.post(() -> callback.onError(0, e.getMessage()));
            }
        });
    }

    private List<Comment> parseComments(@Nullable JSONArray arr) {
        List<Comment> out = new ArrayList<>();
        if (arr == null) return out;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject row = arr.optJSONObject(i);
            // Array entries that are not JSON objects are dropped, so the returned list can be
            // shorter than the array.
            if (row == null) continue;
            Comment c = new Comment();
            c.id = row.optString("_id", "");
            c.userId = row.optString("user_id", "");
            c.body = row.optString("body", "");
            c.createdSec = row.optLong("_created", 0L);
            c.edited = row.optBoolean("edited", false);
            JSONObject author = row.optJSONObject("author");
            c.authorName = (author != null) ? author.optString("displayname", "") : "";
            // A missing author object, missing displayname or empty name all show as "Rider".
            if (c.authorName == null || c.authorName.isEmpty()) c.authorName = "Rider";
            JSONArray images = row.optJSONArray("images");
            if (images != null) {
                for (int j = 0; j < images.length(); j++) {
                    JSONObject img = images.optJSONObject(j);
                    String url = (img != null) ? img.optString("url", "") : "";
                    if (url == null || url.isEmpty()) continue;
                    // Server-relative paths are made absolute against BASE_URL, so "/img/a.jpg"
                    // becomes BASE_URL + "/img/a.jpg". Absolute URLs are kept unchanged.
                    if (url.startsWith("/")) url = BASE_URL + url; // resolve relative paths
                    c.imageUrls.add(url);
                }
            }
            out.add(c);
        }
        return out;
    }

    private String doPost(String path, JSONObject body, String token)
            throws IOException, HttpException {
        // JSON requests use the 30 s read/write window. Only the multipart comment uses the upload
        // window.
        return doExecute(path, RequestBody.create(body.toString(), JSON_MEDIA_TYPE),
                token, READ_TIMEOUT_MS);
    }

    /**
     * Shared transport: {@code requestBody} may be JSON or a built
     * multipart upload. {@code uploadTimeoutMs} sets the read/write
     * timeouts for this call. Every response code is recorded with
     * {@code LegacyServerAuthMonitor}; non-2xx responses throw
     * {@link HttpException}.
     */
    private String doExecute(String path, RequestBody requestBody, String token,
                             int uploadTimeoutMs) throws IOException, HttpException {
        Request.Builder req = new Request.Builder()
                .url(BASE_URL + path)
                .addHeader("Accept", "application/json")
                .addHeader("User-Agent", "DMD-Playground-Android/1.0")
                .post(requestBody);

        // X-User-Token authenticates the signed-in user; it is only sent
        // when a token is available.
        if (token != null && !token.isEmpty()) req.addHeader("X-User-Token", token);

        Request request = req.build();
        // Bound the call explicitly — see the CONNECT/READ/CALL timeout
        // constants above.
        OkHttpClient httpClient = HubHttpClient.newBuilder()
                .connectTimeout(CONNECT_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                .readTimeout(uploadTimeoutMs, TimeUnit.MILLISECONDS)
                .writeTimeout(uploadTimeoutMs, TimeUnit.MILLISECONDS)
                .callTimeout(CALL_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                .build();
        try (Response response = httpClient.newCall(request).execute()) {
            // The body is read before the status check so error responses can still be mined for a
            // server "error" message. Try-with-resources closes the response on both paths.
            String body = response.body() != null ? response.body().string() : "";
            int code = response.code();
            // Record every real server response.
            LegacyServerAuthMonitor.recordResponse(code);
            if (code < 200 || code >= 300) {
                throw new HttpException(code, extractServerError(body, code));
            }
            return body;
        }
    }

    private String extractServerError(String body, int httpCode) {
        if (body != null && !body.isEmpty()) {
            try {
                JSONObject obj = new JSONObject(body);
                String err = obj.optString("error", "");
                // A JSON body with a non-empty "error" string wins. An empty or non-JSON body
                // falls back to the status mapping below, so a plain-text 503 becomes "Server
                // returned HTTP 503".
                if (!err.isEmpty()) return err;
            } catch (JSONException e) {
                // body wasn't JSON — fall through to the generic message
            }
        }
        switch (httpCode) {
            case 401: return "Sign-in expired";
            case 404: return "Not available";
            case 405: return "Wrong request method";
            default:  return "Server returned HTTP " + httpCode;
        }
    }

    private CompletionResponse parseCompletionResponse(String body) throws JSONException {
        JSONObject obj = new JSONObject(body);
        CompletionResponse r = new CompletionResponse();
        // Defensive parsing — missing fields fall back to defaults so
        // a server change can't crash the client.
        r.success = obj.optBoolean("success", false);
        r.coveragePct = obj.optDouble("coverage_pct", 0.0);
        r.bestCoveragePct = obj.optDouble("best_coverage_pct", 0.0);
        // 80 is used only when the server omits threshold. It is a display fallback and is never
        // compared against coverage here.
        r.threshold = obj.optInt("threshold", 80);
        r.completed = obj.optBoolean("completed", false);
        if (obj.has("completed_at") && !obj.isNull("completed_at")) {
            long ts = obj.optLong("completed_at", 0L);
            // A zero or negative timestamp is treated as "not completed" and stays null, as does
            // an absent or JSON-null completed_at.
            r.completedAt = ts > 0 ? ts : null;
        }
        r.riderDistanceKm = obj.optDouble("rider_distance_km", 0.0);
        r.sampleCount = obj.optInt("sample_count", 0);
        r.coveredCount = obj.optInt("covered_count", 0);
        return r;
    }

    private JSONObject buildCompletionBody(CompletionRequest request) throws JSONException {
        JSONObject body = new JSONObject();
        body.put("signature_track_id", request.signatureTrackId);

        // Each GPS sample is sent as a nested array of its values.
        JSONArray gps = new JSONArray();
        // Each sample becomes a nested array with its values in order. For example, two samples
        // {1.0, 2.0, 3.0} and {4.0, 5.0, 6.0} give "gps_track":[[1.0,2.0,3.0],[4.0,5.0,6.0]]. A
        // NaN or infinite value makes JSONArray.put throw, and postCompletion then reports the
        // whole request as a non-retryable bad payload.
        for (double[] triplet : request.gpsTrack) {
            JSONArray t = new JSONArray();
            for (double v : triplet) t.put(v);
            gps.put(t);
        }
        body.put("gps_track", gps);

        if (request.durationS != null) body.put("duration_s", request.durationS.intValue());
        if (request.capturedAt != null) body.put("captured_at", request.capturedAt.longValue());
        if (request.appVersion != null) body.put("app_version", request.appVersion);
        return body;
    }

    /**
     * Transport failures (0), 401 and 5xx are retryable; any other
     * status (the server understood the request and rejected it) is not.
     */
    private boolean isRetryable(int statusCode) {
        // 0 = transport failure on our side.
        // 401 = may succeed after the rider signs in again.
        // 5xx = server-side, recoverable.
        if (statusCode == 0 || statusCode == 401) return true;
        if (statusCode >= 500) return true;
        return false;
    }

    /**
     * Every completion error goes through here, so CompletionCallback.onError always runs on the
     * main looper.
     */
    private void fail(CompletionCallback callback, int statusCode, String message, boolean retryable) {
        mainHandler.post(() -> callback.onError(statusCode, message, retryable));
    }

    /**
     * Checked, so every transport caller has to handle non-2xx responses separately from
     * IOException. statusCode is always a real server status and never 0.
     */
    private static class HttpException extends Exception {
        final int statusCode;
        final String serverMessage;
        HttpException(int statusCode, String serverMessage) {
            super("HTTP " + statusCode + ": " + serverMessage);
            this.statusCode = statusCode;
            this.serverMessage = serverMessage;
        }
    }
}
