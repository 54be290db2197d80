package com.renvaren.dmdplayground.roadbook;

import android.location.Location;

import com.renvaren.dmdplayground.roadbook.openrally.OpenRallyEntry;
import com.renvaren.dmdplayground.roadbook.openrally.OpenRallyRoadbook;
import com.renvaren.dmdplayground.roadbook.openrally.OpenRallyWaypointType;
import com.renvaren.dmdplayground.roadbook.openrally.RoadbookRules;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * In-memory session over an imported OpenRally roadbook. Implements
 * {@link RoadbookSession}; waypoint validation, WPM reveal and speed-zone
 * penalties are tracked alongside the current index.
 */
public class OpenRallyRoadbookSession implements RoadbookSession {

    /** Per-waypoint validation outcome. */
    public enum ValidationState { NONE, PENDING, VALIDATED, MISSED }

    private final OpenRallyRoadbook roadbook;
    private int currentIndex = 0;
    private OnChangeListener listener;

    /** true at index i when a validation is required for that WP (DSS/ASS/WPS/WPN/WPC/WPV/WPP/WPE/WPM). */
    private boolean[] validatable;
    /** true at index i once the waypoint has been reached within its validation radius. */
    private boolean[] validated;
    /** true at index i when the screen is allowed to show this WP; WPM is hidden until opened. */
    private boolean[] revealed;

    /** Speeding penalties inside the active DZ..FZ zone, enabled by the roadbook rules. */
    private boolean penaltiesEnabled = true;
    /** Rules option: show WPM entries from the start instead of hiding them until opened. */
    private boolean revealAll = false;
    private double penaltySeconds = 0.0;
    private int penaltyPulses = 0;
    private long penaltyLastFixTime = 0L;
    private double penaltyOverAccum = 0.0;   // over-speed seconds accumulated towards the next pulse
    private double penaltyPulseMaxExcess = 0.0;
    private boolean speedingInZone = false;

    /** Length of one speeding pulse in seconds of over-speed. */
    private static final double PENALTY_PULSE_SECONDS = 10.0;

    // Speed zones (DZ..FZ pairs). zoneDzForIndex[i] = index of the DZ opening the
    // enclosing zone at i (-1 if not inside one); zoneFzForIndex gives the matching FZ index.
    private int[] zoneDzForIndex;
    private int[] zoneFzForIndex;

    /**
     * A null roadbook is accepted: the total count is then 0, so every per-entry array is empty
     * and no entry is ever read. The roadbook must be assigned before the two build steps, because
     * both size their arrays from it.
     */
    public OpenRallyRoadbookSession(OpenRallyRoadbook roadbook) {
        this.roadbook = roadbook;
        RoadbookRules rules = roadbook != null ? roadbook.getRules() : null;
        // With no rules, penalties stay on and WPM entries start hidden.
        this.penaltiesEnabled = rules == null || rules.isPenalties();
        this.revealAll = rules != null && rules.isRevealWpm();
        buildSpeedZones();
        buildValidation();
    }

    /** Waypoint types that are validated by proximity. */
    private static boolean isValidatableType(OpenRallyWaypointType t) {
        switch (t) {
            case DSS: case ASS: case WPS: case WPN: case WPC: case WPV:
            case WPP: case WPE: case WPM:
                return true;
            default:
                return false;
        }
    }

    /** Clear radius first, then open radius, then a fallback. */
    private static float validationRadius(OpenRallyEntry e) {
        // The clear radius wins, then the open radius, then 50 m. For example, clear 0 and open
        // 200 gives 200, and both at 0 gives 50.
        float r = e.getClearRadiusMeters();
        if (r <= 0f) r = e.getOpenRadiusMeters();
        if (r <= 0f) r = 50f;
        return r;
    }

    /** Allocate flags; WPM begins hidden until reached. */
    private void buildValidation() {
        int n = getTotalCount();
        validatable = new boolean[n];
        validated = new boolean[n];
        revealed = new boolean[n];
        for (int i = 0; i < n; i++) {
            OpenRallyEntry e = roadbook.getEntry(i);
            validatable[i] = e != null && isValidatableType(e.getType());
            // Null entries count as revealed. They are not validatable, so updateValidation would
            // never reveal them later.
            revealed[i] = revealAll || e == null || e.getType() != OpenRallyWaypointType.WPM;
        }
    }

    /**
     * Visibility gate. Normally only WPM hides until reached; the reveal rule
     * shows every entry immediately. Out-of-range indices count as revealed.
     */
    public boolean isRevealed(int index) {
        if (revealed == null || index < 0 || index >= revealed.length) return true;
        return revealed[index];
    }

    public int getRevealedCount() {
        int n = 0;
        if (revealed != null) for (boolean b : revealed) if (b) n++;
        return n;
    }

    /** Penalty seconds for one pulse, keyed by that pulse's maximum excess speed. */
    private static double penaltyBinSeconds(double excessKmh) {
        // The bins are inclusive upper bounds. An excess of 5 km/h costs 10 s, 12 km/h costs 60 s,
        // 30 km/h costs 120 s, and anything above 30 km/h costs 360 s.
        if (excessKmh <= 5.0) return 10.0;
        if (excessKmh <= 15.0) return 60.0;
        if (excessKmh <= 30.0) return 120.0;
        return 360.0;
    }

    /**
     * Cumulative speeding penalty. Inside a speed zone with a limit, over-speed
     * time is accumulated and every 10 s of it adds a penalty bin keyed by that
     * pulse's maximum excess. Fixes that are not newer than the last one add no time.
     */
    private void updatePenalties(Location fix) {
        if (!penaltiesEnabled) return;
        long now = fix.getTime();
        // The first fix and any fix not newer than the last add 0 s. The stored time is still
        // replaced, even by an older fix.
        double dt = (penaltyLastFixTime > 0 && now > penaltyLastFixTime)
                ? (now - penaltyLastFixTime) / 1000.0 : 0.0;
        // A 20 s gap between fixes counts as only 5 s of over-speed.
        if (dt > 5.0) dt = 5.0; // never replay long GPS gaps
        penaltyLastFixTime = now;
        speedingInZone = false;

        int limit = getActiveZoneLimitKmh();
        // Leaving the zone, or being in a zone with no limit, discards the partial pulse so it
        // can't carry into the next zone.
        if (!isInSpeedZone() || limit <= 0) {
            penaltyOverAccum = 0.0;
            penaltyPulseMaxExcess = 0.0;
            return;
        }
        // Android speed is in m/s, so 25 m/s is 90 km/h. A fix without speed reads as 0 and never
        // counts as speeding.
        double sp = fix.hasSpeed() ? fix.getSpeed() * 3.6 : 0.0;
        double excess = sp - limit;
        // Dropping under the limit keeps the partial accumulator. Over-speed time inside one zone
        // adds up across slow stretches.
        if (excess <= 0) return;

        speedingInZone = true;
        penaltyOverAccum += dt;
        if (excess > penaltyPulseMaxExcess) penaltyPulseMaxExcess = excess;
        // For example, with a 50 km/h limit, driving at 60 km/h for 10 s of accumulated time
        // closes one pulse with a 10 km/h excess, which adds 60 s.
        while (penaltyOverAccum >= PENALTY_PULSE_SECONDS) {
            penaltySeconds += penaltyBinSeconds(penaltyPulseMaxExcess);
            penaltyPulses++;
            penaltyOverAccum -= PENALTY_PULSE_SECONDS;
            // The next pulse's running max is seeded with the current excess, not 0.
            penaltyPulseMaxExcess = excess; // each pulse starts a new running max
        }
    }

    public int getPenaltySeconds() { return (int) Math.round(penaltySeconds); }
    public int getPenaltyPulses() { return penaltyPulses; }
    public boolean isSpeedingInZone() { return speedingInZone; }

    /** Validation status for the checklist dot state. Non-validatable rows return NONE. */
    public ValidationState getValidationState(int index) {
        if (validatable == null || index < 0 || index >= validatable.length || !validatable[index]) {
            return ValidationState.NONE;
        }
        if (validated[index]) return ValidationState.VALIDATED;
        // A validatable entry behind the current index that was never validated counts as missed.
        // At or ahead of the index it is pending.
        return index < currentIndex ? ValidationState.MISSED : ValidationState.PENDING;
    }

    /** Number of waypoints that need validation in this roadbook. */
    public int getValidatableTotal() {
        int n = 0;
        if (validatable != null) for (boolean b : validatable) if (b) n++;
        return n;
    }

    public int getValidatedCount() {
        int n = 0;
        if (validated != null) for (boolean b : validated) if (b) n++;
        return n;
    }

    public int getMissedCount() {
        int n = 0;
        if (validatable != null) {
            for (int i = 0; i < validatable.length; i++) {
                // This is a linear scan per call. It goes through getValidationState so it stays
                // consistent with the current index.
                if (getValidationState(i) == ValidationState.MISSED) n++;
            }
        }
        return n;
    }

    /**
     * Builds speed zones from a stack of DZ opener indices. A DZ pushes its index;
     * the next FZ pops that zone. Nested zones are allowed; the innermost (top of
     * stack) wins. A zone missing its FZ stays active to the end of the book.
     */
    private void buildSpeedZones() {
        int n = getTotalCount();
        zoneDzForIndex = new int[n];
        zoneFzForIndex = new int[n];
        for (int i = 0; i < n; i++) { zoneDzForIndex[i] = -1; zoneFzForIndex[i] = -1; }

        // First pass: fill zoneDzForIndex with the innermost open DZ at each entry.
        Deque<Integer> dzStack = new ArrayDeque<>();
        // The stack is updated before peeking. The DZ entry therefore lies inside its own zone,
        // and the FZ entry lies outside it. An FZ with no open DZ is ignored.
        for (int i = 0; i < n; i++) {
            OpenRallyEntry e = roadbook.getEntry(i);
            OpenRallyWaypointType t = (e != null) ? e.getType() : null;
            if (t == OpenRallyWaypointType.DZ) {
                dzStack.push(i);
            } else if (t == OpenRallyWaypointType.FZ && !dzStack.isEmpty()) {
                dzStack.pop();
            }
            if (!dzStack.isEmpty()) zoneDzForIndex[i] = dzStack.peek();
        }

        // Second pass: resolve each zone's matching FZ by its DZ opener.
        int[] fzForDz = new int[n];
        for (int i = 0; i < n; i++) fzForDz[i] = -1;
        dzStack.clear();
        // This repeats the same push/pop order, so each FZ pairs with the same DZ as in the first
        // pass.
        for (int i = 0; i < n; i++) {
            OpenRallyEntry e = roadbook.getEntry(i);
            OpenRallyWaypointType t = (e != null) ? e.getType() : null;
            if (t == OpenRallyWaypointType.DZ) {
                dzStack.push(i);
            } else if (t == OpenRallyWaypointType.FZ && !dzStack.isEmpty()) {
                fzForDz[dzStack.pop()] = i;
            }
        }
        for (int i = 0; i < n; i++) {
            int dz = zoneDzForIndex[i];
            // This stays -1 when the zone's DZ has no closing FZ.
            if (dz >= 0) zoneFzForIndex[i] = fzForDz[dz];
        }
    }

    /** True when the driver is currently between a DZ and its FZ. */
    public boolean isInSpeedZone() {
        return zoneDzForIndex != null && currentIndex >= 0 && currentIndex < zoneDzForIndex.length
                && zoneDzForIndex[currentIndex] >= 0;
    }

    /** Speed limit (km/h) of the active zone, or 0 when there is no zone or its DZ entry is missing. */
    public int getActiveZoneLimitKmh() {
        if (!isInSpeedZone()) return 0;
        OpenRallyEntry dz = roadbook.getEntry(zoneDzForIndex[currentIndex]);
        return dz != null ? dz.getSpeedLimit() : 0;
    }

    /** The OpenRallyEntry of the FZ closing the zone we are in, or null. */
    public OpenRallyEntry getActiveZoneFzEntry() {
        if (!isInSpeedZone()) return null;
        return roadbook.getEntry(zoneFzForIndex[currentIndex]);
    }

    /** The entry immediately after the current one, or null at the end of the book. */
    public OpenRallyEntry getNextEntry() {
        int nx = currentIndex + 1;
        return (roadbook != null && nx < getTotalCount()) ? roadbook.getEntry(nx) : null;
    }

    /** Underlying roadbook; {@code null} if the session was created without one. */
    public OpenRallyRoadbook getRoadbook() { return roadbook; }

    public OpenRallyEntry getCurrentEntry() {
        return roadbook != null ? roadbook.getEntry(currentIndex) : null;
    }

    @Override
    public int getCurrentIndex() { return currentIndex; }

    @Override
    public int getTotalCount() { return roadbook != null ? roadbook.getEntryCount() : 0; }

    @Override
    public boolean next() {
        // At the last entry, or with an empty book, this returns false and fires no event.
        if (currentIndex + 1 >= getTotalCount()) return false;
        currentIndex++;
        fire();
        return true;
    }

    @Override
    public boolean previous() {
        if (currentIndex <= 0) return false;
        currentIndex--;
        fire();
        return true;
    }

    @Override
    public void goTo(int index) {
        // Out-of-range indices and the current index change nothing and fire no event.
        if (index < 0 || index >= getTotalCount() || index == currentIndex) return;
        currentIndex = index;
        fire();
    }

    @Override
    public Type getType() {
        return Type.OPENRALLY;
    }

    /**
     * Advance the current index based on where we now are. Updates validation
     * and penalties first, and may step multiple positions at once.
     */
    @Override
    public void advanceToLocation(Location loc) {
        if (loc == null || roadbook == null) return;

        // Validation and penalties run against the index from before this fix's advance.
        updateValidation(loc);
        // Cumulative over-speed penalty (independent of the advance logic below).
        updatePenalties(loc);

        int total = roadbook.getEntryCount();
        int candidate = currentIndex;

        float[] tmp = new float[1];
        int hits = 0;
        // Each iteration either breaks or advances candidate by one. hits also caps the loop at
        // the entry count.
        while (candidate + 1 < total && hits < total) {
            int nx = candidate + 1;
            OpenRallyEntry e = roadbook.getEntry(nx);
            if (e == null) break;

            // Advancing uses the open radius only, with a 50 m fallback, not validationRadius.
            float radius = e.getOpenRadiusMeters() > 0 ? e.getOpenRadiusMeters() : 50f;
            Location.distanceBetween(loc.getLatitude(), loc.getLongitude(),
                    e.getLat(), e.getLon(), tmp);

            boolean reached = tmp[0] <= radius;
            // If the entry after next is closer than next, next is treated as passed. For example,
            // 120 m from next and 80 m from the one after steps over next.
            if (!reached && nx + 1 < total) {
                OpenRallyEntry after = roadbook.getEntry(nx + 1);
                if (after != null) {
                    float[] d2 = new float[1];
                    Location.distanceBetween(loc.getLatitude(), loc.getLongitude(),
                            after.getLat(), after.getLon(), d2);
                    if (d2[0] < tmp[0]) reached = true;
                }
            }

            if (!reached) break;
            candidate = nx;
            hits++;
        }

        // A multi-step jump fires only one change event.
        if (candidate > currentIndex) {
            currentIndex = candidate;
            fire();
        }
    }

    /**
     * Marks validatable waypoints as validated once within their validation radius,
     * and reveals a hidden WPM once within its opening radius. Does not move the
     * current index.
     */
    private void updateValidation(Location loc) {
        if (roadbook == null || loc == null || validatable == null) return;
        float[] tmp = new float[1];
        for (int i = 0; i < validatable.length; i++) {
            // An entry is skipped once it is both validated and revealed. Non-WPM entries start
            // revealed, so validation alone retires them.
            if (!validatable[i] || (validated[i] && revealed[i])) continue;
            OpenRallyEntry e = roadbook.getEntry(i);
            if (e == null) continue;
            Location.distanceBetween(loc.getLatitude(), loc.getLongitude(),
                    e.getLat(), e.getLon(), tmp);
            float distance = tmp[0];
            if (!validated[i] && distance <= validationRadius(e)) validated[i] = true;
            if (!revealed[i] && e.getType() == OpenRallyWaypointType.WPM && distance <= openingRadius(e)) {
                revealed[i] = true;
            }
        }
    }

    /** Open radius, or a fallback when the entry has none. */
    private static float openingRadius(OpenRallyEntry e) {
        float r = e.getOpenRadiusMeters();
        return r > 0f ? r : 50f;
    }

    @Override
    public void close() {
        // Only the listener is dropped. Index, validation and penalty state are kept.
        listener = null;
    }

    @Override
    public void setOnChangeListener(OnChangeListener l) {
        this.listener = l;
    }

    private void fire() {
        if (listener != null) {
            listener.onIndexChanged(currentIndex);
        }
    }
}
