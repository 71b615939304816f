/*
 * Starts picking a sound effect for one shot.
 */
package com.calsatec.ui.screens

import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

import com.calsatec.model.StoryboardShot

private class ShortDramaWorkspacePickSoundEffect(
    private val shot: StoryboardShot,
    private val soundEffectPicker: ManagedActivityResultLauncher<String, Uri?>,
    private val pendingSoundEffectShotId: MutableState<String?>,
) : () -> Unit {
  override fun invoke() {
    // The shot id is stored before the launch, so whatever reads pendingSoundEffectShotId when the
    // picker returns knows which shot the chosen audio belongs to.
    pendingSoundEffectShotId.value = shot.id
    soundEffectPicker.launch("audio/*")
  }
}
