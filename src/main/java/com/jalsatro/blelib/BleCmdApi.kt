/*
 * Builds outgoing payloads for BTLEDevice, namely the public-key request and the run_command JSON,
 * and provides gzip helpers; BtResponse uses ungzip on decrypted V2 replies.
 */
package com.jalsatro.blelib

import com.jalsatro.blelib.api.ContentType
import com.jalsatro.blelib.api.GattMessage
import com.jalsatro.blelib.api.GattMessageV2
import com.jalsatro.blelib.api.RequestCode

import java.io.ByteArrayOutputStream
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

import org.json.JSONObject

/**
 * Neither compressed nor encrypted; fetchPublicKey sends it before any key has been shared.
 */
fun getPullPublicKeyCmd(messageId: Int, packetSize: Int): GattMessage {
    return GattMessageV2.Builder(messageId)
        .setCompressed(false)
        .setData(RequestCode.FETCH_PUB_KEY.value)
        .setContentType(ContentType.REQUEST_CODE)
        .build(packetSize)
}

fun getMessageJson(btCommand: BtCommand): JSONObject {
    return JSONObject().apply {
        put("command_type", "run_command")
        put("msg_id", btCommand.msgId)
        put("canvas_command", btCommand.command)
    }
}

fun gzip(content: ByteArray): ByteArray {
    val bos = ByteArrayOutputStream()
    // use closes the gzip stream, which writes its trailer, before the bytes are taken from bos.
    GZIPOutputStream(bos).buffered().use { it.write(content) }
    return bos.toByteArray()
}

fun ungzip(content: ByteArray): ByteArray =
    GZIPInputStream(content.inputStream()).buffered().use {
        it.readBytes()
    }
