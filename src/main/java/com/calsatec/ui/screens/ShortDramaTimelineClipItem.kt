/*
 * Composes one clip of an episode's timeline list. It looks up the clip's storyboard shot and
 * renders a card with actions to toggle, move, retime and change transitions, plus preview and
 * share. Every editing action gets the full mutable clip list, the repository, the project, the
 * episode and the workspace-change callback, so each edit reports back to the screen by the same
 * path. The preview action shares the screen's preview state, and the share action runs in the
 * given coroutine scope.
 */
package com.calsatec.ui.screens

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.calsatec.data.VideoProjectRepository
import com.calsatec.model.DramaEpisode
import com.calsatec.model.EpisodeOutputVersion
import com.calsatec.model.EpisodeTimelineClip
import com.calsatec.model.StoryboardShot
import com.calsatec.model.VideoProject
import com.calsatec.model.VideoWorkspace
import kotlinx.coroutines.CoroutineScope

internal class ShortDramaTimelineClipItem(
    private val items: List<EpisodeTimelineClip>,
    private val shotById: Map<String, StoryboardShot>,
    private val clips: List<EpisodeTimelineClip>,
    private val allTimelineClips: MutableList<EpisodeTimelineClip>,
    private val repository: VideoProjectRepository,
    private val project: VideoProject,
    private val episode: DramaEpisode,
    private val onWorkspaceChanged: (VideoWorkspace) -> Unit,
    private val previewState: MutableState<EpisodeOutputVersion?>,
    private val scope: CoroutineScope,
    private val context: Context
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(p1: LazyItemScope, index: Int) {
        val clip = items[index]
        // A clip whose shot id has no entry in shotById returns early, so nothing is drawn for
        // that row and no error is raised.
        val shot = shotById[clip.shotId] ?: return
        // The card gets its position index out of clips.size, for example index 0 of 3. The move
        // action also gets the same index and the clips list.
        TimelineClipCard(
            index,
            clips.size,
            clip,
            shot,
            ShotClipToggleAction(allTimelineClips, clip, repository, project, episode, onWorkspaceChanged),
            MoveClipByOffset(index, clips, allTimelineClips, clip, repository, project, episode, onWorkspaceChanged),
            SetClipTransition(allTimelineClips, clip, repository, project, episode, onWorkspaceChanged),
            SetClipTimes(allTimelineClips, clip, repository, project, episode, onWorkspaceChanged),
            SetClipTransitionDuration(allTimelineClips, clip, repository, project, episode, onWorkspaceChanged),
            ApplyTransitionToEnabledClips(allTimelineClips, clip, repository, project, episode, onWorkspaceChanged),
            TimelineClipPreviewAction(shot, previewState),
            TimelineClipShareAction(scope, context, shot)
        )
    }
}
