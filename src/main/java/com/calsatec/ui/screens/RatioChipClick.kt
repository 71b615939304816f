/*
 * Click handler that reports a copy of the project with defaultRatio replaced by this chip's
 * ratio.
 */
package com.calsatec.ui.screens

import com.calsatec.model.VideoProject

internal class RatioChipClick(
    private val onProjectChange: (VideoProject) -> Unit,
    private val project: VideoProject,
    private val ratio: String,
) : Function0<Unit> {
    override fun invoke() {
        onProjectChange(project.copy(defaultRatio = ratio))
    }
}
