/*
 * Turns one roadbook record from the Hub JSON into a mutable model and answers time-window
 * questions about access to it. fromJson reads each field through optStr or an opt* call with a
 * default, so missing keys never throw. isAvailableAt and isExpiredAt check a given epoch-ms
 * against the availableFrom and accessExpires bounds.
 */
package com.renvaren.dmdplayground.hub;

import org.json.JSONObject;

/**
 * Model for a roadbook stored in Hub.
 */
public class HubRoadbook {

    private String id;
    private String title;
    private String description;
    private String tags;
    private String file;
    private String filePath;
    private double lengthKm;
    private int waypointsCount;
    private long created;
    private long modified;
    private String shareToken = "";
    private String ownerName = "";

    // Access window: bounds are epoch ms, 0 = open-ended. Defaults to unrestricted when
    // the JSON doesn't report them.
    private boolean availableNow = true;
    private boolean isShared = false;
    private long availableFrom = 0L;
    private long accessExpires = 0L;

    public static HubRoadbook fromJson(JSONObject json) {
        HubRoadbook rb = new HubRoadbook();
        rb.id = optStr(json, "roadbook_id");
        // If "roadbook_id" is missing, null or empty, the id falls back to "_id". For example,
        // {"_id":"a1"} gives the id "a1".
        if (rb.id.isEmpty()) rb.id = optStr(json, "_id");
        rb.title = optStr(json, "title");
        rb.description = optStr(json, "description");
        rb.tags = optStr(json, "tags");
        rb.file = optStr(json, "file");
        rb.filePath = optStr(json, "file_path");
        rb.lengthKm = json.optDouble("length_km", 0);
        rb.waypointsCount = json.optInt("waypoints_count", 0);
        rb.created = json.optLong("created", 0);
        rb.modified = json.optLong("modified", 0);
        rb.shareToken = optStr(json, "share_token");
        rb.ownerName = optStr(json, "owner_name");
        // A missing "available_now" counts as available. This stored flag is separate from the
        // time-window checks, which never read it.
        rb.availableNow = json.optBoolean("available_now", true);
        // The roadbook counts as shared if either "shared" or "locked" is true.
        rb.isShared = json.optBoolean("shared", false) || json.optBoolean("locked", false);
        rb.availableFrom = json.optLong("available_from", 0L);
        rb.accessExpires = json.optLong("access_expires", 0L);
        return rb;
    }

    private static String optStr(JSONObject json, String key) {
        // A JSON null is treated like a missing key and gives "", so every string field read
        // through optStr ends up non-null.
        return json != null && json.has(key) && !json.isNull(key) ? json.optString(key, "") : "";
    }

    public String getId() { return id; }
    public String getTitle() { return title != null && !title.isEmpty() ? title : "Untitled roadbook"; }
    public String getDescription() { return description; }
    public String getTags() { return tags; }
    public String getFile() { return file; }
    public String getFilePath() { return filePath; }
    public double getLengthKm() { return lengthKm; }
    public int getWaypointsCount() { return waypointsCount; }
    public long getCreated() { return created; }
    public long getModified() { return modified; }
    /**
     * The setters accept null, so this getter and getOwnerName turn null back into "".
     */
    public String getShareToken() { return shareToken != null ? shareToken : ""; }
    public String getOwnerName() { return ownerName != null ? ownerName : ""; }

    public boolean isAvailableNow() { return availableNow; }
    public boolean isShared() { return isShared; }
    public long getAvailableFrom() { return availableFrom; }
    public long getAccessExpires() { return accessExpires; }

    public void setShareToken(String token) { this.shareToken = token; }
    public void setOwnerName(String name) { this.ownerName = name; }
    public void setShared(boolean shared) { this.isShared = shared; }
    public void setAvailableFrom(long ms) { this.availableFrom = ms; }
    public void setAccessExpires(long ms) { this.accessExpires = ms; }
    public void setTitle(String t) { this.title = t; }
    public void setId(String id) { this.id = id; }

    /** True when the roadbook is accessible at the given epoch-ms. */
    public boolean isAvailableAt(long nowMs) {
        // With availableFrom=1000 and accessExpires=5000: nowMs=500 gives false, 1000 gives true,
        // 4999 gives true and 5000 gives false. When both bounds are 0, the result is always true.
        if (availableFrom > 0 && nowMs < availableFrom) return false;
        return accessExpires <= 0 || nowMs < accessExpires;
    }

    public boolean isExpiredAt(long nowMs) {
        // Only the upper bound counts here, so a time before availableFrom is neither available
        // nor expired. At nowMs == accessExpires, the roadbook is expired and isAvailableAt is
        // false.
        return accessExpires > 0 && nowMs >= accessExpires;
    }
}
