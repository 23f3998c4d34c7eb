// Stand-in for a canvas (a digital picture frame, a device): its state, read from the canvases file,
// and the commands it runs on it. BleCanvas and CanvasServer carry it over Bluetooth LE and Wi-Fi.
package com.jalsatro.standin

import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/** One canvas's answer to a command. */
data class CanvasReply(val responseCode: String, val message: String, val messageJson: JSONObject? = null) {
    val failed get() = responseCode == StandInCanvas.ERROR
}

class StandInCanvas(json: JSONObject) {
    val serial: String = json.getString("serial")
    val transport: String = json.getString("transport")
    val version: ByteArray = json.getJSONArray("version").let { v -> ByteArray(v.length()) { v.getInt(it).toByte() } }
    val partNumber: String = json.getString("part_number")
    val model: String = json.getString("model")
    val networks: JSONArray = json.optJSONArray("networks") ?: JSONArray()
    private val demoCommands: List<String> = json.optJSONArray("demo_commands")
        ?.let { list -> List(list.length()) { list.getString(it) } }.orEmpty()
    /** The phone does not find the network of a Wi-Fi canvas out of range. */
    val inRange: Boolean = json.optBoolean("in_range", true)

    @Volatile var apOn = false
    @Volatile var provisioning: String? = null
    val received: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    /** Runs [command] on this canvas's state. */
    fun run(command: String): CanvasReply {
        received.add(command)
        val name = command.substringBefore(":=")
        val argument = command.substringAfter(":=", "")
        return when {
            command == "identify" -> CanvasReply(SUCCESS, "Showing identify screen")
            command == "ssid_scan" -> CanvasReply(SUCCESS, "Available networks:\n" +
                List(networks.length()) { networks.getJSONObject(it).optString("ssid") }.joinToString("\n"))
            command == "ssid_scan_json" -> CanvasReply(SUCCESS, "Networks", JSONObject().put("networks", networks))
            command == "get_part_info" ->
                CanvasReply(SUCCESS, "Part info", JSONObject().put("part_number", partNumber).put("model", model))
            name == "set_ap_mode" && (argument == "1" || argument == "0") -> {
                apOn = argument == "1"
                CanvasReply(SUCCESS, "AP mode ${if (apOn) "on" else "off"}")
            }
            name == "reprovision" && argument.isNotEmpty() -> {
                provisioning = argument
                CanvasReply(SUCCESS, "Provisioning saved")
            }
            name in demoCommands -> CanvasReply(SUCCESS, "Ran $command")
            else -> CanvasReply(ERROR, "Unknown command: $command",
                JSONObject().put("error_msg", "Unknown command: $command").put("error_type", "UNKNOWN_COMMAND"))
        }
    }

    companion object {
        const val SUCCESS = "SUCCESS"
        const val ERROR = "ERROR"

        /** The canvases file: a JSON list of canvases (see stubs/canvases.json). */
        fun load(file: File): List<StandInCanvas> =
            JSONArray(file.readText()).let { list -> List(list.length()) { StandInCanvas(list.getJSONObject(it)) } }
    }
}
