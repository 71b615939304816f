/*
 * Renders the sound-effect card for one shot, chosen by index from the list, and connects the
 * card's three callbacks to action objects. The pick callback gets the picker launcher and the
 * pending-shot-id state. The remove and rename callbacks get the workspace callback, repository,
 * project and episode.
 */
package com.calsatec.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.calsatec.data.VideoProjectRepository
import com.calsatec.model.DramaEpisode
import com.calsatec.model.StoryboardShot
import com.calsatec.model.VideoProject
import com.calsatec.model.VideoWorkspace

class ShotSoundEffectItem(
    private val items: List<StoryboardShot>,
    private val soundEffectPicker: ManagedActivityResultLauncher<String, Uri?>,
    private val pendingSoundEffectShotId: MutableState<String?>,
    private val onWorkspaceChanged: (VideoWorkspace) -> Unit,
    private val repository: VideoProjectRepository,
    private val project: VideoProject,
    private val episode: DramaEpisode,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // An index outside items throws IndexOutOfBoundsException before any card is drawn.
        val shot = items[index]
        // Each callback builds its action only when it fires and captures this item's shot, so no
        // action object is kept between calls.
        ShotSoundEffectCard(
            shot,
            { ShotSoundEffectPickAction(shot, soundEffectPicker, pendingSoundEffectShotId).invoke() },
            { ShotSoundEffectRemoveAction(onWorkspaceChanged, repository, project, episode, shot).invoke() },
            { newName -> ShotSoundEffectChangeAction(onWorkspaceChanged, repository, project, episode, shot).invoke(newName) },
        )
    }
}
