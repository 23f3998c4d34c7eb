package com.jalsatro.vleprovisioning

import android.bluetooth.BluetoothManager
import android.content.Context
import com.jalsatro.blelib.BLEListener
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
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BleCanvasTest {
    @Test
    fun scanEmitsEachBleCanvasOnce() {
        val world = AppWorld()
        world.scanBle()
        // Three more seconds of clock, so any repeated scan event would have arrived before the
        // check.
        DartSide.waitUntil(3_000) { false }
        // Events read serial|version|ble and are sorted, so the order of discovery doesn't matter.
        assertEquals(listOf("VLE-1001|1.2.3|ble", "VLE-1002|2.0.1|ble"), world.dart.events.map { it.toString() }.sorted())
    }

    @Test
    fun partInfoComesFromTheCanvas() {
        val world = AppWorld()
        world.scanBle()
        // The part info comes back as a JSON string, not as a map.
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
        // VLE-1002 with the expired challenge fails at authentication; the 401 is carried in the
        // message.
        assertEquals(Reply.Error("COULD_NOT_CONNECT", "Could not authenticate - code: 401", "FAILURE"),
            world.call("vle_provisioning_send_identify_cmd", ble("VLE-1002", EXPIRED)))
        // An unknown action passes the argument checks, so the refusal comes from the canvas.
        assertEquals(Reply.Error("REMOTE_ERROR", "Unknown command: dance", "FAILURE"),
            world.call("vle_provisioning_send_demo_cmd", ble("VLE-1001", args = mapOf("demo_cmd_action" to "dance"))))
    }

    @Test
    fun commandsSentBackToBackRunOneAtATimeInOrder() {
        val world = AppWorld()
        world.scanBle()
        // A command of another caller of the manager runs first; its result matches none of these.
        BTLEManager.getInstance(RuntimeEnvironment.getApplication()).addUserCommand(BtCommand("VLE-1001", "identify", challenge = AppWorld.VALID))
        val first = world.send("vle_provisioning_send_demo_cmd",
            ble("VLE-1001", args = mapOf("demo_cmd_action" to "set_brightness", "demo_cmd_args" to listOf("80", "fast"))))
        val second = world.send("vle_provisioning_send_provision_cmd",
            ble("VLE-1001", args = "{\"provisioningURL\":\"api.example\",\"timeZone\":\"UTC\"}"))
        val third = world.send("vle_provisioning_turn_ap_on", ble("VLE-1001"))
        // The commands run in order, so once the third has its reply the first two have theirs.
        DartSide.waitUntil(60_000) { third.get() != Reply.NoReply }
        assertTrue((first.get() as Reply.Success).value.toString().contains("Ran set_brightness:=80|fast"))
        assertEquals(listOf(Reply.Success(true), Reply.Success(true)), listOf(second.get(), third.get()))
        val canvas = world.canvas("VLE-1001")
        // Each received line is cut before ":={" to leave the command and its arguments. Demo
        // arguments are joined with '|' after ":=", and turning the access point on becomes
        // set_ap_mode:=1.
        assertEquals(listOf("identify", "set_brightness:=80|fast", "reprovision", "set_ap_mode:=1"), canvas.received.map { it.substringBefore(":={") })
        assertTrue(canvas.apOn)
        // The bare host sent in provisioningURL reaches the canvas expanded into a full https URL
        // with a %s slot.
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
            override fun onCanvasAddedOrUpdated(address: String, deviceId: String, signalStrength: Int, version: ByteArray, flags: ByteArray?, publicKey: String?) {}
            override fun onCanvasRemoved(deviceId: String) {}
            override fun onCommandAdded(command: BtCommand) {}
            override fun onCommandResult(command: BtCommand) { synchronized(results) { results += command } }
            override fun onSignalStrengthUpdated(deviceId: String, signalStrength: Int, version: ByteArray, flags: ByteArray?) {}
        }
        manager.setBleListener(dispatcher)
        manager.setChallenge("VLE-1001", AppWorld.VALID)
        assertEquals(AppWorld.VALID, manager.getChallenge("VLE-1001"))
        assertEquals(2000000000, BTLEManager.getChallengeExpiryTs(AppWorld.VALID))
        // With no number in the challenge, or no JSON at all, the expiry is 0.
        assertEquals(0, BTLEManager.getChallengeExpiryTs("{\"challenge\":\"no-expiry\"}"))
        assertEquals(0, BTLEManager.getChallengeExpiryTs("not json"))

        // Taken with the stored challenge; the second is cancelled while it waits in the queue.
        val identify = BtCommand("VLE-1001", "identify")
        val cancelled = BtCommand("VLE-1001", "get_part_info")
        manager.addUserCommand(identify)
        manager.addUserCommand(cancelled)
        // Waits until identify is running or done, so that the second command is still queued when
        // it is cancelled.
        DartSide.waitUntil(1_000) { identify.status == BtCommand.Status.IN_PROGRESS || synchronized(results) { results.isNotEmpty() } }
        manager.cancelUserCommand(cancelled.msgId)
        DartSide.waitUntil(30_000) { synchronized(results) { results.isNotEmpty() } }
        // Two more seconds, so a late result for the cancelled command would show up in results.
        DartSide.waitUntil(2_000) { false }
        assertEquals(AppWorld.VALID, identify.challenge)
        assertEquals("Showing identify screen", identify.response)
        // Only identify is reported: cancelling a queued command produces no result.
        assertEquals(listOf(identify), synchronized(results) { results.toList() })

        manager.disconnect("VLE-1001")
        manager.addUserCommand(BtCommand("VLE-1001", "identify"))
        // After the disconnect, the new command gives no result within three seconds of clock, so
        // results stays at one.
        DartSide.waitUntil(3_000) { false }
        assertEquals(1, results.size)
    }

    @Test
    fun managerReportsACommandOnceWhenStoppedOrCancelledWhileItRuns() {
        val world = AppWorld()
        world.scanBle()
        val app = RuntimeEnvironment.getApplication()
        val manager = BTLEManager.getInstance(app)
        // A synchronized list, since the command thread adds to it while the test thread reads it.
        val results = java.util.Collections.synchronizedList(mutableListOf<BtCommand>())
        manager.setBleListener(object : BLEListener {
            override fun checkPermissionsAndBtLocationEnabled(scanning: Boolean) {}
            // The command thread calls this once the running command has fetched the canvas's key.
            override fun onCanvasAddedOrUpdated(address: String, deviceId: String, signalStrength: Int, version: ByteArray, flags: ByteArray?, publicKey: String?) {
                // Only on the command thread, mid-command: it stops the scan, then holds that
                // thread for half a real second.
                if (Thread.currentThread().name == "Command Thread") manager.stopScan().also { Thread.sleep(500) }
            }
            override fun onCanvasRemoved(deviceId: String) {}
            override fun onCommandAdded(command: BtCommand) {}
            override fun onCommandResult(command: BtCommand) { results += command }
            override fun onSignalStrengthUpdated(deviceId: String, signalStrength: Int, version: ByteArray, flags: ByteArray?) {}
        })

        // Stopped while it runs: reported once, although it still ends on the canvas.
        val stopped = BtCommand("VLE-1001", "identify", challenge = AppWorld.VALID)
        manager.addUserCommand(stopped)
        // The stopped scan doesn't stop the command, which still ends with SUCCESS.
        DartSide.waitUntil(60_000) { stopped.status == BtCommand.Status.SUCCESS }
        DartSide.waitUntil(1_000) { false }
        assertEquals(listOf(stopped), results.toList())

        // Cancelled while it waits for a canvas that no longer answers connections: reported once, as cancelled.
        results.clear()
        val adapter = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        // The interceptor takes every GATT connection to this device and answers none of them, so
        // a command for it hangs while connecting.
        shadowOf(adapter.getRemoteDevice("00:11:22:33:44:02")).setGattConnectionInterceptor { }
        val cancelled = BtCommand("VLE-1002", "identify", challenge = AppWorld.VALID)
        manager.addUserCommand(cancelled)
        // The command thread sets the address as it takes the command up, then connects.
        DartSide.waitUntil(30_000) { cancelled.address != null }
        DartSide.waitUntil(500) { false }
        manager.cancelUserCommand(cancelled.msgId)
        // Up to two minutes of clock for the stuck connection to give way to the cancellation.
        DartSide.waitUntil(120_000) { results.isNotEmpty() }
        DartSide.waitUntil(1_000) { false }
        assertEquals(listOf(cancelled), results.toList())
        // Reported once, with CANCELED as its status.
        assertEquals(BtCommand.Status.CANCELED, cancelled.status)
    }
}
