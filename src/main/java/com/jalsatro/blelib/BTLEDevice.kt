/*
 * Drives one BLE peripheral over GATT: it connects, negotiates an MTU, splits an outgoing message
 * into packets, rebuilds the reply from packets read back, and blocks the caller until the
 * exchange ends or times out. runCommand, fetchPublicKey, pushAesKey and authenticate each
 * register a CountDownLatch of count 2 under a message id, store the message in sending and call
 * writeBatch. Each write acknowledgement in gattCallback triggers the next packet, and the final
 * packet counts the latch down once. A notification leads to a read whose bytes receive() adds to
 * the receiving message; a complete reply becomes lastResponse and drains the latch to zero, and
 * the caller accepts it only if its id matches. The device counts as connected only after these
 * steps run in order: connection, service discovery, subscription and the MTU callback.
 */
package com.jalsatro.blelib

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothStatusCodes
import android.content.Context
import android.os.Build
import android.util.Base64
import android.util.Log
import com.jalsatro.blelib.api.ContentType
import com.jalsatro.blelib.api.GattMessage
import com.jalsatro.blelib.api.GattMessagePacket
import com.jalsatro.blelib.api.GattMessagePacketV1
import com.jalsatro.blelib.api.GattMessagePacketV2
import com.jalsatro.blelib.api.GattMessageV1
import com.jalsatro.blelib.api.GattMessageV2
import java.io.IOException
import java.net.HttpURLConnection
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.security.spec.InvalidKeySpecException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javax.crypto.Cipher
import javax.crypto.NoSuchPaddingException

private const val TAG = "BTLEDevice"
private const val REUSE_CONNECTIONS = true

/**
 * Values of connectionStatus; CONNECTED is set only in onMtuChanged, so a device counts as
 * connected only after the MTU exchange has finished.
 */
const val CONNECTION_STATUS_CONNECTING = 0
const val CONNECTION_STATUS_CONNECTED = 1
const val CONNECTION_STATUS_DISCONNECTED = -1

/**
 * Keeps per-device session state: a random key made for each instance, the GATT handle, and at
 * most one message in flight each way. The sending methods wait on latches that only Bluetooth
 * callbacks release, so each of them can block its thread for up to its timeout.
 */
@SuppressLint("MissingPermission")
class BTLEDevice(device: BluetoothDevice, deviceId: String?, rssi: Int, versionData: ByteArray?) {
    /**
     * Milliseconds of the last rssi assignment; it stays 0 after construction because the
     * constructor's value does not go through the rssi setter.
     */
    var timestamp: Long = 0
        private set

    /**
     * Set by the constructor and replaced by a device_id found in a JSON reply; a reply without
     * one keeps the old value.
     */
    var deviceId: String? = null
        private set

    /**
     * Filled by fetchPublicKey as Base64 of the returned bytes, or by a pub_key in a JSON reply;
     * pushAesKey throws if it is still null.
     */
    var publicKey: String? = null
        private set

    var flags: ByteArray? = null
        private set
    /**
     * setDevice can replace it; btAddress and connect use whichever device is current at the time
     * of the call.
     */
    internal var bluetoothDevice: BluetoothDevice
        private set
    /**
     * Assigning a value also stamps timestamp, so timestamp records when the signal strength was
     * last reported.
     */
    var rssi: Int = rssi
        set(rssi) {
            this.timestamp = System.currentTimeMillis()
            field = rssi
        }

    /**
     * True only after pushAesKey got HTTP 200 back; cleared by a forced disconnect and by
     * onCanvasDisconnected.
     */
    var aesKeyPushed: Boolean = false

    /**
     * True only after authenticate got HTTP 200 back; cleared in onCanvasDisconnected.
     */
    var authenticated: Boolean = false

    /**
     * 32 random bytes made per instance; both AES ciphers are built from it, and pushAesKey sends
     * it to the device under RSA encryption.
     */
    private val sharedKey: ByteArray
    private val iv = ByteArray(16)
    /**
     * The encryption cipher covers V2 commands and challenges; the decryption cipher is handed to
     * GattMessageV2 in receive() for V2 replies.
     */
    private val aesEncryptionCipher: Cipher
    private val aesDecryptionCipher: Cipher

    /**
     * Three bytes: all zero when no valid version data was given, with byte 0 set to -1 when the
     * device was created without an id.
     */
    val version: ByteArray

    /**
     * Latches keyed by message id; getNextCmdId cycles through five values, so a new command
     * replaces any older latch stored under the same id.
     */
    private val commandLatchMap: MutableMap<Int, CountDownLatch> = mutableMapOf()
    /**
     * Created by connect and released by onMtuChanged, the last step of the connect sequence.
     */
    internal var connectTimeoutLatch: CountDownLatch? = null
    /**
     * Created by disconnect(true) and released by the STATE_DISCONNECTED callback.
     */
    internal var disconnectTimeoutLatch: CountDownLatch? = null

    /**
     * Set by connect; it is null before the first connect, which makes supportsRsaEncryption
     * return false.
     */
    private var gatt: BluetoothGatt? = null
    /**
     * Replaced by the negotiated value in onMtuChanged; each message build and each packet split
     * reads it.
     */
    private var mtu = 23 // Maximum Transmission Unit; includes the header bytes; usable bytes = mtu - 3

    /**
     * Set to CONNECTING in connect, CONNECTED in onMtuChanged and DISCONNECTED in
     * onCanvasDisconnected; disconnect(true) does nothing while it is DISCONNECTED.
     */
    var connectionStatus: Int = CONNECTION_STATUS_DISCONNECTED
        internal set

    /**
     * Outgoing message in progress; null means idle, and fetchPublicKey, pushAesKey and
     * authenticate send nothing unless it is null.
     */
    private var sending: GattMessage? = null
    /**
     * Reply being assembled; null means the next packet read starts a new message.
     */
    private var receiving: GattMessage? = null

    /**
     * The last fully received reply; a caller uses it only when its id equals the id that caller
     * sent.
     */
    private var lastResponse: GattMessage? = null
    private var currentId = 0

    /**
     * Bluetooth stack callbacks: they move the connect sequence forward, send the next packet
     * after each write and pass read bytes to receive().
     */
    private val gattCallback = object : BluetoothGattCallback() {
        override fun onCharacteristicChanged(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
        ) {
            super.onCharacteristicChanged(gatt, characteristic)
            // The notified value itself is not used; a read is issued, and its bytes arrive
            // through onCharacteristicRead.
            if (!gatt.readCharacteristic(characteristic)) {
                Log.w(TAG, "Could not read characteristic: ${characteristic.uuid}")
            }
        }

        // Older platform entry point; it passes the characteristic's cached value to the overload
        // below, so both API levels share one handler.
        @Deprecated("Deprecated in Java")
        override fun onCharacteristicRead(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            status: Int,
        ) {
            val data = characteristic.value
            onCharacteristicRead(gatt, characteristic, data, status)
        }

        override fun onCharacteristicRead(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            data: ByteArray,
            status: Int,
        ) {
            // If receive() throws, the partial reply is dropped, so the next packet starts a new
            // message instead of being appended to a broken one.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                try {
                    receive(characteristic, data)
                } catch (e: Exception) {
                    Log.e(TAG, "Error reading characteristic: ${characteristic.uuid}", e)
                    cancelReceiving()
                    disconnect(false)
                }
            } else {
                // read error
                disconnect(false)
            }
        }

        override fun onCharacteristicWrite(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            status: Int,
        ) {
            super.onCharacteristicWrite(gatt, characteristic, status)
            // Only a successful write moves on to the next packet. A failed one clears sending, so
            // the waiting caller's latch stays at 2 and runCommand reports TIMEOUT_SENDING.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                try {
                    writeCompleted(characteristic)
                } catch (e: Exception) {
                    Log.e(TAG, "Error writing characteristic: ${characteristic.uuid}", e)
                    cancelWrite()
                    disconnect(false)
                }
            } else {
                // write error
                cancelWrite()
                disconnect(false)
            }
        }

        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            Log.i(TAG, "onConnectionStateChange: $deviceId Status:$status ${translateState(newState)}")
            // STATE_CONNECTED starts service discovery, the next step toward onMtuChanged;
            // STATE_DISCONNECTED resets the session and wakes a waiting disconnect(true).
            when (newState) {
                BluetoothProfile.STATE_CONNECTING -> {
                }
                BluetoothProfile.STATE_CONNECTED -> {
                    val result = gatt.discoverServices()
                    Log.i(TAG, "discovering services: $result")
                }
                BluetoothProfile.STATE_DISCONNECTING -> {
                }
                BluetoothProfile.STATE_DISCONNECTED -> {
                    // The cleanup runs before the latch is released, so disconnect(true) finds the
                    // state already reset when it wakes.
                    onCanvasDisconnected()

                    // Thread unlocks when onConnectionStateChange() is called with STATE_DISCONNECTED
                    if (disconnectTimeoutLatch != null) {
                        disconnectTimeoutLatch!!.countDown()
                    }
                }
            }
        }

        // The negotiated size replaces mtu, the device is marked connected and connect() stops
        // waiting.
        override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
            super.onMtuChanged(gatt, mtu, status)
            Log.i(TAG, "onMtuChanged: $mtu")
            this@BTLEDevice.mtu = mtu
            this@BTLEDevice.connectionStatus = CONNECTION_STATUS_CONNECTED
            connectTimeoutLatch?.countDown()
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            super.onServicesDiscovered(gatt, status)

            // Without the service nothing can be sent, so connect will wait until its timeout.
            val service = gatt.getService(BTLEManager.SERVICE_UUID)
            if (service == null) {
                // invalid - missing service
                disconnect(false)
            } else {
                val broadcastChar =
                    service.getCharacteristic(BTLEManager.BROADCAST_CHARACTERISTIC_UUID)
                val requestChar =
                    service.getCharacteristic(BTLEManager.REQUEST_CHARACTERISTIC_UUID)
                val broadcastCharV2 =
                    service.getCharacteristic(BTLEManager.BROADCAST_CHARACTERISTIC_UUID_V2)
                val requestCharV2 =
                    service.getCharacteristic(BTLEManager.REQUEST_CHARACTERISTIC_UUID_V2)

                // Goes on if at least one complete broadcast/request pair exists; for example, a
                // device that lacks the V1 request characteristic but has both V2 characteristics
                // still passes.
                if ((broadcastChar == null || requestChar == null)
                    && (broadcastCharV2 == null || requestCharV2 == null)
                ) {
                    // missing both broadcast/request characteristics
                    disconnect(false)
                } else {
                    if (broadcastChar != null) {
                        // subscribe to characteristic changes
                        gatt.setCharacteristicNotification(broadcastChar, true)
                    }
                    // Every broadcast characteristic present is subscribed, so replies on either
                    // version reach receive(); the MTU request that follows leads to onMtuChanged.
                    if (broadcastCharV2 != null) {
                        gatt.setCharacteristicNotification(broadcastCharV2, true)
                    }

                    // request MTU
                    Log.i(TAG, "requestMtu: ${gatt.requestMtu(515)}")
                }
            }
        }

        // Used only for logging; an unknown value prints as STATE_ followed by the number.
        private fun translateState(state: Int): String {
            return when (state) {
                BluetoothProfile.STATE_DISCONNECTED -> "STATE_DISCONNECTED"
                BluetoothProfile.STATE_CONNECTING -> "STATE_CONNECTING"
                BluetoothProfile.STATE_CONNECTED -> "STATE_CONNECTED"
                BluetoothProfile.STATE_DISCONNECTING -> "STATE_DISCONNECTING"
                else -> "STATE_$state"
            }
        }
    }

    val btAddress: String
        get() = bluetoothDevice.address

    /**
     * True from the start when a device id was given, and set to true whenever a message finishes
     * sending.
     */
    var isActive: Boolean = deviceId != null
        private set

    /**
     * Runs from the disconnect callback, or directly from disconnect(true) when that callback did
     * not arrive. Flags and the pending send are cleared before close, so they are reset even if
     * close throws; such an error is only printed.
     */
    internal fun onCanvasDisconnected() {
        Log.i(TAG, "onCanvasDisconnected - $deviceId")
        connectionStatus = CONNECTION_STATUS_DISCONNECTED
        aesKeyPushed = false
        authenticated = false
        cancelWrite()
        if (gatt != null) {
            try {
                gatt!!.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Copies a parsed JSON reply into the command. An ERROR response code sets REMOTE_ERROR, and
     * BtCommand's error setter then turns the status to FAILURE. responseJson uses message_json
     * when present and otherwise the whole reply.
     */
    private fun parseResponse(command: BtCommand, response: BtResponse) {
        this.deviceId = response.deviceId ?: this.deviceId
        this.publicKey = response.pubKey ?: this.publicKey

        if ("ERROR" == response.responseCode) {
            command.error = BtCommand.Error.REMOTE_ERROR
        }

        command.response = response.message
        command.responseJson = response.messageJson ?: response.fullResponseJson
        command.fullResponseJson = response.fullResponseJson
    }

    /**
     * Handles the bytes of one read. The V1 broadcast UUID selects the V1 packet and message
     * classes; any other UUID selects V2, which decrypts with aesDecryptionCipher. The first
     * packet (receiving null) builds the message header, and later packets are appended. A
     * complete reply becomes lastResponse and drains its latch to zero.
     */
    @Throws(IOException::class)
    internal fun receive(characteristic: BluetoothGattCharacteristic, data: ByteArray) {
        val useVersion1 =
            characteristic.uuid.toString() == BTLEManager.BROADCAST_CHARACTERISTIC_UUID.toString()

        // deserialize packet header
        val receivingPacket: GattMessagePacket =
            if (useVersion1) GattMessagePacketV1(data) else GattMessagePacketV2(data)
        val firstPacket = receiving == null
        if (firstPacket) {
            // first packet in response - deserialize message header
            receiving = if (useVersion1) {
                GattMessageV1(receivingPacket as GattMessagePacketV1)
            } else {
                GattMessageV2(
                    receivingPacket as GattMessagePacketV2,
                    aesDecryptionCipher
                )
            }
        } else {
            // not first packet in response; get packet body
            receiving!!.write(receivingPacket)
        }

        if (receiving!!.complete()) {
            lastResponse = receiving
            // A reply whose id has no registered latch is still stored, but it wakes no caller.
            val latch = commandLatchMap[lastResponse!!.id]
            if (latch != null) {
                // Takes away every remaining count, including the one normally removed when
                // sending ends, so the waiter always sees 0 after a complete reply.
                while (latch.count > 0L) {
                    latch.countDown()
                }
            }
            // Cleared so that the next read starts a new reply.
            cancelReceiving()

            disconnect(false)
        }
    }

    /**
     * Copies only data of exactly three bytes. Any other length zeroes bytes 1 and 2, and zeroes
     * byte 0 only when it is positive, so the -1 no-id marker survives. For example, [5,1,2] with
     * empty data becomes [0,0,0], while [-1,3,4] becomes [-1,0,0].
     */
    fun setVersion(versionData: ByteArray) {
        if (versionData.size != 3) {
            Log.i(TAG, "No version data")
            if (version[0] > 0) {
                version[0] = 0
            }
            version[1] = 0
            version[2] = 0
        } else {
            System.arraycopy(versionData, 0, version, 0, versionData.size)
        }
    }

    /**
     * Sends one packet per call; writeCompleted makes the next call once the stack confirms the
     * write. When getNextPacket returns nothing, the message is complete: the latch drops from 2
     * to 1 and sending is cleared.
     */
    private fun writeBatch() {
        if (sending == null) {
            return
        }

        // Get next packet; if none is left, the message has been sent
        val packet = sending!!.getNextPacket(mtu)
        val data = packet?.bytes
        if (data == null) {
            // no more packets; finished sending
            isActive = true
            commandLatchMap[sending!!.id]?.countDown()
            sending = null
            return
        }

        // write to bluetooth stack
        val useVersion1 = packet is GattMessagePacketV1
        // The packet's class, not the device, decides which request characteristic receives it.
        val uuid = if (useVersion1)
            BTLEManager.REQUEST_CHARACTERISTIC_UUID
        else
            BTLEManager.REQUEST_CHARACTERISTIC_UUID_V2

        // Throws if gatt is null or the service is absent, because getCharacteristic is then
        // called on null.
        val characteristic =
            gatt!!.getService(BTLEManager.SERVICE_UUID).getCharacteristic(uuid)
        val dataWritten = writeValue(characteristic, data)
        // One retry after 200 ms on the calling thread. If that also fails, no write callback
        // follows, the packet chain stops and the caller's latch stays at 2.
        if (!dataWritten) {
            // try again
            Log.w(TAG, "Could not write data!")
            Thread.sleep(200)
            val result = writeValue(characteristic, data)
            if (!result) {
                Log.e(TAG, "Still could not write data!")
            }
        }
    }

    /**
     * Called from onCharacteristicWrite; this link is what turns one confirmed packet into the
     * next write.
     */
    internal fun writeCompleted(characteristic: BluetoothGattCharacteristic) {
        // Only completed writes on the request characteristics continue the batch
        val requestCharacteristics =
            arrayOf(BTLEManager.REQUEST_CHARACTERISTIC_UUID, BTLEManager.REQUEST_CHARACTERISTIC_UUID_V2)
        if (requestCharacteristics.contains(characteristic.uuid)) {
            writeBatch()
        }
    }

    /**
     * On API 33 and above, success means the call returned BluetoothStatusCodes.SUCCESS; older
     * versions store the bytes on the characteristic and write it. True means the write was
     * queued, not that it has completed.
     */
    private fun writeValue(characteristic: BluetoothGattCharacteristic, data: ByteArray): Boolean {
        var result: Boolean
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val status = gatt!!.writeCharacteristic(
                characteristic, data,
                BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
            )
            result = BluetoothStatusCodes.SUCCESS == status
            if (!result) {
                Log.w(TAG, "Could not write characteristic data! - status: $status")
            }
        } else {
            result =
                characteristic.setValue(data) && gatt!!.writeCharacteristic(characteristic)
        }
        return result
    }

    /**
     * Asks a V2 device for its public key with an uncompressed, unencrypted request code and waits
     * up to 10 s. On a matching reply the raw bytes are Base64-encoded into publicKey; otherwise
     * the earlier publicKey, possibly null, is returned. If a send is already in progress, nothing
     * is sent.
     */
    fun fetchPublicKey() : String? {
        val latch = CountDownLatch(2)
        if (sending == null) {
            cancelWrite()
            cancelReceiving()

            val id = getNextCmdId()
            commandLatchMap[id] = latch
            sending = getPullPublicKeyCmd(id, mtu)
            writeBatch()

            try {
                val success = latch.await(10, TimeUnit.SECONDS)
                if (success && (lastResponse != null) && (lastResponse!!.id == id)) {
                    val response = lastResponse as GattMessageV2
                    val responseBytes = response.readAsByteArray()
                    publicKey = Base64.encodeToString(responseBytes, Base64.DEFAULT)
                }
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }
        }
        cancelWrite()
        return publicKey
    }

    @Throws(
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        InvalidKeySpecException::class,
        NoSuchPaddingException::class
    )
    /**
     * Sends sharedKey encrypted with an RSA cipher built from publicKey, so fetchPublicKey or a
     * reply carrying pub_key must have set publicKey first. Returns the device's integer reply, or
     * 0 when nothing was sent or no matching reply came within 10 s; a reply of 200 sets
     * aesKeyPushed.
     */
    fun pushAesKey(): Int {
        val latch = CountDownLatch(2)
        var responseCode = 0
        if (sending == null) {
            cancelWrite()
            cancelReceiving()

            val cipher = CryptoUtils.getRsaEncryptionCipher(publicKey!!)
            val id = getNextCmdId()
            commandLatchMap[id] = latch
            sending = GattMessageV2.Builder(id).setData(sharedKey)
                .setContentType(ContentType.AES_KEY).setCrypto(cipher).build(mtu)
            writeBatch()

            try {
                val success = latch.await(10, TimeUnit.SECONDS)
                if (success && (lastResponse != null) && (lastResponse!!.id == id)) {
                    val lastResponse = lastResponse as GattMessageV2
                    responseCode = lastResponse.readAsInt()
                    Log.i(TAG, "Response code from pushing AES key: $responseCode")
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        aesKeyPushed = true
                    }
                }
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }
        }
        cancelWrite()
        return responseCode
    }

    /**
     * Sends the challenge encrypted with the AES cipher built from sharedKey, so it depends on
     * pushAesKey having delivered that key. Returns the device's integer reply, or 0 when nothing
     * was sent or no matching reply came within 10 s; a reply of 200 sets authenticated.
     */
    fun authenticate(challenge: String): Int {
        val latch = CountDownLatch(2)
        var responseCode = 0
        if (sending == null) {
            cancelWrite()
            cancelReceiving()

            val id = getNextCmdId()
            commandLatchMap[id] = latch
            sending = GattMessageV2.Builder(id).setData(challenge)
                .setContentType(ContentType.CHALLENGE).setCrypto(aesEncryptionCipher)
                .build(mtu)
            writeBatch()

            try {
                val success = latch.await(10, TimeUnit.SECONDS)
                if (success && (lastResponse != null) && (lastResponse!!.id == id)) {
                    val lastResponse = lastResponse as GattMessageV2
                    responseCode = lastResponse.readAsInt()
                    Log.i(TAG, "Response code from verifying challenge: $responseCode")
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        authenticated = true
                    }
                }
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }
        } else {
            Log.i(TAG, "(authenticate) already sending command")
        }
        cancelWrite()
        return responseCode
    }

    /**
     * Blocks up to timeoutMs for the whole sequence, which ends when onMtuChanged releases
     * connectTimeoutLatch. Any failed step, such as a missing service, shows up here as a timeout
     * followed by a forced disconnect. An interrupt returns false without disconnecting.
     */
    fun connect(context: Context, timeoutMs: Int): Boolean {
        var success = false
        connectionStatus = CONNECTION_STATUS_CONNECTING
        connectTimeoutLatch = CountDownLatch(1)
        // autoConnect is false, so a direct connection is attempted; TRANSPORT_LE forces the LE
        // transport.
        gatt = bluetoothDevice.connectGatt(
            context,
            false,
            gattCallback,
            BluetoothDevice.TRANSPORT_LE
        )
        val gattSuccess = (gatt != null) && gatt!!.connect()
        try {
            success = gattSuccess && connectTimeoutLatch!!.await(
                timeoutMs.toLong(),
                TimeUnit.MILLISECONDS
            )
            if (!success) {
                Log.i(TAG, "Failed to connect - gatt init: $gattSuccess - timeout: $connectTimeoutLatch")
                disconnect(true)
            }
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }

        return success
    }

    /**
     * Acts only when force is true and the device is not already marked disconnected; with force
     * false it returns at once. It waits up to 10 s for the STATE_DISCONNECTED callback, which
     * does the cleanup; if that callback does not come, or gatt is null, the cleanup runs here.
     */
    fun disconnect(force: Boolean) {
        if (force && (connectionStatus != CONNECTION_STATUS_DISCONNECTED)) {
            var result = false
            aesKeyPushed = false
            Log.i(TAG, "Disconnecting - $deviceId")

            if (gatt != null) {
                disconnectTimeoutLatch = CountDownLatch(1)
                gatt!!.disconnect()

                try {
                    result = this.disconnectTimeoutLatch!!.await(10, TimeUnit.SECONDS)
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }
            }

            if (!result) {
                onCanvasDisconnected()
            }
        }
    }

    internal fun cancelReceiving() {
        receiving = null
    }

    internal fun cancelWrite() {
        sending = null
    }

    /**
     * @param btCommand Command to run
     * @param timeoutMs Timeout in milliseconds
     */
    fun runCommand(btCommand: BtCommand, timeoutMs: Long = TimeUnit.SECONDS.toMillis(30)) {
        // The status goes to IN_PROGRESS here and ends as SUCCESS or FAILURE. Every error
        // assignment below also sets FAILURE through BtCommand's setter.
        btCommand.status = BtCommand.Status.IN_PROGRESS
        val latch = CountDownLatch(2)
        val message: GattMessage
        // V2 requires the V2 request characteristic and no V1 fallback. Its JSON payload is
        // compressed and encrypted with the AES cipher, so the device must already hold sharedKey;
        // otherwise the same JSON is sent as a V1 message.
        if (supportsRsaEncryption() && !btCommand.fallbackV1()) {
            val callParams = getMessageJson(btCommand)
            val id = getNextCmdId()
            message = GattMessageV2.Builder(id).setCompressed(true).setData(callParams)
                .setContentType(ContentType.JSON).setCrypto(aesEncryptionCipher).build(mtu)
        } else {
            val data = getMessageJson(btCommand)
            message = GattMessageV1(data)
        }

        sending = message
        val sendingId = message.id
        // The latch is registered before the first packet is written, so a fast reply still finds
        // it.
        commandLatchMap[sendingId] = latch

        Log.i(TAG, "Sending: $message")
        Log.i(TAG, "Bytes to send: ${message.messageLength}")
        writeBatch()

        try {
            // A negative timeout waits with no limit.
            if (timeoutMs >= 0) {
                latch.await(timeoutMs, TimeUnit.MILLISECONDS)
            } else {
                latch.await()
            }
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }

        // The remaining count shows where the exchange stopped: 2 means sending never finished, 1
        // means the message was sent but no complete reply came, 0 means the reply arrived. For
        // example, all packets confirmed and no answer within 30 s leaves 1, which gives
        // TIMEOUT_RESPONSE.
        val latchCount = latch.count.toInt()
        cancelWrite()
        cancelReceiving()
        if (latchCount > 0) {
            // disconnect canvas if latch did not fully countdown
            disconnect(false)
        }

        when (latchCount) {
            0 -> {
                // message code received within timeout
                if ((lastResponse != null) && (sendingId == lastResponse!!.id)) {
                    val lastResponse = lastResponse!!
                    when (lastResponse.contentType) {
                        ContentType.JSON -> {
                            btCommand.status = BtCommand.Status.SUCCESS
                            // Only a JSON reply gives SUCCESS, and parseResponse can still turn it
                            // into REMOTE_ERROR.
                            val jsonResponse = lastResponse.readAsJson()!!
                            val response = BtResponse(jsonResponse)
                            parseResponse(btCommand, response)
                        }

                        ContentType.RESPONSE_CODE -> {
                            val code = (lastResponse as GattMessageV2).readAsInt()
                            btCommand.status = BtCommand.Status.FAILURE
                            btCommand.error = BtCommand.Error.REMOTE_ERROR
                            btCommand.response = "Received response code: $code"
                        }

                        ContentType.PLAIN_TEXT -> {
                            val text = (lastResponse as GattMessageV2).readAsString()
                            btCommand.status = BtCommand.Status.FAILURE
                            btCommand.error = BtCommand.Error.REMOTE_ERROR
                            btCommand.response = "Received plain text: $text"
                        }

                        else -> {
                            btCommand.status = BtCommand.Status.FAILURE
                            btCommand.error = BtCommand.Error.REMOTE_ERROR
                            btCommand.response = "Unexpected response type: " + lastResponse.contentType.name
                        }
                    }
                } else {
                    btCommand.status = BtCommand.Status.FAILURE
                    btCommand.error = BtCommand.Error.INTERNAL
                    btCommand.response = "Unexpected error: no response received"
                }
            }

            // Assigning the error here also sets the status to FAILURE.
            1 -> {
                // timed out in response
                btCommand.error = BtCommand.Error.TIMEOUT_RESPONSE
            }

            2 -> {
                // timed out in sending
                btCommand.error = BtCommand.Error.TIMEOUT_SENDING
            }
        }
        // Cleared so that a later call cannot take this reply as its own.
        lastResponse = null
    }

    fun setData(flags: ByteArray?) {
        this.flags = flags
    }

    fun setDevice(device: BluetoothDevice) {
        this.bluetoothDevice = device
    }

    /**
     * False while gatt is null or the V2 request characteristic is absent; runCommand uses the
     * result to choose between V2 and V1.
     */
    fun supportsRsaEncryption(): Boolean {
        val requestCharacteristicV2 = gatt?.getService(BTLEManager.SERVICE_UUID)
            ?.getCharacteristic(BTLEManager.REQUEST_CHARACTERISTIC_UUID_V2)
        return requestCharacteristicV2 != null
    }

    override fun toString(): String {
        return "ID: $deviceId MAC: $btAddress"
    }

    /**
     * Makes a new random key and builds both AES ciphers from it; the decryption cipher takes the
     * IV reported by the encryption cipher. version starts zeroed, takes valid three-byte data,
     * and gets -1 in byte 0 when there is no device id.
     */
    init {
        bluetoothDevice = device
        this.deviceId = deviceId
        sharedKey = CryptoUtils.generateRandomByteArray(32)
        aesEncryptionCipher = CryptoUtils.getAesEncryptionCipher(sharedKey, iv)
        aesDecryptionCipher = CryptoUtils.getAesDecryptionCipher(sharedKey, aesEncryptionCipher.iv)
        version = byteArrayOf(0, 0, 0)

        if (versionData != null) {
            setVersion(versionData)
        }
        if (deviceId == null) {
            version[0] = -1
        }
    }


    /**
     * Pre-increments and then takes the remainder, giving 1, 2, 3, 4, 0, 1 and so on; only five
     * ids exist, and replies are matched against them.
     */
    private fun getNextCmdId(): Int {
        return ++this.currentId % 5
    }
}
