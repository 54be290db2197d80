package com.renvaren.dmdplayground.hub;
import android.os.Handler;
import android.util.Log;
import com.renvaren.dmdplayground.hub.navigate.HubGpxItem;
import com.renvaren.dmdplayground.hub.social.HubFeedPost;
import com.renvaren.dmdplayground.hub.social.HubNewsArticle;
import com.renvaren.dmdplayground.utils.HubHttpClient;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Client for the hub HTTP API. Each call runs on an executor and reports through a callback,
 * normally posted to mainHandler. Exceptions are logged and turned into onError with the exception
 * message, which may be null.
 */
public class HubApiService {

    /**
     * This is volatile because it is read on executor threads while it may be set from another
     * thread.
     */
    private volatile String authToken;

    private final ExecutorService executor;
    private final ExecutorService backgroundExecutor;

    private final Handler mainHandler;

    public interface SimpleCallback {
        void onSuccess(String message);
        void onError(String message);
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
        listCollectedGpx(false, callback);
    }

    public void listCollectedGpx(boolean background, CollectedGpxCallback callback) {
        (background ? backgroundExecutor : executor).execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("action", "list_collected");
                String resp = post("/my-gpx", body, true);
                JSONObject json = new JSONObject(resp);
                // success must be present and true; a missing flag counts as failure. The error
                // text comes from error, then message, then a fixed default.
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
                        // Non-object entries are skipped rather than failing the whole list.
                        if (obj == null) continue;
                        HubGpxFile f = HubGpxFile.fromJson(obj);
                        String gid = obj.optString("gpx_id", "");
                        if (!gid.isEmpty()) f.setId(gid);
                        // Fields from the share wrapper override what fromJson set. When a key is
                        // absent, the value from fromJson is kept, and an empty gpx_id keeps the
                        // parsed id.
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
                            // Tags are trimmed and blank entries dropped; duplicates are kept in
                            // server order.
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
        listCollectedRoadbooks(false, callback);
    }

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
                // A null token is sent as an empty value rather than the text "null".
                String resp = get("/roadbook?action=remove_collected&token=" + URLEncoder.encode(token == null ? "" : token, "UTF-8"));
                parseSimpleResponse(resp, callback);
            } catch (Exception e) {
                logApiException("removeCollectedRoadbookShare error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    public void downloadRoadbookContent(String roadbookId, GpxDownloadCallback callback) {
        downloadRoadbookContent(roadbookId, false, callback);
    }

    public void downloadRoadbookContent(String roadbookId, boolean background, GpxDownloadCallback callback) {
        (background ? backgroundExecutor : executor).execute(() -> {
            try {
                String url = "https://app.routeservice.example/api/ios/roadbook/" + roadbookId + "/content";
                Request.Builder reqBuilder = new Request.Builder()
                        .url(url)
                        .addHeader("User-Agent", "DMD-HUB-Android/1.0")
                        .get();
                // The request goes out without an Authorization header when no token is set.
                if (authToken != null) {
                    reqBuilder.addHeader("Authorization", "Bearer " + authToken);
                }
                // A separate client is built per download with longer limits: 15 s to connect, 30
                // s between reads and 60 s for the whole call.
                OkHttpClient downloadClient = HubHttpClient.newBuilder()
                        .connectTimeout(15000, TimeUnit.MILLISECONDS)
                        .readTimeout(30000, TimeUnit.MILLISECONDS)
                        .callTimeout(60000, TimeUnit.MILLISECONDS)
                        .build();
                Response response = downloadClient.newCall(reqBuilder.build()).execute();
                if (response.isSuccessful() && response.body() != null) {
                    String fileName = roadbookId + ".gpx";
                    // onSuccess runs directly on the worker thread, not through mainHandler as
                    // every other callback here does. The receiver owns the stream and must close
                    // it; closing it also releases the HTTP response.
                    InputStream stream = new ResponseBodyInputStream(response.body());
                    callback.onSuccess(stream, fileName);
                } else {
                    int code = response.code();
                    String body = "";
                    try {
                        if (response.body() != null) body = response.body().string();
                    } catch (Exception ignored) {}
                    // The error body is read before closing, because it cannot be read after
                    // close. A failed read leaves it empty, so the message falls back to the code
                    // alone, e.g. "Download failed (404)".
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

    public interface GpxDownloadCallback {
        void onSuccess(InputStream inputStream, String fileName);
        void onError(String message);
    }

    public interface UploadCallback {
        void onSuccess(String gpxId, long modifyOn);
        void onError(String message);
    }

    public interface ImageUploadCallback {
        void onSuccess(String url);
        void onError(String message);
    }

    public interface CreateFolderCallback {
        void onSuccess(int folderId, String folderName);
        void onError(String message);
    }

    public void uploadGpxFile(byte[] fileBytes, String fileName, Integer folderId, UploadCallback callback) {
        executor.execute(() -> {
            try {
                // The millisecond time makes the multipart boundary differ between uploads.
                String boundary = "----DMDUploadBoundary" + System.currentTimeMillis();
                String response = postMultipart("/my-gpx", boundary, fileBytes, fileName, folderId);
                JSONObject json = new JSONObject(response);
                if (json.optBoolean("success", false)) {
                    // The id is looked up at top-level gpx_id, then data.gpx_id, then data.id. If
                    // none is present, onSuccess still fires with a null id.
                    String id = json.optString("gpx_id", null);
                    if (id == null) {
                        JSONObject data = json.optJSONObject("data");
                        if (data != null) {
                            id = data.optString("gpx_id", data.optString("id", null));
                        }
                    }
                    // The server value is in seconds and is scaled to milliseconds, e.g. 1234
                    // becomes 1234000. If the value is missing, 0 is reported.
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

    public void replaceGpxFile(byte[] fileBytes, String fileName, String gpxId, UploadCallback callback) {
        executor.execute(() -> {
            try {
                String boundary = "----DMDReplaceBoundary" + System.currentTimeMillis();
                String response = postMultipartReplace("/my-gpx", boundary, fileBytes, fileName, gpxId);
                JSONObject json = new JSONObject(response);
                if (json.optBoolean("success", false)) {
                    // Unlike upload, there is no fallback into a nested data object. A missing
                    // gpx_id reaches onSuccess as null.
                    String id = json.optString("gpx_id", null);
                    // Seconds are scaled to milliseconds, as in uploadGpxFile. A missing value
                    // gives 0.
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

    public void uploadGpxImage(String gpxId, byte[] imageBytes, String fileName,
                               String caption, boolean isPublic,
                               ImageUploadCallback callback) {
        executor.execute(() -> {
            try {
                String boundary = "----DMDImgBoundary" + System.currentTimeMillis();
                String response = postMultipartGpxImage("/my-gpx", boundary, gpxId, imageBytes, fileName, caption, isPublic);
                JSONObject json = new JSONObject(response);
                if (json.optBoolean("success", false)) {
                    // The URL is looked up at image_url, then image1_url for public or image2_url
                    // for private images, then url. If none is present, onSuccess receives null or
                    // an empty string.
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

    public void createFolderWithId(String folderName, Integer parentFolderId, CreateFolderCallback callback) {
        executor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("action", "create_folder");
                body.put("name", folderName);
                // The parent is omitted for a top-level folder.
                if (parentFolderId != null) body.put("parent_id", parentFolderId);
                String response = post("/my-gpx", body, true);
                JSONObject json = new JSONObject(response);
                if (json.optBoolean("success", false)) {
                    // The id is taken from folder.id, then top-level folder_id. If neither is
                    // present, -1 reaches onSuccess, so callers must treat -1 as unknown. The name
                    // falls back to the requested name.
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
        downloadGpxContent(gpxId, false, callback);
    }

    public void downloadGpxContent(String gpxId, boolean background, GpxDownloadCallback callback) {
        (background ? backgroundExecutor : executor).execute(() -> {
            try {
                String url = "https://app.routeservice.example/api/ios/gpx/" + gpxId + "/content";
                Request.Builder reqBuilder = new Request.Builder()
                        .url(url)
                        .addHeader("User-Agent", "DMD-HUB-Android/1.0")
                        .get();
                // The request goes out without an Authorization header when no token is set.
                if (authToken != null) {
                    reqBuilder.addHeader("Authorization", "Bearer " + authToken);
                }
                // A separate client is built per download with limits of 15 s to connect, 30 s per
                // read and 60 s for the whole call.
                OkHttpClient downloadClient = HubHttpClient.newBuilder()
                        .connectTimeout(15000, TimeUnit.MILLISECONDS)
                        .readTimeout(30000, TimeUnit.MILLISECONDS)
                        .callTimeout(60000, TimeUnit.MILLISECONDS)
                        .build();
                Response response = downloadClient.newCall(reqBuilder.build()).execute();
                if (response.isSuccessful() && response.body() != null) {
                    String fileName = gpxId + ".gpx";
                    // onSuccess runs directly on the worker thread, not through mainHandler as
                    // onError does. The receiver owns the stream and must close it; closing it
                    // also releases the HTTP response.
                    InputStream stream = new ResponseBodyInputStream(response.body());
                    callback.onSuccess(stream, fileName);
                } else {
                    int code = response.code();
                    String body = "";
                    try {
                        if (response.body() != null) {
                            body = response.body().string();
                        }
                    } catch (Exception ignored) {
                    }
                    // The error body is read before closing, because it cannot be read after
                    // close. A failed read leaves it empty, so the message falls back to the code
                    // alone.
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
        private final ResponseBody body;
        private final InputStream delegate;

        ResponseBodyInputStream(ResponseBody body) {
            this.body = body;
            this.delegate = body.byteStream();
        }

        @Override public int read() throws IOException {
            return delegate.read();
        }

        @Override public int read(byte[] b, int off, int len) throws IOException {
            return delegate.read(b, off, len);
        }

        @Override public int available() throws IOException {
            return delegate.available();
        }

        /**
         * The body is closed in finally so the connection is released even if closing the byte
         * stream throws.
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

    public interface LikeCallback {
        void onSuccess(boolean liked, int likeCount);
        void onError(String message);
    }

    public void getFeed(int page, boolean followingOnly, String sort, FeedCallback callback) {
        executor.execute(() -> {
            try {
                // The page size is fixed at 10; callers page by incrementing page while hasMore is
                // true.
                StringBuilder path = new StringBuilder("/feed?page=" + page + "&per_page=10");
                // The time in seconds changes the URL every second, so a URL-keyed cache cannot
                // return an older page for the same request.
                path.append("&_t=").append(System.currentTimeMillis() / 1000);
                if (followingOnly) {
                    path.append("&following_only=1");
                }
                // Null and "date" produce the same URL; "date" is never sent as a sort value.
                if (sort != null && !sort.equals("date")) {
                    path.append("&sort=").append(sort);
                }
                String response = get(path.toString());
                JSONObject json = new JSONObject(response);
                JSONArray itemsArray = json.optJSONArray("items");
                List<HubFeedPost> items = new ArrayList<>();
                if (itemsArray != null) {
                    for (int i = 0; i < itemsArray.length(); i++) {
                        // getJSONObject throws on a non-object element, so one bad item fails the
                        // whole page through the catch below, unlike the list methods that skip
                        // such entries.
                        items.add(HubFeedPost.fromJson(itemsArray.getJSONObject(i)));
                    }
                }
                // The snake_case key wins; camelCase is only a fallback. If both are missing,
                // there are no more pages.
                boolean hasMore = json.optBoolean("has_more", json.optBoolean("hasMore", false));
                mainHandler.post(() -> callback.onSuccess(items, hasMore));
            } catch (Exception e) {
                logApiException("getFeed error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    public void toggleLikePost(String postId, LikeCallback callback) {
        executor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("post_id", postId);
                String response = post("/feed/like", body, true);
                JSONObject json = new JSONObject(response);
                // There is no success check. A response lacking these fields reports not liked
                // with a count of 0 as a success.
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

    public void getNews(int page, String category, String subCategory,
                        boolean followingOnly, NewsCallback callback) {
        executor.execute(() -> {
            try {
                StringBuilder path = new StringBuilder("/news?page=" + page + "&per_page=10");
                if (category != null && !category.isEmpty()) {
                    // category is sent as the community parameter, and subCategory as the category
                    // parameter.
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
                        // One non-object element fails the whole page through the catch below.
                        items.add(HubNewsArticle.fromJson(itemsArray.getJSONObject(i)));
                    }
                }
                // Only has_more is read here, unlike getFeed, which also accepts hasMore.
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
        // The short form asks for 10 items per page, the same page size used by feed and news.
        getPublicGpx(page, 10, null, null, null, callback);
    }

}
