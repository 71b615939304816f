package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

import com.calsatec.model.StoryboardShot

private class StoryboardNumberFieldUpdate(
    private val draft: MutableState<StoryboardShot>
) : (String) -> Unit {
    override fun invoke(value: String) {
        // "1a5" gives 15 and "1" gives 2. Digits too long for Int parse to null, so they also give
        // 2.
        val current = draft.value
        // Keeps only the digits; falls back to 2 and never goes below it.
        val seconds = value.filter(Char::isDigit).toIntOrNull()?.coerceAtLeast(2) ?: 2
        draft.value = current.copy(seconds = seconds)
    }
}
