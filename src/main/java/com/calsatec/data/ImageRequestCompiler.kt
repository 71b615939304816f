/*
 * Turns user image inputs into a request body limited to the fields a model profile declares, and
 * also returns the resolved size, ratio, quality, mode and any warnings. Declared field names are
 * lowercased before matching, and the body is an insertion-ordered map, so model and prompt always
 * come first.
 */
package com.calsatec.data

import com.calsatec.model.ImageModelParameterProfile

object ImageRequestCompiler {

    fun compile(
        profile: ImageModelParameterProfile,
        input: ImageRequestInput,
    ): CompiledImageRequest {
        val supported = profile.requestFields.map { it.lowercase() }.toSet()
        // With both ratio and resolution blank, size stays empty and is never sent.
        val size = if (input.aspectRatio.isBlank() && input.resolution.isBlank()) {
            ""
        } else {
            profile.generationSizeFor(input.aspectRatio, input.resolution, input.quality)
        }
        val ratio = if (input.aspectRatio.isBlank()) "" else profile.ratioValue(input.aspectRatio)
        // A blank profile mapping falls back to the lowercased input, so "HD" becomes "hd".
        val quality = profile.qualityValue(input.quality).ifBlank { input.quality.lowercase() }
        val mode = when {
            input.referenceImages.size > 1 -> "multi-reference"
            input.referenceImages.size == 1 -> "image-edit"
            else -> "text-to-image"
        }
        val fields = linkedMapOf<String, Any>()
        fields["model"] = input.model
        fields["prompt"] = input.prompt
        // The count is clamped to 1..8, so 12 sends 8 and 0 sends 1; it goes under "count" if
        // declared, otherwise under "n".
        if ("count" in supported) fields["count"] = input.imageCount.coerceIn(1, 8) else fields["n"] = input.imageCount.coerceIn(1, 8)
        // An empty field list means every field is supported for size and quality.
        if ("size" in supported.ifEmpty { setOf("size") } && size.isNotBlank()) fields["size"] = size
        if ("quality" in supported.ifEmpty { setOf("quality") } && input.quality.isNotBlank()) fields["quality"] = quality
        // Unlike size and quality, aspect_ratio needs an explicit declaration, so an empty field
        // list leaves it out.
        if ("aspect_ratio" in supported && ratio.isNotBlank()) fields["aspect_ratio"] = ratio
        if ("mode" in supported) fields["mode"] = mode
        if (input.negativePrompt.isNotBlank() && "negative_prompt" in supported) fields["negative_prompt"] = input.negativePrompt
        if (input.referenceImages.isNotEmpty() && "images" in supported) fields["images"] = input.referenceImages
        if ("response_format" in supported) fields["response_format"] = "url"

        val warnings = buildList {
            if (input.referenceImages.isNotEmpty() && "images" !in supported) add("当前模型契约未声明 images 字段，参考图不会随此请求发送")
            // Flags a 1k, 2k or 4k quality, in any letter case, when the profile resolved the size
            // only to "auto".
            if (size == "auto" && input.quality.contains(Regex("(?i)[124]k"))) add("所选清晰度未映射为模型支持的 size 参数")
        }
        // The returned quality is null exactly when the body leaves it out.
        return CompiledImageRequest(
            body = fields,
            size = size,
            aspectRatio = ratio,
            quality = quality.takeIf { "quality" in supported.ifEmpty { setOf("quality") } && input.quality.isNotBlank() },
            mode = mode,
            warnings = warnings,
        )
    }
}
