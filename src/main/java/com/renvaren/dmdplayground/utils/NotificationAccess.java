/*
 * Reports whether the user has granted notification-listener access to the app's
 * NotificationListenerService component, by asking the system NotificationManager; a missing
 * manager or any thrown error is reported as not granted.
 */
package com.renvaren.dmdplayground.utils;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;

import com.renvaren.dmdplayground.services.NotificationListenerService;

/**
 * Single source of truth for "is notification-listener access granted?"
 * for {@link NotificationListenerService}.
 */
public final class NotificationAccess {

    private NotificationAccess() { }

    public static boolean isGranted(Context context) {
        try {
            NotificationManager nm =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The ComponentName is built from the caller's context package, so the answer concerns
            // this app's listener class, and a null manager returns false instead of throwing.
            return nm != null && nm.isNotificationListenerAccessGranted(
                    new ComponentName(context, NotificationListenerService.class));
        } catch (Throwable t) {
            return false;  // fail closed
        }
    }
}
