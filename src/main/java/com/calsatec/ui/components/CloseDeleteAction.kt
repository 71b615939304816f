/*
 * Closes the delete confirmation by clearing its target asset to null.
 */
package com.calsatec.ui.components

import androidx.compose.runtime.MutableState
import com.calsatec.data.LibraryAsset

internal class CloseDeleteAction(private val deleteTargetState: MutableState<LibraryAsset?>) :
    () -> Unit {
    override fun invoke() { deleteTargetState.value = null }
}
