/*
 * Runs a guided first-run tour as a full-screen overlay that the caller attaches through getView()
 * and begins with start(). Each step is rebuilt from scratch by render(), which asks the host to
 * switch panels, sets the scrim, fills a card and adds an optional bouncing arrow. applyGeometry()
 * then sizes the card and cuts the spotlight hole from the overlay's real size, and it runs again
 * from a layout listener once that size is known. Buttons move through goNext, goBack and
 * skipTour, and every exit goes through finishTour. Unit choices are written to UnitUtils and
 * reported to the host straight away.
 */
package com.renvaren.dmdplayground.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.renvaren.dmdplayground.ModulesManager;
import com.renvaren.dmdplayground.R;
import com.renvaren.dmdplayground.utils.AppTheme;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.FontCache;
import com.renvaren.dmdplayground.utils.UnitUtils;

import java.util.Objects;

/**
 * First-run guided tour of the main interface, shown as a full-screen
 * overlay with a step card, an optional pointing arrow and a spotlight.
 */
public class first_run_tour {

  /**
   * Step indices run from 0 with no gaps. They also serve as progress-dot positions, because
   * addDotsAndSkip highlights dot i when i equals step. goNext and goBack move by one, so the
   * order of these constants is the order of the tour.
   */
  public static final int STEP_UNITS = 0;
  public static final int STEP_MAP = 1;
  public static final int STEP_SECTIONS = 2;
  public static final int STEP_RIGHT_BTNS = 3;
  public static final int STEP_ARROW_UP = 4;
  public static final int STEP_MORE_MAPS = 5;
  public static final int STEP_SPEEDO = 6;
  public static final int STEP_HOME_ROWS = 7;
  public static final int STEP_MAP_TOOLS = 8;
  public static final int STEP_DEVICES = 9;
  public static final int STEP_MANUAL = 10;

  // Optional last step: hub sign-in. Only shown when requested in start();
  // otherwise the tour ends at STEP_MANUAL with the "Finish" button.
  public static final int STEP_HUB = 11;

  /**
   * The unit callbacks fire after the tour has already written the new choice into UnitUtils. The
   * map and hub callbacks fire before the tour advances or closes. onTourFinished comes last,
   * after the overlay has been detached.
   */
  public interface TourHost {
    /** units changed during the tour */
    void onTourSpeedUnitChanged(boolean kmh);
    void onTourDistanceUnitChanged(boolean metric);
    void onTourAltitudeUnitChanged(boolean meters);
    void onTourTemperatureUnitChanged(boolean celsius);
    void onTourPressureUnitChanged(String unit); // "bar" | "psi" | "kpa"
    void onTourTimeFormatChanged(boolean use24h);
    /** user accepted the offered country-map download */
    void onTourDownloadCountry();
    /** user chose to pick a map instead of the country offer */
    void onTourChooseMapLater();
    /** switch the panel section the current step talks about */
    void onTourRequestSection(int section);
    /** user wants to sign in to the hub */
    void onTourOpenHubSignIn();
    void onTourFinished();
  }

  /**
   * The overlay is the root view handed to the caller. Its children are the scrim, the card holder
   * drawn above it, and the arrow wrapper, which render() adds directly to the overlay.
   */
  private final Context context;
  private final TourHost host;
  private final FrameLayout overlay;
  private final ScrimView scrim;
  private final FrameLayout cardHolder;

  private int step = STEP_UNITS;
  /**
   * Ranges over 0..3. goNext and goBack reset it to 0, so the map-tools step always opens on its
   * first row, even when entered backwards from the devices step.
   */
  private int mapToolsLine = 0; // which of the 4 map-tool rows the body highlights
  /** user already had maps when the tour started */
  private boolean hadMapsAtStart;

  /** country-specific map offer (map step); null = generic copy */
  private String offerCountry;
  /**
   * Only shown when offerCountry is also non-null; a size without a country is ignored by
   * buildMapStep.
   */
  private String offerSize;
  /** whether the optional hub step is part of the tour; set once in start() */
  private boolean showHubStep;
  /**
   * Set by any of the map-step buttons. skipTour checks it so the forced map question is not asked
   * again once answered.
   */
  private boolean mapStepDecided = false; // any button on step 1 chosen
  /**
   * Set only by skipTour. While true, Next on the map step finishes the tour instead of going on
   * to STEP_SECTIONS, and the skip link is hidden there.
   */
  private boolean closingAfterMapStep = false; // skipped to step 1 to answer the map question

  private LinearLayout card;
  private View arrowView;

  /**
   * Builds the view tree but renders no step; card stays null until start() runs render(), so an
   * early layout pass makes applyGeometry return at once.
   */
  public first_run_tour(Context context, TourHost host) {
    this.context = context;
    this.host = host;

    overlay = new FrameLayout(context);
    overlay.setClickable(true); // block touches to the panels underneath
    // Raises the overlay above sibling panels with lower elevation, so it draws over them as well
    // as catching their touches.
    overlay.setElevation(DisplayUtils.dp(50));

    scrim = new ScrimView(context);
    overlay.addView(scrim, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

    cardHolder = new FrameLayout(context);
    overlay.addView(cardHolder, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

    // re-apply card width/spotlight whenever the overlay resizes: the overlay
    // may have no size yet when render() runs, so the geometry pass must be
    // redone once real bounds exist
    overlay.addOnLayoutChangeListener((v,l,t,r,b,ol,ot,o_r,ob)->{
      int w=r-l, h=b-t;
      // applyGeometry changes the card's layout params, which triggers another layout. The size
      // check stops that from looping, because a pass with an unchanged size does nothing.
      if(w>0&&h>0&&(w!=lastW||h!=lastH)){
        lastW=w; lastH=h;
        // Posted rather than called inline so the new layout params are applied after the current
        // layout pass has finished.
        overlay.post(this::applyGeometry);
      }
    });
  }

  /**
   * Starting at -1 makes sure the first real positive size always counts as a change.
   */
  private int lastW=-1, lastH=-1;

  public View getView(){ return overlay; }

  /**
   * Sets the map and hub flags, then shows the units step. The overlay must already be attached
   * for geometry to run, otherwise it waits for the layout listener.
   */
  public void start(boolean hadMapsAtStart, boolean showHubStep){
    this.hadMapsAtStart = hadMapsAtStart;
    this.showHubStep = showHubStep;
    step = STEP_UNITS;
    render();
  }

  /**
   * Country-specific map offer (map step). Re-renders only while the map
   * step is showing.
   */
  public void setCountryOffer(String country, String size){
    // A null country switches the map step to the generic text and the "choose map" button. Steps
    // other than the map step pick up the new values the next time they render.
    this.offerCountry=country;
    this.offerSize=size;
    if(step==STEP_MAP) render();
  }

  /** back goes to the previous step or skips the tour; always consumed */
  public boolean handleBack(){
    // On the first step, back acts as skip, which may redirect to the map question instead of
    // closing.
    if(step>STEP_UNITS) goBack(); else skipTour();
    return true;
  }

  /**
   * With the hub step enabled the last index is 11, otherwise 10.
   */
  private int maxStep(){ return showHubStep ? STEP_HUB : STEP_MANUAL; }

  private void goNext(){
    // This case is reached only after skipTour jumped here. For example, a user without maps skips
    // on step 4, picks "Not now" on the map step, and the tour closes instead of resuming at step
    // 2.
    if(step==STEP_MAP && closingAfterMapStep){ finishTour(); return; }
    if(step>=maxStep()){ finishTour(); return; }
    // The sub-row index is reset before rendering because arrowFractionForStep and the map-tools
    // body both read it.
    step++; mapToolsLine=0;
    render();
  }

  private void goBack(){
    // Guards direct calls; handleBack already routes step 0 to skipTour.
    if(step<=STEP_UNITS) return;
    step--; mapToolsLine=0;
    render();
  }

  private void skipTour(){
    // never leave the user without maps unanswered
    if(!hadMapsAtStart && !mapStepDecided && step!=STEP_MAP){
      closingAfterMapStep=true;
      step=STEP_MAP;
      render();
      return;
    }
    finishTour();
  }

  private void finishTour(){
    // The map section is requested on every exit. The overlay is then removed and only after that
    // does the host hear onTourFinished.
    host.onTourRequestSection(ModulesManager.SECTION_MAP);
    // The overlay is removed only when its parent is a ViewGroup; otherwise the host callbacks
    // still fire.
    if(overlay.getParent() instanceof ViewGroup)
      ((ViewGroup)overlay.getParent()).removeView(overlay);
    host.onTourFinished();
  }

  // ================================================================
  // structure: a full-screen scrim (optionally with a spotlight hole)
  // + the card + an optional arrow pointing at the feature.
  // ================================================================
  private void render(){
    // open the section this step talks about
    if(step==STEP_HOME_ROWS) host.onTourRequestSection(ModulesManager.SECTION_HOME);
    else if(step==STEP_MAP_TOOLS) host.onTourRequestSection(ModulesManager.SECTION_MAP);
    else if(step==STEP_DEVICES) host.onTourRequestSection(ModulesManager.SECTION_DEVICES);
    // keep the overlay in front after a section change
    overlay.post(overlay::bringToFront);
    // The whole card is rebuilt on each render, including the map-tools sub-row changes, and the
    // card field is replaced by a new LinearLayout below.
    cardHolder.removeAllViews();
    // The arrow hangs off the overlay, not the card holder, so it has to be removed separately or
    // arrows would pile up across steps.
    if(arrowView!=null){ overlay.removeView(arrowView); arrowView=null; }

    // home-rows step has no spotlight, only a light dim
    if(step==STEP_HOME_ROWS) scrim.set(0x30000000, null);
    else {
      // Steps with an arrow get a darker scrim with no hole here. applyGeometry then sets the hole
      // once the overlay size is known, and steps without an arrow keep the shared dialog scrim.
      Float a0 = arrowFractionForStep();
      if (a0 != null) scrim.set(0x8A000000, null); // geometry pass puts the hole
      else scrim.set(Dialogs.overlayScrimColor(), null);
    }

    // --- card ---
    card = new LinearLayout(context);
    card.setOrientation(LinearLayout.VERTICAL);
    card.setBackground(Dialogs.overlayCardBackground());
    card.setClickable(true); // swallows touches on the card
    card.setPadding(dp(24), dp(20), dp(24), dp(14));

    // Every builder adds its own footer, dots and optional skip link to the card, so the card is
    // complete before it is attached.
    switch(step){
      case STEP_UNITS:        buildUnitsStep(); break;
      case STEP_MAP:          buildMapStep(); break;
      case STEP_SECTIONS:     buildTextStep(R.string.tour_sections_title,
                                isLandscape()?R.string.tour_sections_body
                                             :R.string.tour_sections_body_portrait); break;
      case STEP_RIGHT_BTNS:   buildTextStep(R.string.tour_right_btns_title, R.string.tour_right_btns_body); break;
      case STEP_ARROW_UP:     buildTextStep(R.string.tour_arrow_up_title, R.string.tour_arrow_up_body); break;
      case STEP_MORE_MAPS:    buildTextStep(R.string.tour_more_maps_title, R.string.tour_more_maps_body); break;
      case STEP_SPEEDO:       buildTextStep(R.string.tour_speedo_title, R.string.tour_speedo_body); break;
      case STEP_HOME_ROWS:    buildTextStep(R.string.tour_home_rows_title, R.string.tour_home_rows_body); break;
      case STEP_MAP_TOOLS:    buildMapToolsStep(); break;
      case STEP_DEVICES:      buildTextStep(R.string.tour_devices_title, R.string.tour_devices_body); break;
      case STEP_MANUAL:       buildManualStep(); break;
      case STEP_HUB:          buildHubStep(); break;
    }

    // card width is set in applyGeometry from the overlay width; height
    // wraps the content
    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
    // The width starts at 0 and is set only by applyGeometry. If the overlay is not measured yet,
    // the card stays zero-wide until the layout listener reruns the geometry.
    cardHolder.addView(card, lp);
    // The arrow must exist before applyGeometry, so that its horizontal margin is set in the same
    // pass as the card.
    addArrowForStep();
    applyGeometry();
  }

  /**
   * Sizes and places the card, positions the arrow over its target and
   * cuts the spotlight hole along the bottom edge.
   */
  private void applyGeometry(){
    // Returns early before start() and while the overlay still has no size; the layout listener
    // calls again later.
    if(card==null) return;
    int W=overlay.getWidth(), H=overlay.getHeight();
    if(W<=0||H<=0) return;
    boolean landscape=context.getResources().getConfiguration().orientation
        ==android.content.res.Configuration.ORIENTATION_LANDSCAPE;
    FrameLayout.LayoutParams clp=(FrameLayout.LayoutParams)card.getLayoutParams();
    Float a=arrowFractionForStep();
    // Example: a 1080 px wide portrait overlay gives a card of (int)(1080*0.88) = 950 px, and a
    // 2400 px landscape overlay gives 1104 px.
    clp.width = (int)(W*(landscape? 0.46f : 0.88f));
    // In landscape the card is short enough to sit at the top, leaving the bottom arrow and
    // spotlight uncovered; otherwise it is centred.
    if(a!=null && landscape){
      // landscape with an arrow: card at the top, away from the arrow
      clp.gravity=Gravity.TOP|Gravity.CENTER_HORIZONTAL;
      clp.topMargin=dp(12);
    } else {
      clp.gravity=Gravity.CENTER;
      clp.topMargin=0;
    }
    card.setLayoutParams(clp);
    if(arrowView!=null && a!=null){
      FrameLayout.LayoutParams alp=(FrameLayout.LayoutParams)arrowView.getLayoutParams();
      int aw=dp(150);
      // The arrow is centred on the target, then clamped 4 dp inside the edges. At density 2 with
      // W=1080 and a=0.955, cx = 1031-150 = 881, clamped to 1080-300-8 = 772, so the arrow sits at
      // the right edge and is not centred.
      int cx=(int)(a*W)-aw/2;
      alp.leftMargin=Math.max(dp(4),Math.min(cx,W-aw-dp(4)));
      arrowView.setLayoutParams(alp);
    }
    if(a!=null){
      // spotlight the strip along the bottom edge under the arrow
      int n=step;
      // Portrait sections step: the hole sits a fixed 40 dp from the left (56 dp on tablets) and
      // is 104 dp tall instead of 66. The arrow still follows the fraction.
      boolean midMap=n==STEP_SECTIONS && !landscape; // portrait sections step: taller hole near the left edge
      boolean tablet=DisplayUtils.isInitialized()
          && DisplayUtils.getInstance().isTablet();
      float cx;
      if(midMap)       cx=dp(tablet?56:40);
      else cx=a*W;
      int w=dp(spotlightWidthDp());
      // Example at density 2, speedometer step, W=1080, H=2000: cx=540 and w=440, so the hole is
      // (320, 1868, 760, 2000). The left and right edges are clamped to the screen.
      RectF hole=new RectF(Math.max(0,cx-w/2f),H-dp(midMap?104:66),
          Math.min(W,cx+w/2f),H);
      // This replaces the hole-less scrim render() set, so the spotlight appears only after a pass
      // with real bounds.
      scrim.set(0x8A000000, hole);
    }
  }

  private boolean isLandscape(){
    return context.getResources().getConfiguration().orientation
        ==android.content.res.Configuration.ORIENTATION_LANDSCAPE;
  }

  /**
   * Widths are in dp and are read only when the step has an arrow fraction, so they size the
   * spotlight strip centred under the arrow.
   */
  private int spotlightWidthDp(){
    switch(step){
      case STEP_SECTIONS:     return isLandscape() ? 330 : 100;
      case STEP_RIGHT_BTNS:   return isLandscape() ? 230 : 260;
      case STEP_ARROW_UP:     return 80;
      case STEP_MAP_TOOLS:    return 70;
      case STEP_SPEEDO:       return 220;
      case STEP_DEVICES:      return 80;
      default:                return 160;
    }
  }

  /** x fraction of the screen to point at for this step's feature; null = no arrow. */
  private Float arrowFractionForStep(){
    boolean land = isLandscape();
    switch(step){
      case STEP_SECTIONS:
        return land ? 0.160f : 0.160f;
      case STEP_RIGHT_BTNS:
        return land ? 0.800f : 0.520f;
      case STEP_ARROW_UP:
        return land ? 0.955f : 0.955f;
      case STEP_SPEEDO:
        return 0.5f;
      case STEP_MAP_TOOLS:
        // In landscape every map-tools row returns from this inner switch, so the portrait switch
        // below runs only in portrait. Rows move the arrow rightward as mapToolsLine grows.
        if(land) switch(mapToolsLine){
          case 1: return 0.771f;
          case 2: return 0.830f;
          case 3: return 0.890f;
          default: return 0.712f;
        }
        switch(mapToolsLine){
          case 1: return 0.440f;
          case 2: return 0.600f;
          case 3: return 0.770f;
          default: return 0.270f;
        }
      case STEP_DEVICES:
        return land ? 0.885f : 0.790f;
      default:
        return null;
    }
  }

  /**
   * Builds a 150 dp wide column with a label above a 30 dp arrow, anchored bottom-start 72 dp
   * above the bottom edge. Its left margin is filled in later by applyGeometry.
   */
  private void addArrowForStep(){
    Float af = arrowFractionForStep();
    if(af == null) return;
    LinearLayout wrap = new LinearLayout(context);
    wrap.setOrientation(LinearLayout.VERTICAL);
    wrap.setGravity(Gravity.CENTER_HORIZONTAL);
    TextView label = new TextView(context);
    label.setText(arrowLabelForStep());
    label.setTextColor(AppTheme.accentText());
    label.setTextSize(DisplayUtils.sp(15f));
    label.setTypeface(FontCache.getBold(context));
    FontCache.applySharpRendering(label);
    label.setGravity(Gravity.CENTER);
    wrap.addView(label);
    final android.widget.ImageView av = new android.widget.ImageView(context);
    av.setImageDrawable(createDownArrow(dp(30)));
    LinearLayout.LayoutParams aparams = new LinearLayout.LayoutParams(dp(30), dp(30));
    aparams.gravity = Gravity.CENTER_HORIZONTAL;
    av.setLayoutParams(aparams);
    wrap.addView(av);
    // bounce the arrow while it stays attached
    av.animate().translationY(dp(5)).setDuration(500).withEndAction(new Runnable() {
      @Override public void run() {
        av.animate().translationY(0).setDuration(500).withEndAction(() -> {
          if (av.isAttachedToWindow())
            av.animate().translationY(dp(5)).setDuration(500).withEndAction(this).start();
        }).start();
      }
    }).start();
    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(dp(150), ViewGroup.LayoutParams.WRAP_CONTENT);
    lp.gravity = Gravity.BOTTOM | Gravity.START;
    lp.bottomMargin = dp(72);
    overlay.addView(wrap, lp);
    arrowView = wrap;
  }

  private String arrowLabelForStep(){
    switch(step){
      case STEP_SECTIONS:     return context.getString(R.string.tour_arrow_sections);
      case STEP_RIGHT_BTNS:   return context.getString(R.string.tour_arrow_tools);
      case STEP_ARROW_UP:     return context.getString(R.string.tour_arrow_quick_menu);
      case STEP_SPEEDO:       return context.getString(R.string.tour_arrow_trip);
      case STEP_MAP_TOOLS:
        // Labels follow the same row order as the map-tools body: quick actions, search, GPX, then
        // the shortcut for row 3.
        switch(mapToolsLine){
          case 0: return context.getString(R.string.quick_actions_title);
          case 1: return context.getString(R.string.tour_arrow_search);
          case 2: return context.getString(R.string.tour_arrow_gpx);
          default: return context.getString(R.string.tour_map_tools_shortcut);
        }
      case STEP_DEVICES:      return context.getString(R.string.tour_arrow_add_device);
      default:                return "";
    }
  }

  // ================================================================
  // step contents
  // ================================================================
  private void addTitle(int titleRes){
    // Appends to the current card, so it must run after render() has created the new card.
    TextView t = new TextView(context);
    t.setText(titleRes);
    t.setTextColor(AppTheme.textPrimary());
    t.setTextSize(DisplayUtils.sp(19f));
    t.setTypeface(FontCache.getBold(context));
    FontCache.applySharpRendering(t);
    card.addView(t);
  }

  /**
   * Returns the view so callers can restyle it, as the map size line and the manual link do.
   */
  private TextView addBody(CharSequence text){
    TextView tv = new TextView(context);
    tv.setText(text);
    tv.setTextColor(AppTheme.dyn(0xFFD5DCE8, AppTheme.textSecondary()));
    tv.setTextSize(DisplayUtils.sp(15f));
    tv.setTypeface(FontCache.getRegular(context));
    FontCache.applySharpRendering(tv);
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    lp.setMargins(0, dp(6), 0, 0);
    tv.setLayoutParams(lp);
    card.addView(tv);
    return tv;
  }

  /**
   * Used for the plain steps: a title, a body and a Back/Next footer.
   */
  private void buildTextStep(int titleRes, int bodyRes){
    addTitle(titleRes);
    addBody(context.getString(bodyRes));
    addFooter(true, context.getString(R.string.tour_next));
  }

  private void buildUnitsStep(){
    // As the first step it gets a Skip button instead of Back, and the skip link under the dots is
    // hidden.
    addTitle(R.string.tour_units_title);
    addBody(context.getString(R.string.tour_units_body));
    // scrollable so the unit rows fit on short screens
    ScrollView scroll = new ScrollView(context);
    DisplayUtils.styleScrollbar(scroll);
    LinearLayout rows = new LinearLayout(context);
    rows.setOrientation(LinearLayout.VERTICAL);
    // Each row starts on the value read from UnitUtils. Index 0 always means the first option, so
    // pick==0 maps to the metric, Celsius or 24 h setting.
    UnitUtils u = UnitUtils.getInstance();
    // Speed: km/h | mph
    rows.addView(unitRow(R.string.tour_unit_speed, new String[]{"km/h","mph"},
        u.isSpeedMetric()?0:1, pick -> {
          UnitUtils.getInstance().setSpeedUnit(pick==0);
          host.onTourSpeedUnitChanged(pick==0);
        }));
    // Distance: km | mi
    rows.addView(unitRow(R.string.tour_unit_distance, new String[]{"km","mi"},
        u.isMetric()?0:1, pick -> {
          UnitUtils.getInstance().setUseMetric(pick==0);
          host.onTourDistanceUnitChanged(pick==0);
        }));
    // Altitude: m | ft
    rows.addView(unitRow(R.string.tour_unit_altitude, new String[]{"m","ft"},
        u.isAltitudeMetric()?0:1, pick -> {
          UnitUtils.getInstance().setAltitudeUnit(pick==0);
          host.onTourAltitudeUnitChanged(pick==0);
        }));
    // Temperature: °C | °F
    rows.addView(unitRow(R.string.tour_unit_temperature, new String[]{"\u00B0C","\u00B0F"},
        u.isCelsius()?0:1, pick -> {
          UnitUtils.getInstance().setUseCelsius(pick==0);
          host.onTourTemperatureUnitChanged(pick==0);
        }));
    // Pressure: bar | psi | kpa
    String pu = u.getPressureUnit();
    // A stored "PSI" gives index 1 because the match ignores case. Any other value, including
    // null, falls back to index 0, bar.
    int pIdx = "psi".equalsIgnoreCase(pu)?1 : "kpa".equalsIgnoreCase(pu)?2 : 0;
    rows.addView(unitRow(R.string.tour_unit_pressure, new String[]{"bar","psi","kPa"},
        pIdx, pick -> {
          // Maps back to the lowercase keys, so the "kPa" cell stores "kpa".
          String np = pick==1?"psi" : pick==2?"kpa" : "bar";
          UnitUtils.getInstance().setPressureUnit(np);
          host.onTourPressureUnitChanged(np);
        }));
    // Time: 24h | 12h
    rows.addView(unitRow(R.string.tour_unit_time, new String[]{"24h","12h"},
        u.is24h()?0:1, pick -> {
          UnitUtils.getInstance().setUse24h(pick==0);
          host.onTourTimeFormatChanged(pick==0);
        }));
    // The rows sit in a ScrollView so the card can be shorter than all six rows on small screens.
    scroll.addView(rows);
    LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
    slp.setMargins(0, dp(6), 0, 0);
    scroll.setLayoutParams(slp);
    card.addView(scroll);
    addFooter(false, context.getString(R.string.tour_next));
  }

  /**
   * One unit row with a segmented choice: name | [ A | B | ... ]. Selection is
   * highlighted in the app accent and reported via onPick(index).
   */
  private interface SegPick { void onPick(int i); }

  /**
   * The label takes the spare width through weight 1, and the segmented cells keep their own
   * minimum size on the right.
   */
  private LinearLayout unitRow(int labelRes, String[] options, int selected, SegPick onPick){
    LinearLayout row = new LinearLayout(context);
    row.setOrientation(LinearLayout.HORIZONTAL);
    row.setGravity(Gravity.CENTER_VERTICAL);
    row.setMinimumHeight(dp(46));
    row.setPadding(0, dp(4), 0, dp(4));

    TextView label = new TextView(context);
    label.setText(labelRes);
    label.setTextColor(AppTheme.textPrimary());
    label.setTextSize(DisplayUtils.sp(15f));
    label.setTypeface(FontCache.getRegular(context));
    FontCache.applySharpRendering(label);
    label.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
    row.addView(label);

    LinearLayout seg = new LinearLayout(context);
    seg.setOrientation(LinearLayout.HORIZONTAL);
    GradientDrawable segBg = new GradientDrawable();
    segBg.setCornerRadius(dp(10));
    segBg.setStroke(dp(1), AppTheme.dyn(0xFF3A465F, 0xFFB9C2D0));
    seg.setBackground(segBg);

    // Held in a one-element array so the click lambdas can update the shared selection.
    final int[] sel = {selected};
    final TextView[] cells = new TextView[options.length];
    for(int i=0;i<options.length;i++){
      final int idx = i;
      TextView cell = new TextView(context);
      cell.setText(options[i]);
      cell.setTextSize(DisplayUtils.sp(14f));
      cell.setTypeface(FontCache.getBold(context));
      FontCache.applySharpRendering(cell);
      cell.setGravity(Gravity.CENTER);
      cell.setMinWidth(dp(56));
      cell.setMinHeight(dp(40));
      cell.setPadding(dp(12), 0, dp(12), 0);
      cell.setOnClickListener(v -> {
        // Tapping the already selected cell does nothing, so the host is not called for a
        // non-change.
        if(sel[0]==idx) return;
        sel[0]=idx;
        // All cells are restyled, so exactly one shows the accent background after each pick.
        for(int k=0;k<cells.length;k++) styleSegCell(cells[k], k==idx);
        onPick.onPick(idx);
      });
      DisplayUtils.applyTapFeedback(cell);
      cells[i]=cell;
      seg.addView(cell);
    }
    // Sets the initial look; an out-of-range selected index leaves every cell unhighlighted.
    for(int i=0;i<cells.length;i++) styleSegCell(cells[i], i==selected);
    row.addView(seg);
    return row;
  }

  private void styleSegCell(TextView cell, boolean selected){
    if(selected){
      GradientDrawable bg = new GradientDrawable();
      bg.setColor(AppTheme.accent());
      bg.setCornerRadius(dp(9));
      cell.setBackground(bg);
      cell.setTextColor(AppTheme.onDarkText());
    } else {
      cell.setBackground(null);
      cell.setTextColor(AppTheme.dyn(0xFFAEB9CC, AppTheme.textSecondary()));
    }
  }

  /**
   * This step has no Back button; only hardware back through handleBack leaves it backwards. Both
   * buttons mark the question answered before moving on, so goNext can close the tour in closing
   * mode.
   */
  private void buildMapStep(){
    addTitle(R.string.tour_map_title);
    if(offerCountry != null){
      addBody(context.getString(R.string.tour_map_body, offerCountry));
      if(offerSize != null){
        TextView sizeView = addBody(context.getString(R.string.tour_map_size, offerSize));
        sizeView.setTextColor(AppTheme.textSecondary());
        sizeView.setTextSize(DisplayUtils.sp(15f));
      }
    } else {
      addBody(context.getString(R.string.tour_map_body_generic));
    }

    LinearLayout btns = footerRow();
    btns.addView(ghostButton(context.getString(R.string.tour_not_now), v -> {
      mapStepDecided = true;
      goNext();
    }));
    if(offerCountry != null){
      // The download button carries the country name and a fixed green fill instead of the accent
      // colour.
      btns.addView(solidButton(context.getString(R.string.tour_download_country, offerCountry),
          0xFF4CAF50, v -> {
        mapStepDecided = true;
        host.onTourDownloadCountry();
        goNext();
      }));
    } else {
      btns.addView(solidButton(context.getString(R.string.tour_choose_map),
          AppTheme.accent(), v -> {
        mapStepDecided = true;
        host.onTourChooseMapLater();
        goNext();
      }));
    }
    card.addView(btns);
    addDotsAndSkip();
  }

  /**
   * One step index holds four sub-steps. Next walks mapToolsLine from 0 to 3 and then calls
   * goNext, and Back walks it down and then calls goBack. Each change re-renders, which moves the
   * arrow, the spotlight and the bold row.
   */
  private void buildMapToolsStep(){
    addTitle(R.string.tour_map_tools_title);
    int[] titles = {R.string.tour_map_tools_qa, R.string.tour_map_tools_search,
        R.string.tour_map_tools_gpx, R.string.tour_map_tools_shortcut};
    int[] bodies = {R.string.tour_map_tools_qa_body, R.string.tour_map_tools_search_body,
        R.string.tour_map_tools_gpx_body, R.string.tour_map_tools_shortcut_body};
    // list the 4 tips; highlight the current one
    for(int i=0;i<4;i++){
      TextView tv = new TextView(context);
      String head = context.getString(titles[i]) + " \u2014 " + context.getString(bodies[i]);
      tv.setText(head);
      // Rows other than the current one are drawn in 0x66-alpha colours, so they stay readable but
      // stand back.
      tv.setTextColor(i==mapToolsLine ? AppTheme.textPrimary() : AppTheme.dyn(0x66D5DCE8, 0x66404A5C));
      tv.setTextSize(DisplayUtils.sp(15f));
      tv.setTypeface(i==mapToolsLine ? FontCache.getBold(context) : FontCache.getRegular(context));
      FontCache.applySharpRendering(tv);
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      lp.setMargins(0, dp(6), 0, 0);
      tv.setLayoutParams(lp);
      card.addView(tv);
    }
    LinearLayout btns = footerRow();
    btns.addView(ghostButton(context.getString(R.string.tour_back), v -> {
      if(mapToolsLine>0){ mapToolsLine--; render(); } else goBack();
    }));
    btns.addView(solidButton(context.getString(R.string.tour_next), AppTheme.accent(), v -> {
      if(mapToolsLine < 3){ mapToolsLine++; render(); } else goNext();
    }));
    card.addView(btns);
    addDotsAndSkip();
  }

  /**
   * With no hub step, the Finish button calls goNext, which finishes because the manual step is
   * then maxStep().
   */
  private void buildManualStep(){
    addTitle(R.string.tour_manual_title);
    addBody(context.getString(R.string.tour_manual_body));
    addBody(context.getString(R.string.tour_manual_url))
        .setTextColor(AppTheme.textSecondary()); // plain text, not tappable
    // "Next" continues to the hub step when that step exists
    boolean hasNext = showHubStep;
    addFooter(true, hasNext ? context.getString(R.string.tour_next)
                            : context.getString(R.string.tour_finish));
  }

  /**
   * Both buttons call finishTour directly. On sign-in the host first gets onTourOpenHubSignIn,
   * then the map-section request and onTourFinished.
   */
  private void buildHubStep(){
    addTitle(R.string.tour_hub_title);
    addBody(context.getString(R.string.tour_hub_body));
    LinearLayout btns = footerRow();
    btns.addView(ghostButton(context.getString(R.string.tour_not_now),
        v -> finishTour()));
    btns.addView(solidButton(context.getString(R.string.tour_hub_sign_in),
        AppTheme.accent(), v -> {
      host.onTourOpenHubSignIn();
      finishTour();
    }));
    card.addView(btns);
    addDotsAndSkip();
  }

  /**
   * showBack=false gives a Skip button instead of Back, which only the units step uses.
   */
  private void addFooter(boolean showBack, String nextLabel){
    LinearLayout btns = footerRow();
    if(showBack){
      btns.addView(ghostButton(context.getString(R.string.tour_back), v -> goBack()));
    } else {
      btns.addView(ghostButton(context.getString(R.string.tour_skip), v -> skipTour()));
    }
    btns.addView(solidButton(nextLabel, AppTheme.accent(), v -> goNext()));
    card.addView(btns);
    addDotsAndSkip();
  }

  /**
   * Returns an empty horizontal row; each builder adds its own buttons and then adds the row to
   * the card.
   */
  private LinearLayout footerRow(){
    LinearLayout btns = new LinearLayout(context);
    btns.setOrientation(LinearLayout.HORIZONTAL);
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    lp.setMargins(0, dp(14), 0, 0);
    btns.setLayoutParams(lp);
    return btns;
  }

  /** Shared button geometry (weight/margins/min-height). */
  private TextView baseButton(String label){
    TextView b = new TextView(context);
    b.setText(label);
    b.setTextSize(DisplayUtils.sp(14f));
    b.setTypeface(FontCache.getBold(context));
    FontCache.applySharpRendering(b);
    b.setGravity(Gravity.CENTER);
    // never below the shared button-height standard
    b.setMinHeight(StandardButton.minHeightPx());
    // compact inside so two buttons fit even small landscape cards
    b.setPadding(dp(10), dp(8), dp(10), dp(8));
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
        0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
    lp.setMargins(dp(4), 0, dp(4), 0);
    b.setLayoutParams(lp);
    return b;
  }

  /** secondary action: themed outlined button */
  private TextView ghostButton(String label, View.OnClickListener l){
    TextView b = baseButton(label);
    GradientDrawable bg = new GradientDrawable();
    bg.setCornerRadius(dp(12));
    bg.setStroke(dp(1), AppTheme.dyn(0xFF3A465F, 0xFFB9C2D0));
    b.setBackground(bg);
    b.setTextColor(AppTheme.dyn(0xFFC8D1E0, AppTheme.textSecondary()));
    b.setOnClickListener(l);
    DisplayUtils.applyTapFeedback(b);
    return b;
  }

  /** primary action: filled button with the given color */
  private TextView solidButton(String label, int bgColor, View.OnClickListener l){
    TextView b = baseButton(label);
    GradientDrawable bg = new GradientDrawable();
    bg.setCornerRadius(dp(12));
    bg.setColor(bgColor);
    b.setBackground(bg);
    b.setTextColor(AppTheme.onDarkText());
    b.setOnClickListener(l);
    DisplayUtils.applyTapFeedback(b);
    return b;
  }

  /** progress dots + a skip link on the middle steps */
  private void addDotsAndSkip(){
    // This matches maxStep()+1: eleven dots without the hub step and twelve with it.
    int total = showHubStep ? 12 : 11;
    LinearLayout dots = new LinearLayout(context);
    dots.setOrientation(LinearLayout.HORIZONTAL);
    dots.setGravity(Gravity.CENTER);
    LinearLayout.LayoutParams dlp = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    dlp.setMargins(0, dp(12), 0, 0);
    dots.setLayoutParams(dlp);
    for(int i=0;i<total;i++){
      View dot = new View(context);
      boolean cur = i==step;
      GradientDrawable d = new GradientDrawable();
      d.setCornerRadius(dp(3));
      d.setColor(cur ? AppTheme.accent()
                     : AppTheme.dyn(0xFF33405A, 0xFFC4CCDA));
      dot.setBackground(d);
      // The current dot is drawn as a 16 dp pill and the others as 6 dp dots.
      LinearLayout.LayoutParams np = new LinearLayout.LayoutParams(dp(cur?16:6), dp(6));
      np.setMargins(dp(2),0,dp(2),0);
      dot.setLayoutParams(np);
      dots.addView(dot);
    }
    card.addView(dots);
    // first and last steps already offer skip/finish in their buttons
    boolean onLast = step == STEP_HUB
        || (step == STEP_MAP && closingAfterMapStep)
        || step == STEP_UNITS
        || step == maxStep();
    if(!onLast){
      TextView skip = new TextView(context);
      skip.setText(R.string.tour_skip);
      skip.setTextColor(AppTheme.textSecondary());
      skip.setTextSize(DisplayUtils.sp(15f));
      skip.setTypeface(FontCache.getRegular(context));
      FontCache.applySharpRendering(skip);
      skip.setGravity(Gravity.CENTER);
      skip.setPadding(0, dp(8), 0, dp(2));
      skip.setOnClickListener(v -> skipTour());
      DisplayUtils.applyTapFeedback(skip);
      card.addView(skip);
    }
  }

  /**
   * Draws a simple down-pointing arrow (vertical line + arrowhead) on a transparent
   * bitmap and returns it as a BitmapDrawable suitable for an ImageView.
   */
  private android.graphics.drawable.BitmapDrawable createDownArrow(int sizePx) {
    android.graphics.Bitmap bmp = android.graphics.Bitmap.createBitmap(sizePx, sizePx, android.graphics.Bitmap.Config.ARGB_8888);
    android.graphics.Canvas c = new android.graphics.Canvas(bmp);
    android.graphics.Paint p = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
    p.setColor(AppTheme.accent());
    p.setStyle(android.graphics.Paint.Style.STROKE);
    p.setStrokeWidth(dp(3));
    p.setStrokeCap(android.graphics.Paint.Cap.ROUND);
    p.setStrokeJoin(android.graphics.Paint.Join.ROUND);

    float cx = sizePx * 0.5f;
    float shaftTop = sizePx * 0.08f;
    float shaftBottom = sizePx * 0.72f;
    // vertical shaft
    android.graphics.Path shaft = new android.graphics.Path();
    shaft.moveTo(cx, shaftTop);
    shaft.lineTo(cx, shaftBottom);
    c.drawPath(shaft, p);
    // arrowhead (two short lines forming a chevron)
    android.graphics.Path head = new android.graphics.Path();
    head.moveTo(sizePx * 0.22f, sizePx * 0.48f);
    head.lineTo(cx, sizePx * 0.78f);
    head.lineTo(sizePx * 0.78f, sizePx * 0.48f);
    c.drawPath(head, p);

    return new android.graphics.drawable.BitmapDrawable(context.getResources(), bmp);
  }

  /**
   * Shortcut to DisplayUtils.dp, taking whole dp and returning pixels.
   */
  private int dp(int v){ return DisplayUtils.dp(v); }

  /**
   * The scrim. Without a hole it fills the screen with the color; with a
   * hole it cuts a rounded rectangle around the target ("spotlight").
   */
  private static class ScrimView extends View {
    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Reused across draws; it is reset each frame before the rectangle is added.
     */
    private final Path path = new Path();
    private int color;
    private RectF hole;

    ScrimView(Context c){ super(c); p.setStyle(Paint.Style.FILL); }

    /**
     * Keeps the passed RectF and redraws; a null hole gives a plain full-screen fill.
     */
    void set(int color, RectF hole){
      this.color = color; this.hole = hole; invalidate();
    }

    @Override protected void onDraw(Canvas canvas){
      if(hole == null){ canvas.drawColor(color); return; }
      p.setColor(color);
      path.reset();
      path.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
      // subtract the rounded hole from the full-screen rectangle
      Path h = new Path();
      float r = DisplayUtils.dp(14);
      h.addRoundRect(hole, r, r, Path.Direction.CW);
      // The hole is only visual: the scrim is not clickable, so taps inside it fall to the
      // clickable overlay and are still blocked. The corner radius is 14 dp.
      path.op(h, Path.Op.DIFFERENCE);
      canvas.drawPath(path, p);
    }
  }
}
