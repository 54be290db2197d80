/*
 * Turns Intents delivered from outside the app into actions on the host, such as imports,
 * roadbooks, locations or messages. handle() normalises an Intent into IntakeItems and adds them
 * to the pending queue, and drain() hands the whole queue to a single worker thread once the host
 * reports it is ready. Until then drain() re-checks readiness on the main looper every 300 ms, for
 * up to 30 s counted from the first queued item. On the worker, process() sends text and geo-style
 * URIs to location resolution and file URIs to processFile(), which sniffs the first bytes and
 * stages, converts or rejects the file. Every outcome is posted back through mainHandler, and each
 * posted callback re-checks destroyed before it calls the host.
 */
package com.renvaren.dmdplayground.intake;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.renvaren.dmdplayground.R;
import com.renvaren.dmdplayground.intake.convert.ConversionResult;
import com.renvaren.dmdplayground.intake.convert.CsvToGpx;
import com.renvaren.dmdplayground.intake.convert.FitToGpx;
import com.renvaren.dmdplayground.intake.convert.GeoJsonToGpx;
import com.renvaren.dmdplayground.intake.convert.ItnToGpx;
import com.renvaren.dmdplayground.intake.convert.KmlToGpx;
import com.renvaren.dmdplayground.intake.convert.KmzToGpx;
import com.renvaren.dmdplayground.intake.convert.TcxToGpx;
import com.renvaren.dmdplayground.map.gpx.GpxFile;
import com.renvaren.dmdplayground.roadbook.openrally.OpenRallyDetector;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Owns the life of an externally-delivered item, from Intent to delivered result:
 * normalise → queue → gate → stage → sniff → (un-wrap) → dispatch → convert → post back.
 *
 * <p>Items are queued and only processed once the host reports
 * {@link IntakeHost#isIntakeReady()}. Until then the queue is polled for a limited time; after
 * that it waits for {@link #onHostReady()}. Processing runs on a single worker thread and
 * results are posted back to the main thread.
 */
public final class IncomingIntentRouter {

    private static final String TAG = "Intake";

    /** Marker left on a handled Intent so re-delivery of the same object is ignored. */
    private static final String EXTRA_HANDLED = "com.renvaren.dmdplayground.intake.HANDLED";

    /**
     * Delay between readiness checks; with the 30 s timeout this allows about 30000 / 300 = 100
     * polls per queue.
     */
    private static final long READY_POLL_MS = 300;
    /** After this long, polling stops and the queue waits for {@link #onHostReady()}. */
    private static final long READY_POLL_TIMEOUT_MS = 30_000;

    /**
     * Supplies the Context, the readiness gate and the reference position, and receives every
     * result through its onIntake* callbacks.
     */
    private final IntakeHost host;
    /**
     * Every host callback and every readiness poll is posted here, so the host is only ever called
     * on the main thread, even for work finished on the worker.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One thread means batches and the items inside them are processed strictly in order. The
     * orphan sweep queued by the constructor runs before any batch.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "dmd-intake");
        t.setPriority(Thread.NORM_PRIORITY - 1);
        return t;
    });

    /**
     * Items accepted but not yet handed to the worker. handle() fills it, and drain() and
     * destroy() empty it. It has no locking, and the poll that drains it runs on the main looper.
     */
    private final List<IntakeItem> pending = new ArrayList<>();
    /**
     * Stops several poll runnables from being stacked while the host is not ready. It is cleared
     * when the runnable fires or when drain() hands off a batch.
     */
    private boolean pollScheduled = false;
    /**
     * Set only when the queue goes from empty to non-empty. The 30 s limit is measured from the
     * oldest waiting item, so items added later do not extend polling.
     */
    private long firstQueuedAt = 0L;
    /**
     * Set once by destroy(). The worker loop and every posted callback check it, so nothing
     * reaches the host after teardown.
     */
    private boolean destroyed = false;
    /**
     * Clears the flag before draining, so that drain() can schedule a fresh poll if the host is
     * still not ready.
     */
    private final Runnable pollRunnable = () -> {
        pollScheduled = false;
        drain();
    };

    public IncomingIntentRouter(IntakeHost host) {
        this.host = host;
        // Removes staged files left from earlier runs. Because it is queued first on the single
        // worker, it finishes before any new payload is staged.
        worker.execute(() -> IntakeStaging.sweepOrphans(host.getContext()));
    }

    /**
     * Entry point for an incoming Intent.
     *
     * @return {@code true} if the Intent carried something we will take.
     */
    public boolean handle(Intent intent) {
        if (destroyed || intent == null) {
            return false;
        }
        // The marker lives on this Intent object, so passing the same object to handle() a second
        // time returns false without queuing anything again.
        if (intent.getBooleanExtra(EXTRA_HANDLED, false)) {
            Log.d(TAG, "Intent already handled — skipping re-delivery");
            return false;
        }

        List<IntakeItem> items = normalise(intent);
        if (items.isEmpty()) {
            Log.w(TAG, "Nothing to take from intent: action=" + intent.getAction()
                    + " data=" + intent.getData() + " type=" + intent.getType()
                    + " hasStream=" + intent.hasExtra(Intent.EXTRA_STREAM)
                    + " hasText=" + intent.hasExtra(Intent.EXTRA_TEXT));
            return false;
        }

        // Marked only after at least one item was extracted, so an Intent with nothing usable can
        // still be handled later.
        intent.putExtra(EXTRA_HANDLED, true);
        Log.i(TAG, "Accepted " + items.size() + " item(s) from " + intent.getAction());

        // Only the first item of a new wait starts the timeout clock.
        if (pending.isEmpty()) {
            firstQueuedAt = System.currentTimeMillis();
        }
        pending.addAll(items);
        // Either starts processing at once or schedules a readiness poll.
        drain();
        return true;
    }

    /** Drains the queue once the host may be ready to act on it. */
    public void onHostReady() {
        if (destroyed) {
            return;
        }
        drain();
    }

    public void destroy() {
        destroyed = true;
        // Drops the pending poll and any host callbacks not yet run. Callbacks posted later still
        // see destroyed and do nothing.
        mainHandler.removeCallbacksAndMessages(null);
        pending.clear();
        // Interrupts the worker. An item already being processed can still finish, but process()
        // stops before the next item.
        worker.shutdownNow();
    }

    // ── Normalisation ───────────────────────────────────────────────────────────────

    private List<IntakeItem> normalise(Intent intent) {
        List<IntakeItem> out = new ArrayList<>();
        String action = intent.getAction();
        // With no action there is nothing to match, so handle() returns false.
        if (action == null) {
            return out;
        }
        String mime = intent.getType();

        switch (action) {
            case Intent.ACTION_VIEW: {
                Uri data = intent.getData();
                if (data != null) {
                    // A web link (a map link opened as a link) is read like the same link shared
                    // as text, not as a file.
                    String scheme = data.getScheme();
                    out.add("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)
                            ? IntakeItem.ofText(data.toString()) : IntakeItem.ofUri(data, mime));
                }
                break;
            }
            case Intent.ACTION_SEND: {
                // When a stream is present it wins, and any EXTRA_TEXT on the same Intent is
                // ignored.
                Uri stream = parcelableExtra(intent, Intent.EXTRA_STREAM);
                if (stream != null) {
                    out.add(IntakeItem.ofUri(stream, mime));
                } else {
                    // No stream: the shared text itself is the payload.
                    String text = intent.getStringExtra(Intent.EXTRA_TEXT);
                    if (text != null && !text.trim().isEmpty()) {
                        out.add(IntakeItem.ofText(text));
                    }
                }
                break;
            }
            case Intent.ACTION_SEND_MULTIPLE: {
                // Null entries are skipped. Every stream gets the Intent's single declared MIME
                // type, which is only a hint to the sniffer.
                List<Uri> streams = parcelableListExtra(intent, Intent.EXTRA_STREAM);
                if (streams != null) {
                    for (Uri u : streams) {
                        if (u != null) {
                            out.add(IntakeItem.ofUri(u, mime));
                        }
                    }
                }
                break;
            }
            case Intent.ACTION_PROCESS_TEXT: {
                // The editable selection extra is read first and the read-only one is the
                // fallback. Blank text yields no item.
                CharSequence cs = intent.getCharSequenceExtra(Intent.EXTRA_PROCESS_TEXT);
                if (cs == null) {
                    cs = intent.getCharSequenceExtra(Intent.EXTRA_PROCESS_TEXT_READONLY);
                }
                if (cs != null && cs.toString().trim().length() > 0) {
                    out.add(IntakeItem.ofText(cs.toString()));
                }
                break;
            }
            default:
                break;
        }
        return out;
    }

    // ── Queue + gate ────────────────────────────────────────────────────────────────

    private void drain() {
        if (destroyed || pending.isEmpty()) {
            return;
        }
        // Not ready: leave the items queued and check again later, within the timeout.
        if (!host.isIntakeReady()) {
            schedulePoll();
            return;
        }
        // The queue is copied and then cleared, so items that arrive while the worker runs form a
        // new batch. The poll is cancelled because nothing is left waiting.
        final List<IntakeItem> batch = new ArrayList<>(pending);
        pending.clear();
        pollScheduled = false;
        mainHandler.removeCallbacks(pollRunnable);
        worker.execute(() -> process(batch));
    }

    private void schedulePoll() {
        if (pollScheduled) {
            return;
        }
        // Example: the first item is queued at t=0 and a check runs at t=30300, so 30300 > 30000
        // and polling stops. The items stay in pending until onHostReady() or another handle()
        // calls drain() again.
        if (System.currentTimeMillis() - firstQueuedAt > READY_POLL_TIMEOUT_MS) {
            // Leave the items queued — onResume() will drain them.
            Log.i(TAG, "Intake still not ready after 30s — waiting for onResume");
            return;
        }
        pollScheduled = true;
        mainHandler.postDelayed(pollRunnable, READY_POLL_MS);
    }

    // ── The work (background thread) ────────────────────────────────────────────────

    private void process(List<IntakeItem> items) {
        // Plain GPX files skip conversion; they are collected and handed to the host's own import.
        List<Uri> nativeGpxUris = new ArrayList<>();

        for (IntakeItem item : items) {
            // Checked between items. Returning here also skips the GPX hand-off below, so plain
            // GPX files collected in this batch are not delivered.
            if (destroyed) {
                return;
            }
            try {
                // Text and geo-style URIs are resolved as locations. Any other URI is treated as a
                // file.
                if (item.isText() || item.isLocationUri()) {
                    processLocation(item);
                    continue;
                }
                if (item.uri == null) {
                    continue;
                }
                IntakeKind kind = processFile(item, nativeGpxUris);
                Log.i(TAG, "Payload " + item.uri + " → " + kind);
            } catch (Exception e) {
                Log.e(TAG, "Failed to process " + item, e);
                postUnsupported(IntakeKind.UNKNOWN, item.displayName);
            }
        }

        // All plain GPX files of one batch reach the host in a single callback, after every other
        // item of the batch has been handled.
        if (!nativeGpxUris.isEmpty()) {
            final List<Uri> gpxUris = nativeGpxUris;
            mainHandler.post(() -> {
                if (!destroyed) {
                    host.onIntakeGpx(gpxUris);
                }
            });
        }
    }

    /**
     * @param nativeGpxUris plain GPX URIs are appended here for the existing import path.
     * @return the classification, for logging.
     */
    private IntakeKind processFile(IntakeItem item, List<Uri> nativeGpxUris) {
        Context context = host.getContext();
        // The resolver's display name feeds the sniffer, the staged file name and every message to
        // the host.
        String name = IntakeStaging.queryDisplayName(context, item.uri);

        // Only the first 2048 bytes are read for classification. An unreadable stream, for example
        // after a lost read grant, stops processing here.
        IntakeStaging.Peek peek = IntakeStaging.peek(context, item.uri, 2048);
        if (peek.isUnreadable()) {
            Log.e(TAG, "Unreadable payload — dropped: uri=" + item.uri + " name=" + name
                    + " mime=" + item.declaredMime + " reason=" + peek.failure);
            postUnreadable(name);
            return IntakeKind.UNKNOWN;
        }

        // The sniffer weighs the header bytes, the name and the declared MIME type, and its result
        // picks the branch below.
        IntakeKind kind = IntakeSniffer.sniff(peek.head, name, item.declaredMime);

        switch (kind) {
            case GPX: {
                // OpenRally rides inside GPX — check before treating it as an ordinary file.
                File staged = IntakeStaging.stageToDir(context, item.uri,
                        IntakeStaging.roadbookImportDir(context), name);
                if (staged != null && isOpenRally(staged)) {
                    mainHandler.post(() -> {
                        if (!destroyed) {
                            host.onIntakeOpenRallyGpx(staged, item.uri);
                        }
                    });
                } else {
                    IntakeStaging.discard(staged);
                    nativeGpxUris.add(item.uri);
                }
                return kind;
            }

            case KML:
            case GEOJSON:
            case TCX:
            case FIT:
            case ITN:
            case CSV:
                // These formats are converted straight from the content stream, without staging.
                convertAndDeliver(kind, item, name);
                return kind;

            case PDF: {
                // The name is forced to end in .pdf. For example, "route" becomes "route.pdf",
                // while "Book.PDF" is kept as it is.
                File staged = IntakeStaging.stageToDir(context, item.uri,
                        IntakeStaging.roadbookImportDir(context), ensurePdfName(name));
                if (staged == null) {
                    postUnsupported(IntakeKind.PDF, name);
                } else {
                    mainHandler.post(() -> {
                        if (!destroyed) {
                            host.onIntakeRoadbook(staged);
                        }
                    });
                }
                return kind;
            }

            case KMZ:
            case ZIP: {
                // KMZ and ZIP are both staged, because refineZip() has to look inside the archive.
                // A staging failure is reported as a malformed KMZ even when the sniffer said ZIP.
                File staged = IntakeStaging.stageToCache(context, item.uri, name);
                if (staged == null) {
                    postConversionFailed(IntakeKind.KMZ, ConversionResult.Failure.MALFORMED, name);
                    return IntakeKind.KMZ;
                }
                IntakeKind resolved = IntakeSniffer.refineZip(staged);
                // Only an archive confirmed as KMZ is converted. Any other archive is reported as
                // unsupported with the refined kind, and the staged copy is discarded in both
                // cases.
                if (resolved == IntakeKind.KMZ) {
                    ConversionResult result = KmzToGpx.convert(staged, safeName(name));
                    deliverConversion(resolved, result, name);
                } else {
                    postUnsupported(resolved, name);
                }
                IntakeStaging.discard(staged);
                return resolved;
            }

            case IMAGE: {
                File staged = IntakeStaging.stageToCache(context, item.uri, name);
                // A staging failure and a photo without location data lead to the same user
                // message.
                PhotoLocation.Result photo = staged != null ? PhotoLocation.read(staged) : null;
                IntakeStaging.discard(staged);
                if (photo == null) {
                    postMessage(context.getString(R.string.intake_photo_no_location));
                } else {
                    postLocation(new LocationLinkResolver.Resolved(
                            photo.lat, photo.lon, name, photo.description, false, "photo-exif"));
                }
                return kind;
            }

            case VCARD: {
                File staged = IntakeStaging.stageToCache(context, item.uri, name);
                VCardLocation.Result card = staged != null ? VCardLocation.read(staged) : null;
                IntakeStaging.discard(staged);
                if (card == null) {
                    postMessage(context.getString(R.string.intake_contact_no_address));
                } else if (card.latLon != null) {
                    postLocation(new LocationLinkResolver.Resolved(
                            card.latLon[0], card.latLon[1], card.name, card.address, false,
                            "vcard-geo"));
                } else {
                    // No coordinates on the card: geocode its address instead.
                    LocationLinkResolver.Resolved resolved =
                            LocationLinkResolver.geocodeAddress(context, card.address, card.name);
                    if (resolved != null) {
                        postLocation(resolved);
                    } else {
                        postMessage(context.getString(R.string.intake_contact_no_address));
                    }
                }
                return kind;
            }

            case UNKNOWN:
            default:
                postUnsupported(kind, name);
                return kind;
        }
    }

    private void postLocation(LocationLinkResolver.Resolved resolved) {
        mainHandler.post(() -> {
            if (!destroyed) {
                host.onIntakeLocation(resolved);
            }
        });
    }

    private void postMessage(String text) {
        mainHandler.post(() -> {
            if (!destroyed) {
                host.onIntakeMessage(text);
            }
        });
    }

    /**
     * The stream is opened directly from the content URI and closed by try-with-resources, even
     * when a converter throws.
     */
    private void convertAndDeliver(IntakeKind kind, IntakeItem item, String name) {
        ConversionResult result;
        String displayName = safeName(name);
        try (InputStream in = host.getContext().getContentResolver()
                .openInputStream(item.uri)) {
            // A provider can return a null stream. This is reported as a malformed input, the same
            // as an exception.
            if (in == null) {
                postConversionFailed(kind, ConversionResult.Failure.MALFORMED, name);
                return;
            }
            switch (kind) {
                case KML:
                    result = KmlToGpx.convert(in, displayName);
                    break;
                case GEOJSON:
                    result = GeoJsonToGpx.convert(in, displayName);
                    break;
                case CSV:
                    result = CsvToGpx.convert(in, displayName);
                    break;
                case TCX:
                    result = TcxToGpx.convert(in, displayName);
                    break;
                case ITN:
                    result = ItnToGpx.convert(in, displayName);
                    break;
                case FIT:
                    result = FitToGpx.convert(in, displayName);
                    break;
                // processFile() only sends the six kinds above, so this branch exists only to
                // leave result assigned before delivery.
                default:
                    postConversionFailed(kind, ConversionResult.Failure.MALFORMED, name);
                    return;
            }
            deliverConversion(kind, result, name);
        } catch (Exception e) {
            Log.e(TAG, "Conversion of " + kind + " failed: " + e.getMessage(), e);
            postConversionFailed(kind, ConversionResult.Failure.MALFORMED, name);
        }
    }

    private void deliverConversion(IntakeKind kind, ConversionResult result, String name) {
        // Success needs both the flag and a non-null file. Anything else is reported as a failure.
        if (result.isSuccess() && result.file != null) {
            final GpxFile gpx = result.file;
            mainHandler.post(() -> {
                if (!destroyed) {
                    host.onIntakeConvertedGpx(gpx);
                }
            });
        } else {
            // Pass on the converter's own failure reason when it gave one.
            postConversionFailed(kind,
                    result.failure != null ? result.failure : ConversionResult.Failure.MALFORMED,
                    name);
        }
    }

    private void postConversionFailed(IntakeKind kind, ConversionResult.Failure reason, String name) {
        Log.w(TAG, "Conversion produced nothing: kind=" + kind + " reason=" + reason
                + " file=" + name);
        mainHandler.post(() -> {
            if (!destroyed) {
                host.onIntakeConversionFailed(kind, reason, name);
            }
        });
    }

    /**
     * Catches Throwable, so any detector error, including an Error, makes the file fall back to
     * the plain GPX import.
     */
    private static boolean isOpenRally(File gpx) {
        try {
            return OpenRallyDetector.isOpenRally(gpx);
        } catch (Throwable t) {
            Log.w(TAG, "OpenRally detection failed: " + t.getMessage());
            return false;
        }
    }

    /**
     * Example: "  Trip  " becomes "Trip", and a null or blank name becomes "Imported".
     */
    private static String safeName(String name) {
        if (name == null || name.trim().isEmpty()) {
            return "Imported";
        }
        return name.trim();
    }

    // ── Locations (background thread) ───────────────────────────────────────────────

    private void processLocation(IntakeItem item) {
        String source = item.locationSource();
        // This happens only for an item with neither text nor URI. It is reported as unsupported
        // with no name.
        if (source == null) {
            postUnsupported(IntakeKind.UNKNOWN, null);
            return;
        }

        // A directions URL is turned into the whole route rather than a single destination.
        if (GoogleDirectionsToRoute.isDirectionsUrl(source)) {
            // Pulls the URL out of surrounding shared text. Without one, resolution goes on as a
            // single location.
            String urlToConvert = LocationLinkResolver.findUrl(source);
            if (urlToConvert != null) {
                GpxFile route = GoogleDirectionsToRoute.convert(host.getContext(), urlToConvert);
                if (route != null) {
                    mainHandler.post(() -> {
                        if (!destroyed) {
                            host.onIntakeConvertedGpx(route);
                        }
                    });
                    return;
                }
                // Conversion failed: fall through to single-location resolution.
            }
        }

        // Offline first; go online only when that fails and the source needs it or looks like an address.
        LocationLinkResolver.Resolved resolved =
                LocationLinkResolver.tryOffline(source, host.getReferenceLatLon());
        boolean networkTried = false;

        // The network is used only after the offline pass fails, and only for sources the resolver
        // says need it or text that passes looksLikeAddress().
        if (resolved == null
                && (LocationLinkResolver.needsNetwork(source) || looksLikeAddress(source))) {
            networkTried = true;
            resolved = LocationLinkResolver.resolveOnline(host.getContext(), source);
        }

        if (resolved == null) {
            Log.w(TAG, "Could not resolve a location from: "
                    + (source.length() > 200 ? source.substring(0, 200) + "…" : source));
            // networkTried is copied into a final local so the lambda can capture it. The host
            // uses it to tell an offline-only failure from a failed online lookup.
            final boolean tried = networkTried;
            mainHandler.post(() -> {
                if (!destroyed) {
                    host.onIntakeLocationUnresolved(tried);
                }
            });
            return;
        }

        Log.i(TAG, "Resolved location " + resolved);
        final LocationLinkResolver.Resolved r = resolved;
        mainHandler.post(() -> {
            if (!destroyed) {
                host.onIntakeLocation(r);
            }
        });
    }

    /**
     * Whether plain text is worth an online lookup: a single line of at most 200 characters
     * with at least one digit and at least two words.
     */
    private boolean looksLikeAddress(String text) {
        // Example: "12 Main Street" is one line, has a digit and has three words, so it returns
        // true. "Paris" has no digit, and any text with a newline fails.
        String t = text.trim();
        if (t.isEmpty() || t.length() > 200) {
            return false;
        }
        if (t.contains("\n")) {
            return false;
        }
        return t.matches(".*\\d.*") && t.trim().split("\\s+").length >= 2;
    }

    private void postUnsupported(IntakeKind kind, String name) {
        mainHandler.post(() -> {
            if (!destroyed) {
                host.onIntakeUnsupported(kind, name);
            }
        });
    }

    private void postUnreadable(String name) {
        mainHandler.post(() -> {
            if (!destroyed) {
                host.onIntakeUnreadable(name);
            }
        });
    }

    private static String ensurePdfName(String name) {
        // The name is made safe for the file system first, so the .pdf check runs on what will
        // actually be written.
        String safe = IntakeStaging.safeFileName(name);
        return safe.toLowerCase(Locale.ROOT).endsWith(".pdf") ? safe : safe + ".pdf";
    }

    // ── Parcelable extras ───────────────────────────────────────────────────────────

    private static Uri parcelableExtra(Intent intent, String key) {
        try {
            // From API 33 the typed getter is used. Older releases use the untyped getter, whose
            // result is returned as a Uri.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                return intent.getParcelableExtra(key, Uri.class);
            }
            return intent.getParcelableExtra(key);
        } catch (Exception e) {
            Log.w(TAG, "Bad " + key + " extra: " + e.getMessage());
            return null;
        }
    }

    private static List<Uri> parcelableListExtra(Intent intent, String key) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                return intent.getParcelableArrayListExtra(key, Uri.class);
            }
            return intent.getParcelableArrayListExtra(key);
        } catch (Exception e) {
            // A bad list extra is treated as empty, so ACTION_SEND_MULTIPLE yields no items and
            // handle() returns false.
            Log.w(TAG, "Bad " + key + " list extra: " + e.getMessage());
            return null;
        }
    }
}
