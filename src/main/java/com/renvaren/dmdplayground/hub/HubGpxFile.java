/*
 * Builds one GPX file record from a hub JSON object and holds it for callers. fromJson reads every
 * key with a default, using small helpers so that JSON null or a missing key becomes "" or null
 * rather than the text "null", and so that list fields accept either an array or a single string.
 * getUpdatedAtMillis turns the updatedAt text into epoch milliseconds on first use and caches the
 * result until setUpdatedAt replaces the text. isAvailableAt and isExpiredAt compare a
 * caller-supplied seconds value against availableFrom and accessExpires, where 0 means no bound.
 */
package com.renvaren.dmdplayground.hub;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * GPX file model from DMD Hub API
 */
public class HubGpxFile {
    private String id;
    private String folderId;
    private String title;
    private String description;
    private boolean showOnMap;
    private String color;
    private boolean isPublic;
    private double distanceKm;
    private int tracksCount;
    private int routesCount;
    private int waypointsCount;
    private String thumbnail;
    private double firstPointLat;
    private double firstPointLon;
    private String createdAt;
    private String updatedAt;
    private boolean isCommunity;
    private String signatureTrackId;
    private String ownerId;
    private String shareToken;
    private String ownerName;
    private boolean availableNow;
    private boolean isLockedShare;
    private long availableFrom = 0;     // 0 = no limit
    private long accessExpires = 0;     // 0 = no expiry
    /** `_modified` value from the response, 0 when absent. */
    private long collectedModifiedSeconds = 0;
    private String warnings;
    private String tags;
    private String continent;
    private String country;
    private List<String> vehicles;
    private List<String> bestTime;
    private String difficulty;
    private int offRoadPercentage;
    private String youtube;
    private boolean allowDownload;
    private boolean allowIndex;
    private String image1Url;
    private String image2Url;

    /**
     * Expects a non-null json, because the direct optBoolean, optInt and optDouble calls
     * dereference it even though the helpers check for null. Missing or mistyped numbers and
     * booleans fall back to the given defaults, so a bare {} yields a record with an empty id,
     * false flags and zero counts.
     */
    public static HubGpxFile fromJson(JSONObject json) {
        HubGpxFile file = new HubGpxFile();
        file.id = optStringOrEmpty(json, "id");
        // Text fields split into two kinds: those read with optStringOrEmpty come out as "" when
        // absent, while those read with optStringOrNull come out as null, and empty text is also
        // turned into null.
        file.folderId = optStringOrNull(json, "folder_id");
        file.title = optStringOrEmpty(json, "title");
        file.description = optStringOrEmpty(json, "description");
        file.showOnMap = json.optBoolean("show_on_map", false);
        file.color = optStringOrEmpty(json, "color");
        file.isPublic = json.optBoolean("is_public", false);
        file.distanceKm = json.optDouble("distance_km", 0);
        file.tracksCount = json.optInt("tracks_count", 0);
        file.routesCount = json.optInt("routes_count", 0);
        file.waypointsCount = json.optInt("waypoints_count", 0);
        file.thumbnail = optStringOrNull(json, "thumbnail");
        file.firstPointLat = json.optDouble("first_point_lat", 0.0);
        file.firstPointLon = json.optDouble("first_point_lon", 0.0);
        // Fall back to the underscore-prefixed field names when the snake_case ones are absent
        file.createdAt = optStringOrNull(json, "created_at");
        if (file.createdAt == null) file.createdAt = optStringOrNull(json, "_created");
        file.updatedAt = optStringOrNull(json, "updated_at");
        // When only "_modified" is present and it holds a number such as 1234567890,
        // optStringOrNull gives its text form, which computeUpdatedAtMillis later reads as
        // ten-digit Unix seconds.
        if (file.updatedAt == null) file.updatedAt = optStringOrNull(json, "_modified");
        file.isCommunity = json.optBoolean("is_community", false);
        file.signatureTrackId = optStringOrNull(json, "signature_track_id");
        file.ownerId = optStringOrNull(json, "owner_id");
        file.shareToken = optStringOrEmpty(json, "share_token");
        file.ownerName = optStringOrEmpty(json, "owner_name");
        file.availableNow = json.optBoolean("available_now", false);
        // Either "locked" or "shared" marks a locked share.
        file.isLockedShare = json.optBoolean("locked", false) || json.optBoolean("shared", false);
        // Both bounds are compared against a seconds value in isAvailableAt and isExpiredAt, so
        // they are Unix seconds, not milliseconds.
        file.availableFrom = json.optLong("available_from", 0);
        file.accessExpires = json.optLong("access_expires", 0);
        // The same "_modified" key is read again as a number here; a numeric string is coerced,
        // while text that is not a number leaves this at 0.
        file.collectedModifiedSeconds = json.optLong("_modified", 0);
        file.warnings = optStringOrEmpty(json, "warnings");
        file.tags = optStringOrEmpty(json, "tags");
        file.continent = optStringOrEmpty(json, "continent");
        file.country = optStringOrEmpty(json, "country");
        // readStringList never returns null, so after fromJson both list fields are non-null even
        // when the key is absent.
        file.vehicles = readStringList(json, "vehicles");
        file.bestTime = readStringList(json, "best_time");
        file.difficulty = optStringOrEmpty(json, "difficulty");
        file.offRoadPercentage = json.optInt("off_road_percentage", 0);
        file.youtube = optStringOrEmpty(json, "youtube");
        file.allowDownload = json.optBoolean("allow_download", false);
        file.allowIndex = json.optBoolean("allow_index", false);
        file.image1Url = optStringOrNull(json, "image1_url");
        file.image2Url = optStringOrNull(json, "image2_url");
        return file;
    }

    /**
     * JSONObject.optString(key, "") returns the literal string "null" when the
     * field's value is JSON null (the optional parameter only handles missing
     * keys). Guard explicitly so "null" doesn't leak into the UI.
     */
    private static String optStringOrEmpty(JSONObject json, String key) {
        // The has and isNull checks run first because optString on a JSON null value would return
        // the text "null", which the fallback argument does not cover.
        if (json == null || !json.has(key) || json.isNull(key)) return "";
        return json.optString(key, "");
    }

    private static String optStringOrNull(JSONObject json, String key) {
        if (json == null || !json.has(key) || json.isNull(key)) return null;
        // A present value that is not a string, such as a number, comes back as its text form; an
        // empty string is reported as null, so a blank thumbnail or image URL reads the same as a
        // missing one.
        String value = json.optString(key, null);
        return (value == null || value.isEmpty()) ? null : value;
    }

    /**
     * Reads a multi-valued field. A JSON array yields its non-empty entries;
     * a plain string yields a single trimmed entry.
     */
    private static List<String> readStringList(JSONObject json, String key) {
        List<String> out = new ArrayList<>();
        if (json == null || !json.has(key) || json.isNull(key)) return out;
        // Only arrays and strings are handled; a number, object or boolean under this key leaves
        // the list empty.
        Object raw = json.opt(key);
        if (raw instanceof JSONArray) {
            JSONArray arr = (JSONArray) raw;
            for (int i = 0; i < arr.length(); i++) {
                String s = arr.optString(i, null);
                // Empty entries are dropped, so ["", "bike"] yields one entry.
                if (s != null && !s.isEmpty()) out.add(s);
            }
        } else if (raw instanceof String) {
            // The string is not split: "4x4, bike" becomes a single entry "4x4, bike".
            String joined = ((String) raw).trim();
            if (!joined.isEmpty()) out.add(joined);
        }
        return out;
    }

    // Getters
    public String getId() { return id; }
    public String getFolderId() { return folderId; }
    public void setFolderId(String folderId) { this.folderId = folderId; }
    public String getTitle() { return title; }
    public String getDescription() { return description; }
    public boolean isShowOnMap() { return showOnMap; }
    public String getColor() { return color; }
    public boolean isPublic() { return isPublic; }
    public double getDistanceKm() { return distanceKm; }
    public int getTracksCount() { return tracksCount; }
    public int getRoutesCount() { return routesCount; }
    public int getWaypointsCount() { return waypointsCount; }
    public String getThumbnail() { return thumbnail; }
    public double getFirstPointLat() { return firstPointLat; }
    public double getFirstPointLon() { return firstPointLon; }
    public String getCreatedAt() { return createdAt; }
    public String getUpdatedAt() { return updatedAt; }
    public boolean isCommunity() { return isCommunity; }
    public String getOwnerId() { return ownerId; }
    /**
     * Null is swapped for "" here because setShareToken and setOwnerName can store null, even
     * though fromJson itself never does.
     */
    public String getShareToken() { return shareToken != null ? shareToken : ""; }
    public String getOwnerName() { return ownerName != null ? ownerName : ""; }
    public boolean isAvailableNow() { return availableNow; }
    public boolean isLockedShare() { return isLockedShare; }
    public long getAvailableFrom() { return availableFrom; }
    public long getAccessExpires() { return accessExpires; }
    /** `_modified` value, 0 when not populated. */
    public long getCollectedModifiedSeconds() { return collectedModifiedSeconds; }
    /**
     * Checks for empty as well as null, since fromJson stores "" when share_token is absent.
     */
    public boolean hasShareToken() { return shareToken != null && !shareToken.isEmpty(); }

    public String getSignatureTrackId() { return signatureTrackId; }
    public void setSignatureTrackId(String id) { this.signatureTrackId = id; }
    public boolean hasSignatureTrack() { return signatureTrackId != null && !signatureTrackId.isEmpty(); }

    /**
     * Returns `updated_at` as Unix milliseconds, or 0 if missing / unparseable.
     * Accepts a Unix-seconds string (10 digits), a Unix-milliseconds string
     * (13 digits) and several ISO 8601 forms.
     *
     * The value is parsed once and cached on first call. Input that can't be
     * parsed is logged.
     */
    public long getUpdatedAtMillis() {
        // A result of 0 is cached like any other, so a missing or unparseable value is logged only
        // once until setUpdatedAt clears the flag.
        if (updatedAtMillisCached) return updatedAtMillisValue;
        updatedAtMillisValue = computeUpdatedAtMillis();
        updatedAtMillisCached = true;
        return updatedAtMillisValue;
    }

    /**
     * Both fields start out false and 0, so the first call always computes; setUpdatedAt resets
     * the flag so the next call re-parses the new text.
     */
    private boolean updatedAtMillisCached;
    private long updatedAtMillisValue;

    private long computeUpdatedAtMillis() {
        if (updatedAt == null || updatedAt.isEmpty()) {
            Log.w("HubGpxFile", "getUpdatedAtMillis: missing/empty updated_at (id=" + id + ")");
            return 0;
        }
        // Pure digits: 10 = Unix seconds, 13 = Unix milliseconds.
        if (updatedAt.matches("\\d{10}")) {
            try { return Long.parseLong(updatedAt) * 1000L; } catch (Exception ignored) {}
        }
        // Thirteen digits are taken as milliseconds unchanged. Digit strings of any other length
        // fall through to the date patterns, which fail on them, so they end up logged and
        // returned as 0.
        if (updatedAt.matches("\\d{13}")) {
            try { return Long.parseLong(updatedAt); } catch (Exception ignored) {}
        }
        // Patterns are tried in order and the first that parses wins. XXX accepts an offset such
        // as +02:00 or Z; a value with fractional seconds fails the first pattern at the dot and
        // matches the second. parse(String) stops at the end of the pattern and ignores trailing
        // text, which is why the zone-less patterns come last: tried earlier, they would accept a
        // string that carries an offset and drop the offset.
        String[] formats = {
                "yyyy-MM-dd'T'HH:mm:ssXXX",
                "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
                "yyyy-MM-dd'T'HH:mm:ss'Z'",
                "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
                "yyyy-MM-dd HH:mm:ss",
                "yyyy-MM-dd'T'HH:mm:ss"
        };
        for (String format : formats) {
            try {
                // A new formatter is built for each attempt because SimpleDateFormat keeps parsing
                // state and is not thread-safe.
                SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
                // Without this line the patterns that carry no offset, and the literal 'Z' ones,
                // would be read in the device's default zone.
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                Date parsed = sdf.parse(updatedAt);
                if (parsed != null) return parsed.getTime();
            } catch (Exception ignored) {}
        }
        Log.w("HubGpxFile", "getUpdatedAtMillis: unparseable '" + updatedAt + "' (id=" + id + ")");
        return 0;
    }
    public String getWarnings() { return warnings; }
    public void setWarnings(String warnings) { this.warnings = warnings; }
    public String getTags() { return tags; }
    public void setTags(String tags) { this.tags = tags; }
    public String getContinent() { return continent; }
    public void setContinent(String continent) { this.continent = continent; }
    public String getCountry() { return country; }
    public void setCountry(String country) { this.country = country; }
    /**
     * The list created here is also stored, so items a caller adds to the returned list stay on
     * the record.
     */
    public List<String> getVehicles() { return vehicles != null ? vehicles : (vehicles = new ArrayList<>()); }
    public void setVehicles(List<String> vehicles) { this.vehicles = vehicles; }
    public List<String> getBestTime() { return bestTime != null ? bestTime : (bestTime = new ArrayList<>()); }
    public void setBestTime(List<String> bestTime) { this.bestTime = bestTime; }
    public String getDifficulty() { return difficulty != null ? difficulty : ""; }
    public void setDifficulty(String difficulty) { this.difficulty = difficulty; }
    public int getOffRoadPercentage() { return offRoadPercentage; }
    public void setOffRoadPercentage(int offRoadPercentage) { this.offRoadPercentage = offRoadPercentage; }
    public String getYoutube() { return youtube; }
    public void setYoutube(String youtube) { this.youtube = youtube; }
    public boolean isAllowDownload() { return allowDownload; }
    public void setAllowDownload(boolean allowDownload) { this.allowDownload = allowDownload; }
    public boolean isAllowIndex() { return allowIndex; }
    public void setAllowIndex(boolean allowIndex) { this.allowIndex = allowIndex; }
    public String getImage1Url() { return image1Url; }
    public void setImage1Url(String image1Url) { this.image1Url = image1Url; }
    public String getImage2Url() { return image2Url; }
    public void setImage2Url(String image2Url) { this.image2Url = image2Url; }

    // Setters
    public void setId(String id) { this.id = id; }
    public void setTitle(String title) { this.title = title; }
    public void setDescription(String description) { this.description = description; }
    public void setShowOnMap(boolean showOnMap) { this.showOnMap = showOnMap; }
    public void setColor(String color) { this.color = color; }
    public void setPublic(boolean isPublic) { this.isPublic = isPublic; }
    public void setDistanceKm(double distanceKm) { this.distanceKm = distanceKm; }
    public void setTracksCount(int tracksCount) { this.tracksCount = tracksCount; }
    public void setRoutesCount(int routesCount) { this.routesCount = routesCount; }
    public void setWaypointsCount(int waypointsCount) { this.waypointsCount = waypointsCount; }
    public void setThumbnail(String thumbnail) { this.thumbnail = thumbnail; }
    public void setFirstPointLat(double firstPointLat) { this.firstPointLat = firstPointLat; }
    public void setFirstPointLon(double firstPointLon) { this.firstPointLon = firstPointLon; }
    public void setCreatedAt(String createdAt) { this.createdAt = createdAt; }
    /**
     * Clearing the cache flag keeps getUpdatedAtMillis from returning the value parsed from the
     * old text.
     */
    public void setUpdatedAt(String updatedAt) { this.updatedAt = updatedAt; this.updatedAtMillisCached = false; }
    public void setCommunity(boolean community) { isCommunity = community; }
    public void setOwnerId(String ownerId) { this.ownerId = ownerId; }
    public void setShareToken(String shareToken) { this.shareToken = shareToken; }
    public void setOwnerName(String ownerName) { this.ownerName = ownerName; }
    public void setAvailableNow(boolean availableNow) { this.availableNow = availableNow; }
    public void setLockedShare(boolean lockedShare) { isLockedShare = lockedShare; }
    public void setAvailableFrom(long availableFrom) { this.availableFrom = availableFrom; }
    public void setAccessExpires(long accessExpires) { this.accessExpires = accessExpires; }

    /**
     * Check if this file is available at the given time
     */
    public boolean isAvailableAt(long nowSeconds) {
        // availableFrom is an inclusive start and accessExpires an exclusive end. With
        // availableFrom=100 and accessExpires=200, nowSeconds 99 gives false, 100 and 199 give
        // true, and 200 gives false; with both at 0 the result is always true.
        if (availableFrom > 0 && nowSeconds < availableFrom) return false;
        if (accessExpires > 0 && nowSeconds >= accessExpires) return false;
        return true;
    }

    /**
     * Check if this file has expired
     */
    public boolean isExpiredAt(long nowSeconds) {
        // Uses the same boundary as the second check in isAvailableAt, but ignores availableFrom,
        // so a file whose window has not yet opened is not reported as expired.
        return accessExpires > 0 && nowSeconds >= accessExpires;
    }
}
