/*
 * Immutable record of one video project, holding its description, generation defaults, narrator
 * voice, characters, assets and episodes. With no arguments it gives a blank drama project: 9:16
 * ratio, 720p, a 60-second episode target and 5-second clips.
 */
package com.calsatec.model

/**
 * createdAt and updatedAt each read the clock on their own, so they can differ slightly. copy()
 * keeps both unless a new value is passed.
 */
data class VideoProject(
    val id: String = "",
    val projectType: String = VideoProjectType.DRAMA,
    val title: String = "",
    val description: String = "",
    val stylePrompt: String = "",
    val targetPlatform: String = "",
    val genre: String = "",
    val targetAudience: String = "",
    val targetEpisodeDurationSeconds: Int = 60,
    val budgetLimit: Double = 0.0,
    val defaultRatio: String = "9:16",
    val defaultResolution: String = "720p",
    val defaultDurationMode: String = "auto",
    val defaultDurationSeconds: Int = 5,
    val defaultAudioMode: String = "自动",
    val defaultVideoPromptFields: List<String> = StoryboardVideoPromptField.defaultFields,
    val narratorVoiceProfileId: String = "",
    val characters: List<DramaCharacter> = emptyList(),
    val referenceAssets: List<VideoReferenceAsset> = emptyList(),
    val projectAssets: List<ProjectAsset> = emptyList(),
    val episodes: List<DramaEpisode> = emptyList(),
    val outputAssets: List<VideoReferenceAsset> = emptyList(),
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis()
)
