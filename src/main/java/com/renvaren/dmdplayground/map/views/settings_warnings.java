/*
 * Builds a warnings settings panel: a header with a back button, then a scrolling list of four
 * category cards, each with a drawn icon, a title, a description and a chevron, all inside one
 * FrameLayout that getView returns. buildContent reloads the theme colors and rebuilds the whole
 * view tree from scratch; the constructor calls it, and so does applyTheme, and afterwards it
 * restores the remembered selection. The categoryCards map and the selectedCategoryId field
 * together drive setSelectedCategory, which swaps card backgrounds. Taps reach the
 * WarningsListener given to setListener; a card tap marks that card selected before it forwards
 * the category id.
 */
package com.renvaren.dmdplayground.map.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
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
 * Implements Themeable so a theme change can rebuild the panel through applyTheme.
 */
public class settings_warnings implements Themeable {

    /**
     * The color fields are written only by loadThemeColors. They hold the colors of the latest
     * build, and any drawable made earlier keeps the colors it was built with.
     */
    private int COLOR_ACCENT;            // Icon accent
    private int COLOR_TEXT;              // Titles
    private int COLOR_TEXT_DIM;          // Descriptions on category cards
    private int COLOR_BACKGROUND;        // Body background
    private int COLOR_CARD_BG;           // Rest state of the cards
    private int COLOR_SELECTED_BG;       // Selected card

    /**
     * Must run before any view or icon is created, because every creator method reads these
     * fields; buildContent calls it first for that reason. Each value comes from AppTheme.dyn,
     * which gets a literal ARGB value and a theme getter and decides how they combine.
     */
    private void loadThemeColors() {
        COLOR_ACCENT = AppTheme.dyn(0xFF00B4FF,
                AppTheme.accentText());
        COLOR_TEXT = AppTheme.dyn(0xFFFFFFFF, AppTheme.textPrimary());
        COLOR_TEXT_DIM = AppTheme.dyn(0xB3FFFFFF, AppTheme.textSecondary());
        COLOR_BACKGROUND = AppTheme.dyn(0xFF1A1A2A, AppTheme.background());
        COLOR_CARD_BG = AppTheme.dyn(0x40000000, AppTheme.cardScrim());
        // Opaque fill for the selected card
        COLOR_SELECTED_BG = AppTheme.dyn(0xFF005A80, AppTheme.selectedSurface());
    }

    /**
     * Callbacks fire from view click handlers, one per back tap or card tap.
     */
    public interface WarningsListener {
        void onBackTap();

        void onCategoryTap(String categoryId);
    }

    private final Context context;
    private final FrameLayout rootLayout;
    /**
     * Stays null until setListener is called; both click handlers check for null, so until then a
     * tap only changes the selection.
     */
    private WarningsListener listener;

    /**
     * Kept across rebuilds, unlike categoryCards, so buildContent can re-highlight the same
     * category on the new cards.
     */
    private String selectedCategoryId;

    /**
     * Maps a category id to the inner rounded card, not the outer margin container, so background
     * swaps land on the visible card. It is cleared and refilled on every build.
     */
    private final Map<String, LinearLayout> categoryCards = new HashMap<>();

    // Category identifiers
    public static final String CATEGORY_NAVIGATION = "warnings_navigation";
    /**
     * These ids are the keys in categoryCards and the values passed to onCategoryTap and accepted
     * by setSelectedCategory.
     */
    public static final String CATEGORY_SPEED_LIMIT = "warnings_speed_limit";
    public static final String CATEGORY_USER_SPEED = "warnings_user_speed";
    public static final String CATEGORY_SPEED_CAMERAS = "warnings_speed_cameras";

    /**
     * The view tree exists as soon as the constructor returns, so getView works before any
     * listener is set.
     */
    public settings_warnings(Context context) {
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
        // Recoloring happens by full rebuild, because the colors are baked into bitmaps and
        // GradientDrawables when they are created.
        buildContent();
    }

    private void buildContent() {
        loadThemeColors();
        // Old views are dropped and the map is cleared together; without the clear, the map would
        // keep pointing at cards from the discarded tree and selection would paint views that are
        // no longer shown.
        rootLayout.removeAllViews();
        categoryCards.clear();

        // Reaplicar fondo
        rootLayout.setBackgroundColor(COLOR_BACKGROUND);

        LinearLayout mainColumn = new LinearLayout(context);
        mainColumn.setOrientation(LinearLayout.VERTICAL);
        mainColumn.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));

        // === HEADER (with back button) ===
        LinearLayout header = createHeader();
        mainColumn.addView(header);

        // === SCROLL CONTENT ===
        ScrollView scrollContent = new BottomFadeScrollView(context);
        DisplayUtils.styleScrollbar(scrollContent);
        // Height 0 with weight 1 lets the scroll area take all the vertical space the header
        // leaves in mainColumn.
        LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f
        );
        scrollContent.setLayoutParams(scrollParams);
        // Stretches the content to at least the viewport height when the four cards are shorter
        // than the screen.
        scrollContent.setFillViewport(true);

        LinearLayout contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setPadding(
                DisplayUtils.dp(16), DisplayUtils.dp(8),
                DisplayUtils.dp(16), DisplayUtils.dp(16)
        );

        // === CATEGORY ITEMS ===
        contentLayout.addView(createCategoryItem(
                CATEGORY_NAVIGATION,
                context.getString(R.string.warnings_navigation),
                context.getString(R.string.warnings_navigation_desc),
                createNavigationIcon()
        ));

        contentLayout.addView(createCategoryItem(
                CATEGORY_SPEED_LIMIT,
                context.getString(R.string.warnings_speed_limit),
                context.getString(R.string.warnings_speed_limit_desc),
                createSpeedLimitIcon()
        ));

        contentLayout.addView(createCategoryItem(
                CATEGORY_USER_SPEED,
                context.getString(R.string.warnings_user_speed),
                context.getString(R.string.warnings_user_speed_desc),
                createUserSpeedIcon()
        ));

        contentLayout.addView(createCategoryItem(
                CATEGORY_SPEED_CAMERAS,
                context.getString(R.string.warnings_speed_cameras),
                context.getString(R.string.warnings_speed_cameras_desc),
                createSpeedCameraIcon()
        ));

        scrollContent.addView(contentLayout);
        mainColumn.addView(scrollContent);

        rootLayout.addView(mainColumn);

        // Restaurar selección
        if (selectedCategoryId != null) {
            // The new cards are built with the rest background, so this paints the remembered one
            // again. For example, with "warnings_user_speed" stored, the freshly built card for
            // that id gets the selected fill. The lookup of the previous id finds the same new
            // card, resets it, and then selects it.
            setSelectedCategory(selectedCategoryId);
        }
    }

    private LinearLayout createHeader() {
        LinearLayout header = new LinearLayout(context);
        com.renvaren.dmdplayground.utils.PanelHeaderStyle.applyTo(header);

        // Back button
        ImageButton backButton = new ImageButton(context);
        backButton.setImageDrawable(DisplayUtils.createBackIconLeft(context));
        com.renvaren.dmdplayground.utils.PanelHeaderStyle.styleBackButton(backButton);
        // The back tap only notifies the listener; it does not touch the selection.
        backButton.setOnClickListener(v -> {
            if (listener != null) {
                listener.onBackTap();
            }
        });
        header.addView(backButton);

        // Title
        TextView titleText = new TextView(context);
        titleText.setText(R.string.warnings_title);
        titleText.setTextColor(COLOR_TEXT);
        titleText.setTextSize(DisplayUtils.sp(18));
        titleText.setTypeface(getCustomTypeface());
        FontCache.applySharpRendering(titleText);
        titleText.setPadding(DisplayUtils.dp(12), 0, 0, 0);
        // Width 0 with weight 1 makes the title fill the header width left after the back button.
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f
        );
        titleText.setLayoutParams(titleParams);
        header.addView(titleText);

        return header;
    }

    /**
     * Returns the outer container, not the card, because the container carries the margins. The
     * card is registered in categoryCards under categoryId, so a duplicate id would replace the
     * earlier entry.
     */
    private LinearLayout createCategoryItem(String categoryId, String title, String description, Drawable icon) {
        LinearLayout container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        // LinearLayout does not collapse margins, so two neighboring cards sit 8dp + 8dp = 16dp
        // apart.
        containerParams.setMargins(0, DisplayUtils.dp(8), 0, DisplayUtils.dp(8));
        container.setLayoutParams(containerParams);

        // Card (horizontal layout)
        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.HORIZONTAL);
        card.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        card.setLayoutParams(cardParams);
        card.setMinimumHeight(DisplayUtils.dp(72));
        card.setPadding(
                DisplayUtils.dp(16), DisplayUtils.dp(12),
                DisplayUtils.dp(16), DisplayUtils.dp(12)
        );
        // Each card gets its own GradientDrawable, so changing one card's background never affects
        // another.
        card.setBackground(createCardBackground());
        card.setClickable(true);

        // Icon (left)
        ImageView iconView = new ImageView(context);
        iconView.setImageDrawable(icon);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(
                DisplayUtils.dp(40), DisplayUtils.dp(40)
        );
        iconParams.setMargins(0, 0, DisplayUtils.dp(16), 0);
        iconView.setLayoutParams(iconParams);
        card.addView(iconView);

        // Text container (title + description)
        LinearLayout textContainer = new LinearLayout(context);
        textContainer.setOrientation(LinearLayout.VERTICAL);
        // Weight 1 gives the text column whatever width remains between the fixed 40dp icon (plus
        // its 16dp gap) and the 24dp chevron.
        LinearLayout.LayoutParams textContainerParams = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f
        );
        textContainer.setLayoutParams(textContainerParams);

        // Title
        TextView titleText = new TextView(context);
        titleText.setText(title);
        titleText.setTextColor(COLOR_TEXT);
        titleText.setTextSize(DisplayUtils.sp(18));
        titleText.setTypeface(getCustomTypeface());
        FontCache.applySharpRendering(titleText);
        textContainer.addView(titleText);

        // Description
        TextView descText = new TextView(context);
        descText.setText(description);
        descText.setTextColor(COLOR_TEXT_DIM);
        descText.setTextSize(DisplayUtils.sp(15));
        descText.setTypeface(getDescriptionTypeface());
        FontCache.applySharpRendering(descText);
        textContainer.addView(descText);

        card.addView(textContainer);

        // Chevron (right)
        ImageView chevron = new ImageView(context);
        chevron.setImageDrawable(createChevronIcon());
        LinearLayout.LayoutParams chevronParams = new LinearLayout.LayoutParams(
                DisplayUtils.dp(24), DisplayUtils.dp(24)
        );
        chevron.setLayoutParams(chevronParams);
        card.addView(chevron);

        // Guardar reference
        categoryCards.put(categoryId, card);

        // Click listener
        card.setOnClickListener(v -> {
            // Selection is applied before the listener runs, so the listener sees this card
            // already selected and can still change it, for example by calling clearSelection.
            setSelectedCategory(categoryId);
            if (listener != null) {
                listener.onCategoryTap(categoryId);
            }
        });
        DisplayUtils.applyTapFeedback(card);

        container.addView(card);
        return container;
    }

    /**
     * Draws a right-pointing open chevron with three points around the center, offset by half of
     * arrowSize horizontally and by the full arrowSize vertically. If dp(24) gives 48 px, then
     * arrowSize is 12 and the points are (18,12), (30,24) and (18,36).
     */
    private Drawable createChevronIcon() {
        int size = DisplayUtils.dp(24);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(COLOR_TEXT_DIM);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(DisplayUtils.dp(2));
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);

        float cx = size / 2f;
        float cy = size / 2f;
        float arrowSize = size * 0.25f;

        Path path = new Path();
        path.moveTo(cx - arrowSize * 0.5f, cy - arrowSize);
        path.lineTo(cx + arrowSize * 0.5f, cy);
        path.lineTo(cx - arrowSize * 0.5f, cy + arrowSize);
        canvas.drawPath(path, paint);

        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * Fills a four-point closed shape whose tip points to the upper right. With a size of 80 px,
     * arrowSize is 28 and the points are (68,12), (20.4,34.4), (37.2,45.6) and (45.6,68).
     */
    private Drawable createNavigationIcon() {
        int size = DisplayUtils.dp(40);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(COLOR_ACCENT);
        paint.setStyle(Paint.Style.FILL);

        float cx = size / 2f;
        float cy = size / 2f;
        float arrowSize = size * 0.35f;

        // Navigation arrow (filled)
        Path arrow = new Path();
        arrow.moveTo(cx + arrowSize, cy - arrowSize);
        arrow.lineTo(cx - arrowSize * 0.7f, cy - arrowSize * 0.2f);
        arrow.lineTo(cx - arrowSize * 0.1f, cy + arrowSize * 0.2f);
        arrow.lineTo(cx + arrowSize * 0.2f, cy + arrowSize);
        arrow.close();
        canvas.drawPath(arrow, paint);

        return new BitmapDrawable(context.getResources(), bitmap);
    }

    private Drawable createUserSpeedIcon() {
        int size = DisplayUtils.dp(40);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(COLOR_ACCENT);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(DisplayUtils.dp(3));
        paint.setStrokeCap(Paint.Cap.ROUND);

        float cx = size / 2f;
        float cy = size / 2f;
        float radius = size * 0.32f;

        // Gauge arc
        RectF arcBounds = new RectF(cx - radius, cy - radius, cx + radius, cy + radius);
        // Canvas angles are in degrees measured clockwise from the positive x axis, with y
        // pointing down, so the arc starts at 200 and sweeps 140 to 340, over the top of the
        // circle.
        canvas.drawArc(arcBounds, 200, 140, false, paint);

        // Gauge tick mark at the start of the arc
        Path tick1 = new Path();
        // The tick runs inward 4dp from the arc's start point at 200 degrees, where cos is about
        // -0.94 and sin about -0.34, so it sits left of and slightly above the center.
        tick1.moveTo(cx + radius * (float) Math.cos(Math.toRadians(200)), cy + radius * (float) Math.sin(Math.toRadians(200)));
        tick1.lineTo(cx + (radius - DisplayUtils.dp(4)) * (float) Math.cos(Math.toRadians(200)), cy + (radius - DisplayUtils.dp(4)) * (float) Math.sin(Math.toRadians(200)));
        canvas.drawPath(tick1, paint);

        // Needle
        Path needle = new Path();
        needle.moveTo(cx, cy);
        // The needle ends at (cx + 0.85r, cy - 0.45r), pointing up and to the right within the
        // gauge.
        needle.lineTo(cx + radius * 0.85f, cy - radius * 0.45f);
        canvas.drawPath(needle, paint);

        // Center dot
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(cx, cy, DisplayUtils.dp(2.5f), paint);

        return new BitmapDrawable(context.getResources(), bitmap);
    }

    private Drawable createSpeedCameraIcon() {
        int size = DisplayUtils.dp(40);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(COLOR_ACCENT);

        float cx = size / 2f;
        float cy = size / 2f;

        // Camera body
        paint.setStyle(Paint.Style.FILL);
        // The body is moved 3% of size below center to leave room for the bump. With a size of 80
        // px, the body is 56 by 36 and spans y 24.4 to 60.4.
        float bodyWidth = size * 0.7f;
        float bodyHeight = size * 0.45f;
        float bodyTop = cy - bodyHeight / 2 + size * 0.03f;
        RectF bodyRect = new RectF(cx - bodyWidth / 2, bodyTop, cx + bodyWidth / 2, bodyTop + bodyHeight);
        canvas.drawRoundRect(bodyRect, size * 0.08f, size * 0.08f, paint);

        // Camera top part (viewfinder bump)
        float bumpWidth = size * 0.25f;
        float bumpHeight = size * 0.12f;
        // The bump's bottom edge equals bodyTop, so it sits right on the body. With a size of 80
        // px, it is 20 px wide and 9.6 px tall.
        RectF bumpRect = new RectF(cx - bumpWidth / 2, bodyTop - bumpHeight, cx + bumpWidth / 2, bodyTop);
        canvas.drawRoundRect(bumpRect, size * 0.04f, size * 0.04f, paint);

        // Lens (circle in center)
        paint.setColor(Color.BLACK);
        // A black disc of radius 0.14*size is drawn first, then a smaller accent disc of 0.08*size
        // on top. This leaves a black ring, so reversing the order would hide the inner disc.
        canvas.drawCircle(cx, bodyTop + bodyHeight / 2, size * 0.14f, paint);
        paint.setColor(COLOR_ACCENT);
        canvas.drawCircle(cx, bodyTop + bodyHeight / 2, size * 0.08f, paint);

        return new BitmapDrawable(context.getResources(), bitmap);
    }

    private Drawable createSpeedLimitIcon() {
        // Classic circular speed limit sign: white disc, red ring, black "50".
        int size = DisplayUtils.dp(40);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        float cx = size / 2f;
        float cy = size / 2f;
        // Unlike the other icons, this one uses fixed colors rather than theme colors, so it looks
        // the same in every theme.
        float outerR = size * 0.40f;

        // White disc + red ring
        paint.setColor(0xFFFFFFFF);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(cx, cy, outerR, paint);

        paint.setColor(0xFFE53935);
        paint.setStyle(Paint.Style.STROKE);
        // A stroke is centered on its path, so with width 0.12*size on a radius of outerR -
        // 0.06*size, the ring's outer edge lands exactly on outerR. With a size of 80 px, the ring
        // spans radius 22.4 to 32 and covers the white disc's rim.
        paint.setStrokeWidth(size * 0.12f);
        canvas.drawCircle(cx, cy, outerR - size * 0.06f, paint);

        // Black "50", centered (baseline nudged via font metrics).
        Paint numberPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        numberPaint.setColor(0xFF111111);
        numberPaint.setTextAlign(Paint.Align.CENTER);
        numberPaint.setTextSize(size * 0.36f);
        numberPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        Paint.FontMetrics fm = numberPaint.getFontMetrics();
        // Ascent is negative and descent positive, so subtracting their average centers the glyphs
        // on cy. For example, with ascent -27 and descent 7, the baseline goes to cy + 10.
        canvas.drawText("50", cx, cy - (fm.ascent + fm.descent) / 2f, numberPaint);

        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * A new drawable is built on each call, so no two cards share one mutable background.
     */
    private GradientDrawable createCardBackground() {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(COLOR_CARD_BG);
        drawable.setCornerRadius(DisplayUtils.dp(12));
        return drawable;
    }

    /**
     * Uses the same 12dp corner radius as the rest background, so selecting a card changes only
     * its fill.
     */
    private GradientDrawable createSelectedBackground() {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(COLOR_SELECTED_BG);
        drawable.setCornerRadius(DisplayUtils.dp(12));
        return drawable;
    }

    /**
     * Public, so outside code can sync the highlight without a tap. The previous card is always
     * reset first. A null id, or an id with no card, leaves nothing highlighted, but a non-null id
     * is still stored and is tried again on the next rebuild.
     */
    public void setSelectedCategory(String categoryId) {
        // Deseleccionar category previous
        if (selectedCategoryId != null) {
            LinearLayout previousCard = categoryCards.get(selectedCategoryId);
            if (previousCard != null) {
                previousCard.setBackground(createCardBackground());
            }
        }

        // Select nueva category
        selectedCategoryId = categoryId;
        if (categoryId != null) {
            LinearLayout selectedCard = categoryCards.get(categoryId);
            if (selectedCard != null) {
                selectedCard.setBackground(createSelectedBackground());
            }
        }
    }

    public void clearSelection() {
        // Storing null here also stops the next rebuild from restoring any highlight.
        setSelectedCategory(null);
    }

    /**
     * The bold face is shared by the header title and the card titles; descriptions use the
     * regular face below.
     */
    private Typeface getCustomTypeface() {
        return FontCache.getBold(context);
    }

    private Typeface getDescriptionTypeface() {
        return FontCache.getRegular(context);
    }

    public void setListener(WarningsListener listener) {
        this.listener = listener;
    }

    /**
     * Returns the same root instance across rebuilds, since only its children are replaced, so
     * callers can keep it attached.
     */
    public View getView() {
        return rootLayout;
    }
}
