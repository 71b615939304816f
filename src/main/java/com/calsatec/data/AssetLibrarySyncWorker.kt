/*
 * Runs as a background job that reconciles the local asset library with the account's server copy.
 * It first sends queued remote deletions, then uploads new local assets and pushes edited names or
 * categories, then downloads or refreshes what the server lists and saves the merged library. Each
 * step reloads the store right before saving, so local edits made during a network call are kept
 * rather than overwritten. Any thrown error ends the run with a retry until the attempt limit is
 * reached. enqueue schedules the job as unique work that needs a network connection.
 */
package com.calsatec.data

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.io.File
import java.util.UUID
import java.util.concurrent.TimeUnit

class AssetLibrarySyncWorker(
    appContext: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(appContext, workerParams) {
    override suspend fun doWork(): Result {
        val preferences = PreferencesManager(applicationContext)
        // Without an account session there is nothing to sync, so the run reports success instead
        // of retrying.
        if (preferences.getAppAccountSession() == null) return Result.success()
        return try {
            syncDeletes(preferences)
            val changed = syncLocalChanges(preferences)
            mergeRemote(preferences)
            // Only a metadata push sets changed; new uploads alone do not enqueue
            // AccountDataSyncWorker.
            if (changed) AccountDataSyncWorker.enqueue(applicationContext)
            Result.success()
        } catch (_: Throwable) {
            // runAttemptCount starts at 0, so runs with counts 0 to 7 ask for a retry and the run
            // with count 8 fails for good.
            if (runAttemptCount < MAX_RETRIES) Result.retry() else Result.failure()
        }
    }

    private suspend fun syncDeletes(preferences: PreferencesManager) {
        // A failed delete throws out of forEach, which leaves that id and the rest queued for the
        // next run.
        val ids = AssetLibraryStore.load(applicationContext).pendingRemoteDeletes
        ids.forEach { id ->
            UnifiedAppApi.deleteAsset(preferences, id).getOrThrow()
            // The store is reloaded for each id so that changes saved meanwhile survive; only the
            // deleted id is removed from the queue.
            val latest = AssetLibraryStore.load(applicationContext)
            AssetLibraryStore.save(applicationContext, latest.copy(pendingRemoteDeletes = latest.pendingRemoteDeletes - id))
        }
    }

    private suspend fun syncLocalChanges(preferences: PreferencesManager): Boolean {
        var metadataChanged = false
        val snapshot = AssetLibraryStore.load(applicationContext)
        snapshot.assets.forEach { asset ->
            val file = File(asset.path)
            // Missing or empty files are skipped and stay unsynced until a later run finds them.
            if (!file.isFile || file.length() <= 0L) return@forEach
            val update = when {
                asset.remoteId.isBlank() -> {
                    // Assets with a sourceTaskId go through addTaskResultToLibrary instead of a
                    // file upload.
                    val remote = if (asset.sourceTaskId.isNotBlank()) {
                        UnifiedAppApi.addTaskResultToLibrary(preferences, asset.sourceTaskId, asset.name, asset.category).getOrThrow()
                    } else {
                        UnifiedAppApi.uploadLibraryAsset(preferences, file, asset.mimeType, asset.name, asset.category).getOrThrow()
                    }
                    asset.copy(remoteId = remote.id, syncState = "synced", sourceTaskId = remote.sourceTaskId)
                }
                // Only assets that already have a remoteId reach this branch.
                asset.syncState == "pending_metadata" -> {
                    UnifiedAppApi.updateAsset(preferences, asset.remoteId, asset.name, asset.category).getOrThrow()
                    metadataChanged = true
                    asset.copy(syncState = "synced")
                }
                else -> null
            }
            // A null update means there is nothing to push for this asset.
            update?.let { replaceAsset(asset, it) }
        }
        return metadataChanged
    }

    private suspend fun mergeRemote(preferences: PreferencesManager) {
        val remoteAssets = UnifiedAppApi.listAssets(preferences).getOrThrow()
        val snapshot = AssetLibraryStore.load(applicationContext)
        val remoteById = remoteAssets.associateBy { it.id }
        // Synced assets whose remoteId is absent from the server list count as deleted remotely.
        // Pending ones are kept so their local changes can still be sent.
        val merged = snapshot.assets
            .filterNot { it.remoteId.isNotBlank() && it.syncState == "synced" && it.remoteId !in remoteById }
            .toMutableList()
        snapshot.assets.filter { it.remoteId.isNotBlank() && it.syncState == "synced" && it.remoteId !in remoteById }
            .forEach { runCatching { File(it.path).delete() } }
        remoteAssets.forEach { remote ->
            val index = merged.indexOfFirst { it.remoteId == remote.id }
            if (index >= 0) {
                val existing = merged[index]
                // Local entries that are not synced keep their own fields instead of the server's.
                if (existing.syncState == "synced") {
                    merged[index] = existing.copy(
                        name = remote.name,
                        category = remote.category,
                        mimeType = remote.mediaType,
                        size = remote.sizeBytes.takeIf { it > 0L } ?: existing.size,
                        addedAt = remote.createdAtMillis.takeIf { it > 0L } ?: existing.addedAt,
                        sourceTaskId = remote.sourceTaskId
                    )
                }
                return@forEach
            }
            val extension = extensionFor(remote.name, remote.mediaType)
            val cacheDir = AccountStorage.directory(applicationContext, "asset_library/remote")
            val file = File(cacheDir, "${remote.id}$extension")
            // On failure the partial file is deleted and the error is rethrown, so the run ends
            // and retries.
            UnifiedAppApi.downloadAsset(preferences, remote.id, file).onFailure { error ->
                file.delete()
                throw error
            }
            merged += LibraryAsset(
                id = UUID.randomUUID().toString(),
                name = remote.name,
                category = remote.category,
                path = file.absolutePath,
                mimeType = remote.mediaType,
                size = file.length(),
                addedAt = remote.createdAtMillis.takeIf { it > 0L } ?: System.currentTimeMillis(),
                remoteId = remote.id,
                syncState = "synced",
                sourceTaskId = remote.sourceTaskId
            )
        }
        // This reload picks up edits, additions and removals saved while the network calls ran.
        val latest = AssetLibraryStore.load(applicationContext)
        // Assets changed locally while syncing keep their latest local state.
        val pendingIds = latest.assets
            .filter { it.syncState != "synced" }
            .mapTo(mutableSetOf()) { it.id }
        // Assets removed locally while syncing stay removed.
        val snapshotIds = snapshot.assets.mapTo(mutableSetOf()) { it.id }
        val latestIds = latest.assets.mapTo(mutableSetOf()) { it.id }
        val finalAssets = (
                merged.filter {
                    // For example, an asset present in snapshot but missing from latest was
                    // removed locally and is excluded, while a new download whose id is in neither
                    // set is kept.
                    it.id !in pendingIds && it.remoteId !in latest.pendingRemoteDeletes &&
                        (it.id !in snapshotIds || it.id in latestIds)
                } +
                latest.assets.filter { it.id in pendingIds }
            ).distinctBy { it.remoteId.ifBlank { "local:${it.id}" } }
            .sortedByDescending { it.addedAt }
        // The fixed first entry always comes first; blank names are dropped and duplicates keep
        // their first position.
        val categories = (listOf("默认") + latest.categories + finalAssets.map { it.category }).filter { it.isNotBlank() }.distinct()
        AssetLibraryStore.save(applicationContext, latest.copy(assets = finalAssets, categories = categories))
    }

    private fun replaceAsset(original: LibraryAsset, updated: LibraryAsset) {
        val latest = AssetLibraryStore.load(applicationContext)
        // The asset was removed locally meanwhile, so the result is dropped and a newly created
        // remote copy is queued for deletion.
        if (latest.assets.none { it.id == updated.id }) {
            // Only a remote copy created by this run is queued for deletion; a copy that existed
            // before is left alone.
            if (original.remoteId.isBlank() && updated.remoteId.isNotBlank()) {
                AssetLibraryStore.save(applicationContext, latest.copy(pendingRemoteDeletes = latest.pendingRemoteDeletes + updated.remoteId))
            }
            return
        }
        val assets = latest.assets.map { asset ->
            if (asset.id == updated.id) {
                // Name or category edited meanwhile: keep the edit and push it on the next run.
                if (asset.name != original.name || asset.category != original.category) {
                    asset.copy(
                        remoteId = updated.remoteId,
                        syncState = "pending_metadata",
                        sourceTaskId = updated.sourceTaskId
                    )
                } else {
                    updated
                }
            } else {
                asset
            }
        }
        AssetLibraryStore.save(applicationContext, latest.copy(assets = assets))
    }

    private fun extensionFor(name: String, mimeType: String): String {
        // The extension comes from the text after the last dot in the name, capped at 10
        // characters, so "clip.tar.gz" gives ".gz". Without one, the MIME type decides and unknown
        // types get ".bin".
        val fromName = File(name).extension.take(10)
        if (fromName.isNotBlank()) return ".$fromName"
        return when (mimeType.lowercase()) {
            "image/png" -> ".png"
            "image/webp" -> ".webp"
            "image/gif" -> ".gif"
            "video/mp4" -> ".mp4"
            "video/quicktime" -> ".mov"
            "video/webm" -> ".webm"
            "audio/mpeg" -> ".mp3"
            "audio/wav" -> ".wav"
            "application/pdf" -> ".pdf"
            else -> ".bin"
        }
    }

    companion object {
        private const val UNIQUE_WORK = "account_asset_library_sync"
        private const val MAX_RETRIES = 8

        fun enqueue(context: Context) {
            val request = OneTimeWorkRequest.Builder(AssetLibrarySyncWorker::class.java)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 15L, TimeUnit.SECONDS)
                .build()
            WorkManager.getInstance(context.applicationContext).enqueueUniqueWork(
                UNIQUE_WORK,
                ExistingWorkPolicy.APPEND_OR_REPLACE,
                request
            )
        }
    }
}
