package com.renvaren.dmdplayground.utils;

import org.oscim.core.MercatorProjection;
import org.oscim.scalebar.DistanceUnitAdapter;
import org.oscim.scalebar.ImperialUnitAdapter;
import org.oscim.scalebar.MetricUnitAdapter;

/**
 * Turns a map zoom level into the distance the map's scale bar shows at that zoom
 * ("200 m", "1 km", "500 ft" ...), so zoom settings can be labelled in distances.
 * <p>
 * Mirrors the rung choice of VTM's {@link org.oscim.scalebar.DefaultMapScaleBar}: the
 * largest scale-bar value whose bar still fits the 120 dp bitmap minus its 10 dp margin,
 * with tiles of 256 dp. Ground resolution depends on latitude; the reference latitude is
 * the rider's last fix (set from the follow manager) and the equator until then.
 */
public final class ZoomScaleLabels {

    /** Scale-bar bitmap width in dp (DefaultMapScaleBar.BITMAP_WIDTH). */
    private static final double BAR_WIDTH_DP = 120.0;
    /** Room the scale bar keeps free inside its bitmap, in dp. */
    private static final double BAR_MARGIN_DP = 10.0;
    /** Tile size in dp before the display density is applied. */
    private static final double TILE_SIZE_DP = 256.0;

    private static volatile double referenceLatitude = 0.0;

    private ZoomScaleLabels() { }

    /** Latitude the labels are computed for; called with every GPS fix. */
    public static void setReferenceLatitude(double lat) {
        referenceLatitude = lat;
    }

    /** Scale-bar label at {@code zoom} in the user's distance unit (imperial or metric). */
    public static String scaleLabel(double zoom) {
        DistanceUnitAdapter unit = userUnit();
        int[] values = unit.getScaleBarValues();
        return unit.getScaleText(values[rungIndex(unit, zoom)]);
    }

    /** Metric scale-bar label at integer zoom level {@code z}, whatever the user's units. */
    public static String metricScaleLabel(int z) {
        DistanceUnitAdapter unit = MetricUnitAdapter.INSTANCE;
        int[] values = unit.getScaleBarValues();
        return unit.getScaleText(values[rungIndex(unit, z)]);
    }

    /**
     * Index of the scale-bar value shown at {@code zoom} in the user's unit. Two zoom levels
     * with the same rung show the same scale-bar distance.
     */
    public static int scaleBarRung(double zoom) {
        return rungIndex(userUnit(), zoom);
    }

    /** Same unit choice as MapLayerManager's scale bar: metric unless units say imperial. */
    private static DistanceUnitAdapter userUnit() {
        if (UnitUtils.isInitialized() && !UnitUtils.getInstance().isMetric()) {
            return ImperialUnitAdapter.INSTANCE;
        }
        return MetricUnitAdapter.INSTANCE;
    }

    /**
     * Walks the unit's values from largest to smallest and returns the first whose bar fits,
     * or the smallest value when none fits.
     */
    private static int rungIndex(DistanceUnitAdapter unit, double zoom) {
        double metresPerDp = Math.cos(Math.toRadians(referenceLatitude))
                * MercatorProjection.EARTH_CIRCUMFERENCE
                / (TILE_SIZE_DP * Math.pow(2.0, zoom));
        double unitsPerDp = metresPerDp / unit.getMeterRatio();
        int[] values = unit.getScaleBarValues();
        double maxLengthDp = BAR_WIDTH_DP - BAR_MARGIN_DP;
        for (int i = 0; i < values.length; i++) {
            if (values[i] / unitsPerDp < maxLengthDp) return i;
        }
        return values.length - 1;
    }
}
