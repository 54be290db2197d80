package com.renvaren.dmdplayground.profile;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A single profile slot. The slot is the profile's stable identity; its personalization
 * ({@link #displayName}, {@link #vehicleName}, {@link #photoPath}) is optional.
 *
 * <p>Persistence goes through {@link #toJson()} / {@link #fromJson(int, org.json.JSONObject)}.
 */
public final class Profile {

    private final int slotId;
    private String displayName;
    private String vehicleName;
    private String photoPath;

    public Profile(int slotId) {
        this.slotId = slotId;
    }

    public int getSlotId() {
        return slotId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getVehicleName() {
        return vehicleName;
    }

    public void setVehicleName(String vehicleName) {
        this.vehicleName = vehicleName;
    }

    public String getPhotoPath() {
        return photoPath;
    }

    public void setPhotoPath(String photoPath) {
        this.photoPath = photoPath;
    }

    /** Whether the slot has been personalized with at least a display name yet. */
    public boolean isConfigured() {
        return displayName != null && !displayName.trim().isEmpty();
    }

    /** Initials for the letter avatar fallback (e.g. "Alex Doe" -> "AD"), or "P" + slot number if unconfigured. */
    public String getInitials() {
        // Unconfigured slots are labeled by their one-based number, so slot 0 gives "P1".
        if (!isConfigured()) return "P" + (slotId + 1);
        String trimmed = displayName.trim();
        // The name is trimmed first, so parts[0] is never empty, and runs of spaces or tabs count
        // as one separator.
        String[] parts = trimmed.split("\\s+");
        // Only the first two words are used, so "Mary Ann Lee" gives "MA".
        if (parts.length >= 2 && !parts[0].isEmpty() && !parts[1].isEmpty()) {
            // Uppercasing uses Locale.US so the initials do not change with the device locale, as
            // they would with Turkish dotted and dotless i.
            return ("" + parts[0].charAt(0) + parts[1].charAt(0)).toUpperCase(java.util.Locale.US);
        }
        // A single word gives its first two characters ("alex" gives "AL"), or just one character
        // if the name is one character long.
        return trimmed.substring(0, Math.min(2, trimmed.length())).toUpperCase(java.util.Locale.US);
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("slot", slotId);
        // Null fields are left out of the JSON, and fromJson reads a missing key back as null.
        if (displayName != null) json.put("name", displayName);
        if (vehicleName != null) json.put("vehicle", vehicleName);
        if (photoPath != null) json.put("photo", photoPath);
        return json;
    }

    /**
     * The slot comes from the caller, not from the stored "slot" key. A null json gives an
     * unconfigured profile.
     */
    static Profile fromJson(int slot, JSONObject json) {
        Profile profile = new Profile(slot);
        if (json != null) {
            profile.displayName = json.optString("name", null);
            // An empty string is stored as null, so "" and a missing key load the same way.
            if (profile.displayName != null && profile.displayName.isEmpty()) profile.displayName = null;
            profile.vehicleName = json.optString("vehicle", null);
            if (profile.vehicleName != null && profile.vehicleName.isEmpty()) profile.vehicleName = null;
            profile.photoPath = json.optString("photo", null);
            if (profile.photoPath != null && profile.photoPath.isEmpty()) profile.photoPath = null;
        }
        return profile;
    }
}
