/*
 * Maps one entry of a group's file listing to an object, and an array of entries to a list.
 * folderId ties a file to a HubGroupFolder id, and the two flags carry the server's download and
 * collection permissions, false when absent.
 */
package com.renvaren.dmdplayground.hub.groups;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** A file in a group's file area (GET /groups/{id}/files?action=list files). */
public class HubGroupFile {
    public int id;
    public String name = "";
    /** Null in the root folder. */
    public Integer folderId;
    public boolean allowDownload;
    public boolean allowCollection;

    public static HubGroupFile fromJson(JSONObject json) {
        HubGroupFile v = new HubGroupFile();
        v.id = json.optInt("id", 0);
        v.name = json.optString("name", "");
        // isNull is checked first so that a missing or null folder_id gives a null Integer rather
        // than 0; optInt is then autoboxed.
        v.folderId = json.isNull("folder_id") ? null : json.optInt("folder_id");
        v.allowDownload = json.optBoolean("allow_download", false);
        v.allowCollection = json.optBoolean("allow_collection", false);
        return v;
    }

    /** A null array gives an empty list. */
    public static List<HubGroupFile> fromJsonArray(JSONArray array) {
        List<HubGroupFile> list = new ArrayList<>();
        if (array == null) return list;
        for (int i = 0; i < array.length(); i++) {
            JSONObject obj = array.optJSONObject(i);
            if (obj != null) list.add(fromJson(obj));
        }
        return list;
    }
}
