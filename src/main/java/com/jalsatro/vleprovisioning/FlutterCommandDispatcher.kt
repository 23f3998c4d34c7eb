/*
 * Sends commands to a device protocol one at a time. sendCommand passes each command through
 * shouldSendCommand, then runCommand either sends it at once or adds it to a FIFO queue. A command
 * in flight sits in currentCommandsMap under one of three slot keys: identify, part info, or the
 * DEMO_CMD key for every other method. Each route checks all three slots before sending, so at
 * most one live command is out at once. A slot is freed by removeCompletedCommand or by a timeout
 * or failure, and runNextQueuedCommand then sends the next queued command. The class also tracks
 * scan state and drops duplicate scanned serials before passing them to onDeviceSerialAdded.
 */
package com.jalsatro.vleprovisioning

import android.annotation.SuppressLint
import com.jalsatro.vleprovisioning.models.FlutterCommand
import timber.log.Timber
import java.util.LinkedList
import java.util.Locale
import java.util.Queue

@SuppressLint("BinaryOperationInTimber")
abstract class FlutterCommandDispatcher {
    // Command Queue & Tracker
    private val queuedCommands: Queue<FlutterCommand> = LinkedList()
    /**
     * Holds the command in flight for each slot key; a slot whose command has timed out or failed
     * counts as free, even before cleanupTimedOutCommands removes it.
     */
    val currentCommandsMap = mutableMapOf<String, FlutterCommand>()

    // Device Search
    val incomingSerialList = mutableListOf<String>()
    var isScanning = false
        /**
         * Only startScan and stopScan change this, and they use it to make repeated calls do
         * nothing.
         */
        private set
    var onDeviceSerialAdded: ((String) -> Unit)? = null

    // Implement these in platform-specific code
    abstract fun startScanForProtocol()
    abstract fun stopScanForProtocol()
    /**
     * Called by trackAndSendCommand after the command is stored in its slot, so the slot is
     * already busy when the send starts.
     */
    protected abstract fun sendCommandToProtocol(command: FlutterCommand)
    /**
     * A false result drops the command outright: it is neither queued nor tracked.
     */
    protected abstract fun shouldSendCommand(command: FlutterCommand): Boolean

    companion object {
        private const val TAG = "FlutterCmdDispatcher"
    }

    /**
     * Frees every slot whose command reports hasTimedOutOrFailed, so stale entries do not stay in
     * currentCommandsMap.
     */
    private fun cleanupTimedOutCommands() {
        // Clear the current protocol command if its failed/timed out
        getCurrentCommand()?.let {
            if (it.hasTimedOutOrFailed) {
                currentCommandsMap.remove(VleProvisioningContract.DEMO_CMD)
            }
        }
        getCurrentIdentifyCommand()?.let {
            if (it.hasTimedOutOrFailed) {
                currentCommandsMap.remove(VleProvisioningContract.METHOD_CHANNEL_IDENTIFY)
            }
        }
        getCurrentCanvasModelCommand()?.let {
            if (it.hasTimedOutOrFailed) {
                currentCommandsMap.remove(VleProvisioningContract.METHOD_CHANNEL_GET_PART_INFO)
            }
        }
    }

    /**
     * Uses the DEMO_CMD slot for any method other than identify or part info, and queues the
     * command if any of the three slots is busy.
     */
    private fun runAllOtherCommands(command: FlutterCommand) {
        if (isRunningCanvasModelCommand()
            || isRunningIdentifyCommand()
            || isRunningCommand()
        ) {
            queuedCommands.add(command)
        } else {
            trackAndSendCommand(VleProvisioningContract.DEMO_CMD, command)
        }
    }

    private fun runCanvasModelCommand(command: FlutterCommand) {
        if (isRunningCanvasModelCommand()
            || isRunningIdentifyCommand()
            || isRunningCommand()
        ) {
            queuedCommands.add(command)
        } else {
            trackAndSendCommand(VleProvisioningContract.METHOD_CHANNEL_GET_PART_INFO, command)
        }
    }

    /**
     * Clears stale slots first, then picks the route by methodCall; the three routes differ only
     * in the slot key they use.
     */
    private fun runCommand(command: FlutterCommand) {
        cleanupTimedOutCommands()

        when(command.methodCall) {
            VleProvisioningContract.METHOD_CHANNEL_IDENTIFY -> {
                runIdentifyCommand(command)
            }
            VleProvisioningContract.METHOD_CHANNEL_GET_PART_INFO -> {
                runCanvasModelCommand(command)
            }
            else -> {
                runAllOtherCommands(command)
            }
        }

    }

    private fun runIdentifyCommand(command: FlutterCommand) {
        if (isRunningIdentifyCommand()
            || isRunningCanvasModelCommand()
            || isRunningCommand()
        ) {
            queuedCommands.add(command)
        } else {
            trackAndSendCommand(VleProvisioningContract.METHOD_CHANNEL_IDENTIFY, command)
        }
    }

    /**
     * Stores the command under the given slot and sends it. The onCommandTimedOut callback set
     * here replaces any earlier one on that command; when it fires, it frees stale slots and then
     * starts the next queued command.
     */
    private fun trackAndSendCommand(
        currentCommandMapKey: String,
        currentCommand: FlutterCommand
    ) {
        // IMPORTANT: Set the onCommandTimedOut callback
        // This ensures queued commands still execute
        currentCommand.onCommandTimedOut = {
            Timber.tag(TAG).d("inside command.onCommandTimedOut")
            cleanupTimedOutCommands()
            runNextQueuedCommand()
        }
        currentCommandsMap[currentCommandMapKey] = currentCommand
        sendCommandToProtocol(currentCommand)
    }

    /**
     * Drops tracked and queued commands without firing their callbacks; stopScan reaches
     * stopScanForProtocol only when isScanning is true.
     */
    open fun dispose() {
        currentCommandsMap.clear()
        queuedCommands.clear()
        onDeviceSerialAdded = null
        stopScan()
    }

    /**
     * Reports each new serial once and ignores any serial that contains "canvas" in any letter
     * case (lowercased with the default locale). The optional provider can replace the reported
     * value, but a null or empty result falls back to the raw serial; for example, a provider
     * returning null for "A1" reports "A1".
     */
    protected fun emitScannedDeviceSerial(
        canvasSerial: String,
        concatValueProvider: ((String) -> String?)? = null
    ) {
        Timber.tag(TAG).d("emitScannedCanvas(canvasSerial): $canvasSerial")
        if (!incomingSerialList.contains(canvasSerial)
            && !canvasSerial.lowercase(Locale.getDefault()).contains("canvas")
        ) {
            val concatValue = concatValueProvider?.invoke(canvasSerial).orEmpty()
            Timber.tag(TAG).d("concatValue: $concatValue")

            val finalSerial = concatValue.ifEmpty { canvasSerial }
            Timber.tag(TAG).d("onDeviceSerialAdded?.invoke($finalSerial)\nonDeviceSerialAdded: $onDeviceSerialAdded")

            incomingSerialList.add(canvasSerial)
            Timber.tag(TAG).d("new incomingSerialList: $incomingSerialList")
            onDeviceSerialAdded?.invoke(finalSerial)
        }
    }

    /**
     * Returning false makes resetScan skip restarting the protocol scan.
     */
    open fun resetScanForProtocol(): Boolean {
        stopScanForProtocol()
        return true
    }

    /**
     * Frees a slot by method name and maps any method other than identify or part info to
     * DEMO_CMD. It does not start the next queued command; that needs a separate
     * runNextQueuedCommand call.
     */
    protected fun removeCompletedCommand(methodCall: String) {
        when(methodCall) {
            VleProvisioningContract.METHOD_CHANNEL_IDENTIFY -> {
                currentCommandsMap.remove(VleProvisioningContract.METHOD_CHANNEL_IDENTIFY)
            }
            VleProvisioningContract.METHOD_CHANNEL_GET_PART_INFO -> {
                currentCommandsMap.remove(VleProvisioningContract.METHOD_CHANNEL_GET_PART_INFO)
            }
            else -> {
                currentCommandsMap.remove(VleProvisioningContract.DEMO_CMD)
            }
        }
    }

    /**
     * Clears the seen serials so devices already reported are emitted again, and restarts the
     * protocol scan without changing isScanning.
     */
    fun resetScan() {
        Timber.tag(TAG).d("Resetting Scan")
        incomingSerialList.clear()
        if (resetScanForProtocol()) {
            startScanForProtocol()
        }
    }

    /**
     * Does nothing while a command is in flight, so the queue keeps its order. Otherwise skips
     * queued commands that timed out or failed, and stops once one is in flight.
     */
    protected fun runNextQueuedCommand() {
        if (isRunningCanvasModelCommand() || isRunningIdentifyCommand() || isRunningCommand()) return
        while (queuedCommands.isNotEmpty()) {
            val nextCommand = queuedCommands.poll()
            if (nextCommand != null && !nextCommand.hasTimedOutOrFailed) {
                runCommand(nextCommand)
                // A command is in flight now; the rest of the queue waits for it
                if (isRunningCanvasModelCommand() || isRunningIdentifyCommand() || isRunningCommand()) return
            }
            // If nextCommand is null or failed/timed out, continue the loop
            // to check the next command in the queue
        }
    }

    fun sendCommand(command: FlutterCommand) {
        if (!shouldSendCommand(command)) return

        runCommand(command)
    }

    fun startScan() {
        Timber.tag(TAG).d("startScan() triggered")

        if (isScanning) return

        isScanning = true
        Timber.tag(TAG).d("startScanForProtocol called.")
        startScanForProtocol()
    }

    fun stopScan() {
        Timber.tag(TAG).d("stopScan()")

        if (!isScanning) return

        isScanning = false
        incomingSerialList.clear()
        stopScanForProtocol()
    }

    /**
     * True only when the slot holds a command that has not timed out or failed; an empty slot
     * gives false through the ?: true default.
     */
    private fun isRunningCanvasModelCommand(): Boolean {
        return !(getCurrentCanvasModelCommand()?.hasTimedOutOrFailed ?: true)
    }

    private fun isRunningCommand(): Boolean {
        return !(getCurrentCommand()?.hasTimedOutOrFailed ?: true)
    }

    private fun isRunningIdentifyCommand(): Boolean {
        return !(getCurrentIdentifyCommand()?.hasTimedOutOrFailed ?: true)
    }

    protected fun getCurrentCanvasModelCommand(): FlutterCommand? {
        return currentCommandsMap[VleProvisioningContract.METHOD_CHANNEL_GET_PART_INFO]
    }

    protected fun getCurrentCommand(): FlutterCommand? {
        return currentCommandsMap[VleProvisioningContract.DEMO_CMD]
    }

    protected fun getCurrentIdentifyCommand(): FlutterCommand? {
        return currentCommandsMap[VleProvisioningContract.METHOD_CHANNEL_IDENTIFY]
    }
}
