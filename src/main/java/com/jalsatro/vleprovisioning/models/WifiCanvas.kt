package com.jalsatro.vleprovisioning.models

data class WifiCanvas(private val address: String, val signalStrength: Int) {
    /**
     * Checked by full prefix, since "JalsatroAP" does not start with "VAP".
     */
    val isLegacyWifi = address.startsWith(LEGACY_WIFI_PREFIX)
    // The device id is the access point name without its "<prefix>-" part
    val deviceId = address.replace("${if (isLegacyWifi) LEGACY_WIFI_PREFIX else MODERN_WIFI_PREFIX}-", "")
    /**
     * Set at construction; equals and hashCode ignore it, comparing only address and
     * signalStrength.
     */
    val timestamp = System.currentTimeMillis()

    companion object {
        const val MODERN_WIFI_PREFIX = "VAP"
        const val LEGACY_WIFI_PREFIX = "JalsatroAP"
    }
}
