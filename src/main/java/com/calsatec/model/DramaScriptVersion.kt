package com.calsatec.model

/**
 * 单集剧本/分镜历史版本
 */
data class DramaScriptVersion(
    val id: String = "",
    val title: String = "",
    val episodeTitle: String = "",
    val analysisMode: String = "",
    val originalScript: String = "",
    val structuredScript: String = "",
    val shots: List<StoryboardShot> = emptyList(),
    val createdAt: Long = System.currentTimeMillis()
)
