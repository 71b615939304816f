/*
 * Hides the reference mention picker by setting its shared visibility flag to false.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

private class QuickVideoHideMentions(private val showReferenceMentions: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showReferenceMentions.value = false
    }
}
