/*
 * Routes Flutter method-channel calls to a BLE or a Wi-Fi command dispatcher, and streams
 * discovered device details back to Flutter. handleMethodCall is the entry point: it handles the
 * debug toggle itself, and otherwise tags the call with a fresh identifier and passes it to
 * onHandleCommand. onHandleCommand either drives scanning directly, or has createFlutterCommand
 * validate the call into a FlutterCommand and hands it to the dispatcher matching connection_type.
 * In the other direction, the dispatchers report devices through the callback installed in init,
 * which formats them and pushes them to provisioningStreamHandler. Replies and stream updates are
 * launched on mainScope, and scan state is tracked in wifiScanningStarted.
 */
package com.jalsatro.vleprovisioning

import android.annotation.SuppressLint
import android.os.Handler
import android.os.Looper
import com.jalsatro.vleprovisioning.models.FlutterCommand
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * The dispatcher and the identifier generator are constructor parameters with production defaults,
 * so a caller can substitute its own coroutine dispatcher or a fixed id.
 */
@SuppressLint("BinaryOperationInTimber")
class FlutterCommandManager internal constructor(
    var provisioningStreamHandler: ProvisioningStreamHandler,
    private val provisioningResponseParser: ProvisioningResponseParser,
    private val wifiCommandDispatcher: WifiCommandDispatcher,
    private val bleCommandDispatcher: BleCommandDispatcher,
    mainDispatcher: CoroutineDispatcher = Dispatchers.Main,
    val uuidGenerator: () -> String = {UUID.randomUUID().toString()}
) {
    // This one main-looper Handler is handed to every FlutterCommand as its timer.
    private val mainHandler = Handler(Looper.getMainLooper())
    // Serves as the target serial when a call supplies none, and is reset to empty once a
    // provisioning command has been built.
    private var provisionSerial = ""
    // Lets the Wi-Fi dispatcher receive start and stop only on real transitions, and reset only
    // while a scan is active.
    internal var wifiScanningStarted = false

    // Every MethodChannel.Result reply and stream event is launched here, so it runs on the main
    // dispatcher that Flutter channels expect by default.
    private val mainScope = CoroutineScope(mainDispatcher)

    companion object {
        private const val TAG = "FlutterCommandManager"
        // A single shared instance, so toggleDebug can test whether it is in the forest and uproot
        // that exact tree.
        private val DEBUG_TREE  = Timber.DebugTree()

        const val DEMO_CMD_ACTION = "demo_cmd_action"
        const val DEMO_CMD_ARGS = "demo_cmd_args"
        const val ARGS = "args"
        const val CONNECTION_TYPE = "connection_type"
        private const val CANVAS_SERIAL = "canvas_serial"
        private const val CHALLENGE_RAW_JSON = "challenge_raw_json"

        // The error code string sent with every validation failure in createFlutterCommand.
        const val INVALID_ARGUMENT = "400"
    }

    // Each call to onDeviceSerialAdded() builds a new lambda, but both dispatchers get the same
    // parsing and forwarding behaviour.
    init {
        wifiCommandDispatcher.onDeviceSerialAdded = onDeviceSerialAdded()
        bleCommandDispatcher.onDeviceSerialAdded = onDeviceSerialAdded()
    }
    private fun createFlutterCommand(
        call: MethodCall,
        result: MethodChannel.Result,
        connectionType: String,
        identifier: String
    ): FlutterCommand? {
        // canvas_serial takes precedence over args, and a missing value becomes an empty string.
        val serial: String = call.argument<String>(CANVAS_SERIAL) ?: call.argument<String>(ARGS) ?: ""
        val challenge: String = call.argument(CHALLENGE_RAW_JSON) ?: ""
        // For example, with no serial in the call and provisionSerial also empty, targetSerial is
        // empty and the call is rejected just below.
        val targetSerial = if (serial.isEmpty()) {
            provisionSerial
        } else {
            serial
        }
        // The checks run in order: serial, then challenge (BLE only), then AP-on over Wi-Fi. The
        // first failure sends a 400 error and returns null, which tells onHandleCommand not to
        // dispatch.
        if (targetSerial == "") {
            Timber.tag(TAG).d("Serial number is not valid.")
            mainScope.launch {
                result.error(
                    INVALID_ARGUMENT,
                    "Serial number is not valid.",
                    "Please specify a valid serial number when sending a demo command"
                )
            }
            return null
        }

        if (connectionType == VleProvisioningContract.CONNECTION_TYPE_BLE && challenge == "") {
            Timber.tag(TAG).d("Challenge is not valid.")
            mainScope.launch {
                result.error(
                    INVALID_ARGUMENT,
                    "Challenge is not valid.",
                    "Please add a valid challenge to the outgoing payload."
                )
            }
            return null
        }

        if (connectionType == VleProvisioningContract.CONNECTION_TYPE_WIFI && call.method == VleProvisioningContract.METHOD_CHANNEL_AP_ON) {
            Timber.tag(TAG).w("Turning on AP Mode is not supported for Wifi Canvases.")
            mainScope.launch {
                result.error(
                    INVALID_ARGUMENT,
                    "Command Not Supported for Connection Type.",
                    "Turning on AP Mode is not supported for Wifi Canvases."
                )
            }
            return null
        }

        Timber.tag(TAG).d("call.argument<String>(ARGS): %s", call.argument<Any>(ARGS).toString())
        Timber.tag(TAG).d("call BLE Arguments: ${call.arguments}")

        // This default comes from the contract's method-to-command mapping, and is replaced below
        // for demo and provisioning calls.
        var payload = VleProvisioningContract.getToDemoCommand(call.method)
        var formattedDemoArgs = listOf<String>()
        if (call.method == VleProvisioningContract.METHOD_CHANNEL_DEMO_COMMAND) {
            val demoCommandMap = call.argument<Map<String, Any?>>(ARGS) ?: mapOf()

            val demoCommand = demoCommandMap[DEMO_CMD_ACTION] as? String ?: ""
            if (demoCommand == "") {
                Timber.tag(TAG).d("Demo command is not valid.")
                mainScope.launch {
                    result.error(
                        INVALID_ARGUMENT,
                        "Demo command is not valid.",
                        "Please specify a valid demo command."
                    )
                }
                return null
            }

            // Entries in the list that are not strings are dropped, so ["on", 3, "x"] becomes
            // ["on", "x"].
            val demoArgs = demoCommandMap[DEMO_CMD_ARGS] as? List<*>
            formattedDemoArgs = demoArgs?.filterIsInstance<String>() ?: listOf()
            payload = createOutgoingDemoCommand(demoCommand, formattedDemoArgs)

        } else if (call.method == VleProvisioningContract.METHOD_CHANNEL_PROVISIONING_CMD) {
            Timber.tag(TAG).d("Send Provision CMD with JSON: ${call.arguments<Any>()}")
            // The args value is converted with toString(), whatever its type, before the parser
            // rewrites it.
            payload = provisioningResponseParser.modifyProvisioningPayload(
                call.argument<Any>(
                    ARGS
                ).toString()
            )
            // Reset here so that a later call without a serial does not fall back to a stale
            // value.
            provisionSerial = ""
        }
        // The command carries result and the handler, so the dispatcher can reply to Flutter later
        // on its own.
        return FlutterCommand(
            call.method,
            identifier,
            challenge,
            targetSerial,
            payload,
            formattedDemoArgs,
            timer = mainHandler,
            result = result,
            connectionType = connectionType
        )
    }

    private fun createOutgoingDemoCommand(
        demoCMD: String,
        demoArgs: List<String> = listOf()
    ): String {
        // For example, "led" with ["1","2"] gives "led:=1|2", and "led" with no args gives just
        // "led".
        return when {
            !demoArgs.isNullOrEmpty() -> "$demoCMD:=${demoArgs.joinToString("|")}"
            else -> demoCMD
        }
    }

    private fun maybeResetWifiScan() {
        if (wifiScanningStarted) wifiCommandDispatcher.resetScan()
    }

    private fun maybeStartWifiScan() {
        if (!wifiScanningStarted) {
            wifiScanningStarted = true
            wifiCommandDispatcher.startScan()
        }
    }

    private fun maybeStopWifiScan() {
        if (wifiScanningStarted) {
            wifiScanningStarted = false
            wifiCommandDispatcher.stopScan()
        }
    }

    // This is the central switch: scan methods act on the dispatchers directly, outgoing commands
    // are built and sent, and anything else gets notImplemented.
    private fun onHandleCommand(
        call: MethodCall,
        result: MethodChannel.Result,
        identifier: String
    ) {
        Timber.tag(TAG).d("Triggered cmd to: ${call.method}\ncall.arguments<Any>(): ${call.arguments<Any>()}")
        // A call without connection_type is treated as BLE.
        val connectionType: String = call.argument(CONNECTION_TYPE) ?: VleProvisioningContract.CONNECTION_TYPE_BLE

        when (call.method) {
            VleProvisioningContract.METHOD_CHANNEL_START_SCAN -> {
                Timber.tag(TAG).d("vle_provisioning_start_ble_scan")
                bleCommandDispatcher.startScan()

                // A BLE scan always starts. A Wi-Fi scan starts as well only if args is true.
                val wifiScanningEnabled: Boolean = call.argument(ARGS) ?: false
                Timber.tag(TAG).d("wifiScanningEnabled: $wifiScanningEnabled")
                if (wifiScanningEnabled) maybeStartWifiScan()
                mainScope.launch {
                    result.success(true)
                }
            }
            VleProvisioningContract.METHOD_CHANNEL_STOP_SCAN -> {
                Timber.tag(TAG).d("vle_provisioning_stop_ble_scan")
                bleCommandDispatcher.stopScan()
                // The Wi-Fi dispatcher is told to stop only if a Wi-Fi scan was started.
                maybeStopWifiScan()
                mainScope.launch {
                    result.success(true)
                }
            }
            VleProvisioningContract.METHOD_CHANNEL_REFRESH_SCAN -> {
                Timber.tag(TAG).d("vle_provisioning_refresh_ble_scan")
                bleCommandDispatcher.resetScan()
                // The Wi-Fi scan is reset only if it is currently running.
                maybeResetWifiScan()
                mainScope.launch {
                    result.success(true)
                }
            }
            // Outgoing commands
            VleProvisioningContract.METHOD_CHANNEL_IDENTIFY,
            VleProvisioningContract.METHOD_CHANNEL_GET_SSIDS,
            VleProvisioningContract.METHOD_CHANNEL_GET_NETWORKS,
            VleProvisioningContract.METHOD_CHANNEL_AP_OFF,
            VleProvisioningContract.METHOD_CHANNEL_AP_ON,
            VleProvisioningContract.METHOD_CHANNEL_GET_PART_INFO,
            VleProvisioningContract.METHOD_CHANNEL_PROVISIONING_CMD,
            VleProvisioningContract.METHOD_CHANNEL_DEMO_COMMAND -> {
                // When this returns null, the error reply has already been sent inside
                // createFlutterCommand.
                val flutterCommand = createFlutterCommand(call, result, connectionType, identifier)
                if (flutterCommand != null) {
                    // Returning here keeps a dispatched command from reaching the error log below.
                    return if (connectionType == VleProvisioningContract.CONNECTION_TYPE_BLE) {
                        Timber.tag(TAG).d("bleCommandDispatcher - sending command over BLE")
                        bleCommandDispatcher.sendCommand(flutterCommand)
                    } else {
                        Timber.tag(TAG).d("wifiCommandDispatcher - sending command over WIFI")
                        wifiCommandDispatcher.sendCommand(flutterCommand)
                    }
                }
                // Reached only when validation failed, and no reply is sent here.
                Timber.tag(TAG).e("Flutter command invalid.")
            }
            else -> {
                Timber.tag(TAG).d("result.notImplemented()")
                mainScope.launch {
                    result.notImplemented()
                }
            }
        }
    }

    // Builds "serial|version|connectionType". For example, "AB12" with version null gives
    // "AB12|undefined|" followed by the connection type constant.
    private fun handleCanvasInfo(
        deviceSerial: String,
        version: String?,
        connectionType: String,
        delimiter: String = "|"
    ): String {
        // An empty serial yields an empty string instead of a partial record.
        if (deviceSerial.isEmpty()) return ""
        var canvasInfo = listOf<String>(deviceSerial)
        if (version != null && version.isNotEmpty()) {
            canvasInfo += version
        } else {
            canvasInfo += "undefined"
        }
        canvasInfo += connectionType
        return canvasInfo.joinToString(delimiter)
    }

    fun addNewDevice(
        deviceId: String,
        iCanvasVersion: String?,
        isWifiCanvas: Boolean,
    ) {
        Timber.tag(TAG).d("addNewDevice triggered - deviceId: $deviceId | iCanvasVersion: $iCanvasVersion | isWifiCanvas: $isWifiCanvas")
        // Ids that contain "canvas" in any letter case, and empty ids, are ignored and never
        // reported.
        if (deviceId.lowercase(Locale.getDefault())
                .contains("canvas") || deviceId == ""
        ) return

        Timber.tag(TAG)
            .d("Sending back new Device ID \"$deviceId\" to the Flutter Layer. \niCanvasVersion: $iCanvasVersion")
        // The isWifiCanvas flag picks the connection type that becomes the last field of the
        // record.
        val canvasInfo =
            handleCanvasInfo(
                deviceId,
                iCanvasVersion,
                if (isWifiCanvas) VleProvisioningContract.CONNECTION_TYPE_WIFI else VleProvisioningContract.CONNECTION_TYPE_BLE
            )
        Timber.tag(TAG).d("Sending back concatenated Canvas Info \"$canvasInfo\" to the Flutter Layer.")
        // The record reaches Flutter through the stream handler, launched on the main scope.
        mainScope.launch { provisioningStreamHandler.addCanvasInfo(canvasInfo) }
    }

    fun handleMethodCall(call: MethodCall, result: MethodChannel.Result) {
        if (call.method == VleProvisioningContract.METHOD_CHANNEL_TOGGLE_PLATFORM_DEBUG) {
            Timber.tag(TAG).d("Toggling Debug Mode.")
            toggleDebug(call, result)
        } else {
            // Each command gets a new identifier, which travels inside its FlutterCommand.
            val identifier = uuidGenerator()
            Timber.tag(TAG).d("handleMethodCall - \ncall.method: ${call.method} \nidentifierHash: $identifier")
            onHandleCommand(call, result, identifier)
        }
    }

    // Disposes both dispatchers and clears the event sink, so it is meant to be called when the
    // plugin detaches from the Flutter engine.
    fun onDetachingFromEngine() {
        bleCommandDispatcher.dispose()
        wifiCommandDispatcher.dispose()
        provisioningStreamHandler.clearEventSink()
    }

    fun toggleDebug(call: MethodCall, result: MethodChannel.Result) {
        // Arguments that are not a Boolean count as false, which uproots the debug tree if it is
        // planted.
        val isDebug = call.arguments as? Boolean ?: false
        val isForestPlanted = Timber.forest().contains(DEBUG_TREE)

        // The tree is planted only if absent, so log lines are never duplicated.
        if (isDebug && !isForestPlanted) {
            Timber.plant(DEBUG_TREE)
            Timber.tag(TAG).d("Debug Tree Planted.")
        } else if (!isDebug && isForestPlanted) {
            Timber.uproot(DEBUG_TREE)
        }
        // Replies true in every case, including when nothing changed.
        mainScope.launch { result.success(true) }
    }


    // Input shaped like "serial_version" is treated as a BLE device, and input without "_" as a
    // Wi-Fi device with no version. Only the first two parts of the split are used.
    private fun onDeviceSerialAdded() = { deviceInfo: String ->
        Timber.tag(TAG).d("onDeviceSerialAdded - deviceInfo: $deviceInfo")
        val stringArray: List<String> = deviceInfo.split("_")
        Timber.tag(TAG).d("bleCommandDispatcher.startScan - stringArray: ${stringArray.size}")
        if (stringArray.size > 1) {
            // Commas become dots and spaces are removed, so "AB12_1,2" yields the version "1.2".
            val iCanvasVersion = stringArray[1].replace(",", ".").replace(" ", "")
            Timber.tag(TAG).d("iCanvasVersion: $iCanvasVersion")
            addNewDevice(stringArray[0], iCanvasVersion, false)
        } else {
            // The whole string is passed as the id, so the ignore rules in addNewDevice still
            // apply.
            addNewDevice(deviceInfo, null, true)
        }
    }
}
