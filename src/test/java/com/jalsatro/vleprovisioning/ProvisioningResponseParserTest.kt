/*
 * Runs ProvisioningResponseParser on fixed inputs, with no canvas or network. One test sends
 * status codes and bodies for each command through processWifiNetworkResponse. The other checks
 * how a network list is filtered and how a provisioning payload is rewritten into a canvas
 * command.
 */
package com.jalsatro.vleprovisioning

import com.jalsatro.vleprovisioning.models.NetworkItem
import com.jalsatro.vleprovisioning.models.WifiCommand
import com.jalsatro.vleprovisioning.models.WifiError
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProvisioningResponseParserTest {
    @Test
    fun processWifiNetworkResponseRules() {
        val parser = ProvisioningResponseParser()
        // Only the method name, status code and body vary between cases; the other WifiCommand
        // fields stay fixed.
        fun process(method: String, code: Int, body: String?) =
            parser.processWifiNetworkResponse(WifiCommand("S1", "m1", method, "cmd"), VleNetworkApi.VleNetworkResponse(code, body))

        val identify = process("vle_provisioning_send_identify_cmd", 204, null)
        assertEquals(true, identify.response)
        assertNull(identify.error)

        // Code 0 counts as success for the provision command and is reported as 200, but the same
        // 0 for turn_ap_off becomes an error with code "0".
        val provision = process("vle_provisioning_send_provision_cmd", 0, null)
        assertEquals(true, provision.response)
        assertEquals(200, provision.responseCode)
        assertEquals(WifiError("0", null, null), process("vle_provisioning_turn_ap_off", 0, null).error)

        // A status outside 2xx becomes the error code, and the raw body becomes both the message
        // and the type.
        assertEquals(WifiError("503", "busy", "busy"), process("vle_provisioning_send_demo_cmd", 503, "busy").error)

        // A 200 can still fail: response_code ERROR in the first desc entry gives no response and
        // an error built from message_json.
        val refused = process("vle_provisioning_send_demo_cmd", 200,
            "{\"desc\":[{\"params\":{\"response_code\":\"ERROR\",\"message_json\":{\"error_msg\":\"No such\",\"error_type\":\"UNKNOWN\"}}}]}")
        assertNull(refused.response)
        assertEquals(WifiError("ERROR", "No such", "UNKNOWN"), refused.error)
    }

    @Test
    fun networkFilterAndProvisioningPayloadRewrite() {
        val parser = ProvisioningResponseParser()
        // Only Home is kept. Near at -20 and Far at -100 differ from Home only in signal, so they
        // fall outside the accepted range, and the entries with a blank SSID or no security_type
        // are dropped.
        val networks = "{\"networks\":[{\"ssid\":\"Home\",\"security_type\":\"WPA2\",\"signal_strength\":-45}," +
            "{\"ssid\":\"Near\",\"security_type\":\"WPA2\",\"signal_strength\":-20}," +
            "{\"ssid\":\"Far\",\"security_type\":\"WPA2\",\"signal_strength\":-100}," +
            "{\"ssid\":\"\",\"security_type\":\"WPA2\",\"signal_strength\":-50}," +
            "{\"ssid\":\"NoSecurity\",\"signal_strength\":-50}]}"
        assertEquals(listOf(NetworkItem("WPA2", -45, "Home")), parser.modifyNetworkResponse(networks))
        assertEquals(emptyList<NetworkItem>(), parser.modifyNetworkResponse("UNSPECIFIED"))

        // The bare host gains https and the players path, the device time zone and a setup SSID
        // are added, and a payload without provisioningURL is refused.
        val payload = parser.modifyProvisioningPayload("{\"provisioningURL\":\"api.example\",\"networkConfig\":{}}")
        assertTrue(payload.startsWith("reprovision:="))
        val json = JSONObject(payload.removePrefix("reprovision:="))
        assertEquals("https://api.example/crm/v1/players/%s", json.getString("provisioningURL"))
        assertEquals(java.util.TimeZone.getDefault().id, json.getString("timeZone"))
        assertEquals("canvas-setup", json.getJSONObject("networkConfig").getString("ssid"))
        assertThrows(IllegalArgumentException::class.java) { parser.modifyProvisioningPayload("{\"name\":\"Hall\"}") }
    }
}
