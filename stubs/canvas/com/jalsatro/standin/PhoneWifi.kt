// Stand-in for the phone's Wi-Fi in the Robolectric world (a device): a network request for the
// SSID of a Wi-Fi canvas in range, and the plain Wi-Fi request, are answered with onAvailable, and
// the canvas reached is the one CanvasServer answers for; the request for a canvas out of range is
// answered with onUnavailable, as the phone does when the network is not found.
// A network's name lookup goes through the JDK (Robolectric's libcore lacks it).
package com.jalsatro.standin

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkRequest
import android.net.wifi.WifiNetworkSpecifier
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowConnectivityManager
import org.robolectric.shadows.ShadowNetwork
import java.net.InetAddress

object PhoneWifi {
    @Volatile var canvases: List<StandInCanvas> = emptyList()

    /** The canvas whose access point the phone joined last. */
    @Volatile var joined: StandInCanvas? = null
}

@Implements(ConnectivityManager::class)
class ShadowCanvasConnectivityManager : ShadowConnectivityManager() {
    @Implementation
    override fun requestNetwork(request: NetworkRequest, networkCallback: ConnectivityManager.NetworkCallback) {
        super.requestNetwork(request, networkCallback)
        answer(request, networkCallback)
    }

    @Implementation
    override fun requestNetwork(request: NetworkRequest, networkCallback: ConnectivityManager.NetworkCallback, timeoutMs: Int) {
        super.requestNetwork(request, networkCallback, timeoutMs)
        answer(request, networkCallback)
    }

    private fun answer(request: NetworkRequest, networkCallback: ConnectivityManager.NetworkCallback) {
        val ssid = (request.networkSpecifier as? WifiNetworkSpecifier)?.ssidPatternMatcher?.path
        if (ssid != null) {
            val canvas = PhoneWifi.canvases.firstOrNull { "VAP-${it.serial}" == ssid && it.inRange }
                ?: return networkCallback.onUnavailable()
            PhoneWifi.joined = canvas
        }
        networkCallback.onAvailable(ShadowNetwork.newInstance(NETWORK_ID))
    }

    companion object {
        private const val NETWORK_ID = 43
    }
}

@Implements(Network::class)
class ShadowLocalNetwork : ShadowNetwork() {
    @Implementation
    fun getAllByName(host: String): Array<InetAddress> = InetAddress.getAllByName(host)
}
