/*
 * Click handler that passes its stored stage's id to the open-stage callback.
 */
package com.calsatec.ui.screens

internal class DramaWorkflowOpenStage(
    private val onOpenStage: (String) -> Unit,
    private val stage: DramaWorkspaceStage,
) : () -> Unit {
    override fun invoke() {
        onOpenStage(stage.id)
    }
}
