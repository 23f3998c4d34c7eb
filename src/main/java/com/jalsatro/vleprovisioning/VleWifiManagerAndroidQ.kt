package com.jalsatro.vleprovisioning

import android.annotation.SuppressLint
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSpecifier
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import timber.log.Timber

/**
 * An Android SDK compatible class to handle connecting to the SSID exposed by the Logic Engine.
 * Works with clients running Android SDK 29 and up.
 *
 * @param wifiManager for performing operations related to Android WiFi
 * @param connectivityManager for performing operations related to Android network state
 * @param vleNetworkApi performs network calls to the Logic Engine
 * @param provisioningResponseParser interface to provide an implementation that takes in an http request result and parses it as a ProvisioningResponse
 * @param ioDispatcher the dispatcher used to run coroutines during operations leveraging IO.
 */
@SuppressLint("BinaryOperationInTimber")
class VleWifiManagerAndroidQ(
    wifiManager: WifiManager,
    vleNetworkApi: VleNetworkApi,
    provisioningResponseParser: ProvisioningResponseParser,
    private val connectivityManager: ConnectivityManager,
    ioDispatcher: CoroutineDispatcher = Dispatchers.IO
) : VleWifiManager(wifiManager, vleNetworkApi, provisioningResponseParser, ioDispatcher) {

    companion object {
        private const val TAG = "VleWifiManagerAndroidQ"
        private const val AP_PASS = "AP_PASSPHRASE_PLACEHOLDER"
    }

    /**
     * Kept so forgetCanvasNetwork can unregister it. Each request replaces the previous value.
     */
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    /**
     * Suspends until the first onAvailable, onLost or onUnavailable. True means the requested Wi-Fi
     * network came up and the process is bound to it; false means it was lost first or never found.
     */
    private suspend fun requestCanvasNetwork(ssid: String): Boolean = suspendCoroutine { continuation ->
        // The continuation may only be resumed once, even if the network is lost after becoming available
        var resumed = false
        networkCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                super.onAvailable(network)
                Timber.tag(TAG).d("connectToCanvas - onAvailable called - network.networkHandle: ${network.networkHandle}")
                // The command's request goes over the canvas network; forgetCanvasNetwork unbinds.
                connectivityManager.bindProcessToNetwork(network)
                if (!resumed) {
                    resumed = true
                    continuation.resume(true)
                }
            }

            override fun onLost(network: Network) {
                super.onLost(network)
                Timber.tag(TAG).d("connectToCanvas - onLost called")
                if (!resumed) {
                    resumed = true
                    continuation.resume(false)
                }
            }

            // The user declined the prompt or the network was not found.
            override fun onUnavailable() {
                super.onUnavailable()
                Timber.tag(TAG).d("connectToCanvas - onUnavailable called")
                if (!resumed) {
                    resumed = true
                    continuation.resume(false)
                }
            }
        }

        val specifierBuilder = WifiNetworkSpecifier.Builder()
        specifierBuilder.setSsid(ssid)
        specifierBuilder.setWpa2Passphrase(AP_PASS)
        val specifier = specifierBuilder.build()

        val requestBuilder = NetworkRequest.Builder()
        requestBuilder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        requestBuilder.setNetworkSpecifier(specifier)
        val request = requestBuilder.build()

        connectivityManager.requestNetwork(request, networkCallback!!)
    }

    override suspend fun forgetCanvasNetwork(ssid: String, ioDispatcher: CoroutineDispatcher): Boolean {
        Timber.tag(TAG).d("forgetCanvasNetwork - disconnectSsidAndroidQ or above.")
        // Clears any process binding so traffic follows the default network again.
        connectivityManager.bindProcessToNetwork(null)
        if (networkCallback != null) {
            // Unregistering releases the network request, which lets the system drop the
            // connection to the requested SSID.
            connectivityManager.unregisterNetworkCallback(networkCallback!!)
        }
        // Cleared so a repeated call skips unregistering, because unregistering a callback twice
        // throws IllegalArgumentException.
        networkCallback = null

        // Always reports success, whether or not a callback was registered.
        return true
    }

    override suspend fun beforeSendingWifiDemoCommand(ioDispatcher: CoroutineDispatcher) {
        super.beforeSendingWifiDemoCommand(ioDispatcher)
    }

    override suspend fun isCanvasNetworkAvailable(ssid: String, ioDispatcher: CoroutineDispatcher): Boolean {
        return requestCanvasNetwork(ssid)
    }
}
