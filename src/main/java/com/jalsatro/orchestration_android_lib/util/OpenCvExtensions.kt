/*
 * Helpers for OpenCV rects: copying with changed fields, reading edges, and turning an Android
 * Size into OpenCV's double-based Size.
 */
package com.jalsatro.orchestration_android_lib.util

import android.util.Size
import org.opencv.core.Rect
import org.opencv.core.Size as OpenCvSize

/**
 * Null arguments keep this rect's values, so copyWith(y = 5) changes only y.
 */
fun Rect.copyWith(x: Int? = null, y: Int? = null, width: Int? = null, height: Int? = null): Rect {
    return Rect(
        x ?: this.x,
        y ?: this.y,
        width ?: this.width,
        height ?: this.height,
    )
}

val Rect.left: Int
    get() = x

val Rect.right: Int
    get() = x + width

val Rect.top: Int
    get() = y

val Rect.bottom: Int
    get() = y + height

val Size.openCvSize: OpenCvSize
    get() = OpenCvSize(width.toDouble(), height.toDouble())
