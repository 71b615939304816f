/*
 * Runs as a WorkManager job for one chat request, carrying a conversation id and request id, and
 * ends only when the stored conversation no longer waits on that request. While the request still
 * runs in-process, it just keeps a foreground notification alive. Once the request is no longer
 * running there, it either polls the server job recorded on the conversation or, with no job
 * recorded, waits out a grace period and then records a failure. Every result, success or failure,
 * is written back through PreferencesManager as an assistant message whose id is derived from the
 * request id. A completion notification is posted only when that write returns true and the app is
 * not in the foreground.
 */
package com.calsatec.data

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.work.BackoffPolicy
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.ForegroundInfo
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.calsatec.MainActivity
import com.calsatec.model.ChatConversation
import com.calsatec.model.ChatConversationMessage
import com.calsatec.model.ChatMediaAttachment
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.delay
import org.json.JSONArray
import org.json.JSONObject

/**
 * Watches a pending chat request in the background and, once its owner is gone,
 * recovers the reply from the relay or unified task service and stores it.
 */
class ChatRequestWorker(
    appContext: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(appContext, workerParams) {
    /**
     * Conversations are re-read from this store on each check, so the job sees retries, deletions
     * and completions made by the app process while it waits.
     */
    private val preferences = PreferencesManager(appContext)

    /**
     * Returns failure only for missing input. Every outcome that was recorded on the conversation
     * returns success, and an unexpected exception returns retry, which uses the 15 second
     * exponential backoff set in enqueue.
     */
    override suspend fun doWork(): Result {
        val conversationId = inputData.getString(KEY_CONVERSATION_ID).orEmpty()
        val requestId = inputData.getString(KEY_REQUEST_ID).orEmpty()
        if (conversationId.isBlank() || requestId.isBlank()) return Result.failure()

        // The channels must exist before setForeground posts a notification on API 26 and above.
        createChannels()
        setForeground(createForegroundInfo("正在等待模型回复..."))
        try {
            while (true) {
                // A deleted conversation leaves nothing to update, so the work simply ends.
                val conversation = currentConversation(conversationId) ?: return Result.success()
                // A different or cleared request id means this request was already settled or
                // replaced. A completion notice is sent only if its assistant message is present.
                if (conversation.requestId != requestId) {
                    notifyCompletedIfNeeded(conversation, requestId)
                    return Result.success()
                }
                // While the request is still running in-process, the job only mirrors the stored
                // status text into the notification once a second.
                if (ChatRequestRuntime.isRunning(requestId)) {
                    setForeground(createForegroundInfo(conversation.requestStatus.ifBlank { "正在等待模型回复..." }))
                    delay(1_000)
                    continue
                }
                // A stored server job id means the reply can still be fetched, so control moves to
                // polling that job instead of the grace check.
                if (conversation.requestRelayJobId.isNotBlank()) return recoverRelayRequest(conversation, requestId)
                val startedAt = conversation.requestStartedAt
                // Outside the grace period the owning process is treated as lost and the request is not resent.
                if (System.currentTimeMillis() - startedAt !in 0L until OWNER_GRACE_PERIOD_MS) {
                    return completeFailure(
                        conversationId = conversationId,
                        requestId = requestId,
                        message = "请求因 App 进程被系统终止而中断。为避免重复提交和重复计费，本次没有自动重新发送，请点击重试。"
                    )
                }
                setForeground(createForegroundInfo("正在恢复对话任务..."))
                delay(1_000)
            }
        } catch (error: CancellationException) {
            // Rethrown so that WorkManager cancellation or stopping is not turned into a retry.
            throw error
        } catch (_: Exception) {
            // The status is changed and a retry requested only while this request is still the
            // conversation's current one. Otherwise the work ends quietly.
            val conversation = currentConversation(conversationId)
            if (conversation?.requestId != requestId) return Result.success()
            preferences.updateChatConversationRequestStatusIfCurrent(
                conversationId = conversationId,
                requestId = requestId,
                status = "后台连接暂时中断，等待系统重试..."
            )
            return Result.retry()
        }
    }

    /**
     * Polls the relay job until it finishes, turns its response into an assistant message and
     * stores it. Every failure along the way becomes an error message on the conversation rather
     * than a failed work result.
     */
    private suspend fun recoverRelayRequest(
        conversation: ChatConversation,
        requestId: String
    ): Result {
        // Task ids recognised by UnifiedAppApi are handled by the unified service path instead.
        if (UnifiedAppApi.isTask(conversation.requestRelayJobId)) {
            return recoverUnifiedRequest(conversation, requestId)
        }

        val auth = RemoteChatRelay.auth(preferences)
            ?: return completeFailure(conversation.id, requestId, "授权凭证不可用，请联网刷新授权后重试。")
        setForeground(createForegroundInfo("正在恢复服务器上的对话任务..."))
        // The base URL stored with the request wins, and the authorized base URL is used only when
        // it is blank.
        val result = RemoteChatRelay.waitForJob(
            baseUrl = conversation.requestRelayBaseUrl.ifBlank { auth.baseUrl },
            jobId = conversation.requestRelayJobId,
            receipt = auth.receipt,
            deviceId = auth.deviceId,
            onStatus = { status ->
                if (preferences.updateChatConversationRequestStatusIfCurrent(conversation.id, requestId, status)) {
                    // The notification follows the status only while the status write returns
                    // true.
                    setForeground(createForegroundInfo(status))
                }
            },
            videoAnalysis = conversation.messages
                .lastOrNull { it.role == "user" }
                ?.attachments
                .orEmpty()
                .any { it.mimeType.startsWith("video/", ignoreCase = true) }
        ).getOrElse { error ->
            return completeFailure(
                conversationId = conversation.id,
                requestId = requestId,
                message = "后台恢复失败：${error.message.orEmpty().ifBlank { "服务器未返回任务结果" }}"
            )
        }

        // An unparsable response yields an empty reply, which the blank check below turns into a
        // failure message.
        val parsed = parseRelayReply(result.responseJson)
        if (parsed.text.isBlank() && parsed.attachments.isEmpty()) {
            return completeFailure(
                conversation.id,
                requestId,
                "后台恢复成功，但模型没有返回可显示的内容。"
            )
        }

        // A conversation not on screen gets its reply marked unread.
        val outsideApp = ChatRequestRuntime.isConversationVisible(conversation.id).not()
        val completed = preferences.completeChatConversationRequest(
            conversationId = conversation.id,
            requestId = requestId,
            message = ChatConversationMessage(
                id = ChatRequestWorker.assistantMessageId(requestId),
                role = "assistant",
                text = parsed.text.ifBlank { "模型已生成文件，可点击附件查看。" },
                attachments = parsed.attachments,
                time = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date()),
                sourceTaskId = conversation.requestRelayJobId.removePrefix("huiyu-task:")
            ),
            hasUnreadReply = outsideApp
        )
        // The notification is posted only if the store reports the message was written.
        if (completed) notifyResult(conversation.name, failed = false)
        return Result.success()
    }

    /**
     * Polls the unified task until it reaches a final status. On success it prefers the assistant
     * message saved in the server conversation over the task's own result text, and it downloads
     * that message's assets.
     */
    private suspend fun recoverUnifiedRequest(
        conversation: ChatConversation,
        requestId: String
    ): Result {
        setForeground(createForegroundInfo("正在恢复服务器上的对话任务..."))
        val taskId = conversation.requestRelayJobId
        // The wait after a lookup failure grows linearly with the failure count and is capped: 1
        // failure gives 1,500 ms, 4 give 6,000 ms, and 10 or more give 15,000 ms.
        var delayMs = 1_500L
        var transientFailures = 0
        // The loop is left only by returning or by the succeeded branch, which assigns this before
        // breaking, so it is always set when read below.
        lateinit var finalState: UnifiedAppApi.TaskState
        while (true) {
            val current = currentConversation(conversation.id)
            // Checked every round so that a retry or cancel made in the app stops this poll
            // without writing anything.
            if (current?.requestId != requestId) return Result.success()
            val task = UnifiedAppApi.task(preferences, taskId)
            if (task.isFailure) {
                // Only a lookup error flagged terminal ends the request. Any other failure is
                // treated as temporary and retried without limit.
                val lookup = task.exceptionOrNull() as? UnifiedAppApi.TaskLookupException
                if (lookup?.terminal == true) {
                    return completeFailure(conversation.id, requestId, lookup.message.orEmpty())
                }
                transientFailures += 1
                preferences.updateChatConversationRequestStatusIfCurrent(
                    conversationId = conversation.id,
                    requestId = requestId,
                    status = "网络暂时不可用，正在后台等待恢复..."
                )
                setForeground(createForegroundInfo("网络暂时不可用，正在后台等待恢复..."))
                delay((delayMs * transientFailures).coerceAtMost(15_000L))
                continue
            }
            val state = task.getOrThrow()
            // A successful lookup resets the backoff, so the next network error waits 1,500 ms
            // again.
            transientFailures = 0
            // Both spellings of cancelled count as final. Any status not listed is treated as
            // still in progress.
            when (state.status) {
                "succeeded" -> {
                    finalState = state
                    break
                }
                "failed", "cancelled", "canceled" -> return completeFailure(
                    conversation.id,
                    requestId,
                    state.errorMessage.ifBlank { if (state.status == "cancelled" || state.status == "canceled") "任务已取消" else "模型回复失败" }
                )
                else -> {
                    val status = when (state.status) {
                        "queued" -> "任务已排队"
                        "cancel_requested" -> "正在取消任务"
                        else -> "模型正在思考"
                    }
                    preferences.updateChatConversationRequestStatusIfCurrent(conversation.id, requestId, status)
                    setForeground(createForegroundInfo(status))
                    delayMs = 1_500L
                    delay(delayMs)
                }
            }
        }

        val serverConversationId = conversation.serverConversationId
        val remoteMessage = if (serverConversationId.isBlank()) {
            null
        } else {
            // The server conversation may lag behind the task result, so poll it a few times.
            var found: UnifiedAppApi.RemoteChatMessage? = null
            // There are at most 8 lookups with 500 ms between them and no pause after the last, so
            // the wait adds up to at most 3.5 seconds.
            for (pollIndex in 0 until 8) {
                val server = UnifiedAppApi.getConversation(preferences, serverConversationId).getOrNull()
                val candidate = server?.messages
                    ?.lastOrNull { it.role == "assistant" && it.taskId == taskId.removePrefix("huiyu-task:") }
                if (candidate != null && (candidate.content.isNotBlank() || candidate.assets.isNotEmpty())) {
                    found = candidate
                    break
                }
                if (pollIndex < 7) delay(500)
            }
            found
        }
        // Text falls back to the task's result text when no server message was found or its
        // content is blank. Attachments come only from the server message.
        val content = remoteMessage?.content?.takeIf { it.isNotBlank() } ?: finalState.resultText
        val attachments = remoteMessage?.let { downloadRemoteAttachments(conversation, it) }.orEmpty()
        if (content.isBlank() && attachments.isEmpty()) {
            return completeFailure(
                conversation.id,
                requestId,
                "模型已完成回复，但服务器未返回可显示的内容。"
            )
        }
        val outsideApp = ChatRequestRuntime.isConversationVisible(conversation.id).not()
        val completed = preferences.completeChatConversationRequest(
            conversationId = conversation.id,
            requestId = requestId,
            message = ChatConversationMessage(
                id = ChatRequestWorker.assistantMessageId(requestId),
                role = "assistant",
                text = content.ifBlank { "模型已生成文件，可点击附件查看。" },
                attachments = attachments,
                time = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date()),
                sourceTaskId = finalState.id.removePrefix("huiyu-task:")
            ),
            hasUnreadReply = outsideApp
        )
        if (completed) notifyResult(conversation.name, failed = false)
        // After a unified task completes, account data is synced so the local copy picks up
        // server-side changes.
        AccountDataSyncWorker.enqueue(applicationContext)
        return Result.success()
    }

    /**
     * Saves each asset under the account's conversation_assets folder, in a folder per server
     * conversation and message. An asset whose download fails is left out instead of failing the
     * whole reply.
     */
    private suspend fun downloadRemoteAttachments(
        conversation: ChatConversation,
        message: UnifiedAppApi.RemoteChatMessage
    ): List<ChatMediaAttachment> {
        if (message.assets.isEmpty()) return emptyList()
        val directory = AccountStorage.directory(applicationContext, "conversation_assets")
            .resolve(safeFileName(conversation.serverConversationId))
            .resolve(safeFileName(message.id))
        directory.mkdirs()
        return message.assets.mapNotNull { asset ->
            val extension = File(asset.name).extension.take(10).ifBlank { extensionFor(asset.mediaType) }
            val target = directory.resolve("${safeFileName(asset.id)}.$extension")
            // An existing non-empty file is reused, so a retried job does not download the same
            // asset again.
            if (!target.isFile || target.length() <= 0) {
                UnifiedAppApi.downloadAsset(preferences, asset.id, target).onFailure {
                    // The partial file is removed so a later run does not mistake it for a
                    // finished download.
                    target.delete()
                    return@mapNotNull null
                }
            }
            ChatMediaAttachment(target.absolutePath, asset.mediaType, asset.name)
        }
    }

    /**
     * Media types not listed here get the generic bin extension.
     */
    private fun extensionFor(mediaType: String): String = when (mediaType.lowercase()) {
        "image/png" -> "png"
        "image/webp" -> "webp"
        "image/gif" -> "gif"
        "video/mp4" -> "mp4"
        "video/webm" -> "webm"
        "audio/mpeg" -> "mp3"
        "application/pdf" -> "pdf"
        "text/plain" -> "txt"
        else -> "bin"
    }

    /**
     * Every character outside letters, digits, dot, underscore and hyphen becomes an underscore,
     * and the result is capped at 100 characters. For example, "a/b c" becomes "a_b_c".
     */
    private fun safeFileName(value: String): String = value
        .replace(Regex("[^A-Za-z0-9._-]"), "_")
        .take(100)
        .ifBlank { "item" }

    /**
     * Records the failure text as the request's assistant message and returns success. The error
     * is then shown in the conversation, and WorkManager does not retry.
     */
    private fun completeFailure(
        conversationId: String,
        requestId: String,
        message: String
    ): Result {
        val conversation = currentConversation(conversationId) ?: return Result.success()
        val outsideApp = ChatRequestRuntime.isConversationVisible(conversationId).not()
        val completed = preferences.completeChatConversationRequest(
            conversationId = conversationId,
            requestId = requestId,
            message = ChatConversationMessage(
                id = ChatRequestWorker.assistantMessageId(requestId),
                role = "assistant",
                text = message,
                time = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date())
            ),
            hasUnreadReply = outsideApp
        )
        if (completed) notifyResult(conversation.name, failed = true)
        return Result.success()
    }

    private fun currentConversation(id: String): ChatConversation? =
        preferences.getChatConversations().firstOrNull { it.id == id }

    /**
     * Only the message whose id is the request's derived assistant id counts as this request's
     * reply.
     */
    private fun notifyCompletedIfNeeded(conversation: ChatConversation, requestId: String) {
        if (conversation.messages.any { it.id == ChatRequestWorker.assistantMessageId(requestId) }) {
            notifyResult(conversation.name, failed = false)
        }
    }

    /**
     * The ongoing notification text is cut to 80 characters and shows indeterminate progress.
     * Because it alerts only once, frequent status updates do not sound again.
     */
    private fun createForegroundInfo(message: String): ForegroundInfo {
        val content = message.take(80)
        val notification = NotificationCompat.Builder(applicationContext, PROGRESS_CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_notify_chat)
            .setContentTitle("绘语 AI 对话")
            .setContentText(content)
            .setContentIntent(openAppIntent())
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setProgress(0, 0, true)
            .build()
        // Keyed on the WorkManager id of this job, which is unrelated to the request-based id used
        // for result notifications.
        val notificationId = ChatRequestWorker.notificationId(id.toString())
        // Before API 29, a type of 0 is passed instead of the data-sync foreground service type.
        val serviceType = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) 0 else ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
        return ForegroundInfo(notificationId, notification, serviceType)
    }

    /**
     * Nothing is posted while the app is in the foreground, since the reply is then visible in the
     * app.
     */
    private fun notifyResult(conversationName: String, failed: Boolean) {
        if (ChatRequestRuntime.appInForeground) return
        val manager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The +1 keeps the result notice apart from the request-coded PendingIntent number and
        // leaves it in place after the progress notification is removed.
        val notificationId = ChatRequestWorker.notificationId(inputData.getString(KEY_REQUEST_ID).orEmpty()) + 1
        val title = if (failed) "对话任务需要处理" else "模型回复已完成"
        val displayName = conversationName.ifBlank { "点击查看对话" }
        val body = if (failed) "对话任务失败或需要重新处理：$displayName" else "模型已完成回复：$displayName"
        val notification = NotificationCompat.Builder(applicationContext, RESULT_CHANNEL_ID)
            .setSmallIcon(if (failed) android.R.drawable.stat_notify_error else android.R.drawable.stat_notify_chat)
            .setContentTitle(title)
            .setContentText(displayName)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setShowWhen(true)
            .setContentIntent(openAppIntent())
            .setAutoCancel(true)
            .build()
        manager.notify(notificationId, notification)
    }

    private fun openAppIntent(): PendingIntent {
        val intent = Intent(applicationContext, MainActivity::class.java).apply {
            // These flags bring an existing MainActivity to the front instead of stacking a new
            // copy.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // A request code per request keeps FLAG_UPDATE_CURRENT from overwriting other requests'
        // intents. An immutability flag must be given on API 31 and above.
        return PendingIntent.getActivity(
            applicationContext,
            ChatRequestWorker.notificationId(inputData.getString(KEY_REQUEST_ID).orEmpty()),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    /**
     * Channels exist only from API 26. Creating an existing channel again leaves it unchanged
     * apart from name updates, so calling this on every run is harmless.
     */
    private fun createChannels() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(
            NotificationChannel(PROGRESS_CHANNEL_ID, "对话后台任务", NotificationManager.IMPORTANCE_LOW)
        )
        manager.createNotificationChannel(
            NotificationChannel(RESULT_CHANNEL_ID, "对话回复通知", NotificationManager.IMPORTANCE_DEFAULT)
        )
    }

    /**
     * Turns a relay response into display text and attachments, falling back step by step so that
     * malformed input gives an empty reply instead of an exception.
     */
    private fun parseRelayReply(responseJson: String): PersistedReply {
        val normalized = runCatching {
            ChatProtocolAdapter.normalizeResponse(responseJson, ChatProtocolFamily.OPENAI_CHAT)
        }.getOrDefault(responseJson)
        val root = runCatching { JSONObject(normalized) }.getOrDefault(JSONObject())
        // Content may be a string, an object with text, or an array of parts. For array parts "a",
        // "", "b", the result is "a\nb" because blank parts are skipped.
        val content = when (val value = root.opt("content")) {
            is String -> value
            is JSONObject -> value.optString("text")
            is JSONArray -> buildString {
                for (index in 0 until value.length()) {
                    val text = value.optJSONObject(index)?.optString("text").orEmpty()
                    if (text.isNotBlank()) {
                        if (isNotEmpty()) append('\n')
                        append(text)
                    }
                }
            }
            else -> ""
        }.replace(THINK_BLOCK_REGEX, "").trim()
        val attachments = mutableListOf<ChatMediaAttachment>()
        // Each attachment takes url, then file_url, then image_url, and only http or https links
        // are kept.
        root.optJSONArray("attachments")?.let { array ->
            for (index in 0 until array.length()) {
                val item = array.optJSONObject(index) ?: continue
                val uri = item.optString("url").ifBlank { item.optString("file_url") }
                    .ifBlank { item.optString("image_url") }
                    .takeIf { it.startsWith("http://", true) || it.startsWith("https://", true) }
                    ?: continue
                attachments += ChatMediaAttachment(
                    uri = uri,
                    mimeType = item.optString("mime_type").ifBlank { mimeTypeFromUrl(uri) },
                    displayName = item.optString("filename").ifBlank {
                        Uri.parse(uri).lastPathSegment.orEmpty().substringBefore('?').ifBlank { "模型返回文件" }
                    }
                )
            }
        }
        // Tool calls cannot run from this background job, so a note asking the user to resend the
        // operation is added after any text.
        val finalText = if (root.optJSONArray("tool_calls")?.length() ?: 0 > 0) {
            listOf(content, "模型请求了 App 操作。由于 App 曾被系统终止，请在前台重新发送该操作指令。")
                .filter { it.isNotBlank() }
                .joinToString("\n\n")
        } else {
            content
        }
        // Duplicate links keep only their first occurrence.
        return PersistedReply(finalText, attachments.distinctBy { it.uri })
    }

    /**
     * Only the path before the query is checked, so "a.JPG?sig=1" gives image/jpeg.
     */
    private fun mimeTypeFromUrl(url: String): String {
        val path = url.substringBefore('?')
        return when {
            path.endsWith(".png", true) -> "image/png"
            path.endsWith(".jpg", true) || path.endsWith(".jpeg", true) -> "image/jpeg"
            path.endsWith(".webp", true) -> "image/webp"
            path.endsWith(".mp4", true) -> "video/mp4"
            path.endsWith(".pdf", true) -> "application/pdf"
            else -> "application/octet-stream"
        }
    }

    private data class PersistedReply(
        val text: String,
        val attachments: List<ChatMediaAttachment>
    )

    companion object {
        private const val KEY_CONVERSATION_ID = "chat_conversation_id"
        private const val KEY_REQUEST_ID = "chat_request_id"
        private const val PROGRESS_CHANNEL_ID = "chat_background_tasks_v2"
        private const val RESULT_CHANNEL_ID = "chat_reply_results_v2"
        /**
         * The time after the request start during which its owner is still assumed to be running
         * it.
         */
        private const val OWNER_GRACE_PERIOD_MS = 30_000L
        /**
         * Removes case-insensitive think, thinking, reasoning or scratchpad blocks that may span
         * lines. The backreference requires the closing tag to match the opening one, and the lazy
         * match stops at the first closing tag.
         */
        private val THINK_BLOCK_REGEX = Regex("(?is)<\\s*(think|thinking|reasoning|scratchpad)\\s*>.*?<\\s*/\\s*\\1\\s*>")

        /**
         * Deterministic, so "r1" always maps to "assistant-r1". This lets a later run detect an
         * already stored reply.
         */
        fun assistantMessageId(requestId: String): String = "assistant-$requestId"
        fun uniqueWorkName(requestId: String): String = "chat_request_$requestId"

        fun enqueue(context: Context, conversationId: String, requestId: String) {
            val request = OneTimeWorkRequest.Builder(ChatRequestWorker::class.java)
                .setInputData(
                    Data.Builder()
                        .putString(KEY_CONVERSATION_ID, conversationId)
                        .putString(KEY_REQUEST_ID, requestId)
                        .build()
                )
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 15, TimeUnit.SECONDS)
                .build()
            // KEEP leaves any unfinished work for the same request in place, so enqueueing twice
            // never starts a second watcher.
            WorkManager.getInstance(context).enqueueUniqueWork(
                uniqueWorkName(requestId),
                ExistingWorkPolicy.KEEP,
                request
            )
        }

        fun cancel(context: Context, requestId: String) {
            // Blank ids are ignored, since they would name a unique work shared by every blank
            // request.
            if (requestId.isNotBlank()) {
                WorkManager.getInstance(context).cancelUniqueWork(uniqueWorkName(requestId))
            }
        }

        /**
         * Re-enqueues a watcher for every conversation that still holds both a request id and a
         * status. Work already queued for the same request is kept.
         */
        fun recoverPending(context: Context) {
            val preferences = PreferencesManager(context.applicationContext)
            preferences.getChatConversations()
                .filter { it.requestId.isNotBlank() && it.requestStatus.isNotBlank() }
                .forEach { enqueue(context, it.id, it.requestId) }
        }

        /**
         * Clearing the sign bit makes the hash non-negative, and a zero result is raised to 1.
         */
        private fun notificationId(seed: String): Int =
            (seed.hashCode() and Int.MAX_VALUE).coerceAtLeast(1)
    }
}
