/*
 * Holds pending canvas entries, each with a label, a device id, physical width and height, and a
 * model.
 */
package com.jalsatro.flutter_orchestration.model

class PendingCanvas : ArrayList<PendingCanvas.PendingCanvasItem>() {

    data class PendingCanvasItem(
        val label: String = "",
        val device_id: Int = 0,
        val physical_width: Double = 0.0,
        val physical_height: Double = 0.0,
        val model: String = ""
    )
}
