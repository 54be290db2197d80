package com.renvaren.dmdplayground.hub;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import androidx.appcompat.content.res.AppCompatResources;

import com.renvaren.dmdplayground.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Helper class for getting category-based colors and icons for hub locations
 */
public class HubLocationIcons {
    // Colors for map markers (using AARRGGBB format - ARGB_8888)
    private static final int DEFAULT_COLOR = 0xFF218507;

    // Maps of category names to their colors and drawable resource IDs
    private static final Map<String, Integer> CATEGORY_COLORS = new HashMap<>();
    private static final Map<String, Integer> CATEGORY_DRAWABLES = new HashMap<>();
    /**
     * This pin is used for unknown categories and for Other, paired with DEFAULT_COLOR.
     */
    private static final int DEFAULT_DRAWABLE = R.drawable.places_pin_red_pin;

    static {
        // Category background colors and icons
        addCategory("Fuel Station", 0xFF4255A6, R.drawable.places_pin_fuel);
        addCategory("Restaurant", 0xFFCE4400, R.drawable.places_pin_restaurant);
        addCategory("Accommodation", 0xFFDB00C1, R.drawable.places_pin_accomodation);
        addCategory("View Point", 0xFFA032EE, R.drawable.places_pin_camera);
        addCategory("Cave", 0xFFA032EE, R.drawable.places_pin_camera);
        addCategory("Wild Camping Spot", 0xFF209300, R.drawable.places_pin_camping);
        addCategory("Campground", 0xFF209300, R.drawable.places_pin_camping);
        addCategory("Peak", 0xFF209300, R.drawable.places_pin_mountains);
        addCategory("Water Source", 0xFF004991, R.drawable.places_pin_water);
        addCategory("Picnic Area", 0xFF58B23F, R.drawable.places_pin_picnic);
        addCategory("River or Lake Side", 0xFF1328BC, R.drawable.places_pin_river);
        addCategory("Historic / Ruins", 0xFFA032EE, R.drawable.places_pin_ruins);
        addCategory("Monument", 0xFFA032EE, R.drawable.places_pin_ruins);
        addCategory("Natural Highlight", 0xFF66BB6A, R.drawable.places_pin_tree);
        addCategory("Motorcycle & Car Parking", 0xFF3F51B5, R.drawable.places_pin_park);
        addCategory("RV Parking", 0xFF3F51B5, R.drawable.places_pin_park);
        addCategory("Swim (Lake / River / Beach)", 0xFF0050AF, R.drawable.places_pin_swim);
        addCategory("Start of a Good Trail", 0xFF3F51B5, R.drawable.places_pin_blue_flag);
        addCategory("Other (will not be public)", DEFAULT_COLOR, DEFAULT_DRAWABLE);
        addCategory("Fence (will not be public)", 0xFFE10B0B, R.drawable.places_pin_fence);
        addCategory("Home (will not be public)", 0xFF008DDB, R.drawable.places_pin_home);
        addCategory("Work (will not be public)", 0xFF004379, R.drawable.places_pin_work);
        addCategory("Danger (will not be public)", 0xFFDD141E, R.drawable.gpx_pin_circle_red);

        // Also add simple category names (no "will not be public" suffix)
        addCategory("Other", DEFAULT_COLOR, DEFAULT_DRAWABLE);
        addCategory("Fence", 0xFFE10B0B, R.drawable.places_pin_fence);
        addCategory("Home", 0xFF008DDB, R.drawable.places_pin_home);
        addCategory("Work", 0xFF004379, R.drawable.places_pin_work);
        addCategory("Danger", 0xFFDD141E, R.drawable.gpx_pin_circle_red);
    }

    private static void addCategory(String name, int color, int drawable) {
        CATEGORY_COLORS.put(name, color);
        CATEGORY_DRAWABLES.put(name, drawable);
    }

    /**
     * Get the color (AARRGGBB int) for a category
     */
    public static int getCategoryColor(String category) {
        // A null or unlisted category gets the default color; drawables below follow the same
        // rule.
        if (category == null) return DEFAULT_COLOR;
        Integer color = CATEGORY_COLORS.get(category);
        return color != null ? color : DEFAULT_COLOR;
    }

    /**
     * Get the drawable resource ID for a category
     */
    public static int getCategoryDrawableRes(String category) {
        if (category == null) return DEFAULT_DRAWABLE;
        Integer res = CATEGORY_DRAWABLES.get(category);
        return res != null ? res : DEFAULT_DRAWABLE;
    }

    /**
     * Create a pin bitmap for a category with the specified scale.
     * @param context Android context
     * @param category hub category name
     * @param appSize base icon size
     * @param userScale user preference multiplier
     * @return Bitmap of the pin icon sized as (appSize × userScale), left blank if the drawable is missing
     */
    public static Bitmap createPinBitmap(Context context, String category, int appSize, float userScale) {
        // Calculate bitmap size as app size × user multiplier
        int bitmapSize = Math.max(1, Math.round(appSize * userScale));
        int drawableRes = getCategoryDrawableRes(category);

        // Create bitmap at exact calculated size
        Bitmap bitmap = Bitmap.createBitmap(bitmapSize, bitmapSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        // Get and scale the drawable to the calculated size
        Drawable drawable = AppCompatResources.getDrawable(context, drawableRes);
        // If the drawable cannot be loaded, the bitmap comes back fully transparent rather than
        // null. The bounds force the drawable into a square, whatever its own aspect ratio.
        if (drawable != null) {
            drawable.setBounds(0, 0, bitmapSize, bitmapSize);
            drawable.draw(canvas);
        }

        return bitmap;
    }
}
