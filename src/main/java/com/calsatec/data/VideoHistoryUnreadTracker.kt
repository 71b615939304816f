/*
 * Collects each completed shot of quick_video projects as a "projectId:shotId" key, so that
 * subtracting a set of known keys leaves only newly completed shots.
 */
package com.calsatec.data

import com.calsatec.model.VideoWorkspace

fun completedQuickVideoHistoryIds(workspace: VideoWorkspace): Set<String> =
    workspace.projects.asSequence()
        .filter { it.projectType == "quick_video" }
        .flatMap { project ->
            project.episodes.asSequence().flatMap { episode ->
                episode.shots.asSequence()
                    .filter { it.status == "completed" }
                    .map { shot -> "${project.id}:${shot.id}" }
            }
        }
        .toSet()

/**
 * Plain set difference: known {"p:1"} and completed {"p:1","p:2"} give {"p:2"}.
 */
fun newlyCompletedVideoHistoryIds(
    knownIds: Set<String>,
    completedIds: Set<String>
): Set<String> = completedIds - knownIds
