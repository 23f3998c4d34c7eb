package com.jalsatro.orchestration_android_lib

import android.util.Pair
import com.jalsatro.orchestration_android_lib.OpenCvHelper.Contour
import com.jalsatro.orchestration_android_lib.model.CanvasInfo
import com.jalsatro.orchestration_android_lib.model.ContourMatrixCorrectionConfig
import com.jalsatro.orchestration_android_lib.util.wrappers.CoreWrapper
import com.jalsatro.orchestration_android_lib.util.wrappers.ImgprocWrapper
import com.jalsatro.orchestration_android_lib.util.wrappers.MatWrapper
import org.opencv.core.Mat
import org.opencv.core.Point
import org.opencv.core.Rect
import org.opencv.core.Size
import timber.log.Timber
import kotlin.math.min
import kotlin.math.pow

class ContourMatrixCorrection(private val canvasRectHelper: CanvasRectHelper,
                              private val imgprocWrapper: ImgprocWrapper,
                              private val matWrapper: MatWrapper,
                              private val debugWriter: OpenCvDebugWriter,
                              private val coreWrapper: CoreWrapper,
                              private var contourMatrixCorrectionConfig: ContourMatrixCorrectionConfig = ContourMatrixCorrectionConfig(),
                              private var debug: Boolean = false) {

    /**
     * Perform perspective adjustment
     *
     * @param image The original image in mat format
     * @param canvasContourPairList CanvasInfo-Contour pair list
     * @return The canvas Rects in a transposed and perspective adjusted format
     */
    internal fun perspectiveCorrect(image: Mat, canvasContourPairList: List<Pair<CanvasInfo, Contour>>): MutableMap<CanvasInfo, Rect> {
        // mat: Matrix used for transposing
        var mat: Mat? = null
        // Id of the device whose matrix is used as the base (used in two-steps transposing)
        var baseDeviceId: Int = 0
        var baseHeightRatio = 0.0
        var bestScore = Double.MAX_VALUE

        // Every contour's matrix is tried as the base, which takes n² perspective transforms. The
        // base that makes all transformed contours most axis-aligned wins.
        for (basePair in canvasContourPairList) {
            val baseMat: Mat = perspectiveMatrix(basePair.second)
            var score = 0.0
            var horizontalDiff = 0.0

            for (pair in canvasContourPairList) {
                val contour = pair.second
                // mat contain source
                val contourMat = matWrapper.createMatOfPoint2f(contour.topLeft,
                    contour.topRight,
                    contour.bottomRight,
                    contour.bottomLeft)
                // mat contain output
                val canvasMat = matWrapper.createInstanceMatOfPoint2f()
                // transform
                coreWrapper.perspectiveTransform(contourMat, canvasMat, baseMat)
                val canvasContour: List<Point> = canvasMat.toList()

                // Indices follow the corner order passed in: topLeft, topRight, bottomRight,
                // bottomLeft. The score sums the squared mismatch of the top and bottom edge y
                // values and the left and right edge x values. It is 0 when every transformed
                // contour is an upright rectangle.
                score += (
                    (canvasContour[0].y - canvasContour[1].y).pow(2.0) +
                    (canvasContour[2].y - canvasContour[3].y).pow(2.0) +
                    (canvasContour[0].x - canvasContour[3].x).pow(2.0) +
                    (canvasContour[1].x - canvasContour[2].x).pow(2.0))
                // This is an identity comparison, so only the base's own transformed left-edge
                // span is recorded.
                if (pair === basePair) {
                    horizontalDiff = (canvasContour[3].y - canvasContour[0].y)
                }
            }

            // The comparison is strict, so the earliest base wins a tie. An empty list leaves mat
            // null and fails the check below.
            if (score < bestScore) {
                baseDeviceId = basePair.first.id
                // For example, a left-edge span of 500 with canvasSize.height = 1080 gives a ratio of
                // about 0.463. Other devices' sizes are scaled by this ratio.
                baseHeightRatio = horizontalDiff / basePair.second.canvasSize.height
                mat = baseMat
                bestScore = score
            }
        }

        checkNotNull(mat) { "Cannot find best perspective correction matrix"}

        val result: MutableMap<CanvasInfo, Rect> = HashMap()

        for (pair in canvasContourPairList) {
            val source = pair.first
            val contour = pair.second
            val contourMat = matWrapper.createMatOfPoint2f(contour.topLeft,
                contour.topRight,
                contour.bottomRight,
                contour.bottomLeft)
            // store output
            val canvasMat = matWrapper.createInstanceMatOfPoint2f()
            // transform
            coreWrapper.perspectiveTransform(contourMat, canvasMat, mat)
            val canvasContour: List<Point> = canvasMat.toList()

            // Every device keeps its own transformed top-left corner. Only non-base devices take
            // their size from canvasSize × baseHeightRatio, so all share the base's scale.
            result[source] = Rect(
                // transposed left
                canvasContour[0].x.toInt(),
                // transposed top
                canvasContour[0].y.toInt(),
                if (source.id == baseDeviceId) {
                    // base device -> keep the current width and height
                    (canvasContour[2].x - canvasContour[0].x).toInt()
                } else {
                    // non base device -> width = the same ratio with the base device
                    (contour.canvasSize.width * baseHeightRatio).toInt()
                },
                // dst height
                if (source.id == baseDeviceId) {
                    // base device -> keep the current width and height
                    (canvasContour[2].y - canvasContour[0].y).toInt()
                } else {
                    // non base device -> height = the same ratio with the base device
                    (contour.canvasSize.height * baseHeightRatio).toInt()
                })
        }

        if (debug) {
            // The clone only supplies a destination of the same size for the debug warp. result is
            // already computed.
            val resultMat: Mat = image.clone()
            imgprocWrapper.warpPerspective(image, resultMat, mat, resultMat.size())
            debugWriter.drawRectAndSaveImage(resultMat, ArrayList(result.values), null, "Phase_6_perspective_corrected_final_result")
        }

        Timber.d("perspectiveCorrect - result:: %s", result.toString())
        return result
    }

    /**
     * Find transposing matrix
     *
     * @param contour The Contour of the canvas
     * @return The perspective transform matrix
     */
    internal fun perspectiveMatrix(contour: Contour): Mat {
        val sourceMat = matWrapper.createMatOfPoint2f(contour.topLeft,
            contour.topRight,
            contour.bottomRight,
            contour.bottomLeft)
        val canvasSize: Size = contour.canvasSize
        // Scaling
        val transformBaseSize = contourMatrixCorrectionConfig.perspectiveMatrixBaseSize
        // The ratio maps the shorter canvas side to perspectiveMatrixBaseSize. For example, a base
        // size of 500 and a 1920×1080 canvas give a target of about 889×500.
        val ratio = transformBaseSize / min(canvasSize.width, canvasSize.height)
        // topLeft stays fixed, so the matrix straightens the contour in place instead of moving it
        // to the origin. The target corners are listed in the same order as the source corners.
        val targetMat = matWrapper.createMatOfPoint2f(contour.topLeft,
            canvasRectHelper.addPoints(contour.topLeft, Point(canvasSize.width * ratio, 0.0)),
            canvasRectHelper.addPoints(contour.topLeft, Point(canvasSize.width * ratio, canvasSize.height * ratio)),
            canvasRectHelper.addPoints(contour.topLeft, Point(0.0, canvasSize.height * ratio)))
        return imgprocWrapper.getPerspectiveTransform(sourceMat, targetMat)
    }

    fun setDebug(debug: Boolean) {
        this.debug = debug
    }

    fun updateContourMatrixCorrectionConfig(newConfig: ContourMatrixCorrectionConfig) {
        this.contourMatrixCorrectionConfig = newConfig
    }
}
