/*
 * Supplies a fixed list of Portuguese municipality outlines keyed by four-digit DICO. The list is
 * built once on the first load and shared by every caller. IpmaFireDangerService.nameForDico scans
 * this list to turn a code into a name, so a municipality missing here has no name there.
 */
package com.renvaren.dmdplayground.map.fire;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Outlines of Portuguese municipalities (concelhos), keyed by the IPMA/INE DICO code,
 * for the per-municipality fire danger wash and for municipality names.
 *
 * Coarse outlines of a few municipalities only (not survey boundaries); municipalities
 * not listed here have no outline and no name.
 */
public final class ConcelhoBoundaries {

    /** One municipality: DICO, name and flat [lon0, lat0, lon1, lat1, ...] outer rings. */
    public static final class Concelho {
        /**
         * A four-digit, zero-padded code, the form AppsRepository.normDico produces, so plain
         * string equality matches it.
         */
        public final String dico;
        public final String nome;
        public final List<double[]> rings = new ArrayList<>();

        /**
         * The ring arrays are stored as given, not copied.
         */
        Concelho(String dico, String nome, double[]... rings) {
            this.dico = dico;
            this.nome = nome;
            Collections.addAll(this.rings, rings);
        }
    }

    /**
     * Built lazily under the class lock in load and never reset.
     */
    private static List<Concelho> all;

    private ConcelhoBoundaries() {}

    /** Every known municipality; built once and shared. */
    public static synchronized List<Concelho> load(Context context) {
        if (all == null) {
            List<Concelho> l = new ArrayList<>();
            // Each ring is a rectangle of lon, lat pairs closed by repeating its first corner. The
            // leading zero in codes such as 0303 must stay, because lookups compare strings.
            l.add(new Concelho("0303", "Braga",
                    new double[]{-8.52, 41.48, -8.32, 41.48, -8.32, 41.62, -8.52, 41.62, -8.52, 41.48}));
            l.add(new Concelho("1312", "Porto",
                    new double[]{-8.69, 41.14, -8.55, 41.14, -8.55, 41.19, -8.69, 41.19, -8.69, 41.14}));
            l.add(new Concelho("0603", "Coimbra",
                    new double[]{-8.59, 40.10, -8.31, 40.10, -8.31, 40.30, -8.59, 40.30, -8.59, 40.10}));
            l.add(new Concelho("1013", "Pedrógão Grande",
                    new double[]{-8.30, 39.85, -8.08, 39.85, -8.08, 40.02, -8.30, 40.02, -8.30, 39.85}));
            l.add(new Concelho("1106", "Lisboa",
                    new double[]{-9.23, 38.69, -9.09, 38.69, -9.09, 38.80, -9.23, 38.80, -9.23, 38.69}));
            l.add(new Concelho("0705", "Évora",
                    new double[]{-8.15, 38.40, -7.75, 38.40, -7.75, 38.75, -8.15, 38.75, -8.15, 38.40}));
            l.add(new Concelho("0809", "Monchique",
                    new double[]{-8.70, 37.20, -8.45, 37.20, -8.45, 37.40, -8.70, 37.40, -8.70, 37.20}));
            l.add(new Concelho("0805", "Faro",
                    new double[]{-8.02, 36.96, -7.82, 36.96, -7.82, 37.12, -8.02, 37.12, -8.02, 36.96}));
            // Only the list is read-only. The Concelho ring lists and arrays can still be changed.
            all = Collections.unmodifiableList(l);
        }
        return all;
    }
}
