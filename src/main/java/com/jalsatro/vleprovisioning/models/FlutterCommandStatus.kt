package com.jalsatro.vleprovisioning.models

/**
 * Lifecycle of a FlutterCommand: PROCESSING until it succeeds, fails or times out.
 */
enum class FlutterCommandStatus {
    PROCESSING,
    SUCCESS,
    TIMED_OUT,
    FAILED
}
