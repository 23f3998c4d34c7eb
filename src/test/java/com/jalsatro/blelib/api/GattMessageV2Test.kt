/*
 * Checks that a GattMessageV2 survives being cut into packets and read back, and that a receiver
 * refuses a repeated first packet. The sender is built from an id, its data, compression, a
 * content type and an AES cipher. A receiver made from the first packet and the matching
 * decrypting cipher then takes each later packet until write reports the message complete.
 */
package com.jalsatro.blelib.api

import com.jalsatro.blelib.CryptoUtils
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class GattMessageV2Test {
    /**
     * The same key and iv build both the encrypting and the decrypting cipher, so the receiver can
     * read what the sender wrote.
     */
    private val key = ByteArray(32) { it.toByte() }
    private val iv = ByteArray(16)

    @Test
    fun messageCutIntoPacketsIsReadBackCompressedAndEncrypted() {
        val json = JSONObject().put("command_type", "demo").put("canvas_command", "identify".repeat(20))
        val sent = GattMessageV2.Builder(7).setData(json).setCompressed(true)
            .setContentType(ContentType.JSON).setCrypto(CryptoUtils.getAesEncryptionCipher(key, iv)).build(23)

        // generateSequence stops at the first null, so a null from getNextPacket(23) marks the end
        // of the message.
        val packets = generateSequence { sent.getNextPacket(23) }.toList()
        assertTrue(packets.size > 2)
        val first = GattMessagePacketV2(packets[0].bytes)
        val received = GattMessageV2(first, CryptoUtils.getAesDecryptionCipher(key, iv))
        // write returns true only for the packet that completes the message: exactly the last one,
        // and none before it.
        val done = packets.drop(1).map { received.write(GattMessagePacketV2(it.bytes)) }
        assertEquals(listOf(true), done.takeLast(1))
        assertFalse(done.dropLast(1).any { it })
        assertEquals(7, received.id)
        assertEquals(json.toString(), received.readAsJson().toString())
    }

    @Test
    fun secondFirstPacketIsRejected() {
        // The text is longer than one 23-byte packet, so the receiver is still waiting for more
        // when the first packet comes again.
        val sent = GattMessageV2.Builder(1).setData("a message longer than one packet").build(23)
        val first = sent.getNextPacket(23)!!.bytes
        val received = GattMessageV2(GattMessagePacketV2(first), null)
        assertThrows(IOException::class.java) { received.write(GattMessagePacketV2(first)) }
    }
}
