@file:JvmName("GattMessagePacketKt")

package com.jalsatro.blelib.api

/** Android max characteristic size is 512 */
const val MAX_CHARACTERISTIC_SIZE = 512
