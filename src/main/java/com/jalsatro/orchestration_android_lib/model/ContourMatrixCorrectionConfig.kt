/*
 * Holds one overridable setting, a perspective matrix base size that defaults to 240.
 */
package com.jalsatro.orchestration_android_lib.model

data class ContourMatrixCorrectionConfig(val perspectiveMatrixBaseSize: Double = 240.0)
