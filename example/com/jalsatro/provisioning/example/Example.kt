package com.jalsatro.provisioning.example

import com.google.gson.GsonBuilder
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializer
import com.jalsatro.provisioning.app.MainActivity
import com.jalsatro.vleprovisioning.VleProvisioningContract
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import kotlin.system.exitProcess

/**
 * The example: under Robolectric it starts MainActivity, listens on the provisioning event channel
 * and runs the channel calls read from standard input, one a line:
 * `<channel> <method> [<JSON arguments>]`. It prints each reply and each event as it arrives.
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        val dart = DartSide(activity.get().flutterEngine.dartExecutor)
        dart.listen(VleProvisioningContract.EVENT_CHANNEL_NAME) { println("event: ${show(it)}") }
        System.`in`.bufferedReader().lineSequence()
            .map { it.trim() }
            .filter { it.isNotEmpty() && !it.startsWith("#") }
            .forEach { line ->
                val parts = line.split(Regex("\\s+"), limit = 3)
                if (parts.size < 2) {
                    println("> $line\n  usage: <channel> <method> [<JSON arguments>]")
                    return@forEach
                }
                val arguments = parts.getOrNull(2)?.let { gson.fromJson(it, Any::class.java) }
                println("> $line")
                when (val reply = dart.call(parts[0], parts[1], arguments)) {
                    is Reply.Success -> println("  success: ${show(reply.value)}")
                    is Reply.Error -> println("  error: code=${reply.code} message=${reply.message} details=${show(reply.details)}")
                    Reply.NotImplemented -> println("  not implemented")
                    Reply.NoReply -> println("  no reply")
                }
            }
        activity.pause().stop().destroy()
    }

    private fun show(value: Any?): String = if (value is String) value else gson.toJson(value)

    companion object {
        // Byte arrays (such as a PNG) are shown by their size.
        private val gson = GsonBuilder().disableHtmlEscaping()
            .registerTypeAdapter(ByteArray::class.java, JsonSerializer<ByteArray> { bytes, _, _ ->
                JsonPrimitive("<${bytes.size} bytes>")
            }).create()
    }
}

fun main() {
    val result = JUnitCore().run(Example::class.java)
    result.failures.forEach { System.err.println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
