/*
 * Supplies RxJava's computation and I/O schedulers and the Android main-thread scheduler through
 * one shared instance. The private constructor means the only instance is the one the holder
 * object builds, which getInstance() returns through a lazy property.
 */
package com.jalsatro.orchestration_android_lib.util.schedulers

import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.core.Scheduler

class SchedulerProvider private constructor() : BaseSchedulerProvider {
    @Suppress("unused")
    companion object {
        @get:JvmName("lazyInstance")
        private val instance: SchedulerProvider by lazy { HOLDER.INSTANCE }
        @JvmStatic
        @Synchronized
        fun getInstance(): SchedulerProvider = instance
    }

    private object HOLDER {
        val INSTANCE = SchedulerProvider()
    }

    override fun computation(): Scheduler = Schedulers.computation()
    override fun io(): Scheduler = Schedulers.io()
    /**
     * Comes from RxAndroid, so work observed on ui() runs on the Android main thread.
     */
    override fun ui(): Scheduler = io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread()
}
