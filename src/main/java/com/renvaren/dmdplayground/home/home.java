/*
 * Builds a home screen of three rounded card rows and manages how they are laid out, what they
 * contain and which events they report. Rows stack vertically by default and sit side by side in
 * tall mode, with equal weights and half-gutter margins that depend on which rows are visible.
 * When it owns its modules, the constructor fills rows 1–3 with the app shortcuts, media player
 * and indicators views, and relays shortcut callbacks to one HomeListener; otherwise it shows only
 * a backdrop and empty slots. Theme, configuration, tall mode, compact mode and pause/resume calls
 * go to whichever module instances exist, including the favorite-locations and profile-switcher
 * modules, which are created lazily on their first get. Each row frame also detects long presses
 * on empty row space and reports the row number.
 */
package com.renvaren.dmdplayground.home;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.renvaren.dmdplayground.home.views.app_shortcuts;
import com.renvaren.dmdplayground.home.views.favorite_locations;
import com.renvaren.dmdplayground.home.views.home_indicators;
import com.renvaren.dmdplayground.home.views.home_profile_switcher_row;
import com.renvaren.dmdplayground.home.views.media_player;
import com.renvaren.dmdplayground.utils.AppTheme;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.FontCache;
import com.renvaren.dmdplayground.utils.Themeable;

public class home implements Themeable {

    private static final String TAG = "Home";

    /**
     * Shortcut callbacks pass the slot index from app_shortcuts unchanged, and every event is
     * dropped while no listener is set.
     */
    public interface HomeListener {
        void onAppShortcutTap(int slotIndex);
        void onAppShortcutLongPress(int slotIndex);
        void onEmptySlotTap(int slotIndex);
        void onViewAllAppsTap();

        /** Long-press on row {@code 1..3} background. No-op by default. */
        default void onRowLongPress(int sectionIndex) {}
    }

    private final Context context;

    /**
     * Cached theme colors, refreshed by loadThemeColors; section backgrounds read COLOR_SECTION_BG
     * only when they are built, so a theme change shows only after applyTheme rebuilds them.
     */
    private int COLOR_TEXT;
    private int COLOR_ACCENT;
    private int COLOR_SECTION_BG;

    /**
     * Read by applyLayoutForState to choose the stack direction, and passed to lazily created
     * modules when they are built.
     */
    private boolean tallMode = false;

    private final LinearLayout rootLayout;

    /**
     * Each wrapper carries the weight and margins of one row and is what setRowVisible hides; its
     * single child section carries the background and the content.
     */
    private LinearLayout sectionWrapper1, sectionWrapper2, sectionWrapper3;

    private FrameLayout section1, section2, section3;

    private app_shortcuts appShortcutsModule;
    private media_player mediaPlayerModule;
    private home_indicators homeIndicatorsModule;
    private favorite_locations favoriteLocationsModule;
    private home_profile_switcher_row profileSwitcherRowModule;

    /**
     * Fixed at construction; when false, every module field stays null and the lazy module getters
     * return null.
     */
    private final boolean ownsModules;

    private HomeListener listener;
    private int currentOrientation;

    /**
     * Defaults to the full module stack.
     */
    public home(Context context) {
        this(context, true);
    }

    /**
     * @param ownsModules when true, the full Home module stack is created.
     *                    When false, only chrome + empty slots.
     */
    public home(Context context, boolean ownsModules) {
        this.context = context;
        this.ownsModules = ownsModules;
        // Colors must load before createLayout, because createSectionBackground reads
        // COLOR_SECTION_BG; in the other order the first backgrounds would be built with color 0.
        loadThemeColors();

        rootLayout = createLayout();
        // Without modules, the rows stay empty and only the root backdrop is applied.
        if (ownsModules) {
            initializeDefaultContent();
        } else {
            applySecondaryChrome();
        }
    }

    /**
     * A clickable root consumes touches that reach it, so they stop here instead of falling
     * through to views behind it. applyTheme calls this again to refresh the backdrop color.
     */
    private void applySecondaryChrome() {
        rootLayout.setBackgroundColor(AppTheme.appBackdrop());
        rootLayout.setClickable(true);
        rootLayout.setFocusable(false);
    }

    private void loadThemeColors() {
        COLOR_ACCENT = AppTheme.accent();
        COLOR_TEXT = AppTheme.textPrimary();
        COLOR_SECTION_BG = AppTheme.cardScrim();
    }

    public boolean ownsModules() {
        return ownsModules;
    }

    /**
     * Builds the three wrappers, keeps direct references to their inner sections, then applies
     * orientation margins; without that last step the wrappers would keep the params set in
     * createSectionWrapper and have no weights or gutters.
     */
    private LinearLayout createLayout() {
        LinearLayout layout = new LinearLayout(context);
        layout.setGravity(Gravity.CENTER);
        layout.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        sectionWrapper1 = createSectionWrapper(1);
        sectionWrapper2 = createSectionWrapper(2);
        sectionWrapper3 = createSectionWrapper(3);
        // Lift the top row slightly above the other two.
        sectionWrapper1.setElevation(dpToPx(2));

        // Child 0 is the RowLongPressFrame that createSectionWrapper adds as the wrapper's only
        // child, which is why the cast holds.
        section1 = (FrameLayout) sectionWrapper1.getChildAt(0);
        section2 = (FrameLayout) sectionWrapper2.getChildAt(0);
        section3 = (FrameLayout) sectionWrapper3.getChildAt(0);

        layout.addView(sectionWrapper1);
        layout.addView(sectionWrapper2);
        layout.addView(sectionWrapper3);

        // tallMode is still false here, so the first layout is always a vertical stack.
        applyOrientationLayout(layout, context.getResources().getConfiguration().orientation);

        return layout;
    }

    /**
     * The index passed to the frame is the row number, 1 to 3, that the row long-press callback
     * reports.
     */
    private LinearLayout createSectionWrapper(int sectionIndex) {
        LinearLayout wrapper = new LinearLayout(context);
        wrapper.setOrientation(LinearLayout.HORIZONTAL);

        FrameLayout section = new RowLongPressFrame(context, sectionIndex);
        section.setBackground(createSectionBackground());
        section.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        wrapper.addView(section);

        return wrapper;
    }

    /**
     * Fires a long-press for the enclosing home row **only** when the press lands on empty
     * row space — never on a long-clickable child (shortcut tile). The press is cancelled
     * when the finger moves beyond the touch slop or is lifted before the long-press timeout.
     */
    private class RowLongPressFrame extends FrameLayout {

        /**
         * downX and downY hold the down position for the slop check; pending means the long-press
         * timer is posted; fired means the long press has already triggered and the rest of the
         * gesture belongs to this frame.
         */
        private int index;
        private float downX, downY;
        private boolean pending;
        private boolean fired;

        RowLongPressFrame(Context ctx, int sectionIndex) {
            super(ctx);
            this.index = sectionIndex;
        }

        /**
         * Runs on the view's handler after the long-press timeout. Setting fired makes the next
         * onInterceptTouchEvent return true, which takes the gesture away from the children.
         */
        private final Runnable fire = () -> {
            pending = false;
            fired = true;
            performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            if (listener != null) listener.onRowLongPress(this.index);
        };

        /**
         * ACTION_DOWN resets state and removes any leftover timer before deciding whether to post
         * a new one. Returning true once fired is set means the children get ACTION_CANCEL and
         * later events go to onTouchEvent.
         */
        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downX = ev.getX();
                    downY = ev.getY();
                    fired = false;
                    removeCallbacks(fire);
                    // A press on a long-clickable shortcut tile leaves pending false, so only the
                    // tile's own long-press handling applies.
                    boolean onChild = overLongClickableChild(this, downX, downY);
                    pending = !onChild;
                    if (pending) postDelayed(fire, ViewConfiguration.getLongPressTimeout());
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (pending) {
                        // Each axis is checked on its own: with a slop of 16 px, a move of 20 px
                        // in x and 0 in y still cancels the pending press.
                        int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                        if (Math.abs(ev.getX() - downX) > slop || Math.abs(ev.getY() - downY) > slop) {
                            pending = false;
                            removeCallbacks(fire);
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    pending = false;
                    removeCallbacks(fire);
                    break;
            }
            return fired;
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            // After firing, every event is consumed until UP or CANCEL clears the flag, so the
            // lift does not also act as a click.
            if (fired) {
                if (ev.getActionMasked() == MotionEvent.ACTION_UP
                        || ev.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                    fired = false;
                }
                return true;
            }
            // A pending press on empty row space keeps the gesture here, so moves and the lift
            // still reach the same slop and cancel handling.
            if (pending) {
                // When no child took the down, later events skip onInterceptTouchEvent and arrive
                // only here, so they are forwarded to keep the slop and cancel checks. ACTION_DOWN
                // is skipped because it has already passed through intercept, and running it again
                // would re-post the timer.
                if (ev.getActionMasked() != MotionEvent.ACTION_DOWN) onInterceptTouchEvent(ev);
                return true;
            }
            // With neither pending nor fired, plain FrameLayout handling applies.
            return super.onTouchEvent(ev);
        }

        /** Depth-first hit test, topmost child first. */
        private boolean overLongClickableChild(View parent, float localX, float localY) {
            if (!(parent instanceof android.view.ViewGroup)) return false;
            android.view.ViewGroup g = (android.view.ViewGroup) parent;
            for (int i = g.getChildCount() - 1; i >= 0; i--) {
                View child = g.getChildAt(i);
                if (child.getVisibility() != View.VISIBLE) continue;
                float cx = localX - child.getLeft();
                float cy = localY - child.getTop();
                if (cx < 0 || cy < 0 || cx > child.getWidth() || cy > child.getHeight()) continue;
                if (child.isLongClickable()) return true;
                if (overLongClickableChild(child, cx, cy)) return true;
            }
            return false;
        }
    }

    /**
     * A new drawable is built on every call, so the three sections never share one drawable
     * instance.
     */
    private GradientDrawable createSectionBackground() {
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.RECTANGLE);
        bg.setCornerRadius(dpToPx(12));
        bg.setColor(COLOR_SECTION_BG);
        return bg;
    }

    /**
     * Each anonymous callback checks the listener when the event fires, so setListener may be
     * called after construction.
     */
    private void initializeDefaultContent() {
        appShortcutsModule = new app_shortcuts(context);
        appShortcutsModule.setListener(new app_shortcuts.ShortcutListener() {
            @Override
            public void onShortcutTap(int slotIndex) {
                if (listener != null) listener.onAppShortcutTap(slotIndex);
            }

            @Override
            public void onShortcutLongPress(int slotIndex) {
                if (listener != null) listener.onAppShortcutLongPress(slotIndex);
            }

            @Override
            public void onEmptySlotTap(int slotIndex) {
                if (listener != null) listener.onEmptySlotTap(slotIndex);
            }

            @Override
            public void onViewAllTap() {
                if (listener != null) listener.onViewAllAppsTap();
            }
        });
        setSectionContent(1, appShortcutsModule.getView());

        mediaPlayerModule = new media_player(context);
        setSectionContent(2, mediaPlayerModule.getView());

        homeIndicatorsModule = new home_indicators(context);
        setSectionContent(3, homeIndicatorsModule.getView());

    }

    /**
     * Indices outside 1 to 3 are ignored. The section is emptied first, so a null contentView
     * simply clears it. A view that already has a parent is detached first, since Android rejects
     * adding a view that already has a parent.
     */
    public void setSectionContent(int sectionIndex, View contentView) {
        FrameLayout section = getSectionByIndex(sectionIndex);
        if (section != null) {
            section.removeAllViews();
            if (contentView != null) {
                if (contentView.getParent() != null) {
                    ((FrameLayout) contentView.getParent()).removeView(contentView);
                }
                section.addView(contentView, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
            }
        }
    }

    /**
     * Same index rule as setSectionContent: indices other than 1 to 3 do nothing.
     */
    public void clearSectionContent(int sectionIndex) {
        FrameLayout section = getSectionByIndex(sectionIndex);
        if (section != null) {
            section.removeAllViews();
        }
    }

    /**
     * Hide or show a whole section row (1–3). Hidden sections are skipped
     * by the flow; the remaining visible rows grow to fill the freed space.
     */
    public void setRowVisible(int sectionIndex, boolean visible) {
        // Hiding uses GONE, so the row takes no space and its weight is shared among the others.
        // The relayout recomputes the gutters: hiding row 1 makes row 2 the first visible row, so
        // its leading margin becomes 0.
        LinearLayout wrapper = getWrapperByIndex(sectionIndex);
        if (wrapper == null) return;
        int v = visible ? View.VISIBLE : View.GONE;
        if (wrapper.getVisibility() == v) return;
        wrapper.setVisibility(v);
        applyLayoutForState(rootLayout);
    }

    /**
     * Returns null for any index other than 1 to 3; callers treat that as a no-op.
     */
    private FrameLayout getSectionByIndex(int sectionIndex) {
        switch (sectionIndex) {
            case 1: return section1;
            case 2: return section2;
            case 3: return section3;
            default: return null;
        }
    }

    private LinearLayout getWrapperByIndex(int sectionIndex) {
        switch (sectionIndex) {
            case 1: return sectionWrapper1;
            case 2: return sectionWrapper2;
            case 3: return sectionWrapper3;
            default: return null;
        }
    }

    /**
     * Relays out first, then forwards the configuration only to modules that exist, including
     * lazily created ones.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        applyOrientationLayout(rootLayout, newConfig.orientation);

        if (appShortcutsModule != null) {
            appShortcutsModule.onConfigurationChanged(newConfig);
        }
        if (homeIndicatorsModule != null) {
            homeIndicatorsModule.onConfigurationChanged(newConfig);
        }
        if (favoriteLocationsModule != null) {
            favoriteLocationsModule.onConfigurationChanged(newConfig);
        }
        if (profileSwitcherRowModule != null) {
            profileSwitcherRowModule.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public void applyTheme() {
        loadThemeColors();
        if (section1 != null) section1.setBackground(createSectionBackground());
        if (section2 != null) section2.setBackground(createSectionBackground());
        if (section3 != null) section3.setBackground(createSectionBackground());
        if (!ownsModules) {
            applySecondaryChrome();
        }

        if (appShortcutsModule instanceof Themeable) ((Themeable) appShortcutsModule).applyTheme();
        if (mediaPlayerModule instanceof Themeable) ((Themeable) mediaPlayerModule).applyTheme();
        if (homeIndicatorsModule instanceof Themeable) ((Themeable) homeIndicatorsModule).applyTheme();
        if (favoriteLocationsModule instanceof Themeable) ((Themeable) favoriteLocationsModule).applyTheme();
        if (profileSwitcherRowModule instanceof Themeable) ((Themeable) profileSwitcherRowModule).applyTheme();
    }

    /**
     * Each card side gets this margin, so two adjacent cards are separated by twice this value, 4
     * dp.
     */
    public static int cardGutterHalfPx() {
        return DisplayUtils.dp(2);
    }

    /**
     * The orientation is only recorded; the stack direction comes from tallMode.
     */
    private void applyOrientationLayout(LinearLayout layout, int orientation) {
        if (layout == null) return;
        currentOrientation = orientation;
        applyLayoutForState(layout);
    }

    /**
     * Re-applies wrapper margins + layout orientation based on the current
     * {@link #tallMode} and section visibility. Visible sections get equal weight;
     * every section gets {@link #cardGutterHalfPx()} on both sides, except that the
     * first visible section has no leading gap and the last visible section has no
     * trailing gap unless {@link #trailingGutter} is set.
     * <ul>
     *   <li>Normal: sections stacked vertically, gaps above/below.</li>
     *   <li>Tall: sections side by side, gaps left/right.</li>
     * </ul>
     */
    private void applyLayoutForState(LinearLayout layout) {
        // Example in normal mode with all rows visible and trailingGutter false: row 1 gets top 0
        // and bottom h, row 2 gets h and h, row 3 gets h and 0, so each inner gap is 2h. Hidden
        // rows still get params, but GONE gives them no space.
        if (layout == null) return;
        int halfGutter = cardGutterHalfPx();
        LinearLayout[] w = new LinearLayout[] { sectionWrapper1, sectionWrapper2, sectionWrapper3 };

        // If every row is hidden, both indices stay -1 and every wrapper gets half gutters on both
        // sides.
        int firstVisible = -1;
        int lastVisible = -1;
        for (int i = 0; i < w.length; i++) {
            if (w[i] == null) continue;
            if (w[i].getVisibility() == View.GONE) continue;
            if (firstVisible < 0) firstVisible = i;
            lastVisible = i;
        }

        layout.setOrientation(tallMode ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        for (int i = 0; i < w.length; i++) {
            if (w[i] == null) continue;
            int leadIn = (i == firstVisible) ? 0 : halfGutter;
            int leadOut = (i == lastVisible && !trailingGutter) ? 0 : halfGutter;
            if (tallMode) {
                setSectionWrapperParamsTall(w[i], leadIn, leadOut, 0);
            } else {
                setSectionWrapperParams(w[i], leadIn, leadOut, 0);
            }
        }
    }

    /** When true, the last visible section keeps its trailing gap. */
    private boolean trailingGutter = false;

    /**
     * Triggers a relayout only when the value actually changes.
     */
    public void setTrailingGutter(boolean on) {
        if (trailingGutter == on) return;
        trailingGutter = on;
        applyLayoutForState(rootLayout);
    }

    /**
     * A height of 0 with weight 1 makes visible rows split the height equally. setMargins takes
     * left, top, right, bottom, and the callers here pass 0 for the horizontal margin.
     */
    private void setSectionWrapperParams(LinearLayout wrapper, int topMargin, int bottomMargin, int horizontalMargin) {
        if (wrapper == null) return;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0,
                1.0f);
        params.setMargins(horizontalMargin, topMargin, horizontalMargin, bottomMargin);
        wrapper.setLayoutParams(params);
    }

    /**
     * A width of 0 with weight 1 makes visible rows split the width equally in tall mode.
     */
    private void setSectionWrapperParamsTall(LinearLayout wrapper, int leftMargin, int rightMargin, int verticalMargin) {
        if (wrapper == null) return;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.MATCH_PARENT,
                1.0f);
        params.setMargins(leftMargin, verticalMargin, rightMargin, verticalMargin);
        wrapper.setLayoutParams(params);
    }

    /**
     * The relayout runs only when the value changes, but every existing module is told the new
     * value on every call. Modules created later get tall mode when they are built.
     */
    public void setTallMode(boolean tall) {
        if (this.tallMode != tall) {
            tallMode = tall;
            applyLayoutForState(rootLayout);
        }

        if (appShortcutsModule != null) appShortcutsModule.setTallMode(tall);
        if (mediaPlayerModule != null) mediaPlayerModule.setTallMode(tall);
        if (homeIndicatorsModule != null) homeIndicatorsModule.setTallMode(tall);
        if (favoriteLocationsModule != null) favoriteLocationsModule.setTallMode(tall);
        if (profileSwitcherRowModule != null) profileSwitcherRowModule.setTallMode(tall);
    }

    public boolean isTallMode() {
        return tallMode;
    }

    public void setListener(HomeListener listener) {
        this.listener = listener;
    }

    public app_shortcuts getAppShortcutsModule() { return appShortcutsModule; }
    public home_indicators getHomeIndicatorsModule() { return homeIndicatorsModule; }
    public media_player getMediaPlayerModule() { return mediaPlayerModule; }
    /**
     * Created on first call and never placed in a row here; the caller must pass its view to
     * setSectionContent. Once created, it receives configuration, theme, tall mode and
     * pause/resume forwarding.
     */
    public favorite_locations getFavoriteLocationsModule() {
        if (!ownsModules) return null;
        if (favoriteLocationsModule == null) {
            favoriteLocationsModule = new favorite_locations(context);
            if (tallMode) favoriteLocationsModule.setTallMode(true);
        }
        return favoriteLocationsModule;
    }

    /**
     * Checks for the module without creating it, unlike the getter.
     */
    public boolean hasFavoriteLocationsModule() {
        return favoriteLocationsModule != null;
    }

    /**
     * Lazy like the favorite-locations getter, and it also receives compact mode once created.
     */
    public home_profile_switcher_row getProfileSwitcherRowModule() {
        if (!ownsModules) return null;
        if (profileSwitcherRowModule == null) {
            profileSwitcherRowModule = new home_profile_switcher_row(context);
            if (tallMode) profileSwitcherRowModule.setTallMode(true);
        }
        return profileSwitcherRowModule;
    }

    public boolean hasProfileSwitcherRowModule() {
        return profileSwitcherRowModule != null;
    }

    /**
     * Maps the row 1 highlight to the shortcuts' view-all mode; it does nothing without modules.
     */
    public void setSection1BarHighlighted(boolean highlighted) {
        if (appShortcutsModule != null) appShortcutsModule.setViewAllMode(highlighted);
    }

    /**
     * Sent to the shortcuts, media player, indicators and profile-switcher modules when they
     * exist.
     */
    public void setCompactMode(boolean compact) {
        if (appShortcutsModule != null) appShortcutsModule.setCompactMode(compact);
        if (mediaPlayerModule != null) mediaPlayerModule.setCompactMode(compact);
        if (homeIndicatorsModule != null) homeIndicatorsModule.setCompactMode(compact);
        if (profileSwitcherRowModule != null) profileSwitcherRowModule.setCompactMode(compact);
    }

    private Typeface getCustomTypeface() {
        return FontCache.getBold(context);
    }

    private int dpToPx(int dp) {
        return DisplayUtils.dp(dp);
    }

    /**
     * Pause and resume go only to the media player, indicators and favorite-locations modules that
     * exist.
     */
    public void onPause() {
        if (mediaPlayerModule != null) mediaPlayerModule.onPause();
        if (homeIndicatorsModule != null) homeIndicatorsModule.onPause();
        if (favoriteLocationsModule != null) favoriteLocationsModule.onPause();
    }

    public void onResume() {
        if (mediaPlayerModule != null) mediaPlayerModule.onResume();
        if (homeIndicatorsModule != null) homeIndicatorsModule.onResume();
        if (favoriteLocationsModule != null) favoriteLocationsModule.onResume();
    }

    public void onDestroy() {
        if (mediaPlayerModule != null) mediaPlayerModule.onDestroy();
        if (homeIndicatorsModule != null) homeIndicatorsModule.onPause();
        if (favoriteLocationsModule != null) favoriteLocationsModule.onPause();
    }

    /**
     * The same root instance for the whole lifetime of this object; the caller attaches it to a
     * parent.
     */
    public View getView() {
        return rootLayout;
    }
}
