/*
 * Builds the licence overlay anew on every call to show, reading the checker's status text and the
 * offline key manager's state at that moment. With an active key, the body shows the masked key
 * and a release button. Without one, it shows an upper-case text field and an activate button.
 * Both buttons dismiss the overlay before starting their asynchronous request. On success, the
 * callback tells the checker the key changed and calls show again, so the page returns with the
 * new state. Failures only pop a toast and leave the overlay closed.
 */
package com.renvaren.dmdplayground.license;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvaren.dmdplayground.DMDApplication;
import com.renvaren.dmdplayground.R;
import com.renvaren.dmdplayground.hub.HubSessionManager;
import com.renvaren.dmdplayground.utils.AppTheme;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.views.Dialogs;
import com.renvaren.dmdplayground.views.StandardButton;

import java.util.ArrayList;
import java.util.List;

/**
 * The licence category of the app settings: the licence status ({@link LicenseChecker#getStatusText()}),
 * the device-bound offline key (activate a pasted key, or release the active one, through
 * {@link OfflineKeyManager}) and subscribe ({@link LicensePurchaseFlow#openSubscribe}).
 *
 * <p>A key the licence server refuses is reported with the activation-failed toast, as on the lock
 * screen; an accepted key makes the checker re-evaluate, which removes the lock.
 */
public class LicensePage {

    private final Context context;
    private final LicenseChecker licenseChecker;
    private final HubSessionManager hubSession;
    /**
     * One Dialogs instance serves the whole page, so every button's dismiss closes the overlay
     * that show opened on it.
     */
    private final Dialogs dialogs;

    /**
     * hubSession may be null; activate checks for that before asking for an email.
     */
    public LicensePage(Context context, LicenseChecker licenseChecker, HubSessionManager hubSession) {
        this.context = context;
        this.licenseChecker = licenseChecker;
        this.hubSession = hubSession;
        this.dialogs = new Dialogs(context);
    }

    /** Shows the page on top of {@code host}; it is rebuilt after a key was activated or released. */
    public void show(ViewGroup host) {
        // Read once per build; the branch below depends on whether a key is active right now,
        // which is why any change must be followed by another call to show.
        OfflineKeyManager keys = licenseChecker.getOfflineKeyManager();
        LinearLayout body = new LinearLayout(context);
        body.setOrientation(LinearLayout.VERTICAL);

        TextView status = new TextView(context);
        status.setText(licenseChecker.getStatusText());
        status.setTextColor(AppTheme.textPrimary());
        status.setTextSize(DisplayUtils.sp(16));
        body.addView(status);

        // Buttons appear in the order added: the key action, then subscribe when offered, then
        // close.
        List<View> buttons = new ArrayList<>();
        if (keys.hasActiveKey()) {
            TextView key = new TextView(context);
            key.setText(keys.getMaskedKey());
            key.setTextColor(AppTheme.textSecondary());
            key.setTypeface(Typeface.MONOSPACE);
            key.setPadding(0, DisplayUtils.dp(10), 0, 0);
            body.addView(key);
            // The key is freed on the server first; only then is it wiped here.
            buttons.add(StandardButton.create(context, "Release key", AppTheme.danger(), v -> {
                dialogs.dismiss();
                release(host);
            }));
        } else {
            EditText input = new EditText(context);
            input.setHint(R.string.license_offline_key_hint);
            input.setSingleLine(true);
            input.setTypeface(Typeface.MONOSPACE);
            input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
                    | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            // The AllCaps filter upper-cases pasted text as well as typed text, because the
            // cap-characters input flag only asks the keyboard to use capitals.
            input.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
            input.setTextColor(AppTheme.textPrimary());
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(AppTheme.surfaceVariant());
            bg.setCornerRadius(DisplayUtils.dp(10));
            input.setBackground(bg);
            int pad = DisplayUtils.dp(12);
            input.setPadding(pad, pad, pad, pad);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.topMargin = DisplayUtils.dp(12);
            body.addView(input, lp);
            buttons.add(StandardButton.create(context, context.getString(R.string.license_offline_activate),
                    AppTheme.accent(), v -> {
                        // Whitespace around a pasted key is trimmed; a blank result pops a toast
                        // and returns early, leaving the overlay open and sending nothing to the
                        // server.
                        String code = input.getText() == null ? "" : input.getText().toString().trim();
                        if (code.isEmpty()) {
                            DMDApplication.popToast(context.getString(R.string.license_offline_activate_failed_title),
                                    context.getString(R.string.license_offline_empty_key));
                            return;
                        }
                        // The overlay closes before the request starts; the outcome arrives later
                        // through the callbacks in activate.
                        dialogs.dismiss();
                        activate(host, code);
                    }));
        }
        // Subscribe is offered only when the checker reports that this is not a DMD device.
        if (!licenseChecker.isDmdDevice()) {
            buttons.add(StandardButton.create(context, context.getString(R.string.apk_notice_play),
                    AppTheme.accent(), v -> {
                        dialogs.dismiss();
                        LicensePurchaseFlow.openSubscribe(context);
                    }));
        }
        buttons.add(StandardButton.create(context, context.getString(R.string.apk_notice_close),
                AppTheme.surfaceVariant(), v -> dialogs.dismiss()));
        dialogs.showCenteredCustomOverlay(host, context.getString(R.string.app_settings_license), body,
                buttons, null, null, true);
    }

    private void activate(ViewGroup host, String code) {
        // The email is sent only when a hub session exists and is logged in; otherwise an empty
        // string goes with the key.
        String email = hubSession != null && hubSession.isLoggedIn() ? hubSession.getUserEmail() : "";
        licenseChecker.getOfflineKeyManager().activate(code, email, new OfflineKeyManager.ActivateCallback() {
            @Override
            public void onSuccess(String productId, String productName) {
                DMDApplication.popToast(context.getString(R.string.license_offline_activate_success_title),
                        context.getString(R.string.license_offline_activate_success_msg, productName));
                // The checker is told first, so the status text and key state that show reads
                // already include the new key.
                licenseChecker.notifyOfflineKeyChanged();
                show(host);
            }

            @Override
            public void onReject(OfflineKeyManager.RejectReason reason, String detail) {
                // The server's detail text is preferred; when it is null or empty, the reason's
                // enum constant name is shown instead.
                DMDApplication.popToast(context.getString(R.string.license_offline_activate_failed_title),
                        detail == null || detail.isEmpty() ? reason.name() : detail);
            }

            @Override
            public void onError(String message) {
                // The error message itself is not shown; every failure of this kind gets the same
                // network-error text.
                DMDApplication.popToast(context.getString(R.string.license_offline_activate_failed_title),
                        context.getString(R.string.license_offline_network_error));
            }
        });
    }

    private void release(ViewGroup host) {
        licenseChecker.getOfflineKeyManager().release(new OfflineKeyManager.ReleaseCallback() {
            @Override
            public void onSuccess() {
                // Same order as activation: the checker re-evaluates before the page is rebuilt
                // without a key.
                licenseChecker.notifyOfflineKeyChanged();
                show(host);
            }

            @Override
            public void onError(String message) {
                // Unlike activation, a release error shows the raw message under the licence
                // title, and the page stays closed.
                DMDApplication.popToast(context.getString(R.string.app_settings_license), message);
            }
        });
    }
}
