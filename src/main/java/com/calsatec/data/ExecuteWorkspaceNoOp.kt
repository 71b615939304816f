/*
 * Workspace-change callback for execution that ignores every workspace it receives.
 */
package com.calsatec.data

import com.calsatec.model.VideoWorkspace

internal object ExecuteWorkspaceNoOp : (VideoWorkspace) -> Unit {
    override fun invoke(workspace: VideoWorkspace) = Unit
}
