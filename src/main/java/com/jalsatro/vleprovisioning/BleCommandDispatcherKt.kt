/*
 * Holds helpers for the BLE dispatcher that turn a failed BtCommand into Flutter error fields,
 * decide whether a result belongs to a pending Flutter command, and read success from the status
 * name.
 */
@file:JvmName("BleCommandDispatcherKt")

package com.jalsatro.vleprovisioning

import com.jalsatro.blelib.BtCommand
import com.jalsatro.vleprovisioning.models.FlutterCommand

fun FlutterCommand.failCommand(
    btCommand: BtCommand
) {
    // A non-empty raw response becomes the error message. Otherwise the JSON error_msg and
    // error_type fields are used, and a null responseJson yields the text "null" for both.
    if (btCommand.response != null && btCommand.response!!.isNotEmpty()) {
        failCommand(
            errorCode = btCommand.error.name,
            errorMessage = btCommand.response,
            errorDetails = btCommand.status.name,
        )
    } else {
        failCommand(
            errorCode = btCommand.error.name,
            errorMessage = btCommand.responseJson?.optString("error_msg").toString(),
            errorDetails = btCommand.responseJson?.optString("error_type").toString(),
        )
    }
}

/**
 * Matches only while the Flutter command is still live and both message ID and device serial
 * agree.
 */
fun BtCommand.shouldProcessFlutterCommand(flutterCommand: FlutterCommand) =
    !flutterCommand.hasTimedOutOrFailed
            && this.msgId == flutterCommand.messageId
            && this.deviceId == flutterCommand.deviceSerial

val BtCommand.isSuccessful
    get() = this.status.name == VleProvisioningContract.RESULT_SUCCESS
