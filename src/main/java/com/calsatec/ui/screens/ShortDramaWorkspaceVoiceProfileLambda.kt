/*
 * Copies the chosen voice profile id into shared state; the save action trims it later.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

private class ShortDramaWorkspaceVoiceProfileLambda(
    private val characterVoiceProfileIdState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        characterVoiceProfileIdState.value = it
    }
}
