/*
 * Renders one storyboard shot row of a lazy list by index and wires the row's callbacks to handler
 * objects. Selection and candidate expansion come from checking shot.id against two shared sets of
 * ids, so replacing either set recomposes the rows that read it. The workspace-changing handlers
 * receive the repository, project, episode id and onWorkspaceChanged. The rest receive the shot
 * plus one or two state holders.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.calsatec.data.VideoProjectRepository
import com.calsatec.model.StoryboardShot
import com.calsatec.model.VideoProject

class ShortDramaShotItem(
    private val items: List<StoryboardShot>,
    private val selectedShotIds: MutableState<Set<String>>,
    private val expandedCandidateShotIds: MutableState<Set<String>>,
    private val preview: MutableState<StoryboardShot?>,
    private val onWorkspaceChanged: (VideoProject) -> Unit,
    private val repository: VideoProjectRepository,
    private val project: VideoProject,
    private val selectedEpisodeId: String,
    private val discardingCandidate: MutableState<StoryboardShot?>,
    private val showPreflightConfirm: MutableState<Boolean>
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or this lookup throws.
        val shot = items[index]
        // The handlers are constructed anew on each composition of the row rather than remembered.
        GenerationShotRow(
            shot = shot,
            selected = selectedShotIds.value.contains(shot.id),
            candidateExpanded = expandedCandidateShotIds.value.contains(shot.id),
            onToggle = ToggleShotSelection(shot, selectedShotIds),
            onToggleCandidates = ToggleCandidateExpansion(shot, expandedCandidateShotIds),
            onPreview = PreviewShot(shot, preview),
            onUseCandidate = SelectCandidate(onWorkspaceChanged, repository, project, selectedEpisodeId, shot),
            onDiscardCandidate = DiscardCandidate(shot, discardingCandidate),
            onRegenerate = RegenerateShot(onWorkspaceChanged, repository, project, selectedEpisodeId, shot),
            onGenerate = GenerateShot(shot, selectedShotIds, showPreflightConfirm)
        )
    }
}
