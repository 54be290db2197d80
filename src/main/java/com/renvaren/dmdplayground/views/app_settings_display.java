/*
 * Builds a full-screen settings panel in code: a header with a back arrow, then a scrolling list
 * of three tappable cards for display scale, font and orientation lock, each with an icon drawn
 * onto a bitmap. buildContent throws away the whole view tree and rebuilds it from freshly loaded
 * theme colors, and runs both from the constructor and from applyTheme. Each card's clickable row
 * is stored in itemCards by its id, so setSelectedItem can swap that row's background between the
 * plain and selected drawables. The selected id survives rebuilds and is applied again at the end
 * of buildContent. Taps are sent to an optional listener and are dropped while none is set.
 */
package com.renvaren.dmdplayground.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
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
import com.renvaren.dmdplayground.utils.FontPrefs;
import com.renvaren.dmdplayground.utils.OrientationUtils;
import com.renvaren.dmdplayground.utils.PanelHeaderStyle;
import com.renvaren.dmdplayground.utils.SettingsPanel;
import com.renvaren.dmdplayground.utils.Themeable;

import java.util.HashMap;
import java.util.Map;

/**
 * Besides building the view, it supplies a fixed panel id and a reload hook through SettingsPanel,
 * and a rebuild on theme change through Themeable.
 */
public class app_settings_display implements SettingsPanel, Themeable {

    /**
     * The color fields are not final because loadThemeColors reassigns them at the start of every
     * rebuild; every icon and drawable method reads them.
     */
    private int COLOR_ACCENT;
    private int COLOR_TEXT;
    private int COLOR_TEXT_DIM;

    private int COLOR_BACKGROUND;
    private int COLOR_CARD_BG;
    private int COLOR_SELECTED_BG;

    private final Context context;
    private final FrameLayout rootLayout;
    private AppSettingsDisplayListener listener;

    /**
     * Maps an item id to the inner horizontal row of its card, not to the outer margin container,
     * because the row is the view whose background changes. It is cleared and refilled on each
     * rebuild, so it only ever holds rows from the tree now on screen.
     */
    private final Map<String, LinearLayout> itemCards = new HashMap<>();
    /**
     * Stays set across rebuilds; null means no card is highlighted.
     */
    private String selectedItemId;

    /**
     * Points at the description TextView of the orientation card in the current tree; each rebuild
     * replaces it.
     */
    private TextView orientationDesc;

    /**
     * Each color comes from AppTheme.dyn, given a fixed ARGB literal and the matching theme
     * getter; which of the two is used is decided inside AppTheme.
     */
    private void loadThemeColors() {
        COLOR_ACCENT = AppTheme.dyn(0xFF00B4FF, AppTheme.accentText());
        COLOR_TEXT = AppTheme.dyn(0xFFFFFFFF, AppTheme.textPrimary());
        COLOR_TEXT_DIM = AppTheme.dyn(0xB3FFFFFF, AppTheme.textSecondary());
        COLOR_BACKGROUND = AppTheme.dyn(0xFF1A1A2A, AppTheme.background());
        // The fallback card color 0x40000000 is black at alpha 0x40 (64 of 255, about 25%), so the
        // background shows through the cards.
        COLOR_CARD_BG = AppTheme.dyn(0x40000000, AppTheme.cardScrim());
        COLOR_SELECTED_BG = AppTheme.dyn(0xFF005A80, AppTheme.selectedSurface());
    }

    /**
     * One callback per tappable element; the back button and the whole header both report
     * onBackTap.
     */
    public interface AppSettingsDisplayListener {

        void onBackTap();

        void onDisplayScaleTap();

        void onFontTap();

        void onOrientationLockTap();
    }

    /**
     * Building right away means getView returns a filled-in view as soon as the object exists.
     */
    public app_settings_display(Context context) {
        this.context = context;
        rootLayout = new FrameLayout(context);
        rootLayout.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        ));
        buildContent();
    }

    @Override
    public void applyTheme() {
        // A full rebuild is needed because theme colors are baked into bitmaps and drawables when
        // they are created, so recoloring existing views would leave the icons in the old colors.
        buildContent();
    }

    private void buildContent() {
        // Colors must be loaded before any view or icon is made, since every create method reads
        // the color fields.
        loadThemeColors();
        // Clearing the views and the map together keeps itemCards matched to the tree that is
        // about to be built.
        rootLayout.removeAllViews();
        itemCards.clear();

        rootLayout.setBackgroundColor(COLOR_BACKGROUND);

        LinearLayout mainLayout = new LinearLayout(context);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        ));

        LinearLayout header = createHeader();
        mainLayout.addView(header);

        ScrollView scrollView = new BottomFadeScrollView(context);
        DisplayUtils.styleScrollbar(scrollView);
        // Height 0 with weight 1 lets the scroll area take all the height left under the header.
        scrollView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                0,
                1
        ));
        // Stretches the content to the viewport height when the list is shorter than the screen.
        scrollView.setFillViewport(true);

        LinearLayout contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setPadding(DisplayUtils.dp(16), DisplayUtils.dp(8), DisplayUtils.dp(16), DisplayUtils.dp(16));

        LinearLayout scaleItem = createActionItem(
                "display_scale",
                context.getString(R.string.display_scale),
                context.getString(R.string.display_scale_desc),
                createScaleIcon(),
                () -> {
                    if (listener != null) listener.onDisplayScaleTap();
                }
        );
        contentLayout.addView(scaleItem);

        // The font description is read from FontPrefs only when the tree is built; reloadFromPrefs
        // does not refresh it, so a changed font label shows only after a rebuild.
        LinearLayout fontItem = createActionItem(
                "font",
                context.getString(R.string.font_title),
                context.getString(FontPrefs.labelRes(FontPrefs.getCurrentFamily())),
                createFontIcon(),
                () -> {
                    if (listener != null) listener.onFontTap();
                }
        );
        contentLayout.addView(fontItem);

        String orientationDescText = getOrientationLabel();
        LinearLayout orientationItem = createActionItem(
                "orientation_lock",
                context.getString(R.string.orientation_lock),
                orientationDescText,
                createOrientationIcon(),
                () -> {
                    if (listener != null) listener.onOrientationLockTap();
                }
        );
        contentLayout.addView(orientationItem);

        // This chain depends on the layout made by createActionItem: the container's child 0 is
        // the row, the row's child 1 is the text column (the icon is child 0), and the column's
        // child 1 is the description (the title is child 0). Reordering those views breaks these
        // casts or picks the wrong view.
        LinearLayout orientationContentArea = (LinearLayout) orientationItem.getChildAt(0);
        LinearLayout orientationTextLayout = (LinearLayout) orientationContentArea.getChildAt(1);
        orientationDesc = (TextView) orientationTextLayout.getChildAt(1);

        scrollView.addView(contentLayout);
        mainLayout.addView(scrollView);

        rootLayout.addView(mainLayout);

        // The new rows all start with the plain card background, so the remembered selection must
        // be painted again.
        if (selectedItemId != null) {
            setSelectedItem(selectedItemId);
        }
    }

    /**
     * The header routes both the back button and taps anywhere else on it to onBackTap.
     */
    private LinearLayout createHeader() {
        LinearLayout header = new LinearLayout(context);
        PanelHeaderStyle.applyTo(header);
        
        ImageButton backButton = new ImageButton(context);
        backButton.setImageDrawable(createBackIcon());
        PanelHeaderStyle.styleBackButton(backButton);
        backButton.setOnClickListener(v -> {
            if (listener != null) listener.onBackTap();
        });
        header.addView(backButton);
        
        TextView headerTitle = new TextView(context);
        headerTitle.setText(R.string.display_title);
        headerTitle.setTextColor(COLOR_TEXT);
        headerTitle.setTextSize(DisplayUtils.sp(18f));
        headerTitle.setTypeface(getCustomTypeface());
        FontCache.applySharpRendering(headerTitle);
        headerTitle.setPadding(DisplayUtils.dp(12), 0, 0, 0);
        header.addView(headerTitle);

        // Making the whole header clickable widens the back target to include the title.
        header.setClickable(true);
        header.setOnClickListener(v -> { if (listener != null) listener.onBackTap(); });
        DisplayUtils.applyTapFeedback(header);

        return header;
    }

    /**
     * Returns an outer vertical container that holds only the margins, with the row inside it laid
     * out as icon, text column (title over description) and chevron. Only the row is registered in
     * itemCards and made clickable.
     */
    private LinearLayout createActionItem(String itemId, String title, String description,
                                           Drawable icon, Runnable onClick) {
        LinearLayout itemContainer = new LinearLayout(context);
        itemContainer.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        itemParams.setMargins(0, DisplayUtils.dp(8), 0, DisplayUtils.dp(8));
        itemContainer.setLayoutParams(itemParams);

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.HORIZONTAL);
        content.setGravity(Gravity.CENTER_VERTICAL);
        content.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));
        content.setMinimumHeight(DisplayUtils.dp(72));
        content.setPadding(DisplayUtils.dp(16), DisplayUtils.dp(12), DisplayUtils.dp(16), DisplayUtils.dp(12));
        content.setBackground(createCardBackground());
        content.setClickable(true);

        ImageView iconView = new ImageView(context);
        iconView.setImageDrawable(icon);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(DisplayUtils.dp(40), DisplayUtils.dp(40));
        iconParams.setMargins(0, 0, DisplayUtils.dp(16), 0);
        iconView.setLayoutParams(iconParams);
        content.addView(iconView);

        LinearLayout textLayout = new LinearLayout(context);
        textLayout.setOrientation(LinearLayout.VERTICAL);
        // Zero width with weight 1 gives the text column all the leftover width, which pushes the
        // chevron to the right edge.
        textLayout.setLayoutParams(new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1
        ));

        TextView titleView = new TextView(context);
        titleView.setText(title);
        titleView.setTextColor(COLOR_TEXT);
        titleView.setTextSize(DisplayUtils.sp(18f));
        titleView.setTypeface(getCustomTypeface());
        FontCache.applySharpRendering(titleView);
        textLayout.addView(titleView);

        TextView descView = new TextView(context);
        descView.setText(description);
        descView.setTextColor(COLOR_TEXT_DIM);
        descView.setTextSize(DisplayUtils.sp(15f));
        descView.setTypeface(getDescriptionTypeface());
        FontCache.applySharpRendering(descView);
        textLayout.addView(descView);

        content.addView(textLayout);

        ImageView chevron = new ImageView(context);
        chevron.setImageDrawable(createChevronIcon());
        chevron.setLayoutParams(new LinearLayout.LayoutParams(DisplayUtils.dp(24), DisplayUtils.dp(24)));
        content.addView(chevron);

        // put replaces any row already stored under the same id, so ids must be unique within one
        // build or the older card can no longer be highlighted.
        itemCards.put(itemId, content);

        // The highlight is applied before the listener callback runs, so the card is already
        // marked when the listener reacts.
        content.setOnClickListener(v -> {
            setSelectedItem(itemId);
            onClick.run();
        });
        DisplayUtils.applyTapFeedback(content);

        itemContainer.addView(content);
        return itemContainer;
    }

    /**
     * Draws a left-pointing "<" from three points around the center. For example, if dp(24) gives
     * 48 px, the center is 24 and size is 14.4, so the path runs (31.2, 9.6) to (16.8, 24) to
     * (31.2, 38.4).
     */
    private android.graphics.drawable.Drawable createBackIcon() {
        int iconSize = DisplayUtils.dp(24);
        Bitmap bitmap = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(COLOR_TEXT);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(DisplayUtils.dp(2));
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);

        float centerX = iconSize / 2f;
        float centerY = iconSize / 2f;
        float size = iconSize * 0.3f;

        Path arrow = new Path();
        arrow.moveTo(centerX + size * 0.5f, centerY - size);
        arrow.lineTo(centerX - size * 0.5f, centerY);
        arrow.lineTo(centerX + size * 0.5f, centerY + size);
        canvas.drawPath(arrow, paint);

        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * Mirror of the back arrow: it points right, uses a smaller factor of 0.25, and is drawn in
     * the dim text color.
     */
    private android.graphics.drawable.Drawable createChevronIcon() {
        int iconSize = DisplayUtils.dp(24);
        Bitmap bitmap = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(COLOR_TEXT_DIM);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(DisplayUtils.dp(2));
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);

        float centerX = iconSize / 2f;
        float centerY = iconSize / 2f;
        float size = iconSize * 0.25f;

        Path chevron = new Path();
        chevron.moveTo(centerX - size * 0.5f, centerY - size);
        chevron.lineTo(centerX + size * 0.5f, centerY);
        chevron.lineTo(centerX - size * 0.5f, centerY + size);
        canvas.drawPath(chevron, paint);

        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * Draws an outlined rounded square inset 15%, a translucent filled square inset 28%, and
     * corner strokes meeting at 80% of the size. With an 80 px icon the outer square spans 12 to
     * 68, the inner one 22.4 to 57.6, and the corner strokes run from 44 to 64 along x and y = 64.
     */
    private android.graphics.drawable.Drawable createScaleIcon() {
        int iconSize = DisplayUtils.dp(40);
        Bitmap bitmap = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(COLOR_ACCENT);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(DisplayUtils.dp(2));
        paint.setStrokeCap(Paint.Cap.ROUND);

        float padding = iconSize * 0.15f;

        RectF outerRect = new RectF(padding, padding, iconSize - padding, iconSize - padding);
        canvas.drawRoundRect(outerRect, DisplayUtils.dp(3), DisplayUtils.dp(3), paint);

        float innerPadding = iconSize * 0.28f;
        RectF innerRect = new RectF(innerPadding, innerPadding, iconSize - innerPadding, iconSize - innerPadding);
        paint.setStyle(Paint.Style.FILL);
        // setAlpha replaces only the alpha of the accent color, making the fill about 39% opaque;
        // it is set back to 255 before the strokes that follow.
        paint.setAlpha(100);
        canvas.drawRoundRect(innerRect, DisplayUtils.dp(2), DisplayUtils.dp(2), paint);

        paint.setAlpha(255);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(DisplayUtils.dp(1.5f));
        canvas.drawLine(iconSize * 0.55f, iconSize * 0.8f, iconSize * 0.8f, iconSize * 0.8f, paint);
        canvas.drawLine(iconSize * 0.8f, iconSize * 0.55f, iconSize * 0.8f, iconSize * 0.8f, paint);

        float arrowSize = DisplayUtils.dp(4);
        canvas.drawLine(iconSize * 0.8f - arrowSize, iconSize * 0.8f, iconSize * 0.8f, iconSize * 0.8f, paint);
        canvas.drawLine(iconSize * 0.8f, iconSize * 0.8f - arrowSize, iconSize * 0.8f, iconSize * 0.8f, paint);

        return new BitmapDrawable(context.getResources(), bitmap);
    }

    private android.graphics.drawable.Drawable createFontIcon() {
        int iconSize = DisplayUtils.dp(40);
        Bitmap bitmap = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(COLOR_ACCENT);
        paint.setTypeface(FontCache.getBold(context));
        paint.setTextSize(iconSize * 0.6f);
        paint.setTextAlign(Paint.Align.CENTER);
        Paint.FontMetrics fm = paint.getFontMetrics();
        // ascent is negative, so subtracting the half-sum of ascent and descent lowers the
        // baseline until the glyph box is centered. With an 80 px icon, ascent -40 and descent 10,
        // the baseline is 40 - (-30)/2 = 55.
        float baseline = iconSize / 2f - (fm.ascent + fm.descent) / 2f;
        canvas.drawText("Aa", iconSize / 2f, baseline, paint);
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * Draws a phone outline tilted around the center, then a circular arrow in the untilted frame
     * above it.
     */
    private android.graphics.drawable.Drawable createOrientationIcon() {
        int iconSize = DisplayUtils.dp(40);
        Bitmap bitmap = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(COLOR_ACCENT);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(DisplayUtils.dp(1.5f));
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);

        float cx = iconSize / 2f;
        float cy = iconSize / 2f;

        // save and restore keep the translate and rotate limited to the phone; without the restore
        // the arc and arrowhead would also be shifted and rotated.
        canvas.save();
        canvas.translate(cx, cy);
        canvas.rotate(-30);

        float phoneW = iconSize * 0.16f;
        float phoneH = iconSize * 0.28f;
        // The rectangle is centered on the origin because the canvas origin has been moved to the
        // icon center.
        RectF phoneRect = new RectF(-phoneW, -phoneH, phoneW, phoneH);
        canvas.drawRoundRect(phoneRect, DisplayUtils.dp(2), DisplayUtils.dp(2), paint);

        float corner = DisplayUtils.dp(2);
        RectF screenRect = new RectF(phoneRect.left + corner, phoneRect.top + DisplayUtils.dp(4),
                phoneRect.right - corner, phoneRect.bottom - DisplayUtils.dp(4));
        paint.setAlpha(80);
        canvas.drawRect(screenRect, paint);
        paint.setAlpha(255);
        canvas.restore();

        float arcR = iconSize * 0.38f;
        RectF arcRect = new RectF(cx - arcR, cy - arcR, cx + arcR, cy + arcR);
        // Angles run clockwise from the 3 o'clock direction, so starting at 200 and sweeping 140
        // traces the upper arc and ends at 340, the angle used for the arrowhead below.
        canvas.drawArc(arcRect, 200, 140, false, paint);

        // perp points along the arc's clockwise direction at its end. Both wing points step back
        // from the end by aLen along that direction and sit half an aLen out from and in toward
        // the center, which forms a V pointing in the direction of travel.
        float endAngle = (float) Math.toRadians(340);
        float endX = cx + arcR * (float) Math.cos(endAngle);
        float endY = cy + arcR * (float) Math.sin(endAngle);
        float aLen = iconSize * 0.1f;
        float perp = endAngle + (float) Math.PI / 2;
        Path arrowPath = new Path();
        arrowPath.moveTo(endX - aLen * (float) Math.cos(perp) + aLen * 0.5f * (float) Math.cos(endAngle),
                endY - aLen * (float) Math.sin(perp) + aLen * 0.5f * (float) Math.sin(endAngle));
        arrowPath.lineTo(endX, endY);
        arrowPath.lineTo(endX - aLen * 0.5f * (float) Math.cos(endAngle) - aLen * (float) Math.cos(perp),
                endY - aLen * 0.5f * (float) Math.sin(endAngle) - aLen * (float) Math.sin(perp));
        canvas.drawPath(arrowPath, paint);

        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * Any mode other than the four listed, including "sensor", gets the sensor label.
     */
    private String getOrientationLabel() {
        String mode = OrientationUtils.getCurrentMode();
        switch (mode) {
            case "portrait":
                return context.getString(R.string.orientation_portrait);

            case "landscape":
                return context.getString(R.string.orientation_landscape);

            case "reverse_portrait":
                return context.getString(R.string.orientation_reverse_portrait);

            case "reverse_landscape":
                return context.getString(R.string.orientation_reverse_landscape);

            case "sensor":
            default:
                return context.getString(R.string.orientation_sensor);
        }
    }

    /**
     * Updates the text in place on the current tree without a rebuild; after a rebuild it affects
     * the new view.
     */
    public void updateOrientationDescription() {
        if (orientationDesc != null) {
            orientationDesc.setText(getOrientationLabel());
        }
    }

    @Override
    public String getPanelId() { return "app_settings_display"; }

    @Override
    public void reloadFromPrefs() { updateOrientationDescription(); }

    /**
     * Each call makes a new drawable. It differs from the selected background only in its fill
     * color; both have 12dp corners.
     */
    private GradientDrawable createCardBackground() {
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(COLOR_CARD_BG);
        bg.setCornerRadius(DisplayUtils.dp(12));
        return bg;
    }

    private GradientDrawable createSelectedBackground() {
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(COLOR_SELECTED_BG);
        bg.setCornerRadius(DisplayUtils.dp(12));
        return bg;
    }

    /**
     * Restores the previous row to the plain card, then highlights the new one. The id is stored
     * even if no row exists for it yet, so the highlight is applied on the next rebuild; null just
     * clears it.
     */
    public void setSelectedItem(String itemId) {
        if (selectedItemId != null) {
            LinearLayout prev = itemCards.get(selectedItemId);
            if (prev != null) {
                prev.setBackground(createCardBackground());
            }
        }
        selectedItemId = itemId;
        if (selectedItemId != null) {
            LinearLayout current = itemCards.get(selectedItemId);
            if (current != null) {
                current.setBackground(createSelectedBackground());
            }
        }
    }

    public void clearSelection() { setSelectedItem(null); }

    private Typeface getCustomTypeface() {
        return FontCache.getBold(context);
    }

    private Typeface getDescriptionTypeface() {
        return FontCache.getRegular(context);
    }

    public void setListener(AppSettingsDisplayListener listener) {
        this.listener = listener;
    }

    /**
     * The same rootLayout is returned across rebuilds, since only its children are replaced, so a
     * host can keep this one reference attached.
     */
    public View getView() {
        return rootLayout;
    }
}
