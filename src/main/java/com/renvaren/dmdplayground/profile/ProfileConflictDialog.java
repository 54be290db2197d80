/*
 * Turns the HUB's slot list into the text of the conflict prompt and shows it as a centered
 * overlay. Its two buttons hand the choice straight back to the coordinator. The dialog keeps no
 * state of its own.
 */
package com.renvaren.dmdplayground.profile;

import android.content.Context;
import android.view.ViewGroup;

import com.renvaren.dmdplayground.R;
import com.renvaren.dmdplayground.utils.AppTheme;
import com.renvaren.dmdplayground.views.Dialogs;

import org.json.JSONObject;

import java.util.List;

/**
 * The rider's choice when a classic migration meets a HUB account that already holds profiles:
 * keep this device's migrated data (it replaces the HUB's) or use the HUB profiles. Shown for
 * {@link ProfileSyncCoordinator.MigrationConflictListener}; the coordinator holds syncing until
 * one of the two is chosen.
 */
public final class ProfileConflictDialog {

    private ProfileConflictDialog() { }

    public static void show(Context context, ViewGroup host, ProfileSyncCoordinator coordinator,
                            List<JSONObject> serverSlots) {
        StringBuilder body = new StringBuilder(context.getString(R.string.migration_profile_conflict_message));
        for (JSONObject b : serverSlots) {
            // slotId is shown one-based, so slot 0 prints as 1. A missing slotId gives -1, which
            // prints as 0.
            int slot = b.optInt("slotId", -1);
            String name = b.optString("displayName", "");
            // A slot without a display name falls back to a numbered label, so no line is left
            // without a name.
            if (name.isEmpty()) name = context.getString(R.string.migration_profile_conflict_slot, slot + 1);
            body.append('\n').append(context.getString(R.string.migration_profile_conflict_line, name, slot + 1));
        }
        new Dialogs(context).showCenteredOverlay(host,
                context.getString(R.string.migration_profile_conflict_title), body.toString(),
                context.getString(R.string.migration_profile_conflict_keep_device),
                context.getString(R.string.migration_profile_conflict_use_hub), null,
                AppTheme.surfaceVariant(), AppTheme.accent(), 0,
                new Dialogs.DialogCallback() {
                    // Button 1 carries the keep-device label and button 2 the use-HUB label, in
                    // the order the strings are passed above. Changing one side without the other
                    // would invert the rider's choice.
                    @Override public void onButton1() { coordinator.resolveMigrationConflictKeepDevice(); }
                    @Override public void onButton2() { coordinator.resolveMigrationConflictUseHub(); }
                });
    }
}
