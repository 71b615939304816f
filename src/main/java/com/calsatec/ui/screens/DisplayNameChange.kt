package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

/**
 * Text-change callback that passes each new display name to setDisplayName unchanged.
 */
internal class DisplayNameChange(private val displayName: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) = setDisplayName(displayName, it)
}
