/*
 * Keeps a fixed row of app shortcut slots whose package names persist in a private
 * SharedPreferences file, one key per slot index. The constructor builds the views: buildContent
 * creates every slot, arrangeSlots places them, and refresh fills them. In refresh, bindSlot reads
 * each package back and asks PackageManager for its icon and label. bindSlot also records in
 * filled whether the app resolved, and the click handlers read that array to choose between the
 * tap, long-press and empty-slot callbacks. Tall, compact and view-all modes only rearrange,
 * resize or restyle the views already built, while a theme change rebuilds all of them.
 */
package com.renvaren.dmdplayground.home.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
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
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.FontCache;
import com.renvaren.dmdplayground.utils.Themeable;

/**
 * App shortcuts row of Home: {@value #SLOT_COUNT} slots, each holding one app chosen by the
 * rider, and a "view all" bar below them that opens the full app list.
 * <p>
 * A filled slot shows the app's icon and name; a tap launches it through the host, a long press
 * asks the host to change it. An empty slot shows a "+" and asks the host to pick an app. The
 * slot contents are kept in the prefs file {@code AppShortcuts} ({@code slot_0} ..), written by
 * the host through {@link #setShortcut(int, String)} / {@link #clearShortcut(int)} once the
 * app picker answered.
 * <p>
 * Normal mode lays the slots out in one row; tall mode (narrow, tall card) in rows of two.
 */
public class app_shortcuts implements Themeable {

    /** Slot indices are 0-based and go unchanged to the host. */
    public interface ShortcutListener {
        /**
         * Called only for a slot that held an installed app at its last bind.
         */
        void onShortcutTap(int slotIndex);
        /**
         * Like the tap, only for a slot filled at its last bind, since an empty slot is made not
         * long-clickable.
         */
        void onShortcutLongPress(int slotIndex);
        /**
         * Called for a slot with no stored package and also for one whose stored app no longer
         * resolves.
         */
        void onEmptySlotTap(int slotIndex);
        void onViewAllTap();
    }

    /**
     * Fixes the length of every per-slot array and the range of valid slot indices, 0 to 5; tall
     * mode's rows of two give three rows.
     */
    public static final int SLOT_COUNT = 6;

    private static final String PREFS_NAME = "AppShortcuts";
    /**
     * The key for slot i is this prefix plus i, so slot 2 is stored under slot_2.
     */
    private static final String KEY_SLOT_PREFIX = "slot_";

    private static final int ICON_DP = 44;
    /**
     * Icon edge in dp used while compact mode hides the labels.
     */
    private static final int ICON_COMPACT_DP = 34;

    private final Context context;
    private final PackageManager packageManager;
    private final SharedPreferences prefs;
    private final LinearLayout rootLayout;
    private LinearLayout slotsArea;
    private LinearLayout viewAllBar;
    private TextView viewAllLabel;

    private final LinearLayout[] slotViews = new LinearLayout[SLOT_COUNT];
    private final ImageView[] iconViews = new ImageView[SLOT_COUNT];
    private final TextView[] labelViews = new TextView[SLOT_COUNT];
    /** Whether the slot shows an installed app, as of the last bind. */
    private final boolean[] filled = new boolean[SLOT_COUNT];

    private ShortcutListener listener;
    private boolean tallMode = false;
    private boolean compactMode = false;
    private boolean viewAllMode = false;

    /**
     * Resolved by loadThemeColors and read whenever slots or the bar are styled, so they must be
     * loaded before any bind.
     */
    private int COLOR_TEXT;
    private int COLOR_TEXT_DIM;
    private int COLOR_ACCENT;
    private int COLOR_TILE_BG;
    private int COLOR_EMPTY_STROKE;

    public app_shortcuts(Context context) {
        this.context = context;
        this.packageManager = context.getPackageManager();
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Colors are loaded before buildContent because its closing refresh styles every slot with
        // them.
        loadThemeColors();

        rootLayout = new LinearLayout(context);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.setPadding(dp(6), dp(6), dp(6), dp(6));
        // FrameLayout params, so this view is sized to fill a FrameLayout parent.
        rootLayout.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        buildContent();
    }

    private void loadThemeColors() {
        COLOR_TEXT = AppTheme.dyn(0xFFFFFFFF, AppTheme.textPrimary());
        COLOR_TEXT_DIM = AppTheme.dyn(0xB3FFFFFF, AppTheme.textSecondary());
        COLOR_ACCENT = AppTheme.dyn(0xFF00B4FF, AppTheme.accentText());
        COLOR_TILE_BG = AppTheme.dyn(0x1AFFFFFF, AppTheme.surfaceVariant());
        COLOR_EMPTY_STROKE = AppTheme.dyn(0x40FFFFFF, AppTheme.border());
    }

    public void setListener(ShortcutListener listener) {
        this.listener = listener;
    }

    public View getView() {
        return rootLayout;
    }

    // ==================== SLOT CONTENT ====================

    /** Package in the slot, or null when the slot is empty. */
    public String getShortcutPackage(int slotIndex) {
        // Out-of-range indices read as empty rather than throwing; the value is whatever was
        // stored, even if that app has since been uninstalled.
        if (slotIndex < 0 || slotIndex >= SLOT_COUNT) return null;
        return prefs.getString(KEY_SLOT_PREFIX + slotIndex, null);
    }

    /** Puts an app into a slot (as chosen in the app picker) and shows it. */
    public void setShortcut(int slotIndex, String packageName) {
        if (slotIndex < 0 || slotIndex >= SLOT_COUNT) return;
        // A null or empty package is treated as a clear, so this method never stores an empty
        // string.
        if (packageName == null || packageName.isEmpty()) {
            clearShortcut(slotIndex);
            return;
        }
        // apply() writes to disk asynchronously, but the in-memory prefs already hold the new
        // value, so the bind right after reads it.
        prefs.edit().putString(KEY_SLOT_PREFIX + slotIndex, packageName).apply();
        bindSlot(slotIndex);
    }

    public void clearShortcut(int slotIndex) {
        if (slotIndex < 0 || slotIndex >= SLOT_COUNT) return;
        prefs.edit().remove(KEY_SLOT_PREFIX + slotIndex).apply();
        bindSlot(slotIndex);
    }

    /** Re-reads every slot, e.g. after apps were installed or removed. */
    public void refresh() {
        // Each bind queries PackageManager once per stored package, all on the calling thread.
        for (int i = 0; i < SLOT_COUNT; i++) bindSlot(i);
    }

    // ==================== MODES ====================

    public void onConfigurationChanged(Configuration newConfig) {
        // The arrangement follows tall mode only; labels are re-read for a locale change.
        refresh();
    }

    public void setTallMode(boolean tall) {
        // Skipping an unchanged mode avoids detaching and re-adding all six slots.
        if (tallMode == tall) return;
        tallMode = tall;
        arrangeSlots();
    }

    /** Compact: smaller icons, no app names. */
    public void setCompactMode(boolean compact) {
        if (compactMode == compact) return;
        compactMode = compact;
        // Only icon sizes and label visibility change; content and backgrounds stay as bound.
        for (int i = 0; i < SLOT_COUNT; i++) applySlotSizes(i);
    }

    /** Highlights the "view all" bar, e.g. while the remote's focus is on it. */
    public void setViewAllMode(boolean highlighted) {
        // There is no unchanged-value check, so each call rebuilds the bar background.
        viewAllMode = highlighted;
        styleViewAllBar();
    }

    @Override
    public void applyTheme() {
        loadThemeColors();
        // Rebuilds every view rather than recoloring, since colors are baked into backgrounds and
        // the plus bitmap at bind time; tall, compact and view-all modes carry over because their
        // fields are kept.
        buildContent();
    }

    // ==================== BUILDING ====================

    private void buildContent() {
        // Everything below is recreated, so this runs on first build and again on every theme
        // change.
        rootLayout.removeAllViews();

        slotsArea = new LinearLayout(context);
        slotsArea.setOrientation(LinearLayout.VERTICAL);
        // Zero height with weight 1 gives the slots all the height left over after the
        // wrap-content bar.
        rootLayout.addView(slotsArea, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        for (int i = 0; i < SLOT_COUNT; i++) {
            slotViews[i] = createSlot(i);
        }
        // Needs every slot created first, since it adds all of slotViews into rows.
        arrangeSlots();

        viewAllBar = new LinearLayout(context);
        viewAllBar.setOrientation(LinearLayout.HORIZONTAL);
        viewAllBar.setGravity(Gravity.CENTER);
        viewAllBar.setPadding(dp(12), dp(6), dp(12), dp(6));
        LinearLayout.LayoutParams barLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        barLp.topMargin = dp(6);
        viewAllLabel = new TextView(context);
        viewAllLabel.setText(R.string.app_shortcuts_view_all);
        viewAllLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, DisplayUtils.sp(15));
        viewAllLabel.setTypeface(FontCache.getBold(context));
        FontCache.applySharpRendering(viewAllLabel);
        viewAllBar.addView(viewAllLabel);
        viewAllBar.setClickable(true);
        viewAllBar.setOnClickListener(v -> {
            if (listener != null) listener.onViewAllTap();
        });
        DisplayUtils.applyTapFeedback(viewAllBar);
        rootLayout.addView(viewAllBar, barLp);
        // Styles the bar with the current viewAllMode, so a highlight survives a theme rebuild.
        styleViewAllBar();

        // Binding comes last because bindSlot returns early for any slot not yet created.
        refresh();
    }

    private void styleViewAllBar() {
        if (viewAllBar == null) return;
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(dp(10));
        // The highlighted fill keeps the accent's RGB and forces alpha to 0x33, about 20%: an
        // accent of 0xFF00B4FF gives 0x3300B4FF.
        bg.setColor(viewAllMode ? (COLOR_ACCENT & 0x00FFFFFF) | 0x33000000 : COLOR_TILE_BG);
        if (viewAllMode) bg.setStroke(dp(2), COLOR_ACCENT);
        viewAllBar.setBackground(bg);
        viewAllLabel.setTextColor(viewAllMode ? COLOR_ACCENT : COLOR_TEXT_DIM);
    }

    /** One row of all slots, or (tall mode) rows of two. */
    private void arrangeSlots() {
        if (slotsArea == null) return;
        for (LinearLayout slot : slotViews) {
            // A view can have only one parent, and clearing slotsArea below would leave each slot
            // attached to its old row, so it is detached first to let addView succeed.
            if (slot != null && slot.getParent() instanceof ViewGroup) {
                ((ViewGroup) slot.getParent()).removeView(slot);
            }
        }
        slotsArea.removeAllViews();
        // In normal mode perRow 6 gives one row; in tall mode perRow 2 starts a row at i 0, 2 and
        // 4, giving three rows.
        int perRow = tallMode ? 2 : SLOT_COUNT;
        LinearLayout row = null;
        for (int i = 0; i < SLOT_COUNT; i++) {
            if (i % perRow == 0) {
                row = new LinearLayout(context);
                row.setOrientation(LinearLayout.HORIZONTAL);
                // Rows share the height equally through weight 1.
                slotsArea.addView(row, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
            }
            // Slots share a row's width equally through zero width and weight 1.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
            lp.setMargins(dp(3), dp(3), dp(3), dp(3));
            // row is never null here, since i 0 always starts a row.
            row.addView(slotViews[i], lp);
        }
    }

    /**
     * Creates one slot's views and registers them in iconViews and labelViews; the content comes
     * later from bindSlot.
     */
    private LinearLayout createSlot(final int index) {
        LinearLayout slot = new LinearLayout(context);
        slot.setOrientation(LinearLayout.VERTICAL);
        slot.setGravity(Gravity.CENTER);
        slot.setPadding(dp(4), dp(4), dp(4), dp(4));

        ImageView icon = new ImageView(context);
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        iconViews[index] = icon;
        slot.addView(icon);

        TextView label = new TextView(context);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, DisplayUtils.sp(13));
        label.setTypeface(FontCache.getRegular(context));
        FontCache.applySharpRendering(label);
        label.setGravity(Gravity.CENTER);
        label.setMaxLines(1);
        label.setEllipsize(TextUtils.TruncateAt.END);
        labelViews[index] = label;
        slot.addView(label);

        slot.setClickable(true);
        slot.setFocusable(true);
        DisplayUtils.applyTapFeedback(slot);
        // A slot whose app was uninstalled counts as empty, like it is shown.
        slot.setOnClickListener(v -> {
            // Reads filled at click time, so the choice follows the latest bind rather than the
            // state at creation.
            if (listener == null) return;
            if (filled[index]) listener.onShortcutTap(index);
            else listener.onEmptySlotTap(index);
        });
        slot.setOnLongClickListener(v -> {
            // Returning false leaves the long press unconsumed when there is no listener or the
            // slot is empty.
            if (listener == null || !filled[index]) return false;
            listener.onShortcutLongPress(index);
            return true;
        });
        // Sizes follow compactMode as it is when the slot is built, so a rebuild keeps compact
        // mode.
        applySlotSizes(index);
        return slot;
    }

    private void applySlotSizes(int index) {
        if (iconViews[index] == null) return;
        // Compact icons are 34 dp against 44 dp normally.
        int size = dp(compactMode ? ICON_COMPACT_DP : ICON_DP);
        iconViews[index].setLayoutParams(new LinearLayout.LayoutParams(size, size));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(4);
        labelViews[index].setLayoutParams(lp);
        // GONE rather than INVISIBLE, so the hidden label takes no height and the icon alone is
        // centered in the slot.
        labelViews[index].setVisibility(compactMode ? View.GONE : View.VISIBLE);
    }

    /** Shows the slot's app, or the "+" placeholder when empty or the app is gone. */
    private void bindSlot(int index) {
        LinearLayout slot = slotViews[index];
        if (slot == null) return;
        // The stored choice is read again each time, so an uninstalled app is looked up again on
        // every bind.
        String pkg = getShortcutPackage(index);
        Drawable icon = null;
        CharSequence name = null;
        if (pkg != null) {
            try {
                // Flag 0 asks for no extra metadata; a missing package throws
                // NameNotFoundException.
                ApplicationInfo info = packageManager.getApplicationInfo(pkg, 0);
                icon = packageManager.getApplicationIcon(info);
                name = packageManager.getApplicationLabel(info);
            } catch (PackageManager.NameNotFoundException e) {
                // Uninstalled since it was chosen: the slot shows as empty but keeps the choice,
                // so reinstalling brings it back.
                pkg = null;
            }
        }

        // The click handlers rely on filled, which is true only when the lookup above succeeded.
        filled[index] = pkg != null;
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(dp(12));
        if (pkg != null) {
            bg.setColor(COLOR_TILE_BG);
            iconViews[index].setImageDrawable(icon);
            labelViews[index].setText(name);
            labelViews[index].setTextColor(COLOR_TEXT);
            slot.setLongClickable(true);
        } else {
            // A transparent fill with a thin outline marks an empty slot.
            bg.setColor(0x00000000);
            bg.setStroke(dp(1), COLOR_EMPTY_STROKE);
            // A fresh plus bitmap is drawn on every bind of an empty slot, in the current dim text
            // color.
            iconViews[index].setImageDrawable(createPlusIcon());
            labelViews[index].setText(R.string.app_shortcuts_tap_to_add);
            labelViews[index].setTextColor(COLOR_TEXT_DIM);
            // Not long-clickable, so a long press here falls through to the Home row.
            slot.setLongClickable(false);
        }
        slot.setBackground(bg);
    }

    private Drawable createPlusIcon() {
        // Always the full 44 dp, even in compact mode; FIT_CENTER scales it down into the smaller
        // icon view.
        int size = dp(ICON_DP);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(COLOR_TEXT_DIM);
        paint.setStyle(Paint.Style.STROKE);
        // Stroke width converted from a fractional dp, drawn with round caps on both lines.
        paint.setStrokeWidth(DisplayUtils.dp(2.5f));
        paint.setStrokeCap(Paint.Cap.ROUND);
        float c = size / 2f;
        // Each arm reaches 22% of the edge from the center: if dp(44) is 88 px, c is 44 and arm is
        // 19.36, so both strokes run from 24.64 to 63.36.
        float arm = size * 0.22f;
        canvas.drawLine(c - arm, c, c + arm, c, paint);
        canvas.drawLine(c, c - arm, c, c + arm, paint);
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    private static int dp(int v) {
        return DisplayUtils.dp(v);
    }
}
