/*
 * Finds where each described canvas sits in a photographed bitmap and packages the result.
 * findOrchestration scales the bitmap down, passes it to OpenCvHelper to get a Rect per
 * CanvasInfo, and then hands the map to createOrchestrationResult. That step turns the map into
 * OrchestratedCanvas items, optionally aligns them through CanvasDimensionUtil, optionally shifts
 * them so the smallest x and y become 0, and renders them into image bytes. The config is shared
 * with OpenCvHelper and must be kept in step with it.
 */
package com.jalsatro.orchestration_android_lib

import android.content.Context
import android.graphics.Bitmap
import com.jalsatro.orchestration_android_lib.model.AndroidOrchestrationConfig
import com.jalsatro.orchestration_android_lib.model.CanvasInfo
import com.jalsatro.orchestration_android_lib.model.OrchestratedCanvas
import com.jalsatro.orchestration_android_lib.model.OrchestrationResult
import com.jalsatro.orchestration_android_lib.util.CanvasDimensionUtil
import com.jalsatro.orchestration_android_lib.util.copyWith
import com.jalsatro.orchestration_android_lib.util.createBitmapForByteArray
import com.jalsatro.orchestration_android_lib.util.getBytes
import com.jalsatro.orchestration_android_lib.util.scaleDown
import com.jalsatro.orchestration_android_lib.util.schedulers.SchedulerProvider
import io.reactivex.rxjava3.core.Single
import org.opencv.core.Rect
import timber.log.Timber

class AndroidOrchestration constructor(
        private val schedulerProvider: SchedulerProvider,
        private val openCvHelper: OpenCvHelper,
        private val canvasDimensionUtil: CanvasDimensionUtil,
        private var internalConfig: AndroidOrchestrationConfig = AndroidOrchestrationConfig()) {

    /**
     * Builds the OpenCvHelper with the same config and scheduler provider it passes to the main
     * constructor, so both start from one config.
     */
    constructor(context: Context,
                schedulerProvider: SchedulerProvider = SchedulerProvider.getInstance(),
                config: AndroidOrchestrationConfig = AndroidOrchestrationConfig())
            : this(
            schedulerProvider,
            OpenCvHelper(context, config = config, schedulerProvider = schedulerProvider),
            CanvasDimensionUtil(),
            config)

    var config: AndroidOrchestrationConfig
        get() = internalConfig
        set(value) {
            internalConfig = value
            // Pushes the new config to the helper as well. Without this, the helper would go on
            // using the config it was built with.
            openCvHelper.updateAndroidOrchestrationConfig(value)
        }

    /**
     * When adjustToZero is false the list is returned unchanged. Otherwise every rect is shifted
     * by the smallest x and the smallest y. For example, rects at (30,5) and (10,20) give
     * smallestX 10 and smallestY 5, so they become (20,0) and (0,15).
     */
    private fun adjustPositionToZero(canvasRectList: List<OrchestratedCanvas>, adjustToZero: Boolean = false): List<OrchestratedCanvas> {
        if (!adjustToZero) {
            return canvasRectList
        }

        Timber.d("adjustPositionToZero - BEFORE AUTO ALIGN: canvasRectList %s ", canvasRectList.toString())

        // On an empty list minByOrNull returns null, so the shift falls back to 0 and the empty
        // map result is returned.
        val smallestX = canvasRectList.minByOrNull {
            it.canvasRect.x
        }?.canvasRect?.x ?: 0

        val smallestY = canvasRectList.minByOrNull {
            it.canvasRect.y
        }?.canvasRect?.y ?: 0

        val resultToZero = canvasRectList.map {
            val oldRect = it.canvasRect
            val newRect = oldRect.copyWith(
                    x = oldRect.x - smallestX,
                    y = oldRect.y - smallestY
            )
            it.copy(
                canvasRect = newRect
            )
        }

        Timber.d("adjustPositionToZero - AFTER AUTO ALIGN: canvasRectList %s ", resultToZero)
        return resultToZero
    }

    private fun autoAlignCanvases(
        canvasRectList: List<OrchestratedCanvas>,
        autoAlign: Boolean,
        adjustToZero: Boolean
    ): List<OrchestratedCanvas> {
        // The zero shift still applies when alignment is off, so the two flags work independently.
        if (!autoAlign) {
            return adjustPositionToZero(canvasRectList, adjustToZero)
        }

        Timber.d(
                "autoAlignCanvases - BEFORE AUTO ALIGN: canvasRectList %s ",
                canvasRectList.toString()
        )

        val result = canvasDimensionUtil.getMultiCanvasAlignment(canvasRectList)

        Timber.d("autoAlignCanvases - AFTER AUTO ALIGN: canvasRectList %s ", result)

        // The shift runs after alignment, so it acts on the aligned positions.
        val resultToZero = adjustPositionToZero(result, adjustToZero)

        Timber.d("resultToZero: %s ", resultToZero)

        return resultToZero
    }

    private fun createCanvasBitmap(canvasRectList: List<OrchestratedCanvas>): Bitmap {
        val bitmap = canvasRectList.createBitmapForByteArray(
                50
        )

        val scaledBitmap = bitmap.scaleDown()

        // The logged size is that of the scaled bitmap, which is what gets encoded.
        Timber.d("BITMAP AFTER SCALE-DOWN - w/h: %s / %s ", scaledBitmap.width, scaledBitmap.height)

        return scaledBitmap
    }

    @Throws(IllegalStateException::class)
    private fun createOrchestrationResult(
        canvasInfoRect: Map<CanvasInfo, Rect>,
        imagePath: String,
        autoAlign: Boolean = false,
        adjustToZero: Boolean = false
    ): OrchestrationResult {
        // One OrchestratedCanvas per map entry, in the map's iteration order.
        val canvasRectList = canvasInfoRect.map {
            val canvasInfo = it.key
            val canvasRect = it.value
            OrchestratedCanvas(
                canvasInfo = canvasInfo,
                canvasRect = canvasRect
            )
        }

        if (canvasRectList.isEmpty()) {
            // error throws IllegalStateException. findOrchestration catches it and emits it as a
            // Single error, so an empty match never produces a result.
            error("No Orchestrated Canvases processed after finding Orchestration.")
        }

        val resultCanvases = autoAlignCanvases(
            canvasRectList,
            autoAlign,
            adjustToZero
        )

        val bitmap = createCanvasBitmap(resultCanvases)

        val canvasImage = bitmap.getBytes()
        return OrchestrationResult(
            imagePath = imagePath,
            byteArray = canvasImage,
            finalOrchestrationResult = resultCanvases
        )
    }

    fun findOrchestration(
            canvasInfoList: List<CanvasInfo>,
            imagePath: String,
            bitmap: Bitmap,
            autoAlign: Boolean = false,
            adjustToZero: Boolean = false
    ): Single<OrchestrationResult> {

        // The scale-down runs on the io scheduler. The OpenCV search and result building run on
        // computation, and the result, along with the logging below, is delivered on the ui
        // scheduler.
        return Single.just(bitmap)
            .map { it.scaleDown() }
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.computation())
            .flatMap {
                openCvHelper.findOrchestration(it, canvasInfoList)
            }
            .flatMap {
                try {
                    val orchestrationResult = createOrchestrationResult(
                        canvasInfoRect = it,
                        imagePath = imagePath,
                        autoAlign = autoAlign,
                        adjustToZero = adjustToZero
                    )
                    Single.just(orchestrationResult)
                } catch (ex: IllegalStateException) {
                    // Turns the thrown state error into an error signal, so subscribers receive it
                    // through onError.
                    Single.error(ex)
                }
            }
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .doOnSuccess {
                Timber.d("doOnSuccess - it: %s", it.toString())
            }
            .doOnError {
                Timber.e(it, "Caught while trying to find orchestration: %s", it.message)
            }
    }

    /**
     * Passes the flag straight through to the OpenCvHelper.
     */
    fun setDebug(debug: Boolean) {
        openCvHelper.debug(debug)
    }

}
