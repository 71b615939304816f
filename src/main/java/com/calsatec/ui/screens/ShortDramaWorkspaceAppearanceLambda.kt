/*
 * Writes each edited appearance string straight into the shared Compose state, without trimming or
 * validation.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

private class ShortDramaWorkspaceAppearanceLambda(
    private val characterAppearanceState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        characterAppearanceState.value = it
    }
}
