/*
 * Describes an overlay that a placement UI can select, title, remove, reset, resize and configure
 * through option lists. Default methods make an overlay removable and resizable, but not
 * resettable and without growth options or a label, unless it overrides them.
 */
package com.renvaren.dmdplayground.map.views;

import java.util.Collections;
import java.util.List;

public interface PlacementSelectable {

    String getPlacementId();

    String getPlacementTitle();

    default boolean isRemovable()           { return true; }

    boolean isResizing();

    default boolean supportsResize()        { return true; }

    List<PlacementOption> getPlacementOptions();

    void setPlacementSelected(boolean selected);

    void toggleResize();

    default boolean isResettable()          { return false; }
    default void resetPlacement()           {}
    default List<PlacementOption> getGrowthOptions() { return Collections.emptyList(); }
    default String getGrowthLabel()         { return null; }

    // -------------------------------------------------------------------------
    // Nested types
    // -------------------------------------------------------------------------

    interface PlacementSelectionListener {
        void onOverlaySelected(PlacementSelectable overlay);
    }

    /**
     * All fields are final, so changing the selection means building a new option. onSelect holds
     * the action tied to this choice.
     */
    class PlacementOption {
        public final String label;
        public final boolean selected;
        public final Runnable onSelect;

        public PlacementOption(String label, boolean selected, Runnable onSelect) {
            this.label = label;
            this.selected = selected;
            this.onSelect = onSelect;
        }
    }
}
