/*
 * Keeps a registry of nearby canvases found by BLE scanning and runs a queue of user commands
 * against them, one at a time. Three handler threads split the work: the BT thread applies scan
 * results and queue edits, the command thread connects to a canvas and runs the head command, and
 * the resolve thread connects to canvases whose advertisement lacks a device id so it can learn
 * that id. startScan must come first: it starts the scanner and, while commands are disabled,
 * schedules a step five seconds later that enables command processing and the periodic scan
 * restart. Each finished command is dequeued, reported to the listener and followed by the next
 * one. stopScan cancels the queue and drops inactive canvases, and reset disconnects every canvas
 * and drops all pending handler work.
 */
package com.jalsatro.blelib

import android.annotation.SuppressLint
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import android.os.ParcelUuid
import android.util.Log
import org.json.JSONObject
import java.net.HttpURLConnection
import java.util.Arrays
import java.util.Locale
import java.util.UUID
import kotlin.time.Duration.Companion.minutes

/**
 * Android implementation of the BLE Manager.
 * This is the main API for BLE communications with canvases.
 *
 * @property context Android context
 */
@SuppressLint("MissingPermission")
class BTLEManager private constructor(private var context: Context) {

    /**
     * Each handler has its own started HandlerThread, so work posted to one handler runs in order
     * on that thread, apart from the other two.
     */
    private val resolveHandler: Handler = getHandler("Resolve UUID Thread")
    private val commandHandler: Handler = getHandler("Command Thread")
    private val btHandler: Handler = getHandler("BT Thread")
    private var bluetoothLeScanner: BluetoothLeScanner? = null
    /**
     * Known canvases keyed by device id. Scan results, resolves, stop, reset and disconnect all
     * change it while holding its lock.
     */
    private val deviceMap = HashMap<String, BTLEDevice>()
    /**
     * FIFO queue of pending commands. Its lock also guards challengeMap in setChallenge and
     * addUserCommand.
     */
    private val userCommands = ArrayList<BtCommand>()

    /**
     * Set by getNextCommand on the command thread and cleared once the command's result has been
     * handled; cancelUserCommand and stopRunnable read it to decide whether to cancel a running
     * command.
     */
    private var currentCommand: BtCommand? = null
    private var currentBtleDevice: BTLEDevice? = null
    /**
     * Set by cancelCurrentCommand. The command thread reads it to mark the running command
     * CANCELED and clears it after each command; reset also clears it.
     */
    private var cancelReceived = false
    /**
     * False until enableCommandsRunnable runs; while false, sendNextCommand only schedules that
     * runnable instead of running a command.
     */
    private var commandsEnabled = false
    /**
     * Start of the current scan session. scanRunnable restarts the scanner once two minutes have
     * passed since this time.
     */
    private var lastScanReset = System.currentTimeMillis()
    /**
     * Last challenge seen for each device id; addUserCommand fills in a command's missing
     * challenge from here.
     */
    private val challengeMap = HashMap<String, String>()

    private var bleListener: BLEListener? = null
    var isScanning = false
        private set

    /**
     * Runs on the BT thread every 30 s while scanning. Every tick calls startScan, and once two
     * minutes have passed since lastScanReset it first stops the scan and flushes pending results.
     * Example: with lastScanReset at 0, the ticks at 30, 60 and 90 s only call startScan, and the
     * first tick at or after 120 s does the full stop, flush and restart.
     */
    private val scanRunnable: Runnable = object : Runnable {
        override fun run() {
            if (isScanning) {
                try {
                    if (System.currentTimeMillis() >= lastScanReset + 2.minutes.inWholeMilliseconds) {
                        if (bluetoothLeScanner == null) {
                            bluetoothLeScanner = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?)?.adapter?.bluetoothLeScanner
                        }
                        bluetoothLeScanner?.stopScan(scanCallback)
                        bluetoothLeScanner?.flushPendingScanResults(scanCallback)
                        lastScanReset = System.currentTimeMillis()
                    }
                    startScan()
                } catch (e: IllegalStateException) {
                    Log.w(TAG, "Could not flush scan results")
                }
                // Removing before posting keeps at most one pending tick, even when
                // enableCommandsRunnable has already posted one.
                btHandler.removeCallbacks(this)
                btHandler.postDelayed(this, 30000)
            }
        }
    }

    /**
     * Posted by stopScan on the BT thread. Every queued command is reported as CANCELED and the
     * queue is emptied, then any running command is cancelled, and only canvases that are not
     * active are disconnected and forgotten.
     */
    private val stopRunnable = Runnable {
        synchronized(userCommands) {
            for (btCommand in userCommands) {
                btCommand.status = BtCommand.Status.CANCELED
                bleListener?.onCommandResult(btCommand)
            }
            userCommands.clear()
        }

        currentCommand?.let { cancelCurrentCommand() }

        synchronized(deviceMap) {
            // Ids are collected first and removed after the loop, because removing from the map
            // while iterating its values would break the iteration.
            val removeDevices = HashSet<String>()
            for (btleDevice in deviceMap.values) {
                if (!btleDevice.isActive) {
                    btleDevice.disconnect(true)
                    removeDevices.add(btleDevice.deviceId!!)
                }
            }
            deviceMap.keys.removeAll(removeDevices)
        }
    }

    /**
     * Disconnecting the running command's device makes its pending connect or transfer end on the
     * command thread, which then sees cancelReceived and reports the command as cancelled.
     */
    private fun cancelCurrentCommand() {
        cancelReceived = true
        currentBtleDevice!!.disconnect(false)
    }

    /**
     * Posted by reset on the BT thread. It disconnects and forgets every canvas, whether active or
     * not, and then drops all pending work on the three handlers, including scan ticks, queued
     * command runs and resolves.
     */
    private val resetRunnable = Runnable {
        synchronized(deviceMap) {
            for (btleDevice in deviceMap.values) {
                btleDevice.disconnect(true)
            }
            deviceMap.clear()
        }
        commandHandler.removeCallbacksAndMessages(null)
        btHandler.removeCallbacksAndMessages(null)
        resolveHandler.removeCallbacksAndMessages(null)
    }

    /**
     * Scheduled by sendNextCommand while commands are disabled. It enables commands, runs the
     * queue and starts the periodic scan tick from this point.
     */
    private val enableCommandsRunnable = Runnable {
        commandsEnabled = true
        sendNextCommand()
        btHandler.removeCallbacks(scanRunnable)
        btHandler.post(scanRunnable)
    }

    private val scanCallback: ScanCallback = object : ScanCallback() {
        // Each batched result goes through the same path as a single result, with callback type 0.
        override fun onBatchScanResults(results: List<ScanResult>) {
            for (result in results) {
                onScanResult(0, result)
            }
        }

        // Maps the known scanner error codes to their names for the log, and uses "OTHER" for any
        // other code. There is no retry here; the next scanRunnable tick calls startScan again.
        override fun onScanFailed(errorCode: Int) {
            super.onScanFailed(errorCode)
            var errorString = "OTHER"
            when (errorCode) {
                SCAN_FAILED_ALREADY_STARTED -> errorString = "SCAN_FAILED_ALREADY_STARTED"
                SCAN_FAILED_APPLICATION_REGISTRATION_FAILED -> errorString = "SCAN_FAILED_APPLICATION_REGISTRATION_FAILED"
                SCAN_FAILED_INTERNAL_ERROR -> errorString = "SCAN_FAILED_INTERNAL_ERROR"
                SCAN_FAILED_FEATURE_UNSUPPORTED -> errorString = "SCAN_FAILED_FEATURE_UNSUPPORTED"
            }
            Log.e(TAG, String.format(Locale.US, "Scan failed with code: %d (%s)", errorCode, errorString))
        }

        // Results are handed to the BT thread, so all scan-driven changes to deviceMap happen in
        // order on one thread. Results that arrive after stopScan are dropped there by the
        // isScanning check.
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            super.onScanResult(callbackType, result)
            btHandler.post {
                if (isScanning) {
                    val scanRecord = result.scanRecord ?: return@post
                    scanRecord.serviceUuids?.let { uuids ->
                        if (uuids.size > 0) {
                            for (uuid in uuids) {
                                // Status advertisements only refresh canvases that are already
                                // known, and the listener hears about it only when the advertised
                                // flags differ from the flags stored before.
                                if (uuid.uuid.toString() == STATUS_SERVICE_UUID.toString()) {
                                    val deviceId = scanRecord.getDeviceId()
                                    deviceId?.let {
                                        synchronized(deviceMap) {
                                            val device = deviceMap[deviceId]
                                            device?.let {
                                                val oldFlags = device.flags

                                                val serviceData = scanRecord.getServiceData(AD_SERVICE_UUID)
                                                device.setData(serviceData)

                                                if (!Arrays.equals(oldFlags, device.flags)) {
                                                    Log.i(TAG, "Status Service found! $deviceId ${serviceData?.contentToString()}")
                                                    bleListener?.onCanvasAddedOrUpdated(device.btAddress, device.deviceId ?: deviceId, device.rssi, device.version, device.flags, device.publicKey)
                                                }
                                            }
                                        }
                                    }
                                    // Status advertisements never create a device, so the loop
                                    // goes on to the next advertised UUID.
                                    continue
                                }

                                // A main-service advertisement either refreshes a known canvas or
                                // registers a new one. Processing of this advertisement ends after
                                // the first such UUID.
                                if (uuid.uuid.toString() == SERVICE_UUID.toString()) {
                                    val btAddress = result.device.address
                                    val deviceId = scanRecord.getDeviceId()
                                    val serviceData = scanRecord.getServiceData(AD_SERVICE_UUID)
                                    val rssi = result.rssi

                                    synchronized(deviceMap) {
                                        val btleDevice: BTLEDevice?

                                        if (deviceId == null) {
                                            // No device id in the advertisement, look the device up by its address
                                            btleDevice = deviceMap.values.firstOrNull { it.btAddress == btAddress }
                                        } else {
                                            // When the advertisement has an id, the device is
                                            // found by it. If the canvas now advertises from a
                                            // different address, the stored BluetoothDevice is
                                            // replaced so later connects use the new one.
                                            btleDevice = deviceMap[deviceId]
                                            btleDevice?.let {
                                                if (it.btAddress != btAddress) {
                                                    it.setDevice(result.device)
                                                }
                                            }
                                        }

                                        if (btleDevice != null) {
                                            // A missing service-data block is passed as the single
                                            // byte 0.
                                            btleDevice.setVersion(serviceData ?: byteArrayOf(0))
                                            btleDevice.rssi = rssi
                                            bleListener?.onSignalStrengthUpdated(btleDevice.deviceId!!, btleDevice.rssi, btleDevice.version, btleDevice.flags)
                                        } else {
                                            Log.i(TAG, "Found Canvas " + (deviceId ?: btAddress))
                                            // A new canvas with an id is added and announced at
                                            // once. One without an id is handed to resolveDeviceId
                                            // and is not added here, so later advertisements from
                                            // it create a new object again until a resolve
                                            // succeeds.
                                            BTLEDevice(
                                                result.device,
                                                deviceId,
                                                rssi,
                                                serviceData
                                            ).apply {
                                                if (this.deviceId == null) {
                                                    // No device id available, we need to fetch it via BT and get the device id
                                                    resolveDeviceId(this)
                                                    return@synchronized
                                                }

                                                deviceMap[this.deviceId!!] = this
                                                bleListener?.onCanvasAddedOrUpdated(this.btAddress, this.deviceId!!, rssi, version, flags, publicKey)
                                            }
                                        }
                                    }
                                    return@post
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Command loop run on the command thread. Each run handles at most one command and then calls
     * sendNextCommand, so the queue drains one command per run until getNextCommand finds none.
     */
    private val sendNextCommandRunnable: Runnable = object : Runnable {
        // Walks the queue in order and picks the first command whose device id maps to a known
        // canvas. A command whose canvas is unknown triggers onCanvasRemoved and is skipped
        // without being dequeued.
        private fun getNextCommand(): BtCommand? {
            currentBtleDevice = null
            currentCommand = null

            val numCommands = userCommands.size
            if (numCommands > 0) {
                synchronized(userCommands) {
                    for (btCommand in userCommands) {
                        currentBtleDevice = getCanvasByDeviceId(btCommand.deviceId)

                        if (currentBtleDevice == null) {
                            bleListener?.onCanvasRemoved(btCommand.deviceId!!)
                            continue
                        }

                        // The address is copied onto the command because removeCommand matches
                        // queued entries by address and command string.
                        btCommand.address = currentBtleDevice!!.btAddress
                        currentCommand = btCommand
                        break
                    }
                }
            }

            return currentCommand
        }

        // Only marks the command; run reports it once, at its end.
        private fun onCommandCanceled() {
            currentCommand?.let { btCommand ->
                btCommand.status = BtCommand.Status.CANCELED
            }
        }

        // Removes every queued entry with the same address and command string, not only this
        // instance. Indices are removed from highest to lowest so each removal does not shift the
        // ones still to come. Example: matches at 1 and 3 are removed as 3, then 1. Returns
        // whether anything was removed.
        private fun removeCommand(btCommand: BtCommand): Boolean {
            val positionsToRemove = ArrayList<Int>()
            var removed = false
            synchronized(userCommands) {
                for (j in userCommands.indices) {
                    val cmd = userCommands[j]
                    if (btCommand.address == cmd.address && btCommand.command == cmd.command) {
                        positionsToRemove.add(j)
                    }
                }
                if (positionsToRemove.size > 0) {
                    positionsToRemove.sortDescending()
                    for (pos in positionsToRemove) {
                        userCommands.removeAt(pos)
                    }
                    removed = true
                }
            }
            return removed
        }

        // If the adapter is off, or no command can be matched to a known canvas, the run ends
        // without reposting itself; the queue then waits until something else calls
        // sendNextCommand.
        override fun run() {
            bleListener?.checkPermissionsAndBtLocationEnabled(false)

            val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
            if (bluetoothManager.adapter.isEnabled) {
                val btCommand = getNextCommand() ?: return

                try {
                    if (cancelReceived) {
                        btCommand.status = BtCommand.Status.CANCELED
                    } else if (currentBtleDevice != null) {
                        btCommand.address = currentBtleDevice!!.btAddress
                        val commandDevice = currentBtleDevice!!
                        // An already connected canvas is reused; otherwise a connect with a 10 s
                        // timeout is tried.
                        if (commandDevice.connectionStatus == CONNECTION_STATUS_CONNECTED || connectToDevice(commandDevice, context, CONNECT_TIMEOUT_MS)) {
                            // V2 applies when the canvas supports RSA and the command does not ask
                            // for the V1 fallback. The steps are to get the public key, push the
                            // shared key once, authenticate when a challenge is present, and run
                            // the command only if the canvas is authenticated.
                            if (commandDevice.supportsRsaEncryption() && !btCommand.fallbackV1()) {
                                btCommand.apiUsed = BtCommand.API.V2

                                // Fetch public key if we don't have it yet
                                val publicKey = commandDevice.publicKey ?: commandDevice.fetchPublicKey()?.also {
                                    // A newly fetched public key is announced to the listener so
                                    // it sees the updated key for this canvas.
                                    bleListener?.onCanvasAddedOrUpdated(commandDevice.btAddress, commandDevice.deviceId!!, commandDevice.rssi, commandDevice.version, commandDevice.flags, commandDevice.publicKey)
                                }

                                if (publicKey == null) {
                                    btCommand.error = BtCommand.Error.COULD_NOT_CONNECT
                                    btCommand.response = "Could not get public key"
                                } else if (!commandDevice.aesKeyPushed) {
                                    val code = commandDevice.pushAesKey()
                                    if (code != HttpURLConnection.HTTP_OK) {
                                        btCommand.error = BtCommand.Error.COULD_NOT_CONNECT
                                        btCommand.response = "Could not push shared key - code: $code"
                                    }
                                }

                                // Only authenticate if a challenge was passed in
                                val challenge = btCommand.challenge
                                // Authentication is skipped when the canvas is already
                                // authenticated or when the command carries no challenge.
                                if (!commandDevice.authenticated && challenge != null) {
                                    val code = commandDevice.authenticate(challenge)
                                    if (code != HttpURLConnection.HTTP_OK) {
                                        btCommand.error = BtCommand.Error.COULD_NOT_CONNECT
                                        btCommand.response = "Could not authenticate - code: $code"
                                    }
                                }

                                // An earlier step may already have set an error; in that case the
                                // error is kept and the generic authentication message is not
                                // written over it.
                                if (commandDevice.authenticated) {
                                    // Send user's command now that it has been authenticated
                                    commandDevice.runCommand(btCommand)
                                } else if (btCommand.error == BtCommand.Error.NONE) {
                                    // Not authenticated and no error recorded yet, report the failed authentication
                                    btCommand.error = BtCommand.Error.COULD_NOT_CONNECT
                                    btCommand.response = "Could not authenticate - challenge: ${btCommand.challenge}"
                                }
                            } else {
                                btCommand.apiUsed = BtCommand.API.V1

                                // V1 Canvases just send the user's command value
                                commandDevice.runCommand(btCommand)
                            }
                        } else if (cancelReceived) {
                            // A failed connect while cancelReceived is set comes from
                            // cancelCurrentCommand disconnecting the device, so the command is
                            // marked CANCELED and not given a connection error.
                            onCommandCanceled()
                        } else {
                            btCommand.error = BtCommand.Error.COULD_NOT_CONNECT
                            btCommand.response = "Connection to canvas failed"
                        }
                    } else {
                        btCommand.error = BtCommand.Error.COULD_NOT_CONNECT
                        btCommand.response = "Canvas no longer in range"
                    }
                } catch (e: Exception) {
                    // Any exception leaves the canvas disconnected and the command marked
                    // INTERNAL. The loop still goes on below to dequeue, report and start the next
                    // command.
                    currentBtleDevice?.disconnect(false)
                    btCommand.error = BtCommand.Error.INTERNAL
                    btCommand.response = "Exception sending command: " + e.message
                    Log.e(TAG, "Exception sending command", e)
                }

                // The command is dequeued before its result is reported, and cancelReceived is
                // cleared so a cancel never carries over to the next command. A command no longer
                // queued was already reported, as cancelled, by stopScan.
                val queued = removeCommand(btCommand)
                cancelReceived = false

                try {
                    // A listener exception is logged so the command loop is not broken and the
                    // next command still starts.
                    if (queued) bleListener?.onCommandResult(btCommand)
                } catch (e: Exception) {
                    Log.e(TAG, "Exception in listener", e)
                }

                currentCommand = null
                currentBtleDevice = null

                sendNextCommand()
            }
        }
    }

    /**
     * The singleton keeps the application context instead of the caller's context, so the context
     * it holds lives as long as the app.
     */
    init {
        this.context = context.applicationContext
    }

    /**
     * After a successful connect, counts the connected map entries that have this device id and,
     * if there are more than MAX_CONNECTIONS, disconnects the one with the smallest timestamp.
     * Returns whether the connect succeeded.
     */
    private fun connectToDevice(device: BTLEDevice, context: Context, timeoutMs: Int): Boolean {
        if (device.connect(context, timeoutMs)) {
            Log.i(TAG, "Connected to $device")

            synchronized(deviceMap) {
                var numConnections = 0
                var longestConnectedDevice: BTLEDevice? = null
                for (btleDevice in deviceMap.values) {
                    if (btleDevice.deviceId == device.deviceId && btleDevice.connectionStatus == CONNECTION_STATUS_CONNECTED) {
                        numConnections++
                        if (longestConnectedDevice == null || longestConnectedDevice.timestamp > btleDevice.timestamp) {
                            longestConnectedDevice = btleDevice
                        }
                    }
                }
                if (numConnections > MAX_CONNECTIONS) {
                    longestConnectedDevice!!.disconnect(true)
                }
            }

            return true
        }

        Log.w(TAG, "Could not connect to $device")
        return false
    }

    private fun getHandler(name: String): Handler {
        val handlerThread = HandlerThread(name)
        handlerThread.start()
        val looper = handlerThread.looper
        return Handler(looper)
    }

    /**
     * Connects on the resolve thread to learn a canvas's device id, then adds the canvas on the BT
     * thread. Queued resolves that have not started yet are dropped before the new one is posted,
     * so only the latest waiting canvas is handled. A resolve that is already running is not
     * stopped.
     */
    private fun resolveDeviceId(btleDevice: BTLEDevice) {
        val runnable = Runnable {
            // Check if we've resolved in the mean time
            if (deviceMap[btleDevice.deviceId ?: ""] != null) {
                Log.i(TAG, "Already resolved $btleDevice")
                return@Runnable
            }

            // Connect to canvas
            if (btleDevice.connect(context, 4000)) {
                // Fetch the canvas's device id
                btleDevice.runCommand(BtCommand(btleDevice.btAddress, null, "get_uuid", null, null))
            }

            // Disconnect
            btleDevice.disconnect(true)

            // Without an id the canvas cannot be keyed in deviceMap, so it is dropped and may be
            // resolved again from a later advertisement.
            if (btleDevice.deviceId == null) {
                Log.i(TAG, "Could not resolve device ID for $btleDevice")
                return@Runnable
            }

            // Add this device's UUID to our map
            val handlerAdd = Runnable {
                // The check is done again under the lock on the BT thread, because the canvas may
                // have been registered from a scan result while the resolve was connecting.
                synchronized(deviceMap) {
                    if (deviceMap[btleDevice.deviceId!!] == null) {
                        deviceMap[btleDevice.deviceId!!] = btleDevice
                        bleListener?.onCanvasAddedOrUpdated(btleDevice.btAddress, btleDevice.deviceId!!, btleDevice.rssi, btleDevice.version, btleDevice.flags, btleDevice.publicKey)
                    } else {
                        Log.i(TAG, "Already resolved $btleDevice")
                    }
                }
            }

            btHandler.post(handlerAdd)
        }

        // Stop pending resolves
        resolveHandler.removeCallbacksAndMessages(null)

        // Start a new resolve
        resolveHandler.post(runnable)
    }

    /**
     * With commands enabled, any pending run is removed before posting, so at most one run is
     * waiting. While disabled, each call pushes the enable step back to five seconds from now.
     * Example: calls at 0 s and 3 s enable commands at 8 s.
     */
    private fun sendNextCommand() {
        if (commandsEnabled) {
            commandHandler.removeCallbacks(sendNextCommandRunnable)
            commandHandler.post(sendNextCommandRunnable)
        } else {
            commandHandler.removeCallbacks(enableCommandsRunnable)
            commandHandler.postDelayed(enableCommandsRunnable, 5000)
        }
    }

// ***************************************************
// *** Public Methods
// ***************************************************

    private fun getCanvasByDeviceId(deviceId: String?): BTLEDevice? = deviceId?.let { deviceMap[it] }

    /**
     * Set the listener that receives scan and command events
     * @param bleListener The listener
     */
    fun setBleListener(bleListener: BLEListener) {
        // Only one listener is kept; a new call replaces the previous one.
        this.bleListener = bleListener
    }

    /**
     * Cancel a pending command before it is issued
     * @param messageId The id of the command that has been queued
     */
    fun cancelUserCommand(messageId: String) {
        // The check runs on the caller's thread. A match cancels the running command through a
        // disconnect, and the command thread reports it as CANCELED.
        if (currentCommand?.msgId == messageId) {
            cancelCurrentCommand()
            return
        }

        // A queued command is removed on the BT thread by its first msgId match, and no result is
        // reported for it.
        btHandler.post {
            synchronized(userCommands) {
                for (btCmd in userCommands) {
                    if (btCmd.msgId == messageId) {
                        userCommands.remove(btCmd)
                        break
                    }
                }
            }
        }
    }

    /**
     * Disconnect from a Canvas that has been used recently
     * @param deviceId DeviceID of the canvas to disconnect from
     */
    fun disconnect(deviceId: String) {
        // The canvas is disconnected and forgotten whether it is active or not. A later
        // advertisement registers it again.
        synchronized(deviceMap) {
            deviceMap[deviceId]?.disconnect(true)
            deviceMap.remove(deviceId)
        }
    }

    /**
     * Clear the status of the scanner and stop all threads
     */
    fun reset() {
        // Only the cancel flag is cleared at once; the rest of the reset is done on the BT thread,
        // after the work already queued there.
        cancelReceived = false
        btHandler.removeCallbacks(resetRunnable)
        btHandler.post(resetRunnable)
    }

    /**
     * Send a challenge string that is used to authenticate commands issued to a particular canvas
     * @param deviceId UUID of the canvas
     * @param challenge The challenge string
     */
    fun setChallenge(deviceId: String, challenge: String?) {
        // Uses the userCommands lock, the same lock addUserCommand holds when it reads and writes
        // challengeMap. A null challenge removes the stored one.
        synchronized(userCommands) {
            if (challenge != null) {
                challengeMap[deviceId] = challenge
            } else {
                challengeMap.remove(deviceId)
            }
        }
    }

    /**
     * Start scanning for canvases
     */
    fun startScan() {
        // The scanner is looked up once and reused by later calls.
        if (bluetoothLeScanner == null) {
            context.let {
                val bluetoothManager = it.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
                bluetoothLeScanner = bluetoothManager.adapter.bluetoothLeScanner
            }
        }

        // While commands are disabled, this starts the five-second timer that enables commands and
        // the periodic scan tick.
        sendNextCommand()

        val filters = mutableListOf<ScanFilter>()
        // The two filters are alternatives: the platform reports an advertisement that matches
        // either the main service or the status service.
        filters += ScanFilter.Builder().setServiceUuid(ParcelUuid(SERVICE_UUID)).build()
        filters += ScanFilter.Builder().setServiceUuid(ParcelUuid(STATUS_SERVICE_UUID)).build()
        // A report delay of 0 delivers each result through onScanResult as it arrives, not in
        // batches.
        val scanSettings = ScanSettings.Builder().setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE).setScanMode(ScanSettings.SCAN_MODE_BALANCED).setReportDelay(0L).build()

        // Set before the scan starts, so results posted to the BT thread are not dropped by the
        // isScanning check in the callback.
        isScanning = true
        bluetoothLeScanner!!.startScan(filters, scanSettings, scanCallback)
    }

    /**
     * Stop scanning for canvases
     */
    fun stopScan() {
        // Clearing both flags stops further scan ticks and makes the next sendNextCommand schedule
        // the enable step again, not run a command.
        isScanning = false
        commandsEnabled = false

        val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?
        val adapter = bluetoothManager?.adapter
        // The scanner is only stopped when the adapter is on and a scanner was obtained.
        if (adapter?.isEnabled == true && bluetoothLeScanner != null) {
            bluetoothLeScanner!!.stopScan(scanCallback)
        }

        btHandler.removeCallbacks(stopRunnable)
        // Removing first keeps a single pending stopRunnable when stopScan is called several times
        // in a row.
        btHandler.post(stopRunnable)
    }

    /**
     * Send an arbitrary string value to a canvas
     * @param btCommand The command to send
     */
    fun addUserCommand(btCommand: BtCommand) {
        // The command is queued on the BT thread, in call order with scan results and
        // cancellations.
        btHandler.post {
            btCommand.status = BtCommand.Status.PENDING

            synchronized(userCommands) {
                btCommand.deviceId?.let { deviceId ->
                    var challenge = btCommand.challenge

                    // A challenge carried by the command becomes the stored one for its device. A
                    // command without one gets the last stored challenge, or stays without one if
                    // none is stored.
                    if (challenge != null) {
                        challengeMap[deviceId] = challenge
                    } else {
                        challenge = challengeMap[deviceId]
                        btCommand.challenge = challenge
                    }
                }

                userCommands.add(btCommand)
            }

            bleListener?.onCommandAdded(btCommand)

            // A command thread that is already busy picks up the new command itself through its
            // own sendNextCommand when it finishes.
            if (currentCommand == null) {
                sendNextCommand()
            }
        }
    }

    /**
     * Get the challenge associated with a device
     * @param deviceId Device id (UUID) of the canvas
     */
    fun getChallenge(deviceId: String): String? = challengeMap[deviceId]

    companion object {
        private const val TAG = "BTLEManager"
        private const val CONNECT_TIMEOUT_MS = 10000
        /**
         * connectToDevice disconnects a canvas once more than this many connected map entries
         * share one device id.
         */
        private const val MAX_CONNECTIONS = 1

        val SERVICE_UUID: UUID = UUID.fromString("c8f34faa-15fe-412b-a19c-5e1bd8273efb")
        val STATUS_SERVICE_UUID: UUID = UUID.fromString("c8f34faa-15fe-412b-a19c-5e1bd8273efc")
        val BROADCAST_CHARACTERISTIC_UUID: UUID = UUID.fromString("0115ad6c-ac02-4fb5-8ca5-2942794631e8") // V1
        val REQUEST_CHARACTERISTIC_UUID: UUID = UUID.fromString("3d05aba6-8fb3-4d90-8f19-7d5209f9d932") // V1
        val BROADCAST_CHARACTERISTIC_UUID_V2: UUID = UUID.fromString("3d05aba6-8fb3-4d90-8f19-7d5209f9d933") // V2
        val REQUEST_CHARACTERISTIC_UUID_V2: UUID = UUID.fromString("3d05aba6-8fb3-4d90-8f19-7d5209f9d934") // V2
        /**
         * Key for the service data read from advertisements, which is passed to setData and
         * setVersion.
         */
        private val AD_SERVICE_UUID: ParcelUuid = ParcelUuid.fromString("00004faa-0000-1000-8000-00805f9b34fb")

        @SuppressLint("StaticFieldLeak")
        private var singleton: BTLEManager? = null

        /**
         * Reads the "challenge" field of the JSON string and returns the integer before its first
         * underscore. Example: a challenge field of "123_xyz" gives 123. A field without an
         * underscore gives 0, and invalid JSON, a missing field or a non-numeric prefix is logged
         * and also gives 0.
         */
        fun getChallengeExpiryTs(challengeString: String): Int {
            return try {
                val json = JSONObject(challengeString)
                val challengeToken: String = json.getString("challenge")
                challengeToken.substringBefore('_', "0").toInt()
            } catch (e: Exception) {
                Log.e(TAG, "Could not parse time from challenge: $challengeString")
                0
            }
        }

        /**
         * The context is used only by the call that creates the instance; later calls return that
         * instance and do not use their context.
         */
        fun getInstance(context: Context): BTLEManager {
            if (singleton == null) {
                synchronized(this) {
                    if (singleton == null) {
                        singleton = BTLEManager(context)
                    }
                }
            }
            return singleton!!
        }
    }
}
