/*
 * Builds and refreshes a four-tile status strip: clock and date, battery level, GPS state with the
 * satellites used in the fix, and internet reachability. The constructor creates the tiles and
 * fills them once. onResume starts three feeds: a one-second tick that re-reads clock, GPS and
 * internet; a battery broadcast receiver; and a GNSS status callback that only stores a count for
 * the next tick. onPause stops all three. Every update writes into the per-tile view arrays, which
 * buildContent recreates whenever the theme changes. All state is read and written on the main
 * looper.
 */
package com.renvaren.dmdplayground.home.views;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.location.GnssStatus;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateFormat;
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
import com.renvaren.dmdplayground.utils.AppTheme;
import com.renvaren.dmdplayground.utils.CheckInternetStatus;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.FontCache;
import com.renvaren.dmdplayground.utils.Themeable;

import java.util.Date;

/**
 * "Useful indicators" row of Home: four tiles with the clock and date, the battery level,
 * the GPS state (with the satellites used in the fix) and whether the internet is reachable.
 * <p>
 * Values are followed between {@link #onResume()} and {@link #onPause()}: a one-second tick for
 * clock and internet, the sticky battery broadcast, and the GNSS status callback.
 * Normal mode shows the tiles side by side, tall mode stacks them.
 */
public class home_indicators implements Themeable {

    private static final String TAG = "HomeIndicators";

    /**
     * Period of the tick that refreshes clock, GPS and internet; battery changes arrive by
     * broadcast instead.
     */
    private static final long TICK_MS = 1000L;
    private static final int ICON_DP = 26;

    /**
     * Indexes into the tiles, icons, values and captions arrays, and the order in which
     * buildContent adds the tiles.
     */
    private static final int TILE_CLOCK = 0;
    private static final int TILE_BATTERY = 1;
    private static final int TILE_GPS = 2;
    private static final int TILE_INTERNET = 3;
    private static final int TILE_COUNT = 4;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final LinearLayout rootLayout;

    /**
     * Parallel arrays filled by buildContent; slot i of each belongs to the same tile, so they
     * must all be rebuilt together.
     */
    private final LinearLayout[] tiles = new LinearLayout[TILE_COUNT];
    private final ImageView[] icons = new ImageView[TILE_COUNT];
    private final TextView[] values = new TextView[TILE_COUNT];
    private final TextView[] captions = new TextView[TILE_COUNT];

    /**
     * Read by buildContent, so a rebuild from applyTheme keeps the current layout and caption
     * visibility.
     */
    private boolean tallMode = false;
    private boolean compactMode = false;
    /**
     * Guards onResume and onPause against double start or stop, and tells the tick whether to
     * reschedule itself.
     */
    private boolean running = false;

    /**
     * -1 means no battery reading yet, and updateBattery then shows "--".
     */
    private int batteryPercent = -1;
    private boolean charging = false;
    /**
     * -1 means no GNSS data, set at start, on onStopped and on unregister; it is written by the
     * GNSS callback and only shown on the next tick.
     */
    private int satellitesUsed = -1;
    private GnssStatus.Callback gnssCallback;

    private int COLOR_TEXT;
    private int COLOR_TEXT_DIM;
    private int COLOR_OK;
    private int COLOR_WARN;
    private int COLOR_OFF;
    private int COLOR_TILE_BG;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            updateClock();
            updateGps();
            updateInternet();
            // Reposts itself only while running, so the chain ends after onPause clears the flag
            // and removes the pending run.
            if (running) mainHandler.postDelayed(this, TICK_MS);
        }
    };

    private final BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            readBattery(intent);
            updateBattery();
        }
    };

    /**
     * Colors must be loaded before buildContent, because the tiles bake them into their
     * backgrounds and text at creation.
     */
    public home_indicators(Context context) {
        this.context = context;
        loadThemeColors();
        rootLayout = new LinearLayout(context);
        rootLayout.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        rootLayout.setPadding(dp(6), dp(6), dp(6), dp(6));
        buildContent();
        updateAll();
    }

    private void loadThemeColors() {
        COLOR_TEXT = AppTheme.dyn(0xFFFFFFFF, AppTheme.textPrimary());
        COLOR_TEXT_DIM = AppTheme.dyn(0xB3FFFFFF, AppTheme.textSecondary());
        COLOR_OK = AppTheme.ok();
        COLOR_WARN = AppTheme.warn();
        COLOR_OFF = AppTheme.danger();
        COLOR_TILE_BG = AppTheme.dyn(0x1AFFFFFF, AppTheme.surfaceVariant());
    }

    public View getView() {
        return rootLayout;
    }

    // ==================== LIFECYCLE ====================

    public void onResume() {
        if (running) return;
        running = true;
        // ACTION_BATTERY_CHANGED is sticky, so registering returns the latest battery intent at
        // once; reading it before updateAll keeps the first frame from showing "--". The
        // application context is used here and in onPause, so both calls target the same
        // registration.
        Intent sticky = context.getApplicationContext().registerReceiver(batteryReceiver,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (sticky != null) readBattery(sticky);
        registerGnss();
        updateAll();
        // The first tick is delayed by one period because updateAll has just refreshed everything.
        mainHandler.postDelayed(tick, TICK_MS);
    }

    public void onPause() {
        if (!running) return;
        running = false;
        mainHandler.removeCallbacks(tick);
        // Unregistering a receiver that is not registered throws IllegalArgumentException, which
        // is swallowed here.
        try {
            context.getApplicationContext().unregisterReceiver(batteryReceiver);
        } catch (IllegalArgumentException ignored) {
            // Not registered.
        }
        unregisterGnss();
    }

    private void registerGnss() {
        // Without fine location permission no callback is registered, so satellitesUsed stays -1
        // and the GPS tile only shows ON or OFF.
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) return;
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) return;
        // Counts the satellites flagged usedInFix on each status update; for example, 9 visible
        // with 5 used stores 5.
        gnssCallback = new GnssStatus.Callback() {
            @Override
            public void onSatelliteStatusChanged(GnssStatus status) {
                int used = 0;
                for (int i = 0; i < status.getSatelliteCount(); i++) {
                    if (status.usedInFix(i)) used++;
                }
                satellitesUsed = used;
            }

            @Override
            public void onStopped() {
                satellitesUsed = -1;
            }
        };
        try {
            // Callbacks are delivered on mainHandler, so satellitesUsed is only touched on the
            // main thread, the same thread as the tick.
            lm.registerGnssStatusCallback(gnssCallback, mainHandler);
        } catch (SecurityException e) {
            Log.w(TAG, "GNSS status not available: " + e.getMessage());
            // Clearing the callback makes unregisterGnss a no-op later.
            gnssCallback = null;
        }
    }

    private void unregisterGnss() {
        if (gnssCallback == null) return;
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (lm != null) lm.unregisterGnssStatusCallback(gnssCallback);
        gnssCallback = null;
        // Reset so a stale satellite count is not shown while the callback is detached.
        satellitesUsed = -1;
    }

    // ==================== MODES ====================

    public void onConfigurationChanged(Configuration newConfig) {
        // 12/24 h and locale may have changed.
        updateAll();
    }

    public void setTallMode(boolean tall) {
        if (tallMode == tall) return;
        tallMode = tall;
        // Only orientations and margins change here; nothing is rebuilt. Each tile's inner
        // orientation flips, so tall mode puts the icon beside the texts instead of above them.
        DisplayUtils.flipStripOrientation(rootLayout, tall);
        for (LinearLayout t : tiles) {
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) t.getLayoutParams();
            lp.setMargins(dp(3), dp(3), dp(3), dp(3));
            t.setLayoutParams(lp);
            t.setOrientation(tall ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        }
    }

    /** Compact: captions hidden. */
    public void setCompactMode(boolean compact) {
        if (compactMode == compact) return;
        compactMode = compact;
        // Only caption visibility changes; values and icons are untouched.
        for (TextView c : captions) c.setVisibility(compact ? View.GONE : View.VISIBLE);
    }

    @Override
    public void applyTheme() {
        loadThemeColors();
        // Rebuild is needed because every view holds colors copied at creation; updateAll then
        // refills the freshly built, empty views.
        buildContent();
        updateAll();
    }

    // ==================== BUILDING ====================

    private void buildContent() {
        rootLayout.removeAllViews();
        rootLayout.setOrientation(tallMode ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        // Resource id 0 marks the clock tile, which has no icon; its ImageView is created but
        // hidden, so the arrays keep one entry per tile.
        int[] iconRes = {0, R.drawable.ic_battery, R.drawable.ic_gps, R.drawable.ic_cloud};
        for (int i = 0; i < TILE_COUNT; i++) {
            LinearLayout tile = new LinearLayout(context);
            tile.setOrientation(tallMode ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
            tile.setGravity(Gravity.CENTER);
            tile.setPadding(dp(6), dp(6), dp(6), dp(6));
            GradientDrawable bg = new GradientDrawable();
            bg.setCornerRadius(dp(12));
            bg.setColor(COLOR_TILE_BG);
            tile.setBackground(bg);
            // Each tile gets weight 1 along the strip axis with zero size on that axis, so the
            // four tiles share the length equally.
            LinearLayout.LayoutParams lp = tallMode
                    ? new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f)
                    : new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
            lp.setMargins(dp(3), dp(3), dp(3), dp(3));
            rootLayout.addView(tile, lp);
            tiles[i] = tile;

            ImageView icon = new ImageView(context);
            if (iconRes[i] != 0) {
                icon.setImageResource(iconRes[i]);
                icon.setColorFilter(COLOR_TEXT_DIM, PorterDuff.Mode.SRC_IN);
            } else {
                icon.setVisibility(View.GONE);
            }
            icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
            LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(dp(ICON_DP), dp(ICON_DP));
            iconLp.setMargins(dp(2), dp(2), dp(2), dp(2));
            tile.addView(icon, iconLp);
            icons[i] = icon;

            LinearLayout texts = new LinearLayout(context);
            texts.setOrientation(LinearLayout.VERTICAL);
            texts.setGravity(Gravity.CENTER);
            tile.addView(texts);

            TextView value = new TextView(context);
            value.setTextColor(COLOR_TEXT);
            // The clock value uses a larger size (24) than the other tiles (20).
            value.setTextSize(TypedValue.COMPLEX_UNIT_SP, DisplayUtils.sp(i == TILE_CLOCK ? 24 : 20));
            value.setTypeface(FontCache.getBold(context));
            FontCache.applySharpRendering(value);
            value.setGravity(Gravity.CENTER);
            value.setMaxLines(1);
            texts.addView(value);
            values[i] = value;

            TextView caption = new TextView(context);
            caption.setTextColor(COLOR_TEXT_DIM);
            caption.setTextSize(TypedValue.COMPLEX_UNIT_SP, DisplayUtils.sp(13));
            caption.setTypeface(FontCache.getRegular(context));
            FontCache.applySharpRendering(caption);
            caption.setGravity(Gravity.CENTER);
            caption.setMaxLines(1);
            // Respects compactMode so a rebuild keeps captions hidden when compact.
            caption.setVisibility(compactMode ? View.GONE : View.VISIBLE);
            texts.addView(caption);
            captions[i] = caption;
        }
    }

    // ==================== VALUES ====================

    private void updateAll() {
        updateClock();
        updateBattery();
        updateGps();
        updateInternet();
    }

    private void updateClock() {
        Date now = new Date();
        values[TILE_CLOCK].setText(DateFormat.getTimeFormat(context).format(now));
        captions[TILE_CLOCK].setText(DateFormat.format("EEE d MMM", now));
    }

    private void readBattery(Intent intent) {
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        // Percent is level scaled to 100 and rounded; for example level 45 with scale 50 gives 90.
        // A missing level or a non-positive scale gives -1.
        batteryPercent = level >= 0 && scale > 0 ? Math.round(level * 100f / scale) : -1;
        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // A full battery counts as charging, so it gets the charging caption and green icon.
        charging = status == BatteryManager.BATTERY_STATUS_CHARGING
                || status == BatteryManager.BATTERY_STATUS_FULL;
    }

    private void updateBattery() {
        if (batteryPercent < 0) {
            values[TILE_BATTERY].setText("--");
            values[TILE_BATTERY].setTextColor(COLOR_TEXT);
        } else {
            values[TILE_BATTERY].setText(batteryPercent + "%");
            // Color rule: charging or above 20% uses normal text, 11 to 20% warn, 10% or less the
            // danger color; for example 15% unplugged is warn, and 5% while charging is normal.
            values[TILE_BATTERY].setTextColor(charging || batteryPercent > 20 ? COLOR_TEXT
                    : batteryPercent > 10 ? COLOR_WARN : COLOR_OFF);
        }
        captions[TILE_BATTERY].setText(charging ? "Charging" : "Battery");
        icons[TILE_BATTERY].setColorFilter(charging ? COLOR_OK : COLOR_TEXT_DIM, PorterDuff.Mode.SRC_IN);
    }

    private void updateGps() {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // The provider-enabled check runs on every tick, so turning GPS off in settings shows OFF
        // within about a second even while satellitesUsed is stale.
        boolean enabled = lm != null && lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (!enabled) {
            values[TILE_GPS].setText("OFF");
            values[TILE_GPS].setTextColor(COLOR_OFF);
        } else if (satellitesUsed > 0) {
            values[TILE_GPS].setText(String.valueOf(satellitesUsed));
            // Four or more satellites in the fix is shown as OK, one to three as warn; zero falls
            // through to plain ON.
            values[TILE_GPS].setTextColor(satellitesUsed >= 4 ? COLOR_OK : COLOR_WARN);
        } else {
            values[TILE_GPS].setText("ON");
            values[TILE_GPS].setTextColor(COLOR_TEXT);
        }
        captions[TILE_GPS].setText(enabled && satellitesUsed > 0 ? "Satellites" : "GPS");
    }

    private void updateInternet() {
        // Polled on every tick, so the tile lags real changes by up to one second.
        boolean online = CheckInternetStatus.isConnected(context);
        values[TILE_INTERNET].setText(online ? "Online" : "Offline");
        values[TILE_INTERNET].setTextColor(online ? COLOR_OK : COLOR_TEXT_DIM);
        captions[TILE_INTERNET].setText("Internet");
    }

    private static int dp(int v) {
        return DisplayUtils.dp(v);
    }
}
