/*
 * Holds overridable default weights for rectangle groups and scale factors for candidate
 * intersection and canvas regions.
 */
package com.jalsatro.orchestration_android_lib.model

data class CanvasRectConfig(
    val acceptableGroupRectWeight: Int = 25,
    val superiorGroupRectWeight: Int = 300,
    val substantialGroupRectWeightDifference: Int = 100,
    val potentialIntersectionRegionScale: Float = 0.2f,
    val potentialCanvasRegionScale: Float = 1.63f
)
