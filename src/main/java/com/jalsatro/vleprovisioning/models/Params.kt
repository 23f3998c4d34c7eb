package com.jalsatro.vleprovisioning.models

import h4.c_2

/**
 * Unlike WifiCommandResponse, responseCode here is a String, and may be null.
 */
data class Params(
    @c_2("response_code")
    val responseCode: String? = null,
    @c_2("message_json")
    val messageJson: MessageJson? = null,
    @c_2("message")
    val message: String? = null
)
