/*
 * Holds a video capability description that Gson reads from JSON. Most list, flag and limit fields
 * accept both camelCase and snake_case keys through alternate serialized names. Only ratios,
 * resolutions, maxReferenceAssets and maxPromptLength match by their own names alone.
 */
package com.calsatec.data

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin emits a no-argument constructor and missing keys keep
 * empty lists or null. The nullable flags and limits let callers tell an absent value apart from
 * false or zero.
 */
data class BuiltInVideoCapabilitiesRemote(
    @SerializedName(value = "inputModes", alternate = ["input_modes"])
    val inputModes: List<String> = emptyList(),
    val ratios: List<String> = emptyList(),
    val resolutions: List<String> = emptyList(),
    @SerializedName(value = "durationsSeconds", alternate = ["durations_seconds"])
    val durationsSeconds: List<Int> = emptyList(),
    @SerializedName(value = "supportsPromptOptimization", alternate = ["supports_prompt_optimization"])
    val supportsPromptOptimization: Boolean? = null,
    @SerializedName(value = "supportsReferenceImages", alternate = ["supports_reference_images"])
    val supportsReferenceImages: Boolean? = null,
    @SerializedName(value = "supportsReferenceVideos", alternate = ["supports_reference_videos"])
    val supportsReferenceVideos: Boolean? = null,
    @SerializedName(value = "supportsReferenceAudios", alternate = ["supports_reference_audios"])
    val supportsReferenceAudios: Boolean? = null,
    @SerializedName(value = "maxReferenceImages", alternate = ["max_reference_images"])
    val maxReferenceImages: Int? = null,
    @SerializedName(value = "maxReferenceVideos", alternate = ["max_reference_videos"])
    val maxReferenceVideos: Int? = null,
    @SerializedName(value = "maxReferenceAudios", alternate = ["max_reference_audios"])
    val maxReferenceAudios: Int? = null,
    val maxReferenceAssets: Int? = null,
    val maxPromptLength: Int? = null
)
