// Stand-in for the offline routing engine (the embedded BRouter-style engine, not served):
// a plain replacement with only the members the app calls.
package com.renvaren.dmdplayground.map.router.core;

import java.util.Locale;

/**
 * Writes a track as GPX 1.1 text: a leading comment with track length and
 * {@code time=Hh Mm Ss}, then one {@code <trkpt lat lon>} per node with a {@code <sym>} child
 * where the track turns.
 */
public class FormatGpx {

    private final RoutingContext rc;

    public FormatGpx(RoutingContext rc) {
        this.rc = rc;
    }

    public String format(OsmTrack track) {
        StringBuilder sb = new StringBuilder(256 + track.nodes.size() * 64);
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        // The ascend values and the energy are always 0 here, and the cost repeats the track
        // length. The real engine's GPX header reports the ascend, cost and energy it computed for
        // the route.
        sb.append("<!-- track-length = ").append(track.distanceMeters)
          .append(" filtered ascend = 0 plain-ascend = 0 cost=").append(track.distanceMeters)
          .append(" energy=0.0kwh time=").append(formatTime(track.totalSeconds)).append(" -->\n");
        sb.append("<gpx xmlns=\"http://www.topografix.com/GPX/1/1\" version=\"1.1\" creator=\"offline-router\">\n");
        sb.append(" <trk>\n  <name>route</name>\n  <trkseg>\n");
        boolean withTurns = rc == null || rc.turnInstructionMode != 0;
        for (int i = 0; i < track.nodes.size(); i++) {
            OsmNodeNamed n = track.nodes.get(i);
            sb.append("   <trkpt lon=\"").append(String.format(Locale.ROOT, "%.6f", n.lon()))
              .append("\" lat=\"").append(String.format(Locale.ROOT, "%.6f", n.lat())).append("\">");
            String sym = withTurns ? track.turnSymbols.get(i) : null;
            if (sym != null) sb.append("<sym>").append(sym).append("</sym>");
            sb.append("</trkpt>\n");
        }
        sb.append("  </trkseg>\n </trk>\n</gpx>\n");
        return sb.toString();
    }

    /** 3723 → "1h 2m 3s", 125 → "2m 5s", 7 → "7s". */
    static String formatTime(int secs) {
        int h = secs / 3600;
        int m = (secs % 3600) / 60;
        int s = secs % 60;
        StringBuilder t = new StringBuilder();
        if (h > 0) t.append(h).append("h ");
        if (h > 0 || m > 0) t.append(m).append("m ");
        t.append(s).append('s');
        return t.toString();
    }
}
