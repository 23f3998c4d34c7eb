/*
 * Gson model carrying a device id, identifier hash and challenge under keys named like the
 * properties; all fields are mutable and nullable.
 */
package com.jalsatro.vleprovisioning.models

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class IdentifyCommand(
    @SerializedName("deviceId")
    var deviceId: String?,
    @SerializedName("identifierHash")
    var identifierHash: String?,
    @SerializedName("challenge")
    var challenge: String?,
)
