package com.jalsatro.blelib

private const val TAG = "BTLEDevice"
private const val REUSE_CONNECTIONS = true

const val CONNECTION_STATUS_CONNECTING = 0
const val CONNECTION_STATUS_CONNECTED = 1
const val CONNECTION_STATUS_DISCONNECTED = -1
