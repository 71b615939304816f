/*
 * Builds a callback that adds a dialogue line to a shot. Each call mints a line with a random UUID
 * id, sets text and subtitleText to the same placeholder string, and passes it to saveLine with
 * the captured shot, episode and repository.
 */
package com.calsatec.ui.screens

import com.calsatec.data.VideoProjectRepository
import com.calsatec.model.ShotSpeechLine
import com.calsatec.model.StoryboardShot
import com.calsatec.model.VideoProject
import com.calsatec.model.VideoWorkspace

import java.util.UUID

internal class AddNewLineAction(
    val shot: StoryboardShot,
    val onWorkspaceChanged: Function1<VideoWorkspace, Unit>,
    val repository: VideoProjectRepository,
    val project: VideoProject,
    val selectedEpisodeId: String
) : Function0<Unit> {
    override operator fun invoke() {
        // A fresh UUID on every call means repeated clicks never reuse a line id.
        val newline = ShotSpeechLine(UUID.randomUUID().toString())
        saveLine(
            onWorkspaceChanged,
            repository,
            project,
            selectedEpisodeId,
            shot,
            null,
            newline.copy(text = "新对白", subtitleText = "新对白"),
        )
    }
}
