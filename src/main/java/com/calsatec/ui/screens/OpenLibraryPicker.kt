/*
 * Switches from the source picker to the library picker by clearing one visibility flag and
 * setting the other.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

private class OpenLibraryPicker(
    private val showSourcePicker: MutableState<Boolean>,
    private val showLibraryPicker: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showSourcePicker.value = false
        showLibraryPicker.value = true
    }
}
