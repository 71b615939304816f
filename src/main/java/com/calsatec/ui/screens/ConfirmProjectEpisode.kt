/*
 * Callback that forwards the current project and episode ids to onConfirm, reading both states at
 * call time so the latest picks are sent.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

private class ConfirmProjectEpisode(
    private val onConfirm: (projectId: String, episodeId: String) -> Unit,
    private val selectedProjectId: MutableState<String>,
    private val selectedEpisodeId: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        onConfirm(selectedProjectId.value, selectedEpisodeId.value)
    }
}
