package com.renvaren.dmdplayground.map.gpx;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents a loaded GPX route with a name, ordered list of points, and display color.
 */
public class GpxRoute {
    private final String name;
    private final List<GpxPoint> points;
    private List<GpxPoint> calculatedPoints;
    private List<InstructionPoint> instructionPoints;
    private String color;
    private String routingProfile;
    private String adventureSettings; // adventure-mode settings, or null
    private boolean visible = true;
    private String originalRoutingProfile;
    private String foreignRoutingProfile;
    private String userColor = null; // User-set color override, or null
    private boolean reversed = false; // User manually reversed this route leg
    private boolean progressLocked = false;
    private boolean startIsRiderFix = false; // When true, startPoint was overridden to the rider's current position
    // Set when the route calculation failed for this leg, with an optional reason.
    private boolean calcFailed = false;
    private String calcFailReason = null;

    private PreRenderedData preRendered;

    // Hash of the pre-rendered block from which calculatedPoints were last baked.
    // Empty until a hash is stamped.
    private String serverBakedHash = "";

    // Total router-reported time in seconds for this route; -1 = "not computed".
    private double routerTotalTimeSec = -1;

    public GpxRoute(String name, List<GpxPoint> points, String color, String routingProfile) {
        this.name = name;
        // The caller's list is kept by reference, not copied, so later changes to it show up here.
        // Null becomes an empty list, so points is never null.
        this.points = points != null ? points : new ArrayList<>();
        this.calculatedPoints = new ArrayList<>();
        this.instructionPoints = new ArrayList<>();
        this.color = color;
        this.routingProfile = routingProfile;
    }

    public GpxRoute(String name, List<GpxPoint> points) {
        this(name, points, null, null);
    }

    public GpxRoute(String name, List<GpxPoint> points, String color) {
        this(name, points, color, null);
    }

    public String getName() {
        return name;
    }

    public List<GpxPoint> getPoints() {
        return points;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getRoutingProfile() {
        return routingProfile;
    }

    public void setRoutingProfile(String routingProfile) {
        this.routingProfile = routingProfile;
    }

    /** Adventure-mode settings. Null/empty when not in adventure mode. */
    public String getAdventureSettings() {
        return adventureSettings;
    }

    public void setAdventureSettings(String adventureSettings) {
        this.adventureSettings = adventureSettings;
    }

    /** True when this route has non-empty adventure settings. */
    public boolean isAdventureMode() {
        return adventureSettings != null && !adventureSettings.isEmpty();
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public List<GpxPoint> getCalculatedPoints() {
        return calculatedPoints;
    }

    public void setCalculatedPoints(List<GpxPoint> calculatedPoints) {
        // Null becomes an empty list, so getCalculatedPoints never returns null once the route is
        // built.
        this.calculatedPoints = calculatedPoints != null ? calculatedPoints : new ArrayList<>();
    }

    public boolean hasCalculatedRoute() {
        return calculatedPoints != null && !calculatedPoints.isEmpty();
    }

    public List<InstructionPoint> getInstructionPoints() {
        return instructionPoints;
    }

    public void setInstructionPoints(List<InstructionPoint> instructionPoints) {
        // Null becomes an empty list, as with calculatedPoints.
        this.instructionPoints = instructionPoints != null ? instructionPoints : new ArrayList<>();
    }

    public boolean hasInstructions() {
        return instructionPoints != null && !instructionPoints.isEmpty();
    }


    /**
     * Trackpoints whose {@code enabled} flag is true. Disabled points remain
     * in {@link #getPoints()}.
     */
    public List<GpxPoint> getEnabledPoints() {
        List<GpxPoint> out = new ArrayList<>();
        // The loop walks a copy of points rather than the live list. Null entries are skipped, so
        // the result never contains null.
        for (GpxPoint p : new ArrayList<>(points)) {
            if (p != null && p.isEnabled()) out.add(p);
        }
        return out;
    }

    /**
     * True when this route's startPoint was overridden to the rider's current
     * position.
     */
    public boolean isStartIsRiderFix() {
        return startIsRiderFix;
    }

    public void setStartIsRiderFix(boolean startIsRiderFix) {
        this.startIsRiderFix = startIsRiderFix;
    }

    public String getOriginalRoutingProfile() {
        return originalRoutingProfile;
    }

    public void setOriginalRoutingProfile(String originalRoutingProfile) {
        this.originalRoutingProfile = originalRoutingProfile;
    }

    public String getForeignRoutingProfile() {
        return foreignRoutingProfile;
    }

    public void setForeignRoutingProfile(String foreignRoutingProfile) {
        this.foreignRoutingProfile = foreignRoutingProfile;
    }

    /** User-set color, or null if the user hasn't overridden the default. */
    public String getUserColor() {
        return userColor;
    }

    public void setUserColor(String userColor) {
        this.userColor = userColor;
    }

    /** True after the user manually reversed this route leg's direction. */
    public boolean isReversed() {
        return reversed;
    }

    public void setReversed(boolean reversed) {
        this.reversed = reversed;
    }

    /** True when rider progress along this route is locked. */
    public boolean isProgressLocked() {
        return progressLocked;
    }

    public void setProgressLocked(boolean locked) {
        this.progressLocked = locked;
    }

    /** True when the route calculation failed. */
    public boolean isCalcFailed() {
        return calcFailed;
    }

    public void setCalcFailed(boolean calcFailed) {
        this.calcFailed = calcFailed;
    }

    /** The reason for a route-calc failure, or null. */
    public String getCalcFailReason() {
        return calcFailReason;
    }

    public void setCalcFailReason(String reason) {
        this.calcFailReason = reason;
    }

    public PreRenderedData getPreRendered() {
        return preRendered;
    }

    /**
     * Only a geometry block that carries calculated points updates serverBakedHash. Any other
     * block, or null, leaves the previous hash in place, so clearing preRendered does not clear
     * the baked hash; use setServerBakedHash for that.
     */
    public void setPreRendered(PreRenderedData preRendered) {
        this.preRendered = preRendered;
        // A geometry block that carries calculated points stamps its hash as the baked hash.
        if (preRendered != null && preRendered.isGeometryBlock() && preRendered.hasCalculatedPoints()) {
            serverBakedHash = preRendered.getHash();
        }
    }


    /**
     * Hash of the block for which {@link #getCalculatedPoints()} was last built,
     * or empty when none was stamped.
     */
    public String getServerBakedHash() {
        return serverBakedHash;
    }

    /** Stamp the hash whose block was just baked. Pass the block's hash, or empty/null to clear. */
    public void setServerBakedHash(String hash) {
        // Null is stored as empty, so serverBakedHash is never null and hasServerBakedBlock needs
        // only the emptiness test.
        this.serverBakedHash = hash == null ? "" : hash;
    }

    /** True when a non-empty server-baked hash is set. */
    public boolean hasServerBakedBlock() {
        return serverBakedHash != null && !serverBakedHash.isEmpty();
    }


    /**
     * Total router-reported time in seconds for this route, or -1 if not computed.
     */
    public double getRouterTotalTimeSec() {
        return routerTotalTimeSec;
    }

    /**
     * Pass -1 to mark the time as not computed again. No range check is made.
     */
    public void setRouterTotalTimeSec(double sec) {
        this.routerTotalTimeSec = sec;
    }


    /**
     * Sets the original index of each point that has none (negative) to its current position.
     */
    public void initializeOriginalIndices() {
        for (int i = 0; i < points.size(); i++) {
            if (points.get(i).getOriginalIndex() < 0) {
                points.get(i).setOriginalIndex(i);
            }
        }
    }
}
