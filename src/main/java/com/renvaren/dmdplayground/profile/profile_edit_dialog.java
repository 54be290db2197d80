/*
 * Builds, entirely in code, a full-screen overlay with a card for editing one profile slot's name,
 * vehicle and photo. The constructor calls buildContent, which reads the slot's stored profile
 * from ProfileManager, builds the card and finds the avatar and both inputs again by their tags.
 * applyTheme runs the same build again and puts back the typed text and any staged photo. A photo
 * picked through the host arrives in applyPhoto and waits in pendingPhoto until Save. Save writes
 * a new Profile and then the photo; Clear tells the sync coordinator and wipes the slot. Every
 * outcome reaches the host only through the listener set with setListener.
 */
package com.renvaren.dmdplayground.profile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvaren.dmdplayground.R;
import com.renvaren.dmdplayground.utils.AppTheme;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.DmdEditText;
import com.renvaren.dmdplayground.utils.FontCache;
import com.renvaren.dmdplayground.utils.Themeable;
import com.renvaren.dmdplayground.views.Dialogs;

/**
 * Edit dialog for rider profile details. Edits are staged in the dialog and
 * saved only when the user taps Save. Photo picking is delegated to the
 * listener, which hands the chosen bitmap back via {@link #applyPhoto}.
 */
public class profile_edit_dialog implements Themeable {

    /**
     * Callbacks to the host. Every call site checks for a null listener, so taps before
     * setListener do nothing, and the dialog never removes itself: the host must act on onDismiss
     * and onProfileSaved.
     */
    public interface Listener {
        /** User tapped Save and we persisted the new profile. */
        void onProfileSaved(int slot);

        /** Dialog should close: Cancel, the dimmed backdrop, or after clearing the slot. */
        void onDismiss();

        /** User tapped the avatar to pick a photo. */
        void onPickPhotoTapped(int slot);
    }

    private final Context context;
    private final ProfileManager profileManager;
    private final int slot;
    private final FrameLayout rootView;

    private Listener listener;
    private ImageView avatarPreview;
    private EditText nameInput;
    private EditText vehicleInput;
    /**
     * Photo staged by applyPhoto. It stays null until a photo is picked, survives theme rebuilds,
     * and is written to storage only by attemptSave.
     */
    private Bitmap pendingPhoto;

    /**
     * Filled by loadThemeColors and read by every build helper, so they must be loaded before any
     * views are built; buildContent does this as its first step.
     */
    private int CARD_BG, INPUT_BG, INPUT_HINT, TEXT_PRIMARY, TEXT_DIM, ACCENT, DANGER;

    /**
     * Each color comes from AppTheme.dyn, given a fixed ARGB value and the current theme's value.
     * The colors are read again on every build, so a theme change shows up after applyTheme.
     */
    private void loadThemeColors() {
        CARD_BG       = AppTheme.dyn(0xFF1A1A2A, AppTheme.surface());
        INPUT_BG      = AppTheme.dyn(0xFF252535, AppTheme.surfaceVariant());
        INPUT_HINT    = AppTheme.dyn(0x66FFFFFF, AppTheme.textMuted());
        TEXT_PRIMARY  = AppTheme.dyn(0xFFFFFFFF, AppTheme.textPrimary());
        TEXT_DIM      = AppTheme.dyn(0x99FFFFFF, AppTheme.textSecondary());
        ACCENT        = AppTheme.dyn(0xFF00B4FF, AppTheme.accentText());
        DANGER        = AppTheme.dyn(0xFFFF5722, AppTheme.danger());
    }

    public profile_edit_dialog(Context context, int slot) {
        this.context = context;
        this.profileManager = ProfileManager.getInstance(context);
        this.slot = slot;
        this.rootView = new FrameLayout(context);
        this.rootView.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Makes the scrim around the card take taps, so a tap outside the card dismisses the
        // dialog and never reaches the views beneath it.
        this.rootView.setClickable(true);
        this.rootView.setOnClickListener(v -> {
            if (listener != null) listener.onDismiss();
        });
        buildContent();
    }

    private void buildContent() {
        loadThemeColors();
        // Clears the old card first, so a rebuild from applyTheme replaces it instead of stacking
        // a second card on top.
        rootView.removeAllViews();
        rootView.setBackgroundColor(Dialogs.overlayScrimColor());

        // buildCard and buildButtonRow call methods on this profile without a null check, so
        // getProfile must return an object even for an empty slot.
        Profile existing = profileManager.getProfile(slot);
        LinearLayout card = buildCard(existing);

        int dialogMaxWidth = DisplayUtils.dp(420);
        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        // Caps the width at 420dp and keeps 24dp free on each side. On a 360dp-wide screen this
        // gives min(420, 312) = 312dp; on a screen 600dp wide it gives 420dp.
        int dialogWidth = Math.min(dialogMaxWidth, screenWidth - DisplayUtils.dp(48));

        FrameLayout.LayoutParams cardParams = new FrameLayout.LayoutParams(
                dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        cardParams.gravity = Gravity.CENTER;
        card.setLayoutParams(cardParams);
        rootView.addView(card);

        // buildCard returns only the card, so the inputs are found again by tag. These fields are
        // reassigned on every build, so they always point at the views currently shown.
        avatarPreview = card.findViewWithTag("avatar");
        nameInput     = card.findViewWithTag("name");
        vehicleInput  = card.findViewWithTag("vehicle");
    }

    /**
     * Rebuilds the dialog with the current theme colors, restoring the typed
     * name/vehicle text and re-rendering any staged photo.
     */
    @Override
    public void applyTheme() {
        // The text is captured before rebuilding because buildContent creates new inputs filled
        // from the stored profile, which would drop unsaved typing.
        CharSequence savedName = nameInput != null ? nameInput.getText() : null;
        CharSequence savedVehicle = vehicleInput != null ? vehicleInput.getText() : null;

        buildContent();

        if (savedName != null && nameInput != null) {
            nameInput.setText(savedName);
            // Puts the cursor at the end of the restored name instead of the start.
            nameInput.setSelection(nameInput.getText().length());
        }
        if (savedVehicle != null && vehicleInput != null) {
            vehicleInput.setText(savedVehicle);
        }
        // Shows the staged photo again, because buildCard renders only the stored photo, the
        // initials or the empty placeholder.
        if (pendingPhoto != null && avatarPreview != null) {
            int avatarSize = DisplayUtils.dp(120);
            Bitmap rendered = ProfileAvatar.renderPhoto(pendingPhoto, avatarSize, slot, false);
            avatarPreview.setImageBitmap(rendered);
        }
    }

    public View getView() {
        return rootView;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public int getSlot() {
        return slot;
    }

    /** Stages a picked photo and shows it in the avatar preview. */
    public void applyPhoto(Bitmap photo) {
        // A null bitmap is ignored, so any photo staged earlier stays in place.
        if (photo == null) return;
        this.pendingPhoto = photo;
        if (avatarPreview != null) {
            int avatarSize = DisplayUtils.dp(120);
            Bitmap rendered = ProfileAvatar.renderPhoto(photo, avatarSize, slot, false);
            avatarPreview.setImageBitmap(rendered);
        }
    }

    private LinearLayout buildCard(Profile existing) {
        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        // The card takes its own taps, so taps inside it don't pass to the root's dismiss
        // listener.
        card.setClickable(true);
        int p = DisplayUtils.dp(24);
        card.setPadding(p, p, p, p);
        card.setBackground(Dialogs.overlayCardBackground());

        TextView title = new TextView(context);
        // The title reads edit or create depending on whether the slot already holds a configured
        // profile.
        title.setText(existing.isConfigured()
                ? context.getString(R.string.profile_edit_dialog_title_edit)
                : context.getString(R.string.profile_edit_dialog_title_create));
        title.setTextColor(TEXT_PRIMARY);
        title.setTextSize(DisplayUtils.sp(20));
        title.setTypeface(FontCache.getBold(context));
        FontCache.applySharpRendering(title);
        title.setGravity(Gravity.CENTER);
        card.addView(title);

        int avatarSize = DisplayUtils.dp(120);
        ImageView avatar = new ImageView(context);
        avatar.setTag("avatar");
        LinearLayout.LayoutParams avatarParams = new LinearLayout.LayoutParams(avatarSize, avatarSize);
        avatarParams.gravity = Gravity.CENTER_HORIZONTAL;
        avatarParams.setMargins(0, DisplayUtils.dp(16), 0, DisplayUtils.dp(8));
        avatar.setLayoutParams(avatarParams);
        avatar.setClickable(true);
        DisplayUtils.applyTapFeedback(avatar);
        // Only tells the host to pick a photo; the chosen bitmap comes back later through
        // applyPhoto.
        avatar.setOnClickListener(v -> {
            if (listener != null) listener.onPickPhotoTapped(slot);
        });

        Bitmap rendered;
        // Chooses the avatar: a configured slot with a stored photo shows the photo, a configured
        // slot without one shows its initials, and an unconfigured slot shows the empty
        // placeholder.
        if (existing.isConfigured()) {
            Bitmap photo = profileManager.loadProfilePhoto(slot);
            if (photo != null) {
                rendered = ProfileAvatar.renderPhoto(photo, avatarSize, slot, false);
            } else {
                rendered = ProfileAvatar.renderInitials(context, existing.getInitials(), slot, avatarSize, false);
            }
        } else {
            rendered = ProfileAvatar.renderEmpty(context, avatarSize);
        }
        avatar.setImageBitmap(rendered);
        card.addView(avatar);

        TextView photoHint = new TextView(context);
        photoHint.setText(R.string.profile_edit_dialog_photo_hint);
        photoHint.setTextColor(TEXT_DIM);
        photoHint.setTextSize(DisplayUtils.sp(15));
        photoHint.setTypeface(FontCache.getRegular(context));
        FontCache.applySharpRendering(photoHint);
        photoHint.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams hintParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        hintParams.setMargins(0, 0, 0, DisplayUtils.dp(16));
        photoHint.setLayoutParams(hintParams);
        card.addView(photoHint);

        card.addView(buildFieldLabel(context.getString(R.string.profile_edit_dialog_name_label)));
        EditText nameET = buildInput(context.getString(R.string.profile_edit_dialog_name_hint),
                existing.getDisplayName());
        nameET.setTag("name");
        card.addView(nameET);

        card.addView(buildFieldLabel(context.getString(R.string.profile_edit_dialog_vehicle_label)));
        EditText vehicleET = buildInput(context.getString(R.string.profile_edit_dialog_vehicle_hint),
                existing.getVehicleName());
        vehicleET.setTag("vehicle");
        card.addView(vehicleET);

        card.addView(buildButtonRow(existing));

        return card;
    }

    private TextView buildFieldLabel(String text) {
        TextView label = new TextView(context);
        label.setText(text);
        label.setTextColor(TEXT_DIM);
        label.setTextSize(DisplayUtils.sp(15));
        label.setTypeface(FontCache.getRegular(context));
        FontCache.applySharpRendering(label);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        p.setMargins(0, DisplayUtils.dp(8), 0, DisplayUtils.dp(4));
        label.setLayoutParams(p);
        return label;
    }

    private EditText buildInput(String hint, String value) {
        EditText et = new DmdEditText(context);
        et.setTextColor(TEXT_PRIMARY);
        et.setHintTextColor(INPUT_HINT);
        et.setTextSize(DisplayUtils.sp(16));
        et.setTypeface(FontCache.getRegular(context));
        FontCache.applySharpRendering(et);
        et.setHint(hint);
        // A null stored value leaves the field empty, so the hint shows instead.
        if (value != null) et.setText(value);
        // Single-line text that capitalises each word as it is typed.
        et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        et.setMaxLines(1);
        et.setBackground(null);
        et.setPadding(DisplayUtils.dp(12), DisplayUtils.dp(10), DisplayUtils.dp(12), DisplayUtils.dp(10));

        GradientDrawable bg = new GradientDrawable();
        bg.setColor(INPUT_BG);
        bg.setCornerRadius(DisplayUtils.dp(8));
        et.setBackground(bg);

        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        et.setLayoutParams(p);
        return et;
    }

    private LinearLayout buildButtonRow(Profile existing) {
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rowParams.setMargins(0, DisplayUtils.dp(24), 0, 0);
        row.setLayoutParams(rowParams);

        TextView cancelBtn = buildButton(context.getString(R.string.cancel), TEXT_DIM, false);
        cancelBtn.setOnClickListener(v -> {
            if (listener != null) listener.onDismiss();
        });
        row.addView(cancelBtn);

        // Clear is offered only for a configured slot, with a 12dp gap after Cancel; an empty slot
        // shows just Cancel and Save.
        if (existing.isConfigured()) {
            View spacer = new View(context);
            spacer.setLayoutParams(new LinearLayout.LayoutParams(DisplayUtils.dp(12), 1));
            row.addView(spacer);

            TextView clearBtn = buildButton(context.getString(R.string.profile_edit_dialog_clear), DANGER, false);
            clearBtn.setOnClickListener(v -> attemptClear());
            row.addView(clearBtn);
        }

        View rightSpacer = new View(context);
        // This spacer has weight 1 and zero width, so it takes all free space and pushes Save to
        // the right end of the row.
        rightSpacer.setLayoutParams(new LinearLayout.LayoutParams(0, 1, 1f));
        row.addView(rightSpacer);

        TextView saveBtn = buildButton(context.getString(R.string.save), ACCENT, true);
        saveBtn.setOnClickListener(v -> attemptSave());
        row.addView(saveBtn);

        return row;
    }

    private TextView buildButton(String text, int color, boolean primary) {
        TextView btn = new TextView(context);
        btn.setText(text);
        // The primary button gets black text on a fill of the given color; the other buttons get
        // text in that color with a transparent fill and a 1dp outline.
        btn.setTextColor(primary ? Color.BLACK : color);
        btn.setTextSize(DisplayUtils.sp(15));
        btn.setTypeface(FontCache.getBold(context));
        FontCache.applySharpRendering(btn);
        btn.setGravity(Gravity.CENTER);
        btn.setPadding(DisplayUtils.dp(16), DisplayUtils.dp(10),
                DisplayUtils.dp(16), DisplayUtils.dp(10));

        GradientDrawable bg = new GradientDrawable();
        if (primary) {
            bg.setColor(color);
        } else {
            bg.setColor(Color.TRANSPARENT);
            bg.setStroke(DisplayUtils.dp(1), color);
        }
        bg.setCornerRadius(DisplayUtils.dp(8));
        btn.setBackground(bg);

        btn.setClickable(true);
        DisplayUtils.applyTapFeedback(btn);
        return btn;
    }

    private void attemptSave() {
        // Both inputs are trimmed, so a name made only of spaces counts as empty.
        String name = nameInput.getText() != null ? nameInput.getText().toString().trim() : "";
        String vehicle = vehicleInput.getText() != null ? vehicleInput.getText().toString().trim() : "";
        // An empty name outlines the name field in the danger color and focuses it, without saving
        // or calling the listener. Nothing here removes the outline except a rebuild.
        if (name.isEmpty()) {
            GradientDrawable errBg = new GradientDrawable();
            errBg.setColor(INPUT_BG);
            errBg.setStroke(DisplayUtils.dp(1), DANGER);
            errBg.setCornerRadius(DisplayUtils.dp(8));
            nameInput.setBackground(errBg);
            nameInput.requestFocus();
            return;
        }

        // A fresh Profile is built instead of editing the stored one, so only the name, a
        // non-empty vehicle and the photo path below are carried into it. An empty vehicle leaves
        // that field unset.
        Profile updated = new Profile(slot);
        updated.setDisplayName(name);
        if (!vehicle.isEmpty()) updated.setVehicleName(vehicle);

        // With no new photo, the stored photo path is copied across so the save does not drop it.
        // With a new photo, the path is left unset and the bitmap is written after the profile.
        if (pendingPhoto == null) {
            Profile existing = profileManager.getProfile(slot);
            if (existing.getPhotoPath() != null) {
                updated.setPhotoPath(existing.getPhotoPath());
            }
        }
        profileManager.saveProfile(updated);

        if (pendingPhoto != null) {
            profileManager.saveProfilePhoto(slot, pendingPhoto);
        }

        // Called only after both writes have been made; the host decides whether to close the
        // dialog.
        if (listener != null) listener.onProfileSaved(slot);
    }

    private void attemptClear() {
        // The sync coordinator is told first, and only if peekInstance returns one. The wipe then
        // runs asynchronously with no callback, so onDismiss can fire before the wipe finishes.
        ProfileSyncCoordinator coord = ProfileSyncCoordinator.peekInstance();
        if (coord != null) coord.onLocalSlotDeleted(slot);
        profileManager.wipeSlotAsync(slot, null);
        if (listener != null) listener.onDismiss();
    }
}
