package com.renvaren.dmdplayground.planner;

import java.util.UUID;

import org.oscim.core.GeoPoint;

/**
 * Editable waypoint managed by the planner. Its position and name can be
 * changed, while {@link #getId()} stays stable, also across copies.
 */
public class PlannerWaypoint {

    /**
     * Never changes; copy keeps it, so a copy is identified as the same waypoint.
     */
    private final String id;
    private GeoPoint geoPoint;
    private String name;

    public PlannerWaypoint(GeoPoint geoPoint, String name) {
        // Every call of this constructor gets a new random id.
        this(UUID.randomUUID().toString(), geoPoint, name);
    }

    public PlannerWaypoint(String id, GeoPoint geoPoint, String name) {
        this.id = id;
        this.geoPoint = geoPoint;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public GeoPoint getGeoPoint() {
        return geoPoint;
    }

    public String getName() {
        return name;
    }

    public void setGeoPoint(GeoPoint geoPoint) {
        this.geoPoint = geoPoint;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** Shallow copy with the same id. */
    public PlannerWaypoint copy() {
        // setGeoPoint or setName on either object afterwards changes only that object's own field.
        return new PlannerWaypoint(id, geoPoint, name);
    }
}
