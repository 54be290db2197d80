/*
 * Shows a rounded panel that lists the notifications handed to it or, when that list is empty, a
 * trip panel with altitude, distance, travel time and weather, each with a drawn icon that moves.
 * Callers push data through updateNotifications, addNotification, removeNotification and
 * updateTripInfo, and each list change rebuilds the visible rows through refreshView, which also
 * shows or hides the trip panel and starts or stops its icon animator. A trip update that carries
 * a position can start a throttled weather request on a single background thread, and its result
 * is posted back through the main-thread Handler. Until notification access is granted, a mostly
 * opaque overlay covers the content, and a one-second main-thread poll removes it once access
 * appears. applyTheme rebuilds the colored parts, and onPause, onResume and onDestroy need to be
 * forwarded to control the animator, the poll and the executor.
 */
package com.renvaren.dmdplayground.home.views;

import android.animation.ValueAnimator;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.renvaren.dmdplayground.utils.AppTheme;
import com.renvaren.dmdplayground.utils.BobbingIconView;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.FontCache;
import com.renvaren.dmdplayground.utils.NotificationAccess;
import com.renvaren.dmdplayground.utils.Themeable;
import com.renvaren.dmdplayground.utils.UnitUtils;
import com.renvaren.dmdplayground.views.BottomFadeScrollView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Clean Notifications Module - With weather icon animation
 */
public class notifications implements Themeable {
    private static final String TAG = "Notifications";

    private final Context context;
    private final FrameLayout rootLayout;
    /**
     * Hidden while the permission overlay is showing and shown again by hidePermissionOverlay.
     */
    private LinearLayout contentLayout;
    private ScrollView scrollView;
    /**
     * Holds either the trip card alone or one row per notification: createLayout adds only the
     * card, and each branch of refreshView fills it with one kind or the other.
     */
    private LinearLayout notificationsContainer;
    private TextView emptyText;

    /**
     * Bound to the main looper, so the permission poll, trip text updates and weather results all
     * touch views on the UI thread.
     */
    private final Handler mainHandler;

    private int currentOrientation;
    private View darkOverlay;

    // Theme colors
    private int COLOR_ACCENT;
    private int COLOR_TITLE;
    private int COLOR_TEXT;

    // Background
    private ImageView blurredBackground;

    /**
     * Rendered top to bottom by refreshView; addNotification inserts at index 0, so entries added
     * that way appear newest first.
     */
    private final List<NotificationData> notificationsList = new ArrayList<>();

    // Trip info card views
    private LinearLayout tripInfoCard;

    // Animated icon views for bobbing effect
    private BobbingIconView timeIcon;
    /**
     * These value and icon fields are reassigned every time createTripInfoCard runs, so they
     * always point at the card that is currently attached.
     */
    private TextView travelTimeValue;

    private BobbingIconView altitudeIcon;
    private BobbingIconView distanceIcon;
    private BobbingIconView weatherIcon;
    private TextView altitudeValue;
    private TextView tripDistanceValue;
    private TextView weatherValue;

    /**
     * Null whenever animations are stopped; startIconAnimations checks it so that a second
     * animator never runs alongside a running one.
     */
    private ValueAnimator iconAnimator; // Floating animation for icons

    /**
     * 300000 ms is five minutes, the shortest gap between two requests for roughly the same
     * position.
     */
    private static final long WEATHER_FETCH_INTERVAL = 300000L;
    /**
     * A single worker thread, so weather requests run one at a time in the order they are
     * submitted.
     */
    private final ExecutorService weatherExecutor;
    private String currentWeatherCode;
    /**
     * Position and time of the last request, set before the request is sent, so a failed request
     * still holds off the next one for the full interval.
     */
    private double lastWeatherLat;
    private double lastWeatherLon;
    private long lastWeatherFetch;
    /**
     * The last successful reading is kept so applyTheme can redraw the weather on a freshly built
     * card without a new request.
     */
    private boolean hasWeather;
    private double lastWeatherTemp;
    private int lastWeatherCodeValue;

    /**
     * Selects which figure createIconDrawable paints; the value is also stored as the tag of the
     * icon view.
     */
    private enum IconType {
        ALTITUDE,
        DISTANCE,
        TIME,
        WEATHER_CLEAR,
        WEATHER_CLOUD,
        WEATHER_RAIN,
        WEATHER_SNOW
    }

    /**
     * Data for one row; the key identifies the row when addNotification replaces an entry and when
     * removeNotification drops one.
     */
    public static class NotificationData {
        public String key;
        public String packageName;
        public Drawable icon;
        public String title;
        public String text;
        public long timestamp;
        /**
         * The constructor sets this to 0.
         */
        public int dominantColor;
        public PendingIntent contentIntent;
        public int muteType = 0;
        public int messageMaxLines = 2;
        public Runnable onTap;

        public NotificationData(String key, String packageName, Drawable icon, String title, String text, long timestamp, PendingIntent contentIntent) {
            this.key = key;
            this.packageName = packageName;
            this.icon = icon;
            this.title = title;
            this.text = text;
            this.timestamp = timestamp;
            this.contentIntent = contentIntent;
            this.dominantColor = 0;
        }
    }

    /**
     * A tap on the scroll area calls onViewAllTap and a tap on a row calls onViewAllWithHighlight
     * with that row's data; every call is guarded by a null check, so with no listener set, taps
     * do nothing.
     */
    public interface NotificationsListener {
        void onNotificationTap(NotificationData notification);
        void onViewAllTap();
        void onViewAllWithHighlight(NotificationData notification);
    }

    private NotificationsListener listener;
    private FrameLayout permissionOverlay;

    /**
     * Reposts itself every 1000 ms until access is granted; hidePermissionOverlay and onDestroy
     * remove any pending post, which ends the loop.
     */
    private final Runnable permissionChecker;

    /**
     * Reads the three theme colors that the builders below copy into text views and icon paints.
     */
    private void loadThemeColors() {
        COLOR_ACCENT = AppTheme.accentText();
        COLOR_TITLE  = AppTheme.textPrimary();
        COLOR_TEXT   = AppTheme.textSecondary();
    }

    /**
     * Order matters here: the checker only reads mainHandler when it runs, so defining it before
     * the handler is set is fine, but loadThemeColors must come before createLayout because the
     * overlay, the rows and the icons copy the color fields. If access is missing at construction,
     * the overlay shows immediately and the first check is queued on the main looper.
     */
    public notifications(Context context) {
        this.weatherExecutor = Executors.newSingleThreadExecutor();
        this.currentWeatherCode = "";
        this.lastWeatherLat = 0.0;
        this.lastWeatherLon = 0.0;
        this.lastWeatherFetch = 0L;
        this.hasWeather = false;
        this.lastWeatherTemp = 0.0;
        this.lastWeatherCodeValue = 0;

        this.permissionChecker = new Runnable() {
            @Override
            public void run() {
                // Each tick either ends the loop by hiding the overlay or schedules the next check
                // one second later.
                if (notifications.this.isNotificationListenerEnabled()) {
                    notifications.this.hidePermissionOverlay();
                } else {
                    notifications.this.mainHandler.postDelayed(this, 1000L);
                }
            }
        };

        this.context = context;
        this.mainHandler = new Handler(Looper.getMainLooper());
        loadThemeColors();
        this.rootLayout = createLayout();
        if (!isNotificationListenerEnabled()) {
            showPermissionOverlay();
            this.mainHandler.post(this.permissionChecker);
        }
    }

    /**
     * Children are added in drawing order: blurred background, dimming layer, content, then the
     * permission overlay, so later children draw over earlier ones.
     */
    private FrameLayout createLayout() {
        this.currentOrientation = this.context.getResources().getConfiguration().orientation;
        FrameLayout layout = new FrameLayout(this.context);
        layout.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
        // The outline is computed from the view's size each time it is queried, so the 12dp
        // rounded clip follows any resize.
        final int cornerRadius = DisplayUtils.dp(12);
        layout.setClipToOutline(true);
        layout.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), (float) cornerRadius);
            }
        });
        this.blurredBackground = new ImageView(this.context);
        this.blurredBackground.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
        this.blurredBackground.setScaleType(ImageView.ScaleType.CENTER_CROP);
        this.blurredBackground.setAlpha(0.8f);
        layout.addView(this.blurredBackground);
        this.darkOverlay = new View(this.context);
        this.darkOverlay.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
        // In the light theme a 0x40 alpha byte is ORed onto the value from backgroundRgb; in the
        // dark theme it is plain translucent black.
        this.darkOverlay.setBackgroundColor(AppTheme.isLight() ? (0x40000000 | AppTheme.backgroundRgb()) : 0x40000000);
        layout.addView(this.darkOverlay);
        this.contentLayout = new LinearLayout(this.context);
        this.contentLayout.setOrientation(LinearLayout.VERTICAL);
        this.contentLayout.setGravity(Gravity.TOP);
        this.contentLayout.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
        this.contentLayout.setPadding(DisplayUtils.dp(6), DisplayUtils.dp(4), DisplayUtils.dp(6), DisplayUtils.dp(4));
        this.scrollView = new BottomFadeScrollView(this.context);
        this.scrollView.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
        // Fill-viewport stretches the container to the visible height, which lets the trip card,
        // whose height is MATCH_PARENT, fill the panel.
        this.scrollView.setFillViewport(true);
        this.scrollView.setVerticalScrollBarEnabled(false);
        this.scrollView.setClickable(true);
        this.scrollView.setFocusable(true);
        // Taps on empty scroll space open the full list; rows handle their own clicks, so they
        // don't trigger this.
        this.scrollView.setOnClickListener(v -> {
            if (this.listener != null) {
                this.listener.onViewAllTap();
            }
        });
        this.notificationsContainer = new LinearLayout(this.context);
        this.notificationsContainer.setOrientation(LinearLayout.VERTICAL);
        this.notificationsContainer.setLayoutParams(new FrameLayout.LayoutParams(-1, -2));
        this.notificationsContainer.setGravity(Gravity.TOP);
        this.scrollView.addView(this.notificationsContainer);
        this.contentLayout.addView(this.scrollView);
        this.emptyText = new TextView(this.context);
        this.emptyText.setText("No notifications");
        this.emptyText.setTextColor(0x60000000 | AppTheme.textPrimaryRgb());
        this.emptyText.setTextSize(TypedValue.COMPLEX_UNIT_SP, DisplayUtils.sp(14));
        this.emptyText.setTypeface(getCustomTypeface());
        FontCache.applySharpRendering(this.emptyText);

        this.emptyText.setGravity(Gravity.CENTER);
        this.emptyText.setVisibility(View.GONE);
        // The list starts empty, so the trip card is attached and animated from the first frame.
        this.tripInfoCard = createTripInfoCard();
        this.tripInfoCard.setVisibility(View.VISIBLE);
        this.notificationsContainer.addView(this.tripInfoCard);
        startIconAnimations();
        layout.addView(this.contentLayout);
        // Added last so it covers the content; because it is clickable it also absorbs touches
        // before they reach the rows underneath.
        this.permissionOverlay = createPermissionOverlay();
        layout.addView(this.permissionOverlay);
        updateColorBackground();
        return layout;
    }

    /**
     * Starts GONE, and showPermissionOverlay reveals it. Its icon tint and text color are copied
     * from the color fields at build time, which is why applyTheme rebuilds it rather than
     * recoloring it.
     */
    private FrameLayout createPermissionOverlay() {
        FrameLayout overlay = new FrameLayout(this.context);
        overlay.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
        // A 0xE0 alpha byte makes it nearly opaque, so the content underneath barely shows.
        overlay.setBackgroundColor(AppTheme.isLight() ? (0xE0000000 | AppTheme.backgroundRgb()) : 0xE0000000);
        overlay.setVisibility(View.GONE);
        overlay.setClickable(true);
        overlay.setFocusable(true);
        LinearLayout row = new LinearLayout(this.context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.CENTER);
        row.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
        row.setPadding(DisplayUtils.dp(16), DisplayUtils.dp(8), DisplayUtils.dp(16), DisplayUtils.dp(8));
        ImageView iconView = new ImageView(this.context);
        iconView.setImageResource(android.R.drawable.ic_dialog_alert);
        iconView.setColorFilter(COLOR_ACCENT);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(DisplayUtils.dp(28), DisplayUtils.dp(28));
        iconParams.setMargins(0, 0, DisplayUtils.dp(12), 0);
        iconView.setLayoutParams(iconParams);
        row.addView(iconView);
        TextView textView = new TextView(this.context);
        textView.setText("No Notification Access - tap to fix");
        textView.setTextColor(COLOR_TITLE);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, DisplayUtils.sp(14));
        textView.setTypeface(getCustomTypeface());
        FontCache.applySharpRendering(textView);

        textView.setMaxLines(2);
        row.addView(textView);
        overlay.addView(row);
        // Opens the system screen where the user grants access; the one-second poll then hides the
        // overlay once access is granted.
        overlay.setOnClickListener(v -> openNotificationAccessSettings());
        return overlay;
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is required when the context is not an Activity. If no activity
     * handles the action, the exception is logged and the overlay stays in place.
     */
    private void openNotificationAccessSettings() {
        try {
            Intent intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.context.startActivity(intent);
        } catch (Exception e) {
            Log.e(TAG, "Failed to open notification listener settings", e);
        }
    }

    private boolean isNotificationListenerEnabled() {
        return NotificationAccess.isGranted(context);
    }

    /**
     * The content is hidden while the overlay shows, so only the prompt is visible.
     */
    private void showPermissionOverlay() {
        if (this.permissionOverlay != null) {
            this.permissionOverlay.setVisibility(View.VISIBLE);
        }
        if (this.contentLayout != null) {
            this.contentLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Removing the queued checker here stops the poll whichever path hides the overlay.
     */
    private void hidePermissionOverlay() {
        if (this.permissionOverlay != null) {
            this.permissionOverlay.setVisibility(View.GONE);
        }
        if (this.contentLayout != null) {
            this.contentLayout.setVisibility(View.VISIBLE);
        }
        this.mainHandler.removeCallbacks(this.permissionChecker);
    }

    /**
     * Builds one row: a 32dp icon, then a weighted text column with a single-line title and an
     * optional single-line message, on a rounded translucent background.
     */
    private View createNotificationItem(NotificationData notification, int index) {
        LinearLayout item = new LinearLayout(this.context);
        item.setOrientation(LinearLayout.HORIZONTAL);
        item.setGravity(Gravity.CENTER_VERTICAL);
        item.setPadding(DisplayUtils.dp(12), DisplayUtils.dp(10), DisplayUtils.dp(12), DisplayUtils.dp(10));

        LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(-1, -2);
        itemParams.setMargins(0, DisplayUtils.dp(3), 0, DisplayUtils.dp(3));
        item.setLayoutParams(itemParams);
        item.setBackground(createItemBackground());

        ImageView iconView = new ImageView(this.context);
        // A missing app icon is replaced by a plain translucent circle, so every row keeps the
        // same shape.
        if (notification.icon != null) {
            iconView.setImageDrawable(notification.icon);
        } else {
            iconView.setImageDrawable(createDefaultIcon());
        }
        iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        iconView.setLayoutParams(new LinearLayout.LayoutParams(DisplayUtils.dp(32), DisplayUtils.dp(32)));
        item.addView(iconView);

        LinearLayout textContainer = new LinearLayout(this.context);
        textContainer.setOrientation(LinearLayout.VERTICAL);
        // Zero width with weight 1 gives the text column all the space left after the icon, so
        // long text is cut off with an ellipsis instead of pushing the row wider.
        LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(0, -2, 1.0f);
        containerParams.setMargins(DisplayUtils.dp(10), 0, 0, 0);
        textContainer.setLayoutParams(containerParams);
        TextView titleView = new TextView(this.context);
        titleView.setText(notification.title != null ? notification.title : "Notification");
        titleView.setTextColor(COLOR_TITLE);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, DisplayUtils.sp(14));
        titleView.setTypeface(getCustomTypeface());
        FontCache.applySharpRendering(titleView);

        titleView.setMaxLines(1);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setLineSpacing(DisplayUtils.dp(2), 1.0f);
        textContainer.addView(titleView);
        // Null or empty message text adds no second line, so rows with a title only are shorter.
        if (notification.text != null && !notification.text.isEmpty()) {
            TextView textView = new TextView(this.context);
            textView.setText(notification.text);
            textView.setTextColor(COLOR_TEXT);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, DisplayUtils.sp(15));
            textView.setTypeface(getRegularTypeface());
            FontCache.applySharpRendering(textView);

            textView.setMaxLines(1);
            textView.setEllipsize(TextUtils.TruncateAt.END);
            textView.setLineSpacing(DisplayUtils.dp(2), 1.0f);
            LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(-1, -2);
            textParams.setMargins(0, DisplayUtils.dp(3), 0, 0);
            textView.setLayoutParams(textParams);
            textContainer.addView(textView);
        }
        item.addView(textContainer);

        item.setClickable(true);
        item.setFocusable(true);
        // A row tap always reports onViewAllWithHighlight with this row's data.
        item.setOnClickListener(v -> {
            if (this.listener != null) {
                this.listener.onViewAllWithHighlight(notification);
            }
        });
        DisplayUtils.applyTapFeedback(item);

        return item;
    }

    /**
     * An 8dp rounded rectangle; the light theme ORs a 0x30 alpha byte onto the background RGB, and
     * the dark theme uses translucent black.
     */
    private GradientDrawable createItemBackground() {
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.RECTANGLE);
        background.setCornerRadius(DisplayUtils.dp(8));
        background.setColor(AppTheme.isLight() ? (0x30000000 | AppTheme.backgroundRgb()) : 0x30000000);
        return background;
    }

    private Drawable createDefaultIcon() {
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(0x40000000 | AppTheme.textPrimaryRgb());
        return circle;
    }

    /**
     * Replaces the whole list in the caller's order; a null argument leaves it empty, which brings
     * back the trip card. The entries are copied into the internal list, so later changes to the
     * caller's list are not shown.
     */
    public void updateNotifications(List<NotificationData> notifications) {
        this.notificationsList.clear();
        if (notifications != null) {
            this.notificationsList.addAll(notifications);
        }
        refreshView();
        updateColorBackground();
    }

    public void addNotification(NotificationData notification) {
        // Any entry with the same key is dropped first, so an updated notification moves to the
        // top instead of appearing twice. n.key.equals runs on every stored entry, so every stored
        // key must be non-null.
        this.notificationsList.removeIf(n -> n.key.equals(notification.key));
        this.notificationsList.add(0, notification);
        refreshView();
        updateColorBackground();
    }

    public void removeNotification(String key) {
        // A key that matches nothing leaves the list unchanged, but the rows are still rebuilt.
        this.notificationsList.removeIf(n -> n.key.equals(key));
        refreshView();
        updateColorBackground();
    }

    public void addCustomNotification(String title, String text, Drawable icon, PendingIntent intent) {
        // The key comes from the clock, so two custom notifications added in the same millisecond
        // share a key and the second replaces the first.
        String key = "custom_" + System.currentTimeMillis();
        NotificationData data = new NotificationData(
                key,
                this.context.getPackageName(),
                icon,
                title,
                text,
                System.currentTimeMillis(),
                intent
        );
        addNotification(data);
    }

    /**
     * Rebuilds every row from scratch on each call, discarding the previous views.
     */
    private void refreshView() {
        notificationsContainer.removeAllViews();

        if (notificationsList.isEmpty()) {
            emptyText.setVisibility(View.GONE);

            // Show trip info as notification item
            if (tripInfoCard.getParent() != null) {
                ((LinearLayout) tripInfoCard.getParent()).removeView(tripInfoCard);
            }
            tripInfoCard.setVisibility(View.VISIBLE);
            notificationsContainer.addView(tripInfoCard);

            // Start icon animations
            startIconAnimations();
        } else {
            emptyText.setVisibility(View.GONE);
            // The card is hidden and its animator stopped, so no frames are spent on icons that
            // can't be seen.
            tripInfoCard.setVisibility(View.GONE);
            stopIconAnimations();

            for (int i = 0; i < notificationsList.size(); i++) {
                View item = createNotificationItem(notificationsList.get(i), i);
                notificationsContainer.addView(item);
            }
        }
    }

    /**
     * The colors are fixed, so each call rebuilds the same 100x100 gradient with radius-30 blur;
     * it runs after every list change.
     */
    private void updateColorBackground() {
        if (blurredBackground != null) {
            Bitmap bitmap = createGradientBitmap(new int[]{
                    0xFF2A4A6A, 0xFF4A2A2A, 0xFF2A4A4A, 0xFF2A2A4A,
                    0xFF4A4A2A, 0xFF2A4A2A, 0xFF4A2A4A, 0xFF3A3A3A
            }, 8);
            if (bitmap != null) {
                // For a radius of at least 1, applyStackBlur returns a new bitmap, so the source
                // can be recycled; the identity check keeps the displayed bitmap alive if the same
                // object came back.
                Bitmap blurred = applyStackBlur(bitmap, 30);
                this.blurredBackground.setImageBitmap(blurred);
                if (blurred != bitmap) {
                    bitmap.recycle();
                }
            }
        }
    }

    /**
     * Returns the most vivid opaque color in the drawable, or 0 when no sample qualifies,
     * including for a null drawable.
     */
    private int extractDominantColor(Drawable drawable) {
        if (drawable == null) return 0;

        Bitmap bitmap;
        if (drawable instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable) drawable).getBitmap();
        } else {
            // Drawables without an intrinsic size report a value of 0 or less, so a 48x48 canvas
            // is used for them.
            int width = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : 48;
            int height = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : 48;
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, width, height);
            drawable.draw(canvas);
        }

        // Downscaling to 16x16 gives 256 samples, which bounds the cost whatever the icon's size.
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, 16, 16, true);
        int bestColor = 0;
        float bestScore = 0;

        for (int y = 0; y < 16; y++) {
            for (int x = 0; x < 16; x++) {
                int pixel = scaled.getPixel(x, y);
                int alpha = Color.alpha(pixel);
                if (alpha < 128) continue; // Skip transparent pixels

                float[] hsv = new float[3];
                Color.colorToHSV(pixel, hsv);
                // The score favours colors that are both saturated and bright: s=0.8, v=0.9 scores
                // 0.72 and beats s=1.0, v=0.5 at 0.5. Pixels with alpha under 128 or value of 0.2
                // or less are never picked.
                float score = hsv[1] * hsv[2]; // saturation * value
                if (score > bestScore && hsv[2] > 0.2f) { // Not too dark
                    bestScore = score;
                    bestColor = pixel;
                }
            }
        }

        // createScaledBitmap may hand back the source bitmap itself
        if (scaled != bitmap) {
            scaled.recycle();
        }

        return bestColor;
    }

    /**
     * Returns null for count 0, a solid fill for count 1, and otherwise a vertical gradient on a
     * 100x100 bitmap.
     */
    private Bitmap createGradientBitmap(int[] colors, int count) {
        if (count == 0) return null;

        int size = 100;
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        if (count == 1) {
            canvas.drawColor(colors[0]);
        } else {
            int[] gradientColors = new int[count];
            // Only the first count colors are used; a count larger than colors.length makes
            // arraycopy throw.
            System.arraycopy(colors, 0, gradientColors, 0, count);

            // The colors are spread evenly from top to bottom, so eight colors over 100 px give
            // bands about 14 px apart.
            GradientDrawable gradient = new GradientDrawable(
                    GradientDrawable.Orientation.TOP_BOTTOM,
                    gradientColors
            );
            gradient.setBounds(0, 0, size, size);
            gradient.draw(canvas);
        }

        return bitmap;
    }

    /**
     * A two-pass stack blur: the horizontal pass writes per-channel arrays, and the vertical pass
     * reads them and writes RGB back while keeping each pixel's alpha. Edge pixels are repeated
     * past the borders. The input bitmap is left untouched and a new one is returned, except when
     * radius < 1 or the bitmap is null, where the input comes back unchanged.
     */
    private Bitmap applyStackBlur(Bitmap bitmap, int radius) {
        if (radius < 1 || bitmap == null) return bitmap;

        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);

        int wm = w - 1;
        int hm = h - 1;
        int wh = w * h;
        // The window covers 2*radius+1 pixels, so radius 30 gives 61.
        int div = radius + radius + 1;

        int[] r = new int[wh];
        int[] g = new int[wh];
        int[] b = new int[wh];
        int rsum, gsum, bsum, x, y, i, p, yp, yi, yw;
        int[] vmin = new int[Math.max(w, h)];

        // divsum equals (radius+1) squared, the sum of the triangular weights. dv turns a weighted
        // sum into its average with one lookup: for radius 30 divsum is 961, and a uniform channel
        // value of 200 gives a sum of 192200, which maps back to 200.
        int divsum = (div + 1) >> 1;
        divsum *= divsum;
        int[] dv = new int[256 * divsum];
        for (i = 0; i < dv.length; i++) {
            dv[i] = i / divsum;
        }

        // A ring buffer holding the RGB of each pixel in the window; stackpointer marks the center
        // slot.
        int[][] stack = new int[div][3];
        int stackpointer;
        int stackstart;
        int rbs;
        int r1 = radius + 1;

        yw = 0;
        yi = 0;

        for (y = 0; y < h; y++) {
            rsum = gsum = bsum = 0;
            int rinsum = 0, ginsum = 0, binsum = 0;
            int routsum = 0, goutsum = 0, boutsum = 0;

            // Primes the window for this row with weights radius+1-|i|, which peak at 31 in the
            // center and fall to 1 at the ends for radius 30. Indices are clamped to 0..wm, so the
            // first pixel stands in for everything to its left. The in-sums hold the right half;
            // the out-sums hold the left half plus the center.
            for (i = -radius; i <= radius; i++) {
                p = pixels[yi + Math.min(wm, Math.max(i, 0))];
                stack[i + radius][0] = (p & 0xff0000) >> 16;
                stack[i + radius][1] = (p & 0x00ff00) >> 8;
                stack[i + radius][2] = p & 0x0000ff;
                rbs = r1 - Math.abs(i);
                rsum += stack[i + radius][0] * rbs;
                gsum += stack[i + radius][1] * rbs;
                bsum += stack[i + radius][2] * rbs;
                if (i > 0) {
                    rinsum += stack[i + radius][0];
                    ginsum += stack[i + radius][1];
                    binsum += stack[i + radius][2];
                } else {
                    routsum += stack[i + radius][0];
                    goutsum += stack[i + radius][1];
                    boutsum += stack[i + radius][2];
                }
            }
            stackpointer = radius;

            // Each step writes the current average and then slides the window one pixel right
            // without rescanning it.
            for (x = 0; x < w; x++) {
                r[yi] = dv[rsum];
                g[yi] = dv[gsum];
                b[yi] = dv[bsum];

                // Subtracting the left-half sum lowers every left-side weight by one, matching the
                // triangle after the shift.
                rsum -= routsum;
                gsum -= goutsum;
                bsum -= boutsum;

                stackstart = stackpointer - radius + div;
                routsum -= stack[stackstart % div][0];
                goutsum -= stack[stackstart % div][1];
                boutsum -= stack[stackstart % div][2];

                // Source columns radius+1 to the right, clamped to the last column, are cached
                // while the first row runs and reused for every later row, since the width doesn't
                // change.
                if (y == 0) {
                    vmin[x] = Math.min(x + radius + 1, wm);
                }
                p = pixels[yw + vmin[x]];
                stack[stackstart % div][0] = (p & 0xff0000) >> 16;
                stack[stackstart % div][1] = (p & 0x00ff00) >> 8;
                stack[stackstart % div][2] = p & 0x0000ff;

                rinsum += stack[stackstart % div][0];
                ginsum += stack[stackstart % div][1];
                binsum += stack[stackstart % div][2];

                // Adding the right-half sum, which now includes the new pixel, raises every
                // right-side weight by one.
                rsum += rinsum;
                gsum += ginsum;
                bsum += binsum;

                // The pixel that becomes the new center moves from the incoming half to the
                // outgoing half.
                stackpointer = (stackpointer + 1) % div;
                routsum += stack[stackpointer % div][0];
                goutsum += stack[stackpointer % div][1];
                boutsum += stack[stackpointer % div][2];

                rinsum -= stack[stackpointer % div][0];
                ginsum -= stack[stackpointer % div][1];
                binsum -= stack[stackpointer % div][2];

                yi++;
            }
            yw += w;
        }

        // The same sliding scheme, run down each column on the horizontally blurred channels.
        for (x = 0; x < w; x++) {
            rsum = gsum = bsum = 0;
            int rinsum = 0, ginsum = 0, binsum = 0;
            int routsum = 0, goutsum = 0, boutsum = 0;
            // yp starts radius rows above the top; Math.max clamps those reads to row 0, and yp
            // stops advancing once i reaches hm, so short images repeat their last row.
            yp = -radius * w;

            for (i = -radius; i <= radius; i++) {
                yi = Math.max(0, yp) + x;
                stack[i + radius][0] = r[yi];
                stack[i + radius][1] = g[yi];
                stack[i + radius][2] = b[yi];

                rbs = r1 - Math.abs(i);
                rsum += r[yi] * rbs;
                gsum += g[yi] * rbs;
                bsum += b[yi] * rbs;

                if (i > 0) {
                    rinsum += stack[i + radius][0];
                    ginsum += stack[i + radius][1];
                    binsum += stack[i + radius][2];
                } else {
                    routsum += stack[i + radius][0];
                    goutsum += stack[i + radius][1];
                    boutsum += stack[i + radius][2];
                }

                if (i < hm) {
                    yp += w;
                }
            }
            yi = x;
            stackpointer = radius;

            for (y = 0; y < h; y++) {
                // Keeps the original alpha byte and replaces only the RGB with the blurred values.
                pixels[yi] = (pixels[yi] & 0xff000000) | (dv[rsum] << 16) | (dv[gsum] << 8) | dv[bsum];

                rsum -= routsum;
                gsum -= goutsum;
                bsum -= boutsum;

                stackstart = stackpointer - radius + div;
                routsum -= stack[stackstart % div][0];
                goutsum -= stack[stackstart % div][1];
                boutsum -= stack[stackstart % div][2];

                // vmin is reused here as row offsets, already multiplied by the width, and filled
                // while the first column runs; overwriting the horizontal values is harmless
                // because that pass has finished.
                if (x == 0) {
                    vmin[y] = Math.min(y + r1, hm) * w;
                }
                p = x + vmin[y];

                stack[stackstart % div][0] = r[p];
                stack[stackstart % div][1] = g[p];
                stack[stackstart % div][2] = b[p];

                rinsum += stack[stackstart % div][0];
                ginsum += stack[stackstart % div][1];
                binsum += stack[stackstart % div][2];

                rsum += rinsum;
                gsum += ginsum;
                bsum += binsum;

                stackpointer = (stackpointer + 1) % div;
                routsum += stack[stackpointer][0];
                goutsum += stack[stackpointer][1];
                boutsum += stack[stackpointer][2];

                rinsum -= stack[stackpointer][0];
                ginsum -= stack[stackpointer][1];
                binsum -= stack[stackpointer][2];

                yi += w;
            }
        }

        Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, w, 0, 0, w, h);
        return result;
    }

    /**
     * Only the stored orientation changes; no views are rebuilt.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        if (newConfig.orientation != this.currentOrientation) {
            this.currentOrientation = newConfig.orientation;
        }
    }

    public List<NotificationData> getNotifications() {
        // Returns a copy, so callers can't change the internal list.
        return new ArrayList<>(this.notificationsList);
    }

    /**
     * Passing null makes all taps do nothing.
     */
    public void setListener(NotificationsListener listener) {
        this.listener = listener;
    }

    public void setViewAllMode(boolean viewAll) {
    }

    /**
     * Trip data shown in the info card
     */
    public static class TripInfoData {
        public double altitude;
        /**
         * In milliseconds; updateTripInfo divides by 1000 to get seconds.
         */
        public long travelTime;
        public double latitude;
        /**
         * A latitude or longitude of exactly 0 is treated as "no position", and no weather request
         * is made.
         */
        public double longitude;

        /**
         * In meters; updateTripInfo divides by 1000 before formatting it as a distance.
         */
        public float tripDistance;

    }

    /**
     * Update trip info display (called externally with trip data)
     */
    public void updateTripInfo(TripInfoData data) {
        // Updates that arrive while the card is hidden, which is the case whenever notifications
        // are listed, are dropped entirely, weather refresh included. The visibility check runs on
        // the calling thread, but the text writes are posted to the main looper.
        if (tripInfoCard == null || tripInfoCard.getVisibility() != View.VISIBLE) return;

        mainHandler.post(() -> {
            if (altitudeValue != null) {
                altitudeValue.setText(UnitUtils.altitude(data.altitude));
            }
            if (tripDistanceValue != null) {
                float distanceKm = data.tripDistance / 1000f;
                tripDistanceValue.setText(UnitUtils.distanceSmart(distanceKm));
            }
            if (travelTimeValue != null) {
                // Example: 3,725,000 ms is 3725 s, which is 1 h 2 min 5 s and shows "1:02:05";
                // 125,000 ms has no hours and shows "02:05".
                long seconds  = data.travelTime / 1000;
                long hours    = seconds / 3600;
                long minutes = (seconds % 3600) / 60;
                long secs    = seconds % 60;

                if (hours > 0) {
                    travelTimeValue.setText(String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs));
                } else {
                    travelTimeValue.setText(String.format(Locale.US, "%02d:%02d", minutes, secs));
                }
            }
            // Both coordinates must be non-zero, so a position exactly on the equator or the zero
            // meridian also skips the weather request.
            if (data.latitude != 0 && data.longitude != 0) {
                fetchWeatherIfNeeded(data.latitude, data.longitude);
            }
        });
    }

    /**
     * Builds four equal columns separated by three dividers and rebinds the value and icon fields
     * to them. A rebuilt card shows placeholder values until the next trip update or weather
     * replay.
     */
    private LinearLayout createTripInfoCard() {
        LinearLayout card = new LinearLayout(this.context);
        card.setOrientation(LinearLayout.HORIZONTAL);
        card.setGravity(Gravity.CENTER);
        card.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
        card.setPadding(DisplayUtils.dp(4), DisplayUtils.dp(8), DisplayUtils.dp(4), DisplayUtils.dp(8));

        // Altitude column
        LinearLayout altitudeColumn = createInfoItem("ALTITUDE", "-- m", true);
        // createInfoItem stores the column's value TextView as the column's tag.
        altitudeValue = (TextView) altitudeColumn.getTag();
        altitudeIcon = createAnimatedIcon(altitudeColumn, IconType.ALTITUDE);

        // Distance column
        LinearLayout distanceColumn = createInfoItem("DISTANCE", "-- km", true);
        tripDistanceValue = (TextView) distanceColumn.getTag();
        distanceIcon = createAnimatedIcon(distanceColumn, IconType.DISTANCE);

        // Time column
        LinearLayout timeColumn = createInfoItem("TRAVEL", "--:--", true);
        travelTimeValue = (TextView) timeColumn.getTag();
        timeIcon = createAnimatedIcon(timeColumn, IconType.TIME);

        // Weather column
        LinearLayout weatherColumn = createInfoItem("WEATHER", "--", false);
        weatherValue = (TextView) weatherColumn.getTag();
        // The weather column starts with the sun icon until the first reading picks the real one.
        weatherIcon = createAnimatedIcon(weatherColumn, IconType.WEATHER_CLEAR);

        card.addView(altitudeColumn);
        card.addView(createDivider());
        card.addView(distanceColumn);
        card.addView(createDivider());
        card.addView(timeColumn);
        card.addView(createDivider());
        card.addView(weatherColumn);

        return card;
    }

    /**
     * Returns a column with a 40dp icon slot, a large value line and a small spaced label. Zero
     * width with weight 1 makes every column in the row equally wide. The value view is returned
     * through the column's tag.
     */
    private LinearLayout createInfoItem(String label, String value, boolean isNumber) {
        LinearLayout item = new LinearLayout(this.context);
        item.setOrientation(LinearLayout.VERTICAL);
        item.setGravity(Gravity.CENTER);
        item.setLayoutParams(new LinearLayout.LayoutParams(0, -1, 1.0f));
        item.setPadding(DisplayUtils.dp(8), DisplayUtils.dp(8), DisplayUtils.dp(8), DisplayUtils.dp(8));
        FrameLayout iconContainer = new FrameLayout(this.context);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(DisplayUtils.dp(40), DisplayUtils.dp(40));
        iconParams.setMargins(0, 0, 0, DisplayUtils.dp(6));
        iconContainer.setLayoutParams(iconParams);
        // createAnimatedIcon finds the slot by this exact tag string, so the two must match.
        iconContainer.setTag("icon_container");
        item.addView(iconContainer);
        TextView valueText = new TextView(this.context);
        valueText.setText(value);
        valueText.setTextColor(COLOR_TITLE);
        valueText.setTextSize(TypedValue.COMPLEX_UNIT_SP, DisplayUtils.sp(20));
        valueText.setTypeface(getCustomTypeface());
        FontCache.applySharpRendering(valueText);

        valueText.setGravity(Gravity.CENTER);
        valueText.setMaxLines(1);
        LinearLayout.LayoutParams valueParams = new LinearLayout.LayoutParams(-2, -2);
        valueParams.setMargins(0, 0, 0, DisplayUtils.dp(4));
        valueText.setLayoutParams(valueParams);
        item.addView(valueText);
        TextView labelText = new TextView(this.context);
        labelText.setText(label);
        // In the dark theme the label uses a fixed translucent white instead of a theme color.
        labelText.setTextColor(AppTheme.isLight() ? AppTheme.textSecondary() : 0xb3ffffff);
        labelText.setTextSize(TypedValue.COMPLEX_UNIT_SP, DisplayUtils.sp(12));
        labelText.setTypeface(getCustomTypeface());
        FontCache.applySharpRendering(labelText);

        labelText.setGravity(Gravity.CENTER);
        labelText.setLetterSpacing(0.1f);
        item.addView(labelText);
        item.setTag(valueText);
        return item;
    }

    /**
     * A 1px-wide, 50dp-tall vertical line with 12dp margins above and below.
     */
    private View createDivider() {
        View divider = new View(this.context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(1, DisplayUtils.dp(50));
        params.setMargins(0, DisplayUtils.dp(12), 0, DisplayUtils.dp(12));
        divider.setLayoutParams(params);
        divider.setBackgroundColor(AppTheme.isLight() ? AppTheme.divider() : 0x30ffffff);
        return divider;
    }

    /**
     * Places a full-size BobbingIconView inside the column's icon slot; returns null if the slot
     * isn't found, and the animator null-checks each icon field for that case.
     */
    private BobbingIconView createAnimatedIcon(LinearLayout column, IconType iconType) {
        FrameLayout iconContainer = (FrameLayout) column.findViewWithTag("icon_container");
        if (iconContainer == null) return null;

        BobbingIconView iconView = new BobbingIconView(this.context);
        FrameLayout.LayoutParams iconParams = new FrameLayout.LayoutParams(-1, -1);
        iconView.setLayoutParams(iconParams);
        iconView.setImageDrawable(createIconDrawable(iconType));
        iconView.setTag(iconType);
        iconContainer.addView(iconView);
        return iconView;
    }

    /**
     * Paints the figure once into a dp(40) square bitmap using the current accent color.
     * Coordinates are fractions of the size, so the figure scales with screen density. Changing
     * the color later requires calling this again.
     */
    private Drawable createIconDrawable(IconType iconType) {
        int size = DisplayUtils.dp(40);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(COLOR_ACCENT);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(DisplayUtils.dp(2));
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);

        float cx = size / 2f;
        float cy = size / 2f;

        switch (iconType) {
            case ALTITUDE:
                // Mountain outline
                Path mountain = new Path();
                mountain.moveTo(size * 0.1f, size * 0.8f);
                mountain.lineTo(size * 0.35f, size * 0.3f);
                mountain.lineTo(size * 0.5f, size * 0.5f);
                mountain.lineTo(size * 0.65f, size * 0.25f);
                mountain.lineTo(size * 0.9f, size * 0.8f);
                canvas.drawPath(mountain, paint);
                break;

            case TIME:
                // Clock face
                canvas.drawCircle(cx, cy, size * 0.35f, paint);
                // Lines ignore the paint style, so the clock hands are still drawn with the 2dp
                // stroke.
                paint.setStyle(Paint.Style.FILL);
                // Hour hand
                canvas.drawLine(cx, cy, cx, cy - size * 0.2f, paint);
                // Minute hand
                canvas.drawLine(cx, cy, cx + size * 0.15f, cy, paint);
                break;

            case DISTANCE:
                // Curved road representing distance
                Paint curvePaint = new Paint(paint);
                curvePaint.setStyle(Paint.Style.STROKE);
                Path curvedRoad = new Path();
                curvedRoad.moveTo(size * 0.3f, size * 0.85f);
                curvedRoad.quadTo(size * 0.3f, size * 0.5f, size * 0.5f, size * 0.4f);
                curvedRoad.quadTo(size * 0.7f, size * 0.3f, size * 0.7f, size * 0.15f);
                canvas.drawPath(curvedRoad, curvePaint);
                // Center dash line
                float[] intervals = {DisplayUtils.dp(3), DisplayUtils.dp(3)};
                // A second pass with 3dp dashes and 3dp gaps over the same path draws the center
                // line of the road.
                curvePaint.setPathEffect(new DashPathEffect(intervals, 0));
                curvePaint.setStrokeWidth(DisplayUtils.dp(1));
                canvas.drawPath(curvedRoad, curvePaint);
                curvePaint.setPathEffect(null);
                break;

            case WEATHER_CLEAR:
                // Sun
                paint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(cx, cy, size * 0.2f, paint);
                paint.setStyle(Paint.Style.STROKE);
                // Eight rays, 45 degrees apart, each running from 0.28 to 0.4 of the size away
                // from the center.
                for (int i = 0; i < 8; i++) {
                    double angle = i * Math.PI * 2 / 8;
                    float x1 = cx + (float) (size * 0.28f * Math.cos(angle));
                    float y1 = cy + (float) (size * 0.28f * Math.sin(angle));
                    float x2 = cx + (float) (size * 0.4f * Math.cos(angle));
                    float y2 = cy + (float) (size * 0.4f * Math.sin(angle));
                    canvas.drawLine(x1, y1, x2, y2, paint);
                }
                break;

            case WEATHER_CLOUD:
                drawCloudIcon(canvas, paint, size);
                break;

            case WEATHER_RAIN:
                // The cloud is drawn into a 0.9-size box, leaving room underneath for drops
                // between 0.7 and 0.85 of the full size.
                drawCloudIcon(canvas, paint, size * 0.9f);
                // Rain drops
                paint.setStrokeWidth(DisplayUtils.dp(2));
                for (int i = 0; i < 3; i++) {
                    // The three drops sit at 0.3, 0.5 and 0.7 of the width, and each slants
                    // slightly to the left.
                    float x = size * (0.3f + i * 0.2f);
                    canvas.drawLine(x, size * 0.7f, x - size * 0.05f, size * 0.85f, paint);
                }
                break;

            case WEATHER_SNOW:
                drawCloudIcon(canvas, paint, size * 0.9f);
                // Snow dots
                paint.setStyle(Paint.Style.FILL);
                for (int i = 0; i < 3; i++) {
                    float x = size * (0.3f + i * 0.2f);
                    canvas.drawCircle(x, size * 0.8f, DisplayUtils.dp(2), paint);
                }
                break;
        }

        return new BitmapDrawable(this.context.getResources(), bitmap);
    }

    /**
     * Draws the upper halves of three ovals as separate contours. The closing lineTo continues
     * from the end of the right puff at (0.85, 0.475) of size down to (0.15, 0.65), so the base is
     * a slanted line. The size argument scales the whole figure inside the canvas.
     */
    private void drawCloudIcon(Canvas canvas, Paint paint, float size) {
        paint.setStyle(Paint.Style.STROKE);
        Path cloud = new Path();
        // Realistic cloud with multiple puffs
        cloud.addArc(size * 0.15f, size * 0.35f, size * 0.5f, size * 0.65f, 180, 180); // Left puff
        cloud.addArc(size * 0.35f, size * 0.2f, size * 0.7f, size * 0.55f, 180, 180); // Middle puff (tallest)
        cloud.addArc(size * 0.5f, size * 0.3f, size * 0.85f, size * 0.65f, 180, 180); // Right puff
        cloud.lineTo(size * 0.15f, size * 0.65f); // Bottom
        canvas.drawPath(cloud, paint);
    }

    private void startIconAnimations() {
        // Calling this while the animator is running does nothing, so refreshView and onResume can
        // call it freely.
        if (iconAnimator != null && iconAnimator.isRunning()) return;

        iconAnimator = ValueAnimator.ofFloat(0f, 1f);
        iconAnimator.setDuration(2000);
        iconAnimator.setRepeatCount(ValueAnimator.INFINITE);
        iconAnimator.setRepeatMode(ValueAnimator.RESTART);
        iconAnimator.setInterpolator(new LinearInterpolator());
        iconAnimator.addUpdateListener(animation -> {
            float value = (float) animation.getAnimatedValue();
            // The animated value runs 0 to 1 over 2000 ms, giving one full sine cycle per period.
            double angle = value * Math.PI * 2;

            // Bobbing animation
            float bob = (float) Math.sin(angle) * DisplayUtils.dp(2);
            float scale = 1f + (float) Math.sin(angle) * 0.05f;

            // The icon fields are read on every frame, so icons replaced by a card rebuild start
            // moving without restarting the animator.
            if (altitudeIcon != null) {
                altitudeIcon.setBobTranslationY(bob);
            }
            if (distanceIcon != null) {
                distanceIcon.setBobTranslationY(-bob);
            }
            if (timeIcon != null) {
                timeIcon.setBobScale(scale);
            }
            if (weatherIcon != null) {
                // Rotation ramps from -2.5 to 2.5 over each period and then jumps back, because
                // the repeat mode is RESTART.
                weatherIcon.setBobRotation(value * 5f - 2.5f);
            }
        });
        iconAnimator.start();
    }

    private void stopIconAnimations() {
        if (iconAnimator != null) {
            // Cancelling and clearing the field means the next start builds a new animator.
            iconAnimator.cancel();
            iconAnimator = null;
        }
    }

    /**
     * Decides whether a new request is due, then runs the request off the main thread and posts
     * the parsed reading back.
     */
    private void fetchWeatherIfNeeded(double latitude, double longitude) {
        long now = System.currentTimeMillis();

        double latDiff = Math.abs(latitude - lastWeatherLat);
        double lonDiff = Math.abs(longitude - lastWeatherLon);
        // A change of more than 0.01 degrees on either axis counts as a move and overrides the
        // time limit.
        boolean locationChanged = latDiff > 0.01 || lonDiff > 0.01;

        // Example: two minutes after the last request, a shift of 0.005 degrees is skipped and a
        // shift of 0.02 degrees is fetched. The first call always runs because lastWeatherFetch
        // starts at 0.
        if (now - lastWeatherFetch < WEATHER_FETCH_INTERVAL && !locationChanged) {
            return;
        }

        lastWeatherLat = latitude;
        lastWeatherLon = longitude;
        lastWeatherFetch = now;

        weatherExecutor.execute(() -> {
            try {
                // Locale.US keeps a dot as the decimal separator whatever the device locale;
                // coordinates are sent with four decimals.
                String urlString = String.format(Locale.US,
                        "https://weather.example/api/weather.php?latitude=%.4f&longitude=%.4f&current=temperature_2m,weather_code&temperature_unit=celsius",
                        latitude, longitude);

                URL url = new URL(urlString);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                // Connecting and reading each give up after 5 s; the resulting exception lands in
                // the catch below.
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);

                int responseCode = conn.getResponseCode();
                // A non-200 response is dropped without a log entry, and the last shown weather
                // stays.
                if (responseCode == 200) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    StringBuilder response = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        response.append(line);
                    }
                    reader.close();

                    // The response must contain a "current" object with temperature_2m and
                    // weather_code; a missing key throws JSONException, which the catch below
                    // logs.
                    JSONObject json = new JSONObject(response.toString());
                    JSONObject current = json.getJSONObject("current");
                    double temp    = current.getDouble("temperature_2m");
                    int weatherCode = current.getInt("weather_code");

                    // The view update is posted to the main looper because this code runs on the
                    // executor thread.
                    mainHandler.post(() -> updateWeatherDisplay(temp, weatherCode));
                }
                conn.disconnect();
            } catch (Exception e) {
                Log.e(TAG, "Failed to fetch weather: " + e.getMessage());
            }
        });
    }

    /**
     * Runs on the main thread. It stores the reading for applyTheme, then writes the converted
     * temperature and swaps the icon.
     */
    private void updateWeatherDisplay(double temp, int weatherCode) {
        hasWeather    = true;
        lastWeatherTemp = temp;
        lastWeatherCodeValue = weatherCode;

        if (weatherValue != null) {
            double displayTemp = UnitUtils.getInstance().convertTemperature(temp);
            String unit = UnitUtils.getInstance().getTemperatureUnit();
            // Example: with a one-character unit, 21.6 becomes "22" plus a space and the unit; the
            // format rounds half up.
            String tempString = String.format(Locale.US, "%.0f", displayTemp) + " " + unit;
            SpannableString spannable = new SpannableString(tempString);
            // The span starts at the space before the unit; for a four-character string with a
            // one-character unit that is index 2, so the space and the unit are drawn at 70
            // percent size.
            int unitStart = tempString.length() - unit.length() - 1;
            spannable.setSpan(
                    new RelativeSizeSpan(0.7f),
                    unitStart, tempString.length(),
                    android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            );
            weatherValue.setText(spannable);
        }

        if (weatherIcon != null) {
            IconType iconType = getWeatherIconType(weatherCode);
            weatherIcon.setImageDrawable(createIconDrawable(iconType));
        }
    }

    /**
     * Codes 0–1 give the sun; 2–3 and 45–48 give the cloud; 51–67, 80–82 and 95–99 give rain;
     * 71–77 and 85–86 give snow.
     */
    private IconType getWeatherIconType(int weatherCode) {
        if (weatherCode == 0 || weatherCode == 1) {
            return IconType.WEATHER_CLEAR;
        } else if (weatherCode >= 2 && weatherCode <= 3) {
            return IconType.WEATHER_CLOUD;
        } else if (weatherCode >= 45 && weatherCode <= 48) {
            return IconType.WEATHER_CLOUD;
        } else if (weatherCode >= 51 && weatherCode <= 67) {
            return IconType.WEATHER_RAIN;
        } else if (weatherCode >= 71 && weatherCode <= 77) {
            return IconType.WEATHER_SNOW;
        } else if (weatherCode >= 80 && weatherCode <= 82) {
            return IconType.WEATHER_RAIN;
        } else if (weatherCode >= 85 && weatherCode <= 86) {
            return IconType.WEATHER_SNOW;
        } else if (weatherCode >= 95 && weatherCode <= 99) {
            return IconType.WEATHER_RAIN;
        }
        // Any code outside those ranges, including negative ones, falls back to the cloud.
        return IconType.WEATHER_CLOUD;
    }

    private Typeface getCustomTypeface() {
        // The bold face is used for titles, values and labels; only message text uses the regular
        // face.
        return FontCache.getBold(this.context);
    }

    private Typeface getRegularTypeface() {
        return FontCache.getRegular(this.context);
    }

    /**
     * Called when app is paused - stop animations
     */
    public void onPause() {
        // Only the animator stops; the permission poll and the executor keep running.
        stopIconAnimations();
    }

    /**
     * Called when app is resumed - start animations if trip info is visible
     */
    public void onResume() {
        // Restarts the icons only while the trip card is visible, matching what refreshView would
        // choose.
        if (tripInfoCard != null && tripInfoCard.getVisibility() == View.VISIBLE) {
            startIconAnimations();
        }
    }

    /**
     * Called when module is destroyed - cleanup resources
     */
    public void onDestroy() {
        // shutdownNow interrupts a request in progress and rejects new tasks, so no trip update
        // with a position may follow this call, or execute throws RejectedExecutionException.
        stopIconAnimations();
        mainHandler.removeCallbacks(permissionChecker);
        weatherExecutor.shutdownNow();
    }

    @Override
    public void applyTheme() {
        // Recolors the simple views in place and rebuilds the views whose colors were copied into
        // them when they were made.
        loadThemeColors();
        if (darkOverlay != null)
            darkOverlay.setBackgroundColor(AppTheme.isLight()
                    ? (0x40000000 | AppTheme.backgroundRgb()) : 0x40000000);
        if (emptyText != null)
            emptyText.setTextColor(0x60000000 | AppTheme.textPrimaryRgb());
        if (permissionOverlay != null && rootLayout != null) {
            // The rebuilt overlay keeps the old visibility and is re-added last, so it still draws
            // above the content.
            boolean wasVisible = permissionOverlay.getVisibility() == View.VISIBLE;
            rootLayout.removeView(permissionOverlay);
            permissionOverlay = createPermissionOverlay();
            permissionOverlay.setVisibility(wasVisible ? View.VISIBLE : View.GONE);
            rootLayout.addView(permissionOverlay);
        }
        if (tripInfoCard != null && notificationsContainer != null) {
            // The old card is detached before it is replaced, so refreshView can attach the new
            // card without a parent conflict.
            boolean infoVisible = tripInfoCard.getVisibility() == View.VISIBLE;
            if (tripInfoCard.getParent() instanceof LinearLayout)
                ((LinearLayout) tripInfoCard.getParent()).removeView(tripInfoCard);
            tripInfoCard = createTripInfoCard();
            tripInfoCard.setVisibility(infoVisible ? View.VISIBLE : View.GONE);
            // Only the weather is replayed; altitude, distance and time show placeholders until
            // the next trip update.
            if (hasWeather) updateWeatherDisplay(lastWeatherTemp, lastWeatherCodeValue);
        }
        // Re-attaches the new card when the list is empty, or rebuilds every row with the reloaded
        // colors.
        refreshView();
    }

    /** Root view of this module. */
    public View getView() { return rootLayout; }
}
