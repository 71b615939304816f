/*
 * Factory that creates a fresh format state starting at "mp3".
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

private class FormatStateInit : () -> MutableState<String> {
    override fun invoke() = mutableStateOf("mp3")
}
