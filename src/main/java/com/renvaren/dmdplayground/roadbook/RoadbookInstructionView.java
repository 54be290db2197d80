/*
 * Builds a roadbook instrument panel as cards inside a scroller, with invisible prev/next tap
 * zones and a floating navigate button layered above. The constructor creates every card once.
 * applyOrientation re-parents them into a horizontal strip (portrait) or a vertical column
 * (landscape), and refreshContextCards sets visibility from the mode, the hidden-instrument keys
 * and the pushed data. Host setters store their inputs in fields and repaint the affected cards,
 * while recomputeHeading merges entry heading, target bearing and live heading into the arrow and
 * steer line. A main-looper handler drives the heading and stopwatch ticks while attached, and
 * applyTheme replays stored state after recolouring.
 */
package com.renvaren.dmdplayground.roadbook;

import android.content.Context;
import android.content.res.Configuration;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvaren.dmdplayground.R;
import com.renvaren.dmdplayground.map.HeadingSensorFusion;
import com.renvaren.dmdplayground.roadbook.openrally.OpenRallyEntry;
import com.renvaren.dmdplayground.utils.AppTheme;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.FontCache;
import com.renvaren.dmdplayground.utils.Themeable;
import com.renvaren.dmdplayground.views.BottomFadeScrollView;
import com.renvaren.dmdplayground.views.StandardButton;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Roadbook instruction view — an instrument panel shown while the rider
 * follows a roadbook.
 *
 *   Trip   TOTAL and PARTIAL odometers, both tappable; optional on-screen
 *          −/+ pads ({@link #setShowOnScreenButtons}).
 *   Travel live speed (portrait only), HEADING card, WP / page counter.
 *   Context cards (Open-Rally only): hazard + speed limit, speed zone,
 *          next waypoint (with radius gauge), validation, penalty.
 *   CLOCK  elapsed chronometer (tap toggles, long-press resets).
 *   NOTES  "Add notes" + "Clear notes".
 *
 * Landscape stacks the cards in a vertical scroll column; portrait lays them
 * out in one horizontal scroll strip. Invisible tap zones at the edges call
 * the {@link NavListener} for prev/next. The host owns all actions and pushes
 * the display model in via setters.
 */
public class RoadbookInstructionView extends FrameLayout implements Themeable {

    // Fixed status colours; the themed rest is in loadThemeColors().
    private static final int COLOR_OK          = 0xFF2ECC71;
    /**
     * Used for hazard values, missed counts, penalties, the zone limit, over-limit zone speed and
     * the eraser glyph. Unlike the themed colours, applyTheme never re-reads it.
     */
    private static final int COLOR_DANGER      = 0xFFFF5722;

    /**
     * Steer tolerance in degrees. showSteer treats a signed correction whose magnitude is at most
     * 6 as on course, so a delta of 4 reads on course and a delta of 7 shows a steer instruction.
     */
    private static final float ON_COURSE_DEG         = 6f;
    /**
     * Speed floor shared by setCurrentLocation, updateZoneCard and liveHeadingDeg. For example,
     * 1.2 m/s is 4.32 km/h: it displays as 0, and its GPS bearing is not taken as a live heading.
     */
    private static final float MIN_DISPLAY_SPEED_KMH = 5f;
    /**
     * Dash shown in any slot that has no value yet; several update paths also fall back to it when
     * their inputs are missing.
     */
    private static final String PLACEHOLDER    = "—";

    /** What the view is currently displaying. */
    public enum Mode { EMPTY, OPEN_RALLY, PDF }

    /**
     * Receives taps on the invisible edge zones. In portrait these are the start and end edges; in
     * landscape they are the top and bottom strips.
     */
    public interface NavListener {
        void onPrev();

        void onNext();
    }

    /** Host-side handler for the NAVIGATE TO POINT button. */
    public interface NavToPointListener {
        /**
         * Receives the coordinates captured from the current entry. The floating button calls it
         * only while navButtonShown is true.
         */
        void onNavToPoint(double targetLat, double targetLon);
    }

    /** Notified when the rider taps the TOTAL or PARTIAL −/+ pads.
     *  The host owns the actual km mutation. */
    public interface TripAdjustListener {
        /**
         * Both callbacks receive kilometres, negative for the − pad. The step is one last-digit
         * unit of the readout (0.1 or 0.01 in the user's unit), converted back to km.
         */
        void onTotalAdjust(float deltaKm);

        void onPartialAdjust(float deltaKm);
    }

    // ── State ────────────────────────────────────────────────────────────
    private NavListener listener;
    private NavToPointListener navToPointListener;

    private TripAdjustListener tripAdjustListener;
    /** Host callback fired on tap of the TOTAL or PARTIAL card. */
    private Runnable onTripCardTap;

    /** Host callback fired on tap of the validation or penalty card. */
    private Runnable onResultsTap;
    /** Host callback for the ADD NOTES card. */
    private Runnable onAddNotesTap;

    /** Host callback for the CLEAR NOTES card. */
    private Runnable onClearNotesTap;

    // ── Theme colours (refreshed by applyTheme) ──
    private int COLOR_BG;
    /**
     * Card fill colour. setCardFill compares against this value to decide between the themed
     * border and the dark stroke, so it must be current before applyColorMatch runs.
     */
    private int COLOR_CARD_BG;
    private int COLOR_CARD_BORDER;
    private int COLOR_TEXT;
    private int COLOR_DIM;
    private int COLOR_ACCENT;
    /**
     * These lists are filled by the make* factories as views are built, and applyTheme walks them
     * to recolour. A view created outside the factories has to be recoloured explicitly in
     * applyTheme.
     */
    private final List<TextView>   themeLabels = new ArrayList<>();
    private final List<TextView>   themeValues = new ArrayList<>();
    private final List<View>       themeDividers = new ArrayList<>();
    private final List<TextView>   themePills = new ArrayList<>();
    /**
     * Holds every card from makeCard. applyTheme replaces each background with a plain themed one,
     * which wipes per-card borders and colour-match fills until they are re-applied.
     */
    private final List<LinearLayout> themeCards = new ArrayList<>();
    /**
     * When true, the HEADING and PARTIAL cards use fixed fills with dark ink. It is read by
     * applyColorMatch, capDim and capOk.
     */
    private boolean colorMatch = false;
    /**
     * The current scroller and the container inside it; both are replaced on every
     * applyOrientation call.
     */
    private View scrollView;
    private LinearLayout col;
    /** Host-controlled: show the on-screen −/+ pads only when enabled. */
    private boolean showOnScreenButtons = false;

    // ── Live heading source ──
    private final Handler headingHandler = new Handler(Looper.getMainLooper());
    /**
     * Self-reposting 200 ms task, created on the first attach and removed on detach.
     */
    private Runnable headingTick;
    private HeadingSensorFusion headingSensor;
    /**
     * Most recent fix pushed by the host. While it is null, distances, zone speed, the gauge and
     * the target-bearing heading all show their empty state.
     */
    private Location lastLocation;

    // ── Target waypoint ──
    private boolean hasTarget;
    /**
     * Target used for the bearing when the entry gives no heading; it is only meaningful while
     * hasTarget is true.
     */
    private double targetLat, targetLon;

    // Host-controlled: NAVIGATE TO POINT only offered when allowed.
    private boolean navAllowed = false;
    /**
     * True only when both the host gate and the current entry allow navigation. It also gates the
     * button's click handler.
     */
    private boolean navButtonShown = false;
    /**
     * Coordinates handed to the listener. They are updated only when the button becomes shown, so
     * while it is hidden they may still hold an earlier entry's point.
     */
    private double navTargetLat, navTargetLon;

    // ── Elapsed START/STOP chronometer ("CLOCK" card) ──
    private Runnable chronoTick;
    private boolean chronoRunning;
    /**
     * Milliseconds collected over finished runs. While running, elapsed time is this value plus
     * (elapsedRealtime − chronoStartRt), so paused spans are excluded.
     */
    private long chronoAccumMs;
    /**
     * elapsedRealtime at the last start; meaningful only while chronoRunning is true.
     */
    private long chronoStartRt;
    /** Instruments hidden by the host; everything is shown by default. */
    private final Set<String> hiddenInstruments = new HashSet<>();
    /**
     * Changed only through setMode; setEntry and setPdfPage switch it when needed.
     */
    private Mode mode = Mode.EMPTY;

    /**
     * Select one or two decimals for each trip readout, and with them the size of the −/+ step.
     */
    private boolean totalSingleDecimal = false;
    private boolean partialSingleDecimal = false;

    // ── Trip ──
    private final LinearLayout totalCard;
    private final TextView     totalValue;
    // Compact −/+ pads on the TOTAL card.
    private LinearLayout totalAdjustRow;
    private final LinearLayout partialCard;
    private TextView partialLabel;
    private final TextView partialValue;
    private LinearLayout partialAdjustRow;


    // ── Travel + Waypoint ──
    private final LinearLayout travelCard;
    private final TextView     travelSpeedValue;
    // Heading widget: steering arrow rotated towards the target bearing,
    // the required heading as the main readout and a steer line below it.
    private final LinearLayout headingCard;
    private final TextView headingLabel;
    /**
     * Rotated by rotateArrow. Its alpha signals confidence: 0.35 with no heading, 0.7 with an
     * entry heading but no live heading, and 1 when aimed relative to a live heading or at a
     * target.
     */
    private final android.widget.ImageView headingArrow;
    private final TextView headingValue;
    /**
     * A 96 dp tall, weighted box that bounds the auto-sized heading text; setMode changes its left
     * margin.
     */
    private final android.widget.FrameLayout headingValueWrap;
    private TextView headingSub;
    private final LinearLayout wpCard;
    /**
     * Switched between the waypoint and page labels by setMode, setWaypointCounter and setPdfPage.
     */
    private final TextView wpLabel;
    private final TextView wpValue;

    // ── Hazard + zone (Open-Rally only) ──
    private final LinearLayout hazardCard;
    private final TextView     dangerValue;
    private final TextView     speedLimitValue;
    private LinearLayout zoneCard;
    private TextView zoneLimitValue;
    private TextView zoneSpeedValue;
    private TextView zoneDistValue;

    // ── Next ──
    private LinearLayout nextCard;
    private LinearLayout nextRow;
    private TextView nextDistValue;
    private LinearLayout nextDistStat;
    private View nextRowDivider;
    private TextView nextDetailValue;
    private LinearLayout nextDetailStat;
    /**
     * Fed with the distance to the next waypoint and its open and clear radii; cleared when any of
     * those inputs is missing.
     */
    private RadiusGaugeView nextGauge;
    // VALIDATED | MISSED and penalty cards.
    private LinearLayout validationCard;
    private TextView validatedValue;
    private LinearLayout validatedStat;
    private View validationDivider;
    private TextView missedValue;
    private LinearLayout missedStat;
    private LinearLayout penaltyCard;
    private TextView penaltyValue;
    private TextView penaltyPulseValue;

    // ── Clock ("CLOCK" card) ──
    private LinearLayout chronoCard;
    private TextView chronoValue;
    // Notes cards: stacked in portrait, side by side in landscape.
    private LinearLayout addNotesCard;
    private android.widget.ImageView pencilGlyph;
    private LinearLayout clearNotesCard;
    private android.widget.ImageView eraserGlyph;
    private LinearLayout notesActionGroup;

    private View navButton;

    private final View prevZone;
    private final View nextZone;

    // ── State ──
    private float   lastTotalKm,  lastPartialKm;
    /**
     * Zone limit in km/h. A value of 0 or less prints a dash and never flags over-speed.
     */
    private int zoneLimitKmh;
    /**
     * Whether the zone end point (fzLat, fzLon) is known; without it the zone-end slot shows a
     * dash.
     */
    private boolean hasFz;
    private double fzLat, fzLon;
    private boolean zoneActive;
    private boolean hasNext;
    private double nextLat, nextLon;
    /**
     * Radii in metres for the gauge. An open radius of 0 or less leaves the gauge cleared.
     */
    private float nextOpenM, nextClearM;

    /**
     * Read through isPortraitLayout by both applyOrientation and refreshContextCards.
     */
    private boolean forcePortrait = false;

    /**
     * Heading from the current entry in whole degrees. A value of 0 counts as no heading, and the
     * bearing to the target is used instead.
     */
    private int fallbackHeadingDeg;

    /**
     * Last values pushed to setValidation and setPenalty, replayed by applyTheme so the status
     * colours and borders come back after the repaint.
     */
    private int lastValidated, lastValTotal, lastMissed;
    private int lastPenaltySec, lastPenaltyPulses;
    private boolean lastPenaltySpeeding;

    // Context-card visibility inputs.
    private boolean ctxHazardActive;
    /**
     * Set by setEntry, setValidation and setPenalty; refreshContextCards combines them with the
     * mode and the hidden keys.
     */
    private boolean ctxValidationActive, ctxPenaltyActive;

    /**
     * Builds every card exactly once and keeps them in fields; later orientation changes only
     * re-parent these same views.
     */
    public RoadbookInstructionView(Context context) {
        super(context);
        // Must run before any factory call, because makeCard, makeLabel and the value factories
        // read the colour fields when they create views.
        loadThemeColors();
        setBackgroundColor(COLOR_BG);

        // ─── TRIP STACK ───
        totalCard = makeCard(context);
        totalCard.addView(makeLabel(context, context.getString(R.string.roadbook_total_label)));
        totalValue = makeTripValue(context, "0.00");
        totalCard.addView(totalValue);
        // The adjust row starts GONE; setShowOnScreenButtons reveals it.
        totalCard.addView(totalAdjustRow = makeAdjustRow(context, true));

        // PARTIAL trip card. The label is kept as a field so colour-match
        // mode can recolour it.
        partialCard = makeCard(context);
        partialCard.addView(partialLabel = makeLabel(context, context.getString(R.string.roadbook_partial_label)));
        partialValue = makeTripValue(context, "0.00");
        partialCard.addView(partialValue);
        partialCard.addView(partialAdjustRow = makeAdjustRow(context, false));

        // Tap either trip card → host callback.
        totalCard.setOnClickListener(v -> {
            if (onTripCardTap != null) onTripCardTap.run();
        });
        partialCard.setOnClickListener(v -> {
            if (onTripCardTap != null) onTripCardTap.run();
        });

        // ─── TRAVEL + HEADING + WP ───
        travelCard = makeCard(context);
        travelCard.addView(makeLabel(context, context.getString(R.string.roadbook_travel_speed_label)));
        travelSpeedValue = makeBigValue(context, "—");
        travelCard.addView(travelSpeedValue);

        // The heading card gets 14 dp padding instead of makeCard's 10 dp.
        int padH = DisplayUtils.dp(14);
        headingCard = makeCard(context);
        headingCard.setPadding(padH, padH, padH, padH);
        headingLabel = makeLabel(context, context.getString(R.string.roadbook_wp_heading_label));
        headingCard.addView(headingLabel);
        LinearLayout headingRow = new LinearLayout(context);
        headingRow.setOrientation(LinearLayout.HORIZONTAL);
        headingRow.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams hrLp = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        hrLp.topMargin = DisplayUtils.dp(10);
        headingRow.setLayoutParams(hrLp);
        headingArrow = new android.widget.ImageView(context);
        headingArrow.setImageResource(R.drawable.ic_roadbook_arrow);
        headingArrow.setColorFilter(COLOR_ACCENT);
        // The arrow is 96 dp square, and the value box beside it uses the same height so the two
        // line up in the row.
        headingArrow.setLayoutParams(new LinearLayout.LayoutParams(
                DisplayUtils.dp(96), DisplayUtils.dp(96)));
        // Start dim until a heading is known.
        headingArrow.setAlpha(0.35f);
        headingRow.addView(headingArrow);
        headingValue = new TextView(context);
        headingValue.setTextColor(COLOR_TEXT);
        headingValue.setTypeface(FontCache.getBold(context));
        FontCache.applySharpRendering(headingValue);
        headingValue.setIncludeFontPadding(false);
        headingValue.setMaxLines(1);
        setTextIfChanged(headingValue, PLACEHOLDER);
        // Right-aligned, single line, auto-sized to the remaining width.
        headingValue.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        // Auto-sizes between 24 sp and 52 sp in 1 sp steps. setMode raises the upper bound to 80
        // sp in PDF mode, where the arrow is hidden.
        androidx.core.widget.TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                headingValue, (int) DisplayUtils.sp(24f), (int) DisplayUtils.sp(52f), 1,
                android.util.TypedValue.COMPLEX_UNIT_SP);
        headingValueWrap = new android.widget.FrameLayout(context);
        // Width 0 with weight 1 gives the value all the row width left after the arrow and the 12
        // dp margin.
        LinearLayout.LayoutParams wrapLp = new LinearLayout.LayoutParams(
                0, DisplayUtils.dp(96), 1f);
        wrapLp.leftMargin = DisplayUtils.dp(12);
        headingValueWrap.setLayoutParams(wrapLp);
        headingValueWrap.addView(headingValue, new android.widget.FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        headingRow.addView(headingValueWrap);
        headingCard.addView(headingRow);
        headingSub = new TextView(context);
        headingSub.setTextColor(COLOR_DIM);
        headingSub.setTextSize(DisplayUtils.sp(15f));
        headingSub.setTypeface(FontCache.getRegular(context));
        FontCache.applySharpRendering(headingSub);
        headingSub.setIncludeFontPadding(false);
        headingSub.setMaxLines(1);
        headingSub.setGravity(Gravity.END);
        setTextIfChanged(headingSub, PLACEHOLDER);
        LinearLayout.LayoutParams hsLp = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        hsLp.topMargin = DisplayUtils.dp(6);
        headingSub.setLayoutParams(hsLp);
        headingCard.addView(headingSub);

        wpCard = makeCard(context);
        wpLabel = makeLabel(context, context.getString(R.string.roadbook_waypoint_label));
        wpCard.addView(wpLabel);
        wpValue = makeBigValue(context, PLACEHOLDER);
        wpValue.setTextColor(COLOR_ACCENT);
        wpCard.addView(wpValue);

        // ─── HAZARD + SPEED LIMIT (one card, side by side) ───
        hazardCard = makeCard(context);
        // Horizontal card. Each mini stat has weight 1, so hazard and speed limit split the width
        // equally around the divider.
        hazardCard.setOrientation(LinearLayout.HORIZONTAL);
        dangerValue = makeMidValue(context, PLACEHOLDER);
        hazardCard.addView(makeMiniStat(context, context.getString(R.string.roadbook_hazard_label), dangerValue));
        // Coloured after the stat is built, because makeMidValue applies the default text colour
        // at creation.
        dangerValue.setTextColor(COLOR_DANGER);
        hazardCard.addView(makeDivider(context));
        speedLimitValue = makeMidValue(context, PLACEHOLDER);
        hazardCard.addView(makeMiniStat(context, context.getString(R.string.roadbook_speed_limit_label),
                speedLimitValue));

        // ─── SPEED ZONE card (Open-Rally only) ───
        // Zone limit | your speed | distance to the zone end.
        zoneCard = makeCard(context);
        // Three weighted stats: limit, current speed and distance to the zone end. updateZoneCard
        // fills and colours them.
        zoneCard.setOrientation(LinearLayout.HORIZONTAL);
        zoneCard.addView(makeMiniStat(context, context.getString(R.string.roadbook_zone_limit_label),
                zoneLimitValue = makeMidValue(context, PLACEHOLDER)));
        zoneCard.addView(makeDivider(context));
        zoneCard.addView(makeMiniStat(context, context.getString(R.string.roadbook_zone_your_speed_label),
                zoneSpeedValue = makeMidValue(context, PLACEHOLDER)));
        zoneCard.addView(makeDivider(context));
        zoneCard.addView(makeMiniStat(context, context.getString(R.string.roadbook_zone_ends_label),
                zoneDistValue = makeMidValue(context, PLACEHOLDER)));

        // ─── NEXT waypoint ───
        // DISTANCE | WP detail row plus a radius gauge below it.
        nextCard = makeCard(context);
        nextRow = new LinearLayout(context);
        nextRow.setOrientation(LinearLayout.HORIZONTAL);
        nextRow.setLayoutParams(new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // The stats and divider are kept in fields so configureNextRow can stack them in portrait
        // or lay them side by side in landscape.
        nextDistStat = makeMiniStat(context, context.getString(R.string.roadbook_next_wp_label),
                nextDistValue = makeMidValue(context, PLACEHOLDER));
        nextRow.addView(nextDistStat);
        nextRowDivider = makeDivider(context);
        nextRow.addView(nextRowDivider);
        nextDetailStat = makeMiniStat(context, context.getString(R.string.roadbook_wp_validation_label),
                nextDetailValue = makeMidValue(context, PLACEHOLDER));
        nextRow.addView(nextDetailStat);
        nextCard.addView(nextRow);
        // A 10 dp tall strip under the row; setRadiiAllowed controls its visibility separately
        // from the card.
        nextGauge = new RadiusGaugeView(context);
        LinearLayout.LayoutParams gLp = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, DisplayUtils.dp(10));
        gLp.topMargin = DisplayUtils.dp(10);
        nextGauge.setLayoutParams(gLp);
        nextCard.addView(nextGauge);

        // VALIDATED | MISSED, plus penalty (time + pulse count).
        validationCard = makeCard(context);
        validationCard.setOrientation(LinearLayout.HORIZONTAL);
        // The stats and divider are kept in fields so configureValidationRow can flip the row's
        // orientation.
        validationCard.addView(validatedStat = makeMiniStat(context, context.getString(R.string.roadbook_validated_label),
                validatedValue = makeMidValue(context, PLACEHOLDER)));
        validationDivider = makeDivider(context);
        validationCard.addView(validationDivider);
        validationCard.addView(missedStat = makeMiniStat(context, context.getString(R.string.roadbook_missed_label),
                missedValue = makeMidValue(context, PLACEHOLDER)));
        penaltyCard = makeCard(context);
        penaltyCard.setOrientation(LinearLayout.HORIZONTAL);
        // Starts at "0:00", the same text fmtPenalty gives for zero seconds.
        penaltyCard.addView(makeMiniStat(context, context.getString(R.string.roadbook_penalty_label),
                penaltyValue = makeMidValue(context, "0:00")));
        penaltyCard.addView(makeDivider(context));
        penaltyCard.addView(makeMiniStat(context, context.getString(R.string.roadbook_penalty_pulses_label),
                penaltyPulseValue = makeMidValue(context, "0")));
        // Validation and penalty share one tap target.
        validationCard.setOnClickListener(v -> {
            if (onResultsTap != null) onResultsTap.run();
        });
        penaltyCard.setOnClickListener(v -> {
            if (onResultsTap != null) onResultsTap.run();
        });

        // ─── CLOCK (elapsed chronometer) ───
        chronoCard = makeCard(context);
        chronoCard.addView(makeLabel(context, context.getString(R.string.roadbook_chrono_label)));
        chronoValue = makeBigValue(context, "0:00");
        chronoValue.setTextColor(COLOR_ACCENT);
        chronoCard.addView(chronoValue);
        chronoCard.addView(makeLabel(context, context.getString(R.string.roadbook_chrono_hint)));
        // Whole card toggles start/stop on tap, resets on long-press.
        chronoCard.setClickable(true);
        chronoCard.setOnClickListener(v -> chronoToggle());
        // Returning true consumes the long press, so releasing the finger does not also fire the
        // tap toggle.
        chronoCard.setOnLongClickListener(v -> {
            chronoReset();
            return true;
        });

        // ─── NOTES — "Add notes" + "Clear notes" ───
        addNotesCard = makeCard(context);
        addNotesCard.addView(makeLabel(context, context.getString(R.string.roadbook_add_notes)));
        // The glyph bitmaps are drawn in code with the colour baked in, so applyTheme has to
        // regenerate them rather than tint them.
        pencilGlyph = makeGlyph(context, makePencilGlyph(COLOR_ACCENT));
        addNotesCard.addView(pencilGlyph);
        addNotesCard.addView(makeLabel(context, context.getString(R.string.roadbook_add_notes_hint)));
        addNotesCard.setClickable(true);
        addNotesCard.setOnClickListener(v -> {
            if (onAddNotesTap != null) onAddNotesTap.run();
        });

        clearNotesCard = makeCard(context);
        clearNotesCard.addView(makeLabel(context, context.getString(R.string.roadbook_clear_notes)));
        eraserGlyph = makeGlyph(context, makeEraserGlyph(COLOR_DANGER));
        clearNotesCard.addView(eraserGlyph);
        clearNotesCard.addView(makeLabel(context, context.getString(R.string.roadbook_clear_notes_hint)));
        clearNotesCard.setClickable(true);
        clearNotesCard.setOnClickListener(v -> {
            if (onClearNotesTap != null) onClearNotesTap.run();
        });

        // ─── TAP-ZONE PREV/NEXT ───
        // Two invisible clickable areas; positioned in applyOrientation().
        prevZone = new View(context);
        // The tap zones are added here, but applyOrientation inserts the scroller at index 0, so
        // the zones always sit above it and take touches in their strips first.
        prevZone.setOnClickListener(v -> { if (listener != null) listener.onPrev(); });
        addView(prevZone);

        nextZone = new View(context);
        nextZone.setOnClickListener(v -> { if (listener != null) listener.onNext(); });
        addView(nextZone);

        // Places all cards for the current orientation. Until this runs, no card is attached to
        // the view.
        applyOrientation();

    }

    /**
     * Re-reads the six themed colours. Each comes from AppTheme.dyn, given a fixed value and the
     * matching AppTheme token. Called at construction and by applyTheme.
     */
    private void loadThemeColors() {
        COLOR_BG          = AppTheme.dyn(0xFF0B141C, AppTheme.appBackdrop());
        COLOR_CARD_BG     = AppTheme.dyn(0xFF14202B, AppTheme.surface());
        COLOR_CARD_BORDER = AppTheme.dyn(0xFF26394D, AppTheme.border());
        COLOR_TEXT        = AppTheme.dyn(0xFFFFFFFF, AppTheme.textPrimary());
        COLOR_DIM         = AppTheme.dyn(0xFF7E94A6, AppTheme.textSecondary());
        COLOR_ACCENT      = AppTheme.dyn(0xFF00B4FF, AppTheme.accent());
    }

    /** Live palette cascade — pushes the current AppTheme tokens to every
     *  owned surface (root bg, card strokes, labels, values, dividers, pill
     *  outlines) plus the runtime-built glyphs (pencil, eraser). */
    @Override
    public void applyTheme() {
        // Colours are loaded first because every later step reads them.
        loadThemeColors();
        setBackgroundColor(COLOR_BG);
        // New drawables for every card drop the zone and penalty borders and the colour-match
        // fills. The calls further down put those back, so they must stay after this loop.
        for (LinearLayout card : themeCards) {
            android.graphics.drawable.GradientDrawable d = new android.graphics.drawable.GradientDrawable();
            d.setColor(COLOR_CARD_BG);
            d.setCornerRadius(DisplayUtils.dp(10));
            d.setStroke(DisplayUtils.dp(1), COLOR_CARD_BORDER);
            card.setBackground(d);
        }
        for (TextView l : themeLabels) l.setTextColor(COLOR_DIM);
        for (View divider : themeDividers) divider.setBackgroundColor(COLOR_CARD_BORDER);
        // This also resets status-coloured values to plain text: missed count, zone slots,
        // penalty, chrono, WP and hazard. The lines below recolour them.
        for (TextView v : themeValues) {
            v.setTextColor(COLOR_TEXT);

        }
        for (TextView p : themePills) {
            p.setTextColor(COLOR_ACCENT);
            android.graphics.drawable.GradientDrawable bg = new android.graphics.drawable.GradientDrawable();
            bg.setShape(android.graphics.drawable.GradientDrawable.RECTANGLE);
            bg.setCornerRadius(DisplayUtils.dp(18));
            bg.setStroke(DisplayUtils.dp(2), COLOR_ACCENT);
            bg.setColor(0x00000000);
            p.setBackground(bg);
        }
        if (pencilGlyph != null) pencilGlyph.setImageDrawable(makePencilGlyph(COLOR_ACCENT));
        if (eraserGlyph != null) eraserGlyph.setImageDrawable(makeEraserGlyph(COLOR_DANGER));
        if (headingValue != null) headingValue.setTextColor(COLOR_TEXT);
        if (wpValue != null) wpValue.setTextColor(COLOR_ACCENT);
        if (dangerValue != null) dangerValue.setTextColor(COLOR_DANGER);
        // Recomputes the zone border and slot colours from the stored zone state.
        updateZoneCard();
        if (nextGauge != null) nextGauge.applyTheme();
        updateNextCard();
        // Restores the green or accent colour of the stopwatch.
        updateChronoDisplay();
        // Repaints the arrow filter and steer line, since headingSub is not in any theme list.
        recomputeHeading();
        // Replaying the stored counters restores the red missed count, the penalty colours and the
        // penalty border.
        setValidation(lastValidated, lastValTotal, lastMissed);
        setPenalty(lastPenaltySec, lastPenaltyPulses, lastPenaltySpeeding);
        // Colour match runs last so its fixed fills and ink win over the themed repaint above.
        applyColorMatch();
        invalidate();
    }

    /**
     * Vertical card with 10 dp padding and a rounded, stroked themed background; it is registered
     * in themeCards for later repaints.
     */
    private LinearLayout makeCard(Context ctx) {
        LinearLayout c = new LinearLayout(ctx);
        c.setOrientation(LinearLayout.VERTICAL);
        int padV = DisplayUtils.dp(10);
        c.setPadding(padV, padV, padV, padV);
        android.graphics.drawable.GradientDrawable bg = new android.graphics.drawable.GradientDrawable();
        bg.setColor(COLOR_CARD_BG);
        bg.setCornerRadius(DisplayUtils.dp(10));
        bg.setStroke(DisplayUtils.dp(1), COLOR_CARD_BORDER);
        c.setBackground(bg);
        themeCards.add(c);
        return c;
    }

    // ---- Colour-match mode ----

    // Ink used on the light colour-match card fills.
    private static final int MATCH_DIM = 0xB3000000;
    private static final int MATCH_OK = 0xFF176B2A;
    private static final int MATCH_TEXT = 0xFF111111;

    /** Secondary text colour for the heading sub line. */
    private int capDim() { return colorMatch ? MATCH_DIM : COLOR_DIM; }

    /** "On course" colour for the heading sub line. */
    private int capOk() { return colorMatch ? MATCH_OK : COLOR_OK; }

    /** Colour-match mode: the HEADING and PARTIAL cards get fixed light
     *  fills with dark ink; off restores the themed look. */
    public void setColorMatchCapPartial(boolean captured) {
        // Returns early when the state is unchanged, so repeated calls do not rebuild the two
        // backgrounds.
        if (this.colorMatch == captured) return;
        this.colorMatch = captured;
        applyColorMatch();
        // The steer line colour depends on colour-match mode through capDim and capOk, so the
        // heading readouts are repainted as well.
        recomputeHeading();
    }

    /** Repaint the HEADING and PARTIAL cards for the current colour-match state. */
    private void applyColorMatch() {
        final boolean on = colorMatch;
        // Turning the mode off passes COLOR_CARD_BG, which setCardFill recognises and gives the
        // themed border.
        setCardFill(headingCard, on ? 0xFFFFE14D : COLOR_CARD_BG);
        setCardFill(partialCard, on ? 0xFFFF8FC8 : COLOR_CARD_BG);
        if (headingLabel != null)
            headingLabel.setTextColor(on ? MATCH_DIM : COLOR_DIM);
        if (headingValue != null)
            headingValue.setTextColor(on ? MATCH_TEXT : COLOR_TEXT);
        if (partialLabel != null)
            partialLabel.setTextColor(on ? MATCH_DIM : COLOR_DIM);
        if (partialValue != null)
            partialValue.setTextColor(on ? MATCH_TEXT : COLOR_TEXT);
    }

    /** Set a card's fill; non-theme fills get a faint dark border. */
    private void setCardFill(LinearLayout card, int toColor) {
        android.graphics.drawable.GradientDrawable d = new android.graphics.drawable.GradientDrawable();
        d.setColor(toColor);
        d.setCornerRadius(DisplayUtils.dp(10));
        // A fill equal to the themed card colour counts as themed and gets the themed border; any
        // other fill gets a translucent dark stroke.
        d.setStroke(DisplayUtils.dp(1), toColor == COLOR_CARD_BG ? COLOR_CARD_BORDER : 0x33000000);
        card.setBackground(d);
    }

    /** Force the portrait layout regardless of the device orientation;
     *  takes effect on the next applyOrientation(). */
    public void setForcePortrait(boolean forcePortraitStrip) {
        // refreshContextCards also reads this flag through isPortraitLayout, so a change affects
        // the travel card's visibility on the next refresh.
        if (this.forcePortrait == forcePortraitStrip) return;
        this.forcePortrait = forcePortraitStrip;
    }

    private boolean isPortraitLayout() {
        // Forced portrait wins. Otherwise any configuration that is not portrait, landscape or
        // undefined alike, gets the column layout.
        return forcePortrait || getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_PORTRAIT;
    }

    public void applyOrientation() {
        final boolean portrait = isPortraitLayout();
        // Tear down any previous scroller before rebuilding.
        if (scrollView != null) {
            if (col != null) col.removeAllViews();
            removeView(scrollView);
        }
        final int gap = DisplayUtils.dp(10);
        col = new LinearLayout(getContext());
        // Portrait: one horizontal row of cards; landscape: one vertical column.
        col.setOrientation(portrait ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        col.setPadding(gap, gap, gap, gap);
        if (portrait) col.setGravity(Gravity.CENTER_VERTICAL);

        if (portrait) {
            HorizontalScrollView hsv = new HorizontalScrollView(getContext());
            // Portrait: the cards fill the strip height and scroll sideways.
            hsv.setHorizontalScrollBarEnabled(false);
            hsv.addView(col, new android.widget.FrameLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
            scrollView = hsv;
        } else {
            BottomFadeScrollView vertical = new BottomFadeScrollView(getContext());
            vertical.setVerticalScrollBarEnabled(false);
            // fillViewport lets the column stretch to full height when the cards are shorter than
            // the view.
            vertical.setFillViewport(true);
            vertical.addView(col, new android.widget.FrameLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            scrollView = vertical;
        }

        // The inner rows are re-oriented before the cards are placed, so they measure with the new
        // orientation.
        configureNextRow(portrait);
        configureValidationRow(portrait);
        // Gap before every card except the first.
        final int cardGap = DisplayUtils.dp(8);
        // The order of these calls is the on-screen order: TOTAL, PARTIAL, HEADING, travel/WP,
        // then the context cards, CLOCK and NOTES.
        addCard(col, totalCard, portrait, 0);
        addCard(col, partialCard, portrait, cardGap);
        // Portrait: TOTAL gets a fixed minimum width that fits "999.9" so the
        // card doesn't jump as digits are added.
        totalValue.setMinWidth(portrait
                ? (int) totalValue.getPaint().measureText("999.9") + DisplayUtils.dp(2) : 0);
        // Sizing is reapplied on every rebuild because auto-size must be switched off in portrait
        // and on in landscape.
        applyTripValueSizing(totalValue, portrait);
        applyTripValueSizing(partialValue, portrait);
        if (portrait) {
            addCard(col, headingCard, portrait, cardGap);
            addCard(col, buildTravelWpColumn(), portrait, cardGap);
            // addCard gave the column the 130 dp portrait minimum; clearing it lets the column
            // wrap the widths of its cards.
            travelWpColumn.setMinimumWidth(0);
        } else {
            addCard(col, headingCard, portrait, cardGap);
            addCard(col, wpCard, portrait, cardGap);
            // In landscape the Travel card is not placed at all. Dropping the column reference
            // stops refreshContextCards from toggling a column that is no longer shown.
            travelWpColumn = null;
        }
        // Context cards; their visibility is set in refreshContextCards().
        addCard(col, hazardCard, portrait, cardGap);
        addCard(col, zoneCard, portrait, cardGap);
        addCard(col, nextCard, portrait, cardGap);
        addCard(col, validationCard, portrait, cardGap);
        addCard(col, penaltyCard, portrait, cardGap);
        addCard(col, chronoCard, portrait, cardGap);
        addCard(col, buildNotesActionGroup(portrait), portrait, cardGap);

        // Scroller at the bottom of the z-order, below the tap zones.
        addView(scrollView, 0, new android.widget.FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // The zone geometry swaps with the orientation: edges in portrait, top and bottom strips
        // in landscape.
        positionTapZones(portrait);

        // Floating NAVIGATE TO POINT button, bottom centre; hidden until the
        // current entry allows it (setEntry).
        if (navButton == null) navButton = buildNavButton();
        // The button is built once and survives rebuilds. It is detached from any previous parent
        // before being re-added, because a view with a parent cannot be added again.
        if (navButton.getParent() instanceof ViewGroup) {
            ((ViewGroup) navButton.getParent()).removeView(navButton);
        }
        LayoutParams nbLp = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        nbLp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        nbLp.bottomMargin = DisplayUtils.dp(10);
        // Added last, so it sits above the scroller and the tap zones.
        addView(navButton, nbLp);
        navButton.setVisibility(navButtonShown ? VISIBLE : GONE);

        // Visibility comes last because the travel card and the portrait column depend on the
        // orientation just applied.
        refreshContextCards();
    }

    /** Add {@code card} to the active layout. Portrait: wrap width, full
     *  height, 130dp minimum width, left margin. Landscape: full width,
     *  top margin. */
    private void addCard(LinearLayout col, View card, boolean portrait, int margin) {
        // Cards are detached from any earlier parent first, since adding a view that still has a
        // parent fails.
        if (card.getParent() != null) {
            ((ViewGroup) card.getParent()).removeView(card);
        }
        LinearLayout.LayoutParams lp;
        if (portrait) {
            lp = new LinearLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            lp.leftMargin = margin;
            // Portrait gives every card a 130 dp minimum width inside the strip; landscape clears
            // it because cards fill the column width there.
            card.setMinimumWidth(DisplayUtils.dp(130));
        } else {
            lp = new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            lp.topMargin = margin;
            card.setMinimumWidth(0);
        }
        col.addView(card, lp);
    }

    // Portrait-only column holding the Travel and WP cards.
    private LinearLayout travelWpColumn;

    /** Stack the Travel and WP cards in one column, sharing its height. */
    private LinearLayout buildTravelWpColumn() {
        // A new column is built on each portrait rebuild, so the two cards are pulled out of the
        // old one first.
        if (travelCard.getParent() instanceof ViewGroup)
            ((ViewGroup) travelCard.getParent()).removeView(travelCard);
        if (wpCard.getParent() instanceof ViewGroup)
            ((ViewGroup) wpCard.getParent()).removeView(wpCard);
        travelWpColumn = new LinearLayout(getContext());
        travelWpColumn.setOrientation(LinearLayout.VERTICAL);
        travelCard.setMinimumWidth(0);
        wpCard.setMinimumWidth(0);
        // Height 0 with weight 1 on both cards splits the column's full strip height equally,
        // after the 8 dp gap.
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, 0, 1f);
        travelWpColumn.addView(travelCard, tp);
        LinearLayout.LayoutParams wp2 = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, 0, 1f);
        wp2.topMargin = DisplayUtils.dp(8);
        travelWpColumn.addView(wpCard, wp2);
        return travelWpColumn;
    }

    /** Notes group: ADD NOTES and CLEAR NOTES stacked with equal height in
     *  portrait, side by side with equal width in landscape. */
    private LinearLayout buildNotesActionGroup(boolean portrait) {
        // Rebuilt on every applyOrientation call, so both cards are detached from the previous
        // group first.
        if (addNotesCard.getParent() instanceof ViewGroup)
            ((ViewGroup) addNotesCard.getParent()).removeView(addNotesCard);
        if (clearNotesCard.getParent() instanceof ViewGroup)
            ((ViewGroup) clearNotesCard.getParent()).removeView(clearNotesCard);
        notesActionGroup = new LinearLayout(getContext());
        // Portrait stacks the two notes cards; landscape places them side by side.
        notesActionGroup.setOrientation(portrait ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        addNotesCard.setMinimumWidth(0);
        clearNotesCard.setMinimumWidth(0);
        if (portrait) {
            LinearLayout.LayoutParams top = new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, 0, 1f);
            notesActionGroup.addView(addNotesCard, top);
            LinearLayout.LayoutParams bot = new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, 0, 1f);
            bot.topMargin = DisplayUtils.dp(8);
            notesActionGroup.addView(clearNotesCard, bot);
        } else {
            LinearLayout.LayoutParams left = new LinearLayout.LayoutParams(
                    0, LayoutParams.WRAP_CONTENT, 1f);
            notesActionGroup.addView(addNotesCard, left);
            LinearLayout.LayoutParams right = new LinearLayout.LayoutParams(
                    0, LayoutParams.WRAP_CONTENT, 1f);
            right.leftMargin = DisplayUtils.dp(8);
            notesActionGroup.addView(clearNotesCard, right);
        }
        return notesActionGroup;
    }

    /** Re-orient the next row (DISTANCE · WP DETAIL) — vertical in portrait,
     *  horizontal in landscape; the divider flips with it. */
    private void configureNextRow(boolean portrait) {
        if (nextRow == null) return;
        nextRow.setOrientation(portrait ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        if (portrait) {
            LinearLayout.LayoutParams stat = new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            nextDistStat.setLayoutParams(stat);
            // Copying the params gives each stat its own instance instead of two views sharing one
            // object.
            nextDetailStat.setLayoutParams(new LinearLayout.LayoutParams(stat));
            // Portrait: a 1 dp horizontal rule between the stacked stats, with 8 dp above and
            // below.
            LinearLayout.LayoutParams div = new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, DisplayUtils.dp(1));
            div.topMargin = DisplayUtils.dp(8);
            div.bottomMargin = DisplayUtils.dp(8);
            div.leftMargin = 0;
            div.rightMargin = 0;
            nextRowDivider.setLayoutParams(div);
        } else {
            LinearLayout.LayoutParams stat = new LinearLayout.LayoutParams(
                    0, LayoutParams.WRAP_CONTENT, 1f);
            nextDistStat.setLayoutParams(stat);
            nextDetailStat.setLayoutParams(new LinearLayout.LayoutParams(stat));
            // Landscape: a 1 dp vertical rule with 8 dp side margins, matching what makeDivider
            // builds.
            LinearLayout.LayoutParams div = new LinearLayout.LayoutParams(
                    DisplayUtils.dp(1), LayoutParams.MATCH_PARENT);
            div.leftMargin = DisplayUtils.dp(8);
            div.rightMargin = DisplayUtils.dp(8);
            div.topMargin = 0;
            div.bottomMargin = 0;
            nextRowDivider.setLayoutParams(div);
        }
    }

    /** VALIDATED | MISSED row swaps orientation with the layout. */
    private void configureValidationRow(boolean portrait) {
        if (validationCard == null || validatedStat == null || missedStat == null) return;
        // Follows the same portrait-stacked, landscape-side-by-side scheme as configureNextRow.
        validationCard.setOrientation(portrait ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        if (portrait) {
            LinearLayout.LayoutParams stat = new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            validatedStat.setLayoutParams(stat);
            missedStat.setLayoutParams(new LinearLayout.LayoutParams(stat));
            if (validationDivider != null) {
                LinearLayout.LayoutParams div = new LinearLayout.LayoutParams(
                        LayoutParams.MATCH_PARENT, DisplayUtils.dp(1));
                div.topMargin = DisplayUtils.dp(8);
                div.bottomMargin = DisplayUtils.dp(8);
                div.leftMargin = 0;
                div.rightMargin = 0;
                validationDivider.setLayoutParams(div);
            }
        } else {
            LinearLayout.LayoutParams stat = new LinearLayout.LayoutParams(
                    0, LayoutParams.WRAP_CONTENT, 1f);
            validatedStat.setLayoutParams(stat);
            missedStat.setLayoutParams(new LinearLayout.LayoutParams(stat));
            if (validationDivider != null) {
                LinearLayout.LayoutParams div = new LinearLayout.LayoutParams(
                        DisplayUtils.dp(1), LayoutParams.MATCH_PARENT);
                div.leftMargin = DisplayUtils.dp(8);
                div.rightMargin = DisplayUtils.dp(8);
                div.topMargin = 0;
                div.bottomMargin = 0;
                validationDivider.setLayoutParams(div);
            }
        }
    }

    /** Prev/next tap zones: 44dp start/end edges in portrait, 56dp
     *  top/bottom strips in landscape. */
    private void positionTapZones(boolean portrait) {
        if (prevZone == null || nextZone == null) return;
        final FrameLayout.LayoutParams pp, np;
        if (portrait) {
            // FrameLayout gravity pins the zones to the edges, so in portrait they overlay the
            // first and last 44 dp of the scrolling strip.
            pp = new FrameLayout.LayoutParams(DisplayUtils.dp(44),
                    LayoutParams.MATCH_PARENT, Gravity.START);
            np = new FrameLayout.LayoutParams(DisplayUtils.dp(44),
                    LayoutParams.MATCH_PARENT, Gravity.END);
        } else {
            pp = new FrameLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, DisplayUtils.dp(56), Gravity.TOP);
            np = new FrameLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, DisplayUtils.dp(56), Gravity.BOTTOM);
        }
        prevZone.setLayoutParams(pp);
        nextZone.setLayoutParams(np);
    }

    /**
     * Uppercase, letter-spaced dim label, registered for theme recolouring.
     */
    private TextView makeLabel(Context ctx, String text) {
        TextView t = new TextView(ctx);
        t.setText(text);
        t.setTextColor(COLOR_DIM);   // adjusts to theme via applyTheme()
        t.setTextSize(DisplayUtils.sp(15f));
        t.setTypeface(FontCache.getRegular(ctx));
        FontCache.applySharpRendering(t);
        t.setAllCaps(true);
        t.setLetterSpacing(0.08f);
        themeLabels.add(t);
        return t;
    }

    /**
     * Big right-aligned trip readout. The 78 dp minimum height keeps the card height steady while
     * landscape auto-size changes the text size.
     */
    private TextView makeTripValue(Context ctx, String initial) {
        TextView t = new TextView(ctx);
        t.setText(initial);
        t.setTextColor(COLOR_TEXT);   // adjusts to theme via applyTheme()
        t.setTextSize(DisplayUtils.sp(64f));
        t.setTypeface(FontCache.getBold(ctx));
        FontCache.applySharpRendering(t);
        t.setGravity(Gravity.END);
        t.setIncludeFontPadding(false);
        t.setMaxLines(1);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.topMargin = DisplayUtils.dp(6);
        t.setLayoutParams(lp);
        t.setMinHeight(DisplayUtils.dp(78));
        themeValues.add(t);
        return t;
    }

    /** Trip-card value sizing: fixed 64sp in portrait, auto-sized 32–64sp
     *  in landscape. */
    private void applyTripValueSizing(TextView v, boolean portrait) {
        // Portrait switches auto-size off before setting a fixed size, because setTextSize has no
        // effect on a TextView while auto-size is on.
        if (portrait) {
            androidx.core.widget.TextViewCompat.setAutoSizeTextTypeWithDefaults(
                    v, androidx.core.widget.TextViewCompat.AUTO_SIZE_TEXT_TYPE_NONE);
            v.setTextSize(DisplayUtils.sp(64f));
        } else {
            androidx.core.widget.TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                    v, (int) DisplayUtils.sp(32f), (int) DisplayUtils.sp(64f),
                    1, android.util.TypedValue.COMPLEX_UNIT_SP);
        }
    }

    /** Only call setText on an actual value change. */
    private static void setTextIfChanged(TextView v, CharSequence t) {
        // TextUtils.equals compares content and treats two nulls as equal. Skipping identical text
        // avoids redundant relayout and redraw on the 200 ms heading tick and on every location
        // push.
        if (v != null && !android.text.TextUtils.equals(v.getText(), t))
            v.setText(t);
    }

    /**
     * 24 sp bold value, registered for theme recolouring.
     */
    private TextView makeBigValue(Context ctx, String initial) {
        TextView t = new TextView(ctx);
        t.setText(initial);
        t.setTextColor(COLOR_TEXT);   // adjusts to theme via applyTheme()
        t.setTextSize(DisplayUtils.sp(24f));
        t.setTypeface(FontCache.getBold(ctx));
        FontCache.applySharpRendering(t);
        themeValues.add(t);
        return t;
    }

    /**
     * 18 sp bold value used inside mini stats, registered for theme recolouring.
     */
    private TextView makeMidValue(Context ctx, String initial) {
        TextView t = new TextView(ctx);
        t.setText(initial);
        t.setTextColor(COLOR_TEXT);
        t.setTextSize(DisplayUtils.sp(18f));
        t.setTypeface(FontCache.getBold(ctx));
        FontCache.applySharpRendering(t);
        themeValues.add(t);
        return t;
    }

    /** 40dp glyph image (pencil/eraser) for the notes cards. */
    private android.widget.ImageView makeGlyph(Context ctx, android.graphics.drawable.Drawable d) {
        // The image fills a 40 dp box with 6 dp above and below; FIT_START keeps the glyph at the
        // start edge.
        android.widget.ImageView iv = new android.widget.ImageView(ctx);
        iv.setImageDrawable(d);
        iv.setScaleType(android.widget.ImageView.ScaleType.FIT_START);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                DisplayUtils.dp(40), DisplayUtils.dp(40));
        lp.topMargin = DisplayUtils.dp(6);
        lp.bottomMargin = DisplayUtils.dp(6);
        iv.setLayoutParams(lp);
        return iv;
    }

    private android.graphics.drawable.Drawable makePencilGlyph(int color) {
        // Drawn on a 40 dp square bitmap with coordinates given as fractions of its side, so the
        // shape scales with screen density.
        int w = DisplayUtils.dp(40);
        android.graphics.Bitmap bmp = android.graphics.Bitmap.createBitmap(
                w, w, android.graphics.Bitmap.Config.ARGB_8888);
        android.graphics.Canvas c = new android.graphics.Canvas(bmp);
        android.graphics.Paint p = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        p.setColor(color);
        p.setStyle(android.graphics.Paint.Style.STROKE);
        p.setStrokeWidth(DisplayUtils.dp(2.4f));
        p.setStrokeCap(android.graphics.Paint.Cap.ROUND);
        p.setStrokeJoin(android.graphics.Paint.Join.ROUND);
        android.graphics.Path body = new android.graphics.Path();
        // The body is a thin quadrilateral from the tip at (22%, 78%) to the butt at (76%, 24%),
        // offset 6% of the side to either edge.
        float tx = w * 0.22f, ty = w * 0.78f;   // tip
        float bx = w * 0.76f, by = w * 0.24f;   // butt diagonal
        float half = w * 0.06f;
        body.moveTo(tx, ty);
        body.lineTo(bx - half, by - half);
        body.lineTo(bx + half, by + half);
        body.lineTo(tx + half, ty + half);
        body.close();
        c.drawPath(body, p);
        c.drawLine(w * 0.18f, w * 0.86f, w * 0.50f, w * 0.86f, p); // writing stroke
        return new android.graphics.drawable.BitmapDrawable(getResources(), bmp);
    }

    private android.graphics.drawable.Drawable makeEraserGlyph(int color) {
        // Same 40 dp bitmap approach as the pencil: a four-point outline plus one line that splits
        // it.
        int w = DisplayUtils.dp(40);
        android.graphics.Bitmap bmp = android.graphics.Bitmap.createBitmap(
                w, w, android.graphics.Bitmap.Config.ARGB_8888);
        android.graphics.Canvas c = new android.graphics.Canvas(bmp);
        android.graphics.Paint p = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        p.setColor(color);
        p.setStyle(android.graphics.Paint.Style.STROKE);
        p.setStrokeWidth(DisplayUtils.dp(2.4f));
        p.setStrokeJoin(android.graphics.Paint.Join.ROUND);
        android.graphics.Path block = new android.graphics.Path();
        block.moveTo(w * 0.22f, w * 0.58f);   // left point
        block.lineTo(w * 0.52f, w * 0.26f);   // top point
        block.lineTo(w * 0.80f, w * 0.50f);   // right point
        block.lineTo(w * 0.50f, w * 0.82f);   // bottom point
        block.close();
        c.drawPath(block, p);
        c.drawLine(w * 0.37f, w * 0.70f, w * 0.66f, w * 0.38f, p); // base divider
        return new android.graphics.drawable.BitmapDrawable(getResources(), bmp);
    }

    /**
     * Width 0 and weight 1 make sibling stats share the card width equally. configureNextRow and
     * configureValidationRow replace these params when their rows turn vertical.
     */
    private LinearLayout makeMiniStat(Context ctx, String labelString, TextView value) {
        LinearLayout stat = new LinearLayout(ctx);
        stat.setOrientation(LinearLayout.VERTICAL);
        stat.setLayoutParams(new LinearLayout.LayoutParams(
                0, LayoutParams.WRAP_CONTENT, 1f));
        stat.addView(makeLabel(ctx, labelString));
        LinearLayout.LayoutParams vLp = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        vLp.topMargin = DisplayUtils.dp(2);
        value.setLayoutParams(vLp);
        stat.addView(value);
        return stat;
    }

    /**
     * 1 dp vertical rule with 8 dp side margins in the border colour, registered for theme
     * recolouring.
     */
    private View makeDivider(Context ctx) {
        View d = new View(ctx);
        LinearLayout.LayoutParams dp = new LinearLayout.LayoutParams(
                DisplayUtils.dp(1), LayoutParams.MATCH_PARENT);
        dp.leftMargin = DisplayUtils.dp(8);
        dp.rightMargin = DisplayUtils.dp(8);
        d.setLayoutParams(dp);
        d.setBackgroundColor(COLOR_CARD_BORDER);
        themeDividers.add(d);
        return d;
    }

    /** Callback for the prev/next tap zones. */
    public void setNavListener(NavListener l) { this.listener = l; }

    /**
     * Sets visibility directly, outside the hidden-instrument keys. refreshContextCards never
     * touches the PARTIAL card, so this setting persists across rebuilds.
     */
    public void setShowPartials(boolean show) {
        partialCard.setVisibility(show ? android.view.View.VISIBLE
                : android.view.View.GONE);
    }

    public void setTripAdjustListener(TripAdjustListener listener) {
        this.tripAdjustListener = listener;
    }

    /** Host callback for a tap on the TOTAL or PARTIAL card. */
    public void setOnTripCardTap(Runnable onTap) {
        this.onTripCardTap = onTap;
    }

    /** Host callback for a tap on the validation or penalty card. */
    public void setOnResultsTap(Runnable onTap) {
        this.onResultsTap = onTap;
    }

    /** Host callback for the ADD NOTES card. */
    public void setOnAddNotesTap(Runnable onTap) {
        this.onAddNotesTap = onTap;
    }

    /** Host callback for the CLEAR NOTES card. */
    public void setOnClearNotesTap(Runnable onTap) {
        this.onClearNotesTap = onTap;
    }

    /** Show or hide the on-screen −/+ pads on the trip cards. */
    public void setShowOnScreenButtons(boolean show) {
        // The rows live inside the trip cards, so the visibility set here survives orientation
        // rebuilds.
        this.showOnScreenButtons = show;
        int v = show ? View.VISIBLE : View.GONE;
        if (totalAdjustRow != null) totalAdjustRow.setVisibility(v);
        if (partialAdjustRow != null) partialAdjustRow.setVisibility(v);
    }

    private float totalStepKm() {
        // One step in the readout's last shown digit: 0.1 with one decimal, otherwise 0.01, in the
        // display unit.
        return displayStepToKm(totalSingleDecimal ? 0.1f : 0.01f);
    }

    private float partialStepKm() {
        return displayStepToKm(partialSingleDecimal ? 0.1f : 0.01f);
    }

    /** A step in the display unit converted to kilometres for the adjust
     *  callback. */
    private static float displayStepToKm(float stepDisplay) {
        // Converted to km because the adjust callbacks and setTripValues work in km while the
        // readout uses the user's unit.
        return (float) com.renvaren.dmdplayground.utils.UnitUtils.getInstance()
                .convertDistanceToKm(stepDisplay);
    }

    /**
     * Compact −/+ pill row for the trip cards; hidden by default.
     */
    private LinearLayout makeAdjustRow(Context ctx, boolean isTotal) {
        LinearLayout row = new LinearLayout(ctx);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        rlp.topMargin = DisplayUtils.dp(4);
        row.setLayoutParams(rlp);

        TextView minus = makePillButton(ctx, "−");   // U+2212 typographic minus
        // The step is computed at tap time, so a later decimals toggle changes it without
        // rebuilding the row. The host applies the change and pushes new values back through
        // setTripValues.
        minus.setOnClickListener(v -> {
            if (tripAdjustListener == null) return;
            float step = isTotal ? totalStepKm() : partialStepKm();
            if (isTotal) tripAdjustListener.onTotalAdjust(-step);
            else         tripAdjustListener.onPartialAdjust(-step);
        });
        row.addView(minus);

        // 10dp gap between the pills.
        View gap = new View(ctx);
        gap.setLayoutParams(new LinearLayout.LayoutParams(DisplayUtils.dp(10), 1));
        row.addView(gap);

        TextView plus = makePillButton(ctx, "+");
        plus.setOnClickListener(v -> {
            if (tripAdjustListener == null) return;
            float step = isTotal ? totalStepKm() : partialStepKm();
            if (isTotal) tripAdjustListener.onTotalAdjust(step);
            else         tripAdjustListener.onPartialAdjust(step);
        });
        row.addView(plus);

        // Hidden until the host enables it (setShowOnScreenButtons).
        row.setVisibility(android.view.View.GONE);
        return row;
    }

    private TextView makePillButton(Context ctx, String text) {
        TextView b = new TextView(ctx);
        b.setText(text);
        // Transparent fill with a 2 dp accent outline and 18 dp corners. applyTheme rebuilds this
        // same drawable with new colours, so both places must change together.
        b.setTextColor(COLOR_ACCENT);
        b.setTextSize(DisplayUtils.sp(20f));
        b.setTypeface(FontCache.getBold(ctx));
        FontCache.applySharpRendering(b);
        b.setGravity(Gravity.CENTER);
        b.setMinWidth(DisplayUtils.dp(42));
        b.setMinHeight(DisplayUtils.dp(36));
        b.setPadding(DisplayUtils.dp(10), DisplayUtils.dp(2),
                DisplayUtils.dp(10), DisplayUtils.dp(2));
        android.graphics.drawable.GradientDrawable bg = new android.graphics.drawable.GradientDrawable();
        bg.setShape(android.graphics.drawable.GradientDrawable.RECTANGLE);
        bg.setCornerRadius(DisplayUtils.dp(18));
        bg.setStroke(DisplayUtils.dp(2), COLOR_ACCENT);
        bg.setColor(0x00000000);
        b.setBackground(bg);
        b.setClickable(true);
        b.setFocusable(true);
        themePills.add(b);
        return b;
    }

    /**
     * Keys are opt-out: an instrument shows unless its key was hidden through
     * setInstrumentVisible.
     */
    private boolean shown(String key) { return !hiddenInstruments.contains(key); }

    /** Card visibility: the hidden-instrument set plus, for the context
     *  cards, Open-Rally mode and whether they have anything to show. The
     *  travel speed card exists only in portrait. */
    private void refreshContextCards() {
        // The trip and notes cards are not handled here; every other card's visibility is
        // recomputed on each call.
        boolean rally = mode == Mode.OPEN_RALLY;
        boolean portrait = isPortraitLayout();
        // Travel speed needs portrait as well as its key, because landscape never places that
        // card.
        boolean speed = portrait && shown("speed");
        boolean wp = shown("waypoint");

        if (travelCard != null)
            travelCard.setVisibility(speed ? View.VISIBLE : View.GONE);
        if (headingCard != null)
            headingCard.setVisibility(shown("heading") ? View.VISIBLE : View.GONE);
        if (wpCard != null)
            wpCard.setVisibility(wp ? View.VISIBLE : View.GONE);
        // Portrait: the Travel·WP column hides when both of its cards are off.
        if (portrait && travelWpColumn != null) {
            // Hiding the column also removes its margin slot from the strip once both of its cards
            // are off.
            travelWpColumn.setVisibility(speed || wp ? View.VISIBLE : View.GONE);
        }
        if (chronoCard != null)
            chronoCard.setVisibility(shown("chrono") ? View.VISIBLE : View.GONE);
        // Each context card needs Open-Rally mode, something to show and its key. In PDF or EMPTY
        // mode they all stay hidden, whatever data was pushed.
        if (hazardCard != null) hazardCard.setVisibility(rally && ctxHazardActive
                && shown("hazard") ? View.VISIBLE : View.GONE);
        if (zoneCard != null) zoneCard.setVisibility(rally && zoneActive
                && shown("zone") ? View.VISIBLE : View.GONE);
        if (nextCard != null) nextCard.setVisibility(rally && hasNext
                && shown("next") ? View.VISIBLE : View.GONE);
        if (validationCard != null) validationCard.setVisibility(rally && ctxValidationActive
                && shown("validation") ? View.VISIBLE : View.GONE);
        if (penaltyCard != null) penaltyCard.setVisibility(rally && ctxPenaltyActive
                && shown("penalty") ? View.VISIBLE : View.GONE);
    }

    /** Show or hide one instrument by key. */
    public void setInstrumentVisible(String key, boolean visible) {
        // Set semantics make repeated hide or show calls for the same key harmless.
        if (visible) hiddenInstruments.remove(key);
        else hiddenInstruments.add(key);
        refreshContextCards();
    }

    public void setMode(Mode m) {
        // Visibility is refreshed first, because the context cards depend on the mode alone.
        this.mode = m;
        refreshContextCards();
        // PDF relabels the WP card to PAGE and the heading card to HEADING.
        setTextIfChanged(wpLabel, getContext().getString(
                m == Mode.PDF
                        ? R.string.roadbook_page_label
                        : R.string.roadbook_waypoint_label));
        // Open-Rally and EMPTY use the cap label; PDF uses the heading label.
        setTextIfChanged(headingLabel, getContext().getString(
                m == Mode.PDF
                        ? R.string.roadbook_heading_label
                        : R.string.roadbook_cap_label));
        // In PDF mode the arrow and sub line hide and the number centres.
        final boolean pdf = m == Mode.PDF;
        headingArrow.setVisibility(pdf ? View.GONE : View.VISIBLE);
        headingSub.setVisibility(pdf ? View.GONE : View.VISIBLE);
        headingValue.setGravity(pdf ? Gravity.CENTER : (Gravity.END | Gravity.CENTER_VERTICAL));
        ((LinearLayout.LayoutParams) headingValueWrap.getLayoutParams()).leftMargin =
                pdf ? 0 : DisplayUtils.dp(12);
        // The upper bound is 80 sp in PDF, where the number fills the row alone, and 52 sp when it
        // sits beside the arrow.
        androidx.core.widget.TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                headingValue, (int) DisplayUtils.sp(24f),
                (int) DisplayUtils.sp(pdf ? 80f : 52f), 1, android.util.TypedValue.COMPLEX_UNIT_SP);
        // The margin was changed on the existing params object, which only takes effect after a
        // layout request.
        headingValueWrap.requestLayout();
        // EMPTY clears the entry-derived state, the counters and the stopwatch; the other modes
        // keep them.
        if (m == Mode.EMPTY) {
            setTextIfChanged(wpValue, PLACEHOLDER);
            setTextIfChanged(dangerValue, PLACEHOLDER);
            setTextIfChanged(speedLimitValue, PLACEHOLDER);
            hasTarget = false;
            fallbackHeadingDeg = 0;
            // These flags are cleared before the update calls so that those calls paint dashes and
            // clear the gauge.
            zoneActive = false; hasFz = false; hasNext = false;
            updateZoneCard();
            updateNextCard();
            setValidation(0, 0, 0);
            setPenalty(0, 0, false);
            chronoReset();
        }
        // Runs for every mode so the heading card matches the new mode and any cleared target.
        recomputeHeading();
    }

    /** Push the current trip values in km; shown in the user's unit. */
    public void setTripValues(float totalKm, float partialKm) {
        // Stored in km so a later decimals toggle can reformat without a new push.
        this.lastTotalKm = totalKm;
        this.lastPartialKm = partialKm;
        // formatTrip converts to the display unit and rounds; a display value of 7.256 prints as
        // "7.26" with two decimals and "7.3" with one.
        setTextIfChanged(totalValue,   formatTrip(totalKm,   totalSingleDecimal));
        setTextIfChanged(partialValue, formatTrip(partialKm, partialSingleDecimal));
    }

    public void setTotalSingleDecimal(boolean enabled) {
        this.totalSingleDecimal = enabled;
        // Reformats the stored value straight away.
        setTextIfChanged(totalValue, formatTrip(lastTotalKm, enabled));
    }

    public void setPartialSingleDecimal(boolean enabled) {
        this.partialSingleDecimal = enabled;
        setTextIfChanged(partialValue, formatTrip(lastPartialKm, enabled));
    }

    /** Push the latest location. Drives the speed value, heading, zone and
     *  next-waypoint cards. */
    public void setCurrentLocation(Location loc) {
        this.lastLocation = loc;
        // Speeds below walking pace are shown as 0.
        if (loc != null && loc.hasSpeed()) {
            // Location speed is in m/s and ×3.6 gives km/h: 10 m/s shows 36 km/h, while 1.2 m/s is
            // 4.32 km/h, below the 5 km/h floor, and shows 0.
            float kmh = loc.getSpeed() * 3.6f;
            setTextIfChanged(travelSpeedValue, com.renvaren.dmdplayground.utils.UnitUtils.speed(
                    kmh >= MIN_DISPLAY_SPEED_KMH ? kmh : 0.0));
        } else {
            setTextIfChanged(travelSpeedValue, PLACEHOLDER);
        }
        // The heading, zone and next cards all read lastLocation, so each is refreshed from the
        // new fix.
        recomputeHeading();
        updateZoneCard();
        updateNextCard();
    }

    /** Set the active speed zone, its limit and its end point. */
    public void setSpeedZone(boolean active, int limitKmh,
                             boolean hasFz, double fzLat, double fzLon) {
        // All inputs are stored before repainting, because updateZoneCard reads only fields.
        this.zoneActive = active;
        this.zoneLimitKmh = limitKmh;
        this.hasFz = hasFz;
        this.fzLat = fzLat;
        this.fzLon = fzLon;
        updateZoneCard();
        // Visibility is refreshed after painting, since zoneActive gates the card.
        refreshContextCards();
    }

    /** Show or hide the radius gauge on the NEXT card. */
    public void setRadiiAllowed(boolean allowed) {
        // Changes visibility only; updateNextCard still feeds or clears the gauge either way.
        if (nextGauge != null) nextGauge.setVisibility(allowed ? View.VISIBLE : View.GONE);
    }

    public void setOnNavToPointListener(NavToPointListener listener) {
        this.navToPointListener = listener;
    }

    /** Host gate for NAVIGATE TO POINT; disabling hides the button at once. */
    public void setNavToPointAllowed(boolean allowed) {
        // Enabling does not show the button by itself. It appears on the next setEntry whose entry
        // also permits it.
        navAllowed = allowed;
        if (!allowed && navButton != null) {
            navButtonShown = false;
            navButton.setVisibility(GONE);
        }
    }

    private View buildNavButton() {
        // The button colour is a fixed value rather than a theme colour, so applyTheme does not
        // repaint it.
        View b = StandardButton.create(getContext(),
                getContext().getString(R.string.roadbook_nav_to_point),
                0xFF00B4FF, v -> {
            // navButtonShown is checked again, so a tap is ignored once the host or the entry has
            // withdrawn permission.
            if (navToPointListener != null && navButtonShown) {
                navToPointListener.onNavToPoint(navTargetLat, navTargetLon);
            }
        });
        b.setVisibility(GONE);
        return b;
    }

    // ── VALIDATED / MISSED · penalty ──
    /** Push the validation counters: validated/total + missed. The card
     *  shows only while total > 0. */
    public void setValidation(int validated, int total, int missed) {
        // Returns before storing anything if the card is missing, so the stored counters keep
        // their previous values.
        if (validationCard == null) return;
        lastValidated = validated; lastValTotal = total; lastMissed = missed;
        // For example, 3 of 5 validated shows "3/5". A total of 0 shows a dash and also hides the
        // card.
        setTextIfChanged(validatedValue, total > 0 ? String.format(Locale.US, "%d/%d", validated, total) : PLACEHOLDER);
        setTextIfChanged(missedValue, String.valueOf(missed));
        // Missed count turns red as soon as it is above 0.
        missedValue.setTextColor(missed > 0 ? COLOR_DANGER : COLOR_TEXT);
        ctxValidationActive = total > 0;
        refreshContextCards();
    }

    /** Push the live penalty: seconds, pulse count and whether the rider is
     *  speeding. Red once non-zero or speeding; the card shows only then. */
    public void setPenalty(int penaltySec, int pulseCount, boolean speeding) {
        if (penaltyCard == null) return;
        lastPenaltySec = penaltySec; lastPenaltyPulses = pulseCount; lastPenaltySpeeding = speeding;
        // Stored first so applyTheme can replay the same values later.
        setTextIfChanged(penaltyValue, fmtPenalty(penaltySec));
        penaltyValue.setTextColor(penaltySec > 0 || speeding ? COLOR_DANGER : COLOR_TEXT);
        setTextIfChanged(penaltyPulseValue, String.valueOf(pulseCount));
        // Speeding turns the card border red; this replaces the whole background.
        setCardBorder(penaltyCard, speeding ? COLOR_DANGER : COLOR_CARD_BORDER);
        // A pulse count alone does not show the card; only seconds above 0 or active speeding do.
        ctxPenaltyActive = penaltySec > 0 || speeding;
        refreshContextCards();
    }

    private static String fmtPenalty(int sec) {
        // Zero and negative values both print "0:00". Hours are not split out, so 125 prints
        // "2:05" and 3725 prints "62:05".
        if (sec <= 0) return "0:00";
        return String.format(Locale.US, "%d:%02d", sec / 60, sec % 60);
    }

    // ── CLOCK (elapsed chronometer) ──

    private void chronoToggle() {
        // The elapsed total is frozen into the accumulator before the running flag is cleared,
        // because chronoElapsedMs reads that flag. After 30 s of running the accumulator becomes
        // 30000, and the next run adds on top of it.
        if (chronoRunning) {
            chronoAccumMs = chronoElapsedMs();
            chronoRunning = false;
            stopChronoTick();
        } else {
            // elapsedRealtime keeps counting through deep sleep and is unaffected by wall-clock
            // changes.
            chronoStartRt = android.os.SystemClock.elapsedRealtime();
            chronoRunning = true;
            startChronoTick();
        }
        // Repaints immediately so the colour changes on the tap itself, not on the next tick.
        updateChronoDisplay();
    }

    // Stop and zero the stopwatch.
    private void chronoReset() {
        // Clears the running flag and accumulator before stopping the tick, so the display shows
        // "0:00" at once.
        chronoRunning = false;
        chronoAccumMs = 0;
        stopChronoTick();
        updateChronoDisplay();
    }

    private long chronoElapsedMs() {
        return chronoRunning ? chronoAccumMs + (SystemClock.elapsedRealtime() - chronoStartRt)
                : chronoAccumMs;
    }

    private void updateChronoDisplay() {
        if (chronoValue == null) return;
        // Works in whole seconds, and the hours form starts at 3600 s: 125 s shows "2:05" and 3725
        // s shows "1:02:05".
        long s = chronoElapsedMs() / 1000L;
        setTextIfChanged(chronoValue, s >= 3600
                ? String.format(Locale.US, "%d:%02d:%02d", s / 3600, (s % 3600) / 60, s % 60)
                : String.format(Locale.US, "%d:%02d", s / 60, s % 60));
        // Green while running, accent while stopped or reset.
        chronoValue.setTextColor(chronoRunning ? COLOR_OK : COLOR_ACCENT);
    }

    private void startChronoTick() {
        // Created once and reused, so removeCallbacks can find the same instance.
        if (chronoTick == null) {
            chronoTick = new Runnable() {
                @Override public void run() {
                    if (chronoRunning) {
                        updateChronoDisplay();
                        // Reposts every 250 ms only while running, so a stop ends the loop even if
                        // one post is still pending.
                        headingHandler.postDelayed(this, 250L);
                    }
                }
            };
        }
        // Removing first prevents two copies of the loop when start is called while a post is
        // still queued.
        headingHandler.removeCallbacks(chronoTick);
        headingHandler.postDelayed(chronoTick, 250L);
    }

    private void stopChronoTick() {
        if (chronoTick != null) headingHandler.removeCallbacks(chronoTick);
    }

    /**
     * Start and stop act only when the state would change, unlike the card tap, which always
     * toggles.
     */
    public void chronoAutoStart() { if (!chronoRunning) chronoToggle(); }

    public void chronoAutoStop() { if (chronoRunning) chronoToggle(); }

    public void chronoAutoReset() { chronoReset(); }

    private String distanceText(boolean has, double lat, double lon) {
        // Needs both a known point and a fix. distanceBetween returns metres, which are divided by
        // 1000 for the km-based formatter, so 2500 m becomes 2.5 km before unit conversion.
        if (has && lastLocation != null) {
            float[] res = new float[1];
            Location.distanceBetween(
                    lastLocation.getLatitude(), lastLocation.getLongitude(),
                    lat, lon, res);
            return com.renvaren.dmdplayground.utils.UnitUtils.distance(res[0] / 1000f);
        }
        return PLACEHOLDER;
    }

    /** Repaint a card's background with the given border colour. */
    private void setCardBorder(LinearLayout card, int stroke) {
        // Always uses the themed fill. It is applied only to the zone and penalty cards, neither
        // of which takes a colour-match fill.
        android.graphics.drawable.GradientDrawable d =
                new android.graphics.drawable.GradientDrawable();
        d.setColor(COLOR_CARD_BG);
        d.setCornerRadius(DisplayUtils.dp(10));
        d.setStroke(DisplayUtils.dp(1), stroke);
        card.setBackground(d);
    }

    private void updateZoneCard() {
        if (zoneCard == null) return;
        if (zoneActive) {
            // Becomes true only when the rider is known to be above a known limit; it decides the
            // card border below.
            boolean over = false;
            // A limit of 0 or less prints a dash.
            setTextIfChanged(zoneLimitValue, zoneLimitKmh > 0
                    ? com.renvaren.dmdplayground.utils.UnitUtils.speed(zoneLimitKmh) : PLACEHOLDER);
            zoneLimitValue.setTextColor(COLOR_DANGER);
            setTextIfChanged(zoneDistValue, distanceText(hasFz, fzLat, fzLon));
            if (zoneSpeedValue != null) {
                TextView zTxt = zoneSpeedValue;
                if (lastLocation != null && lastLocation.hasSpeed()) {
                    float kmh = lastLocation.getSpeed() * 3.6f;
                    // Excess in whole km/h, taken from the rounded speed: 57.6 km/h (16 m/s) in a
                    // 50 zone gives 58 − 50 = 8. An unknown limit gives 0 and never flags.
                    int over0 = zoneLimitKmh > 0 ? Math.round(kmh) - zoneLimitKmh : 0;
                    if (over0 > 0) {
                        // Over the limit: show the excess in the user's unit.
                        int ov = (int) Math.round(com.renvaren.dmdplayground.utils.UnitUtils.getInstance().convertSpeed(over0));
                        setTextIfChanged(zTxt, String.format(Locale.US, "+%d %s",
                                                  Math.max(1, ov),
                                                  com.renvaren.dmdplayground.utils.UnitUtils.getInstance().getSpeedUnit()));
                        zTxt.setTextColor(COLOR_DANGER);
                        over = true;
                    } else {
                        // Same walking-pace deadband as setCurrentLocation().
                        setTextIfChanged(zTxt, com.renvaren.dmdplayground.utils.UnitUtils.speed(kmh >= MIN_DISPLAY_SPEED_KMH ? kmh : 0.0));
                        zTxt.setTextColor(COLOR_OK);
                    }
                } else {
                    setTextIfChanged(zTxt, PLACEHOLDER);
                    zTxt.setTextColor(COLOR_DIM);
                }
            }
            // The border is red only while over the limit; otherwise the themed border is
            // restored.
            setCardBorder(zoneCard, over ? COLOR_DANGER : COLOR_CARD_BORDER);
        } else {
            // Inactive zone: every slot is dimmed to a dash and the border reset, even though the
            // card is hidden.
            setTextIfChanged(zoneLimitValue, PLACEHOLDER);
            zoneLimitValue.setTextColor(COLOR_DIM);
            if (zoneSpeedValue != null) { setTextIfChanged(zoneSpeedValue, PLACEHOLDER); zoneSpeedValue.setTextColor(COLOR_DIM); }
            setTextIfChanged(zoneDistValue, PLACEHOLDER);
            setCardBorder(zoneCard, COLOR_CARD_BORDER);
        }
    }

    private void updateNextCard() {
        if (nextCard == null) return;
        // The distance slot follows hasNext and the fix through distanceText.
        setTextIfChanged(nextDistValue, distanceText(hasNext, nextLat, nextLon));
        if (nextGauge == null) return;
        // Gauge only with a next waypoint, a location and an open radius.
        if (hasNext && lastLocation != null && nextOpenM > 0f) {
            float[] res = new float[1];
            Location.distanceBetween(lastLocation.getLatitude(), lastLocation.getLongitude(),
                    nextLat, nextLon, res);
            // The gauge receives the live distance in metres together with both radii.
            nextGauge.set(res[0], nextOpenM, nextClearM);
        } else {
            nextGauge.clearGauge();
        }
    }

    /** Push the next waypoint: position, detail text and the open/clear
     *  radii for the radius gauge. */
    public void setNextWaypoint(boolean valid, double lat, double lon, String detail, float openM, float clearM) {
        // valid=false keeps the coordinates but blanks the distance, detail and gauge, and hides
        // the card.
        hasNext = valid;
        nextLat = lat;
        nextLon = lon;
        nextOpenM = openM;
        nextClearM = clearM;
        if (nextDetailValue != null)
            setTextIfChanged(nextDetailValue, valid && detail != null ? detail : PLACEHOLDER);
        updateNextCard();
        refreshContextCards();
    }

    /** Set the target waypoint and its fallback heading. */
    public void setTargetWaypoint(double lat, double lon, int fallbackDeg) {
        this.hasTarget = true;
        this.targetLat = lat;
        this.targetLon = lon;
        // A fallbackDeg above 0 takes priority over the bearing to lat/lon in recomputeHeading.
        this.fallbackHeadingDeg = fallbackDeg;
        recomputeHeading();
    }

    /** Heading sensor used for the HEADING card. */
    public void setHeadingSensor(HeadingSensorFusion sensor) {
        // Read by liveHeadingDeg and by the 200 ms tick; the tick repaints only while the sensor
        // reports an azimuth.
        this.headingSensor = sensor;
    }

    /** Live heading: sensor first, GPS bearing above walking pace as the
     *  fallback. NaN when neither is available. */
    private float liveHeadingDeg() {
        // The sensor azimuth wins when it is available and not NaN; it is normalised to [0, 360).
        if (headingSensor != null && headingSensor.isAvailable()) {
            float az = headingSensor.getCurrentAzimuth();
            if (!Float.isNaN(az)) return normalizeDeg(az);
        }
        // The GPS bearing counts only at 5 km/h or more.
        if (lastLocation != null && lastLocation.hasBearing()
                && lastLocation.getSpeed() * 3.6f >= MIN_DISPLAY_SPEED_KMH) {
            return normalizeDeg(lastLocation.getBearing());
        }
        return Float.NaN;
    }

    /** Paint the steer line and arrow colour. Within the on-course
     *  tolerance the line reads "on course"; otherwise it shows the signed
     *  correction. A NaN live heading shows a dash. {@code targetHeading} is
     *  the live heading shown after the steer text. */
    private void showSteer(float deltaDeg, float targetHeading) {
        // A NaN live heading gives an accent arrow and a dash, whatever the delta.
        if (Float.isNaN(targetHeading)) {
            headingArrow.setColorFilter(COLOR_ACCENT);
            headingSub.setTextColor(capDim());
            setTextIfChanged(headingSub, PLACEHOLDER);
            return;
        }
        // For example, a delta of −5 is within 6 degrees and reads on course with a green arrow.
        boolean on = Math.abs(deltaDeg) <= ON_COURSE_DEG;
        headingArrow.setColorFilter(on ? COLOR_OK : COLOR_ACCENT);
        String hdg = getContext().getString(R.string.roadbook_hdg_format, Math.round(targetHeading));
        String text;
        if (on) {
            text = getContext().getString(R.string.roadbook_on_course);
            headingSub.setTextColor(capOk());
        } else {
            // A positive delta means steer right: target 90 with live 80 gives +10, right 10; live
            // 100 gives −10, left 10.
            String dir = getContext().getString(deltaDeg >= 0
                    ? R.string.roadbook_steer_right : R.string.roadbook_steer_left);
            text = getContext().getString(R.string.roadbook_steer_format,
                    Math.round(Math.abs(deltaDeg)), dir);
            headingSub.setTextColor(capDim());
        }
        // The steer or on-course text is followed by the rounded live heading through the heading
        // format.
        setTextIfChanged(headingSub, text + "   " + hdg);
    }

    /**
     * The default path animates; only the sensor tick passes false.
     */
    private void recomputeHeading() { recomputeHeading(true); }

    /** Aim the HEADING arrow and paint the heading readouts.
     *  {@code animate=false} for the 200 ms sensor tick. */
    private void recomputeHeading(boolean animate) {
        if (mode == Mode.OPEN_RALLY) {
            // A heading given by the entry wins over the bearing to the
            // target; without a live heading the arrow is dimmed.
            int hdgHint = fallbackHeadingDeg;
            float live = liveHeadingDeg();
            boolean sensorLive = !Float.isNaN(live);
            // hdgHint above 0 is taken as the entry's heading. A value of 0 counts as none and
            // falls through to the target bearing.
            if (hdgHint > 0) {
                setTextIfChanged(headingValue,
                        String.format(Locale.US, "%d°", hdgHint));
                if (sensorLive) {
                    // The arrow points at the hint relative to the rider: a hint of 90 with live
                    // 60 rotates it to 30, and the steer line reads right 30.
                    rotateArrow(normalizeDeg(hdgHint - live), animate);
                    headingArrow.setAlpha(1f);
                    showSteer(signedDelta(hdgHint, live), live);
                } else {
                    // With no live heading, the arrow shows the absolute hint at 0.7 alpha and the
                    // steer line is a dash.
                    rotateArrow(hdgHint, animate);
                    headingArrow.setAlpha(0.7f);
                    headingArrow.setColorFilter(COLOR_ACCENT);
                    headingSub.setTextColor(capDim());
                    setTextIfChanged(headingSub, PLACEHOLDER);
                }
                return;
            }
            // Bearing path: needs a target and a fix; the number shown is the bearing to the
            // target.
            if (hasTarget && lastLocation != null) {
                Location target = new Location("roadbook");
                target.setLatitude(targetLat);
                target.setLongitude(targetLon);
                // bearingTo returns −180..180 and normalising gives 0..360 for display, so −90
                // becomes 270.
                float targetBearing = normalizeDeg(lastLocation.bearingTo(target));
                // Relative to the live heading when one is known, otherwise absolute, as if the
                // rider faced 0 degrees.
                rotateArrow(normalizeDeg(targetBearing - (sensorLive ? live : 0f)), animate);
                headingArrow.setAlpha(1f);
                setTextIfChanged(headingValue,
                        String.format(Locale.US, "%d°", Math.round(targetBearing)));
                // Without a live heading both arguments are NaN, and showSteer prints a dash.
                showSteer(sensorLive ? signedDelta(targetBearing, live) : Float.NaN, live);
                return;
            }
            // Open-Rally with neither a hint nor a target and fix: dim arrow at 0 degrees and
            // dashes.
            headingArrow.setAlpha(0.35f);
            headingArrow.setColorFilter(COLOR_ACCENT);
            rotateArrow(0f, animate);
            setTextIfChanged(headingValue, PLACEHOLDER);
            headingSub.setTextColor(COLOR_DIM);
            setTextIfChanged(headingSub, PLACEHOLDER);
            return;
        }
        if (mode == Mode.PDF) {
            // PDF: the card shows only the live heading.
            float live = liveHeadingDeg();
            // setMode hides the arrow and steer line in PDF, so only the number is updated here.
            headingSub.setTextColor(COLOR_DIM);
            setTextIfChanged(headingSub, PLACEHOLDER);
            setTextIfChanged(headingValue, !Float.isNaN(live)
                    ? String.format(Locale.US, "%d°", Math.round(live)) : PLACEHOLDER);
            return;
        }
        // EMPTY mode gets the same dim, reset state as Open-Rally without a target.
        headingArrow.setAlpha(0.35f);
        headingArrow.setColorFilter(COLOR_ACCENT);
        rotateArrow(0f, animate);
        setTextIfChanged(headingValue, PLACEHOLDER);
        headingSub.setTextColor(COLOR_DIM);
        setTextIfChanged(headingSub, PLACEHOLDER);
    }

    /** Shortest-arc rotate from the current rotation. */
    private void rotateArrow(float targetDeg, boolean animate) {
        // Rotation is kept unbounded and the delta takes the short way round. From 350 to 10:
        // (−340 % 360 + 540) % 360 − 180 = 20, so the arrow turns to 370 instead of back through
        // 340 degrees.
        float current = headingArrow.getRotation();
        float delta = ((targetDeg - current) % 360 + 540) % 360 - 180;
        float target = current + delta;
        if (!animate) {
            // Cancelling first stops a running animation from overwriting the rotation set here.
            headingArrow.animate().cancel();
            headingArrow.setRotation(target);
            return;
        }
        // Animated over 350 ms with deceleration toward the new angle.
        headingArrow.animate().rotation(target)
                .setDuration(350)
                .setInterpolator(new DecelerateInterpolator())
                .start();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Created on the first attach and reused on later attaches, so removeCallbacks can find
        // it.
        if (headingTick == null) {
            headingTick = new Runnable() {
                @Override public void run() {
                    // Repaints only while the sensor has a value; GPS-only heading changes arrive
                    // through setCurrentLocation instead.
                    if (mode != Mode.EMPTY && headingSensor != null
                            && headingSensor.isAvailable()
                            && !Float.isNaN(headingSensor.getCurrentAzimuth())) {
                        recomputeHeading(false);
                    }
                    // Reposts unconditionally, so polling continues while attached even when the
                    // sensor is unavailable.
                    headingHandler.postDelayed(this, 200);
                }
            };
        }
        // Removing first prevents a second loop when the view is attached again.
        headingHandler.removeCallbacks(headingTick);
        headingHandler.postDelayed(headingTick, 200);
        // The stopwatch keeps running logically while detached. The tick resumes here, and the
        // display catches up because time comes from elapsedRealtime.
        if (chronoRunning) startChronoTick();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Both loops share the main-thread handler, and both are removed so nothing posts to a
        // detached view.
        if (headingTick != null) headingHandler.removeCallbacks(headingTick);
        stopChronoTick();
        super.onDetachedFromWindow();
    }

    private static float normalizeDeg(float deg) {
        // Java % keeps the dividend's sign, so −30 % 360 is −30 and is shifted to 330; 725 gives
        // 5.
        float r = deg % 360f;
        return r < 0 ? r + 360f : r;
    }

    /** Signed rotation from current heading to target, normalised to
     *  [-180, 180) — positive = steer right, negative = steer left. */
    private static float signedDelta(float target, float current) {
        // Adding 540 before the second modulo keeps the value positive: target 10 with current 350
        // gives (−340 + 540) % 360 − 180 = 20, steer right 20.
        return ((target - current) % 360 + 540) % 360 - 180;
    }

    private static String formatTrip(float km, boolean single) {
        // Locale.US fixes the dot as the decimal separator whatever the device locale.
        float v = (float) com.renvaren.dmdplayground.utils.UnitUtils.getInstance().convertDistance(km);
        if (single) {
            return String.format(Locale.US, "%.1f", v);
        }
        return String.format(Locale.US, "%.2f", v);
    }

    public void setEntry(OpenRallyEntry entry) {
        // A null entry resets the whole view to EMPTY.
        if (entry == null) {
            setEmpty();
            return;
        }
        // The mode is switched only when needed, which avoids setMode's relabel and layout request
        // on every entry.
        if (mode != Mode.OPEN_RALLY) setMode(Mode.OPEN_RALLY);
        // The entry's heading becomes the fallback heading, and it wins over the bearing whenever
        // it is above 0.
        setTargetWaypoint(entry.getLat(), entry.getLon(), entry.getHeading());
        // Nav-to-point only when the host allows it and the entry permits it.
        navButtonShown = navAllowed && entry.isAllowNavPoint();
        // Coordinates are captured only when the button will be shown.
        if (navButtonShown) {
            navTargetLat = entry.getLat();
            navTargetLon = entry.getLon();
        }
        // Visibility is updated immediately, because applyOrientation may not run again for this
        // entry.
        if (navButton != null) navButton.setVisibility(navButtonShown ? VISIBLE : GONE);
        // Danger level as up to three "!".
        if (entry.getDanger() > 0) {
            // The count is capped at three: danger 2 shows "!!" and danger 5 shows "!!!".
            setTextIfChanged(dangerValue, "!".repeat(Math.min(entry.getDanger(), 3)));
        } else {
            setTextIfChanged(dangerValue, PLACEHOLDER);
        }
        // A limit of 0 or less shows a dash.
        if (entry.getSpeedLimit() > 0) {
            setTextIfChanged(speedLimitValue, com.renvaren.dmdplayground.utils.UnitUtils.speed(entry.getSpeedLimit()));
        } else {
            setTextIfChanged(speedLimitValue, PLACEHOLDER);
        }
        // The hazard card shows only when the entry has a danger or speed limit.
        ctxHazardActive = entry.getDanger() > 0 || entry.getSpeedLimit() > 0;
        // Visibility is refreshed after ctxHazardActive is updated.
        refreshContextCards();
    }

    /**
     * Show waypoint position {@code index} (0-based) of {@code count}.
     */
    public void setWaypointCounter(int index, int count) {
        // Restores the waypoint label, which setPdfPage or PDF mode may have replaced.
        setTextIfChanged(wpLabel, getContext().getString(R.string.roadbook_waypoint_label));
        // Positions are shown 1-based: index 0 of 12 displays position 1 of 12 through the counter
        // format.
        setTextIfChanged(wpValue, getContext().getString(
                R.string.roadbook_counter_format, index + 1, count));
    }

    /** Show PDF page {@code pos} (0-based) of {@code count} and clear the
     *  heading target. */
    public void setPdfPage(int pos, int count) {
        // setMode(PDF) already recomputes the heading, but the target is cleared after it, so a
        // second recompute follows.
        if (mode != Mode.PDF) setMode(Mode.PDF);
        setTextIfChanged(wpLabel, getContext().getString(R.string.roadbook_page_label));
        setTextIfChanged(wpValue, getContext().getString(
                R.string.roadbook_counter_format, pos + 1, count));
        // Dropping the target and hint leaves only the live heading for the PDF card.
        hasTarget = false;
        fallbackHeadingDeg = 0;
        recomputeHeading();
    }

    /** Reset every slot to its placeholder and drop the target. */
    public void setEmpty() { setMode(Mode.EMPTY); }
}
