/*
 * Writes each new search text into the shared MutableState so composables that read it recompose.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

private class ImageReverseModelPickerSearchChange(private val search: MutableState<String>) : Function1<String, Unit> {
    override fun invoke(it: String) {
        search.value = it
    }
}
