/*
 * Renders one storyboard shot card per lazy-list index and wires the card's actions to the
 * repository and shared state. Move and duplicate actions call the repository, and each returned
 * workspace is passed to onWorkspaceChanged. Delete only stores the shot id in deletingShotId,
 * preview stores the given shot in requestPreviewShot, and generate forwards the shot id to
 * onGenerateShot.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.calsatec.data.VideoProjectRepository
import com.calsatec.model.DramaEpisode
import com.calsatec.model.StoryboardShot
import com.calsatec.model.VideoProject
import com.calsatec.model.VideoWorkspace

/** 分镜卡列表的 itemContent。 */
@Suppress("LongParameterList")
internal class StoryboardShotItemContent(
    private val items: List<StoryboardShot>,
    private val episode: DramaEpisode,
    private val shots: List<StoryboardShot>,
    private val repository: VideoProjectRepository,
    private val project: VideoProject,
    private val onWorkspaceChanged: (VideoWorkspace) -> Unit,
    private val requestPreviewShot: MutableState<StoryboardShot?>,
    private val deletingShotId: MutableState<String?>,
    private val onGenerateShot: (String) -> Unit,
) {
    @Composable
    fun LazyItemScope.Content(i: Int) {
        // items[i] throws if i is outside the bounds of items.
        val shot = items[i]
        // Move limits compare shot.order against shots, not items. For example, with three shots,
        // order 0 cannot move up and order 2 cannot move down. Moves pass order minus one or plus
        // one as the target.
        SimpleStoryboardShotCard(
            repository = repository,
            project = project,
            episodeId = episode.id,
            shot = shot,
            canMoveUp = shot.order > 0,
            canMoveDown = shot.order < shots.lastIndex,
            onWorkspaceChanged = onWorkspaceChanged,
            onMoveUp = {
                onWorkspaceChanged(
                    repository.moveShot(project.id, episode.id, shot.id, shot.order - 1),
                )
            },
            onMoveDown = {
                onWorkspaceChanged(
                    repository.moveShot(project.id, episode.id, shot.id, shot.order + 1),
                )
            },
            onDuplicate = {
                onWorkspaceChanged(
                    repository.duplicateShot(project.id, episode.id, shot.id),
                )
            },
            onDelete = { deletingShotId.value = shot.id },
            onPreviewImage = { requestPreviewShot.value = it },
            onGenerateImage = { onGenerateShot(shot.id) },
        )
    }
}
