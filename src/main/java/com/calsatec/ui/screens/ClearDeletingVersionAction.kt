/*
 * Clears the version id marked for deletion by setting the shared state to null.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

private class ClearDeletingVersionAction(
    private val deletingVersionId: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        deletingVersionId.value = null
    }
}
