/*
 * Pairs an id and a fruit image with a canvas model, and exposes the model's size, label,
 * orientation and physical dimensions through getters that read the model on every access.
 */
package com.jalsatro.orchestration_android_lib.model

import android.util.Size
import com.jalsatro.orchestration_android_lib.model.enums.FruitImage
import com.jalsatro.orchestration_android_lib.model.enums.OrientationType

data class CanvasInfo(
    val id: Int,
    val canvasModel: CanvasModel,
    val fruitImage: FruitImage,
) {
    val size: Size get() = canvasModel.size
    val modelName: String get() = canvasModel.label
    val orientationType: OrientationType get() = canvasModel.orientation

    val physicalWidth: Double
        get() = canvasModel.physicalWidth
    val physicalHeight: Double
        get() = canvasModel.physicalHeight
    val bezel: Double
        get() = canvasModel.bezel

    /**
     * The derived properties are written out here because a data class's default toString includes
     * only constructor properties.
     */
    override fun toString(): String =
        "CanvasInfo(id=$id, canvasModel=$canvasModel, fruitImage=$fruitImage, " +
            "orientationType=$orientationType, physicalWidth=$physicalWidth, " +
            "physicalHeight=$physicalHeight, modelName='$modelName', bezel=$bezel)"
}
