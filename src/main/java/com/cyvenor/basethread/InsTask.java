package com.cyvenor.basethread;

/**
 * Handle of a task scheduled through InsThreadManager.
 */
public interface InsTask {
}
