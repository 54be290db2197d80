/*
 * Couples ThreadPoolExecutor with one process-wide rejection handler. When a running pool refuses
 * a task because its threads and queue are full, the caller's execute returns normally and the
 * task is posted to a lazily started handler thread. There, overflow tasks from both pools run one
 * at a time in posting order.
 */
package com.cyvenor.basethread

import android.os.Handler
import java.util.concurrent.BlockingQueue
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.RejectedExecutionHandler
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * Shared pool of the library. Worker threads come from the given factory (name prefix and priority).
 * A task the pool cannot take because its threads and queue are full is not dropped: it runs on the
 * library's REJECT handler thread instead.
 */
internal class InsThreadPoolExecutor(
    corePoolSize: Int,
    maximumPoolSize: Int,
    keepAliveTime: Long,
    unit: TimeUnit,
    workQueue: BlockingQueue<Runnable>,
    threadFactory: ThreadFactory
) : ThreadPoolExecutor(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory, RejectToHandlerThread)

private object RejectToHandlerThread : RejectedExecutionHandler {

    /**
     * Created and started on first rejection, shared by both pools.
     */
    private val rejectHandler: Handler by lazy {
        // Runs only once, because the lazy delegate's default mode is synchronized, so concurrent
        // rejections still create and start a single REJECT thread.
        val ht = InsHandlerThreadManager.getInsHandlerThread("REJECT", InsHandlerThreadPriority.NORM_PRIORITY)
        ht.start()
        Handler(ht.looper)
    }

    override fun rejectedExecution(r: Runnable, executor: ThreadPoolExecutor) {
        // A pool that was shut down (e.g. its dispatcher closed) takes no more work at all.
        if (executor.isShutdown) {
            throw RejectedExecutionException("Task $r rejected, pool is shut down")
        }
        // The message includes the task's toString, so an InsTaskImpl shows its name and pool type
        // here.
        InsLog.w("pool full, run $r on the REJECT handler thread")
        rejectHandler.post(r)
    }
}
