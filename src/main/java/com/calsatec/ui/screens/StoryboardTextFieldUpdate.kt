/*
 * Stores text edits as typed in the draft shot's promptTail field, assigning a copied shot so
 * readers of the state recompose.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

import com.calsatec.model.StoryboardShot

private class StoryboardTextFieldUpdate(
    private val draft: MutableState<StoryboardShot>
) : (String) -> Unit {
    override fun invoke(value: String) {
        draft.value = draft.value.copy(promptTail = value)
    }
}
