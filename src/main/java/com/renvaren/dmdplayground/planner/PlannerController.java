/*
 * Holds the planner's ordered waypoints, routed legs and profile, and tells one listener after
 * each change. Each edit to waypoints or profile first calls snapshot(), which pushes the current
 * state onto a capped undo stack and empties redo, then changes the state and notifies. undo() and
 * redo() move snapshots between the two stacks. Move mode is a two-step flow: requestMove() stores
 * a waypoint id, and consumeMoveTap() then clears it and repositions that waypoint through
 * moveWaypoint(). Legs are set from outside through setLegs(), which adds no history.
 */
package com.renvaren.dmdplayground.planner;

import android.util.Log;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;

import org.oscim.core.GeoPoint;

/**
 * Single source of truth for planner-mode state (master list of {@link PlannerWaypoint},
 * {@link RoutedLeg} list, {@link PlannerProfile}).
 */
public class PlannerController {

    /** Callback surface for planner state changes. */
    public interface Listener {
        /** Notified after any mutation that affects pins or card content (add/remove/move/reorder). */
        void onPlannerStateChanged();
        /** Notified when the routed legs change. */
        void onPlannerRoutesChanged();
        /** Notified when only a pin label changed (rename). */
        void onPlannerLabelsChanged();
        /** Notified when the move-mode waypoint id changes (null when exited). */
        void onPlannerMoveModeChanged(String movingPlannerWaypointId);
    }

    /**
     * Undo depth cap; once a push takes the stack past this, the oldest entry is dropped.
     */
    private static final int MAX_HISTORY = 50;

    private final List<PlannerWaypoint> waypoints = new ArrayList<>();
    /**
     * Always replaced as a whole and never modified here, so getLegs() and snapshots can share the
     * same list reference.
     */
    private List<RoutedLeg> legs = Collections.emptyList();
    private PlannerProfile profile = PlannerProfile.getDefault();

    /**
     * Both stacks keep their newest entry at the head: push adds to the front, and pop takes from
     * the front.
     */
    private final Deque<Snapshot> undo = new ArrayDeque<>();
    private final Deque<Snapshot> redo = new ArrayDeque<>();

    /** Id of the waypoint awaiting the next map tap, or null when not in move mode. */
    private String pendingMoveWaypointId;

    /**
     * A single listener; setListener replaces it, and null turns off all notifications.
     */
    private Listener listener;

    public void setListener(Listener l) {
        this.listener = l;
    }

    public List<PlannerWaypoint> getWaypoints() {
        // This is a read-only view, so callers see later changes to the list but cannot modify it.
        return Collections.unmodifiableList(waypoints);
    }

    public List<RoutedLeg> getLegs() {
        return legs;
    }

    public PlannerProfile getProfile() {
        return profile;
    }

    public boolean canUndo() {
        return !undo.isEmpty();
    }

    public boolean canRedo() {
        return !redo.isEmpty();
    }

    public boolean isEmpty() {
        return waypoints.isEmpty();
    }

    public String getPendingMoveWaypointId() {
        return pendingMoveWaypointId;
    }

    public double getTotalDistanceMeters() {
        double sum = 0;
        // Sums the stored per-leg values; an empty leg list gives 0.
        for (RoutedLeg leg : legs) sum += leg.getDistanceMeters();
        return sum;
    }

    public double getTotalTimeSeconds() {
        double sum = 0;
        for (RoutedLeg leg : legs) sum += leg.getTimeSeconds();
        return sum;
    }

    public PlannerWaypoint findWaypoint(String id) {
        if (id == null) return null;
        for (PlannerWaypoint w : waypoints) {
            if (id.equals(w.getId())) return w;
        }
        return null;
    }

    public PlannerWaypoint addWaypoint(GeoPoint point, String name) {
        snapshot();
        PlannerWaypoint w = new PlannerWaypoint(point, name);
        waypoints.add(w);
        notifyState();
        return w;
    }

    public boolean removeWaypoint(String id) {
        for (int i = 0; i < waypoints.size(); i++) {
            // A null id never matches here, so the method returns false without adding an undo
            // entry.
            if (waypoints.get(i).getId().equals(id)) {
                snapshot();
                waypoints.remove(i);
                // Leaves move mode if the removed pin was the one waiting for a tap, so no stale
                // id is kept.
                if (id.equals(pendingMoveWaypointId)) clearPendingMove();
                notifyState();
                return true;
            }
        }
        return false;
    }

    public boolean setProfile(PlannerProfile newProfile) {
        // The check is by identity, so passing the current profile again adds no undo entry.
        if (newProfile == null || newProfile == profile) return false;
        snapshot();
        profile = newProfile;
        notifyState();
        return true;
    }

    public boolean renameWaypoint(String id, String newName) {
        PlannerWaypoint w = findWaypoint(id);
        if (w == null) return false;
        // A null name and an empty name count as equal, so renaming from null to "" returns false
        // and adds no history.
        String current = w.getName() == null ? "" : w.getName();
        String next = newName == null ? "" : newName;
        if (current.equals(next)) return false;
        snapshot();
        w.setName(next);
        // Only the label listener fires, so pins and cards are not rebuilt for a rename.
        notifyLabels();   // routes unchanged — just labels
        return true;
    }

    /** Move a waypoint to a new geoPoint. Undoable. */
    public boolean moveWaypoint(String id, GeoPoint newPoint) {
        PlannerWaypoint w = findWaypoint(id);
        if (w == null || newPoint == null) return false;
        snapshot();
        w.setGeoPoint(newPoint);
        notifyState();
        return true;
    }

    /** Move a waypoint from one index to another. Undoable. */
    public boolean reorderWaypoint(int fromIndex, int toIndex) {
        if (fromIndex < 0 || fromIndex >= waypoints.size() ||
                toIndex < 0 || toIndex >= waypoints.size() ||
                fromIndex == toIndex) return false;
        snapshot();
        // Remove-then-insert places the item at its final index; [A,B,C,D] with from 0 and to 2
        // gives [B,C,A,D].
        PlannerWaypoint moved = waypoints.remove(fromIndex);
        waypoints.add(toIndex, moved);
        notifyState();
        return true;
    }

    /** Reorder via id list. Single snapshot — undo restores the entire previous order. */
    public boolean setWaypointOrder(List<String> orderedIds) {
        // The id list must name every current waypoint exactly once; a wrong size, an unknown id
        // or a duplicate id rejects the whole order.
        if (orderedIds == null || orderedIds.size() != waypoints.size()) return false;
        // Validate: every id resolves and is unique
        List<PlannerWaypoint> next = new ArrayList<>(waypoints.size());
        for (String id : orderedIds) {
            PlannerWaypoint w = findWaypoint(id);
            if (w == null || next.contains(w)) return false;
            next.add(w);
        }
        // Comparing element by element catches an identical order, so no undo entry or
        // notification is made.
        if (next.equals(waypoints)) return false;   // no-op
        snapshot();
        waypoints.clear();
        waypoints.addAll(next);
        notifyState();
        return true;
    }

    /** Wipe all planner state — fresh start. */
    public void clearAll() {
        // The profile check is by identity against the default, so an empty, default planner adds
        // no undo entry.
        if (waypoints.isEmpty() && profile == PlannerProfile.getDefault()) return;
        snapshot();
        waypoints.clear();
        profile = PlannerProfile.getDefault();
        clearPendingMove();
        // Legs are emptied here without a setLegs() call, so the routes listener is notified
        // directly afterwards.
        legs = Collections.emptyList();
        notifyState();
        notifyRoutes();
    }

    public void requestMove(String waypointId) {
        if (findWaypoint(waypointId) == null) return;
        pendingMoveWaypointId = waypointId;
        // No snapshot is taken here because entering move mode is not an undoable edit.
        if (listener != null) listener.onPlannerMoveModeChanged(waypointId);
    }

    public void cancelMove() {
        if (pendingMoveWaypointId == null) return;
        clearPendingMove();
    }

    /** Returns true if the tap was consumed as a repin. */
    public boolean consumeMoveTap(GeoPoint tapPoint) {
        String wpId = pendingMoveWaypointId;
        if (wpId == null || tapPoint == null) return false;
        // Move mode is cleared before the move, so the listener sees the mode exit before the
        // state change; the move itself records one undo entry.
        clearPendingMove();
        return moveWaypoint(wpId, tapPoint);
    }

    private void clearPendingMove() {
        pendingMoveWaypointId = null;
        if (listener != null) listener.onPlannerMoveModeChanged(null);
    }

    /** Update routed legs. Does NOT create an undo entry. */
    public void setLegs(List<RoutedLeg> newLegs) {
        // Null becomes an empty list so the totals and the loop below never see null.
        this.legs = newLegs == null ? Collections.emptyList() : newLegs;
        int total = 0;
        for (RoutedLeg l : this.legs) total += l.getPoints().size();
        Log.d("PlannerController",
                "setLegs: " + this.legs.size() + " leg(s), " + total + " total points");
        notifyRoutes();
    }

    public boolean undo() {
        if (undo.isEmpty()) return false;
        // The current state goes onto redo before the undo snapshot is applied, so redo() can
        // return to it.
        redo.push(captureSnapshot());
        applySnapshot(undo.pop());
        // Restored waypoints may not contain the pending id, so move mode is always left.
        clearPendingMove();
        notifyState();
        // Snapshots also carry legs, so routes are reported as changed too.
        notifyRoutes();
        return true;
    }

    public boolean redo() {
        if (redo.isEmpty()) return false;
        undo.push(captureSnapshot());
        applySnapshot(redo.pop());
        clearPendingMove();
        notifyState();
        notifyRoutes();
        return true;
    }

    private void snapshot() {
        undo.push(captureSnapshot());
        // With 50 entries stored, the 51st push drops the oldest from the tail.
        if (undo.size() > MAX_HISTORY) undo.removeLast();
        // Any new edit discards the redo branch.
        redo.clear();
    }

    private Snapshot captureSnapshot() {
        List<PlannerWaypoint> copy = new ArrayList<>(waypoints.size());
        // Each waypoint is stored through its copy(), while legs and profile are kept by
        // reference.
        for (PlannerWaypoint w : waypoints) copy.add(w.copy());
        return new Snapshot(copy, legs, profile);
    }

    private void applySnapshot(Snapshot s) {
        waypoints.clear();
        // The snapshot's waypoint objects become the live ones, so a snapshot must not be applied
        // twice.
        waypoints.addAll(s.waypoints);
        profile = s.profile;
        legs = s.legs;
    }

    private void notifyState() {
        if (listener != null) listener.onPlannerStateChanged();
    }

    private void notifyRoutes() {
        if (listener != null) listener.onPlannerRoutesChanged();
    }

    private void notifyLabels() {
        if (listener != null) listener.onPlannerLabelsChanged();
    }

    /**
     * Immutable holder for one history entry.
     */
    private static final class Snapshot {
        final List<PlannerWaypoint> waypoints;
        final List<RoutedLeg> legs;
        final PlannerProfile profile;

        Snapshot(List<PlannerWaypoint> w, List<RoutedLeg> l, PlannerProfile p) {
            this.waypoints = w;
            this.legs = l;
            this.profile = p;
        }
    }
}
