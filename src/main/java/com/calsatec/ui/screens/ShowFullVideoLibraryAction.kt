/*
 * Sets a Compose boolean state to true on every call; nothing here ever sets it back to false.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

private class ShowFullVideoLibraryAction(
    private val showFullVideoLibrary: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showFullVideoLibrary.value = true
    }
}
