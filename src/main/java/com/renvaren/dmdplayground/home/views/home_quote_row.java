/*
 * Builds a tappable card that shows one DailyQuoteApi.Quote: a large quote mark beside a column of
 * question, reply and a tap hint, over a layered gradient background. The constructor builds all
 * views once and calls render. setQuote, setCompactMode and setTallMode store their value and call
 * render again, which decides visibility, text and line limits from the current quote and both
 * flags. setTallMode also re-lays the row vertically before rendering, and applyTheme rebuilds
 * only the background, since the text colors are fixed constants.
 */
package com.renvaren.dmdplayground.home.views;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvaren.dmdplayground.R;
import com.renvaren.dmdplayground.hub.DailyQuoteApi;
import com.renvaren.dmdplayground.utils.AppTheme;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.FontCache;
import com.renvaren.dmdplayground.utils.Themeable;

/**
 * The optional "daily quote" row on the home screen. Renders the quote's
 * question in muted text and the reply in bold white, followed by a tap hint.
 * Without a quote an empty-state message is shown instead.
 *
 * Tapping the row while a quote is set forwards it to the listener.
 */
public class home_quote_row implements Themeable {

    public interface Listener {
        /** Called when the row is tapped while a quote is set. */
        void onQuoteTap(DailyQuoteApi.Quote quote);
    }

    /**
     * Stops for the base diagonal gradient; the text colors below are constants and are not
     * changed by applyTheme.
     */
    private static final int[] HELL_GRADIENT = new int[]{
            0xFF1B0A2E, 0xFF6A0F1A, 0xFFB3300B, 0xFFF59E0B
    };

    private static final int COLOR_MARK = 0xFFFF8A3D;
    private static final int COLOR_BODY = 0xFFFFD9A0;
    private static final int COLOR_TITLE = 0xFFFFFFFF;
    private static final int COLOR_MUTE = 0xFFE0A070;

    /**
     * Returns a translucent black drawn as the top layer over the gradient; the light-theme value
     * has a lower alpha, so more of the gradient shows through.
     */
    private int scrimAlpha() {
        return AppTheme.isLight() ? 0x66000000 : 0x80000000;
    }

    private final Context context;
    private final FrameLayout rootLayout;
    private final LinearLayout content;
    private final TextView quoteMark;
    private final LinearLayout textColumn;
    private final TextView questionView;
    private final TextView replyView;
    private final TextView hintView;

    /**
     * May be null. render and the click handler both read it, and setQuote is the only place it
     * changes.
     */
    private DailyQuoteApi.Quote quote;
    private Listener listener;
    private boolean compactMode = false;
    private boolean tallMode = false;

    public home_quote_row(Context context) {
        this.context = context;

        rootLayout = new FrameLayout(context);
        rootLayout.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        applyBackground();

        rootLayout.setClickable(true);
        // Forwards whenever a quote object is set, including one whose reply is null or empty and
        // which is therefore shown as the empty-state text.
        rootLayout.setOnClickListener(v -> {
            if (listener != null && quote != null) listener.onQuoteTap(quote);
        });
        DisplayUtils.applyTapFeedback(rootLayout);

        // Horizontal by default; setTallMode flips this orientation and the text column's params
        // together.
        content = new LinearLayout(context);
        content.setOrientation(LinearLayout.HORIZONTAL);
        content.setBaselineAligned(false);
        content.setGravity(Gravity.CENTER_VERTICAL);
        content.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        int padH = DisplayUtils.dp(14);
        int padV = DisplayUtils.dp(10);
        content.setPadding(padH, padV, padH, padV);
        rootLayout.addView(content);

        // Decorative big quote mark on the left.
        quoteMark = new TextView(context);
        quoteMark.setText("“");
        quoteMark.setTextColor(COLOR_MARK);
        quoteMark.setTypeface(FontCache.getBold(context));
        quoteMark.setTextSize(TypedValue.COMPLEX_UNIT_SP, DisplayUtils.sp(46));
        quoteMark.setIncludeFontPadding(false);
        LinearLayout.LayoutParams markLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        markLp.setMargins(0, 0, DisplayUtils.dp(12), 0);
        markLp.gravity = Gravity.CENTER_VERTICAL;
        quoteMark.setLayoutParams(markLp);
        content.addView(quoteMark);

        // Weight 1 with zero width makes the column take all the width left after the quote mark;
        // setTallMode replaces this with full width and weight 0.
        textColumn = new LinearLayout(context);
        textColumn.setOrientation(LinearLayout.VERTICAL);
        textColumn.setGravity(Gravity.CENTER_VERTICAL);
        textColumn.setLayoutParams(new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        questionView = new TextView(context);
        questionView.setTextColor(COLOR_BODY);
        questionView.setTypeface(FontCache.getRegular(context));
        questionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, DisplayUtils.sp(15));
        FontCache.applySharpRendering(questionView);
        questionView.setMaxLines(1);
        questionView.setEllipsize(TextUtils.TruncateAt.END);
        textColumn.addView(questionView);

        replyView = new TextView(context);
        replyView.setTextColor(COLOR_TITLE);
        replyView.setTypeface(FontCache.getBold(context));
        replyView.setTextSize(TypedValue.COMPLEX_UNIT_SP, DisplayUtils.sp(17));
        FontCache.applySharpRendering(replyView);
        replyView.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams replyLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        replyLp.topMargin = DisplayUtils.dp(2);
        replyView.setLayoutParams(replyLp);
        textColumn.addView(replyView);

        // Tap hint below the quote.
        hintView = new TextView(context);
        hintView.setText(R.string.daily_quote_tap_hint);
        hintView.setTextColor(COLOR_MUTE);
        hintView.setTypeface(FontCache.getRegular(context));
        hintView.setTextSize(TypedValue.COMPLEX_UNIT_SP, DisplayUtils.sp(15));
        FontCache.applySharpRendering(hintView);
        hintView.setMaxLines(1);
        hintView.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams hintLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        hintLp.topMargin = DisplayUtils.dp(4);
        hintView.setLayoutParams(hintLp);
        textColumn.addView(hintView);

        content.addView(textColumn);

        // Runs once so the row shows the empty-state text before any quote is set.
        render();
    }

    public View getView() { return rootLayout; }

    public void setListener(Listener l) { listener = l; }

    public void setQuote(DailyQuoteApi.Quote q) {
        quote = q;
        render();
    }

    public DailyQuoteApi.Quote getQuote() { return quote; }

    private Typeface getCustomTypeface() {
        return FontCache.getBold(context);
    }

    /**
     * Three layers drawn in order: the diagonal base gradient, a radial glow centred on the bottom
     * edge at 18% of the width, and the scrim on top. All share one corner radius so the layers
     * line up with the rounded card.
     */
    private void applyBackground() {
        float cornerRadius = DisplayUtils.dp(12);

        GradientDrawable base = new GradientDrawable(
                GradientDrawable.Orientation.TL_BR, HELL_GRADIENT);
        base.setCornerRadius(cornerRadius);

        GradientDrawable fire = new GradientDrawable();
        fire.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        fire.setColors(new int[]{ 0x66FF6A00, 0x22FF3D00, 0x00FF3D00 });
        fire.setGradientCenter(0.18f, 1.0f);
        fire.setGradientRadius(DisplayUtils.dp(260));
        fire.setCornerRadius(cornerRadius);

        GradientDrawable scrim = new GradientDrawable();
        scrim.setColor(scrimAlpha());
        scrim.setCornerRadius(cornerRadius);

        LayerDrawable composite = new LayerDrawable(
                new Drawable[]{ base, fire, scrim });
        rootLayout.setBackground(composite);
    }

    /**
     * Rebuilding the whole background is needed because the scrim's alpha is read from the theme
     * only when the layers are created.
     */
    @Override
    public void applyTheme() { applyBackground(); }

    private void render() {
        // A quote counts as present only if its reply is non-empty; a question alone is not
        // enough, and then the empty-state text is shown.
        boolean hasQuote = quote != null && quote.reply != null && !quote.reply.isEmpty();
        if (hasQuote) {
            boolean qTall = tallMode;
            boolean hasQuestion = quote.question != null && !quote.question.isEmpty();
            questionView.setVisibility(hasQuestion ? View.VISIBLE : View.GONE);
            questionView.setText(quote.question);
            replyView.setText(quote.reply);
            // Line limits worked through: tall gives question 2, hint 2 and reply 6; compact and
            // not tall gives reply 2 and hides the hint; neither flag gives reply 3 with the hint
            // shown.
            questionView.setMaxLines(qTall ? 2 : 1);
            hintView.setMaxLines(qTall ? 2 : 1);
            // Tall mode allows the most reply lines, compact mode the fewest.
            replyView.setMaxLines(qTall ? 6 : (compactMode ? 2 : 3));
            // Tall takes precedence, so a row that is both compact and tall still shows the hint.
            hintView.setVisibility(compactMode && !qTall ? View.GONE : View.VISIBLE);
        } else {
            // The empty state reuses replyView for its message, so its line limit is reset to 2
            // here instead of keeping whatever the last quote set.
            questionView.setVisibility(View.GONE);
            hintView.setVisibility(View.GONE);
            replyView.setText(R.string.daily_quote_empty);
            replyView.setMaxLines(2);
        }
    }

    /**
     * Compact mode only changes line limits and hint visibility, so re-rendering is enough.
     */
    public void setCompactMode(boolean compact) {
        if (compactMode == compact) return;
        compactMode = compact;
        render();
    }

    /**
     * Layout params are edited in place and set again so the parent re-lays the view; render runs
     * last because the line limits depend on tallMode.
     */
    public void setTallMode(boolean tall) {
        if (tallMode == tall) return;
        tallMode = tall;
        content.setOrientation(tall ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        content.setGravity(tall ? Gravity.CENTER : Gravity.CENTER_VERTICAL);
        ViewGroup.LayoutParams tcLp = textColumn.getLayoutParams();
        if (tcLp instanceof LinearLayout.LayoutParams) {
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tcLp;
            if (tall) {
                lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                lp.weight = 0f;
            } else {
                lp.width = 0;
                lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                lp.weight = 1f;
            }
            textColumn.setLayoutParams(lp);
        }
        ViewGroup.LayoutParams qmLp = quoteMark.getLayoutParams();
        if (qmLp instanceof LinearLayout.LayoutParams) {
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) qmLp;
            // In tall mode the mark sits above the text, so its spacing moves from the right side
            // to the bottom.
            if (tall) {
                lp.setMargins(0, 0, 0, DisplayUtils.dp(2));
            } else {
                lp.setMargins(0, 0, DisplayUtils.dp(12), 0);
            }
            lp.gravity = tall ? Gravity.CENTER_HORIZONTAL : Gravity.CENTER_VERTICAL;
            quoteMark.setLayoutParams(lp);
        }
        render();
    }

    public void refreshUnits() { /* no-op */ }
}
