/*
 * Renders one part-output row of an episode as a swipe-to-delete wrapper around its output card.
 * Delete asks the repository to remove the part output under the given project and episode, then
 * hands the returned workspace to onWorkspaceChanged. Tapping a shot in the card stores it in
 * playingShot. The swipe action locks while an episode merge or a selected-batch merge runs.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.calsatec.data.VideoProjectRepository
import com.calsatec.model.DramaEpisode
import com.calsatec.model.VideoPartOutput
import com.calsatec.model.StoryboardShot
import com.calsatec.model.VideoProject
import com.calsatec.model.VideoWorkspace

// Row content for one part output of an episode in the short drama workspace list.
internal class EpisodeItemContent(
    private val items: List<Any?>,
    private val revealedDeleteItemKey: MutableState<String?>,
    private val isMergingEpisode: MutableState<Boolean>,
    private val isMergingSelectedBatches: MutableState<Boolean>,
    private val onWorkspaceChanged: (VideoWorkspace) -> Unit,
    private val repository: VideoProjectRepository,
    private val project: VideoProject,
    private val episode: DramaEpisode,
    private val playingShot: MutableState<StoryboardShot?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        // The item at this index must be a VideoPartOutput, or the cast throws.
        val output = items[index] as VideoPartOutput
        // The part_ prefix keeps part-output keys apart from batch_ keys in the revealed-key
        // state.
        SwipeRevealDeleteItem(
            key = "part_${output.id}",
            revealedKey = revealedDeleteItemKey.value,
            onRevealedKeyChange = remember(revealedDeleteItemKey) {
                { revealedKey: String? -> revealedDeleteItemKey.value = revealedKey }
            },
            actionEnabled = !isMergingEpisode.value && !isMergingSelectedBatches.value,
            onDelete = {
                onWorkspaceChanged(repository.deletePartOutput(project.id, episode.id, output.id))
            }) {
            EpisodeOutputWithHistoryCard(
                partOutput = output,
                project = project,
                onPlayShot = { shot -> playingShot.value = shot },
            )
        }
    }
}
