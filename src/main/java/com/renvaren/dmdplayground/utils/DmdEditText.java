/*
 * Ties the soft keyboard to this field's focus: gaining focus posts a request to show it, while
 * losing focus, a finishing IME action or leaving the window hides it through the same
 * window-token call. The focus callback is the hub, since clearing focus after an action also ends
 * up there.
 */
package com.renvaren.dmdplayground.utils;

import android.content.Context;
import android.graphics.Rect;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * Text field for the app's in-panel overlays, which are plain views and not windows of their
 * own: the system input method opens when the field gains focus and closes when it loses focus,
 * when the IME action is pressed, or when the field is removed (e.g. its overlay is dismissed),
 * so the keyboard never stays on screen without a field behind it.
 */
public class DmdEditText extends EditText {

    public DmdEditText(Context context) {
        super(context);
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        if (focused) {
            // Posted so the window has taken the focus change before the input method is asked.
            post(() -> {
                // Focus may have moved on before the posted task runs, and showing the keyboard
                // then would open it for a field that no longer holds focus.
                if (!hasFocus()) return;
                InputMethodManager imm = inputMethodManager();
                if (imm != null) imm.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT);
            });
        } else {
            hideKeyboard();
        }
    }

    @Override
    public void onEditorAction(int actionCode) {
        super.onEditorAction(actionCode);
        // Any finishing action (done, go, send, ...) closes the keyboard; "next" moves the focus
        // and is left to the framework.
        if (actionCode != EditorInfo.IME_ACTION_NEXT
                && actionCode != EditorInfo.IME_ACTION_PREVIOUS) {
            hideKeyboard();
            // Dropping focus runs onFocusChanged with focused false, which repeats the hide.
            clearFocus();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Runs before super because the window token is only available while the view is still
        // attached, and after detaching the hide would have no window to name.
        if (hasFocus()) hideKeyboard();
        super.onDetachedFromWindow();
    }

    private void hideKeyboard() {
        InputMethodManager imm = inputMethodManager();
        if (imm != null) imm.hideSoftInputFromWindow(getWindowToken(), 0);
    }

    private InputMethodManager inputMethodManager() {
        return (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    }
}
