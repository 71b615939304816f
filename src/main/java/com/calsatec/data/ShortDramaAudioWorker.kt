/*
 * Runs one shot's dubbing as background work. enqueue packs the project, episode, shot and
 * optional line ids into the request's input data and tags it by project and shot. doWork reads
 * those ids back, promotes itself to a foreground notification, then builds a
 * VideoProjectRepository, PreferencesManager and ShortDramaAudioExecutor and passes the ids to
 * generate. Only the executor's success flag decides the WorkManager result; its message is
 * dropped. The shot id keys both the unique work name and one tag, so each shot has at most one
 * pending request.
 */
package com.calsatec.data

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.ServiceInfo
import android.os.Build
import androidx.core.app.NotificationCompat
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

class ShortDramaAudioWorker(
    appContext: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(appContext, workerParams) {

    override suspend fun doWork(): Result {
        // Absent keys become empty strings, so the blank check below catches missing and blank ids
        // alike.
        val projectId = inputData.getString(KEY_PROJECT_ID).orEmpty()
        val episodeId = inputData.getString(KEY_EPISODE_ID).orEmpty()
        val shotId = inputData.getString(KEY_SHOT_ID).orEmpty()
        // Duplicate line ids collapse in the set, and an absent array yields an empty set, the
        // same as an enqueue with no line ids.
        val lineIds = inputData.getStringArray(KEY_LINE_IDS).orEmpty().toSet()
        if (projectId.isBlank() || episodeId.isBlank() || shotId.isBlank()) {
            // This returns failure rather than retry, since unchanged input data would fail the
            // same way on any later attempt.
            return Result.failure()
        }
        // This runs before the executor starts, so the whole generation happens under an ongoing
        // notification.
        setForeground(createForegroundInfo("正在生成分镜配音"))
        val repository = VideoProjectRepository(applicationContext)
        val manager = PreferencesManager(applicationContext)
        val executor = ShortDramaAudioExecutor(applicationContext, repository, manager)
        val result = executor.generate(
            projectId = projectId,
            episodeId = episodeId,
            shotId = shotId,
            requestedLineIds = lineIds
        )
        // A failed generation is not retried, and the result carries no output data.
        return if (result.success) Result.success() else Result.failure()
    }

    /**
     * WorkManager calls this when it needs the notification itself, such as when it runs the
     * expedited request as a foreground service on older platforms.
     */
    override suspend fun getForegroundInfo(): ForegroundInfo {
        return createForegroundInfo("短剧配音正在后台生成")
    }

    private fun createForegroundInfo(message: String): ForegroundInfo {
        // Notification channels exist only from API 26, and creating a channel with an existing id
        // again does not fail, so each call can do it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannel(
                NotificationChannel(
                    "short_drama_audio",
                    "短剧配音生成",
                    NotificationManager.IMPORTANCE_LOW
                )
            )
        }
        // The progress bar is indeterminate because no progress is reported, and the notification
        // is ongoing so it stays while the work runs.
        val notification = NotificationCompat.Builder(applicationContext, "short_drama_audio")
            .setSmallIcon(android.R.drawable.stat_sys_upload)
            .setContentTitle("绘语 AI")
            .setContentText(message)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setProgress(100, 0, true)
            .build()
        // The data-sync foreground type exists only from API 29, so earlier versions pass 0.
        val foregroundType = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
        } else {
            0
        }
        // The notification id comes from the hash of the request UUID. Masking clears the sign
        // bit, so -5 becomes 2147483643, and coerceAtLeast(1) keeps the id off zero, which a
        // foreground notification may not use.
        return ForegroundInfo(id.hashCode().and(Integer.MAX_VALUE).coerceAtLeast(1), notification, foregroundType)
    }

    companion object {
        const val KEY_PROJECT_ID = "project_id"
        const val KEY_EPISODE_ID = "episode_id"
        const val KEY_SHOT_ID = "shot_id"
        const val KEY_LINE_IDS = "line_ids"
        /**
         * With these tag prefixes, callers can observe or cancel all dubbing work of one project
         * or of one shot by tag.
         */
        const val PROJECT_TAG_PREFIX = "drama_audio_project_"
        const val SHOT_TAG_PREFIX = "drama_audio_shot_"

        /**
         * Because the name is unique per shot, different shots can dub in parallel.
         */
        fun uniqueWorkName(shotId: String): String = "short_drama_audio_$shotId"

        /**
         * Queues the shot's dubbing; an empty lineIds voices every line. A newer request for the
         * same shot replaces one still waiting or running.
         */
        fun enqueue(workManager: WorkManager, projectId: String, episodeId: String, shotId: String, lineIds: Set<String> = emptySet()) {
            // The request needs a network and asks to be expedited, but it runs as normal work
            // once the expedited quota is used up.
            val request = OneTimeWorkRequestBuilder<ShortDramaAudioWorker>()
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                .setInputData(
                    workDataOf(
                        KEY_PROJECT_ID to projectId,
                        KEY_EPISODE_ID to episodeId,
                        KEY_SHOT_ID to shotId,
                        KEY_LINE_IDS to lineIds.toTypedArray()
                    )
                )
                .addTag("$PROJECT_TAG_PREFIX$projectId")
                .addTag("$SHOT_TAG_PREFIX$shotId")
                .build()
            workManager.enqueueUniqueWork(uniqueWorkName(shotId), ExistingWorkPolicy.REPLACE, request)
        }
    }
}
