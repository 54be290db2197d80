/*
 * An immutable value object: all seven settings are fixed in the constructor and read back through
 * getters. The constructor applies no checks, so keeping the values consistent (maximum at least
 * the core size, positive capacity) is up to whoever builds the object, as the defaults do with
 * maxOf.
 */
package com.cyvenor.basethread;

import java.util.concurrent.TimeUnit;

/**
 * Settings of one shared pool: sizes, idle timeout, queue capacity and worker thread names.
 */
public class InsThreadPoolConfig {

    private final int corePoolSize;
    private final int maximumPoolSize;
    /**
     * Paired with timeUnit. The default CPU settings use 30 SECONDS and the default IO settings
     * use 60 SECONDS.
     */
    private final long keepAliveTime;
    private final TimeUnit timeUnit;
    private final int queueCapacity;
    private final String threadNamePrefix;
    /**
     * The default CPU settings leave this false, matching the pool that stays warm, and the IO
     * settings set it true, matching the pool that lets idle threads go.
     */
    private final boolean allowCoreThreadTimeOut;

    public InsThreadPoolConfig(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit timeUnit,
                               int queueCapacity, String threadNamePrefix, boolean allowCoreThreadTimeOut) {
        this.corePoolSize = corePoolSize;
        this.maximumPoolSize = maximumPoolSize;
        this.keepAliveTime = keepAliveTime;
        this.timeUnit = timeUnit;
        this.queueCapacity = queueCapacity;
        this.threadNamePrefix = threadNamePrefix;
        this.allowCoreThreadTimeOut = allowCoreThreadTimeOut;
    }

    public int getCorePoolSize() {
        return corePoolSize;
    }

    public int getMaximumPoolSize() {
        return maximumPoolSize;
    }

    public long getKeepAliveTime() {
        return keepAliveTime;
    }

    public TimeUnit getTimeUnit() {
        return timeUnit;
    }

    public int getQueueCapacity() {
        return queueCapacity;
    }

    public String getThreadNamePrefix() {
        return threadNamePrefix;
    }

    /**
     * Named get..., not is..., so Kotlin callers read it as allowCoreThreadTimeOut.
     */
    public boolean getAllowCoreThreadTimeOut() {
        return allowCoreThreadTimeOut;
    }
}
