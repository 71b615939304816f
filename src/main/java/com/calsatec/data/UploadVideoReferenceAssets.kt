/*
 * Uploads every valid video reference asset in parallel on the IO dispatcher, with the shared
 * semaphore capping how many run at once. awaitAll returns the upload results in the same order as
 * validAssets and throws if any upload fails.
 */
package com.calsatec.data

import com.calsatec.model.VideoReferenceAsset
import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

internal suspend fun CoroutineScope.uploadVideoReferenceAssets(
    validAssets: List<VideoReferenceAsset>,
    uploadSlots: Semaphore,
    preferences: PreferencesManager,
    completedCount: AtomicInteger,
    onLog: (String) -> Unit
): List<String> = validAssets.map { asset ->
    async(Dispatchers.IO) {
        // The semaphore limits how many uploads run at the same time
        uploadSlots.withPermit {
            UnifiedAppApi.uploadTemporaryAsset(
                preferences,
                File(asset.localPath),
                asset.mimeType,
                asset.name
            ).also {
                // Incrementing and logging under one lock keeps the progress lines in increasing
                // order even when uploads finish at the same time.
                synchronized(completedCount) {
                    val completed = completedCount.incrementAndGet()
                    onLog("正在上传参考素材 $completed/${validAssets.size}")
                }
            }
        }
    }
}.awaitAll()
