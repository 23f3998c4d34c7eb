package com.jalsatro.orchestration_android_lib.util.schedulers

import n5.q_2

/**
 * Callers depend on this interface, so another set of schedulers can be supplied in its place.
 */
interface BaseSchedulerProvider {
    fun computation(): q_2
    fun io(): q_2
    fun ui(): q_2
}
