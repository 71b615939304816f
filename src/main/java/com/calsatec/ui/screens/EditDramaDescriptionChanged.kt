/*
 * Setter callback that writes each new description text into the mutable state it holds.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

private class EditDramaDescriptionChanged(
    private val description: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        description.value = value
    }
}
