/*
 * Closes the rename dialog by clearing its target asset to null.
 */
package com.calsatec.ui.components

import androidx.compose.runtime.MutableState
import com.calsatec.data.LibraryAsset

internal class CloseRenameAction(private val renameTargetState: MutableState<LibraryAsset?>) :
    () -> Unit {
    override fun invoke() { renameTargetState.value = null }
}
