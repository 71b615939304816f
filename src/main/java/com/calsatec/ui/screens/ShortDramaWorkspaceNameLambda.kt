/*
 * Copies each typed name into the shared name state untrimmed, leaving trimming to the save
 * action.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

private class ShortDramaWorkspaceNameLambda(
    private val characterNameState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        characterNameState.value = it
    }
}
