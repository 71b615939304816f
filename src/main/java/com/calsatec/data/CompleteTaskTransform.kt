/*
 * Turns an image task into its completed form: progress is set to 1, any earlier failure message
 * is cleared, and the result image URL and local file path are recorded.
 */
package com.calsatec.data

import com.calsatec.model.GeneratedImage
import com.calsatec.model.ImageGenerationTask
import com.calsatec.model.ImageGenerationTaskStatus

internal class CompleteTaskTransform(
    private val resultWarning: String,
    private val image: GeneratedImage,
    private val localPath: String
) : (ImageGenerationTask) -> ImageGenerationTask {
    override fun invoke(current: ImageGenerationTask): ImageGenerationTask {
        val imageUrl = image.url
        // A non-blank warning replaces both the default status text and the default log line, so a
        // task with a warning shows it in both places; the log keeps its last 120 entries.
        return current.copy(
            status = ImageGenerationTaskStatus.COMPLETED,
            progress = 1f,
            statusText = resultWarning.ifBlank { "生成完成" },
            failureMessage = "",
            resultImageUrl = imageUrl,
            resultLocalPath = localPath,
            logLines = (
                current.logLines + if (resultWarning.isBlank()) {
                    "生成完成，已加入生成历史"
                } else {
                    resultWarning
                }
                ).takeLast(120)
        )
    }
}
