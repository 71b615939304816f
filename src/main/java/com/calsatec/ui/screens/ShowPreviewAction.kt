/*
 * Opens a preview of an output version by storing an OutputPreview in shared state. The preview
 * needs a shot, so one is built from the version's id, name and local path and from the project's
 * default ratio and resolution.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import com.calsatec.model.EpisodeOutputVersion
import com.calsatec.model.StoryboardShot
import com.calsatec.model.VideoProject

internal class ShowPreviewAction(private val version: EpisodeOutputVersion, private val project: VideoProject, private val preview: MutableState<OutputPreview?>) : Function0<Unit> {
    override fun invoke() {
        preview.value = OutputPreview(
            version = version,
            shot = StoryboardShot(
                id = "episode_${version.id}",
                title = version.name,
                prompt = "短剧成片",
                ratio = project.defaultRatio,
                resolution = project.defaultResolution,
                localVideoPath = version.localPath
            )
        )
    }
}
