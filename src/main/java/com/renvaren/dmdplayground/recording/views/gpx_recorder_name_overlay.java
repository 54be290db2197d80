/*
 * Builds a full-screen modal name prompt whose view tree is made by buildContent, once in the
 * constructor and again on every theme change. The subclass supplies the title, the buttons after
 * Cancel and the reactions to Cancel and Done. The base owns the name field and keeps the typed
 * text across rebuilds in currentName. Subclasses read the result through enteredName when one of
 * their buttons or Done fires.
 */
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
 * Common body of the GPX recorder's name prompts ({@link gpx_recorder_new_track_overlay},
 * {@link gpx_recorder_finish_overlay}): a centred card over a scrim with a title, the name field
 * (pre-filled) and a button row that starts with Cancel; the subclass adds the other buttons.
 */
abstract class gpx_recorder_name_overlay implements Themeable {

    /**
     * Upper bound on the card's width; narrower screens give the card all of the width it is
     * offered.
     */
    private static final int CARD_MAX_WIDTH_DP = 420;

    protected final Context context;
    private final FrameLayout rootLayout;
    private EditText nameField;
    /** Name shown in the field; kept across theme rebuilds. */
    private String currentName;

    /**
     * buildContent runs here, so titleRes and addButtons are called before a subclass's field
     * initialisers and constructor body; they may only build views, and click handlers must read
     * subclass fields at tap time.
     */
    gpx_recorder_name_overlay(Context context, String name) {
        this.context = context;
        this.currentName = name != null ? name : "";
        rootLayout = new FrameLayout(context);
        // Clickable, so touches stop at the scrim and nothing under the overlay reacts.
        rootLayout.setClickable(true);
        rootLayout.setFocusable(true);
        buildContent();
    }

    /** String resource of the card title. */
    protected abstract int titleRes();

    /** Cancel was tapped. */
    protected abstract void onCancelClicked();

    /** The keyboard's Done action; the same as the main button. */
    protected abstract void onDone();

    /** Adds the buttons after Cancel to {@code buttons}, each through {@link #addButton}. */
    protected abstract void addButtons(LinearLayout buttons);

    public View getView() {
        return rootLayout;
    }

    @Override
    public void applyTheme() {
        // The rebuild replaces the field, so the typed text is copied out first; without this a
        // theme change would reset the name to the pre-filled one.
        if (nameField != null) currentName = nameField.getText().toString();
        buildContent();
    }

    /** The entered name, trimmed; empty when the field was cleared. */
    protected String enteredName() {
        // The fallback to currentName only applies if no field was built, and the constructor
        // always builds one.
        return nameField != null ? nameField.getText().toString().trim() : currentName.trim();
    }

    /** Appends {@code button} to the row, an equal share wide, 8 dp after the previous one. */
    protected void addButton(LinearLayout buttons, TextView button) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        // Every button added here gets this margin, giving an 8 dp gap after Cancel, which is
        // added without one.
        lp.leftMargin = dp(8);
        buttons.addView(button, lp);
    }

    private void buildContent() {
        // Clearing first keeps a rebuild from stacking a second card on top of the first.
        rootLayout.removeAllViews();
        // The scrim colour is read again on every build, so it follows the theme.
        rootLayout.setBackgroundColor(Dialogs.overlayScrimColor());

        LinearLayout card = new LinearLayout(context) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                int available = MeasureSpec.getSize(widthMeasureSpec);
                // An unspecified width gets the full cap; otherwise the card takes the smaller of
                // the offered space and the cap. With 420 dp at 840 px, 1000 px offered gives 840
                // px, and 700 px offered gives 700 px.
                int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                        ? dp(CARD_MAX_WIDTH_DP) : Math.min(available, dp(CARD_MAX_WIDTH_DP));
                // Forcing EXACTLY makes the WRAP_CONTENT card take this width rather than the
                // width of its content.
                super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                        heightMeasureSpec);
            }
        };
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackground(Dialogs.overlayCardBackground());
        // Clickable, so taps on empty parts of the card stay in the card.
        card.setClickable(true);
        card.setPadding(dp(24), dp(20), dp(24), dp(20));
        FrameLayout.LayoutParams cardLp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Centred on the scrim; the 16 dp margins keep the card off the screen edges and are
        // already taken out of the width the card is offered.
        cardLp.gravity = Gravity.CENTER;
        cardLp.setMargins(dp(16), dp(16), dp(16), dp(16));
        rootLayout.addView(card, cardLp);

        TextView title = new TextView(context);
        title.setText(titleRes());
        title.setTextColor(AppTheme.dyn(0xFFFFFFFF, AppTheme.textPrimary()));
        title.setTextSize(DisplayUtils.sp(20f));
        title.setTypeface(FontCache.getBold(context));
        FontCache.applySharpRendering(title);
        title.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams titleLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleLp.bottomMargin = dp(16);
        card.addView(title, titleLp);

        // Pre-filled with currentName, which holds either the constructor's name or the text saved
        // before a theme rebuild.
        nameField = buildNameField(currentName);
        nameField.setOnEditorActionListener((v, actionId, event) -> {
            // Done runs the subclass's main action and consumes the event; other actions return
            // false and get the default handling.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                onDone();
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

        // Cancel always comes first and, unlike the buttons added later, has no left margin.
        TextView cancel = StandardButton.create(context, context.getString(R.string.cancel),
                AppTheme.dyn(0x33FFFFFF, AppTheme.surfaceVariant()), v -> onCancelClicked());
        buttons.addView(cancel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        addButtons(buttons);
    }

    private EditText buildNameField(String value) {
        EditText et = new DmdEditText(context);
        et.setTextColor(AppTheme.dyn(0xFFFFFFFF, AppTheme.textPrimary()));
        et.setHintTextColor(AppTheme.dyn(0x80FFFFFF, AppTheme.textMuted()));
        et.setTextSize(DisplayUtils.sp(16f));
        et.setTypeface(FontCache.getRegular(context));
        FontCache.applySharpRendering(et);
        et.setText(value);
        // Selecting all on focus lets typing replace the suggested name outright.
        et.setSelectAllOnFocus(true);
        et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        // The input type has no multi-line flag, so the keyboard offers Done, which the editor
        // listener in buildContent handles.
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
