/*
 * Holds one library folder. fromJson fills it from a JSON object and never returns null; the
 * setters let callers change any field later. The counts are taken from the server object as given
 * and are never derived from child folders here.
 */
package com.renvaren.dmdplayground.hub;

import org.json.JSONObject;

/**
 * Folder of the user's Hub GPX library, one entry of the "folders" array of /my-gpx.
 * Local folders not yet uploaded carry a negative id (see HubGpxFileStore).
 */
public class HubGpxFolder {

    private int id;
    private String name;
    /** null for a root folder. */
    private Integer parentId;
    private int folderCount;
    private int fileCount;
    private String icon;

    /**
     * json must not be null, since its methods are called directly.
     */
    public static HubGpxFolder fromJson(JSONObject json) {
        HubGpxFolder folder = new HubGpxFolder();
        // Absent fields fall back to 0 or an empty string, so any JSON object yields a folder.
        folder.id = json.optInt("id", 0);
        folder.name = json.optString("name", "");
        // A missing parent_id and a JSON null both mean a root folder.
        folder.parentId = json.isNull("parent_id") ? null : json.optInt("parent_id");
        folder.folderCount = json.optInt("folder_count", 0);
        folder.fileCount = json.optInt("file_count", 0);
        // The icon is null both when the key is absent and when it is JSON null; otherwise it is
        // the string.
        folder.icon = json.isNull("icon") ? null : json.optString("icon", null);
        return folder;
    }

    public int getId() { return id; }
    public String getName() { return name; }
    public Integer getParentId() { return parentId; }
    public int getFolderCount() { return folderCount; }
    public int getFileCount() { return fileCount; }
    public String getIcon() { return icon; }

    public void setId(int id) { this.id = id; }
    public void setName(String name) { this.name = name; }
    public void setParentId(Integer parentId) { this.parentId = parentId; }
    public void setFolderCount(int folderCount) { this.folderCount = folderCount; }
    public void setFileCount(int fileCount) { this.fileCount = fileCount; }
    public void setIcon(String icon) { this.icon = icon; }
}
