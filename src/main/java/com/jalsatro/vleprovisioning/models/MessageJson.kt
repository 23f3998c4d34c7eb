package com.jalsatro.vleprovisioning.models

import h4.c_2

/**
 * All fields default to null, so an empty instance is valid.
 */
data class MessageJson(
    @c_2("part_number")
    val partNumber: String? = null,
    @c_2("model")
    val model: String? = null,
    @c_2("error_msg")
    val errorMsg: String? = null,
    @c_2("error_type")
    val errorType: String? = null
)
