/*
 * Wraps the caller's Runnable as a pool task that also serves as its InsTask handle. run delegates
 * directly, so exceptions from the task reach the pool thread unchanged. toString yields text such
 * as InsTask{sync, IoIntensive}, which is what the overflow warning prints.
 */
package com.cyvenor.basethread;

/**
 * The runnable handed to a pool: runs the caller's task and carries its name and pool type.
 */
public class InsTaskImpl implements InsTask, Runnable {

    private final Runnable task;
    private final InsThreadPoolType type;
    private final String taskName;

    /**
     * The listener is accepted for the caller's signature; its onAdded is called by the executor
     * manager after the hand-over, not by the task.
     */
    public InsTaskImpl(Runnable task, InsThreadPoolType type, String taskName, InsThreadListener listener) {
        this.task = task;
        this.type = type;
        this.taskName = taskName;
    }

    @Override
    public void run() {
        task.run();
    }

    @Override
    public String toString() {
        return "InsTask{" + taskName + ", " + type + "}";
    }
}
