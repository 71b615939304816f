/*
 * Stores the edited name exactly as typed; unlike key and URL edits, it is not trimmed.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

internal class EditNameChange(
    private val name: MutableState<String>,
) : Function1<String, Unit> {
    override fun invoke(it: String) {
        setEditDialogName(name, it)
    }
}
