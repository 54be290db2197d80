/*
 * Declared lowest to highest, so ordinal() grows with priority: MIN_PRIORITY is 0 and MAX_PRIORITY
 * is 2.
 */
package com.cyvenor.basethread;

/**
 * Priority of a handler thread; InsHandlerThread maps it to Thread.MIN_PRIORITY, NORM_PRIORITY or
 * MAX_PRIORITY when the thread is created.
 */
public enum InsHandlerThreadPriority {
    MIN_PRIORITY,
    NORM_PRIORITY,
    MAX_PRIORITY
}
