package com.renvaren.dmdplayground.recording;

import android.content.Context;
import android.view.View;

import com.renvaren.dmdplayground.map.MapOverlayManager;
import com.renvaren.dmdplayground.recording.views.gpx_recorder;
import com.renvaren.dmdplayground.recording.views.gpx_recorder_settings;

/**
 * Joins the {@link GpxRecordingManager} to its screens: the recorder page ({@link gpx_recorder},
 * opened from Map settings → Track Recorder) with its settings menu, and the "recorder" card over
 * the map ({@link MapOverlayManager.RecorderActionListener}). State and stats changes of the
 * recording are pushed to both.
 * <p>
 * The host hands in how a page is stacked over the app and taken off again.
 */
public class RecorderController implements GpxRecordingManager.RecordingListener,
        MapOverlayManager.RecorderActionListener {

    /** The host's page stack (the settings pages). */
    public interface PageHost {
        void pushPage(View page);

        void popPage();
    }

    private final Context context;
    private final GpxRecordingManager manager;
    private final PageHost pages;
    private MapOverlayManager overlayManager;
    /** Redraws the recording line from the library copy with the given id. */
    private java.util.function.Consumer<String> lineRedraw;
    /** The recorder page while it is open. */
    private gpx_recorder recorderView;

    public RecorderController(Context context, GpxRecordingManager manager, PageHost pages) {
        this.context = context;
        this.manager = manager;
        this.pages = pages;
        manager.setListener(this);
    }

    /** The map's overlay cards; the recorder card starts from the current state. */
    public void setOverlayManager(MapOverlayManager overlayManager) {
        this.overlayManager = overlayManager;
        if (overlayManager != null) overlayManager.updateRecorderState(manager.getState().name());
    }

    /** The map's redraw of a library file, for the live recording line. */
    public void setLineRedraw(java.util.function.Consumer<String> lineRedraw) {
        this.lineRedraw = lineRedraw;
    }

    /** Opens the recorder page showing the current state and totals. */
    public void openRecorder() {
        gpx_recorder view = new gpx_recorder(context);
        view.setListener(new gpx_recorder.GpxRecorderListener() {
            @Override
            public void onSettingsTap() {
                openRecorderSettings();
            }

            @Override
            public void onBackTap() {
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
                manager.addWaypoint(null, null);
            }

            @Override
            public void onFinishTap() {
                view.showFinishRecordingOverlay(manager.getSuggestedName());
            }

            @Override
            public void onNewTrackTap() {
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
        view.updateState(manager.getState());
        view.updateStats(manager.getStats());
        recorderView = view;
        pages.pushPage(view.getView());
    }

    /** The recorder's settings menu; its pages (auto record, recording line) have no screen yet. */
    private void openRecorderSettings() {
        gpx_recorder_settings settings = new gpx_recorder_settings(context);
        settings.setListener(new gpx_recorder_settings.RecorderSettingsListener() {
            @Override
            public void onBackTap() {
                pages.popPage();
            }

            @Override
            public void onCategoryTap(String categoryId) {
                settings.setSelectedCategory(categoryId);
            }
        });
        pages.pushPage(settings.getView());
    }

    // ==================== MAP CARD ====================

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
        if (recorderView != null) recorderView.updateState(state);
        if (overlayManager != null) overlayManager.updateRecorderState(state.name());
    }

    @Override
    public void onStatsChanged(GpxRecordingManager.RecordingStats stats) {
        if (recorderView != null) recorderView.updateStats(stats);
    }

    @Override
    public void onLibraryCopyChanged(String fileId) {
        if (lineRedraw != null) lineRedraw.accept(fileId);
    }
}
