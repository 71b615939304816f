/*
 * Each run reads one entry from PreferencesManager and runs as foreground work. It submits the
 * entry if no task id is stored yet, polls it, and downloads the clip into the account's videos
 * folder. Every stage writes status, progress and billing into the stored entry, and a stored
 * status of "cancelled" is checked during and after polling to stop the work. Enqueueing is unique
 * per entry with KEEP. The worker reads its inputs as file paths, which copyInputFile provides.
 */
package com.calsatec.data

import android.content.Context
import android.net.Uri
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.ForegroundInfo
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.calsatec.model.GeneratedVideo
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Runs one motion-transfer entry (GeneratedVideo): submits it unless it already holds a task id,
 * polls it, and saves the result clip. A server-managed config goes through RemoteMotionRelay and a
 * custom one through MotionTransferProtocol. An entry the user stopped ("cancelled") cancels the
 * remote job.
 */
class MotionTransferWorker(appContext: Context, workerParams: WorkerParameters) :
    CoroutineWorker(appContext, workerParams) {
    private val preferences = PreferencesManager(appContext)

    override suspend fun doWork(): Result {
        val videoId = inputData.getString(KEY_VIDEO_ID).orEmpty()
        // Work without an entry id fails, while a missing or finished entry ends quietly with
        // success.
        if (videoId.isBlank()) return Result.failure()
        val video = find(videoId) ?: return Result.success()
        if (video.status != "pending" && video.status != "processing") return Result.success()
        setForeground(createForegroundInfo(if (video.taskId.isBlank()) "正在提交动作迁移任务" else "正在查询动作迁移任务"))

        val apiId = video.apiConfigId.orEmpty()
        val cloud = RemoteMotionRelay.isBuiltInCloudApi(apiId)
        val config = preferences.getMotionApiConfigs().firstOrNull { it.id == apiId }
        // Built-in cloud ids need no stored config; any other id whose config was removed fails
        // the entry.
        if (!cloud && config == null) {
            fail(videoId, "提交任务时使用的服务配置已被删除")
            return Result.failure()
        }
        // The provider string selects the backend in MotionTransferProtocol: a fixed value for the
        // YOUYUN id, CLOUD_PROVIDER for other built-in ids, and otherwise the config's own
        // provider.
        val provider = when {
            apiId == RemoteMotionRelay.YOUYUN_API_ID -> "youyun_cloud"
            cloud -> RemoteMotionRelay.CLOUD_PROVIDER
            else -> config!!.provider
        }
        val baseUrl = config?.baseUrl.orEmpty()
        val apiKey = config?.apiKey.orEmpty()
        // startedAt is taken before any submit, so generationDurationMs covers this run's submit
        // (if any), polling and download.
        val startedAt = System.currentTimeMillis()

        var taskId = video.taskId
        if (taskId.isBlank()) {
            update(videoId) { it.copy(status = "processing", progress = 0.02f, statusMessage = "正在提交任务") }
            // Inputs are read as local files; the model is the config's selected one, or the
            // entry's modelName when there is no config or the selection is blank.
            val (ok, result) = MotionTransferProtocol.submitTask(
                provider, applicationContext, preferences,
                Uri.fromFile(File(video.personImagePath)), Uri.fromFile(File(video.referenceVideoPath)),
                video.prompt, video.ratio, video.resolution, video.motionMode, video.personCount, video.sourceDurationMs,
                onLog = { line -> appendLog(videoId, line) },
                baseUrl = baseUrl, apiKey = apiKey, model = config?.selectedModel?.ifBlank { null } ?: video.modelName
            )
            if (!ok) {
                fail(videoId, result)
                return Result.failure()
            }
            // On success the second value is the remote task id, saved at once so a rerun polls
            // instead of submitting again.
            taskId = result
            update(videoId) { current -> current.copy(taskId = result).withBilling(RemoteMotionRelay.billingForTask(result)) }
        }

        val (done, output) = MotionTransferProtocol.pollTask(
            provider, taskId, preferences,
            onProgress = { progress, message ->
                // A stopped entry ends the polling; the remote job is cancelled below.
                if (find(videoId)?.status == "cancelled") throw CancellationException("任务已停止")
                update(videoId) { if (it.status == "cancelled") it else it.copy(status = "processing", progress = progress, statusMessage = message) }
            },
            baseUrl = baseUrl, apiKey = apiKey
        )
        // A stop seen during or after polling cancels the remote job only for cloud runs and
        // records billing, keeping the stored "cancelled" status.
        if (find(videoId)?.status == "cancelled") {
            if (cloud) RemoteMotionRelay.cancel(preferences, taskId)
            update(videoId) { it.withBilling(RemoteMotionRelay.billingForTask(taskId)) }
            return Result.success()
        }
        if (!done) {
            // The relay answers a job cancelled on the server with an empty message.
            if (output.isBlank()) {
                // A cancel on the server side is recorded as cancelled, not as failed, with
                // whatever billing the relay reports.
                update(videoId) { it.copy(status = "cancelled", statusMessage = "任务已取消").withBilling(RemoteMotionRelay.billingForTask(taskId)) }
                return Result.success()
            }
            fail(videoId, output)
            return Result.failure()
        }
        // The result URL is saved before downloading, so it is kept even if the download fails.
        update(videoId) { it.copy(progress = 0.97f, statusMessage = "正在下载结果视频", resultVideoUrl = output) }
        val path = runCatching { download(videoId, output) }.getOrDefault("")
        if (path.isBlank()) {
            fail(videoId, "结果视频下载失败")
            return Result.failure()
        }
        // Completion clears errorMessage and records the elapsed time, e.g. finishing 200 s after
        // startedAt stores 200000.
        update(videoId) {
            it.copy(
                status = "completed",
                progress = 1f,
                resultVideoPath = path,
                errorMessage = null,
                statusMessage = "生成完成",
                generationDurationMs = System.currentTimeMillis() - startedAt
            ).withBilling(RemoteMotionRelay.billingForTask(taskId))
        }
        return Result.success()
    }

    /**
     * Each lookup reads the stored list again, so changes made elsewhere, such as a stop, are seen
     * at once.
     */
    private fun find(videoId: String): GeneratedVideo? = preferences.getGeneratedVideos().firstOrNull { it.id == videoId }

    private fun update(videoId: String, transform: (GeneratedVideo) -> GeneratedVideo) {
        preferences.updateGeneratedVideo(videoId, transform)
    }

    private fun appendLog(videoId: String, line: String) = update(videoId) {
        // Each line is appended to the log and also shown as the current status; listOfNotNull
        // drops a null log, so the first line has no leading newline.
        it.copy(statusMessage = line, logText = listOfNotNull(it.logText, line).joinToString("\n"))
    }

    private fun fail(videoId: String, message: String) = update(videoId) {
        it.copy(status = "failed", errorMessage = message, statusMessage = message)
    }

    private fun GeneratedVideo.withBilling(billing: MotionBillingSnapshot?): GeneratedVideo = if (billing == null) this else copy(
        reservedCredits = billing.reservedCredits,
        chargedCredits = billing.chargedCredits,
        refundedCredits = billing.refundedCredits,
        billingStatus = billing.billingStatus
    )

    private suspend fun download(videoId: String, url: String): String = withContext(Dispatchers.IO) {
        // The file name is fixed per entry, so a rerun overwrites the earlier result.
        val target = File(AccountStorage.directory(applicationContext, "videos"), "motion_$videoId.mp4")
        val response = OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .build()
            .newCall(Request.Builder().url(url).build())
            .execute()
        // A non-2xx status yields an empty path; a null body writes nothing and leaves the
        // decision to the size check below.
        response.use { result ->
            if (!result.isSuccessful) return@withContext ""
            result.body?.byteStream()?.use { input -> target.outputStream().use { input.copyTo(it) } }
        }
        // Only a non-empty file counts as a result; otherwise the empty string tells doWork that
        // the download failed.
        target.takeIf { it.isFile && it.length() > 0L }?.absolutePath.orEmpty()
    }

    private fun createForegroundInfo(message: String): ForegroundInfo =
        workerForegroundInfo(applicationContext, id, CHANNEL_ID, "动作迁移任务", "显示动作迁移的上传、生成和结果保存状态", message)

    companion object {
        const val KEY_VIDEO_ID = "motion_transfer_video_id"
        private const val CHANNEL_ID = "motion_transfer_tasks"

        fun uniqueWorkName(videoId: String) = "motion_transfer_$videoId"

        fun enqueue(context: Context, videoId: String) {
            if (videoId.isBlank()) return
            val request = OneTimeWorkRequestBuilder<MotionTransferWorker>()
                .setInputData(workDataOf(KEY_VIDEO_ID to videoId))
                .addTag(uniqueWorkName(videoId))
                .build()
            // KEEP leaves existing work for the entry alone, so recoverPending at start cannot run
            // an entry twice at once.
            WorkManager.getInstance(context.applicationContext).enqueueUniqueWork(
                uniqueWorkName(videoId),
                ExistingWorkPolicy.KEEP,
                request
            )
        }

        /** Entries still pending or processing at start are run (or polled) again. */
        fun recoverPending(context: Context) {
            PreferencesManager(context.applicationContext).getGeneratedVideos()
                .filter { it.status == "pending" || it.status == "processing" }
                .forEach { enqueue(context, it.id) }
        }

        /** Copies a picked input into the entry's own folder, so the job survives the picker's grant. */
        suspend fun copyInputFile(context: Context, uri: Uri, entryId: String, name: String): String =
            withContext(Dispatchers.IO) {
                // Each entry gets its own input folder under filesDir, e.g.
                // motion_transfer_inputs/<entryId>/<name>.<extension>.
                val directory = File(context.filesDir, "motion_transfer_inputs/$entryId").apply { mkdirs() }
                // The extension comes from the MIME type, else from the URI's last segment when
                // that has one of at most five characters, e.g. clip.mov gives mov.
                val extension = android.webkit.MimeTypeMap.getSingleton()
                    .getExtensionFromMimeType(context.contentResolver.getType(uri))
                    ?: uri.lastPathSegment?.substringAfterLast('.', "")?.takeIf { it.isNotBlank() && it.length <= 5 }
                val target = File(directory, if (extension.isNullOrBlank()) name else "$name.$extension")
                // When the resolver opens no stream, this throws IllegalArgumentException and no
                // file is written.
                context.contentResolver.openInputStream(uri)?.use { input ->
                    target.outputStream().use { input.copyTo(it) }
                } ?: throw IllegalArgumentException("无法读取所选素材")
                target.absolutePath
            }
    }
}
