/*
 * Supplies built-in parameter profiles for a few known image models, chosen by a case-insensitive
 * substring match on the model name, and returns null for any other name. The ratio lists and the
 * gpt-image-2 size table are built once when the object is initialised, and every returned profile
 * shares them. A Gemini profile takes its size from the quality tier, while a gpt-image-2 profile
 * takes it from the size table, both through ImageModelParameterProfile.generationSizeFor.
 */
package com.calsatec.model

import java.util.Locale

object ImageModelParameterProfiles {
    /**
     * Label and value are the same string, so ratioValue returns the label unchanged.
     */
    private val commonRatios = listOf("1:1", "2:3", "3:2", "3:4", "4:3", "9:16", "16:9")
        .map { ParameterChoice(label = it, value = it) }

    /**
     * Only "自动" maps to a different value ("auto"). 4:5, 5:4 and 21:9 are offered here but not in
     * commonRatios.
     */
    private val geminiImageRatios = listOf("自动", "1:1", "2:3", "3:2", "3:4", "4:3", "4:5", "5:4", "9:16", "16:9", "21:9")
        .map { ParameterChoice(label = it, value = if (it == "自动") "auto" else it) }

    /**
     * Keys follow sizeFor's "resolution|ratio" format and cover the three tiers times the seven
     * commonRatios, 21 entries. No "自动" key exists because sizeFor returns "auto" for that
     * resolution before looking here.
     */
    private val gptImage2Sizes = mapOf(
        "1K|1:1" to "1024x1024",
        "1K|2:3" to "1024x1536",
        "1K|3:2" to "1536x1024",
        "1K|3:4" to "960x1280",
        "1K|4:3" to "1280x960",
        "1K|9:16" to "1088x1920",
        "1K|16:9" to "1920x1088",
        "2K|1:1" to "2048x2048",
        "2K|2:3" to "2048x3072",
        "2K|3:2" to "3072x2048",
        "2K|3:4" to "1920x2560",
        "2K|4:3" to "2560x1920",
        "2K|9:16" to "1440x2560",
        "2K|16:9" to "2560x1440",
        "4K|1:1" to "2880x2880",
        "4K|2:3" to "2304x3456",
        "4K|3:2" to "3456x2304",
        "4K|3:4" to "2400x3200",
        "4K|4:3" to "3200x2400",
        "4K|9:16" to "2160x3840",
        "4K|16:9" to "3840x2160"
    )

    /**
     * The name is lowercased with Locale.ROOT, so "GPT-Image-2" still matches. The when branches
     * are tested top to bottom and the first match wins. An unmatched name gives null rather than
     * an empty profile.
     */
    fun builtIn(modelName: String): ImageModelParameterProfile? {
        val name = modelName.lowercase(Locale.ROOT)
        return when {
            // Both "3.1" and "3-1" spellings are accepted. Resolutions and sizeMatrix stay empty,
            // so generationSizeFor reaches the quality step, where "超清 4K" gives "4K".
            name.contains("gemini-3.1-flash-image") || name.contains("gemini-3-1-flash-image") -> {
                ImageModelParameterProfile(
                    modelName = modelName,
                    endpoint = "/v1/images/generations",
                    apiFormat = "openai_images_json",
                    ratios = geminiImageRatios,
                    qualities = listOf(
                        ParameterChoice("标准 1K", "1K"),
                        ParameterChoice("高清 2K", "2K"),
                        ParameterChoice("超清 4K", "4K")
                    ),
                    requestFields = listOf("model", "prompt", "n", "size", "aspect_ratio", "mode", "images"),
                    supportsReferenceImages = true,
                    source = "内置模型库"
                )
            }
            // This profile has the same fields as the previous branch; only the name pattern
            // differs.
            name.contains("gemini-3-pro-image") -> {
                ImageModelParameterProfile(
                    modelName = modelName,
                    endpoint = "/v1/images/generations",
                    apiFormat = "openai_images_json",
                    ratios = geminiImageRatios,
                    qualities = listOf(
                        ParameterChoice("标准 1K", "1K"),
                        ParameterChoice("高清 2K", "2K"),
                        ParameterChoice("超清 4K", "4K")
                    ),
                    requestFields = listOf("model", "prompt", "n", "size", "aspect_ratio", "mode", "images"),
                    supportsReferenceImages = true,
                    source = "内置模型库"
                )
            }
            // The low/medium/high quality values are not size tiers, so the size comes from
            // gptImage2Sizes, or "auto" when resolution is "自动". Endpoint, apiFormat and
            // requestFields are left empty.
            name.contains("gpt-image-2") -> {
                ImageModelParameterProfile(
                    modelName = modelName,
                    endpoint = "",
                    apiFormat = "",
                    ratios = commonRatios,
                    resolutions = listOf(
                        ParameterChoice(label = "自动", value = "auto"),
                        ParameterChoice("1K", "1K"),
                        ParameterChoice("2K", "2K"),
                        ParameterChoice("4K", "4K")
                    ),
                    qualities = listOf(
                        ParameterChoice("自动", "auto"),
                        ParameterChoice("低", "low"),
                        ParameterChoice("中", "medium"),
                        ParameterChoice("高", "high")
                    ),
                    sizeMatrix = gptImage2Sizes,
                    supportsReferenceImages = true,
                    source = "内置模型库"
                )
            }
            else -> null
        }
    }
}
