package com.jalsatro.vleprovisioning

import com.jalsatro.blelib.BTLEManager
import com.jalsatro.provisioning.app.MainActivity
import com.jalsatro.provisioning.example.DartSide
import com.jalsatro.provisioning.example.Reply
import com.jalsatro.standin.StandInCanvas
import com.jalsatro.standin.StandIns
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import java.io.File

/** The app started as the example starts it, over the stand-in canvases of stubs/canvases.json. */
class AppWorld {
    val canvases: List<StandInCanvas>
    val dart: DartSide

    init {
        // BTLEManager is a process-wide singleton; each test's app gets its own.
        BTLEManager::class.java.getDeclaredField("singleton").apply { isAccessible = true }.set(null, null)
        canvases = StandIns.install(RuntimeEnvironment.getApplication(), File("stubs/canvases.json"))
        dart = DartSide(Robolectric.buildActivity(MainActivity::class.java).setup().get().flutterEngine.dartExecutor)
        dart.listen(VleProvisioningContract.EVENT_CHANNEL_NAME)
    }

    fun canvas(serial: String) = canvases.single { it.serial == serial }

    fun call(method: String, arguments: Any? = null): Reply =
        dart.call(VleProvisioningContract.METHOD_CHANNEL_NAME, method, arguments)

    fun send(method: String, arguments: Any? = null) =
        dart.send(VleProvisioningContract.METHOD_CHANNEL_NAME, method, arguments)

    /** Starts the scan and waits until the BLE canvases have been seen. */
    fun scanBle() {
        call("vle_provisioning_start_ble_scan", mapOf("args" to false))
        DartSide.waitUntil(10_000) { dart.events.size >= 2 }
    }

    companion object {
        /**
         * The tests read 2000000000 as VALID's expiry; EXPIRED is refused by the canvas with code
         * 401.
         */
        const val VALID = "{\"challenge\":\"2000000000_token\"}"
        const val EXPIRED = "{\"challenge\":\"100_token\"}"

        /**
         * A null serial, challenge or args leaves its key out of the map entirely, which is how
         * the tests provoke the missing-argument errors.
         */
        fun ble(serial: String?, challenge: String? = VALID, args: Any? = null) = listOfNotNull(
            serial?.let { "canvas_serial" to it }, challenge?.let { "challenge_raw_json" to it },
            "connection_type" to "ble", args?.let { "args" to it }).toMap()
    }
}
