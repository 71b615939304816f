package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/**
 * Initial state of the quick video audio mode.
 */
internal object QuickVideoAudioModeDefault : () -> MutableState<String> {

    /**
     * Each call returns a new state, so screens never share it.
     */
    override fun invoke(): MutableState<String> = mutableStateOf("自动")
}
