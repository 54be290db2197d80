package com.renvaren.dmdplayground.roadbook;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
import static com.renvaren.dmdplayground.utils.DisplayUtils.dp;
import static com.renvaren.dmdplayground.utils.DisplayUtils.sp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ColorMatrixColorFilter;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.widget.TextViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renvaren.dmdplayground.roadbook.openrally.OpenRallyEntry;
import com.renvaren.dmdplayground.roadbook.openrally.OpenRallyRoadbook;
import com.renvaren.dmdplayground.roadbook.openrally.OpenRallyWaypointType;
import com.renvaren.dmdplayground.utils.FontCache;
import com.renvaren.dmdplayground.utils.UnitUtils;

import java.util.Locale;

/**
 * RecyclerView that displays an {@link OpenRallyRoadbook}, one entry per row.
 * <p>
 * Each row is sized dynamically so that three rows fill the list in landscape and four in
 * portrait. Each row has three columns: cumulative and partial distances with the entry
 * number, the tulip image, and the notes with waypoint, speed, heading and coordinate badges.
 * </p>
 */
public class OpenRallyListView extends RecyclerView {

    private static final int DAY_BG              = 0xFF2B2D33;
    private static final int DAY_TEXT            = 0xFF111111;
    private static final int DAY_TEXT_SEC        = 0xFF333333;

    private static final int NIGHT_BG            = 0xFF15171D;
    private static final int NIGHT_TEXT          = 0xFFF0F0F0;
    private static final int NIGHT_TEXT_SEC      = 0xFFB0B4BC;

    private static final int DAY_CELL   = 0xFFFFFFFF;
    private static final int NIGHT_CELL = 0xFF000000;
    private static final int DAY_GRID   = 0xFF111111;
    private static final int NIGHT_GRID = 0xFF5A5F6A;

    /** Invert filter for the tulip image in night mode (invert colours -> white arrow on transparent). */
    private static final ColorMatrixColorFilter INVERT_FILTER = new ColorMatrixColorFilter(new float[]{
            -1, 0,  0, 0, 255,
             0, -1, 0, 0, 255,
             0, 0, -1, 0, 255,
            -0.299f, -0.587f, -0.114f, 0, 255
    });

    /** Filter for day mode: keeps the colours and makes light pixels transparent. */
    private static final ColorMatrixColorFilter DAY_TULIP_FILTER = new ColorMatrixColorFilter(new float[]{
            1, 0, 0, 0, 0,
            0, 1, 0, 0, 0,
            0, 0, 1, 0, 0,
            -0.299f, -0.587f, -0.114f, 0, 255
    });

    /** Distinctive colours for WP type badges (CAP_TEXT reserved for the heading capsule). */
    private static final int BADGE_START  = 0xFF4CAF50;
    private static final int BADGE_FINISH = 0xFFF44336;
    private static final int BADGE_WP     = 0xFF2196F3;
    private static final int BADGE_ZONE   = 0xFFFBA821;
    private static final int BADGE_CP     = 0xFFE91E63;
    private static final int BADGE_FUEL   = 0xFFFF9800;
    private static final int BADGE_DEF    = 0xFF9E9E9E;

    /** Navigation heading indicator colour (capsule at the bottom of the notes column). */
    public static final int CAP_YELLOW  = 0xFFFFE14D;

    private static final int CAP_TEXT = 0xFF111111;

    /** Background colour of the partial cell when the distance is < 400 m. Pink. */
    public static final int PARTIAL_PINK = 0xFFFF8FC8;

    /** Card background of validated and missed entries, by day and at night. */
    private static final int DAY_VALID_BG   = 0xFFB7E6A6;
    private static final int DAY_MISSED_BG  = 0xFFF6C9C9;
    private static final int NIGHT_VALID_BG  = 0xFF2E5A2E;
    private static final int NIGHT_MISSED_BG = 0xFF5A2E2E;

    /** Card background and edge of the current entry at night. */
    private static final int NIGHT_CURRENT_BG   = 0xFF2E4A2E;
    private static final int NIGHT_CURRENT_EDGE = 0xFF5FD07E;

    private static final int DANGER_1 = 0xFFE6A000, DANGER_2 = 0xFFFF6D00, DANGER_3 = 0xFFE23B3B;

    /** Outline of the circle showing the speed limit. */
    private static final int SPEED_ORANGE = 0xFFE2841F;

    private static final int MASKED_TINT = 0xFF334155;

    /** Card background and edge of the current entry by day. */
    private static final int DAY_CURRENT_BG    = 0xFFD0EFB8;
    private static final int DAY_CURRENT_EDGE  = 0xFF1B8A3A;

    /**
     * Number of rows per screen depending on orientation.
     * Landscape: 3 rows.
     * Portrait:  4 rows (denser layout, each cell ≈ ¼ of the list height).
     */
    private static final int ROWS_LANDSCAPE = 3;
    private static final int ROWS_PORTRAIT  = 4;

    private final LinearLayoutManager layoutManager;
    private final Adapter adapter;

    /** Current cell height in pixels. 0 = not yet measured (waits for onSizeChanged). */
    private int rowHeightPx = 0;

    /** Force the portrait layout even in landscape. */
    private boolean forcePortrait = false;

    public OpenRallyListView(@NonNull Context context) {
        super(context);
        // Day background until setNightMode is called. It shows below the last row of a short
        // roadbook.
        this.setBackgroundColor(DAY_BG);
        this.layoutManager = new LinearLayoutManager(context);
        this.setLayoutManager(layoutManager);
        this.adapter = new Adapter(context);
        this.setAdapter(adapter);
        this.setOverScrollMode(View.OVER_SCROLL_NEVER);
    }

    /** Activate the preference for displaying distances with a single decimal. */
    public void setDecimalPrefs(boolean totalSingleDecimal, boolean partialSingleDecimal) {
        adapter.setDecimalPrefs(totalSingleDecimal, partialSingleDecimal);
    }

    /** Toggle the dark theme for the front panel. */
    public void setNightMode(boolean enabled) {
        adapter.setNightMode(enabled);
        setBackgroundColor(enabled ? NIGHT_BG : DAY_BG);
    }

    // ─── Measurement ──────────────────────────────────────────────────────────

    /**
     * Sets the forcePortrait flag and triggers layout recalculation.
     */
    public void setForcePortrait(boolean force) {
        // An unchanged value returns early, so no rows are rebound.
        if (forcePortrait == force) return;
        forcePortrait = force;
        adapter.setForcePortrait(force);
        int h = getHeight();
        if (h > 0) {
            // Integer division. A 1000 px list gives 250 px rows in portrait and 333 px in
            // landscape, leaving 1 px unused at the bottom.
            rowHeightPx = h / (isPortraitLayout() ? ROWS_PORTRAIT : ROWS_LANDSCAPE);
            adapter.setRowHeight(rowHeightPx);
        } else {
            // Without a measured height the scroll offset reads 0 until onSizeChanged supplies a
            // new row height. The adapter has already reset its own height.
            rowHeightPx = 0;
        }
    }

    private boolean isPortraitLayout() {
        // Any orientation other than portrait, including undefined, counts as landscape unless
        // forced.
        return forcePortrait || getResources().getConfiguration().orientation
                == android.content.res.Configuration.ORIENTATION_PORTRAIT;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (h > 0) {
            rowHeightPx = h / (isPortraitLayout() ? ROWS_PORTRAIT : ROWS_LANDSCAPE);
            adapter.setRowHeight(rowHeightPx);
        }
    }

    /**
     * Total content pixels scrolled, computed as firstVisible * rowHeight - firstVisible.top.
     * Returns 0 if not yet measured.
     */
    public int getContentScrollOffset() {
        if (rowHeightPx <= 0) return 0;
        int firstVisible = layoutManager.findFirstVisibleItemPosition();
        if (firstVisible == RecyclerView.NO_POSITION) return 0;
        View fv = layoutManager.findViewByPosition(firstVisible);
        if (fv == null) return 0;
        // Assumes every row is exactly rowHeightPx tall. With rowHeightPx 250, first visible
        // position 4 and its top at -60, the offset is 4 * 250 + 60 = 1060 px.
        return firstVisible * rowHeightPx - fv.getTop();
    }

    public void setRoadbook(@Nullable OpenRallyRoadbook roadbook) {
        adapter.setRoadbook(roadbook);
    }

    /**
     * Marks the active item and scrolls it to the top of the list.
     *
     * @param index 0-based index of the current entry. -1 to clear.
     */
    public void setCurrentIndex(int index) {
        setCurrentIndex(index, true);
    }

    /** Returns the 0-based position of the first visible item (-1 if unknown). */
    public int getFirstVisibleIndex() {
        int p = layoutManager.findFirstVisibleItemPosition();
        return p == RecyclerView.NO_POSITION ? -1 : p;
    }

    /** Offset (top pixels) of the first visible item relative to the viewport top. */
    public int getFirstVisibleOffset() {
        int p = layoutManager.findFirstVisibleItemPosition();
        if (p == RecyclerView.NO_POSITION) return 0;
        View fv = layoutManager.findViewByPosition(p);
        // A partly scrolled top row has a negative top. Returns 0 when no row is laid out.
        return fv == null ? 0 : fv.getTop();
    }

    /** Restores the previous scroll (position + offset of the top item), without forcing the current waypoint in view. */
    public void restoreScroll(int position, int offset) {
        // Positions outside the current roadbook, for example saved from a longer one, are
        // ignored.
        if (position < 0 || position >= adapter.getItemCount()) return;
        layoutManager.scrollToPositionWithOffset(position, offset);
    }

    public interface ValidationProvider {
        @NonNull OpenRallyRoadbookSession.ValidationState stateFor(int index);
        boolean isRevealed(int index);
    }

    public interface AdjustTripListener {
        void onAdjustTripRequest(float cumulativeKm, float partialKm);
    }

    public void setValidationProvider(@Nullable ValidationProvider provider) {
        adapter.validationProvider = provider;
    }

    public void refreshValidation() {
        // Full rebind because the state or reveal of any entry may have changed.
        adapter.notifyDataSetChanged();
    }

    public void setOnAdjustTripListener(@Nullable AdjustTripListener listener) {
        adapter.adjustTripListener = listener;
    }

  
    public void setCurrentIndex(int index, boolean animate) {
        adapter.setCurrentIndex(index);
        // The highlight is applied even for out-of-range values such as -1. Only the scroll needs
        // a valid position. With animate false the highlight changes without moving the list.
        if (index < 0 || index >= adapter.getItemCount()) return;
        if (animate) {
            layoutManager.scrollToPositionWithOffset(index, 0);
        }
    }

    // ─── Adapter ──────────────────────────────────────────────────────────────

    private static class Adapter extends RecyclerView.Adapter<EntryHolder> {

        private final Context context;
        private OpenRallyRoadbook roadbook;
        private int currentIndex = -1;
        AdjustTripListener adjustTripListener;

        /** Optional provider of each waypoint's validation state. */
        ValidationProvider validationProvider;

        /** Height of each cell in pixels (calculated from the total height / ROWS). */
        private int rowHeight = 0;

        /** Forces the portrait layout even in landscape. */
        private boolean forcePortrait = false;

        private boolean totalSingleDecimal   = false;

        private boolean partialSingleDecimal = false;

        private boolean nightMode = false;

        Adapter(@NonNull Context context) {
            this.context = context;
            setHasStableIds(true);
        }

        void setDecimalPrefs(boolean total, boolean partial) {
            this.totalSingleDecimal   = total;
            this.partialSingleDecimal = partial;
            // Always rebinds, even when the values are unchanged.
            notifyDataSetChanged();
        }

        void setNightMode(boolean enabled) {
            if (this.nightMode == enabled) return;
            this.nightMode = enabled;
            notifyDataSetChanged();
        }

        void setRowHeight(int h) {
            // Non-positive or unchanged heights are ignored, so repeated size callbacks do not
            // rebind every row.
            if (h <= 0 || h == this.rowHeight) return;
            this.rowHeight = h;
            notifyDataSetChanged();
        }

        void setForcePortrait(boolean force) {
            if (this.forcePortrait == force) return;
            this.forcePortrait = force;
            // Resetting to 0 also makes the view's following setRowHeight call always count as a
            // change, and lets onBindViewHolder recompute from the parent.
            this.rowHeight = 0; // the next onCreateViewHolder recalculates it
            notifyDataSetChanged();
        }

        void setRoadbook(@Nullable OpenRallyRoadbook roadbook) {
            this.roadbook = roadbook;
            // The highlight is reset to the first entry even when the roadbook is null. In that
            // case the list is empty, so nothing shows it.
            this.currentIndex = 0;
            notifyDataSetChanged();
        }

        void setCurrentIndex(int index) {
            int prev = this.currentIndex;
            this.currentIndex = index;
            // Both the previous and the new highlighted rows are rebound. An index of -1 clears
            // the highlight without rebinding a row.
            if (prev >= 0) notifyItemChanged(prev);
            if (index >= 0) notifyItemChanged(index);
        }

        @NonNull @Override
        public EntryHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Recalculate the height if the RecyclerView already has a measured height
            // but rowHeight hasn't been calculated yet (first view created).
            if (rowHeight == 0 && parent.getHeight() > 0) {
                boolean portrait = forcePortrait || isPortrait(parent.getContext());
                rowHeight = parent.getHeight() / (portrait ? ROWS_PORTRAIT : ROWS_LANDSCAPE);
            }
            View v = EntryHolder.build(parent.getContext());
            // Until the list has a height, rows wrap their content. onBindViewHolder replaces the
            // height once it is known.
            int h = rowHeight > 0 ? rowHeight : ViewGroup.LayoutParams.WRAP_CONTENT;
            v.setLayoutParams(new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, h));
            return new EntryHolder(v);
        }

        @Override public void onBindViewHolder(@NonNull EntryHolder h, int pos) {
            // If rowHeight was still 0 (RecyclerView wasn't measured when onCreateViewHolder ran),
            // recalculate it here from the parent if it has been measured by now.
            if (rowHeight == 0) {
                // The item view may not be attached to the list yet during the first binds. In
                // that case the height stays pending.
                ViewGroup parent = (ViewGroup) h.itemView.getParent();
                if (parent != null && parent.getHeight() > 0) {
                    boolean portrait = forcePortrait || isPortrait(parent.getContext());
                    rowHeight = parent.getHeight() / (portrait ? ROWS_PORTRAIT : ROWS_LANDSCAPE);
                }
            }
            // If we have a valid rowHeight (> 0) apply it to all views that don't
            // have it correct yet — ensures all cells are the right height from the first scroll.
            if (rowHeight > 0) {
                ViewGroup.LayoutParams lp = h.itemView.getLayoutParams();
                if (lp != null && lp.height != rowHeight) {
                    lp.height = rowHeight;
                    h.itemView.setLayoutParams(lp);
                }
            }

            // roadbook is non-null here because getItemCount returns 0 while it is null, so no row
            // gets bound.
            OpenRallyEntry entry = roadbook.getEntries().get(pos);

            final OpenRallyEntry fEntry = entry;
            // Reassigned on every bind so a recycled holder reports the entry it currently shows,
            // not one it showed before.
            h.cumulative.setOnClickListener(v -> {
                if (adjustTripListener != null) {
                    adjustTripListener.onAdjustTripRequest(
                            fEntry.getCumulativeDistanceKm(),
                            fEntry.getPartialDistanceKm());
                }
            });
            boolean odd   = pos % 2 == 1;
            boolean active = pos == currentIndex;
            com.renvaren.dmdplayground.roadbook.OpenRallyRoadbookSession.ValidationState state =
                    validationProvider != null ? validationProvider.stateFor(pos)
                    : com.renvaren.dmdplayground.roadbook.OpenRallyRoadbookSession.ValidationState.NONE;
            // Without a provider every entry counts as revealed and its state is NONE, so nothing
            // is masked or tinted.
            boolean revealed = validationProvider == null || validationProvider.isRevealed(pos);
            h.bind(entry, pos, odd, active, totalSingleDecimal, partialSingleDecimal, nightMode, state, revealed);
        }

        @Override public int getItemCount() {
            return roadbook == null ? 0 : roadbook.getEntryCount();
        }

        /**
         * Ids are positions, so they carry no entry identity. That is why setRoadbook does a full
         * notifyDataSetChanged.
         */
        @Override public long getItemId(int position) { return position; }

        private static boolean isPortrait(@NonNull Context ctx) {
            return ctx.getResources().getConfiguration().orientation
                    == android.content.res.Configuration.ORIENTATION_PORTRAIT;
        }
    }

    // ─── ViewHolder ───────────────────────────────────────────────────────────

    private static class EntryHolder extends RecyclerView.ViewHolder {

        final LinearLayout card;
        final AppCompatTextView cumulative;
        final AppCompatTextView partial;
        final AppCompatTextView entryNumber;
        final AppCompatImageView tulip;
        final AppCompatImageView notes;
        final AppCompatTextView notesText;
        final AppCompatTextView cap;
        final AppCompatTextView danger;
        final AppCompatTextView speed;
        final AppCompatTextView wpType;
        final AppCompatTextView coords;
        final android.view.View col1Divider;
        final android.view.View col2Divider;

        /** Backgrounds created once and reused across binds. */
        private android.graphics.drawable.GradientDrawable capBg, wpBg, cardBg, parBg, numBg, speedBg;

        EntryHolder(@NonNull View v) {
            super(v);
            // Fields are looked up by the tags set in build(). A tag renamed in only one place
            // leaves the field null, and bind then throws a NullPointerException.
            card               = v.findViewWithTag("card");
            cumulative         = v.findViewWithTag("cum");
            partial            = v.findViewWithTag("par");
            entryNumber        = v.findViewWithTag("num");
            col1Divider        = v.findViewWithTag("col1Div");
            col2Divider        = v.findViewWithTag("col2Div");
            tulip              = v.findViewWithTag("tulip");
            notes              = v.findViewWithTag("notes");
            notesText          = v.findViewWithTag("notesText");
            cap   = v.findViewWithTag("cap");
            danger             = v.findViewWithTag("danger");
            speed              = v.findViewWithTag("speed");
            wpType             = v.findViewWithTag("wpType");
            coords             = v.findViewWithTag("coords");

            // Keeps the partial at a fixed ratio of the cumulative's autosized text size
            // after every layout of the cumulative. Posted to avoid re-entrant layout.
            if (cumulative != null && partial != null) {
                Runnable sync = () -> {
                    // The partial follows the autosized cumulative at 65%. A cumulative of 60 px
                    // gives a partial of 39 px.
                    float target = cumulative.getTextSize() * 0.65f;
                    // Skips while the cumulative is not yet sized (1 px or less) and when the
                    // sizes already differ by at most 0.5 px, so a settled size does not trigger
                    // another layout.
                    if (target > 1f && Math.abs(partial.getTextSize() - target) > 0.5f) {
                        partial.setTextSize(TypedValue.COMPLEX_UNIT_PX, target);
                    }
                };
                cumulative.addOnLayoutChangeListener((vw, l, t, r, b, ol, ot, orr, ob) -> {
                    // Removing first keeps at most one pending sync per holder when layouts come
                    // in bursts.
                    partial.removeCallbacks(sync);
                    partial.post(sync);
                });
            }
        }

        @NonNull
        static View build(@NonNull Context ctx) {
            FrameLayout root = new FrameLayout(ctx);
            root.setTag("wrapper");
            // onCreateViewHolder replaces these params with ones carrying the computed row height.
            root.setLayoutParams(new RecyclerView.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

            LinearLayout card = new LinearLayout(ctx);
            card.setTag("card");
            card.setOrientation(LinearLayout.HORIZONTAL);
            FrameLayout.LayoutParams cLp = new FrameLayout.LayoutParams(
                    MATCH_PARENT, MATCH_PARENT);
            // The 1 dp margin lets the wrapper's background, set to the grid colour in bind, show
            // as lines around each row.
            cLp.setMargins(dp(1), dp(1), dp(1), dp(1));
            card.setLayoutParams(cLp);
            root.addView(card);

            // ── Col 1: text main, cumulative over partial ────────────────────────
            LinearLayout textCol = new LinearLayout(ctx);
            textCol.setOrientation(LinearLayout.VERTICAL);
            // Weights 26/37/37 split the width left after the two 1 dp dividers into about 26%,
            // 37% and 37%.
            textCol.setLayoutParams(new LinearLayout.LayoutParams(0, MATCH_PARENT, 26));
            textCol.setPadding(dp(7), dp(5), dp(6), dp(5));
            card.addView(textCol);

            AppCompatTextView cum = new AppCompatTextView(ctx);
            cum.setTag("cum");
            cum.setText("0,00");
            cum.setMaxLines(1);
            cum.setTypeface(FontCache.getBold(ctx));
            FontCache.applySharpRendering(cum);
            cum.setGravity(android.view.Gravity.START | android.view.Gravity.TOP);
            cum.setTextColor(DAY_TEXT);
            cum.setIncludeFontPadding(false);
            // Weights 3 and 2 give the cumulative 60% of the column height and the partial box
            // 40%.
            cum.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, 0, 3));
            // Autosize picks a size between 20 and 68 sp in 1 sp steps to fit the cumulative's
            // box. The partial follows it through the layout listener.
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                    cum, 20, 68, 1, TypedValue.COMPLEX_UNIT_SP);
            textCol.addView(cum);

            FrameLayout parBox = new FrameLayout(ctx);
            parBox.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, 0, 2));
            textCol.addView(parBox);

            AppCompatTextView par = new AppCompatTextView(ctx);
            par.setTag("par");
            par.setText("0,00");
            par.setMaxLines(1);
            par.setTypeface(FontCache.getBold(ctx));
            FontCache.applySharpRendering(par);
            par.setGravity(android.view.Gravity.START | android.view.Gravity.BOTTOM);
            par.setTextColor(0xFF333333);
            par.setIncludeFontPadding(false);
            par.setTextSize(sp(34));
            par.setPadding(dp(6), dp(2), dp(6), dp(2));
            FrameLayout.LayoutParams parLp = new FrameLayout.LayoutParams(
                    WRAP_CONTENT, WRAP_CONTENT);
            parLp.gravity = android.view.Gravity.START | android.view.Gravity.BOTTOM;
            par.setLayoutParams(parLp);
            parBox.addView(par);

            // Entry number badge in the bottom-right corner.
            AppCompatTextView num = new AppCompatTextView(ctx);
            num.setTag("num");
            num.setTypeface(FontCache.getBold(ctx));
            FontCache.applySharpRendering(num);
            num.setGravity(android.view.Gravity.CENTER);
            num.setMaxLines(1);
            num.setTextColor(0xFFFFFFFF);
            num.setTextSize(sp(22));
            num.setPadding(dp(6), dp(2), dp(6), dp(2));
            FrameLayout.LayoutParams numLp = new FrameLayout.LayoutParams(
                    WRAP_CONTENT, WRAP_CONTENT);
            numLp.gravity = android.view.Gravity.END | android.view.Gravity.BOTTOM;
            num.setLayoutParams(numLp);
            parBox.addView(num);

            // Grid lines between columns.
            card.addView(gridLine(ctx, "col1Div"));

            // ── Col 2: tulip ────────────────────────────────────────────────────
            FrameLayout img = new FrameLayout(ctx);
            img.setLayoutParams(new LinearLayout.LayoutParams(0, MATCH_PARENT, 37));
            img.setPadding(dp(3), dp(3), dp(3), dp(3));
            card.addView(img);

            AppCompatImageView tulipView = new AppCompatImageView(ctx);
            tulipView.setTag("tulip");
            tulipView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            tulipView.setLayoutParams(new FrameLayout.LayoutParams(MATCH_PARENT,
                    MATCH_PARENT, android.view.Gravity.CENTER));
            img.addView(tulipView);

            // Danger indicator (exclamation marks depending on the level) in the top-right.
            AppCompatTextView dngr = new AppCompatTextView(ctx);
            dngr.setTag("danger");
            dngr.setTypeface(FontCache.getBold(ctx));
            FontCache.applySharpRendering(dngr);
            dngr.setGravity(android.view.Gravity.CENTER);
            dngr.setMaxLines(1);
            dngr.setTextColor(DANGER_3);
            dngr.setTextSize(sp(44));
            FrameLayout.LayoutParams dngrLp = new FrameLayout.LayoutParams(
                    WRAP_CONTENT, WRAP_CONTENT);
            dngrLp.gravity = android.view.Gravity.END | android.view.Gravity.TOP;
            dngrLp.setMargins(0, dp(2), dp(5), 0);
            dngr.setLayoutParams(dngrLp);
            dngr.setVisibility(GONE);
            img.addView(dngr);

            // ── Grid line ──────────────────────────────────────────────────────────
            card.addView(gridLine(ctx, "col2Div"));

            // ── Col 3: notes image/text with waypoint, speed, heading and coordinate badges ──
            FrameLayout event = new FrameLayout(ctx);
            event.setLayoutParams(new LinearLayout.LayoutParams(0, MATCH_PARENT, 37));
            event.setPadding(dp(4), dp(4), dp(4), dp(4));
            card.addView(event);

            AppCompatTextView descTv = new AppCompatTextView(ctx);
            descTv.setTag("notesText");
            descTv.setTypeface(FontCache.getBold(ctx));
            FontCache.applySharpRendering(descTv);
            descTv.setGravity(android.view.Gravity.CENTER);
            descTv.setMaxLines(4);
            descTv.setTextColor(DAY_TEXT);
            FrameLayout.LayoutParams descLp = new FrameLayout.LayoutParams(
                    MATCH_PARENT, WRAP_CONTENT);
            descLp.gravity = android.view.Gravity.CENTER;
            // The large top and bottom margins keep the text clear of the badges in the top and
            // bottom corners.
            descLp.setMargins(dp(4), dp(44), dp(4), dp(48));
            descTv.setLayoutParams(descLp);
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                    descTv, 14, 44, 1, TypedValue.COMPLEX_UNIT_SP);
            event.addView(descTv);

            AppCompatImageView eventImg = new AppCompatImageView(ctx);
            eventImg.setTag("notes");
            eventImg.setAdjustViewBounds(true);
            eventImg.setScaleType(ImageView.ScaleType.FIT_CENTER);
            FrameLayout.LayoutParams imgLp = new FrameLayout.LayoutParams(
                    MATCH_PARENT, MATCH_PARENT);
            imgLp.gravity = android.view.Gravity.CENTER;
            imgLp.setMargins(dp(2), dp(16), dp(2), dp(16));
            eventImg.setLayoutParams(imgLp);
            event.addView(eventImg);

            // Waypoint label in the top-left corner of the notes column.
            AppCompatTextView wpTypeTv = new AppCompatTextView(ctx);
            wpTypeTv.setTag("wpType");
            wpTypeTv.setTypeface(FontCache.getBold(ctx));
            FontCache.applySharpRendering(wpTypeTv);
            wpTypeTv.setGravity(android.view.Gravity.CENTER);
            wpTypeTv.setMaxLines(1);
            wpTypeTv.setTextColor(0xFFFFFFFF);
            wpTypeTv.setTextSize(sp(23));
            wpTypeTv.setPadding(dp(10), dp(3), dp(10), dp(3));
            FrameLayout.LayoutParams wLp = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
            wLp.gravity = android.view.Gravity.START | android.view.Gravity.TOP;
            wpTypeTv.setLayoutParams(wLp);
            wpTypeTv.setVisibility(GONE);
            event.addView(wpTypeTv);

            // Speed limit inside an orange circle in the top-right corner of the notes column.
            AppCompatTextView speedTv = new AppCompatTextView(ctx);
            speedTv.setTag("speed");
            speedTv.setTypeface(FontCache.getBold(ctx));
            FontCache.applySharpRendering(speedTv);
            speedTv.setGravity(android.view.Gravity.CENTER);
            speedTv.setMaxLines(1);
            speedTv.setTextColor(DAY_TEXT);
            speedTv.setTextSize(sp(20));
            FrameLayout.LayoutParams sLp = new FrameLayout.LayoutParams(dp(46), dp(46));
            sLp.gravity = android.view.Gravity.END | android.view.Gravity.TOP;
            speedTv.setLayoutParams(sLp);
            speedTv.setVisibility(GONE);
            event.addView(speedTv);

            // Navigation heading indicator in the bottom-left corner of the notes column.
            // Rounded yellow background for the heading (see bind()).
            AppCompatTextView capStamp = new AppCompatTextView(ctx);
            capStamp.setTag("cap");
            capStamp.setTypeface(FontCache.getBold(ctx));
            FontCache.applySharpRendering(capStamp);
            capStamp.setGravity(android.view.Gravity.CENTER);
            capStamp.setMaxLines(1);
            capStamp.setTextColor(CAP_TEXT);
            capStamp.setTextSize(sp(34));
            capStamp.setPadding(dp(11), dp(4), dp(11), dp(4));
            FrameLayout.LayoutParams capLp = new FrameLayout.LayoutParams(
                    WRAP_CONTENT, WRAP_CONTENT);
            capLp.gravity = android.view.Gravity.START | android.view.Gravity.BOTTOM;
            capStamp.setLayoutParams(capLp);
            capStamp.setVisibility(GONE);
            event.addView(capStamp);

            // ── Approximate coordinates in the bottom-right corner ─────────────────────
            AppCompatTextView coordsTv = new AppCompatTextView(ctx);
            coordsTv.setTag("coords");
            coordsTv.setTypeface(FontCache.getRegular(ctx));
            FontCache.applySharpRendering(coordsTv);
            coordsTv.setGravity(android.view.Gravity.CENTER);
            coordsTv.setMaxLines(1);
            coordsTv.setTextColor(DAY_TEXT_SEC);
            coordsTv.setTextSize(sp(15));
            FrameLayout.LayoutParams cLpX = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
            cLpX.gravity = android.view.Gravity.END | android.view.Gravity.BOTTOM;
            coordsTv.setLayoutParams(cLpX);
            coordsTv.setVisibility(GONE);
            event.addView(coordsTv);

            return root;
        }

        private static android.view.View gridLine(@NonNull Context ctx, String tag) {
            android.view.View line = new android.view.View(ctx);
            line.setTag(tag);
            // Fixed 1 dp width with no weight, so the three columns share the remaining width.
            line.setLayoutParams(new LinearLayout.LayoutParams(dp(1), MATCH_PARENT));
            return line;
        }

        // ── Waypoint type ────────────────────────────────────────────────────────

        /** Visible short label for the waypoint type. null = do not show a label. */
        @Nullable
        private static String waypointLabel(@Nullable OpenRallyWaypointType type) {
            if (type == null) return null;
            switch (type) {
                case DSS: return "DSS";
                case ASS: return "ASS";
                case WPS: return "WPS";
                case WPN: return "WPN";
                case WPC: return "WPC";
                case WPV: return "WPV";
                case WPP: return "WPP";
                case WPE: return "WPE";
                case WPM: return "WPM";
                case DZ:  return "DZ";
                case FZ:  return "FZ";
                default:  return null;
            }
        }

        /** Background colour for the waypoint label. */
        private static int badgeColor(@Nullable OpenRallyWaypointType type) {
            if (type == null) return BADGE_DEF;
            switch (type) {
                case DSS: return BADGE_START;
                case ASS: return BADGE_FINISH;
                case WPS: case WPN: case WPC: case WPV:
                case WPP: case WPE: case WPM: return BADGE_WP;
                case DZ:  case FZ:  return BADGE_ZONE;
                default:  return BADGE_DEF;
            }
        }

        void bind(@NonNull OpenRallyEntry entry, int position, boolean odd, boolean active,
                  boolean totalSingleDecimal, boolean partialSingleDecimal, boolean nightMode,
                  @NonNull OpenRallyRoadbookSession.ValidationState validState, boolean revealed) {
            // Front panel colours (local variables to avoid conflict with image-inversion constants).
            int rowBg       = nightMode ? NIGHT_GRID : DAY_GRID; // border/background between columns
            int defaultBg   = nightMode ? NIGHT_CELL : DAY_CELL; // default cell background
            int primary     = nightMode ? NIGHT_TEXT : DAY_TEXT;
            int secondary   = nightMode ? NIGHT_TEXT_SEC : DAY_TEXT_SEC;

            // Validation state wins over the current-entry highlight. A validated or missed
            // current entry gets the validation colour and keeps only the edge from being active.
            int bg = defaultBg;
            if (validState == OpenRallyRoadbookSession.ValidationState.VALIDATED)
                bg = nightMode ? NIGHT_VALID_BG : DAY_VALID_BG;
            else if (validState == OpenRallyRoadbookSession.ValidationState.MISSED)
                bg = nightMode ? NIGHT_MISSED_BG : DAY_MISSED_BG;
            else if (active)
                bg = nightMode ? NIGHT_CURRENT_BG : DAY_CURRENT_BG;

            // Outer background shows through the card margins as the grid between rows.
            itemView.setBackgroundColor(rowBg);

            // Card background, with a stroke around the current entry.
            if (cardBg == null) {
                // One drawable per holder, mutated on every bind instead of replaced.
                cardBg = new android.graphics.drawable.GradientDrawable();
                cardBg.setShape(android.graphics.drawable.GradientDrawable.RECTANGLE);
                card.setBackground(cardBg);
            }
            cardBg.setColor(bg);
            if (active) {
                int edge = nightMode ? NIGHT_CURRENT_EDGE : DAY_CURRENT_EDGE;
                cardBg.setStroke(dp(2), edge);
            } else {
                // Width 0 removes an edge left by an earlier active bind of this recycled holder.
                cardBg.setStroke(0, 0);
            }

            // Grid lines between columns.
            col1Divider.setBackgroundColor(rowBg);
            col2Divider.setBackgroundColor(rowBg);

            // Cumulative distance in the primary text colour, partial below it.
            cumulative.setTextColor(primary);
            cumulative.setText(formatDistance(entry.getCumulativeDistanceKm(), totalSingleDecimal));
            float partialKm = entry.getPartialDistanceKm();
            partial.setText(formatDistance(partialKm, partialSingleDecimal));
            // Pink background with dark digits when the partial is under 400 m;
            // otherwise secondary colour on a transparent background.
            if (partialKm > 0f && partialKm < 0.4f) {
                if (parBg == null) {
                    parBg = new android.graphics.drawable.GradientDrawable();
                    parBg.setShape(android.graphics.drawable.GradientDrawable.RECTANGLE);
                    parBg.setCornerRadius(dp(2));
                }
                parBg.setColor(PARTIAL_PINK);
                partial.setBackground(parBg);
                // Dark digits in both themes because the pink background does not change with
                // night mode.
                partial.setTextColor(0xFF111111);
            } else {
                partial.setBackground(null);
                partial.setTextColor(secondary);
            }

            // Entry number: light badge in night mode and dark badge in day mode, with the
            // number in the inverse colour.
            entryNumber.setText(String.valueOf(position + 1));
            if (numBg == null) {
                numBg = new android.graphics.drawable.GradientDrawable();
                numBg.setShape(android.graphics.drawable.GradientDrawable.RECTANGLE);
                numBg.setCornerRadius(dp(2));
                entryNumber.setBackground(numBg);
            }
            numBg.setColor(nightMode ? 0xFFE6E6E6 : 0xFF111111);
            entryNumber.setTextColor(nightMode ? 0xFF111111 : 0xFFFFFFFF);

            // Tulip: inverted at night; by day light pixels become transparent.
            // A WPM that is not revealed is completely masked.
            boolean masked = !revealed && entry.getType() == OpenRallyWaypointType.WPM;
            Bitmap tulip = entry.getTulipBitmap();
            if (masked) {
                this.tulip.setImageBitmap(null);
                // The image is cleared, so the masked block is drawn by the view's background.
                this.tulip.setBackgroundColor(MASKED_TINT);
                this.tulip.setVisibility(VISIBLE);
            } else if (tulip != null) {
                this.tulip.setBackground(null); // it may have been tinted in a masked previous bind
                this.tulip.setImageBitmap(tulip);
                // Both filters set RGB and derive alpha from brightness alone: 255 - (0.299R +
                // 0.587G + 0.114B). Source alpha does not enter. At night RGB is inverted, so a
                // black pixel becomes opaque white and a white pixel becomes fully transparent. By
                // day colours stay as they are, white becomes transparent and mid grey
                // (128,128,128) gets an alpha of about 127.
                this.tulip.setColorFilter(nightMode ? INVERT_FILTER : DAY_TULIP_FILTER);
                this.tulip.setVisibility(VISIBLE);
            } else {
                this.tulip.setBackground(null);
                this.tulip.setImageBitmap(null);
                this.tulip.setVisibility(INVISIBLE);
            }

            // Image or notes/description text (inverted/adjusted for night) in the notes column.
            Bitmap eventBitmap = entry.getNotesBitmap();
            // A masked entry hides both the notes image and its text, leaving only the badges in
            // the column.
            if (!masked && eventBitmap != null) {
                notes.setImageBitmap(eventBitmap);
                notes.setColorFilter(nightMode ? INVERT_FILTER : DAY_TULIP_FILTER);
                notes.setVisibility(VISIBLE);
                notesText.setVisibility(GONE);
            } else {
                notes.setImageBitmap(null);
                notes.setVisibility(GONE);
                String body = masked ? null : noteBody(entry);
                if (body != null && !body.isEmpty()) {
                    notesText.setText(body);
                    notesText.setTextColor(primary);
                    notesText.setVisibility(VISIBLE);
                } else {
                    notesText.setVisibility(GONE);
                }
            }

            // Navigation heading indicator on a rounded yellow background.
            int heading = entry.getHeading();
            // A heading of exactly 0 is treated as absent and hides the capsule.
            if (heading > 0) {
                // Locale.US keeps plain ASCII digits whatever the device locale.
                cap.setText(String.format(Locale.US, "%d°", entry.getHeading()));
                // Created once with the fixed yellow, so later binds only toggle visibility.
                if (capBg == null) {
                    capBg = new android.graphics.drawable.GradientDrawable();
                    capBg.setShape(android.graphics.drawable.GradientDrawable.RECTANGLE);
                    capBg.setCornerRadius(dp(2));
                    capBg.setColor(CAP_YELLOW);
                    cap.setBackground(capBg);
                }
                cap.setVisibility(VISIBLE);
            } else {
                cap.setVisibility(GONE);
            }

            // Danger level indicator (exclamation marks depending on the level) in the top-right.
            if (entry.getDanger() > 0) {
                String t; int c;
                // Every level above 2 shows three marks in the strongest colour.
                switch (entry.getDanger()) {
                    case 1: t = "!";   c = DANGER_1; break;
                    case 2: t = "!!";  c = DANGER_2; break;
                    default: t = "!!!"; c = DANGER_3; break;
                }
                danger.setText(t);
                danger.setTextColor(c);
                danger.setVisibility(VISIBLE);
            } else {
                danger.setVisibility(GONE);
            }

            // Orange circle with the speed limit.
            if (entry.getSpeedLimit() > 0) {
                speed.setText(String.valueOf(entry.getSpeedLimit()));
                speed.setTextColor(primary);
                if (speedBg == null) {
                    speedBg = new android.graphics.drawable.GradientDrawable();
                    speedBg.setShape(android.graphics.drawable.GradientDrawable.OVAL);
                    // The outline is set once. Only the fill changes per bind.
                    speedBg.setStroke(dp(2), SPEED_ORANGE);
                }
                // Fill with the card background so the notes image does not show through.
                speedBg.setColor(bg);
                speed.setBackground(speedBg);
                speed.setVisibility(VISIBLE);
            } else {
                speed.setVisibility(GONE);
            }

            // Visible label: the waypoint type, or FUEL/CP for entries without one.
            String typeLabel = waypointLabel(entry.getType());
            int typeColor;
            // Precedence: a recognised waypoint type wins over the fuel flag, and fuel wins over
            // checkpoint.
            if (typeLabel != null) {
                typeColor = badgeColor(entry.getType());
            } else if (entry.isFuel()) {
                typeLabel = "FUEL"; typeColor = BADGE_FUEL;
            } else if (entry.isCheckpoint()) {
                typeLabel = "CP"; typeColor = BADGE_CP;
            } else {
                // The 0 colour is never applied because the label is then hidden.
                typeLabel = null; typeColor = 0;
            }
            if (typeLabel != null) {
                wpType.setText(typeLabel);
                if (wpBg == null) {
                    wpBg = new android.graphics.drawable.GradientDrawable();
                    wpBg.setShape(android.graphics.drawable.GradientDrawable.RECTANGLE);
                    wpBg.setCornerRadius(dp(4));
                    wpType.setBackground(wpBg);
                }
                wpBg.setColor(typeColor);
                wpType.setVisibility(VISIBLE);
            } else {
                wpType.setVisibility(GONE);
            }

            // Approximate coordinates in the bottom-right corner (only if enabled for the entry).
            if (entry.isShowCoordinates()) {
                // Coordinates keep a dot decimal separator so the comma between latitude and
                // longitude stays unambiguous. A latitude of 41.5 shows as 41.50000.
                coords.setText(String.format(Locale.US, "%.5f, %.5f", entry.getLat(), entry.getLon()));
                coords.setTextColor(secondary);
                coords.setVisibility(VISIBLE);
            } else {
                coords.setVisibility(GONE);
            }
        }

        /** Body text of the notes: description, and if it does not exist, name. */
        @Nullable
        private static String noteBody(@NonNull OpenRallyEntry entry) {
            String d = entry.getDescription();
            // Whitespace-only descriptions fall back to the name. The returned text is trimmed.
            if (d != null && !d.trim().isEmpty()) return d.trim();
            String n = entry.getName();
            if (n != null && !n.trim().isEmpty()) return n.trim();
            return null;
        }

        /** Formats a distance given in km in the user's unit, with 2 or 1 decimals and a decimal comma. */
        private static String formatDistance(float km, boolean singleDecimal) {
            float d = (float) UnitUtils.getInstance().convertDistance(km);
            // The 100 threshold is checked after unit conversion. 7.5 gives "7,50", 123.4 gives
            // "123,4", and 7.5 with singleDecimal gives "7,5". Locale.US fixes the dot before it
            // becomes a comma, whatever the device locale.
            return ((singleDecimal || d >= 100f) ? String.format(Locale.US, "%.1f", d)
                                                 : String.format(Locale.US, "%.2f", d))
                    .replace('.', ',');
        }
    }
}
