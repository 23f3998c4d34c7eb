/*
 * Derives layout facts from a list of orchestrated canvases: the canvas reaching furthest in each
 * direction, the overall wall size, and a copy rescaled from pixels into physical units by the
 * average pixel-per-physical ratio. The extreme-canvas finders and everything built on them throw
 * on an empty list, as maxBy and minBy do.
 */
@file:JvmName("OrchestratedCanvasKt")

package com.jalsatro.orchestration_android_lib.model

import android.util.Size
import com.jalsatro.orchestration_android_lib.util.copyWith
import com.jalsatro.orchestration_android_lib.util.bottom
import com.jalsatro.orchestration_android_lib.util.left
import com.jalsatro.orchestration_android_lib.util.right
import com.jalsatro.orchestration_android_lib.util.top

fun List<OrchestratedCanvas>.getBottomMostCanvas(): OrchestratedCanvas {
    return maxBy { it.canvasRect.bottom }
}

fun List<OrchestratedCanvas>.getLeftMostCanvas(): OrchestratedCanvas {
    return minBy { it.canvasRect.left }
}

/** Average ratio of pixel width to physical width over all canvases. */
fun List<OrchestratedCanvas>.getRectScalingFactor(): Float {
    // Each ratio is divided by the list size before it is summed, so ratios 2 and 4 give 2/2 = 1,
    // then 1 + 4/2 = 3. An empty list yields 0.
    return map { it.width / it.physicalWidth }
        .fold(0.0f) { acc, ratio -> (acc + ratio / size).toFloat() }
}

fun List<OrchestratedCanvas>.getRightMostCanvas(): OrchestratedCanvas {
    return maxBy { it.canvasRect.right }
}

fun List<OrchestratedCanvas>.getScaled(): List<OrchestratedCanvas> {
    val scalingFactor = getRectScalingFactor()

    return map {
        val rect = it.canvasRect
        // With a factor of 3, x = 300 and width = 600 become 100 and 200, and toInt drops any
        // fraction.
        val scaledRect = rect.copyWith(
            x = (rect.x / scalingFactor).toInt(),
            y = (rect.y / scalingFactor).toInt(),
            height = (rect.height / scalingFactor).toInt(),
            width = (rect.width / scalingFactor).toInt(),
        )

        it.copy(canvasRect = scaledRect)
    }
}

fun List<OrchestratedCanvas>.getTopMostCanvas(): OrchestratedCanvas {
    return minBy { it.canvasRect.top }
}

val List<OrchestratedCanvas>.bottomMostCanvasEdge: Int
    get() = getBottomMostCanvas().canvasRect.bottom

val List<OrchestratedCanvas>.leftMostCanvasEdge: Int
    get() = getLeftMostCanvas().canvasRect.left

val List<OrchestratedCanvas>.rightMostCanvasEdge: Int
    get() = getRightMostCanvas().canvasRect.right

val List<OrchestratedCanvas>.topMostCanvasEdge: Int
    get() = getTopMostCanvas().canvasRect.top

val List<OrchestratedCanvas>.virtualWallSize: Size
    get() = Size(rightMostCanvasEdge, bottomMostCanvasEdge)
