package com.renvaren.dmdplayground.map.gpx;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Owns the GPX file list, mirrored in memory and persisted as a JSON array under the app's files
 * directory. Every read and write of cachedFiles happens under lock, and every mutation ends with
 * persistAsync.
 */
public class GpxDataStore {

    private static final String TAG = "GpxDataStore";
    private static final String PREFS_NAME = "DMDPlayground_GPX";
    private static final String KEY_GPX_FILES = "gpx_files";
    /**
     * Followed directly by the group file id to form a SharedPreferences key.
     */
    private static final String GROUP_OVERRIDES_KEY_PREFIX = "group_overrides:";

    private static final String DATA_FILE = "gpx_files.json";
    // Write to a temporary file first, then rename to the final one
    private static final String DATA_FILE_TMP = "gpx_files.json.tmp";

    /** Quarantine sidecar file for entries [fromJson] couldn't parse.
     *  Format: JSONL — one JSON object per parse-failed row, UTF-8,
     *  newline-separated. Lets the user (or us) inspect what got dropped
     *  on the next read so the loss isn't silently permanent. Capped to
     *  prevent unbounded growth if the schema is broken across many rows. */
    private static final String QUARANTINE_FILE = "gpx_files_quarantine.jsonl";
    /**
     * 24 MiB. Checked against the current file length before each append.
     */
    private static final long QUARANTINE_MAX_BYTES = 24L * 1024 * 1024;

    private final SharedPreferences prefs;
    /** Disk-backed file replacing the old SharedPreferences key. */
    private final File dataFile;
    private final File dataFileTmp;
    /**
     * Guards cachedFiles and every step that reads or changes it.
     */
    private final Object lock = new Object();

    // Optional — when set, deleting a gpxFile row also drops any cached
    // encoded overlays for that file id.
    private SurfaceCacheStore surfaceCacheStore;

    public void setSurfaceCacheStore(SurfaceCacheStore store) {
        this.surfaceCacheStore = store;
    }

    /** Single background worker that keeps the JSON parsing and file I/O
     *  off the calling thread. */
    private final ExecutorService diskExecutor = Executors.newSingleThreadExecutor();
    /** Posts the [preload] callback back to the main thread. */
    private final android.os.Handler mainHandler =
            new android.os.Handler(android.os.Looper.getMainLooper());
    /** In-memory mirror of the on-disk GPX list. Kept in step with disk via
     *  [persistAsync] after every mutation. Initialised lazily — until preload
     *  publishes a snapshot the flag remains false and [getAllFiles] on the
     *  main thread returns an empty list. */
    private volatile List<GpxFile> cachedFiles;
    /**
     * Set only after cachedFiles is assigned, so a reader that sees true also sees the list.
     */
    private volatile boolean cacheLoaded = false;

    /** Set to true by [onDestroy]. Once true, the [preload] callback is no
     *  longer delivered to the main thread. */
    private volatile boolean destroyed = false;

    public GpxDataStore(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        File dir = context.getFilesDir();
        dataFile = new File(dir, DATA_FILE);
        dataFileTmp = new File(dir, DATA_FILE_TMP);
    }

    /**
     * Hydrate the in-memory cache off the calling thread on the background
     * executor, then invoke [onLoaded] on the main looper once the snapshot
     * is ready.
     *
     * If the cache is already loaded no disk read happens; the runnable is
     * still posted to the main looper.
     */
    public void preload(Runnable onLoaded) {
        diskExecutor.execute(() -> {
            // cacheLoaded is checked under lock so a concurrent ensureCacheLoaded on another
            // thread cannot cause a second disk read. The callback is posted even when the cache
            // was already loaded.
            synchronized (lock) {
                if (!cacheLoaded) {
                    cachedFiles = readFilesFromDisk();
                    cacheLoaded = true;
                }
            }
            // destroyed is checked here and again on the main thread, because onDestroy can run
            // after the post but before the runnable executes.
            if (onLoaded != null && !destroyed) {
                mainHandler.post(() -> {
                    if (destroyed) return;
                    onLoaded.run();
                });
            }
        });
    }

    /** Returns a defensive copy of the in-memory list. The caller may add /
     *  remove without affecting the store; mutations still need to go
     *  through the typed mutators (addFile / deleteFile / …) so they're
     *  persisted. If the cache hasn't been hydrated yet and we're on the
     *  main thread, returns an empty list — the disk read is too expensive
     *  to do here. If the cache hasn't been hydrated and we're on any other
     *  thread, hydrate inline. */
    public List<GpxFile> getAllFiles() {
        // cacheLoaded is read without the lock so the main thread never waits on lock while a disk
        // read holds it.
        if (android.os.Looper.myLooper() == android.os.Looper.getMainLooper()
                && !cacheLoaded) {
            android.util.Log.w(TAG, "getAllFiles called on main thread before preload"
                    + " finished — returning empty snapshot (cache will populate when"
                    + " preload completes)");
            return new ArrayList<>();
        }
        synchronized (lock) {
            ensureCacheLoaded();
            return new ArrayList<>(cachedFiles);
        }
    }

    /** True once the in-memory cache has been populated. After this every
     *  accessor is non-blocking on the main thread. */
    public boolean isCacheLoaded() {
        return cacheLoaded;
    }

    public void addFile(GpxFile file) {
        if (file == null) return;
        // Group AC mode: the overlay is managed in memory by
        // GpxMapLayerManager (not in gpxFiles list). Refuse any attempt
        // to persist a synthesized group row.
        if (file.isGroupActive()
                || (file.getId() != null && file.getId().startsWith("group_active:"))) {
            android.util.Log.w(TAG, "Refusing to persist group-active file in"
                    + " gpxDataStore: id=" + file.getId() + " name=" + file.getName()
                    + " — overlay is managed in memory by GpxMapLayerManager");
            return;
        }
        synchronized (lock) {
            ensureCacheLoaded();
            // Belt-and-suspenders: also evict any row sharing the same id before
            // prepending.
            cachedFiles.removeIf(f -> f.getId() != null
                    && f.getId().equals(file.getId()));
            // De-duplicate by cloud sync id (hubGpxId). Recording and
            // navigation files are left alone.
            removeHubIdDuplicates(file);
            // Index 0 keeps the list newest-first.
            cachedFiles.add(0, file); // Add at beginning (most recent first)
            persistAsync();
        }
    }

    /** Remove every cached file (other than [keepMe]) that shares the cloud
     *  {@code hubGpxId} of [keepMe]. Skipped when hubGpxId is null and for
     *  recording or navigation files, and never removes recording or
     *  navigation rows. */
    private void removeHubIdDuplicates(GpxFile keepMe) {
        if (keepMe == null) return;
        String hubId = keepMe.getHubGpxId();
        // Rows without a hub id are never de-duplicated.
        if (hubId == null) return;
        if (keepMe.isRecording() || keepMe.isNavigation()) return;
        String keepMeId = keepMe.getId();
        // If the incoming copy is not yet calculated but a row about to be
        // removed was, carry the calculated geometry across before removal.
        carryForwardCalcGeometry(keepMe, hubId, keepMeId);
        // keepMe is excluded both by identity and by id, so the incoming row is never removed.
        cachedFiles.removeIf(f -> f != null
                && f != keepMe
                && (keepMeId == null || !keepMeId.equals(f.getId()))
                && !f.isRecording()
                && !f.isNavigation()
                && hubId.equals(f.getHubGpxId()));
    }

    /** Cross-references against the cached files list (call BEFORE mutating
     *  cachedFiles). For every route in [keepMe] still lacking calculated
     *  geometry, accept an already-calculated route from a row that shares the
     *  same hubGpxId only when its profile matches the incoming route. */
    private void carryForwardCalcGeometry(GpxFile keepMe, String hubId, String keepMeId) {
        if (keepMe.getRoutes() == null || keepMe.getRoutes().isEmpty()) return;
        boolean hasUncalculatedRoute = false;
        for (GpxRoute r : keepMe.getRoutes()) {
            if (r != null && !r.hasCalculatedRoute()) { hasUncalculatedRoute = true; break; }
        }
        // Nothing to fill, so the scan over other rows is skipped.
        if (!hasUncalculatedRoute) return;
        for (GpxFile other : cachedFiles) {
            if (other == null || other == keepMe) continue;
            if (keepMeId != null && keepMeId.equals(other.getId())) continue;
            if (other.isRecording() || other.isNavigation()) continue;
            if (!hubId.equals(other.getHubGpxId())) continue;
            carryForwardCalcGeometryFromRow(keepMe, other);
        }
    }

    private void carryForwardCalcGeometryFromRow(GpxFile keepMe, GpxFile other) {
        if (keepMe == null || other == null || other == keepMe) return;
        if (keepMe.getRoutes() == null || keepMe.getRoutes().isEmpty()) return;
        if (other.getRoutes() == null) return;
        for (GpxRoute incomingRoute : keepMe.getRoutes()) {
            if (incomingRoute == null || incomingRoute.hasCalculatedRoute()) continue;
            for (GpxRoute otherRoute : other.getRoutes()) {
                if (otherRoute == null || !otherRoute.hasCalculatedRoute()) continue;
                if (!sameRouteForCarry(otherRoute, incomingRoute)) continue;
                String incomingProfile = PreRenderedData.baseProfileFamily(incomingRoute.getRoutingProfile());
                String otherProfile = PreRenderedData.baseProfileFamily(otherRoute.getRoutingProfile());
                // Profile families are compared only when both are known. A null family on either
                // side does not block the copy.
                if (incomingProfile != null && otherProfile != null
                        && !incomingProfile.equals(otherProfile)) {
                    continue;
                }
                incomingRoute.setCalculatedPoints(otherRoute.getCalculatedPoints());
                incomingRoute.setInstructionPoints(otherRoute.getInstructionPoints());
                incomingRoute.setRouterTotalTimeSec(otherRoute.getRouterTotalTimeSec());
                incomingRoute.setCalcFailed(false);
                incomingRoute.setCalcFailReason(null);
                // Only the first matching calculated route from this row is copied into each
                // incoming route.
                break;
            }
        }
    }

    /** Copy the router's calculated polyline (and turn instructions) from
     *  [source] into matching entries on [target], matching by name,
     *  points and routing profile family. */
    public void carryCalcGeometry(GpxFile target, GpxFile source) {
        carryForwardCalcGeometryFromRow(target, source);
    }

    private static boolean sameRouteForCarry(GpxRoute a, GpxRoute b) {
        if (a == null || b == null) return false;
        // Objects.equals treats two null names as equal, and two empty point lists also match.
        if (!java.util.Objects.equals(a.getName(), b.getName())) return false;
        java.util.List<GpxPoint> pa = a.getPoints();
        java.util.List<GpxPoint> pb = b.getPoints();
        if (pa == null || pb == null || pa.size() != pb.size()) return false;
        for (int i = 0; i < pa.size(); i++) {
            GpxPoint ga = pa.get(i), gb = pb.get(i);
            if (ga == null || gb == null) return false;
            // Tolerance is 1e-6 degrees per coordinate. A latitude difference of 0.0000005
            // matches, 0.000002 does not. Lists must be the same length and equal point by point
            // in order.
            if (Math.abs(ga.getLat() - gb.getLat()) > 1e-6) return false;
            if (Math.abs(ga.getLon() - gb.getLon()) > 1e-6) return false;
        }
        return true;
    }

    public void updateFile(GpxFile file) {
        if (file == null) return;
        // Group AC mode: the in-memory overlay is the source of truth for the
        // user's state (visibility/color/reversed toggles on tracks/routes,
        // visibility/priority/navigationCard toggles on waypoints). Persist
        // those bits to SharedPreferences keyed by the group id so the next
        // activation restores them.
        if (file.isGroupActive()
                || (file.getId() != null && file.getId().startsWith("group_active:"))) {
            saveGroupActiveOverrides(file);
            // Opportunistic cleanup: drop any persisted row with this id so
            // the GPX-tab list can't show it.
            if (file.getId() != null && file.getId().startsWith("group_active:")) {
                synchronized (lock) {
                    // No disk read is forced here. If the cache is not loaded yet, the cleanup is
                    // skipped.
                    if (cacheLoaded && cachedFiles != null) {
                        boolean removed = cachedFiles.removeIf(
                                f -> f != null && f.getId() != null
                                        && f.getId().equals(file.getId()));
                        if (removed) {
                            android.util.Log.i(TAG, "updateFile: opportunistic cleanup"
                                    + " of leaked group-active row id=" + file.getId());
                            persistAsync();
                        }
                    }
                }
            }
            return;
        }
        synchronized (lock) {
            ensureCacheLoaded();
            for (int i = 0; i < cachedFiles.size(); i++) {
                if (cachedFiles.get(i).getId() != null && cachedFiles.get(i).getId().equals(file.getId())) {
                    cachedFiles.set(i, file);
                    persistAsync();
                    return;
                }
            }
            // Unlike addFile, an unknown id is appended at the end rather than prepended.
            cachedFiles.add(file);
            persistAsync();
        }
    }

    private static boolean isGroupActiveFile(GpxFile file) {
        return file != null && (file.isGroupActive()
                || (file.getId() != null && file.getId().startsWith("group_active:")));
    }

    /** Persist the user-facing toggles on every track/route and waypoint of
     *  the group_active file to SharedPreferences JSON, keyed by
     *  [GROUP_OVERRIDES_KEY_PREFIX] + file id. No-op for non-group files. */
    public void saveGroupActiveOverrides(GpxFile file) {
        // Each list is stored positionally with short keys. "c" and "nm" are omitted when null, so
        // a restore leaves those values as they are.
        if (!isGroupActiveFile(file) || file.getId() == null) return;
        try {
            org.json.JSONObject root = new org.json.JSONObject();
            org.json.JSONArray tracks = new org.json.JSONArray();
            for (GpxTrack t : file.getTracks()) {
                org.json.JSONObject o = new org.json.JSONObject();
                o.put("v", t.isVisible());
                o.put("r", t.isReversed());
                if (t.getUserColor() != null) o.put("c", t.getUserColor());
                tracks.put(o);
            }
            org.json.JSONArray routes = new org.json.JSONArray();
            for (GpxRoute r : file.getRoutes()) {
                org.json.JSONObject o = new org.json.JSONObject();
                o.put("v", r.isVisible());
                o.put("r", r.isReversed());
                if (r.getUserColor() != null) o.put("c", r.getUserColor());
                routes.put(o);
            }
            org.json.JSONArray waypoints = new org.json.JSONArray();
            for (GpxWaypoint w : file.getWaypoints()) {
                org.json.JSONObject o = new org.json.JSONObject();
                o.put("v", w.isVisible());
                o.put("pr", w.isPriority());
                o.put("nc", w.isShowNavigationCard());
                o.put("nd", w.getWarningDistanceM());
                if (w.getWarningMessage() != null) o.put("nm", w.getWarningMessage());
                waypoints.put(o);
            }
            root.put("tracks", tracks);
            root.put("routes", routes);
            root.put("waypoints", waypoints);
            // apply() writes asynchronously. A read right after this call still sees the new value
            // through the same SharedPreferences instance.
            prefs.edit().putString(GROUP_OVERRIDES_KEY_PREFIX + file.getId(), root.toString()).apply();
        } catch (org.json.JSONException e) {
            android.util.Log.w(TAG, "saveGroupActiveOverrides failed: " + e.getMessage());
        }
    }

    /** Restore previously-saved track/route/waypoint toggles onto a synthesized
     *  group_active file. Indices must match — each section is only applied
     *  when its saved count equals the file's current count. */
    public void applyGroupActiveOverrides(GpxFile file) {
        if (!isGroupActiveFile(file) || file.getId() == null) return;
        String json = prefs.getString(GROUP_OVERRIDES_KEY_PREFIX + file.getId(), null);
        if (json == null) return;
        try {
            org.json.JSONObject root = new org.json.JSONObject(json);
            org.json.JSONArray tracks = root.optJSONArray("tracks");
            // Sections are applied independently. A count mismatch in one section skips only that
            // section.
            if (tracks != null && tracks.length() == file.getTracks().size()) {
                for (int i = 0; i < tracks.length(); i++) {
                    org.json.JSONObject o = tracks.optJSONObject(i);
                    if (o == null) continue;
                    GpxTrack t = file.getTracks().get(i);
                    // Missing keys fall back to visible, not reversed, not priority and no
                    // navigation card.
                    t.setVisible(o.optBoolean("v", true));
                    t.setReversed(o.optBoolean("r", false));
                    if (o.has("c")) t.setUserColor(o.optString("c", null));
                }
            }
            org.json.JSONArray routes = root.optJSONArray("routes");
            if (routes != null && routes.length() == file.getRoutes().size()) {
                for (int i = 0; i < routes.length(); i++) {
                    org.json.JSONObject o = routes.optJSONObject(i);
                    if (o == null) continue;
                    GpxRoute r = file.getRoutes().get(i);
                    r.setVisible(o.optBoolean("v", true));
                    r.setReversed(o.optBoolean("r", false));
                    if (o.has("c")) r.setUserColor(o.optString("c", null));
                }
            }
            org.json.JSONArray waypoints = root.optJSONArray("waypoints");
            if (waypoints != null && waypoints.length() == file.getWaypoints().size()) {
                for (int i = 0; i < waypoints.length(); i++) {
                    org.json.JSONObject o = waypoints.optJSONObject(i);
                    if (o == null) continue;
                    GpxWaypoint w = file.getWaypoints().get(i);
                    w.setVisible(o.optBoolean("v", true));
                    w.setPriority(o.optBoolean("pr", false));
                    w.setShowNavigationCard(o.optBoolean("nc", false));
                    // A missing "nd" keeps the waypoint's current distance.
                    w.setWarningDistanceM(o.optInt("nd", w.getWarningDistanceM()));
                    if (o.has("nm")) w.setWarningMessage(o.optString("nm", null));
                }
            }
        } catch (org.json.JSONException e) {
            android.util.Log.w(TAG, "applyGroupActiveOverrides failed: " + e.getMessage());
        }
    }

    public void reorderFile(int fromPosition, int toPosition) {
        synchronized (lock) {
            ensureCacheLoaded();
            if (fromPosition < 0 || fromPosition >= cachedFiles.size() ||
                    toPosition < 0 || toPosition >= cachedFiles.size()) {
                return;
            }
            if (fromPosition == toPosition) return;

            // toPosition is applied after the removal. Example: [A,B,C] with 0→2 gives [B,C,A].
            // Out-of-range or equal positions change nothing and are not persisted.
            GpxFile movedFile = cachedFiles.remove(fromPosition);
            cachedFiles.add(toPosition, movedFile);
            persistAsync();
        }
    }

    public void deleteFile(String fileId) {
        synchronized (lock) {
            ensureCacheLoaded();
            // Index-agnostic deletion by ID
            cachedFiles
                    .removeIf(f -> f.getId() != null && f.getId().equals(fileId));
            // Persists even when no row matched.
            persistAsync();
        }
        // Clear any cached encoded overlays for this file, outside the
        // store lock.
        if (surfaceCacheStore != null) {
            // Called outside lock, so the overlay cleanup does not hold up store readers.
            surfaceCacheStore.deleteFile(fileId);
        }
    }

    public GpxFile getFileById(String id) {
        synchronized (lock) {
            ensureCacheLoaded();
            // Returns the live cached object, not a copy. Changes to it are not persisted unless
            // they go through a mutator.
            for (GpxFile f : cachedFiles) {
                if (f.getId() != null && f.getId().equals(id))
                    return f;
            }
            return null;
        }
    }

    /**
     * Locks the requested target for progress state.
     *
     * HARD INVARIANT:
     * The GPX store may contain multiple visible files / routes / tracks.
     * No matter how many are visible, this method must ALWAYS produce only
     * one final active progress target.
     */
    public void setProgressLock(String fileId, boolean wholeFile, String specificName, boolean isRoute) {
        synchronized (lock) {
            ensureCacheLoaded();

            // First pass: wipe every progress lock found anywhere in the store.
            clearAllProgressLocksLocked();

            // A null or empty fileId only clears locks, and an unknown fileId does the same.
            if (fileId == null || fileId.isEmpty()) {
                persistAsync();
                return;
            }

            GpxFile target = null;
            for (GpxFile file : cachedFiles) {
                if (file != null && file.getId() != null && file.getId().equals(fileId)) {
                    target = file;
                    break;
                }
            }

            if (target == null) {
                persistAsync();
                return;
            }

            // Always lock the file container so the store has a single canonical active target.
            target.setProgressLocked(true);

            // The element is matched by name and only the first match is locked. If no element
            // matches, only the file is locked, which resolves as a whole-file target.
            if (!wholeFile && specificName != null && !specificName.isEmpty()) {
                if (isRoute) {
                    for (GpxRoute r : target.getRoutes()) {
                        if (r != null && specificName.equals(r.getName())) {
                            r.setProgressLocked(true);
                            break;
                        }
                    }
                } else {
                    for (GpxTrack t : target.getTracks()) {
                        if (t != null && specificName.equals(t.getName())) {
                            t.setProgressLocked(true);
                            break;
                        }
                    }
                }
            }

            persistAsync();
        }
    }

    /**
     * Clears every progress lock in the GPX store.
     */
    public void clearProgressLock() {
        synchronized (lock) {
            ensureCacheLoaded();
            // Writes only when a lock was actually cleared.
            if (clearAllProgressLocksLocked()) {
                persistAsync();
            }
        }
    }

    private boolean clearAllProgressLocksLocked() {
        boolean changed = false;

        for (GpxFile file : cachedFiles) {
            if (file == null) continue;

            if (file.isProgressLocked()) {
                file.setProgressLocked(false);
                changed = true;
            }

            for (GpxTrack t : file.getTracks()) {
                if (t != null && t.isProgressLocked()) {
                    t.setProgressLocked(false);
                    changed = true;
                }
            }

            for (GpxRoute r : file.getRoutes()) {
                if (r != null && r.isProgressLocked()) {
                    r.setProgressLocked(false);
                    changed = true;
                }
            }
        }

        return changed;
    }

    public static final class ProgressLockTarget {
        public final String fileId;
        public final boolean wholeFile;
        public final String elementName;
        public final boolean isRoute;

        public ProgressLockTarget(String fileId, boolean wholeFile, String elementName, boolean isRoute) {
            this.fileId = fileId;
            this.wholeFile = wholeFile;
            this.elementName = elementName;
            this.isRoute = isRoute;
        }
    }

    /**
     * Resolves the single canonical active progress lock currently present in the store.
     *
     * This is self-healing:
     * - If more than one lock is found, everything extra is cleared.
     * - A locked visible track wins over a locked route.
     * - Lock only matters for VISIBLE file/track/route candidates.
     * - Non-visible locked targets are self-healed away.
     */
    public ProgressLockTarget resolveProgressLock() {
        synchronized (lock) {
            ensureCacheLoaded();

            ProgressLockTarget selected = null;
            boolean changed = false;

            // Files are scanned in list order, so the first visible locked file wins. Returns null
            // when no visible file is locked.
            for (GpxFile file : cachedFiles) {
                if (file == null || !file.isProgressLocked()) continue;

                // If any file/container is not visible, it can never be an
                // effective active target, so it must not remain locked.
                if (!file.isVisible()) {
                    // Clears the file and every track and route under it, so no lock stays behind
                    // inside an invisible file.
                    changed |= clearFileProgressLockLocked(file);
                    continue;
                }

                // Keep exactly one valid visible target.
                // Once one has been selected, every extra lock anywhere else is invalid.
                if (selected != null) {
                    changed |= clearFileProgressLockLocked(file);
                    continue;
                }

                // Track candidates only matter when the file itself is visible.
                String chosenTrack = null;
                boolean foundTrack = false;
                for (GpxTrack t : file.getTracks()) {
                    if (t == null || !t.isProgressLocked()) continue;

                    // Only the first visible locked track is kept. Later locked tracks and
                    // invisible locked tracks are unlocked.
                    if (!foundTrack && t.isVisible()) {
                        chosenTrack = t.getName();
                        foundTrack = true;
                    } else {
                        t.setProgressLocked(false);
                        changed = true;
                    }
                }

                String chosenRoute = null;
                boolean foundRoute = false;
                for (GpxRoute r : file.getRoutes()) {
                    if (r == null || !r.isProgressLocked()) continue;

                    // A route is chosen only when no track was chosen, so a locked visible track
                    // always beats a locked route. Every other locked route in this file, visible
                    // or not, is cleared.
                    if (!foundRoute && !foundTrack && r.isVisible()) {
                        chosenRoute = r.getName();
                        foundRoute = true;
                        foundTrack = true;
                    } else {
                        r.setProgressLocked(false);
                        changed = true;
                    }
                }

                // The route branch also sets foundTrack, so wholeFile is true only when neither a
                // visible locked track nor a visible locked route was found. A locked visible file
                // with no valid element resolves to a whole-file target with a null element name.
                selected = new ProgressLockTarget(
                        file.getId(),
                        !foundRoute && !foundTrack,
                        foundRoute ? chosenRoute : chosenTrack,
                        foundRoute
                );
            }

            if (changed) {
                persistAsync();
            }

            return selected;
        }
    }

    private boolean clearFileProgressLockLocked(GpxFile file) {
        boolean changed = false;

        if (file.isProgressLocked()) {
            file.setProgressLocked(false);
            changed = true;
        }

        for (GpxTrack t : file.getTracks()) {
            if (t != null && t.isProgressLocked()) {
                t.setProgressLocked(false);
                changed = true;
            }
        }

        for (GpxRoute r : file.getRoutes()) {
            if (r != null && r.isProgressLocked()) {
                r.setProgressLocked(false);
                changed = true;
            }
        }

        return changed;
    }

    /**
     * Replaces an existing file entirely, keeping its position in the list.
     * Falls back to adding at the top when [fileId] is not found.
     */
    public void replaceFile(String fileId, GpxFile newFile) {
        synchronized (lock) {
            ensureCacheLoaded();
            for (int i = 0; i < cachedFiles.size(); i++) {
                if (cachedFiles.get(i).getId() != null && cachedFiles.get(i).getId().equals(fileId)) {
                    // Carry forward the router's calculated stage
                    // geometry AND instructions
                    // when the refetched row lacks them: copy from any
                    // matching old route (same name, points and profile family).
                    carryForwardCalcGeometryFromRow(newFile, cachedFiles.get(i));
                    // Swap file refs in place — keeps the row's slot.
                    cachedFiles.set(i, newFile);
                    // Drop OTHER rows that collide on hubGpxId (the cloud
                    // sync id). Same hub file refetched into a new local row
                    // would otherwise coexist with every prior refetch.
                    removeHubIdDuplicates(newFile);
                    persistAsync();
                    // Wipe cached surfaces for the REPLACED file id so they
                    // are re-rendered against the new geometry.
                    if (surfaceCacheStore != null) surfaceCacheStore.deleteFile(fileId);
                    return;
                }
            }
            // Fallback if fileId doesn't exist
            removeHubIdDuplicates(newFile);
            cachedFiles.add(0, newFile);
            persistAsync();
        }
    }

    /** Lookup helper: returns the in-memory GpxFile whose [GpxFile#getName]
     *  exactly matches [name], or null when no match. */
    public GpxFile getFileByName(String name) {
        if (name == null) return null;
        synchronized (lock) {
            ensureCacheLoaded();
            for (GpxFile f : cachedFiles) {
                if (name.equals(f.getName())) return f;
            }
            return null;
        }
    }

    /** Find a non-navigation GPX row whose {@link GpxFile#getHubGpxId()}
     *  matches [hubGpxId]. Returns null when no match. */
    public GpxFile getFileByHubGpxId(String hubGpxId) {
        if (hubGpxId == null) return null;
        synchronized (lock) {
            ensureCacheLoaded();
            for (GpxFile f : cachedFiles) {
                // Recording rows are not skipped here, only navigation rows. The first match in
                // list order is returned.
                if (f.isNavigation()) continue;
                if (hubGpxId.equals(f.getHubGpxId())) return f;
            }
            return null;
        }
    }

    /** Cloud sync helper: all non-navigation files that are linked to hub via hubGpxId. */
    public List<GpxFile> getHubSyncedFiles() {
        synchronized (lock) {
            ensureCacheLoaded();
            List<GpxFile> out = new ArrayList<>();
            for (GpxFile f : cachedFiles) {
                if (f.isNavigation()) continue;
                if (f.getHubGpxId() == null) continue;
                out.add(f);
            }
            return out;
        }
    }

    /** Cloud sync helper: delete local file linked to a hubGpxId. Returns removed file or null. */
    public GpxFile deleteFileByHubGpxId(String hubGpxId) {
        if (hubGpxId == null) return null;
        synchronized (lock) {
            ensureCacheLoaded();
            GpxFile found = null;
            for (GpxFile f : cachedFiles) {
                if (f.isNavigation()) continue;
                // Only the first matching row is removed, even if several share the hub id.
                if (hubGpxId.equals(f.getHubGpxId())) { found = f; break; }
            }
            if (found != null) {
                cachedFiles.remove(found);
                persistAsync();
                // Unlike deleteFile, the overlay cleanup here runs while lock is held.
                if (surfaceCacheStore != null) surfaceCacheStore.deleteFile(found.getId());
            }
            return found;
        }
    }

    /** Mark the store as destroyed, drop pending main-thread callbacks and
     *  shut down the disk executor. The in-memory cache is kept intact. */
    public void onDestroy() {
        // Set before removing callbacks so a runnable already dequeued still sees the flag and
        // returns.
        destroyed = true;
        // Drop any callbacks queued onto the main looper.
        mainHandler.removeCallbacksAndMessages(null);
        // Stop accepting more disk work; already-queued writes still drain.
        diskExecutor.shutdown();
    }

    // Ensure cache is loaded (shouldn't be needed if preload() was awaited,
    // but kept as a defensive fallback so accidental early reads still work).
    private void ensureCacheLoaded() {
        // Callers must hold lock. A read here blocks every other store call until it finishes.
        if (!cacheLoaded) {
            // Off-thread path is the contract; this is a fallback for callers
            // that skipped preload(). Only warn if we are on the main thread.
            if (android.os.Looper.myLooper() == android.os.Looper.getMainLooper()) {
                android.util.Log.w(TAG, "ensureCacheLoaded() called on main thread before preload()"
                        + " finished! This may cause a UI stall.", new Throwable("stack trace"));
            }

            cachedFiles = readFilesFromDisk();
            cacheLoaded = true;
        }
    }

    /** Monotonic counter used to coalesce rapid mutations: a queued write
     *  whose generation is no longer the latest is skipped, so only the
     *  newest snapshot reaches disk. */
    private final AtomicInteger persistGen = new AtomicInteger(0);

    private void persistAsync() {
        // Snapshot the current list so the disk write reflects a consistent
        // state even after subsequent mutations.
        final List<GpxFile> snapshot = new ArrayList<>(cachedFiles);
        // Callers must hold lock, since the list is copied here. The copy holds the same GpxFile
        // objects, so in-place changes made to an entry before the write runs can still reach the
        // file. The executor runs tasks one at a time in order, so a task whose generation is no
        // longer the latest is skipped: a newer task is already queued behind it and will write a
        // fresher snapshot. Example: three mutations queue generations 1, 2 and 3, and only
        // generation 3 writes.
        final int gen = persistGen.incrementAndGet();
        try {
            diskExecutor.execute(() -> {
                // Coalesce: a newer mutation was queued meanwhile, skip this snapshot
                if (gen != persistGen.get()) return;
                try {
                    writeFilesToDisk(snapshot);
                } catch (OutOfMemoryError oom) {
                    android.util.Log.e(TAG, "OOM during persistAsync — abandoning this write. files=" + snapshot.size(), oom);
                }
            });
        } catch (java.util.concurrent.RejectedExecutionException ignore) {
            // Executor already shut down by onDestroy() — fine.
        }
    }

    /** Read files from the on-disk store. Handles migration from
     *  SharedPreferences and tmp-file recovery. */
    private List<GpxFile> readFilesFromDisk() {
        // Recover from a crashed write: .tmp has data but main file is missing/empty
        if ((!dataFile.exists() || dataFile.length() == 0) && dataFileTmp.exists()
                && dataFileTmp.length() > 0) {
            // Recovery applies only when the main file is missing or empty. If the main file has
            // content, a leftover tmp file is ignored.
            if (dataFileTmp.renameTo(dataFile)) {
                Log.w(TAG, "Recovered " + dataFile.getName() + " from tmp");
            }
        }

        if (dataFile.exists()) {
            return readFilesFromFile();
        }
        // One-time migration: read from SharedPreferences if the file doesn't exist
        String json = prefs.getString(KEY_GPX_FILES, null);
        // A stored "[]" is treated like no data and falls through to the key removal below.
        if (json != null && !json.isEmpty() && !"[]".equals(json)) {
            List<GpxFile> files = parseJsonArrayString(json);
            // If the file write fails, the key is kept so migration is tried again on the next
            // load. The parsed list is returned either way.
            if (writeFilesToFile(files)) {
                // Clear SharedPreferences only after successful file write
                prefs.edit().remove(KEY_GPX_FILES).apply();
                Log.i(TAG, "Migrated " + files.size() + " GPX entries from SharedPreferences to file");
            }
            return files;
        }
        // Clean up any legacy empty key
        prefs.edit().remove(KEY_GPX_FILES).apply();
        return new ArrayList<>();
    }

    private List<GpxFile> readFilesFromFile() {
        // Stream-parse the array so we never materialize the entire GPX
        // corpus as one String. Each top-level object is handed to
        // GpxFile.fromJson.
        //
        // Per-entry isolation: a corrupt or schema-mismatched entry is
        // logged, quarantined and skipped, and parsing continues with the
        // rest. Structural failures (truncated file, broken array) are
        // caught by the outer catch blocks, which keep whatever was parsed
        // up to that point.
        List<GpxFile> files = new ArrayList<>();
        int droppedEntries = 0;
        try (FileInputStream fis = new FileInputStream(dataFile);
             InputStreamReader isr = new InputStreamReader(fis, StandardCharsets.UTF_8);
             BufferedReader br = new BufferedReader(isr, 64 * 1024);
             JsonReader reader = new JsonReader(br)) {
            // Lenient mode accepts input the strict parser would reject. A top-level value that is
            // not an array yields an empty list.
            reader.setLenient(true);
            if (reader.peek() != JsonToken.BEGIN_ARRAY) {
                return files;
            }
            reader.beginArray();
            while (reader.hasNext()) {
                JSONObject captured = null;
                try {
                    // captured is non-null only when the whole object was read. In that case the
                    // failure came from fromJson, and the raw object can be quarantined.
                    captured = streamReadJsonObject(reader);
                    files.add(GpxFile.fromJson(captured));
                } catch (Throwable entryErr) {
                    // Catches both Java exceptions and OutOfMemoryError so
                    // a single bogus entry can't propagate into a whole
                    // store wipe. Log and continue to the next entry.
                    if (captured != null) {
                        quarantineEntry(captured);
                        droppedEntries++;
                    }
                    Log.w(TAG, "Skipping unparseable GPX entry"
                            + (captured != null ? " (quarantined)" : "")
                            + ": " + entryErr.getMessage());
                    // Best-effort: when the element itself could not be read,
                    // drain it so the reader is positioned at the next entry.
                    // A fully read object has already been consumed.
                    if (captured == null) {
                        try {
                            reader.skipValue();
                        } catch (Exception skipErr) {
                            // Ignored; the next hasNext() decides whether
                            // reading can go on.
                        }
                    }
                }
            }
            reader.endArray();
        } catch (Exception e) {
            Log.e(TAG, "Failed to read GPX files from " + dataFile.getName()
                    + ": " + e.getMessage());
        } catch (OutOfMemoryError oom) {
            // Even streaming can OOM if a SINGLE GpxFile is huge. Return
            // whatever we managed to parse rather than killing the app.
            android.util.Log.e(TAG, "OOM during streaming read; returning partial"
                    + " list size=" + files.size(), oom);
        }
        if (droppedEntries > 0) {
            // Logged as ERROR because silent data loss is the worst
            // failure mode.
            Log.e(TAG, "GPX store load dropped " + droppedEntries + " entr"
                    + (droppedEntries == 1 ? "y" : "ies")
                    + " (kept " + files.size() + ") — raw JSON preserved in "
                    + QUARANTINE_FILE + ". If this fires right after an app update,"
                    + " a GpxFile schema change broke fromJson for existing rows.");
        }
        return files;
    }

    /** Append a single bad JSON entry (the raw text we captured before
     *  fromJson threw) to the quarantine file for later inspection.
     *  Best-effort: any failure here is logged and swallowed; we never
     *  block the load path on quarantine I/O. */
    private void quarantineEntry(JSONObject captured) {
        try {
            File qFile = new File(dataFile.getParentFile(), QUARANTINE_FILE);
            // Cap raw size so a runaway schema bug can't eat the user's
            // storage. Past the cap we just stop adding.
            if (qFile.length() > QUARANTINE_MAX_BYTES) {
                Log.w(TAG, "Quarantine file over size cap — entry not preserved");
                return;
            }
            // Append mode, so each load adds its failures as new lines after earlier ones.
            try (FileOutputStream fos = new FileOutputStream(qFile, true)) {
                fos.write(captured.toString().getBytes(StandardCharsets.UTF_8));
                fos.write('\n');
            }
        } catch (Throwable t) {
            Log.w(TAG, "quarantineEntry failed: " + t.getMessage());
        }
    }

    /** Build a JSONObject from the JsonReader by walking the JSON tokens
     *  recursively. */
    private static JSONObject streamReadJsonObject(JsonReader reader)
            throws IOException, JSONException {
        JSONObject obj = new JSONObject();
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            obj.put(name, streamReadJsonValue(reader));
        }
        reader.endObject();
        return obj;
    }

    private static JSONArray streamReadJsonArray(JsonReader reader)
            throws IOException, JSONException {
        JSONArray arr = new JSONArray();
        reader.beginArray();
        while (reader.hasNext()) {
            arr.put(streamReadJsonValue(reader));
        }
        reader.endArray();
        return arr;
    }

    private static Object streamReadJsonValue(JsonReader reader)
            throws IOException, JSONException {
        JsonToken token = reader.peek();
        switch (token) {
            case BEGIN_OBJECT: return streamReadJsonObject(reader);
            case BEGIN_ARRAY:  return streamReadJsonArray(reader);
            case STRING:       return reader.nextString();
            case BOOLEAN:      return reader.nextBoolean();
            case NULL:
                reader.nextNull();
                // JSONObject.NULL is the canonical "explicitly null" marker.
                return JSONObject.NULL;
            case NUMBER: {
                // JSON numbers carry no integer/float distinction at the
                // token level. Integral-looking text is tried as long first,
                // then everything falls back to double, then to the raw text.
                String s = reader.nextString();
                // Integral text becomes a Long, e.g. "12" gives 12L. Text too large for a long,
                // e.g. "99999999999999999999", fails parseLong and becomes the Double 1.0E20.
                // "1.5" and "2e3" go straight to Double.
                if (s.indexOf('.') < 0 && s.indexOf('e') < 0 && s.indexOf('E') < 0) {
                    try { return Long.parseLong(s); } catch (NumberFormatException ignored) {}
                }
                try { return Double.parseDouble(s); } catch (NumberFormatException ignored) {}
                return s;
            }
            default:
                throw new IOException("Unexpected JSON token: " + token);
        }
    }

    /** Parse a JSON array string into a list of GpxFile objects.
     *  Used only during migration from SharedPreferences. */
    private List<GpxFile> parseJsonArrayString(String json) {
        List<GpxFile> files = new ArrayList<>();
        try {
            JSONArray jsonArray = new JSONArray(json);
            for (int i = 0; i < jsonArray.length(); i++) {
                // One bad entry throws and stops the loop. Only the entries before it are
                // returned.
                files.add(GpxFile.fromJson(jsonArray.getJSONObject(i)));
            }
        } catch (JSONException e) {
            Log.e(TAG, "Failed to parse GPX JSON: " + e.getMessage());
        }
        return files;
    }


    /**
     * Atomic write: writes to a tmp file first, then renames over the actual file.
     * If a crash occurs mid-write, the tmp file is incomplete but the original
     * remains intact.
     *
     * Streams {@link GpxFile#toJson()} entry-by-entry into a single big
     * array, so only one entry's JSON string is held at a time. The output
     * format is a JSON array of GpxFile objects.
     */
    private boolean writeFilesToFile(List<GpxFile> files) {
        try {
            // Stream-write directly to the tmp file via a BufferedWriter +
            // OutputStreamWriter on top of FileOutputStream, so the full
            // array is never built as one in-memory String. Each entry's
            // String is short-lived (GC-eligible the moment write() returns).
            try (FileOutputStream fos = new FileOutputStream(dataFileTmp);
                 OutputStreamWriter osw = new OutputStreamWriter(fos, StandardCharsets.UTF_8);
                 BufferedWriter bw = new BufferedWriter(osw, 16 * 1024)) {
                bw.write('[');
                boolean first = true;
                for (GpxFile file : files) {
                    String encoded;
                    try {
                        // An entry whose toJson throws is left out of the file but stays in the
                        // cache.
                        encoded = file.toJson().toString();
                    } catch (JSONException e) {
                        Log.w(TAG, "Skipping unserializable GPX entry: " + e.getMessage());
                        continue;
                    }
                    // The comma is written only after the first written entry, so skipped entries
                    // never leave a stray comma.
                    if (!first) bw.write(',');
                    bw.write(encoded);
                    first = false;
                }
                bw.write(']');
                bw.flush();
                // Force the tmp file to disk BEFORE the rename so a power
                // loss between write() returning and rename can't leave us
                // with a renamed-but-empty .json file.
                fos.getFD().sync();
            }
            // Atomic rename (same filesystem guaranteed for files in same dir)
            if (!dataFileTmp.renameTo(dataFile)) {
                // Last-resort fallback: rename failed (unusual — same dir,
                // same filesystem). Try delete-then-rename. If that also
                // fails, abort and clean up the tmp file (unless it is now the
                // only copy) so we don't accumulate orphans across crashes.
                if (dataFile.exists() && !dataFile.delete()) {
                    Log.w(TAG, "Could not delete old " + dataFile.getName());
                }
                if (!dataFileTmp.renameTo(dataFile)) {
                    Log.e(TAG, "Could not rename tmp to " + dataFile.getName());
                    // The tmp file is removed only while the old main file still exists, so the
                    // next read's recovery step cannot rename stale content over it. If the main
                    // file is gone, the tmp file is kept for that recovery step.
                    if (dataFile.exists()) {
                        dataFileTmp.delete();
                    }
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Failed to write GPX files: " + e.getMessage());
            // Any write failure leaves the existing main file as it was.
            dataFileTmp.delete();
            return false;
        }
    }

    /**
     * The write result is ignored here. A failed background write leaves the previous file as it
     * was.
     */
    private void writeFilesToDisk(List<GpxFile> filesSnapshot) {
        writeFilesToFile(filesSnapshot);
    }
}
