package com.renvaren.dmdplayground.intake;

import android.content.Context;
import android.net.Uri;

import com.renvaren.dmdplayground.intake.convert.ConversionResult;
import com.renvaren.dmdplayground.map.gpx.GpxFile;

import java.io.File;
import java.util.List;

/**
 * What an Activity lends the router so it can reach the rest of the app.
 *
 * <p>The {@code onIntake*} callbacks are called on the main thread.
 */
public interface IntakeHost {

    /**
     * Called from the worker thread for staging, reading and strings.
     */
    Context getContext();

    /**
     * True once it is safe to act on a payload. Until then the router keeps payloads queued.
     */
    boolean isIntakeReady();

    /**
     * Reference position used when resolving location links offline.
     */
    double[] getReferenceLatLon();

    /**
     * Native GPX URIs ready to be imported.
     * Main thread.
     */
    void onIntakeGpx(List<Uri> gpxUris);

    /**
     * A GPX produced by converting another format, a KMZ, or a directions link.
     *
     * <p>Main thread.
     */
    void onIntakeConvertedGpx(GpxFile converted);

    /**
     * An OpenRally route, already staged.
     *
     * @param sourceUri the original payload, not the staged copy.
     */
    void onIntakeOpenRallyGpx(File gpxFile, Uri sourceUri);

    /**
     * Conversion was attempted and produced nothing.
     *
     * <p>Main thread.
     */
    void onIntakeConversionFailed(IntakeKind kind,
                                  ConversionResult.Failure reason,
                                  String sourceName);

    /**
     * PDF roadbook source. The file is already staged.
     *
     * <p>Main thread.
     */
    void onIntakeRoadbook(File pdfFile);

    /**
     * A location resolved to coordinates. Main thread.
     */
    void onIntakeLocation(LocationLinkResolver.Resolved resolved);

    /**
     * No location could be resolved from the payload.
     *
     * <p>Main thread.
     *
     * @param networkTried whether an online lookup was attempted.
     */
    void onIntakeLocationUnresolved(boolean networkTried);

    /**
     * A message to show the user. Main thread.
     */
    void onIntakeMessage(String text);

    /**
     * A payload we were handed and must not pretend we understood. Main thread.
     *
     * @param name best display name we have (possibly {@code null}).
     */
    void onIntakeUnsupported(IntakeKind kind, String name);

    /**
     * The URI could not be read, for example because the read grant was lost.
     *
     * <p>Main thread.
     */
    void onIntakeUnreadable(String name);
}
