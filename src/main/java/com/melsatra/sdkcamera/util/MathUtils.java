/*
 * Picks, from a list of candidate sizes, the one whose aspect ratio is closest to that of a given
 * size, within a fixed tolerance.
 */
package com.melsatra.sdkcamera.util;

import java.util.List;

/**
 * Small numeric helpers.
 */
public final class MathUtils {

    /**
     * How far apart two width/height ratios may be and still count as the same aspect.
     */
    private static final double RATIO_TOLERANCE = 0.05;

    private MathUtils() {
    }

    /**
     * The ratio of the list whose width/height is nearest to that of size, or null when none is
     * within RATIO_TOLERANCE of it. Each array is {width, height}.
     */
    public static int[] getRatioNearest(int[] size, List<int[]> ratios) {
        // The cast keeps the division in floating point, so 1920 by 1080 gives 1.777… instead of
        // 1. A zero height gives an infinite or NaN target, and then no candidate passes the
        // tolerance test.
        double target = (double) size[0] / size[1];
        int[] nearest = null;
        double nearestDistance = Double.MAX_VALUE;
        for (int[] ratio : ratios) {
            double distance = Math.abs((double) ratio[0] / ratio[1] - target);
            // For 1920x1080 (1.778), a 16:9 candidate is 0 away and wins, while 4:3 (1.333) is
            // 0.44 away and is rejected. The strict less-than keeps the earlier entry when two
            // candidates tie. An empty list gives null.
            if (distance <= RATIO_TOLERANCE && distance < nearestDistance) {
                nearest = ratio;
                nearestDistance = distance;
            }
        }
        return nearest;
    }
}
