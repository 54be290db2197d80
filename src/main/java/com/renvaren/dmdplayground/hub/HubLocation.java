/*
 * Holds one location record from the location hub along with app-side flags, and converts the
 * hub's JSON into typed fields. fromJson builds an instance field by field. It turns missing,
 * JSON-null or empty strings into null and drops blank entries from the three string arrays. The
 * other methods derive display values from the stored fields when called: a fallback category, a
 * joined category string, a vehicle list, an absolute thumbnail address, and epoch milliseconds
 * for the two timestamps. Instances are mutable and unsynchronized, and the list getters hand out
 * the stored lists themselves.
 */
package com.renvaren.dmdplayground.hub;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Data model class for locations from the location hub
 */
public class HubLocation {
    // Local location prefix (for locations created in the app)
    public static final String LOCAL_ID_PREFIX = "local:";

    /**
     * An id beginning with LOCAL_ID_PREFIX marks a location created in the app, and isLocalOnly
     * checks only that prefix. fromJson sets a missing id to an empty string, never null.
     */
    private String id;
    private String title;
    private String description;
    private String warnings;
    /**
     * fromJson stores 0 when the key is absent or its value cannot be read as a number, so a
     * location missing both coordinates sits at 0,0.
     */
    private double latitude;
    private double longitude;
    /**
     * Starts as an empty list so that fromJson can append to it directly. setCategory replaces the
     * reference instead of copying into it.
     */
    private List<String> category = new ArrayList<>();
    private String mainCategory;
    private String ground;
    private String vehicle;  // Single vehicle string or JSON array string
    private String crowded;
    private List<String> bestTime = new ArrayList<>();
    private String country;
    private String continent;
    private String address;
    private String region;
    private String thumbnail;  // Thumbnail path or full URL
    private List<String> images = new ArrayList<>();
    private String tags;
    private String phone;
    private String website;
    private String youtube;
    private boolean isPublic;
    private boolean isVerified;
    private double rating;
    private int reviewCount;
    /**
     * Kept as the raw text from the hub; getCreatedAtMillis and getUpdatedAtMillis parse it each
     * time they are called.
     */
    private String createdAt;
    private String updatedAt;

    // Local favorite marker
    private boolean isFavorite = false;

    // Ownership tracking
    private boolean isOwned = true;

    // Map visibility - if false, location should be hidden from map display
    private boolean showOnMap = true;

    // Account sync tracking - set if this location is synced with an account
    private String syncedAccountId;
    
    // Getters
    public String getId() { return id; }
    public String getTitle() { return title; }
    public String getDescription() { return description; }
    public String getWarnings() { return warnings; }
    public double getLatitude() { return latitude; }
    public double getLongitude() { return longitude; }
    /**
     * getCategory, getBestTime and getImages return the stored lists, not copies, so a caller that
     * edits them changes this location.
     */
    public List<String> getCategory() { return category; }
    public String getMainCategory() { return mainCategory; }
    public String getGround() { return ground; }
    public String getVehicle() { return vehicle; }
    public String getCrowded() { return crowded; }
    public List<String> getBestTime() { return bestTime; }
    public String getCountry() { return country; }
    public String getContinent() { return continent; }
    public String getAddress() { return address; }
    public String getRegion() { return region; }
    public String getThumbnail() { return thumbnail; }
    public List<String> getImages() { return images; }
    public String getTags() { return tags; }
    public String getPhone() { return phone; }
    public String getWebsite() { return website; }
    public String getYoutube() { return youtube; }
    public boolean isPublic() { return isPublic; }
    public boolean isVerified() { return isVerified; }
    public double getRating() { return rating; }
    public int getReviewCount() { return reviewCount; }
    public String getCreatedAt() { return createdAt; }
    public String getUpdatedAt() { return updatedAt; }

    // Setters
    public void setId(String id) { this.id = id; }
    public void setTitle(String title) { this.title = title; }
    public void setDescription(String description) { this.description = description; }
    public void setWarnings(String warnings) { this.warnings = warnings; }
    public void setLatitude(double latitude) { this.latitude = latitude; }
    public void setLongitude(double longitude) { this.longitude = longitude; }
    public void setCategory(List<String> category) { this.category = category; }
    public void setMainCategory(String mainCategory) { this.mainCategory = mainCategory; }
    public void setGround(String ground) { this.ground = ground; }
    public void setVehicle(String vehicle) { this.vehicle = vehicle; }
    public void setCrowded(String crowded) { this.crowded = crowded; }
    public void setBestTime(List<String> bestTime) { this.bestTime = bestTime; }
    public void setCountry(String country) { this.country = country; }
    public void setContinent(String continent) { this.continent = continent; }
    public void setAddress(String address) { this.address = address; }
    public void setRegion(String region) { this.region = region; }
    public void setThumbnail(String thumbnail) { this.thumbnail = thumbnail; }
    public void setImages(List<String> images) { this.images = images; }
    public void setTags(String tags) { this.tags = tags; }
    public void setPhone(String phone) { this.phone = phone; }
    public void setWebsite(String website) { this.website = website; }
    public void setYoutube(String youtube) { this.youtube = youtube; }
    public void setPublic(boolean aPublic) { isPublic = aPublic; }
    public void setVerified(boolean verified) { isVerified = verified; }
    public void setRating(double rating) { this.rating = rating; }
    public void setReviewCount(int reviewCount) { this.reviewCount = reviewCount; }
    public void setCreatedAt(String createdAt) { this.createdAt = createdAt; }
    public void setUpdatedAt(String updatedAt) { this.updatedAt = updatedAt; }
    
    // Local favorite tracking
    public boolean isFavorite() { return isFavorite; }
    /**
     * Changes only the in-memory flag; fromJson takes the starting value from is_favorite.
     */
    public void setFavorite(boolean favorite) { isFavorite = favorite; }

    // Ownership tracking
    public boolean isOwned() { return isOwned; }
    public void setOwned(boolean owned) { isOwned = owned; }

    // Map visibility tracking
    public boolean isShowOnMap() { return showOnMap; }
    public void setShowOnMap(boolean showOnMap) { this.showOnMap = showOnMap; }

    // Account sync tracking
    public String getSyncedAccountId() { return syncedAccountId; }
    public void setSyncedAccountId(String syncedAccountId) { this.syncedAccountId = syncedAccountId; }

    // Local location helpers
    public boolean isLocalOnly() { return id != null && id.startsWith(LOCAL_ID_PREFIX); }

    /**
     * Parse a HubLocation from a JSON object
     */
    public static HubLocation fromJson(JSONObject json) {
        HubLocation location = new HubLocation();

        // Only id and title fall back to an empty string; every other text field goes through
        // optStringOrNull and may end up null.
        location.id = json.optString("id", "");
        location.title = json.optString("title", "");
        location.description = optStringOrNull(json, "description");
        location.warnings = optStringOrNull(json, "warnings");
        location.latitude = json.optDouble("latitude", 0);
        location.longitude = json.optDouble("longitude", 0);
        location.mainCategory = optStringOrNull(json, "main_category");
        location.ground = optStringOrNull(json, "ground");
        location.vehicle = optStringOrNull(json, "vehicle");
        location.crowded = optStringOrNull(json, "crowded");
        location.country = optStringOrNull(json, "country");
        location.continent = optStringOrNull(json, "continent");
        location.address = optStringOrNull(json, "address");
        location.region = optStringOrNull(json, "region");
        location.thumbnail = optStringOrNull(json, "thumbnail");
        location.tags = optStringOrNull(json, "tags");
        location.phone = optStringOrNull(json, "phone");
        location.website = optStringOrNull(json, "website");
        location.youtube = optStringOrNull(json, "youtube");
        // optBoolean also accepts the strings true and false; any other value type gives the
        // default written here.
        location.isPublic = json.optBoolean("is_public", false);
        location.isVerified = json.optBoolean("is_verified", false);
        location.isFavorite = json.optBoolean("is_favorite", false);
        location.isOwned = json.optBoolean("is_owned", true);  // Default to owned
        location.rating = json.optDouble("rating", 0);
        // A missing or non-numeric rating or review_count becomes 0, which looks the same as a
        // real zero.
        location.reviewCount = json.optInt("review_count", 0);
        location.createdAt = optStringOrNull(json, "created_at");
        location.updatedAt = optStringOrNull(json, "updated_at");
        location.showOnMap = json.optBoolean("show_on_map", true);  // Default to visible

        // Parse category array
        JSONArray categoryArray = json.optJSONArray("category");
        // optJSONArray gives null both when the key is absent and when it holds something other
        // than an array, so a category sent as a plain string leaves the list empty.
        if (categoryArray != null) {
            for (int i = 0; i < categoryArray.length(); i++) {
                String cat = categoryArray.optString(i, null);
                // Blank entries are dropped, so list positions need not match indexes in the
                // source array; for example, ["Cave", "", "Peak"] yields two items.
                if (cat != null && !cat.isEmpty()) {
                    location.category.add(cat);
                }
            }
        }

        // Parse best_time array
        JSONArray bestTimeArray = json.optJSONArray("best_time");
        // Same filtering rules as the category loop, applied to best_time.
        if (bestTimeArray != null) {
            for (int i = 0; i < bestTimeArray.length(); i++) {
                String time = bestTimeArray.optString(i, null);
                if (time != null && !time.isEmpty()) {
                    location.bestTime.add(time);
                }
            }
        }

        // Parse images array
        JSONArray imagesArray = json.optJSONArray("images");
        // Same filtering rules as the category loop, applied to images.
        if (imagesArray != null) {
            for (int i = 0; i < imagesArray.length(); i++) {
                String img = imagesArray.optString(i, null);
                if (img != null && !img.isEmpty()) {
                    location.images.add(img);
                }
            }
        }

        return location;
    }
    
    /**
     * Get the first category or main category or "Other"
     */
    public String getFirstCategory() {
        // mainCategory wins over the list. With mainCategory null and category [Peak, Cave] the
        // result is Peak, and with both empty the literal Other is returned.
        if (mainCategory != null && !mainCategory.isEmpty()) {
            return mainCategory;
        }
        if (!category.isEmpty()) {
            return category.get(0);
        }
        return "Other";
    }

    /**
     * Parse the updatedAt timestamp to milliseconds since epoch.
     * Returns 0 if the date cannot be parsed.
     */
    public long getUpdatedAtMillis() {
        // 0 is the result both for a missing value and for text that fails both patterns, so
        // callers cannot tell the two apart.
        if (updatedAt == null || updatedAt.isEmpty()) {
            return 0;
        }
        try {
            // Try ISO 8601 format with timezone offset
            java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", java.util.Locale.US);
            Date date = sdf.parse(updatedAt);
            return date != null ? date.getTime() : 0;
        } catch (Exception e1) {
            try {
                // Try without timezone offset
                java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", java.util.Locale.US);
                Date date = sdf.parse(updatedAt);
                return date != null ? date.getTime() : 0;
            } catch (Exception e2) {
                return 0;
            }
        }
    }

    /**
     * Parse the createdAt timestamp to milliseconds since epoch.
     * Returns 0 if the date cannot be parsed.
     */
    public long getCreatedAtMillis() {
        // Same two-pattern parse as getUpdatedAtMillis, applied to createdAt, with 0 for missing
        // or unparseable text.
        if (createdAt == null || createdAt.isEmpty()) {
            return 0;
        }
        try {
            // Try ISO 8601 format with timezone offset
            java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", java.util.Locale.US);
            Date date = sdf.parse(createdAt);
            return date != null ? date.getTime() : 0;
        } catch (Exception e1) {
            try {
                // Try without timezone offset
                java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", java.util.Locale.US);
                Date date = sdf.parse(createdAt);
                return date != null ? date.getTime() : 0;
            } catch (Exception e2) {
                return 0;
            }
        }
    }

    /**
     * Get the thumbnail URL with the base URL prepended if needed.
     * Returns null if no thumbnail is available.
     */
    public String getThumbnailUrl() {
        // The literal text "null" is treated like a missing thumbnail, alongside null and empty.
        if (thumbnail == null || thumbnail.isEmpty() || "null".equals(thumbnail)) {
            return null;
        }
        // Any value starting with http, which includes https, is taken as a full address and
        // returned unchanged.
        if (thumbnail.startsWith("http")) {
            return thumbnail;
        }
        // No separator is inserted between base and path, so a stored path such as /thumbs/a.jpg
        // is appended to the base exactly as written.
        return HUB_BASE_URL + thumbnail;
    }

    /**
     * A static final may be declared below its first use; this one is read only by
     * getThumbnailUrl.
     */
    private static final String HUB_BASE_URL = "https://locations-hub.example";

    /**
     * Helper to get a string value, returning null if the field is missing, the JSON value is null, or it is empty.
     */
    private static String optStringOrNull(JSONObject json, String field) {
        // has screens out an absent key and isNull an explicit JSON null before optString is asked
        // for text.
        if (json == null || !json.has(field) || json.isNull(field)) {
            return null;
        }
        // optString turns non-string values such as numbers or booleans into their text, so 42
        // becomes "42"; empty text then maps to null.
        String value = json.optString(field, null);
        return (value == null || value.isEmpty()) ? null : value;
    }

    /**
     * Get vehicles as a list (for UI display). Handles both single vehicle string
     * and potential JSON array format.
     */
    public java.util.List<String> getVehicleList() {
        // A new list is built on every call and comes back empty for a null or empty vehicle.
        java.util.List<String> vehicles = new java.util.ArrayList<>();
        if (vehicle == null || vehicle.isEmpty()) {
            return vehicles;
        }
        // Check if vehicle is a JSON array string
        if (vehicle.startsWith("[")) {
            try {
                // For example, ["4x4","Motorcycle"] yields two items. If the text starts with [
                // but is not valid JSON, the exception is swallowed and the whole string is added
                // below as one item.
                JSONArray arr = new JSONArray(vehicle);
                for (int i = 0; i < arr.length(); i++) {
                    String v = arr.optString(i, null);
                    if (v != null && !v.isEmpty()) {
                        vehicles.add(v);
                    }
                }
                return vehicles;
            } catch (Exception ignored) {}
        }
        // Single vehicle string
        vehicles.add(vehicle);
        // A plain value such as Car, Motorcycle is not split on commas and comes back as a single
        // item.
        return vehicles;
    }

    /**
     * Get categories as a comma-separated string for UI display.
     */
    public String getCategoryString() {
        // An empty list gives an empty string, never null.
        if (category.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < category.size(); i++) {
            // The separator goes before every item except the first, so [Peak, Cave] becomes Peak,
            // Cave with no trailing comma.
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(category.get(i));
        }
        return sb.toString();
    }
}
