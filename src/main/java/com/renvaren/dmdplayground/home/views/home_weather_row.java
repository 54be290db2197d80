package com.renvaren.dmdplayground.home.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.FontCache;
import com.renvaren.dmdplayground.utils.Themeable;
import com.renvaren.dmdplayground.utils.UnitUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Horizontal weather row: a condition icon drawn by {@link WeatherIconView}, the place name, the
 * big current temperature (converted to the preferred unit) and the condition description, an
 * hourly forecast strip, and a column with the day high/low, humidity and sunset.
 *
 * <p>Data is read from the {@code WeatherDetailData} prefs ({@code temperature},
 * {@code weather_code}, {@code is_night}, {@code fetch_time}, ...) and converted for display via
 * {@link UnitUtils}.
 *
 * <p>{@link #setCompactMode} hides the stat column and the hourly strip.
 *
 * <p>{@link #setTallMode} flips the content row and the forecast strip upright.
 */
public class home_weather_row implements Themeable {

    public interface Listener {
        void onTap();
    }

    private static final String PREFS = "WeatherDetailData";

    // Palette. COLOR_TEXT keeps the vivid white for the big temperature.
    private static final int COLOR_TEXT      = 0xFFFFFFFF;
    private static final int COLOR_SECONDARY = 0xCCFFFFFF; // 80%
    private static final int COLOR_FAINT     = 0x99FFFFFF; // 60%
    private static final int COLOR_HI        = 0xFFFF8A5C; // warm tint for the day high
    private static final int COLOR_LO        = 0xFF6FB6FF; // cool tint for the day low

    // The backdrop gradient is darkened by this factor so the white text stays readable.
    private static final float BG_DARKEN = 0.70f;

    private final Context context;
    private final SharedPreferences prefs;

    private final FrameLayout rootLayout;
    private final GradientDrawable background;
    private final LinearLayout contentRow;  // icon + text block + forecast strip + stat column
    private final LinearLayout forecastStrip; // hourly forecast cards
    private final LinearLayout statColumn;
    private final WeatherIconView iconView;
    private final TextView tempText;
    private final TextView conditionText;
    private final TextView locationText; // place name, above the temperature
    private final TextView hiText;
    private final TextView loText;
    private final TextView humidityText;
    private final TextView sunsetText;
    private final TextView emptyText;

    private Listener listener;
    private boolean compactMode = false;
    private boolean tallMode = false;

    public home_weather_row(Context ctx) {
        this.context = ctx;
        this.prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);

        // Root with a rounded top-left -> bottom-right gradient backdrop.
        rootLayout = new FrameLayout(ctx);
        rootLayout.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        background = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                gradientColors(-1, false));
        background.setCornerRadius(DisplayUtils.dp(12));
        rootLayout.setBackground(background);

        // Content row: icon on the left, then the temperature block, forecast strip and stat column.
        contentRow = new LinearLayout(ctx);
        contentRow.setOrientation(LinearLayout.HORIZONTAL);
        contentRow.setGravity(Gravity.CENTER_VERTICAL);
        contentRow.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        int pad = DisplayUtils.dp(14);
        contentRow.setPadding(pad, DisplayUtils.dp(8), pad, DisplayUtils.dp(8));
        rootLayout.addView(contentRow);

        iconView = new WeatherIconView(ctx);
        LinearLayout.LayoutParams iconParams =
                new LinearLayout.LayoutParams(DisplayUtils.dp(52), DisplayUtils.dp(52));
        iconParams.rightMargin = DisplayUtils.dp(14);
        iconParams.gravity = Gravity.CENTER_VERTICAL;
        iconView.setLayoutParams(iconParams);
        contentRow.addView(iconView);

        // Place name, big temperature with its unit, and the condition word, stacked vertically.
        LinearLayout textBlock = new LinearLayout(ctx);
        textBlock.setOrientation(LinearLayout.VERTICAL);
        textBlock.setGravity(Gravity.CENTER_VERTICAL);
        // Capped so a long place name or condition can't take over the row.
        int textMaxWidth = DisplayUtils.dp(150);
        locationText = new TextView(ctx);
        locationText.setTextColor(COLOR_SECONDARY);
        locationText.setTextSize(TypedValue.COMPLEX_UNIT_SP, DisplayUtils.sp(15f));
        locationText.setTypeface(FontCache.getRegular(ctx));
        FontCache.applySharpRendering(locationText);
        locationText.setSingleLine(true);
        locationText.setEllipsize(TextUtils.TruncateAt.END);
        locationText.setMaxWidth(textMaxWidth);
        locationText.setIncludeFontPadding(false);
        textBlock.addView(locationText);

        tempText = new TextView(ctx);
        tempText.setTextColor(COLOR_TEXT);
        tempText.setTextSize(TypedValue.COMPLEX_UNIT_SP, DisplayUtils.sp(42f));
        tempText.setTypeface(FontCache.getBold(ctx));
        FontCache.applySharpRendering(tempText);
        tempText.setSingleLine(true);
        tempText.setIncludeFontPadding(false);
        textBlock.addView(tempText);

        conditionText = new TextView(ctx);
        conditionText.setTextColor(COLOR_SECONDARY);
        conditionText.setTextSize(TypedValue.COMPLEX_UNIT_SP, DisplayUtils.sp(16f));
        conditionText.setTypeface(FontCache.getRegular(ctx));
        FontCache.applySharpRendering(conditionText);
        conditionText.setSingleLine(true);
        conditionText.setEllipsize(TextUtils.TruncateAt.END);
        conditionText.setMaxWidth(textMaxWidth);
        conditionText.setIncludeFontPadding(false);
        textBlock.addView(conditionText);
        contentRow.addView(textBlock);

        // Hourly forecast, filled from the cached hourly data (refreshFromCache).
        forecastStrip = new LinearLayout(ctx);
        forecastStrip.setOrientation(LinearLayout.HORIZONTAL);
        forecastStrip.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams forecastParams = new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.MATCH_PARENT, 1f);
        // With zero width and weight 1, the strip takes whatever width the icon, text block and
        // stat column leave.
        forecastParams.setMargins(DisplayUtils.dp(26), 0, DisplayUtils.dp(8), 0);
        forecastStrip.setLayoutParams(forecastParams);
        contentRow.addView(forecastStrip);

        // High/low + the secondary stats (humidity, sunset), right-aligned.
        statColumn = new LinearLayout(ctx);
        statColumn.setOrientation(LinearLayout.VERTICAL);
        statColumn.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        statColumn.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        hiText = chip("", COLOR_HI);
        hiText.setGravity(Gravity.END);
        statColumn.addView(hiText);
        loText = chip("", COLOR_LO);
        loText.setGravity(Gravity.END);
        ((LinearLayout.LayoutParams) loText.getLayoutParams()).topMargin = DisplayUtils.dp(2);
        statColumn.addView(loText);
        humidityText = new TextView(ctx);
        styleMeta(humidityText);
        humidityText.setGravity(Gravity.END);
        ((LinearLayout.LayoutParams) humidityText.getLayoutParams()).topMargin = DisplayUtils.dp(4);
        statColumn.addView(humidityText);
        sunsetText = new TextView(ctx);
        styleMeta(sunsetText);
        sunsetText.setGravity(Gravity.END);
        ((LinearLayout.LayoutParams) sunsetText.getLayoutParams()).topMargin = DisplayUtils.dp(3);
        statColumn.addView(sunsetText);
        contentRow.addView(statColumn);

        // Empty state, shown instead of the content row when no weather data has been written yet.
        emptyText = new TextView(ctx);
        emptyText.setText("Weather not available yet");
        emptyText.setTextColor(COLOR_SECONDARY);
        emptyText.setTextSize(TypedValue.COMPLEX_UNIT_SP, DisplayUtils.sp(16f));
        emptyText.setTypeface(FontCache.getRegular(ctx));
        FontCache.applySharpRendering(emptyText);
        emptyText.setGravity(Gravity.CENTER);
        emptyText.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        emptyText.setVisibility(View.GONE);
        rootLayout.addView(emptyText);

        // Whole row is the tap target.
        rootLayout.setClickable(true);
        DisplayUtils.applyTapFeedback(rootLayout);
        rootLayout.setOnClickListener(v -> {
            // With no listener set, taps still give feedback but do nothing else.
            if (listener != null) listener.onTap();
        });

        // Pick up fresh prefs every time the row is attached to a window.
        rootLayout.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View v) {
                // Prefs may have changed while detached, so each attach repaints from them.
                refreshFromCache();
            }
            @Override public void onViewDetachedFromWindow(View v) {}
        });

        refreshFromCache();
    }

    public void setListener(Listener l) { this.listener = l; }

    public View getView() { return rootLayout; }

    @Override
    public void applyTheme() {
        refreshFromCache();
    }

    /** Reads the weather prefs and paints the row, or shows the empty state if nothing's there yet. */
    public void refreshFromCache() {
        if (!prefs.contains("fetch_time")) {
            contentRow.setVisibility(View.GONE);
            emptyText.setVisibility(View.VISIBLE);
            return;
        }
        contentRow.setVisibility(View.VISIBLE);
        emptyText.setVisibility(View.GONE);

        double tempC = prefs.getFloat("temperature", 0f);
        // Prefer the daily code; fall back to the current weather code.
        int code = prefs.getInt("daily_code", prefs.getInt("weather_code", -1));
        boolean isNight = prefs.getBoolean("is_night", false);
        String location = prefs.getString("location_name", "");
        // NaN is the "absent" marker for high and low. A stored value of 0 is still shown, because
        // only NaN hides the chip.
        float highC = prefs.getFloat("max_temp", Float.NaN);
        float lowC = prefs.getFloat("min_temp", Float.NaN);
        // -1 means absent, so a real 0% humidity is still displayed.
        int humidity = prefs.getInt("humidity", -1);
        String sunset = prefs.getString("sunset", "");

        background.setColors(gradientColors(code, isNight));
        iconView.setCondition(code, isNight);
        UnitUtils u = UnitUtils.getInstance();
        tempText.setText(bigTemp(u, tempC));
        conditionText.setText(conditionText(code));
        locationText.setText(location != null ? location : "");
        // Both null and an empty name hide the line, so the temperature moves up instead of
        // leaving a blank row.
        locationText.setVisibility(location == null || location.isEmpty() ? View.GONE : View.VISIBLE);
        // High/low, only the ones we have.
        if (!Float.isNaN(highC)) {
            hiText.setText("\u2191 " + u.formatTemperature(highC)); // ↑
            hiText.setVisibility(View.VISIBLE);
        } else hiText.setVisibility(View.GONE);
        if (!Float.isNaN(lowC)) {
            loText.setText("\u2193 " + u.formatTemperature(lowC)); // ↓
            loText.setVisibility(View.VISIBLE);
        } else loText.setVisibility(View.GONE);
        // Humidity
        if (humidity >= 0) {
            humidityText.setText("\uD83D\uDCA7 " + humidity + "%"); // 💧
            humidityText.setVisibility(View.VISIBLE);
        } else {
            humidityText.setVisibility(View.GONE);
        }
        // Sunset
        if (sunset != null && !sunset.isEmpty()) {
            sunsetText.setText("\u2600 " + sunset); // ☀
            sunsetText.setVisibility(View.VISIBLE);
        } else {
            sunsetText.setVisibility(View.GONE);
        }
        // The forecast is rebuilt before applyMode, so compact mode can hide the freshly filled
        // strip. Cards take their orientation from tallMode at build time, so a mode switch needs
        // this rebuild.
        rebuildForecast(isNight);
        // Re-apply the size mode so compact mode keeps the stat column + forecast strip hidden.
        applyMode();
    }

    /**
     * Applies the current size mode. Compact (and not tall) hides the stat column and the hourly
     * strip. Tall flips the content row upright and centers it horizontally.
     */
    private void applyMode() {
        // Tall mode overrides compact, so setting compact while tall changes nothing visible until
        // tall is turned off.
        boolean hideExtras = compactMode && !tallMode;
        statColumn.setVisibility(hideExtras ? View.GONE : View.VISIBLE);
        forecastStrip.setVisibility(hideExtras ? View.GONE : View.VISIBLE);
        contentRow.setGravity(tallMode ? Gravity.CENTER_HORIZONTAL : Gravity.CENTER_VERTICAL);
        DisplayUtils.flipStripOrientation(contentRow, tallMode);
    }

    /** Builds one card per cached hourly point (at most 4): time label, condition icon, temperature.
     *  Data comes from the {@code hourly_forecast_json} pref. */
    private void rebuildForecast(boolean isNight) {
        // Clearing first keeps repeated refreshes (attach, theme, units, config changes) from
        // stacking duplicate cards.
        forecastStrip.removeAllViews();
        String json = prefs.getString("hourly_forecast_json", "");
        if (json != null && !json.isEmpty()) {
            try {
                JSONArray arr = new JSONArray(json);
                UnitUtils u = UnitUtils.getInstance();
                // At most four cards are shown, and extra hourly entries are ignored. An empty
                // array yields an empty strip.
                int count = Math.min(4, arr.length());
                for (int i = 0; i < count; i++) {
                    JSONObject h = arr.getJSONObject(i);
                    forecastStrip.addView(buildForecastCard(h.optString("label", ""),
                            h.optInt("code", -1), h.optDouble("temp", Double.NaN), isNight, u, tallMode));
                }
            } catch (Throwable ignored) {
                // On any parse failure, cards already added are removed, so the strip shows either
                // every card or none.
                forecastStrip.removeAllViews(); // never surface malformed cache
            }
        }
        // Orient the strip for the current mode.
        DisplayUtils.flipStripOrientation(forecastStrip, tallMode);
    }

    private LinearLayout buildForecastCard(String label, int code, double tempC, boolean isNight,
                                           UnitUtils u, boolean tall) {
        LinearLayout card = new LinearLayout(context);
        // Tall: label, icon and temperature side by side. Otherwise they stack vertically.
        card.setOrientation(tall ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams cardParams =
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        cardParams.setMargins(DisplayUtils.dp(2), 0, DisplayUtils.dp(2), 0);
        card.setLayoutParams(cardParams);

        TextView timeText = new TextView(context);
        timeText.setText(shortHourLabel(label));
        timeText.setTextColor(COLOR_FAINT);
        timeText.setTextSize(TypedValue.COMPLEX_UNIT_SP, DisplayUtils.sp(15f));
        timeText.setTypeface(FontCache.getRegular(context));
        FontCache.applySharpRendering(timeText);
        timeText.setSingleLine(true);
        timeText.setGravity(Gravity.CENTER);
        // Tall: fixed label width so the cards line up; otherwise MATCH_PARENT so each label is
        // centered over its card.
        timeText.setLayoutParams(tall
                ? new LinearLayout.LayoutParams(DisplayUtils.dp(36), LinearLayout.LayoutParams.WRAP_CONTENT)
                : new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
        card.addView(timeText);

        WeatherIconView icon = new WeatherIconView(context);
        icon.setCondition(code, isNight);
        // This scales the sun, moon and cloud, but not the rays, streaks or snow dots.
        icon.setFillScale(1.4f); // a touch bigger than the default
        int iconPx = DisplayUtils.dp(tall ? 26 : 30);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(iconPx, iconPx);
        if (tall) {
            iconParams.leftMargin = DisplayUtils.dp(8);
            iconParams.rightMargin = DisplayUtils.dp(10);
        } else {
            iconParams.topMargin = DisplayUtils.dp(2);
            iconParams.bottomMargin = DisplayUtils.dp(2);
            iconParams.gravity = Gravity.CENTER_HORIZONTAL;
        }
        icon.setLayoutParams(iconParams);
        card.addView(icon);

        TextView tempHour = new TextView(context);
        // NaN leaves the temperature blank while the card keeps its slot in the strip.
        tempHour.setText(Double.isNaN(tempC) ? "" : u.formatTemperature((float) tempC));
        tempHour.setTextColor(COLOR_TEXT);
        tempHour.setTextSize(TypedValue.COMPLEX_UNIT_SP, DisplayUtils.sp(17f));
        tempHour.setTypeface(FontCache.getBold(context));
        FontCache.applySharpRendering(tempHour);
        tempHour.setSingleLine(true);
        tempHour.setGravity(Gravity.CENTER);
        tempHour.setLayoutParams(tall
                ? new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT)
                : new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
        card.addView(tempHour);
        return card;
    }

    /** "09:00" -> "09h"; labels without a colon are cut to 5 characters. */
    private static String shortHourLabel(String iso) {
        if (iso == null) return "";
        String s = iso.trim();
        // Only a colon after the first character counts, and everything before it is kept whatever
        // its length. So "14:30" becomes "14h", "Now" stays "Now", and "Tomorrow" becomes "Tomor".
        int t = s.indexOf(':');
        if (t > 0) {
            return s.substring(0, t) + "h";
        }
        return s.length() > 5 ? s.substring(0, 5) : s;
    }

    /** Rounded temperature followed by the unit at half size. */
    private CharSequence bigTemp(UnitUtils u, double tempC) {
        // Rounding happens after unit conversion, so the shown number is the nearest whole degree
        // in the display unit. A converted 71.6 shows "72", and 71.4 shows "71".
        String num = String.valueOf(Math.round(u.convertTemperature(tempC)));
        String unit = u.getTemperatureUnitWithDegree();
        SpannableString s = new SpannableString(num + unit);
        RelativeSizeSpan sizeSpan = new RelativeSizeSpan(0.5f);
        // The span covers only the unit suffix, so the number keeps full size. For "22°C", the
        // span covers index 2 up to 4.
        s.setSpan(sizeSpan, num.length(), num.length() + unit.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return s;
    }

    /** A bold secondary chip (high / low). */
    private TextView chip(String value, int color) {
        TextView tv = new TextView(context);
        tv.setText(value);
        tv.setTextColor(color);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, DisplayUtils.sp(17f));
        tv.setTypeface(FontCache.getBold(context));
        FontCache.applySharpRendering(tv);
        tv.setSingleLine(true);
        tv.setIncludeFontPadding(false); // slim text column
        tv.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return tv;
    }

    /** The low-emphasis metadata style: faint regular 15sp. */
    private void styleMeta(TextView tv) {
        tv.setTextColor(COLOR_FAINT);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, DisplayUtils.sp(15f));
        tv.setTypeface(FontCache.getRegular(context));
        FontCache.applySharpRendering(tv);
        tv.setSingleLine(true);
        tv.setIncludeFontPadding(false);
        tv.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    // ---------- Condition -> backdrop gradient ----------

    /** Backdrop gradient for the WMO code and day/night, darkened for the white text. */
    private static int[] gradientColors(int code, boolean isNight) {
        int[] base = baseGradientColors(code, isNight);
        // Darkening in place is fine because baseGradientColors builds a new array on every call.
        // This array is the one handed to setColors.
        for (int i = 0; i < base.length; i++) base[i] = darken(base[i], BG_DARKEN);
        return base;
    }

    private static int[] baseGradientColors(int code, boolean isNight) {
        // Night is checked before the code, so every condition at night shares one palette. After
        // that, the checks rely on their order: each later branch is reached only by codes above
        // the previous limit.
        if (isNight) return new int[]{0xFF12182B, 0xFF1B2742, 0xFF26365C};
        if (code < 0)  return new int[]{0xFF1D4F7A, 0xFF2E6AA6, 0xFF4A90C2};
        if (code <= 1) return new int[]{0xFF123A66, 0xFF2A6AA6, 0xFF57A8D6};
        if (code <= 3) return new int[]{0xFF2A4A6E, 0xFF3F6C98, 0xFF6494BB};
        if (code <= 48) return new int[]{0xFF394655, 0xFF4C5A6B, 0xFF6C7989};
        // Codes up to 48 are already taken, so this branch covers 49..67 plus 80..82. Codes 68..79
        // and 83..86 go on to the next check.
        if (code <= 67 || (code >= 80 && code <= 82))
            return new int[]{0xFF24405C, 0xFF31506E, 0xFF456178};
        if (code <= 77 || (code >= 85 && code <= 86))
            return new int[]{0xFF3A4A63, 0xFF53658A, 0xFF7E8FB0};
        // Everything else lands here, including 78..79, 83..84 and 87 upward, thunderstorms among
        // them.
        return new int[]{0xFF1C2436, 0xFF2A3550, 0xFF3A4666};
    }

    private static int darken(int color, float factor) {
        // Alpha is kept as-is and only RGB is scaled. The factor must stay between 0 and 1, or a
        // channel could pass 255 and spill into its neighbour. Example at 0.70: 0xFF57A8D6 gives
        // 87→61, 168→118, 214→150, which is 0xFF3D7696.
        int a = (color >>> 24) & 0xFF;
        int r = Math.round(((color >> 16) & 0xFF) * factor);
        int g = Math.round(((color >> 8) & 0xFF) * factor);
        int b = Math.round((color & 0xFF) * factor);
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    /** Short human description for the WMO weather code. */
    static String conditionText(int code) {
        // Negative means no code was stored. Codes in the gaps (4..44, 49..50, 58..60, 68..70,
        // 78..79, 83..84, 87..94) fall through to "Cloudy".
        if (code < 0)       return "—";
        if (code == 0)      return "Clear sky";
        if (code == 1)      return "Mainly clear";
        if (code == 2)      return "Partly cloudy";
        if (code == 3)      return "Overcast";
        if (code >= 45 && code <= 48) return "Fog";
        if (code >= 51 && code <= 57) return "Drizzle";
        if (code >= 61 && code <= 67) return "Rain";
        if (code >= 71 && code <= 77) return "Snow";
        if (code >= 80 && code <= 82) return "Rain showers";
        if (code >= 85 && code <= 86) return "Snow showers";
        if (code >= 95)                return "Thunderstorm";
        return "Cloudy";
    }

    /**
     * Toggles compact mode (hides the stat column and the forecast strip). No-op when nothing
     * changed; the layout is only re-applied when not in tall mode.
     */
    public void setCompactMode(boolean compact) {
        // While tall mode is on, only the flag is stored. The next refreshFromCache, for example
        // when tall mode is turned off, applies it through applyMode.
        if (this.compactMode == compact) return;
        this.compactMode = compact;
        if (!tallMode) applyMode();
    }

    /**
     * Toggles tall mode: refreshFromCache re-lays the content row and the hour cards for it.
     */
    public void setTallMode(boolean tall) {
        if (tallMode == tall) return;
        tallMode = tall;
        // A full refresh is needed because forecast cards fix their orientation and sizes when
        // built.
        refreshFromCache(); // re-lays the forecast strip for the new orientation too
    }

    public void onConfigurationChanged(Configuration old) {
        refreshFromCache();
    }

    /** The temperature reads the active unit live — just redraw. */
    public void refreshUnits() {
        refreshFromCache();
    }

    // ---------- WeatherIconView ----------

    /** Vector weather icon keyed off the WMO code + day/night. */
    static class WeatherIconView extends View {
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF tmp = new RectF();
        private int code = -1;
        private boolean isNight = false;
        // Scale applied to the sun/moon and cloud sizes.
        private float fillScale = 1f;

        WeatherIconView(Context ctx) { super(ctx); }

        void setCondition(int code, boolean isNight) {
            this.code = code;
            this.isNight = isNight;
            invalidate();
        }

        void setFillScale(float scale) {
            this.fillScale = scale;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int w = getWidth(), h = getHeight();
            float cx = w / 2f, cy = h / 2f;
            // All shapes scale from s, half the shorter side. A 52dp icon gives s = 26dp, and a
            // 30dp card icon gives s = 15dp.
            float s = Math.min(w, h) * 0.5f;

            // Codes 3..48 set none of these flags. They get only the plain cloud below, and a
            // negative code draws nothing.
            boolean clear = code >= 0 && code <= 1;
            boolean partly = code == 2;
            boolean rain = (code >= 51 && code <= 67) || (code >= 80 && code <= 82);
            boolean snow = (code >= 71 && code <= 77) || (code >= 85 && code <= 86);
            boolean storm = code >= 95;

            // Sun (clear / behind partly-cloudy): spiked sun by day, crescent moon by night.
            if (clear || partly) {
                // When partly cloudy, the sun moves up-left by 0.22·s so the cloud, drawn
                // afterwards, covers its lower-right part.
                float sx = partly ? cx - s * 0.22f : cx;
                float sy = partly ? cy - s * 0.22f : cy;
                // Worked size: in a 30dp card at fill scale 1.4, r = 0.40·15·1.4 = 8.4dp. The rays
                // then end at 14.4dp, just inside the 15dp half-width.
                float r = (partly ? 0.30f : 0.40f) * s * fillScale;
                // The Paint is shared across all shapes, so every block sets its own style and
                // colour rather than relying on the previous one.
                p.setStyle(Paint.Style.FILL);
                if (isNight) {
                    int layer = canvas.saveLayer(null, null);
                    p.setColor(0xFFE9EEFC);
                    canvas.drawCircle(sx, sy, r, p);
                    p.setColor(Color.TRANSPARENT);
                    // CLEAR erases the offset disc from the moon to leave a crescent. It runs in
                    // its own layer, so only the moon is erased and the backdrop shows through. The
                    // xfermode is reset right after so later fills paint normally.
                    p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                    canvas.drawCircle(sx + r * 0.5f, sy - r * 0.35f, r * 0.85f, p);
                    p.setXfermode(null);
                    canvas.restoreToCount(layer);
                } else {
                    p.setColor(0xFFFFD24A);
                    canvas.drawCircle(sx, sy, r, p);
                    p.setStyle(Paint.Style.STROKE);
                    p.setStrokeWidth(DisplayUtils.dp(2f));
                    p.setStrokeCap(Paint.Cap.ROUND);
                    for (int i = 0; i < 8; i++) {
                        // Ray gaps and lengths are fixed dp and do not grow with fillScale, so
                        // only the disc scales.
                        float a0 = r + DisplayUtils.dp(2);
                        float a1 = r + DisplayUtils.dp(6);
                        double ang = i * Math.PI * 2 / 8;
                        canvas.drawLine(sx + (float) Math.cos(ang) * a0, sy + (float) Math.sin(ang) * a0,
                                sx + (float) Math.cos(ang) * a1, sy + (float) Math.sin(ang) * a1, p);
                    }
                }
            }

            // Cloud (partly, overcast/fog, and as the base shape under rain/snow/storm).
            if (partly || rain || snow || storm || (code >= 3 && code <= 48)) {
                // The partly-cloudy cloud moves down-right to sit in front of the raised sun.
                // Otherwise it sits just above centre, leaving room for the streaks, dots or bolt
                // below.
                float ccx = partly ? cx + s * 0.08f : cx - s * 0.02f;
                float ccy = partly ? cy + s * 0.18f : cy - s * 0.05f;
                drawCloud(canvas, ccx, ccy, s * 0.55f * fillScale);
            }
            // Rain streaks.
            if (rain || storm) {
                // Storms reuse the rain streaks, and the bolt is then drawn over them.
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(DisplayUtils.dp(2f));
                p.setStrokeCap(Paint.Cap.ROUND);
                p.setColor(0xFF8FC6FF);
                for (int i = -1; i <= 1; i++) {
                    float x = cx + i * s * 0.28f;
                    canvas.drawLine(x, cy + s * 0.55f, x - s * 0.08f, cy + s * 0.80f, p);
                }
            }
            // Snow dots.
            if (snow) {
                p.setStyle(Paint.Style.FILL);
                p.setColor(0xFFE8F2FF);
                for (int i = -1; i <= 1; i++) {
                    canvas.drawCircle(cx + i * s * 0.28f, cy + s * 0.68f, DisplayUtils.dp(2f), p);
                }
            }
            // Storm bolt.
            if (storm) {
                p.setStyle(Paint.Style.FILL);
                p.setColor(0xFFFFD24A);
                Path bolt = new Path();
                bolt.moveTo(cx + s * 0.05f, cy + s * 0.45f);
                bolt.lineTo(cx - s * 0.12f, cy + s * 0.78f);
                bolt.lineTo(cx + s * 0.02f, cy + s * 0.78f);
                bolt.lineTo(cx - s * 0.08f, cy + s * 1.05f);
                bolt.lineTo(cx + s * 0.20f, cy + s * 0.62f);
                bolt.lineTo(cx + s * 0.06f, cy + s * 0.62f);
                bolt.close();
                canvas.drawPath(bolt, p);
            }
        }

        private void drawCloud(Canvas canvas, float cx, float cy, float s) {
            p.setStyle(Paint.Style.FILL);
            p.setColor(0xFFDCE6F2);
            canvas.drawCircle(cx - s * 0.35f, cy, s * 0.30f, p);
            canvas.drawCircle(cx + s * 0.05f, cy - s * 0.12f, s * 0.38f, p);
            canvas.drawCircle(cx + s * 0.42f, cy, s * 0.28f, p);
            // The three circles form the puffy top, and the rounded rectangle flattens the bottom
            // edge from cy down to cy + 0.42·s.
            tmp.set(cx - s * 0.60f, cy, cx + s * 0.60f, cy + s * 0.42f);
            canvas.drawRoundRect(tmp, s * 0.2f, s * 0.2f, p);
        }
    }
}
