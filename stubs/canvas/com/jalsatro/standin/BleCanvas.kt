// Stand-in for a canvas's Bluetooth LE side (a device), on Robolectric's Bluetooth shadows: it
// advertises, serves BTLEManager's service and answers the V2 exchange (public key, AES key,
// challenge, command) with the project's own GattMessageV2 classes, from its own thread.
package com.jalsatro.standin

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.Handler
import android.os.Looper
import com.jalsatro.blelib.BTLEManager
import com.jalsatro.blelib.CryptoUtils
import com.jalsatro.blelib.api.ContentType
import com.jalsatro.blelib.api.GattMessageV2
import com.jalsatro.blelib.api.GattMessagePacketV2
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.KeyPairGenerator
import java.util.concurrent.Executors
import javax.crypto.Cipher

class BleCanvas(private val canvas: StandInCanvas, private val address: String) {
    private val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
    private val thread = Executors.newSingleThreadExecutor()
    private var gatt: BluetoothGatt? = null
    private var aesKey: ByteArray? = null
    private var receiving: GattMessageV2? = null
    private val iv = ByteArray(16)

    private val broadcast = BluetoothGattCharacteristic(BTLEManager.BROADCAST_CHARACTERISTIC_UUID_V2,
        BluetoothGattCharacteristic.PROPERTY_READ or BluetoothGattCharacteristic.PROPERTY_NOTIFY,
        BluetoothGattCharacteristic.PERMISSION_READ)

    // Every packet the app writes arrives through setValue.
    private val request = object : BluetoothGattCharacteristic(BTLEManager.REQUEST_CHARACTERISTIC_UUID_V2,
        BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE) {
        override fun setValue(value: ByteArray?): Boolean {
            value?.let { onPacket(it) }
            return super.setValue(value)
        }
    }

    /** Advertises through the phone's scanner and serves each new GATT connection. */
    fun advertise(adapter: BluetoothAdapter) {
        val device = adapter.getRemoteDevice(address)
        shadowOf(device).setGattConnectionInterceptor { newGatt ->
            gatt = newGatt
            receiving = null
            aesKey = null
            val service = BluetoothGattService(BTLEManager.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY)
            service.addCharacteristic(broadcast)
            service.addCharacteristic(request)
            shadowOf(newGatt).addDiscoverableService(service)
            shadowOf(newGatt).allowCharacteristicNotification(broadcast)
        }
        val result = ScanResult(device, ScanRecord.parseFromBytes(advertisement()), -50, 0)
        val scanner = shadowOf(adapter.bluetoothLeScanner)
        // The shadow hands a stored result to each scan as it starts; after that the canvas keeps
        // advertising once a second of the app's clock, as a real one does.
        scanner.addScanResult(result)
        val main = Handler(Looper.getMainLooper())
        main.postDelayed(object : Runnable {
            override fun run() {
                scanner.activeScans.map { it.scanCallback() }.distinct()
                    .forEach { it?.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result) }
                main.postDelayed(this, ADVERTISING_INTERVAL_MS)
            }
        }, ADVERTISING_INTERVAL_MS)
    }

    // Flags, the 128-bit service UUID, service data 0x4FAA with the version bytes, the serial as name.
    private fun advertisement(): ByteArray {
        val uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
            .putLong(BTLEManager.SERVICE_UUID.leastSignificantBits).putLong(BTLEManager.SERVICE_UUID.mostSignificantBits).array()
        val name = canvas.serial.toByteArray()
        return byteArrayOf(2, 0x01, 0x06) +
            byteArrayOf(17, 0x07) + uuid +
            byteArrayOf((3 + canvas.version.size).toByte(), 0x16, 0xAA.toByte(), 0x4F) + canvas.version +
            byteArrayOf((1 + name.size).toByte(), 0x09) + name
    }

    private fun onPacket(bytes: ByteArray) {
        val packet = GattMessagePacketV2(bytes)
        val message = if (packet.first) {
            val cipher = if (packet.contentType == ContentType.AES_KEY) rsa(Cipher.DECRYPT_MODE) else aes(Cipher.DECRYPT_MODE)
            GattMessageV2(packet, cipher).also { receiving = it }
        } else {
            receiving?.also { it.write(packet) } ?: return
        }
        if (message.complete()) {
            receiving = null
            thread.execute { answer(message) }
        }
    }

    private fun answer(request: GattMessageV2) {
        val reply = GattMessageV2.Builder(request.id)
        when (request.contentType) {
            ContentType.REQUEST_CODE -> reply.setData(keys.public.encoded).setContentType(ContentType.PUBLIC_RSA_KEY)
            ContentType.AES_KEY -> {
                aesKey = request.readAsByteArray()
                reply.setData(200)
            }
            ContentType.CHALLENGE -> {
                val expiry = BTLEManager.getChallengeExpiryTs(request.readAsString())
                reply.setData(if (expiry > System.currentTimeMillis() / 1000) 200 else 401)
            }
            ContentType.JSON -> {
                val result = canvas.run(request.readAsJson().getString("canvas_command"))
                val params = JSONObject().put("response_code", result.responseCode).put("message", result.message)
                result.messageJson?.let { params.put("message_json", it) }
                reply.setData(JSONObject().put("device_id", canvas.serial)
                    .put("command_status", JSONArray().put(JSONObject().put("params", params))))
                    .setCompressed(true).setCrypto(aes(Cipher.ENCRYPT_MODE))
            }
            else -> reply.setData(400)
        }
        send(reply.build(MTU))
    }

    // Each packet is set on the broadcast characteristic and notified; the app reads it at once.
    private fun send(message: GattMessageV2) {
        val gatt = gatt ?: return
        val callback = shadowOf(gatt).gattCallback
        while (true) {
            val packet = message.getNextPacket(MTU) ?: break
            broadcast.setValue(packet.bytes)
            @Suppress("DEPRECATION")
            callback.onCharacteristicChanged(gatt, broadcast)
        }
    }

    private fun rsa(mode: Int) = Cipher.getInstance(CryptoUtils.RSA_ENCRYPTION_ALGORITHM).apply { init(mode, keys.private) }

    private fun aes(mode: Int): Cipher? = aesKey?.let {
        if (mode == Cipher.ENCRYPT_MODE) CryptoUtils.getAesEncryptionCipher(it, iv) else CryptoUtils.getAesDecryptionCipher(it, iv)
    }

    companion object {
        private const val MTU = 515
        private const val ADVERTISING_INTERVAL_MS = 1000L
    }
}
