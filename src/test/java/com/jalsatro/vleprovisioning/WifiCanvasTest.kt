package com.jalsatro.vleprovisioning

import com.jalsatro.provisioning.example.DartSide
import com.jalsatro.provisioning.example.Reply
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WifiCanvasTest {
    /**
     * These arguments address one canvas by its serial over Wi-Fi.
     */
    private fun wifi(serial: String) = mapOf("canvas_serial" to serial, "connection_type" to "wifi")

    @Test
    fun partInfoComesFromTheCanvasServer() {
        val world = AppWorld()
        assertEquals(Reply.Success("{\"part_number\":\"PN-5500\",\"model\":\"V5\"}"),
            world.call("vle_provisioning_get_canvas_part_info", wifi("VLE-2001")))
        // The phone does not find the network of a canvas out of range.
        assertEquals(Reply.Error("800", "COULD_NOT_CONNECT", "Connection to canvas failed"),
            world.call("vle_provisioning_send_identify_cmd", wifi("VLE-2002")))
    }

    @Test
    fun wifiScanEmitsTheCanvasesInRange() {
        val world = AppWorld()
        world.call("vle_provisioning_start_ble_scan", mapOf("args" to true))
        DartSide.waitUntil(5_000) { "VLE-2001|undefined|wifi" in world.dart.events }
        // A condition that never holds lets this wait run its full time, so any duplicate or extra
        // Wi-Fi event can arrive before the exact list below is checked.
        DartSide.waitUntil(2_000) { false }
        assertEquals(listOf("VLE-2001|undefined|wifi"), world.dart.events.filter { it.toString().endsWith("wifi") })
        world.call("vle_provisioning_stop_ble_scan")
    }

    @Test
    fun apOnIsRefusedOverWifi() {
        val world = AppWorld()
        assertEquals(Reply.Error("400", "Command Not Supported for Connection Type.", "Turning on AP Mode is not supported for Wifi Canvases."),
            world.call("vle_provisioning_turn_ap_on", wifi("VLE-2001")))
        // The app refuses this itself, so the canvas records no command at all.
        assertTrue(world.canvas("VLE-2001").received.isEmpty())
    }
}
