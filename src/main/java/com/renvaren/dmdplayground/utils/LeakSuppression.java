/*
 * On Android versions before 10 only, registers a lifecycle callback that runs when each activity
 * is destroyed. The callback reads three private view fields of the InputMethodManager by
 * reflection and nulls each one whose view's context unwraps to that activity. Each field is
 * handled on its own, so one missing field does not stop the others.
 */
package com.renvaren.dmdplayground.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.lang.reflect.Field;

/**
 * Works around known framework-level memory leaks.
 * <p>
 * Before Android 10 the process-wide {@link InputMethodManager} keeps its last served and
 * root views ({@code mServedView}, {@code mNextServedView}, {@code mCurRootView}) after the
 * activity that owns them is destroyed, which keeps the whole activity (and the map
 * behind it) in memory. When an activity is destroyed, those references are cleared if
 * they still point into it. Android 10 and later release them by themselves, so nothing
 * is done there.
 */
public final class LeakSuppression {

    private static final String TAG = "LeakSuppression";

    private static final String[] IMM_VIEW_FIELDS = {
            "mServedView", "mNextServedView", "mCurRootView"
    };

    private LeakSuppression() { }

    /** Registers the work-arounds for this process; call once from Application.onCreate. */
    public static void apply(Application application) {
        // Returning before registering means no callback runs at all on Android 10 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) return;

        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }
            @Override public void onActivityStarted(Activity activity) { }
            @Override public void onActivityResumed(Activity activity) { }
            @Override public void onActivityPaused(Activity activity) { }
            @Override public void onActivityStopped(Activity activity) { }
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }

            @Override
            public void onActivityDestroyed(Activity activity) {
                releaseInputMethodViews(activity);
            }
        });
    }

    /** Clears the InputMethodManager's view references that belong to {@code activity}. */
    private static void releaseInputMethodViews(Activity activity) {
        InputMethodManager imm =
                (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // With no service there is nothing to clear.
        if (imm == null) return;
        for (String name : IMM_VIEW_FIELDS) {
            try {
                // The field is looked up again on every destroy. A name absent on a given build
                // throws NoSuchFieldException into the catch below.
                Field field = InputMethodManager.class.getDeclaredField(name);
                field.setAccessible(true);
                Object value = field.get(imm);
                // A view whose context unwraps to another activity, or to no activity, is kept, so
                // one activity's end never clears state that points into another.
                if (value instanceof View && activityOf(((View) value).getContext()) == activity) {
                    field.set(imm, null);
                }
            } catch (Throwable t) {
                // The field is missing or not accessible on this build: nothing to clear.
                Log.d(TAG, "InputMethodManager." + name + " not cleared: " + t.getMessage());
            }
        }
    }

    /** The activity a view context belongs to, or null. */
    private static Activity activityOf(Context context) {
        // Unwraps wrapper layers, such as a theme wrapper around the activity, until an Activity
        // turns up. An application context or a plain Context ends the loop with null.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) return (Activity) context;
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
