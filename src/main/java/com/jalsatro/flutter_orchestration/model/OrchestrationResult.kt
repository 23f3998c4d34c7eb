/*
 * Bundles an image path, its detection bytes and an optional list of placed canvases. equals and
 * hashCode are written out so that two results with the same byte contents compare equal and hash
 * alike, rather than being compared by array reference.
 */
package com.jalsatro.flutter_orchestration.model

data class OrchestrationResult(
	val imagePath: String,
	val byteArray: ByteArray,
	val finalOrchestrationResultList: List<OrchestrationListResult.OrchestrationListResultItem>?,
) {
	override fun equals(other: Any?): Boolean {
		if (this === other) return true
		if (javaClass != other?.javaClass) return false

		other as OrchestrationResult

		if (imagePath != other.imagePath) return false
		if (!byteArray.contentEquals(other.byteArray)) return false
		if (finalOrchestrationResultList != other.finalOrchestrationResultList) return false

		return true
	}

	override fun hashCode(): Int {
		var result = imagePath.hashCode()
		result = 31 * result + byteArray.contentHashCode()
		result = 31 * result + (finalOrchestrationResultList?.hashCode() ?: 0)
		return result
	}
}
