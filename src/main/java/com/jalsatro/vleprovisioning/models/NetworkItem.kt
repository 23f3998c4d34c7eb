/*
 * Describes one Wi-Fi network entry read by Gson; @Keep stops shrinking from renaming the fields
 * Gson maps.
 */
package com.jalsatro.vleprovisioning.models

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class NetworkItem(
    @SerializedName("security_type")
    val securityType: String?,
    @SerializedName("signal_strength")
    val signalStrength: Int?,
    @SerializedName("ssid")
    val ssid: String?
)
