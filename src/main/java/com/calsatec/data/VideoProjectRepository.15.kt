package com.calsatec.data

import android.content.Context
import com.calsatec.model.DramaEpisode
import com.calsatec.model.EpisodeTimelineClip
import com.calsatec.model.EpisodeTransition
import com.calsatec.model.ShotSpeechLine
import com.calsatec.model.StoryboardShot
import com.calsatec.model.VideoWorkspace
import java.io.File
import java.util.UUID

class VideoProjectRepository(context: Context) {
    private val appContext = context.applicationContext

    @Synchronized
    fun deleteOutputVersion(projectId: String, episodeId: String, versionId: String): VideoWorkspace {
        val workspace = load()
        val project = workspace.projects.firstOrNull { it.id == projectId } ?: return workspace
        val episode = project.episodes.firstOrNull { it.id == episodeId } ?: return workspace
        val removed = episode.outputVersions.firstOrNull { it.id == versionId } ?: return workspace
        val remaining = episode.outputVersions.filterNot { it.id == versionId }
        // If the adopted version is deleted, the last remaining version becomes adopted. Otherwise
        // the current adoption stays only if its version still exists; if not, the final output
        // fields are cleared.
        val fallback = if (episode.adoptedOutputVersionId == versionId) {
            remaining.lastOrNull()
        } else {
            remaining.firstOrNull { it.id == episode.adoptedOutputVersionId }
        }
        return updateEpisode(projectId, episodeId) {
            it.copy(
                outputVersions = remaining,
                adoptedOutputVersionId = fallback?.id.orEmpty(),
                finalOutputPath = fallback?.localPath.orEmpty(),
                finalMp4PublicUrl = fallback?.remoteUrl.orEmpty(),
                subtitlePublicUrl = fallback?.subtitleUrl ?: if (remaining.isEmpty()) "" else it.subtitlePublicUrl,
                subtitlePath = fallback?.subtitlePath ?: if (remaining.isEmpty()) "" else it.subtitlePath
            )
        }.also {
            // Runs against the updated workspace, so the removed version's own entry no longer
            // counts as a reference to its files.
            deleteManagedVideoIfUnreferenced(removed.localPath, it)
            deleteManagedVideoIfUnreferenced(removed.subtitlePath, it)
        }
    }

    // Deletes the file only when nothing in the workspace still points at it and it lies inside
    // the app's files or cache directory.
    private fun deleteManagedVideoIfUnreferenced(path: String, workspace: VideoWorkspace) {
        if (path.isBlank()) return
        val referenced = workspace.batches.any { it.mergedVideoPath == path } ||
            workspace.projects.any { project ->
                project.referenceAssets.any { it.localPath == path } ||
                    project.episodes.any { episode ->
                        episode.finalOutputPath == path ||
                            episode.outputVersions.any { it.localPath == path || it.subtitlePath == path } ||
                            episode.subtitlePath == path ||
                            episode.bgmPath == path ||
                            episode.shots.any { shot ->
                                shot.storyboardImagePath == path ||
                                    shot.resultVideoPath == path ||
                                    shot.videoCandidates.any { candidate -> candidate.videoPath == path } ||
                                    shot.audioPath == path ||
                                    shot.speechLines.any { speech -> speech.audioPath == path } ||
                                    shot.soundEffectPath == path
                            } ||
                            episode.partOutputs.any { output -> output.localPath == path }
                    }
            }
        if (referenced) return
        // Errors from resolving or deleting the path are swallowed, so the workspace update still
        // stands.
        runCatching {
            val target = File(path).canonicalFile
            val managedRoots = listOf(appContext.filesDir.canonicalFile, appContext.cacheDir.canonicalFile)
            // The separator check keeps a sibling directory that merely shares the root's name
            // prefix from matching.
            if (managedRoots.any { root -> target.path == root.path || target.path.startsWith(root.path + File.separator) }) {
                if (target.isFile) target.delete()
            }
        }
    }

    internal fun removePromptToken(prompt: String, token: String): String {
        // The lookahead matches the token only before whitespace, end of text or listed
        // punctuation, and leaves that character in place. For example, "a @x b" with "@x" gives
        // "a b", but "@xy" is untouched.
        val boundary = "(?=\\s|$|[，。,.！？!?；;：:])"
        return prompt.replace(Regex(Regex.escape(token) + boundary), "")
            .replace(Regex("[ \\t]{2,}"), " ")
            .trim()
    }

    private fun normalizeShotOrder(shots: List<StoryboardShot>, now: Long): List<StoryboardShot> {
        // sortOrder is rewritten to the list position, 0..n-1.
        return shots.mapIndexed { index, shot -> shot.copy(sortOrder = index, updatedAt = now) }
    }

    private fun normalizeOutputTimeline(episode: DramaEpisode): List<EpisodeTimelineClip> {
        val shotIds = episode.shots.orEmpty().map { it.id }.filter { it.isNotBlank() }
        // Existing clips keep their order; clips for missing shots are dropped and only the first
        // clip per shot is kept.
        val existing = episode.outputTimeline.orEmpty()
            .filter { it.shotId in shotIds }
            .distinctBy { it.shotId }
            .map {
                it.copy(
                    id = it.id.orEmpty().ifBlank { UUID.randomUUID().toString() },
                    trimStartMs = it.trimStartMs.coerceAtLeast(0),
                    trimEndMs = it.trimEndMs.coerceAtLeast(0),
                    transition = when (it.transition.orEmpty()) {
                        "fade" -> "fade_black"
                        in EpisodeTransition.options -> it.transition
                        else -> "cut"
                    },
                    transitionDurationMs = it.transitionDurationMs.coerceIn(0, 2000)
                )
            }
        val existingIds = existing.map { it.shotId }.toSet()
        // Shots without a clip get a default clip at the end, in shot order.
        val appended = shotIds.filter { it !in existingIds }.map { EpisodeTimelineClip(id = UUID.randomUUID().toString(), shotId = it) }
        return existing + appended
    }
    private fun resetSpeechLinesForNewShot(lines: List<ShotSpeechLine>): List<ShotSpeechLine> {
        // Fresh ids and cleared audio keep copied lines from sharing the source shot's generated
        // audio.
        return lines.map { line ->
            line.copy(id = UUID.randomUUID().toString(), audioStartMs = -1L, audioEndMs = -1L, audioPath = "", status = "idle", error = "", createdAt = System.currentTimeMillis(), updatedAt = System.currentTimeMillis())
        }
    }

    private fun joinShotText(first: String, second: String): String {
        // Blank parts are dropped, so no stray newline appears.
        return listOf(first.trim(), second.trim())
            .filter { it.isNotBlank() }
            .joinToString("\n")
    }

}
