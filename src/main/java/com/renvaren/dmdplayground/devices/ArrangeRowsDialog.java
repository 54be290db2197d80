/*
 * Shows a dialog listing the rows of a DeviceRowOrder, each with up and down arrows. An arrow tap
 * moves the row, redraws the whole list from the new order, then runs onChanged, so the callback
 * always sees the changed order. OK only closes the dialog and undoes nothing.
 */
package com.renvaren.dmdplayground.devices;

import android.app.AlertDialog;
import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvaren.dmdplayground.R;
import com.renvaren.dmdplayground.utils.DisplayUtils;

/**
 * The devices bar's arrange button: the rows in {@link DeviceRowOrder}'s order, each with an up
 * and a down arrow ({@link DeviceRowOrder#moveUp}, {@link DeviceRowOrder#moveDown}). Every move
 * is saved at once and reported to {@code onChanged}, which rebuilds the device rows.
 */
public final class ArrangeRowsDialog {

    private final Context context;
    private final DeviceRowOrder order;
    private final Runnable onChanged;
    /**
     * Null until show() builds it, and fillList depends on it, so fillList must not run before
     * show().
     */
    private LinearLayout list;

    public ArrangeRowsDialog(Context context, DeviceRowOrder order, Runnable onChanged) {
        this.context = context;
        this.order = order;
        this.onChanged = onChanged;
    }

    public void show() {
        list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        fillList();
        new AlertDialog.Builder(context, android.R.style.Theme_DeviceDefault_Dialog)
                .setTitle("Arrange rows")
                .setView(list)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    private void fillList() {
        list.removeAllViews();
        int pad = DisplayUtils.dp(12);
        // The rows are rebuilt from getOrder() on every fill. What a move past either end does is
        // up to DeviceRowOrder.
        for (DeviceRowOrder.Row row : order.getOrder()) {
            LinearLayout line = new LinearLayout(context);
            line.setOrientation(LinearLayout.HORIZONTAL);
            line.setGravity(Gravity.CENTER_VERTICAL);
            line.setTag(row);
            TextView label = new TextView(context);
            label.setText(row.labelRes);
            label.setPadding(pad, pad, pad, pad);
            // Width 0 with weight 1 gives the label all the space the arrows leave, which keeps
            // the arrows at the right edge.
            line.addView(label, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            line.addView(arrow("▲", () -> order.moveUp(row)));
            line.addView(arrow("▼", () -> order.moveDown(row)));
            list.addView(line);
        }
    }

    private TextView arrow(String text, Runnable move) {
        TextView arrow = new TextView(context);
        int pad = DisplayUtils.dp(12);
        arrow.setText(text);
        arrow.setPadding(pad, pad, pad, pad);
        arrow.setOnClickListener(v -> {
            move.run();
            // The views are built from the order only inside fillList, so without this redraw the
            // list would keep showing the old order.
            fillList();
            if (onChanged != null) onChanged.run();
        });
        return arrow;
    }
}
