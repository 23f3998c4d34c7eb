/*
 * Turns a scan record's advertised name into a device id, and converts an Int to and from four
 * big-endian bytes, the length-header format the packet classes use.
 */
@file:JvmName("ExtensionsKt")

package com.jalsatro.blelib

import android.bluetooth.le.ScanRecord

/**
 * Returns null when the advertised name is exactly "QCOM-BTD", otherwise the name itself, which
 * may be null.
 */
fun ScanRecord.getDeviceId(): String? {
    val name = deviceName
    return if ("QCOM-BTD" == name) {
        null
    } else {
        deviceName
    }
}

fun Int.toByteArray(): ByteArray {
    val bytes = ByteArray(4)
    // toByte keeps only the low 8 bits despite the 0xFFFF mask; e.g. 300 gives [0, 0, 1, 44].
    bytes[3] = (this and 0xFFFF).toByte()
    bytes[2] = ((this ushr 8) and 0xFFFF).toByte()
    bytes[1] = ((this ushr 16) and 0xFFFF).toByte()
    bytes[0] = ((this ushr 24) and 0xFFFF).toByte()
    return bytes
}

/**
 * Needs offset + 4 bytes or throws ArrayIndexOutOfBoundsException; [0, 0, 1, 44] gives 300.
 */
fun ByteArray.toInt(offset: Int = 0): Int {
    var value = 0
    for (i in 0..3) {
        val shift = (4 - 1 - i) * 8
        value += (this[i+offset].toInt() and 0xFF) shl shift
    }
    return value
}
