/*
 * A HandlerThread that maps its enum priority onto a Java thread priority, ignores a second start
 * with a warning, and refuses to quit unless its releasing flag is set.
 */
package com.cyvenor.basethread

import android.os.HandlerThread
import java.util.concurrent.atomic.AtomicBoolean

internal class InsHandlerThread(name: String, priority: InsHandlerThreadPriority) : HandlerThread(name) {

    val releasing = AtomicBoolean(false)
    val started = AtomicBoolean(false)

    init {
        val threadPriority = when (priority) {
            InsHandlerThreadPriority.MIN_PRIORITY -> Thread.MIN_PRIORITY
            InsHandlerThreadPriority.NORM_PRIORITY -> Thread.NORM_PRIORITY
            InsHandlerThreadPriority.MAX_PRIORITY -> Thread.MAX_PRIORITY
        }
        setPriority(threadPriority)
    }

    /**
     * compareAndSet lets exactly one caller start the thread, since Thread.start throws when it is
     * called a second time.
     */
    override fun start() {
        if (started.compareAndSet(false, true)) {
            super.start()
        } else {
            InsLog.w("start handler thread $name twice")
        }
    }

    /**
     * InsHandlerThreadManager.releaseInsHandlerThread sets the flag around its quitSafely call.
     * Any other caller gets an exception while the flag is false.
     */
    override fun quit(): Boolean {
        InsLog.i("quit handler thread, releaseIng = $releasing")
        if (!releasing.get()) {
            throw Exception("InsHandlerThread can not call quit(), please use releaseInsHandlerThread() instead")
        }
        return super.quit()
    }

    override fun quitSafely(): Boolean {
        InsLog.i("quitSafely handler thread, releaseIng = $releasing")
        if (!releasing.get()) {
            throw Exception("InsHandlerThread can not call quit(), please use releaseInsHandlerThread() instead")
        }
        return super.quitSafely()
    }
}
