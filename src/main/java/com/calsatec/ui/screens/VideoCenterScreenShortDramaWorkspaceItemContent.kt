/*
 * Renders one storyboard shot row by handing StoryboardShotCard the shot, its position and a set
 * of callbacks. Reorder and field-edit callbacks run inside updateDramaEpisode and pass the
 * returned workspace to onWorkspaceChanged. They find the shot by id in the stored episode's shot
 * list, not the captured one, so earlier edits are kept. The other callbacks only set shared
 * MutableState (playback, pending video shot, pending sound-effect shot id), launch audio
 * generation in the scope, or open the audio picker.
 */
package com.calsatec.ui.screens

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.calsatec.data.VideoProjectRepository
import com.calsatec.model.AudioApiConfig
import com.calsatec.model.DramaEpisode
import com.calsatec.model.StoryboardShot
import com.calsatec.model.VideoProject
import com.calsatec.model.VideoWorkspace
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class VideoCenterScreenShortDramaWorkspaceItemContent(
    private val items: List<StoryboardShot>,
    private val episode: DramaEpisode,
    private val project: VideoProject,
    private val dismissShotEditorsSignal: MutableIntState,
    private val onWorkspaceChanged: (VideoWorkspace) -> Unit,
    private val repository: VideoProjectRepository,
    private val playingShot: MutableState<StoryboardShot?>,
    private val runningBatchIds: MutableState<Set<String>>,
    private val workspace: VideoWorkspace,
    private val pendingSingleVideoShot: MutableState<StoryboardShot?>,
    private val currentAudioApi: AudioApiConfig?,
    private val context: Context,
    private val scope: CoroutineScope,
    private val soundEffectPicker: ManagedActivityResultLauncher<String, Uri?>,
    private val pendingSoundEffectShotId: MutableState<String?>
) {
    @Composable
    operator fun invoke(index: Int) {
        val shot = items[index]
        val totalShots = episode.shots.size
        val characters = project.characters
        val assets = project.referenceAssets
        // Reading intValue during composition subscribes this row to the signal, so each change
        // recomposes it and hands the card the new value.
        val dismissSignal = dismissShotEditorsSignal.intValue
        val canMoveUp = index > 0
        // Move bounds are computed from episode.shots, while the shot itself comes from items.
        val canMoveDown = index < episode.shots.lastIndex
        // The shot is busy while any running batch includes it
        val generating = runningBatchIds.value.any { batchId ->
            workspace.batches.firstOrNull { it.id == batchId }?.shotIds?.contains(shot.id) == true
        }
        StoryboardShotCard(
            shot,
            index,
            totalShots,
            project,
            characters,
            assets,
            dismissSignal,
            canMoveUp,
            canMoveDown,
            {
                onWorkspaceChanged(repository.updateDramaEpisode(project.id, episode.id) { current ->
                    val from = current.shots.indexOfFirst { it.id == shot.id }
                    // Move up: a shot found at 2 is removed and reinserted at 1. At 0, or when
                    // missing (-1), the episode is returned unchanged.
                    if (from <= 0) current
                    else current.copy(shots = current.shots.toMutableList().apply { add(from - 1, removeAt(from)) })
                })
            },
            {
                onWorkspaceChanged(repository.updateDramaEpisode(project.id, episode.id) { current ->
                    val from = current.shots.indexOfFirst { it.id == shot.id }
                    // Move down: with 4 shots and from = 1, removeAt(1) then add(2) swaps the shot
                    // with its successor. The last shot or a missing one (-1) is left in place.
                    if (from < 0 || from >= current.shots.lastIndex) current
                    else current.copy(shots = current.shots.toMutableList().apply { add(from + 1, removeAt(from)) })
                })
            },
            { seconds: Int ->
                onWorkspaceChanged(repository.updateDramaEpisode(project.id, episode.id) { current -> current.copy(shots = current.shots.map { if (it.id == shot.id) it.copy(durationSeconds = seconds) else it }) })
            },
            {
                playingShot.value = shot
            },
            generating,
            {
                // Only marks the shot as pending for video generation; nothing starts inside this
                // callback.
                pendingSingleVideoShot.value = shot
            },
            {
                scope.launch {
                    // The workspace is published only after generateShortDramaShotAudio returns
                    // inside the launched coroutine, so the card is not updated until then.
                    onWorkspaceChanged(generateShortDramaShotAudio(context, currentAudioApi, repository, project, episode, shot))
                }
            },
            {
                // The picker's result is only a Uri, so the target shot id is stored in shared
                // state before launching. The launch is restricted to audio MIME types.
                pendingSoundEffectShotId.value = shot.id
                soundEffectPicker.launch("audio/*")
            },
            { characterIds: List<String> ->
                onWorkspaceChanged(repository.updateDramaEpisode(project.id, episode.id) { current -> current.copy(shots = current.shots.map { if (it.id == shot.id) it.copy(characterIds = characterIds) else it }) })
            },
            { dialogue: String, speaker: String, emotion: String ->
                onWorkspaceChanged(repository.updateDramaEpisode(project.id, episode.id) { current -> current.copy(shots = current.shots.map { if (it.id == shot.id) it.copy(dialogue = dialogue, speaker = speaker, emotion = emotion) else it }) })
            },
            { prompt: String ->
                onWorkspaceChanged(repository.updateDramaEpisode(project.id, episode.id) { current -> current.copy(shots = current.shots.map { if (it.id == shot.id) it.copy(prompt = prompt) else it }) })
            }
        )
    }
}
