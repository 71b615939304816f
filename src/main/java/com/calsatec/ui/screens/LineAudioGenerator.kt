/*
 * Adapts generateAudio into a per-line callback. The shot and every dependency are captured at
 * construction. Each invocation passes the clicked line's id as the last argument, so generation
 * is aimed at that single line rather than the whole shot.
 */
package com.calsatec.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.work.WorkManager

import com.calsatec.data.VideoProjectRepository
import com.calsatec.model.AudioApiConfig
import com.calsatec.model.ShotSpeechLine
import com.calsatec.model.StoryboardShot
import com.calsatec.model.VideoProject
import com.calsatec.model.VideoWorkspace

internal class LineAudioGenerator(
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
) : (ShotSpeechLine) -> Unit {
    override operator fun invoke(line: ShotSpeechLine) {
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
            line.id,
        )
    }
}
