/*
 * Maps one invite addressed to the current user from JSON to an object holding the invite id, the
 * group's id and the group's name, and maps an array of invites to a list. All three stay as text
 * and default to empty text when a key is missing.
 */
package com.renvaren.dmdplayground.hub.groups;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** An invite to join a group, addressed to the current user (GET /groups pending_invites; accept_invite / reject_invite take its id). */
public class HubGroupInvite {
    public String id = "";
    public String groupId = "";
    public String groupName = "";

    public static HubGroupInvite fromJson(JSONObject json) {
        HubGroupInvite v = new HubGroupInvite();
        v.id = json.optString("id", "");
        v.groupId = json.optString("group_id", "");
        v.groupName = json.optString("group_name", "");
        return v;
    }

    /** A null array gives an empty list. */
    public static List<HubGroupInvite> fromJsonArray(JSONArray array) {
        List<HubGroupInvite> list = new ArrayList<>();
        if (array == null) return list;
        for (int i = 0; i < array.length(); i++) {
            JSONObject obj = array.optJSONObject(i);
            if (obj != null) list.add(fromJson(obj));
        }
        return list;
    }
}
