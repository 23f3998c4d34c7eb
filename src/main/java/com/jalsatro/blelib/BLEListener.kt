/*
 * Callbacks a client implements to hear about permission checks, canvas devices that appear,
 * change signal strength or vanish, and commands being queued and finished.
 */
package com.jalsatro.blelib

interface BLEListener {
    fun checkPermissionsAndBtLocationEnabled(scanning: Boolean)
    fun onCanvasAddedOrUpdated(address: String, deviceId: String, signalStrength: Int, version: ByteArray, flags: ByteArray?, publicKey: String?)
    fun onCanvasRemoved(deviceId: String)
    fun onCommandAdded(command: BtCommand)
    fun onCommandResult(command: BtCommand)
    fun onSignalStrengthUpdated(deviceId: String, signalStrength: Int, version: ByteArray, flags: ByteArray?)
}
