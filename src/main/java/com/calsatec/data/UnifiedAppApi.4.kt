package com.calsatec.data

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Each call runs its OnIo counterpart inside withContext(Dispatchers.IO), except the two
 * downloads, which make no dispatcher switch here.
 */
object UnifiedAppApi {

    suspend fun downloadVideoThumbnail(
        preferences: PreferencesManager,
        entry: RemoteVideoEntry,
        output: File
    ): Result<Unit> {
        // Goes through the same authorized download as downloadAsset, but with the entry's
        // thumbnailUrl.
        return downloadAuthorized(preferences, entry.thumbnailUrl, output)
    }

    suspend fun uploadLibraryAsset(
        preferences: PreferencesManager,
        file: File,
        mimeType: String,
        displayName: String?,
        category: String?
    ): Result<RemoteAsset> = withContext(Dispatchers.IO) {
        uploadLibraryAssetOnIo(preferences, file, mimeType, displayName, category)
    }

    suspend fun addTaskResultToLibrary(
        preferences: PreferencesManager,
        taskId: String,
        name: String?,
        category: String?
    ): Result<RemoteAsset> = withContext(Dispatchers.IO) {
        addTaskResultToLibraryOnIo(preferences, taskId, name, category)
    }

    suspend fun updateAsset(
        preferences: PreferencesManager,
        remoteId: String,
        name: String?,
        category: String?
    ): Result<Unit> = withContext(Dispatchers.IO) {
        updateAssetOnIo(preferences, remoteId, name, category)
    }

    suspend fun deleteAsset(preferences: PreferencesManager, remoteId: String): Result<Unit> = withContext(Dispatchers.IO) {
        deleteAssetOnIo(preferences, remoteId)
    }

    suspend fun downloadAsset(preferences: PreferencesManager, remoteId: String, output: File): Result<Unit> {
        return downloadAuthorized(preferences, "/api/v1/assets/$remoteId/content", output)
    }

    suspend fun restoreHistoryReferences(
        preferences: PreferencesManager,
        taskId: String,
        directory: File,
        onProgress: (String) -> Unit = {}
    ): List<HistoryReferenceFile> = withContext(Dispatchers.IO) {
        // Any onProgress call made inside this block runs on the IO dispatcher, so UI work needs
        // its own thread switch. The result is a plain List, not a Result.
        restoreHistoryReferencesOnIo(preferences, taskId, directory, onProgress)
    }

    suspend fun chatExportFiles(
        preferences: PreferencesManager,
        conversationId: String
    ): Result<List<ChatExportFile>> = withContext(Dispatchers.IO) {
        chatExportFilesOnIo(preferences, conversationId)
    }

    suspend fun exportChatFiles(
        preferences: PreferencesManager,
        conversationId: String,
        ids: List<String>,
        filename: String?,
        prefix: String?,
        names: Map<String, String>,
        manifest: Boolean
    ): Result<RemoteAsset> = withContext(Dispatchers.IO) {
        // Arguments are positional and preferences and conversationId come last here; filename and
        // prefix are both String?, so swapping them would still compile.
        exportChatFilesOnIo(ids, filename, prefix, names, manifest, preferences, conversationId)
    }

    suspend fun listTasks(
        preferences: PreferencesManager,
        websiteHistory: Boolean = false
    ): Result<RemoteTaskList> = withContext(Dispatchers.IO) {
        listTasksOnIo(preferences, websiteHistory)
    }

    suspend fun listConversations(
        preferences: PreferencesManager
    ): Result<List<RemoteConversation>> = withContext(Dispatchers.IO) {
        listConversationsOnIo(preferences)
    }

}
