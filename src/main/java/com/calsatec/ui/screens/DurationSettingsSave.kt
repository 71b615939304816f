/*
 * Saves the duration chosen in the settings dialog. It asks the repository to rewrite one shot of
 * the episode with a ShotDurationUpdate built from the shared mode and seconds states. It passes
 * the workspace the repository returns to the caller, then hides the dialog.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import com.calsatec.data.VideoProjectRepository
import com.calsatec.model.StoryboardShot
import com.calsatec.model.VideoProject
import com.calsatec.model.VideoWorkspace

internal class DurationSettingsSave(
    private val onWorkspaceChanged: (VideoWorkspace) -> Unit,
    private val repository: VideoProjectRepository,
    private val project: VideoProject,
    private val episodeId: String,
    private val shot: StoryboardShot,
    private val modeState: MutableState<String>,
    private val secondsState: MutableState<Int>,
    private val showDurationSettings: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // The update reads the mode and seconds when the repository applies it, not when it is
        // constructed here.
        onWorkspaceChanged(
            repository.updateShot(
                project.id,
                episodeId,
                shot.id,
                ShotDurationUpdate(modeState, secondsState)
            )
        )
        showDurationSettings.value = false
    }
}
