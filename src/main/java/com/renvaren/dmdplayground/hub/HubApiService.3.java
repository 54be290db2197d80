package com.renvaren.dmdplayground.hub;
import android.os.Handler;
import com.renvaren.dmdplayground.hub.navigate.HubGpxItem;
import com.renvaren.dmdplayground.hub.navigate.HubLocationItem;
import com.renvaren.dmdplayground.hub.navigate.HubServiceItem;
import com.renvaren.dmdplayground.hub.navigate.HubSignatureTrackItem;
import com.renvaren.dmdplayground.hub.social.HubEvent;
import com.renvaren.dmdplayground.hub.social.HubNewsArticle;
import com.renvaren.dmdplayground.hub.social.HubVideo;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Client for the hub endpoints. Each method returns at once, runs its request on executor, and
 * posts exactly one outcome, onSuccess or onError, through mainHandler. Callbacks therefore never
 * run on the executor thread.
 */
public class HubApiService {
    private final ExecutorService executor;
    private final Handler mainHandler;

    // ===== Callback Interfaces =====

    public interface NavigateDetailCallback<T> {
        void onSuccess(T item);
        void onError(String error);
    }

    /**
     * hasMore mirrors the server's has_more flag and is false when that flag is absent.
     */
    public interface PublicGpxCallback {
        void onSuccess(List<HubGpxItem> items, boolean hasMore);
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

    /**
     * attending and count are taken from the server reply, not computed locally.
     */
    public interface AttendanceCallback {
        void onSuccess(boolean attending, int count);
        void onError(String error);
    }

    /**
     * Used by both the toggle call and the status call, so the values always describe the state
     * the server reports.
     */
    public interface GpxCollectionCallback {
        void onSuccess(boolean inCollection, int count);
        void onError(String error);
    }

    /**
     * inFavorites is the state reported by the server, or the expected state after a toggle when
     * the reply omits it.
     */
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

    /**
     * The array is never null. A missing array arrives as an empty one.
     */
    public interface CommentsCallback {
        void onSuccess(JSONArray comments);
        void onError(String error);
    }

    public interface PostCommentCallback {
        void onSuccess();
        void onError(String error);
    }

    /**
     * The array is never null. A missing array arrives as an empty one.
     */
    public interface NotificationsCallback {
        void onSuccess(JSONArray notifications);
        void onError(String error);
    }

    // ===== Public navigate/location APIs =====

    public void getPublicGpx(int page, int perPage, String country, String continent, String sortBy, PublicGpxCallback callback) {
        executor.execute(() -> {
            try {
                StringBuilder urlBuilder = new StringBuilder("/gpx?page=").append(page);
                // A zero or negative perPage falls back to 10. Example: page 2, perPage 0 and
                // country "New Zealand" give /gpx?page=2&per_page=10&country=New+Zealand, because
                // URLEncoder turns spaces into plus signs.
                urlBuilder.append("&per_page=").append(perPage > 0 ? perPage : 10);
                // Null and empty strings are both left out of the query, so an empty filter means
                // "no filter" rather than "match empty".
                if (country != null && !country.isEmpty()) {
                    urlBuilder.append("&country=").append(java.net.URLEncoder.encode(country, "UTF-8"));
                }
                if (continent != null && !continent.isEmpty()) {
                    urlBuilder.append("&continent=").append(java.net.URLEncoder.encode(continent, "UTF-8"));
                }
                if (sortBy != null && !sortBy.isEmpty()) {
                    // This endpoint takes sort_by. The signature-track list uses sort instead, so
                    // the two names are not interchangeable.
                    urlBuilder.append("&sort_by=").append(java.net.URLEncoder.encode(sortBy, "UTF-8"));
                }
                // The query is fully built before the request. Optional parameters are appended
                // only when set, so page and per_page are always present.
                String resp = get(urlBuilder.toString());
                JSONObject json = new JSONObject(resp);
                JSONArray items = json.optJSONArray("items");
                List<HubGpxItem> result = new ArrayList<>();
                if (items != null) {
                    for (int i = 0; i < items.length(); i++) {
                        // getJSONObject throws if an entry is not an object, and any throw from
                        // fromJson fails the whole page into onError. A partial list is never
                        // delivered.
                        result.add(HubGpxItem.fromJson(items.getJSONObject(i)));
                    }
                }
                // A missing has_more reads as false, so callers stop paging instead of requesting
                // pages that may not exist.
                boolean hasMore = json.optBoolean("has_more", false);
                mainHandler.post(() -> callback.onSuccess(result, hasMore));
            } catch (Exception e) {
                logApiException("getPublicGpx error", e);
                // getMessage() can be null for exceptions created without a message, so onError
                // implementations must accept a null string.
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    public void getPublicLocations(int page, PublicLocationCallback callback) {
        // Convenience overload: 10 items per page, with no country or continent filter.
        getPublicLocations(page, 10, null, null, callback);
    }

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
        executor.execute(() -> {
            try {
                String resp = get("/gpx/" + id);
                JSONObject json = new JSONObject(resp);
                JSONObject data = json.optJSONObject("data");
                // Detail replies wrap the item in a "data" object. A reply without it is reported
                // as "No data" and is not parsed.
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

    public void getSignatureTracks(int page, int perPage, String country, String continent, String sort,
                                    PublicSignatureTracksCallback callback) {
        executor.execute(() -> {
            try {
                StringBuilder urlBuilder = new StringBuilder("/signature-tracks?page=").append(page);
                // The default page size here is 12, not the 10 used by the other list calls.
                urlBuilder.append("&per_page=").append(perPage > 0 ? perPage : 12);
                if (country != null && !country.isEmpty()) {
                    urlBuilder.append("&country=").append(URLEncoder.encode(country, "UTF-8"));
                }
                if (continent != null && !continent.isEmpty()) {
                    urlBuilder.append("&continent=").append(URLEncoder.encode(continent, "UTF-8"));
                }
                if (sort != null && !sort.isEmpty()) {
                    // The parameter is named sort here, unlike sort_by on /gpx.
                    urlBuilder.append("&sort=").append(URLEncoder.encode(sort, "UTF-8"));
                }
                String resp = get(urlBuilder.toString());
                JSONObject json = new JSONObject(resp);
                JSONArray items = json.optJSONArray("items");
                List<HubSignatureTrackItem> result = new ArrayList<>();
                if (items != null) {
                    for (int i = 0; i < items.length(); i++) {
                        // List entries are parsed with fromListJson, while the detail reply uses
                        // fromDetailJson. Keep each parser matched to its endpoint, since the two
                        // payloads differ.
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
                // The id is URL-encoded so that characters such as a slash or a space stay inside
                // one path segment.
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
        // Convenience overload: 10 items per page, with no country or continent filter.
        getPublicServices(page, 10, null, null, callback);
    }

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
        // Convenience overload: 10 items per page, with no country or continent filter.
        getEvents(page, 10, null, null, callback);
    }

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

    public void getEventDetail(String eventId, EventDetailCallback callback) {
        executor.execute(() -> {
            try {
                // eventId is inserted into the path as given, so callers must pass a value that is
                // valid in a URL path.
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

    public void toggleEventAttendance(String eventId, AttendanceCallback callback) {
        executor.execute(() -> {
            try {
                JSONObject payload = new JSONObject();
                // The server decides the new state. attending and count come from the reply and
                // default to false and 0 when missing, so a bare reply reads as not attending.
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
        executor.execute(() -> {
            try {
                JSONObject payload = new JSONObject();
                // Toggle and status share /gpx-collection and differ only in action. Both read
                // in_collection and count with the same false and 0 defaults.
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

    public void getGpxCollectionStatus(String gpxId, GpxCollectionCallback callback) {
        executor.execute(() -> {
            try {
                JSONObject payload = new JSONObject();
                // "status" only reads the current state and changes nothing.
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
        executor.execute(() -> {
            try {
                JSONObject payload = new JSONObject();
                payload.put("action", isFav ? "remove" : "add");
                payload.put("location_id", locationId);
                String resp = post("/favorite-locations", payload, true);
                JSONObject json = new JSONObject(resp);
                // When the reply has no in_favorites field, the result falls back to the flipped
                // state, so such a reply reports the change as done. isFav is the state before the
                // call: true sends "remove", false sends "add".
                boolean inFavorites = json.optBoolean("in_favorites", !isFav);
                mainHandler.post(() -> callback.onSuccess(inFavorites));
            } catch (Exception e) {
                logApiException("toggleLocationFavorite error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    public void getLocationFavoriteStatus(String locationId, LocationFavoriteCallback callback) {
        executor.execute(() -> {
            try {
                JSONObject payload = new JSONObject();
                // "check" only reads the state. A missing in_favorites reads as not a favorite
                // here, unlike the fallback in toggleLocationFavorite.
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
        executor.execute(() -> {
            try {
                // The page size is fixed at 10, and no filters are sent.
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
        executor.execute(() -> {
            try {
                String resp = get("/feed/comments?post_id=" + postId);
                JSONObject json = new JSONObject(resp);
                JSONArray comments = json.optJSONArray("comments");
                // A reply without a comments array yields an empty array, so onSuccess never
                // receives null.
                mainHandler.post(() -> callback.onSuccess(comments != null ? comments : new JSONArray()));
            } catch (Exception e) {
                logApiException("getComments error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    public void postComment(String postId, String commentText, PostCommentCallback callback) {
        executor.execute(() -> {
            try {
                JSONObject payload = new JSONObject();
                payload.put("post_id", postId);
                payload.put("content", commentText);
                String resp = post("/feed/comment", payload, true);
                JSONObject json = new JSONObject(resp);
                // Only an explicit success of true counts here. A missing flag is treated as
                // failure, unlike postArticleComment, which also accepts an id.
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
        executor.execute(() -> {
            try {
                String resp = get("/feed-notifications?action=list");
                JSONObject json = new JSONObject(resp);
                JSONArray notifications = json.optJSONArray("notifications");
                // A reply without a notifications array yields an empty array, so onSuccess never
                // receives null.
                mainHandler.post(() -> callback.onSuccess(notifications != null ? notifications : new JSONArray()));
            } catch (Exception e) {
                logApiException("getFeedNotifications error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    // ===== Article Comments =====

    public void getArticleComments(String articleId, String articleType, CommentsCallback callback) {
        executor.execute(() -> {
            try {
                String resp = get("/comments?article_id=" + articleId + "&article_type=" + articleType);
                JSONObject json = new JSONObject(resp);
                JSONArray comments = json.optJSONArray("comments");
                // A reply without a comments array yields an empty array, so onSuccess never
                // receives null.
                mainHandler.post(() -> callback.onSuccess(comments != null ? comments : new JSONArray()));
            } catch (Exception e) {
                logApiException("getArticleComments error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    public void postArticleComment(String articleId, String articleType, String commentText, PostCommentCallback callback) {
        executor.execute(() -> {
            try {
                JSONObject payload = new JSONObject();
                payload.put("article_id", articleId);
                payload.put("article_type", articleType);
                // The same /comments endpoint is addressed by action, so "add" must be sent to
                // create a comment.
                payload.put("action", "add");
                payload.put("content", commentText);
                String resp = post("/comments", payload, true);
                JSONObject json = new JSONObject(resp);
                // A reply counts as success if it carries an id for the new comment or has success
                // set to true. Any other reply goes to onError with the server's error text, or
                // "Failed" when it gives none.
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
}
