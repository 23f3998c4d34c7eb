package com.jalsatro.vleprovisioning.models

import androidx.annotation.Keep
import h4.c_2

@Keep
data class NetworkItem(
    @c_2("security_type")
    val securityType: String?,
    @c_2("signal_strength")
    val signalStrength: Int?,
    @c_2("ssid")
    val ssid: String?
)
