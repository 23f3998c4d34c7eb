@file:JvmName("WifiCommandDispatcherKt")

package com.jalsatro.vleprovisioning

import com.jalsatro.vleprovisioning.models.FlutterCommand
import com.jalsatro.vleprovisioning.models.WifiError
import timber.log.Timber

/**
 * Fails a [FlutterCommand] when we fail to Emit a Canvas Wifi Command response.
 *
 * @param [wifiError] encapsulates the receiving [WifiError.errorCode],
 * [WifiError.errorMessage], and [WifiError.errorDetails].
 */
fun FlutterCommand.failCommand(
    wifiError: WifiError
) {
    Timber.tag(WifiCommandDispatcher.TAG).d("FlutterCommand.failCommand - wifiError: $wifiError ")
    // Delegates to the member failCommand that takes a String code, so errorCode is passed as its
    // toString text.
    this.failCommand(
        errorCode = wifiError.errorCode.toString(),
        errorMessage = wifiError.errorMessage,
        errorDetails = wifiError.errorDetails
    )
}
