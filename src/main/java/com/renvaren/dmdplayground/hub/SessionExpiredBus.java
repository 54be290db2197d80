package com.renvaren.dmdplayground.hub;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Single-source signal that the Hub's session has died on the server.
 *
 * Any code can call {@link #fire()} at any point; every listener
 * registered at that moment is notified on the main thread. Listeners
 * registered after the signal fired (and before {@link #reset()}) are
 * notified immediately on registration.
 *
 * ### One-shot semantic
 *
 * {@link #fire()} is idempotent — further calls are no-ops until
 * {@link #reset()} re-arms the latch. Callers of
 * {@link #setListener} / {@link #clearListener} should keep the
 * install → clear pair balanced around whatever lifetime matters.
 */
public final class SessionExpiredBus {

    public interface Listener {
        void onSessionExpired();
    }

    private static final Object LOCK = new Object();
    /**
     * Every notification is posted through this handler, so listeners run on the main thread
     * later, never inline in fire(), even when fire() is called on main.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /** Registered listeners in insertion order, guarded by LOCK. */
    private static final java.util.List<Listener> listeners = new java.util.ArrayList<>();
    /** Legacy single-slot pointer: the entry installed via
     *  {@link #setListener}. {@link #addListener} callers add without
     *  touching this slot, so they all get notified too. */
    private static Listener legacySlot = null;

    /** Latches once {@link #fire()} runs; cleared by {@link #reset()}. */
    private static volatile boolean alreadyFired = false;

    private SessionExpiredBus() {}

    /** Register a multicast listener. Safe to call alongside other
     *  listeners AND alongside {@link #setListener} — all of them
     *  fire when {@link #fire()} runs. If {@link #fire()} already
     *  ran, the listener is notified right away. */
    public static void addListener(Listener l) {
        if (l == null) return;
        boolean firePending = false;
        synchronized (LOCK) {
            // Duplicate registration is ignored, so a listener is notified once per fire.
            if (!listeners.contains(l)) listeners.add(l);
            // The latch is read under LOCK, but the post happens after the lock is released, so
            // listener code never runs while LOCK is held.
            firePending = alreadyFired;
        }
        if (firePending) {
            MAIN.post(l::onSessionExpired);
        }
    }

    /** Remove a listener previously added with {@link #addListener}.
     *  Idempotent; safe to call with null. */
    public static void removeListener(Listener l) {
        if (l == null) return;
        synchronized (LOCK) {
            listeners.remove(l);
        }
    }

    /** Install the active listener.
     *
     *  Legacy single-slot API: any previously-installed
     *  {@link #setListener} listener is removed first, so
     *  {@code setListener} never accumulates. {@link #addListener}
     *  callers coexist and fire alongside the installed entry.
     */
    public static void setListener(Listener l) {
        boolean firePending = false;
        synchronized (LOCK) {
            // Only drop the PREVIOUS legacy entry, leaving any
            // addListener callers untouched.
            if (legacySlot != null) listeners.remove(legacySlot);
            legacySlot = l;
            if (l != null && !listeners.contains(l)) listeners.add(l);
            // On a late install only the new listener is notified. Passing null installs nothing
            // and notifies no one.
            firePending = alreadyFired && legacySlot != null;
        }
        if (firePending) {
            MAIN.post(l::onSessionExpired);
        }
    }

    /** Clear the listener installed via {@link #setListener}, if any.
     *  {@link #addListener} callers stay registered. */
    public static void clearListener() {
        synchronized (LOCK) {
            if (legacySlot != null) {
                listeners.remove(legacySlot);
                legacySlot = null;
            }
        }
    }

    /**
     * Re-arm the one-shot fire latch so listeners can pick up a
     * future session death. Harmless when no death is currently pending.
     */
    public static void reset() {
        // Not taken under LOCK. Registered listeners stay registered and will be notified by the
        // next fire().
        alreadyFired = false;
    }

    /** Fire the signal. Safe to call from any thread; delivers the
     *  event on the main thread via {@link #MAIN}. Idempotent —
     *  subsequent calls until {@link #reset()} are dropped. */
    public static void fire() {
        java.util.List<Listener> snapshot;
        synchronized (LOCK) {
            // Test and set happen together under LOCK, so concurrent fire() calls post at most one
            // round.
            if (alreadyFired) return;
            alreadyFired = true;
            // Snapshot so callers that remove themselves during
            // dispatch don't trip CME.
            snapshot = new java.util.ArrayList<>(listeners);
        }
        for (Listener l : snapshot) {
            // Each listener gets its own post. A listener removed after the snapshot is still
            // notified in this round.
            MAIN.post(l::onSessionExpired);
        }
    }
}
