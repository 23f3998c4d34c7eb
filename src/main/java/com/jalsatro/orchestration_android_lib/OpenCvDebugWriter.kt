/*
 * Draws diagnostic annotations on copies of OpenCV images and saves them through the file manager,
 * and does nothing unless the debug flag is set. Each draw method clones the input Mat, draws on
 * the clone through the ImgprocWrapper, then blocks until the save completes before returning. The
 * flag is read at the start of every draw call, so setDebug affects only later calls.
 */
package com.jalsatro.orchestration_android_lib

import com.jalsatro.orchestration_android_lib.util.wrappers.ImgprocWrapper
import org.opencv.core.Mat
import org.opencv.core.MatOfPoint
import org.opencv.core.Point
import org.opencv.core.Rect
import org.opencv.core.Scalar
import org.opencv.imgproc.Imgproc
import timber.log.Timber
import java.util.Locale

class OpenCvDebugWriter(
    private val fileManager: FileManager,
    private val imgprocWrapper: ImgprocWrapper,
    internal var debug: Boolean = false,
) {

    fun setDebug(debug: Boolean) {
        this.debug = debug
    }

    fun drawContourProcess(
        image: Mat,
        vertices: Array<Point>,
        value: Double,
        contourIndex: Int,
        id: Int,
        rgbColor: Scalar = Scalar(0.0, 255.0, 0.0)
    ) {
        if (debug.not()) return
        Timber.d("drawContourProcess called")
        // Drawing on a clone leaves the caller's Mat unchanged.
        val imgToDraw = image.clone()
        // The clone is converted from grayscale to three channels so the coloured outline and
        // label can show, which assumes a single-channel input.
        imgprocWrapper.cvtColor(imgToDraw, imgToDraw, Imgproc.COLOR_GRAY2RGB)

        // The modulo wraps index 3 back to 0, closing the four-sided outline, so vertices needs at
        // least four entries.
        for (i in 0..3) {
            imgprocWrapper.line(imgToDraw, vertices[i], vertices[(i + 1) % 4], rgbColor)
        }
        imgprocWrapper.putText(
            imgToDraw,
            String.format(Locale.getDefault(), "%.2f", value),
            vertices[0],
            Imgproc.FONT_HERSHEY_TRIPLEX, 1.0,
            rgbColor
        )
        // blockingAwait holds the calling thread until the save finishes, and the id and contour
        // index give each contour its own file.
        fileManager.saveImage(imgToDraw, "phase_4_ID_${id}_contour_$contourIndex").blockingAwait()
    }

    fun drawContourResult(
        image: Mat,
        contourList: List<MatOfPoint>,
        innerContourPoints: List<Point>,
        id: Int,
        rgbColor: Scalar = Scalar(0.0, 255.0, 0.0),
        thickness: Int = 4
    ) {
        if (debug.not()) return
        // No colour conversion is done here, so drawing uses the image's existing channel format.
        val imgToDraw = image.clone()
        // The number of contours is written near the top-left corner.
        imgprocWrapper.putText(
            imgToDraw,
            contourList.size.toString(),
            Point(25.0, 25.0),
            Imgproc.FONT_HERSHEY_TRIPLEX,
            1.0,
            rgbColor
        )
        // Counting from 1 makes each contour's ticks longer than the last: the third contour draws
        // from 15 pixels above to 15 below each point. An empty list draws nothing.
        for (i in 1..contourList.size) {
            contourList[i - 1].toArray().forEach {
                imgprocWrapper.line(
                    imgToDraw,
                    Point(it.x, it.y - (5 * i)),
                    Point(it.x, it.y + (5 * i)),
                    rgbColor,
                    thickness,
                    Imgproc.LINE_4,
                    0
                )
            }
        }

        innerContourPoints.forEach {
            // Inner points are radius-5 circles in a fixed colour that ignores rgbColor.
            imgprocWrapper.circle(
                imgToDraw,
                it,
                5, Scalar(0.0, 0.0, 255.0)
            )
        }
        fileManager.saveImage(imgToDraw, "Phase_5_contours_ID_$id").blockingAwait()
    }

    fun drawRectAndSaveImage(
        image: Mat,
        rectList: List<Rect>? = emptyList(),
        textList: List<String>? = emptyList(),
        fileName: String,
        rgbColor: Scalar = Scalar(0.0, 255.0, 0.0),
        thickness: Int = 4
    ) {
        if (debug.not()) return
        Timber.d("drawRectAndSaveImage triggered::: fileName:: %s - image: %s", fileName, image)

        val imgToDraw = image.clone()
        // Null and empty lists are treated alike as absent.
        val areRectsAvailable = !rectList.isNullOrEmpty()
        val areTextsAvailable = !textList.isNullOrEmpty()
        // Labels are drawn only when both lists match in size, which keeps textList[i] in range.
        val canDrawText = areRectsAvailable && areTextsAvailable && rectList.size == textList.size
        if (areRectsAvailable) {
            for (i in rectList.indices) {
                val rect = rectList[i]
                val tlPoint = rect.tl()
                val brPoint = rect.br()
                imgprocWrapper.rectangle(imgToDraw, tlPoint, brPoint, rgbColor, thickness)
                if (canDrawText) {
                    val text = textList[i]
                    // Blank labels are skipped.
                    if (text.isNotEmpty() && text.isNotBlank()) {
                        imgprocWrapper.putText(
                            imgToDraw,
                            text,
                            tlPoint,
                            Imgproc.FONT_HERSHEY_TRIPLEX,
                            3.0,
                            rgbColor
                        )
                    }
                }
            }
            // The save sits inside the rectangle check, so no file is written when there are no
            // rectangles, even with debug on.
            fileManager.saveImage(imgToDraw, fileName).blockingAwait()
        }
    }

    /**
     * Delegates straight to the file manager and is not gated by the debug flag.
     */
    fun deleteDebugFolder() = fileManager.deleteDebugFolder()

}
