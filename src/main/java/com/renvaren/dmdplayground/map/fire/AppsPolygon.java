/*
 * Holds one APPS zone's register fields and its outlines, and answers point-in-zone queries. The
 * parser feeds addPolygon with flat lon/lat rings, and each call stores the rings and widens the
 * bounding box. contains first rejects any point outside that box, then handles each polygon in
 * turn: it flips an inside flag for every ring whose crossing test is odd, and it accepts on the
 * first polygon that ends inside. With no polygon added the bounds stay inverted, with min above
 * max, so the box check rejects every point.
 */
package com.renvaren.dmdplayground.map.fire;

import java.util.ArrayList;
import java.util.List;

/**
 * One ICNF APPS zone (Área Prioritária de Prevenção e Segurança) with its register
 * attributes and outline, as read by {@link AppsRepository}.
 *
 * Coordinates are WGS84. Rings are flat [lon0, lat0, lon1, lat1, ...] arrays, and
 * {@link #contains(double, double)} takes longitude first (x before y).
 */
public class AppsPolygon {
    /**
     * Feature id. When it is null the repository keys the zone by dico plus an identity hash, so
     * zones without an id are never merged.
     */
    public String id;
    /** Four-digit municipality code (DICO), e.g. "1106". */
    public String dico;
    public String municipio;
    public String distrito;
    public String nomeApps;
    public String perigosidade;
    /** True when the zone's art_68c text starts with "Aplicam" (circulation rules apply). */
    public boolean art68c;
    /** Bounds start inverted so the first vertex sets all four. */
    public double minLat = 90, maxLat = -90, minLon = 180, maxLon = -180;

    /** Polygons of this zone, each a list of flat rings (exterior first, then holes). */
    final List<double[][]> polygons = new ArrayList<>();

    /** Adds one polygon (exterior ring first) and grows the bounding box. */
    void addPolygon(double[][] rings) {
        // An empty polygon is skipped entirely, so it neither joins the list nor moves the bounds.
        if (rings.length == 0) return;
        polygons.add(rings);
        for (double[] ring : rings) {
            // i + 1 < length stops at the last full pair, so an odd trailing value is ignored.
            for (int i = 0; i + 1 < ring.length; i += 2) {
                if (ring[i] < minLon) minLon = ring[i];
                if (ring[i] > maxLon) maxLon = ring[i];
                if (ring[i + 1] < minLat) minLat = ring[i + 1];
                if (ring[i + 1] > maxLat) maxLat = ring[i + 1];
            }
        }
    }

    /** Point-in-zone test; x (longitude) first. */
    public boolean contains(double lon, double lat) {
        // Cheap reject before the ray cast.
        if (lon < minLon || lon > maxLon || lat < minLat || lat > maxLat) return false;
        for (double[][] poly : polygons) {
            boolean inside = false;
            // Even-odd across the rings of one polygon, so a point in a hole is outside.
            for (double[] ring : poly) if (ZfeZones.Zone.ringCrossesOdd(ring, lon, lat)) inside = !inside;
            // Polygons are alternatives, so the first one that contains the point is enough.
            if (inside) return true;
        }
        return false;
    }
}
