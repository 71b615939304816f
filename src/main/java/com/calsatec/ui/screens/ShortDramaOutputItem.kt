/*
 * Composes one row of an episode's list of output versions and connects the version's card to its
 * preview, adopt, share and delete actions. The row reads the version by index from the captured
 * list. It counts as adopted only when its id equals the episode's adopted output version id. The
 * preview and delete actions are given the screen's shared state holders, so any changes they make
 * show up on the screen.
 */
package com.calsatec.ui.screens

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.calsatec.data.VideoProjectRepository
import com.calsatec.model.DramaEpisode
import com.calsatec.model.EpisodeOutputVersion
import com.calsatec.model.VideoProject
import com.calsatec.model.VideoWorkspace
import kotlinx.coroutines.CoroutineScope

internal class ShortDramaOutputItem(
    private val items: List<EpisodeOutputVersion>,
    private val episode: DramaEpisode,
    private val deletingVersionIdState: MutableState<String?>,
    private val project: VideoProject,
    private val previewState: MutableState<EpisodeOutputVersion?>,
    private val repository: VideoProjectRepository,
    private val onWorkspaceChanged: (VideoWorkspace) -> Unit,
    private val scope: CoroutineScope,
    private val context: Context
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(p1: LazyItemScope, index: Int) {
        val version = items[index]
        val isAdopted = version.id == episode.adoptedOutputVersionId
        val preview = OutputVersionPreviewAction(version, project, previewState)
        val adopt = AdoptOutputVersionAction(repository, project, episode, version, onWorkspaceChanged)
        val share = SaveToGalleryAction(scope, context, version)
        // Only the delete action is kept across recompositions, and it is rebuilt when the state
        // holder or the version changes; the other actions are created anew on each recomposition.
        val delete = remember(deletingVersionIdState, version) {
            OutputVersionDeleteAction(version, deletingVersionIdState)
        }
        OutputVersionCard(version, isAdopted, preview, adopt, share, delete)
    }

}
