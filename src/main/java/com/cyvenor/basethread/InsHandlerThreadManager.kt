/*
 * Keeps one handler thread per business key in a concurrent map. A thread is created unstarted on
 * its first request and is quit and dropped on release.
 */
package com.cyvenor.basethread

import android.os.HandlerThread
import java.util.concurrent.ConcurrentHashMap

internal object InsHandlerThreadManager {

    private var businessToHandlerThread = ConcurrentHashMap<String, HandlerThread>()

    internal fun getInsHandlerThread(business: String, priority: InsHandlerThreadPriority): HandlerThread {
        // Concurrent first requests for a key share one thread, and the priority argument counts
        // only for the call that creates it.
        return businessToHandlerThread.computeIfAbsent(business) { newInsHandlerThread(business, priority) }
    }

    internal fun releaseInsHandlerThread(business: String) {
        businessToHandlerThread[business]?.apply {
            if (this is InsHandlerThread) {
                // The flag opens the quit guard for this one call and is then reset. The map entry
                // is removed either way.
                if (this.releasing.compareAndSet(false, true)) {
                    quitSafely()
                    this.releasing.compareAndSet(true, false)
                }
            }
            businessToHandlerThread.remove(business)
        }
    }

    private fun newInsHandlerThread(business: String, priority: InsHandlerThreadPriority): HandlerThread {
        InsLog.i("create new InsHandlerThread, business = $business")
        return InsHandlerThread("InsHT_${business}", priority)
    }
}
