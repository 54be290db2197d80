/*
 * Routes the recorder's user actions to one GpxRecordingManager and sends the manager's events
 * back to whichever screens are showing. Taps from the recorder page, its settings pages and the
 * map card all become calls on the same manager. The manager reports state, stats and library-copy
 * changes through the RecordingListener methods at the bottom. The recorder page, the overlay
 * manager and the line redraw may each be null, so every push checks them first. Settings rows
 * read their value from the manager's scoped settings when a page is built, and they write a new
 * value through putSetting as soon as it is picked.
 */
package com.renvaren.dmdplayground.recording;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.renvaren.dmdplayground.R;
import com.renvaren.dmdplayground.map.MapOverlayManager;
import com.renvaren.dmdplayground.recording.views.gpx_recorder;
import com.renvaren.dmdplayground.recording.views.gpx_recorder_settings;
import com.renvaren.dmdplayground.utils.SettingsPage;

/**
 * Joins the {@link GpxRecordingManager} to its screens: the recorder page ({@link gpx_recorder},
 * opened from Map settings → Track Recorder) with its settings menu and pages, and the "recorder"
 * card over the map ({@link MapOverlayManager.RecorderActionListener}). State and stats changes of
 * the recording are pushed to both.
 * <p>
 * The host hands in how a page is stacked over the app and taken off again.
 */
public class RecorderController implements GpxRecordingManager.RecordingListener,
        MapOverlayManager.RecorderActionListener {

    /** The host's page stack (the settings pages). */
    public interface PageHost {
        /**
         * Receives the root view of every page this controller opens, including the plain settings
         * pages built through the SettingsPage.
         */
        void pushPage(View page);

        /**
         * Removes the top page; every back action here goes through it.
         */
        void popPage();
    }

    private final Context context;
    private final GpxRecordingManager manager;
    private final PageHost pages;
    /**
     * Builds the plain list pages of the settings screens with the host's push and pop, so its
     * pages stack on the same host as the recorder page.
     */
    private final SettingsPage plain;
    /**
     * Stays null until setOverlayManager is called; state changes then reach only the recorder
     * page.
     */
    private MapOverlayManager overlayManager;
    /** Redraws the recording line from the library copy with the given id. */
    private java.util.function.Consumer<String> lineRedraw;
    /** The recorder page while it is open. */
    private gpx_recorder recorderView;

    /**
     * Registering as the manager's listener here means events reach this controller from
     * construction on, even before any page or map card is attached.
     */
    public RecorderController(Context context, GpxRecordingManager manager, PageHost pages) {
        this.context = context;
        this.manager = manager;
        this.pages = pages;
        this.plain = new SettingsPage(context, pages::pushPage, pages::popPage);
        manager.setListener(this);
    }

    /** The map's overlay cards; the recorder card starts from the current state. */
    public void setOverlayManager(MapOverlayManager overlayManager) {
        this.overlayManager = overlayManager;
        // The card only hears about later changes through onStateChanged, so it is seeded here
        // with the state's enum name, the same form onStateChanged sends.
        if (overlayManager != null) overlayManager.updateRecorderState(manager.getState().name());
    }

    /** The map's redraw of a library file, for the live recording line. */
    public void setLineRedraw(java.util.function.Consumer<String> lineRedraw) {
        // While this is null, library-copy changes are dropped.
        this.lineRedraw = lineRedraw;
    }

    /** Opens the recorder page showing the current state and totals. */
    public void openRecorder() {
        // A new page is built on every open, and its listener closes over this instance, so the
        // finish and new-track prompts appear on the page that asked for them.
        gpx_recorder view = new gpx_recorder(context);
        view.setListener(new gpx_recorder.GpxRecorderListener() {
            @Override
            public void onSettingsTap() {
                openRecorderSettings();
            }

            @Override
            public void onBackTap() {
                // Cleared before the pop, so later state and stats events stop updating a page
                // that is no longer shown.
                recorderView = null;
                pages.popPage();
            }

            @Override
            public void onMyRecordingsTap() {
                // Finished recordings are filed in the hub's "My Recordings" folder, browsed there.
                com.renvaren.dmdplayground.DMDApplication.getModulesManager().openHubGpxFolder("My Recordings");
            }

            @Override
            public void onRecordTap() {
                manager.startRecording();
            }

            @Override
            public void onPauseTap() {
                manager.pauseRecording();
            }

            @Override
            public void onResumeTap() {
                manager.resumeRecording();
            }

            @Override
            public void onAddWaypointTap() {
                // Passes null for both arguments, the same call the map card's waypoint button
                // makes.
                manager.addWaypoint(null, null);
            }

            @Override
            public void onFinishTap() {
                // This only shows the name prompt with the manager's suggestion; nothing is saved
                // or dropped until the prompt reports through onFinishRecording or
                // onDiscardRecording.
                view.showFinishRecordingOverlay(manager.getSuggestedName());
            }

            @Override
            public void onNewTrackTap() {
                // The new track is likewise created only when onCreateTrack brings back the
                // confirmed name.
                view.showNewTrackOverlay(manager.getSuggestedTrackName());
            }

            @Override
            public void onCreateTrack(String name) {
                manager.startNewTrack(name);
            }

            @Override
            public void onFinishRecording(String name) {
                manager.finishRecording(name);
            }

            @Override
            public void onDiscardRecording() {
                manager.discardRecording();
            }
        });
        // The page is seeded before it is pushed, so it opens with the current state and totals
        // instead of waiting for the next event.
        view.updateState(manager.getState());
        view.updateStats(manager.getStats());
        // Stored only after seeding; from here on onStateChanged and onStatsChanged update this
        // page until its back tap clears it.
        recorderView = view;
        pages.pushPage(view.getView());
    }

    /** The recorder's settings menu with its auto-record and recording-line pages. */
    private void openRecorderSettings() {
        gpx_recorder_settings settings = new gpx_recorder_settings(context);
        settings.setListener(new gpx_recorder_settings.RecorderSettingsListener() {
            @Override
            public void onBackTap() {
                pages.popPage();
            }

            @Override
            public void onCategoryTap(String categoryId) {
                // The tapped category is marked on the menu before its page opens; ids other than
                // these two only change the mark.
                settings.setSelectedCategory(categoryId);
                if ("auto_record".equals(categoryId)) openAutoRecordSettings();
                if ("recording_line".equals(categoryId)) openRecordingLineSettings();
            }
        });
        pages.pushPage(settings.getView());
    }

    /**
     * Auto record (SettingsCatalog gpx.recording.auto): on/off, when an auto recording finishes
     * (daily or after a standstill of the chosen length), the distance below which it is dropped,
     * and how finished recordings are filed on the hub.
     */
    private void openAutoRecordSettings() {
        // Each row below reads its stored value now and writes on change, so the page shows the
        // current settings every time it is opened.
        LinearLayout list = plain.open(context.getString(R.string.gpx_recorder_auto_record_title));
        list.addView(switchRow(R.string.gpx_recorder_auto_record_enable,
                context.getString(R.string.gpx_recorder_auto_record_enable_desc),
                GpxRecordingManager.KEY_AUTO_RECORD_ENABLED, false));
        // The first array holds the stored names and the second their labels in the same order.
        list.addView(choiceRow(R.string.gpx_recorder_mode, GpxRecordingManager.KEY_AUTO_RECORD_MODE,
                new String[] {"DAILY", "AFTER_STOPPING"},
                new int[] {R.string.gpx_recorder_mode_daily, R.string.gpx_recorder_mode_after_stopping}));
        list.addView(choiceRow(R.string.gpx_recorder_stop_duration, GpxRecordingManager.KEY_STOP_DURATION,
                new String[] {"MIN_30", "HOUR_1", "HOUR_2", "HOUR_5", "HOUR_12"},
                new int[] {R.string.gpx_recorder_stop_30min, R.string.gpx_recorder_stop_1hour,
                        R.string.gpx_recorder_stop_2hours, R.string.gpx_recorder_stop_5hours,
                        R.string.gpx_recorder_stop_12hours}));
        list.addView(choiceRow(R.string.auto_record_ignore_if, GpxRecordingManager.KEY_IGNORE_BELOW_DISTANCE,
                new String[] {"KM_1", "KM_5", "KM_10"},
                new int[] {R.string.auto_record_ignore_1km, R.string.auto_record_ignore_5km,
                        R.string.auto_record_ignore_10km}));
        list.addView(choiceRow(R.string.gpx_recorder_organize, GpxRecordingManager.KEY_ORGANIZE_MODE,
                new String[] {"NONE", "MONTHLY", "YEARLY"},
                new int[] {R.string.gpx_recorder_organize_none, R.string.gpx_recorder_organize_monthly,
                        R.string.gpx_recorder_organize_yearly}));
    }

    /** A recorder setting stored by name; the first value is the catalogue's default. */
    private LinearLayout choiceRow(int title, String key, String[] values, int[] labels) {
        String[] names = new String[labels.length];
        for (int i = 0; i < labels.length; i++) names[i] = context.getString(labels[i]);
        // Reads the stored name, falling back to the first value, and finds its position: with
        // MIN_30, HOUR_1, HOUR_2, HOUR_5, HOUR_12, a stored HOUR_2 gives 2.
        int chosen = java.util.Arrays.asList(values).indexOf(manager.readScopedString(key, values[0]));
        // The picked index is mapped back into values, so labels and values must have the same
        // length and order.
        return plain.choiceRow(context.getString(title), names, chosen, i -> manager.putSetting(key, values[i]));
    }

    /** A recorder switch stored under its key. */
    private LinearLayout switchRow(int title, String description, String key, boolean def) {
        // Reads the stored boolean, with def as the fallback; every toggle writes the new state at
        // once.
        return plain.toggleRow(context.getString(title), description, manager.readScopedBoolean(key, def),
                on -> manager.putSetting(key, on));
    }

    /** The recording line on the map (SettingsCatalog gpx.recording.line): shown, its opacity, dashed. */
    private void openRecordingLineSettings() {
        LinearLayout list = plain.open(context.getString(R.string.gpx_recorder_recording_line_title));
        list.addView(switchRow(R.string.gpx_recorder_line_show,
                context.getString(R.string.gpx_recorder_line_show_desc),
                GpxRecordingManager.KEY_SHOW_RECORDING_PATH, true));
        // binarySearch needs this array sorted ascending, which it is; a stored 80 gives index 2
        // and selects the "80%" label.
        int[] opacities = {40, 60, 80, 100};
        int chosen = java.util.Arrays.binarySearch(opacities,
                manager.readScopedInt(GpxRecordingManager.KEY_RECORDING_PATH_TRANSPARENCY,
                        GpxRecordingManager.DEFAULT_RECORDING_PATH_TRANSPARENCY));
        list.addView(plain.choiceRow(context.getString(R.string.gpx_recorder_line_transparency),
                new String[] {"40%", "60%", "80%", "100%"}, chosen,
                i -> manager.putSetting(GpxRecordingManager.KEY_RECORDING_PATH_TRANSPARENCY, opacities[i])));
        // With a null description the dashed switch shows only its title.
        list.addView(switchRow(R.string.gpx_recorder_line_style, null,
                GpxRecordingManager.KEY_RECORDING_PATH_DASHED, false));
    }

    // ==================== MAP CARD ====================

    @Override
    public void onRecordTap() {
        // The map card's buttons drive the same manager as the recorder page, so both screens stay
        // in step through onStateChanged.
        manager.startRecording();
    }

    @Override
    public void onPauseTap() {
        manager.pauseRecording();
    }

    @Override
    public void onResumeTap() {
        manager.resumeRecording();
    }

    /** The card has no name prompt: the recording keeps the name it got at the start. */
    @Override
    public void onStopTap() {
        manager.finishRecording(null);
    }

    @Override
    public void onAddWaypointTap() {
        manager.addWaypoint(null, null);
    }

    // ==================== RECORDING ====================

    @Override
    public void onStateChanged(GpxRecordingManager.RecordingState state) {
        // Either screen may be absent; each gets the update only while attached.
        if (recorderView != null) recorderView.updateState(state);
        if (overlayManager != null) overlayManager.updateRecorderState(state.name());
    }

    @Override
    public void onStatsChanged(GpxRecordingManager.RecordingStats stats) {
        // Stats go only to the recorder page; the map card is given the state alone.
        if (recorderView != null) recorderView.updateStats(stats);
    }

    @Override
    public void onLibraryCopyChanged(String fileId) {
        // Hands the file id to the map's redraw, so the live line is drawn again from that library
        // file.
        if (lineRedraw != null) lineRedraw.accept(fileId);
    }
}
