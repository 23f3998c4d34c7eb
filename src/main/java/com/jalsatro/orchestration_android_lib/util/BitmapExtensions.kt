package com.jalsatro.orchestration_android_lib.util

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import com.jalsatro.orchestration_android_lib.model.OrchestratedCanvas
import com.jalsatro.orchestration_android_lib.model.bottomMostCanvasEdge
import com.jalsatro.orchestration_android_lib.model.leftMostCanvasEdge
import com.jalsatro.orchestration_android_lib.model.rightMostCanvasEdge
import com.jalsatro.orchestration_android_lib.model.getScaled
import com.jalsatro.orchestration_android_lib.model.topMostCanvasEdge
import java.io.ByteArrayOutputStream
import java.io.IOException

/**
 * This is both bounds of scaleDown, so a 4000x3000 photo becomes 1300x975.
 */
private const val MAX_BITMAP_WIDTH_AND_HEIGHT = 1300

/**
 * Create Bitmap for orchestrated canvas
 * @receiver List<OrchestratedCanvas>
 *
 * @param margin Int
 * @return Bitmap
 */
fun List<OrchestratedCanvas>.createBitmapForByteArray(margin: Int = 0): Bitmap {
  val scaledCanvases = getScaled()
  val minX = (scaledCanvases.leftMostCanvasEdge - margin)
  val minY = (scaledCanvases.topMostCanvasEdge - margin)
  val maxX =(scaledCanvases.rightMostCanvasEdge + margin)
  val maxY =(scaledCanvases.bottomMostCanvasEdge + margin)
  // The span between the edges, e.g. minX -10 and maxX 500 give a width of 510.
  val width = (maxX - minX).toInt()
  val height = (maxY - minY).toInt()
  // createBitmap throws IllegalArgumentException if width or height is not positive.
  val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
  val canvas = Canvas(bitmap)
  val paint = Paint()
  paint.apply {
    color = Color.LTGRAY
  }
  // The grey fill goes first so the red outlines drawn after it stay on top.
  canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)
  scaledCanvases.drawOnBitmap(bitmap, minX, minY)
  return bitmap
}

/**
 * Decodes a bitmap from the file path held by this string. If it can't be loaded this will throw an [IOException]
 *
 * Downscales the bitmap if needed
 */
@Throws(IOException::class)
fun String.decodeBitmapFromCamera(): Bitmap {
    // decodeFile returns null for a missing or undecodable file, and that null becomes an
    // IOException.
    val bitmap = BitmapFactory.decodeFile(this) ?: throw IOException("failed to load image for path: $this")
    return bitmap.scaleDown()
}

/**
 * Draw the canvas rects of this list, shifted by the given offsets, on the given bitmap
 */
fun List<OrchestratedCanvas>.drawOnBitmap(bitmap: Bitmap, offsetX: Int, offsetY: Int) {
  val canvas = Canvas(bitmap)
  val paint = Paint()
  paint.apply {
    color = Color.RED
    style = Paint.Style.STROKE
    strokeWidth = 10f
  }
  forEach {
    // The offsets move minX/minY to the bitmap origin, e.g. x 100 with offset 90 is drawn at 10.
    val left = it.canvasRect.left - offsetX
    val top = it.canvasRect.top - offsetY
    val right = left + it.canvasRect.width
    val bottom = top + it.canvasRect.height
    canvas.drawRect(
      RectF(
        left.toFloat(),
        top.toFloat(),
        right.toFloat(),
        bottom.toFloat()
      ),
      paint
    )
  }
}

/**
 * Get bytes from the Bitmap
 */

fun Bitmap.getBytes(): ByteArray {
  val stream = ByteArrayOutputStream()
  // PNG is lossless, so the quality argument is ignored.
  this.compress(Bitmap.CompressFormat.PNG, 100, stream)
  return stream.toByteArray()
}

/**
 * Resize the Bitmap
 */
fun Bitmap.resizeBitmap(maxWidth: Int, maxHeight: Int): Bitmap {
    var output = this
    // If either bound is not positive, the receiver itself is returned unscaled.
    if (maxHeight > 0 && maxWidth > 0) {
      val width = output.width
      val height = output.height
      val ratioBitmap = width.toFloat() / height.toFloat()
      val ratioMax = maxWidth.toFloat() / maxHeight.toFloat()
      var finalWidth = maxWidth
      var finalHeight = maxHeight
      // Keeps the aspect ratio and fits inside the bounds: the tighter side gets the full bound,
      // the other is derived from the ratio.
      if (ratioMax > ratioBitmap) {
        finalWidth = (maxHeight.toFloat() * ratioBitmap).toInt()
      } else {
        finalHeight = (maxWidth.toFloat() / ratioBitmap).toInt()
      }
      output = Bitmap.createScaledBitmap(output, finalWidth, finalHeight, true)
    }
    return output
}

/**
 * Scale down the Bitmap; one that already fits is returned as it is
 */
fun Bitmap.scaleDown(): Bitmap =
  if (width > MAX_BITMAP_WIDTH_AND_HEIGHT || height > MAX_BITMAP_WIDTH_AND_HEIGHT) resizeBitmap(MAX_BITMAP_WIDTH_AND_HEIGHT, MAX_BITMAP_WIDTH_AND_HEIGHT) else this
