/*
 * Each factory numbers its own threads from 1 with an atomic counter, so concurrent newThread
 * calls never get the same number. Two pools whose prefixes differ therefore never produce the
 * same thread name.
 */
package com.cyvenor.basethread;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Creates the pool threads, named prefix-1, prefix-2, ..., all at the given priority.
 */
public class PriorityThreadFactory implements ThreadFactory {

    private final String threadNamePrefix;
    private final int priority;
    private final AtomicInteger threadNumber = new AtomicInteger(1);

    public PriorityThreadFactory(String threadNamePrefix, int priority) {
        this.threadNamePrefix = threadNamePrefix;
        this.priority = priority;
    }

    @Override
    public Thread newThread(Runnable r) {
        Thread thread = new Thread(r, threadNamePrefix + "-" + threadNumber.getAndIncrement());
        // Daemon flag and priority are set here, not inherited from the thread that creates the worker.
        thread.setDaemon(false);
        // The priority must lie between Thread.MIN_PRIORITY and Thread.MAX_PRIORITY, or
        // setPriority throws IllegalArgumentException.
        thread.setPriority(priority);
        return thread;
    }
}
