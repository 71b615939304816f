/*
 * Updates the name field, keeping at most the first 160 characters of input.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

private class NameInputUpdater(
    private val name: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        name.value = value.take(160)
    }
}
