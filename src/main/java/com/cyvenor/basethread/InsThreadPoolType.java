/*
 * Only two values, and they print as written, e.g. IoIntensive in task log text.
 */
package com.cyvenor.basethread;

/**
 * Selects the shared pool a task runs on: the CPU pool for computation, the IO pool for blocking work.
 */
public enum InsThreadPoolType {
    CpuIntensive,
    IoIntensive
}
