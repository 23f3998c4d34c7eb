/*
 * String helpers for splitting SSID scan text and for null-or-empty argument checks.
 */
@file:JvmName("ProvisioningResponseParserKt")

package com.jalsatro.vleprovisioning

fun String.getAsSsidList(): List<String> {
    // With no colon, indexOf gives -1, so the whole string is kept; "SSIDs: a\nb" yields ["a",
    // "b"].
    val ssidListMessage = this.substring(startIndex = indexOf(string = ":") + 1)
    val formattedMessage = ssidListMessage.trim { it <= ' ' }
    return formattedMessage.split("\n")
}

fun requireNotEmpty(
    value: String?,
    lazyMessage: () -> Any,
) {
    require(!value.isNullOrEmpty(), lazyMessage)
}
