package hubserver;

import com.renvaren.dmdplayground.map.router.core.FormatGpx;
import com.renvaren.dmdplayground.map.router.core.OsmNodeNamed;
import com.renvaren.dmdplayground.map.router.core.OsmTrack;
import com.renvaren.dmdplayground.map.router.core.RoutingContext;
import com.renvaren.dmdplayground.map.router.core.RoutingEngine;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Part of the hub server replacement (not part of the app): the routing servers' BRouter endpoint
 * {@code /api/brouter?lonlats=lon,lat|lon,lat...&profile=P&format=gpx|geojson&turnInstructionMode=N}.
 * Its routing data lives in the server's data folder: profiles as {@code brouter/profiles2/P.brf},
 * 5° tiles in {@code brouter/segments4}, and the roads as GPX files (track or route points) in
 * {@code brouter/roads}. Each waypoint is matched to the nearest point of those roads (an error
 * when none is within {@link #CATCHING_RANGE_M}; unmatched when the server has no roads); the
 * offline engine stand-in then routes through the matched points. The track is answered in the
 * engine's GPX form or as a GeoJSON LineString of [lon, lat]; an error as 400 with the engine's
 * text, as BRouter's server does.
 */
final class BRouterService {

    /** Farthest a waypoint may be from a road to be matched to it. */
    static final double CATCHING_RANGE_M = 250.0;

    private static final Pattern POINT = Pattern.compile(
            "<(?:trkpt|rtept)\\b[^>]*?\\blat=\"([-0-9.]+)\"[^>]*?\\blon=\"([-0-9.]+)\""
                    + "|<(?:trkpt|rtept)\\b[^>]*?\\blon=\"([-0-9.]+)\"[^>]*?\\blat=\"([-0-9.]+)\"");
    private static final Pattern SEGMENT = Pattern.compile("<(?:trkseg|rte)\\b.*?</(?:trkseg|rte)>", Pattern.DOTALL);

    private BRouterService() {
    }

    static void answer(HttpExchange ex, File dataDir, Map<String, String> query) throws IOException {
        File dir = new File(dataDir, "brouter");
        List<OsmNodeNamed> waypoints = new ArrayList<>();
        String lonlats = query.get("lonlats");
        if (lonlats == null || lonlats.isEmpty()) {
            send(ex, 400, "text/plain", "lonlats parameter not set");
            return;
        }
        String[] pairs = lonlats.split("\\|");
        List<List<double[]>> roads = roads(new File(dir, "roads"));
        for (int i = 0; i < pairs.length; i++) {
            String name = i == 0 ? "from" : i == pairs.length - 1 ? "to" : "via" + i;
            String[] ll = pairs[i].split(",");
            double lon, lat;
            try {
                lon = Double.parseDouble(ll[0]);
                lat = Double.parseDouble(ll[1]);
            } catch (RuntimeException e) {
                send(ex, 400, "text/plain", "lonlats parameter is malformed: " + pairs[i]);
                return;
            }
            if (!roads.isEmpty()) {
                double[] m = nearest(roads, lat, lon);
                if (m == null) {
                    send(ex, 400, "text/plain", name + "-position not mapped in existing datafile");
                    return;
                }
                lat = m[0];
                lon = m[1];
            }
            OsmNodeNamed n = new OsmNodeNamed();
            n.name = name;
            n.ilon = (int) Math.round((lon + 180.0) * 1e6);
            n.ilat = (int) Math.round((lat + 90.0) * 1e6);
            waypoints.add(n);
        }

        RoutingContext rc = new RoutingContext();
        rc.localFunction = new File(dir, "profiles2/" + query.get("profile") + ".brf").getAbsolutePath();
        String mode = query.get("turnInstructionMode");
        rc.turnInstructionMode = mode == null ? 0 : Integer.parseInt(mode);
        RoutingEngine engine = new RoutingEngine(null, null, new File(dir, "segments4"), waypoints, rc, 0,
                null, false, false);
        engine.quite = true;
        engine.doRun(60_000L);
        OsmTrack track = engine.getFoundTrack();
        if (track == null) {
            send(ex, 400, "text/plain", engine.getErrorMessage());
        } else if ("geojson".equals(query.get("format"))) {
            StringBuilder c = new StringBuilder();
            for (OsmNodeNamed n : track.nodes) {
                if (c.length() > 0) c.append(',');
                // Each coordinate here is only [lon, lat], and the feature's properties hold only
                // creator. BRouter's own GeoJSON answer also gives the elevation as a third
                // coordinate value where its data has one. Its properties also carry track figures
                // such as track-length and total-time.
                c.append(String.format(Locale.ROOT, "[%.6f,%.6f]", n.ilon / 1e6 - 180.0, n.ilat / 1e6 - 90.0));
            }
            send(ex, 200, "application/geo+json", "{\"type\":\"FeatureCollection\",\"features\":[{\"type\":\"Feature\","
                    + "\"properties\":{\"creator\":\"BRouter\"},\"geometry\":{\"type\":\"LineString\",\"coordinates\":["
                    + c + "]}}]}");
        } else {
            // Every format other than geojson, kml included, is answered as GPX here, whereas
            // BRouter's server answers format=kml with KML.
            send(ex, 200, "application/gpx+xml", new FormatGpx(rc).format(track));
        }
    }

    /** Each track segment or route of the GPX files in dir, as {lat, lon} points in order. */
    private static List<List<double[]>> roads(File dir) throws IOException {
        List<List<double[]>> out = new ArrayList<>();
        File[] files = dir.listFiles((d, n) -> n.toLowerCase(Locale.ROOT).endsWith(".gpx"));
        if (files == null) return out;
        for (File f : files) {
            Matcher seg = SEGMENT.matcher(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
            while (seg.find()) {
                List<double[]> line = new ArrayList<>();
                Matcher m = POINT.matcher(seg.group());
                while (m.find()) {
                    line.add(m.group(1) != null
                            ? new double[]{Double.parseDouble(m.group(1)), Double.parseDouble(m.group(2))}
                            : new double[]{Double.parseDouble(m.group(4)), Double.parseDouble(m.group(3))});
                }
                if (!line.isEmpty()) out.add(line);
            }
        }
        return out;
    }

    /**
     * The point of the roads nearest to lat/lon (projected onto each leg, in a local flat frame),
     * or null when it is farther than the catching range.
     */
    private static double[] nearest(List<List<double[]>> roads, double lat, double lon) {
        double mPerLat = 111_195.0;
        double mPerLon = mPerLat * Math.cos(Math.toRadians(lat));
        double[] best = null;
        double bestD = CATCHING_RANGE_M;
        for (List<double[]> line : roads) {
            for (int i = 0; i < line.size(); i++) {
                double[] a = line.get(i);
                double[] b = line.get(Math.min(i + 1, line.size() - 1));
                double ax = (a[1] - lon) * mPerLon, ay = (a[0] - lat) * mPerLat;
                double bx = (b[1] - lon) * mPerLon, by = (b[0] - lat) * mPerLat;
                double dx = bx - ax, dy = by - ay;
                double len2 = dx * dx + dy * dy;
                double t = len2 == 0 ? 0 : Math.max(0, Math.min(1, -(ax * dx + ay * dy) / len2));
                double px = ax + t * dx, py = ay + t * dy;
                double d = Math.sqrt(px * px + py * py);
                if (d <= bestD) {
                    bestD = d;
                    best = new double[]{lat + py / mPerLat, lon + px / mPerLon};
                }
            }
        }
        return best;
    }

    private static void send(HttpExchange ex, int code, String type, String text) throws IOException {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(code, data.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(data);
        }
    }
}
