package com.renvaren.dmdplayground.planner;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;

import com.renvaren.dmdplayground.R;
import com.renvaren.dmdplayground.utils.AppTheme;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.FontCache;
import com.renvaren.dmdplayground.utils.PanelHeaderStyle;
import com.renvaren.dmdplayground.utils.UnitUtils;
import com.renvaren.dmdplayground.views.BottomFadeScrollView;

import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Tag;
import org.mapsforge.poi.android.storage.AndroidPoiPersistenceManagerFactory;
import org.mapsforge.poi.storage.PoiCategory;
import org.mapsforge.poi.storage.PoiPersistenceManager;
import org.mapsforge.poi.storage.PointOfInterest;
import org.mapsforge.poi.storage.WhitelistPoiCategoryFilter;
import org.oscim.core.GeoPoint;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Full-panel sheet of the planner's "add nearby" action. The user picks one of four
 * categories (food, fuel, lodging, viewpoints); the offline POI files are searched around the
 * search center off the main thread, and the nearest hits are listed. A tap on a hit reports it
 * as a new stop.
 */
public class PlannerPoiSheet {
    private static final String TAG = "PlannerPoiSheet";

    /** Search radius around the center. */
    private static final int SEARCH_RADIUS_M = 25_000;
    /** Most hits listed, over all POI files together. */
    private static final int RESULT_LIMIT = 30;

    /** Chip labels, icons and the POI file category titles each chip searches. */
    private static final int[] CHIP_LABELS = {
            R.string.planner_poi_chip_food, R.string.planner_poi_chip_fuel,
            R.string.planner_poi_chip_lodging, R.string.planner_poi_chip_view
    };
    private static final int[] CHIP_ICONS = {
            R.drawable.ic_poi_food, R.drawable.ic_poi_gas_station,
            R.drawable.ic_poi_lodging_hotel, R.drawable.ic_poi_viewpoint
    };
    private static final List<List<String>> CHIP_DB_TITLES = Arrays.asList(
            Arrays.asList("Restaurants", "Fast food restaurants", "Cafes"),
            Arrays.asList("Fuel stations"),
            Arrays.asList("Hotels", "Hostels", "Guest houses", "Chalets", "Motels", "Alpine huts"),
            Arrays.asList("Viewpoints"));

    public interface Listener {
        void onPlannerPoiClose();

        void onPlannerPoiPicked(double lat, double lon, String displayName);
    }

    /** Supplies the POI files to search and the point to search around. */
    public interface FilesProvider {
        List<File> getPoiFiles();

        /** Null when no center is known; nothing is searched then. */
        GeoPoint getSearchCenter();
    }

    /** One search hit. */
    private static final class Hit {
        String name;
        double lat;
        double lon;
        double distM;
    }

    private final Context context;
    private final FrameLayout rootLayout;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private Listener listener;
    private FilesProvider filesProvider;

    private LinearLayout chipRow;
    private LinearLayout resultsLayout;
    /** Chip picked last; -1 before a pick. */
    private int selectedChip = -1;
    /** Incremented by every search and reset, so results of an older search are dropped. */
    private int searchGeneration;

    private int COLOR_TEXT;
    private int COLOR_TEXT_DIM;
    private int COLOR_BACKGROUND;
    private int COLOR_CARD_BG;
    private int COLOR_ACCENT;

    public PlannerPoiSheet(Context context) {
        this.context = context;
        rootLayout = new FrameLayout(context);
        rootLayout.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        // The planner sheet under this one must not react to touches that fall between rows.
        rootLayout.setClickable(true);
        buildContent();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setFilesProvider(FilesProvider provider) {
        this.filesProvider = provider;
    }

    public View getView() {
        return rootLayout;
    }

    /** Back to the start state: no category picked, no results, any running search dropped. */
    public void reset() {
        ++searchGeneration;
        selectedChip = -1;
        buildContent();
    }

    /** Drops any running search and stops the search thread. */
    public void onDestroy() {
        ++searchGeneration;
        executor.shutdownNow();
    }

    private void loadThemeColors() {
        COLOR_ACCENT = AppTheme.dyn(0xFF00B4FF, AppTheme.accentText());
        COLOR_TEXT = AppTheme.dyn(0xFFFFFFFF, AppTheme.textPrimary());
        COLOR_TEXT_DIM = AppTheme.dyn(0xB3FFFFFF, AppTheme.textSecondary());
        COLOR_BACKGROUND = AppTheme.dyn(0xFF1A1A2A, AppTheme.background());
        COLOR_CARD_BG = AppTheme.dyn(0x40000000, AppTheme.cardScrim());
    }

    private void buildContent() {
        loadThemeColors();
        rootLayout.removeAllViews();
        rootLayout.setBackgroundColor(COLOR_BACKGROUND);

        LinearLayout mainLayout = new LinearLayout(context);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        mainLayout.addView(createHeader());

        ScrollView scrollView = new BottomFadeScrollView(context);
        DisplayUtils.styleScrollbar(scrollView);
        scrollView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f));
        scrollView.setFillViewport(true);

        LinearLayout contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setPadding(DisplayUtils.dp(16), DisplayUtils.dp(8),
                DisplayUtils.dp(16), DisplayUtils.dp(16));

        contentLayout.addView(createSectionLabel(R.string.planner_poi_section_category));
        chipRow = new LinearLayout(context);
        chipRow.setOrientation(LinearLayout.HORIZONTAL);
        contentLayout.addView(chipRow, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        renderChips();

        TextView resultsLabel = createSectionLabel(R.string.planner_poi_section_results);
        ((LinearLayout.LayoutParams) resultsLabel.getLayoutParams()).topMargin = DisplayUtils.dp(16);
        contentLayout.addView(resultsLabel);
        resultsLayout = new LinearLayout(context);
        resultsLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.addView(resultsLayout, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        showMessage(R.string.planner_poi_pick_category);

        scrollView.addView(contentLayout);
        mainLayout.addView(scrollView);
        rootLayout.addView(mainLayout);
    }

    private LinearLayout createHeader() {
        LinearLayout header = new LinearLayout(context);
        PanelHeaderStyle.applyTo(header);

        ImageButton backButton = new ImageButton(context);
        backButton.setImageDrawable(DisplayUtils.createBackIconLeft(context));
        PanelHeaderStyle.styleBackButton(backButton);
        backButton.setOnClickListener(v -> {
            if (listener != null) listener.onPlannerPoiClose();
        });
        header.addView(backButton);

        TextView title = new TextView(context);
        title.setText(context.getString(R.string.planner_add_nearby));
        title.setTextColor(COLOR_TEXT);
        title.setTextSize(DisplayUtils.sp(18));
        title.setTypeface(getCustomTypeface());
        FontCache.applySharpRendering(title);
        title.setPadding(DisplayUtils.dp(12), 0, 0, 0);
        title.setMaxLines(1);
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        header.addView(title);

        return header;
    }

    private TextView createSectionLabel(int textRes) {
        TextView label = new TextView(context);
        label.setText(textRes);
        label.setTextColor(COLOR_ACCENT);
        label.setTextSize(DisplayUtils.sp(18));
        label.setTypeface(getCustomTypeface());
        FontCache.applySharpRendering(label);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, DisplayUtils.dp(8), 0, DisplayUtils.dp(8));
        label.setLayoutParams(lp);
        return label;
    }

    /** One equal-width chip per category; the picked one is outlined in the accent colour. */
    private void renderChips() {
        chipRow.removeAllViews();
        for (int i = 0; i < CHIP_LABELS.length; i++) {
            final int index = i;
            boolean selected = i == selectedChip;

            LinearLayout chip = new LinearLayout(context);
            chip.setOrientation(LinearLayout.VERTICAL);
            chip.setGravity(Gravity.CENTER);
            chip.setPadding(DisplayUtils.dp(4), DisplayUtils.dp(10), DisplayUtils.dp(4), DisplayUtils.dp(10));
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(selected ? AppTheme.selectedSurface() : COLOR_CARD_BG);
            bg.setCornerRadius(DisplayUtils.dp(12));
            if (selected) bg.setStroke(DisplayUtils.dp(2), COLOR_ACCENT);
            chip.setBackground(bg);

            ImageView icon = new ImageView(context);
            // A failing icon load leaves the slot blank; the label still names the chip.
            try {
                icon.setImageDrawable(AppCompatResources.getDrawable(context, CHIP_ICONS[i]));
            } catch (Exception ignored) {
            }
            chip.addView(icon, new LinearLayout.LayoutParams(DisplayUtils.dp(28), DisplayUtils.dp(28)));

            TextView label = new TextView(context);
            label.setText(CHIP_LABELS[i]);
            label.setTextColor(selected ? COLOR_ACCENT : COLOR_TEXT);
            label.setTextSize(DisplayUtils.sp(14));
            label.setTypeface(getCustomTypeface());
            FontCache.applySharpRendering(label);
            label.setGravity(Gravity.CENTER);
            label.setMaxLines(1);
            label.setEllipsize(TextUtils.TruncateAt.END);
            LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            labelParams.topMargin = DisplayUtils.dp(4);
            chip.addView(label, labelParams);

            chip.setClickable(true);
            chip.setOnClickListener(v -> onChipTapped(index));
            DisplayUtils.applyTapFeedback(chip);

            LinearLayout.LayoutParams chipParams = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            if (i > 0) chipParams.leftMargin = DisplayUtils.dp(8);
            chipRow.addView(chip, chipParams);
        }
    }

    private void onChipTapped(int index) {
        selectedChip = index;
        renderChips();

        List<File> files = filesProvider != null ? filesProvider.getPoiFiles() : null;
        final List<File> existing = new ArrayList<>();
        if (files != null) {
            for (File f : files) {
                if (f != null && f.exists()) existing.add(f);
            }
        }
        if (existing.isEmpty()) {
            ++searchGeneration;
            showMessage(R.string.planner_poi_no_data);
            return;
        }
        GeoPoint center = filesProvider.getSearchCenter();
        if (center == null) {
            ++searchGeneration;
            showMessage(R.string.planner_poi_no_results);
            return;
        }

        final int gen = ++searchGeneration;
        final List<String> titles = CHIP_DB_TITLES.get(index);
        final LatLong centerLatLong = new LatLong(center.getLatitude(), center.getLongitude());
        showMessage(R.string.planner_poi_searching);
        try {
            executor.execute(() -> {
                List<Hit> hits = search(existing, titles, centerLatLong);
                mainHandler.post(() -> {
                    // A newer search, a reset or a destroy came in meanwhile.
                    if (gen != searchGeneration) return;
                    showResults(hits);
                });
            });
        } catch (java.util.concurrent.RejectedExecutionException e) {
            // The sheet was destroyed; nothing is searched any more.
            Log.w(TAG, "Search after destroy ignored");
        }
    }

    /**
     * Searches every valid POI file for the category titles around the center, nearest first,
     * merged over all files and cut to {@link #RESULT_LIMIT}. Runs on the search thread.
     */
    private List<Hit> search(List<File> files, List<String> titles, LatLong center) {
        List<Hit> hits = new ArrayList<>();
        for (File file : files) {
            PoiPersistenceManager pm = null;
            try {
                pm = AndroidPoiPersistenceManagerFactory.getPoiPersistenceManager(file.getAbsolutePath(), true);
                if (!pm.isValidDataBase()) continue;

                WhitelistPoiCategoryFilter filter = new WhitelistPoiCategoryFilter();
                int matched = 0;
                for (String title : titles) {
                    try {
                        PoiCategory cat = pm.getCategoryManager().getPoiCategoryByTitle(title);
                        if (cat != null) {
                            filter.addCategory(cat);
                            matched++;
                        }
                    } catch (Exception ignored) {
                    }
                }
                // A file without any of the categories has nothing to offer for this chip.
                if (matched == 0) continue;

                Collection<PointOfInterest> results = pm.findNearPosition(
                        center, SEARCH_RADIUS_M, filter, null, center, RESULT_LIMIT, true);
                if (results == null) continue;
                for (PointOfInterest poi : results) {
                    String name = poiName(poi);
                    if (name == null || name.isEmpty()) continue;
                    Hit hit = new Hit();
                    hit.name = name;
                    hit.lat = poi.getLatitude();
                    hit.lon = poi.getLongitude();
                    hit.distM = center.sphericalDistance(new LatLong(hit.lat, hit.lon));
                    hits.add(hit);
                }
            } catch (Exception e) {
                Log.e(TAG, "Error searching " + file.getName() + ": " + e.getMessage());
            } finally {
                if (pm != null) {
                    try {
                        pm.close();
                    } catch (Exception ignored) {
                    }
                }
            }
        }
        Collections.sort(hits, (a, b) -> Double.compare(a.distM, b.distM));
        return hits.size() > RESULT_LIMIT ? new ArrayList<>(hits.subList(0, RESULT_LIMIT)) : hits;
    }

    /** The POI's name, else its English name, else its brand or operator; null when none. */
    private static String poiName(PointOfInterest poi) {
        String name = poi.getName();
        if (name == null || name.isEmpty()) name = poi.getName("en");
        if ((name == null || name.isEmpty()) && poi.getTags() != null) {
            String brand = null;
            String operator = null;
            for (Tag tag : poi.getTags()) {
                if (tag.key == null || tag.value == null || tag.value.isEmpty()) continue;
                if ("brand".equals(tag.key)) brand = tag.value;
                else if ("operator".equals(tag.key)) operator = tag.value;
            }
            name = brand != null ? brand : operator;
        }
        return name;
    }

    private void showMessage(int textRes) {
        resultsLayout.removeAllViews();
        TextView text = new TextView(context);
        text.setText(textRes);
        text.setTextColor(COLOR_TEXT_DIM);
        text.setTextSize(DisplayUtils.sp(16));
        text.setTypeface(getDescriptionTypeface());
        FontCache.applySharpRendering(text);
        text.setGravity(Gravity.CENTER);
        text.setPadding(0, DisplayUtils.dp(24), 0, 0);
        resultsLayout.addView(text);
    }

    private void showResults(List<Hit> hits) {
        if (hits.isEmpty()) {
            showMessage(R.string.planner_poi_no_results);
            return;
        }
        resultsLayout.removeAllViews();
        for (Hit hit : hits) {
            resultsLayout.addView(createResultRow(hit));
        }
    }

    private View createResultRow(Hit hit) {
        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.HORIZONTAL);
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setPadding(DisplayUtils.dp(14), DisplayUtils.dp(10), DisplayUtils.dp(14), DisplayUtils.dp(10));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(COLOR_CARD_BG);
        bg.setCornerRadius(DisplayUtils.dp(12));
        card.setBackground(bg);
        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cardParams.setMargins(0, DisplayUtils.dp(3), 0, DisplayUtils.dp(3));
        card.setLayoutParams(cardParams);

        TextView nameText = new TextView(context);
        nameText.setText(hit.name);
        nameText.setTextColor(COLOR_TEXT);
        nameText.setTextSize(DisplayUtils.sp(16));
        nameText.setTypeface(getCustomTypeface());
        FontCache.applySharpRendering(nameText);
        nameText.setMaxLines(1);
        nameText.setEllipsize(TextUtils.TruncateAt.END);
        card.addView(nameText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        TextView distText = new TextView(context);
        distText.setText(UnitUtils.distanceSmart(hit.distM / 1000.0));
        distText.setTextColor(COLOR_ACCENT);
        distText.setTextSize(DisplayUtils.sp(16));
        distText.setTypeface(getCustomTypeface());
        FontCache.applySharpRendering(distText);
        distText.setPadding(DisplayUtils.dp(8), 0, 0, 0);
        card.addView(distText);

        card.setClickable(true);
        card.setOnClickListener(v -> {
            if (listener != null) listener.onPlannerPoiPicked(hit.lat, hit.lon, hit.name);
        });
        DisplayUtils.applyTapFeedback(card);
        return card;
    }

    private Typeface getCustomTypeface() {
        return FontCache.getBold(context);
    }

    private Typeface getDescriptionTypeface() {
        return FontCache.getRegular(context);
    }
}
