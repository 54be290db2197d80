/*
 * Builds a settings hub screen as a full-size FrameLayout: a header with a back button and a
 * title, then a scrollable column of five tappable cards. Each card has a drawn icon, a title, a
 * description and a chevron. Every build, from the constructor or applyTheme, reloads the theme
 * colours, empties the root and the card map, recreates all views, then reapplies any remembered
 * selection. Tapping a card first highlights it through setSelectedCategory and then reports its
 * string id to the listener; tapping the back button or anywhere on the header reports a back tap.
 * The selected id and the id-to-card map are the shared state that setSelectedCategory and
 * clearSelection use to swap card backgrounds.
 */
package com.renvaren.dmdplayground.map.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renvaren.dmdplayground.R;
import com.renvaren.dmdplayground.utils.AppTheme;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.FontCache;
import com.renvaren.dmdplayground.utils.PanelHeaderStyle;
import com.renvaren.dmdplayground.utils.Themeable;
import com.renvaren.dmdplayground.views.BottomFadeScrollView;

import java.util.HashMap;
import java.util.Map;

/**
 * View Hub de categorías de Configuración GPX.
 * Muestra 5 categorías principales con tarjetas de navegación.
 */
public class gpx_settings_categories implements Themeable {
    // === Theme Colors (loaded dynamically from AppTheme) ===
    private int COLOR_ACCENT;
    private int COLOR_TEXT;
    private int COLOR_TEXT_DIM;
    private int COLOR_BACKGROUND;
    private int COLOR_CARD_BG;
    private int COLOR_SELECTED_BG;

    /**
     * Each colour comes from AppTheme.dyn, given a literal ARGB value and the matching AppTheme
     * getter. This must run before any view or icon is created, because the builders read these
     * fields at creation time, so existing views keep their old colours until the next rebuild.
     */
    private void loadThemeColors() {
        COLOR_ACCENT = AppTheme.dyn(0xFF00B4FF, AppTheme.accentText());
        COLOR_TEXT = AppTheme.dyn(Color.WHITE, AppTheme.textPrimary());
        COLOR_TEXT_DIM = AppTheme.dyn(0xB3FFFFFF, AppTheme.textSecondary());
        COLOR_BACKGROUND = AppTheme.dyn(0xFF1A1A2A, AppTheme.background());
        COLOR_CARD_BG = AppTheme.dyn(0x40000000, AppTheme.cardScrim());
        COLOR_SELECTED_BG = AppTheme.dyn(0xFF005A80, AppTheme.selectedSurface());
    }

    // === Listener Interface ===
    public interface GpxSettingsCategoriesListener {
        /**
         * Fired by both the back button and a tap anywhere on the header row.
         */
        void onBackTap();
        /**
         * Receives one of the five fixed ids passed to createCategoryItem, after the tapped card
         * has already been highlighted.
         */
        void onCategoryTap(String category);
    }

    // === Instance Variables ===
    private final Context context;
    /**
     * Created once and never replaced, so the reference returned by getView stays valid across
     * theme rebuilds; only its children are swapped.
     */
    private final FrameLayout rootLayout;
    /**
     * May be null, and every callback site checks for that, so taps before setListener only change
     * the highlight.
     */
    private GpxSettingsCategoriesListener listener;
    /**
     * Survives rebuilds: buildContent reapplies it to the freshly created card with the same id.
     */
    private String selectedCategoryId;
    /**
     * Maps each id to the inner clickable container, not to the outer wrapper that only carries
     * margins, because the container's background shows the selection. The map is cleared and
     * refilled on every build, so it never points at discarded views.
     */
    private final Map<String, LinearLayout> categoryCards = new HashMap<>();

    /**
     * Crea una nueva vista Hub de categorías.
     */
    public gpx_settings_categories(@NonNull Context context) {
        // The whole view tree is built here, so getView returns a complete screen straight after
        // construction.
        this.context = context;
        this.rootLayout = new FrameLayout(context);
        this.rootLayout.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
        buildContent();
    }

    @Override
    public void applyTheme() {
        // Rebuilds everything rather than recolouring, because colours are baked into text views,
        // card drawables and icon bitmaps at creation time.
        buildContent();
    }

    private void buildContent() {
        loadThemeColors();
        // Removing the old children and clearing the map before building keeps cards from piling
        // up on repeated applyTheme calls and stops selection code from touching old containers.
        rootLayout.removeAllViews();
        categoryCards.clear();
        rootLayout.setBackgroundColor(COLOR_BACKGROUND);

        // Contenedor principal
        LinearLayout mainLayout = new LinearLayout(context);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));

        // Header
        LinearLayout header = createHeader();
        mainLayout.addView(header);

        // Contenido scrollable
        ScrollView scrollView = new BottomFadeScrollView(context);
        DisplayUtils.styleScrollbar(scrollView);
        // Height 0 with weight 1 makes the scroll area take all the height left below the header.
        LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0,
                1.0f
        );
        scrollView.setLayoutParams(scrollParams);
        // Stretches the content column to the viewport when the five cards are shorter than the
        // screen.
        scrollView.setFillViewport(true);

        LinearLayout contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        // Cards are added in a fixed order. The first argument of each becomes both the key in
        // categoryCards and the value sent to onCategoryTap, so changing one changes what the
        // listener receives and what setSelectedCategory accepts.
        contentLayout.setPadding(DisplayUtils.dp(16), DisplayUtils.dp(8), DisplayUtils.dp(16), DisplayUtils.dp(16));

        // Tarjeta 1: Overlays del Mapa
        contentLayout.addView(createCategoryItem(
                "map_overlays",
                context.getString(R.string.gpx_settings_map_overlays),
                context.getString(R.string.gpx_settings_map_overlays_desc),
                createOverlaysIcon()
        ));

        // Tarjeta 2: Apariencia
        contentLayout.addView(createCategoryItem(
                "appearance",
                context.getString(R.string.gpx_settings_appearance),
                context.getString(R.string.gpx_settings_appearance_desc),
                createAppearanceIcon()
        ));

        // Tarjeta 3: Alertas y Avisos
        contentLayout.addView(createCategoryItem(
                "warnings",
                context.getString(R.string.gpx_settings_warnings),
                context.getString(R.string.gpx_settings_warnings_desc),
                createWarningsIcon()
        ));

        // Tarjeta 4: Recálculo de Ruta
        contentLayout.addView(createCategoryItem(
                "rerouting",
                context.getString(R.string.gpx_settings_rerouting),
                context.getString(R.string.gpx_settings_rerouting_desc),
                createReroutingIcon()
        ));

        // Tarjeta 5: Avanzado
        contentLayout.addView(createCategoryItem(
                "advanced",
                context.getString(R.string.gpx_settings_advanced),
                context.getString(R.string.gpx_settings_advanced_desc),
                createAdvancedIcon()
        ));

        scrollView.addView(contentLayout);
        mainLayout.addView(scrollView);

        rootLayout.addView(mainLayout);

        if (selectedCategoryId != null) {
            // The map now holds the new containers, so the "restore previous" step resets the new
            // card with this id, and then the highlight is applied to it. For example, with
            // "warnings" selected, a theme change ends with the new warnings card highlighted in
            // the new selected colour.
            setSelectedCategory(selectedCategoryId);
        }
    }

    @NonNull
    private LinearLayout createHeader() {
        LinearLayout header = new LinearLayout(context);
        PanelHeaderStyle.applyTo(header);

        ImageButton btnBack = new ImageButton(context);
        btnBack.setImageDrawable(createBackIcon());
        PanelHeaderStyle.styleBackButton(btnBack);
        // Guarded because the listener may still be unset when the header is first built.
        btnBack.setOnClickListener(v -> {
            if (listener != null) listener.onBackTap();
        });
        header.addView(btnBack);

        TextView title = new TextView(context);
        title.setText(R.string.gpx_settings_title);
        title.setTextColor(COLOR_TEXT);
        title.setTextSize(DisplayUtils.sp(18f));
        title.setTypeface(getCustomTypeface());
        FontCache.applySharpRendering(title);
        title.setPadding(DisplayUtils.dp(12), 0, 0, 0);
        header.addView(title);

        // The whole header also acts as a back target, so a tap on the title behaves like the back
        // button.
        header.setClickable(true);
        header.setOnClickListener(v -> {
            if (listener != null) listener.onBackTap();
        });
        DisplayUtils.applyTapFeedback(header);

        return header;
    }

    @NonNull
    private LinearLayout createCategoryItem(@NonNull String id, @NonNull String title, @NonNull String description, @NonNull Drawable icon) {
        // This outer layout only carries the 8dp top and bottom margins; LinearLayout does not
        // collapse margins, so neighbouring cards end up 16dp apart.
        LinearLayout categoryItem = new LinearLayout(context);
        categoryItem.setOrientation(LinearLayout.VERTICAL);

        LinearLayout.LayoutParams paramsItem = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        paramsItem.setMargins(0, DisplayUtils.dp(8), 0, DisplayUtils.dp(8));
        categoryItem.setLayoutParams(paramsItem);

        LinearLayout container = new LinearLayout(context);
        container.setOrientation(LinearLayout.HORIZONTAL);
        container.setGravity(Gravity.CENTER_VERTICAL);
        container.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        // Keeps cards at least 72dp tall even when a description is short, leaving room for the
        // 40dp icon plus the 12dp top and bottom padding.
        container.setMinimumHeight(DisplayUtils.dp(72));
        container.setPadding(DisplayUtils.dp(16), DisplayUtils.dp(12), DisplayUtils.dp(16), DisplayUtils.dp(12));
        // Each card gets its own GradientDrawable, so later swapping one card's background leaves
        // the others untouched.
        container.setBackground(createCardBackground());
        container.setClickable(true);

        ImageView iconView = new ImageView(context);
        iconView.setImageDrawable(icon);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(
                DisplayUtils.dp(40),
                DisplayUtils.dp(40)
        );
        iconParams.setMargins(0, 0, DisplayUtils.dp(16), 0);
        iconView.setLayoutParams(iconParams);
        container.addView(iconView);

        LinearLayout textContainer = new LinearLayout(context);
        textContainer.setOrientation(LinearLayout.VERTICAL);
        // Width 0 with weight 1 gives the text column whatever is left after the 40dp icon, its
        // 16dp right margin and the 24dp chevron, so long text wraps instead of pushing the
        // chevron out.
        textContainer.setLayoutParams(new LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1.0f
        ));

        TextView titleText = new TextView(context);
        titleText.setText(title);
        titleText.setTextColor(COLOR_TEXT);
        titleText.setTextSize(DisplayUtils.sp(18f));
        titleText.setTypeface(getCustomTypeface());
        FontCache.applySharpRendering(titleText);
        textContainer.addView(titleText);

        TextView descText = new TextView(context);
        descText.setText(description);
        descText.setTextColor(COLOR_TEXT_DIM);
        descText.setTextSize(DisplayUtils.sp(15f));
        descText.setTypeface(getDescriptionTypeface());
        FontCache.applySharpRendering(descText);
        textContainer.addView(descText);

        container.addView(textContainer);

        ImageView chevron = new ImageView(context);
        chevron.setImageDrawable(createChevronIcon());
        chevron.setLayoutParams(new LinearLayout.LayoutParams(
                DisplayUtils.dp(24),
                DisplayUtils.dp(24)
        ));
        container.addView(chevron);

        // A repeated id would overwrite the earlier entry, leaving that earlier card unreachable
        // for selection changes.
        categoryCards.put(id, container);

        container.setOnClickListener(v -> {
            // The highlight is applied before notifying the listener, so a listener that calls
            // clearSelection or setSelectedCategory wins over the tap's own highlight.
            setSelectedCategory(id);
            if (listener != null) {
                listener.onCategoryTap(id);
            }
        });

        DisplayUtils.applyTapFeedback(container);

        categoryItem.addView(container);
        return categoryItem;
    }

    /**
     * Resets the previously selected card to the plain background, stores the new id, then paints
     * that card with the selected colour. Passing null has the same effect as clearSelection.
     * Passing the current id resets and re-highlights the same card. An unknown id changes no card
     * but is still stored, and is reapplied on the next rebuild.
     */
    public void setSelectedCategory(@Nullable String categoryId) {
        // Restore previous selection
        if (selectedCategoryId != null) {
            LinearLayout prevCard = categoryCards.get(selectedCategoryId);
            if (prevCard != null) {
                prevCard.setBackground(createCardBackground());
            }
        }

        // Apply new selection
        selectedCategoryId = categoryId;
        if (categoryId != null) {
            LinearLayout card = categoryCards.get(categoryId);
            if (card != null) {
                // Built inline with the same 12dp radius as createCardBackground, so only the fill
                // colour differs between selected and plain cards.
                GradientDrawable bg = new GradientDrawable();
                bg.setCornerRadius(DisplayUtils.dp(12));
                bg.setColor(COLOR_SELECTED_BG);
                card.setBackground(bg);
            }
        }
    }

    /**
     * Does nothing when no card is selected; otherwise the result is the same as
     * setSelectedCategory(null).
     */
    public void clearSelection() {
        if (selectedCategoryId != null) {
            LinearLayout prevCard = categoryCards.get(selectedCategoryId);
            if (prevCard != null) {
                prevCard.setBackground(createCardBackground());
            }
            selectedCategoryId = null;
        }
    }

    public void setListener(@Nullable GpxSettingsCategoriesListener listener) {
        this.listener = listener;
    }

    @NonNull
    public View getView() {
        return rootLayout;
    }

    // === Icons (programmatic) ===

    @NonNull
    private Drawable createBackIcon() {
        return DisplayUtils.createBackIconLeft(context);
    }

    @NonNull
    private Drawable createChevronIcon() {
        return DisplayUtils.createChevronIcon(context);
    }

    @NonNull
    private Drawable createOverlaysIcon() {
        // Capas del mapa - 3 líneas superpuestas
        int size = DisplayUtils.dp(40);
        // All five category icons draw into a 40dp square ARGB bitmap sized to match the 40dp
        // ImageView, with coordinates given as fractions of that size.
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        paint.setColor(COLOR_ACCENT);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(DisplayUtils.dp(2));
        paint.setStrokeCap(Paint.Cap.ROUND);

        // Tres líneas paralelas (offset)
        float startY1 = size * 0.3f;
        float startY2 = size * 0.5f;
        float startY3 = size * 0.7f;
        float leftEdge = size * 0.2f;
        float rightEdge = size * 0.8f;

        canvas.drawLine(leftEdge, startY1, rightEdge, startY1, paint);
        canvas.drawLine(leftEdge + size * 0.05f, startY2, rightEdge - size * 0.05f, startY2, paint);
        canvas.drawLine(leftEdge + size * 0.1f, startY3, rightEdge - size * 0.1f, startY3, paint);

        return new BitmapDrawable(context.getResources(), bitmap);
    }

    @NonNull
    private Drawable createWarningsIcon() {
        int size = DisplayUtils.dp(40);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        float cx = size / 2f;
        float topY = size * 0.1f;
        float bottomY = size * 0.9f;
        // The apex is at (50%, 10%) and the base runs at 90% height from 10% to 90% of the width,
        // because halfBase is 40% on either side of the centre.
        float halfBase = size * 0.4f;

        // This fill colour is a literal, not a theme colour, so the triangle looks the same in
        // every theme.
        paint.setColor(0xFFFF9800);
        paint.setStyle(Paint.Style.FILL);
        android.graphics.Path path = new android.graphics.Path();
        path.moveTo(cx, topY);
        path.lineTo(cx + halfBase, bottomY);
        path.lineTo(cx - halfBase, bottomY);
        path.close();
        canvas.drawPath(path, paint);

        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(DisplayUtils.dp(2.5f));
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStyle(Paint.Style.STROKE);
        // Draws the warning mark: a white vertical stroke from 32% to 58% of the height, then a
        // dot of 2dp radius at 72%.
        canvas.drawLine(cx, size * 0.32f, cx, size * 0.58f, paint);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(cx, size * 0.72f, DisplayUtils.dp(2), paint);

        return new BitmapDrawable(context.getResources(), bitmap);
    }

    @NonNull
    private Drawable createReroutingIcon() {
        int size = DisplayUtils.dp(40);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(DisplayUtils.dp(2.5f));
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setColor(COLOR_ACCENT);

        // A vertical line at 28% of the width, drawn from 88% up to 12% of the height.
        float x = size * 0.28f;
        canvas.drawLine(x, size * 0.88f, x, size * 0.12f, paint);

        paint.setColor(0xFFFF9800);
        android.graphics.Path curve = new android.graphics.Path();
        curve.moveTo(x, size * 0.72f);
        // The curve leaves the line at 72% height, bulges right through control points at 78% of
        // the width, and ends just right of the line at 26% height.
        curve.cubicTo(size * 0.78f, size * 0.66f, size * 0.78f, size * 0.34f, x + size * 0.06f, size * 0.26f);
        canvas.drawPath(curve, paint);

        // The paint is still STROKE, so the arrowhead is an open chevron rather than a filled
        // triangle. Its tip is at (x + 4%, 25%) and its arms reach back to x + 20% at 16% and 34%
        // height, pointing left at the vertical line.
        android.graphics.Path arrowHead = new android.graphics.Path();
        float arrowX = x + size * 0.2f;
        arrowHead.moveTo(arrowX, size * 0.16f);
        arrowHead.lineTo(x + size * 0.04f, size * 0.25f);
        arrowHead.lineTo(arrowX, size * 0.34f);
        canvas.drawPath(arrowHead, paint);

        return new BitmapDrawable(context.getResources(), bitmap);
    }

    @NonNull
    private Drawable createAdvancedIcon() {
        int size = DisplayUtils.dp(40);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        paint.setColor(COLOR_ACCENT);
        paint.setStrokeCap(Paint.Cap.ROUND);

        float leftX = size * 0.18f;
        float rightX = size * 0.82f;
        float[] rowY = new float[] { size * 0.30f, size * 0.50f, size * 0.70f };
        // Each knob X pairs with the row Y at the same index, so the three knobs sit at different
        // positions along equal tracks.
        float[] knobX = new float[] { size * 0.62f, size * 0.38f, size * 0.55f };

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(DisplayUtils.dp(2));
        canvas.drawLine(leftX, rowY[0], rightX, rowY[0], paint);
        canvas.drawLine(leftX, rowY[1], rightX, rowY[1], paint);
        canvas.drawLine(leftX, rowY[2], rightX, rowY[2], paint);

        paint.setStyle(Paint.Style.FILL);
        // The radius is 7% of the size, so 7 px on a 100 px bitmap.
        float knobRadius = size * 0.07f;
        canvas.drawCircle(knobX[0], rowY[0], knobRadius, paint);
        canvas.drawCircle(knobX[1], rowY[1], knobRadius, paint);
        canvas.drawCircle(knobX[2], rowY[2], knobRadius, paint);

        return new BitmapDrawable(context.getResources(), bitmap);
    }

    @NonNull
    private Drawable createAppearanceIcon() {
        // Ecualizador - 3 líneas de diferente grosor
        int size = DisplayUtils.dp(40);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        paint.setColor(COLOR_ACCENT);
        paint.setStrokeCap(Paint.Cap.ROUND);

        float leftX = size * 0.15f;
        float rightX = size * 0.85f;

        // All three lines run from 15% to 85% of the width at 25%, 50% and 75% height, with stroke
        // widths of 1, 3 and 5dp from top to bottom.
        paint.setStrokeWidth(DisplayUtils.dp(1));
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawLine(leftX, size * 0.25f, rightX, size * 0.25f, paint);

        paint.setStrokeWidth(DisplayUtils.dp(3));
        canvas.drawLine(leftX, size * 0.5f, rightX, size * 0.5f, paint);

        paint.setStrokeWidth(DisplayUtils.dp(5));
        canvas.drawLine(leftX, size * 0.75f, rightX, size * 0.75f, paint);

        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * Returns a new drawable on each call. It is used both when a card is built and whenever a
     * card loses the selection, so a card returning to normal matches one that was never selected.
     */
    private GradientDrawable createCardBackground() {
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(DisplayUtils.dp(12));
        bg.setColor(COLOR_CARD_BG);
        return bg;
    }

    private Typeface getCustomTypeface() {
        // Bold face for the header title and card titles; the descriptions use the regular face
        // below.
        return FontCache.getBold(context);
    }

    private Typeface getDescriptionTypeface() {
        return FontCache.getRegular(context);
    }

}
