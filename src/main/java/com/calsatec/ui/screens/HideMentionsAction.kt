/*
 * Invoked as a no-argument callback; sets the shared showReferenceMentions flag to false.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

internal class HideMentionsAction(
    private val showReferenceMentions: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showReferenceMentions.value = false
    }
}
