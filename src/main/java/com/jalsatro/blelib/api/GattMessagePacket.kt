/*
 * Common packet fields: raw bytes, where the payload starts in them, the whole message length and
 * this packet's payload size.
 */
package com.jalsatro.blelib.api

abstract class GattMessagePacket {
    abstract val id: Int
    abstract val bytes: ByteArray
    var messageOffset = 0
    var messageLength = 0
    var contentLength = 0
}
