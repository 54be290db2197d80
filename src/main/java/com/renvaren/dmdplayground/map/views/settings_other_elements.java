/*
 * Builds a scrollable settings panel of toggles and notched sliders for map-follow and Auto Zoom
 * options, keeps the chosen values in its own boolean fields and in a shared AutoZoomTuning
 * object, and reports each change through an OtherElementsListener. buildContent rebuilds the
 * whole view tree from that state: the constructor, applyTheme and a confirmed reset all call it,
 * and it clears the sub-card and dynamic-text lists before refilling them. Each slider is
 * described by a SliderSpec; createSliderCard turns it into a SeekBar whose user moves go through
 * the spec's commit, which writes the tuning and may clamp the notch. Readouts that depend on
 * other cards, such as the curve footer, rung warning, zoom-out footer and band labels, change
 * only when a commit explicitly calls their update methods.
 */
package com.renvaren.dmdplayground.map.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.renvaren.dmdplayground.R;
import com.renvaren.dmdplayground.license.LicenseChecker;
import com.renvaren.dmdplayground.map.MapFollowManager;
import com.renvaren.dmdplayground.profile.ProfileScopedDot;
import com.renvaren.dmdplayground.utils.AppTheme;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.FontCache;
import com.renvaren.dmdplayground.utils.PanelHeaderStyle;
import com.renvaren.dmdplayground.utils.SettingsCard;
import com.renvaren.dmdplayground.utils.Themeable;
import com.renvaren.dmdplayground.utils.ToggleSwitch;
import com.renvaren.dmdplayground.utils.UnitUtils;
import com.renvaren.dmdplayground.utils.ZoomScaleLabels;
import com.renvaren.dmdplayground.views.BottomFadeScrollView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * "Other Map Elements/Controls" settings sub-view.
 * Hosts secondary toggles and sliders for map indicators and controls: Auto Zoom
 * tuning, scale bar, zoom buttons, north-up and 3D behaviour, and the magnetic sensor.
 */
public class settings_other_elements implements Themeable {

	/**
	 * Each value callback fires only after the matching field or tuning entry has been written, so
	 * the argument equals what this view now holds; onAutoZoomResetTapped carries no values
	 * because the reset writes all tuning fields at once.
	 */
	public interface OtherElementsListener {
		void onBackTap();
		void onScaleBarChanged(boolean visible);
		void onHideZoomButtonsChanged(boolean hidden);
		void onSkipFollowPauseNorthChanged(boolean skip);
		void onDisableNorthUpModeChanged(boolean disabled);
		void onDisable3DTravelModeChanged(boolean disabled);
		void onUseMagneticSensorChanged(boolean use);
		void onAutoZoomChanged(boolean enabled);
		void onAutoZoomInDelayChanged(int seconds);
		void onAutoZoomTopSpeedChanged(int kmh);
		void onAutoZoomRestLevelChanged(double level);
		void onAutoZoomSpeedLevelChanged(double level);
		void onAutoTiltRestChanged(float degrees);
		void onAutoTiltSpeedChanged(float degrees);
		void onAutoZoomPauseChanged(int seconds);
		void onTurnPreviewChanged(boolean enabled);
		void onTurnPreviewStartChanged(int meters);
		void onTurnPreviewMaxZoomOutChanged(double zoomOutLevels);
		void onAutoZoomResetTapped();
	}

	private final Context context;
	private final FrameLayout rootLayout;
	/**
	 * Null until setListener is called; every call site checks for null, so changes made before
	 * then are kept locally but never reported.
	 */
	private OtherElementsListener listener;
	/**
	 * Drives the visibility of both sub-card lists; the Auto Zoom toggle and setAutoZoomEnabled
	 * write it, and buildContent reads it when it places the cards.
	 */
	private boolean autoZoomEnabled;
	/**
	 * The caller's object itself is stored, not a copy, so every commit and the reset write
	 * straight into it and the caller sees the new values even without the listener.
	 */
	private final AutoZoomTuning tuning;
	/**
	 * NaN means no current map level was supplied, and the range card then shows no "Use Current"
	 * chips; any other value is turned into a clamped notch for those chips.
	 */
	private final double captureZoomLevel;
	private boolean scaleBarVisible;
	private boolean hideZoomButtons;
	private boolean skipFollowPauseNorth;
	private boolean disableNorthUpMode;
	private boolean disable3DTravelMode;
	private boolean useMagneticSensor;
	/**
	 * Reassigned on every rebuild so that setAutoZoomEnabled always reaches the toggle that is
	 * currently attached.
	 */
	private ToggleSwitch autoZoomToggle;
	/**
	 * These readout views are replaced on each rebuild and stay null until their cards are built,
	 * so the methods that update them return early while they are null.
	 */
	private TextView autoZoomCurveFooter;
	private TextView autoZoomRungWarning;
	private TextView turnPreviewZoomOutFooter;
	/**
	 * Both lists hold the cards of the current tree only; buildContent clears them before
	 * refilling, so toggle handlers never change detached views.
	 */
	private final List<View> autoZoomSubCards = new ArrayList<>();
	private final List<View> turnPreviewSubCards = new ArrayList<>();
	/**
	 * Refresh actions registered by bindDynamicText, one per label whose text depends on the live
	 * tuning; refreshDynamicTexts runs them all in registration order.
	 */
	private final List<Runnable> dynamicTexts = new ArrayList<>();
	/**
	 * Produces a string on demand so that a label can be computed again after the tuning changes,
	 * instead of being fixed when the card is built.
	 */
	private interface LabelSource { String text(); }

	/**
	 * Despite the constant-style names these are reloaded on every rebuild, and all view and icon
	 * builders read them, so loadThemeColors has to run before any of them.
	 */
	private int COLOR_ACCENT;
	private int COLOR_TEXT;
	private int COLOR_TEXT_DIM;
	private int COLOR_BACKGROUND;
	private int COLOR_WARN;

	/**
	 * Each colour is taken from AppTheme.dyn, given a literal value and the matching theme value;
	 * calling this again from buildContent is what makes applyTheme pick up a changed theme.
	 */
	private void loadThemeColors() {
		COLOR_ACCENT = AppTheme.dyn(0xFF00B4FF, AppTheme.accentText());
		COLOR_TEXT = AppTheme.dyn(0xFFFFFFFF, AppTheme.textPrimary());
		COLOR_TEXT_DIM = AppTheme.dyn(0xB3FFFFFF, AppTheme.textSecondary());
		COLOR_BACKGROUND = AppTheme.dyn(0xFF1A1A2A, AppTheme.background());
		COLOR_WARN = AppTheme.dyn(0xFFFFB300, AppTheme.warn());
	}

	/**
	 * The initial flags are copied into fields that the toggles later keep up to date, so a
	 * rebuild shows the latest choices and not the constructor arguments.
	 */
	public settings_other_elements(Context context, boolean initialAutoZoom, AutoZoomTuning initialTuning, double captureZoomLevel, boolean initialScaleBarVisible, boolean initialHideZoomButtons, boolean initialSkipFollowPauseNorth, boolean initialDisableNorthUpMode, boolean initialDisable3DTravelMode, boolean initialUseMagneticSensor) {
		this.context = context;
		this.autoZoomEnabled = initialAutoZoom;
		this.tuning = initialTuning;
		this.captureZoomLevel = captureZoomLevel;
		this.scaleBarVisible = initialScaleBarVisible;
		this.hideZoomButtons = initialHideZoomButtons;
		this.skipFollowPauseNorth = initialSkipFollowPauseNorth;
		this.disableNorthUpMode = initialDisableNorthUpMode;
		this.disable3DTravelMode = initialDisable3DTravelMode;
		this.useMagneticSensor = initialUseMagneticSensor;
		// Fail fast if the tuning bundle was not filled in by the caller.
		if (initialTuning.zoomAtRest <= 0 || initialTuning.turnPreviewStartM <= 0 || initialTuning.topSpeedKmh <= 0) {
			throw new IllegalArgumentException(
				"AutoZoomTuning must be populated"
			);
		}

		// Created once and never replaced: rebuilds only swap its children, so the view handed out
		// by getView stays valid across theme changes and resets.
		rootLayout = new FrameLayout(context);
		rootLayout.setLayoutParams(new FrameLayout.LayoutParams(
			FrameLayout.LayoutParams.MATCH_PARENT,
			FrameLayout.LayoutParams.MATCH_PARENT
		));
		// Must come after rootLayout exists, because buildContent clears and fills it.
		buildContent();
	}

	/**
	 * A theme change is handled by rebuilding everything; the toggles and sliders come back in
	 * their current positions because the fields and the tuning were kept current by the handlers.
	 */
	@Override
	public void applyTheme() {
		buildContent();
	}

	private void buildContent() {
		loadThemeColors();
		// The old tree is dropped entirely; its handlers would still write the same fields, but
		// its views are no longer attached.
		rootLayout.removeAllViews();
		rootLayout.setBackgroundColor(COLOR_BACKGROUND);

		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setLayoutParams(new FrameLayout.LayoutParams(
			FrameLayout.LayoutParams.MATCH_PARENT,
			FrameLayout.LayoutParams.MATCH_PARENT
		));

		layout.addView(createHeader());

		BottomFadeScrollView scroll = new BottomFadeScrollView(context);
		DisplayUtils.styleScrollbar(scroll);
		// A height of 0 with weight 1 lets the scroll area take all the space left under the
		// header, and fill-viewport stretches short content to that height.
		scroll.setLayoutParams(new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT, 0, 1
		));
		scroll.setFillViewport(true);

		LinearLayout content = new LinearLayout(context);
		content.setOrientation(LinearLayout.VERTICAL);
		content.setPadding(DisplayUtils.dp(16), DisplayUtils.dp(8), DisplayUtils.dp(16), DisplayUtils.dp(16));

		autoZoomToggle = new ToggleSwitch(context, autoZoomEnabled);
		// Turn-preview sub-cards are not in autoZoomSubCards, so the loop alone would leave them
		// visible after Auto Zoom is switched off; updateTurnPreviewSubCardVisibility hides them
		// using both flags.
		autoZoomToggle.setOnToggleListener(checked -> {
			autoZoomEnabled = checked;
			for (View card : autoZoomSubCards) {
				card.setVisibility(checked ? View.VISIBLE : View.GONE);
			}
			updateTurnPreviewSubCardVisibility();
			if (listener != null) listener.onAutoZoomChanged(checked);
		});
		content.addView(createToggleRow(
			context.getString(R.string.map_other_elements_auto_zoom),
			context.getString(R.string.map_other_elements_auto_zoom_desc),
			createAutoZoomIcon(),
			autoZoomToggle
		));

		// Sub-controls: only shown when Auto Zoom is on.
		autoZoomSubCards.clear();
		// The clearing must happen before any card is created, because the card builders append to
		// these lists through addAutoZoomSubCard, addTurnPreviewSubCard and bindDynamicText; stale
		// entries would otherwise point at views from the previous tree.
		turnPreviewSubCards.clear();
		dynamicTexts.clear();
		// Cards appear in the order they are added. The top-speed card comes before the range
		// card, which is safe because its commit runs only on user moves, after the range card has
		// set autoZoomCurveFooter.
		addAutoZoomSubCard(content, createAutoZoomDelayCard());
		addAutoZoomSubCard(content, createAutoZoomTopSpeedCard());
		addAutoZoomSubCard(content, createAutoZoomRangeCard());
		addAutoZoomSubCard(content, createAutoTiltRangeCard());
		addAutoZoomSubCard(content, createAutoZoomPauseCard());
		addAutoZoomSubCard(content, createTurnPreviewToggleCard());

		// These two cards are placed right after the turn-preview toggle but tracked only in
		// turnPreviewSubCards, so their visibility needs both Auto Zoom and the turn-preview flag.
		addTurnPreviewSubCard(content, createTurnPreviewDistanceCard());
		addTurnPreviewSubCard(content, createTurnPreviewZoomOutCard());

		// The reset card is an Auto Zoom sub-card, so it is hidden together with the sliders it
		// resets.
		addAutoZoomSubCard(content, createAutoZoomResetCard());

		// This toggle and the ones below follow one pattern: store the new state in the field
		// first, then notify the listener if one is set.
		ToggleSwitch scaleToggle = new ToggleSwitch(context, scaleBarVisible);
		scaleToggle.setOnToggleListener(checked -> {
			scaleBarVisible = checked;
			if (listener != null) listener.onScaleBarChanged(checked);
		});
		content.addView(createToggleRow(
			context.getString(R.string.map_other_elements_show_scale),
			context.getString(R.string.map_other_elements_show_scale_desc),
			createScaleIcon(),
			scaleToggle
		));

		// Hide zoom buttons only makes sense without hardware zoom
		if (!LicenseChecker.hasHardwareZoomButtons()) {
			// When hardware zoom buttons are present no row is built, hideZoomButtons keeps its
			// initial value, and onHideZoomButtonsChanged is never sent.
			ToggleSwitch hideZoomToggle = new ToggleSwitch(context, hideZoomButtons);
			hideZoomToggle.setOnToggleListener(checked -> {
				hideZoomButtons = checked;
				if (listener != null) listener.onHideZoomButtonsChanged(checked);
			});
			content.addView(createToggleRow(
				context.getString(R.string.map_other_elements_hide_zoom_buttons),
				context.getString(R.string.map_other_elements_hide_zoom_buttons_desc),
				createZoomButtonsIcon(),
				hideZoomToggle
			));
		}

		ToggleSwitch skipToggle = new ToggleSwitch(context, skipFollowPauseNorth);
		skipToggle.setOnToggleListener(checked -> {
			skipFollowPauseNorth = checked;
			if (listener != null) listener.onSkipFollowPauseNorthChanged(checked);
		});
		content.addView(createToggleRow(
			context.getString(R.string.map_other_elements_skip_follow_north),
			context.getString(R.string.map_other_elements_skip_follow_north_desc),
			createFollowNorthIcon(),
			skipToggle
		));

		ToggleSwitch disableNorthUpToggle = new ToggleSwitch(context, disableNorthUpMode);
		disableNorthUpToggle.setOnToggleListener(checked -> {
			disableNorthUpMode = checked;
			if (listener != null) listener.onDisableNorthUpModeChanged(checked);
		});
		content.addView(createToggleRow(
			context.getString(R.string.map_other_elements_disable_north_up),
			context.getString(R.string.map_other_elements_disable_north_up_desc),
			createDisableNorthUpIcon(),
			disableNorthUpToggle
		));

		ToggleSwitch disable3DToggle = new ToggleSwitch(context, disable3DTravelMode);
		disable3DToggle.setOnToggleListener(checked -> {
			disable3DTravelMode = checked;
			if (listener != null) listener.onDisable3DTravelModeChanged(checked);
		});
		content.addView(createToggleRow(
			context.getString(R.string.map_other_elements_disable_3d),
			context.getString(R.string.map_other_elements_disable_3d_desc),
			createDisable3DIcon(),
			disable3DToggle
		));

		ToggleSwitch magneticToggle = new ToggleSwitch(context, useMagneticSensor);
		magneticToggle.setOnToggleListener(checked -> {
			useMagneticSensor = checked;
			if (listener != null) listener.onUseMagneticSensorChanged(checked);
		});
		content.addView(createToggleRow(
			context.getString(R.string.map_other_elements_use_magnetic_sensor),
			context.getString(R.string.map_other_elements_use_magnetic_sensor_desc),
			createMagneticSensorIcon(),
			magneticToggle
		));

		scroll.addView(content);
		layout.addView(scroll);

		rootLayout.addView(layout);
		// Runs on every rebuild, after the new tree has been attached to rootLayout.
		ProfileScopedDot.attach(rootLayout);
	}

	private LinearLayout createHeader() {
		LinearLayout header = new LinearLayout(context);
		// The header's look comes entirely from PanelHeaderStyle; the back button only notifies
		// the listener, and this class does not remove or hide itself.
		PanelHeaderStyle.applyTo(header);

		ImageButton backButton = new ImageButton(context);
		backButton.setImageDrawable(DisplayUtils.createBackIconLeft(context));
		PanelHeaderStyle.styleBackButton(backButton);
		backButton.setOnClickListener(v -> {
			if (listener != null) listener.onBackTap();
		});
		header.addView(backButton);

		TextView title = new TextView(context);
		title.setText(R.string.map_other_elements_title);
		title.setTextColor(COLOR_TEXT);
		title.setTextSize(DisplayUtils.sp(18));
		title.setTypeface(getCustomTypeface());
		FontCache.applySharpRendering(title);
		title.setPadding(DisplayUtils.dp(12), 0, 0, 0);
		// Zero width with weight 1 gives the title all the width the back button leaves free.
		title.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		header.addView(title);

		return header;
	}

	private LinearLayout createToggleRow(String title, String desc, Drawable icon, ToggleSwitch toggle) {
		// A thin delegate kept so that every toggle row in this panel is built the same way by
		// SettingsCard.
		return SettingsCard.toggleRow(context, title, desc, icon, toggle);
	}

	/** Delay before Auto Zoom zooms back in; 0 shows as "off". */
	private LinearLayout createAutoZoomDelayCard() {
		// One notch per second, with notch 0 meaning delayMin; for example, with a minimum of 2
		// and a maximum of 10 the bar has 8 notches and notch 3 stands for 5 s. The initial notch
		// is not clamped here, because createSliderCard limits it to the bar's range.
		int delayMin = MapFollowManager.getAutoZoomInDelayMinSeconds();
		int delayMax = MapFollowManager.getAutoZoomInDelayMaxSeconds();
		return createSliderCard(
			context.getString(R.string.map_other_elements_auto_zoom_in_delay),
			context.getString(R.string.map_other_elements_auto_zoom_in_delay_desc),
			new SliderSpec(
				null,
				delayMax - delayMin,
				tuning.inDelayS - delayMin,
				notch -> formatSeconds(delayMin + notch),
				notch -> {
					// The commit returns the notch unchanged, so this slider never snaps its
					// thumb.
					tuning.inDelayS = delayMin + notch;
					if (listener != null) listener.onAutoZoomInDelayChanged(tuning.inDelayS);
					return notch;
				}
			)
		);
	}

	/**
	 * Top speed of the Auto Zoom curve. Changing it moves the speed bands, so the
	 * band labels and the curve readout are refreshed.
	 */
	private LinearLayout createAutoZoomTopSpeedCard() {
		int speedMin = MapFollowManager.getAutoZoomTopSpeedMinKmh();
		int speedMax = MapFollowManager.getAutoZoomTopSpeedMaxKmh();
		int speedStep = MapFollowManager.getAutoZoomTopSpeedStepKmh();
		// Integer division drops any remainder: with a minimum of 60, a maximum of 205 and a step
		// of 10 there are 14 notches, and 205 cannot be selected.
		int speedNotches = (speedMax - speedMin) / speedStep;
		// The stored speed may fall between steps; for example 127 with a minimum of 60 and a step
		// of 10 gives 6.7, which rounds to notch 7, so 130 is shown. The tuning keeps 127 until
		// the user moves the bar, because building a card never commits.
		int initialNotch = Math.max(0,
			Math.min(speedNotches, Math.round((float) (tuning.topSpeedKmh - speedMin) / speedStep)));
		return createSliderCard(
			context.getString(R.string.map_other_elements_auto_zoom_top_speed),
			context.getString(R.string.map_other_elements_auto_zoom_top_speed_desc),
			new SliderSpec(
				null,
				speedNotches,
				initialNotch,
				notch -> UnitUtils.speed(speedMin + notch * speedStep),
				notch -> {
					// The speed bands come from topSpeedKmh, so after the write
					// refreshDynamicTexts rewrites every band-dependent label (range description,
					// "up to" and "above" labels) and updateAutoZoomCurveLine redraws the curve
					// footer and warning.
					tuning.topSpeedKmh = speedMin + speedStep * notch;
					if (listener != null) listener.onAutoZoomTopSpeedChanged(tuning.topSpeedKmh);
					refreshDynamicTexts();
					updateAutoZoomCurveLine();
					return notch;
				}
			)
		);
	}

	/** Seconds Auto Zoom stays paused; 0 shows as "off". */
	private LinearLayout createAutoZoomPauseCard() {
		// The same notch-per-second scheme as the delay card; notch 0 is pauseMin, which
		// formatSeconds shows as "off" when it is zero or below.
		int pauseMin = MapFollowManager.getAutoZoomPauseMinSeconds();
		int pauseMax = MapFollowManager.getAutoZoomPauseMaxSeconds();
		return createSliderCard(
			context.getString(R.string.map_other_elements_auto_zoom_pause),
			context.getString(R.string.map_other_elements_auto_zoom_pause_desc),
			new SliderSpec(
				null,
				pauseMax - pauseMin,
				tuning.pauseS - pauseMin,
				notch -> formatSeconds(pauseMin + notch),
				notch -> {
					tuning.pauseS = pauseMin + notch;
					if (listener != null) listener.onAutoZoomPauseChanged(tuning.pauseS);
					return notch;
				}
			)
		);
	}

	/**
	 * Parent toggle for turn-preview behavior. When off, the two sub-cards below
	 * are hidden.
	 */
	private LinearLayout createTurnPreviewToggleCard() {
		// This toggle is itself an Auto Zoom sub-card; its handler changes only the turn-preview
		// cards, and only when Auto Zoom is also on.
		ToggleSwitch toggle = new ToggleSwitch(context, tuning.turnPreviewOn);
		toggle.setOnToggleListener(checked -> {
			tuning.turnPreviewOn = checked;
			updateTurnPreviewSubCardVisibility();
			if (listener != null) listener.onTurnPreviewChanged(checked);
		});
		return createToggleRow(
			context.getString(R.string.map_other_elements_turn_preview),
			context.getString(R.string.map_other_elements_turn_preview_desc),
			createTurnPreviewIcon(),
			toggle
		);
	}

	private LinearLayout createTurnPreviewDistanceCard() {
		// The description embeds the speed threshold formatted once at build time, so a change of
		// speed unit shows up only after a rebuild.
		int distMin = MapFollowManager.getTurnPreviewStartMinMeters();
		int distMax = MapFollowManager.getTurnPreviewStartMaxMeters();
		int distStep = MapFollowManager.getTurnPreviewStartStepMeters();
		// The notch count is floored and the initial notch rounded, as in the top-speed card; an
		// initial notch out of range is clamped later by createSliderCard.
		int distNotches = (distMax - distMin) / distStep;
		int initialNotch = Math.round((float) (tuning.turnPreviewStartM - distMin) / distStep);
		// The footer is created before the card so that the commit lambda can capture it, and it
		// is added after so that it sits below the bar.
		TextView footer = createCurveFooterText();
		LinearLayout card = createSliderCard(
			context.getString(R.string.map_other_elements_turn_preview_distance),
			context.getString(R.string.map_other_elements_turn_preview_distance_desc,
				UnitUtils.speed(MapFollowManager.getTurnPreviewSpeedThresholdKmh())),
			new SliderSpec(
				null,
				distNotches,
				initialNotch,
				notch -> formatPreviewMeters(distMin + notch * distStep),
				notch -> {
					tuning.turnPreviewStartM = distMin + notch * distStep;
					if (listener != null) listener.onTurnPreviewStartChanged(tuning.turnPreviewStartM);
					updateTurnPreviewDistanceLine(footer);
					return notch;
				}
			)
		);
		// The first fill has to be done here, because the commit, and with it the footer update,
		// runs only on user moves.
		updateTurnPreviewDistanceLine(footer);
		card.addView(footer);
		return card;
	}

	/** Footer showing the effective preview start distance at 100 km/h. */
	private void updateTurnPreviewDistanceLine(TextView footer) {
		// The effective start distance is computed by MapFollowManager from the chosen setting at
		// a fixed 100 km/h, and the label shows that same speed in the active unit.
		int effectiveMeters = MapFollowManager.computeTurnPreviewStartMeters(
			tuning.turnPreviewStartM, 100
		);
		footer.setText(context.getString(
			R.string.map_other_elements_turn_preview_distance_at_speed,
			UnitUtils.speed(100.0),
			formatPreviewMeters(effectiveMeters)
		));
	}

	/**
	 * Max additional zoom-out for the turn preview. The footer shows the effective
	 * zoom-out at the resting and at the top-speed zoom level; 0 means tilt only.
	 */
	private LinearLayout createTurnPreviewZoomOutCard() {
		double outMin = MapFollowManager.getTurnPreviewZoomOutMin();
		double outMax = MapFollowManager.getTurnPreviewZoomOutMax();
		double outStep = MapFollowManager.getTurnPreviewZoomOutStep();
		// Rounding rather than truncating protects the notch count from floating-point error: 0.3
		// / 0.1 evaluates to 2.9999999999999996, which a cast would turn into 2 notches instead of
		// 3.
		int outNotches = (int) Math.round((outMax - outMin) / outStep);
		TextView footer = createCurveFooterText();
		// Kept in a field because the two range-card commits also call
		// updateTurnPreviewZoomOutLine, which reaches this footer through it.
		turnPreviewZoomOutFooter = footer;
		LinearLayout card = createSliderCard(
			context.getString(R.string.map_other_elements_turn_preview_zoom_out),
			context.getString(R.string.map_other_elements_turn_preview_zoom_out_desc),
			new SliderSpec(
				null,
				outNotches,
				(int) Math.round((tuning.turnPreviewMaxZoomOut - outMin) / outStep),
				notch -> formatZoomOutLevels(outMin + notch * outStep),
				notch -> {
					// The stored value is min plus notch times step, so it can carry
					// floating-point residue such as 0.30000000000000004; formatLevels shows one
					// decimal, which hides it.
					tuning.turnPreviewMaxZoomOut = outMin + notch * outStep;
					if (listener != null) listener.onTurnPreviewMaxZoomOutChanged(tuning.turnPreviewMaxZoomOut);
					updateTurnPreviewZoomOutLine();
					return notch;
				}
			)
		);
		// The first fill, for the same reason as in the distance card: commits happen only on user
		// moves.
		updateTurnPreviewZoomOutLine();
		card.addView(footer);
		return card;
	}

	/**
	 * Standalone "Reset Auto Zoom" card. Builds its layout directly rather than
	 * via {@link #createSliderCard}. The first tap arms the button for 3 seconds;
	 * a second tap within that time restores the defaults and rebuilds the view.
	 */
	private LinearLayout createAutoZoomResetCard() {
		LinearLayout card = new LinearLayout(context);
		card.setOrientation(LinearLayout.VERTICAL);
		// Padding, margin, fill and corner radius match the cards made by createSliderCard, so
		// this card looks the same without using that builder.
		card.setPadding(DisplayUtils.dp(14), DisplayUtils.dp(14), DisplayUtils.dp(14), DisplayUtils.dp(14));
		LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT,
			LinearLayout.LayoutParams.WRAP_CONTENT
		);
		cardParams.setMargins(0, 0, 0, DisplayUtils.dp(12));
		card.setLayoutParams(cardParams);
		GradientDrawable bg = new GradientDrawable();
		bg.setColor(AppTheme.dyn(0x1AFFFFFF, AppTheme.surface()));
		bg.setCornerRadius(DisplayUtils.dp(10));
		card.setBackground(bg);

		// Header row: title on the left, button on the right.
		LinearLayout header = new LinearLayout(context);
		header.setOrientation(LinearLayout.HORIZONTAL);
		header.setGravity(Gravity.CENTER_VERTICAL);
		card.addView(header, new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT,
			LinearLayout.LayoutParams.WRAP_CONTENT
		));

		TextView title = new TextView(context);
		title.setText(context.getString(R.string.map_other_elements_auto_zoom_reset));
		title.setTextColor(COLOR_TEXT);
		title.setTextSize(DisplayUtils.sp(16));
		title.setTypeface(FontCache.getBold(context));
		FontCache.applySharpRendering(title);
		LinearLayout.LayoutParams titleLp = new LinearLayout.LayoutParams(
			0, ViewGroup.LayoutParams.WRAP_CONTENT, 1
		);
		header.addView(title, titleLp);

		TextView resetButton = new TextView(context);
		resetButton.setTextSize(DisplayUtils.sp(14));
		resetButton.setTypeface(FontCache.getBold(context));
		FontCache.applySharpRendering(resetButton);
		resetButton.setPadding(DisplayUtils.dp(10), DisplayUtils.dp(4), DisplayUtils.dp(10), DisplayUtils.dp(4));
		styleResetButton(resetButton, false);
		header.addView(resetButton);

		// Description sits below the title row.
		TextView desc = new TextView(context);
		desc.setText(context.getString(R.string.map_other_elements_auto_zoom_reset_desc));
		desc.setTextColor(COLOR_TEXT_DIM);
		desc.setTextSize(DisplayUtils.sp(15));
		desc.setTypeface(FontCache.getRegular(context));
		FontCache.applySharpRendering(desc);
		LinearLayout.LayoutParams descLp = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT,
			LinearLayout.LayoutParams.WRAP_CONTENT
		);
		descLp.setMargins(0, DisplayUtils.dp(4), 0, 0);
		desc.setLayoutParams(descLp);
		card.addView(desc);

		// A one-element array, because lambdas can capture only effectively final locals; it lets
		// the click handler and revertRunnable share a mutable armed flag.
		final boolean[] confirming = {false};
		// The same Runnable instance is posted and later removed, which is what allows
		// removeCallbacks to cancel exactly this pending revert.
		final Runnable revertRunnable = () -> {
			confirming[0] = false;
			styleResetButton(resetButton, false);
		};

		resetButton.setOnClickListener(v -> {
			// While not armed, a tap only changes the button to its confirm look and schedules the
			// revert 3000 ms later; nothing is reset yet.
			if (!confirming[0]) {
				confirming[0] = true;
				styleResetButton(resetButton, true);
				resetButton.postDelayed(revertRunnable, 3000);
				return;
			}

			// Cancels the pending revert so it does not run later against a button that the
			// rebuild below is about to discard.
			resetButton.removeCallbacks(revertRunnable);

			// Every tuning field is replaced with its MapFollowManager default. No per-field
			// callbacks fire, so a listener must read the shared tuning itself after
			// onAutoZoomResetTapped; autoZoomEnabled and the other toggles are left as they are.
			tuning.inDelayS = MapFollowManager.getAutoZoomInDelayDefaultSeconds();
			tuning.topSpeedKmh = MapFollowManager.getAutoZoomTopSpeedDefaultKmh();
			tuning.zoomAtRest = MapFollowManager.getAutoZoomRestDefault();
			tuning.zoomAtSpeed = MapFollowManager.getAutoZoomSpeedDefault();
			tuning.tiltAtRest = MapFollowManager.getAutoTiltRestDefault();
			tuning.tiltAtSpeed = MapFollowManager.getAutoTiltSpeedDefault();
			tuning.pauseS = MapFollowManager.getAutoZoomPauseDefaultSeconds();
			tuning.turnPreviewOn = MapFollowManager.getTurnPreviewEnabledDefault();
			tuning.turnPreviewStartM = MapFollowManager.getTurnPreviewStartDefaultMeters();
			tuning.turnPreviewMaxZoomOut = MapFollowManager.getTurnPreviewMaxZoomOutDefault();

			if (listener != null) listener.onAutoZoomResetTapped();
			// The rebuild recreates every slider from the new tuning values; this card and its
			// armed flag are discarded with the old tree.
			buildContent();
		});

		return card;
	}

	private void styleResetButton(TextView button, boolean confirming) {
		// The confirm state uses fixed literal colours, while the normal state follows the theme
		// through COLOR_ACCENT and AppTheme; a new background drawable is made on each call.
		int textColor = confirming ? 0xFFFF3B30 : COLOR_ACCENT;
		button.setText(context.getString(
			confirming ? R.string.map_other_elements_auto_zoom_reset_confirm
				: R.string.map_other_elements_auto_zoom_reset_button
		));
		button.setTextColor(textColor);

		GradientDrawable bg = new GradientDrawable();
		bg.setColor(confirming ? 0x22FF3B30 : AppTheme.dyn(0x2200B4FF, AppTheme.selectedSurface()));
		bg.setCornerRadius(DisplayUtils.dp(6));
		bg.setStroke(DisplayUtils.dp(1), confirming ? 0x66FF3B30 : AppTheme.dyn(0x6600B4FF, AppTheme.accent()));
		button.setBackground(bg);
	}

	private void updateTurnPreviewZoomOutLine() {
		// Null until the zoom-out card has been built, so an early call does nothing.
		if (turnPreviewZoomOutFooter == null) return;
		// A maximum of zero or below means no zoom-out at all, so the effective-level readout is
		// replaced by the tilt-only line.
		if (tuning.turnPreviewMaxZoomOut <= 0) {
			turnPreviewZoomOutFooter.setText(
				context.getString(R.string.map_other_elements_turn_preview_zoom_out_tilt_only_line));
			return;
		}

		// The effective zoom-out depends on the base zoom level, so it is computed separately for
		// the resting and the top-speed levels; this is why the range-card commits call this
		// method too.
		double restLevels = MapFollowManager.computeTurnPreviewEffectiveZoomOut(
			tuning.turnPreviewMaxZoomOut, tuning.zoomAtRest);
		double speedLevels = MapFollowManager.computeTurnPreviewEffectiveZoomOut(
			tuning.turnPreviewMaxZoomOut, tuning.zoomAtSpeed);
		turnPreviewZoomOutFooter.setText(context.getString(
			R.string.map_other_elements_turn_preview_zoom_out_effective,
			formatLevels(restLevels),
			formatLevels(speedLevels)
		));
	}

	/**
	 * Sets the view's text from {@code source} and registers it so that
	 * {@link #refreshDynamicTexts()} re-reads it later.
	 */
	private void bindDynamicText(TextView view, LabelSource source) {
		// The text is set right away, and the registered action keeps references to both the view
		// and the source, so a later refresh reads the tuning again and rewrites the same view.
		view.setText(source.text());
		dynamicTexts.add(() -> view.setText(source.text()));
	}

	private void refreshDynamicTexts() {
		// Called only from the top-speed commit, the one change that moves the speed bands these
		// labels read.
		for (Runnable update : dynamicTexts) update.run();
	}

	/**
	 * Slider card: bold title row, one-line description below, then one seek bar
	 * per {@link SliderSpec}. A lone spec without a label shows its value in the
	 * title row; labelled specs get their own label/value row above their bar,
	 * with an optional capture chip.
	 */
	private LinearLayout createSliderCard(String title, String description, SliderSpec... specs) {
		// A fixed description: no source is passed, so the description is never refreshed.
		return createSliderCard(title, description, null, specs);
	}

	/** Same, for a description derived from the live tuning. */
	private LinearLayout createSliderCard(String title, LabelSource description, SliderSpec... specs) {
		// When a source is given, the main builder binds the description through bindDynamicText,
		// so the source, not the precomputed string, decides the text.
		return createSliderCard(title, description.text(), description, specs);
	}

	/**
	 * Each spec becomes one SeekBar whose range is 0 to spec.notches; the builder shows the value
	 * and passes user moves to spec.commit, but never calls commit while building, so the tuning
	 * is left unchanged until the user acts.
	 */
	private LinearLayout createSliderCard(String title, String description, LabelSource descriptionSource, SliderSpec... specs) {
		LinearLayout card = new LinearLayout(context);
		card.setOrientation(LinearLayout.VERTICAL);
		card.setPadding(DisplayUtils.dp(14), DisplayUtils.dp(14), DisplayUtils.dp(14), DisplayUtils.dp(14));
		LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT,
			LinearLayout.LayoutParams.WRAP_CONTENT
		);
		cardParams.setMargins(0, 0, 0, DisplayUtils.dp(12));
		card.setLayoutParams(cardParams);
		GradientDrawable bg = new GradientDrawable();
		bg.setColor(AppTheme.dyn(0x1AFFFFFF, AppTheme.surface()));
		bg.setCornerRadius(DisplayUtils.dp(10));
		card.setBackground(bg);

		// Layout row 1: big bold title with the current value right-aligned.
		LinearLayout headerRow = new LinearLayout(context);
		headerRow.setOrientation(LinearLayout.HORIZONTAL);
		headerRow.setGravity(Gravity.CENTER_VERTICAL);
		card.addView(headerRow, new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT,
			LinearLayout.LayoutParams.WRAP_CONTENT
		));

		TextView titleView = new TextView(context);
		titleView.setText(title);
		titleView.setTextColor(COLOR_TEXT);
		titleView.setTextSize(DisplayUtils.sp(16));
		titleView.setTypeface(FontCache.getBold(context));
		FontCache.applySharpRendering(titleView);
		headerRow.addView(titleView, new LinearLayout.LayoutParams(
			0, ViewGroup.LayoutParams.WRAP_CONTENT, 1
		));

		// Single-seekbar cards carry their value in the title row; paired cards
		// keep each value next to its own label further down instead.
		final boolean singleSlider = specs.length == 1 && specs[0].label == null;
		final TextView headerValueText = singleSlider ? createSliderValueText() : null;
		if (headerValueText != null) headerRow.addView(headerValueText);

		// Layout row 2: one-line description under the title.
		TextView descView = new TextView(context);
		if (descriptionSource != null) bindDynamicText(descView, descriptionSource);
		else descView.setText(description);
		descView.setTextColor(COLOR_TEXT_DIM);
		descView.setTextSize(DisplayUtils.sp(15));
		descView.setTypeface(FontCache.getRegular(context));
		FontCache.applySharpRendering(descView);
		LinearLayout.LayoutParams descParams = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT,
			LinearLayout.LayoutParams.WRAP_CONTENT
		);
		descParams.setMargins(0, DisplayUtils.dp(4), 0, DisplayUtils.dp(8));
		descView.setLayoutParams(descParams);
		card.addView(descView);

		for (SliderSpec spec : specs) {
			SeekBar seekBar = new SeekBar(context);

			TextView curValueText;
			if (spec.label == null) {
				// Single-seekbar card: the lone slider's value sits in the title row.
				curValueText = headerValueText;
			} else {
				// Layout row 3+: label and current value on the same line, then the slider.
				LinearLayout valueRow = new LinearLayout(context);
				valueRow.setOrientation(LinearLayout.HORIZONTAL);
				valueRow.setGravity(Gravity.CENTER_VERTICAL);

				TextView specLabel = new TextView(context);
				if (spec.labelSource != null) bindDynamicText(specLabel, spec.labelSource);
				else specLabel.setText(spec.label);
				specLabel.setTextColor(COLOR_TEXT);
				specLabel.setTextSize(DisplayUtils.sp(15));
				specLabel.setTypeface(FontCache.getRegular(context));
				FontCache.applySharpRendering(specLabel);
				valueRow.addView(specLabel, new LinearLayout.LayoutParams(
					0, ViewGroup.LayoutParams.WRAP_CONTENT, 1
				));

				// The chip is added only when both capture values are usable; specs built without
				// them pass null and -1, which fails this test.
				if (spec.captureText != null && spec.captureNotch >= 0) {
					valueRow.addView(createCaptureChip(spec, seekBar));
				}

				curValueText = createSliderValueText();
				valueRow.addView(curValueText);
				card.addView(valueRow, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT
				));
			}

			// The stored setting may lie outside the bar, so the initial notch is clamped to
			// 0..notches: with 14 notches, -3 becomes 0 and 20 becomes 14. The clamped value is
			// shown but not committed.
			int initialNotch = Math.max(0, Math.min(spec.notches, spec.initialNotch));
			curValueText.setText(spec.formatter.format(initialNotch));
			// The maximum is set before the progress so the progress is not first cut to the
			// SeekBar's default maximum; no change listener is attached yet, so these calls do not
			// trigger commit.
			seekBar.setMax(spec.notches);
			seekBar.setProgress(initialNotch);
			// Taller touch target for the bar.
			seekBar.setMinimumHeight(DisplayUtils.dp(48));
			seekBar.setPadding(
				DisplayUtils.dp(4),
				DisplayUtils.dp(8),
				DisplayUtils.dp(4),
				DisplayUtils.dp(8)
			);
			int accent = AppTheme.dyn(0xFF00B4FF, AppTheme.accent());
			seekBar.setThumbTintList(android.content.res.ColorStateList.valueOf(accent));
			seekBar.setProgressTintList(android.content.res.ColorStateList.valueOf(accent));
			seekBar.setProgressBackgroundTintList(
				android.content.res.ColorStateList.valueOf(AppTheme.dyn(0x40FFFFFF, AppTheme.divider()))
			);

			TextView valueText = curValueText;
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar s, int notch, boolean fromUser) {
					// Programmatic moves come from the snap below and from capture chips; both
					// have already committed, so this branch only updates the label.
					if (!fromUser) {
						// Programmatic setProgress: display it, but don't re-enter commit.
						valueText.setText(spec.formatter.format(notch));
						return;
					}
					// Example: the speed slider sits at notch 5 and the user drags the rest slider
					// to 3; the commit applies 5 and returns it, setProgress(5) calls back with
					// fromUser false, and that call writes the label.
					int resolved = spec.commit.commit(notch);
					if (resolved != notch) {
						// Commit clamped the notch — snap the thumb to the clamped value.
						s.setProgress(resolved);
						return;
					}
					valueText.setText(spec.formatter.format(resolved));
				}

				@Override
				public void onStartTrackingTouch(SeekBar s) {}

				@Override
				public void onStopTrackingTouch(SeekBar s) {}
			});

			card.addView(seekBar);
		}

		return card;
	}

	/** Bold accent text showing a slider's current value. */
	private TextView createSliderValueText() {
		// Used both in single-slider title rows and in labelled value rows; its text is always set
		// by createSliderCard.
		TextView valueText = new TextView(context);
		valueText.setTextColor(COLOR_ACCENT);
		valueText.setTextSize(DisplayUtils.sp(16));
		valueText.setTypeface(FontCache.getBold(context));
		FontCache.applySharpRendering(valueText);
		return valueText;
	}

	/**
	 * Small tappable chip to the right of a row's label. One tap commits the
	 * spec's capture notch and moves the thumb to the notch the commit applied.
	 * Same chip shape as the "Reset" button in {@link #createAutoZoomResetCard}.
	 */
	private TextView createCaptureChip(SliderSpec spec, SeekBar seekBar) {
		TextView chip = new TextView(context);
		chip.setText(spec.captureText);
		chip.setTextColor(COLOR_ACCENT);
		chip.setTextSize(DisplayUtils.sp(14));
		chip.setTypeface(FontCache.getBold(context));
		FontCache.applySharpRendering(chip);
		chip.setPadding(DisplayUtils.dp(10), DisplayUtils.dp(4), DisplayUtils.dp(10), DisplayUtils.dp(4));

		GradientDrawable chipBg = new GradientDrawable();
		chipBg.setColor(AppTheme.dyn(0x2200B4FF, AppTheme.selectedSurface()));
		chipBg.setCornerRadius(DisplayUtils.dp(6));
		chipBg.setStroke(DisplayUtils.dp(1), AppTheme.dyn(0x6600B4FF, AppTheme.accent()));
		chip.setBackground(chipBg);

		LinearLayout.LayoutParams chipParams = new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.WRAP_CONTENT,
			ViewGroup.LayoutParams.WRAP_CONTENT
		);
		chipParams.setMargins(0, 0, DisplayUtils.dp(10), 0);
		chip.setLayoutParams(chipParams);

		chip.setOnClickListener(v -> {
			// The commit may clamp the capture notch; the thumb follows what it applied.
			int resolved = spec.commit.commit(spec.captureNotch);
			seekBar.setProgress(resolved);
		});
		return chip;
	}

	private void addAutoZoomSubCard(LinearLayout parent, LinearLayout card) {
		// The initial visibility follows the current flag; later changes come from the Auto Zoom
		// toggle handler walking this list.
		card.setVisibility(autoZoomEnabled ? View.VISIBLE : View.GONE);
		autoZoomSubCards.add(card);
		parent.addView(card);
	}

	/**
	 * Turn-Preview distance/zoom-out cards additionally require the Turn Preview
	 * parent toggle, so they have their own visibility set.
	 */
	private void addTurnPreviewSubCard(LinearLayout parent, LinearLayout card) {
		// Both conditions must hold, the same rule that updateTurnPreviewSubCardVisibility applies
		// when either toggle changes.
		card.setVisibility((autoZoomEnabled && tuning.turnPreviewOn) ? View.VISIBLE : View.GONE);
		turnPreviewSubCards.add(card);
		parent.addView(card);
	}

	/** Keep turn-preview sub-cards synced with Auto Zoom + Turn Preview toggles. */
	private void updateTurnPreviewSubCardVisibility() {
		// Called by both the Auto Zoom and the turn-preview toggle handlers, since either one can
		// change the result.
		boolean show = autoZoomEnabled && tuning.turnPreviewOn;
		for (View card : turnPreviewSubCards) {
			card.setVisibility(show ? View.VISIBLE : View.GONE);
		}
	}

	/** Index of the slider notch whose level equals {@code level} (rounded). */
	private static int zoomNotch(double level) {
		// Not clamped: with a minimum of 10 and a step of 0.5, level 13.2 gives 6.4 and rounds to
		// notch 6, while a level below the minimum gives a negative notch. Callers clamp it or
		// rely on createSliderCard to do so.
		return (int) Math.round((level - MapFollowManager.getAutoZoomLevelMin())
			/ MapFollowManager.getAutoZoomLevelStep());
	}

	/** Formats a slider notch for display. */
	private interface SliderFormatter {
		String format(int value);
	}

	/**
	 * Commits a slider notch into its underlying setting and returns the notch it
	 * actually applied. Cross-field rules may clamp the notch, so the slider moves
	 * the thumb to the returned value.
	 */
	private interface SliderCommit {
		int commit(int notch);
	}

	/**
	 * The label decides the layout (null puts the value in the title row), labelSource makes the
	 * label refreshable, and a captureNotch of -1 or a null captureText means no chip.
	 */
	private static class SliderSpec {
		final String label;
		final LabelSource labelSource;
		final int notches;
		final int initialNotch;
		final SliderFormatter formatter;
		final SliderCommit commit;
		final String captureText;
		final int captureNotch;

		SliderSpec(String label, int notches, int initialNotch, SliderFormatter formatter, SliderCommit commit) {
			// Null and -1 are the no-chip values tested in createSliderCard.
			this(label, notches, initialNotch, formatter, commit, null, -1);
		}

		/**
		 * Spec whose label is a snapshot of {@code labelSource}, re-read whenever
		 * the dynamic texts are refreshed.
		 */
		static SliderSpec dynamic(LabelSource labelSource, int notches, int initialNotch,
								  SliderFormatter formatter, SliderCommit commit) {
			// A dynamic spec with no capture chip; the tilt card uses this form.
			return dynamic(labelSource, notches, initialNotch, formatter, commit, null, -1);
		}

		static SliderSpec dynamic(LabelSource labelSource, int notches, int initialNotch,
								  SliderFormatter formatter, SliderCommit commit,
								  String captureText, int captureNotch) {
			// The label field gets a one-time snapshot, which also gives the spec its own label
			// row; createSliderCard then binds labelSource so that the text can be refreshed
			// later.
			return new SliderSpec(labelSource.text(), notches, initialNotch, formatter, commit,
				captureText, captureNotch, labelSource);
		}

		SliderSpec(String label, int notches, int initialNotch, SliderFormatter formatter, SliderCommit commit,
				   String captureText, int captureNotch) {
			this(label, notches, initialNotch, formatter, commit, captureText, captureNotch, null);
		}

		SliderSpec(String label, int notches, int initialNotch, SliderFormatter formatter, SliderCommit commit,
				   String captureText, int captureNotch, LabelSource labelSource) {
			this.labelSource = labelSource;
			this.label = label;
			this.notches = notches;
			this.initialNotch = initialNotch;
			this.formatter = formatter;
			this.commit = commit;
			this.captureText = captureText;
			this.captureNotch = captureNotch;
		}

	}

	/**
	 * Shared by the delay and the pause cards, so both use the in-delay "off" and value strings;
	 * any value of zero or below shows "off".
	 */
	private String formatSeconds(int v) {
		if (v <= 0) return context.getString(R.string.map_other_elements_auto_zoom_in_delay_off);
		return context.getString(R.string.map_other_elements_auto_zoom_in_delay_value, v);
	}

	/** Shows both the scale label and the numeric zoom level. */
	private String formatZoomScale(double lvl) {
		// The %.1f format uses the default locale, so 13.5 becomes "13,5" in a locale with a
		// decimal comma.
		return context.getString(
			R.string.map_other_elements_auto_zoom_scale_value,
			ZoomScaleLabels.scaleLabel(lvl),
			String.format(java.util.Locale.getDefault(), "%.1f", lvl)
		);
	}

	/** Plain integer speed in the active unit, no unit word. */
	private String speedValueLabel(int kmh) {
		// Before UnitUtils is initialized the raw km/h integer is shown, which matches the km/h
		// fallback unit in speedRangeLabel.
		if (UnitUtils.isInitialized()) {
			return UnitUtils.getInstance().formatSpeedValue(kmh);
		}
		return String.valueOf(kmh);
	}

	/** Speed range in the active unit; falls back to km/h before units are initialized. */
	private String speedRangeLabel(int lowKmh, int highKmh) {
		// The unit word is looked up separately because speedValueLabel returns only the number.
		String unit = UnitUtils.isInitialized() ? UnitUtils.getInstance().getSpeedUnit() : "km/h";
		return context.getString(
			R.string.map_other_elements_auto_zoom_speed_range,
			speedValueLabel(lowKmh), speedValueLabel(highKmh), unit
		);
	}

	/** Speed band boundaries (km/h) for the current top speed. */
	private int[] liveBands() {
		// Callers read indices 0, 1 and 2 of the result, so it is expected to hold at least three
		// boundaries; it changes whenever topSpeedKmh changes.
		return MapFollowManager.getAutoZoomBracketSpeedsKmh(tuning.topSpeedKmh);
	}

	/**
	 * Paired rest/top-speed zoom-level sliders behind Auto Zoom. The resting level
	 * never drops below the top-speed level: a slider moved past the other is
	 * clamped to it. When a capture level is available, each slider gets a
	 * "Use Current" chip.
	 */
	private LinearLayout createAutoZoomRangeCard() {
		double zoomMin = MapFollowManager.getAutoZoomLevelMin();
		double zoomStep = MapFollowManager.getAutoZoomLevelStep();
		// Rounded for the same floating-point reason as the zoom-out card; both zoom sliders share
		// this notch count.
		int zoomNotches = (int) Math.round((MapFollowManager.getAutoZoomLevelMax() - zoomMin) / zoomStep);

		// "Use Current" chips only when a capture level was supplied.
		boolean captureAvailable = !Double.isNaN(captureZoomLevel);
		// The capture level is clamped into the bar so that the chip never commits a notch the
		// slider cannot show.
		int captureNotch = captureAvailable
			? Math.max(0, Math.min(zoomNotches, zoomNotch(captureZoomLevel))) : -1;
		String captureText = captureAvailable
			? context.getString(R.string.map_other_elements_auto_zoom_use_current) : null;

		// A LabelSource rather than a fixed string, so the band numbers in the description follow
		// top-speed changes through refreshDynamicTexts.
		LabelSource rangeComment = () -> {
			int[] bands = liveBands();
			String base = context.getString(
				R.string.map_other_elements_auto_zoom_range_desc_scale,
				speedValueLabel(bands[0]), speedValueLabel(bands[1]),
				UnitUtils.speed(bands[2]));
			return captureAvailable
				? base + " " + context.getString(R.string.map_other_elements_auto_zoom_use_current_desc)
				: base;
		};
		// Both views are created and stored before the sliders so that the commits can reach them;
		// they are appended after the bars, and the update at the end fills them in.
		autoZoomCurveFooter = createCurveFooterText();
		autoZoomRungWarning = createRungWarningText();
		LinearLayout card = createSliderCard(
			context.getString(R.string.map_other_elements_auto_zoom_range),
			rangeComment,
			SliderSpec.dynamic(
				(() -> context.getString(
					R.string.map_other_elements_auto_curve_up_to,
					UnitUtils.speed(liveBands()[0])
				)),
				zoomNotches,
				zoomNotch(tuning.zoomAtRest),
				notch -> formatZoomScale(zoomMin + notch * zoomStep),
				notch -> {
					// Overlap rule: the resting level never drops below the
					// top-speed level — the thumb stops at it.
					notch = Math.max(zoomNotch(tuning.zoomAtSpeed), notch);
					// Example: the speed level sits at notch 4 and the user drags the rest slider
					// to 2; max(4, 2) gives 4, so the rest level becomes min plus 4 steps and the
					// bar snaps back to 4.
					tuning.zoomAtRest = zoomMin + notch * zoomStep;
					if (listener != null) {
						listener.onAutoZoomRestLevelChanged(tuning.zoomAtRest);
					}
					// Both readouts depend on the resting level, so both are refreshed on every
					// accepted move.
					updateAutoZoomCurveLine();
					updateTurnPreviewZoomOutLine();
					return notch;
				},
				captureText, captureNotch
			),
			SliderSpec.dynamic(
				(() -> context.getString(
					R.string.map_other_elements_auto_curve_above,
					UnitUtils.speed(liveBands()[2])
				)),
				zoomNotches,
				zoomNotch(tuning.zoomAtSpeed),
				notch -> formatZoomScale(zoomMin + notch * zoomStep),
				notch -> {
					// Overlap rule reversed — the top-speed level never rises
					// above the resting level.
					notch = Math.min(zoomNotch(tuning.zoomAtRest), notch);
					// Example: the rest level sits at notch 6 and the user drags the speed slider
					// to 9; min(6, 9) gives 6, so the speed level stops at the resting level and
					// the thumb snaps to 6.
					tuning.zoomAtSpeed = zoomMin + notch * zoomStep;
					if (listener != null) {
						listener.onAutoZoomSpeedLevelChanged(tuning.zoomAtSpeed);
					}
					updateAutoZoomCurveLine();
					updateTurnPreviewZoomOutLine();
					return notch;
				},
				captureText, captureNotch
			)
		);
		// The initial fill of the curve footer and warning, since commits run only after user
		// moves.
		updateAutoZoomCurveLine();
		card.addView(autoZoomCurveFooter);
		card.addView(autoZoomRungWarning);
		return card;
	}

	/** Secondary-sized line under a card — the live readout. */
	private TextView createCurveFooterText() {
		TextView view = new TextView(context);
		view.setTextColor(COLOR_TEXT_DIM);
		view.setTextSize(DisplayUtils.sp(15));
		view.setTypeface(FontCache.getRegular(context));
		FontCache.applySharpRendering(view);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(0, DisplayUtils.dp(4), 0, 0);
		view.setLayoutParams(params);
		return view;
	}

	/** Caution line, hidden by default — rest and top-speed levels on one scale-bar rung. */
	private TextView createRungWarningText() {
		TextView view = new TextView(context);
		view.setTextColor(COLOR_WARN);
		view.setTextSize(DisplayUtils.sp(15));
		view.setTypeface(FontCache.getRegular(context));
		FontCache.applySharpRendering(view);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(0, DisplayUtils.dp(6), 0, 0);
		view.setLayoutParams(params);
		view.setVisibility(View.GONE);
		return view;
	}

	/**
	 * Rewrites the range card's curve readout and same-rung warning for the live tuning.
	 * No-op until the card exists.
	 */
	private void updateAutoZoomCurveLine() {
		if (autoZoomCurveFooter == null) return;
		// Reads curve entries 0, 1, last - 1 and last, so the curve is expected to have at least
		// two points; the footer pairs the two speed ranges with the scale labels near each end.
		double[] curve = MapFollowManager.computeZoomCurve(tuning.zoomAtRest, tuning.zoomAtSpeed);
		int[] bands = liveBands();
		int last = curve.length - 1;
		autoZoomCurveFooter.setText(context.getString(
				R.string.map_other_elements_auto_zoom_curve_between,
				speedRangeLabel(bands[0], bands[1]),
				ZoomScaleLabels.scaleLabel(curve[1]),
				speedRangeLabel(bands[1], bands[2]),
				ZoomScaleLabels.scaleLabel(curve[last - 1]),
				ZoomScaleLabels.scaleLabel(curve[last])));

		if (autoZoomRungWarning != null) {
			// The warning appears when the lowest and highest curve points fall on the same
			// scale-bar rung, that is, when the zoom change would not show as a different scale
			// step.
			int lowRung = ZoomScaleLabels.scaleBarRung(curve[0]);
			int highRung = ZoomScaleLabels.scaleBarRung(curve[last]);
			if (lowRung == highRung) {
				autoZoomRungWarning.setText(context.getString(
						R.string.map_other_elements_auto_zoom_same_rung,
						ZoomScaleLabels.scaleLabel(curve[0])));
				autoZoomRungWarning.setVisibility(View.VISIBLE);
			} else {
				autoZoomRungWarning.setVisibility(View.GONE);
			}
		}
	}

	/** Paired tilt-range card (resting + top-speed tilt), one notch per degree. */
	private LinearLayout createAutoTiltRangeCard() {
		// The casts truncate the degree limits, and each notch is one whole degree; unlike the
		// zoom sliders, the two tilt sliders have no overlap rule and move independently.
		int tiltMin = (int) MapFollowManager.getAutoTiltDegMin();
		int tiltMax = (int) MapFollowManager.getAutoTiltDegMax();
		int notches = tiltMax - tiltMin;
		return createSliderCard(
			context.getString(R.string.map_other_elements_auto_tilt_range),
			context.getString(R.string.map_other_elements_auto_tilt_range_desc),
			SliderSpec.dynamic(
				(() -> context.getString(
					R.string.map_other_elements_auto_curve_up_to,
					UnitUtils.speed(liveBands()[0])
				)),
				notches,
				Math.round(tuning.tiltAtRest) - tiltMin,
				notch -> formatDegrees(tiltMin + notch),
				notch -> {
					tuning.tiltAtRest = tiltMin + notch;
					if (listener != null) listener.onAutoTiltRestChanged(tuning.tiltAtRest);
					return notch;
				}
			),
			SliderSpec.dynamic(
				(() -> context.getString(
					R.string.map_other_elements_auto_curve_above,
					UnitUtils.speed(liveBands()[2])
				)),
				notches,
				Math.round(tuning.tiltAtSpeed) - tiltMin,
				notch -> formatDegrees(tiltMin + notch),
				notch -> {
					tuning.tiltAtSpeed = tiltMin + notch;
					if (listener != null) listener.onAutoTiltSpeedChanged(tuning.tiltAtSpeed);
					return notch;
				}
			)
		);
	}

	private String formatDegrees(int deg) {
		// A single string resource formats the whole-degree value shown beside each tilt slider.
		return context.getString(R.string.map_other_elements_auto_tilt_value, deg);
	}

	/** Distance in the active unit, via the shared distance formatter. */
	private String formatPreviewMeters(int meters) {
		// The meters are converted to kilometres before formatting, so 350 is passed as 0.35 and
		// the unit choice is left to UnitUtils.
		return UnitUtils.distanceSmart(meters / 1000.0);
	}

	/** Zoom-out amount, or "tilt only" when the max zoom-out is 0. */
	private String formatZoomOutLevels(double lvl) {
		// The same zero-or-below rule as the footer in updateTurnPreviewZoomOutLine, so the slider
		// value and the footer both say tilt only at zero.
		if (lvl <= 0) return context.getString(R.string.map_other_elements_turn_preview_zoom_out_tilt_only);
		return context.getString(R.string.map_other_elements_turn_preview_zoom_out_value, formatLevels(lvl));
	}

	private static String formatLevels(double lvl) {
		// Default-locale formatting with one decimal, so the decimal separator follows the device
		// locale.
		return String.format(java.util.Locale.getDefault(), "%.1f", lvl);
	}

	/**
	 * Auto Zoom icon: a magnifying glass — accent ring with a handle towards the
	 * bottom-right and a plus sign inside.
	 */
	private Drawable createAutoZoomIcon() {
		// Every icon is a bitmap of about 40 dp drawn once per build with COLOR_ACCENT as it is
		// then, which is why a theme change needs the rebuild to recolour it.
		int size = DisplayUtils.dp(40);
		Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		p.setColor(COLOR_ACCENT);
		p.setStyle(Paint.Style.STROKE);
		p.setStrokeWidth(DisplayUtils.dp(2));
		p.setStrokeCap(Paint.Cap.ROUND);
		p.setStrokeJoin(Paint.Join.ROUND);

		// With a size of 100 px, the ring has radius 26 around (42, 42), and the handle runs from
		// about (60.2, 60.2) to (86, 86).
		float radius = size * 0.26f;
		float cx = size * 0.42f;
		float cy = size * 0.42f;
		canvas.drawCircle(cx, cy, radius, p);

		float handleLen = radius * 0.7f;
		float handleEnd = size * 0.86f;
		canvas.drawLine(cx + handleLen, cy + handleLen, handleEnd, handleEnd, p);

		float crossHalf = radius * 0.5f;
		canvas.drawLine(cx - crossHalf, cy, cx + crossHalf, cy, p);
		canvas.drawLine(cx, cy - crossHalf, cx, cy + crossHalf, p);

		return new android.graphics.drawable.BitmapDrawable(context.getResources(), bitmap);
	}

	/**
	 * Turn-preview icon: a path running up from the bottom and bending right at a
	 * rounded corner onto an arrowhead.
	 */
	private Drawable createTurnPreviewIcon() {
		int size = DisplayUtils.dp(40);
		Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);

		Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
		line.setColor(COLOR_ACCENT);
		line.setStyle(Paint.Style.STROKE);
		line.setStrokeWidth(DisplayUtils.dp(2.5f));
		line.setStrokeCap(Paint.Cap.ROUND);
		line.setStrokeJoin(Paint.Join.ROUND);

		float stemX = size * 0.34f;
		float corner = size * 0.36f;
		// Canvas y grows downward, so the value named top, 0.88 of the size, puts the start of the
		// stem near the bottom edge.
		float top = size * 0.88f;
		float right = size * 0.76f;

		Path stem = new Path();
		stem.moveTo(stemX, top);
		float arcDip = size * 0.12f;
		stem.lineTo(stemX, corner + arcDip);
		// The quadratic curve uses the corner point as its control point, which rounds the bend
		// between the vertical stem and the horizontal run.
		stem.quadTo(stemX, corner, stemX + arcDip, corner);
		stem.lineTo(right, corner);
		canvas.drawPath(stem, line);

		Path arrow = new Path();
		float barb = size * 0.1f;
		// The arrowhead is a chevron whose tip lies 0.02 of the size past the end of the line, so
		// the stroke's round cap does not poke through the point.
		arrow.moveTo(right - barb, corner - barb);
		arrow.lineTo(right + size * 0.02f, corner);
		arrow.lineTo(right - barb, corner + barb);
		canvas.drawPath(arrow, line);

		return new android.graphics.drawable.BitmapDrawable(context.getResources(), bitmap);
	}

	/**
	 * Bitmap icon: a distance-scale ruler — long horizontal rule capped by end ticks, with a
	 * mid tick and two quarter ticks. Stroke-only on a transparent background.
	 */
	private Drawable createScaleIcon() {
		int size = DisplayUtils.dp(40);
		Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);

		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		p.setColor(COLOR_ACCENT);
		p.setStyle(Paint.Style.STROKE);
		p.setStrokeWidth(DisplayUtils.dp(2));
		p.setStrokeCap(Paint.Cap.ROUND);

		// With a size of 100 px the rule runs from 12 to 88 at y 50; the end caps are 30 px tall,
		// the middle tick 21 px, and the quarter ticks at 31 and 69 are 12 px tall.
		float left = size * 0.12f;
		float right = size - left;
		float mid = size / 2f;
		float tickHalf = size * 0.15f;

		// Main horizontal rule
		canvas.drawLine(left, mid, right, mid, p);
		// End caps
		canvas.drawLine(left, mid - tickHalf, left, mid + tickHalf, p);
		canvas.drawLine(right, mid - tickHalf, right, mid + tickHalf, p);
		// Mid tick (taller than the quarter ticks)
		float cx = (left + right) / 2f;
		canvas.drawLine(cx, mid - tickHalf * 0.7f, cx, mid + tickHalf * 0.7f, p);
		// Two quarter ticks
		float q1 = left + (right - left) * 0.25f;
		float q3 = left + (right - left) * 0.75f;
		canvas.drawLine(q1, mid - tickHalf * 0.4f, q1, mid + tickHalf * 0.4f, p);
		canvas.drawLine(q3, mid - tickHalf * 0.4f, q3, mid + tickHalf * 0.4f, p);

		return new android.graphics.drawable.BitmapDrawable(context.getResources(), bitmap);
	}

	/**
	 * Bitmap icon for the "Skip North on Pause" toggle: a filled arrow pointing up
	 * inside a ring.
	 */
	private Drawable createFollowNorthIcon() {
		int size = DisplayUtils.dp(40);
		Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);

		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		p.setColor(COLOR_ACCENT);
		p.setStyle(Paint.Style.STROKE);
		p.setStrokeWidth(DisplayUtils.dp(2));
		p.setStrokeCap(Paint.Cap.ROUND);
		p.setStrokeJoin(Paint.Join.ROUND);

		float cx = size / 2f;
		float cy = size / 2f;
		float r = size * 0.34f;

		// Outer ring
		canvas.drawCircle(cx, cy, r, p);

		// Filled navigation arrow pointing up (north) inside the ring
		Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
		fill.setColor(COLOR_ACCENT);
		fill.setStyle(Paint.Style.FILL);
		Path arrow = new Path();
		// The tip sits 0.62 of the ring radius above the centre and the base a little below it, so
		// the arrow stays inside the ring.
		float tipY = cy - r * 0.62f;
		float baseY = cy + size * 0.05f;
		float halfW = size * 0.13f;
		arrow.moveTo(cx, tipY);
		arrow.lineTo(cx - halfW, baseY);
		arrow.lineTo(cx + halfW, baseY);
		arrow.close();
		canvas.drawPath(arrow, fill);

		return new android.graphics.drawable.BitmapDrawable(context.getResources(), bitmap);
	}

	/**
	 * Bitmap icon for "Disable North-Up Mode": the same ring-and-arrow as the follow-north
	 * icon, struck through with a diagonal red slash.
	 */
	private Drawable createDisableNorthUpIcon() {
		int size = DisplayUtils.dp(40);
		Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);

		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		p.setColor(COLOR_ACCENT);
		p.setStyle(Paint.Style.STROKE);
		p.setStrokeWidth(DisplayUtils.dp(2));
		p.setStrokeCap(Paint.Cap.ROUND);
		p.setStrokeJoin(Paint.Join.ROUND);

		float cx = size / 2f;
		float cy = size / 2f;
		float r = size * 0.34f;

		// Outer ring
		canvas.drawCircle(cx, cy, r, p);

		// Filled navigation arrow pointing up (north) inside the ring
		Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
		fill.setColor(COLOR_ACCENT);
		fill.setStyle(Paint.Style.FILL);
		Path arrow = new Path();
		float tipY = cy - r * 0.62f;
		float baseY = cy + size * 0.05f;
		float halfW = size * 0.13f;
		arrow.moveTo(cx, tipY);
		arrow.lineTo(cx - halfW, baseY);
		arrow.lineTo(cx + halfW, baseY);
		arrow.close();
		canvas.drawPath(arrow, fill);

		// Red diagonal slash — "banned"
		Paint slash = new Paint(Paint.ANTI_ALIAS_FLAG);
		slash.setColor(0xFFFF3B30);
		slash.setStyle(Paint.Style.STROKE);
		slash.setStrokeWidth(DisplayUtils.dp(2.5f));
		slash.setStrokeCap(Paint.Cap.ROUND);
		// The slash ends lie about 0.78 × √2 ≈ 1.10 ring radii from the centre, so it reaches just
		// past the ring on both sides.
		float inset = r * 0.78f;
		canvas.drawLine(cx - inset, cy + inset, cx + inset, cy - inset, slash);

		return new android.graphics.drawable.BitmapDrawable(context.getResources(), bitmap);
	}

	/**
	 * Bitmap icon for "Disable 3D Travel Mode": an accent "3D" wordmark struck through with a
	 * diagonal red slash.
	 */
	private Drawable createDisable3DIcon() {
		int size = DisplayUtils.dp(40);
		Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);

		Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
		text.setColor(COLOR_ACCENT);
		text.setStyle(Paint.Style.FILL);
		text.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
		text.setTextSize(size * 0.48f);
		text.setTextAlign(Paint.Align.CENTER);
		// Ascent is negative and descent positive, so half their sum is the offset from the
		// baseline to the text's vertical centre; subtracting it centres "3D" on the bitmap.
		float baseline = size / 2f - (text.descent() + text.ascent()) / 2f;
		canvas.drawText("3D", size / 2f, baseline, text);

		Paint slash = new Paint(Paint.ANTI_ALIAS_FLAG);
		slash.setColor(0xFFFF3B30);
		slash.setStyle(Paint.Style.STROKE);
		slash.setStrokeWidth(DisplayUtils.dp(2.5f));
		slash.setStrokeCap(Paint.Cap.ROUND);
		float cx = size / 2f;
		float cy = size / 2f;
		// The slash runs from lower left to upper right, crossing the centre of the text.
		float inset = size * 0.32f;
		canvas.drawLine(cx - inset, cy + inset, cx + inset, cy - inset, slash);

		return new android.graphics.drawable.BitmapDrawable(context.getResources(), bitmap);
	}

	/**
	 * Bitmap icon for "Use Magnetic Sensor": a compass — a ring with a red needle half
	 * pointing north and an accent-coloured half pointing south.
	 */
	private Drawable createMagneticSensorIcon() {
		int size = DisplayUtils.dp(40);
		Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);

		Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
		ring.setColor(COLOR_ACCENT);
		ring.setStyle(Paint.Style.STROKE);
		ring.setStrokeWidth(DisplayUtils.dp(2));
		ring.setStrokeCap(Paint.Cap.ROUND);
		ring.setStrokeJoin(Paint.Join.ROUND);

		float cx = size / 2f;
		float cy = size / 2f;
		float r = size * 0.34f;
		canvas.drawCircle(cx, cy, r, ring);

		// Both needle halves share a base line through the centre, and each tip lies 0.74 of the
		// ring radius away from it.
		float needle = r * 0.74f;
		float halfW = size * 0.1f;
		Paint red = new Paint(Paint.ANTI_ALIAS_FLAG);
		red.setColor(0xFFFF3B30);
		red.setStyle(Paint.Style.FILL);
		Path north = new Path();
		north.moveTo(cx, cy - needle);
		north.lineTo(cx - halfW, cy);
		north.lineTo(cx + halfW, cy);
		north.close();
		canvas.drawPath(north, red);

		Paint white = new Paint(Paint.ANTI_ALIAS_FLAG);
		white.setColor(COLOR_ACCENT);
		white.setStyle(Paint.Style.FILL);
		Path south = new Path();
		south.moveTo(cx, cy + needle);
		south.lineTo(cx - halfW, cy);
		south.lineTo(cx + halfW, cy);
		south.close();
		canvas.drawPath(south, white);

		return new android.graphics.drawable.BitmapDrawable(context.getResources(), bitmap);
	}

	/**
	 * Bitmap icon for hide-zoom-buttons: a vertical zoom slider track with +/- signs (transparent background).
	 */
	private Drawable createZoomButtonsIcon() {
		int size = DisplayUtils.dp(40);
		Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);

		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		p.setColor(COLOR_ACCENT);
		p.setStyle(Paint.Style.STROKE);
		p.setStrokeWidth(DisplayUtils.dp(2));
		p.setStrokeCap(Paint.Cap.ROUND);
		p.setStrokeJoin(Paint.Join.ROUND);

		// Vertical track (rounded rect)
		float trackW = size * 0.4f;
		// The track fills 80% of the height, and its corner radius equals half its width, so the
		// ends are fully rounded.
		float trackH = size * 0.8f;
		float trackLeft = size * 0.3f;
		float trackTop = size * 0.1f;
		float rx = trackW / 2;
		canvas.drawRoundRect(new android.graphics.RectF(trackLeft, trackTop, trackLeft + trackW, trackTop + trackH), rx, rx, p);

		// Center line across track
		float midY = trackTop + trackH / 2;
		canvas.drawLine(trackLeft, midY, trackLeft + trackW, midY, p);

		// Zoom-in top knob (+)
		float knobSize = trackW * 0.22f;
		float cx = trackLeft + trackW / 2;
		// The plus sign is centred in the upper half of the track and the minus sign in the lower
		// half, with the middle line between them.
		float topKnobY = trackTop + (midY - trackTop) / 2;
		canvas.drawLine(cx - knobSize, topKnobY, cx + knobSize, topKnobY, p);
		canvas.drawLine(cx, topKnobY - knobSize, cx, topKnobY + knobSize, p);

		// Zoom-out bottom knob (-)
		float botKnobY = midY + (trackTop + trackH - midY) / 2;
		canvas.drawLine(cx - knobSize, botKnobY, cx + knobSize, botKnobY, p);

		return new android.graphics.drawable.BitmapDrawable(context.getResources(), bitmap);
	}

	private Typeface getCustomTypeface() {
		// Used for the header title, so it matches the bold face of the card titles.
		return FontCache.getBold(context);
	}

	public void setListener(OtherElementsListener listener) {
		// May be set or replaced at any time; changes made while it is null stay in the fields and
		// the tuning but are never reported.
		this.listener = listener;
	}

	/**
	 * Sync the auto-zoom toggle when auto zoom is flipped from outside this view.
	 */
	public void setAutoZoomEnabled(boolean enabled) {
		// The field is written first so that a later rebuild uses the new state even if no toggle
		// exists yet.
		this.autoZoomEnabled = enabled;
		if (autoZoomToggle != null) {
			autoZoomToggle.setOn(enabled);
		}
	}

	public View getView() {
		// Always the same FrameLayout, so a host can attach it once and keep it across theme
		// changes and resets.
		return rootLayout;
	}

	/** Bag of Auto Zoom and turn-preview settings, mutated in place by the sliders. */
	public static class AutoZoomTuning {
		/**
		 * The constructor requires topSpeedKmh, zoomAtRest and turnPreviewStartM to be above zero;
		 * the sliders write every other field in place, and the reset card overwrites all of them
		 * with MapFollowManager defaults.
		 */
		public int inDelayS;
		public int topSpeedKmh;
		public double zoomAtRest;
		public double zoomAtSpeed;
		public float tiltAtRest;
		public float tiltAtSpeed;
		public int pauseS;
		public boolean turnPreviewOn;
		public int turnPreviewStartM;
		public double turnPreviewMaxZoomOut;
	}
}
