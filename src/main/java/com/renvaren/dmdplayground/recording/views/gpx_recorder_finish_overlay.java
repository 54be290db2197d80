/*
 * Finish prompt built on the shared name card: it adds Discard and Save after Cancel and reports
 * one of three outcomes to its listener. Save and the keyboard's Done both read the trimmed name
 * at the moment they fire.
 */
package com.renvaren.dmdplayground.recording.views;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvaren.dmdplayground.R;
import com.renvaren.dmdplayground.utils.AppTheme;
import com.renvaren.dmdplayground.views.StandardButton;

/**
 * "Finish Recording" prompt of the GPX recorder: a centred card over a scrim with the name the
 * recording is saved under (pre-filled with the suggested one), and Cancel, Discard and Save.
 * <p>
 * The overlay only reports; {@link gpx_recorder} removes it from its layout.
 */
public class gpx_recorder_finish_overlay extends gpx_recorder_name_overlay {

    public interface Listener {
        /** @param name the entered name, trimmed; empty when the field was cleared */
        void onSave(String name);

        void onDiscard();

        void onCancel();
    }

    /** Same green as the recorder's Finish button. */
    private static final int COLOR_SAVE = 0xFF4CAF50;

    private Listener listener;

    /**
     * A null suggestion shows an empty field.
     */
    public gpx_recorder_finish_overlay(Context context, String suggestedName) {
        super(context, suggestedName);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected int titleRes() {
        return R.string.gpx_recorder_finish;
    }

    @Override
    protected void onCancelClicked() {
        if (listener != null) listener.onCancel();
    }

    @Override
    protected void onDone() {
        save();
    }

    @Override
    protected void addButtons(LinearLayout buttons) {
        // Discard reports without reading the name field.
        TextView discard = StandardButton.create(context, "Discard", AppTheme.danger(), v -> {
            if (listener != null) listener.onDiscard();
        });
        addButton(buttons, discard);

        TextView save = StandardButton.create(context, context.getString(R.string.save),
                COLOR_SAVE, v -> save());
        addButton(buttons, save);
    }

    private void save() {
        String name = enteredName();
        // With no listener set, the tap does nothing.
        if (listener != null) listener.onSave(name);
    }
}
