/*
 * Wraps a project-selection callback as a no-argument function that passes its stored project.
 */
package com.calsatec.ui.screens

import com.calsatec.model.VideoProject

internal class DramaProjectBarSelect(
    private val onProjectSelected: (VideoProject) -> Unit,
    private val item: VideoProject
) : Function0<Unit> {
    override fun invoke() {
        this.onProjectSelected(this.item)
    }
}
