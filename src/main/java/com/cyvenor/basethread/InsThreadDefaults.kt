/*
 * Supplies the fallback log and settings objects as top-level Kotlin values. Each is created once,
 * when the file's values are first initialized, and is shared by every caller that uses the
 * defaults.
 */
package com.cyvenor.basethread

import android.util.Log
import java.util.concurrent.TimeUnit

/**
 * Log implementation used when init is called without one: writes to android.util.Log.
 */
val defaultLogImpl: InsLogImpl = object : InsLogImpl {
    override fun i(tag: String, msg: String) {
        Log.i(tag, msg)
    }

    override fun w(tag: String, msg: String) {
        Log.w(tag, msg)
    }
}

/**
 * Settings used when init is called without any: a CPU pool of one thread per core that stays warm,
 * an IO pool of two threads per core (at least four) that grows up to 64 (never below its core size) when its queue is full and
 * lets idle threads go, and no handler-thread businesses besides the library's own.
 */
val defaultDependencyInjectImpl: InsDependencyInjectImpl = object : InsDependencyInjectImpl {

    // Sampled once, when the object is created, so both pool sizes stay fixed even if the number
    // of available processors changes later.
    private val cpuCount = Runtime.getRuntime().availableProcessors()

    private val cpuIntensiveConfig = InsThreadPoolConfig(
        cpuCount, cpuCount, 30, TimeUnit.SECONDS, 128, "InsCpu", false
    )

    // Examples: 2 cores give a core size of max(4, 4) = 4 and a maximum of 64; 8 cores give 16 and
    // 64; 40 cores give 80, and the maximum rises to 80 so it never falls below the core size.
    private val ioCoreSize = maxOf(4, cpuCount * 2)

    private val ioIntensiveConfig = InsThreadPoolConfig(
        ioCoreSize, maxOf(64, ioCoreSize), 60, TimeUnit.SECONDS, 256, "InsIO", true
    )

    override fun getCpuIntensiveConfig(): InsThreadPoolConfig = cpuIntensiveConfig

    override fun getIoIntensiveConfig(): InsThreadPoolConfig = ioIntensiveConfig

    override fun getHandlerThreadWhiteListBusiness(): List<String> = emptyList()
}
