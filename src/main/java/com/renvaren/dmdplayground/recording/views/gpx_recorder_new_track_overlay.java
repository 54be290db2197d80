package com.renvaren.dmdplayground.recording.views;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvaren.dmdplayground.R;
import com.renvaren.dmdplayground.utils.AppTheme;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.DmdEditText;
import com.renvaren.dmdplayground.utils.FontCache;
import com.renvaren.dmdplayground.utils.Themeable;
import com.renvaren.dmdplayground.views.Dialogs;
import com.renvaren.dmdplayground.views.StandardButton;

/**
 * "New Track" prompt of the GPX recorder: a centred card over a scrim with the name of the next
 * track (pre-filled, may be changed or left as it is), Cancel and Confirm.
 * <p>
 * The overlay only reports; {@link gpx_recorder} removes it from its layout.
 */
public class gpx_recorder_new_track_overlay implements Themeable {

    public interface Listener {
        /** @param name the entered name, trimmed; empty when the field was cleared */
        void onConfirm(String name);

        void onCancel();
    }

    private static final int COLOR_CONFIRM = 0xFF00B4FF;
    private static final int CARD_MAX_WIDTH_DP = 420;

    private final Context context;
    private final FrameLayout rootLayout;
    private Listener listener;
    private EditText nameField;
    /** Name shown in the field; kept across theme rebuilds. */
    private String currentName;

    public gpx_recorder_new_track_overlay(Context context, String trackName) {
        this.context = context;
        this.currentName = trackName != null ? trackName : "";
        rootLayout = new FrameLayout(context);
        // Clickable, so touches stop at the scrim and nothing under the overlay reacts.
        rootLayout.setClickable(true);
        rootLayout.setFocusable(true);
        buildContent();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public View getView() {
        return rootLayout;
    }

    @Override
    public void applyTheme() {
        if (nameField != null) currentName = nameField.getText().toString();
        buildContent();
    }

    private void buildContent() {
        rootLayout.removeAllViews();
        rootLayout.setBackgroundColor(Dialogs.overlayScrimColor());

        LinearLayout card = new LinearLayout(context) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                int available = MeasureSpec.getSize(widthMeasureSpec);
                int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                        ? dp(CARD_MAX_WIDTH_DP) : Math.min(available, dp(CARD_MAX_WIDTH_DP));
                super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                        heightMeasureSpec);
            }
        };
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackground(Dialogs.overlayCardBackground());
        card.setClickable(true);
        card.setPadding(dp(24), dp(20), dp(24), dp(20));
        FrameLayout.LayoutParams cardLp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cardLp.gravity = Gravity.CENTER;
        cardLp.setMargins(dp(16), dp(16), dp(16), dp(16));
        rootLayout.addView(card, cardLp);

        TextView title = new TextView(context);
        title.setText(R.string.gpx_recorder_new_track);
        title.setTextColor(AppTheme.dyn(0xFFFFFFFF, AppTheme.textPrimary()));
        title.setTextSize(DisplayUtils.sp(20f));
        title.setTypeface(FontCache.getBold(context));
        FontCache.applySharpRendering(title);
        title.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams titleLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleLp.bottomMargin = dp(16);
        card.addView(title, titleLp);

        nameField = buildNameField(currentName);
        nameField.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                confirm();
                return true;
            }
            return false;
        });
        card.addView(nameField);

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rowLp.topMargin = dp(20);
        card.addView(buttons, rowLp);

        TextView cancel = StandardButton.create(context, context.getString(R.string.cancel),
                AppTheme.dyn(0x33FFFFFF, AppTheme.surfaceVariant()), v -> {
                    if (listener != null) listener.onCancel();
                });
        buttons.addView(cancel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        TextView ok = StandardButton.create(context, context.getString(R.string.ok),
                COLOR_CONFIRM, v -> confirm());
        LinearLayout.LayoutParams okLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        okLp.leftMargin = dp(8);
        buttons.addView(ok, okLp);
    }

    private void confirm() {
        String name = nameField != null ? nameField.getText().toString().trim() : currentName.trim();
        if (listener != null) listener.onConfirm(name);
    }

    private EditText buildNameField(String value) {
        EditText et = new DmdEditText(context);
        et.setTextColor(AppTheme.dyn(0xFFFFFFFF, AppTheme.textPrimary()));
        et.setHintTextColor(AppTheme.dyn(0x80FFFFFF, AppTheme.textMuted()));
        et.setTextSize(DisplayUtils.sp(16f));
        et.setTypeface(FontCache.getRegular(context));
        FontCache.applySharpRendering(et);
        et.setText(value);
        et.setSelectAllOnFocus(true);
        et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        et.setImeOptions(EditorInfo.IME_ACTION_DONE);
        et.setMaxLines(1);
        et.setPadding(dp(12), dp(10), dp(12), dp(10));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(AppTheme.dyn(0x26FFFFFF, AppTheme.surfaceVariant()));
        bg.setCornerRadius(dp(8));
        et.setBackground(bg);
        et.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return et;
    }

    private static int dp(int v) {
        return DisplayUtils.dp(v);
    }
}
