package com.renvaren.dmdplayground.map.gpx;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;
import java.util.Locale;

/**
 * Pre-Rendered Data model + Geometry hash system.
 * <p>
 * Contains precomputed analysis blocks.
 * Hash validation ensures pre-rendered data matches the current track geometry
 * and routing profile. Pure data model -- no Android dependencies.
 *
 * Fields:
 * - version, hash, profile
 * - calculatedPoints (geometry + elevation)
 * - instructions (turn-by-turn)
 * - surface (per-segment surface/highway type)
 * - timing (per-segment time + speed)
 * - warnings
 * - stats (route statistics)
 */
public class PreRenderedData {

    // Geometry block metadata
    private int version = 1;
    /**
     * Both start empty rather than null, so isGeometryBlock is false until a hash is set.
     */
    private String hash = "";
    private String profile = "";

    // Geometry data
    private List<GpxPoint> calculatedPoints;

    // Analysis blocks
    private List<InstructionPoint> instructions;
    private List<SurfaceSegment> surface;
    private List<TimingSegment> timing;
    private List<Warning> warnings;
    private List<Regulation> regulations;

    // Overall stats
    private Stats stats;

    /** Construct empty -- all fields null for optional blocks. */
    public PreRenderedData() {
    }

    // --- Getters ---

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public String getProfile() {
        return profile;
    }

    public void setProfile(String profile) {
        this.profile = profile;
    }

    public List<GpxPoint> getCalculatedPoints() {
        return calculatedPoints;
    }

    /** Whether this pre-rendered data has geometry points. */
    public boolean hasCalculatedPoints() {
        // A single point counts as having no geometry; at least two points are needed.
        return calculatedPoints != null && calculatedPoints.size() >= 2;
    }

    /** Whether this pre-rendered data has a geometry block (hash present). */
    public boolean isGeometryBlock() {
        // A geometry block is recognised only by a non-empty hash, whether or not points are
        // present.
        return hash != null && !hash.isEmpty();
    }

    public void setCalculatedPoints(List<GpxPoint> calculatedPoints) {
        this.calculatedPoints = calculatedPoints;
    }

    public List<InstructionPoint> getInstructions() {
        return instructions;
    }

    public void setInstructions(List<InstructionPoint> instructions) {
        this.instructions = instructions;
    }

    public List<SurfaceSegment> getSurface() {
        return surface;
    }

    public void setSurface(List<SurfaceSegment> surface) {
        this.surface = surface;
    }

    public List<TimingSegment> getTiming() {
        return timing;
    }

    public void setTiming(List<TimingSegment> timing) {
        this.timing = timing;
    }

    public List<Warning> getWarnings() {
        return warnings;
    }

    public void setWarnings(List<Warning> warnings) {
        this.warnings = warnings;
    }

    public List<Regulation> getRegulations() {
        return regulations;
    }

    public void setRegulations(List<Regulation> regulations) {
        this.regulations = regulations;
    }

    /** Whether this pre-rendered data has regulations (speed cameras, maxspeed, etc.). */
    public boolean hasRegulations() {
        // An empty list is treated the same as no regulations.
        return regulations != null && !regulations.isEmpty();
    }

    public Stats getStats() {
        return stats;
    }

    public void setStats(Stats stats) {
        this.stats = stats;
    }

    // ========== HASH SYSTEM ==========

    /**
     * Compute geometry hash from raw points + routing profile.
     * Algorithm: SHA-256 truncated to 16 hex chars, prefixed with "sha256:".
     * <p>
     * Format: "sha256:" + first 16 hex chars of SHA-256 digest of:
     * "lat1,lon1;lat2,lon2;...;profile=PROFILE_NAME"
     * Each coordinate formatted to 6 decimal places.
     * <p>
     * Returns empty string if points is null/empty.
     *
     * @param points      List of GpxPoints with lat/lon coordinates
     * @param profileName Routing profile name (e.g. "gpx-match-any", "offroad-easy")
     * @return Hash string like "sha256:xxxxxxxxxxxxxxxx", or empty if no points
     */
    public static String computeHash(List<GpxPoint> points, String profileName) {
        if (points == null || points.isEmpty()) {
            return "";
        }

        // Build points string: "lat1,lon1;lat2,lon2;..."
        StringBuilder pointsStr = new StringBuilder();
        for (int i = 0; i < points.size(); i++) {
            if (i > 0) {
                pointsStr.append(';');
            }
            GpxPoint p = points.get(i);
            // Locale.US keeps '.' as the decimal separator on every device, so the same points
            // always hash the same. Values are rounded to 6 places, so 45.1234567 becomes
            // "45.123457".
            pointsStr.append(String.format(Locale.US, "%.6f,%.6f", p.getLat(), p.getLon()));
        }

        // Append profile
        pointsStr.append(";profile=");
        // A null profile and an empty profile give the same input and therefore the same hash.
        if (profileName != null) {
            pointsStr.append(profileName);
        }

        String input = pointsStr.toString();

        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hashBytes = digest.digest(input.getBytes(StandardCharsets.UTF_8));

            // Convert to hex and take first 16 chars of the hex string
            // (not first 16 bytes of the digest).
            StringBuilder hex = new StringBuilder();
            for (byte b : hashBytes) {
                // Two lowercase hex digits per byte, so the 16 characters kept below come from the
                // first 8 bytes of the digest.
                hex.append(String.format("%02x", b));
            }

            // The result is always 23 characters: the 7-character prefix plus 16 hex digits.
            return "sha256:" + hex.substring(0, 16);
        } catch (Exception e) {
            // SHA-256 should always be available on Android/JVM
            return "";
        }
    }

    /**
     * Check if the stored hash matches the current points + stored profile.
     * Returns false if hash is empty, null, or doesn't match.
     *
     * @param points      Current geometry points
     * @param profileName Current routing profile name
     * @return true if hash matches (pre-rendered data is valid for these points/profile)
     */
    public boolean isValidFor(List<GpxPoint> points, String profileName) {
        // Data without a stored hash is never valid for any geometry.
        if (hash == null || hash.isEmpty()) {
            return false;
        }
        // Soft profile matching: accept hash if base profile family matches.
        // The hash itself is recomputed with the stored profile name.
        String currentBase = baseProfileFamily(profileName);
        String storedBase = baseProfileFamily(profile);
        // The family check is skipped when either name has no known family; in that case only the
        // geometry decides.
        if (currentBase != null && storedBase != null && !currentBase.equals(storedBase)) {
            return false;
        }
        // The hash is rebuilt with the stored profile, not profileName, so the caller's profile
        // only matters through the family check above.
        String currentHash = computeHash(points, profile);
        return this.hash.equals(currentHash);
    }

    /**
     * Extract a normalized profile family name for hash comparison.
     * Profiles in the same family (with different suffixes) map to the same name.
     *
     * Examples: "offroad-easy" -> "offroad-easy", "offroad" -> "offroad-medium",
     *           "road-fast" -> "road-fast", "gpx-match-any-safe" -> "match-any"
     */
    public static String baseProfileFamily(String name) {
        // Returning null turns off the family check in isValidFor for this name.
        if (name == null || name.isEmpty()) return null;
        // Road profiles: road-fast, road-fun are distinct families
        if (name.startsWith("road-fast")) return "road-fast";
        if (name.startsWith("road-fun")) return "road-fun";
        // Offroad: group easy/hard/medium variants
        if (name.startsWith("offroad")) {
            // "easy" is checked before "hard", so a name containing both maps to easy. Any other
            // offroad name, including plain "offroad", falls to medium.
            if (name.contains("easy")) return "offroad-easy";
            if (name.contains("hard")) return "offroad-hard";
            return "offroad-medium";
        }
        // Adventure: single variant
        if (name.startsWith("adventure")) return "adventure";
        // GPX-Match-Any: all variants share same geometry
        if (name.startsWith("gpx-match-any") || name.startsWith("match-any")) return "match-any";
        return null;
    }

    // ========== STATS ==========

    /**
     * Route statistics summary.
     */
    public static class Stats {
        public double dist;      // total distance in meters
        public double gain;      // total elevation gain in meters
        public double loss;      // total elevation loss in meters
        public double eleMin;    // minimum elevation in meters
        public double eleMax;    // maximum elevation in meters
        public double time;      // estimated travel time in seconds
        public int paved;     // percentage of route on paved surfaces
        public double maxSlope;  // maximum slope percentage
        public double minSlope;  // minimum slope percentage

        public Stats() {
        }

        public Stats(double dist, double gain, double loss, double eleMin, double eleMax,
                     double time, int paved, double maxSlope, double minSlope) {
            this.dist = dist;
            this.gain = gain;
            this.loss = loss;
            this.eleMin = eleMin;
            this.eleMax = eleMax;
            this.time = time;
            this.paved = paved;
            this.maxSlope = maxSlope;
            this.minSlope = minSlope;
        }
    }

    // ========== TIMING SEGMENT ==========

    /**
     * Per-segment timing data.
     */
    public static class TimingSegment {
        public int startIdx;
        public int endIdx;
        public double timeSec;    // estimated time in this segment (seconds)
        public double speedKmh;   // computed speed in this segment (km/h)

        public TimingSegment(int startIdx, int endIdx, double timeSec, double speedKmh) {
            this.startIdx = startIdx;
            this.endIdx = endIdx;
            this.timeSec = timeSec;
            this.speedKmh = speedKmh;
        }
    }

    // ========== SURFACE SEGMENT ==========

    /**
     * Per-segment surface data.
     */
    public static class SurfaceSegment {
        public int startIdx;
        public int endIdx;
        public String surface;        // "tarmac", "gravel", etc. -- nullable
        public String highway;        // "primary", "track", etc. -- nullable
        public boolean isPaved;

        public SurfaceSegment(int startIdx, int endIdx, String surface, String highway, boolean isPaved) {
            this.startIdx = startIdx;
            this.endIdx = endIdx;
            this.surface = surface;
            this.highway = highway;
            this.isPaved = isPaved;
        }
    }

    // ========== WARNING ==========

    /**
     * Warning segment along the route.
     */
    public static class Warning {
        public String type;    // warning type
        public double lat;     // latitude of warning point
        public double lon;     // longitude of warning point
        public double dist;    // distance in meters where warning occurs
        public double val;     // warning value
        public double len;     // segment length in meters

        public Warning(String type, double lat, double lon, double dist, double val, double len) {
            this.type = type;
            this.lat = lat;
            this.lon = lon;
            this.dist = dist;
            this.val = val;
            this.len = len;
        }
    }

    // ========== REGULATION ==========

    /**
     * Regulation marker.
     * Represents speed cameras, maxspeed signs, give-way, and stop signs placed along a route.
     */
    public static class Regulation {
        public String type;     // "CAMERA", "MAXSPEED", "GIVE_WAY", "STOP"
        public double lat;      // latitude of marker
        public double lon;      // longitude of marker
        public double dist;     // distance along route (meters)
        public int val;      // value, e.g. the speed limit for MAXSPEED

        public Regulation(String type, double lat, double lon, double dist, int val) {
            this.type = type;
            this.lat = lat;
            this.lon = lon;
            this.dist = dist;
            this.val = val;
        }

        public static final String TYPE_CAMERA = "CAMERA";
        public static final String TYPE_MAXSPEED = "MAXSPEED";
        public static final String TYPE_GIVE_WAY = "GIVE_WAY";
        public static final String TYPE_STOP = "STOP";
    }
}
