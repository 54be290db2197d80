/*
 * Lists the roadbook actions a key can be bound to, each tagged with whether holding its key
 * repeats it; the tag is fixed per constant and read through isRepeatable.
 */
package com.renvaren.dmdplayground.roadbook;

/**
 * Actions a hardware or remote key can trigger on the roadbook (see
 * {@link RoadbookPrefs#lookupAction(int)} and {@link RoadbookActionDispatcher}).
 */
public enum RoadbookAction {
    PAPER_UP(true),
    PAPER_DOWN(true),
    INCREASE_TOTAL(true),
    DECREASE_TOTAL(true),
    INCREASE_PARTIAL(true),
    DECREASE_PARTIAL(true),
    RESET_TOTAL(false),
    RESET_PARTIAL(false),
    INVERT_PAPER(false),
    RESUME_FOLLOW(false);

    /** Scrolling and trip steps repeat while the key is held; resets and toggles fire once. */
    private final boolean repeatable;

    RoadbookAction(boolean repeatable) {
        this.repeatable = repeatable;
    }

    /** True when holding the key keeps firing the action. */
    public boolean isRepeatable() {
        return repeatable;
    }
}
