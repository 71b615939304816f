/*
 * Replaces the workspace held in a Compose state with the one passed in, on every call.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import com.calsatec.model.VideoWorkspace

private class WorkspaceSelectedAction(
    private val workspace: MutableState<VideoWorkspace>
) : (VideoWorkspace) -> Unit {
    override fun invoke(it: VideoWorkspace) {
        workspace.value = it
    }
}
