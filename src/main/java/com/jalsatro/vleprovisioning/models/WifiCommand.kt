/*
 * Carries one method call and its argument for the device with this id.
 */
package com.jalsatro.vleprovisioning.models

data class WifiCommand(val deviceId: String, val messageId: String, val methodCall: String, val arg: String) {
    /**
     * For example, deviceId "1234" gives "VAP-1234".
     */
    val ssid get() = "$WIFI_SSID_PREFIX$deviceId"

    companion object {
        const val WIFI_SSID_PREFIX = "VAP-"
    }
}
