/*
 * Locates a fruit image in an OpenCV Mat with a cascade classifier chosen by the CanvasInfo's
 * fruitImage. Construction starts copying the classifier files into the cache through FileManager
 * without waiting, so OpenCV must be initialised and those copies present before a detection, or
 * loading fails its check. A detection loads the classifier, runs detectMultiScale with the
 * current config, groups the hits and lets CanvasRectHelper pick an acceptable rectangle. debug
 * and the config are read on every call, so the setters affect only later detections.
 */
package com.jalsatro.orchestration_android_lib

import android.graphics.Bitmap
import android.util.Pair
import com.jalsatro.orchestration_android_lib.OpenCvHelper.RectResult
import com.jalsatro.orchestration_android_lib.model.CanvasInfo
import com.jalsatro.orchestration_android_lib.model.FruitImageDetectionConfig
import com.jalsatro.orchestration_android_lib.util.wrappers.CascadeClassifierWrapper
import com.jalsatro.orchestration_android_lib.util.wrappers.ImgprocWrapper
import com.jalsatro.orchestration_android_lib.util.wrappers.MatWrapper
import com.jalsatro.orchestration_android_lib.util.wrappers.ObjdetectWrapper
import com.jalsatro.orchestration_android_lib.util.wrappers.OpenCVWrapper
import com.jalsatro.orchestration_android_lib.util.wrappers.UtilsWrapper
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.imgproc.Imgproc
import timber.log.Timber

@Suppress("TooManyFunctions")
class FruitImageDetector(
    private val fileManager: FileManager,
    private val openCvWrapper: OpenCVWrapper,
    private val imgprocWrapper: ImgprocWrapper,
    private val matWrapper: MatWrapper,
    private val cascadeClassifierWrapper: CascadeClassifierWrapper,
    private val objdetectWrapper: ObjdetectWrapper,
    private val canvasRectHelper: CanvasRectHelper,
    private val utilsWrapper: UtilsWrapper,
    private val debugWriter: OpenCvDebugWriter,
    private var fruitImageDetectionConfig: FruitImageDetectionConfig = FruitImageDetectionConfig(),
    private var debug: Boolean = false
) {
    init {
        fileManager.saveCascadeClassifiers().subscribe()
    }

    /**
     * A fresh classifier is loaded from disk on every call. Each failing stage throws
     * IllegalStateException through check: classifier not loaded, no raw detections, no grouped
     * result, or nothing acceptable.
     */
    private fun findCanvasRectResult(image: Mat, canvasInfo: CanvasInfo): Pair<CanvasInfo, RectResult> {
        val fruitImage = canvasInfo.fruitImage
        val cascadeClassifier = cascadeClassifierWrapper.createInstance()
        cascadeClassifier.load(fileManager.getCascadeClassifierFile(fruitImage.fileName).path)
        check(!cascadeClassifier.empty()) { "Failed to load cascade classifier file for: ${fruitImage.orchestrationName}" }

        // Detect the fruit image using the cascade classifier
        val rectangles = matWrapper.createInstanceMatOfRect()

        cascadeClassifier.detectMultiScale(
            image,
            rectangles,
            fruitImageDetectionConfig.detectMultiScaleScaleFactor,
            fruitImageDetectionConfig.detectMultiScaleMinNeighbors,
            0,
            fruitImageDetectionConfig.detectMultiScaleMinSize,
            fruitImageDetectionConfig.detectMultiScaleMaxSize
        )
        check(!rectangles.empty()) { "No detected result for: ${fruitImage.orchestrationName}" }
        Timber.d("cascadeClassifier detectMultiScale::: rectMat: %s", rectangles.toString())

        val resultRectangles = matWrapper.createInstanceMatOfInt()
        // Groups overlapping detections with a threshold of 4; rectangles and resultRectangles are
        // then both passed on, with resultRectangles read as the weights by the debug drawing and
        // by acceptableRectResult.
        objdetectWrapper.groupRectangles(rectangles, resultRectangles, 4)
        check(!rectangles.empty()) { "No group result for Fruit Story \"${fruitImage.orchestrationName}\"" }
        // In debug mode the image with its rectangles and weight labels is saved under a name
        // built from the canvas id, so id 7 gives Phase_1_rects_ID_7.
        if (debug) {
            val weights = resultRectangles.toArray().map { it.toString() }.toList()
            val rectangleList = rectangles.toList()
            debugWriter.drawRectAndSaveImage(image, rectangleList, weights, "Phase_1_rects_ID_${canvasInfo.id}")
        }
        val rectResult = canvasRectHelper.acceptableRectResult(rectangles, resultRectangles)
        check(rectResult.rectWithWeightList.isNotEmpty()) { "No group result is acceptable for Fruit Story \"${fruitImage.orchestrationName}\"" }
        Timber.d("findCanvasRectResult - return: acceptableRectResult - rect: %s", rectResult.selectedRectWithWeight.rect)
        return Pair(canvasInfo, rectResult)
    }

    /**
     * Returns a [Mat] of the provided [Bitmap]
     * @param bitmap the [Bitmap]
     */
    fun matFromBitmap(bitmap: Bitmap): Mat {
        // Allocates a 4-channel 8-bit Mat sized from the bitmap, then fills it. The colour swap
        // runs in place and only with debug on, so the channel order of the result depends on that
        // flag at call time.
        val image = matWrapper.matThreeParams(bitmap.width, bitmap.height, CvType.CV_8UC4)
        utilsWrapper.bitmapToMat(bitmap, image)
        if (debug) {
            imgprocWrapper.cvtColor(image, image, Imgproc.COLOR_RGB2BGR)
        }
        return image
    }

    internal fun observeCanvasRectResult(image: Mat, canvasInfo: CanvasInfo): Observable<Pair<CanvasInfo, RectResult>> {
        // No scheduler is set, so the detection runs on the subscribing thread; a failed check
        // arrives as onError, and the error handler passes it on unchanged.
        return Observable.fromCallable {
            findCanvasRectResult(image, canvasInfo)
        }.onErrorResumeNext { t: Throwable ->
            Observable.error(t)
        }
    }

    fun initOpenCv(): Single<Boolean> {
        // Deferred until subscribed; return@create keeps onSuccess from following onError when
        // initDebug reports failure.
        return Single.create<Boolean> { emitter ->
            Timber.d("Attempting to initialize OpenCV...")
            if (!openCvWrapper.initDebug()) {
                emitter.onError(IllegalStateException("Failed to initialize OpenCV."))
                return@create
            }
            Timber.d("OpenCV initialized successfully.")
            emitter.onSuccess(true)
        }
    }

    fun setDebug(debug: Boolean) {
        this.debug = debug
    }

    fun updateFruitImageDetectorConfig(newConfig: FruitImageDetectionConfig) {
        this.fruitImageDetectionConfig = newConfig
    }
}
