/*
 * Stores edits to the rename draft, cut to at most 60 characters.
 */
package com.calsatec.ui.components

import androidx.compose.runtime.MutableState

internal class RenameDraftChangeAction(private val renameDraftState: MutableState<String>) :
    (String) -> Unit {
    /**
     * take(60) keeps the first 60 UTF-16 chars: a 75-char input keeps 60, and shorter input is
     * kept whole.
     */
    override fun invoke(it: String) { renameDraftState.value = it.take(60) }
}
