/*
 * Maps one unanswered e-mail invite of a group from JSON to an object with its id and address, and
 * an array of invites to a list. Both fields default to empty text when the key is missing.
 */
package com.renvaren.dmdplayground.hub.groups;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** An invite the group has sent by e-mail that is not answered yet (GET /groups/{id} pending_invites). */
public class HubGroupPendingInvite {
    public String id = "";
    public String email = "";

    public static HubGroupPendingInvite fromJson(JSONObject json) {
        HubGroupPendingInvite v = new HubGroupPendingInvite();
        v.id = json.optString("id", "");
        v.email = json.optString("email", "");
        return v;
    }

    /** A null array gives an empty list. */
    public static List<HubGroupPendingInvite> fromJsonArray(JSONArray array) {
        List<HubGroupPendingInvite> list = new ArrayList<>();
        if (array == null) return list;
        for (int i = 0; i < array.length(); i++) {
            // Entries that are not objects are skipped, so the list can be shorter than the array.
            JSONObject obj = array.optJSONObject(i);
            if (obj != null) list.add(fromJson(obj));
        }
        return list;
    }
}
