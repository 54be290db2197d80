package com.renvaren.dmdplayground.recording.views;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;

import com.renvaren.dmdplayground.R;
import com.renvaren.dmdplayground.recording.GpxRecordingManager;
import com.renvaren.dmdplayground.utils.AppTheme;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.FontCache;
import com.renvaren.dmdplayground.utils.PanelHeaderStyle;
import com.renvaren.dmdplayground.utils.Themeable;
import com.renvaren.dmdplayground.utils.UnitUtils;
import com.renvaren.dmdplayground.views.BottomFadeScrollView;
import com.renvaren.dmdplayground.views.StandardButton;

/**
 * GPX Recorder main view.
 * <p>
 * A mini dashboard for controlling GPS track recording:
 * record/pause/resume/finish, stats display, and navigation
 * to settings and saved recordings browser.
 * <p>
 * Two confirmation overlays are managed by this view:
 * <ul>
 *   <li>{@code gpx_recorder_new_track_overlay} — optional track name</li>
 *   <li>{@code gpx_recorder_finish_overlay} — track name, save/discard</li>
 * </ul>
 * <p>
 * The stats section is hidden while idle and shown once recording starts.
 * <p>
 * Colors are loaded from {@link AppTheme} on every build, so {@link #applyTheme()} picks up theme changes.
 */
public class gpx_recorder implements Themeable {

    public interface GpxRecorderListener {
        void onSettingsTap();
        void onBackTap();
        void onMyRecordingsTap();
        void onRecordTap();
        void onPauseTap();
        void onResumeTap();
        /**
         * This has a default body, like the track and overlay callbacks below, so implementers may
         * skip it. The other taps must be implemented.
         */
        default void onAddWaypointTap() {}
        void onFinishTap();
        /** Called when the user taps the New Track button. */
        default void onNewTrackTap() {}
        /** Called when the user confirms creating a new track with a name. */
        default void onCreateTrack(String name) {}
        /** Called when the user confirms saving a recording. */
        default void onFinishRecording(String name) {}
        /** Called when the user discards the recording. */
        default void onDiscardRecording() {}
    }

    private final FrameLayout rootLayout;
    private final Context context;
    private GpxRecorderListener listener;

    // Fixed state colors; the remaining colors are loaded from AppTheme in loadThemeColors()
    private static final int COLOR_RECORDING = 0xFFF44336;
    private static final int COLOR_PAUSED = 0xFFFF9800;
    private static final int COLOR_IDLE = 0xFF9E9E9E;
    private static final int COLOR_FINISH = 0xFF4CAF50;

    private int COLOR_BACKGROUND;
    private int COLOR_CARD_BG;
    private int COLOR_TEXT;
    private int COLOR_TEXT_DIM;
    private int COLOR_ACCENT;

    private View statusDot;
    private TextView statusText;
    private LinearLayout statsContainer;
    private LinearLayout controlsContainer;

    // Stats value TextViews for live updates
    private TextView travelTimeValue;
    private TextView stopTimeValue;
    private TextView distanceValue;
    private TextView avgSpeedValue;
    private TextView maxSpeedValue;
    private TextView tracksValue;
    private TextView waypointsValue;

    // Animation
    private ObjectAnimator pulseAnimator;
    /**
     * Starts as IDLE, so a theme rebuild before any updateState() replays the idle layout.
     */
    private GpxRecordingManager.RecordingState lastState = GpxRecordingManager.RecordingState.IDLE;

    // Most recent recording stats — cached so applyTheme() can re-apply them
    // when rebuilding the view, otherwise displayed values would reset to defaults.
    private GpxRecordingManager.RecordingStats lastStats;

    // Stat cell counter for tracking views
    private int statCellIndex = 0;

    public gpx_recorder(Context context) {
        this.context = context;
        this.rootLayout = new FrameLayout(context);
        this.rootLayout.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        // Built immediately, so getView() is usable right after construction. Taps before
        // setListener() do nothing.
        buildContent();
    }

    public void setListener(GpxRecorderListener listener) {
        this.listener = listener;
    }

    public View getView() { return rootLayout; }

    /**
     * Rebuilds the view to reflect the current theme. Theme colors and icons
     * are baked in at inflate time, so a full rebuild is required. Cached
     * stats and state are re-applied so the user doesn't lose live values
     * after a theme change.
     * <p>
     * If an overlay is currently active, it is preserved — re-themed and
     * re-mounted on top of the rebuilt content, since the rebuild removes
     * all child views of {@link #rootLayout}.
     */
    @Override
    public void applyTheme() {
        // Stash the active overlay so we can re-mount it after the rebuild.
        View savedOverlay = activeOverlay;
        Runnable savedDismissCallback = activeOverlayOnDismiss;
        Themeable savedOverlayThemeable = activeOverlayThemeable;

        // detach overlay references before buildContent() — builder code
        // calls rootLayout.removeAllViews() which would destroy the overlay
        // view and prevent re-mounting.
        activeOverlay = null;
        activeOverlayOnDismiss = null;

        // buildContent() calls rootLayout.removeAllViews(), which detaches the saved overlay as
        // well, so it has to be added back below rather than assumed to survive.
        buildContent();
        // Re-apply cached state so the view reflects the current recording state
        // instead of resetting to IDLE with zeroed stats.
        updateState(lastState);
        if (lastStats != null) {
            updateStats(lastStats);
        }

        // Re-mount the overlay on top of the rebuilt content, and re-apply
        // the overlay's own theme if it has a Themeable.
        if (savedOverlay != null) {
            if (savedOverlayThemeable != null) {
                // The overlay is re-themed while detached and then re-added. If there is no
                // Themeable, it comes back with its old colors.
                savedOverlayThemeable.applyTheme();
            }
            // Restore overlay references so dismissal still runs the callback.
            activeOverlay = savedOverlay;
            activeOverlayOnDismiss = savedDismissCallback;
            activeOverlayThemeable = savedOverlayThemeable;
            // Added after buildContent(), so it is the last child of the FrameLayout and draws
            // above the rebuilt content.
            rootLayout.addView(savedOverlay, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
        }
    }

    // ===== Track Creation Management =====

    /**
     * Shows the "New Track" overlay without a dismiss callback.
     */
    public gpx_recorder_new_track_overlay showNewTrackOverlay(String trackName) {
        return showNewTrackOverlay(trackName, null);
    }

    /**
     * Shows the "New Track" overlay. When the user confirms, dispatches
     * onCreateTrack on the listener.
     */
    public gpx_recorder_new_track_overlay showNewTrackOverlay(String trackName,
                                                              Runnable onDismiss) {
        // Dismiss first: this runs the previous overlay's onDismiss and clears the fields. Only
        // then are this overlay's callback and Themeable stored, so the old dismissal cannot erase
        // or run them.
        dismissActiveOverlay();

        gpx_recorder_new_track_overlay overlay =
                new gpx_recorder_new_track_overlay(context, trackName);
        overlay.setListener(new gpx_recorder_new_track_overlay.Listener() {
            @Override public void onConfirm(String name) {
                // The overlay is removed and its onDismiss runs before onCreateTrack is
                // dispatched. The listener therefore sees no overlay mounted.
                dismissActiveOverlay();
                if (listener != null) listener.onCreateTrack(name);
            }
            @Override public void onCancel() {
                dismissActiveOverlay();
            }
        });
        // Set after dismissActiveOverlay() on purpose. If set before it, the dismissal would run
        // this callback at once and then clear it.
        activeOverlayOnDismiss = onDismiss;
        activeOverlayThemeable = overlay;
        mountOverlay(overlay.getView());
        return overlay;
    }


    /**
     * Shows the "Finish Recording" overlay. Dispatches onFinishRecording / onDiscardRecording on the listener.
     */
    public void showFinishRecordingOverlay(String suggestedName) {
        dismissActiveOverlay();

        gpx_recorder_finish_overlay overlay =
                new gpx_recorder_finish_overlay(context, suggestedName);
        overlay.setListener(new gpx_recorder_finish_overlay.Listener() {
            @Override public void onSave(String name) {
                dismissActiveOverlay();
                if (listener != null) listener.onFinishRecording(name);
            }
            @Override public void onDiscard() {
                dismissActiveOverlay();
                if (listener != null) listener.onDiscardRecording();
            }
            @Override public void onCancel() {
                dismissActiveOverlay();
            }
        });
        // No dismiss callback is taken here. The dismissActiveOverlay() above has already left
        // activeOverlayOnDismiss null, so dismissing this overlay runs nothing extra.
        activeOverlayThemeable = overlay;
        mountOverlay(overlay.getView());
    }

    // Overlay management

    private View activeOverlay;
    private Runnable activeOverlayOnDismiss;
    private Themeable activeOverlayThemeable;

    private void mountOverlay(View overlay) {
        rootLayout.addView(overlay, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        activeOverlay = overlay;
    }

    private void dismissActiveOverlay() {
        if (activeOverlay != null) {
            rootLayout.removeView(activeOverlay);
            activeOverlay = null;
            activeOverlayThemeable = null;
            // Clear every overlay field before running the callback, so a callback that opens a
            // new overlay keeps the fields it sets instead of having them wiped afterwards.
            Runnable r = activeOverlayOnDismiss;
            activeOverlayOnDismiss = null;
            if (r != null) r.run();
        }
    }

    /**
     * Shows a caller-provided view as a modal overlay on top of the recorder.
     *
     * @param onDismiss optional runnable fired after {@link #dismissOverlayView()}
     *                  removes the view. Useful when a caller that opens a nested
     *                  overlay needs to re-open its parent once the nested overlay
     *                  is dismissed.
     */
    public void showOverlayView(View overlayView, Runnable onDismiss) {
        // No Themeable is passed. An overlay shown this way is re-mounted by applyTheme() with its
        // original colors.
        showOverlayView(overlayView, null, onDismiss);
    }

    /**
     * Shows a caller-provided view as a modal overlay on top of the recorder,
     * keeping a Themeable that {@link #applyTheme()} can use to re-apply the
     * overlay's own theme after a rebuild.
     *
     * @param overlayView  the overlay's root view (e.g. layout panel)
     * @param themeable    optional Themeable for overlay theme re-application
     * @param onDismiss    optional runnable fired after dismissal
     */
    public void showOverlayView(View overlayView,
                                Themeable themeable,
                                Runnable onDismiss) {
        dismissActiveOverlay();
        activeOverlayOnDismiss = onDismiss;
        activeOverlayThemeable = themeable;
        mountOverlay(overlayView);
    }

    /** Removes the currently-shown overlay (if any). Also runs the stashed
     *  onDismiss callback set by showOverlayView(). */
    public void dismissOverlayView() {
        dismissActiveOverlay();
    }

    /**
     * Updates the recording state UI (status, dot color, button visibility).
     */
    public void updateState(GpxRecordingManager.RecordingState state) {
        // Stored before any view work. pulseAttachListener reads lastState to decide whether to
        // restart the pulse, and applyTheme() replays it after a rebuild.
        lastState = state;

        // A fresh drawable on every call, so the new color does not change a drawable already in
        // use elsewhere.
        GradientDrawable dot = new GradientDrawable();
        dot.setShape(GradientDrawable.OVAL);

        switch (state) {
            case RECORDING:
                dot.setColor(COLOR_RECORDING);
                statusDot.setBackground(dot);
                statusText.setText(R.string.gpx_recorder_recording);
                statusText.setTextColor(COLOR_RECORDING);
                startPulse();
                break;
            case PAUSED:
                dot.setColor(COLOR_PAUSED);
                statusDot.setBackground(dot);
                statusText.setText(R.string.gpx_recorder_paused);
                statusText.setTextColor(COLOR_PAUSED);
                stopPulse();
                break;
            case IDLE:
            default:
                dot.setColor(COLOR_IDLE);
                statusDot.setBackground(dot);
                statusText.setText(R.string.gpx_recorder_idle);
                statusText.setTextColor(COLOR_IDLE);
                stopPulse();
                break;
        }

        // Show stats only when recording or paused
        statsContainer.setVisibility(state == GpxRecordingManager.RecordingState.IDLE
                ? View.GONE : View.VISIBLE);

        // Buttons are recreated rather than toggled, so their click lambdas and colors always
        // match the state passed in.
        rebuildControls(state);
    }

    /**
     * Updates the stats display with current recording data.
     */
    public void updateStats(GpxRecordingManager.RecordingStats stats) {
        // Cache so applyTheme() can re-apply these values after a rebuild.
        lastStats = stats;
        // stats must be non-null. Its fields are read directly, and the cached copy is replayed by
        // applyTheme().
        travelTimeValue.setText(GpxRecordingManager.formatDuration(stats.travelTime));
        stopTimeValue.setText(GpxRecordingManager.formatDuration(stats.stopTime));
        // Stats.distance is stored in metres; divide by 1000 for km.
        distanceValue.setText(UnitUtils.distance(stats.distance / 1000f));
        // Speeds are handed to UnitUtils unchanged. Only distance is converted first.
        avgSpeedValue.setText(UnitUtils.speed(stats.avgSpeed));
        maxSpeedValue.setText(UnitUtils.speed(stats.maxSpeed));
        tracksValue.setText(String.valueOf(stats.trackCount));
        waypointsValue.setText(String.valueOf(stats.waypointCount));
    }

    private void buildContent() {
        // Load theme colors at the start of view construction so all child
        // methods (createHeader, createStatsCard, etc.) use current values.
        loadThemeColors();

        // Removes the previous content and any mounted overlay. applyTheme() re-mounts the overlay
        // afterwards.
        rootLayout.removeAllViews();
        rootLayout.setBackgroundColor(COLOR_BACKGROUND);

        LinearLayout mainLayout = new LinearLayout(context);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // Header
        mainLayout.addView(createHeader());

        // Scrollable content
        ScrollView scrollView = new BottomFadeScrollView(context);
        DisplayUtils.styleScrollbar(scrollView);
        // Height 0 with weight 1 gives the scroll view all the vertical space left under the
        // header.
        scrollView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f));
        // Lets the content stretch to the viewport height when it is shorter than the screen.
        scrollView.setFillViewport(true);

        LinearLayout scrollContent = new LinearLayout(context);
        scrollContent.setOrientation(LinearLayout.VERTICAL);
        scrollContent.setPadding(dp(16), dp(8), dp(16), dp(16));

        // Status indicator
        scrollContent.addView(createStatusSection());

        // Stats card (hidden when IDLE)
        statsContainer = createStatsCard();
        // Hidden until updateState() runs with a non-IDLE state. A fresh build therefore always
        // starts with the stats out of view.
        statsContainer.setVisibility(View.GONE);
        scrollContent.addView(statsContainer);

        // Control buttons
        controlsContainer = new LinearLayout(context);
        controlsContainer.setOrientation(LinearLayout.VERTICAL);
        controlsContainer.setGravity(Gravity.CENTER_HORIZONTAL);
        LinearLayout.LayoutParams controlsParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        controlsParams.setMargins(0, dp(16), 0, dp(16));
        controlsContainer.setLayoutParams(controlsParams);
        // Must run after controlsContainer is assigned above. A rebuild always shows the idle
        // controls until updateState() replays the real state.
        rebuildControls(GpxRecordingManager.RecordingState.IDLE);
        scrollContent.addView(controlsContainer);

        // Arrow indicator
        ImageView arrow = new ImageView(context);
        arrow.setImageDrawable(createDownArrowIcon());
        LinearLayout.LayoutParams arrowParams = new LinearLayout.LayoutParams(dp(24), dp(24));
        arrowParams.gravity = Gravity.CENTER_HORIZONTAL;
        arrowParams.setMargins(0, dp(8), 0, dp(8));
        arrow.setLayoutParams(arrowParams);
        scrollContent.addView(arrow);

        // My Recordings button
        scrollContent.addView(createMyRecordingsButton());

        scrollView.addView(scrollContent);
        mainLayout.addView(scrollView);
        rootLayout.addView(mainLayout);
    }

    private LinearLayout createHeader() {
        LinearLayout header = new LinearLayout(context);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        PanelHeaderStyle.applyTo(header);

        // Back button
        ImageButton backBtn = new ImageButton(context);
        backBtn.setImageDrawable(DisplayUtils.createBackIconLeft(context));
        PanelHeaderStyle.styleBackButton(backBtn);
        backBtn.setOnClickListener(v -> {
            if (listener != null) listener.onBackTap();
        });
        header.addView(backBtn);

        // Title
        TextView title = new TextView(context);
        title.setText(R.string.gpx_recorder_title);
        title.setTextColor(COLOR_TEXT);
        title.setTextSize(DisplayUtils.sp(18f));
        title.setTypeface(getCustomTypeface());
        FontCache.applySharpRendering(title);
        title.setPadding(dp(12), 0, 0, 0);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
        // Width 0 with weight 1 lets the title take the free space and pushes the settings icon to
        // the right edge.
        title.setLayoutParams(titleParams);
        header.addView(title);

        // Settings icon (48x48, 2dp gutters)
        ImageView settingsIcon = new ImageView(context);
        settingsIcon.setImageDrawable(createGearIcon());
        LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(dp(48), dp(48));
        iconLp.setMargins(dp(2), 0, dp(2), 0);
        settingsIcon.setLayoutParams(iconLp);
        settingsIcon.setPadding(dp(10), dp(10), dp(10), dp(10));
        settingsIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        settingsIcon.setContentDescription(context.getString(R.string.gpx_recorder_settings_title));
        DisplayUtils.applyTapFeedback(settingsIcon);
        settingsIcon.setOnClickListener(v -> {
            if (listener != null) listener.onSettingsTap();
        });
        header.addView(settingsIcon);

        // Called after all children are added, so the reserved space comes after the settings
        // icon.
        PanelHeaderStyle.reserveFloatingToggleSpace(header);

        return header;
    }

    private LinearLayout createStatusSection() {
        LinearLayout section = new LinearLayout(context);
        section.setOrientation(LinearLayout.HORIZONTAL);
        section.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, dp(16), 0, dp(8));
        section.setLayoutParams(params);

        // Status dot
        statusDot = new View(context);
        GradientDrawable dotDrawable = new GradientDrawable();
        dotDrawable.setShape(GradientDrawable.OVAL);
        dotDrawable.setColor(COLOR_IDLE);
        statusDot.setBackground(dotDrawable);
        LinearLayout.LayoutParams dotParams = new LinearLayout.LayoutParams(dp(16), dp(16));
        dotParams.setMargins(0, 0, dp(12), 0);
        statusDot.setLayoutParams(dotParams);
        // Each rebuild creates a new dot with this listener. Removing the old dot from the window
        // fires its detach callback, which stops the pulse.
        statusDot.addOnAttachStateChangeListener(pulseAttachListener);
        section.addView(statusDot);

        // Status text
        statusText = new TextView(context);
        statusText.setText(R.string.gpx_recorder_idle);
        statusText.setTextColor(COLOR_IDLE);
        statusText.setTextSize(DisplayUtils.sp(22f));
        statusText.setTypeface(getCustomTypeface());

        FontCache.applySharpRendering(statusText);
        section.addView(statusText);

        return section;
    }

    private LinearLayout createStatsCard() {
        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, dp(8), 0, dp(8));
        card.setLayoutParams(params);

        GradientDrawable bg = new GradientDrawable();
        bg.setColor(COLOR_CARD_BG);
        bg.setCornerRadius(dp(12));
        card.setBackground(bg);
        card.setPadding(dp(16), dp(12), dp(16), dp(12));

        // Reset before the rows are built. createStatCell() hands out the value fields by this
        // running index, so a second build must start again at travel time.
        statCellIndex = 0;

        // Row 1: Travel Time | Stop Time
        card.addView(createStatsRow(R.string.gpx_recorder_travel_time,
                R.string.gpx_recorder_stop_time, true));

        // Row 2: Distance | Avg Speed
        card.addView(createStatsRow(R.string.gpx_recorder_distance,
                R.string.gpx_recorder_avg_speed, false));

        // Row 3: Max Speed | Tracks
        card.addView(createStatsRow(R.string.gpx_recorder_max_speed,
                R.string.gpx_recorder_tracks, false));

        // Row 4: Waypoints (single)
        card.addView(createStatsRow(R.string.gpx_recorder_waypoints, -1, false));

        return card;
    }

    private LinearLayout createStatsRow(int label1Res, int label2Res, boolean first) {
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Only rows after the first get the 8 dp top gap. The card's own padding covers the first
        // row.
        if (!first) {
            rowParams.setMargins(0, dp(8), 0, 0);
        }
        row.setLayoutParams(rowParams);

        // Left cell
        LinearLayout leftCell = createStatCell(label1Res);
        row.addView(leftCell);

        // Right cell (if applicable)
        if (label2Res > 0) {
            LinearLayout rightCell = createStatCell(label2Res);
            row.addView(rightCell);
        } else {
            // Spacer for single-cell rows
            View spacer = new Space(context);
            spacer.setLayoutParams(new LinearLayout.LayoutParams(
                    0, 0, 1.0f));
            row.addView(spacer);
        }

        return row;
    }

    private LinearLayout createStatCell(int labelRes) {
        LinearLayout cell = new LinearLayout(context);
        cell.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams cellParams = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
        cell.setLayoutParams(cellParams);

        // Label (regular font)
        TextView label = new TextView(context);
        label.setText(labelRes);
        label.setTextColor(COLOR_TEXT_DIM);
        label.setTextSize(DisplayUtils.sp(15f));
        label.setTypeface(getDescriptionTypeface());

        FontCache.applySharpRendering(label);
        cell.addView(label);

        // Value (bold font)
        TextView value = new TextView(context);
        value.setText("--");
        value.setTextColor(COLOR_TEXT);
        value.setTextSize(DisplayUtils.sp(20f));
        value.setTypeface(getCustomTypeface());

        FontCache.applySharpRendering(value);
        cell.addView(value);

        // Track the value views by index
        switch (statCellIndex) {
            case 0: travelTimeValue = value; break;
            case 1: stopTimeValue = value; break;
            case 2: distanceValue = value; break;
            case 3: avgSpeedValue = value; break;
            case 4: maxSpeedValue = value; break;
            case 5: tracksValue = value; break;
            case 6: waypointsValue = value; break;
        }
        statCellIndex++;

        return cell;
    }

    private void rebuildControls(GpxRecordingManager.RecordingState state) {
        controlsContainer.removeAllViews();

        // There is no default branch. A state other than these three leaves the controls area
        // empty after removeAllViews(), whereas updateState() shows such a state with the idle
        // status text.
        switch (state) {
            case IDLE:
                // Record button (large, centered, circular)
                View recordBtn = createActionButton(
                        R.string.gpx_recorder_record, COLOR_RECORDING, true,
                        () -> { if (listener != null) listener.onRecordTap(); });
                controlsContainer.addView(recordBtn);
                break;

            case RECORDING:
                // Row 1: Pause + Finish
                LinearLayout row1 = new LinearLayout(context);
                row1.setOrientation(LinearLayout.HORIZONTAL);
                row1.setGravity(Gravity.CENTER);
                row1.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));

                View pauseBtn = createActionButton(
                        R.string.gpx_recorder_pause, COLOR_PAUSED, false,
                        () -> { if (listener != null) listener.onPauseTap(); });
                row1.addView(pauseBtn);

                View finishBtn = createActionButton(
                        R.string.gpx_recorder_finish, COLOR_FINISH, false,
                        () -> { if (listener != null) listener.onFinishTap(); });
                row1.addView(finishBtn);
                controlsContainer.addView(row1);

                // Row 2: New Track + Waypoint
                LinearLayout row2 = new LinearLayout(context);
                row2.setOrientation(LinearLayout.HORIZONTAL);
                row2.setGravity(Gravity.CENTER);
                LinearLayout.LayoutParams row2Params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                row2Params.setMargins(0, dp(12), 0, 0);
                row2.setLayoutParams(row2Params);

                View newTrackBtn = createActionButton(
                        R.string.gpx_recorder_new_track, COLOR_ACCENT, false,
                        () -> { if (listener != null) listener.onNewTrackTap(); });
                row2.addView(newTrackBtn);

                View waypointBtn = createActionButton(
                        R.string.gpx_recorder_add_waypoint, COLOR_ACCENT, false,
                        () -> { if (listener != null) listener.onAddWaypointTap(); });
                row2.addView(waypointBtn);
                controlsContainer.addView(row2);
                break;

            case PAUSED:
                // Row 1: Resume + Finish
                LinearLayout row1p = new LinearLayout(context);
                row1p.setOrientation(LinearLayout.HORIZONTAL);
                row1p.setGravity(Gravity.CENTER);
                row1p.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));

                View resumeBtn = createActionButton(
                        R.string.gpx_recorder_resume, COLOR_ACCENT, false,
                        () -> { if (listener != null) listener.onResumeTap(); });
                row1p.addView(resumeBtn);

                View finishBtnP = createActionButton(
                        R.string.gpx_recorder_finish, COLOR_FINISH, false,
                        () -> { if (listener != null) listener.onFinishTap(); });
                row1p.addView(finishBtnP);
                controlsContainer.addView(row1p);

                // Row 2: Waypoint only (no New Track while paused)
                LinearLayout row2p = new LinearLayout(context);
                row2p.setOrientation(LinearLayout.HORIZONTAL);
                row2p.setGravity(Gravity.CENTER);
                LinearLayout.LayoutParams row2pParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                row2pParams.setMargins(0, dp(12), 0, 0);
                row2p.setLayoutParams(row2pParams);

                View waypointBtnP = createActionButton(
                        R.string.gpx_recorder_add_waypoint, COLOR_ACCENT, false,
                        () -> { if (listener != null) listener.onAddWaypointTap(); });
                row2p.addView(waypointBtnP);
                controlsContainer.addView(row2p);
                break;
        }
    }

    private View createActionButton(int labelRes, int color, boolean large,
                                    Runnable onClick) {
        TextView btn = new TextView(context);
        btn.setText(labelRes);
        btn.setTextColor(COLOR_TEXT);
        btn.setTextSize(DisplayUtils.sp(large ? 18f : 15f));
        btn.setTypeface(getCustomTypeface());

        FontCache.applySharpRendering(btn);
        btn.setGravity(Gravity.CENTER);
        int hPad = large ? dp(40) : dp(20);
        int vPad = large ? dp(16) : dp(12);
        btn.setPadding(hPad, vPad, hPad, vPad);
        // Minimum tap target height.
        btn.setMinHeight(StandardButton.minHeightPx());

        GradientDrawable bg = new GradientDrawable();
        // A 32 dp radius on the large button gives near-pill ends. Small buttons get 8 dp corners.
        bg.setCornerRadius(large ? dp(32) : dp(8));
        bg.setColor(color);
        btn.setBackground(bg);

        // A large button wraps its text with no weight. Small buttons get width 0 with weight 1,
        // so the two buttons in a row split it evenly. The 4 dp side margins leave an 8 dp gap
        // between them.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                large ? ViewGroup.LayoutParams.WRAP_CONTENT : 0,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                large ? 0 : 1.0f);
        if (!large) {
            params.setMargins(dp(4), 0, dp(4), 0);
        }
        btn.setLayoutParams(params);

        // onClick must be non-null. Every caller passes a lambda that does its own listener null
        // check.
        btn.setOnClickListener(v -> onClick.run());
        // Apply tap feedback to the action button.
        DisplayUtils.applyTapFeedback(btn);
        return btn;
    }

    private LinearLayout createMyRecordingsButton() {
        LinearLayout btn = new LinearLayout(context);
        btn.setOrientation(LinearLayout.HORIZONTAL);
        btn.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(56));
        btnParams.setMargins(0, 0, 0, dp(16));
        btn.setLayoutParams(btnParams);
        btn.setPadding(dp(16), dp(8), dp(16), dp(8));

        GradientDrawable bg = new GradientDrawable();
        bg.setColor(COLOR_CARD_BG);
        bg.setCornerRadius(dp(12));
        btn.setBackground(bg);

        // Folder icon
        ImageView folderIcon = new ImageView(context);
        folderIcon.setImageDrawable(createRecordingsFolderIcon());
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(dp(28), dp(28));
        iconParams.setMargins(0, 0, dp(12), 0);
        folderIcon.setLayoutParams(iconParams);
        btn.addView(folderIcon);

        // Label
        TextView label = new TextView(context);
        label.setText(R.string.gpx_recorder_my_recordings);
        label.setTextColor(COLOR_TEXT);
        label.setTextSize(DisplayUtils.sp(18f));
        label.setTypeface(getCustomTypeface());
        FontCache.applySharpRendering(label);
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
        label.setLayoutParams(labelParams);
        btn.addView(label);

        // Chevron icon
        ImageView chevron = new ImageView(context);
        chevron.setImageDrawable(createChevronIcon());
        chevron.setLayoutParams(new LinearLayout.LayoutParams(dp(24), dp(24)));
        btn.addView(chevron);

        btn.setClickable(true);
        btn.setOnClickListener(v -> {
            if (listener != null) listener.onMyRecordingsTap();
        });
        // Apply tap feedback to the recordings row.
        DisplayUtils.applyTapFeedback(btn);
        return btn;
    }

    // ===== Icon creation =====

    /**
     * 6-tooth gear outline drawn as a polygon tooth ring with a centre hole.
     */
    private Drawable createGearIcon() {
        int px = DisplayUtils.dp(40);
        Bitmap bitmap = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(COLOR_ACCENT);
        paint.setStyle(Paint.Style.STROKE);
        // This is the float dp overload, giving a fractional stroke width. The local dp(int)
        // helper would not accept it.
        paint.setStrokeWidth(DisplayUtils.dp(1.8f));
        paint.setStrokeJoin(Paint.Join.ROUND);

        float cx = px / 2f;
        float cy = px / 2f;
        // For px = dp(40), these radii are 16.8, 11.2 and 5.2 dp.
        float outerR = px * 0.42f;
        float innerR = px * 0.28f;
        float holeR = px * 0.13f;

        int teeth = 6;
        Path gear = new Path();
        for (int i = 0; i < teeth; i++) {
            // The six teeth are spaced 60° apart, and the first one starts at -90°, pointing
            // straight up.
            double ang1 = i * (2 * Math.PI / teeth) - Math.PI / 2;
            double ang2 = ang1 + (2 * Math.PI / teeth);
            // Each tooth spans ±π/12 (15°) around ang1 on the outer radius. It then drops to the
            // inner radius and runs straight to 15° before the next tooth. The result is a 30°
            // tooth and a 30° gap.
            float x1 = cx + (float) Math.cos(ang1 - Math.PI / 12) * outerR;
            float y1 = cy + (float) Math.sin(ang1 - Math.PI / 12) * outerR;
            float x2 = cx + (float) Math.cos(ang1 + Math.PI / 12) * outerR;
            float y2 = cy + (float) Math.sin(ang1 + Math.PI / 12) * outerR;
            float x3 = cx + (float) Math.cos(ang1 + Math.PI / 12) * innerR;
            float y3 = cy + (float) Math.sin(ang1 + Math.PI / 12) * innerR;
            float x4 = cx + (float) Math.cos(ang2 - Math.PI / 12) * innerR;
            float y4 = cy + (float) Math.sin(ang2 - Math.PI / 12) * innerR;
            // Only the first point starts the path. close() then joins the last inner point of
            // tooth 5 back to tooth 0.
            if (i == 0) gear.moveTo(x1, y1);
            else gear.lineTo(x1, y1);
            gear.lineTo(x2, y2);
            gear.lineTo(x3, y3);
            gear.lineTo(x4, y4);
        }
        gear.close();
        canvas.drawPath(gear, paint);
        // The centre hole is drawn with the same stroke paint, so it is an outline and not a
        // filled disc.
        canvas.drawCircle(cx, cy, holeR, paint);
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    private void startPulse() {
        // Any running animator is cancelled first. A restart from the attach listener followed by
        // updateState(RECORDING) therefore never leaves two animators on the dot.
        if (pulseAnimator != null) pulseAnimator.cancel();
        // If the dot is not in a window yet, nothing starts now. pulseAttachListener starts the
        // pulse once the dot is attached while the state is RECORDING.
        if (statusDot == null || !statusDot.isAttachedToWindow()) return;
        // Alpha runs 1 → 0.3 in 800 ms and then reverses, so one full pulse takes 1.6 s and
        // repeats until stopPulse().
        pulseAnimator = ObjectAnimator.ofFloat(statusDot, "alpha", 1f, 0.3f);
        pulseAnimator.setDuration(800);
        pulseAnimator.setRepeatMode(ObjectAnimator.REVERSE);
        pulseAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        pulseAnimator.start();
    }

    private void stopPulse() {
        if (pulseAnimator != null) {
            // Detach all listeners before cancelling so no callbacks
            // (including the cancel completion callback) fire after
            // we release the reference.
            pulseAnimator.removeAllUpdateListeners();
            pulseAnimator.removeAllListeners();
            pulseAnimator.cancel();
            pulseAnimator.setTarget(null);
            pulseAnimator = null;
        }
        // cancel() leaves alpha wherever the pulse stopped, for example 0.3, so it is reset to
        // fully opaque. This also runs when no animator exists.
        if (statusDot != null) statusDot.setAlpha(1f);
    }

    // ===== Icons =====

    /** Down arrow shown above the My Recordings button. */
    private Drawable createDownArrowIcon() {
        int size = dp(24);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(COLOR_TEXT_DIM);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(DisplayUtils.dp(2));
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);

        float cx = size / 2f;
        float cy = size / 2f;
        // With size = 24 dp, w = 7.2 dp. The V runs from 3.6 dp above centre at ±7.2 dp to 3.6 dp
        // below centre in the middle.
        float w = size * 0.3f;

        Path arrow = new Path();
        arrow.moveTo(cx - w, cy - w * 0.5f);
        arrow.lineTo(cx, cy + w * 0.5f);
        arrow.lineTo(cx + w, cy - w * 0.5f);
        canvas.drawPath(arrow, paint);

        return new BitmapDrawable(context.getResources(), bitmap);
    }

    private Drawable createRecordingsFolderIcon() {
        int size = dp(28);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // With size = 28 dp: pad ≈ 2.24, w ≈ 23.52, h ≈ 16.93, top ≈ 5.53 and tabH ≈ 2.54 dp.
        float pad = size * 0.08f;
        float w = size - pad * 2;
        float h = w * 0.72f;
        float top = (size - h) / 2f;
        float tabW = w * 0.35f;
        float tabH = h * 0.15f;
        float r = size * 0.06f;

        paint.setColor(COLOR_TEXT_DIM);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(size * 0.07f);
        RectF bodyRect = new RectF(pad, top + tabH, pad + w, top + h);
        canvas.drawRoundRect(bodyRect, r, r, paint);

        Path tabPath = new Path();
        tabPath.moveTo(pad, top + tabH);
        tabPath.lineTo(pad, top + r);
        tabPath.quadTo(pad, top, pad + r, top);
        tabPath.lineTo(pad + tabW - r, top);
        tabPath.quadTo(pad + tabW, top, pad + tabW + r, top + tabH);
        canvas.drawPath(tabPath, paint);

        paint.setStyle(Paint.Style.FILL);
        // This dot color is fixed and does not follow the theme, unlike the outline drawn with
        // COLOR_TEXT_DIM.
        paint.setColor(0xFFE53935);
        float dotR = size * 0.12f;
        // The dot is centred horizontally and vertically within the folder body below the tab.
        canvas.drawCircle(size / 2f, top + tabH + (h - tabH) / 2f, dotR, paint);

        return new BitmapDrawable(context.getResources(), bitmap);
    }

    private Drawable createChevronIcon() {
        int size = dp(24);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(COLOR_TEXT_DIM);
        paint.setStrokeWidth(dp(2));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);

        // At 24 dp the chevron runs from x = 7.2 at y = 6 and y = 18 to the point (16.8, 12).
        float left = size * 0.3f;
        float right = size - left;
        float cy = size * 0.5f;

        canvas.drawLine(left, size * 0.25f, right, cy, paint);
        canvas.drawLine(left, size * 0.75f, right, cy, paint);

        return new BitmapDrawable(context.getResources(), bitmap);
    }

    private int dp(int dp) {
        return DisplayUtils.dp(dp);
    }

    private Typeface getCustomTypeface() {
        return FontCache.getBold(context);
    }

    private Typeface getDescriptionTypeface() {
        return FontCache.getRegular(context);
    }

    /** Loads dynamic theme colors from {@link AppTheme}. */
    private void loadThemeColors() {
        // Called at the start of every buildContent(), so a rebuild picks up the current theme.
        // The four state colors are static and stay the same across themes.
        COLOR_ACCENT = AppTheme.dyn(0xFF00B4FF, AppTheme.accentText());
        COLOR_TEXT = AppTheme.dyn(0xFFFFFFFF, AppTheme.textPrimary());
        COLOR_TEXT_DIM = AppTheme.dyn(0xB3FFFFFF, AppTheme.textSecondary());
        COLOR_BACKGROUND = AppTheme.dyn(0xFF1A1A2A, AppTheme.background());
        COLOR_CARD_BG = AppTheme.dyn(0x40000000, AppTheme.cardScrim());
    }

    /** Starts or stops the pulse as the status dot enters or leaves the window. */
    private final View.OnAttachStateChangeListener pulseAttachListener = new View.OnAttachStateChangeListener() {
        @Override
        public void onViewAttachedToWindow(View v) {
            // Only restart if we're actually recording
            if (lastState == GpxRecordingManager.RecordingState.RECORDING) {
                startPulse();
            }
        }
        @Override
        public void onViewDetachedFromWindow(View v) {
            // Any detach stops the animator and resets alpha, so no animator keeps running on a
            // dot that is off screen.
            stopPulse();
        }
    };

    /**
     * Releases the animator, the attach listener, overlay references and the
     * recorder listener.
     */
    public void destroy() {
        // Only the current statusDot's listener is removed. Dots from earlier builds were already
        // dropped by removeAllViews().
        stopPulse();
        if (statusDot != null) {
            statusDot.removeOnAttachStateChangeListener(pulseAttachListener);
        }
        // The overlay references are cleared without running activeOverlayOnDismiss. A later
        // dismissOverlayView() then does nothing.
        activeOverlay = null;
        activeOverlayOnDismiss = null;
        activeOverlayThemeable = null;
        // Every tap handler checks for null, so taps after destroy() are ignored.
        listener = null;
    }
}
