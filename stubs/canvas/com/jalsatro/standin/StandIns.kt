// Sets up the stand-in canvases of the canvases file in the Robolectric world, with the permissions
// a user would grant and the phone's radios switched on.
package com.jalsatro.standin

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothManager
import android.content.Context
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import org.robolectric.Shadows.shadowOf
import java.io.File

object StandIns {
    /** Installs the canvases of [canvasesFile] and returns them. */
    fun install(application: Application, canvasesFile: File): List<StandInCanvas> {
        shadowOf(application).grantPermissions(
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.CHANGE_WIFI_STATE, Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.CHANGE_NETWORK_STATE, Manifest.permission.INTERNET)
        val adapter = (application.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        shadowOf(adapter).setEnabled(true)
        val canvases = StandInCanvas.load(canvasesFile)
        canvases.filter { it.transport == "ble" }.forEachIndexed { index, canvas ->
            BleCanvas(canvas, "00:11:22:33:44:%02X".format(index + 1)).advertise(adapter)
        }
        val wifi = canvases.filter { it.transport == "wifi" }
        PhoneWifi.canvases = wifi
        PhoneWifi.joined = null
        shadowOf(application.getSystemService(Context.WIFI_SERVICE) as WifiManager).setScanResults(
            wifi.filter { it.inRange }.map { canvas -> ScanResult().apply { SSID = "VAP-${canvas.serial}"; level = -40 } })
        // The app's canvas URL points at the stand-in server, never at the canvas's fixed address.
        System.setProperty("vle.canvas.url", CanvasServer.url)
        return canvases
    }
}
