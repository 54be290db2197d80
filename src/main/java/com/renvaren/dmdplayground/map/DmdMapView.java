package com.renvaren.dmdplayground.map;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.oscim.android.MapView;

/**
 * MapView whose post() and postDelayed() always go through an async Handler on the main looper,
 * whichever thread calls them.
 */
public class DmdMapView extends MapView {

    private volatile Handler sAsyncMain;

    public DmdMapView(Context context) {
        super(context);
    }

    private Handler asyncMain() {
        Handler h = sAsyncMain;
        if (h == null) {
            // Async messages skip the looper's sync barriers, so a post is not held back behind a
            // pending traversal. Racing callers may each create a handler, and both target the
            // main looper.
            h = Handler.createAsync(Looper.getMainLooper());
            sAsyncMain = h;
        }
        return h;
    }

    @Override
    public boolean post(Runnable action) {
        return asyncMain().post(action);
    }

    @Override
    public boolean postDelayed(Runnable action, long delayMillis) {
        return asyncMain().postDelayed(action, delayMillis);
    }
}
