package com.calsatec.model

/**
 * 视频生成批次
 * 一次"批量生成视频"任务，包含一组分镜及其配置。
 */
data class VideoGenerationBatch(
    val id: String = "",
    val projectId: String = "",
    val episodeId: String = "",
    val name: String = "",
    val shotIds: List<String> = emptyList(),
    val status: String = "queued",
    val autoMerge: Boolean = false,
    val apiConfigId: String = "",
    val modelName: String = "",
    val mergedVideoPath: String = "",
    val mergeStatus: String = "idle",
    val mergeError: String = "",
    val lastMessage: String = "",
    val logLines: List<String> = emptyList(),
    val pausedAt: Long = 0L,
    val cancelledAt: Long = 0L,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis(),
    val startedAt: Long = 0L,
    val estimatedDurationSeconds: Int = 0,
    val taskId: String = "",
    val mode: String = "",
    val logs: String = "",
    val finishedAt: Long = 0L
)
