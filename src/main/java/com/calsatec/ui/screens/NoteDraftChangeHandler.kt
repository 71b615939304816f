/*
 * Stores edited note text, keeping only its first 40 characters, so a 45-character input becomes
 * 40.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

internal class NoteDraftChangeHandler(
    private val noteDraft: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        noteDraft.value = it.take(40)
    }
}
