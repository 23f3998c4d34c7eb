/*
 * Gson model for a response whose "desc" key holds a list of DescItem entries, or null when the
 * key is missing.
 */
package com.jalsatro.vleprovisioning.models

import com.google.gson.annotations.SerializedName

data class DemoCommandResponseBody(
      @SerializedName("desc")
    val desc: List<DescItem>? = null,
){
    override fun toString(): String {
        return "WifiCmdResponseBody(desc=$desc)"
    }
}
