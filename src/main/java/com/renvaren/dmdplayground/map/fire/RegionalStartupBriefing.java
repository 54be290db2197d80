package com.renvaren.dmdplayground.map.fire;

/**
 * Startup briefing of France and Portugal at the rider's first fix of the run, like the Catalan
 * one: each region's master switch is first turned on once when the fix is inside it
 * ({@code maybeAutoEnableMaster}); with the master and the region's startup-briefing setting on,
 * and not hidden for today, the status at the rider's position is shown when it alerts.
 *
 * <p>France: the département and its worst level (fire danger or vigilance, {@link
 * FranceAlertsService#levelNameEn}). Portugal: the most severe alert at the position (APPS
 * no-ride zone, IPMA fire danger, warning or incident), with the manager's own title and detail.
 */
public final class RegionalStartupBriefing {

    /** Shows one briefing line (main thread). */
    public interface Sink {
        void show(String title, String body);
    }

    private final FranceAlertsService france;
    private final PortugalAlertsManager portugal;

    public RegionalStartupBriefing(FranceAlertsService france, PortugalAlertsManager portugal) {
        this.france = france;
        this.portugal = portugal;
    }

    /** Runs both regions' briefings for the first fix; regions that do not apply stay silent. */
    public void run(double lat, double lon, Sink sink) {
        france.maybeAutoEnableMaster(lat, lon);
        if (france.isMasterEnabled(lat, lon) && france.isStartupBriefEnabled()) {
            france.briefing(lat, lon, b -> {
                if (b == null || !b.applicable || !b.enabled || b.here == null || !b.here.isAlerting()) return;
                sink.show(b.here.deptName, FranceAlertsService.levelNameEn(b.here.worstLevel()));
            });
        }
        portugal.maybeAutoEnableMaster(lat, lon);
        if (portugal.isMasterEnabled(lat, lon) && portugal.isStartupBriefEnabled()) {
            portugal.nearby(lat, lon, new PortugalAlertsManager.Callback() {
                @Override
                public void onResult(PortugalAlertsManager.Result r) {
                    if (r == null || !r.applicable || !r.enabled || r.alerts.isEmpty()) return;
                    PortugalAlertsManager.PortugalAlert top = r.alerts.get(0);
                    sink.show(top.title, top.detail);
                }

                @Override
                public void onError(String message) {
                }
            });
        }
    }
}
