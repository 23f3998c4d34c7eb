package com.jalsatro.flutter_orchestration

import com.jalsatro.orchestration_android_lib.model.CanvasModel
import com.jalsatro.orchestration_android_lib.model.enums.FruitImage
import com.jalsatro.orchestration_android_lib.model.enums.OrientationType
import timber.log.Timber

/**
 * Labels match case-insensitively. The first model in ALL_MODELS order with the requested
 * orientation wins. Returns null if none has that orientation.
 */
fun String.canvasModelForLabel(orientation: OrientationType): CanvasModel? {

	//there are multiple models for some labels
	//also, a label can be found with a different orientation,
	//so I want to get all the models which contain the label
	//but then I will have to get the one with the right orientation
	val foundModel = CanvasModel.ALL_MODELS.filter { model ->
		model.label.equals(
			other = this,
			ignoreCase = true
		)
	}.firstOrNull { foundModel ->
		//keep only the model with the requested orientation
		foundModel.orientation == orientation
	}

	Timber.d("canvasModelForLabel - foundModel: $foundModel")

	return foundModel
}

/**
 * Matches case-insensitively against orchestrationName. Returns null for an unknown value.
 */
fun String.getFruitImageFromValue(): FruitImage? {
	return FruitImage.values().firstOrNull { fruitImage ->
		fruitImage.orchestrationName.equals(
			other = this,
			ignoreCase = true
		)
	}
}
