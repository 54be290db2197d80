/*
 * The contract read through InsDependencyInject: one settings object per shared pool, plus the
 * business whitelist, with defaultDependencyInjectImpl as the stock implementation.
 */
package com.cyvenor.basethread;

import java.util.List;

/**
 * Settings the host app injects through InsThreadManager.init.
 */
public interface InsDependencyInjectImpl {

    InsThreadPoolConfig getCpuIntensiveConfig();

    InsThreadPoolConfig getIoIntensiveConfig();

    /**
     * Businesses, besides the library's own, that may obtain a handler thread.
     */
    List<String> getHandlerThreadWhiteListBusiness();
}
