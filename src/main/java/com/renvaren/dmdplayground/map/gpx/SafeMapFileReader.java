package com.renvaren.dmdplayground.map.gpx;

import android.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import org.oscim.core.BoundingBox;
import org.oscim.core.Tile;
import org.oscim.tiling.ITileDataSource;
import org.oscim.tiling.OverzoomTileDataSource;
import org.oscim.tiling.source.mapfile.MapDatabase;
import org.oscim.tiling.source.mapfile.MapFileTileSource;
import org.oscim.tiling.source.mapfile.MapReadResult;

/**
 * Wrapper that opens its own MapFileTileSource on a separate FileInputStream,
 * so a map file can be read independently of the source it was configured from.
 */
public class SafeMapFileReader implements Closeable {
    private static final String TAG = "SafeMapFileReader";
    
    private MapFileTileSource tileSource;
    private MapDatabase mapFile;
    private FileInputStream fileInputStream;
    
    private SafeMapFileReader() {
    }
    
    /**
     * Open a map file for independent reading.
     * 
     * @param tileSource The configured MapFileTileSource
     * @return SafeMapFileReader instance, or null if failed to open
     */
    public static SafeMapFileReader open(MapFileTileSource tileSource) {
        if (tileSource == null) return null;
        
        // The "file" option of the configured source is its path. This reader opens that path
        // itself rather than reusing the configured source's stream.
        String option = tileSource.getOption("file");
        if (option == null || option.isEmpty()) return null;
        
        File file = new File(option);
        // These checks run before any stream is opened, so these early returns need no cleanup.
        if (!file.exists() || !file.canRead()) return null;
        
        SafeMapFileReader reader = new SafeMapFileReader();
        
        try {
            // Create our own FileInputStream
            reader.fileInputStream = new FileInputStream(file);
            
            // Create a new tile source for this reader
            reader.tileSource = new MapFileTileSource();
            // This reader's tile source reads from the stream opened just above, separate from the
            // configured source.
            reader.tileSource.setMapFileInputStream(reader.fileInputStream);
            
            // Copy the language option if set
            String lang = tileSource.getOption("lang");
            if (lang != null && !lang.isEmpty()) {
                reader.tileSource.setPreferredLanguage(lang);
            }
            
            // Open and get the underlying MapFile
            reader.tileSource.open();
            
            // Get the MapFile from the data source
            ITileDataSource dataSource = reader.tileSource.getDataSource();
            // The data source may wrap the MapFile in one OverzoomTileDataSource layer. Only that
            // single layer is unwrapped.
            if (dataSource instanceof OverzoomTileDataSource) {
                ITileDataSource inner = ((OverzoomTileDataSource) dataSource).getDataSource();
                if (inner instanceof MapDatabase) {
                    reader.mapFile = (MapDatabase) inner;
                }
            } else if (dataSource instanceof MapDatabase) {
                reader.mapFile = (MapDatabase) dataSource;
            }
            
            // Any other data source shape yields no MapFile. The half-opened reader is closed so
            // its stream does not stay open.
            if (reader.mapFile == null) {
                reader.close();
                return null;
            }
            
            return reader;
            
        } catch (Exception e) {
            Log.v(TAG, "Failed to open " + option + ": " + e.getMessage());
            // close() copes with partly initialised state because every field is null-checked.
            reader.close();
            return null;
        }
    }
    
    /**
     * Open all map file tile sources; sources that fail to open are skipped.
     */
    public static List<SafeMapFileReader> openAll(List<MapFileTileSource> tileSources) {
        List<SafeMapFileReader> readers = new ArrayList<>();
        if (tileSources == null) return readers;
        
        for (MapFileTileSource source : tileSources) {
            // Sources for which open returns null are left out, so the result may be shorter than
            // the input and indexes do not line up. The caller owns the returned readers and
            // releases them with closeAll.
            SafeMapFileReader reader = open(source);
            if (reader != null) {
                readers.add(reader);
            }
        }
        return readers;
    }
    
    /**
     * Close all readers in a list.
     */
    public static void closeAll(List<SafeMapFileReader> readers) {
        if (readers == null) return;
        for (SafeMapFileReader reader : readers) {
            try {
                reader.close();
            } catch (Exception e) {
                // Ignore
            }
        }
        readers.clear();
    }
    
    /**
     * Read named items between two tiles.
     */
    public MapReadResult readNamedItems(Tile upperLeft, Tile lowerRight) {
        // After close() mapFile is null, so reads return null instead of throwing.
        if (mapFile == null) return null;
        return mapFile.readLabels(upperLeft, lowerRight);
    }
    
    /**
     * Read all map data between two tiles.
     */
    public MapReadResult readMapData(Tile upperLeft, Tile lowerRight) {
        if (mapFile == null) return null;
        return mapFile.readMapData(upperLeft, lowerRight);
    }
    
    /**
     * Get the underlying MapFile.
     */
    public MapDatabase getMapFile() {
        return mapFile;
    }
    
    /**
     * Get the bounding box of this map.
     */
    public BoundingBox getBoundingBox() {
        if (tileSource == null || tileSource.getMapInfo() == null) return null;
        return tileSource.getMapInfo().boundingBox;
    }
    
    @Override
    public void close() {
        // Teardown runs inner to outer: MapFile, then its tile source, then the stream. Each field
        // is nulled, so a second close() does nothing.
        if (mapFile != null) {
            try {
                mapFile.dispose();
            } catch (Exception e) {
                // Ignore
            }
            mapFile = null;
        }
        if (tileSource != null) {
            try {
                tileSource.close();
            } catch (Exception e) {
                // Ignore
            }
            tileSource = null;
        }
        if (fileInputStream != null) {
            try {
                fileInputStream.close();
            } catch (Exception e) {
                // Ignore
            }
            fileInputStream = null;
        }
    }
}
