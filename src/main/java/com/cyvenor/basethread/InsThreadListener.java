package com.cyvenor.basethread;

/**
 * Callback of a scheduled task.
 */
public interface InsThreadListener {

    /**
     * Called on the dispatch thread once the task has been handed to its pool.
     */
    void onAdded();
}
