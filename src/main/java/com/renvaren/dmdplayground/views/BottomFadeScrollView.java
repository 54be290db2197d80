package com.renvaren.dmdplayground.views;

import android.content.Context;
import android.widget.ScrollView;

import com.renvaren.dmdplayground.utils.DisplayUtils;

/**
 * Vertical ScrollView whose content fades out at the bottom edge while more content lies below,
 * hinting that the list goes on. The top edge never fades.
 */
public class BottomFadeScrollView extends ScrollView {

    /** Height of the fade at the bottom edge. */
    private static final int FADE_LENGTH_DP = 32;

    public BottomFadeScrollView(Context context) {
        super(context);
        setVerticalFadingEdgeEnabled(true);
        setFadingEdgeLength(DisplayUtils.dp(FADE_LENGTH_DP));
    }

    @Override
    protected float getTopFadingEdgeStrength() {
        return 0f;
    }
}
