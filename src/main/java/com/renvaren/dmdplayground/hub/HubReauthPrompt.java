/*
 * Shows a full-screen session-expired prompt: a tinted root layer that holds a centered card with
 * a title, a body text and two buttons. The constructor loads the theme colors, then builds the
 * root and its card, and getView hands the root to the caller to attach. The "Sign in" and "Later"
 * buttons call onSignIn and onLater on the listener. applyTheme reloads the colors and swaps in a
 * freshly built card while keeping the same root, so a caller that already attached the view sees
 * the new colors without re-adding it.
 */
package com.renvaren.dmdplayground.hub;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvaren.dmdplayground.R;
import com.renvaren.dmdplayground.utils.AppTheme;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.FontCache;
import com.renvaren.dmdplayground.utils.Themeable;
import com.renvaren.dmdplayground.views.StandardButton;

import android.view.Gravity;

/**
 * Session-expired re-authentication prompt: a fixed root view with a scrim and a centered
 * card, theme-reactive via {@link Themeable}. "Sign in" and "Later" are forwarded to the
 * {@link Listener}.
 */
public class HubReauthPrompt implements Themeable {

    public interface Listener {
        void onSignIn();
        void onLater();
    }

    private final Context context;
    private Listener listener;
    private final FrameLayout root;

    /**
     * These colors are written only by loadThemeColors and read by buildCard, so they must be
     * loaded before any card is built.
     */
    private int CARD_COLOR, CARD_BORDER, COLOR_TITLE, COLOR_BODY;
    private static final int SCRIM_COLOR = 0x99000000;

    private void loadThemeColors() {
        CARD_COLOR   = AppTheme.dyn(0xFF1A1A1A, AppTheme.surface());
        CARD_BORDER  = AppTheme.dyn(0xFF333333, AppTheme.border());
        COLOR_TITLE  = AppTheme.dyn(0xFF00B4FF, AppTheme.accentText());
        COLOR_BODY   = AppTheme.dyn(0xFFCCCCCC, AppTheme.textSecondary());
    }

    public HubReauthPrompt(Context context, Listener listener) {
        this.context = context;
        this.listener = listener;
        // This must run before buildView, because buildCard reads the color fields and would
        // otherwise paint with zeros.
        loadThemeColors();
        this.root = buildView(listener);
    }

    public View getView() { return root; }

    @Override
    public void applyTheme() {
        // The card bakes its colors in when it is built, so a theme change means discarding the
        // old card and building a new one inside the existing root.
        loadThemeColors();
        root.setBackgroundColor(SCRIM_COLOR);
        root.removeAllViews();
        // This uses the listener field, not a constructor argument, so the rebuilt buttons keep
        // calling the same listener.
        root.addView(buildCard(listener));
    }

    private FrameLayout buildView(Listener l) {
        FrameLayout container = new FrameLayout(context);
        container.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        container.setBackgroundColor(SCRIM_COLOR);
        // A clickable root takes every tap on the scrim, so touches never reach the views beneath
        // while the prompt is shown.
        container.setClickable(true);
        container.setFocusable(true);
        container.addView(buildCard(l));
        return container;
    }

    private LinearLayout buildCard(Listener l) {
        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(DisplayUtils.dp(24), DisplayUtils.dp(24), DisplayUtils.dp(24), DisplayUtils.dp(20));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(CARD_COLOR);
        bg.setCornerRadius(DisplayUtils.dp(16));
        bg.setStroke(DisplayUtils.dp(1), CARD_BORDER);
        card.setBackground(bg);
        // The width is fixed at 360dp and the height follows the content, and the CENTER gravity
        // places the card in the middle of the full-screen FrameLayout.
        FrameLayout.LayoutParams cardParams = new FrameLayout.LayoutParams(
                DisplayUtils.dp(360), ViewGroup.LayoutParams.WRAP_CONTENT);
        cardParams.gravity = Gravity.CENTER;
        card.setLayoutParams(cardParams);

        TextView title = new TextView(context);
        title.setText(context.getString(R.string.hub_reauth_dialog_title));
        title.setTextColor(COLOR_TITLE);
        title.setTextSize(DisplayUtils.sp(22f));
        title.setTypeface(FontCache.getBold(context));
        FontCache.applySharpRendering(title);
        title.setGravity(Gravity.CENTER);
        card.addView(title);

        TextView body = new TextView(context);
        body.setText(context.getString(R.string.hub_reauth_dialog_body));
        body.setTextColor(COLOR_BODY);
        body.setTextSize(DisplayUtils.sp(16f));
        body.setTypeface(FontCache.getRegular(context));
        FontCache.applySharpRendering(body);
        body.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams bodyP = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        bodyP.topMargin = DisplayUtils.dp(14);
        bodyP.bottomMargin = DisplayUtils.dp(22);
        card.addView(body, bodyP);

        // Primary: sign in.
        card.addView(StandardButton.create(context,
                context.getString(R.string.hub_reauth_dialog_signin),
                0xFF00B4FF, v -> { if (l != null) l.onSignIn(); }));

        // Secondary: dismiss for now.
        TextView later = StandardButton.create(context,
                context.getString(R.string.hub_reauth_dialog_later),
                0xB3FFFFFF, v -> { if (l != null) l.onLater(); });
        // The 10dp top margin separates the secondary button from the primary one. The body text
        // above already leaves 22dp below itself.
        LinearLayout.LayoutParams laterP = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        laterP.topMargin = DisplayUtils.dp(10);
        card.addView(later, laterP);

        return card;
    }
}
