package com.calsatec.data

import com.calsatec.model.VideoWorkspace
import java.io.File
import java.io.RandomAccessFile

class VideoProjectRepository(private val workspaceLockFile: File) {
    companion object {
        private val PROCESS_WORKSPACE_LOCK = Any()
    }

    // 删除作品：在进程内锁和工作区文件锁中写回去掉该作品及其批次的工作区，
    // 释放锁后再清理不再被引用的本地文件。
    @Synchronized fun deleteProject(projectId: String): VideoWorkspace {
        val workspace = load()
        // An unknown project id returns the workspace unchanged, with nothing written.
        val project = workspace.projects.firstOrNull { it.id == projectId } ?: return workspace
        val projectBatches = workspace.batches.filter { it.projectId == projectId }
        val candidatePaths = buildList {
            project.referenceAssets.forEach { add(it.localPath) }
            project.episodes.forEach { episode ->
                add(episode.finalOutputPath)
                episode.outputVersions.forEach { add(it.localPath) }
                episode.outputVersions.forEach { add(it.subtitlePath) }
                add(episode.subtitlePath)
                add(episode.bgmPath)
                episode.shots.forEach { add(it.storyboardImagePath) }
                episode.shots.forEach { add(it.resultVideoPath) }
                episode.shots.flatMap { it.videoCandidates }.forEach { candidate -> add(candidate.videoPath) }
                episode.shots.forEach { add(it.audioPath) }
                episode.shots.flatMap { it.speechLines }.forEach { line -> add(line.audioPath) }
                episode.shots.forEach { add(it.soundEffectPath) }
                episode.partOutputs.forEach { add(it.localPath) }
            }
            projectBatches.forEach { add(it.mergedVideoPath) }
        }.filter { it.isNotBlank() }.distinct()
        val nextWorkspace = workspace.copy(
            projects = workspace.projects.filterNot { it.id == projectId },
            batches = workspace.batches.filterNot { it.projectId == projectId },
        )
        // @Synchronized only guards this instance. The companion lock serializes every instance in
        // the process, and the file lock guards against other processes sharing the lock file.
        synchronized(PROCESS_WORKSPACE_LOCK) {
            workspaceLockFile.parentFile?.mkdirs()
            RandomAccessFile(workspaceLockFile, "rw").use { lockFile ->
                lockFile.channel.lock().use {
                    // Removing the last project leaves an empty project list, which this write
                    // must accept.
                    writeWorkspaceLocked(nextWorkspace, allowEmpty = true)
                }
            }
        }
        // Files are removed only after the new workspace is written, so a failed write deletes
        // nothing. Each path is checked against the remaining workspace, so files still used
        // elsewhere stay.
        candidatePaths.forEach { deleteManagedVideoIfUnreferenced(it, nextWorkspace) }
        return nextWorkspace
    }

    // 删除单个角色时同步清理角色和镜头引用，只删除不再被其他角色引用的参考资产文件，
    // 候选视频文件保持不动。
    @Synchronized fun deleteCharacter(projectId: String, characterId: String): VideoWorkspace {
        val workspace = load()
        val project = workspace.projects.firstOrNull { it.id == projectId } ?: return workspace
        val target = project.characters.firstOrNull { it.id == characterId } ?: return workspace
        val remaining = project.characters.filterNot { it.id == characterId }
        val stillReferenced = remaining.flatMap { it.referenceAssetIds.orEmpty() }.toSet()
        // Assets shared with another character are kept. For example, if the target has {a, b} and
        // the others have {b}, only a is deletable.
        val deletableReferenceIds = target.referenceAssetIds.orEmpty().filterNot { it in stillReferenced }.toSet()
        val deletableAssets = project.referenceAssets.filter { it.id in deletableReferenceIds }
        val deletableAssetPaths = deletableAssets.map { it.localPath }
        val updatedAssets = project.referenceAssets.filterNot { it.id in deletableReferenceIds }
        val updatedProjectAssets = project.projectAssets.map {
            // Project assets stay and only lose this character id.
            it.copy(applicableCharacterIds = it.applicableCharacterIds.filterNot { id -> id == characterId })
        }
        val updatedEpisodes = project.episodes.map { episode ->
            episode.copy(shots = episode.shots.map { shot ->
                shot.copy(
                    characterIds = shot.characterIds.orEmpty().filterNot { it == characterId },
                    referenceAssetIds = shot.referenceAssetIds.orEmpty().filterNot { it in deletableReferenceIds },
                )
            })
        }
        val updatedProject = project.copy(
            characters = remaining,
            referenceAssets = updatedAssets,
            projectAssets = updatedProjectAssets,
            episodes = updatedEpisodes,
        )
        val updatedWorkspace = workspace.copy(projects = workspace.projects.map {
            if (it.id == projectId) updatedProject else it
        })
        save(updatedWorkspace)
        // Runs after save, so files are kept if saving throws.
        deletableAssetPaths.forEach { deleteManagedVideoIfUnreferenced(it, updatedWorkspace) }
        return updatedWorkspace
    }

}
