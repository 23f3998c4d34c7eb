/*
 * Packet of the legacy format, where every packet starts with the 4-byte big-endian length of the
 * whole message, followed by a payload chunk; there is no id or sequence, so id is always -1.
 */
package com.jalsatro.blelib.api

import com.jalsatro.blelib.toByteArray
import com.jalsatro.blelib.toInt

class GattMessagePacketV1: GattMessagePacket {
    override val id = -1
    override val bytes: ByteArray

    /**
     * Parses a received packet; the payload is whatever follows the header, capped at the message
     * length.
     */
    constructor(data: ByteArray) {
        messageLength = data.toInt()
        messageOffset = 4 // 4 bytes for message length
        contentLength = messageLength.coerceAtMost(data.size - messageOffset)
        this.bytes = data
    }

    constructor(message: ByteArray, mtu: Int, offset: Int){
        messageOffset = 4 // 4 bytes for message length
        messageLength = message.size
        // The payload is the least of mtu minus 7, the rest of the message and 508 bytes; e.g. mtu
        // 23 on a 40-byte message gives 16, 16, then 8.
        contentLength = (mtu - 7).coerceAtMost(message.size - offset).coerceAtMost(MAX_CHARACTERISTIC_SIZE - messageOffset)
        bytes = messageLength.toByteArray() + message.copyOfRange(offset, offset + contentLength)
    }
}
