/*
 * Bundles a closest GeoPoint, its distance to the current location and its point index, plus a
 * backwards flag that is the only value changeable after construction.
 */
package com.renvaren.dmdplayground.map.router;

import org.oscim.core.GeoPoint;

public class CalculationRoutingPoint {
    private final GeoPoint closestPoint;
    private final double distanceToYourLocation;
    private final int pointIndex;

    /**
     * Not final, so setGoingBackwards can revise the direction after the point, distance and index
     * are fixed.
     */
    private boolean goingBackWards;

    public CalculationRoutingPoint(GeoPoint closestPoint, double distanceToYourLocation, int pointIndex, boolean goBack) {
        this.closestPoint = closestPoint;
        this.distanceToYourLocation = distanceToYourLocation;
        this.pointIndex=pointIndex;
        this.goingBackWards =goBack;
    }

    public GeoPoint getClosestGeoPoint() {
        return closestPoint;
    }

    public int getClosestPointIndex() {
        return pointIndex;
    }

    public double getDistanceToYourLocation() {
        return distanceToYourLocation;
    }

    public boolean getIsGoingBackWards() {
        return goingBackWards;
    }

    public void setGoingBackwards(boolean goingBackWards) {
        this.goingBackWards = goingBackWards;
    }
}
