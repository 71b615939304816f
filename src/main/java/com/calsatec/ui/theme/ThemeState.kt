package com.calsatec.ui.theme

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Global theme state for light/dark mode toggle. */
object ThemeState {
    /**
     * Compose state, so composables reading it recompose when it changes; starts dark.
     */
    var isLight by mutableStateOf(false)

    @JvmName("isLightNow")
    fun isLight(): Boolean = isLight
}
