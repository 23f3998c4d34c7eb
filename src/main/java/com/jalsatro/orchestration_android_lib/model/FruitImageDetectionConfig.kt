/*
 * Holds overridable defaults named after OpenCV detectMultiScale parameters; the maximum size
 * defaults to an empty Size, which is 0 by 0.
 */
package com.jalsatro.orchestration_android_lib.model

import org.opencv.core.Size

data class FruitImageDetectionConfig(
    val detectMultiScaleScaleFactor: Double = 1.2,
    val detectMultiScaleMinNeighbors: Int = 0,
    val detectMultiScaleMinSize: Size = Size(30.0, 30.0),
    val detectMultiScaleMaxSize: Size = Size()
)
