package com.calsatec.model

/**
 * 单集成片历史版本。
 */
data class EpisodeOutputVersion(
    val id: String = "",
    val name: String = "",
    val localPath: String = "",
    val subtitlePath: String = "",
    val preset: String = EpisodeOutputPreset.PUBLISH,
    val durationMs: Long = 0L,
    val fileSizeBytes: Long = 0L,
    val remoteUrl: String = "",
    val subtitleUrl: String = "",
    val createdAt: Long = System.currentTimeMillis()
)
