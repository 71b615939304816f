/*
 * Runs one quick-video batch as a foreground WorkManager job and re-queues unfinished batches.
 * doWork reads the batch id and retry flag, shows a notification, and holds a shared media slot
 * from GenerationConcurrency while VideoBatchExecutor processes the batch. It then turns the
 * batch's saved status into a WorkManager result. Thrown errors mark the batch failed unless it is
 * paused or cancelled. The companion's enqueue builds network-bound unique work named after the
 * batch id, and recoverPending scans the saved workspace and calls enqueue for each batch that
 * still needs work.
 */
package com.calsatec.data

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.ServiceInfo
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.ForegroundInfo
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

/**
 * 极速视频批次的提交、轮询与下载统一交给 WorkManager 以前台任务执行；
 * 同一批次按唯一任务名排队，已在排队的批次不会被重复提交。
 */
class QuickVideoBatchWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        val batchId = inputData.getString(KEY_BATCH_ID).orEmpty()
        val retryFailed = inputData.getBoolean(KEY_RETRY_FAILED, false)
        // A blank id ends with a permanent failure before any notification is shown or slot is
        // taken.
        if (batchId.isBlank()) return Result.failure()

        setForeground(createForegroundInfo("视频生成进行中，锁屏后仍会继续"))
        val repository = VideoProjectRepository(applicationContext)
        val preferences = PreferencesManager(applicationContext)
        val executor = VideoBatchExecutor(applicationContext, repository, preferences)
        val concurrencyPermit = GenerationConcurrency.mediaSlots
        // The slot is taken before the try block, so the finally block releases it only after
        // acquire has returned.
        concurrencyPermit.acquire()
        return try {
            val workspace = executor.execute(batchId, retryFailed)
            PreferencesManager(applicationContext)
                .observeCompletedVideoHistoryIds(completedQuickVideoHistoryIds(workspace))
            // If the batch is no longer in the workspace, the status is null and the when below
            // falls through to failure.
            val finalStatus = workspace.batches.firstOrNull { it.id == batchId }?.status
            // Finished or user-stopped states end the work. Queued or processing states retry with
            // the linear 15-second backoff set in enqueue. Any other value, such as "failed" or
            // null, ends in failure.
            when (finalStatus) {
                "completed", "partial", "paused", "cancelled" -> Result.success()
                "queued", "processing" -> Result.retry()
                else -> Result.failure()
            }
        } catch (error: CancellationException) {
            // 协程取消必须继续向上传播。
            throw error
        } catch (error: Exception) {
            // 批次级异常写回仓库；已暂停或已取消的批次保持原状态。
            repository.updateBatch(batchId) { batch ->
                if (batch.status in setOf("paused", "cancelled")) {
                    // A paused or cancelled batch is returned unchanged, so an exception never
                    // overwrites a stop the user chose.
                    batch
                } else {
                    // The message is appended to the log, and takeLast(100) keeps the newest 100
                    // entries, so a log of 100 lines drops its oldest line.
                    batch.copy(
                        status = "failed",
                        lastMessage = error.message ?: "后台生成任务异常",
                        logLines = (batch.logLines + (error.message ?: "后台生成任务异常"))
                            .takeLast(100)
                    )
                }
            }
            Result.failure()
        } finally {
            concurrencyPermit.release()
        }
    }

    override suspend fun getForegroundInfo(): ForegroundInfo {
        return createForegroundInfo("视频生成进行中")
    }

    private fun createForegroundInfo(message: String): ForegroundInfo {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannel(
                NotificationChannel(
                    "quick_video_generation",
                    "视频生成",
                    NotificationManager.IMPORTANCE_LOW
                ).apply {
                    description = "显示视频提交、轮询与下载状态"
                }
            )
        }
        val notification = NotificationCompat.Builder(applicationContext, "quick_video_generation")
            .setSmallIcon(android.R.drawable.stat_sys_upload)
            .setContentTitle("绘语 AI")
            .setContentText(message)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setProgress(100, 0, true)
            .build()
        // The work id's hash is masked to a non-negative value. For example, 0 masks to 0 and is
        // raised to 1, while -5 masks to 2147483643.
        val notificationId = id.hashCode().and(0x7fffffff).coerceAtLeast(1)
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From Android Q on, the notification is declared as a data-sync foreground service.
            ForegroundInfo(notificationId, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            ForegroundInfo(notificationId, notification)
        }
    }

    companion object {
        const val KEY_BATCH_ID = "quick_video_batch_id"
        const val KEY_RETRY_FAILED = "quick_video_retry_failed"
        const val BATCH_TAG_PREFIX = "quick_video_batch_"

        /**
         * This name has the same text as the tag that enqueue builds from BATCH_TAG_PREFIX.
         */
        fun uniqueWorkName(batchId: String): String = "quick_video_batch_$batchId"

        fun enqueue(context: Context, batchId: String, retryFailed: Boolean) {
            if (batchId.isBlank()) return
            val request = OneTimeWorkRequestBuilder<QuickVideoBatchWorker>()
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .setBackoffCriteria(BackoffPolicy.LINEAR, 15, TimeUnit.SECONDS)
                .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                .setInputData(workDataOf(KEY_BATCH_ID to batchId, KEY_RETRY_FAILED to retryFailed))
                .addTag("$BATCH_TAG_PREFIX$batchId")
                .build()
            // With KEEP, a call made while work of the same name is pending or running is dropped.
            // Its retryFailed flag is then ignored.
            WorkManager.getInstance(context.applicationContext).enqueueUniqueWork(
                uniqueWorkName(batchId),
                ExistingWorkPolicy.KEEP,
                request
            )
        }

        fun recoverPending(context: Context) {
            // 失败批次中若有分镜已拿到视频地址但尚未下载到本地，也重新入队补下载。
            val appContext = context.applicationContext
            val workspace = VideoProjectRepository(appContext).load()
            // Shots from all projects and episodes are indexed by id. If two shots share an id,
            // associateBy keeps the last one.
            val shotById = workspace.projects
                .flatMap { project -> project.episodes.flatMap { episode -> episode.shots } }
                .associateBy { shot -> shot.id }
            val pendingBatches = workspace.batches
                .filter { batch ->
                    batch.status in setOf("queued", "processing") ||
                        batch.status == "failed" && batch.shotIds.any { shotId ->
                            val shot = shotById[shotId]
                            // A shot qualifies when it exists, its taskId passes
                            // UnifiedAppApi.isTask, it has a remote URL but no local path, and it
                            // has fewer than 3 download retries.
                            shot != null &&
                                UnifiedAppApi.isTask(shot.taskId) &&
                                shot.resultVideoUrl.isNotBlank() && shot.resultVideoPath.isBlank() &&
                                shot.downloadRetryCount < 3
                        }
                }
                .filterNot { batch -> batch.id.startsWith("server-video-batch-") }
            // Batch ids starting with "server-video-batch-" are excluded above. The remaining
            // batches are enqueued with retryFailed set to false, and KEEP stops a duplicate run
            // for a batch that is already queued.
            pendingBatches.forEach { batch -> enqueue(context, batch.id, false) }
        }
    }
}
