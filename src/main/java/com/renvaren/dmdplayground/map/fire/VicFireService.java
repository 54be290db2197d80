package com.renvaren.dmdplayground.map.fire;

/**
 * Victoria (Australia) fire danger helpers.
 *
 * Ratings follow the Australian Fire Danger Rating System order:
 * 1 Moderate, 2 High, 3 Extreme, 4 Catastrophic. The settings legend and the
 * district danger wash share {@link #ratingColor(int)}, so both show the same colours.
 */
public final class VicFireService {

    private VicFireService() {}

    /** ARGB colour of a fire danger rating for the map wash; 0 (no colour) below High. */
    public static int ratingColor(int rating) {
        switch (rating) {
            case 2: return 0xFFFFD400;   // High - yellow
            case 3: return 0xFFF2711C;   // Extreme - orange
            case 4: return 0xFFB5121B;   // Catastrophic - dark red
            // 0 is fully transparent, so Moderate and unknown ratings are not painted.
            default: return 0;
        }
    }
}
