package com.calsatec.data

import android.content.Context
import com.calsatec.model.DramaEpisode
import com.calsatec.model.StoryboardShot
import com.calsatec.model.VideoGenerationBatch
import com.calsatec.model.VideoProject
import com.calsatec.model.VideoWorkspace
import java.io.File
import java.security.MessageDigest

class VideoProjectRepository(private val appContext: Context) {
    private companion object {
        private val PROCESS_WORKSPACE_LOCK = Any()
    }

    private fun recoverLocalVideoResultsSafe(workspace: VideoWorkspace): VideoWorkspace {
        val videoDirectory = AccountStorage.directory(appContext, "video_projects")
        val knownPaths = workspace.projects
            .flatMap { project ->
                project.episodes.flatMap { episode ->
                    episode.shots.flatMap { shot -> listOf(shot.resultVideoPath) + shot.videoCandidates.map { it.videoPath } } +
                        episode.outputVersions.map { it.localPath } +
                        episode.partOutputs.map { it.localPath }
                }
            }
            .filter { it.isNotBlank() }
            .mapNotNull { path -> runCatching { File(path).canonicalPath }.getOrNull() }
            .toSet()
        // Only shot_*.mp4 files of at least 64 KB that have not been modified for 30 seconds are candidates.
        val recoverableFiles = (videoDirectory.listFiles() ?: emptyArray())
            .filter { file ->
                file.isFile &&
                    file.length() >= 64 * 1024L &&
                    System.currentTimeMillis() - file.lastModified() >= 30_000 &&
                    file.name.startsWith("shot_") &&
                    file.extension.equals("mp4", ignoreCase = true)
            }
            .mapNotNull { file ->
                val canonicalPath = runCatching { file.canonicalPath }.getOrNull() ?: return@mapNotNull null
                // Files already referenced by any shot, candidate, output version or part output
                // are skipped; canonical paths let different spellings of one file match.
                if (canonicalPath in knownPaths) return@mapNotNull null
                val shotName = file.name.removePrefix("shot_").removeSuffix(".mp4")
                // The shot key is the file name without its last "_" suffix.
                val shotKey = if (shotName.lastIndexOf('_') > 0) shotName.substringBeforeLast('_') else shotName
                Triple(canonicalPath, shotKey, file.lastModified())
            }
        if (recoverableFiles.isEmpty()) return workspace
        // The id hashes each orphan's shot key and modification time, so the same set of files in
        // the same listing order always gives the same project id.
        val projectId = "recovered_project_${sha256(recoverableFiles.joinToString("|") { "${it.second}:${it.third}" }).take(20)}"
        // Skip if that project already exists, so repeated recovery of an unchanged set adds no
        // duplicate project.
        if (workspace.projects.any { it.id == projectId }) return workspace
        val episodeId = "recovered_episode_${sha256(projectId).take(20)}"
        // Indexes are 1-based and follow the directory listing order.
        val shots = recoverableFiles.mapIndexed { index, (path, shotKey, updatedAt) ->
            StoryboardShot(
                id = "recovered_shot_${sha256(path).take(20)}",
                index = index + 1,
                title = "Recovered video ${index + 1}",
                prompt = "Recovered local video file",
                resultVideoPath = path,
                status = "completed",
                sourceShotKey = shotKey,
                taskId = "Recovered task",
                providerProgress = 1.0f,
                updatedAt = updatedAt
            )
        }
        // maxOf and minOf cannot throw here: the empty case returned earlier.
        val recoveredAt = shots.maxOf { it.updatedAt }
        val episode = DramaEpisode(
            id = episodeId,
            title = "Recovered videos",
            createdAt = shots.minOf { it.updatedAt },
            updatedAt = recoveredAt,
            shots = shots
        )
        val project = VideoProject(
            id = projectId,
            title = "Recovered video history",
            contentMode = "quick_video",
            createdAt = episode.createdAt,
            updatedAt = episode.updatedAt,
            episodes = listOf(episode)
        )
        // One completed batch per recovered shot; its id hashes project and shot ids, so it is
        // stable for the same files.
        val recoveredBatches = shots.map { shot ->
            VideoGenerationBatch(
                id = "recovered_batch_${sha256("$projectId|${shot.id}").take(20)}",
                projectId = projectId,
                episodeId = episodeId,
                title = "Recovered video task",
                shotIds = listOf(shot.id),
                status = "completed",
                submittedAt = shot.updatedAt,
                taskId = "Recovered task",
                resultUrlStatus = "Recovered from local video file",
                createdAt = shot.updatedAt,
                updatedAt = shot.updatedAt
            )
        }
        return workspace.copy(
            projects = workspace.projects + project,
            batches = workspace.batches + recoveredBatches
        )
    }

    /**
     * Lowercase hex, 64 characters; callers keep the first 20.
     */
    private fun sha256(value: String): String = MessageDigest.getInstance("SHA-256")
        .digest(value.toByteArray(Charsets.UTF_8))
        .joinToString("") { byte -> "%02x".format(byte) }

}
