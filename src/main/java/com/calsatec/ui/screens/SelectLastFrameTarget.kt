/*
 * Points frameTarget at the shot's LAST frame and then opens the frame source picker.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

internal class SelectLastFrameTarget(
    private val frameTarget: MutableState<ShotFrameTarget>,
    private val showFrameSourcePicker: MutableState<Boolean>,
) : Function0<Unit> {
  override fun invoke() {
    // Both state writes happen in one call, so the picker opens with LAST already set as the
    // target.
    frameTarget.value = ShotFrameTarget.LAST
    showFrameSourcePicker.value = true
  }
}
