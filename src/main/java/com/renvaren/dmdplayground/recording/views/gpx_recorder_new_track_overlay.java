/*
 * New-track prompt on the shared name card: it adds one confirm button after Cancel and reports
 * either the trimmed name or a cancel to its listener. Tapping the button and pressing the
 * keyboard's Done both go through confirm.
 */
package com.renvaren.dmdplayground.recording.views;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvaren.dmdplayground.R;
import com.renvaren.dmdplayground.views.StandardButton;

/**
 * "New Track" prompt of the GPX recorder: a centred card over a scrim with the name of the next
 * track (pre-filled, may be changed or left as it is), Cancel and Confirm.
 * <p>
 * The overlay only reports; {@link gpx_recorder} removes it from its layout.
 */
public class gpx_recorder_new_track_overlay extends gpx_recorder_name_overlay {

    public interface Listener {
        /** @param name the entered name, trimmed; empty when the field was cleared */
        void onConfirm(String name);

        void onCancel();
    }

    private static final int COLOR_CONFIRM = 0xFF00B4FF;

    private Listener listener;

    /**
     * A null track name shows an empty field.
     */
    public gpx_recorder_new_track_overlay(Context context, String trackName) {
        super(context, trackName);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected int titleRes() {
        return R.string.gpx_recorder_new_track;
    }

    @Override
    protected void onCancelClicked() {
        if (listener != null) listener.onCancel();
    }

    @Override
    protected void onDone() {
        confirm();
    }

    @Override
    protected void addButtons(LinearLayout buttons) {
        // Uses the generic OK string as its label and COLOR_CONFIRM as its colour.
        TextView ok = StandardButton.create(context, context.getString(R.string.ok),
                COLOR_CONFIRM, v -> confirm());
        addButton(buttons, ok);
    }

    private void confirm() {
        String name = enteredName();
        // The name is read at tap time, so edits made after the prompt opened are included; with
        // no listener set, the tap does nothing.
        if (listener != null) listener.onConfirm(name);
    }
}
