package com.renvaren.dmdplayground.map.gpx;

import android.location.Location;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.util.LongSparseArray;

import com.renvaren.dmdplayground.utils.CrashReporter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Tracks the user's progress along the visible GPX lines and computes distance and ETA to the
 * end of the active line, the end of the (chained) file, upcoming waypoints, instructions and
 * warnings for display in the HUD overlay.
 *
 * <p>The active line is chosen by spatial proximity with these priorities:
 * <ul>
 *   <li>Navigation files win whenever one of their lines can be projected.</li>
 *   <li>Manual lock: when the user selects a target via {@code setProgressLockTarget}, the tracker
 *       prefers that file (or the exact selected line when {@code wholeFile} is false) as long as
 *       it remains within the activation radius, even if another line is spatially closer.</li>
 *   <li>The previously active line is kept unless another line is clearly closer, or a route
 *       overlaps the active track.</li>
 *   <li>Otherwise the nearest line wins. Routes are preferred over tracks within a small tie
 *       margin (e.g. a calculated route that follows an existing track).</li>
 * </ul>
 *
 * <p>Backward jumps on the same line are held at the previous position until they persist for
 * several consecutive ticks.
 *
 * <p>Track data is rebuilt via {@link #rebuildTrackData(List)} whenever file visibility or
 * calculated route results change.
 *
 * <p>For navigation files, an exhaustive search over the whole line is applied when no windowed
 * or grid match is found.
 *
 * <p>Speed is smoothed with an exponential moving average (alpha 0.08).
 */
public class GpxProgressTracker {

    /**
     * Result snapshot posted to the main thread for UI update.
     */
    public static class GpxProgressResult {
        public final boolean isActive;
        public final String fileName;
        public final String activeLineName;
        public final boolean isRoute;
        public final double distToLineEndKm;
        public final long etaToLineEndSec;
        public final double distToFileEndKm;
        public final long etaToFileEndSec;
        public final boolean hasMultipleLines;

        // --- Next waypoint info ---
        public final String nextWaypointName;      // null if none
        public final String nextWaypointSym;       // null if none
        public final double distToNextWaypointKm;
        public final long etaToNextWaypointSec;

        /**
         * Whether the next waypoint has {@link GpxWaypoint#isShowNavigationCard()} set.
         * Defaults to {@code false}.
         */
        public boolean nextWaypointShowNavCard = false;

        /**
         * Approach distance to the next waypoint at which its card is shown, in metres.
         * Defaults to 1000 until set by the tracker.
         */
        public int nextWaypointWarningDistanceM = 1000;

        /**
         * Optional custom message for the next waypoint's card; null when none.
         */
        public String nextWaypointWarningMessage = null;

        /**
         * Coordinates of the next waypoint matched by the progress tracker.
         * Defaults to NaN when no waypoint is ahead.
         */
        public double nextWaypointLat = Double.NaN;

        /** Longitude of the next waypoint; see {@link #nextWaypointLat}. */
        public double nextWaypointLon = Double.NaN;

        // --- Priority waypoint ------------------------------------------------
        // Nearest waypoint ahead flagged as priority, within the chained lines.
        public String priorityWaypointName = null;     // null if no priority waypoint ahead
        public String priorityWaypointSym  = null;
        public double distToPriorityWaypointKm  = 0;
        public long   etaToPriorityWaypointSec  = -1;
        public double priorityWaypointLat = Double.NaN;
        public double priorityWaypointLon = Double.NaN;

        /**
         * True when the next waypoint ahead is itself a priority waypoint.
         */
        public boolean priorityWaypointIsNext = false;

        /** Upcoming slope and unpaved-surface warnings within 5 km, sorted by distance (nearest first, max 2). */
        public final List<UpcomingWarning> upcomingWarnings;

        /** Map warnings sorted by distance: up to 3 slope and up to 3 unpaved warnings. */
        public List<UpcomingWarning> upcomingMapWarnings = Collections.emptyList();

        /**
         * Next upcoming max-speed change ahead in the active file, or null when
         * the file has no speed limit data or no change lies ahead.
         */
        public UpcomingSpeedLimit upcomingSpeedLimit = null;

        /** Next upcoming camera along the active file, or null if none. */
        public UpcomingCamera upcomingCamera = null;

        /**
         * True when the active file has camera data, or at least one of its routes
         * carries pre-rendered data.
         */
        public boolean hasBakedCameras = false;

        /**
         * True when the active file has no speed-limit data and no scan
         * has been requested for it yet.
         */
        public boolean activeFileNeedsSpeedLimitScan = false;

        /** True when the next waypoint lies within 50 m of the end of its line. */
        public boolean nextWaypointAtLineEnd = false;

        /** True when the next route point lies within 50 m of the end of its line. */
        public boolean nextRoutePointAtLineEnd = false;

        /** Whether the active file is a navigation file. */
        public boolean isNavigationRoute;

        /**
         * The ID of the file containing the currently active line.
         */
        public String activeFileId;

        /**
         * The total length of the currently active line in km.
         */
        public double activeLineLengthKm = 0;

        /**
         * Index of the route in its file's routes list, or -1 if the active line is a track.
         * Only meaningful when {@link #isRoute} is true.
         */
        public int activeRouteIndex = -1;

        /**
         * Distance from the GPS position to the nearest visible GPX line (track or route),
         * computed independently of which line is currently active.
         * {@link Double#MAX_VALUE} when no visible line could be projected.
         */
        public double distFromNearestVisibleLineM = Double.MAX_VALUE;

        // --- Snap point on the active line -----------------------------------
        // Position on the active line where the GPS position projects.
        // Both fields are NaN when no snap point is available.
        public double snapPointLat = Double.NaN;
        public double snapPointLon = Double.NaN;
        /** Forward bearing of the active-line segment at the snap point, in [0, 360). NaN when no snap. */
        public double trackBearingDeg = Double.NaN;
        /**
         * Segment index (into the active line's {@code points} list) where the projection
         * landed. -1 when no snap.
         */
        public int snappedSegIndex = -1;

        // --- Track navigation "Next Turn" state --------------------------------
        // Set when turn instructions installed via setTrackNavInstructions drive
        // the next-turn card for the active track.
        public boolean    trackNavTbtActive        = false;
        public boolean    trackNavStraightShow     = false;
        public double     trackNavStraightKm       = 0.0;

        // --- Curve lookahead ---------------------------------------------------
        // Not populated by this tracker; defaults unless set by a caller.
        public boolean trackNavCurveShow = false;
        public long    curveId = 0;
        public int     curveDirection = 0;
        public double  curveAngleDeg = 0.0;
        public double  distToCurveKm = 0.0;

        /** Length of the upcoming curve in metres; 0 when no curve ahead. */
        public double  curveLengthM = 0.0;

        public int curveDifficulty = 0;

        public float[] curveGeometry = null;

        /** Second upcoming curve; 0 / null when none. */
        public long    curve2Id = 0;
        public int     curve2Difficulty = 0;
        public float[] curve2Geometry = null;

        /** Distance (km) between the first and second upcoming curves; 0 when none. */
        public double  distBetweenCurvesKm = 0.0;

        // --- Upcoming instructions -----------------------------------------------
        // Up to 2 upcoming turn instructions, nearest first. Only instructions ahead
        // of the user's current projected position are included.
        public final List<InstructionPoint> upcomingInstructions;

        // --- Instruction detail fields ---------------------------------------------
        public String nextInstructionRoadName;
        public String nextInstructionRoadRef;
        public String nextInstructionDestination;
        public String nextInstructionDestinationRef;
        public String nextInstructionJunctionRef;
        public String nextInstructionSurface;
        /**
         * OSM {@code tracktype} of the upcoming instruction's road (grade1..grade5), or null if
         * untagged.
         */
        public String nextInstructionTracktype;
        public boolean nextInstructionUnpaved;
        public boolean nextInstructionStopSign;
        public boolean nextInstructionGiveWay;
        public List<String> nextInstructionLaneTurns;
        public String nextInstructionLaneManeuver;
        public String nextRoutePointName;
        public double distToNextRoutePointKm;
        public GpxPoint nextRoutePoint;
        public double distFromRouteM;
        public String secondInstructionName;
        public double distBetweenInstructionsKm;
        public double nextInstructionLaneDistKm;

        // Sets all final fields; everything else stays at its default.
        GpxProgressResult(boolean isActive,
                          String fileName,
                          String activeLineName,
                          boolean isRoute,
                          double distToLineEndKm,
                          long etaToLineEndSec,
                          double distToFileEndKm,
                          long etaToFileEndSec,
                          boolean hasMultipleLines,
                          String nextWaypointName,
                          String nextWaypointSym,
                          double distToNextWaypointKm,
                          long etaToNextWaypointSec,
                          List<UpcomingWarning> upcomingWarnings,
                          String nextInstructionName,
                          double distToNextInstructionKm,
                          long etaToNextInstructionSec,
                          List<InstructionPoint> upcomingInstructions) {
            this.isActive = isActive;
            this.fileName = fileName;
            this.activeLineName = activeLineName;
            this.isRoute = isRoute;
            this.distToLineEndKm = distToLineEndKm;
            this.etaToLineEndSec = etaToLineEndSec;
            this.distToFileEndKm = distToFileEndKm;
            this.etaToFileEndSec = etaToFileEndSec;
            this.hasMultipleLines = hasMultipleLines;
            this.nextWaypointName = nextWaypointName;
            this.nextWaypointSym = nextWaypointSym;
            this.distToNextWaypointKm = distToNextWaypointKm;
            this.etaToNextWaypointSec = etaToNextWaypointSec;
            this.upcomingWarnings = upcomingWarnings;
            this.nextInstructionName = nextInstructionName;
            this.distToNextInstructionKm = distToNextInstructionKm;
            this.etaToNextInstructionSec = etaToNextInstructionSec;
            this.upcomingInstructions = upcomingInstructions != null
                    ? upcomingInstructions : Collections.emptyList();
        }

        public final String nextInstructionName;
        public final double distToNextInstructionKm;
        public final long etaToNextInstructionSec;

        static GpxProgressResult inactive() {
            // ETAs of -1 mean unknown.
            return new GpxProgressResult(false, null, null, false,
                    0, -1, 0, -1, false, null, null, 0, -1,
                    Collections.emptyList(), null, 0, -1, Collections.emptyList());
        }

        /**
         * Creates a synthetic progress result for UI placement and preview only.
         *
         * <p>All mandatory fields and most optional UI fields are populated with mock data
         * so that every element of the layout is rendered.
         *
         * @return a populated GpxProgressResult for UI layout and preview
         */
        public static GpxProgressResult exampleForPlacement() {
            List<InstructionPoint> preview = new ArrayList<>();

            InstructionPoint right = new InstructionPoint(0,0,"right");
            right.setRoadName("Main Street");
            preview.add(right);

            InstructionPoint left = new InstructionPoint(0,0,"left");
            left.setRoadName("Second Street");
            preview.add(left);

            List<UpcomingWarning> previewWarnings = new ArrayList<>();
            // Mock example data for the warning UI.
            previewWarnings.add(new UpcomingWarning(WarningType.SLOPE,    "Steep ascent ahead", 1.2, 0xFFFFA000, 0.0, 0.0, true));
            previewWarnings.add(new UpcomingWarning(WarningType.UNPAVED,  "Unpaved surface",    2.5, 0xFF8B4513, 0.0, 0.0, false));

            // Populate the preview with placeholder data to ensure all UI elements are rendered
            GpxProgressResult result = new GpxProgressResult(
                    true,           // isActive
                    "Example Route",// fileName
                    "Example Track",// activeLineName
                    true,           // isRoute
                    12.5,           // distToLineEndKm
                    1500,           // etaToLineEndSec
                    25.0,           // distToFileEndKm
                    3000,           // etaToFileEndSec
                    true,           // hasMultipleLines
                    "Example Waypoint", // nextWaypointName
                    "",                 // nextWaypointSym
                    0.8,                // distToNextWaypointKm
                    120,                // etaToNextWaypointSec
                    previewWarnings,    // upcomingWarnings
                    "right",            // nextInstructionName
                    0.3,                // distToNextInstructionKm
                    30,                 // etaToNextInstructionSec
                    preview             // upcomingInstructions
            );

            result.isNavigationRoute = true;
            result.priorityWaypointName = "Example Objective";
            result.priorityWaypointSym = "";
            result.distToPriorityWaypointKm = 18;
            result.etaToPriorityWaypointSec = 1800;
            result.nextInstructionRoadName = "Main Street";
            result.nextInstructionRoadRef = null;
            result.nextInstructionDestination = null;
            result.nextRoutePointName = "Next Via Point";
            result.distToNextRoutePointKm = 3.2;        // Mock value
            result.distFromRouteM = 0;                   // Mock value (on-route)
            result.secondInstructionName = "left";
            result.distBetweenInstructionsKm = 0.15;     // Mock value (150 m between instructions)
            result.nextInstructionLaneTurns = Arrays.asList("left", "through", "through;right", "right");
            result.nextInstructionLaneManeuver = "right";
            result.nextInstructionLaneDistKm = 0.3;      // 300 m to lane-guided maneuver
            return result;
        }
    }

    /** Types of warnings shown to the user. */
    public enum WarningType { SLOPE, UNPAVED }

    /** An upcoming hazard/info point along the track. */
    public static class UpcomingWarning {
        public final WarningType type;
        public final String description;  // e.g. "+17%" or "Grade 4"
        public final double distanceAheadKm;
        public final int color;           // ARGB color
        public final double lat;
        public final double lon;
        public final boolean ascending;   // true = uphill (slope warnings only)

        UpcomingWarning(WarningType type, String description, double distanceAheadKm, 
                        int color, double lat, double lon, boolean ascending) {
            this.type = type;
            this.description = description;
            this.distanceAheadKm = distanceAheadKm;
            this.color = color;
            this.lat = lat;
            this.lon = lon;
            this.ascending = ascending;
        }
    }

    /**
     * A speed-limit change ahead, with its distance from the current position along the whole
     * file.
     */
    public static class UpcomingSpeedLimit {
        public final double lat;
        public final double lon;
        public final int    limitKmh;
        public final double distanceAheadKm;
        UpcomingSpeedLimit(double lat, double lon, int limitKmh, double distanceAheadKm) {
            this.lat = lat;
            this.lon = lon;
            this.limitKmh = limitKmh;
            this.distanceAheadKm = distanceAheadKm;
        }
    }

    /**
     * A camera ahead, with its distance from the current position along the whole file.
     */
    public static class UpcomingCamera {
        public final double lat;
        public final double lon;
        public final int    limitKmh;
        public final double distanceAheadKm;
        UpcomingCamera(double lat, double lon, int limitKmh, double distanceAheadKm) {
            this.lat = lat;
            this.lon = lon;
            this.limitKmh = limitKmh;
            this.distanceAheadKm = distanceAheadKm;
        }
    }

    /**
     * Receives results on the main thread.
     */
    public interface ResultListener {
        void onProgressUpdate(GpxProgressResult result);
    }

    /**
     * Receives the upcoming instructions of the active file whenever the nearest upcoming
     * instruction changes. Invoked on the main thread.
     */
    public interface InstructionEnrichmentListener {
        void onUpcomingInstructionsNeedEnrichment(String fileId, List<InstructionPoint> instructions);
    }

    private static final double ACTIVATION_RADIUS_M = 1000.0;
    private static final long ACTIVE_HOLD_GRACE_MS = 4000L;
    private static final double APPROACH_LOOKBACK_M = 25.0;
    private static final int BACKWARD_RELATCH_TICKS = 5;
    private static final double CHAIN_CONNECT_M = 2000.0;
    private static final double DIRECTION_EPSILON_M = 1.0;
    private static final double END_ROW_DEDUP_M = 50.0;
    private static final long ETA_MIN_UPDATE_INTERVAL_MS = 2000L;
    private static final double ETA_SMOOTHING_ALPHA = 0.05;
    private static final double ETA_SNAP_THRESHOLD_SEC = 45.0;
    private static final double FAR_APPROACH_LOOKBACK_M = 150.0;
    private static final double FORWARD_PROGRESS_TOLERANCE_M = 30.0;
    private static final double GRID_CELL_SIZE_DEG = 0.0018018018018018018;
    private static final int INSTRUCTION_ENRICHMENT_LOOKAHEAD = 5;
    private static final int LOCAL_SEARCH_AHEAD = 50;
    private static final int LOCAL_SEARCH_BEHIND = 20;
    private static final int MAX_GRID_CELLS_PER_SEGMENT = 5000;
    private static final int MAX_MAP_WARNINGS_PER_TYPE = 3;
    private static final double MAX_REALISTIC_SLOPE_PCT = 50.0;
    private static final int MAX_UPCOMING_WARNINGS = 2;
    private static final double MIN_SEGMENT_DIST_FOR_SLOPE_M = 5.0;
    private static final double MIN_SPEED_FOR_ETA_MS = 1.0;
    private static final double ONWARD_ANCHOR_M = 80.0;
    private static final double ONWARD_ANCHOR_NEXT_GAP_M = 5.0;
    private static final double ONWARD_SAMPLE_M = 15.0;
    private static final double REBUILD_HEAP_REPORT_FRACTION = 0.75;
    private static final long REBUILD_POINTS_REPORT_THRESHOLD = 400000L;
    private static final double ROUNDABOUT_EXIT_SAMPLE_M = 50.0;
    private static final double ROUTE_TIE_EPSILON_M = 5.0;
    private static final double SLOPE_GRADIENT_MAX = 30.0;
    private static final int SLOPE_SMOOTH_WINDOW = 5;
    private static final double SLOPE_WARNING_MIN_SPACING_M = 100.0;
    private static final double SLOPE_WARNING_THRESHOLD = 15.0;
    private static final double SPEED_DEFAULT_MS = 11.1;
    private static final double SPEED_MOTORWAY_MS = 27.8;
    private static final double SPEED_PRIMARY_MS = 22.2;
    private static final double SPEED_RESIDENTIAL_MS = 8.3;
    private static final double SPEED_SECONDARY_MS = 16.7;
    private static final double SPEED_SMOOTHING_ALPHA = 0.08;
    private static final double SPEED_TERTIARY_MS = 13.9;
    private static final double SPEED_TRACK_MS = 5.6;
    private static final double SPEED_UNPAVED_MS = 8.3;
    private static final double STALE_WINDOW_ADOPT_RATIO = 0.5;
    private static final double STALE_WINDOW_MIN_DIST_M = 100.0;
    private static final int STALE_WINDOW_RESCUE_TICKS = 5;
    private static final double STICKY_FILE_RADIUS_M = 50.0;
    private static final int SURFACE_COLOR_GRADE1 = -16711900;
    private static final int SURFACE_COLOR_GRADE2 = -10949548;
    private static final int SURFACE_COLOR_GRADE3 = -1024;
    private static final int SURFACE_COLOR_GRADE4 = -28672;
    private static final int SURFACE_COLOR_GRADE5 = -56320;
    private static final int SURFACE_COLOR_UNCLASSIFIED = -2043462;
    private static final double SWITCH_HYSTERESIS_M = 30.0;
    private static final double TRACK_NAV_STRAIGHT_MIN_M = 50.0;
    private static final double TRACK_NAV_WINDOW_ENTRY_GRACE_M = 100.0;
    private static final double WARNING_LOOKAHEAD_M = 5000.0;
    static final double WAYPOINT_PASS_MAX_M = 750.0;
    static final double WAYPOINT_PASS_MERGE_M = 300.0;
    static final double WAYPOINT_PASS_SLACK_FACTOR = 1.5;
    static final double WAYPOINT_PASS_SLACK_M = 75.0;
    private static final double[] SLOPE_STOPS_PCT = {-30.0, -15.0, -5.0, 0.0, 5.0, 15.0, 25.0, 30.0};
    private static final int[] SLOPE_STOPS_COLOR = {-16773008, -14326805, -16337196, -14498466, -10752, -26624,
            -1096636, -8446691};

    private static final double OFFROAD_MEDIUM_FLAT_SPEED_MS = 40.0 / 3.6;
    private static final double OFFROAD_HARD_FLAT_SPEED_MS = 35.0 / 3.6;

    private static final String TAG = "GpxProgress";

    private static final boolean VERBOSE = false;

    // -------------------------------------------------------------------------
    // Internal data classes
    // -------------------------------------------------------------------------

    /**
     * Identifies the explicit progress-lock target.
     *
     * <p>{@code elementName} is populated only when a single line is locked. {@code wholeFile} is
     * {@code true} when every line of the selected file may be matched.
     */
    private static final class LockTarget {
        final String fileId;
        final boolean wholeFile;
        final String elementName;
        final boolean isRoute;

        LockTarget(String fileId, boolean wholeFile, String elementName, boolean isRoute) {
            this.fileId      = fileId;
            this.wholeFile   = wholeFile;
            this.elementName = elementName;
            this.isRoute     = isRoute;
        }
    }

    /**
     * A single track line (one segment of one track, or one calculated route) within a file.
     * Stores the point list, cumulative distances, a spatial segment grid and per-segment timing.
     */
    static class TrackLine {
        int routeIndex = -1;
        final String fileId;
        final String fileName;
        final String lineName;
        final int lineIndex;
        final boolean isRoute;
        final List<GpxPoint> points;
        final double[] cumDistM;
        final double totalLengthM;
        final LongSparseArray<int[]> segmentGrid;
        final List<WarningPoint> warnings;
        final double[] segSpeeds;
        final double[] cumTimeSec;
        final double totalEstTimeSec;

        TrackLine(String fileId, String fileName, String lineName, int lineIndex, boolean isRoute,
                  List<GpxPoint> points, double[] cumDistM, LongSparseArray<int[]> segmentGrid,
                  List<WarningPoint> warnings, double[] segSpeeds, double[] cumTimeSec) {
            this.fileId = fileId;
            this.fileName = fileName;
            this.lineName = lineName;
            this.lineIndex = lineIndex;
            this.isRoute = isRoute;
            this.points = points;
            this.cumDistM = cumDistM;
            // An empty distance array gives length 0.
            this.totalLengthM = cumDistM.length > 0 ? cumDistM[cumDistM.length - 1] : 0.0;
            this.segmentGrid = segmentGrid;
            this.warnings = warnings;
            this.segSpeeds = segSpeeds;
            this.cumTimeSec = cumTimeSec;
            // The total estimated time is the last cumulative time.
            this.totalEstTimeSec = cumTimeSec.length > 0 ? cumTimeSec[cumTimeSec.length - 1] : 0.0;
        }
    }

    /** A speed-limit change point, with cumulative distance along the whole file. */
    static class SpeedLimitChange {
        final double cumDistM;
        final double lat;
        final double lon;
        final int limitKmh;

        SpeedLimitChange(double cumDistM, double lat, double lon, int limitKmh) {
            this.cumDistM = cumDistM;
            this.lat = lat;
            this.lon = lon;
            this.limitKmh = limitKmh;
        }
    }

    /** A camera point, with cumulative distance along the whole file. */
    static class CameraPoint {
        final double cumDistM;
        final double lat;
        final double lon;
        final int limitKmh;

        CameraPoint(double cumDistM, double lat, double lon, int limitKmh) {
            this.cumDistM = cumDistM;
            this.lat = lat;
            this.lon = lon;
            this.limitKmh = limitKmh;
        }
    }

    /** A precomputed warning on a line. */
    static class WarningPoint {
        final int pointIndex;
        final double cumDistM;
        final WarningType type;
        final String description;
        final int color;
        final double lat;
        final double lon;
        final boolean ascending;

        WarningPoint(int pointIndex, double cumDistM, WarningType type, String description, int color,
                     double lat, double lon, boolean ascending) {
            this.pointIndex = pointIndex;
            this.cumDistM = cumDistM;
            this.type = type;
            this.description = description;
            this.color = color;
            this.lat = lat;
            this.lon = lon;
            this.ascending = ascending;
        }
    }

    /**
     * A route point that falls on a specific line within a file.
     */
    static class RoutePointOnTrack {
        final String name;
        final int lineIndex;
        final double cumDistOnLineM;
        final GpxPoint point;

        RoutePointOnTrack(String name, int lineIndex, double cumDistOnLineM, GpxPoint point) {
            this.name = name;
            this.lineIndex = lineIndex;
            this.cumDistOnLineM = cumDistOnLineM;
            this.point = point;
        }
    }

    /**
     * An instruction point that falls on a specific line within a file.
     */
    static class InstructionOnTrack {
        final InstructionPoint instruction;
        final int lineIndex;
        final double cumDistOnLineM;

        InstructionOnTrack(InstructionPoint instruction, int lineIndex, double cumDistOnLineM) {
            this.instruction = instruction;
            this.lineIndex = lineIndex;
            this.cumDistOnLineM = cumDistOnLineM;
        }
    }

    /**
     * A waypoint pass on one line. A waypoint passed several times has one entry per pass.
     */
    static class WaypointOnTrack {
        final GpxWaypoint waypoint;
        final int lineIndex;
        final double cumDistOnLineM;
        final double distFromLineM;

        WaypointOnTrack(GpxWaypoint waypoint, int lineIndex, double cumDistOnLineM, double distFromLineM) {
            this.waypoint = waypoint;
            this.lineIndex = lineIndex;
            this.cumDistOnLineM = cumDistOnLineM;
            this.distFromLineM = distFromLineM;
        }
    }

    /** Snapshot of the waypoints a file has upcoming from the user's current position. */
    static final class WaypointPick {
        WaypointOnTrack next;
        double nextDistM;
        boolean nextAtLineEnd;
        WaypointOnTrack priority;
        double priorityDistM;
    }

    /**
     * The prepared lines and projections for a single visible GPX file.
     * Files are never merged; each line keeps its own timing array.
     */
    static class FileData {
        final String fileId;
        final String fileName;
        final List<TrackLine> lines;
        final List<GpxWaypoint> waypoints;
        final List<WaypointOnTrack> waypointsOnTrack;

        /** Instructions projected onto specific lines, sorted by lineIndex then cumDistOnLineM. */
        final List<InstructionOnTrack> instructionsOnTrack;

        /** Route points projected onto specific lines, sorted by lineIndex then cumDistOnLineM. */
        final List<RoutePointOnTrack> routePointsOnTrack;

        /**
         * Whether the file is a navigation file. Refreshed on every rebuild, also for
         * cached instances.
         */
        boolean isNavigation;

        /**
         * Whole-file max-speed changes, with cumulative distances along the whole file,
         * sorted by distance.
         */
        volatile List<SpeedLimitChange> speedLimits = Collections.emptyList();

        /**
         * Whole-file camera points, sorted by cumulative distance.
         */
        volatile List<CameraPoint> cameras = Collections.emptyList();

        /** True when at least one route of the file carries pre-rendered data. */
        volatile boolean camerasScanned = false;

        volatile boolean speedScanRequested = false;
        final double[] lineStartOffsets;

        /** Total length across all lines. */
        final double totalFileLengthM;

        FileData(String fileId, String fileName, List<TrackLine> lines,
                 List<GpxWaypoint> waypoints, List<WaypointOnTrack> waypointsOnTrack) {
            this(fileId, fileName, lines, waypoints, waypointsOnTrack, Collections.emptyList(), Collections.emptyList());
        }

        FileData(String fileId, String fileName, List<TrackLine> lines,
                 List<GpxWaypoint> waypoints, List<WaypointOnTrack> waypointsOnTrack,
                 List<InstructionOnTrack> instructions) {
            this(fileId, fileName, lines, waypoints, waypointsOnTrack, instructions, Collections.emptyList());
        }

        FileData(String fileId, String fileName, List<TrackLine> lines,
                 List<GpxWaypoint> waypoints, List<WaypointOnTrack> waypointsOnTrack,
                 List<InstructionOnTrack> instructions, List<RoutePointOnTrack> routePoints) {
            this.fileId = fileId;
            this.fileName = fileName;
            this.lines = lines;
            this.waypoints = waypoints;
            this.waypointsOnTrack = waypointsOnTrack;
            this.instructionsOnTrack = instructions != null ? instructions : Collections.emptyList();
            this.routePointsOnTrack = routePoints != null ? routePoints : Collections.emptyList();

            // Example: lines of 1200 m and 800 m give offsets {0, 1200} and a total of 2000 m.
            double[] offsets = new double[lines.size()];
            double acc = 0;
            for (int i = 0; i < lines.size(); i++) {
                offsets[i] = acc;
                acc += lines.get(i).totalLengthM;
            }
            this.lineStartOffsets = offsets;
            this.totalFileLengthM = acc;
        }
    }

    /**
     * Pairs a built FileData with the signature of the file it was built from.
     */
    private static final class CachedFileData {
        final long signature;
        final FileData fd;
        CachedFileData(long signature, FileData fd) {
            this.signature = signature;
            this.fd = fd;
        }
    }

    /**
     * Active-line state published for readers on other threads. directionSign is +1 forward and -1
     * reverse.
     */
    public static final class TunnelSnapshot {
        public final boolean isNavigation;
        public final List<GpxPoint> linePoints;
        public final double[] cumDistM;
        public final double totalLengthM;
        public final double snappedCumDistM;
        public final double crossTrackM;
        public final int directionSign;

        public TunnelSnapshot(boolean isNavigation, List<GpxPoint> linePoints, double[] cumDistM,
                      double totalLengthM, double snappedCumDistM,
                      double crossTrackM, int directionSign) {
            this.isNavigation = isNavigation;
            this.linePoints = linePoints;
            this.cumDistM = cumDistM;
            this.totalLengthM = totalLengthM;
            this.snappedCumDistM = snappedCumDistM;
            this.crossTrackM = crossTrackM;
            this.directionSign = directionSign;
        }
    }

    private volatile TunnelSnapshot publishedTunnelSnapshot = null;

    /**
     * Returns the interpolated [lat, lon] at {@code distanceM} along the snapshot's line,
     * found by a binary search over the precomputed cumDistM. Distances at or before the start
     * return the first point, at or past the end the last point. Null when the snapshot has
     * no usable line.
     */
    public static double[] lookupCoordsAlongLine(TunnelSnapshot snap, double distanceM) {
        // Needs at least one segment.
        if (snap == null || snap.linePoints == null || snap.linePoints.size() < 2) return null;
        double[] cum = snap.cumDistM;
        List<GpxPoint> pts = snap.linePoints;
        if (cum.length < 2) return null;
        if (distanceM <= 0) {
            return new double[]{ pts.get(0).getLat(), pts.get(0).getLon() };
        }
        if (distanceM >= snap.totalLengthM) {
            GpxPoint last = pts.get(pts.size() - 1);
            return new double[]{ last.getLat(), last.getLon() };
        }
        // The "cum[i + 1] < d" comparison keeps us at the lower segment for any
        // distance that lies exactly on a vertex.
        int lo = 0, hi = cum.length - 2;
        // Example: cum {0, 100, 250} and 180 m gives segment 1 with fraction 80 / 150 ≈ 0.53.
        while (lo < hi) {
            int mid = (lo + hi) >>> 1;
            if (cum[mid + 1] < distanceM) lo = mid + 1; else hi = mid;
        }
        int segIdx = lo;
        double segStart = cum[segIdx];
        double segEnd = cum[segIdx + 1];
        double f = 0;
        double span = segEnd - segStart;
        if (span > 0) f = (distanceM - segStart) / span;
        GpxPoint a = pts.get(segIdx);
        GpxPoint b = pts.get(segIdx + 1);
        return new double[]{
            a.getLat() + (b.getLat() - a.getLat()) * f,
            a.getLon() + (b.getLon() - a.getLon()) * f,
        };
    }

    /**
     * Null when no line is active.
     */
    public TunnelSnapshot getTunnelSnapshot() {
        return publishedTunnelSnapshot;
    }

    /**
     * Samples the active line's geometry from the user's current snap position
     * out to {@code lookaheadM}, stepping by {@code stepM} along the line.
     * Returns an empty list when no active line is snapped.
     */
    public List<double[]> getTrackAheadPoints(double lookaheadM, double stepM) {
        TunnelSnapshot snap = publishedTunnelSnapshot;
        if (snap == null || snap.linePoints == null || snap.linePoints.size() < 2) {
            return Collections.emptyList();
        }
        double startCum = snap.snappedCumDistM;
        double endCum = Math.min(startCum + lookaheadM, snap.totalLengthM);
        List<double[]> out = new ArrayList<>();
        // stepM must be positive. Example: position 1000 m, lookahead 500 m, step 100 m gives
        // points at 1100 to 1500 m.
        for (double c = startCum + stepM; c <= endCum; c += stepM) {
            double[] xy = lookupCoordsAlongLine(snap, c);
            if (xy != null) out.add(xy);
        }
        return out;
    }

    /**
     * Installs turn instructions for a track line. The instructions are applied on the
     * background thread and used when the user is on the line whose point list is
     * {@code token} and travels in {@code directionSign}.
     *
     * @param token       point list of the line the instructions were generated for
     * @param directionSign  +1 forward, -1 reverse traversal
     */
    public void setTrackNavInstructions(String fileId,
                                        List<GpxPoint> token,
                                        int directionSign,
                                        List<InstructionPoint> instructions,
                                        double[] cumsM,
                                        double startCumM,
                                        double endCumM) {
        Handler handler = backgroundHandler;
        if (handler == null) return;
        // Fields are written on the background thread, the same thread computeProgress reads them
        // on.
        handler.post(() -> {
            trackNavFileId = fileId;
            trackNavInstructions   = instructions;
            trackNavInstructionCums  = cumsM;
            trackNavDirSign        = directionSign;
            trackNavWindowStartCumM  = startCumM;
            trackNavWindowEndCumM   = endCumM;
            trackNavLineToken      = token;
        });
    }

    /**
     * When true, every tick posts a result instead of the throttled ETA updates.
     */
    public void setTrackNavLivePosting(boolean live) {
        trackNavLivePosting = live;
    }

    public void clearTrackNavInstructions() {
        Handler handler = backgroundHandler;
        if (handler == null) {
            // Without a handler, clearing the token alone is enough: the token is checked before
            // any other installed field.
            trackNavLineToken = null;
            return;
        }
        handler.post(() -> {
            trackNavLineToken  = null;
            trackNavInstructions = null;
            trackNavInstructionCums = null;
            trackNavFileId = null;
        });
    }

    /**
     * Returns -1 when no line is active.
     */
    public double distanceToActiveLineMeters(double lat, double lon) {
        TunnelSnapshot snap = publishedTunnelSnapshot;
        if (snap == null || snap.linePoints == null || snap.linePoints.size() < 2) {
            return -1.0;
        }

        return projectOntoLineImpl(snap, lat, lon, null);
    }

    /**
     * Computes both the perpendicular distance from {@code (lat, lon)} to the
     * nearest segment of {@code snap} and the cumulative distance along the line
     * to the projected point.
     *
     * <p>Returns {@code double[]{distM, snappedCumDistM}}, or null when
     * the snapshot is missing or incomplete.
     */
    public static double[] projectOntoLine(TunnelSnapshot snap, double lat, double lon) {
        // Requires a cumulative distance for every point.
        if (snap == null || snap.linePoints == null
                || snap.linePoints.size() < 2
                || snap.cumDistM == null
                || snap.cumDistM.length < snap.linePoints.size()) {
            return null;
        }

        double[] out = new double[2];
        out[0] = projectOntoLineImpl(snap, lat, lon, out);
        return out;
    }

    /**
     * Single-pass projection: returns perpendicular distance in metres.
     * When {@code outIfCum} is non-null, also writes (distM, snappedCumDistM)
     * back through it.
     */
    private static double projectOntoLineImpl(TunnelSnapshot snap, double lat, double lon,
                                              double[] outIfCum) {
        List<GpxPoint> pts = snap.linePoints;
        double[] cumDistM = snap.cumDistM;
        // Coordinates are taken relative to the query point, which sits at the origin of a flat
        // local frame.
        double cosLat = Math.cos(Math.toRadians(lat));
        double mPerLat = 111_320.0;
        double mPerLon = mPerLat * cosLat;

        GpxPoint pPrev = pts.get(0);
        double xPrev = (pPrev.getLon() - lon) * mPerLon;
        double yPrev = (pPrev.getLat() - lat) * mPerLat;

        double bestDistSq = Double.MAX_VALUE;
        double bestSnappedCumDist = 0;

        for (int i = 1; i < pts.size(); i++) {
            GpxPoint pCur = pts.get(i);
            double xCur = (pCur.getLon() - lon) * mPerLon;
            double yCur = (pCur.getLat() - lat) * mPerLat;
            double dx = xCur - xPrev;
            double dy = yCur - yPrev;
            double segLenSq = dx * dx + dy * dy;
            double t = 0;

            if (segLenSq != 0) {
                // Projection of the origin onto the segment, clamped to the segment.
                t = -(xPrev * dx + yPrev * dy) / segLenSq;
                if (t < 0) {
                    t = 0;
                } else if (t > 1) {
                    t = 1;
                }
            }

            double px = xPrev + dx * t;
            double py = yPrev + dy * t;
            double dSq = px * px + py * py;

            if (dSq < bestDistSq) {
                bestDistSq = dSq;
                // The cumulative distance is filled only when asked for and the array covers
                // segment i.
                if (outIfCum != null && cumDistM != null && i < cumDistM.length) {
                    bestSnappedCumDist = cumDistM[i - 1] + t * (cumDistM[i] - cumDistM[i - 1]);
                }
            }

            xPrev = xCur;
            yPrev = yCur;
        }

        double distM = Math.sqrt(bestDistSq);
        if (outIfCum != null) {
            outIfCum[0] = distM;
            outIfCum[1] = bestSnappedCumDist;
        }
        return distM;
    }

    private void publishTunnelSnapshot(FileData bestFd, TrackLine bestLine,
                                 double snappedCumDistM, double crossTrackM,
                                 int directionSign) {
        if (bestFd == null || bestLine == null
                || bestLine.points == null || bestLine.points.size() < 2) {
            publishedTunnelSnapshot = null;
            return;
        }

        // The snapshot shares the line's point list and distance array. It is replaced, never
        // changed, so readers on other threads see one consistent state.
        publishedTunnelSnapshot = new TunnelSnapshot(
                bestFd.isNavigation, bestLine.points, bestLine.cumDistM,
                bestLine.totalLengthM, snappedCumDistM, crossTrackM, directionSign);
    }

    private void clearTunnelSnapshot() {
        publishedTunnelSnapshot = null;
    }

    /** Background thread for all progress computation. */
    private HandlerThread backgroundThread;
    private Handler backgroundHandler;

    /** Main thread handler for posting results. */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** Current visible file data, built on the background thread. */
    private volatile List<FileData> fileDataList = Collections.emptyList();

    /**
     * Per-file cache of built {@link FileData} keyed by the GPX file id. Updated by
     * {@link #doRebuildTrackData} so editing or replacing one file does not recompute
     * polylines / grids / cumDist arrays for any other file.
     *
     * <p>Read/written only on {@link #backgroundHandler}. Replaced wholesale by
     * pointer swap.
     */
    private Map<String, CachedFileData> fileDataCache = new HashMap<>();

    // --- Active line state (written on background thread) ---

    /** File ID of the currently-active line. Null when no line is active. */
    private String lastActiveFileId;
    /**
     * elapsedRealtime of the last posted active result. 0 means none since construction.
     */
    private long lastActiveResultElapsedMs = 0;

    /** Index of the active line within its file, or -1. */
    private int lastActiveLineIndex = -1;

    /** Name of the currently-active line. Cleared on rebuild. */
    private String lastActiveLineName;

    /** Last snapped segment index for the active line (used as a local search hint on the next tick). */
    private int lastSnappedSegIndex = -1;

    /** Cumulative distance from line start at the last snapped point. */
    private double lastSnappedCumDist = -1;

    /** Exponential moving average of speed (m/s). Smoothed with alpha = 0.08. */
    private double smoothedSpeedMs = 0;
    /**
     * False until the first speed sample seeds the average.
     */
    private boolean speedInitialized = false;

    /** Previous direction sign (+1=forward, -1=backward) for hysteresis. */
    private int lastDirectionSign = 1;

    /** Explicit progress-lock target; null when none. */
    private volatile LockTarget lockTarget = null;

    /**
     * Server ETA anchor. File id null and values -1 mean no anchor.
     */
    private volatile String serverAnchorFileId = null;
    private volatile double serverAnchorRemainingSec = -1;
    private volatile double serverAnchorDistToEndM = -1;

    /** Coalescing flag: true if a {@code computeProgress} task is already queued. */
    private volatile boolean computePending = false;

    /**
     * Coalescing flag for {@link #postResult}: true while a result is queued on the
     * main thread.
     */
    private volatile boolean resultPostPending = false;

    /**
     * Reference-identity key (a line's point list) for the currently-installed
     * track instructions.
     */
    private volatile List<GpxPoint> trackNavLineToken = null;

    /**
     * Track instructions and their cumulative distances along the line, on the same
     * index ordering.
     */
    private List<InstructionPoint> trackNavInstructions = null;
    private double[] trackNavInstructionCums = null;

    /** +1 if instructions ascend from line start; -1 if reversed traversal. */
    private int trackNavDirSign = 1;

    /**
     * File of the installed track instructions, and the part of the line they cover.
     */
    private String trackNavFileId = null;
    private double trackNavWindowStartCumM = 0.0;
    private double trackNavWindowEndCumM   = 0.0;

    private volatile boolean trackNavLivePosting = false;

    /** End point of the chain of connected lines containing the active line. */
    private volatile double chainedFileEndLat = Double.NaN;
    private volatile double chainedFileEndLon = Double.NaN;

    private final Object rebuildLock = new Object();
    /**
     * Latest snapshot waiting for the queued rebuild. Guarded by rebuildLock.
     */
    private List<GpxFile> pendingRebuildSnapshot;
    private boolean rebuildQueued;

    /** Reasons already reported by {@link #reportRebuildCost}; each is reported once per process. */
    private final Set<String> reportedRebuildReasons = Collections.synchronizedSet(new HashSet<>());
    private int rebuildSurfaceSegmentsParsed;
    private int rebuildSurfaceLineMisses;

    /**
     * Consecutive backward jumps held so far. It resets when a forward position is accepted or the
     * line changes.
     */
    private int backwardRejectCount = 0;
    /**
     * Consecutive ticks on which a full-line snap was much closer than the window snap.
     */
    private int staleWindowRescueCount = 0;

    // --- Smoothed ETA state ---
    private double smoothedEtaLineEndSec = -1;
    private double smoothedEtaFileEndSec = -1;
    private double smoothedEtaWaypointSec = -1;
    private double smoothedEtaPriorityWaypointSec = -1;
    private double smoothedEtaInstructionSec = -1;
    private WaypointOnTrack lastNextWpMatch = null;
    private WaypointOnTrack lastPriorityWpMatch = null;
    /**
     * Wall-clock time of the last posted result, 0 when none.
     */
    private long lastEtaUpdateTimeMs = 0;
    private String lastPostedInstructionName = null;

    private ResultListener resultListener;
    private InstructionEnrichmentListener instructionEnrichmentListener;

    /**
     * Nearest upcoming instruction when the enrichment listener was last notified.
     * The listener fires again only when this changes.
     */
    private InstructionPoint lastEnrichmentAnchor = null;
    private SurfaceCacheStore surfaceCacheStore;

    // =========================================================================
    // Construction
    // =========================================================================

    public GpxProgressTracker() {
        // The thread lives until onDestroy.
        backgroundThread = new HandlerThread("GpxProgressTracker");
        backgroundThread.start();
        backgroundHandler = new Handler(backgroundThread.getLooper());
    }

    // =========================================================================
    // Lifecycle
    // =========================================================================

    /**
     * Sets or clears the explicit progress-lock target.
     *
     * <p>While the locked file (or line) is within the activation radius it is preferred over
     * other, possibly closer, lines.
     *
     * @param fileId      selected GPX file identifier; null or empty clears the lock
     * @param wholeFile   true to lock all lines in the file; false to lock one exact line
     * @param elementName track/route name used only when {@code wholeFile} is false
     * @param isRoute     true for a route line, false for a track line
     */
    public void setProgressLockTarget(String fileId, boolean wholeFile, String elementName,
            boolean isRoute) {
        // One volatile write of an immutable object, so the background thread sees all four fields
        // together.
        lockTarget = (fileId != null && !fileId.isEmpty())
                ? new LockTarget(fileId, wholeFile, wholeFile ? null : elementName, isRoute)
                : null;
    }

    /** Registers a listener for computed progress results. */
    public void setResultListener(ResultListener listener) {
        this.resultListener = listener;
    }

    /**
     * Registers a listener for upcoming-instruction enrichment requests.
     *
     * <p>Called on the main thread whenever the nearest upcoming instruction changes.
     */
    public void setInstructionEnrichmentListener(InstructionEnrichmentListener listener) {
        this.instructionEnrichmentListener = listener;
    }

    /**
     * Surface data is read during the next rebuild, not applied to already built lines.
     */
    public void setSurfaceCacheStore(SurfaceCacheStore surfaceCacheStore) {
        this.surfaceCacheStore = surfaceCacheStore;
    }

    /**
     * Anchors the file-end ETA of the given file's route lines to an externally supplied remaining
     * time and distance.
     */
    public void applyServerEtaAnchor(String fileId, double serverRemainingSec, double serverDistToEndM) {
        this.serverAnchorFileId       = fileId;
        // Clamped to ≥ 0 and ≥ 1. A distance clamped to 1 m then fails the > 1 test in
        // computeWeightedEtaForFile, so that anchor is never used.
        this.serverAnchorRemainingSec = Math.max(0, serverRemainingSec);
        this.serverAnchorDistToEndM   = Math.max(1, serverDistToEndM);
    }

    /**
     * Drops the anchor. ETAs fall back to the per-segment model.
     */
    public void clearServerEtaAnchor() {
        this.serverAnchorFileId       = null;
        this.serverAnchorRemainingSec = -1;
        this.serverAnchorDistToEndM   = -1;
    }

    /**
     * Shuts down the background thread and releases resources.
     */
    public void onDestroy() {
        HandlerThread thread = backgroundThread;
        if (thread != null) {
            // quitSafely lets messages already due run before the thread stops.
            thread.quitSafely();
            backgroundThread = null;
            // Public entry points check for a null handler and return, so calls after destruction
            // do nothing.
            backgroundHandler = null;
        }
    }

    // =========================================================================
    // Location feed
    // =========================================================================

    /** Queues a progress computation; updates arriving while one is pending are dropped. */
    public void onLocationUpdate(Location location) {
        if (backgroundHandler == null) return;
        if (location == null) return;
        // Updates arriving while a computation is queued are dropped. The tracker works only on
        // the position current when the last task was posted.
        if (computePending) return;
        computePending = true;
        // Values are read on the calling thread so the task does not depend on later changes to
        // the Location object.
        double lat = location.getLatitude();
        double lon = location.getLongitude();
        float speedMs = location.getSpeed();
        backgroundHandler.post(() -> {
            try {
                computeProgress(lat, lon, speedMs);
            } finally {
                // Cleared in finally so an exception inside computeProgress does not stop all
                // later updates.
                computePending = false;
            }
        });
    }

    /**
     * Rebuilds the pre-computed track data. Must be called whenever file visibility
     * or data changes.
     *
     * <p>A structural snapshot of each {@link GpxFile} is taken on the calling thread;
     * the rebuild itself runs on the background thread. Pending rebuilds coalesce:
     * if a rebuild is already queued, the new snapshot replaces it.
     *
     * @param files the full list of GPX files; each visible file's tracks and routes are indexed
     */
    public void rebuildTrackData(List<GpxFile> files) {
        if (backgroundHandler == null) return;
        // Copied first so the caller's list may change afterwards. The list itself must not be
        // null.
        List<GpxFile> copy = new ArrayList<>(files);
        List<GpxFile> snapshot = new ArrayList<>(copy.size());
        for (GpxFile f : copy) {
            // Snapshots are taken on the calling thread. Null entries are skipped.
            if (f != null) snapshot.add(f.structuralSnapshot());
        }
        synchronized (rebuildLock) {
            pendingRebuildSnapshot = snapshot;
            // A rebuild is already queued. It will pick up this newer snapshot, so no second task
            // is posted.
            if (rebuildQueued) return;
            rebuildQueued = true;
        }
        backgroundHandler.post(() -> {
            List<GpxFile> snap;
            synchronized (rebuildLock) {
                // Taken and cleared under the lock. A call arriving after this point queues a
                // fresh task.
                snap = pendingRebuildSnapshot;
                pendingRebuildSnapshot = null;
                rebuildQueued = false;
            }
            if (snap != null) doRebuildTrackData(snap);
        });
    }

    /**
     * Fingerprints the parts of a file that the build path reads, so the rebuild
     * can reuse unchanged files. A field that affects the built {@link FileData}
     * but is not folded in here would leave stale cached data after an edit.
     */
    private static long computeBuildSignature(GpxFile file) {
        // Each segment contributes only its size and first and last points. An interior edit that
        // keeps these unchanged reuses the cached line.
        long h = 1125899906842597L;
        h = h * 31L + (file.isVisible() ? 1 : 0);
        h = h * 31L + (file.isNavigation() ? 1 : 0);
        h = h * 31L + hashStr(file.getName());
        for (GpxTrack t : file.getTracks()) {
            h = h * 31L + (t.isVisible() ? 1 : 0);
            h = h * 31L + (t.isReversed() ? 1 : 0);
            h = h * 31L + hashStr(t.getName());
            // The pre-rendered object contributes only its identity hash, not its contents.
            h = h * 31L + System.identityHashCode(t.getPreRendered());
            List<List<GpxPoint>> segs = t.getSegments();
            h = h * 31L + segs.size();
            for (List<GpxPoint> seg : segs) {
                h = h * 31L + seg.size();
                if (!seg.isEmpty()) {
                    h = mixPoint(h, seg.get(0));
                    h = mixPoint(h, seg.get(seg.size() - 1));
                }
            }
        }
        for (GpxRoute r : file.getRoutes()) {
            h = h * 31L + (r.isVisible() ? 1 : 0);
            h = h * 31L + (r.hasCalculatedRoute() ? 1 : 0);
            h = h * 31L + hashStr(r.getName());
            h = h * 31L + hashStr(r.getRoutingProfile());
            h = h * 31L + Double.hashCode(r.getRouterTotalTimeSec());
            h = h * 31L + System.identityHashCode(r.getPreRendered());
            List<GpxPoint> pts = r.getCalculatedPoints();
            h = h * 31L + pts.size();
            if (!pts.isEmpty()) {
                h = mixPoint(h, pts.get(0));
                h = mixPoint(h, pts.get(pts.size() - 1));
            }
            List<GpxPoint> waypoints = r.getPoints();
            h = h * 31L + waypoints.size();
            List<InstructionPoint> instr = r.getInstructionPoints();
            h = h * 31L + instr.size();
            if (!instr.isEmpty()) {
                // Instruction lists contribute their size and the latitudes of their first and
                // last entries.
                h = h * 31L + Double.hashCode(instr.get(0).getLat());
                h = h * 31L + Double.hashCode(instr.get(instr.size() - 1).getLat());
            }
        }
        for (GpxWaypoint w : file.getWaypoints()) {
            h = h * 31L + Double.hashCode(w.getLat());
            h = h * 31L + Double.hashCode(w.getLon());
            h = h * 31L + hashStr(w.getSym());
            h = h * 31L + (w.isVisible() ? 1 : 0);
        }
        return h;
    }

    /**
     * Mixes the latitude and longitude of one point into the hash.
     */
    private static long mixPoint(long h, GpxPoint p) {
        h = h * 31L + Double.hashCode(p.getLat());
        h = h * 31L + Double.hashCode(p.getLon());
        return h;
    }

    private static int hashStr(String s) {
        return s == null ? 0 : s.hashCode();
    }

    // =========================================================================
    // Track data management (must be called when file visibility or data changes)
    // =========================================================================

    private void doRebuildTrackData(List<GpxFile> files) {
        List<FileData> newList = new ArrayList<>();
        Map<String, CachedFileData> newCache = new HashMap<>();
        long t0 = SystemClock.elapsedRealtime();
        Runtime rt = Runtime.getRuntime();
        long heapBefore = rt.totalMemory() - rt.freeMemory();
        rebuildSurfaceSegmentsParsed = 0;
        rebuildSurfaceLineMisses = 0;
        int filesRebuilt = 0, filesReused = 0;
        int linesRebuilt = 0;
        long pointsRebuilt = 0L;
        for (GpxFile gpxFile : files) {
            // Hidden files get no data and fall out of the new cache.
            if (!gpxFile.isVisible()) continue;
            long sig = computeBuildSignature(gpxFile);
            CachedFileData cached = fileDataCache.get(gpxFile.getId());
            // A matching signature reuses the whole FileData, including any scanned speed limits
            // and the scan-requested flag.
            if (cached != null && cached.signature == sig) {
                // The navigation flag is not part of the signature; refresh it in place.
                cached.fd.isNavigation = gpxFile.isNavigation();
                // Reuse cached FileData — every line's polyline, segment grid, cumDist, etc.
                // are already built.
                newList.add(cached.fd);
                newCache.put(gpxFile.getId(), cached);
                filesReused++;
                continue;
            }
            filesRebuilt++;
            List<TrackLine> fileLines = new ArrayList<>();
            // Speed-limit / camera points from each line's pre-rendered data, shifted to
            // whole-file cumulative distance. They become FileData.{speedLimits, cameras}
            // for findUpcomingSpeedLimit() / findUpcomingCamera().
            List<SpeedLimitChange> speedChanges = new ArrayList<>();
            List<CameraPoint> cameras = new ArrayList<>();
            double cumLength = 0.0;
            int lineNameCounter = 0;

            // Build tracks first, then routes
            for (int ti = 0; ti < gpxFile.getTracks().size(); ti++) {
                GpxTrack track = gpxFile.getTracks().get(ti);
                if (!track.isVisible()) continue;
                for (int si = 0; si < track.getSegments().size(); si++) {
                    List<GpxPoint> pts = track.getSegments().get(si);
                    if (pts.size() < 2) continue;
                    // Reversed on a copy so the snapshot's segment list is left in file order.
                    if (track.isReversed()) {
                        pts = new ArrayList<>(pts);
                        Collections.reverse(pts);
                    }
                    // The key includes the reversed flag, so surface-cache entries are per
                    // direction.
                    String segKey = gpxFile.getId() + ":t:" + ti + ":" + si + ":" + (track.isReversed() ? 1 : 0);
                    String name = track.getName();
                    if (name == null || name.isEmpty()) {
                        name = "Track " + (ti + 1);
                        if (track.getSegments().size() > 1) name += " seg " + (si + 1);
                    }
                    // Pre-rendered data is attached to the track as a whole. It is used only when
                    // the track is a single line.
                    PreRenderedData tPre = track.getSegments().size() == 1 ? track.getPreRendered() : null;
                    TrackLine fl = buildTrackLine(gpxFile.getId(), gpxFile.getName(), name,
                            lineNameCounter, false, pts, segKey, tPre, null, -1.0);
                    fileLines.add(fl);
                    // Regulation distances are shifted by the lengths of all earlier lines. This
                    // is the same sum FileData keeps in lineStartOffsets.
                    appendSpeedLimitChanges(speedChanges, cumLength, tPre);
                    appendCameras(cameras, cumLength, tPre);
                    cumLength += fl.totalLengthM;
                    lineNameCounter++;
                }
            }

            // Build one line per visible calculated route.
            for (int ri = 0; ri < gpxFile.getRoutes().size(); ri++) {
                GpxRoute route = gpxFile.getRoutes().get(ri);
                if (!route.isVisible()) continue;
                // Routes without calculated geometry get no line. They also shift no line index,
                // since lineNameCounter is not advanced.
                if (!route.hasCalculatedRoute()) {
                    // An uncalculated route has no rideable geometry to track; skip it.
                    Log.d(TAG, "Skipping uncalculated route in progress tracker: '"
                            + (route.getName() != null ? route.getName() : "Route " + (ri+1))
                            + "' (no BRouter calc yet)");
                    continue;
                }
                List<GpxPoint> pts = route.getCalculatedPoints();
                if (pts.size() < 2) continue;

                String segKey = gpxFile.getId() + ":r:" + ri;
                String name = route.getName();
                if (name == null || name.isEmpty()) name = "Route " + (ri + 1);
                TrackLine fl = buildTrackLine(gpxFile.getId(), gpxFile.getName(), name,
                        lineNameCounter, true, pts, segKey, route.getPreRendered(),
                        route.getRoutingProfile(), route.getRouterTotalTimeSec());
                // Index in the file's full routes list, hidden routes included.
                fl.routeIndex = ri;
                fileLines.add(fl);
                appendSpeedLimitChanges(speedChanges, cumLength, route.getPreRendered());
                appendCameras(cameras, cumLength, route.getPreRendered());
                cumLength += fl.totalLengthM;
                lineNameCounter++;
            }

            // Files that end up with no line are neither listed nor cached.
            if (!fileLines.isEmpty()) {
                // build waypoint projections onto lines
                List<WaypointOnTrack> wpOnTrack = projectWaypoints(gpxFile.getWaypoints(), fileLines);
                // Project instructions only from calculated route lines
                List<InstructionOnTrack> instrOnTrack = projectInstructions(gpxFile, fileLines);
                List<RoutePointOnTrack> routePtOnTrack = projectRoutePoints(gpxFile, fileLines);

                FileData builtFd = new FileData(gpxFile.getId(), gpxFile.getName(), fileLines,
                        gpxFile.getWaypoints(), wpOnTrack, instrOnTrack, routePtOnTrack);
                builtFd.isNavigation = gpxFile.isNavigation();
                if (!speedChanges.isEmpty()) {
                    // Sorted so findUpcomingSpeedLimit and findUpcomingCamera can binary-search.
                    speedChanges.sort((a, b) -> Double.compare(a.cumDistM, b.cumDistM));
                    builtFd.speedLimits = speedChanges;
                }
                if (!cameras.isEmpty()) {
                    cameras.sort((a, b) -> Double.compare(a.cumDistM, b.cumDistM));
                    builtFd.cameras = cameras;
                }
                // A route with pre-rendered data counts as scanned, so "empty + scanned"
                // means no cameras exist.
                for (GpxRoute r : gpxFile.getRoutes()) {
                    // Any route of the file counts, visible or not.
                    if (r != null && r.getPreRendered() != null) {
                        builtFd.camerasScanned = true;
                        break;
                    }
                }
                newList.add(builtFd);
                newCache.put(gpxFile.getId(), new CachedFileData(sig, builtFd));
                linesRebuilt += fileLines.size();
                for (TrackLine l : fileLines) pointsRebuilt += l.points.size();
            }
        }

        // Captured before the reset below so the presence check can still see the old identity.
        String capturedFileId = lastActiveFileId;
        String capturedLineName = lastActiveLineName;

        // Published before the reset. A tick running now may still use the old list, and the next
        // tick re-selects a line.
        fileDataList = newList;
        fileDataCache = newCache;

        // The file list changed, so the carried-over line identity and positions may
        // point at lines that no longer exist. The next GPS tick re-selects a line.
        lastActiveFileId    = null;
        // Positions from the old list may not fit the new lines, so no hint or backward hold
        // carries over.
        lastActiveLineIndex = -1;
        lastActiveLineName  = null;
        lastSnappedSegIndex = -1;
        lastSnappedCumDist  = -1;

        // Smoothed ETA values computed against the prior lines are meaningless now.
        smoothedEtaLineEndSec = -1;
        smoothedEtaFileEndSec = -1;
        smoothedEtaWaypointSec = -1;
        smoothedEtaPriorityWaypointSec = -1;
        smoothedEtaInstructionSec = -1;
        lastEtaUpdateTimeMs = 0;
        lastPostedInstructionName = null;
        lastEnrichmentAnchor = null;

        Log.d(TAG, "Rebuilt track data: " + newList.size() + " files, "
                + newList.stream().mapToInt(fd -> fd.lines.size()).sum() + " lines");
        reportRebuildCost(t0, heapBefore, filesReused, filesRebuilt, linesRebuilt, pointsRebuilt, newList);

        // If the previously active line is gone and no navigation file is loaded,
        // post an inactive result so the panel doesn't keep stale values.
        if (capturedFileId != null) {
            boolean stillPresent = false;
            for (FileData fd : newList) {
                if (fd.fileId.equals(capturedFileId)) {
                    for (TrackLine l : fd.lines) {
                        // A null line name matches any line of the file.
                        if (capturedLineName != null && !capturedLineName.equals(l.lineName)) continue;
                        stillPresent = true;
                        break;
                    }
                    break;
                }
            }
            if (!stillPresent) {
                boolean hasNavFile = false;
                for (FileData fd : newList) {
                    if (fd.isNavigation) { hasNavFile = true; break; }
                }
                // A navigation file takes over on the next tick, so no inactive result is posted
                // in between.
                if (!hasNavFile) {
                    postResult(GpxProgressResult.inactive());
                }
            }
        }
    }

    /**
     * Writes one rebuild cost report via {@link CrashReporter#writeGpxRebuildReport} when
     * (a) heap use is at least 75 % of the maximum, or (b) the rebuild touched at least
     * 400 000 points. Each reason is reported at most once per process.
     *
     * <p>Never throws.
     */
    private void reportRebuildCost(long t0, long heapBefore,
                                   int filesReused, int filesRebuilt,
                                   int linesRebuilt, long pointsRebuilt,
                                   List<FileData> newList) {
        try {
            Runtime rt = Runtime.getRuntime();
            long heapAfter = rt.totalMemory() - rt.freeMemory();
            long heapMax = rt.maxMemory();
            long elapsedMs = SystemClock.elapsedRealtime() - t0;

            double util = heapMax > 0 ? (double) heapAfter / heapMax : 0.0;
            String reason;
            // Heap pressure is checked first, so a large rebuild under a tight heap reports as
            // heap_tight.
            if (util >= REBUILD_HEAP_REPORT_FRACTION) reason = "heap_tight";
            else if (pointsRebuilt >= REBUILD_POINTS_REPORT_THRESHOLD) reason = "large_rebuild";
            else return;
            // The set belongs to this tracker instance. Each reason is written at most once per
            // instance.
            if (!reportedRebuildReasons.add(reason)) return;

            int totalLines = 0;
            long totalPoints = 0;
            for (FileData fd : newList) {
                totalLines += fd.lines.size();
                for (TrackLine l : fd.lines) totalPoints += l.points.size();
            }

            JSONObject j = new JSONObject();
            j.put("reason", reason);
            j.put("files_total", newList.size());
            j.put("files_reused", filesReused);
            j.put("files_rebuilt", filesRebuilt);
            j.put("lines_total", totalLines);
            j.put("lines_rebuilt", linesRebuilt);
            j.put("points_total", totalPoints);
            j.put("points_rebuilt", pointsRebuilt);
            j.put("surface_segments_parsed", rebuildSurfaceSegmentsParsed);
            j.put("surface_line_misses", rebuildSurfaceLineMisses);
            j.put("heap_before_mb", heapBefore / (1024 * 1024));
            j.put("heap_after_mb", heapAfter / (1024 * 1024));
            j.put("heap_max_mb", heapMax / (1024 * 1024));
            j.put("elapsed_ms", elapsedMs);
            // Rough estimate of the per-point derived arrays (24 bytes per point).
            j.put("derived_arrays_mb", (24L * totalPoints) / (1024 * 1024));
            j.put("fingerprint", "gpxrebuild:" + reason);

            CrashReporter.writeGpxRebuildReport(j);

            Log.w(TAG, "GPX rebuild cost [" + reason + "]: "
                    + filesRebuilt + " rebuilt / " + filesReused + " reused, "
                    + pointsRebuilt + "/" + totalPoints + " points, "
                    + rebuildSurfaceSegmentsParsed + " surface segs parsed, "
                    + "heap " + heapBefore / (1024*1024) + "→" + heapAfter / (1024*1024)
                    + "/" + heapMax / (1024*1024) + " MB, " + elapsedMs + " ms");
        } catch (Throwable t) {
            Log.w(TAG, "reportRebuildCost failed: " + t.getMessage());
        }
    }

    /**
     * Builds a {@link TrackLine} (spatial grid + cumulative distance + per-segment timing)
     * from a list of {@link GpxPoint}s.
     *
     * <p>Per-segment timing uses, in priority order:
     * <ol>
     *   <li>Timing from the line's pre-rendered data (per-segment timing, or the total time
     *       scaled onto the surface-based estimate).</li>
     *   <li>The router's total time for the route, adjusted by {@link #adjustTravelTime} and
     *       scaled onto the surface-based estimate.</li>
     *   <li>A profile speed model (flat speed or speed cap) applied to the surface-based
     *       estimate.</li>
     * </ol>
     *
     * @param surfaceKey      surface-cache key (or null if no surface data)
     * @param preRendered     pre-rendered data for the line (or null)
     * @param profile         routing profile of this line (or null)
     * @param totalEstTimeSec router total time (s) of this line; -1 for tracks
     */
    private TrackLine buildTrackLine(String fileId, String fileName, String lineName,
                                     int lineIndex, boolean isRoute,
                                     List<GpxPoint> pts, String surfaceKey,
                                     PreRenderedData preRendered,
                                     String profile, double totalEstTimeSec) {
        double[] cum = new double[pts.size()];
        cum[0] = 0;
        for (int i = 1; i < pts.size(); i++) {
            GpxPoint a = pts.get(i - 1);
            GpxPoint b = pts.get(i);
            cum[i] = cum[i - 1] + haversineM(a.getLat(), a.getLon(), b.getLat(), b.getLon());
        }

        // Segment grid for spatial queries. Each segment (i -> i+1) is inserted
        // into every cell its bbox touches. Degenerate segments whose bbox spans
        // more than MAX_GRID_CELLS_PER_SEGMENT cells are left out of the grid.
        LongSparseArray<int[]> grid = new LongSparseArray<>();
        int degenerateSkipped = 0;
        for (int i = 0; i < pts.size() - 1; i++) {
            GpxPoint a = pts.get(i);
            GpxPoint b = pts.get(i + 1);
            double latLo = Math.min(a.getLat(), b.getLat());
            double latHi = Math.max(a.getLat(), b.getLat());
            double lonLo = Math.min(a.getLon(), b.getLon());
            double lonHi = Math.max(a.getLon(), b.getLon());
            // Cell coordinates use floor, so negative latitudes and longitudes map to the cell
            // below rather than toward zero.
            int cx0 = (int) Math.floor(latLo / GRID_CELL_SIZE_DEG);
            int cx1 = (int) Math.floor(latHi / GRID_CELL_SIZE_DEG);
            int cy0 = (int) Math.floor(lonLo / GRID_CELL_SIZE_DEG);
            int cy1 = (int) Math.floor(lonHi / GRID_CELL_SIZE_DEG);
            // Computed as long so a huge bounding box cannot overflow int. Example: 3 latitude
            // cells by 4 longitude cells give 12 cells.
            long span = (long) (cx1 - cx0 + 1) * (cy1 - cy0 + 1);
            // A skipped segment can still be matched by the hint window or the full scan, never by
            // the grid.
            if (span > MAX_GRID_CELLS_PER_SEGMENT) {
                degenerateSkipped++;
                continue;
            }
            for (int cx = cx0; cx <= cx1; cx++) {
                for (int cy = cy0; cy <= cy1; cy++) {
                    long key = packGridKey(cx, cy);
                    int[] arr = grid.get(key);
                    if (arr == null) {
                        arr = new int[5];
                        grid.put(key, arr);
                    }
                    // arr[0] holds the count, entries start at index 1
                    int n = arr[0] + 1;
                    // Grows by doubling. The first slot holds the count, so a fresh array of 5
                    // takes 4 entries.
                    if (n >= arr.length) {
                        arr = Arrays.copyOf(arr, arr.length * 2);
                        grid.put(key, arr);
                    }
                    arr[n] = i;
                    arr[0] = n;
                }
            }
        }
        // After trimming, each cell holds only segment indices with no count slot. snapPointToLine
        // iterates the whole array.
        for (int k = 0; k < grid.size(); k++) {
            int[] arr = grid.valueAt(k);
            int n = arr[0];
            int[] trimmed = new int[n];
            System.arraycopy(arr, 1, trimmed, 0, n);
            grid.setValueAt(k, trimmed);
        }
        if (degenerateSkipped > 0) {
            Log.w(TAG, "buildTrackLine '" + lineName + "' (file '" + fileName + "'): "
                    + "omitted " + degenerateSkipped + " degenerate segment(s) from the "
                    + "spatial grid (bbox > " + MAX_GRID_CELLS_PER_SEGMENT + " cells). "
                    + "Likely a sparse-via-point route that hasn't been BRouter-calculated.");
        }

        // --- Per-segment speeds from surface data (or the default speed) ---
        double[] segSpeeds = buildSegmentSpeeds(pts, cum, surfaceKey);

        // Cumulative travel time at each point.
        double[] cumTimeSec = new double[pts.size()];
        cumTimeSec[0] = 0;
        for (int i = 1; i < pts.size(); i++) {
            double segLen = cum[i] - cum[i - 1];
            double spd = segSpeeds[i - 1];
            // Speeds are never zero here, since they are seeded with SPEED_DEFAULT_MS and every
            // surface speed is positive. Example: 100 m at 11.1 m/s adds about 9 s.
            cumTimeSec[i] = cumTimeSec[i - 1] + segLen / spd;
        }

        // Priority is pre-rendered timing, then router total time, then the profile speed model. A
        // later step runs only when the earlier one applied nothing.
        boolean hasInternalPreRenderedTiming = applyPreRenderedTiming(
                preRendered, cum, segSpeeds, cumTimeSec);
        boolean timingCalibrated = hasInternalPreRenderedTiming;
        if (!hasInternalPreRenderedTiming) {
            // Fall back to the router's total time for the line.
            timingCalibrated = applyRouterTotalTime(
                    totalEstTimeSec, profile, cum, segSpeeds, cumTimeSec);
        }
        if (!timingCalibrated) {
            applyProfileSpeedModel(profile, cum, segSpeeds, cumTimeSec);
        }

        // Build warnings (slope + unpaved) for this line
        List<WarningPoint> warnings = buildWarnings(pts, cum, surfaceKey);

        return new TrackLine(fileId, fileName, lineName, lineIndex, isRoute, pts, cum, grid,
                warnings, segSpeeds, cumTimeSec);
    }

    /** Extracts positive MAXSPEED regulations from a line's pre-rendered data. */
    private static void appendSpeedLimitChanges(List<SpeedLimitChange> out, double lineStartCumM,
                                                PreRenderedData preRendered) {
        if (preRendered == null || !preRendered.hasRegulations()) return;
        for (PreRenderedData.Regulation regulation : preRendered.getRegulations()) {
            if (regulation == null || !"MAXSPEED".equals(regulation.type) || regulation.val <= 0) continue;
            out.add(new SpeedLimitChange(
                    regulation.dist + lineStartCumM, regulation.lat, regulation.lon, regulation.val));
        }
    }

    /** Extracts camera regulations from a line's pre-rendered data. */
    private static void appendCameras(List<CameraPoint> out, double lineStartCumM,
                                      PreRenderedData preRendered) {
        if (preRendered == null || !preRendered.hasRegulations()) return;
        for (PreRenderedData.Regulation regulation : preRendered.getRegulations()) {
            if (regulation == null || !"CAMERA".equals(regulation.type)) continue;
            out.add(new CameraPoint(
                    regulation.dist + lineStartCumM, regulation.lat, regulation.lon,
                    regulation.val));
        }
    }

    /**
     * Applies timing from pre-rendered data. When it carries per-segment timing covering the
     * line, the cumulative times are replaced by it (interpolated by distance within each
     * timing segment); otherwise its total time, when positive, scales the existing estimate.
     * Speeds and cumulative times are kept consistent.
     *
     * @return true when timing was applied
     */
    private static boolean applyPreRenderedTiming(PreRenderedData preRendered,
                                                  double[] cum,
                                                  double[] segSpeeds,
                                                  double[] cumTimeSec) {
        if (preRendered == null) {
            return false;
        }

        int pointCount = cum.length;
        if (pointCount < 2) {
            return false;
        }

        List<PreRenderedData.TimingSegment> timing = preRendered.getTiming();
        // If the last timing segment reaches past the line's points, the timing does not fit this
        // line. Only the total time from the stats is then used.
        if (timing == null || timing.isEmpty()
                || timing.get(timing.size() - 1).endIdx >= pointCount) {
            PreRenderedData.Stats stats = preRendered.getStats();
            if (stats == null || stats.time <= 0) {
                return false;
            }

            double roughTotal = cumTimeSec[pointCount - 1];
            if (roughTotal <= 0) {
                return false;
            }

            // Example: estimate 1000 s, pre-rendered total 1200 s, scale 1.2. Every cumulative
            // time is multiplied and every speed divided by 1.2, so the two stay consistent.
            double scale = stats.time / roughTotal;
            if (scale == 1.0d) {
                return true;
            }
            for (int i = 1; i < pointCount; i++) {
                cumTimeSec[i] *= scale;
            }
            for (int i = 0; i < segSpeeds.length; i++) {
                segSpeeds[i] /= scale;
            }
            return true;
        }

        double[] updatedCumTime = new double[pointCount];
        double previousSegmentsTime = 0;
        int coveredEnd = 1;
        // Segments are taken in list order and their times accumulate. They are expected ascending
        // and back to back; a point not covered keeps time 0.
        for (PreRenderedData.TimingSegment segment : timing) {
            int start = Math.max(0, segment.startIdx);
            int end = Math.min(pointCount - 1, segment.endIdx);
            // Empty or zero-length timing segments add no time.
            if (end <= start) {
                continue;
            }
            double segmentLength = cum[end] - cum[start];
            if (segmentLength <= 0) {
                continue;
            }

            for (int i = start + 1; i <= end; i++) {
                double fraction = (cum[i] - cum[start]) / segmentLength;
                updatedCumTime[i] = previousSegmentsTime + segment.timeSec * fraction;
            }
            previousSegmentsTime += segment.timeSec;
            coveredEnd = end + 1;
        }

        // Keep the existing estimate's increments for any tail not covered by timing segments.
        if (coveredEnd < pointCount) {
            // Example: timing covers up to point 10 with 300 s, and the old estimate had 250 s
            // there and 270 s at point 12. Point 12 becomes 300 + 20 = 320 s.
            int lastCovered = coveredEnd - 1;
            double offset = updatedCumTime[lastCovered];
            double oldOffset = cumTimeSec[lastCovered];
            for (int i = coveredEnd; i < pointCount; i++) {
                updatedCumTime[i] = offset + Math.max(0, cumTimeSec[i] - oldOffset);
            }
        }
        System.arraycopy(updatedCumTime, 0, cumTimeSec, 0, pointCount);
        // Speeds are re-derived so per-segment interpolation of the ETA matches the new cumulative
        // times.
        rebuildSegSpeedsFromCumTime(cum, cumTimeSec, segSpeeds);
        return true;
    }

    /**
     * Scales the per-segment speed/time model so the line's total matches the router's
     * total travel time, adjusted by {@link #adjustTravelTime}. When the model's total is
     * zero, the adjusted time is distributed by distance instead.
     *
     * <p>No-op when the line carries no positive {@code totalEstTimeSec}.
     */
    private static boolean applyRouterTotalTime(double totalEstTimeSec, String profile,
                                                double[] cum, double[] segSpeeds,
                                                double[] cumTimeSec) {
        if (totalEstTimeSec <= 0) return false;
        int n = cum.length;
        if (n < 2) return false;
        double routeLen = cum[n - 1];
        if (routeLen <= 0) return false;
        // Example: 60 km reported as 3600 s averages 60 km/h and gets ×1.25 = 4500 s.
        double adjustedTotalSec = adjustTravelTime(totalEstTimeSec, routeLen / 1000.0, profile);
        if (adjustedTotalSec <= 0) return false;

        double cumTotal = cumTimeSec[n - 1];
        // A zero model total cannot be scaled. Time is spread by distance instead, leaving the
        // speeds as they were.
        if (cumTotal <= 0) {
            // The per-segment model contributed nothing — distribute the
            // travel time by distance so the ETA span is non-zero.
            for (int i = 1; i < n; i++) {
                cumTimeSec[i] = cum[i] / routeLen * adjustedTotalSec;
            }
            return true;
        }
        // Uniform scale (cumTimeSec[0] stays 0).
        double k = adjustedTotalSec / cumTotal;
        // Example: model 4000 s, adjusted 4500 s, k = 1.125. Times grow and speeds shrink by that
        // factor.
        for (int i = 1; i < n; i++) {
            cumTimeSec[i] *= k;
        }
        for (int i = 0; i < segSpeeds.length; i++) {
            segSpeeds[i] /= k;
        }
        return true;
    }

    /**
     * Adjusts the router's reported total time for a route:
     * <ul>
     *   <li>routes shorter than 0.5 km keep the reported time;</li>
     *   <li>offroad-medium and offroad-hard use a flat 40 km/h and 35 km/h;</li>
     *   <li>road-fast (or no reported time) keeps the reported time;</li>
     *   <li>other profiles add 15–30 % depending on the reported average speed, and
     *       road-fun / offroad-easy / adventure-advanced are additionally limited to
     *       the time at 50 km/h.</li>
     * </ul>
     */
    static double adjustTravelTime(double reportedTotalSec, double routedLenKm, String profile) {
        // Under 0.5 km the reported time is kept unchanged, whatever the profile.
        if (routedLenKm < 0.5) {
            return reportedTotalSec;
        }
        String base = baseProfile(profile);
        double distTimeSec = routedLenKm * 3600.0;
        // The offroad-medium and offroad-hard checks come before the reported-time check. They
        // ignore the router's time, even when it is missing. Example: 60 km gives 5400 s at 40
        // km/h.
        if ("offroad-medium".equals(base)) {
            return distTimeSec / 40.0;
        }
        if ("offroad-hard".equals(base)) {
            return distTimeSec / 35.0;
        }
        // A missing (≤ 0) reported time is returned unchanged. The caller then treats the line as
        // not calibrated.
        if (reportedTotalSec <= 0 || "road-fast".equals(base)) {
            return reportedTotalSec;
        }
        double avgSpeedKmh = routedLenKm / (reportedTotalSec / 3600.0);
        // Faster average speeds get a smaller surcharge: at or above 90 km/h +15 %, 70 +20 %, 55
        // +25 %, otherwise +30 %.
        double modest = reportedTotalSec * (avgSpeedKmh >= 90 ? 1.15
                : avgSpeedKmh >= 70 ? 1.20
                : avgSpeedKmh >= 55 ? 1.25
                : 1.30);
        boolean advrProfile = "road-fun".equals(base)
                || "offroad-easy".equals(base)
                || "adventure-advanced".equals(base);
        if (!advrProfile) {
            return modest;
        }
        // Example road-fun, 60 km in 3600 s: surcharge gives 4500 s, the 50 km/h limit gives 4320
        // s, so 4320 s is used.
        return Math.min(modest, distTimeSec / 50.0); // 50 km/h
    }

    /** Extracts the known profile family, or null for unknown profiles. */
    static String baseProfile(String profile) {
        if (profile == null) return null;
        String s = profile.trim().toLowerCase(Locale.US);
        if (s.isEmpty()) return null;
        if (s.endsWith(".brf")) s = s.substring(0, s.length() - 4);
        // Matched by prefix after lower-casing and removing ".brf". Example: "Offroad-Hard-v2.brf"
        // gives offroad-hard.
        for (String known : new String[] {
                "road-fast", "road-fun", "offroad-easy", "offroad-medium",
                "offroad-hard", "adventure-advanced"
        }) {
            if (s.startsWith(known)) return known;
        }
        // Any other adventure variant maps to adventure-advanced.
        if (s.startsWith("adventure")) return "adventure-advanced";
        // Unknown profiles yield null and get only the generic surcharge in adjustTravelTime.
        return null;
    }

    /**
     * Flat speed for profiles whose timing ignores surface data: offroad-medium (40 km/h)
     * and offroad-hard (35 km/h). 0 for all other profiles.
     */
    private static double profileFlatSpeedMs(String profile) {
        String p = normalizeProfile(profile);
        if (p == null) return 0;
        if (p.startsWith("offroad-medium")) return OFFROAD_MEDIUM_FLAT_SPEED_MS;
        if (p.startsWith("offroad-hard")) return OFFROAD_HARD_FLAT_SPEED_MS;
        return 0;
    }

    /**
     * Applies the profile speed model to lines without calibrated timing: a flat speed for
     * offroad-medium/hard, or a speed cap for capped profiles. Cumulative times are rebuilt
     * when any speed changed.
     */
    private static void applyProfileSpeedModel(String profile, double[] cum,
                                               double[] segSpeeds, double[] cumTimeSec) {
        if (profile == null || profile.isEmpty()) return;
        int n = cum.length;
        if (n < 2) return;

        double flatMs = profileFlatSpeedMs(profile);
        double capMs = profileSpeedCapMs(profile);
        // Profiles with neither a flat speed nor a cap keep the surface-based speeds untouched.
        if (flatMs <= 0 && Double.isInfinite(capMs)) return; // no model for this profile

        boolean modified = false;
        if (flatMs > 0) {
            // A flat speed replaces every surface-based speed, so surface data has no effect on
            // these profiles' timing.
            for (int i = 0; i < segSpeeds.length; i++) segSpeeds[i] = flatMs;
            modified = true;
        } else {
            // Only cap segments that are faster than the cap.
            for (int i = 0; i < segSpeeds.length; i++) {
                // Only faster segments are lowered. Example: a motorway segment at 27.8 m/s drops
                // to 13.9 m/s, while a 5.6 m/s track keeps its speed.
                if (segSpeeds[i] > capMs) {
                    segSpeeds[i] = capMs;
                    modified = true;
                }
            }
        }
        if (!modified) return;

        // Rebuilt from the start so cumulative times match the changed speeds.
        cumTimeSec[0] = 0;
        for (int i = 1; i < n; i++) {
            double segLen = cum[i] - cum[i - 1];
            cumTimeSec[i] = cumTimeSec[i - 1] + segLen / segSpeeds[i - 1];
        }
    }

    /**
     * Speed cap (m/s) for a profile family: 50 km/h for road-fun, offroad-easy and
     * adventure profiles; uncapped otherwise.
     */
    private static double profileSpeedCapMs(String profile) {
        String p = normalizeProfile(profile);
        if (p == null) return Double.POSITIVE_INFINITY;
        if (p.startsWith("road-fun")) return 50.0 / 3.6;
        if (p.startsWith("offroad-easy")) return 50.0 / 3.6;
        if (p.startsWith("adventure")) return 50.0 / 3.6;
        return Double.POSITIVE_INFINITY;
    }

    /**
     * Lower-cases, trims and removes ".brf". Null for null or blank input.
     */
    private static String normalizeProfile(String profile) {
        if (profile == null) return null;
        String p = profile.toLowerCase().trim();
        if (p.isEmpty()) return null;
        if (p.endsWith(".brf")) p = p.substring(0, p.length() - 4);
        return p;
    }

    /**
     * Re-derives {@code segSpeeds[]} from {@code cumTimeSec[]}. A zero-length or
     * zero-duration segment keeps its previous speed.
     */
    private static void rebuildSegSpeedsFromCumTime(double[] cum, double[] cumTimeSec,
                                                    double[] segSpeeds) {
        for (int i = 0; i < segSpeeds.length; i++) {
            double segLen = cum[i + 1] - cum[i];
            double segTime = cumTimeSec[i + 1] - cumTimeSec[i];
            // Zero-length or zero-duration segments keep their previous speed, so a later division
            // by the speed never divides by zero.
            if (segLen > 0 && segTime > 0) segSpeeds[i] = segLen / segTime;
        }
    }

    /**
     * Builds the per-segment speed array for one line (segment i sits between
     * point i and i+1).
     *
     * <p>Seeds every segment with {@link #SPEED_DEFAULT_MS}, then, when surface
     * data exists, overrides each covered segment with a speed derived from its
     * surface segment (see {@link #estimateSpeedForSurfaceSegment}).
     *
     * @param surfaceKey surface-cache key, or null when the line has none
     */
    private double[] buildSegmentSpeeds(List<GpxPoint> pts, double[] cum, String surfaceKey) {
        int segCount = Math.max(0, pts.size() - 1);
        double[] speeds = new double[segCount];
        for (int i = 0; i < segCount; i++)
            speeds[i] = SPEED_DEFAULT_MS;

        SurfaceCacheStore store = surfaceCacheStore;
        if (store == null || surfaceKey == null) return speeds;
        List<SurfaceSegment> segs = store.get(surfaceKey);
        if (segs == null || segs.isEmpty()) {
            rebuildSurfaceLineMisses++;
            return speeds;
        }

        rebuildSurfaceSegmentsParsed += segs.size();
        // Surface segments are applied in list order, so a later overlapping one wins.
        for (SurfaceSegment seg : segs) {
            double speed = estimateSpeedForSurfaceSegment(seg);
            int lo = Math.max(0, seg.startIdx);
            // A surface segment from point startIdx to endIdx covers line segments startIdx to
            // endIdx - 1. Indices outside the line are clipped.
            int hi = Math.min(segCount - 1, seg.endIdx - 1);
            for (int i = lo; i <= hi; i++)
                speeds[i] = speed;
        }
        return speeds;
    }

    /**
     * Estimates the riding speed (m/s) for a single surface segment: unpaved segments
     * use {@link #estimateUnpavedSpeed}, paved ones {@link #estimateSpeedForHighway}.
     */
    private static double estimateSpeedForSurfaceSegment(SurfaceSegment seg) {
        if (!seg.isPaved) return estimateUnpavedSpeed(seg);
        return estimateSpeedForHighway(seg.highway);
    }

    /**
     * Speed (m/s) for an unpaved segment, from {@link SurfaceSegment#tracktype}
     * (grade1–grade5), then {@link SurfaceSegment#surface}, and finally a default.
     */
    private static double estimateUnpavedSpeed(SurfaceSegment seg) {

        // tracktype grade → speed
        if (seg.tracktype != null) {
            // Tracktype takes precedence over surface. Surfaces not listed below fall through to
            // SPEED_UNPAVED_MS.
            switch (seg.tracktype) {
                case "grade1": return 11.1;
                case "grade2": return 8.3;
                case "grade3": return 5.6;
                case "grade4": return 4.2;
                case "grade5": return 2.8;
            }
        }

        // OSM surface → speed
        if (seg.surface != null) {
            switch (seg.surface) {

                case "fine_gravel":
                case "compacted":
                    return 11.1;

                case "ground":
                case "dirt":
                case "earth":
                    return 6.9;

                case "grass_paver":
                case "clay":
                case "soil":
                case "grass":
                    return 5.6;

                case "woodchips":
                case "ice":
                case "salt":
                case "snow":
                    return 4.2;

                case "mud":
                case "rock":
                case "sand":
                case "rocky":
                case "bare_rock":
                case "stepping_stones":
                    return 2.8;
            }
        }

        // unknown surface
        return SPEED_UNPAVED_MS;
    }

    // -------------------------------------------------------------------------
    // Warning builders
    // -------------------------------------------------------------------------

    /**
     * Builds slope and unpaved surface warnings for a line, sorted by distance.
     * Slope: smoothed gradient of at least 15 %.
     * Unpaved: start of each unpaved run.
     */
    private List<WarningPoint> buildWarnings(List<GpxPoint> pts, double[] cumDistM,
                                             String surfaceKey) {
        List<WarningPoint> warnings = new ArrayList<>();
        
        buildSlopeWarnings(pts, cumDistM, warnings);
        
        buildUnpavedWarnings(pts, cumDistM, surfaceKey, warnings);
        
        warnings.sort((a, b) -> Double.compare(a.cumDistM, b.cumDistM));
        
        return warnings;
    }

    /**
     * Scans for steep slope segments. Threshold is SLOPE_WARNING_THRESHOLD (15 %),
     * with at least SLOPE_WARNING_MIN_SPACING_M between warnings.
     */
    private void buildSlopeWarnings(List<GpxPoint> pts,
                    double[] cumDistM,
                    List<WarningPoint> out) {

        if (pts.size() < 2) return;

        int n = pts.size();

        /* ---------- Compute gradients ---------- */

        double[] segGradPct = new double[n - 1];

        for (int i = 0; i < n - 1; i++) {

            GpxPoint a = pts.get(i);
            GpxPoint b = pts.get(i + 1);

            double segDistM = haversineM(
                    a.getLat(), a.getLon(),
                    b.getLat(), b.getLon());

            // Segments shorter than MIN_SEGMENT_DIST_FOR_SLOPE_M keep a gradient of 0 and still
            // count in the moving average. This damps noise from closely spaced points.
            if (segDistM < MIN_SEGMENT_DIST_FOR_SLOPE_M) continue;

            double grad = ((b.getEle() - a.getEle()) / segDistM) * 100.0;

            // Clamped to ±MAX_REALISTIC_SLOPE_PCT so one bad elevation sample cannot dominate the
            // average.
            segGradPct[i] = Math.max(-MAX_REALISTIC_SLOPE_PCT,
                    Math.min(MAX_REALISTIC_SLOPE_PCT, grad));
        }

        /* ---------- Smooth ---------- */

        double[] smooth = new double[segGradPct.length];
        // SLOPE_SMOOTH_WINDOW 5 gives two segments on each side, truncated at the line ends.
        // Example: 10, 14, 18, 20, 16 average to 15.6 %, which counts as steep.
        int half = SLOPE_SMOOTH_WINDOW / 2;

        for (int i = 0; i < segGradPct.length; i++) {

            double sum = 0;
            int count = 0;

            for (int j = Math.max(0, i - half);
                 j <= Math.min(pts.size() - 2, i + half); j++) {

                sum += segGradPct[j];
                count++;
            }

            // At least the segment itself is in the window, so count is never 0.
            smooth[i] = sum / count;
        }

        /* ---------- Detect slope segments ---------- */

        double distSinceLast = Double.MAX_VALUE;
        // distSinceLast starts at Double.MAX_VALUE so the first steep run always passes the
        // spacing check. Adding lengths to it stays finite.
        boolean inSlope = false;

        for (int i = 0; i < smooth.length; i++) {

            double segLen = cumDistM[i + 1] - cumDistM[i];
            distSinceLast += segLen;

            boolean steep = Math.abs(smooth[i]) >= SLOPE_WARNING_THRESHOLD;

            // One warning per steep run, at its first segment. If that start is suppressed by
            // spacing, the same run is not warned later.
            if (steep && !inSlope && distSinceLast >= SLOPE_WARNING_MIN_SPACING_M) {

                boolean ascending = smooth[i] > 0;

                // Produces "+17%" for ascents. Descents print their own minus sign, e.g. "-16%".
                String desc = String.format(Locale.US, "%s%.0f%%",
                        ascending ? "+" : "", smooth[i]);

                int color = slopeToColor(smooth[i]);

                // The warning sits at the first point of the steep segment.
                GpxPoint p = pts.get(i);

                out.add(new WarningPoint(
                        i,
                        cumDistM[i],
                        WarningType.SLOPE,
                        desc,
                        color,
                        p.getLat(),
                        p.getLon(),
                        ascending
                ));

                // Spacing counts from the end of the warned segment, because its length was
                // already added.
                distSinceLast = 0;
            }

            // Updated every segment, so a continuous steep stretch stays one run.
            inSlope = steep;
        }
    }

    /**
     * Scans surface segments for unpaved regions and emits a warning at each
     * start. Adjacent consecutive unpaved segments collapse to a single entry.
     * Regions that are too short are skipped: fewer than 5 polyline points, or
     * spanning less than 250 m.
     */
    private void buildUnpavedWarnings(List<GpxPoint> pts, double[] cumDistM,
                                      String surfaceKey, List<WarningPoint> out) {
        SurfaceCacheStore store = surfaceCacheStore;
        if (store == null || surfaceKey == null) return;

        List<SurfaceSegment> segs = store.get(surfaceKey);
        if (segs == null || segs.isEmpty()) return;

        // At each unpaved segment whose predecessor is paved (or which is the first
        // segment) begin a new region, then extend it while the following segments
        // are unpaved. Emit one warning per region that passes the size filter.
        for (int i = 0; i < segs.size(); i++) {
            SurfaceSegment seg = segs.get(i);
            if (seg.isPaved) continue;
            // Only the first segment of an unpaved run starts a region. Following unpaved segments
            // are folded in by the loop below.
            if (i > 0 && !segs.get(i - 1).isPaved) continue; // not a run-start

            int startIdx = Math.max(0, seg.startIdx);
            int endIdx   = Math.min(seg.endIdx, pts.size() - 1);
            int j = i + 1;
            while (j < segs.size() && !segs.get(j).isPaved) {
                endIdx = Math.min(segs.get(j).endIdx, pts.size() - 1);
                j++;
            }
            // Example: a region from point 10 to 13 has 4 points and is skipped, whatever its
            // length.
            if (endIdx - startIdx + 1 < 5) continue;
            // Example: points 10 to 20 spanning 180 m are skipped as shorter than 250 m.
            if (startIdx < cumDistM.length && endIdx < cumDistM.length
                    && cumDistM[endIdx] - cumDistM[startIdx] < 250.0) continue;

            // Description and colour come from the run's first segment only, even if later
            // segments differ.
            String desc  = buildUnpavedDescription(seg);
            int    color = surfaceQualityColor(seg);
            if (seg.startIdx >= 0 && seg.startIdx < cumDistM.length
                    && seg.startIdx < pts.size()) {
                GpxPoint p = pts.get(seg.startIdx);
                out.add(new WarningPoint(
                        seg.startIdx, cumDistM[seg.startIdx],
                        WarningType.UNPAVED, desc, color,
                        p.getLat(), p.getLon(), false));
            }
        }
    }

    /**
     * Builds a description string for an unpaved surface segment.
     */
    private String buildUnpavedDescription(SurfaceSegment seg) {
        if (seg.tracktype != null) {
            switch (seg.tracktype) {
                case "grade1": return "Grade 1";
                case "grade2": return "Grade 2";
                case "grade3": return "Grade 3";
                case "grade4": return "Grade 4";
                case "grade5": return "Grade 5";
            }
        }

        if (seg.surface != null && !seg.surface.isEmpty()) {
            String s = seg.surface.replace("_", " ");
            if (s.isEmpty()) return "Unpaved";
            return s.substring(0, 1).toUpperCase() + s.substring(1);
        }

        return "Unpaved";
    }

    // -------------------------------------------------------------------------
    // Track data builders
    // -------------------------------------------------------------------------

    /**
     * Projects waypoints onto the finished line set. A line can pass one waypoint several
     * times, so every pass reported by {@link #linePasses} becomes a separate target.
     */
    List<WaypointOnTrack> projectWaypoints(List<GpxWaypoint> waypoints, List<TrackLine> lines) {
        List<WaypointOnTrack> result = new ArrayList<>();
        if (waypoints == null || waypoints.isEmpty() || lines.isEmpty()) return result;

        for (GpxWaypoint wp : waypoints) {
            if (!wp.isVisible()) continue;
            List<List<double[]>> byLine = new ArrayList<>(lines.size());
            double bestM = Double.MAX_VALUE;
            for (TrackLine line : lines) {
                // Collect every distinct pass of this line, not just its best point.
                List<double[]> passes = linePasses(wp.getLat(), wp.getLon(), line, WAYPOINT_PASS_MAX_M);
                byLine.add(passes);
                for (double[] pass : passes) bestM = Math.min(bestM, pass[1]); // pass[1] = residualM
            }
            // Waypoints with no pass within WAYPOINT_PASS_MAX_M on any line are not tracked.
            if (bestM == Double.MAX_VALUE) continue;
            // Per-waypoint corridor around the best pass, capped at the detection radius.
            double corridor = Math.min(WAYPOINT_PASS_MAX_M,
                    Math.max(WAYPOINT_PASS_SLACK_FACTOR * bestM, bestM + WAYPOINT_PASS_SLACK_M));
            // Example corridors: best pass 40 m gives 115 m; best 400 m gives 600 m; best 600 m
            // gives the 750 m cap.
            for (int li = 0; li < lines.size(); li++) {
                for (double[] pass : byLine.get(li)) {
                    if (pass[1] <= corridor) {
                        // The list index equals the line's lineIndex, since lines are passed in
                        // file order.
                        result.add(new WaypointOnTrack(wp, li, pass[0], pass[1]));
                    }
                }
            }
        }

        // Sort by lineIndex, then cumDistOnLineM
        result.sort((a, b) -> {
            // pickWaypointsAhead relies on this order to treat the first entry ahead as the
            // nearest one.
            if (a.lineIndex != b.lineIndex) return Integer.compare(a.lineIndex, b.lineIndex);
            return Double.compare(a.cumDistOnLineM, b.cumDistOnLineM);
        });
        return result;
    }

    /**
     * Every pass of one line near a point: consecutive segments within
     * {@code maxResidualM} form one pass, represented by its closest projection.
     * Passes closer than WAYPOINT_PASS_MERGE_M along the line are merged, keeping
     * the closer one. Returns {cumDistOnLineM, residualM, segIndex} per pass.
     */
    static List<double[]> linePasses(double lat, double lon, TrackLine line, double maxResidualM) {
        List<double[]> passes = new ArrayList<>(); // {cumOnLine, residualM, segIdx}
        int n = line.points.size();
        if (n < 2) return passes;
        double cosLat = Math.cos(Math.toRadians(lat));
        // Margins in degrees from 111000 m per degree of latitude. Example: 750 m gives about
        // 0.00676°.
        double latMargin = maxResidualM / 111_000.0;
        // The cosine is floored at 0.01 so the longitude margin stays finite near the poles.
        double lonMargin = latMargin / Math.max(0.01, Math.abs(cosLat));
        // Compared with projectOntoSegment's squared distance, which is in squared degrees of
        // latitude.
        double maxSq = latMargin * latMargin;

        double bestT = 0;
        int bestSeg = -1;
        double bestSq = Double.MAX_VALUE;
        boolean inRun = false;
        for (int i = 0; i < n - 1; i++) {
            GpxPoint a = line.points.get(i);
            GpxPoint b = line.points.get(i + 1);
            double sMinLat = Math.min(a.getLat(), b.getLat());
            double sMaxLat = Math.max(a.getLat(), b.getLat());
            double sMinLon = Math.min(a.getLon(), b.getLon());
            double sMaxLon = Math.max(a.getLon(), b.getLon());
            // The bounding-box test skips the projection for segments that cannot be within the
            // margin.
            double[] proj = (lat >= sMinLat - latMargin && lat <= sMaxLat + latMargin &&
                    lon >= sMinLon - lonMargin && lon <= sMaxLon + lonMargin)
                    ? projectOntoSegment(lat, lon, a, b, cosLat) : null;
            // Consecutive segments within range form one pass, represented by its closest
            // projection.
            if (proj != null && proj[0] <= maxSq) {
                if (proj[0] < bestSq) {
                    bestT = proj[1];
                    bestSeg = i;
                    bestSq = proj[0];
                }
                inRun = true;
            } else if (inRun) {
                // The first segment out of range closes the run and resets for the next pass.
                passes.add(passRecord(line, bestSeg, bestT, bestSq));
                bestSeg = -1;
                bestSq = Double.MAX_VALUE;
                inRun = false;
            }
        }
        // A run reaching the last segment is closed here.
        if (inRun) passes.add(passRecord(line, bestSeg, bestT, bestSq));
        // Merge passes that lie close together along the line, keeping the closer one.
        List<double[]> out = new ArrayList<>(passes.size()); // {cumOnLine, residualM, segIdx}
        for (double[] p : passes) {
            if (out.isEmpty()) { out.add(p); continue; }
            double[] last = out.get(out.size() - 1);
            // Compared with the last kept pass, so merges chain along the line. Example: passes at
            // 1000 m (40 m off) and 1200 m (20 m off) merge into the 1200 m pass.
            if (p[0] - last[0] <= WAYPOINT_PASS_MERGE_M) {
                if (p[1] < last[1]) out.set(out.size() - 1, p);
                continue;
            }
            out.add(p);
        }
        return out;
    }

    /** {cumDistOnLineM, residualM, segIndex} of one pass. */
    private static double[] passRecord(TrackLine line, int segIdx, double t, double distSq) {
        // Residual converted from degrees of latitude at 111000 m per degree.
        return new double[] {
                line.cumDistM[segIdx] + t * (line.cumDistM[segIdx + 1] - line.cumDistM[segIdx]),
                Math.sqrt(distSq) * 111_000.0,  // residualM
                segIdx
        };
    }

    /**
     * The waypoints a file has upcoming from {@code (activeLineIndex, cumM)}: the
     * next waypoint and the next priority waypoint. On the active line a waypoint is
     * ahead when its position is past {@code cumM}; later lines are considered up to
     * {@code lastLineIdx}.
     */
    static WaypointPick pickWaypointsAhead(FileData fd, int activeLineIndex,
                                           int lastLineIdx, double cumM) {
        WaypointPick wp = new WaypointPick();
        if (fd.waypointsOnTrack.isEmpty()) return wp;
        TrackLine activeLine = fd.lines.get(activeLineIndex);
        for (WaypointOnTrack wot : fd.waypointsOnTrack) {
            // Once the next waypoint is found, only priority waypoints are still of interest.
            if (wp.next != null && !wot.waypoint.isPriority()) continue;
            double distAheadM;
            boolean atLineEnd;
            if (wot.lineIndex == activeLineIndex) {
                // A waypoint exactly at the current position counts as passed.
                if (wot.cumDistOnLineM <= cumM) continue;
                distAheadM = wot.cumDistOnLineM - cumM;
                atLineEnd = activeLine.totalLengthM - wot.cumDistOnLineM <= 50.0;
            } else if (wot.lineIndex > activeLineIndex && wot.lineIndex <= lastLineIdx) {
                // Distance to a later line is the rest of the active line plus the full length of
                // every line in between.
                double gapM = activeLine.totalLengthM - cumM;
                for (int k = activeLineIndex + 1; k < wot.lineIndex; k++) {
                    gapM += fd.lines.get(k).totalLengthM;
                }
                distAheadM = wot.cumDistOnLineM + gapM;
                // On a later line, the at-end flag is set only for the last chained line.
                atLineEnd = wot.lineIndex == lastLineIdx
                        && fd.lines.get(wot.lineIndex).totalLengthM - wot.cumDistOnLineM <= 50.0;
            } else {
                continue; // already passed, or beyond the chained lines
            }
            if (wp.next == null) {
                wp.next = wot;
                wp.nextDistM = distAheadM;
                wp.nextAtLineEnd = atLineEnd;
            }
            if (wp.priority == null && wot.waypoint.isPriority()) {
                wp.priority = wot;
                wp.priorityDistM = distAheadM;
            }
            // Stops early because the list is sorted along the file; nothing later can be nearer.
            if (wp.next != null && wp.priority != null) break;
        }
        return wp;
    }

    /**
     * Projects the intermediate route points (all but first and last) onto the finished
     * line set, choosing the closest line for each.
     */
    private List<RoutePointOnTrack> projectRoutePoints(GpxFile file, List<TrackLine> lines) {
        List<RoutePointOnTrack> result = new ArrayList<>();
        if (file.getRoutes().isEmpty() || lines.isEmpty()) return result;

        for (GpxRoute route : file.getRoutes()) {
            if (!route.isVisible() || !route.hasCalculatedRoute()) continue;
            List<GpxPoint> enabledPts = route.getEnabledPoints();
            // Start and end points are not route points to announce, so routes with two enabled
            // points add none.
            if (enabledPts.size() <= 2) continue; // no intermediate points
            // Skip the first and last points
            for (int i = 1; i < enabledPts.size() - 1; i++) {
                GpxPoint pt = enabledPts.get(i);
                String name = pt.getName();
                if (name == null || name.isEmpty()) name = "Point " + (i + 1);

                double bestDistM = Double.MAX_VALUE;
                int bestLineIdx = 0;
                double bestCumDistM = 0;
                for (int li = 0; li < lines.size(); li++) {
                    // With hint -1 only the grid is searched. Lines whose grid does not reach the
                    // point are skipped.
                    double[] proj = snapPointToLine(pt.getLat(), pt.getLon(), lines.get(li), -1);
                    if (proj == null) continue;
                    if (proj[1] < bestDistM) {
                        bestDistM = proj[1];
                        bestLineIdx = li;
                        bestCumDistM = proj[0];
                    }
                }
                result.add(new RoutePointOnTrack(name, bestLineIdx, bestCumDistM, pt));
            }
        }
        // Sort by lineIndex, then cumDistOnLineM
        result.sort((a, b) -> {
            if (a.lineIndex != b.lineIndex) return Integer.compare(a.lineIndex, b.lineIndex);
            return Double.compare(a.cumDistOnLineM, b.cumDistOnLineM);
        });
        return result;
    }

    /**
     * Projects instruction points onto their route line within this file.
     * Lines were added in order: all tracks first, then all routes.
     */
    private List<InstructionOnTrack> projectInstructions(GpxFile file, List<TrackLine> fileLines) {
        List<InstructionOnTrack> result = new ArrayList<>();

        // Count visible TRACK segments with at least 2 points (they occupy the first lineIndices)
        int trackCount = 0;
        // Must count tracks and segments exactly as doRebuildTrackData builds them. The route line
        // indices below are derived from this count.
        for (GpxTrack track : file.getTracks()) {
            if (!track.isVisible()) continue;
            for (List<GpxPoint> seg : track.getSegments()) {
                if (seg.size() >= 2) trackCount++;
            }
        }

        int routeCount = 0;

        for (int r = 0; r < file.getRoutes().size(); r++) {
            GpxRoute route = file.getRoutes().get(r);
            if (!route.isVisible() || !route.hasCalculatedRoute()) continue;
            List<GpxPoint> pts = route.hasCalculatedRoute() ? route.getCalculatedPoints() : route.getPoints();
            if (pts.size() < 2) continue;

            if (route.hasInstructions()) {
                // Route lines come after tracks.
                int lineIdx = trackCount + routeCount;
                // Guards against a derived index that does not land on a route line.
                if (lineIdx >= fileLines.size() || !fileLines.get(lineIdx).isRoute) {
                    Log.w(TAG, "  Route[" + r + "] lineIdx=" + lineIdx +
                            " OUT OF BOUNDS or not route (lines.size=" + fileLines.size() + ")");
                } else {
                    TrackLine fl = fileLines.get(lineIdx);
                    List<InstructionPoint> instrPts = route.getInstructionPoints();

                    double[][] projOnLine = new double[instrPts.size()][];
                    for (int idx = 0; idx < instrPts.size(); idx++) {
                        InstructionPoint ip = instrPts.get(idx);
                        // Grid-only projection. An instruction outside the grid neighbourhood of
                        // its route is logged and dropped.
                        projOnLine[idx] = snapPointToLine(ip.getLat(), ip.getLon(), fl, -1);
                    }

                    for (int idx = 0; idx < instrPts.size(); idx++) {
                        InstructionPoint ip = instrPts.get(idx);
                        double[] proj = projOnLine[idx];
                        if (proj != null) {
                            // Roundabout turn angle from the bearings before and after the roundabout.
                            if (ip.getType() == InstructionPoint.InstructionType.ROUNDABOUT
                                    && !ip.hasRoundaboutTurnAngle()) {
                                // Set only when missing, so repeated rebuilds keep the first
                                // computed angle.
                                double angle = computeRoundaboutTurnAngle(fl, proj[0]);
                                if (!Double.isNaN(angle)) {
                                    ip.setRoundaboutTurnAngleDeg(angle);
                                }
                            }
                            // Approach point APPROACH_LOOKBACK_M before the instruction.
                            if (!ip.hasApproachPoint() && proj[0] >= APPROACH_LOOKBACK_M) {
                                // Needs at least APPROACH_LOOKBACK_M of line before the
                                // instruction. The far approach point likewise needs
                                // FAR_APPROACH_LOOKBACK_M.
                                double[] approach = interpolatePointAtDist(
                                        fl, proj[0] - APPROACH_LOOKBACK_M);
                                if (approach != null) {
                                    ip.setApproachPoint(approach[0], approach[1]);
                                }
                            }
                            // Far approach point FAR_APPROACH_LOOKBACK_M before the instruction.
                            if (!ip.hasFarApproachPoint() && proj[0] >= FAR_APPROACH_LOOKBACK_M) {
                                double[] farApproach = interpolatePointAtDist(
                                        fl, proj[0] - FAR_APPROACH_LOOKBACK_M);
                                if (farApproach != null) {
                                    ip.setFarApproachPoint(farApproach[0], farApproach[1]);
                                }
                            }
                            // Onward point ONWARD_SAMPLE_M past the instruction.
                            if (!ip.hasOnwardPoint()
                                    && proj[0] + ONWARD_SAMPLE_M < fl.totalLengthM) {
                                double[] onward = interpolatePointAtDist(
                                        fl, proj[0] + ONWARD_SAMPLE_M);
                                if (onward != null) ip.setOnwardPoint(onward[0], onward[1]);
                            }
                            // Onward anchor: ONWARD_ANCHOR_M past the instruction, but no
                            // further than ONWARD_ANCHOR_NEXT_GAP_M before the next projected
                            // instruction (whichever comes first).
                            if (!ip.hasOnwardAnchor()) {
                                // Example: instruction at 1000 m, next projected one at 1040 m:
                                // min(1080, 1035) = 1035 m. With the next one within 5 m, the
                                // anchor would not be ahead and none is set.
                                double minDist = proj[0] + ONWARD_ANCHOR_M;
                                for (int j = idx + 1; j < instrPts.size(); j++) {
                                    double[] nxt = projOnLine[j];
                                    if (nxt != null) {
                                        minDist = Math.min(minDist, nxt[0] - ONWARD_ANCHOR_NEXT_GAP_M);
                                        break;
                                    }
                                }
                                // The anchor must lie ahead of the instruction and before the line
                                // end.
                                if (minDist > proj[0] && minDist < fl.totalLengthM) {
                                    double[] anchor = interpolatePointAtDist(fl, minDist);
                                    if (anchor != null) ip.setOnwardAnchor(anchor[0], anchor[1]);
                                }
                            }
                            // Roundabout exit: position ROUNDABOUT_EXIT_SAMPLE_M past the entry,
                            // with the bearing from there to 25 m further on.
                            if (ip.getType() == InstructionPoint.InstructionType.ROUNDABOUT
                                    && !ip.hasExitPoint()
                                    && proj[0] + ROUNDABOUT_EXIT_SAMPLE_M < fl.totalLengthM) {
                                // Example: entry at 400 m puts the exit sample at 450 m and the
                                // bearing from 450 m to 475 m.
                                double exitDist = proj[0] + ROUNDABOUT_EXIT_SAMPLE_M;
                                double[] exit0 = interpolatePointAtDist(fl, exitDist);
                                if (exit0 != null) {
                                    double[] exit1 = interpolatePointAtDist(fl, exitDist + 25);
                                    double bearing = exit1 != null
                                            ? bearingBetweenLatLon(exit0[0], exit0[1], exit1[0], exit1[1])
                                            : Double.NaN;
                                    ip.setExitPoint(exit0[0], exit0[1], bearing);
                                }
                            }
                            result.add(new InstructionOnTrack(ip, lineIdx, proj[0]));
                        } else {
                            Log.w(TAG, "    FAILED to project \"" + ip.getInstruction()
                                    + "\" at " + ip.getLat() + "," + ip.getLon());
                        }
                    }
                }
            }
            // Counts every visible calculated route with at least two points, with or without instructions,
            // so later route indices stay aligned with the built lines.
            routeCount++;
        }

        // Sort by lineIndex, then cumDistOnLineM
        result.sort((a, b) -> {
            if (a.lineIndex != b.lineIndex) return Integer.compare(a.lineIndex, b.lineIndex);
            return Double.compare(a.cumDistOnLineM, b.cumDistOnLineM);
        });
        return result;
    }

    // -------------------------------------------------------------------------
    // Core projection and ETA computation (runs on background thread)
    // -------------------------------------------------------------------------

    private void computeProgress(double lat, double lon, float speedMs) {
        // Exponential moving average of speed (alpha = 0.08).
        if (!speedInitialized) {
            smoothedSpeedMs = speedMs;
            speedInitialized = true;
        } else {
            // Example: smoothed 10 m/s and a new reading of 20 m/s give 0.08 * 20 + 0.92 * 10 =
            // 10.8 m/s. The first reading seeds the average directly.
            smoothedSpeedMs = SPEED_SMOOTHING_ALPHA * speedMs + (1 - SPEED_SMOOTHING_ALPHA) * smoothedSpeedMs;
        }

        // Snapshot of fileDataList; a rebuild may replace the reference meanwhile.
        List<FileData> fileList = fileDataList;

        if (fileList.isEmpty()) {
            clearTunnelSnapshot();
            postResult(GpxProgressResult.inactive());
            return;
        }

        // Read once per tick so the lock cannot change halfway through selection.
        LockTarget requestedLock = lockTarget;

        // Nearest line of any navigation file
        FileData navFd = null;
        TrackLine navLine = null;
        int navLineIdx = -1;
        double navDist = Double.MAX_VALUE;
        int navSegIdx = -1;
        double navCumDist = 0;

        // Nearest line of the locked file
        FileData lockFd = null;
        TrackLine lockLine = null;
        int lockLineIdx = -1;
        double lockDist = Double.MAX_VALUE;
        int lockSegIdx = -1;
        double lockCumDist = 0;

        // The exact locked line (single-line lock)
        TrackLine elementLine = null;
        int elementLineIdx = -1;
        double elementDist = Double.MAX_VALUE;
        int elementSegIdx = -1;
        double elementCumDist = 0;

        // Nearest line overall
        FileData nearestFd = null;
        TrackLine nearestLine = null;
        int nearestLineIdx = -1;
        double nearestDist = Double.MAX_VALUE;
        int nearestSegIdx = -1;
        double nearestCumDist = 0;

        // The previously active line
        FileData activeFd = null;
        TrackLine activeLine = null;
        int activeLIdx = -1;
        double activeMatchDist = Double.MAX_VALUE;
        int activeSegIdx = -1;
        double activeCumDist = 0;

        for (FileData fd : fileList) {
            for (int li = 0; li < fd.lines.size(); li++) {
                TrackLine line = fd.lines.get(li);
                // Only the previously active line gets a search hint. Every other line is searched
                // through its grid alone.
                boolean isActiveLine = fd.fileId.equals(lastActiveFileId) && li == lastActiveLineIndex;
                int hint = isActiveLine ? lastSnappedSegIndex : -1;
                double[] proj = snapPointToLine(lat, lon, line, hint);
                // Navigation files fall back to a search over the whole line.
                if (proj == null && fd.isNavigation) {
                    // Navigation files fall back to a full scan, so they are found even when the
                    // grid neighbourhood of the position holds no segment.
                    proj = snapPointToLineExhaustive(lat, lon, line);
                } else if (proj != null && hint >= 0) {
                    // Only a hinted window snap can be stale. Grid snaps already search around the
                    // actual position.
                    proj = rescueStaleWindowSnap(lat, lon, line, proj);
                }
                if (proj == null) continue;

                double snappedCumDistM = proj[0];
                double distM = proj[1];
                int segIdx = (int) proj[2];
                if (isActiveLine) {
                    activeFd = fd;
                    activeLine = line;
                    activeLIdx = li;
                    activeMatchDist = distM;
                    activeSegIdx = segIdx;
                    activeCumDist = snappedCumDistM;
                }
                if (fd.isNavigation && distM < navDist) {
                    navFd = fd;
                    navLine = line;
                    navLineIdx = li;
                    navDist = distM;
                    navSegIdx = segIdx;
                    navCumDist = snappedCumDistM;
                }
                // Between a track and a route, the route wins unless the track is
                // closer by more than ROUTE_TIE_EPSILON_M.
                if (nearestLine != null && line.isRoute != nearestLine.isRoute
                        ? (line.isRoute ? distM < nearestDist + ROUTE_TIE_EPSILON_M
                                        : distM < nearestDist - ROUTE_TIE_EPSILON_M)
                        : distM < nearestDist) {
                    // Reached under the route/track tie rule. The ternary binds after the &&, so
                    // the tie margin applies only when a candidate exists and the two lines differ
                    // in kind. Example: nearest track at 10 m, then a route at 14 m: 14 < 15, so
                    // the route wins. A later track at 8 m must beat 14 - 5 = 9 m, which it does.
                    nearestFd = fd;
                    nearestLine = line;
                    nearestLineIdx = li;
                    nearestDist = distM;
                    nearestSegIdx = segIdx;
                    nearestCumDist = snappedCumDistM;
                }
                if (requestedLock != null && fd.fileId.equals(requestedLock.fileId)) {
                    // Candidate for the user's explicit target (same route/track tie rule).
                    if (lockLine != null && line.isRoute != lockLine.isRoute
                            ? (line.isRoute ? distM < lockDist + ROUTE_TIE_EPSILON_M
                                            : distM < lockDist - ROUTE_TIE_EPSILON_M)
                            : distM < lockDist) {
                        // Same tie rule as for the nearest line, restricted to the locked file.
                        // This gives the fallback when the exact locked line is out of range or
                        // not set.
                        lockFd = fd;
                        lockLine = line;
                        lockLineIdx = li;
                        lockDist = distM;
                        lockSegIdx = segIdx;
                        lockCumDist = snappedCumDistM;
                    }
                    // The exact selected line, for a single-line lock.
                    if (!requestedLock.wholeFile && requestedLock.elementName != null
                            && !requestedLock.elementName.isEmpty()
                            && line.isRoute == requestedLock.isRoute
                            && requestedLock.elementName.equals(line.lineName)
                            && distM < elementDist) {
                        elementLine = line;
                        elementLineIdx = li;
                        elementDist = distM;
                        elementSegIdx = segIdx;
                        elementCumDist = snappedCumDistM;
                    }
                }
            }
        }

        // Select the line: navigation first, then the manual lock, then the active
        // line (with switch hysteresis), then the nearest line.
        FileData finalFd;
        TrackLine finalLine;
        int finalLineIdx;
        double finalDist;
        double finalCumDist;
        // Raw projected position while a backward jump is being held; -1 = use finalCumDist
        double displayCumDist;

        if (navFd != null) {
            finalFd = navFd;
            finalLine = navLine;
            finalLineIdx = navLineIdx;
            finalDist = navDist;
            finalCumDist = navCumDist;
            if (navDist <= ACTIVATION_RADIUS_M) {
                // A projection more than FORWARD_PROGRESS_TOLERANCE_M behind the last accepted
                // position on the same line is held back. sustainedBackwardRelatch is the last
                // operand, so its counter only advances on ticks that really are backward jumps.
                // Moving it earlier would count ordinary ticks too. Example: last accepted 5000 m,
                // new projection 4960 m, so 40 m back: the position is held. The fifth such tick
                // in a row is accepted.
                if (navFd.fileId.equals(lastActiveFileId)
                        && navLineIdx == lastActiveLineIndex
                        && lastSnappedCumDist >= 0
                        && navCumDist < lastSnappedCumDist - FORWARD_PROGRESS_TOLERANCE_M
                        && !sustainedBackwardRelatch()) {
                    // Hold the previous position against a backward jump.
                    displayCumDist = navCumDist;
                    // While the jump is held, lastSnappedSegIndex keeps its previous value. The
                    // next tick's search window therefore stays around the held position, not the
                    // jumped-to one.
                    finalCumDist = lastSnappedCumDist;
                } else {
                    backwardRejectCount = 0;
                    lastSnappedSegIndex = navSegIdx;
                    displayCumDist = -1;
                }
            } else {
                // Beyond the activation radius the navigation line is still used, only without the
                // backward hold; it stays active at any distance.
                lastSnappedSegIndex = navSegIdx;
                displayCumDist = -1;
            }
        } else if (lockLine != null && lockDist <= ACTIVATION_RADIUS_M) {
            // A single-line lock uses its exact line when in range; otherwise the nearest
            // line of the locked file.
            double lockedCum;
            int lockedSeg;
            // The exact locked line takes over only while it is itself within the radius.
            // Otherwise the nearest line of the locked file is used, which may be a different
            // track or route.
            if (elementLine != null && elementDist <= ACTIVATION_RADIUS_M) {
                finalLine = elementLine;
                finalLineIdx = elementLineIdx;
                finalDist = elementDist;
                lockedCum = elementCumDist;
                lockedSeg = elementSegIdx;
            } else {
                finalLine = lockLine;
                finalLineIdx = lockLineIdx;
                finalDist = lockDist;
                lockedCum = lockCumDist;
                lockedSeg = lockSegIdx;
            }
            finalFd = lockFd;
            boolean sameLine = lockFd.fileId.equals(lastActiveFileId) && finalLineIdx == lastActiveLineIndex;
            // Same backward hold as for navigation files, applied only when the chosen locked line
            // is the one that was active last tick.
            if (sameLine
                    && lastSnappedCumDist >= 0
                    && lockedCum < lastSnappedCumDist - FORWARD_PROGRESS_TOLERANCE_M
                    && !sustainedBackwardRelatch()) {
                finalCumDist = lastSnappedCumDist;
                displayCumDist = lockedCum;
            } else {
                backwardRejectCount = 0;
                lastSnappedSegIndex = lockedSeg;
                // Changing to another line of the locked file drops the old position, so direction
                // and backward checks restart on the new line.
                if (!sameLine) lastSnappedCumDist = -1;
                finalCumDist = lockedCum;
                displayCumDist = -1;
            }
        } else if (lastActiveFileId != null && activeFd != null && activeMatchDist <= ACTIVATION_RADIUS_M) {
            finalFd = activeFd;
            finalLine = activeLine;
            finalLineIdx = activeLIdx;
            finalDist = activeMatchDist;
            finalCumDist = activeCumDist;
            displayCumDist = -1;

            // When the nearest line is the active line, the projection from the nearest search is
            // used directly. It is still subject to the backward hold.
            if (nearestFd != null && nearestFd.fileId.equals(lastActiveFileId) && nearestLineIdx == lastActiveLineIndex) {
                // The nearest line is the active line.
                if (lastSnappedCumDist >= 0 && nearestCumDist < lastSnappedCumDist - FORWARD_PROGRESS_TOLERANCE_M
                        && !sustainedBackwardRelatch()) {
                    finalCumDist = lastSnappedCumDist;
                    displayCumDist = nearestCumDist;
                } else {
                    backwardRejectCount = 0;
                    lastSnappedSegIndex = nearestSegIdx;
                    finalFd = nearestFd;
                    finalLine = nearestLine;
                    finalLineIdx = nearestLineIdx;
                    finalDist = nearestDist;
                    finalCumDist = nearestCumDist;
                }
            } else {
                // Switch only when another line is clearly closer, or a route overlaps the active track.
                boolean clearlyCloser = nearestFd != null
                        && nearestDist < activeMatchDist - SWITCH_HYSTERESIS_M && activeMatchDist > 50.0;
                boolean routeOverTrack = nearestLine != null && activeLine != null
                        && nearestLine.isRoute && !activeLine.isRoute
                        && nearestDist <= activeMatchDist + ROUTE_TIE_EPSILON_M;
                // Example: active at 80 m and another line at 40 m: 40 < 80 - 30 and 80 > 50, so
                // the tracker switches. Active at 45 m: it never switches for being closer,
                // because the active match is within 50 m. A route within ROUTE_TIE_EPSILON_M of
                // an active track always takes over.
                if (clearlyCloser || routeOverTrack) {
                    lastSnappedSegIndex = nearestSegIdx;
                    lastSnappedCumDist = -1;
                    backwardRejectCount = 0;
                    finalFd = nearestFd;
                    finalLine = nearestLine;
                    finalLineIdx = nearestLineIdx;
                    finalDist = nearestDist;
                    finalCumDist = nearestCumDist;
                } else {
                    // Stay on active
                    lastSnappedSegIndex = activeSegIdx;
                }
            }
        } else if (nearestFd != null) {
            lastSnappedSegIndex = nearestSegIdx;
            lastSnappedCumDist = -1;
            backwardRejectCount = 0;
            finalFd = nearestFd;
            finalLine = nearestLine;
            finalLineIdx = nearestLineIdx;
            finalDist = nearestDist;
            finalCumDist = nearestCumDist;
            displayCumDist = -1;
        } else {
            finalFd = null;
            finalLine = null;
            finalLineIdx = -1;
            finalDist = Double.MAX_VALUE;
            finalCumDist = 0;
            displayCumDist = -1;
        }

        // When no line qualifies, the tracker goes inactive only after ACTIVE_HOLD_GRACE_MS since
        // the last posted active result. Within that time the tick posts nothing and all
        // active-line state is kept, so the HUD keeps the last values while the line is briefly
        // out of range.
        boolean isNav = finalFd != null && finalFd.isNavigation;
        // Navigation files pass at any distance. Every other file needs its line within
        // ACTIVATION_RADIUS_M.
        if (finalFd != null && (isNav || !(finalDist > ACTIVATION_RADIUS_M))) {
            // ---- Resolved active line ----
            boolean sameAsLast = finalFd.fileId.equals(lastActiveFileId) && finalLineIdx == lastActiveLineIndex;
            int directionSign;
            if (isNav) {
                lastDirectionSign = 1;
                directionSign = 1;
            } else {
                // Direction comes from movement along the same line. Changes under
                // DIRECTION_EPSILON_M keep the previous sign. A held backward jump gives a delta
                // of 0 and so never flips the direction.
                if (sameAsLast && lastSnappedCumDist >= 0) {
                    double delta = finalCumDist - lastSnappedCumDist;
                    if (delta > DIRECTION_EPSILON_M) {
                        lastDirectionSign = 1;
                    } else if (delta < -DIRECTION_EPSILON_M) {
                        lastDirectionSign = -1;
                    }
                } else {
                    // New line or first time, forward
                    lastDirectionSign = 1;
                }
                directionSign = lastDirectionSign;
            }
            // A different line starts with a fresh stale-window count, so ticks counted on the old
            // line cannot trigger a rescue on the new one.
            if (!sameAsLast) {
                staleWindowRescueCount = 0;
                Log.d(TAG, "Active line latched: '"
                        + (finalLine != null ? finalLine.lineName : "?") + "' ("
                        + (finalLine != null && finalLine.isRoute ? "route" : "track") + (finalFd.isNavigation ? ", nav" : "")
                        + ") dist=" + (int) finalDist + "m file='" + finalFd.fileName + "'");
            }
            lastActiveFileId = finalFd.fileId;
            lastActiveLineIndex = finalLineIdx;
            lastActiveLineName = finalLine != null ? finalLine.lineName : null;
            // Overwritten only after the direction delta above has read the previous value. This
            // becomes the reference for next tick's backward and direction checks.
            lastSnappedCumDist = finalCumDist;
            publishTunnelSnapshot(finalFd, finalLine, finalCumDist, finalDist, directionSign);
            double lineRemainingM = Math.max(0, finalLine.totalLengthM - finalCumDist);
            // File-end distance covers the chain of connected lines following the active one.
            int chainEnd = lastChainedLineIdx(finalFd, finalLineIdx);
            // File-end distance covers only the chain of connected lines after the active one, not
            // the whole file. Example: active line has 1.2 km left, then two chained lines of 3 km
            // and 2 km: 6.2 km.
            double fileRemainingM = lineRemainingM;
            for (int li = finalLineIdx + 1; li <= chainEnd; li++) {
                fileRemainingM += finalFd.lines.get(li).totalLengthM;
            }
            List<GpxPoint> tailPts = finalFd.lines.get(chainEnd).points;
            if (!tailPts.isEmpty()) {
                GpxPoint tailEnd = tailPts.get(tailPts.size() - 1);
                chainedFileEndLat = tailEnd.getLat();
                chainedFileEndLon = tailEnd.getLon();
            } else {
                chainedFileEndLat = Double.NaN;
                chainedFileEndLon = Double.NaN;
            }

            // The ETAs use lastSnappedSegIndex, which each branch above has either moved to the
            // chosen segment or deliberately kept at the held one.
            long etaLineEnd = computeWeightedEtaForLine(finalLine, finalCumDist, lastSnappedSegIndex);
            long etaFileEnd = computeWeightedEtaForFile(finalFd, finalLineIdx, chainEnd, finalCumDist, lastSnappedSegIndex, fileRemainingM);

            // Next route point ahead.
            double distToNextRoutePt = 0;
            boolean nextRoutePtAtLineEnd = false;
            String nextRoutePtName = null;
            GpxPoint nextRoutePtPoint = null;
            if (!finalFd.routePointsOnTrack.isEmpty()) {
                for (RoutePointOnTrack rpot : finalFd.routePointsOnTrack) {
                    if (rpot.lineIndex == finalLineIdx && rpot.cumDistOnLineM > finalCumDist) {
                        distToNextRoutePt = (rpot.cumDistOnLineM - finalCumDist) / 1000.0;
                        nextRoutePtName = rpot.name;
                        nextRoutePtPoint = rpot.point;
                        nextRoutePtAtLineEnd = (finalLine.totalLengthM - rpot.cumDistOnLineM) <= 50.0;
                        break;
                    } else if (rpot.lineIndex > finalLineIdx) {
                        // Remainder of the active line, then each intermediate line.
                        double distMeters = (finalLine.totalLengthM - finalCumDist);
                        for (int k = finalLineIdx + 1; k < rpot.lineIndex; k++) {
                            distMeters += finalFd.lines.get(k).totalLengthM;
                        }
                        distMeters += rpot.cumDistOnLineM;
                        distToNextRoutePt = distMeters / 1000.0;
                        nextRoutePtName = rpot.name;
                        nextRoutePtPoint = rpot.point;
                        nextRoutePtAtLineEnd = (rpot.lineIndex == finalFd.lines.size() - 1)
                                && (finalFd.lines.get(rpot.lineIndex).totalLengthM - rpot.cumDistOnLineM) <= 50.0;
                        break;
                    }
                }
            }

            // Waypoint pick (next + optional priority).
            WaypointPick wpPick = pickWaypointsAhead(
                    finalFd, finalLineIdx, chainEnd, finalCumDist);
            WaypointOnTrack nextWpMatch = wpPick.next;
            double distToNextWpKm = 0;
            boolean nextWpAtLineEnd = false;
            long etaToNextWp = -1;
            boolean nextWpShowNavCard = false;
            int nextWpWarningDistanceM = 1000;
            String nextWpWarningMessage = null;
            double nextWpLat = Double.NaN;
            double nextWpLon = Double.NaN;
            String nextWpName = null;
            String nextWpSym = null;
            boolean nextWpIsPriority = false;
            if (nextWpMatch != null) {
                nextWpName                 = nextWpMatch.waypoint.getName();
                nextWpSym                  = nextWpMatch.waypoint.getSym();
                nextWpShowNavCard          = nextWpMatch.waypoint.isShowNavigationCard();
                nextWpWarningDistanceM     = nextWpMatch.waypoint.getWarningDistanceM();
                nextWpWarningMessage       = nextWpMatch.waypoint.getWarningMessage();
                nextWpLat                  = nextWpMatch.waypoint.getLat();
                nextWpLon                  = nextWpMatch.waypoint.getLon();
                distToNextWpKm             = wpPick.nextDistM / 1000.0;
                nextWpAtLineEnd            = wpPick.nextAtLineEnd;
                etaToNextWp = computeWeightedEtaToWaypoint(
                        finalFd, finalLineIdx, finalCumDist,
                        lastSnappedSegIndex, nextWpMatch);
                nextWpIsPriority           = nextWpMatch.waypoint.isPriority();
            }
            String priorityWpName = null;
            String priorityWpSym = null;
            double distToPriorityWaypointKm = 0;
            long etaToPriorityWaypointSec = -1;
            double priorityWpLat = Double.NaN;
            double priorityWpLon = Double.NaN;
            if (wpPick.priority != null) {
                WaypointOnTrack priMatch = wpPick.priority;
                priorityWpName = priMatch.waypoint.getName();
                priorityWpSym = priMatch.waypoint.getSym();
                priorityWpLat = priMatch.waypoint.getLat();
                priorityWpLon = priMatch.waypoint.getLon();
                distToPriorityWaypointKm = wpPick.priorityDistM / 1000.0;
                etaToPriorityWaypointSec = computeWeightedEtaToWaypoint(
                        finalFd, finalLineIdx, finalCumDist,
                        lastSnappedSegIndex, priMatch);
            }

            List<InstructionPoint> upcoming = new ArrayList<>();
            String nextInstrName = null;
            String secondInstrName = null;
            double distToNextInstrKm = 0;
            double distBetweenInstrKm = 0;
            long etaToNextInstrSec = -1;

            // Lane guidance, from the first upcoming non-noise instruction.
            List<String> nextInstrLaneTurns = null;
            String nextInstrLaneManeuver = null;
            double nextInstrLaneDistKm = 0;

            // Instruction detail fields
            String nextInstrRoadName = null;
            String nextInstrRoadRef = null;
            String nextInstrDest = null;
            String nextInstrDestRef = null;
            String nextInstrJunctionRef = null;
            String nextInstrSurface = null;
            String nextInstrTracktype = null;
            boolean nextInstrUnpaved = false;
            boolean nextInstrStopSign = false;
            boolean nextInstrGiveWay = false;

            // Gather up to 2 upcoming instructions, skipping slight-turn noise and
            // passthroughs.
            if (!finalFd.instructionsOnTrack.isEmpty()) {
                int foundCount = 0;
                boolean laneCaptured = false;
                double firstInstrDistM = -1;
                for (InstructionOnTrack iot : finalFd.instructionsOnTrack) {
                    double distI;
                    // An instruction exactly at the current position counts as passed.
                    // Instructions on later lines add the rest of the active line and all lines in
                    // between, without checking the chain end.
                    if (iot.lineIndex == finalLineIdx && iot.cumDistOnLineM > finalCumDist) {
                        distI = iot.cumDistOnLineM - finalCumDist;
                    } else if (iot.lineIndex > finalLineIdx) {
                        double gap = finalLine.totalLengthM - finalCumDist;
                        for (int k = finalLineIdx + 1; k < iot.lineIndex; k++) {
                            gap += finalFd.lines.get(k).totalLengthM;
                        }
                        distI = gap + iot.cumDistOnLineM;
                    } else {
                        distI = -1;
                    }
                    // Noise is skipped before lane capture and passthroughs after it. Lane
                    // guidance can therefore come from a passthrough instruction, while the
                    // next-turn fields never do.
                    if (distI < 0 || iot.instruction.isSlightTurnNoise()) continue;
                    if (!laneCaptured) {
                        nextInstrLaneTurns    = iot.instruction.getLaneTurns();
                        nextInstrLaneManeuver = iot.instruction.getInstruction();
                        nextInstrLaneDistKm   = distI / 1000.0;
                        laneCaptured = true;
                    }
                    if (iot.instruction.isPassthrough()) continue;
                    if (foundCount == 0) {
                        nextInstrName = iot.instruction.getInstruction();
                        distToNextInstrKm = distI / 1000.0;
                        // Below MIN_SPEED_FOR_ETA_MS the ETA stays -1. Example: 500 m at 10 m/s
                        // gives 50 s.
                        if (smoothedSpeedMs >= MIN_SPEED_FOR_ETA_MS)
                            etaToNextInstrSec = (long)(distI / smoothedSpeedMs);
                        nextInstrRoadName = iot.instruction.getRoadName();
                        nextInstrRoadRef = iot.instruction.getRoadRef();
                        nextInstrDest = iot.instruction.getDestination();
                        nextInstrDestRef = iot.instruction.getDestinationRef();
                        nextInstrJunctionRef = iot.instruction.getJunctionRef();
                        nextInstrSurface = iot.instruction.getSurface();
                        nextInstrTracktype = iot.instruction.getTracktype();
                        nextInstrUnpaved = iot.instruction.isUnpaved();
                        nextInstrStopSign = iot.instruction.hasStopSign();
                        nextInstrGiveWay = iot.instruction.hasGiveWay();
                        firstInstrDistM = distI;
                    } else if (foundCount == 1) {
                        secondInstrName = iot.instruction.getInstruction();
                        distBetweenInstrKm = (distI - firstInstrDistM) / 1000.0;
                    }
                    // At most two instructions are collected, nearest first, matching the two-card
                    // layout of the result.
                    if (foundCount < 2) upcoming.add(iot.instruction);
                    if (++foundCount >= 2) break;
                }
            }

            // --- Track instructions installed via setTrackNavInstructions ------
            // Used when no instruction was found above and the user is on the exact
            // track line (and direction) the instructions were installed for.
            boolean trackNavTbtActive = false;
            boolean trackNavStraightShow = false;
            double trackNavStraightKm = 0;
            // Installed track instructions are used only when the route instructions gave nothing,
            // and only on a track of a non-navigation file. The line's point list must be the same
            // object as the token; the compare is by reference, not by content. A reversed track
            // is copied anew on every rebuild of its file, so instructions installed for an
            // earlier build no longer match.
            if (nextInstrName == null
                    && trackNavLineToken != null
                    && finalLine.points == trackNavLineToken
                    && !finalLine.isRoute
                    && !finalFd.isNavigation) {
                List<InstructionPoint> navInstructions = trackNavInstructions;
                double[] navCums = trackNavInstructionCums;
                if (navInstructions != null
                        && navCums != null
                        && navCums.length == navInstructions.size()
                        && directionSign == trackNavDirSign
                        && (trackNavFileId == null || trackNavFileId.equals(finalFd.fileId))) {
                    // Only inside the instructions' window (with an entry grace).
                    double sinceStartM = finalCumDist - trackNavWindowStartCumM;
                    int navDirSign = trackNavDirSign;
                    // Inside the window, or up to TRACK_NAV_WINDOW_ENTRY_GRACE_M before its start
                    // in travel direction. Forward example: window starts at 2000 m, user at 1950
                    // m: -50 ≥ -100, active. Reverse example: start 5000 m, user at 5080 m: 80 *
                    // -1 = -80, active.
                    if (navDirSign * sinceStartM >= -TRACK_NAV_WINDOW_ENTRY_GRACE_M) {
                        int foundCount = 0;
                        double firstInstrDistM = -1;
                        for (int idx = 0; idx < navInstructions.size(); idx++) {
                            // Multiplying by the direction sign makes instructions ahead positive
                            // in both travel directions. Example reversed: instruction at 3000 m,
                            // user at 3400 m: (3000 - 3400) * -1 = 400 m ahead.
                            double distToInstrM = (navCums[idx] - finalCumDist) * navDirSign;
                            if (distToInstrM <= 0) continue;
                            InstructionPoint ip = navInstructions.get(idx);
                            if (ip == null || ip.isPassthrough() || ip.isSlightTurnNoise()) continue;
                            if (foundCount == 0) {
                                nextInstrName = ip.getInstruction();
                                distToNextInstrKm = distToInstrM / 1000.0;
                                if (smoothedSpeedMs >= MIN_SPEED_FOR_ETA_MS)
                                    etaToNextInstrSec = (long)(distToInstrM / smoothedSpeedMs);
                                nextInstrStopSign = ip.hasStopSign();
                                nextInstrGiveWay = ip.hasGiveWay();
                                firstInstrDistM = distToInstrM;
                                trackNavTbtActive = true;
                            } else if (foundCount == 1) {
                                secondInstrName = ip.getInstruction();
                                distBetweenInstrKm = (distToInstrM - firstInstrDistM) / 1000.0;
                            }
                            if (foundCount < 2) upcoming.add(ip);
                            if (++foundCount >= 2) break;
                        }
                        // No turn ahead: show the straight distance to the window end.
                        double straightM;
                        // Shown only with no turn ahead and at least TRACK_NAV_STRAIGHT_MIN_M to
                        // the window end, measured in travel direction.
                        if (!trackNavTbtActive
                                && (straightM = (trackNavWindowEndCumM - finalCumDist) * navDirSign)
                                        >= TRACK_NAV_STRAIGHT_MIN_M) {
                            trackNavStraightKm = straightM / 1000.0;
                            trackNavStraightShow = true;
                        }
                    }
                }
            }

            // Navigation files without an upcoming instruction point at the destination.
            if (nextInstrName == null && isNav && fileRemainingM > 0) {
                // Navigation files with no instruction left show the destination as the next
                // instruction. Its distance is the rest of the chained lines.
                distToNextInstrKm = fileRemainingM / 1000.0;
                nextInstrName = "Route Destination";
                if (smoothedSpeedMs >= MIN_SPEED_FOR_ETA_MS)
                    etaToNextInstrSec = (long)(fileRemainingM / smoothedSpeedMs);
            }

            // --- Enrichment request ----------------------------------------
            // Notify the listener with up to INSTRUCTION_ENRICHMENT_LOOKAHEAD upcoming
            // instructions whenever the nearest upcoming instruction changes.
            if (instructionEnrichmentListener != null && !finalFd.instructionsOnTrack.isEmpty()) {
                int enrichCount = 0;
                InstructionPoint anchor = null;
                List<InstructionPoint> toEnrich = null;
                for (InstructionOnTrack iot : finalFd.instructionsOnTrack) {
                    boolean ahead = (iot.lineIndex == finalLineIdx && iot.cumDistOnLineM > finalCumDist)
                            || iot.lineIndex > finalLineIdx;
                    if (!ahead) continue;
                    // The anchor is the first instruction ahead, noise included. It decides
                    // whether the listener fires, while the list sent excludes enriched noise.
                    if (anchor == null) anchor = iot.instruction;
                    if (iot.instruction.isSlightTurnNoise() && iot.instruction.isEnriched()) continue;
                    if (toEnrich == null) toEnrich = new ArrayList<>(INSTRUCTION_ENRICHMENT_LOOKAHEAD);
                    toEnrich.add(iot.instruction);
                    if (++enrichCount >= INSTRUCTION_ENRICHMENT_LOOKAHEAD) break;
                }
                // Compared by identity. The listener fires once per new nearest instruction. A
                // rebuild clears the anchor, so the first tick after it notifies again.
                if (anchor != null && anchor != lastEnrichmentAnchor) {
                    lastEnrichmentAnchor = anchor;
                    if (toEnrich != null && !toEnrich.isEmpty()) {
                        final String fileIdForEnrich = finalFd.fileId;
                        final InstructionEnrichmentListener listener = instructionEnrichmentListener;
                        final List<InstructionPoint> upcomingForEnrich = toEnrich;
                        mainHandler.post(() -> listener
                                .onUpcomingInstructionsNeedEnrichment(fileIdForEnrich, upcomingForEnrich));
                    }
                }
            }

            // Upcoming warnings within WARNING_LOOKAHEAD_M (via binary search)
            List<UpcomingWarning> upcomingWarnings = findUpcomingWarnings(finalFd, finalLineIdx, finalCumDist);

            // Apply EMA smoothing to ETA values
            smoothedEtaLineEndSec = smoothEta(etaLineEnd, smoothedEtaLineEndSec);
            smoothedEtaFileEndSec = smoothEta(etaFileEnd, smoothedEtaFileEndSec);
            // A different target waypoint drops the smoothed ETA, so the new one starts from its
            // raw value rather than blending with the old target's.
            if (wpPick.next != lastNextWpMatch) {
                lastNextWpMatch = wpPick.next;
                smoothedEtaWaypointSec = -1;
            }
            if (wpPick.priority != lastPriorityWpMatch) {
                lastPriorityWpMatch = wpPick.priority;
                smoothedEtaPriorityWaypointSec = -1;
            }
            // A missing ETA (-1) clears the smoothed value, so a later reappearance starts fresh.
            smoothedEtaWaypointSec = etaToNextWp >= 0
                    ? smoothEta(etaToNextWp, smoothedEtaWaypointSec) : -1;
            smoothedEtaPriorityWaypointSec = etaToPriorityWaypointSec >= 0
                    ? smoothEta(etaToPriorityWaypointSec, smoothedEtaPriorityWaypointSec) : -1;
            smoothedEtaInstructionSec = etaToNextInstrSec >= 0
                    ? smoothEta(etaToNextInstrSec, smoothedEtaInstructionSec) : -1;

            long etaLineEndRounded = Math.round(smoothedEtaLineEndSec);
            long etaFileEndRounded = Math.round(smoothedEtaFileEndSec);
            long etaWaypointRounded = smoothedEtaWaypointSec >= 0 ? Math.round(smoothedEtaWaypointSec) : -1;
            long etaPriorityRounded = smoothedEtaPriorityWaypointSec >= 0
                    ? Math.round(smoothedEtaPriorityWaypointSec) : -1;
            long etaInstructionRounded = smoothedEtaInstructionSec >= 0
                    ? Math.round(smoothedEtaInstructionSec) : -1;

            // Post on an instruction change, in live mode, or every ETA_MIN_UPDATE_INTERVAL_MS.
            long nowMs = System.currentTimeMillis();
            // The throttle uses wall-clock time, while the inactive grace uses elapsedRealtime.
            String currentInstrName = nextInstrName;
            boolean instrNowNull = currentInstrName == null;
            boolean lastInstrNull = lastPostedInstructionName == null;
            boolean instructionChanged = (instrNowNull != lastInstrNull)
                    || (!instrNowNull && !currentInstrName.equals(lastPostedInstructionName));

            // Ticks that do not post still advance the ETA smoothing above, so the posted value
            // has seen every tick.
            boolean throttleElapsed = instructionChanged
                    || trackNavLivePosting
                    || (nowMs - lastEtaUpdateTimeMs) >= ETA_MIN_UPDATE_INTERVAL_MS;
            if (throttleElapsed) {
                lastEtaUpdateTimeMs = nowMs;
                lastPostedInstructionName = currentInstrName;

                boolean hasMultipleLines = finalFd.lines.size() > 1;

                GpxProgressResult result = new GpxProgressResult(
                        true, finalFd.fileName, finalLine.lineName, finalLine.isRoute,
                        lineRemainingM / 1000.0,
                        etaLineEndRounded,
                        fileRemainingM / 1000.0, etaFileEndRounded,
                        hasMultipleLines,
                        nextWpName,
                        nextWpSym,
                        distToNextWpKm, etaWaypointRounded,
                        upcomingWarnings,
                        nextInstrName,
                        distToNextInstrKm,
                        etaInstructionRounded,
                        upcoming);
                result.nextWaypointShowNavCard     = nextWpShowNavCard;
                result.nextWaypointWarningDistanceM = nextWpWarningDistanceM;
                result.nextWaypointWarningMessage  = nextWpWarningMessage;
                result.nextWaypointLat             = nextWpLat;
                result.nextWaypointLon             = nextWpLon;
                result.nextWaypointAtLineEnd       = nextWpAtLineEnd;
                result.priorityWaypointName        = priorityWpName;
                result.priorityWaypointSym         = priorityWpSym;
                result.distToPriorityWaypointKm    = distToPriorityWaypointKm;
                result.etaToPriorityWaypointSec    = etaPriorityRounded;
                result.priorityWaypointLat         = priorityWpLat;
                result.priorityWaypointLon         = priorityWpLon;
                result.priorityWaypointIsNext      = nextWpIsPriority;
                result.isNavigationRoute           = finalFd.isNavigation;
                result.activeFileId = finalFd.fileId;
                result.activeLineLengthKm = finalLine.totalLengthM / 1000.0;
                result.activeRouteIndex = finalLine != null && finalLine.isRoute ? finalLine.routeIndex : -1;
                result.trackNavTbtActive = trackNavTbtActive;
                result.trackNavStraightShow = trackNavStraightShow;
                result.trackNavStraightKm = trackNavStraightKm;
                // Upcoming route point
                result.nextRoutePointName = nextRoutePtName;
                result.distToNextRoutePointKm = distToNextRoutePt;
                result.nextRoutePoint = nextRoutePtPoint;
                result.nextRoutePointAtLineEnd     = nextRoutePtAtLineEnd;
                result.distFromRouteM = finalDist;
                // The nearest distance comes from the route/track tie rule. It can be up to
                // ROUTE_TIE_EPSILON_M more than the closest track's.
                result.distFromNearestVisibleLineM = nearestDist;
                // Instruction detail fields
                result.nextInstructionRoadName = nextInstrRoadName;
                result.nextInstructionRoadRef = nextInstrRoadRef;
                result.nextInstructionDestination = nextInstrDest;
                result.nextInstructionDestinationRef = nextInstrDestRef;
                result.nextInstructionJunctionRef = nextInstrJunctionRef;
                result.nextInstructionSurface = nextInstrSurface;
                result.nextInstructionTracktype = nextInstrTracktype;
                result.nextInstructionUnpaved = nextInstrUnpaved;
                result.nextInstructionStopSign = nextInstrStopSign;
                result.nextInstructionGiveWay = nextInstrGiveWay;
                // Lane guidance data
                result.nextInstructionLaneTurns = nextInstrLaneTurns;
                result.nextInstructionLaneManeuver = nextInstrLaneManeuver;
                result.nextInstructionLaneDistKm = nextInstrLaneDistKm;
                result.secondInstructionName = secondInstrName;
                result.distBetweenInstructionsKm = distBetweenInstrKm;
                // Snap point on the active line; while a backward jump is held, the raw
                // projected position is shown.
                double snappedCumDistM = displayCumDist >= 0 ? displayCumDist : finalCumDist;
                // While a backward jump is held, the snap point shows the raw projection.
                // Distances and ETAs keep using the held position.
                if (finalLine != null && snappedCumDistM >= 0 && finalLine.points.size() >= 2) {
                    double[] snapXY = interpolatePointAtDist(finalLine, snappedCumDistM);
                    if (snapXY != null) {
                        result.snapPointLat = snapXY[0];
                        result.snapPointLon = snapXY[1];
                    }
                }
                // Bearing of the active-line segment at the snap.
                if (finalLine != null && finalLine.points.size() >= 2) {
                    // The segment index is clamped so a -1 or end-of-line index still yields a
                    // valid segment for the bearing.
                    int si = lastSnappedSegIndex;
                    if (si < 0) si = 0;
                    if (si >= finalLine.points.size() - 1) {
                        si = finalLine.points.size() - 2;
                    }
                    result.trackBearingDeg = bearingBetweenPoints(
                            finalLine.points.get(si),
                            finalLine.points.get(si + 1));
                    result.snappedSegIndex = si;
                }

                result.upcomingMapWarnings = findUpcomingMapWarnings(
                        finalFd, finalLineIdx, finalCumDist, MAX_MAP_WARNINGS_PER_TYPE);
                result.upcomingSpeedLimit = findUpcomingSpeedLimit(
                        finalFd, finalLineIdx, finalCumDist);
                result.upcomingCamera = findUpcomingCamera(
                        finalFd, finalLineIdx, finalCumDist);
                result.hasBakedCameras     = finalFd != null
                        && ((finalFd.cameras != null && !finalFd.cameras.isEmpty())
                                || finalFd.camerasScanned);
                result.activeFileNeedsSpeedLimitScan = finalFd != null
                        && finalFd.speedLimits.isEmpty()
                        && !finalFd.speedScanRequested;

                // Only a posted active result restarts the grace timer. Throttled ticks do not.
                lastActiveResultElapsedMs = SystemClock.elapsedRealtime();
                postResult(result);
            }
        } else if (lastActiveResultElapsedMs == 0
                || SystemClock.elapsedRealtime() - lastActiveResultElapsedMs >= ACTIVE_HOLD_GRACE_MS) {
            // No line in range and the hold grace has elapsed: reset and go inactive.
            lastActiveFileId = null;
            lastActiveLineIndex = -1;
            lastActiveLineName = null;
            lastSnappedSegIndex = -1;
            lastSnappedCumDist = -1;
            lastDirectionSign = 1;
            backwardRejectCount = 0;
            staleWindowRescueCount = 0;
            lastPostedInstructionName = null;
            lastEtaUpdateTimeMs = 0;
            smoothedEtaLineEndSec = -1;
            smoothedEtaFileEndSec = -1;
            smoothedEtaWaypointSec = -1;
            smoothedEtaPriorityWaypointSec = -1;
            smoothedEtaInstructionSec = -1;
            clearTunnelSnapshot();
            postResult(GpxProgressResult.inactive());
        }
    }

    // =========================================================================
    // Math utilities
    // =========================================================================

    /**
     * Computes the turn angle of a roundabout from the bearings before and after it.
     * The entry bearing is sampled over 12 m ending 25 m before the entry, the exit
     * bearing over 12 m starting 60 m after the entry. Returns the signed difference
     * in [-180, 180], or NaN when the geometry is insufficient.
     */
    private static double computeRoundaboutTurnAngle(TrackLine line, double entryCumM) {
        final double EXPERIENCED_WINDOW_M = 12;
        // Example: entry at 200 m samples 163 to 175 m inbound and 260 to 272 m outbound.
        double inEnd    = entryCumM - APPROACH_LOOKBACK_M;
        double inStart  = inEnd - EXPERIENCED_WINDOW_M;
        // Needs at least 37 m of line before the entry and 72 m after it.
        if (inStart < 0) return Double.NaN;
        double outStart = entryCumM + 60.0;
        double outEnd   = EXPERIENCED_WINDOW_M + outStart;
        if (outEnd > line.totalLengthM) return Double.NaN;

        double[] pInStart  = interpolatePointAtDist(line, inStart);
        double[] pInEnd    = interpolatePointAtDist(line, inEnd);
        double[] pOutStart = interpolatePointAtDist(line, outStart);
        double[] pOutEnd   = interpolatePointAtDist(line, outEnd);
        if (pInStart == null || pInEnd == null || pOutStart == null || pOutEnd == null) return Double.NaN;

        // Reject degenerate windows (both samples at the same point).
        float[] tmp = new float[1];
        Location.distanceBetween(pInStart[0], pInStart[1], pInEnd[0], pInEnd[1], tmp);
        if (tmp[0] < 1) return Double.NaN;
        Location.distanceBetween(pOutStart[0], pOutStart[1], pOutEnd[0], pOutEnd[1], tmp);
        if (tmp[0] < 1) return Double.NaN;

        double brgIn  = bearingBetweenLatLon(pInStart[0],  pInStart[1],  pInEnd[0],  pInEnd[1]);
        double brgOut = bearingBetweenLatLon(pOutStart[0], pOutStart[1], pOutEnd[0], pOutEnd[1]);

        // Example: inbound 350°, outbound 80° gives -270, normalised to +90.
        double delta = brgOut - brgIn;
        while (delta >  180) delta -= 360;
        while (delta < -180) delta += 360;
        return delta;
    }

    /**
     * Forward initial bearing from (lat1, lon1) to (lat2, lon2) in [0, 360) degrees.
     */
    private static double bearingBetweenLatLon(double lat1, double lon1, double lat2, double lon2) {
        double lat1Rad = Math.toRadians(lat1);
        double lat2Rad = Math.toRadians(lat2);
        double dLonRad = Math.toRadians(lon2 - lon1);
        double y = Math.sin(dLonRad) * Math.cos(lat2Rad);
        double x = Math.cos(lat1Rad) * Math.sin(lat2Rad)
                 - Math.sin(lat1Rad) * Math.cos(lat2Rad) * Math.cos(dLonRad);
        double brg = Math.toDegrees(Math.atan2(y, x));
        // atan2 returns (-180, 180]; adding 360 to negatives gives [0, 360).
        return brg < 0 ? brg + 360 : brg;
    }

    /**
     * Forward initial bearing from {@code a} to {@code b} in [0, 360) degrees.
     */
    private static double bearingBetweenPoints(GpxPoint a, GpxPoint b) {
        double lat1 = Math.toRadians(a.getLat());
        double lat2 = Math.toRadians(b.getLat());
        double dLon = Math.toRadians(b.getLon() - a.getLon());
        double y = Math.sin(dLon) * Math.cos(lat2);
        double x = Math.cos(lat1) * Math.sin(lat2)
                 - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLon);
        double brg = Math.toDegrees(Math.atan2(y, x));
        return brg < 0 ? brg + 360 : brg;
    }

    /**
     * Snaps a point to the nearest position on the given line using the segment-grid
     * spatial index (the point's cell and its 8 neighbours).
     * Returns {cumulativeDistanceFromLineStart, distanceFromPointToLine, segmentIndex},
     * or null when none of those cells contains a segment.
     *
     * @param hintSegIdx previous snap's segment index, or -1.
     *                   When >= 0, a local window around the hint is checked first and
     *                   used if within {@link #ACTIVATION_RADIUS_M}; otherwise the grid
     *                   search runs.
     */
    private double[] snapPointToLine(double lat, double lon, TrackLine line, int hintSegIdx) {
        if (line.points.size() < 2) return null;
        int bestSegIdx = 0;
        double bestT = 0;

        double cosLat = Math.cos(Math.toRadians(lat));

        // The hint window spans LOCAL_SEARCH_BEHIND segments back and LOCAL_SEARCH_AHEAD forward.
        // Example: hint 100 checks segments 80 to 150, clipped to the line.
        if (hintSegIdx >= 0 && hintSegIdx < line.points.size() - 1) {
            double bestHintDistSq = Double.MAX_VALUE;
            int loS = Math.max(0, hintSegIdx - LOCAL_SEARCH_BEHIND);
            int hiS = Math.min(line.points.size() - 2, hintSegIdx + LOCAL_SEARCH_AHEAD);
            for (int i = loS; i <= hiS; i++) {
                double[] seg = projectOntoSegment(lat, lon, line.points.get(i), line.points.get(i + 1), cosLat);
                if (seg[0] < bestHintDistSq) {
                    bestHintDistSq = seg[0];
                    bestT = seg[1];
                    bestSegIdx = i;
                }
            }
            // Converts from degrees of latitude to metres at 111000 m per degree. Longitude was
            // already scaled by cos(lat) in projectOntoSegment.
            double hintDistM = Math.sqrt(bestHintDistSq) * 111000.0;
            // The window result is accepted within ACTIVATION_RADIUS_M, even if another part of
            // the line is closer. rescueStaleWindowSnap covers that case.
            if (hintDistM <= ACTIVATION_RADIUS_M) {
                double cumDist = line.cumDistM[bestSegIdx] + bestT * (line.cumDistM[bestSegIdx + 1] - line.cumDistM[bestSegIdx]);
                return new double[]{cumDist, hintDistM, bestSegIdx};
            }
        }

        double bestDistSq = Double.MAX_VALUE;
        // Latitude gives the first cell coordinate and longitude the second, the same order as the
        // grid built in buildTrackLine. Swapping either side breaks every lookup.
        int centerCellX = (int) Math.floor(lat / GRID_CELL_SIZE_DEG);
        int centerCellY = (int) Math.floor(lon / GRID_CELL_SIZE_DEG);
        // Only the position's cell and its 8 neighbours are searched. A line is found only when a
        // segment's bounding box touches one of those cells.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                long key = packGridKey(centerCellX + dx, centerCellY + dy);
                int[] segs = line.segmentGrid.get(key);
                if (segs == null) continue;
                for (int idx : segs) {
                    double[] seg = projectOntoSegment(lat, lon, line.points.get(idx), line.points.get(idx + 1), cosLat);
                    if (seg[0] < bestDistSq) {
                        bestDistSq = seg[0];
                        bestT = seg[1];
                        bestSegIdx = idx;
                    }
                }
            }
        }

        // Null when the neighbourhood holds no segment. The line is then treated as out of reach
        // for this tick, unless the caller falls back to the full scan.
        if (bestDistSq == Double.MAX_VALUE) return null;
        double distM = Math.sqrt(bestDistSq) * 111000.0;
        double cumDist = line.cumDistM[bestSegIdx] + bestT * (line.cumDistM[bestSegIdx + 1] - line.cumDistM[bestSegIdx]);
        return new double[]{cumDist, distM, bestSegIdx};
    }

    /**
     * Full-line search over every segment. Used when the windowed/grid search fails
     * for navigation files, and to check stale window snaps.
     */
    private double[] snapPointToLineExhaustive(double lat, double lon, TrackLine line) {
        if (line.points.size() < 2) return null;
        double cosLat = Math.cos(Math.toRadians(lat));
        double bestDistSq = Double.MAX_VALUE;
        int    bestSegIdx = 0;
        double bestT      = 0;
        for (int i = 0; i < line.points.size() - 1; i++) {
            double[] seg = projectOntoSegment(lat, lon, line.points.get(i), line.points.get(i + 1), cosLat);
            if (seg[0] < bestDistSq) {
                bestDistSq = seg[0]; bestT = seg[1]; bestSegIdx = i;
            }
        }
        double distM = Math.sqrt(bestDistSq) * 111000.0;
        double cumDistM = line.cumDistM[bestSegIdx] + bestT * (line.cumDistM[bestSegIdx + 1] - line.cumDistM[bestSegIdx]);
        return new double[]{cumDistM, distM, bestSegIdx};
    }

    /**
     * Counts consecutive backward rejections. Returns {@code true} once
     * BACKWARD_RELATCH_TICKS is reached (and resets the counter), so the caller
     * accepts the backward position; otherwise the previous position is held.
     */
    private boolean sustainedBackwardRelatch() {
        backwardRejectCount++;
        if (backwardRejectCount >= BACKWARD_RELATCH_TICKS) {
            backwardRejectCount = 0;
            return true;
        }
        return false;
    }

    /**
     * When the hint-window snap is far from the line but a whole-line snap is much
     * closer for STALE_WINDOW_RESCUE_TICKS consecutive ticks, switches to the
     * whole-line snap and moves the search hint there.
     */
    double[] rescueStaleWindowSnap(double lat, double lon,
                                   TrackLine line, double[] windowSnap) {
        double windowDists = windowSnap[1];
        if (windowDists <= STALE_WINDOW_MIN_DIST_M) {
            staleWindowRescueCount = 0;
            return windowSnap;
        }
        double[] wholeSnap = snapPointToLineExhaustive(lat, lon, line);
        if (wholeSnap == null || wholeSnap[1] >= windowDists * STALE_WINDOW_ADOPT_RATIO) {
            staleWindowRescueCount = 0;
            return windowSnap;
        }
        staleWindowRescueCount++;
        if (staleWindowRescueCount < STALE_WINDOW_RESCUE_TICKS) {
            return windowSnap;
        }
        staleWindowRescueCount = 0;
        lastSnappedSegIndex = (int) wholeSnap[2];
        Log.d(TAG, "Stale hint-window snap rescued: windowed "
                    + (int) windowDists + "m -> whole-line " + (int) wholeSnap[1]
                    + "m at cum " + (int) wholeSnap[0] + "m on '" + line.lineName + "'");
        return wholeSnap;
    }

    /**
     * Returns the interpolated [lat, lon] at the specified cumulative distance from the start of the line.
     */
    private static double[] interpolatePointAtDist(TrackLine line, double targetDist) {
        double[] cumDist = line.cumDistM;
        List<GpxPoint> pts = line.points;
        if (cumDist.length < 2 || pts.size() < 2) return null;
        if (targetDist <= 0) return new double[]{pts.get(0).getLat(), pts.get(0).getLon()};
        if (targetDist >= line.totalLengthM) {
            GpxPoint last = pts.get(pts.size() - 1);
            return new double[]{last.getLat(), last.getLon()};
        }
        // Same search as lookupCoordsAlongLine.
        int lo = 0, hi = cumDist.length - 2;
        while (lo < hi) {
            int mid = (lo + hi) >>> 1;
            if (cumDist[mid + 1] < targetDist) lo = mid + 1; else hi = mid;
        }
        int segIdx = lo;
        double segStart = cumDist[segIdx];
        double segEnd = cumDist[segIdx + 1];
        double fraction = (segEnd - segStart) > 0 ? (targetDist - segStart) / (segEnd - segStart) : 0;
        GpxPoint p1 = pts.get(segIdx);
        GpxPoint p2 = pts.get(segIdx + 1);
        double lat = p1.getLat() + (p2.getLat() - p1.getLat()) * fraction;
        double lon = p1.getLon() + (p2.getLon() - p1.getLon()) * fraction;
        return new double[]{lat, lon};
    }

    /**
     * Projects a point onto a line segment in the lat/lon plane, with longitude scaled
     * by cos(lat). The squared distance is in squared degrees of latitude.
     *
     * @param cosLat pre-computed cosine of the reference latitude for lon scaling
     * @return [squaredDistance, clampedT] where t in [0,1] is the projection parameter
     */
    private static double[] projectOntoSegment(double plat, double plon,
                                               GpxPoint segA, GpxPoint segB, double cosLat) {
        // Longitude is scaled by the cosine of the query latitude, not each segment's. The squared
        // distance is therefore in squared degrees of latitude.
        double ax = segA.getLon() * cosLat, ay = segA.getLat();
        double bx = segB.getLon() * cosLat, by = segB.getLat();
        double px = plon * cosLat, py = plat;

        double abx = bx - ax,  aby = by - ay;
        double apx = px - ax,  apy = py - ay;
        double abLenSq = abx * abx + aby * aby;
        double t;
        // A zero-length segment projects onto its start point.
        if (abLenSq <= 0) {
            t = 0;
        } else {
            // Clamp t to [0, 1]: outside the segment, the closest point is the nearer endpoint.
            t = (apx * abx + apy * aby) / abLenSq;
            if (t < 0) t = 0;
            else if (t > 1) t = 1;
        }

        double dx = apx - t * abx, dy = apy - t * aby;
        double distSq = dx * dx + dy * dy;

        return new double[]{distSq, t};
    }

    /**
     * Finds up to MAX_UPCOMING_WARNINGS warnings ahead within WARNING_LOOKAHEAD_M,
     * from the active line onwards. Warnings are sorted by distance, so the scan of a
     * line stops at the first one beyond the lookahead.
     */
    private List<UpcomingWarning> findUpcomingWarnings(FileData fd, int fromLineIdx,
                                                        double currentCumDistM) {
        List<UpcomingWarning> result = new ArrayList<>();
        double totalDist = 0;
        for (int li = fromLineIdx; li < fd.lines.size() && result.size() < MAX_UPCOMING_WARNINGS; li++) {
            TrackLine line = fd.lines.get(li);
            // Only the active line starts at the current position. Later lines start at 0.
            double startDist = (li == fromLineIdx) ? currentCumDistM : 0;
            if (li != fromLineIdx) {
                // For the line right after the active one, only the remaining part of the active
                // line is added. Later lines add their full length.
                double prevLineRemaining = fd.lines.get(li - 1).totalLengthM - (li == fromLineIdx + 1 ? currentCumDistM : 0);
                totalDist += prevLineRemaining;
            }

            // Binary search for first warning >= startDist on this line (warnings are sorted by cumDistM)
            int startIdx = Collections.binarySearch(line.warnings,
                    new WarningPoint(0, startDist, WarningType.SLOPE, "", 0, 0,0, false),
                    (a, b) -> Double.compare(a.cumDistM, b.cumDistM));
            // A miss gives the insertion point, the first warning at or beyond the position.
            if (startIdx < 0) startIdx = -startIdx - 1;

            for (int wi = startIdx; wi < line.warnings.size() && result.size() < MAX_UPCOMING_WARNINGS; wi++) {
                WarningPoint wp = line.warnings.get(wi);
                double distAhead;
                if (li == fromLineIdx) {
                    distAhead = wp.cumDistM - currentCumDistM;
                } else {
                    distAhead = totalDist + wp.cumDistM;
                }
                // Distances grow within a line and across lines, so the first warning past the
                // lookahead ends the search.
                if (distAhead > WARNING_LOOKAHEAD_M) break; // warnings are sorted, so no more will qualify
                if (distAhead < 0) continue;
                result.add(new UpcomingWarning(wp.type, wp.description, distAhead / 1000.0, wp.color, wp.lat, wp.lon, wp.ascending));
            }
        }
        return result;
    }

    /**
     * Finds upcoming map warnings along the rest of the file: up to {@code limit}
     * slope and {@code limit} unpaved warnings, without a distance limit.
     */
    private List<UpcomingWarning> findUpcomingMapWarnings(FileData fd, int fromLineIdx,
                                                          double currentCumDistM, int limit) {
        List<UpcomingWarning> result = new ArrayList<>();
        int slopes = 0;
        int unpaved = 0;
        double totalDist = 0;
        // No distance limit. The scan stops only when both types reach their limit or the file
        // ends.
        for (int li = fromLineIdx; li < fd.lines.size()
                && (slopes < limit || unpaved < limit); li++) {
            TrackLine line = fd.lines.get(li);
            double startDist = (li == fromLineIdx) ? currentCumDistM : 0;
            if (li != fromLineIdx) {
                totalDist += fd.lines.get(li - 1).totalLengthM
                        - (li == fromLineIdx + 1 ? currentCumDistM : 0);
            }
            int startIdx = Collections.binarySearch(line.warnings,
                    new WarningPoint(0, startDist, WarningType.SLOPE, "", 0, 0,0, false),
                    (a, b) -> Double.compare(a.cumDistM, b.cumDistM));
            if (startIdx < 0) startIdx = -startIdx - 1;
            for (int wi = startIdx; wi < line.warnings.size() && (slopes < limit || unpaved < limit); wi++) {
                WarningPoint wp = line.warnings.get(wi);
                double ahead = li == fromLineIdx ? wp.cumDistM - currentCumDistM : totalDist + wp.cumDistM;
                // Warnings behind the position are skipped but still scanned past.
                if (ahead < 0) continue;
                if (wp.type == WarningType.SLOPE) {
                    if (slopes >= limit) continue;
                    slopes++;
                } else {
                    if (unpaved >= limit) continue;
                    unpaved++;
                }
                result.add(new UpcomingWarning(wp.type, wp.description, ahead / 1000.0, wp.color, wp.lat, wp.lon, wp.ascending));
            }
        }
        return result;
    }

    /**
     * Returns the next speed-limit change strictly ahead of the current position
     * (measured along the whole file), or null when none exists in the file.
     * Binary search over the distance-sorted list.
     */
    private UpcomingSpeedLimit findUpcomingSpeedLimit(FileData fd, int activeLineIdx, double activeLineSnappedM) {
        if (fd == null) return null;
        // Local ref — fd.speedLimits can be replaced concurrently by ingestScannedSpeedLimits.
        List<SpeedLimitChange> list = fd.speedLimits;
        if (list == null || list.isEmpty()) return null;
        if (activeLineIdx < 0 || activeLineIdx >= fd.lineStartOffsets.length) return null;
        // Converted to whole-file distance with the same offsets used when the regulations were
        // collected.
        final double snappedFdM = fd.lineStartOffsets[activeLineIdx] + Math.max(0, activeLineSnappedM);

        int n = list.size();
        int lo = 0, hi = n;
        while (lo < hi) {
            int mid = (lo + hi) >>> 1;
            // Upper-bound search: a change exactly at the position counts as passed.
            if (list.get(mid).cumDistM <= snappedFdM) lo = mid + 1;
            else hi = mid;
        }
        int idx = lo;
        if (idx >= list.size()) return null;
        SpeedLimitChange next = list.get(idx);
        return new UpcomingSpeedLimit(next.lat, next.lon, next.limitKmh,
                (next.cumDistM - snappedFdM) / 1000.0);
    }

    /** Returns the next camera strictly ahead of the user, or null. See {@link #findUpcomingSpeedLimit}. */
    private UpcomingCamera findUpcomingCamera(FileData fd, int activeLineIdx, double activeLineSnappedM) {
        if (fd == null) return null;
        List<CameraPoint> list = fd.cameras;
        if (list == null || list.isEmpty()) return null;
        if (activeLineIdx < 0 || activeLineIdx >= fd.lineStartOffsets.length) return null;
        final double snappedFdM = fd.lineStartOffsets[activeLineIdx] + Math.max(0, activeLineSnappedM);

        int n = list.size();
        int lo = 0, hi = n;
        while (lo < hi) {
            int mid = (lo + hi) >>> 1;
            if (list.get(mid).cumDistM <= snappedFdM) lo = mid + 1;
            else hi = mid;
        }
        int idx = lo;
        if (idx >= list.size()) return null;
        CameraPoint next = list.get(idx);
        return new UpcomingCamera(next.lat, next.lon, next.limitKmh,
                (next.cumDistM - snappedFdM) / 1000.0);
    }

    /**
     * Returns the points of every line of the given file, in line order, with
     * cumulative distances along the whole file. Returns {@code null} when the file
     * is not loaded or has fewer than 2 points.
     */
    public ScanGeometry getScanGeometry(String fileId) {
        if (fileId == null) return null;
        FileData targetFd = null;
        for (FileData fd : fileDataList) {
            if (fileId.equals(fd.fileId)) { targetFd = fd; break; }
        }
        if (targetFd == null || targetFd.lines.isEmpty()) return null;
        int totalPoints = 0;
        for (TrackLine l : targetFd.lines) totalPoints += l.points.size();
        if (totalPoints < 2) return null;
        double[] lats = new double[totalPoints];
        double[] lons = new double[totalPoints];
        double[] cumDistM = new double[totalPoints];
        int idx = 0;
        for (int li = 0; li < targetFd.lines.size(); li++) {
            TrackLine line = targetFd.lines.get(li);
            double offset = targetFd.lineStartOffsets[li];
            for (int pi = 0; pi < line.points.size(); pi++) {
                GpxPoint pt = line.points.get(pi);
                lats[idx] = pt.getLat();
                lons[idx] = pt.getLon();
                // Consecutive lines meet at the same cumulative distance. Any gap between a line's
                // end and the next line's start adds nothing.
                cumDistM[idx] = line.cumDistM[pi] + offset;
                idx++;
            }
        }
        return new ScanGeometry(lats, lons, cumDistM);
    }

    /** Whole-file geometry returned by {@link #getScanGeometry}. */
    public static class ScanGeometry {
        public final double[] lat;
        public final double[] lon;
        public final double[] cumDistM;
        ScanGeometry(double[] lat, double[] lon, double[] cumDistM) {
            this.lat = lat; this.lon = lon; this.cumDistM = cumDistM;
        }
    }

    /**
     * Marks the given file as having a speed-limit scan requested.
     */
    public void markSpeedScanRequested(String fileId) {
        if (fileId == null) return;
        for (FileData fd : fileDataList) {
            // Only files in the current list are marked. A rebuilt FileData starts unmarked; a
            // reused one keeps its mark.
            if (fileId.equals(fd.fileId)) { fd.speedScanRequested = true; return; }
        }
    }

    /**
     * Stores scanned speed limits for a file that has a scan requested. Entries with a
     * non-positive limit are dropped; the rest are sorted by distance and swapped in as
     * a new list, so readers that latched the old list keep a consistent view.
     */
    public void ingestScannedSpeedLimits(String fileId,
                                         double[] cumDistM, double[] lats,
                                         double[] lons, int[] limits) {
        if (fileId == null) return;
        int n = (cumDistM == null) ? 0 : cumDistM.length;
        List<SpeedLimitChange> scanned;
        // An empty list still replaces the old one, so a finished scan with no results stays
        // distinguishable from "not scanned".
        if (n == 0 || lats == null || lons == null || limits == null) {
            // An empty result still resolves the scan; use an immutable empty list.
            scanned = Collections.emptyList();
        } else {
            scanned = new ArrayList<>(n);
            for (int i = 0; i < n; i++) {
                // Non-positive limits are dropped, the same rule applied to pre-rendered MAXSPEED
                // entries.
                if (limits[i] <= 0) continue;
                scanned.add(new SpeedLimitChange(cumDistM[i], lats[i], lons[i], limits[i]));
            }
            scanned.sort((a, b) -> Double.compare(a.cumDistM, b.cumDistM));
        }
        for (FileData fd : fileDataList) {
            // Only overwrite when a scan was requested for this file.
            if (!fileId.equals(fd.fileId) || !fd.speedScanRequested) continue;
            // Replaced with a new list so a tick holding the old reference keeps a consistent
            // view. Distances must use getScanGeometry's whole-file scale.
            fd.speedLimits = scanned;
            return;
        }
    }

    // =========================================================================
    // ETA computation
    // =========================================================================

    /** Remaining travel time (s) from {@code cumM} to the end of the line, or -1 without a segment. */
    private long computeWeightedEtaForLine(TrackLine line, double cumM, int segIdx) {
        if (line.points.size() < 2 || segIdx < 0) return -1;
        // Clamped so an index at or past the last segment still reads valid arrays.
        int seg = Math.min(segIdx, line.segSpeeds.length - 1);
        double segStart = line.cumDistM[seg];
        double segLen = line.cumDistM[seg + 1] - segStart;
        // Example: segment 100 m long, position 40 m in: fraction 0.4, so 40 % of the segment's
        // time counts as elapsed.
        double fraction = Math.max(0.0, Math.min(1.0, segLen > 0 ? (cumM - segStart) / segLen : 0.0));
        double segTime = segLen > 0 ? segLen / line.segSpeeds[seg] : 0.0;
        double elapsed = line.cumTimeSec[seg] + fraction * segTime;
        double remaining = line.totalEstTimeSec - elapsed;
        // Never negative. A position past the estimate's end gives 0.
        return (long) (remaining < 0 ? 0.0 : remaining);
    }

    /**
     * Index of the last line in the chain starting at {@code lineIdx}: following lines
     * are chained while each starts within CHAIN_CONNECT_M of the previous end and does
     * not end back near the chain's start.
     */
    private int lastChainedLineIdx(FileData fd, int lineIdx) {
        List<GpxPoint> pts = fd.lines.get(lineIdx).points;
        if (pts.isEmpty()) return lineIdx;
        GpxPoint chainStart = pts.get(0);
        GpxPoint chainEnd = pts.get(pts.size() - 1);
        int last = lineIdx;
        for (int next = lineIdx + 1; next < fd.lines.size(); next++) {
            List<GpxPoint> nextPts = fd.lines.get(next).points;
            if (nextPts.isEmpty()) break;
            GpxPoint nextStart = nextPts.get(0);
            GpxPoint nextEnd = nextPts.get(nextPts.size() - 1);
            // The chain stops at a start more than CHAIN_CONNECT_M from the current end, or at a
            // line ending back within CHAIN_CONNECT_M of the chain start. Example: out and back
            // lines stop the chain at the out line.
            if (equirectDistM(chainEnd, nextStart) > CHAIN_CONNECT_M
                    || equirectDistM(nextEnd, chainStart) <= CHAIN_CONNECT_M) {
                break;
            }
            last = next;
            chainEnd = nextEnd;
        }
        return last;
    }

    private static double equirectDistM(GpxPoint a, GpxPoint b) {
        // Flat-earth distance with longitude scaled at the first point's latitude.
        return Math.hypot(b.getLat() - a.getLat(),
                (b.getLon() - a.getLon()) * Math.cos(Math.toRadians(a.getLat()))) * 111320.0;
    }

    /**
     * NaN until a line has been active.
     */
    public double getChainedFileEndLat() {
        return chainedFileEndLat;
    }

    public double getChainedFileEndLon() {
        return chainedFileEndLon;
    }

    /**
     * Remaining travel time (s) to the end of the chained lines. On a route line of the
     * file with a server ETA anchor, the anchor time is scaled by the remaining distance
     * ratio (clamped to [0, 2]) as long as the implied speed is at most 200 km/h.
     */
    private long computeWeightedEtaForFile(FileData fd, int lineIdx, int lastLineIdx, double cumM,
                                           int segIdx, double remainingM) {
        TrackLine line = fd.lines.get(lineIdx);
        if (line.isRoute) {
            String anchorFileId = serverAnchorFileId;
            double anchorRemainingSec = serverAnchorRemainingSec;
            double anchorDistToEndM = serverAnchorDistToEndM;
            // The anchor applies only on a route line of the same file, with a usable distance,
            // and when the implied speed is at most 200 km/h. A zero anchor time gives
            // Double.MAX_VALUE and is rejected.
            if (anchorFileId != null && anchorFileId.equals(fd.fileId)
                    && anchorRemainingSec >= 0 && anchorDistToEndM > 1
                    && (anchorRemainingSec > 0 ? remainingM / anchorRemainingSec : Double.MAX_VALUE)
                            <= 55.55555555555556) { // 200 km/h in m/s
                // Example: anchor 1800 s for 30 000 m, 15 000 m left: 1800 * 0.5 = 900 s. The
                // ratio is capped at 2.
                return (long) (anchorRemainingSec
                        * Math.max(0.0, Math.min(2.0, remainingM / anchorDistToEndM)));
            }
        }
        // Without an anchor, the rest of the active line plus every chained line's full estimated
        // time.
        long etaLine = computeWeightedEtaForLine(line, cumM, segIdx);
        if (etaLine < 0) return -1;
        double total = etaLine;
        for (int li = lineIdx + 1; li <= lastLineIdx; li++) {
            total += fd.lines.get(li).totalEstTimeSec;
        }
        return (long) total;
    }

    /** Travel time (s) from the current position to a waypoint ahead, or -1 when unknown. */
    private long computeWeightedEtaToWaypoint(FileData fd, int lineIdx, double cumM, int segIdx,
                                              WaypointOnTrack wot) {
        if (wot.lineIndex == lineIdx) {
            // A waypoint at or behind the position gives 0 s.
            if (wot.cumDistOnLineM - cumM <= 0) return 0;
            TrackLine line = fd.lines.get(lineIdx);
            // The waypoint's segment is looked up by distance because only its distance along the
            // line is stored.
            int targetSeg = findSegmentForCumDist(line, wot.cumDistOnLineM);
            return (long) Math.max(0.0,
                    interpolateCumTime(line, wot.cumDistOnLineM, targetSeg)
                    - interpolateCumTime(line, cumM, Math.min(segIdx, line.segSpeeds.length - 1)));
        }
        long etaLine = computeWeightedEtaForLine(fd.lines.get(lineIdx), cumM, segIdx);
        if (etaLine < 0) return -1;
        double total = etaLine;
        for (int li = lineIdx + 1; li < wot.lineIndex; li++) {
            total += fd.lines.get(li).totalEstTimeSec;
        }
        TrackLine target = fd.lines.get(wot.lineIndex);
        int targetSeg = findSegmentForCumDist(target, wot.cumDistOnLineM);
        return (long) (total + interpolateCumTime(target, wot.cumDistOnLineM, targetSeg));
    }

    /** Index of the last point whose cumulative distance is at most {@code cumM}, as a segment index. */
    private static int findSegmentForCumDist(TrackLine line, double cumM) {
        int lo = 0, hi = line.cumDistM.length - 1;
        while (lo < hi) {
            // The upper midpoint lets lo = mid advance without looping forever.
            int mid = (lo + hi + 1) / 2;
            if (line.cumDistM[mid] <= cumM) lo = mid;
            else hi = mid - 1;
        }
        // Clamped so a distance at the line end maps to the last segment.
        return Math.min(lo, line.segSpeeds.length - 1);
    }

    /** Cumulative travel time (s) at {@code cumM} within segment {@code seg}; 0 for an invalid segment. */
    private static double interpolateCumTime(TrackLine line, double cumM, int seg) {
        if (seg < 0 || seg >= line.segSpeeds.length) return 0.0;
        double segStart = line.cumDistM[seg];
        double segLen = line.cumDistM[seg + 1] - segStart;
        double fraction = Math.max(0.0, Math.min(1.0, segLen > 0 ? (cumM - segStart) / segLen : 0.0));
        // A zero-length segment gives 0 s, so the fraction has no effect there.
        double segTime = segLen / line.segSpeeds[seg];
        return line.cumTimeSec[seg] + fraction * segTime;
    }

    /**
     * Exponential smoothing of an ETA. Without a previous value, or when the new value
     * differs by more than ETA_SNAP_THRESHOLD_SEC, the new value is taken as is.
     */
    private double smoothEta(double raw, double previous) {
        // Example: previous 100 s, raw 110 s gives 100.5 s. Raw 150 s differs by 50 s, more than
        // 45 s, and is taken as is.
        if (previous < 0 || Math.abs(raw - previous) > ETA_SNAP_THRESHOLD_SEC) {
            return raw;
        }
        // The 0.95 weight equals 1 - ETA_SMOOTHING_ALPHA only while the alpha is 0.05.
        return raw * ETA_SMOOTHING_ALPHA + previous * 0.95;
    }

    /** Typical speed (m/s) for an OSM highway class. */
    static double estimateSpeedForHighway(String highway) {
        if (highway == null) return SPEED_DEFAULT_MS;
        switch (highway) {
            case "living_street":
            case "residential":
            case "service":
                return SPEED_RESIDENTIAL_MS;
            case "trunk_link":
            case "motorway":
            case "trunk":
            case "motorway_link":
                return SPEED_MOTORWAY_MS;
            case "tertiary_link":
            case "tertiary":
            case "unclassified":
                return SPEED_TERTIARY_MS;
            case "secondary_link":
            case "secondary":
                return SPEED_SECONDARY_MS;
            case "primary_link":
            case "primary":
                return SPEED_PRIMARY_MS;
            case "footway":
            case "cycleway":
            case "path":
            case "track":
            case "bridleway":
                return SPEED_TRACK_MS;
            default:
                return SPEED_DEFAULT_MS;
        }
    }

    /** Posts a result to the main thread; dropped while a previous result is still pending. */
    private void postResult(GpxProgressResult result) {
        // A result arriving while another is queued is dropped, not substituted for it.
        if (resultListener == null || resultPostPending) return;
        resultPostPending = true;
        mainHandler.post(() -> {
            try {
                ResultListener listener = resultListener;
                if (listener != null) {
                    listener.onProgressUpdate(result);
                }
            } finally {
                // Cleared in finally so a throwing listener does not block all later results.
                resultPostPending = false;
            }
        });
    }

    /** Great-circle distance in metres. */
    static double haversineM(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double halfLat = dLat / 2.0;
        double sinLat = Math.sin(halfLat) * Math.sin(halfLat);
        double cosProduct = Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2));
        double halfLon = dLon / 2.0;
        double a = sinLat + cosProduct * Math.sin(halfLon) * Math.sin(halfLon);
        // Haversine with 1.2742E07 m as twice a 6371 km Earth radius.
        return 1.2742E07 * Math.atan2(Math.sqrt(a), Math.sqrt(1.0 - a));
    }

    /** Color for a slope percentage, interpolated between the slope color stops. */
    private static int slopeToColor(double slopePct) {
        // Clamped to ±SLOPE_GRADIENT_MAX so the stops at the ends cover every other value.
        double clamped = Math.max(-SLOPE_GRADIENT_MAX, Math.min(SLOPE_GRADIENT_MAX, slopePct));
        if (clamped <= SLOPE_STOPS_PCT[0]) {
            return SLOPE_STOPS_COLOR[0];
        }
        if (clamped >= SLOPE_STOPS_PCT[SLOPE_STOPS_PCT.length - 1]) {
            return SLOPE_STOPS_COLOR[SLOPE_STOPS_COLOR.length - 1];
        }
        for (int i = 0; i < SLOPE_STOPS_PCT.length - 1; i++) {
            double lo = SLOPE_STOPS_PCT[i];
            if (clamped >= lo) {
                double hi = SLOPE_STOPS_PCT[i + 1];
                if (clamped <= hi) {
                    return lerpColor(SLOPE_STOPS_COLOR[i], SLOPE_STOPS_COLOR[i + 1],
                            (float) ((clamped - lo) / (hi - lo)));
                }
            }
        }
        // Reached only for NaN, which fails every comparison above.
        return -14498466;
    }

    /** Color for an unpaved segment, from tracktype, then surface, then smoothness. */
    private static int surfaceQualityColor(SurfaceSegment seg) {
        if (seg.tracktype != null) {
            switch (seg.tracktype) {
                case "grade1": return SURFACE_COLOR_GRADE1;
                case "grade2": return SURFACE_COLOR_GRADE2;
                case "grade3": return SURFACE_COLOR_GRADE3;
                case "grade4": return SURFACE_COLOR_GRADE4;
                case "grade5": return SURFACE_COLOR_GRADE5;
            }
        }
        if (seg.surface != null) {
            switch (seg.surface) {
                case "fine_gravel":
                case "compacted":
                case "gravel":
                case "shells":
                case "unpaved":
                case "pebblestone":
                    return SURFACE_COLOR_GRADE1;
                case "ground":
                case "dirt":
                case "earth":
                    return SURFACE_COLOR_GRADE2;
                case "grass_paver":
                case "clay":
                case "soil":
                case "grass":
                    return SURFACE_COLOR_GRADE3;
                case "woodchips":
                case "ice":
                case "salt":
                case "snow":
                    return SURFACE_COLOR_GRADE4;
                case "mud":
                case "rock":
                case "sand":
                case "rocky":
                case "bare_rock":
                case "stepping_stones":
                    return SURFACE_COLOR_GRADE5;
            }
        }
        if (seg.smoothness != null) {
            switch (seg.smoothness) {
                case "excellent":
                case "good":
                    return SURFACE_COLOR_GRADE1;
                case "intermediate":
                    return SURFACE_COLOR_GRADE2;
                case "bad":
                    return SURFACE_COLOR_GRADE3;
                case "very_bad":
                case "horrible":
                    return SURFACE_COLOR_GRADE4;
                case "very_horrible":
                case "impassable":
                    return SURFACE_COLOR_GRADE5;
            }
        }
        return SURFACE_COLOR_UNCLASSIFIED;
    }

    /** Linear interpolation of each ARGB channel. */
    private static int lerpColor(int from, int to, float f) {
        int a1 = from >> 24 & 0xff;
        int r1 = from >> 16 & 0xff;
        int g1 = from >> 8 & 0xff;
        int b1 = from & 0xff;
        // Each channel is interpolated separately. f is expected in [0, 1].
        return (int) (b1 + ((to & 0xff) - b1) * f)
                | ((int) (a1 + ((to >> 24 & 0xff) - a1) * f) << 24
                | (int) (r1 + ((to >> 16 & 0xff) - r1) * f) << 16
                | (int) (g1 + ((to >> 8 & 0xff) - g1) * f) << 8);
    }

    /** Packs two grid cell coordinates into one key. */
    private static long packGridKey(int cellX, int cellY) {
        // The low 32 bits are masked so a negative second coordinate cannot sign-extend into the
        // first. Example: (1, -1) packs to 0x00000001FFFFFFFF.
        return cellY & 0xffffffffL | (long) cellX << 32;
    }

}
