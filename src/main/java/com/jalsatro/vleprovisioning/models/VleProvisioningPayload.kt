/*
 * Holds a provisioning payload that Gson reads from or writes to JSON, with each property bound to
 * its JSON key by a SerializedName annotation on the backing field. Nested data classes mirror the
 * nested JSON objects: boot-up settings, network configuration (EAP, Ethernet and Wi-Fi
 * addressing) and a screen on/off schedule. Every property is nullable, so callers must handle
 * absent values. Only provisioningURL, timeZone, password and ssid are var, so only they can be
 * reassigned after parsing.
 */
package com.jalsatro.vleprovisioning.models

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * Keep stops code shrinking from removing or renaming these classes, which Gson reaches by
 * reflection.
 */
@Keep
data class VleProvisioningPayload(
    @field:SerializedName("bootUp")
    val bootUp: BootUp?,
    @field:SerializedName("enableLteData")
    val enableLteData: Boolean?,
    @field:SerializedName("name")
    val name: String?,
    @field:SerializedName("networkConfig")
    val networkConfig: NetworkConfig?,
    @field:SerializedName("orientation")
    val orientation: String?,
    @field:SerializedName("provisioningURL")
    var provisioningURL: String?,
    @field:SerializedName("screenOnOffSchedule")
    val screenOnOffSchedule: ScreenOnOffSchedule?,
    @field:SerializedName("timeZone")
    var timeZone: String?,
    @field:SerializedName("user_id")
    val userId: String?,
) {
    /**
     * Replaces the generated toString but still lists every property, with nested objects printed
     * through their own generated toString; the label reads VleProvisioningObject rather than the
     * class name.
     */
    override fun toString(): String =
        "VleProvisioningObject(bootUp=$bootUp, enableLteData=$enableLteData, name=$name, " +
            "networkConfig=$networkConfig, orientation=$orientation, provisioningURL=$provisioningURL, " +
            "screenOnOffSchedule=$screenOnOffSchedule, timeZone=$timeZone, userId=$userId)"

    /**
     * demoCmd reads the snake_case key demo_cmd, while the other two keys match their property
     * names.
     */
    @Keep
    data class BootUp(
        @field:SerializedName("bootUpType")
        val bootUpType: String?,
        @field:SerializedName("cmd")
        val cmd: String?,
        @field:SerializedName("demo_cmd")
        val demoCmd: String?,
    )

    /**
     * Keys mix snake_case and camelCase, so each SerializedName value must match the JSON exactly
     * or the property stays null.
     */
    @Keep
    data class NetworkConfig(
        @field:SerializedName("disable_others")
        val disableOthers: Boolean?,
        @field:SerializedName("eap_config")
        val eapConfig: EapConfig?,
        @field:SerializedName("ethernetSettings")
        val ethernetSettings: EthernetSettings?,
        @field:SerializedName("forget_others")
        val forgetOthers: Boolean?,
        @field:SerializedName("password")
        var password: String?,
        @field:SerializedName("security_type")
        val securityType: String?,
        @field:SerializedName("ssid")
        var ssid: String?,
        @field:SerializedName("wifiSettings")
        val wifiSettings: WifiSettings?,
    ){
        /**
         * All four keys are snake_case and map onto camelCase properties.
         */
        @Keep
        data class EapConfig(
            @field:SerializedName("anonymous_identity")
            val anonymousIdentity: String?,
            @field:SerializedName("eap_method")
            val eapMethod: String?,
            @field:SerializedName("identity")
            val identity: String?,
            @field:SerializedName("phase2_method")
            val phase2Method: String?,
        )

        /**
         * Addresses stay as raw strings with no checking here, and useDHCP can be true, false or
         * absent.
         */
        @Keep
        data class EthernetSettings(
            @field:SerializedName("networkMask")
            val networkMask: String?,
            @field:SerializedName("routerIPAddress")
            val routerIPAddress: String?,
            @field:SerializedName("staticDNSIP1")
            val staticDNSIP1: String?,
            @field:SerializedName("staticDNSIP2")
            val staticDNSIP2: String?,
            @field:SerializedName("staticIPAddress")
            val staticIPAddress: String?,
            @field:SerializedName("useDHCP")
            val useDHCP: Boolean?,
        )

        /**
         * Has the same keys as EthernetSettings but is a separate type, so changing one leaves the
         * other untouched.
         */
        @Keep
        data class WifiSettings(
            @field:SerializedName("networkMask")
            val networkMask: String?,
            @field:SerializedName("routerIPAddress")
            val routerIPAddress: String?,
            @field:SerializedName("staticDNSIP1")
            val staticDNSIP1: String?,
            @field:SerializedName("staticDNSIP2")
            val staticDNSIP2: String?,
            @field:SerializedName("staticIPAddress")
            val staticIPAddress: String?,
            @field:SerializedName("useDHCP")
            val useDHCP: Boolean?,
        )
    }

    /**
     * Both times stay as raw strings whose format is not checked here.
     */
    @Keep
    data class ScreenOnOffSchedule(
        @field:SerializedName("offFrom")
        val offFrom: String?,
        @field:SerializedName("onFrom")
        val onFrom: String?,
    )
}
