/*
 * Shows the phone's active media session (artwork, title, artist) and drives it through previous,
 * play/pause and next buttons. Reading other apps' sessions needs notification access, which is
 * checked on every refresh. While resumed, a sessions listener and a per-controller callback both
 * funnel into pickController or bindController on the main handler. pickController chooses one
 * session, setController moves the callback registration onto it, and bindController repaints the
 * views and reports title, artist and playing state to the optional MediaListener. Layout, compact
 * and theme changes rebuild every view and then bind again, because buildContent creates empty
 * views.
 */
package com.renvaren.dmdplayground.home.views;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvaren.dmdplayground.R;
import com.renvaren.dmdplayground.services.NotificationListenerService;
import com.renvaren.dmdplayground.utils.AppTheme;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.FontCache;
import com.renvaren.dmdplayground.utils.NotificationAccess;
import com.renvaren.dmdplayground.utils.RestrictedSettings;
import com.renvaren.dmdplayground.utils.Themeable;

import java.util.List;

/**
 * Media player row of Home: what the phone's active media session is playing (artwork or the
 * player app's icon, title, artist) with previous / play-pause / next.
 * <p>
 * Media sessions of other apps can only be read by an app holding notification access, through
 * its {@link NotificationListenerService}. Without access the card says so and a tap opens the
 * system page where it is granted. A tap on the texts opens the player app.
 * <p>
 * Sessions are followed between {@link #onResume()} and {@link #onPause()}.
 */
public class media_player implements Themeable {

    private static final String TAG = "MediaPlayer";

    /** Told whenever what plays changes; the host mirrors it on the map and minimal dashboard. */
    public interface MediaListener {
        /**
         * title and artist are null when there is no access, no session or no metadata for them;
         * playing is false in those cases.
         */
        void onMediaChanged(String title, String artist, boolean playing);
    }

    private static final int ART_DP = 64;
    private static final int ART_COMPACT_DP = 44;
    /**
     * With the 10dp padding set in createControl, a 44dp button leaves a 24dp icon area, the size
     * the icon bitmaps are drawn at.
     */
    private static final int CONTROL_DP = 44;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final LinearLayout rootLayout;
    /**
     * Recreated by every buildContent; bindController reads these fields, so it must run after
     * each rebuild.
     */
    private LinearLayout controlsRow;
    private LinearLayout infoColumn;
    private ImageView artView;
    private TextView titleView;
    private TextView artistView;
    private ImageView playPauseButton;

    /**
     * May be null if the system service is missing; every use checks for that.
     */
    private MediaSessionManager sessionManager;
    /**
     * The session currently shown. controllerCallback is registered only on this controller, and
     * only setController changes it.
     */
    private MediaController controller;
    private MediaListener mediaListener;
    /**
     * True only after addOnActiveSessionsChangedListener succeeded, so stopListening never removes
     * a listener that was not added.
     */
    private boolean listening = false;
    private boolean tallMode = false;
    private boolean compactMode = false;

    private int COLOR_TEXT;
    private int COLOR_TEXT_DIM;
    private int COLOR_BUTTON_BG;

    /**
     * Posting through mainHandler moves pickController and the views it touches onto the main
     * thread, after the system callback returns.
     */
    private final MediaSessionManager.OnActiveSessionsChangedListener sessionsListener =
            controllers -> mainHandler.post(() -> pickController(controllers));

    private final MediaController.Callback controllerCallback = new MediaController.Callback() {
        @Override
        public void onPlaybackStateChanged(PlaybackState state) {
            // Playback and metadata changes only repaint; the controller choice stays the same.
            mainHandler.post(media_player.this::bindController);
        }

        @Override
        public void onMetadataChanged(MediaMetadata metadata) {
            mainHandler.post(media_player.this::bindController);
        }

        @Override
        public void onSessionDestroyed() {
            // The dead session is dropped first, then the active list is queried again so another
            // playing app can take over.
            mainHandler.post(() -> {
                setController(null);
                refreshSessions();
            });
        }
    };

    public media_player(Context context) {
        this.context = context;
        this.sessionManager = (MediaSessionManager) context.getSystemService(Context.MEDIA_SESSION_SERVICE);
        loadThemeColors();
        rootLayout = new LinearLayout(context);
        rootLayout.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        rootLayout.setPadding(dp(12), dp(8), dp(12), dp(8));
        buildContent();
        // No controller is set yet, so this first bind shows either the no-access message or the
        // no-media message.
        bindController();
    }

    private void loadThemeColors() {
        COLOR_TEXT = AppTheme.dyn(0xFFFFFFFF, AppTheme.textPrimary());
        COLOR_TEXT_DIM = AppTheme.dyn(0xB3FFFFFF, AppTheme.textSecondary());
        COLOR_BUTTON_BG = AppTheme.dyn(0x1AFFFFFF, AppTheme.surfaceVariant());
    }

    public View getView() {
        return rootLayout;
    }

    public void setMediaListener(MediaListener listener) {
        this.mediaListener = listener;
    }

    // ==================== LIFECYCLE ====================

    public void onResume() {
        // Listening starts before the first query so a session change in between is still
        // delivered; both silently do nothing without notification access, and the next onResume
        // retries.
        startListening();
        refreshSessions();
    }

    public void onPause() {
        stopListening();
    }

    public void onDestroy() {
        stopListening();
        setController(null);
        // Removes any pending posted binds or picks so none run on a torn-down card.
        mainHandler.removeCallbacksAndMessages(null);
    }

    private void startListening() {
        if (listening || sessionManager == null || !NotificationAccess.isGranted(context)) return;
        try {
            // The listener component must be the app's notification listener; the system checks
            // its access and throws SecurityException otherwise, in which case listening stays
            // false.
            sessionManager.addOnActiveSessionsChangedListener(sessionsListener, listenerComponent(), mainHandler);
            listening = true;
        } catch (SecurityException e) {
            Log.w(TAG, "No access to media sessions: " + e.getMessage());
        }
    }

    private void stopListening() {
        if (!listening || sessionManager == null) return;
        sessionManager.removeOnActiveSessionsChangedListener(sessionsListener);
        listening = false;
    }

    private void refreshSessions() {
        // Clearing the controller lets bindController show the no-access text instead of a stale
        // session.
        if (sessionManager == null || !NotificationAccess.isGranted(context)) {
            setController(null);
            return;
        }
        try {
            pickController(sessionManager.getActiveSessions(listenerComponent()));
        } catch (SecurityException e) {
            Log.w(TAG, "No access to media sessions: " + e.getMessage());
            setController(null);
        }
    }

    private ComponentName listenerComponent() {
        return new ComponentName(context, NotificationListenerService.class);
    }

    /** The playing session wins; otherwise the most recent one (the list is newest first). */
    private void pickController(List<MediaController> controllers) {
        MediaController pick = null;
        if (controllers != null) {
            for (MediaController c : controllers) {
                PlaybackState st = c.getPlaybackState();
                if (st != null && st.getState() == PlaybackState.STATE_PLAYING) {
                    pick = c;
                    break;
                }
            }
            if (pick == null && !controllers.isEmpty()) pick = controllers.get(0);
        }
        setController(pick);
    }

    private void setController(MediaController next) {
        // Same session token means the same session: the existing callback registration is kept,
        // avoiding a second registration, and the views are only refreshed.
        if (controller != null && next != null
                && controller.getSessionToken().equals(next.getSessionToken())) {
            bindController();
            return;
        }
        // The callback moves from the old controller to the new one, so at most one controller
        // reports to this card.
        if (controller != null) controller.unregisterCallback(controllerCallback);
        controller = next;
        if (controller != null) controller.registerCallback(controllerCallback, mainHandler);
        bindController();
    }

    // ==================== CONTROLS ====================

    public boolean isPlaying() {
        // Only STATE_PLAYING counts; buffering, paused or no state are all treated as not playing,
        // so playPause then sends play.
        PlaybackState st = controller != null ? controller.getPlaybackState() : null;
        return st != null && st.getState() == PlaybackState.STATE_PLAYING;
    }

    public void playPause() {
        if (controller == null) return;
        if (isPlaying()) controller.getTransportControls().pause();
        else controller.getTransportControls().play();
    }

    public void skipToNext() {
        if (controller != null) controller.getTransportControls().skipToNext();
    }

    public void skipToPrevious() {
        if (controller != null) controller.getTransportControls().skipToPrevious();
    }

    /** Opens the player app of the current session, or the notification-access page. */
    private void onInfoTap() {
        // Without access the info tap opens the system notification-access page instead of a
        // player.
        if (!NotificationAccess.isGranted(context)) {
            RestrictedSettings.openNotificationAccess(context);
            return;
        }
        if (controller == null) return;
        PackageManager pm = context.getPackageManager();
        Intent launch = pm.getLaunchIntentForPackage(controller.getPackageName());
        // Packages with no launcher activity give no intent and the tap does nothing.
        if (launch == null) return;
        // NEW_TASK is required when starting an activity from a context that is not an Activity.
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(launch);
        } catch (Exception e) {
            Log.w(TAG, "Cannot open " + controller.getPackageName() + ": " + e.getMessage());
        }
    }

    // ==================== MODES ====================

    public void setTallMode(boolean tall) {
        if (tallMode == tall) return;
        tallMode = tall;
        // A mode change rebuilds all views, so the bind right after refills them.
        buildContent();
        bindController();
    }

    /** Compact: smaller artwork, no artist line. */
    public void setCompactMode(boolean compact) {
        if (compactMode == compact) return;
        compactMode = compact;
        // Compact shrinks the artwork and title; the artist line itself is hidden by
        // bindController, except for the no-access hint.
        buildContent();
        bindController();
    }

    @Override
    public void applyTheme() {
        loadThemeColors();
        buildContent();
        bindController();
    }

    // ==================== BUILDING ====================

    /** Normal: artwork | texts | controls in one row. Tall: stacked and centred. */
    private void buildContent() {
        rootLayout.removeAllViews();
        rootLayout.setOrientation(tallMode ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        rootLayout.setGravity(Gravity.CENTER);

        // Artwork is 44dp in compact mode and 64dp otherwise.
        int artSize = dp(compactMode ? ART_COMPACT_DP : ART_DP);
        artView = new ImageView(context);
        artView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        artView.setClipToOutline(true);
        GradientDrawable artBg = new GradientDrawable();
        artBg.setCornerRadius(dp(10));
        artBg.setColor(COLOR_BUTTON_BG);
        artView.setBackground(artBg);
        LinearLayout.LayoutParams artLp = new LinearLayout.LayoutParams(artSize, artSize);
        // The gap goes on the side facing the next view: below in the stacked layout, to the right
        // in the row.
        if (tallMode) artLp.bottomMargin = dp(8);
        else artLp.rightMargin = dp(12);
        rootLayout.addView(artView, artLp);

        infoColumn = new LinearLayout(context);
        infoColumn.setOrientation(LinearLayout.VERTICAL);
        infoColumn.setGravity(tallMode ? Gravity.CENTER_HORIZONTAL : Gravity.CENTER_VERTICAL);
        infoColumn.setClickable(true);
        infoColumn.setOnClickListener(v -> onInfoTap());
        DisplayUtils.applyTapFeedback(infoColumn);
        // In the row, weight 1 with zero width lets the texts take whatever width the artwork and
        // controls leave.
        LinearLayout.LayoutParams infoLp = tallMode
                ? new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                : new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        rootLayout.addView(infoColumn, infoLp);

        titleView = new TextView(context);
        titleView.setTextColor(COLOR_TEXT);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, DisplayUtils.sp(compactMode ? 16 : 18));
        titleView.setTypeface(FontCache.getBold(context));
        FontCache.applySharpRendering(titleView);
        titleView.setMaxLines(1);
        // Long titles are cut to one line with a trailing ellipsis.
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setGravity(tallMode ? Gravity.CENTER : Gravity.START);
        infoColumn.addView(titleView);

        artistView = new TextView(context);
        artistView.setTextColor(COLOR_TEXT_DIM);
        artistView.setTextSize(TypedValue.COMPLEX_UNIT_SP, DisplayUtils.sp(15));
        artistView.setTypeface(FontCache.getRegular(context));
        FontCache.applySharpRendering(artistView);
        artistView.setMaxLines(1);
        artistView.setEllipsize(TextUtils.TruncateAt.END);
        artistView.setGravity(tallMode ? Gravity.CENTER : Gravity.START);
        infoColumn.addView(artistView);

        controlsRow = new LinearLayout(context);
        controlsRow.setOrientation(LinearLayout.HORIZONTAL);
        controlsRow.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams ctrlLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (tallMode) ctrlLp.topMargin = dp(10);
        else ctrlLp.leftMargin = dp(8);
        rootLayout.addView(controlsRow, ctrlLp);

        controlsRow.addView(createControl(drawSkipIcon(false), v -> skipToPrevious()));
        // The play/pause button is kept in a field so bindController can swap its icon between
        // play and pause.
        playPauseButton = createControl(drawPlayIcon(), v -> playPause());
        controlsRow.addView(playPauseButton);
        controlsRow.addView(createControl(drawSkipIcon(true), v -> skipToNext()));
    }

    private ImageView createControl(Drawable icon, View.OnClickListener onClick) {
        ImageView b = new ImageView(context);
        b.setImageDrawable(icon);
        b.setScaleType(ImageView.ScaleType.FIT_CENTER);
        b.setPadding(dp(10), dp(10), dp(10), dp(10));
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.OVAL);
        bg.setColor(COLOR_BUTTON_BG);
        b.setBackground(bg);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(CONTROL_DP), dp(CONTROL_DP));
        lp.setMargins(dp(4), 0, dp(4), 0);
        b.setLayoutParams(lp);
        b.setClickable(true);
        b.setOnClickListener(onClick);
        DisplayUtils.applyTapFeedback(b);
        return b;
    }

    /** Shows the current session (or why there is none) and tells the media listener. */
    private void bindController() {
        // Guards a call made before the views exist.
        if (titleView == null) return;
        String title = null;
        String artist = null;
        boolean playing = false;

        // Three states in order: no access, no session, then a real session. Only the last fills
        // title, artist and playing, so the listener gets nulls and false otherwise.
        if (!NotificationAccess.isGranted(context)) {
            titleView.setText(R.string.media_no_notification_access);
            artistView.setText(R.string.notifications_grant_permission);
            // Shown even in compact mode, so the grant hint is never hidden.
            artistView.setVisibility(View.VISIBLE);
            artView.setImageDrawable(null);
            // Dimmed controls stay clickable; with no controller the transport methods return
            // without acting.
            controlsRow.setAlpha(0.45f);
        } else if (controller == null) {
            titleView.setText(R.string.media_no_media);
            artistView.setText(R.string.media_no_media_playing);
            artistView.setVisibility(compactMode ? View.GONE : View.VISIBLE);
            artView.setImageDrawable(null);
            controlsRow.setAlpha(0.45f);
        } else {
            MediaMetadata md = controller.getMetadata();
            if (md != null) {
                title = md.getString(MediaMetadata.METADATA_KEY_TITLE);
                artist = md.getString(MediaMetadata.METADATA_KEY_ARTIST);
                // Falls back to the album artist when the track artist is empty.
                if (TextUtils.isEmpty(artist)) artist = md.getString(MediaMetadata.METADATA_KEY_ALBUM_ARTIST);
            }
            playing = isPlaying();
            titleView.setText(TextUtils.isEmpty(title)
                    ? context.getString(R.string.media_unknown) : title);
            if (TextUtils.isEmpty(artist)) {
                // With no artist the second line suggests opening the app; the listener still gets
                // the null or empty artist.
                artistView.setText(R.string.media_open_app);
            } else {
                artistView.setText(artist);
            }
            artistView.setVisibility(compactMode ? View.GONE : View.VISIBLE);
            Bitmap art = null;
            if (md != null) {
                // Artwork preference: album art, then general art, then the player app's launcher
                // icon, then nothing.
                art = md.getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART);
                if (art == null) art = md.getBitmap(MediaMetadata.METADATA_KEY_ART);
            }
            if (art != null) {
                artView.setImageBitmap(art);
            } else {
                try {
                    artView.setImageDrawable(context.getPackageManager()
                            .getApplicationIcon(controller.getPackageName()));
                } catch (PackageManager.NameNotFoundException e) {
                    artView.setImageDrawable(null);
                }
            }
            controlsRow.setAlpha(1f);
        }
        // Icons are redrawn on every bind, so they pick up the current COLOR_TEXT after a theme
        // change.
        playPauseButton.setImageDrawable(playing ? drawPauseIcon() : drawPlayIcon());
        // Called after every bind, including repeated ones for the same track, so listeners may
        // see the same values more than once.
        if (mediaListener != null) mediaListener.onMediaChanged(title, artist, playing);
    }

    // ==================== ICONS ====================

    private Paint iconPaint() {
        // Solid fill in the primary text color, shared by all transport icons.
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(COLOR_TEXT);
        p.setStyle(Paint.Style.FILL);
        return p;
    }

    private Drawable drawPlayIcon() {
        // Icons are drawn into square bitmaps 24dp wide, matching the button's inner area.
        int s = dp(24);
        Bitmap bmp = Bitmap.createBitmap(s, s, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        Path tri = new Path();
        // The triangle spans 28% to 82% of the width and 18% to 82% of the height, pointing right.
        tri.moveTo(s * 0.28f, s * 0.18f);
        tri.lineTo(s * 0.82f, s * 0.5f);
        tri.lineTo(s * 0.28f, s * 0.82f);
        tri.close();
        c.drawPath(tri, iconPaint());
        return new BitmapDrawable(context.getResources(), bmp);
    }

    private Drawable drawPauseIcon() {
        int s = dp(24);
        Bitmap bmp = Bitmap.createBitmap(s, s, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        Paint p = iconPaint();
        // Bars are 18% of the width, so they sit at 24% to 42% and 58% to 76%, with corner radius
        // a third of the bar width.
        float w = s * 0.18f;
        c.drawRoundRect(s * 0.24f, s * 0.18f, s * 0.24f + w, s * 0.82f, w / 3, w / 3, p);
        c.drawRoundRect(s * 0.76f - w, s * 0.18f, s * 0.76f, s * 0.82f, w / 3, w / 3, p);
        return new BitmapDrawable(context.getResources(), bmp);
    }

    /** Triangle and bar; {@code next} points right, otherwise left (previous). */
    private Drawable drawSkipIcon(boolean next) {
        int s = dp(24);
        Bitmap bmp = Bitmap.createBitmap(s, s, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        if (!next) {
            // Mirroring around the center lets the previous icon reuse the next icon's path,
            // flipped to point left.
            c.scale(-1f, 1f, s / 2f, s / 2f);
        }
        Paint p = iconPaint();
        Path tri = new Path();
        tri.moveTo(s * 0.22f, s * 0.2f);
        tri.lineTo(s * 0.66f, s * 0.5f);
        tri.lineTo(s * 0.22f, s * 0.8f);
        tri.close();
        c.drawPath(tri, p);
        // The bar sits just after the triangle tip (66%), from 68% to 78% of the width.
        c.drawRect(s * 0.68f, s * 0.2f, s * 0.78f, s * 0.8f, p);
        return new BitmapDrawable(context.getResources(), bmp);
    }

    private static int dp(int v) {
        return DisplayUtils.dp(v);
    }
}
