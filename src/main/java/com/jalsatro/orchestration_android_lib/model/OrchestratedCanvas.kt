/*
 * Pairs a canvas's descriptive info with its pixel rectangle in the orchestrated layout and a
 * rotation, and exposes flattened read-only views of both. Every derived property is a getter
 * evaluated on each access, so it reflects the current canvasInfo and canvasRect. The data class's
 * equality and copy cover only the three constructor values.
 */
package com.jalsatro.orchestration_android_lib.model

import com.jalsatro.orchestration_android_lib.model.enums.FruitImage
import com.jalsatro.orchestration_android_lib.model.enums.OrientationType
import org.opencv.core.Rect

data class OrchestratedCanvas(
    val canvasInfo: CanvasInfo,
    val canvasRect: Rect,
    val rotation: Double = 0.0,
) {
    val fruitImage: FruitImage
        get() = canvasInfo.fruitImage

    val canvasModel: CanvasModel
        get() = canvasInfo.canvasModel

    val canvasOrientation: OrientationType
        get() = canvasInfo.orientationType

    /**
     * Uppercased with Kotlin's locale-invariant rules, so the result does not depend on the device
     * language.
     */
    val orchestrationName: String
        get() = fruitImage.orchestrationName.uppercase()

    val physicalWidth
        get() = canvasModel.physicalWidth

    val physicalHeight
        get() = canvasModel.physicalHeight

    val bezel
        get() = canvasModel.bezel

    val x
        get() = canvasRect.x

    val y
        get() = canvasRect.y

    val height
        get() = canvasRect.height

    val width
        get() = canvasRect.width

    override fun toString(): String =
        "OrchestratedCanvas(fruitImage=$fruitImage, canvasInfo=$canvasInfo, canvasRect=$canvasRect, " +
            "rotation=$rotation, canvasModel=$canvasModel, canvasOrientation=$canvasOrientation, " +
            "orchestrationName='$orchestrationName', physicalWidth=$physicalWidth, " +
            "physicalHeight=$physicalHeight, bezel=$bezel)"
}
