package com.jalsatro.flutter_orchestration.model

/**
 * This class is used to store all the error codes used in this plugin.
 */
class ErrorCodes {
	/**
	 * Receivers may compare these strings, so changing a value breaks them.
	 */
	companion object {
		const val ORCHESTRATION_IMAGE_LOAD_ERROR_CODE = "orchestration_image_load_error"
		const val CANVAS_INFO_JSON_CONVERTER_ERROR_CODE = "canvasinfo_json_convert_error"
		const val CURRENTLY_IDENTIFYING_CANVASES = "currently_identifying_canvases"
		const val UNKNOWN_ERROR_CODE = "unknown_error"
	}
}
