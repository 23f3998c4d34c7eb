package com.jalsatro.orchestration_android_lib.util

import com.jalsatro.orchestration_android_lib.model.OrchestratedCanvas
import com.jalsatro.orchestration_android_lib.model.enums.OrientationType
import org.opencv.core.Rect
import kotlin.math.abs

/**
 * Snaps canvases of the same model and orientation onto shared x and/or y coordinates.
 */
class CanvasDimensionUtil {

    /**
     * Aligns canvases that are positioned close to each other.
     *
     * This method compares all possible pairs of canvases and aligns them if:
     * 1. They have different ids but the same model and orientation
     * 2. Their position difference is less than the alignment threshold
     */
    fun getMultiCanvasAlignment(orchestratedCanvases: List<OrchestratedCanvas>): List<OrchestratedCanvas> {
        // Works on a copy, so the caller's list is not modified.
        val result = orchestratedCanvases.toMutableList()
        val size = result.size

        // For an empty or single-item list the range is empty, and an unchanged copy is returned.
        for (i in 0 until size - 1) {
            val currentOrientation = result[i].canvasOrientation

            // Both rects are read from result, so one already moved by an earlier pair is compared
            // in its new position. Once an earlier pair has moved canvas i, a later partner takes
            // i's position instead of the average, so i and all its partners stay aligned.
            for (j in i + 1 until size) {
                val current = result[i]
                val other = result[j]
                val otherOrientation = other.canvasOrientation

                // The same id means the same canvas, so a canvas is never aligned with itself.
                if (current.canvasInfo.id == other.canvasInfo.id || current.canvasModel != other.canvasModel || currentOrientation != otherOrientation) continue

                val currentCanvasRect = current.canvasRect
                val otherCanvasRect = other.canvasRect
                val anchorRect = if (current === orchestratedCanvases[i]) otherCanvasRect else currentCanvasRect

                // Portrait aligns y, square aligns both axes, and landscape (the else branch)
                // aligns x.
                when(currentOrientation) {
                    OrientationType.PORTRAIT -> {
                        // The default threshold of 70 is strict: a difference of 69 aligns, 70
                        // does not.
                        if(currentCanvasRect.positionDifferenceY(otherCanvasRect).shouldAlignCanvas().not())continue
                        // Integer division truncates, so y values of 100 and 141 average to 120.
                        val averageY = currentCanvasRect.averageY(anchorRect)
                        result[i] = current.copy(canvasRect = currentCanvasRect.copyWith(y = averageY))
                        result[j] = other.copy(canvasRect = otherCanvasRect.copyWith(y = averageY))
                    }

                    OrientationType.SQUARE -> {
                        // The y-alignment builds on the x-aligned rects so both alignments are kept
                        var currentRect = currentCanvasRect
                        var otherRect = otherCanvasRect
                        // We find the difference between the x-values
                        if(currentCanvasRect.positionDifferenceX(otherCanvasRect).shouldAlignCanvas()){
                        val averageX = currentCanvasRect.averageX(anchorRect)
                            currentRect = currentRect.copyWith(x = averageX)
                            otherRect = otherRect.copyWith(x = averageX)
                            result[i] = current.copy(canvasRect = currentRect)
                            result[j] = other.copy(canvasRect = otherRect)}
                        // We find the difference between the y-values
                        if(currentCanvasRect.positionDifferenceY(otherCanvasRect).shouldAlignCanvas()){
                            val averageY = currentCanvasRect.averageY(anchorRect)
                            currentRect = currentRect.copyWith(y = averageY)
                            otherRect = otherRect.copyWith(y = averageY)
                            result[i] = current.copy(canvasRect = currentRect)
                            result[j] = other.copy(canvasRect = otherRect)
                        }
                    }

                    else -> {
                        if(currentCanvasRect.positionDifferenceX(otherCanvasRect).shouldAlignCanvas().not())continue
                        val averageX = currentCanvasRect.averageX(anchorRect)
                            result[i] = current.copy(canvasRect = currentCanvasRect.copyWith(x = averageX))
                            result[j] = other.copy(canvasRect = otherCanvasRect.copyWith(x = averageX))
                    }
                }
            }
        }
        return result.toList()
    }
}

/**
 * Finds the average x-value of two rects
 */
fun Rect.averageX(other: Rect): Int = (x + other.x) / 2

/**
 * Finds the average y-value of two rects
 */
fun Rect.averageY(other: Rect): Int = (y + other.y) / 2

/**
 * Difference between the x-values of two rects
 */
fun Rect.positionDifferenceX(other: Rect): Int = x - other.x

/**
 * Difference between the y-values of two rects
 */
fun Rect.positionDifferenceY(other: Rect): Int = y - other.y

/**
 * Checks if a position difference is small enough for two canvases to be aligned.
 */
fun Int.shouldAlignCanvas(threshold: Int = 70): Boolean = abs(this) < threshold
