/*
 * Setter callback that writes each new genre value straight into its mutable state.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

private class EditDramaGenreChanged(
    private val genre: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        genre.value = value
    }
}
