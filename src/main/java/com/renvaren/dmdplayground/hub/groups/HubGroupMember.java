/*
 * Holds one group member's identity, role, status flags and last known position, filled from the
 * hub's member JSON or changed field by field through setters. fromJson reads only server keys and
 * leaves every LoRa field false or zero. hasLocation, isFromLora and positionAgeMs derive state
 * from the stored fields without changing them. Text fields stay null, not empty, when the JSON
 * lacks them, so callers must check for null.
 */
package com.renvaren.dmdplayground.hub.groups;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One member of a hub group, as listed by GET /groups/{id} ("members") and by the member cache
 * that GroupSessionManager writes with the same keys. LoRa fields are never sent by the server;
 * LoraDataMerger sets them when a radio packet updates the member.
 */
public class HubGroupMember {

    /** Where the member's latest position came from. */
    public enum UpdateSource {
        /** The hub server (member poll or the member cache). */
        SERVER,
        /** A LoRa radio packet merged by LoraDataMerger. */
        LORA
    }

    /**
     * id, membershipId and userId are three separate values read from three keys; only id and
     * userId have setters.
     */
    private String id;
    private String membershipId;
    private String userId;
    private String name;
    private String avatar;
    private String role;
    private String joinedAt;
    private boolean active;
    private boolean sharingLocation;
    private boolean needsHelp;
    /**
     * Boxed so that a missing coordinate is null instead of 0.0, which is a real place;
     * hasLocation needs both to be set.
     */
    private Double latitude;
    private Double longitude;
    /** Speed in km/h, as text. */
    private String speed;
    private String lastPingText;
    private String borderColor;
    /** Local time (ms) this phone last received an update for the member. */
    private long lastUpdateMillis;
    /** Time (epoch ms) the position was taken. */
    private long positionEpochMs;
    /**
     * The LoRa fields have no JSON keys, so fromJson and the default constructor leave them 0 or
     * false until setters fill them.
     */
    private long loraPacketTimestamp;
    private boolean loraHasInternet;
    private boolean loraHasLora;
    private boolean loraServerRelayed;
    private boolean loraTimedOut;
    private boolean loraPositionDirect;
    /**
     * Starts at SERVER for every new object, including each fromJson result; isFromLora looks only
     * at this field, not at the LoRa flags.
     */
    private UpdateSource lastUpdateSource = UpdateSource.SERVER;

    public HubGroupMember() {
    }

    /** Copy constructor: copies every field. */
    public HubGroupMember(HubGroupMember other) {
        this.id = other.id;
        this.membershipId = other.membershipId;
        this.userId = other.userId;
        this.name = other.name;
        this.avatar = other.avatar;
        this.role = other.role;
        this.joinedAt = other.joinedAt;
        this.active = other.active;
        this.sharingLocation = other.sharingLocation;
        this.needsHelp = other.needsHelp;
        this.latitude = other.latitude;
        this.longitude = other.longitude;
        this.speed = other.speed;
        this.lastPingText = other.lastPingText;
        this.borderColor = other.borderColor;
        this.lastUpdateMillis = other.lastUpdateMillis;
        this.positionEpochMs = other.positionEpochMs;
        this.loraPacketTimestamp = other.loraPacketTimestamp;
        this.loraHasInternet = other.loraHasInternet;
        this.loraHasLora = other.loraHasLora;
        this.loraServerRelayed = other.loraServerRelayed;
        this.loraTimedOut = other.loraTimedOut;
        this.loraPositionDirect = other.loraPositionDirect;
        this.lastUpdateSource = other.lastUpdateSource;
    }

    /**
     * Missing keys and JSON nulls give null text, null coordinates and zero times. A member read
     * here always has the SERVER source.
     */
    public static HubGroupMember fromJson(JSONObject json) {
        HubGroupMember m = new HubGroupMember();
        m.id = optText(json, "id");
        m.membershipId = optText(json, "membership_id");
        m.userId = optText(json, "user_id");
        m.name = optText(json, "name");
        m.avatar = optText(json, "avatar");
        m.role = optText(json, "role");
        m.joinedAt = optText(json, "joined_at");
        // Booleans missing from the JSON count as false, so a member without is_sharing_location
        // is treated as not sharing.
        m.active = json.optBoolean("is_active", false);
        m.sharingLocation = json.optBoolean("is_sharing_location", false);
        m.needsHelp = json.optBoolean("needs_help", false);
        // isNull guards first so a missing or null coordinate stays null; optDouble is only
        // reached when the key holds a value.
        m.latitude = json.isNull("latitude") ? null : json.optDouble("latitude");
        m.longitude = json.isNull("longitude") ? null : json.optDouble("longitude");
        m.speed = optText(json, "speed");
        m.lastPingText = optText(json, "last_ping_text");
        m.borderColor = optText(json, "border_color");
        // Both times default to 0, which positionAgeMs treats as unknown.
        m.lastUpdateMillis = json.optLong("last_update_millis", 0L);
        m.positionEpochMs = json.optLong("position_epoch_ms", 0L);
        return m;
    }

    /** A null array gives an empty list. The list is a new ArrayList, so callers may add to it. */
    public static List<HubGroupMember> fromJsonArray(JSONArray array) {
        List<HubGroupMember> list = new ArrayList<>();
        if (array == null) return list;
        for (int i = 0; i < array.length(); i++) {
            // Entries that are not JSON objects, nulls among them, are skipped rather than turned
            // into empty members, so the list can be shorter than the array.
            JSONObject obj = array.optJSONObject(i);
            if (obj != null) list.add(fromJson(obj));
        }
        return list;
    }

    /**
     * Used by fromJson for every text field, mapping a missing key or a JSON null to null, unlike
     * the group types that use empty text.
     */
    private static String optText(JSONObject json, String key) {
        return json.isNull(key) ? null : json.optString(key, null);
    }

    /** True when both coordinates are known. */
    public boolean hasLocation() {
        return latitude != null && longitude != null;
    }

    /** True when the latest update came over LoRa. */
    public boolean isFromLora() {
        return lastUpdateSource == UpdateSource.LORA;
    }

    /**
     * Age of the member's position at {@code now}: from the position time if known, otherwise
     * from the last update time. Returns -1 when neither is known.
     */
    public long positionAgeMs(long now) {
        // At now 10000, a positionEpochMs of 7000 gives 3000; with positionEpochMs 0 and
        // lastUpdateMillis 4000 it gives 6000. Zero or negative times count as unknown, and a time
        // later than now gives a negative age.
        if (positionEpochMs > 0L) return now - positionEpochMs;
        if (lastUpdateMillis > 0L) return now - lastUpdateMillis;
        return -1L;
    }

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }

    /**
     * membershipId, avatar, joinedAt, lastPingText and borderColor have no setters, so they change
     * only when JSON is read again or a member is copied.
     */
    public String getMembershipId() { return membershipId; }

    public String getUserId() { return userId; }
    public void setUserId(String userId) { this.userId = userId; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public String getAvatar() { return avatar; }

    public String getRole() { return role; }
    public void setRole(String role) { this.role = role; }

    public String getJoinedAt() { return joinedAt; }

    public boolean isActive() { return active; }
    public void setActive(boolean active) { this.active = active; }

    public boolean isSharingLocation() { return sharingLocation; }
    public void setSharingLocation(boolean sharingLocation) { this.sharingLocation = sharingLocation; }

    public boolean isNeedsHelp() { return needsHelp; }
    public void setNeedsHelp(boolean needsHelp) { this.needsHelp = needsHelp; }

    public Double getLatitude() { return latitude; }
    public void setLatitude(Double latitude) { this.latitude = latitude; }

    public Double getLongitude() { return longitude; }
    public void setLongitude(Double longitude) { this.longitude = longitude; }

    /**
     * Speed stays text, so callers parse it themselves; it is null when the JSON had no speed.
     */
    public String getSpeed() { return speed; }
    public void setSpeed(String speed) { this.speed = speed; }

    public String getLastPingText() { return lastPingText; }

    public String getBorderColor() { return borderColor; }

    /**
     * positionAgeMs falls back to this value when positionEpochMs is not positive.
     */
    public long getLastUpdateMillis() { return lastUpdateMillis; }
    public void setLastUpdateMillis(long lastUpdateMillis) { this.lastUpdateMillis = lastUpdateMillis; }

    public long getPositionEpochMs() { return positionEpochMs; }
    public void setPositionEpochMs(long positionEpochMs) { this.positionEpochMs = positionEpochMs; }

    public long getLoraPacketTimestamp() { return loraPacketTimestamp; }
    public void setLoraPacketTimestamp(long loraPacketTimestamp) { this.loraPacketTimestamp = loraPacketTimestamp; }

    public boolean isLoraHasInternet() { return loraHasInternet; }
    public void setLoraHasInternet(boolean loraHasInternet) { this.loraHasInternet = loraHasInternet; }

    public boolean isLoraHasLora() { return loraHasLora; }
    public void setLoraHasLora(boolean loraHasLora) { this.loraHasLora = loraHasLora; }

    public boolean isLoraServerRelayed() { return loraServerRelayed; }
    public void setLoraServerRelayed(boolean loraServerRelayed) { this.loraServerRelayed = loraServerRelayed; }

    public boolean isLoraTimedOut() { return loraTimedOut; }
    public void setLoraTimedOut(boolean loraTimedOut) { this.loraTimedOut = loraTimedOut; }

    public boolean isLoraPositionDirect() { return loraPositionDirect; }
    public void setLoraPositionDirect(boolean loraPositionDirect) { this.loraPositionDirect = loraPositionDirect; }

    public UpdateSource getLastUpdateSource() { return lastUpdateSource; }
    /**
     * Setting LORA makes isFromLora true; the LoRa flags are set separately and are not cleared
     * when the source goes back to SERVER.
     */
    public void setLastUpdateSource(UpdateSource lastUpdateSource) { this.lastUpdateSource = lastUpdateSource; }
}
