package com.calsatec.model

/**
 * One image generation job as PreferencesManager stores it and ImageGenerationWorker runs it.
 * Every property has a default, so it can be built with no arguments; createdAt and updatedAt read
 * the clock separately and may differ slightly.
 */
data class ImageGenerationTask(
    val id: String = "",
    val apiConfigId: String = "",
    val modelName: String = "",
    val modelLabel: String = "",
    val prompt: String = "",
    val originalPrompt: String = "",
    val negativePrompt: String = "",
    val ratio: String = "",
    val resolution: String = "",
    val quality: String = "",
    val imageCount: Int = 1,
    val referenceImagePaths: List<String> = emptyList(),
    val referenceImageNames: List<String> = emptyList(),
    val composerPrompt: String = "",
    val status: ImageGenerationTaskStatus = ImageGenerationTaskStatus.QUEUED,
    val progress: Float = 0f,
    val statusText: String = "",
    val failureMessage: String = "",
    val logLines: List<String> = emptyList(),
    val relayJobId: String = "",
    val createdAt: Long = System.currentTimeMillis(),
    val startedAt: Long = 0L,
    val updatedAt: Long = System.currentTimeMillis(),
    val estimatedDurationSeconds: Int = 0,
    val resultImageUrl: String = "",
    val resultLocalPath: String = "",
    val resultName: String = "",
    val chargedCredits: Double = 0.0,
    val billingStatus: String = "",
    val billingModelKey: String = "",
    // ImageGenerationWorker's names for the status line, failure text, log and result fields.
    val message: String = "",
    val error: String = "",
    val logs: List<String> = emptyList(),
    val estimatedGenerationSeconds: Int = 0,
    val resultImageId: String = "",
    val resultWarning: String = "",
    val localPath: String = ""
) {
    val isTerminal: Boolean get() = status.isTerminal

    /** The label shown for the model: the stored label, else the raw model name. */
    fun displayModelLabel(): String = modelLabel.ifBlank { modelName }
}
