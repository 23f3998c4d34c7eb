/*
 * Holds default cosine bounds and area ratios as an immutable value.
 */
package com.jalsatro.orchestration_android_lib.model

data class CanvasContourConfig(
    val minimumCosineLimit: Double = -0.86,
    val maximumCosineLimit: Double = 0.86,
    val minimumAreaRatio: Double = 0.01,
    val acceptableAreaRatio: Double = 0.20,
)
