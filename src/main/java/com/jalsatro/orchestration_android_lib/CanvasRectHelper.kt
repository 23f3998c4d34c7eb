package com.jalsatro.orchestration_android_lib

import android.annotation.SuppressLint
import android.util.Pair
import com.jalsatro.orchestration_android_lib.OpenCvHelper.RectResult
import com.jalsatro.orchestration_android_lib.OpenCvHelper.RectWithWeight
import com.jalsatro.orchestration_android_lib.model.CanvasInfo
import com.jalsatro.orchestration_android_lib.model.CanvasRectConfig
import androidx.collection.SimpleArrayMap
import org.opencv.core.Mat
import org.opencv.core.MatOfInt
import org.opencv.core.MatOfRect
import org.opencv.core.Point
import org.opencv.core.Rect
import org.opencv.core.Size
import timber.log.Timber
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

@SuppressLint("BinaryOperationInTimber")
class CanvasRectHelper(
    private val debugWriter: OpenCvDebugWriter,
    private var canvasRectConfig: CanvasRectConfig = CanvasRectConfig(),
    private var debug: Boolean = false
) {

    /**
     * Calculate a new scaled Rect from the current one that will be used to help us find intersections on expressed as a region instead of the computed Rect.
     *
     * @param rect The current Rect.
     * @return The scaled Rect.
     */
    private fun scaledRectForIntersectionCheck(rect: Rect): Rect {
        // scaledWidth and scaledHeight are truncated toward zero. For example, width 101 with scale
        // 0.5 gives 50, not 51. A scale below 1 shrinks the region, so candidates whose edges only
        // nearly touch are not reported as intersecting.
        val scaledWidth = (rect.width * canvasRectConfig.potentialIntersectionRegionScale).toInt()
        val scaledHeight = (rect.height * canvasRectConfig.potentialIntersectionRegionScale).toInt()
        // Half the size difference is added back so the scaled Rect keeps the original centre. For
        // example, width 100 with scaledWidth = 50 moves scaledX right by 25. Integer division drops
        // the half pixel when the difference is odd.
        val scaledX = rect.x + (rect.width - scaledWidth) / 2
        val scaledY = rect.y + (rect.height - scaledHeight) / 2
        return Rect(scaledX, scaledY, scaledWidth, scaledHeight)
    }

    /**
     * Compute the most probable rect result out of the list that could be acceptable going forward
     *
     * @param rectMat The grouped rects
     * @param weightMat The weight of each grouped rect
     * @return The rect results in weight-descending order, with the unacceptable Rects removed.
     */
    internal fun acceptableRectResult(rectMat: MatOfRect, weightMat: MatOfInt): RectResult {
        var baseline = 0.0
        val rectWithWeightList: MutableList<RectWithWeight> = ArrayList()
        val rectArray = rectMat.toArray()
        val weightArray = weightMat.toArray()
        for (i in weightArray.indices) {
            // The comparison is strict, so a group whose weight equals acceptableGroupRectWeight
            // is dropped. rectArray is read at the same index as weightArray, so it must be at
            // least as long.
            if (weightArray[i] > canvasRectConfig.acceptableGroupRectWeight) {
                rectWithWeightList.add(
                    RectWithWeight(
                        rectArray[i], weightArray[i].toDouble()
                    )
                )
            }
        }
        // With no acceptable group, baseline stays 0 and RectResult receives an empty list.
        if (rectWithWeightList.size > 0) {
            // This sorts by descending weight. The difference is truncated by toInt, so weights
            // less than 1 apart compare equal and keep their input order, because sortWith is
            // stable.
            rectWithWeightList.sortWith { o1, o2 -> (o2.weight - o1.weight).toInt() }
            val iterator: MutableIterator<RectWithWeight> = rectWithWeightList.iterator()
            var isBaselineAssigned = false
            // The heaviest entry is consumed before the loop and is never removed, so a non-empty
            // list always keeps it.
            baseline = iterator.next().weight
            while (iterator.hasNext()) {
                val rectWithWeight: RectWithWeight = iterator.next()
                if (isBaselineAssigned) {
                    iterator.remove()
                    continue
                }
                // Each entry is compared with the top weight, not with its neighbour. The first
                // removal sets isBaselineAssigned, and every later entry is removed too. For
                // example, weights 10, 8 and 3 with a difference of 4 keep 10 and 8. A top weight
                // above superiorGroupRectWeight leaves only the top entry.
                if (baseline > canvasRectConfig.superiorGroupRectWeight
                    || baseline - rectWithWeight.weight > canvasRectConfig.substantialGroupRectWeightDifference
                ) {
                    iterator.remove()
                    isBaselineAssigned = true
                }
            }
        }
        return RectResult(rectWithWeightList)
    }

    fun addPoints(p1: Point, p2: Point): Point {
        val point = Point()
        point.x = p1.x + p2.x
        point.y = p1.y + p2.y
        return point
    }

    fun angleOfPoints(p1: Point, p2: Point, p0: Point): Double {
        // A coincident point would make the denominator 0. POSITIVE_INFINITY is returned instead
        // of NaN, and it lies outside the normal cosine range of -1 to 1.
        if (p1 == p0 || p2 == p0) return Double.POSITIVE_INFINITY
        val dAx = p1.x - p0.x
        val dAy = p1.y - p0.y
        val dBx = p2.x - p0.x
        val dBy = p2.y - p0.y
        return (dAx * dBx + dAy * dBy) / sqrt((dAx * dAx + dAy * dAy) * (dBx * dBx + dBy * dBy))
    }

    /**
     * Check for intersections in a consolidated drastically minimized region of Rects obtained with [findCanvasRect]
     */
    internal fun checkIntersection(canvasRectResultMap: MutableMap<CanvasInfo, RectResult>,
                                   canvasScaledRectMap: SimpleArrayMap<CanvasInfo, Rect>): Boolean {
        // all the group Rects considered
        // CanvasInfo, Rect
        val size = canvasScaledRectMap.size()
        // Each unordered pair is visited once. With fewer than two entries nothing is compared and
        // the result is true.
        for (index1 in 0 until size - 1) {
            val currentId = canvasScaledRectMap.keyAt(index1)
            val current = canvasScaledRectMap.valueAt(index1)
            for (index2 in index1 + 1 until size) {
                val nextId = canvasScaledRectMap.keyAt(index2)
                val next = canvasScaledRectMap.valueAt(index2)
                checkNotNull(current) { "No current Rect was found for CanvasInfo $currentId." }
                checkNotNull(next) { "No next Rect was found for CanvasInfo $nextId." }
                if (isIntersected(current, next)) {
                    val currentRectResult = canvasRectResultMap[currentId]
                    val nextRectResult = canvasRectResultMap[nextId]
                    checkNotNull(currentRectResult) { "No current RectResult was found for CanvasInfo $currentId." }
                    checkNotNull(nextRectResult) { "No next RectResult was found for CanvasInfo $nextId." }
                    val currentRect = currentRectResult.selectedRectWithWeight
                    val nextRect = nextRectResult.selectedRectWithWeight
                    // The lighter side moves to its next candidate only when the weight gap is
                    // substantial and another candidate exists. Returning false right after one
                    // change makes the caller rescan every pair against the updated map.
                    if (currentRect.weight - nextRect.weight > canvasRectConfig.substantialGroupRectWeightDifference
                        && nextRectResult.selectNextRectWithWeight()) {
                        canvasScaledRectMap.put(nextId, scaledRectForIntersectionCheck(nextRectResult.selectedRectWithWeight.rect))
                        return false
                    }
                    if (nextRect.weight - currentRect.weight > canvasRectConfig.substantialGroupRectWeightDifference
                        && currentRectResult.selectNextRectWithWeight()) {
                        canvasScaledRectMap.put(currentId, scaledRectForIntersectionCheck(currentRectResult.selectedRectWithWeight.rect))
                        return false
                    }
                    // This is reached when the weights are too close or neither side has a
                    // candidate left.
                    Timber.i("We have detected an unsolvable intersection between CanvasInfos $currentId and $nextId.")
                    throw IllegalStateException("Unsolvable intersection detected between Canvas Device IDs ${currentId.id} and ${nextId.id}.")
                }
            }
        }
        return true
    }

    fun containCanvasRect(imageSize: Size, rect: Rect, canvasSize: Size): Rect {
        val containedWidth: Int
        val containedHeight: Int
        if (canvasSize.width >= canvasSize.height) {
            // The base side is scaled and the other side follows the canvas aspect ratio. For
            // example, rect.height = 100, scale 2 and a 1920×1080 canvas give a height of 200 and a
            // width of 355.
            containedWidth = (rect.height * canvasRectConfig.potentialCanvasRegionScale * canvasSize.width / canvasSize.height).toInt()
            containedHeight = (rect.height * canvasRectConfig.potentialCanvasRegionScale).toInt()
        } else {
            containedWidth = (rect.width * canvasRectConfig.potentialCanvasRegionScale).toInt()
            containedHeight = (rect.width * canvasRectConfig.potentialCanvasRegionScale * canvasSize.height / canvasSize.width).toInt()
        }

        // The expanded region is centred on the input rect before clipping.
        val containedXTopLeft = rect.x - (containedWidth - rect.width) / 2
        val containedYTopLeft = rect.y - (containedHeight - rect.height) / 2
        // Clamping to 0 keeps the full containedWidth, so the region shifts right or down instead
        // of shrinking. Only the far edge is trimmed against imageSize.
        val containedX = if (containedXTopLeft < 0) 0 else containedXTopLeft
        val containedY = if (containedYTopLeft < 0) 0 else containedYTopLeft
        val finalContainedWidth = if ((containedX + containedWidth) > imageSize.width) (imageSize.width - containedX).toInt() else containedWidth
        val finalContainedHeight = if ((containedY + containedHeight) > imageSize.height) (imageSize.height - containedY).toInt() else containedHeight
        return Rect(containedX, containedY, finalContainedWidth, finalContainedHeight)
    }

    /**
     * Find the Rect of each canvas, resolving intersections between the scaled candidate Rects.
     * When debugging is turned on, the scaled Rects are drawn on the image and saved.
     */
    internal fun findCanvasRect(image: Mat,
                                canvasRectResultPairList: List<Pair<CanvasInfo, RectResult>>): MutableList<Pair<CanvasInfo, Rect>> {
        // CanvasInfo, RectResult
        val rectResultMap: MutableMap<CanvasInfo, RectResult> = HashMap()
        val scaledRectMap = SimpleArrayMap<CanvasInfo, Rect>()
        for (canvasRectResultPair in canvasRectResultPairList) {
            val canvasInfo = canvasRectResultPair.first
            val rectResult = canvasRectResultPair.second
            val selectedRectWithWeight = rectResult.selectedRectWithWeight
            val rectWithWeights = rectResult.rectWithWeightList
            Timber.d(
                "findCanvasRect - pair: id: %s::: getSelectedRectWithWeight rect: %s | weight: %s",
                canvasInfo.id,
                selectedRectWithWeight.rect,
                selectedRectWithWeight.weight
            )
            rectResultMap[canvasInfo] = rectResult

            // calculate a scaled Rect
            val topRect: Rect = rectWithWeights[0].rect
            val scaledRect: Rect = scaledRectForIntersectionCheck(topRect)

            if (debug) {
                debugWriter.drawRectAndSaveImage(
                    image,
                    listOf(scaledRect),
                    listOf("${rectWithWeights[0].weight.toInt()}"),
                    "Phase_1_scaled_rect_ID_${canvasInfo.id}")
            }

            scaledRectMap.put(canvasInfo, scaledRect)
        }

        // Each false pass changed one candidate, so scanning repeats until a pass finds no
        // intersection. An unsolvable overlap ends the loop with an exception from
        // checkIntersection.
        while (!checkIntersection(rectResultMap, scaledRectMap)) {}

        val canvasInfoRectPairList = mutableListOf<Pair<CanvasInfo, Rect>>()
        // HashMap iteration order is unspecified, so the output does not follow the input list
        // order.
        for ((key, value) in rectResultMap) {
            val rectWithWeight = value.selectedRectWithWeight
            canvasInfoRectPairList.add(Pair(key, rectWithWeight.rect))
        }
        return canvasInfoRectPairList
    }

    /**
     * This function will determine whether two Rects are intersected or not
     *
     * @return Return true if two Rects are intersected together, otherwise return false
     */
    fun isIntersected(rect1: Rect, rect2: Rect): Boolean {
        // The comparison is strict, so Rects that only share an edge are not intersected. For
        // example, x = 0 with width = 10 against x = 10 gives 10 < 10, which is false.
        return max(rect1.x, rect2.x) < min(rect1.x + rect1.width, rect2.x + rect2.width) && max(rect1.y, rect2.y) < min(rect1.y + rect1.height, rect2.y + rect2.height)
    }

    fun subtractPoints(p1: Point, p2: Point): Point {
        val point = Point()
        point.x = p1.x - p2.x
        point.y = p1.y - p2.y
        return point
    }

    fun setDebug(debug: Boolean) {
        this.debug = debug
    }

    fun updateCanvasRectConfig(newConfig: CanvasRectConfig) {
        this.canvasRectConfig = newConfig
    }

}
