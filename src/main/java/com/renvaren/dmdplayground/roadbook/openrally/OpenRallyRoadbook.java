package com.renvaren.dmdplayground.roadbook.openrally;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Representa un roadbook OpenRally completo: lista ordenada de entries + metadatos.
 */
public class OpenRallyRoadbook {

    /** Entries en el orden del fichero. */
    private final List<OpenRallyEntry> entries = new ArrayList<>();

    /** Regla y modo del tramo ({@code <metadata><dmd:rules>}); null si el fichero no lo declara. */
    private RoadbookRules rules;

    /** Puntos del trazado {@code [lat, lon]} ({@code <gpx><trk>}); null si no hay traza. */
    private List<double[]> track;

    /** Índices de corte del trazado (inicio de cada {@code trkseg} tras el primero). */
    private List<Integer> trackBreaks;

    /** "metric" o "imperial" según <openrally:units>. */
    private String units = "metric";

    /** Distancia total declarada en <metadata><openrally:distance>. */
    private float totalDistanceKm;

    /** Fichero origen. */
    private File sourceFile;

    public List<OpenRallyEntry> getEntries() {
        // Returns the live list, so changes made through it alter the roadbook.
        return entries;
    }

    public RoadbookRules getRules() {
        return rules;
    }

    public void setRules(RoadbookRules rules) {
        this.rules = rules;
    }

    public List<double[]> getTrack() {
        return track;
    }

    public void setTrack(List<double[]> track) {
        this.track = track;
    }

    /**
     * Null whenever track is null. Indices are positions in track.
     */
    public List<Integer> getTrackBreaks() {
        return trackBreaks;
    }

    public void setTrackBreaks(List<Integer> trackBreaks) {
        this.trackBreaks = trackBreaks;
    }

    public boolean hasTrack() {
        // setTrack accepts any list, so the size check is repeated here.
        return track != null && track.size() >= 2;
    }

    public int getEntryCount() {
        return entries.size();
    }

    public void addEntry(OpenRallyEntry entry) {
        entries.add(entry);
    }

    public String getUnits() {
        return units;
    }

    public void setUnits(String units) {
        // Null keeps the current value.
        if (units != null) this.units = units;
    }

    /**
     * This is the declared value, not a sum of the entries. It is 0 when the file omits it.
     */
    public float getTotalDistanceKm() {
        return totalDistanceKm;
    }

    public void setTotalDistanceKm(float totalDistanceKm) {
        this.totalDistanceKm = totalDistanceKm;
    }

    public File getSourceFile() {
        return sourceFile;
    }

    /**
     * The parser never sets this.
     */
    public void setSourceFile(File sourceFile) {
        this.sourceFile = sourceFile;
    }

    /** Devuelve la entry N (0-based) o null si fuera de rango. */
    public OpenRallyEntry getEntry(int index) {
        if (index < 0 || index >= entries.size()) return null;
        return entries.get(index);
    }
}
