/*
 * Closes the move dialog by clearing its target asset to null.
 */
package com.calsatec.ui.components

import androidx.compose.runtime.MutableState
import com.calsatec.data.LibraryAsset

internal class CloseMoveAction(private val moveTargetState: MutableState<LibraryAsset?>) :
    () -> Unit {
    override fun invoke() { moveTargetState.value = null }
}
