/*
 * Click callback that sets the add-dialog flag to true; it never sets it back to false.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

internal class ShowAddDialogAction(
    private val showAddDialog: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        setShowAddDialog(showAddDialog, true)
    }
}
