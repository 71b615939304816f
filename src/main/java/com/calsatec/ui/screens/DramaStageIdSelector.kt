/*
 * Maps each DramaWorkspaceStage to its id as a reusable function object.
 */
package com.calsatec.ui.screens

internal data object DramaStageIdSelector : (DramaWorkspaceStage) -> Any {
    override fun invoke(it: DramaWorkspaceStage): Any = it.id
}
