/*
 * Holds one loaded GPX track: the file's name, colour, description and comment, its point
 * segments, and optional pre-rendered data, next to display state the user changes later (own
 * colour, visibility, reversed direction, progress lock, the auto-converted mark). Only the
 * segments, the name and the file colour are fixed at construction. Everything else starts at its
 * default (visible, not reversed, unlocked, not converted, nulls) and is filled in through
 * setters.
 */
package com.renvaren.dmdplayground.map.gpx;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents a loaded GPX track: a name, its segments of points, the colour from the
 * file and the rider's display settings for it.
 */
public class GpxTrack {
    private final String name;
    /**
     * One inner list per track segment, in file order; the outer list may be empty but is never
     * null.
     */
    private final List<List<GpxPoint>> segments;
    private final String color; // Colour from the file ("#RRGGBB", a colour name), or null
    /**
     * Kept apart from color, so the file's own colour survives an override and null here means no
     * override.
     */
    private String userColor = null; // User-set color override, or null
    private boolean visible = true;
    private boolean reversed = false; // User reversed the riding direction
    private boolean progressLocked = false;
    private boolean autoConverted = false;
    private String description; // <desc>
    private String comment;     // <cmt>
    private PreRenderedData preRendered;

    /**
     * Track without a file colour, so color stays null.
     */
    public GpxTrack(String name, List<List<GpxPoint>> segments) {
        this(name, segments, null);
    }

    public GpxTrack(String name, List<List<GpxPoint>> segments, String color) {
        this.name = name;
        // The caller's list is kept by reference, not copied: GpxDecimator edits the segments
        // in place. Null becomes an empty list, so segments is never null.
        this.segments = segments != null ? segments : new ArrayList<>();
        this.color = color;
    }

    /** Track name, or null when the file has none. */
    public String getName() {
        return name;
    }

    /** The live list of segments, each a list of points. */
    public List<List<GpxPoint>> getSegments() {
        // Returned without copying, so adding to or editing these lists changes the track itself.
        return segments;
    }

    /** Colour from the file, or null. */
    public String getColor() {
        return color;
    }

    /** User-set color, or null if the user hasn't overridden the file's colour. */
    public String getUserColor() {
        return userColor;
    }

    /**
     * Null removes the override; getColor is untouched either way.
     */
    public void setUserColor(String userColor) {
        this.userColor = userColor;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /** True after the user reversed the riding direction of this track. */
    public boolean isReversed() {
        return reversed;
    }

    /**
     * Only the flag is stored: the segment lists keep their order when it is set.
     */
    public void setReversed(boolean reversed) {
        this.reversed = reversed;
    }

    /** True when rider progress along this track is locked. */
    public boolean isProgressLocked() {
        return progressLocked;
    }

    public void setProgressLocked(boolean locked) {
        this.progressLocked = locked;
    }

    /** True when this track was converted automatically on import. */
    public boolean isAutoConverted() {
        return autoConverted;
    }

    public void setAutoConverted(boolean autoConverted) {
        this.autoConverted = autoConverted;
    }

    /** The track's {@code <desc>}, or null. */
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /** The track's {@code <cmt>}, or null. */
    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    /** Pre-rendered data from the file's {@code <extensions>}, or null. */
    public PreRenderedData getPreRendered() {
        return preRendered;
    }

    /**
     * Stored as given, null included, which drops any earlier pre-rendered data.
     */
    public void setPreRendered(PreRenderedData preRendered) {
        this.preRendered = preRendered;
    }
}
