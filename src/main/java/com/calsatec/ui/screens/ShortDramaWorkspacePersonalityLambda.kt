/*
 * Stores every personality edit untrimmed in the shared state that the save action reads later.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

private class ShortDramaWorkspacePersonalityLambda(
    private val characterPersonalityState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        characterPersonalityState.value = it
    }
}
