/*
 * Builds a card of six profile slots, each a vertical stack of avatar, name and vehicle name, and
 * keeps it in step with ProfileManager. Construction loads theme colors, builds every view once
 * into four parallel arrays indexed by slot id, then registers a change listener whose callbacks
 * post a full refresh onto the view's queue. refreshAllSlots reads each profile, hides
 * unconfigured slots and redraws avatar, label color and vehicle text. applyOrientationLayout and
 * applySlotChildParams rebuild layout params whenever the compact or tall flag changes. Taps and
 * long presses go out through the Listener, and are forwarded only once one is set.
 */
package com.renvaren.dmdplayground.home.views;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvaren.dmdplayground.profile.Profile;
import com.renvaren.dmdplayground.profile.ProfileAvatar;
import com.renvaren.dmdplayground.profile.ProfileManager;
import com.renvaren.dmdplayground.utils.AppTheme;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.FontCache;
import com.renvaren.dmdplayground.utils.Themeable;

/**
 * Profile switcher widget - row of up to 6 profile slots with avatars
 * (photo or initials), name and optional vehicle name below.
 * Tap activates a configured slot, long-press is forwarded to the listener.
 * Unconfigured slots are hidden.
 */
public class home_profile_switcher_row implements Themeable {

    /**
     * Callbacks for slot gestures; both receive the slot index 0 to 5. Activation is only
     * requested for a configured slot that is not already active.
     */
    public interface Listener {
        void onProfileActivateRequested(int slotId);
        void onSlotLongPress(int slotId);
    }

    private final Context context;
    private final FrameLayout rootLayout;
    private Listener listener;

    /**
     * Parallel arrays indexed by slot id 0 to 5; entry i in each array belongs to the same slot,
     * and all are filled once while the layout is built.
     */
    private final LinearLayout[] slotViews = new LinearLayout[6];
    private final ImageView[] avatarViews = new ImageView[6];
    private final TextView[] labelViews = new TextView[6];
    private final TextView[] vehicleViews = new TextView[6];

    private LinearLayout slotsContainer;

    // Colors
    private int COLOR_LABEL;
    private int COLOR_LABEL_ACTIVE;
    private int COLOR_VEHICLE;
    private int COLOR_CARD_BG;

    /**
     * Diagonal top-left to bottom-right gradient used only in dark themes; light themes use the
     * flat surface color instead.
     */
    private static final int[] BACKGROUND_GRADIENT_COLORS = new int[]{
            0xFF1A2538, // Deep navy for depth
            0xFF2C3E50, // Accent blue-gray
            0xFF252A3A, // Base gray-blue
            0xFF34495E,
            0xFF2E3A4F
    };

    /**
     * Re-reads the palette from AppTheme. This must run before any view is built or recolored,
     * because createSlot and refreshSlot copy these fields into views rather than reading the
     * theme themselves.
     */
    private void loadThemeColors() {
        COLOR_LABEL = AppTheme.dyn(0xFFE6E6E6, AppTheme.textPrimary());
        COLOR_LABEL_ACTIVE = AppTheme.dyn(0xFF00B4FF, AppTheme.accentText());
        COLOR_VEHICLE = AppTheme.dyn(0xFFC2C2CC, AppTheme.textSecondary());
        COLOR_CARD_BG = AppTheme.surface();
    }

    /**
     * Returns a fresh drawable on each call so applyTheme can swap it in. COLOR_CARD_BG is only
     * applied in light mode because the dark branch gets its colors from the gradient constructor.
     */
    private GradientDrawable cardBackground() {
        GradientDrawable g = AppTheme.isLight()
                ? new GradientDrawable()
                : new GradientDrawable(GradientDrawable.Orientation.TL_BR, BACKGROUND_GRADIENT_COLORS);
        if (AppTheme.isLight()) g.setColor(COLOR_CARD_BG);
        g.setCornerRadius(DisplayUtils.dp(CORNER_RADIUS_DP));
        return g;
    }

    private static final int CORNER_RADIUS_DP = 12;
    private static final int AVATAR_SIZE_DP = 56;
    private static final int AVATAR_SIZE_COMPACT_DP = 40;

    private boolean isCompactMode = false;
    private int currentOrientation;
    private boolean tallMode = false;

    /**
     * Both events can change which slots are configured, active or named, so each triggers a full
     * refresh; post queues it on the view's UI thread rather than touching views inside the
     * manager callback.
     */
    private final ProfileManager.ProfileChangeListener activeChangeListener =
            new ProfileManager.ProfileChangeListener() {
                @Override public void onActiveProfileChanged(int previousSlot, int activeSlot) {
                    rootLayout.post(home_profile_switcher_row.this::refreshAllSlots);
                }
                @Override public void onProfileEdited(int slotId) {
                    rootLayout.post(home_profile_switcher_row.this::refreshAllSlots);
                }
            };

    /**
     * Order matters: colors first, then the views that read them, then listener registration.
     * Registration happens here and again on each attach. It is removed both on detach and in
     * onDestroy.
     */
    public home_profile_switcher_row(Context context) {
        this.context = context;
        loadThemeColors();
        rootLayout = createLayout();
        ProfileManager.getInstance(context).addListener(activeChangeListener);
        // Attach removes before adding so the listener, already registered above, is never held
        // twice. The refresh on attach catches profile changes made while detached, when no events
        // were received.
        rootLayout.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View v) {
                ProfileManager pm = ProfileManager.getInstance(context);
                pm.removeListener(activeChangeListener);
                pm.addListener(activeChangeListener);
                refreshAllSlots();
            }
            @Override public void onViewDetachedFromWindow(View v) {
                ProfileManager.getInstance(context).removeListener(activeChangeListener);
            }
        });
    }

    public void setListener(Listener listener) { this.listener = listener; }

    public View getView() { return rootLayout; }

    @Override
    public void applyTheme() {
        // Colors must be reloaded first. The background and vehicle colors are pushed directly,
        // while label colors are set inside refreshSlot because they depend on which slot is
        // active.
        loadThemeColors();
        if (rootLayout != null) rootLayout.setBackground(cardBackground());
        for (TextView v : vehicleViews) {
            if (v != null) v.setTextColor(COLOR_VEHICLE);
        }
        refreshAllSlots();
    }

    public void refreshAllSlots() {
        for (int i = 0; i < 6; i++) refreshSlot(i);
    }

    /**
     * Only an actual orientation change reapplies slot layout params; the first value is recorded
     * in createLayout, so a callback with the same orientation does nothing.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        if (newConfig.orientation != currentOrientation) {
            currentOrientation = newConfig.orientation;
            applyOrientationLayout();
        }
    }

    /**
     * Compact mode changes avatar size, label visibility and vehicle visibility, so both the
     * layout params and the slot contents must be redone; setTallMode only changes params.
     */
    public void setCompactMode(boolean compact) {
        if (isCompactMode == compact) return;
        isCompactMode = compact;
        applyOrientationLayout();
        refreshAllSlots();
    }

    public void setTallMode(boolean tall) {
        if (tallMode == tall) return;
        tallMode = tall;
        applyOrientationLayout();
    }

    public void onDestroy() {
        ProfileManager.getInstance(context).removeListener(activeChangeListener);
    }

    // --- Layout Creation ---

    private FrameLayout createLayout() {
        // Seeds currentOrientation so the first onConfigurationChanged call compares against the
        // real starting orientation.
        currentOrientation = context.getResources().getConfiguration().orientation;

        FrameLayout outer = new FrameLayout(context);
        outer.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        outer.setBackground(cardBackground());

        // Column wrapper
        contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setGravity(Gravity.CENTER);
        contentLayout.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        contentLayout.setPadding(
                DisplayUtils.dp(6), DisplayUtils.dp(6),
                DisplayUtils.dp(6), DisplayUtils.dp(6));

        // Slots container — orientation set dynamically
        slotsContainer = new LinearLayout(context);
        slotsContainer.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        for (int i = 0; i < 6; i++) {
            LinearLayout slot = createSlot(i);
            slotViews[i] = slot;
            slotsContainer.addView(slot);
        }

        // Runs after every slot is stored in slotViews, because applyOrientationLayout skips null
        // slots and would otherwise leave them without layout params.
        applyOrientationLayout();

        contentLayout.addView(slotsContainer);
        outer.addView(contentLayout);
        // The first fill happens here, before rootLayout is assigned; refreshSlot reads only the
        // slot arrays and ProfileManager, so it does not need the root.
        refreshAllSlots();
        return outer;
    }

    private LinearLayout createSlot(final int slotId) {
        LinearLayout slot = new LinearLayout(context);
        slot.setGravity(Gravity.CENTER);
        slot.setPadding(DisplayUtils.dp(4), DisplayUtils.dp(4),
                DisplayUtils.dp(4), DisplayUtils.dp(4));

        // Avatar
        ImageView avatar = new ImageView(context);
        avatar.setScaleType(ImageView.ScaleType.FIT_CENTER);
        avatarViews[slotId] = avatar;
        slot.addView(avatar);

        // Primary label
        TextView label = new TextView(context);
        label.setTextColor(COLOR_LABEL);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, DisplayUtils.sp(14));
        label.setTypeface(FontCache.getBold(context));
        FontCache.applySharpRendering(label);
        label.setMaxLines(1);
        label.setEllipsize(TextUtils.TruncateAt.END);
        labelViews[slotId] = label;
        slot.addView(label);

        // Vehicle
        TextView vehicle = new TextView(context);
        vehicle.setTextColor(COLOR_VEHICLE);
        vehicle.setTextSize(TypedValue.COMPLEX_UNIT_SP, DisplayUtils.sp(15));
        vehicle.setTypeface(FontCache.getRegular(context));
        FontCache.applySharpRendering(vehicle);
        vehicle.setMaxLines(1);
        vehicle.setEllipsize(TextUtils.TruncateAt.END);
        vehicleViews[slotId] = vehicle;
        slot.addView(vehicle);

        slot.setClickable(true);
        slot.setFocusable(true);
        DisplayUtils.applyTapFeedback(slot);

        // Tapping the already active slot does nothing, and with no listener set taps are ignored
        // entirely.
        slot.setOnClickListener(v -> {
            if (listener == null) return;
            ProfileManager pm = ProfileManager.getInstance(context);
            boolean configured = pm.getProfile(slotId).isConfigured();
            if (configured && slotId != pm.getActiveSlotId()) {
                listener.onProfileActivateRequested(slotId);
            }
        });
        // Returning false when no listener is set leaves the long press unconsumed, so the view's
        // normal handling of the event continues.
        slot.setOnLongClickListener(v -> {
            if (listener != null) {
                listener.onSlotLongPress(slotId);
                return true;
            }
            return false;
        });

        return slot;
    }

    private LinearLayout contentLayout;

    // --- Slot Refresh ---

    private void refreshSlot(int slotId) {
        // Skips slots whose views are not yet built. An unconfigured slot becomes GONE and returns
        // early, leaving its old avatar and text in place until it is configured again.
        if (slotViews[slotId] == null || avatarViews[slotId] == null
                || labelViews[slotId] == null) {
            return;
        }

        ProfileManager pm = ProfileManager.getInstance(context);
        Profile profile = pm.getProfile(slotId);
        boolean isActive = (slotId == pm.getActiveSlotId());
        boolean configured = profile.isConfigured();

        if (!configured) {
            slotViews[slotId].setVisibility(View.GONE);
            return;
        }

        slotViews[slotId].setVisibility(View.VISIBLE);

        // Avatar
        int avatarSize = DisplayUtils.dp(isCompactMode ? AVATAR_SIZE_COMPACT_DP : AVATAR_SIZE_DP);

        // A stored photo takes precedence over initials. Both renderers get the active flag and
        // the same pixel size that applySlotChildParams uses for the ImageView, so bitmap and view
        // dimensions match.
        Bitmap avatarBitmap;
        Bitmap photo = pm.loadProfilePhoto(slotId);
        if (photo != null) {
            avatarBitmap = ProfileAvatar.renderPhoto(photo, avatarSize, slotId, isActive);
        } else {
            avatarBitmap = ProfileAvatar.renderInitials(
                    context, profile.getInitials(), slotId, avatarSize, isActive);
        }
        avatarViews[slotId].setImageBitmap(avatarBitmap);

        // Label
        labelViews[slotId].setText(profile.getDisplayName());
        labelViews[slotId].setTextColor(isActive ? COLOR_LABEL_ACTIVE : COLOR_LABEL);

        // Vehicle
        TextView veh = vehicleViews[slotId];
        // A vehicle line appears only when the name has non-whitespace text and compact mode is
        // off; for example, a name of two spaces hides it just as null does.
        if (veh != null) {
            String vehicleName = profile.getVehicleName();
            if (vehicleName != null && !vehicleName.trim().isEmpty()) {
                veh.setText(vehicleName);
                veh.setVisibility(isCompactMode ? View.GONE : View.VISIBLE);
            } else {
                veh.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Each slot gets weight 1 with zero size along the container's axis, so visible slots share
     * the space equally. GONE slots take no share, so with three configured profiles in a
     * horizontal row each gets a third of the width, less its 2dp margins on each side.
     */
    private void applyOrientationLayout() {
        if (slotsContainer == null) return;

        // Tall mode swaps the axis: slots are full width and split the height, with 2dp margins
        // above and below instead of left and right.
        if (tallMode) {
            // Tall mode: slots stack vertically
            slotsContainer.setOrientation(LinearLayout.VERTICAL);
            slotsContainer.setGravity(Gravity.CENTER);
            for (int i = 0; i < 6; i++) {
                LinearLayout slot = slotViews[i];
                if (slot == null) continue;
                slot.setOrientation(LinearLayout.VERTICAL);
                slot.setGravity(Gravity.CENTER);
                int margin = DisplayUtils.dp(2);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        0, 1.0f);
                lp.setMargins(0, margin, 0, margin);
                slot.setLayoutParams(lp);
                applySlotChildParams(i);
            }
        } else {
            // Otherwise: 6 slots side by side horizontally
            slotsContainer.setOrientation(LinearLayout.HORIZONTAL);
            slotsContainer.setGravity(Gravity.CENTER);

            int margin = DisplayUtils.dp(2);
            for (int i = 0; i < 6; i++) {
                LinearLayout slot = slotViews[i];
                if (slot == null) continue;
                slot.setOrientation(LinearLayout.VERTICAL);
                slot.setGravity(Gravity.CENTER);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);
                lp.setMargins(margin, 0, margin, 0);
                slot.setLayoutParams(lp);
                applySlotChildParams(i);
            }
        }
    }

    /**
     * Sets per-slot child params from isCompactMode alone: the avatar is 40dp square in compact
     * mode and 56dp otherwise, the label top margin is 4dp or 8dp, and the label text size is 14
     * or 17.
     */
    private void applySlotChildParams(int slotId) {
        int newSize = isCompactMode ? AVATAR_SIZE_COMPACT_DP : AVATAR_SIZE_DP;

        if (avatarViews[slotId] != null) {
            avatarViews[slotId].setLayoutParams(new LinearLayout.LayoutParams(
                    DisplayUtils.dp(newSize),
                    DisplayUtils.dp(newSize)));
        }

        if (labelViews[slotId] != null) {
            LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            labelParams.setMargins(0, DisplayUtils.dp(isCompactMode ? 4 : 8), 0, 0);
            labelViews[slotId].setLayoutParams(labelParams);
            labelViews[slotId].setGravity(Gravity.CENTER);
            labelViews[slotId].setTextSize(TypedValue.COMPLEX_UNIT_SP,
                    DisplayUtils.sp(isCompactMode ? 14 : 17));
            // refreshSlot never touches this visibility, so whether the name shows changes only
            // when this method runs.
            labelViews[slotId].setVisibility(isCompactMode ? View.GONE : View.VISIBLE);
        }

        if (vehicleViews[slotId] != null) {
            LinearLayout.LayoutParams vParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            vParams.setMargins(0, DisplayUtils.dp(1), 0, 0);
            vehicleViews[slotId].setLayoutParams(vParams);
            vehicleViews[slotId].setGravity(Gravity.CENTER);
            vehicleViews[slotId].setTextSize(TypedValue.COMPLEX_UNIT_SP, DisplayUtils.sp(15));
        }
    }
}
