package com.renvaren.dmdplayground.planner;

import android.content.Context;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renvaren.dmdplayground.R;

import java.util.Objects;

/**
 * A BRouter routing profile used by the planner. Wraps a profile string and an
 * optional Adventure preference block, and provides a display name (localized),
 * description, and color for the UI, plus a travel-time adjustment per profile.
 *
 * Unknown profile strings are kept as-is and shown by their raw name.
 */
public final class PlannerProfile {

    /**
     * Used whenever no profile string is given, see fromBrouterProfile.
     */
    private static final String DEFAULT_PROFILE_STRING = "road-fun-all";

    private final String profileString;
    private final String adventureSettings;

    public PlannerProfile(@NonNull String profileString, @Nullable String adventureSettings) {
        this.profileString = profileString;
        this.adventureSettings = adventureSettings;
    }

    @NonNull
    public static PlannerProfile getDefault() {
        return new PlannerProfile(DEFAULT_PROFILE_STRING, null);
    }

    @NonNull
    public static PlannerProfile fromBrouterProfile(@Nullable String brouterProfile,
                                                    @Nullable String adventureSettings) {
        // A null or empty profile string gives the default profile, and any adventureSettings
        // passed in are dropped.
        if (brouterProfile == null || brouterProfile.isEmpty()) {
            return getDefault();
        }
        return new PlannerProfile(brouterProfile, adventureSettings);
    }

    @NonNull
    public String getBrouterProfile() {
        return profileString;
    }

    @Nullable
    public String getAdventureSettings() {
        return adventureSettings;
    }

    // Built-in base profile, used as the key for color, name, description and
    // travel-time adjustment.
    private String baseProfile() {
        // Modifiers follow the first "--" and are ignored here; for example "road-fun-all--tolls"
        // gives "road-fun-all", which maps to "road-fun". Any base starting with "adventure" maps
        // to "adventure-advanced". Unknown bases come back unchanged and reach the default branch
        // of every switch below.
        String base = profileString.split("--")[0];
        if (base.startsWith("road-fast")) return "road-fast";
        if (base.startsWith("road-fun"))  return "road-fun";
        if (base.startsWith("offroad-easy"))   return "offroad-easy";
        if (base.startsWith("offroad-medium")) return "offroad-medium";
        if (base.startsWith("offroad-hard"))   return "offroad-hard";
        if (base.startsWith("adventure"))      return "adventure-advanced";
        return base;
    }

    @ColorInt
    public int getColor() {
        // road-fast has no case of its own, so it gets the same sky blue as custom profiles.
        switch (baseProfile()) {
            case "road-fun":            return 0xFF4CAF50; // green
            case "offroad-easy":        return 0xFFFFB74D; // soft amber
            case "offroad-medium":      return 0xFFFF9800; // orange
            case "offroad-hard":        return 0xFFE53935; // red
            case "adventure-advanced":  return 0xFFFBBF24; // amber
            default:                    return 0xFF00B4FF; // sky blue
        }
    }

    /**
     * Localized name of the profile, followed by a hint of its modifiers. For
     * unknown profile strings (custom user-typed ones) we fall back to the raw
     * string.
     */
    @NonNull
    public CharSequence getDisplayName(@NonNull Context context) {
        String base = baseProfile();
        String name;
        switch (base) {
            case "road-fast":          name = context.getString(R.string.nav_profile_road_fast); break;
            case "road-fun":           name = context.getString(R.string.nav_profile_road_fun); break;
            case "offroad-easy":       name = context.getString(R.string.nav_profile_offroad_easy); break;
            case "offroad-medium":     name = context.getString(R.string.nav_profile_offroad_medium); break;
            case "offroad-hard":       name = context.getString(R.string.nav_profile_offroad_hard); break;
            case "adventure-advanced": name = context.getString(R.string.nav_profile_adventure); break;
            // Returns the full raw string, modifiers included, with no hint appended.
            default:                   return profileString; // custom typed profile
        }
        String hint = profileModifierHint();
        // When there are no known modifiers the name is returned alone, without a trailing
        // separator.
        return (hint == null || hint.isEmpty()) ? name : name + "  ·  " + hint;
    }

    /**
     * Short plain-English hint of the modifiers added on top of the base profile
     * (e.g. "no tolls, no motorways"). Returns {@code null} when the profile is
     * just the bare base.
     */
    @Nullable
    private String profileModifierHint() {
        // Matches are substrings of the whole string, so the order of the modifiers does not
        // matter. The hint order is fixed: tolls, motorways, rivers, small roads. A string with
        // "--" but no known modifier gives null.
        if (!profileString.contains("--")) return null;
        StringBuilder sb = new StringBuilder();
        if (profileString.contains("--tolls"))       appendHint(sb, "no tolls");
        if (profileString.contains("--motorways"))   appendHint(sb, "no motorways");
        if (profileString.contains("--river"))       appendHint(sb, "rivers");
        if (profileString.contains("--avdpri") || profileString.contains("--avdsec")
            || profileString.contains("--avdter") || profileString.contains("--avdurb"))
            appendHint(sb, "small roads");
        return sb.length() > 0 ? sb.toString() : null;
    }

    private static void appendHint(StringBuilder sb, String hint) {
        if (sb.length() > 0) sb.append(", ");
        sb.append(hint);
    }

    @NonNull
    public CharSequence getDescription(@NonNull Context context) {
        switch (baseProfile()) {
            case "road-fast":          return context.getString(R.string.nav_profile_road_fast_desc);
            case "road-fun":           return context.getString(R.string.nav_profile_road_fun_desc);
            case "offroad-easy":       return context.getString(R.string.nav_profile_offroad_easy_desc);
            case "offroad-medium":     return context.getString(R.string.nav_profile_offroad_medium_desc);
            case "offroad-hard":       return context.getString(R.string.nav_profile_offroad_hard_desc);
            case "adventure-advanced": return context.getString(R.string.nav_profile_adventure_desc);
            default:                   return profileString;
        }
    }

    @Override public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof PlannerProfile)) return false;
        PlannerProfile that = (PlannerProfile) other;
        // adventureSettings is part of equality: the same profile string with different settings
        // is a different profile. Two null settings count as equal.
        return profileString.equals(that.profileString) && Objects.equals(adventureSettings, that.adventureSettings);
    }

    @Override public int hashCode() {
        return Objects.hash(profileString, adventureSettings);
    }

    /**
     * Returns the estimated travel time (seconds) for a leg, derived from the
     * router's raw duration and the profile:
     *
     *   - Legs under 0.5 km: the raw duration (0 when not positive)
     *   - offroad-hard / offroad-medium: flat 35 / 40 km/h over the whole distance
     *   - road-fast: the raw duration
     *   - Other profiles: the raw duration scaled by 1.15 to 1.30 depending on the
     *     average speed; for road-fun, offroad-easy and adventure-advanced the result
     *     is capped at the time needed at 50 km/h
     *
     * @param rawSec  the router's total raw duration (seconds)
     * @param distanceMeters leg distance used for the speed calculation
     * @return estimated travel time (seconds)
     */
    public double adjustTravelTime(double rawSec, double distanceMeters) {
        double distKm = distanceMeters / 1000.0;
        // Short legs return the raw duration for every profile, including the offroad ones.
        if (distKm < 0.5) {
            return rawSec > 0.0 ? rawSec : 0.0;
        }

        String prof = baseProfile();
        // This is distance in km times 3600, so dividing it by a speed in km/h gives seconds. For
        // example, 10 km gives 36000, and 36000 / 35 is about 1029 s.
        double distM = distKm * 3600.0;
        switch (prof) {
            case "offroad-hard":
                // Offroad-hard and offroad-medium ignore rawSec entirely, so they still get a time
                // when the router reported none.
                return distM / 35.0;
            case "offroad-medium":
                return distM / 40.0;
        }

        // This check comes after the offroad cases, so only the remaining profiles return 0 for a
        // missing duration.
        if (rawSec <= 0.0) {
            return 0.0;
        }

        if ("road-fast".equals(prof)) {
            return rawSec;
        }

        // Average speed in km/h. For example, 100 km in 3600 s is 100 km/h, which gives a factor
        // of 1.15 and 4140 s.
        double avgSpeed = distKm / (rawSec / 3600.0);
        double factor = 1.30;
        if (avgSpeed >= 90.0) factor = 1.15;
        else if (avgSpeed >= 70.0) factor = 1.20;
        else if (avgSpeed >= 55.0) factor = 1.25;
        double maybeSec = rawSec * factor;

        if ("road-fun".equals(prof) || "offroad-easy".equals(prof)
                || "adventure-advanced".equals(prof)) {
            // Cap at the 50 km/h time. For example, 20 km with a raw time of 1200 s is 60 km/h, so
            // the factor is 1.25 and the result is 1500 s. The cap is 72000 / 50 = 1440 s, so 1440
            // is returned.
            return Math.min(maybeSec, distM / 50.0);
        }

        // Custom profiles get the speed factor with no cap.
        return maybeSec;
    }
}
