/*
 * Reads the project's work from WorkManager by its drama_project_ tag and reduces the entries that
 * have not finished to the set of batch IDs they carry.
 */
package com.calsatec.ui.screens

import androidx.work.WorkManager
import com.calsatec.model.VideoProject

/** 查询项目下尚未结束的后台任务所属的批次 ID，查询失败时返回空集合。 */
private class ActiveBatchIdsChecker(
    private val workManager: WorkManager,
    private val project: VideoProject,
) {
    suspend fun load(): Set<String> =
        runCatching {
            // get() waits on the WorkManager future. For each unfinished item, the first tag
            // starting with drama_batch_ gives the ID, so drama_batch_b7 becomes b7. Items without
            // such a tag are dropped.
            workManager
                .getWorkInfosByTag("drama_project_${project.id}")
                .get()
                .filter { workInfo -> !workInfo.state.isFinished }
                .mapNotNull { workInfo -> workInfo.tags.firstOrNull { tag -> tag.startsWith("drama_batch_") }?.removePrefix("drama_batch_") }
                .toSet()
        }.getOrDefault(emptySet())
}
