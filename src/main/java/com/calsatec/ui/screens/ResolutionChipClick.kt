/*
 * Click handler that reports a copy of the project with defaultResolution replaced by this chip's
 * resolution.
 */
package com.calsatec.ui.screens

import com.calsatec.model.VideoProject

internal class ResolutionChipClick(
    private val onProjectChange: (VideoProject) -> Unit,
    private val project: VideoProject,
    private val resolution: String,
) : Function0<Unit> {
    override fun invoke() {
        onProjectChange(project.copy(defaultResolution = resolution))
    }
}
