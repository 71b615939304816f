package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/**
 * Initial state of the quick video aspect ratio.
 */
internal object QuickVideoRatioDefault : () -> MutableState<String> {

    /**
     * Portrait 9:16 by default, in a new state on every call.
     */
    override fun invoke(): MutableState<String> = mutableStateOf("9:16")
}
