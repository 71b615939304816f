/*
 * Factory producing an independent mutable string state that starts out empty.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal class PlayingVoiceIdStateInit : () -> MutableState<String> {
    override fun invoke() = mutableStateOf("")
}
