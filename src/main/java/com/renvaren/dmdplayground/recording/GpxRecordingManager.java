/*
 * Records GPS fixes into a live GpxFile and mirrors it into the GPX library as snapshots. Control
 * calls (start, pause, resume, new track, waypoint, finish, discard) and each fix from
 * onLocationUpdate change the live file and the totals. They then go through setState or
 * notifyStats, which persist to prefs, refresh the foreground notification and tell the single
 * listener. The library only ever receives copies built by storeCopy under the live file's id:
 * addFile is used once at start, and updateFile or deleteFile afterwards. The constructor runs
 * restore first, so a recording left by an earlier process is back, paused, before any listener or
 * upload manager is set.
 */
package com.renvaren.dmdplayground.recording;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.util.Log;

import com.renvaren.dmdplayground.R;
import com.renvaren.dmdplayground.map.gpx.GpxDataStore;
import com.renvaren.dmdplayground.map.gpx.GpxFile;
import com.renvaren.dmdplayground.map.gpx.GpxPoint;
import com.renvaren.dmdplayground.map.gpx.GpxTrack;
import com.renvaren.dmdplayground.map.gpx.GpxWaypoint;
import com.renvaren.dmdplayground.profile.ProfileManager;
import com.renvaren.dmdplayground.services.RecordingForegroundService;
import com.renvaren.dmdplayground.utils.UnitUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The GPS track recorder.
 * <p>
 * A recording is one GpxFile marked {@link GpxFile#setRecording(boolean) as a recording}. It
 * holds one or more tracks (a new track starts with {@link #startNewTrack(String)}), each track
 * one segment per stretch between pauses, and the waypoints the rider adds. Fixes from the GPS
 * recording tap are appended with {@link #onLocationUpdate(Location)} while the state is
 * {@link RecordingState#RECORDING}.
 * <p>
 * The file lives in the GPX library ({@link GpxDataStore}) from the first moment, so the map
 * draws the live recording line; the library copy is refreshed every {@link #SAVE_INTERVAL_MS}
 * and on every state change. Finishing names the file, keeps it in the library and hands it to
 * the {@link HubGpxRecordingUploadManager}, which files it on the Hub under "My Recordings",
 * in a month or year sub-folder when the rider's {@link OrganizeMode} asks for it.
 * <p>
 * State and totals survive a restart in the prefs file {@code gpx_recording_state}, the same file
 * that holds the recorder settings (auto record, organize mode, recording line).
 * <p>
 * All calls are expected on the main thread, where the GPS delivers its fixes.
 */
public class GpxRecordingManager {

    private static final String TAG = "GpxRecordingManager";

    /**
     * IDLE means no file exists. RECORDING takes fixes. PAUSED keeps the file but ignores fixes,
     * and it is also the state a restored recording comes back in.
     */
    public enum RecordingState {
        IDLE,
        RECORDING,
        PAUSED
    }

    /**
     * Where finished recordings are filed: directly in "My Recordings", or in a sub-folder per
     * month ({@code yyyy-MM}) or per year ({@code yyyy}). Stored by {@link #name()} under the
     * profile-scoped key {@code organize_mode}.
     */
    public enum OrganizeMode {
        NONE,
        MONTHLY,
        YEARLY
    }

    /** Totals of the current recording. A fresh object per update; holders keep a stable copy. */
    public static class RecordingStats {
        /** Time spent moving, in ms. */
        public long travelTime;
        /** Time spent standing still while recording, in ms. */
        public long stopTime;
        /** Distance ridden, in metres. */
        public float distance;
        /** Average moving speed, in km/h. */
        public double avgSpeed;
        /** Highest speed seen, in km/h. */
        public double maxSpeed;
        public int trackCount;
        public int waypointCount;
    }

    /** Told on the main thread about every change. */
    public interface RecordingListener {
        void onStateChanged(RecordingState state);

        void onStatsChanged(RecordingStats stats);

        /** A finished recording was saved in the library. */
        default void onRecordingSaved(GpxFile file) {}

        /**
         * The library copy of the recording with this id was written or removed; the map draws
         * the recording line from it.
         */
        default void onLibraryCopyChanged(String fileId) {}
    }

    /** Same file as the recorder settings of SettingsCatalog.addGpxRecording. */
    public static final String PREFS_NAME = "gpx_recording_state";

    // Settings (profile-scoped, written by the recorder settings pages)
    static final String KEY_AUTO_RECORD_ENABLED = "auto_record_enabled";
    /**
     * Mode is stored as DAILY or AFTER_STOPPING, and the stop duration as a code such as MIN_30 or
     * HOUR_1, which stopDurationMs decodes.
     */
    static final String KEY_AUTO_RECORD_MODE = "auto_record_mode";
    static final String KEY_STOP_DURATION = "stop_duration";
    /**
     * Distance codes KM_1, KM_5 and KM_10 are turned into metres by ignoreBelowMetres.
     */
    static final String KEY_IGNORE_BELOW_DISTANCE = "ignore_below_distance";
    static final String KEY_ORGANIZE_MODE = "organize_mode";
    static final String KEY_SHOW_RECORDING_PATH = "show_recording_path";
    // Read by GpxMapLayerManager for the line of recordings.
    public static final String KEY_RECORDING_PATH_TRANSPARENCY = "recording_path_transparency";
    public static final String KEY_RECORDING_PATH_DASHED = "recording_path_dashed";
    public static final int DEFAULT_RECORDING_PATH_TRANSPARENCY = 80;

    // Runtime state of the recording in progress (device-wide, not profile-scoped)
    private static final String KEY_STATE = "rec_state";
    /**
     * These runtime keys are written together by persistState and removed together once the state
     * is IDLE. The totals among them are also rewritten on every stats update.
     */
    private static final String KEY_FILE_ID = "rec_file_id";
    private static final String KEY_AUTO_STARTED = "rec_auto_started";
    private static final String KEY_STARTED_AT = "rec_started_at";
    private static final String KEY_TRAVEL_MS = "rec_travel_ms";
    private static final String KEY_STOP_MS = "rec_stop_ms";
    private static final String KEY_DISTANCE_M = "rec_distance_m";
    private static final String KEY_MAX_KMH = "rec_max_kmh";

    /** Same threshold as the trip computer (GPS.MIN_MOVING_SPEED_KMH). */
    private static final float MIN_MOVING_SPEED_KMH = 3.0f;
    /** Fixes less accurate than this are not recorded. */
    private static final float MAX_ACCURACY_M = 30f;
    /** A point is only appended once the rider is this far from the previous one. */
    private static final float MIN_POINT_SPACING_M = 5f;
    /** Library copy (and the map line drawn from it) is refreshed at most this often. */
    private static final long SAVE_INTERVAL_MS = 30_000L;

    private final Context context;
    private final GpxDataStore gpxDataStore;
    private final SharedPreferences prefs;

    /**
     * Optional. While null, finished recordings stay in the library but are not queued for upload.
     */
    private HubGpxRecordingUploadManager uploadManager;
    /**
     * Only one listener is kept; a later setListener replaces the earlier one.
     */
    private RecordingListener listener;

    private RecordingState state = RecordingState.IDLE;
    /** The live recording; the library holds copies of it (see {@link #saveToLibrary()}). */
    private GpxFile file;
    /** Segment the next point goes into; null while paused until the next fix opens one. */
    private List<GpxPoint> currentSegment;
    /**
     * Only auto-started recordings are checked by autoFinishDue. A recording started by hand runs
     * until it is finished by hand.
     */
    private boolean autoStarted;
    /**
     * Start time for the daily day-change check; restored from prefs after a restart.
     */
    private long startedAt;

    /**
     * Running totals, restored by restore and written to prefs by putTotals on every stats update.
     */
    private long travelMs;
    private long stopMs;
    private float distanceM;
    private double maxKmh;

    /**
     * Last fix that passed the accuracy filter, even when it was too close to become a point; it
     * gives the time step for travel and stop time. It is null at start, after a pause and after a
     * restore, so the first fix then adds no time.
     */
    private Location lastFix;
    /**
     * Last appended point, the base for the 5 m spacing check and the distance sum. It is null at
     * start, after a restore and at a new track.
     */
    private GpxPoint lastPoint;
    /** Start of the current standstill, or 0 while moving. */
    private long stoppedSince;
    /**
     * Wall-clock time of the last library write. It is compared with System.currentTimeMillis, not
     * with fix times.
     */
    private long lastSaveAt;
    /**
     * Auto record starts only after the rider has been seen standing still, so a recording the
     * rider finished or discarded by hand is not restarted at once by the next moving fix.
     */
    private boolean autoArmed = true;

    public GpxRecordingManager(Context context, GpxDataStore gpxDataStore) {
        // The application context is kept rather than the caller's, because the manager lives
        // beyond a single screen.
        this.context = context.getApplicationContext();
        this.gpxDataStore = gpxDataStore;
        this.prefs = this.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        restore();
    }

    public void setUploadManager(HubGpxRecordingUploadManager uploadManager) {
        this.uploadManager = uploadManager;
    }

    public void setListener(RecordingListener listener) {
        this.listener = listener;
    }

    public RecordingState getState() {
        return state;
    }

    /** True while a recording exists, running or paused. */
    public boolean isActive() {
        return state != RecordingState.IDLE;
    }

    /** Name the finish prompt offers: the name the recording got when it started. */
    public String getSuggestedName() {
        // While idle no recording name exists yet, so a name for the current minute is made up.
        return file != null ? file.getName() : defaultRecordingName(System.currentTimeMillis());
    }

    /** Name the new-track prompt offers: "Track N" for the next track. */
    public String getSuggestedTrackName() {
        // Counts the tracks already present: with two tracks this gives "Track 3". startNewTrack
        // calls it before adding, so the number matches the new track.
        int n = file != null ? file.getTracks().size() + 1 : 1;
        return "Track " + n;
    }

    // ==================== CONTROL ====================

    /** Starts a new recording. Ignored unless idle. */
    public void startRecording() {
        startRecording(false);
    }

    private void startRecording(boolean auto) {
        // Calls while recording or paused are ignored, so an auto start never replaces a running
        // recording.
        if (state != RecordingState.IDLE) return;
        long now = System.currentTimeMillis();
        file = new GpxFile(defaultRecordingName(now), null);
        file.setRecording(true);
        // The live line is drawn from the library copy; hidden when the rider turned it off.
        file.setVisible(readScopedBoolean(KEY_SHOW_RECORDING_PATH, true));
        List<List<GpxPoint>> segments = new ArrayList<>();
        // The first track gets an open segment at once, so the first fix lands in it without the
        // segment-opening path in onLocationUpdate.
        currentSegment = new ArrayList<>();
        segments.add(currentSegment);
        file.getTracks().add(new GpxTrack("Track 1", segments));

        autoStarted = auto;
        startedAt = now;
        travelMs = 0;
        stopMs = 0;
        distanceM = 0;
        maxKmh = 0;
        // With lastFix and lastPoint null, the first fix adds neither time nor distance.
        lastFix = null;
        lastPoint = null;
        stoppedSince = 0;

        // addFile is used only here; every later write is an updateFile of a copy with the same
        // id. lastSaveAt starts the 30 s throttle from now.
        gpxDataStore.addFile(storeCopy());
        lastSaveAt = now;
        notifyLibraryCopy(file.getId());
        // setState comes last, so the persisted state, the notification and the listener all see
        // the fully built file.
        setState(RecordingState.RECORDING);
        Log.d(TAG, "Recording started" + (auto ? " (auto)" : "") + ": " + file.getName());
    }

    /** Pauses a running recording; the next point after resuming starts a new segment. */
    public void pauseRecording() {
        if (state != RecordingState.RECORDING) return;
        // With no open segment, the first accepted fix after resuming opens a new segment in the
        // last track.
        currentSegment = null;
        // A paused stretch counts neither as travel nor as stop time.
        lastFix = null;
        // Resetting stoppedSince means a standstill before the pause does not count toward the
        // AFTER_STOPPING finish.
        stoppedSince = 0;
        // Saving before the state change lets the map show every point up to the pause.
        saveToLibrary();
        setState(RecordingState.PAUSED);
    }

    public void resumeRecording() {
        if (state != RecordingState.PAUSED) return;
        // Nothing else is reset here: currentSegment stays null until the next accepted fix opens
        // a segment.
        setState(RecordingState.RECORDING);
    }

    /**
     * Starts a new track in the running recording.
     *
     * @param name track name; null or blank gives "Track N"
     */
    public void startNewTrack(String name) {
        if (state == RecordingState.IDLE || file == null) return;
        String trackName = name != null && !name.trim().isEmpty()
                ? name.trim() : getSuggestedTrackName();
        List<List<GpxPoint>> segments = new ArrayList<>();
        file.getTracks().add(new GpxTrack(trackName, segments));
        // The first point of the new track opens its segment.
        currentSegment = null;
        // Clearing lastPoint means the first point of the new track is never skipped for spacing.
        // It also adds no distance from the end of the previous track.
        lastPoint = null;
        saveToLibrary();
        notifyStats();
    }

    /**
     * Adds a waypoint at the last recorded position.
     *
     * @param name waypoint name; null or blank gives "Waypoint N"
     * @param sym  GPX symbol name, or null
     * @return the waypoint, or null when idle or no fix was received yet
     */
    public GpxWaypoint addWaypoint(String name, String sym) {
        if (state == RecordingState.IDLE || file == null) return null;
        // lastFix is preferred because it is updated even when a fix is too close to become a
        // point. After a pause it is null, so the last point is used instead.
        Location at = lastFix;
        GpxPoint p = lastPoint;
        double lat, lon, ele;
        if (at != null) {
            lat = at.getLatitude();
            lon = at.getLongitude();
            // A fix without altitude gives elevation 0.
            ele = at.hasAltitude() ? at.getAltitude() : 0;
        } else if (p != null) {
            lat = p.getLat();
            lon = p.getLon();
            ele = p.getEle();
        } else {
            return null;
        }
        String wpName = name != null && !name.trim().isEmpty()
                ? name.trim() : "Waypoint " + (file.getWaypoints().size() + 1);
        GpxWaypoint wp = new GpxWaypoint(wpName, null, lat, lon, ele, sym);
        file.getWaypoints().add(wp);
        saveToLibrary();
        notifyStats();
        return wp;
    }

    /**
     * Finishes the recording and keeps it in the library.
     *
     * @param name file name; null or blank keeps the name given at the start
     * @return the saved file, or null when idle or nothing was recorded (then it is dropped)
     */
    public GpxFile finishRecording(String name) {
        if (state == RecordingState.IDLE || file == null) return null;
        // A finish by hand must not let the next moving fix auto-start again.
        autoArmed = false;
        return finish(name);
    }

    /** Drops the recording and its library entry. */
    public void discardRecording() {
        if (state == RecordingState.IDLE || file == null) return;
        // As with a manual finish, auto record stays off until a fix below the moving speed
        // re-arms it.
        autoArmed = false;
        discard();
    }

    private GpxFile finish(String name) {
        GpxFile done = file;
        // The name is set on the live file before storeCopy runs, so the saved copy carries it.
        if (name != null && !name.trim().isEmpty()) done.setName(name.trim());
        // A recording that has waypoints but no points is still kept.
        if (done.getTotalPointCount() == 0 && done.getWaypoints().isEmpty()) {
            Log.d(TAG, "Nothing recorded — dropping " + done.getName());
            discard();
            return null;
        }
        // The stored copy has the same id, so updateFile replaces the library entry made at start.
        GpxFile saved = storeCopy();
        gpxDataStore.updateFile(saved);
        notifyLibraryCopy(saved.getId());
        // clearRecording runs before the upload and the saved callback, so the listener gets
        // onStateChanged(IDLE) before onRecordingSaved.
        clearRecording();
        Log.d(TAG, "Recording saved: " + saved.getName() + " (" + saved.getTotalPointCount() + " points)");
        if (uploadManager != null) uploadManager.enqueueUpload(saved);
        if (listener != null) listener.onRecordingSaved(saved);
        return saved;
    }

    private void discard() {
        // The library delete and the notice both use file's id, so they must run before
        // clearRecording sets file to null.
        gpxDataStore.deleteFile(file.getId());
        notifyLibraryCopy(file.getId());
        Log.d(TAG, "Recording discarded: " + file.getName());
        clearRecording();
    }

    private void clearRecording() {
        file = null;
        currentSegment = null;
        lastFix = null;
        lastPoint = null;
        autoStarted = false;
        travelMs = 0;
        stopMs = 0;
        distanceM = 0;
        maxKmh = 0;
        stoppedSince = 0;
        // setState runs last: persistState then sees file null and removes every runtime key, and
        // the foreground service is stopped.
        setState(RecordingState.IDLE);
    }

    // ==================== FIXES ====================

    /**
     * Takes a fix from the GPS recording tap. Appends it while recording, keeps travel / stop
     * time, distance and top speed, and runs auto record (start when riding off, finish at
     * midnight or after the configured standstill).
     */
    public void onLocationUpdate(Location location) {
        if (location == null) return;
        // Fix time drives the time steps and the day-change check. The wall clock is used only
        // when the fix carries no time.
        long now = location.getTime() > 0 ? location.getTime() : System.currentTimeMillis();
        // Speed in m/s times 3.6: 0.8 m/s gives 2.88 km/h and counts as standing, while 1 m/s
        // gives 3.6 km/h and counts as moving. A fix without speed counts as standing.
        float kmh = location.hasSpeed() ? location.getSpeed() * 3.6f : 0f;
        boolean moving = kmh >= MIN_MOVING_SPEED_KMH;
        // Any standing fix re-arms auto record, whatever the state, even when that fix is later
        // rejected for accuracy.
        if (!moving) autoArmed = true;

        // The finish check comes before the idle branch, so one moving fix can end an auto
        // recording and, with auto record on, start the next. In DAILY mode a ride across midnight
        // is split into two recordings at the first fix of the new day.
        if (state == RecordingState.RECORDING && autoStarted && autoFinishDue(now, moving)) {
            finishAuto();
        }
        if (state == RecordingState.IDLE) {
            if (moving && autoArmed && readScopedBoolean(KEY_AUTO_RECORD_ENABLED, false)) {
                startRecording(true);
            } else {
                return;
            }
        }
        // Reached only while recording; a paused recording ignores fixes and keeps no time.
        if (state != RecordingState.RECORDING) return;

        // Inaccurate fixes are dropped after the auto start and finish steps, so they can still
        // start or end a recording but add no time, point or speed. Their time is not lost,
        // because the next accepted fix measures its step from lastFix.
        if (location.hasAccuracy() && location.getAccuracy() > MAX_ACCURACY_M) return;

        if (lastFix != null) {
            // Each step is booked by the speed of the new fix: 10 s between fixes, the second at
            // 20 km/h, adds 10 s of travel. A zero or negative step, such as an out-of-order fix,
            // adds nothing.
            long dt = now - lastFix.getTime();
            if (dt > 0) {
                if (moving) travelMs += dt;
                else stopMs += dt;
            }
        }
        if (moving) {
            stoppedSince = 0;
            if (kmh > maxKmh) maxKmh = kmh;
        } else if (stoppedSince == 0) {
            // Only the first standing fix of a standstill sets its start; later standing fixes
            // keep it, so now minus stoppedSince is the length of the standstill.
            stoppedSince = now;
        }
        lastFix = location;

        double lat = location.getLatitude();
        double lon = location.getLongitude();
        if (lastPoint != null) {
            float[] d = new float[1];
            Location.distanceBetween(lastPoint.getLat(), lastPoint.getLon(), lat, lon, d);
            // Within 5 m of the last point, the fix still updates the times and lastFix but adds
            // no point or distance. Stats are still sent.
            if (d[0] < MIN_POINT_SPACING_M) {
                notifyStats();
                return;
            }
            // Distance is added only inside an open segment. After a pause lastPoint is kept but
            // currentSegment is null, so the jump across the pause is not counted as ridden
            // distance.
            if (currentSegment != null) distanceM += d[0];
        }
        GpxPoint point = new GpxPoint(lat, lon,
                location.hasAltitude() ? location.getAltitude() : 0, now);
        // Opens a segment in the last track after a pause, a new track or a restore.
        if (currentSegment == null) {
            currentSegment = new ArrayList<>();
            List<GpxTrack> tracks = file.getTracks();
            tracks.get(tracks.size() - 1).getSegments().add(currentSegment);
        }
        currentSegment.add(point);
        lastPoint = point;

        // Throttled by the wall clock: fixes cause at most one library write per 30 s, and state
        // changes write separately.
        if (System.currentTimeMillis() - lastSaveAt >= SAVE_INTERVAL_MS) saveToLibrary();
        notifyStats();
    }

    /** Daily: the day changed since the start. After stopping: standing still long enough. */
    private boolean autoFinishDue(long now, boolean moving) {
        // Any mode value other than AFTER_STOPPING falls through to the daily check.
        String mode = readScopedString(KEY_AUTO_RECORD_MODE, "DAILY");
        if ("AFTER_STOPPING".equals(mode)) {
            // Needs a standing fix now and a standstill in progress. With HOUR_1 it is due once
            // the standstill has lasted 3,600,000 ms or more.
            return !moving && stoppedSince > 0
                    && now - stoppedSince >= stopDurationMs(readScopedString(KEY_STOP_DURATION, "HOUR_1"));
        }
        // Compared in the device's default calendar: a start at 23:50 and a fix at 00:05 differ in
        // DAY_OF_YEAR. The year check catches a year change even where the day numbers match.
        Calendar a = Calendar.getInstance();
        a.setTimeInMillis(startedAt);
        Calendar b = Calendar.getInstance();
        b.setTimeInMillis(now);
        return a.get(Calendar.YEAR) != b.get(Calendar.YEAR)
                || a.get(Calendar.DAY_OF_YEAR) != b.get(Calendar.DAY_OF_YEAR);
    }

    /** Auto-recorded tracks shorter than the "ignore if below" distance are dropped silently. */
    private void finishAuto() {
        // distanceM is the distance ridden inside segments, not a straight line from the start.
        // With KM_1, an 800 m recording is discarded with no upload and no onRecordingSaved.
        float minM = ignoreBelowMetres(readScopedString(KEY_IGNORE_BELOW_DISTANCE, "KM_1"));
        if (distanceM < minM) {
            Log.d(TAG, "Auto recording below " + minM + " m — discarding");
            discard();
        } else {
            // finish(null) keeps the name given at the start. autoArmed is left unchanged, so the
            // next moving fix may start a new recording.
            finish(null);
        }
    }

    /**
     * Unknown codes fall back to one hour, the same as HOUR_1.
     */
    private static long stopDurationMs(String value) {
        switch (value) {
            case "MIN_30":  return 30L * 60_000L;
            case "HOUR_2":  return 2L * 3_600_000L;
            case "HOUR_5":  return 5L * 3_600_000L;
            case "HOUR_12": return 12L * 3_600_000L;
            case "HOUR_1":
            default:        return 3_600_000L;
        }
    }

    /**
     * Unknown codes fall back to 1,000 m, the same as KM_1.
     */
    private static float ignoreBelowMetres(String value) {
        switch (value) {
            case "KM_5":  return 5_000f;
            case "KM_10": return 10_000f;
            case "KM_1":
            default:      return 1_000f;
        }
    }

    // ==================== STATS ====================

    public RecordingStats getStats() {
        // Built fresh from the fields on every call, so a holder's copy never changes under it.
        RecordingStats s = new RecordingStats();
        s.travelTime = travelMs;
        s.stopTime = stopMs;
        s.distance = distanceM;
        // km over hours of moving time.
        s.avgSpeed = travelMs > 0 ? (distanceM / 1000.0) / (travelMs / 3_600_000.0) : 0;
        s.maxSpeed = maxKmh;
        s.trackCount = file != null ? file.getTracks().size() : 0;
        s.waypointCount = file != null ? file.getWaypoints().size() : 0;
        return s;
    }

    /**
     * Formats a duration as H:MM:SS, or M:SS under an hour. Sub-second remainders are dropped,
     * e.g. 3,725,999 ms gives "1:02:05".
     */
    public static String formatDuration(long ms) {
        // Negative input is clamped to 0 and gives "0:00". Under an hour, 59,000 ms gives "0:59".
        long seconds = Math.max(0, ms) / 1000;
        long hours = seconds / 3600;
        long minutes = (seconds % 3600) / 60;
        long secs = seconds % 60;
        if (hours > 0) {
            // Locale.US keeps the digits ASCII whatever the device locale.
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
        }
        return String.format(Locale.US, "%d:%02d", minutes, secs);
    }

    // ==================== STATE / PERSISTENCE ====================

    private void setState(RecordingState next) {
        state = next;
        // Prefs are written before the listener calls, so they already hold the new state when
        // listeners react. Every state change also sends fresh stats.
        persistState();
        updateForegroundNotification();
        if (listener != null) {
            listener.onStateChanged(next);
            listener.onStatsChanged(getStats());
        }
    }

    private void notifyStats() {
        // Totals are written on every update, so restore picks up the totals of the last update.
        persistTotals();
        updateForegroundNotification();
        if (listener != null) listener.onStatsChanged(getStats());
    }

    /** Keeps the process alive with the ongoing notification while a recording exists. */
    private void updateForegroundNotification() {
        // IDLE stops the service; any other state starts or updates it.
        if (state == RecordingState.IDLE) {
            RecordingForegroundService.stop(context);
            return;
        }
        String title = context.getString(state == RecordingState.RECORDING
                ? R.string.gpx_recorder_recording : R.string.gpx_recorder_paused);
        // Elapsed time is travel plus stop time, so paused and restored gaps are not shown:
        // 3,725,000 ms shows "1:02:05".
        String text = formatDuration(travelMs + stopMs) + " · " + UnitUtils.distance(distanceM / 1000.0);
        RecordingForegroundService.update(context, title, text);
    }

    /**
     * Replaces the library copy of the recording. The copy has its own track and segment lists,
     * so the background disk write never reads a list the next fix is appending to.
     */
    private void saveToLibrary() {
        if (file == null) return;
        gpxDataStore.updateFile(storeCopy());
        lastSaveAt = System.currentTimeMillis();
        notifyLibraryCopy(file.getId());
    }

    private void notifyLibraryCopy(String fileId) {
        if (listener != null) listener.onLibraryCopyChanged(fileId);
    }

    private GpxFile storeCopy() {
        GpxFile copy = new GpxFile(file.getName(), null);
        // Same id as the live file, so the library entry is replaced rather than duplicated.
        copy.setId(file.getId());
        copy.setRecording(true);
        copy.setVisible(file.isVisible());
        for (GpxTrack t : file.getTracks()) {
            List<List<GpxPoint>> segs = new ArrayList<>();
            for (List<GpxPoint> seg : t.getSegments()) {
                // Empty segments are left out, such as the open segment of a recording before its
                // first point. Each segment is a new list, though the points in it are the same
                // objects.
                if (!seg.isEmpty()) segs.add(new ArrayList<>(seg));
            }
            copy.getTracks().add(new GpxTrack(t.getName(), segs));
        }
        // Waypoint objects are shared; only the list that holds them belongs to the copy.
        copy.getWaypoints().addAll(file.getWaypoints());
        return copy;
    }

    private void persistState() {
        SharedPreferences.Editor e = prefs.edit();
        // Idle, or no file, removes every runtime key, so the next restore finds nothing to pick
        // up.
        if (state == RecordingState.IDLE || file == null) {
            e.remove(KEY_STATE).remove(KEY_FILE_ID).remove(KEY_AUTO_STARTED).remove(KEY_STARTED_AT)
                    .remove(KEY_TRAVEL_MS).remove(KEY_STOP_MS).remove(KEY_DISTANCE_M).remove(KEY_MAX_KMH);
        } else {
            e.putString(KEY_STATE, state.name())
                    .putString(KEY_FILE_ID, file.getId())
                    .putBoolean(KEY_AUTO_STARTED, autoStarted)
                    .putLong(KEY_STARTED_AT, startedAt);
            putTotals(e);
        }
        e.apply();
    }

    private void persistTotals() {
        // Skipped while idle, so no stats update after clearRecording can put totals back.
        if (state == RecordingState.IDLE) return;
        SharedPreferences.Editor e = prefs.edit();
        putTotals(e);
        e.apply();
    }

    private void putTotals(SharedPreferences.Editor e) {
        e.putLong(KEY_TRAVEL_MS, travelMs)
                .putLong(KEY_STOP_MS, stopMs)
                .putFloat(KEY_DISTANCE_M, distanceM)
                .putFloat(KEY_MAX_KMH, (float) maxKmh);
    }

    /**
     * Picks up a recording that was running when the app was last stopped. It comes back paused:
     * the gap while the app was gone is neither travel nor stop time, and the rider resumes it.
     */
    private void restore() {
        String stored = prefs.getString(KEY_STATE, null);
        String fileId = prefs.getString(KEY_FILE_ID, null);
        // Both the state and the file id must be stored, or there is nothing to pick up.
        if (stored == null || fileId == null) return;
        GpxFile saved = gpxDataStore.getFileById(fileId);
        if (saved == null) {
            Log.w(TAG, "Recording " + fileId + " no longer in the library — clearing state");
            // Removing these two keys is enough for later starts to skip this path, since both are
            // required above.
            prefs.edit().remove(KEY_STATE).remove(KEY_FILE_ID).apply();
            return;
        }
        // The library copy is rebuilt with fresh track and segment lists below, so appending fixes
        // does not touch the lists the library holds.
        file = saved.structuralSnapshot();
        file.setRecording(true);
        // The copy taken from the library gets its own lists, like a live recording.
        List<GpxTrack> tracks = new ArrayList<>();
        for (GpxTrack t : file.getTracks()) {
            List<List<GpxPoint>> segs = new ArrayList<>();
            for (List<GpxPoint> seg : t.getSegments()) segs.add(new ArrayList<>(seg));
            tracks.add(new GpxTrack(t.getName(), segs));
        }
        file.getTracks().clear();
        file.getTracks().addAll(tracks);
        // A file with no tracks gets an empty Track 1, because onLocationUpdate adds segments to
        // the last track and would fail on an empty list.
        if (file.getTracks().isEmpty()) {
            file.getTracks().add(new GpxTrack("Track 1", new ArrayList<>()));
        }
        autoStarted = prefs.getBoolean(KEY_AUTO_STARTED, false);
        // A missing start time falls back to now, which only shifts the daily day-change check.
        startedAt = prefs.getLong(KEY_STARTED_AT, System.currentTimeMillis());
        travelMs = prefs.getLong(KEY_TRAVEL_MS, 0);
        stopMs = prefs.getLong(KEY_STOP_MS, 0);
        distanceM = prefs.getFloat(KEY_DISTANCE_M, 0f);
        maxKmh = prefs.getFloat(KEY_MAX_KMH, 0f);
        // With no open segment and null lastFix and lastPoint, the first fix after resuming opens
        // a new segment and adds no time or distance.
        currentSegment = null;
        // The state is set directly rather than through setState, so no listener call and no
        // foreground notification happen here. persistState rewrites the keys with PAUSED.
        state = RecordingState.PAUSED;
        persistState();
        Log.d(TAG, "Restored recording " + file.getName() + " (paused)");
    }

    /**
     * Stores a recorder setting of the settings pages for the active profile. The live recording
     * is shown or hidden as the line setting says and drawn again, so line changes show at once.
     */
    void putSetting(String key, Object value) {
        // Settings are always written under the profile-scoped key, never under the unscoped
        // slot-0 key that scopedKey also reads.
        String scoped = ProfileManager.getInstance(context).activeKey(key);
        SharedPreferences.Editor e = prefs.edit();
        if (value instanceof Boolean) e.putBoolean(scoped, (Boolean) value);
        else if (value instanceof Integer) e.putInt(scoped, (Integer) value);
        else e.putString(scoped, (String) value);
        e.apply();
        // With no recording, only the setting is stored. Otherwise visibility is re-read, which
        // only the show-path key changes, and the library copy is rewritten so the map redraws
        // with the new line settings.
        if (file == null) return;
        file.setVisible(readScopedBoolean(KEY_SHOW_RECORDING_PATH, true));
        saveToLibrary();
    }

    /** Where a recorder setting is read: the profile-scoped key, the unscoped one for slot 0, else null. */
    private String scopedKey(String key) {
        ProfileManager pm = ProfileManager.getInstance(context);
        String scoped = pm.activeKey(key);
        if (prefs.contains(scoped)) return scoped;
        // Example: on slot 2 with only the unscoped key stored, this returns null and readers use
        // their default. On slot 0 the unscoped key is still read.
        return pm.getActiveSlotId() == 0 && prefs.contains(key) ? key : null;
    }

    /** Reads a recorder setting, or the default where none is stored. */
    boolean readScopedBoolean(String key, boolean def) {
        String k = scopedKey(key);
        return k != null ? prefs.getBoolean(k, def) : def;
    }

    int readScopedInt(String key, int def) {
        String k = scopedKey(key);
        return k != null ? prefs.getInt(k, def) : def;
    }

    String readScopedString(String key, String def) {
        String k = scopedKey(key);
        String value = k != null ? prefs.getString(k, def) : null;
        // A missing key or a stored null string gives the default.
        return value != null ? value : def;
    }

    private static String defaultRecordingName(long time) {
        // Minute resolution in Locale.US digits, so two recordings started in the same minute get
        // the same name.
        return "Recording " + new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date(time));
    }
}
