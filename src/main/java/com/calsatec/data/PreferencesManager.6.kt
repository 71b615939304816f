package com.calsatec.data

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.calsatec.model.ImageGenerationTask
import com.calsatec.model.ImageReverseTask
import com.calsatec.model.ImageReverseTaskStatus
import java.io.File

class PreferencesManager(context: Context) {

    private val context = context.applicationContext
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val gson = Gson()

    companion object {
        private const val PREFS_NAME = "huiyu_ai_prefs"
        private val imageGenerationTasksLock = Any()
        private val videoHistoryLock = Any()
    }

    @Synchronized
    fun updateImageGenerationTask(taskId: String, transform: (ImageGenerationTask) -> ImageGenerationTask): ImageGenerationTask? = synchronized(imageGenerationTasksLock) {
        var changed = false
        var updated: ImageGenerationTask? = null
        val tasks = getImageGenerationTasks().map { task ->
            if (task.id != taskId) return@map task
            val next = transform(task)
            // An unchanged task keeps its timestamp and is not persisted again.
            if (next == task) return@map task.also { updated = it }
            changed = true
            next.copy(updatedAt = System.currentTimeMillis()).also { updated = it }
        }
        if (changed) saveImageGenerationTasks(tasks)
        updated
    }

    @Synchronized
    fun deleteImageGenerationTask(taskId: String) = synchronized(imageGenerationTasksLock) {
        val tasks = getImageGenerationTasks().filterNot { it.id == taskId }
        saveImageGenerationTasks(tasks)
    }

    @Synchronized
    fun getImageReverseTasks(): List<ImageReverseTask> {
        val raw = prefs.getString(accountStorageKey("image_reverse_tasks"), null)
            ?: return emptyList()
        return runCatching {
            val type = object : TypeToken<List<ImageReverseTask>>() {}.type
            val parsed: List<ImageReverseTask> = gson.fromJson(raw, type) ?: emptyList()
            parsed
                .map { task -> ImageReverseFailure.normalizePersistedTask(task) }
                .filter { it.id.isNotBlank() }
                .sortedByDescending { it.updatedAt }
        }.getOrDefault(emptyList())
    }

    @Synchronized
    fun saveImageReverseTasks(tasks: List<ImageReverseTask>) {
        val activeTasks = tasks.filter {
            it.status == ImageReverseTaskStatus.QUEUED || it.status == ImageReverseTaskStatus.RUNNING
        }
        // Active tasks are always kept; only the newest finished ones are retained.
        val finishedTasks = tasks
            .filterNot { it in activeTasks }
            .sortedByDescending { it.updatedAt }
            .take(30)
        prefs.edit()
            .putString(
                accountStorageKey("image_reverse_tasks"),
                gson.toJson((activeTasks + finishedTasks).distinctBy { it.id })
            )
            .apply()
    }

    @Synchronized
    fun upsertImageReverseTask(task: ImageReverseTask) {
        saveImageReverseTasks(listOf(task) + getImageReverseTasks().filterNot { it.id == task.id })
    }

    @Synchronized
    fun updateImageReverseTask(taskId: String, transform: (ImageReverseTask) -> ImageReverseTask): ImageReverseTask? {
        var updated: ImageReverseTask? = null
        val tasks = getImageReverseTasks().map { task ->
            if (task.id != taskId) {
                return@map task
            }
            transform(task).copy(updatedAt = System.currentTimeMillis()).also { updated = it }
        }
        if (updated != null) {
            saveImageReverseTasks(tasks)
        }
        return updated
    }

    @Synchronized
    fun deleteImageReverseTask(taskId: String) {
        saveImageReverseTasks(getImageReverseTasks().filterNot { it.id == taskId })
    }

    fun setImageHistoryUnread(unread: Boolean) {
        prefs.edit().putBoolean(accountStorageKey("image_history_unread"), unread).apply()
    }

    fun hasImageHistoryUnread(): Boolean =
        prefs.getBoolean(accountStorageKey("image_history_unread"), false)

    fun setVideoHistoryUnread(unread: Boolean) = synchronized(videoHistoryLock) {
        prefs.edit().putBoolean(accountStorageKey("video_history_unread"), unread).commit()
        Unit
    }

    fun hasVideoHistoryUnread(): Boolean = synchronized(videoHistoryLock) {
        prefs.getBoolean(accountStorageKey("video_history_unread"), false)
    }

    fun getLastVideoLibraryTarget(): Pair<String, String>? {
        val seriesId = prefs.getString(accountStorageKey("video_library_last_series"), null).orEmpty()
        val episodeId = prefs.getString(accountStorageKey("video_library_last_episode"), null).orEmpty()
        return if (seriesId.isNotBlank() && episodeId.isNotBlank()) {
            seriesId to episodeId
        } else null
    }

    fun saveLastVideoLibraryTarget(seriesId: String, episodeId: String) {
        prefs.edit()
            .putString(accountStorageKey("video_library_last_series"), seriesId)
            .putString(accountStorageKey("video_library_last_episode"), episodeId)
            .apply()
    }

    fun hideServerTask(taskId: String) {
        val id = taskId.removePrefix("huiyu-task:").trim()
        if (id.isBlank()) return
        val key = accountStorageKey("hidden_server_tasks")
        prefs.edit()
            .putStringSet(key, prefs.getStringSet(key, emptySet()).orEmpty() + id)
            .apply()
    }

    fun isServerTaskHidden(taskId: String): Boolean {
        val id = taskId.removePrefix("huiyu-task:").trim()
        if (id.isBlank()) return false
        return id in prefs.getStringSet(accountStorageKey("hidden_server_tasks"), emptySet()).orEmpty()
    }

    fun markServerTaskDeletionPending(taskId: String) {
        val id = taskId.removePrefix("huiyu-task:").trim()
        if (id.isBlank()) return
        val key = accountStorageKey("pending_server_task_deletions")
        prefs.edit()
            .putStringSet(key, prefs.getStringSet(key, emptySet()).orEmpty() + id)
            .apply()
    }

    fun getPendingServerTaskDeletions(): Set<String> =
        prefs.getStringSet(accountStorageKey("pending_server_task_deletions"), emptySet())
            .orEmpty()
            .toSet()

    fun clearServerTaskDeletionPending(taskId: String) {
        val id = taskId.removePrefix("huiyu-task:").trim()
        if (id.isBlank()) return
        val key = accountStorageKey("pending_server_task_deletions")
        prefs.edit()
            .putStringSet(key, prefs.getStringSet(key, emptySet()).orEmpty() - id)
            .apply()
    }

    fun hasInitializedVideoHistoryTracking(): Boolean = synchronized(videoHistoryLock) {
        prefs.getBoolean(accountStorageKey("video_history_tracking_initialized"), false)
    }

    fun getKnownVideoHistoryIds(): Set<String> = synchronized(videoHistoryLock) {
        prefs.getStringSet(accountStorageKey("known_video_history_ids"), emptySet())
            .orEmpty()
            .toSet()
    }

    fun saveKnownVideoHistoryIds(ids: Set<String>) {
        synchronized(videoHistoryLock) {
            prefs.edit()
                .putStringSet(accountStorageKey("known_video_history_ids"), ids)
                .putBoolean(accountStorageKey("video_history_tracking_initialized"), true)
                .commit()
        }
    }

    fun observeCompletedVideoHistoryIds(completedIds: Set<String>): Boolean = synchronized(videoHistoryLock) {
        val knownKey = accountStorageKey("known_video_history_ids")
        val initializedKey = accountStorageKey("video_history_tracking_initialized")
        val unreadKey = accountStorageKey("video_history_unread")
        val initialized = prefs.getBoolean(initializedKey, false)
        val knownIds = prefs.getStringSet(knownKey, emptySet()).orEmpty().toSet()
        val hasNewCompletion = initialized &&
            newlyCompletedVideoHistoryIds(knownIds, completedIds).isNotEmpty()
        val unread = prefs.getBoolean(unreadKey, false) || hasNewCompletion
        prefs.edit()
            .putStringSet(knownKey, knownIds + completedIds)
            .putBoolean(initializedKey, true)
            .putBoolean(unreadKey, unread)
            .commit()
        unread
    }

    fun markVideoHistoryRead(completedIds: Set<String>): Boolean = synchronized(videoHistoryLock) {
        val knownKey = accountStorageKey("known_video_history_ids")
        val knownIds = prefs.getStringSet(knownKey, emptySet()).orEmpty().toSet()
        prefs.edit()
            .putStringSet(knownKey, knownIds + completedIds)
            .putBoolean(accountStorageKey("video_history_tracking_initialized"), true)
            .putBoolean(accountStorageKey("video_history_unread"), false)
            .commit()
    }

    fun saveImageReferenceDraftPaths(paths: List<String>) {
        prefs.edit().putString(
            "image_reference_draft_paths",
            gson.toJson(paths.distinct().take(9))
        ).apply()
    }

    // Only paths that still point to existing files are returned.
    fun getImageReferenceDraftPaths(): List<String> {
        val raw = prefs.getString("image_reference_draft_paths", null) ?: return emptyList()
        return runCatching {
            val type = object : TypeToken<List<String>>() {}.type
            val parsed: List<String> = gson.fromJson<List<String>>(raw, type).orEmpty()
            parsed.filter { it.isNotBlank() && File(it).isFile }.distinct().take(9)
        }.getOrDefault(emptyList())
    }

    fun clearImageReferenceDraftPaths() {
        prefs.edit()
            .remove("image_reference_draft_paths")
            .remove("image_reference_draft_names")
            .apply()
        File(context.filesDir, "image_reference_drafts").deleteRecursively()
    }

    fun saveImageReferenceDraftNames(names: Map<String, String>) {
        prefs.edit().putString("image_reference_draft_names", gson.toJson(names.filter { (path, name) ->
            path.isNotBlank() && name.isNotBlank()
        })).apply()
    }

    fun getImageReferenceDraftNames(): Map<String, String> {
        val raw = prefs.getString("image_reference_draft_names", null) ?: return emptyMap()
        return runCatching {
            val type = object : TypeToken<Map<String, String>>() {}.type
            val parsed: Map<String, String> = gson.fromJson<Map<String, String>>(raw, type).orEmpty()
            parsed.filter { (path, name) -> path.isNotBlank() && name.isNotBlank() }
        }.getOrDefault(emptyMap())
    }

    fun saveAiAvatarPath(path: String?) {
        prefs.edit().putString("ai_avatar_path", path).apply()
    }

    fun getAiAvatarPath(): String? = prefs.getString("ai_avatar_path", null)

    fun saveUserAvatarPath(path: String?) {
        prefs.edit().putString("user_avatar_path", path).apply()
    }

    fun getUserAvatarPath(): String? = prefs.getString("user_avatar_path", null)

    fun saveChatHistory(json: String) {
        prefs.edit().putString(accountStorageKey("chat_history_v2"), json).apply()
    }

    fun getChatHistory(): String? = prefs.getString(accountStorageKey("chat_history_v2"), null)

}
