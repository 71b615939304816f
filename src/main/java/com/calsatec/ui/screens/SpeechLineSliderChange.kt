/*
 * Writes the slider value into volumePercent of a copied ShotSpeechLine draft held in the shared
 * MutableState.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import com.calsatec.model.ShotSpeechLine
import kotlin.jvm.internal.Lambda

private class SpeechLineSliderChange(
    private val draftDelegate: MutableState<ShotSpeechLine>,
) : Lambda<Function1<Float, Unit>>(1), Function1<Float, Unit> {
    override fun invoke(pct: Float) {
        // The Float is stored as given, with no clamping or rounding.
        draftDelegate.value = draftDelegate.value.copy(volumePercent = pct)
    }
}
