/*
 * Two static fields hold whatever init last received, and every getter returns them as they stand.
 * Before init they answer null, and a second init replaces both values.
 */
package com.melsatra.insta360.basecamera;

import android.app.Application;
import android.content.Context;

/**
 * Process-wide state of the camera SDK: the application it runs in and the callback that
 * receives its log lines.
 */
public final class CameraModule {

    private static Application application;
    private static ILoggerCallback loggerCallback;

    private CameraModule() {
    }

    /**
     * Keeps the application and the log callback. A null callback sends log lines to
     * android.util.Log again.
     */
    public static void init(Application app, ILoggerCallback callback) {
        application = app;
        loggerCallback = callback;
    }

    public static Application getApplication() {
        return application;
    }

    public static Context getApplicationContext() {
        // Returns null instead of throwing when init has not set an application.
        return application == null ? null : application.getApplicationContext();
    }

    public static ILoggerCallback getLoggerCallback() {
        return loggerCallback;
    }

    /**
     * Receives the SDK's log lines. needLog asks for the line to be kept, isNativeLog marks lines
     * from the camera driver rather than the Java SDK.
     */
    public interface ILoggerCallback {
        void onLogD(String tag, String msg, boolean needLog, boolean isNativeLog);

        /**
         * Unlike the other levels, error lines carry isConsole and needPostLog in place of
         * needLog.
         */
        void onLogE(String tag, String msg, boolean isConsole, boolean needPostLog, boolean isNativeLog);

        void onLogI(String tag, String msg, boolean needLog, boolean isNativeLog);

        /**
         * Both onLogT overloads report a Throwable instead of a message; the longer one adds extra
         * text and a saveInterval.
         */
        void onLogT(String tag, Throwable tr, boolean needLog, boolean isNativeLog);

        void onLogV(String tag, String msg, boolean needLog, boolean isNativeLog);

        void onLogW(String tag, String msg, boolean needLog, boolean isNativeLog);

        void onLogT(String tag, Throwable tr, String additionalMsg, long saveInterval, boolean needLog, boolean isNativeLog);
    }
}
