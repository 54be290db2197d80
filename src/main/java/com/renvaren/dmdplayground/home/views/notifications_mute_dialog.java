/*
 * Builds a modal panel of mute switches, one per notification type, and shows it over the
 * activity's content view. show() finds that view by unwrapping the Context down to its Activity.
 * It then stacks text lines and toggle rows in a vertical body and hands the body, with a close
 * button, to Dialogs. Each switch starts from NotificationMuteSettings and writes back to it on
 * every flip before telling the Listener, so the stored setting is the only state shared with the
 * rest of the app. The dismiss callback clears the showing flag and reports the close. dismiss()
 * forwards to the same Dialogs instance, so it closes what show() opened.
 */
package com.renvaren.dmdplayground.home.views;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvaren.dmdplayground.R;
import com.renvaren.dmdplayground.utils.AppTheme;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.FontCache;
import com.renvaren.dmdplayground.utils.NotificationMuteSettings;
import com.renvaren.dmdplayground.utils.SettingsCard;
import com.renvaren.dmdplayground.utils.ToggleSwitch;
import com.renvaren.dmdplayground.views.Dialogs;
import com.renvaren.dmdplayground.views.StandardButton;

import java.util.ArrayList;
import java.util.List;

/**
 * "Do not disturb" filters of the notification list: which types of notification stay hidden
 * while mute is on. One switch per type ({@link NotificationMuteSettings#TYPE_APPS apps},
 * {@link NotificationMuteSettings#TYPE_CALLS calls}, {@link NotificationMuteSettings#TYPE_SMS SMS})
 * for the notifications of this device, and a note on the notifications mirrored from a
 * paired phone.
 * <p>
 * Shown as an in-panel modal ({@link Dialogs}) over the activity's content view; a tap outside
 * the card or the close button dismisses it.
 */
public class notifications_mute_dialog {

    /**
     * Both callbacks are optional: show() accepts a null listener and checks for null before every
     * call.
     */
    public interface Listener {
        /** A type switch was flipped; the stored setting already has the new value. */
        void onTypeToggled();

        /**
         * Runs from the dismiss callback given to Dialogs, after showing has been cleared.
         */
        void onClosed();
    }

    private final Context context;
    private final Dialogs dialogs;
    /**
     * Set at the end of a successful show() and cleared in the dismiss callback; it stays false
     * when no host view is found.
     */
    private boolean showing = false;

    public notifications_mute_dialog(Context context) {
        this.context = context;
        // One Dialogs per instance, so dismiss() and the close button reach the overlay this
        // instance opened.
        this.dialogs = new Dialogs(context);
    }

    public boolean isShowing() {
        return showing;
    }

    public void show(Listener listener) {
        ViewGroup host = findHost();
        // Without an Activity content view nothing is shown, showing stays false and the listener
        // is never called.
        if (host == null) return;

        LinearLayout body = new LinearLayout(context);
        body.setOrientation(LinearLayout.VERTICAL);

        // Order of the body: a centred note, the device heading, the apps, calls and SMS switches,
        // then the phone heading and its subtitle. The phone group holds only text and has no
        // switch.
        body.addView(text(context.getString(R.string.notif_mute_dialog_note), false, true));
        body.addView(text(context.getString(R.string.notif_mute_group_device), true, false));
        body.addView(typeRow(R.string.notif_mute_type_apps, NotificationMuteSettings.TYPE_APPS, listener));
        body.addView(typeRow(R.string.notif_mute_type_calls, NotificationMuteSettings.TYPE_CALLS, listener));
        body.addView(typeRow(R.string.notif_mute_type_sms, NotificationMuteSettings.TYPE_SMS, listener));
        body.addView(text(context.getString(R.string.notif_mute_group_phone), true, false));
        body.addView(text(context.getString(R.string.notif_mute_group_phone_sub), false, false));

        List<View> buttons = new ArrayList<>();
        // The close button goes through dialogs.dismiss(), so it reaches the same dismiss callback
        // as every other way of closing.
        buttons.add(StandardButton.create(context, context.getString(R.string.notifications_close),
                AppTheme.dyn(0xFF00B4FF, AppTheme.accent()), v -> dialogs.dismiss()));

        dialogs.showCenteredCustomOverlay(host, context.getString(R.string.notif_mute_dialog_title),
                body, buttons, null, () -> {
                    // Cleared before the listener runs, so a listener that calls isShowing() sees
                    // false.
                    showing = false;
                    if (listener != null) listener.onClosed();
                }, true);
        showing = true;
    }

    public void dismiss() {
        dialogs.dismiss();
    }

    /**
     * The switch starts at the stored value for this type, and every flip writes the new value
     * before calling onTypeToggled, which keeps the interface's promise.
     */
    private LinearLayout typeRow(int titleRes, int type, Listener listener) {
        ToggleSwitch toggle = new ToggleSwitch(context, NotificationMuteSettings.isTypeMuted(context, type));
        toggle.setOnToggleListener(on -> {
            NotificationMuteSettings.setTypeMuted(context, type, on);
            if (listener != null) listener.onTypeToggled();
        });
        return SettingsCard.toggleRow(context, context.getString(titleRes), null, null, toggle,
                DisplayUtils.dp(8));
    }

    /**
     * Headings are bold, use 17 instead of 15 through DisplayUtils.sp, and get a 12 dp top margin.
     * Every line spans the full width and gets an 8 dp bottom margin.
     */
    private TextView text(String value, boolean heading, boolean centred) {
        TextView t = new TextView(context);
        t.setText(value);
        t.setTextColor(heading ? AppTheme.dyn(0xFFFFFFFF, AppTheme.textPrimary())
                : AppTheme.dyn(0xB3FFFFFF, AppTheme.textSecondary()));
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, DisplayUtils.sp(heading ? 17 : 15));
        t.setTypeface(heading ? FontCache.getBold(context) : FontCache.getRegular(context));
        FontCache.applySharpRendering(t);
        if (centred) t.setGravity(android.view.Gravity.CENTER);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, heading ? DisplayUtils.dp(12) : 0, 0, DisplayUtils.dp(8));
        t.setLayoutParams(lp);
        return t;
    }

    /** The activity's content view: the dialog covers the whole screen like the other modals. */
    private ViewGroup findHost() {
        // Follows getBaseContext down the wrapper chain until it reaches an Activity, for example
        // one themed wrapper around the Activity is peeled once. A context that is not a
        // ContextWrapper ends the loop and returns null. An Activity is itself a ContextWrapper,
        // so the check inside the loop can match it.
        Context c = context;
        while (c instanceof ContextWrapper) {
            if (c instanceof Activity) {
                View content = ((Activity) c).findViewById(android.R.id.content);
                // A content view that is not a ViewGroup also counts as no host.
                return content instanceof ViewGroup ? (ViewGroup) content : null;
            }
            c = ((ContextWrapper) c).getBaseContext();
        }
        return null;
    }
}
