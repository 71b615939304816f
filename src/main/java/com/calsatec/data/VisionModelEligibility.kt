package com.calsatec.data

import com.calsatec.model.ModelCapability

object VisionModelEligibility {
    private val INFERRED_SOURCES = setOf("provider_default", "inferred", "unknown")

    /**
     * Returns a user-facing rejection reason when a declared (non-inferred)
     * capability lists no image input, or null otherwise.
     */
    fun rejectionReason(modelName: String, capability: ModelCapability?): String? {
        // No capability, or one with an inferred source, is not enough evidence to reject a model.
        if (capability == null || capability.source.lowercase() in INFERRED_SOURCES) {
            return null
        }
        // Any mode containing "image" counts, such as "image_url", as well as "vision".
        val supportsImage = capability.inputModes.any { mode ->
            mode.equals("image", ignoreCase = true) ||
                mode.equals("vision", ignoreCase = true) ||
                mode.contains("image", ignoreCase = true)
        }
        if (!supportsImage) {
            return "模型 $modelName 未声明支持图片输入，请更换视觉模型"
        }
        return null
    }
}
