/*
 * Finds the four corners of a device canvas in a camera image. findContour crops the image to a
 * region from canvasRectHelper.containCanvasRect, converts it to grayscale, smooths it, runs Canny
 * and dilates it, then hands the edge map to findCanvasContour. findCanvasContour keeps the convex
 * four-vertex polygons that pass the cosine and area limits in canvasContourConfig.
 * findInnerContour picks the polygon whose ordered corners lie closest to the mean of all the
 * candidate centers, and findContour shifts those corners back into full-image coordinates. The
 * debug flag and the config are mutable fields read on each call, so setDebug and
 * updateCanvasContourConfig affect later calls only.
 */
package com.jalsatro.orchestration_android_lib

import android.annotation.SuppressLint
import android.util.Pair
import com.jalsatro.orchestration_android_lib.model.CanvasContourConfig
import com.jalsatro.orchestration_android_lib.model.CanvasInfo
import com.jalsatro.orchestration_android_lib.util.openCvSize
import com.jalsatro.orchestration_android_lib.util.wrappers.ImgprocWrapper
import com.jalsatro.orchestration_android_lib.util.wrappers.MatWrapper
import org.opencv.core.Mat
import org.opencv.core.MatOfPoint
import org.opencv.core.MatOfPoint2f
import org.opencv.core.Point
import org.opencv.core.Rect
import org.opencv.core.Scalar
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc
import timber.log.Timber
import kotlin.math.abs

/**
 * Image operations go through the injected ImgprocWrapper and MatWrapper, and debugWriter is only
 * called inside debug branches.
 */
@SuppressLint("BinaryOperationInTimber")
class CanvasContourDetector(private val canvasRectHelper: CanvasRectHelper,
                            private val imgprocWrapper: ImgprocWrapper,
                            private val matWrapper: MatWrapper,
                            private val debugWriter: OpenCvDebugWriter,
                            private var canvasContourConfig: CanvasContourConfig = CanvasContourConfig(),
                            private var debug: Boolean = false) {

	//
	// Private Utilities
	//

	private fun calculateVariance(vertices: List<Point>, bestCenter: Point): Double {
		// Sums squared distances from bestCenter without dividing by the count, so it compares
		// fairly only between lists of equal size; contourVertexInOrder always yields four. For
		// example, (0,0) and (2,0) around (1,0) give 1 + 1 = 2.
		var variance = 0.0
		for (vertex in vertices) {
			val eachVariance = canvasRectHelper.subtractPoints(vertex, bestCenter)
			variance += eachVariance.x * eachVariance.x + eachVariance.y * eachVariance.y
		}
		return variance
	}

	/**
	 * Uses the bounding-box center, not the centroid; x=10 with width=5 gives 12.0, not 12.5.
	 */
	private fun contourCenter(contour: MatOfPoint): Point {
		val rect = imgprocWrapper.boundingRect(contour)
		// Half width and height use integer division
		return Point(rect.x.toDouble() + rect.width / 2, rect.y.toDouble() + rect.height / 2)
	}

	/**
	 * Needs at least four points and uses only the four with the smallest y after sorting. It
	 * returns them as top-left, top-right, bottom-right, bottom-left. For example,
	 * (0,0),(10,1),(11,9),(1,10) give TL (0,0), TR (10,1), BR (11,9), BL (1,10).
	 */
	private fun contourVertexInOrder(contour: MatOfPoint): List<Point> {
		val vertices = contour.toList()
		// The y difference is truncated to Int, so points less than one pixel apart in y compare
		// as equal.
		vertices.sortWith(Comparator { v1, v2 -> (v1.y - v2.y).toInt() })
		val returnVertices: MutableList<Point> = ArrayList()

		// Sort first and second corner points based on the x coordinate
		if (vertices[0].x < vertices[1].x) {
			returnVertices.add(vertices[0])
			returnVertices.add(vertices[1])
		} else {
			returnVertices.add(vertices[1])
			returnVertices.add(vertices[0])
		}
		// Sort third and fourth corner points based on the x coordinate
		if (vertices[2].x > vertices[3].x) {
			returnVertices.add(vertices[2])
			returnVertices.add(vertices[3])
		} else {
			returnVertices.add(vertices[3])
			returnVertices.add(vertices[2])
		}
		return returnVertices
	}

	/**
	 * An empty list would give NaN from 0.0/0; findInnerContour's require keeps that case out.
	 */
	private fun findBestCenter(centers: List<Point>): Point {
		var sumX = 0.0
		var sumY = 0.0
		val length = centers.size
		for (center in centers) {
			sumX += center.x
			sumY += center.y
		}
		return Point(sumX / length, sumY / length)
	}

	//
	// Internals
	//

	@Suppress("NestedBlockDepth")
	internal fun findCanvasContour(image: Mat, deviceId: Int): List<MatOfPoint> {
		// An Int pixel count used both for the minimum-area threshold and as the divisor of the
		// area ratio.
		val imageArea = image.cols() * image.rows()
		val contours: MutableList<MatOfPoint> = ArrayList()
		val hierarchy: Mat = matWrapper.createInstance()

		imgprocWrapper.findContours(image, contours, hierarchy, Imgproc.RETR_LIST, Imgproc.CHAIN_APPROX_SIMPLE)

		val contour2f: MatOfPoint2f = matWrapper.createInstanceMatOfPoint2f()
		val approxCurve: MatOfPoint2f = matWrapper.createInstanceMatOfPoint2f()

		val possibleRectList = ArrayList<Rect>()
		val foundRectList = ArrayList<Rect>()
		val result = ArrayList<MatOfPoint>()

		// Walk the contours through the "next" links of the hierarchy
		var idx = if (contours.isEmpty()) -1 else 0
		// With RETR_LIST the hierarchy is flat, and element 0 of each entry is the next contour's
		// index; -1 ends the walk.
		while (idx >= 0) {
			val contour = contours[idx]
			val contourArea = imgprocWrapper.contourArea(contour)

			// For a 640x480 image with a ratio of 0.01, contours under 3072 pixels are skipped
			// before any polygon work.
			val minContour = imageArea * canvasContourConfig.minimumAreaRatio
			if (abs(contourArea) < minContour) {
				// The index must advance before continue, or the loop would revisit the same
				// contour forever.
				idx = hierarchy.get(0, idx)[0].toInt()
				continue
			}

			val boundingRect = imgprocWrapper.boundingRect(contour)

			//
			// Convert contours(after find contour) to CV_32F&set the result as InputOutputArray
			//

			contour2f.fromArray(*contour.toArray())

			// The approximation tolerance is 2% of the closed perimeter; a 400-pixel outline may
			// deviate by 8 pixels.
			val epsilon = imgprocWrapper.arcLength(contour2f, true) * 0.02

			imgprocWrapper.approxPolyDP(contour2f, approxCurve, epsilon, true)

			val vertexCount = approxCurve.total().toInt()
			val pointsArray: Array<Point> = approxCurve.toArray()
			// Convexity is tested on an integer-point copy of the approximated polygon.
			val matOfPoint: MatOfPoint = matWrapper.createInstanceMatOfPointFromPoints(*pointsArray)
			val isContourConvex = imgprocWrapper.isContourConvex(matOfPoint)

			if (vertexCount == 4 && isContourConvex) {
				// Collect all convex quadrilateral contour rects; they are drawn in debug mode
				possibleRectList.add(boundingRect)

				//
				// Below we evaluate the detected polygon shape per the minimum and maximum cosine.
				//

				val cosines = ArrayList<Double>()

				// Angles at three corners of the quadrilateral
				var p0: Point
				var p1: Point
				var p2: Point
				// Checks three of the four corners. For j = 4, j % vertexCount wraps p0 back to
				// pointsArray[0].
				for (j in 2..4) {
					p0 = pointsArray[(j % vertexCount)]
					p1 = pointsArray[j - 2]
					p2 = pointsArray[j - 1]
					val cosAngle = canvasRectHelper.angleOfPoints(p0, p1, p2)
					cosines.add(cosAngle)
				}
				cosines.sort()

				// After sorting, requiring mincos and maxcos to lie within the limits holds all
				// three measured corners inside the range.
				val mincos = cosines[0]
				val maxcos = cosines[cosines.size - 1]

				//these numbers are used to indicate how tolerant one should be of the degree of a point
				val passMinCosineCriteria = mincos >= canvasContourConfig.minimumCosineLimit && maxcos <= canvasContourConfig.maximumCosineLimit

				Timber.d(
					"Contour Points %s contain a  Minimum Cosine of %.02f and Maximum Cosine of %.02f",
					pointsArray.contentToString(),
					mincos,
					maxcos
				)

				if (passMinCosineCriteria) {
					foundRectList.add(boundingRect)
					// Dividing a Double by the Int area gives a Double: 30720 / 307200 = 0.1.
					val contourAreaRatio = contourArea / imageArea

					Timber.d("ratio = contourArea / imageArea: %.08f = %.02f / %d", contourAreaRatio, contourArea, imageArea)

					if (debug) {
						val minDebugRatio = contourAreaRatio >= canvasContourConfig.minimumAreaRatio
						if (minDebugRatio) {
							Timber.d(
								"Debugging Contour Points %s with Minimum Cosine of %.02f and Maximum Cosine of %.02f",
								pointsArray.contentToString(),
								mincos,
								maxcos
							)

							debugWriter.drawContourProcess(image, pointsArray, contourAreaRatio, idx, deviceId)
						}
					}

					// Quads that pass the cosines but fall below acceptableAreaRatio stay in
					// foundRectList for debug drawing but are not returned.
					if (contourAreaRatio >= canvasContourConfig.acceptableAreaRatio) {
						Timber.d(
							"Added acceptable Contour Points %s with Minimum Cosine of %.02f and Maximum Cosine of %.02f",
							pointsArray.contentToString(),
							mincos,
							maxcos
						)

						// Add the result
						val resultContour = matWrapper.createInstanceMatOfPointFromPoints(*pointsArray)
						// approxCurve and contour2f are overwritten on the next iteration, so each
						// result gets its own MatOfPoint built from pointsArray.
						result.add(resultContour)
					}
				}
			}

			idx = hierarchy.get(0, idx)[0].toInt()
		}

		// Draws on a BGR clone so colored rectangles show and the grayscale input passed to the
		// caller is unchanged.
		if (debug && possibleRectList.size > 0) {
			val imageCopy = image.clone()
			imgprocWrapper.cvtColor(imageCopy, imageCopy, Imgproc.COLOR_GRAY2BGR)
			debugWriter.drawRectAndSaveImage(
				imageCopy,
				possibleRectList,
				null,
				"Phase_3_possible_rects_ID_$deviceId",
				Scalar(255.0, 255.0, 0.0),
				1
			)
		}

		if (debug && foundRectList.size > 0) {
			val imageCopy = image.clone()
			imgprocWrapper.cvtColor(imageCopy, imageCopy, Imgproc.COLOR_GRAY2BGR)
			debugWriter.drawRectAndSaveImage(imageCopy, foundRectList, null, "Phase_3_found_rects_ID_$deviceId")
		}

		Timber.d("findCanvasContour - result:  %s", result)

		return result
	}

	@Suppress("MagicNumber")
	internal fun findContour(
		image: Mat,
		canvasInfo: CanvasInfo,
		rect: Rect
	): Pair<CanvasInfo, OpenCvHelper.Contour> {
		val deviceId = canvasInfo.id
		val canvasRect = canvasInfo.size.openCvSize
		val imageRect = image.size()
		// The detection region is clamped by canvasRectHelper from the hinted rect, the image size
		// and the canvas size; later corners are relative to its top-left.
		val containedCanvasRect = canvasRectHelper.containCanvasRect(imageRect, rect, canvasRect)

		//
		// Save the contained region for debugging
		//

		if (debug) {
			debugWriter.drawRectAndSaveImage(image, listOf(containedCanvasRect), null, "Phase_2_region_ID_$deviceId")
		}

		//
		// Now, do per region processing
		//

		var regionImage = matWrapper.matTwoParams(image.clone(), containedCanvasRect)
		// With debug on the input is treated as RGB, otherwise as BGR; the two codes differ in
		// which channel gets the red and blue weights.
		imgprocWrapper.cvtColor(regionImage, regionImage, if (debug) Imgproc.COLOR_RGB2GRAY else Imgproc.COLOR_BGR2GRAY)

		// The region size is captured before pyrDown so pyrUp can restore the exact dimensions.
		// The round trip (for example 640x480 to 320x240 and back) acts as a low-pass filter.
		val rw = regionImage.cols()
		val rh = regionImage.rows()

		//
		// Downscale image to half the region size
		//

		imgprocWrapper.pyrDown(
			regionImage,
			regionImage,
			Size(rw.toDouble() / 2.0, rh.toDouble() / 2.0)
		)

		if (debug) {
			debugWriter.drawRectAndSaveImage(regionImage, null, null, "Phase_3_downscaled_image_ID_${canvasInfo.id}")
		}

		//
		// Upscale image to original region size
		//

		imgprocWrapper.pyrUp(
			regionImage,
			regionImage,
			Size(rw.toDouble(), rh.toDouble())
		)

		if (debug) {
			debugWriter.drawRectAndSaveImage(regionImage, null, null, "Phase_3_upscaled_image_ID_${canvasInfo.id}")
		}

		//
		// Apply a Gaussian Blur to reduce noise
		//

		imgprocWrapper.GaussianBlur(regionImage, regionImage, Size(3.0, 3.0), 0.0, 0.0)

		//
		// Apply Canny Edge Detector
		//

		imgprocWrapper.Canny(regionImage, regionImage, 50.0, 150.0, 3, false)

		if (debug) {
			debugWriter.drawRectAndSaveImage(regionImage, null, null, "Phase_3_canny_ID_$deviceId")
		}

		//
		// Dilate contour
		//

		val structuringElement = imgprocWrapper.getStructuringElement(Imgproc.MORPH_RECT, Size(3.0, 3.0))
		// Dilation with a 3x3 rectangle thickens Canny edges so small gaps close and outlines can
		// form closed contours.
		imgprocWrapper.dilate(regionImage, regionImage, structuringElement)

		if (debug) {
			debugWriter.drawRectAndSaveImage(regionImage, null, null, "Phase_3_dilate_ID_$deviceId")
		}

		//
		// Find Contours
		//

		Timber.d("before: findCanvasContour(%s, %s)", regionImage.toString(), deviceId)

		val canvasContourList: List<MatOfPoint> = findCanvasContour(regionImage, deviceId)
		// Failing here means findInnerContour's require is never hit from this path.
		if (canvasContourList.isEmpty()) {
			throw IllegalStateException(
				"No valid contour was found for Device ID \"${canvasInfo.id}\" with Model Name \"${canvasInfo.canvasModel}\" and \"${canvasInfo.orientationType}\" orientation."
			)
		}

		val contoursCount = canvasContourList.size

		Timber.d(
			"findOrchestration: Found $contoursCount valid contour${if (contoursCount == 1) "" else "s"} for Device ID ${canvasInfo.id}."
		)

		// Get the inner contour points
		val innerContourPoints = findInnerContour(canvasContourList)
		Timber.d("innerContourPoints: %s", innerContourPoints.toString())

		if (debug) {
			imgprocWrapper.cvtColor(regionImage, regionImage, Imgproc.COLOR_GRAY2BGR)
			debugWriter.drawContourResult(regionImage, canvasContourList, innerContourPoints, deviceId)
		}

		//
		// Create the result structure
		//

		val contourTL = canvasRectHelper.addPoints(innerContourPoints[0], containedCanvasRect.tl())
		// The corners come in TL, TR, BR, BL order from contourVertexInOrder. Adding the region's
		// top-left moves them to image coordinates: region origin (100,50) plus point (20,30)
		// gives (120,80).
		val contourTR = canvasRectHelper.addPoints(innerContourPoints[1], containedCanvasRect.tl())
		val contourBR = canvasRectHelper.addPoints(innerContourPoints[2], containedCanvasRect.tl())
		val contourBL = canvasRectHelper.addPoints(innerContourPoints[3], containedCanvasRect.tl())

		val contour = OpenCvHelper.Contour(canvasRect, contourTL, contourTR, contourBR, contourBL)
		val canvasContourPair = Pair(canvasInfo, contour)
		Timber.d("returning Pair<>(canvas, contour):%s", canvasContourPair)
		return canvasContourPair
	}

	internal fun findInnerContour(contours: List<MatOfPoint>): List<Point> {
		require(contours.isNotEmpty()) { "Please provide a non-empty list of contours." }

		// The first contour seeds the best set, and a later one replaces it only with strictly
		// smaller variance, so ties keep the earlier contour. Among nested outlines around one
		// center, the smallest spread usually wins.
		var innerVerticesOfBestContour: MutableList<Point> = ArrayList()

		val centerOfEachContour: MutableList<Point> = ArrayList()
		for (contour in contours) {
			centerOfEachContour.add(contourCenter(contour))
		}
		val bestCenter = findBestCenter(centerOfEachContour)
		for (contour in contours) {
			val vertices = contourVertexInOrder(contour)
			if (innerVerticesOfBestContour.size == 0) {
				innerVerticesOfBestContour.addAll(vertices)
			} else {
				// existing variance
				val bestVariance = calculateVariance(innerVerticesOfBestContour, bestCenter)
				val eachVariance = calculateVariance(vertices, bestCenter)
				if (eachVariance < bestVariance) {
					innerVerticesOfBestContour = ArrayList()
					innerVerticesOfBestContour.addAll(vertices)
				}
			}
		}
		return innerVerticesOfBestContour
	}

	/**
	 * Read at each stage of the next findContour call, so toggling it mid-call has no effect on a
	 * call already running.
	 */
	fun setDebug(debug: Boolean) {
		this.debug = debug
	}

	/**
	 * The new limits apply from the next findCanvasContour call onward.
	 */
	fun updateCanvasContourConfig(newConfig: CanvasContourConfig) {
		this.canvasContourConfig = newConfig
	}
}
