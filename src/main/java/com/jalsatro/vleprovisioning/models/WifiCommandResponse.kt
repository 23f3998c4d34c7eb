/*
 * Reports a device's reply to a call, with an optional payload or error.
 */
package com.jalsatro.vleprovisioning.models

data class WifiCommandResponse(
    val deviceId: String,
    val messageId: String,
    val methodCall: String,
    val response: Any? = null,
    val error: WifiError? = null,
    val responseCode: Int,
) {
    /**
     * Codes 200 to 299 succeed and codes of 300 or more fail, so a code below 200 counts as
     * neither.
     */
    val hasSucceeded get() = responseCode in 200..299
    val hasFailed get() = responseCode >= 300
}
