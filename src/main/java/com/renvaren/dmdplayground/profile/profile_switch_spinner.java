package com.renvaren.dmdplayground.profile;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.renvaren.dmdplayground.R;
import com.renvaren.dmdplayground.utils.AppTheme;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.FontCache;
import com.renvaren.dmdplayground.views.Dialogs;

/**
 * Centred spinner overlay shown while the active profile slot switches.
 *
 * <h3>Lifetime</h3>
 * <ul>
 *   <li>{@link #show} attaches the spinner to a parent view and returns it so
 *       the caller can keep a reference for {@link #dismiss}.</li>
 *   <li>{@link #dismiss} fades the view and removes it. Safe to call more than once.</li>
 *   <li>The spinner dismisses itself after {@value #AUTO_DISMISS_MS}ms.</li>
 * </ul>
 */
public final class profile_switch_spinner {

    public static final String VIEW_TAG = "profile_switch_spinner";

    /** Auto-dismiss after 0.7s — keeps the spinner barely perceptible. */
    private static final long AUTO_DISMISS_MS = 700L;

    private profile_switch_spinner() {}

    /**
     * Build + attach the spinner. Returns the root view so the caller can hold
     * it for {@link #dismiss}, or null when there is no parent. The overlay is
     * added with ConstraintLayout params pinned to the parent's edges.
     */
    public static View show(Context context, ViewGroup parent, String profileName) {
        // With no parent nothing is attached. The null return is accepted by dismiss as a no-op.
        if (parent == null) return null;

        FrameLayout wrapper = new FrameLayout(context);
        // The tag lets callers find an attached overlay in the parent by VIEW_TAG.
        wrapper.setTag(VIEW_TAG);
        wrapper.setBackgroundColor(Dialogs.overlayScrimColor());
        wrapper.setClickable(true); // swallow taps

        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER);
        int cardPad = DisplayUtils.dp(28);
        card.setPadding(cardPad, cardPad, cardPad, cardPad);
        card.setBackground(Dialogs.overlayCardBackground());

        FrameLayout.LayoutParams cardParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cardParams.gravity = Gravity.CENTER;
        card.setLayoutParams(cardParams);

        ProgressBar progress = new ProgressBar(context);
        progress.setIndeterminate(true);
        int spinnerSize = DisplayUtils.dp(56);
        LinearLayout.LayoutParams spinnerParams = new LinearLayout.LayoutParams(spinnerSize, spinnerSize);
        progress.setLayoutParams(spinnerParams);
        card.addView(progress);

        TextView label = new TextView(context);
        label.setTextColor(AppTheme.dyn(0xFFFFFFFF, AppTheme.textPrimary()));
        label.setTextSize(DisplayUtils.sp(16));
        label.setTypeface(FontCache.getBold(context));
        FontCache.applySharpRendering(label);
        label.setGravity(Gravity.CENTER);
        if (profileName != null && !profileName.isEmpty()) {
            label.setText(context.getString(R.string.profile_switch_spinner_named, profileName));
        } else {
            label.setText(R.string.profile_switch_spinner_generic);
        }
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        labelParams.setMargins(0, DisplayUtils.dp(16), 0, 0);
        label.setLayoutParams(labelParams);
        card.addView(label);

        wrapper.addView(card);

        // MATCH_CONSTRAINT with all four edges pinned to the parent makes the overlay fill it. The
        // parent is expected to be a ConstraintLayout for these params to size it.
        ConstraintLayout.LayoutParams wrapperParams = new ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.MATCH_CONSTRAINT, ConstraintLayout.LayoutParams.MATCH_CONSTRAINT);
        wrapperParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
        wrapperParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
        wrapperParams.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
        wrapperParams.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
        parent.addView(wrapper, wrapperParams);

        // The overlay starts fully transparent and fades in over 120ms.
        wrapper.setAlpha(0f);
        wrapper.animate().alpha(1f).setDuration(120).start();

        // This auto-dismiss always fires 700ms after show on the main thread. If the caller
        // already dismissed the view, it finds no parent and returns.
        new Handler(Looper.getMainLooper()).postDelayed(
                () -> dismiss(wrapper), AUTO_DISMISS_MS);

        return wrapper;
    }

    /** Fades the view out and detaches it. Safe to call more than once. */
    public static void dismiss(View view) {
        if (view == null) return;
        // A view that is already detached is skipped, which makes repeated calls no-ops.
        if (!(view.getParent() instanceof ViewGroup)) return;
        final ViewGroup parent = (ViewGroup) view.getParent();
        view.animate()
                .alpha(0f)
                .setDuration(120)
                .withEndAction(() -> {
                    // The view is removed only if it is still under the parent captured when the
                    // fade started, so a view moved elsewhere meanwhile is left alone.
                    if (view.getParent() == parent) parent.removeView(view);
                })
                .start();
    }
}
