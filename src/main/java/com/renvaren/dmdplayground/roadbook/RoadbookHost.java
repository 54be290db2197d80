/*
 * Connects the roadbook viewer to the rest of the app: the constructor installs hooks so the
 * roadbook's requests for results, trip edits, navigation, map lines and alerts land in this class
 * or in the alert and voice services. The load and generate panels share panel 1, exclude each
 * other, and keep their buttons' active flags in step. Hub downloads and roadbook generation run
 * off the main thread and return through runOnUiThread. The lifecycle methods start and stop the
 * heading sensor, and onDestroy removes every overlay this class added.
 */
package com.renvaren.dmdplayground.roadbook;

import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvaren.dmdplayground.LayoutMaster;
import com.renvaren.dmdplayground.MainActivity;
import com.renvaren.dmdplayground.ModulesManager;
import com.renvaren.dmdplayground.R;
import com.renvaren.dmdplayground.alerts.AlertManager;
import com.renvaren.dmdplayground.hub.HubApiService;
import com.renvaren.dmdplayground.hub.HubRoadbook;
import com.renvaren.dmdplayground.intake.IntakeStaging;
import com.renvaren.dmdplayground.map.HeadingSensorFusion;
import com.renvaren.dmdplayground.map.Map;
import com.renvaren.dmdplayground.map.NavigationVoiceManager;
import com.renvaren.dmdplayground.map.gpx.GpxDataStore;
import com.renvaren.dmdplayground.map.gpx.GpxFile;
import com.renvaren.dmdplayground.roadbook.generator.RoadbookGenerator;
import com.renvaren.dmdplayground.roadbook.generator.RoadbookSource;
import com.renvaren.dmdplayground.roadbook.generator.RoadbookSourcePicker;
import com.renvaren.dmdplayground.roadbook.openrally.OpenRallyRoadbook;
import com.renvaren.dmdplayground.utils.AppTheme;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.DmdEditText;
import com.renvaren.dmdplayground.utils.UnitUtils;
import com.renvaren.dmdplayground.views.Dialogs;
import com.renvaren.dmdplayground.views.StandardButton;

import org.oscim.core.GeoPoint;
import org.oscim.layers.vector.PathLayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;

/**
 * The roadbook section's host side: the "load roadbook" and "generate roadbook" panels behind
 * the roadbook buttons, the hub roadbook list, the results overlay, the trip edit dialog, the
 * roadbook track on the map, the rally alerts (flash / voice) and the jump to navigation.
 */
public class RoadbookHost {

    /**
     * Opaque ARGB colour used for every roadbook line layer.
     */
    private static final int TRACK_COLOR = 0xFFFF6D00;

    private final ModulesManager mm;
    private final MainActivity activity;
    private final roadbook rb;
    private final Roadbook_Buttons buttons;
    private final LayoutMaster layoutMaster;
    private final GpxDataStore gpxDataStore;
    private final HubApiService hubApi;
    /** The file of the running navigation, or null. */
    private final Supplier<GpxFile> activeNavigation;
    private final Dialogs dialogs;

    /**
     * Non-null exactly while the load panel is attached; the toggle and close methods rely on
     * this.
     */
    private roadbook_load loadPanel;
    private roadbook_generate generatePanel;
    /**
     * The sources listed when the generate panel was last opened; the index the panel reports
     * picks from this list.
     */
    private List<RoadbookSource> generateSources = new ArrayList<>();
    private RoadbookResultsView resultsView;
    /**
     * One layer per drawn run, kept so clearTrack removes exactly what showTrack added.
     */
    private final List<PathLayer> trackLayers = new ArrayList<>();
    private HeadingSensorFusion headingSensor;

    public RoadbookHost(ModulesManager mm, MainActivity activity, roadbook rb, Roadbook_Buttons buttons,
                        LayoutMaster layoutMaster, GpxDataStore gpxDataStore, HubApiService hubApi,
                        Supplier<GpxFile> activeNavigation, AlertManager alerts,
                        NavigationVoiceManager voice) {
        this.mm = mm;
        this.activity = activity;
        this.rb = rb;
        this.buttons = buttons;
        this.layoutMaster = layoutMaster;
        this.gpxDataStore = gpxDataStore;
        this.hubApi = hubApi;
        this.activeNavigation = activeNavigation;
        this.dialogs = new Dialogs(activity);

        rb.setResultsRequestListener(this::showResults);
        // Two trip edit entries: this one opens with the roadbook's current totals, and the adjust
        // listener below opens with the values the roadbook supplies.
        rb.setTripEditRequestListener(() -> showTripEdit(rb.getTripTotalKm(), rb.getTripPartialKm()));
        rb.setAdjustTripRequestListener(this::showTripEdit);
        // Passes only the coordinates, with null as the third argument.
        rb.setNavToPointHook((lat, lon) -> mm.startNavigationFromExternal(lat, lon, null));
        rb.setMapTrackHook(mapTrackHook);
        // Maps the roadbook's rally events onto the shared alerts: speeding and off-course each
        // have a fire side and a reset side, a validated waypoint fires the navigation alert, and
        // notes are spoken.
        rb.setAlertHook(new roadbook.AlertHook() {
            @Override public void zoneSpeeding(float currentKmh, int allowedKmh) {
                alerts.fireSpeedLimitAlert(currentKmh, allowedKmh);
            }
            @Override public void zoneSpeedingCleared() { alerts.resetSpeedLimitState(); }
            @Override public void waypointValidated() { alerts.fireNavigationAlert(); }
            @Override public void offCourse(boolean isOffCourse) {
                if (isOffCourse) alerts.fireAwayFromTrackAlert();
                else alerts.resetAwayFromTrackState();
            }
            @Override public void speakNote(String text) { voice.speakExternal(text); }
        });
        // Created here but only started in onResume; the roadbook gets this same instance.
        headingSensor = new HeadingSensorFusion(activity);
        rb.setHeadingSensor(headingSensor);
    }

    // ── Load panel (open-file button) ──

    /** The open-file button shows the load panel over the roadbook, or closes it. */
    public void toggleLoadPanel() {
        // A second tap on the button closes the open panel.
        if (loadPanel != null) {
            closeLoadPanel();
            return;
        }
        // Only one panel at a time: the generate panel is closed before the load panel opens.
        closeGeneratePanel();
        loadPanel = new roadbook_load(activity);
        loadPanel.setLoadedRoadbook(rb.getLoadedRoadbookName());
        loadPanel.setListener(new roadbook_load.Listener() {
            @Override public void onBackTap() { closeLoadPanel(); }
            @Override public void onUnloadRoadbook() {
                // The panel stays open and only clears the loaded name.
                rb.unloadRoadbook();
                loadPanel.setLoadedRoadbook(null);
            }
            @Override public void onImportFromHub() { showHubRoadbooks(); }
            @Override public void onImportFromDevice() {
                // The panel is removed before the device picker is launched.
                closeLoadPanel();
                activity.launchRoadbookPicker();
            }
        });
        addOverPanel(loadPanel.getView());
        buttons.setImportActive(true);
    }

    private void closeLoadPanel() {
        // Returns at once when no panel is open, so callers may close it unconditionally.
        if (loadPanel == null) return;
        detach(loadPanel.getView());
        loadPanel = null;
        buttons.setImportActive(false);
    }

    /** The rider's hub roadbooks; a pick is downloaded into the roadbook folder and opened. */
    private void showHubRoadbooks() {
        hubApi.listMyRoadbooks(new HubApiService.RoadbookListCallback() {
            @Override public void onSuccess(List<HubRoadbook> roadbooks) {
                List<CharSequence> titles = new ArrayList<>();
                // Titles are added in the list's order, so the chosen index addresses the same
                // HubRoadbook.
                for (HubRoadbook r : roadbooks) titles.add(r.getTitle());
                dialogs.showCenteredListOverlay(root(), activity.getString(R.string.roadbook_import_from_hub),
                        titles, index -> {
                            // Indices outside the list are ignored.
                            if (index >= 0 && index < roadbooks.size()) downloadHubRoadbook(roadbooks.get(index));
                        });
            }
            @Override public void onError(String message) {
                // The error is shown as a toast under the import title.
                mm.popToast(activity.getString(R.string.roadbook_import_from_hub), message);
            }
        });
    }

    private void downloadHubRoadbook(HubRoadbook hubRoadbook) {
        String id = hubRoadbook.getId();
        hubApi.downloadRoadbookContent(id, new HubApiService.GpxDownloadCallback() {
            @Override public void onSuccess(InputStream in, String fileName) {
                // Runs on the download thread: write the file there, open it on the main thread.
                File out = new File(IntakeStaging.roadbookImportDir(activity), fileName);
                // Both streams, the download stream included, are closed when the block ends,
                // whether the copy finishes or fails.
                try (InputStream src = in; OutputStream dst = new FileOutputStream(out)) {
                    byte[] buf = new byte[8192];
                    int n;
                    while ((n = src.read(buf)) > 0) dst.write(buf, 0, n);
                } catch (Exception e) {
                    // On any failure the message goes to a toast on the main thread and nothing is
                    // opened.
                    activity.runOnUiThread(() -> mm.popToast(hubRoadbook.getTitle(), e.getMessage()));
                    return;
                }
                activity.runOnUiThread(() -> {
                    closeLoadPanel();
                    // The hub id is set as the roadbook's notes identity before the file is passed
                    // on to be opened.
                    rb.setNotesIdentity(id);
                    mm.handleRoadbookFilePicked(out);
                });
            }
            @Override public void onError(String message) {
                mm.popToast(hubRoadbook.getTitle(), message);
            }
        });
    }

    // ── Generate panel ──

    /** The generate button lists the GPX routes, tracks and the running navigation, or closes. */
    public void toggleGeneratePanel() {
        if (generatePanel != null) {
            closeGeneratePanel();
            return;
        }
        closeLoadPanel();
        // Kept in the field so the index the panel reports later maps to this exact list; the
        // labels below are built in the same order.
        generateSources = RoadbookSourcePicker.collectSources(activeNavigation.get(),
                gpxDataStore.getAllFiles());
        List<String> labels = new ArrayList<>();
        for (RoadbookSource s : generateSources) {
            // The navigation label comes from resources, while routes and tracks get the fixed
            // prefixes "Route: " and "Track: ".
            labels.add(RoadbookSourcePicker.formatLabel(s, activity.getString(R.string.gpx_track_navigation),
                    "Route: ", "Track: "));
        }
        generatePanel = new roadbook_generate(activity);
        generatePanel.setListener(new roadbook_generate.Listener() {
            @Override public void onBackTap() { closeGeneratePanel(); }
            @Override public void onSourceSelected(int index) {
                // Indices outside the list are ignored.
                if (index < 0 || index >= generateSources.size()) return;
                RoadbookSource source = generateSources.get(index);
                closeGeneratePanel();
                generate(source);
            }
        });
        generatePanel.setSources(labels);
        addOverPanel(generatePanel.getView());
        buttons.setGenerateActive(true);
    }

    private void closeGeneratePanel() {
        if (generatePanel == null) return;
        detach(generatePanel.getView());
        generatePanel = null;
        buttons.setGenerateActive(false);
    }

    /** Builds the roadbook off the main thread and opens it in the viewer. */
    private void generate(RoadbookSource source) {
        // Each call starts its own named thread, and the finished book is loaded on the main
        // thread.
        new Thread(() -> {
            OpenRallyRoadbook book = new RoadbookGenerator(activity).generate(source);
            activity.runOnUiThread(() -> rb.loadGenerated(book));
        }, "RoadbookGenerate").start();
    }

    // ── Results overlay ──

    private void showResults() {
        // Any earlier results view is removed first, so only one is ever attached.
        closeResults();
        resultsView = new RoadbookResultsView(activity, rb);
        resultsView.setOnClose(this::closeResults);
        // Added last to the root layout at full size.
        root().addView(resultsView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void closeResults() {
        if (resultsView == null) return;
        detach(resultsView);
        resultsView = null;
    }

    // ── Trip edit ──

    /** TOTAL and PARTIAL in the display unit; Save applies both. */
    private void showTripEdit(float totalKm, float partialKm) {
        UnitUtils units = UnitUtils.getInstance();
        LinearLayout body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        // Both fields show the km values converted to the display unit.
        DmdEditText total = tripField(body, R.string.roadbook_total_label, units.convertDistance(totalKm));
        DmdEditText partial = tripField(body, R.string.roadbook_partial_label, units.convertDistance(partialKm));
        TextView cancel = StandardButton.create(activity, activity.getString(R.string.cancel),
                AppTheme.surfaceVariant(), v -> dialogs.dismiss());
        TextView save = StandardButton.create(activity, activity.getString(R.string.save),
                AppTheme.accent(), v -> {
                    // Both fields are parsed before the dialog is dismissed; a bad entry in either
                    // one closes the dialog and leaves both trip values as they were.
                    Double t = parse(total), p = parse(partial);
                    dialogs.dismiss();
                    if (t == null || p == null) return;
                    // Converted back to km before they reach the roadbook.
                    rb.applyAdjustTrip((float) units.convertDistanceToKm(t),
                            (float) units.convertDistanceToKm(p));
                });
        dialogs.showCenteredCustomOverlay(root(), activity.getString(R.string.roadbook_total_label)
                        + " / " + activity.getString(R.string.roadbook_partial_label), body,
                Arrays.asList(cancel, save), null, null, true);
    }

    private DmdEditText tripField(LinearLayout body, int labelRes, double value) {
        TextView label = new TextView(activity);
        // The label ends with the display unit in parentheses.
        label.setText(activity.getString(labelRes) + " (" + UnitUtils.getInstance().getDistanceUnit() + ")");
        label.setTextColor(AppTheme.textSecondary());
        body.addView(label);
        DmdEditText field = new DmdEditText(activity);
        field.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        // Locale.US gives a dot separator and two places, so 3.14159 shows as 3.14; parse accepts
        // a comma as well.
        field.setText(String.format(Locale.US, "%.2f", value));
        field.setPadding(0, DisplayUtils.dp(4), 0, DisplayUtils.dp(12));
        body.addView(field);
        return field;
    }

    private static Double parse(DmdEditText field) {
        try {
            // Comma decimals are accepted: "12,5" parses to 12.5.
            double v = Double.parseDouble(field.getText().toString().trim().replace(',', '.'));
            // Negative values give null just like unparsable text: "-3" and an empty field both
            // return null.
            return v >= 0 ? v : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    // ── Track on the map ──

    private final roadbook.MapTrackHook mapTrackHook = new roadbook.MapTrackHook() {
        @Override
        public void showTrack(List<double[]> points, List<Integer> skipAfter) {
            // Earlier lines are removed first, so each call replaces the whole track.
            clearTrack();
            org.oscim.map.Map map = vtmMap();
            // Without a map or points the track simply stays cleared.
            if (map == null || points == null) return;
            // A break after index i starts a new line at i + 1.
            List<GeoPoint> line = new ArrayList<>();
            for (int i = 0; i < points.size(); i++) {
                // Each point is read as latitude at index 0 and longitude at index 1.
                line.add(new GeoPoint(points.get(i)[0], points.get(i)[1]));
                // A run ends at each index listed in skipAfter and at the last point: five points
                // with skipAfter [1] give one line over points 0 and 1 and another over points 2
                // to 4.
                if ((skipAfter != null && skipAfter.contains(i)) || i == points.size() - 1) {
                    // Runs of a single point are dropped: with skipAfter [0], point 0 draws
                    // nothing.
                    if (line.size() >= 2) {
                        PathLayer layer = new PathLayer(map, TRACK_COLOR, DisplayUtils.dp(4f));
                        layer.setPoints(line);
                        map.layers().add(layer);
                        trackLayers.add(layer);
                    }
                    line = new ArrayList<>();
                }
            }
            // One redraw after all layers have been added.
            map.updateMap(true);
        }

        @Override
        public void clearTrack() {
            org.oscim.map.Map map = vtmMap();
            // With no map the layers can't be taken off it, but the list is still emptied so
            // getTrackLineCount reads 0.
            if (map == null) {
                trackLayers.clear();
                return;
            }
            for (PathLayer layer : trackLayers) map.layers().remove(layer);
            trackLayers.clear();
            map.updateMap(true);
        }

        @Override
        public void setPositionVisible(boolean visible) {
            Map m = mm.getMapModule();
            // Shows or hides the map's own location layer, and only when the map module and its
            // layer both exist.
            if (m != null && m.getLocationLayer() != null) m.getLocationLayer().setVisible(visible);
        }
    };

    /** The roadbook's lines drawn on the map now (one per unbroken run). */
    public int getTrackLineCount() {
        return trackLayers.size();
    }

    private org.oscim.map.Map vtmMap() {
        Map m = mm.getMapModule();
        // Null while there is no map module; the track methods check for this.
        return m != null ? m.getMap() : null;
    }

    // ── Helpers ──

    private void addOverPanel(View v) {
        // Fills panel 1 of the layout; both the load and the generate panel are placed here.
        layoutMaster.getPanel1().addView(v, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private ViewGroup root() {
        return layoutMaster.getRootLayout();
    }

    private static void detach(View v) {
        // Does nothing when the view has no parent.
        if (v != null && v.getParent() instanceof ViewGroup) ((ViewGroup) v.getParent()).removeView(v);
    }

    /** The heading card reads the compass only while the app is in front. */
    public void onResume() {
        headingSensor.start();
    }

    public void onPause() {
        // Stops reading the compass while the app is in the background.
        headingSensor.stop();
    }

    public void onDestroy() {
        // Releases the sensor, then removes every panel and overlay this class may have open and
        // dismisses any dialog.
        headingSensor.onDestroy();
        closeLoadPanel();
        closeGeneratePanel();
        closeResults();
        dialogs.dismiss();
    }
}
