/*
 * Setter callback that writes each new title value straight into its mutable state.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

private class EditDramaTitleChanged(
    private val title: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        title.value = value
    }
}
