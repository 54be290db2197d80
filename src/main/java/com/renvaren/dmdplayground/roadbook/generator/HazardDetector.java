package com.renvaren.dmdplayground.roadbook.generator;

import com.renvaren.dmdplayground.map.gpx.GpxWaypoint;
import com.renvaren.dmdplayground.map.gpx.InstructionPoint;
import com.renvaren.dmdplayground.roadbook.openrally.OpenRallyWaypointType;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Classifies GPX points and instruction points into OpenRally danger levels and waypoint types.
 *
 * <p>Danger is determined by the turn angle on the route (wider angles = more dangerous).
 * Waypoint type is refined by {@link InstructionPoint.InstructionType} or the GPX {@code <sym>} tag
 * and name.
 */
public final class HazardDetector {

    /** Lightweight carrier for a waypoint-type recommendation plus extra notes. */
    public static final class HazardClassification {
        public OpenRallyWaypointType type = OpenRallyWaypointType.WAYPOINT;
        public int danger = 0;
        /** true if this point should also be flagged for fuel. */
        public boolean fuel = false;
        /** true if the point is a roundabout instruction. */
        public boolean roundabout = false;
        /**
         * 0 means the exit number could not be read from the instruction text.
         */
        public int roundaboutExit = 0;
        /** Physical roundabout turn angle from the instruction point; {@code NaN} when unavailable. */
        public double roundaboutTurnAngleDeg = Double.NaN;
        /** Optional extra note text. */
        public String extraNote;
    }

    /** A number written right before or right after the word "exit", e.g. "2nd exit" or "exit 3". */
    private static final Pattern EXIT_NUMBER =
            Pattern.compile("(\\d+)(?:st|nd|rd|th|\\.)?\\s*exit\\b|\\bexit\\s+(\\d+)");

    private HazardDetector() {
    }

    /** Classification from turn angle only (no sym/desc info). */
    public static HazardClassification fromTurnAngle(double turnAngleDeg) {
        HazardClassification result = new HazardClassification();
        result.danger = dangerForTurn(turnAngleDeg);
        return result;
    }

    /** Classification for an instruction point: turn angle, stop signs, roundabouts and destination. */
    public static HazardClassification fromInstruction(InstructionPoint ip, double turnAngleDeg) {
        HazardClassification result = new HazardClassification();
        result.danger = dangerForTurn(turnAngleDeg);
        if (ip != null) {
            // A stop sign only raises danger to at least 1 and never lowers a turn-based value.
            if (ip.hasStopSign()) {
                result.danger = Math.max(result.danger, 1);
            }
            if (ip.getType() == InstructionPoint.InstructionType.ROUNDABOUT) {
                result.type = OpenRallyWaypointType.WPN;
                result.roundabout = true;
                result.roundaboutExit = parseExitNumber(ip.getInstruction());
                result.roundaboutTurnAngleDeg = ip.hasRoundaboutTurnAngle()
                        ? ip.getRoundaboutTurnAngleDeg() : Double.NaN;
            }
            if (ip.getType() == InstructionPoint.InstructionType.DESTINATION) {
                result.type = OpenRallyWaypointType.ASS;
            }
        }
        return result;
    }

    /** Classification for a raw GPX waypoint from its {@code <sym>} and name; null if nothing matches. */
    public static HazardClassification fromWaypoint(GpxWaypoint wp) {
        if (wp == null) {
            return null;
        }
        // Locale.US keeps lowercasing the same on every device locale, so the English keyword
        // checks still match.
        String sym = (wp.getSym() == null ? "" : wp.getSym()).toLowerCase(Locale.US);
        String name = (wp.getName() == null ? "" : wp.getName()).toLowerCase(Locale.US);

        HazardClassification result = new HazardClassification();
        // Order matters: the first matching branch wins. Fuel is the only check that also looks at
        // the name, so any name containing "gas" makes the point a fuel stop.
        if (contains(sym, "fuel") || contains(sym, "gas") || contains(name, "fuel") || contains(name, "gas")) {
            result.type = OpenRallyWaypointType.WPC;
            result.fuel = true;
            return result;
        } else if (contains(sym, "danger") || contains(sym, "hazard") || contains(sym, "warning")
                || contains(sym, "caution") || contains(sym, "skull")) {
            result.type = OpenRallyWaypointType.WPV;
            result.danger = 2;
            return result;
        } else if (contains(sym, "speed") && contains(sym, "camera")) {
            result.type = OpenRallyWaypointType.WPC;
            result.danger = 2;
            return result;
        } else if (contains(sym, "start") || contains(sym, "flag, green") || contains(sym, "trailhead")) {
            result.type = OpenRallyWaypointType.DSS;
            return result;
        } else if (contains(sym, "finish") || contains(sym, "flag, red") || contains(sym, "destination")) {
            result.type = OpenRallyWaypointType.ASS;
            return result;
        } else if (contains(sym, "summit") || contains(sym, "peak") || contains(sym, "viewpoint")) {
            result.type = OpenRallyWaypointType.WPP;
            return result;
        } else if (contains(sym, "camp")) {
            result.type = OpenRallyWaypointType.WPC;
            return result;
        } else if (contains(sym, "water")) {
            result.type = OpenRallyWaypointType.WPN;
            return result;
        } else if (contains(sym, "flag") || contains(sym, "pin") || contains(sym, "waypoint")) {
            result.type = OpenRallyWaypointType.WPN;
            return result;
        }
        return null;
    }

    private static boolean contains(String hay, String needle) {
        return hay != null && hay.contains(needle);
    }

    static int parseExitNumber(String instruction) {
        if (instruction == null) {
            return 0;
        }
        // Digit strings too long for an int throw NumberFormatException, which is caught, so the
        // exit falls back to 0.
        try {
            // The number next to the word "exit" is used, so "2nd exit" gives 2 and "exit 3 of 5"
            // gives 3. Without such a number, a text holding a single number uses that number.
            Matcher m = EXIT_NUMBER.matcher(instruction.toLowerCase(Locale.US));
            String digits = "";
            if (m.find()) {
                digits = m.group(1) != null ? m.group(1) : m.group(2);
            } else if (instruction.matches("\\D*\\d+\\D*")) {
                digits = instruction.replaceAll("[^0-9]", "");
            }
            if (!digits.isEmpty()) {
                int v = Integer.parseInt(digits);
                // An exit of 0 is returned as 0 as well, so callers can't tell "exit 0" from "no
                // exit found".
                if (v >= 1) {
                    return v;
                }
            }
        } catch (NumberFormatException ignored) {
            // exit defaults to 0
        }
        return 0;
    }

    private static int dangerForTurn(double turnAngleDeg) {
        // Thresholds are strict: 60° gives 0, 61° gives 1, 91° gives 2 and 121° gives 3. NaN and
        // negative angles fall through to 0.
        if (turnAngleDeg > 120) {
            return 3;
        } else if (turnAngleDeg > 90) {
            return 2;
        } else if (turnAngleDeg > 60) {
            return 1;
        }
        return 0;
    }
}
