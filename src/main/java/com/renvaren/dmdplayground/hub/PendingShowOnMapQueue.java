package com.renvaren.dmdplayground.hub;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * File d'attente locale des toggles « Sur la carte ».
 *
 * On persiste en SharedPreferences la dernière intention de l'utilisateur
 * (`fileKey → target Boolean`), pour qu'elle puisse être rejouée plus tard.
 *
 * Le store est un store d'intention, pas de cache : si deux toggles
 * successifs arrivent sur le même fileKey, seule la dernière valeur
 * subsiste. Aucune file FIFO.
 */
public final class PendingShowOnMapQueue {

    private static final String PREFS = "hub_gpx_pending_toggles";

    /**
     * A single thread applies set and clear in submission order, so the last call made for a key
     * wins.
     */
    private static final ExecutorService writer = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "PendingShowOnMapQueue");
        // A daemon thread does not keep the process alive, but a write still queued at exit is
        // lost.
        t.setDaemon(true);
        return t;
    });

    private PendingShowOnMapQueue() {}

    private static SharedPreferences prefs(Context ctx) {
        // Uses the application context, so no Activity is held by queued writes.
        return ctx.getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Enregistre l'intention pour un fichier. Idempotent — écrase la valeur précédente. */
    public static void set(Context ctx, String fileKey, boolean target) {
        if (ctx == null || fileKey == null || fileKey.isEmpty()) return;
        Context app = ctx.getApplicationContext();
        // The commit runs later on the writer thread, so a get right after set may still see the
        // old value.
        writer.execute(() -> prefs(app).edit().putBoolean(fileKey, target).commit());
    }

    /** Supprime le pending pour un fichier. */
    public static void clear(Context ctx, String fileKey) {
        if (ctx == null || fileKey == null || fileKey.isEmpty()) return;
        Context app = ctx.getApplicationContext();
        writer.execute(() -> prefs(app).edit().remove(fileKey).commit());
    }

    /** Lecture synchrone du pending pour un seul fichier (null si aucun). */
    public static Boolean get(Context ctx, String fileKey) {
        if (ctx == null || fileKey == null || fileKey.isEmpty()) return null;
        SharedPreferences p = prefs(ctx);
        if (!p.contains(fileKey)) return null;
        // The default is never returned, because contains() was checked first.
        return p.getBoolean(fileKey, false);
    }

    /** Snapshot complet des intentions en attente. */
    public static Map<String, Boolean> all(Context ctx) {
        Map<String, Boolean> out = new HashMap<>();
        if (ctx == null) return out;
        for (Map.Entry<String, ?> e : prefs(ctx).getAll().entrySet()) {
            // Entries of any other type are skipped.
            if (e.getValue() instanceof Boolean) {
                out.put(e.getKey(), (Boolean) e.getValue());
            }
        }
        return out;
    }
}
