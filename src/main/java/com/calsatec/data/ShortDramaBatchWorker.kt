/*
 * Drives one video generation batch in the background. enqueue stores the batch id and retry flag
 * and tags the request by project and batch. doWork runs VideoBatchExecutor.execute under a
 * foreground notification, then maps the batch's status in the returned workspace to a WorkManager
 * result. Completed, partial, cancelled and paused batches finish, while queued or processing ones
 * retry with the linear backoff set at enqueue. Any other status fails, including a batch missing
 * from the workspace. A thrown error other than cancellation marks the stored batch failed, unless
 * it was paused or cancelled meanwhile.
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
import java.util.concurrent.TimeUnit
import java.util.concurrent.CancellationException

class ShortDramaBatchWorker(
    appContext: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(appContext, workerParams) {

    override suspend fun doWork(): Result {
        val batchId = inputData.getString(KEY_BATCH_ID).orEmpty()
        // An absent flag defaults to false, the same as a plain enqueue.
        val retryFailed = inputData.getBoolean(KEY_RETRY_FAILED, false)
        // A missing or blank id fails at once, since no batch can be found for it.
        if (batchId.isBlank()) return Result.failure()
        setForeground(createForegroundInfo("正在生成分镜并等待云端结果"))
        val repository = VideoProjectRepository(applicationContext)
        val manager = PreferencesManager(applicationContext)
        val executor = VideoBatchExecutor(applicationContext, repository, manager)
        return try {
            val workspace = executor.execute(
                batchId = batchId,
                retryFailed = retryFailed
            )
            // If the batch is not in the returned workspace, its status is null and falls to the
            // failure branch; a retry runs doWork again from the start, calling execute with the
            // same id and flag.
            when (workspace.batches.firstOrNull { it.id == batchId }?.status) {
                "completed", "partial", "cancelled" -> Result.success()
                "queued", "processing" -> Result.retry()
                "paused" -> Result.success()
                else -> Result.failure()
            }
        } catch (e: CancellationException) {
            // The exception is rethrown so a stopped or cancelled work run is not recorded as a
            // batch failure below.
            throw e
        } catch (e: Exception) {
            // A pause or cancel stored while execution ran is left untouched, so the user's choice
            // wins over the error.
            repository.updateBatch(batchId) { batch ->
                if (batch.status in setOf("paused", "cancelled")) {
                    batch
                } else {
                    // The log keeps only the last 100 lines, so with 100 lines already stored,
                    // adding the error message drops the oldest one.
                    batch.copy(
                        status = "failed",
                        lastMessage = e.message ?: "后台生成任务异常",
                        logLines = (batch.logLines + (e.message ?: "后台生成任务异常")).takeLast(100)
                    )
                }
            }
            // WorkManager does not retry after an error; the failed status stays in the
            // repository.
            Result.failure()
        }
    }

    override suspend fun getForegroundInfo(): ForegroundInfo {
        return createForegroundInfo("短剧分镜正在后台生成")
    }

    private fun createForegroundInfo(message: String): ForegroundInfo {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Channel creation is repeated on every call, and the description text shows in the
            // system's channel settings.
            val channel = NotificationChannel(
                "short_drama_generation",
                "短剧分镜生成",
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = "显示分镜提交、轮询与视频下载状态"
            }
            manager.createNotificationChannel(channel)
        }
        val notification = NotificationCompat.Builder(applicationContext, "short_drama_generation")
            .setSmallIcon(android.R.drawable.stat_sys_upload)
            .setContentTitle("绘语 AI")
            .setContentText(message)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setProgress(100, 0, true)
            .build()
        // Only API 29 and later get the data-sync type; earlier versions pass 0.
        val foregroundType = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
        } else {
            0
        }
        // The id uses the same scheme as the dubbing worker: the positive, nonzero hash of this
        // request's UUID.
        return ForegroundInfo(id.hashCode().and(Integer.MAX_VALUE).coerceAtLeast(1), notification, foregroundType)
    }

    companion object {
        const val KEY_BATCH_ID = "batch_id"
        const val KEY_RETRY_FAILED = "retry_failed"
        /**
         * These prefixes differ from the dubbing worker's, so a tag query for batch work never
         * matches dubbing work.
         */
        const val PROJECT_TAG_PREFIX = "drama_project_"
        const val BATCH_TAG_PREFIX = "drama_batch_"

        /**
         * There is one unique work chain per batch id, no matter which project enqueues it.
         */
        fun uniqueWorkName(batchId: String): String = "short_drama_batch_$batchId"

        /**
         * Queues the batch; a batch already queued or running keeps its work. A retry returns
         * (LINEAR, 15 s) while results are still pending.
         */
        fun enqueue(workManager: WorkManager, projectId: String, batchId: String, retryFailed: Boolean = false) {
            // A blank id is dropped here, since doWork would fail on it anyway.
            if (batchId.isBlank()) return
            val request = OneTimeWorkRequestBuilder<ShortDramaBatchWorker>()
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .setBackoffCriteria(BackoffPolicy.LINEAR, 15, TimeUnit.SECONDS)
                .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                .setInputData(workDataOf(KEY_BATCH_ID to batchId, KEY_RETRY_FAILED to retryFailed))
                .addTag("$PROJECT_TAG_PREFIX$projectId")
                .addTag("$BATCH_TAG_PREFIX$batchId")
                .build()
            workManager.enqueueUniqueWork(
                uniqueWorkName(batchId),
                // A retry replaces the work still waiting, so the new retry flag takes effect.
                if (retryFailed) ExistingWorkPolicy.REPLACE else ExistingWorkPolicy.KEEP,
                request
            )
        }
    }
}
