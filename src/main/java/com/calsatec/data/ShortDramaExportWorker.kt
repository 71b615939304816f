/*
 * Runs a WorkManager job that exports one episode of a short-drama project in the background as a
 * foreground service. Input data must carry the project id, episode id and preset under the
 * companion keys. Export goes through VideoBatchExecutor, and the episode's stored status is
 * written through VideoProjectRepository. On cancellation or failure, only an episode still marked
 * "exporting" is rewritten, to "cancelled" or "failed".
 */
package com.calsatec.data

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.pm.ServiceInfo
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import android.content.Context
import java.util.concurrent.CancellationException

class ShortDramaExportWorker(
    appContext: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(appContext, workerParams) {
    override suspend fun doWork(): Result {
        val projectId = inputData.getString(KEY_PROJECT_ID).orEmpty()
        val episodeId = inputData.getString(KEY_EPISODE_ID).orEmpty()
        val preset = inputData.getString(KEY_PRESET).orEmpty()
        // Missing keys become empty strings via orEmpty, so absent input fails at once without
        // retrying.
        if (projectId.isBlank() || episodeId.isBlank() || preset.isBlank()) return Result.failure()
        // Promotes the job to a foreground service before the long export starts.
        setForeground(createForegroundInfo("正在准备短剧成片导出"))
        val repository = VideoProjectRepository(applicationContext)
        val executor = VideoBatchExecutor(applicationContext, repository, PreferencesManager(applicationContext))
        val result = try {
            executor.exportEpisodeTimeline(projectId, episodeId, preset)
        } catch (cancelled: CancellationException) {
            // Only an episode still "exporting" is changed, and its log is kept to the last 100
            // lines.
            repository.updateEpisode(projectId, episodeId) { old ->
                if (old.outputStatus == "exporting") old.copy(
                    outputStatus = "cancelled",
                    outputProgress = 0,
                    outputMessage = "后台导出已停止，可重新导出",
                    outputLogLines = (old.outputLogLines + "后台导出已停止").takeLast(100)
                ) else old
            }
            // Rethrown so WorkManager still sees the work as cancelled rather than finished.
            throw cancelled
        }
        if (!result.success) {
            // Reloads stored state because the executor may already have written a final status;
            // that status is overwritten only if it is still "exporting".
            val failedEpisode = repository.load().projects.firstOrNull { it.id == projectId }
                ?.episodes?.firstOrNull { it.id == episodeId }
            if (failedEpisode?.outputStatus == "exporting") {
                repository.updateEpisode(projectId, episodeId) { episode ->
                    episode.copy(
                        outputStatus = "failed",
                        outputProgress = 0,
                        outputMessage = result.error.ifBlank { "后台导出失败" },
                        outputLogLines = (episode.outputLogLines + result.error).takeLast(100)
                    )
                }
            }
            return Result.failure()
        }
        return Result.success()
    }

    /**
     * Called by WorkManager when it needs the notification itself, with different text from the
     * one doWork sets.
     */
    override suspend fun getForegroundInfo(): ForegroundInfo = createForegroundInfo("短剧成片正在后台导出")

    private fun createForegroundInfo(message: String): ForegroundInfo {
        // Channels exist only on API 26 and up; creating one with an existing id again does not
        // fail.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val channel = NotificationChannel(CHANNEL_ID, "短剧成片导出", NotificationManager.IMPORTANCE_LOW).apply {
                description = "显示短剧视频合成与导出状态"
            }
            manager.createNotificationChannel(channel)
        }
        val notification = NotificationCompat.Builder(applicationContext, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_upload)
            .setContentTitle("绘语 AI")
            .setContentText(message)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setProgress(100, 0, true)
            .build()
        // Masks the work id hash to a non-negative value and avoids 0, which startForeground
        // rejects: hash -5 gives 2147483643, hash 0 gives 1.
        val notificationId = id.hashCode().and(0x7fffffff).coerceAtLeast(1)
        return ForegroundInfo(
            notificationId,
            notification,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC else 0
        )
    }

    companion object {
        const val KEY_PROJECT_ID = "project_id"
        const val KEY_EPISODE_ID = "episode_id"
        const val KEY_PRESET = "preset"
        private const val CHANNEL_ID = "short_drama_export"
    }
}
