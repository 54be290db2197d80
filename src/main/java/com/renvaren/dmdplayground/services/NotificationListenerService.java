/*
 * Mirrors other apps' notifications into this app. System posts and removals arrive as callbacks;
 * posts from excluded packages, from packages starting with "com.renvaren." and ongoing ones are
 * dropped, and the rest become notifications.NotificationData with title, text, icon, tap intent
 * and mute classification, passed to one static update listener. A static instance reference, set
 * in onCreate and cleared in onDestroy, lets other code list, count or dismiss active
 * notifications through the live service. Those three paths also skip muted notifications, while
 * live posts carry their classification in muteType instead. Icons loaded from resources or the
 * app icon are cached per service instance.
 */
package com.renvaren.dmdplayground.services;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import com.renvaren.dmdplayground.home.views.notifications;
import com.renvaren.dmdplayground.utils.NotificationMuteSettings;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class NotificationListenerService extends android.service.notification.NotificationListenerService {

    private static final String TAG = "NotificationListener";

    /**
     * Set in onCreate and cleared in onDestroy, so getInstance and isServiceRunning see null
     * whenever no service object exists.
     */
    private static NotificationListenerService instance;
    /**
     * Only one listener is held; a new registration replaces the old one, and onDestroy clears it,
     * so a listener must register again after the service is recreated.
     */
    private static NotificationUpdateListener updateListener;

    // System and noisy packages to exclude from notifications
    private static final Set<String> EXCLUDED_PACKAGES = new HashSet<>();
    static {
        // Entries are matched exactly against the package name, unlike the "com.renvaren." check,
        // which is a prefix test.
        EXCLUDED_PACKAGES.add("android");
        EXCLUDED_PACKAGES.add("com.android.systemui");
        EXCLUDED_PACKAGES.add("com.android.providers.downloads");
        EXCLUDED_PACKAGES.add("com.google.android.googlequicksearchbox");
    }

    /**
     * Keys are "package#resId" for resource small icons and "package#app" for app icons. Constant
     * states are stored rather than drawables, so each hit returns a fresh drawable via
     * newDrawable instead of one shared instance.
     */
    private final Map<String, Drawable.ConstantState> iconCache = new ConcurrentHashMap<>();

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        Log.d(TAG, "NotificationListenerService created");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        instance = null;
        updateListener = null;
        Log.d(TAG, "NotificationListenerService destroyed");
    }

    @Override
    public void onListenerConnected() {
        super.onListenerConnected();
        Log.d(TAG, "Notification listener connected");
        // Copying the static field to a local means the null check and the call use the same value
        // even if setUpdateListener runs in between.
        NotificationUpdateListener listener = updateListener;
        if (listener != null) {
            // A (re)connection asks the listener for a full refresh rather than sending single
            // items.
            listener.onNotificationsChanged();
        }
    }


    @Override
    public void onListenerDisconnected() {
        super.onListenerDisconnected();
        Log.d(TAG, "Notification listener disconnected");
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        if (sbn == null) return;

        String packageName = sbn.getPackageName();

        // Filter out system and noisy packages
        if (EXCLUDED_PACKAGES.contains(packageName)) return;

        // Filter out our own app's notifications
        if (packageName.startsWith("com.renvaren.")) return;

        // Filter out ongoing persistent notifications (FGS etc.)
        if (sbn.isOngoing()) return;

        Log.d(TAG, "Notification posted from: " + packageName);

        // Null means the notification had no Notification object or conversion threw; nothing is
        // forwarded then.
        notifications.NotificationData data = convertToNotificationData(sbn);
        if (data != null) {
            NotificationUpdateListener listener = updateListener;
            if (listener != null) {
                listener.onNotificationPosted(data);
            }
        }
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        if (sbn == null) return;

        // Removals are not filtered, so the listener can get keys for notifications it never
        // received a post for and must tolerate unknown keys.
        String key = sbn.getKey();
        Log.d(TAG, "Notification removed: " + key);

        NotificationUpdateListener listener = updateListener;
        if (listener != null) {
            listener.onNotificationRemoved(key);
        }
    }

    /**
     * Only resource icons get a cache key; bitmap, URI or data icons, or an icon whose getType
     * throws, are loaded on every call. For example, package "com.example.mail" with resource id
     * 2131230800 caches under "com.example.mail#2131230800".
     */
    private Drawable loadSmallIconCached(String packageName, Icon icon) {
        String cacheKey = null;
        try {
            if (icon.getType() == Icon.TYPE_RESOURCE) {
                cacheKey = packageName + "#" + icon.getResId();
            }
        } catch (Throwable ignored) {
        }
        if (cacheKey != null) {
            Drawable.ConstantState state = iconCache.get(cacheKey);
            if (state != null) return state.newDrawable();
        }
        // A null drawable, or one without a constant state, is returned as is and not cached.
        Drawable drawable = icon.loadDrawable(this);
        if (cacheKey != null && drawable != null && drawable.getConstantState() != null) {
            iconCache.put(cacheKey, drawable.getConstantState());
        }
        return drawable;
    }

    /**
     * The "#app" suffix can't collide with the numeric resource-id keys of small icons from the
     * same package. Any lookup failure returns null.
     */
    private Drawable loadAppIconCached(String packageName) {
        String cacheKey = packageName + "#app";
        Drawable.ConstantState state = iconCache.get(cacheKey);
        if (state != null) return state.newDrawable();
        try {
            Drawable d = getPackageManager().getApplicationIcon(packageName);
            if (d != null && d.getConstantState() != null) {
                iconCache.put(cacheKey, d.getConstantState());
            }
            return d;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Extracts title and text from the extras, fills a missing title, resolves an icon, then tags
     * the result with a mute classification.
     */
    private notifications.NotificationData convertToNotificationData(StatusBarNotification sbn) {
        try {
            Notification notification = sbn.getNotification();
            if (notification == null) return null;

            String packageName = sbn.getPackageName();
            String key = sbn.getKey();
            long timestamp = sbn.getPostTime();

            String title = "";
            String text = "";

            Bundle extras = notification.extras;
            if (extras != null) {
                CharSequence titleChars = extras.getCharSequence(Notification.EXTRA_TITLE);
                title = titleChars != null ? titleChars.toString() : "";

                CharSequence textChars = extras.getCharSequence(Notification.EXTRA_TEXT);
                text = textChars != null ? textChars.toString() : "";

                // Big text is consulted only when EXTRA_TEXT is missing or empty; if both are
                // empty the text stays "".
                if (text.isEmpty()) {
                    CharSequence bigText = extras.getCharSequence(Notification.EXTRA_BIG_TEXT);
                    text = bigText != null ? bigText.toString() : "";
                }
            }

            // An empty title falls back to the app's label, and to the raw package name if the
            // package can't be found.
            if (title.isEmpty()) {
                try {
                    PackageManager pm = getPackageManager();
                    ApplicationInfo appInfo = pm.getApplicationInfo(packageName, 0);
                    title = pm.getApplicationLabel(appInfo).toString();
                } catch (PackageManager.NameNotFoundException e) {
                    title = packageName;
                }
            }

            // Icon order is large icon (never cached), then small icon, then app icon. A failure
            // at any step leaves the icon null but conversion still continues.
            Drawable icon = null;
            try {
                Icon largeIcon = notification.getLargeIcon();
                if (largeIcon != null) {
                    icon = largeIcon.loadDrawable(this);
                }
                if (icon == null) {
                    Icon smallIcon = notification.getSmallIcon();
                    if (smallIcon != null) {
                        icon = loadSmallIconCached(packageName, smallIcon);
                    }
                }
                if (icon == null) {
                    icon = loadAppIconCached(packageName);
                }
            } catch (Exception e) {
                Log.w(TAG, "Failed to load notification icon", e);
            }

            // Passed through unchanged; it may be null when the notification has no tap action.
            PendingIntent pendingIntent = notification.contentIntent;

            notifications.NotificationData data = new notifications.NotificationData(key, packageName, icon, title, text, timestamp, pendingIntent);
            data.muteType = NotificationMuteSettings.classifyDevice(this, notification, packageName);
            return data;
        } catch (Exception e) {
            Log.e(TAG, "Error converting notification", e);
            return null;
        }
    }

    /**
     * Classifies the notification the same way convertToNotificationData does and asks
     * NotificationMuteSettings whether that class is muted.
     */
    private boolean isMutedByRider(StatusBarNotification sbn, String packageName) {
        return NotificationMuteSettings.isMuted(this,
                NotificationMuteSettings.classifyDevice(this, sbn.getNotification(), packageName));
    }

    /**
     * Returns an empty list when there are no active notifications or the call fails. If an
     * exception occurs mid-loop, the entries converted so far are returned, and entries whose
     * conversion fails are dropped.
     */
    public List<notifications.NotificationData> getActiveNotificationsList() {
        List<notifications.NotificationData> result = new ArrayList<>();
        try {
            StatusBarNotification[] activeNotifications = getActiveNotifications();
            if (activeNotifications == null) return result;

            for (StatusBarNotification sbn : activeNotifications) {
                String packageName = sbn.getPackageName();
                if (EXCLUDED_PACKAGES.contains(packageName)) continue;
                if (packageName.startsWith("com.renvaren.")) continue;
                if (sbn.isOngoing()) continue;
                if (isMutedByRider(sbn, packageName)) continue;

                notifications.NotificationData data = convertToNotificationData(sbn);
                if (data != null) {
                    result.add(data);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error getting active notifications", e);
        }
        return result;
    }

    /**
     * Uses the same filters as getActiveNotificationsList but doesn't convert, so a notification
     * that would fail conversion is counted yet not listed. On an exception the count reached so
     * far is returned.
     */
    public int getActiveNotificationCount() {
        int count = 0;
        try {
            StatusBarNotification[] activeNotifications = getActiveNotifications();
            if (activeNotifications == null) return 0;
            for (StatusBarNotification sbn : activeNotifications) {
                String packageName = sbn.getPackageName();
                if (EXCLUDED_PACKAGES.contains(packageName)) continue;
                if (packageName.startsWith("com.renvaren.")) continue;
                if (sbn.isOngoing()) continue;
                if (isMutedByRider(sbn, packageName)) continue;
                count++;
            }
            return count;
        } catch (Exception e) {
            Log.e(TAG, "Error counting active notifications", e);
            return count;
        }
    }

    /**
     * Errors, such as calling before the listener is connected, are logged and not rethrown.
     */
    public void dismissNotification(String key) {
        try {
            cancelNotification(key);
            Log.d(TAG, "Dismissed notification: " + key);
        } catch (Exception e) {
            Log.e(TAG, "Error dismissing notification", e);
        }
    }

    /**
     * Muted notifications are skipped, so they stay in the system shade; the remaining keys go out
     * in a single batch cancel.
     */
    public void dismissAllNotifications() {
        try {
            StatusBarNotification[] activeNotifications = getActiveNotifications();
            if (activeNotifications == null || activeNotifications.length == 0) return;

            List<String> keysToDismiss = new ArrayList<>();
            for (StatusBarNotification sbn : activeNotifications) {
                String packageName = sbn.getPackageName();
                if (EXCLUDED_PACKAGES.contains(packageName)) continue;
                if (packageName.startsWith("com.renvaren.")) continue;
                if (sbn.isOngoing()) continue;
                if (isMutedByRider(sbn, packageName)) continue;
                String key = sbn.getKey();
                if (key != null) keysToDismiss.add(key);
            }

            if (!keysToDismiss.isEmpty()) {
                cancelNotifications(keysToDismiss.toArray(new String[0]));
                Log.d(TAG, "Dismissed all notifications: " + keysToDismiss.size());
            }
        } catch (Exception e) {
            Log.e(TAG, "Error dismissing all notifications", e);
        }
    }

    /**
     * If a service already exists, a new non-null listener is told to refresh at once, so it can
     * pull the current list without waiting for the next post. Passing null just unregisters.
     */
    public static void setUpdateListener(NotificationUpdateListener listener) {
        updateListener = listener;
        if (instance != null && listener != null) {
            listener.onNotificationsChanged();
        }
    }

    public static NotificationListenerService getInstance() {
        return instance;
    }

    /**
     * True from onCreate on, which can be before onListenerConnected, so the instance's query
     * methods may still return empty or zero results.
     */
    public static boolean isServiceRunning() {
        return instance != null;
    }

    /**
     * Changed means refetch everything, posted delivers one converted item, and removed gives only
     * the key.
     */
    public interface NotificationUpdateListener {
        void onNotificationsChanged();
        void onNotificationPosted(notifications.NotificationData data);
        void onNotificationRemoved(String notificationKey);
    }
}
