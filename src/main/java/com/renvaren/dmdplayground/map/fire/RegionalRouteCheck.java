package com.renvaren.dmdplayground.map.fire;

import android.content.Context;

import com.renvaren.dmdplayground.R;
import com.renvaren.dmdplayground.map.gpx.GpxPoint;

import java.util.ArrayList;
import java.util.List;

/**
 * Regional checks of a route that navigation starts on: does it enter a Pla Alfa closure in
 * Catalunya ({@link PlaAlfaService#checkRoute}) or an APPS zone where riding is prohibited today in
 * Portugal ({@link PortugalAlertsManager#checkRoute})? Each region answers only when the route
 * reaches it and its settings are on; a hit is reported once per check.
 */
public final class RegionalRouteCheck {

    /** Shows one finding (main thread). */
    public interface Sink {
        void show(String title, String body);
    }

    private final Context context;
    private final PlaAlfaService catalunya;
    private final PortugalAlertsManager portugal;

    public RegionalRouteCheck(Context context, PlaAlfaService catalunya, PortugalAlertsManager portugal) {
        this.context = context;
        this.catalunya = catalunya;
        this.portugal = portugal;
    }

    public void run(List<GpxPoint> route, Sink sink) {
        if (route == null || route.isEmpty()) return;
        List<double[]> latLon = new ArrayList<>(route.size());
        for (GpxPoint p : route) latLon.add(new double[]{p.getLat(), p.getLon()});
        catalunya.checkRoute(latLon, cc -> {
            if (cc == null || !cc.enabled || cc.names.isEmpty()) return;
            String body = context.getString(cc.names.size() == 1
                    ? R.string.catalunya_closure_body_one : R.string.catalunya_closure_body_many)
                    + ": " + android.text.TextUtils.join(", ", cc.names);
            sink.show(context.getString(R.string.catalunya_closure_title), body);
        });
        portugal.checkRoute(route, new PortugalAlertsManager.Callback() {
            @Override
            public void onResult(PortugalAlertsManager.Result r) {
                if (r == null || !r.enabled || !r.prohibited || r.alerts.isEmpty()) return;
                PortugalAlertsManager.PortugalAlert top = r.alerts.get(0);
                sink.show(top.title, top.detail);
            }

            @Override
            public void onError(String message) {
            }
        });
    }
}
