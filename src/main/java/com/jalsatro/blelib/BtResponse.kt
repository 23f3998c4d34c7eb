/*
 * Parses a device reply into its JSON fields: device id, public key, command type and, from the
 * params of the first command_status entry, response code, message and message_json. The companion
 * builds one from raw bytes: V1 bytes are Base64-decoded and then decrypted with the legacy
 * cipher, while V2 bytes are decrypted and then gunzipped.
 */
package com.jalsatro.blelib

import android.util.Base64

import javax.crypto.Cipher

import org.json.JSONException
import org.json.JSONObject

data class BtResponse(val fullResponseJson: JSONObject) {
    val deviceId = fullResponseJson.optString("device_id", null)
    val pubKey = fullResponseJson.optString("pub_key", null)
    val commandType = fullResponseJson.optString("command_type", null)
    /**
     * Only the first element of command_status is read; an empty array makes getJSONObject throw
     * JSONException.
     */
    private val params = fullResponseJson.optJSONArray("command_status")?.getJSONObject(0)?.optJSONObject("params")
    val responseCode = params?.optString("response_code")
    val message = params?.optString("message", null)
    val messageJson = params?.optJSONObject("message_json")

    companion object {
        @Throws(JSONException::class)
        fun getBleResponseApi1(byteArray: ByteArray): BtResponse {
            val decodedByteArray = Base64.decode(byteArray, Base64.DEFAULT)
            val decodedTrimmedMessage = CryptoUtils.decryptBytes(CryptoUtils.LEGACY_DES_DECRYPTION_CIPHER, decodedByteArray).toString(Charsets.UTF_8)
            return BtResponse(JSONObject(decodedTrimmedMessage))
        }

        @Throws(JSONException::class)
        fun getBleResponseApi2(byteArray: ByteArray, decryptionCipher: Cipher): BtResponse {
            val decrypted = CryptoUtils.decryptBytes(decryptionCipher, byteArray)
            val decompressed = ungzip(decrypted)
            return BtResponse(JSONObject(decompressed.toString(Charsets.UTF_8)))
        }
    }
}
