/*
 * Applies a remote task snapshot to a shot while a result download is being retried or abandoned.
 * Unlike the final update, the status is the precomputed mappedStatus, overridden to "failed" when
 * retries are exhausted. createdAt and referenceAssetIds are left untouched here. The output path
 * Ref is read at call time but kept only when localFileReady is true.
 */
package com.calsatec.data

import com.calsatec.model.StoryboardShot
import kotlin.jvm.internal.Ref

private class SyncVideosRetryShotUpdate(
    private val task: UnifiedAppApi.RemoteTask,
    private val retryExhausted: Boolean,
    private val mappedStatus: String,
    private val localFileReady: Boolean,
    private val outputPath: Ref.ObjectRef<String>,
    private val succeeded: Boolean,
    private val failed: Boolean,
    private val cancelled: Boolean
) : (StoryboardShot) -> StoryboardShot {
    override fun invoke(current: StoryboardShot): StoryboardShot {
        return current.copy(
            title = task.resultName.takeUnless { it.isBlank() } ?: current.title,
            status = if (retryExhausted) "failed" else mappedStatus,
            resultVideoPath = when {
                // A path is kept only when the file is ready; otherwise it is cleared to empty.
                // The retry counter below resets to 0 only in this same ready case.
                localFileReady -> outputPath.element
                else -> ""
            },
            resultVideoUrl = if (succeeded) {
                task.resultUrl.takeUnless { it.isBlank() } ?: current.resultVideoUrl
            } else {
                current.resultVideoUrl
            },
            downloadRetryCount = when {
                localFileReady -> 0
                else -> current.downloadRetryCount
            },
            // Progress never moves backwards; each status raises it to at least its floor.
            progress = when (mappedStatus) {
                "queued" -> maxOf(current.progress, 0.1f)
                "processing" -> maxOf(current.progress, task.progressPercent / 100f)
                "downloading" -> maxOf(current.progress, 0.95f)
                "completed" -> 1f
                else -> current.progress
            },
            progressSource = task.progressSource,
            modelName = task.modelDisplayName.takeUnless { it.isBlank() } ?: current.modelName,
            errorMessage = when {
                // Exhaustion outranks failure and cancellation, so an exhausted retry always shows
                // the manual-retry prompt, while progress still follows mappedStatus rather than
                // "failed".
                retryExhausted -> "下载失败，已停止自动重试，请点击重试"
                failed -> task.errorMessage.takeUnless { it.isBlank() } ?: "视频生成失败"
                cancelled -> "任务已取消"
                else -> ""
            },
            updatedAt = System.currentTimeMillis()
        )
    }
}
