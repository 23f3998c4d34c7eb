package com.jalsatro.vleprovisioning.models

import androidx.annotation.Keep
import h4.c_2

@Keep
data class VleProvisioningPayload(
    @field:c_2("bootUp")
    val bootUp: BootUp?,
    @field:c_2("enableLteData")
    val enableLteData: Boolean?,
    @field:c_2("name")
    val name: String?,
    @field:c_2("networkConfig")
    val networkConfig: NetworkConfig?,
    @field:c_2("orientation")
    val orientation: String?,
    @field:c_2("provisioningURL")
    var provisioningURL: String?,
    @field:c_2("screenOnOffSchedule")
    val screenOnOffSchedule: ScreenOnOffSchedule?,
    @field:c_2("timeZone")
    var timeZone: String?,
    @field:c_2("user_id")
    val userId: String?,
) {
    /**
     * The output is labelled "VleProvisioningObject" rather than the class name, so log searches
     * should look for that label.
     */
    override fun toString(): String =
        "VleProvisioningObject(bootUp=$bootUp, enableLteData=$enableLteData, name=$name, " +
            "networkConfig=$networkConfig, orientation=$orientation, provisioningURL=$provisioningURL, " +
            "screenOnOffSchedule=$screenOnOffSchedule, timeZone=$timeZone, userId=$userId)"

    @Keep
    data class BootUp(
        @field:c_2("bootUpType")
        val bootUpType: String?,
        @field:c_2("cmd")
        val cmd: String?,
        @field:c_2("demo_cmd")
        val demoCmd: String?,
    )

    /**
     * ssid and password are var, so they can be reassigned after the object is built while the
     * other settings stay fixed.
     */
    @Keep
    data class NetworkConfig(
        @field:c_2("disable_others")
        val disableOthers: Boolean?,
        @field:c_2("eap_config")
        val eapConfig: EapConfig?,
        @field:c_2("ethernetSettings")
        val ethernetSettings: EthernetSettings?,
        @field:c_2("forget_others")
        val forgetOthers: Boolean?,
        @field:c_2("password")
        var password: String?,
        @field:c_2("security_type")
        val securityType: String?,
        @field:c_2("ssid")
        var ssid: String?,
        @field:c_2("wifiSettings")
        val wifiSettings: WifiSettings?,
    ){
        @Keep
        data class EapConfig(
            @field:c_2("anonymous_identity")
            val anonymousIdentity: String?,
            @field:c_2("eap_method")
            val eapMethod: String?,
            @field:c_2("identity")
            val identity: String?,
            @field:c_2("phase2_method")
            val phase2Method: String?,
        )

        @Keep
        data class EthernetSettings(
            @field:c_2("networkMask")
            val networkMask: String?,
            @field:c_2("routerIPAddress")
            val routerIPAddress: String?,
            @field:c_2("staticDNSIP1")
            val staticDNSIP1: String?,
            @field:c_2("staticDNSIP2")
            val staticDNSIP2: String?,
            @field:c_2("staticIPAddress")
            val staticIPAddress: String?,
            @field:c_2("useDHCP")
            val useDHCP: Boolean?,
        )

        /**
         * This has the same fields as EthernetSettings but is a separate type, so a change to one
         * does not carry over to the other.
         */
        @Keep
        data class WifiSettings(
            @field:c_2("networkMask")
            val networkMask: String?,
            @field:c_2("routerIPAddress")
            val routerIPAddress: String?,
            @field:c_2("staticDNSIP1")
            val staticDNSIP1: String?,
            @field:c_2("staticDNSIP2")
            val staticDNSIP2: String?,
            @field:c_2("staticIPAddress")
            val staticIPAddress: String?,
            @field:c_2("useDHCP")
            val useDHCP: Boolean?,
        )
    }

    @Keep
    data class ScreenOnOffSchedule(
        @field:c_2("offFrom")
        val offFrom: String?,
        @field:c_2("onFrom")
        val onFrom: String?,
    )
}
