/*
 * Gson model for one "desc" entry: a name, a Params object and a uuid, each null when missing.
 */
package com.jalsatro.vleprovisioning.models

import com.google.gson.annotations.SerializedName

data class DescItem(
    @SerializedName("name")
    val name: String? = null,
    @SerializedName("params")
    val params: Params? = null,
    @SerializedName("uuid")
    val uuid: String? = null
)
