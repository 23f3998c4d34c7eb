/*
 * Describes a canvas by label, raw width and height given in portrait order, bezel and
 * orientation, and derives orientation-aware physical dimensions and an integer Size from them.
 * The companion holds the preset catalogue. Each preset is a getter, so every access builds a new
 * instance. Landscape presets pass the same raw values as their portrait twins and leave the swap
 * to the derived properties. ALL_MODELS collects the presets once when the companion initializes,
 * and three lists split it by orientation.
 */
package com.jalsatro.orchestration_android_lib.model

import android.util.Size
import com.jalsatro.orchestration_android_lib.model.enums.OrientationType

/**
 * Equality and hashCode cover all five constructor values, including the private raw dimensions,
 * so two separately built presets with the same constants compare equal.
 */
data class CanvasModel(
    val label: String,
    private val rawPhysicalWidth: Double,
    private val rawPhysicalHeight: Double,
    val bezel: Double,
    val orientation: OrientationType = OrientationType.PORTRAIT
) {
    /**
     * Only LANDSCAPE swaps the raw order; PORTRAIT and SQUARE both read the raw values as given.
     */
    private val isLandscape: Boolean
        get() = orientation == OrientationType.LANDSCAPE

    // Raw dimensions are given in portrait; landscape models swap them.
    val physicalWidth: Double
        get() = if (isLandscape) rawPhysicalHeight else rawPhysicalWidth

    /**
     * For V3_LANDSCAPE this yields 392.9, the raw width, while physicalWidth yields 698.4.
     */
    val physicalHeight: Double
        get() = if (isLandscape) rawPhysicalWidth else rawPhysicalHeight

    /**
     * toInt truncates toward zero, so V3 gives Size(392, 698) and V5 gives Size(604, 1073).
     */
    val size: Size
        get() = Size(physicalWidth.toInt(), physicalHeight.toInt())

    /**
     * Adds the derived physical dimensions, which the generated data-class string would leave out
     * because they are not constructor properties.
     */
    override fun toString(): String =
        "CanvasModel(label='$label', rawPhysicalWidth=$rawPhysicalWidth, rawPhysicalHeight=$rawPhysicalHeight, " +
            "bezel=$bezel, orientation=$orientation, physicalWidth=$physicalWidth, physicalHeight=$physicalHeight)"

    companion object {
        private const val BEZEL_V2 = 13.0
        private const val BEZEL_V3 = 11.5
        private const val BEZEL_V4 = 11.7
        private const val BEZEL_V5 = 11.7
        private const val BEZEL_VQ = 12.5
        private const val SPARK2_HEIGHT = 437.76
        private const val SPARK2_WIDTH = 258.8
        private const val SPARK3_HEIGHT = 728.6
        private const val SPARK3_WIDTH = 422.95
        private const val SPARK4_HEIGHT = 971.0
        private const val SPARK4_WIDTH = 560.0
        private const val SPARK5_HEIGHT = 1102.8
        private const val SPARK5_WIDTH = 633.0
        private const val SPARKQ_PLUS_HEIGHT = 596.2
        private const val SPARKQ_PLUS_WIDTH = 596.2
        private const val SPARKS_BEZEL = 13.5
        private const val V2_HEIGHT = 408.96
        private const val V2_WIDTH = 230.04
        private const val V3_HEIGHT = 698.4
        private const val V3_WIDTH = 392.9
        private const val V4_HEIGHT = 854.3
        private const val V4_WIDTH = 480.7
        private const val V5_HEIGHT = 1073.78
        private const val V5_WIDTH = 604.0
        private const val VQ_DIMENSION = 475.8

        /**
         * Q and VQ differ only in label, so they are not equal despite identical dimensions and
         * bezel.
         */
        val Q get() = CanvasModel("Q", VQ_DIMENSION, VQ_DIMENSION, BEZEL_VQ, orientation = OrientationType.SQUARE)
        val V2 get() = CanvasModel("V2", V2_WIDTH, V2_HEIGHT, BEZEL_V2)
        val V3 get() = CanvasModel("V3", V3_WIDTH, V3_HEIGHT, BEZEL_V3)
        val V4 get() = CanvasModel("V4", V4_WIDTH, V4_HEIGHT, BEZEL_V4)
        val V5 get() = CanvasModel("V5", V5_WIDTH, V5_HEIGHT, BEZEL_V5)
        val VQ get() = CanvasModel("VQ", VQ_DIMENSION, VQ_DIMENSION, BEZEL_VQ, orientation = OrientationType.SQUARE)
        val SPARKQ_PLUS get() = CanvasModel("SparkQ+", SPARKQ_PLUS_WIDTH, SPARKQ_PLUS_HEIGHT, SPARKS_BEZEL, orientation = OrientationType.SQUARE)
        val SPARK2 get() = CanvasModel("Spark2", SPARK2_WIDTH, SPARK2_HEIGHT, SPARKS_BEZEL)
        val SPARK3 get() = CanvasModel("Spark3", SPARK3_WIDTH, SPARK3_HEIGHT, SPARKS_BEZEL)
        val SPARK4 get() = CanvasModel("Spark4", SPARK4_WIDTH, SPARK4_HEIGHT, SPARKS_BEZEL)
        val SPARK5 get() = CanvasModel("Spark5", SPARK5_WIDTH, SPARK5_HEIGHT, SPARKS_BEZEL)


        /**
         * Landscape presets keep the portrait label, so only orientation tells them from their
         * portrait counterparts.
         */
        val V2_LANDSCAPE get() = CanvasModel("V2", V2_WIDTH, V2_HEIGHT, BEZEL_V2, orientation = OrientationType.LANDSCAPE)
        val V3_LANDSCAPE get() = CanvasModel("V3", V3_WIDTH, V3_HEIGHT, BEZEL_V3, orientation = OrientationType.LANDSCAPE)
        val V4_LANDSCAPE get() = CanvasModel("V4", V4_WIDTH, V4_HEIGHT, BEZEL_V4, orientation = OrientationType.LANDSCAPE)
        val V5_LANDSCAPE get() = CanvasModel("V5", V5_WIDTH, V5_HEIGHT, BEZEL_V5, orientation = OrientationType.LANDSCAPE)
        val SPARK2_LANDSCAPE get() = CanvasModel("Spark2", SPARK2_WIDTH, SPARK2_HEIGHT, SPARKS_BEZEL, orientation = OrientationType.LANDSCAPE)
        val SPARK3_LANDSCAPE get() = CanvasModel("Spark3", SPARK3_WIDTH, SPARK3_HEIGHT, SPARKS_BEZEL, orientation = OrientationType.LANDSCAPE)
        val SPARK4_LANDSCAPE get() = CanvasModel("Spark4", SPARK4_WIDTH, SPARK4_HEIGHT, SPARKS_BEZEL, orientation = OrientationType.LANDSCAPE)
        val SPARK5_LANDSCAPE get() = CanvasModel("Spark5", SPARK5_WIDTH, SPARK5_HEIGHT, SPARKS_BEZEL, orientation = OrientationType.LANDSCAPE)

        /**
         * Built once with 19 entries, in portrait/landscape pairs with the three square presets
         * between the V and Spark groups.
         */
        val ALL_MODELS = listOf(
            V2,
            V2_LANDSCAPE,
            V3,
            V3_LANDSCAPE,
            V4,
            V4_LANDSCAPE,
            V5,
            V5_LANDSCAPE,
            Q,
            VQ,
            SPARKQ_PLUS,
            SPARK2,
            SPARK2_LANDSCAPE,
            SPARK3,
            SPARK3_LANDSCAPE,
            SPARK4,
            SPARK4_LANDSCAPE,
            SPARK5,
            SPARK5_LANDSCAPE
        )
        /**
         * These filters must stay below ALL_MODELS, because companion properties initialize top to
         * bottom; they yield 8 landscape, 8 portrait and 3 square models.
         */
        val LANDSCAPE_MODELS = ALL_MODELS.filter { it.orientation == OrientationType.LANDSCAPE }
        val PORTRAIT_MODELS = ALL_MODELS.filter { it.orientation == OrientationType.PORTRAIT }
        val SQUARE_MODELS = ALL_MODELS.filter { it.orientation == OrientationType.SQUARE }
    }
}
