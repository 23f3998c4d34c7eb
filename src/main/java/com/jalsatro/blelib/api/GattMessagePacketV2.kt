/*
 * Packet of the newer format. Byte 0 holds the first flag (bit 0), the last flag (bit 1) and a
 * 4-bit sequence (bits 2 to 5); byte 1 is the message id. Only the first packet adds a data-flag
 * byte, holding encrypted (bit 0), compressed (bit 1) and the ContentType ordinal (bits 2 to 5),
 * then the 4-byte big-endian message length. One constructor parses received bytes; the other
 * builds an outgoing packet from a slice of the message.
 */
package com.jalsatro.blelib.api

import com.jalsatro.blelib.toByteArray
import com.jalsatro.blelib.toInt
import kotlin.experimental.and
import kotlin.experimental.or

class GattMessagePacketV2: GattMessagePacket {

    val first: Boolean
    val last: Boolean
    var sequence: Int
    override var id: Int
    override var bytes: ByteArray
    var encrypted = false
    var compressed = false
    var contentType: ContentType? = null

    companion object {
        /**
         * flagFirst and flagLast apply to header byte 0, while flagEncrypted and flagCompressed
         * apply to the first packet's data-flag byte, so their equal values don't clash.
         */
        const val MAX_SEQUENCE = 64
        const val flagFirst: Byte = 1
        const val flagLast: Byte = 2
        const val flagEncrypted: Byte = 1
        const val flagCompressed: Byte = 2
    }


    constructor(data: ByteArray) {
        val flags = data[0]
        this.first = (flags and flagFirst) != 0.toByte()
        this.last = (flags and flagLast) != 0.toByte()
        this.sequence = ((flags.toInt() and 0xFF) shr 2) and 0b1111
        // Read as a signed byte, so an id above 127 comes back negative: 200 is sent as 0xC8 and
        // read as -56.
        this.id = data[1].toInt()
        messageOffset = 2

        if(first) {
            val dataFlags = data[messageOffset++]
            encrypted = (dataFlags and flagEncrypted) != 0.toByte()
            compressed = (dataFlags and flagCompressed) != 0.toByte()
            // An ordinal with no ContentType entry (10 to 15) throws IndexOutOfBoundsException.
            contentType = (((dataFlags.toInt() and 0xFF) shr 2) and 0b1111).let { ContentType.entries[it] }

            messageLength = data.toInt(messageOffset)
            messageOffset += 4 // 4 bytes for message length
            contentLength = messageLength.coerceAtMost(data.size - messageOffset)
        } else {
            // Later packets carry no length, so messageLength stays 0 and every byte after the
            // 2-byte header is payload.
            contentLength = data.size - messageOffset
        }

        this.bytes = data
    }

    override fun toString() = StringBuilder().apply {
        append("first: $first ")
        append("last: $last ")
        append("seq: $sequence ")
        if(first) {
            append("type: ${contentType!!.name} ")
            append("compressed: $compressed ")
            append("encrypted: $encrypted ")
            append("msg_bytes: $messageLength ")
        }
        append("packet_bytes: $contentLength")
    }.toString()


    constructor(message: ByteArray, id: Int, sequence: Int, contentType: ContentType?, encrypted: Boolean,
                compressed: Boolean, offset: Int, mtu: Int){
        this.id = id
        first = offset == 0
        messageOffset = 2 // 1 flag byte and 1 id byte
        if(first) messageOffset += 5 // 1 more flag byte and 4 bytes for message length
        messageLength = message.size
        // Payload room is mtu minus header minus 3, capped by what is left and by 512 minus
        // header. With mtu 23, a first packet takes 13 bytes and later ones take 18, so a 20-byte
        // message goes as 13, then 7.
        contentLength = (mtu - messageOffset - 3).coerceAtMost(message.size - offset).coerceAtMost(MAX_CHARACTERISTIC_SIZE - messageOffset)
        // Last when this payload reaches the end of the message; a message that fits in one
        // packet, including an empty one, gets both first and last.
        last = contentLength == messageLength - offset
        this.sequence = sequence
        this.contentType = contentType
        this.encrypted = encrypted
        this.compressed = compressed
        var messageBytes = ByteArray(2).apply { this[1] = id.toByte() }
        var dataFlags: Byte = if(first) flagFirst else 0
        if(last) dataFlags = dataFlags or flagLast
        // Only the low 4 bits of the sequence are kept, so 17 is sent as 1.
        messageBytes[0] = ((dataFlags.toInt() and 0xFF) or ((this.sequence and 0b1111) shl 2)).toByte()
        if(first) {
            var messageFlags: Byte = if(this.encrypted) flagEncrypted else 0
            if(this.compressed) messageFlags = messageFlags or flagCompressed
            // A first packet must be given a non-null contentType, otherwise this throws
            // NullPointerException.
            messageBytes += ((messageFlags.toInt() and 0xFF) or ((this.contentType!!.ordinal and 0b1111) shl 2)).toByte()
            messageBytes += messageLength.toByteArray()
        }
        messageBytes += message.copyOfRange(offset, offset + contentLength)
        bytes = messageBytes
    }
}
