package com.renvaren.dmdplayground.hub;
import android.os.Handler;
import com.renvaren.dmdplayground.hub.groups.HubGroupDrawing;
import com.renvaren.dmdplayground.hub.groups.HubGroupEvent;
import com.renvaren.dmdplayground.hub.groups.HubGroupSharedLocation;
import com.renvaren.dmdplayground.utils.HubHttpClient;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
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
 * Every public call returns at once. The request runs on an executor, and each callback, success
 * or error, is posted to mainHandler, so callers receive results on that handler's thread. An
 * error message can be null when the exception carries none.
 */
public class HubApiService {
    /**
     * volatile makes a token set on one thread visible to requests built later on executor
     * threads.
     */
    private volatile String authToken;
    private final ExecutorService executor;
    private final ExecutorService backgroundExecutor;
    private final Handler mainHandler;

    public interface SimpleCallback {
        void onSuccess(String message);
        void onError(String error);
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
        executor.execute(() -> {
            try {
                MultipartBody.Builder body = new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("action", "upload");

                if (folderId != null) {
                    body.addFormDataPart("folder_id", String.valueOf(folderId));
                }

                String mimeType = "application/octet-stream";
                // Matching is by suffix and case-sensitive: "ROUTE.GPX" or an unknown extension is
                // sent as application/octet-stream. A null fileName throws here and reaches
                // onError.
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

                // Uploads get their own client with long limits: 60 s to connect, 60 s per read,
                // and a 180 s cap on the whole call including the body transfer.
                OkHttpClient uploadClient = HubHttpClient.newBuilder()
                        .connectTimeout(60000, TimeUnit.MILLISECONDS)
                        .readTimeout(60000, TimeUnit.MILLISECONDS)
                        .callTimeout(180000, TimeUnit.MILLISECONDS)
                        .build();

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
     * This is the shared path for JSON actions on the files endpoint. A response that is not JSON
     * goes to onError, and a missing "message" becomes "OK".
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

    public void createGroupFolder(String groupId, String name, Integer parentId, SimpleCallback cb) {
        // The body is built on the caller's thread, so a JSONException is reported through
        // mainHandler without starting a request. The same pattern is used in the file and folder
        // actions below.
        try {
            JSONObject body = new JSONObject();
            body.put("action", "create_folder");
            body.put("name", name);
            // parent_id is omitted when null rather than sent as JSON null.
            if (parentId != null) body.put("parent_id", parentId);
            postGroupFilesAction(groupId, body, cb);
        } catch (JSONException e) { mainHandler.post(() -> cb.onError(e.getMessage())); }
    }

    public void renameGroupFolder(String groupId, int folderId, String name, SimpleCallback cb) {
        try {
            JSONObject body = new JSONObject();
            body.put("action", "rename_folder");
            body.put("folder_id", folderId);
            body.put("new_name", name);
            postGroupFilesAction(groupId, body, cb);
        } catch (JSONException e) { mainHandler.post(() -> cb.onError(e.getMessage())); }
    }

    public void deleteGroupFolder(String groupId, int folderId, SimpleCallback cb) {
        try {
            JSONObject body = new JSONObject();
            body.put("action", "delete_folder");
            body.put("folder_id", folderId);
            postGroupFilesAction(groupId, body, cb);
        } catch (JSONException e) { mainHandler.post(() -> cb.onError(e.getMessage())); }
    }

    public void renameGroupFile(String groupId, int fileId, String name, SimpleCallback cb) {
        try {
            JSONObject body = new JSONObject();
            body.put("action", "rename_file");
            body.put("file_id", fileId);
            body.put("new_name", name);
            postGroupFilesAction(groupId, body, cb);
        } catch (JSONException e) { mainHandler.post(() -> cb.onError(e.getMessage())); }
    }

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

    public void deleteGroupFile(String groupId, int fileId, SimpleCallback cb) {
        try {
            JSONObject body = new JSONObject();
            body.put("action", "delete_file");
            body.put("file_id", fileId);
            postGroupFilesAction(groupId, body, cb);
        } catch (JSONException e) { mainHandler.post(() -> cb.onError(e.getMessage())); }
    }

    public void createGroupShortcut(String groupId, String gpxId, Integer folderId, SimpleCallback cb) {
        try {
            JSONObject body = new JSONObject();
            body.put("action", "create_shortcut");
            body.put("gpx_id", gpxId);
            if (folderId != null) body.put("folder_id", folderId);
            postGroupFilesAction(groupId, body, cb);
        } catch (JSONException e) { mainHandler.post(() -> cb.onError(e.getMessage())); }
    }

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

    public void setGroupActiveGpxFromFile(String groupId, int fileId, SimpleCallback cb) {
        try {
            JSONObject body = new JSONObject();
            body.put("action", "set_active_gpx");
            body.put("file_id", fileId);
            postGroupFilesAction(groupId, body, cb);
        } catch (JSONException e) { mainHandler.post(() -> cb.onError(e.getMessage())); }
    }

    /**
     * This action goes to the group endpoint, not /files, so it cannot reuse postGroupFilesAction,
     * and its body is built on the worker thread.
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
        executor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("action", "share_gpx");
                body.put("gpx_id", gpxId);
                // idempotent is always sent as 1 for this action.
                body.put("idempotent", 1);

                String responseBody = post("/groups/" + groupId + "/gpx", body);
                JSONObject json = new JSONObject(responseBody);

                // The shared record is accepted either at the top level or nested under "data". If
                // neither is present, the server's "error" text is passed on, or "Bad response"
                // when there is none.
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
                // A missing, non-numeric or non-positive id counts as failure, so onSuccess only
                // ever receives an id greater than zero.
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
        fetchGroupFile(groupId, fileId, expectedFilename, "download", false, callback);
    }

    /**
     * Fetch raw file bytes via action=content.
     * If that fails, falls back to action=download.
     */
    public void fetchGroupFileContent(String groupId, int fileId, String expectedFilename,
                                       FileDownloadCallback callback) {
        // Passing true enables the single fallback to action=download.
        fetchGroupFile(groupId, fileId, expectedFilename, "content", true, callback);
    }

    /**
     * action is put into the query string as given, and groupId is concatenated into the path
     * without encoding.
     */
    private void fetchGroupFile(String groupId, int fileId, String expectedFilename,
                                 String action, boolean fallbackOn403,
                                 FileDownloadCallback callback) {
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

                // The connect limit is shorter than for uploads (15 s), but reads and the whole
                // call are bounded like the upload (60 s and 180 s).
                OkHttpClient dlClient = HubHttpClient.newBuilder()
                        .connectTimeout(15_000, TimeUnit.MILLISECONDS)
                        .readTimeout(60_000, TimeUnit.MILLISECONDS)
                        .callTimeout(180_000, TimeUnit.MILLISECONDS)
                        .build();

                // try-with-resources closes the response on every path, including the early return
                // after success and the error branch.
                try (Response response = dlClient.newCall(request).execute()) {
                    if (response.isSuccessful() && response.body() != null) {
                        // The whole file is buffered in memory before being handed to the
                        // callback.
                        byte[] bytes = response.body().bytes();
                        String contentType = response.body().contentType() != null
                                ? response.body().contentType().toString()
                                : "application/octet-stream";
                        String serverFilename = extractFilenameFromHeader(
                                response.header("Content-Disposition"));
                        // The header name wins when it is non-empty. Otherwise expectedFilename is
                        // used, and if that is null too, a name like "file_42" is built for fileId
                        // 42.
                        String filename = (serverFilename != null && !serverFilename.isEmpty())
                                ? serverFilename
                                : (expectedFilename != null ? expectedFilename : ("file_" + fileId));
                        mainHandler.post(() -> callback.onSuccess(bytes, filename, contentType));
                        return;
                    }

                    String errorMsg = "HTTP " + response.code();
                    try {
                        String body = response.body() != null ? response.body().string() : null;
                        if (body != null && !body.isEmpty()) {
                            JSONObject err = new JSONObject(body);
                            String serverErr = err.optString("error", "");
                            if (!serverErr.isEmpty()) errorMsg = serverErr;
                        }
                    } catch (Exception ignore) { }

                    // The name says 403, but any non-success response falls back here, with or
                    // without a server error message. The retry passes false, so there is at most
                    // one extra attempt, and the first attempt's message is never reported. The
                    // callback gets only the result of the action=download request.
                    if (fallbackOn403) {
                        // Fall back to action=download.
                        fetchGroupFile(groupId, fileId, expectedFilename,
                                "download", false, callback);
                        return;
                    }
                    // This copies into an effectively final local so the lambda can capture it.
                    String finalErr = errorMsg;
                    mainHandler.post(() -> callback.onError(finalErr));
                }
            } catch (Exception e) {
                logApiException("fetchGroupFile(" + action + ") error", e);
                // An exception in the content attempt, such as a timeout, an IO failure or a
                // runtime error while building the request, also triggers the single download
                // retry instead of calling onError.
                if (fallbackOn403) {
                    fetchGroupFile(groupId, fileId, expectedFilename,
                            "download", false, callback);
                    return;
                }
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    private static String extractFilenameFromHeader(String contentDisposition) {
        if (contentDisposition == null) return null;
        // Locale.US keeps the lowercasing locale-independent. Under a Turkish default locale, an
        // uppercase "FILENAME" would lower to a dotless i and the match would fail. The index
        // found in the lowered copy is then used on the original string to keep the original
        // filename's case.
        String lower = contentDisposition.toLowerCase(Locale.US);
        // This matches only the plain "filename=" parameter. A header carrying only
        // "filename*=UTF-8''..." contains no such substring and yields null, so the caller falls
        // back to expectedFilename.
        int idx = lower.indexOf("filename=");
        if (idx < 0) return null;
        String value = contentDisposition.substring(idx + "filename=".length()).trim();
        // Example: attachment; filename="my route.gpx" gives my route.gpx. If there is no closing
        // quote, the value is cut at the first ';' instead, with the opening quote kept.
        if (value.startsWith("\"")) {
            int endQuote = value.indexOf('"', 1);
            if (endQuote > 0) return value.substring(1, endQuote);
        }
        // Example: attachment; filename=route.gpx; size=10 gives route.gpx. With no ';' the rest
        // of the header is returned trimmed.
        int semi = value.indexOf(';');
        if (semi > 0) value = value.substring(0, semi).trim();
        return value;
    }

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
        executor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("action", "create_event");
                body.put("title", title);
                if (description != null) body.put("description", description);
                // title and date are always put, while description and link_url are added only
                // when non-null.
                body.put("date", eventDate);
                if (linkUrl != null) body.put("link_url", linkUrl);

                String responseBody = post("/groups/" + groupId, body);
                JSONObject json = new JSONObject(responseBody);
                JSONObject eventJson = json.optJSONObject("event");
                // A response without an "event" object still succeeds, with an empty
                // HubGroupEvent.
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
        executor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("action", "update_event");
                body.put("event_id", eventId);
                // Null arguments are left out, so only the fields supplied are sent.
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
        executor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("action", "share_location");
                body.put("location_id", locationId);

                String responseBody = post("/groups/" + groupId, body);
                JSONObject json = new JSONObject(responseBody);
                JSONObject locJson = json.optJSONObject("shared_location");
                // A missing "shared_location" still succeeds, with an empty
                // HubGroupSharedLocation.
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
        // This runs on backgroundExecutor while every write call uses executor, so listing is
        // scheduled separately from mutations.
        backgroundExecutor.execute(() -> {
            try {
                String responseBody = get("/groups/" + groupId + "/drawings");
                JSONObject json = new JSONObject(responseBody);
                List<HubGroupDrawing> drawings = HubGroupDrawing.fromJsonArray(json.optJSONArray("drawings"));
                // can_create defaults to false when absent.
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
                // If the trimmed data starts with '[' it is sent as a JSON array, and otherwise as
                // an object. Null or empty data makes the JSONObject constructor throw, which is
                // reported through onError before any request is made.
                String trimmed = drawingData == null ? "" : drawingData.trim();
                body.put("drawing_data", trimmed.startsWith("[") ? new JSONArray(trimmed) : new JSONObject(trimmed));
                body.put("color", color);
                if (title != null) body.put("title", title);
                if (description != null) body.put("description", description);
                if (icon != null) body.put("icon", icon);

                String responseBody = post("/groups/" + groupId + "/drawings", body);
                JSONObject json = new JSONObject(responseBody);
                JSONObject drawingJson = json.optJSONObject("drawing");
                // A missing "drawing" object still succeeds, with an empty HubGroupDrawing.
                HubGroupDrawing drawing = drawingJson != null ? HubGroupDrawing.fromJson(drawingJson) : new HubGroupDrawing();
                mainHandler.post(() -> callback.onSuccess(drawing));
            } catch (Exception e) {
                logApiException("saveGroupDrawing error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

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

    public void postLocationUpdate(String groupId, double latitude, double longitude,
                                    float speedKmh, boolean isOnRide, String rideName,
                                    boolean rideEnded, SimpleCallback callback) {
        // This overload always passes false for the extra flag.
        postLocationUpdate(groupId, latitude, longitude, speedKmh, isOnRide, rideName, rideEnded, false, callback);
    }

}
