/*
 * Holds one roadbook box as plain fields, filled through setters by whoever reads the file or
 * generates entries, and read by the list through getters. The two images are kept as base64 text
 * and turned into bitmaps only on first request. A per-image decoded flag records that decoding
 * was tried, so an absent or broken image yields null once and is not decoded again on every bind.
 * Setting new base64 text clears the cached bitmap and the flag, so the next request decodes the
 * new image.
 */
package com.renvaren.dmdplayground.roadbook.openrally;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

/**
 * Una casilla del roadbook OpenRally: un {@code <wpt>} con sus extensiones {@code openrally:}
 * (o una casilla generada por {@code RoadbookGenerator}).
 * <p>
 * Las imágenes (tulipa y notas) llegan como PNG/JPEG en base64 y se decodifican la primera vez
 * que se piden; el bitmap se guarda para los siguientes bind de la lista.
 */
public class OpenRallyEntry {

    private double lat;
    private double lon;
    private String name;
    private String description;
    private double elevation;

    /** Distancia acumulada en km ({@code <openrally:distance>}). */
    private float cumulativeDistanceKm;
    /** Distancia desde la casilla anterior en km (derivada, nunca del XML). */
    private float partialDistanceKm;

    /** Tipo de casilla; sin subnodo de tipo es {@link OpenRallyWaypointType#WAYPOINT}. */
    private OpenRallyWaypointType type = OpenRallyWaypointType.WAYPOINT;
    /** Radio de apertura (atributo {@code open}) en metros; 0 si el fichero no lo da. */
    private float openRadiusMeters;
    /** Radio de validación (atributo {@code clear}) en metros; 0 si el fichero no lo da. */
    private float clearRadiusMeters;

    /** Cap (rumbo de salida) en grados ({@code <openrally:cap>}). */
    private int heading;
    /** Nivel de peligro ({@code <openrally:danger>}); 0 = ninguno. */
    private int danger;
    /** Límite de velocidad ({@code <openrally:speed>}); 0 = ninguno. */
    private int speedLimit;

    private boolean fuel;
    private boolean checkpoint;
    private boolean showCoordinates;
    private boolean allowNavPoint;

    /**
     * The text is kept after decoding, so both the text and the bitmap stay in memory for the life
     * of the entry.
     */
    private String tulipBase64;
    private String notesBase64;
    private Bitmap tulipBitmap;
    private Bitmap notesBitmap;
    /**
     * False means not tried yet. True with a null bitmap means tried, and the image was absent or
     * unreadable. This is why the bitmap alone cannot serve as the cache marker.
     */
    private boolean tulipDecoded;
    private boolean notesDecoded;

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLon() {
        return lon;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public double getElevation() {
        return elevation;
    }

    public void setElevation(double elevation) {
        this.elevation = elevation;
    }

    public float getCumulativeDistanceKm() {
        return cumulativeDistanceKm;
    }

    public void setCumulativeDistanceKm(float cumulativeDistanceKm) {
        this.cumulativeDistanceKm = cumulativeDistanceKm;
    }

    public float getPartialDistanceKm() {
        return partialDistanceKm;
    }

    public void setPartialDistanceKm(float partialDistanceKm) {
        this.partialDistanceKm = partialDistanceKm;
    }

    public OpenRallyWaypointType getType() {
        return type;
    }

    /**
     * Accepts null, which replaces the WAYPOINT default; getType then returns null.
     */
    public void setType(OpenRallyWaypointType type) {
        this.type = type;
    }

    public float getOpenRadiusMeters() {
        return openRadiusMeters;
    }

    public void setOpenRadiusMeters(float openRadiusMeters) {
        this.openRadiusMeters = openRadiusMeters;
    }

    public float getClearRadiusMeters() {
        return clearRadiusMeters;
    }

    public void setClearRadiusMeters(float clearRadiusMeters) {
        this.clearRadiusMeters = clearRadiusMeters;
    }

    public int getHeading() {
        return heading;
    }

    public void setHeading(int heading) {
        this.heading = heading;
    }

    public int getDanger() {
        return danger;
    }

    public void setDanger(int danger) {
        this.danger = danger;
    }

    public int getSpeedLimit() {
        return speedLimit;
    }

    public void setSpeedLimit(int speedLimit) {
        this.speedLimit = speedLimit;
    }

    public boolean isFuel() {
        return fuel;
    }

    public void setFuel(boolean fuel) {
        this.fuel = fuel;
    }

    public boolean isCheckpoint() {
        return checkpoint;
    }

    public void setCheckpoint(boolean checkpoint) {
        this.checkpoint = checkpoint;
    }

    public boolean isShowCoordinates() {
        return showCoordinates;
    }

    public void setShowCoordinates(boolean showCoordinates) {
        this.showCoordinates = showCoordinates;
    }

    public boolean isAllowNavPoint() {
        return allowNavPoint;
    }

    public void setAllowNavPoint(boolean allowNavPoint) {
        this.allowNavPoint = allowNavPoint;
    }

    /** Imagen de la tulipa en base64 (PNG/JPEG). Sustituye al bitmap ya decodificado. */
    public void setTulipBase64(String tulipBase64) {
        this.tulipBase64 = tulipBase64;
        this.tulipBitmap = null;
        // Resetting the flag makes the next getTulipBitmap decode the new text. Without it, the
        // old image or the old null would keep being returned.
        this.tulipDecoded = false;
    }

    /** Imagen de las notas en base64 (PNG/JPEG). Sustituye al bitmap ya decodificado. */
    public void setNotesBase64(String notesBase64) {
        this.notesBase64 = notesBase64;
        this.notesBitmap = null;
        this.notesDecoded = false;
    }

    /** Tulipa decodificada, o null si la casilla no trae imagen o no se puede leer. */
    public Bitmap getTulipBitmap() {
        // The first call decodes and caches the result. Later calls return the cached bitmap, null
        // included, and every caller receives that same object.
        if (!tulipDecoded) {
            tulipBitmap = decode(tulipBase64);
            tulipDecoded = true;
        }
        return tulipBitmap;
    }

    /** Imagen de notas decodificada, o null si la casilla no trae imagen o no se puede leer. */
    public Bitmap getNotesBitmap() {
        // Same caching as the tulip, kept separately so one image failing does not affect the
        // other.
        if (!notesDecoded) {
            notesBitmap = decode(notesBase64);
            notesDecoded = true;
        }
        return notesBitmap;
    }

    private static Bitmap decode(String base64) {
        // An empty string counts as a missing image and gives null without calling the decoder.
        if (base64 == null || base64.isEmpty()) return null;
        try {
            // DEFAULT ignores the line breaks that XML writers put into long base64 text.
            byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
            // BitmapFactory returns null for bytes it cannot read as an image, so a bad image
            // yields null here without an exception.
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
