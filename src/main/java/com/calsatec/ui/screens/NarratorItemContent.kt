/*
 * Builds the narrator voice and background-music section of one episode as a single lazy-list
 * item. The narrator's preset is found in voices by the project's narratorVoiceProfileId. Every
 * edit goes through the repository, and the workspace it returns is handed to onWorkspaceChanged.
 * Picking a BGM file is delegated to the activity-result launcher wrapped in BgmPickAction.
 */
package com.calsatec.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.calsatec.data.VideoProjectRepository
import com.calsatec.model.AudioVoicePreset
import com.calsatec.model.DramaEpisode
import com.calsatec.model.VideoProject
import com.calsatec.model.VideoWorkspace

internal class NarratorItemContent(
    private val project: VideoProject,
    private val episode: DramaEpisode,
    private val voices: List<AudioVoicePreset>,
    private val voiceTarget: MutableState<VoiceTarget?>,
    private val onWorkspaceChanged: (VideoWorkspace) -> Unit,
    private val repository: VideoProjectRepository,
    private val bgmPicker: ManagedActivityResultLauncher<String, Uri?>,
) {
    @Composable
    fun LazyItemScope.Content() {
        // If no preset matches, preset is null and voiceName falls back to an empty string. When
        // ids repeat, firstOrNull takes the earliest preset.
        val preset = voices.firstOrNull { it.voiceId == project.narratorVoiceProfileId }
        // Picking a voice only records the narrator target keyed by the project. Clearing the
        // voice or the BGM writes empty values through the repository at once.
        NarratorAndBgmSection(
            project = project,
            episode = episode,
            voiceName = preset?.name.orEmpty(),
            onPickVoice = NarratorVoiceSelection(project, voiceTarget),
            onClearVoice = {
                onWorkspaceChanged(
                    repository.updateProject(project.copy(narratorVoiceProfileId = "")),
                )
            },
            onPickBgm = BgmPickAction(bgmPicker),
            onClearBgm = {
                onWorkspaceChanged(repository.setEpisodeBgm(project.id, episode.id, "", "", false))
            },
            onEpisodeChanged = { updated ->
                onWorkspaceChanged(
                    repository.updateEpisode(project.id, episode.id) { updated },
                )
            },
        )
    }
}
