/*
 * Maps one chat message from the hub's JSON to an object with an int id and text fields, and maps
 * an array of messages to a list in array order. Text fields start as empty text, and createdAt
 * keeps the server's timestamp text as sent, without parsing it.
 */
package com.renvaren.dmdplayground.hub.groups;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** A message of a group chat (GET /groups/{id}/chat messages, send_message / edit_message reply). */
public class HubGroupChatMessage {
    public int id;
    public String userId = "";
    public String userName = "";
    public String message = "";
    public String createdAt = "";

    public static HubGroupChatMessage fromJson(JSONObject json) {
        HubGroupChatMessage v = new HubGroupChatMessage();
        // A missing or non-numeric id gives 0, so an id of 0 cannot tell messages apart.
        v.id = json.optInt("id", 0);
        v.userId = json.optString("user_id", "");
        v.userName = json.optString("user_name", "");
        v.message = json.optString("message", "");
        v.createdAt = json.optString("created_at", "");
        return v;
    }

    /** A null array gives an empty list. */
    public static List<HubGroupChatMessage> fromJsonArray(JSONArray array) {
        List<HubGroupChatMessage> list = new ArrayList<>();
        if (array == null) return list;
        for (int i = 0; i < array.length(); i++) {
            JSONObject obj = array.optJSONObject(i);
            if (obj != null) list.add(fromJson(obj));
        }
        return list;
    }
}
