/*
 * Builds a modal settings sheet as one view tree. A full-size scrim catches every touch, and
 * inside it sits a width-capped card holding a title, the show-partials toggle row and an OK
 * button. The view only reports events: toggling calls onShowPartialsChanged with the new state,
 * and a tap on the scrim or the OK button calls onDismiss. Removing the overlay and storing the
 * setting are left to whoever set the listener. Events before setListener are dropped, because
 * every callback checks for a null listener first.
 */
package com.renvaren.dmdplayground.roadbook;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvaren.dmdplayground.R;
import com.renvaren.dmdplayground.utils.AppTheme;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.FontCache;
import com.renvaren.dmdplayground.utils.SettingsCard;
import com.renvaren.dmdplayground.utils.ToggleSwitch;
import com.renvaren.dmdplayground.views.Dialogs;
import com.renvaren.dmdplayground.views.StandardButton;

/**
 * Small settings sheet laid over the roadbook: a scrim with a centred card holding the
 * show-partials toggle and a close button. A tap on the scrim or the button asks the listener
 * to dismiss it; the host removes the view.
 */
public class RoadbookSettingsOverlay extends FrameLayout {

    /**
     * Both callbacks come from click or toggle handlers on the view. onDismiss fires again for
     * each further tap until the host removes the view.
     */
    public interface Listener {
        void onShowPartialsChanged(boolean showPartials);
        void onDismiss();
    }

    private static final int CARD_MAX_WIDTH_DP = 420;

    /**
     * Null until setListener is called. The handlers read this field when the event happens, so a
     * listener set after construction still receives later events.
     */
    private Listener listener;

    public RoadbookSettingsOverlay(Context context, boolean showPartials) {
        super(context);
        setBackgroundColor(Dialogs.overlayScrimColor());
        // The scrim takes every touch, so nothing under the sheet reacts.
        setClickable(true);
        setOnClickListener(v -> {
            if (listener != null) listener.onDismiss();
        });

        // Caps the card width at CARD_MAX_WIDTH_DP but otherwise takes the width offered. Example
        // at 3 px per dp: the cap is 1260 px. A 1080 px parent, less the 48 px margin on each
        // side, offers 984 px, so the card is 984 px wide. A 2560 px parent yields 1260. Under
        // UNSPECIFIED the size carries no limit, so the cap is used. Passing EXACTLY down lets the
        // MATCH_PARENT title and button fill the card rather than shrink to their text.
        LinearLayout card = new LinearLayout(context) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                int available = MeasureSpec.getSize(widthMeasureSpec);
                int max = DisplayUtils.dp(CARD_MAX_WIDTH_DP);
                int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                        ? max : Math.min(available, max);
                super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                        heightMeasureSpec);
            }
        };
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackground(Dialogs.overlayCardBackground());
        // Taps on the card must not reach the scrim's dismiss.
        card.setClickable(true);
        card.setPadding(DisplayUtils.dp(24), DisplayUtils.dp(20), DisplayUtils.dp(24), DisplayUtils.dp(20));

        TextView title = new TextView(context);
        title.setText(R.string.settings_root_roadbook);
        title.setTextColor(AppTheme.dyn(0xFFFFFFFF, AppTheme.textPrimary()));
        title.setTextSize(DisplayUtils.sp(20f));
        title.setTypeface(FontCache.getBold(context));
        FontCache.applySharpRendering(title);
        title.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tlp.bottomMargin = DisplayUtils.dp(12);
        card.addView(title, tlp);

        ToggleSwitch toggle = new ToggleSwitch(context, showPartials);
        toggle.setOnToggleListener(on -> {
            if (listener != null) listener.onShowPartialsChanged(on);
        });
        card.addView(SettingsCard.toggleRow(context,
                context.getString(R.string.roadbook_partial_label), null, null, toggle));

        // Sends the same onDismiss as the scrim. It carries no toggle state, because every toggle
        // change was already reported as it happened.
        TextView close = StandardButton.create(context, context.getString(R.string.ok),
                AppTheme.accent(), v -> {
                    if (listener != null) listener.onDismiss();
                });
        card.addView(close, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // WRAP_CONTENT with CENTER keeps the card in the middle. The 16 dp margins keep it off the
        // screen edges and also reduce the width the card's onMeasure receives.
        FrameLayout.LayoutParams cardLp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER);
        int m = DisplayUtils.dp(16);
        cardLp.setMargins(m, m, m, m);
        addView(card, cardLp);
    }

    /**
     * Replaces any earlier listener. Passing null silences all callbacks.
     */
    public void setListener(Listener l) {
        this.listener = l;
    }
}
