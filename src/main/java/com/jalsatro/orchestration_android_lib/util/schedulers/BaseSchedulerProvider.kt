/*
 * Defines which RxJava schedulers back computation, I/O and UI work, so callers can swap them.
 */
package com.jalsatro.orchestration_android_lib.util.schedulers

import io.reactivex.rxjava3.core.Scheduler

interface BaseSchedulerProvider {
    fun computation(): Scheduler
    fun io(): Scheduler
    fun ui(): Scheduler
}
