/*
 * Defines the channel names, method names and device command strings shared by the Flutter layer
 * and the native provisioning code, and translates between the last two. The two functions are
 * inverse lookups over the same eight pairs, and each returns its input unchanged when nothing
 * matches.
 */
package com.jalsatro.vleprovisioning

/**
 * Channel names and command identifiers shared with the Flutter layer.
 */
object VleProvisioningContract {
    const val EVENT_CHANNEL_NAME = "vle_provisioning/ble_search_event_stream"
    const val METHOD_CHANNEL_NAME = "vle_provisioning/ble_communication"
    /**
     * These are method names invoked on METHOD_CHANNEL_NAME. Only the eight from GET_SSIDS to
     * DEMO_COMMAND have a device command counterpart in the lookups below; the scan and debug
     * methods have none.
     */
    const val METHOD_CHANNEL_START_SCAN = "vle_provisioning_start_ble_scan"
    const val METHOD_CHANNEL_STOP_SCAN = "vle_provisioning_stop_ble_scan"
    const val METHOD_CHANNEL_REFRESH_SCAN = "vle_provisioning_refresh_ble_scan"
    const val METHOD_CHANNEL_TOGGLE_PLATFORM_DEBUG = "vle_provisioning_toggle_platform_debug"
    const val METHOD_CHANNEL_GET_SSIDS = "vle_provisioning_get_canvas_available_ssids"
    const val METHOD_CHANNEL_GET_NETWORKS = "vle_provisioning_get_canvas_available_networks"
    const val METHOD_CHANNEL_GET_PART_INFO = "vle_provisioning_get_canvas_part_info"
    const val METHOD_CHANNEL_PROVISIONING_CMD = "vle_provisioning_send_provision_cmd"
    const val METHOD_CHANNEL_AP_ON = "vle_provisioning_turn_ap_on"
    const val METHOD_CHANNEL_AP_OFF = "vle_provisioning_turn_ap_off"
    const val METHOD_CHANNEL_IDENTIFY = "vle_provisioning_send_identify_cmd"
    const val METHOD_CHANNEL_DEMO_COMMAND = "vle_provisioning_send_demo_cmd"

    /**
     * These are command strings for the device. The AP pair carries its argument inline after
     * ":=", so those commands are matched as whole strings.
     */
    private const val SCAN_SSID_CMD = "ssid_scan"
    const val SCAN_SSID_JSON_CMD = "ssid_scan_json"
    const val GET_PART_INFO_CMD = "get_part_info"
    const val REPROVISION_CMD = "reprovision"
    const val AP_ON_CMD = "set_ap_mode:=1"
    const val AP_OFF_CMD = "set_ap_mode:=0"
    private const val IDENTIFY_CMD = "identify"
    const val DEMO_CMD = "demo_cmd"

    const val CONNECTION_TYPE_BLE = "ble"
    const val CONNECTION_TYPE_WIFI = "wifi"

    const val SHOW_IDENTIFY_SCREEN_RESPONSE = "Showing identify screen"
    const val RESULT_SUCCESS = "SUCCESS"
    /**
     * This has the same text as the private SCAN_SSID_CMD and exposes that value outside this
     * object.
     */
    const val SSID_SCAN = "ssid_scan"

    /**
     * This is declared inside the object, so a caller needs VleProvisioningContract in scope, for
     * example through with, to use it as an extension. Example:
     * "set_ap_mode:=1".getFromDemoCommand() yields METHOD_CHANNEL_AP_ON, while "foo" comes back as
     * "foo".
     */
    fun String.getFromDemoCommand(): String {
        when (this) {
            SCAN_SSID_CMD -> return METHOD_CHANNEL_GET_SSIDS
            SCAN_SSID_JSON_CMD -> return METHOD_CHANNEL_GET_NETWORKS
            AP_ON_CMD -> return METHOD_CHANNEL_AP_ON
            AP_OFF_CMD -> return METHOD_CHANNEL_AP_OFF
            REPROVISION_CMD -> return METHOD_CHANNEL_PROVISIONING_CMD
            GET_PART_INFO_CMD -> return METHOD_CHANNEL_GET_PART_INFO
            IDENTIFY_CMD -> return METHOD_CHANNEL_IDENTIFY
            DEMO_CMD -> return METHOD_CHANNEL_DEMO_COMMAND
        }
        return this
    }

    /**
     * This reverses getFromDemoCommand: METHOD_CHANNEL_IDENTIFY gives "identify", and a name with
     * no pair, such as METHOD_CHANNEL_START_SCAN, is returned as is. A matched value taken through
     * both lookups comes back unchanged.
     */
    fun getToDemoCommand(methodChannelCall: String): String {
        when (methodChannelCall) {
            METHOD_CHANNEL_GET_SSIDS -> return SCAN_SSID_CMD
            METHOD_CHANNEL_GET_NETWORKS -> return SCAN_SSID_JSON_CMD
            METHOD_CHANNEL_AP_ON -> return AP_ON_CMD
            METHOD_CHANNEL_AP_OFF -> return AP_OFF_CMD
            METHOD_CHANNEL_PROVISIONING_CMD -> return REPROVISION_CMD
            METHOD_CHANNEL_GET_PART_INFO -> return GET_PART_INFO_CMD
            METHOD_CHANNEL_IDENTIFY -> return IDENTIFY_CMD
            METHOD_CHANNEL_DEMO_COMMAND -> return DEMO_CMD
        }
        return methodChannelCall
    }
}
