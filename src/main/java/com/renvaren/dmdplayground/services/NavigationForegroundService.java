package com.renvaren.dmdplayground.services;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.renvaren.dmdplayground.MainActivity;
import com.renvaren.dmdplayground.R;

/**
 * Keeps the process foreground-eligible while navigation is running by holding a
 * location-type foreground service with an ongoing notification.
 */
public class NavigationForegroundService extends Service {

    private static final String TAG = "NavFgService";
    private static final String CHANNEL_ID = "navigation_foreground";
    private static final int NOTIFICATION_ID = 4101;

    /**
     * One ID for every start and update, so startForeground replaces the existing notification
     * instead of adding a second one.
     */
    private static final String ACTION_START_OR_UPDATE = "ACTION_START_OR_UPDATE";
    private static final String ACTION_STOP = "ACTION_STOP";
    private static final String EXTRA_TITLE = "title";
    private static final String EXTRA_TEXT = "text";

    /** True between onCreate and onDestroy. */
    private static volatile boolean instanceRunning = false;

    /** True after a start request has been sent and until onCreate or onDestroy runs. */
    private static volatile boolean startPending = false;

    /**
     * Starts/updates the navigation foreground service with the given notification text.
     * Safe to call again to only update the notification content.
     */
    public static void start(Context context, String title, String text) {
        // The location foreground-service type needs a location permission; never request
        // an FGS the OS can't allow.
        if (!hasLocationPermission(context)) {
            Log.w(TAG, "Skipping start — location permission not granted");
            return;
        }
        // Unless the service already runs, only start it from a foreground-eligible state.
        // Navigation keeps running in-process either way.
        if (!instanceRunning && !isAppInForeground()) {
            Log.w(TAG, "Skipping start — app not foreground-eligible; nav continues in-process, FGS starts on next foreground");
            return;
        }
        Intent intent = new Intent(context.getApplicationContext(), NavigationForegroundService.class);
        intent.setAction(ACTION_START_OR_UPDATE);
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_TEXT, text);
        try {
            // Every start must reach startForeground in onStartCommand, even for a pure text
            // update. The failure paths there still stop the service.
            context.getApplicationContext().startForegroundService(intent);
            startPending = true;
        } catch (IllegalStateException e) {
            // ForegroundServiceStartNotAllowedException is matched by class name, not referenced directly.
            if (e.getClass().getName().contains("ForegroundServiceStartNotAllowedException")) {
                Log.w(TAG, "Cannot start FGS while backgrounded — navigation continues in-process; FGS will start on next foreground transition. " + e.getMessage());
                return;
            }
            // Any other IllegalStateException goes back to the caller.
            throw e;
        }
    }

    private static boolean hasLocationPermission(Context context) {
        Context ctx = context.getApplicationContext();
        return ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    /** True when our whole process is at foreground importance (a foreground-eligible state). */
    private static boolean isAppInForeground() {
        try {
            ActivityManager.RunningAppProcessInfo pi = new ActivityManager.RunningAppProcessInfo();
            ActivityManager.getMyMemoryState(pi);
            // Lower importance values mean more important, so only IMPORTANCE_FOREGROUND (100) and
            // above pass; IMPORTANCE_FOREGROUND_SERVICE (125) does not.
            return pi.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        } catch (Exception ignored) {
            return true; // best-effort: don't block start if the check itself fails
        }
    }

    /**
     * Same gating as start: while backgrounded with no running instance, an update is dropped.
     */
    public static void update(Context context, String title, String text) {
        start(context, title, text);
    }

    public static void stop(Context context) {
        // Don't wake the service just to stop it if there is nothing to stop.
        if (!instanceRunning && !startPending) {
            return;
        }
        Intent intent = new Intent(context.getApplicationContext(), NavigationForegroundService.class);
        intent.setAction(ACTION_STOP);
        try {
            // Plain startService, since the stop path never calls startForeground. If the OS
            // refuses a background start, the request is logged and dropped.
            context.getApplicationContext().startService(intent);
        } catch (IllegalStateException e) {
            Log.w(TAG, "stop: service not running, ignoring", e);
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Static and per process. The flag is set before the first onStartCommand, so a second
        // start() after that skips the foreground check.
        instanceRunning = true;
        startPending = false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent comes from a system restart after START_STICKY. The title then falls back
        // to the app label and the text becomes empty.
        String action = intent != null ? intent.getAction() : null;

        if (ACTION_STOP.equals(action)) {
            // A deliberate stop is not restarted.
            stopForeground(true);
            stopSelf();
            return START_NOT_STICKY;
        }

        String title = intent != null ? intent.getStringExtra(EXTRA_TITLE) : null;
        String text = intent != null ? intent.getStringExtra(EXTRA_TEXT) : null;
        // An empty title is treated like a missing one.
        if (title == null || title.isEmpty()) {
            title = getApplicationInfo().loadLabel(getPackageManager()).toString();
        }
        if (text == null) {
            text = "";
        }

        // The channel must exist before the notification is posted to it.
        ensureChannel();
        Notification notification = buildNotification(title, text);

        try {
            // API 29+ takes the foreground service type explicitly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(NOTIFICATION_ID, notification,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
            } else {
                startForeground(NOTIFICATION_ID, notification);
            }
            // STICKY => the OS restarts us if killed.
            return START_STICKY;
        } catch (SecurityException e) {
            // Thrown when the app isn't foreground-eligible. Don't crash — nav keeps running
            // in-process, just without the FGS. Stop ourselves so we don't linger.
            Log.w(TAG, "startForeground skipped — app not foreground-eligible (background/shutdown); nav continues in-process", e);
            stopSelf();
            return START_NOT_STICKY;
        } catch (Exception e) {
            // Any other rejection: degrade gracefully rather than crash.
            Log.e(TAG, "startForeground failed — nav will still run while app is foreground", e);
            stopSelf();
            return START_NOT_STICKY;
        }
    }

    @Override
    public void onDestroy() {
        // The flags are cleared first, so stop() becomes a no-op as soon as teardown begins.
        instanceRunning = false;
        startPending = false;
        super.onDestroy();
        stopForeground(true);
    }

    private void ensureChannel() {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) {
            return;
        }
        // The channel is only created when absent. Changing its name, importance or sound here
        // does not affect a channel that already exists on a device.
        if (nm.getNotificationChannel(CHANNEL_ID) == null) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    getString(R.string.nav_fg_channel_name),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setDescription(getString(R.string.nav_fg_channel_desc));
            channel.setSound(null, null);
            channel.enableVibration(false);
            nm.createNotificationChannel(channel);
        }
    }

    private Notification buildNotification(String title, String text) {
        // Tapping the notification returns the app to the foreground.
        Intent launchIntent = new Intent(this, MainActivity.class);
        // Brings an existing MainActivity forward instead of stacking a new instance.
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // Request code 0 with FLAG_UPDATE_CURRENT means every rebuild reuses one PendingIntent and
        // replaces its extras.
        PendingIntent contentIntent = PendingIntent.getActivity(
                this,
                0,
                launchIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Silent and alert-once, so frequent text updates don't sound or vibrate.
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(R.drawable.ic_notification)
                .setOngoing(true)
                .setSilent(true)
                .setOnlyAlertOnce(true)
                .setCategory(NotificationCompat.CATEGORY_NAVIGATION)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentIntent(contentIntent)
                .build();
    }
}
