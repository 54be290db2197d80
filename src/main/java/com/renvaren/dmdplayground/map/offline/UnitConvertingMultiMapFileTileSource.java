package com.renvaren.dmdplayground.map.offline;

import com.renvaren.dmdplayground.utils.UnitUtils;

import java.util.concurrent.ConcurrentLinkedQueue;

import org.oscim.backend.canvas.Bitmap;
import org.oscim.core.MapElement;
import org.oscim.core.Tag;
import org.oscim.layers.tile.MapTile;
import org.oscim.tiling.ITileDataSink;
import org.oscim.tiling.ITileDataSource;
import org.oscim.tiling.QueryResult;
import org.oscim.tiling.TileSource;
import org.oscim.tiling.source.mapfile.MultiMapFileTileSource;

/**
 * {@link MultiMapFileTileSource} wrapper that converts every element's {@code ele} tag from
 * metres to feet at decode-time when the altitude unit preference is not metric.
 *
 * <p>Conversion is gated on the {@link UnitUtils} altitude preference, checked on every
 * tile query.
 */
public class UnitConvertingMultiMapFileTileSource extends MultiMapFileTileSource {

    /**
     * Metres-to-feet factor, e.g. an ele of "1000" becomes 3280.84, rounded to "3281".
     */
    private static final double METERS_TO_FEET = 3.28084;

    /**
     * Once true, open() returns SUCCESS immediately without opening the children again.
     * Reset by close().
     */
    private volatile boolean childrenOpened;

    /**
     * Data sources built ahead of time.
     * getDataSource() polls here first before falling back to super.
     */
    private final ConcurrentLinkedQueue<ITileDataSource> prebuiltDataSources =
            new ConcurrentLinkedQueue<>();

    /**
     * Called after the children are opened externally.
     * Makes every subsequent open() return SUCCESS.
     */
    public void markChildrenOpened() {
        childrenOpened = true;
    }

    @Override
    public OpenResult open() {
        // Once the children are open, whether by an earlier successful open() or by
        // markChildrenOpened(), they are not opened a second time.
        if (childrenOpened) return OpenResult.SUCCESS;
        OpenResult r = super.open();
        // The flag is set only on success, so a failed open() is attempted again on the next call.
        if (r.isSuccess()) childrenOpened = true;
        return r;
    }

    /**
     * Pre-build up to {@code count} data sources from super, so that later
     * {@code getDataSource()} calls can hand them out from {@link #prebuiltDataSources}.
     */
    public void preBuildDataSources(int count) {
        // This stops early when super returns null, so fewer than count sources may be queued.
        for (int i = 0; i < count; i++) {
            ITileDataSource ds = super.getDataSource();
            if (ds == null) break;           // no more sources available
            prebuiltDataSources.offer(ds);
        }
    }

    @Override
    public void close() {
        // Clearing the flag first makes the next open() reopen the children instead of
        // short-circuiting.
        childrenOpened = false;
        ITileDataSource ds;
        while ((ds = prebuiltDataSources.poll()) != null) {
            // Failures are swallowed so one bad source does not stop the rest from being disposed
            // or keep super.close() from running.
            try { ds.dispose(); } catch (Exception ignored) { }
        }
        super.close();
    }

    @Override
    public ITileDataSource getDataSource() {
        // Fast path: hand out a pre-built source.
        ITileDataSource ds = prebuiltDataSources.poll();
        if (ds == null) {
            // Fall back to super.
            ds = super.getDataSource();
        }
        // Every source, prebuilt or fresh, is wrapped for conversion; a null from super is passed
        // through.
        return ds != null ? new EleConvertingDataSource(ds) : null;
    }

    private static final class EleConvertingDataSource implements ITileDataSource {
        private final ITileDataSource delegate;

        EleConvertingDataSource(ITileDataSource delegate) {
            this.delegate = delegate;
        }

        @Override
        public void query(MapTile tile, ITileDataSink sink) {
            UnitUtils u = UnitUtils.getInstance();
            // The preference is read on every query, so a unit change applies to tiles queried
            // afterwards without rebuilding sources. A missing UnitUtils instance is treated as
            // metric.
            if (u == null || u.isAltitudeMetric()) {
                delegate.query(tile, sink);
                return;
            }
            delegate.query(tile, new EleConvertingSink(sink));
        }

        @Override
        public void dispose() {
            delegate.dispose();
        }

        @Override
        public void cancel() {
            delegate.cancel();
        }
    }

    private static final class EleConvertingSink implements ITileDataSink {
        private final ITileDataSink delegate;

        EleConvertingSink(ITileDataSink delegate) {
            this.delegate = delegate;
        }

        @Override
        public void process(MapElement element) {
            if (element != null && element.tags != null) {
                Tag[] tags = element.tags.getTags();
                // The loop is bounded by size(), not the array length, so array slots beyond the
                // tag count are never read.
                int n = element.tags.size();
                for (int i = 0; i < n; i++) {
                    Tag t = tags[i];
                    if (t == null || !"ele".equals(t.key) || t.value == null) continue;
                    String converted = metersToFeet(t.value);
                    if (converted != null) {
                        // Replace in-place so downstream label rendering picks up the
                        // converted value.
                        tags[i] = new Tag("ele", converted);
                    }
                    // Only the first ele tag is handled; an unparseable value is left unchanged.
                    break;
                }
            }
            // The element is always forwarded, whether or not it was converted.
            delegate.process(element);
        }

        @Override public void setTileImage(Bitmap bitmap) {
            delegate.setTileImage(bitmap);
        }

        @Override public void completed(QueryResult result) {
            delegate.completed(result);
        }

        private static String metersToFeet(String meters) {
            try {
                // Rounds to whole feet. Non-numeric input returns null so the caller keeps the
                // original tag.
                return Integer.toString((int) Math.round(
                        Double.parseDouble(meters) * METERS_TO_FEET));
            } catch (NumberFormatException ignored) {
                return null;
            }
        }
    }
}
