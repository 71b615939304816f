/*
 * Workspace-change callback for merging that ignores every workspace it receives.
 */
package com.calsatec.data

import com.calsatec.model.VideoWorkspace

internal object MergeWorkspaceNoOp : (VideoWorkspace) -> Unit {
    override fun invoke(workspace: VideoWorkspace) = Unit
}
