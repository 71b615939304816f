package com.calsatec.ui.screens

import com.calsatec.model.VideoProject

/**
 * Holds the project as it was when the chip was built.
 */
internal class AudioModeChipClick(
    private val onProjectChange: (VideoProject) -> Unit,
    private val project: VideoProject,
    private val audioMode: String,
) : Function0<Unit> {
    override fun invoke() {
        // Only defaultAudioMode changes; copy keeps all other fields.
        onProjectChange(project.copy(defaultAudioMode = audioMode))
    }
}
