package com.renvaren.dmdplayground.hub.lora;

import android.location.Location;

/**
 * Detects the current region from GPS coordinates and returns the appropriate LoRa settings.
 * Checks once every ~50 km traveled to avoid unnecessary computation.
 * If this is part of a group, a deterministic channel is assigned based on group_name.
 *
 * Dual detection:
 *   - checkAndUpdate(location, groupId): GPS-based, returns settings only on boundary crossings
 *   - expectedSettings(): returns settings based on last known region (for seeding/comparison)
 *   - forceCheck(location): runs GPS detection unconditionally, updates tracking state
 */
public class LoraRegionHelper {

    // Region bounding boxes: [name, minLat, maxLat, minLon, maxLon]
    // Ordered by priority for overlapping areas (more specific first)
    private static final RegionBox[] REGION_BOXES = {
            new RegionBox("KR920",    33.0,  39.0, 124.0, 129.6), // ends east of Korea's mainland
            new RegionBox("AS923_JP", 24.0,  46.0, 122.0, 154.0),
            new RegionBox("IN865",     6.0,  36.0,  68.0,  98.0),
            new RegionBox("AU915",   -48.0, -10.0, 110.0, 180.0),
            new RegionBox("BR915",   -34.0,   6.0, -74.0, -34.0),
            new RegionBox("US915",    24.0,  72.0, -170.0, -50.0),
            new RegionBox("RU864",    41.0,  82.0,  40.0, 180.0),
            new RegionBox("EU868",    35.0,  72.0, -25.0,  45.0),
    };

    /**
     * Distance in metres between full region checks; the baseline is the last check, not the last
     * region change.
     */
    private static final float REGION_CHECK_DISTANCE_M = 50_000f;

    /**
     * Hysteresis buffer in kilometres used when switching regions. A point that is still
     * within this distance of the previous region's box, or not yet this deep inside the
     * candidate region's box, keeps the previous region. This prevents channel bouncing
     * when the rider wanders a few km across a border.
     */
    static final double REGION_SWITCH_BUFFER_KM = 30.0;

    /**
     * These three fields are tracking state shared by checkAndUpdate, forceCheck and
     * seedLastRegion. lastRegion may hold "DEFAULT" or a seeded name that has no box.
     */
    private Location lastCheckedLocation = null;
    private String lastRegion = null;
    private String lastGroupId = null;

    /**
     * Checks if the region has changed based on GPS.
     * Only re-checks if we've traveled at least 50 km from last check.
     *
     * @return RegionSettings if region changed, null if no change
     */
    public RegionSettings checkAndUpdate(Location location, String groupId) {
        // A null fix is ignored without touching any tracking state.
        if (location == null) return null;

        // Always re-check if group changed
        boolean groupChanged = groupId != null && !groupId.equals(lastGroupId);

        // Only re-check if we've moved far enough (or group changed)
        if (!groupChanged && lastCheckedLocation != null) {
            // This is skipped when the group changed. A null groupId never counts as a change, so
            // leaving a group only takes effect on the next distance-triggered region change or a
            // forceCheck.
            float dist = location.distanceTo(lastCheckedLocation);
            if (dist < REGION_CHECK_DISTANCE_M) {
                return null; // Not enough movement, skip
            }
        }

        // With no previous region, this falls back to plain first-match detection with no
        // hysteresis.
        String region = detectRegionSticky(
                location.getLatitude(), location.getLongitude(), lastRegion);

        // A group change alone still returns settings, so the hashed channel is recomputed even
        // when the region is unchanged.
        if (!region.equals(lastRegion) || groupChanged) {
            lastRegion = region;
            lastCheckedLocation = location;
            lastGroupId = groupId;

            return getSettingsForRegion(region, groupId);
        }

        // The baseline moves even when nothing changed, so the next check needs another 50 km from
        // here.
        lastCheckedLocation = location;
        return null;
    }

    /**
     * Returns the region settings that correspond to the last known region.
     *
     * @return RegionSettings for the last known region, or null if never detected
     */
    public RegionSettings expectedSettings() {
        if (lastRegion == null) return null;
        return getSettingsForRegion(lastRegion, lastGroupId);
    }

    /**
     * Seeds the last known region WITHOUT running GPS detection.
     * Only sets the region if currently unknown (lastRegion == null)
     * AND the provided region is valid (non-null, non-empty).
     * Calling with a null/empty region is a no-op.
     */
    public void seedLastRegion(String region, String groupId) {
        // A seed never overwrites a region already detected or seeded. The name is not checked
        // against the box table; an unknown name gets EU868 settings and no hysteresis, because
        // boxFor returns null.
        if (region != null && !region.isEmpty() && lastRegion == null) {
            lastRegion = region;
            if (lastGroupId == null) {
                lastGroupId = groupId;
            }
        }
    }

    /**
     * Returns the last detected/seeded region name without running any detection.
     */
    public String getLastRegion() {
        return lastRegion;
    }

    /**
     * Forces GPS-based region detection regardless of distance moved.
     * Updates internal tracking so subsequent checkAndUpdate() won't re-trigger.
     *
     * @return RegionSettings for the detected region, or null if location is null
     */
    public RegionSettings forceCheck(Location location, String groupId) {
        if (location == null) return null;

        String region = detectRegionSticky(
                location.getLatitude(), location.getLongitude(), lastRegion);

        // Unlike checkAndUpdate, this always returns settings, even when the region and group are
        // unchanged.
        lastRegion = region;
        lastCheckedLocation = location;
        lastGroupId = groupId;

        return getSettingsForRegion(region, groupId);
    }

    /**
     * Returns the region name for the given GPS coordinates.
     * First match wins for overlapping areas.
     */
    static String detectRegion(double lat, double lon) {
        // Order matters. The KR920 box lies inside the AS923_JP box, and RU864 overlaps EU868 for
        // lon 40 to 45, so the earlier entry wins. For example, (37, 127) gives KR920 and (50, 42)
        // gives RU864.
        for (RegionBox box : REGION_BOXES) {
            if (box.contains(lat, lon)) {
                return box.name;
            }
        }
        // "DEFAULT" has no box, and getSettingsForRegion maps it to EU868 settings.
        return "DEFAULT";
    }

    /**
     * Sticky detection: only switches regions when the candidate is at least
     * {@link #REGION_SWITCH_BUFFER_KM} km deep into its box, AND the previous
     * region is at least the same buffer away from the point, or holds it in an
     * overlap where the candidate comes first.
     */
    static String detectRegionSticky(double lat, double lon, String previous) {
        String candidate = detectRegion(lat, lon);
        // A null previous or a match skips hysteresis, so the first detection is immediate.
        if (previous == null || candidate.equals(previous)) return candidate;

        // If the rider is just outside the previous region's box, within the buffer, stay put.
        RegionBox prevBox = boxFor(previous);
        // This step is skipped when previous has no box, such as "DEFAULT", and when the point is
        // inside it, as in Korea after Japan, where the depth check below decides. Example: a point
        // 0.2° of latitude past the edge is 22.3 km out, which is under 30, so the previous region
        // is kept.
        if (prevBox != null && !prevBox.contains(lat, lon)
                && distanceOutsideBoxKm(lat, lon, prevBox) < REGION_SWITCH_BUFFER_KM) {
            return previous;
        }
        // If the rider hasn't penetrated the candidate's box by the buffer yet, stay put too.
        RegionBox candBox = boxFor(candidate);
        // Every box in the table is at least 60 km across, since the point must be 30 km from the
        // nearest edge of the candidate box. A "DEFAULT" candidate has no box and is adopted once
        // the point is 30 km outside the previous box.
        if (candBox != null && depthInsideBoxKm(lat, lon, candBox) < REGION_SWITCH_BUFFER_KM) {
            return previous;
        }
        return candidate;
    }

    /**
     * This returns null for "DEFAULT" and for any name not in REGION_BOXES.
     */
    private static RegionBox boxFor(String name) {
        if (name == null) return null;
        for (RegionBox b : REGION_BOXES) if (b.name.equals(name)) return b;
        return null;
    }

    /**
     * 0 when the point is inside the box, otherwise the larger of the latitude and
     * longitude offsets from the box edge, in kilometres. Uses a flat-earth approximation
     * that is accurate enough within tens of km.
     */
    private static double distanceOutsideBoxKm(double lat, double lon, RegionBox b) {
        double dlat = (lat < b.latMin) ? (b.latMin - lat)
                : (lat > b.latMax) ? (lat - b.latMax) : 0.0;
        double dlon = (lon < b.lonMin) ? (b.lonMin - lon)
                : (lon > b.lonMax) ? (lon - b.lonMax) : 0.0;
        // The larger offset is used, so a point past a corner is judged by its worse axis. At lat
        // 60, 1° of longitude is 111.32 × 0.5 = 55.66 km.
        return Math.max(degLatKm(dlat), degLonKm(dlon, lat));
    }

    /**
     * Distance from the point to the nearest box edge, BUT only while the point is
     * inside the box. Returns 0 if the point is outside the box. Used to verify
     * that the candidate you're about to adopt isn't just a 1km nibble.
     */
    private static double depthInsideBoxKm(double lat, double lon, RegionBox b) {
        if (!b.contains(lat, lon)) return 0.0;
        // Depth is measured to the nearest of the four edges, so the min is taken on both axes and
        // then across them.
        double lat_from_edge = Math.min(lat - b.latMin, b.latMax - lat);
        double lon_from_edge = Math.min(lon - b.lonMin, b.lonMax - lon);
        return Math.min(degLatKm(lat_from_edge), degLonKm(lon_from_edge, lat));
    }

    /** Degrees of latitude → kilometres. Constant across the globe (~111.32 km/deg). */
    private static double degLatKm(double lat_deg) {
        return lat_deg * 111.32;
    }

    /**
     * Degrees of longitude → kilometres at the given latitude. Shrinks towards 0 at the poles.
     */
    private static double degLonKm(double lon_deg, double lat) {
        // Example: at lat 37, 0.3° of longitude is about 0.3 × 111.32 × 0.799 ≈ 26.7 km.
        return lon_deg * 111.32 * Math.cos(Math.toRadians(lat));
    }

    /**
     * Returns LoRa settings for a given region.
     * If groupId is non-null/non-empty, a deterministic channel is assigned based on group_name.
     */
    static RegionSettings getSettingsForRegion(String region, String groupId) {
        int channel;

        // Group channel assignment — deterministic from group_name
        if (groupId != null && !groupId.isEmpty()) {
            // An empty groupId counts as no group. "DEFAULT" and unknown regions use the 14–22
            // range, the same as EU868.
            channel = getChannelForGroup(region, groupId);
        } else {
            // Each ungrouped channel lies inside the same region's group range, such as 70 within
            // 68–73.
            channel = switch (region) {
                case "KR920"    -> 70;
                case "AS923_JP" -> 70;
                case "IN865"    -> 15;
                case "AU915"    -> 65;
                case "BR915"    -> 65;
                case "US915"    -> 65;
                case "RU864"    -> 18;
                default         -> 18;
            };
        }

        // Any unlisted name, including "DEFAULT", produces a settings object whose region is
        // "EU868". Every region uses power 0 and lbt false.
        return switch (region) {
            case "KR920" -> new RegionSettings("KR920", channel, 0, false, "Korea 920MHz");
            case "AS923_JP" -> new RegionSettings("AS923_JP", channel, 0, false, "Japan 920MHz");
            case "IN865" -> new RegionSettings("IN865", channel, 0, false, "India 865MHz");
            case "AU915" -> new RegionSettings("AU915", channel, 0, false, "Australia 915MHz");
            case "BR915" -> new RegionSettings("BR915", channel, 0, false, "Brazil 915MHz");
            case "US915" -> new RegionSettings("US915", channel, 0, false, "US/Canada 915MHz");
            case "RU864" -> new RegionSettings("RU864", channel, 0, false, "Russia 868MHz");
            default -> new RegionSettings("EU868", channel, 0, false, "EU 868MHz");
        };
    }

    /**
     * Groups get a deterministic channel within a region-specific range,
     * giving distinct channels per group.
     *
     *   IN865:  channels 15-18
     *   KR920:  channels 68-73
     *   AS923:  channels 68-73
     *   AU915:  channels 53-77
     *   BR915:  channels 53-77
     *   US915:  channels 53-77
     *   EU868, RU864, default: channels 14-22
     */
    static int getChannelForGroup(String region, String groupId) {
        int baseChannel;
        int maxChannel;

        switch (region) {
            case "KR920":
            case "AS923_JP":
                baseChannel = 68;
                maxChannel = 73;
                break;

            case "IN865":
                baseChannel = 15;
                maxChannel = 18;
                break;

            case "AU915":
            case "US915":
            case "BR915":
                baseChannel = 53;
                maxChannel = 77;
                break;

            default:
                baseChannel = 14;
                maxChannel = 22;
                break;
        }

        int range = maxChannel - baseChannel + 1;
        // Masking the sign bit keeps the value non-negative before the modulo, where Math.abs
        // would fail on Integer.MIN_VALUE. String.hashCode is fixed by the Java spec, so every
        // device derives the same channel. Example for KR920: range = 73 − 68 + 1 = 6, so offsets
        // 0..5 map to channels 68..73. Different groups can still share a channel, and IN865 has
        // only 4 channels.
        int hashOffset = (groupId.hashCode() & 0x7FFFFFFF) % range;
        return baseChannel + hashOffset;
    }

    public static class RegionSettings {
        public final String region;
        public final int channel;
        public final int power;
        public final boolean lbt; // listen before transmit
        public final String description;

        public RegionSettings(String region, int channel, int power, boolean lbt, String description) {
            this.region = region;
            this.channel = channel;
            this.power = power;
            this.lbt = lbt;
            this.description = description;
        }
    }

    private static final class RegionBox {
        final String name;
        final double latMin, latMax, lonMin, lonMax;

        RegionBox(String name, double latMin, double latMax, double lonMin, double lonMax) {
            this.name = name;
            this.latMin = latMin;
            this.latMax = latMax;
            this.lonMin = lonMin;
            this.lonMax = lonMax;
        }

        boolean contains(double lat, double lon) {
            return lat >= latMin && lat <= latMax && lon >= lonMin && lon <= lonMax;
        }
    }
}
