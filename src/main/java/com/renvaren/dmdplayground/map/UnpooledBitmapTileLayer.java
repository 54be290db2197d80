/*
 * Raster tile layer that installs its own loader. For each tile, the loader puts the decoded
 * bitmap into a new bucket held by that tile rather than handing it to a shared pool, and a tile
 * that was cancelled or is no longer loading recycles its bitmap at once.
 */
package com.renvaren.dmdplayground.map;

import org.oscim.backend.canvas.Bitmap;
import org.oscim.core.Tile;
import org.oscim.layers.tile.MapTile;
import org.oscim.layers.tile.TileLoader;
import org.oscim.layers.tile.bitmap.BitmapTileLayer;
import org.oscim.layers.tile.bitmap.BitmapTileLoader;
import org.oscim.map.Map;
import org.oscim.renderer.bucket.BitmapBucket;
import org.oscim.renderer.bucket.RenderBuckets;
import org.oscim.tiling.source.bitmap.BitmapTileSource;

/**
 * Raster tile layer whose tile textures are not kept in a texture pool.
 *
 * <p>{@link BitmapTileLayer} hands every decoded tile to a shared texture pool that keeps
 * released textures (and their bitmaps) around for reuse. With large, supersampled
 * satellite tiles that pool holds a lot of memory after the tiles have left the screen.
 * Here each tile gets its own texture, which is freed as soon as the tile is released.</p>
 */
public class UnpooledBitmapTileLayer extends BitmapTileLayer {

    public UnpooledBitmapTileLayer(Map map, BitmapTileSource tileSource) {
        super(map, tileSource);
    }

    @Override
    protected TileLoader createLoader() {
        // Called from the superclass constructor, so the loader must not use fields of this class.
        return new UnpooledLoader(this);
    }

    /**
     * Same as {@link BitmapTileLoader}, except that the bitmap bucket is built without a pool.
     */
    private static final class UnpooledLoader extends BitmapTileLoader {

        UnpooledLoader(UnpooledBitmapTileLayer layer) {
            super(layer, layer.getTileSource());
        }

        @Override
        public void setTileImage(Bitmap bitmap) {
            // A tile that was cancelled or is no longer loading drops its bitmap.
            if (isCanceled() || !mTile.state(MapTile.State.LOADING)) {
                bitmap.recycle();
                return;
            }
            // A new bucket for every tile, so no texture is shared between tiles.
            BitmapBucket bucket = new BitmapBucket(false);
            // The bitmap is given Tile.SIZE as width and height whatever its pixel size, so a
            // stitched image twice as large covers the same tile area.
            bucket.setBitmap(bitmap, Tile.SIZE, Tile.SIZE);
            RenderBuckets buckets = new RenderBuckets();
            buckets.set(bucket);
            // From here on the tile holds the bitmap through this bucket.
            mTile.data = buckets;
        }
    }
}
