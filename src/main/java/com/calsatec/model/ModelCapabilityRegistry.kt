/*
 * Holds a fixed table of known image-generation models and answers which aspect ratios and quality
 * labels each one accepts. getCapabilities lowercases the requested model name and returns the
 * first table entry whose key appears inside it, and both supports* checks build on that lookup.
 * Those checks answer true for any name the table does not recognise, so unknown models are never
 * restricted. Quality and ratio values are compared as the exact labels stored in the lists.
 */
package com.calsatec.model

/**
 * 内置模型能力注册表。根据模型名子串匹配，返回支持的功能。
 * 本地注册表覆盖已知模型。
 */
object ModelCapabilityRegistry {
    /** 所有可用比例 */
    val ALL_RATIOS = listOf("1:1", "16:9", "9:16", "4:3", "3:4")
    /** 所有可用质量 */
    val ALL_QUALITIES = listOf("标准 1K", "高清 2K", "超清 4K")
    /** OpenAI 兼容 */
    private val OPENAI_RATIOS = listOf("1:1", "16:9", "9:16")
    /**
     * The OpenAI lists are subsets of the ALL_* lists, so the "OpenAI" entries reject 4:3, 3:4 and
     * the 4K label.
     */
    private val OPENAI_QUALITIES = listOf("标准 1K", "高清 2K")

    /**
     * mapOf keeps insertion order, and lookup scans entries in that order, so order decides
     * overlapping keys: "doubao-seedream-4" contains "seedream" first and gets that entry. Keys
     * must stay lowercase because only the input is lowercased. The gpt-image-2 entry lists its
     * own quality labels, so supportsQuality("gpt-image-2", "高清 2K") is false.
     */
    private val registry = mapOf(
        // ═══ gpt-image-2 ═══
        "gpt-image-2" to ModelCapabilities(
            supportedRatios = ALL_RATIOS,
            supportedQualities = listOf("自动", "低", "中", "高"),
            description = "GPT-Image-2，使用动态像素尺寸及质量等级",
            provider = "OpenAI 兼容",
            ratioValues = mapOf(
                "1:1" to "1024x1024",
                "16:9" to "1360x768",
                "9:16" to "768x1360",
                "4:3" to "1024x768",
                "3:4" to "768x1024",
            ),
            qualityValues = mapOf(
                "自动" to "auto",
                "低" to "low",
                "中" to "medium",
                "高" to "high",
            ),
            qualityParameter = "quality",
        ),

        // ═══ OpenAI ═══
        "dall-e-3" to ModelCapabilities(
            supportedRatios = OPENAI_RATIOS,
            supportedQualities = OPENAI_QUALITIES,
            description = "OpenAI DALL-E 3，高质量文生图",
            provider = "OpenAI",
        ),
        "dall-e-2" to ModelCapabilities(
            supportedRatios = listOf("1:1"),
            supportedQualities = listOf("标准 1K"),
            description = "OpenAI DALL-E 2",
            provider = "OpenAI",
        ),
        "gpt-4o-image" to ModelCapabilities(
            supportedRatios = OPENAI_RATIOS,
            supportedQualities = OPENAI_QUALITIES,
            description = "OpenAI GPT-4o 图像生成",
            provider = "OpenAI",
        ),

        // ═══ 字节跳动 / 豆包 Seedream ═══
        "seedream" to ModelCapabilities(
            supportedRatios = ALL_RATIOS,
            supportedQualities = ALL_QUALITIES,
            description = "字节跳动 Seedream，支持 1K/2K/4K，多比例",
            provider = "字节跳动 / 豆包",
        ),
        "doubao" to ModelCapabilities(
            supportedRatios = ALL_RATIOS,
            supportedQualities = ALL_QUALITIES,
            description = "豆包生图模型，支持 1K/2K/4K，多比例",
            provider = "字节跳动 / 豆包",
        ),

        // ═══ Flux ═══
        "flux" to ModelCapabilities(
            supportedRatios = ALL_RATIOS,
            supportedQualities = ALL_QUALITIES,
            description = "Flux，高细节创意生图",
            provider = "Black Forest Labs",
        ),

        // ═══ Stable Diffusion ═══
        "stable-diffusion" to ModelCapabilities(
            supportedRatios = ALL_RATIOS,
            supportedQualities = ALL_QUALITIES,
            description = "Stable Diffusion，开源高质量文生图",
            provider = "Stability AI",
        ),
        "sdxl" to ModelCapabilities(
            supportedRatios = ALL_RATIOS,
            supportedQualities = ALL_QUALITIES,
            description = "SDXL，高分辨率生图",
            provider = "Stability AI",
        ),
    )

    /**
     * 根据模型名查找能力描述。返回第一个匹配项。
     * 匹配规则：模型名包含注册表 key 即命中（大小写不敏感）。
     */
    fun getCapabilities(modelName: String): ModelCapabilities? {
        // A blank name is treated as unknown, so the supports* checks return true for it.
        if (modelName.isBlank()) return null
        val lower = modelName.lowercase()
        // This is a substring test, not an equality test: "my-flux-dev" and "FLUX.1" both hit
        // "flux", and "stable-diffusion-xl" hits "stable-diffusion" before "sdxl".
        return registry.entries.firstOrNull { lower.contains(it.key) }?.value
    }

    /**
     * 判断模型是否支持指定比例。未知模型默认支持全部比例。
     */
    fun supportsRatio(modelName: String, ratio: String): Boolean {
        // A null lookup means an unregistered model, which is allowed every ratio.
        val caps = getCapabilities(modelName) ?: return true
        return ratio in caps.supportedRatios
    }

    /**
     * 判断模型是否支持指定质量。未知模型默认支持全部质量。
     */
    fun supportsQuality(modelName: String, quality: String): Boolean {
        val caps = getCapabilities(modelName) ?: return true
        // Matching is on the exact label, so any spacing or wording other than the stored Chinese
        // strings fails.
        return quality in caps.supportedQualities
    }
}
