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
import org.robolectric.RuntimeEnvironment
import com.jalsatro.standin.StandIns
import java.io.File
import java.util.concurrent.atomic.AtomicReference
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
        StandIns.install(RuntimeEnvironment.getApplication(), File(System.getProperty("canvases", "stubs/canvases.json")))
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        val dart = DartSide(activity.get().flutterEngine.dartExecutor)
        dart.listen(VleProvisioningContract.EVENT_CHANNEL_NAME) { println("event: ${show(it)}") }
        val pending = mutableListOf<AtomicReference<Reply>>()
        System.`in`.bufferedReader().lineSequence()
            .map { it.trim() }
            .filter { it.isNotEmpty() && !it.startsWith("#") }
            .forEach { line ->
                // A line starting with '&' is sent without waiting; its reply is printed when it comes.
                val background = line.startsWith("&")
                // "wait <ms>" lets the app's clock run on, for events to arrive.
                if (line.startsWith("wait ")) {
                    println("> $line")
                    DartSide.waitUntil(line.removePrefix("wait ").trim().toLong()) { false }
                    return@forEach
                }
                val parts = line.removePrefix("&").trim().split(Regex("\\s+"), limit = 3)
                println("> $line")
                if (parts.size < 2) {
                    println("  usage: [&] <channel> <method> [<JSON arguments>]")
                    return@forEach
                }
                val arguments = parts.getOrNull(2)?.let { gson.fromJson(it, Any::class.java) }
                if (background) {
                    pending += dart.send(parts[0], parts[1], arguments) { println("  reply to ${parts[1]}: ${show(it)}") }
                } else {
                    println("  " + show(dart.call(parts[0], parts[1], arguments)))
                }
            }
        // Replies and events that are still on their way arrive before the activity goes.
        DartSide.waitUntil(60_000) { pending.all { it.get() != Reply.NoReply } }
        DartSide.waitUntil(SETTLE_MS) { false }
        // Debug images that toggle_debug_mode true had the orchestration write (they go with the run).
        File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "orchestration_debug_images").list()
            ?.sorted()?.let { println("debug images written: ${it.joinToString()}") }
        activity.pause().stop().destroy()
    }

    private fun show(reply: Reply): String = when (reply) {
        is Reply.Success -> "success: ${show(reply.value)}"
        is Reply.Error -> "error: code=${reply.code} message=${reply.message} details=${show(reply.details)}"
        Reply.NotImplemented -> "not implemented"
        Reply.NoReply -> "no reply"
    }

    private fun show(value: Any?): String = if (value is String) value else gson.toJson(value)

    companion object {
        private const val SETTLE_MS = 3_000L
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
