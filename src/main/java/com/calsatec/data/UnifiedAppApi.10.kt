package com.calsatec.data

class UnifiedAppApi {
    /**
     * Only the last four fields have defaults (empty strings, speed 1f, no assets), so callers may
     * omit them; every earlier field must be passed.
     */
    data class RemoteTask(
        val id: String,
        val resultName: String,
        val kind: String,
        val status: String,
        val modelId: String,
        val modelDisplayName: String,
        val prompt: String,
        val resultText: String,
        val resultUrl: String,
        val errorMessage: String,
        val chargedCredits: Double,
        val createdAtMillis: Long,
        val startedAtMillis: Long,
        val completedAtMillis: Long,
        val contentType: String,
        val fileName: String,
        val aspectRatio: String,
        val quality: String,
        val resolution: String,
        val durationSeconds: Int,
        val progressPercent: Int,
        val progressSource: String,
        val estimatedDurationSeconds: Int,
        val voiceId: String = "",
        val format: String = "",
        val speed: Float = 1f,
        val assets: List<RemoteAsset> = emptyList()
    )

    /**
     * Deleted ids are a set kept apart from the items, so a repeated id counts once.
     */
    data class RemoteTaskList(
        val items: List<RemoteTask>,
        val deletedTaskIds: Set<String>
    )
}
