/*
 * Opens URL connections either over the default route or over a requested Wi-Fi network. The
 * suspending path asks ConnectivityManager for Wi-Fi and briefly binds the whole process to the
 * offered network while opening the connection. It then restores the earlier binding and resumes
 * the caller with the connection, or with null.
 */
package com.jalsatro.vleprovisioning

import android.annotation.SuppressLint
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import java.io.IOException
import java.net.URL
import java.net.URLConnection
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import timber.log.Timber

@SuppressLint("BinaryOperationInTimber")
class UrlConnectionProvider(context: Context) {
    companion object {
        private const val TAG = "UrlConnectionProvider"
        private const val NETWORK_REQUEST_TIMEOUT_MS = 15000
    }

    private val appContext: Context = context.applicationContext

    @Throws(IOException::class)
    fun urlConnection(sUrl: String): URLConnection = URL(sUrl).openConnection()

    /**
     * Suspends until a Wi-Fi network is offered, resuming with null when none is within
     * NETWORK_REQUEST_TIMEOUT_MS.
     */
    suspend fun localUrlConnection(sUrl: String) = suspendCoroutine<URLConnection?> { continuation ->
        val cm = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val builder = NetworkRequest.Builder()

        //set the transport type to WIFI
        builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI)

        cm.requestNetwork(builder.build(), object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                super.onAvailable(network)
                // Unregistering first stops later callbacks for this request from resuming the
                // continuation a second time, which would throw.
                cm.unregisterNetworkCallback(this)

                var urlConnection: URLConnection? = null

                // Saved so the finally block can restore the previous process binding even when
                // opening the connection fails.
                val originalBoundNetwork = cm.boundNetworkForProcess

                cm.bindProcessToNetwork(network)

                try {
                    urlConnection = network.openConnection(URL(sUrl))
                } catch (e: IOException) {
                    Timber.tag(TAG).w(e, "Caught while trying to open local URL connection to \"$sUrl\".")
                } finally {
                    cm.bindProcessToNetwork(originalBoundNetwork)
                }

                // Resumes with null if opening threw, since urlConnection stays unset.
                continuation.resume(urlConnection)
            }

            override fun onUnavailable() {
                super.onUnavailable()
                cm.unregisterNetworkCallback(this)
                // Reached when no Wi-Fi network is offered within the timeout.
                continuation.resume(null)
            }
        }, NETWORK_REQUEST_TIMEOUT_MS)
    }
}
