/*
 * Points the voice selector at the narrator by storing VoiceTarget("narrator", project.id) in the
 * shared voiceTarget state.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

import com.calsatec.model.VideoProject

internal class NarratorVoiceSelection(
    val project: VideoProject,
    val voiceTarget: MutableState<VoiceTarget?>
) : () -> Unit {
    override operator fun invoke() {
        voiceTarget.value = com.calsatec.ui.screens.VoiceTarget("narrator", project.id)
    }
}
