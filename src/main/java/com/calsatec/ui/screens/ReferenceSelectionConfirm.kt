/*
 * Confirms a reference selection by passing the current set of selected ids to the callback as a
 * list.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

private class ReferenceSelectionConfirm(
    private val onSelected: (List<String>) -> Unit,
    private val selection: MutableState<Set<String>>
) : () -> Unit {
    override fun invoke() = onSelected(selection.value.toList())
}
