/*
 * Builds the roadbook screen: a journey column of instruments placed above or beside a viewer that
 * shows either a PDF roadbook or a scrolling OpenRally entry list, with a notes drawing layer and
 * a settings overlay stacked on top. loadFile and loadGenerated close any previous session, build
 * a new one and wire its change listener, so each entry change updates the instruction panel,
 * chrono, voice callouts and the results trigger. onLocationUpdate passes every fix to the trip
 * counter, the off-course check and the session, then pushes validation and penalty figures and
 * raises alerts. Per-roadbook rules decide whether the map track, rider position, radii,
 * auto-follow, voice and chrono are used. List scroll and PDF page/zoom state are saved under a
 * per-roadbook key on pause and restored on resume or load.
 */
package com.renvaren.dmdplayground.roadbook;

import android.content.Context;
import android.content.res.Configuration;
import android.location.Location;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renvaren.dmdplayground.R;
import com.renvaren.dmdplayground.map.HeadingSensorFusion;
import com.renvaren.dmdplayground.roadbook.openrally.OpenRallyDetector;
import com.renvaren.dmdplayground.roadbook.openrally.OpenRallyEntry;
import com.renvaren.dmdplayground.roadbook.openrally.OpenRallyParser;
import com.renvaren.dmdplayground.roadbook.openrally.OpenRallyRoadbook;
import com.renvaren.dmdplayground.roadbook.openrally.RoadbookRules;
import com.renvaren.dmdplayground.utils.AppTheme;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.FontCache;
import com.renvaren.dmdplayground.utils.Themeable;
import com.renvaren.dmdplayground.utils.UnitUtils;

import java.io.File;
import java.io.FileInputStream;
import java.util.List;

/**
 * Top-level roadbook module. Hosts the instruction panel and the viewer
 * (PDF or OpenRally list), loads roadbook files into a session and forwards
 * every Location update to the active session.
 */
public class roadbook implements Themeable {

    /**
     * Instrument keys shared by {@link RoadbookPrefs} and {@link RoadbookInstructionView}.
     * These identify the individual panels in the journey column.
     */
    static final String[] INSTRUMENT_KEYS = {
            "speed",
            "heading",
            "waypoint",
            "hazard",
            "zone",
            "next",
            "validation",
            "penalty",
            "chrono",
    };

    // All colors below are read live from AppTheme — see loadThemeColors() /
    // applyTheme().
    private int COLOR_CONTAINER_BG;
    /**
     * Set only by loadThemeColors; used for the empty-state label text.
     */
    private int COLOR_EMPTY_TEXT;
    /**
     * Set only by loadThemeColors; read when showLoadFailed builds its message view, so a theme
     * switch affects only failure messages shown later.
     */
    private int COLOR_FAIL_TEXT;

    /**
     * Runs in the constructor before createLayout reads these colors, and again from applyTheme so
     * a theme switch re-resolves them.
     */
    private void loadThemeColors() {
        COLOR_CONTAINER_BG = AppTheme.background();
        COLOR_EMPTY_TEXT   = AppTheme.dyn(0xFFAFC4D4, AppTheme.textSecondary());
        COLOR_FAIL_TEXT    = AppTheme.dyn(0xFFFF5722, AppTheme.danger());
    }

    /**
     * Used for building views, reading resources and strings, locating the cache directory and
     * starting share activities.
     */
    private final Context          context;
    private final RoadbookPrefs   prefs;
    private final RoadbookTripCounter tripCounter;
    private RoadbookInstructionView instructionView;
    private FrameLayout      viewerContainer;
    /**
     * Built with performAction as its callback, so every dispatched RoadbookAction ends up in the
     * switch there; onPause calls stopRepeat on it.
     */
    private final RoadbookActionDispatcher actionDispatcher;

    private LinearLayout rootLayout;

    /**
     * Holds either a PdfRoadbookSession or an OpenRallyRoadbookSession, or null when nothing is
     * loaded; every load path closes the old session before replacing it.
     */
    private RoadbookSession currentSession;
    /**
     * The most recently built OpenRally list; paperScrollBy checks it is still a child of
     * viewerContainer before scrolling it.
     */
    private OpenRallyListView   listView;

    private TextView       emptyLabel;
    /**
     * True in split mode; applyOrientation then uses the stacked layout even in landscape.
     */
    private boolean        forcePortrait = false;

    private RoadbookSettingsOverlay settingsOverlay;
    private Runnable tripEditRequestListener;
    private AdjustTripRequestListener adjustTripRequestListener;
    private AlertHook alertHook;
    private LoadHook  loadHook;

    /** Display name of the loaded roadbook, or null when none is loaded. */
    private String loadedDisplayName;

    // Last seen counters, used to detect changes between location updates.
    private int lastValidatedCount = -1;
    /**
     * These start at -1 after each load, so the first location update always counts as a change
     * and refreshes the list without firing waypointValidated.
     */
    private int lastMissedCount    = -1;
    private int lastRevealedCount  = -1;

    // Chrono auto-run: leaving the DSS card resets and starts the chrono;
    // the ASS card stops it.
    private int     dssIndex = -1;
    /**
     * Entry index whose chrono effect is a stop; showOpenRally falls back to the last entry when
     * no ASS entry exists.
     */
    private int     assIndex = -1;
    /**
     * Latched true so the chrono auto-start happens at most once per loaded roadbook, even if the
     * index moves back and forth across dssIndex.
     */
    private boolean chronoSectionStarted   = false;
    private boolean chronoSectionStopped   = false;
    /**
     * Latched true after the results listener has been triggered by reaching the last entry, so it
     * opens once per load.
     */
    private boolean resultsAutoOpened      = false;

    /**
     * Latched off-course state; it is what makes offCourse(true) and offCourse(false) fire only on
     * transitions rather than on every fix.
     */
    private boolean offCourseActive = false;

    private Runnable         resultsRequestListener;

    /**
     * Track points as used by minDistanceToTrackM: element 0 is latitude and element 1 is
     * longitude, in degrees.
     */
    private List<double[]>       currentTrack;
    private RoadbookRules        currentRules;

    // ---- Manual scroll vs auto-follow ----
    private static final long FOLLOW_AUTO_RESUME_MS = 12_000L;
    /**
     * While true, entry changes move the list marker without scrolling, so a rider reading ahead
     * is not yanked back.
     */
    private boolean  followPaused = false;
    private final android.os.Handler followHandler =
            new android.os.Handler(android.os.Looper.getMainLooper());
    /**
     * Kept as one Runnable instance so removeCallbacks can cancel exactly the pending auto-resume
     * posted by pauseFollowForManualScroll.
     */
    private final Runnable autoResumeFollow = this::resumeFollow;

    private android.widget.TextView followResumePill;

    /**
     * Root returned by getView; rootLayout fills it and the settings overlay is added on top of
     * it.
     */
    private FrameLayout rootFrame;
    /**
     * True only while the map hook is drawing this roadbook's track; cleared whenever the track is
     * removed.
     */
    private boolean mapTrackShown;
    private MapTrackHook mapTrackHook;
    private RoadbookNotesOverlay notesOverlay;
    private RoadbookNotesToolbar notesToolbar;
    private boolean notesMode;
    /**
     * Persistence key shared by notes strokes, PDF view state and list scroll; null means none of
     * these are saved or restored.
     */
    private String currentNotesKey;
    private RoadbookNotesStore notesStore;
    /**
     * Set only through setNotesIdentity and read by both key computations, so it stays in effect
     * for every later load until setNotesIdentity is called again.
     */
    private String pendingHubRoadbookId;

    private NavToPointHook navToPointHook;

    /**
     * Order matters here: theme colors must exist before createLayout uses them, and createLayout
     * creates instructionView, which every listener registration below needs.
     */
    public roadbook(Context context) {
        this.context = context;
        prefs = new RoadbookPrefs(context);
        tripCounter = new RoadbookTripCounter(context);
        notesStore = new RoadbookNotesStore(context);
        // The dispatcher calls back into performAction, which reads prefs and tripCounter, both
        // assigned just above.
        actionDispatcher = new RoadbookActionDispatcher(prefs, this::performAction);
        loadThemeColors();
        rootLayout = createLayout();
        rootFrame = new FrameLayout(context);
        rootFrame.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // rootLayout is added first so any overlay added later to rootFrame draws above it.
        rootFrame.addView(rootLayout, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Swipe or tap corrections from the instruction panel go straight to the trip counter as
        // kilometre deltas.
        instructionView.setTripAdjustListener(new RoadbookInstructionView.TripAdjustListener() {
            @Override public void onTotalAdjust(float deltaKm) {
                tripCounter.adjustTotalKm(deltaKm);
            }
            @Override public void onPartialAdjust(float deltaKm) {
                tripCounter.adjustPartialKm(deltaKm);
            }
        });
        // Pushes every pref-driven toggle before the panel is first shown; this also calls
        // applyHideInstruments, which relies on the layout params set in createLayout.
        applyPrefsFromSettings();
        // From here on every trip counter change is mirrored onto the panel's total and partial
        // readouts.
        tripCounter.setListener((totalKm, partialKm) -> instructionView.setTripValues(totalKm, partialKm));
        // The field is read at tap time, so a listener registered after construction still takes
        // effect; with none registered the tap does nothing.
        instructionView.setOnTripCardTap(() -> {
            Runnable listener = tripEditRequestListener;
            if (listener != null) listener.run();
        });
        instructionView.setOnResultsTap(this::showResults);
        // Same late-binding pattern: the hook is read on each request and a null hook silently
        // ignores it.
        instructionView.setOnNavToPointListener((lat, lon) -> {
            NavToPointHook hook = navToPointHook;
            if (hook != null) hook.navigateTo(lat, lon);
        });
        instructionView.setOnAddNotesTap(this::enterNotesMode);
        instructionView.setOnClearNotesTap(this::clearAllNotes);
        // Remember the last opened file so restorePendingFile() can reopen it.
        pendingRestorePath = prefs.getLastFilePath();
    }

    /**
     * Host callback fired at the start of every load or unload, before any validation of the
     * input.
     */
    public interface LoadHook { void onRoadbookLoadStarted(); }
    public void setLoadHook(LoadHook hook) { this.loadHook = hook; }
    /**
     * Called by loadFile, loadGenerated and unloadRoadbook before their checks, so it fires even
     * when the load then fails.
     */
    private void fireLoadStarted() { if (loadHook != null) loadHook.onRoadbookLoadStarted(); }


    /**
     * Host callback that receives a navigation target chosen in the instruction panel.
     */
    public interface NavToPointHook {
        /** Navigate toward (lat, lon). */
        void navigateTo(double lat, double lon);
    }

    public void setNavToPointHook(NavToPointHook hook) {
        this.navToPointHook = hook;
    }

    /**
     * Host callback that draws or removes the roadbook track and toggles the rider marker;
     * showOpenRally passes the book's track and its track breaks.
     */
    public interface MapTrackHook {
        /** Draw the supplied track on the map with optional gap breaks. */
        void showTrack(List<double[]> points, List<Integer> skipAfter);
        /** Remove any currently drawn track from the map. */
        void clearTrack();

        /** Hide/show the rider's position indicator while a roadbook is
         *  loaded. Set false when the roadbook's rules forbid showing
         *  the position. */
        void setPositionVisible(boolean visible);
    }

    public void setMapTrackHook(MapTrackHook hook) { this.mapTrackHook = hook; }

    /** Display name for the roadbook title bar, or null when none loaded. */
    public String getLoadedRoadbookName() { return loadedDisplayName; }

    /** False when the loaded roadbook's rules say the map must not appear. */
    public boolean isMapAllowedByRules() {
        // With no rules block the map is allowed; otherwise the rules decide.
        return currentRules == null || currentRules.isAllowMap();
    }

    /** True when the map currently shows this roadbook's route. */
    public boolean isMapTrackShown() { return mapTrackShown; }

    /**
     * Also turns the rider marker back on, because showOpenRally may have hidden it for the
     * previous roadbook.
     */
    private void clearMapTrack() {
        if (mapTrackHook != null) {
            mapTrackHook.clearTrack();
            mapTrackHook.setPositionVisible(true);  // restore default
        }
        mapTrackShown = false;
    }

    /**
     * Strips the last extension: "stage1.gpx" gives "stage1", "a.b.pdf" gives "a.b", and ".gpx"
     * keeps the whole name because the dot is at index 0.
     */
    private static String displayNameFor(java.io.File file) {
        if (file == null) return null;
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /**
     * Clears both the in-memory and the persisted last path first, so neither restorePendingFile
     * nor the next launch reopens this roadbook.
     */
    public void unloadRoadbook() {
        // Also clear the remembered file so it isn't restored on next start.
        pendingRestorePath = null;
        prefs.setLastFilePath(null);
        fireLoadStarted();

        if (currentSession != null) {
            currentSession.close();
            currentSession = null;
        }
        currentTrack = null;
        currentRules = null;
        // Sends a matching "back on course" to the host before dropping the latch, so an
        // off-course alert is not left on screen.
        if (offCourseActive && alertHook != null) alertHook.offCourse(false);
        offCourseActive = false;
        showEmptyState();
    }

    /**
     * Auto-load the roadbook that was open when the app last exited.
     * Only acts once per pending path.
     */
    private String pendingRestorePath;
    /**
     * One-shot: the field is cleared before anything else, so a second call does nothing; loadFile
     * and loadGenerated also clear it, so a user load made first wins over the restore.
     */
    public void restorePendingFile() {
        String path = pendingRestorePath;
        pendingRestorePath = null;
        if (path == null) return;
        java.io.File f = new java.io.File(path);
        // A path that is no longer a regular file drops the stored pref instead of showing a load
        // failure.
        if (f.isFile()) loadFile(f);
        else prefs.setLastFilePath(null);   // file is gone — drop stale pref
    }

    public RoadbookTripCounter getTripCounter()       { return tripCounter; }
    public RoadbookInstructionView getInstructionView(){ return instructionView; }

    /**
     * Reads the live configuration, so the answer changes after rotation without any cached state.
     */
    private boolean isPortrait() {
        return context.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * Creates instructionView, viewerContainer and emptyLabel, which later methods assume are
     * non-null.
     */
    private LinearLayout createLayout() {
        LinearLayout layout = new LinearLayout(context);
        layout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        // In dark theme no background is set here; applyTheme later sets it explicitly for both
        // themes.
        if (AppTheme.isLight()) layout.setBackgroundColor(COLOR_CONTAINER_BG);

        // Instruction panel — same component used for both orientations.
        instructionView = new RoadbookInstructionView(context);
        // Manual previous/next moves the session and also pauses auto-follow, exactly as a drag on
        // the list does.
        instructionView.setNavListener(new RoadbookInstructionView.NavListener() {
            @Override public void onPrev() {
                if (currentSession == null) return;
                currentSession.previous();
                pauseFollowForManualScroll();
            }
            @Override public void onNext() {
                if (currentSession == null) return;
                currentSession.next();
                pauseFollowForManualScroll();
            }
        });

        viewerContainer = new FrameLayout(context);

        emptyLabel = new TextView(context);
        emptyLabel.setGravity(Gravity.CENTER);
        emptyLabel.setTextColor(COLOR_EMPTY_TEXT);
        emptyLabel.setTextSize(DisplayUtils.sp(15));
        emptyLabel.setTypeface(FontCache.getRegular(context));
        FontCache.applySharpRendering(emptyLabel);
        // Two localized lines joined by a newline: the empty-state message and a hint.
        emptyLabel.setText(context.getString(R.string.roadbook_empty_state)
                + "\n" + context.getString(R.string.roadbook_empty_hint));

        // Must run after instructionView and viewerContainer exist, since it attaches both to the
        // layout.
        applyOrientation(layout);
        // Needs viewerContainer, emptyLabel and instructionView, all created above.
        showEmptyState();
        return layout;
    }

    /**
     * Stack vertically (instruction panel on top, viewer filling
     * the rest) or side by side, based on current device orientation.
     */
    private void applyOrientation(LinearLayout layout) {
        // Both children are detached from any old parent first, because adding a view that still
        // has a parent throws IllegalStateException.
        layout.removeAllViews();
        if (instructionView.getParent() != null) {
            ((android.view.ViewGroup) instructionView.getParent())
                    .removeView(instructionView);
        }
        if (viewerContainer.getParent() != null) {
            ((android.view.ViewGroup) viewerContainer.getParent())
                    .removeView(viewerContainer);
        }

        // Split mode forces the portrait (stacked) layout.
        if (isPortrait() || forcePortrait) {
            layout.setOrientation(LinearLayout.VERTICAL);

            // Stacked layout: the panel gets a fixed 180 dp height and the viewer's weight of 1
            // takes all remaining height.
            LinearLayout.LayoutParams instrParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, DisplayUtils.dp(180));
            instructionView.setLayoutParams(instrParams);
            layout.addView(instructionView);

            LinearLayout.LayoutParams viewParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f);
            viewerContainer.setLayoutParams(viewParams);
            layout.addView(viewerContainer);
        } else {
            layout.setOrientation(LinearLayout.HORIZONTAL);

            // Side-by-side layout with weights 1 and 3, so the panel takes a quarter of the width
            // and the viewer three quarters.
            LinearLayout.LayoutParams instrParams = new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.MATCH_PARENT, 1f);
            instructionView.setLayoutParams(instrParams);
            layout.addView(instructionView);

            LinearLayout.LayoutParams viewParams = new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.MATCH_PARENT, 3f);
            viewerContainer.setLayoutParams(viewParams);
            layout.addView(viewerContainer);
        }
    }

    /** Drop viewer-bound UI refs whose views are about to be removed. */
    private void teardownNotes() {
        // Only drops references and mode; the views themselves go when the caller clears
        // viewerContainer.
        notesMode = false;
        notesOverlay = null;
        notesToolbar = null;
        currentNotesKey = null;
    }

    /**
     * Used for both the initial state and unloads; it clears the display name and map track so
     * getters and the map match the empty viewer.
     */
    private void showEmptyState() {
        teardownNotes();
        loadedDisplayName = null;
        clearMapTrack();
        viewerContainer.removeAllViews();
        // The label may still be attached from an earlier call, so it is detached before being
        // re-added.
        if (emptyLabel.getParent() != null) {
            ((android.view.ViewGroup) emptyLabel.getParent()).removeView(emptyLabel);
        }
        viewerContainer.addView(emptyLabel, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        instructionView.setEmpty();
    }

    /** Load a roadbook file — GPX (OpenRally) or PDF. */
    public void loadFile(File file) {
        // A user load cancels any pending restore, so a later restorePendingFile call cannot
        // replace this file.
        pendingRestorePath = null;
        fireLoadStarted();
        // A null or missing file behaves like an unload, except that the remembered path is kept.
        if (file == null || !file.isFile()) {
            if (currentSession != null) {
                currentSession.close();
                currentSession = null;
            }
            showEmptyState();
            return;
        }

        // Defensive guard: refuse cleanly when memory is low.
        if (!com.renvaren.dmdplayground.utils.MemoryGuard.okToLoad(context)) {
            android.util.Log.w("Roadbook", "loadFile refused due to low memory (headroom="
                    + com.renvaren.dmdplayground.utils.MemoryGuard.headroomMB() + " MB): "
                    + file.getName());
            // A refused load still closes the old session, leaving the empty state rather than the
            // previous roadbook.
            if (currentSession != null) {
                currentSession.close();
                currentSession = null;
            }
            showEmptyState();
            return;
        }

        // The old session is closed before the new one is opened so only one session is ever
        // active.
        if (currentSession != null) {
            currentSession.close();
            currentSession = null;
        }

        // Remember this roadbook so it reloads when the app next opens
        prefs.setLastFilePath(file.getAbsolutePath());

        // The extension check is case-insensitive, so "ROUTE.PDF" opens as a PDF; every other file
        // goes to openOpenRally, where a parse error or zero entries shows the load-failed
        // message.
        String name = file.getName().toLowerCase();
        if (name.endsWith(".pdf")) {
            openPdf(file);
        } else if (OpenRallyDetector.isOpenRally(file)) {
            openOpenRally(file);
        } else {
            openOpenRally(file);
        }
    }

    // ---- PDF ----
    private RoadbookPdfView pdfView;

    /**
     * Called only after loadFile has closed the previous session, so on failure currentSession
     * stays null.
     */
    private void openPdf(File file) {
        PdfRoadbookSession session = new PdfRoadbookSession(file);
        // A PDF with no pages is treated as a failed load.
        if (session.getTotalCount() <= 0) {
            showLoadFailed();
            return;
        }
        currentSession = session;
        loadedDisplayName = displayNameFor(file);
        clearMapTrack();

        // A fresh viewer is created on every PDF load; the previous one is discarded with
        // viewerContainer's children below.
        pdfView = new RoadbookPdfView(context);
        // Viewer page changes update the instruction panel, and the session
        // only while it is still the current one.
        pdfView.setPageListener((page, total) -> {
            // The panel's page indicator is updated for every page change, including ones from a
            // session that is no longer current.
            instructionView.setPdfPage(page, total);
            // An earlier viewer's listener still holds its own session; this identity check stops
            // it from moving a session that has been replaced.
            if (currentSession != session) return;
            session.goTo(page);
        });
        // Reverse direction: session.previous/next keeps pdfView's scroll in
        // sync with the entry.
        // Skip if pdfView is already on that page (avoids feedback on swipes).
        session.setOnChangeListener(page -> {
            // Called when the session moves, for example through onPrev/onNext or
            // advanceToLocation.
            instructionView.setPdfPage(page, session.getTotalCount());
            // Jumping only when the viewer is on a different page breaks the loop viewer → goTo →
            // listener → jumpTo that would otherwise follow every swipe.
            if (pdfView != null && pdfView.getPdfView().getCurrentPage() != page) {
                pdfView.jumpTo(page);
            }
        });
        // A PDF has no notes overlay, so enterNotesMode does nothing while a PDF is shown.
        teardownNotes();
        viewerContainer.removeAllViews();
        viewerContainer.addView(pdfView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        instructionView.setMode(RoadbookInstructionView.Mode.PDF);

        // The key is null when no hub id is set and the file cannot be digested; then no view
        // state is restored or saved.
        String key = computePdfKey(file);
        currentNotesKey = key;
        // With saved state the viewer reopens at the stored page, zoom, pan and view size;
        // otherwise it starts at page 0.
        if (prefs.hasPdfViewState(key)) {
            pdfView.loadFileWithState(file,
                    prefs.getPdfPage(key),
                    prefs.getPdfZoom(key),
                    prefs.getPdfXOff(key),
                    prefs.getPdfYOff(key),
                    prefs.getPdfViewW(key),
                    prefs.getPdfViewH(key));
        } else {
            pdfView.loadFile(file, 0);
        }
        // Paper inversion is applied after loading so the new viewer matches the current pref.
        pdfView.setNightMode(prefs.isInvertPaper());
        instructionView.setPdfPage(0, session.getTotalCount());
    }

    /**
     * PDF viewer key for zoom/pan state. Hub-downloaded roadbooks key on
     * "hub_&lt;roadbookId&gt;"; hand-loaded PDFs fall back to an md5 of the
     * file bytes — same scheme used for OpenRally notes.
     */
    private String computePdfKey(java.io.File file) {
        // Hub ids are trimmed, so an id of " 42 " gives the key "hub_42"; a blank id falls through
        // to the file digest.
        if (pendingHubRoadbookId != null && !pendingHubRoadbookId.trim().isEmpty()) {
            return "hub_" + pendingHubRoadbookId.trim();
        }
        if (file != null && file.isFile()) {
            String md5 = md5OfFile(file);
            if (md5 != null) return "file_" + md5;
        }
        return null;
    }

    // ---- OpenRally / GPX ----

    private void openOpenRally(File file) {
        // Any exception while reading or parsing, not only I/O errors, ends in the load-failed
        // view.
        OpenRallyRoadbook book;
        try (FileInputStream in = new FileInputStream(file)) {
            book = OpenRallyParser.parse(in);
            // The source file later supplies the display name, the notes key and the CSV export
            // name.
            book.setSourceFile(file);
        } catch (Exception e) {
            showLoadFailed();
            return;
        }
        if (book.getEntryCount() == 0) {
            showLoadFailed();
            return;
        }
        showOpenRally(book);
    }

    /** Load a roadbook that was generated in memory. */
    public void loadGenerated(OpenRallyRoadbook book) {
        // Like loadFile, a generated load cancels any pending restore and announces the load
        // first.
        pendingRestorePath = null;
        fireLoadStarted();
        // A null or empty generated book closes the current session and shows the failure message.
        if (book == null || book.getEntryCount() == 0) {
            if (currentSession != null) {
                currentSession.close();
                currentSession = null;
            }
            showLoadFailed();
            return;
        }
        if (currentSession != null) {
            currentSession.close();
            currentSession = null;
        }
        // Generated roadbooks aren't keyed by a file path, so don't persist a
        // stale path (avoids re-opening some unrelated file on next launch).
        prefs.setLastFilePath(null);
        // Shares the same setup as file loads; without a source file the display name falls back
        // to a localized generic name.
        showOpenRally(book);
    }

    private void showOpenRally(OpenRallyRoadbook book) {
        // Installs the new session before wiring anything, so callbacks created below see it as
        // current.
        OpenRallyRoadbookSession session = new OpenRallyRoadbookSession(book);
        currentSession = session;
        loadedDisplayName = book.getSourceFile() != null
                ? displayNameFor(book.getSourceFile())
                : context.getString(R.string.roadbook_generated_name);

        // A new list view is built per load and configured with the current split, decimal and
        // night prefs before the roadbook is set.
        listView = new OpenRallyListView(context);
        listView.setForcePortrait(forcePortrait);
        listView.setDecimalPrefs(prefs.isTotalSingleDecimal(), prefs.isPartialSingleDecimal());
        listView.setNightMode(prefs.isInvertPaper());
        listView.setRoadbook(book);
        // The provider reads the live session on each call, so refreshValidation shows the latest
        // states without rebuilding the list.
        listView.setValidationProvider(new OpenRallyListView.ValidationProvider() {
            @Override public OpenRallyRoadbookSession.ValidationState stateFor(int i) {
                return session.getValidationState(i);
            }
            @Override public boolean isRevealed(int i) {
                return session.isRevealed(i);
            }
        });
        // The list starts at the first entry; a saved scroll position is applied later by
        // restoreSavedScrollOnLoad.
        listView.setCurrentIndex(0);
        listView.setOnAdjustTripListener(this::requestAdjustTrip);

        // Reset alert state for the new roadbook.
        lastValidatedCount = -1;
        lastMissedCount    = -1;
        lastRevealedCount  = -1;
        // Clearing this allows the results overlay to auto-open again for the new roadbook.
        resultsAutoOpened  = false;

        // Locate DSS (chrono reset+start) and ASS (chrono stop) indexes.
        dssIndex = -1;
        assIndex = -1;
        chronoSectionStarted = false;
        chronoSectionStopped = false;
        // Takes the first DSS and the last ASS; for types WP, DSS, WP, DSS, ASS, WP, ASS this
        // gives dssIndex 1 and assIndex 6.
        for (int i = 0; i < book.getEntryCount(); i++) {
            com.renvaren.dmdplayground.roadbook.openrally.OpenRallyWaypointType t =
                    book.getEntry(i).getType();
            if (t == com.renvaren.dmdplayground.roadbook.openrally.OpenRallyWaypointType.DSS
                    && dssIndex < 0) dssIndex = i;
            if (t == com.renvaren.dmdplayground.roadbook.openrally.OpenRallyWaypointType.ASS)
                assIndex = i;
        }
        // Fallbacks: with no DSS the chrono starts when entry 0 is left; with no ASS it stops on
        // the last entry.
        if (dssIndex < 0) dssIndex = 0;            // chrono just starts from the first card
        if (assIndex < 0) assIndex = book.getEntryCount() - 1;

        // Apply per-roadbook decoration rules. null = no rules block in
        // metadata → fall back to "everything enabled" defaults.
        currentRules = book.getRules();
        // Radii are shown by default when there are no rules.
        instructionView.setRadiiAllowed(currentRules == null || currentRules.isShowRadii());
        // Navigation to a point is the opposite: it is allowed only when a rules block exists and
        // permits it.
        instructionView.setNavToPointAllowed(
                currentRules != null && currentRules.isAllowNavPoint());

        // Push the parsed track to the map when the rules allow showing the path.
        currentTrack = book.getTrack();
        // Any off-course alert from the previous roadbook is cleared before the new track replaces
        // it.
        if (offCourseActive && alertHook != null) alertHook.offCourse(false);
        offCourseActive = false;
        if (mapTrackHook != null) {
            // With no rules a track is shown whenever the book has one; with rules it also needs
            // both map and path allowed, so a rules block that allows the map but not the path
            // gets clearTrack.
            mapTrackShown = book.hasTrack()
                    && (currentRules == null
                        || (currentRules.isAllowMap() && currentRules.isShowPath()));
            if (mapTrackShown)
                mapTrackHook.showTrack(book.getTrack(), book.getTrackBreaks());
            else
                mapTrackHook.clearTrack();
            // Hide the rider's position indicator when the rules disallow the
            // map or the position. The path visibility is governed separately
            // by mapTrackShown above.
            boolean occulted = currentRules != null
                    && (!currentRules.isAllowMap() || !currentRules.isShowPosition());
            // The marker is hidden when rules exist and forbid either the map or the position;
            // with no rules it stays visible.
            mapTrackHook.setPositionVisible(!occulted);
        }

        // Runs on every session index change; notesMode, followPaused and the rules are read on
        // each call, so changes to them take effect at the next move.
        session.setOnChangeListener(index -> {
            // In follow mode keep the rolling list centred; otherwise just
            // move the marker without scrolling.
            // Position-following only runs when autoFollow is enabled AND the
            // roadbook's rules allow it.
            if (!notesMode && !followPaused && autoFollowActive()) {
                // Centres the list on the current entry only when auto-follow is active and not
                // paused; in notes mode the list holds still so drawn strokes stay over their
                // rows.
                listView.setCurrentIndex(index, true);
            } else {
                listView.setCurrentIndex(index, false);
            }
            // The panel always tracks the session index, even when the list is not scrolled to it.
            OpenRallyEntry entry = book.getEntry(index);
            instructionView.setEntry(entry);
            instructionView.setWaypointCounter(index, book.getEntryCount());

            // Refresh zone, next-waypoint and validation status.
            pushRoadbookExtras(session);

            // Per-entry voice callout. Description-first, name fallback. Spoken
            // through the AlertHook; without a hook nothing is spoken.
            if (alertHook != null && currentRules != null && currentRules.isVoice()) {
                // Voice needs both a hook and a rules block with voice on. The trimmed description
                // is preferred, then the trimmed name; if both are blank nothing is spoken.
                OpenRallyEntry entryForVoice = book.getEntry(index);
                if (entryForVoice != null) {
                    String line = (entryForVoice.getDescription() != null
                            && !entryForVoice.getDescription().trim().isEmpty())
                            ? entryForVoice.getDescription().trim()
                            : (entryForVoice.getName() != null
                                ? entryForVoice.getName().trim() : "");
                    if (!line.isEmpty()) alertHook.speakNote(line);
                }
            }

            // Chrono auto: only if enabled. Per-roadbook rule overrides the
            // global default if specified; falls back to the global pref
            // otherwise.
            boolean chronoEnabled = (currentRules != null) ? currentRules.isChrono()
                    : prefs.isAutoChrono();
            // The rules' chrono flag wins when a rules block exists, even if it is off while the
            // global pref is on.
            if (chronoEnabled) {
                // Run once when DSS is left behind (scrolling back/forward
                // inside the DSS region must not restart the chrono).
                if (!chronoSectionStarted && index > dssIndex) {
                    // With dssIndex 1, arriving at index 1 does nothing and index 2 resets and
                    // starts the chrono; returning to 1 and leaving again does not restart it,
                    // because the flag stays latched.
                    chronoSectionStarted = true;
                    instructionView.chronoAutoReset();
                    instructionView.chronoAutoStart();
                }
                if (!chronoSectionStopped && index >= assIndex) {
                    // The stop fires on reaching the ASS index itself, not on leaving it, and only
                    // once per load.
                    chronoSectionStopped = true;
                    instructionView.chronoAutoStop();
                }
            }
            // Auto-open results once the last entry is reached.
            if (index >= book.getEntryCount() - 1 && !resultsAutoOpened) {
                // With 10 entries, reaching index 9 triggers the results listener once; stepping
                // back and forward again does not reopen it.
                resultsAutoOpened = true;
                showResults();
            }
        });

        // This also removes a visible follow pill; showFollowPill re-attaches it when next shown.
        viewerContainer.removeAllViews();
        // A new roadbook starts with follow active and no pending auto-resume timer.
        followPaused = false;
        followHandler.removeCallbacks(autoResumeFollow);
        viewerContainer.addView(listView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // Notes overlay sits above the list. Active only in notes mode.
        setupNotesForRoadbook(book);

        // Mode is set before the first entry so the panel shows OpenRally instruments for it.
        instructionView.setMode(RoadbookInstructionView.Mode.OPEN_RALLY);
        instructionView.setEntry(book.getEntry(0));
        instructionView.setWaypointCounter(0, book.getEntryCount());

        // Push initial extras.
        pushRoadbookExtras(session);

        // Must come after setupNotesForRoadbook, which computes currentNotesKey used for the saved
        // scroll.
        restoreSavedScrollOnLoad();
    }

    /**
     * On roadbook load, scroll the list to wherever the rider left off last
     * session — saved per source roadbook. Skipped when nothing was saved.
     */
    private void restoreSavedScrollOnLoad() {
        // Does nothing for roadbooks without a persistence key, such as generated ones with no
        // source file.
        if (listView == null || currentNotesKey == null) return;
        int savedIndex  = prefs.getRoadbookScrollIndex(currentNotesKey);
        if (savedIndex < 0) return;  // nothing saved
        int savedOffset = prefs.getRoadbookScrollOffset(currentNotesKey);
        // Seeds the pause snapshot with the saved values so a following onResume restores this
        // scroll rather than jumping to the live entry.
        pausedScrollIndex  = savedIndex;
        pausedScrollOffset = savedOffset;
        // Recording the session index lets onResume tell whether the session moved since this
        // snapshot.
        pausedSessionIndex = (currentSession != null) ? currentSession.getCurrentIndex() : 0;
        OpenRallyListView list = listView;
        // Posted so the restore runs after the newly attached list has been laid out; the local
        // copy pins the list even if listView is replaced meanwhile.
        list.post(() -> list.restoreScroll(savedIndex, savedOffset));
    }

    /**
     * Called after listView is attached, so the overlay and toolbar are added above it in drawing
     * order.
     */
    private void setupNotesForRoadbook(OpenRallyRoadbook book) {
        notesMode = false;
        notesOverlay = new RoadbookNotesOverlay(context);
        // Starts in mode 0, the same value exitNotesMode sets; enterNotesMode switches it to 1.
        notesOverlay.setMode(0);
        // Anchor strokes to the list's inner content so they follow scrolled
        // rows instead of sitting at a fixed screen position while content
        // moves under them.
        notesOverlay.setScrollOffsetProvider(listView::getContentScrollOffset);
        // Match overlay to the full viewer area; it sits below the toolbar.
        FrameLayout.LayoutParams overlayLp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // Added after the list, so it draws above the rows.
        viewerContainer.addView(notesOverlay, overlayLp);

        // Toolbar overlays the bottom of the viewer.
        notesToolbar = new RoadbookNotesToolbar(context, notesOverlay);
        notesToolbar.setListener(this::exitNotesMode);
        FrameLayout.LayoutParams toolbarLp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM);
        // Hidden until enterNotesMode makes it visible.
        notesToolbar.setVisibility(View.GONE);
        viewerContainer.addView(notesToolbar, toolbarLp);

        // Drawn strokes have to follow content scroll: overlay re-syncs
        // whenever the list scrolls.
        // A manual scroll pauses auto-follow so the rider can read at will.
        listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            // Every scroll step re-syncs the overlay so strokes move with the content.
            @Override public void onScrolled(RecyclerView rv, int dx, int dy) {
                if (notesOverlay != null) notesOverlay.onListScrolled();
            }
            @Override public void onScrollStateChanged(RecyclerView rv, int newState) {
                // Only a user drag pauses follow; programmatic smooth scrolls never enter the
                // dragging state, and drags in notes mode are ignored.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING && !notesMode) {
                    pauseFollowForManualScroll();
                }
            }
        });

        // Compute the persistence key — same MD5 scheme as the PDF viewer.
        currentNotesKey = computeNotesKey(book);
        // Strokes saved under this key are loaded into the overlay when the roadbook opens.
        notesOverlay.setStrokes(notesStore.load(currentNotesKey));
        // Every stroke change is written back immediately; with a null key nothing is saved.
        notesOverlay.setOnChanged(() -> {
            if (currentNotesKey != null && notesOverlay != null) {
                notesStore.save(currentNotesKey, notesOverlay.getStrokes());
            }
        });
    }

    /**
     * Compute the per-roadbook persistence key. When a hub roadbook ID is
     * pending, use it directly. Otherwise digest the file's bytes via
     * {@link #md5OfFile(File)} so identical content on different devices /
     * paths yields the same key.
     */
    private String computeNotesKey(OpenRallyRoadbook book) {
        // Same scheme as computePdfKey, so a given hub id or file digest always maps to the same
        // key.
        if (pendingHubRoadbookId != null && !pendingHubRoadbookId.trim().isEmpty()) {
            return "hub_" + pendingHubRoadbookId.trim();
        }
        // A generated book without a source file gets a null key, so its notes and scroll position
        // are not persisted.
        java.io.File f = (book != null) ? book.getSourceFile() : null;
        if (f != null && f.isFile()) {
            String md5 = md5OfFile(f);
            if (md5 != null) return "file_" + md5;
        }
        return null;
    }

    /** Hex MD5 digest of a file's bytes, or null on any I/O error. */
    private static String md5OfFile(java.io.File f) {
        // Reads the whole file in 8 KB chunks, so memory use does not grow with file size.
        try (FileInputStream in = new FileInputStream(f)) {
            java.security.MessageDigest md = java.security.MessageDigest.getInstance("MD5");
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) md.update(buf, 0, n);
            byte[] digest = md.digest();
            StringBuilder sb = new StringBuilder(digest.length * 2);
            // Each byte becomes two lowercase hex digits; masking the high nibble avoids sign
            // extension, so byte -1 gives "ff" and 0x0A gives "0a".
            for (byte b : digest) {
                sb.append(Character.forDigit((b >> 4) & 0xF, 16))
                        .append(Character.forDigit(b & 0xF, 16));
            }
            return sb.toString();
        } catch (Exception e) {
            // Failures are logged and reported as null, so callers fall back to no key.
            android.util.Log.w("Roadbook", "md5OfFile failed for " + f, e);
            return null;
        }
    }

    /** Tags the next roadbook with a stable ID used for its notes and viewer state. */
    public void setNotesIdentity(String roadbookId) {
        // A null or blank id clears the pending identity; otherwise it is stored trimmed.
        this.pendingHubRoadbookId = (roadbookId != null && !roadbookId.trim().isEmpty())
                ? roadbookId.trim() : null;
    }

    /**
     * Has an effect only while an OpenRally roadbook is shown, since only showOpenRally creates
     * the overlay.
     */
    public void enterNotesMode() {
        if (notesOverlay == null) return;
        notesMode = true;
        notesOverlay.setMode(1);
        if (notesToolbar != null) {
            notesToolbar.syncMode(1);
            notesToolbar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Safe to call with no overlay; it still clears the mode flag.
     */
    public void exitNotesMode() {
        notesMode = false;
        if (notesOverlay != null) notesOverlay.setMode(0);
        if (notesToolbar != null) notesToolbar.setVisibility(View.GONE);
    }

    /**
     * Clearing strokes goes through the overlay, whose change callback persists the now empty set.
     */
    public void clearAllNotes() {
        if (notesOverlay != null) notesOverlay.clear();
    }

    // Roadbook extras pushed to the instruction view on every entry change.
    private void pushRoadbookExtras(OpenRallyRoadbookSession s) {
        // Refreshes the zone banner, next-waypoint card and validation counts from the session's
        // current state.
        if (s == null) return;

        // Speed-zone banner.
        com.renvaren.dmdplayground.roadbook.openrally.OpenRallyEntry zoneEntry =
                s.getActiveZoneFzEntry();
        // When no zone entry is active, 0 coordinates are passed along with a false flag.
        instructionView.setSpeedZone(s.isInSpeedZone(), s.getActiveZoneLimitKmh(),
                zoneEntry != null, zoneEntry != null ? zoneEntry.getLat() : 0,
                zoneEntry != null ? zoneEntry.getLon() : 0);

        // Next-waypoint card with its open/clear radii.
        com.renvaren.dmdplayground.roadbook.openrally.OpenRallyEntry nextEnt =
                s.getNextEntry();
        // The same pattern for the next waypoint: a false flag with zero coordinates, a null
        // detail and zero radii when there is none.
        instructionView.setNextWaypoint(nextEnt != null,
                nextEnt != null ? nextEnt.getLat() : 0,
                nextEnt != null ? nextEnt.getLon() : 0,
                nextEnt != null ? nextWpDetail(nextEnt) : null,
                nextEnt != null ? nextEnt.getOpenRadiusMeters()  : 0f,
                nextEnt != null ? nextEnt.getClearRadiusMeters() : 0f);

        instructionView.setValidation(
                s.getValidatedCount(), s.getValidatableTotal(), s.getMissedCount());
    }

    /**
     * Examples: a WAYPOINT with open radius 90.4 and clear radius 30 gives "WP 90/30 m"; open 50
     * and clear 0 gives "WP 50 m"; open 0 gives just "WP". Other types use their enum name as the
     * tag.
     */
    private String nextWpDetail(com.renvaren.dmdplayground.roadbook.openrally.OpenRallyEntry e) {
        String tag = (e.getType() ==
                com.renvaren.dmdplayground.roadbook.openrally.OpenRallyWaypointType.WAYPOINT)
                ? "WP" : e.getType().name();
        int openR = Math.round(e.getOpenRadiusMeters());
        int clrR  = Math.round(e.getClearRadiusMeters());
        if (openR > 0 && clrR > 0) return tag + " " + openR + "/" + clrR + " m";
        if (openR > 0)             return tag + " " + openR + " m";
        return tag;
    }

    // ---- Roadbook results overlay ----
    /** Ask the host to open the results overlay. */
    public void showResults() {
        // Results exist only for OpenRally sessions, so a PDF or empty roadbook ignores the
        // request.
        if (!(currentSession instanceof OpenRallyRoadbookSession)) {
            return;
        }
        // The host decides how results are shown; without a listener nothing happens.
        Runnable listener = resultsRequestListener;
        if (listener != null) listener.run();
    }

    public void setResultsRequestListener(Runnable listener) {
        this.resultsRequestListener = listener;
    }

    /**
     * Every results getter below goes through this and returns zero or an empty list when no
     * OpenRally session is active.
     */
    private OpenRallyRoadbookSession resultsSession() {
        return (currentSession instanceof OpenRallyRoadbookSession)
                ? (OpenRallyRoadbookSession) currentSession
                : null;
    }

    /**
     * Each getter reads the session at call time, so repeated calls see live values.
     */
    public boolean hasResults()            { return resultsSession() != null; }
    public int     getResultsValidated()   { var s = resultsSession(); return s != null ? s.getValidatedCount() : 0; }
    public int     getResultsTotal()       { var s = resultsSession(); return s != null ? s.getValidatableTotal() : 0; }
    public int     getResultsMissed()      { var s = resultsSession(); return s != null ? s.getMissedCount() : 0; }
    public int     getResultsPenaltySeconds() { var s = resultsSession(); return s != null ? s.getPenaltySeconds() : 0; }
    public int     getResultsPenaltyPulses()  { var s = resultsSession(); return s != null ? s.getPenaltyPulses() : 0; }

    /**
     * Builds one row per evaluated entry, in entry order, with its name and formatted cumulative
     * distance.
     */
    public java.util.List<RoadbookResultsView.Row> getResultRows() {
        java.util.List<RoadbookResultsView.Row> rows = new java.util.ArrayList<>();
        var s = resultsSession();
        if (s == null) return rows;
        var book = s.getRoadbook();
        if (book == null) return rows;
        for (int i = 0; i < book.getEntryCount(); i++) {
            OpenRallyRoadbookSession.ValidationState st = s.getValidationState(i);
            // Entries not yet evaluated (NONE or null) produce no row.
            if (st == null || st == OpenRallyRoadbookSession.ValidationState.NONE) continue;
            // 1 = validated, 2 = missed, 3 = any other evaluated state
            int res = st == OpenRallyRoadbookSession.ValidationState.VALIDATED ? 1
                    : st == OpenRallyRoadbookSession.ValidationState.MISSED ? 2
                    : 3;
            // The row's result code uses the 1/2/3 mapping from the comment above.
            var e = book.getEntry(i);
            rows.add(new RoadbookResultsView.Row(e.getName(),
                    UnitUtils.distance(e.getCumulativeDistanceKm()), res));
        }
        return rows;
    }

    /** Share the results summary via Android's standard share sheet. */
    public void shareResults() {
        // Formats a localized text summary; penalty seconds are split into minutes and seconds.
        var s = resultsSession();
        if (s == null) return;
        // With 125 penalty seconds, the format receives 2 minutes and 5 seconds.
        int ps = s.getPenaltySeconds();
        String body = context.getString(R.string.roadbook_results_body,
                s.getValidatedCount(), s.getValidatableTotal(),
                s.getMissedCount(),
                ps / 60, ps % 60,
                s.getPenaltyPulses());
        shareResults(body);
    }

    /**
     * Export the results as CSV (one row per entry, plus a small
     * header block with the summary) and launch the standard share sheet.
     * The CSV lands in app cache so nothing else gets written to user storage.
     */
    public void exportResults() {
        // The pattern match both checks the session type and binds it, so nothing is exported for
        // PDF or empty sessions.
        if (!(currentSession instanceof OpenRallyRoadbookSession s)) return;
        try {
            var book = s.getRoadbook();
            // The file name, extension included, labels the export; generated books use
            // "roadbook".
            String roadbookName = (book != null && book.getSourceFile() != null)
                    ? book.getSourceFile().getName() : "roadbook";
            StringBuilder csv = new StringBuilder();
            // A summary block comes first, then a blank line, then one row per entry.
            csv.append("DMD Roadbook results\n");
            csv.append("Roadbook,").append(csvEsc(roadbookName)).append("\n");
            csv.append("Validated,").append(s.getValidatedCount())
                    .append('/').append(s.getValidatableTotal()).append("\n");
            csv.append("Missed,").append(s.getMissedCount()).append("\n");
            int ps = s.getPenaltySeconds();
            // Locale.US keeps digits ASCII; 125 seconds is written as "2:05".
            csv.append("Penalty time,").append(String.format(java.util.Locale.US,
                    "%d:%02d", ps / 60, ps % 60)).append("\n");
            csv.append("Penalty pulses,").append(s.getPenaltyPulses()).append("\n\n");
            csv.append("Index,Type,Cumulative km,Name,Validation\n");
            // With a null book the entry section has only its header row.
            int total = book != null ? book.getEntryCount() : 0;
            for (int i = 0; i < total; i++) {
                var e = book.getEntry(i);
                var st = s.getValidationState(i);
                // Indexes are written 1-based; cumulative km uses two decimals with a dot, for
                // example 12.345 becomes "12.35", and NONE states are written as an empty cell.
                csv.append(i + 1).append(',')
                        .append(e.getType() != null ? e.getType().name() : "WAYPOINT")
                        .append(',')
                        .append(String.format(java.util.Locale.US, "%.2f", e.getCumulativeDistanceKm()))
                        .append(',')
                        .append(csvEsc(e.getName())).append(',')
                        .append(st != OpenRallyRoadbookSession.ValidationState.NONE
                                ? st.name() : "")
                        .append('\n');
            }
            // Written under the app cache; the directory is created on first export.
            java.io.File dir = new java.io.File(context.getCacheDir(), "roadbook_results");
            if (!dir.exists()) dir.mkdirs();
            // Drops a trailing .gpx in any case and turns each run of other characters into one
            // underscore, so "Stage 2.GPX" becomes "Stage_2" and the file "Stage_2_results.csv".
            String safe = roadbookName.replaceAll("(?i)\\.gpx$", "")
                    .replaceAll("[^A-Za-z0-9_\\-]+", "_");
            // The same roadbook always maps to the same file name, so a new export replaces the
            // previous one.
            java.io.File out = new java.io.File(dir, safe + "_results.csv");
            try (java.io.FileOutputStream fos = new java.io.FileOutputStream(out)) {
                fos.write(csv.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
            }
            // FileProvider resolves this only if a provider with this authority is declared for
            // the app.
            android.net.Uri uri = androidx.core.content.FileProvider.getUriForFile(
                    context, context.getPackageName() + ".fileprovider", out);
            android.content.Intent send = new android.content.Intent(android.content.Intent.ACTION_SEND);
            send.setType("text/csv");
            send.putExtra(android.content.Intent.EXTRA_STREAM, uri);
            send.putExtra(android.content.Intent.EXTRA_SUBJECT, roadbookName + " results");
            // The read grant lets the receiving app open the content URI.
            send.addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION);
            android.content.Intent chooser = android.content.Intent.createChooser(send,
                    context.getString(R.string.roadbook_results_export));
            // Starting an activity from a non-Activity context requires a new task.
            chooser.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(chooser);
        } catch (Exception e) {
            android.util.Log.e("Roadbook", "Export results failed", e);
        }
    }

    /**
     * Quotes a field only when it holds a comma, quote or newline, doubling inner quotes: Col "A",
     * left becomes "Col ""A"", left"; null becomes an empty cell.
     */
    private static String csvEsc(String s) {
        if (s == null) return "";
        if (s.contains(",") || s.contains("\"") || s.contains("\n")) {
            return "\"" + s.replace("\"", "\"\"") + "\"";
        }
        return s;
    }

    /**
     * Plain-text share through a chooser; failures are logged only.
     */
    private void shareResults(String body) {
        try {
            android.content.Intent i = new android.content.Intent(android.content.Intent.ACTION_SEND);
            i.setType("text/plain");
            i.putExtra(android.content.Intent.EXTRA_TEXT, body);
            android.content.Intent chooser = android.content.Intent.createChooser(i,
                    context.getString(R.string.roadbook_results_share));
            chooser.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(chooser);
        } catch (Exception e) {
            android.util.Log.e("Roadbook", "Share results failed", e);
        }
    }

    /**
     * Does not touch currentSession; every caller has already closed it or left it null, so a
     * failed load shows no active roadbook.
     */
    private void showLoadFailed() {
        teardownNotes();
        loadedDisplayName = null;
        clearMapTrack();
        viewerContainer.removeAllViews();
        TextView failed = new TextView(context);
        failed.setGravity(Gravity.CENTER);
        failed.setText(R.string.roadbook_load_failed);
        failed.setTextColor(COLOR_FAIL_TEXT);
        failed.setTextSize(DisplayUtils.sp(15));
        failed.setTypeface(FontCache.getBold(context));
        FontCache.applySharpRendering(failed);
        viewerContainer.addView(failed, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        instructionView.setEmpty();
    }

    /**
     * Refreshes only the partials toggle, a subset of applyPrefsFromSettings.
     */
    public void applyShowPartialsFromPrefs() {
        instructionView.setShowPartials(prefs.isShowPartials());
    }

    /** Push every user-controlled toggle from {@link RoadbookPrefs} to the UI. */
    public void applyPrefsFromSettings() {
        // Each toggle is re-applied whether or not it changed, so it is safe to call after any
        // pref edit.
        instructionView.setShowPartials(prefs.isShowPartials());
        instructionView.setTotalSingleDecimal(prefs.isTotalSingleDecimal());
        instructionView.setPartialSingleDecimal(prefs.isPartialSingleDecimal());
        instructionView.setShowOnScreenButtons(prefs.isShowOnScreenButtons());
        instructionView.setColorMatchCapPartial(prefs.isColorMatchCapPartial());

        // Visibility of every instrument panel comes from its pref, using the shared key list.
        for (String key : INSTRUMENT_KEYS) {
            instructionView.setInstrumentVisible(key, prefs.isInstrumentVisible(key));
        }

        boolean invert = prefs.isInvertPaper();
        // Decimal and night prefs reach whichever viewers have been created.
        if (listView != null) {
            listView.setDecimalPrefs(prefs.isTotalSingleDecimal(), prefs.isPartialSingleDecimal());
            listView.setNightMode(invert);
        }
        if (pdfView != null) pdfView.setNightMode(invert);

        // Runs last so the viewer weight matches the final panel visibility.
        applyHideInstruments();
    }

    /** Show/hide the journey column based on the hide-instruments pref; viewer expands by weight. */
    private void applyHideInstruments() {
        // The pref is re-read each call, so it also undoes a setInstructionsOverride hide.
        boolean hide = prefs.isHideInstruments();
        instructionView.setVisibility(hide ? View.GONE : View.VISIBLE);
        android.view.ViewGroup.LayoutParams vlp = viewerContainer.getLayoutParams();
        if (vlp instanceof LinearLayout.LayoutParams) {
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) vlp;
            // Portrait keeps weight 1 in both cases because the panel has a fixed height;
            // landscape goes from 3 to 4 when hidden, filling the full width.
            if (isPortrait()) {
                // Portrait: viewer keeps its 1f weight.
                lp.weight = 1f;
            } else {
                // Landscape: journey column is side-by-side. When hidden,
                // viewer claims the instruction area's weight too (3 + 1 = 4).
                lp.weight = hide ? 4f : 3f;
            }
            viewerContainer.setLayoutParams(lp);
        }
    }

    /**
     * Force the journey column hidden / shown without touching the persisted
     * hide-instruments pref. Passing false restores the pref-driven state.
     */
    public void setInstructionsOverride(boolean hide) {
        // Hides the panel and widens the viewer like applyHideInstruments, but without writing the
        // pref.
        if (hide) {
            instructionView.setVisibility(View.GONE);
            android.view.ViewGroup.LayoutParams vlp = viewerContainer.getLayoutParams();
            if (vlp instanceof LinearLayout.LayoutParams) {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) vlp;
                // Same weights as applyHideInstruments uses when hiding: 1 in portrait, 4 in
                // landscape.
                lp.weight = isPortrait() ? 1f : 4f;
                viewerContainer.setLayoutParams(lp);
            }
        } else {
            applyHideInstruments();
        }
    }

    /**
     * Receives trip-card taps from the instruction panel.
     */
    public void setTripEditRequestListener(Runnable listener) {
        this.tripEditRequestListener = listener;
    }

    /**
     * Thin pass-throughs to the trip counter, whose listener updates the panel after each change.
     */
    public float getTripTotalKm()      { return tripCounter.getTotalKm(); }
    public float getTripPartialKm()    { return tripCounter.getPartialKm(); }
    public void  setTripTotal(float km)   { tripCounter.setTotalKm(km); }
    public void  setTripPartial(float km) { tripCounter.setPartialKm(km); }
    public void  resetTripTotal()      { tripCounter.resetTotal(); }
    public void  resetTripPartial()    { tripCounter.resetPartial(); }
    public void  resetTripBoth()       { tripCounter.resetBoth(); }

    /** Asks the host to let the user correct the trip values. */
    public interface AdjustTripRequestListener {
        /**
         * Receives the list's current totals so the host can prefill a correction dialog.
         */
        void onRequest(float currentTotalKm, float currentPartialKm);
    }

    /**
     * Wired as the list's adjust-trip callback; without a registered listener the request is
     * dropped.
     */
    private void requestAdjustTrip(float currentTotalKm, float currentPartialKm) {
        if (adjustTripRequestListener != null)
            adjustTripRequestListener.onRequest(currentTotalKm, currentPartialKm);
    }

    /** Apply a manual TRIP correction. */
    public void applyAdjustTrip(float totalKm, float partialKm) {
        // Sets both values absolutely, unlike the delta adjustments used by the panel and actions.
        tripCounter.setTotalKm(totalKm);
        tripCounter.setPartialKm(partialKm);
    }

    public void setAdjustTripRequestListener(AdjustTripRequestListener listener) {
        this.adjustTripRequestListener = listener;
    }

    /** Receives validation, zone-speed, off-course and voice alerts. */
    public interface AlertHook {
        /**
         * Speeds are in km/h: the current speed as measured and the zone's allowed limit.
         */
        void zoneSpeeding(float currentKmh, int allowedKmh);
        void zoneSpeedingCleared();
        void waypointValidated();
        void offCourse(boolean isOffCourse);
        /** Speak a one-shot voice note (instruction description/name). */
        void speakNote(String text);
    }

    public void setAlertHook(AlertHook hook) { this.alertHook = hook; }

    /**
     * True for both PDF and OpenRally sessions.
     */
    public boolean hasSession() { return currentSession != null; }

    /** Active roadbook, or null if none / not an OpenRally session. */
    public com.renvaren.dmdplayground.roadbook.openrally.OpenRallyRoadbook getLoadedRoadbook() {
        // Only an OpenRally session has a roadbook model; PDF sessions return null.
        if (currentSession instanceof OpenRallyRoadbookSession s) {
            return s.getRoadbook();
        }
        return null;
    }

    /**
     * The trip counter, panel location and off-course check run before the session check, so trip
     * distance keeps counting with no roadbook loaded.
     */
    public void onLocationUpdate(Location location) {
        tripCounter.onLocation(location);
        instructionView.setCurrentLocation(location);
        checkOffCourse(location);
        if (currentSession == null) return;

        // Capturing the index before advancing lets the partial reset fire only when the fix
        // actually moved the session forward.
        int before = currentSession.getCurrentIndex();
        currentSession.advanceToLocation(location);
        // A backward move or no move leaves the partial untouched.
        if (prefs.isAutoResetPartialOnWaypoint()
                && currentSession.getCurrentIndex() > before) {
            tripCounter.resetPartial();
        }

        // Validation, penalties and alerts exist only for OpenRally sessions.
        if (currentSession instanceof OpenRallyRoadbookSession actB) {
            int v = actB.getValidatedCount();
            int m = actB.getMissedCount();
            int r = actB.getRevealedCount();
            // Counts and penalty are pushed on every fix, not only when they change.
            instructionView.setValidation(v, actB.getValidatableTotal(), m);

            // Penalty pushed every update.
            instructionView.setPenalty(actB.getPenaltySeconds(),
                    actB.getPenaltyPulses(), actB.isSpeedingInZone());

            if (alertHook != null) {
                // Either zoneSpeeding or zoneSpeedingCleared is called on every fix, so the hook
                // must handle repeated calls.
                if (actB.isSpeedingInZone()) {
                    // Location speed is in m/s; times 3.6 gives km/h, so 25 m/s reports 90 km/h;
                    // without a speed 0 is reported.
                    float currentKmh = (location != null && location.hasSpeed())
                            ? location.getSpeed() * 3.6f : 0f;
                    alertHook.zoneSpeeding(currentKmh, actB.getActiveZoneLimitKmh());
                } else {
                    alertHook.zoneSpeedingCleared();
                }
                // The -1 start value suppresses the chime on the first fix after a load; later,
                // any rise in the validated count chimes once per fix.
                if (lastValidatedCount >= 0 && v > lastValidatedCount) {
                    alertHook.waypointValidated();
                }
            }
            // The list's validation marks are refreshed only when one of the three counts changes.
            if (v != lastValidatedCount || m != lastMissedCount || r != lastRevealedCount) {
                lastValidatedCount = v;
                lastMissedCount    = m;
                lastRevealedCount  = r;
                if (listView != null) listView.refreshValidation();
            }
        }
    }

    /** Sample (lat, lon) against the current track segments. */
    private void checkOffCourse(Location loc) {
        // Runs only with a hook, a fix, a rules block that enables off-course checks and a track
        // of at least two points.
        if (alertHook == null || loc == null) return;
        if (currentRules == null || !currentRules.isOffCourse()) return;
        if (currentTrack == null || currentTrack.size() < 2) return;

        // Snap (lat, lon) to track by nearest segment in equirectangular metres.
        double minDistM = minDistanceToTrackM(loc.getLatitude(), loc.getLongitude());
        // A zero or negative rule value falls back to 50 metres.
        int threshold = currentRules.getOffCourseM();
        if (threshold <= 0) threshold = 50;

        boolean nowOff = minDistM > threshold;
        // With a 50 m threshold the alert turns on above 50 m and off below 35 m; between 35 and
        // 50 m the state is unchanged.
        if (!offCourseActive && nowOff) {
            offCourseActive = true;
            alertHook.offCourse(true);
        } else if (offCourseActive && minDistM < threshold * 0.7) {
            // 30% hysteresis so we don't oscillate near the threshold.
            offCourseActive = false;
            // Each transition is reported exactly once thanks to the latch.
            alertHook.offCourse(false);
        }
    }

    /**
     * Returns metres from the point to the closest segment of the whole track, checking segments
     * in order; assumes currentTrack has at least two points.
     */
    private double minDistanceToTrackM(double lat, double lon) {
        // Equirectangular approximation, fine for short segments.
        final double mPerDegLat = 111_320.0;
        // Longitude degrees shrink with latitude: at 60° cos is 0.5, giving about 55,660 m per
        // degree.
        double mPerDegLon = 111_320.0 * Math.cos(Math.toRadians(lat));
        double xPos = lon * mPerDegLon;
        double yPos = lat * mPerDegLat;
        double minSq = Double.MAX_VALUE;
        // The first point seeds the rolling segment start; each loop step then measures segment
        // (prev, current).
        double prevX = currentTrack.get(0)[1] * mPerDegLon;
        double prevY = currentTrack.get(0)[0] * mPerDegLat;
        for (int i = 1; i < currentTrack.size(); i++) {
            double ax = currentTrack.get(i)[1] * mPerDegLon;
            double ay = currentTrack.get(i)[0] * mPerDegLat;
            // Distance from point to segment.
            double distSq = pointToSegmentDistSq(xPos, yPos, prevX, prevY, ax, ay);
            if (distSq < minSq) minSq = distSq;
            prevX = ax; prevY = ay;
        }
        // Squared distances are compared in the loop and the root is taken once at the end.
        return Math.sqrt(minSq);
    }

    /**
     * Guards against a null panel; the fusion source is passed straight to it.
     */
    public void setHeadingSensor(HeadingSensorFusion fusion) {
        if (instructionView != null) instructionView.setHeadingSensor(fusion);
    }

    /** Scrolls the active viewer one scroll-step up. */
    public void paperScrollUp() { paperScrollBy(-1); }

    /** Scrolls the active viewer one scroll-step down. */
    public void paperScrollDown() { paperScrollBy(+1); }

    /**
     * Scrolls by a pref-set fraction of the viewer height, using whichever viewer is currently
     * attached.
     */
    private void paperScrollBy(int direction) {
        float fraction = prefs.getScrollAmount();

        if (pdfView != null && viewerContainer.indexOfChild(pdfView) >= 0) {
            com.renvaren.pdfviewer.PDFView v = pdfView.getPdfView();
            float pageViewH = v.getHeight();
            float totalH = v.getTotalHeight();
            float scrollable = totalH - pageViewH;
            // Nothing scrolls when the content fits the view or the view is not yet measured.
            if (scrollable <= 0 || pageViewH <= 0) return;
            pdfView.userScrollTakeover();

            // Converts a screen step into the viewer's 0–1 offset: a 1000 px view, 11000 px
            // content and fraction 0.5 give 500/10000 = 0.05.
            float deltaOffset = (pageViewH * fraction) / scrollable;
            float newOffset = v.getPositionOffset() + (deltaOffset * direction);
            // The offset is clamped so repeated presses stop at the ends.
            if (newOffset < 0f) newOffset = 0f;
            if (newOffset > 1f) newOffset = 1f;
            v.setPositionOffset(newOffset, /*moveHandle=*/true);
            return;
        }

        // The list scrolls in pixels: an 800 px list with fraction 0.25 moves 200 px per press.
        if (listView != null && viewerContainer.indexOfChild(listView) >= 0) {
            int viewerH = listView.getHeight();
            if (viewerH <= 0) return;
            int dy = Math.round(viewerH * fraction) * direction;
            listView.smoothScrollBy(0, dy);
            return;
        }
    }

    public boolean isInvertPaper() { return prefs.isInvertPaper(); }

    /**
     * Flips the pref, then re-applies all prefs so the list and PDF viewer redraw inverted.
     */
    public void toggleInvertPaper() {
        prefs.setInvertPaper(!prefs.isInvertPaper());
        applyPrefsFromSettings();
    }

    public RoadbookActionDispatcher getActionDispatcher() {
        return actionDispatcher;
    }

    /**
     * Trip step sizes follow the decimal prefs in the display unit, converted to km: 0.1 with
     * single decimals, 0.01 otherwise.
     */
    private void performAction(RoadbookAction a) {
        // Step sizes depend on the user's decimal preference: 0.1 for single,
        // 0.01 for double decimals.
        UnitUtils u = UnitUtils.getInstance();
        float stepT = (float) u.convertDistanceToKm(prefs.isTotalSingleDecimal() ? 0.1f : 0.01f);
        float stepP = (float) u.convertDistanceToKm(prefs.isPartialSingleDecimal() ? 0.1f : 0.01f);
        switch (a) {
            // Paper scrolling first pauses follow so the next entry change does not scroll the
            // list back.
            case PAPER_UP:       pauseFollowForManualScroll(); paperScrollUp();    break;
            case PAPER_DOWN:     pauseFollowForManualScroll(); paperScrollDown();  break;
            case INCREASE_TOTAL: tripCounter.adjustTotalKm(stepT);        break;
            case DECREASE_TOTAL: tripCounter.adjustTotalKm(-stepT);       break;
            case INCREASE_PARTIAL: tripCounter.adjustPartialKm(stepP);    break;
            case DECREASE_PARTIAL: tripCounter.adjustPartialKm(-stepP);   break;
            case RESET_TOTAL:    tripCounter.resetTotal();         break;
            case RESET_PARTIAL:  tripCounter.resetPartial();       break;
            case INVERT_PAPER:   toggleInvertPaper();              break;
            // Lets a button resume follow immediately instead of waiting for the timer.
            case RESUME_FOLLOW:  resumeFollow();                   break;
        }
    }

    /** True when the prefs opt-in AND the roadbook's rules don't forbid it. */
    private boolean autoFollowActive() {
        // Both the global pref and, when present, the rules' follow flag must allow it.
        if (!prefs.isAutoFollowEnabled()) return false;
        return currentRules == null || currentRules.isAllowFollow();
    }

    /**
     * Each call restarts the 12-second timer, so continued manual scrolling keeps follow paused.
     */
    private void pauseFollowForManualScroll() {
        // Only OpenRally lists follow, and nothing pauses when follow is not active anyway.
        if (!(currentSession instanceof OpenRallyRoadbookSession)) return;
        if (!autoFollowActive()) return;
        if (!followPaused) {
            followPaused = true;
            showFollowPill(true);
        }
        followHandler.removeCallbacks(autoResumeFollow);
        followHandler.postDelayed(autoResumeFollow, FOLLOW_AUTO_RESUME_MS);
    }

    /**
     * Cancels any pending timer and hides the pill even when follow cannot actually run.
     */
    public void resumeFollow() {
        followHandler.removeCallbacks(autoResumeFollow);
        followPaused = false;
        showFollowPill(false);
        // Re-centres on the live entry only when not drawing notes and follow is allowed.
        if (currentSession != null && listView != null && !notesMode
                && autoFollowActive()) {
            listView.setCurrentIndex(currentSession.getCurrentIndex(), true);
        }
    }

    /**
     * Builds the pill lazily on first show and reuses it afterwards.
     */
    private void showFollowPill(boolean show) {
        if (show) {
            if (followResumePill == null) followResumePill = buildFollowPill();
            // Re-attach to viewer container each show since showEmptyState / load failures may wipe children.
            if (followResumePill.getParent() != viewerContainer) {
                if (followResumePill.getParent() instanceof android.view.ViewGroup) {
                    ((android.view.ViewGroup) followResumePill.getParent())
                            .removeView(followResumePill);
                }
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                        android.widget.FrameLayout.LayoutParams.WRAP_CONTENT,
                        android.widget.FrameLayout.LayoutParams.WRAP_CONTENT,
                        Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                // The pill sits centred 8 dp below the top of the viewer.
                lp.topMargin = DisplayUtils.dp(8);
                viewerContainer.addView(followResumePill, lp);
            }
            followResumePill.setVisibility(View.VISIBLE);
        } else {
            if (followResumePill != null) followResumePill.setVisibility(View.GONE);
        }
    }

    /**
     * Tapping the pill calls resumeFollow.
     */
    private TextView buildFollowPill() {
        TextView pill = new TextView(context);
        pill.setText(R.string.roadbook_resume_follow);
        pill.setTypeface(FontCache.getBold(context));
        FontCache.applySharpRendering(pill);
        pill.setTextSize(DisplayUtils.sp(14));
        pill.setTextColor(0xFFFFFFFF);
        int padH = DisplayUtils.dp(16);
        int padV = DisplayUtils.dp(8);
        pill.setPadding(padH, padV, padH, padV);
        android.graphics.drawable.GradientDrawable bg = new android.graphics.drawable.GradientDrawable();
        bg.setShape(android.graphics.drawable.GradientDrawable.RECTANGLE);
        bg.setCornerRadius(DisplayUtils.dp(22));
        bg.setColor(0xFF1B8A3A);
        pill.setBackground(bg);
        pill.setOnClickListener(v -> resumeFollow());
        return pill;
    }

    // Scroll snapshot taken on pause and restored on resume / load.
    private int  pausedScrollIndex  = -1;
    /**
     * Together with pausedScrollIndex, the first visible row and its pixel offset from the last
     * save.
     */
    private int  pausedScrollOffset = 0;
    /**
     * Session index at save time; -1 means unknown, so onResume will not treat the session as
     * moved.
     */
    private int  pausedSessionIndex = -1;

    /**
     * Clears any pause state first so the rider returns to a following view.
     */
    public void onResume() {
        followPaused = false;
        showFollowPill(false);
        followHandler.removeCallbacks(autoResumeFollow);
        if (currentSession == null || listView == null) return;
        int idx = currentSession.getCurrentIndex();

        // Follow the live index when the session moved while away or no scroll
        // was saved; otherwise restore the saved scroll position.
        boolean sessionMovedForward = pausedSessionIndex >= 0 && idx != pausedSessionIndex;
        // Restores the saved scroll when follow cannot apply or the session has not moved; for
        // example, saved index 5 with the session still at 5 restores it, while a session now at 7
        // follows to 7 instead.
        if (notesMode || !autoFollowActive() || (!sessionMovedForward && pausedScrollIndex >= 0)) {
            listView.setCurrentIndex(idx, false);
            if (pausedScrollIndex >= 0) {
                listView.restoreScroll(pausedScrollIndex, pausedScrollOffset);
            }
        } else {
            listView.setCurrentIndex(idx, true);
        }
        // The panel is re-synced to the live entry in case updates arrived while paused.
        if (currentSession instanceof OpenRallyRoadbookSession actR) {
            var book = actR.getRoadbook();
            var entry = book != null ? book.getEntry(idx) : null;
            if (entry != null) {
                instructionView.setEntry(entry);
                instructionView.setWaypointCounter(idx, book.getEntryCount());
            }
        }
    }

    /**
     * Stops any held-button repeat and the follow timer before saving, so nothing moves during or
     * after the snapshot.
     */
    public void onPause() {
        actionDispatcher.stopRepeat();
        followHandler.removeCallbacks(autoResumeFollow);
        saveScrollPosition();
    }

    /**
     * Snapshot viewer state (list scroll, PDF page/zoom/pan) and persist it.
     * Called from {@link #onPause}.
     */
    public void saveScrollPosition() {
        // PDF state is saved only for a PDF session that has a persistence key.
        if (currentSession instanceof PdfRoadbookSession && pdfView != null
                && currentNotesKey != null) {
            prefs.setPdfViewState(currentNotesKey,
                    pdfView.getLastPage(),
                    pdfView.getLastZoom(),
                    pdfView.getLastXOffset(),
                    pdfView.getLastYOffset(),
                    pdfView.getLastViewW(),
                    pdfView.getLastViewH());
        }
        if (listView != null) {
            // A negative index means no row is visible, and then the previous snapshot is kept.
            int idx = listView.getFirstVisibleIndex();
            if (idx >= 0) {
                pausedScrollIndex  = idx;
                pausedScrollOffset = listView.getFirstVisibleOffset();
                // The snapshot lives in memory for onResume and is also persisted per key for the
                // next load.
                pausedSessionIndex = (currentSession != null)
                        ? currentSession.getCurrentIndex() : -1;
                if (currentNotesKey != null) {
                    prefs.setRoadbookScroll(currentNotesKey,
                            pausedScrollIndex, pausedScrollOffset);
                }
            }
        }
    }

    /** Split-roadbook mode: forces the stacked (portrait) layout. */
    public void setSplitMode(boolean split) {
        // Repeating the current mode does nothing; otherwise the layout is rebuilt and weights
        // re-applied.
        if (this.forcePortrait == split) return;
        this.forcePortrait = split;
        instructionView.setForcePortrait(split);
        if (listView != null) listView.setForcePortrait(split);
        // The layout rebuild detaches and re-adds the panel and viewer, so their weights must be
        // reset after it.
        if (rootLayout != null) {
            applyOrientation(rootLayout);
            instructionView.applyOrientation();
            applyHideInstruments();
        }
    }

    /**
     * Rebuilds for the new orientation, then re-applies hide weights that applyOrientation
     * overwrote.
     */
    public void onConfigurationChanged() {
        applyOrientation(rootLayout);
        instructionView.applyOrientation();
        applyHideInstruments();
    }

    // Re-resolve every themed color on theme switch; otherwise the container
    // fill and empty-state text stay pre-theme.
    @Override public void applyTheme() {
        loadThemeColors();
        // Light theme gets the themed fill and dark theme a transparent background.
        if (rootLayout != null) {
            if (AppTheme.isLight()) rootLayout.setBackgroundColor(COLOR_CONTAINER_BG);
            else                    rootLayout.setBackgroundColor(android.graphics.Color.TRANSPARENT);
        }
        // Only the existing empty label is recoloured; failure messages pick up the new color when
        // next created.
        if (emptyLabel != null) emptyLabel.setTextColor(COLOR_EMPTY_TEXT);
    }

    /**
     * Hosts add this frame; it contains both the main layout and any settings overlay.
     */
    public View getView() {
        return rootFrame;
    }

    // ---- Settings overlay ----
    public void showSettings() {
        // At most one settings overlay exists at a time; a second show is ignored.
        if (settingsOverlay != null) return;
        settingsOverlay = new RoadbookSettingsOverlay(context, prefs.isShowPartials());
        settingsOverlay.setListener(new RoadbookSettingsOverlay.Listener() {
            @Override public void onShowPartialsChanged(boolean showPartials) {
                prefs.setShowPartials(showPartials);
                instructionView.setShowPartials(showPartials);
            }
            @Override public void onDismiss() { hideSettings(); }
        });
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // Added to rootFrame after rootLayout, so it covers the whole module.
        rootFrame.addView(settingsOverlay, lp);
    }

    public void hideSettings() {
        if (settingsOverlay == null) return;
        // Clearing the field allows showSettings to create a new overlay next time.
        rootFrame.removeView(settingsOverlay);
        settingsOverlay = null;
    }

    /**
     * Projects R onto segment AB with t clamped to [0, 1]. For A=(0,0), B=(10,0): R=(5,3) gives
     * t=0.5 and 9; R=(-4,3) clamps to A and gives 25. A zero-length segment measures to A.
     */
    private static double pointToSegmentDistSq(
            double rx, double ry, double ax, double ay, double bx, double by) {
        double dx = bx - ax, dy = by - ay;
        double len2 = dx * dx + dy * dy;
        double t = len2 > 0 ? ((rx - ax) * dx + (ry - ay) * dy) / len2 : 0;
        if (t < 0) t = 0; else if (t > 1) t = 1;
        double px = ax + t * dx, py = ay + t * dy;
        double ex = rx - px, ey = ry - py;
        return ex * ex + ey * ey;
    }
}
