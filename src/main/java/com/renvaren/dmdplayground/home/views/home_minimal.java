/*
 * Builds a full-screen dashboard as a plain view tree under one FrameLayout, which rebuild()
 * recreates whenever the orientation or theme changes. Location, trip, speed-limit, media and BMW
 * values arrive through public methods that store them in fields and refresh the matching card, so
 * a rebuild can re-render everything from stored state. TPMS, fuel and OBD sources are listened to
 * only between show() and hide(), and a main-thread tick re-reads device presence every five
 * seconds while shown. refreshDevices() ends in updateColumns(), which reads each card's
 * visibility, rebalances the visible cards across the two columns and resizes the speedometer to
 * match.
 */
package com.renvaren.dmdplayground.home.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;

import com.renvaren.dmdplayground.R;
import com.renvaren.dmdplayground.devices.fuel.FuelSimulator;
import com.renvaren.dmdplayground.devices.fuel.ResetIconView;
import com.renvaren.dmdplayground.devices.remote.bmw.BMWSensorReceiver;
import com.renvaren.dmdplayground.devices.remote.obd.HomeObdConfig;
import com.renvaren.dmdplayground.devices.remote.obd.ObdClient;
import com.renvaren.dmdplayground.devices.remote.obd.ObdRepository;
import com.renvaren.dmdplayground.devices.remote.obd.ObdSensorState;
import com.renvaren.dmdplayground.devices.remote.obd.protocol.ObdPid;
import com.renvaren.dmdplayground.devices.tpms.TpmsClient;
import com.renvaren.dmdplayground.devices.tpms.TpmsRepository;
import com.renvaren.dmdplayground.devices.tpms.TpmsSensor;
import com.renvaren.dmdplayground.devices.tpms.TpmsSensorStore;
import com.renvaren.dmdplayground.map.GPS;
import com.renvaren.dmdplayground.map.MapOverlayManager;
import com.renvaren.dmdplayground.map.ObdOverlayPrefs;
import com.renvaren.dmdplayground.map.SpeedLimitDetector;
import com.renvaren.dmdplayground.map.views.SpeedLimitSignView;
import com.renvaren.dmdplayground.utils.AppTheme;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.FontCache;
import com.renvaren.dmdplayground.utils.MslAltitude;
import com.renvaren.dmdplayground.utils.Themeable;
import com.renvaren.dmdplayground.utils.UnitUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Minimal home display: a full-screen dashboard with a speedometer ring, altitude and heading,
 * and cards for trip, weather, media, TPMS, fuel, OBD2 and BMW data.
 *
 * Portrait stacks the speedometer panel above two card columns; landscape puts the speedometer
 * between the two columns. The visible cards are balanced across both columns.
 *
 * TPMS, fuel and OBD data are subscribed to while the display is shown; location, trip, speed
 * limit and media updates are pushed in through the public update methods.
 */
public class home_minimal implements Themeable {

    /** Tells the display which devices are present. */
    public interface Host {
        /**
         * Each query is made again on every device refresh, so answers may change between calls;
         * while no host is set, every card that depends on these answers stays hidden and
         * obdPollSet() returns an empty list.
         */
        boolean tpmsAdded();
        boolean fuelAdded();
        boolean obdAdded();
        boolean bmwAdded();
        /**
         * Either this or obdAdded() enables the OBD card and the poll set; when only the cable is
         * present, the OBD card's title switches to the CAN cable string.
         */
        boolean canCablePresent();
    }

    /** Taps reported back to the owner. */
    public interface Listener {
        /**
         * Invoked from click handlers; when no listener is set the taps are simply ignored.
         */
        void onExitTap();
        void onTripResetTap();
        void onFuelResetTap();
    }

    /**
     * TPMS readings older than 15 minutes are left off the card, and the card hides once none
     * remain.
     */
    private static final long TPMS_STALE_MS = 15 * 60 * 1000L;
    /**
     * BMW data counts as live only while its timestamp is within 10 seconds of now; otherwise the
     * card shows the no-data message and an empty grid.
     */
    private static final long BMW_LIVE_MS = 10000L;
    /**
     * Tick period; the repeated refresh lets reading ages cross TPMS_STALE_MS or BMW_LIVE_MS and
     * hide data even when no new event arrives.
     */
    private static final long TICK_MS = 5000L;
    /**
     * SharedPreferences file read by refreshWeather(); this class only reads from it.
     */
    private static final String WEATHER_PREFS = "WeatherDetailData";
    /**
     * Speed at which the ring's fill covers the whole 270° arc; faster speeds clamp to full, e.g.
     * 100 km/h fills half the arc, 135°.
     */
    private static final float RING_MAX_KMH = 200f;
    /**
     * GPS speeds below this show as 0, so slow jitter while parked doesn't move the dial.
     */
    private static final float MIN_DISPLAY_SPEED_KMH = 5f;
    /**
     * A fix whose reported accuracy is larger than this many metres sets the displayed speed to 0.
     */
    private static final float MAX_GPS_ACCURACY_FOR_SPEED = 15f;
    /**
     * Width in km/h of the warning band below the limit; RingSpeedView.ramp() converts it to the
     * display unit.
     */
    private static final float SPEED_LIMIT_WARNING_MARGIN_KMH = 10f;
    /**
     * Dial colour while the displayed speed is inside the warning margin below the limit.
     */
    private static final int COLOR_NEAR_LIMIT = 0xFFFF9800;
    /**
     * Dial colour once the displayed speed exceeds the displayed limit.
     */
    private static final int COLOR_OVER_LIMIT = 0xFFFF5252;

    // Theme colours, set by loadTheme().
    private int cBg, cCard, cCardInner, cBorder, cTrack, cHead, cLabel, cText, cText2, cAccent;
    private final Context context;
    /**
     * Bound to the main looper, so posted refreshes, the coalesced OBD refresh and the tick all
     * run on the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private Host host;
    private Listener listener;

    /**
     * Stays the same object for the display's lifetime; rebuild() replaces only its children, so
     * the view returned by getView() stays valid.
     */
    private final FrameLayout root;
    /**
     * True between show() and hide(); it gates subscriptions, the tick, setBmwData() and
     * refreshPresence().
     */
    private boolean shown;
    private boolean portrait;
    /**
     * Tracks whether the enlarged few-cards text sizes are applied; applySparse() compares against
     * it to skip repeated work.
     */
    private boolean sparse;

    // Column + speedometer containers — sized per orientation (see rebuild()/updateColumns()).
    private LinearLayout leftCol, centreCol, rightCol;
    /**
     * Recreated by every rebuild(); the end of rebuild() replays the stored speed and limit into
     * the new dial.
     */
    private RingSpeedView ring;
    private View speedoCardView;     // portrait: the speedometer card
    private View columnsView;        // portrait: the two-column cards block
    /**
     * Set only in portrait; it stays null in landscape, so updateColumns() leaves the dial's
     * weight alone there.
     */
    private View ringInRow;          // portrait: the dial inside the speedometer row

    // Live state.
    private float speedKmh;
    /**
     * -1 means no confirmed limit; RingSpeedView treats any value of 0 or below as no limit and
     * clears its sign.
     */
    private int limitKmh = -1;
    /**
     * -1 until a moving fix with a bearing arrives; a negative value renders as "--" with the
     * degrees line hidden.
     */
    private float bearingDeg = -1f;
    /**
     * NaN until a fix with altitude arrives; NaN renders as "--".
     */
    private double altitudeM = Double.NaN;

    /**
     * Stored apart from the views so rebuild() can re-render the current trip into freshly built
     * cards.
     */
    private float tripDistanceM;
    private long tripTravelMs, tripTotalMs, tripStoppedMs;

    // Trip: four values. The layout (stacked vs 2x2) is chosen from the card's measured height,
    // and the type shrinks in the 2x2 layout so all four fit.
    private Val tripDistance, tripRiding, tripTotal, tripStopped;
    private LinearLayout tripContent;
    /**
     * True while the trip values sit in the 2x2 layout; adaptTrip() compares its new choice
     * against this to skip needless relayouts.
     */
    private boolean tripGrid;

    /**
     * Never null: onMediaChanged() replaces null with an empty string, so refreshMedia() can call
     * isEmpty() directly.
     */
    private String mediaTitle = "", mediaArtist = "";
    private boolean mediaPlaying;

    private TpmsClient tpmsClient;
    private FuelSimulator fuelSimulator;
    /**
     * Guard flags that make subscribing and unsubscribing idempotent, so show(), hide() and the
     * setters can call them in any order without registering a listener twice.
     */
    private boolean tpmsSubscribed, fuelSubscribed;
    /**
     * Both callbacks are posted to mainHandler so the refresh runs on the UI thread; a pairing
     * change triggers a full device refresh because it can change card visibility and column
     * balance.
     */
    private final TpmsRepository.Listener tpmsListener = new TpmsRepository.Listener() {
        @Override public void onSensorUpdated(TpmsSensor sensor) { mainHandler.post(home_minimal.this::refreshTpms); }
        @Override public void onPairedListChanged() { mainHandler.post(home_minimal.this::refreshDevices); }
    };
    /**
     * Calls refreshFuel() directly on the notifying thread rather than posting, and doesn't
     * rebalance the columns.
     */
    private final FuelSimulator.Listener fuelListener = () -> refreshFuel();

    private ObdClient obdClient;
    /**
     * Created lazily by obdPollSet() or refreshObd(), whichever runs first, and reused afterwards.
     */
    private HomeObdConfig obdConfig;
    private boolean obdSubscribed;

    /**
     * Latest BMW snapshot, possibly null; its timestamp decides between live values and the
     * no-data message.
     */
    private BMWSensorReceiver.BMWSensorData bmwData;

    // -- Views --
    private View altitudeCard, headingCard;
    private Val altitudeVal, headingVal;
    private TextView headingDegrees;
    private TextView mediaTitleView, mediaArtistView;
    private View mediaCard;
    private View weatherCard;
    private home_weather_row.WeatherIconView weatherIcon;
    private TextView weatherTemp, weatherCondition, weatherExtra;

    private View tpmsCard;        private LinearLayout tpmsRows;
    private View fuelCard;        private BarView fuelBar;      private Val fuelVal;    private TextView fuelCaption;
    private View obdCard;         private TextView obdTitle;    private LinearLayout obdGrid;
    private View bmwCard;         private TextView bmwStatus;   private LinearLayout bmwGrid;
    private View tripCard;
    /**
     * True while a coalesced OBD refresh is queued; cleared by the runnable itself and by hide().
     */
    private boolean obdRefreshPending;

    /**
     * The flag is cleared before refreshing, so updates that arrive during or after this refresh
     * schedule a new one.
     */
    private final Runnable obdRefreshRunnable = () -> {
        obdRefreshPending = false;
        refreshObd();
    };

    /**
     * Re-posts itself every TICK_MS and stops once shown is false; hide() also removes any queued
     * run.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            if (!shown) return;
            refreshDevices();
            mainHandler.postDelayed(this, TICK_MS);
        }
    };

    /**
     * The theme is loaded before rebuild() because every card reads its colours from the fields at
     * creation time; the first layout follows the current configuration's orientation.
     */
    public home_minimal(Context context) {
        this.context = context;
        this.root = new FrameLayout(context);
        // A clickable root consumes touches that no card handles, so they don't reach views behind
        // this full-screen page.
        this.root.setClickable(true);
        this.root.setFocusable(false);
        loadTheme();
        portrait = context.getResources()
                .getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        rebuild();
    }

    public View getView() { return root; }

    /** Portrait stacks the speedometer above the two card columns instead of between them. */
    public void setPortrait(boolean portrait) {
        // Skips the full rebuild when the orientation is unchanged.
        if (this.portrait == portrait) return;
        this.portrait = portrait;
        rebuild();
    }

    public void setListener(Listener l) { this.listener = l; }
    public void setHost(Host h) { this.host = h; }

    public boolean isShown() { return shown; }

    /**
     * Subscribes before refreshAll() so the first render reads from attached sources; removing the
     * tick before posting it keeps exactly one tick pending.
     */
    public void show() {
        if (shown) return;
        shown = true;
        subscribeAll();
        refreshAll();
        mainHandler.removeCallbacks(tick);
        mainHandler.postDelayed(tick, TICK_MS);
    }

    public void hide() {
        // The queued OBD refresh is cancelled and its flag reset together; without the reset,
        // scheduleObdRefresh() would keep seeing a pending refresh that will never run and never
        // post again.
        if (!shown) return;
        shown = false;
        mainHandler.removeCallbacks(tick);
        mainHandler.removeCallbacks(obdRefreshRunnable);
        obdRefreshPending = false;
        unsubscribeAll();
    }

    /** Re-format the unit-driven values after the unit system changes. */
    public void refreshUnits() {
        // The dial's limit sign is re-rendered through ring.refreshUnits(); all card text is
        // reformatted by refreshAll().
        if (ring != null) ring.refreshUnits();
        refreshAll();
    }

    public void updateLocation(Location location) {
        if (location == null) return;
        if (location.hasSpeed()) {
            // A fix without accuracy counts as 0, which never marks it inaccurate.
            float accuracy = location.hasAccuracy() ? location.getAccuracy() : 0f;
            // Inaccurate fixes and crawling speeds read as standstill.
            boolean inaccurate = accuracy > MAX_GPS_ACCURACY_FOR_SPEED && accuracy > 0f;
            float kmh = 0f;
            if (!inaccurate) {
                // Converts m/s to km/h: 1.2 m/s gives 4.32 km/h, below the 5 km/h floor, so 0 is
                // shown; 2 m/s gives 7.2 km/h and is shown.
                float raw = location.getSpeed() * 3.6f;
                if (raw >= MIN_DISPLAY_SPEED_KMH) kmh = raw;
            }
            // Only set when the fix carries a speed; otherwise the previous speed is kept.
            speedKmh = kmh;
        }
        // The bearing updates only while moving at 1 m/s or more, so the heading holds its last
        // value when stopped.
        if (location.hasBearing() && location.hasSpeed() && location.getSpeed() >= 1f) {
            bearingDeg = location.getBearing();
        }
        if (location.hasAltitude()) {
            // Stored in metres; refreshAltitudeHeading() formats it through UnitUtils.altitude().
            altitudeM = MslAltitude.getMslOrEllipsoidalMeters(location);
        }
        // Passes the current limit as well, so the dial's colour ramp is re-evaluated against the
        // new speed.
        if (ring != null) ring.setSpeed(speedKmh, limitKmh);
        refreshAltitudeHeading();
    }

    public void updateTrip(GPS.TripData data) {
        if (data == null) return;
        // Distance is in metres and times in milliseconds: refreshTrip() divides the distance by
        // 1000 for kilometres, and formatTime() takes milliseconds.
        tripDistanceM = data.distance;
        tripTotalMs = data.totalTime;
        tripTravelMs = data.travelTime;
        tripStoppedMs = data.stoppedTime;
        refreshTrip();
    }

    /** Only confirmed limits from a "maxspeed" source are shown. */
    public void onSpeedLimitUpdate(SpeedLimitDetector.SpeedLimitResult result) {
        // Any other result, including null, unconfirmed or from a different source, sets -1, which
        // clears the dial's sign.
        limitKmh = result != null && result.limitKmh > 0 && result.isConfirmed && "maxspeed".equals(result.source)
                ? result.limitKmh : -1;
        if (ring != null) ring.setSpeed(speedKmh, limitKmh);
    }

    public void onMediaChanged(String title, String artist, boolean playing) {
        mediaTitle = title == null ? "" : title;
        mediaArtist = artist == null ? "" : artist;
        mediaPlaying = playing;
        refreshMedia();
    }

    public void onPlaybackStateChanged(boolean playing) {
        // Keeps the stored title; playing false hides the card, and true brings it back only if a
        // title is known.
        mediaPlaying = playing;
        refreshMedia();
    }

    public void setTpmsClient(TpmsClient client) {
        // The same instance is a no-op. The old listener must be removed before the field changes,
        // because unsubscribeTpms() looks the repository up through the current tpmsClient.
        if (tpmsClient == client) return;
        if (tpmsSubscribed) unsubscribeTpms();
        tpmsClient = client;
        // While hidden, subscribing waits for show(); while shown it happens now and card
        // visibility is recomputed.
        if (shown) {
            subscribeTpms();
            refreshDevices();
        }
    }

    public void setFuelSimulator(FuelSimulator simulator) {
        // Same switch-over order as the TPMS client: remove the listener from the old simulator,
        // replace it, and subscribe again only while shown.
        if (fuelSimulator == simulator) return;
        if (fuelSubscribed) unsubscribeFuel();
        fuelSimulator = simulator;
        if (shown) {
            subscribeFuel();
            refreshDevices();
        }
    }

    public void setObdClient(ObdClient client) {
        // unsubscribeObd() detaches from the repository cached at subscribe time, so the old
        // client's listener is removed even though the field changes next.
        if (obdClient == client) return;
        if (obdSubscribed) unsubscribeObd();
        obdClient = client;
        if (shown) {
            subscribeObd();
            refreshDevices();
        }
    }

    public void setBmwData(BMWSensorReceiver.BMWSensorData data) {
        // Stored even while hidden, so the next show() renders the latest snapshot.
        bmwData = data;
        if (shown) refreshBmw();
    }

    // =====================================================================
    // Theme (Themeable)
    // =====================================================================

    @Override
    public void applyTheme() {
        // Colours are baked into views as they are created, so a theme change needs a full rebuild
        // to take effect.
        loadTheme();
        rebuild();
    }

    private void loadTheme() {
        // Light mode takes most colours from AppTheme with fixed card and track shades; dark mode
        // uses fixed values and takes only the accent from AppTheme.
        if (AppTheme.isLight()) {
            cBg = AppTheme.background();
            cCard = 0xFFFFFFFF;
            cCardInner = 0xFFE7ECF3;
            cBorder = 0xFFE7ECF3;
            cTrack = 0xFFE7ECF3;
            cHead = AppTheme.textSecondary();
            cLabel = AppTheme.textMuted();
            cText = AppTheme.textPrimary();
            cText2 = AppTheme.textSecondary();
            cAccent = AppTheme.accentText();
            return;
        }
        cBg = 0xFF121317;
        cCard = 0xFF1F2127;
        cCardInner = 0xFF2B2D35;
        cBorder = 0xFF2A2D35;
        cTrack = 0xFF2E3139;
        cHead = 0xFFB4B9C3;
        cLabel = 0xFF8A93A6;
        cText = 0xFFFFFFFF;
        cText2 = 0xFFCCCCCC;
        cAccent = AppTheme.accent();
    }

    private int dp(int v) { return DisplayUtils.dp(v); }

    // =====================================================================
    // Layout
    // =====================================================================

    private void rebuild() {
        // Fresh views start at the normal sizes, so sparse is reset; left true, applySparse()
        // would skip enlarging the new views.
        sparse = false;
        ringInRow = null;
        // Every old view is dropped; all view fields are reassigned below, so none keeps pointing
        // at a detached view.
        root.removeAllViews();
        // Opaque background so nothing behind this screen shows through.
        root.setBackgroundColor(cBg);
        int pad = dp(12);
        int gap = dp(12);

        if (portrait) {
            LinearLayout page = new LinearLayout(context);
            page.setOrientation(LinearLayout.VERTICAL);
            page.setPadding(pad, pad, pad, pad);
            page.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));

            // One wide panel: ALTITUDE (left) - speed dial - HEADING (right).
            Card top = card(null, null);
            LinearLayout tc = top.content;
            tc.setOrientation(LinearLayout.HORIZONTAL);
            tc.setGravity(Gravity.CENTER_VERTICAL);
            // Height splits 0.36/0.64 between the dial panel and the card columns; updateColumns()
            // switches both to 0.50 when two cards or fewer are visible.
            top.outer.setLayoutParams(weighted(0, 0.36f, 0, gap));
            speedoCardView = top.outer;
            // sideBlock() hands back its Val through the view tag.
            LinearLayout altSide = sideBlock(context.getString(R.string.home_minimal_altitude), Gravity.START);
            altitudeVal = (Val) altSide.getTag();
            tc.addView(altSide);
            ring = new RingSpeedView(context);
            // The dial takes 1.6 of 3.6 weight units, about 44% of the row; updateColumns() raises
            // it to 3.0 of 5, 60%, when few cards show.
            tc.addView(ring, new LinearLayout.LayoutParams(0, -1, 1.6f));
            ringInRow = ring;
            LinearLayout hdgSide = sideBlock(context.getString(R.string.home_minimal_heading), Gravity.END);
            headingVal = (Val) hdgSide.getTag();
            // The degrees line sits under the compass text inside the heading block.
            hdgSide.addView(headingDegrees = subText(Gravity.END));
            tc.addView(hdgSide);
            page.addView(top.outer);

            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setLayoutParams(weighted(0, 0.64f, 0, gap));
            columnsView = row;
            LinearLayout left = column(gap);
            left.setLayoutParams(new LinearLayout.LayoutParams(0, -1, 1f));
            LinearLayout right = column(gap);
            right.setLayoutParams(new LinearLayout.LayoutParams(0, -1, 1f));
            ((LinearLayout.LayoutParams) right.getLayoutParams()).leftMargin = gap;
            // Cards start in their default columns here; updateColumns() later detaches them and
            // re-seats them in balanced order.
            buildLeftCards(left, gap);
            buildRightCards(right, gap);
            row.addView(left);
            row.addView(right);
            page.addView(row);

            leftCol = left;
            // A null centre column tells updateColumns() that there is no landscape width to
            // redistribute.
            centreCol = null;
            rightCol = right;

            // Exit pill at the bottom, centred.
            page.addView(exitPill(Gravity.CENTER_HORIZONTAL));
            root.addView(page);
        } else {
            LinearLayout page = new LinearLayout(context);
            page.setOrientation(LinearLayout.HORIZONTAL);
            page.setPadding(pad, pad, pad, pad);
            page.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));

            LinearLayout left = column(gap);
            // Landscape width splits 0.29/0.42/0.29; updateColumns() widens the centre when a side
            // column is empty.
            left.setLayoutParams(new LinearLayout.LayoutParams(0, -1, 0.29f));
            ((LinearLayout.LayoutParams) left.getLayoutParams()).rightMargin = gap;
            buildLeftCards(left, gap);
            page.addView(left);

            LinearLayout mid = new LinearLayout(context);
            mid.setOrientation(LinearLayout.VERTICAL);
            mid.setLayoutParams(new LinearLayout.LayoutParams(0, -1, 0.42f));
            Card ringPanel = card(null, null);          // no title
            ringPanel.outer.setLayoutParams(weighted(0, 1f, 0, gap));   // takes the remaining height
            ring = new RingSpeedView(context);
            ringPanel.content.addView(ring, new LinearLayout.LayoutParams(-1, -1));
            mid.addView(ringPanel.outer);

            // Altitude + heading cards side by side below the dial.
            LinearLayout altHdgRow = new LinearLayout(context);
            altHdgRow.setOrientation(LinearLayout.HORIZONTAL);
            // Wrap-content height with weight 0, so the dial panel above absorbs all the remaining
            // height.
            altHdgRow.setLayoutParams(weighted(-2, 0f, 0, gap));
            // miniCard() returns the outer card with its Val in the tag; the card itself is kept
            // so its side margin can be set.
            altitudeVal = (Val) (altitudeCard = miniCard(context.getString(R.string.home_minimal_altitude))).getTag();
            ((LinearLayout.LayoutParams) altitudeCard.getLayoutParams()).rightMargin = gap / 2;
            headingVal = (Val) (headingCard = miniCard(context.getString(R.string.home_minimal_heading))).getTag();
            ((LinearLayout.LayoutParams) headingCard.getLayoutParams()).leftMargin = gap / 2;
            headingDegrees = subText(Gravity.START);
            // The content layout is the outer card's last child, after the header row, so the
            // degrees line is appended there.
            LinearLayout headingContent = (LinearLayout) ((LinearLayout) headingCard).getChildAt(
                    ((LinearLayout) headingCard).getChildCount() - 1);
            headingContent.addView(headingDegrees);
            altHdgRow.addView(altitudeCard);
            altHdgRow.addView(headingCard);
            mid.addView(altHdgRow);

            // Exit pill below the altitude/heading row, centred.
            mid.addView(exitPill(Gravity.CENTER_HORIZONTAL));
            page.addView(mid);

            LinearLayout right = column(gap);
            right.setLayoutParams(new LinearLayout.LayoutParams(0, -1, 0.29f));
            ((LinearLayout.LayoutParams) right.getLayoutParams()).leftMargin = gap;
            buildRightCards(right, gap);
            page.addView(right);
            root.addView(page);

            leftCol = left;
            centreCol = mid;
            rightCol = right;
        }

        // Replays the stored speed and limit into the new dial, then refreshes every card, which
        // ends in updateColumns() through refreshDevices().
        ring.setSpeed(speedKmh, limitKmh);
        refreshAll();
    }

    /**
     * Redistribute the visible cards across the two columns so neither holds two or more cards
     * than the other, then size the speedometer and columns to what is shown.
     */
    private void updateColumns() {
        if (leftCol == null || rightCol == null) return;
        // Surplus left cards move to the top of the right column; surplus right cards move to the
        // bottom of the left column.
        List<View> left = new ArrayList<>(visibleOf(tripCard, weatherCard, mediaCard));
        // Example: trip, weather and media visible against only TPMS (3 vs 1) moves media to the
        // top of the right column, giving 2 vs 2; a 2 vs 1 split is left as it is.
        List<View> right = new ArrayList<>(visibleOf(tpmsCard, fuelCard, obdCard, bmwCard));
        while (left.size() - right.size() >= 2) right.add(0, left.remove(left.size() - 1));
        while (right.size() - left.size() >= 2) left.add(right.remove(0));

        // Re-seat from scratch so the view order always matches the list order.
        for (View c : new View[]{tripCard, weatherCard, mediaCard, tpmsCard, fuelCard, obdCard, bmwCard}) {
            // Every card is detached first because a view can't be added to a new parent while it
            // still has one.
            if (c != null && c.getParent() instanceof ViewGroup) ((ViewGroup) c.getParent()).removeView(c);
        }
        // Hidden cards stay detached after this; their visibility is still set on the detached
        // views, and that is what the next visibleOf() pass reads.
        seat(leftCol, left);
        seat(rightCol, right);

        // An empty column is set GONE so it takes no space in either layout.
        boolean leftEmpty = left.isEmpty(), rightEmpty = right.isEmpty();
        leftCol.setVisibility(leftEmpty ? View.GONE : View.VISIBLE);
        rightCol.setVisibility(rightEmpty ? View.GONE : View.VISIBLE);
        // Portrait: with two cards or fewer the speedometer panel gets half the page and the dial
        // widens inside it; otherwise the cards block takes most of the height.
        if (portrait && speedoCardView != null && columnsView != null) {
            // Two or fewer visible cards counts as focused, e.g. trip plus fuel; the same
            // threshold drives applySparse() below.
            boolean focused = left.size() + right.size() <= 2;
            LinearLayout.LayoutParams sl = (LinearLayout.LayoutParams) speedoCardView.getLayoutParams();
            LinearLayout.LayoutParams cl = (LinearLayout.LayoutParams) columnsView.getLayoutParams();
            // Focused gives the dial panel half the page height; otherwise it gets 36% and the
            // cards 64%.
            sl.weight = focused ? 0.50f : 0.36f;
            cl.weight = focused ? 0.50f : 0.64f;
            speedoCardView.setLayoutParams(sl);
            columnsView.setLayoutParams(cl);
            if (ringInRow != null) {
                LinearLayout.LayoutParams rl = (LinearLayout.LayoutParams) ringInRow.getLayoutParams();
                rl.weight = focused ? 3.0f : 1.6f;
                ringInRow.setLayoutParams(rl);
            }
        }
        // Reapplies text sizes only when the few-cards state actually flips.
        applySparse(left.size() + right.size() <= 2);

        // Landscape: the centre column takes over the width of side columns that are empty.
        if (!portrait && centreCol != null) {
            // Example: only the left column has cards, so cols is 1, giving the left column 0.34
            // and the centre 0.66; the GONE right column takes no space. With both empty the
            // centre gets everything.
            int cols = (leftEmpty ? 0 : 1) + (rightEmpty ? 0 : 1);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) leftCol.getLayoutParams();
            LinearLayout.LayoutParams rp = (LinearLayout.LayoutParams) rightCol.getLayoutParams();
            LinearLayout.LayoutParams mp = (LinearLayout.LayoutParams) centreCol.getLayoutParams();
            lp.weight = cols == 2 ? 0.29f : 0.34f;
            rp.weight = cols == 2 ? 0.29f : 0.34f;
            mp.weight = cols == 2 ? 0.42f : cols == 1 ? 0.66f : 1.0f;
            leftCol.setLayoutParams(lp);
            rightCol.setLayoutParams(rp);
            centreCol.setLayoutParams(mp);
        }
    }

    /** Enlarge the fuel, trip and weather values while only a few cards are shown. */
    private void applySparse(boolean sparse) {
        // Guard keeps the trip relayout and text-size changes from repeating on every refresh.
        if (this.sparse == sparse) return;
        this.sparse = sparse;
        // 46sp with few cards, 34sp otherwise; adaptTrip() uses the same pair for stacked trip
        // values.
        int spHero = sparse ? 46 : 34;
        if (fuelVal != null) {
            fuelVal.value.setTextSize(TypedValue.COMPLEX_UNIT_SP, DisplayUtils.sp(spHero));
        }
        tripGrid = !tripGrid;   // force adaptTrip() to re-lay out the trip values at the new size
        // Posted rather than called directly, so the relayout runs in a later turn of the main
        // loop, after the current update finishes.
        if (tripContent != null) tripContent.post(this::adaptTrip);
        if (weatherTemp != null) {
            weatherTemp.setTextSize(TypedValue.COMPLEX_UNIT_SP, DisplayUtils.sp(sparse ? 48f : 36f));
        }
    }

    /**
     * Only VISIBLE counts; GONE or INVISIBLE cards and null fields are left out.
     */
    private static List<View> visibleOf(View... cards) {
        List<View> out = new ArrayList<>();
        for (View c : cards) if (c != null && c.getVisibility() == View.VISIBLE) out.add(c);
        return out;
    }

    /** Seat cards into a column in order; the gap is a bottom margin on all but the last card. */
    private void seat(LinearLayout col, List<View> cards) {
        int gap = dp(12);
        for (int i = 0; i < cards.size(); i++) {
            View c = cards.get(i);
            // The gap is skipped on the last card, and the weight comes from cardWeight(),
            // replacing the params the card was built with.
            col.addView(c, weighted(0, cardWeight(c), 0, i == cards.size() - 1 ? 0 : gap));
        }
    }

    /**
     * Trip gets 1.35 times a standard card's share of height and weather 0.75; e.g. trip and
     * weather alone in a column split the height 1.35:0.75, about 64% and 36%.
     */
    private float cardWeight(View card) {
        if (card == tripCard) return 1.35f;
        if (card == weatherCard) return 0.75f;
        return 1.0f;
    }

    private LinearLayout column(int gap) {
        LinearLayout col = new LinearLayout(context);
        col.setOrientation(LinearLayout.VERTICAL);
        return col;
    }

    /**
     * Width is always MATCH_PARENT (-1); a height of 0 with a weight lets the weight alone set the
     * height in a vertical LinearLayout.
     */
    private LinearLayout.LayoutParams weighted(int height, float weight, int top, int bottom) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, height, weight);
        lp.topMargin = top;
        lp.bottomMargin = bottom;
        return lp;
    }

    // -- Left column: Trip / Weather / Now Playing ----------------------

    private void buildLeftCards(LinearLayout col, int gap) {
        Card trip = card(context.getString(R.string.home_minimal_trip), R.drawable.ic_qa_fam_trip);
        tripCard = trip.outer;
        // The button only notifies the listener; this class doesn't clear its stored trip values
        // itself.
        addHeaderResetButton(trip, () -> { if (listener != null) listener.onTripResetTap(); });
        // Each bareValue() call appends one label-and-value block to the content; this order is
        // kept by both trip layouts.
        tripDistance = bareValue(trip.content, context.getString(R.string.home_minimal_distance), 34);
        tripRiding = bareValue(trip.content, context.getString(R.string.home_minimal_riding), 34);
        tripTotal = bareValue(trip.content, context.getString(R.string.home_minimal_total), 34);
        tripStopped = bareValue(trip.content, context.getString(R.string.home_minimal_stopped), 34);
        tripGrid = false;   // layout is measured from the card's height once it has one
        // Registers the content as tripContent; adaptTrip() rearranges these four blocks once the
        // content has a measured height.
        watchTripSpace(trip.content);
        trip.outer.setLayoutParams(weighted(0, 1f, 0, gap));
        col.addView(trip.outer);

        Card wx = card(context.getString(R.string.home_minimal_weather), R.drawable.ic_weather);
        weatherCard = wx.outer;
        LinearLayout wxRow = new LinearLayout(context);
        wxRow.setOrientation(LinearLayout.HORIZONTAL);
        wxRow.setGravity(Gravity.CENTER_VERTICAL);
        weatherIcon = new home_weather_row.WeatherIconView(context);
        weatherIcon.setFillScale(1.6f);
        // The 64dp icon size also enters watchWeatherSpace()'s height check.
        LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(dp(64), dp(64));
        iconLp.rightMargin = dp(14);
        wxRow.addView(weatherIcon, iconLp);
        LinearLayout wxText = new LinearLayout(context);
        wxText.setOrientation(LinearLayout.VERTICAL);
        weatherTemp = new TextView(context);
        styleValue(weatherTemp, 36);
        wxText.addView(weatherTemp);
        wxText.addView(weatherCondition = subText(Gravity.START));
        wxRow.addView(wxText);
        wx.content.addView(wxRow);
        // Day range and humidity; hidden by watchWeatherSpace() when the card is too short.
        weatherExtra = subText(Gravity.START);
        // The detail line uses the muted label colour rather than subText()'s default secondary
        // colour.
        weatherExtra.setTextColor(cLabel);
        ((LinearLayout.LayoutParams) weatherExtra.getLayoutParams()).topMargin = dp(10);
        wx.content.addView(weatherExtra);
        // Hides the detail line whenever the content becomes too short for the icon row plus the
        // detail line.
        watchWeatherSpace(wx.content);
        wx.outer.setLayoutParams(weighted(0, 1f, 0, gap));
        col.addView(wx.outer);

        // Now Playing: title and artist on the left, a play glyph on the right.
        Card media = card(context.getString(R.string.home_minimal_now_playing), R.drawable.ic_qa_fam_media);
        mediaCard = media.outer;
        LinearLayout mediaRow = new LinearLayout(context);
        mediaRow.setOrientation(LinearLayout.HORIZONTAL);
        mediaRow.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout mediaText = new LinearLayout(context);
        mediaText.setOrientation(LinearLayout.VERTICAL);
        // Width 0 with weight 1 gives the text all the space left of the play glyph, so long
        // titles and artists ellipsize before reaching it.
        mediaText.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1f));
        mediaTitleView = new TextView(context);
        mediaTitleView.setTextColor(cText);
        mediaTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, DisplayUtils.sp(19f));
        mediaTitleView.setTypeface(FontCache.getBold(context));
        mediaTitleView.setSingleLine(true);
        mediaTitleView.setEllipsize(TextUtils.TruncateAt.END);
        FontCache.applySharpRendering(mediaTitleView);
        mediaText.addView(mediaTitleView);
        mediaArtistView = subText(Gravity.START);
        mediaArtistView.setSingleLine(true);
        mediaArtistView.setEllipsize(TextUtils.TruncateAt.END);
        mediaText.addView(mediaArtistView);
        mediaRow.addView(mediaText);
        ImageView mark = new ImageView(context);
        // mutate() gives this drawable its own state, so the tint doesn't spread to other users of
        // the same resource.
        Drawable play = AppCompatResources.getDrawable(context, R.drawable.ic_play);
        if (play != null) {
            Drawable tinted = play.mutate();
            tinted.setTint(cAccent);
            mark.setImageDrawable(tinted);
        }
        LinearLayout.LayoutParams markLp = new LinearLayout.LayoutParams(dp(28), dp(28));
        markLp.leftMargin = dp(10);
        mediaRow.addView(mark, markLp);
        media.content.addView(mediaRow);
        // The last card in the default column gets no bottom gap; seat() later applies its own
        // margins anyway.
        media.outer.setLayoutParams(weighted(0, 1f, 0, 0));
        col.addView(media.outer);
    }

    // -- Right column: TPMS / Fuel / OBD2 / BMW -------------------------

    private void buildRightCards(LinearLayout col, int gap) {
        Card tpms = card(context.getString(R.string.home_minimal_tpms), R.drawable.ic_tpms_sensor);
        tpmsCard = tpms.outer;
        tpmsRows = new LinearLayout(context);
        // Starts horizontal; refreshTpms() sets it vertical once it has added rows of tiles.
        tpmsRows.setOrientation(LinearLayout.HORIZONTAL);
        tpms.content.addView(tpmsRows);
        tpmsCard.setLayoutParams(weighted(0, 1f, 0, gap));
        col.addView(tpmsCard);

        Card fuel = card(context.getString(R.string.home_minimal_fuel), null);
        fuelCard = fuel.outer;
        addHeaderResetButton(fuel, () -> { if (listener != null) listener.onFuelResetTap(); });
        // The fuel value uses 34sp here; applySparse() switches it between 34sp and 46sp.
        fuelVal = bareValue(fuel.content, context.getString(R.string.home_minimal_range_left), 34);
        fuelBar = new BarView(context);
        LinearLayout.LayoutParams barLp = new LinearLayout.LayoutParams(-1, dp(8));
        barLp.topMargin = dp(8);
        fuel.content.addView(fuelBar, barLp);
        fuelCaption = subText(Gravity.START);
        ((LinearLayout.LayoutParams) fuelCaption.getLayoutParams()).topMargin = dp(6);
        fuel.content.addView(fuelCaption);
        fuelCard.setLayoutParams(weighted(0, 1f, 0, gap));
        col.addView(fuelCard);

        Card obd = card(context.getString(R.string.home_minimal_obd2), null);
        obdCard = obd.outer;
        // Title view kept so refreshObd() can switch between the OBD2 and CAN cable headings.
        obdTitle = obd.title;
        obdGrid = new LinearLayout(context);
        obdGrid.setOrientation(LinearLayout.VERTICAL);
        obd.content.addView(obdGrid);
        obdCard.setLayoutParams(weighted(0, 1f, 0, gap));
        col.addView(obdCard);

        Card bmw = card(context.getString(R.string.home_minimal_bmw), null);
        bmwCard = bmw.outer;
        // Status line shown only while BMW data isn't live.
        bmwStatus = subText(Gravity.START);
        bmw.content.addView(bmwStatus);
        bmwGrid = new LinearLayout(context);
        bmwGrid.setOrientation(LinearLayout.VERTICAL);
        bmw.content.addView(bmwGrid);
        bmwCard.setLayoutParams(weighted(0, 1f, 0, 0));
        col.addView(bmwCard);
    }

    /** Adds a red reset button with a white glyph at the right end of the card's header row. */
    private void addHeaderResetButton(Card panel, Runnable onClick) {
        // Needs a header row, so cards built without a title get no button.
        if (panel.title == null || !(panel.title.getParent() instanceof LinearLayout)) return;
        LinearLayout header = (LinearLayout) panel.title.getParent();
        // Weighted spacer pushes the button to the right edge.
        header.addView(new View(context), new LinearLayout.LayoutParams(0, 1, 1f));
        FrameLayout btn = new FrameLayout(context);
        GradientDrawable r = new GradientDrawable();
        // The red shade differs between light and dark themes; the glyph is always white.
        r.setColor(AppTheme.isLight() ? 0xFFB83A2E : 0xFFD64A3C);
        r.setCornerRadius(dp(12));
        btn.setBackground(r);
        ResetIconView rstIcon = new ResetIconView(context);
        rstIcon.setIconColor(0xFFFFFFFF);
        // The glyph is 22dp square, centred in the 40dp button.
        int inset = dp(22);
        FrameLayout.LayoutParams ip = new FrameLayout.LayoutParams(inset, inset);
        ip.gravity = Gravity.CENTER;
        btn.addView(rstIcon, ip);
        btn.setOnClickListener(v -> onClick.run());
        DisplayUtils.applyTapFeedback(btn);
        header.addView(btn, new LinearLayout.LayoutParams(dp(40), dp(40)));
    }

    /**
     * The OBD PIDs to poll for this display: the configured set while an OBD dongle or CAN cable
     * is present and an OBD client is set, otherwise empty.
     */
    public List<ObdPid> obdPollSet() {
        // Either device source enables polling, but only when an OBD client is also set; the
        // result is a new list, so changes by the caller don't reach obdConfig.
        boolean obd = host != null && host.obdAdded();
        boolean cable = host != null && host.canCablePresent();
        if (!obd && !cable) return Collections.emptyList();
        if (obdClient == null) return Collections.emptyList();
        // Shares the lazily created config with refreshObd().
        if (obdConfig == null) obdConfig = new HomeObdConfig(context);
        return new ArrayList<>(obdConfig.pollSet());
    }

    /** Re-evaluate which device cards are shown after a device was added or removed. */
    public void refreshPresence() {
        // While hidden nothing happens, because show() refreshes everything anyway.
        if (!shown) return;
        refreshDevices();
    }

    // =====================================================================
    // Card / value primitives
    // =====================================================================

    private static final class Card {
        LinearLayout outer;
        LinearLayout content;
        TextView title;
    }

    /**
     * Builds a rounded, bordered card; with a null title no header row is added and title stays
     * null, which addHeaderResetButton() checks for.
     */
    private Card card(String title, Integer iconRes) {
        Card c = new Card();
        c.outer = new LinearLayout(context);
        c.outer.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(cCard);
        bg.setCornerRadius(dp(12));
        // Keeps the border at least one pixel wide.
        bg.setStroke(Math.max(1, dp(1)), cBorder);
        c.outer.setBackground(bg);
        int p = dp(16);
        c.outer.setPadding(p, dp(14), p, dp(14));
        if (title != null) {
            LinearLayout head = new LinearLayout(context);
            head.setOrientation(LinearLayout.HORIZONTAL);
            head.setGravity(Gravity.CENTER_VERTICAL);
            if (iconRes != null) {
                Drawable d = AppCompatResources.getDrawable(context, iconRes);
                if (d != null) {
                    // Mutated before tinting so the shared resource keeps its own tint.
                    d = d.mutate();
                    d.setTint(cHead);
                    ImageView icon = new ImageView(context);
                    icon.setImageDrawable(d);
                    LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(dp(18), dp(18));
                    ip.rightMargin = dp(8);
                    head.addView(icon, ip);
                }
            }
            TextView t = label(title, cHead);
            head.addView(t);
            LinearLayout.LayoutParams hlp = new LinearLayout.LayoutParams(-1, -2);
            hlp.bottomMargin = dp(10);
            c.outer.addView(head, hlp);
            c.title = t;
        }
        c.content = new LinearLayout(context);
        c.content.setOrientation(LinearLayout.VERTICAL);
        c.content.setGravity(Gravity.CENTER_VERTICAL);
        // weight 1f: the content takes the card's extra height.
        c.outer.addView(c.content, new LinearLayout.LayoutParams(-1, -2, 1f));
        return c;
    }

    /**
     * The Val is stored as the outer view's tag so the caller can reach it from the returned view.
     */
    private LinearLayout miniCard(String title) {
        Card c = card(title, null);
        c.outer.setLayoutParams(new LinearLayout.LayoutParams(0, -1, 1f));
        Val v = valueRow(32);
        c.content.addView(v.row);
        c.outer.setTag(v);
        return c.outer;
    }

    /**
     * side is Gravity.START or Gravity.END as passed by rebuild(); label and value both align to
     * that edge of the dial panel.
     */
    private LinearLayout sideBlock(String title, int side) {
        LinearLayout block = new LinearLayout(context);
        block.setOrientation(LinearLayout.VERTICAL);
        block.setGravity(side | Gravity.CENTER_VERTICAL);
        block.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1f));
        TextView lab = label(title, cHead);
        lab.setGravity(side);   // mirror the gravity: it marks which side of the panel this block owns
        block.addView(lab);
        Val v = valueRow(30);
        v.row.setGravity(side | Gravity.BOTTOM);
        LinearLayout.LayoutParams vlp = new LinearLayout.LayoutParams(-2, -2);
        vlp.topMargin = dp(6);
        vlp.gravity = side;        // under the mirrored label
        v.row.setLayoutParams(vlp);
        block.addView(v.row);
        block.setTag(v);
        return block;
    }

    private TextView label(String text, int color) {
        TextView t = new TextView(context);
        t.setText(text);
        t.setAllCaps(true);
        t.setLetterSpacing(0.1f);
        t.setTextColor(color);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, DisplayUtils.sp(15f));
        t.setTypeface(FontCache.getRegular(context));
        FontCache.applySharpRendering(t);
        return t;
    }

    /**
     * Always returns with MATCH_PARENT-width LinearLayout params, which callers cast and adjust,
     * as done for weatherExtra and fuelCaption.
     */
    private TextView subText(int gravity) {
        TextView t = new TextView(context);
        t.setTextColor(cText2);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, DisplayUtils.sp(15f));
        t.setTypeface(FontCache.getRegular(context));
        t.setGravity(gravity);
        FontCache.applySharpRendering(t);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = dp(2);
        t.setLayoutParams(lp);
        return t;
    }

    /**
     * Removing font padding keeps large values tight against their label and unit.
     */
    private void styleValue(TextView v, int spBase) {
        v.setTextColor(cText);
        v.setTextSize(TypedValue.COMPLEX_UNIT_SP, DisplayUtils.sp(spBase));
        v.setTypeface(FontCache.getBold(context));
        v.setIncludeFontPadding(false);
        FontCache.applySharpRendering(v);
    }

    /** A large value with a small right-hand unit. */
    private static final class Val {
        /**
         * block stays null for rows made by valueRow() alone; adaptTrip() relies on it being set
         * for the trip values.
         */
        LinearLayout row;  // value + unit
        LinearLayout block; // label + row, when created by bareValue()
        TextView value;
        TextView unit;
        TextView label;

        /**
         * A null or empty unit hides the unit view, so its 6dp margin doesn't leave a gap after
         * the value.
         */
        void set(String valueText, String unitText) {
            value.setText(valueText);
            unit.setText(unitText == null ? "" : unitText);
            unit.setVisibility(unitText == null || unitText.isEmpty() ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * The row's BOTTOM gravity sits the small unit at the foot of the large value, and the unit's
     * 3dp bottom margin lifts it toward the value's baseline.
     */
    private Val valueRow(int spBase) {
        Val v = new Val();
        v.row = new LinearLayout(context);
        v.row.setOrientation(LinearLayout.HORIZONTAL);
        v.row.setGravity(Gravity.BOTTOM);
        v.value = new TextView(context);
        styleValue(v.value, spBase);
        v.row.addView(v.value);
        v.unit = new TextView(context);
        v.unit.setTextColor(cText2);
        v.unit.setTextSize(TypedValue.COMPLEX_UNIT_SP, DisplayUtils.sp(15f));
        v.unit.setTypeface(FontCache.getRegular(context));
        FontCache.applySharpRendering(v.unit);
        LinearLayout.LayoutParams ulp = new LinearLayout.LayoutParams(-2, -2);
        ulp.leftMargin = dp(6);
        ulp.bottomMargin = dp(3);
        v.row.addView(v.unit, ulp);
        return v;
    }

    /** A value row beneath a small label, appended to the parent as one block. */
    private Val bareValue(LinearLayout parent, String labelText, int spBase) {
        Val v = valueRow(spBase);
        v.label = label(labelText, cLabel);
        v.block = new LinearLayout(context);
        v.block.setOrientation(LinearLayout.VERTICAL);
        v.block.addView(v.label, new LinearLayout.LayoutParams(-2, -2));
        LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(-2, -2);
        rlp.topMargin = dp(2);
        v.block.addView(v.row, rlp);
        LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(-1, -2);
        // The first block in a parent gets no top margin, and later ones get 10dp.
        blp.topMargin = parent.getChildCount() > 0 ? dp(10) : 0;
        parent.addView(v.block, blp);
        return v;
    }

    /**
     * Stack the four trip values, or lay them out 2x2 with smaller type when four stacked values
     * don't fit the card's measured height.
     */
    private void adaptTrip() {
        if (tripContent == null || tripDistance == null) return;
        int height = tripContent.getHeight();
        // Before the first layout the height is 0; the layout listener calls adaptTrip() again
        // once the height changes.
        if (height <= 0) return;
        int sp = sparse ? 46 : 34;
        // Label + gap + value line height of one stacked value.
        int unitH = dp(18) + dp(2) + (int) (DisplayUtils.sp(sp) * 1.3f
                        * context.getResources().getDisplayMetrics().scaledDensity);
        // Example: a stacked value of 100 px needs 400 px plus three 10dp gaps; content any
        // shorter switches to 2x2.
        boolean quad = height < (unitH * 4 + dp(10) * 3);                // 4 stacked rows don't fit
        // Same choice as last time with the blocks still attached means nothing to redo;
        // applySparse() flips tripGrid to get past this check.
        if (quad == tripGrid && tripContent.getChildCount() > 0) return; // nothing to change
        tripGrid = quad;
        Val[] vals = {tripDistance, tripRiding, tripTotal, tripStopped};
        // Detach the value blocks so the layout can be rebuilt (stacked <-> 2x2) either way.
        for (Val v : vals) {
            if (v.block.getParent() instanceof ViewGroup) {
                ((ViewGroup) v.block.getParent()).removeView(v.block);
            }
        }
        // Clears the empty row containers left from a previous 2x2 layout.
        tripContent.removeAllViews();   // drops the rows from the previous layout
        // 2x2 cells use 26sp whatever the sparse state, so two values fit side by side.
        int vsp = quad ? 26 : sp;
        for (Val v : vals) {
            v.value.setTextSize(TypedValue.COMPLEX_UNIT_SP, DisplayUtils.sp(vsp));
        }
        if (quad) {
            // Rows pair values 0-1 (distance, riding) and 2-3 (total, stopped).
            for (int r = 0; r < 4; r += 2) {
                LinearLayout row = new LinearLayout(context);
                row.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(-1, -2);
                rlp.topMargin = r == 0 ? 0 : dp(10);
                for (int i = r; i < r + 2; i++) {
                    // Width 0 with weight 1 splits each row evenly between its two values.
                    row.addView(vals[i].block, new LinearLayout.LayoutParams(0, -2, 1f));
                }
                tripContent.addView(row, rlp);
            }
        } else {
            for (Val v : vals) {
                LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(-1, -2);
                slp.topMargin = tripContent.getChildCount() > 0 ? dp(10) : 0;
                tripContent.addView(v.block, slp);
            }
        }
    }

    /** Re-adapt the trip layout whenever the content gets a new height. */
    private void watchTripSpace(LinearLayout host) {
        // The posted adaptTrip() reads the height of this content.
        this.tripContent = host;
        host.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, orr, ob) -> {
            // Only height changes matter; width-only or position-only layout passes are ignored.
            if (b - t == ob - ot) return;
            // Posted so the children are rearranged after this layout pass instead of during it.
            host.post(this::adaptTrip);
        });
    }

    /** Hide the weather detail line when the card is too short for it. */
    private void watchWeatherSpace(LinearLayout content) {
        content.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, orr, ob) -> {
            if (b - t == ob - ot) return;
            content.post(() -> {
                // Without detail text there is nothing to show; refreshWeather() already set it
                // GONE.
                if (weatherExtra == null || weatherExtra.length() == 0) return;
                // 96dp in total: the 64dp icon row, the 10dp detail margin and about 22dp for one
                // detail line.
                int needed = dp(64) + dp(10) + dp(22);   // icon row + detail margin + detail line
                weatherExtra.setVisibility(content.getHeight() < needed ? View.GONE : View.VISIBLE);
            });
        });
    }

    /** The exit pill, shared by both layouts: a compress glyph plus the exit label. */
    private View exitPill(int align) {
        LinearLayout pill = new LinearLayout(context);
        pill.setOrientation(LinearLayout.HORIZONTAL);
        pill.setGravity(Gravity.CENTER);
        GradientDrawable pbg = new GradientDrawable();
        pbg.setColor(cCardInner);
        pbg.setCornerRadius(dp(26));
        pbg.setStroke(Math.max(1, dp(1)), cBorder);
        pill.setBackground(pbg);
        // Uneven side padding, 18dp before the glyph and 22dp after the label.
        pill.setPadding(dp(18), 0, dp(22), 0);
        CompressGlyph glyph = new CompressGlyph(context);
        LinearLayout.LayoutParams glp = new LinearLayout.LayoutParams(dp(20), dp(20));
        glp.rightMargin = dp(10);
        pill.addView(glyph, glp);
        TextView lab = new TextView(context);
        lab.setText(R.string.home_minimal_exit);
        lab.setAllCaps(true);
        lab.setLetterSpacing(0.08f);
        lab.setTextColor(cText);
        lab.setTextSize(TypedValue.COMPLEX_UNIT_SP, DisplayUtils.sp(16f));
        lab.setTypeface(FontCache.getBold(context));
        FontCache.applySharpRendering(lab);
        pill.addView(lab);
        LinearLayout.LayoutParams plp = new LinearLayout.LayoutParams(-2, dp(52));
        plp.gravity = align;
        pill.setLayoutParams(plp);
        // Taps go only to the listener; hiding the page is left to the owner.
        pill.setOnClickListener(v -> { if (listener != null) listener.onExitTap(); });
        DisplayUtils.applyTapFeedback(pill);
        return pill;
    }

    /** Inward corner marks — a "compress" glyph. */
    private final class CompressGlyph extends View {
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();
        CompressGlyph(Context c) {
            super(c);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeCap(Paint.Cap.ROUND);
            p.setStrokeJoin(Paint.Join.ROUND);
        }
        @Override protected void onDraw(Canvas canvas) {
            // Draws in a square of side s from the top-left; e.g. s = 40 px gives a stroke of 3.6
            // px, inner offset 4.8 and outer offset 16.
            float s = Math.min(getWidth(), getHeight());
            p.setStrokeWidth(s * 0.09f);
            p.setColor(cText);
            float i = s * 0.12f, o = s * 0.40f;
            path.reset();
            // Each corner is an L whose bend sits at the point nearer the centre, (o, o) here,
            // with both arms reaching toward the edges.
            path.moveTo(o, i); path.lineTo(o, o); path.lineTo(i, o);   // top-left
            path.moveTo(s - o, i); path.lineTo(s - o, o); path.lineTo(s - i, o);   // top-right
            path.moveTo(o, s - i); path.lineTo(o, s - o); path.lineTo(i, s - o);   // bottom-left
            path.moveTo(s - o, s - i); path.lineTo(s - o, s - o); path.lineTo(s - i, s - o); // bottom-right
            canvas.drawPath(path, p);
        }
    }

    private final class BarView extends View {
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF rect = new RectF();
        private float fraction;

        BarView(Context c) { super(c); }

        void setFraction(float f) {
            fraction = Math.max(0f, Math.min(1f, f));
            invalidate();
        }

        @Override protected void onDraw(Canvas canvas) {
            // A radius of h/2 gives fully rounded ends to both the track and the fill.
            float w = getWidth(), h = getHeight(), r = h / 2f;
            p.setColor(cTrack);
            rect.set(0, 0, w, h);
            canvas.drawRoundRect(rect, r, r, p);
            if (fraction > 0f) {
                // Below 15% remaining the fill switches to the danger colour.
                p.setColor(fraction < 0.15f ? AppTheme.danger() : cAccent);
                // The fill is at least h wide, so a small fraction still draws as a full rounded
                // cap; e.g. w = 300, h = 8 and fraction 0.01 draws 8 px instead of 3.
                rect.set(0, 0, Math.max(h, w * fraction), h);
                canvas.drawRoundRect(rect, r, r, p);
            }
        }
    }

    // =====================================================================
    // Device data — subscribe / refresh
    // =====================================================================

    private void subscribeAll() {
        subscribeTpms();
        subscribeFuel();
        subscribeObd();
    }

    private void unsubscribeAll() {
        unsubscribeTpms();
        unsubscribeFuel();
        unsubscribeObd();
    }

    private void subscribeTpms() {
        if (tpmsSubscribed) return;
        // Without a client or repository nothing is attached and the flag stays false, so a later
        // call can try again.
        if (tpmsClient == null || tpmsClient.getRepository() == null) return;
        tpmsClient.getRepository().addListener(tpmsListener);
        tpmsSubscribed = true;
    }

    private void unsubscribeTpms() {
        if (!tpmsSubscribed) return;
        // The flag is cleared even when the repository is gone, so a later client can subscribe.
        if (tpmsClient != null && tpmsClient.getRepository() != null) {
            tpmsClient.getRepository().removeListener(tpmsListener);
        }
        tpmsSubscribed = false;
    }

    private void subscribeFuel() {
        if (fuelSubscribed) return;
        if (fuelSimulator == null) return;
        fuelSimulator.addListener(fuelListener);
        fuelSubscribed = true;
    }

    private void unsubscribeFuel() {
        if (!fuelSubscribed) return;
        if (fuelSimulator != null) fuelSimulator.removeListener(fuelListener);
        fuelSubscribed = false;
    }

    /**
     * Captured at subscribe time, so unsubscribing removes the listener from the same instance
     * even after obdClient changes.
     */
    private ObdRepository obdRepository;
    private final ObdRepository.Listener obdListener = new ObdRepository.Listener() {
        // Sensor and PID-set changes go through the 500 ms coalescer; onCleared posts an immediate
        // refresh instead.
        @Override public void onSensorUpdated(ObdSensorState s) { scheduleObdRefresh(); }
        @Override public void onSupportedPidsChanged(Set<String> s) { scheduleObdRefresh(); }
        @Override public void onCleared() { mainHandler.post(home_minimal.this::refreshObd); }
    };

    private void subscribeObd() {
        if (obdSubscribed) return;
        if (obdClient == null) return;
        obdRepository = obdClient.getRepository();
        if (obdRepository != null) {
            obdRepository.addListener(obdListener);
        }
        // Marked subscribed even when the repository was null; no listener is then attached until
        // the client changes or hide() and show() run again.
        obdSubscribed = true;
    }

    private void unsubscribeObd() {
        if (!obdSubscribed) return;
        if (obdRepository != null) {
            obdRepository.removeListener(obdListener);
        }
        obdRepository = null;
        obdSubscribed = false;
    }

    /** Coalesce bursts of OBD updates into one refresh. */
    private void scheduleObdRefresh() {
        // Example: ten updates within 500 ms of the first produce a single refresh, 500 ms after
        // that first update.
        if (obdRefreshPending) return;
        obdRefreshPending = true;
        mainHandler.postDelayed(obdRefreshRunnable, 500);
    }

    /**
     * refreshDevices() runs last because it ends in updateColumns(), which needs the visibility
     * set by the other refreshes, weather and media included.
     */
    private void refreshAll() {
        refreshTrip();
        refreshAltitudeHeading();
        refreshWeather();
        refreshMedia();
        refreshDevices();
    }

    private void refreshTrip() {
        // Guard for calls before the trip card exists.
        if (tripDistance == null) return;
        // The split result carries the value first and an optional unit second; a one-element
        // result is shown with no unit.
        String[] dist = UnitUtils.distanceSmartSplit(tripDistanceM / 1000f);
        tripDistance.set(dist[0], dist.length > 1 ? dist[1] : "");
        tripRiding.set(formatTime(tripTravelMs), "");
        tripTotal.set(formatTime(tripTotalMs), "");
        tripStopped.set(formatTime(tripStoppedMs), "");
    }

    /**
     * Examples: 65000 ms gives "1:05", 3725000 ms gives "1:02:05", and zero or negative gives
     * "--:--".
     */
    private static String formatTime(long ms) {
        if (ms <= 0) return "--:--";
        long s = ms / 1000;
        long h = s / 3600;
        long m = (s % 3600) / 60;
        long sec = s % 60;
        return h > 0
                ? String.format(Locale.US, "%d:%02d:%02d", h, m, sec)
                : String.format(Locale.US, "%d:%02d", m, sec);
    }

    private void refreshAltitudeHeading() {
        if (altitudeVal != null) {
            altitudeVal.set(Double.isNaN(altitudeM) ? "--" : UnitUtils.altitude(altitudeM), "");
        }
        if (headingVal != null) {
            if (bearingDeg < 0) {
                headingVal.set("--", ""); headingDegrees.setText(""); headingDegrees.setVisibility(View.GONE);
            } else {
                // Rounding gives 360 for bearings from 359.5 up; % 360 folds that to 0.
                int deg = Math.round(bearingDeg) % 360;
                headingVal.set(MapOverlayManager.bearingToCompass(deg), "");
                headingDegrees.setText(deg + "\u00b0");
                headingDegrees.setVisibility(View.VISIBLE);
            }
        }
    }

    private void refreshTpms() {
        if (tpmsCard == null) return;
        // Needs TPMS added, a client, a non-empty paired list and a repository; otherwise the card
        // hides.
        boolean added = host != null && host.tpmsAdded();
        List<TpmsSensorStore.Paired> paired = tpmsClient != null ? tpmsClient.getPairedSensors() : null;
        if (!added || paired == null || paired.isEmpty() || tpmsClient.getRepository() == null) {
            tpmsCard.setVisibility(View.GONE);
            return;
        }
        UnitUtils u = UnitUtils.getInstance();
        String pressureUnit = u.getPressureUnitLabel();
        long now = System.currentTimeMillis();
        // One tile per paired sensor with a recent reading, up to three per row.
        List<View> rings = new ArrayList<>();
        for (TpmsSensorStore.Paired p : paired) {
            TpmsSensor s = tpmsClient.getRepository().get(p.id);
            // Skips sensors with no reading and readings older than 15 minutes.
            if (s == null || now - s.timestampMs > TPMS_STALE_MS) continue;
            boolean warn = tpmsClient.getAlarmMonitor() != null && tpmsClient.getAlarmMonitor().isAlarmActive(p.id);
            rings.add(tpmsRing(sensorLabel(p), u.formatPressureValueFromBar(s.pressureBar), pressureUnit,
                    UnitUtils.temperature(s.temperatureC), s.batteryMv, warn));
        }
        // All readings stale hides the card, just as having no pairings does.
        if (rings.isEmpty()) { tpmsCard.setVisibility(View.GONE); return; }
        tpmsCard.setVisibility(View.VISIBLE);
        // Tiles are rebuilt from scratch on every refresh.
        tpmsRows.removeAllViews();
        LinearLayout row = null;
        for (int i = 0; i < rings.size(); i++) {
            // Every third tile starts a new row, and other tiles get a divider before them; e.g.
            // four tiles give rows [t0|t1|t2] and [t3].
            if (i % 3 == 0) {
                row = new LinearLayout(context);
                row.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(-1, -2);
                if (i > 0) rlp.topMargin = dp(12);
                tpmsRows.addView(row, rlp);
            } else {
                row.addView(divider());
            }
            row.addView(rings.get(i));
        }
        // Stacks the rows; tpmsRows starts horizontal when the card is built.
        tpmsRows.setOrientation(LinearLayout.VERTICAL);
    }

    /** A thin vertical rule between tires in a row. */
    private View divider() {
        View v = new View(context);
        v.setBackgroundColor(cBorder);
        // Full-height rule at least one pixel wide, inset 4dp top and bottom.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Math.max(1, dp(1)), -1);
        lp.topMargin = dp(4);
        lp.bottomMargin = dp(4);
        v.setLayoutParams(lp);
        return v;
    }

    /**
     * One tire reading: a small position label, the pressure as the main value (red on alarm),
     * a temperature line, and a three-segment battery strip.
     */
    private View tpmsRing(String lab, String pressVal, String pressUnit, String temp, int batteryMv, boolean warn) {
        LinearLayout block = new LinearLayout(context);
        block.setOrientation(LinearLayout.VERTICAL);
        block.setGravity(Gravity.CENTER_HORIZONTAL);
        // Width 0 with weight 1 splits a row evenly among its tiles.
        block.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1f));
        TextView labV = label(lab, cLabel);
        labV.setGravity(Gravity.CENTER);
        labV.setSingleLine(true);
        labV.setEllipsize(TextUtils.TruncateAt.END);
        block.addView(labV);
        Val press = valueRow(32);
        press.row.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        // Only the pressure value turns red on alarm; the label and temperature keep their
        // colours.
        if (warn) press.value.setTextColor(AppTheme.danger());
        press.set(pressVal, pressUnit);
        LinearLayout.LayoutParams pr = new LinearLayout.LayoutParams(-2, -2);
        pr.topMargin = dp(4);
        block.addView(press.row, pr);
        TextView tempV = subText(Gravity.CENTER);
        tempV.setText(temp);
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(-2, -2);
        tlp.topMargin = dp(4);
        tempV.setLayoutParams(tlp);
        block.addView(tempV);

        // Battery strip: 3 segments from 1900 mV, 2 from 1400 mV, otherwise 1.
        LinearLayout strip = new LinearLayout(context);
        strip.setOrientation(LinearLayout.HORIZONTAL);
        // E.g. 2000 mV fills 3 segments in the ok colour, 1500 mV fills 2 in the warn colour, and
        // 1200 mV fills 1 in the danger colour.
        int filled = batteryMv >= 1900 ? 3 : batteryMv >= 1400 ? 2 : 1;
        int color = batteryMv >= 1900 ? AppTheme.ok() : batteryMv >= 1400 ? AppTheme.warn() : AppTheme.danger();
        for (int i = 0; i < 3; i++) {
            View seg = new View(context);
            LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(dp(14), dp(4));
            if (i > 0) slp.leftMargin = dp(3);
            seg.setLayoutParams(slp);
            // Unfilled segments use the track colour.
            seg.setBackgroundColor(i < filled ? color : cTrack);
            strip.addView(seg);
        }
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(-2, -2);
        sp.topMargin = dp(8);
        block.addView(strip, sp);
        return block;
    }

    /**
     * Uses the trimmed label when it isn't blank, otherwise the last four characters of the id,
     * e.g. "A1B2C3D4" gives "C3D4"; shorter ids are shown whole and a null id gives "".
     */
    private static String sensorLabel(TpmsSensorStore.Paired p) {
        if (p.label != null && !p.label.trim().isEmpty()) return p.label.trim();
        String id = p.id != null ? p.id : "";
        return id.length() >= 4 ? id.substring(id.length() - 4) : id;
    }

    private void refreshMedia() {
        if (mediaCard == null) return;
        // Shown only while something with a title is playing.
        boolean show = mediaPlaying && !mediaTitle.isEmpty();
        mediaCard.setVisibility(show ? View.VISIBLE : View.GONE);
        if (!show) return;
        mediaTitleView.setText(mediaTitle);
        mediaArtistView.setText(mediaArtist);
        // The artist line is hidden when empty, so the title sits alone.
        mediaArtistView.setVisibility(mediaArtist.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * Reads the stored weather snapshot; unlike refreshDevices() it doesn't call updateColumns(),
     * so a visibility change reaches the column layout on the next device refresh.
     */
    public void refreshWeather() {
        if (weatherCard == null) return;
        SharedPreferences sp = context.getSharedPreferences(WEATHER_PREFS, Context.MODE_PRIVATE);
        int code = sp.getInt("weather_code", -1);
        // Shown only when both a temperature and a non-negative weather code are stored.
        boolean known = sp.contains("temperature") && code >= 0;
        weatherCard.setVisibility(known ? View.VISIBLE : View.GONE);
        if (!known) return;
        double tempC = sp.getFloat("temperature", 0f);
        boolean isNight = sp.getBoolean("is_night", false);
        UnitUtils u = UnitUtils.getInstance();
        weatherIcon.setCondition(code, isNight);
        // The temperature is converted to the display unit and rounded to a whole number, e.g.
        // 21.6 becomes 22 followed by the unit label.
        weatherTemp.setText(Math.round(u.convertTemperature(tempC)) + u.getTemperatureUnitWithDegree());
        weatherCondition.setText(home_weather_row.conditionText(code));
        // High/low on one line, humidity on the next.
        float hi = sp.getFloat("max_temp", Float.NaN);
        float lo = sp.getFloat("min_temp", Float.NaN);
        int humidity = sp.getInt("humidity", -1);
        StringBuilder line = new StringBuilder();
        // The range line needs both high and low; a humidity of -1 means none was stored.
        if (!Float.isNaN(hi) && !Float.isNaN(lo)) {
            line.append(context.getString(R.string.home_minimal_hi_lo,
                    u.formatTemperature(hi), u.formatTemperature(lo)));
        }
        if (humidity >= 0) {
            if (line.length() > 0) line.append("\n");
            line.append(context.getString(R.string.home_minimal_humidity, humidity));
        }
        weatherExtra.setText(line);
        // With neither range nor humidity the detail line is hidden; watchWeatherSpace() may also
        // hide it on short cards.
        weatherExtra.setVisibility(line.length() == 0 ? View.GONE : View.VISIBLE);
    }

    private void refreshDevices() {
        // All device cards are built together in buildRightCards(), so one null check covers them.
        if (tpmsCard == null) return;
        refreshTpms();
        refreshFuel();
        refreshObd();
        refreshBmw();
        // Runs after every visibility decision above, so the columns match what was just shown or
        // hidden.
        updateColumns();
    }

    private void refreshFuel() {
        if (fuelCard == null) return;
        // Needs the host to report fuel and a simulator to be set.
        boolean added = host != null && host.fuelAdded() && fuelSimulator != null;
        fuelCard.setVisibility(added ? View.VISIBLE : View.GONE);
        if (!added) return;
        // An unconfigured simulator shows "--", an empty bar and the unset caption instead of
        // numbers.
        boolean dialed = fuelSimulator.isConfigured();
        if (!dialed) {
            fuelVal.set("--", ""); fuelBar.setFraction(0f); fuelCaption.setText(R.string.home_minimal_fuel_unset);
            return;
        }
        // Same value-and-unit split as the trip distance.
        String[] dist = UnitUtils.distanceSmartSplit(fuelSimulator.getRemainingKm());
        fuelVal.set(dist[0], dist.length > 1 ? dist[1] : "");
        float fraction = fuelSimulator.getRemainingFraction();
        fuelBar.setFraction(fraction);
        // Caption example: a fraction of 0.42 gives "42% · " followed by the formatted tank
        // capacity distance.
        fuelCaption.setText(Math.round(fraction * 100f) + "% \u00b7 " + UnitUtils.distance(fuelSimulator.getCapacityKm()));
    }

    private void refreshObd() {
        if (obdCard == null) return;
        boolean dongle = host != null && host.obdAdded();
        boolean cable = host != null && host.canCablePresent();
        // A dongle or a cable alone isn't enough; a client must also be set.
        boolean show = (dongle || cable) && obdClient != null;
        obdCard.setVisibility(show ? View.VISIBLE : View.GONE);
        if (!show) return;
        // The dongle's title wins when both sources are present.
        obdTitle.setText(dongle ? R.string.home_minimal_obd2 : R.string.home_minimal_can_cable);
        if (obdConfig == null) obdConfig = new HomeObdConfig(context);
        ObdRepository repo = obdClient.getRepository();
        // One cell per configured sensor from the first five slots, at most four; vehicle speed
        // is skipped because the dial shows it.
        List<String[]> cells = new ArrayList<>();
        // Example: slots holding speed, rpm, coolant, load and intake skip speed and fill all four
        // cells; empty slots are skipped and don't count toward the four.
        for (int i = 0; i < 5 && cells.size() < 4; i++) {
            ObdPid s = obdConfig.getSensor(i);
            if (s == null || "vehicle_speed".equals(s.key)) continue;
            // With no repository every cell shows "--".
            ObdSensorState st = repo != null ? repo.getForDisplay(s.key) : null;
            // Sensors without a displayable reading still get a cell, with "--" and no unit, so
            // the grid keeps its layout.
            boolean has = st != null && st.isDisplayable();
            cells.add(new String[]{ObdOverlayPrefs.shortLabel(s.key),
                    has ? home_obd2_row.formatValue(s, st.value) : "--",
                    has ? home_obd2_row.unitLabel(s) : ""});
        }
        fillGrid(obdGrid, cells);
    }

    private void refreshBmw() {
        if (bmwCard == null) return;
        boolean added = host != null && host.bmwAdded();
        bmwCard.setVisibility(added ? View.VISIBLE : View.GONE);
        if (!added) return;
        // A missing snapshot or a zero timestamp counts as not live.
        boolean live = bmwData != null && bmwData.timestampMs > 0
                && System.currentTimeMillis() - bmwData.timestampMs <= BMW_LIVE_MS;
        bmwStatus.setVisibility(live ? View.GONE : View.VISIBLE);
        if (!live) {
            bmwStatus.setText(R.string.home_minimal_no_data);
            // The empty list clears any rows left from earlier live data.
            fillGrid(bmwGrid, new ArrayList<>());
            return;
        }
        UnitUtils u = UnitUtils.getInstance();
        List<String[]> cells = new ArrayList<>();
        // A gear of 0 or below shows as "N".
        cells.add(new String[]{context.getString(R.string.home_minimal_gear), bmwData.gear <= 0 ? "N" : String.valueOf(bmwData.gear), ""});
        cells.add(new String[]{context.getString(R.string.home_minimal_rpm), String.valueOf(bmwData.rpm), ""});
        cells.add(new String[]{context.getString(R.string.home_minimal_coolant), u.formatTemperatureNumeric(bmwData.engineTemp), u.getTemperatureUnitWithDegree()});
        cells.add(new String[]{context.getString(R.string.home_minimal_ambient), u.formatTemperatureNumeric(bmwData.ambTemp), u.getTemperatureUnitWithDegree()});
        cells.add(new String[]{context.getString(R.string.home_minimal_throttle), String.valueOf(bmwData.tbPosition), "%"});
        // The tyre cell is added only when both front and rear pressures are positive and neither
        // equals 5.1.
        if (bmwData.tpmsFront > 0 && bmwData.tpmsFront != 5.1f && bmwData.tpmsRear > 0 && bmwData.tpmsRear != 5.1f) {
            cells.add(new String[]{context.getString(R.string.home_minimal_tpms),
                    u.formatPressureValueFromBar(bmwData.tpmsFront) + " / " + u.formatPressureValueFromBar(bmwData.tpmsRear),
                    u.getPressureUnitLabel()});
        }
        fillGrid(bmwGrid, cells);
    }

    /** Lay cells ({label, value, unit}) out two per row, each a label over a value. */
    private void fillGrid(LinearLayout host, List<String[]> cells) {
        host.removeAllViews();
        for (int i = 0; i < cells.size(); i += 2) {
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(-1, -2);
            rlp.topMargin = i == 0 ? 0 : dp(10);
            row.setLayoutParams(rlp);
            // Up to two cells per row; e.g. five cells give rows of 2, 2 and 1.
            for (int j = i; j < Math.min(i + 2, cells.size()); j++) {
                String[] cell = cells.get(j);
                LinearLayout cellCol = new LinearLayout(context);
                cellCol.setOrientation(LinearLayout.VERTICAL);
                cellCol.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1f));
                cellCol.addView(label(cell[0], cLabel));
                Val v = valueRow(28);
                v.set(cell[1], cell[2]);
                LinearLayout.LayoutParams vlp = new LinearLayout.LayoutParams(-2, -2);
                vlp.topMargin = dp(2);
                cellCol.addView(v.row, vlp);
                row.addView(cellCol);
            }
            if (row.getChildCount() == 1) {
                // Empty weighted slot keeps a lone cell at half width.
                row.addView(new View(context), new LinearLayout.LayoutParams(0, 1, 1f));
            }
            host.addView(row);
        }
    }

    // =====================================================================
    // Radial speedometer
    // =====================================================================

    private final class RingSpeedView extends FrameLayout {
        private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint digits = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint unit = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF oval = new RectF();
        /**
         * Child view placed by hand in onLayout() inside the ring's open bottom.
         */
        private final SpeedLimitSignView sign;
        private float kmh;
        private int limit = -1;

        RingSpeedView(Context c) {
            super(c);
            // FrameLayout skips onDraw by default, and this turns it back on for the arc and text
            // drawing.
            setWillNotDraw(false);
            track.setStyle(Paint.Style.STROKE);
            track.setStrokeCap(Paint.Cap.ROUND);
            fill.setStyle(Paint.Style.STROKE);
            fill.setStrokeCap(Paint.Cap.ROUND);
            digits.setTypeface(FontCache.getBold(c));
            digits.setTextAlign(Paint.Align.CENTER);
            unit.setTypeface(FontCache.getRegular(c));
            unit.setTextAlign(Paint.Align.CENTER);
            unit.setLetterSpacing(0.18f);
            sign = new SpeedLimitSignView(c);
            // Shows the sign's none state rather than hiding it when no limit is set.
            sign.setShowNoneState(true);
            addView(sign, new LayoutParams(dp(64), dp(64)));   // resized in onLayout
        }

        /**
         * Only a changed limit touches the sign; the redraw always happens, so every speed change
         * is shown.
         */
        void setSpeed(float kmh, int limit) {
            this.kmh = kmh;
            if (this.limit != limit) {
                this.limit = limit;
                if (limit > 0) sign.setSpeedLimit(limit); else sign.clearSpeedLimit();
            }
            invalidate();
        }

        /** Re-render the speed figure and limit sign after a unit-system change. */
        void refreshUnits() {
            sign.refreshUnits();
            invalidate();
        }

        /** Size the limit sign to the dial and centre it horizontally in the ring's bottom gap. */
        @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            int w = right - left, h = bottom - top;
            float s = Math.min(w, h);
            float cx = w / 2f;
            float cy = h / 2f;
            // The sign is 17% of the dial's shorter side; e.g. a 400 px dial gives a 68 px sign.
            int size = Math.round(s * 0.17f);
            LayoutParams lp = (LayoutParams) sign.getLayoutParams();
            // Params are only replaced when the size changes, since setLayoutParams requests
            // another layout.
            if (lp.width != size) {
                lp.width = size;
                lp.height = size;
                sign.setLayoutParams(lp);
            }
            int x = Math.round(cx - size / 2f);
            // The sign's top edge sits 0.95 sign sizes above the dial's bottom edge; e.g. cy 200,
            // s 400 and size 68 give y = 200 + 200 - 64.6, about 335.
            int y = Math.round(cy + s / 2f - size * 0.95f);
            // Measured and laid out directly because this override replaces FrameLayout's own
            // child layout.
            sign.measure(MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY));
            sign.layout(x, y, x + size, y + size);
        }

        /** Orange near the speed limit, red above it; otherwise the given colour. */
        private int ramp(int normal) {
            // No warning colours while stopped or without a limit.
            if (kmh <= 0 || limit <= 0) return normal;
            UnitUtils band = UnitUtils.getInstance();
            // Compares rounded display-unit values so the colour agrees with the figures on
            // screen; e.g. in km/h with a limit of 50 and a margin of 10, 40 to 50 is orange and
            // 51 upward is red.
            int shownSpeed = (int) Math.round(band.convertSpeed(kmh));
            int shownLimit = (int) Math.round(band.convertSpeed(limit));
            // The margin is at least one display unit after conversion.
            int margin = Math.max(1,
                    (int) Math.round(band.convertSpeed(SPEED_LIMIT_WARNING_MARGIN_KMH)));
            if (shownSpeed > shownLimit) return COLOR_OVER_LIMIT;
            if (shownSpeed >= shownLimit - margin) return COLOR_NEAR_LIMIT;
            return normal;
        }

        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            int wi = getWidth(), hi = getHeight();
            if (wi <= 0 || hi <= 0) return;
            float s = Math.min(wi, hi);
            float cx = wi / 2f;
            float cy = hi / 2f;
            // The stroke is 4.5% of the shorter side; subtracting a full stroke from the radius
            // keeps the stroke's outer edge inside the view.
            float stroke = s * 0.045f;
            float radius = s / 2f - stroke;
            oval.set(cx - radius, cy - radius, cx + radius, cy + radius);

            // 270° arc with the gap at the bottom.
            float sweep = 270f;
            // Angles run clockwise from 3 o'clock, so starting at 135° (lower left) and sweeping
            // 270° ends at lower right, leaving the bottom quarter open for the sign.
            float start = 135f;
            track.setStrokeWidth(stroke);
            track.setColor(cTrack);
            fill.setStrokeWidth(stroke);
            fill.setColor(ramp(cAccent));
            canvas.drawArc(oval, start, sweep, false, track);

            // E.g. 80 km/h fills 0.4 of the arc, 108°.
            float frac = Math.max(0f, Math.min(kmh / RING_MAX_KMH, 1f));
            if (frac > 0f) canvas.drawArc(oval, start, sweep * frac, false, fill);

            // Speed digits in the centre, shrunk to fit the width, with the unit label below.
            UnitUtils u = UnitUtils.getInstance();
            String speed = kmh > 0 ? u.formatSpeedValue(kmh) : "0";
            float maxDigit = s * 0.34f;
            digits.setTextSize(maxDigit);
            float maxWidth = s * 0.62f;
            float w = digits.measureText(speed);
            // Scales the text down when it is wider than 62% of the dial; e.g. on a 400 px dial
            // the limit is 248 px, so a 300 px figure is scaled by about 0.83.
            if (w > maxWidth) digits.setTextSize(maxDigit * (maxWidth / w));
            digits.setColor(ramp(cText));
            Paint.FontMetrics dfm = digits.getFontMetrics();
            // Subtracting half of ascent plus descent centres the glyphs vertically on cy, and the
            // 3% offset then lifts them slightly.
            float speedBase = cy - s * 0.03f - (dfm.ascent + dfm.descent) / 2f;
            canvas.drawText(speed, cx, speedBase, digits);

            unit.setTextSize(s * 0.065f);
            unit.setColor(cLabel);
            // The unit label sits 14% of the dial below the digits' baseline, in the smaller unit
            // paint.
            canvas.drawText(u.getSpeedUnit().toUpperCase(Locale.US), cx, speedBase + s * 0.14f, unit);
        }
    }
}
