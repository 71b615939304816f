/*
 * Parses edited text into startSecond and writes an updated copy of the ShotSpeechLine draft back
 * into the shared MutableState.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import com.calsatec.model.ShotSpeechLine
import kotlin.jvm.internal.Lambda
import kotlin.text.toIntOrNull

private class SpeechLineFirstDigitsChange(
    private val draftDelegate: MutableState<ShotSpeechLine>,
) : Lambda<Function1<String, Unit>>(1), Function1<String, Unit> {
    override fun invoke(it: String) {
        val d = draftDelegate.value
        // Non-digits are dropped first, so "1a2" gives 12; empty text or digits too long for an
        // Int give 0.
        draftDelegate.value =
            d.copy(startSecond = it.filter { c -> c.isDigit() }.toIntOrNull() ?: 0)
    }
}
