package com.renvaren.dmdplayground.map.offline;

import org.oscim.tiling.source.mapfile.MapFileTileSource;
import org.oscim.tiling.source.mapfile.MapInfo;

/**
 * {@link MapFileTileSource} whose {@link #getMapInfo()} keeps returning the last non-null
 * value once it has been observed.
 *
 * <p>Whenever the superclass returns {@code null}, the most recently seen {@code MapInfo}
 * is returned instead.
 */
public class CachedInfoMapFileTileSource extends MapFileTileSource {

    /**
     * Volatile, so info stored by one thread is seen by readers on other threads.
     */
    private volatile MapInfo lastInfo;

    /**
     * Returns null only until the superclass has once returned non-null info.
     */
    @Override
    public MapInfo getMapInfo() {
        MapInfo fresh = super.getMapInfo();
        if (fresh != null) {
            lastInfo = fresh;
            return fresh;
        }
        return lastInfo;
    }
}
