/*
 * Static facade over one InsDependencyInjectImpl. The setter stores it in a volatile field, so
 * readers on any thread see it, and each getter forwards to it. The setter must therefore run
 * before any getter, or the getter throws NullPointerException.
 */
package com.cyvenor.basethread;

import java.util.List;

/**
 * Holds the implementation set by InsThreadManager.init and answers the library's reads from it.
 */
public final class InsDependencyInject {

    private static volatile InsDependencyInjectImpl dependencyInjectImpl;

    private InsDependencyInject() {
    }

    public static void setDependencyInjectImpl(InsDependencyInjectImpl impl) {
        dependencyInjectImpl = impl;
    }

    public static InsThreadPoolConfig getCpuIntensiveConfig() {
        return dependencyInjectImpl.getCpuIntensiveConfig();
    }

    public static InsThreadPoolConfig getIoIntensiveConfig() {
        return dependencyInjectImpl.getIoIntensiveConfig();
    }

    public static List<String> getHandlerThreadWhiteListBusiness() {
        return dependencyInjectImpl.getHandlerThreadWhiteListBusiness();
    }
}
