/*
 * Groups four sub-configurations into one immutable value, and each one defaults to its own
 * no-argument instance, so a bare constructor call gives all defaults.
 */
package com.jalsatro.orchestration_android_lib.model

data class AndroidOrchestrationConfig(
    val fruitImageDetectionConfig: FruitImageDetectionConfig = FruitImageDetectionConfig(),
    val canvasRectConfig: CanvasRectConfig = CanvasRectConfig(),
    val canvasContourConfig: CanvasContourConfig = CanvasContourConfig(),
    val contourMatrixCorrectionConfig: ContourMatrixCorrectionConfig = ContourMatrixCorrectionConfig(),
)
