/*
 * Holds one turn instruction at a fixed position, plus optional details that are filled in later
 * through setters: road labels, sign and surface metadata, lane turns, speed limit, noise flags
 * and the nearby points used for bearings. Position and instruction text are fixed at
 * construction, and everything else is mutable and starts unset. Each type marks "unset" with its
 * own sentinel: null for strings and the lane list, NaN for coordinates and angles, and -1 for
 * speed. Each has* method tests for that sentinel rather than a separate flag. getType turns the
 * free instruction text into an enum, while isEnriched and getFormattedRoadDisplay summarise the
 * road and metadata fields.
 */
package com.renvaren.dmdplayground.map.gpx;

import java.util.List;

/**
 * A point on the route where a turn instruction should be displayed.
 */
public class InstructionPoint {
    /**
     * Position and instruction text are final and set only by the constructor, so an instruction
     * cannot move after it is created.
     */
    private final double lat;
    private final double lon;
    private final String instruction;

    // Road descriptor for display
    private String roadName;
    private String roadRef;

    // Instruction metadata
    private String destination;
    private String destinationRef;
    private String junctionRef;
    private String surface;
    private String tracktype;
    private boolean unpaved;
    private boolean stopSign;
    private boolean giveWay;
    /**
     * This stays NaN until a setter supplies an angle, and hasRoundaboutTurnAngle reports whether
     * one is set; passing NaN to the setter clears it again.
     */
    private double roundaboutTurnAngleDeg = Double.NaN;

    // Intersection geometry for bearing computation; NaN means not set
    private double approachLat = Double.NaN;
    private double approachLon = Double.NaN;
    private double farApproachLat = Double.NaN;
    private double farApproachLon = Double.NaN;
    private double onwardLat = Double.NaN;
    private double onwardLon = Double.NaN;
    private double onwardAnchorLat = Double.NaN;  // segment start for onward bearing span
    private double onwardAnchorLon = Double.NaN;
    private double exitLat = Double.NaN;
    private double exitLon = Double.NaN;
    private double exitBearing = Double.NaN;

    // Lane guidance
    private List<String> laneTurns;

    // Topology / noise flags
    private boolean passthrough;
    private boolean slightTurnNoise;
    private boolean clusteredNoise;

    // Speed limit; -1 when unknown
    private int maxSpeed = -1;

    /**
     * The instruction text may be null, in which case getType reports UNKNOWN.
     */
    public InstructionPoint(double lat, double lon, String instruction) {
        this.lat = lat;
        this.lon = lon;
        this.instruction = instruction;
    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }

    public String getInstruction() {
        return instruction;
    }

    public String getRoadName() {
        return roadName;
    }

    public void setRoadName(String roadName) {
        this.roadName = roadName;
    }

    public String getRoadRef() {
        return roadRef;
    }

    public void setRoadRef(String roadRef) {
        this.roadRef = roadRef;
    }

    // Metadata getters/setters
    public String getDestination() {
        return destination;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    public String getDestinationRef() {
        return destinationRef;
    }

    public void setDestinationRef(String destinationRef) {
        this.destinationRef = destinationRef;
    }

    public String getJunctionRef() {
        return junctionRef;
    }

    public void setJunctionRef(String junctionRef) {
        this.junctionRef = junctionRef;
    }

    public String getSurface() {
        return surface;
    }

    public void setSurface(String surface) {
        this.surface = surface;
    }

    public String getTracktype() {
        return tracktype;
    }

    public void setTracktype(String tracktype) {
        this.tracktype = tracktype;
    }

    public boolean isUnpaved() {
        return unpaved;
    }

    public void setUnpaved(boolean unpaved) {
        this.unpaved = unpaved;
    }

    public boolean hasStopSign() {
        return stopSign;
    }

    public void setStopSign(boolean stopSign) {
        this.stopSign = stopSign;
    }

    public boolean hasGiveWay() {
        return giveWay;
    }

    public void setGiveWay(boolean giveWay) {
        this.giveWay = giveWay;
    }

    public double getRoundaboutTurnAngleDeg() {
        return roundaboutTurnAngleDeg;
    }

    public void setRoundaboutTurnAngleDeg(double roundaboutTurnAngleDeg) {
        this.roundaboutTurnAngleDeg = roundaboutTurnAngleDeg;
    }

    public boolean hasRoundaboutTurnAngle() {
        return !Double.isNaN(roundaboutTurnAngleDeg);
    }

    // Approach point getters/setters
    public double getApproachLat() { return approachLat; }
    public double getApproachLon() { return approachLon; }
    /**
     * Each geometry point is a lat/lon pair written together by one setter; passing NaN for either
     * half makes the matching has* method return false again.
     */
    public void setApproachPoint(double lat, double lon) {
        this.approachLat = lat;
        this.approachLon = lon;
    }
    public boolean hasApproachPoint() {
        return !Double.isNaN(approachLat) && !Double.isNaN(approachLon);
    }

    // Far approach point getters/setters
    public double getFarApproachLat() { return farApproachLat; }
    public double getFarApproachLon() { return farApproachLon; }
    public void setFarApproachPoint(double lat, double lon) {
        this.farApproachLat = lat;
        this.farApproachLon = lon;
    }
    public boolean hasFarApproachPoint() {
        return !Double.isNaN(farApproachLat) && !Double.isNaN(farApproachLon);
    }

    // Onward point getters/setters
    public double getOnwardLat() { return onwardLat; }
    public double getOnwardLon() { return onwardLon; }
    public void setOnwardPoint(double lat, double lon) {
        this.onwardLat = lat;
        this.onwardLon = lon;
    }
    public boolean hasOnwardPoint() {
        return !Double.isNaN(onwardLat) && !Double.isNaN(onwardLon);
    }

    // Segment start anchor for onward bearing span
    public double getOnwardAnchorLat() { return onwardAnchorLat; }
    public double getOnwardAnchorLon() { return onwardAnchorLon; }
    public void setOnwardAnchor(double lat, double lon) {
        this.onwardAnchorLat = lat;
        this.onwardAnchorLon = lon;
    }
    public boolean hasOnwardAnchor() {
        return !Double.isNaN(onwardAnchorLat) && !Double.isNaN(onwardAnchorLon);
    }

    // Exit point getters/setters
    public double getExitLat() { return exitLat; }
    public double getExitLon() { return exitLon; }
    public double getExitBearing() { return exitBearing; }
    public void setExitPoint(double lat, double lon, double bearing) {
        this.exitLat = lat;
        this.exitLon = lon;
        this.exitBearing = bearing;
    }
    /**
     * Only the coordinates are tested, so getExitBearing can still be NaN when this returns true.
     */
    public boolean hasExitPoint() {
        return !Double.isNaN(exitLat) && !Double.isNaN(exitLon);
    }

    public List<String> getLaneTurns() {
        return laneTurns;
    }

    /**
     * The list is kept as the same reference the caller passed, so later changes to it show
     * through; null and an empty list both count as "no lanes" in hasLaneTurns.
     */
    public void setLaneTurns(List<String> laneTurns) {
        this.laneTurns = laneTurns;
    }

    public boolean hasLaneTurns() {
        return laneTurns != null && !laneTurns.isEmpty();
    }

    public boolean isPassthrough() {
        return passthrough;
    }

    /**
     * These three flags default to false and have no effect anywhere inside this class.
     */
    public void setPassthrough(boolean passthrough) {
        this.passthrough = passthrough;
    }

    public boolean isSlightTurnNoise() {
        return slightTurnNoise;
    }

    public void setSlightTurnNoise(boolean slightTurnNoise) {
        this.slightTurnNoise = slightTurnNoise;
    }

    public boolean isClusteredNoise() {
        return clusteredNoise;
    }

    public void setClusteredNoise(boolean clusteredNoise) {
        this.clusteredNoise = clusteredNoise;
    }

    public int getMaxSpeed() {
        return maxSpeed;
    }

    public void setMaxSpeed(int maxSpeed) {
        this.maxSpeed = maxSpeed;
    }

    public boolean hasMaxSpeed() {
        // Only strictly positive limits count, so both the -1 default and an explicit 0 read as
        // unknown.
        return maxSpeed > 0;
    }

    /**
     * Whether this turn has at least one enrichment field set (road name/ref,
     * destination, surface, tracktype, stop/give-way, lanes, maxspeed).
     */
    public boolean isEnriched() {
        // destinationRef, junctionRef, unpaved, the roundabout angle, the geometry points and the
        // noise flags do not make a turn enriched. A string field set to "" still counts, because
        // only null is tested here.
        return roadName != null
                || roadRef != null
                || destination != null
                || surface != null
                || tracktype != null
                || stopSign
                || giveWay
                || hasLaneTurns()
                || hasMaxSpeed();
    }

    /**
     * One-line road text for display. Combines ref with name ("ref · name"),
     * or uses whichever field is set; null when neither is.
     */
    public String getFormattedRoadDisplay() {
        // Unlike isEnriched, empty strings count as missing here. For example, ref "A1" with name
        // "Main St" gives "A1 · Main St", while ref "" with name "Main St" gives just "Main St".
        boolean hasRef = roadRef != null && !roadRef.isEmpty();
        boolean hasName = roadName != null && !roadName.isEmpty();
        if (hasRef && hasName) {
            return roadRef + " \u00b7 " + roadName;
        }
        if (hasRef) {
            return roadRef;
        }
        if (hasName) {
            return roadName;
        }
        return null;
    }

    public InstructionType getType() {
        // The null check must come first because a switch on a null String throws
        // NullPointerException.
        if (instruction == null) return InstructionType.UNKNOWN;
        // Matching is exact and case-sensitive, so "Left" or " left" fall through to UNKNOWN;
        // three separate spellings all map to DESTINATION.
        switch (instruction) {
            case "left": return InstructionType.LEFT;
            case "right": return InstructionType.RIGHT;
            case "slight left": return InstructionType.SLIGHT_LEFT;
            case "slight right": return InstructionType.SLIGHT_RIGHT;
            case "sharp left": return InstructionType.SHARP_LEFT;
            case "sharp right": return InstructionType.SHARP_RIGHT;
            case "keep left": return InstructionType.KEEP_LEFT;
            case "keep right": return InstructionType.KEEP_RIGHT;
            case "u-turn": return InstructionType.U_TURN;
            case "straight": return InstructionType.STRAIGHT;
            case "exit right": return InstructionType.EXIT_RIGHT;
            case "exit left": return InstructionType.EXIT_LEFT;
            case "destination":
            case "finish":
            case "Route Destination": return InstructionType.DESTINATION;
        }
        // Roundabout instructions start with "Take exit"
        if (instruction.startsWith("Take exit")) return InstructionType.ROUNDABOUT;
        return InstructionType.UNKNOWN;
    }

    public enum InstructionType {
        LEFT, RIGHT, SLIGHT_LEFT, SLIGHT_RIGHT,
        SHARP_LEFT, SHARP_RIGHT, KEEP_LEFT, KEEP_RIGHT,
        U_TURN, ROUNDABOUT, STRAIGHT,
        EXIT_RIGHT, EXIT_LEFT, DESTINATION, UNKNOWN
    }
}
