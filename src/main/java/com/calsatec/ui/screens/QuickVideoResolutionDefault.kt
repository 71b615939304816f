package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/**
 * Initial state of the quick video resolution.
 */
internal object QuickVideoResolutionDefault : () -> MutableState<String> {

    /**
     * Each call returns a new state that starts at 720p.
     */
    override fun invoke(): MutableState<String> = mutableStateOf("720p")
}
