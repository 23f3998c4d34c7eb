package com.jalsatro.vleprovisioning

import com.jalsatro.blelib.BTLEManager
import com.jalsatro.blelib.BtCommand
import com.jalsatro.provisioning.example.DartSide
import com.jalsatro.provisioning.example.Reply
import com.jalsatro.vleprovisioning.AppWorld.Companion.EXPIRED
import com.jalsatro.vleprovisioning.AppWorld.Companion.ble
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BleCanvasTest {
    @Test
    fun scanEmitsEachBleCanvasOnce() {
        val world = AppWorld()
        world.scanBle()
        DartSide.waitUntil(3_000) { false }
        assertEquals(listOf("VLE-1001|1.2.3|ble", "VLE-1002|2.0.1|ble"), world.dart.events.map { it.toString() }.sorted())
    }

    @Test
    fun partInfoComesFromTheCanvas() {
        val world = AppWorld()
        world.scanBle()
        assertEquals(Reply.Success("{\"part_number\":\"PN-3200\",\"model\":\"V3\"}"),
            world.call("vle_provisioning_get_canvas_part_info", ble("VLE-1001")))
    }

    @Test
    fun errorRepliesForBadCallsAndRefusals() {
        val world = AppWorld()
        world.scanBle()
        assertEquals(Reply.Error("400", "Serial number is not valid.", "Please specify a valid serial number when sending a demo command"),
            world.call("vle_provisioning_send_identify_cmd", ble(null)))
        assertEquals("Challenge is not valid.",
            (world.call("vle_provisioning_send_identify_cmd", ble("VLE-1001", challenge = null)) as Reply.Error).message)
        assertEquals("Demo command is not valid.",
            (world.call("vle_provisioning_send_demo_cmd", ble("VLE-1001", args = mapOf<String, Any>())) as Reply.Error).message)
        assertEquals(Reply.Error("COULD_NOT_CONNECT", "Could not authenticate - code: 401", "FAILURE"),
            world.call("vle_provisioning_send_identify_cmd", ble("VLE-1002", EXPIRED)))
        assertEquals(Reply.Error("REMOTE_ERROR", "Unknown command: dance", "FAILURE"),
            world.call("vle_provisioning_send_demo_cmd", ble("VLE-1001", args = mapOf("demo_cmd_action" to "dance"))))
    }

    @Test
    fun commandsSentBackToBackRunOneAtATimeInOrder() {
        val world = AppWorld()
        world.scanBle()
        val first = world.send("vle_provisioning_send_demo_cmd",
            ble("VLE-1001", args = mapOf("demo_cmd_action" to "set_brightness", "demo_cmd_args" to listOf("80", "fast"))))
        val second = world.send("vle_provisioning_send_provision_cmd",
            ble("VLE-1001", args = "{\"provisioningURL\":\"api.example\",\"timeZone\":\"UTC\"}"))
        val third = world.send("vle_provisioning_turn_ap_on", ble("VLE-1001"))
        DartSide.waitUntil(60_000) { third.get() != Reply.NoReply }
        assertTrue((first.get() as Reply.Success).value.toString().contains("Ran set_brightness:=80|fast"))
        assertEquals(listOf(Reply.Success(true), Reply.Success(true)), listOf(second.get(), third.get()))
        val canvas = world.canvas("VLE-1001")
        assertEquals(listOf("set_brightness:=80|fast", "reprovision", "set_ap_mode:=1"), canvas.received.map { it.substringBefore(":={") })
        assertTrue(canvas.apOn)
        assertTrue(canvas.provisioning!!.contains("\"provisioningURL\":\"https://api.example/crm/v1/players/%s\""))
    }

    @Test
    fun managerKeepsChallengesCancelsQueuedCommandsAndDisconnects() {
        val world = AppWorld()
        world.scanBle()
        val manager = BTLEManager.getInstance(RuntimeEnvironment.getApplication())
        val results = mutableListOf<BtCommand>()
        val dispatcher = object : com.jalsatro.blelib.BLEListener {
            override fun checkPermissionsAndBtLocationEnabled(scanning: Boolean) {}
            override fun onCanvasAddedOrUpdated(playlistId: String, canvasId: String, revision: Int, previewHash: ByteArray, previewImage: ByteArray?, deviceId: String?) {}
            override fun onCanvasRemoved(canvasId: String) {}
            override fun onCommandAdded(command: BtCommand) {}
            override fun onCommandResult(command: BtCommand) { synchronized(results) { results += command } }
            override fun onSignalStrengthUpdated(id: String, rssi: Int, serial: ByteArray, mac: ByteArray?) {}
        }
        manager.setBleListener(dispatcher)
        manager.setChallenge("VLE-1001", AppWorld.VALID)
        assertEquals(AppWorld.VALID, manager.getChallenge("VLE-1001"))
        assertEquals(2000000000, BTLEManager.getChallengeExpiryTs(AppWorld.VALID))
        assertEquals(0, BTLEManager.getChallengeExpiryTs("{\"challenge\":\"no-expiry\"}"))
        assertEquals(0, BTLEManager.getChallengeExpiryTs("not json"))

        // Taken with the stored challenge; the second is cancelled while it waits in the queue.
        val identify = BtCommand("VLE-1001", "identify")
        val cancelled = BtCommand("VLE-1001", "get_part_info")
        manager.addUserCommand(identify)
        manager.addUserCommand(cancelled)
        DartSide.waitUntil(1_000) { identify.status == BtCommand.Status.IN_PROGRESS || synchronized(results) { results.isNotEmpty() } }
        manager.cancelUserCommand(cancelled.msgId)
        DartSide.waitUntil(30_000) { synchronized(results) { results.isNotEmpty() } }
        DartSide.waitUntil(2_000) { false }
        assertEquals(AppWorld.VALID, identify.challenge)
        assertEquals("Showing identify screen", identify.response)
        assertEquals(listOf(identify), synchronized(results) { results.toList() })

        manager.disconnect("VLE-1001")
        manager.addUserCommand(BtCommand("VLE-1001", "identify"))
        DartSide.waitUntil(3_000) { false }
        assertEquals(1, results.size)
    }
}
