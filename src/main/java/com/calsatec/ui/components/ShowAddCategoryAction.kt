/*
 * Opens the add-category input with an empty name.
 */
package com.calsatec.ui.components

import androidx.compose.runtime.MutableState

internal class ShowAddCategoryAction(
    private val newCategoryNameState: MutableState<String>,
    private val showAddCategoryState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // The name is reset before the input is shown, so text from an earlier attempt never
        // appears.
        newCategoryNameState.value = ""
        showAddCategoryState.value = true
    }
}
