/*
 * Builds the updated storyboard shot for a remote video task by merging the task's latest snapshot
 * into the shot's current copy. The status comes from VideoTaskStateResolver.shotStatus and is
 * then forced to "failed" once download retries are exhausted. Progress, error text and the other
 * fields are derived from the same snapshot, and blank remote values fall back to the shot's
 * existing ones. The Ref holders for output path, retry state and download error are read only
 * when invoke runs, so the caller must fill them before applying the function.
 */
package com.calsatec.data

import com.calsatec.model.StoryboardShot
import com.calsatec.model.VideoReferenceAsset
import kotlin.jvm.internal.Ref

/**
 * The three Boolean flags are fixed at construction, while each Ref field is dereferenced at call
 * time and reflects whatever value it holds then.
 */
private class SyncVideosFinalShotUpdate(
    private val task: UnifiedAppApi.RemoteTask,
    private val outputPath: Ref.ObjectRef<String>,
    private val restoredVideoAssets: List<VideoReferenceAsset>,
    private val downloadRetryExhausted: Ref.BooleanRef,
    private val downloadRetryCount: Ref.IntRef,
    private val failed: Boolean,
    private val cancelled: Boolean,
    private val succeeded: Boolean,
    private val downloadError: Ref.ObjectRef<String>
) : (StoryboardShot) -> StoryboardShot {
    override fun invoke(current: StoryboardShot): StoryboardShot {
        // A local file counts as present only when the path is non-null and not blank, and a blank
        // result URL counts as no URL.
        val nextStatus = VideoTaskStateResolver.shotStatus(
            current = current.status,
            remote = task.status,
            hasLocalFile = outputPath.element.isNullOrBlank().not(),
            hasResultUrl = task.resultUrl.isNotBlank()
        )
        // Progress is keyed on nextStatus, not on the forced "failed" status, so an exhausted
        // download that resolved to "downloading" still keeps progress of at least 0.95.
        return current.copy(
            title = task.resultName.takeUnless { it.isBlank() } ?: current.title,
            referenceAssetIds = restoredVideoAssets.takeIf { it.isNotEmpty() }?.map { it.id }
                ?: current.referenceAssetIds,
            modelName = task.modelDisplayName.takeUnless { it.isBlank() } ?: current.modelName,
            status = if (downloadRetryExhausted.element) "failed" else nextStatus,
            // Progress never moves backwards; each status raises it to at least its floor.
            progress = when (nextStatus) {
                "queued" -> maxOf(current.progress, 0.1f)
                "processing" -> maxOf(current.progress, task.progressPercent / 100f)
                "downloading" -> maxOf(current.progress, 0.95f)
                "completed" -> 1f
                else -> current.progress
            },
            progressSource = task.progressSource,
            resultVideoPath = outputPath.element,
            downloadRetryCount = downloadRetryCount.element,
            resultVideoUrl = task.resultUrl.takeUnless { it.isBlank() } ?: current.resultVideoUrl,
            errorMessage = when {
                // Error text follows a fixed precedence: failure first, then cancellation, then a
                // download error on a succeeded task. The retrying message wraps the raw error
                // until retries are exhausted, and after that the raw error is shown alone. Any
                // other case clears the message to empty.
                failed -> task.errorMessage.takeUnless { it.isBlank() } ?: "视频生成失败"
                cancelled -> "任务已取消"
                succeeded && !downloadError.element.isBlank() ->
                    if (downloadRetryExhausted.element) downloadError.element
                    else "结果下载暂时失败，将自动重试：${downloadError.element}"
                else -> ""
            },
            createdAt = task.createdAtMillis.takeIf { it > 0 } ?: current.createdAt,
            updatedAt = System.currentTimeMillis()
        )
    }
}
