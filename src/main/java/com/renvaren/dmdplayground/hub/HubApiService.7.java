package com.renvaren.dmdplayground.hub;

import android.os.Handler;
import com.renvaren.dmdplayground.hub.groups.HubGroupChatMessage;
import com.renvaren.dmdplayground.hub.groups.HubGroupFile;
import com.renvaren.dmdplayground.hub.groups.HubGroupFolder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Wraps the hub's group endpoints. Each call runs off the UI thread and reports back through
 * mainHandler, so callbacks always run on the main thread. Errors arrive as a String that may be
 * null, because a caught exception's getMessage() can be null.
 */
public class HubApiService {
    private final ExecutorService executor;
    private final ExecutorService backgroundExecutor;
    private final Handler mainHandler;


    public interface SimpleCallback {
        void onSuccess(String message);
        void onError(String error);
    }

    // ==========================================
    // ===== Group Invite Links =====
    // ==========================================

    public static class HubGroupInviteLink {
        public String id = "";
        public String token = "";
        public String shareUrl = "";
        public Long expiresAt;
        public Integer maxUses;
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
     * Generate a new invite link for a group.
     * @param groupId  group to create the link for
     * @param expiresAt optional unix timestamp (null = not sent)
     * @param maxUses  optional max number of joins (null = not sent)
     * @param callback called on main thread
     */
    public void generateGroupInviteLink(String groupId, Long expiresAt, Integer maxUses,
                                        InviteLinkCallback callback) {
        executor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("action", "generate_invite_link");
                // Null limits are left out of the body rather than sent as JSON null. expiresAt
                // goes as a long and maxUses as an int.
                if (expiresAt != null) body.put("expires_at", expiresAt.longValue());
                if (maxUses != null) body.put("max_uses", maxUses.intValue());

                String response = post("/groups/" + groupId, body);
                JSONObject json = new JSONObject(response);
                // A response without success=true is an error even when it carries a link. A
                // success response without a "link" object is also reported as an error, not as an
                // empty link.
                if (json.optBoolean("success", false)) {
                    JSONObject linkJson = json.optJSONObject("link");
                    if (linkJson == null) {
                        mainHandler.post(() -> callback.onError("Malformed link response"));
                        return;
                    }
                    HubGroupInviteLink link = parseInviteLink(linkJson);
                    mainHandler.post(() -> callback.onSuccess(link));
                } else {
                    // Error text comes from "error", then "message", then the fixed default. The
                    // same order is used by every call that checks success.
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
        executor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("action", "list_invite_links");

                String response = post("/groups/" + groupId, body);
                JSONObject json = new JSONObject(response);
                if (json.optBoolean("success", false)) {
                    List<HubGroupInviteLink> links = new ArrayList<>();
                    // A missing "links" array gives an empty list, not an error. Entries that are
                    // not objects are skipped.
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
        public String userId = "";
        public String name = "";
        public String avatarUrl = "";
        public int distanceM = 0;
    }

    /**
     * code and expiresAt are null when the server sends them as null or leaves them out. added is
     * final, so parsing appends to it and never replaces it.
     */
    public static class HubInviteAvailability {
        public boolean available = false;
        public String code;
        public Long expiresAt;
        public int radiusM = 0;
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

    /**
     * org.json's isNull is true both for a missing key and for an explicit JSON null. Either case
     * leaves code and expiresAt null instead of the "null" string or 0 that optString and optLong
     * would give. Entries of "added" that are not objects are skipped.
     */
    private static HubInviteAvailability parseAvailability(JSONObject json) {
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
        executor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("action", "set_invite_availability");
                body.put("available", available);
                // Turning off never sends a position. Turning on with either coordinate null sends
                // the request without lat and lon, not with a partial position.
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
                    // A missing "nearby" array gives an empty list. A rider without distance_m
                    // reports 0 metres.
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
        executor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("action", "add_nearby_member");
                // Null and empty values are left out of the body. Both keys are sent when both are
                // given, and neither when both are empty.
                if (userId != null && !userId.isEmpty()) body.put("user_id", userId);
                if (code != null && !code.isEmpty()) body.put("code", code);
                String response = post("/groups/" + groupId, body);
                JSONObject json = new JSONObject(response);
                if (json.optBoolean("success", false)) {
                    // On success the callback receives the added rider's name, or "" when the
                    // server sends none.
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
                    // When the server omits the token, the token that was sent is kept.
                    preview.token = inviteJson.optString("token", token);
                    preview.groupId = inviteJson.optString("group_id", "");
                    preview.groupName = inviteJson.optString("group_name", "");
                    preview.groupImageUrl = inviteJson.optString("group_image_url", "");
                    preview.description = inviteJson.optString("description", "");
                    preview.memberCount = inviteJson.optInt("member_count", 0);
                    preview.alreadyMember = inviteJson.optBoolean("already_member", false);
                    // A missing or JSON-null expires_at or max_uses stays null, so the UI can tell
                    // "no limit" apart from a value of 0.
                    preview.expiresAt = inviteJson.isNull("expires_at") ? null
                            : Long.valueOf(inviteJson.optLong("expires_at"));
                    preview.maxUses = inviteJson.isNull("max_uses") ? null
                            : Integer.valueOf(inviteJson.optInt("max_uses"));
                    preview.useCount = inviteJson.optInt("use_count", 0);
                    mainHandler.post(() -> callback.onSuccess(preview));
                } else {
                    // The default text here is "Invite unavailable", not the "Request failed" used
                    // by the owner-side calls.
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
        executor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("action", "join_invite_link");
                body.put("token", token);

                String response = post("/groups", body);
                JSONObject json = new JSONObject(response);
                if (json.optBoolean("success", false)) {
                    // A success response lacking group_id or group_name still reaches onSuccess,
                    // with empty strings.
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
        // Null, empty and whitespace-only input all give null rather than an empty token.
        if (input == null) return null;
        String trimmed = input.trim();
        if (trimmed.isEmpty()) return null;
        // The t parameter must follow '?' or '&', so a key like "at=" does not match. Capture
        // stops at the first character outside [A-Za-z0-9-_]. For example, "?g=5&t=Ab-9_x%20"
        // gives "Ab-9_x". A matched parameter has no length limit, unlike the bare-token rule
        // below.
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
        executor.execute(() -> {
            try {
                // Unlike the invite calls, the success flag is never read here. Any response that
                // parses as JSON reaches onSuccess, with the server's "message" or the default
                // text. Only a thrown exception reaches onError.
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
        executor.execute(() -> {
            try {
                // Like removeGroupMember, any parseable response counts as success. The role
                // string is sent unchecked.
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

    /**
     * Each group arrives as its raw JSONObject. Callers read the fields themselves.
     */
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
        executor.execute(() -> {
            try {
                // Only a positive beforeId adds before_id. With 0 or a negative value the newest
                // page is fetched, e.g. limit=30, beforeId=0 gives "/groups/{id}/chat?limit=30".
                // The limit is passed through unchecked.
                String endpoint = "/groups/" + groupId + "/chat?limit=" + limit;
                if (beforeId > 0) endpoint += "&before_id=" + beforeId;

                String response = get(endpoint);

                JSONObject json = new JSONObject(response);
                // A missing "messages" array is passed to fromJsonArray as null. The counts
                // default to 0 and hasMore to false.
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
        executor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("action", "send_message");
                body.put("message", messageText);

                String response = post("/groups/" + groupId + "/chat", body);

                JSONObject json = new JSONObject(response);
                // The success flag is not read. If the response has no "message" object, the
                // caller still gets onSuccess with a new, empty HubGroupChatMessage rather than an
                // error.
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
        executor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("action", "edit_message");
                body.put("message_id", messageId);
                body.put("message", newMessage);

                String response = post("/groups/" + groupId + "/chat", body);

                JSONObject json = new JSONObject(response);
                // As in sendGroupChatMessage, a missing "message" object yields an empty
                // HubGroupChatMessage through onSuccess.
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
        executor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("action", "delete_message");
                body.put("message_id", messageId);

                String response = post("/groups/" + groupId + "/chat", body);

                // Any parseable response counts as deleted. Only an exception from post or from
                // parsing reaches onError.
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
        executor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("action", "mark_read");
                body.put("last_message_id", lastMessageId);

                String response = post("/groups/" + groupId + "/chat", body);

                // Any parseable response is treated as marked read.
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
        // This is the only call here submitted to backgroundExecutor. All others go to executor.
        backgroundExecutor.execute(() -> {
            try {
                String response = get("/groups/unread-chat");

                JSONObject json = new JSONObject(response);
                int totalUnread = json.optInt("total_unread", 0);
                JSONArray groupsArray = json.optJSONArray("groups");
                List<JSONObject> groups = new ArrayList<>();
                // Missing "groups" gives an empty list. Entries stay raw JSONObjects, and
                // non-object entries are dropped.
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
        executor.execute(() -> {
            try {
                String endpoint = "/groups/" + groupId + "/files?action=list";
                // A null folderId omits folder_id, which lists the group's root directory.
                if (folderId != null) endpoint += "&folder_id=" + folderId;

                String response = get(endpoint);

                JSONObject json = new JSONObject(response);
                // Each array is passed to its fromJsonArray as-is, even when the key is missing
                // and optJSONArray returns null.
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

}
