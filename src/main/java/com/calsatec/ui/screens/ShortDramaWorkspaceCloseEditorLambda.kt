/*
 * Hides the character editor by setting its shared visibility state to false.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

private class ShortDramaWorkspaceCloseEditorLambda(
    private val showCharacterEditorState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showCharacterEditorState.value = false
    }
}
