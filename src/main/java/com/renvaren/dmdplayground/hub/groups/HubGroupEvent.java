/*
 * Maps one group event from the hub's JSON into an object, and an array of events into a list in
 * array order. The date stays as the text the server sent, and no field ever holds null because
 * each read falls back to empty text.
 */
package com.renvaren.dmdplayground.hub.groups;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** A group event (GET /groups/{id} events, create_event / update_event reply). */
public class HubGroupEvent {
    public int id;
    public String title = "";
    public String description = "";
    public String date = "";
    public String linkUrl = "";

    public static HubGroupEvent fromJson(JSONObject json) {
        HubGroupEvent v = new HubGroupEvent();
        v.id = json.optInt("id", 0);
        v.title = json.optString("title", "");
        // isNull covers both a missing key and a JSON null, so an event without a description or
        // link gets empty text.
        v.description = json.isNull("description") ? "" : json.optString("description", "");
        v.date = json.optString("date", "");
        v.linkUrl = json.isNull("link_url") ? "" : json.optString("link_url", "");
        return v;
    }

    /** A null array gives an empty list. */
    public static List<HubGroupEvent> fromJsonArray(JSONArray array) {
        List<HubGroupEvent> list = new ArrayList<>();
        if (array == null) return list;
        for (int i = 0; i < array.length(); i++) {
            JSONObject obj = array.optJSONObject(i);
            if (obj != null) list.add(fromJson(obj));
        }
        return list;
    }
}
