/*
 * Converts the canvas descriptions the plugin receives into library CanvasInfo objects, and turns
 * the library's orchestration result into the map returned to the plugin caller. It also reorients
 * image bitmaps according to their EXIF tag. canvasInfoListSetup uses getOrientationFromDimensions
 * and the String extensions to resolve each canvas. rotateBitmap uses exifToDegrees. The class
 * holds no state, so its methods can be called in any order.
 */
package com.jalsatro.flutter_orchestration

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import androidx.annotation.VisibleForTesting
import androidx.exifinterface.media.ExifInterface
import com.google.gson.Gson
import com.jalsatro.flutter_orchestration.model.OrchestrationListResult
import com.jalsatro.flutter_orchestration.model.PendingCanvas
import com.jalsatro.orchestration_android_lib.model.CanvasInfo
import com.jalsatro.orchestration_android_lib.model.OrchestratedCanvas
import com.jalsatro.orchestration_android_lib.model.OrchestrationResult
import com.jalsatro.orchestration_android_lib.model.enums.OrientationType
import com.jalsatro.orchestration_android_lib.model.getScaled
import java.io.IOException
import java.io.Serializable
import timber.log.Timber

@SuppressLint("BinaryOperationInTimber")
class OrchestrationUtil {

	fun canvasInfoListSetup(pendingCanvases: PendingCanvas): List<CanvasInfo> {
		Timber.d("canvasInfoListSetup - pendingCanvases: $pendingCanvases")
		// A canvas is dropped when its label matches no FruitImage or its model label has no
		// CanvasModel for the derived orientation, so the output can be shorter than the input or
		// empty.
		return pendingCanvases.mapNotNull { pendingCanvasInfo ->
			val imageResName = pendingCanvasInfo.label.getFruitImageFromValue()
			val canvasID = pendingCanvasInfo.device_id

			// Orientation comes from the physical size: 1920 wide by 1080 high gives LANDSCAPE,
			// and the model lookup then needs a model with that same orientation.
			val orientation = getOrientationFromDimensions(
				pendingCanvasInfo.physical_width.toDouble(),
				pendingCanvasInfo.physical_height.toDouble()
			)

			val canvasModel = pendingCanvasInfo.model.canvasModelForLabel(
				orientation = orientation
			)
			Timber.d("canvasInfoListSetup - canvasModel: $canvasModel")

			if (canvasModel != null && imageResName != null) {
				CanvasInfo(
					id = canvasID,
					canvasModel = canvasModel,
					fruitImage = imageResName
				)
			} else {
				null
			}

		}.toList()
	}

	/**
	 * The sides are compared exactly, so 500 by 500 gives SQUARE, and any difference at all
	 * decides between LANDSCAPE and PORTRAIT.
	 */
	fun getOrientationFromDimensions(width: Double, height: Double): OrientationType {
		return when {
			width > height -> {
				OrientationType.LANDSCAPE
			}
			width < height -> {
				OrientationType.PORTRAIT
			}
			else -> {
				OrientationType.SQUARE
			}
		}
	}

	fun preparePluginResult(orchestrationResult: OrchestrationResult): Map<String, Serializable> {
		// The positions and sizes sent back come from the scaled canvases that getScaled returns,
		// not from the raw result.
		val resultWithPlacedCanvasScaledListResult: Iterable<OrchestratedCanvas> =
			orchestrationResult.finalOrchestrationResult.getScaled()
		val dataMapResult = resultWithPlacedCanvasScaledListResult.map { result ->
			OrchestrationListResult.OrchestrationListResultItem(
				label = result.fruitImage.orchestrationName.uppercase(),
				device_id = result.canvasInfo.id,
				model = result.canvasInfo.canvasModel.label,
				physical_height = result.canvasInfo.canvasModel.physicalHeight.toInt(),
				physical_width = result.canvasInfo.canvasModel.physicalWidth.toInt(),
				rotation = result.rotation,
				width = result.canvasRect.width.toDouble(),
				height = result.canvasRect.height.toDouble(),
				x = result.canvasRect.x.toDouble(),
				y = result.canvasRect.y.toDouble()
			)
		}
		// The canvases reach the caller as one JSON string holding an array of
		// OrchestrationListResultItem objects, not as nested maps.
		val jsonString = Gson().toJson(dataMapResult)
		Timber.d("preparePluginResult - jsonString: $jsonString")
		// The image path and the detection bytes must both be set; if either is null, the !!
		// operators throw a NullPointerException and no map is returned.
		val orchestrationResultMap: Map<String, Serializable> = mapOf(
			Pair(
				OrchestrationPluginContract.FOUND_CANVASES,
				jsonString
			),
			Pair(
				OrchestrationPluginContract.ORCHESTRATION_IMAGE_PATH,
				orchestrationResult.imagePath!!
			),
			Pair(
				OrchestrationPluginContract.DETECTION_IMAGE,
				orchestrationResult.byteArray!!
			)
		)
		Timber.d("preparePluginResult - orchestrationResultMap: $orchestrationResultMap")
		return orchestrationResultMap
	}
	/**
	 * Re-orients the bitmap of the image at [stringPath] according to its EXIF orientation.
	 *
	 * @param stringPath The Path for the image.
	 * @param bitmap (optional) The Bitmap of the image if we already have it loaded.
	 *
	 * @return Bitmap The re-oriented Bitmap, accounting for EXIF data.
	 */
	@Throws(IOException::class)
	fun rotateBitmap(stringPath: String, bitmap: Bitmap? = null): Bitmap {
		// A bitmap passed in by the caller is used as is, and the file is decoded only when none
		// is given; the EXIF tag is read from stringPath in both cases.
		val currentBitmap: Bitmap? = bitmap ?: BitmapFactory.decodeFile(stringPath)

		if (currentBitmap == null) {
			Timber.e("Failed to load image for path: $stringPath.")
			throw IOException("Failed to rotate bitmap while loading image for path: $stringPath")
		}

		try {
			val exif = ExifInterface(stringPath)

			Timber.d("Successfully loading EXIF data for path: $stringPath.")
			// Without an orientation tag, the default ORIENTATION_NORMAL maps to 0 degrees, so no
			// rotation is applied.
			val degrees = exifToDegrees(
				exif.getAttributeInt(
					ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL
				)
			)
			// A quarter turn swaps the output's dimensions: a 4000 by 3000 bitmap tagged ROTATE_90
			// comes back 3000 by 4000.
			val matrix = Matrix().apply { postRotate(degrees.toFloat()) }

			return Bitmap.createBitmap(
				currentBitmap,
				/* x = */ 0,
				/* y = */ 0,
				currentBitmap.width,
				currentBitmap.height,
				matrix,
				/* filter = */ true
			)
		} catch (e: IOException) {
			Timber.e(e, "Caught while trying to load EXIF data for path: $stringPath.")
			// The original exception is kept as the cause, so the EXIF failure stays visible to
			// the caller.
			throw IOException(
				"Failed to rotate bitmap while loading EXIF data for path: $stringPath",
				e
			)
		}
	}

	/**
	 * Converts the read EXIF Orientation data into degrees for
	 * Bitmap use (degrees relative to origin of (0 , 0)
	 */
	@VisibleForTesting
	fun exifToDegrees(exifOrientation: Int): Int {
		// Only the three pure rotation tags are mapped; mirrored, transposed and unknown values
		// all give 0, so no flip is ever applied.
		return when (exifOrientation) {
			ExifInterface.ORIENTATION_ROTATE_90 -> 90
			ExifInterface.ORIENTATION_ROTATE_180 -> 180
			ExifInterface.ORIENTATION_ROTATE_270 -> 270
			else -> 0
		}
	}
}
