/*
 * Bridges Flutter commands to the BLE manager and routes the manager's results back to the pending
 * Flutter commands. Commands whose connection type is "ble" become BtCommands handed to the
 * manager. The dispatcher registers itself as the manager's listener when built, so results and
 * scan sightings arrive through the callbacks here. Each result is checked against up to three
 * pending commands (general, identify and part-info), which are completed or failed and then
 * removed before the next queued command runs. Scan sightings are emitted as device serials,
 * tagged with the version when it has exactly three bytes.
 */
package com.jalsatro.vleprovisioning

import android.annotation.SuppressLint
import com.jalsatro.blelib.BLEListener
import com.jalsatro.blelib.BTLEManager
import com.jalsatro.blelib.BtCommand
import com.jalsatro.vleprovisioning.models.FlutterCommand
import timber.log.Timber

/**
 * Specialized [FlutterCommandDispatcher] that dispatches [FlutterCommand]s to the Jalsatro [BTLEManager],
 * and listens for and defines the behavior to take when [BtCommand] results from the Jalsatro [BTLEManager] are received.
 *
 * @param bleManager The [BTLEManager] this [BleCommandDispatcher] will dispatch [FlutterCommand]s to.
 * @param provisioningResponseParser Parser for Provisioning SSID Scan results.
 */
@SuppressLint("BinaryOperationInTimber")
internal class BleCommandDispatcher(
    private val bleManager: BTLEManager,
    private val provisioningResponseParser: ProvisioningResponseParser
): FlutterCommandDispatcher(), BLEListener {

    /**
     * Registering here means results and scan sightings can reach this object as soon as it is
     * built, before any command is sent.
     */
    init {
        bleManager.setBleListener(this)
    }

    /**
     * The match is exact and case-sensitive, so a value such as "BLE" returns false.
     */
    override fun shouldSendCommand(command: FlutterCommand): Boolean {
        return command.connectionType == CONNECTION_TYPE_BLE
    }

    /**
     * The messageId and deviceSerial copied here are later compared with the result's msgId and
     * deviceId to find which pending command the result answers.
     */
    override fun sendCommandToProtocol(command: FlutterCommand) {
        val btCommand = BtCommand(
            deviceId = command.deviceSerial,
            command = command.demoCmdAction,
            challenge = command.challenge,
            messageId = command.messageId,
        )
        // The outcome of this command comes back through onCommandResult.
        bleManager.addUserCommand(btCommand = btCommand)
    }

    override fun startScanForProtocol() {
        Timber.tag(TAG).d("Starting BLE Scan.")
        bleManager.startScan()
    }

    override fun stopScanForProtocol() {
        Timber.tag(TAG).d("Stopping BLE Scan.")
        bleManager.stopScan()
        // Stopping is followed by reset, the same order dispose uses, so both leave the manager in
        // the same state.
        bleManager.reset()
    }

    override fun resetScanForProtocol(): Boolean {
        Timber.tag(TAG).d("Resetting BLE Scan.")
        bleManager.reset()
        // Always reports true, because reset returns nothing to check.
        return true
    }

    override fun dispose() {
        bleManager.stopScan()
        bleManager.reset()
        // The manager is stopped and reset before the base class disposes its own state.
        super.dispose()
    }

    override fun checkPermissionsAndBtLocationEnabled(permissionsOrBluetoothEnabled: Boolean) {
        // Nothing to do here.
    }

    override fun onCommandResult(btCommand: BtCommand) {
        Timber.tag(TAG).d("""
            onCommandResult(): Incoming BtCommand:
            {
                "command": ${btCommand.command},
                "deviceId": ${btCommand.deviceId},
                "address": ${btCommand.address},
                "msgId": ${btCommand.msgId},
                "apiUsed": ${btCommand.apiUsed},
                "error": ${btCommand.error},
                "status": ${btCommand.status},
                "response": ${btCommand.response}
            }
        """)
        Timber.tag(TAG).d("onCommandResult(): Challenge for Msg ID \"${btCommand.msgId}\":\n${btCommand.challenge}")
        Timber.tag(TAG).d("onCommandResult(): JSON Response for Msg ID \"${btCommand.msgId}\":\n${btCommand.responseJson}")
        Timber.tag(TAG).d("onCommandResult(): Full JSON Response for Msg ID \"${btCommand.msgId}\":\n${btCommand.fullResponseJson}")
        // The three blocks below each test the same result on their own, so one result can settle
        // more than one pending command if message ID and device serial match each of them.
        getCurrentCommand()?.let { currentCommand ->
            if (btCommand.shouldProcessFlutterCommand(currentCommand)) {
                Timber.tag(TAG).d("currentCommand triggered for btCommand.deviceId: ${btCommand.deviceId}")
                if (btCommand.isSuccessful) {
                    when {
                        // AP on, AP off and reprovision are matched by substring, and a success
                        // for any of them completes with true.
                        btCommand.command.contains(VleProvisioningContract.AP_ON_CMD)
                            || btCommand.command.contains(VleProvisioningContract.AP_OFF_CMD)
                            || btCommand.command.contains(VleProvisioningContract.REPROVISION_CMD)
                        -> currentCommand.completeCommand(true)

                        // Both SSID scan commands must match exactly. The plain scan parses the
                        // raw text response, and the JSON scan parses the JSON response's string
                        // form. A missing response is parsed as an empty string.
                        btCommand.command == VleProvisioningContract.SSID_SCAN || btCommand.command == VleProvisioningContract.SCAN_SSID_JSON_CMD
                        -> {
                            val scanResultArray = if (btCommand.command == VleProvisioningContract.SSID_SCAN)
                                provisioningResponseParser.handleScanSsidBleResult(
                                    incoming = btCommand.response ?: "",
                                )
                            else
                                provisioningResponseParser.handleScanSsidJsonResult(
                                    incoming = btCommand.responseJson?.toString() ?: "",
                                )
                            currentCommand.completeCommand(scanResultArray)
                        }

                        else -> currentCommand.completeCommand(
                            data = "${btCommand.fullResponseJson}"
                        )
                    }
                } else {
                    currentCommand.failCommand(btCommand)
                }
                // Removal is keyed by DEMO_CMD whether the command succeeded or failed.
                removeCompletedCommand(VleProvisioningContract.DEMO_CMD)
            }
        }
        getCurrentIdentifyCommand()?.let { currentIdentifyCommand ->
            if (btCommand.shouldProcessFlutterCommand(currentIdentifyCommand)) {
                Timber.tag(TAG).d("currentIdentifyCommand triggered for btCommand.deviceId: ${btCommand.deviceId}")
                if (btCommand.isSuccessful) {
                    // A success status alone is not enough: the raw response must also contain the
                    // identify-screen marker, otherwise the command fails with the device's error
                    // details.
                    if (btCommand.response?.contains(VleProvisioningContract.SHOW_IDENTIFY_SCREEN_RESPONSE) == true)
                        currentIdentifyCommand.completeCommand(true)
                    else
                        currentIdentifyCommand.failCommand(btCommand)
                } else {
                    currentIdentifyCommand.failCommand(btCommand)
                }
                removeCompletedCommand(VleProvisioningContract.METHOD_CHANNEL_IDENTIFY)
            }
        }
        getCurrentCanvasModelCommand()?.let { currentCanvasModelCommand ->
            if (btCommand.shouldProcessFlutterCommand(currentCanvasModelCommand)) {
                Timber.tag(TAG).d("currentCanvasModelCommand triggered for btCommand.deviceId: ${btCommand.deviceId}")
                // Completes only when the command contains GET_PART_INFO_CMD and the status is
                // success. toString() on a null responseJson yields "null".
                if (btCommand.command.contains(VleProvisioningContract.GET_PART_INFO_CMD) && btCommand.isSuccessful)
                    currentCanvasModelCommand.completeCommand(btCommand.responseJson.toString())
                else
                    currentCanvasModelCommand.failCommand(btCommand)
                removeCompletedCommand(VleProvisioningContract.METHOD_CHANNEL_GET_PART_INFO)
            }
        }
        // Runs after every result, including one that matched no pending command.
        runNextQueuedCommand()
    }

    override fun onCanvasAddedOrUpdated(
        address: String,
        deviceId: String,
        signalStrength: Int,
        version: ByteArray,
        flags: ByteArray?,
        publicKey: String?,
    ) {
        Timber.tag(TAG).d(
            "onCanvasAddedOrUpdated -\n " +
                    "address: $address\n" +
                    "deviceId: $deviceId\n" +
                    "signalStrength: $signalStrength\n" +
                    "version (icanvas): ${version.joinToString()}\n" +
                    "flags: $flags"
        )
        // With exactly three version bytes, the lambda appends them to the serial. For example,
        // serial "ABC" with bytes 1, 2, 3 gives "ABC_1, 2, 3". Any other length emits the serial
        // alone.
        if (version.size == 3)
            emitScannedDeviceSerial(canvasSerial = deviceId, concatValueProvider = { serialNumber ->
                "${serialNumber}_${version[0]}, ${version[1]}, ${version[2]}"
            })
        else
            emitScannedDeviceSerial(canvasSerial = deviceId)
    }

    override fun onCommandAdded(btCommand: BtCommand) {
        // Nothing to do here.
    }

    override fun onCanvasRemoved(deviceId: String) {
        // Nothing to do here.
    }

    override fun onSignalStrengthUpdated(
        deviceId: String,
        signalStrength: Int,
        version: ByteArray,
        flags: ByteArray?
    ) {
        // Nothing to do here.
    }

    companion object {
        private const val TAG = "BleCommandDispatcher"
        private const val CONNECTION_TYPE_BLE = "ble"
    }
}
