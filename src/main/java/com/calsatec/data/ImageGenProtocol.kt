/*
 * Declares the suspend contract for generating an image from a prompt, form settings and reference
 * files. The result pairs a success flag with a string, and onLog receives optional progress text.
 */
package com.calsatec.data

import com.calsatec.model.ApiConfig

import java.io.File

/** 图片生成契约：传递参考图文件与表单设置。 */
interface ImageGenProtocol {
    suspend fun generateImage(
        config: ApiConfig,
        prompt: String,
        quality: String,
        resolution: String = "",
        aspectRatio: String,
        negativePrompt: String = "",
        referenceImages: List<File> = emptyList(),
        referenceStrength: Float = 0.5f,
        onLog: ((String) -> Unit)? = null
    ): Pair<Boolean, String>
}
