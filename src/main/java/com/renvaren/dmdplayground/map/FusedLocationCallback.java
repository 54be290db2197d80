package com.renvaren.dmdplayground.map;

import android.location.Location;
import android.os.Handler;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;

import java.util.List;

/**
 * Forwards fused batches to GPS on its background thread.
 */
class FusedLocationCallback extends LocationCallback {
    final GPS gps;
    FusedLocationCallback(GPS gps) {
        this.gps = gps;
    }

    @Override
    public void onLocationResult(LocationResult locationResult) {
        // Process location updates on the background thread to avoid blocking main thread
        if (gps.destroyed) return;
        Handler bg = gps.backgroundHandler;
        if (bg == null) return;
        final List<Location> allLocations = locationResult.getLocations();
        bg.post(() -> {
            // Deliver all intermediate locations to the recording listener
            // (not just the last one)
            if (allLocations != null && allLocations.size() > 1) {
                GPS.GpsListener rec = gps.recordingListener;
                if (rec != null) {
                    // Stops before the last fix because handleNewLocation already sends that one
                    // to the recording listener.
                    for (int i = 0; i < allLocations.size() - 1; i++) {
                        final Location loc = allLocations.get(i);
                        if (loc != null) {
                            gps.mainHandler.post(() -> rec.onLocationUpdate(loc));
                        }
                    }
                }
            }
            // Use only the last (most recent) location for all other processing
            gps.handleNewLocation(locationResult.getLastLocation());
        });
    }
}
