package com.jalsatro.blelib

interface BLEListener {
    fun checkPermissionsAndBtLocationEnabled(scanning: Boolean)
    fun onCanvasAddedOrUpdated(playlistId: String, canvasId: String, revision: Int, previewHash: ByteArray, previewImage: ByteArray?, deviceId: String?)
    fun onCanvasRemoved(canvasId: String)
    fun onCommandAdded(command: BtCommand)
    fun onCommandResult(command: BtCommand)
    fun onSignalStrengthUpdated(id: String, rssi: Int, serial: ByteArray, mac: ByteArray?)
}
