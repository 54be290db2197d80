package com.renvaren.dmdplayground.map.fire;

import org.oscim.core.GeoPoint;
import org.oscim.layers.vector.VectorLayer;
import org.oscim.layers.vector.geometries.CircleDrawable;
import org.oscim.layers.vector.geometries.PolygonDrawable;
import org.oscim.layers.vector.geometries.Style;
import org.oscim.map.Map;

import java.util.ArrayList;
import java.util.List;

/**
 * The regional alert layers on the map, each drawn while its region's master and its own layer
 * setting are on, in the colours of the settings pages' legends:
 * <ul>
 *   <li>Catalunya: municipal danger map ({@link PlaAlfaService#levelColor}, from
 *       {@link PlaAlfaService#MAP_MIN_LEVEL}), Pla Alfa closures, ongoing incidents;</li>
 *   <li>France: département danger wash ({@link FranceAlertsService#washLevels} via the layer
 *       data, {@link FranceAlertsService#levelColor}), low-emission zones (ZFE rings);</li>
 *   <li>Portugal: active fires ({@link PtFireIcons#COLOR_FLAME}).</li>
 * </ul>
 * {@link #refresh()} rebuilds the one vector layer from the services' data.
 */
public class RegionalAlertLayers {

    private static final int CLOSURE_COLOR = 0xFFB5121B;
    private static final int ZFE_COLOR = 0xFF2563EB;
    private static final float WASH_ALPHA = 0.35f;
    /** Radius of an incident or fire mark, metres. */
    private static final double POINT_RADIUS_M = 400;

    private final Map map;
    private final PlaAlfaService catalunya;
    private final FranceAlertsService france;
    private final PortugalAlertsManager portugal;
    private VectorLayer layer;
    /** Bumped by every refresh, so data arriving for an older one is dropped. */
    private int generation;

    public RegionalAlertLayers(Map map, PlaAlfaService catalunya, FranceAlertsService france,
                               PortugalAlertsManager portugal) {
        this.map = map;
        this.catalunya = catalunya;
        this.france = france;
        this.portugal = portugal;
    }

    /** The layer currently on the map, or null while nothing is switched on. */
    public VectorLayer getLayer() {
        return layer;
    }

    /** Removes the layer and draws again what the settings ask for. Main thread. */
    public void refresh() {
        final int gen = ++generation;
        if (layer != null) {
            map.layers().remove(layer);
            layer = null;
        }
        boolean cat = catalunya.isMasterEnabled();
        boolean catDanger = cat && catalunya.isDangerMapEnabled();
        boolean catClosures = cat && catalunya.isClosuresEnabled();
        boolean catIncidents = cat && catalunya.isIncidentsEnabled();
        boolean frDanger = france.isMasterEnabled() && france.isDangerMapEnabled();
        boolean frZfe = france.isMasterEnabled() && france.isZfeMapEnabled();
        boolean ptFires = portugal.isMasterEnabled() && portugal.isFirePinsEnabled();
        if (!catDanger && !catClosures && !catIncidents && !frDanger && !frZfe && !ptFires) {
            map.updateMap(true);
            return;
        }
        final VectorLayer l = new VectorLayer(map);
        layer = l;
        map.layers().add(l);
        if (catDanger || catClosures) {
            catalunya.loadLayers(d -> {
                if (gen != generation || d == null) return;
                if (catDanger && d.levels != null && d.municipis != null) {
                    for (CatalunyaBoundaries.Municipi m : d.municipis) {
                        Integer level = d.levels.get(m.codi);
                        if (level == null || level < PlaAlfaService.MAP_MIN_LEVEL) continue;
                        for (double[] ring : m.rings) addRing(l, ring, PlaAlfaService.levelColor(level), WASH_ALPHA);
                    }
                }
                if (catClosures && d.closures != null) {
                    for (PlaAlfaService.Closure c : d.closures) {
                        for (double[] ring : c.rings) addRing(l, ring, CLOSURE_COLOR, 0.5f);
                    }
                }
                map.updateMap(true);
            });
        }
        if (catIncidents) {
            catalunya.loadIncidents(points -> {
                if (gen != generation) return;
                for (double[] p : points) addPoint(l, p[0], p[1], PlaAlfaService.levelColor(PlaAlfaService.LEVEL_MAX));
                map.updateMap(true);
            });
        }
        if (frDanger) {
            france.loadDangerLayer(d -> {
                if (gen != generation || d == null || d.levels == null || d.departements == null) return;
                for (DepartementBoundaries.Departement dep : d.departements) {
                    Integer level = d.levels.get(dep.code);
                    if (level == null || level < FranceAlertsService.MAP_MIN_LEVEL) continue;
                    for (double[] ring : dep.rings) addRing(l, ring, FranceAlertsService.levelColor(level), WASH_ALPHA);
                }
                map.updateMap(true);
            });
        }
        if (frZfe) {
            france.loadZfeLayer(rings -> {
                if (gen != generation) return;
                for (double[] ring : rings) addRing(l, ring, ZFE_COLOR, 0.2f);
                map.updateMap(true);
            });
        }
        if (ptFires) {
            portugal.loadActiveFires((coords, labels) -> {
                if (gen != generation) return;
                for (double[] p : coords) addPoint(l, p[0], p[1], PtFireIcons.COLOR_FLAME);
                map.updateMap(true);
            });
        }
    }

    /** A flat [lon0, lat0, lon1, lat1, ...] ring as a filled polygon. */
    private static void addRing(VectorLayer l, double[] ring, int color, float fillAlpha) {
        if (ring == null || ring.length < 8 || color == 0) return;
        List<GeoPoint> pts = new ArrayList<>(ring.length / 2);
        for (int i = 0; i + 1 < ring.length; i += 2) pts.add(new GeoPoint(ring[i + 1], ring[i]));
        Style style = Style.builder().fillColor(color).fillAlpha(fillAlpha)
                .strokeColor(color).strokeWidth(2f).build();
        l.add(new PolygonDrawable(pts, style));
    }

    private static void addPoint(VectorLayer l, double lat, double lon, int color) {
        Style style = Style.builder().fillColor(color).fillAlpha(0.8f)
                .strokeColor(0xFFFFFFFF).strokeWidth(1.5f).build();
        l.add(new CircleDrawable(new GeoPoint(lat, lon), POINT_RADIUS_M / 1000.0, style));
    }
}
