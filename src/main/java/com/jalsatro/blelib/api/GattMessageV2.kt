package com.jalsatro.blelib.api

import com.jalsatro.blelib.CryptoUtils.decryptBytes
import com.jalsatro.blelib.CryptoUtils.encryptBytes
import com.jalsatro.blelib.gzip
import com.jalsatro.blelib.ungzip
import java.io.ByteArrayInputStream
import java.io.DataInputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets
import javax.crypto.Cipher
import org.json.JSONObject

/**
 * A class for managing reading and writing multi-packet messages to/from the Orchestration Characteristic.
 *
 * Represents a message composed of one or more *individual* packets.
 *
 * **Construct a GattMessageV2 for sending**
 *
 * Use the [Builder] class to create a [GattMessageV2] object for sending via GATT Client. Once created, you can
 * then extract the individual packets using [GetNextPacket()][getNextPacket].
 *
 * **Construct a GattMessageV2 for receiving**
 *
 * Use a "private" constructor that accepts the initial 1st packet. You can then write each individual packet with
 * calls to [Write()][write]. Once the last packet has been received, you can then use [ReadAsX()][readAsByteArray]
 * to retrieve the final message in the requested type.
 *
 * @property currentPacket - The current packet in the message
 * @property id - The integer identifier for this *message* (NOT packet)
 * @property contentType - The [ContentType] this message represents
 * @property crypto - If included, this [Cipher] will be used to decrypt message when reading *or* encrypt for sending
 * @property encrypted - Whether or not the message uses [crypto] in encrypting/decrypting
 * @property messageLength - The *total* message length (in bytes) including *all packets*
 * @property firstPacket - The *first packet* received for processing.
 */
class GattMessageV2 : GattMessage
{
	override var currentPacket: GattMessagePacketV2? = null

	private var bytes: ByteArray? = null
	override val id: Int
		get() = firstPacket.id
	override val messageLength: Int
		get() = firstPacket.messageLength
	override val contentType: ContentType
		get() = firstPacket.contentType!!
	val encrypted: Boolean
		get() = firstPacket.encrypted

	private val firstPacket: GattMessagePacketV2

	var crypto: Cipher? = null

	/** Private constructor that builds the first packet from the message data. */
	private constructor(id: Int, bytes: ByteArray, type: ContentType, crypto: Cipher?, compressed: Boolean, packetSize: Int)
	{
		// The payload is gzipped first and then encrypted, so readAsByteArray must undo it in
		// reverse: decrypt, then ungzip.
		this.bytes = bytes
		if (compressed)
			this.bytes = gzip(bytes)
		this.crypto = crypto
		// From here on this.bytes holds exactly the bytes that go into packets, and the encrypted
		// flag depends only on whether crypto is non-null.
		crypto?.let { this.bytes = encryptBytes(it, this.bytes!!) }

		// Built from the transformed bytes, so messageLength counts compressed and encrypted
		// bytes, not the caller's original data.
		firstPacket = GattMessagePacketV2(this.bytes!!, id, 0, type, crypto != null, compressed, 0, packetSize)
		// Left null so the first getNextPacket call computes sequence (-1 + 1) = 0 and starts at
		// the first byte.
		currentPacket = null
	}

	/** Internal constructor that takes the first packet for initialization. */
	@Throws(IOException::class)
	internal constructor(packet: GattMessagePacketV2, crypto: Cipher?)
	{
		// A received message must open with a first-flagged packet; its id, length, content type
		// and flags then define the whole message.
		if (!packet.first) throw IOException("Unexpected first packet")
		this.firstPacket = packet
		this.crypto = crypto

		// The first packet carries content too, so it goes through write like every later packet.
		write(packet)
	}

	/**
	 * Writes [packet] to our message queue and returns true if a "complete" message is received.
	 *
	 * If true > The message is "complete" and your GATT Server can begin processing with [readAs]
	 */
	@Throws(IOException::class)
	override fun write(packet: GattMessagePacket): Boolean
	{
		// A packet of any other GattMessagePacket type fails this cast with ClassCastException.
		currentPacket = packet as GattMessagePacketV2
		// Only the packet given to the constructor may carry the first flag; any later
		// first-flagged packet is rejected rather than merged into this message.
		if (currentPacket != firstPacket && currentPacket!!.first)
			throw IOException("Unexpected packet flagged as 1st packet!")
		return super.write(packet)
	}

	/**
	 * Returns the next packet in the message.
	 *
	 * This method assumes you are using this GattMessageV2 instance to created a message to Write() to a GATT Client,
	 * instead of written to by a GATT Server.
	 *
	 * This method will manage current sequence, current byte offset, and returns null when finished.
	 *
	 * @param packetSize - The max packet size to use for the packet
	 * @return - The next GattMessagePacket or null if finished
	 */
	override fun getNextPacket(packetSize: Int): GattMessagePacket?
	{
		// We've sent all the data
		if (currentByteOffset >= bytes!!.size)
			return null

		// Sequence numbers wrap modulo 64: the 64th packet gets 63 and the 65th gets 0 again.
		val nextSeq = (currentPacket?.sequence ?: -1) + 1
		val seq = nextSeq % GattMessagePacketV2.MAX_SEQUENCE

		// Every packet repeats the first packet's id, content type and flags; packetSize may
		// differ from call to call.
		currentPacket = GattMessagePacketV2(bytes!!, id, seq, firstPacket.contentType, firstPacket.encrypted, firstPacket.compressed, currentByteOffset, packetSize)
		// The packet decides how much content it takes, so the offset advances by that amount
		// rather than by packetSize.
		currentByteOffset += currentPacket!!.contentLength

		return currentPacket
	}

	/**
	 * Reads the current message and returns as JSON.
	 *
	 * This method assumes you are using this GattMessageV2 instance to write packets received from a GATT Client,
	 * instead of created from scratch to send to a GATT Client.
	 *
	 * This method will manage current sequence, current byte offset, and expects a "complete" message.
	 * If this method is called before a complete message has been received, an exception will be thrown.
	 *
	 * @return - The message as a JSON Object
	 */
	override fun readAsJson(): JSONObject
	{
		// Only this reader checks the content type; readAsString and readAsByteArray accept any
		// type.
		if (firstPacket.contentType != ContentType.JSON)
			throw RuntimeException("Wrong content type! Content Type: ${firstPacket.contentType!!.name}")

		val data = readAsString()
		return JSONObject(data)
	}

	/**
	 * Reads the current message and returns as a string.
	 *
	 * This method expects the current message is a String type, however it will always return a string.
	 *
	 * This method assumes you are using this GattMessage instance to write packets received from a GATT Client,
	 * instead of created from scratch to send to a GATT Client.
	 *
	 * This method will manage current sequence, current byte offset, and expects a "complete" message.
	 * If this method is called before a complete message has been received, an exception will be thrown.
	 *
	 * @return - The message as a String object
	 */
	fun readAsString(): String
	{
		val bytes = readAsByteArray()
		return String(bytes, StandardCharsets.UTF_8)
	}

	/**
	 * Reads the current message and returns as an integer.
	 *
	 * This method expects the current message is a int type, however it will always return an int.
	 *
	 * This method assumes you are using this GattMessage instance to write packets received from a GATT Client,
	 * instead of created from scratch to send to a GATT Client.
	 *
	 * This method will manage current sequence, current byte offset, and expects a "complete" message.
	 * If this method is called before a complete message has been received, an exception will be thrown.
	 *
	 * @return - The message as an int
	 */
	fun readAsInt(): Int
	{
		val bytes = readAsByteArray()
		// readInt takes the first 4 bytes big-endian, matching ByteBuffer's default order in
		// Builder.setData(Int); fewer than 4 bytes throw EOFException, and extra bytes are
		// ignored.
		return DataInputStream(ByteArrayInputStream(bytes)).readInt()
	}

	/**
	 * Reads the current message and returns as a byte array.
	 *
	 * This method expects the current message is binary, JSON, or a string.
	 *
	 * This method assumes you are using this GattMessage instance to write packets received from a GATT Client,
	 * instead of created from scratch to send to a GATT Client.
	 *
	 * This method will manage current sequence, current byte offset, and expects a "complete" message.
	 * If this method is called before a complete message has been received, an exception will be thrown.
	 *
	 * @return - The message as a byte array
	 */
	fun readAsByteArray(): ByteArray
	{
		// The last flag alone does not prove every packet arrived, so the received byte count is
		// also compared with the length announced by the first packet.
		if (!currentPacket!!.last)
			throw RuntimeException("Final packet not received!")
		// messageLength counts the transformed bytes, so this check has to happen before
		// decrypting or ungzipping.
		if (currentByteOffset != firstPacket.messageLength)
			throw RuntimeException("Unexpected message length - expected ${firstPacket.messageLength} but received $currentByteOffset bytes")

		var bytes = receiving.toByteArray()
		if (firstPacket.encrypted)
		{
			// The encrypted flag travels in the packet, but the cipher has to be set locally;
			// without one, reading fails instead of returning ciphertext.
			if (crypto == null) throw RuntimeException("No decryption cypher set for encrypted message!")
			bytes = decryptBytes(crypto!!, bytes)
		}
		if (firstPacket.compressed)
			bytes = ungzip(bytes)
		return bytes
	}

	/**
	 * Builder class to construct a [GattMessageV2] instance for **Writing** to a [BluetoothGattCharacteristic].
	 *
	 * @property id - The id of the message
	 * @property contentType - The [ContentType] of the message
	 * @property crypto - The [Cipher] to use to encrypt the message
	 * @property compressed - If true, will **gzip** compress the data before writing
	 */
	class Builder
	{
		private val id: Int
		// Every setData overload overwrites contentType, so setContentType only sticks when it is
		// called after setData.
		private var contentType: ContentType = ContentType.BINARY
		private var data: ByteArray? = null
		private var crypto: Cipher? = null
		private var compressed: Boolean = false

		/** [Builder] constructor */
		constructor(id: Int)
		{
			this.id = id
		}

		/** Sets the [data] for the message */
		fun setData(json: JSONObject): Builder
		{
			data = json.toString().toByteArray(StandardCharsets.UTF_8)
			contentType = ContentType.JSON
			return this
		}

		/** Sets the [data] for the message */
		fun setData(str: String): Builder
		{
			data = str.toByteArray(StandardCharsets.UTF_8)
			contentType = ContentType.PLAIN_TEXT
			return this
		}

		/** Sets the [data] for the message */
		fun setData(i: Int): Builder
		{
			// Four bytes, big-endian: 258 becomes 00 00 01 02.
			data = ByteBuffer.allocate(4).putInt(i).array()
			contentType = ContentType.NUMERIC
			return this
		}

		/** Sets the [data] for the message */
		fun setData(data: ByteArray): Builder
		{
			this.data = data
			contentType = ContentType.BINARY
			return this
		}

		/** Sets the [compressed] flag for the message */
		fun setCompressed(compressed: Boolean): Builder
		{
			this.compressed = compressed
			return this
		}

		/** Sets the [contentType] for the message */
		fun setContentType(contentType: ContentType): Builder
		{
			this.contentType = contentType
			return this
		}

		/** Sets the [crypto] for the message */
		fun setCrypto(crypto: Cipher?): Builder
		{
			this.crypto = crypto
			return this
		}

		/** Builds the [GattMessageV2] instance */
		fun build(packetSize: Int) : GattMessageV2
		{
			// Data is the only required field; id comes from the constructor and everything else
			// has a default.
			if (data == null)
				throw RuntimeException("Need to set data!")
			// packetSize here only sizes the first packet; getNextPacket takes its own size on
			// each call.
			return GattMessageV2(id, data!!, contentType, crypto, compressed, packetSize)
		}
	}
}
