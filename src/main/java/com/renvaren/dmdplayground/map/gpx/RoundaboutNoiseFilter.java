package com.renvaren.dmdplayground.map.gpx;

import android.util.Log;

import java.util.List;
import java.util.Locale;

/**
 * Drops short-distance instructions that sit a few metres before a roundabout
 * entry.
 *
 * Rules:
 *  - Walk consecutive pairs (A, B). If B is a ROUNDABOUT and the gap between
 *    A and B is at most {@link #PRE_ROUNDABOUT_NOISE_M} metres, drop A.
 *  - ROUNDABOUT instructions themselves are never touched, and A is preserved
 *    when it's already a ROUNDABOUT, DESTINATION instruction, or pass-through.
 *  - Walks back to front so consecutive noise all gets pruned in one pass.
 */
public final class RoundaboutNoiseFilter {

    private static final String TAG = "RoundaboutNoiseFilter";

    /** Drop any instruction within this many metres before a roundabout entry. */
    public static final double PRE_ROUNDABOUT_NOISE_M = 30.0;

    private RoundaboutNoiseFilter() {}

    /**
     * Strip noise instructions in place. Returns the number of entries removed.
     */
    public static int filter(List<InstructionPoint> instructions) {
        if (instructions == null || instructions.size() < 2) return 0;
        int removed = 0;
        // Walking backwards, removing index i moves the roundabout down to i. The next step then
        // compares the earlier instruction with the same roundabout, so A and B both within 30 m
        // before R are both dropped. Each candidate's distance is measured straight to the
        // roundabout.
        for (int i = instructions.size() - 2; i >= 0; i--) {
            InstructionPoint current = instructions.get(i);
            InstructionPoint next = instructions.get(i + 1);
            if (next.getType() != InstructionPoint.InstructionType.ROUNDABOUT) continue;

            InstructionPoint.InstructionType ct = current.getType();
            if (ct == InstructionPoint.InstructionType.ROUNDABOUT) continue;
            if (ct == InstructionPoint.InstructionType.DESTINATION) continue;
            if (current.isPassthrough()) continue;

            double distM = haversineMeters(
                    current.getLat(), current.getLon(), next.getLat(), next.getLon());
            // The limit is inclusive: an instruction exactly 30.0 m away is still dropped.
            if (distM > PRE_ROUNDABOUT_NOISE_M) continue;

            Log.d(TAG, "dropping \"" + current.getInstruction() + "\" "
                    + String.format(Locale.US, "%.1fm", distM)
                    + " before roundabout \"" + next.getInstruction() + "\"");
            instructions.remove(i);
            removed++;
        }
        return removed;
    }

    private static double haversineMeters(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        // 6,371,000 m is the mean Earth radius. Example: 0.0001° of latitude comes to about 11.1
        // m.
        return 6_371_000 * (2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a)));
    }
}
