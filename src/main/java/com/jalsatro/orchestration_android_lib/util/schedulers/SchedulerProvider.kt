package com.jalsatro.orchestration_android_lib.util.schedulers

import l6.a_2
import n5.q_2

/**
 * The constructor is private. The only instance is HOLDER.INSTANCE, which is built on the first
 * getInstance() call.
 */
class SchedulerProvider private constructor() : BaseSchedulerProvider {
    @Suppress("unused")
    companion object {
        private val instance: SchedulerProvider by lazy { HOLDER.INSTANCE }
        @JvmStatic
        @Synchronized
        fun getInstance(): SchedulerProvider = instance
    }

    private object HOLDER {
        val INSTANCE = SchedulerProvider()
    }

    override fun computation(): q_2 = a_2.a()
    override fun io(): q_2 = a_2.c()
    override fun ui(): q_2 = p5.a_2.a()
}
