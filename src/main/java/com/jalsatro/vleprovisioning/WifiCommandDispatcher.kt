package com.jalsatro.vleprovisioning

import android.annotation.SuppressLint
import android.net.wifi.ScanResult
import com.jalsatro.vleprovisioning.models.FlutterCommand
import com.jalsatro.vleprovisioning.models.WifiCanvas
import com.jalsatro.vleprovisioning.models.WifiCommand
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * Manages Wifi Methods with the Command Model & Response Models,
 * Implementing the [sendCommandToProtocol] abstract methods based on the protocol/message.
 */
class WifiCommandDispatcher(
    private val vleWifiManager: VleWifiManager,
    ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
    internal val interval: Long = TimeUnit.SECONDS.toMillis(15)
) : FlutterCommandDispatcher() {

    private val ioScope = CoroutineScope(ioDispatcher)
    var wifiScanningJob: Job? = null

    companion object {
        const val TAG = "WifiCommandDispatcher"
    }

    /** Disposing the [vleWifiManager] */
    override fun dispose() {
        super.dispose()

        vleWifiManager.dispose()
    }

    /** Sends the [command] to the [VleWifiManager.sendWifiDemoCommand] Method. */
    override fun sendCommandToProtocol(command: FlutterCommand) {
        Timber.tag(TAG).d("sendCommandToProtocol(command): $command")
        val wifiDemoCommand = VleProvisioningContract.getToDemoCommand(
            methodChannelCall = command.methodCall
        )
        Timber.tag(TAG).d("sendWifiDemoCommand args: $wifiDemoCommand ")
        val demoCommand = command.run {
            // "reprovision" and "demo_cmd" both send the command's own demoCmdAction. Any other
            // contract name is sent unchanged as the command.
            when (wifiDemoCommand) {
                VleProvisioningContract.REPROVISION_CMD,
                VleProvisioningContract.DEMO_CMD -> demoCmdAction
                else -> wifiDemoCommand
            }
        }

        val wifiCommand = WifiCommand(
            deviceId = command.deviceSerial,
            messageId = command.messageId,
            methodCall = command.methodCall,
            arg = demoCommand
        )

        vleWifiManager.sendWifiDemoCommand(
            // Define the Wifi Command
            wifiCommand = wifiCommand,
            // On Error, fail the [command].
            onError = { error ->
                Timber.tag(TAG).d("onError = { error -> $error")
                error?.let { command.failCommand(wifiError = it) }
                // Remove the command from the command queue.
                removeCompletedCommand(command.methodCall)
                // Run the next command in the queue.
                runNextQueuedCommand()
            },
            // If the [command] is not done yet, emit the [wifiResponse.body].
            onComplete = { wifiResponse, responseBody ->
                if (command.hasTimedOutOrFailed.not()) {
                    Timber.tag(TAG).d(
                        "onComplete = { wifiResponse: $wifiResponse\n responseBody: $responseBody"
                    )

                    command.completeCommand(data = responseBody)
                }
                // Remove the command from the command queue after the command completes.
                removeCompletedCommand(command.methodCall)
                // Run the next command in the queue.
                runNextQueuedCommand()
            }
        )
    }

    @SuppressLint("BinaryOperationInTimber")
    override fun startScanForProtocol() {
        Timber.tag(TAG).d("startScanForProtocol() - wifiScanningJob: $wifiScanningJob")
        // Skip if a Wifi Scanning Job already exists
        if (wifiScanningJob != null) {
            return
        }

        Timber.tag(TAG).d("Starting Wifi Scan.")
        wifiScanningJob = ioScope.launch {
            Timber.tag(TAG).d("Started Wifi Scan.")
            while (true) {
                // The loop ends only by cancellation. ensureActive and delay are where a cancel
                // from stopScanForProtocol takes effect.
                ensureActive()

                Timber.tag(TAG)
                    .d("Preparing to fetch the latest nearby Wifi Networks.")
                // A null list is treated as no networks, so the loop still waits and retries.
                val latestScanResults = vleWifiManager.getWifiList() ?: emptyList()
                Timber.tag(TAG).d("Current Wifi ScanResults size: ${latestScanResults.size}")

                latestScanResults.forEach { scanResult ->
                    detectCanvasWifi(scanResult)
                }
                Timber.tag(TAG)
                    .d(
                        "Finished scanning for Wifi Networks in this pass. " +
                                "Waiting $interval ms before the next pass."
                    )

                // The wait starts after a pass ends, so passes begin every scan time plus
                // interval. By default interval is 15000 ms.
                delay(interval)

                Timber.tag(TAG)
                    .d("Finished waiting $interval ms. Ready to try again.")
            }
        }
    }

    override fun stopScanForProtocol() {
        Timber.tag(TAG).d("Stopping Wifi Scan...")
        wifiScanningJob?.cancel()
        // Clearing the field lets the next startScanForProtocol launch a fresh loop.
        wifiScanningJob = null
        Timber.tag(TAG).d("Stopped Wifi Scan.")
    }

    /** Checks that a [command]'s protocol is Wifi. */
    override fun shouldSendCommand(command: FlutterCommand): Boolean =
        command.connectionType == VleProvisioningContract.CONNECTION_TYPE_WIFI

    /**
     * When a Wifi Network ([scanResult]) is detected, check if
     * it is a Canvas Wifi Network.
     */
    private fun detectCanvasWifi(scanResult: ScanResult) {
        // "JalsatroAP" does not contain "VAP", so both checks are needed. A matching network seen in
        // every pass is emitted again every pass.
        if (scanResult.SSID.contains("VAP") || scanResult.SSID.contains("JalsatroAP")) {

            val wifiCanvas = WifiCanvas(
                scanResult.SSID,
                scanResult.level
            )
            Timber.tag(TAG).d("wifiCanvas.deviceId: (${wifiCanvas.deviceId}): $wifiCanvas")
            emitScannedDeviceSerial(canvasSerial = wifiCanvas.deviceId)
        }
    }
}
