/*
 * Holds what was identified about a provider and renders it as multi-line Chinese status text.
 * summary builds lines in a fixed order: identity, endpoints, modes, capability version, runtime
 * counts, then warnings, using the two private label lookups.
 */
package com.calsatec.data

import com.calsatec.model.ModelRuntimeStats

data class ProviderDiagnosis(
    val category: String,
    val providerId: String,
    val providerName: String,
    val protocol: String,
    val submitPath: String,
    val pollPath: String,
    val modelKnown: Boolean,
    val capabilityVersion: Int,
    val confidence: String,
    val inputModes: List<String> = emptyList(),
    val outputModes: List<String> = emptyList(),
    val runtimeStats: ModelRuntimeStats = ModelRuntimeStats(),
    val warnings: List<String> = emptyList()
) {
    fun summary(): String {
        val lines = mutableListOf<String>()
        // This line is always added first, so the later appends to lines[lines.lastIndex] never
        // hit an empty list.
        lines += "识别：${providerName} · ${categoryLabel(category)} · ${protocol}${if (modelKnown) " · 模型能力已收录" else " · 模型能力待验证"}"
        if (submitPath.isNotBlank()) lines += "提交端点：${submitPath}"
        // The poll path and output modes continue the current line, even when the preceding part was skipped
        if (pollPath.isNotBlank()) lines[lines.lastIndex] += "  查询端点：${pollPath}"
        if (inputModes.isNotEmpty()) lines += "输入：${inputModes.joinToString(" / ")}"
        // With no input modes, outputs attach to whichever line came last, such as the endpoint or
        // identity line.
        if (outputModes.isNotEmpty()) lines[lines.lastIndex] += "  输出：${outputModes.joinToString(" / ")}"
        lines += "能力库：v${capabilityVersion} · ${confidenceLabel(confidence)}"
        // Runtime details appear only after at least one recorded run.
        if (runtimeStats.totalCount > 0) {
            lines += "实测：成功 ${runtimeStats.successCount} · 失败 ${runtimeStats.failureCount} · 成功率 ${runtimeStats.successRate}%"
            if (runtimeStats.lastEndpoint.isNotBlank()) lines += "已验证端点：${runtimeStats.lastEndpoint}"
            if (runtimeStats.lastError.isNotBlank()) lines += "最近错误：${runtimeStats.lastError}"
        }
        warnings.forEach { lines += "提示：$it" }
        return lines.joinToString("\n")
    }

    /**
     * Matching ignores case, and any unrecognised category, blank included, is labelled as video.
     */
    private fun categoryLabel(value: String): String = when (value.lowercase()) {
        "chat" -> "对话"
        "image" -> "图片"
        "audio" -> "音频"
        else -> "视频"
    }

    /**
     * Any value other than high, medium or low, ignoring case, reads as not yet verified.
     */
    private fun confidenceLabel(value: String): String = when (value.lowercase()) {
        "high" -> "高置信度"
        "medium" -> "中等置信度"
        "low" -> "低置信度"
        else -> "尚未验证"
    }
}
