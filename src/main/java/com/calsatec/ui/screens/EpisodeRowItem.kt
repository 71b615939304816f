/*
 * Draws one horizontally scrolling row for a single episode of a project. The row's items come
 * from episodeItems, which gets every value captured at construction. Selection changes, workspace
 * updates and the episode marked for deletion all travel through the callbacks and the shared
 * deletingEpisode state, not through fields of this class.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import com.calsatec.data.VideoProjectRepository
import com.calsatec.model.DramaEpisode
import com.calsatec.model.VideoProject
import com.calsatec.model.VideoWorkspace

internal class EpisodeRowItem(
    private val project: VideoProject,
    private val episode: DramaEpisode,
    private val selectedEpisodeId: String,
    private val onEpisodeSelected: (String) -> Unit,
    private val repository: VideoProjectRepository,
    private val onWorkspaceChanged: (VideoWorkspace) -> Unit,
    private val deletingEpisode: MutableState<DramaEpisode?>,
) {
    /**
     * Each call builds the row from the constructor values, so a recomposition with a fresh
     * instance picks up the new selection.
     */
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // LazyRow composes only the items in view and scrolls sideways, with a 7dp gap between
        // neighbours.
        LazyRow(horizontalArrangement = Arrangement.spacedBy(7.dp)) {
            episodeItems(
                project = project,
                episode = episode,
                selectedEpisodeId = selectedEpisodeId,
                onEpisodeSelected = onEpisodeSelected,
                repository = repository,
                onWorkspaceChanged = onWorkspaceChanged,
                deletingEpisode = deletingEpisode
            )
        }
    }
}
