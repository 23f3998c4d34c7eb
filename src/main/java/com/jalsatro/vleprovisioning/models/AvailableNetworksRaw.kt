/*
 * Gson model for a JSON object whose "networks" array describes Wi-Fi networks: identity,
 * connection and saved-credential flags, frequency, IP, link speed, security and signal. Every
 * field is nullable, so a missing key leaves null rather than failing the parse.
 */
package com.jalsatro.vleprovisioning.models

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class AvailableNetworksRaw(
    @SerializedName("networks")
    val networks: List<Network>?
) {
    @Keep
    data class Network(
        @SerializedName("bssid")
        val bssid: String?,
        @SerializedName("connected")
        val connected: Boolean?,
        @SerializedName("enabled")
        val enabled: Boolean?,
        @SerializedName("frequency_mhz")
        val frequencyMhz: Int?,
        @SerializedName("ip_address")
        val ipAddress: String?,
        @SerializedName("link_speed")
        val linkSpeed: String?,
        @SerializedName("saved_creds")
        val savedCreds: Boolean?,
        @SerializedName("security_type")
        val securityType: String?,
        @SerializedName("signal_strength")
        val signalStrength: Int?,
        @SerializedName("ssid")
        val ssid: String?
    )
}
