/*
 * Holds the nested message object of a response, mapped from snake_case JSON keys by Gson, where
 * each field may be absent.
 */
package com.jalsatro.vleprovisioning.models

import com.google.gson.annotations.SerializedName

data class MessageJson(
    @SerializedName("part_number")
    val partNumber: String? = null,
    @SerializedName("model")
    val model: String? = null,
    @SerializedName("error_msg")
    val errorMsg: String? = null,
    @SerializedName("error_type")
    val errorType: String? = null
)
