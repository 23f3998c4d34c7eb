/*
 * Turns raw device and network replies into values for Flutter. processWifiNetworkResponse first
 * decides whether a response succeeded. Identify, AP-off and provisioning methods map straight to
 * true, and every other method goes through handleDemoCommandWifiResult, whose
 * WifiResponseException becomes a WifiError. Scan replies are parsed by getAsSsidList for BLE text
 * or by modifyNetworkResponse for JSON. modifyProvisioningPayload rewrites a provisioning payload
 * into a command string. All JSON work uses the single Gson instance passed in or created by
 * default.
 */
package com.jalsatro.vleprovisioning

import android.annotation.SuppressLint
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.jalsatro.vleprovisioning.models.AvailableNetworksRaw
import com.jalsatro.vleprovisioning.models.DemoCommandResponseBody
import com.jalsatro.vleprovisioning.models.MessageJson
import com.jalsatro.vleprovisioning.models.NetworkItem
import com.jalsatro.vleprovisioning.models.VleProvisioningPayload
import com.jalsatro.vleprovisioning.models.WifiCommand
import com.jalsatro.vleprovisioning.models.WifiCommandResponse
import com.jalsatro.vleprovisioning.models.WifiError
import timber.log.Timber
import java.util.TimeZone

@SuppressLint("BinaryOperationInTimber")
class ProvisioningResponseParser(
    val gson: Gson = Gson(),
) {
    companion object {
        private const val TAG = "ProvisResponseParser"
    }

    /**
     * Reads params.messageJson from the first desc entry. A non-null errorType becomes a
     * WifiResponseException carrying that entry's responseCode as text; otherwise messageJson is
     * returned serialized again as a JSON string. Malformed JSON is rethrown as a
     * WifiResponseException with only the cause set.
     */
    @Throws(WifiResponseException::class)
    fun handleDemoCommandWifiResult(networkResponse: VleNetworkApi.VleNetworkResponse): Any {
        return try {
            Timber.tag(TAG).d("handleDemoCommandWifiResult - response.responseBody: ${networkResponse.responseBody}")
            val wifiCmdResponseBody: DemoCommandResponseBody = gson.fromJson(networkResponse.responseBody, DemoCommandResponseBody::class.java)

            Timber.tag(TAG).d("handleDemoCommandWifiResult - wifiCmdResponseBody: $wifiCmdResponseBody")
            val messageJson = wifiCmdResponseBody.desc
                ?.firstOrNull()
                ?.params
                ?.messageJson

            val errorType = messageJson?.errorType
            if (errorType != null) {
                throw WifiResponseException(
                    wifiCmdResponseBody.desc
                        ?.firstOrNull()
                        ?.params
                        ?.responseCode
                        .toString(),
                    messageJson?.errorMsg,
                    errorType,
                )
            }

            gson.toJson(messageJson, MessageJson::class.java).orEmpty()
        } catch (e: JsonParseException) {
            throw WifiResponseException(null, null, null, e)
        }
    }

    fun handleScanSsidBleResult(incoming: String): List<String> {
        Timber.tag(TAG).d("handleScanSsidResult - btCommand.response: $incoming")
        return incoming.getAsSsidList()
    }

    /**
     * Returns the filtered networks as a JSON array; an UNSPECIFIED reply gives "[]".
     */
    fun handleScanSsidJsonResult(incoming: String): String {
        return gson.toJson(modifyNetworkResponse(incoming)).orEmpty()
    }

    fun modifyNetworkResponse(networksJsonResponse: String): List<NetworkItem> {
        Timber.tag(TAG).d("modifyNetworkResponse - networksJsonResponse: $networksJsonResponse")
        // Any occurrence of UNSPECIFIED anywhere in the text returns before JSON parsing.
        if (networksJsonResponse.contains("UNSPECIFIED")) {
            Timber.tag(TAG).d("RESPONSE IS UNSPECIFIED...")
            return emptyList()
        }

        val originalResponse = gson.fromJson(networksJsonResponse, AvailableNetworksRaw::class.java)
        // A null list or null entries are dropped rather than failing. The signal bounds below are
        // exclusive: -55 is kept, while -20 and -100 are dropped.
        val originalNetworks: List<AvailableNetworksRaw.Network> = originalResponse.networks.orEmpty().filterNotNull()

        // 1. Keep networks with an SSID, a security type and a signal strength between -100 and -20.
        val filteredNetworks = originalNetworks.filter { network ->
            !network.ssid.isNullOrEmpty() &&
                    !network.securityType.isNullOrEmpty() &&
                    network.signalStrength != null &&
                    network.signalStrength < -20 &&
                    network.signalStrength > -100
        }

        // 2. Map the filtered results to NetworkItem objects.
        return filteredNetworks.map { network ->
            NetworkItem(
                securityType = network.securityType,
                signalStrength = network.signalStrength,
                ssid = network.ssid
            )
        }
    }

    /**
     * Parses the provisioning payload, fills in missing defaults and returns it as a "reprovision:=" command for the canvas.
     * @param provisioningPayload JSON payload. E.g.: "{\"provisioningURL\":\"api.provisioning.example\",\"timeZone\":\"America/Santiago\"}"
     */
    fun modifyProvisioningPayload(provisioningPayload: String): String {
        Timber.tag(TAG).d("modifyProvisioningPayload called")
        val provisioningObject = gson.fromJson(provisioningPayload, VleProvisioningPayload::class.java)
        Timber.tag(TAG).d("provisioningObject parsed from json")

        // Set sensible defaults if not present in the provisioning payload object.
        val provisioningURL: String = provisioningObject.provisioningURL.orEmpty()
        // A missing or empty provisioningURL throws IllegalArgumentException, so no command string
        // is built.
        require(provisioningURL.isNotEmpty()) { "No available provisioningURL. " }
        val baseUrl = "https://$provisioningURL/crm/v1/players/%s"
        provisioningObject.provisioningURL = baseUrl
        Timber.tag(TAG).d("provisioningURL: ${provisioningObject.provisioningURL!!}")
        val timeZone: String? = provisioningObject.timeZone
        // An absent or empty time zone falls back to the device's default zone ID.
        provisioningObject.timeZone = if (timeZone.isNullOrEmpty()) TimeZone.getDefault().id else timeZone
        // default network info for canvas provisioning
        if (provisioningObject.networkConfig?.ssid == null) {
            provisioningObject.networkConfig?.ssid = "canvas-setup"
            provisioningObject.networkConfig?.password = "<wifi-password>"
        }

        Timber.tag(TAG).d("provisioningObject modified")
        // Build a modified and "sanitized" payload
        val finalProvisioningPayload = "reprovision:=" + gson.toJson(provisioningObject)
        Timber.tag(TAG).d("finalProvisioningPayload built for canvas")
        return finalProvisioningPayload
    }

    /**
     * Builds the reply for one command, echoing its deviceId, messageId and methodCall along with
     * either a response or an error.
     */
    fun processWifiNetworkResponse(
        wifiCommand: WifiCommand,
        response: VleNetworkApi.VleNetworkResponse
    ): WifiCommandResponse {
        // Mutable because a provisioning reply with code 0 is reported as 200.
        var responseCode = response.responseCode
        // A zero response code counts as success for the provision command.
        val isCanvasSetupCmdSuccessful: Boolean = (
                responseCode == 0
                        && wifiCommand.methodCall == VleProvisioningContract.METHOD_CHANNEL_PROVISIONING_CMD
                )

        var commandResponse: Any?
        var errorDetails: WifiError?

        if (response.isSuccessful || isCanvasSetupCmdSuccessful) {
            try {
                when (wifiCommand.methodCall) {
                    VleProvisioningContract.METHOD_CHANNEL_IDENTIFY,
                    VleProvisioningContract.METHOD_CHANNEL_AP_OFF,
                    VleProvisioningContract.METHOD_CHANNEL_PROVISIONING_CMD -> {
                        // For example, a provisioning command with responseCode 0 and isSuccessful
                        // false still lands here, and it returns true with responseCode 200.
                        if (isCanvasSetupCmdSuccessful) {
                            responseCode = 200
                        }
                        errorDetails = null
                        commandResponse = true
                    }

                    else -> {
                        // May throw WifiResponseException; the catch below turns it into a
                        // WifiError instead of passing it to the caller.
                        commandResponse = this.handleDemoCommandWifiResult(response)
                        errorDetails = null
                    }
                }
            } catch (e: WifiResponseException) {
                commandResponse = null
                errorDetails = WifiError(
                    errorCode = e.errorCode,
                    errorMessage = e.message,
                    errorDetails = e.errorDetails,
                )
            }
        } else {
            // On failure the raw body is used as both message and details, and the response code
            // is turned into text.
            commandResponse = null
            errorDetails = WifiError(
                errorCode = responseCode.toString(),
                errorMessage = response.responseBody,
                errorDetails = response.responseBody,
            )
        }

        return WifiCommandResponse(
            deviceId = wifiCommand.deviceId,
            messageId = wifiCommand.messageId,
            methodCall = wifiCommand.methodCall,
            response = commandResponse,
            error = errorDetails,
            responseCode = responseCode,
        )
    }
}
