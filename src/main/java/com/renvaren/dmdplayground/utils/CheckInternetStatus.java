package com.renvaren.dmdplayground.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.SystemClock;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

/**
 * Connectivity has two sources. Once the default-network callback has fired, its fields answer
 * every call. Before that, a snapshot of the active network is used, cached for 1.5 s.
 */
public class CheckInternetStatus {

    /**
     * Short-TTL cache so we don't query the ConnectivityManager dozens of times per second
     * across POI loads, search calls, geocoding, etc.
     */
    private static final long CONNECTIVITY_CACHE_TTL_MS = 1500L;

    private static volatile boolean sConnCachedResult = false;
    private static volatile long sConnCheckedElapsedMs = 0L;

    /**
     * Live, callback-maintained connectivity state. Registered once per process on the
     * default network; the OS keeps these fields current for the app's lifetime.
     *
     * The callback tracks the actual default network and reacts to transport handoffs
     * instantly, instead of relying on a cached snapshot of the active network.
     */
    private static volatile boolean sLiveValidated = false;
    private static volatile boolean sLiveWifi = false;
    private static volatile Network sLiveNetwork = null;
    private static volatile boolean sMonitorSeeded = false;
    private static volatile boolean sMonitorAttempted = false;
    private static final Object sMonitorLock = new Object();
    private static volatile Boolean sNetworkPermsGranted = null;

    /**
     * After the first check the result is cached for the process lifetime, so permission state is
     * normally read only once per process.
     */
    private static boolean hasNetworkPermissions(Context context) {
        Boolean cached = sNetworkPermsGranted;
        if (cached != null) return cached;
        boolean ok = ActivityCompat.checkSelfPermission(context, Manifest.permission.INTERNET)
                == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_NETWORK_STATE)
                == PackageManager.PERMISSION_GRANTED;
        sNetworkPermsGranted = ok;
        return ok;
    }

    /** A transport that can plausibly reach the open internet. */
    private static boolean hasUsableTransport(@NonNull NetworkCapabilities caps) {
        return caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                || caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                || caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
                || caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                || caps.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH);
    }

    /** Registers the default-network callback once per process (idempotent, thread-safe). */
    private static void ensureLiveMonitor(Context context) {
        // This is the fast path without the lock. The flag is set before any check that can bail
        // out, so registration is tried at most once per process. If permissions are missing or
        // registration throws, callers stay on the snapshot path for good.
        if (sMonitorAttempted) return;
        synchronized (sMonitorLock) {
            if (sMonitorAttempted) return;
            sMonitorAttempted = true;
            if (!hasNetworkPermissions(context)) return;
            try {
                // The callback lives for the whole process, so it is registered through the
                // application context rather than the caller's.
                ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext()
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                if (cm == null) return;
                ConnectivityManager.NetworkCallback cb = new ConnectivityManager.NetworkCallback() {
                    @Override
                    public void onCapabilitiesChanged(@NonNull Network network,
                                                      @NonNull NetworkCapabilities caps) {
                        sLiveNetwork = network;
                        sLiveValidated = hasUsableTransport(caps)
                                && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                                && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
                        sLiveWifi = caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
                        // From here on both public checks answer from these fields and never query
                        // the snapshot again.
                        sMonitorSeeded = true;
                    }

                    @Override
                    public void onLost(@NonNull Network network) {
                        // Only clear when the tracked default network dies — a handoff
                        // delivers the NEW network's onCapabilitiesChanged, which
                        // already flipped us to online before this fires.
                        if (network.equals(sLiveNetwork)) {
                            sLiveNetwork = null;
                            sLiveValidated = false;
                            sLiveWifi = false;
                            sMonitorSeeded = true;
                        }
                    }
                };
                cm.registerDefaultNetworkCallback(cb); // API 26+
            } catch (Exception e) {
                Log.w("CheckInternetStatus",
                        "Default-network callback registration failed: " + e.getMessage());
            }
        }
    }

    /**
     * @param context The context
     * @return true if the device is connected to the internet (with validation, for WiFi too).
     * Note: we require NET_CAPABILITY_VALIDATED to avoid false positives on captive
     * portals / weak WAN links that report INTERNET but actually have no real connectivity.
     *
     * Uses a short-TTL cache; safe to call frequently. When the live monitor has seen any
     * network state, it is authoritative — the snapshot check is only the fallback until
     * the first callback lands.
     */
    public static boolean isConnected(Context context) {
        ensureLiveMonitor(context);
        if (sMonitorSeeded) return sLiveValidated;

        long now = SystemClock.elapsedRealtime();
        long checked = sConnCheckedElapsedMs;
        // Zero means never checked. elapsedRealtime is monotonic, so wall-clock changes can't
        // stretch the cache: a result taken at 10 000 ms is reused until 11 499 ms.
        if (checked != 0L && (now - checked) < CONNECTIVITY_CACHE_TTL_MS) {
            return sConnCachedResult;
        }
        boolean result = computeConnected(context);
        // The result is written before its timestamp, so a thread that sees the fresh timestamp
        // also sees the fresh result.
        sConnCachedResult = result;
        sConnCheckedElapsedMs = now;
        return result;
    }

    private static boolean computeConnected(Context context) {
        if (!hasNetworkPermissions(context)) return false;

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;
        Network activeNet = cm.getActiveNetwork();
        if (activeNet == null) return false;
        NetworkCapabilities caps = cm.getNetworkCapabilities(activeNet);
        if (caps == null) return false;

        // Accept any plausibly-internet transport.
        if (!hasUsableTransport(caps)) return false;

        // Require validation on every transport — otherwise captive portals / "no internet"
        // hotspots look connected and leave downloads hanging.
        if (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) return false;

        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }


    /**
     * This reports the transport only: a Wi-Fi network without validated internet still returns
     * true. The snapshot path here is not cached.
     */
    public static boolean isConnectedWifi(Context context) {
        ensureLiveMonitor(context);
        if (sMonitorSeeded) return sLiveWifi; // live default-network transport, not the snapshot

        if (!hasNetworkPermissions(context)) return false;

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;
        Network activeNet = cm.getActiveNetwork();
        if (activeNet == null) return false;
        NetworkCapabilities caps = cm.getNetworkCapabilities(activeNet);
        if (caps == null) return false;
        return caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
    }

}
