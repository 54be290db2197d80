/*
 * Supplies a fixed set of Catalan municipality outlines. Each outline is a rectangle of four
 * corners plus its first point repeated. The list is built on the first call to load and then
 * shared.
 */
package com.renvaren.dmdplayground.map.fire;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Outlines of Catalan municipalities, keyed by CODIMUNI (the six-digit code the Pla Alfa
 * levels use), for the municipal danger wash.
 *
 * Coarse outlines of a few municipalities only (not survey boundaries); municipalities
 * not listed here are not painted.
 */
public final class CatalunyaBoundaries {

    /** Un municipi: CODIMUNI, nom i anells exteriors plans [lon0, lat0, lon1, lat1, ...]. */
    public static final class Municipi {
        public final String codi;
        public final String nom;
        public final List<double[]> rings = new ArrayList<>();

        /**
         * The ring arrays are stored as given, not copied, in the order passed.
         */
        Municipi(String codi, String nom, double[]... rings) {
            this.codi = codi;
            this.nom = nom;
            Collections.addAll(this.rings, rings);
        }
    }

    /**
     * Built lazily under the class lock in load and never reset, so every caller gets the same
     * list.
     */
    private static List<Municipi> all;

    private CatalunyaBoundaries() {}

    /** Tots els municipis coneguts; es construeix un sol cop. */
    public static synchronized List<Municipi> load(Context context) {
        if (all == null) {
            List<Municipi> l = new ArrayList<>();
            // Each ring lists lon, lat pairs and closes by repeating its first corner, five points
            // in all.
            l.add(new Municipi("080193", "Barcelona",
                    new double[]{2.07, 41.32, 2.23, 41.32, 2.23, 41.47, 2.07, 41.47, 2.07, 41.32}));
            l.add(new Municipi("170792", "Girona",
                    new double[]{2.77, 41.94, 2.87, 41.94, 2.87, 42.02, 2.77, 42.02, 2.77, 41.94}));
            l.add(new Municipi("251207", "Lleida",
                    new double[]{0.53, 41.56, 0.70, 41.56, 0.70, 41.70, 0.53, 41.70, 0.53, 41.56}));
            l.add(new Municipi("431482", "Tarragona",
                    new double[]{1.16, 41.08, 1.34, 41.08, 1.34, 41.18, 1.16, 41.18, 1.16, 41.08}));
            // Only the list is read-only. The Municipi objects' ring lists and arrays can still be
            // changed.
            all = Collections.unmodifiableList(l);
        }
        return all;
    }
}
