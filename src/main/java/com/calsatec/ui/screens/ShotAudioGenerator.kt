/*
 * Adapts generateAudio into a no-argument callback for a whole shot. It carries the same captured
 * dependencies as LineAudioGenerator, but it never supplies a line id. Both generators share the
 * generating-id sets and audioMessage state, so shot-level and line-level runs update the same UI
 * flags.
 */
package com.calsatec.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.work.WorkManager

import com.calsatec.data.VideoProjectRepository
import com.calsatec.model.AudioApiConfig
import com.calsatec.model.StoryboardShot
import com.calsatec.model.VideoProject
import com.calsatec.model.VideoWorkspace

/**
 * The project, episode id and shot are fixed at construction. A callback built before an edit
 * still passes those earlier values to generateAudio.
 */
internal class ShotAudioGenerator(
    val shot: StoryboardShot,
    val context: Context,
    val onWorkspaceChanged: Function1<VideoWorkspace, Unit>,
    val repository: VideoProjectRepository,
    val project: VideoProject,
    val selectedEpisodeId: String,
    val workManager: WorkManager,
    val activeAudioApi: MutableState<AudioApiConfig?>,
    val generatingShotIds: MutableState<Set<String>?>,
    val generatingLineIds: MutableState<Set<String>?>,
    val audioMessage: MutableState<String>
) : () -> Unit {
    override operator fun invoke() {
        // Line id is left at its default so the whole shot is generated
        generateAudio(
            context,
            onWorkspaceChanged,
            repository,
            project,
            selectedEpisodeId,
            workManager,
            activeAudioApi,
            generatingShotIds,
            generatingLineIds,
            audioMessage,
            shot,
        )
    }
}
