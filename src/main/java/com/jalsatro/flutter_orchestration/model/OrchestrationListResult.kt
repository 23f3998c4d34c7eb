/*
 * Defines the flat per-canvas record that preparePluginResult serializes with Gson; @Keep stops
 * shrinking from renaming its fields, which keeps JSON keys such as device_id.
 */
package com.jalsatro.flutter_orchestration.model

import androidx.annotation.Keep

class OrchestrationListResult :
	ArrayList<OrchestrationListResult.OrchestrationListResultItem>() {
	@Keep
	data class OrchestrationListResultItem(
		val label: String = "",
		val device_id: Int = 0,
		val model: String = "",
		val width: Double = 0.0,
		val height: Double = 0.0,
		val rotation: Double = 0.0,
		val physical_width: Int = 0,
		val physical_height: Int = 0,
		val x: Double = 0.0,
		val y: Double = 0.0,
	)

}
