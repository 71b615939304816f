/*
 * Renders one episode of the workspace list as an audio and subtitle settings section. It looks up
 * the display name of the project's narrator voice, then wires the section's callbacks to shared
 * picker state, the BGM audio launcher and the repository. Repository changes return a new
 * workspace, which is handed to onWorkspaceChanged.
 */
package com.calsatec.ui.screens

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.calsatec.data.VideoProjectRepository
import com.calsatec.model.AudioApiConfig
import com.calsatec.model.DramaEpisode
import com.calsatec.model.VideoProject
import com.calsatec.model.VideoWorkspace

/**
 * Declared on LazyItemScope, so it can only be called inside a lazy list item's content.
 */
@Composable
private fun LazyItemScope.ShortDramaWorkspaceEpisodeItem(
    project: VideoProject,
    episode: DramaEpisode,
    currentAudioApi: AudioApiConfig?,
    context: Context,
    showNarratorVoicePicker: MutableState<Boolean>,
    onWorkspaceChanged: (VideoWorkspace) -> Unit,
    repository: VideoProjectRepository,
    bgmAudioPicker: ManagedActivityResultLauncher<String, Uri?>
) {
    // Name of the project's narrator voice among the configured presets, empty when not found
    val voiceName = currentAudioApi?.voicePresets.orEmpty().find { preset ->
        preset.voiceId == project.narratorVoiceProfileId
    }?.name.orEmpty()
    // Clearing BGM and saving an episode both end with onWorkspaceChanged; picking a narrator
    // voice or BGM only opens a picker.
    EpisodeAudioSubtitleSettingsSection(
        project = project,
        episode = episode,
        voiceName = voiceName,
        onPickNarratorVoice = {
            if (currentAudioApi == null) {
                // Without an audio API there are no voice presets to choose from, so the picker
                // stays closed.
                Toast.makeText(context, "请先在设置页配置音频 API", Toast.LENGTH_SHORT).show()
            } else {
                showNarratorVoicePicker.value = true
            }
        },
        onClearBgm = {
            onWorkspaceChanged(repository.clearProjectBgm(project.id))
        },
        onPickBgm = {
            bgmAudioPicker.launch("audio/*")
        },
        onSaveEpisode = { changedEpisode ->
            saveEpisode(project, onWorkspaceChanged, repository, changedEpisode)
        }
    )
}
