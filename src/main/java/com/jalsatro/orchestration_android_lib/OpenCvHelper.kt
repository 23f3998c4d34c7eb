/*
 * Runs a bitmap through OpenCV-based stages and returns, for each CanvasInfo, a
 * perspective-corrected Rect. FruitImageDetector makes one shared image and finds weighted
 * candidate rects per canvas. CanvasRectHelper picks one rect per canvas from all candidates,
 * CanvasContourDetector finds a four-corner Contour inside it, and ContourMatrixCorrection maps
 * the contours to the final rects. All stages are chained in one RxJava Single, and the candidate
 * search for each canvas runs on the computation scheduler. The secondary constructors build every
 * stage from wrapper defaults and the sections of one AndroidOrchestrationConfig, sharing a single
 * debug writer and CanvasRectHelper between them.
 */
package com.jalsatro.orchestration_android_lib

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.util.Pair
import com.jalsatro.orchestration_android_lib.model.AndroidOrchestrationConfig
import com.jalsatro.orchestration_android_lib.model.CanvasInfo
import com.jalsatro.orchestration_android_lib.util.schedulers.SchedulerProvider
import com.jalsatro.orchestration_android_lib.util.wrappers.CascadeClassifierWrapper
import com.jalsatro.orchestration_android_lib.util.wrappers.CoreWrapper
import com.jalsatro.orchestration_android_lib.util.wrappers.DefaultCascadeClassifierWrapper
import com.jalsatro.orchestration_android_lib.util.wrappers.DefaultCoreWrapper
import com.jalsatro.orchestration_android_lib.util.wrappers.DefaultImgcodecsWrapper
import com.jalsatro.orchestration_android_lib.util.wrappers.DefaultImgprocWrapper
import com.jalsatro.orchestration_android_lib.util.wrappers.DefaultMatWrapper
import com.jalsatro.orchestration_android_lib.util.wrappers.DefaultObjdetectWrapper
import com.jalsatro.orchestration_android_lib.util.wrappers.DefaultOpenCVWrapper
import com.jalsatro.orchestration_android_lib.util.wrappers.DefaultUtilsWrapper
import com.jalsatro.orchestration_android_lib.util.wrappers.ImgcodecsWrapper
import com.jalsatro.orchestration_android_lib.util.wrappers.ImgprocWrapper
import com.jalsatro.orchestration_android_lib.util.wrappers.MatWrapper
import com.jalsatro.orchestration_android_lib.util.wrappers.ObjdetectWrapper
import com.jalsatro.orchestration_android_lib.util.wrappers.OpenCVWrapper
import com.jalsatro.orchestration_android_lib.util.wrappers.UtilsWrapper
import java.util.Objects
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import org.opencv.core.Point
import org.opencv.core.Rect
import org.opencv.core.Size
import io.reactivex.rxjava3.exceptions.Exceptions
import timber.log.Timber

/**
 * The primary constructor takes already-built stages and the scheduler source. Every public method
 * works only through these six held objects and never creates new ones.
 */
@SuppressLint("BinaryOperationInTimber")
class OpenCvHelper(
    private val fruitImageDetector: FruitImageDetector,
    private val canvasContourDetector: CanvasContourDetector,
    private val matrixCorrection: ContourMatrixCorrection,
    private val debugWriter: OpenCvDebugWriter,
    private val canvasRectHelper: CanvasRectHelper,
    private val schedulerProvider: SchedulerProvider,
) {


    class RectWithWeight(
        internal val rect: Rect,
        internal val weight: Double
    ) {
        override fun equals(o: Any?): Boolean {
            if (this === o) return true
            if (o == null || RectWithWeight::class.java != o.javaClass) return false
            val that: RectWithWeight = o as RectWithWeight
            // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, which ==
            // on doubles does not. This keeps equality consistent with the boxed Double hash used
            // in hashCode.
            return java.lang.Double.compare(that.weight, weight) == 0 &&
                    rect == that.rect
        }

        override fun toString(): String {
            return "RectWithWeight{" +
                    "rect=" + rect +
                    ", weight=" + weight +
                    '}'
        }

        override fun hashCode(): Int {
            return Objects.hash(rect, weight)
        }
    }

    /**
     * Holds a list of candidate rects for one canvas plus a cursor into it. The cursor is mutable,
     * so equals and hashCode change after selectNextRectWithWeight advances it.
     */
    class RectResult(
        val rectWithWeightList: List<RectWithWeight>
    ) {
        /**
         * Starts at the first candidate, only ever moves forward and is never reset.
         */
        private var selectedIndex: Int = 0

        override fun equals(o: Any?): Boolean {
            if (this === o) return true
            if (o == null || RectResult::class.java != o.javaClass) return false
            val that: RectResult = o as RectResult
            // Two results with the same list are unequal once only one of them has advanced its
            // cursor.
            return selectedIndex == that.selectedIndex &&
                    rectWithWeightList == that.rectWithWeightList
        }

        /**
         * Advances the cursor only if another candidate exists. For example, with three candidates
         * it returns true (index 1), then true (index 2), then false, and the cursor stays at 2.
         * On an empty list it returns false at once.
         */
        fun selectNextRectWithWeight(): Boolean {
            return if (selectedIndex + 1 < rectWithWeightList.size) {
                selectedIndex++
                true
            } else false

        }

        /**
         * Reads the candidate at the cursor; on an empty list this throws
         * IndexOutOfBoundsException.
         */
        internal val selectedRectWithWeight: RectWithWeight
            get() = rectWithWeightList[selectedIndex]

        override fun toString(): String {
            return "RectResult{" +
                    "rectWithWeightList=" + rectWithWeightList +
                    ", selectedIndex=" + selectedIndex +
                    '}'
        }

        override fun hashCode(): Int {
            return Objects.hash(rectWithWeightList, selectedIndex)
        }
    }

    /**
     * A canvas outline given by its four corners in clockwise order from the top left, together
     * with a canvas size. Equality compares all five fields.
     */
    class Contour(
        internal val canvasSize: Size,
        internal val topLeft: Point,
        internal val topRight: Point,
        internal val bottomRight: Point,
        internal val bottomLeft: Point
    ) {
        override fun equals(o: Any?): Boolean {
            if (this === o) return true
            if (o == null || Contour::class.java != o.javaClass) return false
            val contour: Contour = o as Contour
            return canvasSize == contour.canvasSize &&
                    topLeft == contour.topLeft &&
                    topRight == contour.topRight &&
                    bottomRight == contour.bottomRight &&
                    bottomLeft == contour.bottomLeft
        }

        override fun toString(): String {
            return "Contour{" +
                    "canvasSize=" + canvasSize +
                    ", topLeft=" + topLeft +
                    ", topRight=" + topRight +
                    ", bottomRight=" + bottomRight +
                    ", bottomLeft=" + bottomLeft +
                    '}'
        }

        override fun hashCode(): Int {
            return Objects.hash(
                canvasSize,
                topLeft,
                topRight,
                bottomRight,
                bottomLeft
            )
        }
    }

    /**
     * Kotlin evaluates default arguments left to right, so the debugWriter default can use
     * fileManager and imgprocWrapper, and the canvasRectHelper default can use debugWriter and the
     * config. The same imgprocWrapper, matWrapper, debugWriter and canvasRectHelper instances are
     * handed to every stage that takes them. androidOrchestrationConfig has no default, so callers
     * pass it by name, as the Context constructor does.
     */
    constructor(
        fileManager: FileManager,
        openCvWrapper: OpenCVWrapper = DefaultOpenCVWrapper(),
        imgprocWrapper: ImgprocWrapper = DefaultImgprocWrapper(),
        matWrapper: MatWrapper = DefaultMatWrapper(),
        coreWrapper: CoreWrapper = DefaultCoreWrapper(),
        cascadeClassifierWrapper: CascadeClassifierWrapper = DefaultCascadeClassifierWrapper(),
        objdetectWrapper: ObjdetectWrapper = DefaultObjdetectWrapper(),
        utilsWrapper: UtilsWrapper = DefaultUtilsWrapper(),
        debugWriter: OpenCvDebugWriter = OpenCvDebugWriter(
            fileManager,
            imgprocWrapper
        ),
        androidOrchestrationConfig: AndroidOrchestrationConfig,
        canvasRectHelper: CanvasRectHelper = CanvasRectHelper(
            debugWriter,
            androidOrchestrationConfig.canvasRectConfig
        ),
        schedulerProvider: SchedulerProvider,
    ) : this(
        FruitImageDetector(
            fileManager,
            openCvWrapper,
            imgprocWrapper,
            matWrapper,
            cascadeClassifierWrapper,
            objdetectWrapper,
            canvasRectHelper,
            utilsWrapper,
            debugWriter,
            androidOrchestrationConfig.fruitImageDetectionConfig
        ),
        CanvasContourDetector(
            canvasRectHelper,
            imgprocWrapper,
            matWrapper,
            debugWriter,
            androidOrchestrationConfig.canvasContourConfig
        ),
        ContourMatrixCorrection(
            canvasRectHelper,
            imgprocWrapper,
            matWrapper,
            debugWriter,
            coreWrapper,
            androidOrchestrationConfig.contourMatrixCorrectionConfig
        ),
        debugWriter,
        canvasRectHelper,
        schedulerProvider
    )

    /**
     * The FileManager receives context.applicationContext rather than the given context. Every
     * wrapper except the image-codec one falls back to its default implementation in the
     * constructor above.
     */
    constructor(
        context: Context,
        imgcodecsWrapper: ImgcodecsWrapper = DefaultImgcodecsWrapper(),
        schedulerProvider: SchedulerProvider = SchedulerProvider.getInstance(),
        config: AndroidOrchestrationConfig = AndroidOrchestrationConfig(),
    ) : this(
        FileManager(
            context.applicationContext,
            schedulerProvider,
            imgcodecsWrapper
        ),
        androidOrchestrationConfig = config,
        schedulerProvider = schedulerProvider
    )


    /**
     * Sends one flag to the debug writer and to all four stages; the writer is set here even
     * though the stages also hold it.
     */
    fun debug(debug: Boolean) {
        debugWriter.setDebug(debug)
        fruitImageDetector.setDebug(debug)
        canvasRectHelper.setDebug(debug)
        canvasContourDetector.setDebug(debug)
        matrixCorrection.setDebug(debug)
    }

    /**
     * Detects each canvas in the image, finds its contour and returns the
     * perspective-corrected rect for every canvas.
     */
    @SuppressLint("BinaryOperationInTimber")
    fun findOrchestration(
        bitmap: Bitmap,
        canvasInfoList: List<CanvasInfo>
    ): Single<Map<CanvasInfo, Rect>> {
        // This runs at call time on the calling thread, before anything subscribes. Each call
        // blocks until earlier debug output is deleted, even if the returned Single is never
        // subscribed.
        debugWriter.deleteDebugFolder().blockingAwait()
        // Everything after this waits for initOpenCv to succeed; its emitted value is ignored. If
        // initialisation fails, no image is made and the Single errors.
        return fruitImageDetector.initOpenCv()
            .flatMap {
                Timber.d(
                    "bitmap.getHeight: %s || bitmap.getWidth: %s fruitImageCanvasMap: %s:",
                    bitmap.height,
                    bitmap.width,
                    canvasInfoList.toString()
                )
                // One image is made from the bitmap and shared by every stage below, for all
                // canvases; it is released when the chain ends.
                val colorImage = fruitImageDetector.matFromBitmap(bitmap)
                // flatMap subscribes to each canvas's search at once on the computation scheduler,
                // so canvases run concurrently over the same image. Pairs arrive in completion
                // order, not canvasInfoList order. toList waits for all of them, so findCanvasRect
                // sees every canvas's candidates together. An error from any canvas fails the
                // whole Single, and doFinally still releases the image on success, error or
                // disposal.
                Observable.fromIterable<CanvasInfo>(canvasInfoList)
                    .flatMap { canvasInfo: CanvasInfo ->
                        fruitImageDetector.observeCanvasRectResult(
                            colorImage,
                            canvasInfo
                        )
                            .subscribeOn(
                                schedulerProvider.computation()
                            )
                    }
                    .toList()
                    .map { observeCanvasRectList: List<Pair<CanvasInfo, RectResult>> ->
                        canvasRectHelper.findCanvasRect(
                            colorImage,
                            observeCanvasRectList
                        )
                    }
                    .toObservable()
                    .flatMap { canvasRectPairList: List<Pair<CanvasInfo, Rect>> ->
                        Observable.fromIterable(
                            canvasRectPairList
                        )
                    }
                    .map { canvasRectPair: Pair<CanvasInfo, Rect> ->
                        try {
                            // Unlike the candidate search, this map has no subscribeOn, so
                            // contours are found one canvas after another on the thread that
                            // emitted the chosen rects.
                            Timber.d("canvasRectPair::: %s", canvasRectPair)
                            val canvasInfo = canvasRectPair.first
                            val rect = canvasRectPair.second
                            // Each contour is searched within the rect chosen for that canvas.
                            // toList then gathers every contour, so perspectiveCorrect receives
                            // them all in one call and builds the returned map.
                            canvasContourDetector.findContour(
                                colorImage,
                                canvasInfo,
                                rect
                            )
                        } catch (e: IllegalArgumentException) {
                            // Only IllegalArgumentException and IllegalStateException go through
                            // Exceptions.propagate; any other exception from findContour leaves this lambda as
                            // thrown.
                            throw Exceptions.propagate(
                                e
                            )
                        } catch (e: IllegalStateException) {
                            // Both caught types are RuntimeExceptions, which Exceptions.propagate
                            // hands back unchanged. The subscriber's onError therefore receives
                            // the original exception.
                            throw Exceptions.propagate(
                                e
                            )
                        }
                    }.toList()
                    .map { contourList: List<Pair<CanvasInfo, Contour>> ->
                        matrixCorrection.perspectiveCorrect(
                            colorImage,
                            contourList
                        )
                    }
                    .doFinally { colorImage.release() }
            }
    }

    /**
     * Each config section goes to the stage that was built from that section. The debug writer
     * takes no config and is left as is. The stages are updated one after another, not as one
     * step.
     */
    fun updateAndroidOrchestrationConfig(newConfig: AndroidOrchestrationConfig) {
        fruitImageDetector.updateFruitImageDetectorConfig(newConfig.fruitImageDetectionConfig)
        canvasRectHelper.updateCanvasRectConfig(newConfig.canvasRectConfig)
        canvasContourDetector.updateCanvasContourConfig(newConfig.canvasContourConfig)
        matrixCorrection.updateContourMatrixCorrectionConfig(newConfig.contourMatrixCorrectionConfig)
    }


}
