package com.renvaren.dmdplayground.devices;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.renvaren.dmdplayground.R;
import com.renvaren.dmdplayground.profile.ProfileManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Persisted user-chosen order of the device rows. The only thing this class remembers is the
 * <em>order</em>.
 *
 * <h3>Storage model</h3>
 * A flat comma-separated string of {@link Row#id} tokens under
 * {@code SharedPreferences("device_row_order").order}, segregated per profile via
 * {@link ProfileManager#activeKey(String)} so each profile can have its own layout.
 * Default = enum declaration order.
 *
 * <h3>Forward-compatibility</h3>
 * Tokens not present in any current {@link Row} are silently dropped on read. Enum entries missing
 * from the saved order are spliced in just after their nearest earlier enum entry that is present
 * (or at the head), so they never disappear from the screen. Duplicate tokens are deduped, first
 * occurrence wins.
 */
public final class DeviceRowOrder {

    /**
     * The saved value is a comma-joined list of Row ids, for example "tpms,obd,can".
     */
    private static final String PREFS_NAME = "device_row_order";
    private static final String KEY_ORDER = "order";
    private static final String SEPARATOR = ",";

    /**
     * The id, not the constant name, is what gets persisted. Changing an id orphans saved tokens,
     * and that row is then spliced back in at its enum position.
     */
    public enum Row {
        OBD("obd", R.string.devices_row_obd),
        CAN_CABLE("can", R.string.devices_row_can_cable),
        FUEL("fuel", R.string.devices_row_fuel),
        POWER_BOX("powerbox", R.string.devices_row_power_box),
        BMW("bmw", R.string.devices_row_bmw),
        CAMERAS("cameras", R.string.devices_row_cameras),
        TPMS("tpms", R.string.devices_row_tpms),
        OTHER("other", R.string.devices_row_other);

        public final String id;
        @StringRes public final int labelRes;

        Row(String id, int labelRes) {
            this.id = id;
            this.labelRes = labelRes;
        }

        @Nullable
        static Row byId(String id) {
            for (Row r : values()) {
                if (r.id.equals(id)) return r;
            }
            return null;
        }
    }

    private final Context context;
    private final SharedPreferences prefs;

    public DeviceRowOrder(Context context) {
        this.context = context.getApplicationContext();
        this.prefs = this.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private String activeKey() {
        return ProfileManager.getInstance(context).activeKey(KEY_ORDER);
    }

    /**
     * Returns the user-persisted row order, or {@link #defaultOrder()} when no customisation has
     * been saved for the active profile. Tokens that don't map to a current {@link Row} are
     * dropped; new enum entries are spliced in at the position they appear in
     * {@link Row#values()}.
     */
    public List<Row> getOrder() {
        String raw = prefs.getString(activeKey(), null);
        // An empty string counts as "no customisation", the same test isCustomised uses. setOrder
        // never writes one.
        if (raw == null || raw.isEmpty()) {
            return defaultOrder();
        }

        List<Row> out = new ArrayList<>();
        for (String token : raw.split(SEPARATOR)) {
            // Tokens are trimmed, so "obd, can" reads the same as "obd,can".
            Row r = Row.byId(token.trim());
            // Duplicates keep their first position. For example, "can,obd,can" yields [CAN_CABLE,
            // OBD] before splicing.
            if (r != null && !out.contains(r)) {
                out.add(r);
            }
        }

        spliceMissing(out);
        return out;
    }

    /** Persists the given order verbatim. Order is trusted; duplicates are not deduped here. */
    public void setOrder(@NonNull List<Row> order) {
        // An empty list is ignored, so setOrder cannot clear a saved order. Use resetToDefault for
        // that.
        if (order == null || order.isEmpty()) return;
        StringBuilder sb = new StringBuilder();
        for (Row r : order) {
            if (sb.length() > 0) sb.append(SEPARATOR);
            sb.append(r.id);
        }
        prefs.edit().putString(activeKey(), sb.toString()).apply();
    }

    /** Swaps {@code row} with its predecessor in the saved order. No-op at the top of the list. */
    public void moveUp(@NonNull Row row) {
        List<Row> order = getOrder();
        int idx = order.indexOf(row);
        // getOrder always returns every Row, so idx is only 0 here for the top row.
        if (idx <= 0) return;
        order.remove(idx);
        order.add(idx - 1, row);
        // Any move persists the full order, so the profile reads as customised from then on, even
        // if the rows end up in default order.
        setOrder(order);
    }

    /** Swaps {@code row} with its successor in the saved order. No-op at the bottom of the list. */
    public void moveDown(@NonNull Row row) {
        List<Row> order = getOrder();
        int idx = order.indexOf(row);
        if (idx < 0 || idx >= order.size() - 1) return;
        order.remove(idx);
        order.add(idx + 1, row);
        setOrder(order);
    }

    /** Drops the user's saved order so {@link #getOrder()} falls back to {@link #defaultOrder()}. */
    public void resetToDefault() {
        prefs.edit().remove(activeKey()).apply();
    }

    /** {@code true} when the user has saved a custom order for the active profile. */
    public boolean isCustomised() {
        String raw = prefs.getString(activeKey(), null);
        return raw != null && !raw.isEmpty();
    }

    /** The default order: enum declaration order. */
    @NonNull
    public static List<Row> defaultOrder() {
        List<Row> out = new ArrayList<>();
        // Each call returns a fresh mutable list that callers may edit.
        Collections.addAll(out, Row.values());
        return out;
    }

    /**
     * Forward-compat: any {@link Row} not in {@code order} is inserted at the position it occupies
     * in {@link Row#values()} — i.e. just after its predecessor by enum order, or at the head if
     * nothing earlier is present. Guarantees a fresh enum entry is never invisible.
     */
    private static void spliceMissing(@NonNull List<Row> order) {
        // Example: saved [TPMS, OBD] becomes [TPMS, OTHER, OBD, CAN_CABLE, FUEL, POWER_BOX, BMW,
        // CAMERAS]. OTHER lands right after TPMS, its nearest present predecessor.
        Row[] all = Row.values();
        for (int i = 0; i < all.length; i++) {
            Row want = all[i];
            if (order.contains(want)) continue;
            // Walk the predecessors in enum-declaration order and find the last one already in our
            // list — that's the splice point. Default to 0 if nothing earlier is present.
            int splice = 0;
            // Earlier enum entries have already been spliced in by the outer loop. So for i > 0
            // the first probe, all[i - 1], always hits, and the head is used only when i is 0.
            for (int j = i - 1; j >= 0; j--) {
                int hit = order.indexOf(all[j]);
                if (hit >= 0) {
                    splice = hit + 1;
                    break;
                }
            }
            order.add(splice, want);
        }
    }
}
