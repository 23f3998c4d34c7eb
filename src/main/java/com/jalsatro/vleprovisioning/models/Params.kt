/*
 * Wraps a response code, an optional structured MessageJson and a plain message, all nullable, for
 * Gson decoding.
 */
package com.jalsatro.vleprovisioning.models

import com.google.gson.annotations.SerializedName

data class Params(
    @SerializedName("response_code")
    val responseCode: String? = null,
    @SerializedName("message_json")
    val messageJson: MessageJson? = null,
    @SerializedName("message")
    val message: String? = null
)
