/*
 * Builds a notification panel entirely in code and keeps it in sync with data pushed in by its
 * owner: a header strip with a back arrow, a title, a Do Not Disturb pill and a Clear All button,
 * above a scrolling column of notification cards. setNotifications, setPermissionGranted,
 * removeNotification and Clear All all end in refreshView, which rebuilds the column into one of
 * three states: permission prompt, empty message, or one card per entry in notificationsList. User
 * actions leave through NotificationsListListener, and readiness is signalled through
 * ReadyCallback. applyTheme rebuilds every view with freshly read theme colors, replacing the view
 * fields.
 */
package com.renvaren.dmdplayground.home.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.renvaren.dmdplayground.R;
import com.renvaren.dmdplayground.utils.AppTheme;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.FontCache;
import com.renvaren.dmdplayground.utils.NotificationMuteSettings;
import com.renvaren.dmdplayground.utils.PanelHeaderStyle;
import com.renvaren.dmdplayground.utils.RestrictedSettings;
import com.renvaren.dmdplayground.utils.Themeable;
import com.renvaren.dmdplayground.utils.ToggleSwitch;
import com.renvaren.dmdplayground.views.BottomFadeScrollView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

// List of notifications in the notification panel: left-pointing back arrow + bold title
// in the header strip, full-width rows below.
public class notifications_list implements Themeable {

    private static final String TAG = "NotificationsList";

    private final Context context;
    private final LinearLayout rootLayout;
    private ScrollView scrollView;
    private LinearLayout notificationsContainer;
    private TextView emptyText;

    private NotificationsListListener listener;
    /**
     * Stays false until refreshView has run at least once; the constructor only builds views and
     * never calls refreshView.
     */
    private boolean isReady = false;

    private ReadyCallback readyCallback;
    // Master kill switch - when false, the panel shows an "enable notifications permission"
    // prompt instead of the list. Set via setPermissionGranted().
    private boolean permissionGranted = true;
    /**
     * Backing data for the card rows; refreshView creates exactly one child view per entry in this
     * order.
     */
    private final List<notifications.NotificationData> notificationsList = new ArrayList<>();

    // Currently highlighted notification key
    private String highlightedKey = null;

    // Post helper for delayed scroll-on-highlight animations.
    private final android.os.Handler mainHandler;

    // Theme-resolved fields — repopulated by loadThemeColors() on construction and
    // on every applyTheme() call.
    private int COLOR_BACKGROUND;
    /**
     * These colors are read once per build, so views built earlier keep their old colors until
     * applyTheme rebuilds them.
     */
    private int COLOR_TEXT;
    private int COLOR_TEXT_SECONDARY;
    private int COLOR_ACCENT;
    private int COLOR_HIGHLIGHT;

    private TextView clearAllButton;
    // "Do not disturb" label, kept so its color can follow the mute state.
    private TextView muteLabel;
    private LinearLayout mutePill;
    private ToggleSwitch muteSwitch;
    /**
     * Created lazily by openMuteDialog and reused afterwards; buildContent does not reset it, so
     * it survives theme rebuilds.
     */
    private notifications_mute_dialog muteDialog;

    /**
     * Must run before any create* method, because those methods copy these fields into paints and
     * backgrounds when they are called.
     */
    private void loadThemeColors() {
        COLOR_ACCENT = AppTheme.accentText();
        COLOR_TEXT = AppTheme.textPrimary();
        COLOR_TEXT_SECONDARY = AppTheme.textSecondary();
        COLOR_BACKGROUND = AppTheme.dyn(0xFF181824, AppTheme.background());
        COLOR_HIGHLIGHT = AppTheme.dyn(0x602D5A9F, AppTheme.selected());
    }

    /**
     * Every callback below is fired on the thread that delivered the click or animation end; with
     * a null listener the actions still update the view but nobody is told.
     */
    public interface NotificationsListListener {
        void onNotificationTap(notifications.NotificationData notification);
        void onBackTap();
        void onClearAllTap();
        void onNotificationDismiss(notifications.NotificationData notification);
        // Fired when the user flips the global mute switch or changes which types are silenced.
        void onMuteChanged();
    }

    /**
     * Fired at the end of every refreshView, not just the first one, and immediately from
     * setReadyCallback if a refresh has already happened.
     */
    public interface ReadyCallback {
        void onReady();
    }

    public notifications_list(@NonNull Context context) {
        this.context = context;
        // Bound to the main looper so the delayed scroll posted by setHighlightedNotification runs
        // on the UI thread.
        this.mainHandler = new android.os.Handler(android.os.Looper.getMainLooper());
        loadThemeColors();

        // Root layout covers whole screen
        rootLayout = new LinearLayout(context);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.setGravity(Gravity.TOP);
        // FrameLayout params make the root fill its parent when it is added to a FrameLayout host.
        rootLayout.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        ));

        // Builds the header, scroll view and empty and permission placeholders; the list itself
        // stays empty until a refresh.
        buildContent();
    }

    /**
     * Rebuilds the whole panel and then repopulates it, so current data, permission state and
     * highlight survive a theme change.
     */
    @Override
    public void applyTheme() {
        // Rebuild from scratch.
        buildContent();
        refreshView();
    }

    /**
     * Clears the root and recreates every child, reassigning scrollView, notificationsContainer,
     * emptyText, permissionPrompt and, through createHeader, clearAllButton, muteLabel, mutePill
     * and muteSwitch; references to the previous views are dropped.
     */
    private void buildContent() {
        loadThemeColors();
        // Without this, each applyTheme would stack another header and scroll view under the old
        // ones.
        rootLayout.removeAllViews();
        rootLayout.setBackgroundColor(COLOR_BACKGROUND);
        rootLayout.setPadding(0, 0, 0, 0);

        // Panel-style header strip — back arrow + bold title.
        rootLayout.addView(createHeader(context.getString(R.string.notifications_title)));

        // Full-width content area with fade overlay at bottom
        scrollView = new BottomFadeScrollView(context);
        DisplayUtils.styleScrollbar(scrollView);
        // Zero height with weight 1 lets the scroll view take all vertical space left under the
        // header.
        scrollView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                0,
                1.0f
        ));
        // Fill-viewport stretches the container to the visible height, so the centered empty text
        // and prompt sit in the full area even when content is short.
        scrollView.setFillViewport(true);

        notificationsContainer = new LinearLayout(context);
        notificationsContainer.setOrientation(LinearLayout.VERTICAL);
        notificationsContainer.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        ));
        notificationsContainer.setPadding(
                DisplayUtils.dp(12),
                DisplayUtils.dp(8),
                DisplayUtils.dp(12),
                DisplayUtils.dp(12)
        );

        // Empty-state message - shown only when permission IS granted.
        emptyText = new TextView(context);
        emptyText.setText(R.string.notifications_empty);
        // Sets the alpha byte to 0x60 (96 of 255, about 38% opacity) over the theme's primary RGB,
        // giving a faded version of the text color.
        emptyText.setTextColor(0x60000000 | AppTheme.textPrimaryRgb());
        emptyText.setTextSize(TypedValue.COMPLEX_UNIT_SP, DisplayUtils.sp(16));
        emptyText.setTypeface(getCustomTypeface());
        FontCache.applySharpRendering(emptyText);
        emptyText.setGravity(Gravity.CENTER);
        emptyText.setPadding(DisplayUtils.dp(20), DisplayUtils.dp(40), DisplayUtils.dp(20), DisplayUtils.dp(40));
        emptyText.setVisibility(View.VISIBLE);
        notificationsContainer.addView(emptyText);

        // Permission prompt - hidden until refreshView() finds permission isn't granted.
        permissionPrompt = createPermissionPrompt();
        // Both placeholders are added here so the build is complete, but refreshView removes all
        // children and re-adds only the one it needs.
        permissionPrompt.setVisibility(View.GONE);
        notificationsContainer.addView(permissionPrompt);

        scrollView.addView(notificationsContainer);
        rootLayout.addView(scrollView);
    }

    /**
     * Built by buildContent; its message and button text are chosen then, so a change in
     * RestrictedSettings only shows after the next rebuild.
     */
    private LinearLayout permissionPrompt;

    /**
     * Copies the caller's entries into the internal list, so later changes to the passed list do
     * not affect the panel; null is treated as an empty list.
     */
    public void setNotifications(List<notifications.NotificationData> notifications) {
        this.notificationsList.clear();
        if (notifications != null) {
            this.notificationsList.addAll(notifications);
        }
        refreshView();
    }

    /**
     * Set which notification should be highlighted.
     * Pass null to clear any existing highlight.
     */
    public void setHighlightedNotification(notifications.NotificationData notification) {
        // Highlighting is tracked by key, not object identity, so a rebuilt NotificationData with
        // the same key stays highlighted.
        String newKey = (notification != null) ? notification.key : null;

        // Only update if the key actually changed.
        if ((highlightedKey == null && newKey == null)
                || (highlightedKey != null && highlightedKey.equals(newKey))) {
            // Returning early on an unchanged key avoids repainting and, more importantly, avoids
            // posting another scroll.
            return;
        }

        // Update just the changed views instead of refreshing the whole list
        String oldKey = this.highlightedKey;
        this.highlightedKey = newKey;

        // Pairs child view i with list entry i, which only lines up when the container holds
        // exactly the card rows built by refreshView.
        for (int i = 0; i < notificationsContainer.getChildCount(); i++) {
            View child = notificationsContainer.getChildAt(i);
            // The emptyText check skips the placeholder, and the size check guards against reading
            // past the end of the list.
            if (child != emptyText && i < notificationsList.size()) {
                notifications.NotificationData data = notificationsList.get(i);
                String dataKey = data.key;
                
                // Remove highlight from old notification
                if (oldKey != null && dataKey != null && dataKey.equals(oldKey)) {
                    child.setBackground(createItemBackground(false));
                } 

                // Add highlight to new notification and scroll to it
                if (newKey != null && dataKey != null && dataKey.equals(newKey)) {
                    child.setBackground(createItemBackground(true));
                    // The 100 ms delay runs the scroll on a later main-loop pass, and
                    // child.getTop() is read then rather than now.
                    mainHandler.postDelayed(() -> {
                        scrollView.smoothScrollTo(0, child.getTop());
                    }, 100);
                }
            }
        }
    }

    /**
     * Remove a single notification from the list.
     */
    public void removeNotification(String key) {
        // Every entry whose key equals the given key is removed; entries with a null key never
        // match, and an unknown key leaves the list unchanged but still triggers a full rebuild.
        notificationsList.removeIf(notification -> 
            notification.key != null && notification.key.equals(key)

        );
        refreshView();
    }

    /**
     * Animate the dismissal of a notification item by sliding it off to the
     * right and fading out, then removing the view from the layout once the
     * animation ends.
     */
    private void animateDismiss(@NonNull View item, @NonNull notifications.NotificationData notification) {
        // Slides the row right by its own current width, so it ends fully off the container's
        // right edge; a row not yet laid out has width 0 and only fades.
        final float distance = item.getWidth();
        item.animate()
                .translationX(distance)
                .alpha(0f)
                .setDuration(250)
                .setInterpolator(new android.view.animation.AccelerateInterpolator())
                .setListener(new android.animation.AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(android.animation.Animator animation) {
                        // The data entry is removed only after the 250 ms animation, so the list
                        // and the visible rows agree until the slide finishes.
                        notificationsList.removeIf(notif ->
                                notif.key != null && notif.key.equals(notification.key)
                        );
                        // Only this row's view is removed instead of calling refreshView, so the
                        // other rows keep their views and positions.
                        notificationsContainer.removeView(item);
                        // When the last row goes, the empty message is restored directly because
                        // refreshView is not called on this path.
                        if (notificationsList.isEmpty()) {
                            emptyText.setVisibility(View.VISIBLE);
                            if (emptyText.getParent() == null) {
                                notificationsContainer.addView(emptyText);
                            }
                            if (clearAllButton != null) {
                                clearAllButton.setVisibility(View.GONE);
                            }
                        }
                        // The listener hears about the dismissal only after the row has left the
                        // screen and the list.
                        if (listener != null) {
                            listener.onNotificationDismiss(notification);
                        }
                    }
                })
                .start();
    }

    /**
     * Toggle whether the panel shows the notification list or the "grant permission" prompt.
     */
    public void setPermissionGranted(boolean granted) {
        // Every call triggers a rebuild, even when the value is unchanged.
        this.permissionGranted = granted;
        refreshView();
    }

    /**
     * Shared rebuild step behind every data or state change; the three branches are mutually
     * exclusive and permission is checked first, so the prompt wins even when notifications are
     * present.
     */
    private void refreshView() {
        // Starting from an empty container keeps list index i equal to child index i for the card
        // rows, which setHighlightedNotification relies on.
        notificationsContainer.removeAllViews();
        if (!permissionGranted) {
            emptyText.setVisibility(View.GONE);
            permissionPrompt.setVisibility(View.VISIBLE);
            notificationsContainer.addView(permissionPrompt);
        } else if (notificationsList.isEmpty()) {
            permissionPrompt.setVisibility(View.GONE);
            emptyText.setVisibility(View.VISIBLE);
            notificationsContainer.addView(emptyText);
        } else {
            emptyText.setVisibility(View.GONE);
            permissionPrompt.setVisibility(View.GONE);
            for (int i = 0; i < notificationsList.size(); i++) {
                notifications.NotificationData data = notificationsList.get(i);
                View item = createNotificationItem(data, i);
                notificationsContainer.addView(item);
            }
        }
        // Toggle the Clear All button's visibility to match the current list state.
        if (clearAllButton != null) {
            // No permission -> no list to clear either.
            clearAllButton.setVisibility(permissionGranted && !notificationsList.isEmpty()
                    ? View.VISIBLE : View.GONE);
        }
        // Marks the panel ready and notifies on every rebuild, so a ReadyCallback may be called
        // many times.
        isReady = true;
        if (readyCallback != null) {
            readyCallback.onReady();
        }
    }

    /**
     * Builds one card: a 48dp icon, a weighted text column with title and time over an optional
     * message, and a 36dp dismiss button, all in one horizontal row.
     */
    private View createNotificationItem(notifications.NotificationData data, int index) {
        LinearLayout item = new LinearLayout(context);
        item.setOrientation(LinearLayout.HORIZONTAL);
        item.setGravity(Gravity.CENTER_VERTICAL);
        item.setPadding(DisplayUtils.dp(14), DisplayUtils.dp(20), DisplayUtils.dp(14), DisplayUtils.dp(20));
        
        LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        itemParams.setMargins(0, DisplayUtils.dp(4), 0, DisplayUtils.dp(4));
        item.setLayoutParams(itemParams);
        
        // Highlight if this is the target notification
        boolean isHighlighted = highlightedKey != null && data.key != null &&
                                data.key.equals(highlightedKey);
        // Reads highlightedKey at build time, so a rebuild keeps the current highlight without a
        // call to setHighlightedNotification.
        item.setBackground(createItemBackground(isHighlighted));
        
        // Icon container
        ImageView iconView = new ImageView(context);
        if (data.icon != null) {
            iconView.setImageDrawable(data.icon);
            // Mostly dark icons are drawn inverted so they stay visible on the card background;
            // see isIconBlack for the threshold.
            if (isIconBlack(data.icon)) {
                ColorMatrix colorMatrix = createInvertColorMatrix();
                iconView.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
            }
        } else {
            iconView.setImageDrawable(createDefaultIcon());
        }
        iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(
                DisplayUtils.dp(48),
                DisplayUtils.dp(48)
        );
        iconView.setLayoutParams(iconParams);
        item.addView(iconView);

        // Text container
        LinearLayout textContainer = new LinearLayout(context);
        textContainer.setOrientation(LinearLayout.VERTICAL);
        // Zero width with weight 1 makes the text column take whatever width is left between the
        // fixed-size icon and the dismiss button.
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1.0f
        );
        textParams.setMargins(DisplayUtils.dp(14), 0, DisplayUtils.dp(8), 0);
        textContainer.setLayoutParams(textParams);

        // Top row: Title (left) + Time Ago (right)
        LinearLayout topRow = new LinearLayout(context);
        topRow.setOrientation(LinearLayout.HORIZONTAL);
        topRow.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams topRowParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        topRow.setLayoutParams(topRowParams);
        
        // Title text - left side
        TextView titleText = new TextView(context);
        // A null title falls back to a fixed English word; the empty state and other labels use
        // string resources instead.
        titleText.setText(data.title != null ? data.title : "Notification");
        titleText.setTextColor(COLOR_TEXT);
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, DisplayUtils.sp(18));
        titleText.setTypeface(getCustomTypeface());
        FontCache.applySharpRendering(titleText);
        titleText.setMaxLines(1);
        titleText.setEllipsize(android.text.TextUtils.TruncateAt.END);
        // Weight 1 lets the title shrink and ellipsize so the time label to its right is never
        // pushed off the row.
        LinearLayout.LayoutParams titleTextParams = new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1.0f
        );
        titleText.setLayoutParams(titleTextParams);
        topRow.addView(titleText);
        
        // Time ago text - right side
        TextView timeText = new TextView(context);
        // A timestamp of zero or below gives an empty string, leaving an empty time label on the
        // right.
        timeText.setText(formatTimestamp(data.timestamp));
        timeText.setTextColor(COLOR_ACCENT);
        timeText.setTextSize(TypedValue.COMPLEX_UNIT_SP, DisplayUtils.sp(15));
        timeText.setTypeface(getRegularTypeface());
        FontCache.applySharpRendering(timeText);
        topRow.addView(timeText);
        
        textContainer.addView(topRow);

        // Bottom row: notification text
        if (data.text != null && !data.text.isEmpty()) {
            // The message row is added only for non-null, non-empty text, so cards without text
            // are one line shorter.
            TextView messageText = new TextView(context);
            messageText.setText(data.text);
            messageText.setTextColor(COLOR_TEXT_SECONDARY);
            messageText.setTextSize(TypedValue.COMPLEX_UNIT_SP, DisplayUtils.sp(18));
            messageText.setTypeface(getRegularTypeface());
            FontCache.applySharpRendering(messageText);
            messageText.setMaxLines(2);
            messageText.setEllipsize(android.text.TextUtils.TruncateAt.END);
            messageText.setLineSpacing(DisplayUtils.dp(5), 1.0f);
            LinearLayout.LayoutParams textParams2 = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            textParams2.setMargins(0, DisplayUtils.dp(8), 0, 0);
            messageText.setLayoutParams(textParams2);
            textContainer.addView(messageText);
        }

        item.addView(textContainer);

        // Dismiss "X" button on the right
        ImageView dismissBtn = new ImageView(context);
        // The dismiss icon draws its X from its bounds, so the 36dp box with CENTER scaling
        // decides where the strokes appear.
        dismissBtn.setImageDrawable(createDismissIcon());
        dismissBtn.setScaleType(ImageView.ScaleType.CENTER);
        LinearLayout.LayoutParams dismissParams = new LinearLayout.LayoutParams(
                DisplayUtils.dp(36),
                DisplayUtils.dp(36)
        );
        dismissBtn.setLayoutParams(dismissParams);
        dismissBtn.setClickable(true);
        dismissBtn.setFocusable(true);
        // The dismiss button animates the row out instead of removing it at once; the listener
        // hears about it when the animation ends.
        dismissBtn.setOnClickListener(v -> animateDismiss(item, data));
        item.addView(dismissBtn);

        // Click handler for row
        item.setClickable(true);
        item.setFocusable(true);
        // Tapping anywhere on the card except the clickable dismiss button reports the tap with
        // this card's data.
        item.setOnClickListener(v -> {
            if (listener != null) {
                listener.onNotificationTap(data);
            }
        });
        
        return item;
    }

    /**
     * Formats a relative age from the time the card is built; labels do not update later unless
     * the list is rebuilt.
     */
    private String formatTimestamp(long timestamp) {
        // Zero or negative timestamps are treated as unknown and give no label.
        if (timestamp <= 0) return "";
        
        long now = System.currentTimeMillis();
        // A timestamp in the future makes diff negative, which falls into the first branch and
        // shows "now".
        long diff = now - timestamp;
        
        // Worked example: a notification 90 minutes old has diff 5,400,000 ms, which fails the
        // one-hour test but passes the 86,400,000 ms one-day test, giving 5,400,000 / 3,600,000 =
        // "1h"; 59 seconds gives "now" and 59 minutes gives "59m".
        if (diff < 60 * 1000) {
            return "now";
        } else if (diff < 60 * 60 * 1000) {
            long minutes = diff / (60 * 1000);
            return minutes + "m";
        } else if (diff < 24 * 60 * 60 * 1000) {
            long hours = diff / (60 * 60 * 1000);
            return hours + "h";
        } else {
            // Anything a day or older shows a short month and day in the device locale, with no
            // year.
            SimpleDateFormat sdf = new SimpleDateFormat("MMM d", Locale.getDefault());
            return sdf.format(new Date(timestamp));
        }
    }

    /**
     * A new drawable is built on every call, because a single drawable cannot be the background of
     * several rows.
     */
    private GradientDrawable createItemBackground(boolean isHighlighted) {
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.RECTANGLE);
        bg.setCornerRadius(DisplayUtils.dp(8));
        if (isHighlighted) {
            // Highlighted notification
            bg.setColor(COLOR_HIGHLIGHT);
            // The 2dp accent stroke marks the highlighted card on top of the highlight fill.
            bg.setStroke(DisplayUtils.dp(2), COLOR_ACCENT);
        } else {
            // Regular item
            bg.setColor(AppTheme.cardScrim());
        }
        return bg;
    }

    /**
     * Builds the header row left to right: back button, weighted title, Do Not Disturb pill, then
     * the Clear All button, with the whole strip also acting as a back tap.
     */
    private LinearLayout createHeader(String title) {
        LinearLayout header = new LinearLayout(context);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        // Shared header styling keeps this strip consistent with other panels that use
        // PanelHeaderStyle.
        PanelHeaderStyle.applyTo(header);

        // Back arrow styled by the shared panel header helper.
        ImageButton backButton = new ImageButton(context);
        backButton.setImageDrawable(createLeftArrowIcon());
        PanelHeaderStyle.styleBackButton(backButton);
        // Both the arrow and the header background fire onBackTap.
        backButton.setOnClickListener(v -> {
            if (listener != null) listener.onBackTap();
        });
        header.addView(backButton);

        TextView titleView = new TextView(context);
        titleView.setText(title);
        titleView.setTextColor(COLOR_TEXT);
        titleView.setTextSize(DisplayUtils.sp(18));
        titleView.setTypeface(getCustomTypeface());
        FontCache.applySharpRendering(titleView);
        titleView.setPadding(DisplayUtils.dp(12), 0, 0, 0);
        titleView.setMaxLines(1);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1.0f
        );
        titleView.setLayoutParams(titleParams);
        header.addView(titleView);

        // Pill-shaped "Do not disturb" toggle - label + switch inside a pill with the same
        // subtle text-color@0x17 tint as the Clear All button, so the two read as a matched
        // pair. The label turns accent-colored while muted.
        mutePill = new LinearLayout(context);
        mutePill.setOrientation(LinearLayout.HORIZONTAL);
        mutePill.setGravity(Gravity.CENTER_VERTICAL);
        mutePill.setPadding(DisplayUtils.dp(12), DisplayUtils.dp(4), DisplayUtils.dp(8), DisplayUtils.dp(4));
        GradientDrawable pillBg = new GradientDrawable();
        pillBg.setShape(GradientDrawable.RECTANGLE);
        pillBg.setCornerRadius(DisplayUtils.dp(19));
        // Subtle text-color@0x17 weight - NOT accent-tinted - matches the Clear All button exactly.
        pillBg.setColor((COLOR_TEXT & 0x00FFFFFF) | 0x17000000);
        // The pill fill keeps the text color's RGB but replaces its alpha with 0x17 (23 of 255,
        // about 9%), the same formula used for Clear All below.
        mutePill.setBackground(pillBg);
        LinearLayout.LayoutParams pillParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        pillParams.setMargins(DisplayUtils.dp(8), 0, 0, 0);
        mutePill.setLayoutParams(pillParams);

        muteLabel = new TextView(context);
        muteLabel.setText(R.string.notifications_mute);
        muteLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, DisplayUtils.sp(14));
        muteLabel.setTypeface(getCustomTypeface());
        FontCache.applySharpRendering(muteLabel);
        muteLabel.setMaxLines(1);
        muteLabel.setPadding(0, 0, DisplayUtils.dp(8), 0);
        mutePill.addView(muteLabel);

        // The switch starts from the stored mute setting, so a rebuild keeps the pill in step with
        // it.
        muteSwitch = new ToggleSwitch(context, NotificationMuteSettings.isMuteEnabled(context));
        // Flipping the switch goes through onMuteSwitchFlipped, which saves the setting before
        // anything else reads it.
        muteSwitch.setOnToggleListener(this::onMuteSwitchFlipped);
        mutePill.addView(muteSwitch.getView());

        mutePill.setClickable(true);
        // Tapping the pill body acts differently from the switch: when muting is already on it
        // only reopens the filter dialog instead of turning muting off.
        mutePill.setOnClickListener(v -> {
            // Already on -> re-open the type filters; off -> flip on.
            if (NotificationMuteSettings.isMuteEnabled(context)) {
                openMuteDialog();
            } else {
                // The handler is called directly after setting the switch so the setting is saved,
                // the label recolors, the listener hears about it, and the dialog opens.
                muteSwitch.setOn(true);
                onMuteSwitchFlipped(true);
            }
        });
        DisplayUtils.applyTapFeedback(mutePill);
        updateMuteVisuals();
        header.addView(mutePill);

        // Clear all button - sits to the right of the Do not disturb toggle. Subtle fill +
        // themed text; hidden until the list has items (see refreshView()).
        clearAllButton = new TextView(context);
        clearAllButton.setText(R.string.notifications_clear_all);
        // Clear All uses the plain text color; only the Do Not Disturb label switches to the
        // accent color.
        clearAllButton.setTextColor(COLOR_TEXT);
        clearAllButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, DisplayUtils.sp(14));
        clearAllButton.setTypeface(getCustomTypeface());
        FontCache.applySharpRendering(clearAllButton);
        clearAllButton.setMaxLines(1);
        clearAllButton.setGravity(Gravity.CENTER);
        clearAllButton.setPadding(DisplayUtils.dp(14), DisplayUtils.dp(8), DisplayUtils.dp(14), DisplayUtils.dp(8));
        GradientDrawable clearBg = new GradientDrawable();
        clearBg.setShape(GradientDrawable.RECTANGLE);
        clearBg.setCornerRadius(DisplayUtils.dp(19));
        // Subtle text-color@0x17 weight in both themes - NOT accent-tinted.
        clearBg.setColor((COLOR_TEXT & 0x00FFFFFF) | 0x17000000);
        clearAllButton.setBackground(clearBg);
        LinearLayout.LayoutParams clearParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        clearParams.setMargins(DisplayUtils.dp(8), 0, 0, 0);
        clearAllButton.setLayoutParams(clearParams);
        clearAllButton.setClickable(true);
        clearAllButton.setFocusable(true);
        clearAllButton.setOnClickListener(v -> {
            // The empty check stops a tap on a stale button from sending onClearAllTap when
            // nothing was listed.
            if (notificationsList.isEmpty()) return;
            notificationsList.clear();
            highlightedKey = null;
            refreshView();
            if (listener != null) listener.onClearAllTap();
        });
        DisplayUtils.applyTapFeedback(clearAllButton);
        // Start hidden; refreshView() toggles visibility once the list lands.
        clearAllButton.setVisibility(View.GONE);
        header.addView(clearAllButton);

        // Whole header is tappable as a back shortcut.
        header.setClickable(true);
        // Taps on the header background, not on its clickable children, act as a back shortcut.
        header.setOnClickListener(v -> {
            if (listener != null) listener.onBackTap();
        });
        DisplayUtils.applyTapFeedback(header);

        return header;
    }

    // ===== Do-not-disturb toggle + dialog =====

    private void onMuteSwitchFlipped(boolean nowOn) {
        // The setting is saved first because updateMuteVisuals reads it back from
        // NotificationMuteSettings rather than from nowOn.
        NotificationMuteSettings.setMuteEnabled(context, nowOn);
        updateMuteVisuals();
        if (listener != null) listener.onMuteChanged();
        // Turning muting on always opens the type filter dialog; turning it off closes an existing
        // dialog.
        if (nowOn) {
            // Show the filters dialog straight after arming Do Not Disturb.
            openMuteDialog();
        } else if (muteDialog != null) {
            // Turning it off closes the dialog.
            muteDialog.dismiss();
        }
    }

    private void updateMuteVisuals() {
        // The guard covers calls made before createHeader has created the label.
        if (muteLabel == null) return;
        boolean on = NotificationMuteSettings.isMuteEnabled(context);
        // The pill stays a constant subtle weight (same as the Clear All button) - only the text
        // tints accent / theme-primary to show the toggle state.
        muteLabel.setTextColor(on ? COLOR_ACCENT : COLOR_TEXT);
    }

    private void openMuteDialog() {
        // One dialog instance is created on first use and kept for the life of this panel.
        if (muteDialog == null) {
            muteDialog = new notifications_mute_dialog(context);
        }
        // Skipping when already shown stops a second show call from a pill tap while the dialog is
        // open.
        if (muteDialog.isShowing()) return;
        // Each toggled type is forwarded as onMuteChanged, so the owner hears about type changes
        // and switch flips the same way.
        muteDialog.show(new notifications_mute_dialog.Listener() {
            @Override public void onTypeToggled() {
                if (listener != null) listener.onMuteChanged();
            }
            @Override public void onClosed() {}
        });
    }

    /**
     * Draws a left-pointing chevron into a bitmap in the current text color, so a theme rebuild is
     * needed to recolor it.
     */
    private Drawable createLeftArrowIcon() {
        int size = DisplayUtils.dp(24);
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(
                size, size, android.graphics.Bitmap.Config.ARGB_8888);
        android.graphics.Canvas canvas = new android.graphics.Canvas(bitmap);
        android.graphics.Paint paint = new android.graphics.Paint(
                android.graphics.Paint.ANTI_ALIAS_FLAG);
        paint.setColor(COLOR_TEXT);
        paint.setStyle(android.graphics.Paint.Style.STROKE);
        paint.setStrokeWidth(DisplayUtils.dp(2));
        paint.setStrokeCap(android.graphics.Paint.Cap.ROUND);
        paint.setStrokeJoin(android.graphics.Paint.Join.ROUND);

        float cx = size / 2f;
        float cy = size / 2f;
        // Worked example: if dp(24) is 72 px, then s is 21.6, and the path runs from (46.8, 14.4)
        // to (36 - 10.8, 36) and back out to (46.8, 57.6), a chevron whose tip points left.
        float s = size * 0.30f;

        android.graphics.Path path = new android.graphics.Path();
        path.moveTo(cx + s * 0.5f, cy - s);
        path.lineTo(cx - s * 0.5f, cy);
        path.lineTo(cx + s * 0.5f, cy + s);
        canvas.drawPath(path, paint);

        return new android.graphics.drawable.BitmapDrawable(context.getResources(), bitmap);
    }

    private Drawable createDefaultIcon() {
        GradientDrawable icon = new GradientDrawable();
        icon.setShape(GradientDrawable.OVAL);
        // The 0x40 alpha (64 of 255, 25%) gives a faint circle in the theme's text color for
        // notifications without an icon.
        icon.setColor(0x40000000 | AppTheme.textPrimaryRgb());
        return icon;
    }

    /**
     * Create a vector-style X (dismiss) icon in the theme's primary text color, drawn via
     * Canvas - no external resources required.
     */
    private Drawable createDismissIcon() {
        // The alpha byte 0xB3 (179 of 255, about 70%) is combined with the theme's primary RGB
        // once, when the drawable is created.
        final int xColor = 0xB3000000 | AppTheme.textPrimaryRgb();
        return new Drawable() {
            @Override
            public void draw(@NonNull Canvas canvas) {
                Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
                p.setColor(xColor);
                p.setStrokeWidth(DisplayUtils.dp(2));
                p.setStrokeCap(Paint.Cap.ROUND);
                int w = getBounds().width();
                // Worked example: for a 100 px wide bounds, padding is 25, so the two strokes run
                // from (25,25) to (75,75) and from (75,25) to (25,75).
                int padding = w / 4;
                int start = padding;
                int end = w - padding;
                canvas.drawLine(start, start, end, end, p);
                canvas.drawLine(end, start, start, end, p);
            }

            // Alpha and color filter requests are ignored, so the X is always drawn in xColor.
            @Override public void setAlpha(int alpha) {}

            @Override public void setColorFilter(android.graphics.ColorFilter colorFilter) {}

            @Override
            public int getOpacity() {
                return android.graphics.PixelFormat.TRANSLUCENT;
            }
        };
    }

    /**
     * A null listener is allowed; every call site checks for it first.
     */
    public void setListener(NotificationsListListener listener) {
        this.listener = listener;
    }

    public void setReadyCallback(ReadyCallback callback) {
        this.readyCallback = callback;
        // Fires at once for a panel that has already refreshed, so a late subscriber is not left
        // waiting for the next change.
        if (isReady && callback != null) {
            callback.onReady();
        }
    }

    public boolean isReady() {
        return isReady;
    }

    public View getView() {
        return rootLayout;
    }

    public void onDestroy() {
    }

    /**
     * Check if the icon is primarily black/dark colored.
     */
    private boolean isIconBlack(Drawable icon) {
        // Decides whether an icon should be inverted by sampling a grid of pixels and counting how
        // many visible samples are dark.
        if (icon == null) {
            return false;
        }
        
        try {
            Bitmap bitmap = null;
            
            // A BitmapDrawable's own bitmap is sampled directly; any other drawable is first drawn
            // into a fresh bitmap.
            if (icon instanceof BitmapDrawable) {
                bitmap = ((BitmapDrawable) icon).getBitmap();
            } else {
                // Drawables with no intrinsic size, such as plain shapes, are drawn at 48 by 48
                // pixels.
                int width = icon.getIntrinsicWidth() > 0 ? icon.getIntrinsicWidth() : 48;
                int height = icon.getIntrinsicHeight() > 0 ? icon.getIntrinsicHeight() : 48;
                bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                // setBounds changes the passed drawable itself, which is the same one already
                // given to the icon view.
                icon.setBounds(0, 0, width, height);
                icon.draw(canvas);
            }
            
            if (bitmap == null) {
                return false;
            }
            
            int nonTransparentPixels = 0;
            int darkPixels = 0;
            
            // Sample on a grid of roughly 8 steps along the shorter side
            int step = Math.max(1, Math.min(bitmap.getWidth(), bitmap.getHeight()) / 8);
            
            // Worked example: a 96 by 96 bitmap gives step 12 and samples 8 by 8 = 64 pixels;
            // anything smaller than 16 px on its shorter side gives step 1 and samples every
            // pixel.
            for (int x = 0; x < bitmap.getWidth(); x += step) {
                for (int y = 0; y < bitmap.getHeight(); y += step) {
                    int pixel = bitmap.getPixel(x, y);
                    
                    // Samples with alpha 50 or less are ignored, so transparent padding does not
                    // count toward either total.
                    int alpha = (pixel >> 24) & 0xFF;
                    if (alpha > 50) {
                        nonTransparentPixels++;
                        int r = (pixel >> 16) & 0xFF;
                        int g = (pixel >> 8) & 0xFF;
                        int b = pixel & 0xFF;
                        // Uses the 0.299, 0.587, 0.114 luma weights; below 50 on the 0 to 255
                        // scale counts as dark.
                        float brightness = (r * 0.299f + g * 0.587f + b * 0.114f);
                        if (brightness < 50) {
                            darkPixels++;
                        }
                    }
                }
            }
            
            // Worked example: 40 visible samples with 30 dark gives a ratio of 0.75, above 0.7, so
            // the icon is inverted; a fully transparent icon gives no visible samples and returns
            // false.
            if (nonTransparentPixels > 0) {
                float darkRatio = (float) darkPixels / nonTransparentPixels;
                return darkRatio > 0.7f;
            }
        } catch (Exception e) {
            Log.e(TAG, "Error checking icon color", e);
        }
        
        return false;
    }

    /**
     * Each row maps a channel c to 255 - c and keeps alpha, so black becomes white and
     * transparency is kept.
     */
    private ColorMatrix createInvertColorMatrix() {
        return new ColorMatrix(new float[] {
                -1, 0, 0, 0, 255,
                0, -1, 0, 0, 255,
                0, 0, -1, 0, 255,
                0, 0, 0, 1, 0
        });
    }

    /**
     * The "custom" face is the bold face from FontCache, used for titles and buttons.
     */
    private Typeface getCustomTypeface() {
        return FontCache.getBold(context);
    }

    private Typeface getRegularTypeface() {
        return FontCache.getRegular(context);
    }

    // Permission prompt shown while notification access isn't granted: grey message text
    // plus an accent-colored action button.
    private LinearLayout createPermissionPrompt() {
        LinearLayout prompt = new LinearLayout(context);
        prompt.setOrientation(LinearLayout.VERTICAL);
        prompt.setGravity(Gravity.CENTER);
        prompt.setPadding(
                DisplayUtils.dp(24),
                DisplayUtils.dp(32),
                DisplayUtils.dp(24),
                DisplayUtils.dp(32));

        // The restricted check runs once per build and picks both the message and the button
        // label.
        boolean restricted = RestrictedSettings.looksBlocked(context);

        TextView message = new TextView(context);
        message.setText(restricted
                ? R.string.notifications_no_permission_restricted
                : R.string.notifications_no_permission);
        // The alpha byte 0xAA (170 of 255, about 67%) dims the message relative to full-strength
        // text.
        message.setTextColor(0xAA000000 | AppTheme.textPrimaryRgb());
        message.setTextSize(TypedValue.COMPLEX_UNIT_SP, DisplayUtils.sp(15));
        message.setTypeface(FontCache.getRegular(context));
        FontCache.applySharpRendering(message);
        message.setGravity(Gravity.CENTER);
        message.setLineSpacing(DisplayUtils.dp(4), 1f);
        prompt.addView(message);

        TextView actionBtn = new TextView(context);
        actionBtn.setText(restricted
                ? R.string.notifications_open_app_info
                : R.string.notifications_grant_permission);
        // The button label is always black, whatever the theme, on the accent-colored fill.
        actionBtn.setTextColor(Color.BLACK);
        actionBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, DisplayUtils.sp(15));
        actionBtn.setTypeface(getCustomTypeface());
        FontCache.applySharpRendering(actionBtn);
        actionBtn.setGravity(Gravity.CENTER);
        actionBtn.setPadding(
                DisplayUtils.dp(20), DisplayUtils.dp(10),
                DisplayUtils.dp(20), DisplayUtils.dp(10));
        GradientDrawable btnBg = new GradientDrawable();
        btnBg.setColor(AppTheme.accent());
        btnBg.setCornerRadius(DisplayUtils.dp(8));
        actionBtn.setBackground(btnBg);

        LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        btnParams.setMargins(0, DisplayUtils.dp(16), 0, 0);
        actionBtn.setLayoutParams(btnParams);
        actionBtn.setClickable(true);
        // The same handler is used in both variants, so it runs whether the button reads as grant
        // permission or as open app info.
        actionBtn.setOnClickListener(v -> RestrictedSettings.openNotificationAccess(context));
        DisplayUtils.applyTapFeedback(actionBtn);
        prompt.addView(actionBtn);

        return prompt;
    }
}
