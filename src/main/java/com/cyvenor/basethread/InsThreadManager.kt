/*
 * Public entry point for the threading setup. init installs the log and dependency implementations
 * once, and every other call requires it first, failing with IllegalArgumentException otherwise.
 * Task submission and the coroutine dispatchers forward to InsExecutorManager. Handler threads are
 * handed out only for whitelisted business keys and come from InsHandlerThreadManager.
 */
package com.cyvenor.basethread

import android.os.HandlerThread
import kotlinx.coroutines.ExecutorCoroutineDispatcher

object InsThreadManager {
    
    @Volatile
    private var isInitialized: Boolean = false

    fun init(logImpl: InsLogImpl = defaultLogImpl, dependencyInjectImpl: InsDependencyInjectImpl = defaultDependencyInjectImpl) {
        if (!isInitialized) {
            isInitialized = true
            InsLog.setLogImpl(logImpl)
            InsDependencyInject.setDependencyInjectImpl(dependencyInjectImpl)
        } else {
            InsLog.w("InsThread has already been initialized，do not repeat initialization")
        }
    }
    
    fun execute(task: Runnable, type: InsThreadPoolType, taskName: String, listener: InsThreadListener?): InsTask {
        require(isInitialized)
        // A delay of 0 makes the dispatch thread post the hand-off at the front of its queue.
        return executeDelay(task, type, taskName, 0, listener)
    }

    fun executeDelay(task: Runnable, type: InsThreadPoolType, taskName: String, delay: Long, listener: InsThreadListener?): InsTask {
        require(isInitialized)
        return InsExecutorManager.executeDealy(task, type, taskName, listener, delay)
    }

    fun getIODispatcher(): ExecutorCoroutineDispatcher {
        require(isInitialized)
        return InsExecutorManager.getIODispatcher()
    }

    fun getCpuDispatcher(): ExecutorCoroutineDispatcher {
        require(isInitialized)
        return InsExecutorManager.getCpuDispatcher()
    }
    
    /**
     * Built on first read, which comes after the isInitialized check in getInsHandlerThread, so
     * the injected list is available. DISPATCH and REJECT are always allowed.
     */
    private val businessWhiteList: List<String> by lazy {
        mutableListOf<String>().apply {
            add("DISPATCH")
            add("REJECT")
            addAll(InsDependencyInject.getHandlerThreadWhiteListBusiness())
        }
    }

    fun getInsHandlerThread(business: String, priority: InsHandlerThreadPriority = InsHandlerThreadPriority.NORM_PRIORITY): HandlerThread {
        require(isInitialized)
        if (!businessWhiteList.contains(business)) {
            throw Exception("You wish to obtain a handler thread, but are not on the whitelist")
        }
        return InsHandlerThreadManager.getInsHandlerThread(business, priority)
    }

    /**
     * There is no whitelist check here, and releasing an unknown key does nothing.
     */
    fun releaseInsHandlerThread(business: String) {
        require(isInitialized)
        InsHandlerThreadManager.releaseInsHandlerThread(business)
    }
}
