/*
 * Base for a message carried in packets, in either direction. Incoming packets are appended to
 * receiving through write until complete. Outgoing content is cut into packets by the subclass's
 * getNextPacket. currentByteOffset counts either bytes received or bytes already sent, depending
 * on the direction.
 */
package com.jalsatro.blelib.api

import java.io.ByteArrayOutputStream
import java.io.IOException
import org.json.JSONObject

abstract class GattMessage {
    protected var currentByteOffset = 0
    val receiving = ByteArrayOutputStream()
    abstract val id: Int
    abstract val contentType: ContentType
    abstract val messageLength: Int
    abstract val currentPacket: GattMessagePacket?

    @Throws(IOException::class)
    open fun write(packet: GattMessagePacket): Boolean {
        // Takes at most the bytes still missing: with length 10, 8 bytes received and a 5-byte
        // payload, it writes 2 and the message completes.
        val bytesToWrite = packet.contentLength.coerceAtMost(messageLength-currentByteOffset)
        packet.bytes?.let {
            receiving.write(it, packet.messageOffset, bytesToWrite)
        }
        currentByteOffset += bytesToWrite
        if(currentByteOffset > messageLength) throw IOException("Too many bytes received for message")
        return complete()
    }

    fun complete() = currentByteOffset == messageLength

    /**
     * Counts only received bytes, so it stays 0 for an outgoing message.
     */
    val bytesWritten: Int
        get() = receiving.size()

    abstract fun getNextPacket(mtu: Int): GattMessagePacket?

    fun release() {
        try {
            receiving.close()
        }catch (e: IOException) {
            e.printStackTrace()
        }

    }

    abstract fun readAsJson(): JSONObject

    override fun toString(): String {
        return "id: $id type: $contentType bytes: $bytesWritten/$messageLength"
    }

}
