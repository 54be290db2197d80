/*
 * Turns the hub's JSON for one group into a plain object with public text fields, and turns a JSON
 * array of groups into a list in array order. Every field starts as empty text and stays non-null,
 * because each read falls back to empty text.
 */
package com.renvaren.dmdplayground.hub.groups;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** A hub group (GET /groups owned_groups / member_groups, GET /groups/{id} group, create_group reply). */
public class HubGroup {
    public String id = "";
    public String name = "";
    public String description = "";
    public String imageUrl = "";

    public static HubGroup fromJson(JSONObject json) {
        HubGroup v = new HubGroup();
        v.id = json.optString("id", "");
        v.name = json.optString("name", "");
        // isNull is true both for a missing key and for a JSON null, so either case gives empty
        // text for the description and the image URL.
        v.description = json.isNull("description") ? "" : json.optString("description", "");
        v.imageUrl = json.isNull("image_url") ? "" : json.optString("image_url", "");
        return v;
    }

    /** A null array gives an empty list. */
    public static List<HubGroup> fromJsonArray(JSONArray array) {
        List<HubGroup> list = new ArrayList<>();
        if (array == null) return list;
        for (int i = 0; i < array.length(); i++) {
            JSONObject obj = array.optJSONObject(i);
            if (obj != null) list.add(fromJson(obj));
        }
        return list;
    }
}
