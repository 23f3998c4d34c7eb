/*
 * Starts MainActivity under Robolectric and checks that its engine holds both plugins that
 * GeneratedPluginRegistrant adds. It then calls a debug toggle on each plugin's channel to show
 * that both handlers answer.
 */
package com.jalsatro.provisioning.app

import com.jalsatro.flutter_orchestration.FlutterOrchestrationPlugin
import com.jalsatro.provisioning.example.DartSide
import com.jalsatro.provisioning.example.Reply
import com.jalsatro.vleprovisioning.VleProvisioningPlugin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startsWithBothPluginsAnsweringTheirChannels() {
        val engine = Robolectric.buildActivity(MainActivity::class.java).setup().get().flutterEngine
        assertTrue(engine.plugins.has(VleProvisioningPlugin::class.java))
        assertTrue(engine.plugins.has(FlutterOrchestrationPlugin::class.java))

        val dart = DartSide(engine.dartExecutor)
        // Each toggle replies with the flag it was given; the provisioning one is sent on its BLE
        // communication channel.
        assertEquals(Reply.Success(true), dart.call("flutter_orchestration", "toggle_debug_mode", true))
        assertEquals(Reply.Success(true),
            dart.call("vle_provisioning/ble_communication", "vle_provisioning_toggle_platform_debug", true))
    }
}
