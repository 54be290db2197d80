/*
 * Maps a point to one of a fixed set of French département outlines and exposes the list for
 * drawing. load builds the list once under the class lock. at walks the list in insertion order
 * and returns the first département whose ring test hits, so where outlines share edges the
 * earlier entry wins. at and contains take latitude first, while the rings and the crossing test
 * take longitude first.
 */
package com.renvaren.dmdplayground.map.fire;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Outlines of French départements (codes as in the Météo-France products: "13", "2A", ...),
 * for the point → département lookup and the danger wash layer.
 *
 * Coarse outlines of a few départements only (not survey boundaries); a point in France
 * outside them has no département.
 */
public final class DepartementBoundaries {

    /** One département: code, name and flat [lon0, lat0, lon1, lat1, ...] outer rings. */
    public static final class Departement {
        /**
         * Kept as text because Corsica uses 2A and 2B and codes such as 06 keep their leading
         * zero.
         */
        public final String code;
        public final String nom;
        public final List<double[]> rings = new ArrayList<>();

        Departement(String code, String nom, double[]... rings) {
            this.code = code;
            this.nom = nom;
            Collections.addAll(this.rings, rings);
        }

        /**
         * Latitude comes first here, and the arguments are swapped for the ring test. Unlike
         * AppsPolygon.contains there is no bounding-box check and no handling of holes: any ring
         * that tests odd counts as inside.
         */
        boolean contains(double lat, double lon) {
            for (double[] ring : rings) if (ZfeZones.Zone.ringCrossesOdd(ring, lon, lat)) return true;
            return false;
        }
    }

    private static List<Departement> all;

    private DepartementBoundaries() {}

    /** Département containing the point, or null. */
    public static Departement at(Context context, double lat, double lon) {
        // Linear scan in list order. A point that tests inside two outlines gets whichever one
        // load added first.
        for (Departement d : load(context)) {
            if (d.contains(lat, lon)) return d;
        }
        return null;
    }

    /** Every known département; built once and shared. */
    public static synchronized List<Departement> load(Context context) {
        if (all == null) {
            List<Departement> l = new ArrayList<>();
            l.add(new Departement("75", "Paris",
                    new double[]{2.224, 48.815, 2.470, 48.815, 2.470, 48.902, 2.224, 48.902, 2.224, 48.815}));
            l.add(new Departement("29", "Finistère",
                    new double[]{-4.80, 47.80, -3.40, 47.80, -3.40, 48.75, -4.80, 48.75, -4.80, 47.80}));
            // Bas-Rhin is an irregular six-corner ring rather than a rectangle, closed like the
            // others by repeating its first point.
            l.add(new Departement("67", "Bas-Rhin",
                    new double[]{7.00, 48.12, 7.60, 48.12, 7.80, 48.35, 8.23, 48.97, 7.95, 49.05,
                            7.05, 49.05, 7.00, 48.12}));
            l.add(new Departement("33", "Gironde",
                    new double[]{-1.26, 44.20, 0.32, 44.20, 0.32, 45.57, -1.26, 45.57, -1.26, 44.20}));
            l.add(new Departement("69", "Rhône",
                    new double[]{4.24, 45.45, 5.16, 45.45, 5.16, 46.30, 4.24, 46.30, 4.24, 45.45}));
            // Bouches-du-Rhône, Var and Alpes-Maritimes reuse corner points along their shared
            // borders, e.g. 5.67, 43.18 and 6.93, 43.40, so neighbouring outlines meet without
            // gaps.
            l.add(new Departement("13", "Bouches-du-Rhône",
                    new double[]{4.23, 43.46, 4.65, 43.35, 5.05, 43.33, 5.35, 43.21, 5.67, 43.18,
                            5.76, 43.40, 5.70, 43.60, 5.40, 43.72, 4.90, 43.80, 4.65, 43.88,
                            4.45, 43.72, 4.23, 43.46}));
            l.add(new Departement("83", "Var",
                    new double[]{5.67, 43.18, 6.00, 43.05, 6.40, 43.10, 6.93, 43.40, 6.85, 43.75,
                            6.00, 43.80, 5.70, 43.60, 5.76, 43.40, 5.67, 43.18}));
            l.add(new Departement("06", "Alpes-Maritimes",
                    new double[]{6.93, 43.40, 7.00, 43.54, 7.53, 43.78, 7.70, 44.08, 7.20, 44.26,
                            6.90, 44.40, 6.64, 44.15, 6.85, 43.75, 6.93, 43.40}));
            // The two Corsican départements share the border points 8.55, 42.10, then 8.95, 42.12,
            // then 9.45, 41.95.
            l.add(new Departement("2A", "Corse-du-Sud",
                    new double[]{8.55, 41.36, 9.30, 41.36, 9.45, 41.95, 8.95, 42.12, 8.55, 42.10,
                            8.55, 41.36}));
            l.add(new Departement("2B", "Haute-Corse",
                    new double[]{8.55, 42.10, 8.95, 42.12, 9.45, 41.95, 9.56, 42.20, 9.50, 43.03,
                            9.35, 43.03, 9.25, 42.70, 8.55, 42.38, 8.55, 42.10}));
            // Only the list is read-only. The Departement ring lists can still be changed.
            all = Collections.unmodifiableList(l);
        }
        return all;
    }
}
