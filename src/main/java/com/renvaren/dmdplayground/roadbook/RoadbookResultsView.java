/*
 * Full-screen overlay that builds its whole UI once in the constructor from the results the
 * `roadbook` object holds at that moment; nothing refreshes later, so newer results need a new
 * view. A scrim frame holds a centred card, and the card stacks the title, four summary lines, the
 * scrolling per-entry list and a button row. Share and export call back into `roadbook`. A tap on
 * the scrim or OK only runs the `onClose` callback; the view never removes itself.
 */
package com.renvaren.dmdplayground.roadbook;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvaren.dmdplayground.R;
import com.renvaren.dmdplayground.utils.AppTheme;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.FontCache;
import com.renvaren.dmdplayground.views.BottomFadeScrollView;
import com.renvaren.dmdplayground.views.Dialogs;
import com.renvaren.dmdplayground.views.StandardButton;

import java.util.List;
import java.util.Locale;

/**
 * Results of an OpenRally session, laid over the roadbook: the summary (validated, missed,
 * penalty time and pulses), one row per evaluated entry, and share / export / close buttons.
 * All figures come from the {@link roadbook} module; share and export go through it as well.
 */
public class RoadbookResultsView extends FrameLayout {

    /** One evaluated entry of the results list. */
    public static class Row {
        /**
         * May be null; `rowView` shows an empty name instead.
         */
        public final String name;
        public final String distanceText;
        /** 1 = validated, 2 = missed, 3 = any other evaluated state. */
        public final int result;

        public Row(String name, String distanceText, int result) {
            this.name = name;
            this.distanceText = distanceText;
            this.result = result;
        }
    }

    /**
     * Upper bound of the card width; narrower screens get their full available width.
     */
    private static final int CARD_MAX_WIDTH_DP = 480;
    /**
     * Colour of the OK button, setting it apart from the accent-coloured share and export buttons.
     */
    private static final int COLOR_SECONDARY_BUTTON = 0xB3FFFFFF;

    private Runnable onClose;

    /**
     * Reads every figure and row from `rb` here, once; later changes in `rb` are not shown.
     */
    public RoadbookResultsView(Context context, roadbook rb) {
        super(context);
        setBackgroundColor(Dialogs.overlayScrimColor());
        // The scrim takes every touch; a tap outside the card closes the results.
        setClickable(true);
        // `onClose` may still be null here; `close()` checks at tap time, so the host can set it
        // after construction.
        setOnClickListener(v -> close());

        LinearLayout card = new LinearLayout(context) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                // Width is min(available, 480dp), or 480dp when the parent gives no limit, and is
                // forced EXACTLY so MATCH_PARENT children get a fixed width. With 368dp available
                // the card is 368dp; with 768dp it is 480dp.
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
        // A clickable card consumes its own taps, so touches inside it never reach the scrim
        // listener that closes the overlay.
        card.setClickable(true);
        card.setPadding(DisplayUtils.dp(24), DisplayUtils.dp(20), DisplayUtils.dp(24), DisplayUtils.dp(20));

        TextView title = text(context, context.getString(R.string.roadbook_wp_validation_label),
                20f, true, AppTheme.dyn(0xFFFFFFFF, AppTheme.textPrimary()));
        title.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tlp.bottomMargin = DisplayUtils.dp(12);
        card.addView(title, tlp);

        // Summary: validated n/N, missed, penalty m:ss, pulses.
        int ps = rb.getResultsPenaltySeconds();
        card.addView(summaryLine(context, R.string.roadbook_validated_label,
                rb.getResultsValidated() + "/" + rb.getResultsTotal()));
        card.addView(summaryLine(context, R.string.roadbook_missed_label,
                String.valueOf(rb.getResultsMissed())));
        card.addView(summaryLine(context, R.string.roadbook_penalty_label,
                String.format(Locale.US, "%d:%02d", ps / 60, ps % 60)));
        card.addView(summaryLine(context, R.string.roadbook_penalty_pulses_label,
                String.valueOf(rb.getResultsPenaltyPulses())));

        // Per-entry rows; the list scrolls when the card would not fit.
        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        // An empty list leaves the scroll area empty; the summary and buttons still show.
        List<Row> rows = rb.getResultRows();
        for (Row r : rows) list.addView(rowView(context, r));
        BottomFadeScrollView scroll = new BottomFadeScrollView(context);
        DisplayUtils.styleScrollbar(scroll);
        scroll.addView(list, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Height 0 with weight 1 makes this the one child the card shrinks when its content is
        // taller than the space it gets, so the title, summary and buttons stay visible and only
        // the list scrolls.
        LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f);
        slp.topMargin = DisplayUtils.dp(12);
        card.addView(scroll, slp);

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.setGravity(Gravity.CENTER_VERTICAL);
        // All three buttons have weight 1, so they share the row equally; only the first gets no
        // 8dp left gap.
        buttons.addView(StandardButton.create(context, context.getString(R.string.roadbook_results_share),
                AppTheme.accent(), v -> rb.shareResults()), buttonLp(false));
        buttons.addView(StandardButton.create(context, context.getString(R.string.roadbook_results_export),
                AppTheme.accent(), v -> rb.exportResults()), buttonLp(true));
        buttons.addView(StandardButton.create(context, context.getString(R.string.ok),
                COLOR_SECONDARY_BUTTON, v -> close()), buttonLp(true));
        LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        blp.topMargin = DisplayUtils.dp(18);
        card.addView(buttons, blp);

        FrameLayout.LayoutParams cardLp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER);
        // These margins keep the card off the screen edges and also shrink the width that
        // `onMeasure` receives.
        int m = DisplayUtils.dp(16);
        cardLp.setMargins(m, m, m, m);
        addView(card, cardLp);
    }

    /** Run when the user closes the results; the host removes the view. */
    public void setOnClose(Runnable onClose) {
        this.onClose = onClose;
    }

    private void close() {
        // Without a callback, closing does nothing and the overlay stays up.
        if (onClose != null) onClose.run();
    }

    private static LinearLayout.LayoutParams buttonLp(boolean gap) {
        // Zero width with weight 1 makes every button in the row take an equal share.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        if (gap) lp.leftMargin = DisplayUtils.dp(8);
        return lp;
    }

    private static LinearLayout summaryLine(Context context, int labelRes, String value) {
        LinearLayout line = new LinearLayout(context);
        line.setOrientation(LinearLayout.HORIZONTAL);
        line.setPadding(0, DisplayUtils.dp(2), 0, DisplayUtils.dp(2));
        // The label's weight 1 takes the spare width, which pushes the value to the right edge.
        line.addView(text(context, context.getString(labelRes), 16f, false,
                        AppTheme.dyn(0xB3FFFFFF, AppTheme.textSecondary())),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        line.addView(text(context, value, 16f, true,
                AppTheme.dyn(0xFFFFFFFF, AppTheme.textPrimary())));
        return line;
    }

    private static LinearLayout rowView(Context context, Row r) {
        LinearLayout line = new LinearLayout(context);
        line.setOrientation(LinearLayout.HORIZONTAL);
        line.setGravity(Gravity.CENTER_VERTICAL);
        line.setPadding(0, DisplayUtils.dp(6), 0, DisplayUtils.dp(6));
        int dim = AppTheme.dyn(0xB3FFFFFF, AppTheme.textSecondary());

        TextView dist = text(context, r.distanceText, 15f, false, dim);
        // A fixed 84dp distance column keeps names aligned from row to row.
        line.addView(dist, new LinearLayout.LayoutParams(
                DisplayUtils.dp(84), ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView name = text(context, r.name != null ? r.name : "", 15f, false,
                AppTheme.dyn(0xFFFFFFFF, AppTheme.textPrimary()));
        // One ellipsized line keeps a long name from wrapping or pushing the result label out of
        // the row.
        name.setSingleLine(true);
        name.setEllipsize(TextUtils.TruncateAt.END);
        line.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        String label;
        int color;
        // 1 shows the validated label in the ok colour, 2 the missed label in the danger colour;
        // any other value shows a dash in the dim colour.
        if (r.result == 1) {
            label = context.getString(R.string.roadbook_validated_label);
            color = AppTheme.ok();
        } else if (r.result == 2) {
            label = context.getString(R.string.roadbook_missed_label);
            color = AppTheme.danger();
        } else {
            label = "—";
            color = dim;
        }
        TextView res = text(context, label, 15f, true, color);
        LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rlp.leftMargin = DisplayUtils.dp(8);
        line.addView(res, rlp);
        return line;
    }

    private static TextView text(Context context, String s, float sizeSp, boolean bold, int color) {
        TextView tv = new TextView(context);
        tv.setText(s);
        tv.setTextSize(DisplayUtils.sp(sizeSp));
        tv.setTypeface(bold ? FontCache.getBold(context) : FontCache.getRegular(context));
        FontCache.applySharpRendering(tv);
        tv.setTextColor(color);
        return tv;
    }
}
