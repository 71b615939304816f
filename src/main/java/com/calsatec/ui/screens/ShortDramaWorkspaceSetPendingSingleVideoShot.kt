/*
 * Marks this shot as pending for a single-shot video action, replacing any shot stored there
 * before.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

import com.calsatec.model.StoryboardShot

private class ShortDramaWorkspaceSetPendingSingleVideoShot(
    private val shot: StoryboardShot,
    private val pendingSingleVideoShot: MutableState<StoryboardShot?>,
) : () -> Unit {
  override fun invoke() {
    pendingSingleVideoShot.value = shot
  }
}
