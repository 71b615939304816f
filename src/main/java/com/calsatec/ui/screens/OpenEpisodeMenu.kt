/*
 * Callback that shows the episode menu by setting its shared visibility flag to true.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

internal class OpenEpisodeMenu(
    private val showEpisodeMenu: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showEpisodeMenu.value = true
    }
}
