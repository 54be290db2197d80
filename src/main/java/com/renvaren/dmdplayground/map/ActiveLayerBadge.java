package com.renvaren.dmdplayground.map;

/**
 * State for a single row in the on-map active layers badge.
 */
public final class ActiveLayerBadge {
    /** Layer id. */
    public final String id;
    /** Name shown in the row. */
    public final String label;
    /** Optional qualifier for the layer. */
    public final String source;
    /** Kind of icon shown for the row. */
    public final int iconKind;
    /** Tap-to-toggle callback. */
    public final Toggle toggle;

    /** Enables or disables the layer. */
    public interface Toggle { void setEnabled(boolean enabled); }

    /**
     * No argument is checked, so any field, including toggle, may hold null as given.
     */
    public ActiveLayerBadge(String id, String label, String source,
                            int iconKind, Toggle toggle) {
        this.id = id;
        this.label = label;
        this.source = source;
        this.iconKind = iconKind;
        this.toggle = toggle;
    }
}
