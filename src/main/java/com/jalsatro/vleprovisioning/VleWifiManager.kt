/*
 * Runs one command against a canvas device over Wi-Fi. A background coroutine asks the platform
 * subclass to connect to the command's SSID, then sends the URL-encoded argument through the
 * network API. The subclass then forgets the network, and the parsed result goes to the caller's
 * callbacks. Subclasses supply connect and forget, and the companion picks the Android Q or legacy
 * one by SDK level. All work runs on one scope built from the injected dispatcher, so dispose
 * cancels every pending command.
 */
package com.jalsatro.vleprovisioning

import android.annotation.SuppressLint
import android.content.Context
import android.net.ConnectivityManager
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.os.Build
import com.jalsatro.vleprovisioning.models.WifiCommand
import com.jalsatro.vleprovisioning.models.WifiCommandResponse
import com.jalsatro.vleprovisioning.models.WifiError
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber

@SuppressLint("BinaryOperationInTimber")
abstract class VleWifiManager(
    protected val wifiManager: WifiManager,
    private val vleNetworkApi: VleNetworkApi,
    private val provisioningResponseParser: ProvisioningResponseParser,
    private val ioDispatcher: CoroutineDispatcher
) {
    /**
     * Shared by every sendWifiDemoCommand call. Once dispose cancels it, coroutines launched on it
     * later are cancelled before they run.
     */
    private val ioScope = CoroutineScope(ioDispatcher)

    /**
     * Called after connection to a canvas has succeeded and before the command is sent.
     * Does nothing by default.
     */
    protected open suspend fun beforeSendingWifiDemoCommand(dispatcher: CoroutineDispatcher) {
        //NOP
    }

    /**
     * This should act as the opposite to connecting to wifi networks through [isCanvasNetworkAvailable].
     * The resulting state should be that you are no longer connected to the VLE specified by the SSID.
     *
     * @return true if the wifi network has been forgotten/disconnected, false if otherwise.
     */
    protected abstract suspend fun forgetCanvasNetwork(ssid: String, dispatcher: CoroutineDispatcher): Boolean

    /**
     * Connects to a Canvas network if available.
     *
     * @return true if the canvas network is available.
     */
    protected abstract suspend fun isCanvasNetworkAvailable(ssid: String, dispatcher: CoroutineDispatcher): Boolean

    /**
     * Returns at once and does the work on ioScope, so callbacks run on that coroutine's
     * dispatcher, not the caller's thread. On a given call, at most one of onError and onComplete
     * fires.
     */
    fun sendWifiDemoCommand(
        wifiCommand: WifiCommand,
        onForgetNetwork: ((String) -> Unit)? = null,
        onError: ((WifiError?) -> Unit)? = null,
        onComplete: ((WifiCommandResponse, rawNetworkResponse: Any?) -> Unit)? = null
    ) {
        ioScope.launch {
            Timber.tag(TAG).i("Attempting to run command on SSID \"${wifiCommand.ssid}\"")

            isCanvasNetworkAvailable(wifiCommand.ssid, ioDispatcher).let {
                if (!it) {
                    Timber.tag(TAG).d("could not connect to ${wifiCommand.ssid}.")
                    // Releases the network request of the failed connection.
                    forgetCanvasNetwork(wifiCommand.ssid, ioDispatcher)
                    onError?.invoke(
                        WifiError(
                            errorCode = "800",
                            errorMessage = "COULD_NOT_CONNECT",
                            errorDetails = "Connection to canvas failed"
                        )
                    )

                    //This method failed early. Bail.
                    return@launch
                }
            }

            Timber.tag(TAG)
                .d("Should be connected to ${wifiCommand.ssid}. Trigger method: ${wifiCommand.methodCall}")

            // Ordered after the connection check and before the request, so subclasses can prepare
            // the connected network.
            beforeSendingWifiDemoCommand(ioDispatcher)

            sendWifiDemoCommandImpl(wifiCommand, onForgetNetwork, onError, onComplete)
        }
    }

    internal suspend fun sendWifiDemoCommandImpl(
        wifiCommand: WifiCommand,
        onForgetNetwork: ((String) -> Unit)? = null,
        onError: ((WifiError?) -> Unit)? = null,
        onComplete: ((WifiCommandResponse, rawNetworkResponse: Any?) -> Unit)? = null
    ) {
        Timber.tag(TAG).d("wifiDemoCommand - body: ${wifiCommand.arg}")

        // encodeSuspending returns null only for an unsupported charset name. Form encoding turns
        // spaces into '+', so "a b&c" is sent as "a+b%26c".
        val encodedBody = encodeSuspending(wifiCommand.arg, "UTF-8")!!
        val request =
            VleNetworkApi.VleNetworkRequest(
                encodedBody,
                vleNetworkApi.permissiveHostVerifier,
                vleNetworkApi.getPermissiveSocketFactory()
            )

        // Sent with the API's permissive host verifier and socket factory built into the request
        // above.
        val networkResponse = vleNetworkApi.callSuspending(request, true)

        Timber.tag(TAG).d(
            "sendWifiDemoCommand - " +
                    "\n response.responseCode: ${networkResponse.responseCode}" +
                    "\n response.responseBody: ${networkResponse.responseBody}" +
                    "\n response.isSuccessful: ${networkResponse.isSuccessful}"
        )

        // Runs after the response arrives and before parsing, so the canvas network is released
        // whether or not the command succeeded. onForgetNetwork fires only when the subclass
        // reports true.
        if (forgetCanvasNetwork(wifiCommand.ssid, ioDispatcher)) {
            //This call does nothing by default.
            onForgetNetwork?.invoke(wifiCommand.ssid)
        }

        val parsedResponse =
            provisioningResponseParser.processWifiNetworkResponse(wifiCommand, networkResponse)

        // hasSucceeded alone picks the branch. onComplete gets the parsed response plus its
        // response field as the raw value, while onError may receive a null error.
        if(parsedResponse.hasSucceeded) {
            Timber.tag(TAG)
                .d("Successfully processed Wifi Command $wifiCommand:\n$parsedResponse")
            onComplete?.invoke(parsedResponse, parsedResponse.response)
        } else {
            Timber.tag(TAG)
                .w("Failed to process Wifi Command $wifiCommand due to:\n${parsedResponse.error ?: "N/A"}")
            onError?.invoke(parsedResponse.error)
        }
    }

    fun dispose() {
        ioScope.cancel()
    }

    /**
     * Reads the results WifiManager already holds; no new scan is started here.
     */
    fun getWifiList(): List<ScanResult> {
        Timber.tag(TAG).d("getWifiList()")
        return wifiManager.scanResults
    }

    /**
     * Encoding runs on the injected dispatcher. An unknown charset name yields null instead of an
     * exception.
     */
    private suspend fun encodeSuspending(
        url: String?,
        enc: String = "UTF-8"
    ): String? = withContext(ioDispatcher) {
        try {
            URLEncoder.encode(url, enc)
        } catch (e: UnsupportedEncodingException) {
            null
        }
    }

    companion object {
        /**
         * System services come from the application context, but VleNetworkApi is given the
         * caller's context. On Q and above the subclass receives the ConnectivityManager; below Q
         * it receives the application context instead.
         */
        fun create(
            context: Context,
            responseParser: ProvisioningResponseParser = ProvisioningResponseParser()
        ): VleWifiManager {
            val appContext = context.applicationContext
            val wifiManager = appContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            val connManager =
                appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val vleNetworkApi = VleNetworkApi(context)

            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                VleWifiManagerAndroidQ(
                    wifiManager,
                    vleNetworkApi,
                    responseParser,
                    connManager
                )
            } else {
                VleWifiManagerLegacy(
                    wifiManager,
                    appContext,
                    vleNetworkApi,
                    responseParser
                )
            }
        }

        private const val TAG = "VleWifiManager"
    }
}
