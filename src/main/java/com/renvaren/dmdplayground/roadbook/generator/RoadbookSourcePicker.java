/*
 * Gathers every usable roadbook source from the active navigation file and the visible imported
 * files, shows their labels in a centered list overlay and reports the chosen source through a
 * Listener. collectSources puts the active navigation source first, then each file's routes
 * followed by its tracks. show builds labels in that same order, so the overlay's selected index
 * maps directly back to a source. When nothing qualifies, an alert is shown instead and the
 * listener is never called.
 */
package com.renvaren.dmdplayground.roadbook.generator;

import android.widget.FrameLayout;

import com.renvaren.dmdplayground.map.gpx.GpxFile;
import com.renvaren.dmdplayground.map.gpx.GpxRoute;
import com.renvaren.dmdplayground.map.gpx.GpxTrack;
import com.renvaren.dmdplayground.views.Dialogs;

import java.util.ArrayList;
import java.util.List;

/** Shared route/track source picker. */
public final class RoadbookSourcePicker {

    /**
     * onCancelled has an empty default body; show calls it when the overlay reports an index
     * outside the source list.
     */
    public interface Listener {
        void onSourceSelected(RoadbookSource source);
        default void onCancelled() { }
    }

    private RoadbookSourcePicker() { }

    public static void show(Dialogs dialogs,
                            FrameLayout root,
                            String title,
                            GpxFile active,
                            List<GpxFile> files,
                            String activeLabel,
                            String routeLabelPrefix,
                            String trackLabelPrefix,
                            String emptyTitle,
                            String emptyMessage,
                            String emptyButton,
                            Listener listener) {
        // Without dialogs or a root view the call returns silently, and neither listener method
        // fires.
        if (dialogs == null || root == null) return;

        List<RoadbookSource> sources = collectSources(active, files);
        if (sources.isEmpty()) {
            dialogs.showAlert(root, emptyTitle, emptyMessage, emptyButton, null);
            return;
        }

        List<CharSequence> labels = new ArrayList<>(sources.size());
        for (RoadbookSource source : sources) {
            labels.add(formatLabel(source, activeLabel, routeLabelPrefix, trackLabelPrefix));
        }
        // An index of -1, or any value at or beyond the list size, counts as a cancel.
        dialogs.showCenteredListOverlay(root, title, labels, selected -> {
            if (selected < 0 || selected >= sources.size()) {
                if (listener != null) listener.onCancelled();
                return;
            }
            if (listener != null) listener.onSourceSelected(sources.get(selected));
        });
    }

    public static List<RoadbookSource> collectSources(GpxFile active, List<GpxFile> files) {
        List<RoadbookSource> sources = new ArrayList<>();

        if (active != null) {
            RoadbookSource navSrc = RoadbookSource.fromActiveNav(active);
            if (navSrc != null && navSrc.getPolyline().size() >= 2) {
                sources.add(navSrc);
            }
        }

        if (files != null) {
            for (GpxFile file : files) {
                // Navigation files are skipped because the active one is handled separately above;
                // hidden files contribute nothing.
                if (file == null || file.isNavigation() || !file.isVisible()) continue;

                for (GpxRoute route : file.getRoutes()) {
                    if (route == null || !route.isVisible()) continue;
                    RoadbookSource source = RoadbookSource.fromRoute(file, route);
                    // A route can produce a zero- or one-point polyline, which is useless for
                    // geometry, so it is dropped here.
                    if (source != null && source.getPolyline().size() >= 2) sources.add(source);
                }

                for (GpxTrack track : file.getTracks()) {
                    if (track == null || !track.isVisible()) continue;
                    RoadbookSource source = RoadbookSource.fromTrack(file, track);
                    if (source != null && source.getPolyline().size() >= 2) sources.add(source);
                }
            }
        }

        return sources;
    }

    public static String formatLabel(RoadbookSource source,
                                     String activeLabel,
                                     String routeLabelPrefix,
                                     String trackLabelPrefix) {
        // ACTIVE_NAV ignores the stored display label and uses activeLabel as given. The other
        // kinds prepend a prefix; for example, "Route: " plus "alps.gpx — Day 1".
        switch (source.getKind()) {
            case ACTIVE_NAV:
                return activeLabel;
            case ROUTE:
                return routeLabelPrefix + source.getDisplayLabel();
            case TRACK:
                return trackLabelPrefix + source.getDisplayLabel();
            default:
                return source.getDisplayLabel();
        }
    }
}
