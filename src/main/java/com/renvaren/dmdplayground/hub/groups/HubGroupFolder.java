/*
 * Maps one folder of a group's file area from JSON to an object, and an array of folders to a
 * list; parentId links folders into a tree that HubGroupFile.folderId points into.
 */
package com.renvaren.dmdplayground.hub.groups;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** A folder in a group's file area (GET /groups/{id}/files?action=list folders). */
public class HubGroupFolder {
    public int id;
    public String name = "";
    /** Null for a folder in the root. */
    public Integer parentId;

    public static HubGroupFolder fromJson(JSONObject json) {
        HubGroupFolder v = new HubGroupFolder();
        v.id = json.optInt("id", 0);
        v.name = json.optString("name", "");
        // A missing or null parent_id stays null, so a root folder is not confused with a folder
        // whose parent has id 0.
        v.parentId = json.isNull("parent_id") ? null : json.optInt("parent_id");
        return v;
    }

    /** A null array gives an empty list. */
    public static List<HubGroupFolder> fromJsonArray(JSONArray array) {
        List<HubGroupFolder> list = new ArrayList<>();
        if (array == null) return list;
        for (int i = 0; i < array.length(); i++) {
            JSONObject obj = array.optJSONObject(i);
            if (obj != null) list.add(fromJson(obj));
        }
        return list;
    }
}
