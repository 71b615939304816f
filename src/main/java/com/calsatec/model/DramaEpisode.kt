/*
 * Holds one drama episode as an immutable value: its script and script versions, analysis drafts,
 * storyboard shots, rendered parts and output versions, plus the render status, subtitle and
 * background-music settings used to produce the final video.
 */
package com.calsatec.model

/**
 * Every property has a default, so an empty episode can be built with no arguments; createdAt and
 * updatedAt take the clock time at construction, and copy() keeps the old values unless they are
 * passed explicitly. Equality compares all fields, timestamps included.
 */
data class DramaEpisode(
    val id: String = "",
    val title: String = "",
    val script: String = "",
    val structuredScript: String = "",
    val scriptVersions: List<DramaScriptVersion> = emptyList(),
    val currentScriptVersionId: String = "",
    val lastScriptAnalysisMode: String = "",
    val lastScriptAnalysisWarning: String = "",
    val analysisDrafts: List<DramaAnalysisDraft> = emptyList(),
    val shots: List<StoryboardShot> = emptyList(),
    val partOutputs: List<VideoPartOutput> = emptyList(),
    val finalOutputPath: String = "",
    val outputTimeline: List<EpisodeTimelineClip> = emptyList(),
    val outputVersions: List<EpisodeOutputVersion> = emptyList(),
    val adoptedOutputVersionId: String = "",
    val outputPreset: String = "publish",
    val outputStatus: String = "idle",
    val outputProgress: Int = 0,
    val outputMessage: String = "",
    val outputLogLines: List<String> = emptyList(),
    val subtitlesEnabled: Boolean = true,
    val subtitlePath: String = "",
    val bgmEnabled: Boolean = false,
    val bgmPath: String = "",
    val bgmName: String = "",
    val bgmVolume: Float = 0.20f,
    val dialogueVolume: Float = 1.0f,
    val subtitleStyle: String = "简洁白字",
    val subtitlePosition: String = "底部",
    val subtitleFontSize: Int = 42,
    val subtitleOutlineEnabled: Boolean = true,
    val subtitleBurnIn: Boolean = false,
    val bgmDuckingEnabled: Boolean = true,
    val bgmDuckingLevel: Float = 0.35f,
    val finalMp4PublicUrl: String = "",
    val subtitlePublicUrl: String = "",
    val videoAudioVolumeMultiplier: Float = 1f,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis()
)
