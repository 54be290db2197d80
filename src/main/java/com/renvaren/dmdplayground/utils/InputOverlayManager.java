/*
 * Mirrors the focused text field into a bar pinned just above the soft keyboard when the field
 * itself lies under the keyboard. install adds a hidden TextView to the content frame and
 * registers focus and layout listeners. Both listeners call update, which uses the focused view
 * and the IME inset to decide whether to hide the bar or to bind it and set its bottom margin.
 * Binding moves one TextWatcher from the old field to the new one, so only the current target
 * drives the bar's text. install must run before the listeners can fire, since host and bar are
 * only set there.
 */
package com.renvaren.dmdplayground.utils;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.renvaren.dmdplayground.R;

/**
 * Keeps the text being typed visible above the soft keyboard.
 * <p>
 * The main activity draws edge to edge with hidden system bars, so the window is not
 * resized when the keyboard opens, and a focused field in the lower part of a panel ends
 * up behind the keyboard. While such a field has focus and is covered, a bar directly
 * above the keyboard mirrors its text (or its hint while empty). A field tagged with
 * {@code R.id.skip_input_overlay = Boolean.TRUE}, itself or through any parent, is left
 * alone. The bar takes no touches.
 */
public class InputOverlayManager {

    private final Activity activity;
    private FrameLayout host;
    private TextView bar;
    /** Field currently mirrored by the bar, or null. */
    private EditText target;
    /**
     * Last applied bottom margin. -1 is never a real margin, so the first shown bar always gets
     * its layout params set, even for a margin of 0.
     */
    private int barBottomMargin = -1;

    private final TextWatcher mirror = new TextWatcher() {
        @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
        @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
        @Override public void afterTextChanged(Editable s) {
            showText();
        }
    };

    public InputOverlayManager(Activity activity) {
        this.activity = activity;
    }

    /** Adds the (hidden) bar on top of the activity's content and starts watching focus and layout. */
    public void install() {
        host = activity.findViewById(android.R.id.content);

        bar = new TextView(activity);
        bar.setTextSize(TypedValue.COMPLEX_UNIT_SP, DisplayUtils.sp(16));
        bar.setTypeface(FontCache.getRegular(activity));
        FontCache.applySharpRendering(bar);
        bar.setSingleLine(true);
        // Truncating at the start keeps the last characters of long text in view.
        bar.setEllipsize(android.text.TextUtils.TruncateAt.START);
        bar.setPadding(DisplayUtils.dp(16), DisplayUtils.dp(10), DisplayUtils.dp(16), DisplayUtils.dp(10));
        bar.setClickable(false);
        bar.setFocusable(false);
        bar.setVisibility(View.GONE);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM);
        host.addView(bar, lp);

        host.getViewTreeObserver().addOnGlobalFocusChangeListener((oldFocus, newFocus) -> update());
        host.getViewTreeObserver().addOnGlobalLayoutListener(this::update);
    }

    /** Shows, moves or hides the bar for the current focus and keyboard. */
    private void update() {
        View focus = activity.getCurrentFocus();
        EditText field = (focus instanceof EditText && !isSkipped(focus)) ? (EditText) focus : null;

        int imeHeight = imeHeight();
        if (field == null || imeHeight <= 0) {
            hide();
            return;
        }

        // Screen y of the keyboard's top edge, and of the bottoms of the field and the host.
        int keyboardTop = host.getRootView().getHeight() - imeHeight;
        int[] loc = new int[2];
        field.getLocationOnScreen(loc);
        int fieldBottom = loc[1] + field.getHeight();
        host.getLocationOnScreen(loc);
        int hostBottom = loc[1] + host.getHeight();

        // A field that shows above the keyboard needs no bar.
        if (fieldBottom <= keyboardTop) {
            hide();
            return;
        }

        bind(field);
        // The bar has bottom gravity in the host, so lifting it by the part of the host below the
        // keyboard top puts its bottom on that edge. Example: a root 2400 px tall with a 900 px
        // keyboard gives keyboardTop 1500, and a host ending at 2400 gives a margin of 900. A host
        // ending above the keyboard gives 0.
        int margin = Math.max(0, hostBottom - keyboardTop);
        if (margin != barBottomMargin) {
            // Only a real change re-lays out, so this listener does not loop on its own layout.
            barBottomMargin = margin;
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) bar.getLayoutParams();
            lp.bottomMargin = margin;
            bar.setLayoutParams(lp);
        }
        if (bar.getVisibility() != View.VISIBLE) {
            applyColors();
            bar.setVisibility(View.VISIBLE);
            // Moves the bar above any children added to the host after install, so it is drawn
            // over them.
            bar.bringToFront();
        }
    }

    /** Keyboard height in pixels, or 0 while it is hidden. */
    private int imeHeight() {
        WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(host);
        if (insets == null || !insets.isVisible(WindowInsetsCompat.Type.ime())) return 0;
        return insets.getInsets(WindowInsetsCompat.Type.ime()).bottom;
    }

    /** Makes {@code field} the mirrored field. */
    private void bind(EditText field) {
        // This runs on every layout pass while the bar is shown, so rebinding the same field is
        // skipped to avoid adding the watcher twice.
        if (field == target) return;
        unbind();
        target = field;
        target.addTextChangedListener(mirror);
        // Password fields stay masked in the bar as well.
        bar.setTransformationMethod(target.getTransformationMethod());
        showText();
    }

    private void unbind() {
        if (target != null) target.removeTextChangedListener(mirror);
        target = null;
    }

    private void hide() {
        // Detaching the watcher here means a field that is no longer covered stops updating a
        // hidden bar.
        unbind();
        if (bar != null && bar.getVisibility() != View.GONE) bar.setVisibility(View.GONE);
    }

    /** The field's text, or its hint in the dimmer colour while empty. */
    private void showText() {
        if (target == null) return;
        CharSequence text = target.getText();
        if (text == null || text.length() == 0) {
            // A null hint leaves the bar empty but still visible above the keyboard.
            bar.setText(target.getHint());
            bar.setTextColor(AppTheme.textSecondary());
        } else {
            bar.setText(text);
            bar.setTextColor(AppTheme.textPrimary());
        }
    }

    /** Colours follow the theme at the time the bar is shown. */
    private void applyColors() {
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(AppTheme.surface());
        bg.setStroke(DisplayUtils.dp(1), AppTheme.divider());
        bar.setBackground(bg);
        showText();
    }

    /** True when the view or one of its parents carries the skip tag. */
    private static boolean isSkipped(View view) {
        View v = view;
        while (v != null) {
            // Boolean.TRUE.equals makes a missing tag, or any other tag value, count as not
            // skipped.
            if (Boolean.TRUE.equals(v.getTag(R.id.skip_input_overlay))) return true;
            ViewParent p = v.getParent();
            // The walk ends at the top view, whose parent is not a View.
            v = (p instanceof View) ? (View) p : null;
        }
        return false;
    }
}
