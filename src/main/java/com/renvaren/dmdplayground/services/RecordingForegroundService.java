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
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.renvaren.dmdplayground.MainActivity;
import com.renvaren.dmdplayground.R;

public class RecordingForegroundService extends Service {
    private static final String TAG = "RecFgService";
    private static final String CHANNEL_ID = "recording_foreground";
    private static final int NOTIFICATION_ID = 4102;

    private static final String ACTION_START_OR_UPDATE = "ACTION_START_OR_UPDATE";
    private static final String ACTION_STOP = "ACTION_STOP";

    private static final String EXTRA_TITLE = "title";
    private static final String EXTRA_TEXT  = "text";

    // Minimum gap between two displayed notification updates.
    private static final long REFRESH_MIN_INTERVAL_MS = 3000L;

    private static volatile boolean instanceRunning = false;
    // Set once a start Intent has been sent, until the service is destroyed.
    private static volatile boolean startRequested = false;

    private static volatile Handler notifyHandlerInstance = null;

    private static final Object notifyThrottleLock = new Object();
    private static long   lastNotifyUptimeMs = 0L;
    private static String lastNotifiedBody   = null;

    // ----------------- Static API -----------------

    public static void start(Context context, String title, String text) {
        // The service starts with the location foreground type, and startForeground for that type
        // needs fine or coarse location, so nothing starts without one of them.
        if (!hasLocationPermission(context)) {
            Log.w(TAG, "Skipping start — location permission not granted");
            return;
        }
        // A second start() while the FGS is running just refreshes the
        // notification text — safe even from the background, since we're
        // not asking Android for a NEW foreground transition.
        if (instanceRunning) {
            refreshNotification(context, title, text);
            return;
        }

        // First start: creating a brand-new FGS while the UI is in the
        // background raises ForegroundServiceStartNotAllowed on modern
        // Android. If we're not foreground-eligible, skip the FGS —
        // recording keeps running in-process.
        if (!isAppInForeground()) {
            Log.w(TAG, "Skipping start — app not foreground-eligible; recording "
                    + "continues in-process, FGS starts on next foreground");
            return;
        }

        // Only the application Context goes into the Intent and the start call, so a short-lived
        // caller Context is never held.
        Intent intent = new Intent(context.getApplicationContext(), RecordingForegroundService.class);
        intent.setAction(ACTION_START_OR_UPDATE);
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_TEXT, text);

        startRequested = true;
        try {
            context.getApplicationContext().startForegroundService(intent);
        } catch (IllegalStateException e) {
            startRequested = false;
            // Defensive second line: if the foreground check raced with a
            // transition, don't crash — recording is already alive in-process.
            if (e.getClass().getName().contains("ForegroundServiceStartNotAllowedException")) {
                Log.w(TAG, "Cannot start FGS while backgrounded — recording "
                        + "continues in-process; FGS will start on next foreground "
                        + "transition. " + e.getMessage());
            } else {
                throw e;
            }
        }
    }

    /**
     * Re-post a notification on the already-running FGS. Safe to call from
     * the background — this does not request a new foreground transition,
     * only updates the existing system-managed notification.
     */
    private static void refreshNotification(Context context, String title, String body) {
        final Context appCtx = context.getApplicationContext();

        if (title == null || title.isEmpty()) {
            CharSequence appName = appCtx.getApplicationInfo()
                    .loadLabel(appCtx.getPackageManager());
            title = appName.toString();
        }
        if (body == null) body = "";

        final String finalTitle = title;
        final String finalBody  = body;
        // The key joins title and body with a newline. It is compared only with the last posted
        // pair, so A, B, A spaced 3 s apart all post.
        final String key = finalTitle + "\n" + finalBody;

        // ---- Throttle ----------------------------------------------------
        //   (a) skip exact-duplicate title/body pairs (no point re-posting
        //       the same text) and
        //   (b) ensure at least REFRESH_MIN_INTERVAL_MS between two posts.
        synchronized (notifyThrottleLock) {
            long now = SystemClock.uptimeMillis();
            if (key.equals(lastNotifiedBody)) {
                return;
            }
            if (now - lastNotifyUptimeMs < REFRESH_MIN_INTERVAL_MS) {
                return;
            }
            lastNotifyUptimeMs = now;
            lastNotifiedBody   = key;
        }

        // Run notify off the caller's thread. The dedicated, lazily-started
        // background thread serialises calls in queue order.
        notifyHandler().post(() -> {
            // The service may stop between post() and this run, and posting here would then bring
            // back a notification onDestroy has cancelled.
            if (!instanceRunning) return;
            try {
                ensureChannel(appCtx);
                NotificationManager nm = (NotificationManager)
                        appCtx.getSystemService(Context.NOTIFICATION_SERVICE);
                if (nm != null) {
                    nm.notify(NOTIFICATION_ID, buildNotification(appCtx, finalTitle, finalBody));
                }
            } catch (Exception e) {
                // A failing notification manager shouldn't ever kill the caller.
                Log.w(TAG, "Notification refresh failed (recording continues)", e);
            }
        });
    }

    // Lazily create a single dedicated Handler bound to a background
    // HandlerThread, so back-to-back updates are FIFO on the looper queue.
    private static Handler notifyHandler() {
        Handler h = notifyHandlerInstance;
        if (h != null) return h;
        // Double-checked under the same lock as the throttle state, with the volatile field making
        // the published Handler visible to other threads. The HandlerThread is never quit and
        // lives as long as the process.
        synchronized (notifyThrottleLock) {
            if (notifyHandlerInstance == null) {
                HandlerThread t = new HandlerThread("RecNotify",
                        android.os.Process.THREAD_PRIORITY_BACKGROUND);
                t.start();
                notifyHandlerInstance = new Handler(t.getLooper());
            }
            return notifyHandlerInstance;
        }
    }

    private static boolean hasLocationPermission(Context context) {
        Context app = context.getApplicationContext();

        boolean fine = ContextCompat.checkSelfPermission(
                app,
                Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED;

        boolean coarse = ContextCompat.checkSelfPermission(
                app,
                Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED;

        return fine || coarse;
    }

    /**
     * Best-effort, non-throwing check that the app is currently in the
     * foreground tier. Used to gate beginning a NEW foreground-service
     * transition so we don't trip ForegroundServiceStartNotAllowedException.
     */
    private static boolean isAppInForeground() {
        try {
            ActivityManager.RunningAppProcessInfo info =
                    new ActivityManager.RunningAppProcessInfo();
            ActivityManager.getMyMemoryState(info);
            // Foreground-eligible importance tiers: IMPORTANCE_FOREGROUND (100)
            // or better (lower value = more visible). PERCEPTIBLE (130) is
            // deliberately NOT included.
            return info.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        } catch (Exception e) {
            // If we can't determine, default to true — the in-service
            // try/catch is the safety net.
            return true;
        }
    }

    /**
     * Alias for {@link #start(Context, String, String)}.
     */
    public static void update(Context context, String text, String playedTime) {
        start(context, text, playedTime);
    }

    /**
     * Stop the foreground service.
     */
    public static void stop(Context context) {
        // With no instance and no pending start there is nothing to stop, and sending the Intent
        // would create a service only to stop it.
        if (!instanceRunning && !startRequested) return;

        Intent intent = new Intent(context.getApplicationContext(), RecordingForegroundService.class);
        intent.setAction(ACTION_STOP);
        try {
            context.getApplicationContext().startService(intent);
        } catch (IllegalStateException e) {
            Log.w(TAG, "stop: service not running, ignoring", e);
        }
    }

    // ----------------- Service -----------------

    @Override
    public IBinder onBind(Intent intent) {
        return null; // not a bound service
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instanceRunning = true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // After a START_STICKY restart the system passes a null intent. The fallbacks below then
        // show the app label with an empty body.
        String action = intent != null ? intent.getAction() : null;

        if (ACTION_STOP.equals(action)) {
            // true removes the notification along with the foreground state.
            stopForeground(true);
            stopSelf();
            return START_NOT_STICKY;
        }

        String title = intent != null ? intent.getStringExtra(EXTRA_TITLE) : null;
        String text  = intent != null ? intent.getStringExtra(EXTRA_TEXT) : null;

        if (title == null || title.isEmpty()) {
            CharSequence appName = getApplicationInfo()
                    .loadLabel(getPackageManager());
            title = appName.toString();
        }

        if (text == null) {
            text = "";
        }

        ensureChannel(this);

        Notification notification = buildNotification(this, title, text);

        try {
            // The three-argument startForeground taking a service type is available from API 29
            // (Q).
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Explicitly declare the foregroundServiceType.
                startForeground(
                        NOTIFICATION_ID,
                        notification,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
                );
            } else {
                startForeground(NOTIFICATION_ID, notification);
            }
        } catch (SecurityException se) {
            // App no longer foreground-eligible; nothing to do but end the service.
            Log.w(TAG, "startForeground skipped — app not foreground-eligible "
                    + "(background/shutdown); recording continues in-process", se);
            stopSelf();
            // NOT_STICKY stops the system from recreating a service that just failed to go
            // foreground.
            return START_NOT_STICKY;
        } catch (Exception e) {
            Log.e(TAG, "startForeground failed — recording will only run while app is foreground", e);
            stopSelf();
            return START_NOT_STICKY;
        }

        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // This is cleared first so refresh posts still queued see it and bail out.
        instanceRunning = false;
        startRequested = false;
        super.onDestroy();
        stopForeground(true);
        // Cancel the notification on the notify thread so it is queued
        // after any in-flight refresh posts.
        Handler h = notifyHandlerInstance;
        if (h != null) {
            final Context appCtx = getApplicationContext();
            h.post(() -> {
                NotificationManager nm = (NotificationManager)
                        appCtx.getSystemService(Context.NOTIFICATION_SERVICE);
                if (nm != null) nm.cancel(NOTIFICATION_ID);
            });
        }
        // The throttle is reset so the next run's first refresh isn't blocked as a duplicate or as
        // being inside the interval.
        synchronized (notifyThrottleLock) {
            lastNotifyUptimeMs = 0L;
            lastNotifiedBody   = null;
        }
    }

    // ----------------- Notification helpers -----------------

    private static void ensureChannel(Context context) {
        NotificationManager nm = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;

        // The channel's importance and sound are fixed once it exists, so changes below reach only
        // installs that don't have the channel yet.
        if (nm.getNotificationChannel(CHANNEL_ID) != null) return;

        NotificationChannel nc = new NotificationChannel(
                CHANNEL_ID,
                context.getString(R.string.rec_fg_channel_name),
                NotificationManager.IMPORTANCE_LOW       // no sound / vibrate, still shows icon
        );
        nc.setDescription(context.getString(R.string.rec_fg_channel_desc));
        nc.setSound(null, null);
        nc.enableVibration(false);
        nm.createNotificationChannel(nc);
    }

    private static Notification buildNotification(Context context, String title, String text) {

        Intent openApp;
        openApp = new Intent(context, MainActivity.class);
        // These flags bring an existing MainActivity forward instead of stacking a new copy.
        openApp.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);


        // With request code 0 and UPDATE_CURRENT, every build reuses one PendingIntent.
        // FLAG_IMMUTABLE is required when targeting API 31 and later.
        int piFlags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, openApp, piFlags);

        return new NotificationCompat.Builder(context, CHANNEL_ID)
                .setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(R.drawable.ic_notification)
                .setOngoing(true)            // make it sticky
                .setSilent(true)             // no sound
                .setOnlyAlertOnce(true)      // if text updates, don't spam alerts
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC) // lock-screen ok
                .setContentIntent(contentIntent)
                .build();
    }
}
