package com.renvaren.dmdplayground.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.renvaren.dmdplayground.R;
import com.renvaren.dmdplayground.utils.AppTheme;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.FontCache;

import java.util.ArrayList;
import java.util.List;

/**
 * In-panel modal dialogs. A dialog is a full-size scrim added on top of the given host view
 * (normally a panel's FrameLayout) with a centred card: title, a scrolling body and a row of
 * buttons. The scrim swallows every touch, so nothing under it reacts while it is shown.
 *
 * <p>One instance shows at most one dialog: showing another one first dismisses the current one.
 * A button press removes the dialog before its callback runs, so a callback may show the next
 * dialog on the same instance.
 */
public class Dialogs {

    /** Button callbacks of the alert and the centred overlay; button 1 is the first (start) one. */
    public interface DialogCallback {
        void onButton1();

        default void onButton2() {
        }

        default void onButton3() {
        }
    }

    /** Choice from a list overlay: the index of the picked label, or -1 when cancelled. */
    public interface ListCallback {
        void onSelected(int index);
    }

    /** Widest a card gets, however wide the host is. */
    private static final int CARD_MAX_WIDTH_DP = 420;
    /** Free space kept around the card inside the host. */
    private static final int CARD_MARGIN_DP = 16;

    private static final int COLOR_PRIMARY_BUTTON = 0xFF00B4FF;
    private static final int COLOR_SECONDARY_BUTTON = 0xB3FFFFFF;

    private final Context context;

    /** The shown scrim and the view it was added to; both null while nothing is shown. */
    private View overlay;
    private ViewGroup overlayHost;
    /** Run once when the shown dialog goes away, however that happens. */
    private Runnable onDismiss;

    public Dialogs(Context context) {
        this.context = context;
    }

    // ==================== SHARED LOOK ====================

    /** Colour of the scrim behind a modal card. */
    public static int overlayScrimColor() {
        return AppTheme.dyn(0xB3000000, 0x66000000);
    }

    /** New background for a modal card: rounded elevated surface with a hairline border. */
    public static GradientDrawable overlayCardBackground() {
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(AppTheme.surface());
        bg.setCornerRadius(DisplayUtils.dp(16));
        bg.setStroke(Math.max(1, DisplayUtils.dp(1)), AppTheme.border());
        return bg;
    }

    // ==================== DIALOGS ====================

    /**
     * Message with a single button. The dialog stays until the button is pressed; the callback's
     * onButton1 then runs (the callback may be null).
     */
    public void showAlert(ViewGroup host, String title, String message, String button,
                          DialogCallback callback) {
        TextView b1 = StandardButton.create(context, button, COLOR_PRIMARY_BUTTON, v -> {
            dismiss();
            if (callback != null) callback.onButton1();
        });
        List<View> buttons = new ArrayList<>();
        buttons.add(b1);
        show(host, title, messageView(message), buttons, null, null);
    }

    /**
     * Message with two buttons, or three when {@code button3} is not null. Each button has its
     * own colour and reports to the matching onButtonN of the callback (which may be null).
     */
    public void showCenteredOverlay(ViewGroup host, String title, CharSequence body,
                                    String button1, String button2, String button3,
                                    int color1, int color2, int color3,
                                    DialogCallback callback) {
        List<View> buttons = new ArrayList<>();
        buttons.add(StandardButton.create(context, button1, color1, v -> {
            dismiss();
            if (callback != null) callback.onButton1();
        }));
        if (button2 != null) {
            buttons.add(StandardButton.create(context, button2, color2, v -> {
                dismiss();
                if (callback != null) callback.onButton2();
            }));
        }
        if (button3 != null) {
            buttons.add(StandardButton.create(context, button3, color3, v -> {
                dismiss();
                if (callback != null) callback.onButton3();
            }));
        }
        show(host, title, messageView(body), buttons, null, null);
    }

    /**
     * List of choices in the standard button colour, see
     * {@link #showCenteredListOverlay(ViewGroup, String, List, List, ListCallback)}.
     */
    public void showCenteredListOverlay(ViewGroup host, String title,
                                        List<? extends CharSequence> labels,
                                        ListCallback callback) {
        showCenteredListOverlay(host, title, labels, null, callback);
    }

    /**
     * List of choices, one full-width button each, coloured by {@code colors} (same order as the
     * labels; missing entries take the standard colour). A pick reports its index; the cancel
     * button or a tap on the scrim reports -1.
     */
    public void showCenteredListOverlay(ViewGroup host, String title,
                                        List<? extends CharSequence> labels,
                                        List<Integer> colors,
                                        ListCallback callback) {
        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        int count = labels != null ? labels.size() : 0;
        for (int i = 0; i < count; i++) {
            final int index = i;
            int color = colors != null && i < colors.size() && colors.get(i) != null
                    ? colors.get(i) : COLOR_PRIMARY_BUTTON;
            CharSequence label = labels.get(i);
            TextView item = StandardButton.create(context, "", color, v -> {
                dismiss();
                if (callback != null) callback.onSelected(index);
            });
            item.setText(label);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            if (i > 0) lp.topMargin = dp(8);
            list.addView(item, lp);
        }

        Runnable cancel = () -> {
            dismiss();
            if (callback != null) callback.onSelected(-1);
        };
        List<View> buttons = new ArrayList<>();
        buttons.add(StandardButton.create(context, context.getString(R.string.cancel),
                COLOR_SECONDARY_BUTTON, v -> cancel.run()));
        show(host, title, list, buttons, null, cancel);
    }

    /**
     * Dialog with a caller-built body and caller-built buttons. The buttons keep their own click
     * listeners (they call {@link #dismiss()} themselves); {@code colors} gives each button's
     * fill, in order. {@code onDismiss} (may be null) runs once when the dialog goes away.
     *
     * @param cancelable true to let a tap on the scrim dismiss the dialog
     */
    public void showCenteredCustomOverlay(ViewGroup host, String title, View body,
                                          List<? extends View> buttons, List<Integer> colors,
                                          Runnable onDismiss, boolean cancelable) {
        List<View> row = new ArrayList<>();
        if (buttons != null) {
            for (int i = 0; i < buttons.size(); i++) {
                View b = buttons.get(i);
                if (b == null) continue;
                if (colors != null && i < colors.size() && colors.get(i) != null) {
                    tintButton(b, colors.get(i));
                }
                row.add(b);
            }
        }
        show(host, title, body, row, onDismiss, cancelable ? this::dismiss : null);
    }

    /**
     * Confirmation of an action that cannot be undone: cancel plus a red confirm button.
     * {@code onConfirm} runs only for the confirm button, after the dialog is gone.
     */
    public void showDestructiveConfirm(ViewGroup host, String title, String message,
                                       String confirmLabel, Runnable onConfirm) {
        List<View> buttons = new ArrayList<>();
        buttons.add(StandardButton.create(context, context.getString(R.string.cancel),
                COLOR_SECONDARY_BUTTON, v -> dismiss()));
        buttons.add(StandardButton.create(context, confirmLabel, AppTheme.danger(), v -> {
            dismiss();
            if (onConfirm != null) onConfirm.run();
        }));
        show(host, title, messageView(message), buttons, null, null);
        if (overlay instanceof ViewGroup && ((ViewGroup) overlay).getChildCount() > 0) {
            Drawable bg = ((ViewGroup) overlay).getChildAt(0).getBackground();
            if (bg instanceof GradientDrawable) {
                ((GradientDrawable) bg).setStroke(DisplayUtils.dp(2), AppTheme.danger());
            }
        }
    }

    /** Removes the shown dialog, if any, and runs its dismiss callback. */
    public void dismiss() {
        View shown = overlay;
        ViewGroup host = overlayHost;
        Runnable after = onDismiss;
        overlay = null;
        overlayHost = null;
        onDismiss = null;
        if (shown == null) return;
        ViewParent parent = shown.getParent();
        if (parent == host && host != null) {
            host.removeView(shown);
        } else if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(shown);
        }
        if (after != null) after.run();
    }

    // ==================== BUILDING ====================

    /**
     * Builds scrim + card and adds them on top of the host.
     *
     * @param onScrimTap run on a tap outside the card; null keeps the dialog up
     */
    private void show(ViewGroup host, String title, View body, List<View> buttons,
                      Runnable dismissCallback, Runnable onScrimTap) {
        dismiss();
        if (host == null) return;

        FrameLayout scrim = new FrameLayout(context);
        scrim.setBackgroundColor(overlayScrimColor());
        // Clickable and focusable: every touch stops here, nothing under the dialog reacts.
        scrim.setClickable(true);
        scrim.setFocusable(true);
        scrim.setElevation(dp(16));
        if (onScrimTap != null) {
            scrim.setOnClickListener(v -> onScrimTap.run());
        }

        LinearLayout card = new LinearLayout(context) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                // As wide as the host allows, up to the maximum card width.
                int available = MeasureSpec.getSize(widthMeasureSpec);
                int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                        ? dp(CARD_MAX_WIDTH_DP) : Math.min(available, dp(CARD_MAX_WIDTH_DP));
                super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                        heightMeasureSpec);
            }
        };
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackground(overlayCardBackground());
        // Taps on the card must not reach the scrim's cancel.
        card.setClickable(true);
        card.setPadding(dp(24), dp(20), dp(24), dp(20));
        FrameLayout.LayoutParams cardLp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cardLp.gravity = Gravity.CENTER;
        int m = dp(CARD_MARGIN_DP);
        cardLp.setMargins(m, m, m, m);
        scrim.addView(card, cardLp);

        if (title != null && !title.isEmpty()) {
            TextView titleView = new TextView(context);
            titleView.setText(title);
            titleView.setTextColor(AppTheme.dyn(0xFFFFFFFF, AppTheme.textPrimary()));
            titleView.setTextSize(DisplayUtils.sp(20f));
            titleView.setTypeface(FontCache.getBold(context));
            FontCache.applySharpRendering(titleView);
            titleView.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            tlp.bottomMargin = dp(12);
            card.addView(titleView, tlp);
        }

        if (body != null) {
            // Zero height with weight 1: the body takes its natural height, and shrinks and
            // scrolls when the card would not fit the host.
            ScrollView scroll = new BottomFadeScrollView(context);
            DisplayUtils.styleScrollbar(scroll);
            ViewParent old = body.getParent();
            if (old instanceof ViewGroup) ((ViewGroup) old).removeView(body);
            scroll.addView(body, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            card.addView(scroll, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        }

        if (buttons != null && !buttons.isEmpty()) {
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            rowLp.topMargin = dp(18);
            for (int i = 0; i < buttons.size(); i++) {
                View b = buttons.get(i);
                ViewParent old = b.getParent();
                if (old instanceof ViewGroup) ((ViewGroup) old).removeView(b);
                // Equal shares of the row, start to end in the given order.
                LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(
                        0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
                if (i > 0) blp.leftMargin = dp(8);
                row.addView(b, blp);
            }
            card.addView(row, rowLp);
        }

        overlay = scrim;
        overlayHost = host;
        onDismiss = dismissCallback;
        host.addView(scrim, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        scrim.bringToFront();
    }

    /** The standard message body of a dialog. */
    public TextView messageView(CharSequence text) {
        TextView msg = new TextView(context);
        msg.setText(text != null ? text : "");
        msg.setTextColor(AppTheme.dyn(0xCCFFFFFF, AppTheme.textSecondary()));
        msg.setTextSize(DisplayUtils.sp(16f));
        msg.setTypeface(FontCache.getRegular(context));
        FontCache.applySharpRendering(msg);
        msg.setGravity(Gravity.CENTER);
        msg.setLineSpacing(dp(3), 1.0f);
        return msg;
    }

    /** Gives a caller-built button the standard fill of {@code color} and matching ink. */
    private static void tintButton(View button, int color) {
        Drawable bg = button.getBackground();
        if (bg instanceof GradientDrawable) {
            ((GradientDrawable) bg).setColor(color);
            if (button instanceof TextView) {
                ((TextView) button).setTextColor(AppTheme.contrastOn(color));
            }
        }
    }

    private static int dp(int v) {
        return DisplayUtils.dp(v);
    }
}
