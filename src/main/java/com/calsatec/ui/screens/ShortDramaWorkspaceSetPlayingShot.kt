/*
 * Sets playingShot to the captured shot object itself, not its id, replacing any earlier value.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

import com.calsatec.model.StoryboardShot

private class ShortDramaWorkspaceSetPlayingShot(
    private val shot: StoryboardShot,
    private val playingShot: MutableState<StoryboardShot?>,
) : () -> Unit {
  override fun invoke() {
    playingShot.value = shot
  }
}
