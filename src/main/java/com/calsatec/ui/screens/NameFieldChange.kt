/*
 * Stores the name exactly as typed, without the trimming that the key and URL fields apply.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

private class NameFieldChange(
    private val name: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) { name.value = it }
}
