/*
 * Runs submitted tasks on one of two lazily built thread pools, one for CPU work and one for IO
 * work, each sized from the config that InsDependencyInject returns. Submission goes through a
 * shared handler thread named DISPATCH. executeDealy wraps the task and posts a hand-off to that
 * thread, and the hand-off picks a pool by type and executes the task there. The same two pools
 * are also exposed as coroutine dispatchers, so coroutine work and posted tasks share threads.
 */
package com.cyvenor.basethread

import android.os.Handler
import java.util.concurrent.LinkedBlockingDeque
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher

internal object InsExecutorManager {

    /**
     * Created on the first post. The DISPATCH thread comes from the shared handler-thread
     * registry, and it is started here so that its looper exists before it is read.
     */
    private val dispatcherHandler: Handler by lazy {
        val ht = InsHandlerThreadManager.getInsHandlerThread("DISPATCH", InsHandlerThreadPriority.NORM_PRIORITY)
        ht.start()
        Handler(ht.looper)
    }
    
    private val mCpuPoolExecutor: InsThreadPoolExecutor by lazy {
        val cpuIntensiveConfig = InsDependencyInject.getCpuIntensiveConfig()
        InsThreadPoolExecutor(
            cpuIntensiveConfig.corePoolSize,
            cpuIntensiveConfig.maximumPoolSize,
            cpuIntensiveConfig.keepAliveTime,
            cpuIntensiveConfig.timeUnit,
            LinkedBlockingDeque(cpuIntensiveConfig.queueCapacity),
            PriorityThreadFactory(cpuIntensiveConfig.threadNamePrefix, Thread.NORM_PRIORITY)
        ).apply {
            allowCoreThreadTimeOut(cpuIntensiveConfig.allowCoreThreadTimeOut)
        }
    }

    private val mIOPoolExecutor: InsThreadPoolExecutor by lazy {
        val ioIntensiveConfig = InsDependencyInject.getIoIntensiveConfig()
        InsThreadPoolExecutor(
            ioIntensiveConfig.corePoolSize,
            ioIntensiveConfig.maximumPoolSize,
            ioIntensiveConfig.keepAliveTime,
            ioIntensiveConfig.timeUnit,
            LinkedBlockingDeque(ioIntensiveConfig.queueCapacity),
            PriorityThreadFactory(ioIntensiveConfig.threadNamePrefix, Thread.NORM_PRIORITY)
        ).apply {
            allowCoreThreadTimeOut(ioIntensiveConfig.allowCoreThreadTimeOut)
        }
    }

    internal fun executeDealy(task: Runnable, type: InsThreadPoolType, taskName: String, listener: InsThreadListener?, delay: Long): InsTask {
        val insTask = InsTaskImpl(task, type, taskName, listener)
        // Tasks are handed to the pool from the dispatch handler thread
        val dispatchTask = Runnable {
            getInsThreadPoolExecutor(type).execute(insTask)
            listener?.onAdded()
        }
        // A positive delay waits on the dispatch thread before the hand-off. A delay of zero or
        // less goes to the front of that thread's queue, ahead of hand-offs already waiting.
        if (delay > 0) {
            dispatcherHandler.postDelayed(dispatchTask, delay)
        } else {
            dispatcherHandler.postAtFrontOfQueue(dispatchTask)
        }
        return insTask
    }

    /**
     * asCoroutineDispatcher builds a new wrapper around the same executor on each call, and
     * closing any returned dispatcher shuts down that shared pool.
     */
    internal fun getIODispatcher(): ExecutorCoroutineDispatcher {
        return mIOPoolExecutor.asCoroutineDispatcher()
    }

    internal fun getCpuDispatcher(): ExecutorCoroutineDispatcher {
        return mCpuPoolExecutor.asCoroutineDispatcher()
    }
    
    private fun getInsThreadPoolExecutor(type: InsThreadPoolType): InsThreadPoolExecutor {
        return when (type) {
            InsThreadPoolType.CpuIntensive -> mCpuPoolExecutor
            InsThreadPoolType.IoIntensive -> mIOPoolExecutor
        }
    }
}
