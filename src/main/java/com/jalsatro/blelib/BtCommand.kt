/*
 * Holds one command and its outcome: runCommand fills in status, error and the response fields,
 * and toString summarises the command for logs. msgId identifies the command in its JSON and is
 * random when no messageId is passed.
 */
package com.jalsatro.blelib

import java.util.UUID

import org.json.JSONObject

data class BtCommand(var address: String? = null, val deviceId: String? = null, val command: String, var challenge: String? = null, val messageId: String? = null) {
    val msgId: String = messageId ?: UUID.randomUUID().toString()

    var enableV1Fallback = false

    constructor(deviceId: String, command: String, challenge: String? = null, messageId: String? = null) : this(null, deviceId, command, challenge, messageId)

    var status = Status.INIT
    var response: String? = null
    var responseJson: JSONObject? = null
    var fullResponseJson: JSONObject? = null

    // Setting an error also marks the command as failed
    var error: Error = Error.NONE
        set(value) {
            // Any assignment, NONE included, sets FAILURE; a later status write can still
            // overwrite it.
            status = Status.FAILURE
            field = value
        }

    var apiUsed: API = API.UNKNOWN

    /**
     * True only when fallback is enabled and there is no challenge; runCommand then sends the
     * command as V1.
     */
    fun fallbackV1() = enableV1Fallback && challenge == null

    override fun toString(): String {
        return "Command: $command Device: $deviceId MAC: $address ID: $msgId API: $apiUsed"
    }

    enum class API {
        UNKNOWN,
        V1,
        V2
    }

    enum class Error {
        NONE,
        TIMEOUT_SENDING,
        TIMEOUT_RESPONSE,
        REMOTE_ERROR,
        COULD_NOT_CONNECT,
        INTERNAL
    }

    enum class Status {
        INIT, PENDING, IN_PROGRESS, SUCCESS, FAILURE, CANCELED
    }
}
