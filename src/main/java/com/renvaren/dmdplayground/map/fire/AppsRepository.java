/*
 * Fetches ICNF APPS zone outlines one 0.2-degree grid cell at a time, and counts zones that match
 * a CQL filter. polygonsForCells walks the requested cell keys and reloads any memory entry that
 * is absent, stale or a week old through loadCell. loadCell tries a fresh disk file, then the WFS
 * bbox request built by cellUrl, then an expired disk file, and parse and addGeometry turn the
 * GeoJSON into AppsPolygon objects. The memory map lives across calls and is touched only inside
 * synchronized polygonsForCells. cellKey and cellUrl encode and decode the same row/column
 * packing, so they must change together.
 */
package com.renvaren.dmdplayground.map.fire;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * ICNF APPS zones (Áreas Prioritárias de Prevenção e Segurança), fetched from the ICNF
 * GeoServer WFS one 0.2° grid cell at a time and cached per cell (memory, then disk
 * under {@code files/pt_alerts/apps/}, then network, then a stale disk copy).
 *
 * Also counts zones matching a CQL filter (the no-ride filter built by
 * {@link PortugalAlertsManager}) with a WFS {@code resultType=hits} request.
 *
 * Blocking; call off the main thread.
 */
public class AppsRepository {
    private static final String TAG = "PtApps";

    /** ICNF GeoServer WFS endpoint and the APPS layer. */
    private static final String WFS_URL = "https://geocatalogo.icnf.pt/geoserver/wfs";
    private static final String LAYER = "icnf:apps";

    /** Grid cell size in degrees; must match PortugalFireRestrictionService.indexByCell. */
    private static final double CELL_DEG = 0.2;
    /** APPS zones change a few times a year; a cell is refetched weekly. */
    private static final long CELL_TTL_MS = 7L * 24 * 3600 * 1000;

    /** Result of one multi-cell lookup. */
    public static class CellData {
        /** Zones of all requested cells, each zone once even when it spans several cells. */
        public final List<AppsPolygon> polygons = new ArrayList<>();
        /** True when at least one cell came from an expired disk copy. */
        public boolean anyStale;
        /** True when at least one cell had no data at all. */
        public boolean anyMissing;
    }

    /**
     * One cached cell: its zones, their load time (file modification time for disk copies, fetch
     * time for network ones), and whether they came from an expired file.
     */
    private static class CellEntry {
        final List<AppsPolygon> polygons;
        final long loadedAtMs;
        final boolean stale;

        CellEntry(List<AppsPolygon> polygons, long loadedAtMs, boolean stale) {
            this.polygons = polygons;
            this.loadedAtMs = loadedAtMs;
            this.stale = stale;
        }
    }

    /**
     * Memory cache keyed by cellKey. Entries are only added or replaced here, never removed.
     */
    private final Map<Long, CellEntry> cells = new HashMap<>();

    public AppsRepository() {}

    /**
     * Grid key of a position: floor((lat+90)/0.2) * 100000 + floor((lon+180)/0.2).
     * For lat 38.7, lon -9.1 the key is 64300854.
     */
    public static long cellKey(double lat, double lon) {
        // Row counted from latitude -90 in 0.2-degree steps, so latitudes in [-90, 90] give rows
        // 0..900.
        final long i = (long) Math.floor((lat + 90.0) / CELL_DEG);
        // Column counted from longitude -180. Longitudes in [-180, 180] give columns 0..1800, well
        // under the 100000 multiplier, so a column never spills into the row part.
        final long j = (long) Math.floor((lon + 180.0) / CELL_DEG);
        return i * 100_000L + j;
    }

    /** Zones of the given cells; {@code allowNetwork} false uses cached cells only. */
    public synchronized CellData polygonsForCells(Context context, Set<Long> keys, boolean allowNetwork) {
        final CellData out = new CellData();
        // Zones are keyed by id so one spanning several cells is listed once.
        final Map<String, AppsPolygon> byId = new LinkedHashMap<>();
        final long now = System.currentTimeMillis();
        for (Long key : keys) {
            CellEntry e = cells.get(key);
            // A cell is reloaded when it is absent, when it was built from an expired disk file
            // (so each call retries the network), or when it is at least a week old.
            if (e == null || e.stale || now - e.loadedAtMs >= CELL_TTL_MS) {
                CellEntry loaded = loadCell(context, key, allowNetwork);
                if (loaded != null) {
                    cells.put(key, loaded);
                    e = loaded;
                } else if (e != null) {
                    // An expired memory copy with nothing newer is still used, marked stale.
                    e = new CellEntry(e.polygons, e.loadedAtMs, true);
                }
            }
            // A cell that has neither a cached nor a loaded entry sets anyMissing and adds no
            // zones. The stale copy made above belongs to this call only and is not put back in
            // the cache.
            if (e == null) { out.anyMissing = true; continue; }
            out.anyStale |= e.stale;
            for (AppsPolygon p : e.polygons) {
                // A zone without an id gets a key unique to that object, so such zones are never
                // merged, even if the same zone arrives from two cells.
                String id = p.id != null ? p.id : (p.dico + "@" + System.identityHashCode(p));
                // The first cell wins for each id, and LinkedHashMap keeps zones in the order they
                // were first seen across the cells in keys.
                if (!byId.containsKey(id)) byId.put(id, p);
            }
        }
        out.polygons.addAll(byId.values());
        return out;
    }

    /** Disk cache when fresh, else network, else the expired disk copy (stale); null if none. */
    private CellEntry loadCell(Context context, long key, boolean allowNetwork) {
        // One file per cell, named by its key; for lat 38.7, lon -9.1 that is cell_64300854.json.
        final File file = new File(new File(context.getFilesDir(), "pt_alerts/apps"), "cell_" + key + ".json");
        final long now = System.currentTimeMillis();
        // Age is measured from the file's modification time, that is, from the last successful
        // write.
        if (file.exists() && now - file.lastModified() < CELL_TTL_MS) {
            List<AppsPolygon> cached = parse(PtFeedFetch.readFile(TAG, file));
            // A fresh file that fails to parse falls through to the network instead of ending the
            // lookup.
            if (cached != null) return new CellEntry(cached, file.lastModified(), false);
        }
        if (allowNetwork) {
            try {
                byte[] data = PtFeedFetch.httpGet(cellUrl(key), null);
                List<AppsPolygon> fresh = parse(data);
                if (fresh != null) {
                    // Written only after a good parse, so a broken reply never replaces a usable file.
                    PtFeedFetch.writeFile(TAG, file, data);
                    // A network load is stamped with the current time, not with the file time.
                    return new CellEntry(fresh, now, false);
                }
            } catch (Exception e) {
                Log.w(TAG, "cell " + key + " fetch failed: " + e.getMessage());
            }
        }
        // Last resort: any existing file whatever its age, flagged stale so polygonsForCells
        // retries it on the next call.
        if (file.exists()) {
            List<AppsPolygon> old = parse(PtFeedFetch.readFile(TAG, file));
            if (old != null) return new CellEntry(old, file.lastModified(), true);
        }
        return null;
    }

    /** WFS 1.0.0 GetFeature for one cell; this version keeps lon,lat axis order in bbox and output. */
    private static String cellUrl(long key) {
        // Decodes cellKey back to the cell's south-west corner. For key 64300854, row 643 gives
        // 643*0.2-90 = 38.6 and column 854 gives 854*0.2-180 = -9.2.
        final double minLat = (key / 100_000L) * CELL_DEG - 90.0;
        final double minLon = (key % 100_000L) * CELL_DEG - 180.0;
        // Locale.US keeps a period as the decimal point. The box spans exactly one cell as
        // west,south,east,north, e.g. -9.2000,38.6000,-9.0000,38.8000.
        return String.format(Locale.US,
                "%s?service=WFS&version=1.0.0&request=GetFeature&typeName=%s"
                        + "&outputFormat=application/json&srsName=EPSG:4326"
                        + "&bbox=%.4f,%.4f,%.4f,%.4f",
                WFS_URL, LAYER, minLon, minLat, minLon + CELL_DEG, minLat + CELL_DEG);
    }

    /**
     * Number of APPS zones matching a CQL filter, e.g.
     * {@code art_68c LIKE 'Aplicam%' AND dico IN ('1101')}; -1 when the count failed.
     */
    public static int countMatching(String cql) {
        try {
            // resultType=hits asks only for the count, not the features. The filter is URL-encoded
            // as UTF-8 so quotes, spaces and % survive.
            String url = WFS_URL + "?service=WFS&version=1.1.0&request=GetFeature&typeName=" + LAYER
                    + "&resultType=hits&CQL_FILTER=" + URLEncoder.encode(cql, "UTF-8");
            String xml = new String(PtFeedFetch.httpGet(url, null), "UTF-8");
            // WFS 1.1 answers numberOfFeatures, WFS 2.0 numberMatched.
            Matcher m = Pattern.compile("number(?:OfFeatures|Matched)=\"(\\d+)\"").matcher(xml);
            // The first count attribute found is used. A number beyond int range throws, and the
            // method then returns -1.
            if (m.find()) return Integer.parseInt(m.group(1));
            Log.w(TAG, "hits reply carried no count");
        } catch (Exception e) {
            Log.w(TAG, "count failed: " + e.getMessage());
        }
        // -1 covers network errors, replies with no count and number errors alike.
        return -1;
    }

    /** GeoJSON FeatureCollection → zones; null when the data is not a feature collection. */
    private static List<AppsPolygon> parse(byte[] data) {
        // Null or empty input counts as a failure, which loadCell treats like a missing file.
        if (data == null || data.length == 0) return null;
        try {
            JSONObject root = new JSONObject(new String(data, "UTF-8"));
            JSONArray feats = root.optJSONArray("features");
            // A reply without a features array is rejected as a whole. An empty array instead
            // gives an empty list, which is a valid cell with no zones.
            if (feats == null) return null;
            List<AppsPolygon> out = new ArrayList<>();
            for (int i = 0; i < feats.length(); i++) {
                JSONObject f = feats.optJSONObject(i);
                if (f == null) continue;
                JSONObject props = f.optJSONObject("properties");
                JSONObject geom = f.optJSONObject("geometry");
                // Features that lack properties or geometry are skipped one by one instead of
                // failing the whole reply.
                if (props == null || geom == null) continue;
                AppsPolygon p = new AppsPolygon();
                // The id comes from the feature itself first, then from its properties.
                p.id = firstNonEmpty(f, "id");
                if (p.id == null) p.id = firstNonEmpty(props, "id");
                p.dico = normDico(firstNonEmpty(props, "dico"));
                p.municipio = firstNonEmpty(props, "municipio");
                p.distrito = firstNonEmpty(props, "distrito");
                p.nomeApps = firstNonEmpty(props, "nome_apps");
                p.perigosidade = firstNonEmpty(props, "perigosidade");
                String art = firstNonEmpty(props, "art_68c");
                // Same test as the no-ride CQL: art_68c LIKE 'Aplicam%'.
                p.art68c = art != null && art.startsWith("Aplicam");
                addGeometry(p, geom);
                // Zones whose geometry gave no usable ring are dropped.
                if (!p.polygons.isEmpty()) out.add(p);
            }
            return out;
        } catch (Exception e) {
            Log.w(TAG, "APPS parse failed: " + e.getMessage());
            return null;
        }
    }

    /** Polygon / MultiPolygon in [lon, lat]; rings under four points are dropped. */
    private static void addGeometry(AppsPolygon p, JSONObject geom) {
        String type = geom.optString("type", "");
        JSONArray coords = geom.optJSONArray("coordinates");
        if (coords == null) return;
        JSONArray polygons;
        // A Polygon is wrapped in a one-element array so that both types share the MultiPolygon
        // loop below.
        if ("Polygon".equals(type)) {
            polygons = new JSONArray();
            polygons.put(coords);
        } else if ("MultiPolygon".equals(type)) {
            polygons = coords;
        } else {
            return;
        }
        for (int k = 0; k < polygons.length(); k++) {
            JSONArray rings = polygons.optJSONArray(k);
            if (rings == null) continue;
            List<double[]> flat = new ArrayList<>();
            for (int r = 0; r < rings.length(); r++) {
                JSONArray ring = rings.optJSONArray(r);
                // GeoJSON linear rings need at least four positions, the first repeated as the
                // last.
                if (ring == null || ring.length() < 4) continue;
                // Sized for every position. Positions with fewer than two numbers are skipped, so
                // n may end short and the array is trimmed below.
                double[] ll = new double[ring.length() * 2];
                int n = 0;
                for (int v = 0; v < ring.length(); v++) {
                    JSONArray pt = ring.optJSONArray(v);
                    if (pt == null || pt.length() < 2) continue;
                    ll[n++] = pt.optDouble(0);
                    ll[n++] = pt.optDouble(1);
                }
                // n under 8 means fewer than four usable points remained after skipping bad
                // positions.
                if (n < 8) continue;
                double[] trimmed = new double[n];
                System.arraycopy(ll, 0, trimmed, 0, n);
                flat.add(trimmed);
            }
            // Only polygons that kept at least one ring are stored, and storing one also grows the
            // zone's bounding box.
            if (!flat.isEmpty()) p.addPolygon(flat.toArray(new double[0][]));
        }
    }

    /** DICO as the four-digit string IPMA uses ("101" or 101 → "0101"). */
    private static String normDico(String d) {
        if (d == null) return null;
        String s = d.trim();
        // A float-formatted code loses its ".0": "101.0" becomes "101", and the loop below then
        // makes "0101".
        if (s.endsWith(".0")) s = s.substring(0, s.length() - 2);
        while (s.length() < 4 && s.matches("\\d+")) s = "0" + s;
        return s;
    }

    /**
     * Returns the value as trimmed text, or null when it is absent, JSON null or blank. Numbers
     * become their string form, e.g. 1106 becomes "1106".
     */
    private static String firstNonEmpty(JSONObject o, String name) {
        Object v = o.opt(name);
        if (v == null || v == JSONObject.NULL) return null;
        String s = String.valueOf(v).trim();
        return s.isEmpty() ? null : s;
    }
}
