package com.calsatec.data

import android.app.Activity
import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import java.util.UUID
import java.util.concurrent.TimeUnit

/**
 * Brings the signed-in account's data from the backend: the chat conversations (ChatHistorySync)
 * and, for a history sync of one kind, the website's task history of that kind.
 */
class AccountDataSyncWorker(
    appContext: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(appContext, workerParams) {
    override suspend fun doWork(): Result {
        val preferences = PreferencesManager(applicationContext)
        val session = preferences.getAppAccountSession() ?: return Result.success()
        val userId = inputData.getString(KEY_USER_ID).orEmpty()
        // A history sync asked for one account does not run for another that signed in meanwhile.
        if (userId.isNotBlank() && userId != session.user.id) {
            return Result.failure(workDataOf(KEY_MESSAGE to "账号已切换，请重新同步"))
        }
        val kind = inputData.getString(KEY_KIND).orEmpty()
        return try {
            val summary = if (kind.isBlank() || kind == "chat") {
                "${ChatHistorySync.refresh(preferences, authoritative = true).size} 个会话"
            } else {
                val tasks = UnifiedAppApi.listTasks(preferences, websiteHistory = true).getOrThrow()
                    .items.count { it.kind.equals(kind, ignoreCase = true) }
                "$tasks 条记录"
            }
            Result.success(workDataOf(KEY_MESSAGE to "同步完成：$summary"))
        } catch (error: Exception) {
            if (runAttemptCount < MAX_RETRIES && userId.isBlank()) {
                Result.retry()
            } else {
                Result.failure(workDataOf(KEY_MESSAGE to (error.message ?: "同步失败，请重试")))
            }
        }
    }

    companion object {
        private const val UNIQUE_WORK = "account_data_sync"
        private const val KEY_KIND = "history_sync_kind"
        private const val KEY_USER_ID = "history_sync_user_id"
        private const val KEY_MESSAGE = "history_sync_message"
        private const val MAX_RETRIES = 5

        private fun request(input: androidx.work.Data = workDataOf()): OneTimeWorkRequest =
            OneTimeWorkRequest.Builder(AccountDataSyncWorker::class.java)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 15L, TimeUnit.SECONDS)
                .setInputData(input)
                .build()

        /** Queues a sync of the account's data; a sync already waiting is replaced by this one. */
        fun enqueue(context: Context) {
            WorkManager.getInstance(context.applicationContext)
                .enqueueUniqueWork(UNIQUE_WORK, ExistingWorkPolicy.REPLACE, request())
        }

        /** Coming back to the app syncs once, unless a sync is already queued or running. */
        fun enqueueOnResume(activity: Activity) {
            WorkManager.getInstance(activity.applicationContext)
                .enqueueUniqueWork(UNIQUE_WORK, ExistingWorkPolicy.KEEP, request())
        }

        /** Syncs the website's history of [kind] for [userId] now; the id lets the caller follow the work. */
        fun syncHistoryNow(context: Context, kind: String, userId: String): UUID {
            val request = request(workDataOf(KEY_KIND to kind, KEY_USER_ID to userId))
            WorkManager.getInstance(context.applicationContext).enqueue(request)
            return request.id
        }
    }
}
