package com.jalsatro.vleprovisioning

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import androidx.core.content.ContextCompat
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * An Android SDK compatible class to handle connecting to the SSID exposed by the Logic Engine.
 *
 * @param wifiManager for performing operations related to Android WiFi
 * @param vleNetworkApi performs network calls to the Logic Engine
 * @param provisioningResponseParser interface to provide an implementation that takes in an http request result and parses it as a ProvisioningResponse
 * @param ioDispatcher the dispatcher used to run coroutines during operations leveraging IO.
 * @param connectDelay the time (in milliseconds) to wait for a connection to "settle" before sending the Wi-Fi demo command
 * @param forgotNetworkDelay the time (in milliseconds) to wait after a network got forgotten
 */
@SuppressLint("BinaryOperationInTimber")
class VleWifiManagerLegacy(
    wifiManager: WifiManager,
    context: Context,
    vleNetworkApi: VleNetworkApi,
    provisioningResponseParser: ProvisioningResponseParser,
    ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
    val connectDelay: Long = defaultConnectDelay,
    val forgotNetworkDelay: Long = defaultForgotNetworkDelay
) : VleWifiManager(wifiManager, vleNetworkApi, provisioningResponseParser, ioDispatcher) {

    companion object {
        /**
         * 4 s = 4000 ms to let the connection settle, and 3 s = 3000 ms after forgetting.
         */
        val defaultConnectDelay: Long = TimeUnit.SECONDS.toMillis(4)
        val defaultForgotNetworkDelay: Long = TimeUnit.SECONDS.toMillis(3)
        private const val TAG = "VleWifiManagerLegacy"
        private const val AP_PASS = "AP_PASSPHRASE_PLACEHOLDER"
    }

    /**
     * The application context is held so this manager never keeps an Activity alive.
     */
    private val context: Context = context.applicationContext

    private fun connectToSsid(ssid: String, attemptConnect: Boolean = true): Boolean {
        val wifiConfig = WifiConfiguration()
        // WifiConfiguration expects quoted strings for ASCII values. For example, ssid Canvas is
        // stored as "Canvas" with the quotes.
        wifiConfig.SSID = "\"$ssid\""
        wifiConfig.status = WifiConfiguration.Status.ENABLED
        wifiConfig.preSharedKey = "\"$AP_PASS\""
        wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK)
        // Marked hidden so the framework actively probes for the SSID even when it isn't
        // broadcast.
        wifiConfig.hiddenSSID = true

        wifiManager.updateNetwork(wifiConfig)
        wifiManager.saveConfiguration()
        // addNetwork returns -1 when the configuration is rejected.
        val networkId = wifiManager.addNetwork(wifiConfig)
        // The second argument of enableNetwork disables other networks when true, which pushes the
        // device onto this SSID.
        val result = wifiManager.enableNetwork(networkId, attemptConnect)
        if (result) {
            // The configuration is persisted only after enabling succeeded.
            val saveResult: Boolean = wifiManager.saveConfiguration()
            Timber.tag(TAG).d("saveConfiguration() - saved: $saveResult")
        }

        return result
    }

    override suspend fun beforeSendingWifiDemoCommand(ioDispatcher: CoroutineDispatcher) {
        super.beforeSendingWifiDemoCommand(ioDispatcher)
        withContext(ioDispatcher) {
            // Waits connectDelay (4000 ms by default) after the base step so the connection can
            // settle first.
            delay(this@VleWifiManagerLegacy.connectDelay)
        }
    }

    override suspend fun forgetCanvasNetwork(ssid: String, ioDispatcher: CoroutineDispatcher): Boolean = withContext(ioDispatcher) {
        Timber.tag(TAG).d("forgetCanvasNetwork.Legacy - ")
        // Reading configuredNetworks needs ACCESS_FINE_LOCATION. Without it the method returns
        // false and removes nothing.
        val isLocationPermitted =
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        if (!isLocationPermitted) {
            Timber.tag(TAG)
                .e("ACCESS_FINE_LOCATION not granted. As a result, we can't forget Wifi Canvas SSID \"${ssid}\".")
            return@withContext false
        }
        var forgotSsid = false
        val existingConfigs = wifiManager.configuredNetworks
        // Stored SSIDs carry quotes, so both sides are compared unquoted. Only the first match is
        // removed.
        val bestMatchConfig = existingConfigs.firstOrNull { config -> config.getSanitizedSsid() == ssid }
        if (bestMatchConfig != null) {
            wifiManager.removeNetwork(bestMatchConfig.networkId)
            wifiManager.saveConfiguration()
            Timber.tag(TAG).d("Forgot SSID \"${bestMatchConfig.getSanitizedSsid()}\".")
            forgotSsid = true
        }

        if (forgotSsid) {
            Timber.tag(TAG).d("Delaying after forgetting network...")
            // Waits only when a network was actually removed.
            delay(forgotNetworkDelay)
            Timber.tag(TAG).d("Finished delaying after forgetting network.")
        }

        // False means no saved configuration matched the SSID.
        forgotSsid
    }

    override suspend fun isCanvasNetworkAvailable(ssid: String, ioDispatcher: CoroutineDispatcher): Boolean {
        return withContext(ioDispatcher) {
            connectToSsid(ssid, true)
        }
    }
}

/**
 * Strips every double quote, not only the surrounding ones. For example, "\"Can\"vas\"" becomes
 * Canvas.
 */
fun String.getSanitized(): String {
    return this.replace("\"", "")
}

fun WifiConfiguration.getSanitizedSsid(): String {
    // A null SSID yields an empty string.
    return this.SSID.orEmpty().getSanitized()
}
