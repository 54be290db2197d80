package com.renvaren.dmdplayground.map.gpx;

import java.util.List;

/**
 * Pure-Java slight-turn noise classifier.
 *
 * A maneuver is "slight turn noise" when it is a SLIGHT_LEFT/SLIGHT_RIGHT
 * and the road is effectively unchanged (same name or same ref entering and leaving
 * the maneuver, or no name or ref known on either side).
 */
public final class SlightTurnNoiseFilter {

    /** Kill-switch for the filter. */
    public static final boolean ENABLED = true;

    /** Radius (metres) around a slight turn within which a neighbouring instruction
     *  makes it clustered noise. Replaced by {@link #ROUNDABOUT_ADJACENT_NOISE_M} when the
     *  neighbouring instruction is a roundabout. */
    public static final double PRE_INSTRUCTION_NOISE_M = 30;

    /** Wider radius used when the neighbouring instruction is a ROUNDABOUT. */
    public static final double ROUNDABOUT_ADJACENT_NOISE_M = 80;

    private SlightTurnNoiseFilter() {}

    /** @return true when the instruction type is a slight left/right turn. */
    public static boolean isEligible(InstructionPoint ins) {
        if (ins == null) return false;
        InstructionPoint.InstructionType t = ins.getType();
        return t == InstructionPoint.InstructionType.SLIGHT_LEFT
                || t == InstructionPoint.InstructionType.SLIGHT_RIGHT;
    }

    /**
     * Classify a candidate slight turn by comparing the road name and ref before
     * and after it. Proximity clustering lives in {@link #filterClustered(List)}.
     */
    public static Decision classify(String fromName, String fromRef,
                                    String toName, String toRef) {
        boolean hasFromName = nonEmpty(fromName);
        boolean hasFromRef = nonEmpty(fromRef);
        boolean hasToName = nonEmpty(toName);
        boolean hasToRef = nonEmpty(toRef);
        boolean hasFrom = hasFromName || hasFromRef;
        boolean hasTo = hasToName || hasToRef;

        // Null and empty strings both count as unknown.
        if (!hasFrom && !hasTo) {
            return Decision.DROP_BOTH_UNKNOWN;
        }

        // One side known, the other not — keep.
        if (hasFrom != hasTo) {
            return Decision.KEEP;
        }

        // Names are compared first; refs only when neither side has a name.
        if (hasFromName && hasToName) {
            // Comparison is exact and case-sensitive, so "Main St" and "main st" keep the
            // maneuver.
            return fromName.equals(toName)
                    ? Decision.DROP_SAME_ROAD : Decision.KEEP;
        }
        if (!hasFromName && !hasToName && hasFromRef && hasToRef) {
            return fromRef.equals(toRef)
                    ? Decision.DROP_SAME_ROAD : Decision.KEEP;
        }
        // Mixed cases end here. Take fromName "A", fromRef "B12", toRef "B12" and no toName. The
        // refs match, but the result is still KEEP, because refs are compared only when neither
        // side has a name.
        return Decision.KEEP;
    }

    private static boolean nonEmpty(String s) {
        return s != null && !s.isEmpty();
    }

    /**
     * True when the instruction carries signage — a destination, a destination ref,
     * or lane turns.
     */
    public static boolean isSignposted(InstructionPoint ins) {
        if (ins == null) return false;
        return nonEmpty(ins.getDestination())
                || nonEmpty(ins.getDestinationRef())
                || ins.hasLaneTurns();
    }

    /**
     * Flags unsignposted slight turns as clustered noise when the next surviving
     * instruction, or the immediately preceding one, lies within
     * {@link #PRE_INSTRUCTION_NOISE_M} (or {@link #ROUNDABOUT_ADJACENT_NOISE_M} if that
     * neighbour is a roundabout). Walks the list from the end.
     *
     * @return number of instructions newly flagged as slight-turn noise.
     */
    public static int filterClustered(List<InstructionPoint> instructions) {
        // Fewer than two entries leave no neighbour to cluster with.
        if (instructions == null || instructions.size() < 2) return 0;
        int cleared = 0;
        // Walking from the end means later slight turns are decided first. nextSurviving then
        // already skips those flagged in this pass, so each slight turn is measured against the
        // first unflagged instruction after it.
        for (int i = instructions.size() - 1; i >= 0; i--) {
            InstructionPoint st = instructions.get(i);
            if (st == null) continue;
            InstructionPoint.InstructionType t = st.getType();
            if (t != InstructionPoint.InstructionType.SLIGHT_LEFT
                    && t != InstructionPoint.InstructionType.SLIGHT_RIGHT) continue;
            if (st.isSlightTurnNoise()) continue;            // already flagged
            // A slight turn with its own signage is kept.
            if (isSignposted(st)) continue;

            // Next neighbour skips instructions already flagged as noise.
            InstructionPoint next = nextSurviving(instructions, i);
            boolean anchored = false;
            if (next != null) {
                double radius = next.getType() == InstructionPoint.InstructionType.ROUNDABOUT
                        ? ROUNDABOUT_ADJACENT_NOISE_M : PRE_INSTRUCTION_NOISE_M;
                // The boundary is inclusive. A turn exactly 30 m from a plain instruction is
                // flagged, and so is one up to 80 m from a roundabout.
                anchored = haversineMeters(st.getLat(), st.getLon(),
                        next.getLat(), next.getLon()) <= radius;
            }
            if (!anchored) {
                // Earlier entries have not been examined yet in this pass. So the entry at i - 1
                // is used whether or not an earlier call flagged it.
                int prevIdx = i - 1;
                if (prevIdx >= 0) {
                    InstructionPoint prev = instructions.get(prevIdx);
                    if (prev != null) {
                        // Previous neighbour is the immediately preceding entry.
                        double radius = prev.getType() == InstructionPoint.InstructionType.ROUNDABOUT
                                ? ROUNDABOUT_ADJACENT_NOISE_M : PRE_INSTRUCTION_NOISE_M;
                        anchored = haversineMeters(prev.getLat(), prev.getLon(),
                                st.getLat(), st.getLon()) <= radius;
                    }
                }
            }
            if (anchored) {
                // Both flags are set together. The slight-turn flag makes later calls skip this
                // entry and makes nextSurviving pass over it, so a re-run does not count it again.
                st.setSlightTurnNoise(true);
                st.setClusteredNoise(true);
                cleared++;
            }
        }
        return cleared;
    }

    /**
     * Next instruction after {@code index} that is not already flagged slight-turn noise, or null.
     */
    private static InstructionPoint nextSurviving(List<InstructionPoint> list, int index) {
        for (int j = index + 1; j < list.size(); j++) {
            InstructionPoint n = list.get(j);
            if (n != null && !n.isSlightTurnNoise()) return n;
        }
        return null;
    }

    /** Mean-earth-radius great-circle distance — fine at the tens-of-metres scale used here. */
    private static double haversineMeters(double lat1, double lon1, double lat2, double lon2) {
        // Example: 0.00027 degrees of latitude is about 6371000 × 4.71e-6 ≈ 30 m, the default
        // noise radius.
        final double R = 6371000.0;
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return R * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** Outcome of classifying a single slight-turn maneuver, based on road-name/ref delta. */
    public enum Decision {
        /** Keep the maneuver. */
        KEEP,
        /** Drop this maneuver — the road continues through it unchanged (same street). */
        DROP_SAME_ROAD,
        /** Drop this maneuver — no name or ref is known on either side. */
        DROP_BOTH_UNKNOWN
    }
}
