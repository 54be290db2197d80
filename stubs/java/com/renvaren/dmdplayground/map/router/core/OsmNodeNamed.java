// Stand-in for the offline routing engine (the embedded BRouter-style engine, not served):
// a plain replacement with only the members the app calls.
package com.renvaren.dmdplayground.map.router.core;

/**
 * A named point of a route request ("from", "via&lt;i&gt;", "to") or a node of a found track.
 * Coordinates are micro-degrees shifted to be non-negative: ilon = (lon + 180) * 1e6,
 * ilat = (lat + 90) * 1e6.
 */
public class OsmNodeNamed {

    public String name;
    public int ilon;
    public int ilat;

    public OsmNodeNamed() {
    }

    OsmNodeNamed(int ilon, int ilat) {
        this.ilon = ilon;
        this.ilat = ilat;
    }

    double lon() {
        return ilon / 1e6 - 180.0;
    }

    double lat() {
        return ilat / 1e6 - 90.0;
    }
}
