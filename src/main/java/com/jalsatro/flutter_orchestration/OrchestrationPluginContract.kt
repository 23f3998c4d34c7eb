/*
 * Holds the string keys shared with the Dart side of the plugin: the channel name, method names,
 * argument keys and error messages.
 */
package com.jalsatro.flutter_orchestration

class OrchestrationPluginContract {
    companion object {
        const val TOGGLE_DEBUG_MODE = "toggle_debug_mode"
        const val IDENTIFY_CANVASES = "identify_canvases"
        /**
         * Compared with the call arguments converted to a string.
         */
        const val DEBUG_MODE_TRUE = "true"
        const val METHOD_CHANNEL_ORCHESTRATION = "flutter_orchestration"
        const val ORCHESTRATION_IMAGE_FILE = "orchestration_image_file"
        const val ORCHESTRATION_IMAGE_PATH = "orchestration_image_path"
        const val FOUND_CANVASES = "found_canvases"
        const val PENDING_CANVASES = "pending_canvases"
        const val DETECTION_IMAGE = "detection_image"
        const val INVALID_INPUT_ERROR_MESSAGE = "orchestration input args invalid"
        const val CURRENTLY_IDENTIFYING_CANVASES_ERROR_MESSAGE = "identification currently in progress"
    }
}
