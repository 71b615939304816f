package com.calsatec.data

import android.content.Context
import android.util.AtomicFile
import android.util.Log
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.calsatec.model.DramaEpisode
import com.calsatec.model.StoryboardShot
import com.calsatec.model.VideoGenerationBatch
import com.calsatec.model.VideoProject
import com.calsatec.model.VideoWorkspace
import java.io.File
import java.io.RandomAccessFile
import java.util.UUID

class VideoProjectRepository(
    private val context: Context,
    private val gson: Gson = GsonBuilder().setPrettyPrinting().create(),
) {
    private val atomicFile = AtomicFile(File(context.filesDir, "video_workspace_v1.json"))
    private val lastGoodFile = File(context.filesDir, "video_workspace_v1.last-good.json")
    private val workspaceLockFile = File(context.filesDir, "video_workspace_v1.lock")

    // Reads, merges and writes under both the in-process lock and a file lock.
    @Synchronized
    fun save(workspace: VideoWorkspace) {
        // The companion lock is shared by every repository instance in the process, while
        // @Synchronized covers only this one. A second channel lock taken in the same JVM would
        // throw OverlappingFileLockException, so threads must queue here before taking the file
        // lock.
        synchronized(PROCESS_WORKSPACE_LOCK) {
            workspaceLockFile.parentFile?.mkdirs()
            // The file lock keeps other processes out for the whole read-merge-write cycle.
            RandomAccessFile(workspaceLockFile, "rw").use { raf ->
                raf.channel.lock().use {
                    // If the main file is missing or unreadable, the last-good copy is the merge
                    // base.
                    val onDisk = readWorkspaceFile(atomicFile.baseFile) ?: readWorkspaceFile(lastGoodFile)
                    writeWorkspaceLocked(mergeWorkspaceSnapshots(onDisk, workspace))
                }
            }
        }
    }

    private fun mergeWorkspaceSnapshots(onDisk: VideoWorkspace?, incoming: VideoWorkspace): VideoWorkspace {
        // Ids are unioned, so a project, batch, episode or shot left out of the incoming snapshot
        // is kept, not deleted.
        if (onDisk == null) return incoming

        val incomingProjects = incoming.projects.associateBy { it.id }
        val onDiskProjects = onDisk.projects.associateBy { it.id }
        val mergedProjects = (onDiskProjects.keys + incomingProjects.keys)
            .mapNotNull { id ->
                val old = onDiskProjects[id]
                val new = incomingProjects[id]
                when {
                    old == null -> new
                    new == null -> old
                    else -> mergeProjectSnapshots(old, new)
                }
            }
        val incomingBatches = incoming.batches.associateBy { it.id }
        val onDiskBatches = onDisk.batches.associateBy { it.id }
        val mergedBatches = (onDiskBatches.keys + incomingBatches.keys)
            .mapNotNull { id ->
                val old = onDiskBatches[id]
                val new = incomingBatches[id]
                when {
                    old == null -> new
                    new == null -> old
                    // On equal timestamps the incoming batch wins.
                    new.updatedAt >= old.updatedAt -> new
                    else -> old
                }
            }
        // All other workspace fields come from incoming. schemaVersion never goes down.
        return incoming.copy(
            schemaVersion = maxOf(onDisk.schemaVersion, incoming.schemaVersion),
            projects = mergedProjects,
            batches = mergedBatches,
        )
    }

    private fun mergeProjectSnapshots(onDisk: VideoProject, incoming: VideoProject): VideoProject {
        val onDiskEpisodes = onDisk.episodes.associateBy { it.id }
        val incomingEpisodes = incoming.episodes.associateBy { it.id }
        val mergedEpisodes = (onDiskEpisodes.keys + incomingEpisodes.keys)
            .mapNotNull { id ->
                val old = onDiskEpisodes[id]
                val new = incomingEpisodes[id]
                when {
                    old == null -> new
                    new == null -> old
                    else -> mergeEpisodeSnapshots(old, new)
                }
            }
        // The newer project supplies the scalar fields, with a tie going to incoming. Child lists
        // are merged by id either way.
        return (if (incoming.updatedAt >= onDisk.updatedAt) incoming else onDisk).copy(
            characters = mergeById(onDisk.characters, incoming.characters) { it.id },
            referenceAssets = mergeById(onDisk.referenceAssets, incoming.referenceAssets) { it.id },
            projectAssets = mergeById(onDisk.projectAssets, incoming.projectAssets) { it.id },
            episodes = mergedEpisodes,
        )
    }

    private fun mergeEpisodeSnapshots(onDisk: DramaEpisode, incoming: DramaEpisode): DramaEpisode {
        val onDiskShots = onDisk.shots.associateBy { it.id }
        val incomingShots = incoming.shots.associateBy { it.id }
        val mergedShots = (onDiskShots.keys + incomingShots.keys)
            .mapNotNull { id ->
                val old = onDiskShots[id]
                val new = incomingShots[id]
                when {
                    old == null -> new
                    new == null -> old
                    new.updatedAt >= old.updatedAt -> new
                    else -> old
                }
            }
        return (if (incoming.updatedAt >= onDisk.updatedAt) incoming else onDisk).copy(
            shots = mergedShots,
            partOutputs = mergeById(onDisk.partOutputs, incoming.partOutputs) { it.id },
            outputVersions = mergeById(onDisk.outputVersions, incoming.outputVersions) { it.id },
        )
    }

    // Entries from the incoming list replace on-disk entries with the same id.
    private fun <T> mergeById(onDisk: List<T>, incoming: List<T>, idOf: (T) -> String): List<T> {
        // Insertion order is kept. With onDisk [a,b] and incoming [b',c], the result is [a,b',c]:
        // a replaced entry stays in its old slot and new ids are appended.
        val merged = linkedMapOf<String, T>()
        onDisk.forEach { merged[idOf(it)] = it }
        incoming.forEach { merged[idOf(it)] = it }
        return merged.values.toList()
    }

    private fun writeWorkspaceLocked(workspace: VideoWorkspace, allowEmpty: Boolean = false) {
        val normalized = normalizeWorkspace(workspace)
        // An empty snapshot may not replace a stored non-empty one unless allowEmpty is set.
        if (!allowEmpty && normalized.projects.isEmpty() && normalized.batches.isEmpty()) {
            val current = readWorkspaceFile(atomicFile.baseFile) ?: readWorkspaceFile(lastGoodFile)
            if (current != null && (current.projects.isNotEmpty() || current.batches.isNotEmpty())) {
                Log.w("HuiyuAssetTrace", "refusing to overwrite non-empty video workspace with an empty snapshot")
                return
            }
        }
        val output = atomicFile.startWrite()
        try {
            val json = gson.toJson(normalized)
            output.write(json.toByteArray(Charsets.UTF_8))
            output.flush()
            atomicFile.finishWrite(output)
            // This is best effort. The main file is already committed, so a failed backup copy is
            // ignored.
            runCatching { atomicFile.baseFile.copyTo(lastGoodFile, overwrite = true) }
        } catch (error: Exception) {
            // This drops the partial write and leaves the previous file in place.
            atomicFile.failWrite(output)
            throw error
        }
    }

    @Synchronized
    fun createProject(title: String, projectType: String = "drama"): VideoProject {
        val now = System.currentTimeMillis()
        val episode = DramaEpisode(
            id = UUID.randomUUID().toString(),
            title = "第1集",
            createdAt = now,
            updatedAt = now,
        )
        val project = VideoProject(
            id = UUID.randomUUID().toString(),
            projectType = projectType,
            title = title.trim().ifBlank { if (projectType == "quick_video") "视频生成" else "未命名短剧" },
            episodes = listOf(episode),
            createdAt = now,
            updatedAt = now,
        )
        val ws = load()
        // New projects go first in the list.
        val ws2 = ws.copy(projects = listOf(project) + ws.projects)
        save(ws2)
        return project
    }

    @Synchronized
    fun upsertProject(project: VideoProject): VideoWorkspace {
        val ws = load()
        // Stamping now makes this copy win the updatedAt comparison against the on-disk one.
        val updated = project.copy(updatedAt = System.currentTimeMillis())
        val projects = if (ws.projects.any { it.id == project.id }) {
            ws.projects.map { if (it.id == project.id) updated else it }
        } else {
            listOf(updated) + ws.projects
        }
        // This returns the pre-merge snapshot, not the merged result written to disk.
        return ws.copy(projects = projects).also { save(it) }
    }

    companion object {
        private val PROCESS_WORKSPACE_LOCK = Any()
    }
}
