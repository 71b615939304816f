/*
 * Adjusts a storyboard shot so that its ratio, resolution and duration fit what a model's
 * capability entry declares, and reports each change through the onLog callback. The method
 * returns the changed copy, or the original shot if nothing applies. The capability is either the
 * one passed in or looked up in the manifest, by model name alone or by base URL and model name.
 * The checks run in a fixed order: ratio, resolution, duration detection from the prompt, then
 * duration limits. Because of that order, a duration detected from the prompt is itself checked
 * against the model's allowed durations.
 */
package com.calsatec.data

import com.calsatec.model.CapabilityManifest
import com.calsatec.model.ModelCapability
import com.calsatec.model.StoryboardShot
import com.calsatec.model.VideoCapabilityResolver
import kotlin.math.abs

object VideoRequestPlanner {
    /**
     * Aligns one storyboard shot to the selected model's capability entry.
     */
    fun normalize(
        manifest: CapabilityManifest,
        shot: StoryboardShot,
        modelName: String = shot.modelName,
        baseUrl: String = "",
        onLog: (String) -> Unit = {},
        resolvedCapability: ModelCapability? = null,
        serverManaged: Boolean = false
    ): StoryboardShot {
        // Server-managed requests are passed through unchanged.
        if (serverManaged) {
            return shot
        }
        // A supplied capability skips the manifest lookup. If none is supplied and the lookup
        // finds nothing, the shot is returned unchanged.
        val capability = resolvedCapability ?: (if (baseUrl.isBlank()) {
            VideoCapabilityResolver.find(manifest, modelName)
        } else {
            VideoCapabilityResolver.find(manifest, baseUrl, modelName)
        }) ?: return shot
        var current = shot

        // An unsupported ratio falls back to auto rather than to a nearest match. An empty ratio
        // list means the model places no restriction on ratio.
        if (
            !current.ratio.equals("auto", ignoreCase = true) &&
            capability.ratios.isNotEmpty() &&
            capability.ratios.none { it.equals(current.ratio, ignoreCase = true) }
        ) {
            onLog("模型能力限制：${current.ratio} 不支持，已改为自动比例")
            current = current.copy(ratio = "auto")
        }

        if (
            !current.resolution.equals("auto", ignoreCase = true) &&
            capability.resolutions.isNotEmpty() &&
            capability.resolutions.none { it.equals(current.resolution, ignoreCase = true) }
        ) {
            // Unlike ratio, an unsupported resolution is replaced by the closest supported value.
            // For example, 1080p against [480p, 720p] becomes 720p.
            val adjusted = nearestResolution(current.resolution, capability.resolutions)
            onLog("模型能力限制：${current.resolution} 不支持，已调整为 $adjusted")
            current = current.copy(resolution = adjusted)
        }

        // Detection runs before the duration check below so that a detected duration, now in
        // custom mode, is validated too. If nothing is detected, the mode stays auto and the check
        // is skipped.
        if (current.durationMode == "auto") {
            StoryboardPromptComposer.detectPromptDuration(current.visualPrompt)?.let { detected ->
                current = current.copy(
                    durationSeconds = detected.effectiveSeconds,
                    durationMode = "custom"
                )
                onLog("自动识别提示词时长：${detected.display}，按 ${detected.effectiveSeconds} 秒提交")
            } ?: onLog("提示词未识别到明确时长，保持自动时长")
        }

        if (
            current.durationMode == "custom" &&
            capability.durationsSeconds.isNotEmpty() &&
            current.durationSeconds !in capability.durationsSeconds
        ) {
            // Only a single-value duration list forces a change. When several durations are
            // allowed, an unsupported choice is logged as a warning and submitted as is.
            if (capability.durationsSeconds.size == 1) {
                val fixed = capability.durationsSeconds.single()
                onLog("模型固定时长：仅支持 $fixed 秒，已将 ${current.durationSeconds} 秒调整为 $fixed 秒")
                current = current.copy(durationSeconds = fixed)
            } else {
                onLog(
                    "时长预警：能力档案未声明支持 ${current.durationSeconds} 秒，" +
                        "本次仍按用户选择原样提交，不再自动改成其他秒数"
                )
            }
        }
        return current
    }

    /**
     * Returns the first run of digits, such as 720 from "720p", or null when the text has no
     * digits.
     */
    private fun numberOf(text: String): Int? =
        Regex("\\d+").find(text)?.value?.toIntOrNull()

    private fun nearestResolution(requested: String, supported: List<String>): String {
        // Without a number in the request, the first supported entry is chosen. The list is
        // non-empty here because the caller checks that first.
        val wanted = numberOf(requested) ?: return supported.first()
        return supported.minBy { candidate ->
            val value = numberOf(candidate) ?: wanted
            abs(value - wanted)
        }
    }
}
