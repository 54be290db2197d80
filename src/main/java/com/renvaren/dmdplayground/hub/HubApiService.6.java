package com.renvaren.dmdplayground.hub;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import com.renvaren.dmdplayground.hub.groups.HubGroup;
import com.renvaren.dmdplayground.hub.groups.HubGroupEvent;
import com.renvaren.dmdplayground.hub.groups.HubGroupInvite;
import com.renvaren.dmdplayground.hub.groups.HubGroupMember;
import com.renvaren.dmdplayground.hub.groups.HubGroupPendingInvite;
import com.renvaren.dmdplayground.hub.groups.HubGroupSharedGpx;
import com.renvaren.dmdplayground.hub.groups.HubGroupSharedLocation;
import com.renvaren.dmdplayground.utils.HubHttpClient;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Client for the Hub API.
 */
public class HubApiService {

    /**
     * Read on worker threads when requests are built. volatile makes a newly set token visible to
     * tasks that start afterwards.
     */
    private volatile String authToken;
    /**
     * Read only in refreshGroupMembers, to decide whether an interrupted request is reported.
     */
    private volatile boolean shuttingDown = false;
    private final Context context;
    private final ExecutorService executor;
    /**
     * Sync-cursor and member-refresh requests run here. Every other request in this class runs on
     * executor.
     */
    private final ExecutorService backgroundExecutor;
    /**
     * Every callback in this class is posted here, so callback methods never run on the worker
     * thread that did the request.
     */
    private final Handler mainHandler;

    /**
     * All callback methods are invoked through mainHandler.
     */
    public interface GroupListCallback {
        void onSuccess(List<HubGroup> ownedGroups, List<HubGroup> memberGroups, List<HubGroupInvite> pendingInvites);
        void onError(String error);
    }

    public interface GroupDetailCallback {
        void onSuccess(HubGroup group, String userRole, String userMembershipId,
                       List<HubGroupMember> members, List<HubGroupPendingInvite> pendingInvites,
                       List<HubGroupSharedGpx> sharedGpx, List<HubGroupSharedLocation> sharedLocations,
                       List<HubGroupEvent> events, String activeGpxUrl);
        void onError(String error);
    }

    public interface GroupMembersCallback {
        /**
         * activeGpxUrl may be null.
         */
        void onSuccess(List<HubGroupMember> members, String activeGpxUrl, boolean activeGpxChecked);
        void onError(String error);
    }

    public interface GroupCreateCallback {
        void onSuccess(HubGroup group);
        void onError(String error);
    }

    public interface SimpleCallback {
        void onSuccess(String message);
        void onError(String error);
    }

    public interface SyncCursorCallback {
        void onSuccess(Map<String, Long> cursor);
        void onError(String error);
    }

    /**
     * The string fields default to "" rather than null. expiresAt and maxUses are boxed so that
     * null can stand apart from 0.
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
     * Without a token this fails at once with "Not authenticated" and makes no request. Note that
     * the error is still delivered asynchronously through mainHandler.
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
                // These tight limits are 5 s to connect, 5 s per read and 10 s for the whole call,
                // so a slow server fails fast. A new client is built on every call.
                OkHttpClient fastClient = HubHttpClient.newBuilder()
                        .connectTimeout(5, TimeUnit.SECONDS)
                        .readTimeout(5, TimeUnit.SECONDS)
                        .callTimeout(10, TimeUnit.SECONDS)
                        .build();
                // try-with-resources closes the response on every path, including the early
                // returns.
                try (Response resp = fastClient.newCall(request).execute()) {
                    if (!resp.isSuccessful() || resp.body() == null) {
                        // For example a 401 reply produces the error "HTTP 401".
                        mainHandler.post(() -> callback.onError("HTTP " + resp.code()));
                        return;
                    }
                    String body = resp.body().string();
                    JSONObject json = new JSONObject(body);
                    // A missing success flag counts as failure.
                    if (!json.optBoolean("success", false)) {
                        mainHandler.post(() -> callback.onError("Unsuccessful response"));
                        return;
                    }
                    JSONObject data = json.optJSONObject("data");
                    JSONObject cursorJson = data != null ? data.optJSONObject("cursor") : null;
                    Map<String, Long> cursor = new HashMap<>();
                    // A missing data or cursor object is still a success and yields an empty map.
                    if (cursorJson != null) {
                        Iterator<String> keys = cursorJson.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            // A value that is not a number maps to 0 rather than being skipped.
                            cursor.put(key, cursorJson.optLong(key, 0));
                        }
                    }
                    mainHandler.post(() -> callback.onSuccess(cursor));
                }
            } catch (Exception e) {
                Log.w("HubApiService", "Sync cursor fetch failed: " + e.getMessage());
                // When the exception has no message, the callback receives "unknown" rather than
                // null.
                mainHandler.post(() -> callback.onError(e.getMessage() != null ? e.getMessage() : "unknown"));
            }
        });
    }

    public interface DuplicateCheckCallback {
        void onResult(List<String> nearbyLabels);
        void onError(String error);
    }

    public void checkLocationDuplicates(double lat, double lng, String excludeId, DuplicateCheckCallback callback) {
        executor.execute(() -> {
            try {
                // Locale.US keeps the decimal point a '.' on every device locale. %.6f rounds, so
                // 48.1234567 becomes "48.123457". A null excludeId is sent as an empty parameter.
                String response = get(String.format(Locale.US,
                        "/my-locations?action=check_duplicates&lat=%.6f&lng=%.6f&exclude_id=%s",
                        lat, lng, java.net.URLEncoder.encode(excludeId == null ? "" : excludeId, "UTF-8")));
                JSONObject json = new JSONObject(response);
                List<String> labels = new ArrayList<>();
                // When the server reports no success, the result is an empty list through
                // onResult, not onError.
                if (json.optBoolean("success", false)) {
                    JSONArray arr = json.optJSONArray("nearby");
                    if (arr != null) {
                        for (int i = 0; i < arr.length(); i++) {
                            JSONObject loc = arr.optJSONObject(i);
                            if (loc != null) {
                                // For example, title "Cafe" at 2.345 km gives "Cafe (2.3 km)". A
                                // missing title shows as "Unknown".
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
     * Null title or description is sent as an empty parameter. A reply without success yields an
     * empty list and an empty message via onResult.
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
                            // Empty or non-string entries in matched are dropped.
                            if (!kw.isEmpty()) matched.add(kw);
                        }
                    }
                    message = json.optString("message", "");
                }
                // This copy exists because the lambda needs an effectively final variable, and
                // message is reassigned above.
                final String finalMessage = message;
                mainHandler.post(() -> callback.onResult(matched, finalMessage));
            } catch (Exception e) {
                logApiException("checkGpxKeywords error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    /**
     * On success the raw response is cached, and on failure the cached copy is served if one
     * exists.
     */
    public void getGroups(GroupListCallback callback) {
        executor.execute(() -> {
            try {
                String response = get("/groups");
                JSONObject json = new JSONObject(response);
                List<HubGroup> owned = HubGroup.fromJsonArray(json.optJSONArray("owned_groups"));
                List<HubGroup> member = HubGroup.fromJsonArray(json.optJSONArray("member_groups"));
                List<HubGroupInvite> invites = HubGroupInvite.fromJsonArray(json.optJSONArray("pending_invites"));
                // The cache is written only after every list has parsed, so a response that fails
                // to parse never replaces a good cached copy. A failed write is only logged and
                // the caller still gets the fresh data.
                try {
                    context.getSharedPreferences("hub_api_cache", Context.MODE_PRIVATE)
                            .edit().putString("groups_response_json", response).apply();
                } catch (Throwable t) {
                    android.util.Log.w("HubApiService", "getGroups cache write failed: " + t.getMessage());
                }
                mainHandler.post(() -> callback.onSuccess(owned, member, invites));
            } catch (Exception e) {
                logApiException("getGroups error", e);
                String cached = null;
                try {
                    cached = context.getSharedPreferences("hub_api_cache", Context.MODE_PRIVATE)
                            .getString("groups_response_json", null);
                } catch (Throwable ignore) {}
                // On any failure, including a parse error of a fresh response, a previously cached
                // body is served through onSuccess. The callback cannot tell cached data from live
                // data.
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
                        // A cached body that no longer parses is removed, so later failures go
                        // straight to onError instead of retrying it.
                        android.util.Log.w("HubApiService", "getGroups cache parse failed, dropping: " + cacheErr.getMessage());
                        try {
                            context.getSharedPreferences("hub_api_cache", Context.MODE_PRIVATE)
                                    .edit().remove("groups_response_json").apply();
                        } catch (Throwable ignore) {}
                    }
                }
                // This passes the original request error, not the cache error. getMessage() can be
                // null here.
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    /**
     * Each group is cached under its own key, "group_detail_json_" plus groupId, so details of
     * different groups never overwrite each other.
     */
    public void getGroupDetail(String groupId, GroupDetailCallback callback) {
        executor.execute(() -> {
            try {
                String response = get("/groups/" + groupId);
                JSONObject json = new JSONObject(response);

                JSONObject groupJson = json.optJSONObject("group");
                // A reply without "group" still succeeds, with an empty HubGroup.
                HubGroup group = groupJson != null ? HubGroup.fromJson(groupJson) : new HubGroup();
                // A missing role is treated as "member".
                String userRole = json.optString("user_role", "member");
                // isNull is true both for a missing key and for a JSON null, so either yields a
                // Java null. Without it optString would return the literal text "null".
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
                // Same fallback as getGroups. A stale copy is returned as success, and an
                // unparseable copy is removed before the error is reported.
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
     * This reads the same endpoint as getGroupDetail but keeps only members and the active GPX
     * fields. It neither writes nor reads the offline cache, so it always needs the network.
     */
    public void refreshGroupMembers(String groupId, GroupMembersCallback callback) {
        backgroundExecutor.execute(() -> {
            try {
                // Runs on the background executor rather than the shared `executor`.
                String response = get("/groups/" + groupId);
                JSONObject json = new JSONObject(response);
                List<HubGroupMember> members = HubGroupMember.fromJsonArray(json.optJSONArray("members"));
                String activeGpxUrl = json.isNull("active_gpx_url") ? null : json.optString("active_gpx_url", null);
                // When the field is absent, activeGpxChecked is true.
                boolean activeGpxChecked = json.optBoolean("active_gpx_checked", true);
                mainHandler.post(() -> callback.onSuccess(members, activeGpxUrl, activeGpxChecked));
            } catch (InterruptedIOException e) {
                // Interruptions while shutting down are expected and not reported to the callback.
                if (shuttingDown) {
                    // While shuttingDown is set, the callback is never invoked for this request,
                    // neither success nor error. Callers must not wait on a reply during shutdown.
                    Log.d("HubApiService", "refreshGroupMembers interrupted on shutdown");
                } else {
                    // With shuttingDown clear, a timeout is reported through onError like any
                    // other failure.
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
     * Null description or imageUrl is left out of the body rather than sent as null.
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
     * The image is always sent as image/jpeg named group_image.jpg, whatever the bytes contain.
     * Unlike fetchSyncCursor, this does not check authToken before sending.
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

                // These longer limits fit an image upload: 60 s to connect, 60 s per read and 180
                // s for the whole call. A new client is built on every call.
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
     * Only non-null fields are put in the body, so a null argument is omitted from the request.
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
                String message = json.optString("message", "Group updated");
                mainHandler.post(() -> callback.onSuccess(message));
            } catch (Exception e) {
                logApiException("updateGroup error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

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
     * This takes the membership id, not the group id.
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
     * This posts to the per-group path. Unlike the other simple actions, it checks the success
     * flag and reports a refusal through onError.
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
                    // The error text uses "error" first, then "message", then "Invite failed".
                    String error = json.optString("error", json.optString("message", "Invite failed"));
                    mainHandler.post(() -> callback.onError(error));
                }
            } catch (Exception e) {
                logApiException("inviteGroupMember error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    private static HubGroupInviteLink parseInviteLink(JSONObject json) {
        HubGroupInviteLink link = new HubGroupInviteLink();
        link.id = json.optString("id", "");
        link.token = json.optString("token", "");
        link.shareUrl = json.optString("share_url", "");
        // This is null when the key is missing or JSON null, and a number otherwise.
        link.expiresAt = json.isNull("expires_at") ? null : json.optLong("expires_at");
        link.maxUses = json.isNull("max_uses") ? null : json.optInt("max_uses");
        link.useCount = json.optInt("use_count", 0);
        link.createdAt = json.optString("created_at", "");
        return link;
    }
}
