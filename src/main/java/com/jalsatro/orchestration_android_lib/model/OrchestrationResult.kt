/*
 * Carries the outcome of an orchestration run: an optional image as a path or as bytes, the placed
 * canvases, and an optional error message. Equality, hashing and printing are hand-written so that
 * equals and hashCode stay consistent with each other.
 */
package com.jalsatro.orchestration_android_lib.model

data class OrchestrationResult(
    val imagePath: String? = null,
    val byteArray: ByteArray? = null,
    val finalOrchestrationResult: List<OrchestratedCanvas> = listOf(),
    val error: String? = null,
) {
    /**
     * The scaled list is recomputed on each call rather than cached.
     */
    fun getScaledOrchestratedCanvases(): List<OrchestratedCanvas> =
        finalOrchestrationResult.getScaled()

    // The byte array is compared, hashed and printed by content.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as OrchestrationResult

        if (imagePath != other.imagePath) return false
        // Two null arrays count as equal, while exactly one null makes the results unequal.
        if (byteArray != null) {
            if (other.byteArray == null) return false
            if (!byteArray.contentEquals(other.byteArray)) return false
        } else if (other.byteArray != null) return false
        if (finalOrchestrationResult != other.finalOrchestrationResult) return false
        if (error != other.error) return false

        return true
    }

    override fun hashCode(): Int {
        // Null fields add 0, and each step multiplies the running value by 31 before adding the
        // next field.
        var result = imagePath?.hashCode() ?: 0
        result = 31 * result + (byteArray?.contentHashCode() ?: 0)
        result = 31 * result + finalOrchestrationResult.hashCode()
        result = 31 * result + (error?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String =
        "OrchestrationResult(imagePath=$imagePath, byteArray=${byteArray?.contentToString()}, " +
            "finalOrchestrationResult=$finalOrchestrationResult, error=$error)"
}
