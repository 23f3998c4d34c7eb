/*
 * Legacy-format JSON message. A received message starts from its first packet and collects the
 * rest through write; readAsString then Base64-decodes the collected bytes and decrypts them with
 * the shared legacy DES cipher. An outgoing message is DES-encrypted and Base64-encoded once in
 * the JSONObject constructor, then handed out piece by piece by getNextPacket.
 */
package com.jalsatro.blelib.api

import android.util.Base64
import com.jalsatro.blelib.CryptoUtils
import java.io.IOException
import java.nio.charset.StandardCharsets
import org.json.JSONObject

class GattMessageV1: GattMessage {
    var bytes: ByteArray? = null
    override val messageLength: Int
    override var currentPacket: GattMessagePacketV1? = null

    @Throws(IOException::class)
    constructor(packet: GattMessagePacketV1) : super() {
        messageLength = packet.messageLength
        // The first packet's payload counts toward the message, so a short message is already
        // complete here.
        write(packet)
    }

    override fun getNextPacket(mtu: Int): GattMessagePacket? {
        return bytes?.let {
            // Returns null for a received message, where bytes stays null, and once everything is
            // sent; each packet's payload advances currentByteOffset, so the next call continues
            // from there.
            if(currentByteOffset < it.size){
                GattMessagePacketV1(it, mtu, currentByteOffset).apply {
                    currentPacket = this
                    currentByteOffset += contentLength
                }
            }else null
        }
    }

    override val id
        get() = -1
    override val contentType
        get() = ContentType.JSON

    fun readAsString(): String {
        // Throws until every byte announced in the length header has arrived.
        if(currentByteOffset != messageLength)
            throw RuntimeException("Unexpected message length - expected $messageLength but received $currentByteOffset bytes")
        val b64Bytes = Base64.decode(receiving.toByteArray(), Base64.DEFAULT)
        val decrypted = CryptoUtils.decryptBytes(CryptoUtils.LEGACY_DES_DECRYPTION_CIPHER, b64Bytes)
        return String(decrypted)
    }

    override fun readAsJson(): JSONObject {
        return JSONObject(readAsString())
    }

    constructor(responseJson: JSONObject) : super() {
        val messageBytes = responseJson.toString().toByteArray(StandardCharsets.UTF_8)
        // bytes holds the Base64 text of the ciphertext, and its size becomes the length sent in
        // every packet header.
        bytes = Base64.encode(CryptoUtils.encryptBytes(CryptoUtils.LEGACY_DES_ENCRYPTION_CIPHER, messageBytes), Base64.DEFAULT)
        messageLength = bytes!!.size
    }
}
